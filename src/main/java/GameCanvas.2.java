import java.io.DataInputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Drives and draws the whole game in fixed 240 by 320 screen coordinates. Game state is held in
 * static fields and advanced one frame per renderFrame call.
 */
public final class GameCanvas extends Canvas implements Runnable {

    public static int keyCode = 0;
    /**
     * Bits of idleTicksB trigger one-off changes such as menu moves, facing and action starts.
     * Bits of level drive movement on every frame they are set.
     */
    public static int idleTicksB = 0;
    public static int level = 0;
    /**
     * Font.getFont(32, 0, 8) asks for FACE_MONOSPACE, STYLE_PLAIN and SIZE_SMALL.
     */
    private static Font font = Font.getFont(32, 0, 8);
    public static Random random;
    public static DataInputStream dataStream;
    /**
     * Shared by the menus, the intro and the stage select; each state wraps it to its own range.
     */
    public static int cursor;
    public static int menuItemIndex;
    /**
     * Counts frames within the current state; most setup states reset it.
     */
    public static int animFrame;
    public static int flashTicks;
    public static int boxSpeed;
    public static boolean flipSupported = false;
    public static boolean quitRequested;
    public static boolean saveOnStart;
    public static boolean graceActive;
    public static int graceTicks;
    public static String levelFile;
    public static String recordStoreName = "MED3";
    public static boolean freeLook = false;
    public static boolean keepHoldTicks = false;
    public static boolean poweredUp = false;
    public static boolean shielded = false;
    public static boolean autoWalk = false;
    public static boolean flipped = false;
    public static boolean climbing = false;
    public static boolean jumping = false;
    public static boolean jumpPeaked = false;
    public static boolean falling = false;
    public static boolean sinking = false;
    public static boolean doorOpen = false;
    public static boolean hanging = false;
    public static boolean onLedge = false;
    public static boolean pushing = false;
    public static boolean onLadder = false;
    public static boolean onHazard = false;
    public static boolean fadeOut = false;
    public static boolean showHud = true;
    public static boolean goalReached = false;
    public static boolean disguised = false;
    public static boolean disguiseCooldown = false;
    public static int disguiseTicks = 0;
    public static int cooldownTicks = 0;
    public static boolean disguiseLocked = false;
    public static boolean firstWorld = false;
    public static boolean introFading = false;
    public static boolean introTextHidden = false;
    public static int introFadeStart = 0;
    public static int triggerIndex = -1;
    public static int tileType;
    public static int scrollY;
    public static int attackOffsetX;
    public static int attackOffsetY;
    public static int direction;
    public static boolean attacking2 = false;
    public static int difficulty;
    public static int killCount = 0;
    public static int killTarget = 1;
    public static final int[] killTargets;
    public static int bonusPoints;
    public static int cooldownTimer;
    public static String textPrompt1;
    public static String firstOption;
    public static String secondOption;
    public static String headline;
    public static String soundOnText;
    public static String soundOffText;
    public static String loadingText;
    public static String levelLabel;
    public static String[] mainMenuItems;
    public static String[] pauseItems;
    public static String backLabel;
    public static String moreLabel;
    public static int coinCount;
    public static int lives;
    public static int hiScore;
    public static int stage;
    public static int unlockedStage;
    public static final String[] levelFiles;
    public static final String[] levelImages;
    public static final int[] levelStartDir;
    public static final int[] stageDifficulties;
    /**
     * Indexed by column first, in 8-pixel cells.
     */
    public static byte[][] tileMap;
    public static int mapWidth;
    public static int mapHeight;
    private static int tilesPerRow;
    /**
     * The screen shows the map from (cameraX, cameraY), and the player's world position is camera
     * plus player offset. The camera is kept within 0 to mapWidth - 240 and 0 to mapHeight - 320.
     */
    public static int cameraX;
    public static int cameraY;
    public static int prevCameraX;
    public static int prevCameraY;
    public static int panStartX;
    public static int panStartY;
    public static int panTargetX;
    public static int panTargetY;
    public static int panStepX;
    public static int panStepY;
    public static int playerOffsetX;
    public static int playerOffsetY;
    public static int ropeStartY;
    public static int fallStartY;
    public static int savedPlayerX;
    public static int savedPlayerY;
    public static int savedCameraX;
    public static int savedCameraY;
    /**
     * comboTime is this frame's horizontal step in pixels and moveDy the vertical one. Both are
     * reset to 0 on frames with no bits in level.
     */
    public static int comboTime;
    public static int moveDy;
    /**
     * 0 faces right and 1 faces left. Many player actions are a base number plus facing.
     */
    public static int facing;
    public static int lastMoveDir;
    public static int lifeTimer;
    public static int livesLeft;
    public static int holdTicks;
    public static int idleCounter;
    public static int[][] entityStates;
    public Image backdrop;
    public Image hudBar;
    public Image bgTile;
    public Image imgEnemy;
    public Image backBuffer;
    public Image bonusImageSet;
    public Image iconImage;
    public Image arrowImage;
    public Image bossImage;
    public Graphics backGraphics;
    public static int lastLogicTick;
    public static int alertCount;
    public static int logicTick;
    public static boolean pauseHandled;
    /**
     * Selects the case in renderFrame. pendingState holds the state to resume from the pause menu
     * (36).
     */
    public static byte gameState;
    public static byte nextState;
    public static byte pendingState;
    public static byte nextStateAfterIntro;
    public static SpriteSet[] chunks;
    public static Sprite cursorSprite;
    public static Sprite player;
    public static Sprite itemSprite;
    public static Sprite companionActor;
    public static Sprite enemySprite;
    public static Sprite coinActor;
    public static Sprite keySprite;
    public static Sprite coinSprite;
    public static Sprite spikeActor;
    public static Sprite cursorSprite2;
    public static Sprite bossSprite;
    public static Sprite bossShadowSprite;
    public static Sprite[] actors;
    public static boolean musicReady;
    private static int itemCount;
    private static int lineSpacing;
    public static int[] animationFrames;
    public static int messageDelay;

