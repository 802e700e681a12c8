package app.screen;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import z.playw.pumpetplatform.Mid;

/**
 * The main MIDP canvas for the game. Handles all screen drawing, the menu system,
 * level loading, scrolling camera, HUD, and input handling.
 * runLoop() runs the main game loop.
 */
public final class GameCanvas extends Canvas {

    // Dialog screen (shown as overlay over the canvas)
    public DialogScreen dialog = null;

    // Scene state: 0=intro, 1=splash, 2=menus, 3=game
    public static byte sceneState = 0;
    // Current menu screen ID
    public static byte menuScreen = 0;
    // Sub-state within game scene: 1=level intro, 3=stripe transition, 4=playing,
    //   5=level exit, 6=pause menu, 7=game over / win, 8=return to menu
    public static byte subState = 0;

    // Logo image shown during intro, and its position/size
    public static Image loadingImage;
    public static int loadingX;
    public static int loadingY;
    public static int loadingHeight;
    public static int loadingWidth = 85;

    // Intro animation counter (fixed-point line growth, then wipe section index)
    public static int introProgress;
    // Time of last intro step change (tick time)
    public static long lastEventTime;

    // Intro: current step of the transition sequence (0..7)
    public static int introStep = 0;
    // Language strings loaded from lang.dat (one per menu label)
    public static String[] langStrings;
    // Key input buffer with the keypad character map
    public static KeyBuffer keys = new KeyBuffer("0^1^ABC2^DEF3^GHI4^JKL5^MNO\u00d16^PQRS7^TUV8^WXYZ9^*^#");

    public static TextRenderer font;
    public static TextRenderer smallFont;

    // Background image behind menus
    public static Image menuBackground;
    // Full-screen splash image
    public static Image splashImage;
    // Menu title logo image
    public static Image menuLogo;
    // Parallax background layer images
    public static Image bgLayer0;
    public static Image bgLayer1;
    public static Image bgLayer2;
    // Game Over screen image
    public static Image gameOverImage;
    // You Win screen image
    public static Image gameWinImage;
    // HUD/status bar background (uiBck.png)
    public static Image uiBackground;

    // Menu music sound ID
    public static byte menuMusicId;

    // Count of resources loaded so far during a loading phase
    public static int loadingProgress = 0;
    // Total number of resources to load (drives the progress bar)
    public static int loadingTotal = 0;
    // True while a loading screen is displayed
    public static boolean showingLoading = false;

    // Soft key flags: each bit selects a label; bit 4 also pushes the previous screen on the back-stack
    public static byte softKeys = 0;

    // Menu item definitions: each row is an array of menu item IDs for that screen.
    public static short[][] menuItems = {
        {9, 19, 11, 12, 13, 14, 15},
        {17, 16},
        {19, 20},
        Mid.extraMenuItems,
        {21, 22},
        {26, 27},
        {23, 24, 25},
        {42},
        {32, 13, 33}
    };

    // Item IDs shown on the current menu screen
    public short[] screenItems;
    // Currently active list panel
    public ScrollableList menuPanel = null;
    // Screen back-stack: each entry is 10 bytes: [screenId, softKeys, selection(4 bytes), scroll(4 bytes)]
    public byte[] sceneStack = new byte[100];
    // Current top of sceneStack (-1 = empty)
    public int stackTop = -1;

    // Bounding box for the current menu list panel: [x, y, width, height]
    public int[] layoutBox = new int[4];
    // Currently playing level (0-based index)
    public static int currentLevel = -1;
    // Selected level (from level-select panel)
    public static int selectedLevel = 0;
    // When true, the next progress load starts again from level 0
    public static boolean resetLevelOnLoad = false;
    // Total number of playable levels
    public static int levelCount = 14;
    // Time spent in the level intro state
    public static int stateTimer = 0;
    // Countdown timer for the splash screen (milliseconds remaining)
    public static long splashCountdown = 0L;
    // Common tileset (ts5.aej)
    public static Animation baseTiles;
    // Minimum count needed per level in menu screen 9
    public static final byte[] bonusThresholds = {
        0, 0, 0, 0, 5, 5, 5, 5, 5, 15, 15, 15, 15, 15, 30
    };
    // Counter compared with bonusThresholds; the cheat sets it to 50
    public int cheatSkip = 0;

    public long holdTimer = 0L;
    public long scrollTimer = 0L;

    // When true, the game loop loads the current level on next update
    public static boolean needLevelLoad = true;

    // Set to true when the player wins the entire game
    public static boolean gameWon = false;

    // Local highscore table: scores and the level reached
    public static int[] highscoreScores = new int[]{0, 0, 0, 0, 0};
    public static int[] highscoreLevels = new int[]{0, 0, 0, 0, 0};

    // Whether the HUD is drawn
    public static boolean hudVisible = false;

    // Current horizontal camera scroll in pixels
    public static int scrollX = 0;
    // Camera scroll in fixed point (10 fractional bits)
    public static int scrollXFixed = 0;
    // Target scroll in pixels and in fixed point
    public static int targetScroll = 0;
    public static int targetScrollFixed = 0;
    // Level size in columns and in pixels
    public static int sceneColumns;
    public static int sceneWidth;

    public static int canvasWidth = 176;

    // Tile data per level tileset
    public static byte[] tileStart;
    public static byte[] tilesetIds;
    public static byte[] tilesetParams;
    public static Animation[] tilesets;
    public static byte[] tileTypes;
    public static byte[] tileOffsets;
    public static byte[] tileMap;
    public static byte[] levelData;

    // Per tileset: tiles below this index are flagged with 128 in tileTypes
    public final byte[] tileLimits = {3, 127, 127, 127, 127, 127, 127, 127, 127, 127, 127, 127, 127};

    // Per tile value, indexed by tileset id and tile index
    public static byte[][] tilesetTable = {
        {1, 1, 1, 0, 0, 0, 0},
        {0, 0, 0, 0, 0, 0, 0, 0},
        {0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0},
        {0, 0, 0, 0, 0, 0, 0, 0},
        {0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0},
        {0, 0, 1, 1, 0},
        {2, 2, 0, 0, 0, 0},
        {1, 1, 1, 1, 1, 1, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0},
        {0, 0, 0, 0},
        {0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0},
        {0, 0, 0},
        {1, 0, 0}
    };

    public static final int[] menuColors = {16768407, 16768407, 16768407};
    public static final int[][] shadowColors = {
        {-11663265, -11663265, -11663265},
        {-16768512, -16768512, -16768512},
        {-13359359, -13359359, -13359359}
    };
    // Table of increasing random offsets (20 entries)
    public static int randomCount = 20;
    public static int[] randomOffsets;

    static {
        randomOffsets = new int[randomCount];
        Random r = new Random();
        int sum = 0;
        for (int i = 0; i < randomCount; i++) {
            sum += Math.abs(r.nextInt() % 88);
            randomOffsets[i] = sum;
        }
    }

    public static final byte[] rowTable = {
        0, 0, 0, 0, 0,
        1, 1, 1, 1, 1,
        2, 2, 2, 2, 2
    };
    public static final byte[] levelWorld = {
        0, 0, 0, 0, 0,
        1, 1, 1, 1, 1,
        2, 2, 2, 2, 2
    };

    // Left margin for the view area
    public static int leftMargin = 0;
    // Usable viewport width in pixels
    public static int viewWidth = 176;
    // Usable viewport height in pixels
    public static int viewHeight = 176;
    // Camera offsets from the player
    public static int thirdWidth = viewWidth / 3;
    public static int twoThirdsWidth = viewWidth * 2 / 3;
    // Y of the game view and of its clip
    public static int viewY;
    public static int clipY;
    // Offscreen level image holding the visible tile columns
    public static Image levelImage;
    // Number of tile columns and rows in the offscreen level image
    public static int tileCols = 9;
    public static int tileRowsVisible = 8;
    // First map column held in the offscreen level image
    public static int panOffsetValue;
    // Offscreen column where the first visible map column is drawn
    public static int wrapColumn;
    public static Graphics levelGraphics;

    // Key state flags
    public static boolean keyFireHeld = false;  // left direction held
    public static boolean keyRightHeld = false; // right direction held
    public static boolean keyUpHeld = false;    // up/jump held
    public static boolean keyDownHeld = false;  // down held
    public static boolean keyPressedFlag = false; // confirm pressed this frame
    public static boolean keyActionHeld = false;  // jump pressed this frame
    public static boolean keyLeftHeld = false;  // set by the up action key, cleared by key 2

    // When true, skip rendering this frame
    public static boolean skipRender = true;

    // Y position of the top HUD bar
    public static int topBarY = 0;
    // Height of the top HUD bar in pixels
    public static int barHeight = 22;
    // Base Y for the vertical follow; taken before viewY is computed below
    public static int baseViewY = viewY;
    // Vertical follow offset (8 fractional bits)
    public static int panOffset;
    // True when the view area does not fit below the HUD bar
    public static boolean bottomCropped = false;

    public static GameCanvas instance;

    // If canvas has extra width beyond the standard viewport, expand view by tile width
    static {
        if (canvasWidth - viewWidth > 22) {
            int extraTiles = (canvasWidth - viewWidth) / 22;
            viewWidth += extraTiles * 22;
            tileCols += extraTiles;
        }
        leftMargin = canvasWidth - viewWidth >> 1;

        // Center the view area vertically
        topBarY = (220 - (barHeight + viewHeight)) / 2;
        viewY = topBarY + 22;
        if (topBarY < 0) {
            topBarY = 0;
        }
        clipY = viewY;
        // Check if view fits within screen bounds
        if (topBarY + barHeight + viewHeight > 220) {
            bottomCropped = true;
            viewY = topBarY;
            clipY = viewY + barHeight;
        }
    }

    public boolean menuLoaded = false;
    public boolean splashLoaded = false;
    public boolean backgroundsLoaded = false;

    // Saved level objects for restarting the level
    public static byte[] savedCells = null;
    public static int savedCellCount = 0;
    public static byte[] savedTileData = null;
    public static int savedTileDataLength = 0;

    // True once the current intro frame has been drawn
    public boolean transitionDone = false;
    // Stripe transition progress
    public int stripeProgress = 150;
    public boolean levelAdvanceReady = false;

    // Vertical offset for the level image
    public static int bgOffsetY = 0;

    // Particle system: 528 values (176 x 3: x, y, speed)
    public int[] particles = new int[528];
    public Random random = new Random();

    // Sine/cosine lookup tables (scaled by 1000)
    public static final long[] sinValues = {
        0L, 17L, 34L, 52L, 69L, 87L, 104L, 121L, 139L, 156L, 173L, 190L, 207L, 224L, 241L, 258L, 275L,
        292L, 309L, 325L, 342L, 358L, 374L, 390L, 406L, 422L, 438L, 453L, 469L, 484L, 499L, 515L, 529L, 544L,
        559L, 573L, 587L, 601L, 615L, 629L, 642L, 656L, 669L, 681L, 694L, 707L, 719L, 731L, 743L, 754L, 766L,
        777L, 788L, 798L, 809L, 819L, 829L, 838L, 848L, 857L, 866L, 874L, 882L, 891L, 898L, 906L, 913L, 920L,
        927L, 933L, 939L, 945L, 951L, 956L, 961L, 965L, 970L, 974L, 978L, 981L, 984L, 987L, 990L, 992L, 994L,
        996L, 997L, 998L, 999L, 999L, 1000L
    };
    public static final long[] cosValues = {
        1000L, 999L, 999L, 998L, 997L, 996L, 994L, 992L, 990L, 987L, 984L, 981L, 978L, 974L, 970L,
        965L, 961L, 956L, 951L, 945L, 939L, 933L, 927L, 920L, 913L, 906L, 898L, 891L, 882L, 874L, 866L, 857L,
        848L, 838L, 829L, 819L, 809L, 798L, 788L, 777L, 766L, 754L, 743L, 731L, 719L, 707L, 694L, 681L, 669L,
        656L, 642L, 629L, 615L, 601L, 587L, 573L, 559L, 544L, 529L, 515L, 500L, 484L, 469L, 453L, 438L, 422L,
        406L, 390L, 374L, 358L, 342L, 325L, 309L, 292L, 275L, 258L, 241L, 224L, 207L, 190L, 173L, 156L, 139L,
        121L, 104L, 87L, 69L, 52L, 34L, 17L, 0L
    };

    // Game tick time in milliseconds
    public static long tickTime = 0L;
    // Play time reported to the server
    public static long playTime = 0L;
    // Index into cheatCode sequence for matching
    public int cheatIndex = 0;
    // True when the cheat is activated
    public boolean cheatEnabled = false;
    // Keypad sequence that activates cheat mode
    public char[] cheatCode = {'9', '6', '2', '4', '4', '6', '8', '9', '6', '2', '5', '6'};

    // True while the main game loop is running
    public static boolean running = false;
    // True when a tick was processed this loop iteration
    public static boolean frameRendered = false;
    // Time music was last started (for rate limiting)
    public static long lastSfxTime = 0L;
    // Total elapsed time
    public static long totalElapsed = 0L;
    // Timestamp of the last frame
    public static long lastFrameTime;
    // Accumulated milliseconds not yet processed as ticks
    public static int tickAccum;
    // Compared with lastFrameTime on the game over screen
    public static long stateDeadline;
    // Camera scroll speed
    public static int scrollSpeed = GameState.velocityX * GameState.speedMultiplier;
    // Facing direction used when the scroll speed was last reset
    public static boolean lastFacing = true;

    // Online message strings loaded from highscores.dat
    public static String[] highscoreData;
    // Highscore entries received from the server
    public static HighscoreEntry[] HSC;
    public static int HSCodes;

