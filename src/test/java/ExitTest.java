import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

/**
 * Exit: the last main-menu entry asks first; cancel keeps the game, confirm ends the MIDlet
 * (Config.enabled is off, so no link prompt).
 */
public class ExitTest {

    @Test
    public void exitAsksThenEndsTheMidlet() throws Exception {
        Phone.toMainMenu();
        Phone.selectMenuEntry(5);
        Phone.press(Phone.FIRE);
        assertEquals(Boolean.TRUE, Phone.getOnScreen("exitConfirm"));
        Phone.press(Phone.RIGHT_SOFT);
        assertEquals(Boolean.FALSE, Phone.getOnScreen("exitConfirm"));
        Phone.press(Phone.FIRE);
        Phone.press(Phone.FIRE);
        assertEquals(Boolean.TRUE, Phone.get("GameCore", "exitRequested"));
        assertNull(Phone.get("Main", "screen"));
    }
}
