import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import org.junit.Test;

/**
 * The start path: logo, the music question, the logo animation, loading, the title and the main
 * menu, whose entries the arrow keys move through.
 */
public class StartTest {

    @Test
    public void startsToTheMainMenu() throws Exception {
        Phone.start();
        Phone.waitForState(136, 10000);
        // The music question is step 1 of the logo screen; the right soft key answers no.
        while (Phone.getInt("GameScreen", "state") != 1) {
            Thread.sleep(50);
        }
        Phone.press(Phone.RIGHT_SOFT);
        assertEquals(Boolean.FALSE, Phone.get("GameCore", "musicOn"));
        Phone.waitForState(1, 30000);
        Phone.press(Phone.FIRE);
        Phone.waitForState(5, 5000);
        // The menu takes keys once its soft keys have slid in.
        int last = ((int[]) Phone.get("GameCore", "softKeyOffsets")).length - 1;
        while (Phone.getInt("GameCore", "softKeyFrame") < last) {
            Thread.sleep(50);
        }
        int entry = Phone.getInt("GameCore", "selectedLabel");
        Phone.press(Phone.DOWN);
        assertNotEquals(entry, Phone.getInt("GameCore", "selectedLabel"));
    }
}
