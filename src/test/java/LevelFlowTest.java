/*
 * Plays levels 0 to 3 to check moving platforms, the level end and its save, the countdown
 * restart, the game's ending, world backgrounds, the simple drawing path, locked scene rects with
 * waves, and dependency flags. Every test reaches play through GameHarness.boot(true), so record
 * stores and game statics from an earlier test do not carry over. Positions are fixed point with
 * 256 units per tile, which is why columns and rows are shifted by 8.
 */
import static org.junit.Assert.*;

import org.junit.Test;

/** Platforms, scene rects, triggers, level end and restart, and the end of the game. */
public class LevelFlowTest {
  private static final int UP = GameHarness.UP, DOWN = GameHarness.DOWN, RIGHT = GameHarness.RIGHT, FIRE = GameHarness.FIRE;


  @Test
  public void theElevatorCarriesItsRiderBetweenItsStops() throws Exception {
    // The elevator's attributes[4] and [5] hold its upper and lower stop rows. After UP and 70
    // frames it must sit at the upper stop with the rider at the same posY; after DOWN and 70
    // frames it must sit at the lower stop.
    SceneActor player = GameHarness.inPlay(1);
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
    SceneActor player = GameHarness.inPlay(1);
    SceneNode lift = GameHarness.find(1, 18);
    // Tracks the lift's lowest and highest posY over 200 frames. A spread of at least 256 means it
    // travelled at least one tile.
    int top = Integer.MAX_VALUE, bottom = 0;
    for (int i = 0; i < 200; i++) {
      GameHarness.frame();
      top = Math.min(top, lift.posY);
      bottom = Math.max(bottom, lift.posY);
    }
    assertTrue("it moves between its rows", bottom - top >= 256);
    // Places the player 64 units, a quarter tile, above the lift. After settling, the player's
    // posY must move with the lift and stay within 16 units of it.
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
    GameHarness.inPlay(1);
    // The platform counts as solid while bit 16 of its flags is clear; both states must be seen
    // within 300 frames.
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
    SceneActor player = GameHarness.inPlay(1);
    // From column 26, holding RIGHT reaches the level end. The wait ends at level 2 with the fade
    // back at 0; saveGameValues must then hold 1 and 2, and the loaded world pak must be index 1.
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
    // Level 2 opens with a message timer that must fall by exactly one per frame. The limit of
    // timer plus 100 frames leaves room for the restart request after the timer runs out.
    SceneActor player = GameHarness.inPlay(2);
    assertTrue(Scene.messageActive);
    int timer = Scene.messageTimer;
    GameHarness.frames(20);
    assertEquals(timer - 20, Scene.messageTimer);
    GameHarness.moveTo(8);
    GameHarness.until(new GameHarness.Condition() {
      public boolean holds() {
        return Scene.restartRequested;
      }
    }, timer + 100);
    // The restart is finished once the request clears and the fade returns to 0; the player must
    // then be back at column 1.
    GameHarness.until(new GameHarness.Condition() {
      public boolean holds() {
        return !Scene.restartRequested && GameFlow.fadeAlpha == 0;
      }
    }, 200);
    assertEquals("back at the start", 1, Scene.player.posX >> 8);
  }

  @Test
  public void finishingTheLastLevelShowsTheEndingOnceAndClearsTheSave() throws Exception {
    // On level 3, 60 frames of RIGHT from column 10 reach the end. Menu 13 must appear with
    // saveGameValues[0] reset to 0, and after FIRE, row 0 of the main menu opens menu 12.
    GameHarness.inPlay(3);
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
    GameHarness.inPlay(0);
    GameHarness.render();
    // Samples the pixel at the top centre of the frame. Level 2 is in world 1, so its sky colour
    // must differ from world 0's.
    int sky0 = GameHarness.pixel(GameScreen.screenWidth / 2, 2);
    GameHarness.startLevel(2);
    GameHarness.play();
    GameHarness.render();
    int sky1 = GameHarness.pixel(GameScreen.screenWidth / 2, 2);
    assertNotNull(Scene.parallaxSheet);
    assertTrue("world backgrounds differ", sky0 != sky1);
  }

