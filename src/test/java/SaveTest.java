/*
 * Checks the saved game record: a save made from the in-game menu and restored by Continue, the
 * question shown when New game would overwrite a save, and how loadRecord treats a timed quest
 * stage. MidletHarness.start() after a save gives a new canvas over the same in-memory record
 * stores, which stands for a restart.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class SaveTest {
    @Test
    public void aSavedChangeComesBackByContinue() throws Exception {
        Game game = MidletHarness.play();
        assertEquals(201, game.screenState);
        assertEquals(1000, game.gold);
        assertEquals(20, game.inventory[0][1]);
        game.curHp = 30; // hurt
        // One '*' drinks a potion: the count goes from 20 to 19 and HP from 30 to 80.
        MidletHarness.keys('*');
        assertEquals(19, game.inventory[0][1]);
        assertEquals(80, game.curHp);
        // in-game menu, last row: Save
        assertTrue(!game.hasSaveData());
        // -6 opens the menu, '2' moves up from the first row to the last, and '5' saves.
        MidletHarness.keys(-6, '2', '5');
        assertEquals("saving keeps the menu", 300, game.screenState);
        assertTrue(game.hasSaveData());

        game = MidletHarness.start();
        MidletHarness.toMainMenu();
        // With a save present, the main menu preselects Continue (1).
        assertEquals(1, game.selection);
        MidletHarness.keys('5');
        assertEquals(1, game.inputMode);
        assertEquals(19, game.inventory[0][1]);
        assertEquals(80, game.curHp);
        assertEquals(1000, game.gold);
        assertEquals(27, game.playerCol);
        assertEquals(27, game.playerRow);
    }

    @Test
    public void newGameOverASaveAsksFirst() throws Exception {
        Game game = MidletHarness.startFresh();
        game.gold = 5;
        game.saveRecord();
        MidletHarness.toMainMenu();
        // '2' moves to New game and '5' asks question 108. '5' on the preselected no returns to
        // 104, and '4' then '5' answers yes, which starts afresh with 1000 gold.
        MidletHarness.keys('2', '5');
        assertEquals(108, game.screenState);
        assertEquals("the cursor starts on no", 1, game.selection);
        MidletHarness.keys('5');
        assertEquals(104, game.screenState);
        MidletHarness.keys('5');
        assertEquals(108, game.screenState);
        MidletHarness.keys('4', '5');
        assertEquals(1, game.inputMode);
        assertEquals(1000, game.gold);
    }

    @Test
    public void aTimedQuestStageWhoseTimeRanOutAdvancesOnLoad() throws Exception {
        Game game = MidletHarness.startFresh();
        // On load, a timed stage whose kills are met moves on one stage. Stage 1, with 3 of 15
        // kills done, stays where it is and keeps its target.
        game.questStage = 5; // timed stage: questTargets[1] = 1 kill
        game.questKills = 1;
        game.saveRecord();
        game.loadRecord();
        assertEquals(6, game.questStage);
        assertEquals(1, game.questTarget);

        game.questStage = 1; // questTargets[0] = 15, only 3 done
        game.questKills = 3;
        game.saveRecord();
        game.loadRecord();
        assertEquals(1, game.questStage);
        assertEquals(15, game.questTarget);
    }
}
