/*
 * Models one map enemy whose spawn tile and stat row come from spawnTable through bind()'s level
 * and the constructor's variant. It moves tile by tile, attacks the player, takes hits and
 * respawns after death. update() runs a timer-driven state machine in which setState() primes each
 * state's timer, direction and shot position. pickState() and rollDecision() choose the next state
 * from the player's distance. render() culls and draws the sprite, sets the active flag that
 * update() waits on, and clears the per-frame offsets. The packed status word set by takeHit()
 * drives the hit effect, the health bar and a floating damage number in drawSprite().
 */
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * One enemy on the map: per-level spawn data from spawnTable, a state machine driven by update(),
 * and drawing via render(). level and game are shared by every instance, so bind() must run before
 * any Unit is constructed.
 */
public final class Unit {

   /**
    * Row of spawnTable used by reset(); level 0 also blocks a fixed rectangle in isWalkable(), and
    * level 6 shifts the spawned frame by the arena stage.
    */
   public static int level;
   public static Game game;
   /**
    * Slot in the level's spawnTable row; reset() reads the triple starting at variant * 3.
    */
   public int variant;

   /**
    * Index into the per-frame stat tables (maxHealth, stepSize, attackDuration, damage) and into
    * spriteSlots.
    */
   public int frame;
   /**
    * Selects the boxes, hitSize and frameShift rows and which frame set render() draws; kinds 2
    * and 5 also fire a travelling shot.
    */
   public int kind;
   public int imageIndex;
   /**
    * Diagonal heading 0..3: 0 is col+1,row-1; 1 is col+1,row+1; 2 is col-1,row+1; 3 is
    * col-1,row-1. Directions 2 and 3 draw the sprite mirrored.
    */
   public int direction;

   /**
    * Tile column; move() rederives it from posX / 10.
    */
   public int col;

   public int row;

   /**
    * World pixel position, ten pixels per tile; reset() sets it to col * 10 and row * 10.
    */
   public int posX;

   public int posY;

   public int moveCount;

   /**
    * Draw nudge added in render() and isInRange(); render() sets both offsets back to zero at its
    * end, so a nudge lasts a single draw.
    */
   public int offsetX;

   public int offsetY;

   /**
    * One of the STATE_ codes; timer counts ticks left in it, and phase counts ticks spent firing.
    */
   public int state;
   public int timer;
   public int phase;

   /**
    * World position of the current shot for kinds 2 and 5, set by setState(STATE_FIRE) and
    * advanced in update().
    */
   public int screenX;

   public int screenY;

   /**
    * Packed hit display: bits 16-19 count down the frames the damage number stays visible, the top
    * byte holds the weapon code, and the low bits hold the damage.
    */
   public int status;
   public int health;
   /**
    * Set only by render(): true when the sprite is on screen. update() advances timers only while
    * it is true, so units off screen stay frozen.
    */
   public boolean active;
   /**
    * One row per kind, read as triples at offsets 0, 3 and 6 (the render frame). The second and
    * third entries of each triple are the width and height used to cull the sprite and anchor it
    * at its bottom centre.
    */
   public final static int[][] boxes = {
      {0, 20, 17, 20, 20, 17},
      {0, 26, 23, 26, 28, 23},
      {0, 28, 42, 28, 27, 41, 55, 31, 47,0,27, 33,27, 16,22, 43, 33,22 },
      {0, 24, 18, 24, 25, 21},
      {0, 27, 30, 27, 35, 35,62,24,35},
      {0, 46, 42, 46, 47, 42, 93, 20, 26},
   };
   /**
    * Pairs of (kind, imageIndex) for each frame, so 24 frames give 48 entries. For example, frame
    * 2 reads entries 4 and 5 and gets kind 3, image 0.
    */
   public final static int[] spriteSlots = {
       0, 0, 1, 0, 3, 0, 3, 1, 4, 0, 2, 0, 1, 1, 2, 1, 0
       , 1, 0, 2, 2, 2, 3, 2, 4, 1, 1, 2, 4, 2, 2, 3, 5, 2, 2
       , 3, 5, 1, 5, 2, 3, 3, 4, 3, 1, 3, 5, 3
   };
   public static final int[] COLORS = {0xFFFFFF, 0xFFFF00, 0x0000FF, 0x8000FF};
   /**
    * maxHealth, stepSize, attackDuration, damage and armor are all indexed by frame, so each must
    * hold one entry per frame (24 here).
    */
   public final static int[] maxHealth = {
      96, 145, 217, 314, 435, 581, 1162, 1404,1670,1792,1961,2112,2276,2453,2615,2978,3365,3777,3995,
      4213,4673,5157,5665,6197
   };
   public final static int[] stepSize = {
      3, 5, 3, 3, 3, 3, 5, 3, 3, 5, 3, 3, 3, 5, 3, 5, 3, 3, 3, 5, 3, 3, 3, 3
   };
   public final static int[] attackDuration = {
      8, 7, 9, 8, 8, 8, 7, 8, 8, 7, 8, 8, 8, 6, 8, 7, 8, 8, 8, 7, 8, 7, 6, 6
   };
   public final static int[] damage = {
      15, 21, 28, 36, 46, 56, 65, 76, 89,103,116,130,143,156,170,183,196,210,223,
      237,250,263,277,290
   };
   public final static int[] armor = {
      1, 3, 6, 10, 15, 2, 28, 3, 45,54,6,72,81,90,99,108,117,12,135,144,153,162,
      171, 180
   };
   /**
    * Width and height per kind; isInRange() adds their sum to the caller's range.
    */
   public final static int[][] hitSize = {
      {20, 17}, {26, 22}, {27, 30}, {26, 18}, {27, 30}, {41, 42}
   };

