package app.screen;

import javax.microedition.lcdui.Graphics;

/**
 * The player and the progress of a run. Positions are pixels (playerY is the feet) and, in
 * fixedPlayerX/Y, 8.8 fixed point; speeds are 8.8 pixels per nominal 50 ms step.
 * playerState: 0 on the ground, 1 in the air, 2 climbing onto a block, 4 walking in, 6 dying,
 * 7 pushing, 8 on a rope (4 and 7 move as 0). actionState: 2 riding a platform, 3 climbing,
 * 4 pushing, 5 swinging. While entranceStep is 1 the player drops into the level without control.
 */
public final class GameState {
    // Progress, saved by GameCanvas.saveProgress
    public static int lives, score, maxLevelReached, unlockedLevel, saveHeader, saveTag;
    public static long totalPlayTime;
    // 3 bytes a level: the map columns of the flowers taken, 0 when free
    public static byte[] collected = new byte[64];

    public static Animation playerAnim;
    // Sprite sizes for GameCanvas and the hit box for GameWorld (playerX is the box's centre)
    public static int spriteWidth, spriteHeight, spriteOffsetY, altSpriteHeight;
    public static int hitWidth, hitHeight, hitOffsetX, headOffset;
    // speedFactor 1024 is one nominal step; velocityX times speedMultiplier is the camera's 10-bit
    // scale; velocity is the gravity and baseSpeed the jump speed
    public static int speedFactor = 1024, speedMultiplier = 4, velocity, baseSpeed;
    public static int playerX, playerY, fixedPlayerX, fixedPlayerY, startFixedX, tileX, row, floorY;
    public static int velocityX, verticalSpeed, playerState, actionState, entranceStep;
    public static int exitState, exitX, exitY, riderIndex = -1, targetOffset, grabbedIndex = -1, ladderX, animTimer, stageNumber;
    // Milliseconds left of invulnerability
    public static int invincibleTimer;
    public static boolean facingLeft, invincible, hasFirstMask, hasSecondMask, hasThirdMask, thirdMaskSpent, levelDone, jumping, moved;

    // Walking: top speed, gain per step while a key is held, loss per step without
    private static final int WALK_SPEED = 768, WALK_ACCEL = 128, WALK_FRICTION = 96;
    private static final int FALL_SPEED = 2816, THROW_SPEED = 1536;
    // Milliseconds of the dying pose and of climbing onto a block
    private static final int DYING_TIME = 1200, CLIMB_TIME = 250;

    // Loads the player's sheet once and takes the sizes from its frames
    public static void init() {
        if (playerAnim == null) {
            playerAnim = new Animation(ResourceManager.getInstance().loadBytes("player.aej"), 0, false);
        }
        playerAnim.setSequence(5);
        altSpriteHeight = playerAnim.frameHeight(0);
        playerAnim.setSequence(0);
        spriteWidth = playerAnim.frameWidth(0);
        spriteHeight = playerAnim.frameHeight(0);
        spriteOffsetY = spriteHeight >> 1;
        hitWidth = spriteWidth;
        hitHeight = spriteHeight;
        hitOffsetX = hitWidth >> 1;
        headOffset = hitHeight >> 1;
        speedFactor = 1024;
        velocity = 200;
        baseSpeed = 2304;
    }

    // Clears what belongs to one level
    public static void reset() {
        levelDone = false;
        exitState = 0;
        entranceStep = 0;
        velocityX = 0;
        verticalSpeed = 0;
        actionState = 0;
        riderIndex = -1;
        animTimer = 0;
        GameWorld.projectileX = -1;
    }

