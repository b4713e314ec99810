import java.lang.reflect.Field;

import javax.microedition.midlet.MIDlet;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Drives the game as the emulator runs it: the MIDlet Idhun in MicroEmulator's Headless host,
 * on its own MIDlet class loader, keys in through the game's canvas, static state read back
 * through that loader.
 */
class Game {
    static final int LEFT_SOFT = -21, RIGHT_SOFT = -22;

    private static MIDlet last;
    private MIDlet midlet;

    /** Starts the MIDlet and waits until the sound prompt waits for a key. */
    static Game start() throws Exception {
        System.setProperty("java.awt.headless", "true");
        Headless.main(new String[] {"--device", "org/microemu/device/default/idhun.xml", "Idhun"});
        Game game = new Game();
        long end = System.currentTimeMillis() + 30000;
        while ((game.midlet = MIDletBridge.getCurrentMIDlet()) == null || game.midlet == last
                || !"Idhun".equals(game.midlet.getClass().getName())) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("the MIDlet did not start");
            }
            Thread.sleep(50);
        }
        while (game.get("screenStep") < 8) {
            Thread.sleep(20);
        }
        last = game.midlet;
        return game;
    }

    Object get(String className, String field) throws Exception {
        Field f = midlet.getClass().getClassLoader().loadClass(className).getDeclaredField(field);
        f.setAccessible(true);
        return f.get(null);
    }

    int get(String field) throws Exception {
        return ((Number) get("cGame", field)).intValue();
    }

    /** Waits until a numeric static field of cGame holds the value. */
    void waitUntil(String field, int value) throws Exception {
        long end = System.currentTimeMillis() + 20000;
        while (get(field) != value) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("cGame." + field + " stayed " + get(field) + ", not " + value);
            }
            Thread.sleep(20);
        }
    }

    /** Presses and releases a key, then lets the game run two frames. */
    void press(int keyCode) throws Exception {
        DisplayAccess display = MIDletBridge.getMIDletAccess(midlet).getDisplayAccess();
        display.keyPressed(keyCode);
        Thread.sleep(100);
        display.keyReleased(keyCode);
        Thread.sleep(200);
    }
}
