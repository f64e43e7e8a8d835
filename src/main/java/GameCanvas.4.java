import java.util.Random;

import javax.microedition.lcdui.Canvas;

/**
 * Game state lives in static fields, so every method reads and writes shared state. attackRange is
 * the only instance field used here.
 */
public final class GameCanvas extends Canvas implements Runnable {
    public static int tick = 0;
    public static int level = 0;
    /**
     * Must be set before bugs are updated, or before a boss reaches state 10.
     */
    public static Random random;
    public static int animFrame;
    public static boolean paused = false;
    public static boolean loaded;
    public static boolean cheatMode;
    public static boolean frozen = false;
    public static boolean hidden = false;
    public static boolean fadeOut = false;
    public static boolean blocked = false;
    public static boolean bonusActive = false;
    public static int comboCount;
    public static int stage;
    public static int mapHeight;
    public static int cameraX;
    public static int cameraY;
    public static int playerOffsetX;
    public static int playerOffsetY;
    public static int facing;
    /**
     * Spawn positions use the same row and column layout as entityStates. Row 29 is read when
     * effects reset.
     */
    public static int[][] spawnX;
    public static int[][] spawnY;
    /**
     * One row per enemy group: 1 doors, 5 chests, 14 bats, 29 effects, 30 actors, 32 wolves, 33
     * bosses. The column is the index in that group's array, so each used row must be at least as
     * long as its group array.
     */
    public static int[][] entityStates;
    /**
     * Attack reach in pixels for wolves only. Other groups use fixed values.
     */
    public int attackRange = 25;
    public static Sprite[] doorFrames;
    public static Sprite[] chests;
    public static Sprite[] actors;
    public static Sprite[] bats;
    public static Sprite[] wolves;
    public static Sprite[] bugSprites;
    public static Sprite[] effectFrames;
    public static Sprite[] bosses;

