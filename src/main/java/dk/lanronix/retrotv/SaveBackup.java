/*
 * Backs up and restores game save files whose names are 64 lowercase hex characters ending in .sav
 * or .mcr. saves lists the valid save files in a folder, and export writes them into a zip after a
 * version marker entry. unpack copies an incoming zip into a new staging folder, checks every
 * entry and extracts the saves there. restore copies named saves from a source folder into the
 * save folder, keeping a journal of previous copies and a plan of names so that recover, which
 * each restore runs first, can roll back an interrupted restore. Size, count and total-byte limits
 * apply on both export and import.
 */
package dk.lanronix.retrotv;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

public final class SaveBackup {
    /**
     * Zip entry that must hold exactly the VERSION bytes; unpack rejects any other content.
     */
    static final String MARKER = "retro-game-tv-backup.txt";
    static final byte[] VERSION = "Retro Game TV saves v1\n".getBytes(StandardCharsets.UTF_8);
    static final int MAX_FILE = 8 * 1024 * 1024;
    /**
     * Upper bound on saves per backup; unpack allows MAX_FILES + 1 entries so the marker fits
     * beside 512 saves.
     */
    static final int MAX_FILES = 512;
    /**
     * Combined byte limit over all save contents, counted separately from the per-file MAX_FILE.
     */
    static final int MAX_TOTAL = 64 * 1024 * 1024;

    /**
     * matches tests the whole string, so names with slashes, other extensions or uppercase hex are
     * rejected, which lets the result be used directly as a file name inside a folder.
     */
    static boolean validName(String n) { return n.matches("[0-9a-f]{64}\\.(sav|mcr)"); }

    /**
     * Files with other names are skipped silently, but a valid-named entry that is a directory, a
     * symbolic link or resolves outside dir fails the whole listing. A null from listFiles (not a
     * directory, or unreadable) also throws.
     */
    public static List<File> saves(File dir) throws IOException {
        File[] all = dir.listFiles();
        if (all == null) throw new IOException("Cannot read saved games.");
        List<File> out = new ArrayList<>();
        for (File f : all) {
            if (validName(f.getName())) {
                SourcePolicy.contained(dir, f);
                if (!f.isFile() || java.nio.file.Files.isSymbolicLink(f.toPath()))
                    throw new IOException("Invalid save file.");
                out.add(f);
            }
        }
        // Sorting by name gives a stable entry order in the exported zip.
        out.sort(Comparator.comparing(File::getName));
        if (out.size() > MAX_FILES) throw new IOException("Too many saved games for one backup.");
        return out;
    }

    /**
     * Returns the number of saves written; closing the ZipOutputStream also closes destination.
     */
    public static int export(File dir, OutputStream destination) throws IOException {
        List<File> files = saves(dir);
        if (files.isEmpty()) throw new IOException("No saved games yet. Save inside a game first.");
        long total = 0;
        try (ZipOutputStream zip = new ZipOutputStream(destination)) {
            zip.putNextEntry(new ZipEntry(MARKER));
            zip.write(VERSION);
            zip.closeEntry();
            for (File f : files) {
                zip.putNextEntry(new ZipEntry(f.getName()));
                long copied;
                try (InputStream in = new FileInputStream(f)) {
                    byte[] buf = new byte[8192];
                    copied = 0;
                    // Both counters are checked after each chunk is read but before it is written,
                    // so data past a limit never reaches the zip.
                    for (int n; (n = in.read(buf)) != -1;) {
                        copied += n;
                        total += n;
                        if (copied > MAX_FILE || total > MAX_TOTAL)
                            throw new IOException("Backup exceeds the size limit.");
                        zip.write(buf, 0, n);
                    }
                }
                // Empty saves are refused here because unpack also rejects empty entries, so
                // export never produces a backup that import would refuse.
                if (copied == 0)
                    throw new IOException("An empty save file cannot be backed up.");
                zip.closeEntry();
            }
        }
        return files.size();
    }

