import java.io.DataInputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;

/**
 * All game state lives in static fields, so only one game runs at a time. Rows of entityStates
 * follow the enemy group: 1 door frames, 5 chests, 14 bats, 30 actors, 32 wolves, 33 bosses.
 */
public final class GameCanvas extends Canvas implements Runnable
{
	public static int tick = 0;
	public static int level = 0;
	public static Random random;
	public static DataInputStream dataStream;
	public static int gameState;
	public static int coins2;
	public static int countdown;
	public static boolean paused = false;
	public static boolean loaded;
	public static boolean flipped = false;
	public static boolean arrowsBlocked = false;
	public static boolean falling = false;
	public static boolean attacking = false;
	public static boolean onLadder = false;
	public static boolean blocked = false;
	public static int bonusTimer = 0;
	public static boolean bonusActive = false;
	public static int tileType;
	public static int killCount = 0;
	public static int bonusPoints;
	public static int stage;
	public static byte[][] tileMap;
	public static int mapWidth;
	public static int mapHeight;
	public static int cameraX;
	public static int cameraY;
	public static int playerOffsetX;
	public static int playerOffsetY;
	public static int fallStartY;
	public static int comboTime;
	public static int facing;
	public static int idleCounter;
	public static int[][] entityStates;
	public static byte bossPhase;
	public static Sprite player;
	public static Sprite[] doorFrames;
	public static Sprite[] chests;
	public static Sprite[] actors;
	public static Sprite[] bats;
	public static Sprite[] wolves;
	public static Sprite[] bosses;

