package dk.lanronix.retrotv;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.graphics.SurfaceTexture;
import android.hardware.input.InputManager;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.LockSupport;
import java.util.stream.Stream;

import org.junit.After;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.InputDeviceBuilder;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowKeyEvent;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadows.ShadowToast;

/**
 * The TV that hosts MainActivity in Robolectric: it does only the host's part, as a Danish TV would
 * (a USB volume, a file picker, a gamepad, keys, the screen's surface), presses what a person
 * presses, and reads the screen as text. The start (Start) and the tests drive the app through it.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {Host.Screen.class, Host.KeyNames.class})
public abstract class Host {
  static final int[] BUTTONS = {AlertDialog.BUTTON_POSITIVE, AlertDialog.BUTTON_NEUTRAL, AlertDialog.BUTTON_NEGATIVE};
  ActivityController<MainActivity> controller;
  MainActivity activity;
  File pick;
  int gamepad;
  int toasts;

  /** Gives the game's SurfaceView a valid Surface, as a TV's window would. */
  @Implements(SurfaceView.class)
  public static class Screen extends ShadowSurfaceView {
    final Holder holder = new Holder();
    @Implementation @Override protected SurfaceHolder getHolder() { return holder; }
  }

  /** The platform's key names, which Robolectric's KeyEvent lacks: KEYCODE_BUTTON_A for 96. */
  @Implements(KeyEvent.class)
  public static class KeyNames extends ShadowKeyEvent {
    @Implementation protected static String nativeKeyCodeToString(int code) throws IllegalAccessException {
      for (java.lang.reflect.Field field : KeyEvent.class.getFields())
        if (field.getName().startsWith("KEYCODE_") && field.getType() == int.class && field.getInt(null) == code) return field.getName().substring(8);
      return null;
    }
  }

  static class Holder extends ShadowSurfaceView.FakeSurfaceHolder {
    final Surface surface = new Surface(new SurfaceTexture(0));
    boolean created;
    @Override public Surface getSurface() { return surface; }
  }

  /** A removable USB volume whose Spil folder gets a copy of source's files and folders. */
  static File usb(File source) throws IOException {
    File volume = RuntimeEnvironment.getApplication().getExternalFilesDirs(null)[0];
    ShadowEnvironment.setExternalStorageRemovable(volume, true);
    Path games = new File(volume, "Spil").toPath();
    if (source != null) try (Stream<Path> files = Files.walk(source.toPath())) {
      for (Path file : (Iterable<Path>) files::iterator)
        Files.copy(file, games.resolve(source.toPath().relativize(file).toString()), StandardCopyOption.REPLACE_EXISTING);
    }
    return games.toFile();
  }

  void gamepad(String name) {
    gamepad = 7;
    InputDevice device = InputDeviceBuilder.newBuilder().setId(gamepad).setName(name).setVendorId(0x045e).setProductId(0x02e0)
        .setExternal(true).setSources(InputDevice.SOURCE_GAMEPAD | InputDevice.SOURCE_JOYSTICK).build();
    shadowOf(RuntimeEnvironment.getApplication().getSystemService(InputManager.class)).addInputDevice(device);
  }

  /** Starts the Beta Hub stand-in (stubs/BetaHub.java) as its own process on the proxy port. */
  static Process betaHub() throws Exception {
    Process hub = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "stubs/BetaHub.java",
        System.getProperty("https.proxyPort"), System.getProperty("betahub.keystore")).redirectErrorStream(true).start();
    CountDownLatch ready = new CountDownLatch(1);
    Thread output = new Thread(() -> {
      try (BufferedReader lines = new BufferedReader(new InputStreamReader(hub.getInputStream()))) {
        for (String line; (line = lines.readLine()) != null; ready.countDown()) System.out.println("[Beta Hub] " + line);
      } catch (IOException ended) { ready.countDown(); }
    });
    output.setDaemon(true);
    output.start();
    ready.await(30, TimeUnit.SECONDS);
    return hub;
  }

  void launch() {
    RuntimeEnvironment.getApplication().getApplicationInfo().nativeLibraryDir = System.getProperty("native.dir");
    shadowOf(RuntimeEnvironment.getApplication()).checkActivities(pick == null);
    ShadowApplication.setEnableOnBackInvokedCallback(false); // as the manifest asks: no predictive back
    toasts = ShadowToast.shownToastCount();
    controller = Robolectric.buildActivity(MainActivity.class).setup();
    activity = controller.get();
    settle(1000);
  }

  @After public void end() {
    if (controller == null || activity.isDestroyed()) return;
    controller.pause().stop().destroy();
    shadowOf(Looper.getMainLooper()).idle();
  }

  /** Lets the app run for about the given time, its clock moving no faster than real time: the main looper, the surface and the picker. */
  void settle(long millis) {
    long end = System.currentTimeMillis() + millis;
    do {
      shadowOf(Looper.getMainLooper()).idle();
      if (activity.screen != null && activity.screen.getParent() != null) {
        Holder holder = (Holder) activity.screen.getHolder();
        if (!holder.created) {
          holder.created = true;
          for (SurfaceHolder.Callback callback : holder.getCallbacks()) callback.surfaceCreated(holder);
        }
      }
      ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
      if (started != null && pick != null) shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(pick)));
      SystemClock.sleep(20);
      LockSupport.parkNanos(20_000_000);
    } while (System.currentTimeMillis() < end);
  }

  void press(String step) {
    if (step.equals("restart")) { end(); launch(); return; }
    toasts = ShadowToast.shownToastCount();
    if (step.equals("wait")) { settle(2000); return; }
    Dialog dialog = dialog();
    if (step.equals("Back")) {
      key(dialog != null ? dialog::dispatchKeyEvent : activity::dispatchKeyEvent, KeyEvent.KEYCODE_BACK, 0);
    } else if (step.startsWith("KEYCODE_")) {
      key(activity::dispatchKeyEvent, KeyEvent.keyCodeFromString(step), 500);
    } else if (!(dialog != null && click(dialog, step)) && !click(activity.getWindow().getDecorView(), step)) {
      throw new AssertionError("Nothing to press: " + step + "\n" + screen());
    }
    settle(1000);
    if (activity.isFinishing()) end(); // as Android ends a finished activity
  }

  interface Keys { boolean dispatch(KeyEvent event); }

  void key(Keys target, int code, long held) {
    long now = SystemClock.uptimeMillis();
    target.dispatch(new KeyEvent(now, now, KeyEvent.ACTION_DOWN, code, 0, 0, gamepad, 0, 0, InputDevice.SOURCE_GAMEPAD));
    if (held > 0) settle(held);
    target.dispatch(new KeyEvent(now, SystemClock.uptimeMillis(), KeyEvent.ACTION_UP, code, 0, 0, gamepad, 0, 0, InputDevice.SOURCE_GAMEPAD));
  }

  boolean click(Dialog dialog, String text) {
    if (dialog instanceof AlertDialog) {
      AlertDialog alert = (AlertDialog) dialog;
      CharSequence[] items = alert.getListView() == null ? null : shadowOf(alert).getItems();
      for (int i = 0; items != null && i < items.length; i++)
        if (text.equals(items[i].toString())) { shadowOf(alert).clickOnItem(i); return true; }
      for (int which : BUTTONS)
        if (alert.getButton(which) != null && alert.getButton(which).isShown() && text.equals(alert.getButton(which).getText().toString())) {
          alert.getButton(which).performClick();
          return true;
        }
    }
    return click(dialog.getWindow().getDecorView(), text);
  }

  boolean click(View view, String text) {
    if (!view.isShown()) return false;
    if (view instanceof TextView && view.isClickable() && text.equals(((TextView) view).getText().toString())) { view.performClick(); return true; }
    if (!(view instanceof ViewGroup) || view instanceof ListView) return false;
    for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) if (click(((ViewGroup) view).getChildAt(i), text)) return true;
    return false;
  }

  /** The dialog this activity shows, if any. */
  Dialog dialog() {
    Dialog shown = null;
    for (Dialog dialog : ShadowDialog.getShownDialogs()) {
      Context owner = dialog.getContext();
      while (owner instanceof ContextWrapper && owner != activity) owner = ((ContextWrapper) owner).getBaseContext();
      if (dialog.isShowing() && owner == activity) shown = dialog;
    }
    return shown;
  }

  /** The screen as text: views in order, then the dialog, the toast shown during the last step and the game. */
  String screen() {
    StringBuilder out = new StringBuilder();
    Dialog dialog = dialog();
    if (activity.isDestroyed()) return "(closed)";
    views(activity.getWindow().getDecorView(), out);
    if (dialog != null) {
      out.append("--- dialog\n");
      if (dialog instanceof AlertDialog) {
        AlertDialog alert = (AlertDialog) dialog;
        if (shadowOf(alert).getTitle() != null && shadowOf(alert).getTitle().length() > 0) out.append("title: ").append(shadowOf(alert).getTitle()).append('\n');
        if (shadowOf(alert).getMessage() != null && shadowOf(alert).getMessage().length() > 0) out.append(shadowOf(alert).getMessage()).append('\n');
        CharSequence[] items = alert.getListView() == null ? null : shadowOf(alert).getItems();
        for (int i = 0; items != null && i < items.length; i++) out.append("* ").append(items[i]).append('\n');
        for (int which : BUTTONS)
          if (alert.getButton(which) != null && alert.getButton(which).isShown()) out.append('[').append(alert.getButton(which).getText()).append("]\n");
      } else views(dialog.getWindow().getDecorView(), out);
    }
    if (ShadowToast.shownToastCount() > toasts) out.append("--- toast: ").append(ShadowToast.getTextOfLatestToast()).append('\n');
    if (activity.playing) out.append("--- playing: ").append(activity.title).append(" · frames ").append(activity.frames).append('\n');
    return out.toString();
  }

  void views(View view, StringBuilder out) {
    if (!view.isShown()) return;
    if (view instanceof CheckBox) out.append(((CheckBox) view).isChecked() ? "[x] " : "[ ] ").append(((CheckBox) view).getText()).append('\n');
    else if (view instanceof TextView && view.isClickable()) out.append('[').append(((TextView) view).getText()).append("]\n");
    else if (view instanceof TextView && ((TextView) view).getText().length() > 0) out.append(((TextView) view).getText()).append('\n');
    else if (view instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) views(((ViewGroup) view).getChildAt(i), out);
  }
}