    public GameCanvas() {
        instance = this;
        setFullScreen(true);
        introStep = 0;
        subState = 0;
        sceneState = 0;
        menuScreen = 0;
        currentLevel = -1;
    }

    // Enable or disable fullscreen mode on this canvas
    private void setFullScreen(boolean enable) {
        super.setFullScreenMode(enable);
    }

    // Update loading progress bar and redraw
    private void redrawProgress() {
        if (showingLoading) {
            repaint();
            serviceRepaints();
            loadingProgress++;
        }
    }

    // Display the initial loading screen (logo + progress bar)
    private void showLoadingScreen() {
        showingLoading = true;
        loadingTotal = 3;
        loadingProgress = 0;
        redrawProgress();
        if (Mid.showLogo) {
            loadingImage = ResourceManager.getInstance().loadImage("zed.png");
            loadingHeight = loadingImage.getHeight();
        }
        loadingX = 88 - (loadingWidth >> 1);
        loadingY = 110 - (loadingHeight >> 1);
        redrawProgress();
        showingLoading = false;
    }

    // Release the logo image and run the garbage collector
    private static void releaseLogo() {
        loadingImage = null;
        System.gc();
    }

    // Load the two bitmap fonts
    private void loadFonts() {
        showingLoading = true;
        loadingTotal = 2;
        loadingProgress = 0;
        redrawProgress();

        String[] resourceList = {"f1.pifont", "f2.pifont"};
        ResourceManager.getInstance().preload(resourceList);
        redrawProgress();

        font = TextRenderer.fromData(ResourceManager.getInstance().loadBytes("f1.pifont"));
        ResourceManager.getInstance().release("f1.pifont");
        redrawProgress();
        smallFont = TextRenderer.fromData(ResourceManager.getInstance().loadBytes("f2.pifont"));
        ResourceManager.getInstance().release("f2.pifont");
        redrawProgress();

        loadingProgress = loadingTotal;
        redrawProgress();
        showingLoading = false;
    }

    // Release font resources to free memory
    public static void releaseFonts() {
        font = null;
        smallFont = null;
        System.gc();
    }

    // Load menu assets: background image, menu logo, menu music, and sprite sheets.
    private void loadMenuAssets() {
        if (menuLoaded) {
            return;
        }

        showingLoading = true;
        loadingTotal = 4;
        loadingProgress = 0;
        redrawProgress();

        String[] resourceList = {"menuBck.png", "menu_logo.png", "menu.mid"};
        ResourceManager.getInstance().preload(resourceList);
        redrawProgress();

        menuBackground = ResourceManager.getInstance().loadImage("menuBck.png");
        ResourceManager.getInstance().release("menuBck.png");
        redrawProgress();

        menuLogo = ResourceManager.getInstance().loadImage("menu_logo.png");
        ResourceManager.getInstance().release("menu_logo.png");
        redrawProgress();

        menuMusicId = SoundPlayer.getInstance().load("menu.mid");
        ResourceManager.getInstance().release("menu.mid");
        redrawProgress();

        // Load common sprite sheets if not already loaded
        if (GameWorld.tileSprite == null) {
            GameWorld.tileSprite = new Animation(ResourceManager.getInstance().loadBytes("obj0_1.aej"), 10000, false);
            ResourceManager.getInstance().release("obj0_1.aej");
        }
        if (GameWorld.pickupSprite == null) {
            GameWorld.pickupSprite = new Animation(ResourceManager.getInstance().loadBytes("mask_1.aej"), 6000, false);
            ResourceManager.getInstance().release("mask_1.aej");
        }

        loadingProgress = loadingTotal;
        redrawProgress();
        menuLoaded = true;
        showingLoading = false;
    }

    // Mark menu assets as unloaded
    public final void unloadMenu(boolean unload) {
        if (!unload) {
            return;
        }
        System.gc();
        menuLoaded = false;
    }

    // Initialize the game state if not already done
    private void loadGameData() {
        if (GameState.playerAnim == null) {
            GameState.init();
            redrawProgress();
        }
        showingLoading = false;
    }

    // Load the splash screen image
    private void loadSplash() {
        if (splashLoaded) {
            return;
        }
        String[] resourceList = {"splash.png"};
        ResourceManager.getInstance().preload(resourceList);
        splashImage = ResourceManager.getInstance().loadImage("splash.png");
        ResourceManager.getInstance().release("splash.png");
        splashLoaded = true;
    }

    // Load the parallax background layers and the HUD bar image.
    // Levels below 7 use the "_fondo2" variant and the extra middle layer.
    private void loadBackgrounds() {
        if (backgroundsLoaded) {
            return;
        }

        String bgSuffix = "";
        if (selectedLevel < 7) {
            bgSuffix = "_fondo2";
        }
        bgLayer2 = ResourceManager.getInstance().loadImage("scrollp2" + bgSuffix + ".png");
        ResourceManager.getInstance().release("scrollp2" + bgSuffix + ".png");
        redrawProgress();

        bgLayer0 = ResourceManager.getInstance().loadImage("scrollp0" + bgSuffix + ".png");
        ResourceManager.getInstance().release("scrollp0" + bgSuffix + ".png");
        redrawProgress();

        if (selectedLevel < 7) {
            bgLayer1 = ResourceManager.getInstance().loadImage("scrollp1" + bgSuffix + ".png");
            ResourceManager.getInstance().release("scrollp1" + bgSuffix + ".png");
            redrawProgress();
        }

        if (uiBackground == null) {
            uiBackground = ResourceManager.getInstance().loadImage("uiBck.png");
            ResourceManager.getInstance().release("uiBck.png");
            redrawProgress();
        }
    }

    // Unload background images to free memory
    public final void unloadBackgrounds(boolean unload) {
        if (!unload) {
            return;
        }
        bgLayer0 = null;
        bgLayer1 = null;
        bgLayer2 = null;
        uiBackground = null;
        System.gc();
        backgroundsLoaded = false;
    }

    // Load the Game Over image
    private static void loadGameOver() {
        if (gameOverImage == null) {
            gameOverImage = ResourceManager.getInstance().loadImage("gameover.png");
        }
    }

    // Load the Game Win screen image
    private static void loadGameWin() {
        if (gameWinImage == null) {
            gameWinImage = ResourceManager.getInstance().loadImage("gameWin.png");
        }
    }

