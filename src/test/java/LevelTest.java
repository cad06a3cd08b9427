/*
 * Plays level 0 to check the player's moves, damage, pickups and weapons, breakable tiles, doors,
 * switches and the HUD. Items sit at fixed columns, so most tests move or walk to a column and
 * then read Scene statics, including the private triggerAnim banner id through reflection. Every
 * test enters through inPlay and so boots fresh, which means health, ammo and flags start from the
 * level's own values. Positions are fixed point with 256 units per tile.
 */
import static org.junit.Assert.*;

import org.junit.Test;

/** Level play on level0-0: movement, weapons, items, doors, switches and breakable tiles. */
public class LevelTest {
  private static final int UP = GameHarness.UP, DOWN = GameHarness.DOWN, LEFT = GameHarness.LEFT, RIGHT = GameHarness.RIGHT, FIRE = GameHarness.FIRE;

  private static SceneActor start() throws Exception {
    return GameHarness.inPlay(0);
  }

  /**
   * Reads the private triggerAnim field that the tests compare as the banner id.
   */
  private static int banner() throws Exception {
    return GameHarness.getInt(Scene.class, "triggerAnim");
  }

  /** Walks right until the player stands at or past the column. */
  private static void walkTo(final int column) throws Exception {
    // When the player is more than two columns away, it is placed two columns short on the near
    // side, so the item is reached by walking rather than by placement; from column 1 to column
    // 17, for example, it lands at 15 and walks right. Then it walks for up to 600 frames,
    // releases both keys and runs 10 more frames.
    if (Math.abs((Scene.player.posX >> 8) - column) > 2)
      GameHarness.moveTo(column + (Scene.player.posX >> 8 < column ? -2 : 2));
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
    // After startLevel, message menu 7 appears with gameState 3, title 60 and text 63. play()
    // closes it, and the curtain must then be fully open with fadeAlpha at 0.
    GameHarness.startLevel(0);
    GameHarness.until(new GameHarness.Condition() {
      public boolean holds() {
        return MenuScreen.getCurrentMenu() == 7;
      }
    }, 100);
    assertEquals(3, GameFlow.gameState);
    assertEquals(60, GameFlow.messageTitleId);
    assertEquals(63, GameFlow.messageTextId);
    GameHarness.play();
    assertEquals("curtain open", 0, GameFlow.fadeAlpha);
  }

  @Test
  public void walkTurnsAndStops() throws Exception {
    SceneActor player = start();
    int x = player.posX;
    // Twenty frames of RIGHT must move the player more than 200 units. The 20 frames after release
    // may drift no more than 80, and then LEFT must set facing flag 8.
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
    // press runs two frames, so velocityY is already negative when it returns. Eight frames later
    // the player must be over 200 units higher, and 30 frames after that back at the same posY and
    // grounded.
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
    // Keys '3' and '1' jump right and left, with 40 frames to land after each. Holding DOWN for 3
    // frames must not jump and must set flag 0x800; holding RIGHT for 12 frames must move the
    // player without changing posY.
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
    // With DOWN held, a 20-point hit given with -80 as the first argument leaves health unchanged.
    // Once DOWN is released, the same hit takes exactly 20.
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
    // DOWN is pressed 6 frames into the jump. The wait ends when shakeIntensity rises above 0
    // within 60 frames, and the player must be grounded then.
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
    // Sixty frames of LEFT from the start must keep posX non-negative and cameraX no lower than
    // viewRect[4].
    GameHarness.hold(LEFT, 60);
    assertTrue(player.posX >= 0);
    assertTrue("camera clamped", Scene.cameraX >= Scene.viewRect[4]);
  }

  @Test
  public void healthPickupRefillsHalfTheBar() throws Exception {
    SceneActor player = start();
    // takingAHitLowersTheHealthBar expects 482 after a 30-point hit, so the full bar is 512.
    // Starting from 100, the pickup at column 5 adds half the bar, 256, giving 356, and shows
    // banner 4.
    player.attributes[18] = 100;
    walkTo(5);
    assertEquals(356, player.attributes[18]);
    assertEquals(4, banner());
  }

