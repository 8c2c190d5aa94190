/*
 * Counts entries from the properties Link-1-Name, Link-2-Name and so on, then reads each entry's
 * URL, alt URL and icon into parallel arrays. select makes one entry current, sets the soft-key
 * labels and loads its icon. The other fields hold menu state for the code that draws and drives
 * it.
 */
package unnamed;

import javax.microedition.midlet.MIDlet;

// "More games": entries and links from the JAD's Link-* properties, drawn by the canvas in link mode.
final class LinkMenu {
    boolean active;
    int state;
    int keys;
    String[] entries;
    int selected;
    String current;
    int tab;
    boolean tabsEnabled;
    boolean altEnabled;
    String[] urls;
    String[] altUrls;
    String url;
    int mode;
    // header, the two tabs, "not available", footer, select, back, yes, no
    final short[] labelIds = {26, 91, 92, 102, 103, 86, 89, 87, 90};
    final TextBuffer[] labels = new TextBuffer[9];
    TextBuffer leftLabel;
    TextBuffer rightLabel;
    String[] icons;
    short[] headerLines;
    short[] footerLines;
    int width;
    final MIDlet midlet;

    LinkMenu(MIDlet midlet) {
        this.midlet = midlet;
    }

    private String property(String name) {
        String value = midlet.getAppProperty(name);
        return value == null ? null : value.trim();
    }

    final void load() {
        String value = property("Link-Mode");
        // If Link-Mode is present it must be an integer, or parseInt throws.
        mode = value == null ? 0 : Integer.parseInt(value);
        tabsEnabled = "true".equals(property("Link-Tabs"));
        altEnabled = "true".equals(property("Link-Alt"));
        int count = 0;
        // Numbering must be unbroken: a missing Link-n-Name ends the list, even if later numbers
        // exist.
        while (property("Link-" + (count + 1) + "-Name") != null) {
            count++;
        }
        entries = new String[count];
        urls = new String[count];
        altUrls = new String[count];
        icons = new String[count];
        for (int i = 0; i < count; i++) {
            String key = "Link-" + (i + 1) + "-";
            entries[i] = property(key + "Name");
            urls[i] = property(key + "URL");
            altUrls[i] = property(key + "Alt");
            icons[i] = property(key + "Icon");
        }
        // With no entries, the mode is forced to 0 whatever Link-Mode says.
        if (count == 0) {
            mode = 0;
        }
    }

    final void select(int index) {
        selected = index;
        // index must lie within entries. labels[5] and labels[6] follow the order of labelIds.
        current = entries[index];
        leftLabel = labels[5];
        rightLabel = labels[6];
        TextStore.loadIcon(icons[index]);
    }
}
