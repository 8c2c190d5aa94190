/*
 * Runs the game's front end as one state machine on `screen` and `phase`: resource loading, the
 * intro splashes, language choice, main menu, settings, help, link menu, item lists, shop, upgrade
 * screen and the map of level cells. update advances the current screen each tick from its timers
 * and from the canvas's focus, text and transition idle flags. requestScreen records nextScreen
 * and starts a leave phase; when that phase's condition holds, switchScreen builds the new
 * screen's lists and focus target, and showContent then opens it for input. handleInput gives an
 * open popup first claim on keys, then a paged message, then the per-screen handlers, which call
 * onSelect and onBack. Layout, map selection, slide and camera state live in static fields set by
 * the constructor and shared with the paint helpers; launchLevel and screen 26 hand over to
 * GameCanvas.startLevel.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

final class GameScreen extends Screen {
    /**
     * Menu lists built with GameCanvas.newList; each stays null until its screen first opens.
     * mainMenu and itemMenu are rebuilt on every entry, levelMenu is cleared and refilled, and
     * settingsMenu and upgradeMenu are built once and then reused, so their entries do not follow
     * later state changes.
     */
    private short[] mainMenu = null;
    private short[] settingsMenu = null;
    private short[] levelMenu = null;
    private short[] itemMenu = null;
    private short[] upgradeMenu = null;
    /**
     * Selected map cell as a line index plus a cell index within that line. Being static it
     * outlives a GameScreen instance; switchScreen sets it again on entering screens 15, 21, 22 or
     * 23.
     */
    private static byte selLine;
    private static byte selCell;
    // nearest cell in each direction from the selected one
    private static byte upLine;
    private static byte rightLine;
    private static byte downLine;
    private static byte leftLine;
    /**
     * Each cell field pairs with the line field of the same direction above. When computeNearest
     * finds no cell in a direction, the pair keeps selLine and selCell, so that key leaves the
     * selection where it is.
     */
    private static byte upCell;
    private static byte rightCell;
    private static byte downCell;
    private static byte leftCell;
    /**
     * Set by switchScreen for the entry codes 23 and 22, which it rewrites to 21. paint uses them
     * to blink the selected line's unfinished last cell (finalOpened) or its other unfinished
     * cells (lineOpened).
     */
    private static boolean finalOpened;
    private static boolean lineOpened;
    /**
     * Looping cursor animation drawn on the selected map cell; started in switchScreen and
     * advanced only in phase 1 of screens 15 and 21.
     */
    private Animation cellCursor;
    /**
     * Phase of the current screen: -1 before the first screen, 0 while entering, 1 while shown and
     * taking input, 2 while leaving toward nextScreen. inTransition treats 0 and 2 alike, so input
     * and softkeys are held back in both.
     */
    private byte phase = -1;
    /**
     * Screen code: 99 while loading, -1 just before the first real screen so requestScreen
     * switches at once, otherwise one of the switchScreen cases. Codes 22 and 23 are entry
     * variants of the map screen that become 21.
     */
    private byte screen = -1;
    /**
     * nextScreen is the target switchScreen installs; prevScreen is the screen just left, and
     * decides which menu row is highlighted, whether a list slides in, and whether the header band
     * animates.
     */
    private byte nextScreen = -1;
    private byte prevScreen = -1;
    /**
     * timer restarts at each switch and each showContent, and times the 800 ms enters, 400 ms
     * leaves, 3000 ms splashes, the menu slides, the map blink and the scrolling HUD layer.
     * subTimer is zeroed at the same points and by the focus helpers. panelTimer restarts whenever
     * a popup opens or starts closing.
     */
    private int timer;
    private int subTimer;
    /**
     * popupKind picks the popup text and what a choice does. popupState: -1 closed, 0 opening
     * while the focus rectangle grows to the panel, 1 shown and taking keys, 2 closing until the
     * focus rectangle settles.
     */
    private byte popupKind = -1;
    private byte popupState = -1;
    private int panelTimer;
    /**
     * Text wrap width for popups, the canvas width less 10 pixels each side; openPopup sizes the
     * panel 12 pixels wider.
     */
    private int popupTextWidth;
    /**
     * Popup panel rectangle computed in openPopup and used only as the focus target it grows to.
     */
    private int panelX;
    private int panelY;
    private int panelW;
    private int panelH;
    /**
     * Loader state for screen 99: loadIndex walks the preload table, loadDone counts flagged
     * entries loaded out of loadTotal, and loadProgress runs 0, then 10 to 30 while loading, then
     * 97 and 100.
     */
    private int loadIndex;
    private int loadDone;
    private int loadProgress;
    private int loadTotal;
    /**
     * Milliseconds the loader waits before its next attempt; update counts it down by elapsed and
     * sets it to 0 after each entry.
     */
    private int waitTicks = 0;
    /**
     * Mode passed to enter, acted on once loading completes: -1 starts the intro at screen 1, any
     * other value is the screen opened directly.
     */
    private int pendingMode;
    /**
     * Layout coordinates computed once in the constructor from the canvas and sprite sizes; they
     * are only read afterwards, so a different canvas size needs a new GameScreen.
     */
    private static int panelLeft;
    private static int panelRight;
    private static int textLeft;
    private static int textRight;
    private static int halfWidth;
    private static int slideWidth;
    private static int headerTop;
    private static int headerBottom;
    private static int contentTop;
    private static int contentBottom;
    private static int menuTop;
    private static int menuBottom;
    private static int cellInfoLine;
    private static int cellInfoY;
    private static int cellHeaderY;
    private static int upgradeTop;
    private static int upgradeBarY;
    private static int upgradeInfoY;
    private static int listPanelTop;
    private static int listTop;
    private static int listBottom;
    private static int listArrowY;
    private static int messageTop;
    private static int messageIndent;
    /**
     * Rectangle the line map is drawn and clipped into, inside the text margins and between the
     * content top and the cell header.
     */
    private static int mapLeft;
    private static int mapTop;
    private static int mapRight;
    private static int mapBottom;
    /**
     * Main menu anchor, read from point 0 of sprite 183 in the constructor.
     */
    private static int menuX;
    private static int menuY;
    /**
     * Map camera: camX and camY are the map point kept at the centre of the map view, moved from
     * camFrom to camTo over camDur milliseconds as camT grows.
     */
    private static int camX;
    private static int camY;
    private static int camFromX;
    private static int camFromY;
    private static int camToX;
    private static int camToY;
    private static int camDur;
    private static int camT;
    /**
     * Menu slide: animX and animY are where the current menu list is drawn, moved from animFrom to
     * animTo over animDur; animElapsed mirrors timer so update can tell when the slide ends.
     */
    private static int animX;
    private static int animY;
    private static int animFromX;
    private static int animFromY;
    private static int animToX;
    private static int animToY;
    private static int animDur;
    private static int animElapsed;
    /**
     * Pooled text buffers taken in the constructor and returned in leave; each holds one formatted
     * value shown on the map, shop or header.
     */
    private TextBuffer prizeText = null;
    private TextBuffer goalText = null;
    private TextBuffer recordText = null;
    private TextBuffer distanceText = null;
    private TextBuffer priceText = null;
    private TextBuffer moneyText = null;
    /**
     * Length of the fixed prefix initTable writes into priceText; showPrice cuts back to it before
     * appending each price.
     */
    private int pricePrefixLength;
    /**
     * Icon animation beside paged messages: clip 207 opens, clip 203 loops while reading, clip 206
     * plays after the last page and its end clears the message.
     */
    private Animation messageIcon;
    /**
     * Message paging: tapCount is the page shown, tapMax the page count and pageRows the text rows
     * per page.
     */
    private int tapCount;
    private int tapMax;
    private int pageRows;
    /**
     * Set when the shop has nothing left to sell; blocks moving and buying on screen 17.
     */
    private boolean noItems = false;
    private short[] languageMenu;
    private TextBuffer[] languageLabels;
    /**
     * Recomputed by updateSoftkeys on every call; the select key on screens 15, 17, 20 and 21
     * works only while it is set.
     */
    private boolean canAct;
    /**
     * Sprite and item index of the picture loadItemImage has resident; both -1 until the first
     * load, and leave releases the resource of lastIndex.
     */
    private int lastIcon = -1;
    private int lastIndex = -1;
    /**
     * 14 × 14 background tiles under the map, each value a frame of sprite 239 drawn at 16-pixel
     * steps from the map origin.
     */
    private static final byte[][] gridLayout = {{5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5},
            {5, 5, 5, 5, 5, 5, 0, 1, 1, 2, 5, 5, 5, 5}, {5, 5, 5, 5, 5, 5, 7, 4, 16, 7, 2, 5, 5, 5},
            {5, 5, 1, 1, 11, 1, 3, 3, 10, 7, 7, 2, 5, 5}, {5, 0, 9, 7, 17, 8, 9, 10, 4, 3, 0, 7, 2, 5},
            {0, 7, 11, 7, 7, 2, 7, 9, 14, 3, 4, 17, 8, 5}, {6, 10, 4, 3, 3, 7, 2, 1, 0, 11, 9, 17, 4, 8},
            {12, 15, 16, 17, 17, 13, 16, 17, 3, 17, 3, 11, 4, 8}, {5, 6, 7, 17, 0, 3, 1, 1, 4, 7, 13, 4, 7, 5},
            {5, 12, 13, 1, 9, 10, 11, 17, 2, 1, 1, 9, 8, 5}, {5, 5, 5, 6, 15, 16, 3, 7, 13, 11, 17, 9, 8, 5},
            {5, 5, 5, 12, 13, 14, 6, 9, 1, 17, 3, 7, 14, 5}, {5, 5, 5, 5, 5, 5, 12, 13, 13, 3, 13, 14, 5, 5},
            {5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5}};
    /**
     * Set by enter when nothing has been played and no save exists; screen 4 then goes to screen 5
     * once instead of straight to the main menu.
     */
    private boolean firstRun;
    /**
     * Highest selectable item index for each progress stage, read by canSelect; five entries, so
     * progressStage must be 0 to 4.
     */
    private static byte[] stageItemLimits = {1, 1, 2, 2, 3};
    /**
     * Value ranges the stat bars span, set in the constructor from the extremes over all items.
     */
    private static int speedBarMin;
    private static int speedBarMax;
    private static int weightBarMin;
    private static int weightBarMax;
    private static int batteryBarMin;
    private static int batteryBarMax;
    /**
     * 4 << 16, that is 4.0 in the 16.16 fixed point this class uses with 65536 as one; computeBars
     * divides row 3's level by it, so level 2 fills half the bar.
     */
    private static int maxBoostLevel = 262144;
    /**
     * Paged message state: -1 none, 0 the message after a new game, 1 to 3 line-specific messages
     * on the map, 4 once the last page has been reached and the closing clip plays.
     */
    private byte messageState = -1;
    /**
     * Four stat rows of three 16.16 fractions, [current, upgraded, next], filled by computeBars
     * and drawn by drawStats.
     */
    private int[][] statBars = new int[4][3];
    /**
     * Shared scratch pair for Gfx.point results, x in [0] and y in [1]; each caller must read both
     * before the next Gfx.point call overwrites them.
     */
    private static final int[] posBuf = new int[2];

    /**
     * Prepares the text buffers, the stat bar ranges and every static layout value, then starts a
     * full-screen transition with the HUD off.
     */
    public GameScreen(GameCanvas gc) {
        super(gc);
        popupTextWidth = gc.getWidth() - 20;
        GameCanvas parent = this.canvas;
        int width = parent.getWidth();
        // Starting menu x at a quarter of the width, e.g. 44 on a 176-pixel canvas; screen 6 later
        // replaces it with menuX.
        animX = width >> 2;
        for (int i = 0; i < parent.itemCount(); i++) {
            GameCanvas.textWidth(parent.itemNameId(i), 1);
        }
        priceText = GameCanvas.obtainText();
        moneyText = GameCanvas.obtainText();
        prizeText = GameCanvas.obtainText();
        goalText = GameCanvas.obtainText();
        recordText = GameCanvas.obtainText();
        distanceText = GameCanvas.obtainText();
        int dataCount = parent.itemCount();
        short[][] upgradeNames = GameCanvas.upgradeNames();
        int categoryCount = upgradeNames.length;
        int speedMax = 0;
        int weightMax = 0;
        int batteryMax = 0;
        int speedMin = Integer.MAX_VALUE;
        int weightMin = Integer.MAX_VALUE;
        int batteryMin = Integer.MAX_VALUE;
        // Scans every item for the extremes the bars must cover: speed at the item's top speed
        // level, weight and battery. Only categories 0 to 2 are read; any further upgrade category
        // falls to the default case.
        for (int j = 0; j < dataCount; j++) {
            for (int i = 0; i < categoryCount; i++) {
                switch (i) {
                    case 0: {
                        int speed = parent.speed(j, (byte) (parent.speedLevels(j) - 1));
                        if (speedMin > speed) {
                            speedMin = speed;
                        }
                        if (speedMax < speed) {
                            speedMax = speed;
                        }
                        break;
                    }
                    case 1: {
                        int weight = parent.weight(j);
                        if (weightMin > weight) {
                            weightMin = weight;
                        }
                        if (weightMax < weight) {
                            weightMax = weight;
                        }
                        break;
                    }
                    case 2: {
                        int battery = parent.battery(j);
                        if (batteryMin > battery) {
                            batteryMin = battery;
                        }
                        if (batteryMax < battery) {
                            batteryMax = battery;
                        }
                        break;
                    }
                    default:
                        break;
                }
            }
        }
        // Bar ranges: each minimum is lowered by a quarter, e.g. a smallest speed of 100 gives
        // speedBarMin 75, and each maximum is the largest value multiplied in fixed point by the
        // bonus at that category's top upgrade level.
        int speedBonus = GameCanvas.upgradeBonus(0, upgradeNames[0].length);
        speedBarMin = speedMin - (speedMin >> 2);
        speedBarMax = FixedMath.mul(speedMax, speedBonus);
        int weightBonus = GameCanvas.upgradeBonus(1, upgradeNames[1].length);
        weightBarMin = weightMin - (weightMin >> 2);
        weightBarMax = FixedMath.mul(weightMax, weightBonus);
        int batteryBonus = GameCanvas.upgradeBonus(2, upgradeNames[2].length);
        batteryBarMin = batteryMin - (batteryMin >> 2);
        batteryBarMax = FixedMath.mul(batteryMax, batteryBonus);
        initTable();
        int screenWidth = parent.getWidth();
        int height = parent.getHeight();
        // Vertical layout, worked for font height 12 on a 208-pixel canvas: headerBottom = 8 + 24
        // + 4 = 36, contentTop = 44, contentBottom = 208 - 18 = 190. The menu, upgrade, cell-info
        // and list bands below are stacked upward from contentBottom.
        panelLeft = 1;
        panelRight = screenWidth - 1;
        headerTop = 8;
        headerBottom = 8 + (GameCanvas.fontHeight(3) << 1) + 4;
        contentTop = headerBottom + 8;
        // Precedence makes this (screenWidth - 1) >> 1: a 176-pixel canvas gives halfWidth 87 and
        // slideWidth 88, the distance drawStats moves the money and stats off the right edge.
        halfWidth = screenWidth - 1 >> 1;
        slideWidth = halfWidth + 1;
        textLeft = panelLeft + 6;
        textRight = panelRight - 6;
        contentBottom = height - 14 - 4;
        menuBottom = contentBottom - 2;
        // 44 pixels is four rows at the 11-pixel pitch focusItem uses, so the level menu of at
        // most four entries fits between menuTop and menuBottom.
        menuTop = menuBottom - 44;
        upgradeInfoY = menuBottom - 22;
        // The upgrade bar sits above the info rows by the height of frame 0 of sprite 198 plus 10
        // pixels, and the upgrade title one font line plus 4 pixels above that.
        upgradeBarY = upgradeInfoY - Gfx.height(198, 0) - 2 - 8;
        upgradeTop = upgradeBarY - GameCanvas.fontHeight(3) - 4;
        // The cell info bar starts 35 pixels above contentBottom; its divider is 2 pixels higher,
        // and the cell header, as tall as frame 0 of sprite 234, sits above the divider with 4
        // pixels of gap.
        cellInfoY = contentBottom - 2 - 33;
        cellInfoLine = cellInfoY - 2;
        cellHeaderY = cellInfoLine - Gfx.height(234, 0) - 2 - 2;
        mapLeft = textLeft;
        mapRight = textRight;
        mapTop = contentTop + 8;
        // The map takes what is left between 8 pixels below contentTop and 8 pixels above the cell
        // header.
        mapBottom = cellHeaderY - 8;
        listBottom = contentBottom;
        listArrowY = contentBottom - 2;
        // The list band reuses the same four-row, 44-pixel height, ending at the arrow row 2
        // pixels above contentBottom; fitList divides it by the row height.
        listTop = listArrowY - 44;
        listPanelTop = listTop - 2;
        // The message panel is as tall as frame 0 of sprite 203 plus 4 pixels above contentBottom,
        // and its text is indented past that width with 6 pixels each side.
        messageTop = contentBottom - 4 - Gfx.height(203, 0);
        messageIndent = 6 + Gfx.width(203, 0) + 6;
        int[] point = posBuf;
        Gfx.point(point, 183, 0, 0);
        menuX = point[0];
        menuY = point[1];
        // HUD stays off while loading; update switches it on when loadProgress reaches 100.
        GameCanvas.setHudEnabled(false);
        GameCanvas.transition(-1, -1, gc.getWidth() + 1, gc.getHeight() + 1, -1, -1,
                gc.getWidth() + 1, gc.getHeight() + 1, 200);
        // Map cursor animation; switchScreen starts clip 237 on it for the map screens.
        cellCursor = new Animation();
    }

    @Override
    public final void enter(int mode) {
        if (mode == 25) {
            mode = 7;
            messageState = 0;
        }
        // The full intro path with no earlier play and no save sets firstRun, so screen 5 is
        // inserted before the main menu.
        if (mode == -1 && !GameCanvas.hasPlayedBefore() && !GameCanvas.hasSaveGame()) {
            firstRun = true;
        }
        loadProgress = 0;
        this.pendingMode = mode;
        messageIcon = Gfx.newAnimation();
        screen = 99;
    }

    @Override
    public final void pause() {}

    @Override
    public final void resume() {}

    @Override
    public final void leave() {
        GameCanvas parent = this.canvas;
        if (lastIndex != -1) {
            Gfx.release(parent.itemResource(lastIndex));
        }
        GameCanvas.delay(2L);
        Sound sound = this.canvas.sound();
        sound.stopAll();
        sound.unload(0);
        sound.unload(6);
        sound.unload(7);
        parent.setRunning(false);
        GameCanvas.releaseText(priceText);
        GameCanvas.releaseText(moneyText);
        GameCanvas.releaseText(prizeText);
        GameCanvas.releaseText(goalText);
        GameCanvas.releaseText(recordText);
        GameCanvas.releaseText(distanceText);
    }

    @Override
    public final void update(int elapsed) {
        GameCanvas parent = this.canvas;
        // Flag 0 unlocks items and cells that updateSoftkeys tests, so either flag refreshes the
        // softkeys; flag 1 also adds 1000000 money once and is then cleared.
        if (parent.isCheatOn(1) || parent.isCheatOn(0)) {
            if (parent.isCheatOn(1)) {
                GameCanvas.addMoney(1000000);
                refreshMoney();
                parent.clearCheat(1);
            }
            updateSoftkeys();
        }
        // While a popup exists no screen logic runs. State 0 waits for the focus rectangle to
        // reach the panel before the text is painted in state 1; state 2 waits for it to settle
        // after a choice before the popup is gone and softkeys return.
        if (popupOpen()) {
            if (popupState == 0) {
                if (GameCanvas.isFocusIdle()) {
                    popupState = 1;
                }
            } else if (popupState == 2 && GameCanvas.isFocusIdle()) {
                popupState = -1;
                updateSoftkeys();
            }
        } else {
            switch (screen) {
                // Language screens: phase 0 waits for the focus rectangle set by switchScreen;
                // phase 1 is driven only by input; phase 2 switches at once.
                case 0:
                case 9:
                    if (phase == 0) {
                        if (GameCanvas.isFocusIdle()) {
                            showContent();
                        }
                        break;
                    }
                    if (phase == 2) {
                        switchScreen();
                    }
                    break;
                // Intro: after the opening transition, popup kind 0 asks about sound. Phase 1 runs
                // only after that popup closes, because the popup branch above takes over update
                // while it is open.
                case 1:
                    if (phase == 0) {
                        if (GameCanvas.isTransitionIdle()) {
                            showContent();
                            openPopup((byte) 0);
                        }
                        break;
                    }
                    if (phase == 1) {
                        GameCanvas.focusTo(parent.centerX(), parent.centerY(), parent.centerX(), parent.centerY(), 200);
                        requestScreen((byte) 2);
                        break;
                    }
                    if (phase == 2 && GameCanvas.isFocusIdle()) {
                        switchScreen();
                    }
                    break;
                // Screens 2, 3 and 4 are timed splashes: each enters on text idle, stays 3000 ms,
                // then requests the next and stops the focus animation.
                case 2:
                    if (phase == 0) {
                        if (GameCanvas.isTextIdle()) {
                            showContent();
                        }
                        break;
                    }
                    if (phase == 1) {
                        if (timer >= 3000) {
                            requestScreen((byte) 3);
                            GameCanvas.stopFocus();
                        }
                        break;
                    }
                    if (phase == 2 && GameCanvas.isTextIdle()) {
                        // Image 140 is loaded when screen 2 is entered and released here as it
                        // leaves.
                        Gfx.release(140);
                        switchScreen();
                    }
                    break;
                case 3:
                    if (phase == 0) {
                        if (GameCanvas.isTextIdle()) {
                            showContent();
                        }
                        break;
                    }
                    if (phase == 1) {
                        if (timer >= 3000) {
                            requestScreen((byte) 4);
                            GameCanvas.stopFocus();
                        }
                        break;
                    }
                    if (phase == 2 && GameCanvas.isTextIdle()) {
                        switchScreen();
                    }
                    break;
                case 4:
                    if (phase == 0) {
                        if (GameCanvas.isTextIdle()) {
                            showContent();
                        }
                        break;
                    }
                    if (phase == 1) {
                        if (timer >= 3000) {
                            // Clearing firstRun makes the screen-5 offer appear only once per
                            // GameScreen.
                            if (firstRun) {
                                firstRun = false;
                                requestScreen((byte) 5);
                            } else {
                                requestScreen((byte) 6);
                            }
                            GameCanvas.stopFocus();
                        }
                        break;
                    }
                    if (phase == 2 && GameCanvas.isTextIdle()) {
                        switchScreen();
                    }
                    break;
                // Popup kind 6 is opened here. Accepting runs launchLevel mode 0, which sets
                // nextScreen 26 and phase 2, so the phase-2 branch below leads into the level;
                // declining leaves phase 1, which heads to the main menu.
                case 5:
                    if (phase == 0) {
                        if (GameCanvas.isTextIdle()) {
                            openPopup((byte) 6);
                            showContent();
                        }
                        break;
                    }
                    if (phase == 1) {
                        GameCanvas.focusTo(parent.centerX(), parent.centerY(), parent.centerX(), parent.centerY(), 200);
                        requestScreen((byte) 6);
                        break;
                    }
                    if (phase == 2 && GameCanvas.isFocusIdle()) {
                        switchScreen();
                    }
                    break;
                case 6:
                    if (phase == 0) {
                        // The slide is over once animElapsed, copied from timer by stepSlide,
                        // passes animDur; the selected entry then gets the focus highlight and
                        // input opens.
                        if (animElapsed > animDur) {
                            focusItem(mainMenu);
                            showContent();
                            break;
                        }
                        stepSlide();
                        break;
                    }
                    // Leaving the main menu for the item list (14) or the level menu (7) waits for
                    // text idle; any other target switches at once.
                    if (phase == 2 && (nextScreen != 14 && nextScreen != 7 || GameCanvas.isTextIdle())) {
                        switchScreen();
                    }
                    break;
                case 7:
                    if (phase == 0) {
                        // After 800 ms the focus goes to the message panel when a message is
                        // queued, else to the selected level menu row.
                        if (timer > 800) {
                            if (messageState != -1) {
                                GameCanvas.focusTo(panelLeft - 1, messageTop - 1, panelRight + 1, contentBottom + 1, 400);
                            } else {
                                focusItem(levelMenu);
                            }
                            showContent();
                            break;
                        }
                        stepSlide();
                        break;
                    }
                    if (phase == 1) {
                        messageIcon.update(elapsed);
                        // Message icon sequence: when the opening clip 207 ends, clip 203 loops;
                        // when handleInput has reached the last page and clip 206 ends, the
                        // message is dropped and the menu gets focus and softkeys back.
                        if (messageIcon.id == 207 && !messageIcon.running) {
                            messageIcon.play(203, true, true);
                            break;
                        }
                        if (messageIcon.id == 206 && !messageIcon.running && messageState != -1) {
                            messageState = -1;
                            focusItem(levelMenu);
                            updateSoftkeys();
                        }
                        break;
                    }
                    if (phase == 2) {
                        // Back to the main menu waits for text and transition idle; other targets
                        // wait 400 ms. Until then the list keeps sliding along the path slideTo
                        // set.
                        if (GameCanvas.isTextIdle() && nextScreen == 6 && GameCanvas.isTransitionIdle()
                                || timer > 400 && nextScreen != 6) {
                            switchScreen();
                            break;
                        }
                        stepSlide();
                    }
                    break;
                // Settings and help overlays enter once the focus rectangle is idle and leave at
                // once.
                case 8:
                case 10:
                case 11:
                    if (phase == 0) {
                        if (GameCanvas.isFocusIdle()) {
                            showContent();
                        }
                        break;
                    }
                    if (phase == 2) {
                        switchScreen();
                    }
                    break;
                case 12: {
                    // Link menu: while active, the key bits gathered in links.keys are handled
                    // once per tick and then cleared; once inactive it returns to the main menu.
                    LinkMenu links = parent.linkMenu();
                    if (links.active) {
                        switch (links.state) {
                            case 0:
                                // Up from entry 0 wraps to the last entry; down wraps by modulo,
                                // e.g. entry 4 of 5 goes to 0. select is told the new index each
                                // time.
                                if ((links.keys & 0x20) != 0 && links.entries.length > 0) {
                                    links.selected--;
                                    if (links.selected < 0) {
                                        links.selected = links.entries.length - 1;
                                    }
                                    links.current = links.entries[links.selected];
                                    links.select(links.selected);
                                    break;
                                }
                                if ((links.keys & 0x40) != 0 && links.entries.length > 0) {
                                    links.selected++;
                                    links.selected %= links.entries.length;
                                    links.current = links.entries[links.selected];
                                    links.select(links.selected);
                                    break;
                                }
                                // Ordinary keys are handled here unless a tab key (bit 8 or 0x10)
                                // came with entries present and both tabsEnabled and altEnabled
                                // set; that case falls to the end, which toggles tab between 0 and
                                // 1.
                                if ((links.keys & 8) == 0 && (links.keys & 0x10) == 0 || links.entries.length <= 0
                                        || !links.tabsEnabled || !links.altEnabled) {
                                    // Bit 2 closes the menu; bits 1 and 4 confirm the selection;
                                    // other keys do nothing.
                                    if ((links.keys & 2) != 0) {
                                        links.active = false;
                                        break;
                                    }
                                    if ((links.keys & 1) == 0 && (links.keys & 4) == 0) {
                                        break;
                                    }
                                    // Tab 0 moves to confirmation state 1 with the selected url
                                    // and labels 7 and 8 on the softkeys.
                                    if (links.tab == 0) {
                                        links.url = links.urls[links.selected];
                                        links.leftLabel = links.labels[7];
                                        links.rightLabel = links.labels[8];
                                        links.state = 1;
                                        break;
                                    }
                                    if (links.tab == 1) {
                                        // Tab 1 uses the alternative url unless mode is 1, or mode
                                        // is 3 and that url is null or empty; those cases go to
                                        // state 2, which only offers label 6 and a way back.
                                        if (links.mode != 1 && (links.mode != 3
                                                || links.altUrls[links.selected] != null
                                                && links.altUrls[links.selected].compareTo("") != 0)) {
                                            links.leftLabel = links.labels[7];
                                            links.rightLabel = links.labels[8];
                                            links.url = links.altUrls[links.selected];
                                            links.state = 1;
                                            break;
                                        }
                                        links.leftLabel = null;
                                        links.rightLabel = links.labels[6];
                                        links.state = 2;
                                    }
                                    break;
                                }
                                if (links.tab == 1) {
                                    links.tab = 0;
                                    break;
                                }
                                links.tab = 1;
                                break;
                            // State 1 is the confirmation: back restores the list softkeys, labels
                            // 5 and 6, and returns to state 0.
                            case 1:
                                if ((links.keys & 2) != 0) {
                                    links.leftLabel = links.labels[5];
                                    links.rightLabel = links.labels[6];
                                    links.state = 0;
                                    break;
                                }
                                // Confirm hands the url to the platform through
                                // MIDlet.platformRequest and then calls notifyDestroyed to end the
                                // application; an exception is swallowed and the menu stays in
                                // state 1.
                                if ((links.keys & 1) != 0) {
                                    try {
                                        links.midlet.platformRequest(links.url);
                                        links.midlet.notifyDestroyed();
                                    } catch (Exception e) {}
                                }
                                break;
                            case 2:
                                if ((links.keys & 2) != 0) {
                                    links.leftLabel = links.labels[5];
                                    links.rightLabel = links.labels[6];
                                    links.state = 0;
                                }
                                break;
                            default:
                                break;
                        }
                        // Keys are consumed each tick, so a held key acts once.
                        links.keys = 0;
                        break;
                    }
                    // Link mode is switched off first; since screen is still 12, requestScreen
                    // switches straight to the main menu without a leave phase.
                    parent.setLinkMode(false);
                    requestScreen((byte) 6);
                    break;
                }
                // Quitting waits until GameCanvas.isBusy turns false, then calls quit.
                case 13:
                    if (!GameCanvas.isBusy()) {
                        parent.quit();
                    }
                    break;
                // Item lists (14 for all items, 19 for owned ones) enter after 800 ms with focus
                // on the list panel; leaving to the main menu waits for text idle, any other
                // target for 400 ms.
                case 14:
                case 19:
                    if (phase == 0) {
                        if (timer > 800) {
                            GameCanvas.focusTo(panelLeft - 1, listPanelTop - 1, panelRight + 1, listBottom + 1, 200);
                            showContent();
                        }
                        break;
                    }
                    if (phase == 2 && (GameCanvas.isTextIdle() && nextScreen == 6 || timer > 400 && nextScreen != 6)) {
                        switchScreen();
                    }
                    break;
                // Map screens: focus covers the whole content area after 800 ms; the camera below
                // moves in every phase, so a pan started on entry runs while the panel appears.
                case 15:
                case 21: {
                    if (phase == 0) {
                        if (timer > 800) {
                            GameCanvas.focusTo(panelLeft - 1, contentTop - 1, panelRight + 1, contentBottom + 1, 200);
                            showContent();
                        }
                    } else if (phase == 1) {
                        // Same icon sequence as screen 7, except that ending the message keeps the
                        // map focus instead of moving it to a menu.
                        cellCursor.update(elapsed);
                        messageIcon.update(elapsed);
                        if (messageIcon.id == 207 && !messageIcon.running) {
                            messageIcon.play(203, true, true);
                        } else if (messageIcon.id == 206 && !messageIcon.running && messageState != -1) {
                            messageState = -1;
                            updateSoftkeys();
                        }
                    } else if (phase == 2 && timer > 400 && GameCanvas.isTextIdle()) {
                        switchScreen();
                    }
                    // pan the map camera towards the selected cell
                    camT += elapsed;
                    // camX = camFromX + progress × (camToX - camFromX) in fixed point; with
                    // progress 0.5 (32768) on a pan from 100 to 180, the camera sits at 140.
                    int progress = FixedMath.progress(0, camDur, camT);
                    camX = camFromX + FixedMath.mul(progress, camToX - camFromX);
                    camY = camFromY + FixedMath.mul(progress, camToY - camFromY);
                    // camT is capped after use so it stops at camDur between pans rather than
                    // growing without bound.
                    if (camT > camDur) {
                        camT = camDur;
                    }
                    break;
                }
                // Shop: enter after 800 ms on the list panel, leave after 400 ms with no text-idle
                // wait.
                case 17:
                    if (phase == 0) {
                        if (timer > 800) {
                            GameCanvas.focusTo(panelLeft - 1, listPanelTop - 1, panelRight + 1, listBottom + 1, 200);
                            showContent();
                        }
                        break;
                    }
                    if (phase == 2 && timer > 400) {
                        switchScreen();
                    }
                    break;
                // Upgrade screen: focus covers from the upgrade title down to contentBottom.
                case 20:
                    if (phase == 0) {
                        if (timer > 800) {
                            GameCanvas.focusTo(panelLeft - 1, upgradeTop - 1, panelRight + 1, contentBottom + 1, 200);
                            showContent();
                        }
                        break;
                    }
                    if (phase == 2 && timer > 400) {
                        switchScreen();
                    }
                    break;
                // Screen 26 is reached only through launchLevel; the level starts once the canvas
                // is no longer busy.
                case 26:
                    if (!GameCanvas.isBusy()) {
                        GameCanvas.startLevel();
                    }
                    break;
                case 99: {
                    Archive archive = parent.archive();
                    // First tick: count preload entries flagged with bit 2. The table holds pairs
                    // of longs, resource id at 2i and flags at 2i + 1.
                    if (loadProgress <= 0) {
                        loadDone = 0;
                        loadTotal = 0;
                        loadIndex = 0;
                        for (int i = 0; i < parent.preloadCount; i++) {
                            long flags = GameCanvas.preloadTable[(i << 1) + 1];
                            if ((flags & 2L) != 0L) {
                                loadTotal++;
                            }
                        }
                        loadProgress = 10;
                    } else if (loadProgress < 30) {
                        // Loads at most one flagged entry per tick so the progress bar is redrawn
                        // between loads; unflagged entries are stepped over in the same pass
                        // without counting.
                        if (waitTicks > 0) {
                            waitTicks -= elapsed;
                        } else {
                            int loaded = 0;
                            while (loaded < 1 && loadIndex < parent.preloadCount) {
                                int entry = loadIndex << 1;
                                int resource = (int) GameCanvas.preloadTable[entry];
                                long flags = GameCanvas.preloadTable[entry + 1];
                                boolean retry = false;
                                // A failed load sets retry and leaves loadIndex unchanged, so the
                                // while loop attempts the same resource again at once.
                                if ((flags & 2L) != 0L) {
                                    if (Gfx.load(archive, resource)) {
                                        loaded++;
                                        loadDone++;
                                    } else {
                                        retry = true;
                                    }
                                }
                                if (!retry) {
                                    loadIndex++;
                                    waitTicks = 0;
                                }
                            }
                            // Maps loaded entries onto 10 to 30: 4 of 8 done gives 10 + 80 / 8 =
                            // 20; all done gives 30, which moves the next tick on to 97.
                            loadProgress = 10 + 20 * loadDone / loadTotal;
                        }
                    } else if (loadProgress < 97) {
                        loadProgress = 97;
                    } else if (loadProgress < 100) {
                        // The step from 97 to 100 starts music track 0, one tick after the last
                        // load.
                        this.canvas.sound().playMusic(0);
                        loadProgress = 100;
                    }
                    if (loadProgress >= 100) {
                        // Both paths leave screen at -1 (pendingMode itself is -1 in the first) so
                        // requestScreen switches immediately instead of running a leave phase for
                        // the loader: -1 starts the intro at screen 1, any other mode opens that
                        // screen.
                        if (pendingMode == -1) {
                            screen = (byte) pendingMode;
                            requestScreen((byte) 1);
                        } else {
                            screen = -1;
                            requestScreen((byte) pendingMode);
                        }
                        GameCanvas.setHudEnabled(true);
                        GameCanvas.setClearColor(394758);
                        GameCanvas.resetFocus();
                        this.canvas.setMode(0);
                    }
                    break;
                }
                default:
                    break;
            }
        }
        // GameCanvas.tick runs every tick, popup or not, so focus, text and transition animations
        // keep moving while a popup waits on them.
        GameCanvas.tick(elapsed);
        timer += elapsed;
        subTimer += elapsed;
        panelTimer += elapsed;
    }

    private void fillBackground(Graphics graphics) {
        GameCanvas parent = this.canvas;
        Gfx.setColor(graphics, 0);
        graphics.fillRect(0, 0, parent.getWidth(), parent.getHeight());
    }

    /**
     * Writes the shop price prefix, texts 99 and 80 and a space, and records its length for
     * showPrice. It runs again after a language choice so the prefix follows the new language.
     */
    private void initTable() {
        priceText.setLength(0);
        GameCanvas.appendId(priceText, 99);
        GameCanvas.appendId(priceText, 80);
        GameCanvas.appendString(priceText, " ");
        pricePrefixLength = priceText.length;
    }

    /**
     * Main menu backdrop: sprite 184, overlay 182 on the main menu and its settings and help
     * overlays, and layer 235 scrolling with timer.
     */
    private void drawHud(Graphics graphics) {
        int width = this.canvas.getWidth();
        fillBackground(graphics);
        Gfx.draw(graphics, 184, 0, 0, 0);
        if (screen == 6 || screen == 8 || screen == 10 || screen == 11) {
            Gfx.draw(graphics, 182, 0, 0, 0);
        }
        // x = timer / 10 mod 4w - w moves one pixel per 10 ms and wraps every 4w pixels; with w
        // 176 and timer 5000, 500 mod 704 = 500 gives x 324. The cycle restarts whenever a screen
        // switch zeroes timer.
        Gfx.draw(graphics, 235, 0, timer / 10 % (width << 2) - width, 0);
    }

    /**
     * Draws the current screen, then the popup over it, then the softkeys. Most panels wait for
     * focus idle in phase 1, so their content stays hidden while the focus rectangle animates
     * during enter and leave.
     */
    public final void paint(Graphics graphics) {
        GameCanvas parent = this.canvas;
        // While loading, only the background and the progress bar for loadProgress are drawn.
        if (screen == 99) {
            fillBackground(graphics);
            parent.drawLoading(graphics, loadProgress);
            return;
        }
        switch (screen) {
            case 0:
                drawLanguageMenu(graphics);
                break;
            case 1:
                fillBackground(graphics);
                break;
            case 2:
                fillBackground(graphics);
                Gfx.draw(graphics, 92, 0, parent.centerX(), parent.centerY());
                break;
            case 3: {
                fillBackground(graphics);
                int logoWidth = Gfx.width(193, 0);
                int logoHeight = Gfx.height(193, 0);
                // Centres the logo, e.g. (176 - 100) >> 1 = 38 for a 100-pixel logo on a 176-pixel
                // canvas.
                Gfx.draw(graphics, 193, 0, parent.getWidth() - logoWidth >> 1, parent.getHeight() - logoHeight >> 1);
                break;
            }
            case 4: {
                int textWidth = parent.getWidth() - 20;
                fillBackground(graphics);
                // The message is laid out again each frame, 10 pixels in from each side, and
                // centred vertically by its line count times the font height.
                parent.setMessage(142, textWidth);
                int textHeight = GameCanvas.textLines() * GameCanvas.fontHeight(1);
                int textTop = parent.getHeight() - textHeight >> 1;
                GameCanvas.drawTextBlock(parent.centerX(), textTop);
                break;
            }
            case 5:
                fillBackground(graphics);
                break;
            case 6:
                drawHud(graphics);
                // The selection highlight is drawn only once the menu is fully shown and no popup
                // covers it.
                parent.drawList(graphics, animX, animY, mainMenu, GameCanvas.isFocusIdle() && phase == 1 && !popupOpen());
                break;
            case 7:
                drawBackground(graphics);
                drawStats(graphics, false, false, true);
                parent.drawList(graphics, animX, animY, levelMenu, GameCanvas.isFocusIdle() && phase == 1);
                drawPanel(graphics);
                break;
            case 8:
                drawHud(graphics);
                parent.drawList(graphics, animX, animY, mainMenu, false);
                parent.dimScreen(graphics, true);
                if (phase == 1) {
                    // Settings box geometry matches showSettings so the frame lands where the
                    // focus rectangle ended: list width + 12 wide, rows × font height + 12 + frame
                    // inset tall, centred horizontally.
                    int boxW = GameCanvas.listWidth(3, settingsMenu) + 12;
                    int boxH = GameCanvas.listSize(settingsMenu) * GameCanvas.fontHeight(3) + 12 + GameCanvas.frameInset();
                    int boxX = parent.getWidth() - boxW >> 1;
                    parent.drawFrame(graphics, 22, boxX, animY - GameCanvas.frameInset() - 6, boxW, boxH);
                    parent.drawList(graphics, boxX + 6, animY, settingsMenu, true);
                }
                break;
            case 9:
                drawHud(graphics);
                drawLanguageMenu(graphics);
                break;
            case 10:
            case 11:
                drawHud(graphics);
                parent.drawList(graphics, animX, animY, mainMenu, false);
                parent.dimScreen(graphics, true);
                if (phase == 1) {
                    parent.drawHelp(graphics);
                }
                break;
            case 14:
            case 19:
                drawBackground(graphics);
                drawItemList(graphics);
                break;
            case 15:
            case 21: {
                drawBackground(graphics);
                // Map screens: header and stats always; the map panel and cell info only once
                // focus is idle in phase 1. Screen 15 hides the money line.
                int mapWidth = mapRight - mapLeft;
                drawStats(graphics, false, false, screen != 15);
                if (GameCanvas.isFocusIdle() && phase == 1) {
                    Gfx.setColor(graphics, 115);
                    // Panel band with 1-pixel rules at top and bottom, then the map area filled
                    // before drawing is clipped to it.
                    graphics.fillRect(panelLeft, contentTop, panelRight - panelLeft, contentBottom - contentTop);
                    Gfx.setColor(graphics, 114);
                    graphics.fillRect(panelLeft, contentTop, panelRight - panelLeft, 1);
                    graphics.fillRect(panelLeft, contentBottom - 1, panelRight - panelLeft, 1);
                    graphics.setColor(-16312286);
                    graphics.fillRect(mapLeft, mapTop, mapWidth, mapBottom - mapTop);
                    // The caller's clip is saved here and restored once the clipped map drawing is
                    // done.
                    int clipStartX = graphics.getClipX();
                    int clipStartY = graphics.getClipY();
                    int clipWidth = graphics.getClipWidth();
                    int clipHeight = graphics.getClipHeight();
                    graphics.setClip(mapLeft, mapTop, mapWidth, mapBottom - mapTop);
                    int[] point = posBuf;
                    // Puts map point (camX, camY) at the centre of the map view: with mapLeft 7,
                    // width 162 and camX 100, originX = 7 - 100 + 81 = -12.
                    int originX = mapLeft - camX + (mapWidth >> 1);
                    int originY = mapTop - camY + (mapBottom - mapTop >> 1);
                    for (int y = 0; y < gridLayout.length; y++) {
                        for (int x = 0; x < gridLayout[0].length; x++) {
                            Gfx.draw(graphics, 239, gridLayout[y][x], originX + (x << 4), originY + (y << 4));
                        }
                    }
                    // Lines are drawn in two passes with the selected line kept for last: blocked
                    // lines use frames offset by lineCount, then unblocked lines over them, so
                    // unblocked lines cover blocked ones where they cross.
                    for (byte i = 0; i < parent.lineCount(); i++) {
                        if (isBlocked(i) && i != selLine) {
                            Gfx.draw(graphics, 236, i + parent.lineCount(), originX, originY);
                        }
                    }
                    for (byte i = 0; i < parent.lineCount(); i++) {
                        if (!isBlocked(i) && i != selLine) {
                            Gfx.draw(graphics, 236, i, originX, originY);
                        }
                    }
                    // The selected line uses the same blocked offset, drawn once in place and,
                    // when the blink allows, again at four 1-pixel offsets.
                    byte frameOffset = isBlocked(selLine) ? parent.lineCount() : (byte) 0;
                    Gfx.draw(graphics, 236, selLine + frameOffset, originX, originY);
                    // blink the outline of the selected line
                    if (messageState == -1 || timer % 400 > 200) {
                        Gfx.draw(graphics, 236, selLine + frameOffset, originX + 1, originY);
                        Gfx.draw(graphics, 236, selLine + frameOffset, originX - 1, originY);
                        Gfx.draw(graphics, 236, selLine + frameOffset, originX, originY + 1);
                        Gfx.draw(graphics, 236, selLine + frameOffset, originX, originY - 1);
                    }
                    // Cell frame: 1 for a cell, 3 for the last cell of its line, one more when
                    // done, forced to 0 when locked; the last cell of a line, once done, gives 4.
                    for (byte ln = 0; ln < parent.lineCount(); ln++) {
                        for (int index = 0; index < parent.cellCount(ln); index++) {
                            int frame = 1;
                            Gfx.point(point, 236, ln, index);
                            if (index == parent.cellCount(ln) - 1) {
                                frame = 3;
                            }
                            if (GameCanvas.isCellDone(ln, (byte) index)) {
                                frame++;
                            }
                            if (isCellLocked(ln, (byte) index)) {
                                frame = 0;
                            }
                            // A cell is skipped only in the off half of the 400 ms blink, and only
                            // if it is unlocked, on the selected line, with a message showing or
                            // finalOpened set, and of the opened kind: frame 3 under finalOpened,
                            // frame 1 under lineOpened.
                            if (messageState == -1 && !finalOpened || frame == 0 || ln != selLine || finalOpened && frame != 3
                                    || lineOpened && frame != 1 || timer % 400 > 200) {
                                Gfx.draw(graphics, 238, frame, originX + point[0], originY + point[1]);
                            }
                        }
                    }
                    // The cursor sits on the selected cell's point and is hidden while a message
                    // is showing.
                    Gfx.point(point, 236, selLine, selCell);
                    if (messageState == -1) {
                        cellCursor.draw(graphics, originX + point[0], originY + point[1]);
                    }
                    graphics.setClip(clipStartX, clipStartY, clipWidth, clipHeight);
                    // 1-pixel border just outside the clipped map area.
                    Gfx.setColor(graphics, 112);
                    graphics.fillRect(mapLeft, mapTop - 1, mapWidth, 1);
                    graphics.fillRect(mapLeft, mapTop + (mapBottom - mapTop), mapWidth, 1);
                    graphics.fillRect(mapLeft - 1, mapTop, 1, mapBottom - mapTop);
                    graphics.fillRect(mapLeft + mapWidth, mapTop, 1, mapBottom - mapTop);
                    // Info rows start 2 pixels into the bar and step 11 pixels; which rows appear
                    // depends on the cell type, and the record row always comes last.
                    int rowY = cellInfoY + 2;
                    Gfx.setColor(graphics, 114);
                    graphics.fillRect(panelLeft, cellInfoLine, panelRight - panelLeft, 1);
                    GameCanvas.drawBar(graphics, panelLeft, cellInfoY, panelRight - panelLeft, 11, 3, 117, 115);
                    byte cellType = parent.cellType(selLine, selCell);
                    short typeName = GameCanvas.cellTypeName(cellType);
                    int left = textLeft;
                    int right = textRight;
                    int unitWidth = GameCanvas.textWidth(18, 1);
                    int iconWidth = Gfx.width(234, 1);
                    Gfx.draw(graphics, 234, 1, left, cellHeaderY);
                    // The header icon is frame 1 of sprite 234 with the cell type's frame, type +
                    // 2, drawn over it.
                    Gfx.draw(graphics, 234, cellType + 2, left, cellHeaderY);
                    parent.drawString(parent.lineName(selLine), 3, left + iconWidth + 2, cellHeaderY, 20);
                    parent.drawString(typeName, 1, left + iconWidth + 2, cellHeaderY + GameCanvas.fontHeight(3), 20);
                    if (isCellLocked(selLine, selCell)) {
                        Gfx.draw(graphics, 240, 0, right - Gfx.width(240, 0), cellHeaderY + 11);
                    }
                    // Types 0, 1, 2 and 6 show the distance, right-aligned before the unit text
                    // 18.
                    if (cellType == 0 || cellType == 2 || cellType == 1 || cellType == 6) {
                        parent.drawString(17, 1, left, rowY, 20);
                        GameCanvas.drawBuffer(distanceText, 1, right - unitWidth, rowY, 24);
                        parent.drawString(18, 1, right, rowY, 24);
                        rowY += 11;
                    }
                    // Type 4 puts its goal on its own row under the label; type 3 keeps label and
                    // goal on one row; types 0 and 2 show a lap goal.
                    if (cellType == 4) {
                        parent.drawString(241, 1, left, rowY, 20);
                        rowY += 11;
                        GameCanvas.drawBuffer(goalText, 1, right, rowY, 24);
                        rowY += 11;
                    }
                    if (cellType == 3) {
                        parent.drawString(243, 1, left, rowY, 20);
                        GameCanvas.drawBuffer(goalText, 1, right, rowY, 24);
                        rowY += 11;
                    }
                    if (cellType == 0 || cellType == 2) {
                        parent.drawString(33, 1, left, rowY, 20);
                        GameCanvas.drawBuffer(goalText, 1, right, rowY, 24);
                        rowY += 11;
                    }
                    // Type 4 labels its record with text 76; every other type uses 77.
                    if (cellType == 4) {
                        parent.drawString(76, 1, left, rowY, 20);
                        GameCanvas.drawBuffer(recordText, 1, right, rowY, 24);
                    } else {
                        parent.drawString(77, 1, left, rowY, 20);
                        GameCanvas.drawBuffer(recordText, 1, right, rowY, 24);
                    }
                    // The prize value is right-aligned on the header row.
                    GameCanvas.drawBuffer(prizeText, 1, right, cellHeaderY, 24);
                }
                drawPanel(graphics);
                break;
            }
            case 17:
                drawBackground(graphics);
                drawItemList(graphics);
                break;
            case 20: {
                drawBackground(graphics);
                // Upgrade screen: item stats with the selected category's next level, then the
                // category boxes and cost.
                short selected = GameCanvas.selectedIndex(upgradeMenu);
                int boxWidth = Gfx.width(194, 0);
                int boxHeight = Gfx.height(194, 0);
                byte item = GameCanvas.currentItem();
                drawStats(graphics, true, false, true);
                // The panel shows once focus is idle in phase 1, or whenever a popup is up, so it
                // stays visible behind the purchase popup.
                if (GameCanvas.isFocusIdle() && phase == 1 || popupState != -1) {
                    Gfx.setColor(graphics, 115);
                    graphics.fillRect(panelLeft, upgradeTop, panelRight - panelLeft, upgradeBarY - upgradeTop);
                    graphics.fillRect(panelLeft, menuBottom, panelRight - panelLeft, contentBottom - menuBottom);
                    Gfx.setColor(graphics, 114);
                    graphics.fillRect(panelLeft, upgradeTop, panelRight - panelLeft, 1);
                    graphics.fillRect(panelLeft, contentBottom - 1, panelRight - panelLeft, 1);
                    Gfx.setColor(graphics, 110);
                    graphics.fillRect(panelLeft, upgradeBarY, panelRight - panelLeft, upgradeInfoY - upgradeBarY);
                    GameCanvas.drawBar(graphics, panelLeft, upgradeInfoY, panelRight - panelLeft, 11, 2, 117, 115);
                    parent.drawString(GameCanvas.selectedId(upgradeMenu), 3, textLeft, upgradeTop + 2, 20);
                    // Arrows bracket the four category boxes; the right one sits 4 × (boxWidth +
                    // 1) + 1 pixels past textLeft.
                    Gfx.draw(graphics, 243, 0, panelLeft, upgradeBarY + (boxHeight >> 1));
                    Gfx.draw(graphics, 244, 0, textLeft + 1 + (boxWidth + 1 << 2), upgradeBarY + (boxHeight >> 1));
                    // Four boxes boxWidth + 1 apart: frame 1 marks the selected one, and frame i +
                    // 2 is the category icon. The loop reads upgradeNames()[0] to [3], so it needs
                    // at least four categories.
                    for (int i = 0; i < 4; i++) {
                        int x0 = textLeft + i * (boxWidth + 1);
                        Gfx.draw(graphics, 194, i == selected ? 1 : 0, x0, upgradeBarY + 2);
                        Gfx.draw(graphics, 194, i + 2, x0, upgradeBarY + 2);
                        int segCount = GameCanvas.upgradeNames()[i].length;
                        byte currentLevel = GameCanvas.upgradeLevel(GameCanvas.currentItem(), i);
                        // One 3-pixel pip per upgrade level, 5 pixels apart, lit for the levels
                        // bought: level 2 of 4 lights pips 0 and 1.
                        for (int j = 0; j < segCount; j++) {
                            if (j <= currentLevel - 1) {
                                Gfx.setColor(graphics, 100);
                            } else {
                                Gfx.setColor(graphics, 112);
                            }
                            graphics.fillRect(x0 + 2 + j * 5, upgradeBarY + 2 + boxHeight + 1, 3, 3);
                        }
                    }
                    // With levels left, shows the next level's name and its cost, the cost table
                    // entry for the current level scaled by the item's cost factor in fixed point.
                    // The break leaves the switch, so text 245 is drawn only when the category is
                    // maxed.
                    if (upgradesLeft() > 0) {
                        int[][] costs = GameCanvas.upgradeCosts();
                        byte currentLevel = GameCanvas.upgradeLevel(item, selected);
                        int factor = parent.costFactor(item);
                        int cost = FixedMath.mul(costs[selected][currentLevel], factor);
                        parent.drawString(244, 1, textLeft, upgradeInfoY + 1, 20);
                        parent.drawString(GameCanvas.upgradeNames()[selected][currentLevel], 1, textLeft,
                                upgradeInfoY + 11 + 1, 20);
                        // A pooled buffer is borrowed for the formatted cost and returned within
                        // the same frame.
                        TextBuffer costText = GameCanvas.obtainText();
                        parent.formatNumber(cost, costText);
                        GameCanvas.drawBuffer(costText, 1, textRight, upgradeInfoY + 11 + 1, 12);
                        GameCanvas.releaseText(costText);
                        break;
                    }
                    parent.drawString(245, 1, textLeft, upgradeInfoY + 1, 20);
                }
                break;
            }
            default:
                break;
        }
        // Popup frame uses the rectangle GameCanvas reports, inset one pixel, with an inner fill
        // one pixel further in. The text is centred in a panel whose height is worked out as in
        // openPopup.
        if (popupOpen() && popupState == 1) {
            int width = parent.getWidth();
            int spacing = GameCanvas.lineSpacing(0);
            int lineHeight = GameCanvas.fontHeight(0);
            int popupHeight = GameCanvas.popupLines(1) * lineHeight - spacing + 12;
            int popupTop = parent.getHeight() - popupHeight >> 1;
            parent.dimScreen(graphics, true);
            int x = GameCanvas.popupX() + 1;
            int y = GameCanvas.popupY() + 1;
            int w = GameCanvas.popupWidth() - 2;
            int h = GameCanvas.popupHeight() - 2;
            Gfx.setColor(graphics, 112);
            graphics.fillRect(x, y, w, h);
            Gfx.setColor(graphics, 110);
            graphics.fillRect(x + 1, y + 1, w - 2, h - 2);
            if (popupState == 1) {
                GameCanvas.drawMessage(1, 0, width >> 1, popupTop + 6, 17);
            }
        }
        // Softkeys are hidden during enter and leave phases and while a popup grows or shrinks.
        if (!inTransition() && popupState != 0 && popupState != 2) {
            parent.drawSoftkeys(graphics);
        }
    }

    /**
     * Paged message panel for screens 7, 15 and 21, drawn only with a message queued, in phase 1
     * and with focus idle. It starts at messageTop on screen 7 and at cellHeaderY otherwise, is
     * always contentBottom - messageTop tall, and keeps the icon in a left gutter.
     */
    private void drawPanel(Graphics graphics) {
        GameCanvas parent = this.canvas;
        int px = panelLeft;
        int py = screen == 7 ? messageTop : cellHeaderY;
        int pw = panelRight - panelLeft;
        int ph = contentBottom - messageTop;
        int arrowGutter = 2 + Gfx.width(203, 0) + 2;
        if (messageState != -1 && phase == 1 && GameCanvas.isFocusIdle()) {
            parent.drawFrame(graphics, -1, px, py, pw, ph);
            Gfx.drawAnimation(graphics, messageIcon, px + 2, py + 2);
            // Shows pageRows text rows starting at row tapCount × pageRows; pageRows 4 and
            // tapCount 2 show rows 8 to 11.
            GameCanvas.drawMessagePage(1, px + arrowGutter, py + 2, 20, tapCount * pageRows, pageRows);
        }
    }

    /**
     * Whether the selected entry may be chosen at the current progress stage: an item whose index
     * exceeds stageItemLimits[stage] is refused unless flag 0 is on. At stage 0 (limit 1), items 0
     * and 1 pass and item 2 fails. A null list or a row that is not an item (index -1) passes.
     */
    private boolean canSelect(short[] items) {
        GameCanvas parent = this.canvas;
        if (items != null) {
            byte index = parent.itemIndex(GameCanvas.selectedId(items));
            int stage = parent.progressStage();
            if (index != -1 && index > stageItemLimits[stage] && !parent.isCheatOn(0)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Shared drawing for screens 14, 17 and 19: stats header, money hidden on 14, then the list
     * panel once shown. The shop pushes the list down one 11-pixel row for its price line.
     */
    private void drawItemList(Graphics graphics) {
        GameCanvas parent = this.canvas;
        int width = parent.getWidth();
        if (screen == 14) {
            drawStats(graphics, true, false, false);
        } else {
            drawStats(graphics, true, false, true);
        }
        if (GameCanvas.isFocusIdle() && phase == 1 || popupState != -1) {
            int offset = screen == 17 ? 11 : 0;
            int arrowWidth = Gfx.width(245, 0);
            Gfx.setColor(graphics, 115);
            graphics.fillRect(panelLeft, listPanelTop, panelRight - panelLeft, listBottom - listPanelTop);
            GameCanvas.drawBar(graphics, panelLeft, listTop, panelRight - panelLeft, 11, 4, 115, 117);
            Gfx.setColor(graphics, 114);
            graphics.fillRect(panelLeft, listPanelTop, panelRight - panelLeft, 1);
            graphics.fillRect(panelLeft, listBottom - 1, panelRight - panelLeft, 1);
            // Scroll arrows only when the list holds more entries than visible rows.
            if (GameCanvas.listSize(itemMenu) > GameCanvas.visibleRows(itemMenu)) {
                int arrowX = width - 8 - arrowWidth;
                Gfx.draw(graphics, 245, 0, arrowX, listTop + offset);
                Gfx.draw(graphics, 242, 0, arrowX, listArrowY);
            }
            parent.drawScrollList(graphics, textLeft, listTop + offset, listBottom - listPanelTop - offset, itemMenu,
                    width - textLeft - 8 - arrowWidth);
            if (screen == 17) {
                GameCanvas.drawBuffer(priceText, 1, textRight, listTop, 24);
                Gfx.setColor(graphics, 114);
                graphics.fillRect(panelLeft, listPanelTop + offset, panelRight - panelLeft, 1);
            }
        }
        // Screens 17 and 19 overlay sprite 148 on the item picture when canSelect refuses the
        // selection.
        if (!canSelect(itemMenu) && screen != 14) {
            Gfx.draw(graphics, 148, 0, 64, parent.getHeight() - 106);
        }
    }

    /**
     * For each direction, picks the closest cell lying in that 90-degree sector around the
     * selected cell, using map points from sprite 236 and squared distances. Screen y grows
     * downward, so down means dy > |dx|; a cell at dx 10, dy 3 falls in the right sector (dx >
     * |dy|). Points on a diagonal belong to no sector, and distance > 0 skips every cell at the
     * selected point.
     */
    private void computeNearest() {
        GameCanvas parent = this.canvas;
        byte lines = parent.lineCount();
        int[] point = posBuf;
        Gfx.point(point, 236, selLine, selCell);
        int originX = point[0];
        int originY = point[1];
        // Defaults keep the current cell, so a direction without a candidate leaves the selection
        // unchanged.
        upLine = selLine;
        rightLine = selLine;
        downLine = selLine;
        leftLine = selLine;
        upCell = selCell;
        rightCell = selCell;
        downCell = selCell;
        leftCell = selCell;
        int bestDown = Integer.MAX_VALUE;
        int bestRight = Integer.MAX_VALUE;
        int bestLeft = Integer.MAX_VALUE;
        int bestUp = Integer.MAX_VALUE;
        for (byte line = 0; line < lines; line++) {
            byte cells = parent.cellCount(line);
            for (byte cell = 0; cell < cells; cell++) {
                Gfx.point(point, 236, line, cell);
                int dx = point[0] - originX;
                int dy = point[1] - originY;
                int distance = dx * dx + dy * dy;
                if (dx + dy > 0 && -dx + dy > 0 && distance < bestDown && distance > 0) {
                    bestDown = distance;
                    downLine = line;
                    downCell = cell;
                }
                if (dx - dy > 0 && dx + dy > 0 && distance < bestRight && distance > 0) {
                    bestRight = distance;
                    rightLine = line;
                    rightCell = cell;
                }
                if (-dx - dy > 0 && -dx + dy > 0 && distance < bestLeft && distance > 0) {
                    bestLeft = distance;
                    leftLine = line;
                    leftCell = cell;
                }
                if (dx - dy > 0 && -dx - dy > 0 && distance < bestUp && distance > 0) {
                    bestUp = distance;
                    upLine = line;
                    upCell = cell;
                }
            }
        }
    }

    private boolean isBlocked(byte line) {
        GameCanvas parent = this.canvas;
        int prev;
        if ((prev = line - 1) < 0) {
            return false;
        }
        return !GameCanvas.isCellDone((byte) prev, (byte) (parent.cellCount((byte) prev) - 1));
    }

    private boolean isCellLocked(byte line, byte cell) {
        GameCanvas parent = this.canvas;
        boolean locked = false;
        if (screen == 15) {
            if (line == 0 && cell == 0) {
                locked = false;
            } else {
                locked = !GameCanvas.isCellDone(line, cell);
            }
        } else if (parent.isLineOpen(line) || parent.cellType(line, cell) == 6 && !parent.isLineDone(line)) {
            locked = true;
        }
        if (parent.isCheatOn(0)) {
            locked = false;
        }
        return locked;
    }

    /**
     * Reformats the money into moneyText; call it after any change to money, since drawStats only
     * reads the buffer.
     */
    private void refreshMoney() {
        this.canvas.formatNumber(GameCanvas.money(), moneyText);
    }

    /**
     * Header band with the title and money, plus the stat bars when drawProgress is set.
     * enterExitFactor is a 16.16 fraction: 65536 in phase 1, FixedMath.progress of timer over 400
     * to 800 ms while entering, and its complement over 0 to 400 ms while leaving.
     */
    private void drawStats(Graphics graphics, boolean drawProgress, boolean drawInfo, boolean drawMoney) {
        GameCanvas parent = this.canvas;
        int canvasWidth = parent.getWidth();
        int headerHeight = headerBottom - headerTop;
        int headerMid = headerTop + (headerHeight >> 1);
        int enterExitFactor = 65536;
        int barHeight = headerHeight;
        int dividerX = halfWidth;
        int moneyX = panelRight;
        if (phase == 0) {
            enterExitFactor = FixedMath.progress(400, 800, timer);
        } else if (phase == 2) {
            enterExitFactor = 65536 - FixedMath.progress(0, 400, timer);
        }
        // The band itself only grows or shrinks when coming from or going to the main menu;
        // between inner screens it stays full height and only the text slides.
        if (nextScreen == 6 && phase == 2 || phase == 0 && prevScreen == 6) {
            barHeight = FixedMath.mul(headerHeight, enterExitFactor);
            dividerX = FixedMath.mul(halfWidth, enterExitFactor);
            moneyX = panelRight + (slideWidth - FixedMath.mul(slideWidth, enterExitFactor));
        }
        // Factor 65536 puts the stats at panelRight and the title at panelLeft; factor 0 pushes
        // the stats slideWidth further right and the title to -halfWidth, off the left edge.
        int statsX = panelRight + (slideWidth - FixedMath.mul(slideWidth, enterExitFactor));
        int titleX = -halfWidth + FixedMath.mul(panelLeft + halfWidth, enterExitFactor);
        if (barHeight > 0) {
            int halfBar = barHeight >> 1;
            Gfx.setColor(graphics, 110);
            graphics.fillRect(0, headerMid - halfBar, canvasWidth, barHeight);
            Gfx.setColor(graphics, 100);
            graphics.fillRect(dividerX, headerMid - halfBar, 2, barHeight);
            Gfx.setColor(graphics, 112);
            graphics.fillRect(0, headerMid - halfBar, canvasWidth, 1);
            graphics.fillRect(0, headerMid + halfBar, canvasWidth, 1);
        }
        GameCanvas.drawMessage(0, 3, titleX, headerTop + 2, 20);
        if (drawMoney) {
            TextBuffer moneyLine = GameCanvas.obtainText();
            GameCanvas.appendId(moneyLine, 93);
            GameCanvas.appendId(moneyLine, 80);
            GameCanvas.appendString(moneyLine, " ");
            GameCanvas.appendText(moneyLine, moneyText);
            GameCanvas.drawBuffer(moneyLine, 1, moneyX, headerTop + 2 + 1, 24);
            GameCanvas.releaseText(moneyLine);
        }
        if (drawProgress) {
            int labelX = statsX - 60;
            int top = contentTop;
            // One row per stat name minus one, with the last row added back everywhere except the
            // shop; labels come from the switch.
            int rows = GameCanvas.statNames().length - 1;
            if (screen != 17) {
                rows++;
            }
            for (byte row = 0; row < rows; row++) {
                int rowY = top + GameCanvas.fontHeight(1) * row;
                int labelId = 0;
                switch (row) {
                    case 0:
                        labelId = 222;
                        break;
                    case 1:
                        labelId = 223;
                        break;
                    case 2:
                        labelId = 225;
                        break;
                    case 3:
                        labelId = 224;
                        break;
                    default:
                        break;
                }
                int currentValue = statBars[row][0];
                int upgradedValue = statBars[row][1];
                int nextValue = statBars[row][2];
                // Every bar starts at the same x, past the width of label 223, so the four rows
                // line up.
                int barX = labelX + GameCanvas.textWidth(223, 1) + 4;
                int barRenderWidth = 35 << 16;
                parent.drawString(labelId, 1, labelX, rowY, 20);
                rowY++;
                Gfx.setColor(graphics, 110);
                graphics.fillRect(barX, rowY, 35, 4);
                Gfx.setColor(graphics, 102);
                // Fractions become pixels of the 35-pixel bar: mul(32768, 35 << 16) is 17.5 in
                // fixed point and >> 16 keeps 17. Bars are drawn widest first, next then upgraded
                // then current, each over the one before.
                int upgradedPixels = FixedMath.mul(upgradedValue, barRenderWidth) >> 16;
                int nextPixels = FixedMath.mul(nextValue, barRenderWidth) >> 16;
                // A next-level gain narrower than a pixel is widened to one pixel so it stays
                // visible.
                if (nextValue > upgradedValue && nextPixels - upgradedPixels < 1) {
                    nextPixels = upgradedPixels + 1;
                }
                graphics.fillRect(barX, rowY, nextPixels, 4);
                Gfx.setColor(graphics, 84);
                graphics.fillRect(barX, rowY, upgradedPixels, 4);
                Gfx.setColor(graphics, 89);
                graphics.fillRect(barX, rowY, FixedMath.mul(currentValue, barRenderWidth) >> 16, 4);
                // Dark outline around the bar, then a light frame one pixel outside it.
                Gfx.setColor(graphics, 0);
                graphics.drawRect(barX - 1, rowY - 1, 36, 5);
                Gfx.setColor(graphics, 112);
                graphics.fillRect(barX - 1, rowY - 2, 37, 1);
                graphics.fillRect(barX - 2, rowY - 1, 1, 6);
                graphics.fillRect(barX + 35 + 1, rowY - 1, 1, 6);
                graphics.fillRect(barX - 1, rowY + 4 + 1, 37, 1);
            }
        }
    }

    /**
     * Backdrop for the inner screens: colour fill, sprite 183, then the picture of the item
     * loadItemImage last loaded, at (64, height - 106).
     */
    private void drawBackground(Graphics graphics) {
        fillBackground(graphics);
        Gfx.draw(graphics, 183, 0, 0, 0);
        Gfx.draw(graphics, lastIcon, 0, 64, this.canvas.getHeight() - 106);
    }

    /**
     * A paged message takes over input only on the level menu and the map screen 21.
     */
    private boolean messageActive() {
        return messageState != -1 && screen == 7 || messageState != -1 && screen == 21;
    }

    /**
     * Routes a key in priority order: an open popup takes it, acting only in state 1; enter and
     * leave phases drop it; a paged message uses only its advance key; otherwise the current
     * screen's handler acts.
     */
    public final void handleInput(int key, int action) {
        GameCanvas gc = this.canvas;
        if (popupOpen()) {
            GameCanvas parent = this.canvas;
            boolean chosen = false;
            boolean accepted = false;
            if (popupState == 1) {
                // Accept and reject keys both count as a choice; accepted tells them apart.
                if (Screen.matchesKey(key, action, 4128, 128)) {
                    accepted = true;
                    chosen = true;
                } else if (Screen.matchesKey(key, action, 0, 260)) {
                    accepted = false;
                    chosen = true;
                }
                if (chosen) {
                    switch (popupKind) {
                        case 0:
                            // Kind 0 turns sound on or off by the answer.
                            parent.sound().setEnabled(accepted);
                            break;
                        case 1:
                            // Kind 1 confirms replacing the saved game with a new one.
                            if (accepted) {
                                startNewGame();
                            }
                            break;
                        case 2:
                            // Kind 2 resets and saves progress on accept; either way the settings
                            // box gets the focus again.
                            if (accepted) {
                                parent.resetProgress();
                                parent.save();
                            }
                            showSettings();
                            break;
                        case 3:
                            // Kind 3 resumes the last played cell, in mode 3 when a checkpoint
                            // exists and mode 2 otherwise; declining goes to the level menu or the
                            // main menu by the same test.
                            if (accepted) {
                                if (parent.hasCheckpoint()) {
                                    launchLevel(3, true);
                                    break;
                                }
                                launchLevel(2, true);
                                break;
                            }
                            if (parent.hasCheckpoint()) {
                                requestScreen((byte) 7);
                                break;
                            }
                            requestScreen((byte) 6);
                            break;
                        case 4:
                            // Kind 4 raises the selected category one level on the current item,
                            // saves, and refreshes bars and money; the focus returns to the
                            // upgrade panel either way.
                            if (accepted) {
                                byte page = GameCanvas.currentItem();
                                short selected = GameCanvas.selectedIndex(upgradeMenu);
                                parent.setUpgradeLevel(page, selected, (byte) (GameCanvas.upgradeLevel(page, selected) + 1));
                                parent.save();
                                computeBars(GameCanvas.currentItem());
                                refreshMoney();
                            }
                            GameCanvas.focusTo(panelLeft - 1, upgradeTop - 1, panelRight + 1, contentBottom + 1, 200);
                            break;
                        case 5:
                            // Kind 5 starts level mode 0 from settings on accept, else returns to
                            // the settings box.
                            if (accepted) {
                                GameCanvas.focusTo(-1, -1, parent.getWidth() + 1, parent.getHeight() + 1, 200);
                                launchLevel(0, false);
                                break;
                            }
                            showSettings();
                            break;
                        case 6:
                            // Kind 6 is the first-run offer from screen 5; declining falls through
                            // to the main menu via update.
                            if (accepted) {
                                GameCanvas.focusTo(-1, -1, parent.getWidth() + 1, parent.getHeight() + 1, 200);
                                launchLevel(0, false);
                            }
                            break;
                        case 7:
                            // Kind 7 is the too-little-money note; it only puts the focus back on
                            // the shop list or the upgrade panel.
                            switch (screen) {
                                case 17:
                                    GameCanvas.focusTo(panelLeft - 1, listPanelTop - 1, panelRight + 1, listBottom + 1, 200);
                                    break;
                                case 20:
                                    GameCanvas.focusTo(panelLeft - 1, upgradeTop - 1, panelRight + 1, contentBottom + 1, 200);
                                    break;
                                default:
                                    break;
                            }
                            break;
                        case 8:
                            // Kind 8 confirms quitting: screen 13 waits for the canvas and then
                            // calls quit.
                            if (accepted) {
                                focusItem(mainMenu);
                                GameCanvas.stopFocus();
                                requestScreen((byte) 13);
                                GameCanvas.focusTo(0, 0, parent.getWidth(), parent.getHeight(), 200);
                            }
                            break;
                        case 9:
                            // Kind 9 buys the selected shop item: it becomes owned, selected and
                            // shown, is saved, and the list is rebuilt without it. The old row
                            // index is kept while still valid, else the last row is taken: buying
                            // the last of 3 rows selects row 1 of the new 2.
                            if (accepted) {
                                byte index = parent.itemIndex(GameCanvas.selectedId(itemMenu));
                                parent.addItem(index);
                                GameCanvas.setSelectedItem(index);
                                parent.setShownItem(index);
                                parent.save();
                                short selected = GameCanvas.selectedIndex(itemMenu);
                                refreshMoney();
                                buildShopList();
                                if (GameCanvas.listSize(itemMenu) - 1 >= selected) {
                                    GameCanvas.select(itemMenu, selected);
                                } else {
                                    GameCanvas.select(itemMenu, (short) (GameCanvas.listSize(itemMenu) - 1));
                                }
                                fitList(itemMenu);
                                loadItemImage(parent.itemIndex(GameCanvas.selectedId(itemMenu)));
                            }
                            // Once every item is owned the shop closes to the level menu.
                            if (GameCanvas.ownedCount() >= parent.itemCount()) {
                                requestScreen((byte) 7);
                            } else {
                                GameCanvas.focusTo(panelLeft - 1, upgradeTop - 1, panelRight + 1, contentBottom + 1, 200);
                            }
                            GameCanvas.focusTo(panelLeft - 1, listPanelTop - 1, panelRight + 1, listBottom + 1, 200);
                            break;
                        default:
                            break;
                    }
                    // popupState 2 starts the close and update clears it once focus is idle.
                    // Declined popups other than kinds 2, 4, 5 and 9 send the focus back to the
                    // main menu row.
                    panelTimer = 0;
                    popupState = 2;
                    if (!accepted && popupKind != 2 && popupKind != 5 && popupKind != 4 && popupKind != 9) {
                        focusItem(mainMenu);
                    }
                }
            }
            return;
        }
        if (inTransition()) {
            return;
        }
        // While a message shows, only the advance key counts. Reaching tapMax clamps to the last
        // page and plays clip 206 once, entering state 4; update drops the message when that clip
        // ends. With tapMax 3, the third press clamps tapCount to 2.
        if (messageActive()) {
            if (Screen.matchesKey(key, action, 4128, 8)) {
                tapCount++;
                if (tapCount >= tapMax && messageState != 4) {
                    tapCount = tapMax - 1;
                    messageIcon.play(206, true, false);
                    messageState = 4;
                }
            }
            return;
        }
        switch (screen) {
            case 0:
            case 9: {
                // Up and down preview the highlighted language through TextStore at once;
                // confirming stores it, saves settings and rebuilds the price prefix. Back,
                // allowed only on screen 9, restores the stored language.
                short selected = GameCanvas.selectedIndex(languageMenu);
                if (Screen.matchesKey(key, action, 8196, 0)) {
                    GameCanvas.moveUp(languageMenu);
                    previewSelectedLanguage();
                    return;
                }
                if (Screen.matchesKey(key, action, 16640, 0)) {
                    GameCanvas.moveDown(languageMenu);
                    previewSelectedLanguage();
                    return;
                }
                if (Screen.matchesKey(key, action, 4128, 16)) {
                    GameCanvas.setLanguage(selected);
                    gc.saveSettings();
                    initTable();
                    if (screen == 0) {
                        requestScreen((byte) 1);
                        return;
                    }
                    requestScreen((byte) 8);
                    return;
                }
                if (screen == 9 && Screen.matchesKey(key, action, 0, 4)) {
                    TextStore.setLanguage(GameCanvas.language());
                    requestScreen((byte) 8);
                }
                return;
            }
            case 6:
            case 7:
            case 8: {
                // One handler for the main, level and settings menus; moving re-targets the focus
                // highlight except inside the settings box.
                short[] list = mainMenu;
                if (screen == 6) {
                    list = mainMenu;
                } else if (screen == 7) {
                    list = levelMenu;
                } else if (screen == 8) {
                    list = settingsMenu;
                }
                if (Screen.matchesKey(key, action, 8196, 0)) {
                    GameCanvas.moveUp(list);
                    if (screen != 8) {
                        focusItem(list);
                        return;
                    }
                    break;
                }
                if (Screen.matchesKey(key, action, 16640, 0)) {
                    GameCanvas.moveDown(list);
                    if (screen != 8) {
                        focusItem(list);
                        return;
                    }
                    break;
                }
                if (Screen.matchesKey(key, action, 4128, 16)) {
                    onSelect();
                    return;
                }
                // On the level menu, back also shrinks the focus into the selected row at menuTop
                // as the list leaves.
                if (Screen.matchesKey(key, action, 0, 68)) {
                    onBack();
                    if (screen == 7) {
                        focusItemAt(list, panelLeft, menuTop);
                        return;
                    }
                }
                break;
            }
            case 10:
            case 11:
                // Help screens pass every key to the scroller; back returns to the main menu.
                gc.scrollHelp(key);
                if (Screen.matchesKey(key, action, 0, 4)) {
                    requestScreen((byte) 6);
                }
                break;
            case 14:
            case 19: {
                boolean moved = false;
                if (Screen.matchesKey(key, action, 8196, 0)) {
                    GameCanvas.moveUp(itemMenu);
                    moved = true;
                } else if (Screen.matchesKey(key, action, 16640, 0)) {
                    GameCanvas.moveDown(itemMenu);
                    moved = true;
                } else if (Screen.matchesKey(key, action, 4128, 16)) {
                    onSelect();
                    // Select and back both shrink the focus into the middle of the list panel as
                    // the screen leaves.
                    GameCanvas.focusTo(gc.centerX(), listBottom + listPanelTop >> 1, gc.centerX(), listBottom + listPanelTop >> 1, 200);
                } else if (Screen.matchesKey(key, action, 0, 68)) {
                    onBack();
                    GameCanvas.focusTo(gc.centerX(), listBottom + listPanelTop >> 1, gc.centerX(), listBottom + listPanelTop >> 1, 200);
                }
                // A move refreshes softkeys, stat bars and the item picture for the newly selected
                // row.
                if (moved) {
                    updateSoftkeys();
                    byte index = gc.itemIndex(GameCanvas.selectedId(itemMenu));
                    computeBars(index);
                    loadItemImage(index);
                }
                return;
            }
            case 15:
            case 21: {
                boolean moved = false;
                // Map keys jump to the nearest cell computeNearest found in that direction. After
                // a move the info rows, the neighbour table and the camera pan are recomputed from
                // the new cell, which is why selLine and selCell are set first.
                if (Screen.matchesKey(key, action, 8196, 0)) {
                    selLine = upLine;
                    selCell = upCell;
                    moved = true;
                } else if (Screen.matchesKey(key, action, 16640, 0)) {
                    selLine = downLine;
                    selCell = downCell;
                    moved = true;
                } else if (Screen.matchesKey(key, action, 32784, 0)) {
                    selLine = leftLine;
                    selCell = leftCell;
                    moved = true;
                } else if (Screen.matchesKey(key, action, 65600, 0)) {
                    selLine = rightLine;
                    selCell = rightCell;
                    moved = true;
                } else if (Screen.matchesKey(key, action, 4128, 16) && canAct) {
                    onSelect();
                    GameCanvas.focusTo(gc.centerX(), contentBottom + contentTop >> 1, gc.centerX(), contentBottom + contentTop >> 1, 200);
                } else if (Screen.matchesKey(key, action, 0, 68)) {
                    onBack();
                    GameCanvas.focusTo(gc.centerX(), contentBottom + contentTop >> 1, gc.centerX(), contentBottom + contentTop >> 1, 200);
                }
                if (moved) {
                    showCellInfo(selLine, selCell);
                    computeNearest();
                    startCameraPan();
                    updateSoftkeys();
                }
                return;
            }
            case 17: {
                boolean moved = false;
                if (Screen.matchesKey(key, action, 8196, 0)) {
                    // An empty shop ignores up and down.
                    if (!noItems) {
                        GameCanvas.moveUp(itemMenu);
                        moved = true;
                    }
                } else if (Screen.matchesKey(key, action, 16640, 0)) {
                    if (!noItems) {
                        GameCanvas.moveDown(itemMenu);
                        moved = true;
                    }
                } else if (Screen.matchesKey(key, action, 4128, 16) && canAct) {
                    onSelect();
                } else if (Screen.matchesKey(key, action, 0, 68)) {
                    onBack();
                    GameCanvas.focusTo(gc.centerX(), listBottom + listPanelTop >> 1, gc.centerX(), listBottom + listPanelTop >> 1, 200);
                }
                if (moved) {
                    byte index = gc.itemIndex(GameCanvas.selectedId(itemMenu));
                    updateSoftkeys();
                    // Moving in the shop also rewrites the price line.
                    showPrice(index);
                    computeBars(index);
                    loadItemImage(index);
                }
                return;
            }
            case 20: {
                boolean moved = false;
                // Upgrade categories sit side by side, so left and right step through them and the
                // bars follow the selected category.
                if (Screen.matchesKey(key, action, 32784, 0)) {
                    moved = true;
                    GameCanvas.moveUp(upgradeMenu);
                } else if (Screen.matchesKey(key, action, 65600, 0)) {
                    moved = true;
                    GameCanvas.moveDown(upgradeMenu);
                } else if (Screen.matchesKey(key, action, 4128, 16) && canAct) {
                    onSelect();
                } else if (Screen.matchesKey(key, action, 0, 68)) {
                    onBack();
                    GameCanvas.focusTo(gc.centerX(), upgradeTop + contentBottom >> 1, gc.centerX(), upgradeTop + contentBottom >> 1, 200);
                }
                if (moved) {
                    computeBars(GameCanvas.currentItem());
                    updateSoftkeys();
                }
                return;
            }
            default:
                break;
        }
    }

    /**
     * Acts on the selected entry of the current screen; menu rows are told apart by their text
     * ids.
     */
    private void onSelect() {
        GameCanvas parent = this.canvas;
        switch (screen) {
            case 6: {
                // Main menu: 14 asks to quit, 19 opens the all-items list, 20 the level menu, 21 a
                // new game (asking first when a save exists), 22 settings, 24 and 25 the help
                // screens, 26 the link menu.
                short selectedId = GameCanvas.selectedId(mainMenu);
                switch (selectedId) {
                    case 14:
                        openPopup((byte) 8);
                        break;
                    case 19:
                        // The item list and level menu fade the canvas and stop the focus before
                        // their leave phase begins.
                        parent.fadeOut(200);
                        GameCanvas.stopFocus();
                        requestScreen((byte) 14);
                        return;
                    case 20:
                        parent.fadeOut(200);
                        GameCanvas.stopFocus();
                        parent.setShownItem(GameCanvas.currentItem());
                        requestScreen((byte) 7);
                        return;
                    case 21:
                        if (GameCanvas.hasSaveGame()) {
                            openPopup((byte) 1);
                            return;
                        }
                        startNewGame();
                        return;
                    case 22:
                        requestScreen((byte) 8);
                        return;
                    case 24:
                        requestScreen((byte) 11);
                        return;
                    case 25:
                        requestScreen((byte) 10);
                        return;
                    case 26:
                        requestScreen((byte) 12);
                        return;
                    default:
                        break;
                }
                return;
            }
            case 7: {
                // Level menu: 27 owned items, 28 upgrades, 29 the map, 101 the shop. The list then
                // slides off one screen width to the left and the focus shrinks into the chosen
                // row.
                short selectedId = GameCanvas.selectedId(levelMenu);
                switch (selectedId) {
                    case 27:
                        requestScreen((byte) 19);
                        break;
                    case 28:
                        requestScreen((byte) 20);
                        break;
                    case 29:
                        requestScreen((byte) 21);
                        break;
                    case 101:
                        requestScreen((byte) 17);
                        break;
                    default:
                        break;
                }
                slideTo(textLeft - parent.getWidth(), menuTop);
                focusItemAt(levelMenu, textLeft, menuTop);
                return;
            }
            case 8: {
                short selectedId = GameCanvas.selectedId(settingsMenu);
                short selected = GameCanvas.selectedIndex(settingsMenu);
                // Each toggle flips the stored option and reads it back to set the tick, so the
                // box shows what was actually stored; settings are saved after any choice here.
                switch (selectedId) {
                    case 1:
                        requestScreen((byte) 9);
                        break;
                    case 60: {
                        Sound sound = parent.sound();
                        sound.setEnabled(!GameCanvas.isChecked(settingsMenu, selected));
                        GameCanvas.setChecked(settingsMenu, selected, sound.isEnabled());
                        break;
                    }
                    case 61:
                        GameCanvas.setVibration(!GameCanvas.isChecked(settingsMenu, selected));
                        GameCanvas.setChecked(settingsMenu, selected, GameCanvas.vibration());
                        break;
                    case 62:
                        GameCanvas.setShowTips(!GameCanvas.isChecked(settingsMenu, selected));
                        GameCanvas.setChecked(settingsMenu, selected, GameCanvas.showTips());
                        break;
                    case 63:
                        openPopup((byte) 5);
                        break;
                    case 143:
                        openPopup((byte) 2);
                        break;
                    default:
                        break;
                }
                parent.saveSettings();
                return;
            }
            // The all-items list plays the chosen item in level mode 2; map screen 15 also uses
            // mode 2, with the current item.
            case 14:
                parent.setShownItem(parent.itemIndex(GameCanvas.selectedId(itemMenu)));
                launchLevel(2, false);
                return;
            case 15:
                launchLevel(2, false);
                return;
            case 17: {
                short[] items = itemMenu;
                // Affordable when money covers the price or when the row is not an item; the buy
                // popup (9) or the too-little-money popup (7) follows.
                boolean affordable;
                if (items != null) {
                    int money = GameCanvas.money();
                    byte index;
                    if ((index = parent.itemIndex(GameCanvas.selectedId(items))) != -1 && money < parent.price(index)) {
                        affordable = false;
                    } else {
                        affordable = true;
                    }
                } else {
                    affordable = true;
                }
                if (affordable) {
                    openPopup((byte) 9);
                    return;
                }
                openPopup((byte) 7);
                return;
            }
            case 19: {
                // Owned list: the chosen item becomes current and is saved, then the level menu
                // opens.
                byte index = parent.itemIndex(GameCanvas.selectedId(itemMenu));
                parent.setShownItem(index);
                GameCanvas.setSelectedItem(index);
                parent.save();
                requestScreen((byte) 7);
                return;
            }
            case 20: {
                // Cost is the table entry for the category's current level times the item's cost
                // factor in fixed point, the same figure paint shows.
                short selected = GameCanvas.selectedIndex(upgradeMenu);
                byte item = GameCanvas.currentItem();
                byte level = GameCanvas.upgradeLevel(item, selected);
                int cost = FixedMath.mul(GameCanvas.upgradeCosts()[selected][level], parent.costFactor(item));
                if (GameCanvas.money() < cost) {
                    openPopup((byte) 7);
                    return;
                }
                openPopup((byte) 4);
                return;
            }
            case 21:
                // Map screen 21 plays the selected cell in mode 3.
                launchLevel(3, false);
                break;
            default:
                break;
        }
    }

    /**
     * Back from each screen: the main menu asks to quit; the level menu and item list slide out to
     * the main menu; settings return to it; screen 15 returns to the item list; shop, owned list,
     * upgrades and map return to the level menu. Effect 7 plays in every case.
     */
    private void onBack() {
        GameCanvas parent = this.canvas;
        parent.sound().playEffect(7);
        switch (screen) {
            case 6:
                openPopup((byte) 8);
                return;
            case 7:
            case 14:
                GameCanvas.stopFocus();
                slideTo(textLeft - parent.getWidth(), menuTop);
                requestScreen((byte) 6);
                return;
            case 8:
                requestScreen((byte) 6);
                return;
            case 15:
                requestScreen((byte) 14);
                return;
            case 17:
            case 19:
                requestScreen((byte) 7);
                return;
            case 20:
                requestScreen((byte) 7);
                return;
            case 21:
                requestScreen((byte) 7);
                break;
            default:
                break;
        }
    }

    /**
     * Fills statBars for one item. upgradeMenu is read when it exists, so the selected category
     * also matters outside the upgrade screen for nextLevel, though the next bar is only filled on
     * screen 20.
     */
    private void computeBars(int item) {
        GameCanvas parent = this.canvas;
        int rowCount = statBars.length;
        boolean withDelta = screen != 14;
        boolean withNext = false;
        int nextLevel = 0;
        if (upgradeMenu != null) {
            short selected = GameCanvas.selectedIndex(upgradeMenu);
            // nextLevel is the selected category's current level capped at its last name index; 4
            // names at level 4 caps to 3.
            if ((nextLevel = GameCanvas.upgradeLevel(item, selected)) > GameCanvas.upgradeNames()[selected].length - 1) {
                nextLevel = GameCanvas.upgradeNames()[selected].length - 1;
            }
        }
        // Per row: current is the item's base value scaled into the bar range; upgraded is that
        // value times upgradeDelta, skipped on screen 14; on screen 20 the selected row also gets
        // next, the base value times the bonus for nextLevel + 1.
        for (int i = 0; i < rowCount; i++) {
            int currentValue = 0;
            int upgradedValue = 0;
            int nextValue = 0;
            int delta = parent.upgradeDelta(i, item);
            int bonus = 0;
            if (screen == 20 && GameCanvas.selectedIndex(upgradeMenu) == i) {
                int level = nextLevel + 1;
                withNext = true;
                bonus = GameCanvas.upgradeBonus(i, level);
            }
            switch (i) {
                case 0: {
                    int speed = parent.speed(item, (byte) (parent.speedLevels(item) - 1));
                    currentValue = FixedMath.normalize(speedBarMin, speedBarMax, speed);
                    if (withDelta) {
                        upgradedValue = FixedMath.normalize(speedBarMin, speedBarMax, FixedMath.mul(speed, delta));
                    }
                    if (withNext) {
                        int boosted = FixedMath.mul(speed, bonus);
                        nextValue = FixedMath.normalize(speedBarMin, speedBarMax, boosted);
                    }
                    break;
                }
                case 1: {
                    int weight = parent.weight(item);
                    currentValue = FixedMath.normalize(weightBarMin, weightBarMax, weight);
                    if (withDelta) {
                        upgradedValue = FixedMath.normalize(weightBarMin, weightBarMax, FixedMath.mul(weight, delta));
                    }
                    if (withNext) {
                        int boosted = FixedMath.mul(weight, bonus);
                        nextValue = FixedMath.normalize(weightBarMin, weightBarMax, boosted);
                    }
                    break;
                }
                case 2: {
                    int battery = parent.battery(item);
                    currentValue = FixedMath.normalize(batteryBarMin, batteryBarMax, battery);
                    if (withDelta) {
                        upgradedValue = FixedMath.normalize(batteryBarMin, batteryBarMax, FixedMath.mul(battery, delta));
                    }
                    if (withNext) {
                        int boosted = FixedMath.mul(battery, bonus);
                        nextValue = FixedMath.normalize(batteryBarMin, batteryBarMax, boosted);
                    }
                    break;
                }
                // Row 3 has no base value; its bars are level / 4 through maxBoostLevel, so level
                // 2 fills half. Screen 14 shows a fixed 65536 / 4, a quarter bar.
                case 3:
                    currentValue = 0;
                    upgradedValue = FixedMath.div(screen == 14 ? 65536 : GameCanvas.upgradeLevel(item, 3) << 16, maxBoostLevel);
                    if (withNext) {
                        nextValue = FixedMath.div(nextLevel + 1 << 16, maxBoostLevel);
                    }
                    break;
                default:
                    break;
            }
            // withNext is cleared per row so only the selected category gets a next value.
            withNext = false;
            statBars[i][0] = currentValue;
            statBars[i][1] = upgradedValue;
            statBars[i][2] = nextValue;
        }
    }

    /**
     * Lays out a title into text slot 0, which drawStats draws, capped to the header's left half;
     * a title with an icon gets one pixel less.
     */
    private void setTitle(int textId) {
        GameCanvas parent = this.canvas;
        int titleWidth;
        if ((titleWidth = GameCanvas.textWidth(textId, 3)) > halfWidth - panelLeft) {
            titleWidth = halfWidth - panelLeft;
        }
        if (parent.titleHasIcon(textId)) {
            titleWidth--;
        }
        GameCanvas.layoutText(0, textId, 3, titleWidth);
    }

    /**
     * Builds itemMenu from the owned items with the current item selected; with nothing owned it
     * shows item 0 alone. Then sizes the list and updates bars and picture for the selection.
     */
    private void buildOwnedList() {
        GameCanvas parent = this.canvas;
        short selected = 0;
        byte itemCount;
        short[] slots;
        if ((itemCount = GameCanvas.ownedCount()) > 0) {
            slots = GameCanvas.newList(itemCount);
            for (byte i = 0; i != itemCount; i++) {
                byte index = GameCanvas.ownedItem(i);
                GameCanvas.addEntry(slots, parent.itemNameId(index));
                if (index == parent.currentItemIndex()) {
                    selected = i;
                }
            }
        } else {
            slots = GameCanvas.newList(1);
            GameCanvas.addEntry(slots, parent.itemNameId(0));
        }
        GameCanvas.select(slots, selected);
        fitList(slots);
        byte index = parent.itemIndex(GameCanvas.selectedId(slots));
        itemMenu = slots;
        computeBars(index);
        loadItemImage(index);
    }

    /**
     * Focus highlight around the selected row of a list drawn at (animX, animY), rows 11 pixels
     * apart: row 2 with animY 100 gives y 120 to 132, from 5 pixels left of the list to 6 past its
     * width. A null list collapses the focus to the screen centre.
     */
    private void focusItem(short[] slots) {
        GameCanvas parent = this.canvas;
        subTimer = 0;
        if (slots != null) {
            int listWidth = GameCanvas.listWidth(3, slots);
            int rowY = animY + GameCanvas.selectedIndex(slots) * 11;
            GameCanvas.focusTo(animX - 6 + 1, rowY - 2, animX + listWidth + 6, rowY + 10, 200);
            return;
        }
        GameCanvas.focusTo(parent.centerX(), parent.centerY(), parent.centerX(), parent.centerY(), 200);
    }

    /**
     * Shrinks the focus to the centre point of the selected row of a list at (cx, cy) over 400 ms;
     * used as a list enters or leaves.
     */
    private void focusItemAt(short[] slots, int cx, int cy) {
        GameCanvas parent = this.canvas;
        subTimer = 0;
        if (slots != null) {
            int listWidth = GameCanvas.listWidth(3, slots);
            int rowY = cy + GameCanvas.selectedIndex(slots) * 11;
            GameCanvas.focusTo(cx + (listWidth >> 1), rowY + 5, cx + (listWidth >> 1), rowY + 5, 400);
            return;
        }
        GameCanvas.focusTo(parent.centerX(), parent.centerY(), parent.centerX(), parent.centerY(), 400);
    }

    /**
     * Starts a 400 ms pan from the current camera point to the selected cell's map point; update
     * advances it each tick.
     */
    private static void startCameraPan() {
        int[] coordBuf = posBuf;
        Gfx.point(coordBuf, 236, selLine, selCell);
        camFromX = camX;
        camFromY = camY;
        camToX = coordBuf[0];
        camToY = coordBuf[1];
        camDur = 400;
        camT = 0;
    }

    /**
     * Starts a slide at the given point, moving the list there immediately.
     */
    private static void slideFrom(int fromX, int fromY, int toX, int toY, int duration) {
        animFromX = fromX;
        animFromY = fromY;
        animX = animFromX;
        animY = animFromY;
        animToX = toX;
        animToY = toY;
        animDur = duration;
        animElapsed = 0;
    }

    /**
     * Slides from wherever the list now is to a new point over 400 ms.
     */
    private static void slideTo(int toX, int toY) {
        animFromX = animX;
        animFromY = animY;
        animToX = toX;
        animToY = toY;
        animDur = 400;
        animElapsed = 0;
    }

    /**
     * Positions the list by timer, not by a clock of its own, so a slide must begin when timer is
     * zeroed; slideTo and slideFrom are called next to requestScreen or inside switchScreen, which
     * zero it. animElapsed copies timer so update can tell when the slide is over.
     */
    private void stepSlide() {
        int progress = FixedMath.progress(0, animDur, timer);
        animX = animFromX + FixedMath.mul(progress, animToX - animFromX);
        animY = animFromY + FixedMath.mul(progress, animToY - animFromY);
        animElapsed = timer;
    }

    /**
     * Lists every item not yet owned; an empty list sets noItems, which blocks moving and buying.
     * Otherwise the first row's price, picture and bars are shown.
     */
    private void buildShopList() {
        GameCanvas parent = this.canvas;
        int count = parent.itemCount();
        short[] items = GameCanvas.newList(count);
        for (byte i = 0; i != count; i++) {
            if (!GameCanvas.isOwned(i)) {
                GameCanvas.addEntry(items, parent.itemNameId(i));
            }
        }
        itemMenu = items;
        fitList(itemMenu);
        if (GameCanvas.listSize(items) == 0) {
            noItems = true;
        } else {
            byte index = parent.itemIndex(GameCanvas.selectedId(items));
            showPrice(index);
            loadItemImage(index);
            computeBars(index);
        }
        updateSoftkeys();
    }

    /**
     * Rewrites priceText as the fixed prefix from initTable plus the item's formatted price.
     */
    private void showPrice(byte item) {
        TextBuffer price = GameCanvas.obtainText();
        this.canvas.formatNumber(this.canvas.price(item), price);
        priceText.setLength(pricePrefixLength);
        priceText.append(price);
        GameCanvas.releaseText(price);
    }

    /**
     * Fills the prize, distance, goal and record buffers for one map cell; paint picks which to
     * show by cell type.
     */
    private void showCellInfo(byte line, byte cell) {
        GameCanvas parent = this.canvas;
        byte levelId = parent.cellLevel(line, cell);
        parent.formatNumber(parent.cellValue(line, cell), prizeText);
        byte cellType;
        if ((cellType = parent.cellType(line, cell)) == 0 || cellType == 2 || cellType == 1 || cellType == 6) {
            int distance = parent.levelDistance(levelId);
            // Distance is the level's distance times 296 in 16.16 fixed point, multiplied by the
            // lap count when laps are set.
            int value = FixedMath.mul(distance, 296);
            byte laps;
            if ((laps = parent.cellLaps(line, cell)) > 0) {
                value *= laps;
            }
            // value >> 16 is the whole part: 180224 (2.75 in fixed point) prints 2, then text 81,
            // then 49152 / 6554 = 7.
            parent.formatInt(value >> 16, false, distanceText);
            GameCanvas.appendId(distanceText, 81);
            // first decimal digit of the 16.16 fixed-point value
            parent.appendDecimal(distanceText, (value & 0xFFFF) / 6554);
            GameCanvas.appendString(distanceText, " ");
        }
        if (cellType == 4) {
            parent.formatNumber(parent.cellTime(line, cell), goalText);
        }
        if (cellType == 3) {
            // Type 3 goals are held in seconds and formatted from milliseconds.
            parent.formatTime(parent.cellTime(line, cell) * 1000, 1, goalText);
        }
        // Types 0 and 2 show the lap count, or text 78 when the cell has no laps.
        if (cellType == 0 || cellType == 2) {
            byte laps;
            if ((laps = parent.cellLaps(line, cell)) > 0) {
                parent.formatInt(laps, false, goalText);
            } else {
                goalText.setLength(0);
                GameCanvas.appendId(goalText, 78);
            }
        }
        int record;
        // No record (0 or less) shows text 78; type 4 records are plain numbers, the others times.
        if ((record = GameCanvas.levelRecord(levelId)) <= 0) {
            GameCanvas.setText(recordText, 78);
            return;
        }
        if (cellType == 4) {
            parent.formatNumber(GameCanvas.levelRecord(levelId), recordText);
            return;
        }
        parent.formatTime(record, 1, recordText);
    }

    /**
     * Visible rows come from the list band, less the shop's price row. When the selection would be
     * below the band, it is scrolled to become the last visible row: 44 / 11 gives 4 rows, and
     * selection 6 scrolls to 3.
     */
    private void fitList(short[] slots) {
        int rowHeight = GameCanvas.fontHeight(1);
        GameCanvas.setVisibleRows(slots, (listArrowY - listTop - (screen == 17 ? 11 : 0)) / rowHeight);
        if (GameCanvas.selectedIndex(slots) >= GameCanvas.visibleRows(slots)) {
            GameCanvas.setScroll(slots, (short) (GameCanvas.selectedIndex(slots) - (GameCanvas.visibleRows(slots) - 1)));
        }
    }

    /**
     * Switches TextStore to the highlighted language without storing it.
     */
    private void previewSelectedLanguage() {
        TextStore.setLanguage(GameCanvas.selectedIndex(languageMenu));
    }

    /**
     * Asks for another screen; the same screen is ignored. From -1 or the link screen it switches
     * at once; otherwise phase 2 starts and update calls switchScreen when the current screen's
     * leave condition holds.
     */
    private void requestScreen(byte target) {
        if (screen == target) {
            return;
        }
        timer = 0;
        nextScreen = target;
        if (screen != -1 && screen != 12) {
            phase = 2;
            return;
        }
        switchScreen();
    }

    /**
     * Phases 0 and 2 block input and softkeys.
     */
    private boolean inTransition() {
        return phase == 0 || phase == 2;
    }

    /**
     * Builds the settings list once with the sound and tips ticks taken from current state, then
     * grows the focus to the box paint draws for screen 8.
     */
    private void showSettings() {
        GameCanvas parent = this.canvas;
        if (settingsMenu == null) {
            short[] slots = GameCanvas.newList(5);
            GameCanvas.addCheckEntry(slots, 60, true, parent.sound().isEnabled());
            GameCanvas.addCheckEntry(slots, 62, true, GameCanvas.showTips());
            GameCanvas.addEntry(slots, 63);
            GameCanvas.addEntry(slots, 1);
            GameCanvas.addEntry(slots, 143);
            settingsMenu = slots;
        }
        int boxW = GameCanvas.listWidth(3, settingsMenu) + 12;
        int boxH = GameCanvas.listSize(settingsMenu) * GameCanvas.fontHeight(3) + 12 + GameCanvas.frameInset();
        int boxX = parent.getWidth() - boxW >> 1;
        int boxY = animY - GameCanvas.frameInset() - 6;
        GameCanvas.focusTo(boxX - 1, boxY - 1, boxX + boxW + 1, boxY + boxH + 1, 200);
    }

    /**
     * Installs nextScreen: records prevScreen, zeroes phase and timers, builds the screen's lists
     * and focus target, and refreshes softkeys. It runs from update at the end of a leave phase,
     * or directly from requestScreen and launchLevel.
     */
    private void switchScreen() {
        GameCanvas gc = this.canvas;
        prevScreen = screen;
        screen = nextScreen;
        phase = 0;
        timer = 0;
        subTimer = 0;
        switch (screen) {
            case 0:
            case 9: {
                // Language list and labels are built once, one entry per language index.
                if (languageMenu == null) {
                    int count = GameCanvas.languageCount();
                    short[] items = GameCanvas.newList(count);
                    TextBuffer[] labels = new TextBuffer[count];
                    for (int i = 0; i < count; i++) {
                        GameCanvas.addEntry(items, i);
                        labels[i] = TextStore.languageName(i, 0, null);
                    }
                    languageMenu = items;
                    languageLabels = labels;
                }
                short selected;
                // With no language stored yet (-1) the first entry is highlighted.
                if ((selected = (short) GameCanvas.language()) == -1) {
                    selected = 0;
                }
                GameCanvas.select(languageMenu, selected);
                // Same 80-pixel centred box as drawLanguageMenu, so the focus rectangle ends on
                // the frame it draws.
                int ph = GameCanvas.listSize(languageMenu) * GameCanvas.fontHeight(3) + 12 + GameCanvas.frameInset();
                int xp = gc.getWidth() - 80 >> 1;
                int yp = gc.getHeight() - ph >> 1;
                GameCanvas.focusTo(xp - 1, yp - 1, xp + 80 + 1, yp + ph + 1, 400);
                break;
            }
            case 1:
                GameCanvas.transition(0, 0, gc.getWidth(), gc.getHeight(), gc.centerX(), gc.centerY(),
                        gc.centerX(), gc.centerY(), 400);
                break;
            case 2:
                GameCanvas.resetFocus();
                // Loads image 140 for the screen-2 splash; update releases it as that screen
                // leaves.
                Gfx.load(gc.archive(), 140);
                GameCanvas.focusTo(0, 0, gc.getWidth(), gc.getHeight(), 400);
                break;
            case 3:
                GameCanvas.resetFocus();
                break;
            case 4:
                GameCanvas.resetFocus();
                break;
            case 5:
                GameCanvas.resetFocus();
                break;
            case 6: {
                int x = menuX;
                int y = menuY;
                short[] slots = GameCanvas.newList(8);
                GameCanvas.addEntry(slots, 19);
                // The level menu row (20) needs both a save and an owned item; row 26 only appears
                // when the link menu has a mode.
                if (GameCanvas.hasSaveGame() && GameCanvas.ownedCount() > 0) {
                    GameCanvas.addEntry(slots, 20);
                }
                GameCanvas.addEntry(slots, 21);
                GameCanvas.addEntry(slots, 22);
                GameCanvas.addEntry(slots, 25);
                GameCanvas.addEntry(slots, 24);
                LinkMenu links;
                if ((links = gc.linkMenu()).entries == null) {
                    links.load();
                }
                if (links.mode != 0) {
                    GameCanvas.addEntry(slots, 26);
                }
                GameCanvas.addEntry(slots, 14);
                mainMenu = slots;
                short focusId = 0;
                if (screen != 14 && screen != 17 && screen != 19 && screen != 18) {
                    // The highlighted row depends on the screen just left, e.g. back from settings
                    // highlights 22 and back from help 24 or 25.
                    switch (prevScreen) {
                        case 7:
                            if (GameCanvas.ownedCount() < 1) {
                                focusId = 19;
                                break;
                            }
                            if (GameCanvas.ownedCount() > 0) {
                                focusId = 20;
                            }
                            break;
                        case 8:
                            focusId = 22;
                            break;
                        case 9:
                            focusId = 1;
                            break;
                        case 10:
                            focusId = 25;
                            break;
                        case 11:
                            focusId = 24;
                            break;
                        case 12:
                            focusId = 26;
                            break;
                        case 14:
                            focusId = 19;
                            break;
                        case 17:
                            focusId = 101;
                            break;
                        case 19:
                            focusId = 27;
                            break;
                        case 20:
                            focusId = 28;
                            break;
                        case 21:
                            focusId = 29;
                            break;
                        default:
                            break;
                    }
                    if (nextScreen == 15 || nextScreen == 21) {
                        focusId = gc.lineName(GameCanvas.selectedIndex(mainMenu));
                    }
                    GameCanvas.selectById(mainMenu, focusId);
                }
                // Coming from the splashes, the item list or the level menu, the list rises from
                // the bottom edge over 1000 ms; otherwise it appears in place at the anchor.
                if (prevScreen != 4 && prevScreen != 2 && prevScreen != 3 && prevScreen != 14 && prevScreen != 7) {
                    animFromX = x;
                    animFromY = y;
                    animToX = x;
                    animToY = y;
                    animX = x;
                    animY = y;
                } else {
                    GameCanvas.resetFocus();
                    slideFrom(x, gc.getHeight(), x, y, 1000);
                }
                focusItemAt(mainMenu, x, y);
                break;
            }
            case 7: {
                gc.setShownItem(GameCanvas.currentItem());
                short[] slots;
                // The level menu list is cleared and refilled; the shop row (101) is left out once
                // every item is owned.
                if (levelMenu == null) {
                    slots = GameCanvas.newList(4);
                } else {
                    GameCanvas.clearList(slots = levelMenu);
                }
                GameCanvas.addEntry(slots, 29);
                GameCanvas.addEntry(slots, 27);
                if (GameCanvas.ownedCount() != gc.itemCount()) {
                    GameCanvas.addEntry(slots, 101);
                }
                GameCanvas.addEntry(slots, 28);
                levelMenu = slots;
                int current = gc.currentItemIndex();
                refreshMoney();
                loadItemImage(current);
                messageIcon.play(207, true, false);
                // The list slides in from one screen width to the left over 400 ms.
                slideFrom(textLeft - gc.getWidth(), menuTop, textLeft, menuTop, 400);
                if (prevScreen == 6) {
                    GameCanvas.resetFocus();
                }
                focusItemAt(levelMenu, textLeft, menuTop);
                setTitle(95);
                int messageWidth = textRight - messageIndent;
                // Only messageState 0 lays out new message text here; the pages below follow
                // whatever text is laid out.
                switch (messageState) {
                    case 0:
                        gc.setMessage(228, messageWidth);
                        break;
                    default:
                        break;
                }
                tapCount = 0;
                // Pages: text rows that fit the message panel, and tapMax rounded up, so 9 lines
                // at 4 rows give 3 pages.
                pageRows = (contentBottom - messageTop - 2) / GameCanvas.fontHeight(1);
                tapMax = GameCanvas.textLines() / pageRows;
                if (GameCanvas.textLines() % pageRows != 0) {
                    tapMax++;
                }
                break;
            }
            case 8:
                showSettings();
                break;
            case 10:
                // Help screens open a scrolling text area 10 pixels smaller than the canvas above
                // the bottom 14 pixels, with the focus matching it.
                gc.openHelp(25, 31, gc.getWidth() - 10, gc.getHeight() - 14 - 10);
                GameCanvas.focusTo(4, 4, gc.getWidth() - 5 + 1, gc.getHeight() - 14 - 5 + 1, 400);
                break;
            case 11:
                gc.openHelp(24, 30, gc.getWidth() - 10, gc.getHeight() - 14 - 10);
                GameCanvas.focusTo(4, 4, gc.getWidth() - 5 + 1, gc.getHeight() - 14 - 5 + 1, 400);
                break;
            case 12: {
                gc.setLinkMode(true);
                gc.prepareLinks();
                LinkMenu links;
                if ((links = gc.linkMenu()).entries == null) {
                    links.load();
                }
                // Labels are fetched in the current language on every entry; header and footer are
                // wrapped to the link menu width less 10.
                for (int i = 0; i < links.labels.length; i++) {
                    links.labels[i] = TextStore.text(links.labelIds[i], null);
                }
                links.selected = 0;
                links.active = true;
                links.state = 0;
                links.select(0);
                TextStore.loadIcon(links.icons[0]);
                links.headerLines = TextStore.wrap(links.labels[0], null, links.width - 10, (short) 124);
                links.footerLines = TextStore.wrap(links.labels[4], null, links.width - 10, (short) 124);
                // The link screen opens without an enter phase.
                showContent();
                break;
            }
            case 14:
            case 19: {
                // Screen 14 lists every item, owned or not; screen 19 lists only owned ones.
                if (screen == 14) {
                    int count = gc.itemCount();
                    short[] items = GameCanvas.newList(count);
                    for (byte i = 0; i != count; i++) {
                        GameCanvas.addEntry(items, gc.itemNameId(i));
                    }
                    itemMenu = items;
                    fitList(itemMenu);
                    byte index = gc.itemIndex(GameCanvas.selectedId(items));
                    showPrice(index);
                    loadItemImage(index);
                    computeBars(index);
                } else {
                    buildOwnedList();
                }
                if (prevScreen == 6) {
                    GameCanvas.resetFocus();
                }
                GameCanvas.focusTo(gc.centerX(), listPanelTop + listBottom >> 1, gc.centerX(), listPanelTop + listBottom >> 1, 400);
                setTitle(98);
                break;
            }
            case 15:
            case 21:
            case 22:
            case 23: {
                // Map entry: owned list, bars, money and picture for the current item, then a
                // starting cell, neighbours and camera pan.
                buildOwnedList();
                int current = gc.currentItemIndex();
                computeBars(current);
                refreshMoney();
                loadItemImage(current);
                GameCanvas.focusTo(gc.centerX(), contentTop + contentBottom >> 1, gc.centerX(), contentTop + contentBottom >> 1, 400);
                byte lines = gc.lineCount();
                // Starts on an unlocked, undone cell. break ends only the cell loop, so the last
                // line holding such a cell decides, at its first such cell; if none qualifies,
                // selLine and selCell keep their earlier values.
                for (byte line = 0; line < lines; line++) {
                    byte cells = gc.cellCount(line);
                    for (byte cell = 0; cell < cells; cell++) {
                        if (!isCellLocked(line, cell) && !GameCanvas.isCellDone(line, cell)) {
                            selLine = line;
                            selCell = cell;
                            break;
                        }
                    }
                }
                if (screen == 15) {
                    selLine = 0;
                    selCell = 0;
                }
                showCellInfo(selLine, selCell);
                computeNearest();
                startCameraPan();
                setTitle(96);
                cellCursor.play(237, true, true);
                finalOpened = false;
                lineOpened = false;
                // Entry variant 23 marks the last cell for blinking; variant 22 marks the line's
                // cells and queues a line-specific message. Both continue as screen 21.
                if (screen == 23) {
                    screen = 21;
                    finalOpened = true;
                }
                if (screen == 22) {
                    lineOpened = true;
                    messageIcon.play(207, true, false);
                    screen = 21;
                    int messageWidth = textRight - messageIndent;
                    switch (selLine) {
                        case 1:
                            messageState = 1;
                            gc.setMessage(219, messageWidth);
                            break;
                        case 2:
                            messageState = 2;
                            gc.setMessage(220, messageWidth);
                            break;
                        case 3:
                            if (gc.hasFinished(3)) {
                                messageState = 1;
                                gc.setMessage(218, messageWidth);
                                break;
                            }
                            messageState = 3;
                            gc.setMessage(221, messageWidth);
                            break;
                        default:
                            break;
                    }
                    tapCount = 0;
                    pageRows = (contentBottom - messageTop - 2) / GameCanvas.fontHeight(1);
                    // Here tapMax is the count of whole pages plus one.
                    tapMax = GameCanvas.textLines() / pageRows + 1;
                }
                break;
            }
            case 17:
                buildShopList();
                GameCanvas.focusTo(gc.centerX(), listPanelTop + listBottom >> 1, gc.centerX(), listPanelTop + listBottom >> 1, 400);
                setTitle(100);
                break;
            case 20: {
                // Upgrade categories are listed once from the stat names.
                if (upgradeMenu == null) {
                    short[] names = GameCanvas.statNames();
                    int length = names.length;
                    short[] slots = GameCanvas.newList(length);
                    for (int i = 0; i != length; i++) {
                        GameCanvas.addEntry(slots, names[i]);
                    }
                    upgradeMenu = slots;
                }
                computeBars(gc.currentItemIndex());
                updateSoftkeys();
                setTitle(94);
                GameCanvas.focusTo(gc.centerX(), upgradeTop + contentBottom >> 1, gc.centerX(), upgradeTop + contentBottom >> 1, 200);
                break;
            }
            default:
                break;
        }
        updateSoftkeys();
    }

    private void showContent() {
        phase = 1;
        timer = 0;
        subTimer = 0;
    }

    private boolean popupOpen() {
        return popupState != -1;
    }

    /**
     * Lays out the popup text into text slot 1 (kinds 4 and 9 share text 178), sizes a panel 12
     * pixels wider than the text and lines × line height - spacing + 12 tall, centres it and grows
     * the focus to it; update shows the text once that settles. 3 lines of 14 pixels with spacing
     * 2 give 52.
     */
    private void openPopup(byte kind) {
        GameCanvas parent = this.canvas;
        int textId = 0;
        switch (kind) {
            case 0:
                textId = 35;
                break;
            case 1:
                textId = 37;
                break;
            case 2:
                textId = 144;
                break;
            case 3:
                textId = 85;
                break;
            case 4:
                textId = 178;
                break;
            case 5:
                textId = 64;
                break;
            case 6:
                textId = 248;
                break;
            case 7:
                textId = 249;
                break;
            case 8:
                textId = 36;
                break;
            case 9:
                textId = 178;
                break;
            default:
                break;
        }
        GameCanvas.layoutText(1, textId, 0, popupTextWidth);
        this.popupKind = kind;
        int width = parent.getWidth();
        int spacing = GameCanvas.lineSpacing(0);
        int lineHeight = GameCanvas.fontHeight(0);
        panelW = this.popupTextWidth + 12;
        panelX = width - panelW >> 1;
        panelH = GameCanvas.popupLines(1) * lineHeight - spacing + 12;
        panelY = parent.getHeight() - panelH >> 1;
        GameCanvas.focusTo(panelX, panelY, panelX + panelW, panelY + panelH, 200);
        panelTimer = 0;
        popupState = 0;
        updateSoftkeys();
    }

    /**
     * Chooses softkey codes and canAct from popup, message and screen: a popup gets 128 and 256,
     * with no second key for kind 7; a message only the advance key; each screen its select and
     * back pair. Select is withdrawn on a locked map cell, a refused or empty shop, and a maxed
     * upgrade category.
     */
    private void updateSoftkeys() {
        int mk = 0;
        int r = 0;
        canAct = false;
        if (popupOpen()) {
            mk = 128;
            r = 256;
            if (popupKind == 7) {
                r = 0;
            }
        } else if (messageActive()) {
            mk = 8;
        } else {
            switch (screen) {
                case 0:
                    mk = 16;
                    r = 0;
                    break;
                case 6:
                    mk = 16;
                    r = 64;
                    break;
                case 7:
                case 8:
                case 9:
                case 12:
                case 14:
                case 19:
                    mk = 16;
                    r = 4;
                    canAct = true;
                    break;
                case 10:
                case 11:
                    r = 4;
                    break;
                case 15:
                case 21:
                    mk = 16;
                    r = 4;
                    canAct = true;
                    if (isCellLocked(selLine, selCell)) {
                        mk = 0;
                        canAct = false;
                    }
                    break;
                case 17:
                    r = 4;
                    if (canSelect(itemMenu) && !noItems) {
                        mk = 16;
                        canAct = true;
                    }
                    break;
                case 20:
                    if (upgradesLeft() > 0) {
                        mk = 16;
                        r = 4;
                        canAct = true;
                        break;
                    }
                    r = 4;
                    canAct = false;
                    break;
                default:
                    break;
            }
        }
        GameCanvas.setSoftkeys(r, mk);
    }

    /**
     * Keeps one item picture resident: -1 looks the selected itemMenu row up by name id. A
     * different item releases the previous resource, loads the new one and records its sprite for
     * drawBackground.
     */
    private void loadItemImage(int itemIndex) {
        GameCanvas gc = this.canvas;
        int index = 0;
        if (itemIndex == -1) {
            for (int i = 0; i < gc.itemSlots(); i++) {
                if (gc.itemNameId(i) == GameCanvas.selectedId(itemMenu)) {
                    index = i;
                    break;
                }
            }
        } else {
            index = itemIndex;
        }
        if (index != lastIndex) {
            if (lastIndex != -1) {
                Gfx.release(gc.itemResource(lastIndex));
            }
            // retry loading up to eight times
            for (int i = 0; i < 8 && !Gfx.load(gc.archive(), gc.itemResource(index)); i++) {}
            lastIcon = gc.itemSprite(index);
            lastIndex = index;
        }
    }

    /**
     * Sets up a level from a mode: resume uses the last played cell; otherwise mode 0 takes cell 0
     * of the last line with item 0, mode 2 the cell of the current item's line, and mode 3 the
     * selected map cell. Laps and level id are passed on with it.
     */
    private void launchLevel(int mode, boolean resume) {
        GameCanvas gc = this.canvas;
        int line = 0;
        int cell = 0;
        byte levelId = -1;
        if (resume) {
            line = gc.lastLine();
            cell = gc.lastCell();
            levelId = gc.cellLevel(line, cell);
        } else {
            switch (mode) {
                case 0:
                    line = gc.lineTotal() - 1;
                    cell = 0;
                    levelId = gc.cellLevel(line, 0);
                    gc.setShownItem(0);
                    break;
                case 2:
                    line = gc.lineOfItem(gc.currentItemIndex());
                    cell = gc.cellOfLine(line);
                    levelId = gc.cellLevel(line, cell);
                    break;
                case 3:
                    line = selLine;
                    cell = selCell;
                    levelId = gc.cellLevel(line, cell);
                    break;
                default:
                    break;
            }
        }
        byte laps = gc.cellLaps(line, cell);
        gc.setupLevel(mode, line, cell);
        gc.setLaps(laps);
        gc.setLevelId(levelId);
        // Moving to 26 starts the canvas exit and a leave phase, so the current screen's phase-2
        // condition decides when the level starts; from screen -1 it switches at once.
        if (screen != 26) {
            nextScreen = 26;
            if (screen != -1) {
                GameCanvas.beginExit();
                phase = 2;
                return;
            }
            switchScreen();
        }
    }

    /**
     * Resets progress and stats, gives and selects item 0, saves, and heads for the level menu.
     * messageState is set after requestScreen, which works because callers are on the main menu,
     * so the switch is deferred and switchScreen then queues the opening message.
     */
    private void startNewGame() {
        GameCanvas parent = this.canvas;
        parent.resetProgress();
        GameCanvas.resetStats();
        parent.addItem((byte) 0);
        GameCanvas.setSelectedItem((byte) 0);
        parent.setShownItem(0);
        parent.save();
        noItems = false;
        GameCanvas.stopFocus();
        requestScreen((byte) 7);
        messageState = 0;
    }

    /**
     * Levels left in the selected category for the current item: 4 names at level 3 leave 1.
     */
    private int upgradesLeft() {
        byte page = GameCanvas.currentItem();
        short selected = GameCanvas.selectedIndex(upgradeMenu);
        byte level = GameCanvas.upgradeLevel(page, selected);
        return GameCanvas.upgradeNames()[selected].length - level;
    }

    /**
     * Language box: on screen 9 it dims the HUD below, on screen 0 it clears to colour 0. The
     * 80-pixel box is centred and only drawn once the screen is shown.
     */
    private void drawLanguageMenu(Graphics graphics) {
        GameCanvas parent = this.canvas;
        if (screen == 9) {
            parent.dimScreen(graphics, true);
        } else {
            Gfx.setColor(graphics, 0);
            graphics.fillRect(0, 0, parent.getWidth(), parent.getHeight());
        }
        if (phase == 1) {
            int ph = languageLabels.length * GameCanvas.fontHeight(3) + 12 + GameCanvas.frameInset();
            int xp = parent.getWidth() - 80 >> 1;
            int yp = parent.getHeight() - ph >> 1;
            parent.drawFrame(graphics, 1, xp, yp, 80, ph);
            parent.drawLanguages(graphics, xp + 6, yp + GameCanvas.frameInset() + 6, languageMenu, languageLabels);
        }
    }
}
