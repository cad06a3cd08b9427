/*
 * Stand-in for the phone's full-screen canvas layer (com.hellomoto.fullscreen), which is not
 * available here. It is a plain MIDP 2.0 GameCanvas served by MicroEmulator.
 */
package com.hellomoto.fullscreen;

import javax.microedition.lcdui.game.GameCanvas;

public abstract class FullCn extends GameCanvas {
  protected FullCn(boolean suppressKeyEvents) {
    super(suppressKeyEvents);
  }
}
