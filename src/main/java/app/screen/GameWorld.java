/*
 * Simulates and draws the level's objects: each update re-sorts the 4-byte object records by
 * column, slides a visible window to within 8 columns of the player, and runs a per-type step for
 * every record in that window, then moves falling defeated enemies, the single projectile and the
 * pooled effects. A record holds a cell column and row plus an index into tileData, where each
 * type keeps its own bytes; moving types store their sub-cell offset there in 8.8 fixed point,
 * read by readPosition and written back by writePosition after the step. Contact with the player
 * goes through the array-based overlaps, which turns a touch into a hurt, stomp, bounce or kill
 * outcome, awards streak points and removes killed objects by handing them to the enemy slots.
 * paint, paintPickups and paintEffects draw the window, enemy slots and effect list that update
 * maintains, and loadSprites must run after tileSprite is set because initLayout reads its frame
 * sizes.
 */
package app.screen;

import javax.microedition.lcdui.Graphics;

/**
 * Every member is static, so one world exists at a time and every method reads and writes the same
 * arrays and the static fields of GameState and GameCanvas.
 */
public final class GameWorld {
   /**
    * Inclusive index range of object records kept by sortObjects near GameState.tileX; update,
    * paint, paintPickups and findTouchedObject visit only this range. With an empty object array
    * lastVisible is -1, so those loops do nothing.
    */
   public static int firstVisible = 0;
   public static int lastVisible = 0;
   /**
    * Record count in objects; the backward insertion pass in sortObjects moves entries no further
    * than index objectCount - 1, and firstVisible stops growing once it reaches objectCount.
    */
   public static int objectCount;
   // each object takes 4 bytes: column, packed row / data index high bits, type, data index low bits
   public static byte[] objects;
   /**
    * Per-object state addressed by the record's data index. For moving types bytes 0..3 hold the x
    * and y offset inside the record's cell as big-endian 8.8 pixels; the other bytes are targets,
    * speeds and counters whose meaning depends on the type, as read in updateObject and
    * paintObject.
    */
   public static byte[] tileData;
   /**
    * blueMonsterSprite, flyMonsterSprite, flowerSprite and fxSprite are created at most once by
    * loadSprites, which only loads a sprite that is still null, so they are kept across later
    * level loads.
    */
   public static Animation blueMonsterSprite;
   public static Animation flyMonsterSprite;
   public static Animation flowerSprite;
   public static Animation itemSprite;
   public static Animation fxSprite;
   public static Animation pickupSprite;
   /**
    * paintObject, paintProjectile and type 17 in updateObject draw or measure tileSprite frames,
    * and initLayout reads its frame 4, so it has to be set before loadSprites runs.
    */
   public static Animation tileSprite;
   /**
    * Written by findTouchedObject on a hit: hitOffsetY is the y the player should stand at on the
    * platform, hitOffsetX the player's x distance from the platform's left edge.
    */
   public static int hitOffsetY;
   public static int hitOffsetX;
   /**
    * Added to every platform frame number in paintObject; loadSprites sets it to 0 for every
    * level.
    */
   public static int itemFrameBase = 0;
   /**
    * Each entry holds an enemy x in 8.8 fixed point, or -1 when the slot is free. enemyY holds the
    * matching y, enemyVelocity the vertical speed and enemyType the object type the enemy came
    * from.
    */
   public static int[] enemySlots = new int[]{-1, -1, -1, -1, -1, -1, -1, -1, -1, -1};
   public static int[] enemyY = new int[10];
   public static int[] enemyVelocity = new int[10];
   public static int[] enemyType = new int[10];
   /**
    * Shared by all type-23 objects: it grows by 50 per update while one is pressed and, once over
    * 2000 (after 41 updates), puts that one back to its row top and restarts at 0. paintObject
    * also uses it as the animation time of a pressed one.
    */
   public static int waitTimer = 0;
   /**
    * Set by paintObject the first time a pressed type-23 object is drawn; nothing in this class
    * clears it, and from then on unpressed type-23 objects draw frame 6 instead of frame 1.
    */
   public static boolean triggered = false;
   /**
    * Box size of type-7 objects: width and height of the contact area in updateObject, and the
    * width term in isOutOfBounds.
    */
   public static int ladderHeight;
   public static int ladderWidth;
   /**
    * Set to 22 by initLayout; findTouchedObject measures the standing surface as the cell bottom
    * minus pivotY, which with 22 is the top of the platform's row.
    */
   public static int pivotY;
   /**
    * frameOffset and wingOffset are the width and height of tileSprite frame 4, set by initLayout.
    * overlaps uses them as the projectile's hit box, and frameOffset also sets the first distance
    * of shots from type-17 subtypes 3..5.
    */
   public static int wingOffset;
   public static int frameOffset;
   /**
    * Width and height of the type-20 hit box passed to overlaps.
    */
   public static int monsterSpan;
   public static int monsterBase;
   /**
    * Set by overlaps when the player lands on an unarmed type-19 object. The type-19 step then
    * stores -6 (250 unsigned) in its byte 10 and decrements it once per update, so the object
    * stays armed for about 250 updates before byte 10 settles at 0.
    */
   public static boolean pendingJump = false;
   /**
    * Data index of the type-19 object being checked, recorded just before its overlaps call so
    * overlaps can read that object's byte 10.
    */
   public static int lastObjectIndex;
   /**
    * 8.8 x of the one projectile, or -1 when there is none; projectileY is its 8.8 y and
    * projectileVelocity its x speed per nominal step. Any hit that kills with it or stops it sets
    * projectileX back to -1.
    */
   public static int projectileX = -1;
   public static int projectileY;
   /**
    * Column, row and cell type the projectile was in on the previous update, which
    * updateProjectile compares together with pendingCells before letting a solid cell stop it.
    */
   public static int lastCellRow;
   public static int lastCellCol;
   public static int pendingCells;
   public static int projectileVelocity;
   public static int lastCellType;
   /**
    * Counts up by 50 per update while a projectile is in flight and returns to 0 as soon as none
    * is.
    */
   public static int effectTimer = 0;
   // effect slots of 4 ints: x, y, remaining time, kind
   public static int[] effects = new int[80];
   /**
    * Scratch point reused by types 1, 2 and 28 to pass an 8.8 box position (left x, bottom y) to
    * overlaps without allocating.
    */
   public static int[] tmpPoint = new int[2];
   /**
    * Time of the last scoring hit and the count of hits that each came within 3000 of the previous
    * one; overlaps turns the count into awards of 5, 10, 25 or 50.
    */
   public static long lastHitTime;
   public static int hitStreak;
   /**
    * Pixel shift added to the cell-relative x of types 3, 4 and 5 in paintObject.
    */
   public static int rowOffset;
   /**
    * Data index of the type-9 object the player last let go of, or -1. checkTrigger will not
    * reattach to it unless playerState is 1, and clears it once the player is in neither state 0
    * nor 1.
    */
   public static int chasingSlot = -1;
   /**
    * Distance from the active line's anchor to the player along the line, in 16.16 pixels.
    */
   public static int diveProgress;
   /**
    * 16.16 degrees of the second aim segment, recomputed on each paintAimLine call while a line is
    * held.
    */
   public static int aimAngle;
   /**
    * Data index of the type-9 object the player hangs on, or -1. Only one can be active because
    * checkTrigger runs only while this is -1.
    */
   public static int activeChaser = -1;
   /**
    * Motion phase (state[1]) of the active line, stored on each updateChase while the player is
    * attached.
    */
   public static int lastState = 0;
   /**
    * Sine of 0..90 whole degrees in 16.16 fixed point, where 65536 is 1.0; entry 30 is 32768, one
    * half. sin and cos fold every angle from 0 to 360 into this range.
    */
   public static final int[] sinTable = new int[]{
      0,
      1144,
      2287,
      3430,
      4572,
      5712,
      6850,
      7987,
      9121,
      10252,
      11380,
      12505,
      13626,
      14742,
      15855,
      16962,
      18064,
      19161,
      20252,
      21336,
      22415,
      23486,
      24550,
      25607,
      26656,
      27697,
      28729,
      29753,
      30767,
      31772,
      32768,
      33754,
      34729,
      35693,
      36647,
      37590,
      38521,
      39441,
      40348,
      41243,
      42126,
      42995,
      43852,
      44695,
      45525,
      46341,
      47143,
      47930,
      48703,
      49461,
      50203,
      50931,
      51643,
      52339,
      53020,
      53684,
      54332,
      54963,
      55578,
      56175,
      56756,
      57319,
      57865,
      58393,
      58903,
      59396,
      59870,
      60326,
      60764,
      61183,
      61584,
      61966,
      62328,
      62672,
      62997,
      63303,
      63589,
      63856,
      64104,
      64332,
      64540,
      64729,
      64898,
      65048,
      65177,
      65287,
      65376,
      65446,
      65496,
      65526,
      65536
   };
   /**
    * The same values in reverse order, since cos(d) equals sin(90 - d); entry 60 is 32768.
    */
   public static final int[] cosTable = new int[]{
      65536,
      65526,
      65496,
      65446,
      65376,
      65287,
      65177,
      65048,
      64898,
      64729,
      64540,
      64332,
      64104,
      63856,
      63589,
      63303,
      62997,
      62672,
      62328,
      61966,
      61584,
      61183,
      60764,
      60326,
      59870,
      59396,
      58903,
      58393,
      57865,
      57319,
      56756,
      56175,
      55578,
      54963,
      54332,
      53684,
      53020,
      52339,
      51643,
      50931,
      50203,
      49461,
      48703,
      47930,
      47143,
      46341,
      45525,
      44695,
      43852,
      42995,
      42126,
      41243,
      40348,
      39441,
      38521,
      37590,
      36647,
      35693,
      34729,
      33754,
      32768,
      31772,
      30767,
      29753,
      28729,
      27697,
      26656,
      25607,
      24550,
      23486,
      22415,
      21336,
      20252,
      19161,
      18064,
      16962,
      15855,
      14742,
      13626,
      12505,
      11380,
      10252,
      9121,
      7987,
      6850,
      5712,
      4572,
      3430,
      2287,
      1144,
      0
   };

   static {
      // Marks all twenty effect slots free, which spawnEffect and both effect loops detect by -1
      // in the first field.
      for (int i = 0; i < effects.length; i++) {
         effects[i] = -1;
      }
   }

   /**
    * Returns the tileData index of the platform the player is standing on, or -1 if there is none.
    * Only types 0, 10, 11 and 21 carry the player. The hit area runs from the platform's left edge
    * across 22 pixels per span unit, and vertically from 5 pixels above its top surface to a depth
    * that grows with GameState.speedFactor, so fast frames do not fall through.
    */
   public static int findTouchedObject() {
      // Only the visible window is scanned, so a platform more than 8 columns from GameState.tileX
      // is not found until sortObjects brings it in. The first match in window order wins.
      for (int idx = firstVisible; idx <= lastVisible; idx++) {
         int type = objects[idx * 4 + 2] & 255;
         if (type != 0
            && type != 10
            && type != 11
            && type != 21) {
            continue;
         }

         int objCol = objects[idx * 4 + 0] & 255;
         int packed = objects[idx * 4 + 1] & 255;
         int indexHigh = packed & 31;
         int objRow = packed >>> 5;
         int dataIndex = (objects[idx * 4 + 3] & 255) | indexHigh << 8;
         // Absolute 8.8 position: the stored sub-cell offset plus the cell corner. Example: column
         // 3 with bytes 0x02, 0x80 gives 640 + 16896 = 17536, so left is 68 pixels.
         int worldX = (((tileData[dataIndex + 0] & 255) << 8) | (tileData[dataIndex + 1] & 255)) + (objCol * 22 << 8);
         int worldY = (((tileData[dataIndex + 2] & 255) << 8) | (tileData[dataIndex + 3] & 255)) + (objRow * 22 << 8);
         int left = worldX >> 8;
         int top = worldY >> 8;
         int span;
         if (type == 21) {
            // A type-21 platform that has finished sinking is parked with y 0, which writePosition
            // stores as row 0, so row 0 is skipped to keep it from carrying the player there.
            if (objRow == 0) {
               continue;
            }

            span = 1;
         } else {
            span = tileData[dataIndex + 9] & 255;
         }

         int width = span * 11;
         // The horizontal test spans 2 * span * 11, 22 pixels per span unit. With speedFactor 1024
         // the player's y may lie from 5 pixels above to 18 pixels below the surface; at 2048 the
         // lower margin becomes 36.
         if (GameState.playerX <= left + 2 * width
            && GameState.playerX >= left
            && GameState.playerY >= top + 22 - pivotY - 5
            && GameState.playerY <= top + 22 - pivotY + (18 * GameState.speedFactor >> 10)) {
            hitOffsetY = top + 22 - pivotY;
            hitOffsetX = GameState.playerX - left;
            return dataIndex;
         }
      }

      return -1;
   }

   /**
    * Prepares the sprites for a level: the four lazily loaded animations are created once,
    * fxSprite's sequence is chosen by stage (0 above stage 6, 1 otherwise), and itemSprite is
    * pointed at GameCanvas.baseTiles with sequence 1 on levels 5, 7, 9, 11 and 13 and sequence 0
    * on all others. It ends with initLayout, so it has to run after tileSprite is set and before
    * the world is updated or drawn.
    */
   public static void loadSprites(int stage) {
      if (blueMonsterSprite == null) {
         blueMonsterSprite = new Animation(ResourceManager.getInstance().loadBytes("blueMonster.aej"), -1, false);
      }

      if (flyMonsterSprite == null) {
         flyMonsterSprite = new Animation(ResourceManager.getInstance().loadBytes("flyMonster.aej"), -1, false);
         ResourceManager.getInstance().release("en2.aej");
      }

      if (flowerSprite == null) {
         flowerSprite = new Animation(ResourceManager.getInstance().loadBytes("flower.aej"), -1, false);
         ResourceManager.getInstance().release("flower.aej");
      }

      if (fxSprite == null) {
         fxSprite = new Animation(ResourceManager.getInstance().loadBytes("fx.aej"), 10000, false);
      }

      fxSprite.setSequence(stage > 6 ? 0 : 1);
      switch (GameCanvas.currentLevel) {
         case 5:
         case 7:
         case 9:
         case 11:
         case 13:
            itemSprite = GameCanvas.baseTiles;
            itemFrameBase = 0;
            itemSprite.setSequence(1);
            break;
         default:
            itemSprite = GameCanvas.baseTiles;
            itemFrameBase = 0;
            itemSprite.setSequence(0);
      }

      initLayout();
   }

   /**
    * Fixes the layout values derived from sprites. Each call subtracts 6 from monsterBase, so the
    * type-20 hit height after n calls is its starting value minus 6n.
    */
   private static void initLayout() {
      pivotY = 22;
      monsterBase -= 6;
      frameOffset = tileSprite.frameWidth(4);
      wingOffset = tileSprite.frameHeight(4);
   }

