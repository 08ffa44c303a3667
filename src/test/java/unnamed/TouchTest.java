/*
 * Plays by computing screen points and sending taps and drags there. Menu lines come from the
 * menu's layout fields, soft buttons from itemTable, keys from the keyboard grid, and cells from
 * tileFrames. The tests share one started game and run in name order: a ends on the main menu that
 * b starts from, and b leaves a level open in control mode 2, which c relies on.
 */
package unnamed;

import static org.junit.Assert.*;
import static unnamed.Player.*;

import java.lang.reflect.Field;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

// Plays by touch only: menu lines, on-screen buttons, the keyboard, the board in control modes 0 and 2.
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class TouchTest {
    static IncaJewelsGame game;

    @BeforeClass
    public static void startGame() {
        game = Player.start();
        toMainMenu();
    }

    /**
     * Reads a private int field of LevelData from game.menu by reflection. If game.menu is not a
     * LevelData, getInt throws IllegalArgumentException.
     */
    static int menuField(String name) throws Exception {
        Field field = LevelData.class.getDeclaredField(name);
        field.setAccessible(true);
        return field.getInt(game.menu);
    }

    static void tapLine(int line) throws Exception {
        int height = menuField("lineHeight");
        tap(game.stateWidth / 2, menuField("top") - menuField("scroll") + line * height + height / 2);
    }

    // slot 0: left button (pause in play), 1: right button
    static void tapButton(int slot) {
        // menuSlots picks the item for the current buttonLayout. The item's row in itemTable spans
        // x from [7] to [8] and y from [5] to [6], and the tap goes to the box's centre.
        int[] button = game.itemTable[game.menuSlots[game.buttonLayout][slot]];
        tap((button[7] + button[8]) / 2, (button[5] + button[6]) / 2);
    }

    static void tapKey(char c) {
        // Keys are laid out keysPerRow to a row in lowerAlphabet order, so with 10 per row, key 13
        // sits in column 3 of row 1. Half a key sprite is added to hit its centre.
        int i = GameScreen.lowerAlphabet.toString().indexOf(c), n = GameScreen.keysPerRow;
        Viewport key = game.sprites[GameScreen.keySprite];
        tap(game.keyboardX + game.keyWidth * (i % n) + key.width / 2, game.keyboardY + game.keyHeight * (i / n) + key.height / 2);
    }

    static void tapCell(int row, int col, int dx) {
        // The first two values of the cell give its drawn corner. dx chooses the point across the
        // cell, and the tap lands 16 px below the corner.
        tap(game.tileFrames[row][col][0] + dx, game.tileFrames[row][col][1] + 16);
    }

    static void at(int page, String what) {
        long end = System.currentTimeMillis() + 3000;
        // Polls every 20 ms for up to three seconds. The assert reports -1 when no menu is
        // visible, so a hidden menu never matches a page id.
        while (!(game.menu.visible && game.menu.id == page) && System.currentTimeMillis() < end) {
            sleep(20);
        }
        assertEquals(what, page, game.menu.visible ? game.menu.id : -1);
    }

    static void settle() {
        // Waits for play with no menu showing, moves allowed and a clean board, then 300 ms more.
        waitFor(() -> game.stateId == 0 && !game.menu.visible && game.canMove && !game.boardDirty, 5000);
        sleep(300);
    }

    @Test
    public void a_menuLinesButtonsAndKeyboard() throws Exception {
        tapLine(1);
        at(4, "tap on 'Options'");
        tapButton(1);
        at(2, "the right button is Back");
        tapLine(1);
        tapLine(2);
        at(3, "tap on 'Settings'");
        tapLine(7);
        at(20, "tap on 'Account'");
        tapLine(2);
        waitFor(() -> game.stateMode == 6 && game.menu.id == 22, 2000);
        // The keyboard edits text 117. Letters and the digit 7 are appended, and '[' removes the
        // last character.
        String before = game.currentText[117].toString();
        tapKey('h');
        tapKey('i');
        tapKey('7');
        assertEquals(before + "hi7", game.currentText[117].toString());
        tapKey('[');
        assertEquals("'[' deletes", before + "hi", game.currentText[117].toString());
        tapButton(1);
        at(20, "the right button is OK");
        // OK copies the edited text 117 into text 114.
        assertEquals(before + "hi", game.currentText[114].toString());
        tapLine(6);
        at(3, "the Account page's Back line returns to Settings");
        tapButton(1);
        at(4, "back to Options");
        tapButton(1);
        at(2, "back to the main menu");
    }

    @Test
    public void b_boardByTouch() throws Exception {
        game.options[16][0] = 0; // control mode Touch cursor (the Controls option is MenuTest's)
        tapLine(0);
        at(0, "tap on 'Play'");
        tapLine(2);
        at(18, "tap on 'Moves mode'");
        tapLine(0);
        settle();
        int row = game.cursorRow, moves = game.timeLeft;
        // A tap two rows below the cursor moves it by one row, and the assert after settling shows
        // the move costs nothing.
        tapCell(row + 2, game.cursorCol, 19);
        waitFor(() -> game.cursorRow == row + 1, 2000);
        settle();
        assertEquals("moving costs no move", moves, game.timeLeft);
        int x = game.cursorX + game.sprites[48].width / 2, y = game.cursorY + 16;
        // A drag 60 px down from the cursor sprite's centre rotates the gems, so exactly one move
        // is spent.
        drag(x, y, x, y + 60);
        waitFor(() -> game.timeLeft == moves - 1, 2000);
        settle();
        tapButton(0);
        at(12, "the pause button");
        tapLine(2);
        settle();

        game.options[16][0] = 2; // control mode Pick cells
        int left = game.timeLeft;
        // In control mode 2, three taps make a move: cell (4, 2), then its neighbour (4, 3), then
        // the third cell the game stores in selRows/selCols[2]. The third tap costs one move and
        // resets selectionStage to 0.
        tapCell(4, 2, 12);
        waitFor(() -> game.selectionStage == 1, 2000);
        tapCell(4, 3, 12);
        waitFor(() -> game.selectionStage == 2, 2000);
        tapCell(game.selRows[2], game.selCols[2], 12);
        waitFor(() -> game.timeLeft == left - 1 && game.selectionStage == 0, 2000);
    }

    @Test
    public void c_pickModeSelectsTheGemUnderTheTap() {
        settle();
        game.selectionStage = 0; // a fresh pick, control mode Pick cells as left by b
        tapCell(4, 2, 33); // on the right part of gem (4, 2), drawn at x = tileFrames[4][2][0] .. +38
        waitFor(() -> game.selectionStage == 1, 2000);
        assertEquals("BUG IncaJewelsGame.processMovement: the Pick cells hit box is 9 px left of the drawn gem",
                2, game.selCols[0]);
    }
}
