/*
 * Runs one race: the constructor samples the lap into a screen outline, update steps speed toward
 * the gear's target, moves the handle and drains charge until result is set, and 2000 ms later
 * finish records the outcome and opens a menu picked by mode. handleInput changes gear or leaves
 * at once, and paint draws the outline, the handle and the HUD from the same fields.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

// The race: the level's track is a closed SplinePath and the current vehicle a handle moving along it.
// Fire or up shifts to the next speed level, down to the one before; the battery drains with speed.
final class RaceScreen extends Screen {
    /**
     * Multiplying a 16.16 km/h speed by it gives units a second: 100 km/h gives 100 * 4031 =
     * 403100, about 6.15 units a second.
     */
    private static final int kmh = 4031; // 1 km/h in track units (4.5 m) a second, 16.16
    private static final int samples = 48;
    private final int mode;
    private final int line;
    private final int cell;
    private final int laps;
    private final int level;
    private final int type;
    private final int item;
    private final SplinePath path;
    private final int handle;
    /**
     * Full charge in 16.16: the battery as a whole number, scaled by upgradeDelta kind 2;
     * percentLeft measures charge against it.
     */
    private final int capacity;
    private final int[] trackX = new int[samples];
    private final int[] trackY = new int[samples];
    private int minX = Integer.MAX_VALUE;
    private int minZ = Integer.MAX_VALUE;
    private int scale;
    private int gear;
    private int speed;
    /**
     * Total 16.16 distance since the start, never wrapped at a lap, so it is compared with laps
     * times the lap length.
     */
    private int travelled;
    private int time;
    private int charge;
    private int result;
    private int endTime;

    RaceScreen(GameCanvas canvas, int mode, int line, int cell, int laps, int level) {
        super(canvas);
        this.mode = mode;
        this.line = line;
        this.cell = cell;
        this.laps = laps > 0 ? laps : 1;
        this.level = level;
        type = canvas.cellType(line, cell);
        item = canvas.currentItemIndex();
        path = GameCanvas.track(level);
        handle = path.addHandle();
        capacity = FixedMath.mul(canvas.battery(item) << 16, canvas.upgradeDelta(2, item));
        charge = capacity;
        // the track's outline, fitted into the screen above the HUD
        int probe = path.addHandle();
        int maxX = Integer.MIN_VALUE;
        int maxZ = Integer.MIN_VALUE;
        for (int i = 0; i < samples; i++) {
            // Sample i lies at i/48 of the lap; the long product avoids overflow, as a 1000-unit
            // lap (65536000) times 47 is past 2^31.
            path.setHandlePosition(probe, (int) ((long) path.getTotalLength() * i / samples));
            int[] sample = path.getHandlePoint(probe);
            trackX[i] = sample[0];
            trackY[i] = sample[2];
            minX = Math.min(minX, sample[0]);
            maxX = Math.max(maxX, sample[0]);
            minZ = Math.min(minZ, sample[2]);
            maxZ = Math.max(maxZ, sample[2]);
        }
        // The smaller ratio keeps the shape: 20 pixels of side margins for the x extent, 60 pixels
        // for the z extent, +1 against a zero divisor. A 240-pixel width over 200 units gives
        // 220/200, 72089 in 16.16.
        scale = Math.min(FixedMath.div(canvas.getWidth() - 20 << 16, maxX - minX + 1),
                FixedMath.div(canvas.getHeight() - 60 << 16, maxZ - minZ + 1));
        for (int i = 0; i < samples; i++) {
            trackX[i] = screenX(trackX[i]);
            trackY[i] = screenY(trackY[i]);
        }
    }

    private int screenX(int x) {
        return 10 + (FixedMath.mul(x - minX, scale) >> 16);
    }

    private int screenY(int z) {
        return 10 + (FixedMath.mul(z - minZ, scale) >> 16);
    }

    public final void enter(int mode) {
        GameCanvas.setSoftkeys(4, 0);
    }

    public final void pause() {}

    public final void resume() {}

    public final void leave() {
        canvas.setRunning(false);
    }

    private int percentLeft() {
        return charge <= 0 ? 0 : (int) ((long) charge * 100 / capacity);
    }

    public final void update(int elapsed) {
        GameCanvas c = canvas;
        if (result != 0) {
            endTime += elapsed;
            if (endTime > 2000) {
                finish();
            }
            return;
        }
        time += elapsed;
        // Target in 16.16 km/h: the gear's speed scaled by upgradeDelta kind 0 while charge
        // remains, else half the lowest level's speed (<< 15), whatever the gear.
        int target = charge > 0 ? FixedMath.mul(c.speed(item, gear) << 16, c.upgradeDelta(0, item))
                : c.speed(item, 0) << 15;
        int accel = FixedMath.mul(FixedMath.mul(c.weight(item) << 15, c.upgradeDelta(1, item)), c.upgradeDelta(3, item));
        // Speed change this step: 20 km/h a second over 50 ms gives (20 << 16) * 50 / 1000 =
        // 65536, one km/h.
        int change = (int) ((long) accel * elapsed / 1000);
        speed = speed < target ? Math.min(target, speed + change) : Math.max(target, speed - change);
        int move = (int) ((long) FixedMath.mul(speed, kmh) * elapsed / 1000);
        travelled += move;
        path.moveHandle(handle, move);
        // 100 km/h for 1000 ms drains 6553600 * 1000 / 100000 = 65536, one whole battery unit.
        charge -= (int) ((long) speed * elapsed / 100000);
        // On type 3 cells the cell time is a limit in seconds.
        boolean late = type == 3 && time > c.cellTime(line, cell) * 1000;
        // All laps done: a loss if late or, on type 4, if percentLeft is below the cell time, read
        // there as a minimum percentage; otherwise a win.
        if (travelled >= laps * path.getTotalLength()) {
            result = late || type == 4 && percentLeft() < c.cellTime(line, cell) ? 2 : 1;
        } else if (late) {
            result = 2;
        }
    }

    private int menu() {
        return mode == 0 ? 6 : mode == 2 ? 14 : 21;
    }

    // Records and pays a won race, then the menu comes back where the race was chosen.
    private void finish() {
        GameCanvas c = canvas;
        int next = menu();
        if (result == 1) {
            // Type 4 keeps the percent left, where higher is better; the others keep the time in
            // ms, where lower is better; a stored 0 means no record yet.
            int record = type == 4 ? percentLeft() : time;
            int best = GameCanvas.levelRecord(level);
            if (best == 0 || (type == 4 ? record > best : record < best)) {
                GameCanvas.setLevelRecord(level, record);
            }
            if (mode != 2) {
                // Read before setCellDone so the checks below see whether this win changed them.
                boolean finished = c.hasFinished(line);
                boolean open = c.isLineDone(line);
                c.setCellDone(line, cell);
                GameCanvas.addMoney(c.cellValue(line, cell));
                // Only on the map (mode 3): finishing the line leads to screen 22, otherwise
                // completing it leads to 23.
                if (mode == 3 && !finished && c.hasFinished(line)) {
                    next = 22;
                } else if (mode == 3 && !open && c.isLineDone(line)) {
                    next = 23;
                }
            }
            GameCanvas.setPlayedBefore();
            c.save();
            GameCanvas.saveSettings();
        }
        c.showNext(new GameScreen(c), next);
    }

    public final void handleInput(int key, int action) {
        // Back leaves without finish, so nothing is recorded; gear stays within 0 to speedLevels -
        // 1 and only changes while racing.
        if (Screen.matchesKey(key, action, 0, 4)) {
            canvas.showNext(new GameScreen(canvas), menu());
        } else if (result == 0 && Screen.matchesKey(key, action, 12324, 0) && gear < canvas.speedLevels(item) - 1) {
            gear++;
        } else if (result == 0 && Screen.matchesKey(key, action, 16640, 0) && gear > 0) {
            gear--;
        }
    }

    public final void paint(Graphics g) {
        GameCanvas c = canvas;
        int height = c.getHeight();
        Gfx.setColor(g, 0);
        g.fillRect(0, 0, c.getWidth(), height);
        Gfx.setColor(g, 112);
        for (int i = 0; i < samples; i++) {
            int j = (i + 1) % samples;
            g.drawLine(trackX[i], trackY[i], trackX[j], trackY[j]);
        }
        int[] at = path.getHandlePoint(handle);
        Gfx.setColor(g, 100);
        g.fillRect(screenX(at[0]) - 3, screenY(at[2]) - 3, 7, 7);
        TextBuffer text = GameCanvas.obtainText();
        int y = height - 14 - 24;
        GameCanvas.setText(text, 229);
        text.append(' ');
        // Integer division of the 16.16 distances counts whole laps; +1 shows the lap under way,
        // capped at laps after the end.
        text.append(Integer.toString(Math.min(travelled / path.getTotalLength() + 1, laps)) + "/" + laps);
        GameCanvas.drawBuffer(text, 1, 4, y, Graphics.LEFT);
        c.formatTime(time, 1, text);
        GameCanvas.drawBuffer(text, 1, c.getWidth() - 4, y, Graphics.RIGHT);
        c.formatInt(speed >> 16, false, text);
        GameCanvas.appendString(text, " ");
        GameCanvas.appendId(text, 230);
        GameCanvas.drawBuffer(text, 1, 4, y + 12, Graphics.LEFT);
        GameCanvas.setText(text, 231);
        text.append(" " + percentLeft() + "%");
        GameCanvas.drawBuffer(text, 1, c.getWidth() - 4, y + 12, Graphics.RIGHT);
        if (result != 0) {
            c.drawString(result == 1 ? 232 : 233, 3, c.centerX(), c.centerY(), Graphics.HCENTER);
        }
        GameCanvas.releaseText(text);
        c.drawSoftkeys(g);
    }
}
