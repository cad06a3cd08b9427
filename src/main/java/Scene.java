/*
 * Runs one level of a tile-map game. loadMap reads the tiles, breakable areas, scene rects, actors
 * and triggers from a stream into static arrays. Each update moves the camera, checks rects and
 * triggers, updates actors, resolves actor pairs and advances chained tile destruction, and draw
 * then paints the backgrounds, tiles, actors and HUD. All state is shared through static fields,
 * and actors live in one fixed array of 60 slots that insertActor fills by looking for a slot
 * whose active flag is false. loadResources must run before loadMap, and setViewport before draw.
 */
import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;

public final class Scene
{
    /**
     * Number of SceneActor slots. initActors places them right after the 16 SceneNode slots, so
     * they occupy slots 16 to 51.
     */
    public static final int MAX_ACTORS = 36;
    /**
     * draw walks this many slots from actorStartIndex. That spans the 36 actor slots and the 8
     * particle slots, 16 to 59.
     */
    public static final int MAX_ALIVE_ACTORS = 44;
    /**
     * Total slot count: 16 nodes, 36 actors and 8 particle layers make 60. actors and actorsOrder
     * both have this length.
     */
    public static final int MAX_NODES = 60;
    /**
     * Each buffered actor record is this many ints long, so record n starts at n * 10. The PROP_
     * constants are offsets inside a record.
     */
    public static final int BUFFERED_ACTOR_PROPS_LENGTH = 10;
    /**
     * Record state. loadActors writes 1 for a record waiting to spawn and refuses to overwrite a
     * nonzero slot. insertActor accepts only 1, then stores 3, or 2 when subtype bit 0x40 is set.
     */
    public static final int PROP_USED = 0;
    public static final int PROP_RECT_ID = 1;
    /**
     * 1 asks insertActor for a SceneActor slot and 0 for a SceneNode slot. Any other value makes
     * the insertion fail.
     */
    public static final int PROP_ACTOR_TYPE = 2;
    /**
     * The low 6 bits pick the sprite and state, and bit 0x40 only changes the USED value written
     * after insertion. A direct spawn of subtype 0 becomes the player.
     */
    public static final int PROP_ACTOR_SUBTYPE = 3;
    /**
     * Positions are in world units: 256 per 32-pixel tile, so 8 units make one pixel.
     */
    public static final int PROP_POSITION_X = 4;
    public static final int PROP_POSITION_Y = 5;
    /**
     * Flag word of the record. updateSceneRects passes it to passesSceneRectFilter with the
     * CHECKFLAG filter before spawning, and it is copied to attribute 10.
     */
    public static final int PROP_DEPENDENCY = 6;
    /**
     * The three PROP values are read as unsigned bytes (0..255) and copied to attributes 4, 5 and
     * 6. For weapon pickups, dropWeapon stores slot + 6 in PROP1 and ammo + 1 in PROP2.
     */
    public static final int PROP1 = 7;
    public static final int PROP2 = 8;
    public static final int PROP3 = 9;
    /**
     * Bits 27..29 (0x38000000) of a rect or actor flag word hold its dependency kind. 0 means the
     * word has no condition.
     */
    public static final int SCENERECTFLAG_TYPEMASK = 939524096;
    /**
     * 0x08000000. A rect word of this kind only activates once all of its low 12 bits are set in
     * dependencyFlags.
     */
    public static final int SCENERECTFLAG_DEP_LOADDESTROY = 134217728;
    /**
     * 0x10000000. passesSceneRectFilter handles this filter exactly like LOADDESTROY.
     */
    public static final int SCENERECTFLAG_DEP_CLAIMFLAG = 268435456;
    /**
     * 0x18000000. A buffered actor word of this kind is held back while any of its low 12 bits is
     * missing from dependencyFlags.
     */
    public static final int SCENERECTFLAG_DEP_CHECKFLAG = 402653184;
    /**
     * The BLENDPERCENT values are fractions of 256. The near layer scrolls at 144/256 of camera
     * speed (about 56%), the far layer at 112/256 (about 44%) and the single layer at 40/256
     * (about 16%).
     */
    public static final int BLENDPERCENT_BIGPARALLAXNEARBG = 144;
    public static final int BLENDPERCENT_BIGPARALLAXFARBG = 112;
    public static final int BLENDPERCENT_SMALLPARALLAXBG = 40;
    /**
     * Share of the remaining gap, 48/256 or about 19%, that the camera closes per frame when it
     * sits outside an active rect limit.
     */
    public static final int BLENDPERCENT_CAMERADISPLACE = 48;
    /**
     * Camera velocity keeps 160/256 (62.5%) of its value each frame.
     */
    public static final int CAMERADAMPINGPERCENT = 160;
    /**
     * Velocity added per frame by held keys while there is no player.
     */
    public static final int MANUALCAMERASCROLLSPEED = 20;
    /**
     * The follow target normally sits 320 units (40 pixels) above the player. With player flag
     * 0x800 set it sits 256 units below. isBufferedActorOnScreen and updateSceneRects add 320 back
     * onto cameraY.
     */
    public static final int CAMERA_OFFSET_U = 320;
    public static final int CAMERA_OFFSET_D = 256;
    /**
     * A map entry keeps the tile sheet frame in bits 0..6 and the solid flag in bit 7. A breakable
     * area's replacement tile goes in bits 8..15, and destroyTile accepts any value of 256 or
     * more.
     */
    public static final int TILE_MASK_SOLID = 128;
    public static final int TILE_MASK_BREAK = 256;
    public static final int TILE_MASK_VARIATION = 127;

    /**
     * ID of the rect the player is locked in, or -1. It is set on entry and reset to -1 when the
     * lock ends and in loadMap.
     */
    public static int activeRectID;
    /**
     * Counted actors of the locked rect. It rises here on entry spawns and wave spawns, and rect
     * kinds 1 and 2 only release their lock once it is 0 or less.
     */
    public static int activeRectActorCounter;
    /**
     * Waves still to spawn in a kind-1 rect, taken from the low nibble of rect field 3.
     */
    public static int activeRectCharges;
    /**
     * Actor subtype used for wave spawns, looked up in weaponSubtypes by the high nibble of rect
     * field 3.
     */
    public static int activeRectWeapon;
    /**
     * Number of 10-int records in bufferedActors. It also sets where the loadActors ring index
     * wraps.
     */
    public static int bufferedActorCount;
    public static int frameEventCount;
    /**
     * Slot boundaries set by initActors: SceneNodes from 0, SceneActors from 16 and particle
     * layers from 52.
     */
    public static int firstSlotIndex;
    public static int actorStartIndex;
    public static int particlesStartIndex;
    /**
     * Set by insertActor when a subtype-0 actor is spawned directly. update scrolls the camera by
     * keys instead while it is null.
     */
    public static SceneActor player;
    /**
     * Weapon slot 0..5, indexing weaponAmmo and weaponMaxAmmo. 0 means no weapon, and pickupWeapon
     * only replaces a nonzero slot when forced.
     */
    public static int currentWeaponSlot;
    /**
     * drawHud shows up to 4 life icons, one filled per life.
     */
    public static int lifeCount;
    /**
     * drawHud treats this as 0..256 of the bomb icon's fill. Any value above 0 fades the bomb icon
     * in.
     */
    public static int bombCharge;
    /**
     * Slot indexes of the particle layers inside 52..59, fixed by initActors.
     */
    public static int particleLayerA;
    public static int particleLayerB;
    public static int bulletLayer;
    public static int armLayer;
    public static int effectLayer;
    public static int playerArmLayer;
    /**
     * Equals mapWidth * 256 - 16 world units; for example, 64 tiles give 16368.
     */
    public static int mapWidthPixels;
    /**
     * Number of pairs tested per frame. update resets it before the collision pass, and draw shows
     * it as debug text.
     */
    public static int numCollisionTests;
    /**
     * Whether draw paints the parallax background. draw recomputes it from the tiles it visits, so
     * each value applies to the following frame.
     */
    private static boolean backgroundVisible;
    /**
     * Set to 6 by playTransition(0) and counted down once per update. draw paints the flash while
     * it is above 0.
     */
    private static int flashCountdown;
    /**
     * Spacing in pixels between the flash lines. It doubles every update after the first flash
     * frame.
     */
    private static int flashColorStep;
    /**
     * Next write position in the bufferedActors ring, counted in records.
     */
    private static int bufferedActorLoadIndex;
    /**
     * Number of valid entries in actorsOnScreenZOrder for this frame.
     */
    private static int actorsOnScreenZOrder_length;
    /**
     * Map size in tiles, read from the level as signed bytes.
     */
    private static int mapWidth;
    private static int mapHeight;
    /**
     * Highest column and row index draw visits, from setViewport. Both are the whole tiles in the
     * view plus one.
     */
    private static int lastViewColumn;
    private static int lastViewRow;
    /**
     * World-unit bounds that keep the camera inside the map.
     */
    private static int minWorldY;
    private static int maxWorldY;
    private static int minWorldX;
    private static int maxWorldX;
    /**
     * Edges of the highlight box in screen pixels. They ease toward the highlighted tiles each
     * frame.
     */
    private static int highlightTop;
    private static int highlightBottom;
    private static int highlightLeft;
    private static int highlightRight;
    /**
     * True while tile destruction is chained. flushTileUpdates advances tileFlushTick only while
     * this is set.
     */
    private static boolean tileUpdatesPending;
    /**
     * Tick that selects which tile cache is written and which is flushed. It changes roles every 4
     * ticks.
     */
    private static int tileFlushTick;
    /**
     * Queue requests since the last flush. A flush with none clears tileUpdatesPending.
     */
    private static int tileCacheLength;
    /**
     * Cache of packed tile positions (x | y << 16) that alternates with tileCache1. An entry of 0
     * is empty.
     */
    private static int[] tileCache0;
    /**
     * Screen rectangle of the view in pixels. halfViewHeight is half its height.
     */
    public static int viewPortX;
    public static int viewPortY;
    public static int viewWidth;
    public static int viewHeight;
    public static int halfViewHeight;
    /**
     * mapWidth / 32 with integer division; for example, 100 tiles give 3.
     */
    public static int mapSectionCount;
    // log2 of the collision chunk size in tiles, on both axes.
    public static final int chunkShift = 2;
    /**
     * Row-major tile array, index y * mapWidth + x.
     */
    public static short[] map;
    /**
     * Number of (column, row) pairs in highlightTiles, at most 4 since the array holds 8 ints.
     */
    public static int highlightCount;
    /**
     * Frames the current highlight has been shown, counted by updateHud and reset to 0 when it
     * ends.
     */
    public static int highlightTimer;
    /**
     * True while a kind 1 or 2 rect limits the camera to activeRectMinX..activeRectMaxX, plus a
     * 128-unit margin on each side.
     */
    public static boolean activeSceneRectWithLimit;
    public static int activeRectMinX;
    public static int activeRectMaxX;
    public static ResourceFile actorBank;
    public static ResourceFile spritePalette;
    public static Sprite tileSheet;
    public static Sprite parallaxSheet;
    public static Sprite markerSheet;
    public static Sprite statusIconSheet;
    public static Sprite weaponSelectSheet;
    public static Sprite healthbarSheet;
    public static Sprite bombSheet;
    /**
     * Glyph codes and pixel widths of the banner strings, one per animStringIDs entry. Banner
     * indices used here are 0, 1..3, 4 + a pickup's attributes[4] and 17.
     */
    public static int[][] animStrings;
    public static int[] animStringWidths;
    /**
     * Set to make the next update rebuild the banner glyphs.
     */
    public static boolean needUpdateStrings;
    /**
     * Pairs found overlapping this frame, for the debug text.
     */
    public static int numCollisions;
    private static int[] tileCache1;
    /**
     * Frame sizes cached by loadResources for drawHud.
     */
    private static int bombFrameWidth;
    private static int bombFrameHeight;
    private static int healthbarFrameHeight;
    /**
     * HUD fades run 0..256 linearly, and each *Eased field is that value after GameUtil.easeCurve.
     */
    private static int bombFade;
    private static int bombFadeEased;
    private static int iconFade;
    private static int iconFadeEased;
    private static int iconHoldTimer;
    private static int displayedStatusFlags;
    private static int weaponFade;
    private static int weaponFadeEased;
    /**
     * Banner state. isTriggerActive means a banner is shown, triggerAnim is its index,
     * triggerIndex is how many glyphs are revealed and triggerTimer counts down the hold time.
     */
    private static boolean isTriggerActive;
    private static int triggerAnim;
    private static int triggerIndex;
    private static int triggerTimer;
    /**
     * Number of 5-int records in triggers.
     */
    private static int numTriggers;
    /**
     * Active slots with an objectType other than 2 updated this frame.
     */
    public static int activeActorsCounter;
    public static boolean cheatMode;
    public static int randomSeed;
    /**
     * restartRequested is set by trigger action 4 and checkpointReached by action 5. isFirstFrame
     * makes the first update after loadMap run its setup pass.
     */
    public static boolean restartRequested;
    public static boolean checkpointReached;
    public static boolean isFirstFrame;
    /**
     * Level flags: the low 12 bits are set or cleared by triggers and rects.
     * previousDependencyFlags is the value from the last update, used to find newly set bits.
     */
    public static int dependencyFlags;
    public static int previousDependencyFlags;
    /**
     * Countdown started by trigger action 3. messageY holds the tag that kind-2 triggers compare
     * against when it expires.
     */
    public static boolean messageActive;
    public static int messageTimer;
    public static int messageY;
    /**
     * cameraX and cameraY are the view centre in world units. cameraPixelX and cameraPixelY are
     * the view's top-left corner in pixels.
     */
    public static int cameraX;
    public static int cameraY;
    public static int cameraPixelX;
    public static int cameraPixelY;
    public static int cameraVelX;
    public static int cameraVelY;
    /**
     * Shake amplitude in world units and the amount it drops each frame.
     */
    public static int shakeIntensity;
    public static int shakingDecreaseValue;
    /**
     * Rect count, the rect checked next (round robin) and the offset into rects of the locking
     * rect, or -1.
     */
    public static int numRects;
    public static int activeSceneRectIndex;
    public static int activeLockRectArrIndex;
    /**
     * [2] and [3] are the view size in world units, and [4] and [5] are half of it. [0] and [1]
     * stay 0.
     */
    public static int[] viewRect = new int[6];
    /**
     * 9 ints per rect: used-up counter, ID, kind, charges and weapon nibbles, x, y, width, height
     * and flag word.
     */
    public static int[] rects = null;
    /**
     * Subtypes for kind-1 wave spawns, picked by the high nibble of rect field 3.
     */
    private static int[] weaponSubtypes = { 12, 9, 11, 10 };
    /**
     * Ring of 10-int records for actors that spawn when their rect activates.
     */
    public static int[] bufferedActors = null;
    /**
     * One-record scratch buffer reused by every direct spawn. insertActor sets its USED field to 3
     * or 2, so it must be refilled before the next spawn.
     */
    private static int[] sceneBuffer = new int[10];
    /**
     * Update and collision order of slots. Entries 0..15 always stay 0..15, and the rest is kept
     * roughly sorted by y.
     */
    public static int[] actorsOrder = null;
    /**
     * All 60 slots created by initActors.
     */
    public static SceneNode[] actors = null;
    /**
     * Slots drawn in z order. update fills it each frame, up to 16 entries.
     */
    private static int[] actorsOnScreenZOrder = new int[16];
    /**
     * Ammo per weapon slot. For slot 4, bit 0x800 makes the HUD bar blink empty and the low 11
     * bits are the value drawn.
     */
    public static int[] weaponAmmo = new int[6];
    public static final int[] weaponMaxAmmo = { -1, 200, 50, 100, 256, 10 };
    public static final int[] weaponBaseAmmo = { -1, 100, 25, 50, 100, 3 };
    /**
     * Highlighted tiles as (column, row) pairs.
     */
    public static int[] highlightTiles = new int[8];
    /**
     * Player flag bits shown as status icons, in icon order. Together they form the 0x6c000000
     * mask used in updateHud.
     */
    private static int[] statusFlagMasks = { 1073741824, 536870912, 67108864, 134217728 };
    /**
     * Localized string IDs in banner index order.
     */
    private static final int[] animStringIDs =
    {
        22, 23, 24, 25, 32, 34, 35, 33, 31, 30, 29, 36, 37, 38, 39, 40, 41, 42, 27, 26, 28, 43
    };
    /**
     * 5 ints per trigger: kind, action type, param1, param2 and flag word.
     */
    private static int[] triggers = null;

    /**
     * Template rows indexed by an actor's attributes[0]. applyActorTemplate copies the columns
     * into attributes 3, 13, 14, 12, 15, 9 and 1.
     */
    public static final int[][] actorTemplates =
    {
        new int[] { 10, 248, 64, 0, 256, 160, 655459 },
        new int[] { 10, 224, 64, 232, 40, 160, 14811239 },
        new int[] { 10, 256, 0, 0, 0, 0, 265280 },
        new int[] { 10, 0, 0, 0, 0, 120, 132176 },
        new int[] { 10, 224, 64, 232, 40, 160, 14811239 },
        new int[] { 10, 224, 64, 200, 40, 160, 71 },
        new int[] { 10, 0, 0, 0, 0, 0, 8390000 },
        new int[] { 10, 0, 0, 0, 0, 0, 8390000 },
        new int[] { 10, 0, 0, 0, 0, 0, 8390000 },
        new int[] { 10, 208, 32, 192, 16, 160, 8520545 },
        new int[] { 10, 232, 32, 192, 16, 160, 2097507 },
        new int[] { 10, 224, 448, 192, 256, 160, 10617187 },
        new int[] { 10, 248, 64, 0, 256, 160, 11141219 },
        new int[] { 10, 248, 64, 0, 256, 160, 11141219 },
        new int[] { 10, 208, 32, 192, 16, 160, 131427 },
        new int[] { 10, 208, 32, 192, 16, 160, 131427 },
        new int[] { 10, 224, 32, 240, 16, 160, 131939 },
        new int[] { 10, 256, 0, 0, 0, 0, 263232 },
        new int[] { 10, 256, 0, 0, 0, 0, 263232 }
    };
    /**
     * Flag word given to a new SceneNode by its attributes[0]; for example, type 5 gets 6336.
     */
    public static final int[] nodeDefaultFlags = { 4096, 4096, 4096, 4096, 4096, 6336, 4096, 4096, 2240 };
    public static int[] damageTable = { 20, 20, 8, 8, 0, 12, 40, 40, 4, 36, 36, 24, 24, 12, 12, 64, 64 };

