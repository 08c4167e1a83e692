/*
 * Sets up game audio once at construction along one of three paths: a MIDI player for the intro
 * music, WAV players for the effects, or Nokia tone sounds built from the byte tables. play and
 * stop first check whether the id is INTRO_SOUND and send it to the music path, then use the WAV
 * players or the tone sounds depending on playersEnabled. currentId and priority describe the WAV
 * player most recently started, and play compares them when two effects compete. The SOUND_ ids
 * are static and can be rewritten by loadSounds, so callers should read them after a SoundManager
 * has been built.
 */
import com.nokia.mid.sound.Sound;

import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;

public final class SoundManager {
    Sound[] sounds;
    Player[] players;
    Player musicPlayer;
    boolean paused = false;
    boolean midiEnabled;
    boolean playersEnabled;
    boolean soundsEnabled = true;
    int currentId;
    int priority;
    /**
     * Each row is handed to Sound as FORMAT_TONE data; row 4 is the intro tune and rows 0 to 4
     * become the effects in the tone fallback.
     */
    public static final byte[][] soundData = {{2, 74, 58, 64, 4, 0, 11, 28, -126, 116, 73, -70, 0, 0}, {2, 74, 58, 64, 4, 0, 27, 28, -126, -12, 81, 90, -96, -68, 20, 86, -120, 47, 69, 21, -96, 0}, {2, 74, 58, 64, 4, 0, 23, 28, -93, 20, 65, -86, 40, -44, 16, 82, -119, 57, 0, 0}, {2, 74, 58, 64, 4, 0, 15, 28, -77, 84, 65, -86, 44, -51, 0, 0}, {2, 74, 58, 64, 4, 0, 83, 26, -125, 80, 33, 3, -112, 33, 4, -111, -127, 8, 19, -127, 8, 17, -127, 8, 32, -28, 8, 65, 36, 96, 66, 8, 57, 2, 16, 53, 2, 16, 57, 2, 16, 73, 24, 16, -127, 56, 16, -127, 24, 16, -126, 14, 64, -124, 18, 70, 4, 32, -125, -112, 0}};
    /**
     * Matched by indexOf against microedition.platform; a match sets the tone gain to 120 instead
     * of 200.
     */
    public static final String[] legacyPlatforms = {"3650", "6630"};

    /**
     * A match turns off MIDI loading, so the intro can only come from a tone sound.
     */
    public static final String[] midiUnsupportedPlatforms = {"7650"};
    /**
     * These ids are not final because the tone fallback remaps them onto five sounds. For example,
     * SOUND_2 and SOUND_3 both become 0 and share sounds[0].
     */
    public static int SOUND_0 = 0;
    public static int SOUND_1 = 1;
    public static int SOUND_2 = 2;
    public static int SOUND_3 = 3;
    public static int SOUND_4 = 4;
    public static int SOUND_5 = 5;
    public static int SOUND_6 = 6;
    public static int INTRO_SOUND = 7;
    /**
     * loadSounds runs last and sets currentId to 1, overriding the 0 assigned here.
     */
    public SoundManager() {
        playersEnabled = true;
        midiEnabled = true;
        currentId = 0;
        priority = 100;
        loadSounds();
    }

