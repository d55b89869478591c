package suite;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.CountDownLatch;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreNotFoundException;

import org.microemu.DisplayAccess;
import org.microemu.DisplayComponent;
import org.microemu.EmulatorContext;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.ui.noui.NoUiDisplayComponent;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.DeviceDisplay;
import org.microemu.device.FontManager;
import org.microemu.device.InputMethod;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEFontManager;
import org.microemu.device.j2se.J2SEInputMethod;

/**
 * The phone for the tests: MicroEmulator without a window, with the suite's jar opened in its
 * launcher, and the standard output kept so that the handset stand-ins' lines can be read.
 */
public final class Phone {

  private static Common common;
  private static final ByteArrayOutputStream output = new ByteArrayOutputStream();

  private Phone() {
  }

  /**
   * Opens the suite anew in the launcher, as at a new start of the phone's program: a game still
   * running is ended first, as the phone ends it.
   */
  public static synchronized void home() throws Exception {
    if (common == null) {
      System.setProperty("java.awt.headless", "true");
      System.setOut(new PrintStream(new Tee(System.out), true));
      common = new Common(new Context());
      common.initParams(new ArrayList<String>(Arrays.asList("--rms", "memory")),
          new DeviceEntry("Default device", null, "org/microemu/device/default/device.xml", true, false),
          J2SEDevice.class);
      common.initMIDlet(true);
    }
    Common.openMIDletUrlSafe(new File(System.getProperty("suite.jar")).toURI().toURL().toString());
    letLauncherStartTheSelectedMIDlet();
    waitFor(List.class.getName());
  }

  /** A new start of the suite's MIDlet at launcher entry index, up to its canvas. */
  public static synchronized Displayable launch(int index, String canvasClass) throws Exception {
    home();
    List list = (List) display().getCurrent();
    list.setSelectedIndex(index, true);
    common.getLauncher().commandAction(List.SELECT_COMMAND, list);
    return waitFor(canvasClass);
  }

  /**
   * MicroEmulator 2.0.4 opens the suite's jar again when its launcher starts a MIDlet, which makes
   * a new launcher list and so always starts the suite's first MIDlet. Forgetting the opened jar
   * makes the launcher start the one selected.
   */
  public static void letLauncherStartTheSelectedMIDlet() throws Exception {
    Field instance = Common.class.getDeclaredField("instance");
    instance.setAccessible(true);
    set(instance.get(null), "midletClassOrUrl", null);
  }

  /** Waits until the phone shows a screen of the named class, and returns it. */
  public static Displayable waitFor(String className) throws InterruptedException {
    for (int i = 0; i < 400; i++) {
      Displayable current = display() == null ? null : display().getCurrent();
      if (current != null && current.getClass().getName().equals(className) && current.isShown()) {
        return current;
      }
      Thread.sleep(25);
    }
    throw new AssertionError("the phone never showed " + className);
  }

  public static DisplayAccess display() {
    MIDletAccess access = MIDletBridge.getMIDletAccess(MIDletBridge.getCurrentMIDlet());
    return access == null ? null : access.getDisplayAccess();
  }

  /**
   * Presses and releases each key in turn, as the phone's keypad does. Each call returns once the
   * game has handled the key.
   */
  public static void press(int... keyCodes) throws Exception {
    for (int keyCode : keyCodes) {
      hold(keyCode);
      release(keyCode);
    }
  }

  public static void hold(int keyCode) throws Exception {
    DisplayAccess display = display();
    display.keyPressed(keyCode);
    handled(display, keyCode);
  }

  public static void release(int keyCode) throws Exception {
    DisplayAccess display = display();
    // None while a MIDlet that the key ended gives way to the launcher.
    if (display != null) {
      display.keyReleased(keyCode);
      handled(display, keyCode);
    }
  }

  /**
   * Waits until the phone's event thread, which hands the keys to the game one after another, has
   * run everything sent to it before. A key that ends the MIDlet ends that thread too.
   */
  private static void handled(DisplayAccess display, int keyCode) throws Exception {
    ran(display, "the game to handle key " + keyCode);
  }

