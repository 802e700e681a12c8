package app.screen;

import static app.screen.GameDriver.*;
import static org.junit.Assert.*;

import org.junit.Test;

public class StartWithoutLogoTest {
    // With the logo turned off the intro runs without it, on to the splash
    @Test
    public void introRunsWithoutTheLogo() throws Exception {
        start("Show-Logo: false");
        waitFor("the splash", () -> GameCanvas.sceneState == 1, 15000);
        assertNull(GameCanvas.loadingImage);
    }
}