   /**
    * Keeps objects ordered by column and slides the window firstVisible..lastVisible so that it
    * covers the columns within 8 of GameState.tileX. Moving objects change column, so two insertion
    * passes first restore the order. The first pass bubbles entries inside the window toward the
    * front. The second pushes entries toward the back, up to objectCount. An empty object array
    * leaves the window empty (lastVisible -1).
    */
   public static void sortObjects() {
      if (objects.length == 0) {
         lastVisible = -1;
      } else {
         for (int idx = firstVisible; idx <= lastVisible; idx++) {
            // Columns are compared unsigned, so removed records (255) count as the largest and
            // move back. This pass starts only from window positions, but each entry may slide all
            // the way down to index 0.
            for (int j = idx; j > 0 && unsigned(objects[j * 4]) < unsigned(objects[(j - 1) * 4]); j--) {
               swapObjects(j, j - 1);
            }
         }

         for (int idx = lastVisible; idx >= firstVisible; idx--) {
            // The mirror pass moves window entries backward until they meet a larger column or
            // reach objectCount - 1, so an object that walked right past its neighbours regains
            // its place.
            for (int j = idx; j < objectCount - 1 && unsigned(objects[j * 4]) > unsigned(objects[(j + 1) * 4]); j++) {
               swapObjects(j, j + 1);
            }
         }

         while (true) {
            // low is 1 when the window cannot grow left: it already starts at 0 or the record
            // before it lies more than 8 columns left of the player. leftHit is 1 when the first
            // window record is not too far left.
            int low = firstVisible <= 0 ? 1 : (unsigned(objects[(firstVisible - 1) * 4 + 0]) < GameState.tileX - 8 ? 1 : 0);
            int leftHit;
            int nextFirst;
            // Both in range: extend the window one record left. Both too far left: drop the first
            // record. Otherwise the left edge is settled and the right edge is adjusted the same
            // way in the inner loop, which ends the call. Example with tileX 20, columns 5, 10,
            // 13, 15, 30 and window 1..1: the left edge moves to 2, the right edge grows to 3,
            // leaving columns 13 and 15.
            if ((leftHit = (unsigned(objects[firstVisible * 4 + 0]) >= GameState.tileX - 8 ? 1 : 0)) != 0 && low == 0) {
               nextFirst = firstVisible - 1;
            } else {
               if (leftHit != 0 || low == 0 || firstVisible >= objectCount) {
                  while (true) {
                     int high = lastVisible + 1 >= objectCount ? 1 : (unsigned(objects[(lastVisible + 1) * 4 + 0]) > GameState.tileX + 8 ? 1 : 0);
                     int rightHit;
                     int nextLast;
                     if ((rightHit = (unsigned(objects[lastVisible * 4 + 0]) <= GameState.tileX + 8 ? 1 : 0)) != 0 && high == 0) {
                        nextLast = lastVisible + 1;
                     } else {
                        // A last record more than 8 columns right of the player, with the next one
                        // also out of range or absent, is dropped from the right; lastVisible
                        // never goes below 0 here.
                        if (rightHit != 0 || high == 0 || lastVisible <= 0) {
                           return;
                        }

                        nextLast = lastVisible - 1;
                     }

                     lastVisible = nextLast;
                  }
               }

               nextFirst = firstVisible + 1;
            }

            firstVisible = nextFirst;
         }
      }
   }

   private static int unsigned(byte value) {
      return value & 255;
   }

   /**
    * Exchanges two 4-byte records. tileData stays in place because each record carries its own
    * data index, so an object's state follows it.
    */
   public static void swapObjects(int first, int second) {
      byte b0 = objects[first * 4 + 0];
      byte b1 = objects[first * 4 + 1];
      byte b2 = objects[first * 4 + 2];
      byte b3 = objects[first * 4 + 3];
      objects[first * 4 + 0] = objects[second * 4 + 0];
      objects[first * 4 + 1] = objects[second * 4 + 1];
      objects[first * 4 + 2] = objects[second * 4 + 2];
      objects[first * 4 + 3] = objects[second * 4 + 3];
      objects[second * 4 + 0] = b0;
      objects[second * 4 + 1] = b1;
      objects[second * 4 + 2] = b2;
      objects[second * 4 + 3] = b3;
   }

   /**
    * One world step. Sorting comes first so the window matches current columns; in player state 6
    * nothing else moves, no objects, enemies, projectile or effects. Enemies spawned by overlaps
    * during the object loop are already advanced in the same call.
    */
   public static void update() {
      sortObjects();
      if (GameState.playerState == 6) {
         return;
      }

      for (int idx = firstVisible; idx <= lastVisible; idx++) {
         updateObject(idx);
      }

      for (int i = 0; i < enemySlots.length; i++) {
         if (enemySlots[i] >= 0) {
            updateEnemy(i);
         }
      }

      if (projectileX >= 0) {
         updateProjectile();
      } else {
         effectTimer = 0;
      }

      updateEffects();
   }

   /**
    * Draws window objects except types 3, 4 and 5, which paintPickups draws in its own pass, then
    * falling enemies and the projectile. Effects are drawn separately by paintEffects.
    */
   public static void paint(Graphics graphics) {
      for (int idx = firstVisible; idx <= lastVisible; idx++) {
         int hidden = 0;
         switch (objects[idx * 4 + 2] & 255) {
            case 3:
            case 4:
            case 5:
               hidden = 1;
               break;
            default:
         }

         if (hidden == 0) {
            paintObject(graphics, idx);
         }
      }

      for (int i = 0; i < enemySlots.length; i++) {
         if (enemySlots[i] >= 0) {
            paintEnemy(graphics, i);
         }
      }

      if (projectileX >= 0) {
         paintProjectile(graphics);
      }
   }

   /**
    * Draws only the types that paint leaves out: 3, 4 and 5.
    */
   public static void paintPickups(Graphics graphics) {
      for (int idx = firstVisible; idx <= lastVisible; idx++) {
         int hidden = 0;
         switch (objects[idx * 4 + 2] & 255) {
            case 3:
            case 4:
            case 5:
               hidden = 1;
               break;
            default:
         }

         int col;
         // Pickups are drawn only within one cell either side of the camera view. They use
         // cell-relative screen coordinates via GameCanvas.panOffsetValue and rowOffset, not
         // camera-relative ones.
         if (hidden != 0
            && (col = objects[idx * 4 + 0] & 255) * 22 <= GameCanvas.scrollX + GameCanvas.viewWidth + 1
            && col * 22 >= GameCanvas.scrollX - 22) {
            paintObject(graphics, idx);
         }
      }
   }

   /**
    * Blinks falling enemies: nothing is drawn while tickTime modulo 150 is 0..50. The sprite and
    * sequence follow the object type stored in enemyType; type 28 keeps whatever sequence
    * blueMonsterSprite last had, and types without a case are not drawn.
    */
   private static void paintEnemy(Graphics graphics, int slot) {
      if (GameCanvas.tickTime % 150L <= 50L) {
         return;
      }

      switch (enemyType[slot]) {
         case 1:
         case 2:
            blueMonsterSprite.setSequence(0);
            blueMonsterSprite.draw(
               graphics, 1, GameCanvas.tickTime, (enemySlots[slot] >> 8) - GameCanvas.scrollX + GameCanvas.leftMargin, (enemyY[slot] >> 8) + GameCanvas.viewY, (byte)0
            );
            break;
         case 13:
            flyMonsterSprite.setSequence(1);
            flyMonsterSprite.draw(
               graphics, 1, GameCanvas.tickTime, (enemySlots[slot] >> 8) - GameCanvas.scrollX + GameCanvas.leftMargin, (enemyY[slot] >> 8) + GameCanvas.viewY, (byte)0
            );
            break;
         case 14:
         case 29:
            flyMonsterSprite.setSequence(0);
            flyMonsterSprite.draw(
               graphics, 2, GameCanvas.tickTime, (enemySlots[slot] >> 8) - GameCanvas.scrollX + GameCanvas.leftMargin, (enemyY[slot] >> 8) + GameCanvas.viewY, (byte)0
            );
            break;
         case 15:
            flyMonsterSprite.setSequence(0);
            flyMonsterSprite.draw(
               graphics, 2, GameCanvas.tickTime, (enemySlots[slot] >> 8) - GameCanvas.scrollX + GameCanvas.leftMargin, (enemyY[slot] >> 8) + GameCanvas.viewY, (byte)0
            );
            break;
         case 16:
            flyMonsterSprite.setSequence(2);
            flyMonsterSprite.draw(
               graphics, 2, GameCanvas.tickTime, (enemySlots[slot] >> 8) - GameCanvas.scrollX + GameCanvas.leftMargin, (enemyY[slot] >> 8) + GameCanvas.viewY, (byte)0
            );
            break;
         case 17:
            blueMonsterSprite.setSequence(2);
            blueMonsterSprite.draw(
               graphics, 0, GameCanvas.tickTime, (enemySlots[slot] >> 8) - GameCanvas.scrollX + GameCanvas.leftMargin, (enemyY[slot] >> 8) + GameCanvas.viewY, (byte)0
            );
            break;
         case 19:
            blueMonsterSprite.setSequence(1);
            blueMonsterSprite.draw(
               graphics, 1, GameCanvas.tickTime, (enemySlots[slot] >> 8) - GameCanvas.scrollX + GameCanvas.leftMargin, (enemyY[slot] >> 8) + GameCanvas.viewY, (byte)0
            );
            break;
         case 28:
            blueMonsterSprite.draw(
               graphics, 7, GameCanvas.tickTime, (enemySlots[slot] >> 8) - GameCanvas.scrollX + GameCanvas.leftMargin, (enemyY[slot] >> 8) + GameCanvas.viewY, (byte)0
            );
      }
   }

   /**
    * Gravity adds GameState.velocity to the speed each frame. The slot is freed once the enemy falls
    * below GameCanvas.viewHeight.
    */
   private static void updateEnemy(int slot) {
      enemyVelocity[slot] = enemyVelocity[slot] + GameState.velocity;
      enemyY[slot] = enemyY[slot] + enemyVelocity[slot];
      if (enemyY[slot] >> 8 > GameCanvas.viewHeight) {
         enemySlots[slot] = -1;
      }
   }

   /**
    * Always marks the object removed (column 255), even when all ten enemy slots are busy; in that
    * case the falling enemy is simply lost. The enemy starts moving upward at half of
    * GameState.baseSpeed.
    */
   private static void addEnemy(int x, int y, int type, int cell) {
      objects[cell * 4 + 0] = -1;

      for (int i = 0; i < enemySlots.length; i++) {
         if (enemySlots[i] < 0) {
            enemySlots[i] = x;
            enemyY[i] = y;
            enemyVelocity[i] = -(GameState.baseSpeed >> 1);
            enemyType[i] = type;
            return;
         }
      }
   }

   /**
    * Returns a new array with the absolute 8.8 x and y: the big-endian offsets in tileData bytes
    * 0..3 plus the cell corner. Example: column 2, row 1 and bytes 0, 0x80, 0, 0 give x 128 +
    * 11264 = 11392 (44.5 pixels) and y 5632 (22 pixels).
    */
   private static int[] readPosition(int dataIndex, int col, int row) {
      int[] pos = new int[2];
      pos[0] = ((tileData[dataIndex + 0] & 255) << 8) | (tileData[dataIndex + 1] & 255);
      pos[0] += col * 22 << 8;
      pos[1] = ((tileData[dataIndex + 2] & 255) << 8) | (tileData[dataIndex + 3] & 255);
      pos[1] += row * 22 << 8;
      return pos;
   }

   /**
    * Splits an 8.8 pixel position back into cell and sub-cell parts. The column goes to byte 0 and
    * the row goes to the top 3 bits of byte 1. indexHigh must be the unchanged high bits of the
    * index, otherwise the object would point at other tileData. The remainder inside the cell goes
    * to tileData bytes 0..3. Example: x = 100 pixels (25600) gives column 4 and a stored offset of
    * 12 pixels (3072).
    */
   private static void writePosition(int cell, int dataIndex, int[] pos, int indexHigh) {
      objects[cell * 4 + 0] = (byte)((pos[0] >> 8) / 22);
      // The row field has 3 bits and is packed through a byte cast, so y has to stay below 8 rows
      // (45056). Types 13, 14 and 29 clamp y to 44800, 175 pixels, which is still row 7.
      objects[cell * 4 + 1] = (byte)(pos[1] / 22 >>> 8 << 5 | indexHigh);
      pos[0] = pos[0] - ((objects[cell * 4 + 0] & 255) * 22 << 8);
      pos[1] = pos[1] - ((pos[1] / 22 >>> 8) * 22 << 8);
      tileData[dataIndex + 0] = (byte)((pos[0] & 65280) >> 8);
      tileData[dataIndex + 1] = (byte)(pos[0] & 255);
      tileData[dataIndex + 2] = (byte)((pos[1] & 65280) >> 8);
      tileData[dataIndex + 3] = (byte)(pos[1] & 255);
   }