	/**
	 * Sets an enemy's starting hit points and pose for the current stage. The type is 5 for
	 * chests; any other value selects door frames.
	 */
	private static void initEnemy(final int type, final int index) {
		Sprite sprite;
		int health;
		if (type == 5) {
			sprite = GameCanvas.chests[index];
			health = 15;
		}
		else {
			sprite = GameCanvas.doorFrames[index];
			health = 10;
		}
		// On enemies, facing holds hit points. checkEnemyHits subtracts from it and treats a value
		// of 0 or less as a kill.
		sprite.facing = health;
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
				GameCanvas.doorFrames[index].phase = 0;
				// State 2 makes any later hit zero this enemy's hit points in checkEnemyHits.
				GameCanvas.entityStates[1][index] = 2;
				GameCanvas.doorFrames[index].setAction(11);
			}
			else if (layout[index] == 1) {
				GameCanvas.doorFrames[index].phase = 1;
				GameCanvas.entityStates[1][index] = 2;
				GameCanvas.doorFrames[index].setAction(10);
			}
			else if (layout[index] == 2) {
				GameCanvas.doorFrames[index].phase = 0;
				GameCanvas.entityStates[1][index] = 0;
				GameCanvas.doorFrames[index].cooldown = 100;
				GameCanvas.doorFrames[index].setAction(3);
			}
			else if (layout[index] == 3) {
				GameCanvas.doorFrames[index].phase = 1;
				GameCanvas.entityStates[1][index] = 0;
				GameCanvas.doorFrames[index].cooldown = 100;
				GameCanvas.doorFrames[index].setAction(2);
			}
			else if (layout[index] == 4) {
				GameCanvas.doorFrames[index].phase = 0;
				GameCanvas.entityStates[1][index] = 6;
				GameCanvas.doorFrames[index].setAction(9);
			}
			else if (layout[index] == 5) {
				GameCanvas.doorFrames[index].phase = 1;
				GameCanvas.entityStates[1][index] = 6;
				GameCanvas.doorFrames[index].setAction(8);
			}
		}
		if (type == 5) {
			if (layout[index] == 0) {
				GameCanvas.chests[index].phase = 0;
				GameCanvas.entityStates[5][index] = 2;
				GameCanvas.chests[index].setAction(23);
			}
			else if (layout[index] == 1) {
				GameCanvas.chests[index].phase = 1;
				GameCanvas.entityStates[5][index] = 2;
				GameCanvas.chests[index].setAction(22);
			}
			else if (layout[index] == 2) {
				GameCanvas.chests[index].phase = 0;
				GameCanvas.entityStates[5][index] = 0;
				GameCanvas.chests[index].cooldown = 80;
				GameCanvas.chests[index].setAction(13);
			}
			else if (layout[index] == 3) {
				GameCanvas.chests[index].phase = 1;
				GameCanvas.entityStates[5][index] = 0;
				GameCanvas.chests[index].cooldown = 80;
				GameCanvas.chests[index].setAction(12);
			}
			else if (layout[index] == 4) {
				GameCanvas.chests[index].phase = 0;
				GameCanvas.entityStates[5][index] = 6;
				GameCanvas.chests[index].setAction(21);
			}
			else if (layout[index] == 5) {
				GameCanvas.chests[index].phase = 1;
				GameCanvas.entityStates[5][index] = 6;
				GameCanvas.chests[index].setAction(20);
			}
		}
	}

	/**
	 * Stage 3 sets state 19 and no action. checkEnemyHits skips state 19, so these actors cannot
	 * be hit until their state changes.
	 */
	private static void initFlyingEnemy(final int row, final int index) {
		if (GameCanvas.stage == 2) {
			if (index == 0) {
				GameCanvas.entityStates[row][index] = 0;
				GameCanvas.actors[index].cooldown = 10;
				GameCanvas.actors[index].phase = 0;
				GameCanvas.actors[index].setAction(11);
			}
			else {
				GameCanvas.entityStates[row][index] = 6;
				GameCanvas.actors[index].cooldown = 10;
				GameCanvas.actors[index].phase = 1;
				GameCanvas.actors[index].setAction(2);
			}
		}
		if (GameCanvas.stage == 3) {
			GameCanvas.entityStates[row][index] = 19;
			GameCanvas.actors[index].cooldown = 10;
			GameCanvas.actors[index].phase = 0;
		}
		if (GameCanvas.stage == 6) {
			if (index == 1 || index == 3) {
				GameCanvas.entityStates[row][index] = 6;
				GameCanvas.actors[index].cooldown = 10;
				GameCanvas.actors[index].phase = 0;
				GameCanvas.actors[index].setAction(3);
			}
			else {
				GameCanvas.entityStates[row][index] = 0;
				GameCanvas.actors[index].cooldown = 10;
				GameCanvas.actors[index].phase = 0;
				GameCanvas.actors[index].setAction(11);
			}
		}
	}

	/**
	 * Tile types -2, 5, 15, 3 and 13 count as ground. Type 17 counts as ground only while onLadder
	 * is set.
	 */
	public static void movePlayer() {
		GameCanvas.idleCounter = 0;
		GameCanvas.tileType = getCollision(GameCanvas.cameraX + GameCanvas.playerOffsetX, GameCanvas.cameraY + GameCanvas.playerOffsetY);
		// nothing solid under the player: start falling
		if (GameCanvas.tileType != -2 && GameCanvas.tileType != 5 && GameCanvas.tileType != 15 && GameCanvas.tileType != 3 && GameCanvas.tileType != 13 && (!GameCanvas.onLadder || GameCanvas.tileType != 17)) {
			int tileX = 0;
			int tileY = 0;
			// Each call without ground drops the player 4 pixels and records the height reached as
			// fallStartY.
			GameCanvas.playerOffsetY = GameCanvas.playerOffsetY + 4;
			// Action 8 + facing is the falling pose. checkEnemyHits looks for it to pick the
			// falling attack box.
			GameCanvas.player.setAction(8 + GameCanvas.facing);
			GameCanvas.arrowsBlocked = false;
			GameCanvas.falling = true;
			GameCanvas.attacking = false;
			GameCanvas.fallStartY = GameCanvas.playerOffsetY + GameCanvas.cameraY;
			return;
		}
		// World pixels map to tiles at 8 pixels per tile.
		int tileX = (GameCanvas.cameraX + GameCanvas.playerOffsetX) / 8;
		int tileY = (GameCanvas.cameraY + GameCanvas.playerOffsetY) / 8;
		int outOfBounds = 0;
		// Row and column 0, and anything at or past mapWidth/8 or mapHeight/8, count as out of
		// bounds. In that case the player is not snapped.
		if (tileY <= 0 || tileY >= GameCanvas.mapHeight / 8) {
			outOfBounds = 1;
		}
		if (tileX <= 0 || tileX >= GameCanvas.mapWidth / 8) {
			outOfBounds = 1;
		}
		// walk up to the first free tile above the ground
		if (outOfBounds == 0) {
			while ((GameCanvas.onLadder && GameCanvas.tileType == 17) || GameCanvas.tileMap[tileX][tileY] == 15 || GameCanvas.tileMap[tileX][tileY] == 5 || GameCanvas.tileMap[tileX][tileY] == 3 || GameCanvas.tileMap[tileX][tileY] == 13) {
				// Climbing past the top row stops the search and leaves the position as it is.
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
			// cameraY is first rounded down to the tile grid, so the sum cameraY + playerOffsetY
			// is a multiple of 8. For example, with free tile row 9 and cameraY 37: groundY is 80,
			// cameraY becomes 32, playerOffsetY becomes 80 - 32 + 8 = 56, and the world y is 88.
			GameCanvas.cameraY = GameCanvas.cameraY / 8 * 8;
			GameCanvas.playerOffsetY = groundY - GameCanvas.cameraY + 8;
		}
	}

	/**
	 * Tests the player's attack box against every enemy group. Groups that are null or empty are
	 * skipped. Returns true if any enemy was struck.
	 */
	public static boolean checkEnemyHits() {
		boolean hit = false;
		// Frame 100 is used when facing is 0 and frame 101 otherwise. comboTime shifts the box
		// horizontally.
		int[] attackRect = getFrameRect((GameCanvas.facing == 0) ? 100 : 101, GameCanvas.cameraX + GameCanvas.playerOffsetX + GameCanvas.comboTime, GameCanvas.cameraY + GameCanvas.playerOffsetY);
		// While the falling pose plays, frame 102 is used instead.
		if (GameCanvas.player.state == 8 + GameCanvas.facing) {
			attackRect = getFrameRect(102, GameCanvas.cameraX + GameCanvas.playerOffsetX + GameCanvas.comboTime, GameCanvas.cameraY + GameCanvas.playerOffsetY);
		}
		int doorCount = 0;
		if (GameCanvas.doorFrames != null) {
			doorCount = GameCanvas.doorFrames.length;
		}
		if (doorCount > 0) {
			for (int i = 0; i < doorCount; ++i) {
				// States 19 and 7 are skipped. Every hit sets state 7, so an enemy takes no
				// further hits while it stays in that state.
				if (GameCanvas.entityStates[1][i] != 19 && GameCanvas.entityStates[1][i] != 7) {
					final int[] frameRect = getFrameRect(1, GameCanvas.doorFrames[i].offsetX, GameCanvas.doorFrames[i].offsetY);
					// Enemy boxes are centred on offsetX, with their bottom edge at offsetY.
					if (rectsOverlap(attackRect[0], attackRect[1], attackRect[2], attackRect[3], frameRect[0] - frameRect[2] / 2, frameRect[1] - frameRect[3], frameRect[2], frameRect[3])) {
						hit = true;
						// A hit kills outright when the enemy is in state 2, when its phase equals
						// the player's facing, while blocked, or while falling. Any other hit
						// removes 4.
						if (GameCanvas.entityStates[1][i] == 2 || GameCanvas.doorFrames[i].phase == GameCanvas.facing || GameCanvas.blocked || GameCanvas.falling) {
							final Sprite sprite = GameCanvas.doorFrames[i];
							sprite.facing = 0;
							GameCanvas.killCount++;
							GameCanvas.bonusActive = false;
						}
						else {
							final Sprite sprite = GameCanvas.doorFrames[i];
							sprite.facing -= 4;
						}
						GameCanvas.entityStates[1][i] = 7;
						if (GameCanvas.doorFrames[i].phase == 0) {
							if (GameCanvas.doorFrames[i].facing <= 0) {
								GameCanvas.doorFrames[i].setAction(7);
							}
							else {
								GameCanvas.doorFrames[i].setAction(5);
							}
						}
						else if (GameCanvas.doorFrames[i].facing <= 0) {
							GameCanvas.doorFrames[i].setAction(6);
						}
						else {
							GameCanvas.doorFrames[i].setAction(4);
						}
						if (GameCanvas.doorFrames[i].facing <= 0) {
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
							final Sprite sprite = GameCanvas.actors[i];
							sprite.facing = 0;
						}
						// A hit in state 2 or while blocked removes 40 and starts the bonus. Any
						// other hit removes 20. The state is set to 7 just after in either case.
						if (GameCanvas.entityStates[30][i] == 2 || GameCanvas.blocked) {
							final Sprite sprite = GameCanvas.actors[i];
							sprite.facing -= 40;
							GameCanvas.entityStates[30][i] = 3;
							GameCanvas.bonusActive = true;
							GameCanvas.bonusTimer = 0;
						}
						else {
							final Sprite sprite = GameCanvas.actors[i];
							sprite.facing -= 20;
						}
						GameCanvas.entityStates[30][i] = 7;
						if (GameCanvas.actors[i].phase == 0) {
							if (GameCanvas.actors[i].facing <= 0) {
								GameCanvas.actors[i].setAction(7);
							}
							else {
								GameCanvas.actors[i].setAction(9);
							}
						}
						else if (GameCanvas.actors[i].facing <= 0) {
							GameCanvas.actors[i].setAction(6);
						}
						else {
							GameCanvas.actors[i].setAction(8);
						}
						if (GameCanvas.actors[i].facing <= 0) {
							GameCanvas.bonusActive = false;
							GameCanvas.killCount++;
							// On stage 2, killing actor 0 resets row 17, entry 0, to 0.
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
						if (GameCanvas.entityStates[5][i] == 2 || GameCanvas.chests[i].phase == GameCanvas.facing || GameCanvas.blocked || GameCanvas.falling) {
							final Sprite sprite = GameCanvas.chests[i];
							sprite.facing = 0;
						}
						else {
							final Sprite sprite = GameCanvas.chests[i];
							sprite.facing -= 4;
						}
						GameCanvas.entityStates[5][i] = 7;
						if (GameCanvas.chests[i].phase == 0) {
							if (GameCanvas.chests[i].facing <= 0) {
								GameCanvas.chests[i].setAction(19);
							}
							else {
								GameCanvas.chests[i].setAction(17);
							}
						}
						else if (GameCanvas.chests[i].facing <= 0) {
							GameCanvas.chests[i].setAction(18);
						}
						else {
							GameCanvas.chests[i].setAction(16);
						}
						if (GameCanvas.chests[i].facing <= 0) {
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
						final Sprite sprite = GameCanvas.bosses[i];
						sprite.facing -= 20;
						// The first hit moves the boss to state 10 with a cooldown of 40. A hit
						// while already in state 10 moves it to state 3. Each hit removes 20.
						if (GameCanvas.entityStates[33][i] != 10) {
							GameCanvas.entityStates[33][i] = 10;
							GameCanvas.bosses[i].cooldown = 40;
						}
						else {
							GameCanvas.entityStates[33][i] = 3;
						}
						if (GameCanvas.bosses[i].facing <= 0) {
							GameCanvas.bonusActive = false;
							GameCanvas.killCount++;
							// Killing a boss sets bonusPoints to 27 and bossPhase to 25.
							GameCanvas.bonusPoints = 27;
							GameCanvas.bossPhase = 25;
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
						// A bat dies from any hit and is not added to killCount.
						GameCanvas.bats[i].facing = 0;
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
					// Wolf boxes are centred vertically on offsetY rather than resting on it.
					if (rectsOverlap(attackRect[0], attackRect[1], attackRect[2], attackRect[3], frameRect[0] - frameRect[2] / 2, frameRect[1] - frameRect[3] / 2, frameRect[2], frameRect[3])) {
						hit = true;
						// A wolf dies outright when flipped or falling is set. Otherwise a hit
						// removes 20.
						if (GameCanvas.flipped || GameCanvas.falling) {
							final Sprite sprite = GameCanvas.wolves[i];
							sprite.facing = 0;
						}
						else {
							final Sprite sprite = GameCanvas.wolves[i];
							sprite.facing -= 20;
						}
						GameCanvas.entityStates[32][i] = 7;
						if (GameCanvas.wolves[i].phase == 0) {
							if (GameCanvas.wolves[i].facing <= 0) {
								GameCanvas.wolves[i].setAction(7);
							}
							else {
								GameCanvas.wolves[i].setAction(5);
							}
						}
						else if (GameCanvas.wolves[i].facing <= 0) {
							GameCanvas.wolves[i].setAction(6);
						}
						else {
							GameCanvas.wolves[i].setAction(4);
						}
						if (GameCanvas.wolves[i].facing <= 0) {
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

}
