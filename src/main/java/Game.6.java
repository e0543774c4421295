/*
 * Paints the game's menu screens on a full-screen canvas and handles their input within the same
 * call: a home screen with two sliding panels, a tabbed scene menu, a scrolling task list and its
 * detail page, a shop entry screen and a shop item list. Each draw method paints first and then
 * polls keys with isHeld and touch with the hit-test helpers, then updates static cursor fields or
 * calls changeScreen. All screen state is kept in static fields, so a screen reads what an earlier
 * screen left behind. For example, the task detail page finds its entry from the scroll offset,
 * cursor row and group kind that drawTaskList set. Entry.entries is indexed as groups of entries
 * sorted by their extra value; countByKind and countBefore give each group's size and start index.
 */
import com.nokia.mid.ui.FullCanvas;
import java.util.Vector;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Runs as a Runnable canvas, and every menu method shares the static fields below instead of
 * passing state, so the order in which screens are shown decides which values they see.
 */
public final class Game extends FullCanvas implements Runnable {

    static Entry currentPage;
    /**
     * Holds MapEffect objects; the list screens scan it for type 7, and a type-7 effect blocks the
     * rest of their input until it is dismissed.
     */
    static Vector eventQueue;
    static boolean loaded;
    public static Image[] images;
    static byte[] chunkData;
    static byte[][][] mapData;
    static int stage;
    /**
     * Zero selects the six-tab scene layout and the task-start behaviour; any other value selects
     * the seven-tab layout, where the detail page is read-only.
     */
    static int bossHp;
    static int subMode;
    static short[] dataShorts;
    static byte facingDirection;
    static Image panelImage;
    static Image frameImage;
    private static int coinCount;
    /**
     * drawTaskList compares this with 26 to decide whether to draw its title bar.
     */
    static int gameState;
    static Graphics screenGraphics;
    private static Image closeImage;
    static Image arrowImage;
    private static byte buttonIdx;
    /**
     * Index of the active tab in drawScene; it always moves together with cursorPos2 and is
     * clamped to 0..5 or 0..6 depending on the layout.
     */
    private static byte armorLevel;
    private short[] actionsA;
    private short[] actionsB;
    /**
     * Remembers which screen opened the shop: 1 returns to screen 45 on cancel, 2 returns to
     * screen 26, and any other value leaves cancel with no effect.
     */
    private static byte backAction;
    private static boolean showCursor;
    /**
     * Scroll offset of the task list: the number of rows of the current group hidden above the six
     * visible rows.
     */
    private static short gravity;
    /**
     * Selected row inside the visible window of the task list, kept in 0..5; the absolute row is
     * gravity + cursorRow.
     */
    private static short cursorRow;
    /**
     * Entry group shown by the task list, derived each frame as coinCount - 3 and passed to
     * countBefore.
     */
    private static byte heroDir;
    /**
     * Frame counter for the blinking start prompt; drawTaskList resets it after it passes 100, so
     * the byte never wraps.
     */
    private byte blinkTimer;
    private static Image bannerImage;
    static Image markerImage;
    private static Image barImage;
    private static Image doorImage;
    /**
     * Selected shop tab, 0 or 1; it indexes the screen ids 41 and 42 and the tab highlight.
     */
    private static byte doorState;
    private static Image panelImage2;
    private static Image tabImage;
    /**
     * Created lazily by initSprites; only the first array gets its three players there.
     */
    private static AnimationPlayer[] animArray1;
    private static AnimationPlayer[] animArray2;
    private static byte cursorRow2;
    private static byte activeGroupIndex;
    private static byte cursorCol;
    private static byte cursorRow3;
    private static byte choiceIndex;
    private static byte choiceCount;
    /**
     * Compared with items.size() before the item option popup opens, so it must index an existing
     * item.
     */
    private static int selectedIndex;
    private static int arrowCount;
    private static int[][] damageTable;
    private static int[][] costTable2;
    private static int[][] menuRectF;
    private byte menuCursor;
    /**
     * drawScene clears this when tab 3 is entered, before paintStore runs.
     */
    private static boolean buyMode;
    private static byte eventFrame;
    static AnimationPlayer cursorSprite;
    private static byte actionType;
    private static Vector items;
    static Hero[] players;
    static Image[] iconImages;
    private static Image[] buttonImages3;
    private static Image softKeyImage;
    private static byte[][] softKeyRegions;
    private static int touchX;
    private static int touchY;
    static boolean showQuit;
    static char[][][] glyphs;
    private static Image bannerBack;
    private static Image checkImage;
    private static int bannerTimer;
    /**
     * The four flags below pair up: bannerShown and exiting start a slide-in, and closeDone and
     * exitDone reverse it.
     */
    private static boolean bannerShown;
    private static boolean closeDone;
    static boolean exiting;
    private static boolean exitDone;
    /**
     * Slide offsets in pixels, stepped by 2 per frame between 0 and 18.
     */
    private static int closeAnim;
    private static int exitAnim;
    /**
     * Tab cursor of drawScene, moved in step with armorLevel and clamped the same way.
     */
    private static byte cursorPos2;
    private static byte drawState;
    /**
     * Offset that follows the tab cursor in drawScene, clamped to 0..2 in the six-tab layout and
     * 0..3 in the seven-tab layout.
     */
    private static byte loadSlot;
    /**
     * Option index in the item popup; it wraps around at both ends of the array that gridFrame
     * selects.
     */
    private static int menuIndex2;
    private static int[] cellY;
    private static int[] cellCounts;
    private static int[] cellTypes;
    /**
     * Selects which of cellY, cellCounts or cellTypes sets the number of popup options.
     */
    private static byte gridFrame;
    /**
     * When true, the popup cursor is frozen and the next cancel only clears this flag.
     */
    private static boolean gridReady;
    /**
     * While true, quantity input takes over the popup through handleCountInput until it is
     * cleared.
     */
    private static boolean busy2;
    private static byte buyQuantity;
    private static byte countB;

