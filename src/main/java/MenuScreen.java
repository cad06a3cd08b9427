/*
 * Runs the game's menus and the animated backdrop shown behind them when GameScreen.state is 3.
 * Each table menu is a menuTable row of layout, flags, title code, return menu, saved selection
 * and item codes; codes with bit 0x8000 are either non-table targets (32768 shows no menu, 32769
 * to 32771 start transitions) or, as items, dynamic labels. switchMenu only records a pending
 * menu, and each frame handleInput fades the current menu out, saves settings, installs the
 * pending one through setupMenu, fades it in and then turns key presses into moves, scrolling,
 * selectItem or activateItem. update also animates two wireframe shapes and typed-out popup texts,
 * which paintScreen and paintMenu draw. load must run before any of this, and unload releases what
 * load built.
 */
import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;

public final class MenuScreen {

    /**
     * Taken from archive entry "M0" in load and painted by paintScreen when the menu has flag 4 in
     * state 3.
     */
    private static Sprite titleSprite;

    /**
     * Either a menuTable row index or a code with bit 0x8000 set; it only changes in handleInput,
     * once fadeLevel has reached 0.
     */
    private static int currentMenu;
    /**
     * Target written by switchMenu and activateItem; while it differs from currentMenu,
     * handleInput fades the current menu out.
     */
    private static int pendingMenu;
    /**
     * textX, textY, textWidth and boxHeight are pixel values that setupMenu scales from the row's
     * 1/256 fractions; boxHeight is also cut down to contentHeight.
     */
    private static int textX;
    private static int textY;
    private static int textWidth;
    private static int boxHeight;
    /**
     * Entry 4 of the current row, tested bit by bit by setupMenu, paintMenu, paintScreen, update
     * and handleInput.
     */
    private static int menuFlags;
    /**
     * Row length minus the eight header entries.
     */
    private static int itemCount;
    /**
     * Pixel height of the title plus all items plus 5 padding pixels; scrolling is bounded by
     * contentHeight minus boxHeight.
     */
    private static int contentHeight;
    /**
     * Pixels the content is moved up; auto-scrolling menus start it at minus boxHeight.
     */
    private static int scrollOffset;
    /**
     * Frames since the menu was installed, capped at 16384, and passed as the glyph count so texts
     * appear one glyph per frame.
     */
    private static int ageFrames;

    private static int selectedIndex;
    /**
     * Set by switchMenu and cleared by activateItem and menu 7; when set, the next menu starts at
     * item 0 instead of a saved selection.
     */
    private static boolean menuChanged;
    /**
     * Bit 1 allows icon frame 1 at the bottom left, bit 2 icon frame 2 at the bottom right.
     */
    private static int softKeyIcons;
    /**
     * Low nibble: 1 after selectItem, 2 after activateItem, making that icon flash and hiding the
     * other; bits 0x10 and 0x20 mark scrolling up or down so the matching scroll icon flashes.
     */
    private static int actionFlags;
    private static int[] titleText;
    /**
     * One glyph array per item, or for flag-1 menus the joined glyphs at [0] and their wrap data
     * at [1].
     */
    private static int[][] itemTexts;
    /**
     * Ranges 0 to 256 and moves 32 per frame, so a full fade takes 8 frames.
     */
    public static int fadeLevel;

    // Each menu: width, height, x, y (in 1/256 of the screen), flags, title code,
    // menu to return to, saved selection, then the item codes.
    private static int[][] menuTable;

    /**
     * Header for the language menu (row 10); load appends one item code 0x8100 | i per language
     * set.
     */
    private static int[] menuDefaults;

    private static ResourceFile archive;

    /**
     * Frames 1 and 2 are drawn as the soft-key icons and frames 3 and 4 as the scroll hints in
     * paintMenu.
     */
    public static Sprite iconSprite;

    /**
     * Sequences tested only while menu 0 is current: keyPatternA opens menu 6, keyPatternB resets
     * and rewrites the save game and the settings.
     */
    private static final int[] keyPatternA = {1, 1, 1};
    private static final int[] keyPatternB = {7, 7, 8};

    /**
     * Counts down the frames left in the current shown or hidden phase of the backdrop shape.
     */
    private static int blinkTimer;
    private static int blinkShape;
    private static boolean blinking;
    /**
     * Per shape, flat x,y pairs in 16.16 fixed point; projectShape maps 65536 to 64 pixels from
     * the screen centre.
     */
    private static int[][] shapeVertices;
    /**
     * Pairs of vertex indices, one pair per line drawn.
     */
    private static int[][] shapeEdges;
    /**
     * Scratch copy of the shape being animated, sized for shape 0, the larger of the two.
     */
    private static int[] transformedVerts;
    private static int[] screenVerts;
    /**
     * High bits choose the animation steps in projectShape, low 16 bits the angle speed.
     */
    private static int[] shapeFlags;
    private static int[] shapeFrames;
    /**
     * Edges allowed in drawShapeEdges; it grows by one per projected frame and is reset when a
     * blink starts, so the outline builds up edge by edge.
     */
    private static int visibleCount;

    /**
     * Glyphs and wrap data of the popup on screen, shared with scriptGlyphs rather than copied.
     */
    private static int[] popupGlyphs;
    private static int[] popupLines;
    private static int popupX;
    private static int popupY;
    /**
     * Frames until the next popup roll in update; it can go below zero and stays there until a
     * roll succeeds.
     */
    private static int popupTimer;
    /**
     * Number of popup glyphs revealed so far, one more per frame.
     */
    private static int popupFrame;
    /**
     * Index of the last script shown, so showPopup never picks the same one twice in a row; -1
     * after setupMenu's default case.
     */
    private static int lastPopupIndex;

    private static String[] scriptSources;
    /**
     * Built in load, one entry per scriptSources string, wrapped to the full screen width.
     */
    private static int[][] scriptGlyphs;
    private static int[][] scriptLines;

