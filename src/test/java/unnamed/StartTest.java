/*
 * Starts the game once and checks what a first run reaches: menu page 25, sprite 62, 50 × 81 level
 * cells and a width of 360. After toMainMenu, option 0 is 0, music is off and firstRun is cleared.
 */
package unnamed;

import static org.junit.Assert.*;

import org.junit.Test;

public class StartTest {
    @Test
    public void startsThroughSplashAndLoadingToTheFirstRunPagesAndTheMainMenu() {
        IncaJewelsGame game = Player.start();
        assertEquals(2, game.stateMode);
        assertEquals("a first run opens the language page", 25, game.menu.id);
        assertNotNull(game.sprites[62]);
        assertEquals(50 * 81, game.chunkBuffers[2].length);
        assertEquals(360, game.stateWidth);
        Player.toMainMenu();
        assertEquals(0, game.options[0][0]);
        assertFalse(MusicPlayer.enabled);
        assertFalse(game.firstRun);
    }
}
