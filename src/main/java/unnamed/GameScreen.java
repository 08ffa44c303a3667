/*
 * Holds the game's screen state as public fields and fixed tables, plus three setup methods that
 * must run in order. initGame fetches the shared managers through getInstance and seeds counters
 * from options. loadResources then reads the profile through storage, fills the ten resource slots
 * and ends by calling layoutScreen. layoutScreen derives the panel geometry and layoutPositions
 * from stateWidth and stateHeight. Static fields such as soundEnabled, keySprite and the two
 * alphabets are shared by every instance, while the rest belong to each object and are set up in
 * declaration order at construction.
 */
package unnamed;

public class GameScreen {
    public static boolean soundEnabled = true;
    public static boolean paused = false;
    public static String gameUrl = "http://m.games.example";
    public static String rateGameLink = "${rategamelink}";

    public static final String[] iconPaths = {
            "/tgl.png",
    };

    public static final int[] offsetPair = {
            0, 0
    };

    /**
     * sprites below is sized from this value when the object is built, so changing it later leaves
     * that array at 100 slots.
     */
    public int entityCapacity = 100;
    public int screenX;
    public int screenY;
    public int rightEdge;
    public int bottomEdge;
    public int panelWidth;
    public int panelHeight;
    public int buttonHeight;
    public int margin;
    public int footerY;
    public int[] slotValues = new int[24];
    public static int defaultKeySprite = 93;
    /**
     * Copies defaultKeySprite's value during class initialization. Later changes to
     * defaultKeySprite do not reach keySprite.
     */
    public static int keySprite = defaultKeySprite;

    /**
     * Four rows of five ints. Rows 0 and 1 match, as do rows 2 and 3, and the second pair differs
     * from the first only in the third entry. The first entry of every row has all bits set, while
     * the other entries have a zero top byte.
     */
    public int[][] colorPalettes = {
            { 0xFFFFFFFF, 0x00FFFFFF, 0x00C77F0B, 0x00999966, 0x00888855 },
            { 0xFFFFFFFF, 0x00FFFFFF, 0x00C77F0B, 0x00999966, 0x00888855 },
            { 0xFFFFFFFF, 0x00FFFFFF, 0xFFFFFFFF, 0x00999966, 0x00888855 },
            { 0xFFFFFFFF, 0x00FFFFFF, 0xFFFFFFFF, 0x00999966, 0x00888855 }
    };

    public boolean loaded = false;
    public boolean initialized = false;
    public boolean busy = false;
    public int selectedIndex = -1;
    public int itemCount = 0;
    public Buffer mainBuffer = new Buffer();
    public GameCanvas2 displayHost = null;
    public Viewport[] sprites = new Viewport[entityCapacity];
    public boolean running = true;
    public boolean visible = true;
    public int frameCounter = 0;
    public long frameDelayMs = 300L;
    public Menu menuState = null;
    public int dirtyCount = 0;
    public boolean gameInProgress = false;
    public boolean startNew = false;
    public boolean resumeSaved = false;
    public boolean pauseMenuOpen = false;
    public boolean firstRun = true;
    public int stateCode = 0;
    public boolean dirtyScreen = false;
    public String message = "";
    protected int loadedChunk = -1;
    protected int loadPhase;
    public String[] resourcePaths = new String[10];
    public int[] resourceFlags = new int[10];
    public byte[][] chunkBuffers = {
            null, null, null
    };
    public byte[] sineTable;
    public byte[] cosineTable;
    /**
     * Both alphabets hold 42 characters in the same order and differ only in letter case: 26
     * letters, then the symbols, the ten digits, a backslash and a bracket. A key index therefore
     * picks the matching character in either one. With keysPerRow at 6, the 42 keys fill seven
     * rows exactly.
     */
    public static StringBuffer lowerAlphabet = new StringBuffer("abcdefghijklmnopqrstuvwxyz_.$-0123456789\\[");
    public static StringBuffer upperAlphabet = new StringBuffer("ABCDEFGHIJKLMNOPQRSTUVWXYZ_.$-0123456789\\[");
    public int keyCursor = 0;
    public int keyboardCase = 0;
    /**
     * Static, so a change here applies to every instance at once.
     */
    public static int keysPerRow = 6;
    public int keyboardRows = 0;
    public int keyboardX = 0;
    public int keyboardY = 0;
    public int keyWidth = 0;
    public int keyHeight = 0;
    public int missCount = 0;
    public int inputY = 0;
    public int bonusTimer = 0;
    public int shakeTimer = 0;
    public StringBuffer productCode = new StringBuffer("#P0940005V00");
    public int pauseTimer = 0;
    public int focusIndex = -1;
    public boolean animating = true;
    public boolean exitRequested;
    public LevelData menu;
    public int[] layoutPositions = new int[12];
    public Viewport[][] tileGrid;
    public int[][] tileMap;
    public Viewport[] fonts;

