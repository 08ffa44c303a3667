package unnamed;

import static org.junit.Assert.*;
import static unnamed.OnlineTest.*;
import static unnamed.Player.*;

import org.junit.*;

// High score uploads to the stand-in server (started as in OnlineTest), now and later, and with the server gone.
public class UploadTest {
    @BeforeClass
    public static void startAndRegister() throws Exception {
        startServerAndGame();
        toAccount(20); // name, password, Register
        edit(0, "bob", RIGHT_SOFT);
        edit(1, "pw2", RIGHT_SOFT);
        go(3, 21);
        go(4, 3);
        go(RIGHT_SOFT, 4);
        go(4, 2);
    }

    @AfterClass
    public static void stopServer() {
        OnlineTest.stopServer();
    }

    // the result box's key leads to the main menu
    static void closeResult() {
        go(LEFT_SOFT, 2);
    }

    // a new high score, then out of moves/time; on page 15 Upload (0) or Later (1)
    static void loseThen(int mode, int score, int item, int page) {
        startLevelOne(mode);
        game.score = score;
        game.timeLeft = 0;
        page(15);
        go(item, page);
    }

    @Test
    public void uploadsNowLaterAndWithoutServer() throws Exception {
        loseThen(0, 5000, 0, 27); // Upload
        assertEquals("Score sent!\nRank: 1\nPlayers: 1\nBest: 5000", message());
        assertEquals("1 0", game.ranks[0] + " " + game.flags[8]);
        closeResult();

        loseThen(1, 6000, 1, 2); // Later
        assertEquals(1, game.flags[8]);
        go(1, 24); // Upload scores → Upload now
        go(0, 27);
        assertEquals("Scores sent.", message());
        assertEquals("1 0", game.ranks[1] + " " + game.flags[8]);
        closeResult();

        server.destroyForcibly().waitFor(); // the server is gone
        loseThen(0, 7000, 0, 27);
        assertEquals("Could not reach\nthe server.", message());
        go(LEFT_SOFT, 2);
        assertEquals("the score waits to be sent", 1, game.flags[8]);
    }
}
