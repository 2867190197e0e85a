/*
 * Turns a selected PlayStation game into one main file plus a SHA-256 hash, while keeping the game
 * to MAX_DISC in total; visible also accepts .nes names. prepare copies from a remote Source into
 * a cache directory that holds one game at a time. It expands a CUE sheet into its BINARY tracks,
 * checks sizes and free space first, and streams each file through the digest with progress
 * updates and cancellation. When the Source exposes a local directory, prepare hands off to
 * prepareLocal, which hashes the files where they are. Both routes check paths through
 * SourcePolicy and finish by checking the main file's signature.
 */
package dk.lanronix.retrotv;

import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class GameFiles {
  /**
   * 1536 × 1024 × 1024 = 1,610,612,736 bytes, applied to the combined size of all of a game's
   * files.
   */
  public static final long MAX_DISC = 1536L * 1024L * 1024L;

  public interface Source {
    long length(String path) throws IOException;
    InputStream open(String path) throws IOException;
    /**
     * A non-null directory makes prepare skip the cache and read files in place through
     * prepareLocal.
     */
    default java.io.File localDirectory() { return null; }
  }
  /**
   * file is the main file (the CUE itself for a cue sheet); hash is the SHA-256 hex over each
   * file's name and then its bytes.
   */
  public static final class Prepared { public final java.io.File file; public final String hash; Prepared(java.io.File f, String h) { file = f; hash = h; } }
  /**
   * cancelled is polled once per chunk read; update receives the running total across all files,
   * not a per-file count.
   */
  public interface Progress { boolean cancelled(); void update(long copied); }

  /**
   * Matches the whole name case-insensitively, so GAME.CUE matches but game.cue.bak does not.
   */
  public static boolean ps1(String name) { return name.toLowerCase(Locale.ROOT).matches(".*\\.(cue|chd|iso|pbp|exe)"); }
  public static boolean visible(String name) {
    String lower = name.toLowerCase(Locale.ROOT);
    return lower.endsWith(".nes") || ps1(name);
  }

  /**
   * Allows only a bare file name: after SourcePolicy.path has run, any '/' or ':' is refused, so a
   * track cannot point into another folder or carry a prefix.
   */
  public static String sibling(String name) throws IOException {
    SourcePolicy.path(name);
    if (name.indexOf('/') >= 0 || name.indexOf(':') >= 0) throw new IOException("CUE-spor skal ligge i samme mappe som CUE-filen.");
    return name;
  }

  /**
   * Collects the files a CUE sheet names, in first-seen order and with duplicates dropped, so a
   * track listed twice is copied once. Every FILE line must be a quoted or unquoted BINARY entry
   * naming a .bin file in the same folder, or the whole sheet is refused; other lines are ignored.
   * Example: FILE "Game (Track 1).bin" BINARY gives Game (Track 1).bin.
   */
  public static List<String> cueTracks(String text) throws IOException {
    if (text.length() > 64 * 1024) throw new IOException("CUE-filen er for stor.");
    LinkedHashSet<String> out = new LinkedHashSet<>();
    Pattern file = Pattern.compile("(?i)^\\s*FILE\\s+(?:\"([^\"]+)\"|(\\S+))\\s+BINARY\\s*$");
    for (String line : text.split("\\r?\\n")) {
      // The prefix test is loose, so a line such as FILENAME x also reaches the strict pattern and
      // fails it instead of being skipped.
      if (!line.trim().toUpperCase(Locale.ROOT).startsWith("FILE")) continue;
      Matcher m = file.matcher(line);
      if (!m.matches()) throw new IOException("Kun BINARY-spor underst\u00f8ttes i CUE-filen.");
      String name = sibling(m.group(1) == null ? m.group(2) : m.group(1));
      if (!name.toLowerCase(Locale.ROOT).endsWith(".bin")) throw new IOException("CUE skal referere til .bin-spor.");
      out.add(name);
    }
    // Refuses a sheet with no tracks or with more than 99 distinct files.
    if (out.isEmpty() || out.size() > 99) throw new IOException("CUE-filen mangler gyldige spor.");
    return new ArrayList<>(out);
  }

  public static String hex(byte[] data) {
    StringBuilder out = new StringBuilder();
    // Masking with 0xff maps negative bytes to 0..255, so -1 prints as ff.
    for (byte value : data) out.append(String.format(Locale.ROOT, "%02x", value & 0xff));
    return out.toString();
  }

  /**
   * Empties dir depth-first but keeps dir itself; a null listing, as for a missing directory, is
   * treated as already empty.
   */
  public static void clear(java.io.File dir) throws IOException {
    java.io.File[] children = dir.listFiles();
    if (children == null) return;
    for (java.io.File child : children) {
      SourcePolicy.contained(dir, child);
      if (child.isDirectory()) clear(child);
      if (!child.delete()) throw new IOException("Spilcachen kunne ikke ryddes.");
    }
  }

  public static Prepared prepare(Source source, String requested, java.io.File cacheDir, Progress progress) throws Exception {
    // A local source never touches cacheDir.
    if (source.localDirectory() != null) return prepareLocal(source.localDirectory(), requested, progress);
    SourcePolicy.path(requested);
    if (!ps1(requested)) throw new IOException("Vælg CHD, CUE, ISO, PBP eller PS-X EXE.");
    if (!cacheDir.exists() && !cacheDir.mkdirs()) throw new IOException("Spilcachen kunne ikke oprettes.");
    // The previous game's files are deleted before any size or space check runs.
    clear(cacheDir);
    // For "games/ff7/disc1.cue", entry is disc1.cue and folder is games/ff7/ including the slash,
    // so folder + track name gives a sibling path; with no slash, folder is empty.
    int slash = requested.lastIndexOf('/');
    String entry = requested.substring(slash + 1);
    String folder = requested.substring(0, requested.length() - entry.length());
    List<String> files = new ArrayList<>();
    files.add(entry);
    byte[] cueBytes = null;
    // The CUE is read into memory once, capped at 64 KB even if length() reported less, and reused
    // for the copy, so the tracks come from the same bytes that are hashed.
    if (entry.toLowerCase(Locale.ROOT).endsWith(".cue")) {
      if (source.length(requested) > 64 * 1024) throw new IOException("CUE-filen er for stor.");
      ByteArrayOutputStream buffer = new ByteArrayOutputStream();
      try (InputStream in = source.open(requested)) {
        byte[] chunk = new byte[4096];
        int count;
        while ((count = in.read(chunk)) != -1) {
          if (buffer.size() + count > 64 * 1024) throw new IOException("CUE-filen er for stor.");
          buffer.write(chunk, 0, count);
        }
      }
      cueBytes = buffer.toByteArray();
      files.addAll(cueTracks(new String(cueBytes, StandardCharsets.UTF_8)));
    }
    long expected = 0;
    for (String file : files) {
      // Checks every name, including the main entry, so a ':' in the entry is refused here.
      file = sibling(file);
      long size = source.length(folder + file);
      // Comparing expected against MAX_DISC - size before adding keeps the sum from overflowing;
      // zero-length files fail too.
      if (size <= 0 || size > MAX_DISC || expected > MAX_DISC - size) throw new IOException("Spillet må højst fylde 1,5 GB.");
      expected += size;
    }
    // Keep 64 MB of headroom beyond the game itself
    if (cacheDir.getUsableSpace() < expected + 64L * 1024L * 1024L) throw new IOException("TV'et har ikke plads til spillet. Frigør lagerplads først.");
    MessageDigest digest = MessageDigest.getInstance("SHA-256");
    long copied = 0;
    try {
      for (String file : files) {
        java.io.File out = SourcePolicy.contained(cacheDir, new java.io.File(cacheDir, file));
        long expectedFile = source.length(folder + file);
        long written = 0;
        // Each name is hashed before its bytes, so renaming or reordering files changes the hash
        // even when their contents are the same.
        digest.update(file.getBytes(StandardCharsets.UTF_8));
        // The main CUE is written from the buffered bytes instead of being reopened.
        try (InputStream in = file.equals(entry) && cueBytes != null ? new java.io.ByteArrayInputStream(cueBytes) : source.open(folder + file);
             OutputStream stream = new FileOutputStream(out)) {
          byte[] buffer = new byte[64 * 1024];
          int read;
          while ((read = in.read(buffer)) != -1) {
            if (progress.cancelled()) throw new IOException("Indlæsning afbrudt.");
            written += read;
            copied += read;
            // Stops a file that grows while it is read; copied also enforces MAX_DISC across all
            // files.
            if (written > expectedFile || copied > MAX_DISC) throw new IOException("Spilfilen ændrede størrelse under læsning.");
            stream.write(buffer, 0, read);
            digest.update(buffer, 0, read);
            progress.update(copied);
          }
        }
        // A file that shrank is an error too, so the cache never ends up with a truncated file.
        if (written != expectedFile) throw new IOException("Spilfilen blev ikke læst helt.");
      }
      java.io.File main = new java.io.File(cacheDir, entry);
      validate(main);
      return new Prepared(main, hex(digest.digest()));
    } catch (Exception e) {
      clear(cacheDir);
      throw e;
    }
  }

  /**
   * Same limits and the same name-then-bytes hash as prepare, but the files are read in place:
   * nothing is copied or deleted, and the returned file points into directory. The same files
   * therefore give the same hash by either route.
   */
  public static Prepared prepareLocal(java.io.File directory, String requested, Progress progress) throws Exception {
    SourcePolicy.path(requested);
    // requested must be a bare name here, whereas prepare accepts a folder path.
    sibling(requested);
    if (!ps1(requested)) throw new IOException("Vælg et PS1-spil.");
    java.io.File main = SourcePolicy.contained(directory, new java.io.File(directory, requested));
    List<String> files = new ArrayList<>();
    files.add(requested);
    if (requested.toLowerCase(Locale.ROOT).endsWith(".cue")) {
      if (main.length() > 64 * 1024) throw new IOException("CUE-filen er for stor.");
      ByteArrayOutputStream text = new ByteArrayOutputStream();
      try (InputStream input = new java.io.FileInputStream(main)) {
        byte[] chunk = new byte[4096]; int count;
        while ((count = input.read(chunk)) != -1) {
          if (text.size() + count > 64 * 1024) throw new IOException("CUE-filen er for stor.");
          text.write(chunk, 0, count);
        }
      }
      files.addAll(cueTracks(new String(text.toByteArray(), StandardCharsets.UTF_8)));
    }
    long total = 0;
    for (String name : files) {
      java.io.File file = SourcePolicy.contained(directory, new java.io.File(directory, sibling(name)));
      long size = file.length();
      // Reports the missing track by name; isFile also rejects a directory with a track's name.
      if (!file.isFile() || size <= 0) throw new IOException("En spilfil mangler: " + name);
      if (size > MAX_DISC || total > MAX_DISC - size) throw new IOException("Spillet må højst fylde 1,5 GB.");
      total += size;
    }
    MessageDigest digest = MessageDigest.getInstance("SHA-256");
    long copied = 0;
    for (String name : files) {
      java.io.File file = SourcePolicy.contained(directory, new java.io.File(directory, name));
      long expected = file.length(), written = 0;
      digest.update(name.getBytes(StandardCharsets.UTF_8));
      try (InputStream input = new java.io.FileInputStream(file)) {
        byte[] buffer = new byte[64 * 1024]; int count;
        while ((count = input.read(buffer)) != -1) {
          if (progress.cancelled()) throw new IOException("Indlæsning afbrudt.");
          written += count; copied += count;
          if (written > expected || copied > MAX_DISC) throw new IOException("Spilfilen ændrede størrelse under læsning.");
          digest.update(buffer, 0, count);
          progress.update(copied);
        }
      }
      if (written != expected) throw new IOException("Spilfilen blev ikke læst helt.");
    }
    validate(main);
    return new Prepared(main, hex(digest.digest()));
  }

  /**
   * Reads the first 16 bytes and rejects any file shorter than that. CHD and EXE files must start
   * with an 8-character ASCII header, and PBP files with a zero byte followed by "PBP". CUE and
   * ISO files only have to meet the length check.
   */
  public static void validate(java.io.File file) throws IOException {
    String lower = file.getName().toLowerCase(Locale.ROOT);
    byte[] start = new byte[16];
    try (InputStream input = new java.io.FileInputStream(file)) {
      if (input.read(start) != 16) throw new IOException("Spilfilen er for kort.");
    }
    if (lower.endsWith(".chd") && !new String(start, 0, 8, StandardCharsets.US_ASCII).equals("MComprHD")) throw new IOException("Ugyldig CHD-fil.");
    if (lower.endsWith(".exe") && !new String(start, 0, 8, StandardCharsets.US_ASCII).equals("PS-X EXE")) throw new IOException("Kun PlayStation EXE-filer understøttes.");
    if (lower.endsWith(".pbp") && (start[0] != 0 || start[1] != 'P' || start[2] != 'B' || start[3] != 'P')) throw new IOException("Ugyldig PBP-fil.");
  }
}
