/*
 * Starts the game without input and follows the intro by polling GameCanvas state: the logo loads,
 * the wipe runs, the splash shows and the sound question follows, and pressing fire on the
 * question opens menu screen 0 with sound on.
 */
package app.screen;

import static app.screen.GameDriver.*;
import static org.junit.Assert.*;

import org.junit.Test;

import z.playw.pumpetplatform.Mid;

public class StartTest {
    // Left alone, the logo, its wipe and the splash pass by themselves; the sound question follows
    @Test
    public void introAndSplashRunToTheSoundQuestion() throws Exception {
        start();
        waitFor("the logo", () -> GameCanvas.introStep == 1 && GameCanvas.loadingImage != null, 10000);
        assertEquals(85, GameCanvas.loadingImage.getWidth());
        waitFor("the wipe", () -> GameCanvas.introStep == 3, 10000);
        waitFor("the splash", () -> GameCanvas.sceneState == 1, 15000);
        assertNull("the logo is released", GameCanvas.loadingImage);
        // Timed from when the splash is first seen, so the 2500 ms bound leaves room for polling
        // delay.
        long shown = System.currentTimeMillis();
        waitFor("the sound question", () -> GameCanvas.sceneState == 2, 10000);
        assertTrue("the splash stays about 3 s", System.currentTimeMillis() - shown > 2500);
        assertEquals(4, GameCanvas.menuScreen);
        assertArrayEquals(new short[]{21, 22}, GameCanvas.instance.screenItems);
        press(FIRE);
        waitForScreen(0);
        assertTrue(Mid.soundEnabled);
        assertEquals(1, GameCanvas.softKeys);
        assertNotNull(GameCanvas.menuLogo);
    }
}