    /**
     * Spawns the record at the given offset into the first free slot of its range and returns that
     * slot index, or -1. Only a record whose USED is 1 is accepted. Any other value, a type other
     * than 0 or 1, or a full range prints the record, blocks the calling thread for 1500 ms and
     * returns -1. Spawn type 1 ties the new actor back to its buffered record.
     */
    public static final int insertActor(int[] bufferedActorsArr, int bufferedActorsArrOffset, int actorSpawnType)
    {
        if (bufferedActorsArr[bufferedActorsArrOffset + PROP_USED] == 1)
        {
            int nodeIndex;
            if (bufferedActorsArr[bufferedActorsArrOffset + PROP_ACTOR_TYPE] == 1)
            {
                // The scan starts at actorStartIndex and covers exactly MAX_ACTORS slots, so it
                // never reaches the particle layers that follow.
                nodeIndex = actorStartIndex;
                // Type 1 looks for a free SceneActor in slots 16..51, and type 0 for a free
                // SceneNode in slots 0..15. A slot is free while `active` is false.
                for (int n = 0; n < MAX_ACTORS; n++, nodeIndex++)
                {
                    if (!actors[nodeIndex].active)
                    {
                        SceneActor tmpActor = (SceneActor) actors[nodeIndex];

                        // Attribute 7 keeps the actor's own slot, and attribute 2 its rect ID,
                        // which is -1 for actors spawned outside any rect.
                        tmpActor.setAttribute(7, nodeIndex);
                        tmpActor.setAttribute(2, bufferedActorsArr[bufferedActorsArrOffset + PROP_RECT_ID]);
                        // setState and loadSprite take the low 6 bits of the subtype. Bit 0x40 is
                        // used only for the USED update below.
                        tmpActor.setState(bufferedActorsArr[bufferedActorsArrOffset + PROP_ACTOR_SUBTYPE] & 63);
                        tmpActor.loadSprite(bufferedActorsArr[bufferedActorsArrOffset + PROP_ACTOR_SUBTYPE] & 63, spritePalette, actorBank);
                        // Fills attributes 1, 3, 9 and 12..15 from the row picked by
                        // attributes[0]. The record's own values go to attributes 4, 5, 6 and 10,
                        // so neither set overwrites the other.
                        applyActorTemplate(tmpActor);

                        tmpActor.posX = bufferedActorsArr[bufferedActorsArrOffset + PROP_POSITION_X];
                        tmpActor.posY = bufferedActorsArr[bufferedActorsArrOffset + PROP_POSITION_Y];

                        tmpActor.setAttribute(10, bufferedActorsArr[bufferedActorsArrOffset + PROP_DEPENDENCY]);
                        tmpActor.setAttribute(4, bufferedActorsArr[bufferedActorsArrOffset + PROP1]);
                        tmpActor.setAttribute(5, bufferedActorsArr[bufferedActorsArrOffset + PROP2]);
                        tmpActor.setAttribute(6, bufferedActorsArr[bufferedActorsArrOffset + PROP3]);

                        // reset runs only after every attribute and the position are in place.
                        tmpActor.reset();

                        // With spawn type 1, attribute 8 keeps the offset into bufferedActors,
                        // marked by flag 8 in attributes[1]. Direct actor spawns store -1 there
                        // instead.
                        if (actorSpawnType == 1)
                        {
                            tmpActor.attributes[1] |= 8;
                            tmpActor.setAttribute(8, bufferedActorsArrOffset);
                        }
                        else
                        {
                            tmpActor.setAttribute(8, -1);

                            // A direct spawn of subtype 0 becomes the player. The camera jumps
                            // onto it with its velocity cleared.
                            if ((bufferedActorsArr[bufferedActorsArrOffset + PROP_ACTOR_SUBTYPE] & 63) == 0)
                            {
                                player = tmpActor;
                                setCameraPosition(player.posX, player.posY, true);
                            }
                        }

                        // active is set last, once the slot is fully set up. The scans here and in
                        // update use active as the in-use marker.
                        tmpActor.active = true;

                        // 3 marks the record as spawned, so the == 1 tests in updateSceneRects
                        // skip it from then on. With subtype bit 0x40, 3 & 2 leaves 2, which those
                        // tests also skip.
                        bufferedActorsArr[bufferedActorsArrOffset + PROP_USED] = 3;
                        if ((bufferedActorsArr[bufferedActorsArrOffset + PROP_ACTOR_SUBTYPE] & 0x40) != 0)
                        {
                            bufferedActorsArr[bufferedActorsArrOffset + PROP_USED] &= 2;
                        }
                        return nodeIndex;
                    }
                }
            }
            else if (bufferedActorsArr[bufferedActorsArrOffset + PROP_ACTOR_TYPE] == 0)
            {
                // SceneNode range: 16 slots starting at firstSlotIndex, which is 0.
                nodeIndex = firstSlotIndex;
                for (int n = 0; n < 16; n++, nodeIndex++)
                {
                    if (!actors[nodeIndex].active)
                    {
                        SceneNode tmpNode = actors[nodeIndex];

                        tmpNode.setAttribute(7, nodeIndex);
                        tmpNode.setAttribute(2, bufferedActorsArr[bufferedActorsArrOffset + PROP_RECT_ID]);
                        tmpNode.setState(bufferedActorsArr[bufferedActorsArrOffset + PROP_ACTOR_SUBTYPE] & 63);
                        tmpNode.loadSprite(bufferedActorsArr[bufferedActorsArrOffset + PROP_ACTOR_SUBTYPE] & 63, spritePalette, actorBank);

                        tmpNode.posX = bufferedActorsArr[bufferedActorsArrOffset + PROP_POSITION_X];
                        tmpNode.posY = bufferedActorsArr[bufferedActorsArrOffset + PROP_POSITION_Y];

                        tmpNode.setAttribute(10, bufferedActorsArr[bufferedActorsArrOffset + PROP_DEPENDENCY]);
                        // The node's whole flag word comes from nodeDefaultFlags by its
                        // attributes[0], read after setState and loadSprite have run.
                        tmpNode.attributes[1] = nodeDefaultFlags[tmpNode.attributes[0]];
                        tmpNode.setAttribute(4, bufferedActorsArr[bufferedActorsArrOffset + PROP1]);
                        tmpNode.setAttribute(5, bufferedActorsArr[bufferedActorsArrOffset + PROP2]);
                        tmpNode.setAttribute(6, bufferedActorsArr[bufferedActorsArrOffset + PROP3]);

                        tmpNode.reset();

                        if (actorSpawnType == 1)
                        {
                            tmpNode.attributes[1] |= 8;
                            tmpNode.setAttribute(8, bufferedActorsArrOffset);
                        }

                        tmpNode.active = true;

                        // Same USED update as in the actor branch: 3, or 2 when subtype bit 0x40
                        // is set.
                        bufferedActorsArr[bufferedActorsArrOffset + PROP_USED] = 3;

                        if ((bufferedActorsArr[bufferedActorsArrOffset + PROP_ACTOR_SUBTYPE] & 0x40) != 0)
                        {
                            bufferedActorsArr[bufferedActorsArrOffset + PROP_USED] &= 2;
                        }

                        return nodeIndex;
                    }
                }
            }
        }

        // Reached when no slot was free, USED was not 1 or the type matched neither range. Every
        // failure pauses the calling thread for 1.5 s.
        System.out.println("Scene.insertSceneNode(): Failed to insert node!");
        debugPrintBufferedActor(bufferedActorsArrOffset / BUFFERED_ACTOR_PROPS_LENGTH, bufferedActorsArr);
        try
        {
            Thread.sleep(1500L);
        }
        catch (Exception e)
        {
        }

        return -1;
    }

    /**
     * Drops all level data: the actor, rect, trigger and buffered arrays through releaseActors,
     * both tile caches, both resource files, every sprite sheet and the banner glyphs.
     * loadResources and loadMap must run again before the next update or draw.
     */
    public static final void unload()
    {
        releaseActors();

        tileCache0 = null;
        tileCache1 = null;
        spritePalette = null;
        actorBank = null;
        markerSheet = null;
        statusIconSheet = null;
        healthbarSheet = null;
        weaponSelectSheet = null;
        bombSheet = null;
        tileSheet = null;
        parallaxSheet = null;

        unloadFrameData();
    }

    /**
     * Type 0 starts the 6-frame flash, a shake of 48 falling by 3 per frame (16 frames), a sound
     * and a 500 ms vibration. Type 1 only shakes, falling by 6 per frame (8 frames), and vibrates
     * for 200 ms. Other values do nothing.
     */
    public static final void playTransition(int typeTransition)
    {
        switch (typeTransition)
        {
        case 0:
            flashCountdown = 6;
            shakeIntensity = 48;
            shakingDecreaseValue = 3;
            GameScreen.queueSound(3, false, true);
            GameScreen.vibrate(500);
            break;
        case 1:
            shakeIntensity = 48;
            shakingDecreaseValue = 6;
            GameScreen.vibrate(200);
            break;
        default:
            break;
        }
    }

    /**
     * Stores the screen area of the view and derives its size in world units. It also moves the
     * camera to (0, 0) with no velocity, empties the z list, and resets the weapon slot and the
     * icon and bomb fades.
     */
    public static final void setViewport(int p_x, int p_y, int p_width, int p_height)
    {
        viewPortX = p_x;
        viewPortY = p_y;
        viewWidth = p_width;
        viewHeight = p_height;
        halfViewHeight = p_height >> 1;
        viewRect[0] = 0;
        viewRect[1] = 0;
        // Pixels times 8 gives world units, so [2] and [3] are the full view and [4] and [5] are
        // half of it. For example, a 176-pixel-wide view gives 1408 and 704.
        viewRect[2] = p_width << 3;
        viewRect[3] = p_height << 3;
        viewRect[4] = p_width << 2;
        viewRect[5] = p_height << 2;

        // Example: 1408 >> 8 = 5, plus 1 gives 6. draw then paints columns 0..6, seven tiles or
        // 224 pixels, which covers a 176-pixel view at any scroll offset.
        lastViewColumn = (viewRect[2] >> 8) + 1;
        lastViewRow = (viewRect[3] >> 8) + 1;

        tileUpdatesPending = false;
        setCameraPosition(0, 0, true);
        actorsOnScreenZOrder_length = 0;
        currentWeaponSlot = 0;
        iconFade = 0;
        bombFade = 0;
    }

    /**
     * Pushes every active SceneActor within maxDistance of (x, y) straight away from that point.
     * The strength falls linearly from intensity at the centre to 0 at the edge. Slot
     * actorIndexException is skipped, and -1 skips none. Node and particle slots are never
     * touched.
     */
    public static final void applyKnockback(int x, int y, int maxDistance, int intensity, int actorIndexException)
    {
        int i = actorStartIndex;

        for (int n = 0; n < MAX_ACTORS; n++, i++)
        {
            if (i == actorIndexException || !actors[i].active)
                continue;

            // A new two-element vector per actor. normalizeVector turns it into the push direction
            // in place and returns its length.
            int[] knockbackVector = new int[2];
            knockbackVector[0] = actors[i].posX - x;
            knockbackVector[1] = actors[i].posY - y;

            // Compares the squared distance from GameUtil, at scale 8, with maxDistance squared
            // over 256, so only actors strictly inside the radius react.
            if (GameUtil.scaledSquaredLength(knockbackVector, 8) < maxDistance * maxDistance >> 8)
            {
                // The subtraction binds before the shift: ((maxDistance - length) << 8) /
                // maxDistance gives 0..256, which is then scaled by intensity / 256. Example:
                // maxDistance 512, length 128 and intensity 64 give (384 << 8) / 512 = 192, and
                // 192 * 64 >> 8 = 48.
                int falloff = (maxDistance - (GameUtil.normalizeVector(knockbackVector, knockbackVector, 8) >> 8) << 8) / maxDistance * intensity >> 8;
                ((SceneActor) actors[i]).moveWithCollision(knockbackVector[0], knockbackVector[1], falloff, null);
            }
        }
    }

