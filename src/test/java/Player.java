import java.lang.reflect.Field;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Runs the MIDlet Trial in MicroEmulator's headless launcher and plays it through the display's
 * key events, as a person at the keypad would. One per test JVM.
 */
public final class Player {
    /**
     * Game keys as negative codes. Digits are passed as their characters.
     */
    public static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7;
    public final Object canvas;

    public Player() throws Exception {
        // Headless launches the MIDlet named Trial. MIDletBridge holds one current MIDlet, hence
        // one Player per JVM.
        Headless.main(new String[] {"Trial"});
        canvas = get(MIDletBridge.getCurrentMIDlet(), "canvas");
    }

    /** Starts the game and answers the language list and the sound question, up to the main menu. */
    public static Player atMainMenu(int language) throws Exception {
        Player player = new Player();
        // 22 is the language list and 23 the sound question, which the right soft key answers.
        player.waitFor(22, 30000);
        for (int i = 0; i < language; i++) {
            player.press(DOWN);
        }
        player.press(FIRE);
        player.waitFor(23, 2000);
        player.press(RIGHT_SOFT);
        player.waitFor(5, 2000);
        return player;
    }

    /** Presses and releases a key: a game key above or a digit as its character. */
    public void press(int key) throws Exception {
        MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed(key);
        // Key down and key up are 200 ms apart, and the next key comes at least 200 ms later.
        Thread.sleep(200);
        MIDletBridge.getMIDletAccess().getDisplayAccess().keyReleased(key);
        Thread.sleep(200);
    }

    /** Moves the caret down rows times, then fire, and waits for the state that leads to. */
    public void pick(int rows, int state) throws Exception {
        for (int i = 0; i < rows; i++) {
            press(DOWN);
        }
        press(FIRE);
        waitFor(state, 5000);
    }

    public void hold(int key) {
        MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed(key);
    }

    public void release(int key) {
        MIDletBridge.getMIDletAccess().getDisplayAccess().keyReleased(key);
    }

    public int state() throws Exception {
        return ((Integer) get(canvas, "state")).intValue();
    }

    /** Waits until the game loop stands in the state; fails the test after the time. */
    public void waitFor(int state, long millis) throws Exception {
        long end = System.currentTimeMillis() + millis;
        // Polls every 50 ms. The failure names the state last seen.
        while (state() != state) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("state " + state() + ", expected " + state);
            }
            Thread.sleep(50);
        }
    }

    public Object field(String name) throws Exception {
        return get(canvas, name);
    }

    /** A static field of one of the game's classes, as the MIDlet's class loader holds it. */
    public Object global(String className, String name) throws Exception {
        // The game's classes come from the MIDlet's loader. The same name loaded elsewhere would
        // be another class with its own statics.
        Field field = canvas.getClass().getClassLoader().loadClass(className).getDeclaredField(name);
        field.setAccessible(true);
        return field.get(null);
    }

    public static Object get(Object target, String name) throws Exception {
        // getDeclaredField sees only one class, so the name is sought up the superclass chain.
        for (Class type = target.getClass(); type != null; type = type.getSuperclass()) {
            try {
                Field field = type.getDeclaredField(name);
                field.setAccessible(true);
                return field.get(target);
            } catch (NoSuchFieldException e) {
                // look in the superclass
            }
        }
        // Thrown only when no class in the chain declares the name.
        throw new NoSuchFieldException(name);
    }
}
