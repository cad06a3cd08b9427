import java.util.Random;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet: starts the game screen and runs its loop on a thread of its own. When the loop
 * ends (state 6, Exit), the MIDlet ends itself.
 */
public final class Main extends MIDlet implements Runnable {
  public static Random random = new Random();
  public static Main midlet;
  public static String version;
  private GameScreen screen;

  public Main() {
    midlet = this;
  }

  protected final void startApp() {
    if (screen == null) {
      version = getAppProperty("MIDlet-Version");
      screen = new GameScreen();
      screen.init();
      Display.getDisplay(this).setCurrent(screen);
      new Thread(this).start();
    } 
  }

  public final void run() {
    try {
      screen.run();
    } catch (Exception exception) {
      reportError("Main.run: " + exception, exception);
    } 
    notifyDestroyed();
  }

  protected final void pauseApp() {
    GameScreen.pause();
  }

  protected final void destroyApp(boolean unconditional) {
    GameScreen.startTransition(6, false);
  }

  public static final void logError(String message, Exception exception) {
    System.out.println(message);
    if (exception != null)
      exception.printStackTrace();
  }

  public static final void reportError(String message, Exception exception) {
    logError(message, exception);
  }
}
