/*
 * Checks that a game saved on exit survives a JVM restart. The JUnit test runs this class's main
 * twice as separate child JVMs that share one temporary user.home: first in phase save, then in
 * phase continue. Each child starts the game with file record stores, either plays and exits or
 * resumes, and prints one line starting with STATE that holds mode, level, score, moves left and
 * board. The two lines must be equal. The order matters because the continue child reads what the
 * save child wrote under user.home.
 */
package unnamed;

import static org.junit.Assert.*;
import static unnamed.Player.*;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

import com.mellato.IncaJewelsII;

// A game saved by destroyApp comes back after a restart: two JVMs in turn, sharing MicroEmulator's file RMS
// (user.home/.microemulator/suite-*/). Each runs main below and prints the game's state.
public class RestartTest {
    @Test
    public void aSavedGameContinuesAfterARestart() throws Exception {
        Path home = Files.createTempDirectory("restart");
        // Runs first and on its own, because the continue child below needs the record store this
        // child leaves in home.
        String saved = run(home, "save");
        // Checked between the two runs, so a missing record store fails here as a saving problem
        // before any load is tried.
        assertTrue("file RMS under user.home", Files.exists(home.resolve(".microemulator/suite-null/GAMESTATE_DEFAULTUSER.rs")));
        String loaded = run(home, "continue");
        // Sorting the paths in reverse puts each file before the folder holding it, so every
        // folder is empty by the time it is deleted. This runs before the asserts, so a failing
        // run still cleans up.
        Files.walk(home).sorted(Comparator.reverseOrder()).forEach(p -> p.toFile().delete());
        // The saved line is the failure message, so a failure shows exactly what the first child
        // printed.
        assertTrue(saved, saved.startsWith("STATE mode 0 level 0 score "));
        assertEquals("score, level, mode, moves left and board after the restart", saved, loaded);
    }

    /**
     * Starts a child JVM with the same java binary and class path, headless, with user.home set to
     * home, running main with the phase. Output and errors both go to phase.log in home. Returns
     * the first line starting with STATE, or fails with the whole log when there is none.
     */
    private static String run(Path home, String phase) throws Exception {
        String java = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
        File log = home.resolve(phase + ".log").toFile();
        Process child = new ProcessBuilder(java, "-Djava.awt.headless=true", "-Duser.home=" + home,
                "-cp", System.getProperty("java.class.path"), RestartTest.class.getName(), phase)
                .redirectErrorStream(true).redirectOutput(log).start();
        boolean ended = child.waitFor(60, TimeUnit.SECONDS);
        // Does nothing after a normal exit. After the 60-second timeout it kills the hung child,
        // so the log can be read and the test fails instead of waiting.
        child.destroyForcibly();
        String out = new String(Files.readAllBytes(log.toPath()), "UTF-8");
        // ended is tested first because exitValue throws IllegalThreadStateException for a process
        // that has not ended, and && skips the call in that case.
        assertTrue("child ended: " + out, ended && child.exitValue() == 0);
        return out.lines().filter(l -> l.startsWith("STATE ")).findFirst().orElseThrow(() -> new AssertionError(out));
    }

    // phase "save": new moves game, one rotation, destroyApp; phase "continue": Play -> Continue
    public static void main(String[] args) {
        try {
            // System.exit ends the JVM even while game threads are still running. The exit code
            // tells run the outcome: 0 when play returns, and 1 for any throwable, failed asserts
            // included, with the stack trace in the log.
            play(args[0]);
            System.exit(0);
        } catch (Throwable e) {
            e.printStackTrace();
            System.exit(1);
        }
    }

    private static void play(String phase) {
        // Record stores are backed by files under user.home, the one place both phases share.
        start("--rms", "file");
        if (phase.equals("save")) {
            toMainMenu();
            startLevelOne(0);
            game.score = 1234; // set up: points from earlier levels
            // Moves left before the rotation, captured so the wait below ends once key '1' has
            // used one.
            int moves = game.timeLeft;
            key('1');
            waitFor(() -> game.timeLeft < moves, 2000);
            sleep(1000); // a match and its refill settle
            // The state is printed only once play can move again with no redraw or board work
            // pending, so the board is not caught mid-refill.
            waitFor(() -> game.canMove && !game.redrawRequested && !game.boardDirty, 5000);
            System.out.println(state());
            IncaJewelsII.getInstance().destroyApp(true);
        } else {
            assertEquals("no first-run pages: the saved profile was read", 2, game.menu.id);
            choose(0);
            waitFor(() -> game.menu.id == 11, 2000);
            choose(0);
            waitFor(() -> game.stateMode == 4 && game.stateId == 0 && !game.menu.visible, 5000);
            sleep(300);
            System.out.println(state());
        }
    }

    /**
     * Builds the line compared between phases. The header fields come first, then one number per
     * cell of tileFrames in row order: cell[15] when cell[5] is 2, otherwise -1. Cells in any
     * other state therefore compare only by being in that state.
     */
    private static String state() {
        StringBuilder s = new StringBuilder("STATE mode " + game.gameMode + " level " + game.level + " score "
                + game.score + " moves " + game.timeLeft + " board");
        for (int[][] row : game.tileFrames) {
            for (int[] cell : row) {
                s.append(' ').append(cell[5] == 2 ? cell[15] : -1);
            }
        }
        return s.toString();
    }
}
