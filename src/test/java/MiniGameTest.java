/*
 * Covers play interrupted by menus and by the mini games. The pause menu (menu 2, gameState 3) and
 * message menu 7 are tested, along with digit codes typed while paused. The terminal hack is
 * gameState 1, and the revive stamp game after death is gameState 2. The startHack, revealedCode
 * and die helpers put the game in those states, and waitState polls GameFlow.gameState. Hidden
 * progress is read and written by field name through GameHarness.getInt and set.
 */
import static org.junit.Assert.*;

import org.junit.Test;

/** The pause menu, messages, codes and both mini games. */
public class MiniGameTest {
  private static final int UP = GameHarness.UP, DOWN = GameHarness.DOWN, FIRE = GameHarness.FIRE, BACK = GameHarness.SOFT_RIGHT;


  private static void typeDigits(String digits) throws Exception {
    for (int i = 0; i < digits.length(); i++)
      GameHarness.press(digits.charAt(i));
  }

  /**
   * The parameter is final so the anonymous Condition can read it.
   */
  private static void waitState(final int gameState, int limit) throws Exception {
    GameHarness.until(new GameHarness.Condition() {
      public boolean holds() {
        return GameFlow.gameState == gameState;
      }
    }, limit);
  }

  @Test
  public void rightSoftKeyPausesAndResumeReturnsToPlay() throws Exception {
    GameHarness.inPlay(1);
    GameHarness.press(BACK);
    // BACK in play opens menu 2 with gameState 3. Row 0 resumes with gameState 0.
    GameHarness.waitMenu(2);
    assertEquals(3, GameFlow.gameState);
    GameHarness.choose(0);
    waitState(0, 100);
  }

  @Test
  public void optionsFromThePauseMenuGoBackToIt() throws Exception {
    GameHarness.inPlay(1);
    GameHarness.press(BACK);
    GameHarness.waitMenu(2);
    GameHarness.choose(1);
    GameHarness.waitMenu(3);
    // BACK from options returns to the pause menu it came from, and a second BACK resumes play.
    GameHarness.press(BACK);
    GameHarness.waitMenu(2);
    GameHarness.press(BACK);
    waitState(0, 100);
  }

  @Test
  public void quitGoesToTheMainMenu() throws Exception {
    GameHarness.inPlay(1);
    GameHarness.press(BACK);
    GameHarness.waitMenu(2);
    GameHarness.choose(2);
    GameHarness.waitMenu(0);
    assertEquals(3, GameScreen.state);
  }

  @Test
  public void hidingTheGamePausesIt() throws Exception {
    GameHarness.inPlay(1);
    // Calling pause() with no key press reaches the same menu 2.
    GameScreen.pause();
    GameHarness.waitMenu(2);
    assertEquals(3, GameFlow.gameState);
  }

  @Test
  public void aShownMessageCanBeShownAgainFromThePauseMenu() throws Exception {
    // Level 0 opens menu 7 with string 63, which only FIRE closes. In this level BACK then opens
    // menu 1, whose row 1 shows menu 7 again.
    GameHarness.startLevel(0);
    GameHarness.waitMenu(7);
    assertEquals(LocalizedStrings.getString(63), MenuScreen.textForCode(32774));
    GameHarness.press(BACK);
    assertEquals("back does nothing", 7, MenuScreen.getCurrentMenu());
    GameHarness.press(FIRE);
    waitState(0, 100);
    GameHarness.press(BACK);
    GameHarness.waitMenu(1);
    GameHarness.choose(1);
    GameHarness.waitMenu(7);
    GameHarness.press(FIRE);
    GameHarness.waitMenu(1);
  }

  @Test
  public void code911CompletesTheLevelAndSaves() throws Exception {
    GameHarness.inPlay(1);
    GameHarness.press(BACK);
    GameHarness.waitMenu(2);
    // Digits typed in menu 2 act as codes. After 911, the wait lasts until level 2 is loaded and
    // its fade has finished, for at most 300 frames.
    typeDigits("911");
    GameHarness.until(new GameHarness.Condition() {
      public boolean holds() {
        return GameFlow.currentLevel == 2 && GameFlow.fadeAlpha == 0;
      }
    }, 300);
    assertEquals(1, ResourceFile.saveGameValues[0]);
    assertEquals(2, ResourceFile.saveGameValues[1]);
    assertEquals(1, GameFlow.currentWorldIndex);
  }

  @Test
  public void code6664TogglesInvulnerability() throws Exception {
    GameHarness.inPlay(1);
    GameHarness.press(BACK);
    GameHarness.waitMenu(2);
    typeDigits("6664");
    waitState(0, 100);
    assertTrue(Scene.cheatMode);
    // A hit of 50, the same call die() makes with 1000, leaves health in attributes[18] unchanged
    // while cheatMode is on.
    int health = Scene.player.attributes[18];
    Scene.player.moveWithCollision(80, 0, 50, null);
    assertEquals(health, Scene.player.attributes[18]);
    GameHarness.press(BACK);
    GameHarness.waitMenu(2);
    typeDigits("6664");
    waitState(0, 100);
    assertFalse(Scene.cheatMode);
  }

