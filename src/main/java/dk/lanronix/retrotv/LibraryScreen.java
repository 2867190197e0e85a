/*
 * Builds the TV screens for finding games on removable USB storage, listing a folder and opening a
 * chosen game. Folder listing, NES reads and PS1 preparation run on one background thread. Each
 * result is posted back to the UI thread and dropped if the generation counter has moved since the
 * work began. Every new page, home button or open bumps that counter, so only the most recent
 * request may change the screen or start a game. usb finds the games folder and usbFolder walks
 * it; a .nes file goes straight to the NES start path, and any other listed file goes through
 * importGame.
 */
package dk.lanronix.retrotv;

import static dk.lanronix.retrotv.I18n.t;

import android.os.Environment;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/** USB game browser. */
final class LibraryScreen {
    private final MainActivity app;
    /**
     * One thread, so background jobs run strictly one after another in submission order. A long
     * PS1 preparation delays any later listing until it finishes or notices cancellation.
     */
    private final ExecutorService io = Executors.newSingleThreadExecutor();
    /**
     * Request counter: each operation captures ++generation as its token and compares it later. It
     * is volatile because the worker reads it through Progress.cancelled.
     */
    private volatile int generation;

    LibraryScreen(MainActivity app) { this.app = app; }
    /**
     * Makes every captured token stale, so pending results are ignored and a running import sees
     * cancelled() return true.
     */
    void cancel() { generation++; }
    /**
     * shutdown lets queued jobs finish but refuses new ones, so usbFolder and importGame must not
     * be called after close. The bump keeps those jobs from touching the UI.
     */
    void close() { generation++; io.shutdown(); }

    /** Leaves the report view and shows a library page with a title and a home button. */
    LinearLayout page(String title) {
        // Each page replaces the whole content view, so the flags are set here to mark the library
        // as showing and to clear playing and diagnostic.
        if (app.reports != null) app.reports.leave();
        app.atLibrary = true;
        app.playing = false;
        app.diagnostic = false;
        ScrollView scroll = new ScrollView(app);
        scroll.setFillViewport(true);
        scroll.setBackgroundColor(0xFF101A2B);
        LinearLayout root = new LinearLayout(app);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setPadding(70, 24, 70, 24);
        root.setBackgroundColor(0xFF101A2B);
        scroll.addView(root);
        app.setContentView(scroll);
        root.addView(app.text(title, 28));
        // cancel runs before home so that a listing or import still in flight cannot later replace
        // the home screen or start a game.
        app.button(root, t("\u2190 Forside"), () -> { cancel(); app.home(); });
        return root;
    }

    void usb() {
        // page itself does not bump the counter, so this call is what drops results from any
        // earlier listing or import.
        cancel();
        LinearLayout root = page(t("Spil fra USB"));
        boolean mounted = false;
        // Entries can be null for unavailable volumes. Only removable ones count, and each one
        // gets its own button or error text.
        for (File base : app.getExternalFilesDirs(null)) {
            if (base == null || !Environment.isExternalStorageRemovable(base)) continue;
            mounted = true;
            File games = new File(base, "Spil");
            TextView action;
            // The first visit creates the folder. If it neither exists nor can be made, the volume
            // is reported as not writable.
            if (games.exists() || games.mkdirs()) {
                app.button(root, t("\u00c5bn USB-spil"),
                        () -> usbFolder(games, games));
                action = app.text(t("Spilmappe p\u00e5 USB:\nAndroid/data/dk.taoh.retrogametv/files/Spil\n\nNES: .nes. PS1: .chd eller .cue med alle .bin-spor i samme mappe. PS1 bruger en indbygget BIOS-erstatning; nogle spil virker ikke. Behold en backup: appens USB-mappe kan blive slettet, hvis appen afinstalleres."), 16);
            } else {
                action = app.text(t("USB-mediet kan ikke klarg\u00f8res. Kontroll\u00e9r at det er skrivbart."), 18);
            }
            root.addView(action);
        }
        if (!mounted) root.addView(app.text(t("S\u00e6t en USB-n\u00f8gle i TV'et, og v\u00e6lg Opdater. F\u00f8rste gang opretter appen sin egen spilmappe."), 18));
        // Refresh reruns the whole scan, which picks up a drive inserted since the last one.
        app.button(root, t("Opdater"), this::usb);
    }

