/*
 * Runs a single-screen jewel puzzle on a 9 by 9 offset grid, where odd rows sit half a cell (19
 * px) to the right, and also drives the surrounding menus, account login and score upload.
 * handleAction is the numbered command switch that menus, the network poll in updateInput and the
 * game loop all call. update advances one frame of play, and paint with drawScoreHud renders it.
 * Each board cell is an int array in tileFrames whose slots hold position, colour, state bits and
 * background layers. The scratch arrays pathCoords, pathCosts and pathCoordsCopy carry cell lists
 * from countMatches, countTiles and floodFill into applyPath, so each list must be used before the
 * next of these calls overwrites it. A level is loaded by loadResourceChunk and
 * checkResourceLoaded, built by startLevel and buildBoard, then played until tileCount reaches
 * zero (win) or the time or move budget runs out (lose).
 */
package unnamed;

import com.mellato.IncaJewelsII;

import javax.microedition.lcdui.Graphics;

/**
 * Cell state values in slot 5 as used here: 1 empty, 2 resting, 4 falling, 8 reserved for a
 * falling tile, 16 clearing, 32 rotating into place, 128 hole or off-screen, 256 locked, 512
 * unlocked this frame. Masks such as 0x132, 0x188 or 0x89 test several of these states at once.
 * Only one instance is created, reached through getInstance.
 */
public class IncaJewelsGame extends BaseScreen {
    /**
     * Bounding box of playable cells for the current level. buildBoard leaves the minimums
     * inclusive and the maximums exclusive, and every board loop runs from min up to but not
     * including max.
     */
    public int boardMinCol;
    public int boardMaxCol;
    public int boardMinRow;
    public int boardMaxRow;
    /**
     * Cells that still carry background layers; applyPath decrements it when a cell loses its last
     * layer, and reaching zero ends the level in update.
     */
    public int tileCount;
    /**
     * Remaining seconds in modes 1 and 2, where it drops once per second, and remaining moves in
     * mode 0, where it drops once per committed rotation.
     */
    public int timeLeft;
    /**
     * Copy of timeLeft taken when the win phase starts; action 28 compares it with starThresholds
     * to award stars.
     */
    public int parScore;
    /**
     * Pixel position of the cursor sprite. It moves 32 px per row and 19 px (half a cell) per
     * horizontal step, so cursorCol changes only on every second horizontal step.
     */
    public int cursorX;
    public int cursorY;
    public int cursorCol;
    public int cursorRow;
    /**
     * cursorDir picks between the two cursor sprites, and the sign of cursorStep picks which
     * three-cell triangle canMoveCheck and slideColumn act on.
     */
    public int cursorDir;
    public int cursorStep;
    public int spinFrame;
    /**
     * Column,row pairs, two ints per cell, so 162 ints hold all 81 cells. pathCosts keeps one
     * delay per pair at index i >> 1.
     */
    public int[] pathCoords = new int[162];
    /**
     * Accumulator for floodFill; pathLength counts the ints in it, not the cells.
     */
    public int[] pathCoordsCopy = new int[162];
    public int[] pathCosts = new int[81];
    public int pathLength;
    /**
     * Scratch lists for applyPath: power-up cells as column,row pairs, and locked cells as
     * column,row,delay triples.
     */
    private int[] pendingLayerBuf = new int[60];
    private int[] bonusBuf = new int[90];
    /**
     * Set when any tile still moved during this frame's gravity pass; update compares it with the
     * previous frame to detect the board coming to rest.
     */
    public boolean boardDirty;
    /**
     * A match scan is due; set when the board settles, when a rotation settles and after new tiles
     * spawn.
     */
    public boolean redrawRequested;
    /**
     * False from a committed rotation until a rotated tile settles in advanceTile, which blocks
     * further rotations and match scans.
     */
    public boolean canMove;
    public boolean tileMerged;
    /**
     * The next match scan follows a player move; only that scan may arm or fire a power-up and
     * extend the chain.
     */
    public boolean moveCommitted;
    /**
     * Colour of the last move-made match that had power-up stock, or -1. A following move that
     * matches the same colour fires that colour's power-up.
     */
    public int powerupTarget;
    /**
     * Four column,row offset pairs that describe a three-cell triangle: the cursor cell, two
     * neighbours, and the cursor cell again so a rotation can wrap round. Row parity and the sign
     * of cursorStep choose among the four tables because odd rows are shifted right.
     */
    private int[] dirEvenPos = {0, 0, 0, 1, 1, 0, 0, 0};
    private int[] dirEvenNeg = {0, 0, -1, 1, 0, 1, 0, 0};
    private int[] dirOddPos = {0, 0, 1, 1, 1, 0, 0, 0};
    private int[] dirOddNeg = {0, 0, 0, 1, 1, 1, 0, 0};
    /**
     * Triples of column offset, row offset and clear delay. The Odd and Even tables list the six
     * neighbours of a cell on an odd or even row; the Wide tables list 18 cells for the larger
     * blast.
     */
    private int[] neighborsOdd = {0, 1, 2, -1, 0, 3, 0, -1, 4, 1, -1, 5, 1, 0, 6, 1, 1, 7};
    private int[] neighborsEven = {-1, -1, 2, 0, -1, 3, 1, 0, 4, 0, 1, 5, -1, 1, 6, -1, 0, 7};
    private int[] neighborsWide = {0, 1, 2, -1, 0, 3, 0, -1, 4, 1, -1, 5, 1, 0, 6, 1, 1, 7, 0, -2, 2, 1, -2, 3, 2, -1, 4, 2, 0, 5, 2, 1, 6, 1, 2, 7, 0, 2, 2, -1, 2, 3, -1, 1, 4, -2, 0, 5, -1, -1, 6, -1, -2, 7};
    private int[] neighborsWideEven = {-1, -1, 2, 0, -1, 3, 1, 0, 4, 0, 1, 5, -1, 1, 6, -1, 0, 7, 1, -2, 2, 1, -1, 3, 2, 0, 4, 1, 1, 5, 1, 2, 6, 0, 2, 7, -1, 2, 2, -2, 1, 3, -2, 0, 4, -2, -1, 5, -1, -2, 6, 0, -2, 7};
    /**
     * Offset table chosen by the latest canMoveCheck call. slideColumn reads it, so the check must
     * run first for the same cell and step.
     */
    private int[] dirTable;
    /**
     * Copy of the first 17 slots of the cursor cell, taken before slideColumn overwrites that
     * cell.
     */
    private int[] snapshotBuffer = new int[17];
    /**
     * Frame counter for the intro, win and lose phases; what it counts depends on stateId.
     */
    private int phaseCounter;
    /**
     * Board phase set by setMode: 0 playing, 2 losing, 3 winning, 4 intro; -1 before the first
     * level.
     */
    public int stateId = -1;
    /**
     * Bits chosen in setMode(4): 1 or 2 slide tiles vertically, and 4, 8 or 16 slide them
     * horizontally, during the intro and win animations.
     */
    public int moveMask;
    /**
     * Match scans since the board last came to rest; two or more earn a cascade bonus in
     * processMovement.
     */
    public int matchCount;
    /**
     * Frames left on a timed power-up. While it is non-zero, gravity, new-tile spawning and the
     * clock stop, and applyPath quadruples points. Values from 10000 up mark the end sweep started
     * by power-up kind 0.
     */
    public int specialTimer;
    /**
     * Score gained since the last random power-up roll; above 150 a spawn may be rolled.
     */
    public int bonusPoints;
    /**
     * Score at the start of the current level; a retry through action 22 restores it.
     */
    public int savedScore;
    /**
     * Timestamps in milliseconds of the last 100 ms step and the last one-second tick, both kept
     * by update.
     */
    private long tickTime;
    private long animTime;
    /**
     * Steps through 0, 1, 2 while move-made matches land within chainTimer seconds of each other.
     */
    public int cycleIndex;
    /**
     * Seconds left in which another move-made match continues the chain; each such match sets it
     * back to 2.
     */
    public int chainTimer;
    /**
     * Whole seconds of play counted by the one-second tick in update.
     */
    public int secondsElapsed;
    public int flashTimer;
    /**
     * One row per power-up kind 0..8. Only slot 2, the number held, is read or written here, and
     * wherever it is decremented or reset here options[6 + kind][0] changes with it.
     */
    public int[][] powerupCounts = {{6, 3, 0}, {3, 3, 0}, {2, 3, 0}, {3, 3, 0}, {3, 3, 0}, {2, 3, 0}, {2, 3, 0}, {2, 3, 0}, {1, 3, 0}};
    private static IncaJewelsGame instance;
    public static boolean paused = false;
    /**
     * Pending cursor steps from touch input: the sign gives the direction and the size the number
     * of frames left, because processMovement moves at most one step per frame and moves the value
     * one toward zero each frame.
     */
    public static int dragDeltaX = 0;
    public static int dragDeltaY = 0;

    private IncaJewelsGame() {
    }

    /**
     * Creates the instance on the first call and returns the same object on every later one.
     */
    public static IncaJewelsGame getInstance() {
        if (instance == null) {
            instance = new IncaJewelsGame();
        }
        return instance;
    }