    /**
     * Spawns the particles and sound for one shot of effect type 0..9 at (x, y). armDirection true
     * puts the muzzle at +offsetX and keeps velX; false mirrors both and picks the mirrored bullet
     * frame. Only the bullet particle stores actorIndex as its owner. Types 0, 1, 4 and 6..9 read
     * the shooter's velocity, so they need a valid actorIndex; types 2, 3 and 5 also work with -1.
     */
    public static final void spawnEffect(int effectType, int x, int y, int velX, int velY, int offsetX, int offsetY, boolean armDirection, int actorIndex)
    {
        SceneNode actorActivated = null;
        if (actorIndex != -1)
        {
            actorActivated = actors[actorIndex];
        }

        SceneParticles efxAnimArm;
        int xPosAnim41;
        int yPosAnim41;

        // the player's arm is drawn on its own layer relative to the player
        if (actorActivated == player)
        {
            // The player's arm layer gets only the offsets, with no x or y, because update moves
            // that layer onto the player's position every frame.
            efxAnimArm = (SceneParticles) actors[playerArmLayer];
            xPosAnim41 = 0;
            yPosAnim41 = 0;
        }
        else
        {
            efxAnimArm = (SceneParticles) actors[armLayer];
            xPosAnim41 = x;
            yPosAnim41 = y;
        }

        SceneParticles efxAnimBullet = (SceneParticles) actors[bulletLayer];
        SceneParticles sparkA = (SceneParticles) actors[particleLayerA];

        switch (effectType)
        {
            case 0:
                if (armDirection)
                {
                    efxAnimBullet.spawnParticle(x + offsetX, y + offsetY, velX, velY, 20, 2, 1, actorIndex);
                    // The arm piece moves with the shooter's velocity plus the shot's velocity.
                    efxAnimArm.spawnParticle(xPosAnim41 + offsetX, yPosAnim41 + offsetY, actorActivated.velocityX + velX, actorActivated.velocityY + velY, 20, 0, 0, -1);
                }
                else
                {
                    efxAnimBullet.spawnParticle(x - offsetX, y + offsetY, -velX, velY, 20, 3, 1, actorIndex);
                    efxAnimArm.spawnParticle(xPosAnim41 - offsetX, yPosAnim41 + offsetY, actorActivated.velocityX - velX, actorActivated.velocityY + velY, 20, 1, 0, -1);
                }
                GameScreen.queueSound(2, false, false);
                break;

            case 1:
                {
                    // One random int feeds all three sparks. Each spark adds the low 6 bits to its
                    // x speed and the low 3 bits to its y speed, then the seed shifts 8 bits for
                    // the next spark. Example: a low byte of 42 gives x speed (velX >> 4) + 42 and
                    // y speed -30 + 2 = -28, on top of the shooter's.
                    int seed = Main.random.nextInt();

                    if (armDirection)
                    {
                        efxAnimBullet.spawnParticle(x + offsetX, y + offsetY, velX, velY, 20, 0, 1, actorIndex);
                        for (int j = 0; j < 3; j++)
                        {
                            // Sparks start 70 units back from the muzzle offset.
                            sparkA.spawnParticle(x + (offsetX - 70), y + offsetY, actorActivated.velocityX + ((velX >> 4) + (seed & 63)),
                                    actorActivated.velocityY + (-30 + (seed & 7)), 20, 1, 0, -1);
                            seed >>= 8;
                        }
                    }
                    else
                    {
                        efxAnimBullet.spawnParticle(x - offsetX, y + offsetY, -velX, velY, 20, 1, 1, actorIndex);
                        for (int j = 0; j < 3; j++)
                        {
                            sparkA.spawnParticle(x - (offsetX - 70), y + offsetY, actorActivated.velocityX - ((velX >> 4) + (seed & 63)),
                                    actorActivated.velocityY + (-30 + (seed & 7)), 20, 1, 0, -1);
                            seed >>= 8;
                        }
                    }
                    GameScreen.queueSound(2, false, false);
                }
                break;

            case 2:
                if (armDirection)
                {
                    efxAnimBullet.spawnParticle(x + offsetX, y + offsetY, velX, velY, 30, 4, 1, actorIndex);
                }
                else
                {
                    efxAnimBullet.spawnParticle(x - offsetX, y + offsetY, -velX, velY, 30, 4, 1, actorIndex);
                }
                break;

            case 3:
                {
                    int seed = Main.random.nextInt();

                    // Two sparks scatter from the impact point. Each takes 5 bits for x and the
                    // next 5 for y, mapped by (v << 1) - 32 to -32..30, plus an eighth of the shot
                    // velocity, then shifts 10 bits.
                    for (int j = 0; j < 2; j++)
                    {
                        sparkA.spawnParticle(x, y, (velX >> 3) + (((seed & 31) << 1) - 32),
                                (velY >> 3) + (((seed >> 5 & 31) << 1) - 32), 20, 1, 0, -1);
                        seed >>= 10;
                    }
                    efxAnimBullet.spawnParticle(x + offsetX, y + offsetY, velX, velY, 30, 5, 1, actorIndex);
                    GameScreen.queueSound(2, false, false);
                }
                break;

            case 4:
                {
                    int seed = Main.random.nextInt();
                    if (armDirection)
                    {
                        efxAnimBullet.spawnParticle(x + offsetX, y + offsetY, velX, velY, 20, 6, 1, actorIndex);
                        efxAnimArm.spawnParticle(xPosAnim41 + offsetX, yPosAnim41 + offsetY, actorActivated.velocityX + velX, actorActivated.velocityY + velY, 20, 2, 0, -1);
                        // The third particle's x speed is 16..19 against the shot direction and
                        // its y speed is -16..-47. Its fifth argument varies 23..30 from bits
                        // 14..16 of the seed.
                        sparkA.spawnParticle(x, y + offsetY, -(16 + (seed & 3)) + actorActivated.velocityX, -(16 + (seed & 31)) + actorActivated.velocityY,
                                23 + (seed >> 14 & 7), 7, 0, -1);
                    }
                    else
                    {
                        efxAnimBullet.spawnParticle(x - offsetX, y + offsetY, -velX, velY, 20, 7, 1, actorIndex);
                        efxAnimArm.spawnParticle(xPosAnim41 - offsetX, yPosAnim41 + offsetY, actorActivated.velocityX - velX, actorActivated.velocityY + velY, 20, 3, 0, -1);
                        sparkA.spawnParticle(x, y + offsetY, 16 + (seed & 3) + actorActivated.velocityX, -(16 + (seed & 31)) + actorActivated.velocityY,
                                23 + (seed >> 14 & 7), 7, 0, -1);
                    }
                    GameScreen.queueSound(2, false, false);
                }
                break;

            case 5:
                efxAnimBullet.spawnParticle(x + offsetX, y + offsetY, velX, velY, 30, 8, 1, actorIndex);
                GameScreen.queueSound(2, false, false);
                break;

            case 6:
                {
                    int seed = Main.random.nextInt();

                    if (armDirection)
                    {
                        efxAnimBullet.spawnParticle(x + offsetX, y + offsetY, velX, velY, 20, 13, 1, actorIndex);
                        efxAnimArm.spawnParticle(xPosAnim41 + offsetX, yPosAnim41 + offsetY, actorActivated.velocityX + velX, actorActivated.velocityY + velY, 20, 4, 0, -1);
                        sparkA.spawnParticle(x, y + offsetY, -(16 + (seed & 15)) + actorActivated.velocityX, -(16 + (seed & 31)) + actorActivated.velocityY,
                                23 + (seed >> 14 & 7), 7, 0, -1);
                    }
                    else
                    {
                        efxAnimBullet.spawnParticle(x - offsetX, y + offsetY, -velX, velY, 20, 14, 1, actorIndex);
                        efxAnimArm.spawnParticle(xPosAnim41 - offsetX, yPosAnim41 + offsetY, actorActivated.velocityX - velX, actorActivated.velocityY + velY, 20, 5, 0, -1);
                        sparkA.spawnParticle(x, y + offsetY, 16 + (seed & 15) + actorActivated.velocityX, -(16 + (seed & 31)) + actorActivated.velocityY,
                                23 + (seed >> 14 & 7), 7, 0, -1);
                    }
                    GameScreen.queueSound(2, false, false);
                }
                break;

            case 7:
                {
                    int seed = Main.random.nextInt();

                    if (armDirection)
                    {
                        efxAnimBullet.spawnParticle(x + offsetX, y + offsetY, velX, velY, 20, 11, 1, actorIndex);
                        efxAnimArm.spawnParticle(xPosAnim41 + offsetX, yPosAnim41 + offsetY, actorActivated.velocityX + velX, actorActivated.velocityY + velY, 20, 4, 0, -1);
                        sparkA.spawnParticle(x, y + offsetY, -(16 + (seed & 3)) + actorActivated.velocityX, -(16 + (seed & 31)) + actorActivated.velocityY,
                                23 + (seed >> 14 & 7), 7, 0, -1);
                    }
                    else
                    {
                        efxAnimBullet.spawnParticle(x - offsetX, y + offsetY, -velX, velY, 20, 12, 1, actorIndex);
                        efxAnimArm.spawnParticle(xPosAnim41 - offsetX, yPosAnim41 + offsetY, actorActivated.velocityX - velX, actorActivated.velocityY + velY, 20, 5, 0, -1);
                        sparkA.spawnParticle(x, y + offsetY, 16 + (seed & 3) + actorActivated.velocityX, -(16 + (seed & 31)) + actorActivated.velocityY,
                                23 + (seed >> 14 & 7), 7, 0, -1);
                    }
                    GameScreen.queueSound(2, false, false);
                }
                break;

            case 8:
                {
                    int seed = Main.random.nextInt();
                    if (armDirection)
                    {
                        efxAnimBullet.spawnParticle(x + offsetX, y + offsetY, velX, velY, 20, 9, 1, actorIndex);
                        // Types 8 and 9 set the arm piece 32 units back toward the shooter.
                        efxAnimArm.spawnParticle(xPosAnim41 + offsetX - 32, yPosAnim41 + offsetY, actorActivated.velocityX + velX, actorActivated.velocityY + velY, 20, 0, 0, -1);
                        sparkA.spawnParticle(x, y + offsetY, -(16 + (seed & 3)) + actorActivated.velocityX, -(16 + (seed & 15)) + actorActivated.velocityY,
                                25 + (seed >> 14 & 7), 8, 0, -1);
                    }
                    else
                    {
                        efxAnimBullet.spawnParticle(x - offsetX, y + offsetY, -velX, velY, 20, 10, 1, actorIndex);
                        efxAnimArm.spawnParticle(xPosAnim41 - offsetX + 32, yPosAnim41 + offsetY, actorActivated.velocityX - velX, actorActivated.velocityY + velY, 20, 1, 0, -1);
                        sparkA.spawnParticle(x, y + offsetY, 16 + (seed & 3) + actorActivated.velocityX, -(16 + (seed & 15)) + actorActivated.velocityY,
                                25 + (seed >> 14 & 7), 9, 0, -1);
                    }
                    GameScreen.queueSound(2, false, false);
                }
                break;

            case 9:
                {
                    int seed = Main.random.nextInt();

                    if (armDirection)
                    {
                        efxAnimBullet.spawnParticle(x + offsetX, y + offsetY, velX, velY, 20, 15, 1, actorIndex);
                        efxAnimArm.spawnParticle(xPosAnim41 + offsetX - 32, yPosAnim41 + offsetY, actorActivated.velocityX + velX, actorActivated.velocityY + velY, 20, 0, 0, -1);
                        sparkA.spawnParticle(x, y + offsetY, -(16 + (seed & 3)) + actorActivated.velocityX, -(16 + (seed & 15)) + actorActivated.velocityY,
                                25 + (seed >> 14 & 7), 10, 0, -1);

                        // Type 9 also adds the three sparks of type 1, using the seed bits left
                        // after its own spark.
                        for (int i = 0; i < 3; i++)
                        {
                            sparkA.spawnParticle(x + (offsetX - 70), y + offsetY, actorActivated.velocityX + ((velX >> 4) + (seed & 63)),
                                    actorActivated.velocityY + (-30 + (seed & 7)), 20, 1, 0, -1);
                            seed >>= 8;
                        }
                    }
                    else
                    {
                        efxAnimBullet.spawnParticle(x - offsetX, y + offsetY, -velX, velY, 20, 16, 1, actorIndex);
                        efxAnimArm.spawnParticle(xPosAnim41 - offsetX + 32, yPosAnim41 + offsetY, actorActivated.velocityX - velX, actorActivated.velocityY + velY, 20, 1, 0, -1);
                        sparkA.spawnParticle(x, y + offsetY, 16 + (seed & 3) + actorActivated.velocityX, -(16 + (seed & 15)) + actorActivated.velocityY,
                                25 + (seed >> 14 & 7), 11, 0, -1);

                        for (int i = 0; i < 3; i++)
                        {
                            sparkA.spawnParticle(x - (offsetX - 70), y + offsetY, actorActivated.velocityX - ((velX >> 4) + (seed & 63)),
                                    actorActivated.velocityY + (-30 + (seed & 7)), 20, 1, 0, -1);
                            seed >>= 8;
                        }
                    }
                    GameScreen.queueSound(2, false, false);
                }
                break;

            default:
                break;
        }
    }

    /**
     * Moves the camera centre to (p_x, p_y) in world units and marks the background for drawing,
     * since draw only recomputes that flag from the tiles it paints. p_resetVel false keeps the
     * current velocity.
     */
    public static final void setCameraPosition(int p_x, int p_y, boolean p_resetVel)
    {
        cameraX = p_x;
        cameraY = p_y;
        backgroundVisible = true;
        if (p_resetVel)
        {
            cameraVelY = 0;
            cameraVelX = 0;
        }
    }

    /**
     * Prints the 10 fields of record index. Positions are also shown in pixels (times 32 over 256,
     * which is divided by 8); for example, 2560 prints as 320. An index outside the array prints
     * nothing.
     */
    public static final void debugPrintBufferedActor(int index, int[] bufferedActorsArr)
    {
        int offset = BUFFERED_ACTOR_PROPS_LENGTH * index;
        if ((offset < bufferedActorsArr.length) && (offset >= 0))
        {
            int x = bufferedActorsArr[offset + PROP_POSITION_X] * 32 >> 8;
            int y = bufferedActorsArr[offset + PROP_POSITION_Y] * 32 >> 8;

            System.out.println("Scene.debugPrintBufferedActor(): USED=" + bufferedActorsArr[offset + PROP_USED]);
            System.out.println("Scene.debugPrintBufferedActor(): RECT_ID=" + bufferedActorsArr[offset + PROP_RECT_ID]);
            System.out.println("Scene.debugPrintBufferedActor(): TYPE=" + bufferedActorsArr[offset + PROP_ACTOR_TYPE]);
            System.out.println("Scene.debugPrintBufferedActor(): SUBTYPE=" + bufferedActorsArr[offset + PROP_ACTOR_SUBTYPE]);
            System.out.println("Scene.debugPrintBufferedActor(): POSITION_X=" + bufferedActorsArr[offset + PROP_POSITION_X] + " (" + x + ")");
            System.out.println("Scene.debugPrintBufferedActor(): POSITION_Y=" + bufferedActorsArr[offset + PROP_POSITION_Y] + " (" + y + ")");
            System.out.println("Scene.debugPrintBufferedActor(): DEPENDENCY" + bufferedActorsArr[offset + PROP_DEPENDENCY]);
            System.out.println("Scene.debugPrintBufferedActor(): PROP1=" + bufferedActorsArr[offset + PROP1]);
            System.out.println("Scene.debugPrintBufferedActor(): PROP2=" + bufferedActorsArr[offset + PROP2]);
            System.out.println("Scene.debugPrintBufferedActor(): PROP3=" + bufferedActorsArr[offset + PROP3]);
        }
    }

    /**
     * Copies template row attributes[0] into the actor. Column 0 goes to attribute 3, 1 to 13, 2
     * to 14, 3 to 12, 4 to 15, 5 to 9 and column 6 to attribute 1. Types at or above the table's
     * 19 rows keep their attributes. Attribute 14 is the weight update uses when pushing actors
     * apart.
     */
    public static final void applyActorTemplate(SceneActor p_actor)
    {
        int actorType = p_actor.getAttribute(0);
        if (actorType < actorTemplates.length)
        {
            p_actor.setAttribute(3, actorTemplates[actorType][0]);
            p_actor.setAttribute(1, actorTemplates[actorType][6]);
            p_actor.setAttribute(14, actorTemplates[actorType][2]);
            p_actor.setAttribute(12, actorTemplates[actorType][3]);
            p_actor.setAttribute(15, actorTemplates[actorType][4]);
            p_actor.setAttribute(13, actorTemplates[actorType][1]);
            p_actor.setAttribute(9, actorTemplates[actorType][5]);
        }
    }

    /**
     * Removes an actor with the death effects of its type, then deactivates it. releaseHeldActor
     * runs first, so a held item spawns at the actor's position. velX and velY add to the
     * explosion speeds of types 1, 4, 8 and 9, while type 11 uses only an eighth of velX. Types
     * not listed are just deactivated.
     */
    public static final void killActor(SceneActor p_actor, int velX, int velY)
    {
        System.out.println("Scene.die(): Actor=" + p_actor);
        System.out.println("Scene.die(): type=" + p_actor.attributes[0]);

        releaseHeldActor(p_actor);

        p_actor.active = false;

        SceneParticles explosionPartiles;
        SceneParticles sparks;
        switch (p_actor.attributes[0])
        {
        // Type 9 adds the flash and shake of playTransition(0) to the common explosion.
        case 9:
            playTransition(0);
            // falls through to the common explosion
        case 1:
        case 4:
        case 8:
            explosionPartiles = (SceneParticles) actors[particleLayerA];
            sparks = (SceneParticles) actors[particleLayerB];
            for (int i = 0; i < 8; i++)
            {
                int r = Main.random.nextInt();
                // Eight explosion particles start one tile above the actor. Their x speed ((r &
                // 511) - 256) * 48 >> 8 lies in -48..47; for example, r & 511 = 384 gives +24.
                // Their y speed is -16 minus 0..63 from bits 9..16.
                explosionPartiles.spawnParticle(p_actor.posX, p_actor.posY - 256,
                        p_actor.velocityX + (((r & 511) - 256) * 48 >> 8) + velX,
                        -16 - (((r >> 9) & 255) * 64 >> 8) + velY, 50, 3, 0, 0);
            }
            for (int i = 0; i < 4; i++)
            {
                sparks.spawnParticle(p_actor.posX, p_actor.posY - 64,
                        p_actor.velocityX + (((Main.random.nextInt() & 511) - 256) * 64 >> 8),
                        -(((Main.random.nextInt() & 127) + 128) * 32 >> 8), 20, 1, i, 0);
            }
            for (int i = 0; i < 2; i++)
            {
                sparks.spawnParticle(p_actor.posX, p_actor.posY - 256,
                        p_actor.velocityX + (((Main.random.nextInt() & 511) - 256) * 160 >> 8),
                        ((Main.random.nextInt() & 127) + 128) * 96 >> 8, 20, 0, i << 1, 0);
            }
            GameScreen.queueSound(3, false, true);
            // Pushes other actors within 512 units (two tiles) with strength up to 64, using
            // applyBlast's linear falloff.
            applyBlast(p_actor, 512, 64);
            break;

        case 6:
        case 16:
            sparks = (SceneParticles) actors[particleLayerB];
            for (int i = 0; i < 3; i++)
            {
                sparks.spawnParticle(p_actor.posX, p_actor.posY - 64,
                        p_actor.velocityX + (((Main.random.nextInt() & 511) - 256) * 64 >> 8),
                        -(((Main.random.nextInt() & 127) + 128) * 32 >> 8), 20, 1, i, 0);
            }
            explosionPartiles = (SceneParticles) actors[particleLayerA];
            for (int i = 0; i < 4; i++)
            {
                explosionPartiles.spawnParticle(p_actor.posX, p_actor.posY - 64,
                        ((Main.random.nextInt() & 511) - 256) * 112 >> 8,
                        ((Main.random.nextInt() & 511) - 256) * 112 >> 8, 20, 1, i & 3, 0);
            }
            GameScreen.queueSound(3, false, true);
            break;

        case 7:
            sparks = (SceneParticles) actors[particleLayerB];
            for (int i = 0; i < 4; i++)
            {
                // Four sparks stacked every 128 units upward from state[2] minus 64, at the
                // actor's x and with no speed.
                sparks.spawnParticle(p_actor.posX, p_actor.state[2] - 64 - (i << 7), 0, 0, 20, 1, i, 0);
            }
            for (int i = 0; i < 2; i++)
            {
                sparks.spawnParticle(p_actor.posX, p_actor.posY - 512 + 64,
                        p_actor.velocityX + (((Main.random.nextInt() & 511) - 256) * 160 >> 8),
                        ((Main.random.nextInt() & 127) + 128) * 96 >> 8, 20, 0, i << 1, 0);
            }
            GameScreen.queueSound(3, false, true);
            break;

        case 10:
            {
                sparks = (SceneParticles) actors[particleLayerB];
                for (int i = 0; i < 3; i++)
                {
                    sparks.spawnParticle(p_actor.posX, p_actor.posY - 64,
                            p_actor.velocityX + (((Main.random.nextInt() & 511) - 256) * 64 >> 8),
                            -(((Main.random.nextInt() & 127) + 128) * 32 >> 8), 20, 1, i, 0);
                }
                explosionPartiles = (SceneParticles) actors[particleLayerA];
                for (int i = 0; i < 4; i++)
                {
                    explosionPartiles.spawnParticle(p_actor.posX, p_actor.posY - 64,
                            ((Main.random.nextInt() & 511) - 256) * 112 >> 8,
                            ((Main.random.nextInt() & 511) - 256) * 112 >> 8, 20, 1, i & 3, 0);
                }
                GameScreen.queueSound(3, false, true);

                // An attributes[18] of 0 just removes the wreck. Otherwise two subtype-16 actors
                // spawn at its position with spawn type 0, so they are tied to no buffered record.
                if (p_actor.attributes[18] == 0)
                {
                    p_actor.deactivate(true);
                    return;
                }
                p_actor.deactivate(true);

                // the wreck releases two crew members
                sceneBuffer[PROP_USED] = 1;
                sceneBuffer[PROP_RECT_ID] = -1;
                sceneBuffer[PROP_ACTOR_TYPE] = 1;
                sceneBuffer[PROP_ACTOR_SUBTYPE] = 16;
                sceneBuffer[PROP_POSITION_X] = p_actor.posX;
                sceneBuffer[PROP_POSITION_Y] = p_actor.posY;
                sceneBuffer[PROP_DEPENDENCY] = 0;
                sceneBuffer[PROP1] = 0;
                sceneBuffer[PROP2] = 0;
                sceneBuffer[PROP3] = 0;

                int actorIndex1 = insertActor(sceneBuffer, 0, 0);

                // The first insertActor call set PROP_USED to 3, so the whole record is rewritten
                // before it can be accepted again.
                sceneBuffer[PROP_USED] = 1;
                sceneBuffer[PROP_RECT_ID] = -1;
                sceneBuffer[PROP_ACTOR_TYPE] = 1;
                sceneBuffer[PROP_ACTOR_SUBTYPE] = 16;
                sceneBuffer[PROP_POSITION_X] = p_actor.posX;
                sceneBuffer[PROP_POSITION_Y] = p_actor.posY;
                sceneBuffer[PROP_DEPENDENCY] = 0;
                sceneBuffer[PROP1] = 0;
                sceneBuffer[PROP2] = 0;
                sceneBuffer[PROP3] = 0;

                int actorIndex2 = insertActor(sceneBuffer, 0, 0);
                // Without slots for both, no crew is released: one that got a slot leaves again.
                if (actorIndex1 == -1 || actorIndex2 == -1)
                {
                    if (actorIndex1 != -1)
                    {
                        actors[actorIndex1].deactivate(true);
                    }
                    return;
                }

                SceneActor actor1 = (SceneActor) actors[actorIndex1];
                SceneActor actor2 = (SceneActor) actors[actorIndex2];
                // One random int gives each actor 90..121 less velocityY from 5-bit fields and x
                // speeds of 70..101 in opposite directions. actor2's x speed uses bits 15..19
                // because tmp >> 5 is taken once more.
                int tmp = Main.random.nextInt();
                actor1.velocityY -= 90 + (tmp & 31);
                tmp >>= 5;
                actor2.velocityY -= 90 + (tmp & 31);
                tmp >>= 5;
                actor1.velocityX = 70 + (tmp & 31);
                actor2.velocityX = -(70 + ((tmp >> 5) & 31));
                // Each actor's state[1] holds the other's slot; bit 256 is set only on actor1's
                // entry.
                actor1.state[1] = actorIndex2 | 256;
                actor2.state[1] = actorIndex1;
                // Returns here because deactivate already ran above, which skips the call at the
                // end.
                return;
            }

        // Type 11 uses an eighth of velX for its eight explosion particles and scatters four
        // sparks by up to ±96 around a point one tile up. It ends with the same blast as types 1,
        // 4, 8 and 9.
        case 11:
            playTransition(0);
            explosionPartiles = (SceneParticles) actors[particleLayerA];
            sparks = (SceneParticles) actors[particleLayerB];
            for (int i = 0; i < 8; i++)
            {
                int r = Main.random.nextInt();
                explosionPartiles.spawnParticle(p_actor.posX, p_actor.posY - 256,
                        p_actor.velocityX + (((r & 511) - 256) * 48 >> 8) + (velX >> 3),
                        -16 - (((r >> 9) & 255) * 64 >> 8) + velY, 50, 3, 0, 0);
            }
            for (int i = 0; i < 2; i++)
            {
                sparks.spawnParticle(p_actor.posX, p_actor.posY - 64,
                        p_actor.velocityX + (((Main.random.nextInt() & 511) - 256) * 64 >> 8),
                        -(((Main.random.nextInt() & 127) + 128) * 32 >> 8), 20, 1, i, 0);
            }
            for (int i = 0; i < 4; i++)
            {
                sparks.spawnParticle(p_actor.posX + (((Main.random.nextInt() & 511) - 256) * 96 >> 8),
                        p_actor.posY - 256 + (((Main.random.nextInt() & 511) - 256) * 96 >> 8),
                        p_actor.velocityX + (((Main.random.nextInt() & 511) - 256) * 160 >> 8),
                        ((Main.random.nextInt() & 127) + 128) * 96 >> 8, 20, 0, i << 1, 0);
            }
            GameScreen.queueSound(3, false, true);
            applyBlast(p_actor, 512, 64);
            break;

        default:
            break;
        }
        p_actor.deactivate(true);
    }

