/*
 * Drives a MIDP game from one canvas: run() loops at a target of one frame per 50 ms, reading
 * keys, calling update(), starting at most one queued sound and repainting through flushFrame(). A
 * numbered state selects the work: 1 loads settings, strings and the splash resources, 5 animates
 * the splash with spark and debris particles, 3 runs the menu, 4 runs the game with the menu drawn
 * on top, and reaching 6 ends the loop and calls destroy(). State changes go through
 * startTransition(), and update() applies them, optionally after an eight-frame fade that render()
 * draws as a growing colored band. Audio players come from a resource file into an indexed array
 * and are started through a one-slot queue, so sounds are rate limited and only one plays at a
 * time.
 */
import java.io.DataInputStream;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;

public final class GameScreen extends GameCanvas {
  public static int levelCount;
  /**
   * Number of consecutive level resources found for each of the three groups, filled by
   * enumerateLevels().
   */
  public static int[] levelCounts;
  private static Graphics screenGraphics;
  private static Display display;
  private static ResourceFile splashPak;
  private static Sprite splashSprite;
  private static int splashFrame;
  private static int splashTimer;
  /**
   * Frames left before the next spark segment is traced on the splash.
   */
  private static int sparkDelay;
  /**
   * Index of the next outline segment of the current splash frame; segment n runs from point n+1
   * to point n.
   */
  private static int sparkSegment;
  private static int nextState;
  private static int lastSoundFrame;
  /**
   * Sound index waiting to be started by run(), or -1 for none; only the latest request survives
   * because queueSound() overwrites it.
   */
  private static int queuedSound;
  private static boolean queuedLoop;
  private static boolean queuedSoundFlag;
  public static boolean showDebugInfo;
  public static GameScreen instance;
  public static boolean paused;
  public static boolean menuHidden;
  public static int screenWidth;
  public static int screenHeight;
  public static int frameCounter;
  public static ResourceFile genericPak;
  public static long lastFrameTime;
  public static long frameDelta;
  public static long totalTime;
  public static long updateTime;
  public static long paintTime;
  public static SceneParticles sparks;
  public static SceneParticles debris;
  public static SceneNode sparkStart;
  public static SceneNode sparkEnd;
  public static boolean firstRun;
  public static int state;
  public static boolean transitioning;
  /**
   * Fade progress from 0 to 256, read by render() for both the band height and the color blend.
   */
  public static int transitionStep;
  public static int transitionFromColor;
  public static int transitionToColor;
  public static int currentSound;
  public static boolean currentSoundLoops;
  
  /**
   * Target frame length in milliseconds used by the sleep at the end of each run() iteration.
   */
  private static int frameDuration = 50;
  
  public static final String[] mimeTypes = new String[] {"audio/midi", "audio/x-wav", "audio/x-wav"
    };
  
  /**
   * Players indexed by sound number, matching the "S"+n entries of the file given to
   * loadPlayers(); slots become null once released.
   */
  private static Player[] players = null;
  private static Player currentPlayer = null;
  
  /**
   * 256 entries covering one full turn, built by buildSinTable().
   */
  public static int[] sinTable = null;
  
  public GameScreen() {
    // Passing false keeps key events delivered, so keyPressed() and keyReleased() receive input.
    super(false);
    setFullScreenMode(true);
    instance = this;
    menuHidden = false;
    showDebugInfo = false;
    paused = false;
    queuedSound = -1;
    firstRun = true;
  }
  
  public static final Player createPlayer(DataInputStream stream, int kind) throws Exception {
    // kind indexes mimeTypes: 0 is MIDI, 1 and 2 are WAV; any other value throws
    // ArrayIndexOutOfBoundsException before a player is created.
    return Manager.createPlayer(stream, mimeTypes[kind]);
  }
  
  public static final void vibrate(int duration) {
    // Vibrates only when the second setting flag is on; display must already have been set by
    // init().
    if (ResourceFile.flags[1])
      display.vibrate(duration); 
  }
  
  public static final void startTransition(int newState, boolean fade) {
    transitioning = fade;
    transitionStep = 0;
    // Only the exit state sets the fade target, to the display's background color (getColor(0) is
    // COLOR_BACKGROUND); other states keep the previous target color.
    if (newState == 6)
      transitionToColor = display.getColor(0); 
    // The switch itself is deferred to update(), which compares state with nextState each frame.
    nextState = newState;
  }
  