    /**
     * Draws the home screen and advances the two slide animations by one frame each call, so both
     * panels only move while this method is called every frame.
     */
    private void drawHomeScreen() {
        drawBackground(screenGraphics);
        drawMenuFrame(screenGraphics, 0);
        drawPanel(screenGraphics, 40, 65, 161, 190, 1);
        for (int i = 0; i < 1; i++) {
            screenGraphics.setColor(16764779);
            screenGraphics.fillRoundRect(56, 175, 128, 26, 8, 8);
            if (!bannerShown && !exiting) {
                // With no panel open or opening, strip 2 of the six horizontal strips in
                // bannerBack is drawn at a fixed x of 132. For example, a 120-pixel image gives
                // 20-pixel strips, so the source starts at y 40.
                drawRegion(bannerBack, 0, 2 * (bannerBack.getHeight() / 6), bannerBack.getWidth(), bannerBack.getHeight() / 6, 0, 132, 181,
                        17);
            } else {
                // The same strip is shifted right by closeAnim for button 0 always, and for button
                // 1 only while the left panel is shown.
                switch (buttonIdx) {
                    case 0:
                        drawRegion(bannerBack, 0, 2 * (bannerBack.getHeight() / 6), bannerBack.getWidth(), bannerBack.getHeight() / 6, 0, 132 + closeAnim,
                                181, 17);
                        break;
                    case 1:
                        if (bannerShown) {
                            drawRegion(bannerBack, 0, 2 * (bannerBack.getHeight() / 6), bannerBack.getWidth(), bannerBack.getHeight() / 6, 0, 132 + closeAnim,
                                    181, 17);
                        } else {
                            drawRegion(bannerBack, 0, 2 * (bannerBack.getHeight() / 6), bannerBack.getWidth(), bannerBack.getHeight() / 6, 0, 132, 181,
                                    17);
                        }
                        break;
                    default:
                        break;
                }
            }
        }
        // Opening: the offset grows 0, 2, 4 up to 18 and then holds, so the slide takes nine
        // frames and stays while bannerShown is set and closeDone is not.
        if (bannerShown && !closeDone) {
            drawLeftSlide(32, 77);
            if ((closeAnim += 2) > 18) {
                closeAnim = 18;
            }
        }
        // Closing runs the same steps backwards, 18 down to 0. Only when it reaches 0 are both
        // flags cleared and updateMusic called, so the call happens once per close.
        if (closeDone && (closeAnim -= 2) <= 0) {
            closeAnim = 0;
            bannerShown = false;
            closeDone = false;
            updateMusic();
        }
        // The right panel follows the same 0..18 cycle with exitAnim; its close ends with one call
        // to Main.vibrate2.
        if (exiting && !exitDone) {
            drawRightSlide(32, 86);
            if ((exitAnim += 2) > 18) {
                exitAnim = 18;
            }
        }
        if (exitDone && (exitAnim -= 2) <= 0) {
            exitAnim = 0;
            exiting = false;
            exitDone = false;
            Main.vibrate2();
        }
        // The anchor value 17 is Graphics.HCENTER | Graphics.TOP, so the image is centred on x
        // 120.
        screenGraphics.drawImage(closeImage, 120, 10, 17);
        drawSoftKeys(0, 0);
        drawTitleHalf(56, 175, 0);
        drawTitleHalf(162, 186, 1);
        // The blinking cursor moves down 30 pixels per button: y 175 for button 0 and 205 for
        // button 1.
        drawBlink(screenGraphics, 160, 175 + buttonIdx * 30);
    }

    /**
     * Every menu screen draws this same 176 by 208 background at 32,56 before its own content.
     */
    private static void drawFrame(Graphics graphics) {
        drawMenuBack(graphics, 32, 56, 176, 208);
    }

