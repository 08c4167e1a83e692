import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

/**
 * MIDlet entry point. The constructor stores itself in a static field so other classes can reach
 * suspendGame and resumeGame.
 */
public class BlackKnight extends MIDlet
{
    static BlackKnight instance;
    static Display display = null;
    static Game canvas = null;

    public BlackKnight() {
        // Display is one per MIDP2.0 application (midlet)
        display = Display.getDisplay(this);
        canvas = new Game();
        instance = this;
    }

    /**
     * Passing the canvas to callSerially queues its run method on the event thread after the
     * canvas is current.
     */
    protected final void startApp() throws MIDletStateChangeException {
        // A start after pauseApp resumes as showNotify does: setCurrent with the canvas that is
        // already current brings a hideNotify after its showNotify, which would pause again.
        if (Game.suspended) {
            canvas.showNotify();
            return;
        }
        // show the canvas and schedule its run loop
        display.setCurrent(canvas);
        display.callSerially(canvas);
        canvas.repaint();
    }

    protected final void pauseApp() {
        suspendGame();
    }

    /**
     * The intro music is stopped here because stop only reaches it when the id equals
     * INTRO_SOUND.
     */
    public final void suspendGame() {
        canvas.soundManager.stop(SoundManager.INTRO_SOUND);
        Game.suspended = true;
        Game.paused = true;
    }

    /**
     * Clearing the flag before callSerially means the newly queued run loop sees the game as not
     * suspended.
     */
    public final void resumeGame() {
        Game.suspended = false;
        display.callSerially(canvas);
    }

    protected final void destroyApp(boolean unconditional) throws MIDletStateChangeException {
        canvas.soundManager.stop(SoundManager.INTRO_SOUND);
        // The display is cleared before release so that nothing paints a canvas whose resources
        // are gone.
        display.setCurrent(null);
        canvas.release();
    }
}