  public static final void queueSound(int sound, boolean loop, boolean flag) {
    queuedSound = sound;
    queuedLoop = loop;
    queuedSoundFlag = flag;
  }
  
  public static final void loadPlayers(ResourceFile file) {
    int i = 0;
    // Counts consecutive entries S0, S1, ... and stops at the first gap, so with S0, S1 and S3
    // present only two players load. If none exist, players keeps its previous value.
    while (file.getEntry("S" + i) != null)
      i++; 
    if (i > 0) {
      players = new Player[i];
      for (int index = 0; index < i; index++)
        players[index] = (Player)file.getEntry("S" + index); 
    } 
  }
  
  public static final void releasePlayer(Player player) {
    try {
      if (players != null)
        for (int index = 0; index < players.length; index++) {
          // Matched by identity; every slot holding this same player is stopped and released.
          if (players[index] == player) {
            players[index].stop();
            // This waits with no limit until stop() takes effect, before deallocating and closing
            // the player.
            while (players[index].getState() == Player.STARTED)
              Thread.yield(); 
            players[index].deallocate();
            players[index].close();
            // Clearing the slot lets releaseAllPlayers() skip it; an exception anywhere ends the
            // loop in the empty catch, leaving later slots untouched.
            players[index] = null;
          } 
        }  
    } catch (Exception exception) {}
  }
  
  private static void startPlayer(int sound, boolean loop, boolean flag) {
    try {
      // A request is dropped, not delayed, when sound is off (first setting flag false), no
      // players are loaded, or the current player is still STARTED.
      if (ResourceFile.flags[0] && players != null && (currentPlayer == null || currentPlayer.getState() != Player.STARTED)) {
        currentSoundLoops = loop;
        currentSound = sound;
        // An index past players.length throws and lands in the catch, which only prints the
        // exception.
        currentPlayer = players[sound];
        // A loop count of -1 repeats until stopped; 1 plays once.
        currentPlayer.setLoopCount(loop ? -1 : 1);
        currentPlayer.start();
      } 
    } catch (Exception exception) {
      System.out.println("KManager.startPlayer() - exception " + exception);
    } 
  }
  
