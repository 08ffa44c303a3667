/*
 * Full-screen canvas that passes platform events into the shared game object. Paint calls go to
 * the game, key events become bit masks on its state manager, and touches become press, drag, tap
 * or release records. Show and hide notices resume or stop sound and input. Size changes re-run
 * the game's screen layout before the layout mode is worked out again.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public class GameCanvas2
    extends Canvas {

  // member variables
  public IncaJewelsGame game;

  public int
  canvasWidth;
  public int
  canvasHeight;
  public int
  layoutMode;

  public Menu
  landscapeImage;
  public Menu
  portraitImage;

  private static GameCanvas2 instance;

  /**
   * The 128x128 size and layout mode -1 hold only until updateLayout or sizeChanged reads the real
   * canvas size.
   */
  public GameCanvas2() {
    canvasWidth = 128;
    canvasHeight = 128;
    layoutMode = -1;
    game = IncaJewelsGame.getInstance();
    setFullScreenMode(true);
  }

  public static GameCanvas2 getInstance() {
    if (instance == null) {
      instance = new GameCanvas2();
    }
    return instance;
  }

  /**
   * Picks layout mode 0, 1 or 2 from the current size; the two tests exclude each other, since one
   * needs width below height and the other width above it. For example 120x160 gives 1, 320x240
   * gives 2, and 240x320 or 128x96 stay 0. Each image loads once; a failed load leaves it null,
   * and it is tried again on the next call.
   */
  public void updateLayout() {
    canvasWidth = getWidth();
    canvasHeight = getHeight();
    layoutMode = 0;

    if (canvasWidth < 128 && canvasWidth < canvasHeight) {
      layoutMode = 1;
      if (landscapeImage == null) {
        try {
          landscapeImage = Menu.load(game.message + "/wr.png");
        }
        catch (Exception err) {
          landscapeImage = null;
        }
      }
    }

    if (canvasWidth != 128 && canvasWidth > canvasHeight) {
      layoutMode = 2;
      if (portraitImage == null) {
        try {
          portraitImage = Menu.load(game.message + "/wo.png");
        }
        catch (Exception err) {
          portraitImage = null;
        }
      }
    }
  }

  // ----------------------------------------------------------------------
  public void flush() {
    // serviceRepaints blocks until the pending paint has run, so the frame is on screen when flush
    // returns.
    repaint();
    serviceRepaints();
  }

  // ----------------------------------------------------------------------
  public void paint(Graphics g) {
    game.paint(g);
  }

  // ----------------------------------------------------------------------
  // canvas becomes visible again
  public void showNotify() {
    if (game.soundController != null && !game.pauseMenuOpen) {
      game.soundController.resume();
    }
    // forget key state from before the canvas was hidden
    if (game.stateManager != null) {
      game.stateManager.repeatCount = 0;
      game.stateManager.lastKeyCode = 0;
    }
    game.initialized = true;
    game.visible = true;

    // Passing -1 for both sizes makes sizeChanged read the canvas's own width and height.
    sizeChanged( -1, -1);
  }

  public void hideNotify() {
    game.initialized = false;
    if (game.soundController != null) {
      game.soundController.stop(true);
    }
    if (game.stateMode == 4
        && !game.pauseMenuOpen) {
      game.handleAction(13, 0, 0, false);
      game.stateManager.focused = false;
    }
  }

  // ----------------------------------------------------------------------
  public void keyPressed(int keyCode) {
    int keyMask = game.stateManager.mapKey(keyCode);

    // presets key flag for polling
    game.stateManager.keyBit = keyMask;
    // keysDown collects masks with OR, so every key pressed before the game reads them is kept,
    // while keyBit holds only the latest.
    game.stateManager.keysDown |= keyMask;
    game.stateManager.lastKeyCode = keyCode;
  }

  // ----------------------------------------------------------------------
  public void keyReleased(int keyCode) {
    int keyMask = game.stateManager.mapKey(keyCode);

    // clear key flags: only report next pressed key...
    game.stateManager.releasedBit = keyMask;
    game.stateManager.keysUp |= keyMask;
    // Only releasing the most recently pressed key clears the held key; letting go of an earlier
    // key leaves keyBit as it was.
    if (game.stateManager.releasedBit == game.stateManager.keyBit) {
      game.stateManager.keyBit = 0;
      game.stateManager.activeKey = 0;
    }

    game.stateManager.lastKeyCode = 0;
  }

  // ----------------------------------------------------------------------
  // touches: a press, its drag from where it began, and its release
  public void pointerPressed(int x, int y) {
    game.pressX = game.dragOriginX = game.touchX = x;
    game.pressY = game.dragOriginY = game.touchY = y;
    game.dragDx = 0;
    game.dragDy = 0;
    game.touchTime = System.currentTimeMillis();
    game.touchEvent = game.touchPress;
    game.stateManager.tapCount++;
  }

  public void pointerDragged(int x, int y) {
    game.touchX = x;
    game.touchY = y;
    // While dragOriginX holds -999999, moves update the touch point but not the drag offset or the
    // move flag.
    if (game.dragOriginX != -999999) {
      game.dragDx = x - game.dragOriginX;
      game.dragDy = y - game.dragOriginY;
      game.stateManager.moveFlag = 1;
    }
  }

  // a press let go where it began is a tap, unless the game took the press already
  public void pointerReleased(int x, int y) {
    game.touchX = x;
    game.touchY = y;
    // Example: a press at (50,50) released at (58,45) is within 10 pixels on both axes, so it
    // counts as a tap if touchEvent is still the press; a release at (70,50) is 20 pixels off and
    // is handled as a release instead.
    if (Math.abs(x - game.pressX) < 10 && Math.abs(y - game.pressY) < 10) {
      game.touchEvent = game.touchEvent == game.touchPress ? game.touchTap : game.touchNone;
    } else {
      game.touchEvent = game.dragOriginX != -999999 ? game.touchRelease : game.touchNone;
    }
  }

  // apply new canvas metrics (either landscape or portrait)
  public void sizeChanged(int w, int h) {
    if (w != -1) {
      canvasWidth = w;
    } else {
      canvasWidth = getWidth();
    }
    if (h != -1) {
      canvasHeight = h;
    } else {
      canvasHeight = getHeight();
    }
    // layoutScreen runs only when the size differs from what the game last stored, while
    // updateLayout runs every time.
    if (game.stateWidth != canvasWidth || game.stateHeight != canvasHeight) {
      game.stateWidth = canvasWidth;
      game.stateHeight = canvasHeight;
      game.layoutScreen();
    }
    updateLayout();

    if (!game.ready) {
      game.ready = true;
    }
  }
}