    // Advances every enemy group by one frame: patrol, chase the player when in sight, attack when close.
    private void updateEnemies() {
        // A null group array counts as empty, so that group is skipped.
        int doorCount = (doorFrames != null) ? doorFrames.length : 0;
        if (doorCount > 0) {
            for (int i = 0; i < doorCount; i++) {
                // Per-door state in entityStates[1]: 0 patrol, 6 wait, 3 chase, 4 attack.
                if (entityStates[1][i] == 0) {
                    int chaseTriggered = 0;
                    // Sight test for an enemy facing right (phase 0). The player, at world
                    // position playerOffsetX + cameraX, must be to its right, under 80 px away,
                    // and within 10 px of offsetY + 18. Example: a door at (100, 50) sees a player
                    // at (150, 70), since 50 < 80 and |70 - 68| = 2 < 10.
                    if (doorFrames[i].phase == 0 && playerOffsetX + cameraX > doorFrames[i].offsetX && playerOffsetX + cameraX - doorFrames[i].offsetX < 80
                                    && Math.abs((playerOffsetY + cameraY) - (doorFrames[i].offsetY + 18)) < 10 && !hidden && !frozen && !blocked) {
                        doorFrames[i].cooldown = 20;
                        entityStates[1][i] = 3;
                        chaseTriggered = 1;
                        bonusActive = true;
                        // resetSpawnTimers runs only when comboCount is exactly 2 at the moment of
                        // sighting.
                        if (comboCount == 2) {
                            resetSpawnTimers();
                        }
                    }
                    // Mirror of the test above for phase 1, which faces left, so the player must
                    // be to the left.
                    if (doorFrames[i].phase == 1 && playerOffsetX + cameraX < doorFrames[i].offsetX && doorFrames[i].offsetX - (playerOffsetX + cameraX) < 80
                                    && Math.abs((playerOffsetY + cameraY) - (doorFrames[i].offsetY + 18)) < 10 && !hidden && !frozen && !blocked) {
                        doorFrames[i].cooldown = 20;
                        entityStates[1][i] = 3;
                        chaseTriggered = 1;
                        bonusActive = true;
                        if (comboCount == 2) {
                            resetSpawnTimers();
                        }
                    }
                    // chaseTriggered stops the patrol step in the frame a chase begins. Without
                    // it, the fresh cooldown of 20, which is even, would still let the door move 4
                    // px.
                    if (doorFrames[i].cooldown % 2 == 0 && chaseTriggered == 0) {
                        if (doorFrames[i].phase == 0) {
                            // Sprite positions are world coordinates. Subtracting the camera gives
                            // isHazard a screen point 4 px ahead of the sprite and 16 px below
                            // offsetY, and the step is taken only when isHazard returns true.
                            if (isHazard((doorFrames[i].offsetX - cameraX) + 4, (doorFrames[i].offsetY - cameraY) + 16)) {
                                doorFrames[i].offsetX += 4;
                            }
                        } else if (doorFrames[i].phase == 1 && isHazard((doorFrames[i].offsetX - cameraX) - 4, (doorFrames[i].offsetY - cameraY) + 16)) {
                            doorFrames[i].offsetX -= 4;
                        }
                    }
                    // A patrol leg ends when cooldown reaches 0. The sprite turns, switches to the
                    // matching walk action and starts a new leg of 100.
                    if (doorFrames[i].cooldown == 0) {
                        if (doorFrames[i].phase == 0) {
                            doorFrames[i].phase = 1;
                            doorFrames[i].setAction(2);
                        } else if (doorFrames[i].phase == 1) {
                            doorFrames[i].phase = 0;
                            doorFrames[i].setAction(3);
                        }
                        doorFrames[i].cooldown = 100;
                    }
                } else if (entityStates[1][i] == 6) {
                    if (doorFrames[i].phase == 0 && playerOffsetX + cameraX > doorFrames[i].offsetX && playerOffsetX + cameraX - doorFrames[i].offsetX < 80
                                    && Math.abs((playerOffsetY + cameraY) - (doorFrames[i].offsetY + 18)) < 10 && !hidden && !frozen && !blocked) {
                        doorFrames[i].cooldown = 20;
                        entityStates[1][i] = 3;
                        fadeOut = true;
                        bonusActive = true;
                        if (comboCount == 2) {
                            resetSpawnTimers();
                        }
                    }
                    if (doorFrames[i].phase == 1 && playerOffsetX + cameraX < doorFrames[i].offsetX && doorFrames[i].offsetX - (playerOffsetX + cameraX) < 80
                                    && Math.abs((playerOffsetY + cameraY) - (doorFrames[i].offsetY + 18)) < 10 && !hidden && !frozen && !blocked) {
                        doorFrames[i].cooldown = 20;
                        entityStates[1][i] = 3;
                        fadeOut = true;
                        bonusActive = true;
                        if (comboCount == 2) {
                            resetSpawnTimers();
                        }
                    }
                } else if (entityStates[1][i] == 3) {
                    // The chase lasts until cooldown reaches 0. fadeOut and bonusActive are shared
                    // by every enemy, so after this method they hold whatever the last enemy to
                    // write them left there.
                    if (doorFrames[i].cooldown == 0) {
                        entityStates[1][i] = 0;
                        fadeOut = false;
                        bonusActive = false;
                    } else {
                        bonusActive = true;
                    }
                    // Re-faces the player every frame. setAction is called only when the action
                    // differs, so an action already running is not set again each frame.
                    if (playerOffsetX + cameraX < doorFrames[i].offsetX) {
                        doorFrames[i].phase = 1;
                        if (doorFrames[i].state != 2) {
                            doorFrames[i].setAction(2);
                        }
                    } else {
                        doorFrames[i].phase = 0;
                        if (doorFrames[i].state != 3) {
                            doorFrames[i].setAction(3);
                        }
                    }
                    // Closes in by 8 px only while at least 25 px away, so the door stops at
                    // striking distance rather than walking through the player.
                    if (doorFrames[i].phase == 0 && playerOffsetX + cameraX - doorFrames[i].offsetX >= 25) {
                        if (isHazard((doorFrames[i].offsetX - cameraX) + 4, (doorFrames[i].offsetY - cameraY) + 16)) {
                            doorFrames[i].offsetX += 8;
                        }
                    } else if (doorFrames[i].phase == 1 && doorFrames[i].offsetX - (playerOffsetX + cameraX) >= 25 && isHazard((doorFrames[i].offsetX - cameraX) - 4, (doorFrames[i].offsetY - cameraY) + 16)) {
                        doorFrames[i].offsetX -= 8;
                    }
                    // Within 25 px, entering state 4 with cooldown 0 makes the first strike fire
                    // on the next update, because the state 4 branch is not reached in this one.
                    if (doorFrames[i].phase == 0 && playerOffsetX + cameraX > doorFrames[i].offsetX && playerOffsetX + cameraX - doorFrames[i].offsetX < 25 && !hidden
                                    && !frozen && !blocked) {
                        doorFrames[i].cooldown = 0;
                        entityStates[1][i] = 4;
                    }
                    if (doorFrames[i].phase == 1 && playerOffsetX + cameraX < doorFrames[i].offsetX && doorFrames[i].offsetX - (playerOffsetX + cameraX) < 25 && !hidden
                                    && !frozen && !blocked) {
                        doorFrames[i].cooldown = 0;
                        entityStates[1][i] = 4;
                    }
                } else if (entityStates[1][i] == 4) {
                    // Falling back to chase sets cooldown to 20 before the strike test below, so a
                    // player who has stepped out of reach is not hit in the same frame.
                    if (Math.abs(doorFrames[i].offsetX - (playerOffsetX + cameraX)) > 25) {
                        doorFrames[i].cooldown = 20;
                        entityStates[1][i] = 3;
                        bonusActive = true;
                    }
                    // Strikes repeat every 30 cooldown units while the player stays within 25 px.
                    if (doorFrames[i].cooldown == 0) {
                        if (doorFrames[i].phase == 1) {
                            doorFrames[i].setAction(0);
                        } else {
                            doorFrames[i].setAction(1);
                        }
                        handleEnemyContact(1, i);
                        doorFrames[i].cooldown = 30;
                    }
                }
            }
        }

        // Chests use the same state numbers as doors, with their own actions 12 to 15.
        int chestCount = (chests != null) ? chests.length : 0;
        if (chestCount > 0) {
            for (int i = 0; i < chestCount; i++) {
                if (entityStates[5][i] == 0) {
                    if (chests[i].phase == 0 && playerOffsetX + cameraX > chests[i].offsetX && playerOffsetX + cameraX - chests[i].offsetX < 80
                                    && Math.abs((playerOffsetY + cameraY) - (chests[i].offsetY + 18)) < 10 && !hidden && !frozen && !blocked) {
                        chests[i].cooldown = 20;
                        entityStates[5][i] = 3;
                        bonusActive = true;
                    }
                    if (chests[i].phase == 1 && playerOffsetX + cameraX < chests[i].offsetX && chests[i].offsetX - (playerOffsetX + cameraX) < 80
                                    && Math.abs((playerOffsetY + cameraY) - (chests[i].offsetY + 18)) < 10 && !hidden && !frozen && !blocked) {
                        chests[i].cooldown = 20;
                        entityStates[5][i] = 3;
                        bonusActive = true;
                    }
                    if (chests[i].cooldown % 2 == 0) {
                        if (chests[i].phase == 0) {
                            if (isHazard((chests[i].offsetX - cameraX) + 4, (chests[i].offsetY - cameraY) + 16)) {
                                chests[i].offsetX += 4;
                            }
                        } else if (chests[i].phase == 1 && isHazard((chests[i].offsetX - cameraX) - 4, (chests[i].offsetY - cameraY) + 16)) {
                            chests[i].offsetX -= 4;
                        }
                    }
                    if (chests[i].cooldown == 0) {
                        if (chests[i].phase == 0) {
                            chests[i].phase = 1;
                            chests[i].setAction(12);
                        } else if (chests[i].phase == 1) {
                            chests[i].phase = 0;
                            chests[i].setAction(13);
                        }
                        chests[i].cooldown = 100;
                    }
                } else if (entityStates[5][i] == 6) {
                    if (chests[i].phase == 0 && playerOffsetX + cameraX > chests[i].offsetX && playerOffsetX + cameraX - chests[i].offsetX < 80
                                    && Math.abs((playerOffsetY + cameraY) - (chests[i].offsetY + 18)) < 10 && !hidden && !frozen && !blocked) {
                        chests[i].cooldown = 20;
                        entityStates[5][i] = 3;
                        fadeOut = true;
                        bonusActive = true;
                        if (comboCount == 2) {
                            resetSpawnTimers();
                        }
                    }
                    if (chests[i].phase == 1 && playerOffsetX + cameraX < chests[i].offsetX && chests[i].offsetX - (playerOffsetX + cameraX) < 80
                                    && Math.abs((playerOffsetY + cameraY) - (chests[i].offsetY + 18)) < 10 && !hidden && !frozen && !blocked) {
                        chests[i].cooldown = 20;
                        entityStates[5][i] = 3;
                        fadeOut = true;
                        bonusActive = true;
                        if (comboCount == 2) {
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
                        chests[i].phase = 1;
                        if (chests[i].state != 12) {
                            chests[i].setAction(12);
                        }
                    } else {
                        chests[i].phase = 0;
                        if (chests[i].state != 13) {
                            chests[i].setAction(13);
                        }
                    }
                    // The 8 px chase step has no minimum distance, so a chest keeps advancing even
                    // when it is within 25 px.
                    if (chests[i].phase == 0) {
                        if (isHazard((chests[i].offsetX - cameraX) + 4, (chests[i].offsetY - cameraY) + 16)) {
                            chests[i].offsetX += 8;
                        }
                    } else if (chests[i].phase == 1 && isHazard((chests[i].offsetX - cameraX) - 4, (chests[i].offsetY - cameraY) + 16)) {
                        chests[i].offsetX -= 8;
                    }
                    if (chests[i].phase == 0 && playerOffsetX + cameraX > chests[i].offsetX && playerOffsetX + cameraX - chests[i].offsetX < 25 && !hidden
                                    && !frozen && !blocked) {
                        chests[i].cooldown = 0;
                        entityStates[5][i] = 4;
                    }
                    if (chests[i].phase == 1 && playerOffsetX + cameraX < chests[i].offsetX && chests[i].offsetX - (playerOffsetX + cameraX) < 25 && !hidden
                                    && !frozen && !blocked) {
                        chests[i].cooldown = 0;
                        entityStates[5][i] = 4;
                    }
                } else if (entityStates[5][i] == 4) {
                    if (Math.abs(chests[i].offsetX - (playerOffsetX + cameraX)) > 25) {
                        chests[i].cooldown = 20;
                        entityStates[5][i] = 3;
                    }
                    if (chests[i].cooldown == 0) {
                        if (chests[i].phase == 1) {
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

        // Actors follow the door rules, with patrol actions 10 and 11 and chase actions 4 and 5.
        int actorCount = (actors != null) ? actors.length : 0;
        if (actorCount > 0) {
            for (int i = 0; i < actorCount; i++) {
                if (entityStates[30][i] == 0) {
                    int chaseTriggered = 0;
                    if (actors[i].phase == 0 && playerOffsetX + cameraX > actors[i].offsetX && playerOffsetX + cameraX - actors[i].offsetX < 80
                                    && Math.abs((playerOffsetY + cameraY) - (actors[i].offsetY + 18)) < 10 && !hidden && !frozen && !blocked) {
                        actors[i].cooldown = 20;
                        entityStates[30][i] = 3;
                        chaseTriggered = 1;
                        bonusActive = true;
                        if (comboCount == 2) {
                            resetSpawnTimers();
                        }
                    }
                    if (actors[i].phase == 1 && playerOffsetX + cameraX < actors[i].offsetX && actors[i].offsetX - (playerOffsetX + cameraX) < 80
                                    && Math.abs((playerOffsetY + cameraY) - (actors[i].offsetY + 18)) < 10 && !hidden && !frozen && !blocked) {
                        actors[i].cooldown = 20;
                        entityStates[30][i] = 3;
                        chaseTriggered = 1;
                        bonusActive = true;
                        if (comboCount == 2) {
                            resetSpawnTimers();
                        }
                    }
                    if (actors[i].cooldown % 2 == 0 && chaseTriggered == 0) {
                        if (actors[i].phase == 0) {
                            if (isHazard((actors[i].offsetX - cameraX) + 4, (actors[i].offsetY - cameraY) + 16)) {
                                actors[i].offsetX += 4;
                            }
                        } else if (actors[i].phase == 1 && isHazard((actors[i].offsetX - cameraX) - 4, (actors[i].offsetY - cameraY) + 16)) {
                            actors[i].offsetX -= 4;
                        }
                    }
                    if (actors[i].cooldown == 0) {
                        if (actors[i].phase == 0) {
                            actors[i].phase = 1;
                            actors[i].setAction(10);
                        } else if (actors[i].phase == 1) {
                            actors[i].phase = 0;
                            actors[i].setAction(11);
                        }
                        actors[i].cooldown = 100;
                    }
                } else if (entityStates[30][i] == 6) {
                    if (actors[i].phase == 0 && playerOffsetX + cameraX > actors[i].offsetX && playerOffsetX + cameraX - actors[i].offsetX < 80
                                    && Math.abs((playerOffsetY + cameraY) - (actors[i].offsetY + 18)) < 10 && !hidden && !frozen && !blocked) {
                        actors[i].cooldown = 20;
                        entityStates[30][i] = 3;
                        fadeOut = true;
                        bonusActive = true;
                        if (comboCount == 2) {
                            resetSpawnTimers();
                        }
                    }
                    if (actors[i].phase == 1 && playerOffsetX + cameraX < actors[i].offsetX && actors[i].offsetX - (playerOffsetX + cameraX) < 80
                                    && Math.abs((playerOffsetY + cameraY) - (actors[i].offsetY + 18)) < 10 && !hidden && !frozen && !blocked) {
                        actors[i].cooldown = 20;
                        entityStates[30][i] = 3;
                        fadeOut = true;
                        bonusActive = true;
                        if (comboCount == 2) {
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
                        actors[i].phase = 1;
                        if (actors[i].state != 4) {
                            actors[i].setAction(4);
                        }
                    } else {
                        actors[i].phase = 0;
                        if (actors[i].state != 5) {
                            actors[i].setAction(5);
                        }
                    }
                    if (actors[i].phase == 0 && playerOffsetX + cameraX - actors[i].offsetX >= 25) {
                        if (isHazard((actors[i].offsetX - cameraX) + 4, (actors[i].offsetY - cameraY) + 16)) {
                            actors[i].offsetX += 8;
                        }
                    } else if (actors[i].phase == 1 && actors[i].offsetX - (playerOffsetX + cameraX) >= 25 && isHazard((actors[i].offsetX - cameraX) - 4, (actors[i].offsetY - cameraY) + 16)) {
                        actors[i].offsetX -= 8;
                    }
                    if (actors[i].phase == 0 && playerOffsetX + cameraX > actors[i].offsetX && playerOffsetX + cameraX - actors[i].offsetX < 25 && !hidden
                                    && !frozen && !blocked) {
                        actors[i].cooldown = 0;
                        entityStates[30][i] = 4;
                    }
                    if (actors[i].phase == 1 && playerOffsetX + cameraX < actors[i].offsetX && actors[i].offsetX - (playerOffsetX + cameraX) < 25 && !hidden
                                    && !frozen && !blocked) {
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
                        if (actors[i].phase == 1) {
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
                    // In state 0 a boss spots the player up to 2000 px away on the side it faces,
                    // with no vertical limit. State 6 keeps the 80 by 10 px window.
                    if (bosses[i].phase == 0 && playerOffsetX + cameraX > bosses[i].offsetX && playerOffsetX + cameraX - bosses[i].offsetX < 2000 && !hidden
                                    && !frozen && !blocked) {
                        bosses[i].cooldown = 20;
                        entityStates[33][i] = 3;
                        bonusActive = true;
                    }
                    if (bosses[i].phase == 1 && playerOffsetX + cameraX < bosses[i].offsetX && bosses[i].offsetX - (playerOffsetX + cameraX) < 2000 && !hidden
                                    && !frozen && !blocked) {
                        bosses[i].cooldown = 20;
                        entityStates[33][i] = 3;
                        bonusActive = true;
                    }
                    if (bosses[i].cooldown % 2 == 0) {
                        if (bosses[i].phase == 0) {
                            if (isHazard((bosses[i].offsetX - cameraX) + 4, (bosses[i].offsetY - cameraY) + 16)) {
                                bosses[i].offsetX += 4;
                            }
                        } else if (bosses[i].phase == 1 && isHazard((bosses[i].offsetX - cameraX) - 4, (bosses[i].offsetY - cameraY) + 16)) {
                            bosses[i].offsetX -= 4;
                        }
                    }
                    if (bosses[i].cooldown == 0) {
                        if (bosses[i].phase == 0) {
                            bosses[i].phase = 1;
                            bosses[i].setAction(1);
                        } else if (bosses[i].phase == 1) {
                            bosses[i].phase = 0;
                            bosses[i].setAction(0);
                        }
                        bosses[i].cooldown = 100;
                    }
                } else if (entityStates[33][i] == 6) {
                    if (bosses[i].phase == 0 && playerOffsetX + cameraX > bosses[i].offsetX && playerOffsetX + cameraX - bosses[i].offsetX < 80
                                    && Math.abs((playerOffsetY + cameraY) - (bosses[i].offsetY + 18)) < 10 && !hidden && !frozen && !blocked) {
                        bosses[i].cooldown = 20;
                        entityStates[33][i] = 3;
                        fadeOut = true;
                        bonusActive = true;
                    }
                    if (bosses[i].phase == 1 && playerOffsetX + cameraX < bosses[i].offsetX && bosses[i].offsetX - (playerOffsetX + cameraX) < 80
                                    && Math.abs((playerOffsetY + cameraY) - (bosses[i].offsetY + 18)) < 10 && !hidden && !frozen && !blocked) {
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
                    // Unlike the other groups, setAction is called every frame here, whether or
                    // not the action changes.
                    if (playerOffsetX + cameraX < bosses[i].offsetX) {
                        bosses[i].phase = 1;
                        bosses[i].setAction(1);
                    } else {
                        bosses[i].phase = 0;
                        bosses[i].setAction(0);
                    }
                    // The boss chase step is 12 px, with the probe 12 px ahead. The attack range
                    // below is 20 px.
                    if (bosses[i].phase == 0) {
                        if (isHazard((bosses[i].offsetX - cameraX) + 12, (bosses[i].offsetY - cameraY) + 16)) {
                            bosses[i].offsetX += 12;
                        }
                    } else if (bosses[i].phase == 1 && isHazard((bosses[i].offsetX - cameraX) - 12, (bosses[i].offsetY - cameraY) + 16)) {
                        bosses[i].offsetX -= 12;
                    }
                    if (bosses[i].phase == 0 && playerOffsetX + cameraX > bosses[i].offsetX && playerOffsetX + cameraX - bosses[i].offsetX < 20 && !hidden
                                    && !frozen && !blocked) {
                        bosses[i].cooldown = 0;
                        entityStates[33][i] = 4;
                    }
                    if (bosses[i].phase == 1 && playerOffsetX + cameraX < bosses[i].offsetX && bosses[i].offsetX - (playerOffsetX + cameraX) < 20 && !hidden
                                    && !frozen && !blocked) {
                        bosses[i].cooldown = 0;
                        entityStates[33][i] = 4;
                    }
                } else {
                    if (entityStates[33][i] == 4) {
                        if (Math.abs(bosses[i].offsetX - (playerOffsetX + cameraX)) > 20) {
                            // Leaving attack sets a cooldown of 36 rather than 20, so the chase
                            // that follows lasts longer before the boss returns to patrol.
                            bosses[i].cooldown = 36;
                            entityStates[33][i] = 3;
                        }
                        if (bosses[i].cooldown == 0) {
                            if (bosses[i].phase == 1) {
                                bosses[i].setAction(37);
                            } else {
                                bosses[i].setAction(36);
                            }
                            handleEnemyContact(33, i);
                            bosses[i].cooldown = 30;
                        }
                        continue;
                    }
                    // In state 10 the boss moves 10 px on even cooldown values. At 0 it picks a
                    // random direction for the next 30.
                    if (entityStates[33][i] == 10) {
                        if (bosses[i].cooldown % 2 == 0) {
                            if (bosses[i].phase == 0) {
                                if (isHazard((bosses[i].offsetX - cameraX) + 10, (bosses[i].offsetY - cameraY) + 16)) {
                                    bosses[i].offsetX += 10;
                                }
                            } else if (bosses[i].phase == 1 && isHazard((bosses[i].offsetX - cameraX) - 10, (bosses[i].offsetY - cameraY) + 16)) {
                                bosses[i].offsetX -= 10;
                            }
                        }
                        if (bosses[i].cooldown == 0) {
                            bosses[i].cooldown = 30;
                            // Math.abs of Integer.MIN_VALUE stays negative, but that value is
                            // even, so the remainder is still 0. The new phase is therefore always
                            // 0 or 1.
                            bosses[i].phase = Math.abs(random.nextInt()) % 2;
                            // The action follows the player's side, not the random phase just
                            // chosen.
                            if (playerOffsetX + cameraX > bosses[i].offsetX) {
                                bosses[i].setAction(1);
                            } else {
                                bosses[i].setAction(0);
                            }
                            // The boss returns to chase only when facing and the player's side
                            // agree: facing 1 with the player to the left, or facing 0 with the
                            // player to the right. Otherwise it stays in state 10.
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

        // Wolves see 100 px ahead and 100 px vertically and chase for 60. Their patrol moves 7 px
        // without an isHazard probe and turns every 20.
        int wolfCount = (wolves != null) ? wolves.length : 0;
        if (wolfCount > 0) {
            for (int i = 0; i < wolfCount; i++) {
                if (entityStates[32][i] == 0) {
                    if (wolves[i].phase == 0 && playerOffsetX + cameraX > wolves[i].offsetX && playerOffsetX + cameraX - wolves[i].offsetX < 100
                                    && Math.abs((playerOffsetY + cameraY) - (wolves[i].offsetY + 18)) < 100 && !hidden && !frozen && !blocked) {
                        wolves[i].cooldown = 60;
                        entityStates[32][i] = 3;
                    }
                    if (wolves[i].phase == 1 && playerOffsetX + cameraX < wolves[i].offsetX && wolves[i].offsetX - (playerOffsetX + cameraX) < 100
                                    && Math.abs((playerOffsetY + cameraY) - (wolves[i].offsetY + 18)) < 100 && !hidden && !frozen && !blocked) {
                        wolves[i].cooldown = 60;
                        entityStates[32][i] = 3;
                    }
                    if (wolves[i].cooldown % 2 == 0) {
                        if (wolves[i].phase == 0) {
                            wolves[i].offsetX += 7;
                        } else if (wolves[i].phase == 1) {
                            wolves[i].offsetX -= 7;
                        }
                    }
                    if (wolves[i].cooldown == 0) {
                        if (wolves[i].phase == 0) {
                            wolves[i].phase = 1;
                            wolves[i].setAction(0);
                        } else if (wolves[i].phase == 1) {
                            wolves[i].phase = 0;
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
                        wolves[i].phase = 1;
                        if (wolves[i].state != 0) {
                            wolves[i].setAction(0);
                        }
                    } else {
                        wolves[i].phase = 0;
                        if (wolves[i].state != 1) {
                            wolves[i].setAction(1);
                        }
                    }
                    if (wolves[i].phase == 0) {
                        if (isHazard((wolves[i].offsetX - cameraX) + 4, (wolves[i].offsetY - cameraY) + 16)) {
                            // Moves 9 px although isHazard probes only 4 px ahead.
                            wolves[i].offsetX += 9;
                        }
                    } else if (wolves[i].phase == 1 && isHazard((wolves[i].offsetX - cameraX) - 4, (wolves[i].offsetY - cameraY) + 16)) {
                        wolves[i].offsetX -= 9;
                    }
                    // Uses the instance field attackRange rather than the fixed 25 of the other
                    // groups, so changing it affects wolves only.
                    if (wolves[i].phase == 0 && playerOffsetX + cameraX > wolves[i].offsetX && playerOffsetX + cameraX - wolves[i].offsetX < attackRange && !hidden
                                    && !frozen && !blocked) {
                        wolves[i].cooldown = 0;
                        entityStates[32][i] = 4;
                    }
                    if (wolves[i].phase == 1 && playerOffsetX + cameraX < wolves[i].offsetX && wolves[i].offsetX - (playerOffsetX + cameraX) < attackRange && !hidden
                                    && !frozen && !blocked) {
                        wolves[i].cooldown = 0;
                        entityStates[32][i] = 4;
                    }
                } else if (entityStates[32][i] == 4) {
                    if (Math.abs(wolves[i].offsetX - (playerOffsetX + cameraX)) > attackRange) {
                        wolves[i].cooldown = 20;
                        entityStates[32][i] = 3;
                    }
                    if (wolves[i].cooldown == 0) {
                        if (wolves[i].phase == 1) {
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

        // Bats see 50 px ahead and 100 px vertically, and chase for 60.
        int batCount = (bats != null) ? bats.length : 0;
        if (batCount > 0) {
            for (int i = 0; i < batCount; i++) {
                if (entityStates[14][i] == 0) {
                    if (bats[i].phase == 0 && playerOffsetX + cameraX > bats[i].offsetX && playerOffsetX + cameraX - bats[i].offsetX < 50
                                    && Math.abs((playerOffsetY + cameraY) - (bats[i].offsetY + 18)) < 100 && !hidden && !frozen) {
                        bats[i].cooldown = 60;
                        entityStates[14][i] = 3;
                    }
                    if (bats[i].phase == 1 && playerOffsetX + cameraX < bats[i].offsetX && bats[i].offsetX - (playerOffsetX + cameraX) < 50
                                    && Math.abs((playerOffsetY + cameraY) - (bats[i].offsetY + 18)) < 100 && !hidden && !frozen && !blocked) {
                        bats[i].cooldown = 60;
                        entityStates[14][i] = 3;
                    }
                    if (bats[i].cooldown % 2 == 0) {
                        if (bats[i].phase == 0) {
                            bats[i].offsetX += 6;
                        } else if (bats[i].phase == 1) {
                            bats[i].offsetX -= 6;
                        }
                    }
                    if (bats[i].cooldown == 0) {
                        if (bats[i].phase == 0) {
                            bats[i].phase = 1;
                            bats[i].setAction(0);
                        } else if (bats[i].phase == 1) {
                            bats[i].phase = 0;
                            bats[i].setAction(1);
                        }
                        bats[i].cooldown = 20;
                    }
                } else if (entityStates[14][i] == 3) {
                    // Bats also track height. offsetY + 36 moves 3 px toward the player's y, with
                    // a 3 px dead zone. Example: offsetY 40 and player y 90 give |90 - 76| = 14 >
                    // 3, so offsetY becomes 43.
                    if (Math.abs((playerOffsetY + cameraY) - (bats[i].offsetY + 36)) > 3) {
                        if (playerOffsetY + cameraY > bats[i].offsetY + 36) {
                            bats[i].offsetY += 3;
                        } else {
                            bats[i].offsetY -= 3;
                        }
                    }
                    // Contact is checked only on frames where the bat moves.
                    if (bats[i].cooldown % 2 == 0) {
                        if (bats[i].phase == 0) {
                            bats[i].offsetX += 5;
                            handleEnemyContact(14, i);
                        } else if (bats[i].phase == 1) {
                            bats[i].offsetX -= 5;
                            handleEnemyContact(14, i);
                        }
                    }
                    // The bat turns toward the player only once it is more than 60 px past, so it
                    // sweeps beyond before doubling back.
                    if (playerOffsetX + cameraX > bats[i].offsetX && playerOffsetX + cameraX - bats[i].offsetX > 60) {
                        bats[i].phase = 0;
                        if (bats[i].state != 1) {
                            bats[i].setAction(1);
                        }
                    } else if (playerOffsetX + cameraX < bats[i].offsetX && bats[i].offsetX - (playerOffsetX + cameraX) > 60) {
                        bats[i].phase = 1;
                        if (bats[i].state != 0) {
                            bats[i].setAction(0);
                        }
                    }
                    // This method never moves a bat out of state 3. It keeps flipping direction
                    // every 60.
                    if (bats[i].cooldown == 0) {
                        if (bats[i].phase == 0) {
                            bats[i].phase = 1;
                            bats[i].setAction(0);
                        } else if (bats[i].phase == 1) {
                            bats[i].phase = 0;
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
                    if (bugSprites[i].phase == 0) {
                        // Steps 0 or 1 pixel at random, so bugs drift slowly. No isHazard probe is
                        // made for them.
                        bugSprites[i].offsetX += Math.abs(random.nextInt()) % 2;
                    } else if (bugSprites[i].phase == 1) {
                        bugSprites[i].offsetX -= Math.abs(random.nextInt()) % 2;
                    }
                    // The reset is reached only through the even-cooldown test above, which a
                    // cooldown of 0 always passes.
                    if (bugSprites[i].cooldown == 0) {
                        if (bugSprites[i].phase == 0) {
                            bugSprites[i].phase = 1;
                            bugSprites[i].setAction(1);
                        } else if (bugSprites[i].phase == 1) {
                            bugSprites[i].phase = 0;
                            bugSprites[i].setAction(0);
                        }
                        // random.nextInt() % 10 keeps the sign of nextInt, so the new cooldown
                        // ranges from 21 to 39. For example, a remainder of -7 gives 23.
                        bugSprites[i].cooldown = 30 + (random.nextInt() % 10);
                    }
                }
            }
        }

        int effectCount = (effectFrames != null) ? effectFrames.length : 0;
        if (effectCount > 0) {
            for (int i = 0; i < effectCount; i++) {
                if (entityStates[29][i] == 0) {
                    // Effects start falling only on stage 7 or 8. On other stages they stay in
                    // state 0.
                    if (stage == 7 || stage == 8) {
                        effectFrames[i].setAction(2);
                        entityStates[29][i] = 8;
                    }
                } else if (entityStates[29][i] == 8) {
                    // Falls 5 px per update and tests hits at each step. Example: from offsetY 0
                    // with mapHeight 200 it needs 41 updates, since 200 is not greater than 200.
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

}
