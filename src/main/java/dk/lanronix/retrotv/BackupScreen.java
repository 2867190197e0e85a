/*
 * Builds the backup-and-restore page and runs save exports and imports one at a time on a
 * background thread. An export writes a zip of the app's files directory to a cache file, checks
 * that it unpacks, and then copies it either to a document chosen in the system file picker or to
 * a Backups folder on removable storage. An import unpacks the chosen zip into a scratch folder
 * and counts how many entries would overwrite existing files. It then asks for confirmation before
 * SaveBackup.restore applies them. Every job goes through work(), and result() handles the
 * picker's reply using the same request codes that picker() sent.
 */
package dk.lanronix.retrotv;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.provider.DocumentsContract;
import android.widget.LinearLayout;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

final class BackupScreen {
    /**
     * A background task: a non-null returned string is shown in a dialog when it finishes, and a
     * thrown exception goes to app.error instead.
     */
    interface Job { String run() throws Exception; }
    /**
     * Opens the backup stream lazily, so the open happens on the worker thread inside work(); a
     * null stream is reported as unreadable.
     */
    interface Input { InputStream open() throws IOException; }

    /**
     * Request codes passed to startActivityForResult and matched again in result(); EXPORT also
     * selects the create-document mode.
     */
    static final int EXPORT = 40;
    static final int IMPORT = 41;
    final MainActivity app;
    /**
     * Blocks a second job from starting while one is pending; it is set in work() and cleared on
     * the UI thread once the job's outcome is handled.
     */
    volatile boolean busy;
    /**
     * With a single thread, queued jobs run strictly one after another.
     */
    final ExecutorService io = Executors.newSingleThreadExecutor();

    BackupScreen(MainActivity app) { this.app = app; }
    /**
     * Every user-facing string passes through here, and I18n.english() chooses between the Danish
     * and English text.
     */
    String t(String da, String en) { return I18n.english() ? en : da; }
    /**
     * The timestamp goes to the second and is followed by eight characters of a random UUID, so
     * two exports in the same second still get different names.
     */
    String filename() {
        return "Retro-Game-TV-saves-"
                + new SimpleDateFormat("yyyyMMdd-HHmmss", Locale.ROOT).format(new Date())
                + "-" + UUID.randomUUID().toString().substring(0, 8) + ".zip";
    }

    void show() {
        LinearLayout p = app.library.page(t("Backup og gendannelse", "Backup and restore"));
        p.addView(app.text(t(
                "Gem inde i spillet og gå tilbage til forsiden først. Backup indeholder NES-gemninger og PS1-memory cards, ikke spil eller save states. Brug de samme spilfiler og filnavne på det nye TV.",
                "Save inside the game, then return to the home screen first. Backups contain NES saves and PS1 memory cards, not games or save states. Use the same game files and filenames on the new TV."), 16));

        app.button(p, t("Gem backup – vælg placering", "Save backup – choose location"),
                () -> picker(EXPORT));
        app.button(p, t("Gendan – vælg backupfil", "Restore – choose backup file"),
                () -> picker(IMPORT));
        p.addView(app.text(t("Vælg USB i TV’ets filvælger, helst uden for Android/data. Hvis TV’et ikke har en filvælger, brug USB-knapperne nedenfor.",
                "Select USB in the TV’s file picker, preferably outside Android/data. If your TV has no file picker, use the USB buttons below."), 16));

        boolean found = false;
        // Only app-specific folders on removable volumes are offered; null entries are skipped.
        File[] dirs = app.getExternalFilesDirs(null);
        for (File dir : dirs) {
            if (dir == null || !Environment.isExternalStorageRemovable(dir)) continue;
            // The Backups folder may not exist yet; exportDirect and list create it when used.
            File backups = new File(dir, "Backups");
            found = true;
            p.addView(app.text("USB · " + dir.getAbsolutePath(), 14));
            app.button(p, t("Gem backup i USB-appmappen", "Save backup in USB app folder"),
                    () -> exportDirect(backups));
            app.button(p, t("Gendan fra USB-appmappen", "Restore from USB app folder"),
                    () -> list(backups));
        }
        if (!found) p.addView(app.text(t("Ingen USB-nøgle fundet. Tilslut USB og vælg Opdater.",
                "No USB drive found. Connect USB and select Refresh."), 16));
        p.addView(app.text(t("Vigtigt: Android/data/dk.taoh.retrogametv/files/Backups kan slettes ved afinstallation. Kopiér backupfilen til en anden mappe eller computer, før du afinstallerer. På et nyt TV kan du kopiere den tilbage til Backups-mappen.",
                "Important: Android/data/dk.taoh.retrogametv/files/Backups may be deleted when you uninstall. Copy the backup file to another folder or computer before uninstalling. On a new TV, you can copy it back into the Backups folder."), 16));
        // Refresh rebuilds the whole page, which picks up a USB drive attached after the page was
        // first shown.
        app.button(p, t("Opdater", "Refresh"), this::show);
    }