    /**
     * Keeps both resource files, looks up the HUD sheets "G0".."G4" in actorBank and the tile and
     * parallax sheets in spritePalette, and caches the frame sizes drawHud needs every frame. It
     * must run before loadMap, whose initActors and insertActor load sprites from these two files.
     */
    public static final void loadResources(ResourceFile actorBank, ResourceFile spritePalette)
    {
        Scene.actorBank = actorBank;
        markerSheet = (Sprite) Scene.actorBank.getEntry("G0");
        statusIconSheet = (Sprite) Scene.actorBank.getEntry("G1");
        healthbarSheet = (Sprite) Scene.actorBank.getEntry("G2");
        weaponSelectSheet = (Sprite) Scene.actorBank.getEntry("G3");
        bombSheet = (Sprite) Scene.actorBank.getEntry("G4");
        bombFrameWidth = bombSheet.getFrameWidth(1);
        bombFrameHeight = bombSheet.getFrameHeight(1);
        healthbarFrameHeight = healthbarSheet.getFrameHeight(1);

        Scene.spritePalette = spritePalette;
        tileSheet = (Sprite) Scene.spritePalette.getEntry("T0");
        parallaxSheet = (Sprite) Scene.spritePalette.getEntry("L0");
    }

    /**
     * Same push as applyKnockback, centred on owner's position and skipping owner, with radius and
     * damage in the roles of maxDistance and intensity. Example: radius 512 and an actor 256 units
     * away give (256 << 8) / 512 = 128, and 128 * 64 >> 8 = 32.
     */
    public static final void applyBlast(SceneNode owner, int radius, int damage)
    {
        int i = actorStartIndex;
        for (int n = 0; n < MAX_ACTORS; n++, i++)
        {
            if (actors[i] == owner || !actors[i].active)
            {
                continue;
            }

            int[] vector = new int[2];
            vector[0] = actors[i].posX - owner.posX;
            vector[1] = actors[i].posY - owner.posY;

            if (GameUtil.scaledSquaredLength(vector, 8) < radius * radius >> 8)
            {
                int distance = GameUtil.normalizeVector(vector, vector, 8) >> 8;
                ((SceneActor) actors[i]).moveWithCollision(vector[0], vector[1], (radius - distance << 8) / radius * damage >> 8, null);
            }
        }
    }

    /**
     * Reads a whole level in this order: width and height as signed bytes, one unsigned byte per
     * tile row by row, breakable areas, scene rects, directly spawned actors, buffered actors and
     * triggers. It then restores weapon, ammo and lives from saveGameValues. Any exception,
     * including a stream that ends early or a level with no subtype-0 actor to become the player,
     * goes to Main.reportError and ends the load.
     */
    public static final void loadMap(DataInputStream mapIS)
    {
        try
        {
            randomSeed = Main.random.nextInt();
            // Four progress steps: the two tickProgress calls here plus one at the end of each
            // loadActors call.
            ResourceFile.setStepCount(4);
            GameFlow.loadingLevelProgress = 0;
            isTriggerActive = false;
            restartRequested = false;
            checkpointReached = false;
            isFirstFrame = true;
            messageActive = false;
            GameFlow.messageTextId = -1;
            previousDependencyFlags = 0;
            dependencyFlags = 0;
            activeRectActorCounter = 0;
            activeLockRectArrIndex = -1;
            activeRectID = -1;
            activeSceneRectWithLimit = false;
            bufferedActorLoadIndex = 0;

            // Signed bytes limit the map to 127 tiles in each direction.
            mapWidth = mapIS.readByte();
            mapHeight = mapIS.readByte();
            mapSectionCount = mapWidth / 32;
            mapWidthPixels = (mapWidth << 8) + 16 - 32;

            minWorldY = 0;
            // The camera is clamped to 0..mapHeight * 256 vertically and, further down, to
            // 0..mapWidth * 256 horizontally.
            maxWorldY = mapHeight << 8;

            map = new short[mapWidth * mapHeight];

            int index = 0;

            for (int y = 0; y < mapHeight; y++)
            {
                ResourceFile.updateProgress((y << 8) / mapHeight);
                for (int x = 0; x < mapWidth; x++)
                {
                    // The mask keeps the tile in 0..255, which holds the frame and the solid bit.
                    // The upper byte stays 0 unless a breakable area fills it.
                    map[index++] = (short) (mapIS.readByte() & 255);
                }
            }
            ResourceFile.tickProgress();

            // A count of 0 or less skips the breakable areas.
            byte count = mapIS.readByte();
            int maxBreakableTiles = 0;

            // breakable areas store the tile shown after destruction in the high byte
            if (count > 0)
            {
                for (int i = 0; i < count; i++)
                {
                    // Each area is a start x, start y, width and height as bytes, then width *
                    // height replacement tiles row by row. Each replacement is OR'ed into bits
                    // 8..15 of its map entry.
                    byte startX = mapIS.readByte();
                    byte startY = mapIS.readByte();
                    byte w = mapIS.readByte();
                    byte h = mapIS.readByte();

                    int totalBTiles = w * h;

                    // Both tile caches get room for as many entries as the largest area has tiles.
                    if (totalBTiles > maxBreakableTiles)
                    {
                        maxBreakableTiles = totalBTiles;
                    }

                    for (int y = 0; y < h; y++)
                    {
                        for (int x = 0; x < w; x++)
                        {
                            int bsIndex = (startY + y) * mapWidth + startX + x;
                            byte replacementTile = mapIS.readByte();
                            map[bsIndex] |= replacementTile << 8;
                        }
                    }
                }
            }

            tileCache0 = new int[maxBreakableTiles];
            tileCache1 = new int[maxBreakableTiles];
            ResourceFile.tickProgress();

            setNumRects(mapIS.readShort());
            loadSceneRects(mapIS);

            // initActors must run before any loadActors call, because insertActor fills the slots
            // it creates.
            initActors();

            // A short count of actors spawned right away comes first. Then a short count sizes
            // bufferedActors before their records are read.
            loadActors(mapIS, 0, mapIS.readShort());

            setBufferedActorCount(mapIS.readShort());
            loadActors(mapIS, 1, bufferedActorCount);

            minWorldX = 0;
            maxWorldX = mapWidth << 8;

            // Each trigger is 5 ints, read as byte, byte, short, short and int: kind, action type,
            // param1, param2 and the flag word runTriggers tests.
            setNumTriggers(mapIS.readShort());
            if (triggers != null)
            {
                for (int i = 0; i < triggers.length; i += 5)
                {
                    triggers[i + 0] = mapIS.readByte();
                    triggers[i + 1] = mapIS.readByte();
                    triggers[i + 2] = mapIS.readShort();
                    triggers[i + 3] = mapIS.readShort();
                    triggers[i + 4] = mapIS.readInt();
                }
            }

            // These values come from saveGameValues indices 2..5, which saveCheckpoint writes, so
            // the level starts with the weapon, ammo and lives of the last checkpoint.
            player.state[3] = ResourceFile.saveGameValues[4];
            currentWeaponSlot = ResourceFile.saveGameValues[2];
            weaponAmmo[currentWeaponSlot] = ResourceFile.saveGameValues[3];
            lifeCount = ResourceFile.saveGameValues[5];
        }
        catch (Exception e)
        {
            Main.reportError("Scene::loadMap - " + e, e);
        }
    }

    /**
     * actorType 0 reads length records and spawns each at once through sceneBuffer. actorType 1
     * stores them in the bufferedActors ring at bufferedActorLoadIndex, wrapping at
     * bufferedActorCount. Other values read nothing. Each record is 18 bytes: rect ID, type and
     * subtype as bytes, then x, y and dependency word as ints, then three unsigned bytes. Errors
     * go to Main.reportError, and progress ticks once either way.
     */
    public static final void loadActors(DataInputStream arrActors, int actorType, int length)
    {
        try
        {
            if (actorType != 1)
            {
                if (actorType == 0)
                {
                    for (int i = 0; i < length; i++)
                    {
                        // Progress inside this step runs 0..255, i / length scaled by 256.
                        ResourceFile.updateProgress((i << 8) / length);

                        sceneBuffer[PROP_USED] = 1;
                        sceneBuffer[PROP_RECT_ID] = arrActors.readByte();
                        sceneBuffer[PROP_ACTOR_TYPE] = arrActors.readByte();
                        sceneBuffer[PROP_ACTOR_SUBTYPE] = arrActors.readByte();
                        sceneBuffer[PROP_POSITION_X] = arrActors.readInt();
                        sceneBuffer[PROP_POSITION_Y] = arrActors.readInt();
                        sceneBuffer[PROP_DEPENDENCY] = arrActors.readInt();
                        sceneBuffer[PROP1] = arrActors.readByte() & 255;
                        sceneBuffer[PROP2] = arrActors.readByte() & 255;
                        sceneBuffer[PROP3] = arrActors.readByte() & 255;

                        insertActor(sceneBuffer, 0, 0);
                    }
                }
            }
            else
            {
                for (int i = 0; i < length; i++)
                {
                    ResourceFile.updateProgress((i << 8) / length);
                    int bufferedActorOffset = bufferedActorLoadIndex * BUFFERED_ACTOR_PROPS_LENGTH;

                    // A nonzero USED means the ring wrapped onto a record already loaded, which
                    // happens only if length exceeds bufferedActorCount. The exception is caught
                    // below and stops the load.
                    if (bufferedActors[bufferedActorOffset + PROP_USED] != 0)
                    {
                        throw new Exception("Scene::loadActors(): Buffered actors inconsistancy failure!");
                    }

                    bufferedActors[bufferedActorOffset + PROP_USED] = 1;
                    bufferedActors[bufferedActorOffset + PROP_RECT_ID] = arrActors.readByte();
                    bufferedActors[bufferedActorOffset + PROP_ACTOR_TYPE] = arrActors.readByte();
                    bufferedActors[bufferedActorOffset + PROP_ACTOR_SUBTYPE] = arrActors.readByte();
                    bufferedActors[bufferedActorOffset + PROP_POSITION_X] = arrActors.readInt();
                    bufferedActors[bufferedActorOffset + PROP_POSITION_Y] = arrActors.readInt();
                    bufferedActors[bufferedActorOffset + PROP_DEPENDENCY] = arrActors.readInt();
                    bufferedActors[bufferedActorOffset + PROP1] = arrActors.readByte() & 255;
                    bufferedActors[bufferedActorOffset + PROP2] = arrActors.readByte() & 255;
                    bufferedActors[bufferedActorOffset + PROP3] = arrActors.readByte() & 255;

                    bufferedActorLoadIndex++;

                    if (bufferedActorLoadIndex >= bufferedActorCount)
                    {
                        bufferedActorLoadIndex = 0;
                    }
                }
            }
        }
        catch (Exception e)
        {
            Main.reportError("Scene::loadActors() - " + e, e);
        }

        ResourceFile.tickProgress();
    }

