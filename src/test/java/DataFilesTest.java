/*
 * Loads every resource pak the game ships and checks that named entries decode as Sprite objects,
 * that both string sets hold each string id from 0 to 66, and that each level after the first
 * loads with a player in the expected world. Each test first boots the game fresh through
 * GameHarness, so the emulator and the readers' statics are ready before any resource is opened.
 */
import static org.junit.Assert.*;

import java.io.DataInputStream;

import org.junit.Test;

/** Every shipped data file loads through the game's own readers. */
public class DataFilesTest {
  /**
   * Opens the named resource and fails the test if it is absent. It then parses the stream with
   * the second argument false and closes the stream before returning, so every later check reads
   * from the parsed object alone.
   */
  private static ResourceFile pak(String name) {
    DataInputStream in = ResourceFile.openResource(name);
    assertNotNull(name, in);
    ResourceFile pak = new ResourceFile(in, false);
    ResourceFile.closeStream(in);
    return pak;
  }

  /**
   * The range is inclusive at both ends: prefix "A" with 0 and 18 checks nineteen entries, A0
   * through A18.
   */
  private static void sprites(ResourceFile pak, String prefix, int from, int to) {
    for (int i = from; i <= to; i++)
      assertTrue(prefix + i, pak.getEntry(prefix + i) instanceof Sprite);
  }

  @Test
  public void paksHoldTheirSprites() throws Exception {
    GameHarness.boot(true);
    ResourceFile splash = pak("splash.pak");
    sprites(splash, "S", 0, 0);
    sprites(splash, "P", 0, 0);
    // The splash sprite's getFramePairs(1) must return more than two values.
    assertTrue(((Sprite) splash.getEntry("S0")).getFramePairs(1).length > 2);
    ResourceFile generic = pak("generic.pak");
    String[] fonts = {"fontBig.s2", "fontSmall.s2", "fontBigRedNumbers.s2", "icons.s2"};
    for (int i = 0; i < fonts.length; i++)
      assertTrue(fonts[i], generic.getEntry(fonts[i]) instanceof Sprite);
    sprites(pak("menu.pak"), "M", 0, 0);
    ResourceFile game = pak("gameGeneric.pak");
    sprites(game, "G", 0, 4);
    sprites(game, "P", 0, 3);
    sprites(game, "A", 0, 18);
    sprites(game, "N", 0, 8);
    sprites(game, "M", 0, 0);
    assertTrue("revive spots", ((Sprite) game.getEntry("M0")).offsets.length > 1);
    // Worlds are numbered from 1 in the pak names, and each world sheet must carry imageData.
    for (int world = 1; world <= 3; world++) {
      Sprite tiles = (Sprite) pak("world" + world + ".pak").getEntry("T0");
      assertNotNull(tiles);
      assertNotNull("per-tile flags", tiles.imageData);
    }
  }

  @Test
  public void bothLanguagesHoldEveryString() throws Exception {
    GameHarness.boot(true);
    LocalizedStrings.initialize();
    assertEquals(2, LocalizedStrings.getSetCount());
    for (int set = 0; set < 2; set++) {
      LocalizedStrings.loadSet(set);
      assertEquals(set, LocalizedStrings.languageIndex);
      for (int i = 0; i <= 66; i++)
        assertNotNull("string " + i, LocalizedStrings.getString(i));
    }
  }

  @Test
  public void everyLevelLoads() throws Exception {
    GameHarness.startLevel(0);
    assertEquals(4, GameScreen.levelCount);
    // Level 0 is already loaded by startLevel, so the loop loads the others directly. Level 1 is
    // expected in world 0, level 2 in world 1 and level 3 in world 2.
    for (int level = 1; level < GameScreen.levelCount; level++) {
      GameFlow.loadLevel(level);
      assertNotNull("level " + level, Scene.player);
      assertEquals(level == 3 ? 2 : level == 2 ? 1 : 0, GameFlow.currentWorldIndex);
    }
  }
}