    // value carries a secondary code in its high 16 bits and the main one in its low 16 bits
    public boolean handleAction(int action, int value, int param, boolean fromInput) {
        // Example: value 0x20003 gives high 2 and low 3. Only action 23 reads high.
        int high = (value & ~0xffff) >> 16;
        int low = value & 0xffff;
        // Clears held keys and pointer counters so the input that triggered this action is not
        // seen again by the next state.
        stateManager.keysHeld = 0;
        stateManager.tapCount = 0;
        stateManager.pointerCount = 0;
        stateManager.pointerLimit = 10;
        stateManager.tapFlag = 0;
        stateManager.moveFlag = 0;
        switch (action) {
            // Action 1: open menu low; menu 2 also starts the menu music when a sound controller
            // exists.
            case 1:
                if (low == 2 && soundController != null) {
                    soundController.play(0, -1);
                }
                menu.showMenu(low);
                changeState(2);
                break;

            // Action 2: close the menu. Back in game state 4 the whole board is redrawn and the
            // default button layout restored.
            case 2:
                menu.visible = false;
                if (stateMode == 4) {
                    stateManager.fullRedraw = true;
                    buttonLayout = 0;
                    updateButtons();
                }
                break;

            // Action 3: low 0 unblocks input and repaints.
            case 3:
                if (low == 0) {
                    super.needsRedraw = true;
                    busy = false;
                }
                break;

            // Action 5: end the session from the menu. The level selector goes back to level 1,
            // and a score above the mode's high score is recorded.
            case 5:
                selectedLevel[gameMode] = 0;
                // The same text slot exists for each of six languages, so every language's copy is
                // updated, not just the current one.
                for (int lang = 0; lang < 6; lang++) {
                    stateManager.formatNumber(textLines[lang][20 + gameMode], selectedLevel[gameMode] + 1, 0, 0, false);
                }
                super.newHighScore = false;
                if (score > highScores[gameMode]) {
                    highScores[gameMode] = score;
                    super.newHighScore = true;
                    for (int lang = 0; lang < 6; lang++) {
                        textLines[lang][104] = new StringBuffer(textLines[lang][18].toString());
                        stateManager.formatNumber(textLines[lang][104], score, 0, 0, false);
                    }
                    // With uploads enabled, the mode is added to the pendingUploads bit set (bits
                    // 0..2, one per mode) and the upload prompt replaces the main menu. Example:
                    // pending 0b001 and gameMode 2 give 0b101; flags[8] mirrors whether any bit is
                    // set.
                    if (options[17][0] == 1) {
                        pendingUploads = pendingUploads & 7 | 1 << gameMode;
                        flags[8] = pendingUploads != 0 ? 1 : 0;
                        menu.showMenu(15);
                    } else {
                        menu.showMenu(2);
                    }
                } else {
                    menu.showMenu(2);
                }
                changeState(2);
                break;

            // Action 8: answer to the sound question. low 99 turns music on and stores 1 in
            // options[0][0]; anything else stores 0.
            case 8:
                if (soundController != null) {
                    if (low == 99) {
                        MusicPlayer.enabled = true;
                        soundController.play(0, -1);
                        options[0][0] = 1;
                    } else {
                        MusicPlayer.enabled = false;
                        options[0][0] = 0;
                    }
                }
                menu.showMenu(2);
                break;

            case 9:
                menu.showMenu(-1);
                break;

            // Action 18 abandons the running game, then falls into action 11, which now sees no
            // game in progress and shows menu 0.
            case 18:
                super.gameInProgress = false;
                flags[0] = 0;
                // fall through
            case 11:
                if (super.gameInProgress) {
                    menu.showMenu(11);
                } else {
                    super.resumeSaved = false;
                    menu.showMenu(0);
                }
                break;

            // Action 12: start or continue. Without startNew and with low other than 1, the paused
            // game resumes through action 14. Otherwise low 1 wipes the run first, and the level
            // is loaded again through state 3.
            case 12:
                soundController.stop(false);
                menu.visible = false;
                if (!super.startNew && low != 1) {
                    changeState(4);
                    handleAction(14, 0, 0, false);
                    soundController.resume(1);
                    break;
                }
                if (low == 1) {
                    resetLevelState();
                }
                // Rebuilds the HUD line template for every language: the mode caption and a second
                // caption, each followed by a formatting token that drawText interprets.
                for (int lang = 0; lang < 6; lang++) {
                    textLines[lang][49] = new StringBuffer(new StringBuffer()
                            .append(gameMode == 0 ? textLines[lang][58] : textLines[lang][59]).append(":#R0470000V00  ")
                            .append(textLines[lang][60]).append(":#R0180000V00").toString());
                }
                super.startNew = false;
                super.gameInProgress = true;
                flags[0] = 1;
                changeState(3);
                break;

            // Action 13: pause; music stops and the pause menu is shown.
            case 13:
                soundController.stop(true);
                super.pauseMenuOpen = true;
                menu.showMenu(12);
                break;

            // Action 14: leave pause, resume music and restore the default button layout.
            case 14:
                super.pauseMenuOpen = false;
                menu.visible = false;
                if (stateMode == 4) {
                    stateManager.fullRedraw = true;
                    stateManager.keysHeld = 0;
                }
                soundController.resume(1);
                buttonLayout = 0;
                updateButtons();
                break;

            // Action 15: unblock input and repaint.
            case 15:
                super.needsRedraw = true;
                busy = false;
                break;

            // Action 16: asks the platform to open the game's web page. When the request returns
            // true, input is unblocked; either way the method returns before the final repaint
            // flag. A thrown exception falls back to action 1 with menu 2.
            case 16:
                try {
                    if (IncaJewelsII.getInstance().platformRequest(GameScreen.gameUrl)) {
                        busy = false;
                    }
                    return true;
                } catch (Exception exception) {
                    handleAction(1, 2, 0, false);
                    break;
                }

            // Action 17: applies the stored music option. Music restarts only while a menu (state
            // 2) is up.
            case 17:
                if (options[0][0] == 0) {
                    soundController.stop(true);
                    MusicPlayer.enabled = false;
                    break;
                }
                MusicPlayer.enabled = true;
                if (stateMode == 2) {
                    soundController.play(0, -1);
                }
                break;

            // Action 19: back to the main menu with music.
            case 19:
                menu.showMenu(2);
                changeState(2);
                soundController.play(0, -1);
                break;

            // Action 20: builds the high score page from every entry of highScores except the
            // last, then shows it as menu 7.
            case 20: {
                StringBuffer buffer = new StringBuffer();
                buffer.append(currentText[15]);
                for (int mode = 0; mode < highScores.length - 1; mode++) {
                    currentText[104] = new StringBuffer();
                    stateManager.formatNumber(currentText[104], highScores[mode], 0, 0, false);
                    buffer.append(new StringBuffer().append("\n\n").append(currentText[30 + mode]).append("\n")
                            .append(currentText[104]).toString());
                }
                currentText[spriteDefs[7][0]] = buffer;
                menu.showMenu(7);
                break;
            }

            // Action 21: after game over, shows the high score page when a record was set,
            // otherwise the main menu.
            case 21:
                if (super.newHighScore) {
                    changeState(2);
                    handleAction(20, 0, 0, false);
                    break;
                }
                handleAction(19, 0, 0, false);
                break;

            // Action 22: low 0 advances to the next level after a win; any other low retries the
            // level with the score it started with.
            case 22:
                if (low == 0) {
                    level++;
                    // Past the last of the 50 levels the game ends: the final level's best score
                    // is stored and the completion menu shown.
                    if (level == 50) {
                        soundController.stop(false);
                        if (levelScore > levelScores[gameMode][level - 1]) {
                            levelScores[gameMode][level - 1] = levelScore;
                        }
                        level = 0;
                        flags[0] = 0;
                        super.gameInProgress = false;
                        offscreenGraphics.setClip(0, 0, stateWidth, stateHeight);
                        menu.showMenu(17);
                        changeState(2);
                        break;
                    }
                    selectedLevel[gameMode] = level;
                    for (int lang = 0; lang < 6; lang++) {
                        stateManager.formatNumber(textLines[lang][20 + gameMode], selectedLevel[gameMode] + 1, 0, 0, false);
                    }
                    if (level > maxLevel[gameMode]) {
                        maxLevel[gameMode] = level;
                    }
                    // Shows the stored best and this run's score for the level just finished, then
                    // stores the new best. The best is formatted before it is updated, so the old
                    // best is what appears.
                    stateManager.formatNumber(currentText[47], levelScores[gameMode][level - 1], 0, 0, false);
                    stateManager.formatNumber(currentText[46], levelScore, 0, 0, false);
                    if (levelScore > levelScores[gameMode][level - 1]) {
                        levelScores[gameMode][level - 1] = levelScore;
                    }
                    levelScore = 0;
                    savedScore = score;
                    changeState(3);
                    break;
                }
                handleAction(14, 0, 0, false);
                levelScore = 0;
                score = savedScore;
                changeState(3);
                break;

            // Action 23: steps the level selector of mode low. high 2 steps down and wraps to the
            // highest unlocked level; anything else steps up and wraps to 0 past level 49 or past
            // maxLevel. Example: selected 3 with maxLevel 3, stepping up gives 0.
            case 23: {
                int mode = low;
                if (high == 2) {
                    selectedLevel[mode]--;
                    if (selectedLevel[mode] < 0) {
                        selectedLevel[mode] = maxLevel[mode];
                    }
                } else {
                    selectedLevel[mode]++;
                    if (selectedLevel[mode] > 49 || selectedLevel[mode] > maxLevel[mode]) {
                        selectedLevel[mode] = 0;
                    }
                }
                for (int lang = 0; lang < 6; lang++) {
                    stateManager.formatNumber(textLines[lang][20 + mode], selectedLevel[mode] + 1, 0, 0, false);
                }
                break;
            }

            // Action 24 with low 0: builds the level list for mode param, one line per level with
            // its number, best score, a star glyph (or + when locked) and a trailing formatting
            // token carrying the level index. Other lows start level param if it is unlocked.
            case 24:
                if (low == 0) {
                    selectedIndex = param;
                    gameMode = selectedIndex;
                    StringBuffer buffer = new StringBuffer();
                    for (int lvl = 0; lvl < levelScores[gameMode].length; lvl++) {
                        stateManager.formatNumber(currentText[18], lvl + 1, 0, 2, true);
                        if (GameScreen.soundEnabled) {
                            buffer.append(new StringBuffer().append("#F0010000V00").append(currentText[18])
                                    .append("#F9990000V00").toString());
                            stateManager.formatNumber(currentText[18], levelScores[gameMode][lvl], 0, 5, true);
                            buffer.append(currentText[18]);
                        } else {
                            buffer.append(new StringBuffer().append("#F0000000V00").append(currentText[18])
                                    .append(" #F9990000V00").toString());
                            stateManager.formatNumber(currentText[18], levelScores[gameMode][lvl], 0, 5, true);
                            buffer.append(new StringBuffer().append(currentText[18])
                                    .append("#F0000000V00 #F9990000V00").toString());
                        }
                        if (lvl <= maxLevel[gameMode]) {
                            // The star glyph is character 38 plus the star count, so 0..3 stars
                            // give characters 38..41.
                            buffer.append(String.valueOf((char) (38 + levelStars[gameMode][lvl])));
                        } else {
                            buffer.append("+");
                        }
                        stateManager.formatNumber(currentText[18], lvl, 0, 2, true);
                        buffer.append(new StringBuffer().append("#A02401").append(currentText[18]).append("V00\n")
                                .toString());
                    }
                    currentText[19] = buffer;
                    menu.showMenu(18);
                    break;
                }
                // A locked level ignores the selection and returns without a repaint.
                if (param > maxLevel[gameMode]) {
                    return true;
                }
                gameMode = selectedIndex;
                for (int lang = 0; lang < 6; lang++) {
                    textLines[lang][49] = new StringBuffer(new StringBuffer()
                            .append(gameMode == 0 ? textLines[lang][58] : textLines[lang][59]).append(":#R0470000V00  ")
                            .append(textLines[lang][60]).append(":#R0180000V00").toString());
                }
                soundController.stop(false);
                menu.visible = false;
                super.gameInProgress = true;
                flags[0] = 1;
                // Difficulty is the reverse of the stored option: option 0 gives difficulty 2 and
                // option 2 gives 0.
                difficulty = 2 - options[15][0];
                super.resumeSaved = false;
                level = param;
                resetLevelState();
                changeState(3);
                break;

            // Action 25: loading finished; build the level and enter game state 4.
            case 25:
                menu.visible = false;
                startLevel();
                super.gameInProgress = true;
                changeState(4);
                break;

            // Action 26: a life is lost. With none left the game ends and high score handling
            // follows the same steps as action 5; otherwise the level reloads through state 3.
            case 26:
                livesLeft--;
                soundController.stop(false);
                if (livesLeft == 0) {
                    flags[0] = 0;
                    super.gameInProgress = false;
                    changeState(2);
                    offscreenGraphics.setClip(0, 0, stateWidth, stateHeight);
                    super.newHighScore = false;
                    if (score > highScores[gameMode]) {
                        highScores[gameMode] = score;
                        for (int lang = 0; lang < 6; lang++) {
                            textLines[lang][104] = new StringBuffer(textLines[lang][18].toString());
                            stateManager.formatNumber(textLines[lang][104], score, 0, 0, false);
                        }
                        super.newHighScore = true;
                        if (options[17][0] == 1) {
                            pendingUploads = pendingUploads & 7 | 1 << gameMode;
                            flags[8] = pendingUploads != 0 ? 1 : 0;
                            menu.showMenu(15);
                        } else {
                            menu.showMenu(2);
                        }
                    } else {
                        menu.showMenu(2);
                    }
                    return true;
                }
                changeState(3);
                break;

            // Action 28 with low 0: level won. The remaining time or moves become bonus points, 10
            // each in mode 0 and 3 each otherwise. Other lows forward to action 22.
            case 28:
                if (low == 0) {
                    int bonus = timeLeft * (gameMode == 0 ? 10 : 3);
                    storage.addScore(bonus);
                    bonusPoints += bonus;
                    int stars = 0;
                    // starThresholds are descending (30, 20 and 10 percent of the starting
                    // budget); the first one parScore exceeds gives 3, 2 or 1 stars, and none
                    // gives 0. Example: a start of 100 gives 30, 20, 10, and parScore 25 passes
                    // only 20, so i is 1 and stars is 2.
                    for (int i = 0; i < starThresholds.length; i++) {
                        if (parScore > starThresholds[i]) {
                            stars = 3 - i;
                            break;
                        }
                    }
                    levelStars[gameMode][level] = stars;
                    currentText[10].delete(0, currentText[10].length());
                    StringBuffer text = new StringBuffer();
                    // Levels 0..8 show as one digit (1..9); later levels use two.
                    int digits = level < 9 ? 1 : 2;
                    StringBuffer number = new StringBuffer(digits == 1 ? "0" : "00");
                    stateManager.formatNumber(number, level + 1, 0, digits, false);
                    text.append(new StringBuffer().append(currentText[33].toString()).append(number)
                            .append("\n\n").toString());
                    text.append("#F0030000V00");
                    for (int i = 0; i < 3; i++) {
                        if (i < stars) {
                            text.append(String.valueOf('%'));
                        } else {
                            text.append(String.valueOf('$'));
                        }
                    }
                    text.append("#F9990000V00\n\n");
                    // The previous best line appears only once a best exists for this level.
                    if (levelScores[gameMode][level] != 0) {
                        text.append(new StringBuffer().append(currentText[55].toString()).append(levelScores[gameMode][level])
                                .append("\n").append(currentText[56].toString()).append(levelScore).append("\n\n\n").toString());
                    } else {
                        text.append(new StringBuffer().append(currentText[56].toString()).append(levelScore).append("\n\n\n")
                                .toString());
                    }
                    text.append(currentText[57].toString());
                    currentText[10] = text;
                    menu.showMenu(8);
                    changeState(2);
                    break;
                }
                handleAction(22, 0, 0, false);
                break;

            // Action 29: stores 75 + low in definition 10 and shows menu 10.
            case 29:
                spriteDefs[10][0] = 75 + low;
                menu.showMenu(10);
                break;

            // Action 30: account handling. low 0 shows the login menu 20 when no user is signed
            // in, else the account menu 21. 3 signs out to the default account and reloads its
            // profile. 4 hands a queued upload to action 31, or restores the default credentials.
            // 1 and 2 send request type 0 or 1 with the entered name and password.
            case 30:
                if (low == 0) {
                    if (!audioManager.registered && !audioManager.loggedIn) {
                        storage.saveProfile(audioManager.userName, false);
                        menu.showMenu(20);
                        break;
                    }
                    menu.showMenu(21);
                    break;
                }
                if (low != 1 && low != 2) {
                    if (low == 3) {
                        storage.saveProfile(audioManager.userName, false);
                        audioManager.registered = false;
                        audioManager.loggedIn = false;
                        audioManager.userName = "DEFAULTUSER";
                        audioManager.password = "DEFAULTUSER_PASSWORD";
                        flags[6] = 1;
                        for (int lang = 0; lang < 6; lang++) {
                            textLines[lang][114] = new StringBuffer("DEFAULTUSER");
                            textLines[lang][115] = new StringBuffer("DEFAULTUSER");
                            textLines[lang][116] = new StringBuffer("*******");
                        }
                        resetLevelState();
                        storage.loadProfile(audioManager.userName);
                        if (MusicPlayer.enabled) {
                            soundController.play(0, -1);
                        } else {
                            soundController.stop(true);
                        }
                        handleAction(30, 0, 1, false);
                        break;
                    }
                    if (low == 4) {
                        if (flags[7] == 1) {
                            handleAction(31, 1, 0, false);
                            return true;
                        }
                        audioManager.userName = "DEFAULTUSER";
                        audioManager.password = "DEFAULTUSER_PASSWORD";
                        menu.showMenu(3);
                    }
                    break;
                }
                for (int lang = 0; lang < 6; lang++) {
                    audioManager.userName = textLines[lang][114].toString();
                    audioManager.password = textLines[lang][115].toString();
                }
                // While the request runs the screen is in wait state 7; updateInput later runs
                // pendingAction on success or routes errors with errorAction.
                loginAction = 2;
                changeState(7);
                // An upload that was waiting for login is sent now instead, with an extra
                // parameter telling the server whether low was 1.
                if (queuedRequest != -1) {
                    queuedQuery = new StringBuffer().append(queuedQuery).append("&aa=").append(low == 1 ? 0 : 1).toString();
                    audioManager.sendRequest(queuedRequest, queuedValue, queuedQuery);
                    break;
                }
                // Otherwise a successful reply re-enters this action with low 0, which then shows
                // the account menu because the user is signed in.
                pendingAction = 30;
                pendingValue = 0;
                errorAction = 30;
                errorValue = 0;
                audioManager.sendRequest(low == 1 ? 0 : 1, 0, "");
                break;

            // Action 31: score upload. low 0 sends the current score of this mode; 1 reports the
            // stored errorValue through action 35; other lows send every mode flagged in
            // pendingUploads as mode:score# entries. Example: pending 0b011 with high scores 500
            // and 800 appends 0:500#1:800#.
            case 31: {
                String folder = "&gameFolder=incajewelsii/";
                String query;
                if (low == 0) {
                    query = new StringBuffer().append("&gid=10&score=").append(gameMode).append(":").append(score).toString();
                } else {
                    if (low == 1) {
                        handleAction(35, errorValue, 0, false);
                        break;
                    }
                    query = "&gid=10&score=";
                    for (int mode = 0; mode < 3; mode++) {
                        if ((pendingUploads & 1 << mode) != 0) {
                            query = new StringBuffer().append(query).append(mode).append(":").append(highScores[mode]).append("#")
                                    .toString();
                        }
                    }
                }
                pendingAction = 35;
                pendingValue = low;
                errorAction = 35;
                // errorValue tells action 35 which follow-up to run if the request fails; lows
                // other than 0, 3 and 5 keep the previous value.
                if (low == 0) {
                    errorValue = 1;
                } else if (low == 3) {
                    errorValue = 4;
                    flags[9] = 0;
                } else if (low == 5) {
                    errorValue = 6;
                    flags[9] = 1;
                }
                // flags[7] marks an upload waiting for login. It is cleared again when the request
                // goes out directly.
                flags[7] = 1;
                if (!audioManager.registered && !audioManager.loggedIn) {
                    queuedRequest = 3;
                    queuedValue = low;
                    queuedQuery = query;
                    menu.showMenu(20);
                    break;
                }
                flags[7] = 0;
                changeState(7);
                audioManager.sendRequest(3, low, query);
                break;
            }

            // Action 32: opens menu 24 when uploads are pending, else menu 15.
            case 32:
                handleAction(1, pendingUploads != 0 ? 24 : 15, 0, false);
                break;

            // Action 33: opens the account page in the platform browser, with the stored name and
            // password in the path. When the request returns true input is unblocked through
            // action 15; exceptions only end the action.
            case 33:
                try {
                    String url = new StringBuffer().append("https://m.games.example/en/login/").append(audioManager.userName)
                            .append("/").append(audioManager.password).append("/").toString();
                    if (IncaJewelsII.getInstance().platformRequest(url)) {
                        handleAction(15, 0, 0, false);
                    }
                    return true;
                } catch (Exception exception) {
                    break;
                }

            // Action 34: low 0 tries to open the hall of fame page, narrowed to this mode and its
            // rank when param is 2. If the request returns true the action ends there; otherwise
            // param picks the menu to return to.
            case 34:
                if (low == 0) {
                    try {
                        String url = "http://m.games.example/en/hall_of_fame/incajewelsii/";
                        if (param == 2) {
                            url = new StringBuffer().append(url).append(gameMode).append("/0/").append(ranks[gameMode]).append("/")
                                    .toString();
                        }
                        if (IncaJewelsII.getInstance().platformRequest(url)) {
                            handleAction(15, 0, 0, false);
                            return true;
                        }
                    } catch (Exception exception) {
                    }
                }
                if (param == 1) {
                    menu.showMenu(21);
                    changeState(2);
                    break;
                }
                if (param == 2) {
                    if (livesLeft == 0) {
                        menu.showMenu(2);
                        break;
                    }
                    menu.showMenu(2);
                    break;
                }
                if (param == 3) {
                    handleAction(15, 0, 0, false);
                }
                break;

            // Action 35: upload finished. low is the pendingValue or errorValue chosen in action
            // 31 and picks the follow-up screen.
            case 35:
                flags[7] = 0;
                if (low == 0) {
                    dispatchAction(130, 99, 0, false);
                    break;
                }
                if (low == 4) {
                    handleAction(15, 0, 0, false);
                    break;
                }
                if (low == 3) {
                    dispatchAction(134, 99, 0, false);
                    break;
                }
                if (low == 1) {
                    if (livesLeft == 0) {
                        menu.showMenu(2);
                        break;
                    }
                    menu.showMenu(2);
                    break;
                }
                if (low == 5) {
                    dispatchAction(134, 99, 0, false);
                    break;
                }
                if (low == 6) {
                    menu.showMenu(21);
                    changeState(2);
                }
                break;

            // Action 95: stores the upload preference in options[17][0] and flags[12]. On first
            // run it also sets up the next setup screen before showing menu 25.
            case 95:
                if (low == 0) {
                    options[17][0] = 0;
                    flags[12] = 0;
                } else if (low == 1) {
                    options[17][0] = 1;
                    flags[12] = 1;
                }
                if (super.firstRun) {
                    menuDefs[32][0] = 2;
                    menuDefs[32][1] = 1;
                    menuDefs[32][2] = 5;
                    spriteDefs[28][6] = 1;
                    spriteDefs[28][7] = 5;
                    menu.showMenu(25);
                    break;
                }
                menu.showMenu(3);
                break;

            // Action 96: switches the text table to language low. On first run the sound question
            // follows when sound exists, and firstRun is cleared so this happens once.
            case 96:
                language = low;
                currentText = textLines[language];
                if (super.firstRun) {
                    spriteDefs[25][6] = 1;
                    spriteDefs[25][7] = 3;
                    if (soundController != null) {
                        menu.showMenu(1);
                    } else {
                        menu.showMenu(2);
                    }
                    super.firstRun = false;
                    break;
                }
                menu.showMenu(3);
                break;

            // Action 97: opens text entry for field low (0 name, 1 password) with at most param
            // characters. A name shorter than 11 characters is copied into every language's edit
            // buffer first.
            case 97:
                editField = low;
                maxInputLength = param;
                changeState(6);
                if (editField == 0 && currentText[114].length() < 11) {
                    for (int lang = 0; lang < 6; lang++) {
                        textLines[lang][117].append(currentText[114]);
                    }
                }
                break;

            // Action 98: closes text entry. low 99 cancels; otherwise the edit buffer becomes the
            // name, or the password together with a string of '*' of the same length for display.
            case 98:
                if (low != 99) {
                    if (editField == 0) {
                        StringBuffer name = new StringBuffer(currentText[117].toString());
                        for (int lang = 0; lang < 6; lang++) {
                            textLines[lang][114] = name;
                        }
                    } else if (editField == 1) {
                        currentText[115] = new StringBuffer(currentText[117].toString());
                        currentText[116].setLength(0);
                        for (int i = 0; i < currentText[117].length(); i++) {
                            currentText[116].append("*");
                        }
                        for (int lang = 0; lang < 6; lang++) {
                            textLines[lang][115] = currentText[115];
                        }
                    }
                }
                menu.showMenu(20);
                changeState(2);
                break;

            default:
                break;
        }
        // Every action that leaves the switch with break marks the screen for repaint; the early
        // returns above skip this.
        super.needsRedraw = true;
        return true;
    }

    /**
     * Polls the request held by audioManager. requestState 0 means the request has ended, and
     * errorCode -1 means it succeeded.
     */
    public void updateInput() {
        if (audioManager.requestState == 0) {
            if (audioManager.errorCode == -1) {
                // A success while signed out, or any reply to request type 0 or 1, signs the user
                // in, resets the run and loads that user's profile, then matches the music to the
                // current setting.
                if (!audioManager.loggedIn && !audioManager.registered || audioManager.requestType == 0 || audioManager.requestType == 1) {
                    audioManager.loggedIn = true;
                    flags[6] = 0;
                    resetLevelState();
                    storage.loadProfile(audioManager.userName);
                    if (MusicPlayer.enabled) {
                        soundController.play(0, -1);
                    } else {
                        soundController.stop(true);
                    }
                }
                // Request type 3 is the score upload, whose reply carries ranks.
                if (audioManager.requestType == 3) {
                    parseServerReply();
                }
            }
            // parseServerReply may set errorCode 5, so this test must follow it. Codes 0 and 5
            // keep the login and go to the planned error handler; any other code signs out and
            // sends the user back to the account flow (action 30). dispatchAction receives 118
            // plus the code.
            if (audioManager.errorCode != -1) {
                if (audioManager.errorCode != 0 && audioManager.errorCode != 5) {
                    audioManager.loggedIn = false;
                    audioManager.registered = false;
                    flags[6] = 1;
                    dispatchAction(118 + audioManager.errorCode, 30, 0, true);
                    return;
                }
                dispatchAction(118 + audioManager.errorCode, errorAction, errorValue, true);
                return;
            }
            // On success the planned action runs, and all queued request state is reset to -1 or
            // empty so nothing is sent twice.
            handleAction(pendingAction, pendingValue, 0, false);
            pendingAction = -1;
            pendingValue = -1;
            errorAction = -1;
            errorValue = -1;
            queuedRequest = -1;
            queuedValue = -1;
            queuedQuery = "";
        } else if ((audioManager.requestState == 1 || audioManager.requestState == 2) && audioManager.errorCode == -1) {
            handleAction(pendingAction, pendingValue, 0, false);
        }
    }

