/*
 * Stand-in for the phone's full-screen game canvas (com.hellomoto.fullscreen.game), which is not
 * available here. It hands key presses and releases on to KEYPRESSED and KEYRELEASED, and draws
 * into its own off-screen frame that flushGraphics puts on MicroEmulator's display: on a phone
 * flushGraphics shows the frame without calling paint(), which the game leaves empty.
 */
package com.hellomoto.fullscreen.game;

import com.hellomoto.fullscreen.FullCn;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.microemu.device.DeviceFactory;

public abstract class GAMECANVAS extends FullCn {
  private Image frame;

  protected GAMECANVAS(boolean suppressKeyEvents) {
    super(suppressKeyEvents);
  }

  public abstract void KEYPRESSED(int keyCode);

  public abstract void KEYRELEASED(int keyCode);

  protected void keyPressed(int keyCode) {
    KEYPRESSED(keyCode);
  }

  protected void keyReleased(int keyCode) {
    KEYRELEASED(keyCode);
  }

  protected Graphics getGraphics() {
    if (frame == null || frame.getWidth() != getWidth() || frame.getHeight() != getHeight())
      frame = Image.createImage(getWidth(), getHeight());
    return frame.getGraphics();
  }

  public void flushGraphics() {
    Image screen = DeviceFactory.getDevice().getDeviceDisplay().getDisplayImage();
    if (screen != null && frame != null) {
      synchronized (screen) {
        screen.getGraphics().drawImage(frame, 0, 0, Graphics.TOP | Graphics.LEFT);
      }
    }
    super.flushGraphics();
  }
}
