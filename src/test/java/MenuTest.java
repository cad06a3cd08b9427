/*
 * Drives start-up, the menus and the saved settings through GameHarness key presses and frame
 * steps, then checks static fields of GameScreen, MenuScreen, ResourceFile, LocalizedStrings and
 * GameFlow. Every test starts from a known point by calling boot or toMainMenu. Each test then
 * reaches a menu by its number with waitMenu, chooses rows by index, and leaves with BACK. Menu
 * numbers, row indexes and field indexes are used as the game defines them and are linked here
 * only by what the assertions show.
 */
import static org.junit.Assert.*;

import org.junit.Test;

/** Start-up, menus, options, language and saved settings, as a player uses them. */
public class MenuTest {
  /**
   * BACK is the right soft key, which leaves a submenu, the intro or the About menu.
   */
  private static final int UP = GameHarness.UP, DOWN = GameHarness.DOWN, FIRE = GameHarness.FIRE, BACK = GameHarness.SOFT_RIGHT;

  @Test
  public void splashOutlinesTheLogoThenOpensTheMenus() throws Exception {
    GameHarness.boot(true);
    GameHarness.frames(2);
    assertEquals(5, GameScreen.state);
    boolean sparked = false, burst = false;
    // Each flag is ORed on every frame, so it stays true once its effect list was non-empty on any
    // frame. The loop ends when state leaves 5 or after 2000 frames.
    for (int i = 0; i < 2000 && GameScreen.state == 5; i++) {
      GameHarness.frame();
      sparked |= GameScreen.sparks != null && !GameScreen.sparks.empty;
      burst |= GameScreen.debris != null && !GameScreen.debris.empty;
    }
    assertTrue("spark outline", sparked);
    assertTrue("debris burst", burst);
    assertNotNull("fonts from generic.pak", GameUtil.fontSets[0]);
    GameHarness.waitMenu(10);
  }

  @Test
  public void firstLaunchAsksLanguageThenSound() throws Exception {
    GameHarness.boot(true);
    GameHarness.waitMenu(10);
    // Two language sets exist, but none is loaded while menu 10 waits for a choice.
    assertEquals(2, LocalizedStrings.getSetCount());
    assertFalse(LocalizedStrings.isLoaded());
    // Row 1 picks the second set, which is stored in both languageIndex and
    // ResourceFile.values[1], and menu 11 follows. Row 0 there sets flags[0] and ends the first
    // run.
    GameHarness.choose(1);
    GameHarness.waitMenu(11);
    assertEquals(1, LocalizedStrings.languageIndex);
    assertEquals(1, ResourceFile.values[1]);
    GameHarness.choose(0);
    GameHarness.waitMenu(0);
    assertTrue("sound on", ResourceFile.flags[0]);
    assertFalse("first run is over", GameScreen.firstRun);
  }

  @Test
  public void mainMenuSelectionIsClampedAndBackFollowsTheLink() throws Exception {
    GameHarness.toMainMenu(false);
    // Eight presses each way run past both ends. The row stops at 4 going down and at 0 going up,
    // with no wrap-around.
    for (int i = 0; i < 8; i++)
      GameHarness.press(DOWN);
    assertEquals(4, GameHarness.getInt(MenuScreen.class, "selectedIndex"));
    for (int i = 0; i < 8; i++)
      GameHarness.press(UP);
    assertEquals(0, GameHarness.getInt(MenuScreen.class, "selectedIndex"));
    // Row 1 opens menu 3. Leaving it with BACK puts menu 0 back on row 1, not on the top row.
    GameHarness.choose(1);
    GameHarness.waitMenu(3);
    GameHarness.press(BACK);
    GameHarness.waitMenu(0);
    assertEquals("the parent's row is restored", 1, GameHarness.getInt(MenuScreen.class, "selectedIndex"));
  }

  @Test
  public void playWithNoSaveShowsTheIntroThenLevelZero() throws Exception {
    GameHarness.toMainMenu(false);
    // With no save, row 0 leads to menu 12. FIRE there goes on to level 0, and BACK returns to
    // menu 0.
    GameHarness.choose(0);
    GameHarness.waitMenu(12);
    GameHarness.press(FIRE);
    GameHarness.waitLevel();
    assertEquals(0, GameFlow.currentLevel);
  }

  @Test
  public void backOutOfTheIntro() throws Exception {
    GameHarness.toMainMenu(false);
    GameHarness.choose(0);
    GameHarness.waitMenu(12);
    GameHarness.press(BACK);
    GameHarness.waitMenu(0);
    assertEquals(3, GameScreen.state);
  }

