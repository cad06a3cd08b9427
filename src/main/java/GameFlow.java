/*
 * Runs the game's top level as a state machine in gameState, where 0 runs the scene, 1 and 2 run
 * two terminal mini games and 3 shows a menu or message overlay, with a curtain fade drawn over
 * all of them. Callers ask for a new state by writing nextState, and update adopts it on its next
 * call, while previousState remembers where a pause or message returns to. initGame opens the
 * generic archive and the first level, loadLevel maps a global level number to a world archive and
 * map, and unloadLevel releases both. setScene prepares a mini game, updateMiniGame runs its
 * per-frame logic and paintHud draws it, with updateEgg and paintEgg running a paddle game that is
 * reached from the code mini game.
 */
import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;

public final class GameFlow
{
    /**
     * Indexed by currentWorldIndex in loadLevel, so it needs one entry for each of the three
     * worlds that the loop there scans.
     */
    private static final String worldPakFiles[] = {
        "world1.pak", "world2.pak", "world3.pak"
    };
    private static final int startKeyCombo[] = {
        9, 1, 1
    };
    private static final int confirmKeyCombo[] = {
        6, 6, 6, 4
    };
    /**
     * Once set, every update call starts the screen transition; it is set after the last level is
     * finished.
     */
    public static boolean exitRequested;
    public static boolean gameCompleted;
    /**
     * 0 runs the scene, 1 and 2 run the mini games that setScene prepares with the same number,
     * and 3 is the menu or message overlay.
     */
    public static int gameState;
    /**
     * Requested state. update copies it into gameState on its next call, and only a return to 0
     * from the overlay waits until MenuScreen.fadeLevel reaches 0.
     */
    public static int nextState;
    /**
     * State the overlay returns to when setPaused(false) runs. It is saved only on entering state
     * 3 from another state, so a second pause keeps the original.
     */
    public static int previousState;
    public static int messageTitleId;
    public static int messageTextId;
    public static SceneNode terminal;
    /**
     * fadeAlpha steps 18 per update toward fadeTarget and stays within 0..256. At 256 the curtain
     * is fully closed and paint skips the scene; at 0 no curtain is drawn.
     */
    public static int fadeTarget;
    public static int fadeAlpha;
    /**
     * Global level number across all worlds; loadLevel splits it into currentWorldIndex and
     * currentLevelInWorld.
     */
    public static int currentLevel;
    /**
     * Row used in timeLimits, targetCounts and hackTimeBudgets for the page mini game. Each
     * setScene(2) raises it by one, stopping at 3.
     */
    public static int difficulty;
    public static int loadingLevelProgress;
    private static int textLinesBuffer[];
    private static int pageWidth;
    private static int pageHeight;
    /**
     * Frame 1 is the page and frame 2 the overlay for matched progress; its offsets list the spots
     * a target can mark. When the archive has no M0 entry it is null and the page is not drawn.
     */
    private static Sprite currentPage;
    /**
     * Grows 16 per frame up to 256, and the page shows only once this passes 128.
     */
    private static int revealAmount;
    /**
     * Frame counter shared by the page game's stages: it counts up in the text stages and counts
     * down the time left on the current target in stage 1.
     */
    private static int waitFrames;
    private static int lockTime;
    private static int hackTimeLeft;
    /**
     * Offset index of the previous target, kept so two targets in a row never use the same spot;
     * -1 before the first target.
     */
    private static int lastPageIndex;
    private static int pageX;
    private static int pageY;
    private static int targetDigit;
    private static int stampX;
    private static int stampY;
    private static int targetGlyphs[];
    /**
     * Key code seen on the last frame the stamp box was full, so a code still reported on later
     * frames is not taken again; reset to -1 with each new target.
     */
    private static int lastKey;
    private static int matchedCount;
    private static int targetCount;
    /**
     * Progress in 256ths that eases toward matchedCount/targetCount; reaching exactly 256 ends
     * stage 1.
     */
    private static int matchProgress;
    /**
     * Refilled with random values on every page-game frame and shown for unmatched rows, so those
     * rows keep changing.
     */
    private static int sprayedDigits[] = new int[4];
    /**
     * Page-game stage: 0 intro text, 1 matching, 2 success text, 3 finish, 4 and 5 time-out texts,
     * 6 level restart.
     */
    private static int stage;
    /**
     * Frames left of the highlight that shrinks onto a matched spot; it is drawn steadily above 10
     * and blinks below that.
     */
    private static int flashFrames;
    /**
     * Filled once per setScene(2); matched rows show their fixed values from here.
     */
    private static int randomSeeds[] = new int[4];
    /**
     * Entries 0-1 hold the digit label's position and 2-3 the target spot on the page, and both
     * pairs go to GameUtil.drawEdges. Entry 4 grows by 32 per frame, and keys count only once it
     * is capped at 256.
     */
    private static int stampBox[] = new int[5];
    /**
     * Starts as the whole play area and moves 80/256 of the way toward highlightTarget each frame;
     * the target is a 4 by 4 box around the matched spot.
     */
    private static int highlightRect[] = new int[4];
    private static int highlightTarget[] = new int[4];
    /**
     * Multiplied by 20 to give hackTimeLeft in frames; indexed by difficulty, like the two tables
     * below.
     */
    private static int hackTimeBudgets[] = {
        30, 20, 20, 15
    };
    /**
     * Number of spots to match; 16 fills two on-screen columns of eight rows each.
     */
    private static int targetCounts[] = {
        8, 8, 16, 16
    };
    /**
     * Frames each target lasts (lockTime); its length also caps difficulty.
     */
    private static int timeLimits[] = {
        40, 30, 25, 20
    };
    /**
     * 12 pixels per code digit minus the 2-pixel gap after the last digit, e.g. 34 for three
     * digits.
     */
    private static int boxWidth;
    /**
     * Counts the ball leaving past the computer paddle on the right, and five such exits end the
     * paddle game as a success. eggLeftHits counts exits on the left, where five end it as a
     * failure.
     */
    private static int eggRightHits;
    private static int eggLeftHits;
    /**
     * Frames the ball stays still after each serve.
     */
    private static int eggDelay;
    /**
     * Half the field's width and height in 8.8 fixed point, the same units as the ball and paddle
     * positions, which are measured from the play area's center.
     */
    private static int eggLimitX;
    private static int eggLimitY;
    private static int eggX;
    private static int eggY;
    private static int eggVelX;
    private static int eggVelY;
    private static int eggPrevX;
    /**
     * X of the player's paddle face, 4096 (16 pixels) in from the left edge; eggMaxX mirrors it on
     * the right for the computer paddle.
     */
    private static int eggMinX;
    private static int playerPaddleY;
    private static int eggMaxX;
    private static int aiPaddleY;
    /**
     * Frames left to type the code once the reveal ends, starting at 100; displayed through
     * GameUtil.packTime.
     */
    private static int miniGameTimeLeft;
    /**
     * Plain code number below 10 to the power hackDigits. hackValueEncoded is this number passed
     * through GameUtil.packDigits, the form that typed input, one digit per 4 bits, is compared
     * against.
     */
    private static int hackValue;
    private static int hackValueEncoded;
    private static int hackDigits;
    /**
     * Glyphs that prefix the input line; hintWidth places the typed digits after them.
     */
    private static int hintText[];
    private static int hintWidth;
    private static int messageText[];
    private static int messageTextBuffer[];
    private static int inputPrompt[];
    private static int inputPromptBuffer[];
    /**
     * Last argument to drawWrapped for the input prompt, where other calls pass
     * messageText.length. It rises by one per painted frame, capped at 256.
     */
    private static int promptReveal;
    /**
     * Number of typed digits (at most 6); inputValue holds them at 4 bits each, newest in the
     * lowest bits.
     */
    private static int inputDigitCount;
    private static int inputValue;
    /**
     * Code-game stage: 0 intro text, 1 reveal then input, 2 success text, 3 finish, 4 failure
     * text, 5 leave, 6 paddle game.
     */
    private static int miniStage;
    /**
     * Counts down in text stages 0, 2 and 4. Starting from 30, a stage lasts 31 frames, and its
     * text blinks once the timer is 20 or less.
     */
    private static int stageTimer;
    /**
     * The low 4 bits give the digit being revealed and bit 0x80 marks its lock-in phase; once the
     * low bits reach hackDigits the reveal is over.
     */
    private static int barPhase;
    private static int barTicks;
    private static int barPeriod;
    /**
     * Digits shown in the code box during the reveal: new random digits 0..7 every frame, except
     * that the digit being locked in shows its true value.
     */
    private static int entryValue;
    /**
     * One nibble of 7 per code digit, e.g. 0x777 for three digits, which limits entryValue's
     * random digits to 0..7.
     */
    private static int entryMask;
    private static int boxX;
    private static int boxY;
    /**
     * Drawn during lock-in. It starts as the whole play area and closes 80/256 of the way per
     * frame onto lockTargetRect, the 10 by 10 cell of the digit being revealed.
     */
    private static int lockRect[] = new int[4];
    private static int lockTargetRect[] = new int[4];
    /**
     * Frames of each reveal wait, indexed by the low two bits of terminal attribute 5; the lock-in
     * phase lasts twice as long.
     */
    private static int barPeriods[] = {
        20, 15, 10, 8
    };
    /**
     * Resources of the loaded world; they are replaced only when the world changes.
     */
    private static ResourceFile worldArchive;
    private static ResourceFile gameArchive;
    /**
     * -1 means no world is loaded, which makes the next loadLevel load one.
     */
    public static int loadedWorldIndex = -1;
    public static int currentLevelInWorld = 0;
    public static int currentWorldIndex = 0;
    /**
     * Selects what paintHud draws: 1 or 2 for a mini game, or -1 for none.
     */
    private static int sceneId;
    /**
     * Panel opening progress, 16 per frame up to 256; a mini game's logic starts only at 256.
     */
    private static int fadeProgress;
    /**
     * Size of the centered panel that paintHud clips to; its width grows first, then its height.
     */
    private static int panelWidth;
    private static int panelHeight;
    private static int topMargin;
    private static int playAreaHeight;
    /**
     * Gradient colors the panel settles on after blending in from white.
     */
    private static int fadeColorStart;
    private static int fadeColorEnd;
    /**
     * Glyphs of the page game's current text; textLinesBuffer holds their wrapped lines.
     */
    private static int textWords[];
    // Entering this code in the hacking mini game starts the hidden paddle game
    private static final int secretCode = GameUtil.packDigits(310173);

