/*
 * JUnit tests drive a simulated Phone through start-up: each test starts it, advances time with
 * run, sends keys with press, picks menu entries with choose, and checks screen ids, named fields
 * and static GameCanvas state. The phone field is shared with the @After method, which stops
 * whatever phone the test left running.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;
import org.microemu.MIDletBridge;

// Start, language, sound prompt, intro, tutorial offer, exit and what a restart keeps.
public class StartTest {
    private Phone phone;

    @After
    public void stop() {
        phone.stop();
    }

    @Test
    public void loadsThenAsksForTheLanguage() {
        phone = Phone.start();
        assertEquals(99, phone.screen());
        // Two seconds of loading take the screen from 99 to 0 with loadProgress at 100.
        phone.run(2000);
        assertEquals(0, phone.screen());
        assertEquals(100, phone.value("loadProgress"));
    }

    @Test
    public void languageIsPreviewedKeptAndRestoredFromSettings() {
        // DOWN only previews the second language: the text for id 1 already reads German before
        // anything is confirmed.
        phone = Phone.start().run(2000).press(Phone.DOWN);
        assertEquals("Sprache", TextStore.text(1, null).toString());
        // UP then DOWN returns to the same entry, so LEFT_SOFT keeps language 1.
        phone.press(Phone.UP, Phone.DOWN, Phone.LEFT_SOFT);
        assertEquals(1, GameCanvas.language());
        assertEquals(1, phone.screen());
        phone.press(Phone.RIGHT_SOFT).run(10000).choose("mainMenu", 22).choose("settingsMenu", 1);
        assertEquals(9, phone.screen());
        // UP previews English again, but RIGHT_SOFT backs out and restores the kept German while
        // going to screen 8.
        phone.press(Phone.UP);
        assertEquals("Language", TextStore.text(1, null).toString());
        phone.press(Phone.RIGHT_SOFT);
        assertEquals("Sprache", TextStore.text(1, null).toString());
        assertEquals(8, phone.screen());
    }

    @Test
    public void soundPromptThenLogosAndIntroOnTimers() {
        phone = Phone.start().run(2000).press(Phone.LEFT_SOFT);
        assertEquals(0, phone.value("popupKind"));
        phone.press(Phone.RIGHT_SOFT);
        assertFalse(phone.canvas.sound().isEnabled());
        assertEquals(2, phone.screen());
        // Each three-second step advances one timed screen: 2, then 3, then 4, then 6.
        phone.run(3000);
        assertEquals(3, phone.screen());
        phone.run(3000);
        assertEquals(4, phone.screen());
        phone.run(3000);
        assertEquals(6, phone.screen());
        // Sound was declined at the prompt, so settings entry 0 shows unchecked.
        assertFalse(GameCanvas.isChecked(phone.choose("mainMenu", 22).list("settingsMenu"), 0));
    }

    @Test
    public void exitAsksThenEndsTheMidlet() throws InterruptedException {
        // RIGHT_SOFT on the menu opens popup kind 8; a second RIGHT_SOFT dismisses it back to
        // screen 6.
        phone = Phone.start().toMenu(false).press(Phone.RIGHT_SOFT);
        assertEquals(8, phone.value("popupKind"));
        phone.press(Phone.RIGHT_SOFT);
        assertEquals(6, phone.screen());
        phone.choose("mainMenu", 14).press(Phone.LEFT_SOFT);
        assertFalse(GameCanvas.isRunning(phone.canvas));
        // The pause gives the MIDlet time to end before comparing it with the bridge's current
        // MIDlet.
        Thread.sleep(300);
        assertNotSame(GameCanvas.getMidlet(phone.canvas), MIDletBridge.getCurrentMIDlet());
    }

    @Test
    public void restartKeepsSettingsThenOffersTheTutorial() {
        phone = Phone.startKeeping(true).run(2000).press(Phone.DOWN, Phone.LEFT_SOFT, Phone.LEFT_SOFT).run(10000);
        phone.choose("mainMenu", 22).choose("settingsMenu", 62).stop();
        phone = Phone.startKeeping(false).run(2000);
        // Screen 1 appears without any language key, so the earlier choice of German was kept.
        assertEquals(1, phone.screen());
        // the sound prompt grew from the centre
        assertEquals(phone.canvas.centerY(), ((int[]) Phone.field(phone.canvas, "focusFrom"))[1]);
        assertEquals(1, GameCanvas.language());
        assertTrue(phone.canvas.sound().isEnabled());
        assertFalse(GameCanvas.showTips());
        phone.press(Phone.LEFT_SOFT).run(10000);
        assertEquals(5, phone.screen());
        // LEFT_SOFT on screen 5 takes the offer and, after two seconds, a RaceScreen is showing.
        phone.press(Phone.LEFT_SOFT).run(2000);
        assertTrue(phone.current() instanceof RaceScreen);
    }
}