    /**
     * staging must not exist yet, since mkdir returns false for an existing folder. On any
     * IOException the whole staging folder is deleted; on success it holds the extracted saves and
     * the returned names in archive order.
     */
    public static List<String> unpack(InputStream source, File staging) throws IOException {
        if (!staging.mkdir()) throw new IOException("Cannot create backup staging folder.");
        boolean marker = false;
        List<String> names = new ArrayList<>();
        Set<String> entries = new HashSet<>();
        File compressed = new File(staging, "archive.zip");
        try {
            try (InputStream in = source;
                    FileOutputStream out = new FileOutputStream(compressed)) {
                byte[] buffer = new byte[8192];
                long copied = 0;
                for (int read; (read = in.read(buffer)) != -1;) {
                    copied += read;
                    // Caps the raw archive at 64 MiB plus 1 MiB, that is 68,157,440 bytes.
                    if (copied > MAX_TOTAL + 1024 * 1024)
                        throw new IOException("Backup exceeds the size limit.");
                    out.write(buffer, 0, read);
                }
            }
            int expected;
            // ZipFile counts entries from the central directory, while the loop below streams
            // local headers. The check after the loop requires both counts to match.
            try (ZipFile archive = new ZipFile(compressed)) { expected = archive.size(); }
            try (ZipInputStream zip = new ZipInputStream(new FileInputStream(compressed))) {
                ZipEntry entry;
                long total = 0;
                while ((entry = zip.getNextEntry()) != null) {
                    String name = entry.getName();
                    // add returns false for a repeated name, and a size above 513 means more than
                    // the marker plus 512 saves.
                    if (entry.isDirectory() || !entries.add(name) || entries.size() > MAX_FILES + 1)
                        throw new IOException("Invalid or duplicate backup entry.");
                    if (name.equals(MARKER)) {
                        ByteArrayOutputStream data = new ByteArrayOutputStream();
                        // Read byte by byte and stopped once it would exceed VERSION.length, so an
                        // oversized marker is never buffered whole.
                        for (int b; (b = zip.read()) != -1;) {
                            if (data.size() >= VERSION.length)
                                throw new IOException("Unsupported backup version.");
                            data.write(b);
                        }
                        if (!Arrays.equals(VERSION, data.toByteArray()))
                            throw new IOException("Unsupported backup version.");
                        marker = true;
                    } else if (validName(name)) {
                        long copied;
                        try (FileOutputStream out = new FileOutputStream(new File(staging, name))) {
                            byte[] buffer = new byte[8192];
                            copied = 0;
                            for (int read; (read = zip.read(buffer)) != -1;) {
                                copied += read;
                                total += read;
                                if (copied > MAX_FILE || total > MAX_TOTAL)
                                    throw new IOException("Backup exceeds the size limit.");
                                out.write(buffer, 0, read);
                            }
                            out.getFD().sync();
                        }
                        if (copied == 0)
                            throw new IOException("Backup contains an empty save file.");
                        // An .mcr save must be exactly 131072 bytes; .sav files only need to be
                        // non-empty.
                        if (name.endsWith(".mcr") && copied != 131072)
                            throw new IOException("Invalid save file.");
                        names.add(name);
                    } else {
                        throw new IOException("This file is not a Retro Game TV save backup.");
                    }
                    zip.closeEntry();
                }
                // Duplicates already threw, so entries.size() equals the number of entries
                // streamed.
                if (expected != entries.size())
                    throw new IOException("Invalid or duplicate backup entry.");
                // A valid backup needs the marker and at least one save.
                if (!marker || names.isEmpty())
                    throw new IOException("This file is not a Retro Game TV save backup.");
                // Only the scratch archive is removed on success; the extracted saves stay in
                // staging.
                compressed.delete();
            }
            return names;
        } catch (IOException e) {
            delete(staging);
            throw e;
        }
    }

    @SuppressWarnings("PMD.CloseResource")
    static void atomicCopy(File source, File destination) throws IOException {
        File temporary = new File(destination + ".restore-tmp");
        try {
            try (InputStream in = new FileInputStream(source);
                    FileOutputStream out = new FileOutputStream(temporary)) {
                byte[] buffer = new byte[8192];
                for (int read; (read = in.read(buffer)) != -1;) out.write(buffer, 0, read);
                out.getFD().sync();
            }
            java.nio.file.Files.move(temporary.toPath(), destination.toPath(),
                java.nio.file.StandardCopyOption.ATOMIC_MOVE,
                java.nio.file.StandardCopyOption.REPLACE_EXISTING);
        } finally {
            temporary.delete();
        }
    }

