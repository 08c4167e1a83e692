import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

/**
 * Runs the real MIDlet in MicroEmulator's Headless host on a thread of this JVM (memory RMS,
 * system class loader), so the MIDlet's statics are the test's. The canvas's own run loop is
 * ended and the test paints the frames.
 */
final class MidletHarness {
    /**
     * Shared by all tests in the JVM: the first start() boots the emulator, and later calls reuse
     * it.
     */
    static Game game;
    static Image screen;

    /** Boots the emulator with the MIDlet; later calls start the game anew on a fresh canvas. */
    static Game start() throws Exception {
        if (game != null) {
            // The MIDlet's canvas field points at the new Game, so the MIDlet and the harness
            // drive the same one.
            BlackKnight.canvas = game = new Game();
            return game;
        }
        // Runs on its own thread. It is a daemon, so it never holds the JVM open.
        Thread host = new Thread(() -> org.microemu.app.Headless.main(
                new String[] {"--rms", "memory", "--appclassloader", "system", "BlackKnight"}));
        host.setDaemon(true);
        host.start();
        // Waits up to 200 × 50 ms = 10 s for the MIDlet to exist.
        for (int i = 0; i < 200 && BlackKnight.instance == null; i++) {
            Thread.sleep(50);
        }
        Thread.sleep(200);
        // run() queues its next frame only while suspended is clear: set it long enough to end the
        // loop, then clear it so that keys are taken again.
        Game.suspended = true;
        Thread.sleep(300);
        Game.suspended = false;
        // Cleared so that keys reach play rather than a pause box.
        Game.paused = false;
        game = BlackKnight.canvas;
        // An off-screen target of the canvas's size; frames() paints into it.
        screen = Image.createImage(game.getWidth(), game.getHeight());
        return game;
    }

    /** start() on empty record stores: the game as on its first run. */
    static Game startFresh() throws Exception {
        start();
        // The list is null when there are no stores.
        String[] names = RecordStore.listRecordStores();
        for (int i = 0; names != null && i < names.length; i++) {
            // a store may still be open: close it as often as it was opened
            RecordStore store = RecordStore.openRecordStore(names[i], false);
            try {
                // deleteRecordStore refuses an open store, so the store is closed until
                // RecordStoreNotOpenException shows that no opening is left.
                while (true) {
                    store.closeRecordStore();
                }
            } catch (javax.microedition.rms.RecordStoreNotOpenException closed) {
                RecordStore.deleteRecordStore(names[i]);
            }
        }
        // A second start gives a new Game that reads the now empty stores.
        return start();
    }

    static void frames(int n) {
        Graphics g = screen.getGraphics();
        for (int i = 0; i < n; i++) {
            // With the run loop ended, each paint is one game frame.
            game.paint(g);
        }
    }

    static void key(int keyCode) {
        game.keyPressed(keyCode);
        // Press and release, then one frame so the game acts on the key.
        game.keyReleased(keyCode);
        frames(1);
    }

    /** Presses keys as a player does from the splash screens until main menu 104 shows. */
    static void toMainMenu() {
        // At most 60 presses, so a menu that never shows ends the loop instead of hanging.
        for (int i = 0; i < 60 && game.screenState != 104; i++) {
            key('5');
            frames(8);
        }
        frames(6);
    }

    /** From main menu 104, starts a new game and enters play (screen 201). */
    static void newGame() {
        // Row 0 is New game.
        game.selection = 0;
        key('5');
        frames(12);
        key('5');
        frames(2);
    }

    /** A new game on empty record stores, in play once the area intro is over. */
    static Game play() throws Exception {
        startFresh();
        toMainMenu();
        newGame();
        frames(8);
        return game;
    }

    /** Sends every unit of the area away for a long while. */
    static void withoutEnemies() {
        for (int i = 0; i < 25; i++) {
            game.actors[i].state = 0;
            // State 0 with a long timer keeps each unit away.
            game.actors[i].timer = 1000;
        }
    }

    /** The first n ints of record 1 of a record store, as the game wrote them. */
    static int[] storedInts(String name, int n) throws Exception {
        RecordStore store = RecordStore.openRecordStore(name, false);
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(store.getRecord(1)));
        // The bytes are already in hand, so the store closes before they are parsed.
        store.closeRecordStore();
        int[] values = new int[n];
        for (int i = 0; i < n; i++) {
            // Each int is four big-endian bytes, as DataOutputStream writes them.
            values[i] = in.readInt();
        }
        return values;
    }

    static void keys(int... codes) {
        for (int code : codes) {
            key(code);
            frames(2);
        }
    }
}
