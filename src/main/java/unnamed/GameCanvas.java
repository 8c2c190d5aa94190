/*
 * Holds the running screen, drives it from input and timers, draws shared overlays and keeps the
 * game's tables and saved progress. A screen is queued with showNext and swapped in by updateState
 * under the canvas lock, which update and keyPressed also hold, so the old screen leaves before
 * the next enters. paint draws the screen, then the link menu, the wipe and focus overlays and the
 * fade shading, all animated by tick. Progress and settings live in static fields, filled by load
 * in the constructor and written to two record stores by save and saveSettings.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.rms.RecordStore;

// The game's one canvas: the current screen, the loop, input, drawing helpers, game data and progress.
final class GameCanvas extends Canvas {
    /**
     * Set by the constructor so the static helpers (updateState, resetFocus, startLevel,
     * saveSettings) reach the one canvas.
     */
    static GameCanvas instance;
    private final GameMidlet midlet;
    private final Archive archive = new Archive();
    private final Sound sound;
    private LinkMenu links;
    private Screen screen;
    /**
     * Screen queued by showNext; updateState swaps it in with nextMode and clears it.
     */
    private Screen next;
    private int nextMode;
    private boolean alive = true; // isRunning reads it; quit() ends the MIDlet by clearing it
    private boolean running; // a screen is entered; setRunning(false) as it leaves
    private boolean paused;
    private boolean linkMode;
    private int mode = 1; // 1 while the first load runs, keys wait; 0 after
    final int preloadCount;

    GameCanvas(GameMidlet midlet) {
        instance = this;
        this.midlet = midlet;
        setFullScreenMode(true);
        // The sound object must exist before load, which writes its enabled flag from the settings
        // record.
        sound = new Sound(archive);
        load();
        // language stays -1 when no settings were saved; texts then use language 0 while the field
        // keeps -1 until setLanguage.
        TextStore.setLanguage(language == -1 ? 0 : language);
        // preloadTable holds pairs, so its 50 values give 25 entries.
        preloadCount = preloadTable.length >> 1;
    }

    static boolean isRunning(GameCanvas canvas) {
        return canvas.alive;
    }

    static GameMidlet getMidlet(GameCanvas canvas) {
        return canvas.midlet;
    }

    static boolean isPaused(GameCanvas canvas) {
        return canvas.paused;
    }

    // No screen runs while one leaves and the next is entered.
    static boolean isLoading() {
        return !instance.running;
    }

    // Switches to the screen that startLevel or the race's end asked for.
    static void updateState() {
        GameCanvas canvas = instance;
        // Locks the canvas as the synchronized update and keyPressed do, so a swap never runs
        // during a screen's update or input handling.
        synchronized (canvas) {
            if (canvas.next != null) {
                Screen screen = canvas.next;
                // Cleared before show, so a screen that queues another while entering keeps that
                // request.
                canvas.next = null;
                canvas.show(screen, canvas.nextMode);
            }
        }
    }

    final void show(Screen screen, int mode) {
        // The outgoing screen leaves before the new one enters; running is set only after enter
        // returns, so paint and keyPressed, which check it, skip the screen until then.
        if (this.screen != null) {
            this.screen.leave();
        }
        this.screen = screen;
        screen.enter(mode);
        running = true;
    }

    final void showNext(Screen screen, int mode) {
        // Only records the request; nothing changes until updateState runs.
        next = screen;
        nextMode = mode;
    }

    final synchronized void update(int elapsed) {
        if (screen != null) {
            screen.update(elapsed);
        }
    }

    final void quit() {
        alive = false;
    }

    final void setRunning(boolean running) {
        this.running = running;
    }

    final void setMode(int mode) {
        this.mode = mode;
    }

    /**
     * An interruption just ends the sleep early.
     */
    static void delay(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {}
    }

    protected final void paint(Graphics g) {
        graphics = g;
        // The screen is painted only once entered; the link menu, the wipe and focus overlays and
        // the fade shading go on top in that order.
        if (running) {
            screen.paint(g);
        }
        if (linkMode) {
            drawLinks(g);
        }
        if (hudEnabled) {
            int width = getWidth();
            int height = getHeight();
            // While a wipe runs, the four fills cover everything outside the wipe rectangle (x0,
            // y0, x1, y1) with clearColor, leaving only that window visible.
            if (!isTransitionIdle()) {
                g.setColor(clearColor);
                g.fillRect(0, 0, width, wipe[1]);
                g.fillRect(0, wipe[3], width, height - wipe[3]);
                g.fillRect(0, wipe[1], wipe[0], wipe[3] - wipe[1]);
                g.fillRect(wipe[2], wipe[1], width - wipe[2], wipe[3] - wipe[1]);
            }
            // The focus outline is hidden while the link menu covers the screen.
            if (focusShown && !linkMode) {
                Gfx.setColor(g, 100);
                g.drawRect(focus[0], focus[1], focus[2] - focus[0], focus[3] - focus[1]);
            }
        }
        if (!isTextIdle()) {
            // Fade progress in 16.16 times 5 gives a shade level 0 to 5: halfway through, 32768 *
            // 5 >> 16 = 2 blacks two rows of every four.
            shade(g, FixedMath.progress(0, fadeDur, fadeTime) * 5 >> 16);
        }
    }

    protected final synchronized void keyPressed(int code) {
        // key is a bit set: digits 0-9 set bits 0-9, star bit 10, pound bit 11, and FIRE, UP,
        // DOWN, LEFT and RIGHT set 0x1000 to 0x10000; action carries a softkey's command.
        int key = 0;
        int action = 0;
        // Codes -6 and -7 take the commands set by setSoftkeys and set no key bits.
        if (code == -6) {
            action = leftCommand;
        } else if (code == -7) {
            action = rightCommand;
        } else {
            if (code >= KEY_NUM0 && code <= KEY_NUM9) {
                key = 1 << code - KEY_NUM0;
            } else if (code == KEY_STAR) {
                key = 1 << 10;
            } else if (code == KEY_POUND) {
                key = 1 << 11;
            }
            // getGameAction may throw for a code it does not know; the key then keeps only its
            // digit bits.
            try {
                switch (getGameAction(code)) {
                    case FIRE:
                        key |= 0x1000;
                        break;
                    case UP:
                        key |= 0x2000;
                        break;
                    case DOWN:
                        key |= 0x4000;
                        break;
                    case LEFT:
                        key |= 0x8000;
                        break;
                    case RIGHT:
                        key |= 0x10000;
                        break;
                    default:
                        break;
                }
            } catch (Exception e) {}
        }
        // cheat n: * # n on the keypad
        if (key == 1 << 10) {
            cheatStep = 1;
        } else if (key == 1 << 11 && cheatStep == 1) {
            cheatStep = 2;
        } else {
            // Any other key resets the sequence; a digit right after star then pound sets that
            // digit's cheat bit, and the digit is still passed on below.
            if (cheatStep == 2 && code >= KEY_NUM0 && code <= KEY_NUM9) {
                cheats |= 1 << code - KEY_NUM0;
            }
            cheatStep = 0;
        }
        if (linkMode) {
            // The link menu gets its own bits, ORed until it consumes them: 1 left softkey, 2
            // right softkey, 4 FIRE or 5, 8 LEFT or 4, 0x10 RIGHT or 6, 0x20 UP or 2, 0x40 DOWN or
            // 8.
            links.keys |= (code == -6 ? 1 : 0) | (code == -7 ? 2 : 0) | ((key & 0x1020) != 0 ? 4 : 0)
                    | ((key & 0x8010) != 0 ? 8 : 0) | ((key & 0x10040) != 0 ? 0x10 : 0)
                    | ((key & 0x2004) != 0 ? 0x20 : 0) | ((key & 0x4100) != 0 ? 0x40 : 0);
        } else if (running && mode == 0) {
            // Screens get input only once entered and after setMode(0) ends the first load.
            screen.handleInput(key, action);
        }
    }

    protected final void hideNotify() {
        // isPaused reads this flag; showNotify clears it and resumes the same screen.
        paused = true;
        if (screen != null) {
            screen.pause();
        }
    }

    protected final void showNotify() {
        paused = false;
        if (screen != null) {
            screen.resume();
        }
    }

    /**
     * Focus rectangle (x0, y0, x1, y1) drawn as the popup outline; tick moves it from focusFrom to
     * focusTarget over focusDur ms, and popupX to popupHeight read it.
     */
    private static final int[] focus = new int[4];
    private static final int[] focusFrom = new int[4];
    private static final int[] focusTarget = new int[4];
    private static int focusTime;
    private static int focusDur;
    private static boolean focusShown;
    /**
     * Wipe rectangle: while its animation runs, paint clears everything outside it.
     */
    private static final int[] wipe = new int[4];
    private static final int[] wipeFrom = new int[4];
    private static final int[] wipeTarget = new int[4];
    private static int wipeTime;
    private static int wipeDur;
    /**
     * Fade timer; paint shades the screen while fadeTime is below fadeDur.
     */
    private static int fadeTime;
    private static int fadeDur;
    private static boolean hudEnabled;
    private static int clearColor;

    private static void set(int[] rect, int x0, int y0, int x1, int y1) {
        rect[0] = x0;
        rect[1] = y0;
        rect[2] = x1;
        rect[3] = y1;
    }

    private static void step(int[] now, int[] from, int[] to, int time, int duration) {
        // progress is 16.16 from 0 to 65536 and each coordinate moves linearly, so halfway from 0
        // to 100 gives 50; past the duration it stays at the target.
        int progress = FixedMath.progress(0, duration, time);
        for (int i = 0; i < 4; i++) {
            now[i] = from[i] + FixedMath.mul(progress, to[i] - from[i]);
        }
    }

    static void tick(int elapsed) {
        // Called with the frame's elapsed ms; the timers keep counting past their durations, which
        // the idle checks compare against.
        focusTime += elapsed;
        step(focus, focusFrom, focusTarget, focusTime, focusDur);
        wipeTime += elapsed;
        step(wipe, wipeFrom, wipeTarget, wipeTime, wipeDur);
        fadeTime += elapsed;
    }

    static void focusTo(int x0, int y0, int x1, int y1, int ms) {
        // Starts from wherever the focus is now, so a new target set mid-move continues from there
        // instead of jumping.
        System.arraycopy(focus, 0, focusFrom, 0, 4);
        set(focusTarget, x0, y0, x1, y1);
        focusTime = 0;
        focusDur = ms;
        focusShown = true;
    }

    static boolean isFocusIdle() {
        return focusTime >= focusDur;
    }

    static void resetFocus() {
        GameCanvas canvas = instance;
        set(focus, canvas.centerX(), canvas.centerY(), canvas.centerX(), canvas.centerY());
        System.arraycopy(focus, 0, focusTarget, 0, 4);
        // Time equal to duration makes isFocusIdle report idle at once.
        focusTime = focusDur;
    }

    static void stopFocus() {
        focusShown = false;
        // Hides the outline and ends the move without changing the rectangle.
        focusTime = focusDur;
    }

    static int popupX() {
        return focus[0];
    }

    static int popupY() {
        return focus[1];
    }

    static int popupWidth() {
        return focus[2] - focus[0];
    }

    static int popupHeight() {
        return focus[3] - focus[1];
    }

    static void transition(int x0, int y0, int x1, int y1, int toX0, int toY0, int toX1, int toY1, int ms) {
        set(wipeFrom, x0, y0, x1, y1);
        set(wipeTarget, toX0, toY0, toX1, toY1);
        // The wipe jumps to its start rectangle and the timer restarts; tick moves it to the
        // target over ms.
        System.arraycopy(wipeFrom, 0, wipe, 0, 4);
        wipeTime = 0;
        wipeDur = ms;
    }

    static boolean isTransitionIdle() {
        return wipeTime >= wipeDur;
    }

    final void fadeOut(int ms) {
        fadeTime = 0;
        fadeDur = ms;
    }

    static void beginExit() {
        // The exit fade lasts 400 ms; isTextIdle reports when it is done.
        instance.fadeOut(400);
    }

    static boolean isTextIdle() {
        return fadeTime >= fadeDur;
    }

    static boolean isBusy() {
        // True while any of focus, wipe or fade is still animating.
        return !isFocusIdle() || !isTransitionIdle() || !isTextIdle();
    }

    static void setHudEnabled(boolean enabled) {
        hudEnabled = enabled;
    }

    static void setClearColor(int rgb) {
        clearColor = rgb;
    }

    /**
     * The index is the font number the draw helpers take: 0 and 1 small plain, 2 medium plain, 3
     * small bold; fontColors gives each its default colour.
     */
    private static final Font[] fonts = {Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL),
            Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL),
            Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM),
            Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL)};
    private static final int[] fontColors = {0xffffff, 0xc8d4e0, 0xffffff, 0xffffff};
    private static final int highlightColor = 0xf28c28;
    private static Graphics graphics;
    /**
     * Free list of up to eight reusable text buffers for obtainText and releaseText.
     */
    private static final TextBuffer[] pool = new TextBuffer[8];
    private static int poolSize;
    /**
     * Scratch buffer that drawString and drawEntry refill for each text, so its contents last only
     * until the next such call.
     */
    private static final TextBuffer paintText = new TextBuffer();
    /**
     * Two layout slots, each a text, its wrapped line ranges and its font; slot 1 is the message
     * used by setMessage, textLines and drawTextBlock.
     */
    private static final TextBuffer[] slotText = {new TextBuffer(), new TextBuffer()};
    private static final short[][] slotLines = {new short[0], new short[0]};
    private static final int[] slotFont = new int[2];
    /**
     * -1 until a language is saved or set; load resets it.
     */
    private static int language;

    static TextBuffer obtainText() {
        // Reuses the last released buffer when there is one; either way it starts empty.
        TextBuffer buf = poolSize > 0 ? pool[--poolSize] : new TextBuffer();
        buf.setLength(0);
        return buf;
    }

    static void releaseText(TextBuffer buf) {
        // Buffers released while the pool already holds eight are not kept.
        if (poolSize < pool.length) {
            pool[poolSize++] = buf;
        }
    }

    static void appendId(TextBuffer buf, int id) {
        buf.append(TextStore.text(id, null));
    }

    static void appendString(TextBuffer buf, String s) {
        buf.append(s);
    }

    static void appendText(TextBuffer buf, TextBuffer other) {
        buf.append(other);
    }

    static void setText(TextBuffer buf, int id) {
        TextStore.text(id, buf);
    }

    static int textWidth(int id, int font) {
        TextBuffer text = TextStore.text(id, null);
        return fonts[font].charsWidth(text.chars, 0, text.length);
    }

    static int fontHeight(int font) {
        return fonts[font].getHeight();
    }

    static int lineSpacing(int font) {
        return 1;
    }

    // Draws chars in the font's colour (or the given one); anchor: RIGHT or HCENTER, else left; always from the top.
    private static void drawChars(char[] chars, int offset, int length, int font, int color, int x, int y, int anchor) {
        Graphics g = graphics;
        Font f = fonts[font];
        // Horizontal anchoring is done here from the width, so drawing always uses TOP | LEFT;
        // vertical anchor bits are ignored.
        int width = f.charsWidth(chars, offset, length);
        if ((anchor & Graphics.RIGHT) != 0) {
            x -= width;
        } else if ((anchor & Graphics.HCENTER) != 0) {
            x -= width >> 1;
        }
        g.setFont(f);
        // -1 means the font's default colour from fontColors.
        g.setColor(color == -1 ? fontColors[font] : color);
        g.drawChars(chars, offset, length, x, y, Graphics.TOP | Graphics.LEFT);
    }

    static void drawBuffer(TextBuffer buf, int font, int x, int y, int anchor) {
        drawChars(buf.chars, 0, buf.length, font, -1, x, y, anchor);
    }

    final void drawString(int id, int font, int x, int y, int anchor) {
        drawBuffer(TextStore.text(id, paintText), font, x, y, anchor);
    }

    private static void drawLines(TextBuffer text, short[] lines, int font, int x, int y, int anchor, int first, int count) {
        // lines holds (start, end) character offsets in pairs, line i at 2i and 2i+1; drawing
        // starts at line first, stops after count lines or at the last line, and places rows one
        // fontHeight apart from y.
        for (int i = first; i < first + count && i < lines.length >> 1; i++) {
            int start = lines[i << 1];
            drawChars(text.chars, start, lines[(i << 1) + 1] - start, font, -1, x, y + (i - first) * fontHeight(font), anchor);
        }
    }

    static void layoutText(int slot, int id, int font, int width) {
        TextStore.text(id, slotText[slot]);
        // The slot keeps the text and its line ranges from TextStore.wrap at the given pixel
        // width; its font is kept for drawMessagePage.
        slotLines[slot] = TextStore.wrap(slotText[slot], fonts[font], width, (short) 124);
        slotFont[slot] = font;
    }

    static int popupLines(int slot) {
        // Two shorts per line, so the line count is the array length halved.
        return slotLines[slot].length >> 1;
    }

    static void drawMessage(int slot, int font, int x, int y, int anchor) {
        drawLines(slotText[slot], slotLines[slot], font, x, y, anchor, 0, popupLines(slot));
    }

    static void drawMessagePage(int slot, int x, int y, int anchor, int firstLine, int lines) {
        drawLines(slotText[slot], slotLines[slot], slotFont[slot], x, y, anchor, firstLine, lines);
    }

    final void setMessage(int id, int width) {
        layoutText(1, id, 1, width);
    }

    static int textLines() {
        return popupLines(1);
    }

    static void drawTextBlock(int x, int y) {
        drawMessage(1, 1, x, y, Graphics.HCENTER | Graphics.TOP);
    }

    // No title text carries an icon glyph.
    final boolean titleHasIcon(int id) {
        return false;
    }

    final void formatNumber(int value, TextBuffer buf) {
        formatInt(value, true, buf);
    }

    final void formatInt(int value, boolean grouped, TextBuffer buf) {
        buf.setLength(0);
        // The sign is written first and the digits of the absolute value follow.
        if (value < 0) {
            buf.append('-');
            value = -value;
        }
        String digits = Integer.toString(value);
        for (int i = 0; i < digits.length(); i++) {
            // A comma goes before each digit that starts a group of three from the right: 1234567
            // gets commas before indexes 1 and 4, giving 1,234,567.
            if (grouped && i > 0 && (digits.length() - i) % 3 == 0) {
                buf.append(',');
            }
            buf.append(digits.charAt(i));
        }
    }

    final void formatTime(int ms, int decimals, TextBuffer buf) {
        // Minutes unpadded, seconds always two digits, then text 81 and the fraction digits: 83456
        // ms with 2 decimals gives 1:23, text 81, then 83456/100%10 = 4 and 83456/10%10 = 5.
        formatInt(ms / 60000, false, buf);
        int seconds = ms / 1000 % 60;
        buf.append(':');
        appendDecimal(buf, seconds / 10);
        appendDecimal(buf, seconds % 10);
        if (decimals > 0) {
            appendId(buf, 81);
        }
        for (int i = 0, unit = 100; i < decimals; i++, unit /= 10) {
            appendDecimal(buf, ms / unit % 10);
        }
    }

    final void appendDecimal(TextBuffer buf, int digit) {
        // Expects a single digit 0-9; the character is offset from '0'.
        buf.append((char) ('0' + digit));
    }

    static int language() {
        return language;
    }

    static void setLanguage(int lang) {
        language = lang;
        TextStore.setLanguage(lang);
    }

    static int languageCount() {
        return TextStore.LANGUAGES;
    }

    /**
     * Pairs of a command bit and the text id shown on its softkey; commandText searches it.
     */
    private static final short[] commandTexts = {4, 89, 8, 88, 16, 86, 64, 14, 128, 87, 256, 90};
    private static int leftCommand;
    private static int rightCommand;
    /**
     * Help popup state set by openHelp: title id, text, wrapped line ranges, box size and the
     * first line shown.
     */
    private short helpTitle;
    private TextBuffer helpText;
    private short[] helpLines;
    private int helpWidth;
    private int helpHeight;
    private int helpScroll;

    // darkens the screen by blacking out level of every 4 rows
    private void shade(Graphics g, int level) {
        g.setColor(0);
        for (int y = 0; y < getHeight(); y++) {
            // Level 0 draws nothing and level 4 or more blacks every row, since y & 3 runs 0 to 3.
            if ((y & 3) < level) {
                g.fillRect(0, y, getWidth(), 1);
            }
        }
    }

    static void drawBar(Graphics g, int x, int y, int w, int h, int style, int color, int shadeColor) {
        // The whole bar is filled in the shade colour first, then all but its bottom style rows in
        // the main colour, leaving a style-pixel strip at the bottom.
        Gfx.setColor(g, shadeColor);
        g.fillRect(x, y, w, h);
        Gfx.setColor(g, color);
        g.fillRect(x, y, w, h - style);
    }

    static int frameInset() {
        return 3;
    }

    // a filled box with a border, doubled unless style is negative
    final void drawFrame(Graphics g, int style, int x, int y, int w, int h) {
        Gfx.setColor(g, 110);
        g.fillRect(x, y, w, h);
        Gfx.setColor(g, 112);
        g.drawRect(x, y, w - 1, h - 1);
        if (style >= 0) {
            Gfx.setColor(g, 114);
            g.drawRect(x + 1, y + 1, w - 3, h - 3);
        }
    }

    final void dimScreen(Graphics g, boolean dim) {
        if (dim) {
            shade(g, 2);
        }
    }

    private static TextBuffer commandText(int command) {
        // Returns null for a command not in the table; drawSoftkeys then leaves that side empty.
        for (int i = 0; i < commandTexts.length; i += 2) {
            if (commandTexts[i] == command) {
                return TextStore.text(commandTexts[i + 1], null);
            }
        }
        return null;
    }

    private void drawSoftkeys(Graphics g, TextBuffer left, TextBuffer right) {
        // A 14-pixel strip along the bottom with a one-pixel line on top; labels sit 2 pixels in
        // from each edge.
        int y = getHeight() - 14;
        Gfx.setColor(g, 110);
        g.fillRect(0, y, getWidth(), 14);
        Gfx.setColor(g, 114);
        g.fillRect(0, y, getWidth(), 1);
        if (left != null) {
            drawBuffer(left, 1, 2, y + 1, Graphics.LEFT);
        }
        if (right != null) {
            drawBuffer(right, 1, getWidth() - 2, y + 1, Graphics.RIGHT);
        }
    }

    final void drawSoftkeys(Graphics g) {
        drawSoftkeys(g, commandText(leftCommand), commandText(rightCommand));
    }

    static void setSoftkeys(int right, int left) {
        // The right command is the first argument.
        rightCommand = right;
        leftCommand = left;
    }

    final void drawLoading(Graphics g, int percent) {
        // percent runs 0 to 100 across the inner bar: on a 176-pixel screen, 50 gives (176 - 44) *
        // 50 / 100 = 66 pixels.
        int y = centerY() - 4;
        Gfx.setColor(g, 112);
        g.drawRect(20, y, getWidth() - 41, 8);
        Gfx.setColor(g, 100);
        g.fillRect(22, y + 2, (getWidth() - 44) * percent / 100, 5);
    }

    final void openHelp(int titleId, int textId, int w, int h) {
        helpTitle = (short) titleId;
        helpText = TextStore.text(textId, helpText);
        // Wrapped 12 pixels narrower than the box, matching the 6-pixel margin drawHelp uses on
        // each side; the scroll resets to the top.
        helpLines = TextStore.wrap(helpText, fonts[1], w - 12, (short) 124);
        helpWidth = w;
        helpHeight = h;
        helpScroll = 0;
    }

    private int helpRows() {
        // Rows that fit below the title: the box height less 10 pixels and one bold line, divided
        // by the plain line height.
        return (helpHeight - 10 - fontHeight(3)) / fontHeight(1);
    }

    final void scrollHelp(int key) {
        // max is negative when all lines fit, so the text cannot scroll down; UP or 2 scrolls up
        // and DOWN or 8 down, one line per key.
        int max = (helpLines.length >> 1) - helpRows();
        if ((key & 0x2004) != 0 && helpScroll > 0) {
            helpScroll--;
        } else if ((key & 0x4100) != 0 && helpScroll < max) {
            helpScroll++;
        }
    }

    final void drawHelp(Graphics g) {
        // The box is centred horizontally at y 5, the title centred at y 9 and the text 6 pixels
        // in below the title.
        int x = getWidth() - helpWidth >> 1;
        drawFrame(g, 1, x, 5, helpWidth, helpHeight);
        drawString(helpTitle, 3, centerX(), 9, Graphics.HCENTER);
        drawLines(helpText, helpLines, 1, x + 6, 11 + fontHeight(3), Graphics.LEFT, helpScroll, helpRows());
    }

    final void drawLanguages(Graphics g, int x, int y, short[] list, TextBuffer[] labels) {
        // list[1] is the selected index; that label is drawn in highlightColor.
        for (int i = 0; i < labels.length; i++) {
            drawChars(labels[i].chars, 0, labels[i].length, 3, i == list[1] ? highlightColor : -1, x,
                    y + i * fontHeight(3), Graphics.LEFT);
        }
    }

    final int centerX() {
        return getWidth() >> 1;
    }

    final int centerY() {
        return getHeight() >> 1;
    }

    static short[] newList(int capacity) {
        // Layout: [0] entry count, [1] selected index, [2] first visible row, [3] visible rows,
        // then two shorts per entry, its text id and flags (1 checkable, 2 checked); visible rows
        // start equal to the capacity.
        short[] list = new short[4 + (capacity << 1)];
        list[3] = (short) capacity;
        return list;
    }

    static void addEntry(short[] list, int id) {
        addCheckEntry(list, id, false, false);
    }

    static void addCheckEntry(short[] list, int id, boolean checkable, boolean checked) {
        // Appends after the current count; the list must have been sized by newList with room for
        // it.
        int at = 4 + (list[0] << 1);
        list[at] = (short) id;
        list[at + 1] = (short) ((checkable ? 1 : 0) | (checked ? 2 : 0));
        list[0]++;
    }

    static void clearList(short[] list) {
        // Keeps the visible row count and the backing array.
        list[0] = 0;
        list[1] = 0;
        list[2] = 0;
    }

    static int listSize(short[] list) {
        return list[0];
    }

    static int listWidth(int font, short[] list) {
        int width = 0;
        for (int i = 0; i < list[0]; i++) {
            // A checkable entry adds 12 pixels for the 7-pixel box drawEntry puts 4 pixels after
            // the text.
            int w = textWidth(list[4 + (i << 1)], font) + ((list[5 + (i << 1)] & 1) != 0 ? 12 : 0);
            if (w > width) {
                width = w;
            }
        }
        return width;
    }

    static short selectedId(short[] list) {
        return list[4 + (list[1] << 1)];
    }

    static short selectedIndex(short[] list) {
        return list[1];
    }

    static void select(short[] list, int index) {
        list[1] = (short) index;
        // Scrolls just enough to keep the selection visible: with 5 visible rows from row 0,
        // selecting 7 moves the first row to 3; selecting above the window makes it the first row.
        if (index < list[2]) {
            list[2] = (short) index;
        } else if (index >= list[2] + list[3]) {
            list[2] = (short) (index - list[3] + 1);
        }
    }

    static void selectById(short[] list, int id) {
        // Every entry is checked, so with duplicate ids the last match stays selected; no match
        // leaves the selection as it was.
        for (int i = 0; i < list[0]; i++) {
            if (list[4 + (i << 1)] == id) {
                select(list, i);
            }
        }
    }

    static void moveUp(short[] list) {
        if (list[0] > 0) {
            // Wraps around: moving up from 0 in a 4-entry list selects 3, and moving down from 3
            // selects 0.
            select(list, (list[1] - 1 + list[0]) % list[0]);
        }
    }

    static void moveDown(short[] list) {
        if (list[0] > 0) {
            select(list, (list[1] + 1) % list[0]);
        }
    }

    static boolean isChecked(short[] list, int index) {
        return (list[5 + (index << 1)] & 2) != 0;
    }

    static void setChecked(short[] list, int index, boolean checked) {
        // Keeps the checkable bit and replaces only the checked bit.
        list[5 + (index << 1)] = (short) (list[5 + (index << 1)] & 1 | (checked ? 2 : 0));
    }

    static void setVisibleRows(short[] list, int rows) {
        list[3] = (short) rows;
    }

    static int visibleRows(short[] list) {
        return list[3];
    }

    static void setScroll(short[] list, int scroll) {
        list[2] = (short) scroll;
    }

    private void drawEntry(Graphics g, short[] list, int i, int font, int x, int y, boolean highlight) {
        TextBuffer text = TextStore.text(list[4 + (i << 1)], paintText);
        // Only the selected entry is highlighted, and only when highlight is true; a checkable
        // entry gets a 7-pixel box after its text, filled when checked.
        drawChars(text.chars, 0, text.length, font, highlight && i == list[1] ? highlightColor : -1, x, y, Graphics.LEFT);
        int flags = list[5 + (i << 1)];
        if ((flags & 1) != 0) {
            int boxX = x + fonts[font].charsWidth(text.chars, 0, text.length) + 4;
            Gfx.setColor(g, 112);
            g.drawRect(boxX, y + 2, 7, 7);
            if ((flags & 2) != 0) {
                g.fillRect(boxX + 2, y + 4, 4, 4);
            }
        }
    }

    final void drawList(Graphics g, int x, int y, short[] list, boolean highlight) {
        // Draws every entry in bold at fixed 11-pixel rows, ignoring the scroll and visible rows.
        for (int i = 0; i < list[0]; i++) {
            drawEntry(g, list, i, 3, x, y + i * 11, highlight);
        }
    }

    final void drawScrollList(Graphics g, int x, int y, int h, short[] list, int w) {
        int clipX = g.getClipX();
        int clipY = g.getClipY();
        int clipW = g.getClipWidth();
        int clipH = g.getClipHeight();
        // The clip is narrowed to the list box and restored afterwards, so long entries are cut at
        // its edge.
        g.clipRect(x, y, w, h);
        // Draws at most the visible row count, starting at the scroll row and stopping after the
        // last entry.
        for (int row = 0; row < list[3] && list[2] + row < list[0]; row++) {
            drawEntry(g, list, list[2] + row, 1, x, y + row * fontHeight(1), true);
        }
        g.setClip(clipX, clipY, clipW, clipH);
    }

    /**
     * Pairs of values; the constructor counts them into preloadCount, and the first values of the
     * last four pairs equal the vehicle sprites.
     */
    static final long[] preloadTable = {92, 2, 148, 2, 182, 2, 183, 2, 184, 2, 193, 2, 194, 2, 203, 2, 206, 2, 207, 2,
            234, 2, 235, 2, 236, 2, 237, 2, 238, 2, 239, 2, 240, 2, 242, 2, 243, 2, 244, 2, 245, 2, 246, 0, 247, 0,
            248, 0, 249, 0};
    // vehicles: name, sprite, speed (km/h) per speed level, weight, battery, price, cost factor, quick race line
    private static final short[] itemNames = {104, 105, 106, 107};
    private static final short[] itemSprites = {246, 247, 248, 249};
    /**
     * The first two vehicles have three speed levels and the others four; speedLevels reads the
     * row length.
     */
    private static final short[][] itemSpeeds = {{40, 60, 80}, {50, 75, 100}, {60, 90, 120, 140},
            {70, 105, 140, 170}};
    private static final short[] itemWeights = {40, 55, 50, 70};
    private static final short[] itemBatteries = {100, 90, 130, 120};
    private static final int[] itemPrices = {0, 5000, 15000, 40000};
    /**
     * 16.16 factors 1.0, 1.25, 1.5 and 2.0 that scale upgrade costs in setUpgradeLevel.
     */
    private static final int[] itemCostFactors = {65536, 81920, 98304, 131072};
    private static final byte[] itemLines = {0, 1, 2, 3};
    // upgrades: a category per stat, a name and a cost per level, each level adding its step to the factor
    private static final short[] statNames = {120, 121, 122, 123};
    private static final short[][] upgradeNames = {{124, 125, 126, 127}, {128, 129, 130, 131},
            {132, 133, 134, 135}, {136, 137, 138, 139}};
    private static final int[][] upgradeCosts = {{1000, 2500, 5000, 9000}, {800, 2000, 4000, 7000},
            {900, 2200, 4500, 8000}, {1200, 3000, 6000, 10000}};
    /**
     * 16.16 steps of about 0.1, 0.15, 0.2 and 0.1 per level; upgradeBonus adds them to 1.0.
     */
    private static final int[] upgradeSteps = {6554, 9830, 13107, 6554};
    // the career: 4 lines and the tutorial; per cell its type, level, laps, time (s) or target, prize
    private static final short[] lineNames = {108, 109, 110, 111, 112};
    private static final short[] typeNames = {113, 114, 115, 116, 117, 118, 119};
    /**
     * Row 4, with one cell, is the tutorial; every other line ends in a type 6 cell.
     */
    private static final byte[][] cellTypes = {{0, 3, 4, 6}, {1, 2, 3, 6}, {0, 4, 5, 6}, {2, 3, 1, 6}, {0}};
    private static final byte[][] cellLevels = {{0, 1, 5, 2}, {3, 4, 1, 0}, {2, 5, 3, 4}, {0, 1, 2, 3}, {0}};
    private static final byte[][] cellLaps = {{1, 1, 1, 2}, {0, 3, 1, 2}, {2, 1, 1, 3}, {3, 1, 0, 3}, {1}};
    /**
     * Zero where the cell has no time or target.
     */
    private static final short[][] cellTimes = {{0, 40, 40, 0}, {0, 0, 45, 0}, {0, 50, 0, 0}, {0, 35, 0, 0}, {0}};
    private static final int[][] cellValues = {{1000, 1500, 2000, 5000}, {2500, 3000, 3500, 8000},
            {4000, 4500, 5000, 12000}, {6000, 7000, 8000, 20000}, {0}};
    // the tracks: closed paths through these points (x, z)
    private static final short[][] levels = {{0, 0, 30, 0, 40, 15, 30, 30, 0, 30, -10, 15},
            {0, 0, 40, -5, 50, 20, 20, 25, -5, 20}, {0, 0, 25, 10, 50, 0, 55, 30, 25, 40, -5, 30},
            {0, 0, 35, 0, 35, 20, 15, 20, 15, 40, -10, 40, -15, 15},
            {0, 0, 20, -10, 45, 0, 50, 25, 30, 45, 5, 35}, {0, 0, 60, 0, 60, 15, 0, 15}};

    final int itemCount() {
        return itemNames.length;
    }

    final int itemSlots() {
        return itemCount();
    }

    final int itemNameId(int item) {
        return itemNames[item];
    }

    final byte itemIndex(int textId) {
        // Maps a vehicle's name text id back to its index, -1 when no vehicle uses it.
        for (byte i = 0; i < itemNames.length; i++) {
            if (itemNames[i] == textId) {
                return i;
            }
        }
        return -1;
    }

    final int itemResource(int item) {
        return itemSprite(item);
    }

    final int itemSprite(int item) {
        return itemSprites[item];
    }

    final int speed(int item, int level) {
        return itemSpeeds[item][level];
    }

    final int speedLevels(int item) {
        return itemSpeeds[item].length;
    }

    final int weight(int item) {
        return itemWeights[item];
    }

    final int battery(int item) {
        return itemBatteries[item];
    }

    final int price(int item) {
        return itemPrices[item];
    }

    final int costFactor(int item) {
        return itemCostFactors[item];
    }

    final int lineOfItem(int item) {
        return itemLines[item];
    }

    static short[] statNames() {
        return statNames;
    }

    static short[][] upgradeNames() {
        return upgradeNames;
    }

    static int[][] upgradeCosts() {
        return upgradeCosts;
    }

    static int upgradeBonus(int category, int level) {
        // 16.16 multiplier of 1.0 plus one step per level: category 2 at level 3 gives 65536 + 3 *
        // 13107 = 104857, about 1.6.
        return 65536 + level * upgradeSteps[category];
    }

    final int upgradeDelta(int category, int item) {
        return upgradeBonus(category, upgradeLevel(item, category));
    }

    final byte lineCount() {
        // Counts the career lines without the final tutorial row; lineTotal includes it.
        return (byte) (lineNames.length - 1);
    }

    final int lineTotal() {
        return lineNames.length;
    }

    final short lineName(int line) {
        return lineNames[line];
    }

    final byte cellCount(int line) {
        return (byte) cellTypes[line].length;
    }

    final byte cellType(int line, int cell) {
        return cellTypes[line][cell];
    }

    static short cellTypeName(int type) {
        return typeNames[type];
    }

    final byte cellLevel(int line, int cell) {
        return cellLevels[line][cell];
    }

    final byte cellLaps(int line, int cell) {
        return cellLaps[line][cell];
    }

    final int cellTime(int line, int cell) {
        return cellTimes[line][cell];
    }

    final int cellValue(int line, int cell) {
        return cellValues[line][cell];
    }

    final int cellOfLine(int line) {
        // Index of the line's last cell.
        return cellCount(line) - 1;
    }

    static SplinePath track(int levelId) {
        SplinePath path = new SplinePath();
        short[] points = levels[levelId];
        for (int i = 0; i < points.length; i += 2) {
            // Level points are whole units shifted to 16.16, all at height 0; the curve is
            // computed once every point is in.
            path.addPoint(points[i] << 16, 0, points[i + 1] << 16, 0, 0, 0);
        }
        path.computeCurve(true);
        return path;
    }

    final int levelDistance(int levelId) {
        // Builds a fresh path on each call just to read its length.
        return track(levelId).getTotalLength();
    }

    private static int money;
    /**
     * Bit i set when vehicle i is owned.
     */
    private static int owned;
    private static byte selectedItem;
    private static int shownItem;
    /**
     * Bought upgrade level per vehicle and stat category.
     */
    private static final byte[][] upgrades = new byte[4][4];
    /**
     * Per line, bit c set when cell c is done.
     */
    private static final byte[] cellsDone = new byte[5];
    /**
     * One record per track in levels.
     */
    private static final int[] records = new int[6];
    private static boolean playedBefore;
    private static boolean tips;
    private static boolean vibration;
    private static int cheats;
    private static int cheatStep;
    /**
     * Set by setupLevel, setLaps and setLevelId and read when startLevel builds the race.
     */
    private static int levelMode;
    private static int levelLine;
    private static int levelCell;
    private static byte levelLaps;
    private static byte levelId;

    static int money() {
        return money;
    }

    static void addMoney(int amount) {
        money += amount;
    }

    static byte ownedCount() {
        // Counts the set bits of owned over the vehicle table.
        byte count = 0;
        for (int i = 0; i < itemNames.length; i++) {
            if (isOwned(i)) {
                count++;
            }
        }
        return count;
    }

    static byte ownedItem(int n) {
        for (byte i = 0; i < itemNames.length; i++) {
            // n counts down on each owned vehicle: with vehicles 0 and 2 owned, n = 1 returns 2;
            // -1 when fewer than n + 1 are owned.
            if (isOwned(i) && n-- == 0) {
                return i;
            }
        }
        return -1;
    }

    static boolean isOwned(int item) {
        return (owned & 1 << item) != 0;
    }

    final void addItem(int item) {
        owned |= 1 << item;
        // Buying sets the owned bit and subtracts the price from money.
        money -= price(item);
    }

    static byte currentItem() {
        return selectedItem;
    }

    final int currentItemIndex() {
        return shownItem;
    }

    static void setSelectedItem(int item) {
        selectedItem = (byte) item;
    }

    final void setShownItem(int item) {
        shownItem = item;
    }

    static byte upgradeLevel(int item, int category) {
        return upgrades[item][category];
    }

    final void setUpgradeLevel(int item, int category, int level) {
        // Only raising a level charges: the cost of the current level scaled by the vehicle's
        // factor, once, however many levels are skipped; vehicle 1 (1.25) raising stat 0 from 0
        // costs 1000 * 81920 >> 16 = 1250.
        if (level > upgrades[item][category]) {
            money -= FixedMath.mul(upgradeCosts[category][upgrades[item][category]], costFactor(item));
        }
        upgrades[item][category] = (byte) level;
    }

    static boolean isCellDone(int line, int cell) {
        return (cellsDone[line] & 1 << cell) != 0;
    }

    final void setCellDone(int line, int cell) {
        cellsDone[line] |= 1 << cell;
    }

    // the cells of the line but its final one (type 6) are done
    final boolean isLineDone(int line) {
        for (int cell = 0; cell < cellCount(line); cell++) {
            if (cellType(line, cell) != 6 && !isCellDone(line, cell)) {
                return false;
            }
        }
        return true;
    }

    final boolean hasFinished(int line) {
        // Every cell bit set: a 4-cell line is finished at 15.
        return cellsDone[line] == (1 << cellCount(line)) - 1;
    }

    // true while the line before is still open, which keeps this line's cells locked
    final boolean isLineOpen(int line) {
        return line > 0 && !hasFinished(line - 1);
    }

    final int progressStage() {
        int stage = 0;
        // Only the career lines count, not the tutorial row.
        for (int line = 0; line < lineCount(); line++) {
            if (hasFinished(line)) {
                stage++;
            }
        }
        return stage;
    }

    static int levelRecord(int level) {
        return records[level];
    }

    static void setLevelRecord(int level, int record) {
        records[level] = record;
    }

    // a career race was started and its cell is not done
    final boolean hasCheckpoint() {
        return levelMode == 3 && !isCellDone(levelLine, levelCell);
    }

    final int lastLine() {
        return levelLine;
    }

    final int lastCell() {
        return levelCell;
    }

    final void resetProgress() {
        // Clears money, ownership, selection, upgrades and done cells; records are cleared
        // separately by resetStats.
        money = 0;
        owned = 0;
        selectedItem = 0;
        shownItem = 0;
        for (int i = 0; i < upgrades.length; i++) {
            for (int j = 0; j < upgrades[i].length; j++) {
                upgrades[i][j] = 0;
            }
        }
        for (int i = 0; i < cellsDone.length; i++) {
            cellsDone[i] = 0;
        }
    }

    static void resetStats() {
        for (int i = 0; i < records.length; i++) {
            records[i] = 0;
        }
    }

    static boolean hasSaveGame() {
        // A save counts as present once any vehicle is owned.
        return owned != 0;
    }

    static boolean hasPlayedBefore() {
        return playedBefore;
    }

    static void setPlayedBefore() {
        playedBefore = true;
    }

    static boolean showTips() {
        return tips;
    }

    static void setShowTips(boolean on) {
        tips = on;
    }

    static boolean vibration() {
        return vibration;
    }

    static void setVibration(boolean on) {
        vibration = on;
    }

    final boolean isCheatOn(int n) {
        // Bit n is set by typing star, pound, n.
        return (cheats & 1 << n) != 0;
    }

    final void clearCheat(int n) {
        cheats &= ~(1 << n);
    }

    private static void write(String name, ByteArrayOutputStream bytes) {
        // The data lives in record 1: the store is created when missing and the first write adds
        // the record; failures are ignored.
        try {
            byte[] data = bytes.toByteArray();
            RecordStore store = RecordStore.openRecordStore(name, true);
            if (store.getNumRecords() == 0) {
                store.addRecord(data, 0, data.length);
            } else {
                store.setRecord(1, data, 0, data.length);
            }
            store.closeRecordStore();
        } catch (Exception e) {}
    }

    private static DataInputStream read(String name) throws Exception {
        RecordStore store = RecordStore.openRecordStore(name, true);
        // null when the store has no record yet.
        byte[] data = store.getNumRecords() == 0 ? null : store.getRecord(1);
        store.closeRecordStore();
        return data == null ? null : new DataInputStream(new ByteArrayInputStream(data));
    }

    final void save() {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            // Record layout: money int, owned and selected bytes, 4 x 4 upgrade bytes, 5 done-cell
            // bytes and 6 record ints; load reads the same order.
            out.writeInt(money);
            out.writeByte(owned);
            out.writeByte(selectedItem);
            for (int i = 0; i < upgrades.length; i++) {
                out.write(upgrades[i]);
            }
            out.write(cellsDone);
            for (int i = 0; i < records.length; i++) {
                out.writeInt(records[i]);
            }
            write("progress", bytes);
        } catch (Exception e) {}
    }

    static void saveSettings() {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            // Settings layout: language byte, then sound, tips, vibration and played-before flags,
            // read back in the same order by load.
            out.writeByte(language);
            out.writeBoolean(instance.sound.enabled);
            out.writeBoolean(tips);
            out.writeBoolean(vibration);
            out.writeBoolean(playedBefore);
            write("settings", bytes);
        } catch (Exception e) {}
    }

    private void load() {
        // Defaults come first, so a missing store leaves them and a failed read keeps what was
        // read before it; a failure while reading progress also skips the settings.
        resetProgress();
        resetStats();
        language = -1;
        playedBefore = false;
        tips = true;
        vibration = true;
        cheats = 0;
        try {
            DataInputStream in = read("progress");
            if (in != null) {
                money = in.readInt();
                owned = in.readByte();
                selectedItem = in.readByte();
                for (int i = 0; i < upgrades.length; i++) {
                    in.readFully(upgrades[i]);
                }
                in.readFully(cellsDone);
                for (int i = 0; i < records.length; i++) {
                    records[i] = in.readInt();
                }
            }
            in = read("settings");
            if (in != null) {
                language = in.readByte();
                sound.enabled = in.readBoolean();
                tips = in.readBoolean();
                vibration = in.readBoolean();
                playedBefore = in.readBoolean();
            }
        } catch (Exception e) {}
    }

    final LinkMenu linkMenu() {
        // Created on first use and kept.
        if (links == null) {
            links = new LinkMenu(midlet);
        }
        return links;
    }

    final void setLinkMode(boolean on) {
        linkMode = on;
    }

    final void prepareLinks() {
        // Resets the menu to the current width with tab 0 and no pending keys.
        LinkMenu menu = linkMenu();
        menu.width = getWidth();
        menu.tab = 0;
        menu.keys = 0;
    }

    private void drawLinks(Graphics g) {
        LinkMenu menu = links;
        int width = getWidth();
        int rowHeight = fontHeight(1);
        g.setColor(clearColor);
        g.fillRect(0, 0, width, getHeight());
        // With no header label yet only the cleared screen is shown.
        if (menu.labels[0] == null) {
            return;
        }
        drawLines(menu.labels[0], menu.headerLines, 3, centerX(), 4, Graphics.HCENTER, 0, 9);
        // Below up to 9 header lines, the two tab labels are centred at a quarter and three
        // quarters of the width when tabs are enabled.
        int y = 8 + (menu.headerLines.length >> 1) * fontHeight(3);
        if (menu.tabsEnabled) {
            for (int tab = 0; tab < 2; tab++) {
                TextBuffer label = menu.labels[1 + tab];
                drawChars(label.chars, 0, label.length, 1, tab == menu.tab ? highlightColor : -1, width * (1 + 2 * tab) >> 2,
                        y, Graphics.HCENTER);
            }
            y += rowHeight + 4;
        }
        // State 0 lists the entries, the selected one marked by TextStore.icon when it is loaded
        // and the rest by an outline box; state 1 shows the url and any other state the text
        // labels[3].
        if (menu.state == 0) {
            for (int i = 0; i < menu.entries.length; i++) {
                char[] name = menu.entries[i].toCharArray();
                if (i == menu.selected && TextStore.icon != null) {
                    g.drawImage(TextStore.icon, 8, y, Graphics.TOP | Graphics.LEFT);
                } else {
                    Gfx.setColor(g, 112);
                    g.drawRect(8, y + 1, rowHeight - 3, rowHeight - 3);
                }
                drawChars(name, 0, name.length, 1, i == menu.selected ? highlightColor : -1, 12 + rowHeight, y, Graphics.LEFT);
                y += rowHeight;
            }
        } else {
            char[] text = menu.state == 1 ? menu.url.toCharArray() : menu.labels[3].toString().toCharArray();
            drawChars(text, 0, text.length, 1, -1, centerX(), y, Graphics.HCENTER);
        }
        // The footer, up to 9 lines, sits just above the 16-pixel softkey area.
        drawLines(menu.labels[4], menu.footerLines, 1, centerX(),
                getHeight() - 16 - (menu.footerLines.length >> 1) * rowHeight, Graphics.HCENTER, 0, 9);
        drawSoftkeys(g, menu.leftLabel, menu.rightLabel);
    }

    final Archive archive() {
        return archive;
    }

    final Sound sound() {
        return sound;
    }

    final void setupLevel(int mode, int line, int cell) {
        // Kept for startLevel, hasCheckpoint, lastLine and lastCell.
        levelMode = mode;
        levelLine = line;
        levelCell = cell;
    }

    final void setLaps(byte laps) {
        levelLaps = laps;
    }

    final void setLevelId(byte id) {
        levelId = id;
    }

    static void startLevel() {
        GameCanvas canvas = instance;
        // Only queues the race screen; updateState swaps it in.
        canvas.showNext(new RaceScreen(canvas, levelMode, levelLine, levelCell, levelLaps, levelId), 0);
    }
}