   /**
    * Frame count per kind; render() adds half of it to the tile for directions 0 and 3, so those
    * directions use the second half of the set.
    */
   public final static byte frameShift[] = {
      4, 4, 6, 4, 6, 4
   };
   /**
    * One row per level. Each spawn is a (frame, col, row) triple addressed by variant. Row 6
    * stores frames 0 and 1 that reset() offsets by the arena stage.
    */
   public final static byte[][] spawnTable = {
      {0, 6, 24, 0, 7, 31, 0, 13, 39, 0, 22, 47, 0, 50, 20,
         0, 43, 15, 0, 41, 8, 0, 24, 9, 0, 17, 15, 1, 6, 49,
         1, 13, 47, 1, 27, 54, 1, 54, 28, 1, 47, 7, 1, 32, 5,
         2, 21, 5, 2, 15, 9, 2, 10, 14, 2, 40, 41, 2, 49, 34,
         4, 6, 12, 4, 39, 49, 4, 44, 53, 4, 53, 45, 4, 48, 39},
      {3, 15, 6, 3, 34, 4, 3, 29, 12, 3, 13, 26, 3, 3, 15, 3,
         43, 2, 3, 52, 6, 3, 21, 15, 3, 50, 23, 5, 27, 50, 5,
         46, 52, 5, 26, 27, 5, 5, 39, 5, 7, 12, 5, 20, 2, 5,
         35, 10, 5, 40, 36, 5, 11, 52, 6, 31, 25, 8, 5, 48, 8,
         5, 29, 8, 21, 56, 8, 31, 43, 8, 51, 50, 8, 17, 38},
      {7, 33, 33, 7, 32, 10, 7, 4, 44, 7, 13, 55, 7, 21, 41,
         7, 52, 7, 7, 6, 12, 7, 14, 35, 9, 20, 15, 9, 40, 3,
         9, 4, 34, 9, 15, 26, 9, 24, 55, 9, 15, 5, 9, 42, 14,
         10, 54, 48, 10, 46, 56, 10, 30, 48, 10, 53, 28, 10,
         42, 48, 10, 55, 39, 12, 31, 24, 12, 31, 40, 12, 39,
         36, 12, 25, 29},
      {11, 11, 38, 11, 11, 10, 11, 32, 22, 11, 55, 4, 11, 11,
         22, 11, 36, 8, 11, 3, 30, 13, 4, 47, 13, 23, 16, 13,
         16, 55, 13, 26, 30, 13, 47, 5, 13, 23, 5, 14, 38, 36,
         14, 26, 54, 14, 25, 42, 14, 47, 27, 14, 56, 17, 14,
         17, 45, 14, 47, 16, 16, 56, 45, 16, 51, 21, 16, 56,
         33, 16, 46, 50, 16, 36, 46},
      {15, 28, 33, 15, 52,  11, 15, 13, 39, 15, 16, 25, 15,
         43, 45, 15, 32, 20, 15, 13, 17, 15, 44, 24, 17, 30,
         35, 17, 40, 49, 17, 54, 7, 17, 30, 17, 17, 49, 26,
         17, 21, 6, 17, 16, 29, 18, 39, 45, 18, 45, 28, 18,
         50, 7, 18, 28, 20, 18, 13, 27, 18, 33, 33, 20, 13, 55,
         20, 24, 50, 20, 37, 55, 20, 24, 56},
      {19, 21, 16, 19, 19, 6, 19, 31, 22, 19, 30, 4, 19, 40,
         6, 19, 49, 51, 21, 8, 26, 21, 30, 31, 21, 45, 43, 21,
         22, 56, 21, 22, 32, 21, 31, 56, 21, 15, 38, 21, 7, 18,
         21, 4, 39, 21, 11, 53, 22, 52, 44, 22, 31, 40, 22, 56,
         30, 22, 19, 45, 22, 41, 34, 22, 55, 19, 22, 42, 49,
         22, 48, 25, 23, 47, 47},
      {0, 31, 26, 1, 10, 26, 0, 19, 32, 1, 19, 21, 0, 31, 38,
         1, 31, 16, 0, 19, 26, 1, 31, 32, 0, 41, 21, 1, 41, 26,
         0, 31, 21, 1, 51, 26, 0, 41, 32, 1, 25, 18, 0, 14,
         29, 1, 25, 23, 0, 14, 23, 1, 25, 35, 0, 36,
         23, 1, 25, 29, 0, 36, 18, 1, 36, 29, 0, 36,
         36, 1, 47, 23, 0, 47, 29}
   };

