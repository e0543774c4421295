import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * Losing all HP ends the game and goes back to the title through the reload (19). The opening of
 * a new game (story step 0) keeps its hero unhurt; a continued game has left step 0.
 */
public class GameOverTest {

    @Test
    public void theHeroLosingAllHpEndsTheGameAndGoesBackToTheTitle() throws Exception {
        Phone.toPlay();
        // The opening's walking tutorial step (enemies wait while a step runs).
        Phone.walkThroughTutorialStep();
        // The opening (step 0): hit by the enemy, the hero keeps even its last HP.
        assertEquals(0, Phone.getInt("Achievements", "progress"));
        Object hero = ((Object[]) Phone.get("GameCore", "players"))[0];
        Phone.set(hero, "currentHp", 1);
        Object lead = Phone.get("Actor", "leadActor");
        for (int i = 0; i < 150 && Phone.intField(lead, "moveState") != 8; i++) {
            Thread.sleep(100);
        }
        assertEquals(8, Phone.intField(lead, "moveState"));
        assertEquals(1, Phone.intField(hero, "currentHp"));

        // A continued game: the title's continue sets the step to -1, and the task list enters
        // the area with enterLevel (the town and task screens cannot paint yet).
        Phone.setStatic("Achievements", "progress", -1);
        Phone.call("GameCore", "enterLevel", 1, 0);
        Phone.waitForState(23, 3000);
        Phone.waitForState(8, 30000);

        // Set-up: the hero is down to 1 HP; the enemy's next hit takes it.
        hero = ((Object[]) Phone.get("GameCore", "players"))[0];
        Phone.set(hero, "currentHp", 1);
        for (int i = 0; i < 150 && !((Boolean) Phone.get("Actor", "gameOver")); i++) {
            Thread.sleep(100);
        }
        assertEquals(0, Phone.intField(hero, "currentHp"));
        assertTrue("game over", (Boolean) Phone.get("Actor", "gameOver"));
        Phone.press(Phone.FIRE);
        Phone.waitForState(19, 3000);
        Phone.waitForState(1, 30000);
    }
}
