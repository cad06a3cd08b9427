import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;

import org.microemu.app.Common;
import org.microemu.app.Headless;
import org.microemu.app.util.DeviceEntry;

/**
 * Runs the game headless on MicroEmulator's classes, one frame at a time: the body of
 * GameScreen.run's loop (keys, update, flushFrame) without its clock.
 */
public final class GameHarness {
  public static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;
  private static boolean started;
  public static GameScreen screen;
  private static Graphics graphics;
  public static Image image;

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
    common.initParams(params, new DeviceEntry("Default device", null, "org/microemu/device/default/device.xml", true, false), RecordingDevice.class);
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
    // The previous run ends as the game's own exit does, so statics start over.
    if (screen != null && GameScreen.state >= 3 && GameScreen.state != 5)
      screen.destroy();
    LocalizedStrings.unloadSet();
    GameFlow.gameCompleted = false;
    GameFlow.difficulty = 0;
    Scene.bombCharge = 0;
    Scene.cheatMode = false;
    set(GameScreen.class, "splashFrame", new Integer(0));
    GameScreen.transitioning = false;
    GameUtil.resetKeys();
    GameUtil.inputCount = 0;
    Main.random.setSeed(1);
    screen = new GameScreen();
    screen.init();
    GameScreen.screenWidth = screen.getWidth();
    GameScreen.screenHeight = screen.getHeight();
    image = Image.createImage(GameScreen.screenWidth, GameScreen.screenHeight);
    graphics = image.getGraphics();
    // Frames are drawn through GameScreen.flushFrame, as the game loop draws them.
    set(GameScreen.class, "screenGraphics", graphics);
    GameScreen.state = 1;
    GameScreen.startTransition(1, false);
  }

  public static void frame() throws Exception {
    // A steady 50 ms clock, the frame the game loop paces itself to.
    GameScreen.frameDelta = 50;
    GameScreen.lastFrameTime += 50;
    GameUtil.updateKeys();
    GameScreen.update();
    // Queued sounds start as the game loop starts them, at most one every 10 frames.
    Object queued = get(GameScreen.class, "queuedSound");
    if (((Integer) queued).intValue() != -1) {
      if (GameScreen.frameCounter - getInt(GameScreen.class, "lastSoundFrame") > 10) {
        set(GameScreen.class, "lastSoundFrame", new Integer(GameScreen.frameCounter));
        Method start = GameScreen.class.getDeclaredMethod("startPlayer", new Class[] {int.class, boolean.class, boolean.class});
        start.setAccessible(true);
        start.invoke(null, new Object[] {queued, get(GameScreen.class, "queuedLoop"), get(GameScreen.class, "queuedSoundFlag")});
      }
      set(GameScreen.class, "queuedSound", new Integer(-1));
    }
    GameScreen.flushFrame();
  }

  /** Puts recording sounds in place of the ones this machine cannot play. */
  public static RecordingPlayer[] recordSounds(int count) throws Exception {
    RecordingPlayer[] sounds = new RecordingPlayer[count];
    Player[] players = new Player[count];
    for (int i = 0; i < count; i++) {
      sounds[i] = new RecordingPlayer();
      players[i] = sounds[i].player;
    }
    set(GameScreen.class, "players", players);
    return sounds;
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

  /** The colour of one pixel of the last frame drawn. */
  public static int pixel(int x, int y) {
    return pixelOf(image, x, y);
  }

  public static int pixelOf(Image image, int x, int y) {
    int[] rgb = new int[1];
    image.getRGB(rgb, 0, 1, x, y, 1, 1);
    return rgb[0] & 0xFFFFFF;
  }

  public static void render() {
    screen.render(graphics);
  }

  /** Reads a private static field of one of the game's classes. */
  public static Object get(Class owner, String name) throws Exception {
    Field field = owner.getDeclaredField(name);
    field.setAccessible(true);
    return field.get(null);
  }

  /** Writes a private static field of one of the game's classes. */
  public static void set(Class owner, String name, Object value) throws Exception {
    Field field = owner.getDeclaredField(name);
    field.setAccessible(true);
    field.set(null, value);
  }

  public static int getInt(Class owner, String name) throws Exception {
    return ((Integer) get(owner, name)).intValue();
  }

  /** Waits until the given menu is up and faded in, so it takes keys. */
  public static void waitMenu(final int menu) throws Exception {
    until(new Condition() {
      public boolean holds() {
        return MenuScreen.getCurrentMenu() == menu && MenuScreen.fadeLevel == 256;
      }
    }, 400);
  }

  /** Selects row index of the current menu, as a player does with DOWN and FIRE. */
  public static void choose(int row) throws Exception {
    for (int i = 0; i < row; i++)
      press(DOWN);
    press(FIRE);
  }

  /** A fresh first launch: language 0, the given sound answer, then the main menu. */
  public static void toMainMenu(boolean sound) throws Exception {
    boot(true);
    waitMenu(10);
    choose(0);
    waitMenu(11);
    choose(sound ? 0 : 1);
    waitMenu(0);
  }

  /** Starts a level as the level select does, and waits until it is in play. */
  public static void startLevel(int level) throws Exception {
    toMainMenu(false);
    GameFlow.currentLevel = level;
    GameScreen.startTransition(4, true);
    waitLevel();
  }

  /** Waits until a level is loaded and its first update has run. */
  public static void waitLevel() throws Exception {
    until(new Condition() {
      public boolean holds() {
        return GameScreen.state == 4 && Scene.player != null && !Scene.isFirstFrame;
      }
    }, 400);
  }

  /** Starts a level and settles the player in play. */
  public static SceneActor inPlay(int level) throws Exception {
    startLevel(level);
    play();
    frames(20);
    return Scene.player;
  }

  /** Closes a message pop-up (menu 7) if one is up, and waits until play runs. */
  public static void play() throws Exception {
    for (int i = 0; i < 400 && (GameFlow.gameState != 0 || GameFlow.fadeAlpha != 0); i++) {
      if (MenuScreen.getCurrentMenu() == 7 && MenuScreen.fadeLevel == 256)
        press(FIRE);
      else
        frame();
    }
    if (GameFlow.gameState != 0)
      throw new AssertionError("not in play");
  }

  /** The first live actor (objectType 1) or node (0) of the given type, or null. */
  public static SceneNode find(int objectType, int type) {
    for (int i = 0; i < Scene.actors.length; i++) {
      SceneNode node = Scene.actors[i];
      if (node != null && node.active && node.objectType == objectType && node.attributes[0] == type && node != Scene.player)
        return node;
    }
    return null;
  }

  /** The first live pickup (actor type 5) of the given kind, or null. */
  public static SceneNode findPickup(int kind) {
    for (int i = 0; i < Scene.actors.length; i++) {
      SceneNode node = Scene.actors[i];
      if (node != null && node.active && node.objectType == 1 && node.attributes[0] == 5 && node.attributes[4] == kind)
        return node;
    }
    return null;
  }

  /** Puts the player on the ground at a tile column. */
  public static void moveTo(int column) throws Exception {
    // Faces the way the player would have walked there.
    if ((column << 8) + 128 < Scene.player.posX)
      Scene.player.flags |= 8;
    else if ((column << 8) + 128 > Scene.player.posX)
      Scene.player.flags &= ~8;
    Scene.player.posX = Scene.player.prevX = (column << 8) + 128;
    Scene.player.velocityX = 0;
    frames(15);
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
