/*
 * Tests the first level's objects by walking the hero from his start at (3,3) with Game.walk and
 * Game.use, then reading the world's objects, tiles, slots and dialog by reflection. Each route is
 * traced tile by tile from that start. The tests check that the tiles in column 19 turn from 1
 * (blocked) to 0 (walkable) as the lever, the key lock, the word lock and the plate are worked,
 * and that they stay at 1 when the lock's item or word is missing.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.Test;

/** Jobs 9 and 10 in the first level: dialogs, levers, doors, items, locks, blocks, plates. */
public class WorldTest {
    /**
     * Indices into the level's objects array, read through Game.object.
     */
    static final int SAGE = 3, GUARD = 4, LEVER = 5, DOOR = 6, KEY = 7, LOCK = 8, HEALTH = 9,
            ENERGY = 10, BLOCK = 11, PLATE = 12, GATE = 13, PASSWORD = 14, PATROL = 15;

    /** Faces the sage at (5,1) from (5,2) and talks to him. */
    private static Game talkToTheSage() throws Exception {
        Game game = Game.newGame();
        game.walk(Game.RIGHT, 2);
        game.walk(Game.UP, 1);
        game.use(Game.UP);
        waitForPage(game, 0);
        return game;
    }

    private static void waitForPage(Game game, int page) throws Exception {
        // The tests press a key only after the dialog shows the expected page in mode 1 with its
        // step past 1.
        Game.waitFor(() -> Game.number(game.dialog(), "mode") == 1
                && Game.number(game.dialog(), "pageId") == page && Game.number(game.dialog(), "step") > 1);
    }

    private static int switchOf(Game game, int object) throws Exception {
        return Game.number(game.object(object), "switchState");
    }

    @Test
    public void theSageTalksInPagesAndTheGuardTakesTheView() throws Exception {
        Game game = talkToTheSage();
        assertEquals("Старец", Game.field(game.dialog(), "title"));
        // Down scrolls the text, moving its top above 148.
        game.press(Game.DOWN);
        assertTrue(Game.number(game.dialog(), "textTop") < 148);
        game.press(Game.FIRE);
        waitForPage(game, 1);
        game.press(Game.FIRE);
        waitForPage(game, 2);
        game.press(Game.FIRE);
        // The third fire closes the dialog, mode -1, with result 1 for this answer path.
        Game.waitFor(() -> Game.number(game.dialog(), "mode") == -1);
        assertEquals(1, Game.number(game.dialog(), "result"));
        // the sage's script sends the guard on his route, with the view, and he speaks there
        assertEquals(GUARD, Game.number(game.world(), "selectedIndex"));
        waitForPage(game, 5);
        assertEquals("8,6", Game.field(game.object(GUARD), "position").toString());
        game.press(Game.FIRE);
        Game.waitFor(() -> Game.number(game.dialog(), "mode") == -1);
        game.walk(Game.DOWN, 1);
        assertEquals(0, Game.number(game.world(), "selectedIndex"));
    }

    @Test
    public void theOtherAnswerIsRedirectedToItsPageAndClosesAsLost() throws Exception {
        Game game = talkToTheSage();
        game.press(Game.FIRE);
        waitForPage(game, 1);
        // Right picks the other answer; the dialog goes to page 4 and then closes with result 2.
        game.press(Game.RIGHT, Game.FIRE);
        waitForPage(game, 4);
        game.press(Game.FIRE);
        Game.waitFor(() -> Game.number(game.dialog(), "mode") == -1);
        assertEquals(2, Game.number(game.dialog(), "result"));
    }

