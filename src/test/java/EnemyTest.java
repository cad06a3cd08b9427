/*
 * Drives each kind of enemy on level 0 frame by frame and checks how it behaves: turrets firing
 * and falling to shots, the drone chasing and exploding, the walker turning without firing, the
 * soldier reacting to a hit, the crawler pod bursting into flyers, and the heavy trooper charging.
 * Enemies are found by type with GameHarness.find. Damage is dealt directly through
 * moveWithCollision, and shots are detected by scanning the bullet layer's particle array.
 */
import static org.junit.Assert.*;

import org.junit.Test;

/** Enemies, hazards and their drops on level0-0; the player is made invulnerable with 6-6-6-4's flag. */
public class EnemyTest {
  private static final int FIRE = GameHarness.FIRE;

  /**
   * cheatMode is set only after inPlay, because GameHarness.boot clears it on every start.
   */
  private static SceneActor inPlay() throws Exception {
    GameHarness.inPlay(0);
    Scene.cheatMode = true;
    return Scene.player;
  }

  /** In play at column 92, where the locked room's pod and trooper have spawned. */
  private static void inTheLockedRoom() throws Exception {
    inPlay();
    GameHarness.moveTo(92);
    GameHarness.frames(10);
  }

  /**
   * The bullet layer stores ten ints per particle. A slot counts as this actor's shot when its
   * first int is positive and the top 16 bits of its second int equal the actor's attributes[7].
   * For example, a second int of 0x00030000 matches an actor whose attributes[7] is 3.
   */
  private static boolean firedBy(SceneNode actor) {
    SceneParticles bullets = (SceneParticles) Scene.actors[Scene.bulletLayer];
    for (int i = 0; i < bullets.particles.length; i += 10)
      if (bullets.particles[i] > 0 && bullets.particles[i + 1] >> 16 == actor.attributes[7])
        return true;
    return false;
  }

  /**
   * The condition is checked before each frame, so a shot already in flight passes at once;
   * otherwise the wait fails after limit frames.
   */
  private static void waitFire(final SceneNode actor, int limit) throws Exception {
    GameHarness.until(new GameHarness.Condition() {
      public boolean holds() {
        return firedBy(actor);
      }
    }, limit);
  }

  /**
   * Deals a 1000-point hit with the player as the source. The tests expect this to remove any
   * enemy here, including the soldier, whose attributes[18] starts at 128, and the trooper, which
   * starts at 256.
   */
  private static void kill(SceneNode actor) {
    ((SceneActor) actor).moveWithCollision(0, 0, 1000, Scene.player);
  }

  /** Stands two columns left of the actor, facing it, and shoots until it is gone. */
  private static void shootDown(final SceneNode actor) throws Exception {
    // moveTo sets the facing from the direction it moved, so clearing flag 8 afterwards turns the
    // player right, toward the actor, whichever side it came from. FIRE stays held until the actor
    // goes inactive, for at most 600 frames.
    GameHarness.moveTo((actor.posX >> 8) - 2);
    Scene.player.flags &= ~8;
    GameUtil.pressKey(FIRE);
    GameHarness.until(new GameHarness.Condition() {
      public boolean holds() {
        return !actor.active;
      }
    }, 600);
    GameUtil.releaseKey(FIRE);
  }

  @Test
  public void theWallTurretFiresInRangeAndOneHitDestroysIt() throws Exception {
    inPlay();
    kill(GameHarness.find(1, 12));
    SceneNode turret = GameHarness.find(1, 6);
    GameHarness.moveTo((turret.posX >> 8) - 2);
    waitFire(turret, 60);
    shootDown(turret);
  }

  @Test
  public void thePopUpTurretRisesAndFires() throws Exception {
    inPlay();
    SceneActor turret = (SceneActor) GameHarness.find(1, 7);
    // state[3] reads 0 while the turret is down and 256 once it has fired.
    assertEquals(0, turret.state[3]);
    GameHarness.moveTo((turret.posX >> 8) - 2);
    waitFire(turret, 200);
    assertEquals(256, turret.state[3]);
    shootDown(turret);
  }

  @Test
  public void theRotatingTurretTurnsAndFiresBursts() throws Exception {
    inPlay();
    // The other turrets' shots would hit it too.
    kill(GameHarness.find(1, 6));
    kill(GameHarness.find(1, 7));
    SceneActor turret = (SceneActor) GameHarness.find(1, 8);
    // Four columns away, the loop watches getPhase for up to 130 frames and stops at the first
    // change. The player then closes to two columns to draw fire and shoot.
    GameHarness.moveTo((turret.posX >> 8) - 4);
    int phase = turret.getPhase();
    boolean turned = false;
    for (int i = 0; i < 130 && !turned; i++) {
      GameHarness.frame();
      turned = turret.getPhase() != phase;
    }
    assertTrue(turned);
    GameHarness.moveTo((turret.posX >> 8) - 2);
    waitFire(turret, 200);
    shootDown(turret);
  }

  @Test
  public void theDroneChasesFiresAndExplodesWhenShotDown() throws Exception {
    inPlay();
    SceneNode drone = GameHarness.find(1, 9);
    // The x position is taken before the approach, so any movement during the wait for a shot
    // counts as chasing.
    int x = drone.posX;
    GameHarness.moveTo((drone.posX >> 8) - 4);
    waitFire(drone, 200);
    assertTrue("it moved", drone.posX != x);
    int health = drone.attributes[18];
    ((SceneActor) drone).moveWithCollision(0, 0, 10, Scene.player);
    assertTrue(drone.attributes[18] < health);
    kill(drone);
    GameHarness.until(new GameHarness.Condition() {
      public boolean holds() {
        return Scene.shakeIntensity > 0;
      }
    }, 200);
  }

