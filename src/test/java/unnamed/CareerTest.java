/*
 * Plays the career through the real screens on the emulated phone: each test starts a fresh phone,
 * reaches the hub or map by menu choices and key presses, and checks screen numbers, list
 * selections and GameCanvas state. stop destroys the MIDlet after every test.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;

// New game, the hub, map, garage, shop, upgrades and cheats, through the real screens.
public class CareerTest {
    private Phone phone;

    @After
    public void stop() {
        phone.stop();
    }

    private Phone newGame(Phone started) {
        phone = started.toMenu(false).newGame();
        return phone;
    }

    /**
     * Star, pound and a digit, each press followed by 1500 ms of game time.
     */
    private Phone cheat(int n) {
        return phone.press(Phone.STAR, Phone.POUND, Phone.DIGIT0 + n);
    }

    @Test
    public void newGameOwnsTheFirstVehicleAndPagesItsHint() {
        phone = Phone.start().toMenu(false).choose("mainMenu", 21);
        assertEquals(7, phone.screen());
        assertEquals(1, GameCanvas.ownedCount());
        assertEquals(0, GameCanvas.ownedItem(0));
        // 0 while the hint is up, -1 once it has been paged through.
        assertEquals(0, phone.value("messageState"));
        phone.skipHint();
        assertEquals(-1, phone.value("messageState"));
        short[] hub = phone.list("levelMenu");
        assertEquals(4, GameCanvas.listSize(hub));
        // Back to the main menu and New game again over the existing game raises popup 1; left
        // soft then leads to the hub.
        phone.press(Phone.RIGHT_SOFT).choose("mainMenu", 21);
        assertEquals(1, phone.value("popupKind"));
        phone.press(Phone.LEFT_SOFT);
        assertEquals(7, phone.screen());
    }

    @Test
    public void mapMovesBetweenCellsAndLockedCellsCannotStart() {
        newGame(Phone.start()).choose("levelMenu", 29);
        assertEquals(21, phone.screen());
        assertEquals(0, phone.value("selLine"));
        assertEquals(0, phone.value("selCell"));
        assertTrue(((Boolean) Phone.field(phone.current(), "canAct")).booleanValue());
        phone.press(Phone.RIGHT);
        assertEquals(1, phone.value("selCell"));
        // Cell 1's prize and goal time as the map formats them.
        assertEquals("1,500", Phone.field(phone.current(), "prizeText").toString());
        assertEquals("0:40.0", Phone.field(phone.current(), "goalText").toString());
        phone.press(Phone.RIGHT, Phone.RIGHT);
        assertEquals(3, phone.value("selCell"));
        assertFalse(((Boolean) Phone.field(phone.current(), "canAct")).booleanValue());
        phone.press(Phone.FIRE);
        assertEquals(21, phone.screen());
        // Back to cell 0; the race screen is there once 1000 ms of game time have run.
        phone.press(Phone.LEFT, Phone.LEFT, Phone.LEFT, Phone.FIRE).run(1000);
        assertTrue(phone.current() instanceof RaceScreen);
    }

    private boolean canAct() {
        return ((Boolean) Phone.field(phone.current(), "canAct")).booleanValue();
    }

    @Test
    public void shopGarageAndUpgradesSpendMoneyThatIsThereAndAreKept() {
        // Fresh record-store files, so the restart at the end reads what was saved; with no money
        // the garage answers fire with popup 7.
        newGame(Phone.startKeeping(true)).choose("levelMenu", 28).press(Phone.FIRE);
        assertEquals(7, phone.value("popupKind"));
        phone.press(Phone.LEFT_SOFT, Phone.RIGHT_SOFT).choose("levelMenu", 101);
        assertEquals(17, phone.screen());
        assertEquals(105, GameCanvas.selectedId(phone.list("itemMenu")));
        phone.press(Phone.FIRE);
        assertEquals(7, phone.value("popupKind"));
        phone.press(Phone.LEFT_SOFT, Phone.DOWN);
        assertFalse(canAct());
        // After the money cheat, buying the vehicle gives popup 9 and costs 5000.
        cheat(1).press(Phone.UP, Phone.FIRE);
        assertEquals(9, phone.value("popupKind"));
        phone.press(Phone.LEFT_SOFT);
        assertTrue(GameCanvas.isOwned(1));
        assertEquals(1000000 - 5000, GameCanvas.money());
        assertEquals(2, GameCanvas.listSize(phone.list("itemMenu")));
        phone.press(Phone.RIGHT_SOFT).choose("levelMenu", 28);
        assertEquals(20, phone.screen());
        // Each fire and confirm raises upgrade 0 of vehicle 1 by a level; after the fourth the
        // entry can no longer act.
        for (int level = 1; level <= 4; level++) {
            phone.press(Phone.FIRE, Phone.LEFT_SOFT);
            assertEquals(level, GameCanvas.upgradeLevel(1, 0));
        }
        assertFalse(canAct());
        phone.press(Phone.RIGHT, Phone.RIGHT, Phone.LEFT, Phone.FIRE, Phone.LEFT_SOFT);
        assertEquals(1, GameCanvas.upgradeLevel(1, 1));
        // The four levels cost 1250 + 3125 + 6250 + 11250 = 21875 and the other upgrade 1000,
        // leaving 972125.
        assertEquals(995000 - 1250 - 3125 - 6250 - 11250 - 1000, GameCanvas.money());
        phone.press(Phone.RIGHT_SOFT).choose("levelMenu", 27).choose("itemMenu", 104);
        assertEquals(0, GameCanvas.currentItem());
        int money = GameCanvas.money();
        // Restart from the same files without deleting them: money, ownership, upgrade levels and
        // the current vehicle come back.
        phone.stop();
        phone = Phone.startKeeping(false);
        assertEquals(money, GameCanvas.money());
        assertTrue(GameCanvas.isOwned(1));
        assertEquals(4, GameCanvas.upgradeLevel(1, 0));
        assertEquals(1, GameCanvas.upgradeLevel(1, 1));
        assertEquals(0, GameCanvas.currentItem());
    }

    @Test
    public void cheatsAddMoneyOnceAndUnlockCellsAndVehicles() {
        newGame(Phone.start());
        cheat(1).run(2000);
        assertEquals(1000000, GameCanvas.money());
        phone.choose("levelMenu", 29).press(Phone.RIGHT, Phone.RIGHT, Phone.RIGHT);
        assertFalse(canAct());
        // Cheat 0 makes the locked cell 3 actable.
        cheat(0);
        assertTrue(canAct());
        phone.press(Phone.RIGHT_SOFT).choose("levelMenu", 101).press(Phone.DOWN, Phone.DOWN);
        assertEquals(107, GameCanvas.selectedId(phone.list("itemMenu")));
        assertTrue(canAct());
    }

    @Test
    public void everyCellOfTheMapIsReachedWithTheArrows() throws Exception {
        newGame(Phone.start()).choose("levelMenu", 29);
        java.lang.reflect.Method nearest = GameScreen.class.getDeclaredMethod("computeNearest");
        nearest.setAccessible(true);
        boolean[] reached = new boolean[16];
        reached[0] = true;
        // Sixteen rounds are enough: a round that adds no cell leaves the set unchanged from then
        // on, and 16 cells need at most 15 rounds that add one.
        for (int round = 0; round < 16; round++) {
            for (int from = 0; from < 16; from++) {
                // RIGHT to UP are -4 to -1, so all four arrows are tried from every reached cell.
                for (int key = Phone.RIGHT; key <= Phone.UP && reached[from]; key++) {
                    Phone.set(phone.current(), "selLine", (byte) (from / 4));
                    Phone.set(phone.current(), "selCell", (byte) (from % 4));
                    // The selection is forced by reflection, so computeNearest is called for it
                    // before the key is pressed.
                    nearest.invoke(phone.current());
                    phone.canvas.keyPressed(key);
                    // Index line * 4 + cell, four cells per line.
                    reached[phone.value("selLine") * 4 + phone.value("selCell")] = true;
                }
            }
        }
        for (int cell = 0; cell < 16; cell++) {
            assertTrue("cell " + cell, reached[cell]);
        }
    }
}
