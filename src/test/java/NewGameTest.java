import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * New game: the chooser's first option builds the party, the opening story rises, and at its end
 * the first area starts loading.
 */
public class NewGameTest {

    @Test
    public void newGameShowsTheRisingStoryThenLoadsTheFirstArea() throws Exception {
        Phone.toMainMenu();
        Phone.selectMenuEntry(0);
        Phone.press(Phone.FIRE);
        Phone.waitForState(47, 3000);
        Phone.press(Phone.FIRE);
        Phone.waitForState(49, 3000);
        assertNotNull(((Object[]) Phone.get("GameCore", "players"))[0]);
        int scroll = Phone.getInt("GameCore", "textScroll");
        Thread.sleep(500);
        assertTrue(Phone.getInt("GameCore", "textScroll") < scroll);
        Phone.waitForState(7, 30000);
        assertEquals(0, Phone.getInt("Achievements", "progress"));
    }
}
