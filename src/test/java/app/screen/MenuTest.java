package app.screen;

import static app.screen.GameDriver.*;
import static org.junit.Assert.*;

import org.junit.Test;

public class MenuTest {
    @Test
    public void startsToMainMenu() throws Exception {
        startToMenu();
        assertEquals(2, GameCanvas.sceneState);
        System.out.println("glyph " + GameCanvas.font.glyphHeight + " small " + GameCanvas.smallFont.glyphHeight);
    }
}
