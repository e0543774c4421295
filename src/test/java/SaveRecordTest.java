import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Method;

import org.junit.Test;

/**
 * Records that hold no game: a new store's record 1 is no slot table, and a deleted slot's record
 * keeps only a placeholder byte. Neither breaks the start or changes the game when read, and the
 * emptied record takes a save again.
 */
public class SaveRecordTest {

    @Test
    public void emptyAndBrokenRecordsLeaveTheGameAsItIs() throws Exception {
        Phone.toMainMenu();
        for (short level : (short[]) Phone.get("GameCore", "saveLevels")) {
            assertEquals(-1, level);
        }
        Phone.call("GameCore", "saveToSlot", 2);
        Phone.call("SaveStore", "deleteRecord", 4);
        Object hero = ((Object[]) Phone.get("GameCore", "players"))[0];
        Method addGold = hero.getClass().getMethod("addGold", int.class);
        addGold.setAccessible(true);
        addGold.invoke(hero, 50);
        int gold = Phone.intField(hero, "gold");
        Phone.call("GameCore", "loadFromSlot", 2);
        assertEquals(5, Phone.gameState());
        assertEquals(gold, Phone.intField(hero, "gold"));
        assertTrue((Boolean) Phone.call("SaveStore", "saveRecord", 4));
    }
}