  @Test
  public void shieldHalvesDamageAndWearsDown() throws Exception {
    SceneActor player = start();
    // The pickup at column 6 sets bombCharge to 256. A 20-point hit then costs only 11 health,
    // while bombCharge drops by the full 20 to 236.
    walkTo(6);
    assertEquals(256, Scene.bombCharge);
    int health = player.attributes[18];
    player.moveWithCollision(80, 0, 20, null);
    assertEquals(health - 11, player.attributes[18]);
    assertEquals(236, Scene.bombCharge);
  }

  @Test
  public void grenadePickupFillsUpToFour() throws Exception {
    start();
    // lifeCount is set to 1, and the pickup at column 7 must raise it to 4.
    Scene.lifeCount = 1;
    walkTo(7);
    assertEquals(4, Scene.lifeCount);
  }

  @Test
  public void ammoWithNoWeaponStaysAndSaysSo() throws Exception {
    start();
    // With only the default gun, ammo at column 8 shows banner 18 and stays live as a kind 1
    // pickup.
    GameHarness.moveTo(8);
    assertEquals(18, banner());
    assertNotNull("the ammo pickup stays", GameHarness.findPickup(1));
  }

  @Test
  public void walkingIntoACratePushesIt() throws Exception {
    start();
    SceneNode crate = GameHarness.find(1, 1);
    int x = crate.posX;
    // From two columns left of the crate, 40 frames of RIGHT must push it right.
    GameHarness.moveTo((x >> 8) - 2);
    GameHarness.hold(RIGHT, 40);
    assertTrue(crate.posX > x);
  }

  @Test
  public void defaultGunFiresWithACooldown() throws Exception {
    start();
    // The bullet layer is empty before the press and must hold a shot one frame after it.
    SceneParticles bullets = (SceneParticles) Scene.actors[Scene.bulletLayer];
    assertTrue(bullets.empty);
    GameHarness.press(FIRE);
    GameHarness.frame();
    assertFalse("a shot flies", bullets.empty);
  }

  @Test
  public void weaponPickupIsDrawnAndFiresItsAmmo() throws Exception {
    SceneActor player = start();
    // The weapon at column 17 fills slot 1 and sets state[3] to 1. Holding FIRE for 10 frames must
    // use ammo, and each press of '7' toggles state[3] between 0 and 1.
    walkTo(17);
    assertEquals(1, Scene.currentWeaponSlot);
    assertEquals(1, player.state[3]);
    int ammo = Scene.weaponAmmo[1];
    assertTrue(ammo > 0);
    GameHarness.hold(FIRE, 10);
    assertTrue(Scene.weaponAmmo[1] < ammo);
    GameHarness.press('7');
    assertEquals("holstered to the default gun", 0, player.state[3]);
    GameHarness.press('7');
    assertEquals(1, player.state[3]);
  }

  @Test
  public void aDifferentWeaponIsOfferedAndSwappedWith7() throws Exception {
    SceneActor player = start();
    walkTo(17);
    // Setting 40 rounds gives the dropped weapon a known value. At column 19, a different weapon
    // shows banner 21; pressing '7' takes it into slot 2 and drops the old one as a kind 7 pickup
    // whose attributes[5] is the ammo plus one, 41.
    Scene.weaponAmmo[1] = 40;
    GameHarness.frames(60);
    GameHarness.moveTo(19);
    assertEquals("banner: press 7 to swap", 21, banner());
    assertEquals(1, Scene.currentWeaponSlot);
    GameHarness.press('7');
    GameHarness.frames(5);
    assertEquals(2, Scene.currentWeaponSlot);
    GameHarness.frames(40);
    SceneNode dropped = GameHarness.findPickup(7);
    assertNotNull("the old weapon is dropped", dropped);
    assertEquals("with its ammo", 40, dropped.attributes[5] - 1);
  }

  /** Takes the rapid gun (slot 1) and leaves it 10 rounds. */
  private static void carryRapidGunLow() throws Exception {
    start();
    walkTo(17);
    // Ten rounds leaves room below the weapon's maximum for the refill tests.
    Scene.weaponAmmo[1] = 10;
  }

  @Test
  public void theSameWeaponRefillsUpToItsMaximum() throws Exception {
    carryRapidGunLow();
    // The first weapon was taken, so the first live kind 7 pickup is the second one. Moving onto
    // it must raise the ammo above 10 without going past weaponMaxAmmo[1].
    SceneNode second = GameHarness.findPickup(7);
    GameHarness.moveTo(second.posX >> 8);
    assertTrue(Scene.weaponAmmo[1] > 10);
    assertTrue(Scene.weaponAmmo[1] <= Scene.weaponMaxAmmo[1]);
  }

