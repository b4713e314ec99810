import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class StartTest {
    @Test
    public void soundPromptLeadsToTheMainMenu() throws Exception {
        Game game = Game.start();
        assertEquals(0, game.get("screenState"));
        game.press(Game.LEFT_SOFT);
        game.waitUntil("screenState", 1);
    }
}
