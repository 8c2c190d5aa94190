/*
 * Steps a Gfx sprite animation: play selects an id and restarts it when asked or when the id
 * changes, update turns accumulated time into a frame, and draw renders that frame once an id is
 * set.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

final class Animation {
    private static final int frameTime = 150;
    public int id = -1;
    public boolean running;
    private boolean loop;
    private int time;
    private int frame;

    final void play(int id, boolean restart, boolean loop) {
        if (restart || this.id != id) {
            time = 0;
            frame = 0;
        }
        this.id = id;
        this.loop = loop;
        running = true;
    }

    final void update(int elapsed) {
        if (!running) {
            return;
        }
        time += elapsed;
        int count = Gfx.frameCount(id);
        // At 150 ms per frame, 400 ms gives frame 2; a 4-frame clip at 700 ms wraps to frame 0
        // when looping, or else holds frame 3 and stops.
        frame = time / frameTime;
        if (frame >= count) {
            if (loop) {
                frame %= count;
            } else {
                frame = count - 1;
                running = false;
            }
        }
    }

    final void draw(Graphics g, int x, int y) {
        if (id != -1) {
            Gfx.draw(g, id, frame, x, y);
        }
    }
}
