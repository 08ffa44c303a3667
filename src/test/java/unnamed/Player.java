package unnamed;

import java.util.function.BooleanSupplier;

import org.microemu.app.Headless;

import com.mellato.IncaJewelsII;

// Starts the MIDlet in MicroEmulator in this JVM and plays it as a player would: keys and touches on the canvas.
public class Player {
    public static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7;
    public static IncaJewelsGame game;

    // starts the game (once per JVM) and waits for its first menu
    public static IncaJewelsGame start(String... extra) {
        String[] args = new String[extra.length + 7];
        String[] base = {"--rms", "memory", "--appclassloader", "system", "--resizableDevice", "360", "640"};
        System.arraycopy(base, 0, args, 0, base.length);
        System.arraycopy(extra, 0, args, base.length, extra.length);
        String[] withMidlet = new String[args.length + 1];
        System.arraycopy(args, 0, withMidlet, 0, args.length);
        withMidlet[args.length] = "com.mellato.IncaJewelsII";
        IncaJewelsGame.getInstance(); // made before the MIDlet, which asks for it on another thread
        Thread host = new Thread(() -> Headless.main(withMidlet));
        host.setDaemon(true);
        host.start();
        waitFor(() -> IncaJewelsII.getInstance() != null && IncaJewelsGame.getInstance().menu != null
                && IncaJewelsGame.getInstance().menu.visible && IncaJewelsGame.getInstance().stateMode == 2, 20000);
        game = IncaJewelsGame.getInstance();
        return game;
    }

    // from a first run's language page to the main menu, sound off
    public static void toMainMenu() {
        key(FIRE);
        waitFor(() -> game.menu.id == 1, 2000);
        key(DOWN);
        key(FIRE);
        waitFor(() -> game.menu.id == 2, 2000);
    }

    public static void waitFor(BooleanSupplier condition, long millis) {
        long end = System.currentTimeMillis() + millis;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting; state " + (game == null ? "-" : game.stateMode + " page " + game.menu.id));
            }
            sleep(20);
        }
    }

    public static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }

    public static void key(int code) {
        game.displayHost.keyPressed(code);
        sleep(90);
        game.displayHost.keyReleased(code);
        sleep(90);
    }

    // moves down to the n-th shown item of the page and chooses it
    public static void choose(int n) {
        for (int i = 0; i < n; i++) {
            key(DOWN);
        }
        key(FIRE);
    }

    public static void tap(int x, int y) {
        game.displayHost.pointerPressed(x, y);
        sleep(90);
        game.displayHost.pointerReleased(x, y);
        sleep(90);
    }

    public static void drag(int x, int y, int toX, int toY) {
        game.displayHost.pointerPressed(x, y);
        sleep(90);
        game.displayHost.pointerDragged((x + toX) / 2, (y + toY) / 2);
        sleep(90);
        game.displayHost.pointerDragged(toX, toY);
        sleep(120);
        game.displayHost.pointerReleased(toX, toY);
        sleep(90);
    }

    // from the main menu: new game in a mode, level 1; waits for play
    public static void startLevelOne(int mode) {
        choose(0);
        waitFor(() -> game.menu.id == 0 || game.menu.id == 11, 2000);
        if (game.menu.id == 11) {
            choose(1);
            waitFor(() -> game.menu.id == 0, 2000);
        }
        choose(mode);
        waitFor(() -> game.menu.id == 18, 2000);
        key(FIRE);
        waitFor(() -> game.stateMode == 4 && game.stateId == 0 && !game.menu.visible, 5000);
    }
}