  /** Stands on the hack terminal holding its item and presses fire. */
  private static SceneNode startHack() throws Exception {
    GameHarness.inPlay(0);
    SceneNode terminal = null;
    // Actor slots 0 to 15 are searched for an active actor with attributes[0] 5 and bit 4 of
    // attributes[10]. There is no break, so the last match wins.
    for (int i = 0; i < 16; i++)
      if (Scene.actors[i] != null && Scene.actors[i].active && Scene.actors[i].attributes[0] == 5 && (Scene.actors[i].attributes[10] & 4) != 0)
        terminal = Scene.actors[i];
    SceneNode decoder = GameHarness.findPickup(4);
    // posX >> 8 is the whole part of the 8.8 fixed-point position, the column moveTo takes. The
    // pickup sets bit 4 of dependencyFlags, and FIRE at the terminal enters gameState 1.
    GameHarness.moveTo(decoder.posX >> 8);
    assertEquals(4, Scene.dependencyFlags & 4);
    GameHarness.frames(60);
    GameHarness.moveTo(terminal.posX >> 8);
    GameHarness.press(FIRE);
    waitState(1, 20);
    return terminal;
  }

  /** Waits until every digit is revealed and the entry timer runs. */
  private static String revealedCode() throws Exception {
    GameHarness.until(new GameHarness.Condition() {
      public boolean holds() throws Exception {
        // The code counts as shown once stage 1 is reached and barPhase's low nibble has reached
        // hackDigits, within 800 frames.
        return GameHarness.getInt(GameFlow.class, "miniStage") == 1
            && (GameHarness.getInt(GameFlow.class, "barPhase") & 0xf) >= GameHarness.getInt(GameFlow.class, "hackDigits");
      }
    }, 800);
    // The digits are packed one a nibble, as the panel shows them.
    int digits = GameHarness.getInt(GameFlow.class, "hackDigits");
    String hex = Integer.toHexString(GameHarness.getInt(GameFlow.class, "hackValueEncoded"));
    // toHexString drops leading zeros, so they are restored: 0x012345 with 6 digits reads "12345"
    // and becomes "012345".
    while (hex.length() < digits)
      hex = "0" + hex;
    return hex;
  }

  @Test
  public void theRightCodeRunsTheTerminalAndUsesUpTheItem() throws Exception {
    SceneNode terminal = startHack();
    // A correct entry sets flag 0x020, uses up bit 4 and leaves player flag 0x04000000 clear.
    assertEquals(6, GameHarness.getInt(GameFlow.class, "hackDigits"));
    typeDigits(revealedCode());
    waitState(0, 100);
    assertEquals(0x020, Scene.dependencyFlags & 0x020);
    assertEquals("the item is used up", 0, Scene.dependencyFlags & 4);
    assertEquals(0, Scene.player.flags & 0x04000000);
  }

  @Test
  public void aWrongCodeReturnsToPlayKeepingTheItem() throws Exception {
    startHack();
    String code = revealedCode();
    // The first digit always differs from the code's: "222222" if it starts with '1', otherwise
    // "111111".
    typeDigits(code.charAt(0) == '1' ? "222222" : "111111");
    waitState(0, 100);
    assertEquals(0, Scene.dependencyFlags & 0x020);
    assertEquals(4, Scene.dependencyFlags & 4);
  }

  @Test
  public void theEntryTimesOut() throws Exception {
    startHack();
    revealedCode();
    // The entry is still open 95 frames after the reveal, then closes within 20 more with no flag
    // set.
    GameHarness.frames(95);
    assertEquals(1, GameFlow.gameState);
    waitState(0, 20);
    assertEquals(0, Scene.dependencyFlags & 0x020);
  }

  @Test
  public void code310173StartsThePaddleGameWhichTheComputerWinsIfIdle() throws Exception {
    startHack();
    revealedCode();
    // Entering 310173 instead of the code moves miniStage to 6. UP is held through the whole game,
    // which ends with 5 left hits and no flag.
    typeDigits("310173");
    GameHarness.until(new GameHarness.Condition() {
      public boolean holds() throws Exception {
        return GameHarness.getInt(GameFlow.class, "miniStage") == 6;
      }
    }, 10);
    GameUtil.pressKey(UP);
    waitState(0, 5000);
    GameUtil.releaseKey(UP);
    assertEquals(5, GameHarness.getInt(GameFlow.class, "eggLeftHits"));
    assertEquals("counts as a wrong code", 0, Scene.dependencyFlags & 0x020);
  }

  @Test
  public void pauseInsideAMiniGameResumesIt() throws Exception {
    startHack();
    // Inside the hack, BACK opens menu 1, and its row 0 returns to gameState 1.
    GameHarness.press(BACK);
    GameHarness.waitMenu(1);
    GameHarness.choose(0);
    waitState(1, 100);
  }

  private static void die() throws Exception {
    Scene.player.moveWithCollision(80, 0, 1000, null);
    waitState(2, 10);
  }

