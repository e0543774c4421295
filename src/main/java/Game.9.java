/*
 * Draws and drives two menu screens of a canvas game: a level-up store for the first hero, and an
 * equipment screen where a party member's parts are filled from a grid of owned items. Each paint
 * method renders its screen and, when its redraw flag is true, also reads keys or taps to advance
 * a small state machine kept in static fields: buyMode and buyStep for the store, eventState for
 * equipment. paintInventory writes the selected cell into eventX and sets gridChoice, cursorX and
 * cursorY, and handleInput reads them, so a paint must come before the matching input pass. Owned
 * items live in slots; filterInventory sorts them by category and fills items with decimal-string
 * indices into slots, and equipping an item updates both lists.
 */
import com.nokia.mid.ui.FullCanvas;
import java.util.Vector;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * All menu state below is static, so every instance of this canvas shares one store and one
 * equipment screen.
 */
public final class Game extends FullCanvas implements Runnable {
    /**
     * Holds MapEffect entries; paintStore paints only the first entry of type 7, and that entry
     * takes the frame's input.
     */
    static Vector eventQueue;
    static byte[][][] mapData;
    static int stage;
    static int cameraY2;
    static short[] bgLayer;
    static Image extraImage;
    static byte coinFrame;
    static Image panelImage;
    static Image menuImage;
    private static int enemyCount;
    static Graphics screenGraphics;
    /**
     * Chooses where the store's back key leads: 0 goes to state 25, 1 hides the cursor and goes to
     * state 9, and any other value leaves the store open.
     */
    private static byte backAction;
    private static boolean showCursor;
    /**
     * Index into players of the member being equipped; it also picks which third of barImage2 is
     * drawn.
     */
    private static byte activeGroupIndex;
    /**
     * Grid row (0 or 1) of the item cursor on the visible page; it is the term multiplied by 6 in
     * the cell index.
     */
    private static byte cursorCol;
    /**
     * Grid column of the item cursor, clamped to 0..5.
     */
    private static byte cursorRow3;
    /**
     * Number of six-item rows scrolled past; each step shifts the grid by one row, not by a whole
     * two-row page.
     */
    private static byte choiceIndex;
    private static int arrowCount;
    private static int[][] menuRectC;
    private static int[][] actionKeys;
    private byte menuCursor;
    /**
     * True while the upgrade confirmation is shown in place of the store summary.
     */
    private static boolean buyMode;
    /**
     * Store dialog step: 0 none, 1 confirm, 2 too little gold, 3 requirement not met, 4 done;
     * steps 1 to 4 show charTable[bulletSpeeds[buyStep - 1]].
     */
    private static byte buyStep;
    private static int[] bulletSpeeds;
    /**
     * One row per equipment part: [0] picks the box frame (0 draws frame 2), [1] and [2] are x and
     * y offsets from (44, 97); its length is the number of parts drawn.
     */
    private static byte[][] bulletPatterns;
    /**
     * Flat index of the selected grid cell, written by paintInventory and read by handleInput when
     * equipping.
     */
    private static short eventX;
    /**
     * Equipment screen state: 0 choosing a party member, 1 choosing a part, 2 browsing the item
     * grid, 3 action menu for the part.
     */
    private static byte eventState;
    /**
     * Selected equipment part; it indexes bulletPatterns and hero.items.
     */
    private static byte eventFrame;
    /**
     * Upper bound for eventFrame; state 1 clamps it to eventPhase - 1.
     */
    private static byte eventPhase;
    /**
     * When true and the selected cell holds an item, paintInventory overlays that item's detail.
     */
    private static boolean detailOpen;
    /**
     * Owned items as HeroSlot; filterInventory and filterShop reorder it in place by category.
     */
    static Vector slots;
    /**
     * Follows activeGroupIndex after a move to the right and is cleared on back.
     */
    private static byte actionType;
    /**
     * Decimal strings of indices into slots for the items passing the current filter; handleInput
     * parses an entry back to an int to remove the matching slots element.
     */
    private static Vector items;
    /**
     * Same form as items, filled by filterShop.
     */
    private static Vector bulletList;
    static Hero[] players;
    private static Image coinImage;
    static Image[] iconImages;
    private static Image[] buttonImages3;
    private static Image itemBackImage;
    private static Image arrowImage3;
    private static Image imageWqTitle;
    /**
     * Source rectangles {x, y, width, height} in imageWqTitle.
     */
    private static short[][] doorRects;
    private static Image imagePercent;
    private static Image imageBeiBox;
    private static Image barImage2;
    private static Image fenceImage;
    private static Image bridgeImage;
    private static Image fontImage;
    /**
     * Source rectangles in fontImage, read as [0] x, [1] y and [2] width, with the height fixed at
     * 11 by the callers.
     */
    private static short[][] buttonRects2;
    private static Image crateImage;
    static char[][][] charTable;
    private static Image gemImage;
    /**
     * Animates the side arrows; it is doubled and added or subtracted so the arrows move outward
     * as it grows.
     */
    private static int slideOffset;
    /**
     * Anchor of the action menu, set in state 1 from the selected part's position.
     */
    private static int cursorX;
    private static int cursorY;
    /**
     * Highlighted entry of the action menu, clamped to the length of the list in use.
     */
    private static int menuIndex2;
    /**
     * Positions for the menu of a filled part, which handles three actions; the alt arrays serve
     * an empty part with two actions.
     */
    private static int[] arrowXs;
    private static int[] arrowYs;
    private static int[] altArrowXs;
    private static int[] altArrowYs;
    /**
     * 1 when the selected part holds a piece, 2 when it is empty; set while painting state 3 and
     * read by handleInput.
     */
    private static byte gridChoice;

