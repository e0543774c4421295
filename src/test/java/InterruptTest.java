import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.midlet.MIDlet;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.DisplayAccess;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;

/**
 * Interruptions and the MIDlet's own calls, as the phone makes them: hiding the game behind
 * another screen, pausing and resuming the MIDlet, and closing it. The tests run in order on one
 * emulator; the last one closes the game.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class InterruptTest {

    private static boolean onMenu;

    private static void toMainMenu() throws Exception {
        if (!onMenu) {
            Phone.toMainMenu(false);
            onMenu = true;
        }
    }

    private static boolean paused() throws Exception {
        return (Boolean) Phone.get("GameCore", "paused");
    }

    /** Resuming shows the game again, which first hides it: the paused prompt comes back until OK. */
    private static void resume(MIDletAccess midlet) throws Exception {
        midlet.startApp();
        while (!paused()) {
            Thread.sleep(50);
        }
        Phone.press(Phone.FIRE);
        assertFalse(paused());
    }

    private static int menuEntry() throws Exception {
        return Phone.getInt("GameCore", "selectedLabel");
    }

    @Test
    public void a_hidingShowsThePausedPromptUntilOk() throws Exception {
        toMainMenu();
        DisplayAccess display = MIDletBridge.getMIDletAccess().getDisplayAccess();
        Displayable game = display.getCurrent();
        // An incoming call puts another screen in front of the game.
        display.setCurrent(new Form("call"));
        while (!paused()) {
            Thread.sleep(50);
        }
        display.setCurrent(game);
        // While the prompt shows, keys other than OK do not reach the menu.
        int entry = menuEntry();
        Phone.press(Phone.DOWN);
        assertTrue(paused());
        assertEquals(entry, menuEntry());
        Phone.press(Phone.FIRE);
        assertFalse(paused());
        assertEquals(5, Phone.gameState());
        Phone.press(Phone.DOWN);
        assertNotEquals(entry, menuEntry());
    }

    @Test
    public void b_pausingTheMidletOutsidePlayKeepsTheScreen() throws Exception {
        toMainMenu();
        MIDletAccess midlet = MIDletBridge.getMIDletAccess();
        midlet.pauseApp();
        resume(midlet);
        assertEquals(5, Phone.gameState());
    }

    @Test
    public void c_pausingTheMidletInPlayOpensThePauseMenu() throws Exception {
        Phone.selectMenuEntry(0);
        Phone.toPlay();
        // The opening's walking step takes only its own key.
        Phone.walkThroughTutorialStep();
        MIDletAccess midlet = MIDletBridge.getMIDletAccess();
        midlet.pauseApp();
        assertEquals(9, Phone.gameState());
        resume(midlet);
        assertEquals(9, Phone.gameState());
        // Back carries on playing.
        Phone.press(Phone.RIGHT_SOFT);
        Phone.waitForState(8, 3000);
    }

    @Test
    public void d_closingEndsTheFrameThreadAndTheMidlet() throws Exception {
        assertTrue(frameThreadRunning());
        MIDlet midlet = MIDletBridge.getCurrentMIDlet();
        MIDletBridge.getMIDletAccess(midlet).destroyApp(true);
        long end = System.currentTimeMillis() + 5000;
        while (frameThreadRunning()) {
            assertTrue("frame thread still running", System.currentTimeMillis() < end);
            Thread.sleep(50);
        }
        assertEquals(Boolean.TRUE, Phone.get("GameCore", "exitRequested"));
        assertEquals(null, Phone.get("Main", "screen"));
        Field destroyed = MIDlet.class.getDeclaredField("destroyed");
        destroyed.setAccessible(true);
        assertEquals(Boolean.TRUE, destroyed.get(midlet));
    }

    private static boolean frameThreadRunning() {
        for (StackTraceElement[] stack : Thread.getAllStackTraces().values()) {
            for (StackTraceElement frame : stack) {
                if (frame.getClassName().equals("GameCore") && frame.getMethodName().equals("run")) {
                    return true;
                }
            }
        }
        return false;
    }
}