   /**
    * Runs one frame for a single object. Cases that end in break write the new position back
    * through writePosition. Cases that return either do not move, write the position themselves,
    * or were removed by overlaps. Movements are scaled by GameState.speedFactor >> 10, so a
    * speedFactor of 1024 means one nominal step.
    */
   private static void updateObject(int cell) {
      int objCol = objects[cell * 4 + 0] & 255;
      int packed = objects[cell * 4 + 1] & 255;
      int indexHigh = packed & 31;
      int objRow = packed >>> 5;
      int type = objects[cell * 4 + 2] & 255;
      int dataIndex = (objects[cell * 4 + 3] & 255) | indexHigh << 8;
      // Removed records keep their slot until they sort to the back, so they are skipped here.
      if (objCol == 255) {
         return;
      }

      int[] pos;
      int[] step;
      switch (type) {
         // Platform that shuttles between two cells: byte 8 picks the target, 0 for cell (byte 6,
         // byte 7) and 1 for cell (byte 4, byte 5), and flips when the platform comes within one
         // full step of it on both axes.
         case 0: {
            int targetX;
            int targetY;
            if (tileData[dataIndex + 8] == 0) {
               targetX = (tileData[dataIndex + 6] & 255) * 22 << 8;
               targetY = (tileData[dataIndex + 7] & 255) * 22 << 8;
            } else {
               targetX = (tileData[dataIndex + 4] & 255) * 22 << 8;
               targetY = (tileData[dataIndex + 5] & 255) * 22 << 8;
            }

            pos = readPosition(dataIndex, objCol, objRow);
            // Coordinates and the step length are raised 8 more bits for moveAndCollide's
            // normalising, then the step is lowered back to 8.8. A full step is byte 10 * 100 in
            // 8.8 per nominal update; byte 10 = 5 gives 500, about 1.95 pixels.
            step = moveAndCollide(pos[0] << 8, pos[1] << 8, targetX << 8, targetY << 8, (tileData[dataIndex + 10] & 255) * 100 << 8);
            step[0] >>= 8;
            step[1] >>= 8;
            pos[0] += step[0] * GameState.speedFactor >> 10;
            pos[1] += step[1] * GameState.speedFactor >> 10;
            if (Math.abs(targetX - pos[0]) <= (tileData[dataIndex + 10] & 255) * 100
               && Math.abs(targetY - pos[1]) <= (tileData[dataIndex + 10] & 255) * 100) {
               tileData[dataIndex + 8] = (byte)((tileData[dataIndex + 8] + 1) % 2);
            }

            // A rider in player state 2 is carried along with the platform.
            if (GameState.actionState == 2 && dataIndex == GameState.riderIndex) {
               GameState.fixedPlayerY = pos[1];
               GameState.fixedPlayerX = pos[0] + GameState.targetOffset;
               GameState.playerX = GameState.fixedPlayerX >> 8;
            }

            break;
         }
         // Stationary object: a 25 by 45 box whose bottom is the bottom of its cell. Only overlaps
         // acts on it, so no position is written.
         case 1:
            tmpPoint[0] = objCol * 22 << 8;
            tmpPoint[1] = (objRow + 1) * 22 << 8;
            overlaps(tmpPoint, type, cell, 25, 45);
            return;
         // Walks along x between the columns in bytes 2 and 3, byte 4 choosing which is the
         // target, at byte 8 * 100 in 8.8 per nominal update; the target flips when a step reaches
         // or passes it.
         case 2: {
            int targetX;
            if (tileData[dataIndex + 4] == 0) {
               targetX = tileData[dataIndex + 2] & 255;
            } else {
               targetX = tileData[dataIndex + 3] & 255;
            }

            targetX = targetX * 22 << 8;
            int startX = (((tileData[dataIndex + 0] & 255) << 8) | (tileData[dataIndex + 1] & 255)) + (objCol * 22 << 8);
            int moveSpeed = targetX - startX >= 0 ? (tileData[dataIndex + 8] & 255) * 100 : -((tileData[dataIndex + 8] & 255) * 100);
            int newX = startX + (moveSpeed * GameState.speedFactor >> 10);
            if (moveSpeed > 0 && targetX - newX <= 0 || moveSpeed < 0 && targetX - newX >= 0) {
               tileData[dataIndex + 4] = (byte)((tileData[dataIndex + 4] + 1) % 2);
            }

            tmpPoint[0] = newX;
            tmpPoint[1] = (objRow + 1) * 22 << 8;
            // A true result means the hit was handled, and for kills addEnemy has already set the
            // column to 255; writing the new column would undo that, so the step stops here.
            if (overlaps(tmpPoint, type, cell, 25, 45)) {
               return;
            }

            // Only the x half is written back: the column from the pixel x, and the remainder into
            // bytes 0..1. Example: newX 25600 (100 pixels) gives column 4 and remainder 3072.
            objects[cell * 4 + 0] = (byte)((newX >> 8) / 22);
            newX = newX - ((objects[cell * 4 + 0] & 255) * 22 << 8);
            tileData[dataIndex + 0] = (byte)((newX & 65280) >> 8);
            tileData[dataIndex + 1] = (byte)(newX & 255);
            return;
         }
         // Collect-on-touch pickups share this shape: a 22 by 22 box whose bottom is the cell
         // bottom, tested against the player's box, whose left edge is playerX -
         // GameState.hitOffsetX and whose bottom is playerY. On a touch the record is removed and
         // the rows around it are redrawn through drawScrollColumns.
         case 3:
            if (overlaps(GameState.playerX - GameState.hitOffsetX, GameState.playerY, GameState.hitWidth, GameState.hitHeight, objCol * 22, (objRow + 1) * 22, 22, 22)) {
               objects[cell * 4 + 0] = -1;
               GameState.lives++;
               GameCanvas.hudVisible = true;
               // Lives are capped at 99. Type 30 shows the "1UP" popup; it is spawned half a cell
               // (2816 in 8.8) right of the cell's left edge.
               spawnEffect(30, (objCol * 22 << 8) + 2816, (objRow + 1) * 22 << 8);
               spawnEffect(1, (objCol * 22 << 8) + 2816, (objRow + 1) * 22 << 8);
               GameCanvas.drawScrollColumns(objCol, objRow - 1, objRow + 1);
               if (GameState.lives > 99) {
                  GameState.lives = 99;
               }
            }

            return;
         // Touching this one ends the level through GameState.levelDone.
         case 4:
            if (overlaps(GameState.playerX - GameState.hitOffsetX, GameState.playerY, GameState.hitWidth, GameState.hitHeight, objCol * 22, (objRow + 1) * 22, 22, 22)) {
               objects[cell * 4 + 0] = -1;
               GameCanvas.hudVisible = true;
               spawnEffect(1, (objCol * 22 << 8) + 2816, (objRow + 1) * 22 << 8);
               GameState.levelDone = true;
               GameCanvas.drawScrollColumns(objCol, objRow - 1, objRow + 1);
            }

            return;
         // Scores 5; its box sits one row lower than the other pickups, with its bottom at the
         // next cell's bottom.
         case 5:
            if (overlaps(GameState.playerX - GameState.hitOffsetX, GameState.playerY, GameState.hitWidth, GameState.hitHeight, objCol * 22, (objRow + 2) * 22, 22, 22)) {
               objects[cell * 4 + 0] = -1;
               awardScore(5, (objCol * 22 << 8) + 2816, (objRow + 1) * 22 << 8);
               spawnEffect(1, (objCol * 22 << 8) + 2816, (objRow + 1) * 22 << 8);
               GameCanvas.drawScrollColumns(objCol, objRow - 1, objRow + 1);
            }

            return;
         // Byte 0 is a state: 0 untouched, 1 collected, 2 gone. The first touch reports the column
         // to GameState.pickUp with the level and scores 200. The box is the upper half of the
         // cell, 11 pixels tall.
         case 6:
            if (overlaps(GameState.playerX - GameState.hitOffsetX, GameState.playerY, GameState.hitWidth, GameState.hitHeight, objCol * 22, (objRow + 1) * 22 - 11, 22, 11)) {
               if (tileData[dataIndex + 0] == 0) {
                  tileData[dataIndex + 0] = 1;
                  GameState.pickUp(GameCanvas.currentLevel, objCol);
                  awardScore(200, (objCol * 22 << 8) + 2816, (objRow + 1) * 22 << 8);
                  spawnEffect(1, (objCol * 22 << 8) + 2816, (objRow + 1) * 22 << 8);
                  GameCanvas.drawScrollColumns(objCol, objRow - 1, objRow + 1);
               }
            } else if (tileData[dataIndex + 0] == 1) {
               // After collection byte 1 counts updates in which the player is not touching it;
               // past 50 the record is removed and the state becomes 2.
               if ((tileData[dataIndex + 1] & 255) < 50) {
                  tileData[dataIndex + 1] = (byte)(tileData[dataIndex + 1] + 1);
               } else {
                  objects[cell * 4 + 0] = -1;
                  tileData[dataIndex + 0] = 2;
               }
            }

            return;
         // Object the player can stand on or move sideways within the range isOutOfBounds allows.
         // Its box is ladderWidth wide from worldX and ladderHeight tall, compared against top,
         // the bottom edge of its cell.
         case 7: {
            int top = objRow * 22 + 22;
            int worldX = (((tileData[dataIndex + 0] & 255) << 8) | (tileData[dataIndex + 1] & 255)) + (objCol * 22 << 8);
            int ladderLeft = worldX >> 8;
            if (Math.abs(GameState.playerX - (ladderLeft + (ladderWidth >> 1))) <= (ladderWidth >> 1) + GameState.hitOffsetX
               && Math.abs(GameState.playerY - top) <= ladderHeight) {
               // Player in the outer half of the height: when falling (playerState 1) near the
               // right edge, the player is put ladderHeight - 1 pixels above top with vertical
               // speed 0. grabbedIndex records the contact either way.
               if (Math.abs(GameState.playerY - top) >= ladderHeight >> 1) {
                  if (Math.abs(GameState.playerX - (ladderLeft + ladderWidth)) <= (ladderWidth >> 1) + GameState.hitOffsetX && GameState.playerState == 1) {
                     GameState.fixedPlayerY = top - ladderHeight + 1 << 8;
                     GameState.actionState = 3;
                     GameState.playerState = 2;
                     GameState.verticalSpeed = 0;
                  }

                  GameState.grabbedIndex = dataIndex;
               } else {
                  // Player in the inner half of the height: depending on the side of the centre
                  // and GameState.facingLeft, either the object follows fixedPlayerX with the
                  // player in playerState 7, or the player gets actionState 1 and playerState 4.
                  // With the matching key held, effect 2 appears when tickTime modulo 1000 is
                  // below 50.
                  int newWorldX = worldX;
                  if (GameState.playerX - (ladderLeft + (ladderWidth >> 1) + GameState.hitOffsetX) <= 0) {
                     if (!GameState.facingLeft) {
                        GameState.actionState = 1;
                        GameState.playerState = 4;
                     } else {
                        if (GameCanvas.keyFireHeld && GameCanvas.tickTime % 1000L < 50L) {
                           spawnEffect(2, GameState.playerX << 8, GameState.playerY << 8);
                        }

                        if (GameState.playerState != 7) {
                           GameState.playerState = 7;
                           GameState.fixedPlayerX = GameState.ladderX;
                        }

                        newWorldX = GameState.fixedPlayerX + (GameState.hitOffsetX << 8);
                        if (GameState.actionState != 4) {
                           GameState.animTimer = 0;
                           GameState.velocityX = 0;
                        }
                     }
                  } else if (!GameState.facingLeft) {
                     if (GameState.playerState != 7) {
                        GameState.playerState = 7;
                        GameState.fixedPlayerX = GameState.playerX << 8;
                     }

                     newWorldX = GameState.fixedPlayerX - ((ladderWidth - 1) << 8) - (GameState.hitOffsetX << 8);
                     if (GameCanvas.keyRightHeld && GameCanvas.tickTime % 1000L < 50L) {
                        spawnEffect(2, GameState.playerX << 8, GameState.playerY << 8);
                     }

                     if (GameState.actionState != 4) {
                        GameState.animTimer = 0;
                        GameState.velocityX = 0;
                     }
                  } else {
                     GameState.actionState = 1;
                     GameState.playerState = 4;
                  }

                  // If the new x would leave the allowed column range, the object stays and the
                  // player's fixed x is set against its right or left side instead.
                  if (!isOutOfBounds(dataIndex, newWorldX)) {
                     worldX = newWorldX;
                  } else {
                     GameState.fixedPlayerX = !GameState.facingLeft
                        ? worldX + (ladderWidth << 8) + (GameState.hitOffsetX << 8)
                        : worldX - (GameState.hitOffsetX << 8);
                  }

                  GameState.grabbedIndex = -1;
                  GameState.actionState = 4;
               }
            } else {
               GameState.grabbedIndex = -1;
               GameState.animTimer = 0;
            }

            // Column and x remainder are written directly, as for type 2; y never changes.
            objects[cell * 4 + 0] = (byte)((worldX >> 8) / 22);
            worldX = worldX - ((objects[cell * 4 + 0] & 255) * 22 << 8);
            tileData[dataIndex + 0] = (byte)((worldX & 65280) >> 8);
            tileData[dataIndex + 1] = (byte)(worldX & 255);
            return;
         }
         // Unless the player is invincible, grants the third mask flag and a 1500 invincibleTimer;
         // the object is removed either way.
         case 8:
            if (overlaps(GameState.playerX - GameState.hitOffsetX, GameState.playerY, GameState.hitWidth, GameState.hitHeight, objCol * 22, (objRow + 1) * 22, 22, 22)) {
               objects[cell * 4 + 0] = -1;
               if (!GameState.invincible) {
                  GameState.hasThirdMask = true;
                  GameState.invincibleTimer = 1500;
                  GameCanvas.hudVisible = true;
               }

               spawnEffect(1, (objCol * 22 << 8) + 2816, (objRow + 1) * 22 << 8);
               GameCanvas.drawScrollColumns(objCol, objRow, objRow + 1);
            }

            return;
         // Line object: a new attachment is looked for only while no line is active, the swing
         // advances every update, and only the active line moves the player.
         case 9:
            if (activeChaser == -1) {
               checkTrigger(dataIndex);
            }

            updateMotion(dataIndex);
            if (activeChaser == dataIndex) {
               updateChase(dataIndex);
            }

            return;
         // Accelerating shuttle: byte 10 holds the speed, raised by byte 11 each update and capped
         // at 254. A step is 10000 + speed * 5120 in the raised units, that value shifted right 8
         // in 8.8: speed 10 gives 61200, so 239, about 0.93 pixels. On arrival the target flips
         // and the speed drops to 0.
         case 10: {
            int targetX;
            int targetY;
            int speed;
            if (tileData[dataIndex + 8] == 0) {
               targetX = (tileData[dataIndex + 6] & 255) * 22 << 8;
               targetY = (tileData[dataIndex + 7] & 255) * 22 << 8;
            } else {
               targetX = (tileData[dataIndex + 4] & 255) * 22 << 8;
               targetY = (tileData[dataIndex + 5] & 255) * 22 << 8;
            }

            pos = readPosition(dataIndex, objCol, objRow);
            if ((speed = (tileData[dataIndex + 10] & 255) + (tileData[dataIndex + 11] & 255)) > 254) {
               speed = 254;
            }

            tileData[dataIndex + 10] = (byte)speed;
            step = moveAndCollide(pos[0] << 8, pos[1] << 8, targetX << 8, targetY << 8, 10000 + speed * 5120);
            step[0] >>= 8;
            step[1] >>= 8;
            pos[0] += step[0] * GameState.speedFactor >> 10;
            pos[1] += step[1] * GameState.speedFactor >> 10;
            if (Math.abs(targetX - pos[0]) <= 10000 + speed * 5120 >> 8
               && Math.abs(targetY - pos[1]) <= 10000 + speed * 5120 >> 8) {
               tileData[dataIndex + 8] = (byte)((tileData[dataIndex + 8] + 1) % 2);
               tileData[dataIndex + 10] = 0;
            }

            if (GameState.actionState == 2 && dataIndex == GameState.riderIndex) {
               GameState.fixedPlayerY = pos[1];
               GameState.fixedPlayerX = pos[0] + GameState.targetOffset;
               GameState.playerX = GameState.fixedPlayerX >> 8;
            }

            break;
         }
         // Circles the cell in bytes 4 and 5 at a 30-pixel radius. Byte 7 is the phase, advanced
         // by byte 8 scaled by speedFactor and reset to 0 at 180, and the angle is twice the
         // phase. Example: phase 45 is 90 degrees, so x is 30 pixels (7680) right of the centre
         // and y equals the centre's.
         case 11: {
            pos = new int[2];
            int phase;
            if ((phase = (tileData[dataIndex + 7] & 255) + ((tileData[dataIndex + 8] & 255) * GameState.speedFactor >> 10)) >= 180) {
               phase = 0;
            }

            tileData[dataIndex + 7] = (byte)phase;
            pos[0] = ((tileData[dataIndex + 4] & 255) * 22 << 8) + (sin(phase * 2) >> 8) * 30;
            pos[1] = ((tileData[dataIndex + 5] & 255) * 22 << 8) + (cos(phase * 2) >> 8) * 30;
            if (GameState.actionState == 2 && dataIndex == GameState.riderIndex) {
               GameState.fixedPlayerY = pos[1];
               GameState.fixedPlayerX = pos[0] + GameState.targetOffset;
               GameState.playerX = GameState.fixedPlayerX >> 8;
            }

            break;
         }
         // No contact test: while in the window, the signed bytes 0 and 1 push the player. Byte 0
         // is added to velocityX while its magnitude is under 1000, and byte 1 is taken from
         // verticalSpeed when actionState is 0 and that speed's magnitude exceeds 300. Every 800
         // of tickTime an effect starts at the view edge opposite the push: kind 8 drifting right
         // or kind 20 drifting left.
         case 12: {
            byte dx = tileData[dataIndex + 0];
            byte dy = tileData[dataIndex + 1];
            if (Math.abs(GameState.velocityX) < 1000) {
               GameState.velocityX += dx;
            }

            if (GameState.actionState == 0 && Math.abs(GameState.verticalSpeed) > 300) {
               GameState.verticalSpeed -= dy;
            }

            if (GameCanvas.tickTime % 800L < 50L) {
               spawnEffect(
                  dx > 0 ? 8 : 20,
                  (dx > 0 ? GameState.playerX - (GameCanvas.viewWidth + 10 >> 1) : GameState.playerX + (GameCanvas.viewWidth + 10 >> 1)) << 8,
                  objRow * 22 << 8
               );
               return;
            }

            return;
         }
         // Hopper. Byte 4 stores the vertical velocity divided by 32; 4000 >> 5 is 125, which fits
         // the signed byte. Resting exactly on the 44800 line (175 pixels), byte 5 counts updates
         // up to byte 7, then it launches at -(byte 6 * 16), at most 4000 upward, with dust effect
         // 0. In the air gravity adds GameState.velocity - 150 per update until it lands on the
         // line again.
         case 13: {
            int velocity = tileData[dataIndex + 4] << 5;
            pos = readPosition(dataIndex, objCol, objRow);
            if (pos[1] == 44800) {
               int counter;
               if ((counter = tileData[dataIndex + 5] & 255) >= (tileData[dataIndex + 7] & 255)) {
                  if ((velocity = -((tileData[dataIndex + 6] & 255) << 4)) < -4000) {
                     velocity = -4000;
                  }

                  counter = 0;
                  pos[1] = pos[1] + (velocity * GameState.speedFactor >> 10);
                  spawnEffect(0, pos[0] + 4864, 42240);
               } else {
                  counter++;
               }

               tileData[dataIndex + 5] = (byte)counter;
            } else {
               velocity += GameState.velocity - 150;
               pos[1] = pos[1] + (velocity * GameState.speedFactor >> 10);
               if (pos[1] >= 44800) {
                  pos[1] = 44800;
                  spawnEffect(0, pos[0] + 4864, 42240);
               }
            }

            if (velocity > 4000) {
               velocity = 4000;
            }

            tileData[dataIndex + 4] = (byte)(velocity >> 5);
            // The hit box is offset 9 pixels right and 4 down from the stored position and is 28
            // by 33.
            int[] box = new int[2];
            box[0] = (pos[0] >> 8) + 9;
            box[1] = (pos[1] >> 8) + 4;
            box[0] <<= 8;
            box[1] <<= 8;
            if (overlaps(box, type, cell, 28, 33)) {
               return;
            }

            break;
         }
         // Flyer that homes on the player at byte 9 * 100 in 8.8 per full step; while byte 8 is 0
         // it heads for cell (byte 6, byte 7), which is rewritten from GameState.tileX and
         // GameState.row minus the player's height in rows.
         case 14: {
            int maxDist = (tileData[dataIndex + 9] & 255) * 100 << 8;
            int targetX;
            int targetY;
            if (tileData[dataIndex + 8] == 0) {
               targetX = (tileData[dataIndex + 6] & 255) * 22 << 8;
               targetY = (tileData[dataIndex + 7] & 255) * 22 << 8;
            } else {
               targetX = (tileData[dataIndex + 4] & 255) * 22 << 8;
               targetY = (tileData[dataIndex + 5] & 255) * 22 << 8;
            }

            pos = readPosition(dataIndex, objCol, objRow);
            step = moveAndCollide(pos[0] << 8, pos[1] << 8, targetX << 8, targetY << 8, maxDist);
            step[0] >>= 8;
            step[1] >>= 8;
            pos[0] += step[0] * GameState.speedFactor >> 10;
            pos[1] += step[1] * GameState.speedFactor >> 10;
            // Bob of up to 512 in 8.8, 2 pixels, per nominal update, from cos of tickTime modulo
            // 360.
            pos[1] += (cos((int)(GameCanvas.tickTime % 360L)) >> 7) * GameState.speedFactor >> 10;
            if (pos[1] < 0) {
               pos[1] = 0;
            }

            if (pos[0] < 0) {
               pos[0] = 0;
            }

            // Reaching the 175-pixel floor clamps it and retargets the player.
            if (pos[1] > 44800) {
               pos[1] = 44800;
               tileData[dataIndex + 6] = (byte)GameState.tileX;
               tileData[dataIndex + 7] = (byte)(GameState.row - GameState.hitHeight / 22);
            }

            // Retargets the player, with byte 8 back to 0, when the player is over 120 pixels away
            // on either axis or when both step parts are below half a full step, as happens when
            // it closes on the target.
            if (Math.abs((pos[0] >> 8) - GameState.playerX) > 120
               || Math.abs((pos[1] >> 8) - GameState.playerY) > 120
               || Math.abs(step[0]) < maxDist >> 9 && Math.abs(step[1]) < maxDist >> 9) {
               tileData[dataIndex + 8] = 0;
               tileData[dataIndex + 6] = (byte)GameState.tileX;
               tileData[dataIndex + 7] = (byte)(GameState.row - GameState.hitHeight / 22);
            }

            if (overlaps(pos, type, cell, 33, 38)) {
               return;
            }

            break;
         }
         // Patrols between cells (byte 6, byte 7) and (byte 4, byte 5) with a 38 by 38 box at byte
         // 9 * 100 in 8.8 per full step, turning within one step of the target.
         case 15: {
            int maxDist = (tileData[dataIndex + 9] & 255) * 100 << 8;
            int targetX;
            int targetY;
            if (tileData[dataIndex + 8] == 0) {
               targetX = (tileData[dataIndex + 6] & 255) * 22 << 8;
               targetY = (tileData[dataIndex + 7] & 255) * 22 << 8;
            } else {
               targetX = (tileData[dataIndex + 4] & 255) * 22 << 8;
               targetY = (tileData[dataIndex + 5] & 255) * 22 << 8;
            }

            pos = readPosition(dataIndex, objCol, objRow);
            step = moveAndCollide(pos[0] << 8, pos[1] << 8, targetX << 8, targetY << 8, maxDist);
            step[0] >>= 8;
            step[1] >>= 8;
            pos[0] += step[0] * GameState.speedFactor >> 10;
            pos[1] += step[1] * GameState.speedFactor >> 10;
            if (Math.abs(pos[0] - targetX) <= maxDist >> 8 && Math.abs(pos[1] - targetY) <= maxDist >> 8) {
               tileData[dataIndex + 8] = (byte)((tileData[dataIndex + 8] + 1) % 2);
            }

            if (overlaps(pos, type, cell, 38, 38)) {
               return;
            }

            break;
         }
         // Same hop as type 13, but the floor is byte 9 rows down (byte 9 * 22 pixels, so 7 gives
         // 154) and no dust is spawned.
         case 16: {
            int velocity = tileData[dataIndex + 4] << 5;
            pos = readPosition(dataIndex, objCol, objRow);
            int endLimit = (tileData[dataIndex + 9] & 255) * 22;
            if (pos[1] == endLimit << 8) {
               int counter;
               if ((counter = tileData[dataIndex + 5] & 255) >= (tileData[dataIndex + 7] & 255)) {
                  if ((velocity = -((tileData[dataIndex + 6] & 255) << 4)) < -4000) {
                     velocity = -4000;
                  }

                  counter = 0;
                  pos[1] = pos[1] + (velocity * GameState.speedFactor >> 10);
               } else {
                  counter++;
               }

               tileData[dataIndex + 5] = (byte)counter;
            } else {
               velocity += GameState.velocity - 150;
               pos[1] = pos[1] + (velocity * GameState.speedFactor >> 10);
               if (pos[1] >= endLimit << 8) {
                  pos[1] = endLimit << 8;
               }
            }

            if (velocity > 4000) {
               velocity = 4000;
            }

            tileData[dataIndex + 4] = (byte)(velocity >> 5);
            if (overlaps(pos, type, cell, 38, 38)) {
               return;
            }

            break;
         }
         case 17: {
            int[] origin = new int[2];
            origin[0] = objCol * 22 << 8;
            origin[1] = (objRow + 1) * 22 << 8;
            int distance = tileData[dataIndex + 0] & 255;
            int shotHeight = tileData[dataIndex + 1] & 255;
            // distance is the shot's distance in pixels, and it grows by byte 6 per step. It resets
            // at the range taken from byte 2, and an idle counter (byte 4) waits for byte 5 before
            // the next shot. Subtypes 0..2 shoot left from the cell; subtypes 3..5 shoot right and
            // start 22 + frameOffset out.
            int range = (tileData[dataIndex + 2] & 255) * GameState.speedFactor >> 10;
            int subtype = tileData[dataIndex + 3] & 255;
            int counter = tileData[dataIndex + 4] & 255;
            int limit = tileData[dataIndex + 5] & 255;
            int increment = tileData[dataIndex + 6] & 255;
            // While a shot is out it advances and ends at the range; with no shot the idle counter
            // runs, and once it passes the limit a new shot starts at height 29 for subtypes 0 and
            // 3 and 18 for the others.
            if (distance > 0) {
               if ((distance = distance + (increment * GameState.speedFactor >> 10)) >= range) {
                  distance = 0;
               }
            } else if (counter > limit) {
               counter = 0;
               distance = 1;
               if (subtype >= 3) {
                  distance = 22 + frameOffset;
               }

               switch (subtype) {
                  case 0:
                  case 3:
                     shotHeight = 29;
                     break;
                  case 1:
                  case 4:
                     shotHeight = 18;
                     break;
                  case 2:
                  case 5:
                     shotHeight = 18;
                     break;
                  default:
               }

               tileData[dataIndex + 1] = (byte)shotHeight;
            } else {
               counter++;
            }

            // The shooter's own box is 11 by 45 at its cell; a hit that returns here leaves the
            // new distance and counter unsaved.
            if (overlaps(origin, type, cell, 11, 45)) {
               return;
            }

            tileData[dataIndex + 0] = (byte)distance;
            tileData[dataIndex + 4] = (byte)counter;
            int targetX;
            int targetY;
            // Shot box: x is the cell x minus the distance plus 22 for subtypes 0..2, or plus the
            // distance and 11 for 3..5; its bottom is shotHeight above the cell bottom, 5 more for
            // subtypes 0 and 3, and its size is tileSprite frame 4's.
            if (subtype < 3) {
               targetX = -distance + objCol * 22;
               targetY = 22;
            } else {
               targetX = distance + objCol * 22;
               targetY = 11;
            }

            int monsterX = targetX + targetY;
            int monsterY = (origin[1] >> 8) - shotHeight;
            if (subtype == 0 || subtype == 3) {
               monsterY -= 5;
            }

            // A distance of 0 is treated as no shot in flight.
            if (distance != 0
               && overlaps(
                  GameState.playerX, GameState.playerY, GameState.hitWidth, GameState.hitHeight, monsterX, monsterY, tileSprite.frameWidth(4), tileSprite.frameHeight(4)
               )) {
               // Unprotected, the player is hurt through setMotion(1). With the third mask, the
               // mask is spent for a 1500 invincibleTimer and the vertical speed grows by half.
               // With only a running invincibleTimer the shot does nothing.
               if (!GameState.hasThirdMask && GameState.invincibleTimer <= 0) {
                  GameState.setMotion(1);
                  return;
               }

               if (GameState.hasThirdMask) {
                  GameState.invincibleTimer = 1500;
                  GameState.hasThirdMask = false;
                  GameCanvas.hudVisible = true;
                  GameState.resetMotion();
                  GameState.verticalSpeed += GameState.verticalSpeed >> 1;
                  return;
               }
            }

            return;
         }
         // Walker between the columns in bytes 4 and 6 that can be armed: while byte 10 is nonzero
         // each full step is 128000 larger (500 in 8.8, about 2 pixels) and, when the player is
         // level with it, it heads for the end on the player's side.
         case 19: {
            int maxDist = (tileData[dataIndex + 9] & 255) * 100 << 8;
            if (tileData[dataIndex + 10] != 0) {
               maxDist += 128000;
            }

            pos = readPosition(dataIndex, objCol, objRow);
            if (tileData[dataIndex + 10] != 0
               && Math.abs(GameState.playerY - GameState.headOffset - (pos[1] >> 8)) < GameState.headOffset + 22) {
               // The player's side is judged against the object's x + 12, and the smaller of bytes
               // 4 and 6 is taken as the left end.
               if (GameState.playerX + GameState.hitOffsetX < (pos[0] >> 8) + 12) {
                  if ((tileData[dataIndex + 6] & 255) <= (tileData[dataIndex + 4] & 255)) {
                     tileData[dataIndex + 8] = 0;
                  } else {
                     tileData[dataIndex + 8] = 1;
                  }
               } else if ((tileData[dataIndex + 6] & 255) > (tileData[dataIndex + 4] & 255)) {
                  tileData[dataIndex + 8] = 0;
               } else {
                  tileData[dataIndex + 8] = 1;
               }
            }

            int targetX;
            int targetY;
            if (tileData[dataIndex + 8] == 0) {
               targetX = (tileData[dataIndex + 6] & 255) * 22 << 8;
               targetY = (tileData[dataIndex + 7] & 255) * 22 << 8;
               // When the target is the right end the goal moves 25 pixels left, the body width,
               // so the walker stops with its right edge at that column's left edge.
               if (tileData[dataIndex + 6] > tileData[dataIndex + 4]) {
                  targetX -= 25 << 8;
               }
            } else {
               targetX = (tileData[dataIndex + 4] & 255) * 22 << 8;
               targetY = (tileData[dataIndex + 5] & 255) * 22 << 8;
               if (tileData[dataIndex + 4] > tileData[dataIndex + 6]) {
                  targetX -= 25 << 8;
               }
            }

            step = moveAndCollide(pos[0] << 8, pos[1] << 8, targetX << 8, targetY << 8, maxDist);
            step[0] >>= 8;
            step[1] >>= 8;
            pos[0] += step[0] * GameState.speedFactor >> 10;
            pos[1] += step[1] * GameState.speedFactor >> 10;
            if (Math.abs(pos[0] - targetX) <= maxDist >> 8 && Math.abs(pos[1] - targetY) <= maxDist >> 8) {
               tileData[dataIndex + 8] = (byte)((tileData[dataIndex + 8] + 1) % 2);
               if (tileData[dataIndex + 10] != 0) {
                  tileData[dataIndex + 10] = 0;
               }
            }

            // Its stored y is one row above its feet, so 22 pixels are added for the hit test and
            // taken off again before writing.
            pos[1] += 22 << 8;
            lastObjectIndex = dataIndex;
            if (overlaps(pos, type, cell, 25, 45)) {
               pendingJump = false;
               return;
            }

            // A bounce from overlaps arms it: byte 10 becomes -6, read as 250, and the decrement
            // below runs once per update, reaching 0 after about 250 updates; the test for above
            // 250 turns the wrap from 0 to 255 back into 0.
            if (pendingJump) {
               tileData[dataIndex + 10] = -6;
            }

            pendingJump = false;
            tileData[dataIndex + 10] = (byte)((tileData[dataIndex + 10] & 255) - 1);
            if ((tileData[dataIndex + 10] & 255) > 250) {
               tileData[dataIndex + 10] = 0;
            }

            pos[1] -= 22 << 8;
            break;
         }
         // Falls in column byte 4 with speed (velocity / 2) * (byte 8 + 1), byte 8 growing to 150,
         // until it reaches the target row in byte 7; then it moves toward the target cell, and on
         // arrival starts over from y 0 in its column with byte 8 set to 10.
         case 20: {
            step = new int[2];
            int maxDist = (tileData[dataIndex + 9] & 255) * 100 << 8;
            pos = readPosition(dataIndex, objCol, objRow);
            int targetX = (tileData[dataIndex + 6] & 255) * 22 << 8;
            int targetY = (tileData[dataIndex + 7] & 255) * 22 << 8;
            if (pos[1] >= targetY) {
               pos[1] = targetY;
               step = moveAndCollide(pos[0] << 8, pos[1] << 8, targetX << 8, targetY << 8, maxDist);
               step[0] >>= 8;
               step[1] >>= 8;
            } else {
               if ((tileData[dataIndex + 8] & 255) < 150) {
                  tileData[dataIndex + 8] = (byte)((tileData[dataIndex + 8] & 255) + 1);
               }

               step[1] = (GameState.velocity >> 1) * (tileData[dataIndex + 8] & 255) + (GameState.velocity >> 1);
               pos[0] = (tileData[dataIndex + 4] & 255) * 22 << 8;
            }

            pos[0] += step[0] * GameState.speedFactor >> 10;
            pos[1] += step[1] * GameState.speedFactor >> 10;
            if (Math.abs(pos[0] - targetX) <= maxDist >> 8 && Math.abs(pos[1] - targetY) <= maxDist >> 8) {
               pos[1] = 0;
               tileData[dataIndex + 8] = 10;
               pos[0] = (tileData[dataIndex + 4] & 255) * 22 << 8;
            }

            pos[1] += 22 << 8;
            if (overlaps(pos, type, cell, monsterSpan, monsterBase)) {
               return;
            }

            pos[1] -= 22 << 8;
            break;
         }
         case 21: {
            // The sink starts while the player rides, or once it has begun, and counts up to byte
            // 7 * 2. It then drops by 1900 per nominal step toward GameCanvas.viewHeight - 10. After
            // 100 more updates it returns to the row in byte 5.
            int maxDepth = (tileData[dataIndex + 7] & 255) * 2;
            pos = readPosition(dataIndex, objCol, objRow);
            if ((GameState.riderIndex == dataIndex && GameState.actionState == 2 || (tileData[dataIndex + 6] & 255) > 0)
               && (tileData[dataIndex + 6] & 255) < maxDepth) {
               tileData[dataIndex + 6] = (byte)((tileData[dataIndex + 6] & 255) + 1);
            }

            if ((tileData[dataIndex + 6] & 255) >= maxDepth) {
               // Once it reaches 10 pixels above the view bottom, or is already at 0, y becomes 0,
               // the parked position findTouchedObject ignores.
               if (pos[1] < GameCanvas.viewHeight - 10 << 8 && pos[1] != 0) {
                  pos[1] += 1900 * GameState.speedFactor >> 10;
               } else {
                  pos[1] = 0;
               }

               tileData[dataIndex + 8] = (byte)((tileData[dataIndex + 8] & 255) + 1);
            }

            if ((tileData[dataIndex + 8] & 255) >= 100) {
               tileData[dataIndex + 6] = 0;
               tileData[dataIndex + 8] = 0;
               pos[1] = (tileData[dataIndex + 5] & 255) * 22 << 8;
            }

            if (pos[1] > GameCanvas.viewHeight << 8) {
               pos[1] = GameCanvas.viewHeight << 8;
            }

            break;
         }
         case 22:
            // Runs only once per level: the dialog shows only when GameState.unlockedLevel has not
            // passed this level and the player stands within 13 pixels of the cell centre, on one
            // of the two rows below it. The text index is 45 plus byte 0.
            if (GameState.unlockedLevel > GameCanvas.currentLevel || Math.abs(GameState.playerX - (objCol * 22 + 11)) > 13) {
               return;
            }

            if (GameState.row != objRow + 1 && GameState.row != objRow + 2) {
               return;
            }

            // The record is removed before the dialog so it cannot run again; after the showDialog
            // call the GameCanvas input and render flags are reset and the HUD is shown.
            objects[cell * 4 + 0] = -1;
            GameCanvas.font.setStyle(0);
            DialogScreen.showDialog(
               0, 3, GameCanvas.langStrings[45 + tileData[dataIndex + 0]].toCharArray(), null, GameCanvas.font, GameCanvas.instance, 1
            );
            GameCanvas.clearFlags();
            GameCanvas.skipRender = false;
            GameCanvas.keyPressedFlag = false;
            GameCanvas.hudVisible = true;
            return;
         // Pressed means any y offset other than 0: touching its box (the size of tileSprite frame
         // 7) adds 1/256 pixel to y and sets GameState.startFixedX to its cell x. A pressed one
         // feeds waitTimer and writes its position; an unpressed one returns without writing.
         case 23:
            pos = readPosition(dataIndex, objCol, objRow);
            if (overlaps(
               GameState.playerX - GameState.hitOffsetX, GameState.playerY, GameState.hitWidth, GameState.hitHeight, objCol * 22, (objRow + 1) * 22, tileSprite.frameWidth(7), tileSprite.frameHeight(7)
            )) {
               pos[1]++;
               GameState.startFixedX = objCol * 22 << 8;
            }

            if (pos[1] != objRow * 22 << 8) {
               waitTimer += 50;
               if (waitTimer > 2000) {
                  pos[1] = objRow * 22 << 8;
                  waitTimer = 0;
               }

               break;
            }

            return;
         case 24:
            return;
         // Invincibility pickup with a 10000 invincibleTimer; a held third mask is dropped and
         // thirdMaskSpent is set.
         case 25:
            if (overlaps(GameState.playerX - GameState.hitOffsetX, GameState.playerY, GameState.hitWidth, GameState.hitHeight, objCol * 22, (objRow + 1) * 22, 22, 22)) {
               objects[cell * 4 + 0] = -1;
               GameState.invincible = true;
               if (GameState.hasThirdMask) {
                  GameState.thirdMaskSpent = true;
                  GameState.hasThirdMask = false;
               }

               GameState.invincibleTimer = 10000;
               spawnEffect(1, (objCol * 22 << 8) + 2816, (objRow + 1) * 22 << 8);
               GameCanvas.drawScrollColumns(objCol, objRow, objRow + 1);
            }

            return;
         case 26:
            if (overlaps(GameState.playerX - GameState.hitOffsetX, GameState.playerY, GameState.hitWidth, GameState.hitHeight, objCol * 22, (objRow + 1) * 22, 22, 22)) {
               objects[cell * 4 + 0] = -1;
               GameState.hasSecondMask = true;
               spawnEffect(1, (objCol * 22 << 8) + 2816, (objRow + 1) * 22 << 8);
               GameCanvas.drawScrollColumns(objCol, objRow - 1, objRow + 1);
               GameCanvas.hudVisible = true;
            }

            return;
         // Besides setting hasFirstMask, finds the first tilesetIds entry equal to 4 (the last
         // index if none matches) and turns every zero in that tileset's tileOffsets entries, from
         // tileStart plus 1 up to the length of tilesetTable[4], into 5.
         case 27:
            if (overlaps(GameState.playerX - GameState.hitOffsetX, GameState.playerY, GameState.hitWidth, GameState.hitHeight, objCol * 22, (objRow + 1) * 22, 22, 22)) {
               objects[cell * 4 + 0] = -1;
               GameState.hasFirstMask = true;
               int found = 0;
               int index = 0;

               for (boolean matched = false; !matched && index < GameCanvas.tilesetIds.length; index++) {
                  found = index;
                  matched = GameCanvas.tilesetIds[index] == 4;
               }

               for (int j = 1; j < GameCanvas.tilesetTable[4].length; j++) {
                  if (GameCanvas.tileOffsets[GameCanvas.tileStart[found] + j] == 0) {
                     GameCanvas.tileOffsets[GameCanvas.tileStart[found] + j] = 5;
                  }
               }

               spawnEffect(1, (objCol * 22 << 8) + 2816, (objRow + 1) * 22 << 8);
               GameCanvas.drawScrollColumns(objCol, objRow - 1, objRow + 1);
            }

            return;
         // Walks like type 2, but at an end it turns only when the player is within 30 pixels.
         // Otherwise byte 7 counts up, and paintObject hides it while byte 7 is nonzero; turning
         // clears byte 7.
         case 28: {
            int targetColumn;
            if (tileData[dataIndex + 4] == 0) {
               targetColumn = tileData[dataIndex + 2] & 255;
            } else {
               targetColumn = tileData[dataIndex + 3] & 255;
            }

            int targetX = targetColumn * 22 << 8;
            int startX = ((tileData[dataIndex + 0] & 255) << 8) | (tileData[dataIndex + 1] & 255);
            startX += objCol * 22 << 8;
            int moveSpeed = targetX - startX >= 0 ? (tileData[dataIndex + 8] & 255) * 100 : -((tileData[dataIndex + 8] & 255) * 100);
            int newX = startX + (moveSpeed * GameState.speedFactor >> 10);
            if (moveSpeed > 0 && targetX - newX <= 0 || moveSpeed < 0 && targetX - newX >= 0) {
               if (Math.abs((newX >> 8) - GameState.playerX) <= 30) {
                  tileData[dataIndex + 7] = 0;
                  tileData[dataIndex + 4] = (byte)((tileData[dataIndex + 4] + 1) % 2);
               } else {
                  tileData[dataIndex + 7] = (byte)((tileData[dataIndex + 7] & 255) + 1);
               }
            }

            tmpPoint[0] = newX;
            tmpPoint[1] = (objRow + 1) * 22 << 8;
            if (overlaps(tmpPoint, type, cell, 25, 45)) {
               return;
            }

            objects[cell * 4 + 0] = (byte)((newX >> 8) / 22);
            newX = newX - ((objects[cell * 4 + 0] & 255) * 22 << 8);
            tileData[dataIndex + 0] = (byte)((newX & 65280) >> 8);
            tileData[dataIndex + 1] = (byte)(newX & 255);
            return;
         }
         // Homes like type 14, and on arrival checks a box enlarged by byte 10 pixels on every
         // side. Covering the player starts byte 12 counting one per update; when it equals byte
         // 11 the object turns into a falling enemy with effect 5 and the projectile is cancelled.
         // Missing the player clears byte 12, flips the target and retargets the player.
         case 29: {
            int targetX;
            int targetY;
            int maxDist = (tileData[dataIndex + 9] & 255) * 100 << 8;
            if (tileData[dataIndex + 8] == 0) {
               targetX = (tileData[dataIndex + 6] & 255) * 22 << 8;
               targetY = (tileData[dataIndex + 7] & 255) * 22 << 8;
            } else {
               targetX = (tileData[dataIndex + 4] & 255) * 22 << 8;
               targetY = (tileData[dataIndex + 5] & 255) * 22 << 8;
            }

            pos = readPosition(dataIndex, objCol, objRow);
            step = moveAndCollide(pos[0] << 8, pos[1] << 8, targetX << 8, targetY << 8, maxDist);
            step[0] >>= 8;
            step[1] >>= 8;
            pos[0] += step[0] * GameState.speedFactor >> 10;
            pos[1] += step[1] * GameState.speedFactor >> 10;
            pos[1] += (cos((int)(GameCanvas.tickTime % 360L)) >> 7) * GameState.speedFactor >> 10;
            if (pos[1] < 0) {
               pos[1] = 0;
            }

            if (pos[0] < 0) {
               pos[0] = 0;
            }

            if (pos[1] > 44800) {
               pos[1] = 44800;
               tileData[dataIndex + 6] = (byte)GameState.tileX;
               tileData[dataIndex + 7] = (byte)(GameState.row - GameState.hitHeight / 22);
            }

            if (tileData[dataIndex + 12] > 0) {
               int[] box = new int[2];
               box[0] = pos[0] - (tileData[dataIndex + 10] << 8);
               box[1] = pos[1];
               if (tileData[dataIndex + 12] == tileData[dataIndex + 11]) {
                  if (overlaps(box, type, cell, 33 + tileData[dataIndex + 10] * 2, 38 + tileData[dataIndex + 10] * 2)) {
                     spawnWithOffset(type, 5, pos[0], pos[1]);
                     addEnemy(pos[0], pos[1], type, cell);
                     projectileX = -1;
                     return;
                  } else {
                     spawnWithOffset(type, 5, pos[0], pos[1]);
                     addEnemy(pos[0], pos[1], type, cell);
                     projectileX = -1;
                     return;
                  }
               } else {
                  tileData[dataIndex + 12] = (byte)((tileData[dataIndex + 12] & 255) + 1);
               }
            } else if (Math.abs(pos[0] - targetX) <= maxDist >> 8 && Math.abs(pos[1] - targetY) <= maxDist >> 8) {
               if (overlaps(
                  (pos[0] >> 8) - tileData[dataIndex + 10],
                  (pos[1] >> 8) + tileData[dataIndex + 10],
                  33 + tileData[dataIndex + 10] * 2,
                  38 + tileData[dataIndex + 10] * 2,
                  GameState.playerX - GameState.hitOffsetX,
                  GameState.playerY,
                  GameState.hitWidth,
                  GameState.hitHeight
               )) {
                  tileData[dataIndex + 12] = (byte)((tileData[dataIndex + 12] & 255) + 1);
               } else {
                  tileData[dataIndex + 12] = 0;
                  tileData[dataIndex + 8] = (byte)((tileData[dataIndex + 8] + 1) % 2);
                  tileData[dataIndex + 6] = (byte)GameState.tileX;
                  tileData[dataIndex + 7] = (byte)(GameState.row - GameState.hitHeight / 22);
               }
            }

            if (overlaps(pos, type, cell, 33, 38)) {
               return;
            }

            break;
         }
         default:
            return;
      }

      writePosition(cell, dataIndex, pos, indexHigh);
   }

