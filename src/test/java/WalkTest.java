/*
 * Drives the game through MidletHarness with enemies removed, pressing keys and running frames,
 * then checks the player's tile, pixel position and view scroll. It covers both key modes chosen
 * by options[2], steps refused onto tile value 10 for the player and a unit, and stopping at the
 * map's lower-right edge.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class WalkTest {

    @Test
    public void keysWalkTheKnightInBothKeyModes() throws Exception {
        Game game = MidletHarness.play();
        MidletHarness.withoutEnemies();
        MidletHarness.keys('3', '3'); // mode A: turn up-right, then walk
        MidletHarness.frames(8);
        assertTrue(game.playerCol > 27);
        assertTrue(game.playerRow < 27);

        game.options[2] = 1; // mode B
        int col = game.playerCol;
        int row = game.playerRow;
        MidletHarness.keys('8', '8'); // down-left
        MidletHarness.frames(8);
        assertTrue(game.playerCol < col);
        assertTrue(game.playerRow > row);
        MidletHarness.keys('3'); // a mode A key does nothing in mode B
        MidletHarness.frames(8);
        assertEquals(1, game.playerState);
    }

    @Test
    public void aBlockedTileStopsTheStep() throws Exception {
        Game game = MidletHarness.play();
        MidletHarness.withoutEnemies();
        // The map is indexed row * 60 + col, so this sets column 28, row 27.
        game.mapTiles[27 * 60 + 28] = 10; // under the first step up-right (285, 270)
        MidletHarness.keys('3', '3');
        MidletHarness.frames(8);
        // The step to (285, 270) is refused, so the player is still at 275, 275.
        assertEquals(275, game.playerX);
        assertEquals(275, game.playerY);

        // a unit's step up-left onto a blocked cell is undone as well
        Unit unit = game.actors[0];
        unit.posX = 400;
        unit.posY = 400;
        unit.col = 40;
        unit.row = 40;
        unit.direction = 3;
        // Cell (39, 39) is one row up and one column left of the unit's (40, 40).
        game.mapTiles[39 * 60 + 39] = 10;
        unit.move();
        assertEquals(400, unit.posX);
        assertEquals(400, unit.posY);
    }

    @Test
    public void theViewStopsAtTheMapEdge() throws Exception {
        Game game = MidletHarness.play();
        MidletHarness.withoutEnemies();
        game.options[2] = 1;
        for (int i = 0; i < 30; i++) {
            MidletHarness.keys('6', '6'); // down-right
            MidletHarness.frames(8);
        }
        // Thirty double presses would go further than this, but the position stops at 580 px,
        // which is column 58 at ten pixels per column.
        assertEquals(580, game.playerX);
        assertEquals(58, game.playerCol);
        assertEquals(game.maxScrollX, game.viewColumn);
    }
}
