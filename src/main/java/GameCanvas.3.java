import java.io.DataInputStream;
import java.io.IOException;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas implements Runnable {

	public static int tick = 0;
	public static int idleTicksB = 0;
	public static int level = 0;
	/**
	 * Monospace, plain, small system font.
	 */
	private static Font font = Font.getFont(32, 0, 8);

	//    World Data
	// ═══════════════════════════════════════════════════════════════════════════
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
	public static boolean toggleFlag;

	public static String levelFile;

	public static boolean gameOver = false;
	public static int stage;
	public static final int levelStartDir[];
	private static int spriteCells[][];        //    Tile sprite-grid map (-1 = empty)
	private static int spriteFrames[][];      //    Second tile layer, only read when audioReady is set
	public static byte tileMap[][];          //    Collision map, one byte per 8x8 cell
	public static boolean audioReady;

	public static int mapWidth;
	public static int mapHeight;
	private static int tilesPerRow;
	public static int cameraX;                //    Camera scroll X
	public static int cameraY;                //    Camera scroll Y
	public static int playerOffsetX;            //    Player screen X
	public static int playerOffsetY;
	public static byte chunkCounts[];         //    Entity counts per type (50 slots)
	public static int spawnX[][];              //    Entity spawn X in pixels
	public static int spawnY[][];              //    Entity spawn Y in pixels
	public static int entityStates[][];      //    Per-entity state
	public Image backdrop;
	public Image backgroundImage;
	public Image imgEnemy;
	public static long lastTickMillis;
	public static int bonusCount;
	public static int displayMinutes;
	public static int retryCount;
	public static int extraCount;
	public static int frameTick;
	public static boolean hasPending;
	public static byte bossPhase;
	public static byte loopSound;
	public static byte nextStateAfterIntro;
	public static SpriteSet[] chunks;
	public static Sprite[] levers;
	public static Sprite[] bossFrames;
	public static Sprite[] bombSprites;
	public static Sprite[] blocks;
	public static Sprite[] coins;
	public static int[][] coinSlots;
	public static Sprite[] doorFrames;
	public static Sprite[] chests;
	public static Sprite[] actors;
	public static Sprite[] bats;
	public static Sprite[] wolves;
	public static Sprite[] bugSprites;
	public static Sprite[] effectFrames;
	public static Sprite[] chests2;
	public static Sprite[] arrowFrames;
	public static Sprite[] bosses;

	public final void run() {
		Thread.yield();
		this.setFullScreenMode(true);
		bossPhase = 0;
		// Each pass drives one frame through paint; leaving the loop stops the music and ends the
		// MIDlet.
		while (!loaded) {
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
		// frameTick keeps the seconds value from before this frame's timer update.
		frameTick = bonusCount;
		if (hasPending) updateTimer();
	}

	private static void clearTimer() {
		lastTickMillis = 0;
		bonusCount = 0;
		displayMinutes = 0;
		hasPending = false;
	}

	private static void startTimer() {
		lastTickMillis = System.currentTimeMillis();
		bonusCount = 0;
		displayMinutes = 0;
		retryCount = 0;
		extraCount = 0;
		hasPending = true;
	}

	private static void pauseTimer() {
		// Saves the elapsed seconds and minutes so that resumeTimer continues from them.
		retryCount = bonusCount;
		extraCount = displayMinutes;
		hasPending = false;
	}

	private static void resumeTimer() {
		// Resets only the baseline; updateTimer adds the saved time back.
		lastTickMillis = System.currentTimeMillis();
		hasPending = true;
	}

	/**
	 * Shows elapsed time as minutes and seconds, adding the values saved by pauseTimer. With 75 s
	 * since resume and 50 s saved, the total is 125, so displayMinutes gains 2 and bonusCount
	 * becomes 5.
	 */
	private static void updateTimer() {
		long delta = System.currentTimeMillis() - lastTickMillis;
		// A clock that moved backwards restarts the count from now instead of giving a negative
		// time.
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
		tick = 0;
		idleTicksB = 0;
		level = 0;
		// Once hidden (state 1), the saved state is kept, so a second hideNotify cannot overwrite
		// it with 1.
		if (bossPhase != 1) {
			loopSound = bossPhase;
			// State 16 resumes as 36 with the timer frozen; other states resume as themselves.
			byte nextState = (bossPhase == 16) ? (byte) 36 : bossPhase;
			if (bossPhase == 16) {
				pauseTimer();
				cursor = 0;
				hasPending = false;
				nextState = 36;
			}
			nextStateAfterIntro = nextState;
		}
		bossPhase = 1;
		stopMusic();
	}

	public final void showNotify() {
	}

	private static void loadChunk(int i) {
		chunks[i] = new SpriteSet();
		SpriteSet.loadImage(i);
		levelFile = new StringBuffer().append("/").append(i).append(".o").toString();
		try {
			// The leading "/" resolves from the jar root. A missing file or read error is
			// swallowed, leaving chunk i as the fresh SpriteSet.
			dataStream = new DataInputStream(levelFile.getClass().getResourceAsStream(levelFile));
			chunks[i].read(dataStream);
		} catch (Exception e) {
		}
	}

	private static void unloadChunk(int i) {
		chunks[i] = null;
		SpriteSet.unloadImage(i);
	}

	private static boolean rectsOverlap(int x1, int y1, int w1, int h1,
										int x2, int y2, int w2, int h2) {
		// The comparisons are strict, so rectangles that only share an edge do not overlap, and
		// zero-size rectangles never do.
		return x1 < x2 + w2 && y1 < y2 + h2 && x2 < x1 + w1 && y2 < y1 + h1;
	}

	// Little-endian 16-bit value
	public static short readShort(DataInputStream dis) {
		byte[] b = new byte[2];
		try {
			for (int i = 0; i < 2; ) {
				// At end of stream read() returns -1, which is stored here as 0xFF.
				b[i] = (byte) dis.read();
				i++;
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		// Bytes 0x34 then 0x12 give 0x1234; values above 0x7FFF come back negative.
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
		// Both bytes count as unsigned: {0xFF, 0x01} gives 256 - 1, which the +256 corrects to 511
		// (0x01FF).
		short r = (short) (hi + data[offset]);
		if (data[offset] < 0) r = (short) (r + 256);
		return r;
	}

	/**
	 * Drops the level references so the next loadMap starts from null and the old sprites can be
	 * collected.
	 */
	private static void clearLevelData() {
		chunkCounts = null;
		spawnX = null;
		spawnY = null;
		entityStates = null;
		levers = null;
		doorFrames = null;
		chests = null;
		bats = null;
		wolves = null;
		actors = null;
		effectFrames = null;
		bugSprites = null;
		chests2 = null;
		bossFrames = null;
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
		// Counts bytes consumed; the entity section is not added.
		read += 4;
		mapWidth = w;
		mapHeight = h;
		// Sizes are in pixels. The tile layers use 16 px cells and the collision map 8 px cells,
		// all indexed [x][y], while the file stores them row by row.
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
				// Bytes above 127 read back negative from tileMap.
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
			// The count is kept as a signed byte, so it must stay below 128 to give a valid array
			// size.
			byte count = (byte) dis.readUnsignedByte();
			chunkCounts[j] = count;
			if (count != 0) {
				spawnX[j] = new int[count];
				spawnY[j] = new int[count];
				entityStates[j] = new int[count];
				if (j == 13) levers = new Sprite[chunkCounts[j]];
				if (j == 1) doorFrames = new Sprite[chunkCounts[j]];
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
					// Entities start at state 1 except types 7, 9, 11 and 13; several types below
					// set their own state.
					if (j == 9 || j == 7 || j == 13 || j == 11) entityStates[j][k] = 0;
					if (j == 13) {
						levers[k] = new Sprite(2, k);
						levers[k].setAction(0);
					}
					if (j == 18) {
						// Places the camera so the player sits 40 or 200 px from the left, then
						// clamps the camera to the map for a 240x320 screen. Whatever the clamp
						// removes moves into the player offset. A spawn x of 20 with offset 40
						// gives cameraX -20, so the offset becomes 20 and cameraX becomes 0. With
						// several type-18 entries, the last one wins.
						playerOffsetX = levelStartDir[stage] == 1 ? 40 : 200;
						playerOffsetY = 184;
						cameraX = spawnX[j][k] - playerOffsetX;
						cameraY = spawnY[j][k] - playerOffsetY;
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
							playerOffsetY += cameraY - (mapHeight - 320);
							cameraY = mapHeight - 320;
						}
						if (playerOffsetX < 4) playerOffsetX = 4;
						if (playerOffsetX > 236) playerOffsetX = 236;
					}
					if (j == 1) {
						doorFrames[k] = new Sprite(3, k);
						doorFrames[k].offsetX = spawnX[j][k];
						doorFrames[k].offsetY = spawnY[j][k];
						initEnemy(j, k);
					}
					if (j == 14) {
						bats[k] = new Sprite(13, k);
						bats[k].offsetX = spawnX[j][k];
						bats[k].offsetY = spawnY[j][k];
						bats[k].setAction(0);
						entityStates[j][k] = 0;
						bats[k].cooldown = 10;
						bats[k].phase = 1;
					}
					if (j == 32) {
						wolves[k] = new Sprite(16, k);
						wolves[k].offsetX = spawnX[j][k];
						wolves[k].offsetY = spawnY[j][k];
						wolves[k].setAction(2);
						entityStates[j][k] = 0;
						wolves[k].cooldown = 10;
						wolves[k].phase = 1;
						wolves[k].facing = 60;
					}
					if (j == 30) {
						actors[k] = new Sprite(19, k);
						actors[k].offsetX = spawnX[j][k];
						actors[k].offsetY = spawnY[j][k];
						actors[k].setAction(10);
						entityStates[j][k] = 0;
						actors[k].cooldown = 10;
						actors[k].phase = 1;
						actors[k].facing = 160;
						initFlyingEnemy(j, k);
					}
					if (j == 25) {
						bugSprites[k] = new Sprite(12, k);
						bugSprites[k].offsetX = spawnX[j][k];
						bugSprites[k].offsetY = spawnY[j][k];
						bugSprites[k].setAction(0);
						entityStates[j][k] = 1;
						bugSprites[k].cooldown = 10;
						bugSprites[k].phase = 0;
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
						bosses[k].phase = 1;
						bosses[k].facing = 280;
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
				// Anchor 33 is HCENTER|BOTTOM and 36 is LEFT|BOTTOM; stages 0 to 3 keep the black
				// fill.
				g.drawImage(backdrop, 120, 320, 33);
			} else {
				g.setColor(7757147);
				g.fillRect(0, 0, 240, 320);
				g.drawImage(backdrop, 0, 320, 36);
			}
		}
		int cx = cameraX;
		int cy = cameraY;
		tilesPerRow = backgroundImage.getWidth() / 16;
		int startX = cx / 16;
		int startY = cy / 16;
		// The end indices are inclusive, so partly visible tiles at the right and bottom edges are
		// drawn.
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
					int imgW = backgroundImage.getWidth();
					backgroundImage.getHeight();
					g.setClip(tx * 16 - cx, ty * 16 - cy, 16, 16);
					if (transform == 0) {
						// With no transform, the whole sheet is drawn at an offset so the 16x16
						// clip shows only this tile.
						g.drawImage(backgroundImage, tx * 16 - cx - srcX, ty * 16 - cy - srcY, 0);
					} else if (transform != 2) {
						g.drawRegion(backgroundImage, srcX, srcY, 16, 16, transform, tx * 16 - cx, ty * 16 - cy, 0);
					} else if (paused) {
						// The x offset reflects srcX across imgW, which needs imgEnemy to be as
						// wide as backgroundImage.
						g.drawImage(imgEnemy, tx * 16 - cx + 16 - imgW + srcX, ty * 16 - cy - srcY, 0);
					} else {
						g.drawRegion(backgroundImage, srcX, srcY, 16, 16, transform, tx * 16 - cx, ty * 16 - cy, 0);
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
		// Returns -2 outside the map. Row and column 0 also count as outside; the last row and
		// column are inside.
		if (tx <= 0 || tx >= mapWidth / 8) return -2;
		if (ty <= 0 || ty >= mapHeight / 8) return -2;
		return tileMap[tx][ty];
	}
}
