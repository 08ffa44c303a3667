package unnamed;

import static org.junit.Assert.*;
import static unnamed.Player.*;

import java.io.*;
import java.lang.reflect.Proxy;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.*;

import javax.microedition.io.ConnectionNotFoundException;

import org.junit.*;
import org.microemu.*;
import org.microemu.app.ui.Message;

// The online account and links against the stand-in server (stubs/GameServer.java) in a child process.
public class OnlineTest {
    static Process server;
    static List<String> urls = new Vector<>();

    @BeforeClass
    public static void startServerAndGame() throws Exception {
        ServerSocket free = new ServerSocket(0);
        int port = free.getLocalPort();
        free.close();
        server = new ProcessBuilder(ProcessHandle.current().info().command().get(), "stubs/GameServer.java", "" + port).start();
        String line = new BufferedReader(new InputStreamReader(server.getInputStream())).readLine();
        assertTrue("server: " + line, line != null && line.contains("listening"));
        File jad = File.createTempFile("online", ".jad");
        Files.write(jad.toPath(), ("MIDlet-1: IncaJewelsII,,com.mellato.IncaJewelsII\nMIDlet-Name: IncaJewelsII\nMIDlet-Vendor: Mellato\n"
                + "MIDlet-Version: 1.0\nGame-Server: http://127.0.0.1:" + port + "\n").getBytes());
        Message.addListener((level, title, text, e) -> urls.add(text.substring(text.indexOf("URL: ") + 5)));
        start("--propertiesjad", jad.getPath());
        toMainMenu();
    }

    @AfterClass
    public static void stopServer() {
        server.destroy();
    }

    static void page(int id) {
        waitFor(() -> game.stateMode == 2 && game.menu.id == id, 3000);
    }

    static void go(int item, int id) { // an item (choose(0) is FIRE on the selected one) or a key
        if (item < 0) {
            key(item);
        } else {
            choose(item);
        }
        page(id);
    }

    static void toAccount(int id) { // main menu → Options → Settings → Account
        go(1, 4);
        go(0, 3);
        go(5, id);
    }

    // types by tapping the on-screen keyboard (touch is on), then keeps or cancels with a soft key
    static void edit(int item, String text, int softKey) {
        choose(item);
        waitFor(() -> game.stateMode == 6, 2000);
        for (char c : text.toCharArray()) {
            int i = GameScreen.lowerAlphabet.toString().indexOf(c);
            tap(game.keyboardX + game.keyWidth * (i % 6) + 13, game.keyboardY + game.keyHeight * (i / 6) + 20);
        }
        go(softKey, 20);
    }

    static void signal(String name) throws Exception {
        new ProcessBuilder("kill", "-" + name, "" + server.pid()).start().waitFor();
    }

    // the server is stopped for a few frames, so the game sees the request under way
    static void slowRequest(int item, int page) throws Exception {
        signal("STOP");
        choose(item);
        waitFor(() -> game.stateMode == 7, 2000);
        sleep(200);
        signal("CONT");
        page(page);
    }

    static void checkAccount() {
        assertEquals("ann/pw1", game.audioManager.userName + "/" + game.audioManager.password);
    }

    static String message() {
        return game.stateManager.expand(game.currentText[136]).toString();
    }

    @Test
    public void accountAndLinks() throws Exception {
        toAccount(20);
        edit(0, "ann", RIGHT_SOFT);
        edit(0, "zz", LEFT_SOFT);
        edit(1, "pw1", RIGHT_SOFT);
        assertEquals("ann ***", game.currentText[114] + " " + game.currentText[116]);
        slowRequest(3, 21); // Register
        assertTrue(game.audioManager.registered && game.audioManager.loggedIn);
        checkAccount();
        choose(2); // Open website, Hall of fame (shows page 21 again), Back to Settings, Options, More games
        choose(1);
        go(4, 3);
        go(RIGHT_SOFT, 4);
        choose(3);
        waitFor(() -> urls.size() == 3, 2000);
        String site = "http://m.games.example";
        assertEquals(Arrays.asList("https://m.games.example/en/login/ann/pw1/", site + "/en/hall_of_fame/incajewelsii/", site), urls);
        MicroEmulator host = MIDletBridge.getMicroEmulator(); // a device that cannot open the link: back to the main menu
        MIDletBridge.setMicroEmulator((MicroEmulator) Proxy.newProxyInstance(MicroEmulator.class.getClassLoader(), new Class<?>[] {MicroEmulator.class},
                (proxy, method, args) -> {
                    if (method.getName().equals("platformRequest")) {
                        throw new ConnectionNotFoundException();
                    }
                    return method.invoke(host, args);
                }));
        go(0, 2); // More games again; then Account → Log out
        MIDletBridge.setMicroEmulator(host);
        toAccount(21);
        go(0, 20);
        edit(0, "ann", RIGHT_SOFT);
        edit(1, "bad", RIGHT_SOFT);
        slowRequest(2, 27); // Log in
        assertEquals("Wrong name or\npassword.", message());
        go(LEFT_SOFT, 20);
        edit(1, "pw1", RIGHT_SOFT);
        slowRequest(2, 21);
        checkAccount();
        server.destroyForcibly().waitFor(); // the server is gone
        go(0, 20); // Log out, Log in
        go(2, 27);
        assertEquals("Could not reach\nthe server.", message());
        go(LEFT_SOFT, 20);
    }
}