  public static final void update() throws Exception {
    // frameCounter also paces queued sounds in run().
    frameCounter++;
    if (state != nextState)
      // fade out in steps of 32 up to 256 before switching state
      if (transitioning && transitionStep < 256) {
        // Eight frames take the step from 0 to 256; the switch happens on the next update() after
        // it reaches 256, and while fading no state's own update code runs.
        transitionStep += 32;
        if (transitionStep > 256)
          transitionStep = 256; 
      } else {
        // Without a fade the switch happens on the first update() after startTransition(). The
        // outgoing state unloads first: the menu for 3, the level for 4.
        transitioning = false;
        switch (state) {
          case 3:
            MenuScreen.unload();
            break;
          case 4:
            GameFlow.unloadLevel();
            break;
        } 
        state = nextState;
        // A sound queued before the switch is discarded, and clearing currentSoundLoops below
        // keeps resume() from requeuing the previous state's loop.
        queuedSound = -1;
        switch (state) {
          case 1:
          case 2:
            currentSoundLoops = false;
            break;
          case 3:
            currentSoundLoops = false;
            MenuScreen.load();
            break;
          case 4:
            currentSoundLoops = false;
            GameFlow.initGame();
            break;
        } 
      }  
    // Because a switch clears transitioning, the new state's code runs in the same update() call.
    if (!transitioning)
      switch (state) {
        case 1:
          // Pushes one black frame to the screen before the blocking loads below.
          flushFrame();
          ResourceFile.begin(1, true, true, false);
          ResourceFile.setStepCount(5);
          ResourceFile.readSettings();
          ResourceFile.readSaveGame();
          LocalizedStrings.initialize();
          // values[1] holds a language set to load, or -1; without one only the progress is
          // ticked.
          if (ResourceFile.values[1] != -1) {
            System.out.println("KManager.update(): Load language!");
            LocalizedStrings.loadSet(ResourceFile.values[1]);
          } else {
            ResourceFile.tickProgress();
          } 
          System.out.println("KManager.update(): Load splash.pak");
          DataInputStream splashStream = ResourceFile.openResource("splash.pak");
          if (splashStream != null) {
            splashPak = new ResourceFile(splashStream, false);
            splashSprite = (Sprite)splashPak.getEntry("S0");
            ResourceFile.closeStream(splashStream);
          } 
          // Each splash frame stays for 60 updates, about three seconds at 50 ms per frame.
          splashTimer = 60;
          sparkDelay = 10;
          ResourceFile.endProgress();
          // Moves to the splash state on the next update without a fade.
          startTransition(5, false);
          Scene.cameraX = 0;
          Scene.cameraY = 0;
          Scene.viewRect[0] = 0;
          Scene.viewRect[1] = 0;
          // Scene coordinates use eight units per pixel; for a 240-pixel-wide screen viewRect[2]
          // is 1920 and viewRect[4] 960, so cameraPixelX is (0 - 960) >> 3 = -120, half the width
          // in pixels.
          Scene.viewRect[2] = screenWidth << 3;
          Scene.viewRect[3] = screenHeight << 3;
          Scene.viewRect[4] = Scene.viewRect[2] >> 1;
          Scene.viewRect[5] = Scene.viewRect[3] >> 1;
          Scene.cameraPixelX = Scene.cameraX - Scene.viewRect[4] >> 3;
          Scene.cameraPixelY = Scene.cameraY - Scene.viewRect[5] >> 3;
          sparks = new SceneParticles();
          sparks.active = true;
          sparks.allocate(32);
          sparks.allocate(64);
          sparks.setState(4);
          sparks.setAttribute(1, 65536);
          sparks.animData = SceneParticles.colors;
          debris = new SceneParticles();
          debris.active = true;
          debris.allocate(32);
          debris.setAttribute(3, 5);
          debris.loadSprite(0, splashPak, null);
          debris.setState(0);
          debris.animData = SceneParticles.UPDATER_DEBRIS;
          sparkStart = new SceneNode();
          sparkEnd = new SceneNode();
          // Spark endpoints start at the left and right edges of the view; both are overwritten
          // before the first spark line.
          sparkStart.posX = -Scene.viewRect[4];
          sparkEnd.posX = Scene.viewRect[4];
          break;
        case 5:
          // The splash continues while frames remain and the checked key was not just pressed;
          // otherwise the else branch waits for the sparks to empty.
          if (splashSprite != null && splashFrame < splashSprite.frameCount && !GameUtil.wasJustPressed(4112)) {
            splashTimer--;
            // When the 60-update timer runs out, the next frame starts and its outline is traced
            // again from the first segment.
            if (splashTimer < 0) {
              sparkSegment = 0;
              sparkDelay = 10;
              splashFrame++;
              splashTimer = 60;
            } 
            sparkDelay--;
            if (sparkDelay < 0 && splashFrame < splashSprite.frameCount) {
              // Sprite frame 0 is never shown; splash frame n uses sprite frame n+1 for its
              // outline points and bounds.
              short[][] framePoints = splashSprite.getFramePairs(splashFrame + 1);
              short[] frameBounds = splashSprite.getFrameBounds(splashFrame + 1);
              if (sparkSegment < framePoints.length - 1) {
                // Half the frame size, negated, centers the outline; the shift applies after
                // adding the point, so a point at 10 in a 101-wide frame gives (-51 + 10) << 3 =
                // -328.
                int offsetX = -frameBounds[2] >> 1;
                int offsetY = -frameBounds[3] >> 1;
                sparkStart.posX = offsetX + framePoints[sparkSegment + 1][0] << 3;
                sparkStart.posY = offsetY + framePoints[sparkSegment + 1][1] << 3;
                sparkEnd.posX = offsetX + framePoints[sparkSegment][0] << 3;
                sparkEnd.posY = offsetY + framePoints[sparkSegment][1] << 3;
                // The next segment follows after 1 or 2 frames: a random byte of 200 gives 400 >>
                // 8 = 1, plus 1 makes 2.
                sparkDelay = 1 + (((Main.random.nextInt() & 0xFF) * 2 >> 8));
                // Only the first splash frame passes 1 as the last argument; later frames pass 0.
                sparks.spawnLine(sparkStart, sparkEnd, 10, 3, (splashFrame == 0) ? 1 : 0);
                // burst of debris at the end of the outline
                if (sparkSegment == framePoints.length - 2) {
                  for (int index = 0; index < 16; index++) {
                    // One random int supplies both velocities: the low nine bits give x from
                    // (0-256)*21>>8 = -21 to (511-256)*21>>8 = 20, and bits 16 to 23 give y from
                    // -16 down to -47; index & 1 alternates the next-to-last but one argument
                    // between 0 and 1.
                    int rnd = Main.random.nextInt();
                    debris.spawnParticle(sparkStart.posX, sparkStart.posY, (((rnd & 0x1FF) - 256) * 21 >> 8), -(16 + ((((rnd >> 16) & 0xFF) * 32) >> 8)), 40, 0, index & 0x1, -1);
                  } 
                } 
                sparkSegment++;
              } 
            } 
          } else if (sparks.empty) {
            sparks.release();
            sparks = null;
            debris.release();
            debris = null;
            sparkStart.release();
            sparkEnd.release();
            sparkStart = null;
            sparkEnd = null;
            splashSprite = null;
            splashPak.dispose();
            splashPak = null;
            // Loads the shared resources the menu and game draw with: three fonts by index 0 to 2
            // and the menu icons.
            ResourceFile.begin(1, true, true, true);
            DataInputStream genericStream = ResourceFile.openResource("generic.pak");
            genericPak = new ResourceFile(genericStream, false);
            ResourceFile.closeStream(genericStream);
            ResourceFile.endProgress();
            GameUtil.fontSets = new Sprite[3];
            GameUtil.fontSets[0] = (Sprite)genericPak.getEntry("fontBig.s2");
            GameUtil.fontSets[1] = (Sprite)genericPak.getEntry("fontSmall.s2");
            GameUtil.fontSets[2] = (Sprite)genericPak.getEntry("fontBigRedNumbers.s2");
            MenuScreen.iconSprite = (Sprite)genericPak.getEntry("icons.s2");
            startTransition(3, false);
            break;
          } 
          // Particles keep moving while the splash waits for them to empty.
          sparks.update();
          sparks.updateVisibility();
          debris.update();
          debris.updateVisibility();
          break;
        case 3:
          MenuScreen.update();
          break;
        case 4:
          // In game the menu updates after the game, and render() draws it on top in the same
          // order.
          GameFlow.update();
          MenuScreen.update();
          break;
      }  
  }
  