    /**
     * Paints the tab chosen by armorLevel and then moves tabs or leaves the scene. With bossHp 0
     * there are six tabs (0..5); otherwise there are seven, with the task detail at 5 and the list
     * at 6. Each case resets that tab's sub-state before painting it, so re-entering a tab starts
     * from its first item.
     */
    private void drawScene(Graphics graphics) {
        drawState = 1;
        drawFrame(graphics);
        if (bossHp == 0) {
            switch (armorLevel) {
                case 0:
                    drawCharacterPanel(graphics, false);
                    break;
                case 1: {
                    actionType = (byte) 0;
                    filterInventory((byte) 0);
                    drawMainScreen(graphics, false, (byte) 0);
                    break;
                }
                case 2: {
                    activeGroupIndex = 0;
                    filterSlotsByType((byte) 1, eventFrame);
                    paintInventory(graphics, false);
                    break;
                }
                case 3:
                    buyMode = false;
                    menuCursor = 0;
                    paintStore(graphics, false);
                    break;
                case 4:
                    drawMainMenu(graphics, false, (byte) 0);
                    break;
                case 5:
                    bannerTimer = 0;
                    resetBanner();
                    drawListScreen(graphics);
                    break;
                default:
                    break;
            }
        } else {
            switch (armorLevel) {
                case 0:
                    activeGroupIndex = 0;
                    cursorRow2 = 0;
                    drawCharacterPanel(graphics, false);
                    break;
                case 1: {
                    actionType = (byte) 0;
                    filterInventory((byte) 0);
                    drawMainScreen(graphics, false, (byte) 0);
                    break;
                }
                case 2: {
                    activeGroupIndex = 0;
                    filterSlotsByType((byte) 1, eventFrame);
                    paintInventory(graphics, false);
                    break;
                }
                case 3:
                    buyMode = false;
                    paintStore(graphics, false);
                    break;
                case 4:
                    drawMainMenu(graphics, false, (byte) 0);
                    break;
                case 5:
                    drawTaskDetail(graphics);
                    break;
                case 6:
                    bannerTimer = 0;
                    resetBanner();
                    drawListScreen(graphics);
                    break;
                default:
                    break;
            }
        }
        drawStatusLine(graphics);
        // The tutorial hint is shown only in the seven-tab layout with bossHp exactly 1, flag 1
        // set and subMode 0.
        if ((isFlagSet(1)) && bossHp == 1 && subMode == 0) {
            drawTutorialHint(screenGraphics);
            updateTutorial();
        }
        int step = 1;
        if (bossHp == 0) {
            // The non-short-circuit | evaluates the key test and the touch test on every frame,
            // even when the key is already held.
            if (isHeld(260) | isRectTapped(0, costTable2)) {
                cursorPos2--;
                armorLevel--;
                if (cursorPos2 < 0) {
                    cursorPos2 = 0;
                    armorLevel = 0;
                }
                // Moving left below tab 5 lowers the offset, with a floor of 0. Moving right past
                // tab 3 raises it, with a cap of 2. Starting from tab 3 at offset 0: moving to 4
                // gives 1 and to 5 gives 2; moving back to 4 gives 1 and to 3 gives 0.
                if (cursorPos2 < 5 && --loadSlot < 0) {
                    loadSlot = 0;
                }
            } else if (isHeld(1032) | isRectTapped(arrowCount, costTable2)) {
                cursorPos2++;
                armorLevel++;
                if (cursorPos2 > 5) {
                    armorLevel = 5;
                    cursorPos2 = 5;
                }
                if (cursorPos2 > 3 && ++loadSlot > 2) {
                    loadSlot = 2;
                }
            }
        } else {
            if (isHeld(260) | isRectTapped(0, costTable2)) {
                // Only the seven-tab layout resets MenuRenderer when the tab changes.
                MenuRenderer.reset();
                cursorPos2--;
                armorLevel--;
                if (cursorPos2 < 0) {
                    cursorPos2 = 0;
                    armorLevel = 0;
                }
                // Same follow rule with a seven-tab range: moving left below tab 6 decrements,
                // moving right past tab 3 increments, capped at 3. So tabs 4, 5 and 6 map to
                // offsets 1, 2 and 3.
                if (cursorPos2 < 6 && --loadSlot < 0) {
                    loadSlot = 0;
                }
            } else if (isHeld(1032) | isRectTapped(arrowCount, costTable2)) {
                MenuRenderer.reset();
                cursorPos2++;
                armorLevel++;
                if (cursorPos2 > 6) {
                    armorLevel = 6;
                    cursorPos2 = 6;
                }
                if (cursorPos2 > 3 && ++loadSlot > 3) {
                    loadSlot = 3;
                }
            }
        }
        if (bossHp == 0) {
            Game self = this;
            // Confirm maps the tab index to a screen id through actionsA, so actionsA needs at
            // least six entries and actionsB at least seven.
            if (isHeld(1114624) | hitButton4()) {
                showCursor = true;
                changeScreen(self.actionsA[armorLevel]);
            } else if (isHeld(131072) | hitCancel()) {
                // Cancel leaves the scene for screen 26 in the six-tab layout and screen 8 in the
                // other.
                changeScreen(26);
            }
        } else {
            Game self = this;
            if (isHeld(1114624) | hitButton4()) {
                showCursor = true;
                changeScreen(self.actionsB[armorLevel]);
            } else if (isHeld(131072) | hitCancel()) {
                changeScreen(8);
            }
        }
    }

