package unnamed;

import static org.junit.Assert.*;
import static unnamed.Player.*;

import java.lang.reflect.Field;
import java.nio.ByteBuffer;

import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

import org.junit.Test;

import com.mellato.IncaJewelsII;

// Plays with keys only (control mode chosen on the settings page): a time-mode level lost, a moves-mode level won,
// the next level, then the main menu's Exit and the profile left in RMS.
public class PlayTest {
    @Test
    public void losesWinsGoesOnAndExits() throws Exception {
        start();
        toMainMenu();
        choose(1); // Options -> Settings
        choose(0);
        waitFor(() -> game.menu.id == 3, 2000);
        key(DOWN);
        key(DOWN);
        key(LEFT); // Controls: Pick cells -> Keys only
        assertEquals(1, game.options[16][0]);
        key(DOWN);
        key(DOWN);
        key(FIRE); // Online scores -> Off
        waitFor(() -> game.menu.id == 28, 2000);
        choose(1);
        waitFor(() -> game.menu.id == 3, 2000);
        assertEquals(0, game.options[17][0]);
        key(RIGHT_SOFT);
        key(RIGHT_SOFT);
        waitFor(() -> game.menu.id == 2, 2000);

        // time mode: a score above the stored 1000 and one second left (set up), then the clock runs out
        startLevelOne(1);
        assertEquals(1, game.gameMode);
        game.score = 1500;
        game.timeLeft = 1;
        waitFor(() -> game.stateMode == 2 && game.menu.visible, 8000);
        assertEquals("the only life is lost", 0, game.livesLeft);
        assertFalse(game.gameInProgress);
        assertEquals(1500, game.highScores[1]);
        assertEquals("online off: game over goes to the main menu", 2, game.menu.id);

        // moves mode: one cell keeps its background (set up, tileCount = 1); a rotation makes a row of three over it
        startLevelOne(0);
        waitFor(() -> game.canMove && !game.redrawRequested && !game.boardDirty, 3000);
        assertEquals(4, game.cursorCol);
        assertEquals(4, game.cursorRow);
        assertEquals(-1, game.cursorStep); // cursor over (4,4), (4,5), (5,4); '1' moves (5,4) to (4,4)
        int[][][] t = game.tileFrames;
        for (int row = game.boardMinRow; row < game.boardMaxRow; row++) {
            for (int col = game.boardMinCol; col < game.boardMaxCol; col++) {
                t[row][col][17] &= ~7;
            }
        }
        for (int col : new int[] {2, 3, 5}) {
            t[4][col][15] = 0;
            t[4][col][2] = 0;
        }
        t[4][2][17] |= 1;
        game.tileCount = 1;
        int moves = game.timeLeft;
        key('1');
        assertEquals("a rotation costs a move", moves - 1, game.timeLeft);
        waitFor(() -> game.menu.id == 8 && game.menu.visible, 10000);
        assertEquals(0, game.tileCount);
        assertTrue(game.score > 0);
        key(FIRE); // Next level
        waitFor(() -> game.stateMode == 4 && game.stateId == 0 && !game.menu.visible, 8000);
        assertEquals(1, game.level);
        assertEquals(0, game.gameMode);

        // pause -> Main menu -> Yes -> Exit: the loop ends and destroyApp saves the profile
        key(LEFT_SOFT);
        waitFor(() -> game.menu.id == 12, 2000);
        choose(2);
        waitFor(() -> game.menu.id == 13, 2000);
        choose(0);
        waitFor(() -> game.menu.id == 2 && game.stateMode == 2, 2000);
        choose(2);
        Field destroyed = MIDlet.class.getDeclaredField("destroyed");
        destroyed.setAccessible(true);
        waitFor(() -> get(destroyed), 3000);
        assertFalse(game.busy);
        RecordStore profiles = RecordStore.openRecordStore("PROFILES", false);
        assertEquals("DEFAULTUSER", new String(profiles.getRecord(1), "UTF-8"));
        RecordStore user = RecordStore.openRecordStore("DEFAULTUSER", false);
        assertEquals(46, user.getNumRecords());
        assertEquals("level", 1, intAt(user, 3));
        assertEquals("game in progress", 1, intAt(user, 7));
        assertEquals("controls", 1, intAt(user, 11 + 16));
        assertEquals("time mode high score", 1500, intAt(user, 34));
    }

    private static boolean get(Field f) {
        try {
            return f.getBoolean(IncaJewelsII.getInstance());
        } catch (IllegalAccessException e) {
            throw new AssertionError(e);
        }
    }

    private static int intAt(RecordStore store, int record) throws Exception {
        return ByteBuffer.wrap(store.getRecord(record)).getInt();
    }
}
