/*
 * Quits from the main menu with a score server set, and checks that the session report, carrying
 * the Game-Id and a time, appears only after quitting.
 */
package app.screen;

import static app.screen.GameDriver.*;
import static org.junit.Assert.*;

import org.junit.Test;

// Quitting reports the session to the stand-in score server
public class OnlineSessionTest {
    @Test
    public void quittingReportsTheSession() throws Exception {
        int port = startServer(0);
        startToMenu("Score-Server: http://127.0.0.1:" + port + "/score", "Game-Id: pumpet");
        assertFalse(logged("session"));
        choose(15);
        waitForDialog("Quit");
        press(FIRE);
        waitFor("the game to end", GameDriver::ended, 10000);
        waitFor("the session report", () -> logged("game 'pumpet' time "), 10000);
        assertTrue(logged("flags 000 -> 0"));
    }
}
