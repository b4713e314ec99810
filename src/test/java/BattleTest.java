import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Method;

import org.junit.Test;

/** Job 11: the battle that command 22 starts, and the rules it rests on. */
public class BattleTest {
    static final int FIRST = 19, RANDOM = 20;
    /** The keys of the sequence symbols 0 to 4: up, down, right, left, fire. */
    static final int[] KEYS = {'2', '8', '6', '4', '5'};

    private static Object battle(Game game) throws Exception {
        return game.get("cGame", "subGame");
    }

    private static int of(Game game, String field) throws Exception {
        return Game.number(battle(game), field);
    }

    /**
     * Waits for a state of the battle, then some frames more, in which a new state sets itself up.
     */
    private static void waitForState(Game game, int state) throws Exception {
        Game.waitFor(() -> of(game, "state") == state);
        Thread.sleep(500);
    }

    private static String column(int cursor) {
        return "ABC".substring(cursor, cursor + 1);
    }

    /** Waits for a sequence in the cursor's column, selects it and types it. */
    private static void typeTheSequence(Game game) throws Exception {
        String c = column(of(game, "cursor"));
        Game.waitFor(() -> of(game, "phase") == 0 && of(game, "slotCount" + c) > 0);
        game.press(Game.FIRE);
        byte[] symbols = (byte[]) Game.field(battle(game), "slots" + c);
        for (int i = of(game, "slotCount" + c) - 1; i >= 0; i--) {
            game.press(KEYS[symbols[of(game, "slotCursor")]]);
        }
        assertEquals(2, of(game, "phase"));
        // the hit lands halfway through the phase, and may end the battle
        Game.waitFor(() -> of(game, "phase") == 0 || of(game, "state") != 2);
    }

    /** From the first level's start to the first-difficulty opponent at (5,5) and his battle. */
    private static Game meetTheFirstOpponent() throws Exception {
        Game game = Game.newGame();
        game.walk(Game.DOWN, 2);
        game.walk(Game.RIGHT, 1);
        game.use(Game.RIGHT);
        waitForState(game, 1);
        return game;
    }

    /**
     * Starts a battle as command 22 does, from the pause menu, where nothing else touches the
     * battle, and continues into it.
     */
    private static void startBattle(Game game, int difficulty, int sequenceCap, int opponents) throws Exception {
        game.open(9, Game.LEFT_SOFT);
        game.call("cGame", "startSubGame", new Class<?>[] {short.class, byte.class, byte.class, short.class,
                short.class, byte.class}, (short) 0, (byte) difficulty, (byte) sequenceCap, (short) 3000,
                (short) 4, (byte) opponents);
        // the call drops queued keys, and a key that arrives before the next two frames is lost
        Thread.sleep(250);
        game.press(Game.FIRE);
        waitForState(game, 2);
    }

    @Test
    public void theFirstOpponentIsBeatenAndLeavesTheMap() throws Exception {
        Game game = meetTheFirstOpponent();
        assertEquals(0, of(game, "page"));
        game.press(Game.FIRE, Game.FIRE);
        assertEquals(2, of(game, "state"));
        Object opponent = ((Object[]) Game.field(battle(game), "groupB"))[0];
        typeTheSequence(game);
        assertEquals(15, Game.number(opponent, "health"));
        game.press('0', '0', '0');
        waitForState(game, 3);
        game.press(Game.FIRE);
        Game.waitFor(() -> of(game, "state") == -1);
        assertEquals(14, game.get("screenState"));
        assertEquals(40, Game.number(game.hero(), "energy"));
        Game.waitFor(() -> Game.number(game.object(FIRST), "active") == 0);
        assertEquals(0, game.tile(5, 5));
    }

