package dk.lanronix.retrotv;

import java.io.File;

import org.junit.Test;

/**
 * The start: launches MainActivity on the host TV, with -Dusb, -Dpick and -Dgamepad, and prints
 * the screen after launch and after each step of -Dpress (see README).
 */
public class Start extends Host {
  @Test public void start() throws Exception {
    String usb = System.getProperty("usb"), chosen = System.getProperty("pick"), name = System.getProperty("gamepad");
    if (usb != null) usb(new File(usb));
    if (chosen != null) pick = new File(chosen).getAbsoluteFile();
    if (name != null) gamepad(name);
    Process hub = betaHub();
    try {
      launch();
      System.out.println(screen());
      String press = System.getProperty("press", "");
      for (String step : press.isEmpty() ? new String[0] : press.split("\\|")) {
        press(step);
        System.out.println("> " + step + "\n" + screen());
      }
      end();
    } finally { hub.destroy(); hub.waitFor(); }
  }
}
