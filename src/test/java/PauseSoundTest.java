/*
 * Checks how the canvas pauses and resumes when it is hidden or when the MIDlet is paused. Also
 * checks how SoundManager chooses between WAV players and tones, and how it settles which sound
 * plays by priority. The pause tests read the static flags Game.suspended and Game.paused, which
 * the harness and the canvas share. Because the real run loop goes on again after a resume,
 * confirmThenMove ends it once more so that only the test paints. The priority test puts proxies
 * in place of the players; they only track start and stop, so no audio line is needed.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Proxy;
import javax.microedition.media.Player;
import org.junit.Test;

public class PauseSoundTest {
    @Test
    public void hidingTheCanvasPausesTheGameUntilAConfirmKey() throws Exception {
        Game game = MidletHarness.play();
        game.hideNotify();
        assertTrue("the run loop stops", Game.suspended);
        assertTrue("the pause box shows", Game.paused);
        game.showNotify();
        assertFalse("the run loop goes on", Game.suspended);
        assertTrue("in play the box waits for a key", Game.paused);
        // While the pause box is up, '3' presses are swallowed, so facing keeps the value 16 it
        // had on entering play.
        MidletHarness.keys('3', '3');
        assertTrue(Game.paused);
        assertEquals("the key was not passed on", 16, game.facing);
        confirmThenMove(game);
    }

    /** A confirm key clears the pause box and a move key then moves the knight. */
    private static void confirmThenMove(Game game) throws Exception {
        MidletHarness.keys('5');
        assertFalse(Game.paused);
        MidletHarness.keys('3', '3');
        // After the confirm, two '3' presses turn the knight up-right, to facing 2.
        assertEquals(2, game.facing);
        // end the real loop again, so that the test keeps painting alone
        Game.suspended = true;
        Thread.sleep(300);
        Game.suspended = false;
    }

    @Test
    public void aStartAfterPauseAppResumesTheGame() throws Exception {
        Game game = MidletHarness.play();
        BlackKnight.instance.pauseApp();
        assertTrue(Game.suspended);
        BlackKnight.instance.startApp();
        // startApp's notifications run on the host thread, so the test waits before it reads the
        // flags.
        Thread.sleep(300); // the host's queued notifications run
        assertFalse("the run loop goes on", Game.suspended);
        assertTrue("in play the box waits for a key", Game.paused);
        confirmThenMove(game);
    }

    @Test
    public void theSoundPathFollowsThePlatformAndWhatLoads() throws Exception {
        MidletHarness.startFresh();
        SoundManager sound = new SoundManager();
        // playersEnabled depends on whether the WAV players could be built on this JVM, so either
        // branch is an accepted outcome.
        if (sound.playersEnabled) {
            assertNotNull(sound.players[6]);
        } else {
            // no audio line here: the WAV players fail and tones play the effects
            assertNotNull(sound.sounds[SoundManager.SOUND_6]);
            assertEquals("ids folded onto the five tones", 4, SoundManager.INTRO_SOUND);
        }
        // The platform property is set before construction, so the new SoundManager reads it,
        // turns MIDI off and still loads the intro sound.
        System.setProperty("microedition.platform", "Nokia7650");
        sound = new SoundManager();
        assertFalse("no MIDI on that phone", sound.midiEnabled);
        assertNotNull(sound.sounds[SoundManager.INTRO_SOUND]);
    }

    /** A player that only keeps its state. */
    private static Player player() {
        // The state is kept in a one-element array so that the lambda can change it. Only start,
        // stop and getState have behaviour; every other method returns null.
        final int[] state = {Player.PREFETCHED};
        return (Player) Proxy.newProxyInstance(Player.class.getClassLoader(), new Class[] {Player.class},
                (proxy, method, args) -> {
                    switch (method.getName()) {
                        case "start":
                            state[0] = Player.STARTED;
                            return null;
                        case "stop":
                            state[0] = Player.PREFETCHED;
                            return null;
                        case "getState":
                            return state[0];
                        default:
                            return null;
                    }
                });
    }

    @Test
    public void aLowerPriorityWinsOverThePlayingSoundAndAHigherOneIsDropped() throws Exception {
        MidletHarness.startFresh();
        SoundManager sound = new SoundManager();
        // Forcing playersEnabled and filling all seven slots makes play() use the proxies on any
        // platform.
        sound.playersEnabled = true;
        for (int i = 0; i < 7; i++) {
            sound.players[i] = player();
        }
        // In play(id, priority) the lower number is stronger. Id 3 at priority 2 starts, id 2 at
        // priority 3 is dropped, and id 5 at priority 0 stops id 3 and starts.
        sound.play(3, 2);
        assertEquals("nothing playing: it starts", Player.STARTED, sound.players[3].getState());
        sound.play(2, 3);
        assertEquals("the miss loses", Player.PREFETCHED, sound.players[2].getState());
        assertEquals(Player.STARTED, sound.players[3].getState());
        sound.play(5, 0); // not 4: with no audio line here that id is the intro's
        assertEquals("priority 0 wins", Player.STARTED, sound.players[5].getState());
        assertEquals(Player.PREFETCHED, sound.players[3].getState());
        // While the manager is paused, play() starts nothing, even at priority 0.
        sound.setPaused(true);
        sound.play(1, 0);
        assertEquals(Player.PREFETCHED, sound.players[1].getState());
    }
}
