/*
 * Picks quit from the menu, answers yes with the left soft key, and expects the MIDlet to end and
 * GameCanvas.running to be cleared.
 */
package app.screen;

import static app.screen.GameDriver.*;
import static org.junit.Assert.*;

import org.junit.Test;

public class QuitTest {
    @Test
    public void quitAnsweredYesEndsTheMidlet() throws Exception {
        startToMenu();
        choose(15);
        waitForDialog("Quit");
        press(SOFT_LEFT);
        waitFor("the MIDlet to end", GameDriver::ended, 10000);
        assertFalse(GameCanvas.running);
    }
}