   /**
    * Resolves contact between one object box (left x and bottom y in 8.8, spanW by spanH pixels)
    * and the player or projectile. Outcomes: 1 hurts the player, 2 projectile kill, 3 stomp kill,
    * 4 bounce off a type-19 object, 5 hurt absorbed by protection, 6 kill by an invincible player.
    * Returns true, telling the caller to stop its step, for 1, 2, 3 and 6.
    */
   private static boolean overlaps(int[] pos, int type, int cell, int spanW, int spanH) {
      int hit = 0;
      // Player contact needs overlapping boxes, a playerState other than 6, and an object not
      // resting exactly on the 44800 line.
      if (overlaps(GameState.playerX - GameState.hitOffsetX, GameState.playerY, GameState.hitWidth, GameState.hitHeight, pos[0] >> 8, pos[1] >> 8, spanW, spanH)
         && GameState.playerState != 6
         && pos[1] != 44800) {
         // A landing is a falling player (state 1) whose lowest 15 pixels meet the object's top 15
         // pixels; any other touch hurts.
         if (GameState.playerState == 1
            && overlaps(GameState.playerX - GameState.hitOffsetX, GameState.playerY, GameState.hitWidth, 15, pos[0] >> 8, (pos[1] >> 8) - (spanH - 15), spanW, 15)) {
            // landed on top of the object
            switch (type) {
               case 13:
                  hit = 3;
                  break;
               case 19:
                  // An armed type-19 object hurts even a landing player: unprotected gives 1, a
                  // held third mask is spent for a bounce, and an invincibleTimer alone gives no
                  // outcome.
                  if (tileData[lastObjectIndex + 10] != 0) {
                     if (!GameState.hasThirdMask && GameState.invincibleTimer <= 0) {
                        hit = 1;
                        break;
                     }

                     if (GameState.hasThirdMask) {
                        GameState.invincibleTimer = 1500;
                        GameState.hasThirdMask = false;
                        GameCanvas.hudVisible = true;
                        hit = 4;
                     }
                     break;
                  }

                  pendingJump = true;
                  hit = 4;
                  break;
               case 20:
                  hit = 1;
                  break;
               default:
                  hit = 3;
                  break;
            }
         } else {
            hit = 1;
         }

         // Invincibility turns any touch into a kill.
         if (GameState.invincible) {
            hit = 6;
         }
      }

      // A projectile touching the box replaces the player outcome with a kill, except that types
      // 19 and 20 absorb the projectile with effect 1 and keep the player outcome.
      if (projectileX >= 0
         && overlaps(projectileX >> 8, projectileY >> 8, frameOffset, wingOffset, pos[0] >> 8, pos[1] >> 8, spanW, spanH)) {
         if (type != 19 && type != 20) {
            hit = 2;
         } else {
            spawnEffect(1, projectileX, projectileY);
            projectileX = -1;
         }
      }

      // Protection turns a hurt into outcome 5; a held third mask is spent for a 1500
      // invincibleTimer, otherwise the running timer covers it.
      if (hit == 1 && (GameState.hasThirdMask || GameState.invincibleTimer > 0)) {
         if (GameState.hasThirdMask) {
            GameState.invincibleTimer = 1500;
            GameState.hasThirdMask = false;
            GameCanvas.hudVisible = true;
         }

         hit = 5;
      }

      if (hit == 2 || hit == 3 || hit == 6) {
         GameState.moved = true;
         // Kills within 3000 of the previous one raise the streak, others restart it at 0.
         // Example: kills 1000 apart score 5, 10, 25, then 50 from the fourth on. The popup
         // appears 22 pixels (5632) above the box bottom.
         hitStreak = GameCanvas.tickTime - lastHitTime < 3000L ? hitStreak + 1 : 0;
         lastHitTime = GameCanvas.tickTime;
         int award = hitStreak > 2 ? 50 : (hitStreak > 1 ? 25 : (hitStreak > 0 ? 10 : 5));
         awardScore(award, pos[0], pos[1] - 5632);
      }

      switch (hit) {
         case 1:
            GameState.setMotion(0);
            return true;
         case 2:
            spawnWithOffset(type, 5, pos[0], pos[1]);
            addEnemy(pos[0], pos[1], type, cell);
            projectileX = -1;
            return true;
         case 3:
            addEnemy(pos[0], pos[1], type, cell);
            // A stomp puts the player at GameState.floorY - 1 and resets motion.
            GameState.playerY = GameState.floorY - 1;
            GameState.fixedPlayerY = GameState.playerY << 8;
            GameState.resetMotion();
            return true;
         case 4:
            GameState.resetMotion();
            GameState.verticalSpeed += GameState.verticalSpeed >> 4;
            // A bounce puts the player's y one pixel above the object's top, the box bottom minus
            // spanH, adds a sixteenth to vertical speed, and returns false so the caller keeps
            // moving the object. Example: bottom 154 and spanH 45 give 108.
            GameState.fixedPlayerY = (pos[1] >> 8) - spanH - 1 << 8;
            break;
         case 6:
            addEnemy(pos[0], pos[1], type, cell);
            return true;
         default:
            break;
      }

      return false;
   }

