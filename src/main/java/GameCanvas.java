/*
 * Runs the whole game on one canvas. run repaints in a loop, and each paint works out newly
 * pressed keys, lets renderFrame advance the state machine in gameState by one frame, holds the
 * frame to at least 50 ms and then updates the play clock. The states cover splash screens, menus,
 * text pages, stage select, a stepped level loader, play, look mode, camera pans, message boxes,
 * fades, a retry prompt and pause, and many of them set the next state and fall through into it.
 * loadMap fills the tile grid, the 8-pixel collision grid tileMap and the per-type entity tables,
 * which the movement, enemy and hit methods then probe and change through shared static fields.
 */
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;

/**
 * Drives and draws the whole game in fixed 240 by 320 screen coordinates. Game state is held in
 * static fields and advanced one frame per renderFrame call.
 *
 * Game state lives in static fields, so every method reads and writes shared state. attackRange is
 * the only instance field used here.
 *
 * Game state is held in static fields. tileMap stores one collision code per 8-px cell, and the
 * probe methods read it through getCollision.
 *
 * All game state lives in static fields, so only one game runs at a time. Rows of entityStates
 * follow the enemy group: 1 guards, 5 chests, 14 bats, 30 actors, 32 wolves, 33 bosses.
 *
 * Main game canvas.
 */
public final class GameCanvas extends Canvas implements Runnable {

  public static int state = 0;

	/**
	 * Holds keysHeld as it stood at the previous paint. updateKeyEdges compares against it to find
	 * the bits that went from 0 to 1.
	 */
	public  static int keysLastFrame = 0;
    /**
     * Bits of keysPressed trigger one-off changes such as menu moves, facing and action starts.
     * Bits of keysHeld drive movement on every frame they are set.
     */
	public static int keysPressed = 0;
	public static int keysHeld = 0;

	/**
	 * Each key group owns one bit of keysHeld, so several keys can be held at once; pressing only
	 * sets that bit.
	 */
	public final void keyPressed(int key) {
        keysHeld |= keyToMask(key);
	}

    /**
     * Repeats add nothing, because a held key keeps its bit in keysHeld from keyPressed until
     * keyReleased.
     */
    public final void keyRepeated(int keyCode) {
    }

	/**
	 * Clears only that key's group bit. Keys that share a bit, such as keypad 2 and code 1, which
	 * both give the up bit, clear it together, so releasing one while the other is still down also
	 * stops that direction.
	 */
	public final void keyReleased(int key) {
        keysHeld &= ~keyToMask(key);
	}

    // Maps a device key code to its bit in the key state mask.
    private static int keyToMask(int key) {
        // Positive codes 1, 2, 5, 6 and 8 are the Canvas game actions UP, LEFT, RIGHT, DOWN and
        // FIRE. The keypad keys 2, 4, 6, 8 and 5 share the bits of those actions, so both layouts
        // steer the same way.
        switch (key) {
            // The play code treats bit 8 as a step right (positive moveDx), bit 4 as a step left,
            // bit 1 as up and bit 2 as down, and bit 16 as the in-place strike and the menu
            // confirm.
            case -2:
            case 6:
                return 2;
            case -1:
            case 1:
                return 1;
            case -3:
            case 2:
                return 4;
            case -5:
            case 8:
            case 20:
                return 16;
            case -4:
            case 5:
                return 8;
            // Bit 0x20000 confirms in the menus alongside fire. During play, any frame with it
            // held opens the pause menu.
            case -21:
            case -6:
            case 21:
                return 131072;
            // Bit 0x40000 is read only by the sound prompt, where it turns music on, and by the
            // help and credits pages, where it leads back to the main menu.
            case -22:
            case -7:
            case 22:
                return 262144;
            // KEY_POUND and KEY_STAR each have a bit of their own.
            case KEY_POUND:
                // 0x10000 starts the moving attack during play and 0x8000 starts the disguise. No
                // other state reads these two bits.
                return 65536;
            case KEY_STAR:
                return 32768;
            // Bit 32 enters look mode from play, and in look mode it also returns to play.
            case KEY_NUM0:
                return 32;
            case KEY_NUM1:
                return 64;
            case KEY_NUM2:
                return 1;
            case KEY_NUM3:
                return 256;
            case KEY_NUM4:
                return 4;
            case KEY_NUM5:
                return 16;
            case KEY_NUM6:
                return 8;
            // 4096 (0x1000) and, on key 9, 16384 (0x4000) put the player into the flipped pose
            // facing left or right and then walk it 4 pixels on each held frame.
            case KEY_NUM7:
                return 4096;
            case KEY_NUM8:
                return 2;
            case KEY_NUM9:
                return 16384;
            // Unmapped keys give 0, so pressing or releasing them leaves keysHeld unchanged.
            default:
                return 0;
        }
    }

    // Keeps the keys pressed since the last call, then stores the current state.
    private static void updateKeyEdges() {
        // Example: with keysLastFrame = 1 from the previous call and keysHeld = 3 now, keysPressed becomes 2,
        // so only the newly pressed bit counts.
        keysPressed = ~keysLastFrame & keysHeld;
        // Called once at the start of each paint, before renderFrame. A second call in the same
        // frame would leave keysPressed at 0, because keysLastFrame would already equal keysHeld.
        keysLastFrame = keysHeld;
    }