    /**
     * Runs one frame of the game, chosen by gameState. The setup states 3, 5, 7, 9, 11, 14, 19,
     * 21, 23, 25, 27, 29, 31 and 33 have no break or return and fall into the next case, so the
     * first frame of the following state is drawn in the same call. A break there would add one
     * frame that draws nothing. animFrame and cursor are shared by every state, and each setup
     * state resets them before use.
     */
    private void renderFrame(Graphics graphics) {
        // Taken before any state moves the camera, so prevCameraX and prevCameraY always hold the
        // position from the start of this frame.
        prevCameraX = cameraX;
        prevCameraY = cameraY;
        switch (gameState) {
            default:
                return;

            case -1:
                return;

            case 0:
                // Line spacing is the font height plus 3 pixels. chunks has 21 slots, matching the
                // 21-chunk load and unload loops.
                lineSpacing = font.getHeight() + 3;
                chunks = new SpriteSet[21];
                initGame();
                random = new Random();
                // Load errors are ignored here and in every image load below.
                try {
                    backdrop = Image.createImage("/L11.png");
                    hudBar = Image.createImage("/L12.png");
                } catch (Exception exception) {
                }
                animFrame = 0;
                gameState = 2;
                return;

            case 1:
                graphics.setColor(0);
                graphics.fillRect(0, 0, 240, 320);
                graphics.setColor(0xffffff);
                // Anchor 17 is TOP | HCENTER. Elsewhere, 3 centres both ways, 40 is BOTTOM |
                // RIGHT, 36 is BOTTOM | LEFT, and 0 means TOP | LEFT.
                graphics.drawString(loadingText, 120, 150, 17);
                // Any bit in idleTicksB leaves the loading screen for nextStateAfterIntro.
                if (idleTicksB != 0) {
                    gameState = nextStateAfterIntro;
                }
                return;

            case 2:
                // The image swap happens before drawing, so frames 15 and 30 already show the new
                // image. Frames 0 to 14 show two images on white, 15 to 29 one centred image on
                // white, and from 30 on the image is on black with a bar at the bottom. At
                // animFrame 46 the sequence moves to state 3.
                if (animFrame == 15) {
                    try {
                        backdrop = Image.createImage("/L2.png");
                    } catch (Exception exception1) {
                    }
                } else if (animFrame == 30) {
                    try {
                        backdrop = Image.createImage("/L3.png");
                        hudBar = Image.createImage("/L31.png");
                    } catch (Exception exception1) {
                    }
                } else if (animFrame > 45) {
                    gameState = 3;
                }
                if (animFrame < 15) {
                    graphics.setClip(0, 0, 240, 320);
                    graphics.setColor(0xffffff);
                    graphics.fillRect(0, 0, 240, 320);
                    graphics.drawImage(backdrop, 120, 15, 17);
                    graphics.drawImage(hudBar, 120, 115, 17);
                } else if (animFrame < 30) {
                    graphics.setClip(0, 0, 240, 320);
                    graphics.setColor(0xffffff);
                    graphics.fillRect(0, 0, 240, 320);
                    graphics.drawImage(backdrop, 120, 160, 3);
                } else {
                    graphics.setClip(0, 0, 240, 320);
                    graphics.setColor(0);
                    graphics.fillRect(0, 0, 240, 320);
                    graphics.drawImage(backdrop, 120, 160, 3);
                    graphics.drawImage(hudBar, 120, 300, 17);
                }
                animFrame++;
                return;

            case 3:
                gameState = 4;
                hudBar = null;
                try {
                    backdrop = Image.createImage("/splash.png");
                } catch (Exception exception1) {
                }

            case 4:
                graphics.setColor(0);
                graphics.fillRect(0, 0, 240, 320);
                graphics.drawImage(backdrop, 120, 0, 17);
                graphics.setColor(0xffffff);
                graphics.drawString(textPrompt1, 120, 150, 17);
                graphics.drawString(firstOption, 238, 318, 40);
                graphics.drawString(secondOption, 2, 318, 36);
                // Bits 0x10 or 0x20000 go on with music off, and 0x40000 with music on. A frame
                // with both ends with music on, because that test runs last.
                if ((idleTicksB & 0x10) != 0 || (idleTicksB & 0x20000) != 0) {
                    musicReady = false;
                    gameState = 5;
                }
                if ((idleTicksB & 0x40000) != 0) {
                    musicReady = true;
                    gameState = 5;
                }
                return;

            // Return to the main menu. Every image and sprite reference is dropped, the level is
            // cleared and all 21 chunks are unloaded before collecting, so the old level can be
            // freed before the splash image is loaded.
            case 5:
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
                } catch (Exception exception3) {
                }
                // Input fields are cleared so the key that led here does not also act on the menu.
                cursor = 0;
                animFrame = 0;
                keyCode = 0;
                idleTicksB = 0;
                level = 0;

            case 6: {
                graphics.setClip(0, 0, 240, 320);
                graphics.setColor(0);
                graphics.fillRect(0, 0, 240, 320);
                graphics.drawImage(backdrop, 120, 0, 17);
                animFrame++;
                graphics.setColor(0xffffff);
                String s9 = mainMenuItems[cursor];
                int halfHeight = font.getHeight() / 2;
                // Item 2 shows the current sound setting after its label.
                if (cursor == 2) {
                    s9 = s9 + " " + (musicReady ? soundOnText : soundOffText);
                }
                graphics.drawString(s9, 120, 270, 17);
                // The arrows beside the item sway by 0 to 2 pixels, changing every two frames;
                // animFrame 6 gives j 3 and offset 0. Each arrow is five vertical lines shrinking
                // from 11 to 3 pixels. k centres them on the text: with a 16-pixel font, k is 270
                // + 4 + 2 = 276.
                int j = animFrame / 2;
                graphics.setColor(0xffffff);
                int i1 = 30 - j % 3;
                int k = 270 + halfHeight / 2 + 2;
                for (int l = 0; l < 5; l++) {
                    graphics.drawLine(i1 - l, k - (5 - l), i1 - l, k + (5 - l));
                }

                i1 = 210 + j % 3;
                for (int i2 = 0; i2 < 5; i2++) {
                    graphics.drawLine(i1 + i2, k - (5 - i2), i1 + i2, k + (5 - i2));
                }

                graphics.setClip(0, 0, 240, 320);
                playMusic(0, -1, false);
                if ((idleTicksB & 4) != 0) {
                    cursor--;
                }
                if ((idleTicksB & 8) != 0) {
                    cursor++;
                }
                // Six items, so the cursor wraps between 0 and 5.
                if (cursor < 0) {
                    cursor = 5;
                }
                if (cursor >= 6) {
                    cursor = 0;
                }
                if ((idleTicksB & 0x10) != 0 || (idleTicksB & 0x20000) != 0) {
                    switch (cursor) {
                        case 0:
                            animFrame = 0;
                            gameState = 11;
                            livesLeft = 3;
                            // saveOnStart saves progress when a new game starts from the first
                            // item.
                            if (saveOnStart) {
                                saveProgress();
                            }
                            break;

                        case 1:
                            animFrame = 0;
                            livesLeft = 3;
                            gameState = 13;
                            cursor = 0;
                            break;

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
                // Keeps animFrame bounded; the reset causes a one-time jump in the arrow sway.
                if (animFrame > 400000) {
                    animFrame = 0;
                    return;
                }
                return;
            }

            case 7:
                gameState = 8;
                animFrame = 0;
                showMessage(0, 1);

            case 8:
                graphics.setClip(0, 0, 240, 320);
                graphics.setColor(0);
                graphics.fillRect(0, 0, 240, 320);
                graphics.setClip(0, 0, 240, 320);
                graphics.setColor(0xff0000);
                drawText(graphics, menuItemIndex + 1, 20, 20);
                graphics.setClip(0, 0, 240, 320);
                graphics.setColor(0xff0000);
                graphics.drawString(moreLabel, 2, 318, 36);
                graphics.drawString(backLabel, 238, 318, 40);
                if ((idleTicksB & 0x10) != 0 || (idleTicksB & 0x20000) != 0) {
                    menuItemIndex++;
                }
                if ((idleTicksB & 1) != 0) {
                    menuItemIndex--;
                }
                if ((idleTicksB & 2) != 0) {
                    menuItemIndex++;
                }
                // Pages wrap within itemCount; the page shown is menuItemIndex + 1.
                if (menuItemIndex < 0) {
                    menuItemIndex = itemCount - 1;
                }
                if (menuItemIndex > itemCount - 1) {
                    menuItemIndex = 0;
                }
                // Leaving is delayed a few frames after the back key
                if ((idleTicksB & 0x40000) != 0) {
                    // The back key sets animFrame to 3, and this frame counts it down to 2. The
                    // next frame reaches 1 and leaves for nextState, which is 5, the main menu. A
                    // second press while counting does not restart the delay.
                    if (animFrame == 0) {
                        animFrame = 3;
                    }
                    nextState = 5;
                }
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
                graphics.drawString(backLabel, 238, 318, 40);
                if ((idleTicksB & 0x40000) != 0) {
                    gameState = 5;
                }
                return;

            case 11:
                gameState = 12;
                try {
                    backdrop = Image.createImage("/B_01.png");
                    hudBar = Image.createImage("/A_01.png");
                } catch (Exception exception4) {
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
                graphics.drawImage(backdrop, 120, 88, 3);
                graphics.drawImage(hudBar, 120, 240, 3);
                boolean skip = false;
                if (idleTicksB != 0) {
                    skip = true;
                }
                if (animFrame < 30) {
                    graphics.setColor(0);
                    // Opening shutters: each band is (30 - animFrame) * 152 / 60 pixels, 76 at
                    // frame 0 and 0 at frame 30. The top band starts at y 8 and the bottom band
                    // ends at y 160.
                    graphics.fillRect(0, 8, 240, (30 - animFrame) * 152 / 60);
                    graphics.fillRect(0, 160 - (30 - animFrame) * 152 / 60, 240, (30 - animFrame) * 152 / 60);
                } else if (animFrame > 30 && introFading) {
                    int k2 = animFrame - introFadeStart;
                    graphics.setColor(0);
                    graphics.fillRect(0, 96 - k2 * 152 / 60, 240, k2 * 152 / 60);
                    graphics.fillRect(0, 96, 240, k2 * 152 / 60);
                    if (k2 > 30) {
                        // Four pages: cursor 0 to 3 use texts 9 to 12 and images /B_01.png to
                        // /B_04.png. After the last page, play starts at stage 0.
                        if (cursor < 3) {
                            cursor++;
                            introFading = false;
                            introTextHidden = false;
                            animFrame = 0;
                            showTextAt(9 + cursor, 4, 198, 120);
                            try {
                                backdrop = Image.createImage("/B_0" + (cursor + 1) + ".png");
                            } catch (Exception exception5) {
                            }
                        } else {
                            cursor = 0;
                            stage = cursor;
                            difficulty = stageDifficulties[stage];
                            gameState = 14;
                        }
                    }
                }
                // Any input moves to the next page at once, without the closing shutters.
                if (skip) {
                    if (cursor < 3) {
                        cursor++;
                        introFading = false;
                        introTextHidden = false;
                        animFrame = 0;
                        showTextAt(9 + cursor, 4, 198, 120);
                        try {
                            backdrop = Image.createImage("/B_0" + (cursor + 1) + ".png");
                        } catch (Exception exception6) {
                        }
                    } else {
                        cursor = 0;
                        stage = cursor;
                        difficulty = stageDifficulties[stage];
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
                if ((idleTicksB & 1) != 0) {
                    cursor--;
                }
                if ((idleTicksB & 2) != 0) {
                    cursor++;
                }
                if (cursor < 0) {
                    cursor = 8;
                }
                if (cursor > 8) {
                    cursor = 0;
                }
                // The list is drawn when nothing is confirmed or when the cursor is on a locked
                // stage, so confirming a locked stage does nothing. The nine stages are 20 pixels
                // apart from y 15, and locked ones are grey.
                if (((idleTicksB & 0x10) == 0 && (idleTicksB & 0x20000) == 0) || cursor > unlockedStage) {
                    graphics.setClip(0, 0, 240, 320);
                    graphics.setColor(0);
                    graphics.fillRect(0, 0, 240, 320);
                    graphics.setColor(0xffffff);
                    for (int j1 = 0; j1 < 9; j1++) {
                        if (j1 <= unlockedStage) {
                            graphics.setColor(0xffffff);
                        } else {
                            graphics.setColor(0x888888);
                        }
                        graphics.drawString(levelLabel + (j1 + 1), 100, 15 + j1 * 20, 0);
                    }

                    graphics.drawString(">", 80, 20 * cursor + 15, 0);
                    return;
                }
                stage = cursor;
                difficulty = stageDifficulties[stage];
                gameState = 14;
                return;

            // Teardown before a stage: stops music and drops every image and sprite reference
            // before System.gc(), so their memory can be reclaimed before state 15 loads the next
            // stage. Falls into state 15 with animFrame 0.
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
                for (int k1 = 0; k1 < 21; k1++) {
                    unloadChunk(k1);
                }

                System.gc();
                Thread.yield();
                Thread.yield();
                Thread.yield();

            case 15: {
                // Loading is spread over frames so the progress bar below is redrawn between
                // steps. The sprites exist from frame 4, before the map step calls
                // player.setAction on frame 8.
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
                        // getResourceAsStream on the String class resolves the absolute path in
                        // levelFile from the application's resources. A read failure is ignored
                        // and loading goes on.
                        dataStream = new DataInputStream(levelFile.getClass().getResourceAsStream(levelFile));
                        loadMap(dataStream);
                    } catch (Exception exception) {
                    }
                    comboTime = 0;
                    moveDy = 0;
                    // levelStartDir 1 starts the player facing right (facing 0); any other value
                    // starts facing left.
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
                        // Stages 4 and 5 use /bg05.png and stages 6 to 8 use /bg06.png. On stages
                        // 0 to 3, backdrop stays null after the teardown.
                        if ((stage == 4) || (stage == 5)) {
                            backdrop = Image.createImage("/bg05.png");
                        } else if (stage > 5) {
                            backdrop = Image.createImage("/bg06.png");
                        }
                        // The tile sheet is cut into 16-pixel columns, so a 256-pixel-wide sheet
                        // gives 16 tiles per row.
                        tilesPerRow = bgTile.getWidth() / 16;
                        bgTile.getWidth();
                        bgTile.getHeight();
                        backBuffer = Image.createImage(240, 320);
                        backGraphics = backBuffer.getGraphics();
                        iconImage = Image.createImage("/icon.png");
                        bonusImageSet = Image.createImage("/wave.png");
                        arrowImage = Image.createImage("/arrow1.png");
                        // The boss image is loaded only when difficulty is 8.
                        if (difficulty == 8) {
                            bossImage = Image.createImage("/boss.png");
                        }
                        hudBar = Image.createImage("/top.png");
                        if (flipSupported) {
                            // Mirrored copy of the tile set
                            int j = bgTile.getWidth();
                            imgEnemy = Image.createImage(j, bgTile.getHeight());
                            // Transform 2 is TRANS_MIRROR, a horizontal flip of the whole sheet.
                            imgEnemy.getGraphics().drawRegion(bgTile, 0, 0, j, bgTile.getHeight(), 2, 0, 0, 0);
                        }
                    } catch (Exception exception2) {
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
                    keepHoldTicks = false;
                    poweredUp = false;
                    shielded = false;
                    flipped = false;
                    attacking2 = false;
                    climbing = false;
                    autoWalk = false;
                    onHazard = false;
                    onLedge = false;
                    pushing = false;
                    jumping = false;
                    jumpPeaked = false;
                    falling = false;
                    sinking = false;
                    doorOpen = false;
                    hanging = false;
                    onLadder = false;
                    fadeOut = false;
                    goalReached = false;
                    killCount = 0;
                    // killTarget comes from the stage table; only difficulty 3 compares killCount
                    // with it.
                    killTarget = killTargets[stage];
                    showHud = true;
                    coinCount = 0;
                    if (stage == 5) {
                        autoWalk = true;
                    }
                    disguised = false;
                    disguiseCooldown = false;
                    disguiseLocked = false;
                    hiScore = 0;
                    lives = 0;
                    cooldownTimer = 0;
                }
                graphics.setClip(0, 0, 240, 320);
                graphics.setColor(0);
                graphics.fillRect(0, 0, 240, 320);
                // The bar grows 10 pixels a frame, up to 200 pixels at frame 20. State 31 follows
                // once animFrame passes 23.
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
                // graceTicks counts frames here, not logic ticks.
                if (graceTicks > 0) {
                    graceTicks--;
                }
                if (graceTicks <= 0) {
                    graceActive = false;
                }
                // A pending animationFrames[0] message opens once messageDelay passes 4. The slot
                // is then cleared so the message shows once.
                if (animationFrames[0] != 0) {
                    messageDelay++;
                    if (messageDelay > 4) {
                        gameState = 25;
                        bonusPoints = animationFrames[0];
                        animationFrames[0] = 0;
                    }
                }
                // Bit 0x20000 of level opens the pause menu. The current state is saved in
                // pendingState so state 36 can resume it, and level is cleared so the bit is not
                // seen again. Every in-play state has this same block.
                if ((level & 0x20000) != 0) {
                    level = 0;
                    pendingState = gameState;
                    gameState = 36;
                    pauseTimer();
                    cursor = 0;
                    pauseHandled = false;
                    return;
                }
                // In free look the camera moves 16 pixels a frame and the player does not move.
                // The bounds below still keep the camera in the map by shifting the player offset.
                if (freeLook) {
                    if ((level & 4) != 0) {
                        cameraX -= 16;
                    }
                    if ((level & 8) != 0) {
                        cameraX += 16;
                    }
                    if ((level & 1) != 0) {
                        cameraY -= 16;
                    }
                    if ((level & 2) != 0) {
                        cameraY += 16;
                    }
                } else {
                    // Nothing here checks disguised, so pressing again while disguised restarts
                    // the 8 ticks and reloads the image. The swap replaces SpriteSet.images[0] for
                    // everything drawn from it. A failed load is ignored and keeps the current
                    // image.
                    if ((idleTicksB & 0x8000) != 0 && !disguiseLocked && !disguiseCooldown) {
                        disguised = true;
                        disguiseTicks = 8;
                        try {
                            SpriteSet.images[0] = Image.createImage("/people2.png");
                        } catch (Exception exception7) {
                        }
                    }
                    // Bit 0x20 of idleTicksB enters look mode and ends the frame before any
                    // movement or drawing.
                    if ((idleTicksB & 0x20) != 0) {
                        gameState = 17;
                        return;
                    }
                    if ((idleTicksB & 0x10000) != 0 && !climbing && !attacking2) {
                        // Player actions are a base number plus facing, with 0 for right and 1 for
                        // left. While the player is in action 40 + facing, no new attack action or
                        // hit check starts.
                        if (player.state != 40 + facing) {
                            if (flipped) {
                                player.setAction(34 + facing);
                                attackOffsetY = playerOffsetY - 20;
                            } else {
                                player.setAction(36 + facing);
                                attackOffsetY = playerOffsetY - 40;
                            }
                            checkEnemyHits();
                            // The cooldown is set only from zero, so repeated attacks do not
                            // extend it.
                            if (cooldownTimer == 0) {
                                cooldownTimer = 10;
                            }
                        }
                        hanging = false;
                        attacking2 = true;
                        direction = facing;
                        if (direction != 0) {
                            cursorSprite.setAction(0);
                        } else {
                            cursorSprite.setAction(1);
                        }
                        // The attack point sits 14 pixels ahead of the player: +14 facing right,
                        // -14 facing left. Its height was set above: 20 pixels up when flipped, 40
                        // otherwise.
                        attackOffsetX = playerOffsetX + (direction == 0 ? 1 : -1) * 14;
                    }
                    if ((idleTicksB & 0x10) != 0 && !falling && !jumping && !climbing && !onLedge && !pushing) {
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
                        hanging = false;
                    }
                    if ((idleTicksB & 8) != 0 && hanging && facing != 0) {
                        facing = 0;
                        holdTicks = 0;
                        player.setAction(22 + facing);
                    }
                    if ((level & 8) != 0 && climbing) {
                        if (facing != 0) {
                            facing = 0;
                        }
                        int j2 = 0;
                        comboTime = 4;
                        tileType = getCollision(cameraX + playerOffsetX + comboTime, cameraY + playerOffsetY);
                        scrollY = getCollision(cameraX + playerOffsetX + comboTime, cameraY + playerOffsetY - 24);
                        // Here the grouping is the other way round: tile 17 counts as a place to
                        // step off only while onLadder is true. The climb ends only when the tile
                        // 24 pixels above is 0; the player is then lifted 16 pixels and snapped to
                        // the floor.
                        if ((onLadder && tileType == 17 || tileType == 5 || tileType == 15 || tileType == 3 || tileType == 13) && scrollY == 0) {
                            j2 = 1;
                        }
                        if (j2 != 0) {
                            player.setAction(0 + facing);
                            playerOffsetY -= 16;
                            snapToFloor();
                            climbing = false;
                        } else {
                            if (player.state != 14 + facing) {
                                player.setAction(14 + facing);
                            }
                            if ((tileType = getCollision(cameraX + playerOffsetX + 14 + comboTime, cameraY + playerOffsetY - 24)) == 9) {
                                if (cameraX + comboTime <= mapWidth - 240 && playerOffsetX > 48) {
                                    cameraX += comboTime;
                                } else {
                                    playerOffsetX += comboTime;
                                }
                            }
                        }
                    }
                    if ((idleTicksB & 8) != 0 && pushing && facing != 0) {
                        facing = 0;
                        holdTicks = 0;
                        player.setAction(30 + facing);
                        alignOnRope();
                    }
                    if ((idleTicksB & 8) != 0 && !falling && !jumping && !climbing && !hanging && !onLedge && !pushing && facing != 0) {
                        facing = 0;
                        holdTicks = 0;
                        if (flipped) {
                            player.setAction(24);
                        } else {
                            player.setAction(0);
                        }
                    }
                    if ((level & 8) != 0 && !falling && !jumping && !climbing && !hanging && !onLedge && !pushing) {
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
                        // Step per frame: 8 pixels normally, 4 while flipped.
                        comboTime = flipped ? 4 : 8;
                        boolean canMove = canMoveTo(playerOffsetX + comboTime + 12, playerOffsetY);
                        boolean hitWall = isSolidTile(playerOffsetX + comboTime + 12, playerOffsetY);
                        if (!flipped && canMove) {
                            canMove = false;
                            tileType = getCollision(cameraX + playerOffsetX + comboTime + 12, cameraY + playerOffsetY - 48);
                            // && binds tighter than ||, so tile 17 counts as headroom only while
                            // onLadder is false, while tiles 0, 11 and 9 always count. The check
                            // looks 48 pixels above the feet at the step's target and is skipped
                            // while flipped.
                            if (!onLadder && tileType == 17 || tileType == 0 || tileType == 11 || tileType == 9) {
                                canMove = true;
                            }
                        }
                        if (canMove) {
                            // Probe in 4-pixel steps; stops as soon as one is blocked
                            int k3 = Math.abs(comboTime / 4);
                            for (int i4 = 0; i4 < k3 && (canMove = !checkInteraction(playerOffsetX + i4 * 4, playerOffsetY)); i4++) {
                            }
                        }
                        // When isSolidTile reports the tile ahead, the walk turns into a fall.
                        // fallStartY records the world y where the fall began, and the player is
                        // carried a fixed 20 pixels forward under the same scrolling rule as a
                        // normal step.
                        if (hitWall) {
                            player.setAction(8 + facing);
                            jumping = false;
                            falling = true;
                            fallStartY = playerOffsetY + cameraY;
                            comboTime = 20;
                        }
                        if (canMove || hitWall) {
                            // Scrolling rule for a right step: the camera takes the step only if
                            // that keeps it within mapWidth - 240 and the player is already right
                            // of x 48. Otherwise the player moves on screen. Left steps use the
                            // mirror margin 192, which is 240 - 48.
                            if (cameraX + comboTime <= mapWidth - 240 && playerOffsetX > 48) {
                                cameraX += comboTime;
                            } else {
                                playerOffsetX += comboTime;
                            }
                        }
                    }
                    if ((idleTicksB & 4) != 0 && hanging && facing != 1) {
                        facing = 1;
                        holdTicks = 0;
                        player.setAction(22 + facing);
                    }
                    if ((level & 4) != 0 && climbing) {
                        int j2 = 0;
                        comboTime = -4;
                        tileType = getCollision(cameraX + playerOffsetX + comboTime, cameraY + playerOffsetY);
                        scrollY = getCollision(cameraX + playerOffsetX + comboTime, cameraY + playerOffsetY - 24);
                        if ((onLadder && tileType == 17 || tileType == 5 || tileType == 15 || tileType == 3 || tileType == 13) && scrollY == 0) {
                            j2 = 1;
                        }
                        if (j2 != 0) {
                            player.setAction(0 + facing);
                            playerOffsetY -= 16;
                            snapToFloor();
                            climbing = false;
                        } else {
                            if (facing != 1) {
                                facing = 1;
                            }
                            if (player.state != 14 + facing) {
                                player.setAction(14 + facing);
                            }
                            if ((tileType = getCollision(cameraX + playerOffsetX - 14 + comboTime, cameraY + playerOffsetY - 24)) == 9) {
                                if (cameraX + comboTime >= 0 && playerOffsetX < 192) {
                                    cameraX += comboTime;
                                } else {
                                    playerOffsetX += comboTime;
                                }
                            }
                        }
                    }
                    if ((idleTicksB & 4) != 0 && pushing && facing != 1) {
                        facing = 1;
                        holdTicks = 0;
                        player.setAction(30 + facing);
                        alignOnRope();
                    }
                    if ((idleTicksB & 4) != 0 && !falling && !jumping && !climbing && !hanging && !onLedge && !pushing && facing != 1) {
                        facing = 1;
                        holdTicks = 0;
                        if (flipped) {
                            player.setAction(25);
                        } else {
                            player.setAction(1);
                        }
                    }
                    if ((level & 4) != 0 && !falling && !jumping && !climbing && !hanging && !onLedge && !pushing) {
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
                        // Mirror of the right-hand walk: the step is negative, the wall probe is
                        // 12 pixels to the left, and the 4-pixel probes step back from
                        // playerOffsetX.
                        comboTime = flipped ? -4 : -8;
                        boolean canMove = canMoveTo(playerOffsetX + comboTime - 12, playerOffsetY);
                        boolean hitWall = isSolidTile(playerOffsetX + comboTime - 12, playerOffsetY);
                        if (!flipped && canMove) {
                            canMove = false;
                            tileType = getCollision(cameraX + playerOffsetX + comboTime - 12, cameraY + playerOffsetY - 48);
                            if (!onLadder && tileType == 17 || tileType == 0 || tileType == 11 || tileType == 9) {
                                canMove = true;
                            }
                        }
                        if (canMove) {
                            int k3 = Math.abs(comboTime / 4);
                            for (int i5 = 0; i5 < k3 && (canMove = !checkInteraction(playerOffsetX - i5 * 4, playerOffsetY)); i5++) {
                            }
                        }
                        if (hitWall) {
                            player.setAction(8 + facing);
                            jumping = false;
                            falling = true;
                            fallStartY = playerOffsetY + cameraY;
                            comboTime = -20;
                        }
                        if (canMove || hitWall) {
                            if (cameraX + comboTime >= 0 && playerOffsetX < 192) {
                                cameraX += comboTime;
                            } else {
                                playerOffsetX += comboTime;
                            }
                        }
                    }
                    if ((idleTicksB & 0x4000) != 0 && !falling && !jumping && !climbing && !hanging && !onLedge && !pushing) {
                        if (facing != 0) {
                            facing = 0;
                            holdTicks = 0;
                        }
                        if (player.state != 24) {
                            player.setAction(24);
                        }
                        flipped = true;
                    }
                    if ((level & 0x4000) != 0 && !falling && !jumping && !climbing && !hanging && !onLedge && !pushing) {
                        if (player.state == 24) {
                            player.setAction(26);
                        }
                        // This walk while flipped moves 4 pixels and skips the headroom check that
                        // the normal walk uses.
                        comboTime = 4;
                        boolean canMove = canMoveTo(playerOffsetX + comboTime + 12, playerOffsetY);
                        boolean hitWall = isSolidTile(playerOffsetX + comboTime + 12, playerOffsetY);
                        if (canMove) {
                            int k3 = Math.abs(comboTime / 4);
                            for (int i5 = 0; i5 < k3 && (canMove = !checkInteraction(playerOffsetX + i5 * 4, playerOffsetY)); i5++) {
                            }
                        }
                        if (hitWall) {
                            player.setAction(8 + facing);
                            jumping = false;
                            falling = true;
                            fallStartY = playerOffsetY + cameraY;
                            comboTime = 20;
                        }
                        if (canMove || hitWall) {
                            if (cameraX + comboTime <= mapWidth - 240 && playerOffsetX > 48) {
                                cameraX += comboTime;
                            } else {
                                playerOffsetX += comboTime;
                            }
                        }
                    }
                    if ((idleTicksB & 0x1000) != 0 && !falling && !jumping && !climbing && !hanging && !onLedge && !pushing) {
                        if (facing != 1) {
                            facing = 1;
                            holdTicks = 0;
                        }
                        if (player.state != 25) {
                            player.setAction(25);
                        }
                        flipped = true;
                    }
                    if ((level & 0x1000) != 0 && !falling && !jumping && !climbing && !hanging && !onLedge && !pushing) {
                        if (player.state == 25) {
                            player.setAction(27);
                        }
                        comboTime = -4;
                        boolean canMove = canMoveTo(playerOffsetX + comboTime - 12, playerOffsetY);
                        boolean hitWall = isSolidTile(playerOffsetX + comboTime - 12, playerOffsetY);
                        if (canMove) {
                            int k3 = Math.abs(comboTime / 4);
                            for (int i5 = 0; i5 < k3 && (canMove = !checkInteraction(playerOffsetX - i5 * 4, playerOffsetY)); i5++) {
                            }
                        }
                        if (hitWall) {
                            player.setAction(8 + facing);
                            jumping = false;
                            falling = true;
                            fallStartY = playerOffsetY + cameraY;
                            comboTime = -20;
                        }
                        if (canMove || hitWall) {
                            if (cameraX + comboTime >= 0 && playerOffsetX < 192) {
                                cameraX += comboTime;
                            } else {
                                playerOffsetX += comboTime;
                            }
                        }
                    }
                    if ((idleTicksB & 2) != 0 && pushing) {
                        player.setAction(32);
                        boolean foundGround = false;
                        // Looks for a trigger tile 24 pixels up at 16, 24 and 32 pixels to the
                        // left. Without one, the player lets go and falls.
                        for (int i5 = 0; i5 < 3 && !(foundGround = isTrigger(playerOffsetX - 16 - i5 * 8, playerOffsetY - 24)); i5++) {
                        }
                        if (!foundGround) {
                            player.setAction(8 + facing);
                            falling = true;
                            fallStartY = playerOffsetY + cameraY;
                            pushing = false;
                        } else {
                            moveDy = 16;
                            int k3 = Math.abs(moveDy / 8);
                            boolean landed = false;
                            for (int i5 = 0; i5 < k3 + 1; i5++) {
                                moveDy = i5 * 8;
                                // Probes 0, 8 and 16 pixels below. moveDy ends at the first offset
                                // that is not free, or at 16 if all three are free. If the very
                                // first probe is blocked, moveDy stays 0 and nothing moves.
                                if ((landed = !isFreeAt(playerOffsetX, playerOffsetY + moveDy))) {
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
                            // while sinking costs 200 through addProgress.
                            if (sinking && landed && playerOffsetY > 320) {
                                addProgress(-200);
                            }
                        }
                    }
                    if ((idleTicksB & 2) != 0 && !pushing && !falling && !jumping) {
                        if (hanging) {
                            player.setAction(20 + facing);
                            hanging = false;
                        } else {
                            if (!flipped && !climbing && !onLedge && !pushing) {
                                int j2 = 0;
                                // Going down a ladder needs one of tiles 5, 15, 3 or 13 at the
                                // feet and tile 9 48 pixels below; onLadder with tile 17 also
                                // allows it. The player then drops 40 pixels into the climb.
                                // Otherwise the player becomes flipped.
                                tileType = getCollision(cameraX + playerOffsetX + comboTime, cameraY + playerOffsetY);
                                scrollY = getCollision(cameraX + playerOffsetX + comboTime, cameraY + playerOffsetY + 48);
                                if ((tileType == 5 || tileType == 15 || tileType == 3 || tileType == 13) && scrollY == 9) {
                                    j2 = 1;
                                }
                                if (onLadder && tileType == 17) {
                                    j2 = 1;
                                }

                                if (j2 != 0) {
                                    player.setAction(16 + facing);
                                    playerOffsetY += 40;
                                    climbing = true;
                                } else {
                                    player.setAction(28 + facing);
                                    flipped = true;
                                }
                            }

                            if (climbing) {
                                int j2 = 0;
                                tileType = getCollision(cameraX + playerOffsetX + comboTime, cameraY + playerOffsetY);
                                scrollY = getCollision(cameraX + playerOffsetX + comboTime, cameraY + playerOffsetY + 48);
                                if ((onLadder && tileType == 17 || tileType == 15 || tileType == 5 || tileType == 3 || tileType == 13 || tileType == 13) && scrollY != 9) {
                                    j2 = 1;
                                }
                                if (j2 != 0) {
                                    player.setAction(0 + facing);
                                    snapToFloor();
                                    climbing = false;
                                }
                            }
                        }
                    }

                    // Dropping from a ledge moves the player 64 pixels down and starts a fall.
                    if ((level & 2) != 0 && onLedge && !pushing) {
                        onLedge = false;
                        playerOffsetY += 64;
                        player.setAction(8 + facing);
                        jumping = false;
                        falling = true;
                        fallStartY = playerOffsetY + cameraY;
                        comboTime = -20;
                    }
                    // Climbing down moves 8 pixels a frame, and only while the tile at the new
                    // position 24 pixels above the feet is 9. The camera takes the step unless
                    // that would pass mapHeight - 320.
                    if ((level & 2) != 0 && climbing) {
                        int j2 = 0;
                        moveDy = 8;
                        tileType = getCollision(cameraX + playerOffsetX, cameraY + playerOffsetY + moveDy);
                        scrollY = getCollision(cameraX + playerOffsetX, cameraY + playerOffsetY + 48 + moveDy);
                        if ((onLadder && tileType == 17 || tileType == 5 || tileType == 15 || tileType == 3 || tileType == 13) && scrollY != 9) {
                            j2 = 1;
                        }
                        if (j2 != 0) {
                            player.setAction(0 + facing);
                            snapToFloor();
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
                    if ((idleTicksB & 1) != 0 && onLedge && !pushing) {
                        onLedge = false;
                        player.setAction(10 + facing);
                        playerOffsetX = facing == 0 ? playerOffsetX + 20 : playerOffsetX - 20;
                        // Climbing off a ledge lifts the player 24 pixels. The camera takes the
                        // move unless cameraY would go below zero.
                        if (cameraY - 24 < 0) {
                            playerOffsetY -= 24;
                            System.out.println("hangup 24");
                        } else {
                            cameraY -= 24;
                        }
                        idleCounter = 0;
                        System.out.println("hangup");
                        jumping = false;
                        snapToFloor();
                    }
                    if ((idleTicksB & 1) != 0 && !jumping) {
                        if (flipped) {
                            int j2 = 0;
                            tileType = getCollision(cameraX + playerOffsetX + comboTime, cameraY + playerOffsetY - 48);
                            if (!onLadder && tileType == 17 || tileType == 0 || tileType == 9 || tileType == 11) {
                                j2 = 1;
                            }
                            if (j2 != 0) {
                                player.setAction(0 + facing);
                                flipped = false;
                            }
                        } else if (climbing) {
                            int j2 = 0;
                            tileType = getCollision(cameraX + playerOffsetX + comboTime, cameraY + playerOffsetY - 40);
                            if (onLadder && tileType == 17 || tileType == 5 || tileType == 15 || tileType == 3 || tileType == 13) {
                                j2 = 1;
                            }
                            if (j2 != 0) {
                                player.setAction(0 + facing);
                                snapToFloor();
                                climbing = false;
                            }
                        } else {
                            int j2 = 0;
                            tileType = getCollision(cameraX + playerOffsetX + comboTime, cameraY + playerOffsetY - 48);
                            if (tileType == 9) {
                                j2 = 1;
                            }
                            if (j2 != 0) {
                                if (player.state == 0 + facing) {
                                    player.setAction(16 + facing);
                                    climbing = true;
                                }
                            } else {
                                boolean boolSet2 = false;
                                boolean boolSet3 = false;
                                // Ledges are probed 20 pixels ahead. Tile 13 at 80 pixels up
                                // starts a wall climb. Tile 3 at 48 pixels up moves the player 20
                                // forward and 48 up at once.
                                tileType = getCollision(facing == 0 ? cameraX + playerOffsetX + 20 : cameraX + playerOffsetX - 20, cameraY + playerOffsetY - 48);
                                if (tileType == 3) {
                                    boolSet2 = true;
                                }

                                tileType = getCollision(facing == 0 ? cameraX + playerOffsetX + 20 : cameraX + playerOffsetX - 20, cameraY + playerOffsetY - 80);
                                if (tileType == 13) {
                                    boolSet3 = true;
                                }

                                if (boolSet3) {
                                    if (player.state == 0 + facing) {
                                        player.setAction(12 + facing);
                                        climbWall();
                                        onLedge = true;
                                        jumping = false;
                                    }
                                } else if (boolSet2) {
                                    player.setAction(10 + facing);
                                    playerOffsetX = facing == 0 ? playerOffsetX + 20 : playerOffsetX - 20;
                                    playerOffsetY -= 48;
                                    jumping = false;
                                    snapToFloor();
                                } else if (player.state == 0 + facing && !hanging && !jumping && !falling) {
                                    j2 = 0;
                                    boolean boolSet5 = false;
                                    // A plain jump needs headroom 64 pixels up: tile 0 or 11, or
                                    // tile 17 when onLadder is false. Tile 11 there makes the
                                    // player hang instead, unless fadeOut is set. ropeStartY
                                    // records the world y where the jump began.
                                    tileType = getCollision(cameraX + playerOffsetX + comboTime, cameraY + playerOffsetY - 64);
                                    if (!onLadder && tileType == 17 || tileType == 0 || tileType == 11) {
                                        j2 = 1;
                                    }
                                    if (tileType == 11) {
                                        boolSet5 = true;
                                    }
                                    if (boolSet5 && !fadeOut) {
                                        player.setAction(18 + facing);
                                        hanging = true;
                                    } else if (j2 != 0) {
                                        player.setAction(4 + facing);
                                        ropeStartY = playerOffsetY + cameraY;
                                        jumping = true;
                                        jumpPeaked = false;
                                    }
                                }
                            }
                        }
                    }
                    // Climbing up moves 8 pixels a frame while the tile 48 pixels above (40 + 8)
                    // is 9. A ladder-top tile 45 pixels up, with tile 0 above it, ends the climb
                    // 45 pixels higher.
                    if ((level & 1) != 0 && climbing) {
                        int j2 = 0;
                        tileType = getCollision(cameraX + playerOffsetX + comboTime, cameraY + playerOffsetY - 45);
                        scrollY = getCollision(cameraX + playerOffsetX + comboTime, cameraY + playerOffsetY - 48 - 45);
                        if ((onLadder && tileType == 17 || tileType == 5 || tileType == 15 || tileType == 3 || tileType == 13) && scrollY == 0) {
                            j2 = 1;
                        }
                        if (j2 != 0) {
                            player.setAction(0 + facing);
                            playerOffsetY -= 45;
                            snapToFloor();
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
                    // With no bits in level, walking actions fall back to standing and the
                    // climbing action to the still climb pose. Standing players are snapped to the
                    // floor.
                    if (level == 0) {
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
                            snapToFloor();
                        }
                        comboTime = 0;
                        moveDy = 0;
                        // keepHoldTicks lets holdTicks and idleCounter survive frames with no
                        // input.
                        if (!keepHoldTicks) {
                            holdTicks = 0;
                            idleCounter = 0;
                        }
                    }
                }
                // autoWalk, which level start sets only for stage 5, moves 1 pixel a frame to the
                // right with a single probe. It follows the same wall, fall and scrolling rules as
                // the normal walk.
                if (autoWalk && !climbing && !pushing && !jumping && !onLedge && !falling) {
                    comboTime = 1;
                    boolean canMove = canMoveTo(playerOffsetX + comboTime + 12, playerOffsetY);
                    boolean hitWall = isSolidTile(playerOffsetX + comboTime + 12, playerOffsetY);
                    if (!flipped && canMove) {
                        canMove = false;
                        tileType = getCollision(cameraX + playerOffsetX + comboTime + 12, cameraY + playerOffsetY - 48);
                        if (!onLadder && tileType == 17 || tileType == 0 || tileType == 11 || tileType == 9) {
                            canMove = true;
                        }
                    }
                    if (canMove) {
                        int k3 = Math.abs(comboTime / 1);
                        for (int i4 = 0; i4 < k3 && (canMove = !checkInteraction(playerOffsetX + i4 * 1, playerOffsetY)); i4++) {
                        }
                    }
                    if (hitWall) {
                        player.setAction(8 + facing);
                        jumping = false;
                        falling = true;
                        fallStartY = playerOffsetY + cameraY;
                        comboTime = 20;
                    }
                    if (canMove || hitWall) {
                        if (cameraX + comboTime <= mapWidth - 240 && playerOffsetX > 48) {
                            cameraX += comboTime;
                        } else {
                            playerOffsetX += comboTime;
                        }
                    }
                }
                if (attacking2) {
                    applyAttackDamage();
                }
                // World pixels map to 8-pixel cells, and tileMap is indexed by column first.
                // Example: world (100, 250) reads tileMap[12][31]. Positions outside the map count
                // as not on a hazard.
                int i6 = (playerOffsetX + cameraX) / 8;
                int i7;
                if ((i7 = (playerOffsetY + cameraY) / 8) >= 0 && i7 < mapHeight / 8 && i6 >= 0 && i6 < mapWidth / 8) {
                    onHazard = tileMap[i6][i7] == 15;
                } else {
                    onHazard = false;
                }
                if (onHazard) {
                    triggerIndex = findNearbySprite();
                }
                if (!climbing) {
                    scrollCamera();
                }
                if (attacking2) {
                    updateScroll();
                }
                // The camera is kept inside the map by moving the overflow into the player offset,
                // so the world position cameraX + playerOffsetX does not change. Example: cameraX
                // -6 and playerOffsetX 50 become 0 and 44, and world x stays 44. These clamps
                // assume the map is at least 240 by 320. On a smaller map, mapWidth - 240 is
                // negative and the camera is left below zero.
                if (cameraX < 0) {
                    playerOffsetX += cameraX;
                    cameraX = 0;
                }
                if (cameraX > mapWidth - 240) {
                    playerOffsetX += mapWidth - 240 - cameraX;
                    cameraX = mapWidth - 240;
                }
                if (cameraY < 0) {
                    playerOffsetY += cameraY;
                    cameraY = 0;
                }
                if (cameraY > mapHeight - 320) {
                    playerOffsetY += mapHeight - 320 - cameraY;
                    cameraY = mapHeight - 320;
                }
                // Unlike the camera clamps above, these screen-edge clamps do change the world
                // position, by the amount the player stood past 4 or 236.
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
                if (logicTick != lastLogicTick) {
                    if (cooldownTimer > 0) {
                        cooldownTimer--;
                    }
                    // The disguise lasts 8 logic ticks. Then the normal image is restored, and a
                    // 10-tick cooldown blocks a new disguise.
                    if (disguised) {
                        disguiseTicks--;
                        if (disguiseTicks <= 0) {
                            disguised = false;
                            disguiseCooldown = true;
                            cooldownTicks = 10;
                            try {
                                SpriteSet.images[0] = Image.createImage("/0.png");
                            } catch (Exception exception9) {
                            }
                        }
                    } else if (disguiseCooldown) {
                        cooldownTicks--;
                        if (cooldownTicks <= 0) {
                            disguiseCooldown = false;
                        }
                    }
                }
                // graceActive keeps the stage running with lifeTimer at or below zero until
                // graceTicks runs out.
                if (!graceActive && lifeTimer <= 0) {
                    gameState = 33;
                }
                // On difficulty 1, a third alert ends the attempt as if the timer ran out.
                if (alertCount > 2 && difficulty == 1) {
                    lifeTimer = 0;
                    gameState = 33;
                }
                if (difficulty == 3 && killCount >= killTarget) {
                    doorOpen = true;
                }
                if (doorOpen) {
                    // Progress is saved only when a new stage is unlocked. unlockedStage never
                    // goes past 8 here, the last stage index.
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
                // Look mode saves the player and camera positions so that leaving restores them
                // exactly.
                flashTicks = 0;
                savedPlayerX = playerOffsetX;
                savedPlayerY = playerOffsetY;
                savedCameraX = cameraX;
                savedCameraY = cameraY;
                gameState = 18;
                return;

            case 18: {
                if ((level & 0x20000) != 0) {
                    level = 0;
                    pendingState = gameState;
                    gameState = 36;
                    pauseTimer();
                    cursor = 0;
                    pauseHandled = false;
                    return;
                }
                // Bits 0x10 or 0x20 leave look mode.
                if ((idleTicksB & 0x10) != 0 || (idleTicksB & 0x20) != 0) {
                    playerOffsetX = savedPlayerX;
                    playerOffsetY = savedPlayerY;
                    cameraX = savedCameraX;
                    cameraY = savedCameraY;
                    gameState = 16;
                    return;
                }
                int j4 = cameraX;
                int i5 = cameraY;
                if ((level & 4) != 0) {
                    cameraX -= 16;
                }
                if ((level & 8) != 0) {
                    cameraX += 16;
                }
                if ((level & 1) != 0) {
                    cameraY -= 16;
                }
                if ((level & 2) != 0) {
                    cameraY += 16;
                }
                // Keep the player on screen while looking around
                int j5 = savedCameraX + savedPlayerX;
                int l5 = savedCameraY + savedPlayerY;
                if (cameraX < j5 - 240) {
                    cameraX = j5 - 240;
                }
                if (cameraX > j5) {
                    cameraX = j5;
                }
                if (cameraY < l5 - 320) {
                    cameraY = l5 - 320;
                }
                if (cameraY > l5) {
                    cameraY = l5;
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
                // The player offset moves against the camera change, so the player stays at the
                // same world spot while the view pans.
                playerOffsetX -= cameraX - j4;
                playerOffsetY -= cameraY - i5;
                drawWorld(graphics);
                // The green border blinks off one frame in five. flashTicks wraps at 420.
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
                // Each pan step is a fifth of the distance, and state 20 applies it on five frames
                // (animFrame 0 to 4). Integer division drops the remainder, so a distance of 83
                // moves the camera 80.
                panStepX = (panTargetX - cameraX) / 5;
                panStepY = (panTargetY - cameraY) / 5;
                gameState = 20;

            case 20:
                if ((level & 0x20000) != 0) {
                    level = 0;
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
                // The bottom band grows 40 pixels a frame from y 280 and is clipped at the screen
                // edge. It is empty at animFrame 0 and full from 1 on, so both letterbox bands are
                // 40 pixels.
                graphics.fillRect(0, 280, 240, animFrame * 320 / 8);
                if (animFrame < 4) {
                    animFrame++;
                    return;
                } else {
                    gameState = 23;
                    return;
                }

            case 21:
                // The way back is a fifth of panTargetX - panStartX, subtracted over five frames
                // in state 22. It exactly undoes the forward pan when panStartX equals the cameraX
                // used in state 19.
                panStepX = (panTargetX - panStartX) / 5;
                panStepY = (panTargetY - panStartY) / 5;
                animFrame = 0;
                showHud = false;
                gameState = 22;

            case 22:
                if ((level & 0x20000) != 0) {
                    level = 0;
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
                // From here on, tile 17 follows the onLadder rules in the movement checks: it
                // counts as a place to step off a climb, and no longer counts as headroom.
                onLadder = true;
                animFrame = 0;

            case 24:
                if ((level & 0x20000) != 0) {
                    level = 0;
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
                // Holds the view on the target for 21 frames, then pans back through state 21.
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
                idleTicksB = 0;

            case 26:
                // For the first five frames after opening, input is ignored and nothing is drawn.
                // Together with case 25 clearing idleTicksB, this keeps the key that raised the
                // message from also paging through it.
                if (animFrame < 5) {
                    animFrame++;
                    return;
                }
                if ((level & 0x20000) != 0) {
                    level = 0;
                    pendingState = gameState;
                    gameState = 36;
                    pauseTimer();
                    cursor = 0;
                    pauseHandled = false;
                    return;
                }
                if (idleTicksB != 0) {
                    if ((idleTicksB & 0x10) != 0 || (idleTicksB & 0x20000) != 0) {
                        menuItemIndex++;
                    }
                    if ((idleTicksB & 1) != 0) {
                        menuItemIndex--;
                    }
                    if ((idleTicksB & 2) != 0) {
                        menuItemIndex++;
                    }
                    if (menuItemIndex < 0) {
                        menuItemIndex = itemCount - 1;
                    }
                    // Paging past the last text closes the message and returns to play.
                    // bonusPoints 27 then ends the stage through doorOpen, and 24 sets
                    // entityStates[30] to 3 and a cooldown of 2000 for every actor.
                    if (menuItemIndex > itemCount - 1) {
                        gameState = 16;
                        if (bonusPoints == 27) {
                            doorOpen = true;
                        }
                        if (bonusPoints == 25) {
                            System.out.println("extra 4");
                        }
                        if (bonusPoints == 24) {
                            int j5 = 0;
                            if (actors != null) {
                                j5 = actors.length;
                            }
                            if (j5 > 0) {
                                for (int i3 = 0; i3 < j5; i3++) {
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
                    int k5 = animFrame * 60 / 20;
                    graphics.setClip(0, 0, 240, 320);
                    graphics.setColor(0);
                    graphics.fillRect(0, 290 - k5 / 2, 240, k5);
                    graphics.setColor(0xffffff);
                    graphics.drawRect(0, 290 - k5 / 2, 239, k5 - 1);
                    // The box opens with growing speed: animFrame goes 5, 6, 8, 11, 15, 20 and is
                    // then held at 20. The box height is animFrame * 3, so it reaches the 60
                    // pixels of the full box.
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
                if ((level & 0x20000) != 0) {
                    level = 0;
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
                // Shutters close from the top and bottom by 5 pixels a frame (320 / 64). After 9
                // frames each band is 40 pixels, matching the letterbox of states 20 to 24.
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
                if ((level & 0x20000) != 0) {
                    level = 0;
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
                // Reopens the same 40-pixel bands over 9 frames. On leaving, level and idleTicksB
                // are cleared so input bits left from the scene do not act on the first play
                // frame.
                graphics.fillRect(0, 0, 240, (8 - animFrame) * 320 / 64);
                graphics.fillRect(0, 320 - (8 - animFrame) * 320 / 64, 240, (8 - animFrame) * 320 / 64);
                if (++animFrame > 8) {
                    gameState = 16;
                    level = 0;
                    idleTicksB = 0;
                    startTimer();
                    return;
                }
                return;

            case 31:
                animFrame = 0;
                gameState = 32;

            case 32:
                if ((level & 0x20000) != 0) {
                    level = 0;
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
                // Stage reveal: each band starts at 8 * 20 = 160 pixels, which covers the whole
                // 320-pixel screen, and shrinks by 20 a frame to 0.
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
                if ((level & 0x20000) != 0) {
                    level = 0;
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
                // Closes from the middle outward, 20 pixels a frame each way. The screen is black
                // after 8 frames, and the outcome is decided once animFrame passes 10.
                graphics.fillRect(0, 160 - animFrame * 320 / 16, 240, animFrame * 320 / 16);
                graphics.fillRect(0, 160, 240, animFrame * 320 / 16);
                if (++animFrame > 10) {
                    // After the shutters close, a pending animationFrames[1] message is shown
                    // first. That message returns to state 16 with doorOpen still set, and state
                    // 16 sends it straight back to 33, so the stage change below happens on the
                    // second pass. Stage 8 is the last one; finishing it returns to the main menu.
                    if (doorOpen || stage == 3 && goalReached) {
                        if (animationFrames[1] != 0) {
                            gameState = 25;
                            bonusPoints = animationFrames[1];
                            animationFrames[1] = 0;
                            return;
                        }
                        if (stage < 8) {
                            stage++;
                            difficulty = stageDifficulties[stage];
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
                            difficulty = stageDifficulties[stage];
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
                graphics.drawString(headline, 120, 116, 17);
                int i = font.getHeight();
                graphics.setColor(0xedba48);
                // Highlight row: cursor 0 marks firstOption, which restarts the stage, and cursor
                // 1 marks secondOption, which returns to the main menu.
                graphics.fillRect(70, 116 + (i + 4) * (cursor + 1), 100, i);
                graphics.setColor(0xffffff);
                graphics.drawString(secondOption, 120, 116 + (i + 4) * 2, 17);
                graphics.drawString(firstOption, 120, 116 + (i + 4), 17);
                if ((idleTicksB & 1) != 0) {
                    cursor--;
                }
                if ((idleTicksB & 2) != 0) {
                    cursor++;
                }
                if (cursor < 0) {
                    cursor = 1;
                }
                if (cursor > 1) {
                    cursor = 0;
                }
                // Confirmation here reads bits of level, not idleTicksB as the other menus do.
                if ((level & 0x20000) != 0 || (level & 0x10) != 0) {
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
                // Pause box: six font heights plus 6 pixels tall. Rows are one font height plus 2
                // apart, starting one font height below the top.
                graphics.fillRect(60, 100, 120, i * 6 + 6);
                graphics.setColor(0xff0000);
                graphics.drawRect(60, 100, 120, i * 6 + 6);
                graphics.setColor(0xff0000);
                graphics.fillRect(70, 100 + i + cursor * (i + 2), 100, i - 2);
                graphics.setColor(0xffffff);
                for (int j = 0; j < 4; j++) {
                    String s8 = pauseItems[j];
                    if (j == 1) {
                        s8 = s8 + " " + (musicReady ? soundOnText : soundOffText);
                    }
                    graphics.drawString(s8, 120, 100 + i + (i + 2) * j, 17);
                }

                if ((idleTicksB & 1) != 0) {
                    cursor--;
                }
                if ((idleTicksB & 2) != 0) {
                    cursor++;
                }
                if (cursor < 0) {
                    cursor = 3;
                }
                if (cursor > 3) {
                    cursor = 0;
                }
                if ((idleTicksB & 0x10) == 0 && (idleTicksB & 0x20000) == 0) {
                    return;
                }
                switch (cursor) {
                    case 0:
                        // Resuming returns to the state saved when pausing and clears level so the
                        // bit that paused is not seen again.
                        gameState = pendingState;
                        resumeTimer();
                        level = 0;
                        return;

                    case 1:
                        // Toggling sound here leaves the menu open.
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
                        // Quitting sets quitRequested and leaves the menu on screen.
                        quitRequested = true;
                        break;

                    default:
                        break;
                }
                return;
            }
        }
    }
}
