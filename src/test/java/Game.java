import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

import org.microemu.app.Headless;

import static org.junit.Assert.assertTrue;

/**
 * Test helper: starts the MIDlet in MicroEmulator's headless runner with a JAD, as the CI does,
 * and drives its canvas as the host does (keyPressed / keyReleased), reading the game's state.
 */
final class Game {

    static GameScreen screen;

    private Game() {
    }

    static GameScreen start(String jad) throws Exception {
        Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system", "Slyder", "--propertiesjad", jad});
        waitFor(() -> Slyder.instance != null && field(Slyder.instance, "screen") != null, 5000);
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

    /** One key press and release, each taken by the game loop before the next. */
    static void press(int keyCode) throws InterruptedException {
        screen.keyPressed(keyCode);
        waitFor(() -> !(Boolean) get("keyPressedFlag"), 2000);
        screen.keyReleased(keyCode);
        waitFor(() -> !(Boolean) get("keyReleasedFlag"), 2000);
    }
}
