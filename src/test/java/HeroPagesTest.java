import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Constructor;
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

    private static void give(int itemId) throws Exception {
        Phone.call("GameCore", "addItem", ((Object[]) Phone.get("Hero2", "items"))[itemId]);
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
        assertEquals(6, Phone.getInt("GameCore", "pauseMenuIndex"));
        Phone.press(Phone.LEFT);
        assertEquals(5, Phone.getInt("GameCore", "pauseMenuIndex"));
        back(8);
    }

    @Test
    public void statusPageSpendsAPointOnAStat() throws Exception {
        Object hero = Phone.hero();
        Phone.set(hero, "points", (short) 3);
        int strength = Phone.intField(hero, "statB");
        int power = Phone.intField(hero, "critChance");
        open(0, 30);
        Phone.press(Phone.FIRE);
        assertEquals(2, Phone.intField(hero, "points"));
        assertEquals(strength + 1, Phone.intField(hero, "statB"));
        assertTrue(Phone.intField(hero, "critChance") > power);
        back(9);
        back(8);
    }

    /** On the inventory grid: the item's menu, its fourth option (discard), one piece, confirmed. */
    private static void discardOnePiece() throws Exception {
        Phone.press(Phone.FIRE);
        for (int i = 0; i < 3; i++) {
            Phone.press(Phone.DOWN);
        }
        Phone.press(Phone.FIRE);
        Phone.press(Phone.FIRE);
    }

    @Test
    public void inventoryUsesAPotionAndDiscardsTheRest() throws Exception {
        Object hero = Phone.hero();
        give(0);
        give(0);
        give(0);
        Phone.set(hero, "currentHp", 100);
        open(1, 31);
        Phone.press(Phone.FIRE);   // into the grid
        Phone.press(Phone.FIRE);   // the item's menu
        Phone.press(Phone.FIRE);   // use
        assertEquals(150, Phone.intField(hero, "currentHp"));
        assertEquals(2, Phone.count(0));
        discardOnePiece();         // the stack keeps the other
        assertEquals(1, Phone.count(0));
        discardOnePiece();         // the last piece: the item leaves the bag
        assertEquals(0, Phone.count(0));
        back(31);
        back(9);
        back(8);
    }

    @Test
    public void aPotionPutOnAQuickSlotIsUsedInPlayWithItsKey() throws Exception {
        Object hero = Phone.hero();
        give(0);
        open(1, 31);
        Phone.press(Phone.FIRE);   // into the grid
        Phone.press(Phone.FIRE);   // the item's menu
        Phone.press(Phone.DOWN);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE);   // choose a quick slot
        Phone.press(Phone.FIRE);   // the first one (key 1)
        assertEquals(1, ((short[]) Phone.get("GameCore", "quickSlots"))[0]);
        back(31);
        back(9);
        back(8);
        Phone.set(hero, "currentHp", 100);
        // The key acts only while the hero stands, walks or attacks (states 0 to 4), not while it is
        // hit: it is tapped for one frame when the hero is in one of those states.
        StringBuilder states = new StringBuilder();
        for (int i = 0; i < 100 && Phone.intField(hero, "currentHp") == 100; i++) {
            Object lead = Phone.get("Actor", "leadActor");
            int state = Phone.intField(lead, "moveState");
            states.append(' ').append(state).append(Phone.field(lead, "dead") == Boolean.TRUE ? "d" : "");
            if (state <= 4) {
                Phone.hold('1', 0);
            } else {
                Thread.sleep(50);
            }
        }
        assertEquals(states.toString(), 150, Phone.intField(hero, "currentHp"));
        assertEquals(0, Phone.count(0));
    }

    @Test
    public void equipmentPagePutsAnItemOnAndTheStatsChange() throws Exception {
        Object hero = Phone.hero();
        give(31);
        int maxHp = Phone.intField(hero, "maxHp");
        open(2, 39);
        Phone.press(Phone.FIRE);   // the hero
        Phone.press(Phone.FIRE);   // part 0
        Phone.press(Phone.FIRE);   // open the owned pieces
        Phone.press(Phone.FIRE);   // put the first one on
        assertEquals(0, Phone.count(31));
        assertEquals(maxHp + 50, Phone.intField(hero, "maxHp"));
        for (int i = 0; i < 4 && Phone.gameState() == 39; i++) {
            Phone.press(Phone.RIGHT_SOFT);   // back through the pieces and the parts
        }
        assertEquals(25, Phone.gameState());   // this page always returns to 25
        back(8);
    }

    @Test
    public void aPiecesArmorAndRangedCritBoostsCountOnTheHero() throws Exception {
        // The ally wears a copy of the equipment piece that boosts armor by 7 and rangedCritChance by 9.
        Object ally = ((Object[]) Phone.get("GameCore", "players"))[1];
        Object plain = ((Object[]) Phone.get("Hero2", "items"))[31];
        Constructor<?> copy = plain.getClass().getDeclaredConstructor(plain.getClass());
        copy.setAccessible(true);
        Object piece = copy.newInstance(plain);
        short[] boosts = new short[8];
        boosts[4] = 7;
        boosts[6] = 9;
        Phone.set(piece, "enhancements", boosts);
        int armor = Phone.intField(ally, "armor");
        int rangedCrit = Phone.intField(ally, "rangedCritChance");
        Phone.wear(ally, piece);
        assertEquals(armor + 7, Phone.intField(ally, "armor"));
        assertEquals(rangedCrit + 9, Phone.intField(ally, "rangedCritChance"));
    }

    /** Bag entries holding the item (pieces take one entry each). */
    private static int pieces(int itemId) throws Exception {
        int n = 0;
        for (Object slot : (Vector<?>) Phone.get("GameCore", "slots")) {
            n += Phone.intField(Phone.field(slot, "item"), "typeId") == itemId ? 1 : 0;
        }
        return n;
    }

    @Test
    public void eachPieceTakenFromTheBagLeavesIt() throws Exception {
        give(31);
        give(31);
        int n = pieces(31);
        Object piece = ((Object[]) Phone.get("Hero2", "items"))[31];
        Phone.call("GameCore", "removeDevice", piece);
        Phone.call("GameCore", "removeDevice", piece);
        assertEquals(n - 2, pieces(31));
    }

    @Test
    public void levelUpPagePaysTheCostAndRaisesTheLevel() throws Exception {
        Object hero = Phone.hero();
        Phone.set(hero, "gold", 1000);
        give(0);
        give(1);
        give(2);
        int level = Phone.intField(hero, "weaponLevel");
        int cost = Phone.intField(hero, "upgradeCost");
        open(3, 38);
        Phone.press(Phone.FIRE);   // the cost and requirements
        Phone.press(Phone.FIRE);   // buy
        Phone.press(Phone.FIRE);   // confirm
        assertEquals(level + 1, Phone.intField(hero, "weaponLevel"));
        assertEquals(1000 - cost, Phone.intField(hero, "gold"));
        assertEquals(0, Phone.count(1));
        Phone.press(Phone.FIRE);   // close the message
        back(38);
        back(9);
        back(8);
    }

    @Test
    public void levelUpIsRefusedWithoutTheGoldOrTheItems() throws Exception {
        Object hero = Phone.hero();
        Phone.set(hero, "gold", 0);
        int level = Phone.intField(hero, "weaponLevel");
        open(3, 38);
        Phone.press(Phone.FIRE);
        Phone.press(Phone.FIRE);
        Phone.press(Phone.FIRE);
        assertEquals(2, Phone.getInt("GameCore", "buyStep"));   // too poor
        Phone.press(Phone.FIRE);
        Phone.set(hero, "gold", 100000);
        Phone.press(Phone.FIRE);
        Phone.press(Phone.FIRE);
        assertEquals(3, Phone.getInt("GameCore", "buyStep"));   // items missing
        assertEquals(level, Phone.intField(hero, "weaponLevel"));
        assertEquals(100000, Phone.intField(hero, "gold"));
    }

    @Test
    public void skillPageRaisesASkillLevel() throws Exception {
        Object hero = Phone.hero();
        Phone.set(hero, "gold", 1000);
        open(4, 32);
        Phone.press(Phone.FIRE);   // into the skills
        Phone.press(Phone.FIRE);   // the skill's menu
        Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE);   // upgrade
        Phone.press(Phone.FIRE);   // buy the next skill level
        assertEquals(1, Phone.intField(hero, "skillLevelA"));
        assertEquals(900, Phone.intField(hero, "gold"));
        for (int i = 0; i < 5 && Phone.gameState() != 8; i++) {
            Phone.press(Phone.RIGHT_SOFT);
        }
        assertEquals(8, Phone.gameState());
    }
}