    /**
     * Paints the store for players[0] and, when redraw is true, applies one input step; redraw is
     * forced to false while a type-7 popup is pending, so only that popup reacts. Outside buyMode
     * it shows subLevel and the cost totalBonus; in buyMode it shows subLevel and subLevel + 1,
     * the requirement list for the next level and the stat gains.
     */
    private void paintStore(Graphics graphics, boolean redraw) {
        Hero hero = players[0];
        if (redraw) drawFrame(graphics);
        if (!buyMode) {
            drawSlotStrip(graphics);
            drawButton(graphics, 63, 104, 46, 38, 1);
            Graphics graphics1 = graphics;
            graphics.setColor(13467195);
            graphics1.fillRect(56, 152, 61, 5);
            graphics1.setColor(16625415);
            graphics1.fillRect(56, 157, 61, 2);
            // The middle third of bridgeImage is drawn only below subLevel 20.
            if (players[0].subLevel < 20) {
                drawRegion(bridgeImage, 0, 0 + bridgeImage.getHeight() / 3, bridgeImage.getWidth(), bridgeImage.getHeight() / 3, 0, 59, 158, 36);
            }
            drawRegion(fontImage, 0, buttonRects2[5][1], buttonRects2[5][2], 11, 0, 103, 158, 36);
            drawNumberImage(iconImages[2], hero.subLevel, 104, 149, -1, 1, graphics);
            drawTab(graphics, (byte) (redraw ? 2 : 0), 142, 108, 51);
            graphics.drawImage(gemImage, 147, 109, 20);
            drawTab(graphics, (byte) 1, 142, 129, 51);
            graphics.drawImage(buttonImages3[0], 141, 130, 24);
            drawNumberImage(iconImages[2], hero.totalBonus, 189, 131, 0, 1, graphics);
            // fenceImage is three frames wide; an x of (width / 3) << 1 selects the third frame.
            drawRegion(fenceImage, 0 + (fenceImage.getWidth() / 3 << 1), 0, fenceImage.getWidth() / 3, fenceImage.getHeight(), 0, 85, 106, 17);
        } else {
            drawNumberImage(iconImages[4], hero.subLevel, 60, 63, 0, 1, graphics);
            drawRegion(imageWqTitle, doorRects[5][0], doorRects[5][1], doorRects[5][2], doorRects[5][3], 0, 59, 61, 20);
            graphics.drawImage(arrowImage3, 78, 64, 0);
            drawNumberImage(iconImages[4], hero.subLevel + 1, 92, 63, 0, 0, graphics);
            drawRegion(imageWqTitle, doorRects[5][0], doorRects[5][1], doorRects[5][2], doorRects[5][3], 0, enemyCount - 1, 61, 20);
            drawRegion(imageWqTitle, doorRects[4][0], doorRects[4][1], doorRects[4][2], doorRects[4][3], 0, 132, 63, 20);
            drawNumberImage(iconImages[2], hero.cooldown / 10, 132 + doorRects[4][2], 65, 0, 0, graphics);
            graphics.drawImage(imagePercent, enemyCount + 1, 66, 0);
            drawButton(graphics, 39, 76, 162, 70, 2);
            drawRegion(imageWqTitle, doorRects[1][0], doorRects[1][1], doorRects[1][2], doorRects[1][3], 0, 71, 78, 17);
            drawRegion(imageWqTitle, doorRects[2][0], doorRects[2][1], doorRects[2][2], doorRects[2][3], 0, 153, 78, 17);
            drawRegion(imageWqTitle, doorRects[3][0], doorRects[3][1], doorRects[3][2], doorRects[3][3], 0, 186, 78, 17);
            // Lists the requirements of level subLevel + 1, using the offset from
            // computeOffset(2).
            MenuRenderer.drawList(graphics, 40, 94, 160, MenuRenderer.computeOffset(2), hero.subLevel + 1);
            drawTab(graphics, (byte) 1, 148, 147, 51);
            graphics.drawImage(buttonImages3[0], 147, 148, 24);
            drawNumberImage(iconImages[2], hero.totalBonus, 195, 149, 0, 1, graphics);
            drawRegion(imageWqTitle, doorRects[0][0], doorRects[0][1], doorRects[0][2], doorRects[0][3], 0, 146 - buttonImages3[0].getWidth(), 148, 24);
        }
        drawPanel(screenGraphics, 39, 164, 161, 77, 1);
        drawTitleHalf(38, 161, 0);
        drawTitleHalf(178, 227, 1);
        // Three rows of paired tabs, 16 pixels apart (line << 4), sit behind the six stat values.
        for (byte line = 0; line < 3; line++) {
            drawTab(graphics, (byte) 4, 57, 179 + (line << 4), 51);
            drawTab(graphics, (byte) 4, 131, 179 + (line << 4), 51);
        }
        // stat rows: in buy mode the values after the upgrade are shown
        drawRegion(fontImage, 0, buttonRects2[2][1] + 11, buttonRects2[2][2], 11, 0, 59, 173, 20);
        if (buyMode) {
            // The gains are fixed: attack +30, defense +10, pow +5, luck +2, hp +10, agi +15; a
            // bonusAtk of 40, for example, is shown as 70.
            drawNumberImage(iconImages[5], hero.bonusAtk + 30, 107, 176, 0, 1, graphics);
        } else {
            drawNumberImage(iconImages[2], hero.bonusAtk, 107, 176, 0, 1, graphics);
        }
        drawRegion(fontImage, 0, buttonRects2[2][1] + 22, buttonRects2[2][2], 11, 0, 133, 173, 20);
        if (buyMode) {
            drawNumberImage(iconImages[5], hero.bonusDef + 10, 181, 176, 0, 1, graphics);
        } else {
            drawNumberImage(iconImages[2], hero.bonusDef, 181, 176, 0, 1, graphics);
        }
        drawRegion(fontImage, buttonRects2[10][0], buttonRects2[10][1], buttonRects2[10][2], 11, 0, 59, 189, 20);
        if (buyMode) {
            drawNumberImage(iconImages[5], hero.bonusPow + 5, 107, 192, 0, 1, graphics);
        } else {
            drawNumberImage(iconImages[2], hero.bonusPow, 107, 192, 0, 1, graphics);
        }
        drawRegion(fontImage, buttonRects2[12][0], buttonRects2[12][1], buttonRects2[12][2], 11, 0, 133, 189, 20);
        if (buyMode) {
            drawNumberImage(iconImages[5], hero.bonusLuck + 2, 181, 192, 0, 1, graphics);
        } else {
            drawNumberImage(iconImages[2], hero.bonusLuck, 181, 192, 0, 1, graphics);
        }
        drawRegion(fontImage, buttonRects2[3][0], buttonRects2[3][1], buttonRects2[3][2], 11, 0, 59, 205, 20);
        if (buyMode) {
            drawNumberImage(iconImages[5], hero.bonusHp + 10, 107, 208, 0, 1, graphics);
        } else {
            drawNumberImage(iconImages[2], hero.bonusHp, 107, 208, 0, 1, graphics);
        }
        drawRegion(fontImage, buttonRects2[11][0], buttonRects2[11][1], buttonRects2[11][2], 11, 0, 133, 205, 20);
        if (buyMode) {
            drawNumberImage(iconImages[5], hero.bonusAgi + 15, 181, 208, 0, 1, graphics);
        } else {
            drawNumberImage(iconImages[2], hero.bonusAgi, 181, 208, 0, 1, graphics);
        }
        drawLabelBox(graphics, 2, 1, 32, 56);
        // buyStep 1 to 4 picks the message bulletSpeeds[0] to bulletSpeeds[3].
        if (buyStep != 0) {
            MapEffect.drawRichText(graphics, charTable[bulletSpeeds[buyStep - 1]], 120, 160);
        }
        // a pending popup of type 7 takes the input for this frame
        int anyHandled = 1;
        // Only the first type-7 entry is painted; its key or the back button removes it from the
        // queue, and anyHandled drops to 0 either way, which blocks store input for this frame.
        for (int k = 0; k < eventQueue.size(); k++) {
            MapEffect entry = (MapEffect) eventQueue.elementAt(k);
            if (entry.type != 7) continue;
            entry.paint(screenGraphics);
            if (isHeld(1245696) | hitButtonBack()) {
                eventQueue.removeElementAt(k);
            }
            anyHandled = 0;
            break;
        }
        if (anyHandled == 0) redraw = false;
        // With flag 1 set, the tutorial hint is drawn over the store and advanced once per paint.
        if (isFlagSet(1)) {
            drawTutorialHint(screenGraphics);
            updateTutorial();
        }
        if (redraw) {
            if (!buyMode) {
                // Back resets menuCursor and leaves according to backAction.
                if (isHeld(131137) | hitButtonBack()) {
                    menuCursor = 0;
                    switch (backAction) {
                        case 0: changeState(25); break;
                        case 1: showCursor = false; changeState(9); break;
                        default:
                    }
                } else if (isHeld(1114624) | hitButton4()) {
                    // Opening the upgrade is refused past subLevel 30 with a type-14 MapEffect, so
                    // the Hero.entries index stays at most 31 here; otherwise the next level's
                    // requirement is accumulated and the list scroll reset.
                    if (hero.subLevel + 1 > 30) {
                        MapEffect.addTyped(120, 160, 14);
                    } else {
                        buyMode = true;
                        Requirement requirement = Hero.entries[hero.subLevel + 1];
                        Requirement.accumulate(requirement);
                        MenuRenderer.reset();
                    }
                } else if (isHeld(260) | isRectTapped(0, actionKeys)) {
                    menuCursor = 0;
                } else if (isHeld(1032) | isRectTapped(arrowCount, actionKeys)) {
                    menuCursor = 0;
                }
            } else if (buyStep == 0) {
                // Before confirming, back closes buy mode and confirm moves to step 1.
                if (isHeld(131072) | hitButtonBack()) {
                    buyMode = false;
                } else if (isHeld(1114624) | hitButton4()) {
                    buyStep = 1;
                }
            } else if (buyStep == 1) {
                // Checks gold first, then requirements; only when both pass is gold paid, the
                // requirement consumed and the hero levelled. With gold 500 and totalBonus 300,
                // gold becomes 200 and buyStep becomes 4.
                if (isHeld(1114624) | hitButton4()) {
                    Requirement requirement = Hero.entries[hero.subLevel + 1];
                    if (players[0].gold < hero.totalBonus) {
                        buyStep = 2;
                    } else if (!Requirement.isSatisfied(requirement)) {
                        buyStep = 3;
                    } else {
                        players[0].gold -= hero.totalBonus;
                        Requirement.consume(requirement);
                        Requirement.accumulate(requirement);
                        MenuRenderer.reset();
                        hero.levelUp();
                        buyStep = 4;
                        // At subLevel 99 or more the dialog closes at once with the type-14 effect
                        // instead of showing step 4.
                        if (hero.subLevel >= 99) {
                            buyStep = 0;
                            buyMode = false;
                            MapEffect.addTyped(120, 160, 14);
                        }
                    }
                } else if (isHeld(131072) | hitButtonBack()) {
                    buyStep = 0;
                }
            } else if (buyStep == 2 || buyStep == 3 || buyStep == 4) {
                // Steps 2 to 4 are message boxes; the listed keys or back return to step 0 while
                // buyMode stays on.
                if (isHeld(1180168) | hitButtonBack()) {
                    buyStep = 0;
                }
            }
        }
    }

