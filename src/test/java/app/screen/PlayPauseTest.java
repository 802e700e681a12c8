/*
 * Runs one game through pausing, ending a run, game over and winning, in test-name order, because
 * each test starts where the last one stopped. The class starts level 1 with cheats allowed. Tests
 * reach the pause menu (screen 8) with the right soft key; there, item 32 resumes, 33 ends the run
 * and 13 opens help.
 */
package app.screen;

import static app.screen.GameDriver.*;
import static org.junit.Assert.*;

import java.io.DataInputStream;

import javax.microedition.lcdui.Form;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import z.playw.pumpetplatform.Mid;

// Pausing, ending a run, game over and the win screen; each test goes on from the last
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PlayPauseTest {
    @BeforeClass
    public static void startGame() throws Exception {
        startToMenu("Cheats: true");
        choose(9);
        startLevel();
    }

    @Test
    public void a_theRightSoftKeyPausesAndResumeGoesOn() {
        pauseGame();
        // tickTime is compared after resuming to show that the game clock ran again.
        long time = GameCanvas.tickTime;
        choose(13);
        assertEquals("help", 5, GameCanvas.menuScreen);
        press(SOFT_RIGHT);
        assertEquals(8, GameCanvas.menuScreen);
        int x = GameState.playerX;
        // Staying paused for 300 ms must not move the player.
        pause(300);
        assertEquals("nothing moves while paused", x, GameState.playerX);
        choose(32);
        assertEquals(4, GameCanvas.subState);
        hold(RIGHT, 300);
        assertTrue("play goes on", GameState.playerX > x);
        assertTrue(GameCanvas.tickTime > time);
    }

    @Test
    public void b_hidingTheGamePausesIt() {
        // Showing another Displayable in place of the canvas pauses the game, and putting the
        // canvas back leaves it paused until Resume.
        display().setCurrent(new Form("away"));
        waitFor("the pause menu", () -> GameCanvas.subState == 6, 5000);
        display().setCurrent(GameCanvas.instance);
        choose(32);
        assertEquals(4, GameCanvas.subState);
    }

    @Test
    public void c_endGameGoesToTheMenuWithTheScoreInTheLocalHighscores() throws Exception {
        display().keyPressed(RIGHT);
        waitFor("the hint", () -> dialog() != null, 5000);
        display().keyReleased(RIGHT);
        press(FIRE);
        waitFor("the hint to close", () -> dialog() == null, 5000);
        display().keyPressed(RIGHT);
        // The walk right from the start collects the 1UP and 5 points, giving 4 lives.
        waitFor("1UP and points", () -> GameState.score == 5, 5000);
        display().keyReleased(RIGHT);
        assertEquals(4, GameState.lives);
        pauseGame();
        choose(33);
        assertEquals(2, GameCanvas.sceneState);
        assertEquals(0, GameCanvas.menuScreen);
        // The "lhm" record holds the local table; the int after the first is the top score, 5
        // here.
        DataInputStream table = Mid.openRecord("lhm");
        table.readInt();
        assertEquals(5, table.readInt());
    }

    @Test
    public void d_losingTheLastLifeShowsGameOverThenTheMenu() {
        choose(9);
        // Item 17 continues from the save and opens the level select.
        choose(17);
        startLevel();
        pauseGame();
        GameState.lives = 1;
        // The position is in 1/256 pixel, so 320 << 8 places the player at x 320, from where
        // walking right leads to game over.
        GameState.fixedPlayerX = 320 << 8;
        choose(32);
        hold(RIGHT, 600);
        waitFor("game over", () -> GameCanvas.subState == 7, 10000);
        assertEquals(0, GameState.lives);
        assertFalse(GameCanvas.gameWon);
        press(FIRE);
        waitFor("the menu", () -> GameCanvas.sceneState == 2 && GameCanvas.menuScreen == 0, 10000);
        // The menu after game over starts a new run with 3 lives.
        assertEquals("a new run", 3, GameState.lives);
    }

    @Test
    public void e_theCheatAndStarShowTheWinScreen() {
        choose(9);
        choose(17);
        startLevel();
        char[] code = GameCanvas.instance.cheatCode;
        for (int i = 0; i < code.length; i++) {
            press(code[i]);
        }
        assertTrue(GameCanvas.instance.cheatEnabled);
        press('*');
        waitFor("the win screen", () -> GameCanvas.subState == 7, 5000);
        assertTrue(GameCanvas.gameWon);
        assertNotNull(GameCanvas.gameWinImage);
        press(FIRE);
        waitFor("the menu", () -> GameCanvas.sceneState == 2 && GameCanvas.menuScreen == 0, 10000);
    }
}