    /**
     * Rolls back a restore that did not commit: each name in the plan is put back from previous/,
     * or deleted when no previous copy exists because the save did not exist before. Without a
     * plan, restore had not yet touched any save, so only the journal and completion marker are
     * removed.
     */
    public static void recover(File dir) throws IOException {
        File journal = new File(dir, ".save-restore");
        File plan = new File(journal, "plan");
        if (plan.isFile()) {
            for (String name : java.nio.file.Files.readAllLines(plan.toPath(),
                    StandardCharsets.UTF_8)) {
                if (!validName(name)) throw new IOException("Invalid restore journal.");
                File previous = new File(journal, "previous/" + name);
                File destination = new File(dir, name);
                if (previous.isFile()) atomicCopy(previous, destination);
                else if (destination.exists() && !destination.delete())
                    throw new IOException("Cannot recover saved games.");
            }
        }
        delete(journal);
        delete(new File(dir, ".save-restore-complete"));
    }

    /** Replaces the named saves with copies from source, keeping a journal of the previous files for recovery. */
    public static int restore(File dir, File source, List<String> names)
            throws IOException {
        // Clears any leftover journal so mkdirs below starts from an empty journal.
        recover(dir);
        File journal = new File(dir, ".save-restore");
        File previous = new File(journal, "previous");
        if (!previous.mkdirs()) throw new IOException("Cannot prepare restore.");
        try {
            StringBuilder plan = new StringBuilder();
            for (String name : names) {
                if (!validName(name)) throw new IOException("Invalid save file.");
                File current = SourcePolicy.contained(dir, new File(dir, name));
                if (current.exists()) {
                    // An existing save may only be replaced by an incoming file of the same
                    // length, for example a 131072-byte .mcr by another 131072-byte one.
                    if (!current.isFile() || current.length() != new File(source, name).length())
                        throw new IOException("Invalid save file.");
                    // The previous copy is synced before the plan exists, so recover never reads a
                    // plan whose copies are incomplete.
                    atomicCopy(current, new File(previous, name));
                }
                plan.append(name).append('\n');
            }
            File planFile = new File(journal, "plan");
            File pendingPlan = new File(journal, "plan.pending");
            try (FileOutputStream out = new FileOutputStream(pendingPlan)) {
                out.write(plan.toString().getBytes(StandardCharsets.UTF_8));
                out.getFD().sync();
            }
            // Publishing the plan atomically is the point after which recover rolls saves back
            // instead of just discarding the journal.
            java.nio.file.Files.move(pendingPlan.toPath(), planFile.toPath(),
                    java.nio.file.StandardCopyOption.ATOMIC_MOVE);
            for (String name : names) atomicCopy(new File(source, name), new File(dir, name));
            // Renaming the journal commits the restore; from then on recover only deletes the
            // marker and rolls nothing back.
            java.nio.file.Files.move(journal.toPath(),
                    new File(dir, ".save-restore-complete").toPath(),
                    java.nio.file.StandardCopyOption.ATOMIC_MOVE);
        } catch (IOException e) {
            // Rolls back on failure; a cleanup error is attached as suppressed so the original
            // cause is still thrown.
            try { recover(dir); }
            catch (IOException cleanup) { e.addSuppressed(cleanup); }
            throw e;
        }
        // A leftover marker is harmless, because the next recover deletes it.
        try { delete(new File(dir, ".save-restore-complete")); }
        catch (IOException ignored) { /* best effort */ }
        return names.size();
    }

    /**
     * A missing file is a no-op. Symbolic links are deleted themselves rather than followed, so
     * nothing outside the tree is removed.
     */
    public static void delete(File file) throws IOException {
        if (!file.exists()) return;
        if (file.isDirectory()) {
            File[] children = file.listFiles();
            if (children == null) throw new IOException("Cannot clean backup staging folder.");
            for (File child : children) {
                if (!java.nio.file.Files.isSymbolicLink(child.toPath())) delete(child);
                else java.nio.file.Files.delete(child.toPath());
            }
        }
        if (!file.delete()) throw new IOException("Cannot clean backup staging folder.");
    }
}