    // Reply format: "mode:rank:a:b:c#mode:rank:...", starting at the third character
    private void parseServerReply() {
        try {
            int updatedModes = 0;
            char[] chars = audioManager.response.toCharArray();
            int field = 0;
            int start = 2;
            int mode = -1;
            // Numbers end at ':' or '#', and start marks the first digit of the current number.
            // Example: after the skipped prefix, 1:7:10:20:30# sets ranks[1] to 7, clears bit 1 of
            // pendingUploads and formats 10, 20 and 30 into text slots 131, 132 and 133.
            for (int pos = start; pos < chars.length; pos++) {
                char c = chars[pos];
                // Any other character marks the reply invalid with error 5 and stops parsing;
                // ranks stored before that point stay.
                if (c != '#' && c != ':' && (c < '0' || c > '9')) {
                    audioManager.errorCode = 5;
                    break;
                }
                if (c == ':' || c == '#') {
                    // Two separators in a row give an empty number, which throws and is caught
                    // below as error 5.
                    int number = Integer.valueOf(String.valueOf(chars, start, pos - start)).intValue();
                    switch (field) {
                        case 0:
                            mode = number;
                            break;
                        case 1:
                            // Only modes within ranks are stored, and only modes 0..2 can be
                            // cleared from pendingUploads.
                            if (mode >= 0 && mode < ranks.length) {
                                ranks[mode] = number;
                                updatedModes |= 1 << mode & 7;
                            }
                            break;
                        case 2:
                        case 3:
                        case 4:
                            stateManager.formatNumber(currentText[129 + field], number, 0, 0, false);
                            break;
                        default:
                            break;
                    }
                    start = pos + 1;
                    field++;
                }
                // A '#' that is not the last character starts the next record at field 0. Digits
                // after the last separator are never parsed, and fields beyond 4 are ignored.
                if (c == '#' && pos != chars.length - 1) {
                    field = 0;
                }
            }
            // Modes whose rank arrived no longer need uploading; flags[8] follows whether any
            // remain.
            pendingUploads = pendingUploads & 7 & ~(updatedModes & 7);
            flags[8] = pendingUploads != 0 ? 1 : 0;
        } catch (Exception exception) {
            audioManager.errorCode = 5;
        }
    }

    /**
     * Starts a fresh run: all scores and the held power-up stock are cleared, and one life is
     * given.
     */
    private void resetLevelState() {
        score = 0;
        savedScore = 0;
        levelScore = 0;
        bonusPoints = 0;
        livesLeft = 1;
        super.pauseMenuOpen = false;
        for (int i = 0; i < powerupCounts.length; i++) {
            powerupCounts[i][2] = 0;
            options[6 + i][0] = 0;
        }
    }

    /**
     * Levels come in files of 13: levels 0..12 use chunk 0 (file number 10), 13..25 chunk 1, and
     * so on. Loading starts only when the chunk changes; loadPhase 2 marks it in progress and 0
     * means ready.
     */
    protected void loadResourceChunk() {
        int chunk = level / 13;
        if (loadedChunk != chunk) {
            stateManager.loadResource(new StringBuffer().append("/res").append(chunk + 10).append(".dat").toString(), 0);
            loadPhase = 2;
            loadedChunk = chunk;
        } else {
            loadPhase = 0;
        }
    }

    /**
     * Called repeatedly while loading. Each call advances the load by one step, and once loadPhase
     * is 0 the level starts through action 25. For a chunk already in memory loadPhase is already
     * 0, so the first call starts the level.
     */
    protected void checkResourceLoaded() {
        if (loadPhase != 0) {
            super.resourceLoaded = stateManager.loadStep();
            if (super.resourceLoaded && loadPhase == 2) {
                loadPhase = 0;
            }
        }
        if (loadPhase == 0) {
            handleAction(25, 0, 0, true);
            stateManager.keysHeld = 0;
            menu.pauseRequested = false;
        }
    }

    /**
     * Builds the board and clears effects. Unless a saved game is resumed, it also resets the
     * per-level counters and puts the cursor on cell (4, 4).
     */
    protected void startLevel() {
        buildBoard(super.resumeSaved);
        storage.reset();
        storage.clearEffects();
        super.needsRedraw = true;
        if (!super.resumeSaved) {
            savedScore = score;
            cursorRow = 4;
            cursorCol = 4;
            boardDirty = true;
            redrawRequested = true;
            canMove = true;
            moveCommitted = false;
            matchCount = 0;
            powerupTarget = -1;
            specialTimer = 0;
            tickTime = 0L;
            animTime = 0L;
            cycleIndex = 0;
            chainTimer = 0;
            secondsElapsed = 0;
            flashTimer = 0;
            // The cursor sprite sits 9 px left of and 8 px above the cell origin: for cell (4, 4),
            // x = 152 + screenX - 9 and y = 128 + screenY - 8.
            cursorX = cursorCol * 38 + screenX - 9;
            cursorY = cursorRow * 32 + screenY - 8 + 0;
            // Row parity sets the starting triangle orientation; an even row starts with step -1
            // and direction 1.
            if (cursorRow % 2 == 0) {
                cursorDir = 1;
                cursorStep = -1;
            } else {
                cursorDir = 0;
                cursorStep = 1;
            }
        }
        // A resumed game skips the intro animation and goes straight to play.
        if (!super.resumeSaved) {
            setMode(4);
        } else {
            setMode(1);
            super.resumeSaved = false;
        }
        stateManager.fullRedraw = true;
        stateManager.keysHeld = 0;
        selectionStage = 0;
        soundController.play(1, 1);
        currentText[10].delete(0, currentText[10].length());
        StringBuffer text = new StringBuffer();
        // The level caption shows the mode name, the level number (one digit below level 9) and a
        // third text, drawn by a centred effect.
        int digits = level < 9 ? 1 : 2;
        StringBuffer number = new StringBuffer(digits == 1 ? "0" : "00");
        stateManager.formatNumber(number, level + 1, 0, digits, false);
        text.append(new StringBuffer().append(currentText[30 + gameMode]).append("\n\n").append(currentText[33])
                .append(number).append("\n\n").append(currentText[34]).toString());
        currentText[10] = text;
        storage.addEffect(1, 1 | 0x20, stateWidth >> 1, stateHeight >> 1, 0, 0, 1, 10, 40, 0);
    }

    /**
     * Lays out the current level from 81 layout bytes per level in chunkBuffers[2] and centres the
     * board on screen. When restore is false it also fills every cell, places power-ups and sets
     * the time or move budget; when true it only marks backgrounds for redraw on the tiles that
     * exist.
     */
    private void buildBoard(boolean restore) {
        // A fresh board zeroes every slot of every cell so nothing from the previous level
        // remains.
        if (!restore) {
            for (int row = 0; row < 9; row++) {
                for (int col = 0; col < 9; col++) {
                    for (int i = 0; i < tileFrames[row][col].length; i++) {
                        tileFrames[row][col][i] = 0;
                    }
                }
            }
        }
        // The offscreen image holds the static backdrop and the cell backgrounds; drawScoreHud
        // copies it to the screen each frame.
        offscreenGraphics = offscreenImage.getGraphics();
        stateManager.fillBackground(offscreenImage.getWidth(), offscreenImage.getHeight(), 0, offscreenGraphics);
        offscreenGraphics.drawImage(sprites[51].frames[0], (stateWidth - sprites[51].frames[0].getWidth()) / 2,
                (stateHeight - sprites[51].frames[0].getHeight()) / 2, Buffer.HCENTER | Buffer.VCENTER);
        byte[] layout = chunkBuffers[2];
        // Layout codes: 0 an empty cell, 12 no cell, 1..7 a tile of colour 0..6, 8 colour 7 (which
        // never matches), 9 a random colour. Codes 20 and above add a decoration in the tens
        // digit, and code % 10 gives the base.
        int base = level * 9 * 9;
        boardMinCol = 9;
        boardMaxCol = 0;
        boardMinRow = 9;
        boardMaxRow = 0;
        boolean rightOdd = false;
        boolean leftOdd = false;
        for (int row = 0; row < 9; row++) {
            for (int col = 0; col < 9; col++) {
                int cell = layout[base + row * 9 + col];
                if (cell >= 20) {
                    cell %= 10;
                }
                // leftOdd and rightOdd record whether the outermost column is reached by a shifted
                // odd row, which widens the board by half a cell on that side. An even row that
                // sets a new extreme column clears the flag.
                if (cell != 0 && cell != 12) {
                    if (row < boardMinRow) {
                        boardMinRow = row;
                    }
                    if (row > boardMaxRow) {
                        boardMaxRow = row;
                    }
                    if (col <= boardMinCol) {
                        if (row % 2 != 0) {
                            leftOdd = true;
                        } else if (boardMinCol != col) {
                            leftOdd = false;
                        }
                        boardMinCol = col;
                    }
                    if (col >= boardMaxCol) {
                        if (row % 2 != 0) {
                            rightOdd = true;
                        } else if (boardMaxCol != col) {
                            rightOdd = false;
                        }
                        boardMaxCol = col;
                    }
                }
            }
        }
        // Turn the maximums into exclusive bounds.
        boardMaxCol++;
        boardMaxRow++;
        // Example: columns 1..7 in use with only the right edge on an odd row gives (8 - 1) * 38 +
        // 19 = 285 px.
        int boardWidth = (boardMaxCol - boardMinCol) * 38 + (rightOdd && !leftOdd ? 19 : 0);
        int boardHeight = (boardMaxRow - boardMinRow) * 32;
        // screenX and screenY are chosen so the used area is centred; cell pixels are then col *
        // 38 + screenX (plus 19 on odd rows) and row * 32 + screenY.
        screenX = (stateWidth - boardWidth) / 2 - (boardMinCol * 38 + (leftOdd && rightOdd ? 19 : 0)) + 9 - (sprites[50].width - 38) / 2;
        screenY = (stateHeight - boardHeight) / 2 - boardMinRow * 32 + 0;
        // Cells whose sprite would fall outside the screen are rewritten to code 12 in the layout
        // array itself, so every later read of the layout treats them as absent.
        for (int row = boardMinRow; row < boardMaxRow; row++) {
            for (int col = boardMinCol; col < boardMaxCol; col++) {
                int x = col * 38 + screenX + (row % 2 != 0 ? 19 : 0) - 9 + (sprites[50].width - 38) / 2;
                int y = row * 32 + screenY - 8 + 0;
                if (x < 0 || x + 38 > stateWidth || y < 0 || y + sprites[50].height > stateHeight) {
                    layout[base + row * 9 + col] = 12;
                }
            }
        }
        if (!restore) {
            tileCount = 0;
            int weight = 0;
            for (int row = boardMinRow; row < boardMaxRow; row++) {
                for (int col = boardMinCol; col < boardMaxCol; col++) {
                    int cell = layout[base + row * 9 + col];
                    int powerup = 0;
                    boolean locked = false;
                    // Codes 21..30 lock the tile. Codes above 30 carry a power-up of kind (code -
                    // 30) / 10 + 1; for example 43 gives kind 2 on base 3, which is colour 2.
                    if (cell > 20) {
                        if (cell > 30) {
                            powerup = (cell - 30) / 10 + 1;
                        } else {
                            locked = true;
                        }
                        cell %= 10;
                    }
                    if (cell != 0 && cell != 12) {
                        tileCount++;
                        if (locked) {
                            weight += 3;
                        } else if (cell == 8) {
                            weight += 2;
                        } else {
                            weight++;
                        }
                    }
                    // Random-colour cells are zeroed here and filled in the second pass below,
                    // once their neighbours exist, so the match test can see those neighbours.
                    if (cell == 9 && cell != 12) {
                        for (int i = 0; i < tileFrames[row][col].length; i++) {
                            tileFrames[row][col][i] = 0;
                        }
                    } else {
                        initTile(col, row, cell);
                        if (locked) {
                            tileFrames[row][col][5] = 256;
                        } else if (powerup != 0) {
                            spawnPowerup(col, row, powerup);
                            if (powerup == 4) {
                                weight -= 3;
                            } else if (powerup == 5) {
                                weight -= 6;
                            } else if (powerup == 6) {
                                weight -= 6;
                            }
                        }
                        if (cell != 12) {
                            // Slot 17 packs the background: the low bits hold the layer count (1,
                            // or 4 for a locked cell), 0x80 asks for it to be drawn, and bits 16
                            // and up hold a countdown of 6 plus a random value, in frames, before
                            // it appears.
                            tileFrames[row][col][17] = (locked ? 4 : 1) | 0x80 | 6 + stateManager.random(10) << 16 & ~0xffff;
                        }
                    }
                }
            }
            for (int row = boardMinRow; row < boardMaxRow; row++) {
                for (int col = boardMinCol; col < boardMaxCol; col++) {
                    byte cell = layout[base + row * 9 + col];
                    if (cell == 9) {
                        boolean placed = false;
                        // Up to 31 colours are tried until countMatches in spawn mode returns 2,
                        // meaning no same-coloured line touches the cell; slot 17 is set only on
                        // success.
                        for (int attempt = 0; !placed && attempt <= 30; attempt++) {
                            initTile(col, row, 9);
                            if (countMatches(col, row, 1) == 2) {
                                placed = true;
                                tileFrames[row][col][17] = 0x81 | 6 + stateManager.random(10) << 16 & ~0xffff;
                            }
                        }
                    }
                    // Code 8 gets two background layers and locked codes four, replacing the value
                    // set in the first pass.
                    if (cell == 8 || cell > 20 && cell < 30) {
                        if (cell > 20 && cell < 30) {
                            tileFrames[row][col][17] = 0x84 | 6 + stateManager.random(10) << 16 & ~0xffff;
                        } else {
                            tileFrames[row][col][17] = 0x82 | 6 + stateManager.random(10) << 16 & ~0xffff;
                        }
                    }
                }
            }
            // Budget from levelTimes by mode and difficulty. Mode 0 adds 0, 10 or 12.5 percent;
            // mode 1 scales by 250, 260 or 280 percent. Example: 40 in mode 0 at difficulty 1
            // gives 44.
            switch (gameMode) {
                case 0:
                    if (difficulty == 0) {
                        timeLeft = levelTimes[level];
                        break;
                    }
                    if (difficulty == 1) {
                        timeLeft = levelTimes[level] + levelTimes[level] / 10;
                        break;
                    }
                    timeLeft = levelTimes[level] + levelTimes[level] / 8;
                    break;
                case 1:
                    if (difficulty == 0) {
                        timeLeft = levelTimes[level] * 250 / 100;
                        break;
                    }
                    if (difficulty == 1) {
                        timeLeft = levelTimes[level] * 260 / 100;
                        break;
                    }
                    if (difficulty == 2) {
                        timeLeft = levelTimes[level] * 280 / 100;
                    }
                    break;
                default:
                    break;
            }
            // Star thresholds are 30, 20 and 10 percent of the budget in integer steps: a budget
            // of 100 gives 30, 20 and 10.
            starThresholds[0] = timeLeft * 1000 / 100 * 30 / 1000;
            starThresholds[1] = timeLeft * 1000 / 100 * 20 / 1000;
            starThresholds[2] = timeLeft * 1000 / 100 * 10 / 1000;
        } else {
            // Restoring keeps tile contents but asks for every background to be redrawn after a
            // short random delay, and turns cells without a tile into holes.
            for (int row = 0; row < 9; row++) {
                for (int col = 0; col < 9; col++) {
                    int cell = layout[base + row * 9 + col];
                    if (cell > 20) {
                        cell %= 10;
                    }
                    if (cell != 0 && cell != 12) {
                        tileFrames[row][col][17] |= 0x80 | stateManager.random(6) << 16 & ~0xffff;
                    } else {
                        tileFrames[row][col][17] = 0;
                        tileFrames[row][col][5] = 128;
                        tileFrames[row][col][15] = 255;
                        tileFrames[row][col][2] = 0;
                    }
                }
            }
        }
    }

    // Tile slots: [0..1] home position, [2] sprite, [3] frame, [5] state, [6..7] drawn position, [15] colour, [16] power-up, [17] background flags
    private int initTile(int col, int row, int kind) {
        int[] tile = tileFrames[row][col];
        // Home position in pixels; odd rows shift right by half a cell.
        tile[0] = col * 38 + screenX + (row % 2 != 0 ? 19 : 0);
        tile[1] = row * 32 + screenY;
        tile[3] = 0;
        tile[4] = 0;
        // Codes 1..9 make a resting tile. Code 9 picks a random colour; other codes use code - 1,
        // so code 8 gives colour 7, which countMatches never matches. The sprite index equals the
        // colour.
        if (kind != 0 && kind <= 9) {
            tile[5] = 2;
            if (kind == 9) {
                tile[15] = stateManager.random(699) / 100;
            } else {
                tile[15] = kind - 1;
            }
            tile[2] = 0 + tile[15];
        } else if (kind == 12) {
            tile[5] = 128;
            tile[15] = 255;
            tile[2] = 0;
        } else if (kind == 0) {
            tile[5] = 1;
        }
        // The drawn position starts at home, with no sideways hold, and -1 in slots 9..12 means no
        // reserved cells to release.
        tile[6] = tile[0];
        tile[7] = tile[1];
        tile[8] = 0;
        tile[9] = -1;
        tile[10] = -1;
        tile[11] = -1;
        tile[12] = -1;
        tile[13] = 0;
        tile[14] = 0;
        tile[16] = 0;
        return tile[15];
    }