   public Unit(int _variant) {
      variant = _variant;
      // reset() reads the static game and level, so it fails if bind() has not run yet.
      reset();
   }

   public static final void bind(Game _game, int _level) {
      level = _level;
      game = _game;
   }

   /**
    * Returns the unit to its spawn point with full health. update() calls it again when the idle
    * countdown after a death reaches zero.
    */
   public final void reset() {
      status = 0;
      screenY = 0;
      screenX = 0;
      offsetY = 0;
      offsetX = 0;
      moveCount = 0;
      phase = 0;
      // Set before setState(STATE_MOVE), which keeps the current direction and only sets the
      // timer.
      direction = game.randomRange(0, 3);
      setState(STATE_MOVE);
      int _i = variant * 3;
      frame = spawnTable[level][_i];
      if (level == 6) {
         // Level 6 adds two frames per arena stage, so stage 2 turns a stored frame 1 into frame
         // 5. The result must stay below 24, or the stat tables overflow.
         frame += game.arenaStage << 1;
      }
      // frame << 1 is the pair index into spriteSlots.
      kind = spriteSlots[frame << 1];
      imageIndex = spriteSlots[(frame << 1) + 1];
      health = maxHealth[frame];
      col = spawnTable[level][_i + 1];
      row = spawnTable[level][_i + 2];
      posX = col * 10;
      posY = row * 10;
   }

   private static final int AI_IDLE = 0;
   private static final int AI_ATTACK = 1;
   private static final int AI_APPROACH = 2;

   /**
    * Measures squared tile distance from the player to the tile just above this unit (row - 1).
    * Within range (2, or 10 for kinds 2 and 5), a passing 60% roll gives AI_ATTACK. Within range +
    * 10, a passing 90% roll gives AI_APPROACH. Anything else gives AI_IDLE. For example, a kind 0
    * unit at distance 7 falls in the second band.
    */
   public final int rollDecision() {
      int _range = 2;
      if (kind == 5 || kind == 2) {
         _range += 8;
      }
      int _d;
      if ((_d = game.distanceSquared(game.playerCol, game.playerRow, col, row - 1)) <= _range) {
         if (!game.rollChance(60)) {
            return AI_IDLE;
         }
         return AI_ATTACK;
      }
      if (_d < _range + 10) {
         if (!game.rollChance(90)) {
            return AI_IDLE;
         }
         return AI_APPROACH;
      }
      return AI_IDLE;
   }

