import java.io.DataInputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;

/**
 * Game state is held in static fields. tileMap stores one collision code per 8-px cell, and the
 * probe methods read it through getCollision.
 */
public final class GameCanvas extends Canvas implements Runnable {
    public static int tick = 0;
    public static int  level  = 0;
    public static Random random;
    public static DataInputStream dataStream;
    public static int  cursor;
    public static int gameState;
    public static int  animFrame;
    public static int  countdown;
    public static boolean paused       = false;
    public static boolean loaded;
    public static int  alertTimer;
    public static String levelFile;
    public static String cacheTag        = "MED3";
    public static boolean freeLook       = false;
    public static boolean cameraMoved    = false;
    public static boolean arrowsBlocked  = false;
    public static boolean falling        = false;
    public static boolean bossAlive      = false;
    public static boolean attacking      = false;
    public static boolean onLadder       = false;
    public static boolean blockWalk      = false;
    public static int  tileType;
    public static int  attackOffsetX;
    public static int  direction;
    public static boolean attacking2     = false;
    public static int  stage;
    public static byte[][] tileMap;
    public static int  mapWidth;
    public static int  mapHeight;
    public static int  cameraX;
    public static int  cameraY;
    public static int  playerOffsetX;
    public static int  playerOffsetY;
    public static int  facing;
    public static int  limitX;
    public static int  language;
    public static int  holdTicks;
    public static int  idleCounter;
    public static int  spawnX[][];
    public static int  spawnY[][];
    public static int  entityStates[][];
    public static Sprite blocks[];
    public static Sprite coins[];
    public static int  coinSlots[][];
    public static int  animationFrames[];
    public static int  animIndex;

    /**
     * Returns {x, y, width, height} for a frame type. Any type not listed gives all zeros.
     * paintBlock and paintSprite subtract half the width, so for them rect[0] is a centre.
     */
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
            // The height is mapHeight, and the top is shifted down by that same mapHeight.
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

    /**
     * Pixel rectangle to 8-px cells, with the end exclusive and rounded down. x 12, w 20 fills
     * columns 1 to 3. A span under 8 px can fill nothing: x 8, w 4 gives 1 to 1. Negative
     * coordinates truncate toward zero. Indices outside tileMap throw
     * ArrayIndexOutOfBoundsException.
     */
    private static void fillTiles(int x, int y, int w, int h, int value) {
        // Convert to tile coordinates (divide by 8)
        int tileX0 = x / 8;
        int tileY0 = y / 8;
        int tileX1 = (x + w) / 8;
        int tileY1 = (y + h) / 8;

        for (int row = tileY0; row < tileY1; row++) {
            for (int col = tileX0; col < tileX1; col++) {
                // tileMap is indexed column first, then row.
                tileMap[col][row] = (byte) value;
            }
        }
    }

    // Switches a block to state 4; on stage 1 only blocks 0 and 1 react
    private static void activateBlock(int index) {
        if (stage == 0 && index == 0) {
            blocks[0].active = true;
            blocks[0].setState(4);
        }
        if (stage == 1) {
            if (index == 0) {
                blocks[0].active = true;
                blocks[0].setState(4);
            }
            if (index == 1) {
                blocks[1].active = true;
                blocks[1].setState(4);
            }
        } else {
            blocks[index].active = true;
            blocks[index].setState(4);
        }
    }

