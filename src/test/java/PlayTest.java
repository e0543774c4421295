import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class PlayTest {

    @Test
    public void newGameLoadsTheFirstArea() throws Exception {
        Phone.toMainMenu();
        Phone.press(Phone.FIRE);
        Phone.waitForState(47, 5000);
        Phone.press(Phone.FIRE);
        Phone.waitForState(49, 5000);
        for (int i = 0; i < 40 && Phone.gameState() == 49; i++) {
            Phone.press(Phone.FIRE);
        }
        Phone.waitForState(8, 30000);
        Thread.sleep(3000);
    }
}