    /**
     * Counts entries whose extra equals kind by starting from the array length and subtracting
     * each mismatch. An empty array gives 0.
     */
    private static short countByKind(byte kind) {
        short count = (short) Entry.entries.length;
        for (int i = 0; i < Entry.entries.length; i++) {
            if (Entry.entries[i].extra != kind) {
                count--;
            }
        }
        return count;
    }

    // Index of the first entry of the given kind; entries are grouped by kind
    private short countBefore(byte kind) {
        // Adds the sizes of the groups before the requested kind, so entries must be sorted by
        // extra. For example, with group sizes 4, 3 and 5, kind 2 starts at index 7 and kind 3 at
        // index 12. Kinds outside 0..3 give 0. The three counts rescan the whole array on every
        // call.
        short total = 0;
        short first = countByKind((byte) 0);
        short second = countByKind((byte) 1);
        short third = countByKind((byte) 2);
        switch (kind) {
            case 0:
                total = 0;
                break;
            case 1:
                total = (short) (first + 0);
                break;
            case 2:
                total = (short) (first + 0 + second);
                break;
            case 3:
                total = (short) (first + 0 + second + third);
                break;
            default:
                break;
        }
        return total;
    }

    /**
     * Draws six rows of the current group with the selected row expanded, then handles scrolling
     * and choosing an entry. The row count and scroll limits use the size of the kind-0 group, and
     * entry indices add the start of the heroDir group.
     */
    private void drawTaskList(Graphics graphics, boolean flag) {
        // For example, a coinCount of 4 selects group 1, which starts right after all kind-0
        // entries.
        heroDir = (byte) (coinCount - 3);
        short total = countByKind((byte) 0);
        drawFrame(graphics);
        if (gameState == 26) {
            drawTitleBar(graphics, 39, 60);
            screenGraphics.setColor(255);
            screenGraphics.drawString("任务列表", 120, 63, 17);
        }
        int y = 95;
        // Row r shows entries[gravity + r + group start]. With gravity 2, row 3 and a group start
        // of 7, that is entries[12]. Rows at or past total get null, which drawTaskRow draws as an
        // empty panel.
        for (byte row = 0; row < 6; row++) {
            Entry entry = null;
            if (gravity + row < total) {
                entry = Entry.entries[gravity + row + countBefore(heroDir)];
            }
            // drawTaskRow returns the next y, 40 pixels lower for the selected row and 22 for the
            // others, so the rows below shift when the selection moves.
            if (row == cursorRow) {
                y = drawTaskRow(entry, graphics, 43, y, true);
                byte stars = entry.stars;
                byte state = entry.state;
                byte starCount = stars;
                int iconY = y - 20;
                int x = 43;
                Graphics gfx = graphics;
                int width = doorImage.getWidth();
                // The entry state picks an 11-pixel strip of doorImage: state 2 uses the top strip
                // and adds one bar per star, state 0 the second strip, state 3 the third. Other
                // states draw no icon.
                if (state == 2) {
                    drawRegion(doorImage, 0, 0, width, 11, 0, 45, iconY + 3, 20);
                    for (int k = 0; k < starCount; k++) {
                        gfx.drawImage(barImage, 73 + k * barImage.getWidth(), iconY, 20);
                    }
                } else if (state == 0) {
                    drawRegion(doorImage, 0, 11, width, 11, 0, 45, iconY + 3, 20);
                } else if (state == 3) {
                    drawRegion(doorImage, 0, 22, width, 11, 0, 45, iconY + 3, 20);
                }
            } else {
                y = drawTaskRow(entry, graphics, 43, y, false);
            }
            y += 2;
        }
        // The scroll bar gets the last row index as its maximum and the absolute selected row as
        // its position.
        drawScrollBar(graphics, 193, 95, y - 95, total - 1, gravity + cursorRow, 6, 20);
        graphics.setColor(16777215);
        graphics.drawString("商店", 5, 291, 20);
        graphics.drawString("系统", 199, 291, 20);
        blinkTimer++;
        // Math.abs guards the modulo against a negative counter. With resets after 100, the prompt
        // is visible for 10 frames and hidden for the next 10.
        if (Math.abs(blinkTimer) % 20 < 10) {
            graphics.setColor(10053222);
            graphics.drawString("按确认键开始", 120, 266, 17);
        }
        if (blinkTimer > 100) {
            blinkTimer = 0;
        }
        Entry next = null;
        // The entry after the cursor is looked up only while its index stays before the kind-2
        // group. It is used to refuse moving down onto a state-3 entry.
        if (gravity + cursorRow + countBefore(heroDir) + 1 < countBefore((byte) 2)) {
            next = Entry.entries[gravity + cursorRow + countBefore(heroDir) + 1];
        }
        // A pending type-7 effect takes the input until it is dismissed
        boolean running = true;
        // Only the first type-7 effect counts: it is painted every frame, a press of the mask
        // removes it, and in either case the rest of the input is skipped for this frame.
        short index = 0;
        while (index < eventQueue.size()) {
            MapEffect li;
            if ((li = (MapEffect) eventQueue.elementAt(index)).type != 7) {
                index++;
                continue;
            }
            li.paint(screenGraphics);
            if (isHeld(1245696)) {
                eventQueue.removeElementAt(index);
            }
            running = false;
            break;
        }
        if (!running) return;
        // Up moves the cursor within the window first and scrolls only when the cursor is already
        // at row 0. Both values stop at 0.
        if (isHeld(65) || isTouchKeyDown(65)) {
            MenuRenderer.reset();
            if (--cursorRow < 0) {
                cursorRow = 0;
                if (--gravity < 0) {
                    gravity = 0;
                    return;
                }
            }
        } else if (isHeld(4098) || isTouchKeyDown(4098)) {
            MenuRenderer.reset();
            // A state-3 entry below the cursor blocks the move and queues effect 19 instead.
            if (next != null && next.state == 3) {
                MapEffect.addTyped(120, 160, 19);
                return;
            }
            // Down scrolls once the cursor is on row 5, with gravity capped at total - 6. For
            // example, with 10 entries gravity stops at 4, showing rows 4 to 9.
            if (++cursorRow > 5) {
                cursorRow = 5;
                if (++gravity > total - cursorRow - 1) {
                    gravity = (short) (total - cursorRow - 1);
                    return;
                }
            }
        } else if (isHeld(1049088) | hitTest(touchX, touchY, 39, 257, 24, 15)) {
            Entry target;
            // A state-3 entry queues effect 12, and a visible state-2 entry queues effect 13.
            // Neither opens the detail page. Otherwise startMode is -1 for ids above 2 and 0 for
            // the rest, before screen 40.
            if ((target = Entry.entries[gravity + cursorRow + countBefore(heroDir)]).state == 3) {
                MapEffect.addTyped(120, 160, 12);
                return;
            }
            if (target.state == 2 && target.isVisible()) {
                MapEffect.addTyped(120, 160, 13);
                return;
            }
            if (target.id > 2) {
                TaskRecord.startMode = -1;
            } else {
                TaskRecord.startMode = 0;
            }
            MenuRenderer.reset();
            changeScreen(40);
        } else if (isHeld(131072)) {
            // Back resets the scene tab cursors to their first position without calling
            // changeScreen.
            resetState();
            armorLevel = 0;
            cursorPos2 = 0;
            loadSlot = 0;
            showCursor = false;
            backAction = 0;
        } else if (isHeld(65536)) {
            // Opening the shop from here stores 2, so cancelling the shop returns to screen 26.
            backAction = 2;
            changeScreen(27);
        }
    }