    public static void paintBlock(int index, boolean flag) {
        int[] rect = getFrameRect(23, blocks[index].offsetX, blocks[index].offsetY);

        // Value 5 makes the block area a hazard in isHazard. Value 0 makes it walkable again.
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

    /**
     * The mark is 80 x 30 px centred on offsetX. With offsetX 100 and offsetY 64 it covers columns
     * 7 to 16 and rows 8 to 10. Value 15 counts as a hazard in isHazard. Value 0 counts as
     * walkable in isWalkable.
     */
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

    /**
     * The player point is taken in world coordinates, 8 px below offsetY. A sprite matches if that
     * point is within 40 px on either side of it and 0 to 20 px below its top. The first match
     * wins. If nothing matches, including when coins is empty, the result is -1.
     */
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

        // The vertical dead zone runs from screen y 210 (160 while attacking) to 300. The up and
        // down scroll blocks push the player back inside it with the same accelerating step, and
        // idleCounter resets to 0 once the edge is reached.
        limitX   = 300;
        language = 210;
        if (attacking) {
            language = 160;
        }

        // No vertical scrolling happens while falling or while arrowsBlocked is set.
        if (!falling && !arrowsBlocked) {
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

    /**
     * Every probe stores the looked-up code in tileType, so callers can read it afterwards. Tile
     * 17 passes only when not on a ladder. On a ladder, isHazard reports tile 17 instead.
     */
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
     * blockWalk forces false whatever the tile is.
     */
    private static boolean isSolidTile(int dx, int dy) {
        tileType = getCollision(cameraX + dx, cameraY + dy);
        return !blockWalk && (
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

    /**
     * The probe column stays 20 px ahead of the player. It starts 80 px above the player and moves
     * up one 8-px row for each consecutive tile 13. The loop ends only at the first other tile.
     * With two such rows, step is 2 and the player rises 60 + 16 = 76 px.
     */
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

    /**
     * Moves 16 px per call, leftward when direction is 1. It ends at screen x 0 or 240 or beyond.
     */
    private static void updateScroll() {
        attackOffsetX += (direction == 1 ? -1 : 1) * 16;
        if (attackOffsetX <= 0 || attackOffsetX >= 240) {
            attacking2 = false;
        }
    }

    /**
     * Scanning starts 16 px left of the player and 24 px above offsetY. The result is rounded down
     * to an 8-px boundary, then 18 px are added (22 when facing left). With cameraX 0,
     * playerOffsetX 40 and step 2 the result is 40 / 8 * 8 + 18 = 58.
     */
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
     * Tile -2 sets bossAlive as a side effect and still counts as blocked. Unlike isSolidTile,
     * blockWalk is not checked here.
     */
    public static boolean canMoveTo(int dx, int dy) {
        tileType = getCollision(cameraX + dx, cameraY + dy);
        if (!onLadder && tileType == 17
            || tileType == 0
            || tileType == 11) {
            return true;
        }
        if (tileType == -2) {
            bossAlive = true;
        }
        return false;
    }

    /**
     * The frame list has entityStates[7].length + 2 entries, zero-filled beyond those set. It uses
     * 2 entries when row 7 is null. animIndex restarts at 0.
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
        animIndex = 0;
    }

    /**
     * Phase 2 sprites get a vertical range, coinSlots {top y, spawn y}. Phase 0 sprites get a
     * horizontal range, {spawn x, spawn x + 240}. Stages and indices not listed are left
     * unchanged.
     */
    private static void setupSprites(int i) {
        if (stage == 3 && i == 0) {
            int offset = 0;
            coins[i].phase = 2;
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
                coins[i].phase = 2;
                coins[i].cooldown = 30;
                coinSlots[i][0] = spawnY[16][i] - offset;
                coinSlots[i][1] = spawnY[16][i];
                paintSprite(i, coins[i].offsetX, coins[i].offsetY);
            }
            if (i == 2) {
                coins[i].phase = 0;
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
                coins[i].phase = 2;
                coins[i].cooldown = 30;
                coinSlots[i][0] = spawnY[16][i] - offset;
                coinSlots[i][1] = spawnY[16][i];
                paintSprite(i, coins[i].offsetX, coins[i].offsetY);
            }
            if (i == 1) {
                coins[i].phase = 0;
                coins[i].cooldown = 30;
                coinSlots[i][0] = spawnX[16][i];
                coinSlots[i][1] = spawnX[16][i] + 240;
                paintSprite(i, coins[i].offsetX, coins[i].offsetY);
            }
        }
    }
}
