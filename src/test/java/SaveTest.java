import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Method;
import java.util.Vector;

import org.junit.Test;

/**
 * Saving writes the slot table into record 1 and the game into record slot + 2 of the store
 * "actionXiyou01"; after a restart of the program the slot shows its data and loading it brings
 * the game back as it was written.
 */
public class SaveTest {

    @Test
    public void savedGameComesBackAfterARestart() throws Exception {
        Phone.toMainMenu();
        // Change the party, items, quick slots and story step through the game's own code.
        Object hero = ((Object[]) Phone.get("GameCore", "players"))[0];
        Method addGold = hero.getClass().getMethod("addGold", int.class);
        addGold.setAccessible(true);
        addGold.invoke(hero, 1234);
        Object item = ((Object[]) Phone.get("Hero2", "items"))[0];
        Phone.call("GameCore", "addItem", item);
        Phone.call("GameCore", "assignSlot", 0, (byte) 1, (short) 1);
        Phone.call("Achievements", "setStep", (byte) 3);
        // The first hero wears the equipment piece (item 31), the second wears nothing.
        Object piece = ((Object[]) Phone.get("Hero2", "items"))[31];
        Phone.wear(hero, piece);
        int maxHp = Phone.intField(hero, "maxHp");
        Phone.call("GameCore", "saveToSlot", 1);
        int gold = Phone.intField(hero, "gold");
        short level = (short) Phone.intField(hero, "level");
        short[] quickSlots = ((short[]) Phone.get("GameCore", "quickSlots")).clone();
        String items = slots();

        Phone.restart();
        assertTrue((Boolean) Phone.call("SaveStore", "loadRecords"));
        short[] levels = (short[]) Phone.get("GameCore", "saveLevels");
        assertEquals(level, levels[1]);
        assertEquals(-1, levels[2]);
        assertNotEquals(0, ((byte[]) Phone.get("GameCore", "saveMonths"))[1]);
        hero = ((Object[]) Phone.get("GameCore", "players"))[0];
        assertNotEquals(gold, Phone.intField(hero, "gold"));
        Object ally = ((Object[]) Phone.get("GameCore", "players"))[1];
        Phone.wear(ally, ((Object[]) Phone.get("Hero2", "items"))[31]);

        Phone.call("GameCore", "loadFromSlot", 1);
        assertEquals(7, Phone.gameState());
        assertEquals(0, Phone.getInt("GameCore", "levelIndex"));
        hero = ((Object[]) Phone.get("GameCore", "players"))[0];
        assertEquals(gold, Phone.intField(hero, "gold"));
        assertEquals(level, Phone.intField(hero, "level"));
        assertArrayEquals(quickSlots, (short[]) Phone.get("GameCore", "quickSlots"));
        assertEquals(items, slots());
        assertEquals(3, Phone.getInt("Achievements", "progress"));
        // The loaded gear counts in the stats, and a part empty in the save is empty again.
        assertEquals(maxHp, Phone.intField(hero, "maxHp"));
        assertNull(((Object[]) Phone.field(ally, "items"))[0]);
    }

    /** The item list as id x count pairs. */
    static String slots() throws Exception {
        StringBuffer b = new StringBuffer();
        Vector<?> slots = (Vector<?>) Phone.get("GameCore", "slots");
        for (Object slot : slots) {
            b.append(Phone.intField(Phone.field(slot, "item"), "typeId")).append('x').append(Phone.intField(slot, "count")).append(' ');
        }
        return b.toString();
    }
}