    /**
     * Draws count copies of barImage side by side, each one image width apart, at the fixed
     * position 100,183.
     */
    static void drawBar(Graphics graphics, int x, int y, int count) {
        for (int i = 0; i < count; i++) {
            graphics.drawImage(barImage, 100 + i * barImage.getWidth(), 183, 20);
        }
    }

    static void drawSlot(int x, int y, int index) {
        // bannerImage is four horizontal strips, and index picks one. Because index is multiplied
        // by the height before dividing, a height of 82 gives index 2 a source y of 41 and a strip
        // height of 20.
        drawRegion(bannerImage, 0, index * bannerImage.getHeight() / 4, bannerImage.getWidth(),
                bannerImage.getHeight() / 4, 0, x, y, 20);
    }

    /**
     * Shows the entry under the task list cursor, so it depends on gravity, cursorRow and heroDir
     * being left as drawTaskList set them. In the six-tab layout confirm starts that entry's
     * stage; in the other layout the page is read-only and only cancel works.
     */
    private void drawTaskDetail(Graphics graphics) {
        Entry entry = Entry.entries[gravity + cursorRow + countBefore(heroDir)];
        drawFrame(graphics);
        drawTitleBar(graphics, 39, 61);
        if (bossHp == 0) {
            graphics.setColor(255);
            graphics.drawString("任务说明", 120, 63, 17);
        } else {
            drawStatusLine(graphics);
        }
        drawPanel(graphics, 39, 94, 162, 20, 1);
        MenuRenderer.setTextWidth(entry.getName());
        // The name's x is computed as (240 - width) / 2 - width / 2. For example, a width of 100
        // gives 70 - 50 = 20.
        Entry.drawText(graphics, entry.getName(), (240 - entry.getTextWidth()) / 2 - entry.getTextWidth() / 2, 92,
                MenuRenderer.setMaxWidth(150), 20, 4858888);
        drawPanel(graphics, 39, 117, 162, 123, 0);
        drawPanel(graphics, 41, 126, 62, 10, 1);
        drawPanel(graphics, 44, 146, 56, 11, 2);
        drawPanel(graphics, 44, 162, 56, 11, 2);
        drawPanel(graphics, 44, 178, 56, 11, 2);
        drawPanel(graphics, 53, 196, 18, 18, 2);
        drawPanel(graphics, 74, 196, 18, 18, 2);
        drawTiledPanel(graphics, 105, 120, 96, 117);
        drawSlot(53, 123, 0);
        drawSlot(49, 145, 1);
        graphics.drawImage(markerImage, 70, 149, 20);
        drawSlot(49, 160, 2);
        graphics.drawImage(markerImage, 70, 164, 20);
        drawSlot(49, 175, 3);
        entry.drawIconA(graphics, iconImages[0], 75, 148, 0);
        entry.drawIconB(graphics, iconImages[0], 75, 163, 0);
        entry.drawRequirements(graphics, 52, 195);
        entry.drawDescription(graphics, 110, 128, 92, MenuRenderer.computeOffset(5), 1,
                20, 16777215);
        if (bossHp == 0) {
            drawLabelBox(screenGraphics, 2, 1, 32, 56);
        } else {
            Graphics screen = screenGraphics;
            int x = 2;
            int y = 56;
            int w = 32;
            int gap = 1;
            int rows = 2;
            Graphics gfx = screen;
            // The anchor value 24 is Graphics.TOP | Graphics.RIGHT, so soft-key region 1 ends at x
            // 198.
            drawInfoBar(screen, 39, 244, 162, 12, 1);
            drawRegion(softKeyImage, softKeyRegions[1][0], softKeyRegions[1][1], softKeyRegions[1][2], softKeyRegions[1][3],
                    0, 198, 244, 24);
        }

        if (bossHp == 0) {
            if (isHeld(1114624) | hitButton4()) {
                // Unpauses the world and hides the quit prompt. It then records the entry as
                // currentPage before starting the stage, because playStageSound reads currentPage.
                World.paused = false;
                showQuit = false;
                currentPage = entry;
                Entry.startStage(entry);
                Entry.playStageSound(currentPage);
                World.phase = 0;
            } else if (isHeld(131072) | hitCancel()) {
                MenuRenderer.reset();
                changeScreen(26);
            }
        } else if (isHeld(131072) | hitCancel()) {
            // In the seven-tab layout, cancel hides the cursor and returns to screen 9 instead of
            // 26.
            showCursor = false;
            changeScreen(9);
        }
    }