   /**
    * Starts an effect at the centre of the box for the object's type: x plus half the width, y
    * minus half the height, since y is the box bottom. Example: type 13 is 38 by 38, so the effect
    * is 19 pixels right and 19 up. Types without a case use the corner itself.
    */
   private static void spawnWithOffset(int type, int kind, int x, int y) {
      int useW = 0;
      int useH = 0;
      switch (type) {
         case 1:
         case 2:
         case 28:
            useW = 25;
            useH = 45;
            break;
         case 13:
            useW = 38;
            useH = 38;
            break;
         case 14:
         case 29:
            useW = 33;
            useH = 38;
            break;
         case 15:
            useW = 38;
            useH = 38;
            break;
         case 16:
            useW = 38;
            useH = 38;
            break;
         case 17:
            useW = 22;
            useH = 45;
            break;
         case 19:
            useW = 25;
            useH = 45;
            break;
         default:
      }

      spawnEffect(kind, x + (useW / 2 << 8), y - (useH / 2 << 8));
   }

   /**
    * Boxes are given by left x, bottom y, width and height, so each spans y - h to y. Edges that
    * only touch count as overlapping, and the test is symmetric, so argument order does not
    * matter.
    */
   private static boolean overlaps(int x0, int y0, int w0, int h0, int x1, int y1, int w1, int h1) {
      return x0 + w0 < x1 || x1 + w1 < x0 ? false : !(y0 < y1 - h1) && !(y1 < y0 - h0);
   }

