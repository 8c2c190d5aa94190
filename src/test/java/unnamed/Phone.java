package unnamed;

import java.io.File;
import java.lang.reflect.Field;
import org.microemu.app.Headless;

// Starts the real MIDlet in MicroEmulator without a window and drives its canvas.
final class Phone {
    /**
     * The negative codes are the arrow, fire and soft keys. STAR, POUND and DIGIT0 are the
     * character codes of '*', '#' and '0'.
     */
    static final int LEFT_SOFT = -6;
    static final int RIGHT_SOFT = -7;
    static final int UP = -1;
    static final int DOWN = -2;
    static final int LEFT = -3;
    static final int RIGHT = -4;
    static final int FIRE = -5;
    static final int STAR = 42;
    static final int POUND = 35;
    static final int DIGIT0 = 48;
    final GameCanvas canvas;

    private Phone(GameCanvas canvas) {
        this.canvas = canvas;
    }

    // args: MicroEmulator options, e.g. "--propertiesjad", "racer.jad" or "--rms", "file"
    static Phone start(String... args) {
        String[] all = new String[args.length + 2];
        // The tests read GameCanvas statics directly, so the MIDlet has to be loaded by the same
        // class loader.
        all[0] = "--usesystemclassloader";
        System.arraycopy(args, 0, all, 1, args.length);
        // The MIDlet class name must come last, after the options.
        all[all.length - 1] = "unnamed.GameMidlet";
        Headless.main(all);
        // This relies on GameCanvas.instance being set once Headless.main returns.
        return new Phone(GameCanvas.instance);
    }

    // With the record stores kept as files under target/home (and removed first when fresh), as across a restart.
    static Phone startKeeping(boolean fresh) {
        File home = new File("target/home");
        // The emulator keeps its file record stores under user.home, so they end up under
        // target/home.
        System.setProperty("user.home", home.getAbsolutePath());
        if (fresh) {
            new File(home, ".microemulator/suite-null/progress.rs").delete();
            new File(home, ".microemulator/suite-null/settings.rs").delete();
        }
        return start("--rms", "file");
    }

    // Runs the game loop for ms of game time, as RepaintTimerTask does.
    Phone run(int ms) {
        // The loop steps 50 ms at a time, so ms values that are not multiples of 50 round up.
        // updateState comes before each update.
        for (int t = 0; t < ms; t += 50) {
            GameCanvas.updateState();
            canvas.update(50);
        }
        return this;
    }

    Phone press(int... codes) {
        for (int i = 0; i < codes.length; i++) {
            canvas.keyPressed(codes[i]);
            // Every key costs 1500 ms of game time, which also counts inside a race.
            run(1500);
        }
        return this;
    }

    static Object field(Object of, String name) {
        try {
            // Only fields declared by the runtime class itself are found, not inherited ones.
            Field field = of.getClass().getDeclaredField(name);
            field.setAccessible(true);
            return field.get(of);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    static void set(Object of, String name, Object value) {
        try {
            Field field = of.getClass().getDeclaredField(name);
            field.setAccessible(true);
            field.set(of, value);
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
        return current instanceof GameScreen ? value("screen") : -1;
    }

    // a number field of the current screen
    int value(String name) {
        return ((Number) field(current(), name)).intValue();
    }

    short[] list(String name) {
        return (short[]) field(current(), name);
    }

    // Moves down the named list of the current GameScreen to the entry with this text id and selects it.
    Phone choose(String name, int id) {
        // There are at most 10 moves down. Fire is pressed even when the id was not found.
        for (int i = 0; i < 10 && GameCanvas.selectedId(list(name)) != id; i++) {
            press(DOWN);
        }
        return press(FIRE);
    }

    // From the first start to the main menu: English, sound as asked, the intro.
    Phone toMenu(boolean sound) {
        // The first left soft key picks English and the second answers the sound question.
        run(2000).press(LEFT_SOFT, sound ? LEFT_SOFT : RIGHT_SOFT);
        return run(10000);
    }

    // New game from the main menu, its hint paged through with "next": the career hub.
    Phone newGame() {
        return choose("mainMenu", 21).skipHint();
    }

    Phone skipHint() {
        // Each left soft key pages one step of the hint; tapMax is the number of steps.
        for (int i = value("tapMax"); i > 0; i--) {
            press(LEFT_SOFT);
        }
        return this;
    }

    void stop() {
        GameCanvas.getMidlet(canvas).destroyApp(true);
    }
}
