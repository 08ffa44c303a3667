package unnamed;

import static org.junit.Assert.*;
import static unnamed.Player.*;

import java.lang.reflect.Field;

import javax.microedition.lcdui.Command;

import org.junit.Test;

import com.mellato.IncaJewelsII;

// Pausing in play (soft key, canvas hidden, the Back command of a OnekeyBack device) and resuming; Back in menus.
public class PauseTest {
    @Test
    public void pausesAndResumes() throws Exception {
        System.setProperty("com.nokia.keyboard.type", "OnekeyBack");
        start();
        toMainMenu();
        Field field = IncaJewelsII.class.getDeclaredField("backCommand");
        field.setAccessible(true);
        Command back = (Command) field.get(IncaJewelsII.getInstance());
        assertNotNull("a OnekeyBack device gets a Back command", back);

        // Exit is hidden: Options is the last item of the main menu; Back there returns to the main menu
        choose(5);
        waitFor(() -> game.menu.id == 4, 2000);
        IncaJewelsII.getInstance().commandAction(back, game.engine);
        waitFor(() -> game.menu.id == 2, 2000);

        game.maxLevel[0] = 3; // set up: level 4 unlocked
        choose(0);
        choose(0);
        waitFor(() -> game.menu.id == 18, 2000);
        choose(3);
        waitFor(() -> game.stateMode == 4 && game.stateId == 0 && !game.menu.visible, 5000);
        assertEquals(3, game.level);
        key(LEFT_SOFT);
        waitFor(() -> game.menu.id == 12 && game.menu.visible, 2000);
        assertTrue(game.pauseMenuOpen);
        choose(0); // Resume
        waitFor(() -> !game.menu.visible && !game.pauseMenuOpen, 2000);

        game.engine.hideNotify();
        assertTrue(game.menu.visible && game.menu.id == 12 && game.pauseMenuOpen);
        assertFalse(game.initialized);
        game.engine.showNotify();
        sleep(300);
        assertTrue("still paused after showNotify", game.menu.visible && game.menu.id == 12);
        choose(0);
        waitFor(() -> !game.menu.visible && !game.pauseMenuOpen && game.stateMode == 4, 2000);

        IncaJewelsII.getInstance().commandAction(back, game.engine);
        waitFor(() -> game.menu.id == 12 && game.menu.visible && game.pauseMenuOpen, 2000);
        IncaJewelsII.getInstance().commandAction(back, game.engine); // the pause page's back is Resume
        waitFor(() -> !game.menu.visible && !game.pauseMenuOpen, 2000);
        assertEquals(4, game.stateMode);

        // level 4's layout has holes (code 0) in its corners and a power-up on a random gem (code 39)
        StringBuilder wrong = new StringBuilder();
        for (int row = game.boardMinRow; row < game.boardMaxRow; row++) {
            for (int col = game.boardMinCol; col < game.boardMaxCol; col++) {
                int code = game.chunkBuffers[2][game.level * 81 + row * 9 + col];
                int kind = code > 20 ? code % 10 : code;
                int state = game.tileFrames[row][col][5];
                if (kind == 0 || kind == 12 ? state != 128 : state == 0) {
                    wrong.append(" (" + col + "," + row + ") code " + code + " state " + state);
                }
            }
        }
        assertEquals("BUG buildBoard: holes must be walls (128), every other cell a gem", "", wrong.toString());
    }
}
