package app.screen;

import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileWriter;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Canvas;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts the game in MicroEmulator's headless device (one per test JVM) and presses its keys.
 */
public final class GameDriver {
    public static final int SOFT_LEFT = -6, SOFT_RIGHT = -7, UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5;

    // settings: JAD lines such as "Cheats: true"
    public static void start(String... settings) throws Exception {
        File jad = File.createTempFile("game", ".jad");
        jad.deleteOnExit();
        FileWriter out = new FileWriter(jad);
        out.write("MIDlet-Name: Test\nMIDlet-Vendor: Test\nMIDlet-Version: 1.2.3\n"
                + "MIDlet-1: Game,,z.playw.pumpetplatform.Mid\n");
        for (int i = 0; i < settings.length; i++) {
            out.write(settings[i] + "\n");
        }
        out.close();
        Headless.main(new String[]{"--appclassloader", "system", "z.playw.pumpetplatform.Mid",
                "--propertiesjad", jad.getPath()});
        waitFor("the game canvas", () -> display().getCurrent() instanceof GameCanvas, 20000);
    }

    // Starts the game and goes past the intro, the splash and the sound question (sound off)
    public static void startToMenu(String... settings) throws Exception {
        start(settings);
        waitFor("the intro", () -> GameCanvas.introStep >= 1, 10000);
        press('0');
        waitFor("the splash", () -> GameCanvas.sceneState == 1, 10000);
        press(FIRE);
        waitFor("the sound question", () -> GameCanvas.sceneState == 2 && GameCanvas.menuScreen == 4, 10000);
        press(DOWN);
        press(FIRE);
        waitFor("the main menu", () -> GameCanvas.menuScreen == 0, 10000);
    }

    public static DisplayAccess display() {
        return MIDletBridge.getMIDletAccess().getDisplayAccess();
    }

    public static void press(int code) {
        display().keyPressed(code);
        pause(120);
        display().keyReleased(code);
        pause(120);
    }

    public static void hold(int code, long millis) {
        display().keyPressed(code);
        pause(millis);
        display().keyReleased(code);
        pause(120);
    }

    // Moves the menu highlight to the item with the given id, then selects it
    public static void choose(int itemId) {
        GameCanvas canvas = GameCanvas.instance;
        while (canvas.tileRow[canvas.menuPanel.selected] != itemId) {
            press(canvas.menuPanel.selected < indexOf(canvas.tileRow, itemId) ? DOWN : UP);
        }
        press(FIRE);
    }

    private static int indexOf(short[] items, int id) {
        for (int i = 0; i < items.length; i++) {
            if (items[i] == id) {
                return i;
            }
        }
        throw new AssertionError("no item " + id + " on screen " + GameCanvas.menuScreen);
    }

    public static DialogScreen dialog() {
        return GameCanvas.instance.dialog;
    }

    public static String dialogText() {
        DialogScreen d = dialog();
        return d == null ? null : new String(d.body);
    }

    public static void waitForDialog(String containing) {
        waitFor("a dialog with \"" + containing + "\"",
                () -> dialogText() != null && dialogText().indexOf(containing) >= 0, 10000);
    }

    // True once the MIDlet has ended and the emulator shows its launcher
    public static boolean ended() {
        return !(display().getCurrent() instanceof Canvas) || MIDletBridge.getMIDletContext().isLauncher();
    }

    public static void waitFor(String what, BooleanSupplier condition, long millis) {
        long end = System.currentTimeMillis() + millis;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
            pause(20);
        }
    }

    public static void pause(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }
}