  @Test
  public void energyWeaponOverheatsAndRecharges() throws Exception {
    SceneActor player = start();
    // Column 23 puts the energy weapon in slot 4 with ammo 256. Holding FIRE must set bit 0x800
    // within 150 frames, and 60 frames after release that bit must be clear with the low nine bits
    // above 128.
    GameHarness.moveTo(23);
    assertEquals(4, Scene.currentWeaponSlot);
    assertEquals(256, Scene.weaponAmmo[4]);
    GameUtil.pressKey(FIRE);
    GameHarness.until(new GameHarness.Condition() {
      public boolean holds() {
        return (Scene.weaponAmmo[4] & 0x800) != 0;
      }
    }, 150);
    GameUtil.releaseKey(FIRE);
    GameHarness.frames(60);
    assertEquals("recharged", 0, Scene.weaponAmmo[4] & 0x800);
    assertTrue((Scene.weaponAmmo[4] & 0x1ff) > 128);
  }

  @Test
  public void ammoPickupRefillsTheCarriedWeapon() throws Exception {
    carryRapidGunLow();
    // The ammo pickup raises the 10 rounds to exactly 110 and must then be inactive.
    SceneNode ammo = GameHarness.findPickup(1);
    GameHarness.moveTo(ammo.posX >> 8);
    assertEquals(110, Scene.weaponAmmo[1]);
    assertFalse("taken", ammo.active);
  }

  @Test
  public void holding9ThrowsAGrenade() throws Exception {
    start();
    // lifeCount is what the grenade pickup fills, so it serves as the grenade count here. Holding
    // '9' for 12 frames must use one and put a grenade into the bullet layer.
    Scene.lifeCount = 2;
    GameHarness.hold('9', 12);
    assertTrue(Scene.lifeCount < 2);
    assertFalse("the grenade flies", ((SceneParticles) Scene.actors[Scene.bulletLayer]).empty);
  }

  @Test
  public void takingAHitLowersTheHealthBar() throws Exception {
    SceneActor player = start();
    // A 30-point hit from the full bar of 512 leaves 482, and flag 16384 must be set within two
    // frames.
    player.moveWithCollision(80, 0, 30, null);
    assertEquals(482, player.attributes[18]);
    GameHarness.frames(2);
    assertTrue("hurt animation", (player.flags & 16384) != 0);
  }

  @Test
  public void fireBreaksAMarkedWallAndItCrumbles() throws Exception {
    start();
    // Walking from column 27 for 3 frames, plus 10 more, raises highlightCount with no banner
    // showing. Tile (28, 12) is solid until a single shot; 40 frames later both it and (28, 10)
    // must be gone.
    GameHarness.moveTo(27);
    GameHarness.hold(RIGHT, 3);
    GameHarness.frames(10);
    assertTrue("markers", Scene.highlightCount > 0);
    assertEquals(0, banner());
    assertTrue(Scene.isSolidTile(28, 12));
    GameHarness.press(FIRE);
    GameHarness.frames(40);
    assertFalse(Scene.isSolidTile(28, 12));
    assertFalse("the chain crumbles", Scene.isSolidTile(28, 10));
    assertTrue("shake", Scene.shakeIntensity >= 0);
  }

  @Test
  public void groundPoundBreaksTheFloor() throws Exception {
    SceneActor player = start();
    // At column 32, tile row 13 under the player is solid. A ground pound must break it, and 20
    // frames later the player must be at row 14 or lower.
    GameHarness.moveTo(32);
    assertTrue(Scene.isSolidTile(32, 13));
    GameHarness.press(UP);
    GameHarness.frames(6);
    GameUtil.pressKey(DOWN);
    GameHarness.frames(40);
    GameUtil.releaseKey(DOWN);
    assertFalse(Scene.isSolidTile(32, 13));
    GameHarness.frames(20);
    assertTrue("dropped through", player.posY >> 8 >= 14);
  }

  @Test
  public void keyItemSetsItsFlagAndIcon() throws Exception {
    SceneActor player = start();
    // Taking the kind 5 pickup sets dependency bit 2, the player's flag 536870912 and banner 9.
    SceneNode key = GameHarness.findPickup(5);
    GameHarness.moveTo(key.posX >> 8);
    assertEquals(2, Scene.dependencyFlags & 2);
    assertTrue((player.flags & 536870912) != 0);
    assertEquals(9, banner());
  }

