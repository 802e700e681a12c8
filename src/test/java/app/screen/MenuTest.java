/*
 * Checks the main menu from one game started for the whole class: moving the highlight with keys
 * and taps, then the sound, Help, About, Full game, Highscores and Quit items. Item and screen
 * numbers are the ids the game uses; for example, item 19 opens screen 4 and item 11 opens screen
 * 6. backToMainMenu runs after each test so that the next one finds screen 0 with no dialog.
 */
package app.screen;

import static app.screen.GameDriver.*;
import static org.junit.Assert.*;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;

import z.playw.pumpetplatform.Mid;

// The main menu's jobs; each test ends back on the main menu
public class MenuTest {
    @BeforeClass
    public static void startGame() throws Exception {
        startToMenu();
    }

    @After
    public void backToMainMenu() {
        // Up to five steps: FIRE for an open dialog whose flags lack bit 4, and SOFT_RIGHT for a
        // dialog with bit 4 set or for a screen other than 0.
        for (int i = 0; i < 5 && (dialog() != null || GameCanvas.menuScreen != 0); i++) {
            press(dialog() != null && (dialog().flags & 4) == 0 ? FIRE : SOFT_RIGHT);
        }
    }

    @Test
    public void keysMoveTheHighlightAndBackLeavesAScreen() {
        GameCanvas canvas = GameCanvas.instance;
        choose(19);
        waitForScreen(4);
        press(SOFT_RIGHT);
        waitForScreen(0);
        // Item 19 was at index 1, and leaving screen 4 puts the highlight back there.
        assertEquals("back restores the highlight", 1, canvas.menuPanel.selected);
        press(DOWN);
        // '8' moves down like DOWN, here from index 2 to 3; then UP, '2' and UP take it from 3 to
        // 2 to 1 to 0.
        press('8');
        assertEquals(3, canvas.menuPanel.selected);
        press(UP);
        press('2');
        press(UP);
        assertEquals(0, canvas.menuPanel.selected);
        press(UP);
        assertEquals("the highlight stops at the top", 0, canvas.menuPanel.selected);
        press('8');
        // '5' selects like FIRE: from index 1 it opens item 19's screen 4 again.
        press('5');
        waitForScreen(4);
        press(SOFT_RIGHT);
        waitForScreen(0);
        press(DOWN);
        // With the highlight at index 2, a tap at (20, 200) opens screen 6, and a tap at (160,
        // 200) goes back to screen 0.
        display().pointerPressed(20, 200);
        display().pointerReleased(20, 200);
        waitForScreen(6);
        display().pointerPressed(160, 200);
        display().pointerReleased(160, 200);
        waitForScreen(0);
    }

    @Test
    public void soundTurnsOnAndOff() {
        choose(19);
        waitForScreen(4);
        choose(21);
        waitForScreen(0);
        // Items 21 and 22 on screen 4 turn Mid.soundEnabled on and off and return to the main
        // menu.
        assertTrue(Mid.soundEnabled);
        choose(19);
        waitForScreen(4);
        choose(22);
        waitForScreen(0);
        assertFalse(Mid.soundEnabled);
    }

    @Test
    public void helpShowsBothDialogs() {
        choose(13);
        assertEquals(5, GameCanvas.menuScreen);
        choose(26);
        waitForDialog("Jump");
        press(FIRE);
        // FIRE does not close this first help dialog; only SOFT_RIGHT does.
        assertNotNull("a dialog with only Back stays open on select", dialog());
        press(SOFT_RIGHT);
        waitFor("the help dialog to close", () -> dialog() == null, 5000);
        choose(27);
        waitForDialog("Third mask");
        DialogScreen help = dialog();
        assertEquals(4, help.style);
        assertTrue("the text moves right for the icons", help.x > 2);
        // The items text has its '$' marks turned into spaces and is moved right for the icons (x
        // above 2), and its icon rows have offsets that grow down the text.
        assertTrue("each $ becomes a space", dialogText().indexOf('$') < 0);
        assertTrue("the icons line up with their lines", help.columnOffsets[3] > help.columnOffsets[1]);
        press(SOFT_RIGHT);
        waitFor("the items dialog to close", () -> dialog() == null, 5000);
        press(SOFT_RIGHT);
        waitForScreen(0);
        GameCanvas canvas = GameCanvas.instance;
        assertEquals("back from Help restores its highlight", 13, canvas.screenItems[canvas.menuPanel.selected]);
    }

    @Test
    public void aboutShowsTheVersion() {
        choose(14);
        // "1.2.3" comes from the MIDlet-Version line that GameDriver.start writes.
        waitForDialog("V.1.2.3");
        press(SOFT_RIGHT);
        waitFor("the about dialog to close", () -> dialog() == null, 5000);
        assertEquals(0, GameCanvas.menuScreen);
    }

    @Test
    public void fullGameWithPurchaseOffShowsItsMessage() {
        choose(12);
        // With Purchase-Enabled not set, the flag is false, so the game shows a message instead of
        // ending.
        waitForDialog("not available");
        press(SOFT_RIGHT);
        waitFor("the message to close", () -> dialog() == null, 5000);
        assertFalse(ended());
    }

    @Test
    public void highscoresShowTheLocalTable() {
        choose(11);
        assertEquals(6, GameCanvas.menuScreen);
        assertArrayEquals(new short[]{23, 24, 25}, GameCanvas.instance.screenItems);
        choose(25);
        waitFor("the local table", () -> dialog() != null && dialog().mode == 6, 5000);
        // The local table holds five scores.
        assertEquals(5, GameCanvas.highscoreScores.length);
        press(FIRE);
        waitFor("the table to close", () -> dialog() == null, 5000);
        assertEquals(6, GameCanvas.menuScreen);
    }

    @Test
    public void quitAnsweredNoStays() {
        choose(15);
        waitForDialog("Quit");
        // SOFT_RIGHT answers no, so the MIDlet keeps running on the main menu.
        press(SOFT_RIGHT);
        waitFor("the question to close", () -> dialog() == null, 5000);
        assertFalse(ended());
        assertEquals(0, GameCanvas.menuScreen);
    }
}
