/*
 * Drives a full-screen inventory and shop screen: the option menu opened on an item, the discard,
 * buy and sell quantity dialogs, and their drawing helpers for tabs, labels, choice icons, option
 * lists and a bottom dialog. All state lives in static fields shared between the input handlers
 * and the drawing code. handleMainInput reads menuCursor and itemMenuType to act on the item at
 * selectedItemIndex; it either moves inventoryState or raises flags such as discardDialogShown,
 * which the calling code then routes to handleCountInput. Each quantity dialog keeps its own count
 * and max, and buy and sell use a second confirm press to dismiss their result screen.
 */
import com.nokia.mid.ui.FullCanvas;
import java.util.Vector;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Game extends FullCanvas implements Runnable {
    static byte[][][] byteData;
    static int sceneState;
    static short[] shortTable;
    static int layoutMode;
    static Image backgroundImage;
    static Image overlayImage;
    static Image panelImage;
    static byte screenMode;
    static Graphics screenGraphics;
    private static Image optionIconsImage;
    /**
     * Index into players of the member whose equipment slots are checked before a discard.
     */
    private static byte selectedMemberIndex;
    /**
     * Screen state of the inventory; the handlers here set it to 1 to return to the item list and
     * to 3 to open the detail view.
     */
    private static byte inventoryState;
    /**
     * Position passed to getSlotAt and getItemAt, so it must stay within the list last built by
     * filterInventory.
     */
    private static int selectedItemIndex;
    /**
     * Cursor of the detail view, reset to 0 each time that view is entered from the option menu.
     */
    private static byte detailCursor;
    static Vector slots;
    /**
     * Category passed to filterInventory and hasEnoughItems whenever the list is rebuilt or
     * capacity is checked.
     */
    private static byte activeInventoryCategory;
    private static boolean equipFlag;
    static Hero[] players;
    static Image menuBackground;
    static Image menuHighlight;
    private static Font font;
    static char[][][] glyphs;
    private static Image labelStripImage;
    private static Image tabStripImage;
    private static byte selectedTab;
    private static byte tabBarMode;
    /**
     * Column offset added to each tab's index when choosing its frame in the tab strip.
     */
    private static byte tabFrameOffset;
    /**
     * Current bounce displacement; updateBounce moves it one step per interval and turns it around
     * at the ends.
     */
    private static int bounceOffset;
    /**
     * Tick counter for the bounce, kept in 0..21 so the modulus test stays small.
     */
    private static int bounceTick;
    private static boolean bounceReversing;
    /**
     * Unlike the other layout values this is an instance field, so drawTab is not static.
     */
    private byte tabWidth;
    private static int lineHeight;
    /**
     * One cursor shared by all three item option menus; each menu wraps it within its own option
     * array's length.
     */
    private static int menuCursor;
    private static int[] usableItemOptions;
    private static int[] equipItemOptions;
    private static int[] plainItemOptions;
    /**
     * Selects which option array and action table handleMainInput uses: 0 usable items, 1
     * equipment, 2 other items.
     */
    private static byte itemMenuType;
    /**
     * While true the option menu ignores the up and down keys, so the cursor cannot move under a
     * confirmation.
     */
    private static boolean confirmShown;
    private static boolean discardDialogShown;
    /**
     * Number of pieces to discard, held between 1 and discardMax by the left and right keys.
     */
    private static byte discardCount;
    private static byte discardMax;
    private static boolean quantityDialogShown;
    private static boolean buyResultShown;
    /**
     * Total price for buyCount pieces; the partial charge in handleCountInput divides it back to a
     * per-piece price.
     */
    private static int buyPrice;
    /**
     * Chooses which result the buy dialog shows after the first confirm; cleared when that result
     * is dismissed.
     */
    private static boolean notEnoughGold;
    private static byte buyCount;
    private static byte buyMax;
    private static byte sellCount;
    private static byte sellMax;
    private static boolean sellResultShown;
    private static int sellPrice;
    /**
     * Set when the slot holds fewer pieces than sellCount, so the sell result shows a failure
     * instead of a sale.
     */
    private static boolean notEnoughStock;
    private static String[] dialogLines;
    /**
     * Only mode 0 draws anything in drawDialog.
     */
    private static int dialogMode;

    /** Advances the bouncing offset (0..3 and back) once every {@code interval} ticks. */
    private static void updateBounce(int interval) {
        // A zero interval would make the modulus below divide by zero, so it is treated as one
        // step per tick.
        if (interval == 0) {
            interval = 1;
        }
        if (++bounceTick % interval == 0) {
            // The turn is tested after the step, so the offset climbs to 3 before reversing and
            // falls to -1 before climbing again: steps go 0,1,2,3,2,1,0,-1,0.
            if (!bounceReversing) {
                if (++bounceOffset > 2) {
                    bounceReversing = true;
                }
            } else if (--bounceOffset < 0) {
                bounceReversing = false;
            }
        }
        // The counter takes values 1..21 and then restarts, so an interval that does not divide 21
        // gives one longer gap at the wrap; with interval 4, steps fall on ticks 4, 8, 12, 16 and
        // 20, and the next one comes five calls later.
        if (bounceTick > 20) {
            bounceTick = 0;
        }
    }

    private static int drawButtonBox(int x, int y) {
        // Fills a fixed-colour rounded box 37 by 25 px and returns its right edge, so a caller can
        // place the next element directly after it.
        screenGraphics.setColor(65535);
        screenGraphics.fillRoundRect(x, y, 37, 25, 4, 4);
        return x + 37;
    }

    /** Draws one of the seven frames of the label strip. */
    private static int drawLabel(int x, int y, int frame) {
        // The strip holds seven frames stacked vertically, each one seventh of its height, so a 70
        // px strip gives frame 2 at source y 20 with height 10; the frame is drawn 2 px below y
        // with a top-left anchor.
        drawRegion(labelStripImage, 0, frame * (labelStripImage.getHeight() / 7), labelStripImage.getWidth(), labelStripImage.getHeight() / 7, 0, x, y + 2, 20);
        return x;
    }

    private int drawTab(int x, int y, int index) {
        int tabX = 0;
        // Only tab bar mode 1 draws; any other mode draws nothing and returns 0.
        switch (tabBarMode) {
            case 1:
                if (layoutMode == 0) {
                    // Tabs before the selected one sit at their slot minus 5 px, while tabs after
                    // it are pulled left by the selected tab's width plus one more; with width 20,
                    // x 10 and tab 2 selected, tab 1 lands at 25 and tab 4 at 80+10-60 = 30.
                    if (index < selectedTab) {
                        tabX = index * tabWidth + x - 5;
                    } else if (index > selectedTab) {
                        tabX = index * tabWidth + x - (tabWidth * selectedTab + tabWidth);
                    }
                    // In layout 0 tab index 5 takes the frame one column further along, so strip
                    // column 5 is never used by that layout.
                    int skip = 0;
                    if (index == 5) {
                        skip = 1;
                    }
                    if (tabFrameOffset > 0) {
                        // The source x multiplies before dividing by seven, so the column offset
                        // is exact even when the strip width is not a multiple of seven.
                        drawRegion(tabStripImage, (index + skip + tabFrameOffset) * tabStripImage.getWidth() / 7, 0, tabStripImage.getWidth() / 7, tabStripImage.getHeight(), 0, tabX, y, 20);
                        break;
                    }
                    drawRegion(tabStripImage, (index + skip + tabFrameOffset) * tabStripImage.getWidth() / 7, 0, tabStripImage.getWidth() / 7, tabStripImage.getHeight(), 0, tabX, y, 20);
                    break;
                }
                // Other layouts use the same positions without the column skip.
                if (index < selectedTab) {
                    tabX = index * tabWidth + x - 5;
                } else if (index > selectedTab) {
                    tabX = index * tabWidth + x - (tabWidth * selectedTab + tabWidth);
                }
                if (tabFrameOffset > 0) {
                    drawRegion(tabStripImage, (index + tabFrameOffset) * tabStripImage.getWidth() / 7, 0, tabStripImage.getWidth() / 7, tabStripImage.getHeight(), 0, tabX, y, 20);
                    break;
                }
                drawRegion(tabStripImage, index * tabStripImage.getWidth() / 7, 0, tabStripImage.getWidth() / 7, tabStripImage.getHeight(), 0, tabX, y, 20);
                break;
            default:
                break;
        }
        // The selected tab never gets a position assigned, so it is drawn at 0 and 0 is returned
        // for it.
        return tabX;
    }

    private static void drawOptionList(Graphics graphics, int x, int y, int[] selection, int[] options) {
        // The frame is 40 px wide and sized for rows of lineHeight+2 plus 10 px of padding; five
        // options with lineHeight 12 give a height of 5*14+10 = 80.
        drawFrame(graphics, x, y, 40, options.length * (lineHeight + 2) + 10);
        for (int i = 0; i < options.length; i++) {
            int color;
            // selection maps the shared cursor to the row to highlight, so the highlighted row can
            // differ from the cursor value.
            if (i == selection[menuCursor]) {
                color = 8126447;
            } else {
                color = 16777215;
            }
            // Each option value indexes glyphs directly, and the text is indented past a
            // lineHeight-wide space plus 12 px of padding.
            drawGlyphs(glyphs[options[i]], graphics, x + 5 + lineHeight + 7, y + 5 + i * lineHeight, 50, 2, color);
        }
    }

    /** Input of the option menu opened on an inventory item; the menu depends on the item's kind. */
    private void handleMainInput() {
        // Every branch handles at most one key per call, checked in order: up, down, then confirm.
        switch (itemMenuType) {
            case 0:
                // The cursor wraps, so moving up from 0 goes to the last option and moving down
                // from the last goes to 0.
                if (isKeyPressed(65)) {
                    if (confirmShown) {
                        return;
                    }
                    if (--menuCursor < 0) {
                        menuCursor = usableItemOptions.length - 1;
                        return;
                    }
                    return;
                }
                if (isKeyPressed(4098)) {
                    if (confirmShown) {
                        return;
                    }
                    if (++menuCursor > usableItemOptions.length - 1) {
                        menuCursor = 0;
                        return;
                    }
                    return;
                }
                // The non-short-circuit | evaluates both the key check and the tap check on every
                // call.
                if (isKeyPressed(1114624) | isConfirmTapped()) {
                    SoundPlayer.playSelect();
                    switch (menuCursor) {
                        // Option 0 uses the item by category; category 2 only shows a map effect
                        // and leaves result at -1, so that item is never removed.
                        case 0:
                            {
                                ItemSlot slot = getSlotAt(selectedItemIndex);
                                byte result = -1;
                                if (slot.item.category == 0) {
                                    result = useConsumable(slot);
                                } else if (slot.item.category == 1) {
                                    result = useEquipment(slot);
                                } else if (slot.item.category == 3) {
                                    result = useToolItem(slot);
                                } else if (slot.item.category == 2) {
                                    MapEffect.addTyped(120, 160, 7);
                                }
                                // the item was used up
                                if (result == 1) {
                                    removeItem(slot.item);
                                }
                                inventoryState = 1;
                                // The list is rebuilt after every use so that it matches the
                                // inventory, even if nothing was removed.
                                filterInventory(activeInventoryCategory);
                                return;
                            }
                        case 1:
                            confirmShown = true;
                            return;
                        case 2:
                            detailCursor = 0;
                            // Option 2 opens the detail view at its first entry.
                            inventoryState = 3;
                            return;
                        case 3:
                            discardDialogShown = true;
                            // The discard dialog always starts at one piece.
                            discardCount = 1;
                            return;
                        case 4:
                            confirmShown = false;
                            inventoryState = 1;
                            break;
                        default:
                            break;
                    }
                    return;
                }
                return;
            case 1:
                if (isKeyPressed(65)) {
                    if (confirmShown) {
                        return;
                    }
                    if (--menuCursor < 0) {
                        menuCursor = equipItemOptions.length - 1;
                        return;
                    }
                    return;
                }
                if (isKeyPressed(4098)) {
                    if (confirmShown) {
                        return;
                    }
                    if (++menuCursor > equipItemOptions.length - 1) {
                        menuCursor = 0;
                        return;
                    }
                    return;
                }
                if (isKeyPressed(1114624) | isConfirmTapped()) {
                    SoundPlayer.playSelect();
                    switch (menuCursor) {
                        case 0:
                            confirmShown = true;
                            return;
                        // Option 1 takes the equipment off: it clears equipFlag, removes the
                        // equipment, rebuilds the list and returns to it.
                        case 1:
                            {
                                ItemSlot slot = getSlotAt(selectedItemIndex);
                                equipFlag = false;
                                removeEquipment(slot.item);
                                filterInventory(activeInventoryCategory);
                                inventoryState = 1;
                                confirmShown = false;
                                inventoryState = 1;
                                return;
                            }
                        case 2:
                            confirmShown = false;
                            inventoryState = 1;
                            break;
                        default:
                            break;
                    }
                    return;
                }
                return;
            case 2:
                if (isKeyPressed(65)) {
                    if (confirmShown) {
                        return;
                    }
                    if (--menuCursor < 0) {
                        menuCursor = plainItemOptions.length - 1;
                        return;
                    }
                    return;
                }
                if (isKeyPressed(4098)) {
                    if (confirmShown) {
                        return;
                    }
                    if (++menuCursor > plainItemOptions.length - 1) {
                        menuCursor = 0;
                        return;
                    }
                    return;
                }
                if (isKeyPressed(1114624) | isConfirmTapped()) {
                    SoundPlayer.playSelect();
                    switch (menuCursor) {
                        case 0:
                            // The select sound plays twice for this option, once above and once
                            // here.
                            SoundPlayer.playSelect();
                            confirmShown = true;
                            return;
                        case 1:
                            discardDialogShown = true;
                            discardCount = 1;
                            return;
                        case 2:
                            confirmShown = false;
                            inventoryState = 1;
                            return;
                        default:
                            return;
                    }
                }
                return;
            default:
                return;
        }
    }

    /** Quantity dialogs: 0 discards, 1 buys, 2 sells the selected item. */
    private void handleCountInput(byte mode) {
        switch (mode) {
            case 0:
                // Left and right keys adjust the count; it is clamped at both ends and stays at 1
                // for an empty range.
                if (isKeyPressed(260)) {
                    if (--discardCount < 1) {
                        discardCount = 1;
                        return;
                    }
                    break;
                }
                if (isKeyPressed(1032)) {
                    if (++discardCount > discardMax) {
                        discardCount = discardMax;
                        return;
                    }
                    break;
                }
                if (isKeyPressed(1114624) | isConfirmTapped()) {
                    // A count of 0 is only reachable if discardMax is 0, and then confirm does
                    // nothing.
                    if (discardCount == 0) {
                        return;
                    }
                    ItemSlot slot = getSlotAt(selectedItemIndex);
                    Item item = slot.item;
                    Hero member = players[selectedMemberIndex];
                    boolean equipped = false;
                    // Only the selected member's slots are compared, by reference to the same Item
                    // object.
                    for (int i = 0; i < member.equipSlots.length; i++) {
                        if (member.equipSlots[i] == item) {
                            equipped = true;
                            break;
                        }
                    }
                    // equipped items cannot be discarded
                    if (equipped) {
                        // The dialog stays open so the player can back out or choose again.
                        MapEffect.addTyped(120, 160, 16);
                        return;
                    }
                    // When more pieces remain than are discarded, only the count drops: a stack of
                    // 5 with 3 discarded keeps 2, while discarding all 5 removes the item from the
                    // inventory.
                    if (slot.count > discardCount) {
                        for (int i = 0; i < discardCount; i++) {
                            slot.count--;
                        }
                        discardDialogShown = false;
                        inventoryState = 1;
                        break;
                    }
                    if (slot.count <= discardCount) {
                        removeItem(slot.item);
                        filterInventory(activeInventoryCategory);
                        discardDialogShown = false;
                        inventoryState = 1;
                    }
                    return;
                }
                // Backing out closes the dialog without changing inventoryState, so the option
                // menu stays open.
                if (isKeyPressed(131072) | isBackTapped()) {
                    discardCount = 1;
                    discardDialogShown = false;
                    return;
                }
                break;
            case 1:
                if (isKeyPressed(260)) {
                    if (--buyCount < 1) {
                        buyCount = 1;
                        return;
                    }
                    break;
                }
                if (isKeyPressed(1032)) {
                    if (++buyCount > buyMax) {
                        buyCount = buyMax;
                        return;
                    }
                    break;
                }
                // Buying takes two confirm presses: the first performs the purchase and shows the
                // result, and the second dismisses it.
                if (isKeyPressed(1114624) | isConfirmTapped()) {
                    if (buyCount == 0) {
                        return;
                    }
                    if (!buyResultShown) {
                        Hero leader = players[0];
                        // buyPrice is the total for the chosen count, so the leader's gold is
                        // compared with the whole purchase at once.
                        if (leader.getGold() < buyPrice) {
                            buyResultShown = true;
                            notEnoughGold = true;
                            return;
                        }
                        // Capacity is checked before and after the stack check; if hasEnoughItems
                        // already reports true, nothing is bought and only a map effect is shown.
                        if (hasEnoughItems(activeInventoryCategory)) {
                            MapEffect.addTyped(120, 160, 17);
                            return;
                        }
                        Item item = getItemAt(selectedItemIndex);
                        short typeId = item.typeId;
                        byte category = item.category;
                        // a stack may hold at most 999 pieces
                        for (short i = 0; i < slots.size(); i++) {
                            ItemSlot slot = (ItemSlot) slots.elementAt(i);
                            // Any existing stack of the same type in these categories must stay at
                            // 999 or below; with 995 owned, buying 5 gives 1000 and is refused.
                            if (slot.item.typeId == typeId && (category == 0 || category == 1 || category == 2 || category == 3 || category == 5 || category == 10)) {
                                if (slot.count + buyCount > 999) {
                                    MapEffect.addTyped(120, 160, 6);
                                    return;
                                }
                            }
                        }
                        if (hasEnoughItems(activeInventoryCategory)) {
                            MapEffect.addTyped(120, 160, 17);
                            return;
                        }
                        // The result flag is set before the pieces are added, so even a purchase
                        // cut short below ends on the result screen.
                        buyResultShown = true;
                        notEnoughGold = false;
                        // Pieces are added one by one so capacity can be rechecked after each.
                        for (int i = 0; i < buyCount; i++) {
                            addItemAndNotify(item);
                            if (hasEnoughItems(activeInventoryCategory)) {
                                MapEffect.addTyped(120, 160, 17);
                                // A purchase cut short charges the per-piece price, by integer
                                // division, times i; price 100 for 5 pieces stopping at i = 2
                                // takes 40 gold.
                                leader.addGold(-(buyPrice / buyCount * i));
                                return;
                            }
                        }
                        leader.addGold(-buyPrice);
                        return;
                    }
                    // The second press always closes both the result and the quantity dialog,
                    // whether or not the gold check failed.
                    if (notEnoughGold) {
                        notEnoughGold = false;
                        quantityDialogShown = false;
                    }
                    buyResultShown = false;
                    quantityDialogShown = false;
                    return;
                }
                if (isKeyPressed(131072) | isBackTapped()) {
                    // Back also dismisses a result screen; without one it resets the count and
                    // closes the dialog.
                    if (buyResultShown) {
                        if (notEnoughGold) {
                            notEnoughGold = false;
                            quantityDialogShown = false;
                        }
                        buyResultShown = false;
                        quantityDialogShown = false;
                        return;
                    }
                    buyCount = 1;
                    quantityDialogShown = false;
                    return;
                }
                break;
            case 2:
                if (isKeyPressed(260)) {
                    if (--sellCount < 1) {
                        sellCount = 1;
                        return;
                    }
                    break;
                }
                if (isKeyPressed(1032)) {
                    // Using >= means reaching sellMax clamps and returns at once, with the same
                    // result as the discard and buy checks.
                    if (++sellCount >= sellMax) {
                        sellCount = sellMax;
                        return;
                    }
                    break;
                }
                if (isKeyPressed(1114624) | isConfirmTapped()) {
                    if (sellCount == 0) {
                        return;
                    }
                    // Like buying, the first confirm sells and the second dismisses the result
                    // screen.
                    if (!sellResultShown) {
                        Hero leader = players[0];
                        ItemSlot slot = getSlotAt(selectedItemIndex);
                        if (slot.count < sellCount) {
                            sellResultShown = true;
                            notEnoughStock = true;
                            return;
                        }
                        // For the equipment category the item is taken off and the dialog closes
                        // straight back to the list, whatever count was chosen.
                        if (activeInventoryCategory == 1) {
                            equipFlag = false;
                            removeEquipment(slot.item);
                            filterInventory(activeInventoryCategory);
                            sellResultShown = false;
                            quantityDialogShown = false;
                            inventoryState = 1;
                        } else if (slot.count > sellCount) {
                            for (int i = 0; i < sellCount; i++) {
                                slot.count--;
                            }
                            sellResultShown = true;
                            notEnoughStock = false;
                        } else {
                            removeItem(slot.item);
                            filterInventory(activeInventoryCategory);
                            sellResultShown = false;
                            quantityDialogShown = false;
                            inventoryState = 1;
                        }
                        // sellPrice is credited once, after any successful branch, so it must
                        // already cover the chosen count.
                        leader.addGold(sellPrice);
                        return;
                    }
                    if (notEnoughStock) {
                        notEnoughStock = false;
                        quantityDialogShown = false;
                    }
                    sellResultShown = false;
                    quantityDialogShown = false;
                    return;
                }
                if (isKeyPressed(131072) | isBackTapped()) {
                    if (sellResultShown) {
                        if (notEnoughStock) {
                            notEnoughStock = false;
                            quantityDialogShown = false;
                        }
                        sellResultShown = false;
                        quantityDialogShown = false;
                        return;
                    }
                    // Backing out without a result resets the count to 1 before closing.
                    sellCount = 1;
                    quantityDialogShown = false;
                }
                break;
            default:
                break;
        }
    }

    /** Draws the three choice icons, the selected one last so it lies on top. */
    private static void drawChoiceIcons(int x, int y, int selected) {
        // Unselected icons are drawn first so the selected one, drawn last, covers any overlap;
        // icons sit 22 px apart from x 92 at a fixed y of 99, so selection 1 lands at x 114.
        for (int i = 0; i < 3; i++) {
            if (i != selected) {
                drawRegion(optionIconsImage, 0, i * (optionIconsImage.getHeight() / 3), optionIconsImage.getWidth(), optionIconsImage.getHeight() / 3, 0, 92 + i * 22, 99, 20);
            }
        }
        drawRegion(optionIconsImage, 0, selected * (optionIconsImage.getHeight() / 3), optionIconsImage.getWidth(), optionIconsImage.getHeight() / 3, 0, 92 + selected * 22, 99, 20);
    }

    private void drawDialog() {
        switch (dialogMode) {
            case 0:
                // Lines are centred at x 120 and spaced 30 px down from y 76; the first line gets
                // its own colour and the rest share another.
                for (int i = 0; i < dialogLines.length; i++) {
                    if (i == 0) {
                        screenGraphics.setColor(16711680);
                    } else {
                        screenGraphics.setColor(0);
                    }
                    screenGraphics.drawString(dialogLines[i], 120, 76 + i * 30, 17);
                }
                screenGraphics.setColor(16777215);
                // Two fixed labels sit just above y 264, offset by the font height: one starts at
                // x 37, and the other is right-aligned to end 5 px before x 208 using
                // Hero.textWidth.
                screenGraphics.drawString("\u786e\u5b9a", 37, 264 - font.getHeight() - 2, 20);
                screenGraphics.drawString("\u8fd4\u56de", 208 - Hero.textWidth("\u8fd4\u56de") - 5, 264 - font.getHeight() - 2, 20);
                break;
            default:
                break;
        }
    }
}