   /**
    * Called from update() when an active unit's timer runs out. A dead unit goes to STATE_IDLE,
    * which reports the kill and starts the respawn countdown.
    */
   public final void pickState() {
      if (state == STATE_DEAD) {
         setState(STATE_IDLE);
         return;
      }
      switch (rollDecision()) {
         case AI_IDLE:
            if (game.rollChance(70)) {
               setState(STATE_MOVE);
               return;
            }
            if (game.rollChance(70)) {
               setState(STATE_APPROACH);
               return;
            }
            // Reached only when both 70% rolls fail.
            setState(STATE_ATTACK);
            return;
         case AI_ATTACK:
            setState(STATE_FIRE);
            return;
         case AI_APPROACH:
            if (game.rollChance(30)) {
               setState(STATE_ATTACK);
               return;
            }
            // Picks a state code through randomRange(1, 3), so the result relies on that range
            // landing on the move, approach and attack codes.
            setState(game.randomRange(1, 3));
            return;
      }
   }

   /**
    * Each case first checks that the tile stays within 2..57. Otherwise the method returns with
    * nothing changed. col and row are stepped for the walkability test, but the end of the method
    * rederives them from the pixel position.
    */
   public final void move() {
      int _px = posX;
      int _py = posY;
      switch (direction) {
         case 0:
            if (col < 57 && row > 2) {
               col++;
               if ((moveCount++ | 1) != 0) {
                  row--;
               }
               // Frames with stepSize 3 move five pixels horizontally and others ten. With
               // five-pixel steps, col advances only every other call: posX 240 becomes 245, and
               // col stays 24.
               posX += stepSize[frame] != 3 ? 10 : 5;
               posY -= stepSize[frame];
               break;
            }
            return;
         case 1:
            if (col < 57 && row < 57) {
               col++;
               if ((moveCount++ | 1) != 0) {
                  row++;
               }
               posX += stepSize[frame] != 3 ? 10 : 5;
               posY += stepSize[frame];
               break;
            }
            return;
         case 2:
            if (col > 2 && row < 57) {
               col--;
               if ((moveCount-- | 1) != 0) {
                  row++;
               }
               posX -= stepSize[frame] != 3 ? 10 : 5;
               posY += stepSize[frame];
               break;
            }
            return;
         case 3:
            if (col > 2 && row > 2) {
               col--;
               if ((moveCount-- | 1) != 0) {
                  row--;
               }
               posX -= stepSize[frame] != 3 ? 10 : 5;
               posY -= stepSize[frame];
               break;
            }
            return;
      }
      // A blocked tile reverts the pixel move. Usually the unit turns to the opposite diagonal ((d
      // + 2) & 3 maps 0↔2 and 1↔3); otherwise it takes a random direction.
      if (!isWalkable(col, row)) {
         posX = _px;
         posY = _py;
         if (game.rollChance(90)) {
            // turn around
            direction += 2;
            direction &= 3;
         } else {
            direction = game.randomRange(0, 3);
         }
      }
      // Recomputed from the pixels, even after a revert, so col and row always match posX and posY
      // on return.
      col = posX / 10;
      row = posY / 10;
   }

   /**
    * Adds a blocked rectangle (cols 20-31, rows 20-32) on level 0 on top of the game's own map
    * test.
    */
   public final boolean isWalkable(int _c, int _r) {
      if (level == 0 && _c > 19 && _c < 32 && _r > 19 && _r < 33) {
         return false;
      }
      return game.isWalkable(_c, _r);
   }

   /**
    * Idle units count down to respawn, even when inactive. Other states tick only while render()
    * has marked the unit active. When the timer hits zero, a finished shot always leads to
    * STATE_APPROACH, and any other state asks pickState().
    */
   public final void update() {
      if (state == STATE_IDLE) {
         if (--timer == 0) {
            reset();
         }
         return;
      }
      if (active) {
         if (timer == 0) {
            if (state == STATE_FIRE) {
               setState(STATE_APPROACH);
               return;
            }
            pickState();
            return;
         }
         switch (state) {
            case STATE_APPROACH:
               move();
               break;
            case STATE_ATTACK:
               move();
               // While closing in, the unit can switch straight to firing once the player comes
               // within attack range.
               if (rollDecision() == AI_ATTACK) {
                  setState(STATE_FIRE);
                  return;
               }
               break;
            case STATE_FIRE:
               // Kind 2's shot starts one screen away. It moves a quarter screen per tick for
               // phases 0-3, so it reaches the player's position from when it fired. For example,
               // starting at playerX - W, four steps of W/4 bring it to playerX. At phase 4, it
               // hurts the player if they are still within squared distance 288.
               if (kind == 2) {
                  if (phase < 4) {
                     screenX += direction >= 2 ? game.screenWidth >> 2 : -(game.screenWidth >> 2);
                     screenY += game.screenHeight >> 2;
                  } else if (phase == 4 && game.distanceSquared(screenX, screenY, game.playerX, game.playerY) < 288) {
                     game.applyDamage(damage[frame], 0);
                  }
               } else if (kind == 5) {
                  screenX += direction >= 2 ? -10 : 10;
                  screenY += direction != 0 && direction != 3 ? 5 : -5;
                  if (game.distanceSquared(screenX, screenY, game.playerX, game.playerY) < 250) {
                     game.applyDamage(damage[frame], 0);
                     setState(STATE_MOVE);
                     return;
                  }
               } else if (phase == 0) {
                  game.applyDamage(damage[frame], 0);
                  setState(STATE_MOVE);
               }
               phase++;
               break;
            default:
               break;
         }
         timer--;
      }
   }

