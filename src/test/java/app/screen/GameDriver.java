/*
 * Drives one MicroEmulator headless instance of the game from JUnit tests. start writes a
 * temporary JAD, launches the MIDlet and waits for its GameCanvas. The other helpers then send key
 * and pointer events through the emulator's DisplayAccess and poll the game's static state with
 * waitFor until the expected screen appears, failing the test on timeout. startServer runs the
 * score server from stubs/ScoreServer.java as a separate process and collects its output in
 * serverLog, which tests search to see which requests the game made.
 */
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
    /**
     * These codes go to keyPressed as they are; digit and '*' keys are passed as their character
     * codes, as in press('0').
     */
    public static final int SOFT_LEFT = -6, SOFT_RIGHT = -7, UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5;

    // settings: JAD lines such as "Cheats: true"
    public static void start(String... settings) throws Exception {
        File jad = File.createTempFile("game", ".jad");
        jad.deleteOnExit();
        FileWriter out = new FileWriter(jad);
        // MIDlet-Version 1.2.3 is the version the About dialog test expects to find.
        out.write("MIDlet-Name: Test\nMIDlet-Vendor: Test\nMIDlet-Version: 1.2.3\n"
                + "MIDlet-1: Game,,z.playw.pumpetplatform.Mid\n");
        for (int i = 0; i < settings.length; i++) {
            out.write(settings[i] + "\n");
        }
        out.close();
        // Loading the MIDlet with the system class loader lets the tests read the same GameCanvas
        // and GameState statics that the game changes.
        Headless.main(new String[]{"--appclassloader", "system", "z.playw.pumpetplatform.Mid",
                "--propertiesjad", jad.getPath()});
        waitFor("the game canvas", () -> display().getCurrent() instanceof GameCanvas, 20000);
    }

    // Starts the game and goes past the intro, the splash and the sound question (sound off)
    public static void startToMenu(String... settings) throws Exception {
        start(settings);
        // Each key waits for its screen first, since a key pressed too early would reach the
        // previous screen instead.
        waitFor("the intro", () -> GameCanvas.introStep >= 1, 10000);
        press('0');
        waitFor("the splash", () -> GameCanvas.sceneState == 1, 10000);
        press(FIRE);
        waitFor("the sound question", () -> GameCanvas.sceneState == 2 && GameCanvas.menuScreen == 4, 10000);
        // DOWN then FIRE picks the second answer of the sound question.
        press(DOWN);
        press(FIRE);
        waitFor("the main menu", () -> GameCanvas.menuScreen == 0, 10000);
    }

    // From the level select: the highlighted level, until the player stands in it
    public static void startLevel() {
        press(FIRE);
        waitFor("the level", () -> GameCanvas.subState == 4 && !GameCanvas.needLevelLoad, 15000);
        waitFor("the landing", () -> GameState.playerState == 0, 5000);
    }

    public static void pauseGame() {
        press(SOFT_RIGHT);
        waitFor("the pause menu", () -> GameCanvas.subState == 6 && GameCanvas.menuScreen == 8, 5000);
    }

    public static DisplayAccess display() {
        return MIDletBridge.getMIDletAccess().getDisplayAccess();
    }

    public static void press(int code) {
        // The 120 ms pauses after the press and after the release give the game thread time to see
        // both before the next key.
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
        // Takes at most 20 steps, each press moving one place toward the item's index; from index
        // 0 to an item at index 2 takes two DOWN presses. indexOf fails the test at once if the
        // item is not on the current screen.
        for (int i = 0; i < 20 && canvas.screenItems[canvas.menuPanel.selected] != itemId; i++) {
            press(canvas.menuPanel.selected < indexOf(canvas.screenItems, itemId) ? DOWN : UP);
        }
        assertTrue("item " + itemId + " highlighted", canvas.screenItems[canvas.menuPanel.selected] == itemId);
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

    public static void waitForScreen(int screen) {
        // Also waits for any dialog to close, so a screen number reached while a dialog is still
        // open does not count.
        waitFor("menu screen " + screen, () -> GameCanvas.menuScreen == screen && dialog() == null, 10000);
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
        // The end shows either as the display no longer holding a Canvas or as the emulator's
        // launcher being current.
        return !(display().getCurrent() instanceof Canvas) || MIDletBridge.getMIDletContext().isLauncher();
    }

    public static void waitFor(String what, BooleanSupplier condition, long millis) {
        long end = System.currentTimeMillis() + millis;
        // The condition is checked before the deadline, so one that already holds passes even with
        // 0 ms; otherwise it is polled every 20 ms.
        while (!condition.getAsBoolean()) {
            assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
            pause(20);
        }
    }

    public static void pause(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            // An interrupt becomes an unchecked exception, so callers need no throws clause.
            throw new RuntimeException(e);
        }
    }

    // The stand-in score server (stubs/ScoreServer.java) in a process of its own, and its log
    public static Process server;
    /**
     * A copy-on-write list, because the reader thread adds lines while test code iterates over it
     * in logged and count.
     */
    public static final java.util.List<String> serverLog = new java.util.concurrent.CopyOnWriteArrayList<>();

    // Starts the stand-in on the given port, or on a free one for 0, and returns the port
    public static int startServer(int port) throws Exception {
        // Port 0 binds a free loopback port only to learn its number, then frees it for the server
        // to take.
        if (port == 0) {
            java.net.ServerSocket socket = new java.net.ServerSocket(0, 1, java.net.InetAddress.getLoopbackAddress());
            port = socket.getLocalPort();
            socket.close();
        }
        // Each start empties the log, so logged and count see only lines from this server process.
        serverLog.clear();
        // The java launcher runs the single source file directly, and stderr is merged so error
        // output also reaches serverLog.
        Process process = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "stubs/ScoreServer.java",
                "" + port).redirectErrorStream(true).start();
        server = process;
        // The hook ends the server if the test JVM exits without calling stopServer.
        Runtime.getRuntime().addShutdownHook(new Thread(process::destroy));
        java.io.BufferedReader in = new java.io.BufferedReader(new java.io.InputStreamReader(process.getInputStream()));
        new Thread(() -> {
            try {
                for (String line = in.readLine(); line != null; line = in.readLine()) {
                    serverLog.add(line);
                }
            } catch (java.io.IOException e) {
                // the stand-in has ended
            }
        }).start();
        // Returning only after "listening" appears means the game is not pointed at the port
        // before the server accepts requests.
        waitFor("the stand-in score server", () -> logged("listening"), 30000);
        return port;
    }

    public static void stopServer() throws InterruptedException {
        server.destroy();
        // Waiting for the exit makes sure the process is gone before a test expects connection
        // errors.
        server.waitFor();
    }

    // True once a line of the stand-in's log holds the text
    public static boolean logged(String text) {
        for (String line : serverLog) {
            if (line.indexOf(text) >= 0) {
                return true;
            }
        }
        return false;
    }
}
