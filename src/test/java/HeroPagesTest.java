import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * In play, the back soft key opens the tab menu; each tab's page does its job and back returns.
 * Each test starts and ends in play (state 8). Set-up writes the hero's points or gold and puts
 * items in the bag through the game's own addItem, as a fight or a shop would.
 */
public class HeroPagesTest {

    @BeforeClass
    public static void play() throws Exception {
        Phone.toPlay();
        // The opening's walking tutorial step takes only its own key.
        Phone.walkThroughTutorialStep();
        Thread.sleep(500);
    }

    /** A failed test leaves its page: back out to play for the next one. */
    @After
    public void backToPlay() throws Exception {
        for (int i = 0; i < 6 && Phone.gameState() != 8; i++) {
            Phone.press(Phone.RIGHT_SOFT);
        }
    }

    private static Object hero() throws Exception {
        return ((Object[]) Phone.get("GameCore", "players"))[0];
    }

    private static int num(Object target, String field) throws Exception {
        return ((Number) Phone.field(target, field)).intValue();
    }

    private static void give(int itemId) throws Exception {
        Phone.call("GameCore", "addItem", ((Object[]) Phone.get("Hero2", "heroes"))[itemId]);
    }

    /** Count of the bag slot holding the item, 0 when it has none. */
    private static int count(int itemId) throws Exception {
        for (Object slot : (Vector<?>) Phone.get("GameCore", "slots")) {
            if (num(Phone.field(slot, "hero"), "typeId") == itemId) {
                return num(slot, "slotIndex");
            }
        }
        return 0;
    }

    /** From play, opens the tab menu, moves to the tab and opens its page. */
    private static void open(int tab, int page) throws Exception {
        Phone.press(Phone.RIGHT_SOFT);
        Phone.waitForState(9, 3000);
        for (int i = 0; i < tab; i++) {
            Phone.press(Phone.RIGHT);
        }
        Phone.press(Phone.FIRE);
        Phone.waitForState(page, 3000);
    }

    private static void back(int state) throws Exception {
        Phone.press(Phone.RIGHT_SOFT);
        Phone.waitForState(state, 3000);
    }

    @Test
    public void tabMenuMovesAcrossTheTabsAndBackReturnsToPlay() throws Exception {
        Phone.press(Phone.RIGHT_SOFT);
        Phone.waitForState(9, 3000);
        // Seven tabs in a level: the task (5) and system (6) tabs come last.
        for (int i = 0; i < 7; i++) {
            Phone.press(Phone.RIGHT);
        }
        assertEquals(6, ((Number) Phone.get("GameCore", "armorLevel")).intValue());
        Phone.press(Phone.LEFT);
        assertEquals(5, ((Number) Phone.get("GameCore", "armorLevel")).intValue());
        back(8);
    }

    @Test
    public void statusPageSpendsAPointOnAStat() throws Exception {
        Object hero = hero();
        Phone.set(hero, "points", (short) 3);
        int strength = num(hero, "statB");
        int power = num(hero, "power");
        open(0, 30);
        Phone.press(Phone.FIRE);
        assertEquals(2, num(hero, "points"));
        assertEquals(strength + 1, num(hero, "statB"));
        assertTrue(num(hero, "power") > power);
        back(9);
        back(8);
    }

    @Test
    public void inventoryUsesAPotionAndDiscardsTheRest() throws Exception {
        Object hero = hero();
        give(0);
        give(0);
        give(0);
        Phone.set(hero, "currentHp", 100);
        open(1, 31);
        Phone.press(Phone.FIRE);   // into the grid
        Phone.press(Phone.FIRE);   // the item's menu
        Phone.press(Phone.FIRE);   // use
        assertEquals(150, num(hero, "currentHp"));
        assertEquals(2, count(0));
        Phone.press(Phone.FIRE);   // the item's menu again
        for (int i = 0; i < 3; i++) {
            Phone.press(Phone.DOWN);
        }
        Phone.press(Phone.FIRE);   // discard one piece: the stack keeps the other
        Phone.press(Phone.FIRE);
        assertEquals(1, count(0));
        Phone.press(Phone.FIRE);   // the item's menu again
        for (int i = 0; i < 3; i++) {
            Phone.press(Phone.DOWN);
        }
        Phone.press(Phone.FIRE);   // discard the last piece: the item leaves the bag
        Phone.press(Phone.FIRE);
        assertEquals(0, count(0));
        back(31);
        back(9);
        back(8);
    }