    /**
     * 33 rows of five entries each. In every row the fourth entry is 0 and the fifth is 1.
     */
    public int[][] menuDefs = {
            { 2, 1, 2, 0, 1 }, { 4, 15, 0, 0, 1 }, { 4, 15, 0, 0, 1 }, { 1, 1, 2, 0, 1 }, { 0, 99, 0, 0, 1 }, { 0, 8, 99, 0, 1 },
            { 1, 8, 98, 0, 1 }, { 0, 5, 0, 0, 1 }, { 1, 2, 0, 0, 1 }, { 2, 14, 0, 0, 1 }, { 0, 19, 0, 0, 1 }, { 1, 13, 0, 0, 1 },
            { 0, 12, 1, 0, 1 }, { 1, 21, 0, 0, 1 }, { 0, 31, 0, 0, 1 }, { 0, 22, 0, 0, 1 }, { 2, 1, 4, 0, 1 }, { 0, 22, 1, 0, 1 },
            { 3, 22, 0, 0, 1 }, { 2, 1, 5, 0, 1 }, { 0, 99, 0, 0, 1 }, { 0, 18, 0, 0, 1 }, { 1, 1, 2, 0, 1 }, { 0, 98, 0, 0, 1 },
            { 1, 98, 99, 0, 1 }, { 1, 20, 0, 0, 1 }, { 0, -1, 0, 0, 1 }, { 0, 31, 3, 0, 1 }, { 0, 16, 1, 0, 1 }, { 2, 16, 2, 0, 1 },
            { 0, 36, 3, 0, 1 }, { 3, 36, 4, 0, 1 }, { 3, 1, 29, 0, 1 }
    };

