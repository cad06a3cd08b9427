import java.util.Vector;

import org.microemu.device.j2se.J2SEDevice;

/** MicroEmulator's device, noting each vibration the game asks for. */
public class RecordingDevice extends J2SEDevice {
  public static final Vector vibrations = new Vector();

  public boolean vibrate(int duration) {
    vibrations.addElement(new Integer(duration));
    return true;
  }
}
