import java.io.DataInputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas
  implements Runnable
{
  public static int state = 0;

  public static int nextState = 0;
  public static Random random;
  public static DataInputStream dataInput;
  public static int loadStep;
  public static int tick;
  public static int frameCount;

  public static boolean paused = false;
  public static boolean running;
  public static boolean soundOn;
  public static boolean initialized;

  public static boolean alertActive = false;

  public static boolean hasKey = false;

  public static boolean climbing = false;

  public static boolean gameOver = false;

  public static boolean levelDone = false;

  public static boolean playerBehind = false;

  public static boolean onLadder = false;

  public static boolean screenLocked = true;

  public static boolean powerActive = false;

  public static boolean alarmActive = false;

  public static int powerLevel = 0;

  public static int alarmTimer = 0;

  public static int markerX;
  public static int markerY;

  public static boolean markerVisible = false;
  public static int stage;
  public static int arrowTimer;
  public static int arrowInterval;
  public static int riseCounter;
  public static int riseHeight;
  public static int sceneMode;
  public static int floorY;
  public static int cameraX;
  public static int cameraY;
  public static int scrollX;
  public static int scrollY;
  public static int playerX;
  public static int playerY;
  public static int life;
  public static int minutesElapsed;
  public static int secondsElapsed;

  /**
   * This holds the instance count per object type, read for types 0..49 by drawEntities.
   */
  public static byte[] typeCounts;

  public static int[][] objectX;

  public static int[][] objectY;

  /**
   * Indexed as [type][instance]; state 19 means the instance is not drawn.
   */
  public static int[][] objectStates;

  public Image hudTop;
  public Image backBuffer;
  public Image bgTile;
  public Image decalImage;
  public Image tremblingImage;
  public Graphics bufferGraphics;
  public static int displaySeconds;

  public static int displayMinutes;

  public static SpriteSet[] spriteSets;

  public static Sprite marker;
  public static Sprite player;
  public static Sprite items;
  public static Sprite surface;
  public static Sprite columnSprite;
  public static Sprite baseSprite;
  public static Sprite coins;
  public static Sprite propSprite;
  public static Sprite doors;
  public static Sprite boss;
  public static Sprite bossPart;
  public static Sprite[] levers;

  public static Sprite[] hangingProps;

  public static Sprite[] explosions;

  public static Sprite[] blocks;

  public static Sprite[] coinSprites;

  public static Sprite[] doorSprites;

  public static Sprite[] chestSprites;

  public static Sprite[] movingPlatforms;

  public static Sprite[] actors;

  public static Sprite[] enemies;

  public static Sprite[] flames;

  public static Sprite[] projectiles;

  public static Sprite[] pickups;

  public static Sprite[] hazards;

  public static Sprite[] tremblingSprites;

  /**
   * Puts every door (type 1) and chest (type 5) into state 3 with a timer of 2000. objectStates[1]
   * and [5] need at least as many entries as the sprite arrays; null or empty arrays are skipped.
   */
  private static void resetSpawnTimers() {
    int i = 0;
    int k = 0;

    i = 0;
    if (doorSprites != null) i = doorSprites.length;
    if (i > 0) {
      for (k = 0; k < i; k++) {
        objectStates[1][k] = 3;
        doorSprites[k].timer = 2000;
      }
    }
    i = 0;
    if (chestSprites != null) i = chestSprites.length;
    if (i > 0) {
      for (k = 0; k < i; k++) {
        objectStates[5][k] = 3;
        chestSprites[k].timer = 2000;
      }
    }
  }

  private void drawEntities(Graphics paramGraphics) {
    int k = 0;
    int i = 0;
    int m = 0;

    // Types run from 0 to 49, so typeCounts and the first index of objectX, objectY and
    // objectStates must cover 50 types.
    for (k = 0; k < 50; k++) {
      if ((i = typeCounts[k]) > 0) for (m = 0; m < i; m++) {
          // Instances in state 19 are never drawn. The others are drawn only within 20 px of the
          // 240 x 320 view at cameraX, cameraY.
          int i1 = objectX[k][m];
          int i2 = objectY[k][m];
          // For these types the position comes from the sprite offset rather than objectX/objectY.
          if (k == 1) {
            i1 = doorSprites[m].offsetX;
            i2 = doorSprites[m].offsetY;
          }
          if (k == 33) {
            i1 = tremblingSprites[m].offsetX;
            i2 = tremblingSprites[m].offsetY;
          }
          if (k == 14) {
            i1 = actors[m].offsetX;
            i2 = actors[m].offsetY;
          }
          if (k == 32) {
            i1 = enemies[m].offsetX;
            i2 = enemies[m].offsetY;
          }
          if (k == 30) {
            i1 = movingPlatforms[m].offsetX;
            i2 = movingPlatforms[m].offsetY;
          }
          if (k == 5) {
            i1 = chestSprites[m].offsetX;
            i2 = chestSprites[m].offsetY;
          }
          if (k == 29) {
            i1 = projectiles[m].offsetX;
            i2 = projectiles[m].offsetY;
          }
          if (k == 16) {
            i1 = coinSprites[m].offsetX;
            i2 = coinSprites[m].offsetY;
          }

          // type 15 is only culled horizontally
          if ((objectStates[k][m] != 19) && ((k != 15) ? ((i1 >= cameraX - 20) && (i1 <= cameraX + 240 + 20) && (i2 >= cameraY - 20) && (i2 <= cameraY + 320 + 20)) : ((i1 >= cameraX - 20) && (i1 <= cameraX + 240 + 20)))) drawEntity(k, m, i1, i2, paramGraphics);
        }
    }
    // doors and chests are drawn again on top of the other entities
    if ((i = typeCounts[1]) > 0) {
      for (m = 0; m < i; m++) {
        int i3 = doorSprites[m].offsetX;
        int i4 = doorSprites[m].offsetY;
        if ((objectStates[1][m] != 19) && (i3 >= cameraX - 20) && (i3 <= cameraX + 240 + 20) && (i4 >= cameraY - 20) && (i4 <= cameraY + 320 + 20)) drawEntity(1, m, i3, i4, paramGraphics);
      }
    }
    if ((i = typeCounts[5]) > 0)
      for (m = 0; m < i; m++) {
        int i5 = chestSprites[m].offsetX;
        int i6 = chestSprites[m].offsetY;
        if ((objectStates[5][m] != 19) && (i5 >= cameraX - 20) && (i5 <= cameraX + 240 + 20) && (i6 >= cameraY - 20) && (i6 <= cameraY + 320 + 20)) drawEntity(5, m, i5, i6, paramGraphics);
      }
  }

  private void updateEntities()
  {
    int k = 0;
    int i = 0;

    if (stage == 5) {
      fireArrow();
      // The timer only counts while climbing, so updateArrows runs once per arrowInterval + 1
      // climbing frames; fireArrow still runs every frame of stage 5.
      if (climbing) arrowTimer += 1;
      if (arrowTimer > arrowInterval) {
        arrowTimer = 0;
        updateArrows();
      }

    }

    updateEnemies();

    player.advance();
    items.advance();
    surface.advance();
    columnSprite.advance();
    baseSprite.advance();
    coins.advance();
    propSprite.advance();
    doors.advance();
    boss.advance();
    bossPart.advance();

    i = 0;
    if (actors != null) i = actors.length;
    if (i > 0)
      for (k = 0; k < i; k++) {
        actors[k].advance();
      }
    i = 0;
    if (enemies != null) i = enemies.length;
    if (i > 0)
      for (k = 0; k < i; k++) {
        enemies[k].advance();
      }
    i = 0;
    if (movingPlatforms != null) i = movingPlatforms.length;
    if (i > 0)
      for (k = 0; k < i; k++) {
        movingPlatforms[k].advance();
      }
    i = 0;
    if (projectiles != null) i = projectiles.length;
    if (i > 0)
      for (k = 0; k < i; k++) {
        projectiles[k].advance();
      }
    // flames animate on roughly every other frame
    i = 0;
    if (flames != null) i = flames.length;
    if (i > 0)
      for (k = 0; k < i; k++) {
        // Math.abs(Integer.MIN_VALUE) stays negative, but it is even, so the remainder is still 0
        // and that case advances.
        if (Math.abs(random.nextInt()) % 2 != 0)
          continue;
        flames[k].advance();
      }

    i = 0;
    if (tremblingSprites != null) i = tremblingSprites.length;
    if (i > 0) {
      for (k = 0; k < i; k++) {
        tremblingSprites[k].advance();
      }
    }
    i = 0;
    if (hazards != null) i = hazards.length;
    if (i > 0) {
      for (k = 0; k < i; k++) {
        hazards[k].advance();
      }

    }

    i = 0;
    if (doorSprites != null) i = doorSprites.length;
    if (i > 0) {
      for (k = 0; k < i; k++) {
        doorSprites[k].advance();
      }
    }
    i = 0;
    if (chestSprites != null) i = chestSprites.length;
    if (i > 0) {
      for (k = 0; k < i; k++) {
        chestSprites[k].advance();
      }

    }

    i = 0;
    if (blocks != null) i = blocks.length;
    if (i > 0) {
      for (k = 0; k < i; k++) {
        // Inactive blocks keep their current frame.
        if (!blocks[k].active) continue;
        blocks[k].advance();
      }

    }

    i = 0;
    if (coinSprites != null) i = coinSprites.length;
    if (i > 0) {
      for (k = 0; k < i; k++) {
        coinSprites[k].advance();
      }
    }
    i = 0;
    if (explosions != null) i = explosions.length;
    if (i > 0)
      for (k = 0; k < i; k++)
        explosions[k].advance();
  }

  private void renderFrame(Graphics paramGraphics)
  {
    // everything is drawn into the back buffer first, then copied to the screen
    Graphics localGraphics = this.bufferGraphics;
    localGraphics.setClip(0, 0, 240, 320);
    localGraphics.setColor(0);
    localGraphics.fillRect(0, 0, 240, 320);
    drawTiles(this.bufferGraphics);

    // With playerBehind set, the player is drawn before the entities so they cover him. In both
    // branches the marker is drawn after them.
    if (playerBehind) {
      // When screenLocked is set, playerX and playerY are used as screen positions. Otherwise they
      // are shifted by scrollX/scrollY and the camera.
      if (screenLocked)
        player.draw(playerX, playerY, localGraphics);
      else
        player.draw(scrollX + playerX - cameraX, scrollY + playerY - cameraY, localGraphics);
      drawEntities(localGraphics);
      if (markerVisible) marker.draw(markerX, markerY, localGraphics);
    }
    else {
      drawEntities(localGraphics);
      if (screenLocked)
        player.draw(playerX, playerY, localGraphics);
      else
        player.draw(scrollX + playerX - cameraX, scrollY + playerY - cameraY, localGraphics);
      if (markerVisible) marker.draw(markerX, markerY, localGraphics);
    }

    // In scene mode 3 the rising background is painted over the player and the entities, before
    // the overlay.
    if (sceneMode == 3) {
      localGraphics.setClip(0, 0, 240, 320);
      drawBackground(localGraphics);
    }
    drawOverlay(localGraphics);

    paramGraphics.setClip(0, 0, 240, 320);
    // The screen only receives the back buffer after every layer is in it.
    paramGraphics.drawImage(this.backBuffer, 0, 0, 0);
  }

  public static void addLife(int paramInt)
  {
    life += paramInt;
    // addLife keeps life within 0..200, the range the HUD bar width assumes.
    if (life > 200) life = 200;
    if (life <= 0) life = 0;
  }

  private void drawHud(Graphics paramGraphics)
  {
    int k = 0;
    int i = 0;
    int m = 0;
    int n = 0;
    int i1 = 0;

    paramGraphics.setColor(0);
    paramGraphics.setClip(0, 0, 240, 320);
    paramGraphics.fillRect(0, 304, 240, 16);

    paramGraphics.setClip(0, 0, 240, 320);
    spriteSets[6].drawAnimation(6, 0, 2, 318, paramGraphics);
    spriteSets[6].drawAnimation(6, 2, 40, 310, paramGraphics);

    // life bar is clipped to the current life value
    i = 40;
    m = 305;
    n = 70;
    i1 = 12;
    // Multiplying before dividing keeps small values from rounding to zero too early: life 100
    // gives 70 * 100 / 200 = 35 px, and life 200 gives the full 70.
    n = n * life / 200;

    paramGraphics.setClip(i, m, n, i1);

    spriteSets[6].drawAnimationClipped(6, 1, 40, 310, paramGraphics, true);

    paramGraphics.setClip(0, 0, 240, 320);
    paramGraphics.setClip(0, 0, 240, 320);

    paramGraphics.setColor(0);
    paramGraphics.fillRect(0, 0, 240, 13);
    paramGraphics.drawImage(this.hudTop, 0, 0, 0);

    if (powerActive) {
      paramGraphics.setColor(51097);
      paramGraphics.setClip(0, 0, 240, 320);
      k = 44;
      if (powerLevel < 8) {
        // The full 44 px is shown at powerLevel 8 or more; for example, 4 gives 4 * 44 / 8 = 22
        // px.
        k = powerLevel * 44 / 8;
      }
      paramGraphics.fillRect(126, 3, k, 4);
    }
    else if (alarmActive) {
      paramGraphics.setColor(16711680);
      paramGraphics.setClip(0, 0, 240, 320);
      k = 0;
      if (alarmTimer < 10) {
        // The bar drains as alarmTimer grows: 0 gives 44 px, 4 gives 22 and 8 gives 0. 9 gives a
        // negative width, which fillRect draws as nothing, and 10 or more gives 0.
        k = (8 - alarmTimer) * 44 / 8;
      }
      paramGraphics.fillRect(126, 3, k, 4);
    }

    if (hasKey) {
      spriteSets[8].drawAnimation(8, 0, 228, 18, paramGraphics);
    }
    paramGraphics.setColor(16777215);

    // drawDigit skips values outside 0..9, so a minute count of 100 or more loses its tens digit;
    // for example, 123 shows only 3.
    drawDigit(secondsElapsed / 10, 22, 2, paramGraphics);
    drawDigit(secondsElapsed % 10, 28, 2, paramGraphics);
    drawDigit(minutesElapsed / 10, 72, 2, paramGraphics);
    drawDigit(minutesElapsed % 10, 78, 2, paramGraphics);

    paramGraphics.setClip(0, 0, 240, 320);

    i = displayMinutes / 10;
    m = displayMinutes % 10;
    int i2 = displaySeconds / 10;
    int i3 = displaySeconds % 10;
    // This builds zero-padded text such as "05:07" for 5 minutes 7 seconds. A value over 99 gains
    // an extra character.
    String str = new StringBuffer(String.valueOf(i)).append(m).append(":").append(i2).append(i3).toString();

    // Anchor 17 is Graphics.HCENTER | Graphics.TOP, so the text is centred on x 120.
    paramGraphics.drawString(str, 120, 20, 17);
  }

  private static void drawDigit(int paramInt1, int paramInt2, int paramInt3, Graphics paramGraphics)
  {
    if ((paramInt1 < 0) || (paramInt1 > 9)) return;
    spriteSets[14].drawAnimation(14, paramInt1, paramInt2, paramInt3, paramGraphics);
  }

  private void drawBackground(Graphics paramGraphics) {
    int k = 0;
    int i = 0;
    k = 320;

    // The cap keeps floorY - riseHeight at 0 or more.
    riseHeight = riseCounter / 5;
    if (riseHeight > floorY) riseHeight = floorY;

    // fill the screen with tiles from the risen level downwards
    if ((i = floorY - riseHeight) < cameraY) {
      for (int m = 0; m < 17; m++) {
        paramGraphics.drawImage(this.bgTile, 0, k - m * 20, 0);
      }
    }
    else if (i <= cameraY + 320) {
      // The level's screen y is i - cameraY. For example, cameraY 0 and i 200 leave 120 px below
      // it, filled by 120 / 20 + 1 = 7 tiles starting at y 200.
      for (int n = 0; n < (cameraY + 320 - i) / 20 + 1; n++) {
        paramGraphics.drawImage(this.bgTile, 0, k - (cameraY + 320 - i) + n * 20, 0);
      }
      surface.draw(120, k - (cameraY + 320 - i) + 1, paramGraphics);
    }

    // riseHeight was already taken from riseCounter above; the reset to 100 means the next call
    // gives 100 / 5 = 20 px of rise unless riseCounter changes first.
    riseCounter = 100;
  }

  private void drawEntity(int paramInt1, int paramInt2, int paramInt3, int paramInt4, Graphics paramGraphics) {
    Sprite localSprite = null;
    int[] arrayOfInt = getFrameRect(paramInt1, paramInt3, paramInt4);

    switch (paramInt1) {
    case 0:
      localSprite = baseSprite;
      break;
    case 13:
      localSprite = levers[paramInt2];
      break;
    case 1:
      arrayOfInt = getFrameRect(paramInt1, doorSprites[paramInt2].offsetX, doorSprites[paramInt2].offsetY);
      localSprite = doorSprites[paramInt2];
      break;
    case 9:
      paramGraphics.setClip(0, 0, 240, 320);
      // The decal is shifted left by half of element 2 and up by element 3 of the frame rect.
      paramGraphics.drawImage(this.decalImage, arrayOfInt[0] - cameraX - arrayOfInt[2] / 2, arrayOfInt[1] - cameraY - arrayOfInt[3], 0);
      return;
    case 3:
      localSprite = items;
      break;
    case 30:
      paramGraphics.setClip(0, 0, 240, 320);
      arrayOfInt = getFrameRect(paramInt1, movingPlatforms[paramInt2].offsetX, movingPlatforms[paramInt2].offsetY);
      localSprite = movingPlatforms[paramInt2];
      break;
    case 2:
      localSprite = propSprite;
      break;
    case 5:
      arrayOfInt = getFrameRect(paramInt1, chestSprites[paramInt2].offsetX, chestSprites[paramInt2].offsetY);
      localSprite = chestSprites[paramInt2];
      break;
    case 31:
      arrayOfInt = getFrameRect(paramInt1, pickups[paramInt2].offsetX, pickups[paramInt2].offsetY);
      localSprite = pickups[paramInt2];
      break;
    case 29:
      arrayOfInt = getFrameRect(paramInt1, projectiles[paramInt2].offsetX, projectiles[paramInt2].offsetY);
      localSprite = projectiles[paramInt2];
      break;
    case 14:
      arrayOfInt = getFrameRect(paramInt1, actors[paramInt2].offsetX, actors[paramInt2].offsetY);
      localSprite = actors[paramInt2];
      break;
    case 25:
      arrayOfInt = getFrameRect(paramInt1, flames[paramInt2].offsetX, flames[paramInt2].offsetY);
      localSprite = flames[paramInt2];
      break;
    case 32:
      arrayOfInt = getFrameRect(paramInt1, enemies[paramInt2].offsetX, enemies[paramInt2].offsetY);
      localSprite = enemies[paramInt2];
      break;
    case 16:
      localSprite = coinSprites[paramInt2];
      break;
    case 23:
      localSprite = blocks[paramInt2];
      break;
    case 15:
      // a column of segments from the object down to the floor
      int k = (floorY - (arrayOfInt[1] - cameraY)) / 128;
      for (int i = 0; i < k; i++) {
        columnSprite.draw(arrayOfInt[0] - cameraX, arrayOfInt[1] - cameraY + 128 * i, paramGraphics);
      }
      return;
    case 10:
      localSprite = coins;
      break;
    case 6:
      localSprite = doors;
      break;
    // Types 7 and 11, and any type not listed here, draw nothing.
    case 7:
      return;
    case 11:
      return;
    case 20:
      // Types 20 and 22 are drawn only while onLadder is set.
      if (!onLadder) return;
      localSprite = boss;
      break;
    case 22:
      if (!onLadder) return;
      localSprite = bossPart;
      break;
    case 33:
      // The state of instance 0 hides every type 33 instance, not only the first.
      if (objectStates[33][0] == 10) return;
      int[] arrayOfInt1 = getFrameRect(paramInt1, tremblingSprites[paramInt2].offsetX, tremblingSprites[paramInt2].offsetY);

      // shaking copies on two of every five ticks
      if ((tick % 5 == 1) || (tick % 5 == 2)) {
        tremblingSprites[paramInt2].drawImage(this.tremblingImage, arrayOfInt1[0] - cameraX - tick % 5, arrayOfInt1[1] - cameraY - tick % 5 * 2, paramGraphics);

        tremblingSprites[paramInt2].drawImage(this.tremblingImage, arrayOfInt1[0] - cameraX + tick % 5, arrayOfInt1[1] - cameraY - tick % 5 * 2, paramGraphics);
      }
      tremblingSprites[paramInt2].drawImage(this.tremblingImage, arrayOfInt1[0] - cameraX, arrayOfInt1[1] - cameraY, paramGraphics);
      return;
    case 17:
      localSprite = hangingProps[paramInt2];

      // Types 17 and 19 are raised by half of element 3 of the frame rect.
      localSprite.draw(arrayOfInt[0] - cameraX, arrayOfInt[1] - cameraY - arrayOfInt[3] / 2, paramGraphics);
      return;
    case 19:
      localSprite = explosions[paramInt2];

      localSprite.draw(arrayOfInt[0] - cameraX, arrayOfInt[1] - cameraY - arrayOfInt[3] / 2, paramGraphics);
      return;
    case 27:
      arrayOfInt = getFrameRect(paramInt1, hazards[paramInt2].offsetX, hazards[paramInt2].offsetY);
      localSprite = hazards[paramInt2];
      break;
    default:
      return;
    }

    localSprite.draw(arrayOfInt[0] - cameraX, arrayOfInt[1] - cameraY, paramGraphics);
  }

  private static void advanceClock() {
    secondsElapsed += 1;
    // Seconds wrap at 5, so secondsElapsed stays in 0..4 and minutesElapsed goes up once every
    // five calls.
    if (secondsElapsed == 5) {
      secondsElapsed = 0;
      minutesElapsed += 1;
    }
  }
}
