/*
 * GameEngine keeps most of the game's state in public fields and literal tables, and prepares it
 * through three setup methods. initGame runs first: it fetches the shared display host, resource
 * loader, preference and profile instances, resets the slot levels and seeds gridCache from
 * mapTable. loadResources depends on the prefs instance set there. It loads the saved profile,
 * fills the resource path table, picks a bank file from totalLevels and ends by calling
 * layoutScreen. layoutScreen derives panel geometry and layoutPositions from screenWidth and
 * screenHeight, then registers the sprite clipping regions.
 */
package unnamed;

public class GameEngine {
    /**
     * Static, so paused and skipIntro are shared by every GameEngine instance rather than held per
     * engine.
     */
    public static boolean paused = false;
    public static boolean skipIntro = false;

    public static String homepageUrl = "http://m.gamestudio.example";
    public static String rateLinkTemplate = "${rategamelink}";
    /**
     * final fixes only the array reference; the elements of imagePaths and origin can still be
     * reassigned.
     */
    public static final String[] imagePaths = {
            "/tgl.png"
    };
    public static final int[] origin = {
            0, 0
    };
    /**
     * Must stay declared above spriteSlots, because instance field initializers run in textual
     * order; placed below it, spriteCount would still be 0 when the array is sized.
     */
    public int spriteCount = 100;
    public int panelX;
    public int panelY;
    public int panelRight;
    public int panelBottom;
    public int panelWidth;
    public int panelHeight;
    public int rowHeight;
    public int gapSize;
    public int bottomY;
    public int[] keyBuffer = new int[24];
    public static int tileLimit = 93;
    /**
     * Copies tileLimit's value once during class initialization, so later changes to tileLimit do
     * not reach defaultTile.
     */
    public static int defaultTile = tileLimit;
    public int[][] palette;
    {
        // Three rows of five ints; the third row differs from the first two only at index 2.
        palette = new int[][] {
                {
                        0xffffffff, 0xffffff, 0xc77f0b, 0x999966, 0x888855
                }, {
                0xffffffff, 0xffffff, 0xc77f0b, 0x999966, 0x888855
        }, {
                0xffffffff, 0xffffff, 0xffffffff, 0x999966, 0x888855
        }
        };
    }
    public boolean loadingDone = false;
    public boolean frameReady = false;
    public boolean running = false;
    public int currentState = -1;
    public int pendingAction = 0;
    public Anchor screenBuffer = new Anchor();
    public GameCanvas2 displayHost = null;
    /**
     * Sized from spriteCount once at construction (100 slots by default); changing spriteCount
     * afterwards does not resize this array.
     */
    public Sprite[] spriteSlots = new Sprite[spriteCount];
    public boolean stateChanged = true;
    public boolean visible = true;
    public int exitCode = 0;
    public long stateTimer = 300L;
    public GameImage currentImage = null;
    public int imageIndex = 0;
    public boolean soundOn = false;
    public boolean newGame = false;
    public boolean fullScreen = false;
    public boolean muted = false;
    public boolean hasSaveData = true;
    public int resourceIndex = 0;
    public boolean resourcesReady = false;
    public String baseUrl = "";
    protected int bankIndex = -1;
    protected int levelIndex;
    public String[] resourcePaths;
    {
        resourcePaths = new String[10];
    }
    public int[] resourceSizes = new int[10];
    public byte[][] pageData = {
            null, null, null
    };
    public byte[] tileData;
    public byte[] secondaryData;
    /**
     * Both alphabets have the same length and differ only in letter case, so one index gives a
     * letter's counterpart in the other buffer while every other character is identical. Being
     * static StringBuffers, any edit is seen by all instances.
     */
    public static StringBuffer lowerAlphabet = new StringBuffer("abcdefghijklmnopqrstuvwxyz_.$-0123456789\\[");
    public static StringBuffer upperAlphabet = new StringBuffer("ABCDEFGHIJKLMNOPQRSTUVWXYZ_.$-0123456789\\[");
    public int textCursor = 0;
    public int cursorRow = 0;
    public static int charsPerRow = 6;
    public int rowCount = 0;
    public int originX = 0;
    public int originY = 0;
    public int cellWidth = 0;
    public int cellHeight = 0;
    public int scrollOffset = 0;
    public int menuY = 0;
    public int lastKey = 0;
    public int clickCount = 0;
    public StringBuffer buildCode = new StringBuffer(
            "#P0940005V00");
    public int selectedIndex = 0;
    public int hoverIndex = -1;
    public boolean musicOn = true;
    public boolean dirty;
    public Event sceneController;
    public int[] layoutPositions = new int[12];
    public Sprite[][] buttonGrid;
    public int[][] animationFrames;
    public Sprite[] menuSprites;
    public int[][] actionTable = {{ 2, 1, 2, 0, 1}, { 4, 15, 0, 0, 1}, { 4, 15, 0, 0, 1}, { 1, 1, 2, 0, 1}, { 0, 99, 0, 0, 1}, { 0, 8, 99, 0, 1}, { 1, 8, 98, 0, 1}, { 0, 5, 0, 0, 1}, { 1, 2, 0, 0, 1}, { 2, 14, 0, 0, 1}, { 0, 19, 0, 0, 1}, { 1, 13, 0, 0, 1}, { 0, 12, 1, 0, 1}, { 1, 21, 0, 0, 1}, { 0, 31, 0, 0, 1}, { 0, 22, 0, 0, 1}, { 2, 1, 4, 0, 1}, { 0, 22, 1, 0, 1}, { 3, 22, 0, 0, 1}, { 2, 1, 5, 0, 1}, { 0, 99, 0, 0, 1}, { 0, 18, 0, 0, 1}, { 1, 1, 2, 0, 1}, { 0, 98, 0, 0, 1}, { 1, 98, 99, 0, 1}, { 1, 20, 0, 0, 1}, { 0, -1, 0, 0, 1}, { 0, 31, 3, 0, 1}, { 0, 16, 1, 0, 1}, { 2, 16, 2, 0, 1}, { 0, 36, 3, 0, 1}, { 3, 36, 4, 0, 1}, { 3, 1, 29, 0, 1}};
    public int[][] spriteTable = {{ 0, -1, -1, -1, -13, 0, 1, 2, 0, 4, 0, 0, 0, 128, 0, 0, 1}, { 1, -1, -1, -1, -1, 0, 8, 2, 0, 5, 6, 0, 0, 128, 0, 0, 1}, { 2, -1, -1, -1, -2, 0, 0, 0, 0, 4, 1, 0, 1, 128, 0, 0, 1}, { 3, -1, -1, -1, -1, 0, 1, 2, 0, 4, 0, 0, 0, 128, 0, 0, 1}, { 4, -1, -1, -1, -2, 0, 1, 2, 0, 4, 0, 0, 0, 128, 0, 0, 1}, { 5, -1, -1, -1, -1, 0, 1, 2, 0, 20, 0, 0, 0, 128, 0, 0, 1}, { 6, -1, -3, -1, -2, 0, 1, 2, 4, -1, 19, 0, 1, 128, 0, 1, 1}, { 17, -1, -1, -1, -1, 0, 1, 2, 4, -1, 16, 0, 0, 128, 0, 0, 1}, { 10, -1, -1, -1, -1, 0, 0, 0, 4, -1, -1, 0, 0, 128, 0, 0, 1}, { 0, -1, -1, -1, -4, 1, 0, 0, 0, 7, -1, 1, 0, 208, 1, 0, 1}, { 5, -1, -1, -1, -1, 0, 1, 5, 0, -1, 19, 1, 0, 128, 0, 1, 1}, { 11, -1, -1, -1, -1, 0, 1, 2, 4, 21, 22, 0, 0, 128, 0, 0, 1}, { 12, -1, -1, -1, -1, 0, 14, 0, 0, 4, 9, 0, 1, 128, 0, 0, 1}, { 13, -1, -1, -1, -1, 0, 1, 12, 4, 10, 11, 0, 0, 128, 0, 0, 1}, { 14, -1, -1, -1, -13, 1, 12, 1, 4, -1, -1, 0, 0, 128, 0, 0, 1}, { 16, -1, -1, -1, -13, 1, 31, 0, 4, -1, -1, 0, 0, 128, 0, 0, 1}, { 19, -1, -1, -1, -1, 0, 22, 0, 4, -1, 15, 0, 0, 128, 0, 0, 1}, { 54, -1, -1, -1, -1, 0, 5, 0, 0, 7, -1, 1, 1, 128, 0, 0, 1}, { 19, -1, -1, -1, -1, 0, 0, 0, 0, 4, 0, 3, 0, 128, 0, 0, 1}, { 55, -1, -5, -1, -6, 2, 22, 0, 0, 18, -1, 2, 0, 128, 0, 2, 1}, { 23, -1, -1, -1, -13, 0, 1, 2, 0, 4, -1, 0, 0, 128, 0, 0, 1}, { 24, -1, -1, -1, -1, 0, 1, 2, 0, 4, 0, 0, 0, 128, 0, 0, 1}, {-1, -8, -9, -10, -11, 0, 0, 0, 0, 23, 24, 0, 0, 128, 0, 0, 1}, {-1, -1, -1, -1, -1, 0, -1, 0, 4, 26, -1, 0, 0, 128, 0, 0, 1}, { 25, -1, -1, -1, -13, 0, 31, 3, 0, 4, -1, 0, 0, 128, 0, 0, 1}, { 135, -1, -1, -1, -1, 0, 0, 0, 0, 4, 16, 0, 0, 128, 0, 0, 1}, {-1, -1, -1, -1, -1, 1, 0, 0, 0, 28, 29, 0, 0, 128, 3, 1, 1}, { 136, -1, -1, -12, -2, 0, 36, 3, 0, 30, 31, 1, 0, 128, 0, 0, 1}, { 139, -1, -1, -12, -1, 0, 0, 0, 0, 32, -1, 1, 0, 128, 0, 1, 1}, { 140, -1, -1, -12, -1, 0, 0, 0, 0, -1, -1, 1, 0, 128, 0, 1, 1}};
    public int[] stateFlags = {0, 1, 0, 0, 1, 0, 1, 0, 0, 0, 1, 1, 1};
    /**
     * Rows have different lengths, but initGame reads index 0 of every row, so each row needs at
     * least one element or an ArrayIndexOutOfBoundsException follows.
     */
    public int[][] mapTable = {{0, 8, 7}, {1, 8, 7}, {0, 20, 20}, {0, 21, 21}, {0, 22, 22}, {0, 35, 36, 37}, {0}, {0}, {0},
            {0}, {0}, {0}, {0}, {0}, {0}, {1, 66, 67, 68}, {2, 101, 102, 103}, {1, 0, 1}};
    public int[][] gridCache;
    {
        // One single-int row per mapTable row; this initializer relies on mapTable being assigned
        // above it, or mapTable.length would throw a NullPointerException.
        gridCache = new int[mapTable.length][1];
    }
    /**
     * Three identical rows of 36 values each.
     */
    public int[][] hashTable = {{ 0, 0, 1, 4, 2, 6, 3, 20, 4, 5, 5, 7, 6, 12, 7, 9, 8, 8, 11, 11, 12, 12, 13, 10, 14, 15, 15, 14, 18, 16, 20, 17, 22, 18, 25, 19}, { 0, 0, 1, 4, 2, 6, 3, 20, 4, 5, 5, 7, 6, 12, 7, 9, 8, 8, 11, 11, 12, 12, 13, 10, 14, 15, 15, 14, 18, 16, 20, 17, 22, 18, 25, 19}, { 0, 0, 1, 4, 2, 6, 3, 20, 4, 5, 5, 7, 6, 12, 7, 9, 8, 8, 11, 11, 12, 12, 13, 10, 14, 15, 15, 14, 18, 16, 20, 17, 22, 18, 25, 19}};
    public Engine resourceLoader = null;
    public EffectManager prefs = null;
    public PlayerProfile profile = null;
    public MusicPlayer soundController = null;
    public int tickCounter = 0;
    public boolean redrawPending = false;
    public int[] volumeLevels = {1000, 1000, 1000};
    public int[] volumeStates = {0, 0, 0};
    public int pointerX;
    public int pointerY;
    /**
     * Two rows of 50 entries each, matching historyY below.
     */
    public int[][] historyX = new int[2][50];
    public int[][] historyY = new int[2][50];
    public int[] lastScores = new int[3];
    public int comboCount = 0;
    public int streakCount = 0;
    public int totalLevels;
    public int[] slotLevels = new int[3];
    public int[] slotStars = new int[3];
    public final int loopStep = 1;
    public int scoreLeft = 0;
    public int scoreRight = 0;
    public StringBuffer[][] textTable;
    {
        textTable = new StringBuffer[6][];
    }
    public StringBuffer[] activeText = null;
    public int textSet = 0;
    public int[][][] tileMap3d = new int[9][9][18];
    public int screenWidth = 128;
    public int screenHeight = 128;
    public boolean shutdownRequested = false;
    public GameImage offscreenImage;
    public Anchor offscreenGraphics = new Anchor();
    public long idleTicks = 0;
    public int pendingNav = -1;
    public StringBuffer extraCode = new StringBuffer(
            "#P0620800V00");
    public int lastState = -1;
    public int nextLevel = -1;
    public int menuIndex = -1;
    public int keyCode = -1;
    public int altKeyCode = -1;
    public int soundIndex = -1;
    public int focusIndex = -1;
    public String statusText = "";
    public boolean drawLocked = false;
    public int lastTimeA = -999999;
    public int lastTimeB = -999999;
    public int lastTimeC = -999999;
    public int lastTimeD = -999999;
    public int lastTimeE = -999999;
    public int lastTimeF = -999999;
    public int frameCounter;
    public long startTime = -999999L;
    public boolean gameOver = false;
    public int[] scoreTable = new int[10];
    public int bonusCount = 0;
    public int minX = -999999;
    public int minY = -999999;
    public int maxX = -999999;
    public int maxY = -999999;
    public final int cellPadding = 8;
    public final int cellSize = 16;
    public final int maxTime = 1000;
    public long deadline = -999999L;
    public int modeNone = 0;
    public int modeLevel = 1;
    /**
     * Copies modeNone's value at construction; modeStart copies modeMenu the same way, and neither
     * follows later changes to its source.
     */
    public int modeDefault = modeNone;
    public int modeMenu = 0;
    public int modeGame = 1;
    public int modeOver = 2;
    public int modeWin = 3;
    public int modeStart = modeMenu;
    public int lastX = -999999;
    public int lastY = -999999;
    public int retryCount = 0;
    public int[] slotCosts = new int[4];
    public int[] slotCounts = new int[4];
    public int phaseIdle = 0;
    public int phaseA = 1;
    public int phaseB = 2;
    public int phaseC = 3;
    public long tickDelay = 10L;
    public long shortDelay = 450L;
    public long midDelay = 500L;
    public long longDelay = 2000L;
    public long animDelay = 400L;
    public final int noneId = -1;
    public final int zeroId = 0;
    public final int oneId = 1;
    public int focusedId = -1;
    public final int twoId = 2;
    public GameImage[] imagePool = new GameImage[4];
    public int[][] hitTable = new int[2][3];
    public int[][] itemTable = {{ 0, 0, 0, 262144, 0, 0, 0, 0, 0, 0, 2}, { 1, 0, 0, 2048, 0, 0, 0, 0, 0, 1, 2}, { 2, 0, 0, 2048, 0, 0, 0, 0, 0, 0, 2}, { 3, 0, 0, 8192, 0, 0, 0, 0, 0, 0, 2}};
    public int[][] pairTable = {{ 0, 1}, { 2, 3}};
    public int[] damageTable = {30, 25, 35, 35, 35, 30, 45, 40, 50, 43, 65, 50, 60, 90, 47, 65, 90, 73, 80, 60, 50, 67, 75, 35, 67, 40, 80, 50, 42, 30, 87, 53, 75, 52, 51, 30, 58, 57, 73, 53, 84, 68, 60, 50, 77, 76, 82, 87, 150, 83};

