/*
 * Tests the menus of a freshly started game, each on a new phone with empty in-memory record
 * stores, by pressing keys through Game and reading cGame's static fields and the emulator's last
 * frame. They cover the sound prompt, main-menu navigation, keys queued while a screen opens,
 * cropping on a smaller device, the sound line, the option pages, the exit prompt, the extra pages
 * and the locked chapter list.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.Test;
import org.microemu.util.MemoryRecordStoreManager;

/** Jobs 1, 2, 3, 6 and 7, and the menu rules they rest on. */
public class MenuTest {

    private static Game mainMenu() throws Exception {
        // Fire answers the sound prompt with sound off and opens the main menu, screen 1.
        return Game.start().toMainMenu();
    }

    @Test
    public void startAsksForSoundAndTheAnswerSetsIt() throws Exception {
        Game game = Game.start();
        assertEquals(0, game.get("screenState"));
        assertEquals("Включить звук?", game.text(0));
        // Up then left soft answers the prompt with sound on, unlike the fire that mainMenu uses.
        game.open(1, Game.UP, Game.LEFT_SOFT);
        assertTrue(game.flag("soundEnabled"));
        assertEquals("Играть", game.text(1));
    }

    @Test
    public void mainMenuSkipsTheHiddenRowAndBackAsksToExit() throws Exception {
        Game game = mainMenu();
        int[] rows = new int[4];
        // Four down presses visit 1, 2, 4 and 0: row 3 is passed over and the selection wraps; up
        // from row 0 wraps to row 4.
        for (int i = 0; i < 4; i++) {
            game.press(Game.DOWN);
            rows[i] = game.get("selectedIndex");
        }
        assertEquals("[1, 2, 4, 0]", Arrays.toString(rows));
        game.press(Game.UP);
        assertEquals(4, game.get("selectedIndex"));
        game.open(7, Game.RIGHT_SOFT);
    }

    @Test
    public void keysPressedAsTheMenuOpensAreAllTakenInOrder() throws Exception {
        Game game = Game.start();
        // Fire stays down through the prompt, so the menu opens while keys are still arriving.
        game.keyDown(Game.FIRE);
        // the menu has cleared the queue and not yet looked at it
        Game.waitFor(() -> game.get("screenState") == 1 && game.get("screenStep") < 2);
        // rows 1, 2, 4, then back to 2
        for (int keyCode : new int[] {Game.DOWN, Game.DOWN, Game.DOWN, Game.UP}) {
            // The four keys go down with no release between them; only the last one is released.
            game.keyDown(keyCode);
        }
        game.keyUp(Game.UP);
        // one key a frame
        Game.waitFor(() -> game.get("keyQueueCount") < 0);
        assertEquals(2, game.get("selectedIndex"));
    }

    @Test
    public void aScreenSmallerThanTheGameShowsItsMiddle() throws Exception {
        Game game = Game.start(new MemoryRecordStoreManager(), "small");
        // The small device reports a screen height of 176 pixels.
        assertEquals(176, game.get("screenHeight"));
        Thread.sleep(300);
        // the game paints the top row too: what does not fit is cut evenly, nothing is pushed down
        assertNotEquals(0xFFFFFFFF, game.screen()[0]);
    }

    @Test
    public void soundLineSwitchesTheSoundAndItsWord() throws Exception {
        Game game = mainMenu();
        assertFalse(game.flag("soundEnabled"));
        game.press(Game.DOWN);
        // The frame is captured with the sound row selected, once before fire and once after; the
        // compared slice is rows 88 to 99 of a 176-pixel-wide frame.
        int[] off = game.screen();
        game.press(Game.FIRE);
        assertTrue(game.flag("soundEnabled"));
        int[] on = game.screen();
        // the sound line is drawn at y 80 of the game area, 8 px below the top of the screen
        assertNotEquals(Arrays.hashCode(Arrays.copyOfRange(off, 176 * 88, 176 * 100)),
                Arrays.hashCode(Arrays.copyOfRange(on, 176 * 88, 176 * 100)));
        game.press(Game.FIRE);
        assertFalse(game.flag("soundEnabled"));
    }

    @Test
    public void optionsOpenHelpAboutAndTheLink() throws Exception {
        Game game = mainMenu();
        game.open(4, Game.DOWN, Game.DOWN, Game.FIRE);
        game.open(5, Game.FIRE);
        assertEquals("Помощь", game.text(0));
        game.press(Game.DOWN);
        assertEquals(1, game.get("scrollOffset"));
        game.press(Game.RIGHT);
        assertEquals(1, game.get("selectedIndex"));
        game.open(4, Game.RIGHT_SOFT);
        game.open(6, Game.DOWN, Game.FIRE);
        assertEquals("Об игре", game.text(0));
        game.press(Game.RIGHT_SOFT);
        // Up and fire on the about page open screen 18, whose text entry 4 holds the address.
        game.open(18, Game.UP, Game.FIRE);
        Thread.sleep(500);
        // the host does not open pages, so the address is shown
        assertFalse(game.flag("linkOpened"));
        assertEquals("idhun.example.org", game.text(4));
        game.open(4, Game.RIGHT_SOFT);
    }

    @Test
    public void exitYesEndsTheGame() throws Exception {
        Game game = mainMenu();
        game.open(7, Game.RIGHT_SOFT);
        // Fire on the prompt's first row ends the game, screen -1, and image 16 is released.
        game.open(-1, Game.FIRE);
        assertNull(((Object[]) game.get("cGame", "images"))[16]);
    }

    @Test
    public void exitPromptNoReturnsToTheMenu() throws Exception {
        Game game = mainMenu();
        game.open(7, Game.RIGHT_SOFT);
        game.open(1, Game.DOWN, Game.FIRE);
    }

    @Test
    public void extraPagesOpenOnlyForTheWholeSequence() throws Exception {
        Game game = mainMenu();
        game.open(4, Game.DOWN, Game.DOWN, Game.FIRE);
        game.open(6, Game.DOWN, Game.FIRE);
        // A sequence with a wrong digit leaves cheatArmed false; the exact sequence that follows
        // sets it, and fire then moves the selection to row 1.
        game.press('1', '3', '9', '7', '9', '0');
        assertFalse(game.flag("cheatArmed"));
        game.press('1', '3', '7', '9', '0');
        assertTrue(game.flag("cheatArmed"));
        game.press(Game.FIRE);
        assertEquals(1, game.get("selectedIndex"));
    }

    @Test
    public void chaptersStayShutWhileNoneIsUnlocked() throws Exception {
        Game game = mainMenu();
        game.open(2, Game.FIRE);
        // With no chapter unlocked, down leaves the selection at 0, and fire starts the intro,
        // screen 10.
        game.press(Game.DOWN);
        assertEquals(0, game.get("selectedIndex"));
        game.open(10, Game.FIRE);
    }
}
