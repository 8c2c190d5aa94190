/*
 * Keeps one player per sound id, created and realized on first use and then reused. It also
 * remembers the looping music id, so switching sound back on resumes it. Errors in start and stop
 * are swallowed.
 */
package unnamed;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;

// Music and effects on MIDP players over /s<id>.wav; played only while enabled.
final class Sound {
    private final Archive archive;
    private final Player[] players = new Player[8];
    boolean enabled;
    /**
     * -1 means no music is set.
     */
    private int music = -1;

    Sound(Archive archive) {
        this.archive = archive;
    }

    private void start(int id, boolean loop) {
        if (!enabled) {
            return;
        }
        try {
            if (players[id] == null) {
                // Ids index an eight-slot array, so they must lie in 0..7.
                players[id] = Manager.createPlayer(archive.open("/s" + id + ".wav"), "audio/x-wav");
                players[id].realize();
            }
            // A player already running is left alone, so calling playMusic again does not restart
            // it.
            if (players[id].getState() != Player.STARTED) {
                // A loop count of -1 repeats without end.
                players[id].setLoopCount(loop ? -1 : 1);
                players[id].start();
            }
        } catch (Throwable e) {
            // a device without audio plays nothing
        }
    }

    private void stop() {
        for (int i = 0; i < players.length; i++) {
            try {
                if (players[i] != null) {
                    players[i].stop();
                }
            } catch (Throwable e) {}
        }
    }

    final void playMusic(int id) {
        // The id is kept even while sound is disabled, so setEnabled(true) starts it later.
        music = id;
        start(id, true);
    }

    final void playEffect(int id) {
        start(id, false);
    }

    final void stopAll() {
        music = -1;
        stop();
    }

    final void unload(int id) {
        if (players[id] != null) {
            players[id].close();
            players[id] = null;
        }
    }

    final void setEnabled(boolean on) {
        enabled = on;
        if (on && music != -1) {
            start(music, true);
        } else if (!on) {
            stop();
        }
        // Settings are saved on every change.
        GameCanvas.saveSettings();
    }

    final boolean isEnabled() {
        return enabled;
    }
}
