/*
 * Base for game screens. Each one keeps the canvas it was made for and implements lifecycle,
 * update, paint and input hooks.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

abstract class Screen {
    protected final GameCanvas canvas;

    Screen(GameCanvas canvas) {
        this.canvas = canvas;
    }

    public abstract void enter(int mode);

    public abstract void pause();

    public abstract void resume();

    public abstract void leave();

    public abstract void update(int elapsed);

    public abstract void paint(Graphics graphics);

    public abstract void handleInput(int key, int action);

    /**
     * A key matches either by its key bits or by its action bits.
     */
    static boolean matchesKey(int key, int action, int keyMask, int actionMask) {
        return (key & keyMask) != 0 || (action & actionMask) != 0;
    }
}
