/*
 * Runs the game as a MIDlet. The constructor prepares the shared game and shows its canvas. The
 * first startApp starts the game loop on its own thread, and later startApp and pauseApp calls
 * reach the canvas as show and hide notices. destroyApp saves the player's profile once and then
 * ends the MIDlet. A Back command is added only when the keyboard type property reports a single
 * back key.
 */
package com.mellato;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;

import unnamed.IncaJewelsGame;
import unnamed.AudioManager;

public class IncaJewelsII
extends MIDlet
implements CommandListener {

  /**
   * Set in the constructor, so getInstance returns null until the platform has built the MIDlet.
   */
  private static IncaJewelsII incaJewelsIIRef;

  public static IncaJewelsII getInstance() {
    return incaJewelsIIRef;
  }

  public IncaJewelsII() {
    incaJewelsIIRef = this;
    IncaJewelsGame game = IncaJewelsGame.getInstance();
    game.initGame();
    Display.getDisplay(this).setCurrent(game.displayHost);
    String keyboardType;
    if ((keyboardType = System.getProperty("com.nokia.keyboard.type")) != null
        && keyboardType.equals("OnekeyBack")) {
      // this device has a single "Back" key
      backCommand = new Command("Back", Command.BACK, 1);
      game.displayHost.addCommand(backCommand);
      game.displayHost.setCommandListener(this);
      game.flags[11] = 0;
    }
  }

  public void startApp() {
    // The platform calls startApp again after each pause; only the first call may start a thread,
    // otherwise a second game loop would run.
    if (!isGameAlreadyStarted) {
      isGameAlreadyStarted = true;
      // no game is running yet. start main game.
      Thread t = new Thread(IncaJewelsGame.getInstance());
      // Reads the real canvas size before the loop starts, so the first frame uses the right
      // layout.
      IncaJewelsGame.getInstance().displayHost.updateLayout();
      t.start();
    } else {
      // resuming: notify the display host
      IncaJewelsGame.getInstance().displayHost.showNotify();
    }
  }

  public void commandAction(Command c, Displayable d) {
    IncaJewelsGame gameRef;

    if (c == backCommand) {
      // this should only be the case if the device reports a single back key
      gameRef = IncaJewelsGame.getInstance();
      // The menu may not exist yet, and the pause request is then dropped.
      if (gameRef.menu != null) {
        gameRef.menu.pauseRequested = true;
      }
    }
  }

  public void pauseApp() {
    IncaJewelsGame g = IncaJewelsGame.getInstance();
    g.displayHost.hideNotify();
  }

  public void destroyApp(boolean b) {
    IncaJewelsGame gameRef = IncaJewelsGame.getInstance();
    // The inSaveState guard makes the save run at most once even if destroyApp is called again;
    // notifyDestroyed still runs every time.
    if (gameRef != null && !inSaveState) {
      inSaveState = true;
      gameRef.initialized = false;
      gameRef.busy = false;
      if (gameRef.soundController != null) {
        gameRef.soundController.stop();
      }

      gameRef.storage.saveProfile(AudioManager.getInstance().userName, false);

      gameRef = null;
    }
    System.gc();
    notifyDestroyed();
  }

  // ----------------------------------------------------------------------
  // private members

  private boolean inSaveState = false;
  private boolean isGameAlreadyStarted = false;
  private Command backCommand;
}
