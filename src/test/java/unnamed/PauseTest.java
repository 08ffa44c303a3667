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
        IncaJewelsII.getInstance().commandAction(back, game.displayHost);
        waitFor(() -> game.menu.id == 2, 2000);

        choose(0);
        choose(0);
        waitFor(() -> game.menu.id == 18, 2000);
        choose(0);
        waitFor(() -> game.stateMode == 4 && game.stateId == 0 && !game.menu.visible, 5000);
        key(LEFT_SOFT);
        waitFor(() -> game.menu.id == 12 && game.menu.visible, 2000);
        assertTrue(game.pauseMenuOpen);
        choose(0); // Resume
        waitFor(() -> !game.menu.visible && !game.pauseMenuOpen, 2000);

        game.displayHost.hideNotify();
        assertTrue(game.menu.visible && game.menu.id == 12 && game.pauseMenuOpen);
        assertFalse(game.initialized);
        game.displayHost.showNotify();
        sleep(300);
        assertTrue("still paused after showNotify", game.menu.visible && game.menu.id == 12);
        choose(0);
        waitFor(() -> !game.menu.visible && !game.pauseMenuOpen && game.stateMode == 4, 2000);

        IncaJewelsII.getInstance().commandAction(back, game.displayHost);
        waitFor(() -> game.menu.id == 12 && game.menu.visible && game.pauseMenuOpen, 2000);
        IncaJewelsII.getInstance().commandAction(back, game.displayHost); // the pause page's back is Resume
        waitFor(() -> !game.menu.visible && !game.pauseMenuOpen, 2000);
        assertEquals(4, game.stateMode);
    }
}
