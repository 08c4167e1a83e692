/*
 * Checks that the main menu preselects New game when there is no save and Continue once saveRecord
 * has written one, with a new Game over the same record stores standing in for a relaunch.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class StartTest {
    @Test
    public void keysLeadToTheMainMenuWithContinueOnlyAfterASave() throws Exception {
        Game game = MidletHarness.start();
        MidletHarness.toMainMenu();
        assertEquals(0, game.inputMode);
        assertEquals(104, game.screenState);
        assertEquals("no save: New game preselected", 0, game.selection);

        game.saveRecord();
        // The phone starts the game again: a new canvas, the same record store.
        MidletHarness.game = new Game();
        MidletHarness.toMainMenu();
        assertEquals(104, MidletHarness.game.screenState);
        assertEquals("a save: Continue preselected", 1, MidletHarness.game.selection);
    }
}