  @Test
  public void theWalkerPatrolsAndTurnsHarmlessly() throws Exception {
    SceneActor player = inPlay();
    SceneNode walker = GameHarness.find(1, 13);
    GameHarness.moveTo((walker.posX >> 8) - 4);
    // Flag 8 holds the facing. The loop waits up to 400 frames for it to flip, and posX is
    // compared with its starting value to show the walker moved.
    int facing = walker.flags & 8;
    boolean turned = false;
    int x = walker.posX;
    for (int i = 0; i < 400 && !turned; i++) {
      GameHarness.frame();
      turned = (walker.flags & 8) != facing;
    }
    assertTrue("it walked", walker.posX != x);
    assertTrue("it turned", turned);
    assertFalse(firedBy(walker));
  }

  @Test
  public void theSoldierTurnsAlertWhenShotAndDiesBlinkingLeavingItsDrop() throws Exception {
    inPlay();
    final SceneNode soldier = GameHarness.find(1, 12);
    // The soldier starts at 128. A single FIRE press must bring it below 128 within 40 frames;
    // before that, at three columns away after moveTo's 15 frames, it has not fired.
    assertEquals(128, soldier.attributes[18]);
    GameHarness.moveTo((soldier.posX >> 8) - 3);
    assertFalse("calm until hit", firedBy(soldier));
    GameHarness.press(FIRE);
    GameHarness.until(new GameHarness.Condition() {
      public boolean holds() {
        return soldier.attributes[18] < 128;
      }
    }, 40);
    // Once hit, it must fire within 300 frames. After it is shot down, a kind 0 pickup must be
    // live 30 frames later.
    waitFire(soldier, 300);
    shootDown(soldier);
    GameHarness.frames(30);
    assertNotNull("its drop", GameHarness.findPickup(0));
  }

  /**
   * Counts live actors of one type in slots 16 through 51 only; lower slots are not scanned.
   */
  private static int count(int type) {
    int count = 0;
    for (int i = 16; i < 52; i++)
      if (Scene.actors[i] != null && Scene.actors[i].active && Scene.actors[i].attributes[0] == type)
        count++;
    return count;
  }

  @Test
  public void aCrawlerPodThatTouchesThePlayerBurstsIntoTwoLinkedFlyers() throws Exception {
    inTheLockedRoom();
    SceneNode pod = GameHarness.find(1, 10);
    assertNotNull(pod);
    // Standing on the pod's own column makes it touch the player. The wait ends when exactly two
    // type 16 actors are live, and by then no type 10 may remain.
    GameHarness.moveTo(pod.posX >> 8);
    GameHarness.until(new GameHarness.Condition() {
      public boolean holds() {
        return count(16) == 2;
      }
    }, 60);
    assertEquals(0, count(10));
    // Killing one flyer must bring the type 16 count to 0 within 400 frames, so its partner goes
    // too.
    SceneNode flyer = GameHarness.find(1, 16);
    kill(flyer);
    GameHarness.until(new GameHarness.Condition() {
      public boolean holds() {
        return count(16) == 0;
      }
    }, 400);
  }

  @Test
  public void aCrawlerPodBurstingWithOneFreeSlotReleasesNoFlyer() throws Exception {
    inTheLockedRoom();
    SceneActor pod = (SceneActor) GameHarness.find(1, 10);
    // Every actor slot is taken, so only the pod's own slot comes free.
    java.util.List taken = new java.util.ArrayList();
    // Marks every free slot from 16 to 51 active so the burst finds no room. killActor then runs
    // with only the pod's own slot coming free, and the borrowed slots are released after it
    // returns.
    for (int i = 16; i < 52; i++)
      if (!Scene.actors[i].active) {
        Scene.actors[i].active = true;
        taken.add(Scene.actors[i]);
      }
    Scene.killActor(pod, 0, 0);
    for (int i = 0; i < taken.size(); i++)
      ((SceneNode) taken.get(i)).active = false;
    // Neither flyer may appear and the pod must be gone. The five extra frames check that updates
    // still run after the burst.
    assertEquals(0, count(16));
    assertFalse(pod.active);
    GameHarness.frames(5);
  }

  @Test
  public void aShotCrawlerPodDiesCleanly() throws Exception {
    inTheLockedRoom();
    // A pod killed by a hit rather than by touch must leave neither pods nor flyers after 10
    // frames.
    kill(GameHarness.find(1, 10));
    GameHarness.frames(10);
    assertEquals(0, count(10));
    assertEquals(0, count(16));
  }

  @Test
  public void theHeavyTrooperChargesWhenShotAndFiresBursts() throws Exception {
    inTheLockedRoom();
    SceneActor trooper = (SceneActor) GameHarness.find(1, 11);
    // The trooper has 256 before the hit. A 20-point hit given with -80 as the first argument
    // leaves 236 and sets getPhase to 1024, which the assertion names charging.
    assertEquals(256, trooper.attributes[18]);
    trooper.moveWithCollision(-80, 0, 20, Scene.player);
    assertEquals(236, trooper.attributes[18]);
    assertEquals("charging", 1024, trooper.getPhase());
    waitFire(trooper, 300);
    kill(trooper);
    assertFalse(trooper.active);
  }
}