    // Load a single level's binary data file (lN.dat).
    // Parses the level layout, tile map, object and enemy data, and tileset list.
    private static void loadLevel(int levelIndex) {
        try {
            byte[] levelBytes = ResourceManager.getInstance().loadBytes("l" + levelIndex + ".dat");
            ByteArrayInputStream bais = new ByteArrayInputStream(levelBytes);
            DataInputStream dis = new DataInputStream(bais);

            GameWorld.objectCount = 0;
            sceneColumns = dis.readShort() / 8;
            sceneWidth = sceneColumns * 22;

            levelData = null;
            gcPause();

            levelData = new byte[sceneColumns * 8];
            int idx = 0;
            for (int col = 0; col < sceneColumns; col++) {
                for (int row = 0; row < 8; row++) {
                    idx = col + row * sceneColumns;
                    levelData[idx] = dis.readByte();
                }
            }

            int tileMapSize = dis.readShort();
            if (tileMapSize != 128) {
                System.out.println("algo mal aqui");
            }
            tileMap = null;
            gcPause();
            tileMap = new byte[128];
            for (int col = 0; col < 16; col++) {
                for (int row = 0; row < 8; row++) {
                    idx = col + row * 16;
                    tileMap[idx] = dis.readByte();
                }
            }

            instance.redrawProgress();
            GameWorld.lastVisible = 0;
            GameWorld.firstVisible = 0;
            GameWorld.objectCount = dis.readShort() / 4;

            GameWorld.objects = null;
            gcPause();
            GameWorld.objects = new byte[GameWorld.objectCount * 4];

            savedCells = null;
            gcPause();
            savedCellCount = GameWorld.objectCount;
            savedCells = new byte[GameWorld.objectCount * 4];

            for (int i = 0; i < GameWorld.objectCount; i++) {
                GameWorld.objects[i * 4 + 0] = dis.readByte();
                GameWorld.objects[i * 4 + 1] = dis.readByte();
                GameWorld.objects[i * 4 + 2] = dis.readByte();
                GameWorld.objects[i * 4 + 3] = dis.readByte();
                savedCells[i * 4 + 0] = GameWorld.objects[i * 4 + 0];
                savedCells[i * 4 + 1] = GameWorld.objects[i * 4 + 1];
                savedCells[i * 4 + 2] = GameWorld.objects[i * 4 + 2];
                savedCells[i * 4 + 3] = GameWorld.objects[i * 4 + 3];
            }

            short tileDataLength = dis.readShort();
            GameWorld.tileData = new byte[tileDataLength];
            savedTileDataLength = tileDataLength;
            savedTileData = null;
            gcPause();
            savedTileData = new byte[tileDataLength];
            for (int i = 0; i < tileDataLength; i++) {
                GameWorld.tileData[i] = dis.readByte();
                savedTileData[i] = GameWorld.tileData[i];
            }

            instance.redrawProgress();

            int numTilesets = dis.readByte();
            tilesetIds = new byte[numTilesets];
            tilesetParams = new byte[numTilesets];
            for (int i = 0; i < numTilesets; i++) {
                tilesetIds[i] = dis.readByte();
            }
            for (int i = 0; i < numTilesets; i++) {
                tilesetParams[i] = dis.readByte();
            }

            bais.close();
            dis.close();
            instance.redrawProgress();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // Build the current level: load tilesets, set up tile type/offset mappings,
    // reset the level state and init particles.
    private void buildLevel(int levelNum) {
        showingLoading = true;
        loadingTotal = 11;
        loadingProgress = 0;
        tileStart = null;
        tilesets = null;
        tileTypes = null;
        gcPause();
        redrawProgress();

        loadLevel(levelNum);
        loadBackgrounds();
        redrawProgress();

        // Load the common tile set
        if (baseTiles == null) {
            baseTiles = new Animation(ResourceManager.getInstance().loadBytes("ts5.aej"), 1936, false);
        }

        // Load level-specific tile sets
        tilesets = new Animation[tilesetIds.length];
        int tileGroupOffset = 0;
        tileStart = new byte[tilesetIds.length];
        for (int i = 0; i < tilesetIds.length; i++) {
            redrawProgress();
            tilesets[i] = new Animation(ResourceManager.getInstance().loadBytes("ts" + tilesetIds[i] + ".aej"), 0, false);
            tileStart[i] = (byte) tileGroupOffset;
            tileGroupOffset += tilesets[i].frameCount;
            tilesets[i].setSequence(tilesetParams[i]);
        }

        tileGroupOffset++;
        int tilesetIdx = 0;
        tileTypes = new byte[tileGroupOffset];
        tileOffsets = new byte[tileGroupOffset];
        for (int i = 0; i < tileGroupOffset; i++) {
            int extraFlag = 0;
            if (tilesetIdx + 1 < tileStart.length && i > tileStart[tilesetIdx + 1]) {
                tilesetIdx++;
            }
            if (i - tileStart[tilesetIdx] - 1 < tileLimits[tilesetIdx] && i != 0) {
                extraFlag = 128;
            }
            tileTypes[i] = (byte) (tilesetIdx | extraFlag);
            if (i == 0) {
                tileOffsets[i] = 0;
            } else {
                tileOffsets[i] = tileOffset(tilesetIdx, i - tileStart[tilesetIdx] - 1);
            }
        }

        resetLevelState();
        initParticles();
        showingLoading = false;
    }

    // Remove already collected items from the level objects
    private static void removeCollectedItems() {
        if (GameWorld.objects == null) {
            return;
        }
        for (int i = 0; i < GameWorld.objectCount; i++) {
            // Objects of type 6 are collectibles
            if (GameWorld.objects[i * 4 + 2] == 6) {
                for (int j = 0; j < 3; j++) {
                    // Compare object ID with saved collectible list
                    if ((GameWorld.objects[i * 4 + 0] & 0xFF)
                            == (GameState.collected[selectedLevel * 3 + j] & 0xFF)) {
                        // Mark as collected
                        GameWorld.objects[i * 4 + 0] = -6;
                        // Keep objects sorted by their first byte
                        for (int k = i; k < GameWorld.objectCount - 1
                                && (GameWorld.objects[k * 4 + 0] & 0xFF)
                                > (GameWorld.objects[(k + 1) * 4 + 0] & 0xFF); k++) {
                            GameWorld.swapObjects(k, k + 1);
                        }
                    }
                }
            }
        }
    }

    // Restore the level state from the saved snapshot (used to restart the level).
    public static void restoreLevel() {
        showingLoading = true;
        loadingTotal = 4;
        loadingProgress = 0;

        // Restore objects from saved snapshot
        GameWorld.objectCount = savedCellCount;
        GameWorld.objects = null;
        gcPause();
        GameWorld.objects = new byte[GameWorld.objectCount * 4];
        for (int i = 0; i < GameWorld.objectCount; i++) {
            GameWorld.objects[i * 4 + 0] = savedCells[i * 4 + 0];
            GameWorld.objects[i * 4 + 1] = savedCells[i * 4 + 1];
            GameWorld.objects[i * 4 + 2] = savedCells[i * 4 + 2];
            GameWorld.objects[i * 4 + 3] = savedCells[i * 4 + 3];
        }

        // Restore tileData from saved snapshot
        GameWorld.tileData = new byte[savedTileDataLength];
        for (int i = 0; i < savedTileDataLength; i++) {
            GameWorld.tileData[i] = savedTileData[i];
        }

        GameState.hasFirstMask = false;
        removeCollectedItems();
        initLevelView();

        // Reset player state
        GameState.hasThirdMask = false;
        GameState.invincibleTimer = 0;
        GameState.invincible = false;
        lastFrameTime = System.currentTimeMillis();
        GameState.playerState = 1;

        GameState.verticalSpeed = 0;
        GameState.velocityX = 0;
        keyUpHeld = false;
        keyFireHeld = false;
        keyActionHeld = false;
        keyRightHeld = false;
        keyDownHeld = false;
        GameState.facingLeft = false;

        scrollXFixed = GameState.fixedPlayerX;
        instance.redrawProgress();
        showingLoading = false;
    }

    // Load text tables from lang.dat (language strings) and highscores.dat
    private static void loadTextTables() {
        langStrings = readTextLines("lang.dat");
        highscoreData = readTextLines("highscores.dat");
    }

    // Read a text file as a list of newline-separated strings (^ becomes a line break)
    private static String[] readTextLines(String filename) {
        try {
            byte[] data = ResourceManager.getInstance().loadBytes(filename);
            Vector sequence = new Vector();
            ByteArrayInputStream inputStream = new ByteArrayInputStream(data);
            ByteArrayOutputStream outputStream = new ByteArrayOutputStream();

            // Read byte by byte, split on newline
            int ch;
            while ((ch = inputStream.read()) != -1) {
                if (ch != '\n') {
                    outputStream.write(ch);
                }
                if (ch == '\n') {
                    sequence.addElement(new String(outputStream.toByteArray(), "UTF-8"));
                    outputStream.reset();
                }
            }

            String[] result = new String[sequence.size()];
            for (int i = 0; i < sequence.size(); i++) {
                result[i] = (String) sequence.elementAt(i);
                // Replace ^ with actual newline for multi-line display
                result[i] = replaceAll(result[i], "^", "\n");
                // Remove trailing carriage return if present
                if (result[i].endsWith("\r")) {
                    result[i] = result[i].substring(0, result[i].length() - 1);
                }
            }
            return result;
        } catch (Exception e) {
            return null;
        }
    }

    // Load save game data from the "sg" record.
    // If no save exists, initializes default state and saves it.
    private static boolean loadProgress() {
        DataInputStream dataInputStream = Mid.openRecord("sg");
        try {
            // Read all integers from the save
            int[] savedInts = new int[dataInputStream.readInt()];
            int idx = 0;
            while (dataInputStream.available() > 0) {
                savedInts[idx] = dataInputStream.readInt();
                idx++;
            }

            // [2]=lives (-1=no game), [3]=score, [5-6]=play time (low/high ints), [7]=level to continue
            GameState.saveHeader = savedInts[0];
            GameState.maxLevelReached = savedInts[1];
            GameState.lives = savedInts[2];
            GameState.score = savedInts[3];
            GameState.saveTag = savedInts[4];
            GameState.totalPlayTime = savedInts[5] & 0xFFFFFFFFL | (long) savedInts[6] << 32 & ~0xFFFFFFFFL;
            GameState.unlockedLevel = savedInts[7];

            if (GameState.unlockedLevel < levelCount) {
                if (resetLevelOnLoad) {
                    resetLevelOnLoad = false;
                    selectedLevel = 0;
                } else {
                    selectedLevel = GameState.unlockedLevel;
                }
            }

            if (GameState.lives == -1) {
                GameState.score = 0;
                GameState.totalPlayTime = 0L;
                GameState.unlockedLevel = 0;
                GameState.lives = -1;
                GameState.collected = new byte[(savedInts.length - 5) * 4];
                return false;
            }
            // Restore collectible data: each int holds 4 bytes
            int[] inventoryInts = new int[savedInts.length - 9];
            System.arraycopy(savedInts, 9, inventoryInts, 0, savedInts.length - 9);
            GameState.collected = new byte[(savedInts.length - 9) * 4];
            for (int i = 0; i < GameState.collected.length; i += 4) {
                GameState.collected[i + 3] = (byte) (inventoryInts[i / 4] & 0xFF);
                GameState.collected[i + 2] = (byte) ((inventoryInts[i / 4] & 0xFF00) >>> 8);
                GameState.collected[i + 1] = (byte) ((inventoryInts[i / 4] & 0xFF0000) >>> 16);
                GameState.collected[i + 0] = (byte) ((inventoryInts[i / 4] & 0xFF000000) >>> 24);
            }
            return true;
        } catch (Exception e) {
            // No save found or parse error: initialize defaults
            GameState.saveHeader = -1;
            GameState.saveTag = -1;
            GameState.maxLevelReached = 0;
            GameState.lives = -1;
            GameState.score = 0;
            GameState.totalPlayTime = 0L;
            GameState.unlockedLevel = 0;
            GameState.collected = new byte[64];
            saveProgress();
            return false;
        }
    }

    // Save the current game state to the "sg" record.
    private static void saveProgress() {
        try {
            int i;
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            DataOutputStream dos = new DataOutputStream(baos);
            int[] outputInts = new int[GameState.collected.length / 4 + 6 + 3];
            outputInts[0] = GameState.saveHeader;
            outputInts[1] = GameState.maxLevelReached;
            outputInts[2] = GameState.lives;
            outputInts[3] = GameState.score;
            outputInts[4] = GameState.saveTag;
            outputInts[5] = (int) GameState.totalPlayTime;
            outputInts[6] = (int) (GameState.totalPlayTime >>> 32);
            outputInts[7] = GameState.unlockedLevel;
            // Pack collectible bytes into integers (4 bytes per int)
            for (i = 0; i < GameState.collected.length; i += 4) {
                outputInts[9 + i / 4] = (GameState.collected[i + 0] & 0xFF) << 24 | (GameState.collected[i + 1] & 0xFF) << 16
                        | (GameState.collected[i + 2] & 0xFF) << 8 | GameState.collected[i + 3] & 0xFF;
            }
            // Write array length, then each int
            dos.writeInt(outputInts.length);
            for (i = 0; i < outputInts.length; i++) {
                dos.writeInt(outputInts[i]);
            }
            Mid.saveRecord("sg", baos);
            dos.close();
            baos.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // End the current run: reset score and lives
    private static void endRun() {
        GameState.score = 0;
        GameState.lives = 3;
        saveProgress();
    }

    // Reset all game state to defaults and clear collectibles
    private static void resetAllProgress() {
        selectedLevel = 0;
        GameState.lives = 3;
        GameState.score = 0;
        GameState.totalPlayTime = 0L;
        GameState.unlockedLevel = 0;
        for (int i = 0; i < GameState.collected.length; i++) {
            GameState.collected[i] = 0;
        }
        GameState.maxLevelReached = 0;
        GameState.hasFirstMask = false;
        GameState.hasSecondMask = false;
        GameState.invincible = false;
        saveProgress();
    }

    // Save highscores: insert the current score into the sorted table
    private static void saveHighscores() {
        try {
            // Load the current highscore list first
            loadHighscores();
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            DataOutputStream dos = new DataOutputStream(baos);

            boolean inserted = false;
            int idx = 0;
            int[] updatedScores = new int[highscoreScores.length];
            int[] updatedLevels = new int[highscoreLevels.length];
            for (int i = 0; i < updatedScores.length; i++) {
                if (GameState.score == highscoreScores[idx]) {
                    updatedScores[i] = highscoreScores[idx];
                    updatedLevels[i] = highscoreLevels[idx];
                    inserted = true;
                } else if (!inserted && GameState.score > highscoreScores[idx]) {
                    updatedScores[i] = GameState.score;
                    updatedLevels[i] = selectedLevel + 1;
                    inserted = true;
                    --idx;
                } else {
                    updatedScores[i] = highscoreScores[idx];
                    updatedLevels[i] = highscoreLevels[idx];
                }
                ++idx;
            }

            // Serialize: scores array, then levels array
            dos.writeInt(updatedScores.length);
            for (int i = 0; i < updatedScores.length; i++) {
                dos.writeInt(updatedScores[i]);
            }
            dos.writeInt(updatedLevels.length);
            for (int i = 0; i < updatedLevels.length; i++) {
                dos.writeInt(updatedLevels[i]);
            }

            Mid.saveRecord("lhm", baos);
            dos.close();
            baos.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // Load highscores from the "lhm" record into highscoreScores[] and highscoreLevels[]
    private static boolean loadHighscores() {
        DataInputStream dataInputStream = Mid.openRecord("lhm");
        try {
            int[] readScores = new int[dataInputStream.readInt()];
            for (int i = 0; i < readScores.length && dataInputStream.available() > 0; i++) {
                readScores[i] = dataInputStream.readInt();
            }

            int[] readLevels = new int[dataInputStream.readInt()];
            for (int i = 0; i < readLevels.length && dataInputStream.available() > 0; i++) {
                readLevels[i] = dataInputStream.readInt();
            }

            if (highscoreScores == null) {
                highscoreScores = new int[readScores.length];
            }
            for (int i = 0; i < readScores.length; i++) {
                highscoreScores[i] = readScores[i];
            }
            if (highscoreLevels == null) {
                highscoreLevels = new int[readLevels.length];
            }
            for (int i = 0; i < readLevels.length; i++) {
                highscoreLevels[i] = readLevels[i];
            }
            return true;
        } catch (Exception e) {
            // Fallback: initialize with zeros
            if (highscoreScores == null) {
                highscoreScores = new int[5];
            }
            for (int i = 0; i < highscoreScores.length; i++) {
                highscoreScores[i] = 0;
            }
            if (highscoreLevels == null) {
                highscoreLevels = new int[5];
            }
            for (int i = 0; i < highscoreLevels.length; i++) {
                highscoreLevels[i] = 0;
            }
            return false;
        }
    }

    public final void showNotify() {
    }

    // Called when the canvas is hidden: clears key state and pauses the game if playing.
    public final void hideNotify() {
        keys.clear();
        if (subState == 4) {
            subState = 6;
            setScene((byte) 8, (byte) 1);
        }
    }

    // Main paint method: dispatches to the draw routine for sceneState and subState.
    public final void paint(Graphics g) {
        if (!running) {
            g.setColor(-16777216);
            g.fillRect(0, 0, canvasWidth, 220);
            return;
        }

        // Draw loading progress bar overlay if active
        if (showingLoading) {
            if (sceneState == 3 && subState == 1) {
                drawEndScreen(g);
            }
            drawProgressBar(g);
            if (loadingProgress < loadingTotal) {
                return;
            }
            showingLoading = false;
        }

        if (skipRender) {
            return;
        }

        // If a dialog is active, let it handle all drawing
        if (dialog != null) {
            dialog.paint(g);
            return;
        }

        switch (sceneState) {
            case 0: // Intro animation
                drawTransition(g);
                break;

            case 1: // Splash screen
                if (splashLoaded) {
                    g.setColor(26112);
                    g.fillRect(0, 0, canvasWidth, 220);
                    g.drawImage(splashImage, 0, 0, 20);
                }
                break;

            case 2: // Menu screens
                drawMainMenu(g);
                break;

            case 3: // In-game
                switch (subState) {
                    case 1: // level intro
                        drawEndScreen(g);
                        break;

                    case 3: // stripe transition
                        drawStripes(g);
                        break;

                    case 4: { // playing: main game rendering
                        drawScrollingBackground(g);
                        g.translate(-g.getTranslateX(), -g.getTranslateX());
                        g.setClip(leftMargin, clipY, viewWidth, viewHeight - (-viewY + clipY));

                        drawParallax(g);
                        GameWorld.paint(g);
                        GameState.paint(g);
                        GameWorld.paintEffects(g);

                        if (hudVisible) {
                            drawHud(g);
                        }

                        // Black bars around the view
                        g.setClip(0, 0, canvasWidth, 220);
                        if (leftMargin > 0) {
                            g.setColor(0);
                            g.fillRect(canvasWidth - leftMargin - 1, topBarY + barHeight, leftMargin + 1,
                                       220 - (topBarY + barHeight));
                        }

                        int hudH = 220 - viewHeight;
                        if (bottomCropped && hudH > 0) {
                            g.setColor(0);
                            g.fillRect(0, viewY + viewHeight, canvasWidth, hudH);
                        }

                        int viewBottom = viewY + viewHeight - 2;
                        if (viewBottom > 214) {
                            viewBottom = 214;
                        }
                        if (canvasWidth < leftMargin + viewWidth) {
                            drawCursor(g, 174, viewBottom);
                        } else {
                            drawCursor(g, leftMargin + viewWidth - 2, viewBottom);
                        }

                        // Particle overlay
                        if (GameState.hasSecondMask) {
                            g.setClip(leftMargin, clipY, viewWidth, viewHeight - (-viewY + clipY));
                            drawParticles(g);
                        }
                        break;
                    }

                    case 5: { // level exit
                        drawScrollingBackground(g);
                        if (GameState.exitState > 0) {
                            g.setClip(leftMargin, clipY, viewWidth, GameState.exitY - 22 - (-viewY + clipY));
                        } else {
                            g.setClip(leftMargin, clipY, viewWidth, viewHeight);
                        }
                        drawParallax(g);
                        drawHud(g);
                        if (GameState.exitState > 0) {
                            g.setClip(leftMargin, viewY, viewWidth, GameState.exitY - 22);
                        } else {
                            g.setClip(leftMargin, clipY, viewWidth, viewHeight);
                        }
                        GameState.playerState = 1;
                        GameState.paint(g);
                        g.setClip(0, 0, canvasWidth, 220);
                        break;
                    }

                    case 6: // pause menu over a gradient
                        clearFlags();
                        g.setColor(-16772847);
                        g.fillRect(0, 0, canvasWidth, 94);
                        fillGradient(g, 0, 220);
                        drawMainMenu(g);
                        break;

                    case 7: // game over / end screen
                        drawEndScreen(g);
                        break;

                    default:
                        break;
                }
                break;

            default:
                break;
        }

        if (cheatEnabled) {
            font.drawString(g, " CHEAT ", 88, 110, 2);
        }
    }

    // Draw the intro animation; introStep selects the visual effect.
    private void drawTransition(Graphics g) {
        transitionDone = false;

        switch (introStep) {
            case 1: // logo on a solid color
                g.setColor(-6369778);
                g.fillRect(0, 0, canvasWidth, 220);
                if (loadingImage != null) {
                    g.drawImage(loadingImage, loadingX, loadingY, 20);
                }
                break;

            case 2: // growing frame lines around the logo
                g.setColor(-16777216);
                drawWipe(g, loadingX + loadingWidth - 14, loadingY + loadingHeight, 14);
                g.drawLine(loadingX - (introProgress >> 10), loadingY,
                           loadingX + loadingWidth + (introProgress >> 10), loadingY);
                g.drawLine(loadingX - (introProgress >> 10), loadingY + loadingHeight,
                           loadingX + loadingWidth + (introProgress >> 10),
                           loadingY + loadingHeight);
                g.drawLine(loadingX, loadingY - (introProgress >> 10),
                           loadingX, loadingY + loadingHeight + (introProgress >> 10));
                g.drawLine(loadingX + loadingWidth, loadingY - (introProgress >> 10),
                           loadingX + loadingWidth,
                           loadingY + loadingHeight + (introProgress >> 10));
                break;

            case 3: // black out the 8 areas around the logo one by one
                g.setClip(0, 0, canvasWidth, 220);
                g.setColor(-16777216);
                switch (introProgress) {
                    case 0: // bottom-left
                        g.fillRect(0, loadingY + loadingHeight, loadingX,
                                   220 - (loadingY + loadingHeight));
                        break;
                    case 1: // top-center
                        g.fillRect(loadingX, 0, loadingWidth, loadingY);
                        break;
                    case 2: // bottom-right
                        g.fillRect(loadingX + loadingWidth, loadingY + loadingHeight,
                                   canvasWidth - (loadingX + loadingWidth),
                                   220 - (loadingY + loadingHeight));
                        break;
                    case 3: // top-right
                        g.fillRect(loadingX + loadingWidth, 0,
                                   canvasWidth - (loadingX + loadingWidth), loadingY);
                        break;
                    case 4: // middle-left
                        g.fillRect(0, loadingY, loadingX, loadingHeight);
                        break;
                    case 5: // bottom-center
                        g.fillRect(loadingX, loadingY + loadingHeight, loadingWidth,
                                   220 - (loadingY + loadingHeight));
                        break;
                    case 6: // top-left
                        g.fillRect(0, 0, loadingX, loadingY);
                        break;
                    case 7: // middle-right
                        g.fillRect(loadingX + loadingWidth, loadingY, canvasWidth - (loadingX + loadingWidth),
                                   loadingHeight);
                        break;
                    default:
                        // All 8 sections done
                        transitionDone = true;
                        return;
                }
                break;

            case 4: // hatch pattern over the logo image
                g.setColor(0);
                if (loadingImage != null) {
                    drawHatch(g, loadingX, loadingY, loadingImage.getWidth(), loadingHeight);
                }
                break;

            case 5: // hatch over the logo area
                g.setColor(0);
                drawHatch(g, loadingX, loadingY, loadingWidth, loadingHeight);
                break;

            case 6: // black screen
                g.setColor(0);
                g.fillRect(0, 0, canvasWidth, 220);
                break;

            default:
                break;
        }
        transitionDone = true;
    }

    // Draw a filled triangle from horizontal lines, rising up from a corner.
    private static void drawWipe(Graphics g, int x, int y, int size) {
        for (int i = 0; i < size; i++) {
            g.drawLine(x + i, y - i, x + size, y - i);
        }
    }

    // Draw a hatched pattern (horizontal + vertical lines) within a rectangle
    private static void drawHatch(Graphics g, int x, int y, int w, int h) {
        int hCount = h >> 1;
        for (int i = 0; i < hCount; i++) {
            g.drawLine(x, y + (i << 1), x + w, y + (i << 1));
        }
        int vCount = w >> 1;
        for (int i = 0; i < vCount; i++) {
            g.drawLine(x + (i << 1), y, x + (i << 1), y + h);
        }
    }

    // Draw the menu: background, title/logo, list panel, and soft keys
    private void drawMainMenu(Graphics g) {
        drawBackground(g);
        g.setClip(0, 0, canvasWidth, 220);
        if (menuScreen == 3) {
            font.drawText(g, Mid.extraMenuTitles[Mid.extraMenuTitleIndex], 0, 3, canvasWidth, font.glyphHeight, 3);
        } else if (menuScreen == 0) {
            // Main menu: draw game logo
            g.drawImage(menuLogo, 88, 5, 17);
        } else if (menuScreen == 7) {
            // Level select: show level HUD with lives, level and score
            drawLevelHud(g);
        } else {
            // Other menus: draw the screen title from language strings
            font.drawText(g, langStrings[menuScreen], 0, 3, canvasWidth, 16, 3);
        }

        // Draw the scrollable menu list panel
        if (menuPanel != null) {
            menuPanel.paint(g);
        }

        // Draw soft key labels at bottom of screen
        drawSoftKeys(g, softKeys);
    }

    // Draw the menu background image if loaded
    public static void drawBackground(Graphics g) {
        if (menuBackground != null) {
            g.drawImage(menuBackground, 0, 0, 20);
        }
    }

    // Draw the soft key labels selected by the flag bits at the bottom
    public static void drawSoftKeys(Graphics g, int flags) {
        font.setStyle(1);
        if ((flags & 1) == 1) {
            font.drawString(g, langStrings[34], 2, 214, 6);
        }
        if ((flags & 2) == 2) {
            font.drawString(g, langStrings[35], 174, 214, 10);
        } else if ((flags & 4) == 4) {
            font.drawString(g, langStrings[36], 174, 214, 10);
        } else if ((flags & 8) == 8) {
            font.drawString(g, langStrings[37], 174, 214, 10);
        } else if ((flags & 0x10) == 16) {
            font.drawString(g, langStrings[61], 0, 208, 36);
        }
    }

    // Draw horizontal black bands every 15 pixels; their thickness grows with stripeProgress
    // until the whole screen is black.
    private void drawStripes(Graphics g) {
        g.setColor(0);
        for (int y = 0; y < 220; y += 15) {
            g.fillRect(0, y, canvasWidth, 1);
            if (stripeProgress > 5) {
                g.fillRect(0, y + 1, canvasWidth, 2);
                if (stripeProgress > 10) {
                    g.fillRect(0, y + 1 + 2, canvasWidth, 4);
                    if (stripeProgress > 15) {
                        g.fillRect(0, y + 1 + 2 + 4, canvasWidth, 8);
                        if (stripeProgress > 20) {
                            g.fillRect(0, 0, canvasWidth, 220);
                        }
                    }
                }
            }
        }
    }

    // Draw progress bar at bottom of screen (used during loading)
    private static void drawProgressBar(Graphics g) {
        g.setColor(-14323849);
        g.fillRect(4, 214, 168, 4);
        g.setColor(-16777216);
        g.fillRect(5, 215, 166, 2);
        g.setColor(-14323849);
        g.fillRect(5, 215, loadingProgress * 166 / loadingTotal, 2);
    }

    // Draw the level intro screen, the game over screen or the win screen.
    private static void drawEndScreen(Graphics g) {
        if (subState == 7 && GameState.lives == 0) {
            if (!gameWon) {
                drawBackground(g);
            }
        } else {
            g.setColor(0);
            g.fillRect(0, 0, canvasWidth, 220);
        }

        int cx = (canvasWidth - GameState.spriteWidth >> 1) + (GameState.spriteWidth >> 1);
        int cy = (220 - GameState.spriteHeight >> 1) + GameState.spriteHeight;

        if (subState == 7) {
            if (gameWon || currentLevel == levelCount - 1 && GameState.lives > 0) {
                // YOU WIN screen
                if (gameWinImage != null) {
                    g.drawImage(gameWinImage, 0, 0, 20);
                }
                drawSoftKeys(g, 1);
                font.drawString(g, "YOU WIN", 88, 18, 3);
                return;
            }
            // Game over animation
            int animY = 110 + (GameState.spriteHeight >> 1) * 3;
            GameState.playerAnim.setSequence(0);
            GameState.playerAnim.draw(g, 6, System.currentTimeMillis(), cx, animY - GameState.spriteOffsetY, (byte) 0);
            drawSoftKeys(g, 1);
        } else {
            // Level intro: player in a colored circle
            g.setColor(2453367);
            g.fillRoundRect(cx - 50, cy - GameState.spriteOffsetY - 40, 100, 80, 360, 360);
            int animY = (220 - GameState.altSpriteHeight >> 1) + GameState.altSpriteHeight;
            GameState.playerAnim.setSequence(5);
            GameState.playerAnim.draw(g, 0, System.currentTimeMillis(), cx, animY, (byte) 0);
        }

        if (subState == 7) {
            g.drawImage(gameOverImage, 88, 27, 17);
            return;
        }
        font.drawText(g, langStrings[41], 0, 0, canvasWidth, 55, 3);
    }

    // Draw one map column into the offscreen level image at buffer column col.
    private static void drawLevelColumn(Graphics g, int col, int mapColumn, boolean doClip) {
        if (doClip) {
            g.setClip(col * 22, 0, 22, 22 * tileRowsVisible);
        }
        int startRow = 0;
        if (currentLevel < 10) {
            // Levels below 10 skip the top 3 rows
            startRow = 3;
        }
        for (int row = startRow; row < tileRowsVisible; row++) {
            // Background tile from the repeating 16-column tile map
            int tileId = tileMap[row * 16 + (mapColumn & 0xF)] & 0xFF;
            int extraFlag;
            if (tileId >= 128) {
                tileId -= 128;
                extraFlag = 1;
            } else {
                extraFlag = 0;
            }
            int tileSetIdx = tileTypes[tileId] & 0xF;
            if (tileId > 0) {
                tilesets[tileSetIdx].draw(g, tileId - tileStart[tileSetIdx] - 1, col * 22, row * 22, (byte) extraFlag);
            }

            // Level tile
            int levelTile = levelData[row * sceneColumns + mapColumn] & 0xFF;
            int levelFlag;
            if (levelTile >= 128) {
                levelTile -= 128;
                levelFlag = 1;
            } else {
                levelFlag = 0;
            }
            int levelSetIdx = tileTypes[levelTile] & 0xF;
            if (levelTile > 0) {
                tilesets[levelSetIdx].draw(g, levelTile - tileStart[levelSetIdx] - 1, col * 22, row * 22, (byte) levelFlag);
            }
        }
        GameWorld.rowOffset = col * 22 - (mapColumn - panOffsetValue) * 22;
        GameWorld.paintPickups(g);
    }

    // Fill an area with 8 overlapping bands, each brighter than the previous one.
    private static void fillGradient(Graphics g, int yStart, int yEnd) {
        int stripeHeight = (yEnd - yStart) / 8;
        int baseColor = -16772847;
        int otherColor = -16772847;
        int brightness = 10;
        g.setClip(0, yStart, canvasWidth, yEnd - yStart + 5);

        for (int i = 0; i < 8; i++) {
            g.setColor(baseColor);
            g.fillRect(0, yStart + i * stripeHeight, canvasWidth, yEnd - yStart);

            // Brighten the start color further for the next band
            baseColor = adjustBrightness(otherColor, brightness);
            brightness += 5;
        }
        // Restore clip to full screen
        g.setClip(0, 0, canvasWidth, 220);
    }

    // Redraw a single tile of a map column in the offscreen level image
    private static void drawLevelColumnAt(Graphics g, int col, int mapColumn, int row) {
        int actualRow = row;
        if (row < 0) {
            actualRow = 0;
        }
        g.setClip(col * 22, 0, 22, 22 * tileRowsVisible);
        int tileId = tileMap[actualRow * 16 + (mapColumn & 0xF)] & 0xFF;
        int extraFlag;
        if (tileId >= 128) {
            tileId -= 128;
            extraFlag = 1;
        } else {
            extraFlag = 0;
        }
        int tileSetIdx = tileTypes[tileId] & 0xF;
        if (tileId > 0) {
            tilesets[tileSetIdx].draw(g, tileId - tileStart[tileSetIdx] - 1, col * 22, actualRow * 22,
                                           (byte) extraFlag);
        }

        // Level tile
        int levelTile = levelData[actualRow * sceneColumns + mapColumn] & 0xFF;
        int levelFlag;
        if (levelTile >= 128) {
            levelTile -= 128;
            levelFlag = 1;
        } else {
            levelFlag = 0;
        }
        int levelSetIdx = tileTypes[levelTile] & 0xF;
        if (levelTile > 0) {
            tilesets[levelSetIdx].draw(g, levelTile - tileStart[levelSetIdx] - 1, col * 22, actualRow * 22,
                                            (byte) levelFlag);
        }
        GameWorld.rowOffset = col * 22 - (mapColumn - panOffsetValue) * 22;
        GameWorld.paintPickups(g);
    }

    // Redraw rows fromRow..toRow of a map column in the offscreen level image
    public static void drawScrollColumns(int mapColumn, int fromRow, int toRow) {
        int activeCol = (wrapColumn + mapColumn - panOffsetValue) % tileCols;
        if (fromRow < 0) {
            fromRow = 0;
        }
        if (toRow < 0) {
            toRow = 0;
        }
        for (int i = fromRow; i <= toRow; i++) {
            drawLevelColumnAt(levelGraphics, activeCol, mapColumn, i);
        }
    }

    // Check whether the horizontal scroll has crossed a tile boundary and
    // draw the newly visible column into the offscreen image.
    public static void updateScroll() {
        boolean redraw;
        do {
            if (scrollX / 22 < panOffsetValue) {
                // Scrolled left past current start
                panOffsetValue--;
                wrapColumn--;
                if (wrapColumn < 0) {
                    wrapColumn = tileCols - 1;
                }
                drawLevelColumn(levelGraphics, wrapColumn, panOffsetValue, true);
                redraw = true;
            } else if (scrollX / 22 > panOffsetValue) {
                // Scrolled right
                panOffsetValue++;
                wrapColumn++;
                if (wrapColumn > tileCols) {
                    wrapColumn = 1;
                }
                if (levelImage == null) {
                    return;
                }
                // Draw the column now at the right edge
                drawLevelColumn(levelGraphics, wrapColumn - 1, panOffsetValue + (tileCols - 1), true);
                redraw = true;
            } else {
                redraw = false;
            }
        } while (redraw);
    }

    // Draw the offscreen level image, wrapped at the buffer column wrapColumn.
    private static void drawScrollingBackground(Graphics g) {
        int hudH = topBarY + barHeight;

        if (levelImage == null) {
            return;
        }

        int offset = scrollX % 22;
        int startCol = wrapColumn;
        int totalVisible = (tileCols - startCol) * 22;
        if (offset == 0 && scrollX / 22 > panOffsetValue) {
            offset = 16;
        }
        int clipW = totalVisible - offset;
        if (clipW > viewWidth) {
            clipW = viewWidth;
        }
        int clipX = totalVisible - offset;
        if (clipX < 0) {
            clipX = 0;
        }
        // Part from the wrap column to the buffer end
        g.setClip(leftMargin, hudH, clipW, viewHeight);
        g.drawImage(levelImage, -(startCol * 22) - offset + leftMargin, viewY + bgOffsetY, 20);
        // Part from the buffer start
        g.setClip(clipX + leftMargin - 1, hudH, viewWidth - (totalVisible - offset), viewHeight);
        g.drawImage(levelImage, totalVisible - offset + leftMargin - 1, viewY + bgOffsetY, 20);
    }

    // Draw the in-game HUD bar: lives, the three mask icons and the level.
    private static void drawHud(Graphics g) {
        int textY = topBarY - 1;
        int firstMaskIcon = GameState.hasFirstMask ? 0 : 1;
        int secondMaskIcon = GameState.hasSecondMask ? 2 : 3;
        int thirdMaskIcon = GameState.hasThirdMask ? 4 : 5;
        byte[] iconIds = {0, (byte) firstMaskIcon, (byte) secondMaskIcon, (byte) thirdMaskIcon, 1};

        g.setClip(0, topBarY, canvasWidth, barHeight);
        hudVisible = false;

        String livesStr = "X" + GameState.lives;
        String levelDisplay = GameState.worldNumber(currentLevel) + "-" + GameState.stageNumber;

        // Draw HUD background image
        g.drawImage(uiBackground, 0, topBarY, 0);
        smallFont.setStyle(0);

        // Calculate widths of HUD elements
        int livesWidth = smallFont.charsWidth(livesStr.toCharArray())
                + GameWorld.tileSprite.frameWidth(iconIds[0]) + 4;
        if (GameState.lives > 9) {
            String fullStr = "" + GameState.lives;
            String trimmed = "X" + fullStr.substring(fullStr.length() - 1, fullStr.length());
            livesWidth = smallFont.charsWidth(trimmed.toCharArray()) + GameWorld.tileSprite.frameWidth(iconIds[0]) + 4;
        }
        int levelWidth = smallFont.charsWidth(levelDisplay.toCharArray())
                + GameWorld.tileSprite.frameWidth(iconIds[4]) + 4;
        int masksWidth = GameWorld.pickupSprite.frameWidth(iconIds[1])
                + GameWorld.pickupSprite.frameWidth(iconIds[2])
                + GameWorld.pickupSprite.frameWidth(iconIds[3]);
        int divisions = (canvasWidth - (livesWidth + masksWidth + levelWidth)) / 4;

        g.setClip(0, topBarY, canvasWidth, barHeight);

        // Lives icon and count
        GameWorld.tileSprite.draw(g, iconIds[0], 4, topBarY + 3, (byte) 0);
        smallFont.drawText(g, livesStr.toCharArray(), GameWorld.tileSprite.frameWidth(iconIds[0]) + 12, textY, 200, barHeight, 6);

        // Mask icons
        int iconX = livesWidth + divisions + 20;
        GameWorld.pickupSprite.draw(g, iconIds[1], iconX, topBarY + 3 + 1, (byte) 0);
        iconX += 2 + GameWorld.pickupSprite.frameWidth(iconIds[1]);
        GameWorld.pickupSprite.draw(g, iconIds[2], iconX, topBarY + 3, (byte) 0);
        iconX += 2 + GameWorld.pickupSprite.frameWidth(iconIds[2]);
        GameWorld.pickupSprite.draw(g, iconIds[3], iconX, topBarY + 3, (byte) 0);

        // Level display on the right side
        GameWorld.tileSprite.draw(g, iconIds[4], livesWidth + masksWidth + 40 + divisions + 4, topBarY + 3, (byte) 0);
        smallFont.drawText(g, levelDisplay.toCharArray(),
                livesWidth + masksWidth + GameWorld.tileSprite.frameWidth(iconIds[4]) + 40 + divisions + 4 + 8, textY, 200, barHeight, 6);

        // Black borders around the bars
        g.setClip(0, 0, canvasWidth, 220);
        g.setColor(0);
        g.fillRect(0, 0, canvasWidth, topBarY);
        g.fillRect(0, 220 - topBarY, canvasWidth, topBarY);
        g.fillRect(0, topBarY + barHeight, leftMargin, 220 - (topBarY + barHeight));
        g.fillRect(0, 0, leftMargin, 220);
        g.fillRect(canvasWidth - leftMargin - 1, topBarY + barHeight, leftMargin + 1, 220 - (topBarY + barHeight));
        g.fillRect(canvasWidth - leftMargin - 1, 0, leftMargin + 10, 220);
    }

    // Draw the header bar of the level-select screen: lives, level and score
    private void drawLevelHud(Graphics g) {
        int pad = 2;
        int extra = 20;
        int scoreGap = 0;
        int textY = barHeight >> 2;
        byte[] iconIds = {0, 1, 3};

        g.setClip(0, 0, canvasWidth, barHeight);
        g.setColor(4355971);
        g.fillRect(0, 0, canvasWidth, barHeight);
        g.setColor(3837382);
        g.fillRect(1, 1, 174, barHeight - 2);
        g.setColor(2322621);
        g.fillRect(2, 2, 172, barHeight - 4);
        hudVisible = false;

        String livesStr = "X" + GameState.lives;
        String levelDisplay;
        if (menuPanel != null) {
            levelDisplay = GameState.worldNumber(menuPanel.selected) + "-" + GameState.stageNumber;
        } else {
            levelDisplay = GameState.worldNumber(selectedLevel) + "-" + GameState.stageNumber;
        }
        String scoreStr = GameState.score + "";

        // Wider spacing for shorter scores
        if (scoreStr.length() < 10) {
            scoreGap = 10;
            pad = 4;
            extra += 5;
        }

        smallFont.setStyle(1);

        int livesWidth = smallFont.charsWidth(livesStr.toCharArray())
                + GameWorld.tileSprite.frameWidth(iconIds[0]) + 3;
        if (GameState.lives > 9) {
            String fullStr = "" + GameState.lives;
            String trimmed = "X" + fullStr.substring(fullStr.length() - 1, fullStr.length());
            livesWidth = smallFont.charsWidth(trimmed.toCharArray()) + GameWorld.tileSprite.frameWidth(iconIds[0]) + 3;
        }
        int levelWidth = smallFont.charsWidth(levelDisplay.toCharArray())
                + GameWorld.tileSprite.frameWidth(iconIds[1]) + 3;

        GameWorld.tileSprite.draw(g, iconIds[0], pad + 3, 3, (byte) 0);
        smallFont.drawText(g, livesStr.toCharArray(), pad + 3 + GameWorld.tileSprite.frameWidth(iconIds[0]) + 3,
                textY, smallFont.charsWidth(livesStr.toCharArray()), barHeight, 20);

        GameWorld.tileSprite.draw(g, iconIds[1], livesWidth + pad + extra + scoreGap, 3, (byte) 0);
        smallFont.drawText(g, levelDisplay.toCharArray(),
                livesWidth + GameWorld.tileSprite.frameWidth(iconIds[1]) + (pad << 1) + extra + 3 + scoreGap, textY,
                smallFont.charsWidth(levelDisplay.toCharArray()), barHeight, 20);

        GameWorld.tileSprite.draw(g, iconIds[2], livesWidth + levelWidth + pad * 6 + extra + (scoreGap << 1), 3 + (pad >> 1), (byte) 0);
        smallFont.drawText(g, scoreStr.toCharArray(),
                livesWidth + levelWidth + GameWorld.tileSprite.frameWidth(iconIds[1]) + pad * 6 + extra + (scoreGap << 1), textY,
                smallFont.charsWidth(scoreStr.toCharArray()), barHeight, 20);
    }

    // Draw a small red triangle marker ending above-left of the given position
    private static void drawCursor(Graphics g, int x, int y) {
        int left = x - 5 - 2;
        int top = y - 5 - 2;
        g.setColor(-7864320);
        for (int i = 0; i < 5; i++) {
            g.drawLine(left - i, top + 5 - i, left + i, top + 5 - i);
        }
    }

    // Draw the parallax background layers at different speeds.
    // Layer 0: static, layer 1: 1/16 speed, layer 2: 1/4 speed.
    private static void drawParallax(Graphics g) {
        g.setColor(-468736);
        g.fillRect(0, viewY, canvasWidth, 66);
        g.drawImage(bgLayer0, 0, viewY, 20);

        if (bgLayer1 != null) {
            int offset = (scrollX >> 4) % bgLayer1.getWidth();
            g.drawImage(bgLayer1, -offset, viewY, 20);
            if (-offset + bgLayer1.getWidth() < canvasWidth) {
                g.drawImage(bgLayer1, -offset + bgLayer1.getWidth(), viewY, 20);
            }
        }

        int offset = (scrollX >> 2) % bgLayer2.getWidth();
        g.drawImage(bgLayer2, -offset, viewY + 66, 36);
        if (-offset + bgLayer2.getWidth() < canvasWidth) {
            g.drawImage(bgLayer2, -offset + bgLayer2.getWidth(), viewY + 66, 36);
        }
    }

    private int randomInt(int max) {
        return random.nextInt() % max;
    }

    // Initialize particle positions and speeds
    private void initParticles() {
        for (int i = 0; i < particles.length / 3; i++) {
            particles[i * 3 + 0] = i * 5 + 10 << 8;
            particles[i * 3 + 1] = randomInt(220) << 8;
            particles[i * 3 + 2] = randomInt(300) + 100;
        }
    }

    // Move particles and respawn them when they leave the screen
    private void updateParticles() {
        for (int i = 0; i < particles.length / 3; i++) {
            particles[i * 3 + 0] -= particles[i * 3 + 2] * 5 - 1200;
            particles[i * 3 + 1] -= particles[i * 3 + 2];

            if (particles[i * 3 + 0] < 0) {
                particles[i * 3 + 0] = canvasWidth << 8;
            }

            if (particles[i * 3 + 1] < 0) {
                particles[i * 3 + 0] = (i * 5) << 8;
                particles[i * 3 + 1] = 220 << 8;
            }
        }
    }

    // Draw particles; faster particles are drawn larger
    private void drawParticles(Graphics g) {
        int dx = 0;
        int dy = 0;
        // Sine/cosine wobble
        dx += (int) sinTable((int) (lastFrameTime / 5L)) >> 7;
        dy += (int) cosTable((int) (lastFrameTime / 5L)) >> 12;
        g.setColor(-256);
        for (int i = 0; i < particles.length / 3; i++) {
            int pixelX = particles[i * 3 + 0] >> 8;
            int pixelY = particles[i * 3 + 1] >> 8;

            if (particles[i * 3 + 2] < 170) {
                g.fillRect(pixelX + dx, pixelY + dy, 1, 1);
            } else if (particles[i * 3 + 2] < 250) {
                g.fillRect(pixelX + dx, pixelY + dy, 2, 2);
            } else {
                g.fillRect(pixelX + dx, pixelY + dy, 3, 3);
            }
        }
    }

    // Lookup sine value with wraparound (degrees -> value*1000)
    private static long sinTable(int deg) {
        long sign = 1;
        int idx = deg % 360;
        if (idx < 0) {
            idx = 360 + idx;
        }
        if (idx > 90 && idx <= 180) {
            sign = 1;
            idx = 180 - idx;
        } else if (idx > 180 && idx <= 270) {
            sign = -1;
            idx -= 180;
        } else if (idx > 270 && idx <= 360) {
            idx = 360 - idx;
            sign = -1;
        }
        return sign * sinValues[idx];
    }

    // Lookup cosine value with wraparound (degrees -> value*1000)
    private static long cosTable(int deg) {
        long sign = 1;
        int idx = deg % 360;
        if (idx < 0) {
            idx = 360 + idx;
        }
        if (idx > 90 && idx <= 180) {
            sign = -1;
            idx = 180 - idx;
        } else if (idx > 180 && idx <= 270) {
            sign = -1;
            idx -= 180;
        } else if (idx > 270 && idx <= 360) {
            sign = 1;
            idx = 360 - idx;
        }
        return sign * cosValues[idx];
    }

    // Draw a triangle of centered horizontal lines; it narrows downwards unless leftAlign is set,
    // in which case it widens downwards.
    public static void drawHorizontalLines(Graphics g, int cx, int yStart, int maxExtent, boolean leftAlign, int color) {
        g.setColor(color);
        int off = 0;
        if (!leftAlign) {
            off = maxExtent - 1;
        }
        for (int i = 0; i < maxExtent; i++) {
            g.drawLine(cx - (off - i), yStart + i, cx + (off - i), yStart + i);
        }
    }

    // One 50ms game tick
    private void updateGame() {
        tickTime += 50L;
        playTime += 50L;

        pollKeys();

        switch (sceneState) {
            case 0:
                updateIntro();
                skipRender = false;
                break;

            case 1: // Splash screen timer
                splashCountdown -= 50L;
                if (splashCountdown < 0L) {
                    loadMenuAssets();
                    loadTextTables();
                    setScene((byte) 4, (byte) 1); // Go to sound settings screen
                    sceneState = 2;
                }
                break;

            case 2: // Menu
                skipRender = false;
                if (Mid.soundEnabled) {
                    playSound(menuMusicId, 14000);
                }
                switch (menuScreen) {
                    case 9:
                        if (holdTimer < cheatSkip) {
                            holdTimer = lastFrameTime - scrollTimer >> 7;
                        }
                        break;
                    default:
                        break;
                }
                break;

            case 3: // Game
                switch (subState) {
                    case 1: // Level intro
                        if (Mid.soundEnabled) {
                            SoundPlayer.getInstance().stop();
                        }
                        stateTimer += 50;
                        // Wait for key press, or timeout after 500ms
                        if (!keyPressedFlag && stateTimer <= 500) {
                            break;
                        }
                        startNextLevel();
                        break;

                    case 3: // Stripe transition
                        if (!levelAdvanceReady && stripeProgress <= 25) {
                            stripeProgress++;
                            if (stripeProgress == 25) {
                                levelAdvanceReady = true;
                            }
                        }
                        if (levelAdvanceReady) {
                            levelAdvanceReady = false;
                            stripeProgress = 60;
                            startNextLevel();
                        }
                        break;

                    case 4: // Playing
                        GameState.totalPlayTime += 50L;
                        // Load the current level if flagged
                        if (needLevelLoad) {
                            skipRender = true;
                            unloadMenu(false);
                            buildLevel(currentLevel);
                            redrawProgress();
                            GameState.init();
                            redrawProgress();
                            gcPause();
                            GameWorld.loadSprites(currentLevel);
                            gcPause();
                            skipRender = true;
                            ResourceManager.getInstance().clearCache();
                            gcPause();
                            GameState.fixedPlayerX = GameState.startFixedX;
                            GameState.playerX = GameState.fixedPlayerX >> 8;
                            initLevelView();
                            needLevelLoad = false;
                            gcPause();
                            skipRender = false;
                            lastFrameTime = System.currentTimeMillis();
                        }
                        GameWorld.update();
                        GameState.update();
                        // Check game over
                        if (GameState.lives <= 0) {
                            sceneState = -100;
                            unloadBackgrounds(false);
                            loadGameOver();
                            subState = 7;
                            sceneState = 3;
                        }
                        updateCamera();
                        updateBottomBar();

                        if (GameState.actionState == 2 && GameState.playerState != 6) {
                            GameState.updateAction();
                        }
                        if (GameState.hasSecondMask) {
                            updateParticles();
                        }
                        break;

                    case 5: // Level exit
                        GameState.updateExit();
                        if (GameState.exitState > 0 && GameState.playerY > GameState.exitY + 44
                                && Math.abs(GameState.playerX - GameState.exitX) < 3) {
                            completeLevel();
                        }
                        GameState.animateExit();
                        break;

                    case 7: // Game over / win screen
                        if (!keyPressedFlag && stateDeadline - lastFrameTime < 5000L) {
                            break;
                        }
                        if (cheatEnabled) {
                            gameWon = false;
                        }
                        if (currentLevel == levelCount - 1) {
                            resetLevelOnLoad = true;
                        }
                        returnToMenu();
                        break;

                    case 8: // Return to menu
                        unloadBackgrounds(false);
                        loadMenuAssets();
                        sceneState = 2;
                        menuScreen = 0;
                        stackTop = -1;
                        setScene((byte) 0, (byte) 1);
                        playSound(menuMusicId, 14000);
                        break;

                    default:
                        break;
                }
                break;

            default:
                break;
        }
        clearDirectionFlags();
    }

    // Advance the intro animation step and record the current time as event start
    private static void advanceIntro(int amount) {
        lastEventTime = tickTime;
        introStep += amount;
    }

    // Intro animation: shows the logo with wipe effects, then loads the splash.
    private void updateIntro() {
        switch (introStep) {
            case 0:
                showLoadingScreen();
                advanceIntro(1);
                return;

            case 1: // Show logo for ~1 second
                if (transitionDone && tickTime - lastEventTime > 1000L) {
                    advanceIntro(1);
                    return;
                }
                break;

            case 2: // Frame lines grow until they pass the screen edges
                introProgress += 2252;
                if (introProgress >> 10 > loadingX && introProgress >> 10 > loadingY) {
                    advanceIntro(1);
                    introProgress = 0;
                    return;
                }
                break;

            case 3: // Black out one area every 100ms
                if (transitionDone && tickTime - lastEventTime > 100L && introProgress < 8) {
                    introProgress++;
                    lastEventTime = tickTime;
                }
                if (introProgress >= 8 && tickTime - lastEventTime > 1000L) {
                    advanceIntro(1);
                    return;
                }
                break;

            case 4:
                if (transitionDone && tickTime - lastEventTime > 100L) {
                    advanceIntro(1);
                    return;
                }
                break;

            case 5:
                if (transitionDone) {
                    advanceIntro(1);
                    return;
                }
                break;

            case 6:
                if (transitionDone) {
                    advanceIntro(1);
                    return;
                }
                break;

            case 7: // Load fonts and splash, start splash timer
                releaseLogo();
                loadFonts();
                loadSplash();
                splashCountdown = 3000L;
                sceneState = 1;
                break;

            default:
                break;
        }
    }

    // Set the current menu screen, update soft keys, and create/refresh the list panel
    private void setScene(byte screen, byte keys) {
        if (screen == 0) {
            stackTop = -1;
        }
        if (screen != menuScreen && (keys & 4) == 4) {
            pushSceneState();
        }
        menuScreen = screen;
        softKeys = keys;
        loadSceneLayout();
        if (menuPanel == null) {
            menuPanel = new ScrollableList(this, 0, font.glyphHeight - 7, true, 0, null);
        }
        if (screen == 7) {
            menuPanel.setItems(layoutBox, screenItems, font.glyphHeight + 4);
            menuPanel.setSelected(selectedLevel);
            return;
        }
        menuPanel.setItems(layoutBox, screenItems, font.glyphHeight);
    }

    // Switch to the screen on top of the back-stack and restore its panel position
    private void restoreSceneFromStack() {
        int idx = stackTop * 10;
        menuScreen = sceneStack[idx];
        idx++;
        softKeys = sceneStack[idx];
        idx++;
        int panelSelection = readInt(sceneStack, idx);
        int panelScroll = readInt(sceneStack, idx + 4);
        stackTop--;
        loadSceneLayout();
        if (menuPanel != null) {
            if (menuScreen == 7) {
                menuPanel.setItems(layoutBox, screenItems, font.glyphHeight + 4, panelSelection, panelScroll);
            } else {
                menuPanel.setItems(layoutBox, screenItems, font.glyphHeight, panelSelection, panelScroll);
            }
        }
    }

    // Set up the menu items and bounding box for the current menuScreen
    private void loadSceneLayout() {
        switch (menuScreen) {
            case 3:
                screenItems = Mid.extraMenuItems;
                break;
            case 7:
                // Level-select screen: one item per unlocked level
                short[] levels = new short[GameState.unlockedLevel + 1];
                for (int i = 0; i <= GameState.unlockedLevel; i++) {
                    levels[i] = 7;
                }
                screenItems = levels;
                break;
            default:
                screenItems = menuItems[menuScreen];
                break;
        }

        // Set bounding box (x, y, width, height)
        switch (menuScreen) {
            case 0:
                layoutBox[0] = 0;
                layoutBox[1] = 53;
                layoutBox[2] = canvasWidth;
                layoutBox[3] = 155;
                break;
            case 7:
                layoutBox[0] = 0;
                layoutBox[1] = 23;
                layoutBox[2] = canvasWidth;
                layoutBox[3] = 193;
                break;
            default:
                layoutBox[0] = 0;
                layoutBox[1] = 19;
                layoutBox[2] = canvasWidth;
                layoutBox[3] = 189;
                break;
        }
    }

    // Push current screen state onto the back-stack (at most 10 entries)
    private void pushSceneState() {
        if (stackTop >= 9) {
            return;
        }
        stackTop++;
        int idx = stackTop * 10;
        sceneStack[idx] = menuScreen;
        idx++;
        sceneStack[idx] = softKeys;
        idx++;
        if (menuPanel != null) {
            writeInt(sceneStack, idx, menuPanel.selected);
        }
        int scrollIdx = idx + 4;
        if (menuPanel != null) {
            writeInt(sceneStack, scrollIdx, menuPanel.scrollOffset);
        }
    }

    // Write a 4-byte big-endian integer into a byte array at the given offset
    private static void writeInt(byte[] dest, int offset, int value) {
        dest[offset] = (byte) ((value & 0xFF000000) >> 24);
        dest[offset + 1] = (byte) ((value & 0x00FF0000) >> 16);
        dest[offset + 2] = (byte) ((value & 0x0000FF00) >> 8);
        dest[offset + 3] = (byte) (value & 0x000000FF);
    }

    // Read a 4-byte big-endian integer from a byte array at the given offset
    private static int readInt(byte[] src, int offset) {
        int result = (src[offset] & 0xFF) << 24;
        result |= (src[offset + 1] & 0xFF) << 16;
        result |= (src[offset + 2] & 0xFF) << 8;
        result |= src[offset + 3] & 0xFF;
        return result;
    }

    // Restart a sound if sound is enabled and enough time has passed since it was last started
    private static void playSound(byte soundId, int interval) {
        if (Mid.soundEnabled && System.currentTimeMillis() - lastSfxTime > interval) {
            SoundPlayer.getInstance().stop();
            SoundPlayer.getInstance().play(soundId);
            lastSfxTime = System.currentTimeMillis();
        }
    }

    public final void keyPressed(int code) {
        keys.press(code);
    }

    public final void keyReleased(int code) {
        keys.release(code);
    }

    // Touch screen support: maps touches to the soft key codes
    public final void pointerPressed(int x, int y) {
        keyPressed(x < 88 ? -6 : -7);
    }

    public final void pointerReleased(int x, int y) {
        keyReleased(x < 88 ? -6 : -7);
    }

    // Poll the key buffer and dispatch press (type 0) and release (type 1) events.
    private void pollKeys() {
        if (keys == null) {
            return;
        }
        while (keys.hasEvents) {
            char ch = keys.next();
            switch (keys.eventType) {
                case 0: // key pressed
                    handleCheatKey(ch);
                    if (cheatEnabled) {
                        if (ch == '\u0007') {
                            GameState.maxLevelReached = levelCount - 1;
                        } else if (ch == '\t') {
                            cheatSkip = 50;
                        }
                    }
                    handleKeyInput(ch);
                    break;
                case 1: // key released
                    handleKeyRelease(ch);
                    break;
                default:
                    continue;
            }
            keys.eventType = -100;
        }
    }

    // Handle a key release event
    private void handleKeyRelease(char ch) {
        switch (sceneState) {
            case 2:
                resetSelection();
                return;
            case 3:
                releaseKeyFlags(ch);
                break;
            default:
                break;
        }
    }

    // Reset the menu panel's movement direction
    private void resetSelection() {
        if (menuPanel != null) {
            menuPanel.direction = -1;
        }
    }

    // Clear a held key flag when its key is released
    private static void releaseKeyFlags(char ch) {
        switch (ch) {
            case '\u0003':
            case '4':
                keyFireHeld = false;
                return;
            case '3':
                keyUpHeld = false;
                // falls through: key 3 also releases right
            case '\u0004':
            case '6':
                keyRightHeld = false;
                break;
            case '\u0005':
            case '2':
                keyUpHeld = false;
                return;
            case '\u0006':
            case '8':
                keyDownHeld = false;
                return;
            case '1':
                keyUpHeld = false;
                keyFireHeld = false;
                return;
            case '7':
                return;
            default:
                break;
        }
    }

    // Handle a key press event and dispatch based on current sceneState/subState
    private void handleKeyInput(char ch) {
        switch (sceneState) {
            case 0: // Intro: skip it
                skipIntro();
                return;
            case 1: // Splash: go to menu
                switch (ch) {
                    case '\0':
                    case '\u0002':
                    case '5':
                        loadMenuAssets();
                        loadTextTables();
                        setScene((byte) 4, (byte) 1);
                        sceneState = 2;
                        break;
                    default:
                        break;
                }
                return;
            case 2: // Menu
                if (menuPanel != null) {
                    menuPanel.direction = -1;
                }
                break;
            case 3: // In-game; the pause menu uses menu handling
                if (subState != 6) {
                    handleKeyHeld(ch);
                    return;
                }
                break;
            default:
                return;
        }
        handleKeyAction(ch);
    }

    // Clear the per-frame key flags (called at end of each update cycle)
    private static void clearDirectionFlags() {
        keyPressedFlag = false;
        keyActionHeld = false;
    }

    // Reset all key held flags to false
    public static void clearFlags() {
        keyUpHeld = false;
        keyFireHeld = false;
        keyActionHeld = false;
        keyRightHeld = false;
        keyDownHeld = false;
    }

    // Skip the rest of the intro
    private static void skipIntro() {
        introStep = 7;
    }

    // Handle menu navigation and selection keys
    private void handleKeyAction(char ch) {
        switch (ch) {
            case '\0':
            case '\u0002':
            case '5':
                switch (menuScreen) {
                    case 7: // Level select: start the chosen level
                        selectedLevel = menuPanel.selected;
                        NetConnection.reportSession(playTime, 1, 0, 0);
                        sceneState = 3;
                        subState = 1;
                        return;
                    case 9:
                        if (cheatSkip >= bonusThresholds[selectedLevel]) {
                            NetConnection.reportSession(playTime, 1, 0, 0);
                            sceneState = 3;
                            subState = 1;
                            return;
                        }
                        menuScreen = 7;
                        return;
                    default:
                        if (menuPanel != null) {
                            handleMenuAction(screenItems[menuPanel.selected]);
                        }
                        return;
                }
            case '\u0001': // Back
                switch (sceneState) {
                    case 2:
                        if (menuScreen == 7 && (softKeys & 2) == 2) {
                            sceneState = 2;
                            setScene((byte) 0, (byte) 1);
                            playSound(menuMusicId, 14000);
                            return;
                        }
                        if (stackTop >= 0) {
                            break;
                        }
                        return;
                    case 3:
                        if (menuScreen == 4) {
                            setScene((byte) 8, (byte) 1);
                            return;
                        }
                        if (menuScreen != 8 && stackTop >= 0) {
                            break;
                        }
                        return;
                    default:
                        return;
                }
                restoreSceneFromStack();
                return;
            case '\u0003':
            case '4':
                return;
            case '\u0004':
            case '6':
                return;
            case '\u0005':
            case '2':
                if (menuPanel != null) {
                    menuPanel.handleKey(1);
                    return;
                }
                break;
            case '\u0006':
            case '8':
                if (menuPanel != null) {
                    menuPanel.handleKey(0);
                    return;
                }
                break;
            default:
                break;
        }
    }

    // Run the menu command for the selected item ID.
    private void handleMenuAction(int action) {
        if (menuScreen == 3) {
            return;
        }
        switch (action) {
            case 9: // Play: continue saved game or start new one
                if (loadProgress()) {
                    setScene((byte) 1, (byte) 5);
                    return;
                }
                loadGameData();
                resetAllProgress();
                setScene((byte) 7, (byte) 5);
                return;

            case 10:
                setScene((byte) 2, (byte) 5);
                return;

            case 11: // Highscores
                setScene((byte) 6, (byte) 5);
                return;

            case 12: // full game
                if (Mid.purchaseEnabled) {
                    try {
                        int choice = DialogScreen.showDialog(1, 1, langStrings[38].toCharArray(), langStrings[12].toCharArray(), font, this, 3);
                        if (choice == 1) {
                            openPurchaseUrl();
                            return;
                        }
                        setScene((byte) 0, (byte) 1);
                        return;
                    } catch (Exception e) {
                        break;
                    }
                }
                DialogScreen.showDialog(0, 1, langStrings[39].toCharArray(), langStrings[14].toCharArray(), font, this, 4);
                break;

            case 13:
                setScene((byte) 5, (byte) 5);
                return;

            case 14: { // about
                String about = langStrings[30] + " V." + Mid.version + langStrings[31];
                DialogScreen.showDialog(0, 1, about.toCharArray(), langStrings[14].toCharArray(), font, this, 4);
                return;
            }

            case 15: { // Quit game (confirm)
                int choice = DialogScreen.showDialog(1, 1, langStrings[40].toCharArray(), langStrings[15].toCharArray(), font, this, 3);
                if (choice == 1) {
                    NetConnection.reportSession(playTime, 0, 0, 0);
                    playTime = 0L;
                    running = false;
                    return;
                }
                break;
            }

            case 16: { // New Game (reset all progress)
                int choice = DialogScreen.showDialog(1, 1, langStrings[18].toCharArray(), null, font, this, 3);
                if (choice == 1) {
                    NetConnection.reportSession(playTime, 0, 1, 0);
                    playTime = 0L;
                    resetAllProgress();
                    loadGameData();
                    setScene((byte) 7, (byte) 5);
                    return;
                }
                return;
            }

            case 17: // Continue game
                NetConnection.reportSession(playTime, 0, 1, 0);
                playTime = 0L;
                loadGameData();
                setScene((byte) 7, (byte) 5);
                return;

            case 19: // Sound settings
                setScene((byte) 4, (byte) 5);
                return;

            case 20:
                setScene((byte) 3, (byte) 5);
                return;

            case 21: // Enable sound
                Mid.soundEnabled = true;
                if (sceneState != 3) {
                    playSound(menuMusicId, 0);
                }
                lastSfxTime = System.currentTimeMillis();
                if (stackTop >= 0) {
                    restoreSceneFromStack();
                    return;
                }
                setScene((byte) 0, (byte) 1);
                return;

            case 22: // Disable sound
                Mid.soundEnabled = false;
                SoundPlayer.getInstance().stop();
                if (stackTop >= 0) {
                    restoreSceneFromStack();
                    return;
                }
                setScene((byte) 0, (byte) 1);
                return;

            case 23: // Online score submission, mode 1
                if (checkLicense()) {
                    GameState.score = 0;
                    if (submitScore((byte) 1)) {
                        DialogScreen.showDialog(4, 1, langStrings[11].toCharArray(), langStrings[23].toCharArray(), smallFont, this, 1);
                        return;
                    }
                }
                return;

            case 24: // Online score submission, mode 3
                if (checkLicense()) {
                    GameState.score = 0;
                    if (submitScore((byte) 3)) {
                        DialogScreen.showDialog(4, 1, langStrings[11].toCharArray(), langStrings[24].toCharArray(), smallFont, this, 1);
                        return;
                    }
                }
                return;

            case 25: // Show local highscores
                loadHighscores();
                DialogScreen.showDialog(6, 1, langStrings[11].toCharArray(), langStrings[25].toCharArray(), smallFont, this, 1);
                return;

            case 26:
                DialogScreen.showDialog(0, 1, langStrings[28].toCharArray(), langStrings[26].toCharArray(), font, this, 4);
                return;

            case 27:
                DialogScreen.showDialog(0, 4, langStrings[29].toCharArray(), langStrings[27].toCharArray(), font, this, 4);
                return;

            case 32: // Resume playing
                hudVisible = true;
                subState = 4;
                return;

            case 33: // End game and return to the main menu
                NetConnection.reportSession(playTime, 0, 0, 0);
                saveHighscores();
                playTime = 0L;
                GameState.reset();
                saveProgress();
                unloadBackgrounds(false);
                loadMenuAssets();
                sceneState = 2;
                stackTop = -1;
                setScene((byte) 0, (byte) 1);
                SoundPlayer.getInstance().stop();
                playSound(menuMusicId, 0);
                return;

            case 42:
                selectedLevel = action;
                return;

            default:
                return;
        }
        setScene((byte) 0, (byte) 1);
    }

    // Handle key presses during gameplay by setting the key flags read by the game.
    private void handleKeyHeld(char ch) {
        switch (ch) {
            case '\0':
            case '\u0002':
            case '5':
                keyPressedFlag = true;
                return;
            case '\u0001': // Pause
                if (subState == 4) {
                    subState = 6;
                    setScene((byte) 8, (byte) 1);
                    return;
                }
                break;
            case '\u0003':
            case '4':
                keyFireHeld = true;
                return;
            case '\u0004':
            case '6':
                keyRightHeld = true;
                return;
            case '\u0005':
                keyUpHeld = true;
                keyActionHeld = true;
                keyLeftHeld = true;
                return;
            case '\u0006':
            case '8':
                keyDownHeld = true;
                return;
            case '#': // cheat: invincibility
                if (cheatEnabled) {
                    GameState.invincible = true;
                    if (GameState.hasThirdMask) {
                        GameState.thirdMaskSpent = true;
                        GameState.hasThirdMask = false;
                    }
                    GameState.invincibleTimer = 100000;
                }
                break;
            case '*': // cheat: complete the level and win
                if (cheatEnabled) {
                    gameWon = true;
                    completeLevel();
                    return;
                }
                break;
            case '1': // jump left
                keyUpHeld = true;
                keyFireHeld = true;
                keyActionHeld = true;
                return;
            case '2': // jump
                keyUpHeld = true;
                keyActionHeld = true;
                keyLeftHeld = false;
                return;
            case '3': // jump right
                keyUpHeld = true;
                keyRightHeld = true;
                keyActionHeld = true;
                return;
            default:
                break;
        }
    }

    // Match key presses against the cheat code sequence
    private void handleCheatKey(char ch) {
        if (!cheatEnabled && Mid.cheatsAllowed) {
            if (ch == cheatCode[cheatIndex]) {
                cheatIndex++;
                if (cheatIndex == cheatCode.length) {
                    System.out.println("cheat");
                    cheatEnabled = !cheatEnabled;
                    cheatIndex = 0;
                    if (cheatEnabled) {
                        // Unlock all levels
                        GameState.unlockedLevel = levelCount - 1;
                        return;
                    }
                }
            } else {
                cheatIndex = 0;
            }
            return;
        }
    }

    // Main game loop with a fixed 50ms timestep; repaints after processed ticks.
    public final void runLoop() {
        keys.clear();
        lastFrameTime = System.currentTimeMillis();
        tickAccum = 0;
        running = true;

        while (running) {
            frameRendered = false;
            tickAccum += (int) elapsedMillis();

            // Process one tick at a time until accumulator is under 50ms
            while (tickAccum >= 50 && running) {
                frameRendered = true;
                updateGame();
                tickAccum -= 50;
            }

            updateScrollTick();
            if (frameRendered) {
                repaint();
                serviceRepaints();
            }

            try {
                Thread.sleep(5L);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }

        keys.clear();
    }

    // Return the elapsed time since last call in milliseconds, capped at 100ms.
    public final long elapsedMillis() {
        long now = System.currentTimeMillis();
        long delta = now - lastFrameTime;
        lastFrameTime = now;
        totalElapsed += delta;
        // Pause the game after a gap of more than 2 seconds
        if (delta > 2000L && subState == 4) {
            subState = 6;
            setScene((byte) 8, (byte) 1);
        }
        if (delta < 100L) {
            return delta;
        }
        return 100L;
    }

    // Request the garbage collector and sleep to encourage it
    private static void gcPause() {
        try {
            System.gc();
            Thread.sleep(100L);
            System.gc();
        } catch (Exception e) {
        }
    }

    // Initialize the level view: set the first column and draw all visible
    // columns into the offscreen buffer.
    private static void initLevelView() {
        panOffsetValue = scrollX / 22;
        wrapColumn = 1;
        GameState.tileX = GameState.playerX / 22;
        GameWorld.sortObjects();

        if (levelImage == null) {
            levelGraphics = null;
            levelImage = Image.createImage(tileCols * 22, tileRowsVisible * 22);
            levelGraphics = levelImage.getGraphics();
        }

        Graphics g = levelGraphics;
        g.setClip(0, 0, tileCols * 22, tileRowsVisible * 22);
        drawLevelColumn(g, 0, panOffsetValue + tileCols - 1, false);
        for (int col = 1; col < tileCols; col++) {
            drawLevelColumn(g, col, col + panOffsetValue - 1, true);
        }
    }

    // Reset all level-related state (player position, camera, items, key flags)
    private static void resetLevelState() {
        GameState.fixedPlayerY = 0;
        GameState.fixedPlayerX = 0;
        GameState.playerX = 0;
        GameState.fixedPlayerX = 11264;
        GameState.startFixedX = 11264;
        GameState.playerState = 1;

        updateCamera();
        removeCollectedItems();
        GameState.hasThirdMask = false;
        GameState.hasFirstMask = false;
        GameState.hasSecondMask = false;
        GameState.invincibleTimer = 0;
        GameState.invincible = false;
        GameState.verticalSpeed = 0;
        GameState.velocityX = 0;
        GameWorld.triggered = false;
        keyUpHeld = false;
        keyFireHeld = false;
        keyActionHeld = false;
        keyRightHeld = false;
        keyDownHeld = false;
        GameState.facingLeft = false;
    }

    // Called once per loop to keep the offscreen level image in step with the camera
    private static void updateScrollTick() {
        switch (subState) {
            case 4:
                if (!skipRender && !needLevelLoad) {
                    updateScroll();
                    break;
                }
                return;
            default:
                break;
        }
    }

    // Update the camera target from the player position and facing direction.
    // Large jumps are applied directly, otherwise the camera scrolls smoothly.
    public static void updateCamera() {
        if (GameState.facingLeft) {
            targetScroll = GameState.playerX - twoThirdsWidth;
        } else {
            targetScroll = GameState.playerX - thirdWidth;
        }
        if (targetScroll + viewWidth >= sceneWidth) {
            // Clamp to right edge of level
            targetScroll = sceneWidth - viewWidth - 1;
        }
        if (targetScroll < 0) {
            targetScroll = 0;
        }
        targetScrollFixed = targetScroll << 10;

        if (Math.abs(targetScroll - scrollX) > canvasWidth) {
            scrollXFixed = targetScrollFixed;
        } else {
            smoothCamera();
        }
        scrollX = scrollXFixed >> 10;
    }

    // Move the camera toward the target; speed depends on player speed.
    private static void smoothCamera() {
        // Reset scroll speed when player changes direction
        if (lastFacing != GameState.facingLeft) {
            scrollSpeed = 0;
            lastFacing = GameState.facingLeft;
        }

        if (Math.abs(GameState.velocityX) < 300) {
            scrollSpeed = 3000;
        } else if (scrollSpeed < Math.abs(GameState.velocityX * GameState.speedMultiplier)) {
            scrollSpeed += 500;
        }

        if (scrollXFixed < targetScrollFixed) {
            scrollXFixed += scrollSpeed;
            if (scrollXFixed > targetScrollFixed) {
                scrollXFixed = targetScrollFixed;
            }
        } else if (scrollXFixed > targetScrollFixed) {
            scrollXFixed -= scrollSpeed;
            if (scrollXFixed < targetScrollFixed) {
                scrollXFixed = targetScrollFixed;
            }
        }
    }

    // Shift the view vertically to follow the player when the view is cropped
    private static void updateBottomBar() {
        if (bottomCropped) {
            int target;
            if (GameState.playerY - GameState.spriteHeight < 22) {
                if (GameState.playerY - GameState.spriteHeight < 0) {
                    target = 5632; // 22 << 8
                } else {
                    target = 22 - (GameState.playerY - GameState.spriteHeight) << 8;
                }
            } else {
                target = 0;
            }
            // Move toward the target in steps of 100 (8 fractional bits)
            if (panOffset > target + 100) {
                panOffset -= 100;
            } else if (panOffset < target - 100) {
                panOffset += 100;
            } else {
                panOffset = target;
            }
            viewY = baseViewY + (panOffset >> 8);
        }
    }

    // Complete the current level: report, save progress, go to the win screen or level select
    private void completeLevel() {
        NetConnection.reportSession(playTime, 0, 0, 0);
        playTime = 0L;
        needLevelLoad = true;

        GameState.reset();
        // Continue from the next level
        if (GameState.unlockedLevel <= (currentLevel + 1) % levelCount) {
            GameState.unlockedLevel = (currentLevel + 1) % levelCount;
        }
        if (currentLevel >= GameState.maxLevelReached && currentLevel + 1 < levelCount) {
            GameState.maxLevelReached = currentLevel + 1;
        } else if (GameState.maxLevelReached == levelCount && currentLevel + 1 == GameState.maxLevelReached) {
            GameState.maxLevelReached = levelCount + 1;
        }

        saveProgress();
        if (cheatEnabled && gameWon || currentLevel == levelCount - 1) {
            // Last level or cheat win: go to end screen
            unloadBackgrounds(false);
            loadGameWin();
            sceneState = 3;
            subState = 7;
            return;
        }

        // Return to level select
        unloadBackgrounds(false);
        sceneState = 2;
        subState = 0;
        selectedLevel = GameState.unlockedLevel;
        if (selectedLevel < levelCount) {
            loadGameData();
            setScene((byte) 7, (byte) 3);
        } else {
            handleMenuAction(33);
        }
        skipRender = true;
        clearDirectionFlags();
    }

    // Look up the per-tile value for a tile of the given level tileset
    private static byte tileOffset(int worldSet, int position) {
        return tilesetTable[tilesetIds[worldSet]][position];
    }

    // Leave the game over / win screen: save highscores, optionally submit the score online.
    private void returnToMenu() {
        NetConnection.reportSession(playTime, 0, 0, 0);
        playTime = 0L;
        clearDirectionFlags();
        saveHighscores();
        if (Mid.onlineEnabled && GameState.score != 0 && queryDialog(highscoreData[0]) == 1
                && checkLicense() && submitScore((byte) 1)) {
            DialogScreen.showDialog(4, 1, langStrings[11].toCharArray(), langStrings[23].toCharArray(), smallFont, this, 1);
        }
        endRun();
        subState = 8;
    }

    // Replace every occurrence of from with to
    private static String replaceAll(String source, String from, String to) {
        if (source.length() == 0) {
            return source;
        }
        int fromLen = from.length();
        if (fromLen == 0) {
            return source;
        }

        StringBuffer result = new StringBuffer();
        int end;
        while ((end = source.indexOf(from)) != -1) {
            if (end != 0) {
                result.append(source.substring(0, end - fromLen + from.length()) + to);
            } else {
                result.append(to);
            }
            source = source.substring(end + fromLen);
        }
        result.append(source);
        return result.toString();
    }

    // Split a string by a single-char separator; empty parts become null
    public static String[] splitString(String input, char separator) {
        Vector parts = new Vector();
        int start = 0;
        int pos = input.indexOf(separator);
        while (pos >= 0) {
            String part = input.substring(start, pos);
            if (part.equals("")) {
                part = null;
            }
            parts.addElement(part);
            start = pos + 1;
            pos = input.indexOf(separator, start);
        }
        String last = input.substring(start, input.length());
        if (last.equals("")) {
            last = null;
        }
        parts.addElement(last);
        String[] result = new String[parts.size()];
        for (int i = 0; i < result.length; i++) {
            result[i] = (String) parts.elementAt(i);
        }
        return result;
    }

    // Write the score submission request
    private static void writeScoreRequest(byte mode, DataOutputStream dos) throws IOException {
        dos.writeByte(mode);
        NetConnection.init();
        NetConnection.writeDeviceId(dos);
        dos.writeByte(5);
        dos.write(Mid.toBytes(Mid.gameId));
        dos.write(Mid.toBytes(Mid.version));
        dos.writeInt(GameState.score);
        dos.writeInt(GameState.maxLevelReached);
    }

    // Read the highscore entries from a server response.
    private boolean readHighscores(ByteArrayInputStream stream) throws IOException {
        DataInputStream dis = new DataInputStream(stream);
        byte scoreBlocks = dis.readByte();
        if (scoreBlocks == 0) {
            HSC = new HighscoreEntry[0];
        }

        if (scoreBlocks != 0) {
            HSCodes = dis.readInt();
            HSC = new HighscoreEntry[scoreBlocks];
            for (int i = 0; i < HSC.length; i++) {
                HSC[i] = new HighscoreEntry();
                HSC[i].score = dis.readInt();
                HSC[i].name = Mid.readString(stream);
                byte[] initialsBuf = new byte[3];
                dis.read(initialsBuf);
                HSC[i].initials = new String(initialsBuf);
                HSC[i].time = dis.readLong();
                dis.readInt();
            }
        }
        return true;
    }

    // Yes/no dialog (returns 1=yes, 2=no)
    private int queryDialog(String message) {
        return DialogScreen.showDialog(1, 1, message.toCharArray(), langStrings[11].toCharArray(), font, this, 3);
    }

    // Show a progress dialog while the given network thread runs
    private void runNetTask(String title, Thread thread) throws Exception {
        DialogScreen.showAndWait(title.toCharArray(), langStrings[11].toCharArray(), font, thread, this);
    }

    // Show a simple message dialog
    private void showMessage(String message) {
        DialogScreen.showDialog(0, 1, message.toCharArray(), langStrings[11].toCharArray(), font, this, 1);
    }

    // Show a text input dialog and return the entered string
    private String fetchField(String message, int softKeys, int length) {
        return DialogScreen.promptText(message.toCharArray(), langStrings[11].toCharArray(), font, this, softKeys, length);
    }

    // Close a network connection and its response stream
    private static void closeConnection(NetConnection netConn) {
        if (netConn != null && netConn.response != null) {
            try {
                netConn.response.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        if (netConn != null && netConn.connection != null) {
            try {
                netConn.connection.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        System.gc();
    }

    // Make sure a license code exists for online services, requesting one if needed.
    private boolean checkLicense() {
        if (!Mid.licenseCode.equals("")) {
            return true;
        }
        if (queryDialog(highscoreData[2]) == 2) {
            return false;
        }

        NetConnection netConn = null;
        try {
            boolean done = false;
            while (!done) {
                netConn = new NetConnection(3, new ByteArrayOutputStream());
                Thread thread = new Thread(netConn);
                thread.start();
                runNetTask(highscoreData[8], thread);

                if (netConn.resultCode == 0) {
                    closeConnection(netConn);
                    return requestCode();
                }
                done = handleNetResponse(netConn);
                closeConnection(netConn);

                if (!Mid.licenseCode.equals("")) {
                    Mid.saveSettings();
                    return true;
                }
            }
        } catch (Exception e) {
            showMessage("-1: " + highscoreData[7]);
            closeConnection(netConn);
            return false;
        }
        closeConnection(netConn);
        return false;
    }

    // Ask the user to enter a code
    private boolean requestCode() {
        Mid.pendingCode = fetchField(highscoreData[5], 3, 14);
        if (!Mid.pendingCode.equals("")) {
            return submitCode();
        }
        return false;
    }

    // Send the entered code to the server
    private boolean submitCode() {
        NetConnection netConn = null;
        try {
            boolean done = false;
            while (!done) {
                netConn = new NetConnection(2, new ByteArrayOutputStream());
                Thread thread = new Thread(netConn);
                netConn.request.write(Mid.pendingCode.getBytes());
                thread.start();
                runNetTask(highscoreData[6], thread);

                if (netConn.resultCode == 0) {
                    Mid.licenseCode = Mid.pendingCode;
                    Mid.saveSettings();
                    closeConnection(netConn);
                    return true;
                }
                done = handleNetResponse(netConn);
                closeConnection(netConn);
            }
        } catch (Exception e) {
            showMessage("-2: " + highscoreData[7]);
            closeConnection(netConn);
            return false;
        }
        closeConnection(netConn);
        return false;
    }

    // Submit the current score to the server in the given mode.
    private boolean submitScore(byte mode) {
        if (!checkLicense()) {
            return false;
        }

        NetConnection netConn = null;
        try {
            boolean done = false;
            while (!done) {
                netConn = new NetConnection(0, new ByteArrayOutputStream());
                Thread thread = new Thread(netConn);
                DataOutputStream dos = new DataOutputStream(netConn.request);
                writeScoreRequest(mode, dos);
                thread.start();
                runNetTask(highscoreData[6], thread);
                dos.close();

                if (netConn.resultCode == 0) {
                    boolean ok = readHighscores(netConn.response);
                    closeConnection(netConn);
                    return ok;
                }
                done = handleNetResponse(netConn);
                closeConnection(netConn);
            }
        } catch (Exception e) {
            showMessage("-3: " + highscoreData[7]);
            closeConnection(netConn);
            return false;
        }
        closeConnection(netConn);
        return false;
    }

    // Handle a non-zero network result code.
    // Returns true if the operation should not be retried.
    private boolean handleNetResponse(NetConnection netConn) throws Exception {
        switch (netConn.resultCode) {
            case 1:
                showMessage(highscoreData[9]);
                return true;

            case 2:
                showMessage(highscoreData[10]);
                if (!requestCode()) {
                    return true;
                }
                return false;

            case 3:
                Mid.pendingCode = Mid.readString(netConn.response).toUpperCase();
                if (queryDialog(highscoreData[11] + " " + Mid.pendingCode) == 2) {
                    if (!requestCode()) {
                        return true;
                    }
                    return false;
                }
                break;

            case 4:
                Mid.licenseCode = Mid.readString(netConn.response).toUpperCase();
                Mid.saveSettings();
                showMessage(highscoreData[13] + " " + Mid.licenseCode);
                return true;

            case 5:
                showMessage(highscoreData[12]);
                Mid.pendingCode = "";
                return true;

            case 6:
                // The response carries an error code byte
                if (queryDialog(((byte) netConn.response.read()) + ": "
                        + highscoreData[7] + ". "
                        + highscoreData[14]) == 2) {
                    return true;
                }
                break;

            default:
                if (queryDialog(highscoreData[7] + ". " + highscoreData[14]) == 2) {
                    return true;
                }
                break;
        }
        return false;
    }

    // Build the purchase request from Mid.purchaseData (3 decimal digits + hex bytes) and open it.
    private static void openPurchaseUrl() throws Exception {
        int prefix = Integer.parseInt(Mid.purchaseData.substring(0, 3));
        byte[] bytePath = hexToBytes(Mid.purchaseData.substring(3));

        ByteArrayOutputStream dataStream = new ByteArrayOutputStream();
        DataOutputStream dos = new DataOutputStream(dataStream);
        dos.writeShort(prefix);
        dos.write(bytePath);
        dos.write(0x82);
        dos.write(0x01);
        dos.writeInt(1001);
        String encodedBinString = Mid.encodeForUrl(Mid.pack(dataStream.toByteArray()), false);
        Mid.instance.platformRequest(Mid.purchaseUrl + "?dat=" + encodedBinString);
        running = false;
    }

    // Convert a hex string to a byte array
    private static byte[] hexToBytes(String hexStr) {
        byte[] bytePath = new byte[hexStr.length() / 2];

        for (int i = 0; i < bytePath.length; i++) {
            int pathPos = i * 2;
            bytePath[i] = (byte) Integer.parseInt(hexStr.substring(pathPos, pathPos + 2), 16);
        }
        return bytePath;
    }

    // Start the selected level: switch to the playing state and request the level load
    private static void startNextLevel() {
        stateTimer = 0;
        currentLevel = selectedLevel;
        sceneState = 3;
        subState = 4;
        skipRender = true;
        needLevelLoad = true;
        hudVisible = true;
        scrollXFixed = 0;
        GameState.reset();
        GameState.playerState = 4;
        GameState.entranceStep = 1;
        clearDirectionFlags();
    }

    // Add a value to each color channel of a packed ARGB color, clamped to 0..255.
    private static int adjustBrightness(int color, int amount) {
        int red = (0xFF & color) + amount;
        int green = ((0xFF00 & color) >> 8) + amount;
        int blue = ((0xFF0000 & color) >> 16) + amount;
        int alpha = (0xFF000000 & color) >> 24;

        if (red > 255) {
            red = 255;
        }
        if (red < 0) {
            red = 0;
        }
        if (green > 255) {
            green = 255;
        }
        if (green < 0) {
            green = 0;
        }
        if (blue > 255) {
            blue = 255;
        }
        if (blue < 0) {
            blue = 0;
        }

        return (0xFF & red)
               | ((0xFF & green) << 8)
               | ((0xFF & blue) << 16)
               | ((0xFF & alpha) << 24);
    }

    /**
     * A single highscore entry received from the network.
     */
    public static class HighscoreEntry {
        public int score;
        public String name;
        public String initials;
        public long time;
    }

}
