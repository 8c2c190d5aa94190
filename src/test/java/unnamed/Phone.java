package unnamed;

import java.lang.reflect.Field;
import org.microemu.app.Headless;

// Starts the real MIDlet in MicroEmulator without a window and drives its canvas.
final class Phone {
    static final int LEFT_SOFT = -6;
    static final int RIGHT_SOFT = -7;
    static final int UP = -1;
    static final int DOWN = -2;
    static final int LEFT = -3;
    static final int RIGHT = -4;
    static final int FIRE = -5;
    final GameCanvas canvas;

    private Phone(GameCanvas canvas) {
        this.canvas = canvas;
    }

    // args: MicroEmulator options, e.g. "--propertiesjad", "racer.jad" or "--rms", "file"
    static Phone start(String... args) {
        String[] all = new String[args.length + 2];
        all[0] = "--usesystemclassloader";
        System.arraycopy(args, 0, all, 1, args.length);
        all[all.length - 1] = "unnamed.GameMidlet";
        Headless.main(all);
        return new Phone(GameCanvas.instance);
    }

    // Runs the game loop for ms of game time, as RepaintTimerTask does.
    Phone run(int ms) {
        for (int t = 0; t < ms; t += 50) {
            GameCanvas.updateState();
            canvas.update(50);
        }
        return this;
    }

    Phone press(int... codes) {
        for (int i = 0; i < codes.length; i++) {
            canvas.keyPressed(codes[i]);
            run(1000);
        }
        return this;
    }

    static Object field(Object of, String name) {
        try {
            Field field = of.getClass().getDeclaredField(name);
            field.setAccessible(true);
            return field.get(of);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    Screen current() {
        return (Screen) field(canvas, "screen");
    }

    // the GameScreen's screen number, -1 for a race
    int screen() {
        Screen current = current();
        return current instanceof GameScreen ? ((Byte) field(current, "screen")).intValue() : -1;
    }

    void stop() {
        GameCanvas.getMidlet(canvas).destroyApp(true);
    }
}