  @Test
  public void simpleDrawPaintsTheSameLevel() throws Exception {
    GameHarness.inPlay(0);
    // In sight of the step and the breakable wall, tiles other than the first of the sheet.
    GameHarness.moveTo(24);
    // The whole frame is copied after each render. simpleDraw is reset in finally so a failing
    // render cannot leave it on for later tests.
    int width = GameScreen.screenWidth, height = GameScreen.screenHeight;
    int[] normal = new int[width * height];
    int[] simple = new int[width * height];
    GameHarness.render();
    GameHarness.image.getRGB(normal, 0, width, 0, 0, width, height);
    Sprite.simpleDraw = true;
    try {
      GameHarness.render();
    } finally {
      Sprite.simpleDraw = false;
    }
    GameHarness.image.getRGB(simple, 0, width, 0, 0, width, height);
    assertArrayEquals(normal, simple);
  }

  /**
   * Counts like EnemyTest.count, but also skips actors whose flags have bit 65536 set.
   */
  private static int countLive(int type) {
    int count = 0;
    for (int i = 16; i < 52; i++)
      if (Scene.actors[i] != null && Scene.actors[i].active && Scene.actors[i].attributes[0] == type && (Scene.actors[i].flags & 65536) == 0)
        count++;
    return count;
  }

  /**
   * Gives each live actor of the type in slots 16 to 51 a 1000-point hit from the player.
   */
  private static void killAll(int type) {
    for (int i = 16; i < 52; i++)
      if (Scene.actors[i] != null && Scene.actors[i].active && Scene.actors[i].attributes[0] == type)
        ((SceneActor) Scene.actors[i]).moveWithCollision(0, 0, 1000, Scene.player);
  }

  @Test
  public void theWaveArenaLocksUntilItsWavesAreBeaten() throws Exception {
    SceneActor player = GameHarness.inPlay(0);
    // cheatMode is set after inPlay because boot clears it. All type 12 actors are removed first,
    // so only wave spawns are counted.
    Scene.cheatMode = true;
    killAll(12);
    GameHarness.moveTo(75);
    GameHarness.frames(20);
    assertTrue("locked", Scene.activeSceneRectWithLimit);
    // The private triggerAnim must read 17 while the arena is locked.
    assertEquals(17, GameHarness.getInt(Scene.class, "triggerAnim"));
    int spawned = 0;
    // Runs up to 1500 frames. On any frame with live type 12 actors, at most two may be live;
    // spawned counts that frame once and all of them are killed. While the lock holds, the
    // player's posX must stay at or right of activeRectMinX.
    for (int i = 0; i < 1500 && Scene.activeSceneRectWithLimit; i++) {
      if (countLive(12) > 0) {
        assertTrue("at most 2 at a time", countLive(12) <= 2);
        spawned++;
        killAll(12);
      }
      GameHarness.frame();
      assertTrue("held inside", player.posX >= Scene.activeRectMinX || !Scene.activeSceneRectWithLimit);
    }
    assertTrue(spawned > 0);
    assertFalse("unlocked", Scene.activeSceneRectWithLimit);
  }

  @Test
  public void theLockedRoomOpensWhenItsEnemiesAreDead() throws Exception {
    GameHarness.inPlay(0);
    Scene.cheatMode = true;
    // Column 92 locks the room with one live trooper. Once types 10 and 11 are killed, the lock
    // must lift within 100 frames and a kind 0 pickup must be live.
    GameHarness.moveTo(92);
    GameHarness.frames(20);
    assertTrue("locked", Scene.activeSceneRectWithLimit);
    assertEquals(1, countLive(11));
    killAll(10);
    killAll(11);
    GameHarness.frames(100);
    assertFalse("unlocked", Scene.activeSceneRectWithLimit);
    assertNotNull("the trooper's drop", GameHarness.findPickup(0));
  }

  @Test
  public void flagsSetByASwitchDisableATurretUntilAnObjectClearsThem() throws Exception {
    GameHarness.inPlay(0);
    // The type 8 turret's attributes[11] is 1 while enabled. Setting bit 0x040 must set bit 0x100
    // and zero that attribute within five frames; setting 0x080 later must clear 0x100 and restore
    // the 1.
    SceneNode turret = GameHarness.find(1, 8);
    assertEquals(1, turret.attributes[11]);
    Scene.dependencyFlags |= 0x040;
    GameHarness.frames(5);
    assertEquals(0x100, Scene.dependencyFlags & 0x100);
    assertEquals("disabled", 0, turret.attributes[11]);
    // Closes any message pop-up and waits for play, so the second flag is handled during play.
    GameHarness.play();
    Scene.dependencyFlags |= 0x080;
    GameHarness.frames(5);
    assertEquals(0, Scene.dependencyFlags & 0x100);
    assertEquals("enabled again", 1, turret.attributes[11]);
  }
}
