package dk.lanronix.retrotv;

import static dk.lanronix.retrotv.GameTest.bytes;
import static dk.lanronix.retrotv.GameTest.refused;
import static dk.lanronix.retrotv.GameTest.write;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class BackupTest extends Host {
  static final String A = "a".repeat(64) + ".sav", B = "b".repeat(64) + ".sav", CARD = "1".repeat(64) + ".mcr";
  final File files = RuntimeEnvironment.getApplication().getFilesDir(), cache = RuntimeEnvironment.getApplication().getCacheDir();

  /** A zip of name and content pairs; the marker comes first unless left out. */
  static byte[] zip(boolean marker, Object... entries) throws IOException {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    try (ZipOutputStream zip = new ZipOutputStream(out)) {
      if (marker) { zip.putNextEntry(new ZipEntry(SaveBackup.MARKER)); zip.write(SaveBackup.VERSION); }
      for (int i = 0; i < entries.length; i += 2) { zip.putNextEntry(new ZipEntry((String) entries[i])); zip.write((byte[]) entries[i + 1]); }
    }
    return out.toByteArray();
  }

  static List<String> entries(InputStream in) throws IOException {
    List<String> names = new ArrayList<>();
    try (ZipInputStream zip = new ZipInputStream(in)) {
      for (ZipEntry entry; (entry = zip.getNextEntry()) != null;) names.add(entry.getName() + "=" + new String(zip.readAllBytes()));
    }
    return names;
  }

  String read(String name) throws IOException { return new String(Files.readAllBytes(new File(files, name).toPath())); }

  @Test public void backupToChosenPlace() throws Exception {
    write(new File(files, B), bytes("bbb"));
    write(new File(files, A), bytes("aaa"));
    pick = new File(cache, "chosen.zip");
    launch();
    press("Backup og gendannelse");
    press("Gem backup – vælg placering");
    assertTrue(screen(), screen().contains("--- dialog\ntitle: Backup\nBackup gemt og kontrolleret på den valgte placering.\n[OK]"));
    assertEquals(Arrays.asList(SaveBackup.MARKER + "=Retro Game TV saves v1\n", A + "=aaa", B + "=bbb"), entries(new FileInputStream(pick)));
    press("OK");
    new File(files, A).delete();
    new File(files, B).delete();
    pick = new File(cache, "none.zip");
    press("Gem backup – vælg placering");
    assertTrue(screen(), screen().contains("title: Kunne ikke fortsætte\nIngen gemninger endnu. Gem inde i et spil først."));
    assertFalse(pick.exists());
  }

  @Test public void restoreFromChosenFile() throws Exception {
    write(new File(files, A), bytes("old"));
    pick = write(new File(cache, "backup.zip"), zip(true, A, bytes("new"), B, bytes("bbb")));
    launch();
    press("Backup og gendannelse");
    press("Gendan – vælg backupfil");
    assertTrue(screen(), screen().contains("title: Gendan gemte spil?\n2 gemninger fundet. Eksisterende gemninger, der erstattes: 1. Nyere fremskridt kan blive overskrevet."));
    press("Annuller");
    assertEquals("old", read(A));
    assertFalse(new File(files, B).exists());
    assertEquals(0, cache.list((dir, name) -> name.startsWith("restore-")).length);
    press("Gendan – vælg backupfil");
    press("Gendan");
    assertTrue(screen(), screen().contains("title: Backup\n2 gemninger gendannet. Åbn det samme spil for at fortsætte."));
    assertEquals("new", read(A));
    assertEquals("bbb", read(B));
    press("OK");
    pick = write(new File(cache, "other.zip"), zip(true, "notes.txt", bytes("x")));
    press("Gendan – vælg backupfil");
    assertTrue(screen(), screen().contains("Filen er ikke en backup af Retro Game TV-gemninger."));
  }

  @Test public void backupAndRestoreInUsbAppFolder() throws Exception {
    File backups = new File(usb(null).getParentFile(), "Backups");
    write(new File(files, A), bytes("aaa"));
    launch();
    press("Backup og gendannelse");
    press("Gendan fra USB-appmappen");
    assertTrue(screen(), screen().contains("Ingen backupfiler. Kopiér en backup til USB-mappen Backups, og prøv igen."));
    press("← Forside");
    press("Backup og gendannelse");
    press("Gem backup i USB-appmappen");
    String[] made = backups.list();
    assertEquals(1, made.length);
    assertTrue(made[0], made[0].matches("Retro-Game-TV-saves-[0-9]{8}-[0-9]{6}-[0-9a-f]{8}\\.zip"));
    assertTrue(screen(), screen().contains("title: Backup\nBackup gemt og kontrolleret:\n" + new File(backups, made[0]).getAbsolutePath()));
    Files.copy(new File(backups, made[0]).toPath(), new File(backups, "Retro-Game-TV-saves-20200101-000000-00000000.zip").toPath());
    write(new File(files, A), bytes("xyz"));
    press("OK");
    press("Gendan fra USB-appmappen");
    assertTrue(screen(), screen().contains("[" + made[0] + "]\n[Retro-Game-TV-saves-20200101-000000-00000000.zip]"));
    press(made[0]);
    press("Gendan");
    assertEquals("aaa", read(A));
  }

  @Test public void noPickerOnTheTv() {
    launch();
    press("Backup og gendannelse");
    press("Gem backup – vælg placering");
    assertTrue(screen(), screen().contains("TV’et har ingen filvælger. Brug USB-appmappen nederst på siden."));
  }

  @Test public void cutOffRestoreIsRolledBackAtStart() throws Exception {
    File journal = new File(files, ".save-restore");
    write(new File(journal, "previous/" + A), bytes("old"));
    write(new File(journal, "plan"), bytes(A + "\n" + B + "\n"));
    write(new File(files, A), bytes("new"));
    write(new File(files, B), bytes("new"));
    launch();
    assertTrue(screen().startsWith(AppTest.HOME));
    assertEquals("old", read(A));
    assertFalse(new File(files, B).exists() || journal.exists());
  }

  @Test public void unpackRefusals() throws Exception {
    byte[] duplicate = zip(true, A, bytes("1"), B, bytes("2"));
    for (int i = 0; i + 64 < duplicate.length; i++) if (new String(duplicate, i, 64).equals(B.substring(0, 64))) System.arraycopy(bytes(A), 0, duplicate, i, 64);
    byte[] cut = zip(true, A, bytes("1"), B, bytes("2"));
    for (int i = cut.length - 4; i >= 0; i--) if (cut[i] == 'P' && cut[i + 1] == 'K' && cut[i + 2] == 3 && cut[i + 3] == 4) { cut[i + 2] = 9; break; }
    ByteArrayOutputStream wrongMarker = new ByteArrayOutputStream(), longMarker = new ByteArrayOutputStream();
    try (ZipOutputStream zip = new ZipOutputStream(wrongMarker)) { zip.putNextEntry(new ZipEntry(SaveBackup.MARKER)); zip.write(bytes("Retro Game TV saves v2\n")); }
    try (ZipOutputStream zip = new ZipOutputStream(longMarker)) { zip.putNextEntry(new ZipEntry(SaveBackup.MARKER)); zip.write(bytes("Retro Game TV saves v1\nx")); }
    Object[][] cases = {{duplicate, "Invalid or duplicate backup entry."}, {zip(true, "d/", new byte[0]), "Invalid or duplicate backup entry."},
        {cut, "Invalid or duplicate backup entry."}, {wrongMarker.toByteArray(), "Unsupported backup version."}, {longMarker.toByteArray(), "Unsupported backup version."},
        {zip(false, A, bytes("1")), "This file is not a Retro Game TV save backup."}, {zip(true), "This file is not a Retro Game TV save backup."},
        {zip(true, A.toUpperCase(), bytes("1")), "This file is not a Retro Game TV save backup."}, {zip(true, A, new byte[0]), "Backup contains an empty save file."},
        {zip(true, CARD, new byte[131071]), "Invalid save file."}, {zip(true, A, new byte[SaveBackup.MAX_FILE + 1]), "Backup exceeds the size limit."}};
    File staging = new File(cache, "staging");
    for (Object[] bad : cases) {
      refused((String) bad[1], () -> SaveBackup.unpack(new ByteArrayInputStream((byte[]) bad[0]), staging));
      assertFalse(staging.exists());
    }
    InputStream endless = new InputStream() {
      @Override public int read() { return 0; }
      @Override public int read(byte[] b, int off, int len) { return len; }
    };
    refused("Backup exceeds the size limit.", () -> SaveBackup.unpack(endless, staging));
    assertEquals(Arrays.asList(A, CARD), SaveBackup.unpack(new ByteArrayInputStream(zip(true, A, bytes("1"), CARD, new byte[131072])), staging));
    refused("Cannot create backup staging folder.", () -> SaveBackup.unpack(new ByteArrayInputStream(zip(true, A, bytes("1"))), staging));
  }

  @Test public void restoreRollsBackAndRecoverFinishes() throws Exception {
    File source = new File(cache, "source");
    write(new File(files, A), bytes("old"));
    write(new File(source, A), bytes("new"));
    refused(new File(source, B) + " (No such file or directory)", () -> SaveBackup.restore(files, source, Arrays.asList(A, B)));
    assertEquals("old", read(A));
    assertFalse(new File(files, B).exists() || new File(files, ".save-restore").exists());
    write(new File(source, A), bytes("long"));
    refused("Invalid save file.", () -> SaveBackup.restore(files, source, Arrays.asList(A)));
    write(new File(source, A), bytes("new"));
    assertEquals(1, SaveBackup.restore(files, source, Arrays.asList(A)));
    assertEquals("new", read(A));
    write(new File(files, ".save-restore-complete/previous/" + A), bytes("old"));
    write(new File(files, ".save-restore/previous/" + A), bytes("old"));
    SaveBackup.recover(files);
    assertEquals("new", read(A));
    assertEquals(Arrays.asList(A), Arrays.asList(files.list()));
  }

  @Test public void exportOrderAndRefusals() throws Exception {
    refused("No saved games yet. Save inside a game first.", () -> SaveBackup.export(files, new ByteArrayOutputStream()));
    write(new File(files, B), bytes("b"));
    write(new File(files, CARD), bytes("1"));
    write(new File(files, A), bytes("a"));
    write(new File(files, "current.nes"), bytes("rom"));
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    assertEquals(3, SaveBackup.export(files, out));
    assertEquals(Arrays.asList(SaveBackup.MARKER + "=Retro Game TV saves v1\n", CARD + "=1", A + "=a", B + "=b"), entries(new ByteArrayInputStream(out.toByteArray())));
    write(new File(files, A), new byte[0]);
    refused("An empty save file cannot be backed up.", () -> SaveBackup.export(files, new ByteArrayOutputStream()));
    new File(files, A).delete();
    Files.createSymbolicLink(new File(files, A).toPath(), new File(files, "current.nes").toPath());
    refused("Invalid save file.", () -> SaveBackup.export(files, new ByteArrayOutputStream()));
    assertArrayEquals(bytes("rom"), Files.readAllBytes(new File(files, "current.nes").toPath()));
  }
}