    /**
     * Paints the equipment screen for players[activeGroupIndex] and returns the last row offset
     * that choiceIndex may reach. It also stores the selected cell in eventX and, depending on
     * eventState, sets cursorX and cursorY or gridChoice for handleInput.
     */
    private int paintInventory(Graphics graphics, boolean redraw) {
        int size = items.size();
        // cursorCol picks the row and cursorRow3 the column of a 6-wide grid, and choiceIndex
        // scrolls by rows: cursorCol 1, cursorRow3 2 and choiceIndex 1 give 6 + 2 + 6 = 14.
        int selected = cursorCol * 6 + cursorRow3 + choiceIndex * 6;
        eventX = (short) selected;
        Hero hero = players[activeGroupIndex];
        // The last offset is size / 6 - 2, clamped at 0, plus one when more than six items leave a
        // partial row. Size 20 gives 3 - 2 = 1 and then 2; size 12 gives 0; size 7 gives 0 and
        // then 1.
        int maxPage = size / 6 - 2;
        if (maxPage < 0) maxPage = 0;
        if (size > 6 && size % 6 != 0) maxPage++;
        if (redraw) drawFrame(graphics);
        drawSlotStrip(graphics);
        drawPanel(screenGraphics, 39, 97, 161, 143, 1);
        for (byte part = 0; part < bulletPatterns.length; part++) {
            int frameIndex = 0;
            if (bulletPatterns[part][0] == 0) frameIndex = 2;
            drawRegion(imageBeiBox, 0, 0, imageBeiBox.getWidth(), imageBeiBox.getHeight(), frameIndex, 44 + bulletPatterns[part][1], 97 + bulletPatterns[part][2], 20);
            int offsetX;
            // Parts 2 and 4 are drawn 2 pixels further right, both as box content and in the
            // highlight.
            if (part == 2 || part == 4) {
                offsetX = 2;
            } else {
                offsetX = 0;
            }
            // The crate frame marks the chosen part only in state 1.
            if (eventState == 1 && eventFrame == part) {
                graphics.drawImage(crateImage, 44 + bulletPatterns[eventFrame][1] - 2 + offsetX, 97 + bulletPatterns[eventFrame][2] - 2, 20);
            }
            hero.drawItemSlot(graphics, 44 + bulletPatterns[part][1] + offsetX, 97 + bulletPatterns[part][2], part);
        }
        drawTab(graphics, (byte) 3, 73, 140, 94);
        // barImage2 holds three stacked frames: member 0 uses the middle one, member 1 the top one
        // and member 2 the bottom one.
        if (activeGroupIndex == 0) {
            drawRegion(barImage2, 0, barImage2.getHeight() / 3, barImage2.getWidth(), barImage2.getHeight() / 3, 0, 76, 142, 20);
        } else if (activeGroupIndex == 1) {
            drawRegion(barImage2, 0, 0, barImage2.getWidth(), barImage2.getHeight() / 3, 0, 76, 142, 20);
        } else if (activeGroupIndex == 2) {
            drawRegion(barImage2, 0, barImage2.getHeight() / 3 << 1, barImage2.getWidth(), barImage2.getHeight() / 3, 0, 76, 142, 20);
        }
        graphics.drawImage(coinImage, 148, 145, 20);
        short iconId = hero.level;
        drawNumberImage(iconImages[0], iconId, 148 + coinImage.getWidth() + 1, 145, 0, 0, graphics);
        drawPart(graphics, activeGroupIndex, 124, 151);
        drawPanel(graphics, 47, 160, 143, 78, 0);
        drawPanel(graphics, 56, 211, 128, 23, 1);
        // Empty cell backgrounds are drawn first so the item icons in the later loop land on top.
        for (byte row = 0; row < 2; row++) {
            for (byte col = 0; col < 6; col++) {
                int cellX = 52 + col * 22, cellY = 165 + row * 22;
                graphics.drawImage(itemBackImage, cellX, cellY, 0);
            }
        }
        // The selector length is size / 6, less one when size is a multiple of 6 or lies between 7
        // and 11. Size 12 gives 1, size 9 gives 0 and size 14 gives 2.
        int lastPageAdj = size % 6 == 0 ? 1 : 0;
        if (size > 6 && size < 12) lastPageAdj = 1;
        drawSelectorPanel(graphics, 188, 165, 40, size / 6 - lastPageAdj, cursorCol + choiceIndex, 2, 10);
        for (byte row = 0; row < 2; row++) {
            for (byte col = 0; col < 6; col++) {
                int cellX = 52 + col * 22, cellY = 165 + row * 22;
                // Uses the same formula as selected, so the highlight falls on the cell the cursor
                // names.
                int slotIndex = row * 6 + col + choiceIndex * 6;
                HeroSlot slot = getSlotAt(slotIndex);
                if (slot != null) {
                    slot.hero.drawIcon(graphics, cellX, cellY);
                    // slotIndex serves as a stack count here: it is drawn only above 1, and
                    // handleInput lowers it when one item is equipped.
                    if (slot.slotIndex > 1) {
                        drawNumberImage(iconImages[0], slot.slotIndex, cellX, cellY, 0, 0, graphics);
                    }
                }
                if (selected == slotIndex && eventState == 2) {
                    graphics.drawImage(crateImage, cellX - 3, cellY - 3, 20);
                }
            }
        }
        HeroSlot detail;
        // The detail compares the selected item with the part's current piece when one is
        // equipped, and otherwise shows the item alone.
        if (detailOpen && (detail = getSlotAt(selected)) != null) {
            drawTiledPanel(graphics, 44, 67, 154, 96);
            detail.hero.drawIcon(graphics, 47, 72);
            // Clips the name to 120 by 23 pixels, and resetClip restores the full area before
            // further drawing.
            graphics.setClip(69, 70, 120, 23);
            detail.hero.drawName(graphics, 69, 70, 120);
            resetClip();
            if (hero.items[eventFrame] != null) {
                Equipment currentPiece = hero.items[eventFrame];
                detail.hero.drawCompareSlot(currentPiece, detail, graphics, 47, 97, 150, MenuRenderer.computeOffset(3), 0, 20, 16777215);
            } else {
                detail.hero.drawInSlot(detail, graphics, 47, 87, 150, MenuRenderer.computeOffset(4), 0, 20);
            }
            // Centres the name on x 120 using its visible width.
            detail.hero.drawName(graphics, 120 - Hero.visibleTextWidth(detail.hero.displayName) / 2, 211, 120);
        }
        drawLabelBox(graphics, 2, 1, 32, 56);
        if (redraw) {
            switch (eventState) {
                case 0:
                    // Arrows appear only while at least one side group is open, pointing toward
                    // the members that can be reached from activeGroupIndex.
                    if (redraw && (Party.leftOpen || Party.rightOpen)) {
                        if (activeGroupIndex != 0 || Party.leftOpen || Party.rightOpen) {
                            if (activeGroupIndex == 0 && (Party.leftOpen || Party.rightOpen)) {
                                drawArrow(165 + (slideOffset << 1), 127, (byte) 3);
                                tickBlink(1);
                            } else if (activeGroupIndex == 1 && Party.leftOpen && Party.rightOpen) {
                                drawArrow(155 + (slideOffset << 1), 127, (byte) 3);
                                drawArrow(80 - (slideOffset << 1), 127, (byte) 2);
                                tickBlink(1);
                            } else if (activeGroupIndex == 1 && (Party.leftOpen || Party.rightOpen)) {
                                drawArrow(80 - (slideOffset << 1), 127, (byte) 2);
                                tickBlink(1);
                            } else if (activeGroupIndex == 2) {
                                drawArrow(80 - (slideOffset << 1), 127, (byte) 2);
                                tickBlink(1);
                            }
                        }
                    }
                    break;
                case 1:
                    // Places the menu anchor 20 pixels right of the part box and 30 pixels lower
                    // (127 against 97).
                    cursorX = 44 + bulletPatterns[eventFrame][1] + 20;
                    cursorY = 127 + bulletPatterns[eventFrame][2];
                    break;
                case 3:
                    // gridChoice is set here during painting, so state 3 in handleInput relies on
                    // an earlier paint.
                    if (players[activeGroupIndex].items[eventFrame] != null) {
                        gridChoice = 1;
                        drawMenuList(graphics, cursorX, cursorY, arrowXs, arrowYs);
                    } else {
                        gridChoice = 2;
                        drawMenuList(graphics, cursorX, cursorY, altArrowXs, altArrowYs);
                    }
                    break;
                default:
                    break;
            }
        }
        return maxPage;
    }