  public static final void flushFrame() {
    // Does nothing until run() has stored the canvas graphics, and nothing after destroy() clears
    // them.
    if (instance != null && screenGraphics != null) {
      instance.render(screenGraphics);
      instance.flushGraphics();
    } 
  }
  
  public static final void buildSinTable() {
    sinTable = new int[256];
    // 205887 is PI in 16.16 fixed point
    for (int i = 0; i < 256; i++)
      sinTable[i] = GameUtil.fixedSin((int)(((i * 205887) << 1) / 256L)); 
  }
  
  public final void render(Graphics g) {
    String text;
    g.setClip(0, 0, screenWidth, screenHeight);
    if (transitioning) {
      // The band grows from the vertical center; everything outside it keeps the previous frame's
      // pixels.
      int height = screenHeight * GameUtil.easeCurve(transitionStep) >> 8;
      g.setColor(GameUtil.blendColor(transitionFromColor, transitionToColor, transitionStep));
      g.fillRect(0, screenHeight - height >> 1, screenWidth, height);
    } else {
      switch (state) {
        case 1:
          g.setColor(0);
          g.fillRect(0, 0, screenWidth, screenHeight);
          break;
        case 2:
          // State 2 clears the screen only when showOverlay is set and draws its text once per
          // running flag, so both persist in the canvas buffer without being redrawn.
          if (ResourceFile.showOverlay) {
            ResourceFile.showOverlay = false;
            g.setColor(0);
            g.fillRect(0, 0, screenWidth, screenHeight);
          } 
          if (ResourceFile.running && 
            (text = LocalizedStrings.getString(1)) != null && GameUtil.fontSets != null) {
            ResourceFile.running = false;
            GameUtil.setMode(129);
            int textWidth = GameUtil.measureWidth(text);
            // Text sits at 144/256 of the screen height less one and a half font heights; on a
            // 320-pixel screen with a 16-pixel font, 180 - 24 = 156.
            int textY = (screenHeight * 144 >> 8) - (GameUtil.getFontHeight() * 384 >> 8);
            GameUtil.drawText(g, screenWidth - textWidth >> 1, textY, text);
          } 
          if (ResourceFile.progressEnabled) {
            int barX = screenWidth - 100 >> 1;
            int barY;
            // The bar sits at 240/256 of the height when savedMode is 3, else at 144/256, the same
            // line the text is measured from.
            if (ResourceFile.savedMode == 3) {
              barY = screenHeight * 240 >> 8;
            } else {
              barY = screenHeight * 144 >> 8;
            } 
            // progress >> 8 is capped at 256 and mapped onto 100 pixels: a progress of 32768 gives
            // 128, filling 50 pixels.
            int progress = ResourceFile.progress >> 8;
            progress = (progress > 256) ? 256 : progress;
            g.setColor(6622477);
            g.fillRect(barX, barY, 100, 6);
            g.setColor(15539742);
            g.fillRect(barX, barY, progress * 100 >> 8, 6);
            g.setColor(1574149);
            g.drawRect(barX, barY, 100, 6);
          } 
          break;
        case 5:
          g.setColor(0);
          g.fillRect(0, 0, screenWidth, screenHeight);
          // Painted centered in screen pixels with the same sprite frame the sparks trace.
          if (splashSprite != null && splashFrame < splashSprite.frameCount) {
            short[] frameBounds = splashSprite.getFrameBounds(splashFrame + 1);
            splashSprite.paint(g, screenWidth - frameBounds[2] >> 1, screenHeight - frameBounds[3] >> 1, splashFrame + 1, false);
          } 
          if (sparks != null)
            sparks.draw(g); 
          if (debris != null)
            debris.draw(g); 
          break;
        case 3:
          if (!menuHidden)
            MenuScreen.paintScreen(g); 
          break;
        case 4:
          GameFlow.paint(g);
          MenuScreen.paintScreen(g);
          break;
      } 
      // Timings come from the previous loop iteration, stacked upward from the bottom edge.
      if (showDebugInfo) {
        g.setClip(0, 0, screenWidth, screenHeight);
        Font font = GameUtil.createFont(0);
        g.setFont(font);
        g.setColor(16777215);
        g.drawString("All: " + totalTime, 0, screenHeight - font.getHeight(), Graphics.TOP | Graphics.LEFT);
        g.drawString("Upd: " + updateTime, 0, screenHeight - font.getHeight() * 2, Graphics.TOP | Graphics.LEFT);
        g.drawString("Pai: " + paintTime, 0, screenHeight - font.getHeight() * 3, Graphics.TOP | Graphics.LEFT);
      } 
    } 
  }
  
