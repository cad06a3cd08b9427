import org.junit.Test;
public class DebugTest {
  @Test
  public void dbg() throws Exception {
    GameHarness.startLevel(0);
    GameHarness.play();
    GameHarness.frames(20);
    SceneActor p = Scene.player;
    Scene.paused = true; // invulnerable
    SceneNode e = GameHarness.find(1, 6);
    GameHarness.moveTo((e.posX >> 8) - 3);
    System.out.println("DBG turret x=" + e.posX + " y=" + e.posY + " anchor=" + e.anchorOffsetX + "," + e.anchorOffsetY + " dw=" + Integer.toHexString(e.drawWidth) + " dh=" + Integer.toHexString(e.drawHeight) + " a1=" + Integer.toHexString(e.attributes[1]) + " flags=" + Integer.toHexString(e.flags));
    GameHarness.press(GameHarness.FIRE);
    SceneParticles b = (SceneParticles) Scene.actors[Scene.bulletLayer];
    for (int i = 0; i < 14; i++) {
      for (int k = 0; k < 32; k++) if (b.particles[k*10] > 0) System.out.println("DBG f" + i + " p" + k + " life=" + b.particles[k*10] + " type=" + (b.particles[k*10+1] & 0xffff) + " owner=" + (b.particles[k*10+1] >> 16) + " x=" + b.particles[k*10+2] + " y=" + b.particles[k*10+3] + " vx=" + b.particles[k*10+4] + " delay=" + b.particles[k*10+9]);
      GameHarness.frame();
    }
    System.out.println("DBG rel=" + e.released);
  }
}
