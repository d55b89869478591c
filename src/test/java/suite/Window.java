package suite;

import org.microemu.app.Main;

/**
 * Starts MicroEmulator's window on the suite's jar, its launcher listing both games.
 */
public final class Window {

  private Window() {
  }

  public static void main(String[] args) throws Exception {
    Main.main(args);
    Phone.letLauncherStartTheSelectedMIDlet();
  }
}