    /**
     * Collects the cells matching the tile at (col, row) along its three lines (the row and two
     * diagonals) into pathCoords, origin first with delay 1 and each further cell one more per
     * step out, and returns the number of ints written. mode 0 detects matches, 1 tests whether a
     * new tile would touch its own colour, 2 lets a wildcard origin be tested like a normal tile,
     * and 3 collects every tile on the lines regardless of colour.
     */
    private int countMatches(int col, int row, int mode) {
        // A wildcard (slot 16 == 1) at the origin returns 2, just itself, so it never starts a
        // match; a colour-7 origin returns 0.
        if (tileFrames[row][col][16] == 1 && mode != 2) {
            return 2;
        }
        if (tileFrames[row][col][15] == 7) {
            return 0;
        }
        int length = 0;
        pathCosts[length >> 1] = 1;
        pathCoords[length++] = col;
        pathCoords[length++] = row;
        // axis -1 and 1 are the two diagonals, 0 is the row. On diagonals the column step depends
        // on each row's parity because odd rows are shifted right.
        for (int axis = -1; axis < 2; axis++) {
            int clearing = 0;
            int start = length;
            int open = 3;
            int colA = col;
            int rowA = row;
            int colB = col;
            int rowB = row;
            int costA = 2;
            int costB = 2;
            // walk both directions of the axis at once; bit 1 is side A, bit 2 is side B
            while (open != 0) {
                // Example for axis -1 from (3, 4): row 4 is even, so side A moves to (2, 3) and
                // side B to (3, 5).
                if (axis != 0) {
                    boolean evenA = (rowA & 1) == 0;
                    boolean evenB = (rowB & 1) == 0;
                    if (axis == -1) {
                        colA = evenA ? colA - 1 : colA;
                        colB = evenB ? colB : colB + 1;
                    } else if (axis == 1) {
                        colA = evenA ? colA : colA + 1;
                        colB = evenB ? colB - 1 : colB;
                    }
                    rowA--;
                    rowB++;
                } else {
                    colA--;
                    colB++;
                }
                // A side stops at the board edge or at a wall of colour 255. The walk moves at
                // most one column per step, so testing equality with the exclusive maximum is
                // enough.
                if ((open & 1) == 1 && (colA < boardMinCol || colA == boardMaxCol || rowA < boardMinRow || rowA == boardMaxRow || tileFrames[rowA][colA][15] == 255)) {
                    open &= 2;
                }
                if ((open & 2) == 2 && (colB < boardMinCol || colB == boardMaxCol || rowB < boardMinRow || rowB == boardMaxRow || tileFrames[rowB][colB][15] == 255)) {
                    open &= 1;
                }
                // A neighbour joins when it is resting, clearing, rotating or locked (mask 0x132)
                // and either has the origin's colour, or is a wildcard outside mode 1, or mode is
                // 3. A wildcard that joins takes the origin's colour in slot 15.
                if ((open & 1) == 1 && (tileFrames[rowA][colA][5] & 0x132) != 0
                        && (tileFrames[rowA][colA][15] == tileFrames[row][col][15] || tileFrames[rowA][colA][16] == 1 && mode != 1 || mode == 3)) {
                    pathCosts[length >> 1] = costA++;
                    pathCoords[length++] = colA;
                    pathCoords[length++] = rowA;
                    // Cells already clearing are counted, and in mode 0 a line through two or more
                    // of them is dropped so it is not scored again.
                    if (tileFrames[rowA][colA][5] == 16) {
                        clearing++;
                    }
                    if (tileFrames[rowA][colA][16] == 1) {
                        tileFrames[rowA][colA][15] = tileFrames[row][col][15];
                    }
                } else {
                    open &= 2;
                }
                if ((open & 2) == 2 && (tileFrames[rowB][colB][5] & 0x132) != 0
                        && (tileFrames[rowB][colB][15] == tileFrames[row][col][15] || tileFrames[rowB][colB][16] == 1 && mode != 1 || mode == 3)) {
                    pathCosts[length >> 1] = costB++;
                    pathCoords[length++] = colB;
                    pathCoords[length++] = rowB;
                    if (tileFrames[rowB][colB][5] == 16) {
                        clearing++;
                    }
                    if (tileFrames[rowB][colB][16] == 1) {
                        tileFrames[rowB][colB][15] = tileFrames[row][col][15];
                    }
                    continue;
                }
                open &= 1;
            }
            // Mode 0 keeps a line only with at least two cells besides the origin (4 ints) and
            // fewer than two clearing cells. Mode 1 drops short lines on every axis at difficulty
            // 2, only on the row at difficulty 1, and none at difficulty 0, so at difficulty 0 any
            // same-coloured neighbour pushes the result above 2. Example: colour 3 at (2, 5), (3,
            // 5) and (4, 5) tested from (3, 5) gives length 6.
            if (mode == 0 && (length - start < 4 || clearing >= 2)) {
                length = start;
            } else if (mode == 1 && difficulty != 0) {
                if (difficulty == 1) {
                    if (axis == 0 && length - start < 4) {
                        length = start;
                    }
                } else if (difficulty == 2 && length - start < 4) {
                    length = start;
                }
            }
        }
        return length;
    }

    /**
     * Moves a tile's contents (slots 2..16) one step in its fall; the home position and background
     * stay with each cell. The source becomes empty, and the target falls from the source's drawn
     * position.
     */
    private void moveTile(int col, int row, int toCol, int toRow) {
        for (int i = 2; i < 17; i++) {
            tileFrames[toRow][toCol][i] = tileFrames[row][col][i];
        }
        tileFrames[row][col][5] = 1;
        tileFrames[row][col][16] = 0;
        tileFrames[toRow][toCol][5] = 4;
        tileFrames[toRow][toCol][8] = 0;
    }

    /**
     * One frame of motion and gravity for the cell at (col, row).
     */
    private void advanceTile(int col, int row) {
        boolean found = false;
        boolean blocked = false;
        int holdCol = -1;
        int holdRow = -1;
        int extraCol = -1;
        int extraRow = -1;
        int edgeDir = 0;
        int targetCol = 0;
        int targetRow = row + 1;
        int[] tile = tileFrames[row][col];
        // Rotating tiles (32) ease toward home 8 px vertically and 5 px horizontally, then 8 px
        // horizontally once level. Falling tiles (4) drop 16 px per frame and slide 8 px sideways
        // unless slot 8 holds them.
        if (tile[5] == 4 || tile[5] == 32) {
            if (tile[5] == 32) {
                if (tile[7] != tile[1]) {
                    tile[7] += tile[7] > tile[1] ? -8 : 8;
                    tile[6] += tile[6] < tile[0] ? 5 : -5;
                } else {
                    tile[6] += tile[6] > tile[0] ? -8 : 8;
                }
            } else {
                if (tile[7] != tile[1]) {
                    tile[7] += 16;
                }
                if (tile[8] == 0 && tile[6] != tile[0]) {
                    tile[6] += tile[6] < tile[0] ? 8 : -8;
                }
            }
            // A falling tile settles once it reaches its home row. A rotating tile settles when
            // its slot 13 countdown runs out, which is tested every frame and passes on the fourth
            // frame after placeTile sets 3. Either way the drawn position then snaps to home.
            if (tile[7] >= tile[1] && tile[5] == 4 || tile[5] == 32 && tile[13]-- == 0) {
                if (tile[5] == 32) {
                    // A settled rotation allows the next move and requests a match scan.
                    canMove = true;
                    redrawRequested = true;
                } else {
                    // A landed falling tile releases the cells it had reserved, unless something
                    // else already claimed them.
                    if (tile[9] != -1 && tileFrames[tile[10]][tile[9]][5] == 8) {
                        tileFrames[tile[10]][tile[9]][5] = 1;
                    }
                    if (tile[11] != -1 && tileFrames[tile[12]][tile[11]][5] == 8) {
                        tileFrames[tile[12]][tile[11]][5] = 1;
                    }
                }
                // A moved cell with colour 255 becomes a hole again.
                if (tile[15] != 255) {
                    if (tile[5] == 4) {
                        tileMerged = true;
                    }
                    tile[5] = 2;
                } else {
                    tile[5] = 128;
                }
                tile[6] = tile[0];
                tile[7] = tile[1];
            } else {
                boardDirty = true;
            }
        }
        // Gravity: a resting tile above the last row looks at its two lower neighbours, column col
        // and col + side, where side is -1 on even rows and +1 on odd rows. Nothing falls while a
        // timed power-up runs.
        if (specialTimer == 0 && tile[5] == 2 && row <= boardMaxRow - 2) {
            if (col != boardMinCol && col != boardMaxCol - 1) {
                int side = (row & 1) == 0 ? -1 : 1;
                // Both empty: fall into column col and reserve the other. One empty: fall into it,
                // marked blocked when the other lower cell is neither held (slot 8) nor reserved.
                if (tileFrames[targetRow][col + side][5] == 1 && tileFrames[targetRow][col][5] == 1) {
                    targetCol = col;
                    found = true;
                    extraCol = col + side;
                    extraRow = targetRow;
                } else if (tileFrames[targetRow][col + side][5] == 1) {
                    targetCol = col + side;
                    found = true;
                    if (tileFrames[targetRow][col][8] != 1 && tileFrames[targetRow][col][5] != 8) {
                        blocked = true;
                    }
                } else if (tileFrames[targetRow][col][5] == 1) {
                    targetCol = col;
                    found = true;
                    if (tileFrames[targetRow][col + side][8] != 1 && tileFrames[targetRow][col + side][5] != 8) {
                        blocked = true;
                    }
                }
            } else {
                if ((row & 1) != 0 && col == boardMinCol) {
                    edgeDir = 1;
                } else if ((row & 1) == 0 && col == boardMaxCol - 1) {
                    edgeDir = -1;
                }
                if (tileFrames[targetRow][col][5] != 1 && tileFrames[targetRow][col][5] != 8) {
                    if (edgeDir != 0 && tileFrames[targetRow][col + edgeDir][5] == 1 || edgeDir < 0 && tileFrames[targetRow][col + edgeDir][5] == 8) {
                        targetCol = col + edgeDir;
                        found = true;
                    }
                } else {
                    targetCol = col;
                    found = true;
                    if (edgeDir != 0 && tileFrames[targetRow][col + edgeDir][5] == 1) {
                        extraCol = col + edgeDir;
                        extraRow = row + 1;
                    }
                }
            }
            if (found) {
                boolean reserve;
                // If the cell two rows down in the same column is also free and the move is not
                // blocked, the tile aims there directly and reserves the cell in between (state 8)
                // so nothing else falls into its path. Slot 8 then stops its sideways slide, and
                // slots 9..12 remember which cells to release on landing.
                if (row < boardMaxRow - 2 && (tileFrames[row + 2][col][5] == 1 || tileFrames[row + 2][col][5] == 8)) {
                    if (!blocked) {
                        holdCol = targetCol;
                        holdRow = targetRow;
                        targetCol = col;
                        targetRow++;
                    }
                    reserve = !blocked;
                } else {
                    reserve = false;
                }
                moveTile(col, row, targetCol, targetRow);
                int[] moved = tileFrames[targetRow][targetCol];
                if (reserve) {
                    tileFrames[holdRow][holdCol][5] = 8;
                    if (extraCol != -1) {
                        tileFrames[extraRow][extraCol][5] = 8;
                    }
                    moved[8] = 1;
                }
                moved[9] = holdCol;
                moved[10] = holdRow;
                moved[11] = extraCol;
                moved[12] = extraRow;
                boardDirty = true;
            }
        }
    }

    @Override
    protected void update() {
        // Either of two keys, or a pause request from the menu, pauses play unless a menu is
        // already shown.
        if (((stateManager.keysHeld & 0x40000) == 262144 || (stateManager.keysHeld & 0x8000) == 32768 || menu.pauseRequested) && !menu.visible) {
            handleAction(13, 0, 0, true);
            stateManager.keysHeld = 0;
            menu.pauseRequested = false;
            return;
        }
        if (menu.visible) {
            menu.update();
            return;
        }
        storage.updateEffects();
        int previousScore = score;
        // During the intro, win or lose animation that method owns the frame.
        if (updateAnimations()) {
            return;
        }
        tileMerged = false;
        boolean wasDirty = boardDirty;
        boardDirty = false;
        // Gravity runs from the bottom row up so lower cells empty first within the same frame;
        // the column order is randomised per row so falls do not always favour one side.
        for (int row = boardMaxRow - 1; row > boardMinRow - 1; row--) {
            if (stateManager.random(1000) > 500) {
                for (int col = boardMaxCol - 1; col >= boardMinCol; col--) {
                    advanceTile(col, row);
                }
            } else {
                for (int col = boardMinCol; col < boardMaxCol; col++) {
                    advanceTile(col, row);
                }
            }
        }
        // When the board has just come to rest, a match scan is requested.
        if (!boardDirty && wasDirty) {
            redrawRequested = true;
        }
        // Match scan: it runs only while no rotation is in progress.
        if (canMove && redrawRequested) {
            boolean matched = false;
            int combos = 0;
            int triggered = -1;
            boolean committed = moveCommitted;
            for (int row = boardMinRow; row < boardMaxRow; row++) {
                for (int col = boardMinCol; col < boardMaxCol; col++) {
                    if (tileFrames[row][col][5] == 2) {
                        int length = countMatches(col, row, 0);
                        if (length > 2) {
                            matched = true;
                            // Only the first match after a player move drives power-ups: matching
                            // the armed colour again fires it, a different colour disarms it, and
                            // otherwise a colour with stock is armed.
                            if (moveCommitted) {
                                moveCommitted = false;
                                int colour = tileFrames[row][col][15];
                                if (powerupTarget == colour && powerupCounts[powerupTarget][2] > 0) {
                                    triggered = powerupTarget;
                                    powerupTarget = -1;
                                } else if (powerupTarget != -1 && powerupTarget != colour) {
                                    powerupTarget = -1;
                                } else if (powerupCounts[colour][2] > 0) {
                                    powerupTarget = colour;
                                }
                            }
                            combos++;
                            // floodFill grows the match across connected lines into
                            // pathCoordsCopy. Every 4 extra ints (two cells) count as one more
                            // combo, and the whole set is then scored. Example: a 3-cell match (6
                            // ints) grown to 10 ints adds one combo.
                            System.arraycopy(pathCoords, 0, pathCoordsCopy, 0, length);
                            pathLength = length;
                            floodFill(0, length, 0);
                            if (pathLength > length) {
                                combos += (pathLength - length) / 4;
                            }
                            System.arraycopy(pathCoordsCopy, 0, pathCoords, 0, pathLength);
                            storage.addScore(applyPath(pathLength, false));
                        }
                    }
                }
            }
            if (matched) {
                if (combos != 0) {
                    matchCount++;
                    // A move-made match within 2 seconds of the previous one advances cycleIndex
                    // through 0, 1, 2; otherwise the chain restarts at 0. Mode 2 does not chain.
                    if (committed && gameMode != 2) {
                        if (chainTimer > 0) {
                            cycleIndex++;
                            if (cycleIndex == 3) {
                                cycleIndex = 0;
                            }
                            chainTimer = 2;
                        } else {
                            chainTimer = 2;
                            cycleIndex = 0;
                        }
                    }
                }
                // Two or more combos in one scan earn 25 each, and the effect index is 40 plus
                // min(combos - 2, 2). Example: 3 combos give 75 points and effect 41.
                if (combos >= 2) {
                    storage.addScore(25 * combos);
                    combos -= 2;
                    if (combos > 2) {
                        combos = 2;
                    }
                    storage.addEffect(3, 1, 0, 0, 0, 10, 1, 40 + combos, 0, 0);
                }
                // Stock is spent only when the power-up reports that it did something.
                if (triggered != -1 && activatePowerup(triggered)) {
                    powerupCounts[triggered][2]--;
                    options[6 + triggered][0]--;
                }
            }
            redrawRequested = false;
            moveCommitted = false;
        }
        boolean hasEmpty = false;
        boolean clearing = false;
        boolean flip = stateManager.random(1000) > 500;
        for (int row = boardMinRow; row < boardMaxRow; row++) {
            for (int col = boardMinCol; col < boardMaxCol; col++) {
                int[] tile = tileFrames[row][col];
                // Per-cell animation and the end of clearing.
                switch (tile[5]) {
                    case 1:
                    case 32:
                        hasEmpty = true;
                        break;

                    case 2:
                        if (tile[16] != 0) {
                            if (tile[16] == 1) {
                                tile[3] = sprites[tile[2]].nextFrame(tile[3], 1);
                                break;
                            }
                            tile[3] = sprites[36 + tile[16]].nextFrame(tile[3], 1);
                            break;
                        }
                        // Plain resting tiles play a sparkle: slot 4 counts down from 100 plus a
                        // random value, then the sparkle animation runs until its frame wraps to
                        // 0, when the sprite is reset to the tile's colour.
                        if (tile[4] == 0) {
                            tile[3] = sprites[49].nextFrame(tile[3], 1);
                            if (tile[3] == 0) {
                                tile[4] = stateManager.random(400) + 100;
                                tile[2] = 0 + tile[15];
                            }
                            break;
                        }
                        tile[4]--;
                        break;

                    case 16:
                        tile[3] = sprites[tile[2]].nextFrame(tile[3], 1);
                        clearing = true;
                        // Clearing cells wait out their delay in slot 13, then burst into effects
                        // and become empty.
                        if (--tile[13] <= 0) {
                            tile[3] = 0;
                            // Sparks drop as the effect pool fills: beyond 33 live effects there
                            // is one spark fewer per 8 more, and a result of 0 or -1 is raised to
                            // 1. Example: 50 effects give 3 - 3 = 0, raised to 1; 70 give -2 and
                            // no sparks.
                            int sparks = 3;
                            if (storage.effectCount > 100 / 3) {
                                sparks -= (storage.effectCount - 100 / 3) / 8 + 1;
                                if (sparks <= 0 && sparks >= -1) {
                                    sparks = 1;
                                }
                            }
                            int shards = 0;
                            // One shard per cell, or two when at least two sparks are allowed;
                            // colour-7 cells add one fixed shard and stop.
                            while (shards < (sparks <= 1 ? 1 : 2)) {
                                if (tileFrames[row][col][15] != 7) {
                                    int effect = 10 + (tileFrames[row][col][15] * 4 + stateManager.random(4));
                                    storage.addEffect(6, 64, col, row, 0, 0, 2, effect, 0, 0);
                                    shards++;
                                    continue;
                                }
                                storage.addEffect(6, 64, col, row, 0, 0, 2, 7, 0, 0);
                                break;
                            }
                            for (int i = 0; i < sparks; i++) {
                                int sprite = 94;
                                int variant = stateManager.random(1000) > 500 ? 0 : 1;
                                storage.addEffect(4 + variant, 0x20 | 0x40 | 4, col, row, 0, 0, 2, sprite | 0x50000, 15, 0);
                            }
                            storage.addEffect(1, 0x10 | 0x40, col, row, 0, 0, 1, flip ? 54 : 55, 0, 0);
                            tile[5] = 1;
                            boardDirty = true;
                        }
                        break;

                    case 512:
                        tile[5] = 2;
                        break;

                    default:
                        break;
                }
            }
        }
        // Empty cells trigger the spawning of new tiles at the top of their columns.
        if (hasEmpty) {
            resolveHints();
        }
        // Once more than 150 points have accumulated, a frame whose roll is above 950 rolls again:
        // above 150 × (2 - difficulty) tries to spawn a random power-up, and either a spawn or a
        // failed second roll resets the count.
        if (bonusPoints > 150 && stateManager.random(1000) > 950) {
            if (stateManager.random(1000) > 150 * (2 - difficulty)) {
                if (spawnPowerup(-1, -1, -1)) {
                    bonusPoints = 0;
                }
            } else {
                bonusPoints = 0;
            }
        }
        // No background layers left: the level is won once no cell is clearing and
        // storage.lastIndex is -1.
        if (tileCount == 0) {
            if (specialTimer-- == 10000) {
                int count = countTiles(5, 319, 513, -1, false);
                for (int i = 0; i < count; i += 2) {
                    tileFrames[pathCoords[i + 1]][pathCoords[i]][5] = 128;
                }
            }
            if (!clearing && storage.lastIndex == -1) {
                setMode(3);
            }
            return;
        }
        // Out of time or moves: a held time power-up (kind 7) is spent automatically; otherwise
        // the level is lost once the board is idle.
        if (timeLeft <= 0) {
            if (powerupCounts[7][2] > 0) {
                powerupCounts[7][2]--;
                activatePowerup(7);
            } else if (!clearing && canMove && !boardDirty) {
                setMode(2);
                return;
            }
        }
        processMovement(clearing);
        // When a timed power-up runs out and a kind 8 is held, it extends the timer by 200 frames.
        if (specialTimer != 0) {
            specialTimer--;
            if (specialTimer == 0 && powerupCounts[8][2] > 0) {
                activatePowerup(8);
            }
        }
        // animTime and tickTime schedule 100 ms and 1 s steps. When a step is due, the new
        // timestamp is now plus the elapsed time minus the period if the elapsed time is under
        // twice the period, else now minus the period. Example: 1200 ms elapsed gives tickTime =
        // now + 200.
        long now = System.currentTimeMillis();
        if (now - animTime >= 100L) {
            animTime = now + ((now - animTime < 200L ? now - animTime : 0L) - 100L);
        }
        if (now - tickTime >= 1000L) {
            tickTime = now + ((now - tickTime < 2000L ? now - tickTime : 0L) - 1000L);
            if (chainTimer > 0) {
                chainTimer--;
            }
            // The clock runs only in modes 1 and 2 and stops during a timed power-up; mode 0
            // spends its budget per move instead.
            if ((gameMode == 1 || gameMode == 2) && specialTimer == 0) {
                timeLeft--;
            }
            secondsElapsed++;
        }
        // Score gained this frame feeds the random power-up counter.
        if (score != previousScore) {
            bonusPoints += score - previousScore;
        }
    }