    public static final void load() throws Exception {
        // Row 10 is built only once and unload keeps it; with three language sets it gets 8 + 3
        // entries whose items are 0x8100, 0x8101 and 0x8102.
        if (menuTable[10] == null) {
            menuTable[10] = new int[menuDefaults.length + LocalizedStrings.getSetCount()];
            int slot = 0;
            for (int i = 0; i < menuDefaults.length; i++) {
                menuTable[10][slot++] = menuDefaults[i];
            }
            for (int i = 0; i < LocalizedStrings.getSetCount(); i++) {
                menuTable[10][slot++] = 0x8100 | i;
            }
        }
        // The archive is read in full from the stream, which is then closed.
        DataInputStream menuStream = ResourceFile.openResource("menu.pak");
        archive = new ResourceFile(menuStream, false);
        ResourceFile.closeStream(menuStream);
        if (archive != null) {
            titleSprite = (Sprite) archive.getEntry("M0");
        }
        GameScreen.loadPlayers(archive);
        // Both set to 32768 so nothing is shown and the switchMenu call below counts as a real
        // change.
        currentMenu = 32768;
        pendingMenu = 32768;
        fadeLevel = 0;
        if (GameScreen.firstRun) {
            // values[1] of -1 means no language has been chosen yet, so the first run starts on
            // the language menu.
            if (ResourceFile.values[1] == -1) {
                switchMenu(10, false);
            } else {
                switchMenu(11, false);
            }
        } else if (!GameFlow.gameCompleted) {
            switchMenu(0, false);
        } else {
            switchMenu(13, false);
        }
        GameUtil.allocRowColors(GameScreen.screenHeight);
        GameUtil.colorStart = 6559768;
        GameUtil.colorEnd = 7741472;
        GameUtil.setMode(129);
        // Every script is converted and wrapped once here, so showPopup only has to pick arrays.
        scriptGlyphs = new int[scriptSources.length][];
        scriptLines = new int[scriptSources.length][];
        for (int i = 0; i < scriptSources.length; i++) {
            scriptGlyphs[i] = GameUtil.toGlyphCodes(scriptSources[i]);
            scriptLines[i] = GameUtil.wrapLines(scriptSources[i],
                    GameScreen.screenWidth);
        }
        initTables();
        GameUtil.recording = true;
        GameScreen.transitionFromColor = 6559768;
        GameScreen.transitionToColor = 0;
    }

    /**
     * Copies a shape's model vertices, applies the rotation, pulse and wave steps its flag bits
     * select, and writes pixel positions to screenVerts for drawShapeEdges. The angle is speed
     * times frame shifted right by 8, on a 256-step circle: shape 0 with speed 0x400 reaches angle
     * 12 on its third frame.
     */
    public static final void projectShape(int shape) {
        // shapeFlags is null before initTables and after unload, and then nothing is projected.
        if (shapeFlags == null || shapeVertices[shape] == null) {
            return;
        }
        if ((shapeFlags[shape] & 0x10000) != 0) {
            shapeFrames[shape]++;
            // Shape 0 has 20 edge entries, so visibleCount stops at 10.
            if (visibleCount < (shapeEdges[shape].length >> 1)) {
                visibleCount++;
            }
            int angle = ((shapeFlags[shape] & 0xffff) * shapeFrames[shape]) >> 8;
            // The model is copied each frame so transforms never build up on earlier results.
            for (int k = 0; k < shapeVertices[shape].length; k++) {
                transformedVerts[k] = shapeVertices[shape][k];
            }
            if ((shapeFlags[shape] & 0x20000) != 0) {
                // a quarter turn further in the table gives the cosine
                int second = angle + 64;
                second &= 0xff;
                // Standard rotation x' = x·cos − y·sin, y' = x·sin + y·cos, with the table values
                // scaled so that >> 16 restores the vertex units.
                long sinVal = GameScreen.sinTable[angle & 0xff];
                long cosVal = GameScreen.sinTable[second];
                for (int k = 0; k < transformedVerts.length; k += 2) {
                    long x = transformedVerts[k];
                    long y = transformedVerts[k + 1];
                    transformedVerts[k] = (int) (((x * cosVal
                            - y * sinVal) >> 16) & 0xffffffffL);
                    transformedVerts[k + 1] = (int) (((x * sinVal + y
                            * cosVal) >> 16) & 0xffffffffL);
                }
            }
            if ((shapeFlags[shape] & 0x40000) != 0) {
                // Scale is 65536 plus a quarter of the table value, so the shape pulses around its
                // normal size by a quarter of the table's amplitude.
                long scale = (GameScreen.sinTable[angle & 0xff] >> 2) + 65536L;
                for (int k = 0; k < transformedVerts.length; k++) {
                    transformedVerts[k] = (int) (((transformedVerts[k]
                            * scale) >> 16) & 0xffffffffL);
                }
            }
            if ((shapeFlags[shape] & 0x80000) != 0) {
                for (int k = 0; k < transformedVerts.length; k += 2) {
                    // Each vertex's phase is shifted by its y >> 13, so rows sway out of step: y =
                    // 65536 shifts the angle by 8 steps.
                    int second = angle + (transformedVerts[k + 1] >> 13);
                    second &= 0xff;
                    long scale = GameScreen.sinTable[second];
                    transformedVerts[k] = (int) (((transformedVerts[k]
                            * scale) >> 16) & 0xffffffffL);
                }
            }
        }
        int k = 0;
        for (; k < transformedVerts.length; k++) {
            // Even indices are x and odd ones y, each centred on the screen; for a 176-pixel-wide
            // screen, x = -40960 becomes -40 + 88 = 48.
            screenVerts[k] = ((64 * transformedVerts[k]) >> 16)
                    + ((k & 1) == 0 ? (GameScreen.screenWidth >> 1)
                    : (GameScreen.screenHeight >> 1));
        }
    }

