/*
 * Plays one run with online scores and cheats on. The server logs a report when the level starts
 * and another when it is won, and the cheat followed by '*' wins the level. The end of the run
 * offers to submit the score, which leads to the code prompt. After the code is refused the game
 * still returns to the menu, with the score in the local table.
 */
package app.screen;

import static app.screen.GameDriver.*;
import static org.junit.Assert.*;

import org.junit.Test;

// The end of a run with a score offers to submit it online; the run is won with the cheat
public class OnlineRunTest {
    @Test
    public void theEndOfARunOffersToSubmitItsScore() throws Exception {
        int port = startServer(0);
        startToMenu("Score-Server: http://127.0.0.1:" + port + "/score", "Online-Scores: true", "Cheats: true");
        choose(9);
        waitFor("the level select", () -> GameCanvas.menuScreen == 7, 10000);
        press(FIRE);
        waitFor("the level start's report", () -> logged("flags 100 -> 0"), 10000);
        waitFor("play", () -> GameCanvas.subState == 4 && !GameCanvas.needLevelLoad, 20000);
        display().keyPressed(RIGHT);
        waitFor("the hint", () -> dialog() != null, 10000);
        display().keyReleased(RIGHT);
        press(FIRE);
        display().keyPressed(RIGHT);
        waitFor("points", () -> GameState.score > 0, 10000);
        display().keyReleased(RIGHT);
        // The cheat is typed from the game's own cheatCode array, and '*' then wins the level.
        for (char key : GameCanvas.instance.cheatCode) {
            press(key);
        }
        assertTrue(GameCanvas.instance.cheatEnabled);
        press('*');
        waitFor("the win screen", () -> GameCanvas.subState == 7, 10000);
        int score = GameState.score;
        waitFor("the completed level's report", () -> logged("flags 000 -> 0"), 10000);
        press(FIRE);
        waitForDialog("Submit your score online?");
        press(FIRE);
        waitForDialog("Get one now?");
        press(FIRE);
        waitForDialog("Enter your code");
        // '7', '8' and '9' type the first letters of those keys: P, T and W.
        press('7');
        press('8');
        press('9');
        press(FIRE);
        waitForDialog("The code was refused.");
        assertTrue(logged("code check PTW -> 5"));
        press(FIRE);
        waitFor("the main menu", () -> GameCanvas.sceneState == 2 && GameCanvas.menuScreen == 0 && dialog() == null, 10000);
        choose(11);
        choose(25);
        waitFor("the local table", () -> dialog() != null && dialog().mode == 6, 5000);
        boolean listed = false;
        for (int entry : GameCanvas.highscoreScores) {
            listed |= entry == score;
        }
        assertTrue("the score is in the local table", listed);
    }
}
