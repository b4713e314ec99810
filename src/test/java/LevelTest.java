/*
 * Runs the game end to end: each test starts it in the emulator through Game, moves the hero and
 * the menus with simulated keys, and reads cGame's static fields and the world's objects by
 * reflection. The tests cover level loading, chapter select, walking and walls, the map screen,
 * pause, saved progress, death, the ending and losing the display. Every test begins with a new
 * start. The private helpers chain screens: chapterSelect opens the chapter list on a phone with a
 * saved chapter, jumpToTheChaptersStart leaves a chapter's marker, and walkToTheExit crosses the
 * first level.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;

import org.junit.Test;
import org.microemu.MIDletBridge;

/** Jobs 4, 5, 8 and 12 to 17: levels, the hero, the map, pause, progress and the ending. */
public class LevelTest {

    /** From the first level's start (3,3) to the exit at (17,13) of level (1,1). */
    private static void walkToTheExit(Game game) throws Exception {
        // Fourteen tiles right and nine down take the hero from (3,3) to (17,12), the tile above
        // the exit; walk fails if he stops short.
        game.walk(Game.RIGHT, 14);
        game.walk(Game.DOWN, 9);
        assertEquals("17,12", game.heroAt());
        // Down is held here rather than walked, because the step onto the exit leaves the level;
        // the key is released only once screenState reaches 13.
        game.keyDown(Game.DOWN);
        game.waitUntil("screenState", 13);
        game.keyUp(Game.DOWN);
    }

    /** A phone with chapter n reached, at the chapter select screen. */
    private static Game chapterSelect(int n) throws Exception {
        Game game = Game.startWithSavedChapter(n).toMainMenu();
        game.open(2, Game.FIRE);
        game.open(3, Game.DOWN, Game.FIRE);
        return game;
    }

    /** Holds 1 at a chapter-select marker until the chapter's real start has loaded. */
    private static void jumpToTheChaptersStart(Game game) throws Exception {
        // The key must stay down until screen 13 shows; the loaded level's screen, 14, follows
        // after the release.
        game.keyDown('1');
        game.waitUntil("screenState", 13);
        game.keyUp('1');
        game.waitUntil("screenState", 14);
    }

    @Test
    public void newGameShowsTheIntroThenLoadsTheFirstLevel() throws Exception {
        Game game = Game.start().toMainMenu();
        game.open(2, Game.FIRE);
        game.open(10, Game.FIRE);
        assertEquals("Пролог", game.text(0));
        game.press(Game.DOWN);
        assertEquals(1, game.get("scrollOffset"));
        // These keys leave the intro for screen 13, whose second text entry names chapter 1;
        // screen 14 then follows without a key.
        game.open(13, Game.RIGHT, Game.LEFT, Game.FIRE, Game.FIRE, Game.FIRE);
        assertEquals("Пробуждение: глава 1", game.text(1));
        game.waitUntil("screenState", 14);
        assertEquals(1, game.get("worldId"));
        assertEquals(1, game.get("levelId"));
        assertEquals("3,3", game.heroAt());
    }

    @Test
    public void chapterSelectOffersOnlyUnlockedChaptersAndJumpsFromAMarker() throws Exception {
        Game game = chapterSelect(2);
        // With chapter 2 saved, two right presses stop at index 1: the selection does not go past
        // the unlocked chapters.
        game.press(Game.RIGHT, Game.RIGHT);
        assertEquals(1, game.get("selectedIndex"));
        // The chosen chapter opens on level 23 with pendingJump set; the jump then loads world 0,
        // level 0 and clears the flag.
        game.open(14, Game.FIRE);
        assertEquals(23, game.get("levelId"));
        assertTrue(game.flag("pendingJump"));
        jumpToTheChaptersStart(game);
        assertEquals(0, game.get("worldId"));
        assertEquals(0, game.get("levelId"));
        assertFalse(game.flag("pendingJump"));
    }

    @Test
    public void heroWalksTheMapWithTheViewAndActs() throws Exception {
        Game game = Game.newGame();
        // The origin is kept as text, so the later check compares its value now with its value
        // after the walk.
        Object origin = Game.field(game.world(), "mapOrigin").toString();
        game.walk(Game.RIGHT, 1);
        assertEquals("4,3", game.heroAt());
        game.walk(Game.DOWN, 1);
        assertEquals("4,4", game.heroAt());
        assertEquals("4,4", Game.field(game.world(), "viewCenter").toString());
        assertNotEquals(origin, Game.field(game.world(), "mapOrigin").toString());
        // The action is read while fire is still down, and only its bits above the lowest two are
        // compared.
        game.keyDown(Game.FIRE);
        Thread.sleep(150);
        assertEquals(2, Game.number(game.hero(), "action") >> 2);
        game.keyUp(Game.FIRE);
    }