    /**
     * Must run before loadResources, which dereferences prefs and would throw a
     * NullPointerException if prefs were still null.
     */
    public void initGame() {
        displayHost = GameCanvas2.getInstance();
        resourceLoader = Engine.getInstance();
        prefs = EffectManager.getInstance();
        profile = PlayerProfile.getInstance();
        resourceIndex = 0;
        // Sets each of the three slotLevels entries to 2.
        for(int idx = 0; idx < slotLevels.length; idx++) {
            slotLevels[idx] = 2;
        }
        // Copies the first element of each mapTable row into the single cell of the matching
        // gridCache row, e.g. row 15 gets 1 and row 16 gets 2.
        for(int idx = 0; idx < mapTable.length; idx++) {
            gridCache[idx][0] = mapTable[idx][0];
        }
        Sprite.initialize(6);
        // Set last, after the shared instances are fetched and the tables seeded.
        frameReady = true;
    }

    /**
     * With the default 128 by 128 screen: panelX = (128 - 152) / 2 = -12 (Java division truncates
     * toward zero), panelY = 11 / 2 = 5, panelRight = -12 + 152 = 140, panelBottom = 117 + 5 + 1 =
     * 123, so panelWidth is 152 and panelHeight is 118. The panel can start off screen when the
     * screen is narrower than 152.
     */
    public void layoutScreen() {
        panelX = (screenWidth - 152) / 2;
        panelY = (screenHeight - 117) / 2;
        rowHeight = 42;
        panelRight = panelX + 144 + 8;
        panelBottom = 117 + panelY + 1;
        panelWidth = panelRight - panelX;
        panelHeight = panelBottom - panelY;
        gapSize = 7;
        // gapSize * 3 / 2 is evaluated left to right, 21 / 2 = 10, so bottomY = 128 - (42 + 10) =
        // 76 on a 128-pixel screen.
        bottomY = screenHeight - (rowHeight + gapSize * 3 / 2);
        layoutPositions[0] = bottomY;
        layoutPositions[1] = rowHeight;
        // Integer fractions of the height: for 128 these give 32, then 128 / 15 = 8, then 128 / 3
        // * 2 = 42 * 2 = 84; entry 5 becomes 76 + 7 = 83. Entries 6 to 9 are not touched here.
        layoutPositions[2] = screenHeight / 4;
        layoutPositions[3] = screenHeight / 15;
        layoutPositions[4] = screenHeight / 3 * 2;
        layoutPositions[5] = bottomY + gapSize;
        layoutPositions[10] = screenWidth;
        layoutPositions[11] = screenHeight;
        // Regions 0 and 1 get the full screen; region 2 is passed a vertical start of
        // -screenHeight and a height of twice screenHeight, so it reaches one screen above the
        // visible area.
        Sprite.setRegion(0, 0, 0, screenWidth, screenHeight);
        Sprite.setRegion(2, 0, -screenHeight, screenWidth, screenHeight + screenHeight);
        Sprite.setRegion(1, 0, 0, screenWidth, screenHeight);
    }

