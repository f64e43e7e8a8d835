import java.io.DataInputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;

public final class GameCanvas extends Canvas implements Runnable {

	public  static int tick = 0;
	public static int idleTicksB = 0;
	public static int level = 0;

	/**
	 * Each key group owns one bit of level, so several keys can be held at once; pressing only
	 * sets that bit.
	 */
	public final void keyPressed(int key) {
        level |= keyToMask(key);
	}

    /**
     * Repeats add nothing, because a held key keeps its bit in level from keyPressed until
     * keyReleased.
     */
    public final void keyRepeated(int keyCode) {
    }

	/**
	 * This clears the bit even when another key sharing it is still held. For example, releasing
	 * the '2' key drops bit 1 while the UP game action is still down.
	 */
	public final void keyReleased(int key) {
        level &= ~keyToMask(key);
	}

    // Maps a device key code to its bit in the key state mask.
    private static int keyToMask(int key) {
        // Positive codes 1, 2, 5, 6 and 8 are the Canvas game actions UP, LEFT, RIGHT, DOWN and
        // FIRE, and 48 to 57 are KEY_NUM0 to KEY_NUM9. The keypad keys 2, 4, 6, 8 and 5 share the
        // bits of those actions, so both layouts steer the same way.
        switch (key) {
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
            case -21:
            case -6:
            case 21:
                return 131072;
            case -22:
            case -7:
            case 22:
                return 262144;
            // 35 is KEY_POUND and 42 is KEY_STAR, each with a bit of its own.
            case 35:
                return 65536;
            case 42:
                return 32768;
            case 48:
                return 32;
            case 49:
                return 64;
            case 50:
                return 1;
            case 51:
                return 256;
            case 52:
                return 4;
            case 53:
                return 16;
            case 54:
                return 8;
            case 55:
                return 4096;
            case 56:
                return 2;
            case 57:
                return 16384;
            // Unmapped keys give 0, so pressing or releasing them leaves level unchanged.
            default:
                return 0;
        }
    }

    // Keeps the keys pressed since the last call, then stores the current state.
    private static void updateKeyEdges() {
        // Example: with tick = 1 from the previous call and level = 3 now, idleTicksB becomes 2,
        // so only the newly pressed bit counts.
        idleTicksB = ~tick & level;
        // Storing the snapshot after the edge calculation makes a key that stays held report an
        // edge only once.
        tick = level;
    }

    /**
     * MIDP constants: FACE_MONOSPACE (32), STYLE_PLAIN (0), SIZE_SMALL (8).
     */
    private static Font font = Font.getFont(32, 0, 8);
    public static Random random;
    public static DataInputStream dataStream;

    public static int cursor;
    public static int gameState;
    public static int animFrame;
    public static int coins2;
    public static int countdown;
    public static boolean paused = false;
    public static boolean loaded;
    public static boolean cheatMode;
    public static boolean alertActive;
    public static boolean frozen = false;
    public static int alertTimer;
    public static String levelFile;
    public static String cacheTag = "MED3";
    public static boolean freeLook = false;
    public static boolean cameraMoved = false;
    public static boolean gameOver = false;
    public static boolean gameOver2 = false;
    public static boolean autoWalk = false;
    public static boolean flipped = false;
    public static boolean climbing = false;
    public static boolean arrowsBlocked = false;
    public static boolean attackReady = false;
    public static boolean falling = false;
    public static boolean bossAlive = false;
    public static boolean doorOpen = false;
    public static boolean hidden = false;
    public static boolean attacking = false;
    public static boolean pushing = false;
    public static boolean onLadder = false;
    public static boolean onHazard = false;
    public static boolean fadeOut = false;
    public static boolean firstRun = true;
    public static boolean bonusCollected = false;
    public static boolean blocked = false;
    public static boolean cheatOn = false;
    public static int bonusTimer = 0;
    public static int menuCount = 0;
    public static boolean bonusActive = false;
    public static boolean toggled = false;
    public static boolean muted = false;
    public static boolean pendingExit = false;
    public static int selectedItem = 0;
    public static int lastKey = -1;
    public static int tileType;
    public static int scrollY;
    public static int attackOffsetX;
    public static int attackOffsetY;
    public static int direction;
    public static boolean attacking2 = false;
    public static int comboCount;
    public static int killCount = 0;
    public static int difficulty = 1;
    public static final int blockTypes[] = { 13, 13, 13, 13, 13, 13, 13, 13, 0, 0, 0, 0, 1 };
    public static int bonusPoints;
    public static int cooldownTimer;
    public static String textPrompt1 = "\u5F00\u542F\u58F0\u97F3?";
    public static String firstOption = "\u662F";
    public static String secondOption = "\u5426";
    public static String headline = "\u7EE7\u7EED\u6E38\u620F?";
    public static String soundOnText = "\u5F00";
    public static String soundOffText = "\u5173";
    public static String loadingText = "\u6309\u4EFB\u610F\u952E\u8FD4\u56DE";
    public static String levelLabel = "\u5173\u5361";
    public static String[] mainMenuItems = { "\u5F00\u59CB\u6E38\u620F", "\u7EE7\u7EED\u6E38\u620F", "\u58F0\u97F3", "\u5E2E\u52A9",
            "\u5236\u4F5C\u7EC4", "\u7ED3\u675F" };
    public static String[] pauseItems = { "\u7EE7\u7EED", "\u58F0\u97F3", "\u4E3B\u83DC\u5355", "\u7ED3\u675F" };
    public static String rightHint = "\u8FD4\u56DE";
    public static String leftHint = "\u4E0B\u9875";
    public static int[][] cellTable;
    public static int coinCount = 0;
    public static int cellSize = 40;
    public static int lives;
    public static int hiScore;
    public static int stage;
    public static int savedValue = 0;
    /**
     * This has nine entries, indices 0 to 8. Keep levelImages the same length so that the same
     * index picks a matching file and image.
     */
    public static final String[] levelFiles = {
            "/mm00.o",
            "/mm01.o", "/mm02.o", "/mm03.o", "/mm04.o",
            "/mm05.o", "/mm06.o", "/mm07.o", "/mm08.o"

    };
    public static final String levelImages[] = { "/lv01.png", "/lv01.png",
        "/lv01.png", "/lv01.png", "/lv05.png", "/lv05.png", "/lv06.png", "/lv06.png", "/lv06.png" };
    public static final int levelStartDir[] = { 0, 0, 0, 1, 1, 1, 1, 1, 1, 1 };
    public static final int jumpTable[] = { 0, 0, 0, 5, 0, 0, 0, 0, 8 };
    private static int[][] valueGrid;
    private static int[][] indexGrid;
    public static byte[][] tileMap;
    public static boolean audioReady = false;
    public static int mapWidth;