    /**
     * Applies one input step to the equipment screen according to eventState. Branches that break
     * instead of returning reach the final eventState = 1: confirm in state 0, confirm in state 2,
     * and back in state 3. maxChoice bounds choiceIndex when scrolling forward.
     */
    private void handleInput(int maxChoice) {
        switch (eventState) {
            case 0:
                // Left: with both side groups open it steps down toward 0; with only one open it
                // always returns to member 0.
                if (isHeld(260) | isRectTapped(0, menuRectC)) {
                    if (Party.leftOpen && Party.rightOpen) {
                        activeGroupIndex--;
                        if (activeGroupIndex < 0) activeGroupIndex = 0;
                        return;
                    }
                    if (Party.leftOpen && !Party.rightOpen) {
                        if (activeGroupIndex == 2) activeGroupIndex = 0;
                        else activeGroupIndex = 0;
                        return;
                    }
                    if (Party.rightOpen && !Party.leftOpen) {
                        if (activeGroupIndex == 1) activeGroupIndex = 0;
                        else activeGroupIndex = 0;
                        return;
                    }
                    return;
                } else if (isHeld(1032) | isRectTapped(arrowCount, menuRectC)) {
                    // Right: with both open it steps up to players.length - 1; with only leftOpen
                    // it jumps to member 2, and with only rightOpen to member 1.
                    if (Party.leftOpen && Party.rightOpen) {
                        activeGroupIndex++;
                        if (activeGroupIndex > players.length - 1) activeGroupIndex = (byte) (players.length - 1);
                    } else if (Party.leftOpen && !Party.rightOpen) {
                        if (activeGroupIndex == 0) activeGroupIndex = 2;
                        else {
                            activeGroupIndex = 2;
                        }
                    } else if (Party.rightOpen && !Party.leftOpen) {
                        activeGroupIndex = 1;
                    }
                    actionType = activeGroupIndex;
                    return;
                } else if (isHeld(131072) | hitButtonBack()) {
                    activeGroupIndex = 0;
                    actionType = 0;
                    eventFrame = 0;
                    filterSlotsByType((byte) 1, eventFrame);
                    changeState(25);
                    return;
                } else if (isHeld(1114624) | hitButton4()) {
                    // Confirm starts at part 0 and breaks to the shared move into state 1.
                    eventFrame = 0;
                    filterSlotsByType((byte) 1, eventFrame);
                } else {
                    return;
                }
                break;
            case 1:
                // Up and down step eventFrame within 0..eventPhase - 1; the filter runs again
                // after a clamp so the list matches the final part.
                if (isHeld(260)) {
                    eventFrame--;
                    menuIndex2 = 0;
                    filterSlotsByType((byte) 1, eventFrame);
                    if (eventFrame < 0) {
                        eventFrame = 0;
                        filterSlotsByType((byte) 1, eventFrame);
                        return;
                    }
                    return;
                } else if (isHeld(1032)) {
                    eventFrame++;
                    menuIndex2 = 0;
                    filterSlotsByType((byte) 1, eventFrame);
                    if (eventFrame > eventPhase - 1) {
                        eventFrame = (byte) (eventPhase - 1);
                        filterSlotsByType((byte) 1, eventFrame);
                        return;
                    }
                    return;
                } else if (isHeld(131072) | hitButtonBack()) {
                    eventState = 0;
                    eventFrame = 0;
                    filterSlotsByType((byte) 1, eventFrame);
                    return;
                } else if (isHeld(1114624) | hitButton4()) {
                    menuIndex2 = 0;
                    eventState = 3;
                    choiceIndex = 0;
                    cursorRow3 = 0;
                    cursorCol = 0;
                    MenuRenderer.reset();
                    return;
                } else {
                    return;
                }
            case 2:
                // The first two keys move the column (cursorRow3) within 0..5; the next two move
                // the row (cursorCol), and pushing past row 0 or row 1 scrolls choiceIndex
                // instead.
                if (isHeld(260)) {
                    MenuRenderer.reset();
                    cursorRow3--;
                    if (cursorRow3 < 0) {
                        cursorRow3 = 0;
                        return;
                    }
                    return;
                } else if (isHeld(1032)) {
                    MenuRenderer.reset();
                    cursorRow3++;
                    if (cursorRow3 > 5) {
                        cursorRow3 = 5;
                        return;
                    }
                    return;
                } else if (isHeld(65)) {
                    MenuRenderer.reset();
                    cursorCol--;
                    if (cursorCol < 0) {
                        cursorCol = 0;
                        choiceIndex--;
                        if (choiceIndex < 0) {
                            choiceIndex = 0;
                            return;
                        }
                    }
                    return;
                } else if (isHeld(4098)) {
                    MenuRenderer.reset();
                    cursorCol++;
                    if (cursorCol > 1) {
                        cursorCol = 1;
                        // With 7 to 11 items both rows already show everything, so no scrolling;
                        // otherwise choiceIndex grows up to maxChoice.
                        if (items.size() > 6 && items.size() < 12) return;
                        choiceIndex++;
                        if (choiceIndex > maxChoice) {
                            choiceIndex = (byte) maxChoice;
                            return;
                        }
                    }
                    return;
                } else if (isHeld(131072) | hitButtonBack()) {
                    detailOpen = false;
                    eventState = 1;
                    choiceIndex = 0;
                    cursorRow3 = 0;
                    cursorCol = 0;
                    return;
                } else if (isHeld(1114624) | hitButton4()) {
                    // Confirm resets the cursor, then equips the item in cell eventX on the
                    // selected part; ejectPiece runs on that part before equipItem fills it.
                    choiceIndex = 0;
                    cursorRow3 = 0;
                    cursorCol = 0;
                    HeroSlot slot;
                    if ((slot = getSlotAt(eventX)) != null) {
                        // swap the selected item into the hero's slot
                        ejectPiece(eventFrame, players[activeGroupIndex]);
                        byte frame = eventFrame;
                        Hero hero = players[activeGroupIndex];
                        hero.equipItem(frame, slot.hero);
                        // One unit of the stack is used up.
                        slot.slotIndex--;
                        if (slot.slotIndex <= 0) {
                            short removeIndex = eventX;
                            // The slots index must be read from items before the items entry is
                            // removed; the filter that follows rebuilds items because the indices
                            // have shifted.
                            int itemIndex = Integer.parseInt((String) items.elementAt(removeIndex));
                            slots.removeElementAt(itemIndex);
                            items.removeElementAt(removeIndex);
                        }
                        filterSlotsByType((byte) 1, eventFrame);
                    }
                    detailOpen = false;
                    break;
                } else {
                    return;
                }
            case 3:
                // A filled part offers eject (back to state 1), open the grid with detail, or
                // cancel; an empty part offers open the grid or cancel.
                switch (gridChoice) {
                    case 1:
                        if (isHeld(65)) {
                            menuIndex2--;
                            if (menuIndex2 < 0) menuIndex2 = 0;
                            break;
                        } else if (isHeld(4098)) {
                            menuIndex2++;
                            if (menuIndex2 > arrowXs.length - 1) {
                                menuIndex2 = (byte) (arrowXs.length - 1);
                            }
                        } else if (isHeld(1114624) | hitButton4()) {
                            switch (menuIndex2) {
                                case 0:
                                    eventState = 1;
                                    ejectPiece(eventFrame, players[activeGroupIndex]);
                                    filterSlotsByType((byte) 1, eventFrame);
                                    break;
                                case 1:
                                    detailOpen = true;
                                    cursorRow3 = 0;
                                    cursorCol = 0;
                                    eventState = 2;
                                    break;
                                case 2:
                                    menuIndex2 = 0;
                                    eventState = 1;
                                    break;
                                default:
                            }
                        }
                        break;
                    case 2:
                        if (isHeld(65)) {
                            menuIndex2--;
                            if (menuIndex2 < 0) menuIndex2 = 0;
                            break;
                        } else if (isHeld(4098)) {
                            menuIndex2++;
                            if (menuIndex2 > altArrowXs.length - 1) {
                                menuIndex2 = (byte) (altArrowXs.length - 1);
                            }
                        } else if (isHeld(1114624) | hitButton4()) {
                            switch (menuIndex2) {
                                case 0:
                                    detailOpen = true;
                                    cursorRow3 = 0;
                                    cursorCol = 0;
                                    eventState = 2;
                                    break;
                                case 1:
                                    menuIndex2 = 0;
                                    eventState = 1;
                                    break;
                                default:
                            }
                        } else hitButtonBack();
                        break;
                }
                // Back leaves the menu by breaking to eventState = 1; every other path returns and
                // keeps whatever state the action set.
                if (isHeld(131072) | hitButtonBack()) {
                    break;
                }
                return;
            default:
                return;
        }
        eventState = 1;
    }

