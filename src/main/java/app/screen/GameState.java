package app.screen;

import javax.microedition.lcdui.Graphics;

// SKELETON: to be completed by issue "Play"
public final class GameState {
    public static int lives, score, maxLevelReached, unlockedLevel, saveHeader, saveTag;
    public static long totalPlayTime;
    public static byte[] collected = new byte[64];
    public static Animation playerAnim;
    public static int spriteWidth, spriteHeight, spriteOffsetY, altSpriteHeight;
    public static int hitWidth, hitHeight, hitOffsetX, headOffset;
    public static int speedFactor = 1024, speedMultiplier = 1, velocity, baseSpeed;
    public static int playerX, playerY, fixedPlayerX, fixedPlayerY, startFixedX, tileX, row, floorY;
    public static int velocityX, verticalSpeed, playerState, actionState, entranceStep;
    public static int exitState, exitX, exitY, riderIndex = -1, targetOffset, grabbedIndex = -1, ladderX, animTimer, stageNumber;
    public static int invincibleTimer;
    public static boolean facingLeft, invincible, hasFirstMask, hasSecondMask, hasThirdMask, thirdMaskSpent, levelDone, jumping, moved;

    public static void init() {
    }

    public static void reset() {
    }

    public static void update() {
    }

    public static void updateAction() {
    }

    public static void updateExit() {
    }

    public static void animateExit() {
    }

    public static void resetMotion() {
    }

    public static void setMotion(int kind) {
    }

    public static byte tileAt(int col, int row) {
        return 0;
    }

    public static void pickUp(int level, int col) {
    }

    public static int worldNumber(int level) {
        return 1;
    }

    public static void paint(Graphics g) {
    }
}
