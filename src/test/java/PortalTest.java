/*
 * Tests the timed demon hour. resetMissionTimer puts nextTickTime on the next whole hour, the
 * mission stays open for thirty seconds after that tick, and only then does the town portal one
 * step down-right of 27,27 lead to arena area 6. Each test opens the mission by moving
 * nextTickTime into the past and painting one frame. The arena tests then check that 44 kills
 * clear a stage and that the reward is paid only once after death.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class PortalTest {

    /** One step down-right from 27,27 reaches the town's demon portal to the arena. */
    private static void stepOntoTheArenaPortal() {
        MidletHarness.keys('9');
        MidletHarness.frames(8);
    }

    /** In the demon hour, through the portal and past the stage intro. */
    private static void enterTheArena(Game game) {
        // With the tick one second in the past, one painted frame opens the mission before the
        // step.
        game.nextTickTime = System.currentTimeMillis() - 1000;
        MidletHarness.frames(1);
        stepOntoTheArenaPortal();
        MidletHarness.frames(12);
        MidletHarness.keys('5');
    }

    @Test
    public void theDemonHourShowsThePortalThatLeadsToTheArena() throws Exception {
        Game game = MidletHarness.play();
        MidletHarness.withoutEnemies();
        stepOntoTheArenaPortal();
        assertEquals("hidden outside the demon hour", 0, game.areaIndex);

        game = MidletHarness.play();
        MidletHarness.withoutEnemies();
        game.nextTickTime = System.currentTimeMillis() - 1000;
        MidletHarness.frames(1);
        assertTrue(game.missionActive);
        stepOntoTheArenaPortal();
        assertEquals(6, game.areaIndex);
        assertEquals(33, game.playerCol);
        assertEquals(33, game.playerRow);
        assertEquals(200, game.screenState);
        assertEquals(6, Unit.level);
    }

    @Test
    public void theMissionOpensOnTheHourForThirtySeconds() throws Exception {
        Game game = MidletHarness.play();
        MidletHarness.withoutEnemies();
        long now = System.currentTimeMillis();
        game.resetMissionTimer();
        // The next tick is a whole multiple of 3600000 ms and lies at most one hour ahead. For
        // example, at 20 minutes past an hour it is 40 minutes away.
        assertEquals(0, game.nextTickTime % 3600000L);
        assertTrue(game.nextTickTime > now && game.nextTickTime <= now + 3600000L);
        MidletHarness.frames(1);
        assertFalse(game.missionActive);
        // At 29 s past the tick the mission is open. At 31 s it has closed and the timer has moved
        // to a later hour.
        game.nextTickTime = now - 29000;
        MidletHarness.frames(1);
        assertTrue(game.missionActive);
        game.nextTickTime = now - 31000;
        MidletHarness.frames(1);
        assertFalse(game.missionActive);
        assertTrue(game.nextTickTime > now);
    }

    @Test
    public void fortyFourKillsClearAnArenaStage() throws Exception {
        Game game = MidletHarness.play();
        MidletHarness.withoutEnemies();
        enterTheArena(game);
        assertEquals(201, game.screenState);
        game.killCount = 43;
        // setState(0) on an actor counts a kill, taking the count from 43 to 44.
        game.actors[0].setState(0); // a kill
        assertEquals(44, game.killCount);
        MidletHarness.frames(8); // the count is read once the stage intro is over
        assertEquals(1, game.arenaStage);
        assertEquals(0, game.killCount);
        assertEquals(200, game.screenState);
    }

    @Test
    public void theArenaRewardIsPaidOnce() throws Exception {
        Game game = MidletHarness.play();
        MidletHarness.withoutEnemies();
        enterTheArena(game);
        // With arenaStage 3 and 1 HP, the 10-point hit kills the knight. The stage-3 reward of
        // 1850 is then added to the starting 1000.
        game.arenaStage = 3;
        game.curHp = 1;
        game.applyDamage(10, 0);
        MidletHarness.frames(20);
        assertEquals("death ends the run", 203, game.screenState);
        MidletHarness.frames(12);
        MidletHarness.keys('5');
        assertEquals(1000 + 1850, game.gold);
        assertEquals(0, game.areaIndex);
        MidletHarness.frames(12);
        // The later confirms must not pay again, so gold stays at 2850.
        MidletHarness.keys('5');
        MidletHarness.frames(12);
        MidletHarness.keys('5');
        assertEquals(1000 + 1850, game.gold);
    }
}
