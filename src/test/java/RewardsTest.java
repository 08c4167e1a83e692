/*
 * Checks what kills and drops give: experience, levels and skill points; picking up drops with
 * '0'; a full bag that still takes gold; several levels gained in one levelUp call; and drinking
 * potions with '*', including one bought in the shop. Each test starts from MidletHarness.play().
 * The kill test seeds game.random, so its rolls repeat on every run.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Random;
import org.junit.Test;

public class RewardsTest {

    @Test
    public void killsGiveExperienceLevelsAndDropsToPickUp() throws Exception {
        Game game = MidletHarness.play();
        game.random = new Random(7);
        game.facing = 2; // facing up-right
        Unit unit = game.actors[0];
        int kills = 0;
        // Unit 0 is put back beside the knight each round and reset after each kill. The limit of
        // 400 rounds bounds the wait for three kills.
        for (int i = 0; i < 400 && kills < 3; i++) {
            unit.posX = game.playerX + 8;
            unit.posY = game.playerY - 8;
            MidletHarness.keys('5');
            MidletHarness.frames(3);
            if (unit.state == 0) {
                kills++;
                unit.reset();
            }
        }
        assertEquals(3, kills);
        assertTrue(game.level >= 2);
        // Each level past 1 grants 5 points, so level 3 gives 10.
        assertEquals(5 * (game.level - 1), game.statPoints);
        int gold = game.gold;
        int dropped = 0;
        for (int i = 0; i < 5; i++) {
            // An empty drop slot holds -1 in column 0, and five slots are scanned.
            if (game.drops[i][0] != -1) {
                dropped++;
            }
        }
        assertTrue(dropped > 0);
        for (int i = 0; i < dropped; i++) {
            // One '0' press per drop picks up everything, leaving every slot empty.
            MidletHarness.keys('0');
        }
        for (int i = 0; i < 5; i++) {
            assertEquals(-1, game.drops[i][0]);
        }
        assertTrue(game.gold > gold || game.inventory[2][0] != -1);
    }

    @Test
    public void aFullBagLeavesEquipmentButTakesGold() throws Exception {
        Game game = MidletHarness.play();
        // Rows 0 to 11 all hold type 9, so no row is free for equipment.
        for (int i = 0; i < 12; i++) {
            game.inventory[i][0] = 9;
        }
        int[][] drops = game.drops;
        drops[0][0] = 8;
        drops[0][1] = 0;
        drops[1][0] = 50;
        drops[1][1] = 40;
        for (int i = 0; i < 2; i++) {
            // Columns 6 and 7 hold the drop's position, and both drops are put on the knight.
            drops[i][6] = game.playerX;
            drops[i][7] = game.playerY;
        }
        MidletHarness.keys('0');
        // The first '0' takes the gold drop, giving 1000 + 40 = 1040, and clears its slot. The
        // second press leaves the sword where it is.
        assertEquals(1040, game.gold);
        assertEquals(-1, drops[1][0]);
        MidletHarness.keys('0');
        assertEquals("the sword stays on the ground", 8, drops[0][0]);
    }

    @Test
    public void experienceForTwoLevelsRaisesTwo() throws Exception {
        Game game = MidletHarness.play();
        game.curHp = 10;
        // The first 100 and then 225 are spent on levels 2 and 3, leaving 5. The next level needs
        // 400, and levelling up refills HP.
        game.experience = 100 + 225 + 5; // levels 2 and 3 need 100 and 225
        game.levelUp();
        assertEquals(3, game.level);
        assertEquals(5, game.experience);
        assertEquals(10, game.statPoints);
        assertEquals(400, game.nextLevelExp);
        assertEquals(game.maxHp, game.curHp);
    }

    @Test
    public void theLastPotionEmptiesItsRowAndABoughtOneIsDrunk() throws Exception {
        Game game = MidletHarness.play();
        game.inventory[0][1] = 1;
        game.curHp = 10;
        MidletHarness.keys('*');
        assertEquals(60, game.curHp);
        // Drinking the last potion sets the row's type to -1, so the next '*' finds none.
        assertEquals(-1, game.inventory[0][0]);
        game.curHp = 10;
        MidletHarness.keys('*');
        assertEquals("no potion left", 10, game.curHp);

        // The shop is opened directly. After the purchase, -6 returns to play on screen 201.
        game.openMenu(0, true);
        MidletHarness.keys('0', '#'); // buy a small HP potion into an empty row
        MidletHarness.keys(-6);
        assertEquals(201, game.screenState);
        game.curHp = 10;
        MidletHarness.keys('*');
        assertEquals("the bought potion is drunk", 60, game.curHp);
    }
}
