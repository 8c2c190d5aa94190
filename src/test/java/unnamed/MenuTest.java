/*
 * Drives the menus of the real MIDlet in the emulator and checks what they show: menu entries are
 * read from the screens' short lists, and state from GameCanvas fields and flags. Each test starts
 * its own phone and stop destroys it.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;
import org.microemu.MIDletBridge;

// The main menu, settings, help and about, and the "more games" link menu.
public class MenuTest {
    private Phone phone;

    @After
    public void stop() {
        phone.stop();
    }

    /**
     * Entries start at index 4, two shorts each, the first being the text id.
     */
    private static boolean has(short[] list, int id) {
        for (int i = 0; i < GameCanvas.listSize(list); i++) {
            if (list[4 + 2 * i] == id) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void mainMenuWrapsAndOffersContinueOnlyWithASave() {
        phone = Phone.start().toMenu(false);
        short[] menu = phone.list("mainMenu");
        // Without a saved game there is no entry 20, and without jad properties no entry 26.
        assertFalse(has(menu, 20));
        assertFalse(has(menu, 26));
        assertEquals(19, GameCanvas.selectedId(menu));
        // The selection wraps: up from the first entry lands on the last.
        phone.press(Phone.UP);
        assertEquals(14, GameCanvas.selectedId(menu));
        phone.press(Phone.DOWN);
        assertEquals(19, GameCanvas.selectedId(menu));
        // A new game and back to the menu leaves a save, so entry 20 appears and leads to the hub.
        phone.newGame().press(Phone.RIGHT_SOFT).run(2000);
        assertTrue(has(phone.list("mainMenu"), 20));
        phone.choose("mainMenu", 20);
        assertEquals(7, phone.screen());
    }

    @Test
    public void settingsSwitchSoundAndTipsAndResetProgress() {
        phone = Phone.start().toMenu(false).newGame().press(Phone.RIGHT_SOFT).run(2000);
        phone.choose("mainMenu", 22).press(Phone.FIRE);
        assertTrue(phone.canvas.sound().isEnabled());
        assertTrue(GameCanvas.isChecked(phone.list("settingsMenu"), 0));
        phone.press(Phone.FIRE);
        assertFalse(phone.canvas.sound().isEnabled());
        phone.choose("settingsMenu", 62);
        assertFalse(GameCanvas.showTips());
        // Reset asks with popup 2, and only the confirm erases the save, ending on screen 8.
        phone.choose("settingsMenu", 143);
        assertEquals(2, phone.value("popupKind"));
        assertTrue(GameCanvas.hasSaveGame());
        phone.press(Phone.LEFT_SOFT);
        assertFalse(GameCanvas.hasSaveGame());
        assertEquals(8, phone.screen());
    }

    @Test
    public void helpScrollsAndBackReturns() {
        phone = Phone.start().toMenu(false).choose("mainMenu", 25);
        assertEquals(10, phone.screen());
        // the help text is laid out in lines that fit its frame, broken at each bar
        short[] lines = (short[]) Phone.field(phone.canvas, "helpLines");
        String text = Phone.field(phone.canvas, "helpText").toString();
        int width = ((Integer) Phone.field(phone.canvas, "helpWidth")).intValue() - 12;
        javax.microedition.lcdui.Font font = javax.microedition.lcdui.Font.getFont(0, 0, 8);
        // helpLines holds start and end offsets into helpText in pairs.
        for (int i = 0; i < lines.length; i += 2) {
            String line = text.substring(lines[i], lines[i + 1]);
            assertTrue(line, font.stringWidth(line) <= width && line.indexOf('|') == -1);
        }
        // More lines than bar-separated parts shows that the width alone also broke lines.
        assertTrue(lines.length > 2 * text.split("\\|").length);
        // Each arrow moves the scroll by one line.
        phone.press(Phone.DOWN, Phone.DOWN);
        assertEquals(2, Phone.field(phone.canvas, "helpScroll"));
        phone.press(Phone.UP);
        assertEquals(1, Phone.field(phone.canvas, "helpScroll"));
        phone.press(Phone.RIGHT_SOFT).choose("mainMenu", 24);
        assertEquals(11, phone.screen());
        phone.press(Phone.RIGHT_SOFT);
        assertEquals(6, phone.screen());
    }

    @Test
    public void moreGamesMovesSwitchesTabsAndOpensTheLink() {
        // The jad file supplies the link menu's entries, which is why entry 26 exists here.
        phone = Phone.start("--propertiesjad", "racer.jad").toMenu(false).choose("mainMenu", 26);
        assertEquals(12, phone.screen());
        LinkMenu links = phone.canvas.linkMenu();
        phone.press(Phone.DOWN);
        assertEquals("Volt Rally", links.current);
        phone.press(Phone.RIGHT);
        assertEquals(1, links.tab);
        // Fire on a link sets state 1 along with its address.
        phone.press(Phone.FIRE);
        assertEquals(1, links.state);
        assertEquals("http://localhost/demos/rally", links.url);
        phone.press(Phone.RIGHT_SOFT, Phone.RIGHT_SOFT);
        assertEquals(6, phone.screen());
        phone.choose("mainMenu", 26).press(Phone.FIRE, Phone.LEFT_SOFT);
        // After the link is confirmed, the emulator's current MIDlet is no longer the game's.
        assertNotSame(GameCanvas.getMidlet(phone.canvas), MIDletBridge.getCurrentMIDlet());
    }
}
