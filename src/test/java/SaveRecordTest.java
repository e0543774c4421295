import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import org.junit.Test;

/**
 * Records that hold no game: a new store's record 1 is no slot table, and a deleted slot's record
 * keeps only a placeholder byte. Neither breaks the start or changes the game when read, and the
 * emptied record takes a save again. A write that fails part way fails the save.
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

    @Test
    public void aBagSlotThatCannotBeWrittenWholeFailsItsSave() throws Exception {
        Phone.toMainMenu();
        Object item = ((Object[]) Phone.get("Hero2", "items"))[0];   // writes a two-byte id
        Constructor<?> make = item.getClass().getClassLoader().loadClass("HeroSlot")
                .getDeclaredConstructor(item.getClass(), int.class);
        make.setAccessible(true);
        Object slot = make.newInstance(item, 3);
        Method save = slot.getClass().getDeclaredMethod("save", DataOutputStream.class);
        save.setAccessible(true);
        // A store that takes the item's id and then is full.
        OutputStream full = new OutputStream() {
            int written;

            public void write(int b) throws IOException {
                if (++written > 2) {
                    throw new IOException("full");
                }
            }
        };
        try {
            save.invoke(slot, new DataOutputStream(full));
            throw new AssertionError("the save reported success");
        } catch (InvocationTargetException e) {
            assertTrue(e.getCause() instanceof IOException);
        }
    }
}