   /**
    * Tests an 8.8 x against the columns in bytes 2 and 3, the larger being the right end: it is
    * out when the pixel x passes the right end's column * 22 + 22 - ladderWidth, or when its
    * column is left of the smaller byte. Example: bytes 3 and 8 with ladderWidth 22 allow pixel x
    * from 66 to 176.
    */
   private static boolean isOutOfBounds(int dataIndex, int y) {
      if ((tileData[dataIndex + 2] & 255) > (tileData[dataIndex + 3] & 255)) {
         if (y >> 8 > ((tileData[dataIndex + 2] & 255) * 22 - ladderWidth + 22)) {
            return true;
         }

         if (y / 22 >> 8 < (tileData[dataIndex + 3] & 255)) {
            return true;
         }
      } else {
         if (y >> 8 > ((tileData[dataIndex + 3] & 255) * 22 - ladderWidth + 22)) {
            return true;
         }

         if (y / 22 >> 8 < (tileData[dataIndex + 2] & 255)) {
            return true;
         }
      }

      return false;
   }

   /**
    * Draws one record. World-space types convert with x - scrollX + leftMargin and y + viewY;
    * types 3, 4 and 5 use cell-relative coordinates. Types 12 and 24, and types without a case,
    * draw nothing.
    */
   private static void paintObject(Graphics graphics, int cell) {
      int objCol = objects[cell * 4 + 0] & 255;
      int packed = objects[cell * 4 + 1] & 255;
      int indexHigh = packed & 31;
      int objRow = packed >>> 5;
      int type = objects[cell * 4 + 2] & 255;
      int dataIndex = (objects[cell * 4 + 3] & 255) | indexHigh << 8;
      switch (type) {
         case 0:
         case 10:
         case 11: {
            int worldX = (((tileData[dataIndex + 0] & 255) << 8) | (tileData[dataIndex + 1] & 255))
               + (objCol * 22 << 8);
            int worldY = (((tileData[dataIndex + 2] & 255) << 8) | (tileData[dataIndex + 3] & 255))
               + (objRow * 22 << 8);
            // Byte 9 is the platform span: span 2 draws frame 0 above and frame 2 below in two
            // 22-pixel columns, the right column with flip value 1; any other span draws frame 0,
            // frame 1 11 pixels in, and frame 0 with flip value 1 66 pixels in.
            switch (tileData[dataIndex + 9] & 255) {
               case 2:
                  itemSprite.draw(
                     graphics,
                     itemFrameBase + 0,
                     (worldX >> 8) - GameCanvas.scrollX + GameCanvas.leftMargin,
                     (worldY >> 8) + GameCanvas.viewY - 22,
                     (byte)0
                  );
                  itemSprite.draw(
                     graphics,
                     itemFrameBase + 0,
                     (worldX >> 8) - GameCanvas.scrollX + GameCanvas.leftMargin + 22,
                     (worldY >> 8) + GameCanvas.viewY - 22,
                     (byte)1
                  );
                  itemSprite.draw(
                     graphics, itemFrameBase + 2, (worldX >> 8) - GameCanvas.scrollX + GameCanvas.leftMargin, (worldY >> 8) + GameCanvas.viewY, (byte)0
                  );
                  itemSprite.draw(
                     graphics,
                     itemFrameBase + 2,
                     (worldX >> 8) - GameCanvas.scrollX + GameCanvas.leftMargin + 22,
                     (worldY >> 8) + GameCanvas.viewY,
                     (byte)1
                  );
                  break;
               default:
                  itemSprite.draw(
                     graphics, itemFrameBase + 0, (worldX >> 8) - GameCanvas.scrollX + GameCanvas.leftMargin, (worldY >> 8) + GameCanvas.viewY, (byte)0
                  );
                  itemSprite.draw(
                     graphics, itemFrameBase + 1, (worldX >> 8) - GameCanvas.scrollX + GameCanvas.leftMargin + 11, (worldY >> 8) + GameCanvas.viewY, (byte)0
                  );
                  itemSprite.draw(
                     graphics, itemFrameBase + 0, (worldX >> 8) - GameCanvas.scrollX + 22 + 44 + GameCanvas.leftMargin, (worldY >> 8) + GameCanvas.viewY, (byte)1
                  );
            }

            return;
         }
         case 1:
            blueMonsterSprite.draw(
               graphics,
               3,
               GameCanvas.tickTime,
               objCol * 22 - GameCanvas.scrollX + GameCanvas.leftMargin,
               (objRow + 1) * 22 + GameCanvas.viewY,
               (byte)0
            );
            return;
         case 2: {
            int shiftX = 0;
            int startX = ((tileData[dataIndex + 0] & 255) << 8) | (tileData[dataIndex + 1] & 255);
            startX += objCol * 22 << 8;
            int startY = (objRow + 1) * 22;
            int targetColumn;
            if (tileData[dataIndex + 4] == 0) {
               targetColumn = tileData[dataIndex + 2] & 255;
            } else {
               targetColumn = tileData[dataIndex + 3] & 255;
            }

            int targetX = targetColumn * 22 << 8;
            byte flip;
            // Faces its target; when walking toward a larger x the sprite gets flip value 1 and is
            // drawn 25 pixels further right, the box width.
            if (targetX > startX) {
               flip = 1;
               shiftX = -25;
            } else {
               flip = 0;
            }

            blueMonsterSprite.setSequence(0);
            blueMonsterSprite.draw(
               graphics,
               1,
               GameCanvas.tickTime,
               (startX >> 8) - GameCanvas.scrollX - shiftX + GameCanvas.leftMargin,
               startY + GameCanvas.viewY,
               flip
            );
            return;
         }
         case 3:
            tileSprite.draw(
               graphics, 0, (objCol - GameCanvas.panOffsetValue) * 22 + rowOffset, objRow * 22, (byte)0
            );
            return;
         case 4:
            pickupSprite.draw(
               graphics, 6, (objCol - GameCanvas.panOffsetValue) * 22 + rowOffset, objRow * 22, (byte)0
            );
            return;
         case 5:
            tileSprite.draw(
               graphics, 3, (objCol - GameCanvas.panOffsetValue) * 22 + rowOffset, (objRow + 1) * 22, (byte)0
            );
            return;
         case 6:
            // States 0 and 1 draw frames 0 and 1; state 2 draws nothing.
            if (tileData[dataIndex + 0] == 0) {
               flowerSprite.draw(
                  graphics,
                  0,
                  GameCanvas.tickTime,
                  objCol * 22 - GameCanvas.scrollX + GameCanvas.leftMargin,
                  (objRow + 1) * 22 + GameCanvas.viewY,
                  (byte)0
               );
            } else if (tileData[dataIndex + 0] == 1) {
               flowerSprite.draw(
                  graphics,
                  1,
                  GameCanvas.tickTime,
                  objCol * 22 - GameCanvas.scrollX + GameCanvas.leftMargin,
                  (objRow + 1) * 22 + GameCanvas.viewY,
                  (byte)0
               );
            }

            return;
         case 8:
            pickupSprite.draw(
               graphics, 4, objCol * 22 - GameCanvas.scrollX + GameCanvas.leftMargin, objRow * 22 + GameCanvas.viewY, (byte)0
            );
            return;
         case 9:
            graphics.setColor(0);
            paintAimLine(dataIndex, graphics);
            return;
         case 12:
            return;
         case 13: {
            int[] sample = readPosition(dataIndex, objCol, objRow);
            int sequence = 0;
            byte wingState = tileData[dataIndex + 4];
            long timing = GameCanvas.tickTime;
            // The second draw argument becomes 1 within 44 pixels of the player horizontally, or
            // when the stored velocity byte is 25 or more. With that byte between -24 and 24 a
            // fixed time taken from it replaces tickTime: 10 gives 350 and -10 gives 150.
            if (Math.abs((sample[0] >> 8) - GameState.playerX) < 44) {
               sequence = 1;
            }

            if (Math.abs(wingState) < 25) {
               timing = 500L - (wingState > 0 ? (25 - wingState) * 10 : -wingState * 10 + 250);
            } else if (wingState > 0) {
               sequence = 1;
            }

            // The clip is shortened 16 pixels at the bottom while drawing and restored afterwards,
            // and a hopper resting on the 44800 line is not drawn.
            graphics.setClip(
               GameCanvas.leftMargin,
               GameCanvas.clipY,
               GameCanvas.viewWidth,
               GameCanvas.viewHeight - (-GameCanvas.viewY + GameCanvas.clipY) - 16
            );
            if (sample[1] != 44800) {
               flyMonsterSprite.setSequence(1);
               flyMonsterSprite.draw(
                  graphics,
                  sequence,
                  timing,
                  (sample[0] >> 8) - GameCanvas.scrollX + GameCanvas.leftMargin,
                  (sample[1] >> 8) + GameCanvas.viewY,
                  (byte)0
               );
            }

            graphics.setClip(GameCanvas.leftMargin, GameCanvas.clipY, GameCanvas.viewWidth, GameCanvas.viewHeight - (-GameCanvas.viewY + GameCanvas.clipY));
            return;
         }
         case 14: {
            byte flip;
            int pivotX = 0;
            int[] pos = readPosition(dataIndex, objCol, objRow);
            // Gets flip value 1 and a 33-pixel shift unless the target column's x plus hitOffsetX
            // plus 33 lies left of it; type 29 uses the same test.
            if ((tileData[dataIndex + 6] & 255) * 22 + GameState.hitOffsetX + 33 < pos[0] >> 8) {
               flip = 0;
            } else {
               flip = 1;
               pivotX = 33;
            }

            flyMonsterSprite.setSequence(0);
            flyMonsterSprite.draw(
               graphics,
               2,
               GameCanvas.tickTime,
               (pos[0] >> 8) - GameCanvas.scrollX + pivotX + GameCanvas.leftMargin,
               (pos[1] >> 8) + GameCanvas.viewY,
               flip
            );
            return;
         }
         case 15: {
            byte flip;
            int pivotX = 0;
            int[] pos = readPosition(dataIndex, objCol, objRow);
            int targetX;
            if (tileData[dataIndex + 8] == 0) {
               targetX = (tileData[dataIndex + 6] & 255) * 22 << 8;
            } else {
               targetX = (tileData[dataIndex + 4] & 255) * 22 << 8;
            }

            // Faces its current target; the flipped sprite shifts 38 pixels, the box width.
            if (targetX < pos[0]) {
               flip = 0;
            } else {
               flip = 1;
               pivotX = 38;
            }

            flyMonsterSprite.setSequence(0);
            flyMonsterSprite.draw(
               graphics,
               2,
               GameCanvas.tickTime,
               (pos[0] >> 8) - GameCanvas.scrollX + pivotX + GameCanvas.leftMargin,
               (pos[1] >> 8) + GameCanvas.viewY,
               flip
            );
            return;
         }
         case 16: {
            int[] pos = readPosition(dataIndex, objCol, objRow);
            long flashTime = GameCanvas.tickTime;
            graphics.setColor(-3355444);
            flyMonsterSprite.setSequence(2);
            flyMonsterSprite.draw(
               graphics,
               2,
               flashTime,
               (pos[0] >> 8) - GameCanvas.scrollX + GameCanvas.leftMargin,
               (pos[1] >> 8) + GameCanvas.viewY,
               (byte)0,
               true
            );
            return;
         }
         case 17: {
            int distance = tileData[dataIndex + 0] & 255;
            int shotHeight = tileData[dataIndex + 1] & 255;
            int frame = 4;
            // Body frame: 0 with no shot, 4 for the first 22 pixels, 5 with a fixed time of 40
            // between 23 and 107, and 0 again beyond.
            if (distance == 0) {
               frame = 0;
            }

            long flashTime = GameCanvas.tickTime;
            if (distance > 22 && distance < 108) {
               frame++;
               flashTime = 40L;
            } else if (distance > 22) {
               frame = 0;
            }

            blueMonsterSprite.setSequence(2);
            blueMonsterSprite.draw(
               graphics,
               frame,
               flashTime,
               objCol * 22 - GameCanvas.scrollX + GameCanvas.leftMargin,
               (objRow + 1) * 22 + GameCanvas.viewY,
               (byte)0,
               false
            );
            // The shot, tileSprite frame 5, is drawn once it is more than 22 pixels out, at cell x
            // minus distance and shotHeight above the cell bottom, lowered by half of frame 4's
            // height.
            if (distance != 0 && distance > 22) {
               tileSprite.draw(
                  graphics,
                  5,
                  GameCanvas.tickTime,
                  objCol * 22 - distance - GameCanvas.scrollX + GameCanvas.leftMargin,
                  (objRow + 1) * 22 - shotHeight + GameCanvas.viewY + tileSprite.frameHeight(4) / 2,
                  (byte)0
               );
            }

            return;
         }
         case 19: {
            byte flip;
            int pivotX = 0;
            int[] pos = readPosition(dataIndex, objCol, objRow);
            // Frame 3 while armed, else 1; it is drawn 22 pixels lower, matching the hit box in
            // updateObject.
            int frame = tileData[dataIndex + 10] == 0 ? 1 : 3;
            int targetX;
            if (tileData[dataIndex + 8] == 0) {
               targetX = (tileData[dataIndex + 6] & 255) * 22 << 8;
            } else {
               targetX = (tileData[dataIndex + 4] & 255) * 22 << 8;
            }

            if (targetX < pos[0]) {
               flip = 0;
            } else {
               pivotX = 25;
               flip = 1;
            }

            pos[1] += 22 << 8;
            blueMonsterSprite.setSequence(1);
            blueMonsterSprite.draw(
               graphics,
               frame,
               GameCanvas.tickTime,
               (pos[0] >> 8) - GameCanvas.scrollX + pivotX + GameCanvas.leftMargin,
               (pos[1] >> 8) + GameCanvas.viewY,
               flip
            );
            return;
         }
         case 22:
            // Uses the same level test as updateObject, so it stops being drawn once
            // GameState.unlockedLevel passes this level.
            if (GameState.unlockedLevel <= GameCanvas.currentLevel) {
               tileSprite.draw(
                  graphics, 2, objCol * 22 - GameCanvas.scrollX + GameCanvas.leftMargin, objRow * 22 + GameCanvas.viewY, (byte)0
               );
            }

            return;
         case 23: {
            long flashTime = 0L;
            int[] pos = readPosition(dataIndex, objCol, objRow);
            // A pressed one animates frame 1 with waitTimer as time; after any has been pressed,
            // unpressed ones draw frame 6, and before that frame 1 at time 0. The drawn y ignores
            // the press offset.
            if (pos[1] != objRow * 22 << 8) {
               flashTime = waitTimer;
               triggered = true;
            }

            pos[1] = objRow * 22 << 8;
            if (triggered && flashTime == 0L) {
               tileSprite.draw(
                  graphics,
                  6,
                  (pos[0] >> 8) - GameCanvas.scrollX + GameCanvas.leftMargin,
                  (pos[1] >> 8) + 22 + GameCanvas.viewY,
                  (byte)0
               );
            } else {
               tileSprite.draw(
                  graphics,
                  1,
                  flashTime,
                  (pos[0] >> 8) - GameCanvas.scrollX + GameCanvas.leftMargin,
                  (pos[1] >> 8) + 22 + GameCanvas.viewY,
                  (byte)0
               );
            }

            return;
         }
         case 24:
            return;
         case 25:
            pickupSprite.draw(
               graphics, 4, GameCanvas.tickTime, objCol * 22 - GameCanvas.scrollX + GameCanvas.leftMargin, objRow * 22 + GameCanvas.viewY, true
            );
            return;
         case 26:
            pickupSprite.draw(
               graphics, 2, objCol * 22 - GameCanvas.scrollX + GameCanvas.leftMargin, objRow * 22 + GameCanvas.viewY, (byte)0
            );
            return;
         case 28: {
            int shiftX = 0;
            int startX = ((tileData[dataIndex + 0] & 255) << 8) | (tileData[dataIndex + 1] & 255);
            startX += objCol * 22 << 8;
            int startY = (objRow + 1) * 22;
            int targetX;
            if (tileData[dataIndex + 4] == 0) {
               targetX = tileData[dataIndex + 2] & 255;
            } else {
               targetX = tileData[dataIndex + 3] & 255;
            }

            targetX = targetX * 22 << 8;
            byte flip;
            if (targetX > startX) {
               flip = 1;
               shiftX = -25;
            } else {
               flip = 0;
            }

            // Hidden while byte 7 counts, which updateObject does while it waits at an end.
            if (tileData[dataIndex + 7] == 0) {
               blueMonsterSprite.draw(
                  graphics, 8, GameCanvas.tickTime, (startX >> 8) - GameCanvas.scrollX - shiftX + GameCanvas.leftMargin, startY + GameCanvas.viewY, flip
               );
            }

            return;
         }
         case 29: {
            int pivotX = 0;
            byte flip;
            int[] pos = readPosition(dataIndex, objCol, objRow);
            if ((tileData[dataIndex + 6] & 255) * 22 + GameState.hitOffsetX + 33 < pos[0] >> 8) {
               flip = 0;
            } else {
               flip = 1;
               pivotX = 33;
            }

            // Frame 16 for the last five counts before byte 12 reaches byte 11, else 15.
            if (tileData[dataIndex + 12] >= tileData[dataIndex + 11] - 5) {
               blueMonsterSprite.draw(
                  graphics,
                  16,
                  GameCanvas.tickTime,
                  (pos[0] >> 8) - GameCanvas.scrollX + pivotX + GameCanvas.leftMargin,
                  (pos[1] >> 8) + GameCanvas.viewY,
                  flip
               );
            } else {
               blueMonsterSprite.draw(
                  graphics,
                  15,
                  GameCanvas.tickTime,
                  (pos[0] >> 8) - GameCanvas.scrollX + pivotX + GameCanvas.leftMargin,
                  (pos[1] >> 8) + GameCanvas.viewY,
                  flip
               );
            }

            return;
         }
         default:
            return;
      }
   }