    @Test
    public void wallsAndTheMapsEdgeStopTheHero() throws Exception {
        Game game = Game.newGame();
        game.walk(Game.UP, 2);
        game.hold(Game.UP, 1500);
        assertEquals("3,1", game.heroAt());
        // the wall has a gap at (0,7): there the map's edge stops him
        game.walk(Game.DOWN, 6);
        // From (3,7), three tiles left reach (0,7); holding left for longer cannot take him past
        // column 0.
        game.walk(Game.LEFT, 3);
        game.hold(Game.LEFT, 1500);
        assertEquals("0,7", game.heroAt());
    }

    @Test
    public void mapPansZoomsAndShowsTheLegend() throws Exception {
        Game game = Game.newGame();
        game.press('#');
        assertFalse(game.flag("gridVisible"));
        game.open(19, '*');
        int x = Game.number(Game.field(game.world(), "scroll"), "x");
        game.hold(Game.RIGHT, 1500);
        assertTrue(Game.number(Game.field(game.world(), "scroll"), "x") > x);
        // the map is wider than high: its walls are drawn out to its right end (above the key line)
        int[] screen = Arrays.copyOf(game.screen(), 176 * 190);
        assertTrue(Arrays.stream(screen).anyMatch(pixel -> (pixel & 0xFFFFFF) == 0x888888));
        game.press('9');
        assertEquals(15, game.get("zoomScale"));
        game.press('3');
        assertEquals(16, game.get("zoomScale"));
        // Hash switches to the legend, screen 20, where down scrolls its list; hash returns to the
        // map, and star returns to play.
        game.open(20, '#');
        game.press(Game.DOWN);
        assertTrue(game.get("listScroll") > 0);
        game.open(19, '#');
        game.open(14, '*');
    }

    @Test
    public void pauseMenuContinuesSwitchesSoundHelpsAndReturnsToTheMenu() throws Exception {
        Game game = Game.newGame();
        game.open(9, Game.LEFT_SOFT);
        game.open(14, Game.FIRE);
        game.open(9, Game.LEFT_SOFT);
        game.press(Game.DOWN, Game.FIRE);
        assertTrue(game.flag("soundEnabled"));
        // The third row opens screen 4, and right soft comes back to the pause menu; the fourth
        // row then leads through screen 0 to the main menu, which drops the world.
        game.open(4, Game.DOWN, Game.FIRE);
        game.open(9, Game.RIGHT_SOFT);
        game.open(0, Game.DOWN, Game.DOWN, Game.DOWN, Game.FIRE);
        game.waitUntil("screenState", 1);
        assertEquals(null, game.world());
    }

    @Test
    public void exitLoadsTheNextChapterWhichIsSavedForTheNextStart() throws Exception {
        Game game = Game.newGame();
        walkToTheExit(game);
        game.waitUntil("screenState", 14);
        assertEquals(0, game.get("worldId"));
        assertEquals(0, game.get("levelId"));
        assertEquals(2, game.get("unlockedLevel"));
        // reached by its exit, not from chapter select: no jump prompt
        assertFalse(game.flag("pendingJump"));

        // A new start on the same record stores ends the running game and reads the saved progress
        // back.
        Game again = Game.start(game.store);
        assertEquals(2, again.get("unlockedLevel"));
    }

    @Test
    public void healthAtZeroEndsTheGame() throws Exception {
        Game game = Game.newGame();
        game.walk(Game.RIGHT, 14);
        game.walk(Game.UP, 1);
        game.waitUntil("screenState", 15);
        assertTrue(Game.number(game.hero(), "health") <= 0);
        game.open(0, Game.FIRE);
        game.waitUntil("screenState", 1);
    }

    @Test
    public void endingPagesReturnToTheStart() throws Exception {
        Game game = chapterSelect(8);
        for (int i = 0; i < 7; i++) {
            game.press(Game.RIGHT);
        }
        game.open(14, Game.FIRE);
        jumpToTheChaptersStart(game);
        assertEquals(11, game.get("levelId"));
        // Ten tiles right and a held down key reach the ending, screen 17; fire shows its next
        // page, still screen 17, then leads through screen 0 to the main menu.
        game.walk(Game.RIGHT, 10);
        game.keyDown(Game.DOWN);
        game.waitUntil("screenState", 17);
        game.keyUp(Game.DOWN);
        assertEquals("Эпилог", game.text(0));
        game.open(17, Game.FIRE);
        game.open(0, Game.FIRE);
        game.waitUntil("screenState", 1);
    }

    @Test
    public void hidingThePlayOpensPauseAndShowingItRedraws() throws Exception {
        Game game = Game.newGame();
        // Making another displayable current takes the display from the game, which opens the
        // pause menu, screen 9.
        Display.getDisplay(game.midlet).setCurrent(new Form("call"));
        game.waitUntil("screenState", 9);
        Thread.sleep(300);
        int hidden = Arrays.hashCode(game.screen());
        MIDletBridge.getMIDletAccess(game.midlet).startApp();
        Thread.sleep(300);
        assertEquals("cGame", Display.getDisplay(game.midlet).getCurrent().getClass().getName());
        assertNotEquals(hidden, Arrays.hashCode(game.screen()));
        game.open(14, Game.FIRE);
    }
}
