import java.awt.image.BufferedImage;
import java.lang.reflect.Field;

import javax.microedition.midlet.MIDlet;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.device.DeviceFactory;
import org.microemu.device.j2se.J2SEMutableImage;

/**
 * Drives the game as the emulator runs it: the MIDlet Idhun in MicroEmulator's Headless host,
 * on its own MIDlet class loader, keys in through the game's canvas, static state read back
 * through that loader.
 */
class Game {
    static final int LEFT_SOFT = -21, RIGHT_SOFT = -22;
    static final int UP = '2', LEFT = '4', FIRE = '5', RIGHT = '6', DOWN = '8';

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

    /** Entry i of the current screen's text table. */
    String text(int i) throws Exception {
        return ((String[]) get("cGame", "textTable"))[i];
    }

    boolean flag(String field) throws Exception {
        return ((Boolean) get("cGame", field)).booleanValue();
    }

    /** Pixels of the last frame the emulator showed. */
    int[] screen() {
        BufferedImage image = (BufferedImage) ((J2SEMutableImage) DeviceFactory.getDevice().getDeviceDisplay()
                .getDisplayImage()).getImage();
        return image.getRGB(0, 0, image.getWidth(), image.getHeight(), null, 0, image.getWidth());
    }

    /** Presses keys one after another. */
    void press(int... keyCodes) throws Exception {
        for (int keyCode : keyCodes) {
            press(keyCode);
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
