package dk.lanronix.retrotv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.SystemClock;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.MotionEvent;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Locale;

import org.junit.Test;

public class AppTest extends Host {
  static final String HOME = "RETRO GAME TV\nNES + PS1 · 0.3.0 beta · USB\n";

  @Test public void startShowsHome() {
    gamepad("Xbox Wireless Controller");
    launch();
    assertTrue(screen(), screen().startsWith(HOME + "Xbox Wireless Controller\n[Spil fra USB]\n[Vælg NES-fil]\n[Test controller]\n"
        + "[Backup og gendannelse]\n[Sprog / Language]\n[Fejlrapport · Beta Hub]\n[Hjælp og licenser]\nFlyt med styrekryds"));
  }

  @Test public void languageHoldsAfterRestart() {
    launch();
    assertTrue(screen().startsWith(HOME + "Ingen controller registreret\n[Spil fra USB]"));
    press("Sprog / Language");
    press("English");
    assertTrue(screen(), screen().contains("No controller detected\n[Play from USB]\n[Choose NES file]\n[Test controller]\n[Backup and restore]"));
    press("restart");
    assertTrue(screen().contains("[Play from USB]"));
    press("Sprog / Language");
    press("Dansk");
    assertTrue(screen().contains("[Spil fra USB]"));
  }

  @Test public void helpInEnglishAndLicences() throws Exception {
    launch();
    press("Sprog / Language");
    press("English");
    press("Help and licences");
    assertTrue(screen(), screen().contains("Help · Retro Game TV\n[← Home]\n1. Pair a controller in your TV’s settings."));
    assertTrue(screen().contains("Retro Game TV · Anders Holm\nGPL version 2. FCEUmm and PCSX ReARMed with their bundled libraries. Source code and licences: games.example/app/retro-game-tv/"));
    press("View licence text");
    assertTrue(screen().contains("Open-source licences\n[← Home]\n" + new String(Files.readAllBytes(Paths.get("src/main/assets/LICENSES.txt")), StandardCharsets.UTF_8)));
  }

  @Test public void controllerTestShowsKeysAndStickUntilBack() {
    gamepad("Pad");
    launch();
    press("Test controller");
    long now = SystemClock.uptimeMillis();
    activity.dispatchKeyEvent(new KeyEvent(now, now, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BUTTON_A, 0, 0, 7, 0));
    assertTrue(screen(), screen().contains("Enhed: 7\nKEYCODE_BUTTON_A · trykket"));
    activity.dispatchKeyEvent(new KeyEvent(now, now, KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BUTTON_A, 0, 0, 7, 0));
    assertTrue(screen().contains("KEYCODE_BUTTON_A · sluppet"));
    MotionEvent.PointerCoords stick = new MotionEvent.PointerCoords();
    stick.setAxisValue(MotionEvent.AXIS_X, 0.5f);
    stick.setAxisValue(MotionEvent.AXIS_HAT_Y, -1f);
    MotionEvent motion = MotionEvent.obtain(now, now, MotionEvent.ACTION_MOVE, 1, new MotionEvent.PointerProperties[] {new MotionEvent.PointerProperties()},
        new MotionEvent.PointerCoords[] {stick}, 0, 0, 1, 1, 7, 0, InputDevice.SOURCE_JOYSTICK, 0);
    activity.onGenericMotionEvent(motion);
    assertTrue(screen(), screen().contains(String.format("Stick: %.2f, %.2f · Styrekryds: %.0f, %.0f", 0.5f, 0f, 0f, -1f)));
    press("Back");
    assertTrue(screen().contains("Pad\n[Spil fra USB]") && screen().endsWith("Pad\nRetro Game TV\n"));
    press("KEYCODE_BUTTON_A");
    assertFalse(screen().contains("Enhed:"));
  }

  @Test public void failedRecoveryClosesTheApp() throws Exception {
    java.io.File journal = new java.io.File(org.robolectric.RuntimeEnvironment.getApplication().getFilesDir(), ".save-restore");
    journal.mkdirs();
    Files.write(new java.io.File(journal, "plan").toPath(), "../escape.sav\n".getBytes(StandardCharsets.UTF_8));
    launch();
    assertTrue(screen(), screen().contains("--- dialog\nGendannelsesjournalen er ugyldig.\n[OK]"));
    press("OK");
    assertTrue(activity.isFinishing());
  }

  @Test public void i18nRules() {
    I18n.configure("en", new Locale("da"));
    assertEquals("Device: 3", I18n.t("Enhed: 3"));
    assertEquals("Missing CUE track: a.bin", I18n.t("Et CUE-spor mangler: a.bin"));
    assertEquals("Mappe · x", I18n.t("Mappe · x"));
    assertEquals("An unexpected error occurred.", I18n.t(null));
    I18n.configure("auto", Locale.UK);
    assertTrue(I18n.english());
    I18n.configure("auto", new Locale("da", "DK"));
    assertEquals("Et CUE-spor mangler: a.bin", I18n.t("Missing CUE track: a.bin"));
    assertEquals("Ugyldig gemmefil.", I18n.t("Invalid save file."));
    assertEquals("Spil fra USB", I18n.t("Spil fra USB"));
    assertEquals("Der opstod en uventet fejl.", I18n.t(null));
    I18n.configure("da", Locale.UK);
    assertFalse(I18n.english());
  }
}
