import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * The opening area of a new game starts the first tutorial segment from /trainingList.bin: its
 * step (walk right) takes only its own key, and walking ends the segment.
 */
public class TutorialTest {

    @Test
    public void theOpeningsWalkingStepDropsOtherKeysUntilTheHeroWalks() throws Exception {
        Phone.toPlay();
        assertEquals(Boolean.TRUE, Phone.get("TrainingEntry", "running"));
        assertEquals(0, Phone.getInt("TrainingEntry", "index"));
        // The tab menu's key is not the step's key: it is dropped.
        Phone.press(Phone.RIGHT_SOFT);
        Thread.sleep(300);
        assertEquals(8, Phone.gameState());
        Phone.hold(Phone.RIGHT, 800);
        assertFalse((Boolean) Phone.get("TrainingEntry", "running"));
        assertTrue((Boolean) Phone.get("Achievements", "tutorialDone"));
        // Keys work again.
        Phone.press(Phone.RIGHT_SOFT);
        Phone.waitForState(9, 3000);
    }
}