    /**
     * Must run before loadLevel because it opens gameArchive, which loadLevel passes to
     * Scene.loadResources. The first level opens behind a closed curtain (fadeAlpha 256) that
     * update then fades out toward 0.
     */
    public static final void initGame()
        throws Exception
    {
        exitRequested = false;
        gameCompleted = false;
        messageTextId = -1;
        gameState = 0;
        nextState = 0;
        previousState = 0;
        Scene.setViewport(0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
        // loadLevel skips its own begin while this session is active and ends it with endProgress.
        ResourceFile.begin(3, true, true, true);
        DataInputStream in = ResourceFile.openResource("gameGeneric.pak");
        gameArchive = new ResourceFile(in, false);
        ResourceFile.closeStream(in);
        GameScreen.loadPlayers(gameArchive);
        loadLevel(currentLevel);
        fadeAlpha = 256;
        fadeTarget = 0;
        sceneId = -1;
        // The play area is 144/256 of the screen height and centered vertically; e.g. a 320-pixel
        // screen gives 180 pixels with a top margin of 70.
        playAreaHeight = GameScreen.screenHeight * 144 >> 8;
        topMargin = GameScreen.screenHeight - playAreaHeight >> 1;
        GameUtil.recording = false;
    }

    /**
     * Splits the global level number by subtracting each world's level count until the number
     * fits; e.g. with 10 levels in world 0, level 12 becomes world 1, level 2. A level beyond
     * every world leaves the previous world and level unchanged. World resources reload only when
     * the world differs from loadedWorldIndex, while the map is read and the game saved on every
     * call.
     */
    public static final void loadLevel(int level)
    {
        currentLevel = level;
        for(int world = 0; world < 3; world++)
        {
            if(level < GameScreen.levelCounts[world])
            {
                currentLevelInWorld = level;
                currentWorldIndex = world;
                break;
            }
            level -= GameScreen.levelCounts[world];
        }

        if(loadedWorldIndex != currentWorldIndex)
        {
            // The old scene and archive are released first, so only one world archive is held at a
            // time.
            Scene.unload();
            if(worldArchive != null)
            {
                worldArchive.dispose();
                worldArchive = null;
            }
            loadedWorldIndex = currentWorldIndex;
            // A session may still be open from initGame; otherwise this one opens it for the
            // endProgress below.
            if(!ResourceFile.active)
                ResourceFile.begin(2, true, true, true);
            DataInputStream in = ResourceFile.openResource(worldPakFiles[currentWorldIndex]);
            worldArchive = new ResourceFile(in, false);
            ResourceFile.closeStream(in);
            Scene.loadResources(gameArchive, worldArchive);
        }
        // Map resource named from the world and the level within it, e.g. "level1-2".
        DataInputStream in = ResourceFile.openResource("level" + currentWorldIndex + "-" + currentLevelInWorld);
        Scene.loadMap(in);
        ResourceFile.closeStream(in);
        ResourceFile.writeSaveGame();
        ResourceFile.endProgress();
    }

    /**
     * Does nothing while the overlay is already up, so previousState keeps the state to return to.
     * The ids stay set after the message closes, which makes setPaused choose menu 1 until a
     * restart or level change clears messageTextId.
     */
    public static final void showMessage(int titleId, int textId)
    {
        if(gameState != 3)
        {
            previousState = gameState;
            gameState = 3;
            nextState = 3;
            messageTitleId = titleId;
            messageTextId = textId;
            MenuScreen.switchMenu(7, false);
            GameUtil.resetKeys();
        }
    }

    /**
     * Draws the current state unless the curtain is fully closed, and then the curtain: black
     * 4-pixel rows that alternately grow from the left and right edges to a width set by
     * GameUtil.easeCurve(fadeAlpha). In the overlay state the scene stays visible, with the mini
     * game panel drawn on top if the overlay was opened from one.
     */
    public static final void paint(Graphics g)
    {
        g.setClip(0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
        if(fadeAlpha != 256)
            switch(gameState)
            {
            case 0:
                Scene.draw(g);
                break;

            case 3:
                Scene.draw(g);
                if(previousState == 1 || previousState == 2)
                    paintHud(g);
                break;

            case 1:
            case 2:
                paintHud(g);
                break;
            }
        if(fadeAlpha == 0)
            return;
        int width = GameUtil.easeCurve(fadeAlpha) * GameScreen.screenWidth >> 8;
        int row = 0;
        int flip = 0;
        g.setColor(0);
        for(; row < GameScreen.screenHeight; row += 4)
        {
            if((flip & 1) == 0)
                g.fillRect(0, row, width, 4);
            else
                g.fillRect(GameScreen.screenWidth - width, row, width, 4);
            flip++;
        }

    }

    /**
     * Pausing enters state 3 and saves the state to return to, showing menu 1 when messageTextId
     * is set and menu 2 otherwise. If the overlay is already up, it only reselects the menu,
     * unless menu 1 is showing. Unpausing only requests previousState, which update applies once
     * the menu has faded.
     */
    public static final void setPaused(boolean paused)
    {
        if(paused)
        {
            GameUtil.recording = true;
            if(gameState != 3)
            {
                previousState = gameState;
                gameState = 3;
                nextState = 3;
                if(messageTextId != -1)
                    MenuScreen.switchMenu(1, false);
                else
                    MenuScreen.switchMenu(2, false);
                GameUtil.resetKeys();
            } else
            if(MenuScreen.getCurrentMenu() != 1)
            {
                if(messageTextId != -1)
                    MenuScreen.switchMenu(1, false);
                else
                    MenuScreen.switchMenu(2, false);
                GameUtil.resetKeys();
            }
        } else
        {
            GameUtil.recording = false;
            if(gameState == 3)
                nextState = previousState;
        }
    }

    /**
     * Restarts the current map without touching the world archive and without writing a save,
     * unlike loadLevel.
     */
    public static final void reloadLevel()
    {
        Scene.releaseActors();
        DataInputStream in = ResourceFile.openResource("level" + currentWorldIndex + "-" + currentLevelInWorld);
        Scene.loadMap(in);
        ResourceFile.closeStream(in);
    }

    /**
     * Prepares mini game 1 (code entry) or 2 (page matching) and requests the state with the same
     * number. Scene 0 requests state 0 and clears sceneId so that paintHud draws no mini game.
     * Both games start with fadeProgress 0 and an empty panel, which updateMiniGame then opens.
     */
    public static final void setScene(int scene)
    {
        switch(scene)
        {
        default:
            break;

        case 1:
            fadeProgress = 0;
            panelHeight = 0;
            panelWidth = 0;
            fadeColorStart = 0x641818;
            fadeColorEnd = 0x762020;
            GameUtil.allocRowColors(playAreaHeight);
            sceneId = scene;
            inputValue = 0;
            inputDigitCount = 0;
            miniStage = 0;
            stageTimer = 30;
            promptReveal = 0;
            GameUtil.setMode(129);
            inputPrompt = GameUtil.toGlyphCodes(LocalizedStrings.getString(59));
            inputPromptBuffer = GameUtil.wrapLines(LocalizedStrings.getString(59), GameScreen.screenWidth);
            GameUtil.setMode(128);
            messageText = GameUtil.toGlyphCodes(LocalizedStrings.getString(55));
            messageTextBuffer = GameUtil.wrapGlyphs(messageText, LocalizedStrings.getString(55), GameScreen.screenWidth);
            hintText = GameUtil.toGlyphCodes("/:");
            hintWidth = GameUtil.totalWidth(hintText);
            System.out.println("KGame.setState(): sceneNodeTerminal.variables[SceneNode.V_PROP1]=" + terminal.attributes[4]);
            System.out.println("KGame.setState(): sceneNodeTerminal.variables[SceneNode.V_PROP2]=" + terminal.attributes[5]);
            // Code length comes from terminal attribute 4 and is clamped to 3..6 below.
            hackDigits = terminal.attributes[4];
            System.out.println("KGame.setState(): hackingValueNumDecimals=" + hackDigits);
            if(hackDigits < 3)
                hackDigits = 3;
            if(hackDigits > 6)
                hackDigits = 6;
            System.out.println("KGame.setState(): hackingValueNumDecimals=" + hackDigits);
            int limit = 1;
            entryMask = 0;
            // For three digits the loop yields entryMask 0x7, 0x77, 0x777 and limit 10, 100, 1000.
            for(int digit = 0; digit < hackDigits; digit++)
            {
                entryMask = entryMask << 4 | 7;
                limit = digit != 0 ? 10 * limit : 10;
            }

            System.out.println("KGame.setState(): value=" + limit);
            // The code is derived from the level seed and the terminal, then the shared generator is reseeded
            int savedRandom = Main.random.nextInt();
            Main.random.setSeed(Scene.randomSeed + terminal.attributes[7]);
            // The mask keeps the value nonnegative, so the remainder lies in 0..limit-1.
            hackValue = (Main.random.nextInt() & 0x7ffffff) % limit;
            Main.random.setSeed(savedRandom);
            // Keep the generated code from matching the secret code
            if(hackValue == 310173)
                hackValue++;
            hackValueEncoded = GameUtil.packDigits(hackValue);
            miniGameTimeLeft = 100;
            barPhase = 0;
            barPeriod = barPeriods[terminal.attributes[5] & 3];
            barTicks = barPeriod;
            boxWidth = 12 * hackDigits - 2;
            // Centers the code box horizontally; boxY puts it one font height above the play
            // area's middle.
            boxX = GameScreen.screenWidth - boxWidth >> 1;
            boxY = topMargin + (playAreaHeight >> 1) - GameUtil.getFontHeight();
            System.out.println("KGame.setState(): hackingValue   =" + hackValue);
            System.out.println("KGame.setState(): hackingValueDec=" + hackValueEncoded);
            break;

        case 0:
            sceneId = -1;
            break;

        case 2:
            fadeProgress = 0;
            panelHeight = 0;
            panelWidth = 0;
            fadeColorStart = 0x641818;
            fadeColorEnd = 0x762020;
            GameUtil.allocRowColors(playAreaHeight);
            // The page sprite and its size are read here, and pageX places the page 1.5 page
            // widths left of the right screen edge.
            currentPage = (Sprite)gameArchive.getEntry("M0");
            if(currentPage != null)
            {
                pageWidth = currentPage.getFrameWidth(1);
                pageHeight = currentPage.getFrameHeight(1);
                pageY = topMargin + (playAreaHeight - pageHeight >> 1) + 10;
                pageX = GameScreen.screenWidth - (pageWidth * 384 >> 8);
            }
            revealAmount = 0;
            matchedCount = 0;
            targetCount = targetCounts[difficulty];
            lockTime = timeLimits[difficulty];
            hackTimeLeft = hackTimeBudgets[difficulty] * 20;
            matchProgress = 0;
            stage = 0;
            waitFrames = 0;
            lastPageIndex = -1;
            GameUtil.setMode(128);
            textWords = GameUtil.toGlyphCodes(LocalizedStrings.getString(50));
            textLinesBuffer = GameUtil.wrapGlyphs(textWords, LocalizedStrings.getString(50), GameScreen.screenWidth);
            // These fixed values are what matched rows show for the rest of this page game.
            for(int idx = 0; idx < randomSeeds.length; idx++)
                randomSeeds[idx] = Main.random.nextInt();

            sceneId = scene;
            // Raised after the tables are read, so the next page game uses the next row; e.g. the
            // first game gets 8 targets, 40 frames each and 600 frames in total, and the second 8,
            // 30 and 400.
            difficulty++;
            if(difficulty >= timeLimits.length)
                difficulty = timeLimits.length - 1;
            break;
        }
        nextState = scene;
    }

    /**
     * Draws the active mini game inside a centered panel of panelWidth by panelHeight, at least 1
     * pixel tall, with white lines just above and below it. The choice follows sceneId and the
     * game's own stage, not gameState, so the overlay can show it too. Code-game stages 3 and 5
     * draw nothing and request state 0 from here, on every painted frame until update switches.
     */
    private static void paintHud(Graphics g)
    {
        int barHeight = panelHeight != 0 ? panelHeight : 1;
        int barLeft = GameScreen.screenWidth - panelWidth >> 1;
        int barTop = GameScreen.screenHeight - barHeight >> 1;
        // The clip reaches one pixel past the panel on each side so the two border lines are
        // drawn.
        g.setClip(barLeft, barTop - 1, panelWidth, barHeight + 2);
        GameUtil.fillGradient(g, topMargin, playAreaHeight);
        g.setColor(0xffffff);
        g.drawLine(0, barTop - 1, GameScreen.screenWidth, barTop - 1);
        g.drawLine(0, barTop + barHeight, GameScreen.screenWidth, barTop + barHeight);
        switch(sceneId)
        {
        case 1:
            switch(miniStage)
            {
            case 0:
            case 2:
            case 4:
                // Text stays steady while stageTimer is above 20 and then blinks with bit 1 of the
                // frame counter.
                if(stageTimer > 20 || (GameScreen.frameCounter & 2) == 0)
                {
                    GameUtil.setMode(128);
                    int titleY = topMargin + (playAreaHeight - GameUtil.getFontHeight() >> 1);
                    GameUtil.drawWrapped(g, messageText, messageTextBuffer, 0, titleY, GameScreen.screenWidth, GameScreen.screenHeight, 0, 1, true, messageText.length);
                }
                // Success and failure stages also show the typed code, blinking with bit 2 of the
                // frame counter.
                if(miniStage != 0)
                {
                    GameUtil.setMode(128);
                    int promptY = topMargin + playAreaHeight - (GameUtil.getFontHeight() << 1);
                    GameUtil.drawGlyphs(g, 10, promptY, hintText);
                    int promptX = 10 + (hintWidth + 5);
                    if(inputDigitCount > 0 && (GameScreen.frameCounter & 4) != 0)
                    {
                        GameUtil.buildNumber(inputValue, inputDigitCount, false);
                        GameUtil.drawBuffer(g, promptX, promptY);
                    }
                }
                break;

            case 1:
                // While Scene.cheatMode is set, the full code is drawn at the top. The second key
                // sequence in the menu state toggles that flag.
                if(Scene.cheatMode)
                {
                    GameUtil.setMode(129);
                    GameUtil.buildNumber(hackValueEncoded, hackDigits, false);
                    GameUtil.drawBuffer(g, 10, topMargin + 30);
                }
                // Low bits below hackDigits mean the reveal is still running; after that the input
                // line and the countdown are shown.
                if((barPhase & 0xf) < hackDigits)
                {
                    GameUtil.setMode(129);
                    if((GameScreen.frameCounter & 4) != 0)
                        GameUtil.drawWrapped(g, messageText, messageTextBuffer, 0, boxY - GameUtil.measureHeight(messageTextBuffer, 1), GameScreen.screenWidth, GameScreen.screenHeight, 0, 1, true, messageText.length);
                    GameUtil.setMode(128);
                    GameUtil.buildNumber(entryValue, hackDigits, false);
                    GameUtil.drawNumber(g, boxX, boxY);
                    // Only during the lock-in phase, and blinking during its last 10 ticks.
                    if((barPhase & 0x80) != 0 && (barTicks > 10 || (GameScreen.frameCounter & 2) == 0))
                        g.drawRect(lockRect[0], lockRect[1], lockRect[2] - lockRect[0], lockRect[3] - lockRect[1]);
                } else
                {
                    GameUtil.setMode(128);
                    int promptY = topMargin + playAreaHeight - (GameUtil.getFontHeight() << 1);
                    GameUtil.drawGlyphs(g, 10, promptY, hintText);
                    int promptX = 10 + (hintWidth + 5);
                    if(inputDigitCount > 0)
                    {
                        GameUtil.buildNumber(inputValue, inputDigitCount, false);
                        GameUtil.drawBuffer(g, promptX, promptY);
                        // Moves the cursor past the typed digits.
                        promptX += GameUtil.sumWidths(GameUtil.lineBuffer, inputDigitCount);
                    }
                    // The cursor blinks only while the code game itself is running, not under the
                    // overlay.
                    if((GameScreen.frameCounter & 2) == 0 && gameState == 1)
                    {
                        g.setColor(0xffffff);
                        g.fillRect(promptX, promptY + 3, 6, 10);
                    }
                    GameUtil.setMode(129);
                    int glyphY = promptY - GameUtil.measureHeight(inputPromptBuffer, 1);
                    GameUtil.drawWrapped(g, inputPrompt, inputPromptBuffer, 10, glyphY, GameScreen.screenWidth, playAreaHeight, 0, 1, false, promptReveal);
                    if(promptReveal < 256)
                        promptReveal++;
                    int timeCode = GameUtil.packTime(miniGameTimeLeft);
                    GameUtil.setMode(128);
                    GameUtil.buildNumber(timeCode, 3, true);
                    GameUtil.drawBuffer(g, 20, topMargin + 10);
                }
                break;

            case 3:
                // On success the terminal's action runs, and bit 2 of Scene.dependencyFlags and
                // bit 26 of the player's flags are cleared before leaving.
                terminal.checkAction();
                Scene.dependencyFlags &= -5;
                Scene.player.flags &= 0xfbffffff;
                nextState = 0;
                break;

            case 5:
                nextState = 0;
                break;

            case 6:
                paintEgg(g);
                break;
            }
            break;

        case 2:
            switch(stage)
            {
            case 0:
            case 2:
            case 4:
            case 5:
                GameUtil.setMode(128);
                // Steady for the first 32 frames of a text stage, blinking after that.
                if((GameScreen.frameCounter & 2) == 0 || waitFrames < 32)
                {
                    int textY = topMargin + (playAreaHeight - GameUtil.measureHeight(textLinesBuffer, 1) >> 1) - 5;
                    GameUtil.drawWrapped(g, textWords, textLinesBuffer, 0, textY, GameScreen.screenWidth, GameScreen.screenHeight, 0, 1, true, waitFrames);
                }
                break;

            case 1:
                GameUtil.setMode(129);
                int lineStep = GameUtil.getFontHeight() - 2;
                int startY = topMargin + playAreaHeight - lineStep * 3;
                // Row digit&7 counts up from startY and column digit>>3 steps 25 pixels right, so
                // each column holds eight rows.
                for(int digit = 0; digit < targetCount; digit++)
                {
                    // Matched rows show fixed values from randomSeeds; the others use
                    // sprayedDigits, which change every frame.
                    int shown = digit < matchedCount ? randomSeeds[digit >> 2] >> ((digit & 3) << 2) : sprayedDigits[digit >> 2] >> ((digit & 3) << 2);
                    GameUtil.buildNumber(shown & 0x7777, 4, false);
                    GameUtil.drawBuffer(g, 10 + 25 * (digit >> 3), startY - lineStep * (digit & 7));
                }

                if(currentPage != null && revealAmount > 128)
                {
                    // The revealed band grows from the page's middle; e.g. revealAmount 192 gives
                    // (64 << 1) = 128, half the page height.
                    int revealH = pageHeight * (revealAmount - 128 << 1) >> 8;
                    int revealY = pageY + (pageHeight - revealH >> 1);
                    g.setClip(pageX, revealY, pageWidth, revealH);
                    currentPage.paint(g, pageX, pageY, 1, false);
                    int shadeH = pageHeight * matchProgress >> 8;
                    // clipRect intersects the reveal clip, so the second frame covers only the
                    // bottom matchProgress/256 of the visible page.
                    g.clipRect(pageX, pageY + pageHeight - shadeH, pageWidth, shadeH);
                    currentPage.paint(g, pageX, pageY, 2, false);
                    if(revealAmount < 256)
                    {
                        g.setColor(0xffffff);
                        g.drawLine(pageX, revealY + 1, pageX + pageWidth, revealY + 1);
                        g.drawLine(pageX, revealY + revealH - 1, pageX + pageWidth, revealY + revealH - 1);
                    }
                }
                // Restores the panel clip that the page drawing narrowed.
                g.setClip(barLeft, barTop - 1, panelWidth, barHeight + 2);
                // The digit label is hidden once every target is matched.
                if(targetGlyphs != null && matchedCount < targetCount)
                {
                    GameUtil.drawEdges(g, stampBox, false);
                    GameUtil.setMode(128);
                    GameUtil.drawGlyphs(g, stampX, stampY, targetGlyphs);
                }
                int timeCode = GameUtil.packTime(hackTimeLeft);
                GameUtil.setMode(128);
                GameUtil.buildNumber(timeCode, 3, true);
                GameUtil.drawBuffer(g, 20, topMargin + 10);
                break;
            }
            if(flashFrames > 0)
            {
                g.setColor(0xffffff);
                if(flashFrames > 10 || (GameScreen.frameCounter & 2) == 0)
                    g.drawRect(highlightRect[0], highlightRect[1], highlightRect[2] - highlightRect[0], highlightRect[3] - highlightRect[1]);
            }
            break;
        }
    }

    /**
     * Releases the scene and both archives. loadedWorldIndex -1 makes the next loadLevel reload
     * world resources, and initGame is what reopens gameArchive.
     */
    public static final void unloadLevel()
    {
        // A closed curtain keeps the frame flushed below from drawing the dropped scene.
        fadeAlpha = 256;
        Scene.unload();
        GameScreen.flushFrame();
        if(worldArchive != null)
        {
            worldArchive.dispose();
            worldArchive = null;
        }
        if(gameArchive != null)
        {
            currentPage = null;
            gameArchive.dispose();
            gameArchive = null;
        }
        hintText = null;
        messageText = null;
        messageTextBuffer = null;
        inputPrompt = null;
        inputPromptBuffer = null;
        loadedWorldIndex = -1;
    }

    /**
     * Positions are 8.8 fixed point from the play area's center, so >> 8 gives pixels. The
     * player's 3 by 16 paddle sits just left of eggMinX and the computer's just right of eggMaxX,
     * each centered on its Y. eggRightHits is drawn at the left and eggLeftHits at the right.
     */
    private static void paintEgg(Graphics g)
    {
        int halfWidth = GameScreen.screenWidth >> 1;
        int centerY = topMargin + (playAreaHeight >> 1);
        g.setColor(0xffffff);
        g.fillRect(halfWidth + (eggX >> 8) - 1, centerY + (eggY >> 8) - 1, 3, 3);
        g.fillRect(halfWidth + (eggMinX >> 8) - 3, centerY + (playerPaddleY >> 8) - 8, 3, 16);
        g.fillRect(halfWidth + (eggMaxX >> 8), centerY + (aiPaddleY >> 8) - 8, 3, 16);
        GameUtil.setMode(128);
        GameUtil.buildNumber(eggRightHits, 1, false);
        GameUtil.drawBuffer(g, 30, topMargin + 10);
        GameUtil.buildNumber(eggLeftHits, 1, false);
        GameUtil.drawBuffer(g, GameScreen.screenWidth - 42, topMargin + 10);
    }

    /**
     * Runs once per frame. A pending nextState is adopted first, and the state's own logic is
     * skipped for that frame. The exit transition and the curtain step run afterwards, unless
     * Scene.isFirstFrame is set.
     */
    public static final void update()
    {
        if(nextState != gameState)
        {
            if(nextState == 0)
            {
                if(MenuScreen.fadeLevel == 0 || gameState != 3)
                    gameState = nextState;
            } else
            {
                gameState = nextState;
            }
        } else
        {
            switch(gameState)
            {
            default:
                break;

            case 0:
                // A just-pressed key with mask 64 pauses, here and in the two mini game states.
                if(GameUtil.wasJustPressed(64))
                    setPaused(true);
                // Restart and checkpoint both close the curtain first (fadeTarget 256, clearing
                // messageTextId) and act only once fadeAlpha reaches 256, so the reload happens
                // behind a closed curtain before it reopens.
                if(Scene.restartRequested || Scene.checkpointReached)
                {
                    if(Scene.restartRequested)
                    {
                        if(fadeAlpha == 256)
                        {
                            reloadLevel();
                            fadeTarget = 0;
                            break;
                        }
                        messageTextId = -1;
                        fadeTarget = 256;
                        break;
                    }
                    if(fadeAlpha == 256)
                    {
                        // After the last level the save is reset to its defaults and written, and
                        // the game exits marked as completed.
                        if(currentLevel + 1 < GameScreen.levelCount)
                        {
                            loadLevel(currentLevel + 1);
                            fadeTarget = 0;
                        } else
                        {
                            ResourceFile.begin(1, true, false, false);
                            ResourceFile.tickProgress();
                            ResourceFile.restoreSaveGameDefaults();
                            ResourceFile.writeSaveGame();
                            ResourceFile.endProgress();
                            gameCompleted = true;
                            exitRequested = true;
                        }
                    } else
                    {
                        messageTextId = -1;
                        fadeTarget = 256;
                    }
                    break;
                }
                Scene.update();
                Scene.updateHud(false);
                break;

            case 1:
                if(GameUtil.wasJustPressed(64))
                    setPaused(true);
                updateMiniGame();
                break;

            case 2:
                if(GameUtil.wasJustPressed(64))
                    setPaused(true);
                updateMiniGame();
                break;

            case 3:
                // The overlay keeps the HUD updating with true while the scene itself is frozen.
                Scene.updateHud(true);
                // Saves progress and sets Scene.checkpointReached, which the play state handles like a
                // finished level.
                if(GameUtil.matchSequence(startKeyCombo))
                {
                    // Clears the input count so the matched sequence is not matched again.
                    GameUtil.inputCount = 0;
                    Scene.saveCheckpoint();
                    Scene.checkpointReached = true;
                    setPaused(false);
                    MenuScreen.switchMenu(0x8000, false);
                }
                if(GameUtil.matchSequence(confirmKeyCombo))
                {
                    GameUtil.inputCount = 0;
                    Scene.cheatMode = !Scene.cheatMode;
                    setPaused(false);
                    MenuScreen.switchMenu(0x8000, false);
                }
                break;
            }
        }
        if(exitRequested)
        {
            GameScreen.transitionFromColor = 0;
            GameScreen.transitionToColor = 0x641818;
            GameScreen.startTransition(3, true);
        }
        if(Scene.isFirstFrame)
            return;
        // E.g. opening from 256 to 0 takes 15 steps, the last one clamped from 4 to 0.
        if(fadeAlpha != fadeTarget)
        {
            if(fadeTarget == 0)
            {
                fadeAlpha -= 18;
                if(fadeAlpha < 0)
                    fadeAlpha = 0;
            } else
            {
                fadeAlpha += 18;
                if(fadeAlpha > 256)
                    fadeAlpha = 256;
            }
        }
    }

    /**
     * Runs for states 1 and 2: first the panel opening and the particles, then the current game's
     * logic. fadeProgress reaches 256 after 16 frames, and until then the gradient colors are
     * blended between white and the target colors by fadeProgress. The panel widens while
     * fadeProgress is at most 64 (four frames), then snaps to full width and closes 96/256 of its
     * remaining height gap per frame.
     */
    private static void updateMiniGame()
    {
        fadeProgress += 16;
        if(fadeProgress >= 256)
        {
            fadeProgress = 256;
            GameUtil.colorStart = fadeColorStart;
            GameUtil.colorEnd = fadeColorEnd;
        } else
        {
            GameUtil.colorStart = GameUtil.blendColor(0xffffff, fadeColorStart, fadeProgress);
            GameUtil.colorEnd = GameUtil.blendColor(0xffffff, fadeColorEnd, fadeProgress);
        }
        if(fadeProgress > 64)
        {
            panelHeight += (playAreaHeight - panelHeight) * 96 >> 8;
            panelWidth = GameScreen.screenWidth;
        } else
        {
            // E.g. on a 240-pixel screen the first step widens the panel from 0 to 150.
            panelWidth += (GameScreen.screenWidth - panelWidth) * 160 >> 8;
        }
        GameUtil.updateParticles();
        switch(gameState)
        {
        default:
            break;

        case 1:
            // Game logic starts only once the panel is fully open.
            if(fadeProgress == 256)
            {
                switch(miniStage)
                {
                case 0:
                case 2:
                case 4:
                    stageTimer--;
                    if(stageTimer < 0)
                    {
                        miniStage++;
                        // Only entering stage 1 swaps the text; stages 3 and 5 are left to
                        // paintHud.
                        if(miniStage == 1)
                        {
                            GameUtil.setMode(129);
                            messageText = GameUtil.toGlyphCodes(LocalizedStrings.getString(58));
                            messageTextBuffer = GameUtil.wrapGlyphs(messageText, LocalizedStrings.getString(58), GameScreen.screenWidth);
                        }
                    }
                    break;

                case 1:
                    // Reveal the code digit by digit before accepting input
                    if((barPhase & 0xf) < hackDigits)
                    {
                        // Keys pressed during the reveal are discarded.
                        GameUtil.lastKey = -1;
                        entryValue = Main.random.nextInt() & entryMask;
                        // Each digit waits barPeriod+1 frames and then locks in for 2*barPeriod+1
                        // frames; e.g. a period of 20 gives 21 and 41.
                        if(--barTicks < 0)
                            if((barPhase & 0x80) != 0)
                            {
                                barPhase = (barPhase & 0x7f) + 1;
                                barTicks = barPeriod;
                            } else
                            {
                                barTicks = barPeriod << 1;
                                barPhase |= 0x80;
                                lockRect[0] = 0;
                                lockRect[1] = topMargin;
                                lockRect[2] = GameScreen.screenWidth;
                                lockRect[3] = topMargin + playAreaHeight;
                                // The cell of digit i starts 12*i pixels into the box, with its 10
                                // by 10 box 4 pixels below boxY.
                                int targetX = boxX + (barPhase & 0xf) * 12 + 1;
                                lockTargetRect[0] = targetX;
                                lockTargetRect[1] = boxY + 4;
                                lockTargetRect[2] = targetX + 10;
                                lockTargetRect[3] = boxY + 14;
                            }
                        if((barPhase & 0x80) != 0)
                        {
                            // Selects the nibble of the digit being revealed, counting from the
                            // most significant; e.g. with 3 digits, index 0 gives 0xF00.
                            int mask = 15 << ((hackDigits - 1) - (barPhase & 0xf) << 2);
                            entryValue &= ~mask;
                            entryValue |= hackValueEncoded & mask;
                            lockRect[0] += ((lockTargetRect[0] - lockRect[0]) * 80) >> 8;
                            lockRect[1] += ((lockTargetRect[1] - lockRect[1]) * 80) >> 8;
                            lockRect[2] += ((lockTargetRect[2] - lockRect[2]) * 80) >> 8;
                            lockRect[3] += ((lockTargetRect[3] - lockRect[3]) * 80) >> 8;
                        }
                        break;
                    }
                    // The countdown runs only after the reveal and ends the game without success
                    // when it passes 0.
                    miniGameTimeLeft--;
                    if(miniGameTimeLeft < 0)
                    {
                        System.out.println("KGame.updateMiniGame(): Time out!");
                        nextState = 0;
                        break;
                    }
                    System.out.println("KGame.updateMiniGame(): hackingValueNumDecimals=" + hackDigits);
                    System.out.println("KGame.updateMiniGame(): inputLastKeyCode=" + GameUtil.lastKey);
                    // Only key codes whose upper nibble is 0x30 count as digits, and the low
                    // nibble is the digit's value.
                    if((GameUtil.lastKey & 0xf0) != 48)
                        break;
                    // Digits beyond six are ignored, and each new digit enters at the low end.
                    if(inputDigitCount < 6)
                    {
                        inputValue <<= 4;
                        inputValue |= GameUtil.lastKey & 0xf;
                        inputDigitCount++;
                        GameUtil.lastKey = -1;
                    }
                    // Checked once as many digits as the code has are typed; e.g. typing 4, 0, 7
                    // gives 0x407.
                    if(inputDigitCount != hackDigits)
                        break;
                    if(inputValue == hackValueEncoded)
                    {
                        System.out.println("KGame.updateMiniGame(): Correct!");
                        miniStage = 2;
                        stageTimer = 30;
                        GameUtil.setMode(128);
                        messageText = GameUtil.toGlyphCodes(LocalizedStrings.getString(56));
                        messageTextBuffer = GameUtil.wrapGlyphs(messageText, LocalizedStrings.getString(56), GameScreen.screenWidth);
                        break;
                    }
                    if(inputValue == secretCode)
                    {
                        System.out.println("KGame.updateMiniGame(): Wohooo Egg time");
                        resetEgg();
                        miniStage = 6;
                        stageTimer = 30;
                        GameUtil.setMode(128);
                        messageText = GameUtil.toGlyphCodes(LocalizedStrings.getString(56));
                        messageTextBuffer = GameUtil.wrapGlyphs(messageText, LocalizedStrings.getString(56), GameScreen.screenWidth);
                        break;
                    }
                    System.out.println("KGame.updateMiniGame(): Wrong!");
                    // Any other full entry fails and leads through stage 5 back to the scene.
                    miniStage = 4;
                    stageTimer = 30;
                    GameUtil.setMode(128);
                    messageText = GameUtil.toGlyphCodes(LocalizedStrings.getString(57));
                    messageTextBuffer = GameUtil.wrapGlyphs(messageText, LocalizedStrings.getString(57), GameScreen.screenWidth);
                    break;

                case 6:
                    updateEgg();
                    break;
                }
                break;
            }
            // Reached only while the panel is still opening, so keys pressed then are discarded.
            GameUtil.lastKey = -1;
            break;

        case 2:
            for(int idx = 0; idx < sprayedDigits.length; idx++)
                sprayedDigits[idx] = Main.random.nextInt();

            // The page's reveal restarts from 0 in each page game because setScene resets it.
            revealAmount += 16;
            if(revealAmount > 256)
                revealAmount = 256;
            switch(stage)
            {
            case 0:
            case 2:
            case 4:
            case 5:
                // Text stages end after 65 frames or when GameUtil.wasJustPressed(4100) is true;
                // stage 0 leads to 1, 2 to 3, 4 to 5 and 5 to 6.
                waitFrames++;
                if(waitFrames <= 64 && !GameUtil.wasJustPressed(4100))
                    break;
                waitFrames = 0;
                stage++;
                if(stage == 5)
                {
                    textWords = GameUtil.toGlyphCodes(LocalizedStrings.getString(54));
                    textLinesBuffer = GameUtil.wrapGlyphs(textWords, LocalizedStrings.getString(54), GameScreen.screenWidth);
                }
                break;

            case 1:
                // The countdown runs only while targets remain, so no new target is picked once
                // all are matched.
                if(matchedCount < targetCount)
                    waitFrames--;
                if(waitFrames < 0)
                {
                    // Pick a new spot on the page, avoiding the previous one
                    int index = (Main.random.nextInt() & 0x7fff) % currentPage.offsets.length;
                    if(index == lastPageIndex)
                    {
                        index++;
                        if(index >= currentPage.offsets.length)
                            index = 0;
                    }
                    GameUtil.lastKey = lastKey = -1;
                    lastPageIndex = index;
                    targetGlyphs = null;
                    targetDigit = (Main.random.nextInt() & 0x7fff) % 10;
                    GameUtil.setMode(128);
                    targetGlyphs = GameUtil.toGlyphCodes(String.valueOf(targetDigit));
                    // The label lands 0..31 pixels from a point 32 left of and 32 below the page's
                    // corner.
                    stampX = (Main.random.nextInt() & 0x1f) + pageX - 32;
                    stampY = (Main.random.nextInt() & 0x1f) + pageY + 32;
                    stampBox[0] = stampX;
                    stampBox[1] = stampY;
                    stampBox[2] = pageX + currentPage.offsets[lastPageIndex][0];
                    stampBox[3] = pageY + currentPage.offsets[lastPageIndex][1];
                    // When the label's corner is above the spot, the drawn digit moves up by one
                    // font height plus 2, while stampBox keeps the original corner.
                    if(stampBox[1] < stampBox[3])
                        stampY -= GameUtil.getFontHeight() + 2;
                    stampBox[4] = 0;
                    waitFrames = lockTime;
                    break;
                }
                if(matchedCount < targetCount)
                {
                    // Keys count from the ninth frame of a target: 32 per frame reaches 256 on the
                    // eighth frame and passes it on the ninth.
                    stampBox[4] += 32;
                    if(stampBox[4] > 256)
                    {
                        stampBox[4] = 256;
                        if((GameUtil.lastKey & 0xf0) == 48 && lastKey != GameUtil.lastKey)
                        {
                            // Any digit key ends the current target, right or wrong, because
                            // waitFrames 0 makes the next frame pick a new one.
                            waitFrames = 0;
                            if((GameUtil.lastKey & 0xf) == targetDigit)
                            {
                                // A correct digit also starts the highlight, shrinking from the
                                // whole play area onto a 4 by 4 box around the spot.
                                matchedCount++;
                                flashFrames = 15;
                                highlightTarget[0] = stampBox[2] - 1;
                                highlightTarget[1] = stampBox[3] - 1;
                                highlightTarget[2] = stampBox[2] + 3;
                                highlightTarget[3] = stampBox[3] + 3;
                                highlightRect[0] = 0;
                                highlightRect[1] = topMargin;
                                highlightRect[2] = GameScreen.screenWidth;
                                highlightRect[3] = topMargin + playAreaHeight;
                            }
                        }
                        lastKey = GameUtil.lastKey;
                    } else
                    {
                        GameUtil.lastKey = -1;
                    }
                    // hackTimeLeft counts frames: the budget times 20, e.g. 30 × 20 = 600 at the
                    // first level. Running out leads through stages 4 and 5 to stage 6, which sets
                    // Scene.restartRequested so the play state reloads the level.
                    if(--hackTimeLeft <= 0)
                    {
                        stage = 4;
                        waitFrames = 0;
                        textWords = GameUtil.toGlyphCodes(LocalizedStrings.getString(53));
                        textLinesBuffer = GameUtil.wrapGlyphs(textWords, LocalizedStrings.getString(53), GameScreen.screenWidth);
                    }
                }
                break;

            // Finishing sets the player's attribute 18 to 256 and drops the page game's glyph
            // arrays before returning to the scene.
            case 3:
                nextState = 0;
                Scene.player.attributes[18] = 256;
                targetGlyphs = null;
                textWords = null;
                textLinesBuffer = null;
                break;

            // Leaves the page game and sets Scene.restartRequested, so the scene state closes the
            // curtain and reloads the level.
            case 6:
                nextState = 0;
                targetGlyphs = null;
                textWords = null;
                textLinesBuffer = null;
                Scene.restartRequested = true;
                break;
            }
            // Moves matchProgress a quarter of the way toward matched/target in 256ths, plus 1.
            // The +1 stops it stalling below the goal, and it then rests one above the goal.
            // Example: 2 of 8 matched gives a goal of 64, and the first step from 0 is 17. Steps
            // never overshoot from below, so with all targets matched it lands exactly on 256,
            // which the check below needs.
            matchProgress += ((((matchedCount << 8) / targetCount - matchProgress) * 64) >> 8) + 1;
            if(matchProgress == 256 && stage == 1)
            {
                stage++;
                waitFrames = 0;
                GameUtil.setMode(128);
                textWords = GameUtil.toGlyphCodes(LocalizedStrings.getString(52));
                textLinesBuffer = GameUtil.wrapGlyphs(textWords, LocalizedStrings.getString(52), GameScreen.screenWidth);
            }
            // The highlight eases 80/256 of the remaining distance per frame while it lasts.
            if(flashFrames > 0)
            {
                flashFrames--;
                highlightRect[0] += ((highlightTarget[0] - highlightRect[0]) * 80) >> 8;
                highlightRect[1] += ((highlightTarget[1] - highlightRect[1]) * 80) >> 8;
                highlightRect[2] += ((highlightTarget[2] - highlightRect[2]) * 80) >> 8;
                highlightRect[3] += ((highlightTarget[3] - highlightRect[3]) * 80) >> 8;
            }
            break;
        }
    }

    /**
     * Starts the paddle game at zero hits on both sides, with both paddles centered and the ball
     * served from the center. On a 240-pixel screen eggLimitX is 30720 (120 pixels), so the paddle
     * faces sit at ±26624 (104 pixels).
     */
    private static void resetEgg()
    {
        eggLimitX = GameScreen.screenWidth << 7;
        eggLimitY = playAreaHeight << 7;
        eggLeftHits = 0;
        eggRightHits = 0;
        resetEggVelocity();
        eggMinX = -(eggLimitX - 4096);
        eggMaxX = eggLimitX - 4096;
        aiPaddleY = 0;
        playerPaddleY = 0;
    }

    /**
     * Serves after a 10-frame pause, diagonally in a random one of four directions at 768 (3
     * pixels) per frame on each axis.
     */
    private static void resetEggVelocity()
    {
        eggDelay = 10;
        eggY = 0;
        eggX = 0;
        eggVelX = (Main.random.nextInt() & 1) != 0 ? 768 : -768;
        eggVelY = (Main.random.nextInt() & 1) != 0 ? 768 : -768;
    }

    /**
     * The ball and the computer paddle move only after the serve delay, while the player's paddle
     * moves every frame. A ball leaving a side adds to that side's counter and is served again,
     * and five on either side end the game. Otherwise the ball bounces off the top and bottom, and
     * off a paddle only when it crosses that paddle's face during this frame.
     */
    private static void updateEgg()
    {
        if(eggDelay > 0)
        {
            eggDelay--;
        } else
        {
            eggPrevX = eggX;
            eggX += eggVelX;
            eggY += eggVelY;
            // Reversing and clamping to the edge keeps the ball inside ±eggLimitY.
            if(eggY > eggLimitY)
            {
                eggVelY = -eggVelY;
                eggY = eggLimitY;
            } else
            if(eggY < -eggLimitY)
            {
                eggVelY = -eggVelY;
                eggY = -eggLimitY;
            }
            if(eggX > eggLimitX)
            {
                // eggRightHits reaching 5 ends the game with the same success text as a correct
                // code, leading to stage 3.
                eggRightHits++;
                if(eggRightHits == 5)
                {
                    miniStage = 2;
                    stageTimer = 30;
                    GameUtil.setMode(128);
                    messageText = GameUtil.toGlyphCodes(LocalizedStrings.getString(56));
                    messageTextBuffer = GameUtil.wrapGlyphs(messageText, LocalizedStrings.getString(56), GameScreen.screenWidth);
                    return;
                }
                resetEggVelocity();
            } else
            if(eggX < -eggLimitX)
            {
                eggLeftHits++;
                if(eggLeftHits == 5)
                {
                    miniStage = 4;
                    stageTimer = 30;
                    GameUtil.setMode(128);
                    messageText = GameUtil.toGlyphCodes(LocalizedStrings.getString(57));
                    messageTextBuffer = GameUtil.wrapGlyphs(messageText, LocalizedStrings.getString(57), GameScreen.screenWidth);
                    return;
                }
                resetEggVelocity();
            }
            // The computer paddle follows the ball
            // Moves only when more than 1024 (4 pixels) off the ball, by 1280 per frame, and stops
            // 16 pixels from the edge like the player's paddle.
            if(Math.abs(eggY - aiPaddleY) > 1024)
                if(eggY > aiPaddleY)
                {
                    aiPaddleY += 1280;
                    if(aiPaddleY > eggLimitY - 4096)
                        aiPaddleY = eggLimitY - 4096;
                } else
                {
                    aiPaddleY -= 1280;
                    if(aiPaddleY < -(eggLimitY - 4096))
                        aiPaddleY = -(eggLimitY - 4096);
                }
        }
        // Moves by 1280 per frame and stops 4096 (16 pixels) from the edge, like the computer
        // paddle.
        if(GameUtil.isHeld(32776))
        {
            playerPaddleY += 1280;
            if(playerPaddleY > eggLimitY - 4096)
                playerPaddleY = eggLimitY - 4096;
        }
        if(GameUtil.isHeld(516))
        {
            playerPaddleY -= 1280;
            if(playerPaddleY < -(eggLimitY - 4096))
                playerPaddleY = -(eggLimitY - 4096);
        }
        // Only the paddle on the ball's side of center is tested. A hit needs the ball to cross
        // the face this frame and lie within 2048 (8 pixels) of the paddle's center. The ball then
        // reverses and leaves with a vertical speed equal to its offset from that center; e.g.
        // hitting 512 below the center sends it 512 (2 pixels) per frame downward.
        if(eggX < 0)
        {
            if(eggPrevX > eggMinX && eggX <= eggMinX && Math.abs(playerPaddleY - eggY) <= 2048)
            {
                eggX = eggMinX;
                eggVelX = -eggVelX;
                eggVelY = eggY - playerPaddleY;
                System.out.println("KGame.updateEgg(): eggBalldY=" + eggVelY);
            }
        } else
        if(eggPrevX < eggMaxX && eggX >= eggMaxX && Math.abs(aiPaddleY - eggY) <= 2048)
        {
            eggX = eggMaxX;
            eggVelX = -eggVelX;
            eggVelY = eggY - aiPaddleY;
            System.out.println("KGame.updateEgg(): eggBalldY=" + eggVelY);
        }
    }
}
