/*
 * Application lifecycle entry that creates a single Clock on first start, starts its loop on every
 * start, and forwards pause and destroy to it before notifying the platform.
 */
package game.racer;

import javax.microedition.midlet.MIDlet;

public class MidtownMadness3 extends MIDlet {

    Clock engine = null;


    protected void startApp() {
        if (engine == null)
            engine = new Clock(this);
        engine.startLoop();
    }

    protected void pauseApp() {
        if (engine != null)
            engine.pause();
    }

    // Exiting
    protected void destroyApp(boolean unconditional) {
        if (engine != null) {
            engine.stop();
        }
        pauseApp();
        notifyDestroyed();
    }

    /*	Exit request from the game. */
    public void exitGame() {
        destroyApp(true);
        notifyDestroyed();
    }
}
