package com.mellato;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;

import unnamed.GameCanvas;
import unnamed.GameEngine;
import unnamed.PlayerProfile;

public class IncaJewelsII
extends MIDlet
implements CommandListener {

  private static IncaJewelsII incaJewelsIIRef;

  public static IncaJewelsII getInstance() {
    return incaJewelsIIRef;
  }

  public IncaJewelsII() {
    incaJewelsIIRef = this;
    GameEngine engine = GameCanvas.getInstance();
    engine.initGame();
    Display.getDisplay(this).setCurrent(engine.displayHost);
    String keyboardType;
    if ((keyboardType = System.getProperty("com.nokia.keyboard.type")) != null
        && keyboardType.equals("OnekeyBack")) {
      // this device has a single "Back" key
      backCommand = new Command("Back", Command.BACK, 1);
      ((Displayable) engine.displayHost).addCommand(backCommand);
      ((Displayable) engine.displayHost).setCommandListener(this);
      engine.stateFlags[11] = 0;
    }
  }

  public void startApp() {
    if (!isGameAlreadyStarted) {
      isGameAlreadyStarted = true;
      // no game is running yet. start main game.
      Thread t = new Thread(GameCanvas.getInstance());
      GameCanvas.getInstance().displayHost.updateLayout();
      t.start();
    } else {
      // resuming: notify the display host
      GameCanvas.getInstance().displayHost.showNotify();
    }
  }

  public void commandAction(Command c, Displayable d) {
    GameEngine gameRef;

    if (c == backCommand) {
      // this should only be the case if the device reports a single back key
      gameRef = GameCanvas.getInstance();
      if (gameRef.sceneController != null) {
        gameRef.sceneController.backRequested = true;
      }
    }
  }

  public void pauseApp() {
    GameEngine g = GameCanvas.getInstance();
    g.displayHost.hideNotify();
  }

  public void destroyApp(boolean b) {
    GameEngine gameRef = GameCanvas.getInstance();
    if (gameRef != null && !inSaveState) {
      inSaveState = true;
      gameRef.frameReady = false;
      gameRef.running = false;
      if (gameRef.soundController != null) {
        gameRef.soundController.stop();
      }

      gameRef.prefs.saveProfile(PlayerProfile.getInstance().profileKey, false);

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
