import java.io.DataInputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;

/**
 * Main game canvas.
 */
public final class GameCanvas extends javax.microedition.lcdui.Canvas implements Runnable {

	public static int tick = 0;
	public static int level = 0;
	public static Random random;
	public static DataInputStream dataStream;
	public static int offsetTimer;
	public static int countdown;
	public static int comboTime;
	public static boolean loaded = false;
	public static boolean needCollision;
	public static boolean alertActive;
	public static int alertTimer;
	public static boolean cameraMoved = false;
	public static boolean arrowsBlocked = false;
	public static boolean hidden = false;
	public static boolean blocked = false;
	public static boolean bonusActive = false;
	public static int tileType;
	public static int weaponOffsetX;
	public static int attackOffsetY;
	public static boolean attacking2 = false;
	public static int killCount = 0;
	public static int bonusPoints;
	/**
	 * cameraX is kept at or below mapWidth - 240 when bats or wolves scroll it, and 240 is also
	 * the bound on playerOffsetX for the other knockbacks.
	 */
	public static int mapWidth;
	public static int cameraX;
	public static int cameraY;
	public static int playerOffsetX;
	public static int playerOffsetY;
	public static int attackOffsetX;
	public static int facing;
	public static int actionTimer;
	/**
	 * Indexed by entity type first, then by slot in that type's array: row 1 follows doorFrames, 5
	 * chests, 14 bats, 29 effectFrames, 30 actors, 31 chests2, 32 wolves and 33 bosses. Each row
	 * must be at least as long as its array, because the loops index it with the array's slot.
	 */
	public static int[][] entityStates;
	public static byte bossPhase;
	public static Sprite player;
	public static Sprite[] doorFrames;
	public static Sprite[] chests;
	public static Sprite[] actors;
	public static Sprite[] bats;
	public static Sprite[] wolves;
	public static Sprite[] effectFrames;
	public static Sprite[] chests2;
	public static Sprite[] bosses;