    void picker(int request) {
        // Export creates a new zip document named by filename(), while import accepts any MIME
        // type.
        Intent i = new Intent(request == EXPORT ? Intent.ACTION_CREATE_DOCUMENT : Intent.ACTION_OPEN_DOCUMENT);
        i.addCategory(Intent.CATEGORY_OPENABLE)
                .setType(request == EXPORT ? "application/zip" : "*/*");
        i.putExtra(Intent.EXTRA_LOCAL_ONLY, true);
        if (request == EXPORT) i.putExtra(Intent.EXTRA_TITLE, filename());
        // If no app handles the intent, the resulting ActivityNotFoundException is reported and
        // points the user to the USB buttons.
        try { app.startActivityForResult(i, request); }
        catch (ActivityNotFoundException e) {
            app.error(new IOException(t("TV’et har ingen filvælger. Brug USB-appmappen nederst på siden.",
                    "This TV has no file picker. Use the USB app folder at the bottom of this page.")));
        }
    }

    void work(Job job) {
        // A call made while another job is pending is dropped silently rather than queued.
        if (busy) return; busy = true;
        ProgressDialog dialog = new ProgressDialog(app);
        dialog.setMessage(t("Arbejder med backup… Lad USB blive siddende.",
                "Working on backup… Keep USB connected."));
        // The dialog cannot be dismissed, so the page stays blocked until the job reports back.
        dialog.setCancelable(false);
        dialog.show();
        io.execute(() -> {
            Exception error = null;
            String message = null;
            try {
                // Holding the SaveBackup class lock serialises each job with any other code that
                // locks the same class, and recover always runs on the files directory before the
                // job itself.
                synchronized (SaveBackup.class) {
                    SaveBackup.recover(app.getFilesDir());
                    message = job.run();
                }
            } catch (Exception e) {
                error = e;
            }
            Exception finalError = error;
            String finalMessage = message;
            app.runOnUiThread(() -> {
                // busy is cleared even when the activity is finishing, so a later job is not
                // blocked forever.
                busy = false;
                if (app.isFinishing() || app.isDestroyed()) return;
                dialog.dismiss();
                // A job that returns null and does not fail shows nothing; preview relies on this.
                if (finalError != null) app.error(finalError);
                else if (finalMessage != null) new AlertDialog.Builder(app)
                        .setTitle(t("Backup", "Backup")).setMessage(finalMessage)
                        .setPositiveButton("OK", null).show();
            });
        });
    }

    /**
     * On any failure the temp file is deleted and the exception rethrown, so a returned file has
     * always been verified, and the caller must delete it.
     */
    File verifiedArchive() throws Exception {
        File archive = File.createTempFile("saves-", ".zip", app.getCacheDir());
        try {
            try (OutputStream out = new FileOutputStream(archive)) {
                SaveBackup.export(app.getFilesDir(), out);
            }
            verify(archive);
            return archive;
        } catch (Exception e) {
            archive.delete();
            throw e;
        }
    }

