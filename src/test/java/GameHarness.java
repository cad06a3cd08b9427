import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

import org.microemu.app.Common;
import org.microemu.app.Headless;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.j2se.J2SEDevice;

/**
 * Runs the game headless on MicroEmulator's classes, one frame at a time: the body of
 * GameScreen.run's loop (keys, update, render) without its clock.
 */
public final class GameHarness {
  public static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;
  private static boolean started;
  public static GameScreen screen;
  private static Graphics graphics;

  private GameHarness() {}

  private static void startEmulator() throws Exception {
    if (started)
      return;
    started = true;
    Headless headless = new Headless();
    Field field = Headless.class.getDeclaredField("emulator");
    field.setAccessible(true);
    Common common = (Common) field.get(headless);
    List params = new ArrayList();
    params.add("--rms");
    params.add("memory");
    common.initParams(params, new DeviceEntry("Default device", null, "org/microemu/device/default/device.xml", true, false), J2SEDevice.class);
    new Main();
  }

  /** Starts the game as Main does; with fresh set, the record stores are deleted first. */
  public static void boot(boolean fresh) throws Exception {
    startEmulator();
    if (fresh) {
      String[] stores = RecordStore.listRecordStores();
      for (int i = 0; stores != null && i < stores.length; i++)
        RecordStore.deleteRecordStore(stores[i]);
    }
    GameUtil.resetKeys();
    screen = new GameScreen();
    screen.init();
    GameScreen.screenWidth = screen.getWidth();
    GameScreen.screenHeight = screen.getHeight();
    graphics = Image.createImage(GameScreen.screenWidth, GameScreen.screenHeight).getGraphics();
    GameScreen.state = 1;
    GameScreen.startTransition(1, false);
  }

  public static void frame() throws Exception {
    // A steady 50 ms clock, the frame the game loop paces itself to.
    GameScreen.frameDelta = 50;
    GameScreen.lastFrameTime += 50;
    GameUtil.updateKeys();
    GameScreen.update();
    screen.render(graphics);
  }

  public static void frames(int count) throws Exception {
    for (int i = 0; i < count; i++)
      frame();
  }

  /** Presses and releases a key, one frame each, as the canvas hands them on. */
  public static void press(int keyCode) throws Exception {
    GameUtil.pressKey(keyCode);
    frame();
    GameUtil.releaseKey(keyCode);
    frame();
  }

  public static void hold(int keyCode, int count) throws Exception {
    GameUtil.pressKey(keyCode);
    frames(count);
    GameUtil.releaseKey(keyCode);
    frame();
  }

  public interface Condition {
    boolean holds() throws Exception;
  }

  /** Runs frames until the condition holds; fails after limit frames. */
  public static void until(Condition condition, int limit) throws Exception {
    for (int i = 0; i < limit; i++) {
      if (condition.holds())
        return;
      frame();
    }
    throw new AssertionError("condition not reached in " + limit + " frames");
  }
}