    // sorts the owned items by category and indexes those matching the filter
    private static void filterInventory(byte typeFilter) {
        // items is cleared first, so a filter that matches nothing, including a typeFilter outside
        // 0..2, leaves it empty.
        items.removeAllElements();
        Vector sorted = new Vector();
        // The bucket pass over categories 0 to 10 keeps the original order within each category; a
        // slot whose category lies outside 0..10 is not copied back and drops out of slots.
        for (byte sec = 0; sec < 11; sec++) {
            for (short idx = 0; idx < slots.size(); idx++) {
                HeroSlot slot = (HeroSlot) slots.elementAt(idx);
                if (sec == slot.hero.category) {
                    sorted.addElement(slot);
                }
            }
        }
        slots.removeAllElements();
        for (short idx = 0; idx < sorted.size(); idx++) {
            slots.addElement(sorted.elementAt(idx));
        }
        sorted.removeAllElements();
        // The recorded indices refer to the reordered slots, so items must be rebuilt whenever
        // slots changes.
        for (short idx = 0; idx < slots.size(); idx++) {
            HeroSlot slot = (HeroSlot) slots.elementAt(idx);
            boolean match = false;
            byte type = slot.hero.category;
            // Filter 0 keeps categories 0 to 3, filter 1 keeps those Equipment.isSpecialCategory
            // accepts, and filter 2 keeps categories 5 and 10.
            if (typeFilter == 0) {
                if (type == 0 || type == 1 || type == 2 || type == 3) {
                    match = true;
                }
            } else if (typeFilter == 1) {
                if (Equipment.isSpecialCategory(type)) match = true;
            } else if (typeFilter == 2) {
                if (type == 5 || type == 10) match = true;
            }
            if (match) {
                // Stored as decimal text; handleInput turns it back into an index with
                // Integer.parseInt.
                items.addElement(new StringBuffer().append(idx).toString());
            }
        }
    }

