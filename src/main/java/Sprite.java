/*
 * Runs frame-based animation for one game entity and drives the movement and state changes tied to
 * those animations. setAction starts a sequence whose length and per-frame durations come from
 * GameCanvas.chunks[kind]. advance, called once per tick, steps the frames and, for the player's
 * jump states, also moves the player. When a sequence runs out, chooseNextAction picks what
 * follows: the next sequence, hiding the sprite, or writing a status code into
 * GameCanvas.entityStates. Nearly all of this reads and writes static GameCanvas fields (camera,
 * player offsets, movement flags), so calls have to happen on the game's update path.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Sprite {
  /**
   * state is the current sequence id, and tick counts up to duration, the length of the current
   * frame. cooldown counts down once per advance call. index is the slot this sprite uses in
   * GameCanvas.entityStates and GameCanvas.coinSlots, and chooseNextAction adds direction to some
   * sequence ids.
   */
  public int state, health, kind, frame, frameCount, duration, tick, offsetX, offsetY, index, direction, cooldown; public boolean visible, active;

  /**
   * The sprite starts hidden, so draw and drawImage do nothing until setAction has been called.
   */
  public Sprite(int type){frame=0;frameCount=0;duration=0;tick=0;visible=false;active=true;kind=type;}

  public Sprite(int type, int slot){frame=0;frameCount=0;duration=0;tick=0;visible=false;active=true;kind=type;index=slot;}

  /**
   * Restarts the sequence at frame 0 and reloads its length and first-frame duration. Calling it
   * with the current state restarts the same sequence, which is how sequences loop.
   */
  public final void setAction(int anim){
    state=anim;
    frameCount=GameCanvas.chunks[kind].getSequenceLength(state);
    frame=0;
    duration=GameCanvas.chunks[kind].getFrameDuration(state,frame);
    tick=0;
    visible=true;
  }

  /**
   * Same as setAction, except the caller chooses visibility, so a sequence can restart while
   * hidden.
   */
  private void setActionAndVisible(int anim, boolean keepVisible){
    state=anim;
    frameCount=GameCanvas.chunks[kind].getSequenceLength(state);
    frame=0;
    duration=GameCanvas.chunks[kind].getFrameDuration(state,frame);
    tick=0;
    visible=keepVisible;
  }

  /**
   * A frame lasts duration+1 calls. With duration 2, tick goes 0→1→2 over two calls, and on the
   * third call tick>=2 moves to the next frame and tick resets to 0.
   */
  public final void advance(){
    // Decremented on every call, not per frame, so cooldown values are measured in advance calls.
    if(cooldown>0)cooldown--;
    if(tick>=duration){
      frame++;
      if((state==4||state==5)&&kind==0){
        // vertical arc of the player's jump, one step per frame
        if(frame==1){GameCanvas.playerOffsetY-=4;}
        // The six steps add up to -48 and then +48, so after frame 6 playerOffsetY is back at its
        // starting height, unless the ledge-grab branch has reset it.
        if(frame==2){GameCanvas.playerOffsetY-=26;}
        if(frame==3){GameCanvas.playerOffsetY-=15;}
        if(frame==4){GameCanvas.playerOffsetY-=3;}
        if(frame==5){GameCanvas.playerOffsetY+=12;}
        if(frame==6){GameCanvas.playerOffsetY+=36;}
        // Facing 1 moves left. maxIters is |-22/6| = 3 in integer division, so the probes test 0,
        // 6, 12 and 18 pixels, and the full 22 is never used.
        if(GameCanvas.facing==1&&frame>1){
          GameCanvas.moveDx=-22;
          int maxIters=Math.abs(GameCanvas.moveDx/6);
          boolean canMove=false, isPickup=false;
          if(frame>=6){
            if(!GameCanvas.jumpBlocked){
              // moveDx keeps the step at which the loop stopped. It is 0 when the first probe
              // clears, and 18 pixels (-18 here) when every probe hits a hazard.
              for(int i=0;i<maxIters+1;i++){
                GameCanvas.moveDx=-(i*6);
                if(!GameCanvas.isHazard(GameCanvas.playerOffsetX-(i*6),GameCanvas.playerOffsetY)){break;}
              }
              if(GameCanvas.moveDx!=0){
                // The camera scrolls only while cameraX stays at or above 0 and the player is left
                // of x 192. Otherwise the player's screen offset moves, which happens near the
                // map's left edge.
                if(GameCanvas.cameraX+GameCanvas.moveDx>=0&&GameCanvas.playerOffsetX<192){GameCanvas.cameraX+=GameCanvas.moveDx;}else{GameCanvas.playerOffsetX+=GameCanvas.moveDx;}
              }
            }
          }else{
            // The loop stops at the first step that is not walkable or that reports an
            // interaction, so moveDx is that step. isPickup reflects only the last step probed.
            for(int i=0;i<maxIters+1;i++){
              GameCanvas.moveDx=-(i*6);
              // Walkability is probed 48 pixels above ropeStartY and pickups 80 pixels above it,
              // both converted to screen space by subtracting cameraY.
              canMove=GameCanvas.isWalkable(GameCanvas.playerOffsetX-(i*6),GameCanvas.ropeStartY-48-GameCanvas.cameraY);
              isPickup=GameCanvas.isPickup(GameCanvas.playerOffsetX-(i*6),GameCanvas.ropeStartY-80-GameCanvas.cameraY);
              // checkInteraction is tested 4 pixels beyond the probe. If all four steps are
              // walkable with no interaction, the loop ends with moveDx at -18.
              if(canMove){canMove=GameCanvas.checkInteraction(GameCanvas.playerOffsetX-(i*6)-4,GameCanvas.playerOffsetY);canMove=!canMove;if(!canMove){break;}}else{break;}
            }
            // With jumpBlocked already set, the probe result is ignored and the blocked branch is
            // taken.
            if(GameCanvas.jumpBlocked) canMove=false;
            // Ledge grab: switches to sequence 12+facing, applies the horizontal step, and snaps
            // playerOffsetY to the same height used by the pickup probe.
            if(isPickup){
              setAction(12+GameCanvas.facing);
              if(GameCanvas.cameraX+GameCanvas.moveDx>=0&&GameCanvas.playerOffsetX<192){GameCanvas.cameraX+=GameCanvas.moveDx;}else{GameCanvas.playerOffsetX+=GameCanvas.moveDx;}
              GameCanvas.playerOffsetY=GameCanvas.ropeStartY-GameCanvas.cameraY-80;
              GameCanvas.onLedge=true;GameCanvas.jumping=false;
            }else if(!canMove){
              if(!GameCanvas.jumpBlocked){
                if(GameCanvas.moveDx!=0){
                  if(GameCanvas.cameraX+GameCanvas.moveDx>=0&&GameCanvas.playerOffsetX<192){GameCanvas.cameraX+=GameCanvas.moveDx;}else{GameCanvas.playerOffsetX+=GameCanvas.moveDx;}
                }
                GameCanvas.jumpBlocked=true;
                // isHole is true when the rope start is blocked. Only then does jumpBlocked stay
                // set; otherwise a fall begins and jumpBlocked is cleared again.
                boolean isHole=!GameCanvas.canMoveTo(GameCanvas.playerOffsetX,GameCanvas.ropeStartY-GameCanvas.cameraY);
                if(isHole==false){
                  setAction(8+GameCanvas.facing);
                  GameCanvas.jumping=false;
                  GameCanvas.falling=true;GameCanvas.jumpBlocked=false;
                  // fallStartY is stored in world coordinates (screen offset plus camera). The
                  // landing code compares against it to measure how far the player fell.
                  GameCanvas.fallStartY=GameCanvas.playerOffsetY+GameCanvas.cameraY;
                }
              }
            }else{
              if(GameCanvas.cameraX+GameCanvas.moveDx>=0&&GameCanvas.playerOffsetX<192){GameCanvas.cameraX+=GameCanvas.moveDx;}else{GameCanvas.playerOffsetX+=GameCanvas.moveDx;}
            }
          }
        }
        // Mirror of the left-facing case. Here the camera scrolls only while it stays within
        // mapWidth-240 and the player is right of x 48.
        if(GameCanvas.facing==0&&frame>1){
          GameCanvas.moveDx=22;
          int maxIters=Math.abs(GameCanvas.moveDx/6);
          boolean canMove=false, isPickup=false;
          if(frame>=6){
            if(!GameCanvas.jumpBlocked){
              for(int i=0;i<maxIters+1;i++){
                GameCanvas.moveDx=(i*6);
                if(!GameCanvas.isHazard(GameCanvas.playerOffsetX+(i*6),GameCanvas.playerOffsetY)){break;}
              }
              if(GameCanvas.moveDx!=0){
                if(GameCanvas.cameraX+GameCanvas.moveDx<=GameCanvas.mapWidth-240&&GameCanvas.playerOffsetX>48){GameCanvas.cameraX+=GameCanvas.moveDx;}else{GameCanvas.playerOffsetX+=GameCanvas.moveDx;}
              }
            }
          }else{
            for(int i=0;i<maxIters+1;i++){
              GameCanvas.moveDx=(i*6);
              canMove=GameCanvas.isWalkable(GameCanvas.playerOffsetX+(i*6),GameCanvas.ropeStartY-48-GameCanvas.cameraY);
              isPickup=GameCanvas.isPickup(GameCanvas.playerOffsetX+(i*6),GameCanvas.ropeStartY-80-GameCanvas.cameraY);
              if(canMove){canMove=GameCanvas.checkInteraction(GameCanvas.playerOffsetX+(i*6)+4,GameCanvas.playerOffsetY);canMove=!canMove;if(!canMove){break;}}else{break;}
            }
            if(GameCanvas.jumpBlocked) canMove=false;
            if(isPickup){
              setAction(12+GameCanvas.facing);
              if(GameCanvas.cameraX+GameCanvas.moveDx<=GameCanvas.mapWidth-240&&GameCanvas.playerOffsetX>48){GameCanvas.cameraX+=GameCanvas.moveDx;}else{GameCanvas.playerOffsetX+=GameCanvas.moveDx;}
              GameCanvas.playerOffsetY=GameCanvas.ropeStartY-GameCanvas.cameraY-80;
              GameCanvas.onLedge=true;GameCanvas.jumping=false;
            }else if(!canMove){
              if(!GameCanvas.jumpBlocked){
                if(GameCanvas.moveDx!=0){
                  if(GameCanvas.cameraX+GameCanvas.moveDx<=GameCanvas.mapWidth-240&&GameCanvas.playerOffsetX>48){GameCanvas.cameraX+=GameCanvas.moveDx;}else{GameCanvas.playerOffsetX+=GameCanvas.moveDx;}
                }
                GameCanvas.jumpBlocked=true;
                boolean isHole=!GameCanvas.canMoveTo(GameCanvas.playerOffsetX,GameCanvas.ropeStartY-GameCanvas.cameraY);
                if(isHole==false){
                  setAction(8+GameCanvas.facing);
                  GameCanvas.jumping=false;
                  GameCanvas.falling=true;GameCanvas.jumpBlocked=false;
                  GameCanvas.fallStartY=GameCanvas.playerOffsetY+GameCanvas.cameraY;
                }
              }
            }else{
              if(GameCanvas.cameraX+GameCanvas.moveDx<=GameCanvas.mapWidth-240&&GameCanvas.playerOffsetX>48){GameCanvas.cameraX+=GameCanvas.moveDx;}else{GameCanvas.playerOffsetX+=GameCanvas.moveDx;}
            }
          }
        }
      }
      // The return skips reloading duration, because setAction inside chooseNextAction has already
      // set it. When a branch only hides the sprite, frame and tick stay unchanged, so each later
      // call runs chooseNextAction again.
      if(frame>=frameCount){
        chooseNextAction();
        return;
      }else{
        duration=GameCanvas.chunks[kind].getFrameDuration(state,frame);
        tick=0;
      }
    }else{tick=tick+1;}
  }

  /**
   * Chooses what runs after a sequence ends, keyed on kind and state. Player sequence ids are a
   * base plus facing, such as 8+facing for falling. Any combination not matched restarts the same
   * sequence.
   */
  private void chooseNextAction(){
    // Execution continues after this line, and any branch below that calls setAction makes the
    // sprite visible again.
    if(kind==0&&index==1&&GameCanvas.entityStates[33][0]==10){visible=false;}
    if(kind==0&&(state==4||state==5)){
      // If canMoveTo is false at the end of a jump, the player returns to idle 0+facing on the
      // ground. Otherwise a fall begins with a 20-pixel horizontal push.
      if(!GameCanvas.canMoveTo(GameCanvas.playerOffsetX,GameCanvas.playerOffsetY)){
        setAction(0+GameCanvas.facing);
        GameCanvas.jumping=false;
        GameCanvas.snapPlayerToGround();
        return;
      }else{
        setAction(8+GameCanvas.facing);
        GameCanvas.jumping=false;
        GameCanvas.falling=true;
        GameCanvas.fallStartY=GameCanvas.playerOffsetY+GameCanvas.cameraY;
        GameCanvas.moveDx=GameCanvas.facing==0?20:-20;
        if(GameCanvas.cameraX+GameCanvas.moveDx>=0&&GameCanvas.playerOffsetX<192){GameCanvas.cameraX+=GameCanvas.moveDx;}else{GameCanvas.playerOffsetX+=GameCanvas.moveDx;}
        return;
      }
    }
    // Fixed transitions for player sequences. For example, 18+facing continues to 22+facing, and
    // 40+facing goes to 16+facing while climbing and to idle otherwise.
    if(kind==0&&state==18+GameCanvas.facing){setAction(22+GameCanvas.facing);}
    else if(kind==0&&state==20+GameCanvas.facing){setAction(0+GameCanvas.facing);}
    else if(kind==0&&state==38+GameCanvas.facing){setAction(0+GameCanvas.facing);}
    else if(kind==0&&state==40+GameCanvas.facing){if(GameCanvas.climbing){setAction(16+GameCanvas.facing);}else{setAction(0+GameCanvas.facing);}}
    else if(kind==0&&state==32+GameCanvas.facing){setAction(30+GameCanvas.facing);}
    else if(kind==0&&state==8+GameCanvas.facing){
      boolean isHole=false;
      // Probes isTrigger at 16, 24, 32, 40 and 48 pixels left of the player and 24 pixels above. A
      // hit at i=2 (x-32) shifts the player 16 pixels left before the pushing sequence starts.
      for(int i=0;i<5;i++){isHole=GameCanvas.isTrigger(GameCanvas.playerOffsetX-16-(i*8),GameCanvas.playerOffsetY-24);if(isHole){GameCanvas.playerOffsetX-=(i*8);break;}}
      if(isHole){setAction(30+GameCanvas.facing);GameCanvas.snapToFloor();GameCanvas.pushing=true;return;}
      // fall in 4-pixel steps until blocked
      GameCanvas.moveDy=16;
      // maxIters is 16/4 = 4, so the probes test 0, 4, 8, 12 and 16 pixels below. The loop stops
      // at the first offset where canMoveTo is false. If none is found, moveDy stays 16 and
      // canMove stays false.
      int maxIters=Math.abs(GameCanvas.moveDy/4);
      boolean canMove=false;
      // Cleared before the probes and read after them, so a sinking value left from an earlier
      // pass is never used.
      GameCanvas.sinking=false;
      for(int i=0;i<maxIters+1;i++){
        GameCanvas.moveDy=(i)*4;
        canMove=GameCanvas.canMoveTo(GameCanvas.playerOffsetX,GameCanvas.playerOffsetY+GameCanvas.moveDy);canMove=!canMove;
        if(canMove){break;}
      }
      if(GameCanvas.sinking){GameCanvas.moveDy=16;}
      // Falling scrolls the camera unless that would take cameraY past mapHeight-320. In that case
      // the player's screen offset moves instead.
      if(GameCanvas.moveDy!=0){if(GameCanvas.cameraY+GameCanvas.moveDy>GameCanvas.mapHeight-320){GameCanvas.playerOffsetY+=GameCanvas.moveDy;}else{GameCanvas.cameraY+=GameCanvas.moveDy;}}
      // No blocking point within 16 pixels, so the fall sequence restarts and falling continues on
      // the next pass.
      if(canMove==false){setAction(8+GameCanvas.facing);GameCanvas.jumping=false;GameCanvas.falling=true;return;}
      if(GameCanvas.sinking){
        // -168-32 is a hit value of -200, applied only when the player's screen y minus 48 is past
        // 320.
        if(GameCanvas.playerOffsetY-48>320){GameCanvas.handlePlayerHit(-168-32);}
        GameCanvas.goalReached=true;setAction(8+GameCanvas.facing);
        GameCanvas.jumping=false;GameCanvas.falling=true;return;
      }
      // On landing, the player goes to 38+facing if checkEnemyHits reports a hit, and to idle
      // otherwise.
      setAction((GameCanvas.checkEnemyHits()?38:0)+GameCanvas.facing);
      // Fall damage uses world-space distance. For example, fallStartY 100 and a current world y
      // of 290 give 190, which is over 180, so the player is hit and switches to 40+facing.
      if(GameCanvas.playerOffsetY+GameCanvas.cameraY-GameCanvas.fallStartY>180){GameCanvas.handlePlayerHit(-168-32);setAction(40+GameCanvas.facing);}
      GameCanvas.jumping=false;GameCanvas.falling=false;GameCanvas.movePlayer();GameCanvas.snapPlayerToGround();
    }
    else if(kind==0&&(state==36||state==37)){if(index!=0){setAction(0+direction);}else{setAction(0+GameCanvas.facing);}}
    else if(kind==0&&(state==10||state==11)){setAction(0+GameCanvas.facing);}
    else if(kind==0&&(state==28||state==29||state==34||state==35)){setAction(24+GameCanvas.facing);}
    else if(kind==13&&state==2){visible=false;GameCanvas.entityStates[14][index]=19;return;}
    else if(kind==3&&(state==7||state==6)){visible=false;GameCanvas.entityStates[1][index]=19;return;}
    else if(kind==16&&(state==7||state==6)){visible=false;GameCanvas.entityStates[32][index]=19;return;}
    else if(kind==3&&(state==5||state==4)){if(health>0){GameCanvas.entityStates[1][index]=0;if(state==5){setAction(3);}else{setAction(2);}}else{GameCanvas.entityStates[1][index]=7;if(state==5){setAction(7);}else{setAction(6);}}}
    else if(kind==19&&(state==9||state==8)){if(health>0){GameCanvas.entityStates[30][index]=0;if(state==9){setAction(11);}else{setAction(10);}}else{GameCanvas.entityStates[30][index]=7;if(state==9){setAction(7);}else{setAction(6);}}}
    else if(kind==19&&(state==7||state==6)){visible=false;GameCanvas.entityStates[30][index]=19;return;}
    else if(kind==3&&(state==19||state==18)){visible=false;GameCanvas.entityStates[5][index]=19;return;}
    else if(kind==3&&(state==17||state==16)){
      // Here direction is added to the sequence id instead of choosing between fixed odd and even
      // states.
      if(health>0){GameCanvas.entityStates[5][index]=0;setAction(13+direction);}else{GameCanvas.entityStates[5][index]=7;setAction(19+direction);}
    }
    else if(kind==16&&(state==5||state==4)){
      if(health>0){GameCanvas.entityStates[32][index]=0;setAction(1+direction);}else{GameCanvas.entityStates[32][index]=7;setAction(7+direction);}
    }
    else if(kind==16&&(state==3||state==2)){if(state==3){setAction(1);}else{setAction(0);}}
    else if(kind==3&&(state==1||state==0)){if(state==1){setAction(3);}else{setAction(2);}}
    else if(kind==3&&(state==15||state==14)){if(state==15){setAction(13);}else{setAction(12);}}
    else if(kind==9&&state==0){setAction(1);}
    else if(kind==9&&state==2){setAction(3);}
    else if(kind==9&&state==4){setAction(5);cooldown=80;GameCanvas.paintBlock(index,true);return;}
    else if(kind==9&&state==6){setActionAndVisible(5,false);cooldown=20;GameCanvas.paintBlock(index,false);return;}
    else if(kind==9&&state==5){if(cooldown>0){setActionAndVisible(state,visible);return;}if(visible){setAction(6);}else{setAction(4);}}
    else if(kind==9&&state==7){if(cooldown<=0){setAction(9);}else{setAction(state);}}
    else if(kind==9&&state==9){
      // moving platform: step 8 pixels in the current direction, reverse at the slot limits and carry the player along
      setAction(state);
      // The position before the step is passed to paintSprite together with the updated offsets
      // held by this sprite.
      int oldOffsetX = offsetX, oldOffsetY = offsetY;
      if(direction==1){
        offsetX-=8;
        // Clamps to the low limit in coinSlots[index][0], turns around, and pauses 30 ticks in
        // state 7. The other directions use [1] as the high limit. Direction 0 moves right, 1 left, 2 up
        // and 3 down.
        if(offsetX<=GameCanvas.coinSlots[index][0]){offsetX=GameCanvas.coinSlots[index][0];direction=0;setAction(7);cooldown=30;}
        // When GameCanvas.onHazard is set and GameCanvas.lastKey equals this slot, the player is
        // carried 8 pixels the same way, by camera or by player offset, using the same edge tests
        // as walking.
        if(GameCanvas.onHazard&&GameCanvas.lastKey==index){if(GameCanvas.cameraX-8>=0&&GameCanvas.playerOffsetX<192){GameCanvas.cameraX-=8;}else{GameCanvas.playerOffsetX-=8;}}
        GameCanvas.paintSprite(index,oldOffsetX,oldOffsetY);
        return;
      }else if(direction==0){
        offsetX+=8;
        if(offsetX>=GameCanvas.coinSlots[index][1]){offsetX=GameCanvas.coinSlots[index][1];direction=1;setAction(7);cooldown=30;}
        if(GameCanvas.onHazard&&GameCanvas.lastKey==index){if(GameCanvas.cameraX+8<=GameCanvas.mapWidth-240&&GameCanvas.playerOffsetX>48){GameCanvas.cameraX+=8;}else{GameCanvas.playerOffsetX+=8;}}
        GameCanvas.paintSprite(index,oldOffsetX,oldOffsetY);
        return;
      }else if(direction==2){
        offsetY-=8;
        if(offsetY<=GameCanvas.coinSlots[index][0]){offsetY=GameCanvas.coinSlots[index][0];direction=3;setAction(7);cooldown=30;}
        // Moving up scrolls the camera unless cameraY would go below 0, in which case the player's
        // screen offset moves.
        if(GameCanvas.onHazard&&GameCanvas.lastKey==index){if(GameCanvas.cameraY-8<0){GameCanvas.playerOffsetY-=8;}else{GameCanvas.cameraY-=8;}}
        GameCanvas.paintSprite(index,oldOffsetX,oldOffsetY);
        return;
      }else if(direction==3){
        offsetY+=8;
        if(offsetY>=GameCanvas.coinSlots[index][1]){offsetY=GameCanvas.coinSlots[index][1];direction=2;setAction(7);cooldown=30;}
        if(GameCanvas.onHazard&&GameCanvas.lastKey==index){if(GameCanvas.cameraY+8>GameCanvas.mapHeight-320){GameCanvas.playerOffsetY+=8;}else{GameCanvas.cameraY+=8;}}
        GameCanvas.paintSprite(index,oldOffsetX,oldOffsetY);
        return;
      }
    }else{setAction(state);}
    return;
  }

  /**
   * Draws nothing while hidden. Otherwise the chunk draws the current frame of the current
   * sequence at x, y, and is also passed kind.
   */
  public final void draw(int x, int y, Graphics g){if(!visible) return;GameCanvas.chunks[kind].drawSequenceFrame(kind, state, frame, x, y, g);}

  /**
   * Like draw, but renders from an image the caller supplies.
   */
  public final void drawImage(Image img, int x, int y, Graphics g){if(!visible) return;GameCanvas.chunks[kind].drawSequenceImage(img, state, frame, x, y, g);}
}
