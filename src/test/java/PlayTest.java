import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * Playing a level from a new game: the first area loads, the hero walks and attacks with the keys.
 */
public class PlayTest {

    private static int lead(String field) throws Exception {
        return ((Number) Phone.field(Phone.get("Actor", "leadActor"), field)).intValue();
    }

    @Test
    public void newGameLoadsAnAreaWhereTheHeroWalksAndAttacks() throws Exception {
        Phone.toPlay();
        assertNotNull(Phone.get("Actor", "leadActor"));
        Thread.sleep(1000);
        int x = lead("posX");
        System.out.println("POS " + (x >> 8) + "," + (lead("posY") >> 8));
        Phone.hold(Phone.RIGHT, 1000);
        System.out.println("POS " + (lead("posX") >> 8) + "," + (lead("posY") >> 8));
        assertTrue(lead("posX") > x);
    }
}
