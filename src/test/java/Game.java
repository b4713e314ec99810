import java.awt.image.BufferedImage;
import java.lang.reflect.Field;
import java.lang.reflect.Method;

import javax.microedition.midlet.MIDlet;

import org.microemu.MIDletBridge;
import org.microemu.RecordStoreManager;
import org.microemu.app.Common;
import org.microemu.app.Headless;
import org.microemu.device.DeviceFactory;
import org.microemu.device.j2se.J2SEMutableImage;
import org.microemu.util.MemoryRecordStoreManager;

/**
 * Drives the game as the emulator runs it: the MIDlet Idhun in MicroEmulator's Headless host,
 * on its own MIDlet class loader, keys in through the game's canvas, static state read back
 * through that loader.
 */
class Game {
    static final int LEFT_SOFT = -21, RIGHT_SOFT = -22;
    static final int UP = '2', LEFT = '4', FIRE = '5', RIGHT = '6', DOWN = '8';

    private static MIDlet last;
    MIDlet midlet;
    /** The phone's record stores, kept for a restart of the game. */
    RecordStoreManager store;

    /** Starts the MIDlet on a new phone and waits until the sound prompt waits for a key. */
    static Game start() throws Exception {
        return start(new MemoryRecordStoreManager());
    }

    /** A phone on which chapter n was reached and saved. */
    static Game startWithSavedChapter(int n) throws Exception {
        RecordStoreManager store = new MemoryRecordStoreManager();
        byte[] record = ("" + n).getBytes();
        store.openRecordStore("Idhunb", true).addRecord(record, 0, record.length);
        return start(store);
    }

    /** Starts the MIDlet on a phone with these record stores. */
    static Game start(RecordStoreManager store) throws Exception {
        return start(store, "idhun");
    }

    /** Starts the MIDlet on the phone that this device descriptor of the default skin describes. */
    static Game start(RecordStoreManager store, String device) throws Exception {
        if (last != null) {
            // The previous game's loop would go on painting through the host's shared display:
            // screen -1 is the game's own way to end its loop and the MIDlet.
            Field screen = last.getClass().getClassLoader().loadClass("cGame").getDeclaredField("screenState");
            screen.setAccessible(true);
            screen.set(null, (byte) -1);
            Thread.sleep(300);
        }
        System.setProperty("java.awt.headless", "true");
        Headless.main(new String[] {"--device", "org/microemu/device/default/" + device + ".xml", "Idhun"});
        // the game reads its progress after the splash, seconds after the start
        ((Common) MIDletBridge.getMicroEmulator()).setRecordStoreManager(store);
        Game game = new Game();
        game.store = store;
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

    /** Sound off, then the main menu. */
    Game toMainMenu() throws Exception {
        open(1, FIRE);
        return this;
    }

    /** From the start through the intro to the first level. */
    static Game newGame() throws Exception {
        Game game = start().toMainMenu();
        game.open(2, FIRE);
        game.open(10, FIRE);
        game.open(14, FIRE, FIRE, FIRE);
        return game;
    }

    Object get(String className, String field) throws Exception {
        Field f = midlet.getClass().getClassLoader().loadClass(className).getDeclaredField(field);
        f.setAccessible(true);
        return f.get(null);
    }

    /** Calls a static method of the game's class. */
    Object call(String className, String method, Class<?>[] types, Object... args) throws Exception {
        Method m = midlet.getClass().getClassLoader().loadClass(className).getDeclaredMethod(method, types);
        m.setAccessible(true);
        return m.invoke(null, args);
    }

    int get(String field) throws Exception {
        return ((Number) get("cGame", field)).intValue();
    }

    /** A field of an object of the game. */
    static Object field(Object object, String name) throws Exception {
        Field f = object.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(object);
    }

    static void set(Object object, String name, Object value) throws Exception {
        Field f = object.getClass().getDeclaredField(name);
        f.setAccessible(true);
        f.set(object, value);
    }

    static int number(Object object, String name) throws Exception {
        return ((Number) field(object, name)).intValue();
    }

    Object world() throws Exception {
        return get("cGame", "world");
    }

    Object hero() throws Exception {
        return field(world(), "hero");
    }

    /** Object i of the level. */
    Object object(int i) throws Exception {
        return ((Object[]) field(world(), "objects"))[i];
    }

    /** The map's tile value at (x, y): 0 walkable, 1 blocked. */
    int tile(int x, int y) throws Exception {
        return ((byte[][]) field(world(), "tiles"))[x][y];
    }

    Object dialog() throws Exception {
        return get("cGame", "dialog");
    }

    interface Check {
        boolean holds() throws Exception;
    }

    /** Waits until the check holds. */
    static void waitFor(Check check) throws Exception {
        long end = System.currentTimeMillis() + 20000;
        while (!check.holds()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("the game did not get there");
            }
            Thread.sleep(20);
        }
    }

    /** The hero's tile as "x,y". */
    String heroAt() throws Exception {
        return field(hero(), "position").toString();
    }

    /**
     * Waits until a numeric static field of cGame holds the value, then three frames more, in which
     * a new screen sets itself up.
     */
    void waitUntil(String field, int value) throws Exception {
        long end = System.currentTimeMillis() + 20000;
        while (get(field) != value) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("cGame." + field + " stayed " + get(field) + ", not " + value);
            }
            Thread.sleep(20);
        }
        Thread.sleep(250);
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

    /** Presses keys one after another, then waits for the screen they lead to. */
    void open(int screen, int... keyCodes) throws Exception {
        press(keyCodes);
        waitUntil("screenState", screen);
    }

    /** Turns to what lies that way of the hero and acts on it. */
    void use(int facing) throws Exception {
        hold(facing, 300);
        press(FIRE);
    }

    /** Presses keys one after another. */
    void press(int... keyCodes) throws Exception {
        for (int keyCode : keyCodes) {
            hold(keyCode, 100);
        }
    }

    /** Holds a key down for a time, then lets the game see it released. */
    void hold(int keyCode, int millis) throws Exception {
        keyDown(keyCode);
        Thread.sleep(millis);
        keyUp(keyCode);
    }

    void keyDown(int keyCode) {
        MIDletBridge.getMIDletAccess(midlet).getDisplayAccess().keyPressed(keyCode);
    }

    void keyUp(int keyCode) throws Exception {
        MIDletBridge.getMIDletAccess(midlet).getDisplayAccess().keyReleased(keyCode);
        Thread.sleep(200);
    }

    /** Holds a walk key until the hero has changed tile the given number of times. */
    void walk(int keyCode, int tiles) throws Exception {
        keyDown(keyCode);
        String at = heroAt();
        long end = System.currentTimeMillis() + 1000 * tiles + 2000;
        while (tiles > 0 && System.currentTimeMillis() < end) {
            Thread.sleep(10);
            if (!heroAt().equals(at)) {
                at = heroAt();
                tiles--;
            }
        }
        keyUp(keyCode);
        if (tiles > 0) {
            throw new AssertionError("the hero stopped at " + at);
        }
    }
}