    /**
     * 30 rows of 17 entries each. The fourteenth entry is 128 in every row except the tenth, which
     * holds 208.
     */
    public int[][] spriteDefs = {
            { 0x0000, -1, -1, -1, -2, 3, 1, 2, 0, -1, -1, 0, 0, 128, 0, 0, 0 },
            { 0x0001, -1, -1, -1, -1, 3, 8, 2, 0, -1, -1, 0, 0, 128, 0, 0, 0 },
            { 0x0002, -1, -1, -1, -7, 3, 0, 0, 0, -1, 1, 0, 1, 128, 0, 0, 0 },
            { 0x0003, -1, -1, -12, -13, 3, 1, 4, 0, -1, -1, 0, 0, 128, 0, 0, 0 },
            { 0x0004, -1, -1, -1, -2, 3, 1, 2, 0, -1, -1, 0, 0, 128, 0, 0, 0 },
            { 0x0005, -1, -1, -12, -13, 3, 1, 4, 0, -1, -1, 0, 0, 128, 0, 0, 1 },
            { 0x0006, -1, -3, -1, -2, 3, 1, 2, 4, -1, 19, 0, 1, 128, 0, 1, 1 },
            { 0x0011, -1, -1, -12, -13, 3, 0, 0, 4, -1, 16, 0, 0, 128, 0, 0, 0 },
            { 0x000A, -1, -1, -1, -1, 3, 0, 0, 4, -1, -1, 0, 0, 128, 0, 0, 0 },
            { 0x0000, -1, -1, -1, -4, 1, 0, 0, 0, -1, 7, 1, 0, 208, 1, 1, 0 },
            { 0x0005, -1, -1, -1, -2, 3, 0, 0, 0, -1, 19, 1, 0, 128, 0, 1, 1 },
            { 0x000B, -1, -1, -1, -1, 0, 1, 2, 4, -1, -1, 0, 0, 128, 0, 0, 0 },
            { 0x000C, -1, -1, -1, -1, 3, 14, 0, 0, -1, -1, 0, 1, 128, 0, 0, 0 },
            { 0x000D, -1, -1, -1, -1, 3, 1, 12, 4, -1, -1, 0, 0, 128, 0, 0, 0 },
            { 0x000E, -1, -1, -12, -13, 3, 12, 1, 4, -1, -1, 0, 0, 128, 0, 0, 0 },
            { 0x0010, -1, -1, -12, -13, 3, 31, 0, 4, -1, -1, 0, 0, 128, 0, 0, 0 },
            { 0x0013, -1, -1, -1, -1, 3, 22, 0, 4, -1, 15, 0, 0, 128, 0, 0, 0 },
            { 0x0036, -1, -1, -1, -1, 3, 5, 0, 0, -1, 7, 1, 1, 128, 0, 0, 1 },
            { 0x0013, -1, -1, -1, -1, 3, 1, 2, 0, -1, 0, 3, 0, 128, 0, 2, 1 },
            { 0x0037, -1, -5, -1, -6, 2, 22, 0, 0, -1, 18, 2, 0, 128, 0, 2, 0 },
            { 0x0017, -1, -1, -12, -13, 3, 1, 2, 0, -1, -1, 0, 0, 128, 0, 0, 0 },
            { 0x0018, -1, -1, -12, -13, 3, 1, 2, 0, -1, -1, 0, 0, 128, 0, 0, 0 },
            { -1, -8, -9, -12, -13, 3, 0, 0, 0, 24, 23, 0, 0, 128, 0, 0, 0 },
            { -1, -1, -1, -12, -13, 3, -1, 0, 4, -1, 26, 0, 0, 128, 0, 0, 0 },
            { 0x0019, -1, -1, -12, -13, 3, 31, 3, 0, -1, -1, 0, 0, 128, 0, 0, 0 },
            { 0x0087, -1, -1, -12, -13, 3, 0, 0, 0, -1, -1, 0, 0, 128, 0, 0, 0 },
            { -1, -1, -1, -1, -1, 1, 0, 0, 0, 28, 29, 0, 0, 128, 3, 1, 0 },
            { 0x0088, -1, -1, -12, -2, 0, 36, 3, 0, 30, 31, 1, 0, 128, 0, 0, 0 },
            { 0x008B, -1, -1, -12, -1, 3, 0, 0, 4, -1, 32, 1, 0, 128, 0, 1, 1 },
            { 0x008C, -1, -1, -12, -1, 3, 0, 0, 4, -1, -1, 0, 0, 128, 0, 0, 0 }
    };

    public int[] flags = { 0, 1, 0, 0, 1, 1, 1, 0, 0, 0, 1, 1, 1 };
    /**
     * 18 rows, with lengths from one to four. Rows 6 through 14 hold only a single 0, so initGame
     * starts their counters at 0.
     */
    public int[][] options = { { 0, 8, 7 }, { 1, 8, 7 }, { 0, 20, 20 }, { 0, 21, 21 }, { 0, 22, 22 },
            { 0, 35, 36, 37 }, { 0 }, { 0 }, { 0 }, { 0 }, { 0 }, { 0 }, { 0 }, { 0 }, { 0 },
            { 1, 66, 67, 68 }, { 2, 101, 102, 103 }, { 1, 0, 1 } };
    /**
     * One slot per options row, sized when the object is built. This line must stay below
     * options, which it names. Reassigning options later does not resize it.
     */
    public int[][] counters = new int[options.length][1];