  @Test
  public void matchingEveryStampRevivesAtHalfHealth() throws Exception {
    GameHarness.inPlay(1);
    die();
    assertEquals(0, GameHarness.getInt(GameFlow.class, "stage"));
    GameHarness.press(UP);
    int matched = 0;
    // In stage 1, with stampBox[4] at 256, the loop presses the target digit, so '0' + 3 is 51,
    // the key '3'. In stage 2 it presses UP, and otherwise it steps a frame. The loop is capped at
    // 2000 passes.
    for (int i = 0; i < 2000 && GameFlow.gameState == 2; i++) {
      if (GameHarness.getInt(GameFlow.class, "stage") == 1 && ((int[]) GameHarness.get(GameFlow.class, "stampBox"))[4] == 256) {
        GameHarness.press('0' + GameHarness.getInt(GameFlow.class, "targetDigit"));
        matched++;
      } else if (GameHarness.getInt(GameFlow.class, "stage") == 2) {
        GameHarness.press(UP);
      } else {
        GameHarness.frame();
      }
    }
    assertEquals(0, GameFlow.gameState);
    assertEquals(8, GameHarness.getInt(GameFlow.class, "matchedCount"));
    // Eight matches revive at 256, half the 512 that a restart gives.
    assertEquals(256, Scene.player.attributes[18]);
  }

  @Test
  public void runningOutOfTimeRestartsTheLevelAndTheNextRunIsHarder() throws Exception {
    GameHarness.inPlay(1);
    die();
    assertEquals("first run", 8, GameHarness.getInt(GameFlow.class, "targetCount"));
    assertEquals(600, GameHarness.getInt(GameFlow.class, "hackTimeLeft"));
    // With no input the timer runs out. Play resumes with restartRequested set, and the restart
    // then clears it.
    GameHarness.until(new GameHarness.Condition() {
      public boolean holds() {
        return GameFlow.gameState == 0 && Scene.restartRequested;
      }
    }, 1000);
    GameHarness.until(new GameHarness.Condition() {
      public boolean holds() {
        return !Scene.restartRequested && GameFlow.fadeAlpha == 0;
      }
    }, 200);
    assertEquals("restarted", 512, Scene.player.attributes[18]);
    GameHarness.frames(20);
    die();
    // The second run has lockTime 30 instead of 40 and 400 timer ticks instead of 600.
    assertEquals(30, GameHarness.getInt(GameFlow.class, "lockTime"));
    assertEquals(400, GameHarness.getInt(GameFlow.class, "hackTimeLeft"));
  }

  @Test
  public void digitsArePackedOneANibbleAndTimesAsMinutesAndSeconds() {
    assertEquals(0x310173, GameUtil.packDigits(310173));
    assertEquals(0x7, GameUtil.packDigits(7));
    // 65 * 20 ticks at 20 per second is 1 min 5 s, packed as the nibbles 1, 0, 5.
    assertEquals("1:05", 0x105, GameUtil.packTime(65 * 20));
  }

  @Test
  public void theCodeFollowsTheLevelSeedAndTheTerminal() throws Exception {
    SceneNode terminal = startHack();
    int first = GameHarness.getInt(GameFlow.class, "hackValue");
    // setScene(1) recomputes hackValue from the level seed and the terminal's attributes[7].
    GameFlow.setScene(1);
    assertEquals("same seed and terminal, same code", first, GameHarness.getInt(GameFlow.class, "hackValue"));
    terminal.attributes[7]++;
    GameFlow.setScene(1);
    assertTrue(first != GameHarness.getInt(GameFlow.class, "hackValue"));
    assertTrue(GameHarness.getInt(GameFlow.class, "hackValue") < 1000000);
  }

  @Test
  public void winningThePaddleGameCountsAsTheRightCode() throws Exception {
    startHack();
    revealedCode();
    typeDigits("310173");
    GameHarness.frames(2);
    GameHarness.set(GameFlow.class, "eggRightHits", new Integer(4));
    int limit = GameHarness.getInt(GameFlow.class, "eggLimitX");
    GameHarness.set(GameFlow.class, "eggDelay", new Integer(0));
    GameHarness.set(GameFlow.class, "eggX", new Integer(limit - 10));
    GameHarness.set(GameFlow.class, "eggVelX", new Integer(768));
    waitState(0, 100);
    assertEquals(0x020, Scene.dependencyFlags & 0x020);
  }

  @Test
  public void reviveDifficultyRisesToTheLastRow() throws Exception {
    GameHarness.inPlay(1);
    int[] targets = {8, 8, 16, 16, 16};
    int[] lockTimes = {40, 30, 25, 20, 20};
    // Each setScene(2) call is one more revive run. The last row, 16 targets and lock time 20,
    // repeats from the fourth run on.
    for (int run = 0; run < 5; run++) {
      GameFlow.setScene(2);
      assertEquals(targets[run], GameHarness.getInt(GameFlow.class, "targetCount"));
      assertEquals(lockTimes[run], GameHarness.getInt(GameFlow.class, "lockTime"));
    }
  }
}