    // true when (px, py) lies inside the triangle (x1, y1), (x2, y2), (x3, y3)
    private boolean insideTriangle(int x1, int y1, int x2, int y2, int x3, int y3, int px, int py) {
        // Each side test is the sign of a 2D cross product; the point is inside when all three
        // signs agree. A zero cross product counts as the non-positive side.
        int side1 = (px - x1) * (y1 - y2) + (py - y1) * (x2 - x1) > 0 ? 1 : 0;
        int side2 = (px - x2) * (y2 - y3) + (py - y2) * (x3 - x2) > 0 ? 1 : 0;
        return side1 == side2 && side2 == ((px - x3) * (y3 - y1) + (py - y3) * (x1 - x3) > 0 ? 1 : 0);
    }

    private void processMovement(boolean clearing) {
        // moved is 1 for a vertical step and 2 for a horizontal one. The old cursor values are
        // kept so a rejected step can be undone.
        int moved = 0;
        int oldX = cursorX;
        int oldCol = cursorCol;
        int oldY = cursorY;
        int oldRow = cursorRow;
        int oldDir = cursorDir;
        int oldStep = cursorStep;
        // Control scheme from options[16][0]: 0 steers the cursor by touch relative to its centre,
        // and 2 picks cells by tapping. Keys work in every scheme.
        if (options[16][0] == 0) {
            boolean noCellHit = true;
            // A new touch is used only when no touch-driven movement is still pending.
            if (touchEvent != touchNone && dragDeltaX == 0 && dragDeltaY == 0) {
                int centerX = cursorX + (sprites[48].width >> 1);
                int centerY = cursorY + (sprites[48].height >> 1);
                if (touchEvent == touchTap) {
                    // The four large triangles around the cursor centre split the screen into up,
                    // down, right and left cones; a tap moves one step toward the cone it lands
                    // in.
                    if (insideTriangle(centerX, centerY, centerX + 1000, centerY - 1000, centerX - 1000, centerY - 1000, touchX, touchY)) {
                        dragDeltaY = -1;
                    } else if (insideTriangle(centerX, centerY, centerX + 1000, centerY + 1000, centerX - 1000, centerY + 1000, touchX, touchY)) {
                        dragDeltaY = 1;
                    } else if (insideTriangle(centerX, centerY, centerX + 1000, centerY - 1000, centerX + 1000, centerY + 1000, touchX, touchY)) {
                        dragDeltaX = 1;
                    } else if (insideTriangle(centerX, centerY, centerX - 1000, centerY - 1000, centerX - 1000, centerY + 1000, touchX, touchY)) {
                        dragDeltaX = -1;
                    }
                } else if (touchEvent == touchPress || touchEvent == touchRelease) {
                    // A press or release on a cell sets a multi-frame movement toward it: twice
                    // the column difference horizontally, since each frame moves half a cell, and
                    // the row difference vertically, adjusted for row parity and the current
                    // triangle orientation.
                    if (touchX >= screenX && touchX <= rightEdge && touchY >= screenY && touchY <= bottomEdge) {
                        for (int row = 0; row < 9; row++) {
                            int col = 0;
                            while (col < 9) {
                                int[] tile = tileFrames[row][col];
                                int left = tile[6];
                                int top = tile[7];
                                if (touchX < left || touchX > left + 38 || touchY < top || touchY > top + 32) {
                                    col++;
                                    continue;
                                }
                                if (row == cursorRow) {
                                    dragDeltaX = (col - cursorCol) * 2;
                                    if (col > cursorCol && dragDeltaX != 2 && cursorStep == -1) {
                                        dragDeltaX -= 2;
                                    }
                                    noCellHit = false;
                                } else if (row - 1 == cursorRow) {
                                    dragDeltaX = (col - cursorCol) * 2;
                                    if (col < cursorCol && dragDeltaX != 2 && cursorStep == 1) {
                                        dragDeltaX += 2;
                                    }
                                    noCellHit = false;
                                } else if (col >= cursorCol && col <= cursorCol + 1) {
                                    dragDeltaY = row - cursorRow;
                                    if (row > cursorRow && dragDeltaY > 1) {
                                        dragDeltaY--;
                                    }
                                    noCellHit = false;
                                }
                                break;
                            }
                            if (!noCellHit) {
                                break;
                            }
                        }
                    }
                    // A press outside any cell moves in the cone's direction for 9 rows or 18
                    // half-cells, cut short when a step is refused at the edge.
                    if (noCellHit) {
                        if (insideTriangle(centerX, centerY, centerX + 1000, centerY - 1000, centerX - 1000, centerY - 1000, touchX, touchY)) {
                            dragDeltaY = -9;
                        } else if (insideTriangle(centerX, centerY, centerX + 1000, centerY + 1000, centerX - 1000, centerY + 1000, touchX, touchY)) {
                            dragDeltaY = 9;
                        } else if (insideTriangle(centerX, centerY, centerX + 1000, centerY - 1000, centerX + 1000, centerY + 1000, touchX, touchY)) {
                            dragDeltaX = 18;
                        } else if (insideTriangle(centerX, centerY, centerX - 1000, centerY - 1000, centerX - 1000, centerY + 1000, touchX, touchY)) {
                            dragDeltaX = -18;
                        }
                    }
                }
                // The touch is consumed by resetting it to the sentinel values.
                touchX = -999999;
                touchY = -999999;
                touchEvent = touchNone;
                touchTime = -999999L;
            }
        } else if (options[16][0] == 2 && touchEvent == touchTap) {
            boolean handled = false;
            for (int row = boardMinRow; row < boardMaxRow; row++) {
                for (int col = boardMinCol; col < boardMaxCol; col++) {
                    if ((tileFrames[row][col][5] & 0x188) == 0) {
                        int left = col * 38 + screenX + (row % 2 != 0 ? 19 : 0);
                        int top = row * 32 + screenY - 0;
                        if (touchX > left && touchX < left + 38 && touchY > top && touchY < top + 32) {
                            if (selectionStage == 0) {
                                selCols[selFirst] = col;
                                selRows[selFirst] = row;
                                selectionStage = 1;
                                handled = true;
                                break;
                            }
                            if (selectionStage == 1) {
                                // A second tap that is not a neighbour of the first cell makes it
                                // the new first cell.
                                int[] neighbors = (selRows[selFirst] & 1) == 1 ? neighborsOdd : neighborsEven;
                                int n = 0;
                                while (n < neighbors.length) {
                                    int nCol = selCols[selFirst] + neighbors[n];
                                    int nRow = selRows[selFirst] + neighbors[n + 1];
                                    if (nCol < boardMinCol || nCol >= boardMaxCol || nRow < boardMinRow || nRow >= boardMaxRow || (tileFrames[row][col][5] & 0x188) != 0
                                            || row != nRow || col != nCol) {
                                        n += 3;
                                        continue;
                                    }
                                    selCols[selSecond] = nCol;
                                    selRows[selSecond] = nRow;
                                    selectionStage = 2;
                                    handled = true;
                                    break;
                                }
                                if (!handled) {
                                    selCols[selFirst] = col;
                                    selRows[selFirst] = row;
                                    handled = true;
                                    break;
                                }
                                handled = false;
                                // Work out the two cells adjacent to both picked cells. A
                                // candidate off the board or not pickable is set to -1, and with
                                // none left the selection restarts.
                                int minCol = selCols[selFirst] <= selCols[selSecond] ? selCols[selFirst] : selCols[selSecond];
                                int minRow = selRows[selFirst] <= selRows[selSecond] ? selRows[selFirst] : selRows[selSecond];
                                if (selRows[selFirst] == selRows[selSecond]) {
                                    selRows[selThird] = minRow - 1;
                                    selCols[selThird] = minRow % 2 == 0 ? minCol : minCol + 1;
                                    selRows[selFourth] = minRow + 1;
                                    selCols[selFourth] = minRow % 2 == 0 ? minCol : minCol + 1;
                                } else if (selCols[selFirst] == selCols[selSecond]) {
                                    selRows[selThird] = minRow;
                                    selCols[selThird] = minRow % 2 == 0 ? minCol + 1 : minCol - 1;
                                    selRows[selFourth] = minRow + 1;
                                    selCols[selFourth] = minRow % 2 == 0 ? minCol - 1 : minCol + 1;
                                } else {
                                    selRows[selThird] = minRow;
                                    selCols[selThird] = minRow % 2 == 0 ? minCol : minCol + 1;
                                    selRows[selFourth] = minRow + 1;
                                    selCols[selFourth] = minRow % 2 == 0 ? minCol + 1 : minCol;
                                }
                                if (selCols[selThird] >= boardMinCol && selCols[selThird] < boardMaxCol && selRows[selThird] >= boardMinRow && selRows[selThird] < boardMaxRow
                                        && (tileFrames[selRows[selThird]][selCols[selThird]][5] & 0x188) == 0) {
                                    handled = true;
                                } else {
                                    selCols[selThird] = -1;
                                    selRows[selThird] = -1;
                                }
                                if (selCols[selFourth] >= boardMinCol && selCols[selFourth] < boardMaxCol && selRows[selFourth] >= boardMinRow && selRows[selFourth] < boardMaxRow
                                        && (tileFrames[selRows[selFourth]][selCols[selFourth]][5] & 0x188) == 0) {
                                    handled = true;
                                } else {
                                    selCols[selFourth] = -1;
                                    selRows[selFourth] = -1;
                                }
                                if (!handled) {
                                    selectionStage = 0;
                                }
                                break;
                            }
                            if (selectionStage == 2) {
                                // Tapping a candidate turns the three cells into the cursor cell,
                                // orientation and rotation direction that slideColumn expects;
                                // tapping anywhere else starts a new selection from that cell.
                                if (row == selRows[selThird] && col == selCols[selThird] || row == selRows[selFourth] && col == selCols[selFourth]) {
                                    handled = true;
                                    int pickCol = selCols[selThird];
                                    int pickRow = selRows[selThird];
                                    if (row == selRows[selFourth] && col == selCols[selFourth]) {
                                        pickCol = selCols[selFourth];
                                        pickRow = selRows[selFourth];
                                        selCols[selThird] = selCols[selFourth];
                                        selRows[selThird] = selRows[selFourth];
                                    }
                                    int direction;
                                    if (selRows[selFirst] == selRows[selSecond]) {
                                        int leftCol = selCols[selFirst] <= selCols[selSecond] ? selCols[selFirst] : selCols[selSecond];
                                        int leftRow = selCols[selFirst] <= selCols[selSecond] ? selRows[selFirst] : selRows[selSecond];
                                        cursorCol = leftRow < pickRow ? leftCol : pickCol;
                                        cursorRow = leftRow < pickRow ? leftRow : pickRow;
                                        cursorStep = leftRow < pickRow ? -1 : 1;
                                        direction = selRows[selFirst] < pickRow ? selCols[selFirst] > selCols[selSecond] ? -1 : 1 : selCols[selFirst] > selCols[selSecond] ? 1 : -1;
                                    } else if (selRows[selFirst] == selRows[selThird]) {
                                        int leftCol = selCols[selFirst] <= pickCol ? selCols[selFirst] : pickCol;
                                        int leftRow = selCols[selFirst] <= pickRow ? selRows[selFirst] : pickRow;
                                        int otherCol = selCols[selSecond];
                                        int otherRow = selRows[selSecond];
                                        cursorCol = leftRow < otherRow ? leftCol : otherCol;
                                        cursorRow = leftRow < otherRow ? leftRow : otherRow;
                                        cursorStep = leftRow < otherRow ? -1 : 1;
                                        direction = selRows[selFirst] < otherRow ? selCols[selFirst] > selCols[selThird] ? 1 : -1 : selCols[selFirst] > selCols[selThird] ? -1 : 1;
                                    } else if (selRows[selSecond] == selRows[selThird]) {
                                        int leftCol = selCols[selSecond] <= pickCol ? selCols[selSecond] : pickCol;
                                        int leftRow = selCols[selSecond] <= pickRow ? selRows[selSecond] : pickRow;
                                        int otherCol = selCols[selFirst];
                                        int otherRow = selRows[selFirst];
                                        cursorCol = leftRow < otherRow ? leftCol : otherCol;
                                        cursorRow = leftRow < otherRow ? leftRow : otherRow;
                                        cursorStep = leftRow < otherRow ? -1 : 1;
                                        direction = selRows[selFirst] < leftRow ? selCols[selSecond] > selCols[selThird] ? 1 : -1 : selCols[selSecond] > selCols[selThird] ? -1 : 1;
                                    } else {
                                        int minPairCol = selCols[selFirst] <= selCols[selSecond] ? selCols[selFirst] : selCols[selSecond];
                                        int minPairRow = selRows[selFirst] <= selRows[selSecond] ? selRows[selFirst] : selRows[selSecond];
                                        int maxPairCol = selCols[selFirst] > selCols[selSecond] ? selCols[selFirst] : selCols[selSecond];
                                        int maxPairRow = selRows[selFirst] > selRows[selSecond] ? selRows[selFirst] : selRows[selSecond];
                                        if (minPairRow != maxPairRow) {
                                            pickRow = maxPairRow;
                                            if (maxPairCol < minPairCol) {
                                                pickRow = minPairRow;
                                                minPairCol = maxPairCol;
                                                minPairRow = maxPairRow;
                                            }
                                        }
                                        cursorCol = minPairCol;
                                        cursorRow = minPairRow < pickRow ? minPairRow : pickRow;
                                        cursorStep = minPairRow < pickRow ? -1 : 1;
                                        direction = minPairRow < pickRow ? selCols[selFirst] > selCols[selSecond] ? -1 : 1 : selCols[selFirst] > selCols[selSecond] ? 1 : -1;
                                    }
                                    // A successful rotation blocks input until it settles, and in
                                    // mode 0 costs one move unless a timed power-up runs.
                                    if (slideColumn(cursorStep, direction, cursorCol, cursorRow)) {
                                        canMove = false;
                                        moveCommitted = true;
                                        if (gameMode == 0 && specialTimer == 0) {
                                            timeLeft--;
                                        }
                                    }
                                    selectionStage = 0;
                                }
                                if (!handled) {
                                    selCols[selFirst] = col;
                                    selRows[selFirst] = row;
                                    selectionStage = 1;
                                    handled = true;
                                }
                            }
                            break;
                        }
                    }
                }
            }
            touchX = -999999;
            touchY = -999999;
            touchEvent = touchNone;
            touchTime = -999999L;
            if (!handled) {
                selectionStage = 0;
            }
        }
        // Movement from touch or keys, one step per frame, tested in the order up, down, left,
        // right. Vertical steps change the row by one and the y position by 32 px; horizontal
        // steps shift 19 px and change the column only every second step.
        if (dragDeltaY < 0 || (stateManager.keysHeld & 1) == 1 || (stateManager.keysHeld & 0x40) == 64) {
            if (cursorRow - 1 >= 0) {
                cursorY -= 32;
                moved = 1;
                cursorRow--;
            }
        } else if (dragDeltaY > 0 || (stateManager.keysHeld & 2) == 2 || (stateManager.keysHeld & 0x1000) == 4096) {
            // tileFrames.length - 2 keeps the cursor off the last row, because every triangle
            // reaches one row below the cursor cell.
            if (cursorRow + 1 <= tileFrames.length - 2) {
                moved = 1;
                cursorY += 32;
                cursorRow++;
            }
        } else if (dragDeltaX < 0 || (stateManager.keysHeld & 4) == 4 || (stateManager.keysHeld & 0x100) == 256) {
            if (cursorCol - 1 >= 0 || cursorCol >= 0 && cursorStep < 0 && cursorRow % 2 != 0) {
                moved = 2;
                cursorX -= 19;
                if (cursorStep > 0 && cursorCol - 1 >= 0) {
                    cursorCol--;
                }
            }
        } else if (dragDeltaX > 0 || (stateManager.keysHeld & 8) == 8 || (stateManager.keysHeld & 0x400) == 1024) {
            if (cursorCol + 1 <= tileFrames[0].length - 1
                    && (cursorCol != tileFrames[0].length - 2 || cursorRow % 2 == 0 || cursorStep >= 0)) {
                moved = 2;
                cursorX += 19;
                if (cursorStep < 0 && cursorCol + 1 <= tileFrames[0].length - 1) {
                    cursorCol++;
                }
            }
        }
        // Pending touch steps move one toward zero each frame.
        if (dragDeltaX != 0) {
            if (dragDeltaX > 0) {
                dragDeltaX--;
            } else {
                dragDeltaX++;
            }
        }
        if (dragDeltaY != 0) {
            if (dragDeltaY > 0) {
                dragDeltaY--;
            } else {
                dragDeltaY++;
            }
        }
        // After a vertical step the column is corrected for the new row's parity. Every step flips
        // cursorDir and the sign of cursorStep, and a position whose triangle canMoveCheck rejects
        // is undone along with any pending touch steps.
        if (moved != 0) {
            if (moved == 1) {
                if (cursorRow % 2 != 0 && cursorStep > 0) {
                    cursorCol--;
                }
                if (cursorRow % 2 == 0 && cursorStep < 0) {
                    cursorCol++;
                }
            }
            cursorDir = cursorStep < 0 ? 0 : 1;
            cursorStep = cursorStep > 0 ? -Math.abs(cursorStep) : Math.abs(cursorStep);
            if (!canMoveCheck(cursorStep, cursorCol, cursorRow, false)) {
                cursorX = oldX;
                cursorCol = oldCol;
                cursorY = oldY;
                cursorRow = oldRow;
                cursorDir = oldDir;
                cursorStep = oldStep;
                dragDeltaX = 0;
                dragDeltaY = 0;
            }
        }
        // When the board is still, a cascade of two or more scans earns 15 per scan, with effect
        // 43 plus min(count - 2, 2), and the counter resets. Example: 3 scans give 45 points and
        // effect 44.
        if (!boardDirty && !clearing) {
            if (matchCount >= 2) {
                storage.addScore(15 * matchCount);
                matchCount -= 2;
                if (matchCount > 2) {
                    matchCount = 2;
                }
                storage.addEffect(3, 1, 0, 0, 0, 12, 1, 43 + matchCount, 0, 0);
            }
            matchCount = 0;
            // A rotation comes from a key or from a drag of more than 19 px from a press on one
            // side of the cursor centre. The first group of tests is false for one set of
            // press-side and drag-direction pairs, for example a press below the centre dragged
            // down, which rotates with direction -1. The second group catches the opposite drags
            // for direction +1. With no request the method returns here.
            int centerX = cursorX + (sprites[47].width >> 1);
            int centerY = cursorY + (sprites[47].height >> 1);
            if (options[16][0] != 0 || (pressY <= centerY || dragDy == 0 || dragDy <= 0 || Math.abs(dragDy) <= 19)
                    && (pressY >= centerY || dragDy == 0 || dragDy >= 0 || Math.abs(dragDy) <= 19)
                    && (pressX >= centerX || dragDx == 0 || dragDx <= 0 || Math.abs(dragDx) <= 19)
                    && (pressX <= centerX || dragDx == 0 || dragDx >= 0 || Math.abs(dragDx) <= 19)) {
                if ((stateManager.keysHeld & 0x20) != 32) {
                    if (options[16][0] != 0 || (pressY <= centerY || dragDy == 0 || dragDy >= 0 || Math.abs(dragDy) <= 19)
                            && (pressY >= centerY || dragDy == 0 || dragDy <= 0 || Math.abs(dragDy) <= 19)
                            && (pressX >= centerX || dragDx == 0 || dragDx >= 0 || Math.abs(dragDx) <= 19)
                            && (pressX <= centerX || dragDx == 0 || dragDx <= 0 || Math.abs(dragDx) <= 19)) {
                        if ((stateManager.keysHeld & 0x80) != 128) {
                            return;
                        }
                    }
                    if (slideColumn(cursorStep, 1, cursorCol, cursorRow)) {
                        canMove = false;
                        moveCommitted = true;
                        if (gameMode == 0 && specialTimer == 0) {
                            timeLeft--;
                        }
                    }
                    // Drag state is cleared after any rotation attempt, so one gesture triggers at
                    // most one rotation.
                    dragOriginX = -999999;
                    dragDy = 0;
                    dragOriginY = -999999;
                    dragDx = 0;
                    touchTime = 0L;
                    return;
                }
            }
            if (slideColumn(cursorStep, -1, cursorCol, cursorRow)) {
                canMove = false;
                moveCommitted = true;
                if (gameMode == 0 && specialTimer == 0) {
                    timeLeft--;
                }
            }
            dragOriginX = -999999;
            dragDy = 0;
            dragOriginY = -999999;
            dragDx = 0;
            touchTime = 0L;
        }
    }