	/**
	 * Damages the player if they overlap the enemy at enemyIndex of type enemyType. Only the
	 * matching branch runs, and enemyIndex must be valid for that type's array. Types 5, 30 and 33
	 * also push the player 8 pixels, type 1 does not.
	 */
	private static void handleEnemyContact(int enemyType, int enemyIndex) {
   
        // The player box is used as a plain top-left rectangle. Every enemy box below is shifted
        // from a bottom-centre anchor (x - w/2, y - h), so keep that split when adding a type.
        int[] playerRect = getFrameRect(99, cameraX + playerOffsetX + attackOffsetX, cameraY + playerOffsetY);
        if (enemyType == 1) {
            int[] enemyRect = getFrameRect(
                    (doorFrames[enemyIndex].phase == 0) ? 110 : 111,
                    doorFrames[enemyIndex].offsetX,
                    doorFrames[enemyIndex].offsetY
            );
            if (rectsOverlap(playerRect[0], playerRect[1], playerRect[2], playerRect[3],
                    enemyRect[0] - enemyRect[2] / 2,
                    enemyRect[1] - enemyRect[3], enemyRect[2], enemyRect[3])) {

                // Skipping while the player is already in action 40 + facing keeps one lasting
                // overlap from hitting again on every frame of the hit reaction.
                if (player.state != 40 + facing && !arrowsBlocked && !blocked) {
                    handlePlayerHit(-30);
                    player.setAction(40 + facing);
                    arrowsBlocked = false;
                    hidden = false;
                }
            }
        }
        if (enemyType == 5) {
            int[] enemyRect = getFrameRect(
                    (chests[enemyIndex].phase == 0) ? 110 : 111,
                    chests[enemyIndex].offsetX,
                    chests[enemyIndex].offsetY
            );
            if (rectsOverlap(playerRect[0], playerRect[1], playerRect[2], playerRect[3],
                    enemyRect[0] - enemyRect[2] / 2,
                    enemyRect[1] - enemyRect[3], enemyRect[2], enemyRect[3])) {

                if (player.state != 40 + facing && !arrowsBlocked && !blocked) {
                    handlePlayerHit(-35);
                    player.setAction(40 + facing);
                    arrowsBlocked = false;
                    hidden = false;

                    if (chests[enemyIndex].phase == 0) {
                        // The push is dropped, not shortened, when it would leave 0..240. At
                        // playerOffsetX 236 the sum is 244, so the player stays put.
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
                    (actors[enemyIndex].phase == 0) ? 110 : 111,
                    actors[enemyIndex].offsetX,
                    actors[enemyIndex].offsetY
            );
            if (rectsOverlap(playerRect[0], playerRect[1], playerRect[2], playerRect[3],
                    enemyRect[0] - enemyRect[2] / 2,
                    enemyRect[1] - enemyRect[3], enemyRect[2], enemyRect[3])) {

                if (player.state != 40 + facing && !arrowsBlocked && !blocked) {
                    handlePlayerHit(-40);
                    player.setAction(40 + facing);
                    arrowsBlocked = false;
                    hidden = false;


                    if (actors[enemyIndex].phase == 0) {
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

                if (player.state != 40 + facing && !arrowsBlocked && !blocked) {

                    handlePlayerHit(-20);
                    player.setAction(40 + facing);
                    arrowsBlocked = false;
                    hidden = false;

                    if (bosses[enemyIndex].phase == 0) {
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

                // Bats and wolves check alertActive instead of blocked, then set it with
                // alertTimer 8. A bite therefore opens a window in which further bites are
                // ignored.
                if (player.state != 40 + facing && !arrowsBlocked && !alertActive) {
					System.out.println("bat bited");
                    handlePlayerHit(-10);
                    player.setAction(40 + facing);
                    arrowsBlocked = false;
                    hidden = false;
					
                    alertTimer = 8;
                    alertActive = true;

                    // Knock back: scroll the camera if possible, else move the player on screen
                    if (bats[enemyIndex].phase == 0) {
                        // The camera scrolls only if it stays within 0..mapWidth - 240 and the
                        // player is past x 48. With mapWidth 480 and cameraX 236, 244 exceeds 240,
                        // so the player is moved instead. That fallback does not bound
                        // playerOffsetX.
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
                    (wolves[enemyIndex].phase == 0) ? 112 : 113,
                    wolves[enemyIndex].offsetX,
                    wolves[enemyIndex].offsetY
            );
            if (rectsOverlap(playerRect[0], playerRect[1], playerRect[2], playerRect[3],
                    enemyRect[0] - enemyRect[2] / 2,
                    enemyRect[1] - enemyRect[3], enemyRect[2], enemyRect[3])) {

                if (player.state != 40 + facing && !arrowsBlocked && !alertActive) {
					System.out.println("wolf bited");
                    handlePlayerHit(-20);
                    player.setAction(40 + facing);
                    arrowsBlocked = false;
                    hidden = false;
     
                    alertTimer = 8;
                    alertActive = true;

                    if (wolves[enemyIndex].phase == 0) {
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

	/**
	 * Tests the attack box of effectFrames[frame] against the player, then against each enemy
	 * list. A player hit sets the player's hit action and returns at once, so no enemy is checked
	 * in that call. Otherwise returns whether any enemy was hit.
	 */
	private static boolean checkAttackHits(int frame) {
		boolean h = false;
		int[] attackBox = getFrameRect(29, 
				effectFrames[frame].offsetX, effectFrames[frame].offsetY);
		int[] playerRect = getFrameRect(99, cameraX + playerOffsetX + attackOffsetX,
				cameraY + playerOffsetY);
		// In action 8 + facing the player is tested with frame 102 instead of 99.
		if (player.state == 8 + facing) {
			playerRect = getFrameRect(102, cameraX + playerOffsetX + attackOffsetX,
					cameraY + playerOffsetY);
		}
		if (rectsOverlap(attackBox[0] - attackBox[2] / 2, attackBox[1] - attackBox[3],
				attackBox[2], attackBox[3], playerRect[0], playerRect[1], playerRect[2], playerRect[3])) {
			actionTimer = 0;
			player.setAction(40 + facing);
			return true;
		}
		int len = 0;
		if (doorFrames != null) {
			len = doorFrames.length;
		}
		if (len > 0) {
			for (int i = 0; i < len; i++) {
				// States 0x13 and 0x07 are skipped. A hit writes 0x07, so an entity is not hit
				// again while its state stays 0x07.
				if (entityStates[1][i] == 0x13 || entityStates[1][i] == 0x07) {
					continue;
				}
				int[] enemyRect = getFrameRect(1, doorFrames[i].offsetX,
						doorFrames[i].offsetY);
				if (rectsOverlap(attackBox[0] - attackBox[2] / 2, attackBox[1] - attackBox[3],
						attackBox[2], attackBox[3], enemyRect[0] - enemyRect[2] / 2,
						enemyRect[1] - enemyRect[3], enemyRect[2], enemyRect[3])) {
					h = true;
					doorFrames[i].facing = 0;
					killCount++;
					entityStates[1][i] = 0x07;
					if (doorFrames[i].phase == 0) {
						if (doorFrames[i].facing <= 0) {
							doorFrames[i].setAction(7);
						} else {
							doorFrames[i].setAction(5);
						}
					} else {
						if (doorFrames[i].facing <= 0) {
							doorFrames[i].setAction(6);
						} else {
							doorFrames[i].setAction(4);
						}
					}
					if (doorFrames[i].facing <= 0) {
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
					actors[i].facing = 0;
					entityStates[30][i] = 0x07;
					if (actors[i].phase == 0) {
						if (actors[i].facing <= 0) {
							actors[i].setAction(7);
						} else {
							actors[i].setAction(9);
						}
					} else {
						if (actors[i].facing <= 0) {
							actors[i].setAction(6);
						} else {
							actors[i].setAction(8);
						}
					}
					if (actors[i].facing <= 0) {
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
					chests[i].facing = 0;
				}
				entityStates[5][i] = 0x07;
				if (chests[i].phase == 0) {
					if (chests[i].facing <= 0) {
						chests[i].setAction(19);
					} else {
						chests[i].setAction(17);
					}
				} else {
					if (chests[i].facing <= 0) {
						chests[i].setAction(18);
					} else {
						chests[i].setAction(16);
					}
				}
				if (chests[i].facing <= 0) {
					bonusActive = false;
					killCount++;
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
					// For bosses, facing is lowered per hit rather than zeroed, and the boss
					// counts as defeated only at zero or below. Its state alternates: a first hit
					// sets 10 with cooldown 40, and a hit while in 10 sets 3. Bosses are never set
					// to 0x07, so one can be hit on every call.
					bosses[i].facing -= 20;
					if (entityStates[33][i] != 10) {
						entityStates[33][i] = 10;
						bosses[i].cooldown = 40;
					} else {
						entityStates[33][i] = 3;
					}
					if (bosses[i].facing <= 0) {
						bonusActive = false;
						killCount++;
						bonusPoints = 27;
						bossPhase= 25; 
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
					bats[i].facing = 0;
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
					wolves[i].facing = 0;
					entityStates[32][i] = 0x07;
					if (wolves[i].phase == 0) {
						if (wolves[i].facing <= 0) {
							wolves[i].setAction(7);
						} else {
							wolves[i].setAction(5);
						}
					} else {
						if (wolves[i].facing <= 0) {
							wolves[i].setAction(6);
						} else {
							wolves[i].setAction(4);
						}
					}
					if (wolves[i].facing <= 0) {
						bonusActive = false;
						killCount++;
					}
				}
			}
		}
		return h;
	}

	/**
	 * Tests the weapon box (frame 120 at cameraX + weaponOffsetX, cameraY + attackOffsetY) against
	 * every entity list and applies per-type effects. facing drops by 4 per hit for doorFrames and
	 * chests, 8 for actors, 2 for bosses and 10 for wolves, and goes straight to 0 for bats.
	 * Wolves here never add to killCount. Returns whether anything was hit.
	 */
	private static boolean applyAttackDamage() {
		boolean attacked = false;
		// Like the player box, the weapon box is used as top-left and is not anchor-shifted.
		int[] weaponHitbox = getFrameRect(120, cameraX + weaponOffsetX,
				cameraY + attackOffsetY);
		(System.out).println("GUARD"); 
		int len = 0;
		if (doorFrames != null) {
			len = doorFrames.length;
		}
		if (len > 0) {
			for (int i = 0; i < len; i++) {
				if (entityStates[1][i] == 0x13 || entityStates[1][i] == 0x07) {
					continue;
				}
				int[] enemyRect = getFrameRect(1, doorFrames[i].offsetX, doorFrames[i].offsetY);
				if (rectsOverlap(weaponHitbox[0], weaponHitbox[1], weaponHitbox[2], weaponHitbox[3],
						enemyRect[0] - enemyRect[2] / 2, enemyRect[1] - enemyRect[3], enemyRect[2],
						enemyRect[3])) {
					attacked = true;
					doorFrames[i].facing -= 4;
					entityStates[1][i] = 0x07;
					if (doorFrames[i].phase == 0) {
						if (doorFrames[i].facing <= 0) {
							doorFrames[i].setAction(7);
						} else {
							doorFrames[i].setAction(5);
						}
					} else {
						if (doorFrames[i].facing <= 0) {
							doorFrames[i].setAction(6);
						} else {
							doorFrames[i].setAction(4);
						}
					}
					if (doorFrames[i].facing <= 0) {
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
				// to activateBlocks, so each fires once per entry into 0x14.
				if (entityStates[31][i] != 0x14) {
					continue;
				}
				int[] enemyRect = getFrameRect(31, chests2[i].offsetX, chests2[i].offsetY);
				// chests2, effectFrames and bats are centred vertically (y - h/2) here, unlike the
				// bottom-anchored boxes of the other types.
				if (rectsOverlap(weaponHitbox[0], weaponHitbox[1], weaponHitbox[2], weaponHitbox[3],
						enemyRect[0] - enemyRect[2] / 2, enemyRect[1] - enemyRect[3] / 2,
						enemyRect[2], enemyRect[3])) {
					attacked = true;
					chests2[i].setAction(1);
					entityStates[31][i] = 0x15;
					activateBlocks(i);
				}
			}
		}
		len = 0;
		if (effectFrames != null) {
			len = effectFrames.length;
		}
		if (len > 0) {
			for (int i = 0; i < len; i++) {
				// effectFrames respond only in state 0, and a hit moves them to 8.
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
					chests[i].facing -= 4;
					entityStates[5][i] = 0x07;
					if (chests[i].phase == 0) {
						if (chests[i].facing <= 0) {
							chests[i].setAction(19);
						} else {
							chests[i].setAction(17);
						}
					} else {
						if (chests[i].facing <= 0) {
							chests[i].setAction(18);
						} else {
							chests[i].setAction(16);
						}
					}
					if (chests[i].facing <= 0) {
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
					actors[i].facing -= 8;
					entityStates[30][i] = 0x07;
					if (actors[i].phase == 0) {
						if (actors[i].facing <= 0) {
							actors[i].setAction(7);
						} else {
							actors[i].setAction(9);
						}
					} else {
						if (actors[i].facing <= 0) {
							actors[i].setAction(6);
						} else {
							actors[i].setAction(8);
						}
					}
					if (actors[i].facing <= 0) {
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
					bosses[i].facing -= 2;
					if (entityStates[33][i] != 10) {
						entityStates[33][i] = 10;
						bosses[i].cooldown = 40;
					} else {
						entityStates[33][i] = 3;
					}
					if (bosses[i].facing <= 0) {
						bonusActive = false;
						killCount++;
						bonusPoints = 27;
						bossPhase= 25; 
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
					bats[i].facing = 0;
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
					wolves[i].facing -= 10;
					entityStates[32][i] = 0x07;
					if (wolves[i].phase == 0) {
						if (wolves[i].facing <= 0) {
							wolves[i].setAction(7);
						} else {
							wolves[i].setAction(5);
						}
					} else {
						if (wolves[i].facing <= 0) {
							wolves[i].setAction(6);
						} else {
							wolves[i].setAction(4);
						}
					}
				}
			}
		}
		// attacking2 is cleared only on a hit. A miss leaves it as it was.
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
		// Each loop ends only when its probe finds a tile outside the solid set. tileType keeps
		// the last probed value.
		while (true) {
			// Probes 12 pixels right of the player and 32 above playerOffsetY. Tiles 0x07, 0x03
			// and 0x0d count as solid, and each step moves the player 4 pixels.
			tileType = getCollision(cameraX + playerOffsetX + 12, cameraY + playerOffsetY - 32);
			if (tileType != 0x07 && tileType != 0x03 && tileType != 0x0d) {
				break;
			}
			playerOffsetX = playerOffsetX - 4;
		}
		while (true) {
			// The left probe mirrors the right one, moving the player right until it is clear.
			tileType = getCollision(cameraX + playerOffsetX - 12, cameraY + playerOffsetY - 32);
			if (tileType != 0x07 && tileType != 0x03 && tileType != 0x0d) {
				return;
			}
			playerOffsetX = playerOffsetX + 4;
		}
	}

}