  /** Play with a save in memory (level 1, slot 2 with 30 rounds drawn, 3 grenades) offers menu 8. */
  private static void playWithASave() throws Exception {
    GameHarness.toMainMenu(false);
    // The continue test reads index 1 back as the level, 2 as the weapon slot, 3 as that slot's
    // ammo, 4 as player.state[3] and 5 as lifeCount. Index 0 is what the new-game test sees
    // cleared. With it set, Play opens menu 8 instead of 12.
    int[] save = {1, 1, 2, 30, 2, 3};
    System.arraycopy(save, 0, ResourceFile.saveGameValues, 0, 6);
    GameHarness.choose(0);
    GameHarness.waitMenu(8);
  }

  @Test
  public void continueStartsTheSavedLevelWithItsWeapon() throws Exception {
    playWithASave();
    GameHarness.choose(0);
    GameHarness.waitLevel();
    assertEquals(1, GameFlow.currentLevel);
    assertEquals(2, Scene.currentWeaponSlot);
    assertEquals(30, Scene.weaponAmmo[2]);
    assertEquals(2, Scene.player.state[3]);
    assertEquals(3, Scene.lifeCount);
  }

  @Test
  public void newGameOverASaveClearsIt() throws Exception {
    playWithASave();
    // Row 1 of menu 8 goes through menu 12 like a game with no save, and clears saveGameValues[0].
    GameHarness.choose(1);
    GameHarness.waitMenu(12);
    GameHarness.press(FIRE);
    GameHarness.waitLevel();
    assertEquals(0, GameFlow.currentLevel);
    assertEquals(0, ResourceFile.saveGameValues[0]);
  }

  @Test
  public void loadingScreenShowsTheProgressBar() throws Exception {
    GameHarness.toMainMenu(false);
    // Progress is set by hand, one tick of two steps, so the bar is half full. State stays 2 until
    // endProgress returns it to 3.
    ResourceFile.begin(1, true, true, true);
    ResourceFile.setStepCount(2);
    ResourceFile.tickProgress();
    assertEquals(2, GameScreen.state);
    GameHarness.render();
    // Loading from the menus puts the bar low on the screen.
    int barX = GameScreen.screenWidth - 100 >> 1, barY = GameScreen.screenHeight * 240 >> 8;
    // The minus binds before the shift, so barX is (width - 100) >> 1: width 240 gives 70. barY is
    // 240/256 of the height, 300 on a 320-high screen. A point 10 pixels into the bar shows the
    // filled colour, and one 90 pixels in shows the empty colour.
    assertEquals("filled half", 15539742, GameHarness.pixel(barX + 10, barY + 3));
    assertEquals("empty half", 6622477, GameHarness.pixel(barX + 90, barY + 3));
    ResourceFile.endProgress();
    assertEquals(3, GameScreen.state);
  }

  @Test
  public void optionsToggleSoundWithMusic() throws Exception {
    GameHarness.toMainMenu(false);
    GameHarness.choose(1);
    GameHarness.waitMenu(3);
    // The returned players count start() calls, so the test can check that music started.
    RecordingPlayer[] sounds = GameHarness.recordSounds(1);
    assertEquals(LocalizedStrings.getString(13), MenuScreen.textForCode(49153));
    GameHarness.press(FIRE);
    assertTrue(ResourceFile.flags[0]);
    assertEquals(LocalizedStrings.getString(12), MenuScreen.textForCode(49153));
    // One music start follows within twelve frames of sound being turned on.
    GameHarness.frames(12);
    assertEquals("menu music", 1, sounds[0].starts);
    GameHarness.press(FIRE);
    assertFalse(ResourceFile.flags[0]);
  }

  @Test
  public void optionsToggleVibration() throws Exception {
    GameHarness.toMainMenu(false);
    GameHarness.choose(1);
    GameHarness.waitMenu(3);
    assertTrue("on by default", ResourceFile.flags[1]);
    GameHarness.choose(1);
    assertFalse(ResourceFile.flags[1]);
    assertEquals(LocalizedStrings.getString(16), MenuScreen.textForCode(49154));
  }

  @Test
  public void languageChangedLaterLoadsTheNewSetAndSettingsSurviveARestart() throws Exception {
    GameHarness.toMainMenu(false);
    String english = LocalizedStrings.getString(3);
    GameHarness.choose(1);
    GameHarness.waitMenu(3);
    // This second choose(1) is the vibration row, as the test above shows, so flags[1] is still
    // false after the restart. Row 2 opens menu 10, where row 1 picks the second language.
    GameHarness.choose(1);
    GameHarness.choose(2);
    GameHarness.waitMenu(10);
    GameHarness.choose(1);
    GameHarness.waitMenu(3);
    assertEquals(1, LocalizedStrings.languageIndex);
    assertFalse(english.equals(LocalizedStrings.getString(3)));
    // The new language marks Scene's strings for update. Going back to menu 0 writes the settings,
    // so hasChanges turns false.
    assertTrue(Scene.needUpdateStrings);
    GameHarness.press(BACK);
    GameHarness.waitMenu(0);
    assertFalse("written", ResourceFile.hasChanges());

    // After boot(false), language 1 and vibration off are read back, and menu 11 is awaited
    // instead of 10.
    GameHarness.boot(false);
    GameHarness.waitMenu(11);
    assertEquals(1, ResourceFile.values[1]);
    assertEquals(1, LocalizedStrings.languageIndex);
    assertFalse(ResourceFile.flags[1]);
  }