    /**
     * Returns the y where the next row starts. A selected row with an entry is a 40-pixel panel;
     * every other case, including a selected null entry, is a 22-pixel panel.
     */
    private static int drawTaskRow(Entry entry, Graphics graphics, int x, int y, boolean selected) {
        int textX = 148;
        if (selected && entry != null) {
            drawPanel(graphics, 43, y, 148, 40, 2);
            if (entry != null) {
                if (entry.isVisible()) {
                    // A visible entry gets a check mark at x 152, and its label width shrinks from
                    // 144 to 105.
                    textX = 109;
                    graphics.drawImage(checkImage, 152, y + 3, 20);
                }
                entry.drawLabel(graphics, 45, y + 3 - 5, textX - 4);
            }
            return y + 22 + 18;
        }
        drawPanel(graphics, 43, y, 148, 22, 1);
        if (entry != null) {
            if (entry.isVisible()) {
                textX = 109;
                graphics.drawImage(checkImage, 152, y + 3, 20);
            }
            // An unselected row whose state is neither 0 nor 2 shows glyph block 184 in place of
            // its label.
            if (entry.state != 2 && entry.state != 0) {
                drawTextBlock(glyphs[184], graphics, 45, y + 3 - 3, 120, 0, 65280);
            } else {
                entry.drawLabel(graphics, 45, y + 3 - 5, textX - 4);
            }
        }
        return y + 22;
    }

