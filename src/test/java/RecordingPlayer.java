/*
 * Implements the MMAPI Player interface with a dynamic proxy. invoke counts start() calls, moves
 * the state between PREFETCHED and STARTED, and answers the getters.
 */
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

import javax.microedition.media.Player;

/** A sound that notes when it is started, for a machine with no audio device. */
public class RecordingPlayer implements InvocationHandler {
  public int starts;
  private int state = Player.PREFETCHED;
  public final Player player = (Player) Proxy.newProxyInstance(Player.class.getClassLoader(), new Class[] {Player.class}, this);

  public Object invoke(Object proxy, Method method, Object[] args) {
    String name = method.getName();
    if (name.equals("start")) {
      starts++;
      state = Player.STARTED;
    } else if (name.equals("stop")) {
      state = Player.PREFETCHED;
    } else if (name.equals("getState")) {
      return new Integer(state);
    } else if (name.equals("getMediaTime") || name.equals("getDuration") || name.equals("setMediaTime")) {
      return new Long(0);
    }
    return null;
  }
}