    private static void filterShop(byte scrollOffset) {
        // Runs the same sort and filters as filterInventory, with scrollOffset as the filter, but
        // writes the matching indices into bulletList.
        bulletList.removeAllElements();
        Vector sorted = new Vector();
        // Reordering the shared slots list here also invalidates any indices already stored in
        // items.
        for (byte sec = 0; sec < 11; sec++) {
            for (short idx = 0; idx < slots.size(); idx++) {
                HeroSlot slot = (HeroSlot) slots.elementAt(idx);
                if (sec == slot.hero.category) {
                    sorted.addElement(slot);
                }
            }
        }
        slots.removeAllElements();
        for (short idx = 0; idx < sorted.size(); idx++) {
            slots.addElement(sorted.elementAt(idx));
        }
        sorted.removeAllElements();
        for (short idx = 0; idx < slots.size(); idx++) {
            HeroSlot slot = (HeroSlot) slots.elementAt(idx);
            boolean match = false;
            byte type = slot.hero.category;
            if (scrollOffset == 0) {
                if (type == 0 || type == 1 || type == 2 || type == 3) {
                    match = true;
                }
            } else if (scrollOffset == 1) {
                if (Equipment.isSpecialCategory(type)) match = true;
            } else if (scrollOffset == 2) {
                if (type == 5 || type == 10) match = true;
            }
            if (match) {
                bulletList.addElement(new StringBuffer().append(idx).toString());
            }
        }
    }
}
