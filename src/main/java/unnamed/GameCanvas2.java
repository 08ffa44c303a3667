package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public class GameCanvas2
    extends Canvas {

  // member variables
  public GameCanvas game;

  public int
  canvasWidth;
  public int
  canvasHeight;
  public int
  layoutMode;

  public GameImage
  landscapeImage;
  public GameImage
  portraitImage;

  private static GameCanvas2 instance;

  public GameCanvas2() {
    canvasWidth = 128;
    canvasHeight = 128;
    layoutMode = -1;
    game = GameCanvas.getInstance();
    setFullScreenMode(true);
  }

  public static GameCanvas2 getInstance() {
    if (instance == null) {
      instance = new GameCanvas2();
    }
    return instance;
  }

  public void updateLayout() {
    canvasWidth = getWidth();
    canvasHeight = getHeight();
    layoutMode = 0;

    if (canvasWidth < 128 && canvasWidth < canvasHeight) {
      layoutMode = 1;
      if (landscapeImage == null) {
        try {
          landscapeImage = GameImage.load(((GameEngine) game).baseUrl + "/wr.png");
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
          portraitImage = GameImage.load(((GameEngine) game).baseUrl + "/wo.png");
        }
        catch (Exception err) {
          portraitImage = null;
        }
      }
    }
  }

  // ----------------------------------------------------------------------
  public void flush() {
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
    if (game.soundController != null && !((GameEngine) game).muted) {
      game.soundController.resume();
    }
    // forget key state from before the canvas was hidden
    if (game.resourceLoader != null) {
      game.resourceLoader.repeatCount = 0;
      game.resourceLoader.lastKeyCode = 0;
    }
    game.frameReady = true;
    ((GameEngine) game).visible = true;

    sizeChanged( -1, -1);
  }

  public void hideNotify() {
    game.frameReady = false;
    if (game.soundController != null) {
      game.soundController.setPlaying(true);
    }
    if (game.currentState == 4
        && !((GameEngine) game).muted) {
      game.isActionAllowed(13, 0, 0, false);
      game.resourceLoader.focused = false;
    }
  }

  // ----------------------------------------------------------------------
  public void keyPressed(int keyCode) {
    int keyMask = game.resourceLoader.mapKey(keyCode);

    // presets key flag for polling
    game.resourceLoader.keyBit = keyMask;
    game.resourceLoader.keysDown |= keyMask;
    game.resourceLoader.lastKeyCode = keyCode;
  }

  // ----------------------------------------------------------------------
  public void keyReleased(int keyCode) {
    int keyMask = game.resourceLoader.mapKey(keyCode);

    // clear key flags: only report next pressed key...
    game.resourceLoader.releasedBit = keyMask;
    game.resourceLoader.keysUp |= keyMask;
    if (game.resourceLoader.releasedBit == game.resourceLoader.keyBit) {
      game.resourceLoader.keyBit = 0;
      game.resourceLoader.activeKey = 0;
    }

    game.resourceLoader.lastKeyCode = 0;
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
    if (game.screenWidth != canvasWidth || game.screenHeight != canvasHeight) {
      game.screenWidth = canvasWidth;
      game.screenHeight = canvasHeight;
      game.layoutScreen();
    }
    updateLayout();

    if (!((GameEngine) game).shutdownRequested) {
      ((GameEngine) game).shutdownRequested = true;
    }
  }
}