    /**
     * Three identical rows of 36 entries each.
     */
    public int[][] indexTable = {
            { 0, 0, 1, 4, 2, 6, 3, 20, 4, 5, 5, 7, 6, 12, 7, 9, 8, 8, 11, 11, 12, 12, 13, 10, 14, 15, 15, 14, 18, 16, 20, 17, 22, 18, 25, 19 },
            { 0, 0, 1, 4, 2, 6, 3, 20, 4, 5, 5, 7, 6, 12, 7, 9, 8, 8, 11, 11, 12, 12, 13, 10, 14, 15, 15, 14, 18, 16, 20, 17, 22, 18, 25, 19 },
            { 0, 0, 1, 4, 2, 6, 3, 20, 4, 5, 5, 7, 6, 12, 7, 9, 8, 8, 11, 11, 12, 12, 13, 10, 14, 15, 15, 14, 18, 16, 20, 17, 22, 18, 25, 19 }
    };

    public StateManager stateManager = null;
    public EffectManager storage = null;
    public AudioManager audioManager = null;
    public MusicPlayer soundController = null;
    public int pendingUploads = 0;
    public boolean wrapped = false;
    /**
     * Three entries, matching the three in ranks, each starting at 1000.
     */
    public int[] highScores = { 1000, 1000, 1000 };
    public int[] ranks = { 0, 0, 0 };
    public int trailCount;
    public int trailHead;
    /**
     * Two rows of 50 slots, the same shape as levelStars. levelTimes below also has 50 entries,
     * one per column.
     */
    public int[][] levelScores = new int[2][50];
    public int[][] levelStars = new int[2][50];
    public int[] starThresholds = new int[3];
    public int gameMode = 0;
    public int pointerY = 0;
    public int level;
    /**
     * Three entries, each set to 2 by initGame.
     */
    public int[] maxLevel = new int[3];
    public int[] selectedLevel = new int[3];
    public final int version = 1;
    public int livesLeft = 0;
    public int difficulty = 0;
    public StringBuffer[][] textLines = new StringBuffer[6][];
    public StringBuffer[] currentText = null;
    public int language = 0;
    /**
     * Allocates 9 * 9 * 18 = 1458 ints at construction.
     */
    public int[][][] tileFrames = new int[9][9][18];
    /**
     * These defaults of 240 by 400 drive every value in layoutScreen, so they must be set before
     * it runs if another size is wanted.
     */
    public int stateWidth = 240;
    public int stateHeight = 400;
    public boolean ready = false;
    public Menu offscreenImage;
    public Buffer offscreenGraphics = new Buffer();
    public long lastTick = 0L;
    public int lastAction = -1;
    public StringBuffer versionCode = new StringBuffer("#P0620800V00");
    public int playerRow = -1;
    public int playerCol = -1;
    public int targetRow = -1;
    public int targetCol = -1;
    public int selectedRow = -1;
    public int selectedCol = -1;
    public int hoverIndex = -1;
    public String title = "";
    public boolean over = false;
    /**
     * The value -999999 marks a coordinate, mark or time that has not been set yet. It lies far
     * outside any position on the 240 by 400 area.
     */
    public int minX = -999999;
    public int minY = -999999;
    public int maxX = -999999;
    public int maxY = -999999;
    public int lowMark = -999999;
    public int highMark = -999999;
    public int rangeStart;
    public int rangeEnd;
    public long deadline = -999999L;
    public boolean visibleFlag = false;
    public int[] scores = new int[10];
    public int rank = 0;
    public int bestX = -999999;
    public int bestY = -999999;
    public int targetX = -999999;
    public int targetY = -999999;
    public final int maxStep = 38;
    public final int maxDistance = 1000;
    public long touchTime = -999999L;
    public int modeNone = 0;
    public int modeFirst = 1;
    /**
     * This copies modeNone's value at construction. touchEvent and currentValue below are copied
     * the same way and do not follow later changes to their sources.
     */
    public int modeDefault = modeNone;
    public int touchNone = 0;

