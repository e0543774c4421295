import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The town's jobs on one emulator, in order: the first task is finished and paid and leads to the
 * town's task list; the shop buys, refuses a purchase the gold does not cover, and sells; a task
 * is read, accepted and travelled to; a task to the town leads to the town's menu, whose lottery,
 * shop, skill button and task groups open.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class TownTest {

    private static int lead(String field) throws Exception {
        return Phone.intField(Phone.get("Actor", "leadActor"), field);
    }

    private static int gold() throws Exception {
        return Phone.intField(Phone.hero(), "gold");
    }

    /** The number of items in the bag, stacks counted by their size. */
    private static int items() throws Exception {
        int count = 0;
        for (Object slot : (Vector<?>) Phone.get("GameCore", "slots")) {
            count += Phone.intField(slot, "count");
        }
        return count;
    }

    private static int mode() throws Exception {
        return Phone.getInt("GameCore", "choiceCount");
    }

    private static void keys(int... keys) throws Exception {
        for (int key : keys) {
            Phone.press(key);
        }
    }

    @Test
    public void a_clearingTheSecondAreaFinishesTheFirstTaskWhichPaysAndLeadsToTown() throws Exception {
        Phone.toPlay();
        // Task 0's goal is clearing area 2: area 1's exit leads there, where the goal actor clears it.
        for (int area = 0; area < 2; area++) {
            Phone.walkThroughTutorialStep();
            // Area 1's enemy stands in the way until it is beaten.
            for (int i = 0; i < 60 && area == 0 && Phone.getInt("Actor", "killTally") == 0; i++) {
                Phone.press(Phone.FIRE);
            }
            for (int i = 0; i < 80 && (((short[]) Phone.get("GameCore", "pieceIndex"))[0] < 0 || lead("posX") < 400 << 8); i++) {
                Phone.hold(Phone.RIGHT, 250);
                if (Phone.gameState() == 10) {
                    Phone.press(Phone.FIRE);
                }
            }
            if (area == 0) {
                assertEquals(Boolean.FALSE, Phone.get("Entry", "done"));
                Phone.press(Phone.FIRE);
                Phone.waitForState(8, 10000);
                Thread.sleep(500);
            }
        }
        assertEquals(Boolean.TRUE, Phone.get("Entry", "done"));
        int gold = gold();
        int items = items();
        // A clear within a minute scores the top time value: five stars.
        Phone.setStatic("Entry", "m_iVictoryPanelTimer", 30 * 12);
        Phone.press(Phone.FIRE);
        Phone.waitForState(46, 2000);
        Object task = ((Object[]) Phone.get("Entry", "entries"))[0];
        assertEquals(5, Phone.intField(task, "stars"));
        // The result page's OK pays the reward (100 gold and item 1) and returns to the town.
        Phone.press(Phone.FIRE);
        assertEquals(gold + 100, gold());
        assertEquals(items + 1, items());
        // Task 0's reward brings the first ally in at the lead hero's level, with its skill costs.
        assertEquals(Boolean.TRUE, Phone.get("Achievements", "allyOneJoined"));
        Object ally = ((Object[]) Phone.get("GameCore", "players"))[1];
        assertEquals(Phone.intField(Phone.hero(), "level"), Phone.intField(ally, "level"));
        assertTrue(Phone.field(ally, "costs") != null);
        Phone.waitForState(26, 20000);
        assertEquals(0, Phone.getInt("GameCore", "levelIndex"));
        Thread.sleep(500);
        if (((Vector<?>) Phone.get("GameCore", "eventQueue")).size() > 0) {
            Phone.press(Phone.FIRE);
        }
    }

    /** From town or play, opens the system menu: the tab menu's last tab. */
    private static void systemMenu() throws Exception {
        Phone.press(Phone.RIGHT_SOFT);
        for (int i = 0; i < 6; i++) {
            Phone.press(Phone.RIGHT);
        }
        Phone.press(Phone.FIRE);
        Phone.waitForState(43, 2000);
    }

    @Test
    public void b_theSystemMenuSavesInTownAndSwitchesTheMusic() throws Exception {
        systemMenu();
        // Button 2 opens the save list; OK writes the first slot.
        keys(Phone.DOWN, Phone.DOWN, Phone.FIRE, Phone.FIRE);
        assertEquals(1, ((short[]) Phone.get("GameCore", "saveLevels"))[0]);
        savedGold = gold();
        // Button 3 switches the music (answered no at the start) on.
        keys(Phone.RIGHT_SOFT, Phone.DOWN, Phone.FIRE);
        assertEquals(Boolean.TRUE, Phone.get("GameCore", "musicOn"));
        keys(Phone.RIGHT_SOFT, Phone.RIGHT_SOFT);
        Phone.waitForState(26, 2000);
    }

    private static int savedGold;

    @Test
    public void c_theShopSellsAnItemForItsPrice() throws Exception {
        Phone.press(Phone.LEFT_SOFT);
        Phone.waitForState(27, 2000);
        Phone.press(Phone.FIRE);
        Phone.waitForState(41, 2000);
        int gold = gold();
        int items = items();
        // Category, first item, its popup, option 1 (buy), count 1, confirm.
        keys(Phone.FIRE, Phone.FIRE, Phone.DOWN, Phone.FIRE, Phone.FIRE);
        assertEquals(gold - 10, gold());
        assertEquals(items + 1, items());
        Phone.press(Phone.FIRE);
        assertEquals(Boolean.FALSE, Phone.get("GameCore", "quantityDialogShown"));
    }

    @Test
    public void d_buyingWithTooLittleGoldIsRefused() throws Exception {
        Phone.press(Phone.RIGHT_SOFT);
        assertEquals(1, mode());
        // Two rows down: item 12, 130 gold.
        keys(Phone.DOWN, Phone.DOWN, Phone.FIRE, Phone.DOWN, Phone.FIRE);
        int gold = gold();
        int items = items();
        assertTrue(gold < 130);
        Phone.press(Phone.FIRE);
        assertEquals(Boolean.TRUE, Phone.get("GameCore", "notEnoughGold"));
        assertEquals(gold, gold());
        assertEquals(items, items());
        Phone.press(Phone.FIRE);
        assertFalse((Boolean) Phone.get("GameCore", "notEnoughGold"));
    }

    @Test
    public void da_aPurchaseCutShortByAFullBagChargesEveryPieceItGives() throws Exception {
        Phone.press(Phone.RIGHT_SOFT);
        assertEquals(1, mode());
        // A bag of six entries with five held: the first piece of item 12 fills it.
        Phone.setStatic("GameCore", "potionRowLimit", -2);
        int held = 0;
        for (Object slot : (Vector<?>) Phone.get("GameCore", "slots")) {
            held += Phone.intField(Phone.field(slot, "item"), "category") <= 3 ? 1 : 0;
        }
        for (int id = 2; held < 5; id++) {
            if (Phone.count(id) == 0) {
                Phone.call("GameCore", "addItem", ((Object[]) Phone.get("Hero2", "items"))[id]);
                held++;
            }
        }
        Phone.set(Phone.hero(), "gold", 1000);
        // Item 12 (130 gold), buy, count 2, confirm: one piece fits and is paid for.
        keys(Phone.FIRE, Phone.DOWN, Phone.FIRE, Phone.RIGHT, Phone.FIRE);
        assertEquals(1, Phone.count(12));
        assertEquals(1000 - 130, gold());
        Phone.setStatic("GameCore", "potionRowLimit", 5);
        Phone.press(Phone.FIRE);
    }

    @Test
    public void e_theShopBuysBackAnItem() throws Exception {
        keys(Phone.RIGHT_SOFT, Phone.RIGHT_SOFT, Phone.RIGHT_SOFT);
        Phone.waitForState(27, 2000);
        keys(Phone.RIGHT, Phone.FIRE);
        Phone.waitForState(42, 2000);
        int gold = gold();
        keys(Phone.FIRE, Phone.FIRE, Phone.DOWN, Phone.FIRE, Phone.FIRE);
        assertTrue(gold() > gold);
    }

    @Test
    public void f_aTaskIsReadAcceptedAndTravelledTo() throws Exception {
        // Back steps out of the sell dialog and the grid to the shop, whose back returns to the list.
        for (int i = 0; i < 6 && Phone.gameState() != 26; i++) {
            Phone.press(Phone.RIGHT_SOFT);
        }
        assertEquals(26, Phone.gameState());
        keys(Phone.DOWN, Phone.FIRE);
        Phone.waitForState(40, 2000);
        // The detail page shows the entry under the list cursor; OK starts it.
        int row = Phone.getInt("GameCore", "taskScroll") + Phone.getInt("GameCore", "cursorRow");
        Phone.press(Phone.FIRE);
        Phone.waitForState(8, 20000);
        assertEquals(1, Phone.getInt("GameCore", "levelIndex"));
        assertSame(((Object[]) Phone.get("Entry", "entries"))[row], Phone.get("GameCore", "currentPage"));
    }

    @Test
    public void fa_aSlotLoadedAfterTheEmptySlotMessageLeavesNoMessage() throws Exception {
        Phone.walkThroughTutorialStep();
        systemMenu();
        // Button 1 opens the load list; the empty slot 1 shows its message, the used slot 0 loads.
        keys(Phone.DOWN, Phone.FIRE, Phone.DOWN, Phone.FIRE);
        assertEquals(Boolean.TRUE, Phone.get("GameCore", "confirmOpen"));
        keys(Phone.UP, Phone.FIRE);
        Phone.waitForState(26, 20000);
        assertFalse((Boolean) Phone.get("GameCore", "confirmOpen"));
        // Back into the task's area, as f leaves it.
        keys(Phone.DOWN, Phone.FIRE);
        Phone.waitForState(40, 2000);
        Phone.press(Phone.FIRE);
        Phone.waitForState(8, 20000);
    }

    @Test
    public void g_theSystemMenuLoadsTheTownSaveInPlay() throws Exception {
        // On story step 0 area 1 replays the opening's walking step, which takes only its own key.
        Phone.walkThroughTutorialStep();
        systemMenu();
        // Button 1 opens the load list; OK loads the first slot.
        keys(Phone.DOWN, Phone.FIRE, Phone.FIRE);
        Phone.waitForState(26, 20000);
        assertEquals(0, Phone.getInt("GameCore", "levelIndex"));
        assertEquals(savedGold, gold());
    }

    @Test
    public void h_theSaveOutlastsQuittingAndARestart() throws Exception {
        systemMenu();
        // Button 4 quits to the title after a second press.
        keys(Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.FIRE, Phone.FIRE);
        Phone.waitForState(1, 20000);
        Phone.restart();
        Thread.sleep(1500);
        // Continue (the chooser's second entry) lists the slot with its data; OK loads it.
        keys(Phone.FIRE, Phone.DOWN, Phone.FIRE);
        Phone.waitForState(37, 2000);
        assertEquals(1, ((short[]) Phone.get("GameCore", "saveLevels"))[0]);
        Phone.press(Phone.FIRE);
        Phone.waitForState(26, 20000);
        assertEquals(savedGold, gold());
    }

    private static int townEntry() throws Exception {
        return Phone.getInt("GameCore", "townMenuCursor");
    }

    /** From the task list, accepts the town task on the given row, which starts in the town's menu. */
    private static void toTownMenu(int row) throws Exception {
        for (int i = 0; i < row; i++) {
            Phone.hold(Phone.DOWN, 0);
        }
        Phone.press(Phone.FIRE);
        Phone.waitForState(40, 2000);
        Phone.press(Phone.FIRE);
        Phone.waitForState(8, 20000);
        assertEquals(0, Phone.getInt("GameCore", "levelIndex"));
    }

    /** Opens the town menu's entry: the menu reads a key on each frame it is down, a tap is one. */
    private static void openTownEntry(int entry) throws Exception {
        for (int i = 0; i < 6 && townEntry() != entry; i++) {
            Phone.hold(Phone.DOWN, 0);
        }
        Phone.press(Phone.FIRE);
    }

    /** The list draws past its rows (its prompt blinks) only when every row could be read. */
    private static void assertListDrawsOn() throws Exception {
        Object blink = Phone.getOnScreen("blinkTimer");
        Thread.sleep(300);
        assertFalse(blink.equals(Phone.getOnScreen("blinkTimer")));
    }

    /** Spins the lottery and waits until it stops; returns the item it landed on. */
    private static int spin() throws Exception {
        Phone.press(Phone.FIRE);
        for (int i = 0; i < 300 && Phone.getInt("GameCore", "lotteryState") != 1; i++) {
            Thread.sleep(100);
        }
        assertEquals(1, Phone.getInt("GameCore", "lotteryState"));
        return ((int[]) Phone.get("GameCore", "prizeIds"))[Phone.getInt("GameCore", "lotteryPos")];
    }

    @Test
    public void i_aTownTaskLeadsToTheTownMenuWhoseLotterySpins() throws Exception {
        // Row 4 of the list is the town task.
        toTownMenu(4);
        Phone.hold(Phone.UP, 0);
        assertEquals(5, townEntry());
        Phone.hold(Phone.DOWN, 0);
        Phone.hold(Phone.DOWN, 0);
        assertEquals(1, townEntry());
        Phone.set(Phone.hero(), "gold", 1000);
        openTownEntry(1);
        Phone.waitForState(29, 2000);
        spin();
        keys(Phone.FIRE, Phone.RIGHT_SOFT);
        Phone.waitForState(8, 2000);
    }

    @Test
    public void j_theLotteryTakes266GoldForTheItemItLandsOnSpinAfterSpinAndRefusesShortGold() throws Exception {
        openTownEntry(1);
        Phone.waitForState(29, 2000);
        for (int round = 0; round < 2; round++) {
            int gold = gold();
            int[] before = new int[14];
            for (int id = 0; id < before.length; id++) {
                before[id] = Phone.count(id);
            }
            int item = spin();
            assertEquals(gold - 266, gold());
            assertEquals(before[item] + 1, Phone.count(item));
            Phone.press(Phone.FIRE);
        }
        Phone.set(Phone.hero(), "gold", 265);
        Phone.press(Phone.FIRE);
        assertEquals(Boolean.TRUE, Phone.get("GameCore", "notEnoughGold"));
        assertEquals(0, Phone.getInt("GameCore", "lotteryState"));
        assertEquals(265, gold());
        keys(Phone.FIRE, Phone.RIGHT_SOFT);
        Phone.waitForState(8, 2000);
    }

    @Test
    public void k_theTownMenuWarnsOnTheSkillButtonAndOpensTheShopTheTabMenuAndEachTaskGroup() throws Exception {
        // Below story step 25 the skill button only shows its warning (message 18).
        openTownEntry(2);
        int shown = 0;
        for (Object effect : ((Vector<?>) Phone.get("GameCore", "eventQueue")).toArray()) {
            shown += Phone.intField(effect, "pageIndex") == 18 ? 1 : 0;
        }
        assertTrue(shown > 0);
        assertEquals(8, Phone.gameState());
        // The shop's back returns to the task list.
        openTownEntry(0);
        Phone.waitForState(27, 2000);
        Phone.press(Phone.RIGHT_SOFT);
        Phone.waitForState(26, 2000);
        toTownMenu(4);
        Phone.press(Phone.RIGHT_SOFT);
        Phone.waitForState(25, 2000);
        Phone.press(Phone.RIGHT_SOFT);
        Phone.waitForState(26, 2000);
        // Entries 3 to 5 list task groups 0 to 2; the town task is on row 4 of group 0, row 0 of the others.
        for (int group = 0; group < 3; group++) {
            toTownMenu(group < 2 ? 4 : 0);
            openTownEntry(3 + group);
            Phone.waitForState(26, 2000);
            assertListDrawsOn();
        }
        toTownMenu(0);
    }

    @Test
    public void l_aTaskGroupListsOnlyItsOwnEntries() throws Exception {
        // Entry 4 lists group 1, which holds one task: the cursor stays on it and the list draws on.
        openTownEntry(4);
        Phone.waitForState(26, 2000);
        Phone.press(Phone.DOWN);
        assertEquals(0, Phone.getInt("GameCore", "taskScroll") + Phone.getInt("GameCore", "cursorRow"));
        assertListDrawsOn();
    }
}