  public final void showNotify() {
    System.out.println("KManager.showNotify()");
    // Requeues a looping sound that pause() stopped.
    resume();
  }
  
  public final boolean init() {
    try {
      // run() later sets the state to 1 itself; state 0 has no update or render code.
      state = nextState = 0;
      buildSinTable();
      display = Display.getDisplay(Main.midlet);
      enumerateLevels();
      return true;
    } catch (Exception exception) {
      Main.logError(exception.toString(), exception);
      return false;
    } 
  }
  
  public final void destroy() {
    // Unloads menu and level regardless of which state was active when the loop ended.
    MenuScreen.iconSprite = null;
    MenuScreen.unload();
    GameFlow.unloadLevel();
    instance = null;
    screenGraphics = null;
  }
  
  public final void hideNotify() {
    System.out.println("KManager.hideNotify()");
    pause();
  }
  
  public static final void enumerateLevels() {
    levelCount = 0;
    levelCounts = new int[3];
    for (int i = 0; i < levelCounts.length; i++) {
      int level;
      boolean found = true;
      // Counts level<i>-<level> from 0 and stops at the first missing one, so later levels after a
      // gap are ignored. levelCount is the total over all three groups.
      for (level = 0; found; level++) {
        System.out.println("KManager.enumerateLevels(): Exists - level" + i + "-" + level);
        if (ResourceFile.resourceExists("level" + i + "-" + level)) {
          System.out.println("KManager.enumerateLevels(): Yes it does!");
          levelCounts[i] = levelCounts[i] + 1;
          levelCount++;
          continue;
        } 
        found = false;
      } 
    } 
  }
  