    public static final void switchMenu(int newMenu, boolean keep) {
        // Asking for the menu already shown does nothing.
        if (currentMenu != newMenu) {
            pendingMenu = newMenu;
            menuChanged = true;
            // Only table rows store the return menu (entry 6) and the selection of the menu being
            // left (entry 7), which activateItem and handleInput later read back.
            if ((newMenu & 0x8000) == 0) {
                menuTable[newMenu][6] = keep ? currentMenu : -1;
                menuTable[newMenu][7] = selectedIndex;
            }
        }
    }

    /**
     * Draws the current menu as a bar that opens from its middle as fadeLevel rises, with the
     * title and items typing in, then the soft-key icons and scroll hints.
     */
    public static final void paintMenu(Graphics g) {
        if ((currentMenu & 0x8000) != 0) {
            return;
        }
        if (itemCount <= 0 || fadeLevel <= 0) {
            return;
        }
        int textXStart = textX;
        int y = textY;
        int alpha = GameUtil.easeCurve(fadeLevel);
        // For example, boxHeight 100 and an eased value of 128 give a 50-pixel bar starting 25
        // pixels below textY.
        int barH = (boxHeight * alpha) >> 8;
        int clipY = textY + ((boxHeight - barH) >> 1);
        int clipW = GameScreen.screenWidth;
        if (barH > 0) {
            // Outside state 3 a filled bar and two border lines are painted; in state 3 only the
            // clip below is applied.
            if (GameScreen.state != 3) {
                clipY = textY + ((boxHeight - barH) >> 1);
                clipW = GameScreen.screenWidth;
                g.setClip(0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
                g.setColor(GameUtil.blendColor(0, 6559768, fadeLevel));
                g.fillRect(0, clipY, GameScreen.screenWidth, barH);
                g.setColor(GameUtil.blendColor(0, 0xffffff, fadeLevel));
                g.drawLine(0, clipY - 1, GameScreen.screenWidth, clipY - 1);
                g.drawLine(0, clipY + barH, GameScreen.screenWidth, clipY
                        + barH);
            }
            // The clip leaves out the top and bottom pixel rows of the bar.
            g.setClip(0, clipY + 1, clipW, barH - 2);
            int clipH = barH - 2;
            if (titleText != null) {
                GameUtil.setMode(128);
                if ((menuFlags & 8) != 0 && GameScreen.state == 3) {
                    g.setClip(0, 0, GameScreen.screenWidth,
                            GameScreen.screenHeight);
                    GameUtil.drawGlyphsCount(g, 10, 10, titleText,
                            ageFrames);
                } else {
                    GameUtil.drawGlyphsCount(g, textXStart, y,
                            titleText, ageFrames);
                    y += (GameUtil.getFontHeight() + 6);
                }
                // Once the title is drawn, the clip starts below it, or at the bar top if that is
                // lower, so items never cover the title.
                if (clipY > y) {
                    g.setClip(0, clipY, clipW, barH);
                    clipH = barH;
                } else {
                    g.setClip(0, y, clipW, barH - (y - clipY));
                    clipH = barH - (y - clipY);
                }
            }
            if (clipH > 0) {
                // The fill covers the whole screen but is limited by the clip to the item area.
                g.setColor(4721676);
                g.fillRect(0, 0, GameScreen.screenWidth,
                        GameScreen.screenHeight);
                GameUtil.setMode(128);
                if ((menuFlags & 1) == 0) {
                    // Rows start scrollOffset pixels higher and each advances one font height.
                    int rowY = y - scrollOffset;
                    int row = 0;
                    for (; row < itemCount; row++) {
                        // the selected row blinks once the menu is fully shown
                        if (itemTexts[row] != null && row != selectedIndex
                                || (GameScreen.frameCounter & 1) == 0 || fadeLevel != 256) {
                            // Each row starts typing one frame after the row above: at ageFrames
                            // 5, row 1 is given a count of 2.
                            int idx = ageFrames - row - 2;
                            int showLen = idx < 0 ? 0 : idx;
                            GameUtil.drawGlyphsCount(g, textXStart, rowY, itemTexts[row], showLen);
                        }
                        rowY += GameUtil.getFontHeight();
                    }
                } else {
                    // The wrapped-text path trims one more pixel from each edge of the clip and
                    // passes minus scrollOffset to drawWrapped.
                    int areaY = g.getClipY();
                    int areaH = g.getClipHeight();
                    g.setClip(0, areaY + 1, GameScreen.screenWidth, areaH - 2);
                    if (areaH - 2 > 0) {
                        GameUtil.setMode(129);
                        GameUtil.drawWrapped(g, itemTexts[0],
                                itemTexts[1], textXStart + 2, y,
                                textWidth, boxHeight, -scrollOffset, 0,
                                false, (ageFrames < 0 ? 0 : ageFrames));
                    }
                }
            }
        }
        // Icons and scroll hints are drawn over the whole screen.
        g.setClip(0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
        if (iconSprite != null) {
            int arrowW = iconSprite.getFrameWidth(1);
            int arrowH = iconSprite.getFrameHeight(1);
            int c = actionFlags & 0xf;
            // Frame 2 is drawn when softKeyIcons bit 2 is set and no select was registered; after
            // activateItem (low nibble 2) it shows only on odd frames.
            if ((c == 0 || c == 2) && (softKeyIcons & 2) != 0 && ((c
                    & 2) == 0 || (GameScreen.frameCounter & 1) != 0)) {
                iconSprite.paint(g, GameScreen.screenWidth - arrowW - 4,
                        GameScreen.screenHeight - arrowH - 4, 2, false);
            }
            // Frame 1 needs menu flag 0x40; after selectItem (low nibble 1) it shows only on odd
            // frames.
            if ((menuFlags & 0x40) != 0 && (c == 0 || c == 1)
                    && (softKeyIcons & 1) != 0 && ((c & 1) == 0 || (GameScreen.frameCounter & 1) != 0)) {
                iconSprite.paint(g, 4, GameScreen.screenHeight - arrowH - 4,
                        1, false);
            }
            // Scroll hints appear only when the content is taller than the box and the menu
            // scrolls under key control.
            if (contentHeight > boxHeight && (menuFlags & 0x100) == 0) {
                int hints = actionFlags & 0xf0;
                if (scrollOffset > 0 && ((GameScreen.frameCounter & 1) == 0 ||
                        (hints & 0x10) == 0)) {
                    // The first pair of frame 3 holds the offset used to place it just above the
                    // bar, while content is hidden above.
                    short[] frame = iconSprite.getFramePairs(3)[0];
                    iconSprite.paint(g, GameScreen.screenWidth - 4 - frame[0],
                            clipY - frame[1] - 1, 3, false);
                }
                if (scrollOffset < contentHeight - boxHeight
                        && ((GameScreen.frameCounter & 1) == 0 || 
                        (hints & 0x20) == 0)) {
                    // Frame 4 goes just below the bar while more content lies below.
                    short[] frame = iconSprite.getFramePairs(4)[0];
                    iconSprite.paint(g, GameScreen.screenWidth - 4 - frame[0],
                            clipY + barH - frame[1] + 1, 4, false);
                }
            }
        }
    }

    /**
     * Draws the shape's edges from screenVerts in table order; an index is doubled to reach its x
     * in the flat array. The count stops it early: visibleCount 0 draws one edge, 3 draws four.
     */
    public static final void drawShapeEdges(Graphics g, int shape, int color) {
        if (shapeFlags == null || shapeVertices[shape] == null) {
            return;
        }
        if ((shapeFlags[shape] & 0x10000) == 0) {
            return;
        }
        g.setColor(color);
        int edgesLeft = visibleCount;
        int k = 0;
        for (; k < shapeEdges[shape].length; k += 2) {
            int from = shapeEdges[shape][k] << 1;
            int to = shapeEdges[shape][k + 1] << 1;
            g.drawLine(screenVerts[from], screenVerts[from + 1],
                    screenVerts[to], screenVerts[to + 1]);
            edgesLeft--;
            if (edgesLeft < 0) {
                return;
            }
        }
    }

    /**
     * Stops and releases the sound players and drops the archive, texts and shape buffers; with
     * shapeFlags null, projectShape and drawShapeEdges return at once. Row 10 of menuTable stays
     * built.
     */
    public static final void unload() {
        GameScreen.stopCurrentPlayer();
        GameScreen.releaseAllPlayers();
        titleSprite = null;
        currentMenu = 32768;
        pendingMenu = 32768;
        titleText = null;
        archive.dispose();
        if (itemTexts != null) {
            int i = 0;
            for (; i < itemTexts.length; i++) {
                itemTexts[i] = null;
            }
            itemTexts = null;
        }
        if (scriptGlyphs != null) {
            int i = 0;
            for (; i < scriptGlyphs.length; i++) {
                scriptGlyphs[i] = null;
                scriptLines[i] = null;
            }
            scriptGlyphs = null;
            scriptLines = null;
        }
        GameUtil.clearRowColors();
        shapeFlags = null;
        shapeFrames = null;
        if (shapeVertices != null) {
            int i = 0;
            for (; i < shapeVertices.length; i++) {
                shapeVertices[i] = null;
            }
            shapeVertices = null;
        }
        if (shapeEdges != null) {
            int i = 0;
            for (; i < shapeEdges.length; i++) {
                shapeEdges[i] = null;
            }
            shapeEdges = null;
        }
        transformedVerts = null;
        screenVerts = null;
    }

    /**
     * Installs a menu for handleInput: clears old texts, runs per-menu side effects, then computes
     * layout and glyph texts for table rows.
     */
    public static final void setupMenu(int menu) {
        if (itemTexts != null) {
            for (int i = 0; i < itemTexts.length; i++) {
                itemTexts[i] = null;
            }
            itemTexts = null;
        }
        titleText = null;
        switch (menu) {
            // Menu 3 shows script 4 at once; other calls to showPopup only use indices 0 to 3.
            case 3:
                showPopup(4);
                break;
            case 13:
                GameFlow.gameCompleted = false;
                break;
            case 32768:
                break;

            case 32769:
                GameScreen.startTransition(3, true);
                break;
            case 32770:
                GameScreen.startTransition(4, true);
                break;
            case 32771:
                GameScreen.startTransition(6, true);
                break;
            // Other table menus drop any popup and roll for a new one after 30 frames.
            default:
                popupLines = null;
                popupGlyphs = null;
                lastPopupIndex = -1;
                popupTimer = 30;
                break;
        }
        if ((menu & 0x8000) == 0) {
            itemCount = menuTable[menu].length - 8;
            // For example, a 176-pixel-wide screen and entry 128 give a text width of 88.
            textWidth = (GameScreen.screenWidth * menuTable[menu][0]) >> 8;
            boxHeight = (GameScreen.screenHeight * menuTable[menu][1]) >> 8;
            textX = (GameScreen.screenWidth * menuTable[menu][2]) >> 8;
            textY = (GameScreen.screenHeight * menuTable[menu][3]) >> 8;
            menuFlags = menuTable[menu][4];
            // Flag 0x10 queues sound 0, but only if no player is active.
            if ((menuFlags & 0x10) != 0 && !GameScreen.isPlayerActive()) {
                GameScreen.queueSound(0, true, false);
            }
            if (itemCount > 0) {
                contentHeight = 0;
                scrollOffset = 0;
                // A title code of -1 means no title; titles also need the strings to be loaded.
                if (menuTable[menu][5] != -1 && LocalizedStrings.isLoaded()) {
                    GameUtil.setMode(128);
                    titleText = GameUtil.toGlyphCodes(
                            textForCode(menuTable[menu][5]));
                    // A title drawn at 10,10 in state 3 (flag 8) is outside the box, so its height
                    // is not counted.
                    if (GameScreen.state != 3 || (menuFlags & 8) == 0) {
                        contentHeight += (GameUtil.getFontHeight() + 6);
                    }
                } else {
                    titleText = null;
                }
                if ((menuFlags & 1) == 0) {
                    itemTexts = new int[itemCount][];
                    GameUtil.setMode(128);
                    for (int i = 0; i < itemCount; i++) {
                        itemTexts[i] = GameUtil.toGlyphCodes(
                                textForCode(menuTable[menu][i + 8]));
                        contentHeight += GameUtil.getFontHeight();
                    }
                    contentHeight += 5;
                } else {
                    // all items joined into one wrapped text
                    itemTexts = new int[2][];
                    GameUtil.setMode(129);
                    String joined = "";
                    for (int i = 0; i < itemCount; i++) {
                        joined += textForCode(menuTable[menu][i + 8]);
                    }
                    itemTexts[0] = GameUtil.toGlyphCodes(joined);
                    // Wrapped to textWidth - 4, matching the 2-pixel indent paintMenu adds.
                    itemTexts[1] = GameUtil.wrapGlyphs(itemTexts[0],
                            joined, textWidth - 4);
                    contentHeight += (GameUtil.measureHeight(itemTexts[1], 0)
                            + 5);
                }
            }
            if (contentHeight < boxHeight) {
                boxHeight = contentHeight;
            }
            if ((menuFlags & 0x100) != 0) {
                // Auto-scrolling content starts one box height below the top, so it scrolls into
                // view from the bottom.
                scrollOffset = -boxHeight;
            }
        }
    }

    /**
     * In state 3 paints the gradient background, popup text, blinking shape and title sprite; the
     * menu is drawn over it in every state.
     */
    public static final void paintScreen(Graphics g) {
        if (GameScreen.state == 3) {
            g.setClip(0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
            GameUtil.fillGradient(g, 0,GameScreen.screenHeight);
            if (popupGlyphs != null) {
                GameUtil.setMode(129);
                GameUtil.drawWrapped(g, popupGlyphs, popupLines, popupX,
                        popupY, GameScreen.screenWidth, GameScreen.screenHeight,
                        0, 0, false, popupFrame);
            }
            if (blinking && (menuFlags & 0x200) == 0 && LocalizedStrings.isLoaded()) {
                drawShapeEdges(g, blinkShape, 16777215);
            }
            if (titleSprite != null && (menuFlags & 4) != 0) {
                // Centred using the width in entry 2 of frame 1's bounds, 15 pixels from the top.
                titleSprite.paint(g, (GameScreen.screenWidth - titleSprite.getFrameBounds(
                        1)[2]) >> 1, 15, 1, false);
            }
        }
        paintMenu(g);
    }

    /**
     * Codes without bit 0x8000 are plain string ids. With it, codes whose bits 0x8100 are both set
     * name language sets (0x8102 gives set 2), and the fixed codes give the version, a line break,
     * GameFlow's message texts or the labels for the three toggles.
     */
    public static final String textForCode(int code) {
        String str;
        if ((code & 0x8000) != 0) {
            if ((code & 0x8100) == 33024) {
                str = LocalizedStrings.getSetName(code & 0xff);
            } else {
                switch (code) {
                    case 32771:
                        str = Main.version;
                        break;
                    case 32772:
                        str = "\n";
                        break;
                    case 32773:
                        str = LocalizedStrings.getString(GameFlow.messageTitleId);
                        break;

                    case 32774:
                        str = LocalizedStrings.getString(GameFlow.messageTextId);
                        break;
                    case 49153:
                        // The label shows which state flags[0] is in by choosing string 12 or 13;
                        // the next case does the same for flags[1].
                        str = LocalizedStrings.getString(ResourceFile.flags[0] ? 12 : 13);
                        break;
                    case 49154:
                        str = LocalizedStrings.getString(ResourceFile.flags[1] ? 15 : 16);
                        break;
                    case 49159:
                        str = GameScreen.showDebugInfo ? "DEBUG INFO: ON" : "DEBUG INFO: OFF";
                        break;
                     default:    
                        str = "dynastring error";
                        break;
                }
            }
        } else {
            str = LocalizedStrings.getString(code);
        }
        return str;
    }

    /**
     * Processes input, then in state 3 runs the shape blinks, particles and popup timing.
     */
    public static final void update() throws Exception {
        handleInput();
        if (GameScreen.state == 3) {
            if ((menuFlags & 0x200) == 0 && LocalizedStrings.isLoaded()) {
                if (blinking) {
                    projectShape(blinkShape);
                    blinkTimer--;
                    if (blinkTimer < 0) {
                        blinking = false;
                        // Shown phase: (0..511 − 256) · 16 >> 8 ranges −16 to 15, so a blink lasts
                        // 16 to 47 frames.
                        blinkTimer = 32 + (((Main.random.nextInt() & 0x1ff)
                                        - 256) * 16 >> 8);
                    }
                } else {
                    blinkTimer--;
                    if (blinkTimer < 0) {
                        blinking = true;
                        visibleCount = 0;
                        // Hidden phase lasts 128 to 383 frames, then shape 0 or 1 is chosen at
                        // random.
                        blinkTimer = 256 + (((Main.random.nextInt() & 0x1ff) - 256) * 128 >> 8);
                        blinkShape = Main.random.nextInt() & 1;
                    }
                }
            }
            GameUtil.updateParticles();
            popupTimer--;
            int rnd = Main.random.nextInt();
            if (popupTimer < 0) {
                // A roll succeeds for 63 of 256 values (193 to 255); failure clears the popup, and
                // the negative timer makes update roll again next frame.
                if ((rnd & 0xff) > 192) {
                    if (!showPopup(rnd & 3)) {
                        popupLines = null;
                        popupGlyphs = null;
                    }
                } else {
                    popupLines = null;
                    popupGlyphs = null;
                }
            } else if (popupGlyphs != null && popupFrame < popupGlyphs.length) {
                popupFrame++;
            }
        }
    }

    public static final int getCurrentMenu() {
        return currentMenu;
    }

    /**
     * Runs the toggle items (codes with bit 0x4000) and rebuilds the dynamic labels so they show
     * the new state; other codes are ignored.
     */
    public static final void handleAction(int code) {
        switch (code) {
            case 49153:
                ResourceFile.flags[0] = !ResourceFile.flags[0];
                if (ResourceFile.flags[0]) {
                    // Sound 0 is passed state 3 as its second argument.
                    GameScreen.queueSound(0, GameScreen.state == 3, false);
                } else {
                    GameScreen.stopCurrentPlayer();
                }
                refreshItemTexts();
                break;

            case 49154:
                ResourceFile.flags[1] = !ResourceFile.flags[1];
                if (ResourceFile.flags[1]) {
                    GameScreen.vibrate(250);
                } else {
                    GameScreen.stopVibrate();
                }
                refreshItemTexts();
                break;
            case 49159:
                GameScreen.showDebugInfo = !GameScreen.showDebugInfo;
                refreshItemTexts();
                break;
            default:
                break;
        }
    }

    /**
     * Returns to the menu recorded in entry 6, clearing it so it is used once; without one, a menu
     * with flag 0x20 resumes the game and hides the menu. Clearing menuChanged lets handleInput
     * restore the saved selection.
     */
    public static final void activateItem() {
        if ((currentMenu & 0x8000) == 0) {
            menuChanged = false;
            if (menuTable[currentMenu][6] != -1) {
                pendingMenu = menuTable[currentMenu][6];
                menuTable[currentMenu][6] = -1;
                actionFlags |= 2;
            } else if ((menuTable[currentMenu][4] & 0x20) != 0) {
                GameFlow.setPaused(false);
                switchMenu(32768, false);
                actionFlags |= 2;
            }
        }
    }

    /**
     * Loads script index into the popup and places it on the left or right edge by a random bit,
     * 20 pixels above the bottom, for 70 to 133 frames. The same index as last time only re-arms
     * the timer for 70 to 101 frames and returns false.
     */
    private static boolean showPopup(int index) {
        if (GameScreen.state == 3) {
            int rnd = Main.random.nextInt();
            if (lastPopupIndex != index) {
                lastPopupIndex = index;
                popupGlyphs = scriptGlyphs[index];
                popupLines = scriptLines[index];
                GameUtil.setMode(129);
                popupX = (rnd & 0x80) != 0 ? 10
                        : (GameScreen.screenWidth - 10 - GameUtil.maxWidth(popupLines));
                popupY = (GameScreen.screenHeight - GameUtil.measureHeight(
                        popupLines, 0) - 20);
                popupFrame = 0;
                popupTimer = 70 + (rnd & 0x3f);
                return true;
            }
            popupTimer = 70 + (rnd & 0x1f);
        }
        return false;
    }

    /**
     * Runs once per frame from update: main-menu key sequences, then either the fade-out and menu
     * change, the fade-in, or navigation of the shown menu.
     */
    public static final void handleInput() {
        if (currentMenu == 0) {
            if (GameUtil.wasJustPressed(393216)) {
                GameUtil.resetKeys();
            }
            if (GameUtil.matchSequence(keyPatternA)) {
                switchMenu(6, true);
                return;
            } else if (GameUtil.matchSequence(keyPatternB)) {
                ResourceFile.restoreDefaults();
                ResourceFile.restoreSaveGameDefaults();
                // The 2 passed to begin matches the two setStepCount calls that follow.
                ResourceFile.begin(2, true, false, false);
                ResourceFile.setStepCount(1);
                ResourceFile.writeSaveGame();
                ResourceFile.setStepCount(1);
                ResourceFile.writeSettings();
                ResourceFile.endProgress();
                return;
            }
        }
        // The old menu fades out first; only at fadeLevel 0 is the pending one installed.
        if (currentMenu != pendingMenu) {
            if (fadeLevel <= 0) {
                ageFrames = 0;
                // Entry 7 of the menu being left holds the selection its opener had, so going back
                // from menu 8 restores the item picked in menu 0.
                if (menuChanged || (currentMenu & 0x8000) != 0) {
                    selectedIndex = 0;
                } else {
                    selectedIndex = menuTable[currentMenu][7];
                }
                // save a changed language or progress before leaving the menu
                if ((currentMenu & 0x8000) == 0) {
                    // Mask 130 covers flag 128 (language) and flag 2 (settings). count is found
                    // with the same tests as the writes below, so begin gets exactly as many
                    // records as setStepCount opens.
                    if ((menuTable[currentMenu][4] & 130) != 0) {
                        int count = 0;
                        if ((menuTable[currentMenu][4] & 128) != 0) {
                            if (LocalizedStrings.languageIndex != ResourceFile.values[1]) {
                                count++;
                            }
                        }
                        if ((menuTable[currentMenu][4] & 130) != 0) {
                            if (ResourceFile.hasChanges()) {
                                count++;
                            }
                        }
                        if (count > 0) {
                            ResourceFile.begin(count, true, false, false);
                            if ((menuTable[currentMenu][4] & 128) != 0) {
                                if (LocalizedStrings.languageIndex != ResourceFile.values[1]) {
                                    ResourceFile.setStepCount(1);
                                    LocalizedStrings.loadSet(ResourceFile.values[1]);
                                    Scene.needUpdateStrings = true;
                                }
                            }
                            if ((menuTable[currentMenu][4] & 130) != 0) {
                                if (ResourceFile.hasChanges()) {
                                    ResourceFile.setStepCount(1);
                                    ResourceFile.writeSettings();
                                }
                            }
                            ResourceFile.endProgress();
                        }
                    }
                }
                // setupMenu reads currentMenu's row, so the assignment must come first.
                currentMenu = pendingMenu;
                GameUtil.resetKeys();
                setupMenu(currentMenu);
                // Bit 1 is always set; bit 2 only when the menu can go back or resume.
                softKeyIcons = 1;
                actionFlags &= ~0xf;
                if ((currentMenu & 0x8000) == 0) {
                    if ((menuFlags & 0x20) != 0 || menuTable[currentMenu][6] != -1) {
                        softKeyIcons |= 2;
                    }
                }
            } else {
                fadeLevel -= 32;
                if (fadeLevel < 0) {
                    fadeLevel = 0;
                }
            }
        } else if ((currentMenu & 0x8000) == 0) {
            // A new menu takes 8 frames to fade in before it reacts to keys.
            if (fadeLevel != 256) {
                fadeLevel += 32;
                if (fadeLevel > 256) {
                    fadeLevel = 256;
                }
            } else {
                if ((menuFlags & 1) == 0) {
                    if (GameUtil.wasJustPressed(32776)) {
                        // Moves are clamped to the first and last item, without wrapping.
                        selectedIndex++;
                        if (selectedIndex >= itemCount) {
                            selectedIndex = itemCount - 1;
                        }
                    }
                    if (GameUtil.wasJustPressed(516)) {
                        selectedIndex--;
                        if (selectedIndex < 0) {
                            selectedIndex = 0;
                        }
                    }
                    if (GameUtil.wasJustPressed(4144) && fadeLevel == 256) {
                        selectItem();
                    }
                } else {
                    actionFlags &= ~0xf0;
                    if ((menuFlags & 0x100) == 0) {
                        if (GameUtil.isHeld(32776)) {
                            scrollOffset += 4;
                            // Held keys scroll 4 pixels a frame: with contentHeight 150 and
                            // boxHeight 100 the offset stops at 50, and the hint bit is set only
                            // while not at a limit.
                            if (scrollOffset > contentHeight - boxHeight) {
                                scrollOffset = contentHeight - boxHeight;
                            } else {
                                actionFlags |= 0x20;
                            }
                        } else if (GameUtil.isHeld(516)) {
                            scrollOffset -= 4;
                            if (scrollOffset < 0) {
                                scrollOffset = 0;
                            } else {
                                actionFlags |= 0x10;
                            }
                        }
                    } else {
                        // Auto-scroll moves one pixel every other frame and selects once the
                        // content has passed the top; from -100 with contentHeight 300 that takes
                        // about 802 frames.
                        if ((GameScreen.frameCounter & 1) == 0) {
                            scrollOffset++;
                        }
                        if (scrollOffset > contentHeight && fadeLevel == 256) {
                            selectItem();
                        }
                    }
                    if (GameUtil.wasJustPressed(4144) && fadeLevel == 256) {
                        selectItem();
                    }
                }
                // A press of code 64 acts as going back in every table menu.
                if (GameUtil.wasJustPressed(64)) {
                    activateItem();
                }
            }
        }
        // The cap keeps the counter from overflowing while staying far above any text length drawn
        // here.
        if (ageFrames < 16384) {
            ageFrames++;
        }
    }

    /**
     * Builds the two backdrop shapes: shape 0 is a square of half size 65536 with side midpoints
     * (eight vertices, ten edges), shape 1 four points at 40960 joined by four edges.
     */
    private static void initTables() {
        shapeVertices = new int[2][];
        shapeVertices[0] = new int[]{-65536, -65536, 65536, -65536, 65536, 65536, -65536, 65536, 0, -65536, 0, 65536, -65536, 0, 65536, 0};
        shapeVertices[1] = new int[]{-40960, -40960, -40960, 40960, 40960, -40960, 40960, 40960};
        // Both buffers are sized for shape 0's 16 values, so they also hold shape 1's 8.
        transformedVerts = new int[shapeVertices[0].length];
        screenVerts = new int[shapeVertices[0].length];
        shapeEdges = new int[2][];
        shapeEdges[0] = new int[]{0, 4, 4, 1, 1, 7, 7, 2, 2, 5, 5, 3, 3, 6, 6, 0, 4, 5, 6, 7};
        shapeEdges[1] = new int[]{0, 1, 1, 2, 2, 3, 3, 0};
        // high bits select the animation (active, rotate, pulse, wave), low 16 bits its speed
        shapeFlags = new int[2];
        // Shape 0 uses the active, rotate and wave bits at speed 0x400, turning 4 steps per frame;
        // shape 1 uses active, rotate and pulse at 0x100, one step per frame.
        shapeFlags[0] = 0xb0000 | 0x400;
        shapeFlags[1] = 0x70000 | 0x100;
        visibleCount = 0;
        shapeFrames = new int[2];
    }

    /**
     * Only dynamic codes (bit 0x8000) are rebuilt, since only their text depends on state.
     */
    private static void refreshItemTexts() {
        for (int i = 0; i < itemCount; i++) {
            if ((menuTable[currentMenu][i + 8] & 0x8000) != 0) {
                itemTexts[i] = GameUtil.toGlyphCodes(textForCode(menuTable[currentMenu][i + 8]));
            }
        }
    }

    /**
     * Runs the selected item: toggle codes go to handleAction, other codes are handled per menu.
     * Most paths set bit 1 of actionFlags so the left icon flashes.
     */
    private static void selectItem() {
        if ((currentMenu & 0x8000) == 0) {
            int action = menuTable[currentMenu][selectedIndex + 8];
            if ((action & 0x4000) != 0) {
                handleAction(action);
            } else {
                switch (currentMenu) {
                    case 0:
                        switch (action) {
                            case 3:
                                // A non-zero first save value leads to the continue menu 8,
                                // otherwise straight to the new-game menu 12.
                                if (ResourceFile.saveGameValues[0] != 0) {
                                    switchMenu(8, true);
                                } else {
                                    switchMenu(12, true);
                                }
                                break;

                            case 4:
                                switchMenu(9, true);
                                break;

                            case 5:
                                switchMenu(3, true);
                                break;

                            case 6:
                                switchMenu(4, true);
                                break;

                            case 14:
                                switchMenu(5, true);
                                break;
                            default:
                                break;
                        }
                        actionFlags |= 1;
                        break;

                    case 1:
                    case 2:
                        switch (action) {
                            case 5:
                                switchMenu(3, true);
                                break;

                            case 7:
                                GameFlow.setPaused(false);
                                switchMenu(32768, false);
                                break;

                            case 6:
                                GameFlow.setPaused(false);
                                switchMenu(32769, false);
                                break;

                            case 21:
                                switchMenu(7, true);
                                break;
                            default:
                                break;
                        }
                        actionFlags |= 1;
                        break;

                    case 3:
                        switch (action) {
                            case 19:
                                switchMenu(10, true);
                                actionFlags |= 1;
                                break;
                            default:
                                break;
                        }
                        break;

                    case 4:
                        switch (action) {
                            case 9:
                                GameScreen.startTransition(6, true);
                                break;

                            case 10:
                                activateItem();
                                break;
                            default:
                                break;
                        }
                        actionFlags |= 1;
                        break;

                    case 6:
                        switch (action) {
                            case 45:
                                GameFlow.currentLevel = 0;
                                GameScreen.startTransition(4, true);
                                break;

                            case 46:
                                // Items 45 to 47 start at the first level of each group: with
                                // levelCounts 10 and 12 they give 0, 10 and 22.
                                GameFlow.currentLevel = GameScreen.levelCounts[0];
                                GameScreen.startTransition(4, true);
                                break;

                            case 47:
                                GameFlow.currentLevel = GameScreen.levelCounts[0] + GameScreen.levelCounts[1];
                                GameScreen.startTransition(4, true);
                                break;
                            default:
                                break;
                        }
                        actionFlags |= 1;
                        break;

                    case 7:
                        menuChanged = false;
                        if (menuTable[currentMenu][6] != -1) {
                            activateItem();
                        } else {
                            GameFlow.setPaused(false);
                            switchMenu(32768, false);
                        }
                        actionFlags |= 1;
                        break;

                    case 8:
                        switch (action) {
                            case 17:
                                GameFlow.currentLevel = ResourceFile.saveGameValues[1];
                                GameScreen.startTransition(4, true);
                                break;

                            case 18:
                                switchMenu(12, true);
                                break;
                            default:
                                break;
                        }
                        actionFlags |= 1;
                        break;

                    case 10:
                        // Only the chosen index is stored here; handleInput loads the set when
                        // menu 10, whose flags include 128, is left.
                        ResourceFile.values[1] = action & 0xff;
                        if (GameScreen.firstRun) {
                            switchMenu(11, false);
                        } else {
                            activateItem();
                        }
                        actionFlags |= 1;
                        break;

                    case 11:
                        switch (action) {
                            case 9:
                                ResourceFile.flags[0] = true;
                                break;

                            case 10:
                                ResourceFile.flags[0] = false;
                                break;
                            default:
                                break;
                        }
                        // Item 9 or 10 picks the sound setting, then the first-run path ends at
                        // the main menu.
                        GameScreen.firstRun = false;
                        switchMenu(0, false);
                        actionFlags |= 1;
                        break;

                    case 12:
                        // A new game starts at level 0 with the save reset to its defaults.
                        GameFlow.currentLevel = 0;
                        ResourceFile.restoreSaveGameDefaults();
                        GameScreen.startTransition(4, true);
                        break;

                    case 13:
                        switchMenu(0, false);
                        break;
                    default:
                        break;
                }
            }
        }
    }

    static {
        // Header only: size and position fractions, flags 202 (including 128 and 2, so leaving
        // saves the language and settings) and title string 19.
        menuDefaults = new int[]{128, 128, 64, 80, 202, 19, -1, 0};
        scriptSources = new String[]{"moFay equ $22ea\nmoTar equ $55a0\n\nvec equ pow((x*4.23)/32, 4)*x/7.4\nvel equ pow(x*4+5.63)/7.132", "0432 0376 0196 4211\n1111 0432 9393 0538\n3929 6606 0100 0101\n4942 2324 4343 0411", "Stream: ...a..ab...aes... 4.. fx.#$fa.#!\n\nldy $fd\niny\nlda ($fe),y\nsty $fd", "lda $fffe\npha\nlda $ffff\npha\nlda #0\nsta $fffe\nsta $ffff\npla\nsta $12\npla\nsta $13\nrts", "changeOption:\n\nldy #$00\nlda ($fd),y\nsta $01fe\npha\ntay\nlda $08ae,y\ntax\ndey\npla\nlda ($35),y\nsta $3fff\nrts"};

        // For example, row 0 is half the screen wide at x 32/256 and y 80/256 with flags 84 (0x40,
        // 0x10 and 4) and no title; its items 3, 5, 4, 14 and 6 are handled in selectItem case 0.
        menuTable = new int[][]{
                {128, 128, 32, 80, 84, -1, -1, 0, 3, 5, 4, 14, 6},
                {128, 128, 32, 80, 96, 8, -1, 0, 7, 21, 5, 6},
                {128, 128, 32, 80, 96, 8, -1, 0, 7, 5, 6},
                {240, 128, 16, 48, 74, 5, -1, 0, 49153, 49154, 19},
                {128, 128, 32, 48, 64, 11, -1, 0, 10, 9},
                {256, 128, 0, 48, 9, 14, -1, 0, 0, 32772, 32771, 32772, 32772, 2},
                {128, 128, 32, 80, 72, 18, -1, 0, 45, 46, 47},
                {224, 96, 16, 80, 73, 32773, -1, 0, 32774},
                {128, 128, 32, 80, 72, 3, -1, 0, 17, 18},
                {256, 128, 0, 48, 9, 4, -1, 0, 44},
                // built in load() from menuDefaults and the language list
                null,
                {128, 128, 32, 48, 576, 20, -1, 0, 9, 10},
                {256, 128, 0, 48, 841, -1, -1, 0, 48},
                {256, 128, 0, 48, 857, -1, -1, 0, 49}};
    }
}
