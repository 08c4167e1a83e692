/*
 * Exercises the options screen 105, reached from main menu 104: key changes to sound, HUD, key
 * mode and speed, their effect on frameDelay and on the sound manager, and which changes reach the
 * BlackKnightOpt record. A new Game reads the saved options back, which stands for a restart of
 * the application.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class OptionsTest {
    @Test
    public void optionsSetWithKeysSurviveARestart() throws Exception {
        Game game = MidletHarness.startFresh();
        MidletHarness.toMainMenu();
        MidletHarness.keys('8', '8', '5');
        assertEquals(105, game.screenState);
        // sound off, HUD B, key mode B, speed 1x slower
        MidletHarness.keys('6', '8', '6', '8', '6', '8', '4');
        // One step down from the default speed of 2 gives options[3] = 1 and a frameDelay of 35,
        // against 10 at speed 2 and 60 at speed 0.
        assertEquals(35, game.frameDelay);
        assertTrue("sound off pauses the sound", game.soundManager.paused);
        // Back on menu 104, the cursor rests on row 2, the options row that was left.
        MidletHarness.keys('8', '8', '5');
        assertEquals(104, game.screenState);
        assertEquals(2, game.selection);

        // A new canvas reads the options record, so the values are shown to persist without any
        // harness restart.
        Game again = new Game();
        assertArrayEquals(new int[] {0, 1, 1, 1}, again.options);
        assertEquals(35, again.frameDelay);
    }

    @Test
    public void theFirstRunWritesTheDefaults() throws Exception {
        Game game = MidletHarness.startFresh();
        // The defaults follow the order sound, HUD, key mode, speed, and the same four ints are
        // already in record 1 of the store.
        assertArrayEquals(new int[] {1, 0, 0, 2}, game.options);
        assertArrayEquals(new int[] {1, 0, 0, 2}, MidletHarness.storedInts("BlackKnightOpt", 4));
        assertEquals(10, game.frameDelay);
    }

    @Test
    public void speedClampsAtBothEndsWithoutSaving() throws Exception {
        Game game = MidletHarness.startFresh();
        MidletHarness.toMainMenu();
        MidletHarness.keys('8', '8', '5', '8', '8', '8');
        assertEquals(3, game.selection);
        // options[0] is changed only in memory, so a stored 7 proves that a real speed change
        // saved the whole array.
        game.options[0] = 7; // only a save would write this
        MidletHarness.keys('6');
        assertEquals(2, game.options[3]);
        assertEquals(10, game.frameDelay);
        // Three '4' presses from speed 2 reach 0, and the third press is clamped there.
        MidletHarness.keys('4', '4', '4');
        assertEquals(0, game.options[3]);
        assertEquals(60, game.frameDelay);
        int[] stored = MidletHarness.storedInts("BlackKnightOpt", 4);
        assertEquals("the two real changes were saved", 0, stored[3]);
        assertEquals(7, stored[0]);
        // A new in-memory 9 is not written by a press at the floor, so the record keeps 7.
        game.options[0] = 9;
        MidletHarness.keys('4');
        assertEquals(0, game.options[3]);
        assertEquals("a clamped press saves nothing", 7, MidletHarness.storedInts("BlackKnightOpt", 4)[0]);
    }
}
