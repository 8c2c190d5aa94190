/*
 * Starts the game on the first startApp: builds the canvas, shows the opening screen and schedules
 * a repaint task every 40 ms. Later calls only make the canvas current again.
 */
package unnamed;

import java.util.Timer;
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public final class GameMidlet extends MIDlet {
    private GameCanvas canvas;
    private Timer timer;

    protected final void startApp() {
        if (canvas == null) {
            canvas = new GameCanvas(this);
            canvas.show(new GameScreen(canvas), GameCanvas.language() == -1 ? 0 : -1);
            timer = new Timer();
            timer.schedule(new RepaintTimerTask(canvas), 0L, 40L);
        }
        Display.getDisplay(this).setCurrent(canvas);
    }

    protected final void pauseApp() {}

    protected final void destroyApp(boolean unconditional) {
        // The timer exists only after the first startApp.
        if (timer != null) {
            timer.cancel();
        }
        notifyDestroyed();
    }
}
