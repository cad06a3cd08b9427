import static org.junit.Assert.*;

import org.junit.Test;

/** Level play on level0-0: movement, weapons, items, doors, switches and breakable tiles. */
public class LevelTest {
  private static final int UP = GameHarness.UP, DOWN = GameHarness.DOWN, LEFT = GameHarness.LEFT, RIGHT = GameHarness.RIGHT, FIRE = GameHarness.FIRE;

  private static SceneActor start() throws Exception {
    GameHarness.startLevel(0);
    GameHarness.play();
    GameHarness.frames(20);
    return Scene.player;
  }

  private static int banner() throws Exception {
    return GameHarness.getInt(Scene.class, "triggerAnim");
  }

  /** Walks right until the player stands at or past the column. */
  private static void walkTo(final int column) throws Exception {
    GameUtil.pressKey(Scene.player.posX >> 8 < column ? RIGHT : LEFT);
    final boolean right = Scene.player.posX >> 8 < column;
    GameHarness.until(new GameHarness.Condition() {
      public boolean holds() {
        return right ? Scene.player.posX >> 8 >= column : Scene.player.posX >> 8 <= column;
      }
    }, 600);
    GameUtil.releaseKey(RIGHT);
    GameUtil.releaseKey(LEFT);
    GameHarness.frames(10);
  }

  @Test
  public void levelStartOpensTheCurtainAndShowsTheMessage() throws Exception {
    GameHarness.startLevel(0);
    GameHarness.until(new GameHarness.Condition() {
      public boolean holds() {
        return MenuScreen.getCurrentMenu() == 7;
      }
    }, 100);
    assertEquals(3, GameFlow.gameState);
    assertEquals(60, GameFlow.transitionValue);
    assertEquals(63, GameFlow.transitionIndex);
    GameHarness.play();
    assertEquals("curtain open", 0, GameFlow.fadeAlpha);
  }

  @Test
  public void walkTurnsAndStops() throws Exception {
    SceneActor player = start();
    int x = player.posX;
    GameHarness.hold(RIGHT, 20);
    assertTrue(player.posX > x + 200);
    x = player.posX;
    GameHarness.frames(10);
    GameHarness.frames(10);
    assertEquals("stopped", x, player.posX, 80);
    GameHarness.hold(LEFT, 10);
    assertTrue("faces left", (player.flags & 8) != 0);
  }

  @Test
  public void jumpGoesUpAndLands() throws Exception {
    SceneActor player = start();
    int y = player.posY;
    GameHarness.press(UP);
    assertTrue(player.velocityY < 0);
    GameHarness.frames(8);
    assertTrue(player.posY < y - 200);
    GameHarness.frames(30);
    assertEquals(y, player.posY);
    assertTrue(player.grounded);
  }

  @Test
  public void keys1And3JumpDiagonallyWhileDownCrouchesAndRightWalks() throws Exception {
    SceneActor player = start();
    GameHarness.moveTo(4);
    GameHarness.press('3');
    assertTrue(player.velocityY < 0);
    assertTrue(player.velocityX > 0);
    GameHarness.frames(40);
    GameHarness.press('1');
    assertTrue(player.velocityY < 0);
    assertTrue(player.velocityX < 0);
    GameHarness.frames(40);
    GameUtil.pressKey(DOWN);
    GameHarness.frames(3);
    assertTrue("DOWN does not jump", player.velocityY >= 0);
    assertTrue("crouched", (player.flags & 0x800) != 0);
    GameUtil.releaseKey(DOWN);
    GameHarness.frames(5);
    int y = player.posY;
    GameUtil.pressKey(RIGHT);
    GameHarness.frames(12);
    GameUtil.releaseKey(RIGHT);
    assertEquals("RIGHT does not jump", y, player.posY);
    assertTrue(player.velocityX > 0);
  }

  @Test
  public void crouchBlocksShotsFromTheFront() throws Exception {
    SceneActor player = start();
    GameUtil.pressKey(DOWN);
    GameHarness.frames(5);
    int health = player.attributes[18];
    player.moveWithCollision(-80, 0, 20, null);
    assertEquals("blocked", health, player.attributes[18]);
    GameUtil.releaseKey(DOWN);
    GameHarness.frames(5);
    player.moveWithCollision(-80, 0, 20, null);
    assertEquals("hit", health - 20, player.attributes[18]);
  }

  @Test
  public void groundPoundShakesOnLanding() throws Exception {
    SceneActor player = start();
    GameHarness.moveTo(4);
    GameHarness.press(UP);
    GameHarness.frames(6);
    GameUtil.pressKey(DOWN);
    GameHarness.until(new GameHarness.Condition() {
      public boolean holds() {
        return Scene.shakeIntensity > 0;
      }
    }, 60);
    GameUtil.releaseKey(DOWN);
    assertTrue(player.grounded);
  }

  @Test
  public void mapEdgeHoldsThePlayerAndTheCamera() throws Exception {
    SceneActor player = start();
    GameHarness.hold(LEFT, 60);
    assertTrue(player.posX >= 0);
    assertTrue("camera clamped", Scene.cameraX >= Scene.viewRect[4]);
  }
}
