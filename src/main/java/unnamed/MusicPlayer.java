/*
 * Plays MIDI tracks held in a fixed array of realized players, with one current player at a time.
 * All state is static, so every instance shares it. stop(true) pauses while keeping the current
 * player and its position for a later resume. A plain stop or a switch to another track rewinds
 * the current player and releases it.
 */
package unnamed;

import java.io.ByteArrayInputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;

public class MusicPlayer {
  private static Player[] players;
  private static Player currentPlayer;
  private static int currentIndex;
  private static int loopCount;
  public static boolean enabled;
  public static boolean playing;

  private MusicPlayer() {
  }

  public MusicPlayer(int count) {
    players = new Player[count];
    currentIndex = -1;
    loopCount = -1;
    enabled = true;
    playing = false;
  }

  public void load(int index, byte[] data) {
    try {
      // A failed create or realize is swallowed and leaves the slot null, so play silently skips
      // that index.
      Player p = Manager.createPlayer(new ByteArrayInputStream(data), "audio/midi");
      p.realize();
      players[index] = p;
    }
    catch (Exception e) {
    }
  }

  private void startCurrent() {
    try {
      // A player that has already started is left alone, so calling this twice does not restart
      // the track.
      if ((currentPlayer == null) || (currentPlayer.getState() == Player.STARTED)) {
        return;
      }
      currentPlayer.prefetch();
      currentPlayer.setLoopCount(loopCount);
      currentPlayer.start();
    }
    catch (Exception e) {
      currentPlayer = null;
    }
  }

  public void resume(int trackIndex) {
    resume();
  }

  public void resume() {
    if (enabled && (currentPlayer != null) && playing) {
      startCurrent();
      playing = false;
    }
  }

  public void play(int index, int loopCount) {
    try {
      if (!enabled || (index >= players.length) || (players[index] == null)) {
        return;
      }
      // Asking again for the running track is ignored and keeps its loop count; the same track, if
      // loaded but stopped, restarts with the new count.
      if ((players[index] == currentPlayer) && (currentPlayer.getState() == Player.STARTED)) {
        return;
      }
      if (players[index] != currentPlayer) {
        playing = false;
        stop();
      }
      MusicPlayer.loopCount = loopCount;
      currentPlayer = players[index];
      startCurrent();
    }
    catch (Exception e) {
      currentPlayer = null;
    }
  }

  public void stop(boolean play) {
    playing = play;
    stop();
  }

  public void stop() {
    try {
      if (currentPlayer == null) {
        return;
      }
      if (currentPlayer.getState() == Player.STARTED) {
        currentPlayer.stop();
        if (!playing) {
          currentPlayer.setMediaTime(0);
        }
      }
      if (!playing) {
        loopCount = 1;
        if (currentPlayer.getState() == Player.PREFETCHED) {
          currentPlayer.deallocate();
        }
        currentPlayer = null;
      }
    }
    catch (Exception e) {
    }
  }
}
