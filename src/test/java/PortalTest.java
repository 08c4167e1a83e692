import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class PortalTest {
    private static Game play() throws Exception {
        Game game = MidletHarness.startFresh();
        MidletHarness.toMainMenu();
        MidletHarness.newGame();
        for (int i = 0; i < 25; i++) {
            game.actors[i].state = 0; // no enemy in the way
            game.actors[i].timer = 1000;
        }
        MidletHarness.frames(8); // the area intro
        return game;
    }

    /** One step down-right from 27,27 reaches the town's demon portal to the arena. */
    private static void stepOntoTheArenaPortal() {
        MidletHarness.keys('9');
        MidletHarness.frames(8);
    }

    @Test
    public void theDemonHourShowsThePortalThatLeadsToTheArena() throws Exception {
        Game game = play();
        stepOntoTheArenaPortal();
        assertEquals("hidden outside the demon hour", 0, game.areaIndex);

        game = play();
        game.nextTickTime = System.currentTimeMillis() - 1000;
        MidletHarness.frames(1);
        assertTrue(game.showRange);
        stepOntoTheArenaPortal();
        assertEquals(6, game.areaIndex);
        assertEquals(33, game.cursorCol2);
        assertEquals(33, game.cursorRow2);
        assertEquals(200, game.screenState);
        assertEquals(6, Unit.level);
    }

    @Test
    public void theMissionOpensOnTheHourForThirtySeconds() throws Exception {
        Game game = play();
        long now = System.currentTimeMillis();
        game.resetTimer();
        assertEquals(0, game.nextTickTime % 3600000L);
        assertTrue(game.nextTickTime > now && game.nextTickTime <= now + 3600000L);
        MidletHarness.frames(1);
        assertFalse(game.showRange);
        game.nextTickTime = now - 29000;
        MidletHarness.frames(1);
        assertTrue(game.showRange);
        game.nextTickTime = now - 31000;
        MidletHarness.frames(1);
        assertFalse(game.showRange);
        assertTrue(game.nextTickTime > now);
    }

    @Test
    public void fortyFourKillsClearAnArenaStage() throws Exception {
        Game game = play();
        game.nextTickTime = System.currentTimeMillis() - 1000;
        MidletHarness.frames(1);
        stepOntoTheArenaPortal();
        MidletHarness.frames(12);
        MidletHarness.keys('5');
        assertEquals(201, game.screenState);
        game.killCount = 43;
        game.actors[0].setState(0); // a kill
        assertEquals(44, game.killCount);
        MidletHarness.frames(8); // the count is read once the stage intro is over
        assertEquals(1, game.bonusIndex);
        assertEquals(0, game.killCount);
        assertEquals(200, game.screenState);
    }

    @Test
    public void theArenaRewardIsPaidOnce() throws Exception {
        Game game = play();
        game.nextTickTime = System.currentTimeMillis() - 1000;
        MidletHarness.frames(1);
        stepOntoTheArenaPortal();
        MidletHarness.frames(12);
        MidletHarness.keys('5');
        game.bonusIndex = 3;
        game.camX = 1;
        game.applyDamage(10, 0);
        MidletHarness.frames(20);
        assertEquals("death ends the run", 203, game.screenState);
        MidletHarness.frames(12);
        MidletHarness.keys('5');
        assertEquals(1000 + 1850, game.gold);
        assertEquals(0, game.areaIndex);
        MidletHarness.frames(12);
        MidletHarness.keys('5');
        MidletHarness.frames(12);
        MidletHarness.keys('5');
        assertEquals(1000 + 1850, game.gold);
    }
}