    @Test
    public void itemsLeversLocksWordsAndRefillsOpenTheChambers() throws Exception {
        Game game = Game.newGame();
        // The pause lets the patrol leave (2,14) before the route starts.
        Thread.sleep(1500);
        assertFalse("2,14".equals(Game.field(game.object(PATROL), "position").toString()));
        // Right 5 and down 1 reach (8,4), where the key's index enters slot 0 of the world's
        // slots.
        game.walk(Game.RIGHT, 5);
        game.walk(Game.DOWN, 1);
        assertEquals(KEY, ((short[]) Game.field(game.world(), "slots"))[0]);

        // Up and right 9 reach (17,3); one step up to (17,2) costs health.
        game.walk(Game.UP, 1);
        game.walk(Game.RIGHT, 9);
        game.walk(Game.UP, 1);
        Game.waitFor(() -> Game.number(game.hero(), "health") < 100);
        // each hit makes the hero drop the held key: press again until he is off the fire
        for (int i = 0; i < 10 && !"16,2".equals(game.heroAt()); i++) {
            game.hold(Game.LEFT, 150);
        }
        assertEquals(100, Game.number(game.hero(), "health"));
        assertEquals(0, Game.number(game.object(HEALTH), "active"));

        // Via (16,3) to (18,4), using down works the lever and opens tile (19,3).
        game.walk(Game.DOWN, 1);
        game.walk(Game.RIGHT, 2);
        game.walk(Game.DOWN, 1);
        game.use(Game.DOWN);
        assertEquals(1, switchOf(game, LEVER));
        assertEquals(0, game.tile(19, 3));

        // At (18,7), using right with the key opens the lock and tile (19,7); four tiles on, at
        // (22,7), the energy item is taken.
        game.walk(Game.LEFT, 1);
        game.walk(Game.DOWN, 3);
        game.walk(Game.RIGHT, 1);
        game.use(Game.RIGHT);
        assertEquals(0, switchOf(game, LOCK));
        assertEquals(0, game.tile(19, 7));
        game.walk(Game.RIGHT, 4);
        assertEquals(0, Game.number(game.object(ENERGY), "active"));
        assertEquals(100, Game.number(game.hero(), "energy"));

        // At (18,11), using right opens the word input.
        game.walk(Game.LEFT, 5);
        game.walk(Game.DOWN, 4);
        game.walk(Game.RIGHT, 1);
        game.use(Game.RIGHT);
        assertTrue((Boolean) Game.field(game.world(), "menuOpen"));
        // multi-tap: 4 4 4 is I, 3 D, 4 4 H, 8 8 U, 6 6 N
        game.press('4', '4', '4', '3', '4', '4', '8', '8', '6', '6');
        Thread.sleep(1200);
        assertEquals("IDHUN", Game.field(game.world(), "inputText"));
        // Left soft submits the word; the word lock's switchState drops to 0, and tile (19,11)
        // opens.
        game.press(Game.LEFT_SOFT);
        assertEquals(0, switchOf(game, PASSWORD));
        assertEquals(0, game.tile(19, 11));
    }

    @Test
    public void locksStayShutWithoutTheirItemOrTheirWord() throws Exception {
        Game game = Game.newGame();
        // The lock at (19,7) is reached without the key and stays shut; at (19,11), a wrong word
        // closes the input, and that lock stays shut as well.
        game.walk(Game.RIGHT, 14);
        game.walk(Game.DOWN, 4);
        game.walk(Game.RIGHT, 1);
        game.use(Game.RIGHT);
        assertEquals(1, switchOf(game, LOCK));
        assertEquals(1, game.tile(19, 7));

        game.walk(Game.LEFT, 1);
        game.walk(Game.DOWN, 4);
        game.walk(Game.RIGHT, 1);
        game.use(Game.RIGHT);
        game.press('2', '3');
        Thread.sleep(1200);
        game.press(Game.LEFT_SOFT);
        assertFalse((Boolean) Game.field(game.world(), "menuOpen"));
        assertEquals(1, switchOf(game, PASSWORD));
        assertEquals(1, game.tile(19, 11));
    }

    @Test
    public void theBlockIsPushedOntoThePlateAndABlockedPushHoldsTheHero() throws Exception {
        Game game = Game.newGame();
        // The route ends at (12,13); holding down and then fire grabs the block, which becomes
        // pendingId.
        game.walk(Game.RIGHT, 9);
        game.walk(Game.DOWN, 10);
        game.hold(Game.DOWN, 400);
        game.press(Game.FIRE);
        assertEquals(BLOCK, Game.number(game.world(), "pendingId"));
        // the pillar at (11,14) stops the block, and the block stops the hero
        game.hold(Game.LEFT, 1500);
        assertTrue(Game.number(Game.field(game.hero(), "position"), "x") >= 11);
        assertEquals("12,14", Game.field(game.object(BLOCK), "position").toString());

        // Three tiles right push the block onto the plate at (14,14), which opens (19,15); fire
        // lets go of the block, pendingId -1, and the gate opens.
        game.walk(Game.RIGHT, 3);
        assertEquals("14,14", Game.field(game.object(BLOCK), "position").toString());
        assertEquals(1, switchOf(game, PLATE));
        assertEquals(0, game.tile(19, 15));
        game.press(Game.FIRE);
        assertEquals(-1, Game.number(game.world(), "pendingId"));
        assertEquals(0, switchOf(game, GATE));
    }
}
