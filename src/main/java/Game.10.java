/*
 * Holds the game's shared static state and runs inventory, save data and the tutorial on top of
 * it. Items picked up go into slots through addItem or addItemAndNotify, which stack by id and
 * notify currentPage. The filter methods then fill items with decimal index strings that getSlotAt
 * and getItemAt parse back. Item use returns a code of 0, 1 or 2 telling whether the stack is now
 * empty. Save metadata lives in parallel per-slot arrays, and writeGameState and readGameState
 * stream the whole game in one fixed order that both must keep. The tutorial steps
 * TrainingEntry.index up to tutorialEnd, driven by key checks in updateTutorial.
 */
import com.nokia.mid.ui.FullCanvas;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Calendar;
import java.util.Date;
import java.util.Vector;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Game extends FullCanvas implements Runnable {
    /**
     * Page that receives onTrigger whenever slots gain or lose an item; startGame sets it to
     * Entry.entries[0], and every notify call checks it for null first.
     */
    static Entry currentPage;
    static Vector eventQueue;
    static boolean loaded;
    static byte[][][] mapData;
    static int stage;
    private static boolean dialogOpen2;
    static short[] bgLayer;
    static int[] counters;
    static short hudX;
    static short hudY;
    static int areaIndex;
    static int roomIndex;
    static Image bgImage;
    static byte colCount;
    static byte gridX;
    static Image panelImage;
    static byte coinState;
    static byte coinFrame;
    static byte menuCursor;
    static short bulletY;
    static Image background;
    static Image overlayImage;
    static boolean sceneFlag;
    private static boolean gameStarted;
    private static boolean gameEnded;
    static short[] inventory;
    /**
     * Inventory as a list of HeroSlot; addItem and addItemAndNotify refuse new items once it holds
     * 120 entries.
     */
    static Vector slots;
    private static short effectTimer;
    private static byte actionType;
    /**
     * Decimal index strings, either into slots (filterSlotsByType) or into Hero2.heroes
     * (buildIndexListByType); read them back with getSlotAt or getItemAt to match whichever filter
     * filled the list.
     */
    private static Vector items;
    /**
     * Set by removeDevice after it removes one entry; while true, removeDevice removes nothing
     * more.
     */
    private static boolean bossAlive;
    static Hero[] players;
    // 存档槽信息：等级、数值、月、日、时、分
    private static short[] saveLevels;
    private static int[] saveScores;
    private static byte[] saveMonths;
    private static byte[] saveDays;
    private static byte[] saveHours;
    private static byte[] saveMinutes;
    /**
     * Stored into save metadata as its absolute value and restored from it by loadFromSlot.
     */
    private static int score;
    /**
     * Bit 1 is set while a tutorial runs (setFlags(1)) and cleared by advanceTutorial;
     * loadFromSlot replaces the whole value with 2.
     */
    private static int flags;
    private static boolean firstTutorialShown;
    private static boolean secondTutorialShown;
    // 教学步骤的结束位置（不含）
    private static int tutorialEnd;
    /**
     * Both touch coordinates are set to -3 after a touch-driven tutorial step is accepted.
     */
    private static int touchX;
    private static int touchY;
    /**
     * Rows read here: 8 gives the start area and room, 14 and 15 give tutorial step counts, and 20
     * to 22 give each hero's costs.
     */
    private static short[][] configTable;

    /**
     * Maps an item category to a group: 0 for categories 0 to 3, 1 for special categories, 2 for
     * category 5 and -1 otherwise. The loop returns on its first pass whatever the index. If
     * Hero2.heroes is empty, only the special test after the loop can match, so categories 0 to 3
     * and 5 then give -1.
     */
    static int getCategory(byte pE) {
        int i = 0;
        for (i = 0; i < Hero2.heroes.length; i++) {
            if (pE == 0 || pE == 1 || pE == 2 || pE == 3) {
                return 0;
            }else if(Hero2.isSpecialCategory(pE)){
                return 1;
            }else if(pE == 5){
                return 2;
            }

        }

        if(Hero2.isSpecialCategory(pE)){
            return 1;
        }

        return -1;
    }

    /**
     * Sorts slots by category and then fills items with the slot indices whose special category
     * matches typeRaw. The sort comes first because the stored indices refer to positions in the
     * reordered slots.
     */
    private static void filterSlotsByType(byte group, byte typeRaw) {
        items.removeAllElements();

        // 按类别 0~10 重新排序
        Vector tmp = new Vector();
        // Walks categories 0 to 10 in order and keeps each category's slots in their old relative
        // order. A slot whose category lies outside 0..10 is not copied into tmp, so it is gone
        // from slots after the rebuild.
        for(byte idx=0; idx<11; idx++) {
            for(int i=0; i<slots.size(); i++) {
                HeroSlot slot = (HeroSlot)slots.elementAt(i);
                if(idx == slot.item.category) {
                    tmp.addElement(slot);
                }
            }
        }

        slots.removeAllElements();
        for(int i=0; i<tmp.size(); i++){
            HeroSlot slot = (HeroSlot)tmp.elementAt(i);
            slots.addElement(slot);
        }

        // 遍历 slots
        tmp.removeAllElements();
        for (int s = 0; s < slots.size(); s++) {
            HeroSlot slot = (HeroSlot)slots.elementAt(s);
            byte cat = slot.item.category;
            boolean match = false;

            // Only special categories can match: typeRaw 0 selects category 6, 1 selects 7, 2
            // selects 8, and both 3 and 4 select 9. Any other typeRaw leaves items empty.
            if(Hero2.isSpecialCategory(cat)){
                switch (typeRaw) {
                    case 0:
                        match = (cat == 6);
                        break;
                    case 1:
                        match = (cat == 7);
                        break;
                    case 2:
                        match = (cat == 8);
                        break;
                    case 3:
                    case 4:
                        match = (cat == 9);
                        break;
                }
            }

            if (match) {
                items.addElement(new StringBuffer().append(s).toString());
            }
        }
    }

    /**
     * Fills items with indices into Hero2.heroes, not into slots, grouped the same way as
     * getCategory. mapIndex 0 takes categories 0 to 3, 1 takes special categories and 2 takes
     * category 5; any other value leaves items empty. Read the result with getItemAt.
     */
    private static void buildIndexListByType(byte mapIndex) {
        items.removeAllElements();

        for (int idx = 0; idx < Hero2.heroes.length; idx++) {
            Hero2 other = Hero2.heroes[idx];
            boolean match = false;
            byte pE = other.category;
            if (mapIndex == 0) {
                match = (pE == 0 || pE == 1 || pE == 2 || pE == 3);
            } else if (mapIndex == 1) {
                match = Hero2.isSpecialCategory(pE);
            }else if (mapIndex == 2) {
                match = (pE == 5);
            }

            if (match) {
                items.addElement(new StringBuffer().append(idx).toString());
            }
        }


    }

    /**
     * Linear search that returns the first slot whose item id matches, or null when none does.
     */
    static HeroSlot findSlotById(int id) {
        int i = 0;
        while (i < slots.size()) {
            HeroSlot variable = (HeroSlot) slots.elementAt(i);
            HeroSlot ip = variable;
            if (((HeroSlot) variable).item.id == id) {
                return ip;
            }
            i++;
        }
        return null;
    }

    /**
     * Checks run in a fixed order: null input, then the 120-entry limit, then the page is
     * notified, then stacking. The page therefore hears of the item even when the stack is already
     * full. Only categories 0, 1, 2, 3, 5 and 10 stack on an existing slot with the same id. Any
     * other category always opens a new slot of count 1.
     */
    static void addItem(Hero2 heroSource) {
        if (heroSource == null) {
            return;
        }
        short incomingId = heroSource.id;
        byte incomingType = heroSource.category;

        if (slots.size() >= 120) {
            return;
        }
        HeroSlot slot = null;
        if (currentPage != null) {
            currentPage.onTrigger(heroSource);
        }
        for (int slotIdx = 0; slotIdx < slots.size(); slotIdx++) {
            HeroSlot other = (HeroSlot) slots.elementAt(slotIdx);
            if (other.item.id == incomingId) {
                if (incomingType == 0|| incomingType == 1|| incomingType == 2|| incomingType == 3 || incomingType == 5|| incomingType == 10) {
                    slot = other;
                    break;
                }
            }
        }
        if (slot != null) {
            // A stack holding 999 is left unchanged, because 999 + 1 = 1000 exceeds 999.
            if (slot.count + 1 > 999) {
                return;
            }
            slot.count++;
            return;
        }
        slots.addElement(new HeroSlot(heroSource, 1));
    }

    /**
     * Same steps as addItem, but it also gives visible feedback. A full stack queues a MapEffect
     * built with 0 and 73 on eventQueue. A successful add shows a pickup label. Reaching the
     * 120-entry limit returns silently with no effect at all.
     */
    static void addItemAndNotify(Hero2 heroSource) {
        if (heroSource == null) {
            return;
        }
        short incomingId = heroSource.id;
        byte incomingType = heroSource.category;

        if (slots.size() >= 120) {
            return;
        }
        HeroSlot slot = null;
        if (currentPage != null) {
            currentPage.onTrigger(heroSource);
        }
        for (int slotIdx = 0; slotIdx < slots.size(); slotIdx++) {
            HeroSlot other = (HeroSlot) slots.elementAt(slotIdx);
            if (other.item.id == incomingId) {
                if (incomingType == 0|| incomingType == 1|| incomingType == 2|| incomingType == 3 || incomingType == 5|| incomingType == 10) {
                    slot = other;
                    break;
                }
            }
        }
        if (slot != null) {
            if (slot.count + 1 > 999) {
                // 已达到携带上限
                MapEffect effect = new MapEffect(0, 73, heroSource);
                eventQueue.addElement(effect);
                return;
            }
            slot.count++;
            // 道具获得文字提示特效
            MapEffect.addLabel(heroSource);
            return;
        }
        slots.addElement(new HeroSlot(heroSource, 1));
        // 道具获得文字提示特效
        MapEffect.addLabel(heroSource);
    }

    /**
     * Runs applyActionType(actionType) before any other check, so that call happens even when
     * slots is empty. It then drops slots whose item id matches. The page is notified only when
     * slots was not empty on entry.
     */
    static void removeItem(Hero2 pC) {
        if (pC == null) {
            return;
        }
        applyActionType(actionType);

        short targetId = pC.id;
        if (slots.size() <= 0) {
            return;
        }
        for (int slotIdx = 0; slotIdx < slots.size(); slotIdx++) {
            HeroSlot other = (HeroSlot) slots.elementAt(slotIdx);
            if (other.item.id == targetId) {
                slots.removeElementAt(slotIdx);
            }
        }
        if (currentPage != null) {
            currentPage.onTrigger(pC);
        }
    }

    /**
     * Removes at most one entry with a matching id, and only while bossAlive is false. Setting
     * bossAlive stops any later match in this call and in every later call. The page is still
     * notified whenever slots was not empty.
     */
    private static void removeDevice(Hero2 heroSource) {
        if (heroSource == null) {
            return;
        }
        short removeId = heroSource.id;
        if (slots.size() <= 0) {
            return;
        }

        if (!bossAlive) {
            for (int slotIdx = 0; slotIdx < slots.size(); slotIdx++) {
                HeroSlot other = (HeroSlot) slots.elementAt(slotIdx);
                if (other.item.id == removeId) {
                    if (!bossAlive) {
                        slots.removeElementAt(slotIdx);
                        bossAlive = true;
                        System.out.println("删除装备");
                    }
                }
            }
        }
        if (currentPage != null) {
            currentPage.onTrigger(heroSource);
        }
    }

    /**
     * idx is a position in items, and its string is parsed into an index into slots. Example:
     * items ["4","9"] and idx 1 give slots element 9, or null if slots has fewer than 10 entries.
     */
    private static HeroSlot getSlotAt(int idx) {
        if (idx > items.size() - 1) {
            return null;
        }
        int slotIdx = Integer.parseInt((String)items.elementAt(idx));

        if (slotIdx > slots.size() - 1) {
            return null;
        }

        return (HeroSlot) slots.elementAt(slotIdx);
    }

    /**
     * Same lookup as getSlotAt, but the parsed index points into Hero2.heroes. This is the reader
     * for lists built by buildIndexListByType.
     */
    static Hero2 getItemAt(int idx) {
        if (idx > items.size() - 1) {
            return null;
        }
        int slotIdx = Integer.parseInt((String)items.elementAt(idx));

        if (slotIdx > Hero2.heroes.length - 1) {
            return null;
        }

        return Hero2.heroes[slotIdx];
    }

    /**
     * Debug-style listing drawn on a black 240x320 screen. Each slot is shown as
     * "index:name/count" on an 18-pixel row, and the list is scrolled up by effectTimer rows.
     * Example: effectTimer 3 puts row 3 at y = 1 and paints it red as the current row.
     */
    private static void drawInventory(Graphics g) {
        HeroSlot slot;
        g.setColor(0);
        g.fillRect(0, 0, 240, 320);
        for (int i = 0; i < slots.size(); i++) {
            slot = (HeroSlot) slots.elementAt(i);
            Hero2 hero = slot.item;

            g.setColor(0xFFFFFF);
            if (effectTimer == i) {
                g.setColor(0xFF0000);
            }
            g.drawString(new StringBuffer(String.valueOf(i)).append(":").append(hero.name).append("/").append(slot.count).toString(), 2, (i * 18 + 1) - (effectTimer * 18), Graphics.LEFT|Graphics.TOP);
        }
        // Key 1 moves the current row up, stopping at 0. Key 2 moves it down, stopping at
        // Hero2.heroes.length - 1. Either key counts whether held or touched.
        if (isHeld(1) || isTouchKeyDown(1)) {
            effectTimer--;
            if (effectTimer < 0) {
                effectTimer = 0;
            }
        } else if (isHeld(2) || isTouchKeyDown(2)) {
            effectTimer++;
            if (effectTimer >= Hero2.heroes.length - 1) {
                effectTimer = (short) (Hero2.heroes.length - 1);
            }
        }
    }

    /**
     * Return codes shared by the use methods: 2 means the item has the wrong category, 1 means
     * this use emptied the stack, and 0 means items remain. Only players[0] gains the item's HP
     * and MP stats. The count is decremented before the test.
     */
    private static byte useConsumable(HeroSlot slot) {
        if (slot.item.category != 0) {
            return 2;
        }
        short hpGain = slot.item.getStat0();
        short mpGain = slot.item.getStat1();
        players[0].gainHp(hpGain);
        players[0].gainMp(mpGain);
        if (--slot.count <= 0) {
            return 1;
        }
        return 0;
    }


    /**
     * Category 1 items are applied to all three players, whatever the hasLeft and hasRight flags
     * say.
     */
    private static byte useEquipment(HeroSlot slot) {
        if (slot.item.category != 1) {
            return 2;
        }
        Hero Hero0 = players[0];
        Hero0.applyItem(slot.item);
        Hero Hero1 = players[1];
        Hero1.applyItem(slot.item);
        Hero Hero2 = players[2];
        Hero2.applyItem(slot.item);
        if (--slot.count <= 0) {
            return 1;
        }
        return 0;
    }

    /**
     * Category 3 resets points on players[0], and on players[1] and players[2] only when
     * Achievements.hasLeft or hasRight is set.
     */
    private static byte useToolItem(HeroSlot slot) {
        if (slot.item.category != 3) {
            return 2;
        }
        Hero Hero0 = players[0];
        Hero0.resetPoints();
        if(Achievements.hasLeft) {
            Hero Hero1 = players[1];
            Hero1.resetPoints();
        }
        if(Achievements.hasRight) {
            Hero Hero2 = players[2];
            Hero2.resetPoints();
        }

        if (--slot.count <= 0) {
            return 1;
        }
        return 0;
    }

    /**
     * Moves an equipped item back into slots as a new count-1 entry, then unequips it. This uses
     * addElement directly, so neither the 120 limit nor stacking applies. It always returns 0.
     */
    private static byte ejectPiece(byte slot, Hero owner_slot) {

        if (owner_slot.items[slot] != null) {
            slots.addElement(new HeroSlot(owner_slot.items[slot], 1));
        }
        owner_slot.unequipItem(slot);

        return 0;
    }

    /**
     * Starts a new game in a set order: start area and room come from configTable row 8, with the
     * room stored one lower. Achievement progress is reset and achievement 0 granted, then the
     * first entry starts as the current page. Mode 7 and the started flags are set before
     * finishGameStart runs last.
     */
    private static void startGame() {
        areaIndex = configTable[8][0];
        roomIndex = configTable[8][1] - 1;
        Achievements.progress = 0;
        Achievements.hasRight = false;
        Achievements.hasLeft = false;
        Achievements.grant((byte) 0);
        Entry.startStage(currentPage = Entry.entries[0]);
        setMode(7);
        gameEnded = false;
        gameStarted = true;
        finishGameStart();
    }

    /**
     * On a fresh game (progress 0), each hero gets one round of B, C and D boosts for every three
     * points players[0] holds. The points are read before any boost. Example: 10 points give 10 /
     * 3 = 3 rounds. Starting gear is then assigned. Otherwise the heroes are only created.
     */
    private static void initPieces() {
        players = new Hero[3];
        if (Achievements.progress == 0) {
            createPieces((short) 1);
            int points = players[0].points;
            int len = points / 3;
            for (byte i = 0; i < len; i++) {
                players[0].boostStatB();
                players[0].boostStatC();
                players[0].boostStatD();
                players[1].boostStatB();
                players[1].boostStatC();
                players[1].boostStatD();
                players[2].boostStatB();
                players[2].boostStatC();
                players[2].boostStatD();

            }
            assignInitialGear(2, (byte) 2, (short) 1);
            assignInitialGear(3, (byte) 2, (short) 2);
            assignInitialGear(4, (byte) 2, (short) 3);


        } else {
            createPieces((short) 1);
        }
    }

    /**
     * Builds the three heroes with indexes 0, 1 and 2, each taking its costs from configTable rows
     * 20, 21 and 22.
     */
    private static void createPieces(short kind) {
        players[0] = null;
        players[1] = null;
        players[2] = null;
        players[0] = new Hero((short) 1, (byte) 0);
        players[1] = new Hero((short) 1, (byte) 1);
        players[2] = new Hero((short) 1, (byte) 2);

        players[0].setCosts(configTable[20]);
        players[1].setCosts(configTable[21]);
        players[2].setCosts(configTable[22]);


    }

    /**
     * Records the level of players[0], the absolute score and the current time as slot metadata.
     * Month gets +1 because Calendar.MONTH counts from 0. The hour is the 12-hour Calendar.HOUR
     * value, 0 to 11. It then writes store slot 1 and store slot slotIdx + 2; for example, save
     * slot 0 goes to store slot 2.
     */
    static void saveToSlot(int slotIdx) {
        saveLevels[slotIdx] = players[0].getLevel();
        saveScores[slotIdx] = Math.abs(score);
        Date date = new Date(System.currentTimeMillis());
        Calendar run = Calendar.getInstance();
        run.setTime(date);
        int month = run.get(Calendar.MONTH) + 1;
        int day = run.get(Calendar.DAY_OF_MONTH);
        int noon = run.get(Calendar.AM_PM);
        int hour = run.get(Calendar.HOUR);
        int minute = run.get(Calendar.MINUTE);
        saveMonths[slotIdx] = (byte) month;
        saveDays[slotIdx] = (byte) day;
        saveHours[slotIdx] = (byte) hour;
        saveMinutes[slotIdx] = (byte) minute;
        SaveStore.saveSlot(1);
        SaveStore.saveSlot(slotIdx + 2);
    }

    /**
     * Reads store slot slotIdx + 2, the same mapping saveToSlot uses. Only on success does it
     * reset area and room to 0, restore the score from metadata, set flags to 2 and switch to mode
     * 7. A failed load changes nothing here.
     */
    private static void loadFromSlot(int slotIdx) {
        boolean loaded0 = SaveStore.loadSlot(slotIdx + 2);
        if (loaded0) {
            byte idx = (byte) slotIdx;
            areaIndex = 0;
            roomIndex = 0;
            score = saveScores[idx];
            setFlags(2);
            setMode(7);
        }
    }

    /**
     * A level of -1, as written by clearSaves, marks an empty slot.
     */
    private static boolean isSlotUsed(int slotIdx) {
        boolean result = false;
        if (saveLevels[slotIdx] != -1) {
            result = true;
        }
        if (result)    {
            return true;
        }
        return false;
    }

    /**
     * Counts slots whose level is not -1 and returns 1 when at least two are in use, otherwise 0.
     */
    private static int hasMultipleSaves() {
        int occupied = 0;
        for (int i = 0; i < saveLevels.length; i++) {
            boolean used = false;
            if (saveLevels[i] != -1) {
                used = true;
            }
            if (used) {
                occupied++;
            }
        }
        if (occupied >= 2) {
            return 1;
        } else {
            return 0;
        }
    }

    static  void clearSaves() {
        for (byte i = 0; i < saveLevels.length; i++) {
            saveLevels[i] = -1;
            saveScores[i] = 0;
            saveMonths[i] = 0;
            saveDays[i] = 0;
            saveHours[i] = 0;
            saveMinutes[i] = 0;
        }
    }

    /**
     * Writes 10 bytes per slot: a short level, an int score, then four bytes for month, day, hour
     * and minute. readSaveSlots must read them back in exactly this order. Any Throwable is passed
     * to rethrow$, and its result is thrown.
     */
    static void writeSaveSlots(DataOutputStream to) {
        try {
            for (byte i = 0; i < saveLevels.length; i++) {
                to.writeShort(saveLevels[i]);
                to.writeInt(saveScores[i]);
                to.writeByte(saveMonths[i]);
                to.writeByte(saveDays[i]);
                to.writeByte(saveHours[i]);
                to.writeByte(saveMinutes[i]);
            }
        } catch (Throwable thrown) {
            throw rethrow$(thrown);
        }
    }

    static void readSaveSlots(DataInputStream from) {
        try {
            for (byte i = 0; i < saveLevels.length; i++) {
                saveLevels[i] = from.readShort();
                saveScores[i] = from.readInt();
                saveMonths[i] = from.readByte();
                saveDays[i] = from.readByte();
                saveHours[i] = from.readByte();
                saveMinutes[i] = from.readByte();
            }
        } catch (Throwable thrown) {
            throw rethrow$(thrown);
        }
    }

    /**
     * Stream layout, which readGameState must mirror field for field: the three players' states;
     * the slot count and each slot; the count of entries with nonzero state, then id, state and
     * stars for each; every inventory short; progress and the left and right flags; and, for each
     * player's equip slot, a presence flag followed by the item's data.
     */
    static void writeGameState(DataOutputStream to) {
        try {
            for (byte i = 0; i < 3; i++) {
                players[i].saveState(to);
            }
            //slots
            to.writeInt(slots.size());
            for (byte i = 0; i < slots.size(); i++) {
                HeroSlot slot = (HeroSlot) slots.elementAt(i);
                slot.save(to);
            }
            //entry
            int n = 0;
            for (short i = 0; i < Entry.entries.length; i++) {
                if (Entry.entries[i].state != 0) {
                    n++;
                }
            }
            to.writeInt(n);
            for (short i = 0; i < Entry.entries.length; i++) {
                if (Entry.entries[i].state != 0) {
                    to.writeShort(Entry.entries[i].id);
                    to.writeByte(Entry.entries[i].state);
                    to.writeByte(Entry.entries[i].stars);
                }
            }
            //inventory
            for (byte i = 0; i < inventory.length; i++) {
                to.writeShort(inventory[i]);
            }
            //progress
            to.writeInt(Achievements.progress);
            to.writeBoolean(Achievements.hasLeft);
            to.writeBoolean(Achievements.hasRight);

            //equipped items
            for (byte i = 0; i < players.length; i++) {
                for (byte slot = 0; slot < players[i].items.length; slot++) {
                    boolean exists = false;
                    if (players[i].items[slot] != null) {
                        exists = true;
                    }
                    to.writeBoolean(exists);
                    if (exists) {
                        players[i].items[slot].write(to);
                    }
                }
            }


        } catch (Throwable thrown) {
            throw rethrow$(thrown);
        }
    }

    /**
     * Each player's loaded state is followed by updateDerivedStats, recalculate(0) and
     * restoreSnapshot, in that order, before the slots are read. Each slot record is read as a
     * short item id, which is looked up in Hero2, then the item's data, then an int quantity.
     */
    static void readGameState(DataInputStream from) {
        try {
            for (byte i = 0; i < 3; i++) {
                players[i].loadState(from);
                players[i].updateDerivedStats();
                players[i].recalculate((byte) 0);
                players[i].restoreSnapshot();
            }

            int n = from.readInt();
            slots.removeAllElements();
            for (byte i = 0; i < n; i++) {
                short heroId = from.readShort();
                Hero2 def = Hero2.findById(heroId);
                Hero2 ip = new Hero2(def, from);
                int qty = from.readInt();
                HeroSlot slot = new HeroSlot(ip, qty);
                slots.addElement(slot);
            }

            int n0 = from.readInt();
            System.out.println(new StringBuffer().append("CountNum::::").append(n0).toString());
            // Records with ids that Entry.findById does not know are still read, which keeps the
            // stream aligned, but they are then ignored.
            for (short i = 0; i < n0; i++) {
                short id = from.readShort();
                byte state = from.readByte();
                byte stars = from.readByte();
                Entry entry = Entry.findById(id);
                if (entry != null) {
                    entry.state = state;
                    entry.stars = stars;
                }
            }

            // The inventory read uses the current array length, so the array must already have the
            // length it had when written.
            readInventory(from);
            Achievements.progress = from.readInt();
            Achievements.hasLeft = from.readBoolean();
            Achievements.hasRight = from.readBoolean();
            readPieceBlocks(from);
        } catch (Throwable thrown) {
            throw rethrow$(thrown);
        }
    }


    /**
     * For each player's equip slot, a true flag is followed by a short id and the item data built
     * on that id's definition. A false flag leaves the slot as it was.
     */
    private static void readPieceBlocks(DataInputStream from) throws IOException {
        for (byte i = 0; i < players.length; i++) {
            for (byte slot = 0; slot < players[i].items.length; slot++) {
                boolean exists = from.readBoolean();

                if (exists) {
                    short appId = from.readShort();
                    Hero2 def = Hero2.findById(appId);
                    players[i].items[slot] = new Hero2(def, from);

                }
            }
        }
    }

    private static void readInventory(DataInputStream from) throws IOException {
        for (byte i = 0; i < inventory.length; i++) {
            inventory[i] = from.readShort();
        }
    }

    /**
     * Replaces every bit with val, since flags & 0 is always zero.
     */
    private static void setFlags(int val) {
        flags = (flags & 0) | val;
    }

    /**
     * The result depends only on bit 1 of flags, which setFlags(1) sets while a tutorial is
     * active.
     */
    static boolean isFlagSet(int mask) {
        if ((flags & 1) != 0) {
            return true;
        }
        return false;
    }

    /**
     * Runs only while achievement 0 is available, in area 1, room 0. Cursor 0 starts the first
     * segment at index 0, ending before configTable[14][0]. Cursor 5, after the first segment,
     * starts the second segment at that index for configTable[15][0] steps. Example: values 6 and
     * 4 give steps 6 to 9 and tutorialEnd 10.
     */
    private static void checkTutorialStart() {
        if (Achievements.isAvailable((byte) 0)) {
            if (areaIndex == 1 && roomIndex == 0 && Entry.cursorIndex == 0) {
                TrainingEntry.loaded = true;
                Achievements.tutorialDone = false;
                setFlags(1);
                TrainingEntry.index = 0;
                tutorialEnd = configTable[14][0];
                firstTutorialShown = true;
                System.out.println("行走教学::::");

            } else if (areaIndex == 1 && roomIndex == 0
                    && Entry.cursorIndex == 5 && firstTutorialShown) {
                TrainingEntry.loaded = true;
                Achievements.tutorialDone = false;
                setFlags(1);
                TrainingEntry.index = configTable[14][0];
                tutorialEnd = TrainingEntry.index + configTable[15][0];
                firstTutorialShown = false;
                secondTutorialShown = true;
            }
        }
    }

    /**
     * Line count: label length × 18 pixels, divided by 112, plus one if the width is not a
     * multiple of 120 or the count is 0. Example: 10 characters give 180; 180 / 112 = 1, and 180 %
     * 120 = 60, so 2 lines and a panel 48 pixels high.
     */
    private static void drawTutorialHint(Graphics g) {
        if (TrainingEntry.loaded && !loaded && !dialogOpen2) {
            TrainingEntry training = TrainingEntry.getCurrent();
            int totalWidth = training.label.length() * 18;
            int height = totalWidth / 112;
            if (((training.label.length()) * 18) % 120 != 0
                    || height == 0) {
                height++;
            }
            drawFramedPanel(g, 56,
                    56,
                    128,
                    height * 20 + 8);
            Hero.drawColoredText(g, 0xFFFFFF, training.label,
                    60,
                    60, 120, 0);
        }
    }

    /**
     * Runs only while a tutorial is loaded and no dialog is open. For kind 0, each step waits for
     * its own input, and resetKeys discards any input that does not satisfy the step. For other
     * kinds, the step advances once the main actor's action equals the step's slot.
     */
    private static void updateTutorial() {
        if (TrainingEntry.loaded && !loaded && !dialogOpen2) {
            TrainingEntry training = TrainingEntry.getCurrent();
            if (training.kind == 0) {
                // Slots 2, 8, 4 and 6 need their key held or pressed and also the main actor to
                // finish an animation in states 3, 4, 1 and 2 respectively. Holding the key alone
                // is not enough.
                if (training.slot >= 0 && training.slot == 2) {
                    Actor hero = Actor.mainActor;
                    if (hero != null) {
                        boolean heldUp = isHeld(65) || isPressed(65);
                        if (!heldUp) {
                            resetKeys();
                        } else if (hero.state == 3
                                && hero.animEnded) {
                            advanceTutorial();
                        }
                    }
                } else if (training.slot >= 0 && training.slot == 8) {
                    Actor hero = Actor.mainActor;
                    if (hero != null) {
                        boolean heldShift = isHeld(4098) || isPressed(4098);
                        if (!heldShift) {
                            resetKeys();
                        } else if (hero.state == 4
                                && hero.animEnded) {
                            advanceTutorial();
                        }
                    }
                } else if (training.slot >= 0 && training.slot == 4) {
                    Actor hero = Actor.mainActor;
                    if (hero != null) {
                        boolean dashKey = isHeld(260) || isPressed(260);
                        if (!dashKey) {
                            resetKeys();
                        } else if (hero.state == 1
                                && hero.animEnded) {
                            advanceTutorial();
                        }
                    }
                } else if (training.slot >= 0 && training.slot == 6) {
                    Actor hero = Actor.mainActor;
                    if (hero != null) {
                        boolean block = isHeld(1032) || isPressed(1032);
                        if (!block) {
                            resetKeys();
                        } else if (hero.state == 2
                                && hero.animEnded) {
                            advanceTutorial();
                        }
                    }
                } else if (training.slot >= 0 && training.slot <= 9) {
                    // Shift binds more loosely than +, so this tests bit 4 + slot. Example: slot 3
                    // checks 1 << 7 = 128.
                    if (isHeld(1 << 4 + training.slot)) {
                        advanceTutorial();
                    } else if (training.slot == 2 && isHeld(1)) {
                        advanceTutorial();
                    } else if (training.slot == 8 && isHeld(2)) {
                        advanceTutorial();
                    } else if (training.slot == 4 && isHeld(4)) {
                        advanceTutorial();
                    } else if (training.slot == 6 && (isHeld(8))) {
                        advanceTutorial();
                    } else if (training.slot == 5 && isHeld(1048576)) {
                        advanceTutorial();
                    } else {
                        resetKeys();
                    }
                } else if (training.slot == 10) {
                    if(isHeld(16384)){
                        touchY = -3;
                        touchX = -3;
                        advanceTutorial();
                    }else {
                        resetKeys() ;
                    }
                }else if (training.slot == 11) {
                    if(isHeld(32768)){
                        touchY = -3;
                        touchX = -3;
                        advanceTutorial();
                    }else {
                        resetKeys() ;
                    }
                }else if (training.slot == 12) {
                    // Here | binds tighter than &&, so the index range 12 to 25 must hold and then
                    // any of the three inputs passes. Non-short-circuit | also means all three
                    // checks are called every time.
                    if(TrainingEntry.getIndex() >= 12 && TrainingEntry.getIndex() <= 25
                            && isHeld(1114112) | (hitButton4()) | (hitButton6()) ){
                        touchY = -3;
                        touchX = -3;
                        advanceTutorial();
                    }else {
                        resetKeys() ;
                    }
                }else if (training.slot == 13) {
                    // Both checks are always called because | does not short-circuit.
                    if(isHeld(131072) | (hitButton3())){
                        advanceTutorial();
                        touchY = -3;
                        touchX = -3;
                    }else {
                        resetKeys() ;
                    }
                }
                // Steps with level 1 or -1 clear the keys after their check, so input does not
                // carry over into the next step.
                if (training.level == 1
                        || training.level == -1) {
                    resetKeys();
                }

            } else if (Actor.mainActor != null
                    && Actor.mainActor.action == training.slot) {
                advanceTutorial();
            }
        }
    }

    /**
     * Moves to the next step. Once the index passes tutorialEnd - 1 it is held there, the tutorial
     * is marked done and bit 1 of flags is cleared. Example: tutorialEnd 10 and index 9 give 10,
     * which is clamped back to 9. Availability of achievements 10, 30 and 20 then decides which
     * grants are made and whether save slot 0 is written.
     */
    private static void advanceTutorial() {
        TrainingEntry.index++;
        if (TrainingEntry.index > tutorialEnd - 1) {
            TrainingEntry.index = tutorialEnd - 1;
            TrainingEntry.loaded = false;
            Achievements.tutorialDone = true;
            flags &= ~1;

            if (Achievements.isAvailable((byte) 10)) {
                Achievements.grant((byte) 35);
            }
            if (Achievements.isAvailable((byte) 10)) {
                Achievements.grant((byte) 15);
                saveToSlot(0);
            } else if (Achievements.isAvailable((byte) 30)) {
                Achievements.grant((byte) 35);
                saveToSlot(0);
            } else if (Achievements.isAvailable((byte) 30)) {
                Achievements.grant((byte) 35);
                saveToSlot(0);
            } else if (Achievements.isAvailable((byte) 20)) {
                Achievements.grant((byte) 25);
                saveToSlot(0);
            }
            resetKeys();
        }
    }
}
