/*
 * Stand-in for the platform's resource lookup (javax.microedition.util.ContextHolder), which
 * MicroEmulator does not serve. It reads from the MIDlet suite itself, whatever class it is handed.
 */
package javax.microedition.util;

import java.io.InputStream;

public final class ContextHolder {
  private ContextHolder() {}

  public static InputStream getResourceAsStream(Class origin, String name) {
    return ContextHolder.class.getResourceAsStream(name);
  }
}