   /**
    * Hit test used against this unit. Dead or idle units never register. The tolerance grows by
    * the kind's hitSize sum, e.g. 37 for kind 0.
    */
   public final boolean isInRange(int _x, int _y, int _range) {
      if (state != STATE_DEAD && state != STATE_IDLE) {
         final int _d;
         if ((_d = game.distanceSquared(_x, _y, posX + offsetX, posY + offsetY)) >= 0 && _d <= _range + hitSize[kind][0] + hitSize[kind][1]) {
            return true;
         }
         return false;
      }
      return false;
   }

   /**
    * Stores a five-frame countdown (0x50000) with the damage and puts the weapon code in the top
    * byte. Health at exactly 0 still counts as alive; only below zero kills.
    */
   public final void takeHit(int _dmg, int _weapon) {
      health -= game.lowWord(_dmg);
      status = 327680 | _dmg;
      status |= _weapon << 24;
      if (health < 0) {
         setState(STATE_DEAD);
         return;
      }
      setState(STATE_HIT);
   }

   /**
    * Chooses the diagonal toward the player's tile. A player in the same column counts as to the
    * right, and one in the same row counts as below.
    */
   public final void faceTarget() {
      if (game.playerCol < col) {
         if (game.playerRow < row) {
            direction = 3;
            return;
         }
         direction = 2;
         return;
      }
      if (game.playerRow < row) {
         direction = 0;
         return;
      }
      direction = 1;
   }

   private static final int STATE_IDLE = 0;
   private static final int STATE_MOVE = 1;
   private static final int STATE_APPROACH = 2;
   private static final int STATE_ATTACK = 3;
   private static final int STATE_FIRE = 4;
   private static final int STATE_HIT = 5;
   private static final int STATE_DEAD = 6;

   /**
    * Every state but STATE_DEAD and STATE_HIT draws a fresh random or table-driven timer.
    * STATE_IDLE also clears active and reports the kill to the game. STATE_DEAD lasts one tick, so
    * pickState() runs on the next update.
    */
   public final void setState(int _s) {
      state = _s;
      switch (state) {
         case STATE_IDLE:
            timer = 100;
            active = false;
            game.onMonsterKilled(this);
            return;
         case STATE_MOVE:
            timer = game.randomRange(3, 20);
            return;
         case STATE_APPROACH:
            timer = game.randomRange(3, 10);
            direction = game.randomRange(0, 3);
            return;
         case STATE_ATTACK:
            timer = game.randomRange(8, 15);
            faceTarget();
            return;
         case STATE_FIRE:
            faceTarget();
            if (kind == 2) {
               // Places kind 2's shot one screen width beside and one screen height above the
               // player, on the side the unit faces.
               screenX = game.playerX + (direction >= 2 ? -game.screenWidth : game.screenWidth);
               screenY = game.playerY - game.screenHeight;
            } else if (kind == 5) {
               screenX = posX;
               screenY = posY;
            }
            // Firing lasts the frame's attackDuration ticks; phase restarts so update() and
            // render() can sequence the shot.
            timer = attackDuration[frame];
            phase = 0;
            return;
         case STATE_HIT:
            timer = 4;
            return;
         case STATE_DEAD:
            timer = 1;
            return;
         default:
            return;
      }
   }