    public int touchTap = 1;
    public int touchPress = 2;
    public int touchRelease = 3;
    public int touchEvent = touchNone;
    public int touchX = -999999;
    public int touchY = -999999;
    public int selectionStage = 0;
    /**
     * Four slots each, indexed by selFirst through selFourth, which hold 0 to 3.
     */
    public int[] selCols = new int[4];
    public int[] selRows = new int[4];
    public int selFirst = 0;
    public int selSecond = 1;
    public int selThird = 2;
    public int selFourth = 3;
    public long tickDelay = 10L;
    public long shortDelay = 450L;
    public long mediumDelay = 500L;
    public long longDelay = 2000L;
    public long flashDelay = 400L;
    public final int noneValue = -1;
    public final int zeroValue = 0;
    public final int oneValue = 1;
    public int currentValue = noneValue;
    public final int twoValue = 2;
    public int lastState;
    public Menu[] buttonImages = new Menu[4];
    public int[][] pairCounts = new int[2][3];

    /**
     * Four rows of 11 entries. The first entry equals the row's own index, 0 to 3, and the last
     * entry is 2 in every row.
     */
    public int[][] itemTable = {
            { 0, 00, 00, 0x00040000, 00, 00, 00, 00, 00, 00, 2 },
            { 1, 00, 00, 0x00000800, 00, 00, 00, 00, 00, 1, 2 },
            { 2, 00, 00, 0x00000800, 00, 00, 00, 00, 00, 00, 2 },
            { 3, 00, 00, 0x00002000, 00, 00, 00, 00, 00, 00, 2 }
    };

    public int[][] menuSlots = { { 0, 1 }, { 2, 3 } };

    /**
     * Fifty values, one per level, written in hexadecimal: 0x1E is 30 and 0x96 is 150.
     */
    public int[] levelTimes = { 0x1E, 0x19, 0x23, 0x23, 0x23, 0x1E, 0x2D, 0x28, 0x32, 0x2B, 0x41, 0x32, 0x3C, 0x5A, 0x2F, 0x41, 0x5A, 0x49, 0x50, 0x3C, 0x32, 0x43, 0x4B, 0x23, 0x43, 0x28, 0x50, 0x32, 0x2A, 0x1E, 0x57, 0x35, 0x4B, 0x34, 0x33, 0x1E, 0x3A, 0x39, 0x49, 0x35, 0x54, 0x44, 0x3C, 0x32, 0x4D, 0x4C, 0x52, 0x57, 0x96, 0x53 };

    /**
     * Fetches the shared managers, then seeds maxLevel and the per-state counters. initialized is set
     * only after all of this. loadResources reads storage, which stays null until this has run, so
     * this must be called first.
     */
    public void initGame() {
        // These four lines fetch the shared managers. soundController is not assigned here and
        // stays null.
        displayHost = GameCanvas2.getInstance();
        stateManager = StateManager.getInstance();
        storage = EffectManager.getInstance();
        audioManager = AudioManager.getInstance();
        stateCode = 0;
        // over is set to true while stateCode returns to 0, so a fresh setup starts in state 0.
        over = true;

        // Every entry of maxLevel starts at 2, whatever the array's length.
        for (int index = 0; index < maxLevel.length; index++) {
            maxLevel[index] = 2;
        }

        for (int index = 0; index < options.length; index++) {
            // Each counter starts at the first entry of its options row. Every row has at least
            // one entry, so index 0 always exists.
            counters[index][0] = options[index][0];
        }

        Viewport.setup(6);
        // This is set last, so a true value means every step above has finished.
        initialized = true;
    }

