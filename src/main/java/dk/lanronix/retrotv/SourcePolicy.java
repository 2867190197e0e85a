/*
 * Validates outside input: slash-separated folder paths, NES ROM streams checked for size and
 * header, and files that must lie inside a root folder. Each rejection throws IOException with a
 * Danish message.
 */
package dk.lanronix.retrotv;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;

public final class SourcePolicy {
    public static final int MAX_ROM = 8 * 1024 * 1024;
    /** Validates a slash-separated folder path segment by segment. */
    public static String path(String value) throws IOException {
        if (value == null || value.isEmpty()) throw new IOException("Vælg en spilmappe.");
        // The -1 limit keeps trailing empty strings, so "a/", "/a" and "a//b" each yield an empty
        // segment and are rejected.
        for (String segment : value.split("/", -1)) {
            if (segment.isEmpty() || segment.equals(".") || segment.equals("..")
                    || segment.indexOf('\\') >= 0 || segment.indexOf('%') >= 0
                    || segment.indexOf('?') >= 0 || segment.indexOf('#') >= 0
                    || segment.indexOf('\0') >= 0)
                throw new IOException("Mappestien indeholder ugyldige tegn.");
        }
        return value;
    }

    /** Reads an NES ROM of at most MAX_ROM bytes and checks its iNES header. */
    public static byte[] readRom(InputStream source) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n; (n = source.read(buffer)) != -1;) {
            // Checked once per chunk so a cancelled reader stops before the whole stream is read.
            if (Thread.currentThread().isInterrupted())
                throw new IOException("Afbrudt.");
            // Checked before writing, so a ROM of exactly 8 MiB passes while one more byte fails.
            if (out.size() + n > MAX_ROM) throw new IOException("NES-filen må højst fylde 8 MB.");
            out.write(buffer, 0, n);
        }
        byte[] rom = out.toByteArray();
        // Requires at least the 16 header bytes, starting with 'N', 'E', 'S' and 0x1A.
        if (rom.length < 16 || rom[0] != 'N' || rom[1] != 'E' || rom[2] != 'S' || rom[3] != 0x1A)
            throw new IOException("Filen er ikke et ukomprimeret NES-spil.");
        return rom;
    }

    /** Rejects any child whose canonical location escapes root. */
    public static File contained(File root, File child) throws IOException {
        // The appended separator stops root "/a/b" from accepting "/a/bc", and it also rejects
        // root itself. Canonical paths resolve ".." and symbolic links before the comparison.
        String rootPath = root.getCanonicalPath() + File.separator;
        if (!child.getCanonicalPath().startsWith(rootPath))
            throw new IOException("Filen ligger uden for spilmappen.");
        return child;
    }
}
