import static org.junit.Assert.*;

import org.junit.Test;

public class StartupTest {
  @Test
  public void bootsToSplash() throws Exception {
    GameHarness.boot(true);
    GameHarness.frames(3);
    assertEquals(5, GameScreen.state);
  }
}