    /** Lists one folder in the background; every entry must lie inside the USB games folder. */
    void usbFolder(final File root, final File directory) {
        // Taken before the page is built. Any later screen increments the counter and makes this
        // listing's result obsolete.
        final int token = ++generation;
        final LinearLayout listing = page("USB \u00b7 " + directory.getName());
        // Shown only below root, so the user cannot navigate above the games folder.
        if (!directory.equals(root)) app.button(listing, t("\u2191 En mappe op"),
                () -> usbFolder(root, directory.getParentFile()));
        final TextView status = app.text(t("L\u00e6ser USB\u2026"), 16);
        listing.addView(status);
        io.execute(() -> {
            try {
                // Any exception from these checks or from the reads below lands in the catch at
                // the end and is shown as the error message.
                if (!directory.equals(root)) SourcePolicy.contained(root, directory);
                File[] listed = directory.listFiles();
                if (listed == null) throw new IOException(t("USB-mediet kan ikke l\u00e6ses."));
                // The limit applies to raw entries, before hidden files and unsupported types are
                // filtered out.
                if (listed.length > 2000) throw new IOException(t("Del spillene i mindre mapper."));
                final List<File> items = new ArrayList<>();
                for (File item : listed) {
                    SourcePolicy.contained(root, item);
                    if (item.getName().startsWith(".")) continue;
                    if (item.isDirectory() || GameFiles.visible(item.getName())) items.add(item);
                }
                // Folders come first, then names ignoring case. For example, folder "b", file
                // "A.nes" and folder "c" sort to b, c, A.nes.
                items.sort((a, b) -> a.isDirectory() != b.isDirectory()
                        ? (a.isDirectory() ? -1 : 1)
                        : a.getName().compareToIgnoreCase(b.getName()));
                app.runOnUiThread(() -> {
                if (token != generation) return;
                status.setText(items.size() + t(" spil og mapper"));
                if (items.isEmpty()) listing.addView(app.text(t("Ingen NES- eller PS1-spil i denne mappe."), 18));
                for (final File item : items) {
                    app.button(listing, t(item.isDirectory() ? "Mappe \u00b7 " : "Spil \u00b7 ") + item.getName(), () -> {
                        if (item.isDirectory()) { usbFolder(root, item); return; }
                        // Any file not ending in .nes, in any case, goes through PS1 preparation.
                        // Names it asks for, such as CUE .bin tracks, resolve relative to the
                        // game's own folder.
                        if (!item.getName().toLowerCase(Locale.ROOT).endsWith(".nes")) {
                            importGame(new GameFiles.Source() {
                                @Override public long length(String name) throws IOException {
                                    File requested = SourcePolicy.contained(directory, new File(directory, name));
                                    if (!requested.isFile()) throw new IOException(t("Et CUE-spor mangler: ") + name);
                                    return requested.length();
                                }
                                @Override public InputStream open(String name) throws IOException {
                                    return new FileInputStream(SourcePolicy.contained(directory,
                                            new File(directory, name)));
                                }
                                // A non-null local directory makes the progress text say the game
                                // is being checked on USB rather than copied.
                                @Override public File localDirectory() { return directory; }
                            }, item.getName(), item.getName(), listing);
                            return;
                        }
                        // A fresh token supersedes the listing's, so a second click or leaving the
                        // page makes an earlier read's result be ignored.
                        final int openToken = ++generation;
                        io.execute(() -> {
                            try (InputStream stream = new FileInputStream(
                                    SourcePolicy.contained(root, item))) {
                                final byte[] rom = SourcePolicy.readRom(stream);
                                app.runOnUiThread(() -> {
                                    if (openToken == generation) app.start(rom, item.getName());
                                });
                            } catch (Exception error) {
                                app.runOnUiThread(() -> {
                                    if (openToken == generation) app.error(new IOException(
                                            t("USB-spillet kunne ikke l\u00e6ses. Kontroll\u00e9r at USB-n\u00f8glen stadig er tilsluttet og at filen er et NES-spil.")));
                                });
                            }
                        });
                    });
                }
                });
            } catch (Exception error) {
                app.runOnUiThread(() -> {
                if (token != generation) return;
                // The message may already be translated or may be null. t returns
                // already-translated text unchanged and turns null into a generic error.
                listing.addView(app.text(t(error.getMessage()), 18));
                app.button(listing, t("Find USB igen"), () -> usb());
                });
            }
        });
    }

    /** Prepares a PS1 game in the "ps1" cache folder in the background, then starts it. */
    void importGame(final GameFiles.Source source, final String fileName,
            final String displayName, final LinearLayout root) {
        // Same token scheme: status updates and the final start happen only while no newer request
        // has begun.
        final int token = ++generation;
        final TextView status = app.text(t("Indl\u00e6ser ") + displayName + "\u2026", 18);
        root.addView(status);
        io.execute(() -> {
            try {
                final GameFiles.Prepared prepared = GameFiles.prepare(source, fileName,
                        new File(app.getCacheDir(), "ps1"), new GameFiles.Progress() {
                    long last;
                    // Preparation polls this, and it turns true as soon as a later page or cancel
                    // bumps the counter.
                    @Override public boolean cancelled() { return token != generation; }
                    @Override public void update(long copied) {
                        long now = System.currentTimeMillis();
                        // Throttles UI updates to one per 500 ms. last starts at 0, so the first
                        // call always shows.
                        if (now - last <= 500) return;
                        last = now;
                        app.runOnUiThread(() -> {
                            if (token == generation) status.setText((source.localDirectory() != null
                                    ? t("Kontrollerer spil p\u00e5 USB: ") : t("Kopierer spil til TV'et: "))
                                    + copied / 1048576 + " MB\u2026");
                        });
                    }
                });
                app.runOnUiThread(() -> {
                if (token == generation) {
                    // Starts the prepared cache file under its display name, with the hash
                    // returned by preparation.
                    app.startPrepared(prepared.file, displayName, prepared.hash, true);
                }
                });
            } catch (Exception error) {
                app.runOnUiThread(() -> {
                if (token == generation) app.error(error);
                });
            }
        });
    }

}
