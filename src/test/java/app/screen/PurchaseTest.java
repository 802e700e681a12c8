/*
 * Starts the game with purchasing configured, declines the Buy dialog once, then accepts it, and
 * expects the MIDlet to end and a message to carry the purchase URL.
 */
package app.screen;

import static app.screen.GameDriver.*;
import static org.junit.Assert.*;

import java.util.Base64;

import org.junit.Test;
import org.microemu.app.ui.Message;

public class PurchaseTest {
    /**
     * Collects the text of every reported message; volatile so that waitFor's polling sees what
     * the listener appends.
     */
    static volatile String request = "";

    @Test
    public void confirmedPurchaseSendsTheRequestAndEnds() throws Exception {
        Message.addListener((level, title, text, error) -> request += text);
        startToMenu("Purchase-Enabled: true", "Purchase-Url: http://localhost/buy", "Purchase-Data: 123abcd");
        choose(12);
        waitForDialog("Buy");
        press(SOFT_RIGHT);
        waitForScreen(0);
        assertEquals("no request after no", "", request);
        choose(12);
        waitForDialog("Buy");
        press(SOFT_LEFT);
        waitFor("the MIDlet to end", GameDriver::ended, 10000);
        byte[] data = {0, 123, (byte) 0xab, (byte) 0xcd, (byte) 0x82, 1, 0, 0, 3, (byte) 0xe9};
        // Base64's +, / and = are percent-encoded so that the expected text matches the URL's
        // query value.
        String packed = Base64.getEncoder().encodeToString(data).replace("+", "%2B").replace("/", "%2F").replace("=", "%3D");
        waitFor("the request", () -> request.indexOf("http://localhost/buy?dat=" + packed) >= 0, 5000);
    }
}
