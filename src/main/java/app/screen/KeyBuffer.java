package app.screen;

/**
 * Queue of key events for the game loop. Key codes become the characters that GameCanvas and
 * DialogScreen switch on: left soft key '\0', right soft key '\u0001', FIRE '\u0002', LEFT, RIGHT,
 * UP and DOWN '\u0003'..'\u0006', the clear key '\t', and the digits, '*' and '#' as themselves.
 * Presses are queued with eventType 0 and releases with eventType 1. In text entry the keypad
 * types into text instead: each key cycles through its group of the map string.
 */
public final class KeyBuffer {
    public volatile boolean hasEvents = false;
    public int eventType = -100;
    public StringBuffer text = new StringBuffer();

    private String[] keyMap;
    private char[] queueChars = new char[32];
    private int[] queueTypes = new int[32];
    private int queueStart = 0;
    private int queueCount = 0;

    private boolean textEntry = false;
    private int maxLength = 0;
    private int lastKey = -1;
    private long lastKeyTime = 0L;
    private int tapIndex = 0;
    private int lastLength = 0;

    // map holds one group of characters per key, 0..9, '*' and '#', separated by '^'
    public KeyBuffer(String map) {
        keyMap = GameCanvas.splitString(map, '^');
    }

    public void start(boolean textEntry, int maxLength) {
        this.textEntry = textEntry;
        this.maxLength = maxLength;
        lastKey = -1;
    }

    public synchronized void press(int code) {
        char ch = toChar(code);
        if (ch == '\uffff') {
            return;
        }
        if (textEntry && keyIndex(ch) >= 0) {
            type(keyIndex(ch));
            return;
        }
        add(ch, 0);
    }

    public synchronized void release(int code) {
        char ch = toChar(code);
        if (ch == '\uffff' || textEntry && keyIndex(ch) >= 0) {
            return;
        }
        add(ch, 1);
    }

    public synchronized char next() {
        char ch = queueChars[queueStart];
        eventType = queueTypes[queueStart];
        queueStart = (queueStart + 1) % queueChars.length;
        queueCount--;
        hasEvents = queueCount > 0;
        return ch;
    }

    public synchronized void clear() {
        queueCount = 0;
        hasEvents = false;
    }

    private void add(char ch, int type) {
        if (queueCount == queueChars.length) {
            return;
        }
        int idx = (queueStart + queueCount) % queueChars.length;
        queueChars[idx] = ch;
        queueTypes[idx] = type;
        queueCount++;
        hasEvents = true;
    }

    // A second press of the same key within a second, with nothing deleted between, replaces the
    // last character with the next one of the key's group; any other press appends the group's
    // first character.
    private void type(int key) {
        String group = keyMap[key];
        long now = System.currentTimeMillis();
        if (key == lastKey && now - lastKeyTime < 1000L && text.length() == lastLength && lastLength > 0) {
            tapIndex = (tapIndex + 1) % group.length();
            text.setCharAt(text.length() - 1, group.charAt(tapIndex));
        } else if (text.length() < maxLength) {
            tapIndex = 0;
            text.append(group.charAt(0));
        }
        lastKey = key;
        lastKeyTime = now;
        lastLength = text.length();
    }

    private static int keyIndex(char ch) {
        if (ch >= '0' && ch <= '9') {
            return ch - '0';
        }
        if (ch == '*') {
            return 10;
        }
        if (ch == '#') {
            return 11;
        }
        return -1;
    }

    private static char toChar(int code) {
        switch (code) {
            case -6:
                return '\0';
            case -7:
                return '\u0001';
            case -5:
                return '\u0002';
            case -3:
                return '\u0003';
            case -4:
                return '\u0004';
            case -1:
                return '\u0005';
            case -2:
                return '\u0006';
            case -8:
                return '\t';
            case 42:
                return '*';
            case 35:
                return '#';
            default:
                if (code >= 48 && code <= 57) {
                    return (char) code;
                }
                return '\uffff';
        }
    }
}
