/*
 * Drives whole races on the emulated phone: helpers reach the map and can mark cells done, race
 * holds a gear until the race screen goes, and each test checks what the end left in GameCanvas
 * and which menu came back.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;

// Races started from the map, the quick race list and the settings, and what their end records.
public class RaceTest {
    private Phone phone;

    @After
    public void stop() {
        phone.stop();
    }

    private Phone toMap() {
        phone = Phone.start().toMenu(false).newGame();
        return phone.choose("levelMenu", 29);
    }

    // drives at the given speed level until the race ends and the menu is back
    private Phone race(int gear) {
        assertTrue(phone.current() instanceof RaceScreen);
        for (int i = 0; i < gear; i++) {
            phone.press(Phone.UP);
        }
        // At most 300 s of game time, then 3000 ms more to cover the 2000 ms wait before the menu
        // returns.
        for (int t = 0; t < 300 && phone.current() instanceof RaceScreen; t++) {
            phone.run(1000);
        }
        return phone.run(3000);
    }

    @Test
    public void careerRaceRecordsMarksPaysAndOpensTheNextCell() {
        toMap().press(Phone.FIRE);
        race(2);
        assertEquals(21, phone.screen());
        assertTrue(GameCanvas.isCellDone(0, 0));
        assertTrue(GameCanvas.levelRecord(0) > 0);
        // Money starts at 0 in a new game, so this is exactly the cell's prize.
        assertEquals(1000, GameCanvas.money());
        assertEquals(1, phone.value("selCell"));
        assertTrue(((Boolean) Phone.field(phone.current(), "canAct")).booleanValue());
        assertTrue(GameCanvas.hasPlayedBefore());
    }

    @Test
    public void lateTimeTrialAndBackLeaveWithoutResult() {
        // Cell 1, with its 0:40.0 goal, is raced at the lowest gear and finishes late, so nothing
        // is marked, recorded or paid.
        toMap().press(Phone.RIGHT, Phone.STAR, Phone.POUND, Phone.DIGIT0, Phone.FIRE);
        race(0);
        assertEquals(21, phone.screen());
        assertFalse(GameCanvas.isCellDone(0, 1));
        assertEquals(0, GameCanvas.levelRecord(1));
        // Leaving a race with back also returns to the map and pays nothing.
        phone.press(Phone.FIRE).press(Phone.RIGHT_SOFT).run(3000);
        assertEquals(21, phone.screen());
        assertEquals(0, GameCanvas.money());
    }

    @Test
    public void quickRaceAndTutorialEndInTheirMenus() {
        // The quick race list records a best time but marks no cell and pays nothing; the tutorial
        // from the settings ends in the main menu.
        phone = Phone.start().toMenu(false).choose("mainMenu", 19).choose("itemMenu", 105);
        race(3);
        assertEquals(14, phone.screen());
        assertTrue(GameCanvas.levelRecord(0) > 0);
        assertFalse(GameCanvas.isCellDone(1, 3));
        assertEquals(0, GameCanvas.money());
        phone.press(Phone.RIGHT_SOFT).choose("mainMenu", 22).choose("settingsMenu", 63).press(Phone.LEFT_SOFT);
        race(2);
        assertEquals(6, phone.screen());
    }

    // the map again, with the given cells of the first line done, and the first cell left started
    private Phone startWith(int... done) {
        toMap();
        for (int i = 0; i < done.length; i++) {
            // Marked directly on the canvas, then the map is left and reopened so that it shows
            // them.
            phone.canvas.setCellDone(0, done[i]);
        }
        return phone.press(Phone.RIGHT_SOFT).choose("levelMenu", 29).press(Phone.FIRE);
    }

    @Test
    public void winningTheLastCellBeforeTheFinalMakesTheFinalBlink() {
        // With cells 1 and 2 done, winning cell 0 opens the final, which is then selected.
        startWith(1, 2);
        race(2);
        assertEquals(21, phone.screen());
        assertTrue(((Boolean) Phone.field(phone.current(), "finalOpened")).booleanValue());
        assertEquals(3, phone.value("selCell"));
    }

    @Test
    public void aRaceOfTwoLapsEndsOnlyAfterBoth() {
        startWith(0, 1, 2).press(Phone.UP, Phone.UP);
        int lap = ((SplinePath) Phone.field(phone.current(), "path")).getTotalLength();
        // Past 1.1 laps the result must still be 0, so one lap alone did not end the race.
        while (phone.value("travelled") < lap + lap / 10) {
            phone.run(50);
        }
        assertEquals(0, phone.value("result"));
        race(0);
        assertTrue(GameCanvas.isCellDone(0, 3));
    }

    @Test
    public void aPauseDoesNotCountInTheRace() throws InterruptedException {
        // From here time advances by the canvas's own timer, not by run.
        startWith().press(Phone.UP).run(3000);
        phone.canvas.hideNotify();
        Thread.sleep(100);
        int time = phone.value("time");
        Thread.sleep(2000);
        phone.canvas.showNotify();
        Thread.sleep(300);
        int raced = phone.value("time") - time;
        // About 2400 ms pass by the clock but less than 1000 ms count, so the 2000 ms pause is
        // left out.
        assertTrue(raced > 0 && raced < 1000);
    }

    @Test
    public void winningAFinalOpensTheNextLineWithItsMessage() {
        startWith(0, 1, 2);
        assertTrue(phone.canvas.isLineOpen(1));
        race(2);
        assertTrue(phone.canvas.hasFinished(0));
        assertFalse(phone.canvas.isLineOpen(1));
        assertEquals(1, phone.canvas.progressStage());
        assertEquals(21, phone.screen());
        assertEquals(1, phone.value("selLine"));
        assertEquals(1, phone.value("messageState"));
        assertFalse(((Boolean) Phone.field(phone.current(), "finalOpened")).booleanValue());
        TextBuffer message = ((TextBuffer[]) Phone.field(phone.canvas, "slotText"))[1];
        assertEquals("Well done!", message.toString().substring(0, 10));
    }
}