    /**
     * Unpacks into a uniquely named scratch folder only to prove the archive is readable; the
     * scratch folder is removed even when unpack throws.
     */
    void verify(File archive) throws Exception {
        File scratch = new File(app.getCacheDir(), "verify-" + UUID.randomUUID());
        try (InputStream in = new FileInputStream(archive)) {
            SaveBackup.unpack(in, scratch);
        } finally {
            SaveBackup.delete(scratch);
        }
    }

    /**
     * Copies in 8 KB chunks until read returns -1; neither stream is closed here, because callers
     * close them with try-with-resources.
     */
    void copy(InputStream in, OutputStream out) throws IOException {
        byte[] buffer = new byte[8192];
        for (int read; (read = in.read(buffer)) != -1; ) out.write(buffer, 0, read);
        out.flush();
    }

    void exportDirect(File backups) {
        work(() -> {
            // This fails only when the folder is missing and cannot be created.
            if (!backups.isDirectory() && !backups.mkdirs()) {
                throw new IOException(t("USB-mappen kan ikke oprettes.",
                        "Cannot create the USB folder."));
            }
            File archive = verifiedArchive();
            File target = new File(backups, filename());
            // Copy to a .part file, verify it, then rename it into place.
            File partial = new File(target + ".part");
            try (InputStream in = new FileInputStream(archive);
                 FileOutputStream out = new FileOutputStream(partial)) {
                copy(in, out);
                // Syncing forces the bytes onto the USB device before the copy is verified and
                // renamed.
                out.getFD().sync();
            } catch (Throwable t) { archive.delete(); partial.delete(); throw t; }
            archive.delete();
            try {
                verify(partial);
                // A failed rename leaves only the .part file, which the catch below deletes;
                // list() ignores such files because they do not end in .zip.
                if (!partial.renameTo(target)) {
                    throw new IOException(t("Backup kunne ikke færdiggøres på USB.",
                            "Could not finish the backup on USB."));
                }
                return t("Backup gemt og kontrolleret:\n", "Backup saved and verified:\n")
                        + target.getAbsolutePath()
                        + t("\n\nKopiér den ud af appmappen før afinstallation.",
                        "\n\nCopy it out of the app folder before uninstalling.");
            } catch (Throwable t) { partial.delete(); throw t; }
        });
    }

    void result(int request, int result, Intent data) {
        // A cancelled picker or a reply without a URI does nothing.
        if (result != Activity.RESULT_OK || data == null || data.getData() == null) return;
        Uri uri = data.getData();
        if (request == EXPORT) work(() -> {
            File archive = null;
            try {
                archive = verifiedArchive();
                try (InputStream in = new FileInputStream(archive);
                     OutputStream out = app.getContentResolver().openOutputStream(uri, "wt")) {
                    if (out == null) throw new IOException("Cannot open backup destination.");
                    copy(in, out);
                }
                // The file is read back through the resolver, so the check covers what the
                // provider actually stored.
                File scratch = new File(app.getCacheDir(), "verify-" + UUID.randomUUID());
                try (InputStream in = app.getContentResolver().openInputStream(uri)) {
                    if (in == null) throw new IOException("Cannot read backup file.");
                    SaveBackup.unpack(in, scratch);
                } finally {
                    SaveBackup.delete(scratch);
                }
                return t("Backup gemt og kontrolleret på den valgte placering.",
                        "Backup saved and verified at the selected location.");
            } catch (Exception e) {
                // On failure the chosen document is deleted if possible, so a broken backup is not
                // left behind; errors from the delete are swallowed so the original exception
                // still surfaces.
                try { DocumentsContract.deleteDocument(app.getContentResolver(), uri); }
                catch (Exception ignored) {}
                throw e;
            } finally {
                if (archive != null) archive.delete();
            }
        });
        else preview(() -> app.getContentResolver().openInputStream(uri));
    }

