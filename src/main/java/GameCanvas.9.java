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

public final class GameCanvas extends Canvas implements Runnable {
    public static int tick = 0;
    private static Font font = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    public static Random random;
    public static int animFrame;
    public static int gameState;
    public static int countdown;
    public static int coinCount;
    public static int cursor;
    public static boolean paused = false;
    public static boolean loaded;
    public static boolean frozen = false;
    public static String cacheTag = "MED3";
    public static boolean gameOver = false;
    public static boolean gameOver2 = false;
    public static boolean autoWalk = false;
    public static boolean flipped = false;
    public static boolean climbing = false;
    public static boolean arrowsBlocked = false;
    public static boolean falling = false;
    public static boolean attackReady = false;
    public static boolean bossAlive = false;
    public static boolean doorOpen = false;
    public static boolean onLadder = false;
    public static boolean blocked = false;
    public static boolean muted = false;
    public static boolean pendingExit = false;
    public static int diff;
    public static int[][] arrows; // per arrow: 0 state (0 free, 1 flying, 2 landed), 1-2 position, 3-4 target
    public static int stage;
    public static int savedValue;
    public static int cameraX;
    public static int cameraY;
    public static int playerOffsetX;
    public static int playerOffsetY;
    public static int facing;
    public static byte[] chunkCounts;
    public static int[][] spawnX;
    public static int[][] spawnY;
    public static int[][] entityStates;
    public Image backgroundImage;
    public Image arrowImage;
    public static int[][] particlePos;
    public static int[][] collisionMap;
    public static int[] particleLife;
    public static byte bossPhase;
    public static SpriteSet[] chunks;
    public static Sprite player;
    public static Sprite[] levers;
    public static Sprite[] doorFrames;
    public static Sprite[] chests;
    public static Sprite[] actors;
    public static Sprite[] wolves;
    public static Sprite[] effectFrames;
    public static Sprite[] bosses;
    public static Player music;
    public static int currentTrack;
    public static boolean musicReady;
    public static final String[] musicPaths;
    public static final String[] musicTypes;