    /**
     * Centres a 361 by 288 panel in the state area. With 240 by 400, screenX = (240 - 361) / 2 =
     * -60, since Java truncates toward zero, so the panel starts left of the visible edge. screenY
     * = (400 - 288) / 2 = 56.
     */
    public void layoutScreen() {
        screenX = (stateWidth - 361) / 2;
        screenY = (stateHeight - 288) / 2;
        buttonHeight = 78;
        // rightEdge = -60 + 361 = 301 and bottomEdge = 288 + 56 + 1 = 345. That gives panelWidth
        // 361 and panelHeight 289, one more than 288 because of the +1.
        rightEdge = (screenX + 342) + 19;
        bottomEdge = (288 + screenY) + 1;
        panelWidth = rightEdge - screenX;
        panelHeight = bottomEdge - screenY;
        margin = 17;
        // With a height of 400, footerY = 400 - 78 - 17 = 305. The literal 17 equals margin.
        footerY = (stateHeight - buttonHeight) - 17;
        layoutPositions[0] = footerY;
        layoutPositions[1] = buttonHeight;
        // Integer division truncates: 400 / 4 gives 100, and 400 / 15 gives 26 rather than 26.67.
        layoutPositions[2] = stateHeight / 4;
        layoutPositions[3] = stateHeight / 15;
        // Dividing before multiplying gives 133 * 2 = 266 here. For heights of the form 3k + 2
        // this is one less than stateHeight * 2 / 3.
        layoutPositions[4] = (stateHeight / 3) * 2;
        // With the defaults this is 305 + 17 = 322. Slots 6 to 9 are never written here and keep
        // earlier values, which are 0 on the first call.
        layoutPositions[5] = footerY + margin;
        layoutPositions[10] = stateWidth;
        layoutPositions[11] = stateHeight;
        // Region 2 starts at -stateHeight with twice the height, so with 400 it spans y from -400
        // to 400, while regions 0 and 1 cover only 0 to 400.
        Viewport.setRegion(0, 0, 0, stateWidth, stateHeight);
        Viewport.setRegion(2, 0, -stateHeight, stateWidth, stateHeight + stateHeight);
        Viewport.setRegion(1, 0, 0, stateWidth, stateHeight);
    }

    /**
     * Must follow initGame: storage stays null until then, so the first line would throw a
     * NullPointerException.
     */
    public void loadResources() {
        // A null name loads the profile last used. The returned flag (a new store) becomes
        // firstRun.
        firstRun = storage.loadProfile(null);
        // Slots 0 to 8 get fixed names, and each of their flags is cleared to 0.
        resourcePaths[0] = "/res0.dat";
        resourcePaths[1] = "/res1.dat";
        resourcePaths[2] = "/res2.dat";
        resourcePaths[3] = "/res3.dat";
        resourcePaths[4] = "/res4.dat";
        resourcePaths[5] = "/res5.dat";
        resourcePaths[6] = "/res6.dat";
        resourcePaths[7] = "/res7.dat";
        resourcePaths[8] = "/res8.dat";
        resourceFlags[0] = 0;
        resourceFlags[1] = 0;
        resourceFlags[2] = 0;
        resourceFlags[3] = 0;
        resourceFlags[4] = 0;
        resourceFlags[5] = 0;
        resourceFlags[6] = 0;
        resourceFlags[7] = 0;
        resourceFlags[8] = 0;

        // Slot 9 depends on level, so level must be set before this call. A
        // level of 26 gives index 2 and the path "/res12.dat". Any value from -12 to 12
        // gives index 0 and "/res10.dat".
        int index = level / 13;
        resourceFlags[9] = 0;
        // index + 10 is added as ints before it is appended, so index 1 gives "/res11.dat" and not
        // "/res110.dat".
        resourcePaths[9] = new StringBuffer().append("/res").append(index + 10).append(".dat").toString();
        loadPhase = 0;
        // This records which level file slot 9 was built for. loadPhase starts again at 0 for it.
        loadedChunk = index;
        // Layout is recomputed on every load from the current stateWidth and stateHeight.
        layoutScreen();
    }
}
