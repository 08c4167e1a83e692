import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Runs the real MIDlet in MicroEmulator's Headless host on a thread of this JVM (memory RMS,
 * system class loader), so the MIDlet's statics are the test's. The canvas's own run loop is
 * ended and the test paints the frames.
 */
final class MidletHarness {
    static Game game;
    static Image screen;

    static Game start() throws Exception {
        Thread host = new Thread(() -> org.microemu.app.Headless.main(
                new String[] {"--rms", "memory", "--appclassloader", "system", "BlackKnight"}));
        host.setDaemon(true);
        host.start();
        for (int i = 0; i < 200 && BlackKnight.instance == null; i++) {
            Thread.sleep(50);
        }
        Thread.sleep(200);
        // run() queues its next frame only while musicOn is clear: set it long enough to end the
        // loop, then clear it so that keys are taken again.
        Game.musicOn = true;
        Thread.sleep(300);
        Game.musicOn = false;
        Game.loaded = false;
        game = BlackKnight.canvas;
        screen = Image.createImage(game.getWidth(), game.getHeight());
        return game;
    }

    static void frames(int n) {
        Graphics g = screen.getGraphics();
        for (int i = 0; i < n; i++) {
            game.paint(g);
        }
    }

    static void key(int keyCode) {
        game.keyPressed(keyCode);
        game.keyReleased(keyCode);
        frames(1);
    }

    /** Presses keys as a player does from the splash screens until main menu 104 shows. */
    static void toMainMenu() {
        for (int i = 0; i < 60 && game.screenState != 104; i++) {
            key('5');
            frames(8);
        }
        frames(6);
    }

    /** From main menu 104, starts a new game and enters play (screen 201). */
    static void newGame() {
        game.selection = 0;
        key('5');
        frames(2);
        key('5');
        frames(2);
    }
}