    public static boolean checkInteraction(int playerScreenX, int playerScreenY) {
        // Converts the screen position to world coordinates for the 14 x 48 player box.
        playerScreenX = (playerScreenX - 14) + cameraX;
        playerScreenY = (playerScreenY - 48) + cameraY;
        if (facing == 0) {
            playerScreenX += 14;
        }
        boolean interacted = false;
        // Types 3, 20, 22 and 33 are never tested here.
        for (int type = 0; type < 50; type++) {
            if (type != 3 && type != 20 && type != 22 && type != 33) {
                byte entityCount = chunkCounts[type];
                for (int index = 0; index < entityCount; index++) {
                    // Entities in states 19, 7, 1, 20 and 21 are ignored. Several branches below
                    // set state 19, so those pickups fire only once.
                    if (entityStates[type][index] != 19 && entityStates[type][index] != 7 && entityStates[type][index] != 1 && entityStates[type][index] != 20 && entityStates[type][index] != 21) {
                        int checkX = spawnX[type][index];
                        int checkY = spawnY[type][index];
                        if (type == 1) {
                            checkX = doorFrames[index].offsetX;
                            checkY = doorFrames[index].offsetY;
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
                        // Only entities whose x lies within one 240-pixel screen width right of
                        // the camera are tested.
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
                            // Each frame rect is treated as anchored at its bottom centre. Type
                            // 32's rect is lowered by half its height.
                            if (rectsOverlap(playerScreenX, playerScreenY, 14, 48, hitbox[0] - (hitbox[2] / 2), hitHeight, hitbox[2], hitbox[3])) {
                                if (type == 13) {
                                    if (!gameOver) {
                                        bossPhase = 25;
                                        diff = 8;
                                    }
                                    // The result is true only for a lever in state 0 or for a type
                                    // handled by the final else. Such a lever is acted on only
                                    // when gameOver is set.
                                    interacted = (levers[index].state == 0);
                                    if (levers[index].state == 0 && gameOver) {
                                        levers[index].setAction(1);
                                    }
                                } else if (type == 17) {
                                    entityStates[type][index] = 19;
                                    gameOver = true;
                                    gameOver2 = true;
                                } else if (type == 19) {
                                    entityStates[type][index] = 19;
                                    advanceClock();
                                } else if (type == 11) {
                                    diff = 27;
                                    bossPhase = 25;
                                } else if (type == 7) {
                                    entityStates[type][index] = 19;
                                    diff = animationFrames[2 + index];
                                    if (diff != 16 || !onLadder) {
                                        bossPhase = 25;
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
        // A repeat request for the current track does nothing unless forceRestart is set. Even
        // then, loopCount -1 still keeps the running player.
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
            // currentTrack is cleared whenever the old player was touched, even if closing it
            // threw.
            currentTrack = -1;
        }
        try {
            InputStream is = "a".getClass().getResourceAsStream("/" + musicPaths[trackIndex]);
            music = Manager.createPlayer(is, musicTypes[trackIndex]);
            // Each state step runs only from the state it requires, so a player that fails to
            // realize is never prefetched or started.
            if (music.getState() == Player.UNREALIZED) {
                music.realize();
            }
            if (music.getState() == Player.REALIZED) {
                music.prefetch();
            }
            if (loopCount == 0) {
                // MMAPI rejects setLoopCount(0), so 0 is mapped to -1, which loops indefinitely.
                loopCount = -1;
            }
            music.setLoopCount(loopCount);
            if (music.getState() == Player.PREFETCHED) {
                music.start();
            }
            is.close();
        } catch (Exception e) {
        }
        // Set even when creating the player threw, so the next call for the same track returns
        // early.
        currentTrack = trackIndex;
    }

    private static void loadSave() {
        try {
            // The store keeps one record holding a single byte. The first run creates it with 0.
            RecordStore store = RecordStore.openRecordStore(cacheTag, true);
            if (store.getNumRecords() > 0) {
                byte[] data = new byte[1];
                store.getRecord(1, data, 0);
                // The byte is signed, so savedValue reads back in -128..127.
                savedValue = data[0];
            } else {
                byte[] data = new byte[1];
                data[0] = 0;
                store.addRecord(data, 0, data.length);
                savedValue = 0;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private static void saveProgress() {
        try {
            // Writes only when loadSave has already created the record. The value is cut to one
            // byte, so 200 reads back as -56.
            RecordStore store = RecordStore.openRecordStore(cacheTag, true);
            if (store.getNumRecords() > 0) {
                byte[] data = new byte[1];
                data[0] = (byte) savedValue;
                store.setRecord(1, data, 0, data.length);
                System.out.println("save rec ok");
            }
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
        // Unary minus binds before % and /. This gives x in -79..0 and y in -160..371, and life
        // lasts 5..34 updates.
        particlePos[index][0] = -Math.abs(random.nextInt()) % 240 / 3;
        particlePos[index][1] = Math.abs(random.nextInt()) % 320 * 5 / 3 - 160;
        particleLife[index] = Math.abs(random.nextInt()) % 30 + 5;
    }

    private static void updateParticles() {
        for (int i = 0; i < 25; ++i) {
            // Moves by last tick's velocity, then picks a new one. x gets 8..15 pixels and y gets
            // -2..5 pixels per tick.
            particlePos[i][0] += collisionMap[i][0];
            particlePos[i][1] += collisionMap[i][1];
            collisionMap[i][0] = Math.abs(random.nextInt()) % 5 + 10;
            collisionMap[i][1] = Math.abs(random.nextInt()) % 5;
            collisionMap[i][0] += Math.abs(random.nextInt()) % 4 - 2;
            collisionMap[i][1] += Math.abs(random.nextInt()) % 4 - 2;
            --particleLife[i];
            // A particle respawns when its life runs out or it passes x 320 or y 426.
            if (particleLife[i] <= 0 || particlePos[i][0] > 320 || particlePos[i][1] > 426) {
                resetParticle(i);
            }
        }
    }

    private static void drawParticles(Graphics g) {
        // Particles are drawn only in stages 4 and 5, each with a random frame 0..4.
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
                // The arrow lands once it is both left of and above its target. Starting 20 right
                // and 320 below and moving (-1, -16), it lands on the 21st update.
                if (x < arrows[i][3] && y < arrows[i][4]) {
                    arrows[i][0] = 2;
                    int[] playerHitbox = getFrameRect(99, playerOffsetX + cameraX, playerOffsetY + cameraY);
                    // Only the landing point, as a 3 x 3 box, is tested against the player.
                    if (rectsOverlap(playerHitbox[0], playerHitbox[1], playerHitbox[2], playerHitbox[3], arrows[i][1], arrows[i][2], 3, 3)) {
                        // No damage while the player is already in hit action 40 + facing, or
                        // while either blocking flag is set.
                        if (player.state != 40 + facing && !arrowsBlocked && !blocked) {
                            addProgress(-50);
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
            // Takes the first free slot and fires at most one arrow per call. If all 100 slots are
            // in use, nothing fires. A landed arrow (state 2) keeps its slot and is still drawn.
            if (arrows[i][0] == 0) {
                // Slot 0 aims straight at a point 60 above the player. Other slots aim near the
                // player with an offset of -15..15 on each axis.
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
        // pageLimit becomes the draw mode. Mode 1 narrows the text to 200 pixels.
        layoutText(font, pageLimit, (pageLimit == 1 ? 200 : 240), 280);
        gameState = 0;
    }

    private static void showTextAt(int textIndex, int pageLimit, int width, int height) {
        resetText();
        loadText("/w", textIndex, null);
        layoutText(font, pageLimit, width, height);
        gameState = 0;
    }

    public static final char[][] keyLabels;
    public static final char[] controlCodes;
    private static char[] glyphBuffer;
    private static int glyphCount;
    private static int glyphWidth;
    private static int glyphHeight;
    private static int cursorX;  // height of the whole laid-out text
    private static int cursorY;  // line width limit
    private static int cursorDir; // visible text height
    private static int[] lineStarts;
    private static int[] colOffsets;
    private static int[] pageStarts;
    private static int[] pageBreaks;
    private static int lineSpacing;
    private static int seedB; // draw mode: 3 = centred page, 4 = scrolling, other = left-aligned page
    private static int scrollPos;
    private static int idleTicks;   // 0 wraps lines at any character, other values at spaces
    public static int[] animationFrames;

    private static void resetText() {
        glyphCount = 0;
        glyphBuffer = null;
        lineStarts = null;
        pageStarts = null;
        scrollPos = -1;
    }

    /**
     * Needs loadText to have filled glyphBuffer first, otherwise it throws NullPointerException.
     * The text must fit in at most 100 lines, 30 pages and 100 page breaks, or the fixed temporary
     * arrays overflow.
     */
    private static void layoutText(Font font, int seed, int maxWidth, int maxHeight) {
        if (glyphBuffer == null) {
            throw new NullPointerException();
        }
        cursorY = maxWidth;
        cursorDir = maxHeight;
        // The seed argument becomes the draw mode that drawText switches on.
        seedB = seed;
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
        lineY = cursorDir;
        if (idleTicks == 0) {
            // wrap lines at any character
            int ended = 0;
            while (ended < totalChars) {
                tmpLineStarts[lineCount++] = ended;
                if (lineY >= cursorDir) {
                    // Page starts are stored as 1-based line numbers (lineCount is read after its
                    // increment), which is why drawText reads lineStarts[firstLine - 1].
                    tmpPageStarts[pageCount++] = lineCount;
                    // Lines on a fresh page start from lineSpacing - 3 rather than 0.
                    lineY = (lineSpacing - 3);
                    if (newPage) {
                        tmpPageBreaks[pageBreakCount++] = pageCount;
                        newPage = false;
                    }
                }
                // lineWidth already counts the next character before it is consumed. Near the end
                // the index is clamped to the last character so the lookahead never leaves the
                // text.
                for (int lineWidth = font.charWidth(text[ended]); lineWidth < cursorY && ended < totalChars;) {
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
                            // The second control code forces a page break by pushing lineY to the
                            // height limit, so the next line starts a new page.
                            lineY = (cursorDir);
                            newPage = true;
                            break;
                        }
                    }
                    lineWidth += font.charWidth(text[(ended < totalChars) ? ended : (totalChars - 1)]);
                }
                // When a control code ended the line, subtracting 2 keeps the backslash and the
                // code character out of the drawn line.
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
                if (lineY >= cursorDir) {
                    tmpPageStarts[pageCount++] = lineCount;
                    lineY = (lineSpacing - 3);
                    if (newPage) {
                        tmpPageBreaks[pageBreakCount++] = pageCount;
                        newPage = false;
                    }
                }
                // spaceCount holds the width of the word being scanned and xOffset the width
                // already on the line. A word is placed only when a space or the end of the text
                // is reached.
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
                            lineY = (cursorDir);
                            controlFlag = 1;
                            newPage = true;
                            firstIdx = currIdx;
                            nextIdx = (currIdx - 2);
                            xOffset = spaceCount;
                            spaceCount = 0;
                            break;
                        }
                    } else if (ch == ' ' || currIdx >= totalChars) {
                        // If the word would push the line past the width limit, the line ends
                        // before it. The word's width carries over as the next line's xOffset, and
                        // --currIdx makes the space be read again.
                        if (xOffset + spaceCount > cursorY) {
                            xOffset = spaceCount;
                            spaceCount = 0;
                            --currIdx;
                            break;
                        }
                        xOffset += spaceCount;
                        spaceCount = 0;
                        firstIdx = currIdx;
                        // The line ends just before this space, and the next line would start
                        // right after it.
                        nextIdx = (currIdx - 1);
                    }
                    spaceCount += font.charWidth(text[(currIdx < totalChars) ? currIdx : (totalChars - 1)]);
                }
                if (currIdx >= totalChars && controlFlag == 0) {
                    // Without a trailing control code, the last line runs to the end of the text.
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
        glyphWidth = pageCount;
        // For example, with lineSpacing 14 and 5 lines this gives 80. Scroll mode uses it to know
        // when the whole text has passed.
        cursorX = (lineSpacing * lineCount + 10);
    }

    private static void loadText(String packPath, int index, String extra) {
        char[] keyBuf = null;
        char[] targetBuf;
        try {
            // The pack is read as 2-byte little-endian characters (see readChar). An entry is the
            // text between two closing tags "</key>" whose name equals the requested key.
            DataInputStream dis = new DataInputStream("a".getClass().getResourceAsStream(packPath));
            int prefixLen = keyLabels[index].length;
            // Index 5 appends extra to the key label, so extra must be non-null for that index.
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
            // The first character of the file is never examined.
            readChar(dis);  // skip first character
            try {
                while (true) {
                    // Newlines and carriage returns are dropped and never reach the text.
                    if ((ch = readChar(dis)) != '\n' && ch != '\r') {
                        if (ch == '<') {
                            if ((ch = readChar(dis)) == '/') {
                                while (true) {
                                    lineBuf[bufLen++] = readChar(dis);
                                    if (lineBuf[bufLen - 1] == '>') {
                                        break;
                                    }
                                }
                                // Drops the '>' so that only the tag name is compared.
                                bufLen--;
                                if (bufLen == keyLen) {
                                    for (int i = 0; i < bufLen; ++i) {
                                        if (lineBuf[i] != keyBuf[i]) {
                                            bufLen = 0;
                                            break;
                                        }
                                    }
                                    // The first matching tag opens the entry and the second closes
                                    // it. Tags with other names are skipped and do not end the
                                    // entry.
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
                            // Nothing is copied until a non-tag character follows the opening tag,
                            // so the characters of the tag itself stay out of the text.
                            hasContent = true;
                        }
                        if (inEntry && hasContent) {
                            if (entryEnded) {
                                break;
                            }
                            // The output holds at most 1024 characters per entry.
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
            // Any other read failure is reported as IllegalArgumentException.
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
    // pageIndex is 1-based. The last page runs to glyphHeight, the total line count.
    int firstLine = pageStarts[pageIndex - 1];
    int lastLine = (pageIndex < glyphWidth) ? pageStarts[pageIndex] - 1 : glyphHeight;
    Font font = g.getFont();

    switch (seedB) {
        case 3:
            // The do-while draws at least one line. Empty lines draw nothing but still advance y
            // by lineSpacing.
            do {
                lineStart = lineStarts[firstLine - 1];
                lineEnd = colOffsets[firstLine - 1];
                if ((lineLen = lineEnd - lineStart) != 0) {
                    // Centres each line within the width limit cursorY. The anchor 4 | 16 is
                    // Graphics.LEFT | Graphics.TOP.
                    g.drawChars(text, lineStart,
                                lineLen,
                                x + (cursorY - font.charsWidth(text, lineStart, lineLen)) / 2,
                                y, 4 | 16);
                }
                y += lineSpacing;
            } while (firstLine++ < lastLine);
            break;

        case 4: {
            // Scroll mode ignores pageIndex and runs through every line from the first page on.
            firstLine = pageStarts[0];
            lastLine = glyphHeight;
            int bottom = currentY + cursorDir;
            // Each call moves the text up one pixel. It restarts at lineSpacing after resetText
            // (scrollPos -1) or once the text has moved past cursorX + cursorDir.
            scrollPos = (scrollPos < 0 || scrollPos > cursorX + cursorDir)
                        ? lineSpacing
                        : ++scrollPos;
            y = bottom - scrollPos;

            g.setClip(x, currentY, cursorY, cursorDir);
            do {
                lineStart = lineStarts[firstLine - 1];
                lineEnd = colOffsets[firstLine - 1];
                // Only lines at least partly inside the visible band are drawn.
                if ((lineLen = lineEnd - lineStart) != 0
                    && y > currentY - lineSpacing
                    && y < bottom) {
                    g.drawChars(text, lineStart,
                                lineLen,
                                x + (cursorY - font.charsWidth(text, lineStart, lineLen)) / 2,
                                y, 4 | 16);
                }
                y += lineSpacing;
            } while (firstLine++ < lastLine);

            // muted is set once the last line has risen to within 40 pixels of the top, and
            // pendingExit once it is more than 10 pixels above it.
            if (y < currentY + 40) muted = true;
            if (y < currentY - 10) {
                pendingExit = true;
            }
            break;
        }

        default:
            do {
                lineStart = lineStarts[firstLine - 1];
                lineEnd = colOffsets[firstLine - 1];
                if ((lineLen = lineEnd - lineStart) != 0) {
                    g.drawChars(text, lineStart, lineLen, baseX, y, 4 | 16);
                }
                y += lineSpacing;
            } while (firstLine++ < lastLine);
            break;
    }
}

    private static char readChar(DataInputStream dis) throws IOException {
        int n1 = dis.read();
        int n2 = dis.read();
        // read() returns -1 at end of stream, and OR-ing the two sets the sign bit if either byte
        // is missing.
        if ((n1 | n2) < 0) {
            throw new EOFException();
        }
        // The first byte is the low half. For example, bytes 0x41, 0x00 give 'A'.
        return (char) (((n2 << 8) + (n1 << 0)));
    }
}