    @Test
    public void aWrongKeyDoesNotAdvanceTheSequence() throws Exception {
        Game game = meetTheFirstOpponent();
        game.press(Game.FIRE, Game.FIRE);
        Game.waitFor(() -> of(game, "phase") == 0 && of(game, "slotCountB") > 0);
        game.press(Game.FIRE);
        int next = ((byte[]) Game.field(battle(game), "slotsB"))[0];
        game.press(KEYS[(next + 1) % 5]);
        assertEquals(0, of(game, "slotCursor"));
        assertEquals(1, of(game, "phase"));
        game.press(KEYS[next]);
        assertEquals(1, of(game, "slotCursor"));
    }

    @Test
    public void theRandomBattleHasThreeColumnsSpendsMagicUntilNoneIsLeftAndIsLost() throws Exception {
        Game game = Game.newGame();
        game.walk(Game.RIGHT, 6);
        game.walk(Game.DOWN, 6);
        game.use(Game.DOWN);
        waitForState(game, 2);
        // type 3 picks the two-faced kind, three of them, one in each column
        assertEquals(4, of(game, "difficulty"));
        assertEquals("1,1,1", of(game, "countA") + "," + of(game, "countB") + "," + of(game, "countC"));
        game.press(Game.LEFT, Game.LEFT);
        assertEquals(0, of(game, "cursor"));
        for (int energy = 80; energy >= 0; energy -= 20) {
            game.press('0');
            assertEquals(energy, of(game, "energy"));
        }
        Game.waitFor(() -> of(game, "phase") == 0 && of(game, "slotCountA") > 0);
        game.press('0');
        assertTrue(of(game, "slotCountA") > 0);
        // the three strike until the hero's health is gone
        waitForState(game, 4);
        game.open(0, Game.FIRE);
        game.waitUntil("screenState", 1);
    }

    @Test
    public void twoOpponentsFallOneAfterTheOtherAndTheFightIsWon() throws Exception {
        Game game = Game.newGame();
        // one in column A, one in B, none in C
        startBattle(game, 3, 2, 2);
        Object first = ((Object[]) Game.field(battle(game), "groupA"))[0];
        Object second = ((Object[]) Game.field(battle(game), "groupB"))[0];
        game.press(Game.LEFT);
        while (Game.number(first, "health") > 0) {
            typeTheSequence(game);
        }
        Game.waitFor(() -> Game.number(first, "active") == 0);
        // magic strikes the one left until he falls too
        while (Game.number(second, "health") > 0) {
            game.press('0');
        }
        waitForState(game, 3);
    }

    @Test
    public void eachDifficultySetsUpItsOpponents() throws Exception {
        Game game = Game.newGame();
        game.open(9, Game.LEFT_SOFT);
        Object battle = battle(game);
        Method setUp = battle.getClass().getDeclaredMethod("applyLevelSettings");
        setUp.setAccessible(true);
        String[] columns = new String[6];
        for (int d = 0; d < 6; d++) {
            Game.set(battle, "difficulty", (byte) d);
            Game.set(battle, "objectCount", (byte) 3);
            setUp.invoke(battle);
            columns[d] = of(game, "countA") + "" + of(game, "countB") + of(game, "countC") + of(game, "objectCount");
        }
        assertEquals("[0101, 0101, 0101, 1113, 1113, 1113]", java.util.Arrays.toString(columns));
    }

    @Test
    public void atTheSecondDifficultyTheFightIsWonBelowAThirdOfTheOpponentsHealth() throws Exception {
        Game game = Game.newGame();
        startBattle(game, 2, 2, 1);
        Object opponent = ((Object[]) Game.field(battle(game), "groupB"))[0];
        assertEquals(50, Game.number(opponent, "maxHealth"));
        game.press('0', '0', '0', '0', '0');
        while (of(game, "state") == 2) {
            typeTheSequence(game);
        }
        Game.waitFor(() -> of(game, "state") == 3);
        assertEquals(15, Game.number(opponent, "health"));
        assertEquals(1, Game.number(opponent, "active"));
    }
}