    private void setMode(int mode) {
        this.stateId = mode;
        switch (mode) {
            // Mode 1 starts play (stored as 0) and restarts both timers from now, so the intro
            // adds no seconds.
            case 1:
                this.stateId = 0;
                tickTime = System.currentTimeMillis();
                animTime = System.currentTimeMillis();
                break;

            // Mode 2, lost: phaseCounter 30 makes updateAnimations schedule the dissolve on its
            // next frame.
            case 2:
                phaseCounter = 30;
                storage.addEffect(1, 1 | 0x20, stateWidth >> 1, stateHeight >> 1, 0, 0, 1, 38, phaseCounter * 2, 0);
                break;

            // Mode 3, won: the remaining budget becomes parScore for the stars, and the banner is
            // skipped on the last level.
            case 3:
                if (level < 49) {
                    storage.addEffect(1, 1 | 0x20, stateWidth >> 1, stateHeight >> 1, 0, 0, 1, 39, 360, 0);
                }
                phaseCounter = 10;
                parScore = timeLeft;
                break;

            // Mode 4, intro: random(1499) / 500 sets the vertical bits, and 4 shifted by
            // random(1999) / 500 gives 4, 8, 16, or 32 which the mask removes. With no bit set, 17
            // is used.
            case 4:
                moveMask = stateManager.random(1499) / 500;
                moveMask |= 4 << stateManager.random(1999) / 500 & 0x1f;
                if (moveMask == 0) {
                    moveMask = 17;
                }
                // Tiles start off-screen on the chosen axes before the intro moves them in.
                for (int row = boardMinRow; row < boardMaxRow; row++) {
                    for (int col = boardMinCol; col < boardMaxCol; col++) {
                        if ((moveMask & 3) != 0) {
                            tileFrames[row][col][7] = -32;
                        }
                        if ((moveMask & 0x1c) != 0) {
                            tileFrames[row][col][6] = -38;
                        }
                    }
                }
                phaseCounter = 0;
                break;

            default:
                break;
        }
    }

    /**
     * Returns true while a phase animation owns the frame and false during normal play.
     */
    private boolean updateAnimations() {
        if (stateId != 4 && stateId != 3) {
            // Lose phase: on its first frame every tile gets a dissolve effect in one of three
            // sweep orders, with delay equal to a row or column index. While 81 or more effects
            // are live the counter is held at 30 and the schedule retries next frame.
            if (stateId == 2) {
                if (phaseCounter >= 30) {
                    if (storage.effectCount < 81) {
                        int targetCol = 0;
                        int targetRow = 0;
                        int delay = 0;
                        int pattern = stateManager.random(1000) / 333;
                        for (int col = boardMinCol; col < boardMaxCol; col++) {
                            for (int row = boardMinRow; row < boardMaxRow; row++) {
                                switch (pattern) {
                                    case 0:
                                        targetCol = row % 2 == 0 ? col : boardMaxCol - 1 - (col - boardMinCol);
                                        targetRow = row;
                                        delay = col;
                                        break;

                                    case 1:
                                        targetCol = col;
                                        targetRow = col % 2 == 0 ? row : boardMaxRow - 1 - (row - boardMinRow);
                                        delay = row;
                                        break;

                                    case 2:
                                        if (row - boardMinRow > col - boardMinCol) {
                                            delay = row;
                                        } else {
                                            delay = col;
                                        }
                                        targetCol = col;
                                        targetRow = row;
                                        break;

                                    default:
                                        break;
                                }
                                if ((tileFrames[targetRow][targetCol][5] & 0x81) == 0) {
                                    tileFrames[targetRow][targetCol][13] = delay;
                                    storage.addEffect(1, 0x10 | 0x40, targetCol, targetRow, 0, 0, 1, row % 2 == 0 ? 55 : 54, 0, delay);
                                }
                            }
                        }
                    } else {
                        phaseCounter++;
                    }
                }
                // The counter then counts down from 29; once below -25, action 26 takes a life.
                // Each tile empties when its own delay in slot 13 runs out.
                if (phaseCounter-- < -25) {
                    handleAction(26, 0, 0, false);
                }
                for (int col = boardMinCol; col < boardMaxCol; col++) {
                    for (int row = boardMinRow; row < boardMaxRow; row++) {
                        if ((tileFrames[row][col][5] & 0x81) == 0 && tileFrames[row][col][13]-- < 0) {
                            tileFrames[row][col][5] = 1;
                        }
                    }
                }
                return true;
            }
            return false;
        }
        // Intro and win: phaseCounter steps by 12 through 0..144, which is 13 frames, indexing the
        // sine table. Offsets are the table value times 8 rows (intro) or 10 rows (win) of cell
        // size in pixels, over 99. The win phase enlarges them by 17/10 and moves tiles away from
        // home, while the intro brings them in from off-screen.
        if (phaseCounter <= 144) {
            byte wave = sineTable[phaseCounter % 628];
            int offsetY = wave * (32 * (9 - (stateId == 4 ? 1 : -1))) / 99;
            int offsetX = wave * (38 * (9 - (stateId == 4 ? 1 : -1))) / 99;
            if (stateId == 3) {
                offsetX = offsetX / 10 * 17;
                offsetY = offsetY / 10 * 17;
            }
            for (int row = boardMinRow; row < boardMaxRow; row++) {
                for (int col = boardMinCol; col < 9; col++) {
                    if ((moveMask & 1) == 1) {
                        if (stateId == 4) {
                            tileFrames[row][col][7] = offsetY - (8 - row) * 32 + screenY;
                        } else {
                            tileFrames[row][col][7] = tileFrames[row][col][1] + offsetY;
                        }
                    } else if ((moveMask & 2) == 2) {
                        if (stateId == 4) {
                            tileFrames[row][col][7] = 256 + screenY - offsetY + row * 32;
                        } else {
                            tileFrames[row][col][7] = tileFrames[row][col][1] - offsetY;
                        }
                    }
                    if ((moveMask & 4) != 4 && ((row & 1) != 1 || (moveMask & 0x10) != 16)) {
                        if ((moveMask & 8) == 8 || (row & 1) != 1 && (moveMask & 0x10) == 16) {
                            if (stateId == 4) {
                                tileFrames[row][col][6] = offsetX - (8 - col) * 38 + screenX + ((row & 1) == 1 ? 19 : 0);
                            } else {
                                tileFrames[row][col][6] = tileFrames[row][col][0] - offsetX;
                            }
                        }
                    } else if (stateId == 4) {
                        tileFrames[row][col][6] = 304 + screenX - offsetX + col * 38 + ((row & 1) == 1 ? 19 : 0);
                    } else {
                        tileFrames[row][col][6] = tileFrames[row][col][0] - offsetX;
                    }
                }
            }
            phaseCounter += 12;
        } else if (stateId == 4) {
            setMode(1);
        } else if (phaseCounter++ > 180 || touchEvent == touchTap || level + 1 == 50) {
            handleAction(28, 0, 0, false);
            touchX = -999999;
            touchY = -999999;
            touchEvent = touchNone;
            touchTime = -999999L;
            soundController.stop(false);
        }
        return true;
    }

    /**
     * Places power-up kind requested (or a random kind when it is -1) on the cell given, or on
     * random cells when either coordinate is -1, checking up to 51 times; returns false when no
     * suitable cell was found.
     */
    private boolean spawnPowerup(int startCol, int startRow, int requested) {
        int col = startCol;
        int row = startRow;
        boolean searching = true;
        int attempts = 50;
        int kind;
        if (requested == -1) {
            // Random kinds: rolls below 700 give kind 7 or 8, below 900 a wildcard (1), below 980
            // kinds 4, 5 or 6 in the ratio 2:1:1, and the rest kind 2.
            int roll = stateManager.random(1000);
            if (roll < 700) {
                kind = stateManager.random(1000) > 500 ? 7 : 8;
            } else if (roll < 900) {
                kind = 1;
            } else if (roll < 980) {
                int pick = stateManager.random(1000);
                if (pick < 500) {
                    kind = 4;
                } else if (pick < 750) {
                    kind = 5;
                } else {
                    kind = 6;
                }
            } else {
                kind = 2;
            }
            if (kind == 0) {
                return false;
            }
        } else {
            kind = requested;
        }
        boolean randomPosition = false;
        if (col == -1 || row == -1) {
            randomPosition = true;
        }
        while (searching) {
            if (randomPosition) {
                col = stateManager.random(9);
            }
            if (randomPosition) {
                row = stateManager.random(9);
            }
            // A target must be resting, matchable (not colour 7) and free of power-ups. A wildcard
            // is also refused where any of the seven colours would complete a match there, and the
            // cell's colour is restored after the test.
            if (tileFrames[row][col][15] != 7 && tileFrames[row][col][5] == 2 && tileFrames[row][col][16] == 0) {
                searching = false;
                if (kind == 1) {
                    int colour = tileFrames[row][col][15];
                    for (int c = 0; c < 7; c++) {
                        tileFrames[row][col][15] = c;
                        if (countMatches(col, row, 0) > 2) {
                            searching = true;
                            break;
                        }
                    }
                    tileFrames[row][col][15] = colour;
                }
            }
            if (attempts-- == 0) {
                return false;
            }
        }
        // The wildcard takes sprite 9; other kinds keep the tile sprite and get an overlay when
        // drawn.
        tileFrames[row][col][16] = kind;
        if (kind == 1) {
            tileFrames[row][col][2] = 9;
        }
        tileFrames[row][col][3] = 0;
        return true;
    }

    /**
     * Grows the match in pathCoordsCopy[0..pathLength) by running countMatches again from each
     * cell added in the last round and appending cells not yet listed, until a round adds nothing.
     * pathCoords is overwritten as scratch, with duplicates marked -1.
     */
    private void floodFill(int from, int to, int mode) {
        int previous;
        do {
            previous = pathLength;
            for (int i = from; i < to; i += 2) {
                int length = countMatches(pathCoordsCopy[i], pathCoordsCopy[i + 1], mode);
                for (int j = 0; j < pathLength; j += 2) {
                    // k starts at 2 because the first pair of each result is the tested cell
                    // itself.
                    for (int k = 2; k < length; k += 2) {
                        if (pathCoordsCopy[j] == pathCoords[k] && pathCoordsCopy[j + 1] == pathCoords[k + 1]) {
                            pathCoords[k] = -1;
                        }
                    }
                }
                for (int k = 2; k < length; k += 2) {
                    if (pathCoords[k] != -1) {
                        pathCoordsCopy[pathLength++] = pathCoords[k];
                        pathCoordsCopy[pathLength++] = pathCoords[k + 1];
                    }
                }
            }
            to = pathLength;
            from = previous;
        } while (previous != pathLength);
    }

    /**
     * Refills empty cells. In each column the topmost empty cell gets a new falling tile if it is
     * on the top row, or if one of its upper neighbours is a hole away from the board edge and the
     * other is not empty. Nothing spawns during a timed power-up.
     */
    private void resolveHints() {
        if (specialTimer != 0) {
            return;
        }
        for (int col = boardMinCol; col < boardMaxCol; col++) {
            int spawnRow = -1;
            int row = boardMinRow;
            while (row < boardMaxRow) {
                int leftCol = row % 2 == 0 ? col - 1 : col;
                int rightCol = row % 2 == 0 ? col : col + 1;
                if (leftCol < boardMinCol) {
                    leftCol = boardMinCol;
                }
                if (rightCol == boardMaxCol) {
                    rightCol = boardMaxCol - 1;
                }
                if (tileFrames[row][col][5] != 1) {
                    row++;
                    continue;
                }
                if (row == boardMinRow || row > boardMinRow && (tileFrames[row - 1][leftCol][5] == 128 && tileFrames[row - 1][rightCol][5] != 1 && leftCol != boardMinCol
                        || tileFrames[row - 1][leftCol][5] != 1 && tileFrames[row - 1][rightCol][5] == 128 && rightCol != boardMaxCol - 1)) {
                    spawnRow = row;
                }
                break;
            }
            if (spawnRow >= 0 && tileFrames[spawnRow][col][5] == 1) {
                boolean placed = false;
                int attempts = 0;
                while (!placed) {
                    // Up to 31 random colours are tried for one that touches no same-coloured line
                    // (spawn-mode countMatches returns 2). After level 10, each try may instead
                    // place an unmatchable colour-7 tile (code 8), more often at higher levels and
                    // less often at higher difficulty. Example: level 30 at difficulty 1 places it
                    // on rolls above 967.
                    if (attempts++ <= 30 && (level <= 10 || stateManager.random(1000) <= 970 + (difficulty - 1) * 15 - level / 10)) {
                        initTile(col, spawnRow, 9);
                        if (countMatches(col, spawnRow, 1) == 2) {
                            // The new tile starts one row (32 px) above its cell and falls in.
                            tileFrames[spawnRow][col][5] = 4;
                            tileFrames[spawnRow][col][7] -= 32;
                            placed = true;
                        }
                        continue;
                    }
                    initTile(col, spawnRow, 8);
                    placed = true;
                }
            }
        }
        redrawRequested = true;
    }