   /**
    * Moves the projectile along x only, by projectileVelocity scaled by speedFactor, and ends it
    * beyond viewHeight or sceneWidth. It then samples GameState.tileAt for its cell, with the row
    * taken one above its pixel row, for rows 1..7.
    */
   private static void updateProjectile() {
      effectTimer += 50;
      projectileX += projectileVelocity * GameState.speedFactor >> 10;
      if (projectileY >> 8 > GameCanvas.viewHeight || projectileX >> 8 > GameCanvas.sceneWidth) {
         projectileX = -1;
      }

      int row = (projectileY >> 8) / 22 - 1;
      int col = (projectileX >> 8) / 22;
      if (row < 8 && row > 0) {
         byte cellType = GameState.tileAt(col, row);
         // A solid cell (type above 0) stops it with effect 1 only when the check yields 1: never
         // while pendingCells is positive and the row just changed, otherwise only on entering a
         // new column whose type differs from the last sampled one. Example: crossing cells of one
         // type along a row does not stop it; entering a cell of another type does.
         if (cellType > 0
            && (row != lastCellRow && pendingCells > 0 ? 0 : (col != lastCellCol && cellType != lastCellType ? 1 : -1)) == 1) {
            spawnEffect(1, projectileX, projectileY);
            projectileX = -1;
         }

         lastCellType = cellType;
      }

      lastCellCol = col;
      lastCellRow = row;
   }

   /**
    * Draws tileSprite frame 4, the same frame whose size overlaps uses as the projectile box.
    */
   private static void paintProjectile(Graphics graphics) {
      tileSprite.draw(
         graphics,
         4,
         GameCanvas.tickTime,
         (projectileX >> 8) - GameCanvas.scrollX + GameCanvas.leftMargin,
         (projectileY >> 8) + GameCanvas.viewY,
         (byte)0
      );
   }

   /**
    * Unpacks the 12 bytes of a type-9 line: [0] signed 32-bit swing speed, [1] phase 0..4, [2]
    * anchor column, [3] anchor row, [4] signed 32-bit angle in 16.16 degrees, [5] end row.
    * Multi-byte values are big-endian.
    */
   private static int[] readState(int slot) {
      int[] state = new int[6];
      state[0] = ((tileData[slot + 0] & 255) << 24)
            | ((tileData[slot + 1] & 255) << 16)
            | ((tileData[slot + 2] & 255) << 8)
            | (tileData[slot + 3] & 255);
      state[1] = tileData[slot + 4] & 255;
      state[2] = tileData[slot + 5] & 255;
      state[3] = tileData[slot + 6] & 255;
      state[4] = ((tileData[slot + 7] & 255) << 24)
            | ((tileData[slot + 8] & 255) << 16)
            | ((tileData[slot + 9] & 255) << 8)
            | (tileData[slot + 10] & 255);
      state[5] = tileData[slot + 11] & 255;
      return state;
   }

   /**
    * Packs the six values back into the same 12 bytes, big-endian, so readState restores them;
    * phase and rows keep only their low byte.
    */
   private static void writeState(int[] state, int slot) {
      tileData[slot + 0] = (byte)((state[0] & -16777216) >> 24);
      tileData[slot + 1] = (byte)((state[0] & 16711680) >> 16);
      tileData[slot + 2] = (byte)((state[0] & 65280) >> 8);
      tileData[slot + 3] = (byte)(state[0] & 255);
      tileData[slot + 4] = (byte)state[1];
      tileData[slot + 5] = (byte)state[2];
      tileData[slot + 6] = (byte)state[3];
      tileData[slot + 7] = (byte)((state[4] & -16777216) >> 24);
      tileData[slot + 8] = (byte)((state[4] & 16711680) >> 16);
      tileData[slot + 9] = (byte)((state[4] & 65280) >> 8);
      tileData[slot + 10] = (byte)(state[4] & 255);
      tileData[slot + 11] = (byte)state[5];
   }

   /**
    * Looks for the player crossing a line while in playerState 0 or 1. delta is the line's
    * horizontal offset at the player's y, y * sin / cos with both in 16.16, negated in phases 1
    * and 2, where the line is mirrored.
    */
   private static void checkTrigger(int slot) {
      if (GameState.playerState == 1 || GameState.playerState == 0) {
         int[] state = readState(slot);
         int delta;
         // At 90 degrees, cos is 0, so the division in the other branch is avoided, and the line
         // is not caught, as diveProgress divides by cos.
         if (state[4] >> 16 == 90) {
            delta = GameState.playerX * sin(state[4] >> 16) >> 16;
         } else {
            delta = GameState.playerY * sin(state[4] >> 16) / cos(state[4] >> 16);
         }

         if (state[1] == 1 || state[1] == 2) {
            delta = -delta;
         }

         // Attaches when the player is between the anchor and end rows, within 22 pixels of the
         // line, not on the line just left (unless falling), and the line is not at 90 degrees.
         // diveProgress is the drop below the anchor divided by cos: at 60 degrees (cos 32768) a
         // 44-pixel drop gives 88 pixels; beyond the line's length it is rejected.
         int reach = delta + state[2] * 22;
         if (GameState.playerY - GameState.hitHeight < state[5] * 22
            && GameState.playerY > state[3] * 22
            && Math.abs(GameState.playerX - reach) < 22
            && (chasingSlot != slot || GameState.playerState == 1)
            && state[4] >> 16 != 90) {
            diveProgress = ((GameState.fixedPlayerY << 8) - (state[3] * 22 << 16)) / cos(state[4] >> 16) << 16;
            if (diveProgress >> 16 > (state[5] - state[3]) * 22) {
               return;
            }

            startChase(slot);
         }
      } else {
         if (chasingSlot == slot) {
            chasingSlot = -1;
         }
      }
   }

   /**
    * Attaches the player: the player's velocityX is subtracted from the swing speed, a resting
    * line starts phase 3 or 1 by facingLeft, and the player enters actionState 5 and playerState
    * 8, which updateChase then requires.
    */
   private static void startChase(int slot) {
      int[] state = readState(slot);
      state[0] -= GameState.velocityX;
      if (state[1] == 0) {
         state[1] = GameState.facingLeft ? 3 : 1;
      }

      activeChaser = slot;
      diveProgress = ((GameState.fixedPlayerY << 8) - (state[3] * 22 << 16)) / cos(state[4] >> 16) << 16;
      GameState.actionState = 5;
      GameState.playerState = 8;
      writeState(state, slot);
   }

   /**
    * Moves the player along the line at the current angle and diveProgress. keyRightHeld and
    * keyFireHeld speed the swing up or slow it by 3000 per update, limited to 0..750000. When the
    * player leaves mode 8 or dies, the slot is released into chasingSlot.
    */
   private static void updateChase(int slot) {
      int[] state = readState(slot);
      if (GameState.playerState != 8) {
         chasingSlot = activeChaser;
         activeChaser = -1;
      } else {
         lastState = state[1];
         // Player position = anchor + (sin, cos) * progress, built in 16.16 and lowered to 8.8.
         // Example: anchor column 5, row 2 (110, 44 pixels), angle 0 and progress 30 pixels put
         // the player at (110, 74).
         int dx = sin(state[4] >> 16) * (diveProgress >> 16);
         int dy = cos(state[4] >> 16) * (diveProgress >> 16);
         if (state[1] == 1 || state[1] == 2) {
            dx = -dx;
         }

         dx = dx + (state[2] << 16) * 22;
         dy = dy + (state[3] << 16) * 22;
         GameState.fixedPlayerX = dx >> 8;
         GameState.fixedPlayerY = dy >> 8;
         if (GameCanvas.keyRightHeld) {
            if (state[1] == 1 || state[1] == 4) {
               state[0] += 3000;
               // While the speed is at most 80000 and the angle below 35 degrees (2293760),
               // pumping adds another 24000.
               if (state[0] <= 80000 && state[4] < 2293760) {
                  state[0] += 24000;
               }

               if (state[0] > 750000) {
                  state[0] = 750000;
               }
            } else if (state[1] != 0) {
               state[0] -= 3000;
               if (state[0] < 0) {
                  state[0] = 0;
               }
            }
         } else if (GameCanvas.keyFireHeld) {
            if (state[1] == 1 || state[1] == 4) {
               state[0] -= 3000;
               if (state[0] < 0) {
                  state[0] = 0;
               }
            } else if (state[1] != 0) {
               state[0] += 3000;
               if (state[0] > 750000) {
                  state[0] = 750000;
               }
            }
         }

         // The action key lets go at once; holding down slides the player 1 pixel per nominal
         // update along the line and drops it with verticalSpeed 256 past the end.
         // GameState.jumping follows whether down is held.
         if (GameCanvas.keyActionHeld) {
            GameState.resetMotion();
            chasingSlot = activeChaser;
            activeChaser = -1;
         } else {
            boolean isFast;
            if (GameCanvas.keyDownHeld) {
               diveProgress = diveProgress + (65536 * GameState.speedFactor >> 10);
               if (diveProgress >> 16 > (state[5] - state[3]) * 22) {
                  chasingSlot = activeChaser;
                  activeChaser = -1;
                  GameState.playerState = 1;
                  GameState.actionState = 0;
                  GameState.verticalSpeed = 256;
               }

               isFast = true;
            } else {
               isFast = false;
            }

            GameState.jumping = isFast;
         }

         writeState(state, slot);
      }
   }

   /**
    * Advances one line's swing. Phases 1 and 3 swing outward, adding speed to the angle while the
    * speed loses 18000 plus a 1/64 drag and 100 per update; when it runs out the phase becomes 2
    * or 4. Phases 2 and 4 swing back, the speed growing by 18000 less drag, until the angle
    * crosses 0, where it is negated and the phase moves on, 2 to 3 and 4 to 1. Callers mirror
    * phases 1 and 2, so the cycle alternates sides.
    */
   private static void updateMotion(int slot) {
      int[] state = readState(slot);
      switch (state[1]) {
         case 0:
            // At rest, fire or right held on the active line starts phase 3 or 1 at speed 60000
            // and 5 degrees (327680).
            if (activeChaser == slot) {
               if (GameCanvas.keyFireHeld) {
                  state[1] = 3;
                  state[0] = 60000;
                  state[4] = 327680;
               } else if (GameCanvas.keyRightHeld) {
                  state[1] = 1;
                  state[0] = 60000;
                  state[4] = 327680;
               }
            }
            break;
         case 1:
            // Example: speed 60000 at 5 degrees gives an angle of 387680 (about 5.9 degrees) and a
            // speed of 42000 - 756 = 41244.
            state[4] += state[0];
            state[0] -= 18000;
            state[0] = state[0] - ((state[0] >> 6) + 100);
            if (state[0] > 0) {
               break;
            }

            state[0] = 0;
            state[1] = 2;
            if (state[4] < 0) {
               state[4] = -state[4];
            }
            break;
         case 2:
            state[4] -= state[0];
            state[0] += 18000;
            state[0] = state[0] - ((state[0] >> 6) + 100);
            if (state[0] <= 0) {
               state[0] = 0;
            }

            if (state[4] > 0) {
               break;
            }

            state[4] = -state[4];
            state[1] = 3;
            break;
         case 3:
            state[4] += state[0];
            state[0] -= 18000;
            state[0] = state[0] - ((state[0] >> 6) + 100);
            if (state[0] > 0) {
               break;
            }

            state[0] = 0;
            state[1] = 4;
            if (state[4] < 0) {
               state[4] = -state[4];
            }
            break;
         case 4:
            state[4] -= state[0];
            state[0] += 18000;
            state[0] = state[0] - ((state[0] >> 6) + 100);
            if (state[0] <= 0) {
               state[0] = 0;
            }

            if (state[4] > 0) {
               break;
            }

            state[4] = -state[4];
            state[1] = 1;
      }

      // A swing slower than 5000 within 5 degrees stops and returns to phase 0.
      if (state[1] != 0 && state[0] < 5000 && Math.abs(state[4]) < 327680) {
         state[0] = 0;
         state[4] = 0;
         state[1] = 0;
      }

      // Without pump keys the speed decays by a further 1/64 and 400; in outward phases it is cut
      // to 0 below 90000, so the swing turns back at once.
      if (!GameCanvas.keyRightHeld && !GameCanvas.keyFireHeld) {
         if (state[0] > 0) {
            state[0] = state[0] - (state[0] >> 6);
            state[0] -= 400;
            if (state[0] < 90000 && (state[1] == 3 || state[1] == 1)) {
               state[0] = 0;
            }
         }
      }

      // Past 70 degrees (4587520) the speed loses an eighth per update.
      if (state[4] > 4587520) {
         state[0] = state[0] - (state[0] >> 3);
      }

      writeState(state, slot);
   }