    /**
     * Stores the profile-load result in hasSaveData, fills the ten resource slots and then lays
     * out the screen, so screenWidth and screenHeight should be final before this is called.
     */
    public void loadResources() {
        // Passes a null name; the returned flag replaces the hasSaveData default of true.
        hasSaveData = prefs.loadProfile(
                (String) null);
        resourcePaths[0] = "/res0.dat";
        resourcePaths[1] = "/res1.dat";
        resourcePaths[2] = "/res2.dat";
        resourcePaths[3] = "/res3.dat";
        resourcePaths[4] = "/res4.dat";
        resourcePaths[5] = "/res5.dat";
        resourcePaths[6] = "/res6.dat";
        resourcePaths[7] = "/res7.dat";
        resourcePaths[8] = "/res8.dat";
        resourceSizes[0] = 0;
        resourceSizes[1] = 0;
        resourceSizes[2] = 0;
        resourceSizes[3] = 0;
        resourceSizes[4] = 0;
        resourceSizes[5] = 0;
        resourceSizes[6] = 0;
        resourceSizes[7] = 0;
        resourceSizes[8] = 0;
        // Integer division groups levels by 13: totalLevels 0 to 12 gives bank 0, and 27 gives
        // bank 2.
        int bank = totalLevels / 13;
        resourceSizes[9] = 0;
        // Slot 9 names the bank file, offset by 10, so bank 0 yields "/res10.dat" and bank 2
        // yields "/res12.dat".
        resourcePaths[9] = (new StringBuffer("/res")).append(bank + 10).append(".dat").toString();
        levelIndex = 0;
        // Records the chosen bank and restarts levelIndex at 0 within it.
        bankIndex = bank;
        // Runs last, so the layout reflects the current screen size each time resources are
        // loaded.
        layoutScreen();
    }
}