   /**
    * Draws the active shot at its world position minus the camera. Sprites are unflipped for
    * directions 0 and 1 and flipped for 2 and 3. Kind 5's missile is drawn 20 pixels higher. Kind
    * 2 alternates two spell images while falling (phases 0-3), then shows a third image that flips
    * each tick.
    */
   public final void drawShot(int _cx, int _cy, int[] _box, Graphics _g) {
      int _left = direction < 2 ? 1 : 0;
      DirectGraphics dg = DirectUtils.getDirectGraphics(_g);
      if (kind == 5) {
         if (_left != 0) {
            dg.drawImage(game.missileImages[imageIndex], screenX - _cx, screenY - _cy - 20, Graphics.HCENTER | Graphics.VCENTER, 0);
            return;
         }
         dg.drawImage(game.missileImages[imageIndex], screenX - _cx, screenY - _cy - 20, Graphics.HCENTER | Graphics.VCENTER, DirectGraphics.FLIP_HORIZONTAL);
         return;
      }
      if (kind == 2) {
         if (phase < 4) {
            if (_left == 0) {
               dg.drawImage(game.spellImages[phase % 2], screenX - _cx, screenY - _cy, Graphics.HCENTER | Graphics.VCENTER, 0);
            } else {
               dg.drawImage(game.spellImages[phase % 2], screenX - _cx, screenY - _cy, Graphics.HCENTER | Graphics.VCENTER, DirectGraphics.FLIP_HORIZONTAL);
            }
         } else {
            if ((phase & 1) == 0) {
               dg.drawImage(game.spellImages[2], screenX - _cx, screenY - _cy, Graphics.HCENTER | Graphics.VCENTER, 0);
            } else {
               dg.drawImage(game.spellImages[2], screenX - _cx, screenY - _cy, Graphics.HCENTER | Graphics.VCENTER, DirectGraphics.FLIP_HORIZONTAL);
            }
         }
         return;
      }
   }

   /**
    * Converts world to screen coordinates with the camera origin (_x, _y). Sprites fully off
    * screen clear active and status and draw nothing. Otherwise the method picks a render frame
    * (0, 3 or 6) from state and phase, maps it to a tile, and draws any hit effect before the
    * sprite.
    */
   public final void render(int _x, int _y, Graphics _g) {
      int _color = 0;
      if (this.state == STATE_IDLE) {
         return;
      }
      DirectGraphics dg = DirectUtils.getDirectGraphics(_g);
      int[] _box = boxes[kind];
      int _frame = 0;
      int _px = posX - _x + offsetX;
      int _py = posY - _y + offsetY;
      // The bottom edge is tested without the box height, because the sprite's anchor is its
      // bottom centre.
      if (_px + _box[1] <= 0 || _py + _box[2] <= 0 || _px - _box[1] >= game.screenWidth || _py >= game.screenHeight) {
         status = 0;
         active = false;
         return;
      }
      active = true;
      switch (this.state) {
         case STATE_APPROACH:
         case STATE_ATTACK:
            // Walking kinds other than 5 alternate between frames 0 and 3 on odd timer ticks.
            if (kind != 5 && (timer & 1) != 0) {
               _frame = 3;
            }
            break;
         case STATE_FIRE:
            if (phase == 0) {
               // Lifts the sprite two pixels on the first firing tick; the offset is cleared at
               // the end of this call.
               offsetY -= 2;
               _py -= 2;
               _frame = 3;
            }
            switch (kind) {
               case 2:
                  if (phase < 3) {
                     _frame = 6;
                  }
                  drawShot(_x, _y, _box, _g);
                  break;
               case 4:
                  if (phase == 0) {
                     _frame = 6;
                  }
                  break;
               case 5:
                  drawShot(_x, _y, _box, _g);
                  break;
               default:
            }
            break;
         default:
            break;
      }
      // _frame 0, 3 or 6 becomes tile 0, 1 or 2 within the frame set.
      int _tile = _frame / 3;
      switch (direction) {
         case 0:
            _tile += frameShift[kind] >> 1;
            break;
         case 3:
            _tile += frameShift[kind] >> 1;
            break;
         case 1:
            break;
         case 2:
            break;
      }
      final int _fx;
      // A hit with weapon code 1 draws the arrow image on the unit. Any other non-zero code draws
      // a slash whose rotation and side follow the player's facing value 1, 2, 16 or 32.
      if (this.state == STATE_HIT && (_fx = (status & 0xFF000000) >> 24) != 0) {
         if (_fx == 1) {
            _g.drawImage(game.arrowImages[0], _px, _py, Graphics.HCENTER | Graphics.VCENTER);
         } else {
            switch (game.facing) {
               case 1:
                  dg.drawImage(game.slashImages[4], _px - (_box[_frame + 1] >> 1), _py - (_box[_frame + 2] >> 1), Graphics.BOTTOM | Graphics.HCENTER, DirectGraphics.ROTATE_180);
                  break;
               case 2:
                  dg.drawImage(game.slashImages[4], _px + (_box[_frame + 1] >> 1), _py - (_box[_frame + 2] >> 1), Graphics.BOTTOM | Graphics.HCENTER, DirectGraphics.FLIP_VERTICAL);
                  break;
               case 16:
                  dg.drawImage(game.slashImages[4], _px + (_box[_frame + 1] >> 1), _py - (_box[_frame + 2] >> 1), Graphics.TOP | Graphics.HCENTER, 0);
                  break;
               case 32:
                  dg.drawImage(game.slashImages[4], _px - (_box[_frame + 1] >> 1), _py - (_box[_frame + 2] >> 1), Graphics.TOP | Graphics.HCENTER, DirectGraphics.FLIP_HORIZONTAL);
                  break;
            }
         }
      }
      switch (kind) {
         case 0:
            // The box triple for the current render frame gives the sprite's width and height.
            drawSprite(game.charFrames1[imageIndex][_tile], _px, _py, _box[_frame], _color, _box[_frame + 1], _box[_frame + 2], _g);
            break;
         case 1:
            drawSprite(game.charFrames2[imageIndex][_tile], _px, _py, _box[_frame], _color, _box[_frame + 1], _box[_frame + 2], _g);
            break;
         case 2:
            drawSprite(game.charFrames3[imageIndex][_tile], _px, _py, _box[_frame], _color, _box[_frame + 1], _box[_frame + 2], _g);
            break;
         case 3:
            drawSprite(game.charFrames4[imageIndex][_tile], _px, _py, _box[_frame], _color, _box[_frame + 1], _box[_frame + 2], _g);
            break;
         case 4:
            drawSprite(game.charFrames5[imageIndex][_tile], _px, _py, _box[_frame], _color, _box[_frame + 1], _box[_frame + 2], _g);
            break;
         case 5:
            drawSprite(game.charFrames6[imageIndex][_tile], _px, _py, _box[_frame], _color, _box[_frame + 1], _box[_frame + 2], _g);
            break;
      }
      offsetX = 0;
      offsetY = 0;
   }