    /**
     * Starts clearing the cells listed in pathCoords[0..length) and returns their points. chained
     * is true when called from a power-up blast: delays are then left to the caller, no score
     * label is shown, and power-ups hit are only removed.
     */
    private int applyPath(int length, boolean chained) {
        boolean hasPowerups = false;
        int powerupCount = 0;
        boolean hasLocked = false;
        int lockedCount = 0;
        // Delays are taken in list order, or half the time in reverse order.
        int order = stateManager.random(1000) > 500 ? 0 : 1;
        int points = 0;
        int minX = this.stateWidth;
        int maxX = 0;
        int minY = this.stateHeight;
        int maxY = 0;
        for (int i = 0; i < length; i += 2) {
            int col = pathCoords[i];
            int row = pathCoords[i + 1];
            int delay = order == 0 ? pathCosts[i >> 1] : pathCosts[(length - 2 >> 1) - (i >> 1)];
            // Locked cells are not cleared here but unlocked after the loop; bonusBuf holds up to
            // 29 of them.
            if (tileFrames[row][col][5] == 256) {
                hasLocked = true;
                if (lockedCount + 3 < bonusBuf.length) {
                    bonusBuf[lockedCount++] = col;
                    bonusBuf[lockedCount++] = row;
                    bonusBuf[lockedCount++] = delay;
                }
            } else {
                tileFrames[row][col][2] = 0 + tileFrames[row][col][15];
                tileFrames[row][col][3] = 0;
                if (!chained) {
                    tileFrames[row][col][13] = delay;
                }
                // Cells already clearing give no points and do not widen the label area.
                if (tileFrames[row][col][5] != 16) {
                    if (tileFrames[row][col][6] < minX) {
                        minX = tileFrames[row][col][6];
                    }
                    if (tileFrames[row][col][6] > maxX) {
                        maxX = tileFrames[row][col][6];
                    }
                    if (tileFrames[row][col][7] < minY) {
                        minY = tileFrames[row][col][7];
                    }
                    if (tileFrames[row][col][7] > maxY) {
                        maxY = tileFrames[row][col][7];
                    }
                    // Cells with background layers score double when slot 17 is exactly 1 and
                    // quadruple otherwise, and lose half their layers (1, 2, 4 become 0, 1, 2).
                    // The last layer also removes one from tileCount and adds 2. Example: three
                    // fully drawn single-layer cells score 3 × (2 + 2) = 12.
                    int multiplier = 1;
                    if ((tileFrames[row][col][17] & 7) != 0) {
                        multiplier *= tileFrames[row][col][17] == 1 ? 2 : 4;
                        int layers = tileFrames[row][col][17] & 7;
                        storage.addEffect(6, 0x40 | 4, col, row, 0, 0, 2, 0x32 | (layers == 1 ? 1 : 2) << 16 & ~0xffff, 0, 0);
                        int remaining = layers >> 1;
                        tileFrames[row][col][17] &= ~7;
                        tileFrames[row][col][17] |= remaining;
                        if ((tileFrames[row][col][17] & 7) == 0) {
                            tileCount--;
                            points += 2;
                        }
                        tileFrames[row][col][17] |= 0x80;
                    }
                    points += 1 * multiplier;
                }
                tileFrames[row][col][5] = 16;
                // Power-up cells are saved for scoring after the loop, up to 29; past that the
                // power-up is dropped.
                if (tileFrames[row][col][16] != 0) {
                    if (!chained) {
                        hasPowerups = true;
                        if (powerupCount + 2 < pendingLayerBuf.length) {
                            pendingLayerBuf[powerupCount++] = col;
                            pendingLayerBuf[powerupCount++] = row;
                        } else {
                            tileFrames[row][col][16] = 0;
                        }
                        if (tileFrames[row][col][16] != 1) {
                            storage.addEffect(2, 4 | 0x40, col, row, 1, 5, 1, 36 + tileFrames[row][col][16], 0, 0);
                        }
                    } else {
                        tileFrames[row][pathCoords[i]][16] = 0;
                    }
                }
            }
        }
        // Each saved power-up adds its own points, computed from the points gathered so far.
        if (hasPowerups) {
            int extra = 0;
            for (int i = 0; i < powerupCount; i += 2) {
                extra += scoreTiles(pendingLayerBuf[i], pendingLayerBuf[i + 1], points);
            }
            points += extra;
        }
        // The label sits at the centre of the cleared area. A timed power-up quadruples the
        // points, including the returned value.
        if (!chained) {
            int labelX = minX + (maxX + 38 - minX >> 1) - 4;
            int labelY = minY + (maxY + 32 - minY >> 1) - 4;
            if (specialTimer != 0) {
                points *= 4;
            }
            int label = storage.createLabel(new StringBuffer(String.valueOf(points)));
            storage.addEffect(1, 1 | 2 | 0x20, labelX, labelY, 0, 0, 1, label | 0x5e0000, 20, 0);
        }
        // Unlocking: state 512 turns back to resting next frame; each cell gives 5 points, loses
        // half its layers and has its background redrawn.
        if (hasLocked) {
            for (int i = 0; i < lockedCount; i += 3) {
                tileFrames[bonusBuf[i + 1]][bonusBuf[i]][5] = 512;
                storage.addEffect(1, 0x10 | 0x40, bonusBuf[i], bonusBuf[i + 1], 0, 0, 1, 55, 0, bonusBuf[i + 2]);
                storage.addEffect(6, 64, bonusBuf[i], bonusBuf[i + 1], 0, 0, 2, 8, 0, bonusBuf[i + 2]);
                storage.addEffect(1, 0x20 | 0x40, bonusBuf[i], bonusBuf[i + 1], 0, 0, 2, 8, bonusBuf[i + 2], 0);
                storage.addScore(5);
                int label = storage.createLabel(new StringBuffer(String.valueOf(5)));
                storage.addEffect(1, 0x40 | 1 | 2 | 0x20, bonusBuf[i], bonusBuf[i + 1], 0, 0, 1, label | 0x5e0000, 20, bonusBuf[i + 2]);
                int remaining = (tileFrames[bonusBuf[i + 1]][bonusBuf[i]][17] & 7) >> 1;
                tileFrames[bonusBuf[i + 1]][bonusBuf[i]][17] &= ~7;
                tileFrames[bonusBuf[i + 1]][bonusBuf[i]][17] |= remaining;
                tileFrames[bonusBuf[i + 1]][bonusBuf[i]][17] |= 0x80;
            }
        }
        return points;
    }

    /**
     * Fires the power-up on (col, row) and returns the extra points. Slot 16 is cleared first so
     * the same power-up cannot fire twice. basePoints is what the surrounding match scored.
     */
    private int scoreTiles(int col, int row, int basePoints) {
        int points = 0;
        int maxDelay = 0;
        int kind = tileFrames[row][col][16];
        tileFrames[row][col][16] = 0;
        switch (kind) {
            // Kind 2 adds 30 to the time or move budget in every mode.
            case 2:
                if (gameMode != 1 && gameMode != 2) {
                    timeLeft += 30;
                    break;
                }
                timeLeft += 30;
                break;

            // Kinds 4 and 5 clear the 6 neighbours or the 18 wider cells that are resting,
            // clearing or locked (mask 0x112); the table's third column gives each cell's delay.
            case 4:
            case 5: {
                int count = 0;
                int[] pattern = (row & 1) == 1 ? kind == 4 ? neighborsOdd : neighborsWide : kind == 4 ? neighborsEven : neighborsWideEven;
                for (int i = 0; i < pattern.length; i += 3) {
                    int nCol = col + pattern[i];
                    int nRow = row + pattern[i + 1];
                    if (nCol >= boardMinCol && nCol < boardMaxCol && nRow >= boardMinRow && nRow < boardMaxRow && (tileFrames[nRow][nCol][5] & 0x112) != 0) {
                        pathCosts[count >> 1] = pattern[i + 2];
                        pathCoords[count++] = nCol;
                        pathCoords[count++] = nRow;
                    }
                }
                points = applyPath(count, true);
                // The blast origin clears after 1 frame, and the label effect gets the largest
                // delay among the cleared cells.
                tileFrames[row][col][13] = 1;
                for (int i = 0; i < count; i += 2) {
                    int delay = pathCosts[i >> 1];
                    if (delay > maxDelay) {
                        maxDelay = delay;
                    }
                    tileFrames[pathCoords[i + 1]][pathCoords[i]][13] = delay;
                }
                storage.addEffect(2, 1 | 2 | 0x20 | 0x40, col, row, 1, 8, 1,
                        storage.createLabel(new StringBuffer(String.valueOf(points))) | 0x5e0000, 30, maxDelay);
                break;
            }

            // Kind 6 clears every tile on the three lines through the cell, whatever its colour.
            case 6: {
                int length = countMatches(col, row, 3);
                points = applyPath(length, true);
                for (int i = 0; i < length; i += 2) {
                    int delay = pathCosts[i >> 1];
                    if (delay > maxDelay) {
                        maxDelay = delay;
                    }
                    tileFrames[pathCoords[i + 1]][pathCoords[i]][13] = delay;
                }
                storage.addEffect(2, 1 | 2 | 0x40, col, row, 1, 8, 1,
                        storage.createLabel(new StringBuffer(String.valueOf(points))) | 0x5e0000, 30, maxDelay);
                break;
            }

            // Kinds 7 and 8 add 4 and 9 times the match's points.
            case 7:
                points = basePoints * 4;
                break;

            case 8:
                points = basePoints * 9;
                break;

            default:
                break;
        }
        return points;
    }

    /**
     * Fires a collected power-up by kind. It returns false only when a sweep finds no cells, so
     * the caller keeps the stock.
     */
    private boolean activatePowerup(int kind) {
        int message = 0;
        int found = -1;
        switch (kind) {
            // Kind 0 sets tileCount to 0 so the level counts as won, clears every cell that is not
            // a hole, and sets specialTimer to 10000 plus an animation length, which update treats
            // as the end sweep.
            case 0:
                tileCount = 0;
                found = countTiles(5, 831, 1, 0, true);
                specialTimer = 10000 + sprites[59].frameCount() - 2;
                message = 1;
                break;

            // Kind 1 clears 12 - level / 15 random single tiles with three random tries each;
            // level 30 gives 10.
            case 1: {
                int bursts = 12 - level / 15;
                for (int b = 0; b < bursts; b++) {
                    pathCosts[0] = stateManager.random(3);
                    int tries = 0;
                    while (tries < 3) {
                        int col = stateManager.random(9);
                        int row = stateManager.random(9);
                        if (tileFrames[row][col][5] != 2 || tileFrames[row][col][16] != 0) {
                            tries++;
                            continue;
                        }
                        pathCoords[0] = col;
                        pathCoords[1] = row;
                        storage.addEffect(1, 0x10 | 0x40, col, row, 0, 0, 1, 59, 0, 0);
                        storage.addScore(applyPath(2, false));
                        break;
                    }
                }
                message = 2;
                break;
            }

            // Kind 2 clears every colour-7 tile, kind 3 every tile carrying a power-up, and kind 4
            // every locked tile.
            case 2:
                found = countTiles(15, 7, 0, -1, true);
                message = 4;
                break;

            case 3:
                found = countTiles(16, 0, 2, -1, true);
                message = 5;
                break;

            case 4:
                found = countTiles(5, 256, 1, 0, true);
                message = 6;
                break;

            // Kind 5 recolours random resting plain tiles. A new colour is kept only if it differs
            // and forms no same-coloured line; otherwise the tile is rebuilt with its old colour.
            // The sprite keeps the old colour until the sparkle in update resets it.
            case 5: {
                int bursts = 12 - level / 15;
                for (int b = 0; b < bursts; b++) {
                    for (int attempt = 0; attempt < 10; attempt++) {
                        int col = boardMinCol + stateManager.random(boardMaxCol - boardMinCol);
                        int row = boardMinRow + stateManager.random(boardMaxRow - boardMinRow);
                        if (tileFrames[row][col][5] == 2 && tileFrames[row][col][16] == 0 && tileFrames[row][col][2] == 0 + tileFrames[row][col][15]) {
                            int colour = tileFrames[row][col][15];
                            if (initTile(col, row, 9) != colour && countMatches(col, row, 1) == 2) {
                                storage.addEffect(1, 0x10 | 0x40, col, row, 0, 0, 1, 59, 0, 0);
                                tileFrames[row][col][2] = 0 + colour;
                                break;
                            }
                            initTile(col, row, colour + 1);
                        }
                    }
                }
                message = 7;
                break;
            }

            // Kind 6 starts the timed bonus for 200 + 50 × difficulty + level frames.
            case 6:
                specialTimer = 200 + 50 * difficulty + level;
                message = 8;
                break;

            // Kind 7 adds 30 to the budget; kind 8 takes one from its own stock and extends the
            // timed bonus by 200 frames.
            case 7:
                timeLeft += 30;
                message = 11;
                break;

            case 8:
                powerupCounts[8][2]--;
                specialTimer += 200;
                message = gameMode == 1 ? 9 : 10;
                break;

            default:
                break;
        }
        if (found == 0) {
            return false;
        }
        if (found > 0) {
            storage.addScore(applyPath(found, false));
        }
        return true;
    }

    // matchMode 0: slot equals value; 1: slot has a bit of value and none of exclude; 2: slot is neither value nor exclude
    private int countTiles(int slot, int value, int matchMode, int exclude, boolean highlight) {
        int count = 0;
        for (int row = boardMinRow; row < boardMaxRow; row++) {
            for (int col = boardMinCol; col < boardMaxCol; col++) {
                int current = tileFrames[row][col][slot];
                if (matchMode == 0 && current == value || matchMode == 2 && current != exclude && current != value
                        || matchMode == 1 && (current & value) != 0 && (exclude & current) == 0) {
                    // Results go into pathCoords as column,row pairs, and the return value counts
                    // ints (two per cell); with highlight each cell also gets a flash effect.
                    pathCoords[count++] = col;
                    pathCoords[count++] = row;
                    if (highlight) {
                        storage.addEffect(1, 0x10 | 0x40, col, row, 0, 0, 1, 59, 0, 0);
                    }
                }
            }
        }
        return count;
    }

    /**
     * Rotates the three cells of the triangle chosen by canMoveCheck one position. direction < 0
     * sends the cursor cell's tile to the first neighbour, that one's to the second, and the
     * second's back to the cursor cell; direction > 0 goes the other way. Empty cells pass on
     * emptiness, and moved tiles animate from where they were drawn.
     */
    private boolean slideColumn(int step, int direction, int col, int row) {
        if (!canMoveCheck(step, col, row, true)) {
            return false;
        }
        // The cursor cell is overwritten before its own tile moves, so it is saved first.
        System.arraycopy(tileFrames[row][col], 0, snapshotBuffer, 0, snapshotBuffer.length);
        if (direction < 0) {
            for (int i = 4; i > 1; i -= 2) {
                if (tileFrames[row + dirTable[i + 1]][col + dirTable[i]][5] != 1) {
                    placeTile(tileFrames[row + dirTable[i + 1]][col + dirTable[i]], row + dirTable[i + 3], col + dirTable[i + 2]);
                } else {
                    tileFrames[row + dirTable[i + 3]][col + dirTable[i + 2]][5] = 1;
                }
            }
            if (snapshotBuffer[5] != 1) {
                placeTile(snapshotBuffer, row + dirTable[3], col + dirTable[2]);
            } else {
                tileFrames[row + dirTable[3]][col + dirTable[2]][5] = 1;
            }
        } else {
            for (int i = 2; i < 6; i += 2) {
                if (tileFrames[row + dirTable[i + 1]][col + dirTable[i]][5] != 1) {
                    placeTile(tileFrames[row + dirTable[i + 1]][col + dirTable[i]], row + dirTable[i - 1], col + dirTable[i - 2]);
                } else {
                    tileFrames[row + dirTable[i - 1]][col + dirTable[i - 2]][5] = 1;
                }
            }
            if (snapshotBuffer[5] != 1) {
                placeTile(snapshotBuffer, row + dirTable[5], col + dirTable[4]);
            } else {
                tileFrames[row + dirTable[5]][col + dirTable[4]][5] = 1;
            }
        }
        return true;
    }

    /**
     * Chooses dirTable for the row parity and step sign, then accepts the triangle only if each
     * cell is empty or resting. For cursor placement (rotating false), falling, reserved, clearing
     * and rotating cells are accepted too. A rotation of three empty cells is refused.
     */
    private boolean canMoveCheck(int step, int col, int row, boolean rotating) {
        if (row % 2 == 0) {
            dirTable = step > 0 ? dirEvenNeg : dirEvenPos;
        } else {
            dirTable = step > 0 ? dirOddNeg : dirOddPos;
        }
        int empty = 0;
        for (int i = 0; i < 6; i += 2) {
            int mask = 3;
            if (!rotating) {
                mask |= 0x3c;
            }
            if ((tileFrames[row + dirTable[i + 1]][col + dirTable[i]][5] & mask) == 0) {
                return false;
            }
            if (rotating && tileFrames[row + dirTable[i + 1]][col + dirTable[i]][5] == 1) {
                empty++;
            }
        }
        if (empty == 3) {
            return false;
        }
        return true;
    }

    /**
     * Copies slots 2..16 of source into the cell, drawn position included so it slides from there,
     * and starts the rotation settle countdown of 3.
     */
    private void placeTile(int[] source, int row, int col) {
        System.arraycopy(source, 2, tileFrames[row][col], 2, 15);
        tileFrames[row][col][5] = 32;
        tileFrames[row][col][13] = 3;
        tileFrames[row][col][8] = 0;
    }

    /**
     * Draws one frame into mainBuffer for the current stateMode. paintReady is false while drawing
     * and set again at the end or on the early return below.
     */
    @Override
    public void paint(Graphics g) {
        if (!paintReady) {
            return;
        }
        paintReady = false;
        mainBuffer.setGraphics(g);
        // A non-zero layoutMode shows the landscape or portrait image with a small red marker
        // instead of the game.
        if (displayHost.layoutMode != 0) {
            stateManager.fillBackground(displayHost.getWidth(), displayHost.getHeight(), 0, mainBuffer);
            mainBuffer.setClip(0, 0, displayHost.getWidth(), displayHost.getHeight());
            if (displayHost.layoutMode == 1 && displayHost.landscapeImage != null || displayHost.layoutMode == 2 && displayHost.portraitImage != null) {
                Menu logo = displayHost.layoutMode == 1 ? displayHost.landscapeImage : displayHost.portraitImage;
                mainBuffer.drawImage(logo, (displayHost.getWidth() - logo.getWidth()) / 2,
                        (displayHost.getHeight() - logo.getHeight()) / 2, Buffer.HCENTER | Buffer.VCENTER);
                mainBuffer.setColor(0xff0000);
                mainBuffer.fillRect(displayHost.getWidth() - 15, displayHost.getHeight() - 15, 10, 10);
            }
            paintReady = true;
            return;
        }
        // needsRedraw wipes the screen once before the state draws.
        if (super.needsRedraw) {
            stateManager.fillBackground(displayHost.getWidth(), displayHost.getHeight(), 0, mainBuffer);
            super.needsRedraw = false;
        }
        // stateMode 0 splash, 1 loading, 2 menu, 4 game, 6 text-entry menu, 7 wait message.
        switch (stateMode) {
            case 0:
                if (splashImage != null) {
                    if (splashIndex < GameScreen.iconPaths.length) {
                        stateManager.fillBackground(displayHost.getWidth(), displayHost.getHeight(), GameScreen.offsetPair[splashIndex], mainBuffer);
                    }
                    mainBuffer.setClip(0, 0, displayHost.getWidth(), displayHost.getHeight());
                    mainBuffer.drawImage(splashImage, (displayHost.getWidth() - splashImage.getWidth()) / 2,
                            (displayHost.getHeight() - splashImage.getHeight()) / 2, Buffer.HCENTER | Buffer.VCENTER);
                    break;
                }
                stateManager.fillBackground(displayHost.getWidth(), displayHost.getHeight(), 0, mainBuffer);
                break;

            case 1:
                mainBuffer.setClip(0, 0, displayHost.getWidth(), displayHost.getHeight());
                if (loadingIcon != 0) {
                    sprites[62].drawCurrent(mainBuffer, displayHost.getWidth() - sprites[62].width, sprites[62].height >> 4, -1);
                    sprites[62].animate(1);
                }
                break;

            case 2:
                menu.draw(mainBuffer);
                if (super.scrollHint) {
                    int bottom = hintBottom;
                    if (menu.bottom < hintBottom) {
                        bottom = menu.bottom;
                    }
                    int y = bottom - sprites[89].height;
                    sprites[89].drawCurrent(mainBuffer, stateWidth - sprites[89].width >> 1, y, -1);
                }
                break;

            case 4:
                drawScoreHud();
                break;

            case 6:
                menu.draw(mainBuffer);
                break;

            case 7:
                stateManager.drawText(mainBuffer, sprites[87], displayHost.getWidth() >> 1, displayHost.getHeight() >> 1, versionCode, 0, 0xffffff, 1 | 2, 0);
                break;

            default:
                break;
        }
        // On-screen buttons are drawn during play or in menus when touch is enabled. A button
        // shows pressed when all its key bits are held in keysDown, and is drawn as an outlined
        // box when its image is missing.
        if ((stateId == 0 && stateMode == 4 && !menu.visible || stateMode == 2) && super.touchEnabled && buttonLayout != -1) {
            mainBuffer.setClip(0, 0, stateWidth, stateHeight);
            for (int i = 0; i < menuSlots[buttonLayout].length; i++) {
                int item = menuSlots[buttonLayout][i];
                // itemTable[item][9] == 0 marks a button that is drawn.
                if (itemTable[item][9] == 0) {
                    boolean pressed = (stateManager.keysDown & itemTable[item][3]) == itemTable[item][3];
                    int left = itemTable[item][7];
                    int top = itemTable[item][5];
                    int image = itemTable[item][0] + (pressed ? 2 : 0);
                    if (buttonImages[image] != null) {
                        mainBuffer.drawImage(buttonImages[image], left, top, Buffer.HCENTER | Buffer.VCENTER);
                    } else {
                        mainBuffer.setColor(pressed ? 0xff0000 : 0xcccccc);
                        int right = itemTable[item][8] - 1;
                        int bottom = itemTable[item][6] - 1;
                        mainBuffer.drawLine(left, top, right, top);
                        mainBuffer.drawLine(right, top, right, bottom);
                        mainBuffer.drawLine(right, bottom, left, bottom);
                        mainBuffer.drawLine(left, bottom, left, top);
                    }
                }
            }
        }
        paintReady = true;
        super.repaintPending = false;
    }

