/*
 * Plays level 1-1 once, starting from a game with no save, with each test continuing in name order
 * where the last ended. The steps are landing, the hint sign, pickups, a fall to the checkpoint, a
 * jump and stomp, the moving platform and the exit. Positions are read from GameState in pixels,
 * with 22-pixel tiles, and objects are found by scanning GameWorld's object table. The last test
 * checks that the save written at the exit keeps the flowers taken.
 */
package app.screen;

import static app.screen.GameDriver.*;
import static org.junit.Assert.*;

import java.io.DataInputStream;
import java.util.function.BooleanSupplier;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import z.playw.pumpetplatform.Mid;

// A first play of level 1-1 (l0.dat), from Play with no save to its exit; each test goes on from the last
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PlayTest {
    /**
     * Set by notePopups during c_ and checked at its end.
     */
    static boolean popup1Up, popupPoints, popupFlower;

    @BeforeClass
    public static void startGame() throws Exception {
        startToMenu();
    }

    // Holds a key until the condition holds
    static void holdUntil(int code, String what, BooleanSupplier condition, long millis) {
        display().keyPressed(code);
        // The key is released even when the wait times out, so a failed test does not leave it
        // held for the next one.
        try {
            waitFor(what, condition, millis);
        } finally {
            display().keyReleased(code);
            pause(120);
        }
    }

    // Left edge of the first object of the type still in the level (columns from 250 are removed)
    static int objectX(int type) {
        // Each object takes 4 bytes: byte 0 is its column and byte 2 its type, while byte 1 (low 5
        // bits) and byte 3 form an index into tileData that gives its pixel offset within the
        // column. Example: column 10 with an offset of 5 gives 10 * 22 + 5 = 225.
        for (int i = 0; i < GameWorld.objectCount; i++) {
            if (GameWorld.objects[i * 4 + 2] == type && (GameWorld.objects[i * 4] & 255) < 250) {
                int data = (GameWorld.objects[i * 4 + 3] & 255) | (GameWorld.objects[i * 4 + 1] & 31) << 8;
                return (GameWorld.objects[i * 4] & 255) * 22 + (GameWorld.tileData[data] & 255);
            }
        }
        return -1000;
    }

    static boolean landed() {
        return GameState.playerState == 0;
    }

    // Notes the popups among the effects shown now
    static boolean notePopups() {
        // Effects take 4 entries each, and the list ends at the first -1; entry 3 holds the popup
        // kind.
        for (int slot = 0; slot < GameWorld.effects.length && GameWorld.effects[slot] != -1; slot += 4) {
            popup1Up |= GameWorld.effects[slot + 3] == 30;
            popupPoints |= GameWorld.effects[slot + 3] == 10;
            popupFlower |= GameWorld.effects[slot + 3] == 14;
        }
        // Always true, so it can be joined with && in a wait condition and run on every poll.
        return true;
    }

    @Test
    public void a_playWithNoSaveStartsLevelOneOnTheGround() {
        choose(9);
        assertEquals("level select", 7, GameCanvas.menuScreen);
        // With no save, only level 1 is offered.
        assertEquals("level 1 only", 1, GameCanvas.instance.screenItems.length);
        assertEquals(3, GameState.lives);
        assertEquals(0, GameState.score);
        press(FIRE);
        waitFor("the level intro", () -> GameCanvas.subState == 1, 5000);
        waitFor("the level", () -> GameCanvas.subState == 4 && !GameCanvas.needLevelLoad, 15000);
        // The player enters from above at x 44 and lands with its feet at y 154, the top of ground
        // row 7.
        assertEquals("dropping in from the top", 44, GameState.playerX);
        waitFor("the landing", PlayTest::landed, 5000);
        assertEquals("the feet on the ground row", 7 * 22, GameState.playerY);
        assertEquals(0, GameState.entranceStep);
        assertEquals("1-1", GameState.worldNumber(GameCanvas.currentLevel) + "-" + GameState.stageNumber);
        assertEquals(0, GameCanvas.scrollX);
    }

    @Test
    public void b_theHintSignOpensItsDialogOnce() {
        holdUntil(RIGHT, "the hint", () -> dialog() != null, 5000);
        assertTrue("the camera follows", GameCanvas.scrollX > 0);
        waitForDialog("Welcome");
        press(FIRE);
        waitFor("the hint to close", () -> dialog() == null, 5000);
        holdUntil(LEFT, "walking back", () -> GameState.playerX < 70, 5000);
        // Walking back left of 70 and then past 110 must not reopen the hint.
        holdUntil(RIGHT, "walking past the sign", () -> GameState.playerX > 110 || dialog() != null, 5000);
        assertNull("the sign is gone", dialog());
    }

    @Test
    public void c_takesA1UpPointsAFlowerAndAMask() {
        holdUntil(RIGHT, "the mask", () -> notePopups() && GameState.hasThirdMask, 10000);
        assertEquals(4, GameState.lives);
        // The 1UP makes 4 lives, the pickups give 205 points, and collected[0] records the
        // flower's column, 8.
        assertEquals(5 + 200, GameState.score);
        assertEquals("the flower's column", 8, GameState.collected[0]);
        assertTrue(popup1Up && popupPoints && popupFlower);
    }

    @Test
    public void d_fallingIntoAGapCostsALifeAndRestartsAtTheCheckpoint() {
        // 12 * 22 << 8 = 67584 is the checkpoint at x 264 in 1/256 pixel; playerState 6 is the
        // fall, and any other state follows the restart.
        holdUntil(RIGHT, "the checkpoint", () -> GameState.startFixedX == 12 * 22 << 8, 10000);
        holdUntil(RIGHT, "the fall", () -> GameState.playerState == 6, 10000);
        waitFor("the restart", () -> GameState.playerState != 6, 5000);
        // The fall takes back the life gained from the 1UP, leaving 3, and restarts the player at
        // x 264.
        assertEquals(3, GameState.lives);
        assertEquals(12 * 22, GameState.playerX);
        waitFor("the landing", PlayTest::landed, 5000);
    }

    @Test
    public void e_jumpsTheGapAndStompsTheWalker() {
        display().keyPressed(RIGHT);
        // Jumping from x 312 on must land beyond x 374, past the gap.
        waitFor("the run up", () -> GameState.playerX >= 312, 5000);
        display().keyPressed(UP);
        waitFor("the jump", () -> GameState.playerState == 1, 2000);
        waitFor("the landing beyond the gap", () -> landed() || GameState.playerState == 6, 5000);
        display().keyReleased(UP);
        assertTrue("beyond the gap", GameState.playerX > 16 * 22 + 22);
        int score = GameState.score;
        // UP is pressed again when the walker's left edge is within one tile of the player's x +
        // 8.
        waitFor("the walker near", () -> objectX(2) - (GameState.playerX + 8) <= 22, 10000);
        display().keyPressed(UP);
        waitFor("the stomp", () -> GameState.score > score || GameState.playerState == 6, 5000);
        display().keyReleased(UP);
        display().keyReleased(RIGHT);
        assertEquals("5 points for the walker", score + 5, GameState.score);
        assertEquals("it is gone", -1000, objectX(2));
        // The stomp bounces the player up: state 1 with a negative vertical speed.
        assertEquals(1, GameState.playerState);
        assertTrue("the bounce", GameState.verticalSpeed < 0);
    }

    @Test
    public void f_ridesTheMovingPlatform() {
        holdUntil(RIGHT, "the wide gap", () -> GameState.playerX >= 555, 10000);
        // The jump waits for the platform (type 0) to reach x 576 or less, and the ride ends once
        // the platform reaches 612.
        waitFor("the platform near", () -> objectX(0) <= 576, 10000);
        display().keyPressed(RIGHT);
        display().keyPressed(UP);
        waitFor("the ride", () -> GameState.actionState == 2 || GameState.playerState == 6, 5000);
        display().keyReleased(UP);
        display().keyReleased(RIGHT);
        // Riding means actionState 2 with the feet at y 132, one tile above the ground row.
        assertEquals("on the platform's top", 6 * 22, GameState.playerY);
        waitFor("standing still", () -> GameState.velocityX == 0, 2000);
        int x = GameState.playerX;
        waitFor("carried along", () -> GameState.playerX != x, 2000);
        assertEquals(2, GameState.actionState);
        waitFor("the far end", () -> objectX(0) >= 612, 10000);
        // Walking off past x 712 lands the player on the ground, which ends the ride (actionState
        // 0).
        holdUntil(RIGHT, "the ground beyond", () -> GameState.playerX > 32 * 22 + 8, 5000);
        waitFor("the landing", PlayTest::landed, 5000);
        assertEquals(0, GameState.actionState);
    }

    @Test
    public void g_theExitSinksThePlayerAndOffersTheNextLevel() throws Exception {
        holdUntil(RIGHT, "the exit", () -> GameCanvas.subState == 5, 10000);
        int y = GameState.playerY;
        // Sinking means exitState is set and y is more than one tile below where the exit began.
        waitFor("sinking", () -> GameState.exitState > 0 && GameState.playerY > y + 22, 5000);
        waitFor("the level select", () -> GameCanvas.sceneState == 2 && GameCanvas.menuScreen == 7, 10000);
        assertEquals("levels 1 and 2", 2, GameCanvas.instance.screenItems.length);
        assertEquals(1, GameCanvas.instance.menuPanel.selected);
        // In the "sg" record, after the first int, ints 2, 3 and 7 of the next eight hold lives,
        // score and the next level.
        DataInputStream saved = Mid.openRecord("sg");
        saved.readInt();
        int[] ints = new int[8];
        for (int i = 0; i < 8; i++) {
            ints[i] = saved.readInt();
        }
        assertEquals("lives saved", 3, ints[2]);
        assertEquals("score saved", GameState.score, ints[3]);
        assertEquals("next level saved", 1, ints[7]);
    }

    @Test
    public void h_flowersTakenStayTakenThroughSaveAndLoad() {
        // The flowers at columns 8, 25 and 33 were taken in this run.
        assertArrayEquals(new byte[]{8, 25, 33}, new byte[]{GameState.collected[0], GameState.collected[1], GameState.collected[2]});
        press(SOFT_RIGHT);
        assertEquals(0, GameCanvas.menuScreen);
        // Clearing the array lets the later check show that the values came back from the save.
        GameState.collected = new byte[64];
        choose(9);
        assertEquals("continue or new game", 1, GameCanvas.menuScreen);
        choose(16);
        // Item 16 asks before starting a new game; SOFT_RIGHT declines, which stays on screen 1.
        waitForDialog("");
        press(SOFT_RIGHT);
        waitFor("no new game", () -> dialog() == null, 5000);
        assertEquals(1, GameCanvas.menuScreen);
        choose(17);
        assertEquals(7, GameCanvas.menuScreen);
        assertArrayEquals(new byte[]{8, 25, 33}, new byte[]{GameState.collected[0], GameState.collected[1], GameState.collected[2]});
        // UP moves from level 2 to level 1 before FIRE.
        press(UP);
        press(FIRE);
        waitFor("level 1 again", () -> GameCanvas.subState == 4 && !GameCanvas.needLevelLoad && GameCanvas.currentLevel == 0, 15000);
        // The flower (type 6) taken before is not placed in the level again.
        assertEquals("no flower left", -1000, objectX(6));
    }
}
