/*
 * Drives combat through the harness by pressing keys and painting frames against units placed
 * beside the knight. It then checks kills, the knight's fall and respawn, the combo window bands,
 * mana-charged specials, critical damage and the least damage a hit can do. Each test starts a new
 * game with MidletHarness.play(), so no state carries over from test to test.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class FightTest {

    /** Puts unit n, alive, dx and dy pixels from the knight. */
    private static Unit at(Game game, int n, int dx, int dy) {
        Unit unit = game.actors[n];
        // A unit in state 0 or 6 is revived by reset() before it is moved, so a loop that places
        // it again on each pass keeps a live target.
        if (unit.state == 0 || unit.state == 6) {
            unit.reset();
        }
        unit.posX = game.playerX + dx;
        unit.posY = game.playerY + dy;
        // The grid cell follows the pixel position at 10 pixels per cell: for example, posX 275
        // gives col 27.
        unit.col = unit.posX / 10;
        unit.row = unit.posY / 10;
        return unit;
    }

    @Test
    public void attacksKillAUnitAndEnemiesKillTheKnightWhoRespawns() throws Exception {
        Game game = MidletHarness.play();
        game.facing = 2; // facing up-right
        Unit unit = at(game, 0, 8, -8);
        int health = unit.health;
        // The loop condition reads the state before at() runs again, so a kill (state 0) ends the
        // loop before reset() can revive the unit. The limit of 40 rounds bounds a unit that never
        // dies.
        for (int i = 0; i < 40 && unit.state != 0; i++) {
            at(game, 0, 8, -8);
            MidletHarness.keys('5');
            MidletHarness.frames(3);
            if (unit.state != 0) {
                // Every round the unit survives must have lowered its health, so each attack
                // landed.
                assertTrue(unit.health < health);
                health = unit.health;
            }
        }
        assertEquals("killed", 0, unit.state);

        // Low HP lets unit 1 fell the knight within the 3000-frame bound, and the unit is placed
        // again each frame so that it stays in reach.
        game.curHp = 12;
        for (int i = 0; i < 3000 && game.playerState != 5; i++) {
            at(game, 1, 0, 10); // in its reach
            MidletHarness.frames(1);
        }
        assertEquals("fallen", 5, game.playerState);
        // Moving playerCol away makes the respawn assertions show that it is set back to 27 in
        // area 0, with HP full.
        game.playerCol = 40;
        MidletHarness.frames(20);
        assertEquals(1, game.playerState);
        assertEquals(game.maxHp, game.curHp);
        assertEquals(0, game.areaIndex);
        assertEquals(27, game.playerCol);
    }

    @Test
    public void theComboWindowFollowsAgilityGearAndHealth() throws Exception {
        Game game = MidletHarness.play();
        // Each pair is {agility, expected comboWindow}, chosen on band edges: 19 gives 2 but 20
        // gives 5, and 61 gives 5 but 62 gives 4.
        int[][] bands = {{19, 2}, {20, 5}, {61, 5}, {62, 4}, {112, 3}, {177, 2}};
        for (int[] band : bands) {
            game.agility = band[0];
            game.computeComboWindow();
            assertEquals(band[1], game.comboWindow);
        }
        game.agility = 20;
        // At agility 20 (window 5) the armour bit lowers the window to 3. Lowering curHp then
        // pushes it down again, but it stays at 2.
        game.inventory[13][5] = 4; // armour bonus bit
        game.computeComboWindow();
        assertEquals(3, game.comboWindow);
        game.curHp = 20;
        game.computeComboWindow();
        assertEquals("never below 2", 2, game.comboWindow);
    }

    @Test
    public void specialsCostManaAndFallBackOnAManaPotion() throws Exception {
        Game game = MidletHarness.play();
        game.inventory[12][4] = 1; // spin attack, 12 MP
        MidletHarness.keys('#');
        // One 12 MP spin from the start leaves 18, so the knight starts with 30 MP.
        assertEquals(18, game.curMp);
        MidletHarness.frames(12);

        game.curMp = 5;
        MidletHarness.keys('#');
        // At 5 MP a potion from row 1 is used first, so that row's count falls to 4.
        assertEquals(4, game.inventory[1][1]);
        assertEquals("filled to 30 by the potion, then charged 7", 23, game.curMp);
        MidletHarness.frames(12);

        game.curMp = 5;
        game.inventory[1][0] = -1; // no mana potion left
        // With no potion and too little MP, the special is refused: MP stays 5 and attackPhase
        // stays -1 after resetPlayerState.
        game.resetPlayerState();
        MidletHarness.keys('#');
        assertEquals(5, game.curMp);
        assertEquals(-1, game.attackPhase);
    }

    @Test
    public void aCriticalHitWithTheGemSlotFilledIsScaledWithoutItsTag() throws Exception {
        Game game = MidletHarness.play();
        // Row 14 is filled, so the expected hit is attack minus the unit's armour, doubled by the
        // critical and scaled by 13/10. For example, attack 40 and armour 10 give 30 * 2 * 13 / 10
        // = 78.
        game.random = new TownTest.FixedRoll(); // every roll 0: rollChance passes, the hit is attack
        game.inventory[12][5] = 100 << 16 | 1; // criticals, chance 100
        game.inventory[14][0] = 5;
        game.inventory[14][2] = 3;
        game.facing = 2;
        Unit unit = at(game, 0, 8, -8);
        // The large health keeps the unit alive, so the exact damage can be read from it.
        unit.health = 30000;
        int expected = (game.attack - Unit.armor[unit.frame]) * 2 * 13 / 10;
        for (int i = 0; i < 3 && unit.health == 30000; i++) {
            at(game, 0, 8, -8);
            MidletHarness.keys('5');
        }
        assertEquals(30000 - expected, unit.health);
        // The status holds the 0x200000 critical flag, and its low word must equal only the scaled
        // damage.
        assertTrue("tagged critical", (unit.status & 0x200000) != 0);
        assertEquals(expected, game.lowWord(unit.status));
    }

    @Test
    public void aHitBelowDefenceStillCostsOneToThree() throws Exception {
        Game game = MidletHarness.play();
        // Defence 300 exceeds the 20-point hit, yet HP still falls by 1 to 3, so 80 becomes 77, 78
        // or 79.
        game.defense = 300;
        game.curHp = 80;
        game.applyDamage(20, 0);
        assertTrue(game.curHp >= 77 && game.curHp <= 79);
    }
}
