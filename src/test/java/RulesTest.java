/*
 * Checks in play the collision, overlap and trigger rules that level play depends on. The player
 * is moved against Scene.map tiles, hit boxes are tested with GameUtil, and dependencyFlags are
 * changed to drive actors' attributes[11].
 */
import static org.junit.Assert.*;

import org.junit.Test;

/** The rules level play rests on: tile collision, hit boxes and dependency conditions. */
public class RulesTest {

  @Test
  public void actorsLandOnSolidTilesAndStopAtWalls() throws Exception {
    SceneActor player = GameHarness.inPlay(0);
    assertTrue(Scene.isSolidTile(26, 12));
    // Tile (26, 12) is solid, so walking right from column 24 stops at column 25. posY is lifted
    // by 3 * 256, three rows, and the player falls back onto row 13.
    GameHarness.moveTo(24);
    GameHarness.hold(GameHarness.RIGHT, 40);
    assertEquals("stopped at the step", 25, player.posX >> 8);
    player.posY = player.prevY = player.posY - 3 * 256;
    GameHarness.frames(40);
    assertTrue(player.grounded);
    assertEquals("landed on the floor row", 13, player.posY >> 8);
  }

  @Test
  public void hitBoxesOverlapOnlyWhenCloserThanTheirHalfSizes() throws Exception {
    SceneActor player = GameHarness.inPlay(0);
    SceneNode crate = GameHarness.find(1, 1);
    int reach = player.hitBox[4] + crate.hitBox[4];
    // hitBox[0] is the centre offset and hitBox[4] the half-width, as the isInside checks show.
    // This places the centres exactly reach apart with the player on the left, and one step right
    // overlaps.
    player.posX = crate.posX - crate.anchorOffsetX + crate.hitBox[0] - reach - player.hitBox[0] + player.anchorOffsetX;
    player.posY = crate.posY;
    assertFalse("touching edges do not overlap", GameUtil.overlaps(player, crate));
    player.posX++;
    assertTrue(GameUtil.overlaps(player, crate));
    int centreX = crate.posX - crate.anchorOffsetX + crate.hitBox[0];
    int centreY = crate.posY - crate.anchorOffsetY + crate.hitBox[1];
    assertTrue(GameUtil.isInside(crate, centreX + crate.hitBox[4] - 1, centreY));
    assertFalse(GameUtil.isInside(crate, centreX + crate.hitBox[4], centreY));
    // Both bounds are strict: 699 and -255 lie within 700 and 256, but an x of exactly 700 does
    // not.
    assertTrue(GameUtil.isNear(0, 0, 699, -255, 700, 256));
    assertFalse(GameUtil.isNear(0, 0, 700, 0, 700, 256));
  }

  @Test
  public void aJumpIntoABlockFromBelowStopsUnderIt() throws Exception {
    SceneActor player = GameHarness.inPlay(0);
    GameHarness.moveTo(4);
    int width = GameHarness.getInt(Scene.class, "mapWidth");
    // The solid tile at (26, 12) is copied into column 4, rows 10 and 11, above the player. The
    // probe a quarter tile above posY must never land in it during the jump.
    Scene.map[10 * width + 4] = Scene.map[11 * width + 4] = Scene.map[12 * width + 26];
    GameHarness.press(GameHarness.UP);
    for (int i = 0; i < 30; i++) {
      assertFalse("inside the block", Scene.isSolidTile(player.posX + 16 >> 8, player.posY - 64 >> 8));
      GameHarness.frame();
    }
    assertTrue(player.grounded);
  }

  @Test
  public void aWhileHeldConditionEnablesWithItsFlags() throws Exception {
    GameHarness.inPlay(0);
    SceneNode door = GameHarness.find(1, 3);
    assertEquals("locked", 0, door.attributes[11]);
    // The door's attributes[11] follows bit 1 within 2 frames, both when it is set and when it is
    // cleared.
    Scene.dependencyFlags |= 1;
    GameHarness.frames(2);
    assertEquals(1, door.attributes[11]);
    Scene.dependencyFlags &= ~1;
    GameHarness.frames(2);
    assertEquals(0, door.attributes[11]);
  }

  @Test
  public void aFlagChangeThatLeavesAStateAloneDoesNotRearmItsSound() throws Exception {
    GameHarness.inPlay(0);
    SceneNode terminal = GameHarness.find(0, 5);
    int state = terminal.attributes[11];
    // Flag 0x40 is set by hand. A change to bit 0x800 that leaves attributes[11] unchanged must
    // keep 0x40 set.
    terminal.flags |= 0x40;
    Scene.dependencyFlags |= 0x800;
    GameHarness.frames(2);
    assertEquals(state, terminal.attributes[11]);
    assertEquals("still played once", 0x40, terminal.flags & 0x40);
  }
}