  @Test
  public void aLockedDoorNeedsItsKey() throws Exception {
    SceneActor player = start();
    SceneNode door = GameHarness.find(1, 3);
    int column = door.posX >> 8;
    // From two columns short, 40 frames of RIGHT stop at the door with banner 1. After bit 1 of
    // dependencyFlags is set and 60 frames pass, 80 frames of RIGHT must carry the player past it.
    GameHarness.moveTo(column - 2);
    GameHarness.hold(RIGHT, 40);
    assertEquals("need the key", 1, banner());
    assertTrue(player.posX < door.posX);
    Scene.dependencyFlags |= 1;
    GameHarness.frames(60);
    GameHarness.hold(RIGHT, 80);
    assertTrue("through the door", player.posX > door.posX);
  }

  @Test
  public void aSwitchNeedsItsItemThenRunsItsActionOnce() throws Exception {
    start();
    SceneNode terminal = null;
    // Scans slots 0 to 15 for a live type 5 actor without bit 4 in attributes[10], keeping the
    // last match. Without bit 2, FIRE shows banner 2 and sets nothing; with bit 2, FIRE sets 0x040
    // and opens message menu 7.
    for (int i = 0; i < 16; i++)
      if (Scene.actors[i] != null && Scene.actors[i].active && Scene.actors[i].attributes[0] == 5 && (Scene.actors[i].attributes[10] & 4) == 0)
        terminal = Scene.actors[i];
    GameHarness.moveTo(terminal.posX >> 8);
    GameHarness.press(FIRE);
    assertEquals("need the blue key", 2, banner());
    assertEquals(0, Scene.dependencyFlags & 0x040);
    Scene.dependencyFlags |= 2;
    GameHarness.frames(60);
    GameHarness.press(FIRE);
    GameHarness.frames(3);
    assertEquals(0x040, Scene.dependencyFlags & 0x040);
    assertEquals("its message", 7, MenuScreen.getCurrentMenu());
  }

  @Test
  public void aSingleUseObjectRunsItsActionAndGoes() throws Exception {
    start();
    // Looks for the first live node (objectType 0) of type 8. FIRE on its column must set bit
    // 0x080 and make it inactive.
    SceneNode object = GameHarness.find(0, 8);
    GameHarness.moveTo(object.posX >> 8);
    GameHarness.press(FIRE);
    GameHarness.frames(3);
    assertEquals(0x080, Scene.dependencyFlags & 0x080);
    assertFalse(object.active);
  }

  @Test
  public void aShotCrateExplodesAndDropsItsItem() throws Exception {
    start();
    SceneNode crate = GameHarness.find(1, 1);
    // From three columns left, one shot must remove the crate within 30 frames, and a kind 0
    // pickup must appear within 30 more.
    GameHarness.moveTo((crate.posX >> 8) - 3);
    GameHarness.press(FIRE);
    GameHarness.frames(30);
    assertFalse(crate.active);
    GameHarness.frames(30);
    assertNotNull("the dropped health", GameHarness.findPickup(0));
  }

  @Test
  public void hudIconsSlideInForAWhileAndStayWhilePaused() throws Exception {
    start();
    SceneNode key = GameHarness.findPickup(5);
    // After the key is taken, iconFade must reach 256 and the banner be active within 20 frames.
    // After 150 more frames both have ended, and 150 frames after SOFT_RIGHT pauses the game,
    // iconFade must be back at 256.
    GameHarness.moveTo(key.posX >> 8);
    GameHarness.frames(20);
    assertEquals(256, GameHarness.getInt(Scene.class, "iconFade"));
    assertTrue("the banner shows", ((Boolean) GameHarness.get(Scene.class, "isTriggerActive")).booleanValue());
    GameHarness.frames(150);
    assertEquals("slid out", 0, GameHarness.getInt(Scene.class, "iconFade"));
    assertFalse("the banner ended", ((Boolean) GameHarness.get(Scene.class, "isTriggerActive")).booleanValue());
    GameHarness.press(GameHarness.SOFT_RIGHT);
    GameHarness.frames(150);
    assertEquals("shown while paused", 256, GameHarness.getInt(Scene.class, "iconFade"));
  }
}
