import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.List;
import java.util.Vector;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.app.ui.Message;
import org.microemu.app.ui.MessageListener;

/**
 * Leaving the game (Config.enabled is set): the second main-menu entry requests the link and ends
 * the MIDlet; the last entry asks first, cancel keeps the game, confirm shows the last screen
 * (134), whose right soft key ends the MIDlet and whose left soft key requests the link first.
 * The headless emulator reports a link request as a message.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ExitTest {

    static final List<String> requests = new Vector<String>();

    static {
        Message.addListener(new MessageListener() {
            public void showMessage(int level, String title, String text, Throwable throwable) {
                if (text.startsWith("MIDlet requests that the device handle")) {
                    requests.add(text);
                }
            }
        });
    }

    static void assertEnded() throws Exception {
        Thread.sleep(1000);
        assertEquals(Boolean.TRUE, Phone.get("GameCore", "exitRequested"));
        assertNull(Phone.get("Main", "screen"));
    }

    /** From the main menu to the last screen (134), cancelling the question once on the way. */
    static void toLastScreen() throws Exception {
        Phone.selectMenuEntry(5);
        Phone.press(Phone.FIRE);
        assertEquals(Boolean.TRUE, Phone.getOnScreen("exitConfirm"));
        Phone.press(Phone.RIGHT_SOFT);
        assertEquals(Boolean.FALSE, Phone.getOnScreen("exitConfirm"));
        Phone.press(Phone.FIRE);
        Phone.press(Phone.FIRE);
        Phone.waitForState(134, 3000);
    }

    @Test
    public void a_secondEntryRequestsTheLinkAndEnds() throws Exception {
        Phone.toMainMenu();
        Phone.selectMenuEntry(1);
        Phone.press(Phone.FIRE);
        assertEnded();
        assertTrue(Phone.gameState() != -1);
        assertEquals(1, requests.size());
    }

    @Test
    public void b_lastScreenRightSoftKeyEnds() throws Exception {
        Phone.restart();
        toLastScreen();
        Phone.press(Phone.RIGHT_SOFT);
        assertEnded();
        assertEquals(1, requests.size());
    }

    @Test
    public void c_lastScreenLeftSoftKeyRequestsTheLinkAndEnds() throws Exception {
        Phone.restart();
        toLastScreen();
        Phone.press(Phone.LEFT_SOFT);
        assertEnded();
        assertEquals(2, requests.size());
    }
}