    /**
     * Paints one frame: the parallax background when backgroundVisible is set, the tiles under the
     * camera, the tile highlight, actors in four passes, the flash, the HUD and optional debug
     * text. It reads cameraPixelX, cameraPixelY and the z list prepared by update.
     */
    public static final void draw(Graphics g)
    {
        // Vertical parallax base: cameraY measured from a quarter of the map height (mapHeight <<
        // 6 of mapHeight << 8), converted to pixels by >> 3. cameraX >> 3 is the horizontal base
        // in pixels.
        int offsetY1 = (mapHeight << 6) - cameraY >> 3;
        int cameraBlendFactorX = cameraX >> 3;

        if (backgroundVisible)
        {
            if (GameFlow.currentWorldIndex == 0)
            {
                // Example: a horizontal base of 800 pixels gives a far offset of 800 * 112 >> 8 =
                // 350 and a near offset of 800 * 144 >> 8 = 450, so the near layer scrolls faster.
                int prbigFarX = cameraBlendFactorX * BLENDPERCENT_BIGPARALLAXFARBG >> 8;
                int prBigFarY = (offsetY1 * BLENDPERCENT_BIGPARALLAXFARBG >> 8) + (halfViewHeight >> 1);
                int prbigNearX = cameraBlendFactorX * BLENDPERCENT_BIGPARALLAXNEARBG >> 8;
                int prBigNearY = (offsetY1 * BLENDPERCENT_BIGPARALLAXNEARBG >> 8) + halfViewHeight;

                // Space above the far layer gets a flat fill.
                if (prBigFarY > 0)
                {
                    g.setColor(1322605);
                    g.fillRect(0, 0, GameScreen.screenWidth, prBigFarY);
                }

                // Tiling starts at minus the offset modulo the frame width from frameRects[0] and
                // repeats until past the screen width.
                for (int offsetX = -(prbigFarX % parallaxSheet.frameRects[0][2]); offsetX < GameScreen.screenWidth; offsetX += parallaxSheet.frameRects[0][2])
                {
                    parallaxSheet.paint(g, offsetX, prBigFarY, 1, false);
                }

                // Bottom edges of both layers. The band between the far layer's bottom and the
                // near layer's bottom is filled, and later everything below the near layer.
                int prBack1bMinY = prBigNearY + parallaxSheet.frameRects[1][3];
                int prBack1aMinY = prBigFarY + parallaxSheet.frameRects[0][3];
                int prBack0YDiff = prBack1bMinY - prBack1aMinY;

                if (prBack0YDiff > 0)
                {
                    g.setColor(1318181);
                    g.fillRect(0, prBack1aMinY, viewWidth, prBack0YDiff);
                }

                for (int offsetX = -(prbigNearX % parallaxSheet.frameRects[1][2]); offsetX < GameScreen.screenWidth; offsetX += parallaxSheet.frameRects[1][2])
                {
                    parallaxSheet.paint(g, offsetX, prBigNearY, 2, false);
                }

                if (prBack1bMinY < GameScreen.screenHeight)
                {
                    g.setColor(526344);
                    g.fillRect(0, prBack1bMinY, GameScreen.screenWidth, GameScreen.screenHeight - prBack1bMinY);
                }
            }
            else if (GameFlow.currentWorldIndex == 1)
            {
                // World 1 has a single parallax layer with a fill above it and another fill below.
                int prSmallBgX = cameraBlendFactorX * BLENDPERCENT_SMALLPARALLAXBG >> 8;
                int prSmallBgY = (offsetY1 * BLENDPERCENT_SMALLPARALLAXBG >> 8) + (halfViewHeight >> 1);

                if (prSmallBgY > 0)
                {
                    g.setColor(10859474);
                    g.fillRect(0, 0, GameScreen.screenWidth, prSmallBgY);
                }
                for (int offsetX = -(prSmallBgX % parallaxSheet.frameRects[0][2]); offsetX < GameScreen.screenWidth; offsetX += parallaxSheet.frameRects[0][2])
                {
                    parallaxSheet.paint(g, offsetX, prSmallBgY, 1, false);
                }

                int prSmallBgY2 = prSmallBgY + parallaxSheet.frameRects[0][3];
                if (prSmallBgY2 < GameScreen.screenHeight)
                {
                    g.setColor(8873573);
                    g.fillRect(0, prSmallBgY2, GameScreen.screenWidth, GameScreen.screenHeight - prSmallBgY2);
                }
            }
        }

        // Tile column and row of the view's top-left pixel, and the pixel offset inside that tile,
        // which shifts every drawn tile. Example: cameraPixelX 100 gives column 3 and an offset of
        // 4.
        int cameraMapX = cameraPixelX >> 5;
        int cameraMapY = cameraPixelY >> 5;
        int cameraTileBaseURX = cameraPixelX - (cameraMapX << 5);
        int cameraTileBaseULY = cameraPixelY - (cameraMapY << 5);

        int mapTileIndex = cameraMapY * mapWidth + cameraMapX;

        // the background only needs drawing while a see-through tile is near the view
        backgroundVisible = false;

        // The row just above the view also counts toward backgroundVisible.
        if (mapTileIndex - mapWidth >= 0)
        {
            int tempMapHeightMoveIndex = mapTileIndex - mapWidth;
            for (int x2 = 0; x2 <= lastViewColumn; x2++)
            {
                if (tileSheet.imageData[map[tempMapHeightMoveIndex + x2] & TILE_MASK_VARIATION] != 0)
                {
                    backgroundVisible = true;
                }
            }
        }

        // lastViewRow + 1 rows and lastViewColumn + 1 columns cover the view plus one
        // partial tile on each axis.
        for (int iY = 0; iY <= lastViewRow; iY++)
        {
            int y = -cameraTileBaseULY + (iY << 5);
            int x = -cameraTileBaseURX;

            // The columns just left and right of the view count as well.
            if (mapTileIndex - 1 >= 0 && mapTileIndex - 1 < map.length && tileSheet.imageData[map[mapTileIndex - 1] & TILE_MASK_VARIATION] != 0)
            {
                backgroundVisible = true;
            }
            if (mapTileIndex + lastViewColumn + 1 < map.length && tileSheet.imageData[map[mapTileIndex + lastViewColumn + 1] & TILE_MASK_VARIATION] != 0)
            {
                backgroundVisible = true;
            }

            for (int iX = 0; iX <= lastViewColumn; iX++)
            {
                int tileIndex = mapTileIndex + iX;
                short tile;
                // Indexes outside the map read as tile 0, which is never painted.
                if (tileIndex >= 0 && tileIndex < map.length)
                {
                    tile = (short) (map[tileIndex] & TILE_MASK_VARIATION);
                }
                else
                {
                    tile = 0;
                }

                if (tile != 0)
                {
                    tileSheet.paint(g, x, y, tile, false);
                }

                // The value set here applies to the next draw, because this frame's background is
                // already painted.
                if (tileSheet.imageData[tile] != 0)
                {
                    backgroundVisible = true;
                }

                x += 32;
            }
            mapTileIndex += mapWidth;
        }
        // Debug marker in the top-right corner when the background was needed.
        if (GameScreen.showDebugInfo && backgroundVisible)
        {
            g.setColor(16728128);
            g.fillRect(GameScreen.screenWidth - 4, 0, 4, 4);
        }

        if (highlightCount > 0)
        {
            int minY = 0;
            int maxY = 0;
            int minX = 0;
            int maxX = 0;
            for (int i = 0; i < highlightCount << 1; i += 2)
            {
                // Tile to screen pixels relative to the view's top-left tile. The loop also tracks
                // the bounding box of all pairs.
                int tileX = -cameraTileBaseURX + (highlightTiles[i + 0] - cameraMapX << 5);
                int tileY = -cameraTileBaseULY + (highlightTiles[i + 1] - cameraMapY << 5);
                if (i == 0)
                {
                    minX = tileX;
                    maxX = tileX;
                    minY = tileY;
                    maxY = tileY;
                }
                else
                {
                    if (tileX > maxX)
                    {
                        maxX = tileX;
                    }
                    if (tileX < minX)
                    {
                        minX = tileX;
                    }
                    if (tileY > maxY)
                    {
                        maxY = tileY;
                    }
                    if (tileY < minY)
                    {
                        minY = tileY;
                    }
                }
                // Marker blink: hidden for the first 8 frames, drawn on even frames 10..16, then
                // every frame.
                if (highlightTimer > 8 && (highlightTimer & 1) == 0 || highlightTimer > 16)
                {
                    // Clipping to the tile keeps the bobbing marker inside its own cell.
                    g.setClip(tileX, tileY, 32, 32);

                    // Player flag 0x800 picks the marker frame and whether it bobs up or sideways,
                    // and flag 8 mirrors it. frameCounter >> 1 & 2 moves it between 0 and 2 pixels
                    // every 4 frames.
                    if ((player.flags & 0x800) == 0)
                    {
                        markerSheet.paint(g, tileX, tileY - (GameScreen.frameCounter >> 1 & 2), 1, (player.flags & 8) == 0);
                    }
                    else
                    {
                        markerSheet.paint(g, tileX - (GameScreen.frameCounter >> 1 & 2), tileY, 2, false);
                    }
                }
            }
            g.setClip(0, 0, viewWidth, viewHeight);

            // During the first 16 frames the box closes a quarter of the gap to the tiles' bounds
            // each frame, starting from resetHighlight's full view. Example: a top of 0 and tiles
            // at 100 give 25, then 43, then 57.
            if (highlightTimer < 16)
            {
                highlightTop += (minY - highlightTop) * 64 >> 8;
                highlightBottom += (maxY + 32 - highlightBottom) * 64 >> 8;
                highlightLeft += (minX - highlightLeft) * 64 >> 8;
                highlightRight += (maxX + 32 - highlightRight) * 64 >> 8;

                // The box blinks with the banner reveal: steady for the first 8 glyphs, then drawn
                // only when triggerIndex is even.
                if (triggerIndex < 8 || (triggerIndex & 1) == 0)
                {
                    g.setColor(16728128);
                    g.drawRect(highlightLeft, highlightTop, highlightRight - highlightLeft, highlightBottom - highlightTop);
                }
            }
        }
        // First pass: SceneNode slots 0..15 in slot order, painted under everything else.
        for (int i = 0; i < 16; i++)
        {
            if (actors[i].active && actors[i].onScreen)
            {
                actors[i].draw(g);
            }
        }

        // Second and third passes: z-listed slots with flag 0x40000 first, then the rest of the
        // list over them.
        for (int i = 0; i < actorsOnScreenZOrder_length; i++)
        {
            if ((actors[actorsOnScreenZOrder[i]].attributes[1] & 0x40000) != 0)
            {
                actors[actorsOnScreenZOrder[i]].draw(g);
            }
        }
        for (int i = 0; i < actorsOnScreenZOrder_length; i++)
        {
            if ((actors[actorsOnScreenZOrder[i]].attributes[1] & 0x40000) == 0)
            {
                actors[actorsOnScreenZOrder[i]].draw(g);
            }
        }
        // Last pass: actor and particle slots 16..59 that are on screen and not z-listed (flag
        // 0x400 clear).
        int actorIndex = actorStartIndex;
        for (int n = 0; n < MAX_ALIVE_ACTORS; n++, actorIndex++)
        {
            if (actors[actorIndex].active && actors[actorIndex].onScreen && (actors[actorIndex].attributes[1] & 0x400) == 0)
            {
                actors[actorIndex].draw(g);
            }
        }

        // The flash shows only in gameState 0 and is cancelled in any other state. A countdown of
        // 6 fills the view. Lower values draw lines every flashColorStep pixels in a color blended
        // by countdown / 6; for example, 3 gives a blend of 128/256.
        if (flashCountdown > 0)
        {
            if (GameFlow.gameState == 0)
            {
                if (flashCountdown != 6)
                {
                    g.setColor(GameUtil.blendColor(4133896, 16777215, (flashCountdown << 8) / 6));
                    for (int prLineY = viewPortY; prLineY < viewPortY + viewHeight; prLineY += flashColorStep)
                    {
                        g.drawLine(0, prLineY, viewWidth, prLineY);
                    }
                }
                else
                {
                    g.setColor(16777215);
                    g.fillRect(viewPortX, viewPortY, viewWidth, viewHeight);
                }
            }
            else
            {
                flashCountdown = 0;
            }
        }
        drawHud(g);
        g.setColor(0xFFFFFF);
        g.setFont(GameUtil.createFont(0));
        if (GameScreen.showDebugInfo)
        {
            g.drawString("dependency var: " + dependencyFlags, 0, 0, Graphics.TOP | Graphics.LEFT);
            g.drawString("debugNumCollisionTests: " + numCollisionTests + " (" + numCollisions + ")", 0, 12, Graphics.TOP | Graphics.LEFT);
            g.drawString("debugNumActiveActors: " + activeActorsCounter, 0, 24, Graphics.TOP | Graphics.LEFT);
            g.drawString("activeSceneRectActorCount: " + activeRectActorCounter, 0, 36, Graphics.TOP | Graphics.LEFT);
            g.drawString("activeSceneRectID: " + activeRectID, 0, 48, Graphics.TOP | Graphics.LEFT);
        }
    }

    /**
     * Stores the count and allocates 9 ints per rect. A count of 0 or less leaves rects as it was,
     * which is null after releaseActors.
     */
    public static final void setNumRects(short p_numRects)
    {
        numRects = p_numRects;
        if (numRects > 0)
        {
            rects = new int[numRects * 9];
        }
    }

    /**
     * Per-frame HUD timing: banner reveal and hold, plus the bomb, weapon and status-icon fades,
     * each 0..256 and eased. p_forceStatusIcons keeps the icons fading in without any change in
     * flags.
     */
    public static final void updateHud(boolean p_forceStatusIcons)
    {
        // Banner logic pauses in gameState 3 unless menu 7 is open.
        if (GameFlow.gameState != 3 || MenuScreen.getCurrentMenu() == 7)
        {
            if (isTriggerActive)
            {
                // triggerIndex is the number of glyphs drawHud reveals, so the text appears one
                // glyph per frame, up to 256.
                if (triggerIndex < 256)
                {
                    triggerIndex++;
                }
                if (GameFlow.gameState == 0)
                {
                    // Hold time runs down only in gameState 0.
                    triggerTimer--;
                    if (triggerTimer < 0)
                    {
                        isTriggerActive = false;
                    }
                }
            }
            // While tiles are highlighted, banner 0 is requested every frame, which keeps its hold
            // time fresh. Once the highlight ends, banner 0 is dropped at once.
            if (highlightCount > 0)
            {
                highlightTimer++;
                showBanner(0, 10);
            }
            else
            {
                highlightTimer = 0;
                if (isTriggerActive && triggerAnim == 0)
                {
                    isTriggerActive = false;
                }
            }
            // Banner 17 is tied to the rect camera limit in the same way.
            if (activeSceneRectWithLimit)
            {
                showBanner(17, 10);
            }
            else if (isTriggerActive && triggerAnim == 17)
            {
                isTriggerActive = false;
            }
        }
        // The bomb icon fades in steps of 16, so 0 to 256 takes 16 frames.
        if (bombCharge > 0)
        {
            bombFade += 16;
            if (bombFade > 256)
            {
                bombFade = 256;
            }
        }
        else
        {
            bombFade -= 16;
            if (bombFade < 0)
            {
                bombFade = 0;
            }
        }
        bombFadeEased = GameUtil.easeCurve(bombFade);
        // New status flags are adopted only while the icons are hidden (iconFade 0), and are then
        // held for 100 frames. If icons are still visible, the hold ends so they fade out first,
        // and the new set is picked up once the fade reaches 0.
        if ((player.flags & 0x6c000000) != displayedStatusFlags)
        {
            if (iconFade == 0)
            {
                displayedStatusFlags = player.flags & 0x6c000000;
                iconHoldTimer = 100;
            }
            else
            {
                iconHoldTimer = 0;
            }
        }
        // The weapon icon's bounce fade changes by 32 per frame, 8 frames end to end.
        if (player.state[3] != 0)
        {
            weaponFade += 32;
            if (weaponFade > 256)
            {
                weaponFadeEased = 256;
                weaponFade = 256;
            }
            else
            {
                weaponFadeEased = GameUtil.easeCurve(weaponFade);
            }
        }
        else
        {
            weaponFade -= 32;
            if (weaponFade < 0)
            {
                weaponFadeEased = 0;
                weaponFade = 0;
            }
            else
            {
                weaponFadeEased = GameUtil.easeCurve(weaponFade);
            }
        }
        // Once the hold ends the icons fade out in 8 frames, unless forced.
        if (iconHoldTimer <= 0 && !p_forceStatusIcons)
        {
            iconFade -= 32;
            if (iconFade < 0)
            {
                iconFade = 0;
            }
        }
        else
        {
            if (iconHoldTimer > 0)
            {
                iconHoldTimer--;
            }
            iconFade += 32;
            if (iconFade > 256)
            {
                iconFade = 256;
            }
        }
        iconFadeEased = GameUtil.easeCurve(iconFade);
    }

    /**
     * Solid bit of tile (x, y), in tile coordinates. Anything outside the map counts as open.
     */
    public static final boolean isSolidTile(int x, int y)
    {
        if (x >= 0 && x < mapWidth && y >= 0 && y < mapHeight)
        {
            int index = mapWidth * y + x;
            return (map[index] & TILE_MASK_SOLID) != 0;
        }
        return false;
    }

    /**
     * Gives the player the weapon of pickup p_actor and removes the pickup. It is refused (false)
     * while a weapon is held unless p_force is set. The slot is attributes[4] - 6, and ammo is
     * attributes[5] - 1, or half the slot's maximum when that is 0; slot 4 always starts at 256.
     * Example: attributes 8 and 11 give slot 2 with 10 rounds, the reverse of dropWeapon(2, 10).
     */
    public static final boolean pickupWeapon(SceneActor p_actor, boolean p_force)
    {
        if (currentWeaponSlot > 0 && !p_force)
        {
            return false;
        }
        currentWeaponSlot = p_actor.attributes[4] - 7 + 1;
        player.state[3] = currentWeaponSlot;
        if (currentWeaponSlot != 4)
        {
            if (p_actor.attributes[5] == 0)
            {
                weaponAmmo[currentWeaponSlot] = weaponMaxAmmo[currentWeaponSlot] >> 1;
            }
            else
            {
                weaponAmmo[currentWeaponSlot] = p_actor.attributes[5] - 1;
            }
        }
        else
        {
            weaponAmmo[currentWeaponSlot] = 256;
        }
        // Clearing the banner first lets showBanner replace whatever is shown with banner 4 +
        // attributes[4].
        isTriggerActive = false;
        showBanner(4 + p_actor.attributes[4], 40);
        GameScreen.queueSound(1, false, true);
        p_actor.deactivate(true);
        return true;
    }

    /**
     * Returns true whenever the player touches a door whose attributes[10] & 7 is 1, 2 or 4,
     * whether the bit is set or not. While that dependency bit is missing it also shows banner 1,
     * 2 or 3. Any other value or toucher returns false.
     */
    public static final boolean handleKeyDoor(SceneNode p_door, SceneNode p_other)
    {
        if (p_other == player)
        {
            switch (p_door.attributes[10] & 7)
            {
                case 1:
                    if ((dependencyFlags & 1) == 0)
                    {
                        showBanner(1, 64);
                    }
                    return true;
                case 2:
                    if ((dependencyFlags & 2) == 0)
                    {
                        showBanner(2, 64);
                    }
                    return true;
                case 4:
                    if ((dependencyFlags & 4) == 0)
                    {
                        showBanner(3, 64);
                    }
                    return true;
                default:
                    break;
            }
        }
        return false;
    }

    /**
     * Calls release on all 60 slots and drops every level array. Each slot must be non-null, which
     * initActors ensures.
     */
    public static final void releaseActors()
    {
        if (actors != null)
        {
            for (int i = 0; i < actors.length; i++)
            {
                actors[i].release();
                actors[i] = null;
            }
            actors = null;
        }
        actorsOrder = null;
        bufferedActors = null;
        rects = null;
        triggers = null;
    }

    /**
     * Runs one trigger action. 0 shows a GameFlow message, 1 sets and 2 clears the dependency bits
     * in flags, and 3 starts a countdown of param1 * 20 updates tagged with param2. 4 requests a
     * restart and 5 saves a checkpoint. When the countdown passes below 0, update fires the kind-2
     * triggers whose tag matches.
     */
    private static void executeAction(int type, int param1, int param2, int flags)
    {
        switch (type)
        {
            case 0:
                GameFlow.showMessage(60 + param2, 63 + param1);
                break;
            case 1:
                dependencyFlags |= flags;
                break;
            case 2:
                dependencyFlags &= ~flags;
                break;
            case 3:
                messageTimer = (param1 & 0xffff) * 20;
                messageY = param2 & 0xffff;
                messageActive = true;
                break;
            case 4:
                restartRequested = true;
                break;
            case 5:
                saveCheckpoint();
                checkpointReached = true;
                break;
            default:
                break;
        }
    }

    /**
     * When the actor holds an item (flag 0x800000 and a nonzero attributes[4]), spawns a subtype-5
     * actor with attributes[5] as PROP1 and clears the hold flag if the spawn worked. With
     * attributes[6] 0 the drop gets spawn type 1 and, while a rect is active, that rect's ID.
     * Attribute 8 is then reset to -1, since sceneBuffer is not a buffered record. The drop flies
     * away from the player at 50 with velocityY -50.
     */
    public static final void releaseHeldActor(SceneActor p_actor)
    {
        if ((p_actor.attributes[1] & 0x800000) != 0 && p_actor.attributes[4] != 0)
        {
            sceneBuffer[PROP_USED] = 1;
            sceneBuffer[PROP_RECT_ID] = p_actor.attributes[6] == 0 && activeRectID != -1 ? activeRectID : -1;
            sceneBuffer[PROP_ACTOR_TYPE] = 1;
            sceneBuffer[PROP_ACTOR_SUBTYPE] = 5;
            sceneBuffer[PROP_POSITION_X] = p_actor.posX;
            sceneBuffer[PROP_POSITION_Y] = p_actor.posY;
            sceneBuffer[PROP_DEPENDENCY] = 0;
            sceneBuffer[PROP1] = p_actor.attributes[5];
            sceneBuffer[PROP2] = 0;
            sceneBuffer[PROP3] = 0;
            int actorId = insertActor(sceneBuffer, 0, p_actor.attributes[6] == 0 ? 1 : 0);
            if (actorId != -1)
            {
                p_actor.attributes[1] &= ~0x800000;
                actors[actorId].attributes[8] = -1;
                actors[actorId].velocityX = player.posX < p_actor.posX ? 50 : -50;
                actors[actorId].velocityY = -50;
            }
        }
    }