    // One tick of play
    public static void update() {
        if (invincibleTimer > 0) {
            invincibleTimer -= 50;
            if (invincibleTimer <= 0) {
                invincibleTimer = 0;
                invincible = false;
                // the armour that invincibility took comes back
                if (thirdMaskSpent) {
                    thirdMaskSpent = false;
                    hasThirdMask = true;
                    GameCanvas.hudVisible = true;
                }
            }
        }

        if (playerState == 6) {
            // dying: the pose hops and falls, then a life is lost
            animTimer += 50;
            verticalSpeed += velocity;
            fixedPlayerY += verticalSpeed * speedFactor >> 10;
            playerY = fixedPlayerY >> 8;
            if (animTimer >= DYING_TIME) {
                lives--;
                GameCanvas.hudVisible = true;
                if (lives > 0) {
                    // back to the checkpoint, dropping in from the top
                    animTimer = 0;
                    fixedPlayerX = startFixedX;
                    fixedPlayerY = 0;
                    playerX = fixedPlayerX >> 8;
                    playerY = 0;
                    GameWorld.projectileX = -1;
                    GameCanvas.restoreLevel();
                }
            }
            return;
        }

        if (playerState == 8) {
            // on a rope GameWorld moves the player
            setPosition();
            return;
        }

        if (playerState == 2) {
            // climbing onto a block: GameWorld put the feet just below its top
            animTimer += 50;
            if (animTimer >= CLIMB_TIME) {
                animTimer = 0;
                fixedPlayerY -= 256;
                playerState = 0;
                actionState = 0;
            }
            setPosition();
            return;
        }

        // No control while dropping in or once the exit is taken
        boolean control = entranceStep == 0 && !levelDone;
        int dir = 0;
        if (control && GameCanvas.keyFireHeld) {
            dir = -1;
        } else if (control && GameCanvas.keyRightHeld) {
            dir = 1;
        }
        if (dir > 0) {
            velocityX = Math.min(velocityX + WALK_ACCEL, WALK_SPEED);
            facingLeft = false;
        } else if (dir < 0) {
            velocityX = Math.max(velocityX - WALK_ACCEL, -WALK_SPEED);
            facingLeft = true;
        } else if (velocityX > 0) {
            velocityX = Math.max(velocityX - WALK_FRICTION, 0);
        } else {
            velocityX = Math.min(velocityX + WALK_FRICTION, 0);
        }

        // the x before this step, where a push from the right holds the player
        ladderX = fixedPlayerX;
        fixedPlayerX += velocityX * speedFactor >> 10;
        moveHorizontally();

        if (control && GameCanvas.keyPressedFlag && GameWorld.projectileX < 0) {
            GameWorld.projectileX = fixedPlayerX;
            GameWorld.projectileY = playerY - headOffset << 8;
            GameWorld.projectileVelocity = facingLeft ? -THROW_SPEED : THROW_SPEED;
        }

        if (control && GameCanvas.keyActionHeld && playerState != 1) {
            verticalSpeed = -baseSpeed;
            playerState = 1;
            actionState = 0;
            riderIndex = -1;
        }

        if (actionState == 2) {
            // riding: the platform sets y, updateAction follows it
            setPosition();
        } else {
            moveVertically();
        }

        if (playerY > GameCanvas.viewHeight + hitHeight) {
            setMotion(0);
        }

        // the exit starts once the player stands
        if (levelDone && playerState == 0) {
            exitX = tileX * 22 + 11;
            exitY = playerY + 22;
            exitState = 0;
            GameCanvas.subState = 5;
        }
    }

    // Walls of solid tiles and the level's ends stop the player
    private static void moveHorizontally() {
        int x = fixedPlayerX >> 8;
        if (x < hitOffsetX) {
            x = hitOffsetX;
            velocityX = 0;
        } else if (x > GameCanvas.sceneWidth - hitOffsetX) {
            x = GameCanvas.sceneWidth - hitOffsetX;
            velocityX = 0;
        }
        if (velocityX != 0) {
            int edge = velocityX > 0 ? x + hitOffsetX - 1 : x - hitOffsetX;
            if (solidBeside(edge / 22)) {
                x = velocityX > 0 ? edge / 22 * 22 - hitOffsetX : (edge / 22 + 1) * 22 + hitOffsetX;
                velocityX = 0;
            }
        }
        if (x != fixedPlayerX >> 8) {
            fixedPlayerX = x << 8;
        }
        playerX = fixedPlayerX >> 8;
        tileX = playerX / 22;
    }

    // True when a tile of the column is solid beside the player's body
    private static boolean solidBeside(int col) {
        for (int r = (playerY - hitHeight + 1) / 22; r <= (playerY - 1) / 22; r++) {
            if (tileAt(col, r) > 0) {
                return true;
            }
        }
        return false;
    }

    // Gravity, the head against tiles, and landing on tiles or on GameWorld's platforms
    private static void moveVertically() {
        int oldY = playerY;
        // a jump let go early rises less
        if (verticalSpeed < 0 && !GameCanvas.keyUpHeld) {
            verticalSpeed += velocity;
        }
        verticalSpeed = Math.min(verticalSpeed + velocity, FALL_SPEED);
        fixedPlayerY += verticalSpeed * speedFactor >> 10;
        int y = fixedPlayerY >> 8;
        int left = (playerX - hitOffsetX + 1) / 22;
        int right = (playerX + hitOffsetX - 1) / 22;
        playerState = 1;
        if (verticalSpeed < 0) {
            int head = (y - hitHeight) / 22;
            if (y - hitHeight >= 0 && (tileAt(left, head) > 0 || tileAt(right, head) > 0)) {
                y = (head + 1) * 22 + hitHeight;
                verticalSpeed = 0;
            }
        } else {
            int ground = y / 22;
            // landing: the feet reach a solid tile from above (or at most 8 pixels into it)
            if ((tileAt(left, ground) > 0 || tileAt(right, ground) > 0) && oldY <= ground * 22 + 8) {
                y = ground * 22;
                verticalSpeed = 0;
                playerState = 0;
            } else {
                playerY = y;
                int index = GameWorld.findTouchedObject();
                if (index >= 0) {
                    riderIndex = index;
                    actionState = 2;
                    targetOffset = GameWorld.hitOffsetX << 8;
                    y = GameWorld.hitOffsetY;
                    verticalSpeed = 0;
                    playerState = 0;
                }
            }
        }
        if (playerState == 0) {
            entranceStep = 0;
        }
        if (playerState == 0 || y != fixedPlayerY >> 8) {
            fixedPlayerY = y << 8;
        }
        setPosition();
    }

