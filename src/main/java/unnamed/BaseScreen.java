/*
 * Runs the game loop and its state machine on top of GameScreen, leaving play, drawing and
 * resource work to the abstract methods a subclass supplies. run starts in state 0; then, each
 * frame once initialized is set, it turns key and touch input into keysHeld, runs step for the
 * current stateMode and asks displayHost to flush, aiming at 40 ms per frame. stateMode moves
 * through splash images (0), loading (1), menus (2), resource chunks (3), play (4), the on-screen
 * keyboard (6) and waiting for an online request (7). Every move goes through changeState, which
 * resets the state's timer, frame count and on-screen buttons. Menu actions come back through
 * runAction and dispatchAction to handleAction.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

import com.mellato.IncaJewelsII;

// The game's engine between GameScreen and the game: the loop, its states, keys and touches, buttons and messages.
public abstract class BaseScreen extends GameScreen implements Runnable {
    public boolean needsRedraw;
    public boolean newHighScore;
    public boolean scrollHint;
    public boolean touchEnabled;
    public boolean repaintPending;
    public boolean resourceLoaded;
    public boolean paintReady = true;
    /**
     * -1 until run calls changeState(0).
     */
    public int stateMode = -1;
    public int score;
    public int levelScore;
    // the online request under way, and what runs when it ends or fails
    public int pendingAction = -1;
    public int pendingValue = -1;
    public int errorAction = -1;
    public int errorValue = -1;
    public int queuedRequest = -1;
    public int queuedValue = -1;
    public String queuedQuery = "";
    public int loginAction;
    public Menu splashImage;
    public int splashIndex;
    public int loadingIcon;
    public int hintBottom;
    /**
     * An index into menuSlots: -1 for none, 0 for the play buttons at the top, 1 for the menu
     * buttons at the bottom.
     */
    public int buttonLayout = -1;
    // text input: the field being edited and its longest length
    public int editField;
    public int maxInputLength;
    // the touch: where it was pressed, how far it was dragged from its origin
    public int pressX = -999999;
    public int pressY = -999999;
    public int dragDx;
    public int dragDy;
    public int dragOriginX = -999999;
    public int dragOriginY = -999999;

    /**
     * Time of the last changeState; the splash state times its images from it.
     */
    private long stateStart;
    /**
     * changeState sets -1 and the loop adds one after each step, so after a change made inside a
     * step the next step sees 0. loadStep and state 3 use that for their one-time start.
     */
    private int stateFrames;
    private int loadIndex;
    /**
     * keysDown as it stood after the previous frame, so that keysHeld holds only keys that are
     * newly down.
     */
    private int lastDown;
    private int storedAction;
    private int storedValue;

    protected abstract void update();

    protected abstract void drawScoreHud();

    public abstract void paint(Graphics g);

    protected abstract void loadResourceChunk();

    protected abstract void checkResourceLoaded();

    protected abstract void startLevel();

    public abstract boolean handleAction(int action, int value, int param, boolean fromInput);

    public abstract void moveCursor();

    public abstract void updateInput();

    /**
     * The cast requires the running object to be an IncaJewelsGame. The loop ends when busy is
     * cleared, and then the MIDlet is destroyed.
     */
    public void run() {
        busy = true;
        menu = new LevelData((IncaJewelsGame) this);
        touchEnabled = displayHost.hasPointerEvents();
        displayHost.sizeChanged(-1, -1);
        changeState(0);
        while (busy) {
            long start = System.currentTimeMillis();
            if (initialized) {
                readKeys();
                step();
                stateFrames++;
                repaintPending = true;
                displayHost.flush();
            }
            try {
                // Sleeps whatever is left of 40 ms, but at least 5: a 12 ms frame sleeps 28, and a
                // 50 ms frame sleeps 5.
                Thread.sleep(Math.max(5L, 40L - (System.currentTimeMillis() - start)));
            } catch (InterruptedException e) {
            }
        }
        IncaJewelsII.getInstance().destroyApp(true);
    }

    // turns the keys pressed since the last frame into keysHeld; a key held down repeats
    private void readKeys() {
        StateManager keys = stateManager;
        int down = keys.keysDown;
        // Example: down 0b0110 with lastDown 0b0010 gives keysHeld 0b0100.
        keys.keysHeld = down & ~lastDown;
        if (keys.keyBit != 0 && (down & keys.keyBit) != 0) {
            // After more than 10 frames held, every third frame (counts 12, 15, 18 and so on) adds
            // keyBit again, masked so that only those bits repeat.
            if (++keys.repeatCount > 10 && keys.repeatCount % 3 == 0) {
                keys.keysHeld |= keys.keyBit & (1 | 2 | 4 | 8 | 0x40 | 0x100 | 0x400 | 0x1000);
            }
        } else {
            keys.repeatCount = 0;
        }
        // Released keys leave keysDown only after keysHeld has been worked out, so a key pressed
        // and released within one frame still counts this frame.
        keys.keysDown &= ~keys.keysUp;
        keys.keysUp = 0;
        lastDown = keys.keysDown;
        // a touch on a shown on-screen button acts as its key
        if (buttonLayout != -1 && touchEvent != touchNone && touchEvent != touchRelease
                && (stateMode == 2 || stateMode == 6 || stateMode == 4 && !menu.visible)) {
            for (int i = 0; i < menuSlots[buttonLayout].length; i++) {
                int[] item = itemTable[menuSlots[buttonLayout][i]];
                // item[7] to item[8] is the x range, item[5] to item[6] the y range and item[3]
                // the key bits; only items with item[9] equal to 0 react. Clearing touchEvent
                // keeps the touch from also being handled as a tap.
                if (item[9] == 0 && touchX >= item[7] && touchX < item[8] && touchY >= item[5] && touchY < item[6]) {
                    keys.keysHeld |= item[3];
                    touchEvent = touchNone;
                }
            }
        }
    }

    private void step() {
        switch (stateMode) {
            case 0:
                // A failed load sets splashIndex past the end, so the next timeout goes straight
                // to loading.
                if (splashImage == null && splashIndex < GameScreen.iconPaths.length) {
                    try {
                        splashImage = Menu.load(GameScreen.iconPaths[splashIndex]);
                    } catch (Exception e) {
                        splashIndex = GameScreen.iconPaths.length;
                    }
                }
                // Each image stays for longDelay ms; after the last one, state 1 starts.
                if (System.currentTimeMillis() - stateStart > longDelay) {
                    splashImage = null;
                    stateStart = System.currentTimeMillis();
                    if (++splashIndex >= GameScreen.iconPaths.length) {
                        changeState(1);
                    }
                }
                break;

            case 1:
                loadStep();
                break;

            case 2:
                if (menu.visible) {
                    menu.update();
                }
                break;

            case 3:
                // loadResourceChunk runs once, on the state's first step; later steps call
                // checkResourceLoaded.
                if (stateFrames == 0) {
                    loadResourceChunk();
                } else {
                    checkResourceLoaded();
                }
                break;

            case 4:
                update();
                break;

            case 6:
                moveCursor();
                menu.update();
                break;

            case 7:
                updateInput();
                // The stateMode check keeps a state that updateInput has just chosen from being
                // replaced by the menu state.
                if (audioManager.requestState == 0 && stateMode == 7) {
                    changeState(2);
                }
                break;

            default:
                break;
        }
    }

    // loads the profile, then the resource files one step a frame, then opens the first menu
    private void loadStep() {
        if (stateFrames == 0) {
            loadResources();
            // The player exists before the first file is read, because install drops sound records
            // while soundController is null.
            soundController = new MusicPlayer(2);
            loadIndex = 0;
            stateManager.loadResource(resourcePaths[0], 0);
            return;
        }
        // Each call installs up to 16 records, so loading is spread over several frames.
        if (!stateManager.loadStep()) {
            return;
        }
        loadingIcon = 1;
        if (++loadIndex < resourcePaths.length) {
            stateManager.loadResource(resourcePaths[loadIndex], 0);
            return;
        }
        currentText = textLines[language];
        offscreenImage = Menu.create(stateWidth, stateHeight);
        // Music is on for a first run; otherwise it is on when option row 0 holds 1.
        MusicPlayer.enabled = firstRun || options[0][0] == 1;
        if (firstRun) {
            menu.showMenu(25);
            changeState(2);
        } else {
            handleAction(1, 2, 0, false);
        }
    }

    public void changeState(int state) {
        stateMode = state;
        stateStart = System.currentTimeMillis();
        stateFrames = -1;
        needsRedraw = true;
        // Play (4) gets layout 0, menus (2) and the keyboard (6) get layout 1, and any other state
        // gets none.
        buttonLayout = state == 4 ? 0 : state == 2 || state == 6 ? 1 : -1;
        updateButtons();
        if (state == 6) {
            keyCursor = 0;
            keyboardCase = 0;
            // Rows round up: for example, 26 letters at 10 per row give 3 rows.
            keyboardRows = (GameScreen.lowerAlphabet.length() + GameScreen.keysPerRow - 1) / GameScreen.keysPerRow;
            keyWidth = stateWidth / GameScreen.keysPerRow;
            keyHeight = sprites[GameScreen.keySprite].height + 4;
            keyboardX = keyWidth / 2 - (sprites[GameScreen.keySprite].width >> 1);
            inputY = stateHeight / 6;
            keyboardY = inputY + keyHeight;
            for (int language = 0; language < textLines.length; language++) {
                // Text 117 is emptied in every language before page 22 is shown.
                textLines[language][117].setLength(0);
            }
            menu.showMenu(22);
        }
    }

    // shows text number text in the message box; its keys then run action and value
    public void dispatchAction(int text, int action, int value, boolean changeToMenu) {
        storedAction = action;
        storedValue = value;
        // Copied into text 136, which page 27 shows; a missing text gives an empty message.
        currentText[136] = new StringBuffer(currentText[text] == null ? "" : currentText[text].toString());
        menu.showMenu(27);
        if (changeToMenu) {
            changeState(2);
        }
    }

    // runs a menu action: 36 the message box's stored action, 99 closes a message (back to the main menu)
    public void runAction(int action, int value, int param) {
        if (action == 36) {
            // Action 36 replays what dispatchAction stored; zero and negative actions do nothing.
            runAction(storedAction, storedValue, 0);
        } else if (action == 99) {
            handleAction(19, 0, 0, true);
        } else if (action > 0) {
            handleAction(action, value, param, true);
        }
    }

    // places the on-screen buttons of the current layout: in play at the top, in menus at the bottom corners
    public void updateButtons() {
        if (buttonLayout == -1) {
            return;
        }
        for (int i = 0; i < menuSlots[buttonLayout].length; i++) {
            int[] item = itemTable[menuSlots[buttonLayout][i]];
            Menu image = item[0] < buttonImages.length ? buttonImages[item[0]] : null;
            int width = image != null ? image.getWidth() : 64;
            int height = image != null ? image.getHeight() : 48;
            // With stateWidth 240 and 64-pixel buttons, the first button sits at x 4 to 68 and the
            // rest at 172 to 236. In layout 1 their bottom edge is stateHeight - 4. A missing
            // image counts as 64 by 48.
            item[7] = i == 0 ? 4 : stateWidth - width - 4;
            item[5] = buttonLayout == 0 ? 4 : stateHeight - height - 4;
            item[8] = item[7] + width;
            item[6] = item[5] + height;
        }
    }
}
