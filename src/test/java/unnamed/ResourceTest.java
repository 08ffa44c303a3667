/*
 * Checks that the bundled .dat files and pictures load from the classpath, then plays into
 * moves-mode levels and compares each built board with its level file. One game, started once,
 * serves every test, and the tests run in name order. startGame unlocks every moves-mode level so
 * the level list accepts any index. parse reads the record stream, play navigates to a level, and
 * checkBoard compares the loaded cells and tile states.
 */
package unnamed;

import static org.junit.Assert.*;
import static unnamed.Player.*;

import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Arrays;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

// The resource files load and parse, and a level of each level file builds a board.
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ResourceTest {
    /**
     * This is the same instance that Player.start stores in Player.game.
     */
    static IncaJewelsGame game;

    @BeforeClass
    public static void startGame() {
        game = Player.start();
        toMainMenu();
        // With 49 as the highest open index, all 50 items of the moves-mode level list can be
        // chosen.
        game.maxLevel[0] = 49; // every level of moves mode unlocked
    }

    // the records of a .dat file; the cell codes of level when it holds that level's record
    static byte[] parse(String name, int level) throws Exception {
        // A record is one kind byte (1 to 5), an unsigned short index and an int length, followed
        // by that many bytes. A kind-4 record holds 81-byte levels starting at its index. For
        // index 13 and level 15 the slice is bytes 162 to 243. When no kind-4 record covers the
        // level the result is null, and a level of -1 never matches, so those calls only check the
        // format.
        byte[] cells = null;
        int records = 0;
        try (InputStream stream = ResourceTest.class.getResourceAsStream(name)) {
            assertNotNull(name, stream);
            DataInputStream in = new DataInputStream(stream);
            // EOF is accepted only where a kind byte is expected. A record cut short throws from
            // the readUnsignedShort, readInt or readFully calls.
            for (int kind; (kind = in.read()) != -1; records++) {
                assertTrue(name + " kind " + kind, kind >= 1 && kind <= 5);
                int index = in.readUnsignedShort();
                byte[] payload = new byte[in.readInt()];
                in.readFully(payload);
                if (kind == 4 && level >= index && level < index + payload.length / 81) {
                    cells = Arrays.copyOfRange(payload, (level - index) * 81, (level - index + 1) * 81);
                }
            }
        }
        assertTrue(name + " has records", records > 0);
        return cells;
    }

    static void at(int page) {
        waitFor(() -> game.menu.visible && game.menu.id == page, 3000);
    }

    // from the main menu or from play to the moves mode level list, then FIRE on level index
    static void play(int level) {
        // From play the route is pause, then Main menu, then Yes.
        if (game.stateMode == 4) {
            key(LEFT_SOFT);
            at(12);
            choose(2);
            at(13);
            choose(0);
            at(2);
        }
        choose(0);
        waitFor(() -> game.menu.id == 0 || game.menu.id == 11, 2000);
        // Page 11 appears while a game is in progress, and its second item starts a new game.
        if (game.menu.id == 11) {
            choose(1);
            at(0);
        }
        choose(0);
        at(18);
        // Presses DOWN once per index, then waits until game.level matches.
        choose(level);
        waitFor(() -> game.stateMode == 4 && game.stateId == 0 && !game.menu.visible && game.level == level, 8000);
    }

    static void checkBoard(int level) throws Exception {
        // Each level file holds 13 levels, so level 39 needs chunk 3, read from res13.dat.
        assertEquals("level file of level index " + level, level / 13, game.loadedChunk);
        byte[] cells = parse("/res" + (10 + level / 13) + ".dat", level);
        // The game's cells for a level sit at level times 81 in chunkBuffers[2]; level 13 uses
        // bytes 1053 to 1133.
        assertArrayEquals(cells, Arrays.copyOfRange(game.chunkBuffers[2], level * 81, level * 81 + 81));
        assertTrue(game.tileCount > 0);
        // hidden cells are walls, every other cell of the board holds a gem; tileCount counts the backgrounds
        int backgrounds = 0;
        for (int row = game.boardMinRow; row < game.boardMaxRow; row++) {
            for (int col = game.boardMinCol; col < game.boardMaxCol; col++) {
                int[] tile = game.tileFrames[row][col];
                int code = cells[row * 9 + col];
                // Code 12 must give state 128 and every other code state 2 or 256.
                assertTrue("cell " + col + "," + row + " code " + code + " state " + tile[5], code == 12 ? tile[5] == 128 : tile[5] == 2 || tile[5] == 256);
                // Any of the low three bits of tile[17] marks a background.
                backgrounds += (tile[17] & 7) != 0 ? 1 : 0;
            }
        }
        assertEquals(game.tileCount, backgrounds);
    }

    @Test
    public void a_everyResourceLoads() throws Exception {
        // Indexes 0 to 13 are parsed, except 9.
        for (int i = 0; i <= 13; i++) {
            if (i != 9) {
                parse("/res" + i + ".dat", -1);
            }
        }
        for (String picture : new String[] {"/tgl.png", "/wr.png", "/wo.png"}) {
            assertTrue(picture, Menu.load(picture).getWidth() > 0);
        }
    }

    @Test
    public void b_aLevelOfEachFileBuildsABoard() throws Exception {
        // These are the first levels of the four level files, res10 to res13.
        for (int level : new int[] {0, 13, 26, 39}) {
            play(level);
            checkBoard(level);
        }
    }

    @Test
    public void c_playCrossingLevel13LoadsTheNextFile() throws Exception {
        play(12);
        assertEquals(0, game.loadedChunk);
        // With no backgrounds left the game shows page 8, whose text 10 ends with the Next level
        // item.
        game.tileCount = 0; // set up: the level is cleared
        at(8);
        assertTrue(game.currentText[10].toString().endsWith("Next level"));
        key(FIRE);
        waitFor(() -> game.stateMode == 4 && game.stateId == 0 && !game.menu.visible, 8000);
        // Reaching level 13 needs chunk 1, so checkBoard also confirms that the next file was
        // loaded.
        assertEquals(13, game.level);
        checkBoard(13);
    }
}