  /** Waits until the phone has painted the canvas, and so run a frame of its game, after this call. */
  public static void painted(Displayable canvas) throws Exception {
    ((Canvas) canvas).repaint();
    ran(display(), "a frame");
  }

  private static void ran(DisplayAccess display, String what) throws Exception {
    CountDownLatch done = new CountDownLatch(1);
    display.getDisplay().callSerially(done::countDown);
    await(what, 10, () -> done.getCount() == 0 || display() != display);
  }

  /** Reads a field of a game object, or a static one of a class, public or not. */
  public static Object get(Object target, String name) throws Exception {
    return field(target, name).get(target instanceof Class ? null : target);
  }

  public static int getInt(Object target, String name) throws Exception {
    return ((Number) get(target, name)).intValue();
  }

  public static void set(Object target, String name, Object value) throws Exception {
    field(target, name).set(target instanceof Class ? null : target, value);
  }

  private static Field field(Object target, String name) throws NoSuchFieldException {
    for (Class<?> type = target instanceof Class ? (Class<?>) target : target.getClass(); ; type = type.getSuperclass()) {
      try {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        return field;
      } catch (NoSuchFieldException e) {
        if (type.getSuperclass() == null) {
          throw e;
        }
      }
    }
  }

  /** Deletes the named record stores, as on a phone where the games never ran. */
  public static void deleteStores(String... names) {
    for (String name : names) {
      try {
        RecordStore.deleteRecordStore(name);
      } catch (Exception e) {
        // not there
      }
    }
  }

  /**
   * The records of a store, or null when there is no such store. MicroEmulator closes a store for
   * every holder at once, so a game that keeps its store open can no longer write it afterwards.
   */
  public static byte[][] records(String name) throws Exception {
    RecordStore store;
    try {
      store = RecordStore.openRecordStore(name, false);
    } catch (RecordStoreNotFoundException e) {
      return null;
    }
    try {
      byte[][] records = new byte[store.getNumRecords()][];
      for (int id = 1; id <= records.length; id++) {
        records[id - 1] = store.getRecord(id);
      }
      return records;
    } finally {
      store.closeRecordStore();
    }
  }

  /** Waits until the condition holds, or fails after the given seconds. */
  public static void await(String what, double seconds, Condition condition) throws Exception {
    long end = System.currentTimeMillis() + (long) (seconds * 1000);
    while (!condition.holds()) {
      if (System.currentTimeMillis() > end) {
        throw new AssertionError("timed out waiting for " + what);
      }
      Thread.sleep(20);
    }
  }

  public interface Condition {
    boolean holds() throws Exception;
  }

  /** Everything printed since the last call. */
  public static String output() {
    synchronized (output) {
      String text = output.toString();
      output.reset();
      return text;
    }
  }

  /** Keeps whole lines only, so that output() never returns half of a line still being printed. */
  private static final class Tee extends java.io.OutputStream {
    private final PrintStream console;
    private final ByteArrayOutputStream line = new ByteArrayOutputStream();

    Tee(PrintStream console) {
      this.console = console;
    }

    public void write(int b) {
      synchronized (output) {
        line.write(b);
        if (b == '\n') {
          output.write(line.toByteArray(), 0, line.size());
          line.reset();
        }
      }
      console.write(b);
    }
  }

  private static final class Context implements EmulatorContext {
    private final DisplayComponent displayComponent = new NoUiDisplayComponent();
    private final InputMethod inputMethod = new J2SEInputMethod();
    private final DeviceDisplay deviceDisplay = new J2SEDeviceDisplay(this);
    private final FontManager fontManager = new J2SEFontManager();

    public DisplayComponent getDisplayComponent() {
      return displayComponent;
    }

    public InputMethod getDeviceInputMethod() {
      return inputMethod;
    }

    public DeviceDisplay getDeviceDisplay() {
      return deviceDisplay;
    }

    public FontManager getDeviceFontManager() {
      return fontManager;
    }

    public InputStream getResourceAsStream(String name) {
      return MIDletBridge.getCurrentMIDlet().getClass().getResourceAsStream(name);
    }

    public boolean platformRequest(String url) {
      return false;
    }
  }
}