    /**
     * Shop entry screen with two tabs. doorState picks screen 41 or 42 on confirm, after the item
     * list for category 0 is rebuilt by the method that tab needs.
     */
    private void drawShopMenu(Graphics graphics) {
        Hero hero = players[0];
        drawFrame(graphics);
        drawTitleBar(graphics, 39, 60);
        graphics.setColor(255);
        graphics.drawString("聚源店铺", 120, 63, 17);
        drawButton(graphics, 82, 94, 70, 25, 3, actionType);
        drawItemGrid(graphics, 32, 56, cursorCol + choiceIndex, 2);
        drawSlotSelector(27, 56, actionType);
        drawSlotRow(graphics, 48, 212, (byte) 0);
        drawImageRow(graphics, panelImage2, 40, 233, 162);
        graphics.drawImage(buttonImages3[0], 41, 232, 20);
        graphics.drawImage(buttonImages3[1], 192, 233, 20);
        drawValue(iconImages[2], hero.getGold(), 190, 233, 0, 1, graphics);
        short[] ids = new short[]{41, 42};
        drawTiledPanel(graphics, 89, 151, 64, 30);
        for (byte index = 0; index < ids.length; index++) {
            // The unselected tabs come from quarters 2 and 3 of tabImage. The selected tab is then
            // redrawn on top from quarter doorState. For example, a 40-pixel image places tab 1
            // selected from source y 10 at x 130.
            drawRegion(tabImage, 0, tabImage.getHeight() / 2 + index * (tabImage.getHeight() / 4),
                    tabImage.getWidth(), tabImage.getHeight() / 4, 0, 100 + index * 30, 160, 20);
        }
        drawRegion(tabImage, 0, doorState * (tabImage.getHeight() / 4), tabImage.getWidth(), tabImage.getHeight() / 4,
                0, 100 + doorState * 30, 160, 20);
        drawLabelBox(graphics, 2, 1, 32, 56);
        if (isHeld(131072) | hitCancel()) {
            switch (backAction) {
                case 1:
                    changeScreen(45);
                    break;
                case 2:
                    changeScreen(26);
                    break;
                default:
                    break;
            }
        } else if (isHeld(260) | isRectTapped(0, menuRectF)) {
            if (--doorState < 0) {
                doorState = 0;
            }
        } else if (isHeld(1032) | isRectTapped(arrowCount, menuRectF)) {
            if (++doorState > ids.length - 1) {
                doorState = (byte) (ids.length - 1);
            }
        } else if (isHeld(1114624) | hitButton4()) {
            // Resets the category, the popup mode and all grid cursors, so the item list always
            // opens on category 0 at its first cell.
            actionType = 0;
            choiceCount = 0;
            if (doorState == 0) {
                buildIndexListByType(actionType);
            } else {
                filterInventory(actionType);
            }
            choiceIndex = 0;
            cursorRow3 = 0;
            cursorCol = 0;
            changeScreen(ids[doorState]);
        }
    }