    /**
     * Reads numRects records of 3 bytes (ID, kind, charges and weapon) and 5 ints (x, y, width,
     * height, flag word). Field 0 of each is cleared so every rect can activate. The round robin
     * also restarts and the lock is cleared.
     */
    public static final void loadSceneRects(DataInputStream stream)
    {
        try
        {
            activeLockRectArrIndex = -1;
            activeSceneRectIndex = 0;
            int offset = 0;
            for (int i = 0; i < numRects; i++)
            {
                rects[offset + 0] = 0;
                rects[offset + 1] = stream.readByte();
                rects[offset + 2] = stream.readByte();
                rects[offset + 3] = stream.readByte();
                rects[offset + 4] = stream.readInt();
                rects[offset + 5] = stream.readInt();
                rects[offset + 6] = stream.readInt();
                rects[offset + 7] = stream.readInt();
                rects[offset + 8] = stream.readInt();
                offset += 9;
            }
        }
        catch (Exception e)
        {
            Main.reportError("Scene::loadSceneRects - " + e, e);
        }
    }

    /**
     * Draws the HUD strip along the bottom 40 pixels, translated so its top is y 0. Status icons,
     * the message timer and the banner follow in full-screen coordinates.
     */
    private static void drawHud(Graphics g)
    {
        g.setClip(0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
        if (GameFlow.gameState != 3)
        {
            g.translate(0, GameScreen.screenHeight - 40);

            // As the bomb icon fades in, the health bar slides right by up to the bomb width + 2.
            int healthBarX = 1 + (bombFadeEased * (bombFrameWidth + 2) >> 8);

            healthbarSheet.paint(g, healthBarX, 31 - healthbarFrameHeight, 1, false);
            // Fill fraction is attributes[18] scaled to 0..256 by SceneActor.typeLimits[0].
            GameUtil.drawBar(g, healthBarX + 2, 33, 36, 3, (player.attributes[18] << 8) / SceneActor.typeLimits[0], 15539742, 6622477, 1574149, false);

            if (bombFadeEased != 0)
            {
                // Two bomb frames share one spot: frame 2 is clipped to the top filledHeight rows
                // and frame 1 to the rest, so frame 1 grows upward with the charge. Example: a
                // height of 20 and a charge of 128 give 10 rows of each, and a charge of 256 shows
                // only frame 1.
                int filledHeight = bombSheet.getFrameHeight(1) - (bombCharge * bombSheet.getFrameHeight(1) >> 8);
                g.setClip(healthBarX - bombFrameWidth - 2, 40 - bombFrameHeight - 3, GameScreen.screenWidth, filledHeight);
                bombSheet.paint(g, healthBarX - bombFrameWidth - 2, 40 - bombFrameHeight - 3, 2, false);
                g.setClip(healthBarX - bombFrameWidth - 2, 40 - bombFrameHeight - 3 + filledHeight, GameScreen.screenWidth, bombSheet.getFrameHeight(1) - filledHeight);
                bombSheet.paint(g, healthBarX - bombFrameWidth - 2, 40 - bombFrameHeight - 3, 1, false);
                g.setClip(0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
            }

            // player.state[5] is a slot index or -1. The icon derived from that slot's
            // attributes[4] blinks on frameCounter bit 1.
            int heldIcon = player.state[5] == -1 ? -1 : 2 + (actors[player.state[5]].attributes[4] - 7);
            int weaponSlot = player.state[3];
            if (heldIcon > 0 && (GameScreen.frameCounter & 2) != 0)
            {
                weaponSelectSheet.paint(g, viewWidth - 39 + (39 - weaponSelectSheet.getFrameWidth(heldIcon) >> 1), -2, heldIcon, false);
            }

            // The weapon icon rises up to 5 pixels with the eased weapon fade.
            int bounce = weaponFadeEased * 5 >> 8;
            weaponSelectSheet.paint(g, viewWidth - 39 + (39 - weaponSelectSheet.getFrameWidth(weaponSlot + 1) >> 1), 22 - bounce, weaponSlot + 1, false);

            if (player.state[3] != 0)
            {
                // Bit 0x800 makes the bar blink empty. Otherwise the low 11 bits are drawn against
                // weaponMaxAmmo of the slot.
                if ((weaponAmmo[weaponSlot] & 0x800) != 0 && (GameScreen.frameCounter & 2) != 0)
                {
                    GameUtil.drawBar(g, viewWidth - 39, 40 - bounce, 29, 3, 0, 15539742, 6622477, 1574149, false);
                }
                else
                {
                    GameUtil.drawBar(g, viewWidth - 39, 40 - bounce, 29, 3, ((weaponAmmo[weaponSlot] & 0x7ff) << 8) / weaponMaxAmmo[weaponSlot], 15539742, 6622477, 1574149, false);
                }
            }
            // Four life icons in a 2 by 2 grid at x 116/126 and y 18/28. The first lifeCount show
            // frame 3 and the rest frame 2.
            for (int moveX = 0; moveX < 4; moveX++)
            {
                healthbarSheet.paint(g, 116 + 10 * (moveX & 1), 18 + 10 * ((moveX & 2) >> 1), lifeCount > moveX ? 3 : 2, false);
            }

            g.translate(0, -(GameScreen.screenHeight - 40));
            g.setClip(0, 0, GameScreen.screenWidth, GameScreen.screenHeight);

            // Frame 4 is placed from its first frame pair at the bottom-right corner and bobs 1
            // pixel every 4 frames.
            short[] tempImgCoord = healthbarSheet.getFramePairs(4)[0];
            healthbarSheet.paint(g, GameScreen.screenWidth - tempImgCoord[0], GameScreen.screenHeight - tempImgCoord[1] - 3 + (GameScreen.frameCounter >> 2 & 1), 4, false);
        }

        // Status icons slide down from above as the fade rises. Each set flag draws two layered
        // frames from tagData rows 0 and 1, and x advances by the width of frame i + 1.
        if (displayedStatusFlags != 0 && iconFadeEased > 0)
        {
            int tempX1 = 1;
            int tempY1 = 1 + (-statusIconSheet.getFrameHeight(1) * (256 - iconFadeEased) >> 8);
            for (int i = 0; i < statusFlagMasks.length; i++)
            {
                if ((displayedStatusFlags & statusFlagMasks[i]) != 0)
                {
                    statusIconSheet.paint(g, tempX1, tempY1, statusIconSheet.tagData[0][i], false);
                    statusIconSheet.paint(g, tempX1, tempY1, statusIconSheet.tagData[1][i], false);
                    tempX1 += statusIconSheet.getFrameWidth(i + 1);
                }
            }
        }
        if (messageActive)
        {
            // Message countdown, formatted by GameUtil.packTime, at the top right.
            GameUtil.setMode(130);
            GameUtil.buildNumber(GameUtil.packTime(messageTimer), 3, true);
            GameUtil.drawBuffer(g, viewWidth - 28, 2);
        }
        g.setClip(0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
        if (isTriggerActive)
        {
            // The banner is centred horizontally 50 pixels above the view bottom and shows only
            // the first triggerIndex glyphs.
            int bannerX = viewWidth - animStringWidths[triggerAnim] >> 1;
            int bannerY = viewHeight - 10 - 40;
            GameUtil.setMode(129);
            GameUtil.drawGlyphsCount(g, bannerX, bannerY, animStrings[triggerAnim], triggerIndex);
        }
    }

    public static final void setBufferedActorCount(short p_bufferedActorCount)
    {
        bufferedActorCount = p_bufferedActorCount;
        // The ring index in loadActors wraps at this count.
        bufferedActors = new int[bufferedActorCount * BUFFERED_ACTOR_PROPS_LENGTH];
    }

    /**
     * True when every bit of bits 12..23 of p_flags is set in dependencyFlags. Example: 0x3000
     * needs bits 0 and 1; an empty field always passes.
     */
    public static final boolean isDependencyMet(int p_flags)
    {
        return (dependencyFlags & 0xfff & (p_flags >> 12 & 0xfff)) == (p_flags >> 12 & 0xfff);
    }

    /**
     * A tile is breakable when it is solid and carries a replacement in its upper byte. Tiles
     * outside the map never are.
     */
    public static final boolean isBreakableTile(int x, int y)
    {
        if (x >= 0 && x < mapWidth && y >= 0 && y < mapHeight)
        {
            int index = mapWidth * y + x;
            int tile = map[index] & 0xffff;
            if ((tile & TILE_MASK_SOLID) != 0 && tile >= TILE_MASK_BREAK)
            {
                return true;
            }
        }
        return false;
    }

    /**
     * Builds the 60 slots in three ranges, with actorsOrder starting as the identity. It sets up
     * six particle layers: effects (64 particles), bullets (32), arms (16), explosions (64),
     * sparks (16) and the player's arm (8). Slots 58 and 59 are created but not set up here.
     * actorBank and spritePalette must already be loaded.
     */
    public static final void initActors()
    {
        actors = new SceneNode[MAX_NODES];
        actorsOrder = new int[MAX_NODES];
        for (int i = 0; i < actorsOrder.length; i++)
        {
            actorsOrder[i] = i;
        }
        int nodeIndex = 0;
        firstSlotIndex = 0;
        for (int n = 0; n < 16; n++, nodeIndex++)
        {
            actors[nodeIndex] = new SceneNode();
        }
        actorStartIndex = nodeIndex;
        for (int n = 0; n < MAX_ACTORS; n++, nodeIndex++)
        {
            actors[nodeIndex] = new SceneActor();
        }
        particlesStartIndex = nodeIndex;
        for (int n = 0; n < 8; n++, nodeIndex++)
        {
            actors[nodeIndex] = new SceneParticles();
        }

        int layer = particlesStartIndex;
        effectLayer = layer++;
        SceneParticles effects = (SceneParticles) actors[effectLayer];
        effects.active = true;
        effects.allocate(64);
        effects.setState(4);
        effects.setAttribute(1, 65536);
        effects.animData = SceneParticles.colors;

        bulletLayer = layer++;
        SceneParticles bullets = (SceneParticles) actors[bulletLayer];
        bullets.active = true;
        bullets.allocate(32);
        bullets.loadSprite(2, spritePalette, actorBank);
        bullets.setState(2);
        bullets.setAttribute(3, 10);
        bullets.frameDelay = 1;
        bullets.animData = SceneParticles.UPDATER_BULLETS;

        armLayer = layer++;
        SceneParticles arms = (SceneParticles) actors[armLayer];
        arms.active = true;
        arms.allocate(16);
        arms.loadSprite(3, spritePalette, actorBank);
        arms.setState(3);
        arms.frameDelay = 0;
        arms.animData = SceneParticles.UPDATER_ARMS;

        particleLayerA = layer++;
        SceneParticles explosions = (SceneParticles) actors[particleLayerA];
        explosions.active = true;
        explosions.allocate(64);
        explosions.setAttribute(3, 10);
        explosions.loadSprite(0, spritePalette, actorBank);
        explosions.setState(0);
        explosions.animData = SceneParticles.UPDATER_EXPLOSIONS;

        particleLayerB = layer;
        SceneParticles sparks = (SceneParticles) actors[particleLayerB];
        sparks.active = true;
        sparks.allocate(16);
        sparks.setAttribute(3, 10);
        sparks.loadSprite(1, spritePalette, actorBank);
        sparks.setState(1);
        sparks.frameDelay = 1;
        sparks.animData = SceneParticles.UPDATER_SPARKS;

        // One past particleLayerB, which puts the player's arm layer in slot 57.
        playerArmLayer = layer + 1;
        SceneParticles playerArm = (SceneParticles) actors[playerArmLayer];
        playerArm.active = true;
        playerArm.allocate(8);
        playerArm.loadSprite(3, spritePalette, actorBank);
        playerArm.setState(3);
        playerArm.frameDelay = 0;
        playerArm.animData = SceneParticles.UPDATER_ARMS;
    }

    /**
     * Allocates 5 ints per trigger, or drops the table when the count is 0 or less. runTriggers
     * walks numTriggers records.
     */
    public static final void setNumTriggers(short p_numTriggers)
    {
        numTriggers = p_numTriggers;
        if (p_numTriggers > 0)
        {
            triggers = new int[p_numTriggers * 5];
        }
        else
        {
            triggers = null;
        }
    }

    /**
     * True when the record lies within half the view plus 512 units of cameraX horizontally, and
     * within half the view plus 384 units vertically of a point 320 below cameraY. Edges count as
     * inside.
     */
    public static final boolean isBufferedActorOnScreen(int p_bufferedActorOffset)
    {
        int tmpX = viewRect[4] + 512;
        int tmpY = viewRect[5] + 384;
        int cameraPosYTmp = cameraY + CAMERA_OFFSET_U;

        int actorPosX = bufferedActors[p_bufferedActorOffset + PROP_POSITION_X];
        int actorPosY = bufferedActors[p_bufferedActorOffset + PROP_POSITION_Y];

        return Math.abs(cameraX - actorPosX) <= tmpX && Math.abs(cameraPosYTmp - actorPosY) <= tmpY;
    }

    /**
     * Replaces a tile of 256 or more with its replacement byte (tile >> 8), spawns a spark at the
     * tile centre and queues the four neighbours for a later flush. The result is below 256, so it
     * cannot break again; for example, 0x1280 becomes 0x12. Solidity is not checked. Returns false
     * outside the map or when there is no replacement.
     */
    public static final boolean destroyTile(int x, int y)
    {
        if (x >= 0 && x < mapWidth && y >= 0 && y < mapHeight)
        {
            int index = mapWidth * y + x;
            int tile = map[index] & 0xFFFF;
            if (tile >= TILE_MASK_BREAK)
            {
                map[index] = (short) (tile >> 8);
                SceneParticles sparks = (SceneParticles) actors[particleLayerB];
                int randomVal = Main.random.nextInt();
                sparks.spawnParticle((x << 8) + 128, (y << 8) + 128, ((randomVal & 255) - 128) * 48 >> 7,
                        (((randomVal >> 8) & 255) - 128) * 48 >> 7, 20, 0, randomVal & 3, 0);
                // Neighbours are queued even if they cannot break, and destroyTile rejects those
                // at flush time. A chain therefore spreads only through tiles with a replacement,
                // one ring per flush.
                queueTileUpdate(x, y - 1);
                queueTileUpdate(x, y + 1);
                queueTileUpdate(x - 1, y);
                queueTileUpdate(x + 1, y);
                return true;
            }
        }
        return false;
    }

    /**
     * Adds a pickup's ammo to slot attributes[4] - 6 if that slot is below its maximum:
     * attributes[5] - 1, or half the maximum when that is 0, capped at the maximum. Example: slot
     * 1 at 150 with attributes[5] 0 reaches 250, capped to 200. A full slot leaves the pickup in
     * place and returns false.
     */
    public static final boolean refillWeapon(SceneActor p_actor)
    {
        int tmpSlot = p_actor.attributes[4] - 7 + 1;
        if (weaponAmmo[tmpSlot] < weaponMaxAmmo[tmpSlot])
        {
            if (p_actor.attributes[5] == 0)
            {
                weaponAmmo[tmpSlot] += weaponMaxAmmo[tmpSlot] >> 1;
            }
            else
            {
                weaponAmmo[tmpSlot] += p_actor.attributes[5] - 1;
            }
            if (weaponAmmo[tmpSlot] > weaponMaxAmmo[tmpSlot])
            {
                weaponAmmo[tmpSlot] = weaponMaxAmmo[tmpSlot];
            }
            GameScreen.queueSound(1, false, true);
            p_actor.deactivate(true);
            return true;
        }
        return false;
    }

    /**
     * Checks one rect per call in round robin, so each rect is visited every numRects calls, then
     * handles the locking rect if there is one. Entering a rect spawns its buffered actors and
     * starts a lock, and a rect near the view pre-spawns its nearby actors. A kind 0 lock ends
     * when the player leaves. Kind 1 spawns waves until its charges and counted actors run out,
     * then never activates again. Kind 2 ends when its counted actors are gone and then behaves as
     * kind 0.
     */
    public static final void updateSceneRects()
    {
        if (rects != null)
        {
            int rectOffset = activeSceneRectIndex * 9;
            // A nonzero field 0 means the rect is used up. Its flag word must also pass the
            // LOADDESTROY filter.
            if (rects[rectOffset + 0] == 0 && passesSceneRectFilter(SCENERECTFLAG_DEP_LOADDESTROY, rects[rectOffset + 8]))
            {
                int tmpX = rects[rectOffset + 4];
                int tmpY = rects[rectOffset + 5];
                int tmpW = rects[rectOffset + 6];
                int tmpH = rects[rectOffset + 7];
                int tmpMidX = tmpX + (tmpW >> 1);
                int tmpMidY = tmpY + (tmpH >> 1);

                // Entry needs no lock to be active and the player inside the rect, with the right
                // and bottom edges excluded.
                if (activeLockRectArrIndex == -1 && player.posX >= tmpX && player.posY >= tmpY
                        && player.posX < tmpX + tmpW && player.posY < tmpY + tmpH)
                {
                    if (bufferedActors != null)
                    {
                        int j = 0;
                        activeRectID = rects[rectOffset + 1];
                        activeRectActorCounter = 0;
                        int n = 0;
                        // A rect's buffered records must be stored next to each other. This skips
                        // to the first record with the rect's ID, and the next loop stops at the
                        // first that differs.
                        while (n < bufferedActorCount && bufferedActors[j + PROP_RECT_ID] != activeRectID)
                        {
                            j += BUFFERED_ACTOR_PROPS_LENGTH;
                            n++;
                        }
                        // spawn every buffered actor belonging to the entered rect
                        while (n < bufferedActorCount && bufferedActors[j + PROP_RECT_ID] == activeRectID)
                        {
                            // Records already spawned (USED not 1), including ones the pre-spawn
                            // branch below inserted, are skipped and not counted.
                            if (bufferedActors[j + PROP_USED] == 1 && passesSceneRectFilter(SCENERECTFLAG_DEP_CHECKFLAG, bufferedActors[j + PROP_DEPENDENCY]))
                            {
                                int nodeIndex = insertActor(bufferedActors, j, 1);
                                // Only objectType 1 actors with flag 0x20 in attributes[1] count
                                // toward the lock.
                                if (nodeIndex != -1 && actors[nodeIndex].objectType == 1 && (actors[nodeIndex].attributes[1] & 0x20) != 0)
                                {
                                    activeRectActorCounter++;
                                }
                            }
                            j += BUFFERED_ACTOR_PROPS_LENGTH;
                            n++;
                        }

                        // Kind 1 takes its charges from the low nibble of field 3 and the spawn
                        // subtype from the high nibble; for example, 0x23 gives 3 charges and
                        // weaponSubtypes[2] = 11. Kinds 1 and 2 limit the camera to the rect's x
                        // range.
                        if (rects[rectOffset + 2] == 1)
                        {
                            activeRectCharges = rects[rectOffset + 3] & 15;
                            activeRectWeapon = weaponSubtypes[rects[rectOffset + 3] >> 4 & 15];
                            activeSceneRectWithLimit = true;
                            activeRectMinX = tmpX;
                            activeRectMaxX = tmpX + tmpW;
                        }
                        else if (rects[rectOffset + 2] == 2)
                        {
                            activeSceneRectWithLimit = true;
                            activeRectMinX = tmpX;
                            activeRectMaxX = tmpX + tmpW;
                        }
                    }
                    // The lock stores the rect's offset into rects, not its index.
                    activeLockRectArrIndex = rectOffset;
                    // 0x1000000 is the entry event: the rect's bits 12..23 go into dependencyFlags
                    // when its word carries that event.
                    setStatusFlag(16777216, rects[rectOffset + 8]);
                }
                else if (activeRectID != rects[rectOffset + 1]
                        && Math.abs(cameraX - tmpMidX) <= viewRect[4] + (tmpW >> 1)
                        && Math.abs(cameraY - tmpMidY) <= viewRect[5] + (tmpH >> 1))
                {
                    // pre-spawn the rect's actors that are already close to the view
                    int rangeX = viewRect[4] + 1024;
                    // Pre-spawn reaches 1024 units past half the view horizontally and 384
                    // vertically around a point 320 below cameraY, wider than
                    // isBufferedActorOnScreen's 512.
                    int rangeY = viewRect[5] + 384;
                    int cameraPosYTmp = cameraY + CAMERA_OFFSET_U;
                    int j = 0;
                    for (int n = 0; n < bufferedActorCount; n++)
                    {
                        // Only the first run of records with this ID is visited; the break ends
                        // the scan after it.
                        if (bufferedActors[j + PROP_RECT_ID] == rects[rectOffset + 1])
                        {
                            do
                            {
                                if (bufferedActors[j + PROP_USED] == 1
                                        && passesSceneRectFilter(SCENERECTFLAG_DEP_CHECKFLAG, bufferedActors[j + PROP_DEPENDENCY])
                                        && Math.abs(cameraX - bufferedActors[j + PROP_POSITION_X]) < rangeX
                                        && Math.abs(cameraPosYTmp - bufferedActors[j + PROP_POSITION_Y]) < rangeY)
                                {
                                    insertActor(bufferedActors, j, 1);
                                }
                                j += BUFFERED_ACTOR_PROPS_LENGTH;
                                n++;
                            } while (n < bufferedActorCount && bufferedActors[j + PROP_RECT_ID] == rects[rectOffset + 1]);
                            break;
                        }
                        j += BUFFERED_ACTOR_PROPS_LENGTH;
                    }
                }
            }

            // The index wraps to 0 after the last rect, which is how update's first-frame loop
            // detects one full pass.
            activeSceneRectIndex++;
            if (activeSceneRectIndex >= numRects)
            {
                activeSceneRectIndex = 0;
            }

            if (activeLockRectArrIndex != -1)
            {
                int tmpX = rects[activeLockRectArrIndex + 4];
                int tmpY = rects[activeLockRectArrIndex + 5];
                int tmpW = rects[activeLockRectArrIndex + 6];
                int tmpH = rects[activeLockRectArrIndex + 7];

                switch (rects[activeLockRectArrIndex + 2])
                {
                    case 0:
                        // Leaving uses inclusive edges, so standing exactly on the right or bottom
                        // edge keeps the lock.
                        if (player.posX >= tmpX && player.posX <= tmpX + tmpW && player.posY >= tmpY && player.posY <= tmpY + tmpH)
                        {
                            break;
                        }

                        // 0x2000000 is the exit event, applied the same way as the entry event.
                        setStatusFlag(33554432, rects[activeLockRectArrIndex + 8]);
                        activeLockRectArrIndex = -1;
                        activeRectID = -1;
                        activeSceneRectWithLimit = false;
                        break;

                    case 1:
                        if (activeRectCharges <= 0)
                        {
                            if (activeRectActorCounter <= 0)
                            {
                                setStatusFlag(33554432, rects[activeLockRectArrIndex + 8]);
                                // Bumping field 0 stops this rect from ever activating again.
                                rects[activeLockRectArrIndex + 0]++;
                                activeLockRectArrIndex = -1;
                                activeRectID = -1;
                                activeSceneRectWithLimit = false;
                            }
                            break;
                        }
                        // keep spawning enemies from alternating sides while charges remain
                        if (activeRectActorCounter < 2)
                        {
                            // The side alternates with the charge count: even spawns left, odd
                            // spawns right, each one tile beyond the view edge.
                            boolean leftSide = (activeRectCharges & 1) == 0;

                            sceneBuffer[PROP_POSITION_X] = cameraX + (leftSide ? -(256 + viewRect[4]) : 256 + viewRect[4]);
                            // On the ground the spawn y is the start of the player's tile row
                            // minus 1; in the air it is 64 units above the player. A result of -1
                            // (grounded in the top row) or a solid tile there skips the spawn.
                            sceneBuffer[PROP_POSITION_Y] = player.grounded ? (player.posY & ~0xff) - 1 : player.posY - 64;

                            if (!isSolidTile(sceneBuffer[PROP_POSITION_X] >> 8, sceneBuffer[PROP_POSITION_Y] >> 8) && sceneBuffer[PROP_POSITION_Y] != -1)
                            {
                                sceneBuffer[PROP_USED] = 1;
                                sceneBuffer[PROP_RECT_ID] = -1;
                                sceneBuffer[PROP_ACTOR_TYPE] = 1;
                                sceneBuffer[PROP_ACTOR_SUBTYPE] = activeRectWeapon;
                                sceneBuffer[PROP_DEPENDENCY] = 0;
                                sceneBuffer[PROP1] = 0;
                                sceneBuffer[PROP2] = 0;
                                sceneBuffer[PROP3] = 0;

                                int nodeIndex = insertActor(sceneBuffer, 0, 0);
                                if (nodeIndex != -1)
                                {
                                    // The spawn joins the lock's rect, moves inward at 64 and gets
                                    // flag 8 when it comes from the right.
                                    actors[nodeIndex].attributes[2] = activeRectID;
                                    actors[nodeIndex].velocityX = leftSide ? 64 : -64;
                                    if (!leftSide)
                                    {
                                        actors[nodeIndex].flags |= 8;
                                    }
                                    activeRectActorCounter++;
                                }
                            }
                            // A charge is used on every call with fewer than two counted actors,
                            // even when the spawn was skipped or failed.
                            activeRectCharges--;
                        }
                        break;

                    case 2:
                        if (activeRectActorCounter <= 0)
                        {
                            setStatusFlag(33554432, rects[activeLockRectArrIndex + 8]);
                            // Kind becomes 0, so a later entry locks only while the player stays
                            // inside. Field 0 is not bumped, so the rect can activate again.
                            rects[activeLockRectArrIndex + 2] = 0;
                            activeLockRectArrIndex = -1;
                            activeRectID = -1;
                            activeSceneRectWithLimit = false;
                        }
                        break;

                    default:
                        break;
                }
            }
        }
    }

    /**
     * Fires matching trigger records. Type 0 selects start triggers (kind 0). Type 1 selects
     * kind-1 triggers whose low 12 bits include a dependency bit that was just set. Type 2 selects
     * kind-2 triggers whose low 12 bits equal messageY. Each passes bits 12..23 of its flag word
     * to executeAction as flags.
     */
    private static void runTriggers(int type)
    {
        int tableIndex = 0;
        switch (type)
        {
            case 0:
                for (int index = 0; index < numTriggers; index++)
                {
                    if (triggers[tableIndex + 0] == 0)
                    {
                        executeAction(triggers[tableIndex + 1], triggers[tableIndex + 2], triggers[tableIndex + 3], (triggers[tableIndex + 4] & 0xfff000) >> 12);
                    }
                    tableIndex += 5;
                }
                break;
            case 1:
                {
                    // Only bits that went from 0 to 1 count, since (d ^ p) & ~p equals d & ~p.
                    // Example: previous 0101 and now 0110 give 0010, and a cleared bit fires
                    // nothing.
                    int changedFlags = (dependencyFlags ^ previousDependencyFlags) & ~previousDependencyFlags & 0xfff;
                    if (changedFlags != 0)
                    {
                        for (int index = 0; index < numTriggers; index++)
                        {
                            if (triggers[tableIndex + 0] == 1 && (triggers[tableIndex + 4] & changedFlags) != 0)
                            {
                                executeAction(triggers[tableIndex + 1], triggers[tableIndex + 2], triggers[tableIndex + 3], (triggers[tableIndex + 4] & 0xfff000) >> 12);
                            }
                            tableIndex += 5;
                        }
                    }
                    break;
                }
            case 2:
                for (int index = 0; index < numTriggers; index++)
                {
                    if (triggers[tableIndex + 0] == 2 && (triggers[tableIndex + 4] & 0xfff) == messageY)
                    {
                        executeAction(triggers[tableIndex + 1], triggers[tableIndex + 2], triggers[tableIndex + 3], (triggers[tableIndex + 4] & 0xfff000) >> 12);
                    }
                    tableIndex += 5;
                }
                break;
            default:
                break;
        }
    }

    /**
     * Queues tile (x, y) for destroyTile at a later flush. A key already in the cache is skipped
     * and a full cache drops the request. Off-map neighbours pack into keys that destroyTile's
     * bounds check rejects; for example, x -1 makes the key -1, which unpacks as 65535 and 65535.
     */
    public static final void queueTileUpdate(int x, int y)
    {
        int destroyedTileIndex = x | (y << 16);
        // entries are written to the cache that is not being flushed
        int[] cache = (tileFlushTick & 4) == 0 ? tileCache0 : tileCache1;
        for (int i = 0; i < tileCache0.length; i++)
        {
            if (cache[i] == 0)
            {
                cache[i] = destroyedTileIndex;
                tileCacheLength++;
                tileUpdatesPending = true;
                break;
            }
            if (cache[i] == destroyedTileIndex)
            {
                break;
            }
        }
    }

    /**
     * Advances the level by one frame. It moves and clamps the camera, checks a rect, fires
     * dependency triggers, counts down the message, updates actors in sorted order and resolves
     * pairs. It then rebuilds the z list, flushes tile chains, reads input that steers the next
     * frame and recharges slot 4. The first call after loadMap also runs a full pass over all
     * rects and the start triggers.
     */
    public static final void update()
    {
        if (isFirstFrame)
        {
            isFirstFrame = false;
            // Calling updateSceneRects until its index wraps to 0 visits every rect once, so
            // actors of rects around the start position are spawned before this frame's actor
            // updates.
            do
            {
                updateSceneRects();
            } while (activeSceneRectIndex != 0);
            backgroundVisible = true;
            runTriggers(0);
        }
        // Glyph arrays are rebuilt on demand, after unload or when needUpdateStrings is set.
        if (needUpdateStrings || animStrings == null)
        {
            loadFrameData();
        }
        if (flashCountdown > 0)
        {
            // Lines are spaced 1, 2, 4, 8 and 16 pixels while the countdown reads 5 down to 1.
            if (flashCountdown == 6)
            {
                flashColorStep = 1;
            }
            else
            {
                flashColorStep += flashColorStep;
            }
            flashCountdown--;
        }

        // The rect limit compares against previousCameraX to tell a fresh crossing from a camera
        // that was already outside.
        int previousCameraX = cameraX;
        cameraX += cameraVelX;
        cameraY += cameraVelY;

        if (shakeIntensity > 0)
        {
            int shakeRandom = Main.random.nextInt();

            // Shake offset: x lies within about ±intensity, and y within twice that because of >>
            // 7. Example: intensity 48 gives x -48..47 and y -96..95.
            cameraX += ((shakeRandom & 511) - 256) * shakeIntensity >> 8;
            cameraY += (((shakeRandom >> 9) & 511) - 256) * shakeIntensity >> 7;

            shakeIntensity -= shakingDecreaseValue;
        }

        // Damping works on the magnitude, so negative values round toward zero like positive ones:
        // 100 becomes 62 and -100 becomes -62 rather than -63.
        cameraVelX = cameraVelX > 0 ? cameraVelX * CAMERADAMPINGPERCENT >> 8 : -(-cameraVelX * CAMERADAMPINGPERCENT >> 8);
        cameraVelY = cameraVelY > 0 ? cameraVelY * CAMERADAMPINGPERCENT >> 8 : -(-cameraVelY * CAMERADAMPINGPERCENT >> 8);

        // Without a rect limit the camera centre stays half a view inside the world edges.
        if (!activeSceneRectWithLimit)
        {
            if (cameraX - viewRect[4] < minWorldX)
            {
                cameraX = minWorldX + viewRect[4];
                cameraVelX = 0;
            }
            if (cameraX + viewRect[4] >= maxWorldX)
            {
                cameraX = maxWorldX - viewRect[4];
                cameraVelX = 0;
            }
        }
        else
        {
            // Rect limits allow half a tile (128 units) past the rect on each side.
            int limitLeft = activeRectMinX - 128;
            int limitRight = activeRectMaxX + 128;

            // snap to the rect limit, or ease in when the camera was already outside it
            if (cameraX - viewRect[4] < limitLeft)
            {
                // A camera that was inside and now crosses snaps to the limit. One already beyond
                // it, for example when the limit has just turned on, moves 48/256 of the gap per
                // frame: a left edge 1000 units past the limit moves back 187.
                if (previousCameraX - viewRect[4] > limitLeft)
                {
                    cameraX = limitLeft + viewRect[4];
                    cameraVelX = 0;
                }
                else
                {
                    cameraX = previousCameraX + ((limitLeft - (previousCameraX - viewRect[4])) * BLENDPERCENT_CAMERADISPLACE >> 8);
                }
            }
            if (cameraX + viewRect[4] > limitRight)
            {
                if (previousCameraX + viewRect[4] < limitRight)
                {
                    cameraX = limitRight - viewRect[4];
                    cameraVelX = 0;
                }
                else
                {
                    cameraX = previousCameraX + ((limitRight - (previousCameraX + viewRect[4])) * BLENDPERCENT_CAMERADISPLACE >> 8);
                }
            }
        }

        if (cameraY - viewRect[5] < minWorldY)
        {
            cameraY = minWorldY + viewRect[5];
            cameraVelY = 0;
        }
        if (cameraY + viewRect[5] > maxWorldY)
        {
            cameraY = maxWorldY - viewRect[5];
            cameraVelY = 0;
        }

        // Pixel position of the view's top-left corner, used by draw.
        cameraPixelX = cameraX - viewRect[4] >> 3;
        cameraPixelY = cameraY - viewRect[5] >> 3;

        updateSceneRects();

        frameEventCount = 0;
        activeActorsCounter = 0;
        // On any change, kind-1 triggers fire and every active slot refreshes. Bits those triggers
        // set are copied into previousDependencyFlags right away, so they do not fire kind-1
        // triggers on the next frame.
        if (previousDependencyFlags != dependencyFlags)
        {
            runTriggers(1);
            previousDependencyFlags = dependencyFlags;
            for (int n = 0; n < actors.length; n++)
            {
                if (actors[n] != null && actors[n].active)
                {
                    actors[n].refreshState(false);
                }
            }
        }
        if (messageActive)
        {
            // On expiry, the kind-2 triggers tagged with messageY run.
            messageTimer--;
            if (messageTimer < 0)
            {
                messageActive = false;
                runTriggers(2);
            }
        }
        if (actors != null)
        {
            // one bubble pass per frame keeps the draw order sorted by y
            for (int i = actorStartIndex; i < actors.length - 1; i++)
            {
                int a = actorsOrder[i];
                int b = actorsOrder[i + 1];

                int sortKeyA = actors[a].posY + ((actors[a].attributes[1] & 0x40000) == 0 ? 0 : 4096);
                int sortKeyB = actors[b].posY + ((actors[b].attributes[1] & 0x40000) == 0 ? 0 : 4096);

                // Swaps used actors ahead of unused ones and larger y ahead of smaller. Attribute
                // flag 0x40000 adds 4096 (16 tiles) to the key, so those actors sort as if far
                // lower. Entries below actorStartIndex are never touched, so positions 0..15
                // keep mapping to the SceneNode slots.
                if (actors[b].active && (!actors[a].active || sortKeyA < sortKeyB))
                {
                    actorsOrder[i] = b;
                    actorsOrder[i + 1] = a;
                }
            }

            // Updates follow actorsOrder: slots 0..15 first in fixed order, then the actors and
            // particles as sorted above.
            for (int i = 0; i < actors.length; i++)
            {
                int actorIndex = actorsOrder[i];
                if (actors[actorIndex] != null && actors[actorIndex].active)
                {
                    if (actors[actorIndex].objectType != 2)
                    {
                        activeActorsCounter++;
                    }

                    actors[actorIndex].update();

                    // The player's arm layer moves onto the player right after the player updates.
                    if (actors[actorIndex] == player)
                    {
                        actors[playerArmLayer].posX = player.posX;
                        actors[playerArmLayer].posY = player.posY;
                    }
                }
            }
        }

        numCollisionTests = 0;
        numCollisions = 0;

        // Order positions 0..51 only, so particle layers never take part in pair tests.
        for (int i = firstSlotIndex; i < actorStartIndex + MAX_ACTORS; i++)
        {
            int index = actorsOrder[i];
            if (!actors[index].active)
            {
                continue;
            }
            // Node positions (below actorStartIndex) are paired only with actor positions, never
            // with each other. Actor pairs start at i + 1, so each pair is visited once per frame.
            for (int j = i < actorStartIndex ? actorStartIndex : i + 1; j < actorStartIndex + MAX_ACTORS; j++)
            {
                int otherIndex = actorsOrder[j];
                if (actors[otherIndex].active
                        && (actors[index].chunkMaskX & actors[otherIndex].chunkMaskX) != 0
                        && (actors[index].chunkMaskY & actors[otherIndex].chunkMaskY) != 0)
                {
                    if ((actors[index].attributes[1] & 0x100) != 0)
                    {
                        actors[index].onContact(actors[otherIndex]);
                    }
                    if ((actors[otherIndex].attributes[1] & 0x100) != 0)
                    {
                        actors[otherIndex].onContact(actors[index]);
                    }
                    // Both actors need bit 0x40 in attributes[1] to count as a collision test. The
                    // onContact calls above run for any pair whose chunkMaskX and chunkMaskY share
                    // a bit.
                    if ((actors[otherIndex].attributes[1] & actors[index].attributes[1] & 0x40) != 0)
                    {
                        numCollisionTests++;

                        // An objectType 0 slot with flag 0x80 that overlaps stores its own slot in
                        // the other's attributes[16].
                        if (actors[index].objectType == 0)
                        {
                            if ((actors[index].attributes[1] & 0x80) != 0 && GameUtil.overlaps(actors[index], actors[otherIndex]))
                            {
                                numCollisions++;
                                actors[otherIndex].attributes[16] = index;
                            }
                        }
                        else if (actors[index].objectType == 1 && actors[otherIndex].objectType == 1)
                        {
                            int tempFlag1 = actors[index].attributes[1];
                            int tempFlag2 = actors[otherIndex].attributes[1];
                            // Either slot with flag 0x40000 takes the standing branch, and both
                            // with 0x20000 take the push branch. Any other pair only exchanges
                            // onEvent on overlap. flags bit 0x10 on either skips standing and
                            // pushing.
                            if (((tempFlag1 | tempFlag2) & 0x40000) != 0)
                            {
                                // one of the two is a platform the other can stand on
                                if (((actors[index].flags | actors[otherIndex].flags) & 0x10) == 0)
                                {
                                    SceneActor a;
                                    SceneNode b;
                                    int platformIndex;

                                    if ((tempFlag1 & 0x40000) != 0)
                                    {
                                        a = (SceneActor) actors[index];
                                        b = actors[otherIndex];
                                        platformIndex = index;
                                    }
                                    else
                                    {
                                        a = (SceneActor) actors[otherIndex];
                                        b = actors[index];
                                        platformIndex = otherIndex;
                                    }

                                    // Standing needs b's position inside a, or an overlap within
                                    // a.hitBox[4] horizontally with b.spawnY no lower than a's top
                                    // (a.posY - anchorOffsetY + hitBox[1]).
                                    if (GameUtil.isInside(a, b.posX, b.posY) || GameUtil.overlaps(a, b) && Math.abs(a.posX - b.posX) < a.hitBox[4]
                                            && b.spawnY <= a.spawnY - a.anchorOffsetY + a.hitBox[1])
                                    {
                                        a.onEvent(b);
                                        b.onEvent(a);

                                        // b is placed from a's position and hit box, takes a's
                                        // vertical speed, and runs onCleanup only on the frame it
                                        // becomes grounded.
                                        b.posY = a.posY - a.anchorOffsetY + a.hitBox[1] - a.hitBox[5];
                                        b.velocityY = a.velocityY;

                                        if (!b.grounded)
                                        {
                                            b.grounded = true;
                                            b.onCleanup();
                                        }

                                        // attributes[17] always records the platform slot, and
                                        // attributes[16] only when the platform's attributes[0] is
                                        // 2.
                                        if (a.attributes[0] == 2)
                                        {
                                            b.attributes[16] = platformIndex;
                                        }
                                        b.attributes[17] = platformIndex;
                                    }
                                }
                            }
                            else if ((tempFlag1 & tempFlag2 & 0x20000) != 0)
                            {
                                // both push each other apart, weighted by their mass
                                if (GameUtil.overlaps(actors[index], actors[otherIndex]))
                                {
                                    actors[index].onEvent(actors[otherIndex]);
                                    actors[otherIndex].onEvent(actors[index]);
                                    if (((actors[index].flags | actors[otherIndex].flags) & 0x10) == 0)
                                    {
                                        numCollisions++;
                                        SceneNode a = (SceneActor) actors[index];
                                        SceneNode b = (SceneActor) actors[otherIndex];
                                        // The pair is ordered so a is the slot whose hit box
                                        // starts further left; a is pushed left and b right.
                                        int xMinA0 = a.posX - a.anchorOffsetX + a.hitBox[0];
                                        int xMinA1 = b.posX - b.anchorOffsetX + b.hitBox[0];
                                        if (xMinA0 > xMinA1)
                                        {
                                            a = b;
                                            b = (SceneActor) actors[index];
                                            int swapMinX = xMinA1;
                                            xMinA1 = xMinA0;
                                            xMinA0 = swapMinX;
                                        }

                                        // Weights come from attributes[14], template column 2, and
                                        // flag 0x10 in attributes[1] makes a weight 0. Each side
                                        // moves in proportion to the other's weight, so weight 0
                                        // stays put. Two zero weights both count as 256, an even
                                        // split.
                                        int weightA = (a.attributes[1] & 0x10) == 0 ? a.attributes[14] : 0;
                                        int weightB = (b.attributes[1] & 0x10) == 0 ? b.attributes[14] : 0;
                                        if (weightA + weightB == 0)
                                        {
                                            weightB = 256;
                                            weightA = 256;
                                        }
                                        int weightSum = weightA + weightB;
                                        // Example: hitBox[4] of 64 on both with left edges 100
                                        // apart gives 28. With weights 64 and 192, a moves 28 *
                                        // 192 / 256 = 21 and b moves 28 * 64 / 256 = 7.
                                        int overlap = a.hitBox[4] + b.hitBox[4] - (xMinA1 - xMinA0);

                                        if (weightA == 0)
                                        {
                                            b.posX += overlap;
                                            // Flag 0x80000 moves the position without adding the
                                            // push to the velocity.
                                            if ((b.attributes[1] & 0x80000) == 0)
                                            {
                                                b.velocityX += overlap;
                                            }
                                        }
                                        else if (weightB == 0)
                                        {
                                            a.posX -= overlap;
                                            if ((a.attributes[1] & 0x80000) == 0)
                                            {
                                                a.velocityX -= overlap;
                                            }
                                        }
                                        else
                                        {
                                            int pushA = overlap * weightB / weightSum;
                                            int pushB = overlap * weightA / weightSum;

                                            a.posX -= pushA;
                                            if ((a.attributes[1] & 0x80000) == 0)
                                            {
                                                a.velocityX -= pushA;
                                            }

                                            b.posX += pushB;
                                            if ((b.attributes[1] & 0x80000) == 0)
                                            {
                                                b.velocityX += pushB;
                                            }
                                        }
                                    }
                                }
                            }
                            else if (GameUtil.overlaps(actors[index], actors[otherIndex]))
                            {
                                numCollisions++;

                                actors[index].onEvent(actors[otherIndex]);
                                actors[otherIndex].onEvent(actors[index]);
                            }
                        }
                    }
                }
            }
        }

        // Rebuilds the z list in slot order from visible slots with flag 0x400, up to 16 entries.
        if (actors != null)
        {
            actorsOnScreenZOrder_length = 0;

            for (int i = 0; i < actors.length; i++)
            {
                if (actors[i] != null && actors[i].active && actors[i].updateVisibility())
                {
                    actors[i].updateScreenPosition();

                    if ((actors[i].attributes[1] & 0x400) != 0 && actorsOnScreenZOrder_length < actorsOnScreenZOrder.length)
                    {
                        actorsOnScreenZOrder[actorsOnScreenZOrder_length++] = i;
                    }
                }
            }
        }
        // Tile chains advance after every actor has moved this frame.
        flushTileUpdates();
        // With no player, the same key masks steer the camera directly at 20 per frame.
        if (player == null)
        {
            if (GameUtil.isHeld(2049))
            {
                cameraVelX -= MANUALCAMERASCROLLSPEED;
            }
            if (GameUtil.isHeld(8194))
            {
                cameraVelX += MANUALCAMERASCROLLSPEED;
            }
            if (GameUtil.isHeld(516))
            {
                cameraVelY -= MANUALCAMERASCROLLSPEED;
            }
            if (GameUtil.isHeld(32776))
            {
                cameraVelY += MANUALCAMERASCROLLSPEED;
            }
        }
        else
        {
            // In each else-if chain the first matching test wins; for example, a fresh 1 << 8
            // press suppresses handleKey codes 2, 5 and 3 that frame.
            if (GameUtil.isHeld(32776))
            {
                player.handleKey(1);
            }
            if (GameUtil.wasJustPressed(1 << 8))
            {
                player.handleKey(4);
            }
            else if (GameUtil.isHeld(2305))
            {
                player.handleKey(2);
            }
            else if (GameUtil.wasJustPressed(1 << 10))
            {
                player.handleKey(5);
            }
            else if (GameUtil.isHeld(9218))
            {
                player.handleKey(3);
            }
            if (GameUtil.wasJustPressed(516))
            {
                player.handleKey(0);
            }
            if (GameUtil.wasJustPressed(4112))
            {
                player.handleKey(8);
            }
            else if (GameUtil.isHeld(4112))
            {
                player.handleKey(9);
            }
            else if (GameUtil.isHeld(262144))
            {
                player.handleKey(10);
            }
            else if (GameUtil.wasJustPressed(131072))
            {
                player.handleKey(11);
            }

            // The camera aims one tile (256 units) ahead, to the left when flag 8 is set, and
            // CAMERA_OFFSET_U above or CAMERA_OFFSET_D below the player. Velocity gains 1/16 of
            // the gap per frame; for example, a 1600-unit gap adds 100.
            int x = player.posX + ((player.flags & 8) != 0 ? -256 : 256);
            int y = player.posY + ((player.flags & 0x800) == 0 ? -CAMERA_OFFSET_U : CAMERA_OFFSET_D);

            cameraVelX += 16 * (x - cameraX) >> 8;
            cameraVelY += 16 * (y - cameraY) >> 8;
        }
        // the slot 4 weapon recharges while it is not being fired
        if (currentWeaponSlot == 4 && (player.state[3] != currentWeaponSlot || player.state[1] <= 0))
        {
            // Slot 4 gains 4 per frame while currentWeaponSlot is 4 and either the player's
            // state[3] is another slot or state[1] is 0 or less.
            weaponAmmo[4] += 4;

            // Uses the low 9 bits: above 256 snaps to exactly 256, and above 128 drops the higher
            // bits, which clears the 0x800 empty-blink bit drawHud tests. Example: 0x800 + 130
            // becomes 130.
            if ((weaponAmmo[4] & 0x1ff) > 256)
            {
                weaponAmmo[4] = 256;
            }
            else if ((weaponAmmo[4] & 0x1ff) > 128)
            {
                weaponAmmo[4] &= 0x1ff;
            }
        }
    }

    /**
     * Starts banner bannerIndex with holdTime frames when none is shown, or refreshes the hold
     * time when that same banner is showing. A different banner is ignored until the current one
     * ends. The index selects an animStrings entry.
     */
    public static final void showBanner(int bannerIndex, int holdTime)
    {
        if (!isTriggerActive)
        {
            isTriggerActive = true;
            triggerIndex = 0;
            triggerAnim = bannerIndex;
            triggerTimer = holdTime;
        }
        else if (bannerIndex == triggerAnim)
        {
            triggerTimer = holdTime;
        }
    }

    /**
     * Flushes only on every fourth tick, reading the cache that queueTileUpdate is not writing to;
     * the two swap roles every 4 ticks. Example: ticks 0..3 queue into tileCache0, and tick 4
     * flushes tileCache0 while new entries go to tileCache1.
     */
    public static final void flushTileUpdates()
    {
        if (tileUpdatesPending)
        {
            if ((tileFlushTick & 3) == 0)
            {
                int[] cache = (tileFlushTick & 4) == 0 ? tileCache1 : tileCache0;
                for (int i = 0; i < cache.length; i++)
                {
                    if (cache[i] != 0)
                    {
                        // Entries pack x in the low 16 bits and y in the high 16.
                        destroyTile(cache[i] & 0xFFFF, cache[i] >>> 16);
                        cache[i] = 0;
                    }
                }
                // tileCacheLength counts queue requests since the previous flush. When none
                // arrived, the chain has ended and tileFlushTick stops advancing.
                if (tileCacheLength == 0)
                {
                    tileUpdatesPending = false;
                }
                tileCacheLength = 0;
            }
            tileFlushTick++;
        }
    }

    /**
     * When bits 24..26 of flags equal eventType, ORs the required bits 12..23 into
     * dependencyFlags. Returns true only when that added something. Example: 0x1003000 with event
     * 0x1000000 sets bits 0 and 1.
     */
    public static final boolean setStatusFlag(int eventType, int flags)
    {
        if ((flags & 0x7000000) == eventType)
        {
            int required = flags >> 12 & 0xfff;
            if ((dependencyFlags & required) != required)
            {
                dependencyFlags |= required;
                return true;
            }
        }
        return false;
    }

    /**
     * Resets the highlight box to the whole view; draw then eases it toward the highlighted tiles.
     */
    public static final void resetHighlight()
    {
        highlightTop = 0;
        highlightBottom = viewHeight;
        highlightLeft = 0;
        highlightRight = viewWidth;
    }

    /**
     * The LOADDESTROY and CLAIMFLAG filters pass a word with no kind, or one of exactly that kind
     * whose low 12 bits are all set in dependencyFlags. The CHECKFLAG filter fails only a
     * CHECKFLAG word with a missing bit. Example: 0x08000005 passes LOADDESTROY when
     * dependencyFlags is 7 and fails when it is 1.
     */
    public static final boolean passesSceneRectFilter(int filterType, int flags)
    {
        boolean passes;
        if ((flags & SCENERECTFLAG_TYPEMASK) == 0)
        {
            passes = true;
        }
        else
        {
            switch (filterType)
            {
                case SCENERECTFLAG_DEP_LOADDESTROY:
                case SCENERECTFLAG_DEP_CLAIMFLAG:
                    passes = (flags & SCENERECTFLAG_TYPEMASK) == filterType && (dependencyFlags & (flags & 0xfff)) == (flags & 0xfff);
                    break;
                case SCENERECTFLAG_DEP_CHECKFLAG:
                    passes = (flags & SCENERECTFLAG_TYPEMASK) != filterType || (dependencyFlags & (flags & 0xfff)) == (flags & 0xfff);
                    break;
                default:
                    passes = true;
                    break;
            }
        }
        return passes;
    }

    /**
     * Stores what loadMap restores: 1 at index 0, currentLevel + 1, the weapon slot, that slot's
     * ammo, the player's state[3] and the lives.
     */
    public static final void saveCheckpoint()
    {
        ResourceFile.saveGameValues[0] = 1;
        ResourceFile.saveGameValues[1] = GameFlow.currentLevel + 1;
        ResourceFile.saveGameValues[2] = currentWeaponSlot;
        ResourceFile.saveGameValues[3] = weaponAmmo[currentWeaponSlot];
        ResourceFile.saveGameValues[4] = player.state[3];
        ResourceFile.saveGameValues[5] = lifeCount;
    }

    /**
     * Drops the player's weapon as a subtype-5 pickup one tile above the player. PROP1 = slot + 6
     * and PROP2 = ammo + 1, so pickupWeapon recovers both, and inside a rect it is tied to that
     * rect. It gets velocityX +50 when player flag 8 is set, otherwise -50, plus velocityY -50,
     * flag 0x10 and z-list flag 0x400.
     */
    public static final void dropWeapon(int weaponSlot, int ammo)
    {
        sceneBuffer[PROP_USED] = 1;
        sceneBuffer[PROP_RECT_ID] = activeRectID != -1 ? activeRectID : -1;
        sceneBuffer[PROP_ACTOR_TYPE] = 1;
        sceneBuffer[PROP_ACTOR_SUBTYPE] = 5;
        sceneBuffer[PROP_POSITION_X] = player.posX;
        sceneBuffer[PROP_POSITION_Y] = player.posY - 256;
        sceneBuffer[PROP_DEPENDENCY] = 0;
        sceneBuffer[PROP1] = weaponSlot - 1 + 7;
        sceneBuffer[PROP2] = ammo + 1;
        sceneBuffer[PROP3] = 0;
        int nodeIndex = insertActor(sceneBuffer, 0, activeRectID != -1 ? 1 : 0);
        if (nodeIndex != -1)
        {
            actors[nodeIndex].velocityX = (player.flags & 8) != 0 ? 50 : -50;
            actors[nodeIndex].velocityY = -50;
            actors[nodeIndex].flags |= 0x10;
            actors[nodeIndex].attributes[1] |= 0x400;
        }
    }

    /**
     * Rebuilds glyph codes and pixel widths for the 22 banner strings in font mode 129, the mode
     * drawHud uses for the banner. It also clears any banner being shown.
     */
    public static final void loadFrameData()
    {
        unloadFrameData();

        needUpdateStrings = false;
        isTriggerActive = false;

        animStrings = new int[animStringIDs.length][];
        animStringWidths = new int[animStringIDs.length];

        GameUtil.setMode(129);

        for (int index = 0; index < animStringIDs.length; index++)
        {
            animStrings[index] = GameUtil.toGlyphCodes(LocalizedStrings.getString(animStringIDs[index]));
            animStringWidths[index] = GameUtil.measureWidth(LocalizedStrings.getString(animStringIDs[index]));
        }
    }

    /**
     * Drops the banner glyphs; update rebuilds them on its next call because animStrings is null.
     */
    public static final void unloadFrameData()
    {
        if (animStrings != null)
        {
            for (int i = 0; i < animStrings.length; i++)
            {
                animStrings[i] = null;
            }
            animStrings = null;
            animStringWidths = null;
        }
    }
}
