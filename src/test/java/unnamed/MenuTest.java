/*
 * Drives the game through its menu pages with simulated key presses and checks, after each step,
 * which page is shown and which option values changed. Both tests share one game, started once by
 * startGame, and run in name order. Each begins and ends on the main menu (page 2), so the second
 * relies on the first leaving the game there. The at and option helpers poll shared game state
 * because key presses take effect on the emulator's thread, not at once.
 */
package unnamed;

import static org.junit.Assert.*;
import static unnamed.Player.*;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

// Walks every page the game opens with keys, from the main menu and back.
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenuTest {
    /**
     * Holds the same instance that Player.start stores in Player.game, so this class's checks and
     * Player's helpers act on one game.
     */
    static IncaJewelsGame game;

    @BeforeClass
    public static void startGame() {
        // Runs once for the class, so the emulator starts only once. toMainMenu then leaves the
        // first-run language page with sound off.
        game = Player.start();
        toMainMenu();
    }

    /**
     * Polls every 20 ms for up to 3 s. The final assert reports -1 while the menu is hidden, so a
     * failure tells a hidden menu apart from a wrong page.
     */
    static void at(int page, String what) {
        long end = System.currentTimeMillis() + 3000;
        while (!(game.menu.visible && game.menu.id == page) && System.currentTimeMillis() < end) {
            sleep(20);
        }
        assertEquals(what, page, game.menu.visible ? game.menu.id : -1);
    }

    /**
     * Polls for up to 2 s, since the option changes only after the key is handled.
     */
    static void option(int row, int value, String what) {
        long end = System.currentTimeMillis() + 2000;
        while (game.options[row][0] != value && System.currentTimeMillis() < end) {
            sleep(20);
        }
        assertEquals(what, value, game.options[row][0]);
    }

    @Test
    public void a_modeChoiceLevelListHighScoresAndMessageBox() {
        choose(0);
        at(0, "Play opens the mode choice");
        key(RIGHT_SOFT);
        at(2, "back from the mode choice");
        choose(0);
        choose(0);
        at(18, "Moves mode opens the level list");
        String list = game.currentText[19].toString();
        // The limit of -1 keeps trailing empty pieces, so pieces minus one counts every marker,
        // even one at the end: "xMyM" split on M gives 3 pieces, hence 2 markers.
        assertEquals("50 level items", 50, list.split("#A02401", -1).length - 1);
        assertTrue("each level shows its score", list.contains("01#F9990000V0000000"));
        // Moves down three rows to level index 3. After 300 ms the page and stateMode must be
        // unchanged.
        choose(3);
        sleep(300);
        assertEquals("level 4 is locked: FIRE does nothing", 18, game.menu.id);
        assertEquals(2, game.stateMode);
        key(RIGHT_SOFT);
        at(2, "back from the level list");
        choose(1);
        at(4, "Options");
        choose(2);
        at(7, "High scores");
        assertTrue(game.currentText[17].toString().startsWith("HIGH SCORES\n\nMoves mode\n1000"));
        key(RIGHT_SOFT);
        at(4, "back from High scores to Options");
        // Opens the message box by calling the action directly. The next assertion needs text 136
        // to then hold text 118's content.
        game.dispatchAction(118, 1, 2, false);
        at(27, "the message box");
        assertEquals(game.currentText[118].toString(), game.currentText[136].toString());
        key(LEFT_SOFT);
        at(2, "the message's soft key runs its stored action 1/2");
    }

    @Test
    public void b_optionsSettingsHelpPauseAndContinue() {
        choose(1);
        at(4, "Options: #A0010400 opens page 4");
        choose(0);
        at(3, "Settings");
        key(FIRE);
        option(0, 1, "Sound: FIRE turns it on");
        key(LEFT);
        option(0, 0, "Sound: LEFT turns it off");
        key(DOWN);
        key(RIGHT);
        option(15, 2, "Difficulty: RIGHT to Hard");
        key(LEFT);
        option(15, 1, "Difficulty: LEFT to Normal");
        key(DOWN);
        // Controls starts at 2 here, FIRE wraps it to 0 and LEFT returns it to 2.
        key(FIRE);
        option(16, 0, "Controls: FIRE from Pick cells wraps to Touch cursor");
        key(LEFT);
        option(16, 2, "Controls: LEFT back to Pick cells");
        choose(1);
        at(25, "Language");
        choose(0);
        at(3, "English: back to Settings");
        choose(4);
        at(28, "Online scores");
        choose(1);
        at(3, "Off: back to Settings");
        // Choosing Off or On sets both options[17][0] and flags[12], so each pair is checked
        // together.
        assertEquals(0, game.options[17][0]);
        assertEquals(0, game.flags[12]);
        choose(4);
        choose(0);
        at(3, "On: back to Settings");
        assertEquals(1, game.options[17][0]);
        assertEquals(1, game.flags[12]);
        key(RIGHT_SOFT);
        at(4, "back from Settings");
        choose(1);
        at(5, "Help");
        choose(2);
        at(10, "a help topic");
        // spriteDefs[10][0] holds the index of the text the topic page shows.
        assertEquals("topic 2 shows text 77", 77, game.spriteDefs[10][0]);
        key(RIGHT_SOFT);
        at(5, "back to the help index");
        choose(5);
        at(6, "About");
        key(RIGHT_SOFT);
        at(5, "back from About to Help");
        key(RIGHT_SOFT);
        at(4, "back to Options");
        key(RIGHT_SOFT);
        at(2, "back to the main menu");

        startLevelOne(0);
        key(LEFT_SOFT);
        at(12, "soft key in play pauses");
        choose(2);
        at(13, "Main menu asks to confirm");
        choose(1);
        at(12, "No: back to the pause menu");
        choose(2);
        choose(0);
        at(2, "Yes: main menu");
        choose(0);
        // Page 11 appears only while a game is in progress, which the paused level left behind.
        at(11, "Play with a game in progress: Continue / New game");
        choose(0);
        waitFor(() -> game.stateMode == 4 && !game.menu.visible, 3000);
        key(LEFT_SOFT);
        at(12, "paused again");
        choose(2);
        choose(0);
        at(2, "main menu");
        choose(0);
        at(11, "Continue / New game");
        // Choosing New game rather than Continue brings up the mode choice, and RIGHT_SOFT then
        // leaves the main menu showing.
        choose(1);
        at(0, "New game: mode choice");
        key(RIGHT_SOFT);
        at(2, "back");
    }
}
