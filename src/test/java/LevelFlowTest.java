import static org.junit.Assert.*;

import org.junit.Test;

/** Platforms, scene rects, triggers, level end and restart, and the end of the game. */
public class LevelFlowTest {
  private static final int UP = GameHarness.UP, DOWN = GameHarness.DOWN, RIGHT = GameHarness.RIGHT, FIRE = GameHarness.FIRE;

  private static SceneActor inPlay(int level) throws Exception {
    GameHarness.startLevel(level);
    GameHarness.play();
    GameHarness.frames(20);
    return Scene.player;
  }

  @Test
  public void theElevatorCarriesItsRiderBetweenItsStops() throws Exception {
    SceneActor player = inPlay(1);
    SceneNode elevator = GameHarness.find(1, 2);
    GameHarness.moveTo(elevator.posX >> 8);
    GameHarness.frames(40);
    GameHarness.press(UP);
    GameHarness.frames(70);
    assertEquals("upper stop", elevator.attributes[4] << 8, elevator.posY);
    assertEquals("the rider came along", elevator.posY, player.posY);
    GameHarness.press(DOWN);
    GameHarness.frames(70);
    assertEquals("lower stop", elevator.attributes[5] << 8, elevator.posY);
  }

  @Test
  public void theLiftMovesByItselfAndCarriesItsRider() throws Exception {
    SceneActor player = inPlay(1);
    SceneNode lift = GameHarness.find(1, 18);
    int top = Integer.MAX_VALUE, bottom = 0;
    for (int i = 0; i < 200; i++) {
      GameHarness.frame();
      top = Math.min(top, lift.posY);
      bottom = Math.max(bottom, lift.posY);
    }
    assertTrue("it moves between its rows", bottom - top >= 256);
    Scene.player.posX = Scene.player.prevX = lift.posX;
    Scene.player.posY = Scene.player.prevY = lift.posY - 64;
    GameHarness.frames(10);
    int y = player.posY;
    GameHarness.frames(20);
    assertTrue(player.posY != y);
    assertEquals(lift.posY, player.posY, 16);
  }

  @Test
  public void theRetractingPlatformIsSolidOnlyHalfTheTime() throws Exception {
    inPlay(1);
    SceneNode platform = GameHarness.find(1, 17);
    boolean solid = false, open = false;
    for (int i = 0; i < 300; i++) {
      GameHarness.frame();
      if ((platform.flags & 16) == 0)
        solid = true;
      else
        open = true;
    }
    assertTrue(solid);
    assertTrue(open);
  }

  @Test
  public void theLevelEndSavesAndLoadsTheNextLevel() throws Exception {
    SceneActor player = inPlay(1);
    GameHarness.moveTo(26);
    GameHarness.hold(RIGHT, 40);
    GameHarness.until(new GameHarness.Condition() {
      public boolean holds() {
        return GameFlow.currentLevel == 2 && GameFlow.fadeAlpha == 0;
      }
    }, 400);
    assertEquals(1, ResourceFile.saveGameValues[0]);
    assertEquals(2, ResourceFile.saveGameValues[1]);
    assertEquals("the new world's pak", 1, GameFlow.loadedWorldIndex);
  }

  @Test
  public void theCountdownRunsOutAndRestartsTheLevel() throws Exception {
    SceneActor player = inPlay(2);
    assertTrue(Scene.messageActive);
    int timer = Scene.messageTimer;
    GameHarness.frames(20);
    assertEquals(timer - 20, Scene.messageTimer);
    GameHarness.moveTo(8);
    GameHarness.until(new GameHarness.Condition() {
      public boolean holds() {
        return Scene.mapBeaten;
      }
    }, timer + 100);
    GameHarness.until(new GameHarness.Condition() {
      public boolean holds() {
        return !Scene.mapBeaten && GameFlow.fadeAlpha == 0;
      }
    }, 200);
    assertEquals("back at the start", 1, Scene.player.posX >> 8);
  }

  @Test
  public void finishingTheLastLevelShowsTheEndingOnceAndClearsTheSave() throws Exception {
    inPlay(3);
    GameHarness.moveTo(10);
    GameHarness.hold(RIGHT, 60);
    GameHarness.waitMenu(13);
    assertEquals(0, ResourceFile.saveGameValues[0]);
    GameHarness.press(FIRE);
    GameHarness.waitMenu(0);
    GameHarness.choose(0);
    GameHarness.waitMenu(12);
  }

  @Test
  public void eachWorldDrawsItsBackground() throws Exception {
    inPlay(0);
    GameHarness.render();
    int sky0 = GameHarness.pixel(GameScreen.screenWidth / 2, 2);
    GameHarness.startLevel(2);
    GameHarness.play();
    GameHarness.render();
    int sky1 = GameHarness.pixel(GameScreen.screenWidth / 2, 2);
    assertNotNull(Scene.parallaxSheet);
    assertTrue("world backgrounds differ", sky0 != sky1);
  }
}