    /**
     * Shop item grid that works in three modes held in choiceCount: 0 picks a category, 1 moves a
     * cell cursor, and 2 runs the option popup for the chosen item. drawMainScreen paints the grid
     * and returns the last row that choiceIndex may scroll to.
     */
    private void drawItemList(Graphics graphics) {
        int maxRow = drawMainScreen(graphics, true, (byte) 1);
        drawTitleBar(graphics, 39, 60);
        graphics.setColor(255);
        graphics.drawString("聚源店铺", 120, 63, 17);
        // A type-7 effect blocks input just as in the task list, but here a button-4 tap can also
        // dismiss it.
        for (short index = 0; index < eventQueue.size(); index++) {
            MapEffect li;
            if ((li = (MapEffect) eventQueue.elementAt(index)).type == 7) {
                li.paint(screenGraphics);
                if (isHeld(1245696) | hitButton4()) {
                    eventQueue.removeElementAt(index);
                }
                return;
            }
        }
        Game self = this;
        switch (choiceCount) {
            case 0:
                if (isHeld(260) | isRectTapped(0, damageTable)) {
                    // Categories run from 0 to 2. At either limit the method returns without
                    // rebuilding; otherwise the list is rebuilt for the new category with the
                    // scroll reset.
                    if (--actionType < 0) {
                        actionType = 0;
                        return;
                    }
                    choiceIndex = 0;
                    if (doorState == 0) {
                        buildIndexListByType(actionType);
                        return;
                    }
                    filterInventory(actionType);
                } else if (isHeld(1032) | isRectTapped(arrowCount, damageTable)) {
                    if (++actionType > 2) {
                        actionType = 2;
                        return;
                    }
                    choiceIndex = 0;
                    if (doorState == 0) {
                        buildIndexListByType(actionType);
                        return;
                    }
                    filterInventory(actionType);
                } else if (isHeld(1118722) | hitButton4()) {
                    choiceCount = 1;
                    cursorCol = 0;
                    cursorRow3 = 0;
                    choiceIndex = 0;
                } else if (isHeld(131137) | hitCancel()) {
                    changeScreen(27);
                }
                break;
            case 1:
                // Mode 1 keeps cursorRow3 in 0..5 and cursorCol in 0..2. Moving past column 0
                // scrolls choiceIndex back, and at choiceIndex 0 it drops back to mode 0.
                if (isHeld(260)) {
                    if (--cursorRow3 < 0) {
                        cursorRow3 = 0;
                        return;
                    }
                } else if (isHeld(1032)) {
                    if (++cursorRow3 > 5) {
                        cursorRow3 = 5;
                        return;
                    }
                } else if (isHeld(65)) {
                    if (--cursorCol < 0) {
                        cursorCol = 0;
                        if (--choiceIndex < 0) {
                            choiceIndex = 0;
                            choiceCount = 0;
                            return;
                        }
                    }
                } else if (isHeld(4098)) {
                    // Moving past column 2 scrolls forward until choiceIndex reaches the last row
                    // that drawMainScreen reported.
                    if (++cursorCol > 2) {
                        cursorCol = 2;
                        if (++choiceIndex > maxRow) {
                            choiceIndex = (byte) maxRow;
                            return;
                        }
                    }
                } else if (isHeld(1114624) | hitButton4()) {
                    // The popup opens only when selectedIndex points inside items, and it always
                    // starts on option 0.
                    if (selectedIndex < items.size()) {
                        menuIndex2 = 0;
                        choiceCount = 2;
                        return;
                    }
                } else if (isHeld(131072) | hitCancel()) {
                    cursorCol = 0;
                    cursorRow3 = 0;
                    choiceIndex = 0;
                    choiceCount = 0;
                    return;
                }
                break;
            case 2:
                // While quantity input is active it takes all input, with mode 1 for shop tab 0
                // and mode 2 for tab 1.
                if (busy2) {
                    if (doorState == 0) self.handleCountInput((byte) 1);
                    else self.handleCountInput((byte) 2);
                    return;
                }
                switch (gridFrame) {
                    case 0:
                        if (isHeld(65)) {
                            // The option index wraps around while the popup is not frozen. For
                            // example, with three options, moving back from 0 gives 2 and moving
                            // forward from 2 gives 0.
                            if (!gridReady && --menuIndex2 < 0) {
                                menuIndex2 = cellY.length - 1;
                            }
                        } else if (isHeld(4098)) {
                            if (!gridReady && ++menuIndex2 > cellY.length - 1) {
                                menuIndex2 = 0;
                            }
                        } else if (isHeld(1114624) | hitButton4()) {
                            MenuRenderer.reset();
                            // Option 0 freezes the popup, option 1 starts quantity input at 1, and
                            // option 2 closes the popup back to mode 1.
                            switch (menuIndex2) {
                                case 0:
                                    gridReady = true;
                                    break;
                                case 1:
                                    buyQuantity = 1;
                                    countB = 1;
                                    busy2 = true;
                                    break;
                                case 2:
                                    gridReady = false;
                                    choiceCount = 1;
                                    break;
                                default:
                                    break;
                            }
                        }
                        break;
                    case 1:
                        if (isHeld(65)) {
                            if (!gridReady && --menuIndex2 < 0) {
                                menuIndex2 = cellCounts.length - 1;
                            }
                        } else if (isHeld(4098)) {
                            if (!gridReady && ++menuIndex2 > cellCounts.length - 1) {
                                menuIndex2 = 0;
                            }
                        } else if (isHeld(1114624) | hitButton4()) {
                            MenuRenderer.reset();
                            switch (menuIndex2) {
                                case 0:
                                    gridReady = true;
                                    break;
                                case 1:
                                    buyQuantity = 1;
                                    countB = 1;
                                    busy2 = true;
                                    break;
                                case 2:
                                    gridReady = false;
                                    choiceCount = 1;
                                    break;
                                default:
                                    break;
                            }
                        }
                        break;
                    case 2:
                        if (isHeld(65)) {
                            if (!gridReady && --menuIndex2 < 0) {
                                menuIndex2 = cellTypes.length - 1;
                            }
                        } else if (isHeld(4098)) {
                            if (!gridReady && ++menuIndex2 > cellTypes.length - 1) {
                                menuIndex2 = 0;
                            }
                        } else if (isHeld(1114624) | hitButton4()) {
                            MenuRenderer.reset();
                            switch (menuIndex2) {
                                case 0:
                                    gridReady = true;
                                    break;
                                case 1:
                                    buyQuantity = 1;
                                    countB = 1;
                                    busy2 = true;
                                    break;
                                case 2:
                                    gridReady = false;
                                    choiceCount = 1;
                                    break;
                                default:
                                    break;
                            }
                        }
                        break;
                    default:
                        break;
                }
                // Cancel first unfreezes a frozen popup; only a second cancel returns to mode 1.
                if (isHeld(131072) | hitCancel()) {
                    if (gridReady) {
                        gridReady = false;
                        return;
                    }
                    choiceCount = 1;
                }
                break;
            default:
                break;
        }
    }

    /**
     * Fills only the slots that are still null, so repeated calls keep existing players and their
     * animation state. The three players in animArray1 and cursorSprite are created here, while
     * animArray2 is given empty slots. The two group cursors are reset on every call.
     */
    private static void initSprites() {
        if (animArray1 == null) {
            animArray1 = new AnimationPlayer[3];
        }
        if (animArray2 == null) {
            animArray2 = new AnimationPlayer[3];
        }
        if (animArray1[0] == null) {
            animArray1[0] = new AnimationPlayer(8, 0, false);
        }
        if (animArray1[1] == null) {
            animArray1[1] = new AnimationPlayer(5, 0, false);
        }
        if (animArray1[2] == null) {
            animArray1[2] = new AnimationPlayer(6, 0, false);
        }
        if (cursorSprite == null) {
            cursorSprite = new AnimationPlayer(16, 0, false);
        }
        cursorRow2 = 0;
        activeGroupIndex = 0;
    }

}
