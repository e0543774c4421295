import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Image;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The main menu's screens, each opened from the menu and left with the right soft key: about
 * pages, help text, the settings switches, and the save slot list of "continue". The text
 * drawing that these screens share measures colour markers, hints and rich text as drawn.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MainMenuTest {

    static final int LEFT = -3, RIGHT = -4, KEY_0 = 48;

    static void open(int entry, int state) throws Exception {
        Phone.toMainMenu();
        Phone.selectMenuEntry(entry);
        Phone.press(Phone.FIRE);
        Phone.waitForState(state, 3000);
    }

    static void back() throws Exception {
        Phone.press(Phone.RIGHT_SOFT);
        Phone.waitForState(5, 3000);
    }

    @Test
    public void aboutTurnsPagesWithinTheCount() throws Exception {
        open(3, 12);
        assertEquals(9, Phone.getInt("GameCore", "pageCount"));
        Phone.press(RIGHT);
        assertEquals(1, Phone.getInt("GameCore", "pageIndex"));
        Phone.press(LEFT);
        Phone.press(LEFT);
        assertEquals(0, Phone.getInt("GameCore", "pageIndex"));
        back();
    }

    @Test
    public void helpScrollsDownAndUp() throws Exception {
        open(4, 4);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.DOWN);
        assertEquals(2, Phone.getInt("GameCore", "menuRow"));
        Phone.press(Phone.UP);
        assertEquals(1, Phone.getInt("GameCore", "menuRow"));
        back();
    }

    @Test
    public void markedAndOverflowingTextIsMeasuredAndDrawn() throws Exception {
        Phone.toMainMenu();
        // A colour marker that ends the text takes no room.
        assertEquals(Phone.call("Hero", "visibleTextWidth", "??"), Phone.call("Hero", "visibleTextWidth", "??<Z"));
        // Text too long for its box, with only the second hint, is still drawn and moves nextY on.
        Phone.call("MenuRenderer", "reset");
        int height = (Integer) Phone.call("MenuRenderer", "setBottomMargin", 5);
        String text = new String(new char[150]).replace('\0', '?');
        Phone.call("MenuRenderer", "drawTwoLineText", Image.createImage(240, 320).getGraphics(),
                null, "?", text, 110, 128, 92, height, 1, 0xFFFFFF);
        assertTrue(Phone.getInt("MenuRenderer", "nextY") > 128);
    }

    /** The height of the panel that drawRichText draws around the given number of glyphs. */
    private static int richTextPanelHeight(int glyphs) throws Exception {
        Image image = Image.createImage(240, 320);
        char[][] text = new char[glyphs][40];
        for (int i = 0; i < glyphs; i++) {
            text[i][0] = 'W';
        }
        Phone.call("MapEffect", "drawRichText", image.getGraphics(), text, 120, 160);
        int[] column = new int[320];
        image.getRGB(column, 0, 1, 120, 0, 1, 320);
        int top = -1;
        int bottom = -1;
        for (int y = 0; y < 320; y++) {
            if ((column[y] & 0xFFFFFF) == 0x7AFFEC) {   // the panel's outline
                top = top < 0 ? y : top;
                bottom = y;
            }
        }
        return bottom - top + 1;
    }

    @Test
    public void richTextPanelGrowsWithItsText() throws Exception {
        Phone.toMainMenu();
        assertTrue(richTextPanelHeight(40) > richTextPanelHeight(1));
    }

    @Test
    public void settingsSwitchMusicAndVibrationOnAndOff() throws Exception {
        open(2, 11);
        // Music was answered "no" at the start; fire switches it on and its switch slides open.
        assertEquals(Boolean.FALSE, Phone.get("GameCore", "musicOn"));
        Phone.press(Phone.FIRE);
        assertEquals(Boolean.TRUE, Phone.get("GameCore", "musicOn"));
        // The menu theme's player (/game_menu.mid) is asked for; it fails here and the game goes on.
        assertEquals(1, Phone.getInt("GameCore", "currentMusic"));
        Thread.sleep(800);
        assertEquals(18, Phone.getInt("GameCore", "musicSlide"));
        Phone.press(Phone.FIRE);
        Thread.sleep(800);
        assertEquals(Boolean.FALSE, Phone.get("GameCore", "musicOn"));
        assertEquals(0, Phone.getInt("GameCore", "musicSlide"));
        Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE);
        assertEquals(Boolean.TRUE, Phone.get("GameCore", "vibrationOn"));
        Thread.sleep(800);
        assertEquals(18, Phone.getInt("GameCore", "vibrationSlide"));
        Phone.press(Phone.FIRE);
        Thread.sleep(800);
        assertEquals(Boolean.FALSE, Phone.get("GameCore", "vibrationOn"));
        back();
    }

    @Test
    public void slotsDeleteAfterConfirmAndLoadAUsedOne() throws Exception {
        Phone.toMainMenu();
        // Two saves made by the game's own save code stand in for saves made while playing.
        Phone.call("GameCore", "saveToSlot", 1);
        Phone.call("GameCore", "saveToSlot", 2);
        open(0, 47);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE);
        Phone.waitForState(37, 3000);
        short[] levels = (short[]) Phone.get("GameCore", "saveLevels");
        Phone.press(Phone.DOWN);
        // Key 0 asks first; cancel keeps the save, confirm deletes it.
        Phone.press(KEY_0);
        Phone.press(Phone.RIGHT_SOFT);
        assertTrue(levels[1] != -1);
        Phone.press(KEY_0);
        Phone.press(Phone.FIRE);
        assertEquals(-1, levels[1]);
        // The stored slot table says the same when read back.
        Phone.call("SaveStore", "loadRecord", 1);
        assertEquals(-1, levels[1]);
        assertTrue(levels[2] != -1);
        // The emptied slot says so when chosen.
        Phone.press(Phone.FIRE);
        assertEquals(Boolean.TRUE, Phone.get("GameCore", "confirmOpen"));
        Phone.press(Phone.FIRE);
        assertFalse((Boolean) Phone.get("GameCore", "confirmOpen"));
        Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE);
        Phone.waitForState(7, 3000);
    }
}
