import static org.junit.Assert.*;

import org.junit.Test;

/** The pause menu, messages, codes and both mini games. */
public class MiniGameTest {
  private static final int UP = GameHarness.UP, DOWN = GameHarness.DOWN, FIRE = GameHarness.FIRE, BACK = GameHarness.SOFT_RIGHT;

  private static void inPlay(int level) throws Exception {
    GameHarness.startLevel(level);
    GameHarness.play();
    GameHarness.frames(20);
  }

  private static void typeDigits(String digits) throws Exception {
    for (int i = 0; i < digits.length(); i++)
      GameHarness.press(digits.charAt(i));
  }

  private static void waitState(final int gameState, int limit) throws Exception {
    GameHarness.until(new GameHarness.Condition() {
      public boolean holds() {
        return GameFlow.gameState == gameState;
      }
    }, limit);
  }

  @Test
  public void rightSoftKeyPausesAndResumeReturnsToPlay() throws Exception {
    inPlay(1);
    GameHarness.press(BACK);
    GameHarness.waitMenu(2);
    assertEquals(3, GameFlow.gameState);
    GameHarness.choose(0);
    waitState(0, 100);
  }

  @Test
  public void optionsFromThePauseMenuGoBackToIt() throws Exception {
    inPlay(1);
    GameHarness.press(BACK);
    GameHarness.waitMenu(2);
    GameHarness.choose(1);
    GameHarness.waitMenu(3);
    GameHarness.press(BACK);
    GameHarness.waitMenu(2);
    GameHarness.press(BACK);
    waitState(0, 100);
  }

  @Test
  public void quitGoesToTheMainMenu() throws Exception {
    inPlay(1);
    GameHarness.press(BACK);
    GameHarness.waitMenu(2);
    GameHarness.choose(2);
    GameHarness.waitMenu(0);
    assertEquals(3, GameScreen.state);
  }

  @Test
  public void hidingTheGamePausesIt() throws Exception {
    inPlay(1);
    GameScreen.pause();
    GameHarness.waitMenu(2);
    assertEquals(3, GameFlow.gameState);
  }

  @Test
  public void aShownMessageCanBeShownAgainFromThePauseMenu() throws Exception {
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
    inPlay(1);
    GameHarness.press(BACK);
    GameHarness.waitMenu(2);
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
    inPlay(1);
    GameHarness.press(BACK);
    GameHarness.waitMenu(2);
    typeDigits("6664");
    waitState(0, 100);
    assertTrue(Scene.paused);
    int health = Scene.player.attributes[18];
    Scene.player.moveWithCollision(80, 0, 50, null);
    assertEquals(health, Scene.player.attributes[18]);
    GameHarness.press(BACK);
    GameHarness.waitMenu(2);
    typeDigits("6664");
    waitState(0, 100);
    assertFalse(Scene.paused);
  }
}
