import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public final class KART2 extends MIDlet {

    // The GameLoop.
    static GameLoop   gameLoop                                           = null;
    static KART2      instance;

    static Display displayManager                               = null;

    /**
     * Constructor. Stores this MIDlet as the shared instance.
     */
    public KART2() {
        // Set this object as an instance.
        instance = this;
    }

    /**
     * Disposes of the GameLoop, if one was created, and notifies the
     * application manager that the MIDlet has been destroyed.
     *
     * @param unconditional
     *          Set to <code>true</code> if the MIDlet must be cleaned up
     *          and released immediately.
     */
    @Override
    public final void destroyApp(boolean unconditional) {
        // dispose() is static, so the check only skips it when startApp never created a loop.
        if (gameLoop != null) {
            GameLoop.dispose();
        }

        notifyDestroyed();
    }

    /**
     * Allocates and starts the GameLoop on the first pass. On later passes
     * sets the display to the gameLoop again, restores it and resumes it.
     */
    @Override
    public final void startApp() {
        // Obtained once, on the first startApp, and reused on every later pass.
        if (displayManager == null) {
            displayManager = Display.getDisplay(this);
        }

        if (gameLoop == null) {
            // If the gameLoop member is null then this is the first time
            // this midlet is running. Initialization of the gameLoop will occur
            // and a separate Thread instance created. The Thread instance will
            // be pointed to the gameLoop and the Thread started. Note, first
            // the display is set to the gameLoop.

            gameLoop = new GameLoop();
            displayManager.setCurrent(gameLoop);

            (new Thread(gameLoop)).start();
        } else {
            // If the gameLoop is not null then this is 2 or greater pass. Set
            // gameLoop as the Display, restore it and resume it.
            displayManager.setCurrent(gameLoop);
            // The state restored here comes from GameLoop statics, which keep their values while
            // the MIDlet is paused.
            GameLoop.restore(GameLoop.kartPalette, GameLoop.kartRing);
            GameLoop.resume();
        }
    }

    /**
     * Puts the GameLoop into a paused state and resets it.
     *
     * @see #startApp ()
     */
    @Override
    public final void pauseApp() {
        // Pause comes before reset; the next startApp restores from GameLoop.kartPalette and
        // kartRing.
        GameLoop.pause();
        GameLoop.reset();
    }
}
