/*
 * Checks sound and vibration against the option flags in ResourceFile.flags: index 0 for sound and
 * index 1 for vibration. Recording players and a recording device stand in for output, so sound
 * starts are counted per player index and vibration durations are kept in the order they were
 * made.
 */
import static org.junit.Assert.*;

import org.junit.Test;

/** Sounds and vibrations follow the options. */
public class FeedbackTest {
  @Test
  public void soundsPlayOnlyWithSoundOn() throws Exception {
    GameHarness.inPlay(0);
    // The players must be replaced before any shot, because GameHarness.frame starts queued sounds
    // through that array. Player 2 records the shot and player 1 the pickup.
    RecordingPlayer[] sounds = GameHarness.recordSounds(4);
    ResourceFile.flags[0] = false;
    GameHarness.press(GameHarness.FIRE);
    GameHarness.frames(20);
    assertEquals("sound off", 0, sounds[2].starts);
    ResourceFile.flags[0] = true;
    GameHarness.press(GameHarness.FIRE);
    GameHarness.frames(20);
    assertEquals("the shot", 1, sounds[2].starts);
    sounds[2].player.stop();
    GameHarness.moveTo(5);
    assertEquals("the pickup", 1, sounds[1].starts);
  }

  @Test
  public void vibrationsFollowTheOption() throws Exception {
    GameHarness.inPlay(0);
    ResourceFile.flags[1] = false;
    RecordingDevice.vibrations.removeAllElements();
    Scene.playTransition(0);
    assertEquals(0, RecordingDevice.vibrations.size());
    ResourceFile.flags[1] = true;
    Scene.playTransition(0);
    Scene.playTransition(1);
    // With vibration on, transition 0 vibrates for 500 and transition 1 for 200; the earlier call
    // with vibration off must add nothing.
    assertEquals(new Integer(500), RecordingDevice.vibrations.elementAt(0));
    assertEquals(new Integer(200), RecordingDevice.vibrations.elementAt(1));
  }

  @Test
  public void aHeavyLandingBuzzes() throws Exception {
    GameHarness.inPlay(0);
    RecordingDevice.vibrations.removeAllElements();
    // Lifts the player six tiles, 6 * 256 position units, and sets prevY to match so the fall
    // starts from rest. Landing within 40 frames must vibrate for 250.
    Scene.player.posY = Scene.player.prevY = Scene.player.posY - 6 * 256;
    GameHarness.frames(40);
    assertTrue(RecordingDevice.vibrations.contains(new Integer(250)));
  }
}