    public static int mapHeight;
    private static int tilesPerRow;
    public static int cameraX;
    public static int cameraY;
    public static int doorCount;

    public static int enemyCount;
    public static int bulletCount;

    public static int fromY;
    public static int hitCount;
    public static int sparkCount;
    public static int jumpCount;
    public static int dashCount;
    public static int playerOffsetX;
    public static int playerOffsetY;
    public static int ropeStartY;
    public static int fallStartY;
    public static int boostTime;
    public static int freezeTime;
    public static int magnetTime;
    public static int rageTime;
    public static int comboTime;
    public static int moveDy;
    public static int facing;
    public static int lastMoveDir;
    public static int lifeTimer = 0;
    public static int minutesElapsed = 3;
    public static int secondsElapsed = 0;
    public static int limitX;
    public static int language;
    public static int holdTicks;
    public static int idleCounter;
    public static byte[] chunkCounts;
    public static int spawnX[][];
    public static int spawnY[][];
    public static int entityStates[][];
    public Image backdrop;
    public Image hudBar;
    public Image backgroundImage;
    public Image imgEnemy;
    public Image backBuffer;
    public Image bgTile;
    public Image iconImage;
    public Image arrowImage;
    public Image bossImage;
    public Graphics backGraphics;
    public static long lastTickMillis = 0;
    public static int bonusCount;
    public static int displayMinutes;
    public static int retryCount;
    public static int extraCount;
    public static int frameTick;
    public static boolean hasPending;
    public int attackRange = 25;
    public static int particlePos[][];
    public static int collisionMap[][];
    public static int particleLife[];
    public static byte bossPhase = -1;

    /**
     * Static initializers run in textual order, so these three start at -1 from bossPhase.
     * bossPhase must stay declared above them, because a forward reference by simple name does not
     * compile.
     */
    public static byte pendingState = bossPhase;
    public static byte loopSound = bossPhase;
    public static byte nextStateAfterIntro = bossPhase;
    public static SpriteSet[] chunks;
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
    public static Sprite[] blocks;

    public static Sprite[] blips;
    public static int coinSlots[][];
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
    public static Player music;

    public static int currentTrack = -1;
    public static boolean musicReady = true;
    /**
     * This runs parallel to musicTypes. The entry at each index is paired with the content type at
     * the same index, so both arrays must keep the same order and length.
     */
    public static final String musicPaths[] = { "splash.mid", "biao1.wav", "GetItem.mid",
        "SpeedItem.mid", "water.wav", "bump.mid" };
    /**
     * These are MIME content types for the file at the same index in musicPaths: MIDI files use
     * audio/midi and WAV files use audio/X-wav.
     */
    public static final String musicTypes[] = { "audio/midi", "audio/X-wav", "audio/midi",
        "audio/midi", "audio/X-wav", "audio/midi" };
    public static final char keyLabels[][] = { { 'H' }, { 'A' }, { 'S' }, { 'B' }, { 'E' },
        { 'D' }, { 'W' }, { 'G' }, { 'K' }, { 'X', '1' }, { 'X', '2' },
        { 'X', '3' }, { 'X', '4' }, { 'T', '1' }, { 'T', '2' }, { 'T', '3' },
        { 'T', '4' }, { 'T', '5' }, { 'T', '6' }, { 'T', '7' }, { 'T', '8' },
        { 'T', '9' }, { 'E', '1' }, { 'E', '2' }, { 'E', '3' }, { 'E', '4' },
        { 'E', '5' }, { 'E', 'D' } };

    public static final char controlCodes[] = { 'n', 'p' };
    private static char[] glyphBuffer;
    private static int glyphCount;
    private static int glyphWidth;

    private static int glyphHeight;

    private static int cursorX;

    private static int cursorY;

    private static int cursorDir;

    private static int[] lineStarts;
    private static int[] colOffsets;
    private static int[] pageStarts;

    private static int[] pageBreaks;

    private static int lineSpacing;
    private static int seedB;
    private static int scrollPos;
    private static int idleTicks = 0;
    public static int[] animationFrames;
    public static int animIndex = 0;

}