    void list(File backups) {
        LinearLayout p = app.library.page(t("Vælg USB-backup", "Choose USB backup"));
        if (!backups.isDirectory()) backups.mkdirs();
        File[] files = backups.listFiles((dir, name) ->
                name.toLowerCase(Locale.ROOT).endsWith(".zip"));
        if (files == null || files.length == 0) {
            p.addView(app.text(t("Ingen backupfiler. Kopiér en backup til USB-mappen Backups, og prøv igen.",
                    "No backup files. Copy a backup into the Backups folder on USB and try again."), 18));
            return;
        }
        // Names are sorted in descending order; because filename() puts the timestamp after a
        // fixed prefix, newer exports come first.
        Arrays.sort(files, (a, b) -> b.getName().compareTo(a.getName()));
        // At most 200 buttons are shown, and they are the newest by name.
        for (int i = 0; i < Math.min(files.length, 200); i++) {
            File source = files[i];
            // When pressed, the file is passed through SourcePolicy.contained with the Backups
            // folder and opened on the worker thread.
            app.button(p, source.getName(), () -> preview(() -> new FileInputStream(
                    SourcePolicy.contained(backups, source))));
        }
    }

    void preview(Input input) {
        work(() -> {
            // The scratch folder must outlive this job because the confirmation dialog restores
            // from it; every way out of the dialog calls cleanup.
            File scratch = new File(app.getCacheDir(), "restore-" + UUID.randomUUID());
            List<String> names;
            try (InputStream in = input.open()) {
                if (in == null) throw new IOException("Cannot read backup file.");
                names = SaveBackup.unpack(in, scratch);
            }
            // Counts the unpacked names that already exist under the files directory; for example,
            // 5 entries with 2 already present gives 2 to replace.
            int existing = 0;
            for (String name : names) {
                if (new File(app.getFilesDir(), name).exists()) existing++;
            }
            int replacing = existing;
            app.runOnUiThread(() -> {
                // If the activity is gone, the unpacked files are removed instead of showing a
                // dialog.
                if (app.isFinishing() || app.isDestroyed()) { cleanup(scratch); return; }
                // Posting again queues the dialog behind this job's completion handler, which has
                // already been queued by the time this runs, so the progress dialog is dismissed
                // and busy is cleared first.
                app.getWindow().getDecorView().post(() -> new AlertDialog.Builder(app)
                        .setTitle(t("Gendan gemte spil?", "Restore saved games?"))
                        .setMessage(names.size() + t(" gemninger fundet. Eksisterende gemninger, der erstattes: ",
                                " saves found. Existing saves to replace: ") + replacing
                                + t(". Nyere fremskridt kan blive overskrevet. Andre gemninger bevares.",
                                ". Newer progress may be overwritten. Other saves are kept."))
                        .setPositiveButton(t("Gendan", "Restore"), (d, w) -> work(() -> {
                            try {
                                // The restored count from SaveBackup.restore becomes the start of
                                // the message, and the scratch folder is removed whether restore
                                // succeeds or throws.
                                return SaveBackup.restore(app.getFilesDir(), scratch, names)
                                        + t(" gemninger gendannet. Åbn det samme spil for at fortsætte.",
                                        " saves restored. Open the same game to continue.");
                            } finally { cleanup(scratch); }
                        }))
                        .setNegativeButton(t("Annuller", "Cancel"), (d, w) -> cleanup(scratch))
                        .setOnCancelListener(d -> cleanup(scratch)).show());
            });
            // Returning null suppresses the completion dialog, because the confirmation dialog
            // replaces it.
            return null;
        });
    }

    void cleanup(File scratch) {
        // Deletion is best effort, and a failure leaves the scratch folder in the cache directory.
        try { SaveBackup.delete(scratch); } catch (IOException ignored) {}
    }

    /**
     * Shutting down lets an already queued job finish, but later calls to io.execute are rejected.
     */
    void close() { io.shutdown(); }
}
