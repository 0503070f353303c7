import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.function.BooleanSupplier;
import java.util.function.IntPredicate;

import javax.microedition.rms.RecordStore;

import org.microemu.app.Headless;

import static org.junit.Assert.assertTrue;

/**
 * Test helper: starts the MIDlet in MicroEmulator's headless runner with a JAD, as the CI does,
 * and drives its canvas as the host does (keyPressed / keyReleased), reading the game's state.
 */
final class Game {

    static final int SOFT_LEFT = -6;
    static final int SOFT_RIGHT = -7;
    static final int UP = -1;
    static final int DOWN = -2;
    static final int LEFT = -3;
    static final int RIGHT = -4;
    static final int FIRE = -5;

    static GameScreen screen;

    private Game() {
    }

    static GameScreen start(String jad) throws Exception {
        return start(jad, "memory");
    }

    static GameScreen start(String jad, String rms) throws Exception {
        Object old = screen;
        Headless.main(new String[] {"--rms", rms, "--appclassloader", "system", "Slyder", "--propertiesjad", jad});
        waitFor(() -> Slyder.instance != null && field(Slyder.instance, "screen") != null
                && field(Slyder.instance, "screen") != old, 5000);
        screen = (GameScreen) field(Slyder.instance, "screen");
        return screen;
    }

    static Object field(Object owner, String name) {
        try {
            Field f = owner.getClass().getDeclaredField(name);
            f.setAccessible(true);
            return f.get(owner);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    static Object get(String name) {
        return field(screen, name);
    }

    static int getInt(String name) {
        return (Integer) get(name);
    }

    static void set(String name, Object value) {
        try {
            Field f = GameScreen.class.getDeclaredField(name);
            f.setAccessible(true);
            f.set(screen, value);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Calls one of the screen's own methods, by name and argument count. */
    static Object call(String name, Object... args) throws Exception {
        for (Method m : GameScreen.class.getDeclaredMethods()) {
            if (m.getName().equals(name) && m.getParameterCount() == args.length) {
                m.setAccessible(true);
                return m.invoke(screen, args);
            }
        }
        throw new NoSuchMethodException(name);
    }

    static String text(int index) {
        return ((String[]) get("texts"))[index];
    }

    /** Waits until the condition holds, failing after the given milliseconds. */
    static void waitFor(BooleanSupplier condition, long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(10);
        }
    }

    static void waitMenu(int menu) throws InterruptedException {
        waitFor(() -> getInt("menuId") == menu, 15000);
    }

    static void waitState(int state) throws InterruptedException {
        waitPlay(shown -> shown == state);
    }

    /**
     * Waits for a state of play, then for the end of the frame that set it: a frame that loads a
     * map sets the state before it drops the keys pressed during the load. Returns the state.
     */
    static int waitPlay(IntPredicate state) throws InterruptedException {
        waitFor(() -> !(Boolean) get("inMenu") && state.test(getInt("state")), 15000);
        Thread.sleep(120);
        return getInt("state");
    }

    /**
     * One key press and release, each taken by the game loop (a frame runs every 40 ms); no release
     * follows a key that ended the game.
     */
    static void press(int keyCode) throws InterruptedException {
        screen.keyPressed(keyCode);
        waitFor(() -> !(Boolean) get("keyPressedFlag"), 2000);
        Thread.sleep(120);
        if (!(Boolean) get("threadRunning")) {
            return;
        }
        screen.keyReleased(keyCode);
        waitFor(() -> !(Boolean) get("keyReleasedFlag"), 2000);
        Thread.sleep(40);
    }

    static void press(int... keyCodes) throws InterruptedException {
        for (int keyCode : keyCodes) {
            press(keyCode);
        }
    }

    /** Plays moves written as U, D, L, R, each until the board is still again. */
    static void play(String moves) throws InterruptedException {
        for (char move : moves.toCharArray()) {
            press(move == 'U' ? UP : move == 'D' ? DOWN : move == 'L' ? LEFT : RIGHT);
            waitFor(() -> getInt("state") != 3, 15000);
        }
    }

    /** From the start: waits for the title, presses a key and picks a language (0 English). */
    static void pastTitle(int language) throws InterruptedException {
        waitFor(() -> getInt("menuId") == 103 && (Boolean) get("titleReady"), 20000);
        press(FIRE);
        waitMenu(42);
        for (int i = getInt("menuSelection"); i < language; i++) {
            press(DOWN);
        }
        press(FIRE);
        waitMenu(0);
    }

    /** From the main menu, with a puzzle saved, to the start menu of a new puzzle game. */
    static void newPuzzleOverSaved() throws InterruptedException {
        press(FIRE, FIRE);
        waitMenu(24);
        press(DOWN, FIRE);
        waitMenu(10);
    }

    /** From the main menu to the about page. */
    static void openAbout() throws InterruptedException {
        press(DOWN, DOWN, DOWN, DOWN, FIRE);
        waitMenu(5);
    }

    /** In play: the in-game menu, quit, yes. */
    static void quitToMainMenu() throws InterruptedException {
        press(SOFT_LEFT);
        waitMenu(7);
        press(UP, FIRE);
        waitMenu(9);
        press(SOFT_LEFT);
        waitMenu(0);
    }

    /** The items of the menu shown. */
    static String items() {
        int[] items = (int[]) get("menuItems");
        StringBuilder list = new StringBuilder("[");
        for (int i = 0; i < getInt("menuCount"); i++) {
            list.append(i > 0 ? ", " : "").append(items[i]);
        }
        return list.append(']').toString();
    }

    /** The one record of a record store of the game. */
    static byte[] record(String name) throws Exception {
        RecordStore store = RecordStore.openRecordStore(name, false);
        try {
            return store.getRecord(1);
        } finally {
            store.closeRecordStore();
        }
    }

    /** From the main menu to the first map of a new puzzle game, past its tip page. */
    static void newPuzzle() throws InterruptedException {
        press(FIRE, FIRE, FIRE);
        waitMenu(10);
        press(FIRE);
        pastTip();
    }

    /** Waits for a map's tip page and leaves it for play. */
    static void pastTip() throws InterruptedException {
        waitState(1);
        press(FIRE);
        waitState(2);
    }
}
