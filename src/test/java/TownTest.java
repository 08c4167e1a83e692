/*
 * Covers the town services: the quest giver's talk and stage packs, buying and selling in the
 * shop, scrolling through every story text, the limits on a purchase, upgrades decided by a fixed
 * roll, and synthesis paid with gems or gold. Tests fill inventory rows with setItem, open
 * services with openMenu, and replace game.random with FixedRoll so that chance rolls give a known
 * result.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Random;
import org.junit.Test;

public class TownTest {
    /** Rolls that always give the same value, so rollChance(p) passes for p >= roll. */
    static final class FixedRoll extends Random {
        int roll;

        /**
         * Only nextInt() is overridden; all other Random methods keep their usual results.
         */
        public int nextInt() {
            return roll;
        }
    }


    /**
     * Columns 0 and 1 take the type and grade. Columns 4 and 5 are cleared, and 2 and 3 are left
     * as they were.
     */
    private static void setItem(int[] row, int type, int grade) {
        row[0] = type;
        row[1] = grade;
        row[4] = 0;
        row[5] = 0;
    }

    @Test
    public void theQuestGiverHandsOutItsPackAndTheShopSells() throws Exception {
        Game game = MidletHarness.play();
        // walk into the first service zone: up-right, then up-left
        MidletHarness.keys('3', '3');
        MidletHarness.frames(8);
        MidletHarness.keys('1', '1');
        MidletHarness.frames(8);
        // Zone 0 is the quest giver's. '5' there shows the talk on screen 202 before the quest
        // screen 304.
        assertEquals(0, game.hoverZone);
        MidletHarness.keys('5');
        assertEquals("the quest giver talks first", 202, game.screenState);
        MidletHarness.keys('5');
        assertEquals(304, game.screenState);
        assertEquals(1, game.questStage);

        // With stage 2 set, the next talk pays that stage's pack: stage 3, ten more potions (20 to
        // 30) and 5 skill points.
        game.questStage = 2; // the spiders are killed: the pack of stage 2 is due
        MidletHarness.keys(-6, -6);
        assertEquals(201, game.screenState);
        MidletHarness.keys('5', '5');
        assertEquals(3, game.questStage);
        assertEquals(30, game.inventory[0][1]);
        assertEquals(5, game.statPoints);

        MidletHarness.keys(-6, -6, '5');
        assertEquals(307, game.screenState);
        // Buying costs 36 and selling back pays 12, so gold ends at 976.
        MidletHarness.keys('0', '#'); // the stock, a small HP potion
        assertEquals(1000 - 36, game.gold);
        assertEquals(31, game.inventory[0][1]);
        MidletHarness.keys('0', '#'); // the bag: sell one back
        assertEquals(1000 - 36 + 12, game.gold);
        assertEquals(30, game.inventory[0][1]);
    }

    @Test
    public void everyQuestTextScrollsToItsEnd() throws Exception {
        Game game = MidletHarness.play();
        for (int text = 0; text < Game.storyTexts.length; text++) {
            game.screenState = 202;
            // Text n is shown at quest stage 2n, so text 2 shows at stage 4. screenFrame reaches
            // -1 at the end, and 400 frames bound the wait.
            game.questStage = text << 1;
            game.screenFrame = 0;
            for (int i = 0; i < 400 && game.screenFrame != -1; i++) {
                MidletHarness.frames(1);
            }
            assertEquals("text " + text, -1, game.screenFrame);
        }
    }

    @Test
    public void aPurchaseNeedsGoldAndRoom() throws Exception {
        Game game = MidletHarness.play();
        game.openMenu(0, true);
        game.gold = 30;
        // With 30 gold the potion is not bought. Rows 2 to 11 are then filled, so the sword finds
        // no room even with 1000 gold.
        MidletHarness.keys('0', '#');
        assertEquals(30, game.gold);
        assertEquals(20, game.inventory[0][1]);
        game.gold = 1000;
        for (int i = 2; i < 12; i++) {
            setItem(game.inventory[i], 9, 0);
        }
        MidletHarness.keys('6', '6', '6', '6', '6', '#'); // the short sword
        assertEquals(1000, game.gold);
    }

    @Test
    public void anUpgradeSucceedsOrFailsByItsRoll() throws Exception {
        Game game = MidletHarness.play();
        FixedRoll dice = new FixedRoll();
        game.random = dice;
        setItem(game.inventory[2], 8, 7);
        game.computeItemStats(game.inventory[2]);
        setItem(game.inventory[3], 7, 2);
        setItem(game.inventory[4], 6, 1);
        game.openMenu(1, true);
        assertEquals(308, game.screenState);

        // A roll of 100 fails the upgrade, whose chance is shown as 50: row 2 falls from grade 7
        // to 5 and row 3 from grade 2 to 1.
        dice.roll = 100; // fails the 50% of grade 7
        MidletHarness.keys('6', '6', '5', '6', '5');
        assertEquals(50, game.previewBonus);
        MidletHarness.keys('#');
        assertEquals(5, game.inventory[2][1]);
        assertEquals(1, game.inventory[3][1]);

        // A roll of 0 passes: row 2 rises from grade 5 to 6 and row 4 is used up. Its recomputed
        // stats must match those of a fresh type-8 row at grade 6.
        dice.roll = 0;
        MidletHarness.keys('4', '5', '6', '6', '5', '#');
        assertEquals(6, game.inventory[2][1]);
        assertEquals(-1, game.inventory[4][0]);
        int[] graded = {8, 6, 0, 0, 0, 0};
        game.computeItemStats(graded);
        assertEquals(graded[3], game.inventory[2][3]);
    }

    @Test
    public void aSynthesisIsPaidWithGemsOrGold() throws Exception {
        Game game = MidletHarness.play();
        setItem(game.inventory[2], 6, 5);
        game.openMenu(2, true);
        assertEquals(309, game.screenState);
        // The offer is the drop row at dropIndex. With ingredientCount 3, row 2 falls from grade 5
        // to 2 and the type-8 result goes into row 3.
        int[] offer = game.drops[game.dropIndex];
        setItem(offer, 8, 4);
        game.ingredientCount = 3;
        MidletHarness.keys('#');
        assertEquals(2, game.inventory[2][1]);
        assertEquals(8, game.inventory[3][0]);

        game.openMenu(2, true);
        setItem(game.drops[game.dropIndex], 7, 1);
        // A type-7 offer takes all 200000 gold, and a type-6 offer later takes 400000 once no
        // type-7 stack is left.
        game.gold = 200000;
        MidletHarness.keys('#');
        assertEquals(0, game.gold);
        assertTrue(game.findSlotOfType(7) != -1);

        // with no type-7 stack at all, a type-6 offer takes the gold
        game.inventory[game.findSlotOfType(7)][0] = -1;
        game.openMenu(2, true);
        setItem(game.drops[game.dropIndex], 6, 1);
        game.gold = 400000;
        MidletHarness.keys('#');
        assertEquals(0, game.gold);
    }
}