    @Test
    public void aPotionPutOnAQuickSlotIsUsedInPlayWithItsKey() throws Exception {
        Object hero = hero();
        give(0);
        open(1, 31);
        Phone.press(Phone.FIRE);   // into the grid
        Phone.press(Phone.FIRE);   // the item's menu
        Phone.press(Phone.DOWN);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE);   // choose a quick slot
        Phone.press(Phone.FIRE);   // the first one (key 1)
        assertEquals(1, ((short[]) Phone.get("GameCore", "inventory"))[0]);
        back(31);
        back(9);
        back(8);
        Phone.set(hero, "currentHp", 100);
        // The key acts only while the hero stands, walks or attacks, not while it is hit.
        for (int i = 0; i < 10 && num(hero, "currentHp") == 100; i++) {
            Phone.press('1');
        }
        assertEquals(150, num(hero, "currentHp"));
        assertEquals(0, count(0));
    }

    @Test
    public void equipmentPagePutsAnItemOnAndTheStatsChange() throws Exception {
        Object hero = hero();
        give(31);
        int maxHp = num(hero, "maxHp");
        open(2, 39);
        Phone.press(Phone.FIRE);   // the hero
        Phone.press(Phone.FIRE);   // part 0
        Phone.press(Phone.FIRE);   // open the owned pieces
        Phone.press(Phone.FIRE);   // put the first one on
        assertEquals(0, count(31));
        assertEquals(maxHp + 50, num(hero, "maxHp"));
        for (int i = 0; i < 4 && Phone.gameState() == 39; i++) {
            Phone.press(Phone.RIGHT_SOFT);   // back through the pieces and the parts
        }
        assertEquals(25, Phone.gameState());   // this page always returns to 25
        back(8);
    }

    @Test
    public void levelUpPagePaysTheCostAndRaisesTheLevel() throws Exception {
        Object hero = hero();
        Phone.set(hero, "gold", 1000);
        give(0);
        give(1);
        give(2);
        int level = num(hero, "subLevel");
        int cost = num(hero, "totalBonus");
        open(3, 38);
        Phone.press(Phone.FIRE);   // the cost and requirements
        Phone.press(Phone.FIRE);   // buy
        Phone.press(Phone.FIRE);   // confirm
        assertEquals(level + 1, num(hero, "subLevel"));
        assertEquals(1000 - cost, num(hero, "gold"));
        assertEquals(0, count(1));
        Phone.press(Phone.FIRE);   // close the message
        back(38);
        back(9);
        back(8);
    }

    @Test
    public void levelUpIsRefusedWithoutTheGoldOrTheItems() throws Exception {
        Object hero = hero();
        Phone.set(hero, "gold", 0);
        int level = num(hero, "subLevel");
        open(3, 38);
        Phone.press(Phone.FIRE);
        Phone.press(Phone.FIRE);
        Phone.press(Phone.FIRE);
        assertEquals(2, ((Number) Phone.get("GameCore", "buyStep")).intValue());   // too poor
        Phone.press(Phone.FIRE);
        Phone.set(hero, "gold", 100000);
        Phone.press(Phone.FIRE);
        Phone.press(Phone.FIRE);
        assertEquals(3, ((Number) Phone.get("GameCore", "buyStep")).intValue());   // items missing
        assertEquals(level, num(hero, "subLevel"));
        assertEquals(100000, num(hero, "gold"));
    }

    @Test
    public void skillPageRaisesATier() throws Exception {
        Object hero = hero();
        Phone.set(hero, "gold", 1000);
        open(4, 32);
        Phone.press(Phone.FIRE);   // into the skills
        Phone.press(Phone.FIRE);   // the skill's menu
        Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE);   // upgrade
        Phone.press(Phone.FIRE);   // buy the next tier
        assertEquals(1, num(hero, "tierB"));
        assertEquals(900, num(hero, "gold"));
        for (int i = 0; i < 5 && Phone.gameState() != 8; i++) {
            Phone.press(Phone.RIGHT_SOFT);
        }
        assertEquals(8, Phone.gameState());
    }
}