  public final void run() throws Exception {
    // Makes frameDelta 0 on the first frame instead of the time since zero.
    boolean firstFrame = true;
    try {
      Thread.sleep(200L);
    } catch (Exception exception) {}
    try {
      screenGraphics = getGraphics();
      screenWidth = getWidth();
      screenHeight = getHeight();
      // state and nextState start equal, so the first update() runs the loading code at once
      // without a switch.
      state = 1;
      nextState = 1;
      boolean visible = false;
      boolean pauseSeen = false;
      do {
        // frameDelta ends as this frame's start minus the previous one: -previous + current.
        frameDelta = -lastFrameTime;
        lastFrameTime = System.currentTimeMillis();
        if (!firstFrame) {
          frameDelta += lastFrameTime;
        } else {
          frameDelta = 0L;
          firstFrame = false;
        } 
        // Consumes the flag set by pause(); once any pause is seen, loss of visibility no longer
        // calls pause() from here.
        if (paused) {
          paused = false;
          pauseSeen = true;
        } 
        // visible gates update() and painting; it turns true as soon as the canvas is shown.
        if (!pauseSeen && !isShown() && visible) {
          visible = false;
          System.out.println("KManager.main() - isShown");
          pause();
        } else if (isShown() && !visible) {
          visible = true;
        } 
        long frameStart = System.currentTimeMillis();
        GameUtil.updateKeys();
        long updateStart = System.currentTimeMillis();
        if (visible)
          update(); 
        // limit how often queued sounds may start
        if (queuedSound != -1) {
          // More than 10 frames must pass since the last started sound, about half a second; a
          // request arriving sooner is discarded, not kept.
          if (frameCounter - lastSoundFrame > 10) {
            lastSoundFrame = frameCounter;
            startPlayer(queuedSound, queuedLoop, queuedSoundFlag);
          } 
          queuedSound = -1;
        } 
        long paintStart = System.currentTimeMillis();
        if (visible)
          flushFrame(); 
        long frameEnd = System.currentTimeMillis();
        paintTime = frameEnd - paintStart;
        updateTime = paintStart - updateStart;
        totalTime = frameEnd - frameStart;
        try {
          // Sleeps the rest of the 50 ms frame but at least 5 ms: a 20 ms frame sleeps 30, a 48 ms
          // frame sleeps 5.
          Thread.sleep((totalTime < (frameDuration - 5)) ? (frameDuration - totalTime) : 5L);
        } catch (Exception exception) {}
      } while (state != 6);
      destroy();
    } catch (Exception exception) {
      Main.logError("destroy: " + exception, exception);
      exception.printStackTrace();
    } 
  }
  
  public final void keyPressed(int keyCode) {
    GameUtil.pressKey(keyCode);
  }
  
  public final void keyReleased(int keyCode) {
    GameUtil.releaseKey(keyCode);
  }
  
  public static final void pause() {
    paused = true;
    System.out.println("KManager.setPaused()");
    stopCurrentPlayer();
    // The game is told to pause in every state except the menu state 3.
    if (state != 3)
      GameFlow.setPaused(true); 
  }
  
  public static final void resume() {
    // Only a looping sound is resumed; a one-shot sound stays stopped.
    if (currentSoundLoops && currentSound >= 0)
      queueSound(currentSound, true, true); 
  }
  
  public static final void releaseAllPlayers() {
    if (players != null) {
      // Stops and forgets the playing player before the array slots are closed.
      stopCurrentPlayer();
      for (int index = 0; index < players.length; index++) {
        if (players[index] != null) {
          players[index].deallocate();
          players[index].close();
          players[index] = null;
        } 
      } 
      players = null;
    } 
  }
  
  public static final void stopCurrentPlayer() {
    try {
      System.out.println("KManager.stopCurrentPlayer()");
      if (currentPlayer != null) {
        currentPlayer.stop();
        // Waits for the stop with at most 200 yields, then deallocates without closing, so the
        // same player can be started again from players.
        for (int tries = 0; tries < 200 && currentPlayer.getState() == Player.STARTED; tries++) 
          Thread.yield(); 
        currentPlayer.deallocate();
      } 
    } catch (Exception exception) {}
    // Cleared even when stopping threw.
    currentPlayer = null;
  }
  
  public static final boolean isPlayerActive() {
    return (currentPlayer != null && currentPlayer.getState() == Player.STARTED);
  }
  
  public static final void stopVibrate() {
    if (ResourceFile.flags[1])
      display.vibrate(0); 
  }
  
}