  @Test
  public void helpScrollsWhileDownIsHeld() throws Exception {
    GameHarness.toMainMenu(false);
    GameHarness.choose(2);
    GameHarness.waitMenu(9);
    // Holding DOWN for 10 frames scrolls the text. Forty frames of UP bring it back to 0 and no
    // further.
    GameHarness.hold(DOWN, 10);
    assertTrue(GameHarness.getInt(MenuScreen.class, "scrollOffset") > 0);
    GameHarness.hold(UP, 40);
    assertEquals(0, GameHarness.getInt(MenuScreen.class, "scrollOffset"));
    GameHarness.press(BACK);
    GameHarness.waitMenu(0);
  }

  /** Whether anything is drawn in the band of the given text line. */
  private static boolean lineDrawn(javax.microedition.lcdui.Image image, int line, int background) {
    int height = GameUtil.getFontHeight();
    int[] rgb = new int[image.getWidth() * height];
    image.getRGB(rgb, 0, image.getWidth(), 0, line * (height + 1), image.getWidth(), height);
    for (int i = 0; i < rgb.length; i++)
      if ((rgb[i] & 0xFFFFFF) != background)
        return true;
    return false;
  }

  @Test
  public void wrappedTextIsRevealedLineAfterLine() throws Exception {
    GameHarness.toMainMenu(false);
    GameUtil.setMode(129);
    String text = "AAAA BBBB";
    int[] glyphs = GameUtil.toGlyphCodes(text);
    // The wrap width is the width of "AAAA", so "BBBB" goes onto a second line.
    int[] lines = GameUtil.wrapGlyphs(glyphs, text, GameUtil.measureSubstring(text, 0, 4));
    assertEquals(2, lines.length);
    javax.microedition.lcdui.Image image = javax.microedition.lcdui.Image.createImage(120, 60);
    int background = GameHarness.pixelOf(image, 0, 0);
    GameUtil.drawWrapped(image.getGraphics(), glyphs, lines, 0, 0, 120, 60, 0, 1, false, 4);
    assertTrue(lineDrawn(image, 0, background));
    assertFalse("the second line waits for its glyphs", lineDrawn(image, 1, background));
    GameUtil.drawWrapped(image.getGraphics(), glyphs, lines, 0, 0, 120, 60, 0, 1, false, 7);
    assertTrue(lineDrawn(image, 1, background));
  }

  @Test
  public void aboutShowsTheVersion() throws Exception {
    GameHarness.toMainMenu(false);
    // The version is set before menu 5 opens, and comes back as the text for code 32771.
    Main.version = "1.2.3";
    GameHarness.choose(3);
    GameHarness.waitMenu(5);
    assertEquals("1.2.3", MenuScreen.textForCode(32771));
    GameHarness.press(FIRE);
    assertEquals("select does nothing", 5, MenuScreen.getCurrentMenu());
    GameHarness.press(BACK);
    GameHarness.waitMenu(0);
  }

  @Test
  public void exitAsksFirstAndYesEndsTheGame() throws Exception {
    GameHarness.toMainMenu(false);
    GameHarness.choose(4);
    GameHarness.waitMenu(4);
    // Row 0 of menu 4 returns to menu 0. Row 1 brings GameScreen.state to 6 within 100 frames.
    GameHarness.choose(0);
    GameHarness.waitMenu(0);
    GameHarness.choose(4);
    GameHarness.waitMenu(4);
    GameHarness.choose(1);
    GameHarness.until(new GameHarness.Condition() {
      public boolean holds() {
        return GameScreen.state == 6;
      }
    }, 100);
  }

  @Test
  public void code111OpensLevelSelect() throws Exception {
    GameHarness.toMainMenu(false);
    // Three '1' presses in menu 0 open menu 6. Its row 1 starts the level numbered levelCounts[0],
    // in world 1.
    GameHarness.press('1');
    GameHarness.press('1');
    GameHarness.press('1');
    GameHarness.waitMenu(6);
    GameHarness.choose(1);
    GameHarness.waitLevel();
    assertEquals(GameScreen.levelCounts[0], GameFlow.currentLevel);
    assertEquals(1, GameFlow.currentWorldIndex);
  }
}
