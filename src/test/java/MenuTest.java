/*
 * Tests the in-game menu driven by keys: equipping a bag item against its strength and agility
 * needs, spending a skill point, pressing fire on a gem row, and the travel screen's checks on
 * quest stage and gold. Each test starts from play(), which puts a better sword in inventory row 2
 * and computes its stats before any key is sent.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class MenuTest {
    private static Game play() throws Exception {
        Game game = MidletHarness.play();
        // a sword that needs strength 64 and agility 42, with +8 attack
        int[] sword = game.inventory[2];
        sword[0] = 9;
        sword[1] = 0;
        sword[4] = 0x80000;
        sword[5] = 0;
        // The stats are computed after the row's fields are set, so the popup sees the sword's
        // requirements.
        game.computeItemStats(sword);
        return game;
    }

    @Test
    public void equipFromTheBagAndSpendASkillPoint() throws Exception {
        Game game = play();
        // Meeting the sword's needs of 64 and 42 exactly lets it be equipped. updateStats sets
        // attack before the baseline is read.
        game.strength = 64;
        game.agility = 42;
        game.updateStats();
        int attack = game.attack;
        // -6 opens the menu, '5' enters the bag (screen 301), and two '6' presses move the grid
        // cursor to row 2.
        MidletHarness.keys(-6, '5', '6', '6');
        assertEquals(301, game.screenState);
        assertEquals(2, game.gridCursor);
        MidletHarness.keys('5');
        assertEquals("the popup offers to equip", 301, game.popupMode);
        MidletHarness.keys('5');
        assertEquals(9, game.inventory[12][0]);
        assertEquals("the old sword goes to the bag", 8, game.inventory[2][0]);
        assertEquals(attack + 8, game.attack);

        game.statPoints = 1;
        // '8' then '5' reaches the stats screen 302, and the next '5' spends the single point,
        // raising strength from 64 to 65.
        MidletHarness.keys(-6, '8', '5');
        assertEquals(302, game.screenState);
        MidletHarness.keys('5');
        assertEquals(65, game.strength);
        assertEquals(0, game.statPoints);
    }

    @Test
    public void theEquipPopupRefusesAnItemAboveTheKnight() throws Exception {
        Game game = play();
        // Without raising strength or agility, the same keys end on popup mode 302, and type 8
        // stays equipped.
        MidletHarness.keys(-6, '5', '6', '6', '5');
        assertEquals(302, game.popupMode);
        assertEquals(8, game.inventory[12][0]);
    }

    @Test
    public void fireOnAGemRowLeavesItsCount() throws Exception {
        Game game = play();
        // Setting type 6 with a count of 3 makes row 2 a gem row. Fire on it must change neither
        // value.
        game.inventory[2][0] = 6;
        game.inventory[2][1] = 3;
        MidletHarness.keys(-6, '5', '6', '6', '5');
        assertEquals(6, game.inventory[2][0]);
        assertEquals(3, game.inventory[2][1]);
    }

    @Test
    public void travelNeedsTheQuestStageAndTheGold() throws Exception {
        Game game = play();
        MidletHarness.keys(-6, '8', '8', '5');
        assertEquals(303, game.screenState);
        // The first '#' fails on the quest stage and the second on 999 gold. At exactly 1000 the
        // whole sum is charged, leaving 0, and the knight is placed at 38,22 in area 3.
        MidletHarness.keys('#');
        assertEquals(0, game.areaIndex);
        game.questStage = 13;
        game.gold = 999;
        MidletHarness.keys('#');
        assertEquals(0, game.areaIndex);
        game.gold = 1000;
        MidletHarness.keys('#');
        assertEquals(3, game.areaIndex);
        assertEquals(38, game.playerCol);
        assertEquals(22, game.playerRow);
        assertEquals(0, game.gold);
    }
}
