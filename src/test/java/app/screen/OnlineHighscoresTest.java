/*
 * Checks the online items of the Highscores screen (23 and 24) against a score server process:
 * asking for a code, typing it with the phone keys, its refusal and a connection error. The
 * server's log lines show which requests arrived. Test order is not fixed, so tests count lines
 * before and after instead of expecting an empty log.
 */
package app.screen;

import static app.screen.GameDriver.*;
import static org.junit.Assert.*;


import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;

import z.playw.pumpetplatform.Mid;

// Highscores > online against the stand-in score server; each test ends on the Highscores screen
public class OnlineHighscoresTest {
    static int port;

    @BeforeClass
    public static void startGame() throws Exception {
        port = startServer(0);
        startToMenu("Score-Server: http://127.0.0.1:" + port + "/score");
        choose(11);
    }

    @After
    public void backToHighscores() {
        waitFor("the Highscores screen", () -> dialog() == null && GameCanvas.menuScreen == 6, 10000);
        // Every check in this class is refused, so the saved code must still be empty.
        assertEquals("no code is ever granted", "", Mid.licenseCode);
    }

    static int count(String text) {
        int n = 0;
        for (String line : serverLog) {
            // Counts lines rather than just finding one, as logged does, so a test can show that
            // no new request came.
            n += line.indexOf(text) >= 0 ? 1 : 0;
        }
        return n;
    }

    @Test
    public void noToGettingACodeEndsIt() {
        int requests = count("code request");
        choose(23);
        waitForDialog("Get one now?");
        // SOFT_RIGHT declines, so no code request is sent.
        press(SOFT_RIGHT);
        pause(500);
        assertEquals(requests, count("code request"));
    }

    @Test
    public void theCodeIsTypedSentAndRefused() {
        choose(24);
        waitForDialog("Get one now?");
        press(FIRE);
        waitForDialog("Enter your code");
        assertTrue(logged("code request -> 0"));
        // Keys type multi-tap letters: two '2' presses within a second give B, and '3' gives D.
        // After the clear key, '4' and '5' add G and J, and the three letters "BGJ" are enough to
        // confirm.
        press('2');
        press('2');
        press('3');
        assertEquals("the same key within a second cycles its letters", "BD", GameCanvas.keys.text.toString());
        press(FIRE);
        assertEquals("no confirm with 2 characters", 3, dialog().mode);
        press(-8);
        assertEquals("the clear key deletes", "B", GameCanvas.keys.text.toString());
        press('4');
        press('5');
        press(FIRE);
        waitForDialog("The code was refused.");
        assertTrue(logged("code check BGJ -> 5"));
        press(FIRE);
    }

    @Test
    public void backspaceOnAnEmptyCodeLeaves() {
        int checks = count("code check");
        choose(23);
        waitForDialog("Get one now?");
        press(FIRE);
        waitForDialog("Enter your code");
        press(SOFT_RIGHT);
        waitFor("the prompt to close", () -> dialog() == null, 5000);
        assertEquals(checks, count("code check"));
    }

    @Test
    public void withTheServerStoppedAConnectionErrorAsksToRetry() throws Exception {
        stopServer();
        try {
            choose(23);
            waitForDialog("Get one now?");
            press(FIRE);
            waitForDialog("Connection error. Retry?");
            DialogScreen first = dialog();
            press(FIRE);
            waitFor("the question again", () -> dialog() != first && dialogText() != null
                    && dialogText().indexOf("Retry?") >= 0, 10000);
            press(SOFT_RIGHT);
        } finally {
            // Restarting on the same port, even after a failure, lets later tests reach the
            // server, with the log starting empty again.
            startServer(port);
        }
    }
}