   /**
    * Draws the image with (_x, _y) as its bottom centre and mirrors it for directions 2 and 3.
    * While status is set, it draws a 12-pixel health bar, e.g. 48 of 96 health fills 6 pixels. It
    * also draws a damage number that counts its frames down in status.
    */
   public final void drawSprite(Image _img, int _x, int _y, int _color, int _mode, int _w, int _h, Graphics _g) {
      final int _rx = _x - (_w >> 1);
      final int _ry = _y - _h;
      DirectGraphics dg = DirectUtils.getDirectGraphics(_g);
      if (direction != 3 && direction != 2) {
         dg.drawImage(_img, _rx, _ry, Graphics.TOP | Graphics.LEFT, 0);
      } else {
         dg.drawImage(_img, _rx, _ry, Graphics.TOP | Graphics.LEFT, DirectGraphics.FLIP_HORIZONTAL);
      }
      if (status != 0) {
         _g.setColor(0xFF0000);
         _g.fillRect(_x - 6, _y + 2, 12, 2);
         _g.setColor(0xFFFF00);
         _g.fillRect(_x - 6, _y + 2, health * 12 / maxHealth[frame], 2);
         int _font = 0;
         int _dy = 0;
         // the 0xF0000 bits count down the frames the damage number stays visible
         status -= 65536;
         // The number is blue when bit 0x200000 is set and yellow otherwise. When the countdown
         // reaches zero, status is cleared and nothing is drawn.
         if ((status & 0x200000) != 0) {
            if ((_dy = status & 0x000F0000) == 0) {
               status = 0;
               return;
            }
            _g.setColor(0x0000FF);
         } else {
            if ((_dy = status & 0x000F0000) == 0) {
               status = 0;
               return;
            }
            _g.setColor(0xFFFF00);
         }
         // The number is drawn at the sprite's top plus twice the remaining count. After takeHit,
         // the counts run 4, 3, 2, 1, so it rises two pixels per frame before it disappears.
         _g.drawString(Integer.toString(game.lowWord(status)), _x - offsetX, (_y - _h) + (_dy >> 16) * 2 - offsetY, 0);
      }
   }
}
