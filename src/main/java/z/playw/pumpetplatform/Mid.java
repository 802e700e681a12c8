/*
 * Starts the game and holds its shared settings and storage helpers. The first startApp fills the
 * static fields from JAD attributes and from the "settings" record. It then starts a thread that
 * calls GameCanvas.runLoop and ends the MIDlet when that call returns. The record helpers keep one
 * record per store, at ID 1. saveSettings writes the code in the same writeUTF form that startApp
 * reads back with readString, while pack and encodeForUrl turn bytes into text.
 */
package z.playw.pumpetplatform;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

import app.screen.GameCanvas;

/**
 * The MIDlet: reads the settings from the application properties (the JAD), shows GameCanvas and
 * runs its loop in a thread; when the loop returns the MIDlet ends.
 */
public final class Mid extends MIDlet implements Runnable {
    /**
     * Set once by the first startApp; because it is then non-null, every later startApp call
     * returns at once.
     */
    public static Mid instance;
    public static String version = "";
    public static String gameId = "";
    public static boolean showLogo = true;
    public static boolean soundEnabled = false;
    public static boolean purchaseEnabled = false;
    public static String purchaseUrl = "";
    public static String purchaseData = "";
    public static boolean onlineEnabled = false;
    public static boolean cheatsAllowed = false;
    // The code for the online services, kept in the "settings" record, and one being entered
    public static String licenseCode = "";
    public static String pendingCode = "";
    // The extra menu (screen 3): its item label indexes, titles and labels
    public static short[] extraMenuItems = {};
    public static String[] extraMenuTitles = {""};
    public static int extraMenuTitleIndex = 0;
    public static String[] labelNames = {};

    private GameCanvas canvas;

    protected void startApp() {
        // startApp runs again after a resume from pauseApp; returning here keeps a second canvas
        // and loop thread from starting.
        if (instance != null) {
            return;
        }
        instance = this;
        version = setting("MIDlet-Version", "1.0");
        gameId = setting("Game-Id", "");
        purchaseUrl = setting("Purchase-Url", "");
        purchaseData = setting("Purchase-Data", "");
        // A flag is on only for the exact, case-sensitive text "true" after trimming, so "TRUE" or
        // "yes" leave it off.
        showLogo = setting("Show-Logo", "true").equals("true");
        purchaseEnabled = setting("Purchase-Enabled", "false").equals("true");
        onlineEnabled = setting("Online-Scores", "false").equals("true");
        cheatsAllowed = setting("Cheats", "false").equals("true");
        // No store or no record leaves licenseCode empty, and a record that cannot be read falls
        // to the catch and empties it too.
        DataInputStream in = openRecord("settings");
        if (in != null) {
            try {
                licenseCode = readString(in);
            } catch (IOException e) {
                licenseCode = "";
            }
        }
        canvas = new GameCanvas();
        Display.getDisplay(this).setCurrent(canvas);
        // The loop runs on its own thread so that startApp can return.
        new Thread(this).start();
    }

    public void run() {
        // Blocks for the whole game, so notifyDestroyed follows only once the loop returns.
        canvas.runLoop();
        notifyDestroyed();
    }

    protected void pauseApp() {
    }

    protected void destroyApp(boolean unconditional) {
    }

    private String setting(String name, String value) {
        String found = getAppProperty(name);
        // A missing attribute gives the default unchanged, while a found one is trimmed.
        return found == null ? value : found.trim();
    }

    // The first record of the store, or null when there is none
    public static DataInputStream openRecord(String name) {
        try {
            // Passing false means a missing store throws, which gives null here instead of
            // creating an empty store.
            RecordStore store = RecordStore.openRecordStore(name, false);
            byte[] data = store.getRecord(1);
            store.closeRecordStore();
            return new DataInputStream(new ByteArrayInputStream(data));
        } catch (Exception e) {
            return null;
        }
    }

    public static void saveRecord(String name, ByteArrayOutputStream data) {
        try {
            RecordStore store = RecordStore.openRecordStore(name, true);
            byte[] bytes = data.toByteArray();
            // An empty store gets its first record, which a new store numbers 1, so later saves
            // overwrite that same record and openRecord finds it.
            if (store.getNumRecords() == 0) {
                store.addRecord(bytes, 0, bytes.length);
            } else {
                store.setRecord(1, bytes, 0, bytes.length);
            }
            store.closeRecordStore();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void saveSettings() {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            // The record holds only the length-prefixed code, matching the single readString in
            // startApp.
            out.write(toBytes(licenseCode));
            saveRecord("settings", out);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    // Strings are a 2-byte length and the UTF-8 bytes, read and written alike
    public static String readString(InputStream in) throws IOException {
        // Wrapping any stream works because readUTF reads the 2-byte length first and then exactly
        // that many bytes.
        return new DataInputStream(in).readUTF();
    }

    public static byte[] toBytes(String s) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // writeUTF throws UTFDataFormatException, an IOException, when the encoded string is
        // longer than 65535 bytes.
        new DataOutputStream(out).writeUTF(s);
        return out.toByteArray();
    }

    // Base64 of the bytes, as ASCII
    public static byte[] pack(byte[] data) {
        String alphabet = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/";
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Each group of 3 bytes becomes 4 characters; missing bytes in the last group count as
        // zero, and their places are padded with '='.
        for (int i = 0; i < data.length; i += 3) {
            int n = (data[i] & 0xFF) << 16;
            if (i + 1 < data.length) {
                n |= (data[i + 1] & 0xFF) << 8;
            }
            if (i + 2 < data.length) {
                n |= data[i + 2] & 0xFF;
            }
            for (int k = 0; k < 4; k++) {
                // i + k - 1 < length always lets k=0 and k=1 through, and lets k=2 and k=3 through
                // only if bytes i+1 and i+2 exist. Example: the single byte 0x4D gives n =
                // 0x4D0000 and the groups 19 and 16, so the output is "TQ==".
                if (i + k - 1 < data.length) {
                    // Shift binds more loosely than minus, so this shifts n right by 18-6k and
                    // masks the low six bits.
                    out.write(alphabet.charAt(n >> 18 - 6 * k & 0x3F));
                } else {
                    out.write('=');
                }
            }
        }
        return out.toByteArray();
    }

    // URL encoding: letters, digits and "-_.*" stay, a space becomes '+' when asked, the rest %XX
    public static String encodeForUrl(byte[] data, boolean spaceAsPlus) {
        StringBuffer out = new StringBuffer();
        for (int i = 0; i < data.length; i++) {
            // Masking gives 0..255, so the two hex digits below never index past 'F'. A multibyte
            // UTF-8 character is escaped byte by byte, so é becomes %C3%A9.
            char c = (char) (data[i] & 0xFF);
            if (c >= 'a' && c <= 'z' || c >= 'A' && c <= 'Z' || c >= '0' && c <= '9' || "-_.*".indexOf(c) >= 0) {
                out.append(c);
            } else if (c == ' ' && spaceAsPlus) {
                out.append('+');
            } else {
                // Example: a space with spaceAsPlus false gives "%20", and '/' gives "%2F".
                out.append('%').append("0123456789ABCDEF".charAt(c >> 4)).append("0123456789ABCDEF".charAt(c & 0xF));
            }
        }
        return out.toString();
    }
}