    @Override
    protected void drawScoreHud() {
        // While paused the pause menu replaces the board.
        if (super.pauseMenuOpen) {
            menu.draw(mainBuffer);
            if (super.scrollHint) {
                int bottom = hintBottom;
                if (menu.bottom < hintBottom) {
                    bottom = menu.bottom;
                }
                int y = bottom - sprites[89].height;
                sprites[89].drawCurrent(mainBuffer, stateWidth - sprites[89].width >> 1, y, -1);
            }
            return;
        }
        mainBuffer.setClip(0, 0, stateWidth, stateHeight);
        // The offscreen image already holds the backdrop and the cell backgrounds.
        mainBuffer.drawImage(offscreenImage, 0, 0, Buffer.HCENTER | Buffer.VCENTER);
        // Tap scheme: marks the first selected cell and, in stage 1, its pickable neighbours; in
        // stage 2 it marks the second cell and the remaining candidate cells.
        if (options[16][0] == 2) {
            if (selectionStage > 0) {
                if (selectionStage == 1) {
                    int[] neighbors = (selRows[selFirst] & 1) == 1 ? neighborsOdd : neighborsEven;
                    for (int i = 0; i < neighbors.length; i += 3) {
                        int col = selCols[selFirst] + neighbors[i];
                        int row = selRows[selFirst] + neighbors[i + 1];
                        if (col >= boardMinCol && col < boardMaxCol && row >= boardMinRow && row < boardMaxRow && (tileFrames[row][col][5] & 0x188) == 0) {
                            int x = col * 38 + screenX + (row % 2 != 0 ? 19 : 0);
                            int y = row * 32 + screenY;
                            sprites[75].draw(mainBuffer, x - 9, y - 8, 0, 1);
                        }
                    }
                }
                int x = selCols[selFirst] * 38 + screenX + (selRows[selFirst] % 2 != 0 ? 19 : 0);
                int y = selRows[selFirst] * 32 + screenY;
                sprites[74].draw(mainBuffer, x - 9, y - 8, 0, 1);
            }
            if (selectionStage >= 2) {
                int x = selCols[selSecond] * 38 + screenX + (selRows[selSecond] % 2 != 0 ? 19 : 0);
                int y = selRows[selSecond] * 32 + screenY;
                sprites[74].draw(mainBuffer, x - 9, y - 8, 0, 1);
                if (selCols[selThird] >= 0) {
                    int thirdX = selCols[selThird] * 38 + screenX + (selRows[selThird] % 2 != 0 ? 19 : 0);
                    int thirdY = selRows[selThird] * 32 + screenY;
                    sprites[75].draw(mainBuffer, thirdX - 9, thirdY - 8, 0, 1);
                }
                if (selCols[selFourth] >= 0) {
                    int fourthX = selCols[selFourth] * 38 + screenX + (selRows[selFourth] % 2 != 0 ? 19 : 0);
                    int fourthY = selRows[selFourth] * 32 + screenY;
                    sprites[75].draw(mainBuffer, fourthX - 9, fourthY - 8, 0, 1);
                }
            }
        }
        // pending ends at 1 only on a frame where delayed backgrounds were seen and the last of
        // their countdowns ran out; then every cell background is redrawn below with its shadow.
        // Each cell whose countdown is still running leaves pending one higher.
        int pending = 0;
        for (int row = boardMinRow; row < boardMaxRow; row++) {
            for (int col = boardMinCol; col < boardMaxCol; col++) {
                int[] tile = tileFrames[row][col];
                if ((tile[17] & 0x80) != 0) {
                    int x = col * 38 + screenX + (row % 2 != 0 ? 19 : 0);
                    int y = row * 32 + screenY;
                    boolean drawNow = true;
                    // the high 16 bits hold a countdown before the background cell appears
                    if ((tile[17] & ~0xffff) != 0) {
                        if (pending == 0) {
                            pending = 1;
                        }
                        pending++;
                        int delay = tile[17] >> 16 & 0xffff;
                        if (delay > 0) {
                            delay--;
                            tileFrames[row][col][17] &= 0xffff;
                            tileFrames[row][col][17] |= delay << 16 & ~0xffff;
                            drawNow = false;
                            if (delay == 0) {
                                pending--;
                            }
                        } else {
                            pending--;
                        }
                    }
                    // A background is drawn into both the offscreen image, so it persists, and the
                    // screen: frame 2 when layer bit 2 or 4 is set, 1 for bit 1, else 0. The
                    // redraw flag is then cleared.
                    if (drawNow) {
                        int frame = (tile[17] & 2) != 2 && (tile[17] & 4) != 4 ? (tile[17] & 1) == 1 ? 1 : 0 : 2;
                        sprites[50].draw(offscreenGraphics, x - 9, y - 8, frame, 1);
                        sprites[50].draw(mainBuffer, x - 9, y - 8, frame, 1);
                        tile[17] &= ~0x80;
                    }
                }
                // Tiles are drawn at their animated position unless the cell is empty, reserved or
                // a hole (mask 0x89).
                if ((tile[5] & 0x89) == 0) {
                    if (tile[16] != 0) {
                        if (tile[16] == 1) {
                            sprites[tile[2]].draw(mainBuffer, tile[6], tile[7], tile[3], 1);
                        } else {
                            sprites[tile[2]].draw(mainBuffer, tile[6], tile[7], 0, 1);
                            int overlay = 36 + tile[16];
                            sprites[overlay].draw(mainBuffer, tile[6] + (sprites[50].width - sprites[overlay].width >> 1) - 9,
                                    tile[7] + (sprites[50].height - sprites[overlay].height >> 1) - 8, tile[3], 1);
                        }
                    } else {
                        sprites[tile[2]].draw(mainBuffer, tile[6], tile[7], 0, 1);
                        if (tile[5] == 256) {
                            sprites[8].drawCurrent(mainBuffer, tile[6] - 9 + (sprites[50].width - sprites[8].width >> 1),
                                    tile[7] - 8 + (sprites[50].height - sprites[8].height >> 1), 1);
                        }
                        if (tile[3] != 0) {
                            sprites[49].draw(mainBuffer, tile[6] - 9, tile[7] - 8, tile[3], 1);
                        }
                    }
                }
            }
        }
        // One-time rebuild of every non-hole background with a shadow beneath; the shadow offset
        // grows with the cell sprite width.
        if (pending == 1) {
            for (int row = boardMinRow; row < boardMaxRow; row++) {
                for (int col = boardMinCol; col < boardMaxCol; col++) {
                    int[] tile = tileFrames[row][col];
                    if ((tile[5] & 0x80) == 0) {
                        int x = col * 38 + screenX + (row % 2 != 0 ? 19 : 0);
                        int y = row * 32 + screenY;
                        int frame = (tile[17] & 2) != 2 && (tile[17] & 4) != 4 ? (tile[17] & 1) == 1 ? 1 : 0 : 2;
                        int shadowOffset = 0;
                        if (sprites[50].width == 16) {
                            shadowOffset = 2;
                        } else if (sprites[50].width == 30) {
                            shadowOffset = 2;
                        } else if (sprites[50].width == 44) {
                            shadowOffset = 4;
                        } else if (sprites[50].width == 64) {
                            shadowOffset = 6;
                        } else if (sprites[50].width == 100) {
                            shadowOffset = 9;
                        } else if (sprites[50].width == 128) {
                            shadowOffset = 12;
                        } else if (sprites[50].width == 192) {
                            shadowOffset = 18;
                        }
                        sprites[73].draw(offscreenGraphics, x - 9 + shadowOffset, y - 8 + shadowOffset, 0, 1);
                        sprites[50].draw(offscreenGraphics, x - 9, y - 8, frame, 1);
                    }
                }
            }
        }
        if (stateId == 0) {
            drawScoreLabels();
        }
        // The cursor shows during play except in the tap scheme; small nudges align it for two
        // cell sizes.
        if (stateId == 0 && options[16][0] != 2) {
            int x = cursorX;
            int y = cursorY;
            if (sprites[50].width == 30) {
                y -= 2;
            } else if (sprites[50].width == 44) {
                x--;
                y -= 2;
            }
            if (cursorDir == 0) {
                sprites[47].draw(mainBuffer, x, y, spinFrame, 1);
            } else {
                sprites[48].draw(mainBuffer, x, y, spinFrame, 1);
            }
            spinFrame = sprites[47].nextFrame(spinFrame, 1);
        }
        storage.drawEffects(mainBuffer);
        sprites[8].animate(1);
    }

    /**
     * Draws the board backdrop behind the listed menu screens, first filling the screen when it is
     * wider than 240 px; screen 26 shows the offscreen board image instead.
     */
    public void drawBackdrop(LevelData levelData, Buffer buffer) {
        switch (levelData.id) {
            case 1:
            case 2:
            case 3:
            case 4:
            case 5:
            case 6:
            case 7:
            case 8:
            case 10:
            case 12:
            case 15:
            case 17:
            case 18:
            case 20:
            case 21:
            case 22:
            case 23:
            case 24:
            case 25:
            case 27: {
                int top = (stateHeight - sprites[51].height) / 2;
                mainBuffer.setClip(0, 0, stateWidth, stateHeight);
                if (240 < stateWidth) {
                    mainBuffer.fillRect(0, 0, stateWidth, stateHeight);
                }
                mainBuffer.drawImage(sprites[51].frames[0], stateWidth - sprites[51].width >> 1, top, Buffer.HCENTER | Buffer.VCENTER);
                break;
            }

            case 26:
                mainBuffer.setClip(0, 0, stateWidth, stateHeight);
                mainBuffer.drawImage(offscreenImage, 0, 0, Buffer.HCENTER | Buffer.VCENTER);
                break;

            default:
                break;
        }
    }

    /**
     * Extra drawing for menu screens: 18 adds a title text, and 22 draws the on-screen keyboard
     * and the text being entered.
     */
    public void drawHudLayer(LevelData levelData, Buffer buffer) {
        switch (levelData.id) {
            case 18:
                stateManager.drawText(buffer, sprites[86], stateWidth >> 1, menu.height >> 1, currentText[29], 0, 0xffffff, 1 | 2, 0);
                break;

            case 22: {
                StringBuffer keys = keyboardCase == 0 ? GameScreen.lowerAlphabet : GameScreen.upperAlphabet;
                for (int row = 0; row < keyboardRows; row++) {
                    for (int col = 0; col < GameScreen.keysPerRow && row * GameScreen.keysPerRow + col < keys.length(); col++) {
                        // Each key cap is drawn from two halves of the key sprite, frames 0 and 2,
                        // and the font glyph index is the character minus 32.
                        char key = keys.charAt(row * GameScreen.keysPerRow + col);
                        int keyX = keyboardX + keyWidth * col;
                        int keyY = keyboardY + keyHeight * row;
                        int left = keyX - (sprites[GameScreen.keySprite].width >> 1);
                        int top = keyY;
                        sprites[GameScreen.keySprite].draw(buffer, left, top, 0, -1);
                        sprites[GameScreen.keySprite].draw(buffer, left + sprites[GameScreen.keySprite].width, top, 2, -1);
                        char glyph = (char) (key - 32);
                        fonts[0].draw(buffer, keyX + (sprites[GameScreen.keySprite].width - fonts[0].width >> 1) + (fonts[0].width - fonts[0].charWidth(6, glyph) >> 1),
                                keyY + (sprites[GameScreen.keySprite].height - fonts[0].height >> 1), glyph, -1);
                    }
                }
                // The entered text is centred, and the marker text from slot 104 is drawn on both
                // sides of it.
                int textWidth = stateManager.drawText(buffer, sprites[86], stateWidth >> 1, inputY, currentText[117], 0, 0xffffff, 1 | 2, 0);
                stateManager.drawText(buffer, sprites[87], (stateWidth - textWidth >> 1) - sprites[94].width, inputY, currentText[104], 0, 0xffffff, 1 | 2, 0);
                stateManager.drawText(buffer, sprites[87], (stateWidth + textWidth >> 1) + sprites[94].width, inputY, currentText[104], 0, 0xffffff, 1 | 2, 0);
                break;
            }

            default:
                break;
        }
    }

    /**
     * Handles the on-screen keyboard for text entry: a touch or a fire key chooses a character,
     * and the arrows move keyCursor with wrap-around. '#' means nothing was chosen.
     */
    public void moveCursor() {
        char c = '#';
        StringBuffer keys = keyboardCase == 0 ? GameScreen.lowerAlphabet : GameScreen.upperAlphabet;
        if (super.touchEnabled) {
            if (touchEvent != touchNone) {
                // A tap or press inside a key's cell selects that key and consumes the touch.
                for (int row = 0; row < keyboardRows; row++) {
                    for (int col = 0; col < GameScreen.keysPerRow; col++) {
                        if (row * GameScreen.keysPerRow + col < keys.length()) {
                            int left = keyboardX + keyWidth * col - (keyWidth - sprites[GameScreen.keySprite].width >> 1);
                            int top = keyboardY + keyHeight * row - (keyHeight - sprites[GameScreen.keySprite].height >> 1);
                            if ((touchEvent == touchTap || touchEvent == touchPress) && touchX > left && touchX < left + keyWidth && touchY > top && touchY < top + keyHeight) {
                                keyCursor = row * GameScreen.keysPerRow + col;
                                c = keys.charAt(keyCursor);
                                touchX = -999999;
                                touchY = -999999;
                                touchEvent = touchNone;
                                touchTime = -999999L;
                            }
                        }
                    }
                }
            }
        } else {
            int previous = keyCursor;
            // Up moves one row back. Above the top it jumps to the same column in the last row, or
            // the row before when that key does not exist. Example with 10 per row, 4 rows and 36
            // keys: key 7 goes to 37, past the end, so 27.
            if ((stateManager.keysHeld & 1) == 1 || (stateManager.keysHeld & 0x40) == 64) {
                keyCursor -= GameScreen.keysPerRow;
                if (keyCursor < 0) {
                    keyCursor = previous + (keyboardRows - 1) * GameScreen.keysPerRow;
                    if (keyCursor >= keys.length()) {
                        keyCursor -= GameScreen.keysPerRow;
                    }
                }
                stateManager.keysHeld = 0;
            }
            // Down past the end returns to the same column of the first row; with 10 per row and
            // 36 keys, 33 gives 43, then 3.
            if ((stateManager.keysHeld & 2) == 2 || (stateManager.keysHeld & 0x1000) == 4096) {
                keyCursor += GameScreen.keysPerRow;
                if (keyCursor >= keys.length()) {
                    keyCursor %= GameScreen.keysPerRow;
                }
                stateManager.keysHeld = 0;
            }
            // Right wraps to the start of the same row, including when a short last row ends
            // early.
            if ((stateManager.keysHeld & 8) == 8 || (stateManager.keysHeld & 0x400) == 1024) {
                keyCursor++;
                if (keyCursor % GameScreen.keysPerRow == 0) {
                    keyCursor -= GameScreen.keysPerRow;
                } else if (keyCursor >= keys.length()) {
                    keyCursor -= keyCursor % GameScreen.keysPerRow;
                }
                stateManager.keysHeld = 0;
            }
            // Left from the first column jumps to just past the row's last key, clamped to the key
            // count, then steps back one.
            if ((stateManager.keysHeld & 4) == 4 || (stateManager.keysHeld & 0x100) == 256) {
                if (keyCursor % GameScreen.keysPerRow == 0) {
                    keyCursor += GameScreen.keysPerRow;
                    if (keyCursor > keys.length()) {
                        keyCursor = keys.length();
                    }
                }
                keyCursor--;
                stateManager.keysHeld = 0;
            }
            if ((stateManager.keysHeld & 0x10000) == 65536) {
                c = keys.charAt(keyCursor);
                stateManager.keysHeld = 0;
            } else if ((stateManager.keysHeld & 0x200) == 512) {
                c = keys.charAt(keyCursor);
                stateManager.keysHeld = 0;
            }
        }
        // '[' deletes the last character, '\' toggles letter case, ']' cancels and '^' confirms
        // through action 98. Other characters are appended while the text is shorter than
        // maxInputLength.
        if (c == '[') {
            int length = currentText[117].length();
            currentText[117].setLength(length > 0 ? length - 1 : 0);
        } else if (c == '\\') {
            keyboardCase = keyboardCase == 0 ? 1 : 0;
        } else if (c == ']') {
            handleAction(98, 99, 0, true);
        } else if (c == '^') {
            handleAction(98, 0, 0, true);
        } else if (c != '#' && currentText[117].length() < maxInputLength) {
            currentText[117].append(c);
        }
    }

    /**
     * Writes the score and remaining time into their text buffers, then draws the HUD line at the
     * bottom; an exception is printed and the frame continues.
     */
    private void drawScoreLabels() {
        try {
            stateManager.formatNumber(currentText[18], score, 0, 0, false);
            stateManager.formatNumber(currentText[47], timeLeft, 0, 0, false);
            stateManager.drawText(mainBuffer, fonts[1], stateWidth >> 1, stateHeight - fonts[1].height, currentText[49], -1, 0xffffff, 1, 0);
        } catch (Exception exception) {
            exception.printStackTrace();
        }
    }
}