    /**
     * Small monospace font, set on the Graphics at every paint. Its height gives lineSpacing and
     * the row pitch of the pause and retry menus.
     */
    private static Font font = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_SMALL);

	//    World Data
	// ═══════════════════════════════════════════════════════════════════════════
    public static Random random;
  public static DataInputStream dataInput;
  public static int loadStep;
    /**
     * Scratch stream shared by loadChunk and the level load in state 15. Each user opens, reads
     * and closes it before the next use.
     */
    public static DataInputStream dataStream;
	public static int offsetTimer;
    public static int cursor;
    public static int menuItemIndex;
    /**
     * Per-state frame counter. States reset it on entry and use it for timing, such as the splash
     * sequence that runs until the count passes 45, the 24-frame loader and the band fades of 9 to
     * 11 frames.
     */
    public static int animFrame;
  public static int frameCount;
    /**
     * Counts look-mode frames. The green border is drawn on frames whose count is not a multiple
     * of 5, and the count wraps to 0 at 420.
     */
    public static int flashTicks;
    /**
     * How far the message box opening advances animFrame on the next frame. It grows by one each
     * frame, so the box opens faster and faster.
     */
    public static int boxSpeed;
    /**
     * When set, the loader builds imgEnemy as a mirrored copy of the tile set, and drawMap then
     * draws mirrored tiles from it instead of through drawRegion.
     */
    public static boolean flipSupported = false;
    /**
     * Set by the exit items of the main and pause menus. run leaves its loop at its next check.
     */
    public static boolean quitRequested;
    /**
     * When set, choosing a new game writes unlockedStage to the record store before the intro
     * starts.
     */
    public static boolean saveOnStart;
    public static int coins2;
    public static int countdown;
    public static boolean paused = false;
  public static boolean running;
  public static boolean soundOn;
  public static boolean initialized;
	public static boolean loaded = false;
	public static boolean needCollision;
    public static boolean cheatMode;
	public static boolean toggleFlag;
  /**
   * Set together with graceTicks 8 by a bat or wolf bite. While it is set, further bites are
   * ignored, and the play state does not end the stage for a lifeTimer of 0.
   */
  public static boolean alertActive = false;
    /**
     * Frames left before alertActive clears. State 16 counts it down once per frame.
     */
    public static int graceTicks;
    /**
     * Every sight and strike test requires it to be false, so while it is set no enemy notices or
     * strikes the player.
     */
    public static boolean frozen = false;
    public static int alertTimer;
    /**
     * Scratch resource path, holding the current level file or chunk file name.
     */
    public static String levelFile;
    public static String recordStoreName = "MED3";
    /**
     * Name passed to RecordStore.openRecordStore by loadSave and saveProgress.
     */
    public static String cacheTag = "MED3";
    /**
     * When set, state 16 moves the camera 16 pixels per held direction instead of moving the
     * player, and the rest of the frame still runs.
     */
    public static boolean freeLook = false;
    /**
     * Set by scrollCamera on frames where it scrolled. On a frame with no key held, state 16 keeps
     * holdTicks and idleCounter only if this is set, so a scroll in progress keeps accelerating.
     */
    public static boolean cameraMoved = false;
    /**
     * Set by touching a type 17 entity. A lever (type 13) switches only when this is set, and
     * touching a lever without it opens message 8.
     */
    public static boolean hasKey = false;

  public static boolean levelDone = false;
    /**
     * Makes the HUD draw the chunk 8 icon. It is set together with hasKey.
     */
    public static boolean showKeyIcon = false;
    public static boolean gameOver2 = false;
    /**
     * Set on stage 5. The player then walks right 1 pixel each frame whenever it is not climbing,
     * pushing, jumping, hanging or falling.
     */
    public static boolean autoWalk = false;
    /**
     * Alternate pose. Walking steps are 4 pixels instead of 8, walking uses actions 24 to 27,
     * strikes use 34 and 35, no head room is tested while walking, and strikes kill wolves
     * outright.
     */
    public static boolean flipped = false;
    /**
     * Set while on a climbable surface (code 9). Left, right, up and down then move along it in
     * the climbing branches, and scrollCamera is skipped.
     */
    public static boolean climbing = false;
    public static boolean jumping = false;
    public static boolean arrowsBlocked = false;
    public static boolean jumpBlocked = false;
    /**
     * Set when the player walks off ground or drops from a ledge. It blocks most input and all
     * vertical scrolling, and a strike while falling kills guards, chests, actors and wolves
     * outright.
     */
    public static boolean falling = false;
    /**
     * Set by canMoveTo when a probe leaves the map. A drop while sinking is always 16 pixels, and
     * landing below screen y 320 while sinking costs 200.
     */
    public static boolean sinking = false;
    /**
     * Success flag for the stage. The play state moves to the closing bands as soon as it is set,
     * and state 34 then moves on to the next stage.
     */
    public static boolean doorOpen = false;
    /**
     * Set while the player hides under a code 11 cell. Enemies cannot see or strike the player,
     * and the player is drawn before the entities so they cover it.
     */
    public static boolean hidden = false;
    /**
     * Set while hanging from a wall top after climbWall. Down drops 64 pixels into a fall, and up
     * climbs over.
     */
    public static boolean onLedge = false;
    public static boolean attacking = false;
    public static boolean pushing = false;
    /**
     * Changes what code 17 means in every probe: while it is false code 17 counts as free space,
     * and while it is true code 17 counts as ground. It also lets entity types 20 and 22 be drawn.
     * State 23 turns it on.
     */
    public static boolean onLadder = false;
    /**
     * True when the collision cell under the player's feet holds code 15, the code that
     * paintSprite writes under coins.
     */
    public static boolean onHazard = false;
    /**
     * Set when a watching enemy (state 6) spots the player and cleared when a chase ends. While it
     * is set, the player cannot hide under code 11.
     */
    public static boolean fadeOut = false;
    /**
     * Chooses how the player is drawn. True uses playerOffsetX and playerOffsetY as screen
     * coordinates; false, set by the pan states, shifts them by panStart and the camera.
     */
    public static boolean showHud = true;
    public static boolean goalReached = false;
    public static boolean firstRun = true;
    public static boolean bonusCollected = false;
    /**
     * True while disguised. Enemies then ignore the player, strikes on guards and chests kill
     * outright, and strikes on actors remove 40.
     */
    public static boolean disguised = false;
    public static boolean disguiseCooldown = false;
    /**
     * Seconds of disguise left. The play state counts it down from 8, once per clock second.
     */
    public static int disguiseTicks = 0;
    /**
     * Seconds of cooldown after a disguise ends, starting at 10. The HUD bar fills as it counts
     * down.
     */
    public static int cooldownTicks = 0;
    public static boolean cheatOn = false;
    public static int bonusTimer = 0;
    public static int menuCount = 0;
    /**
     * Set while any enemy chases or strikes, and it blocks starting a disguise. Kills and ended
     * chases clear it.
     */
    public static boolean bonusActive = false;
    public static boolean firstWorld = false;
    /**
     * Set by drawText in scrolling mode once the last line nears the top. State 12 then closes the
     * bands and moves to the next intro page.
     */
    public static boolean introFading = false;
    /**
     * Set by drawText once the scrolled text has left the top. State 12 then stops drawing the
     * text.
     */
    public static boolean introTextHidden = false;
    /**
     * While introFading is false this follows animFrame each frame, so it ends up holding the
     * frame on which the fade began.
     */
    public static int introFadeStart = 0;
    public static boolean toggled = false;
    public static boolean muted = false;
    public static boolean pendingExit = false;
    public static int selectedItem = 0;
    /**
     * Index of the coin the player stands on, from findNearbySprite, or -1.
     */
    public static int lastKey = -1;
    /**
     * Code from the last collision probe. Every is* helper, canMoveTo, movePlayer, climbWall and
     * snapToFloor overwrite it, so read it straight after the call that set it.
     */
    public static int tileType;
    public static int secondTileType;
    /**
     * Screen position of the moving attack sprite. updateScroll moves the x by 16 each frame, and
     * applyAttackDamage tests a box around it.
     */
    public static int attackOffsetX;
    public static int attackOffsetY;
    /**
     * Direction of the moving attack, copied from facing when it starts: 0 moves right and 1 moves
     * left.
     */
    public static int direction;
    /**
     * True while the moving attack is in flight. It ends on any hit or at the screen edge, and a
     * new one cannot start while it is set.
     */
    public static boolean attacking2 = false;
    public static int comboCount;
    /**
     * Enemies killed on this stage. On difficulty 3 the door opens once it reaches killTarget.
     */
    public static int killCount = 0;
    public static int killTarget = 1;
    /**
     * Stage rule taken from jumpTable. 1 ends the stage once the minute counter passes 2, 2 makes
     * each patrol sighting send every guard and chest into a long chase, 3 opens the door after
     * killTarget kills, and 8 loads the boss image.
     */
    public static int difficulty = 1;
    /**
     * killTarget for each stage, indexed by stage; entries 0 to 8 are the ones a stage can use.
     */
    public static final int blockTypes[] = { 13, 13, 13, 13, 13, 13, 13, 13, 0, 0, 0, 0, 1 };
    /**
     * Text index for the message box of state 25. Some values also act when the box closes: 27
     * opens the door and 24 sends every actor into a long chase.
     */
    public static int bonusPoints;
    public static int[][] arrows; // per arrow: 0 state (0 free, 1 flying, 2 landed), 1-2 position, 3-4 target
    public static int cooldownTimer;
    /**
     * Sound prompt and its two answer labels for state 4. The retry prompt in state 35 reuses the
     * two labels under headline. All of these strings are drawn as they stand.
     */
    public static String textPrompt1 = "\u5F00\u542F\u58F0\u97F3?";
    public static String firstOption = "\u662F";
    public static String secondOption = "\u5426";
    public static String headline = "\u7EE7\u7EED\u6E38\u620F?";
    public static String soundOnText = "\u5F00";
    public static String soundOffText = "\u5173";
    /**
     * Drawn by state 1, the screen shown after the canvas comes back from being hidden.
     */
    public static String loadingText = "\u6309\u4EFB\u610F\u952E\u8FD4\u56DE";
    /**
     * Stage select prefix. State 13 appends the 1-based stage number.
     */
    public static String levelLabel = "\u5173\u5361";
    /**
     * Main menu labels indexed by cursor in state 6. Entry 2 gets the sound on or off word
     * appended.
     */
    public static String[] mainMenuItems = { "\u5F00\u59CB\u6E38\u620F", "\u7EE7\u7EED\u6E38\u620F", "\u58F0\u97F3", "\u5E2E\u52A9",
            "\u5236\u4F5C\u7EC4", "\u7ED3\u675F" };
    /**
     * Pause menu labels, drawn as four rows in state 36. Entry 1 gets the sound on or off word
     * appended.
     */
    public static String[] pauseItems = { "\u7EE7\u7EED", "\u58F0\u97F3", "\u4E3B\u83DC\u5355", "\u7ED3\u675F" };
    /**
     * Corner hints on the help and credits pages. leftHint is drawn at the bottom left and
     * rightHint at the bottom right.
     */
    public static String rightHint = "\u8FD4\u56DE";
    public static String leftHint = "\u4E0B\u9875";
    public static int[][] cellTable;
    public static int coinCount = 0;
    public static int cellSize = 40;
    public static int lives;
    public static int hiScore;
    /**
     * Current stage, 0 to 8. It indexes levelFiles, levelImages, levelStartDir, jumpTable and
     * blockTypes, and it selects the per-stage enemy layouts.
     */
    public static int stage;
  /**
   * Frame counter for the stage 5 arrows. It rises only while climbing, and the arrows move each
   * time it passes arrowInterval.
   */
  public static int arrowTimer;
  public static int arrowInterval;
  /**
   * Input to drawBackground. riseHeight is riseCounter / 5, capped at floorY, and the fill starts
   * riseHeight above floorY.
   */
  public static int riseCounter;
  public static int riseHeight;
  public static int sceneMode;
  /**
   * Floor line read by drawBackground and by the drawing of type 15 columns.
   */
  public static int floorY;
    /**
     * Highest stage that the stage select allows. It is loaded from the record store, raised when
     * a stage ends with doorOpen, and saved again.
     */
    public static int unlockedStage;
    public static int savedValue = 0;
    /**
     * Level resource for each stage 0 to 8, read by loadMap in the loader.
     */
    public static final String[] levelFiles = {
            "/mm00.o",
            "/mm01.o", "/mm02.o", "/mm03.o", "/mm04.o",
            "/mm05.o", "/mm06.o", "/mm07.o", "/mm08.o"

    };
    /**
     * Tile set image for each stage. tilesPerRow is its width in 16-pixel tiles.
     */
    public static final String levelImages[] = { "/lv01.png", "/lv01.png",
        "/lv01.png", "/lv01.png", "/lv05.png", "/lv05.png", "/lv06.png", "/lv06.png", "/lv06.png" };
    /**
     * 1 starts the stage facing right with the player at screen x 40, and 0 starts it facing left
     * at x 200.
     */
    public static final int levelStartDir[] = { 0, 0, 0, 1, 1, 1, 1, 1, 1, 1 };
	private static int spriteCells[][];        //    Tile sprite-grid map (-1 = empty)
	private static int spriteFrames[][];      //    Second tile layer, only read when audioReady is set
    /**
     * Stage rule for each stage, copied to difficulty whenever a stage is chosen or reloaded.
     */
    public static final int jumpTable[] = { 0, 0, 0, 5, 0, 0, 0, 0, 8 };
    private static int[][] valueGrid;
    private static int[][] indexGrid;
    public static byte[][] tileMap;          //    Collision map, one byte per 8x8 cell
    /**
     * Must match the level files. When it is set, loadMap expects a second 16-pixel layer between
     * the tile grid and the collision bytes, so a mismatch shifts every later read.
     */
    public static boolean audioReady = false;
    /**
     * Map width in pixels from the level header. The grids use it divided by 16 and by 8, and the
     * camera's x range is 0 to mapWidth - 240.
     */
    public static int mapWidth;

    /**
     * Map height in pixels from the level header. The camera's y range is 0 to mapHeight - 320.
     */
    public static int mapHeight;
    /**
     * Tiles per row of bgTile, used to turn a tile index into its source position.
     */
    private static int tilesPerRow;
    public static int cameraX;                //    Camera scroll X
    public static int cameraY;                //    Camera scroll Y
    /**
     * Camera position at the start of the current frame, copied before the state runs.
     */
    public static int prevCameraX;
    public static int prevCameraY;
    /**
     * Screen offset used to draw the player while showHud is false, and the start point of the
     * return pan in state 21.
     */
    public static int panStartX;
    public static int panStartY;
    /**
     * Camera target of the pans in states 19 and 21.
     */
    public static int panTargetX;
    public static int panTargetY;
    /**
     * Per-frame camera step of a pan, one fifth of its distance.
     */
    public static int panStepX;
    public static int panStepY;
    public static int doorCount;

    public static int enemyCount;
    public static int bulletCount;

    public static int fromY;
    public static int hitCount;
    public static int sparkCount;
    public static int jumpCount;
    public static int dashCount;
    public static int playerOffsetX;            //    Player screen X
    /**
     * Player's screen y at the feet. The world y is cameraY + playerOffsetY, and most probes look
     * up from it in pixels.
     */
    public static int playerOffsetY;
    /**
     * World y at which the current jump began.
     */
    public static int ropeStartY;
    /**
     * World y at which the current fall began.
     */
    public static int fallStartY;
    /**
     * Player and camera state saved on entering look mode and restored when it ends, so looking
     * around never moves the player.
     */
    public static int savedPlayerX;
    public static int savedPlayerY;
    public static int savedCameraX;
    public static int savedCameraY;
    public static int boostTime;
    public static int freezeTime;
    public static int magnetTime;
    public static int rageTime;
    /**
     * moveDx is this frame's horizontal step in pixels and moveDy the vertical one. Both are
     * reset to 0 on frames with no bits in keysHeld.
     */
    public static int moveDx;
    public static int moveDy;
    /**
     * 0 faces right and 1 faces left. Many action numbers are a base plus facing.
     */
    public static int facing;
    /**
     * Last climbing direction: 2 is up and 3 is down.
     */
    public static int lastMoveDir;
    /**
     * Player health, 0 to 200. It starts each stage at 200, and at 0 the stage fails unless
     * alertActive is set.
     */
    public static int lifeTimer = 0;
    /**
     * Lives shown on the HUD. It is set to 3 on starting, one is taken on a failed stage, and
     * advanceClock adds one on every fifth type 19 pickup.
     */
    public static int livesLeft;
    public static int minutesElapsed = 3;
    /**
     * Pickup counter for advanceClock, kept in 0 to 4 and shown as two HUD digits.
     */
    public static int secondsElapsed = 0;
    /**
     * Bottom edge of the vertical dead zone in scrollCamera, in screen pixels.
     */
    public static int limitX;
    /**
     * Top edge of the vertical dead zone in scrollCamera, in screen pixels. It is smaller while
     * hanging from a ledge.
     */
    public static int language;
    /**
     * Growing step of the horizontal scroll. scrollCamera adds 16 per frame while the player is
     * past the edge.
     */
    public static int holdTicks;
    /**
     * Growing step of the vertical scroll, like holdTicks. It resets when the player reaches the
     * dead zone edge or when movePlayer runs.
     */
    public static int idleCounter;

    public static byte[] chunkCounts;         //    Entity counts per type (50 slots)
    public static int spawnX[][];              //    Entity spawn X in pixels
    public static int spawnY[][];              //    Entity spawn Y in pixels
    /**
     * One row per enemy group: 1 guards, 5 chests, 14 bats, 29 effects, 30 actors, 32 wolves, 33
     * bosses. The column is the index in that group's array, so each used row must be at least as
     * long as its group array.
     */
	/**
	 * Indexed by entity type first, then by slot in that type's array: row 1 follows guards, 5
	 * chests, 14 bats, 29 effectFrames, 30 actors, 31 chests2, 32 wolves and 33 bosses. Each row
	 * must be at least as long as its array, because the loops index it with the array's slot.
	 */
    public static int entityStates[][];      //    Per-entity state
    /**
     * Full-screen picture for the splash, menu and intro screens, and the stage backdrop on stages
     * 4 and above.
     */
    public Image backdrop;
    /**
     * Second splash or intro picture, and then the top HUD strip during play.
     */
    public Image hudBar;
    public Image backgroundImage;
    public Image imgEnemy;
    /**
     * 240 by 320 off-screen image that drawWorld composes each frame before copying it to the
     * screen.
     */
    public Image backBuffer;
    /**
     * Strip that drawBackground draws in 20-pixel rows.
     */
    public Image bonusImageSet;
    /**
     * Stage tile set. drawMap cuts 16-pixel tiles out of it.
     */
    public Image bgTile;
    /**
     * Picture drawn for type 9 entities.
     */
    public Image iconImage;
    /**
     * Picture drawn for every non-free arrow in the arrows table.
     */
    public Image arrowImage;
    /**
     * Boss picture, loaded only when difficulty is 8.
     */
    public Image bossImage;
    /**
     * Graphics of backBuffer, kept so that drawWorld need not fetch it each frame.
     */
    public Graphics bufferGraphics;
    public Graphics backGraphics;
    /**
     * Time the play clock counts from. startTimer and resumeTimer set it to the current time.
     */
    public static long lastTickMillis = 0;
    /**
     * Seconds of the play clock, 0 to 59 after updateTimer. State 16 compares it with frameTick to
     * find a new second.
     */
    public static int bonusCount;
    /**
     * Minutes of the play clock, shown in the HUD.
     */
    public static int displayMinutes;
    /**
     * Seconds already counted when the clock was paused. updateTimer adds them back.
     */
    public static int retryCount;
    /**
     * Minutes already counted when the clock was paused. updateTimer adds them back.
     */
    public static int extraCount;
    /**
     * bonusCount as it stood at the end of the previous paint.
     */
    public static int frameTick;
    /**
     * True while the play clock runs. paint calls updateTimer only then.
     */
    public static boolean pauseHandled;
    /**
     * Current state of renderFrame. It is also set outside renderFrame: hideNotify sends the game
     * to 1, and boss kills in the hit methods send it to 25.
     */
    public static byte gameState;
    /**
     * State the help pages return to after their two-frame exit delay.
     */
    public static byte nextState = 0;
    public static boolean hasPending;
    /**
     * Distance within which a chasing wolf turns to strike, and beyond which a striking wolf goes
     * back to chasing.
     */
    public int attackRange = 25;
    /**
     * Screen positions of the 25 particles shown on stages 4 and 5.
     */
    public static int particlePos[][];
    /**
     * Velocity of each particle, x then y, picked again at random on each update.
     */
    public static int collisionMap[][];
    /**
     * Frames left for each particle before resetParticle places it again.
     */
    public static int particleLife[];
    public static byte bossPhase = -1;

    /**
     * State that the pause menu's first item returns to.
     */
    public static byte pendingState = bossPhase;
    public static byte loopSound = bossPhase;
    /**
     * State that state 1 moves to on any key. hideNotify sets it.
     */
    public static byte nextStateAfterIntro = bossPhase;
    /**
     * Twenty-one SpriteSets, one per chunk, loaded by loadChunk in the loader and dropped by
     * unloadChunk. The HUD draws from chunks 6, 8 and 14 and the particles from chunk 11.
     */
    public static SpriteSet[] chunks;
	/**
	 * Type 13 sprites. A lever switches from action 0 to 1 when touched while hasKey is set.
	 */
	public static Sprite[] levers;
	/**
	 * Type 17 sprites. Touching one gives hasKey and hides it.
	 */
	public static Sprite[] bossFrames;
	/**
	 * Type 19 sprites. Touching one hides it and calls advanceClock.
	 */
	public static Sprite[] bombSprites;
    public static Sprite cursorSprite;
    /**
     * Player sprite, created in the loader. Its state field is compared against the action numbers
     * that were passed to setAction, mostly base plus facing.
     */
    public static Sprite player;
    public static Sprite itemSprite;
    /**
     * Drawn on top of the rising fill by drawBackground.
     */
    public static Sprite companionActor;
    /**
     * Drawn repeatedly down each type 15 column.
     */
    public static Sprite enemySprite;
    public static Sprite coinActor;
    public static Sprite keySprite;
    public static Sprite coinSprite;
    public static Sprite spikeActor;
    public static Sprite cursorSprite2;
    /**
     * Drawn for type 20 entities, and bossShadowSprite for type 22, while onLadder is set. States
     * 15 and 23 choose their actions.
     */
    public static Sprite bossSprite;
    public static Sprite bossShadowSprite;
    /**
     * Type 30 sprites with 160 health. They patrol, chase, strike and take hits the way guards do.
     */
    public static Sprite[] actors;
	/**
	 * Type 14 sprites. Any hit kills them.
	 */
	public static Sprite[] bats;
	/**
	 * Type 32 sprites with 60 health.
	 */
	public static Sprite[] wolves;
	/**
	 * Type 25 sprites that wander at random.
	 */
	public static Sprite[] bugSprites;
	/**
	 * Type 29 sprites that fall and hit both the player and enemies.
	 */
	public static Sprite[] effectFrames;
	/**
	 * Type 31 sprites. Hitting one in state 20 activates the block with the same index.
	 */
	public static Sprite[] chests2;
	public static Sprite[] arrowFrames;
    public static Sprite panelSprite;

    public static Sprite ent;
    public static Sprite frameSprite;
    public static Sprite markSprite;

    public static Sprite ent2;

    public static Sprite ent4;
    public static Sprite ent3;
    public static Sprite box;
    public static Sprite cursor2;

    public static Sprite boss;
    public static Sprite bossShadow;
    public static Sprite overlaySprite;

    public static Sprite[] gfx24;
    public static Sprite[] gfx21;
    public static Sprite[] gfx25;
    /**
     * Type 23 sprites, inactive and invisible until activateBlock switches them on.
     */
    public static Sprite[] blocks;
	/**
	 * Type 16 sprites. setupSprites gives some of them a movement range, and paintSprite marks
	 * code 15 cells under them.
	 */
	public static Sprite[] coins;

    public static Sprite[] blips;
    /**
     * Two-value range per coin from setupSprites: top y and spawn y for vertical movers, spawn x
     * and spawn x + 240 for horizontal ones.
     */
    public static int coinSlots[][];
	/**
	 * Type 1 sprites with 10 health.
	 */
	public static Sprite[] guards;
	/**
	 * Type 5 sprites with 15 health.
	 */
	public static Sprite[] chests;
    public static Sprite[] doors;
    public static Sprite[] creeps;
    public static Sprite[] enemies;
    public static Sprite[] gfx41;
    public static Sprite[] gfx37;
    public static Sprite[] effects;
    public static Sprite[] dranks;
    public static Sprite[] spears;
    public static Sprite[] bosses;
    public static Sprite[] overlaySprites;
    /**
     * The one sound player. Only one track is open at a time.
     */
    public static Player music;

    /**
     * Index into musicPaths of the open track, or -1 when none is open.
     */
    public static int currentTrack = -1;
    /**
     * Sound setting. While it is false playMusic does nothing, and the menus close the open track
     * when it is turned off.
     */
    public static boolean musicReady = true;
    /**
     * Page count from the last layoutText. The paged screens wrap between 0 and itemCount - 1.
     */
    private static int itemCount;
    /**
     * Sound resources. musicTypes gives the content type at the same index.
     */
    public static final String musicPaths[] = { "splash.mid", "biao1.wav", "GetItem.mid",
        "SpeedItem.mid", "water.wav", "bump.mid" };
    public static final String musicTypes[] = { "audio/midi", "audio/X-wav", "audio/midi",
        "audio/midi", "audio/X-wav", "audio/midi" };
    /**
     * Entry names in the text pack. loadText matches keyLabels[index] against the names in the
     * pack's markers, and index 5 gets extra text appended.
     */
    public static final char keyLabels[][] = { { 'H' }, { 'A' }, { 'S' }, { 'B' }, { 'E' },
        { 'D' }, { 'W' }, { 'G' }, { 'K' }, { 'X', '1' }, { 'X', '2' },
        { 'X', '3' }, { 'X', '4' }, { 'T', '1' }, { 'T', '2' }, { 'T', '3' },
        { 'T', '4' }, { 'T', '5' }, { 'T', '6' }, { 'T', '7' }, { 'T', '8' },
        { 'T', '9' }, { 'E', '1' }, { 'E', '2' }, { 'E', '3' }, { 'E', '4' },
        { 'E', '5' }, { 'E', 'D' } };

    /**
     * After a backslash in the text, the first code ends the line, and the second ends the line
     * and forces a new page.
     */
    public static final char controlCodes[] = { 'n', 'p' };
    /**
     * Characters of the text entry last loaded by loadText, without line breaks.
     */
    private static char[] glyphBuffer;
    /**
     * Number of characters in glyphBuffer.
     */
    private static int glyphCount;
    private static int glyphWidth;

    /**
     * Number of laid-out lines.
     */
    private static int glyphHeight;

    private static int textHeight;  // height of the whole laid-out text

    private static int maxLineWidth;  // line width limit

    private static int visibleHeight; // visible text height

    /**
     * Start index in glyphBuffer of each line.
     */
    private static int[] lineStarts;
    /**
     * End index, exclusive, of each line. drawText draws from lineStarts up to here.
     */
    private static int[] colOffsets;
    /**
     * 1-based number of the first line of each page.
     */
    private static int[] pageStarts;

    private static int[] pageBreaks;

    /**
     * Pixels between lines: the font height plus 3.
     */
    private static int lineSpacing;
    private static int drawMode; // draw mode: 3 = centred page, 4 = scrolling, other = left-aligned page
    /**
     * Scroll offset in scrolling mode. -1 makes the scroll start again.
     */
    private static int scrollPos;
    private static int wrapMode = 0;   // 0 wraps lines at any character, other values at spaces
    /**
     * Message indices for the stage. Entry 0 is shown shortly after play starts, entry 1 when the
     * stage is won, and entries from 2 on by type 7 pickups. Entries are zeroed once shown.
     */
    public static int[] animationFrames;
    /**
     * Frames counted before the opening message is shown.
     */
    public static int messageDelay;
    public static int animIndex = 0;

    /**
     * Runs one frame of the state in gameState. Setup cases change gameState and fall through into
     * the case that draws, so entering a screen and drawing its first frame happen in one call.
     * The pairs are 3 and 4, 5 and 6, 7 and 8, 9 and 10, 11 and 12, 14 and 15, 19 and 20, 21 and
     * 22, 23 and 24, 25 and 26, 27 and 28, 29 and 30, 31 and 32, and 33 and 34.
     */
    private void renderFrame(Graphics graphics) {
        // Copies the camera first, so prevCameraX and prevCameraY hold the position before this
        // frame's movement.
        prevCameraX = cameraX;
        prevCameraY = cameraY;
        switch (gameState) {
            default:
                return;

            case -1:
                return;

            case 0:
                // layoutText starts each page's first line at lineSpacing - 3, so the 3 added here
                // is only the gap between lines.
                lineSpacing = font.getHeight() + 3;
                chunks = new SpriteSet[21];
                // Reads unlockedStage before any menu can show the stage list.
                loadSave();
                random = new Random();
                // A missing image is ignored and leaves the field as it was.
                try {
                    backdrop = Image.createImage("/L11.png");
                    hudBar = Image.createImage("/L12.png");
                } catch (Exception e) {
                }
                animFrame = 0;
                // Moves to the splash sequence on the next frame; nothing is drawn in this one.
                gameState = 2;
                return;

            case 1:
                // Resume screen shown after the canvas was hidden.
                graphics.setColor(0);
                graphics.fillRect(0, 0, 240, 320);
                graphics.setColor(0xffffff);
                // Elsewhere, anchor 0 means TOP | LEFT.
                graphics.drawString(loadingText, 120, 150, Graphics.TOP | Graphics.HCENTER);
                // Any bit in keysPressed leaves the loading screen for nextStateAfterIntro.
                if (keysPressed != 0) {
                    // nextStateAfterIntro is 36 when the canvas was hidden during play, so play
                    // comes back behind the pause menu.
                    gameState = nextStateAfterIntro;
                }
                return;

            case 2:
                // Splash sequence. Frames 0 to 14 show the first pair of pictures, 15 to 29 the
                // second picture, and then the third pair until animFrame passes 45. Each new
                // image loads on the frame its section starts.
                if (animFrame == 15) {
                    try {
                        backdrop = Image.createImage("/L2.png");
                    } catch (Exception e) {
                    }
                } else if (animFrame == 30) {
                    try {
                        backdrop = Image.createImage("/L3.png");
                        hudBar = Image.createImage("/L31.png");
                    } catch (Exception e) {
                    }
                } else if (animFrame > 45) {
                    gameState = 3;
                }
                if (animFrame < 15) {
                    graphics.setClip(0, 0, 240, 320);
                    graphics.setColor(0xffffff);
                    graphics.fillRect(0, 0, 240, 320);
                    graphics.drawImage(backdrop, 120, 15, Graphics.TOP | Graphics.HCENTER);
                    graphics.drawImage(hudBar, 120, 115, Graphics.TOP | Graphics.HCENTER);
                } else if (animFrame < 30) {
                    graphics.setClip(0, 0, 240, 320);
                    graphics.setColor(0xffffff);
                    graphics.fillRect(0, 0, 240, 320);
                    graphics.drawImage(backdrop, 120, 160, Graphics.VCENTER | Graphics.HCENTER);
                } else {
                    graphics.setClip(0, 0, 240, 320);
                    graphics.setColor(0);
                    graphics.fillRect(0, 0, 240, 320);
                    graphics.drawImage(backdrop, 120, 160, Graphics.VCENTER | Graphics.HCENTER);
                    graphics.drawImage(hudBar, 120, 300, Graphics.TOP | Graphics.HCENTER);
                }
                animFrame++;
                return;

            case 3:
                // Loads the picture behind the sound prompt, then falls into state 4 so it is
                // drawn in this same frame.
                gameState = 4;
                hudBar = null;
                try {
                    backdrop = Image.createImage("/splash.png");
                } catch (Exception e) {
                }

            case 4:
                graphics.setColor(0);
                graphics.fillRect(0, 0, 240, 320);
                graphics.drawImage(backdrop, 120, 0, Graphics.TOP | Graphics.HCENTER);
                graphics.setColor(0xffffff);
                graphics.drawString(textPrompt1, 120, 150, Graphics.TOP | Graphics.HCENTER);
                graphics.drawString(firstOption, 238, 318, Graphics.BOTTOM | Graphics.RIGHT);
                graphics.drawString(secondOption, 2, 318, Graphics.BOTTOM | Graphics.LEFT);
                // Fire or bit 0x20000 leave the sound off, and bit 0x40000 turns it on. Both
                // continue to the main menu setup.
                if ((keysPressed & 0x10) != 0 || (keysPressed & 0x20000) != 0) {
                    musicReady = false;
                    gameState = 5;
                }
                if ((keysPressed & 0x40000) != 0) {
                    musicReady = true;
                    gameState = 5;
                }
                return;

            case 5:
                // Resets for the main menu. It drops every image, sprite and level table, unloads
                // all chunks and gives the collector a chance to run before loading the menu
                // picture, then falls into state 6.
                gameState = 6;
                backdrop = null;
                hudBar = null;
                bgTile = null;
                imgEnemy = null;
                backBuffer = null;
                bonusImageSet = null;
                arrowImage = null;
                iconImage = null;
                bossImage = null;
                player = null;
                cursorSprite = null;
                companionActor = null;
                itemSprite = null;
                bossSprite = null;
                bossShadowSprite = null;
                coinActor = null;
                enemySprite = null;
                keySprite = null;
                coinSprite = null;
                cursorSprite2 = null;
                spikeActor = null;
                clearLevelData();
                System.gc();
                for (int j = 0; j < 21; j++) {
                    unloadChunk(j);
                }

                System.gc();
                Thread.yield();
                Thread.yield();
                Thread.yield();
                try {
                    backdrop = Image.createImage("/splash.png");
                } catch (Exception e) {
                }
                cursor = 0;
                animFrame = 0;
                // Clearing all key state means the confirm key that led here is not read again by
                // the menu.
                keysLastFrame = 0;
                keysPressed = 0;
                keysHeld = 0;

            case 6: {
                graphics.setClip(0, 0, 240, 320);
                graphics.setColor(0);
                graphics.fillRect(0, 0, 240, 320);
                graphics.drawImage(backdrop, 120, 0, Graphics.TOP | Graphics.HCENTER);
                animFrame++;
                graphics.setColor(0xffffff);
                String label = mainMenuItems[cursor];
                // Half the font height places the side arrows near the middle of the label.
                int halfHeight = font.getHeight() / 2;
                if (cursor == 2) {
                    label = label + " " + (musicReady ? soundOnText : soundOffText);
                }
                graphics.drawString(label, 120, 270, Graphics.TOP | Graphics.HCENTER);
                // The arrows bob outward by 0 to 2 pixels, changing every two frames. Each arrow
                // is five vertical lines shrinking from 11 pixels tall to 3, so the left one
                // points left and the right one points right.
                int j = animFrame / 2;
                graphics.setColor(0xffffff);
                int arrowX = 30 - j % 3;
                int k = 270 + halfHeight / 2 + 2;
                for (int l = 0; l < 5; l++) {
                    graphics.drawLine(arrowX - l, k - (5 - l), arrowX - l, k + (5 - l));
                }

                arrowX = 210 + j % 3;
                for (int i2 = 0; i2 < 5; i2++) {
                    graphics.drawLine(arrowX + i2, k - (5 - i2), arrowX + i2, k + (5 - i2));
                }

                graphics.setClip(0, 0, 240, 320);
                // Called every frame. playMusic returns at once when track 0 is already open, so
                // the track starts only once, and it starts again after the sound setting is
                // turned back on.
                playMusic(0, -1, false);
                // Left and right move through the six items and wrap at both ends.
                if ((keysPressed & 4) != 0) {
                    cursor--;
                }
                if ((keysPressed & 8) != 0) {
                    cursor++;
                }
                if (cursor < 0) {
                    cursor = 5;
                }
                if (cursor >= 6) {
                    cursor = 0;
                }
                if ((keysPressed & 0x10) != 0 || (keysPressed & 0x20000) != 0) {
                    switch (cursor) {
                        // New game: 3 lives and then the intro in state 11.
                        case 0:
                            animFrame = 0;
                            gameState = 11;
                            livesLeft = 3;
                            if (saveOnStart) {
                                saveProgress();
                            }
                            break;

                        // Continue: 3 lives and then the stage select in state 13.
                        case 1:
                            animFrame = 0;
                            livesLeft = 3;
                            gameState = 13;
                            cursor = 0;
                            break;

                        // Turning sound off closes the open track, and turning it on lets the next
                        // frame's playMusic start it.
                        case 2:
                            musicReady = !musicReady;
                            if (!musicReady) {
                                stopMusic();
                            }
                            break;

                        case 3:
                            gameState = 7;
                            break;

                        case 4:
                            gameState = 9;
                            break;

                        case 5:
                            quitRequested = true;
                            break;
                    }
                }
                // Keeps animFrame from growing without limit while the menu stays open.
                if (animFrame > 400000) {
                    animFrame = 0;
                    return;
                }
                return;
            }

            case 7:
                gameState = 8;
                animFrame = 0;
                // Loads text 0 in left-aligned page mode, then falls into state 8.
                showMessage(0, 1);

            case 8:
                graphics.setClip(0, 0, 240, 320);
                graphics.setColor(0);
                graphics.fillRect(0, 0, 240, 320);
                graphics.setClip(0, 0, 240, 320);
                graphics.setColor(0xff0000);
                // drawText takes a 1-based page number.
                drawText(graphics, menuItemIndex + 1, 20, 20);
                graphics.setClip(0, 0, 240, 320);
                graphics.setColor(0xff0000);
                graphics.drawString(leftHint, 2, 318, Graphics.BOTTOM | Graphics.LEFT);
                graphics.drawString(rightHint, 238, 318, Graphics.BOTTOM | Graphics.RIGHT);
                // Fire, 0x20000 or down go to the next page and up goes to the previous one. The
                // checks below wrap across both ends.
                if ((keysPressed & 0x10) != 0 || (keysPressed & 0x20000) != 0) {
                    menuItemIndex++;
                }
                if ((keysPressed & 1) != 0) {
                    menuItemIndex--;
                }
                if ((keysPressed & 2) != 0) {
                    menuItemIndex++;
                }
                if (menuItemIndex < 0) {
                    menuItemIndex = itemCount - 1;
                }
                if (menuItemIndex > itemCount - 1) {
                    menuItemIndex = 0;
                }
                // Leaving is delayed a few frames after the back key
                if ((keysPressed & 0x40000) != 0) {
                    if (animFrame == 0) {
                        animFrame = 3;
                    }
                    nextState = 5;
                }
                // The exit counts down: 3 becomes 2 in the frame of the key, and 2 becomes 1 in
                // the next frame, which switches to nextState. Pressing the key again in between
                // does not restart the count.
                if (animFrame > 0) {
                    animFrame--;
                }
                if (animFrame != 1) {
                    return;
                }
                gameState = nextState;
                return;

            case 9:
                gameState = 10;
                // Loads text 2 in left-aligned page mode. Only its first page is drawn, and there
                // is no paging.
                showMessage(2, 1);
                animFrame = 0;

            case 10:
                graphics.setClip(0, 0, 240, 320);
                graphics.setColor(0);
                graphics.fillRect(0, 0, 240, 320);
                graphics.setClip(0, 0, 240, 320);
                graphics.setColor(0xff0000);
                drawText(graphics, menuItemIndex + 1, 20, 20);
                graphics.setClip(0, 0, 240, 320);
                graphics.drawString(rightHint, 238, 318, Graphics.BOTTOM | Graphics.RIGHT);
                // 0x40000 goes straight back to the main menu reset.
                if ((keysPressed & 0x40000) != 0) {
                    gameState = 5;
                }
                return;

            case 11:
                gameState = 12;
                // First intro page: two pictures, and text 9 laid out in scrolling mode in a 198
                // by 140 area.
                try {
                    backdrop = Image.createImage("/B_01.png");
                    hudBar = Image.createImage("/A_01.png");
                } catch (Exception e) {
                }
                animFrame = 0;
                cursor = 0;
                showTextAt(9, 4, 198, 140);
                introFading = false;
                introTextHidden = false;

            case 12: {
                graphics.setClip(0, 0, 240, 320);
                graphics.setColor(0);
                graphics.fillRect(0, 0, 240, 320);
                graphics.drawImage(backdrop, 120, 88, Graphics.VCENTER | Graphics.HCENTER);
                graphics.drawImage(hudBar, 120, 240, Graphics.VCENTER | Graphics.HCENTER);
                // Any newly pressed key skips to the next intro page.
                boolean skip = false;
                if (keysPressed != 0) {
                    skip = true;
                }
                // The two black bands open over the first 30 frames, from 76 pixels each down to
                // nothing. At animFrame 10 each is 20 * 152 / 60 = 50 pixels.
                if (animFrame < 30) {
                    graphics.setColor(0);
                    graphics.fillRect(0, 8, 240, (30 - animFrame) * 152 / 60);
                    graphics.fillRect(0, 160 - (30 - animFrame) * 152 / 60, 240, (30 - animFrame) * 152 / 60);
                } else if (animFrame > 30 && introFading) {
                    // fadeTicks counts frames since fading began. Both bands grow out from y 96
                    // over 30 frames, and past 30 the next page loads.
                    int fadeTicks = animFrame - introFadeStart;
                    graphics.setColor(0);
                    graphics.fillRect(0, 96 - fadeTicks * 152 / 60, 240, fadeTicks * 152 / 60);
                    graphics.fillRect(0, 96, 240, fadeTicks * 152 / 60);
                    if (fadeTicks > 30) {
                        // Pages run for cursor 0 to 3, with text 9 + cursor and picture B_0
                        // followed by cursor + 1. After the last page the game starts loading
                        // stage 0.
                        if (cursor < 3) {
                            cursor++;
                            introFading = false;
                            introTextHidden = false;
                            animFrame = 0;
                            // Later pages use a 120-pixel-tall text area instead of 140.
                            showTextAt(9 + cursor, 4, 198, 120);
                            try {
                                backdrop = Image.createImage("/B_0" + (cursor + 1) + ".png");
                            } catch (Exception e) {
                            }
                        } else {
                            cursor = 0;
                            stage = cursor;
                            // Stage 0 takes its rule from jumpTable like any other stage.
                            difficulty = jumpTable[stage];
                            gameState = 14;
                        }
                    }
                }
                if (skip) {
                    if (cursor < 3) {
                        cursor++;
                        introFading = false;
                        introTextHidden = false;
                        animFrame = 0;
                        showTextAt(9 + cursor, 4, 198, 120);
                        try {
                            backdrop = Image.createImage("/B_0" + (cursor + 1) + ".png");
                        } catch (Exception e) {
                        }
                    } else {
                        cursor = 0;
                        stage = cursor;
                        difficulty = jumpTable[stage];
                        gameState = 14;
                    }
                }
                graphics.setClip(0, 0, 240, 320);
                graphics.setColor(0xffffff);
                if (!introTextHidden) {
                    drawText(graphics, menuItemIndex + 1, 20, 155);
                }
                if (!introFading) {
                    introFadeStart = animFrame;
                }
                animFrame++;
                return;
            }

            case 13:
                if ((keysPressed & 1) != 0) {
                    cursor--;
                }
                if ((keysPressed & 2) != 0) {
                    cursor++;
                }
                if (cursor < 0) {
                    cursor = 8;
                }
                if (cursor > 8) {
                    cursor = 0;
                }
                if (((keysPressed & 0x10) == 0 && (keysPressed & 0x20000) == 0) || cursor > unlockedStage) {
                    graphics.setClip(0, 0, 240, 320);
                    graphics.setColor(0);
                    graphics.fillRect(0, 0, 240, 320);
                    graphics.setColor(0xffffff);
                    for (int stageIndex = 0; stageIndex < 9; stageIndex++) {
                        if (stageIndex <= unlockedStage) {
                            graphics.setColor(0xffffff);
                        } else {
                            graphics.setColor(0x888888);
                        }
                        graphics.drawString(levelLabel + (stageIndex + 1), 100, 15 + stageIndex * 20, 0);
                    }

                    graphics.drawString(">", 80, 20 * cursor + 15, 0);
                    return;
                }
                stage = cursor;
                difficulty = jumpTable[stage];
                gameState = 14;
                return;

            case 14:
                stopMusic();
                animFrame = 0;
                gameState = 15;
                backdrop = null;
                hudBar = null;
                bgTile = null;
                imgEnemy = null;
                backBuffer = null;
                bonusImageSet = null;
                iconImage = null;
                arrowImage = null;
                bossImage = null;
                player = null;
                cursorSprite = null;
                companionActor = null;
                itemSprite = null;
                bossSprite = null;
                bossShadowSprite = null;
                coinActor = null;
                enemySprite = null;
                keySprite = null;
                coinSprite = null;
                cursorSprite2 = null;
                spikeActor = null;
                clearLevelData();
                System.gc();
                for (int chunk = 0; chunk < 21; chunk++) {
                    unloadChunk(chunk);
                }

                System.gc();
                Thread.yield();
                Thread.yield();
                Thread.yield();

            case 15: {
                if (animFrame == 2) {
                    System.gc();
                    for (int i = 0; i < 21; i++) {
                        loadChunk(i);
                    }

                } else if (animFrame == 4) {
                    player = new Sprite(0);
                    player.setAction(0);
                    companionActor = new Sprite(20);
                    companionActor.setAction(0);
                    cursorSprite = new Sprite(15);
                    cursorSprite.setAction(0);
                    itemSprite = new Sprite(1);
                    itemSprite.setAction(0);
                    bossSprite = new Sprite(9);
                    bossSprite.setAction(1);
                    bossShadowSprite = new Sprite(9);
                    bossShadowSprite.setAction(3);
                    coinActor = new Sprite(7);
                    coinActor.setAction(0);
                    enemySprite = new Sprite(2);
                    enemySprite.setAction(0);
                    keySprite = new Sprite(4);
                    keySprite.setAction(4);
                    coinSprite = new Sprite(4);
                    coinSprite.setAction(10);
                    cursorSprite2 = new Sprite(4);
                    cursorSprite2.setAction(7);
                    spikeActor = new Sprite(4);
                    spikeActor.setAction(1);
                } else if (animFrame == 8) {
                    clearLevelData();
                    levelFile = levelFiles[stage];
                    try {
                        dataStream = new DataInputStream(levelFile.getClass().getResourceAsStream(levelFile));
                        loadMap(dataStream);
                        dataStream.close();
                    } catch (Exception e) {
                    }
                    moveDx = 0;
                    moveDy = 0;
                    if (levelStartDir[stage] == 1) {
                        facing = 0;
                    } else {
                        facing = 1;
                    }
                    player.setAction(0 + facing);
                    lastMoveDir = 2;
                } else if (animFrame == 10) {
                    try {
                        bgTile = null;

                        System.gc();
                        Thread.yield();
                        Thread.yield();
                        Thread.yield();
                        bgTile = Image.createImage(levelImages[stage]);
                        if ((stage == 4) || (stage == 5)) {
                            backdrop = Image.createImage("/bg05.png");
                        } else if (stage > 5) {
                            backdrop = Image.createImage("/bg06.png");
                        }
                        tilesPerRow = bgTile.getWidth() / 16;
                        bgTile.getWidth();
                        bgTile.getHeight();
                        backBuffer = Image.createImage(240, 320);
                        bufferGraphics = backBuffer.getGraphics();
                        iconImage = Image.createImage("/icon.png");
                        bonusImageSet = Image.createImage("/wave.png");
                        arrowImage = Image.createImage("/arrow1.png");
                        if (difficulty == 8) {
                            bossImage = Image.createImage("/boss.png");
                        }
                        hudBar = Image.createImage("/top.png");
                        if (flipSupported) {
                            // Mirrored copy of the tile set
                            int j = bgTile.getWidth();
                            imgEnemy = Image.createImage(j, bgTile.getHeight());
                            imgEnemy.getGraphics().drawRegion(bgTile, 0, 0, j, bgTile.getHeight(), 2, 0, 0, 0);
                        }
                    } catch (Exception e) {
                    }
                } else if (animFrame == 12) {
                    setAnimation(stage);
                    initParticles();
                    initArrows();
                    if ((stage == 0) || (stage == 1)) {
                        firstWorld = true;
                    } else {
                        firstWorld = false;
                    }
                } else if (animFrame == 15) {
                    lifeTimer = 200;
                    cameraMoved = false;
                    hasKey = false;
                    showKeyIcon = false;
                    flipped = false;
                    attacking2 = false;
                    climbing = false;
                    autoWalk = false;
                    onHazard = false;
                    onLedge = false;
                    pushing = false;
                    jumping = false;
                    jumpBlocked = false;
                    falling = false;
                    sinking = false;
                    doorOpen = false;
                    hidden = false;
                    onLadder = false;
                    fadeOut = false;
                    goalReached = false;
                    killCount = 0;
                    killTarget = blockTypes[stage];
                    showHud = true;
                    coinCount = 0;
                    if (stage == 5) {
                        autoWalk = true;
                    }
                    disguised = false;
                    disguiseCooldown = false;
                    bonusActive = false;
                    hiScore = 0;
                    lives = 0;
                    cooldownTimer = 0;
                }
                graphics.setClip(0, 0, 240, 320);
                graphics.setColor(0);
                graphics.fillRect(0, 0, 240, 320);
                int i = animFrame > 20 ? 20 : animFrame;
                graphics.setClip(0, 0, 240, 320);
                graphics.setColor(0xff0000);
                graphics.fillRect(21, 301, i * 10, 2);
                if (++animFrame > 23) {
                    gameState = 31;
                }
                return;
            }

            case 16: {
                animFrame++;
                if (graceTicks > 0) {
                    graceTicks--;
                }
                if (graceTicks <= 0) {
                    alertActive = false;
                }
                if (animationFrames[0] != 0) {
                    messageDelay++;
                    if (messageDelay > 4) {
                        gameState = 25;
                        bonusPoints = animationFrames[0];
                        animationFrames[0] = 0;
                    }
                }
                // Bit 0x20000 of keysHeld opens the pause menu. The current state is saved in
                // pendingState so state 36 can resume it, and keysHeld is cleared so the bit is not
                // seen again. Every in-play state has this same block.
                if ((keysHeld & 0x20000) != 0) {
                    keysHeld = 0;
                    pendingState = gameState;
                    gameState = 36;
                    pauseTimer();
                    cursor = 0;
                    pauseHandled = false;
                    return;
                }
                if (freeLook) {
                    if ((keysHeld & 4) != 0) {
                        cameraX -= 16;
                    }
                    if ((keysHeld & 8) != 0) {
                        cameraX += 16;
                    }
                    if ((keysHeld & 1) != 0) {
                        cameraY -= 16;
                    }
                    if ((keysHeld & 2) != 0) {
                        cameraY += 16;
                    }
                } else {
                    if ((keysPressed & 0x8000) != 0 && !bonusActive && !disguiseCooldown) {
                        disguised = true;
                        disguiseTicks = 8;
                        try {
                            SpriteSet.images[0] = Image.createImage("/people2.png");
                        } catch (Exception e) {
                        }
                    }
                    // Bit 0x20 of keysPressed enters look mode and ends the frame before any
                    // movement or drawing.
                    if ((keysPressed & 0x20) != 0) {
                        gameState = 17;
                        return;
                    }
                    if ((keysPressed & 0x10000) != 0 && !climbing && !attacking2) {
                        if (player.state != 40 + facing) {
                            if (flipped) {
                                player.setAction(34 + facing);
                                attackOffsetY = playerOffsetY - 20;
                            } else {
                                player.setAction(36 + facing);
                                attackOffsetY = playerOffsetY - 40;
                            }
                            checkEnemyHits();
                            if (cooldownTimer == 0) {
                                cooldownTimer = 10;
                            }
                        }
                        hidden = false;
                        attacking2 = true;
                        direction = facing;
                        if (direction != 0) {
                            cursorSprite.setAction(0);
                        } else {
                            cursorSprite.setAction(1);
                        }
                        attackOffsetX = playerOffsetX + (direction == 0 ? 1 : -1) * 14;
                    }
                    if ((keysPressed & 0x10) != 0 && !falling && !jumping && !climbing && !onLedge && !pushing) {
                        if (player.state != 40 + facing) {
                            if (flipped) {
                                if (player.state != 34 + facing) {
                                    player.setAction(34 + facing);
                                }
                            } else if (player.state != 36 + facing) {
                                player.setAction(36 + facing);
                            }
                            checkEnemyHits();
                            if (cooldownTimer == 0) {
                                cooldownTimer = 10;
                            }
                        }
                        hidden = false;
                    }
                    if ((keysPressed & 8) != 0 && hidden && facing != 0) {
                        facing = 0;
                        holdTicks = 0;
                        player.setAction(22 + facing);
                    }
                    if ((keysHeld & 8) != 0 && climbing) {
                        if (facing != 0) {
                            facing = 0;
                        }
                        int allowed = 0;
                        moveDx = 4;
                        tileType = getCollision(cameraX + playerOffsetX + moveDx, cameraY + playerOffsetY);
                        secondTileType = getCollision(cameraX + playerOffsetX + moveDx, cameraY + playerOffsetY - 24);
                        if ((onLadder && tileType == 17 || tileType == 5 || tileType == 15 || tileType == 3 || tileType == 13) && secondTileType == 0) {
                            allowed = 1;
                        }
                        if (allowed != 0) {
                            player.setAction(0 + facing);
                            playerOffsetY -= 16;
                            movePlayer();
                            climbing = false;
                        } else {
                            if (player.state != 14 + facing) {
                                player.setAction(14 + facing);
                            }
                            if ((tileType = getCollision(cameraX + playerOffsetX + 14 + moveDx, cameraY + playerOffsetY - 24)) == 9) {
                                if (cameraX + moveDx <= mapWidth - 240 && playerOffsetX > 48) {
                                    cameraX += moveDx;
                                } else {
                                    playerOffsetX += moveDx;
                                }
                            }
                        }
                    }
                    if ((keysPressed & 8) != 0 && pushing && facing != 0) {
                        facing = 0;
                        holdTicks = 0;
                        player.setAction(30 + facing);
                        snapToFloor();
                    }
                    if ((keysPressed & 8) != 0 && !falling && !jumping && !climbing && !hidden && !onLedge && !pushing && facing != 0) {
                        facing = 0;
                        holdTicks = 0;
                        if (flipped) {
                            player.setAction(24);
                        } else {
                            player.setAction(0);
                        }
                    }
                    if ((keysHeld & 8) != 0 && !falling && !jumping && !climbing && !hidden && !onLedge && !pushing) {
                        if (facing != 0) {
                            facing = 0;
                            holdTicks = 0;
                            if (flipped) {
                                player.setAction(24);
                            } else {
                                player.setAction(0);
                            }
                        }
                        if (player.state == 0) {
                            player.setAction(2);
                        }
                        if (player.state == 24) {
                            player.setAction(26);
                        }
                        moveDx = flipped ? 4 : 8;
                        boolean canMove = isHazard(playerOffsetX + moveDx + 12, playerOffsetY);
                        boolean hitWall = isSolidTile(playerOffsetX + moveDx + 12, playerOffsetY);
                        if (!flipped && canMove) {
                            canMove = false;
                            tileType = getCollision(cameraX + playerOffsetX + moveDx + 12, cameraY + playerOffsetY - 48);
                            if (!onLadder && tileType == 17 || tileType == 0 || tileType == 11 || tileType == 9) {
                                canMove = true;
                            }
                        }
                        if (canMove) {
                            // Probe in 4-pixel steps; stops as soon as one is blocked
                            int steps = Math.abs(moveDx / 4);
                            for (int step = 0; step < steps && (canMove = !checkInteraction(playerOffsetX + step * 4, playerOffsetY)); step++) {
                            }
                        }
                        if (hitWall) {
                            player.setAction(8 + facing);
                            jumping = false;
                            falling = true;
                            fallStartY = playerOffsetY + cameraY;
                            moveDx = 20;
                        }
                        if (canMove || hitWall) {
                            if (cameraX + moveDx <= mapWidth - 240 && playerOffsetX > 48) {
                                cameraX += moveDx;
                            } else {
                                playerOffsetX += moveDx;
                            }
                        }
                    }
                    if ((keysPressed & 4) != 0 && hidden && facing != 1) {
                        facing = 1;
                        holdTicks = 0;
                        player.setAction(22 + facing);
                    }
                    if ((keysHeld & 4) != 0 && climbing) {
                        int allowed = 0;
                        moveDx = -4;
                        tileType = getCollision(cameraX + playerOffsetX + moveDx, cameraY + playerOffsetY);
                        secondTileType = getCollision(cameraX + playerOffsetX + moveDx, cameraY + playerOffsetY - 24);
                        if ((onLadder && tileType == 17 || tileType == 5 || tileType == 15 || tileType == 3 || tileType == 13) && secondTileType == 0) {
                            allowed = 1;
                        }
                        if (allowed != 0) {
                            player.setAction(0 + facing);
                            playerOffsetY -= 16;
                            movePlayer();
                            climbing = false;
                        } else {
                            if (facing != 1) {
                                facing = 1;
                            }
                            if (player.state != 14 + facing) {
                                player.setAction(14 + facing);
                            }
                            if ((tileType = getCollision(cameraX + playerOffsetX - 14 + moveDx, cameraY + playerOffsetY - 24)) == 9) {
                                if (cameraX + moveDx >= 0 && playerOffsetX < 192) {
                                    cameraX += moveDx;
                                } else {
                                    playerOffsetX += moveDx;
                                }
                            }
                        }
                    }
                    if ((keysPressed & 4) != 0 && pushing && facing != 1) {
                        facing = 1;
                        holdTicks = 0;
                        player.setAction(30 + facing);
                        snapToFloor();
                    }
                    if ((keysPressed & 4) != 0 && !falling && !jumping && !climbing && !hidden && !onLedge && !pushing && facing != 1) {
                        facing = 1;
                        holdTicks = 0;
                        if (flipped) {
                            player.setAction(25);
                        } else {
                            player.setAction(1);
                        }
                    }
                    if ((keysHeld & 4) != 0 && !falling && !jumping && !climbing && !hidden && !onLedge && !pushing) {
                        if (facing != 1) {
                            facing = 1;
                            holdTicks = 0;
                            if (flipped) {
                                player.setAction(25);
                            } else {
                                player.setAction(1);
                            }
                        }
                        if (player.state == 1) {
                            player.setAction(3);
                        }
                        if (player.state == 25) {
                            player.setAction(27);
                        }
                        moveDx = flipped ? -4 : -8;
                        boolean canMove = isHazard(playerOffsetX + moveDx - 12, playerOffsetY);
                        boolean hitWall = isSolidTile(playerOffsetX + moveDx - 12, playerOffsetY);
                        if (!flipped && canMove) {
                            canMove = false;
                            tileType = getCollision(cameraX + playerOffsetX + moveDx - 12, cameraY + playerOffsetY - 48);
                            if (!onLadder && tileType == 17 || tileType == 0 || tileType == 11 || tileType == 9) {
                                canMove = true;
                            }
                        }
                        if (canMove) {
                            int steps = Math.abs(moveDx / 4);
                            for (int step = 0; step < steps && (canMove = !checkInteraction(playerOffsetX - step * 4, playerOffsetY)); step++) {
                            }
                        }
                        if (hitWall) {
                            player.setAction(8 + facing);
                            jumping = false;
                            falling = true;
                            fallStartY = playerOffsetY + cameraY;
                            moveDx = -20;
                        }
                        if (canMove || hitWall) {
                            if (cameraX + moveDx >= 0 && playerOffsetX < 192) {
                                cameraX += moveDx;
                            } else {
                                playerOffsetX += moveDx;
                            }
                        }
                    }
                    if ((keysPressed & 0x4000) != 0 && !falling && !jumping && !climbing && !hidden && !onLedge && !pushing) {
                        if (facing != 0) {
                            facing = 0;
                            holdTicks = 0;
                        }
                        if (player.state != 24) {
                            player.setAction(24);
                        }
                        flipped = true;
                    }
                    if ((keysHeld & 0x4000) != 0 && !falling && !jumping && !climbing && !hidden && !onLedge && !pushing) {
                        if (player.state == 24) {
                            player.setAction(26);
                        }
                        moveDx = 4;
                        boolean canMove = isHazard(playerOffsetX + moveDx + 12, playerOffsetY);
                        boolean hitWall = isSolidTile(playerOffsetX + moveDx + 12, playerOffsetY);
                        if (canMove) {
                            int steps = Math.abs(moveDx / 4);
                            for (int step = 0; step < steps && (canMove = !checkInteraction(playerOffsetX + step * 4, playerOffsetY)); step++) {
                            }
                        }
                        if (hitWall) {
                            player.setAction(8 + facing);
                            jumping = false;
                            falling = true;
                            fallStartY = playerOffsetY + cameraY;
                            moveDx = 20;
                        }
                        if (canMove || hitWall) {
                            if (cameraX + moveDx <= mapWidth - 240 && playerOffsetX > 48) {
                                cameraX += moveDx;
                            } else {
                                playerOffsetX += moveDx;
                            }
                        }
                    }
                    if ((keysPressed & 0x1000) != 0 && !falling && !jumping && !climbing && !hidden && !onLedge && !pushing) {
                        if (facing != 1) {
                            facing = 1;
                            holdTicks = 0;
                        }
                        if (player.state != 25) {
                            player.setAction(25);
                        }
                        flipped = true;
                    }
                    if ((keysHeld & 0x1000) != 0 && !falling && !jumping && !climbing && !hidden && !onLedge && !pushing) {
                        if (player.state == 25) {
                            player.setAction(27);
                        }
                        moveDx = -4;
                        boolean canMove = isHazard(playerOffsetX + moveDx - 12, playerOffsetY);
                        boolean hitWall = isSolidTile(playerOffsetX + moveDx - 12, playerOffsetY);
                        if (canMove) {
                            int steps = Math.abs(moveDx / 4);
                            for (int step = 0; step < steps && (canMove = !checkInteraction(playerOffsetX - step * 4, playerOffsetY)); step++) {
                            }
                        }
                        if (hitWall) {
                            player.setAction(8 + facing);
                            jumping = false;
                            falling = true;
                            fallStartY = playerOffsetY + cameraY;
                            moveDx = -20;
                        }
                        if (canMove || hitWall) {
                            if (cameraX + moveDx >= 0 && playerOffsetX < 192) {
                                cameraX += moveDx;
                            } else {
                                playerOffsetX += moveDx;
                            }
                        }
                    }
                    if ((keysPressed & 2) != 0 && pushing) {
                        player.setAction(32);
                        boolean foundGround = false;
                        for (int step = 0; step < 3 && !(foundGround = isTrigger(playerOffsetX - 16 - step * 8, playerOffsetY - 24)); step++) {
                        }
                        if (!foundGround) {
                            player.setAction(8 + facing);
                            falling = true;
                            fallStartY = playerOffsetY + cameraY;
                            pushing = false;
                        } else {
                            moveDy = 16;
                            int steps = Math.abs(moveDy / 8);
                            boolean landed = false;
                            for (int step = 0; step < steps + 1; step++) {
                                moveDy = step * 8;
                                if ((landed = !canMoveTo(playerOffsetX, playerOffsetY + moveDy))) {
                                    break;
                                }
                            }

                            if (sinking) {
                                moveDy = 16;
                            }
                            if (moveDy != 0) {
                                if (cameraY + moveDy > mapHeight - 320) {
                                    playerOffsetY += moveDy;
                                } else {
                                    cameraY += moveDy;
                                }
                            }
                            // A sinking player always drops 16 pixels. Landing below screen y 320
                            // while sinking costs 200 through handlePlayerHit.
                            if (sinking && landed && playerOffsetY > 320) {
                                handlePlayerHit(-200);
                            }
                        }
                    }
                    if ((keysPressed & 2) != 0 && !pushing && !falling && !jumping) {
                        if (hidden) {
                            player.setAction(20 + facing);
                            hidden = false;
                        } else {
                            if (!flipped && !climbing && !onLedge && !pushing) {
                                int allowed = 0;
                                tileType = getCollision(cameraX + playerOffsetX + moveDx, cameraY + playerOffsetY);
                                secondTileType = getCollision(cameraX + playerOffsetX + moveDx, cameraY + playerOffsetY + 48);
                                if ((tileType == 5 || tileType == 15 || tileType == 3 || tileType == 13) && secondTileType == 9) {
                                    allowed = 1;
                                }
                                if (onLadder && tileType == 17) {
                                    allowed = 1;
                                }

                                if (allowed != 0) {
                                    player.setAction(16 + facing);
                                    playerOffsetY += 40;
                                    climbing = true;
                                } else {
                                    player.setAction(28 + facing);
                                    flipped = true;
                                }
                            }

                            if (climbing) {
                                int allowed = 0;
                                tileType = getCollision(cameraX + playerOffsetX + moveDx, cameraY + playerOffsetY);
                                secondTileType = getCollision(cameraX + playerOffsetX + moveDx, cameraY + playerOffsetY + 48);
                                if ((onLadder && tileType == 17 || tileType == 15 || tileType == 5 || tileType == 3 || tileType == 13 || tileType == 13) && secondTileType != 9) {
                                    allowed = 1;
                                }
                                if (allowed != 0) {
                                    player.setAction(0 + facing);
                                    movePlayer();
                                    climbing = false;
                                }
                            }
                        }
                    }

                    if ((keysHeld & 2) != 0 && onLedge && !pushing) {
                        onLedge = false;
                        playerOffsetY += 64;
                        player.setAction(8 + facing);
                        jumping = false;
                        falling = true;
                        fallStartY = playerOffsetY + cameraY;
                        moveDx = -20;
                    }
                    if ((keysHeld & 2) != 0 && climbing) {
                        int allowed = 0;
                        moveDy = 8;
                        tileType = getCollision(cameraX + playerOffsetX, cameraY + playerOffsetY + moveDy);
                        secondTileType = getCollision(cameraX + playerOffsetX, cameraY + playerOffsetY + 48 + moveDy);
                        if ((onLadder && tileType == 17 || tileType == 5 || tileType == 15 || tileType == 3 || tileType == 13) && secondTileType != 9) {
                            allowed = 1;
                        }
                        if (allowed != 0) {
                            player.setAction(0 + facing);
                            movePlayer();
                            climbing = false;
                        } else {
                            if (player.state != 14 + facing) {
                                player.setAction(14 + facing);
                            }
                            if ((tileType = getCollision(cameraX + playerOffsetX, cameraY + playerOffsetY - 24 + moveDy)) == 9) {
                                if (cameraY + moveDy > mapHeight - 320) {
                                    playerOffsetY += moveDy;
                                } else {
                                    cameraY += moveDy;
                                }
                            }
                            if (lastMoveDir != 3) {
                                lastMoveDir = 3;
                            }
                        }
                    }
                    if ((keysPressed & 1) != 0 && onLedge && !pushing) {
                        onLedge = false;
                        player.setAction(10 + facing);
                        playerOffsetX = facing == 0 ? playerOffsetX + 20 : playerOffsetX - 20;
                        if (cameraY - 24 < 0) {
                            playerOffsetY -= 24;
                            System.out.println("hangup 24");
                        } else {
                            cameraY -= 24;
                        }
                        idleCounter = 0;
                        System.out.println("hangup");
                        jumping = false;
                        movePlayer();
                    }
                    if ((keysPressed & 1) != 0 && !jumping) {
                        if (flipped) {
                            int allowed = 0;
                            tileType = getCollision(cameraX + playerOffsetX + moveDx, cameraY + playerOffsetY - 48);
                            if (!onLadder && tileType == 17 || tileType == 0 || tileType == 9 || tileType == 11) {
                                allowed = 1;
                            }
                            if (allowed != 0) {
                                player.setAction(0 + facing);
                                flipped = false;
                            }
                        } else if (climbing) {
                            int allowed = 0;
                            tileType = getCollision(cameraX + playerOffsetX + moveDx, cameraY + playerOffsetY - 40);
                            if (onLadder && tileType == 17 || tileType == 5 || tileType == 15 || tileType == 3 || tileType == 13) {
                                allowed = 1;
                            }
                            if (allowed != 0) {
                                player.setAction(0 + facing);
                                movePlayer();
                                climbing = false;
                            }
                        } else {
                            int allowed = 0;
                            tileType = getCollision(cameraX + playerOffsetX + moveDx, cameraY + playerOffsetY - 48);
                            if (tileType == 9) {
                                allowed = 1;
                            }
                            if (allowed != 0) {
                                if (player.state == 0 + facing) {
                                    player.setAction(16 + facing);
                                    climbing = true;
                                }
                            } else {
                                boolean ledgeAhead = false;
                                boolean wallAhead = false;
                                tileType = getCollision(facing == 0 ? cameraX + playerOffsetX + 20 : cameraX + playerOffsetX - 20, cameraY + playerOffsetY - 48);
                                if (tileType == 3) {
                                    ledgeAhead = true;
                                }

                                tileType = getCollision(facing == 0 ? cameraX + playerOffsetX + 20 : cameraX + playerOffsetX - 20, cameraY + playerOffsetY - 80);
                                if (tileType == 13) {
                                    wallAhead = true;
                                }

                                if (wallAhead) {
                                    if (player.state == 0 + facing) {
                                        player.setAction(12 + facing);
                                        climbWall();
                                        onLedge = true;
                                        jumping = false;
                                    }
                                } else if (ledgeAhead) {
                                    player.setAction(10 + facing);
                                    playerOffsetX = facing == 0 ? playerOffsetX + 20 : playerOffsetX - 20;
                                    playerOffsetY -= 48;
                                    jumping = false;
                                    movePlayer();
                                } else if (player.state == 0 + facing && !hidden && !jumping && !falling) {
                                    allowed = 0;
                                    boolean barAbove = false;
                                    tileType = getCollision(cameraX + playerOffsetX + moveDx, cameraY + playerOffsetY - 64);
                                    if (!onLadder && tileType == 17 || tileType == 0 || tileType == 11) {
                                        allowed = 1;
                                    }
                                    if (tileType == 11) {
                                        barAbove = true;
                                    }
                                    if (barAbove && !fadeOut) {
                                        player.setAction(18 + facing);
                                        hidden = true;
                                    } else if (allowed != 0) {
                                        player.setAction(4 + facing);
                                        ropeStartY = playerOffsetY + cameraY;
                                        jumping = true;
                                        jumpBlocked = false;
                                    }
                                }
                            }
                        }
                    }
                    if ((keysHeld & 1) != 0 && climbing) {
                        int allowed = 0;
                        tileType = getCollision(cameraX + playerOffsetX + moveDx, cameraY + playerOffsetY - 45);
                        secondTileType = getCollision(cameraX + playerOffsetX + moveDx, cameraY + playerOffsetY - 48 - 45);
                        if ((onLadder && tileType == 17 || tileType == 5 || tileType == 15 || tileType == 3 || tileType == 13) && secondTileType == 0) {
                            allowed = 1;
                        }
                        if (allowed != 0) {
                            player.setAction(0 + facing);
                            playerOffsetY -= 45;
                            movePlayer();
                            climbing = false;
                        } else {
                            if (player.state != 14 + facing) {
                                player.setAction(14 + facing);
                            }
                            if (lastMoveDir != 2) {
                                lastMoveDir = 2;
                            }
                            moveDy = -8;
                            tileType = getCollision(cameraX + playerOffsetX, cameraY + playerOffsetY - 40 + moveDy);
                            if (tileType == 9) {
                                if (cameraY + moveDy < 0) {
                                    playerOffsetY += moveDy;
                                } else {
                                    cameraY += moveDy;
                                }
                            }
                        }
                    }
                    // With no bits in keysHeld, walking actions fall back to standing and the
                    // climbing action to the still climb pose. Standing players are snapped to the
                    // floor.
                    if (keysHeld == 0) {
                        if (player.state == 2 || player.state == 3 || player.state == 2 || player.state == 3) {
                            player.setAction(0 + facing);
                        }
                        if (player.state == 26 || player.state == 27) {
                            player.setAction(24 + facing);
                        }
                        if (player.state == 14 + facing) {
                            player.setAction(16 + facing);
                        }
                        if (player.state == 0 + facing || player.state == 24 + facing) {
                            movePlayer();
                        }
                        moveDx = 0;
                        moveDy = 0;
                        // cameraMoved lets holdTicks and idleCounter survive frames with no
                        // input.
                        if (!cameraMoved) {
                            holdTicks = 0;
                            idleCounter = 0;
                        }
                    }
                }
                if (autoWalk && !climbing && !pushing && !jumping && !onLedge && !falling) {
                    moveDx = 1;
                    boolean canMove = isHazard(playerOffsetX + moveDx + 12, playerOffsetY);
                    boolean hitWall = isSolidTile(playerOffsetX + moveDx + 12, playerOffsetY);
                    if (!flipped && canMove) {
                        canMove = false;
                        tileType = getCollision(cameraX + playerOffsetX + moveDx + 12, cameraY + playerOffsetY - 48);
                        if (!onLadder && tileType == 17 || tileType == 0 || tileType == 11 || tileType == 9) {
                            canMove = true;
                        }
                    }
                    if (canMove) {
                        int steps = Math.abs(moveDx / 1);
                        for (int step = 0; step < steps && (canMove = !checkInteraction(playerOffsetX + step * 1, playerOffsetY)); step++) {
                        }
                    }
                    if (hitWall) {
                        player.setAction(8 + facing);
                        jumping = false;
                        falling = true;
                        fallStartY = playerOffsetY + cameraY;
                        moveDx = 20;
                    }
                    if (canMove || hitWall) {
                        if (cameraX + moveDx <= mapWidth - 240 && playerOffsetX > 48) {
                            cameraX += moveDx;
                        } else {
                            playerOffsetX += moveDx;
                        }
                    }
                }
                if (attacking2) {
                    applyAttackDamage();
                }
                int column = (playerOffsetX + cameraX) / 8;
                int row;
                if ((row = (playerOffsetY + cameraY) / 8) >= 0 && row < mapHeight / 8 && column >= 0 && column < mapWidth / 8) {
                    onHazard = tileMap[column][row] == 15;
                } else {
                    onHazard = false;
                }
                if (onHazard) {
                    lastKey = findNearbySprite();
                }
                if (!climbing) {
                    scrollCamera();
                }
                if (attacking2) {
                    updateScroll();
                }
                if (cameraX < 0) {
                    playerOffsetX += cameraX;
                    cameraX = 0;
                }
                if (cameraX > mapWidth - 240) {
                    playerOffsetX += cameraX - (mapWidth - 240);
                    cameraX = mapWidth - 240;
                }
                if (cameraY < 0) {
                    playerOffsetY += cameraY;
                    cameraY = 0;
                }
                if (cameraY > mapHeight - 320) {
                    playerOffsetY += cameraY - (mapHeight - 320);
                    cameraY = mapHeight - 320;
                }
                if (playerOffsetX < 4) {
                    playerOffsetX = 4;
                }
                if (playerOffsetX > 236) {
                    playerOffsetX = 236;
                }
                drawWorld(graphics);
                drawHud(graphics);
                drawParticles(graphics);
                // Timers only advance on a new logic tick
                if (frameTick != bonusCount) {
                    if (cooldownTimer > 0) {
                        cooldownTimer--;
                    }
                    if (disguised) {
                        disguiseTicks--;
                        if (disguiseTicks <= 0) {
                            disguised = false;
                            disguiseCooldown = true;
                            cooldownTicks = 10;
                            try {
                                SpriteSet.images[0] = Image.createImage("/0.png");
                            } catch (Exception e) {
                            }
                        }
                    } else if (disguiseCooldown) {
                        cooldownTicks--;
                        if (cooldownTicks <= 0) {
                            disguiseCooldown = false;
                        }
                    }
                }
                // alertActive keeps the stage running with lifeTimer at or below zero until
                // graceTicks runs out.
                if (!alertActive && lifeTimer <= 0) {
                    gameState = 33;
                }
                if (displayMinutes > 2 && difficulty == 1) {
                    lifeTimer = 0;
                    gameState = 33;
                }
                if (difficulty == 3 && killCount >= killTarget) {
                    doorOpen = true;
                }
                if (doorOpen) {
                    if (unlockedStage < stage + 1 && unlockedStage != 8) {
                        unlockedStage = stage + 1;
                        saveProgress();
                    }
                    gameState = 33;
                }
                updateParticles();
                updateEntities();
                return;
            }

            case 17:
                flashTicks = 0;
                savedPlayerX = playerOffsetX;
                savedPlayerY = playerOffsetY;
                savedCameraX = cameraX;
                savedCameraY = cameraY;
                gameState = 18;
                return;

            case 18: {
                if ((keysHeld & 0x20000) != 0) {
                    keysHeld = 0;
                    pendingState = gameState;
                    gameState = 36;
                    pauseTimer();
                    cursor = 0;
                    pauseHandled = false;
                    return;
                }
                if ((keysPressed & 0x10) != 0 || (keysPressed & 0x20) != 0) {
                    playerOffsetX = savedPlayerX;
                    playerOffsetY = savedPlayerY;
                    cameraX = savedCameraX;
                    cameraY = savedCameraY;
                    gameState = 16;
                    return;
                }
                int oldCameraX = cameraX;
                int oldCameraY = cameraY;
                if ((keysHeld & 4) != 0) {
                    cameraX -= 16;
                }
                if ((keysHeld & 8) != 0) {
                    cameraX += 16;
                }
                if ((keysHeld & 1) != 0) {
                    cameraY -= 16;
                }
                if ((keysHeld & 2) != 0) {
                    cameraY += 16;
                }
                // Keep the player on screen while looking around
                int playerWorldX = savedCameraX + savedPlayerX;
                int playerWorldY = savedCameraY + savedPlayerY;
                if (cameraX < playerWorldX - 240) {
                    cameraX = playerWorldX - 240;
                }
                if (cameraX > playerWorldX) {
                    cameraX = playerWorldX;
                }
                if (cameraY < playerWorldY - 320) {
                    cameraY = playerWorldY - 320;
                }
                if (cameraY > playerWorldY) {
                    cameraY = playerWorldY;
                }
                if (cameraX < 0) {
                    cameraX = 0;
                }
                if (cameraX > mapWidth - 240) {
                    cameraX = mapWidth - 240;
                }
                if (cameraY < 0) {
                    cameraY = 0;
                }
                if (cameraY > mapHeight - 320) {
                    cameraY = mapHeight - 320;
                }
                playerOffsetX -= cameraX - oldCameraX;
                playerOffsetY -= cameraY - oldCameraY;
                drawWorld(graphics);
                if (flashTicks % 5 != 0) {
                    graphics.setClip(0, 0, 240, 320);
                    graphics.setColor(0xff00);
                    graphics.fillRect(0, 0, 240, 2);
                    graphics.fillRect(0, 0, 2, 304);
                    graphics.fillRect(0, 302, 240, 2);
                    graphics.fillRect(238, 0, 2, 304);
                }
                if (++flashTicks >= 420) {
                    flashTicks = 0;
                    return;
                }
                return;
            }

            case 19:
                showHud = false;
                animFrame = 0;
                panStepX = (panTargetX - cameraX) / 5;
                panStepY = (panTargetY - cameraY) / 5;
                gameState = 20;

            case 20:
                if ((keysHeld & 0x20000) != 0) {
                    keysHeld = 0;
                    pendingState = gameState;
                    gameState = 36;
                    pauseTimer();
                    cursor = 0;
                    pauseHandled = false;
                    return;
                }
                cameraX += panStepX;
                cameraY += panStepY;
                drawWorld(graphics);
                updateEntities();
                graphics.setClip(0, 0, 240, 320);
                graphics.setColor(0);
                graphics.fillRect(0, 0, 240, 40);
                graphics.fillRect(0, 280, 240, animFrame * 320 / 8);
                if (animFrame < 4) {
                    animFrame++;
                    return;
                } else {
                    gameState = 23;
                    return;
                }

            case 21:
                panStepX = (panTargetX - panStartX) / 5;
                panStepY = (panTargetY - panStartY) / 5;
                animFrame = 0;
                showHud = false;
                gameState = 22;

            case 22:
                if ((keysHeld & 0x20000) != 0) {
                    keysHeld = 0;
                    pendingState = gameState;
                    gameState = 36;
                    pauseTimer();
                    cursor = 0;
                    pauseHandled = false;
                    return;
                }
                cameraX -= panStepX;
                cameraY -= panStepY;
                drawWorld(graphics);
                updateEntities();
                graphics.setClip(0, 0, 240, 320);
                graphics.setColor(0);
                graphics.fillRect(0, 0, 240, 40);
                graphics.fillRect(0, 280, 240, animFrame * 320 / 8);
                if (animFrame < 4) {
                    animFrame++;
                    return;
                } else {
                    gameState = 29;
                    showHud = true;
                    return;
                }

            case 23:
                showHud = false;
                gameState = 24;
                bossSprite.setAction(0);
                bossShadowSprite.setAction(2);
                onLadder = true;
                animFrame = 0;

            case 24:
                if ((keysHeld & 0x20000) != 0) {
                    keysHeld = 0;
                    pendingState = gameState;
                    gameState = 36;
                    pauseTimer();
                    cursor = 0;
                    pauseHandled = false;
                    return;
                }
                drawWorld(graphics);
                updateEntities();
                graphics.setClip(0, 0, 240, 320);
                graphics.setColor(0);
                graphics.fillRect(0, 0, 240, 40);
                graphics.fillRect(0, 280, 240, animFrame * 320 / 8);
                if (++animFrame > 20) {
                    gameState = 21;
                    return;
                }
                return;

            case 25:
                gameState = 26;
                animFrame = 0;
                boxSpeed = 0;
                showTextAt(bonusPoints, 1, 230, 50);
                keysPressed = 0;

            case 26:
                // For the first five frames after opening, input is ignored and nothing is drawn.
                // Together with case 25 clearing keysPressed, this keeps the key that raised the
                // message from also paging through it.
                if (animFrame < 5) {
                    animFrame++;
                    return;
                }
                if ((keysHeld & 0x20000) != 0) {
                    keysHeld = 0;
                    pendingState = gameState;
                    gameState = 36;
                    pauseTimer();
                    cursor = 0;
                    pauseHandled = false;
                    return;
                }
                if (keysPressed != 0) {
                    if ((keysPressed & 0x10) != 0 || (keysPressed & 0x20000) != 0) {
                        menuItemIndex++;
                    }
                    if ((keysPressed & 1) != 0) {
                        menuItemIndex--;
                    }
                    if ((keysPressed & 2) != 0) {
                        menuItemIndex++;
                    }
                    if (menuItemIndex < 0) {
                        menuItemIndex = itemCount - 1;
                    }
                    if (menuItemIndex > itemCount - 1) {
                        gameState = 16;
                        if (bonusPoints == 27) {
                            doorOpen = true;
                        }
                        if (bonusPoints == 25) {
                            System.out.println("extra 4");
                        }
                        if (bonusPoints == 24) {
                            int actorCount = 0;
                            if (actors != null) {
                                actorCount = actors.length;
                            }
                            if (actorCount > 0) {
                                for (int i3 = 0; i3 < actorCount; i3++) {
                                    entityStates[30][i3] = 3;
                                    actors[i3].cooldown = 2000;
                                }
                                return;
                            }
                        }
                        return;
                    }
                }

                drawWorld(graphics);
                if (animFrame < 20) {
                    int boxHeight = animFrame * 60 / 20;
                    graphics.setClip(0, 0, 240, 320);
                    graphics.setColor(0);
                    graphics.fillRect(0, 290 - boxHeight / 2, 240, boxHeight);
                    graphics.setColor(0xffffff);
                    graphics.drawRect(0, 290 - boxHeight / 2, 239, boxHeight - 1);
                    animFrame += boxSpeed;
                    boxSpeed++;
                    return;
                } else {
                    animFrame = 20;
                    graphics.setClip(0, 0, 240, 320);
                    graphics.setColor(0);
                    graphics.fillRect(0, 260, 240, 60);
                    graphics.setColor(0xffffff);
                    graphics.drawRect(0, 260, 239, 59);
                    graphics.setClip(0, 0, 240, 320);
                    graphics.setColor(0xffffff);
                    drawText(graphics, menuItemIndex + 1, 5, 265);
                    return;
                }

            case 27:
                animFrame = 0;
                gameState = 28;

            case 28:
                if ((keysHeld & 0x20000) != 0) {
                    keysHeld = 0;
                    pendingState = gameState;
                    gameState = 36;
                    pauseTimer();
                    cursor = 0;
                    pauseHandled = false;
                    return;
                }
                drawWorld(graphics);
                graphics.setClip(0, 0, 240, 320);
                graphics.setColor(0);
                graphics.fillRect(0, 0, 240, animFrame * 320 / 64);
                graphics.fillRect(0, 320 - animFrame * 320 / 64, 240, animFrame * 320 / 64);
                if (++animFrame > 8) {
                    gameState = 19;
                    return;
                }
                return;

            case 29:
                animFrame = 0;
                gameState = 30;

            case 30:
                if ((keysHeld & 0x20000) != 0) {
                    keysHeld = 0;
                    pendingState = gameState;
                    gameState = 36;
                    pauseTimer();
                    cursor = 0;
                    pauseHandled = false;
                    return;
                }
                drawWorld(graphics);
                graphics.setClip(0, 0, 240, 320);
                graphics.setColor(0);
                // Reopens the same 40-pixel bands over 9 frames. On leaving, keysHeld and keysPressed
                // are cleared so input bits left from the scene do not act on the first play
                // frame.
                graphics.fillRect(0, 0, 240, (8 - animFrame) * 320 / 64);
                graphics.fillRect(0, 320 - (8 - animFrame) * 320 / 64, 240, (8 - animFrame) * 320 / 64);
                if (++animFrame > 8) {
                    gameState = 16;
                    keysHeld = 0;
                    keysPressed = 0;
                    startTimer();
                    return;
                }
                return;

            case 31:
                animFrame = 0;
                gameState = 32;

            case 32:
                if ((keysHeld & 0x20000) != 0) {
                    keysHeld = 0;
                    pendingState = gameState;
                    gameState = 36;
                    pauseTimer();
                    cursor = 0;
                    pauseHandled = false;
                    return;
                }
                drawWorld(graphics);
                graphics.setClip(0, 0, 240, 320);
                graphics.setColor(0);
                graphics.fillRect(0, 0, 240, (8 - animFrame) * 320 / 16);
                graphics.fillRect(0, 320 - (8 - animFrame) * 320 / 16, 240, (8 - animFrame) * 320 / 16);
                if (++animFrame > 8) {
                    gameState = 16;
                    startTimer();
                    return;
                }
                return;

            case 33:
                animFrame = 0;
                gameState = 34;

            case 34:
                if ((keysHeld & 0x20000) != 0) {
                    keysHeld = 0;
                    pendingState = gameState;
                    gameState = 36;
                    pauseTimer();
                    cursor = 0;
                    pauseHandled = false;
                    return;
                }
                drawWorld(graphics);
                graphics.setClip(0, 0, 240, 320);
                graphics.setColor(0);
                graphics.fillRect(0, 160 - animFrame * 320 / 16, 240, animFrame * 320 / 16);
                graphics.fillRect(0, 160, 240, animFrame * 320 / 16);
                if (++animFrame > 10) {
                    if (doorOpen || stage == 3 && goalReached) {
                        if (animationFrames[1] != 0) {
                            gameState = 25;
                            bonusPoints = animationFrames[1];
                            animationFrames[1] = 0;
                            return;
                        }
                        if (stage < 8) {
                            stage++;
                            difficulty = jumpTable[stage];
                            gameState = 14;
                            return;
                        } else {
                            gameState = 5;
                            return;
                        }
                    }
                    if (lifeTimer <= 0) {
                        livesLeft--;
                        if (livesLeft <= 0) {
                            gameState = 35;
                            return;
                        } else {
                            difficulty = jumpTable[stage];
                            gameState = 14;
                            livesLeft = 3;
                            return;
                        }
                    }
                    return;
                }
                return;

            case 35: {
                graphics.setColor(0);
                graphics.fillRect(0, 0, 240, 320);
                graphics.setColor(0xffffff);
                graphics.drawString(headline, 120, 116, Graphics.TOP | Graphics.HCENTER);
                int i = font.getHeight();
                graphics.setColor(0xedba48);
                graphics.fillRect(70, 116 + (i + 4) * (cursor + 1), 100, i);
                graphics.setColor(0xffffff);
                graphics.drawString(secondOption, 120, 116 + (i + 4) * 2, Graphics.TOP | Graphics.HCENTER);
                graphics.drawString(firstOption, 120, 116 + (i + 4), Graphics.TOP | Graphics.HCENTER);
                if ((keysPressed & 1) != 0) {
                    cursor--;
                }
                if ((keysPressed & 2) != 0) {
                    cursor++;
                }
                if (cursor < 0) {
                    cursor = 1;
                }
                if (cursor > 1) {
                    cursor = 0;
                }
                // Confirmation here reads bits of keysHeld, not keysPressed as the other menus do.
                if ((keysHeld & 0x20000) != 0 || (keysHeld & 0x10) != 0) {
                    if (cursor == 1) {
                        gameState = 5;
                        clearTimer();
                        cursor = 0;
                    } else {
                        gameState = 14;
                    }
                    return;
                }
                return;
            }

            case 36: {
                int i = font.getHeight();
                graphics.setColor(0);
                graphics.fillRect(60, 100, 120, i * 6 + 6);
                graphics.setColor(0xff0000);
                graphics.drawRect(60, 100, 120, i * 6 + 6);
                graphics.setColor(0xff0000);
                graphics.fillRect(70, 100 + i + cursor * (i + 2), 100, i - 2);
                graphics.setColor(0xffffff);
                for (int j = 0; j < 4; j++) {
                    String label = pauseItems[j];
                    if (j == 1) {
                        label = label + " " + (musicReady ? soundOnText : soundOffText);
                    }
                    graphics.drawString(label, 120, 100 + i + (i + 2) * j, Graphics.TOP | Graphics.HCENTER);
                }

                if ((keysPressed & 1) != 0) {
                    cursor--;
                }
                if ((keysPressed & 2) != 0) {
                    cursor++;
                }
                if (cursor < 0) {
                    cursor = 3;
                }
                if (cursor > 3) {
                    cursor = 0;
                }
                if ((keysPressed & 0x10) == 0 && (keysPressed & 0x20000) == 0) {
                    return;
                }
                switch (cursor) {
                    case 0:
                        // Resuming returns to the state saved when pausing and clears keysHeld so the
                        // bit that paused is not seen again.
                        gameState = pendingState;
                        resumeTimer();
                        keysHeld = 0;
                        return;

                    case 1:
                        musicReady = !musicReady;
                        if (!musicReady) {
                            stopMusic();
                            return;
                        }
                        break;

                    case 2:
                        gameState = 5;
                        clearTimer();
                        cursor = 0;
                        return;

                    case 3:
                        quitRequested = true;
                        break;

                    default:
                        break;
                }
                return;
            }
        }
    }

	public final void run() {
		Thread.yield();
		this.setFullScreenMode(true);
		gameState = 0;
		while (!quitRequested) {
			repaint();
			this.serviceRepaints();
		}
		stopMusic();
		uMIDlet.instance.notifyDestroyed();
	}

	public final void paint(Graphics g) {
		g.setFont(font);
		updateKeyEdges();
		long frameStart = System.currentTimeMillis();
		renderFrame(g);
		// Hold each frame for at least 50 ms
		while (System.currentTimeMillis() - frameStart < 50L) Thread.yield();
		frameTick = bonusCount;
		if (pauseHandled) updateTimer();
	}

	private static void clearTimer() {
		lastTickMillis = 0;
		bonusCount = 0;
		displayMinutes = 0;
		pauseHandled = false;
	}

	private static void startTimer() {
		lastTickMillis = System.currentTimeMillis();
		bonusCount = 0;
		displayMinutes = 0;
		retryCount = 0;
		extraCount = 0;
		pauseHandled = true;
	}

	private static void pauseTimer() {
		retryCount = bonusCount;
		extraCount = displayMinutes;
		pauseHandled = false;
	}

	private static void resumeTimer() {
		lastTickMillis = System.currentTimeMillis();
		pauseHandled = true;
	}

	private static void updateTimer() {
		long delta = System.currentTimeMillis() - lastTickMillis;
		if (delta < 0) {
			delta = 0;
			lastTickMillis = System.currentTimeMillis();
		}
		bonusCount = (int) (delta / 1000);
		int total = bonusCount + retryCount;
		displayMinutes = extraCount + total / 60;
		bonusCount = total % 60;
	}

	// ═══════════════════════════════════════════════════════════════════════════
	//    Lifecycle
	// ═══════════════════════════════════════════════════════════════════════════
	public final void hideNotify() {
		keysLastFrame = 0;
		keysPressed = 0;
		keysHeld = 0;
		if (gameState != 1) {
			pendingState = gameState;
			byte nextState = (gameState == 16) ? (byte) 36 : gameState;
			if (gameState == 16) {
				pauseTimer();
				cursor = 0;
				pauseHandled = false;
				nextState = 36;
			}
			nextStateAfterIntro = nextState;
		}
		gameState = 1;
		stopMusic();
	}

	public final void showNotify() {
	}

	private static void loadChunk(int i) {
		chunks[i] = new SpriteSet();
		SpriteSet.loadImage(i);
		levelFile = new StringBuffer().append("/").append(i).append(".o").toString();
		try {
			dataStream = new DataInputStream(levelFile.getClass().getResourceAsStream(levelFile));
			chunks[i].read(dataStream);
			dataStream.close();
		} catch (Exception e) {
		}
	}

	private static void unloadChunk(int i) {
		chunks[i] = null;
		SpriteSet.unloadImage(i);
	}

	private static boolean rectsOverlap(int x1, int y1, int w1, int h1,
										int x2, int y2, int w2, int h2) {
		return x1 < x2 + w2 && y1 < y2 + h2 && x2 < x1 + w1 && y2 < y1 + h1;
	}

	// Little-endian 16-bit value
	public static short readShort(DataInputStream dis) {
		byte[] b = new byte[2];
		try {
			for (int i = 0; i < 2; ) {
				b[i] = (byte) dis.read();
				i++;
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		return (short) ((b[0] & 255) + (b[1] & 255) * 256);
	}

	// Little-endian 32-bit value
	private static int readInt(DataInputStream dis) {
		byte[] b = new byte[4];
		try {
			for (int i = 0; i < 4; ) {
				b[i] = (byte) dis.read();
				i++;
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		return (b[0] & 255) + (b[1] & 255) * 256 + (b[2] & 255) * 256 * 256
				+ (b[3] & 255) * 256 * 256 * 256;
	}

	public static final short readShortAt(byte[] data, int offset) {
		short hi = data[offset + 1];
		if (hi < 0) hi = (short) (hi + 256);
		hi = (short) (hi << 8);
		short r = (short) (hi + data[offset]);
		if (data[offset] < 0) r = (short) (r + 256);
		return r;
	}

	private static void clearLevelData() {
		chunkCounts = null;
		spawnX = null;
		spawnY = null;
		entityStates = null;
		levers = null;
		guards = null;
		chests = null;
		bats = null;
		wolves = null;
		actors = null;
		effectFrames = null;
		bugSprites = null;
		chests2 = null;
		bossFrames = null;
		bombSprites = null;
		blocks = null;
		coins = null;
		coinSlots = null;
		arrowFrames = null;
		bosses = null;
		spriteCells = null;
		spriteFrames = null;
		tileMap = null;
	}

	// Level layout: width and height, 16x16 tile cells, optional second tile layer,
	// 8x8 collision bytes, then for each of 50 entity types a count followed by
	// the encoded cell positions of its entities.
	private static int loadMap(DataInputStream dis) throws Exception {
		int read = 0;
		short w = readShort(dis);
		short h = readShort(dis);
		read += 4;
		mapWidth = w;
		mapHeight = h;
		spriteCells = new int[w / 16][h / 16];
		tileMap = new byte[w / 8][h / 8];
		if (audioReady)
			spriteFrames = new int[w / 16][h / 16];
		for (int y = 0; y < h / 16; ) {
			for (int x = 0; x < w / 16; ) {
				spriteCells[x][y] = readInt(dis);
				x++;
				read += 4;
			}
			y++;
		}
		if (audioReady) for (int y = 0; y < h / 16; ) {
			for (int x = 0; x < w / 16; ) {
				spriteFrames[x][y] = readInt(dis);
				x++;
				read += 4;
			}
			y++;
		}
		for (int y = 0; y < h / 8; ) {
			for (int x = 0; x < w / 8; ) {
				tileMap[x][y] = (byte) dis.readUnsignedByte();
				x++;
				read++;
			}
			y++;
		}
		chunkCounts = new byte[50];
		spawnX = new int[50][];
		spawnY = new int[50][];
		entityStates = new int[50][];
		for (int j = 0; j < 50; ) {
			byte count = (byte) dis.readUnsignedByte();
			chunkCounts[j] = count;
			if (count != 0) {
				spawnX[j] = new int[count];
				spawnY[j] = new int[count];
				entityStates[j] = new int[count];
				if (j == 13) levers = new Sprite[chunkCounts[j]];
				if (j == 1) guards = new Sprite[chunkCounts[j]];
				if (j == 14) bats = new Sprite[chunkCounts[j]];
				if (j == 32) {
					System.out.println("wolf");
					wolves = new Sprite[chunkCounts[j]];
				}
				if (j == 30) {
					System.out.println("crusader");
					actors = new Sprite[chunkCounts[j]];
				}
				if (j == 25) bugSprites = new Sprite[chunkCounts[j]];
				if (j == 29) effectFrames = new Sprite[chunkCounts[j]];
				if (j == 33) bosses = new Sprite[chunkCounts[j]];
				if (j == 27) arrowFrames = new Sprite[chunkCounts[j]];
				if (j == 31) chests2 = new Sprite[chunkCounts[j]];
				if (j == 5) chests = new Sprite[chunkCounts[j]];
				if (j == 17) bossFrames = new Sprite[chunkCounts[j]];
				if (j == 19) bombSprites = new Sprite[chunkCounts[j]];
				if (j == 23) blocks = new Sprite[chunkCounts[j]];
				if (j == 16) {
					coins = new Sprite[chunkCounts[j]];
					coinSlots = new int[chunkCounts[j]][2];
				}
				for (int k = 0; k < count; ) {
					int cell = readInt(dis);
					// Cell index in the 8x8 grid, converted to the cell's centre in pixels
					spawnX[j][k] = cell % (mapWidth / 8) * 8 + 4;
					spawnY[j][k] = cell / (mapWidth / 8) * 8 + 4;
					entityStates[j][k] = 1;
					if (j == 9 || j == 7 || j == 13 || j == 11) entityStates[j][k] = 0;
					if (j == 13) {
						levers[k] = new Sprite(2, k);
						levers[k].setAction(0);
					}
					if (j == 18) {
						playerOffsetX = levelStartDir[stage] == 1 ? 40 : 200;
						playerOffsetY = 184;
						cameraX = spawnX[j][k] - playerOffsetX;
						cameraY = spawnY[j][k] - playerOffsetY;
						if (cameraX < 0) {
							playerOffsetX += cameraX;
							cameraX = 0;
						}
						if (cameraX > mapWidth - 240) {
							playerOffsetX += cameraX - (mapWidth - 240);
							cameraX = mapWidth - 240;
						}
						if (cameraY < 0) {
							playerOffsetY += cameraY;
							cameraY = 0;
						}
						if (cameraY > mapHeight - 320) {
							playerOffsetY += cameraY - (mapHeight - 320);
							cameraY = mapHeight - 320;
						}
						if (playerOffsetX < 4) playerOffsetX = 4;
						if (playerOffsetX > 236) playerOffsetX = 236;
					}
					if (j == 1) {
						guards[k] = new Sprite(3, k);
						guards[k].offsetX = spawnX[j][k];
						guards[k].offsetY = spawnY[j][k];
						initEnemy(j, k);
					}
					if (j == 14) {
						bats[k] = new Sprite(13, k);
						bats[k].offsetX = spawnX[j][k];
						bats[k].offsetY = spawnY[j][k];
						bats[k].setAction(0);
						entityStates[j][k] = 0;
						bats[k].cooldown = 10;
						bats[k].direction = 1;
					}
					if (j == 32) {
						wolves[k] = new Sprite(16, k);
						wolves[k].offsetX = spawnX[j][k];
						wolves[k].offsetY = spawnY[j][k];
						wolves[k].setAction(2);
						entityStates[j][k] = 0;
						wolves[k].cooldown = 10;
						wolves[k].direction = 1;
						wolves[k].health = 60;
					}
					if (j == 30) {
						actors[k] = new Sprite(19, k);
						actors[k].offsetX = spawnX[j][k];
						actors[k].offsetY = spawnY[j][k];
						actors[k].setAction(10);
						entityStates[j][k] = 0;
						actors[k].cooldown = 10;
						actors[k].direction = 1;
						actors[k].health = 160;
						initFlyingEnemy(j, k);
					}
					if (j == 25) {
						bugSprites[k] = new Sprite(12, k);
						bugSprites[k].offsetX = spawnX[j][k];
						bugSprites[k].offsetY = spawnY[j][k];
						bugSprites[k].setAction(0);
						entityStates[j][k] = 1;
						bugSprites[k].cooldown = 10;
						bugSprites[k].direction = 0;
					}
					if (j == 29) {
						effectFrames[k] = new Sprite(17, k);
						effectFrames[k].offsetX = spawnX[j][k];
						effectFrames[k].offsetY = spawnY[j][k];
						effectFrames[k].setAction(0);
						entityStates[j][k] = 0;
					}
					if (j == 27) {
						arrowFrames[k] = new Sprite(10, k);
						arrowFrames[k].offsetX = spawnX[j][k];
						arrowFrames[k].offsetY = spawnY[j][k];
						arrowFrames[k].setAction(0);
						entityStates[j][k] = 1;
					}
					if (j == 31) {
						chests2[k] = new Sprite(18, k);
						chests2[k].offsetX = spawnX[j][k];
						chests2[k].offsetY = spawnY[j][k];
						chests2[k].setAction(0);
						entityStates[j][k] = 20;
					}
					if (j == 33) {
						bosses[k] = new Sprite(0, k);
						bosses[k].index = 1;
						bosses[k].offsetX = spawnX[j][k];
						bosses[k].offsetY = spawnY[j][k];
						bosses[k].setAction(1);
						entityStates[j][k] = 3;
						bosses[k].cooldown = 10;
						bosses[k].direction = 1;
						bosses[k].health = 280;
					}
					if (j == 5) {
						chests[k] = new Sprite(3, k);
						chests[k].offsetX = spawnX[j][k];
						chests[k].offsetY = spawnY[j][k];
						initEnemy(j, k);
					}
					if (j == 17) {
						bossFrames[k] = new Sprite(8, k);
						bossFrames[k].setAction(0);
						entityStates[j][k] = 19;
					}
					if (j == 19) {
						bombSprites[k] = new Sprite(5, k);
						bombSprites[k].setAction(0);
						entityStates[j][k] = 0;
					}
					if (j == 23) {
						blocks[k] = new Sprite(9, k);
						blocks[k].setAction(4);
						blocks[k].offsetX = spawnX[j][k];
						blocks[k].offsetY = spawnY[j][k];
						blocks[k].active = false;
						blocks[k].visible = false;
					}
					if (j == 16) {
						coins[k] = new Sprite(9, k);
						coins[k].setAction(7);
						coins[k].offsetX = spawnX[j][k];
						coins[k].offsetY = spawnY[j][k];
						setupSprites(k);
					}
					k++;
				}
			}
			j++;
		}
		return read;
	}

	private void drawMap(Graphics g) {
		g.setClip(0, 0, 240, 320);
		g.setColor(0);
		g.fillRect(0, 0, 240, 320);
		if (stage > 3) {
			if (stage < 6) {
				g.setColor(14993084);
				g.fillRect(0, 0, 240, 320);
				// Stages 0 to 3 keep the black fill.
				g.drawImage(backdrop, 120, 320, Graphics.BOTTOM | Graphics.HCENTER);
			} else {
				g.setColor(7757147);
				g.fillRect(0, 0, 240, 320);
				g.drawImage(backdrop, 0, 320, Graphics.BOTTOM | Graphics.LEFT);
			}
		}
		int cx = cameraX;
		int cy = cameraY;
		tilesPerRow = bgTile.getWidth() / 16;
		int startX = cx / 16;
		int startY = cy / 16;
		int endX = (cx + 240) / 16;
		int endY = (cy + 320) / 16;
		if (startX < 0) startX = 0;
		if (startY < 0) startY = 0;
		if (endX > mapWidth / 16 - 1) endX = mapWidth / 16 - 1;
		if (endY > mapHeight / 16 - 1) endY = mapHeight / 16 - 1;
		int i = 0;
		for (int tx = startX; tx <= endX; ) {
			for (int ty = startY; ty <= endY; ) {
				int transform = 0;
				i = spriteCells[tx][ty];
				if (i != -1) {
					// The high bits of a cell hold its drawRegion transform
					if (i >= 1610612736) {
						transform = 3;
						i -= 1610612736;
					} else if (i >= 1073741824) {
						transform = 2;
						i -= 1073741824;
					} else if (i >= 536870912) {
						transform = 1;
						i -= 536870912;
					}
					int srcX = (i % tilesPerRow) * 16;
					int srcY = (i / tilesPerRow) * 16;
					int imgW = bgTile.getWidth();
					bgTile.getHeight();
					g.setClip(tx * 16 - cx, ty * 16 - cy, 16, 16);
					if (transform == 0) {
						g.drawImage(bgTile, tx * 16 - cx - srcX, ty * 16 - cy - srcY, 0);
					} else if (transform != 2) {
						g.drawRegion(bgTile, srcX, srcY, 16, 16, transform, tx * 16 - cx, ty * 16 - cy, 0);
					} else if (flipSupported) {
						// The x offset reflects srcX across imgW, which needs imgEnemy to be as
						// wide as bgTile.
						g.drawImage(imgEnemy, tx * 16 - cx + 16 - imgW + srcX, ty * 16 - cy - srcY, 0);
					} else {
						g.drawRegion(bgTile, srcX, srcY, 16, 16, transform, tx * 16 - cx, ty * 16 - cy, 0);
					}
				}
				ty++;
			}
			tx++;
		}
	}

	private static int getCollision(int pixelX, int pixelY) {
		int tx = pixelX / 8;
		int ty = pixelY / 8;
		if (tx <= 0 || tx >= mapWidth / 8) return -2;
		if (ty <= 0 || ty >= mapHeight / 8) return -2;
		return tileMap[tx][ty];
	}

    // Advances every enemy group by one frame: patrol, chase the player when in sight, attack when close.
    private void updateEnemies() {
        int doorCount = (guards != null) ? guards.length : 0;
        if (doorCount > 0) {
            for (int i = 0; i < doorCount; i++) {
                // Per-guard state in entityStates[1]: 0 patrol, 6 wait, 3 chase, 4 attack.
                if (entityStates[1][i] == 0) {
                    int chaseTriggered = 0;
                    // Sight test for an enemy facing right (direction 0). The player, at world
                    // position playerOffsetX + cameraX, must be to its right, under 80 px away,
                    // and within 10 px of offsetY + 18. Example: a guard at (100, 50) sees a player
                    // at (150, 70), since 50 < 80 and |70 - 68| = 2 < 10.
                    if (guards[i].direction == 0 && playerOffsetX + cameraX > guards[i].offsetX && playerOffsetX + cameraX - guards[i].offsetX < 80
                                    && Math.abs((playerOffsetY + cameraY) - (guards[i].offsetY + 18)) < 10 && !hidden && !frozen && !disguised) {
                        guards[i].cooldown = 20;
                        entityStates[1][i] = 3;
                        chaseTriggered = 1;
                        bonusActive = true;
                        // resetSpawnTimers runs only when difficulty is exactly 2 at the moment of
                        // sighting.
                        if (difficulty == 2) {
                            resetSpawnTimers();
                        }
                    }
                    // Mirror of the test above for direction 1, which faces left, so the player must
                    // be to the left.
                    if (guards[i].direction == 1 && playerOffsetX + cameraX < guards[i].offsetX && guards[i].offsetX - (playerOffsetX + cameraX) < 80
                                    && Math.abs((playerOffsetY + cameraY) - (guards[i].offsetY + 18)) < 10 && !hidden && !frozen && !disguised) {
                        guards[i].cooldown = 20;
                        entityStates[1][i] = 3;
                        chaseTriggered = 1;
                        bonusActive = true;
                        if (difficulty == 2) {
                            resetSpawnTimers();
                        }
                    }
                    // chaseTriggered stops the patrol step in the frame a chase begins. Without
                    // it, the fresh cooldown of 20, which is even, would still let the guard move 4
                    // px.
                    if (guards[i].cooldown % 2 == 0 && chaseTriggered == 0) {
                        if (guards[i].direction == 0) {
                            if (isHazard((guards[i].offsetX - cameraX) + 4, (guards[i].offsetY - cameraY) + 16)) {
                                guards[i].offsetX += 4;
                            }
                        } else if (guards[i].direction == 1 && isHazard((guards[i].offsetX - cameraX) - 4, (guards[i].offsetY - cameraY) + 16)) {
                            guards[i].offsetX -= 4;
                        }
                    }
                    if (guards[i].cooldown == 0) {
                        if (guards[i].direction == 0) {
                            guards[i].direction = 1;
                            guards[i].setAction(2);
                        } else if (guards[i].direction == 1) {
                            guards[i].direction = 0;
                            guards[i].setAction(3);
                        }
                        guards[i].cooldown = 100;
                    }
                } else if (entityStates[1][i] == 6) {
                    if (guards[i].direction == 0 && playerOffsetX + cameraX > guards[i].offsetX && playerOffsetX + cameraX - guards[i].offsetX < 80
                                    && Math.abs((playerOffsetY + cameraY) - (guards[i].offsetY + 18)) < 10 && !hidden && !frozen && !disguised) {
                        guards[i].cooldown = 20;
                        entityStates[1][i] = 3;
                        fadeOut = true;
                        bonusActive = true;
                        if (difficulty == 2) {
                            resetSpawnTimers();
                        }
                    }
                    if (guards[i].direction == 1 && playerOffsetX + cameraX < guards[i].offsetX && guards[i].offsetX - (playerOffsetX + cameraX) < 80
                                    && Math.abs((playerOffsetY + cameraY) - (guards[i].offsetY + 18)) < 10 && !hidden && !frozen && !disguised) {
                        guards[i].cooldown = 20;
                        entityStates[1][i] = 3;
                        fadeOut = true;
                        bonusActive = true;
                        if (difficulty == 2) {
                            resetSpawnTimers();
                        }
                    }
                } else if (entityStates[1][i] == 3) {
                    if (guards[i].cooldown == 0) {
                        entityStates[1][i] = 0;
                        fadeOut = false;
                        bonusActive = false;
                    } else {
                        bonusActive = true;
                    }
                    if (playerOffsetX + cameraX < guards[i].offsetX) {
                        guards[i].direction = 1;
                        if (guards[i].state != 2) {
                            guards[i].setAction(2);
                        }
                    } else {
                        guards[i].direction = 0;
                        if (guards[i].state != 3) {
                            guards[i].setAction(3);
                        }
                    }
                    // Closes in by 8 px only while at least 25 px away, so the guard stops at
                    // striking distance rather than walking through the player.
                    if (guards[i].direction == 0 && playerOffsetX + cameraX - guards[i].offsetX >= 25) {
                        if (isHazard((guards[i].offsetX - cameraX) + 4, (guards[i].offsetY - cameraY) + 16)) {
                            guards[i].offsetX += 8;
                        }
                    } else if (guards[i].direction == 1 && guards[i].offsetX - (playerOffsetX + cameraX) >= 25 && isHazard((guards[i].offsetX - cameraX) - 4, (guards[i].offsetY - cameraY) + 16)) {
                        guards[i].offsetX -= 8;
                    }
                    if (guards[i].direction == 0 && playerOffsetX + cameraX > guards[i].offsetX && playerOffsetX + cameraX - guards[i].offsetX < 25 && !hidden
                                    && !frozen && !disguised) {
                        guards[i].cooldown = 0;
                        entityStates[1][i] = 4;
                    }
                    if (guards[i].direction == 1 && playerOffsetX + cameraX < guards[i].offsetX && guards[i].offsetX - (playerOffsetX + cameraX) < 25 && !hidden
                                    && !frozen && !disguised) {
                        guards[i].cooldown = 0;
                        entityStates[1][i] = 4;
                    }
                } else if (entityStates[1][i] == 4) {
                    if (Math.abs(guards[i].offsetX - (playerOffsetX + cameraX)) > 25) {
                        guards[i].cooldown = 20;
                        entityStates[1][i] = 3;
                        bonusActive = true;
                    }
                    if (guards[i].cooldown == 0) {
                        if (guards[i].direction == 1) {
                            guards[i].setAction(0);
                        } else {
                            guards[i].setAction(1);
                        }
                        handleEnemyContact(1, i);
                        guards[i].cooldown = 30;
                    }
                }
            }
        }

        // Chests use the same state numbers as guards, with their own actions 12 to 15.
        int chestCount = (chests != null) ? chests.length : 0;
        if (chestCount > 0) {
            for (int i = 0; i < chestCount; i++) {
                if (entityStates[5][i] == 0) {
                    if (chests[i].direction == 0 && playerOffsetX + cameraX > chests[i].offsetX && playerOffsetX + cameraX - chests[i].offsetX < 80
                                    && Math.abs((playerOffsetY + cameraY) - (chests[i].offsetY + 18)) < 10 && !hidden && !frozen && !disguised) {
                        chests[i].cooldown = 20;
                        entityStates[5][i] = 3;
                        bonusActive = true;
                    }
                    if (chests[i].direction == 1 && playerOffsetX + cameraX < chests[i].offsetX && chests[i].offsetX - (playerOffsetX + cameraX) < 80
                                    && Math.abs((playerOffsetY + cameraY) - (chests[i].offsetY + 18)) < 10 && !hidden && !frozen && !disguised) {
                        chests[i].cooldown = 20;
                        entityStates[5][i] = 3;
                        bonusActive = true;
                    }
                    if (chests[i].cooldown % 2 == 0) {
                        if (chests[i].direction == 0) {
                            if (isHazard((chests[i].offsetX - cameraX) + 4, (chests[i].offsetY - cameraY) + 16)) {
                                chests[i].offsetX += 4;
                            }
                        } else if (chests[i].direction == 1 && isHazard((chests[i].offsetX - cameraX) - 4, (chests[i].offsetY - cameraY) + 16)) {
                            chests[i].offsetX -= 4;
                        }
                    }
                    if (chests[i].cooldown == 0) {
                        if (chests[i].direction == 0) {
                            chests[i].direction = 1;
                            chests[i].setAction(12);
                        } else if (chests[i].direction == 1) {
                            chests[i].direction = 0;
                            chests[i].setAction(13);
                        }
                        chests[i].cooldown = 100;
                    }
                } else if (entityStates[5][i] == 6) {
                    if (chests[i].direction == 0 && playerOffsetX + cameraX > chests[i].offsetX && playerOffsetX + cameraX - chests[i].offsetX < 80
                                    && Math.abs((playerOffsetY + cameraY) - (chests[i].offsetY + 18)) < 10 && !hidden && !frozen && !disguised) {
                        chests[i].cooldown = 20;
                        entityStates[5][i] = 3;
                        fadeOut = true;
                        bonusActive = true;
                        if (difficulty == 2) {
                            resetSpawnTimers();
                        }
                    }
                    if (chests[i].direction == 1 && playerOffsetX + cameraX < chests[i].offsetX && chests[i].offsetX - (playerOffsetX + cameraX) < 80
                                    && Math.abs((playerOffsetY + cameraY) - (chests[i].offsetY + 18)) < 10 && !hidden && !frozen && !disguised) {
                        chests[i].cooldown = 20;
                        entityStates[5][i] = 3;
                        fadeOut = true;
                        bonusActive = true;
                        if (difficulty == 2) {
                            resetSpawnTimers();
                        }
                    }
                } else if (entityStates[5][i] == 3) {
                    if (chests[i].cooldown == 0) {
                        entityStates[5][i] = 0;
                        fadeOut = false;
                        bonusActive = false;
                    } else {
                        bonusActive = true;
                    }
                    if (playerOffsetX + cameraX < chests[i].offsetX) {
                        chests[i].direction = 1;
                        if (chests[i].state != 12) {
                            chests[i].setAction(12);
                        }
                    } else {
                        chests[i].direction = 0;
                        if (chests[i].state != 13) {
                            chests[i].setAction(13);
                        }
                    }
                    if (chests[i].direction == 0) {
                        if (isHazard((chests[i].offsetX - cameraX) + 4, (chests[i].offsetY - cameraY) + 16)) {
                            chests[i].offsetX += 8;
                        }
                    } else if (chests[i].direction == 1 && isHazard((chests[i].offsetX - cameraX) - 4, (chests[i].offsetY - cameraY) + 16)) {
                        chests[i].offsetX -= 8;
                    }
                    if (chests[i].direction == 0 && playerOffsetX + cameraX > chests[i].offsetX && playerOffsetX + cameraX - chests[i].offsetX < 25 && !hidden
                                    && !frozen && !disguised) {
                        chests[i].cooldown = 0;
                        entityStates[5][i] = 4;
                    }
                    if (chests[i].direction == 1 && playerOffsetX + cameraX < chests[i].offsetX && chests[i].offsetX - (playerOffsetX + cameraX) < 25 && !hidden
                                    && !frozen && !disguised) {
                        chests[i].cooldown = 0;
                        entityStates[5][i] = 4;
                    }
                } else if (entityStates[5][i] == 4) {
                    if (Math.abs(chests[i].offsetX - (playerOffsetX + cameraX)) > 25) {
                        chests[i].cooldown = 20;
                        entityStates[5][i] = 3;
                    }
                    if (chests[i].cooldown == 0) {
                        if (chests[i].direction == 1) {
                            chests[i].setAction(14);
                        } else {
                            chests[i].setAction(15);
                        }
                        handleEnemyContact(5, i);
                        chests[i].cooldown = 30;
                    }
                }
            }
        }

        // Actors follow the guard rules, with patrol actions 10 and 11 and chase actions 4 and 5.
        int actorCount = (actors != null) ? actors.length : 0;
        if (actorCount > 0) {
            for (int i = 0; i < actorCount; i++) {
                if (entityStates[30][i] == 0) {
                    int chaseTriggered = 0;
                    if (actors[i].direction == 0 && playerOffsetX + cameraX > actors[i].offsetX && playerOffsetX + cameraX - actors[i].offsetX < 80
                                    && Math.abs((playerOffsetY + cameraY) - (actors[i].offsetY + 18)) < 10 && !hidden && !frozen && !disguised) {
                        actors[i].cooldown = 20;
                        entityStates[30][i] = 3;
                        chaseTriggered = 1;
                        bonusActive = true;
                        if (difficulty == 2) {
                            resetSpawnTimers();
                        }
                    }
                    if (actors[i].direction == 1 && playerOffsetX + cameraX < actors[i].offsetX && actors[i].offsetX - (playerOffsetX + cameraX) < 80
                                    && Math.abs((playerOffsetY + cameraY) - (actors[i].offsetY + 18)) < 10 && !hidden && !frozen && !disguised) {
                        actors[i].cooldown = 20;
                        entityStates[30][i] = 3;
                        chaseTriggered = 1;
                        bonusActive = true;
                        if (difficulty == 2) {
                            resetSpawnTimers();
                        }
                    }
                    if (actors[i].cooldown % 2 == 0 && chaseTriggered == 0) {
                        if (actors[i].direction == 0) {
                            if (isHazard((actors[i].offsetX - cameraX) + 4, (actors[i].offsetY - cameraY) + 16)) {
                                actors[i].offsetX += 4;
                            }
                        } else if (actors[i].direction == 1 && isHazard((actors[i].offsetX - cameraX) - 4, (actors[i].offsetY - cameraY) + 16)) {
                            actors[i].offsetX -= 4;
                        }
                    }
                    if (actors[i].cooldown == 0) {
                        if (actors[i].direction == 0) {
                            actors[i].direction = 1;
                            actors[i].setAction(10);
                        } else if (actors[i].direction == 1) {
                            actors[i].direction = 0;
                            actors[i].setAction(11);
                        }
                        actors[i].cooldown = 100;
                    }
                } else if (entityStates[30][i] == 6) {
                    if (actors[i].direction == 0 && playerOffsetX + cameraX > actors[i].offsetX && playerOffsetX + cameraX - actors[i].offsetX < 80
                                    && Math.abs((playerOffsetY + cameraY) - (actors[i].offsetY + 18)) < 10 && !hidden && !frozen && !disguised) {
                        actors[i].cooldown = 20;
                        entityStates[30][i] = 3;
                        fadeOut = true;
                        bonusActive = true;
                        if (difficulty == 2) {
                            resetSpawnTimers();
                        }
                    }
                    if (actors[i].direction == 1 && playerOffsetX + cameraX < actors[i].offsetX && actors[i].offsetX - (playerOffsetX + cameraX) < 80
                                    && Math.abs((playerOffsetY + cameraY) - (actors[i].offsetY + 18)) < 10 && !hidden && !frozen && !disguised) {
                        actors[i].cooldown = 20;
                        entityStates[30][i] = 3;
                        fadeOut = true;
                        bonusActive = true;
                        if (difficulty == 2) {
                            resetSpawnTimers();
                        }
                    }
                } else if (entityStates[30][i] == 3) {
                    if (actors[i].cooldown == 0) {
                        entityStates[30][i] = 0;
                        fadeOut = false;
                        bonusActive = false;
                    } else {
                        bonusActive = true;
                    }
                    if (playerOffsetX + cameraX < actors[i].offsetX) {
                        actors[i].direction = 1;
                        if (actors[i].state != 4) {
                            actors[i].setAction(4);
                        }
                    } else {
                        actors[i].direction = 0;
                        if (actors[i].state != 5) {
                            actors[i].setAction(5);
                        }
                    }
                    if (actors[i].direction == 0 && playerOffsetX + cameraX - actors[i].offsetX >= 25) {
                        if (isHazard((actors[i].offsetX - cameraX) + 4, (actors[i].offsetY - cameraY) + 16)) {
                            actors[i].offsetX += 8;
                        }
                    } else if (actors[i].direction == 1 && actors[i].offsetX - (playerOffsetX + cameraX) >= 25 && isHazard((actors[i].offsetX - cameraX) - 4, (actors[i].offsetY - cameraY) + 16)) {
                        actors[i].offsetX -= 8;
                    }
                    if (actors[i].direction == 0 && playerOffsetX + cameraX > actors[i].offsetX && playerOffsetX + cameraX - actors[i].offsetX < 25 && !hidden
                                    && !frozen && !disguised) {
                        actors[i].cooldown = 0;
                        entityStates[30][i] = 4;
                    }
                    if (actors[i].direction == 1 && playerOffsetX + cameraX < actors[i].offsetX && actors[i].offsetX - (playerOffsetX + cameraX) < 25 && !hidden
                                    && !frozen && !disguised) {
                        actors[i].cooldown = 0;
                        entityStates[30][i] = 4;
                    }
                } else if (entityStates[30][i] == 4) {
                    if (Math.abs(actors[i].offsetX - (playerOffsetX + cameraX)) > 25) {
                        actors[i].cooldown = 20;
                        entityStates[30][i] = 3;
                        bonusActive = true;
                    }
                    if (actors[i].cooldown == 0) {
                        if (actors[i].direction == 1) {
                            actors[i].setAction(0);
                        } else {
                            actors[i].setAction(1);
                        }
                        handleEnemyContact(30, i);
                        actors[i].cooldown = 30;
                    }
                }
            }
        }

        int bossCount = (bosses != null) ? bosses.length : 0;
        if (bossCount > 0) {
            for (int i = 0; i < bossCount; i++) {
                if (entityStates[33][i] == 0) {
                    if (bosses[i].direction == 0 && playerOffsetX + cameraX > bosses[i].offsetX && playerOffsetX + cameraX - bosses[i].offsetX < 2000 && !hidden
                                    && !frozen && !disguised) {
                        bosses[i].cooldown = 20;
                        entityStates[33][i] = 3;
                        bonusActive = true;
                    }
                    if (bosses[i].direction == 1 && playerOffsetX + cameraX < bosses[i].offsetX && bosses[i].offsetX - (playerOffsetX + cameraX) < 2000 && !hidden
                                    && !frozen && !disguised) {
                        bosses[i].cooldown = 20;
                        entityStates[33][i] = 3;
                        bonusActive = true;
                    }
                    if (bosses[i].cooldown % 2 == 0) {
                        if (bosses[i].direction == 0) {
                            if (isHazard((bosses[i].offsetX - cameraX) + 4, (bosses[i].offsetY - cameraY) + 16)) {
                                bosses[i].offsetX += 4;
                            }
                        } else if (bosses[i].direction == 1 && isHazard((bosses[i].offsetX - cameraX) - 4, (bosses[i].offsetY - cameraY) + 16)) {
                            bosses[i].offsetX -= 4;
                        }
                    }
                    if (bosses[i].cooldown == 0) {
                        if (bosses[i].direction == 0) {
                            bosses[i].direction = 1;
                            bosses[i].setAction(1);
                        } else if (bosses[i].direction == 1) {
                            bosses[i].direction = 0;
                            bosses[i].setAction(0);
                        }
                        bosses[i].cooldown = 100;
                    }
                } else if (entityStates[33][i] == 6) {
                    if (bosses[i].direction == 0 && playerOffsetX + cameraX > bosses[i].offsetX && playerOffsetX + cameraX - bosses[i].offsetX < 80
                                    && Math.abs((playerOffsetY + cameraY) - (bosses[i].offsetY + 18)) < 10 && !hidden && !frozen && !disguised) {
                        bosses[i].cooldown = 20;
                        entityStates[33][i] = 3;
                        fadeOut = true;
                        bonusActive = true;
                    }
                    if (bosses[i].direction == 1 && playerOffsetX + cameraX < bosses[i].offsetX && bosses[i].offsetX - (playerOffsetX + cameraX) < 80
                                    && Math.abs((playerOffsetY + cameraY) - (bosses[i].offsetY + 18)) < 10 && !hidden && !frozen && !disguised) {
                        bosses[i].cooldown = 20;
                        entityStates[33][i] = 3;
                        fadeOut = true;
                        bonusActive = true;
                    }
                } else if (entityStates[33][i] == 3) {
                    if (bosses[i].cooldown == 0) {
                        entityStates[33][i] = 0;
                        fadeOut = false;
                        bonusActive = false;
                    } else {
                        bonusActive = true;
                    }
                    if (playerOffsetX + cameraX < bosses[i].offsetX) {
                        bosses[i].direction = 1;
                        bosses[i].setAction(1);
                    } else {
                        bosses[i].direction = 0;
                        bosses[i].setAction(0);
                    }
                    if (bosses[i].direction == 0) {
                        if (isHazard((bosses[i].offsetX - cameraX) + 12, (bosses[i].offsetY - cameraY) + 16)) {
                            bosses[i].offsetX += 12;
                        }
                    } else if (bosses[i].direction == 1 && isHazard((bosses[i].offsetX - cameraX) - 12, (bosses[i].offsetY - cameraY) + 16)) {
                        bosses[i].offsetX -= 12;
                    }
                    if (bosses[i].direction == 0 && playerOffsetX + cameraX > bosses[i].offsetX && playerOffsetX + cameraX - bosses[i].offsetX < 20 && !hidden
                                    && !frozen && !disguised) {
                        bosses[i].cooldown = 0;
                        entityStates[33][i] = 4;
                    }
                    if (bosses[i].direction == 1 && playerOffsetX + cameraX < bosses[i].offsetX && bosses[i].offsetX - (playerOffsetX + cameraX) < 20 && !hidden
                                    && !frozen && !disguised) {
                        bosses[i].cooldown = 0;
                        entityStates[33][i] = 4;
                    }
                } else {
                    if (entityStates[33][i] == 4) {
                        if (Math.abs(bosses[i].offsetX - (playerOffsetX + cameraX)) > 20) {
                            bosses[i].cooldown = 36;
                            entityStates[33][i] = 3;
                        }
                        if (bosses[i].cooldown == 0) {
                            if (bosses[i].direction == 1) {
                                bosses[i].setAction(37);
                            } else {
                                bosses[i].setAction(36);
                            }
                            handleEnemyContact(33, i);
                            bosses[i].cooldown = 30;
                        }
                        continue;
                    }
                    if (entityStates[33][i] == 10) {
                        if (bosses[i].cooldown % 2 == 0) {
                            if (bosses[i].direction == 0) {
                                if (isHazard((bosses[i].offsetX - cameraX) + 10, (bosses[i].offsetY - cameraY) + 16)) {
                                    bosses[i].offsetX += 10;
                                }
                            } else if (bosses[i].direction == 1 && isHazard((bosses[i].offsetX - cameraX) - 10, (bosses[i].offsetY - cameraY) + 16)) {
                                bosses[i].offsetX -= 10;
                            }
                        }
                        if (bosses[i].cooldown == 0) {
                            bosses[i].cooldown = 30;
                            // Math.abs of Integer.MIN_VALUE stays negative, but that value is
                            // even, so the remainder is still 0. The new direction is therefore always
                            // 0 or 1.
                            bosses[i].direction = Math.abs(random.nextInt()) % 2;
                            // The action follows the player's side, not the random direction just
                            // chosen.
                            if (playerOffsetX + cameraX > bosses[i].offsetX) {
                                bosses[i].setAction(1);
                            } else {
                                bosses[i].setAction(0);
                            }
                            if (facing == 1 && playerOffsetX + cameraX < bosses[i].offsetX) {
                                entityStates[33][i] = 3;
                            }
                            if (facing != 0 || playerOffsetX + cameraX <= bosses[i].offsetX) {
                                continue;
                            }
                            entityStates[33][i] = 3;
                            continue;
                        }
                    }
                }
            }
        }

        int wolfCount = (wolves != null) ? wolves.length : 0;
        if (wolfCount > 0) {
            for (int i = 0; i < wolfCount; i++) {
                if (entityStates[32][i] == 0) {
                    if (wolves[i].direction == 0 && playerOffsetX + cameraX > wolves[i].offsetX && playerOffsetX + cameraX - wolves[i].offsetX < 100
                                    && Math.abs((playerOffsetY + cameraY) - (wolves[i].offsetY + 18)) < 100 && !hidden && !frozen && !disguised) {
                        wolves[i].cooldown = 60;
                        entityStates[32][i] = 3;
                    }
                    if (wolves[i].direction == 1 && playerOffsetX + cameraX < wolves[i].offsetX && wolves[i].offsetX - (playerOffsetX + cameraX) < 100
                                    && Math.abs((playerOffsetY + cameraY) - (wolves[i].offsetY + 18)) < 100 && !hidden && !frozen && !disguised) {
                        wolves[i].cooldown = 60;
                        entityStates[32][i] = 3;
                    }
                    if (wolves[i].cooldown % 2 == 0) {
                        if (wolves[i].direction == 0) {
                            wolves[i].offsetX += 7;
                        } else if (wolves[i].direction == 1) {
                            wolves[i].offsetX -= 7;
                        }
                    }
                    if (wolves[i].cooldown == 0) {
                        if (wolves[i].direction == 0) {
                            wolves[i].direction = 1;
                            wolves[i].setAction(0);
                        } else if (wolves[i].direction == 1) {
                            wolves[i].direction = 0;
                            wolves[i].setAction(1);
                        }
                        wolves[i].cooldown = 20;
                    }
                } else if (entityStates[32][i] == 3) {
                    if (wolves[i].cooldown == 0) {
                        entityStates[32][i] = 0;
                        bonusActive = false;
                    } else {
                        bonusActive = true;
                    }
                    if (playerOffsetX + cameraX < wolves[i].offsetX) {
                        wolves[i].direction = 1;
                        if (wolves[i].state != 0) {
                            wolves[i].setAction(0);
                        }
                    } else {
                        wolves[i].direction = 0;
                        if (wolves[i].state != 1) {
                            wolves[i].setAction(1);
                        }
                    }
                    if (wolves[i].direction == 0) {
                        if (isHazard((wolves[i].offsetX - cameraX) + 4, (wolves[i].offsetY - cameraY) + 16)) {
                            wolves[i].offsetX += 9;
                        }
                    } else if (wolves[i].direction == 1 && isHazard((wolves[i].offsetX - cameraX) - 4, (wolves[i].offsetY - cameraY) + 16)) {
                        wolves[i].offsetX -= 9;
                    }
                    if (wolves[i].direction == 0 && playerOffsetX + cameraX > wolves[i].offsetX && playerOffsetX + cameraX - wolves[i].offsetX < attackRange && !hidden
                                    && !frozen && !disguised) {
                        wolves[i].cooldown = 0;
                        entityStates[32][i] = 4;
                    }
                    if (wolves[i].direction == 1 && playerOffsetX + cameraX < wolves[i].offsetX && wolves[i].offsetX - (playerOffsetX + cameraX) < attackRange && !hidden
                                    && !frozen && !disguised) {
                        wolves[i].cooldown = 0;
                        entityStates[32][i] = 4;
                    }
                } else if (entityStates[32][i] == 4) {
                    if (Math.abs(wolves[i].offsetX - (playerOffsetX + cameraX)) > attackRange) {
                        wolves[i].cooldown = 20;
                        entityStates[32][i] = 3;
                    }
                    if (wolves[i].cooldown == 0) {
                        if (wolves[i].direction == 1) {
                            wolves[i].setAction(2);
                        } else {
                            wolves[i].setAction(3);
                        }
                        handleEnemyContact(32, i);
                        wolves[i].cooldown = 30;
                    }
                }
            }
        }

        int batCount = (bats != null) ? bats.length : 0;
        if (batCount > 0) {
            for (int i = 0; i < batCount; i++) {
                if (entityStates[14][i] == 0) {
                    if (bats[i].direction == 0 && playerOffsetX + cameraX > bats[i].offsetX && playerOffsetX + cameraX - bats[i].offsetX < 50
                                    && Math.abs((playerOffsetY + cameraY) - (bats[i].offsetY + 18)) < 100 && !hidden && !frozen && !disguised) {
                        bats[i].cooldown = 60;
                        entityStates[14][i] = 3;
                    }
                    if (bats[i].direction == 1 && playerOffsetX + cameraX < bats[i].offsetX && bats[i].offsetX - (playerOffsetX + cameraX) < 50
                                    && Math.abs((playerOffsetY + cameraY) - (bats[i].offsetY + 18)) < 100 && !hidden && !frozen && !disguised) {
                        bats[i].cooldown = 60;
                        entityStates[14][i] = 3;
                    }
                    if (bats[i].cooldown % 2 == 0) {
                        if (bats[i].direction == 0) {
                            bats[i].offsetX += 6;
                        } else if (bats[i].direction == 1) {
                            bats[i].offsetX -= 6;
                        }
                    }
                    if (bats[i].cooldown == 0) {
                        if (bats[i].direction == 0) {
                            bats[i].direction = 1;
                            bats[i].setAction(0);
                        } else if (bats[i].direction == 1) {
                            bats[i].direction = 0;
                            bats[i].setAction(1);
                        }
                        bats[i].cooldown = 20;
                    }
                } else if (entityStates[14][i] == 3) {
                    if (Math.abs((playerOffsetY + cameraY) - (bats[i].offsetY + 36)) > 3) {
                        if (playerOffsetY + cameraY > bats[i].offsetY + 36) {
                            bats[i].offsetY += 3;
                        } else {
                            bats[i].offsetY -= 3;
                        }
                    }
                    if (bats[i].cooldown % 2 == 0) {
                        if (bats[i].direction == 0) {
                            bats[i].offsetX += 5;
                            handleEnemyContact(14, i);
                        } else if (bats[i].direction == 1) {
                            bats[i].offsetX -= 5;
                            handleEnemyContact(14, i);
                        }
                    }
                    if (playerOffsetX + cameraX > bats[i].offsetX && playerOffsetX + cameraX - bats[i].offsetX > 60) {
                        bats[i].direction = 0;
                        if (bats[i].state != 1) {
                            bats[i].setAction(1);
                        }
                    } else if (playerOffsetX + cameraX < bats[i].offsetX && bats[i].offsetX - (playerOffsetX + cameraX) > 60) {
                        bats[i].direction = 1;
                        if (bats[i].state != 0) {
                            bats[i].setAction(0);
                        }
                    }
                    if (bats[i].cooldown == 0) {
                        if (bats[i].direction == 0) {
                            bats[i].direction = 1;
                            bats[i].setAction(0);
                        } else if (bats[i].direction == 1) {
                            bats[i].direction = 0;
                            bats[i].setAction(1);
                        }
                        bats[i].cooldown = 60;
                    }
                }
            }
        }

        int bugCount = (bugSprites != null) ? bugSprites.length : 0;
        if (bugCount > 0) {
            for (int i = 0; i < bugCount; i++) {
                if (bugSprites[i].cooldown % 2 == 0) {
                    if (bugSprites[i].direction == 0) {
                        bugSprites[i].offsetX += Math.abs(random.nextInt()) % 2;
                    } else if (bugSprites[i].direction == 1) {
                        bugSprites[i].offsetX -= Math.abs(random.nextInt()) % 2;
                    }
                    if (bugSprites[i].cooldown == 0) {
                        if (bugSprites[i].direction == 0) {
                            bugSprites[i].direction = 1;
                            bugSprites[i].setAction(1);
                        } else if (bugSprites[i].direction == 1) {
                            bugSprites[i].direction = 0;
                            bugSprites[i].setAction(0);
                        }
                        bugSprites[i].cooldown = 30 + (random.nextInt() % 10);
                    }
                }
            }
        }

        int effectCount = (effectFrames != null) ? effectFrames.length : 0;
        if (effectCount > 0) {
            for (int i = 0; i < effectCount; i++) {
                if (entityStates[29][i] == 0) {
                    if (stage == 7 || stage == 8) {
                        effectFrames[i].setAction(2);
                        entityStates[29][i] = 8;
                    }
                } else if (entityStates[29][i] == 8) {
                    effectFrames[i].offsetY += 5;
                    checkAttackHits(i);
                    if (effectFrames[i].offsetY > mapHeight) {
                        entityStates[29][i] = 19;
                        effectFrames[i].cooldown = 80;
                    }
                } else if (entityStates[29][i] == 19 && effectFrames[i].cooldown == 0) {
                    effectFrames[i].offsetX = spawnX[29][i];
                    effectFrames[i].offsetY = spawnY[29][i];
                    effectFrames[i].setAction(0);
                    entityStates[29][i] = 0;
                }
            }
        }
    }

  /**
   * Puts every guard (type 1) and chest (type 5) into state 3 with a cooldown of 2000. entityStates[1]
   * and [5] need at least as many entries as the sprite arrays; null or empty arrays are skipped.
   */
  private static void resetSpawnTimers() {
    int i = 0;
    int k = 0;

    i = 0;
    if (guards != null) i = guards.length;
    if (i > 0) {
      for (k = 0; k < i; k++) {
        entityStates[1][k] = 3;
        guards[k].cooldown = 2000;
      }
    }
    i = 0;
    if (chests != null) i = chests.length;
    if (i > 0) {
      for (k = 0; k < i; k++) {
        entityStates[5][k] = 3;
        chests[k].cooldown = 2000;
      }
    }
  }

  private void drawEntities(Graphics g) {
    int k = 0;
    int i = 0;
    int m = 0;

    // Types run from 0 to 49, so chunkCounts and the first index of spawnX, spawnY and
    // entityStates must cover 50 types.
    for (k = 0; k < 50; k++) {
      if ((i = chunkCounts[k]) > 0) for (m = 0; m < i; m++) {
          int x = spawnX[k][m];
          int y = spawnY[k][m];
          // For these types the position comes from the sprite offset rather than spawnX/spawnY.
          if (k == 1) {
            x = guards[m].offsetX;
            y = guards[m].offsetY;
          }
          if (k == 33) {
            x = bosses[m].offsetX;
            y = bosses[m].offsetY;
          }
          if (k == 14) {
            x = bats[m].offsetX;
            y = bats[m].offsetY;
          }
          if (k == 32) {
            x = wolves[m].offsetX;
            y = wolves[m].offsetY;
          }
          if (k == 30) {
            x = actors[m].offsetX;
            y = actors[m].offsetY;
          }
          if (k == 5) {
            x = chests[m].offsetX;
            y = chests[m].offsetY;
          }
          if (k == 29) {
            x = effectFrames[m].offsetX;
            y = effectFrames[m].offsetY;
          }
          if (k == 16) {
            x = coins[m].offsetX;
            y = coins[m].offsetY;
          }

          // type 15 is only culled horizontally
          if ((entityStates[k][m] != 19) && ((k != 15) ? ((x >= cameraX - 20) && (x <= cameraX + 240 + 20) && (y >= cameraY - 20) && (y <= cameraY + 320 + 20)) : ((x >= cameraX - 20) && (x <= cameraX + 240 + 20)))) drawEntity(k, m, x, y, g);
        }
    }
    // guards and chests are drawn again on top of the other entities
    if ((i = chunkCounts[1]) > 0) {
      for (m = 0; m < i; m++) {
        int x = guards[m].offsetX;
        int y = guards[m].offsetY;
        if ((entityStates[1][m] != 19) && (x >= cameraX - 20) && (x <= cameraX + 240 + 20) && (y >= cameraY - 20) && (y <= cameraY + 320 + 20)) drawEntity(1, m, x, y, g);
      }
    }
    if ((i = chunkCounts[5]) > 0)
      for (m = 0; m < i; m++) {
        int x = chests[m].offsetX;
        int y = chests[m].offsetY;
        if ((entityStates[5][m] != 19) && (x >= cameraX - 20) && (x <= cameraX + 240 + 20) && (y >= cameraY - 20) && (y <= cameraY + 320 + 20)) drawEntity(5, m, x, y, g);
      }
  }

  private void updateEntities()
  {
    int k = 0;
    int i = 0;

    if (stage == 5) {
      fireArrow();
      if (climbing) arrowTimer += 1;
      if (arrowTimer > arrowInterval) {
        arrowTimer = 0;
        updateArrows();
      }

    }

    updateEnemies();

    player.advance();
    itemSprite.advance();
    companionActor.advance();
    enemySprite.advance();
    coinActor.advance();
    keySprite.advance();
    coinSprite.advance();
    spikeActor.advance();
    bossSprite.advance();
    bossShadowSprite.advance();

    i = 0;
    if (bats != null) i = bats.length;
    if (i > 0)
      for (k = 0; k < i; k++) {
        bats[k].advance();
      }
    i = 0;
    if (wolves != null) i = wolves.length;
    if (i > 0)
      for (k = 0; k < i; k++) {
        wolves[k].advance();
      }
    i = 0;
    if (actors != null) i = actors.length;
    if (i > 0)
      for (k = 0; k < i; k++) {
        actors[k].advance();
      }
    i = 0;
    if (effectFrames != null) i = effectFrames.length;
    if (i > 0)
      for (k = 0; k < i; k++) {
        effectFrames[k].advance();
      }
    // bugSprites animate on roughly every other frame
    i = 0;
    if (bugSprites != null) i = bugSprites.length;
    if (i > 0)
      for (k = 0; k < i; k++) {
        if (Math.abs(random.nextInt()) % 2 != 0)
          continue;
        bugSprites[k].advance();
      }

    i = 0;
    if (bosses != null) i = bosses.length;
    if (i > 0) {
      for (k = 0; k < i; k++) {
        bosses[k].advance();
      }
    }
    i = 0;
    if (arrowFrames != null) i = arrowFrames.length;
    if (i > 0) {
      for (k = 0; k < i; k++) {
        arrowFrames[k].advance();
      }

    }

    i = 0;
    if (guards != null) i = guards.length;
    if (i > 0) {
      for (k = 0; k < i; k++) {
        guards[k].advance();
      }
    }
    i = 0;
    if (chests != null) i = chests.length;
    if (i > 0) {
      for (k = 0; k < i; k++) {
        chests[k].advance();
      }

    }

    i = 0;
    if (blocks != null) i = blocks.length;
    if (i > 0) {
      for (k = 0; k < i; k++) {
        if (!blocks[k].active) continue;
        blocks[k].advance();
      }

    }

    i = 0;
    if (coins != null) i = coins.length;
    if (i > 0) {
      for (k = 0; k < i; k++) {
        coins[k].advance();
      }
    }
    i = 0;
    if (bombSprites != null) i = bombSprites.length;
    if (i > 0)
      for (k = 0; k < i; k++)
        bombSprites[k].advance();
  }

  private void drawWorld(Graphics g)
  {
    // everything is drawn into the back buffer first, then copied to the screen
    bufferGraphics.setClip(0, 0, 240, 320);
    bufferGraphics.setColor(0);
    bufferGraphics.fillRect(0, 0, 240, 320);
    drawMap(this.bufferGraphics);

    // With hidden set, the player is drawn before the entities so they cover him. In both
    // branches the cursorSprite is drawn after them.
    if (hidden) {
      // When showHud is set, playerOffsetX and playerOffsetY are used as screen positions. Otherwise they
      // are shifted by panStartX/panStartY and the camera.
      if (showHud)
        player.draw(playerOffsetX, playerOffsetY, bufferGraphics);
      else
        player.draw(panStartX + playerOffsetX - cameraX, panStartY + playerOffsetY - cameraY, bufferGraphics);
      drawEntities(bufferGraphics);
      if (attacking2) cursorSprite.draw(attackOffsetX, attackOffsetY, bufferGraphics);
    }
    else {
      drawEntities(bufferGraphics);
      if (showHud)
        player.draw(playerOffsetX, playerOffsetY, bufferGraphics);
      else
        player.draw(panStartX + playerOffsetX - cameraX, panStartY + playerOffsetY - cameraY, bufferGraphics);
      if (attacking2) cursorSprite.draw(attackOffsetX, attackOffsetY, bufferGraphics);
    }

    if (sceneMode == 3) {
      bufferGraphics.setClip(0, 0, 240, 320);
      drawBackground(bufferGraphics);
    }
    drawArrows(bufferGraphics);

    g.setClip(0, 0, 240, 320);
    g.drawImage(this.backBuffer, 0, 0, 0);
  }

  public static void handlePlayerHit(int amount)
  {
    lifeTimer += amount;
    // handlePlayerHit keeps lifeTimer within 0..200, the range the HUD bar width assumes.
    if (lifeTimer > 200) lifeTimer = 200;
    if (lifeTimer <= 0) lifeTimer = 0;
  }

  private void drawHud(Graphics g)
  {
    int k = 0;
    int i = 0;
    int m = 0;
    int n = 0;
    int i1 = 0;

    g.setColor(0);
    g.setClip(0, 0, 240, 320);
    g.fillRect(0, 304, 240, 16);

    g.setClip(0, 0, 240, 320);
    chunks[6].drawAnimation(6, 0, 2, 318, g);
    chunks[6].drawAnimation(6, 2, 40, 310, g);

    // life bar is clipped to the current lifeTimer value
    i = 40;
    m = 305;
    n = 70;
    i1 = 12;
    // Multiplying before dividing keeps small values from rounding to zero too early: lifeTimer 100
    // gives 70 * 100 / 200 = 35 px, and lifeTimer 200 gives the full 70.
    n = n * lifeTimer / 200;

    g.setClip(i, m, n, i1);

    chunks[6].drawAnimationClipped(6, 1, 40, 310, g, true);

    g.setClip(0, 0, 240, 320);
    g.setClip(0, 0, 240, 320);

    g.setColor(0);
    g.fillRect(0, 0, 240, 13);
    g.drawImage(this.hudBar, 0, 0, 0);

    if (disguised) {
      g.setColor(51097);
      g.setClip(0, 0, 240, 320);
      k = 44;
      if (disguiseTicks < 8) {
        // The full 44 px is shown at disguiseTicks 8 or more; for example, 4 gives 4 * 44 / 8 = 22
        // px.
        k = disguiseTicks * 44 / 8;
      }
      g.fillRect(126, 3, k, 4);
    }
    else if (disguiseCooldown) {
      g.setColor(16711680);
      g.setClip(0, 0, 240, 320);
      k = 0;
      if (cooldownTicks < 10) {
        // The bar drains as cooldownTicks grows: 0 gives 44 px, 4 gives 22 and 8 gives 0. 9 gives a
        // negative width, which fillRect draws as nothing, and 10 or more gives 0.
        k = (8 - cooldownTicks) * 44 / 8;
      }
      g.fillRect(126, 3, k, 4);
    }

    if (showKeyIcon) {
      chunks[8].drawAnimation(8, 0, 228, 18, g);
    }
    g.setColor(16777215);

    drawDigit(secondsElapsed / 10, 22, 2, g);
    drawDigit(secondsElapsed % 10, 28, 2, g);
    drawDigit(livesLeft / 10, 72, 2, g);
    drawDigit(livesLeft % 10, 78, 2, g);

    g.setClip(0, 0, 240, 320);

    i = displayMinutes / 10;
    m = displayMinutes % 10;
    int i2 = bonusCount / 10;
    int i3 = bonusCount % 10;
    String str = new StringBuffer(String.valueOf(i)).append(m).append(":").append(i2).append(i3).toString();

    // The text is centred on x 120.
    g.drawString(str, 120, 20, Graphics.TOP | Graphics.HCENTER);
  }

  private static void drawDigit(int digit, int x, int y, Graphics g)
  {
    if ((digit < 0) || (digit > 9)) return;
    chunks[14].drawAnimation(14, digit, x, y, g);
  }

  private void drawBackground(Graphics g) {
    int k = 0;
    int i = 0;
    k = 320;

    riseHeight = riseCounter / 5;
    if (riseHeight > floorY) riseHeight = floorY;

    // fill the screen with tiles from the risen level downwards
    if ((i = floorY - riseHeight) < cameraY) {
      for (int m = 0; m < 17; m++) {
        g.drawImage(this.bonusImageSet, 0, k - m * 20, 0);
      }
    }
    else if (i <= cameraY + 320) {
      for (int n = 0; n < (cameraY + 320 - i) / 20 + 1; n++) {
        g.drawImage(this.bonusImageSet, 0, k - (cameraY + 320 - i) + n * 20, 0);
      }
      companionActor.draw(120, k - (cameraY + 320 - i) + 1, g);
    }

    riseCounter = 100;
  }

  private void drawEntity(int type, int index, int x, int y, Graphics g) {
    Sprite sprite = null;
    int[] frameRect = getFrameRect(type, x, y);

    switch (type) {
    case 0:
      sprite = coinActor;
      break;
    case 13:
      sprite = levers[index];
      break;
    case 1:
      frameRect = getFrameRect(type, guards[index].offsetX, guards[index].offsetY);
      sprite = guards[index];
      break;
    case 9:
      g.setClip(0, 0, 240, 320);
      g.drawImage(this.iconImage, frameRect[0] - cameraX - frameRect[2] / 2, frameRect[1] - cameraY - frameRect[3], 0);
      return;
    case 3:
      sprite = itemSprite;
      break;
    case 30:
      g.setClip(0, 0, 240, 320);
      frameRect = getFrameRect(type, actors[index].offsetX, actors[index].offsetY);
      sprite = actors[index];
      break;
    case 2:
      sprite = coinSprite;
      break;
    case 5:
      frameRect = getFrameRect(type, chests[index].offsetX, chests[index].offsetY);
      sprite = chests[index];
      break;
    case 31:
      frameRect = getFrameRect(type, chests2[index].offsetX, chests2[index].offsetY);
      sprite = chests2[index];
      break;
    case 29:
      frameRect = getFrameRect(type, effectFrames[index].offsetX, effectFrames[index].offsetY);
      sprite = effectFrames[index];
      break;
    case 14:
      frameRect = getFrameRect(type, bats[index].offsetX, bats[index].offsetY);
      sprite = bats[index];
      break;
    case 25:
      frameRect = getFrameRect(type, bugSprites[index].offsetX, bugSprites[index].offsetY);
      sprite = bugSprites[index];
      break;
    case 32:
      frameRect = getFrameRect(type, wolves[index].offsetX, wolves[index].offsetY);
      sprite = wolves[index];
      break;
    case 16:
      sprite = coins[index];
      break;
    case 23:
      sprite = blocks[index];
      break;
    case 15:
      // a column of segments from the object down to the floor
      int k = (floorY - (frameRect[1] - cameraY)) / 128;
      for (int i = 0; i < k; i++) {
        enemySprite.draw(frameRect[0] - cameraX, frameRect[1] - cameraY + 128 * i, g);
      }
      return;
    case 10:
      sprite = keySprite;
      break;
    case 6:
      sprite = spikeActor;
      break;
    case 7:
      return;
    case 11:
      return;
    case 20:
      if (!onLadder) return;
      sprite = bossSprite;
      break;
    case 22:
      if (!onLadder) return;
      sprite = bossShadowSprite;
      break;
    case 33:
      if (entityStates[33][0] == 10) return;
      int[] bossRect = getFrameRect(type, bosses[index].offsetX, bosses[index].offsetY);

      // shaking copies on two of every five ticks
      if ((animFrame % 5 == 1) || (animFrame % 5 == 2)) {
        bosses[index].drawImage(this.bossImage, bossRect[0] - cameraX - animFrame % 5, bossRect[1] - cameraY - animFrame % 5 * 2, g);

        bosses[index].drawImage(this.bossImage, bossRect[0] - cameraX + animFrame % 5, bossRect[1] - cameraY - animFrame % 5 * 2, g);
      }
      bosses[index].drawImage(this.bossImage, bossRect[0] - cameraX, bossRect[1] - cameraY, g);
      return;
    case 17:
      sprite = bossFrames[index];

      sprite.draw(frameRect[0] - cameraX, frameRect[1] - cameraY - frameRect[3] / 2, g);
      return;
    case 19:
      sprite = bombSprites[index];

      sprite.draw(frameRect[0] - cameraX, frameRect[1] - cameraY - frameRect[3] / 2, g);
      return;
    case 27:
      frameRect = getFrameRect(type, arrowFrames[index].offsetX, arrowFrames[index].offsetY);
      sprite = arrowFrames[index];
      break;
    default:
      return;
    }

    sprite.draw(frameRect[0] - cameraX, frameRect[1] - cameraY, g);
  }

  private static void advanceClock() {
    secondsElapsed += 1;
    // Seconds wrap at 5, so secondsElapsed stays in 0..4 and livesLeft goes up once every
    // five calls.
    if (secondsElapsed == 5) {
      secondsElapsed = 0;
      livesLeft += 1;
    }
  }

    private static int[] getFrameRect(int type, int x, int y) {
        int[] rect = new int[4];
        switch (type) {
            case 1:
            case 5:
                rect[0] = x + 4;
                rect[1] = y + 18;
                rect[2] = 20;
                rect[3] = 46;
                break;
            case 30:
                rect[0] = x + 4;
                rect[1] = y + 20;
                rect[2] = 20;
                rect[3] = 52;
                break;
            case 0:
            case 2:
            case 4:
            case 6:
            case 8:
            case 10:
            case 12:
                rect[0] = x + 4;
                rect[1] = y + 10;
                rect[2] = 20;
                rect[3] = 16;
                break;
            case 13:
                rect[0] = x + 4;
                rect[1] = y + 12;
                rect[2] = 20;
                rect[3] = 46;
                break;
            case 29:
                rect[0] = x - 15;
                rect[1] = y - 5;
                rect[2] = 30;
                rect[3] = 32;
                break;
            case 7:
            case 9:
                rect[0] = x - 20;
                rect[1] = y + 18;
                rect[2] = 40;
                rect[3] = 50;
                break;
            case 11:
                rect[0] = x - 20;
                rect[1] = y + 50;
                rect[2] = 40;
                rect[3] = 50;
                break;
            case 3:
                rect[0] = x + 4 - 8;
                rect[1] = y + 4;
                rect[2] = 20;
                rect[3] = 34;
                break;
            case 31:
                rect[0] = x;
                rect[1] = y;
                rect[2] = 11;
                rect[3] = 13;
                break;
            case 14:
                rect[0] = x - 12;
                rect[1] = y - 5;
                rect[2] = 24;
                rect[3] = 24;
                break;
            case 15:
                rect[0] = x - 4;
                rect[1] = y - 2;
                rect[2] = 20;
                rect[3] = 34;
                break;
            case 16:
            case 23:
                rect[0] = x;
                rect[1] = y;
                rect[2] = 80;
                rect[3] = 30;
                break;
            case 17:
            case 19:
                rect[0] = x;
                rect[1] = y + 16;
                rect[2] = 20;
                rect[3] = 30;
                break;
            case 22:
                rect[0] = x - 21;
                rect[1] = y - 4;
                rect[2] = 20;
                rect[3] = 34;
                break;
            case 20:
                rect[0] = x - 17;
                rect[1] = y - 4;
                rect[2] = 20;
                rect[3] = 34;
                break;
            case 25:
                rect[0] = x - 8;
                rect[1] = y + 2;
                rect[2] = 16;
                rect[3] = 10;
                break;
            case 32:
                rect[0] = x - 24;
                rect[1] = y - 5;
                rect[2] = 48;
                rect[3] = 20;
                break;
            case 33:
                rect[0] = x - 14;
                rect[1] = y + 4;
                rect[2] = 28;
                rect[3] = 48;
                break;
            case 99:
                rect[0] = x - 14;
                rect[1] = y - 48;
                rect[2] = 28;
                rect[3] = 48;
                break;
            case 100:
                rect[0] = x;
                rect[1] = y - 48;
                rect[2] = 28;
                rect[3] = 48;
                break;
            case 101:
                rect[0] = x - 28;
                rect[1] = y - 48;
                rect[2] = 28;
                rect[3] = 48;
                break;
            case 27:
                rect[0] = x;
                rect[1] = y - 32;
                rect[2] = 28;
                rect[3] = 48;
                break;
            case 90:
                rect[0] = x - 4;
                rect[1] = y - 2 + mapHeight;
                rect[2] = 6;
                rect[3] = mapHeight;
                break;
            case 102:
                rect[0] = x - 18;
                rect[1] = y - 10;
                rect[2] = 36;
                rect[3] = 26;
                break;
            case 120:
                rect[0] = x - 12;
                rect[1] = y - 5;
                rect[2] = 25;
                rect[3] = 8;
                break;
            case 110:
                rect[0] = (x + 4) + 15;
                rect[1] = y + 18;
                rect[2] = 20;
                rect[3] = 46;
                break;
            case 111:
                rect[0] = (x + 4) - 15;
                rect[1] = y + 18;
                rect[2] = 20;
                rect[3] = 46;
                break;
            case 112:
                rect[0] = (x - 15) + 15;
                rect[1] = y - 5;
                rect[2] = 30;
                rect[3] = 20;
                break;
            case 113:
                rect[0] = (x - 15) - 15;
                rect[1] = y - 5;
                rect[2] = 30;
                rect[3] = 20;
                break;
        }

        return rect;
    }

    private static void fillTiles(int x, int y, int w, int h, int value) {
        // Convert to tile coordinates (divide by 8)
        int tileX0 = x / 8;
        int tileY0 = y / 8;
        int tileX1 = (x + w) / 8;
        int tileY1 = (y + h) / 8;

        for (int row = tileY0; row < tileY1; row++) {
            for (int col = tileX0; col < tileX1; col++) {
                tileMap[col][row] = (byte) value;
            }
        }
    }

    // Switches a block to state 4; on stage 1 only blocks 0 and 1 react
    private static void activateBlock(int index) {
        if (stage == 0 && index == 0) {
            blocks[0].active = true;
            blocks[0].setAction(4);
        }
        if (stage == 1) {
            if (index == 0) {
                blocks[0].active = true;
                blocks[0].setAction(4);
            }
            if (index == 1) {
                blocks[1].active = true;
                blocks[1].setAction(4);
            }
        } else {
            blocks[index].active = true;
            blocks[index].setAction(4);
        }
    }

    public static void paintBlock(int index, boolean flag) {
        int[] rect = getFrameRect(23, blocks[index].offsetX, blocks[index].offsetY);

        if (flag) {
            fillTiles(
                    rect[0] - rect[2] / 2,
                    rect[1],
                    rect[2],
                    rect[3],
                    5
            );
        } else {
            fillTiles(
                    rect[0] - rect[2] / 2,
                    rect[1],
                    rect[2],
                    rect[3],
                    0
            );
        }
    }

    public static void paintSprite(int index, int x, int y) {
        // Clear old position if position changed
        if (x != coins[index].offsetX || y != coins[index].offsetY) {
            int[] rect = getFrameRect(16, x, y);  // old position
            fillTiles(
                    rect[0] - rect[2] / 2,
                    rect[1],
                    rect[2],
                    rect[3],
                    0  // clear old position
            );
        }

        // Paint new position
        int[] rect = getFrameRect(16, coins[index].offsetX, coins[index].offsetY);
        fillTiles(
                rect[0] - rect[2] / 2,
                rect[1],
                rect[2],
                rect[3],
                15  // marker value
        );
    }

    private static int findNearbySprite() {
        int count = coins.length;
        int px = playerOffsetX + cameraX;
        int py = playerOffsetY + cameraY + 8;
        for (int idx = 0; idx < count; idx++) {
            int sx = coins[idx].offsetX;
            int sy = coins[idx].offsetY;
            if (px >= sx - 40 && px <= sx + 40 && py >= sy && py <= sy + 20) {
                return idx;
            }
        }
        return -1;
    }

    private static void scrollCamera() {
        cameraMoved = false;
        // right scroll
        if (facing == 0 && cameraX < mapWidth - 240 - 240) {
            if (playerOffsetX > 48) {
                holdTicks += 16;
                if (playerOffsetX - holdTicks <= 48) {
                    cameraX       += playerOffsetX - 48;
                    playerOffsetX  = 48;
                } else {
                    cameraX       += holdTicks;
                    playerOffsetX -= holdTicks;
                }
                cameraMoved = true;
            }
        } else if (facing == 0 && cameraX >= mapWidth - 240 - 240 && cameraX < mapWidth - 240) {
            if (playerOffsetX > 48) {
                holdTicks += 16;
                if (playerOffsetX - holdTicks <= 48) {
                    cameraX       += playerOffsetX - 48;
                    playerOffsetX  = 48;
                } else if (cameraX + holdTicks > mapWidth - 240) {
                    playerOffsetX -= mapWidth - 240 - cameraX;
                    cameraX        = mapWidth - 240;
                } else {
                    cameraX       += holdTicks;
                    playerOffsetX -= holdTicks;
                }
                cameraMoved = true;
            }
        }

        // left scroll
        if (facing == 1 && cameraX > 240) {
            if (playerOffsetX < 192) {
                holdTicks += 16;
                if (playerOffsetX + holdTicks >= 192) {
                    cameraX       -= 192 - playerOffsetX;
                    playerOffsetX  = 192;
                } else {
                    cameraX       -= holdTicks;
                    playerOffsetX += holdTicks;
                }
                cameraMoved = true;
            }
        } else if (facing == 1 && cameraX <= 240 && cameraX > 0) {
            if (playerOffsetX < 192) {
                holdTicks += 16;
                if (playerOffsetX + holdTicks >= 192) {
                    cameraX       -= 192 - playerOffsetX;
                    playerOffsetX  = 192;
                } else if (cameraX - holdTicks < 0) {
                    playerOffsetX += cameraX;
                    cameraX        = 0;
                } else {
                    playerOffsetX += holdTicks;
                    cameraX       -= holdTicks;
                }
                cameraMoved = true;
            }
        }

        // The vertical dead zone runs from screen y 210 (160 while onLedge) to 300. The up and
        // down scroll blocks push the player back inside it with the same accelerating step, and
        // idleCounter resets to 0 once the edge is reached.
        limitX   = 300;
        language = 210;
        if (onLedge) {
            language = 160;
        }

        // No vertical scrolling happens while falling or while jumping is set.
        if (!falling && !jumping) {
            // down scroll
            if (cameraY < mapHeight - 320 && playerOffsetY > limitX) {
                idleCounter += 16;
                if (playerOffsetY - idleCounter <= limitX) {
                    cameraY       += playerOffsetY - limitX;
                    playerOffsetY  = limitX;
                    idleCounter    = 0;
                } else {
                    cameraY       += idleCounter;
                    playerOffsetY -= idleCounter;
                }
                cameraMoved = true;
            }

            // up scroll
            if (cameraY > 0 && playerOffsetY < language) {
                idleCounter += 16;
                if (playerOffsetY + idleCounter >= language) {
                    cameraY       -= language - playerOffsetY;
                    playerOffsetY  = language;
                    idleCounter    = 0;
                } else {
                    cameraY       -= idleCounter;
                    playerOffsetY += idleCounter;
                }
                cameraMoved = true;
            }
        }
    }

    public static boolean isWalkable(int dx, int dy) {
        tileType = getCollision(cameraX + dx, cameraY + dy);
        return (!onLadder && tileType == 17
                || tileType == 0
                || tileType == 9
                || tileType == 11);
    }

    public static boolean isPickup(int dx, int dy) {
        tileType = getCollision(cameraX + dx, cameraY + dy);
        return tileType == 13;
    }

    public static boolean isHazard(int dx, int dy) {
        tileType = getCollision(cameraX + dx, cameraY + dy);
        return (onLadder && tileType == 17
                || tileType == 5
                || tileType == 15
                || tileType == 3
                || tileType == 13);
    }

    /**
     * firstWorld forces false whatever the tile is.
     */
    private static boolean isSolidTile(int dx, int dy) {
        tileType = getCollision(cameraX + dx, cameraY + dy);
        return !firstWorld && (
                 (!onLadder
               && tileType == 17)
                || tileType == 0
                || tileType == 11
        );
    }

    public static boolean isTrigger(int dx, int dy) {
        tileType = getCollision(cameraX + dx, cameraY + dy);
        return tileType == 1;
    }

    private static void climbWall() {
        int dx = 0;
        int dy = 0;
        if (facing == 0) {
            dx += 20;
        } else {
            dx -= 20;
        }
        int step = 0;
        int x    = cameraX + playerOffsetX + dx;
        int y    = (cameraY + playerOffsetY - 80) / 8;
        for (;;) {
            tileType = getCollision(x, y * 8);
            if (tileType != 13) {
                break;
            }
            step++;
            x = cameraX + playerOffsetX + dx;
            y = (cameraY + playerOffsetY - 80) / 8 - step;
        }
        playerOffsetX += dx;
        playerOffsetY -= 60 + step * 8;
    }

    private static void updateScroll() {
        attackOffsetX += (direction == 1 ? -1 : 1) * 16;
        if (attackOffsetX <= 0 || attackOffsetX >= 240) {
            attacking2 = false;
        }
    }

    public static void snapToFloor() {
        int step = 0;
        // step right while the tile is of type 1
        int x    = cameraX + playerOffsetX - 16;
        for (;;) {
            tileType = getCollision(x, cameraY + playerOffsetY - 24);
            if (tileType != 1) {
                break;
            }
            step++;
            x = cameraX + playerOffsetX - 16 + step * 8;
        }
        if (facing == 0) {
            playerOffsetX = (cameraX + playerOffsetX - 16 + step * 8) / 8 * 8
                            - cameraX + 18;
        } else {
            playerOffsetX = (cameraX + playerOffsetX - 16 + step * 8) / 8 * 8
                            - cameraX + 18 + 4;
        }
    }

    /**
     * Tile -2 sets sinking as a side effect and still counts as blocked. Unlike isSolidTile,
     * firstWorld is not checked here.
     */
    public static boolean canMoveTo(int dx, int dy) {
        tileType = getCollision(cameraX + dx, cameraY + dy);
        if (!onLadder && tileType == 17
            || tileType == 0
            || tileType == 11) {
            return true;
        }
        if (tileType == -2) {
            sinking = true;
        }
        return false;
    }

    /**
     * The frame list has entityStates[7].length + 2 entries, zero-filled beyond those set. It uses
     * 2 entries when row 7 is null. messageDelay restarts at 0.
     */
    private static void setAnimation(int kind) {
        int count = 0;
        if (entityStates[7] != null) {
            count = entityStates[7].length;
        }
        animationFrames = new int[count + 2];
        if (kind == 0) {
            animationFrames[0] = 13;
            animationFrames[1] = 0;
            animationFrames[2] = 23;
            animationFrames[3] = 22;
        } else if (kind == 1) {
            animationFrames[0] = 14;
            animationFrames[1] = 0;
        } else if (kind == 2) {
            animationFrames[0] = 15;
            animationFrames[1] = 0;
        } else if (kind == 3) {
            animationFrames[0] = 16;
            animationFrames[1] = 25;
            animationFrames[2] = 24;
        } else if (kind == 4) {
            animationFrames[0] = 17;
            animationFrames[1] = 0;
        } else if (kind == 5) {
            animationFrames[0] = 18;
            animationFrames[1] = 0;
        } else if (kind == 6) {
            animationFrames[0] = 19;
            animationFrames[1] = 0;
            animationFrames[2] = 26;
        } else if (kind == 7) {
            animationFrames[0] = 20;
            animationFrames[1] = 0;
        } else if (kind == 8) {
            animationFrames[0] = 21;
            animationFrames[1] = 0;
        } else {
            animationFrames[0] = 0;
            animationFrames[1] = 0;
        }
        messageDelay = 0;
    }

    /**
     * Direction 2 sprites get a vertical range, coinSlots {top y, spawn y}. Direction 0 sprites get a
     * horizontal range, {spawn x, spawn x + 240}. Stages and indices not listed are left
     * unchanged.
     */
    private static void setupSprites(int i) {
        if (stage == 3 && i == 0) {
            int offset = 0;
            coins[i].direction = 2;
            coins[i].cooldown = 30;
            coinSlots[i][0] = spawnY[16][i] - 160;
            coinSlots[i][1] = spawnY[16][i];
            paintSprite(i, coins[i].offsetX, coins[i].offsetY);
        }
        if (stage == 4) {
            if (i == 0 || i == 3 || i == 1) {
                int offset = 0;
                if (i == 1) {
                    offset = 140;
                }
                if (i == 3) {
                    offset = 140;
                }
                if (i == 0) {
                    offset = 160;
                }
                coins[i].direction = 2;
                coins[i].cooldown = 30;
                coinSlots[i][0] = spawnY[16][i] - offset;
                coinSlots[i][1] = spawnY[16][i];
                paintSprite(i, coins[i].offsetX, coins[i].offsetY);
            }
            if (i == 2) {
                coins[i].direction = 0;
                coins[i].cooldown = 30;
                coinSlots[i][0] = spawnX[16][i];
                coinSlots[i][1] = spawnX[16][i] + 240;
                paintSprite(i, coins[i].offsetX, coins[i].offsetY);
            }
        }
        if (stage == 7) {
            if (i == 0) {
                int offset = 0;
                if (i == 0) {
                    offset = 140;
                }
                coins[i].direction = 2;
                coins[i].cooldown = 30;
                coinSlots[i][0] = spawnY[16][i] - offset;
                coinSlots[i][1] = spawnY[16][i];
                paintSprite(i, coins[i].offsetX, coins[i].offsetY);
            }
            if (i == 1) {
                coins[i].direction = 0;
                coins[i].cooldown = 30;
                coinSlots[i][0] = spawnX[16][i];
                coinSlots[i][1] = spawnX[16][i] + 240;
                paintSprite(i, coins[i].offsetX, coins[i].offsetY);
            }
        }
    }

	/**
	 * Sets an enemy's starting hit points and pose for the current stage. The type is 5 for
	 * chests; any other value selects guards.
	 */
	private static void initEnemy(final int type, final int index) {
		Sprite sprite;
		int health;
		if (type == 5) {
			sprite = GameCanvas.chests[index];
			health = 15;
		}
		else {
			sprite = GameCanvas.guards[index];
			health = 10;
		}
		// On enemies, health holds hit points. checkEnemyHits subtracts from it and treats a value
		// of 0 or less as a kill.
		sprite.health = health;
		// per-stage starting pose of each enemy
		int[] layout = null;
		if (GameCanvas.stage == 0) {
			layout = new int[] { 4, 5, 0 };
		}
		else if (GameCanvas.stage == 1) {
			layout = new int[] { 3, 2, 3, 1, 5, 4, 3, 3, 2, 4, 4 };
		}
		else if (GameCanvas.stage == 3) {
			layout = new int[] { 4, 2, 3 };
		}
		else if (GameCanvas.stage == 2) {
			layout = new int[] { 5, 4, 2, 5, 4, 3, 5, 4, 4, 5, 2, 3, 4 };
		}
		if (type == 1) {
			if (layout[index] == 0) {
				GameCanvas.guards[index].direction = 0;
				GameCanvas.entityStates[1][index] = 2;
				GameCanvas.guards[index].setAction(11);
			}
			else if (layout[index] == 1) {
				GameCanvas.guards[index].direction = 1;
				GameCanvas.entityStates[1][index] = 2;
				GameCanvas.guards[index].setAction(10);
			}
			else if (layout[index] == 2) {
				GameCanvas.guards[index].direction = 0;
				GameCanvas.entityStates[1][index] = 0;
				GameCanvas.guards[index].cooldown = 100;
				GameCanvas.guards[index].setAction(3);
			}
			else if (layout[index] == 3) {
				GameCanvas.guards[index].direction = 1;
				GameCanvas.entityStates[1][index] = 0;
				GameCanvas.guards[index].cooldown = 100;
				GameCanvas.guards[index].setAction(2);
			}
			else if (layout[index] == 4) {
				GameCanvas.guards[index].direction = 0;
				GameCanvas.entityStates[1][index] = 6;
				GameCanvas.guards[index].setAction(9);
			}
			else if (layout[index] == 5) {
				GameCanvas.guards[index].direction = 1;
				GameCanvas.entityStates[1][index] = 6;
				GameCanvas.guards[index].setAction(8);
			}
		}
		if (type == 5) {
			if (layout[index] == 0) {
				GameCanvas.chests[index].direction = 0;
				GameCanvas.entityStates[5][index] = 2;
				GameCanvas.chests[index].setAction(23);
			}
			else if (layout[index] == 1) {
				GameCanvas.chests[index].direction = 1;
				GameCanvas.entityStates[5][index] = 2;
				GameCanvas.chests[index].setAction(22);
			}
			else if (layout[index] == 2) {
				GameCanvas.chests[index].direction = 0;
				GameCanvas.entityStates[5][index] = 0;
				GameCanvas.chests[index].cooldown = 80;
				GameCanvas.chests[index].setAction(13);
			}
			else if (layout[index] == 3) {
				GameCanvas.chests[index].direction = 1;
				GameCanvas.entityStates[5][index] = 0;
				GameCanvas.chests[index].cooldown = 80;
				GameCanvas.chests[index].setAction(12);
			}
			else if (layout[index] == 4) {
				GameCanvas.chests[index].direction = 0;
				GameCanvas.entityStates[5][index] = 6;
				GameCanvas.chests[index].setAction(21);
			}
			else if (layout[index] == 5) {
				GameCanvas.chests[index].direction = 1;
				GameCanvas.entityStates[5][index] = 6;
				GameCanvas.chests[index].setAction(20);
			}
		}
	}

	private static void initFlyingEnemy(final int row, final int index) {
		if (GameCanvas.stage == 2) {
			if (index == 0) {
				GameCanvas.entityStates[row][index] = 0;
				GameCanvas.actors[index].cooldown = 10;
				GameCanvas.actors[index].direction = 0;
				GameCanvas.actors[index].setAction(11);
			}
			else {
				GameCanvas.entityStates[row][index] = 6;
				GameCanvas.actors[index].cooldown = 10;
				GameCanvas.actors[index].direction = 1;
				GameCanvas.actors[index].setAction(2);
			}
		}
		if (GameCanvas.stage == 3) {
			GameCanvas.entityStates[row][index] = 19;
			GameCanvas.actors[index].cooldown = 10;
			GameCanvas.actors[index].direction = 0;
		}
		if (GameCanvas.stage == 6) {
			if (index == 1 || index == 3) {
				GameCanvas.entityStates[row][index] = 6;
				GameCanvas.actors[index].cooldown = 10;
				GameCanvas.actors[index].direction = 0;
				GameCanvas.actors[index].setAction(3);
			}
			else {
				GameCanvas.entityStates[row][index] = 0;
				GameCanvas.actors[index].cooldown = 10;
				GameCanvas.actors[index].direction = 0;
				GameCanvas.actors[index].setAction(11);
			}
		}
	}

	public static void movePlayer() {
		GameCanvas.idleCounter = 0;
		GameCanvas.tileType = getCollision(GameCanvas.cameraX + GameCanvas.playerOffsetX, GameCanvas.cameraY + GameCanvas.playerOffsetY);
		// nothing solid under the player: start falling
		if (GameCanvas.tileType != -2 && GameCanvas.tileType != 5 && GameCanvas.tileType != 15 && GameCanvas.tileType != 3 && GameCanvas.tileType != 13 && (!GameCanvas.onLadder || GameCanvas.tileType != 17)) {
			int tileX = 0;
			int tileY = 0;
			GameCanvas.playerOffsetY = GameCanvas.playerOffsetY + 4;
			GameCanvas.player.setAction(8 + GameCanvas.facing);
			GameCanvas.jumping = false;
			GameCanvas.falling = true;
			GameCanvas.onLedge = false;
			GameCanvas.fallStartY = GameCanvas.playerOffsetY + GameCanvas.cameraY;
			return;
		}
		int tileX = (GameCanvas.cameraX + GameCanvas.playerOffsetX) / 8;
		int tileY = (GameCanvas.cameraY + GameCanvas.playerOffsetY) / 8;
		int outOfBounds = 0;
		if (tileY <= 0 || tileY >= GameCanvas.mapHeight / 8) {
			outOfBounds = 1;
		}
		if (tileX <= 0 || tileX >= GameCanvas.mapWidth / 8) {
			outOfBounds = 1;
		}
		// walk up to the first free tile above the ground
		if (outOfBounds == 0) {
			while ((GameCanvas.onLadder && GameCanvas.tileType == 17) || GameCanvas.tileMap[tileX][tileY] == 15 || GameCanvas.tileMap[tileX][tileY] == 5 || GameCanvas.tileMap[tileX][tileY] == 3 || GameCanvas.tileMap[tileX][tileY] == 13) {
				if (--tileY > 0 && tileY < GameCanvas.mapHeight / 8) {
					continue;
				}
				outOfBounds = 1;
				break;
			}
		}
		// snap the player onto the top of the ground
		if (outOfBounds == 0) {
			int groundY = (tileY + 1) * 8;
			GameCanvas.cameraY = GameCanvas.cameraY / 8 * 8;
			GameCanvas.playerOffsetY = groundY - GameCanvas.cameraY + 8;
		}
	}

	public static boolean checkEnemyHits() {
		boolean hit = false;
		// Frame 100 is used when facing is 0 and frame 101 otherwise. moveDx shifts the box
		// horizontally.
		int[] attackRect = getFrameRect((GameCanvas.facing == 0) ? 100 : 101, GameCanvas.cameraX + GameCanvas.playerOffsetX + GameCanvas.moveDx, GameCanvas.cameraY + GameCanvas.playerOffsetY);
		if (GameCanvas.player.state == 8 + GameCanvas.facing) {
			attackRect = getFrameRect(102, GameCanvas.cameraX + GameCanvas.playerOffsetX + GameCanvas.moveDx, GameCanvas.cameraY + GameCanvas.playerOffsetY);
		}
		int doorCount = 0;
		if (GameCanvas.guards != null) {
			doorCount = GameCanvas.guards.length;
		}
		if (doorCount > 0) {
			for (int i = 0; i < doorCount; ++i) {
				if (GameCanvas.entityStates[1][i] != 19 && GameCanvas.entityStates[1][i] != 7) {
					final int[] frameRect = getFrameRect(1, GameCanvas.guards[i].offsetX, GameCanvas.guards[i].offsetY);
					if (rectsOverlap(attackRect[0], attackRect[1], attackRect[2], attackRect[3], frameRect[0] - frameRect[2] / 2, frameRect[1] - frameRect[3], frameRect[2], frameRect[3])) {
						hit = true;
						// A hit kills outright when the enemy is in state 2, when its direction equals
						// the player's facing, while disguised, or while falling. Any other hit
						// removes 4.
						if (GameCanvas.entityStates[1][i] == 2 || GameCanvas.guards[i].direction == GameCanvas.facing || GameCanvas.disguised || GameCanvas.falling) {
							GameCanvas.guards[i].health = 0;
							GameCanvas.bonusActive = false;
						}
						else {
							GameCanvas.guards[i].health -= 4;
						}
						GameCanvas.entityStates[1][i] = 7;
						if (GameCanvas.guards[i].direction == 0) {
							if (GameCanvas.guards[i].health <= 0) {
								GameCanvas.guards[i].setAction(7);
							}
							else {
								GameCanvas.guards[i].setAction(5);
							}
						}
						else if (GameCanvas.guards[i].health <= 0) {
							GameCanvas.guards[i].setAction(6);
						}
						else {
							GameCanvas.guards[i].setAction(4);
						}
						if (GameCanvas.guards[i].health <= 0) {
							GameCanvas.bonusActive = false;
							GameCanvas.killCount++;
						}
					}
				}
			}
		}
		int actorCount = 0;
		if (GameCanvas.actors != null) {
			actorCount = GameCanvas.actors.length;
		}
		if (actorCount > 0) {
			for (int i = 0; i < actorCount; ++i) {
				if (GameCanvas.entityStates[30][i] != 19 && GameCanvas.entityStates[30][i] != 7) {
					final int[] frameRect = getFrameRect(30, GameCanvas.actors[i].offsetX, GameCanvas.actors[i].offsetY);
					if (rectsOverlap(attackRect[0], attackRect[1], attackRect[2], attackRect[3], frameRect[0] - frameRect[2] / 2, frameRect[1] - frameRect[3], frameRect[2], frameRect[3])) {
						hit = true;
						if (GameCanvas.falling) {
							GameCanvas.actors[i].health = 0;
						}
						// A hit in state 2 or while disguised removes 40 and starts the bonus. Any
						// other hit removes 20. The state is set to 7 just after in either case.
						if (GameCanvas.entityStates[30][i] == 2 || GameCanvas.disguised) {
							GameCanvas.actors[i].health -= 40;
							GameCanvas.entityStates[30][i] = 3;
							GameCanvas.bonusActive = true;
							GameCanvas.disguiseTicks = 0;
						}
						else {
							GameCanvas.actors[i].health -= 20;
						}
						GameCanvas.entityStates[30][i] = 7;
						if (GameCanvas.actors[i].direction == 0) {
							if (GameCanvas.actors[i].health <= 0) {
								GameCanvas.actors[i].setAction(7);
							}
							else {
								GameCanvas.actors[i].setAction(9);
							}
						}
						else if (GameCanvas.actors[i].health <= 0) {
							GameCanvas.actors[i].setAction(6);
						}
						else {
							GameCanvas.actors[i].setAction(8);
						}
						if (GameCanvas.actors[i].health <= 0) {
							GameCanvas.bonusActive = false;
							GameCanvas.killCount++;
							if (GameCanvas.stage == 2 && i == 0) {
								GameCanvas.entityStates[17][0] = 0;
							}
						}
					}
				}
			}
		}
		int chestCount = 0;
		if (GameCanvas.chests != null) {
			chestCount = GameCanvas.chests.length;
		}
		if (chestCount > 0) {
			for (int i = 0; i < chestCount; ++i) {
				if (GameCanvas.entityStates[5][i] != 19 && GameCanvas.entityStates[5][i] != 7) {
					final int[] frameRect = getFrameRect(1, GameCanvas.chests[i].offsetX, GameCanvas.chests[i].offsetY);
					if (rectsOverlap(attackRect[0], attackRect[1], attackRect[2], attackRect[3], frameRect[0] - frameRect[2] / 2, frameRect[1] - frameRect[3], frameRect[2], frameRect[3])) {
						hit = true;
						if (GameCanvas.entityStates[5][i] == 2 || GameCanvas.chests[i].direction == GameCanvas.facing || GameCanvas.disguised || GameCanvas.falling) {
							GameCanvas.chests[i].health = 0;
						}
						else {
							GameCanvas.chests[i].health -= 4;
						}
						GameCanvas.entityStates[5][i] = 7;
						if (GameCanvas.chests[i].direction == 0) {
							if (GameCanvas.chests[i].health <= 0) {
								GameCanvas.chests[i].setAction(19);
							}
							else {
								GameCanvas.chests[i].setAction(17);
							}
						}
						else if (GameCanvas.chests[i].health <= 0) {
							GameCanvas.chests[i].setAction(18);
						}
						else {
							GameCanvas.chests[i].setAction(16);
						}
						if (GameCanvas.chests[i].health <= 0) {
							GameCanvas.bonusActive = false;
							GameCanvas.killCount++;
						}
					}
				}
			}
		}
		int bossCount = 0;
		if (GameCanvas.bosses != null) {
			bossCount = GameCanvas.bosses.length;
		}
		if (bossCount > 0) {
			for (int i = 0; i < bossCount; ++i) {
				if (GameCanvas.entityStates[33][i] != 19 && GameCanvas.entityStates[33][i] != 7) {
					final int[] frameRect = getFrameRect(33, GameCanvas.bosses[i].offsetX, GameCanvas.bosses[i].offsetY);
					if (rectsOverlap(attackRect[0], attackRect[1], attackRect[2], attackRect[3], frameRect[0] - frameRect[2] / 2, frameRect[1] - frameRect[3], frameRect[2], frameRect[3])) {
						hit = true;
						GameCanvas.bosses[i].health -= 20;
						if (GameCanvas.entityStates[33][i] != 10) {
							GameCanvas.entityStates[33][i] = 10;
							GameCanvas.bosses[i].cooldown = 40;
						}
						else {
							GameCanvas.entityStates[33][i] = 3;
						}
						if (GameCanvas.bosses[i].health <= 0) {
							GameCanvas.bonusActive = false;
							GameCanvas.killCount++;
							// Killing a boss sets bonusPoints to 27 and gameState to 25.
							GameCanvas.bonusPoints = 27;
							GameCanvas.gameState = 25;
						}
					}
				}
			}
		}
		int batCount = 0;
		if (GameCanvas.bats != null) {
			batCount = GameCanvas.bats.length;
		}
		if (batCount > 0) {
			for (int i = 0; i < batCount; ++i) {
				if (GameCanvas.entityStates[14][i] != 19 && GameCanvas.entityStates[14][i] != 7) {
					final int[] frameRect = getFrameRect(14, GameCanvas.bats[i].offsetX, GameCanvas.bats[i].offsetY);
					if (rectsOverlap(attackRect[0], attackRect[1], attackRect[2], attackRect[3], frameRect[0] - frameRect[2] / 2, frameRect[1] - frameRect[3], frameRect[2], frameRect[3])) {
						hit = true;
						GameCanvas.bats[i].health = 0;
						GameCanvas.entityStates[14][i] = 7;
						GameCanvas.bats[i].setAction(2);
					}
				}
			}
		}
		int wolfCount = 0;
		if (GameCanvas.wolves != null) {
			wolfCount = GameCanvas.wolves.length;
		}
		if (wolfCount > 0) {
			for (int i = 0; i < wolfCount; ++i) {
				if (GameCanvas.entityStates[32][i] != 19 && GameCanvas.entityStates[32][i] != 7) {
					final int[] frameRect = getFrameRect(32, GameCanvas.wolves[i].offsetX, GameCanvas.wolves[i].offsetY);
					if (rectsOverlap(attackRect[0], attackRect[1], attackRect[2], attackRect[3], frameRect[0] - frameRect[2] / 2, frameRect[1] - frameRect[3] / 2, frameRect[2], frameRect[3])) {
						hit = true;
						if (GameCanvas.flipped || GameCanvas.falling) {
							GameCanvas.wolves[i].health = 0;
						}
						else {
							GameCanvas.wolves[i].health -= 20;
						}
						GameCanvas.entityStates[32][i] = 7;
						if (GameCanvas.wolves[i].direction == 0) {
							if (GameCanvas.wolves[i].health <= 0) {
								GameCanvas.wolves[i].setAction(7);
							}
							else {
								GameCanvas.wolves[i].setAction(5);
							}
						}
						else if (GameCanvas.wolves[i].health <= 0) {
							GameCanvas.wolves[i].setAction(6);
						}
						else {
							GameCanvas.wolves[i].setAction(4);
						}
						if (GameCanvas.wolves[i].health <= 0) {
							GameCanvas.bonusActive = false;
							GameCanvas.killCount++;
						}
					}
				}
			}
			return hit;
		}
		return hit;
	}

	private static void handleEnemyContact(int enemyType, int enemyIndex) {
   
        int[] playerRect = getFrameRect(99, cameraX + playerOffsetX + moveDx, cameraY + playerOffsetY);
        if (enemyType == 1) {
            int[] enemyRect = getFrameRect(
                    (guards[enemyIndex].direction == 0) ? 110 : 111,
                    guards[enemyIndex].offsetX,
                    guards[enemyIndex].offsetY
            );
            if (rectsOverlap(playerRect[0], playerRect[1], playerRect[2], playerRect[3],
                    enemyRect[0] - enemyRect[2] / 2,
                    enemyRect[1] - enemyRect[3], enemyRect[2], enemyRect[3])) {

                if (player.state != 40 + facing && !jumping && !disguised) {
                    handlePlayerHit(-30);
                    player.setAction(40 + facing);
                    jumping = false;
                    hidden = false;
                }
            }
        }
        if (enemyType == 5) {
            int[] enemyRect = getFrameRect(
                    (chests[enemyIndex].direction == 0) ? 110 : 111,
                    chests[enemyIndex].offsetX,
                    chests[enemyIndex].offsetY
            );
            if (rectsOverlap(playerRect[0], playerRect[1], playerRect[2], playerRect[3],
                    enemyRect[0] - enemyRect[2] / 2,
                    enemyRect[1] - enemyRect[3], enemyRect[2], enemyRect[3])) {

                if (player.state != 40 + facing && !jumping && !disguised) {
                    handlePlayerHit(-35);
                    player.setAction(40 + facing);
                    jumping = false;
                    hidden = false;

                    if (chests[enemyIndex].direction == 0) {
                        if (playerOffsetX + 8 <= 240) {
							 playerOffsetX += 8;
                        }
                    } else {
                        if (playerOffsetX - 8 >= 0) {
							 playerOffsetX -= 8;
                        }
                    }
                }
            }
        }
        if (enemyType == 30) {
            int[] enemyRect = getFrameRect(
                    (actors[enemyIndex].direction == 0) ? 110 : 111,
                    actors[enemyIndex].offsetX,
                    actors[enemyIndex].offsetY
            );
            if (rectsOverlap(playerRect[0], playerRect[1], playerRect[2], playerRect[3],
                    enemyRect[0] - enemyRect[2] / 2,
                    enemyRect[1] - enemyRect[3], enemyRect[2], enemyRect[3])) {

                if (player.state != 40 + facing && !jumping && !disguised) {
                    handlePlayerHit(-40);
                    player.setAction(40 + facing);
                    jumping = false;
                    hidden = false;


                    if (actors[enemyIndex].direction == 0) {
                        if (playerOffsetX + 8 <= 240) {
							
                        playerOffsetX += 8;
                        }
                    } else {
                        if (playerOffsetX - 8 >= 0) {
						  playerOffsetX -= 8;
                        }
                    }
                }
            }
        }
        if (enemyType == 33) {
            
            int[] enemyRect = getFrameRect(33,
                    bosses[enemyIndex].offsetX,
                    bosses[enemyIndex].offsetY);

            if (rectsOverlap(playerRect[0], playerRect[1], playerRect[2], playerRect[3],
                    enemyRect[0] - enemyRect[2] / 2,
                    enemyRect[1] - enemyRect[3], enemyRect[2], enemyRect[3])) {

                if (player.state != 40 + facing && !jumping && !disguised) {

                    handlePlayerHit(-20);
                    player.setAction(40 + facing);
                    jumping = false;
                    hidden = false;

                    if (bosses[enemyIndex].direction == 0) {
                        if (playerOffsetX + 8 <= 240) {
							playerOffsetX += 8;
                        }
                    } else {
                        if (playerOffsetX - 8 >= 0) {
							playerOffsetX -= 8;
                        }
                    }
                }
            }
        }
        if (enemyType == 14) {
            int[] enemyRect = getFrameRect(14,
                    bats[enemyIndex].offsetX,
                    bats[enemyIndex].offsetY);

            if (rectsOverlap(playerRect[0], playerRect[1], playerRect[2], playerRect[3],
                    enemyRect[0] - enemyRect[2] / 2,
                    enemyRect[1] - enemyRect[3], enemyRect[2], enemyRect[3])) {

                // Bats and wolves check alertActive instead of disguised, then set it with
                // graceTicks 8. A bite therefore opens a window in which further bites are
                // ignored.
                if (player.state != 40 + facing && !jumping && !alertActive) {
					System.out.println("bat bited");
                    handlePlayerHit(-10);
                    player.setAction(40 + facing);
                    jumping = false;
                    hidden = false;
					
                    graceTicks = 8;
                    alertActive = true;

                    // Knock back: scroll the camera if possible, else move the player on screen
                    if (bats[enemyIndex].direction == 0) {
                        if (cameraX + 8 <= mapWidth - 240 && playerOffsetX > 48) {
							cameraX += 8;
                        } else {
							playerOffsetX += 8;
                        }
                    } else {
                        if (cameraX - 8 >= 0 && playerOffsetX < 192) {
							cameraX -= 8;
                        } else {
							playerOffsetX -= 8;
                        }
                    }
                }
            }
        }
        if (enemyType == 32) {
			
            int[] enemyRect = getFrameRect(
                    (wolves[enemyIndex].direction == 0) ? 112 : 113,
                    wolves[enemyIndex].offsetX,
                    wolves[enemyIndex].offsetY
            );
            if (rectsOverlap(playerRect[0], playerRect[1], playerRect[2], playerRect[3],
                    enemyRect[0] - enemyRect[2] / 2,
                    enemyRect[1] - enemyRect[3], enemyRect[2], enemyRect[3])) {

                if (player.state != 40 + facing && !jumping && !alertActive) {
					System.out.println("wolf bited");
                    handlePlayerHit(-20);
                    player.setAction(40 + facing);
                    jumping = false;
                    hidden = false;
     
                    graceTicks = 8;
                    alertActive = true;

                    if (wolves[enemyIndex].direction == 0) {
                        if (cameraX + 8 <= mapWidth - 240 && playerOffsetX > 48) {
							cameraX += 8;
                        } else {
							playerOffsetX += 8;
                        }
                    } else {
                        if (cameraX - 8 >= 0 && playerOffsetX < 192) {
							cameraX -= 8;
                        } else {
							playerOffsetX -= 8;
                        }
                    }
                }
            }
        }
    }

	private static boolean checkAttackHits(int frame) {
		boolean h = false;
		int[] attackBox = getFrameRect(29, 
				effectFrames[frame].offsetX, effectFrames[frame].offsetY);
		int[] playerRect = getFrameRect(99, cameraX + playerOffsetX + moveDx,
				cameraY + playerOffsetY);
		if (player.state == 8 + facing) {
			playerRect = getFrameRect(102, cameraX + playerOffsetX + moveDx,
					cameraY + playerOffsetY);
		}
		if (rectsOverlap(attackBox[0] - attackBox[2] / 2, attackBox[1] - attackBox[3],
				attackBox[2], attackBox[3], playerRect[0], playerRect[1], playerRect[2], playerRect[3])) {
			lifeTimer = 0;
			player.setAction(40 + facing);
			return true;
		}
		int len = 0;
		if (guards != null) {
			len = guards.length;
		}
		if (len > 0) {
			for (int i = 0; i < len; i++) {
				if (entityStates[1][i] == 0x13 || entityStates[1][i] == 0x07) {
					continue;
				}
				int[] enemyRect = getFrameRect(1, guards[i].offsetX,
						guards[i].offsetY);
				if (rectsOverlap(attackBox[0] - attackBox[2] / 2, attackBox[1] - attackBox[3],
						attackBox[2], attackBox[3], enemyRect[0] - enemyRect[2] / 2,
						enemyRect[1] - enemyRect[3], enemyRect[2], enemyRect[3])) {
					h = true;
					guards[i].health = 0;
					entityStates[1][i] = 0x07;
					if (guards[i].direction == 0) {
						if (guards[i].health <= 0) {
							guards[i].setAction(7);
						} else {
							guards[i].setAction(5);
						}
					} else {
						if (guards[i].health <= 0) {
							guards[i].setAction(6);
						} else {
							guards[i].setAction(4);
						}
					}
					if (guards[i].health <= 0) {
						bonusActive = false;
						killCount++;
					}
				}
			}
		}
		len = 0;
		if (actors != null) {
			len = actors.length;
		}
		if (len > 0) {
			for (int i = 0; i < len; i++) {
				if (entityStates[30][i] == 0x13 || entityStates[30][i] == 0x07) {
					continue;
				}
				int[] enemyRect = getFrameRect(30, actors[i].offsetX, actors[i].offsetY);
				if (rectsOverlap(attackBox[0] - attackBox[2] / 2, attackBox[1] - attackBox[3],
						attackBox[2], attackBox[3], enemyRect[0] - enemyRect[2] / 2,
						enemyRect[1] - enemyRect[3], enemyRect[2], enemyRect[3])) {
					h = true;
					actors[i].health = 0;
					entityStates[30][i] = 0x07;
					if (actors[i].direction == 0) {
						if (actors[i].health <= 0) {
							actors[i].setAction(7);
						} else {
							actors[i].setAction(9);
						}
					} else {
						if (actors[i].health <= 0) {
							actors[i].setAction(6);
						} else {
							actors[i].setAction(8);
						}
					}
					if (actors[i].health <= 0) {
						bonusActive = false;
						killCount++;
					}
				}
			}
		}
		len = 0;
		if (chests != null) {
			len = chests.length;
		}
		if (len > 0) {
			for (int i = 0; i < len; i++) {
				if (entityStates[5][i] == 0x13 || entityStates[5][i] == 0x07) {
					continue;
				}
				int[] enemyRect = getFrameRect(1, chests[i].offsetX, chests[i].offsetY);
				if (rectsOverlap(attackBox[0] - attackBox[2] / 2, attackBox[1] - attackBox[3],
						attackBox[2], attackBox[3], enemyRect[0] - enemyRect[2] / 2,
						enemyRect[1] - enemyRect[3], enemyRect[2], enemyRect[3])) {
					h = true;
					chests[i].health = 0;
					entityStates[5][i] = 0x07;
					if (chests[i].direction == 0) {
						if (chests[i].health <= 0) {
							chests[i].setAction(19);
						} else {
							chests[i].setAction(17);
						}
					} else {
						if (chests[i].health <= 0) {
							chests[i].setAction(18);
						} else {
							chests[i].setAction(16);
						}
					}
					if (chests[i].health <= 0) {
						bonusActive = false;
						killCount++;
					}
				}
			}
		}
		len = 0;
		if (bosses != null) {
			len = bosses.length;
		}
		if (len > 0) {
			for (int i = 0; i < len; i++) {
				if (entityStates[33][i] == 0x13 || entityStates[33][i] == 0x07) {
					continue;
				}
				int[] enemyRect = getFrameRect(33,
						bosses[i].offsetX, bosses[i].offsetY);
				if (rectsOverlap(attackBox[0] - attackBox[2] / 2, attackBox[1] - attackBox[3],
						attackBox[2], attackBox[3], enemyRect[0] - enemyRect[2] / 2,
						enemyRect[1] - enemyRect[3], enemyRect[2], enemyRect[3])) {
					h = true;
					// For bosses, health is lowered per hit rather than zeroed, and the boss
					// counts as defeated only at zero or below. Its state alternates: a first hit
					// sets 10 with cooldown 40, and a hit while in 10 sets 3. Bosses are never set
					// to 0x07, so one can be hit on every call.
					bosses[i].health -= 20;
					if (entityStates[33][i] != 10) {
						entityStates[33][i] = 10;
						bosses[i].cooldown = 40;
					} else {
						entityStates[33][i] = 3;
					}
					if (bosses[i].health <= 0) {
						bonusActive = false;
						killCount++;
						bonusPoints = 27;
						gameState= 25; 
					}
				}
			}
		}
		len = 0;
		if (bats != null) {
			len = bats.length;
		}
		if (len > 0) {
			for (int i = 0; i < len; i++) {
				if (entityStates[14][i] == 0x13 || entityStates[14][i] == 0x07) {
					continue;
				}
				int[] enemyRect = getFrameRect(14, bats[i].offsetX, bats[i].offsetY);
				if (rectsOverlap(attackBox[0] - attackBox[2] / 2, attackBox[1] -attackBox[3],
						attackBox[2], attackBox[3], enemyRect[0] - enemyRect[2] / 2,
						enemyRect[1] - enemyRect[3], enemyRect[2], enemyRect[3])) {
					h = true;
					bats[i].health = 0;
					entityStates[14][i] = 0x07;
					bats[i].setAction(2);
				}
			}
		}
		len = 0;
		if (wolves != null) {
			len = wolves.length;
		}
		if (len > 0) {
			for (int i = 0; i < len; i++) {
				if (entityStates[32][i] == 0x13 || entityStates[32][i] == 0x07) {
					continue;
				}
				int[] enemyRect = getFrameRect(32, wolves[i].offsetX,
						wolves[i].offsetY);
				if (rectsOverlap(attackBox[0] - attackBox[2] / 2, attackBox[1] - attackBox[3],
						attackBox[2], attackBox[3], enemyRect[0] - enemyRect[2] / 2,
						enemyRect[1] - enemyRect[3], enemyRect[2], enemyRect[3])) {
					h = true;
					wolves[i].health = 0;
					entityStates[32][i] = 0x07;
					if (wolves[i].direction == 0) {
						if (wolves[i].health <= 0) {
							wolves[i].setAction(7);
						} else {
							wolves[i].setAction(5);
						}
					} else {
						if (wolves[i].health <= 0) {
							wolves[i].setAction(6);
						} else {
							wolves[i].setAction(4);
						}
					}
					if (wolves[i].health <= 0) {
						bonusActive = false;
						killCount++;
					}
				}
			}
		}
		return h;
	}

	/**
	 * Tests the weapon box (frame 120 at cameraX + attackOffsetX, cameraY + attackOffsetY) against
	 * every entity list and applies per-type effects. health drops by 4 per hit for guards and
	 * chests, 8 for actors, 2 for bosses and 10 for wolves, and goes straight to 0 for bats.
	 * Wolves here never add to killCount. Returns whether anything was hit.
	 */
	private static boolean applyAttackDamage() {
		boolean attacked = false;
		int[] weaponHitbox = getFrameRect(120, cameraX + attackOffsetX,
				cameraY + attackOffsetY);
		(System.out).println("GUARD"); 
		int len = 0;
		if (guards != null) {
			len = guards.length;
		}
		if (len > 0) {
			for (int i = 0; i < len; i++) {
				if (entityStates[1][i] == 0x13 || entityStates[1][i] == 0x07) {
					continue;
				}
				int[] enemyRect = getFrameRect(1, guards[i].offsetX, guards[i].offsetY);
				if (rectsOverlap(weaponHitbox[0], weaponHitbox[1], weaponHitbox[2], weaponHitbox[3],
						enemyRect[0] - enemyRect[2] / 2, enemyRect[1] - enemyRect[3], enemyRect[2],
						enemyRect[3])) {
					attacked = true;
					guards[i].health -= 4;
					entityStates[1][i] = 0x07;
					if (guards[i].direction == 0) {
						if (guards[i].health <= 0) {
							guards[i].setAction(7);
						} else {
							guards[i].setAction(5);
						}
					} else {
						if (guards[i].health <= 0) {
							guards[i].setAction(6);
						} else {
							guards[i].setAction(4);
						}
					}
					if (guards[i].health <= 0) {
						bonusActive = false;
						killCount++;
					}
				}
			}
		}
		len = 0;
		if (chests2 != null) {
			len = chests2.length;
		}
		if (len > 0) {
			for (int i = 0; i < len; i++) {
				// chests2 respond only in state 0x14. A hit moves them to 0x15 and passes the slot
				// to activateBlock, so each fires once per entry into 0x14.
				if (entityStates[31][i] != 0x14) {
					continue;
				}
				int[] enemyRect = getFrameRect(31, chests2[i].offsetX, chests2[i].offsetY);
				if (rectsOverlap(weaponHitbox[0], weaponHitbox[1], weaponHitbox[2], weaponHitbox[3],
						enemyRect[0] - enemyRect[2] / 2, enemyRect[1] - enemyRect[3] / 2,
						enemyRect[2], enemyRect[3])) {
					attacked = true;
					chests2[i].setAction(1);
					entityStates[31][i] = 0x15;
					activateBlock(i);
				}
			}
		}
		len = 0;
		if (effectFrames != null) {
			len = effectFrames.length;
		}
		if (len > 0) {
			for (int i = 0; i < len; i++) {
				if (entityStates[29][i] != 0x00) {
					continue;
				}
				int[] enemyRect = getFrameRect(29,
						effectFrames[i].offsetX, effectFrames[i].offsetY);
				if (rectsOverlap(weaponHitbox[0], weaponHitbox[1], weaponHitbox[2], weaponHitbox[3],
						enemyRect[0] - enemyRect[2] / 2, enemyRect[1] - enemyRect[3] / 2,
						enemyRect[2], enemyRect[3])) {
					attacked = true;
					effectFrames[i].setAction(2);
					entityStates[29][i] = 8;
				}
			}
		}
		len = 0;
		if (chests != null) {
			len = chests.length;
		}
		if (len > 0) {
			for (int i = 0; i < len; i++) {
				if (entityStates[5][i] == 0x13 || entityStates[5][i] == 0x07) {
					continue;
				}
				int[] enemyRect = getFrameRect(1, chests[i].offsetX, chests[i].offsetY);
				if (rectsOverlap(weaponHitbox[0], weaponHitbox[1], weaponHitbox[2], weaponHitbox[3],
						enemyRect[0] - enemyRect[2] / 2, enemyRect[1] - enemyRect[3],
						enemyRect[2], enemyRect[3])) {
					attacked = true;
					chests[i].health -= 4;
					entityStates[5][i] = 0x07;
					if (chests[i].direction == 0) {
						if (chests[i].health <= 0) {
							chests[i].setAction(19);
						} else {
							chests[i].setAction(17);
						}
					} else {
						if (chests[i].health <= 0) {
							chests[i].setAction(18);
						} else {
							chests[i].setAction(16);
						}
					}
					if (chests[i].health <= 0) {
						bonusActive = false;
						killCount++;
					}
				}
			}
		}
		len = 0;
		if (actors != null) {
			len = actors.length;
		}
		if (len > 0) {
			for (int i = 0; i < len; i++) {
				if (entityStates[30][i] == 0x13 || entityStates[30][i] == 0x07) {
					continue;
				}
				int[] enemyRect = getFrameRect(30, actors[i].offsetX, actors[i].offsetY);
				if (rectsOverlap(weaponHitbox[0], weaponHitbox[1], weaponHitbox[2], weaponHitbox[3],
						enemyRect[0] - enemyRect[2] / 2, enemyRect[1] - enemyRect[3],
						enemyRect[2], enemyRect[3])) {
					attacked = true;
					actors[i].health -= 8;
					entityStates[30][i] = 0x07;
					if (actors[i].direction == 0) {
						if (actors[i].health <= 0) {
							actors[i].setAction(7);
						} else {
							actors[i].setAction(9);
						}
					} else {
						if (actors[i].health <= 0) {
							actors[i].setAction(6);
						} else {
							actors[i].setAction(8);
						}
					}
					if (actors[i].health <= 0) {
						bonusActive = false;
						killCount++;
					}
				}
			}
		}
		len = 0;
		if (bosses != null) {
			len = bosses.length;
		}
		if (len > 0) {
			for (int i = 0; i < len; i++) {
				if (entityStates[33][i] == 0x13 || entityStates[33][i] == 0x07) {
					continue;
				}
				int[] enemyRect = getFrameRect(33,
						bosses[i].offsetX, bosses[i].offsetY);
				if (rectsOverlap(weaponHitbox[0], weaponHitbox[1], weaponHitbox[2], weaponHitbox[3],
						enemyRect[0] - enemyRect[2] / 2, enemyRect[1] - enemyRect[3],
						enemyRect[2], enemyRect[3])) {
					attacked = true;
					bosses[i].health -= 2;
					if (entityStates[33][i] != 10) {
						entityStates[33][i] = 10;
						bosses[i].cooldown = 40;
					} else {
						entityStates[33][i] = 3;
					}
					if (bosses[i].health <= 0) {
						bonusActive = false;
						killCount++;
						bonusPoints = 27;
						gameState= 25; 
					}
				}
			}
		}
		len = 0;
		if (bats != null) {
			len = bats.length;
		}
		if (len > 0) {
			for (int i = 0; i < len; i++) {
				if (entityStates[14][i] == 0x13 || entityStates[14][i] == 0x07) {
					continue;
				}
				int[] enemyRect = getFrameRect(14, bats[i].offsetX, bats[i].offsetY);
				if (rectsOverlap(weaponHitbox[0], weaponHitbox[1], weaponHitbox[2], weaponHitbox[3],
						enemyRect[0] - enemyRect[2] / 2, enemyRect[1] - enemyRect[3] / 2,
						enemyRect[2], enemyRect[3])) {
					attacked = true;
					bats[i].health = 0;
					entityStates[14][i] = 0x07;
					bats[i].setAction(2);
				}
			}
		}
		len = 0;
		if (wolves != null) {
			len = wolves.length;
		}
		if (len > 0) {
			for (int i = 0; i < len; i++) {
				if (entityStates[32][i] == 0x13 || entityStates[32][i] == 0x07) {
					continue;
				}
				int[] enemyRect = getFrameRect(32, wolves[i].offsetX,
						wolves[i].offsetY);
				if (rectsOverlap(weaponHitbox[0], weaponHitbox[1], weaponHitbox[2], weaponHitbox[3],
						enemyRect[0] - enemyRect[2] / 2, enemyRect[1] - enemyRect[3],
						enemyRect[2], enemyRect[3])) {
					attacked = true;
					wolves[i].health -= 10;
					entityStates[32][i] = 0x07;
					if (wolves[i].direction == 0) {
						if (wolves[i].health <= 0) {
							wolves[i].setAction(7);
						} else {
							wolves[i].setAction(5);
						}
					} else {
						if (wolves[i].health <= 0) {
							wolves[i].setAction(6);
						} else {
							wolves[i].setAction(4);
						}
					}
				}
			}
		}
		if (attacked) {
			attacking2 = false;
		}
		return attacked;
	}

	/**
	 * Pushes the player out of solid tiles: first left away from a wall on the right,
	 * then right away from a wall on the left.
	 */
	public static void snapPlayerToGround() {
		while (true) {
			tileType = getCollision(cameraX + playerOffsetX + 12, cameraY + playerOffsetY - 32);
			if (tileType != 0x07 && tileType != 0x03 && tileType != 0x0d) {
				break;
			}
			playerOffsetX = playerOffsetX - 4;
		}
		while (true) {
			tileType = getCollision(cameraX + playerOffsetX - 12, cameraY + playerOffsetY - 32);
			if (tileType != 0x07 && tileType != 0x03 && tileType != 0x0d) {
				return;
			}
			playerOffsetX = playerOffsetX + 4;
		}
	}

    public static boolean checkInteraction(int playerScreenX, int playerScreenY) {
        playerScreenX = (playerScreenX - 14) + cameraX;
        playerScreenY = (playerScreenY - 48) + cameraY;
        if (facing == 0) {
            playerScreenX += 14;
        }
        boolean interacted = false;
        for (int type = 0; type < 50; type++) {
            if (type != 3 && type != 20 && type != 22 && type != 33) {
                byte entityCount = chunkCounts[type];
                for (int index = 0; index < entityCount; index++) {
                    if (entityStates[type][index] != 19 && entityStates[type][index] != 7 && entityStates[type][index] != 1 && entityStates[type][index] != 20 && entityStates[type][index] != 21) {
                        int checkX = spawnX[type][index];
                        int checkY = spawnY[type][index];
                        if (type == 1) {
                            checkX = guards[index].offsetX;
                            checkY = guards[index].offsetY;
                        }
                        if (type == 33) {
                            checkX = bosses[index].offsetX;
                            checkY = bosses[index].offsetY;
                        }
                        if (type == 5) {
                            checkX = chests[index].offsetX;
                            checkY = chests[index].offsetY;
                        }
                        if (type == 32) {
                            checkX = wolves[index].offsetX;
                            checkY = wolves[index].offsetY;
                        }
                        if (type == 30) {
                            checkX = actors[index].offsetX;
                            checkY = actors[index].offsetY;
                        }
                        if (type == 29) {
                            checkX = effectFrames[index].offsetX;
                            checkY = effectFrames[index].offsetY;
                        }
                        int range = 240;
                        if (checkX >= cameraX && checkX <= cameraX + range) {
                            int[] hitbox = getFrameRect(type, checkX, checkY);
                            if (type == 15) {
                                hitbox = getFrameRect(90, checkX, checkY);
                            }
                            int hitHeight;
                            if ((type != 32)) {
                                hitHeight = hitbox[1] - hitbox[3];
                            } else {
                                hitHeight = hitbox[1] - (hitbox[3] / 2);
                            }
                            if (rectsOverlap(playerScreenX, playerScreenY, 14, 48, hitbox[0] - (hitbox[2] / 2), hitHeight, hitbox[2], hitbox[3])) {
                                if (type == 13) {
                                    if (!hasKey) {
                                        gameState = 25;
                                        bonusPoints = 8;
                                    }
                                    // The result is true only for a lever in state 0 or for a type
                                    // handled by the final else. Such a lever is acted on only
                                    // when hasKey is set.
                                    interacted = (levers[index].state == 0);
                                    if (levers[index].state == 0 && hasKey) {
                                        levers[index].setAction(1);
                                    }
                                } else if (type == 17) {
                                    entityStates[type][index] = 19;
                                    hasKey = true;
                                    showKeyIcon = true;
                                } else if (type == 19) {
                                    entityStates[type][index] = 19;
                                    advanceClock();
                                } else if (type == 11) {
                                    bonusPoints = 27;
                                    gameState = 25;
                                } else if (type == 7) {
                                    entityStates[type][index] = 19;
                                    bonusPoints = animationFrames[2 + index];
                                    if (bonusPoints != 16 || !onLadder) {
                                        gameState = 25;
                                    }
                                } else if (type == 9) {
                                    doorOpen = true;
                                } else {
                                    interacted = true;
                                }
                                // stop at the first hit of this type
                                break;
                            }
                        }
                    }
                }
            }
        }
        return interacted;
    }

    private static void stopMusic() {
        if (currentTrack == -1) {
            return;
        }
        try {
            music.stop();
            music.deallocate();
            music.close();
        } catch (Exception e) {
        }
        currentTrack = -1;
        System.gc();
        Thread.yield();
        Thread.yield();
        Thread.yield();
    }

    private static void playMusic(int trackIndex, int loopCount, boolean forceRestart) {
        if (!musicReady) {
            return;
        }
        if (!forceRestart && currentTrack == trackIndex) {
            return;
        }
        if (loopCount == -1 && currentTrack == trackIndex) {
            return;
        }
        if (currentTrack >= 0) {
            try {
                if (music.getState() != Player.CLOSED) {
                    music.stop();
                    music.deallocate();
                    music.close();
                }
            } catch (Exception e) {
            }
            currentTrack = -1;
        }
        try {
            InputStream is = "a".getClass().getResourceAsStream("/" + musicPaths[trackIndex]);
            music = Manager.createPlayer(is, musicTypes[trackIndex]);
            if (music.getState() == Player.UNREALIZED) {
                music.realize();
            }
            if (music.getState() == Player.REALIZED) {
                music.prefetch();
            }
            if (loopCount == 0) {
                loopCount = -1;
            }
            music.setLoopCount(loopCount);
            if (music.getState() == Player.PREFETCHED) {
                music.start();
            }
            is.close();
        } catch (Exception e) {
        }
        currentTrack = trackIndex;
    }

    private static void loadSave() {
        try {
            RecordStore store = RecordStore.openRecordStore(cacheTag, true);
            if (store.getNumRecords() > 0) {
                byte[] data = new byte[1];
                store.getRecord(1, data, 0);
                // The byte is signed, so unlockedStage reads back in -128..127.
                unlockedStage = data[0];
            } else {
                byte[] data = new byte[1];
                data[0] = 0;
                store.addRecord(data, 0, data.length);
                unlockedStage = 0;
            }
            store.closeRecordStore();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private static void saveProgress() {
        try {
            RecordStore store = RecordStore.openRecordStore(cacheTag, true);
            if (store.getNumRecords() > 0) {
                byte[] data = new byte[1];
                data[0] = (byte) unlockedStage;
                store.setRecord(1, data, 0, data.length);
                System.out.println("save rec ok");
            }
            store.closeRecordStore();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private static void initParticles() {
        particlePos = new int[25][2];
        collisionMap = new int[25][2];
        particleLife = new int[25];
    }

    private static void resetParticle(int index) {
        particlePos[index][0] = -Math.abs(random.nextInt()) % 240 / 3;
        particlePos[index][1] = Math.abs(random.nextInt()) % 320 * 5 / 3 - 160;
        particleLife[index] = Math.abs(random.nextInt()) % 30 + 5;
    }

    private static void updateParticles() {
        for (int i = 0; i < 25; ++i) {
            particlePos[i][0] += collisionMap[i][0];
            particlePos[i][1] += collisionMap[i][1];
            collisionMap[i][0] = Math.abs(random.nextInt()) % 5 + 10;
            collisionMap[i][1] = Math.abs(random.nextInt()) % 5;
            collisionMap[i][0] += Math.abs(random.nextInt()) % 4 - 2;
            collisionMap[i][1] += Math.abs(random.nextInt()) % 4 - 2;
            --particleLife[i];
            if (particleLife[i] <= 0 || particlePos[i][0] > 320 || particlePos[i][1] > 426) {
                resetParticle(i);
            }
        }
    }

    private static void drawParticles(Graphics g) {
        if (stage < 4 || stage > 5) {
            return;
        }
        g.setClip(0, 0, 240, 320);
        for (int i = 0; i < 25; ++i) {
            chunks[11].drawAnimation(11, Math.abs(random.nextInt()) % 5, particlePos[i][0], particlePos[i][1], g);
        }
    }

    private static void initArrows() {
        arrows = new int[100][6];
    }

    private void drawArrows(Graphics g) {
        g.setClip(0, 0, 240, 320);
        for (int i = 0; i < 100; ++i) {
            if (arrows[i][0] != 0) {
                int drawX = arrows[i][1] - cameraX;
                int drawY = arrows[i][2] - cameraY;
                g.drawImage(arrowImage, drawX, drawY, 0);
            }
        }
    }

    private static void updateArrows() {
        for (int i = 0; i < 100; ++i) {
            if (arrows[i][0] == 1) {
                int x = arrows[i][1];
                int y = arrows[i][2];
                if (x < arrows[i][3] && y < arrows[i][4]) {
                    arrows[i][0] = 2;
                    int[] playerHitbox = getFrameRect(99, playerOffsetX + cameraX, playerOffsetY + cameraY);
                    if (rectsOverlap(playerHitbox[0], playerHitbox[1], playerHitbox[2], playerHitbox[3], arrows[i][1], arrows[i][2], 3, 3)) {
                        if (player.state != 40 + facing && !jumping && !disguised) {
                            handlePlayerHit(-50);
                            player.setAction(40 + facing);
                        }
                    }
                    continue;
                }
                arrows[i][1] -= 1;
                arrows[i][2] -= 16;
            }
        }
    }

    private static void fireArrow() {
        for (int i = 0; i < 100; ++i) {
            if (arrows[i][0] == 0) {
                if (i == 0) {
                    arrows[i][3] = playerOffsetX + cameraX;
                    arrows[i][4] = playerOffsetY + cameraY - 60;
                } else {
                    arrows[i][3] = playerOffsetX + cameraX + random.nextInt() % 16;
                    arrows[i][4] = playerOffsetY + cameraY - 24 + random.nextInt() % 16;
                }
                arrows[i][1] = arrows[i][3] + 20;
                arrows[i][2] = arrows[i][4] + 320;
                System.out.println("g arrow " + i);
                arrows[i][0] = 1;
                break;
            }
        }
    }

    private static void showMessage(int textIndex, int pageLimit) {
        resetText();
        loadText("/w", textIndex, null);
        layoutText(font, pageLimit, (pageLimit == 1 ? 200 : 240), 280);
        menuItemIndex = 0;
    }

    private static void showTextAt(int textIndex, int pageLimit, int width, int height) {
        resetText();
        loadText("/w", textIndex, null);
        layoutText(font, pageLimit, width, height);
        menuItemIndex = 0;
    }

    private static void resetText() {
        glyphCount = 0;
        glyphBuffer = null;
        lineStarts = null;
        pageStarts = null;
        scrollPos = -1;
    }

    private static void layoutText(Font font, int mode, int maxWidth, int maxHeight) {
        if (glyphBuffer == null) {
            throw new NullPointerException();
        }
        maxLineWidth = maxWidth;
        visibleHeight = maxHeight;
        // The mode argument becomes the draw mode that drawText switches on.
        drawMode = mode;
        char[] text = glyphBuffer;
        int totalChars = glyphCount;
        int lineY;   // current pixel Y offset for next line
        // temporary dynamic arrays
        int[] tmpLineStarts = new int[100];
        int[] tmpLineEnds = new int[100];
        int[] tmpPageStarts = new int[30];
        int[] tmpPageBreaks = new int[100];
        int lineCount = 0;   // number of lines stored
        int pageCount = 0;   // number of pages stored
        int pageBreakCount = 0;    // number of page breaks encountered
        int xOffset = 0;    // width of the words already placed on the current line
        int controlFlag = 0;    // set when the line ended at a control code
        boolean newPage = true;     // flag for new page
        // the first line always opens a page
        lineY = visibleHeight;
        if (wrapMode == 0) {
            // wrap lines at any character
            int ended = 0;
            while (ended < totalChars) {
                tmpLineStarts[lineCount++] = ended;
                if (lineY >= visibleHeight) {
                    tmpPageStarts[pageCount++] = lineCount;
                    lineY = (lineSpacing - 3);
                    if (newPage) {
                        tmpPageBreaks[pageBreakCount++] = pageCount;
                        newPage = false;
                    }
                }
                for (int lineWidth = font.charWidth(text[ended]); lineWidth < maxLineWidth && ended < totalChars;) {
                    int ch;
                    if ((ch = (text[ended++])) == '\\') {
                        int ctrl;
                        if ((ctrl = text[ended]) == controlCodes[0]) {
                            ++ended;
                            controlFlag = 1;
                            break;
                        }
                        if (ctrl == controlCodes[1]) {
                            ++ended;
                            controlFlag = 1;
                            lineY = (visibleHeight);
                            newPage = true;
                            break;
                        }
                    }
                    lineWidth += font.charWidth(text[(ended < totalChars) ? ended : (totalChars - 1)]);
                }
                tmpLineEnds[lineCount - 1] = controlFlag != 0 ? ended - 2 : ended;
                controlFlag = 0;
                lineY += lineSpacing;
            }
        } else {
            int firstIdx = 0;
            int nextIdx = 0;
            int currIdx = 0;
            int spaceCount = 0;
            while (currIdx < totalChars) {
                tmpLineStarts[lineCount++] = firstIdx;
                if (lineY >= visibleHeight) {
                    tmpPageStarts[pageCount++] = lineCount;
                    lineY = (lineSpacing - 3);
                    if (newPage) {
                        tmpPageBreaks[pageBreakCount++] = pageCount;
                        newPage = false;
                    }
                }
                while (currIdx < totalChars) {
                    int ch;
                    if ((ch = (text[currIdx++])) == '\\') {
                        int ctrl;
                        if ((ctrl = text[currIdx]) == controlCodes[0]) {
                            ++currIdx;
                            controlFlag = 1;
                            firstIdx = currIdx;
                            nextIdx = (currIdx - 2);
                            xOffset = spaceCount;
                            spaceCount = 0;
                            break;
                        }
                        if (ctrl == controlCodes[1]) {
                            ++currIdx;
                            lineY = (visibleHeight);
                            controlFlag = 1;
                            newPage = true;
                            firstIdx = currIdx;
                            nextIdx = (currIdx - 2);
                            xOffset = spaceCount;
                            spaceCount = 0;
                            break;
                        }
                    } else if (ch == ' ' || currIdx >= totalChars) {
                        if (xOffset + spaceCount > maxLineWidth) {
                            xOffset = spaceCount;
                            spaceCount = 0;
                            --currIdx;
                            break;
                        }
                        xOffset += spaceCount;
                        spaceCount = 0;
                        firstIdx = currIdx;
                        nextIdx = (currIdx - 1);
                    }
                    spaceCount += font.charWidth(text[(currIdx < totalChars) ? currIdx : (totalChars - 1)]);
                }
                if (currIdx >= totalChars && controlFlag == 0) {
                    nextIdx = (totalChars);
                }
                controlFlag = 0;
                tmpLineEnds[lineCount - 1] = nextIdx;
                lineY += lineSpacing;
            }
        }
        lineStarts = new int[lineCount];
        System.arraycopy(tmpLineStarts, 0, lineStarts, 0, lineCount);
        colOffsets = new int[lineCount];
        System.arraycopy(tmpLineEnds, 0, colOffsets, 0, lineCount);
        pageStarts = new int[pageCount];
        System.arraycopy(tmpPageStarts, 0, pageStarts, 0, pageCount);
        pageBreaks = new int[pageBreakCount];
        System.arraycopy(tmpPageBreaks, 0, pageBreaks, 0, pageBreakCount);
        glyphHeight = lineCount;
        itemCount = pageCount;
        textHeight = (lineSpacing * lineCount + 10);
    }

    private static void loadText(String packPath, int index, String extra) {
        char[] keyBuf = null;
        char[] targetBuf;
        try {
            DataInputStream dis = new DataInputStream("a".getClass().getResourceAsStream(packPath));
            int prefixLen = keyLabels[index].length;
            if (index == 5) {
                int k;
                keyBuf = new char[(k = prefixLen) + extra.length()];
                System.arraycopy(keyLabels[index], 0, keyBuf, 0, k);
                System.arraycopy(targetBuf = extra.toCharArray(), 0, keyBuf, k, targetBuf.length);
            } else {
                System.arraycopy(keyLabels[index], 0, keyBuf = new char[prefixLen], 0, prefixLen);
            }
            int bufLen = 0;
            int keyLen = keyBuf.length;
            char[] lineBuf = new char[10];
            char[] text = new char[1024];
            char ch;
            int outLen = 0;
            boolean inEntry = false;
            boolean entryEnded = false;
            boolean hasContent = false;
            readChar(dis);  // skip first character
            try {
                while (true) {
                    if ((ch = readChar(dis)) != '\n' && ch != '\r') {
                        if (ch == '<') {
                            if ((ch = readChar(dis)) == '/') {
                                while (true) {
                                    lineBuf[bufLen++] = readChar(dis);
                                    if (lineBuf[bufLen - 1] == '>') {
                                        break;
                                    }
                                }
                                bufLen--;
                                if (bufLen == keyLen) {
                                    for (int i = 0; i < bufLen; ++i) {
                                        if (lineBuf[i] != keyBuf[i]) {
                                            bufLen = 0;
                                            break;
                                        }
                                    }
                                    if (bufLen != 0) {
                                        if (inEntry) {
                                            entryEnded = true;
                                        } else {
                                            inEntry = true;
                                        }
                                    }
                                }
                                bufLen = 0;
                            }
                        } else if (inEntry) {
                            hasContent = true;
                        }
                        if (inEntry && hasContent) {
                            if (entryEnded) {
                                break;
                            }
                            text[outLen++] = ch;
                        }
                    }
                }
            } catch (EOFException e) {
            }

            dis.close();
            glyphBuffer = null;
            glyphCount = outLen;
            glyphBuffer = new char[glyphCount];
            System.arraycopy(text, 0, glyphBuffer, 0, glyphCount);
            System.gc();
        } catch (IOException e) {
            throw new IllegalArgumentException();
        }
    }

    private static void drawText(Graphics g, int pageIndex, int x, int y) {
    int currentY = y;
    int baseX = x;
    int lineStart = 0;
    int lineEnd = 0;
    int lineLen = 0;
    char[] text = glyphBuffer;
    int firstLine = pageStarts[pageIndex - 1];
    int lastLine = (pageIndex < itemCount) ? pageStarts[pageIndex] - 1 : glyphHeight;
    Font font = g.getFont();

    switch (drawMode) {
        case 3:
            do {
                lineStart = lineStarts[firstLine - 1];
                lineEnd = colOffsets[firstLine - 1];
                if ((lineLen = lineEnd - lineStart) != 0) {
                    // Centres each line within the width limit maxLineWidth.
                    g.drawChars(text, lineStart,
                                lineLen,
                                x + (maxLineWidth - font.charsWidth(text, lineStart, lineLen)) / 2,
                                y, Graphics.LEFT | Graphics.TOP);
                }
                y += lineSpacing;
            } while (firstLine++ < lastLine);
            break;

        case 4: {
            firstLine = pageStarts[0];
            lastLine = glyphHeight;
            int bottom = currentY + visibleHeight;
            // Each call moves the text up one pixel. It restarts at lineSpacing after resetText
            // (scrollPos -1) or once the text has moved past textHeight + visibleHeight.
            scrollPos = (scrollPos < 0 || scrollPos > textHeight + visibleHeight)
                        ? lineSpacing
                        : ++scrollPos;
            y = bottom - scrollPos;

            g.setClip(x, currentY, maxLineWidth, visibleHeight);
            do {
                lineStart = lineStarts[firstLine - 1];
                lineEnd = colOffsets[firstLine - 1];
                if ((lineLen = lineEnd - lineStart) != 0
                    && y > currentY - lineSpacing
                    && y < bottom) {
                    g.drawChars(text, lineStart,
                                lineLen,
                                x + (maxLineWidth - font.charsWidth(text, lineStart, lineLen)) / 2,
                                y, Graphics.LEFT | Graphics.TOP);
                }
                y += lineSpacing;
            } while (firstLine++ < lastLine);

            // introFading is set once the last line has risen to within 40 pixels of the top, and
            // introTextHidden once it is more than 10 pixels above it.
            if (y < currentY + 40) introFading = true;
            if (y < currentY - 10) {
                introTextHidden = true;
            }
            break;
        }

        default:
            do {
                lineStart = lineStarts[firstLine - 1];
                lineEnd = colOffsets[firstLine - 1];
                if ((lineLen = lineEnd - lineStart) != 0) {
                    g.drawChars(text, lineStart, lineLen, baseX, y, Graphics.LEFT | Graphics.TOP);
                }
                y += lineSpacing;
            } while (firstLine++ < lastLine);
            break;
    }
}

    private static char readChar(DataInputStream dis) throws IOException {
        int n1 = dis.read();
        int n2 = dis.read();
        if ((n1 | n2) < 0) {
            throw new EOFException();
        }
        return (char) ((n2 << 8) + n1);
    }

}