    // Pixel position and map cell from the fixed point position
    private static void setPosition() {
        playerX = fixedPlayerX >> 8;
        playerY = fixedPlayerY >> 8;
        tileX = playerX / 22;
        row = playerY / 22;
        floorY = playerY;
    }

    // While riding: keep to the platform, or fall once the player walked off it
    public static void updateAction() {
        int index = GameWorld.findTouchedObject();
        if (index < 0) {
            actionState = 0;
            riderIndex = -1;
            playerState = 1;
            return;
        }
        riderIndex = index;
        targetOffset = GameWorld.hitOffsetX << 8;
        fixedPlayerY = GameWorld.hitOffsetY << 8;
        setPosition();
    }

    // Exit, first part: the player walks to exitX, then sinking starts
    public static void updateExit() {
        if (exitState == 0) {
            if (playerX != exitX) {
                facingLeft = playerX > exitX;
                playerX += Math.max(-2, Math.min(2, exitX - playerX));
                fixedPlayerX = playerX << 8;
            } else {
                exitState = 1;
            }
        }
    }

    // Exit, second part: the player sinks below exitY - 22, where the paint clips it
    public static void animateExit() {
        if (exitState > 0) {
            exitState++;
            fixedPlayerY += 2 << 8;
            playerY = fixedPlayerY >> 8;
        }
    }

    // The bounce off a stomped enemy and the jump off a rope
    public static void resetMotion() {
        verticalSpeed = -baseSpeed;
        playerState = 1;
        actionState = 0;
        riderIndex = -1;
    }

    // The player was hit (kind 0) or shot (kind 1): both start the dying pose
    public static void setMotion(int kind) {
        playerState = 6;
        actionState = 0;
        riderIndex = -1;
        velocityX = 0;
        verticalSpeed = -baseSpeed;
        animTimer = 0;
    }

    // The value of a level tile (GameCanvas.tileOffsets); 0 is empty, outside the map too
    public static byte tileAt(int col, int row) {
        if (col < 0 || col >= GameCanvas.sceneColumns || row < 0 || row >= 8) {
            return 0;
        }
        return GameCanvas.tileOffsets[GameCanvas.levelData[row * GameCanvas.sceneColumns + col] & 0x7F];
    }

    // Keeps the column of a flower taken in the first free byte of the level's three
    public static void pickUp(int level, int col) {
        for (int i = level * 3; i < level * 3 + 3; i++) {
            if (collected[i] == 0) {
                collected[i] = (byte) col;
                return;
            }
        }
    }

    // The world of a level, from GameCanvas.levelWorld; stageNumber becomes its place in that world
    public static int worldNumber(int level) {
        int first = level;
        while (first > 0 && GameCanvas.levelWorld[first - 1] == GameCanvas.levelWorld[level]) {
            first--;
        }
        stageNumber = level - first + 1;
        return GameCanvas.levelWorld[level] + 1;
    }

    // Animations of sequence 0: 0 standing, 1 walking, 2 in the air, 3 climbing, 4 on a rope,
    // 5 dying, 6 the game over pose
    public static void paint(Graphics g) {
        // blinks while invulnerable
        if (invincibleTimer > 0 && GameCanvas.tickTime / 100 % 2 == 0) {
            return;
        }
        int anim;
        switch (playerState) {
            case 1:
                anim = 2;
                break;
            case 2:
                anim = 3;
                break;
            case 6:
                anim = 5;
                break;
            case 8:
                anim = 4;
                break;
            default:
                anim = velocityX == 0 ? 0 : 1;
                break;
        }
        playerAnim.setSequence(0);
        playerAnim.draw(g, anim, GameCanvas.tickTime, playerX - GameCanvas.scrollX + GameCanvas.leftMargin,
                playerY + GameCanvas.viewY, (byte) (facingLeft ? 1 : 0));
    }
}