   private static void paintAimLine(int slot, Graphics graphics) {
      int col1 = -10079488;
      int col2 = -10079488;
      int col3 = col1;
      graphics.setColor(col1);
      int[] state = readState(slot);
      if (activeChaser == slot) {
         int len = (state[5] - state[3]) * 22 - (diveProgress >> 16);
         if (state[1] == 1 || state[1] == 3) {
            aimAngle = -(state[0] << 3);
         } else {
            aimAngle = state[0] << 3;
         }

         // wrap a negative 16.16 angle by a full turn of 360 degrees
         if (aimAngle < 0) {
            aimAngle = 23592960 + aimAngle;
         }

         int dxShift = sin(aimAngle >> 16) * len >> 16;
         int dyShift = cos(aimAngle >> 16) * len >> 16;
         if (state[1] == 1 || state[1] == 2) {
            dxShift = -dxShift;
         }

         int playerX = GameState.playerX;
         int playerY = GameState.playerY;
         int endX = dxShift + playerX;
         int endY = dyShift + playerY;
         graphics.setColor(col1);
         graphics.drawLine(
            state[2] * 22 - 1 - GameCanvas.scrollX + GameCanvas.leftMargin,
            state[3] * 22 + GameCanvas.viewY,
            playerX - 1 - GameCanvas.scrollX + GameCanvas.leftMargin,
            playerY + GameCanvas.viewY
         );
         graphics.setColor(col2);
         graphics.drawLine(
            state[2] * 22 - GameCanvas.scrollX + GameCanvas.leftMargin,
            state[3] * 22 + GameCanvas.viewY,
            playerX - GameCanvas.scrollX + GameCanvas.leftMargin,
            playerY + GameCanvas.viewY
         );
         graphics.setColor(col3);
         graphics.drawLine(
            state[2] * 22 + 1 - GameCanvas.scrollX + GameCanvas.leftMargin,
            state[3] * 22 + GameCanvas.viewY,
            playerX + 1 - GameCanvas.scrollX + GameCanvas.leftMargin,
            playerY + GameCanvas.viewY
         );
         graphics.setColor(col1);
         graphics.drawLine(
            playerX - GameCanvas.scrollX - 1 + GameCanvas.leftMargin,
            playerY + GameCanvas.viewY,
            endX - GameCanvas.scrollX - 1 + GameCanvas.leftMargin,
            endY + GameCanvas.viewY
         );
         graphics.setColor(col2);
         graphics.drawLine(
            playerX - GameCanvas.scrollX + GameCanvas.leftMargin,
            playerY + GameCanvas.viewY,
            endX - GameCanvas.scrollX + GameCanvas.leftMargin,
            endY + GameCanvas.viewY
         );
         graphics.setColor(col3);
         graphics.drawLine(
            playerX - GameCanvas.scrollX + 1 + GameCanvas.leftMargin,
            playerY + GameCanvas.viewY,
            endX - GameCanvas.scrollX + 1 + GameCanvas.leftMargin,
            endY + GameCanvas.viewY
         );
      } else {
         int dx = sin(state[4] >> 16) * (state[5] - state[3]) * 22 >> 16;
         int dy = cos(state[4] >> 16) * (state[5] - state[3]) * 22 >> 16;
         if (state[1] == 1 || state[1] == 2) {
            dx = -dx;
         }

         graphics.setColor(col1);
         graphics.drawLine(
            state[2] * 22 - 1 - GameCanvas.scrollX + GameCanvas.leftMargin,
            state[3] * 22 + GameCanvas.viewY,
            state[2] * 22 + dx - 1 - GameCanvas.scrollX + GameCanvas.leftMargin,
            state[3] * 22 + dy + GameCanvas.viewY
         );
         graphics.setColor(col2);
         graphics.drawLine(
            state[2] * 22 - GameCanvas.scrollX + GameCanvas.leftMargin,
            state[3] * 22 + GameCanvas.viewY,
            state[2] * 22 + dx - GameCanvas.scrollX + GameCanvas.leftMargin,
            state[3] * 22 + dy + GameCanvas.viewY
         );
         graphics.setColor(col3);
         graphics.drawLine(
            state[2] * 22 + 1 - GameCanvas.scrollX + GameCanvas.leftMargin,
            state[3] * 22 + GameCanvas.viewY,
            state[2] * 22 + dx + 1 - GameCanvas.scrollX + GameCanvas.leftMargin,
            state[3] * 22 + dy + GameCanvas.viewY
         );
      }
   }

   /**
    * Ages each live effect by 50 and removes it at 0 or below, then drifts some kinds: kind 8
    * moves right 600 (about 2.3 pixels) with a vertical wave, the score and 1UP popups rise 600
    * and sway, kind 20 moves left. The loop stops at the first free slot because live slots are
    * packed.
    */
   private static void updateEffects() {
      for (int slot = 0; slot < effects.length; slot += 4) {
         if (effects[slot + 0] == -1) {
            return;
         }

         effects[slot + 2] -= 50;
         if (effects[slot + 2] <= 0) {
            removeEffect(slot);
         }

         switch (effects[slot + 3]) {
            case 8:
               effects[slot + 0] += 600;
               effects[slot + 1] += (sin(Math.abs((int)GameCanvas.tickTime / 10 + slot * 20) % 360) - 8192) >> 6;
               break;
            case 10:
            case 11:
            case 12:
            case 13:
            case 14:
            case 30:
               effects[slot + 1] -= 600;
               effects[slot + 0] += (sin(Math.abs((int)Math.abs(GameCanvas.tickTime) / 5) % 360) - 8192) >> 7;
               break;
            case 20:
               effects[slot + 0] -= 600;
               effects[slot + 1] += (sin(Math.abs((int)GameCanvas.tickTime / 10 + slot * 20) % 360) - 8192) >> 6;
               break;
            default:
         }
      }
   }

   /**
    * Draws live effects in slot order, stopping at the first free slot or a negative time. Sprite
    * kinds use fxFrame with the remaining time as animation time; kinds 10 to 14 and 30 print the
    * texts matching awardScore's amounts and the 1UP popup.
    */
   public static void paintEffects(Graphics graphics) {
      int slot = 0;

      while (slot < effects.length) {
         if (effects[slot + 0] == -1) {
            return;
         }

         if (effects[slot + 2] < 0) {
            return;
         }

         switch (effects[slot + 3]) {
            case 0:
            case 1:
            case 6:
               fxSprite.draw(
                  graphics,
                  fxFrame(effects[slot + 3]),
                  effects[slot + 2],
                  (effects[slot + 0] >> 8) - GameCanvas.scrollX + GameCanvas.leftMargin,
                  (effects[slot + 1] >> 8) + GameCanvas.viewY,
                  (byte)1
               );
            default:
               fxSprite.draw(
                  graphics,
                  fxFrame(effects[slot + 3]),
                  effects[slot + 2],
                  (effects[slot + 0] >> 8) - GameCanvas.scrollX + GameCanvas.leftMargin,
                  (effects[slot + 1] >> 8) + GameCanvas.viewY,
                  (byte)0
               );
               break;
            case 10:
               GameCanvas.smallFont
                  .drawString(
                     graphics,
                     "5",
                     (effects[slot + 0] >> 8) - GameCanvas.scrollX + GameCanvas.leftMargin,
                     (effects[slot + 1] >> 8) + GameCanvas.viewY,
                     Graphics.TOP | Graphics.HCENTER
                  );
               break;
            case 11:
               GameCanvas.smallFont
                  .drawString(
                     graphics,
                     "10",
                     (effects[slot + 0] >> 8) - GameCanvas.scrollX + GameCanvas.leftMargin,
                     (effects[slot + 1] >> 8) + GameCanvas.viewY,
                     Graphics.TOP | Graphics.HCENTER
                  );
               break;
            case 12:
               GameCanvas.smallFont
                  .drawString(
                     graphics,
                     "25",
                     (effects[slot + 0] >> 8) - GameCanvas.scrollX + GameCanvas.leftMargin,
                     (effects[slot + 1] >> 8) + GameCanvas.viewY,
                     Graphics.TOP | Graphics.HCENTER
                  );
               break;
            case 13:
               GameCanvas.smallFont
                  .drawString(
                     graphics,
                     "50",
                     (effects[slot + 0] >> 8) - GameCanvas.scrollX + GameCanvas.leftMargin,
                     (effects[slot + 1] >> 8) + GameCanvas.viewY,
                     Graphics.TOP | Graphics.HCENTER
                  );
               break;
            case 14:
               GameCanvas.smallFont
                  .drawString(
                     graphics,
                     "200",
                     (effects[slot + 0] >> 8) - GameCanvas.scrollX + GameCanvas.leftMargin,
                     (effects[slot + 1] >> 8) + GameCanvas.viewY,
                     Graphics.TOP | Graphics.HCENTER
                  );
               break;
            case 30:
               GameCanvas.smallFont
                  .drawString(
                     graphics,
                     "1UP",
                     (effects[slot + 0] >> 8) - GameCanvas.scrollX + GameCanvas.leftMargin,
                     (effects[slot + 1] >> 8) + GameCanvas.viewY,
                     Graphics.TOP | Graphics.HCENTER
                  );
         }

         slot += 4;
      }
   }

   /**
    * Kinds 0..4 are their own fx frame; any larger kind uses frame 1.
    */
   private static int fxFrame(int kind) {
      return kind > 4 ? 1 : kind;
   }

   /**
    * Keeps live slots packed: the last live slot, the one before the first free slot or slot 76
    * when all are live, is copied into the removed slot and then freed. Example: with live slots
    * 0, 4 and 8, removing 0 moves slot 8's effect to 0.
    */
   private static void removeEffect(int slot) {
      int last = effects.length - 4;

      for (int i = 0; i < effects.length; i += 4) {
         if (effects[i] == -1) {
            last = i - 4;
            break;
         }
      }

      effects[slot + 0] = effects[last + 0];
      effects[slot + 1] = effects[last + 1];
      effects[slot + 2] = effects[last + 2];
      effects[slot + 3] = effects[last + 3];
      effects[last + 3] = -1;
      effects[last + 2] = -1;
      effects[last + 1] = -1;
      effects[last + 0] = -1;
   }

   /**
    * Takes the first free slot, or slot 0 when all twenty are live, overwriting it. Life is ten
    * times an fxSprite.frameTable entry: kinds 0, 1 and 2 use their own entry, kind 3 entry 4,
    * kind 4 entry 3, all others entry 1.
    */
   public static void spawnEffect(int kind, int x, int y) {
      int slot = 0;

      for (int i = 0; i < effects.length; i += 4) {
         if (effects[i] == -1) {
            slot = i;
            break;
         }
      }

      switch (kind) {
         case 0:
            effects[slot + 2] = fxSprite.frameTable[0] * 10;
            break;
         case 1:
            effects[slot + 2] = fxSprite.frameTable[1] * 10;
            break;
         case 2:
            effects[slot + 2] = fxSprite.frameTable[2] * 10;
            break;
         case 3:
            effects[slot + 2] = fxSprite.frameTable[4] * 10;
            break;
         case 4:
            effects[slot + 2] = fxSprite.frameTable[3] * 10;
            break;
         case 30:
            effects[slot + 2] = fxSprite.frameTable[1] * 10;
            break;
         default:
            effects[slot + 2] = fxSprite.frameTable[1] * 10;
      }

      effects[slot + 0] = x;
      effects[slot + 1] = y;
      effects[slot + 3] = kind;
   }

   /**
    * Scales a vector to length 1024 in place and returns its length after halving. Both parts are
    * halved until the squared length is at most 6500000, a length of at most 2549. Example: (3000,
    * 4000) halves once to (1500, 2000), length 2500, giving (614, 819). A zero vector stays zero.
    */
   private static int normalize(int[] vec) {
      long lenSq;
      while ((lenSq = vec[0] * (long)vec[0] + vec[1] * (long)vec[1]) > 6500000L) {
         vec[0] >>= 1;
         vec[1] >>= 1;
      }

      long len = sqrt(lenSq);
      if (len == 0L) {
         vec[0] = 0;
         vec[1] = 0;
      } else {
         vec[0] = (vec[0] << 10) / (int)len;
         vec[1] = (vec[1] << 10) / (int)len;
      }

      return (int)len;
   }

   /**
    * Adds the points and shows the popup for the amounts that have one, 5, 10, 25, 50 and 200;
    * other amounts score without a popup.
    */
   private static void awardScore(int points, int x, int y) {
      switch (points) {
         case 5:
            spawnEffect(10, x, y);
            break;
         case 10:
            spawnEffect(11, x, y);
            break;
         case 25:
            spawnEffect(12, x, y);
            break;
         case 50:
            spawnEffect(13, x, y);
            break;
         case 200:
            spawnEffect(14, x, y);
      }

      GameState.score += points;
   }

   /**
    * Returns a step from (x0, y0) toward (x1, y1) of length about scale, since normalize gives
    * length 1024 and the product is shifted back 10 bits. An axis is replaced by the exact
    * remaining distance when the step would end at least as far from the target as it began:
    * remaining 10 with step 20 gives 10, while step 15 is kept.
    */
   public static int[] moveAndCollide(int x0, int y0, int x1, int y1, int scale) {
      int[] step = new int[2];
      step[0] = x1 - x0;
      step[1] = y1 - y0;
      normalize(step);
      step[0] *= scale;
      step[1] *= scale;
      if (step[0] != 0) {
         step[0] >>= 10;
      }

      if (step[1] != 0) {
         step[1] >>= 10;
      }

      if (Math.abs(x1 - x0) <= Math.abs(x1 - (x0 + step[0]))) {
         step[0] = x1 - x0;
      }

      if (Math.abs(y1 - y0) <= Math.abs(y1 - (y0 + step[1]))) {
         step[1] = y1 - y0;
      }

      return step;
   }

   /**
    * Bit-by-bit integer square root giving the floor for values below 2^32, trying result bits
    * from 2^15 down; trial is how much the square grows if the bit is added. Example: 6250000
    * gives 2500.
    */
   private static long sqrt(long value) {
      long result = 0L;
      long bit = 32768L;
      int shift = 15;

      do {
         long trial = ((result << 1) + bit) << shift--;
         if (value >= trial) {
            result += bit;
            value -= trial;
         }

         bit >>= 1;
      } while (bit > 0L);

      return result;
   }

   /**
    * Folds an angle of 0..360 degrees into the table with its sign: sin(210) reads entry 30 and
    * returns -32768. Outside that range the index leaves the table, the exception is caught and 0
    * is returned.
    */
   private static int sin(int angle) {
      byte sign = 1;
      int result = 0;

      try {
         int reduced;
         if (angle > 270) {
            sign = -1;
            reduced = 360 - angle;
         } else if (angle > 180) {
            reduced = angle - 180;
            sign = -1;
         } else if (angle > 90) {
            reduced = 180 - angle;
            sign = 1;
         } else {
            sign = 1;
            reduced = angle;
         }

         result = sinTable[reduced];
         if (sign < 0) {
            result = -result;
         }
      } catch (Exception ignored) {
      }

      return result;
   }

   /**
    * Folds the same way with the second and third quadrants negative: cos(120) reads entry 60 and
    * returns -32768. There is no catch, so an angle outside 0..360 throws
    * ArrayIndexOutOfBoundsException.
    */
   private static int cos(int angle) {
      byte sign = 1;
      int result = 0;
      int reduced;
      if (angle > 270) {
         sign = 1;
         reduced = 360 - angle;
      } else if (angle > 180) {
         reduced = angle - 180;
         sign = -1;
      } else if (angle > 90) {
         reduced = 180 - angle;
         sign = -1;
      } else {
         sign = 1;
         reduced = angle;
      }

      result = cosTable[reduced];
      if (sign < 0) {
         result = -result;
      }

      return result;
   }
}