    /**
	 * Checks the platform and loads the intro music and the sound effects,
	 * falling back to Nokia tone sounds with remapped sound ids.
	 */
    public final void loadSounds() {
        boolean legacyPlatform = false;
        currentId = 1;
        priority = 100;
        try {
            String platformName;
            if ((platformName = System.getProperty("microedition.platform")) != null) {
                for (int i = 0; i < legacyPlatforms.length; i++) {
                    if (platformName.indexOf(legacyPlatforms[i]) != -1) {
                        legacyPlatform = true;
                    }
                }
                for (int i = 0; i < midiUnsupportedPlatforms.length; i++) {
                    if (platformName.indexOf(midiUnsupportedPlatforms[i]) != -1) {
                        midiEnabled = playersEnabled = false;
                    }
                }
            }
        } catch (Exception e) {
        }
        // This is cleared before the WAV block, so the block always runs; the block sets it
        // while its players load.
        playersEnabled = false;
        if (midiEnabled) {
            try {
                InputStream midiIs = getClass().getResourceAsStream("/intro.snd");
                musicPlayer = Manager.createPlayer(midiIs, "audio/midi");
                if (musicPlayer == null) {
                    midiEnabled = false;
                } else {
                    musicPlayer.setLoopCount(1);
                }
            } catch (Exception e) {
                musicPlayer = null;
                midiEnabled = false;
            }
        }
        if (!playersEnabled) {
            try {
                // Eight slots, but the loop fills only 0 to 6. Id 7 is the intro, which play sends
                // to musicPlayer or sounds[7] and never to players.
                players = new Player[8];
                playersEnabled = true;
                for (int i = 0; i < 7; i++) {
                    InputStream is = getClass().getResourceAsStream("/sound" + i + ".snd");
                    players[i] = Manager.createPlayer(is, "audio/x-wav");
                    if (players[i] == null) {
                        playersEnabled = false;
                        break;
                    }
                    players[i].setLoopCount(1);
                }
                // Without MIDI, the intro is a tone in sounds[7], matching the default INTRO_SOUND
                // of 7, while the effects stay on the WAV players.
                if (!midiEnabled) {
                    sounds = new Sound[8];
                    sounds[7] = new Sound(soundData[4], Sound.FORMAT_TONE);
                    if (sounds[7] == null) {
                        return;
                    }
                    if (legacyPlatform) {
                        sounds[7].setGain(120);
                        return;
                    }
                    sounds[7].setGain(200);
                }
                return;
            } catch (Exception e) {
            }
        }
        // Reached only when the WAV block throws, since every path through that block without an
        // exception returns.
        playersEnabled = false;
        if (!soundsEnabled) {
            return;
        }
        // With only five tone sounds, the intro moves to index 4, which is soundData row 4.
        INTRO_SOUND = 4;
        SOUND_0 = 0;
        SOUND_1 = 1;
        SOUND_2 = 0;
        SOUND_3 = 0;
        SOUND_4 = 2;
        SOUND_5 = 3;
        SOUND_6 = 3;
        try {
            sounds = new Sound[5];
            for (int i = 0; i < 5; i++) {
                sounds[i] = new Sound(soundData[i], Sound.FORMAT_TONE);
                if (sounds[i] != null) {
                    if (legacyPlatform) {
                        sounds[i].setGain(120);
                    } else {
                        sounds[i].setGain(200);
                    }
                }
            }
            playersEnabled = false;
        } catch (Exception e2) {
            soundsEnabled = false;
        }
    }

    /**
     * A lower soundPriority value wins. While the current player is started, a request whose value
     * is not below the stored priority is dropped. Any exception is swallowed, so a bad id is
     * silently ignored.
     */
    public final void play(int soundId, int soundPriority) {
        try {
            if (paused) {
                return;
            }
            if (soundId == INTRO_SOUND) {
                if (midiEnabled) {
                    if (musicPlayer != null) {
                        musicPlayer.start();
                    }
                    return;
                } else if (soundsEnabled && sounds[INTRO_SOUND] != null) {
                    sounds[INTRO_SOUND].play(1);
                    return;
                }
                return;
            }
            // Tone path: sounds are played directly, with no priority or currentId bookkeeping.
            if (!playersEnabled) {
                if (sounds[soundId] != null) {
                    sounds[soundId].play(1);
                    return;
                }
                return;
            } else if (players[soundId] == null) {
                currentId = soundId;
                priority = soundPriority;
                return;
            } else if (players[currentId].getState() != Player.STARTED) {
                if (players[soundId].getState() != Player.STARTED) {
                    players[soundId].start();
                    currentId = soundId;
                    priority = soundPriority;
                    return;
                }
                return;
            } else if (priority < soundPriority) {
                return;
            } else {
                // The winner stops the sound that was playing and takes its place.
                if (currentId != soundId) {
                    players[currentId].stop();
                    players[soundId].start();
                    currentId = soundId;
                    priority = soundPriority;
                    return;
                }
                return;
            }
        } catch (Exception e) {
        }
    }

    public final void stop(int soundId) {
        // Resetting priority to 100 lets any later request with a value of 100 or less win the
        // comparison.
        priority = 100;
        try {
            if (soundId == INTRO_SOUND) {
                if (midiEnabled) {
                    if (musicPlayer != null) {
                        musicPlayer.stop();
                        // The player is closed and cleared, so a later play of INTRO_SOUND finds
                        // musicPlayer null and plays nothing.
                        musicPlayer.close();
                        musicPlayer = null;
                        return;
                    }
                    return;
                } else if (soundsEnabled && sounds[INTRO_SOUND] != null) {
                    sounds[INTRO_SOUND].stop();
                    return;
                }
                return;
            }
            if (playersEnabled) {
                if (players[soundId] != null) {
                    players[soundId].stop();
                }
            } else if (sounds[soundId] != null) {
                sounds[soundId].stop();
            }
        } catch (Exception e) {
        }
    }

    /**
     * Only play checks this flag; stop still works while paused.
     */
    public final void setPaused(boolean pause) {
        paused = pause;
    }
}
