package app.screen;

import static app.screen.GameDriver.*;
import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.Test;

// Level 1-5 (l4.dat), opened by the cheat, has one shooter (type 17) at column 19 that shoots left
public class ShooterTest {
    static int shooter;

    @BeforeClass
    public static void startGame() throws Exception {
        startToMenu("Cheats: true");
        choose(9);
        startLevel();
        for (char key : GameCanvas.instance.cheatCode) {
            press(key);
        }
        pauseGame();
        choose(33);
        choose(9);
        choose(17);
        while (GameCanvas.instance.menuPanel.selected > 4) {
            press(UP);
        }
        startLevel();
        assertEquals("level 1-5", 4, GameCanvas.currentLevel);
        for (int i = 0; i < GameWorld.objectCount; i++) {
            if (GameWorld.objects[i * 4 + 2] == 17) {
                shooter = (GameWorld.objects[i * 4 + 3] & 255) | (GameWorld.objects[i * 4 + 1] & 31) << 8;
            }
        }
    }

    // The shooter's byte 0: how far its shot has flown, 0 while it idles
    static int distance() {
        assertNotEquals("the player is hit", 6, GameState.playerState);
        return GameWorld.tileData[shooter] & 255;
    }

    // Standing just past the shooter's cell: no shot hits while it idles or as it fires left, and a
    // shot ends at the range in its byte 2, after which the shooter idles again
    @Test
    public void theShotEndsAtItsRangeAndAnIdleShooterHitsNoOne() {
        pauseGame();
        GameState.fixedPlayerX = 19 * 22 + 32 << 8;
        choose(32);
        waitFor("a shot", () -> distance() > 0, 10000);
        waitFor("the shot's end", () -> distance() == 0, 10000);
        waitFor("the next shot", () -> distance() > 0, 10000);
    }
}
