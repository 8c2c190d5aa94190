/*
 * Drives the game's frame loop as a TimerTask. On each tick it either destroys the midlet once the
 * canvas stops running, or updates the canvas with the elapsed milliseconds and repaints it.
 */
package unnamed;

import java.util.TimerTask;

final class RepaintTimerTask extends TimerTask {
    private long lastTime;
    private final GameCanvas canvas;

    RepaintTimerTask(GameCanvas canvas) {
        this.canvas = canvas;
        this.lastTime = System.currentTimeMillis();
    }

    public final void run() {
        if (!GameCanvas.isRunning(this.canvas)) {
            GameCanvas.getMidlet(this.canvas).destroyApp(true);
        } else {
            if (!GameCanvas.isPaused(this.canvas) && !GameCanvas.isLoading()) {
                GameCanvas.updateState();
                long now;
                // The elapsed time since the last frame is passed to update, and lastTime moves to
                // that same reading, so no time is lost between ticks.
                this.canvas.update((int)((now = System.currentTimeMillis()) - this.lastTime));
                this.lastTime = now;
                this.canvas.repaint();
            } else {
                // While paused or loading, lastTime keeps following the clock, so the first frame
                // after resuming does not receive the whole pause as elapsed time.
                this.lastTime = System.currentTimeMillis();
            }

        }
    }

}
