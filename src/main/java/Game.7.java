/*
 * Draws and drives an inventory or shop screen on a Nokia FullCanvas, and handles quick-slot use.
 * drawMainScreen shows a 3×6 page of icons taken from the shared item lists, a quick-slot bar, the
 * player's gold, tab arrows and pop-up panels, choosing what to show from gameState, choiceCount,
 * actionType, doorState and the recovery argument. Helper methods tile images into bordered panels
 * and crop the last row and column of tiles so they fit. Quick-slot contents are kept in inventory
 * as (type, value) pairs, one pair per slot: assignSlot writes them, while drawSlotRow and useSlot
 * read them and clear pairs whose item no longer exists. The touch helpers move the stored touch
 * point off-screen once it hits, so one touch triggers one action.
 */
import com.nokia.mid.ui.FullCanvas;
import java.util.Vector;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Game extends FullCanvas implements Runnable {

    static byte[][][] mapData;
    static int stage;

    static short[] bgLayer;
    static boolean dialogOpen;
    static Image screenImage;
    static int gameState;
    /**
     * When recovery is 1, a value of 0 makes the grid and its panels read Hero2 entries through
     * getItemAt; any other value makes them read HeroSlot entries through getSlotAt.
     */
    private static byte doorState;
    private static Image panelImage2;
    /**
     * Row of the highlighted cell in the visible page: selectedIndex adds cursorCol * 6.
     */
    private static byte cursorCol;
    /**
     * Column of the highlighted cell, 0 to 5, added directly into selectedIndex.
     */
    private static byte cursorRow3;

    /**
     * Number of rows the page is scrolled down; each step moves the first visible index on by 6.
     */
    private static byte choiceIndex;
    /**
     * Display mode read by drawMainScreen: 0 shows tab arrows, 1 shows the cell highlight and item
     * name, 2 shows a menu next to the cell, and 3 shows the slot-bar cursor.
     */
    private static byte choiceCount;
    private static int selectedIndex;
    /**
     * Pixel offset shared by every drawBouncingImage call. It climbs from -1 to 4 and falls back
     * again, and gameOver gives the direction.
     */
    private static byte hitFlag;
    /**
     * Counter that wraps to 0 once it passes 20. It only changes inside drawBouncingImage.
     */
    private static byte comboCount2;
    /**
     * Direction of the hitFlag bounce: false while it rises and true while it falls.
     */
    private static boolean gameOver;
    /**
     * Limit for tab 0: the scroll-row cap in state 31 and the size threshold in hasEnoughItems.
     * baseMp and baseAtk play the same part for tabs 1 and 2.
     */
    private static int baseHp;
    private static int baseMp;
    private static int baseAtk;
    /**
     * One entry per quick slot. Its length sets the slot count, and its values are the slot
     * numbers drawn on the bar and matched by useSlot.
     */
    static final byte[] dataBuffer;
    /**
     * Index of the quick slot highlighted in mode 3.
     */
    private static byte barCursor;
    /**
     * Two shorts per quick slot s: inventory[2s] is the kind (1 means a HeroSlot item) and
     * inventory[2s+1] is the id plus one, where 0 means the slot is empty.
     */
    static short[] inventory;
    /**
     * Selected tab, 0 to 2. It chooses the row cap, the arrows, the menu coordinate arrays and the
     * fireImage band.
     */
    private static byte actionType;
    /**
     * Only its size is read here; it sets how many rows the page can scroll.
     */
    private static Vector items;
    /**
     * Read right after filterShop(tab) in hasEnoughItems; only its size is used.
     */
    private static Vector bulletList;

    static Hero[] players;

    static Image[] iconImages;

    private static Image[] buttonImages3;
    /**
     * Quick slots are laid out itemBackHeight + 1 pixels apart.
     */
    private static byte itemBackHeight;
    static Image cloudImage;

    /**
     * Tile width of cloudImage in drawTiledPanel. It must be nonzero, because it is used as a
     * divisor.
     */
    private static byte cloudFrame;
    /**
     * Tile height of cloudImage in drawTiledPanel. It must be nonzero, because it is used as a
     * divisor.
     */
    private static byte cloudSpeed;
    private static Image[] barImages2;
    private static Image[] frameImages;

    /**
     * Tile width of frameImages[1] in drawFramedPanel. It must be nonzero.
     */
    private static byte flowerFrame;
    /**
     * Tile height of frameImages[1] in drawFramedPanel. It must be nonzero.
     */
    private static byte frameTileH;
    private static Image bushImage;
    private static Image crateImage;
    private static Image fireImage;
    /**
     * Last touch position. The tap helpers set it to -3 after a hit so the same touch is not
     * matched twice.
     */
    private static int touchX;
    private static int touchY;
    static char[][][] glyphs;
    private static Image emblemImage;
    private static Image confirmImage;
    private static Image badgeImage;

    /**
     * Distance the tab arrows are pushed outward from their resting x positions.
     */
    private static int slideOffset;
    /**
     * Set to the point 22 px right of the highlighted cell, and only while choiceCount is 1. Mode
     * 2 menus open at the value left by the last mode-1 frame.
     */
    private static int cursorX;
    private static int cursorY;
    /**
     * Paired x and y arrays passed to drawMenuList. The HeroSlot menu picks the pair by tab (0, 1,
     * 2), and cellX through bowYs2 do the same for the recovery menus.
     */
    private static int[] arrowXs0;
    private static int[] arrowYs0;
    private static int[] arrowXs1;
    private static int[] arrowYs1;
    private static int[] arrowXs2;
    private static int[] arrowYs2;
    private static int[] cellX;
    private static int[] cellY;
    private static int[] cellStates;
    private static int[] cellCounts;
    private static int[] cellTimers;
    private static int[] cellTypes;
    private static int[] bowXs0;
    private static int[] bowYs0;
    private static int[] bowXs1;
    private static int[] bowYs1;
    private static int[] bowXs2;
    private static int[] bowYs2;
    /**
     * Holds the tab of the last HeroSlot menu drawn in mode 2. gridFrame does the same for the
     * recovery menus.
     */
    private static byte gridPhase;
    /**
     * While set, a detail panel for the selected HeroSlot is drawn over the grid.
     */
    private static boolean actionLocked;
    /**
     * While recovery is not 1, shows a panel with the gaugeLevel number.
     */
    private static boolean cancelLocked;
    private static byte gaugeLevel;
    private static byte gridFrame;
    /**
     * While set, a detail panel is drawn; doorState picks whether it shows a Hero2 or a HeroSlot.
     */
    private static boolean gridReady;
    /**
     * Opens the quantity panel. buying2 (Hero2 side) or gridPaused (HeroSlot side) hides it and
     * shows a message instead.
     */
    private static boolean busy2;
    private static boolean buying2;
    /**
     * Written during drawing as buyQuantity * getExtra(), so it always matches the last purchase
     * panel drawn.
     */
    private static int cost;
    private static boolean gridFlipped;
    private static byte buyQuantity;
    private static byte countB;
    private static byte countC;
    private static boolean gridPaused;
    /**
     * Written during drawing as countB * (getExtra() / 10), using integer division.
     */
    private static int gridScore;
    private static boolean gridEnded;


    /**
     * Draws the whole screen for one frame and returns the number of rows the list can scroll
     * beyond the first, which is ceil(count / 6) - 1 with a minimum of 0. The order matters:
     * background first, then the grid, the slot bar and gold, then mode overlays, and pop-up
     * panels last so they cover everything else.
     */
    private int drawMainScreen(Graphics g, boolean playAnim, byte recovery)
    {
        int count = items.size();
        // Worked out before the grid loop so each cell can be compared with it. Example: cursorCol
        // 1, cursorRow3 4, choiceIndex 2 gives 6 + 4 + 12 = 22.
        selectedIndex = cursorCol * 6 + cursorRow3 + choiceIndex * 6;
        int extraRows;

        // count / 6 - 3 + 2 is count / 6 - 1, and one more row is added for a partial last row.
        // Example: 20 items gives 3 - 1 = 2, plus 1 for the 2 leftover items, so 3. Seven items
        // gives 0 + 1 = 1, and six or fewer give 0. In state 31 the result is also capped by the
        // current tab's limit.
        if (gameState == 31)
        {
            extraRows = count / 6 - 3 + 2;
            if (extraRows < 0) extraRows = 0;
            if (count > 6 && count % 6 != 0) extraRows++;

            if (actionType == 0)
            {
                if (extraRows >= baseHp) extraRows = baseHp;
            }
            else if (actionType == 1)
            {
                if (extraRows >= baseMp) extraRows = baseMp;
            }
            else
            {
                if (extraRows >= baseAtk) extraRows = baseAtk;
            }
        }
        else
        {
            extraRows = count / 6 - 3 + 2;
            if (extraRows < 0) extraRows = 0;
            if (count > 6 && count % 6 != 0) extraRows++;
        }

        // The player is used only to read the gold amount shown on the bottom bar.
        Hero player = players[0];

        if (playAnim)
        {
            drawFrame(g);
        }

        if (gameState == 31)
        {
            drawSlotStrip(g);
        }

        drawPanel(g, 46, 111, 146, 98, 1);
        drawSlotSelector(g, 82, 94, 70, 25, 3, actionType);
        // The bar gets the current scroll row and the last reachable row (extraRows + 3 - 1,
        // counting the three visible rows).
        drawProgressBar(g, 32, 56, cursorCol + choiceIndex, extraRows + 3 - 1);
        drawSliderFrame(27, 56, actionType);
        drawTitleHalf(46, 110, 0);
        drawTitleHalf(170, 195, 1);

        // Grid items (3 rows × 6 columns)
        for (byte row = 0; row < 3; row++)
        {
            for (byte col = 0; col < 6; col++)
            {
                // Cells are 22 px apart, starting at (56, 118). The index includes choiceIndex *
                // 6, so scrolling down one row moves every cell on by six items.
                int slotX = 56 + col * 22;
                int slotY = 118 + row * 22;
                int index = row * 6 + col + choiceIndex * 6;

                // Any recovery value other than 1 always shows HeroSlot entries. With recovery 1,
                // doorState chooses between the Hero2 list and the HeroSlot list.
                if (recovery != 1)
                {
                    HeroSlot heroSlot = getSlotAt(index);
                    if (heroSlot != null)
                    {
                        heroSlot.hero.drawIcon(g, slotX, slotY);
                        // The stack count is drawn only when more than one is held.
                        if (heroSlot.slotIndex > 1)
                        {
                            drawNumberImage(iconImages[0], heroSlot.slotIndex,
                                slotX, slotY, 0, 0, g);
                        }
                    }
                }
                else
                {
                    if (doorState == 0)
                    {
                        Hero2 hero2 = getItemAt(index);
                        if (hero2 != null)
                        {
                            hero2.drawIcon(g, slotX, slotY);
                        }
                    }
                    else
                    {
                        HeroSlot heroSlot = getSlotAt(index);
                        if (heroSlot != null)
                        {
                            heroSlot.hero.drawIcon(g, slotX, slotY);
                            if (heroSlot.slotIndex > 1)
                            {
                                drawNumberImage(iconImages[0], heroSlot.slotIndex,
                                    slotX, slotY, 0, 0, g);
                            }
                        }
                    }
                }

                // The highlight frame is drawn 3 px up and to the left of the icon, so it
                // surrounds it.
                if (choiceCount == 1 && selectedIndex == index)
                {
                    g.drawImage(crateImage, slotX - 3, slotY - 3, 20);
                    cursorX = slotX + 22;
                    cursorY = slotY;
                }
            }
        }

        // The slot bar always passes kind 0, so non-HeroSlot entries use the first fireImage band.
        drawSlotRow(g, 48, 212, (byte) 0);
        drawLabelBox(g, 2, 1, 32, 56);
        drawImageRow(g, panelImage2, 40, 233, 162);
        g.drawImage(buttonImages3[0], 41, 232, 20);
        g.drawImage(buttonImages3[1], 192, 233, 20);
        drawNumberImage(iconImages[2], player.getGold(), 190, 233, 0, 1, g);

        if (playAnim)
        {
            // These overlays appear only in animated frames.
            switch (choiceCount)
            {
                case 0:
                {
                    // Tab 0 shows only the right arrow, tab 1 both arrows, and tab 2 only the left
                    // one. slideOffset moves them outward in opposite directions.
                    if (actionType == 0)
                    {
                        drawArrow(155 + slideOffset, 99, (byte) 3);
                    }
                    else
                    {
                        if (actionType == 1)
                        {
                            drawArrow(155 + slideOffset, 99, (byte) 3);
                        }
                        drawArrow(75 - slideOffset, 99, (byte) 2);
                    }
                    tickBlink(1);
                    break;
                }
                case 1:
                {
                    if (recovery != 1)
                    {
                        HeroSlot heroSlot = getSlotAt(selectedIndex);
                        if (heroSlot != null)
                        {
                            // The name is centred in a 176 px band starting at x 32. Because -
                            // binds tighter than >>, this is (176 - width) / 2; a 100 px name
                            // starts at 32 + 38 = 70.
                            heroSlot.hero.drawName(g,
                                32 + (176 - Hero.visibleTextWidth(heroSlot.hero.getDisplayName()) >> 1),
                                182, 130);
                        }
                    }
                    else
                    {
                        if (doorState == 0)
                        {
                            Hero2 hero2 = getItemAt(selectedIndex);
                            if (hero2 != null)
                            {
                                hero2.drawName(g,
                                    32 + (176 - Hero.visibleTextWidth(hero2.getDisplayName()) >> 1),
                                    182, 130);
                            }
                        }
                        else
                        {
                            HeroSlot heroSlot = getSlotAt(selectedIndex);
                            if (heroSlot != null)
                            {
                                heroSlot.hero.drawName(g,
                                    32 + (176 - Hero.visibleTextWidth(heroSlot.hero.getDisplayName()) >> 1),
                                    182, 130);
                            }
                        }
                    }
                    break;
                }
                case 2:
                {
                    if (recovery != 1)
                    {
                        HeroSlot heroSlot = getSlotAt(selectedIndex);
                        if (heroSlot != null)
                        {
                            // The tab is recorded before the menu is drawn, and the tab also
                            // chooses which coordinate arrays the menu uses.
                            gridPhase = actionType;
                            switch (actionType)
                            {
                                case 0:
                                    drawMenuList(g, cursorX, cursorY, arrowXs0, arrowYs0);
                                    break;
                                case 1:
                                    drawMenuList(g, cursorX, cursorY, arrowXs1, arrowYs1);
                                    break;
                                case 2:
                                    drawMenuList(g, cursorX, cursorY, arrowXs2, arrowYs2);
                            }
                        }
                    }
                    else
                    {
                        if (doorState == 0)
                        {
                            Hero2 hero2 = getItemAt(selectedIndex);
                            if (hero2 != null)
                            {
                                gridFrame = actionType;
                                switch (actionType)
                                {
                                    case 0:
                                        drawMenuList(g, cursorX, cursorY, cellX, cellY);
                                        break;
                                    case 1:
                                        drawMenuList(g, cursorX, cursorY, cellStates, cellCounts);
                                        break;
                                    case 2:
                                        drawMenuList(g, cursorX, cursorY, cellTimers, cellTypes);
                                }
                            }
                        }
                        else
                        {
                            HeroSlot heroSlot = getSlotAt(selectedIndex);
                            if (heroSlot != null)
                            {
                                gridFrame = actionType;
                                switch (actionType)
                                {
                                    case 0:
                                        drawMenuList(g, cursorX, cursorY, bowXs0, bowYs0);
                                        break;
                                    case 1:
                                        drawMenuList(g, cursorX, cursorY, bowXs1, bowYs1);
                                        break;
                                    case 2:
                                        drawMenuList(g, cursorX, cursorY, bowXs2, bowYs2);
                                }
                            }
                        }
                    }
                    break;
                }
                case 3:
                {
                    // Only the slot at barCursor gets the highlight frame, at the same spacing
                    // drawSlotRow uses.
                    for (byte s = 0; s < dataBuffer.length; s++)
                    {
                        if (s == barCursor)
                        {
                            g.drawImage(crateImage, 54 + s * (itemBackHeight + 1), 210, 20);
                        }
                    }
                    // The bouncing marker sits 5 px left of the highlighted slot, with its second
                    // copy 30 px further right.
                    drawBouncingImage(g, confirmImage,
                        54 + barCursor * (itemBackHeight + 1) - 5, 219, 30);
                    break;
                }
            }
        }

        // The detail panels are drawn after the grid and overlays so they cover them. The clip
        // keeps long names inside the header strip, and resetClip removes it before the body text.
        if (actionLocked)
        {
            HeroSlot heroSlot = getSlotAt(selectedIndex);
            if (heroSlot != null)
            {
                drawFramedPanel(g, 12, 118, 215, 105);
                heroSlot.hero.drawIcon(g, 15, 123);
                g.setClip(37, 118, MenuRenderer.lineHeight * 10, 23);
                heroSlot.hero.drawName(g, 37, 120, MenuRenderer.lineHeight * 10);
                resetClip();
                heroSlot.hero.drawInSlot(heroSlot, g, 15, 146, 212,
                    MenuRenderer.computeOffset(4), 0, 20);
            }
        }

        if (gridReady)
        {
            if (doorState == 0)
            {
                Hero2 hero2 = getItemAt(selectedIndex);
                if (hero2 != null)
                {
                    drawFramedPanel(g, 12, 118, 215, 105);
                    hero2.drawIcon(g, 15, 123);
                    g.setClip(37, 118, MenuRenderer.lineHeight * 10, 23);
                    hero2.drawName(g, 37, 120, MenuRenderer.lineHeight * 10);
                    resetClip();
                    hero2.drawCompare(hero2, g, 15, 146, 212,
                        MenuRenderer.computeOffset(3), 0, 20);
                }
            }
            else
            {
                HeroSlot heroSlot = getSlotAt(selectedIndex);
                if (heroSlot != null)
                {
                    drawFramedPanel(g, 12, 118, 215, 105);
                    heroSlot.hero.drawIcon(g, 15, 123);
                    g.setClip(37, 118, MenuRenderer.lineHeight * 10, 23);
                    heroSlot.hero.drawName(g, 37, 120, MenuRenderer.lineHeight * 10);
                    resetClip();
                    heroSlot.hero.drawInSlot(heroSlot, g, 15, 146, 212,
                        MenuRenderer.computeOffset(4), 0, 20);
                }
            }
        }

        // Pop-up dialogs come last. Which set is used follows the same recovery and doorState
        // split as the grid.
        if (recovery != 1)
        {
            if (cancelLocked)
            {
                HeroSlot heroSlot = getSlotAt(selectedIndex);
                if (heroSlot != null)
                {
                    drawFramedPanel(g, 58, 118, 123, 86);
                    drawTextBlock(glyphs[118], g, 120, 146, 100, 2, 0xFFFFFF);
                    drawNumberImage(iconImages[1], gaugeLevel, 120, 166, 1, 2, g);
                    drawBouncingImage(g, emblemImage, 103, 168, 30);
                }
            }
        }
        else if (doorState == 0)
        {
            // Purchase panel. The quantity is shown on the left and cost on the right, and cost is
            // recomputed here every frame. Example: 3 units with getExtra() 40 gives 120.
            if (busy2 && !buying2)
            {
                Hero2 hero2 = getItemAt(selectedIndex);
                if (hero2 != null)
                {
                    drawFramedPanel(g, 12, 118, 215, 105);
                    drawFramedPanel(g, 12, 225, 101, 24);
                    drawFramedPanel(g, 125, 225, 101, 24);
                    g.setClip(37, 118, MenuRenderer.lineHeight * 10, 23);
                    hero2.drawName(g, 37, 120, MenuRenderer.lineHeight * 10);
                    resetClip();
                    hero2.drawCompare(hero2, g, 14, 146, 210,
                        MenuRenderer.computeOffset(4), 0, 20);
                    g.drawImage(buttonImages3[0], 127, 231, 20);
                    hero2.drawIcon(g, 15, 123);
                    drawRegion(badgeImage, 0, 0, badgeImage.getWidth(),
                        badgeImage.getHeight() / 2, 0, 14, 230, 20);
                    drawNumberImage(iconImages[2], buyQuantity, 72, 232, 1, 2, g);
                    cost = buyQuantity * hero2.getExtra();
                    drawNumberImage(iconImages[2], cost, 215, 232, 0, 1, g);
                    drawBouncingImage(g, emblemImage, 50, 231, 40);
                }
            }
            else if (gridFlipped)
            {
                drawFramedPanel(g, 12, 118, 215, 105);
                drawTextBlock(glyphs[113], g, 120, 161, 240, 2, 0xFF0000);
            }

            // This can draw on top of the panels above in the same frame. The getItemAt result is
            // not used.
            if (buying2 && !gridFlipped)
            {
                getItemAt(selectedIndex);
                drawFramedPanel(g, 12, 118, 215, 105);
                drawTextBlock(glyphs[114], g, 120, 136, 240, 2, 0xFF0000);
            }
        }
        else
        {
            if (busy2 && !gridPaused)
            {
                HeroSlot heroSlot = getSlotAt(selectedIndex);
                if (heroSlot != null)
                {
                    drawFramedPanel(g, 12, 118, 215, 105);
                    drawFramedPanel(g, 12, 225, 101, 24);
                    drawFramedPanel(g, 125, 225, 101, 24);
                    g.setClip(37, 118, MenuRenderer.lineHeight * 10, 23);
                    heroSlot.hero.drawName(g, 37, 120, MenuRenderer.lineHeight * 10);
                    resetClip();
                    heroSlot.hero.drawInSlot(heroSlot, g, 14, 146, 210,
                        MenuRenderer.computeOffset(4), 0, 20);
                    g.drawImage(buttonImages3[0], 127, 231, 20);
                    heroSlot.hero.drawIcon(g, 15, 123);
                    drawRegion(badgeImage, 0, 0, badgeImage.getWidth(),
                        badgeImage.getHeight() / 2, 0, 14, 230, 20);
                    // countC is copied from the selected stack's count each time this panel is
                    // drawn.
                    countC = (byte) heroSlot.slotIndex;
                    drawNumberImage(iconImages[2], countB, 72, 232, 1, 2, g);
                    // getExtra() is divided by 10 before multiplying, with the remainder dropped.
                    // Example: extra 95 and countB 3 gives 9 * 3 = 27.
                    gridScore = countB * (heroSlot.hero.getExtra() / 10);
                    drawNumberImage(iconImages[2], gridScore, 215, 232, 0, 1, g);
                    // Tab 1 hides the bouncing marker on this panel.
                    if (actionType != 1)
                    {
                        drawBouncingImage(g, emblemImage, 50, 231, 40);
                    }
                }
            }
            else if (gridEnded)
            {
                drawFramedPanel(g, 12, 118, 215, 105);
                drawTextBlock(glyphs[115], g, 120, 161, 240, 2, 0xFF0000);
            }

            if (gridPaused && !gridEnded)
            {
                getItemAt(selectedIndex);
                drawFramedPanel(g, 12, 118, 215, 105);
                drawTextBlock(glyphs[116], g, 120, 161, 240, 2, 0xFF0000);
            }
        }

        return extraRows;
    }

    /**
     * Draws img twice, w pixels apart: through drawRegion with transform code 2 shifted left by
     * hitFlag, and as a plain image shifted right by hitFlag, so the pair moves apart and
     * together. Each call also advances the shared bounce state, so hitFlag runs 0, 1, 2, 3, 4, 3,
     * 2, 1, 0, -1, 0 and so on. Drawing several markers in one frame makes the bounce move faster.
     */
    private static void drawBouncingImage(Graphics g, Image img, int x, int y, int w)
    {
        drawRegion(img, 0, 0, img.getWidth(), img.getHeight(), 2,
            x - hitFlag, y, Graphics.TOP | Graphics.LEFT);
        g.drawImage(img, x + w + hitFlag, y, Graphics.TOP | Graphics.LEFT);
        resetClip();
        comboCount2++;

        if (true)
        {
            if (!gameOver)
            {
                hitFlag++;
                if (hitFlag > 3) gameOver = true;
            }
            else
            {
                hitFlag--;
                if (hitFlag < 0) gameOver = false;
            }
        }

        if (comboCount2 > 20) comboCount2 = 0;
    }

    /**
     * Rebuilds bulletList for the tab, then checks that it holds at least (limit + 4) * 6 - 6 =
     * (limit + 3) * 6 entries. Example: limit 2 needs 30 entries, five full rows. A tab outside 0
     * to 2 returns false without filtering.
     */
    static boolean hasEnoughItems(int tab)
    {
        boolean found = false;
        switch (tab)
        {
            case 0:
            {
                filterShop((byte) 0);
                if (bulletList.size() >= (baseHp + 4) * 6 - 6) found = true;
                break;
            }
            case 1:
            {
                filterShop((byte) 1);
                if (bulletList.size() >= (baseMp + 4) * 6 - 6) found = true;
                break;
            }
            case 2:
            {
                filterShop((byte) 2);
                if (bulletList.size() >= (baseAtk + 4) * 6 - 6) found = true;
                break;
            }
        }
        return found;
    }

    /**
     * Tests the stored touch against the four numbers in rects[idx]. On a hit it moves the touch
     * to (-3, -3), so later checks in the same or a later frame see no touch. An idx outside rects
     * throws ArrayIndexOutOfBoundsException.
     */
    static boolean isRectTapped(int idx, int[][] rects)
    {
        if (hitTest(touchX, touchY, rects[idx][0], rects[idx][1],
            rects[idx][2], rects[idx][3]))
        {
            touchY = -3;
            touchX = -3;
            return true;
        }
        return false;
    }

    /**
     * Same consume-on-hit rule as isRectTapped, using the fixed area 1, 1, 240, 240.
     */
    private static boolean isFullScreenTapped()
    {
        if (hitTest(touchX, touchY, 1, 1, 240, 240))
        {
            touchY = -3;
            touchX = -3;
            return true;
        }
        return false;
    }

    /**
     * Draws a 162×12 bar at (baseX + 7, baseY + 188). The left half of bushImage goes at its left
     * end unless left is -1, and the right half is always anchored to the bar's right end minus 3
     * px. Example: the main screen's call (…, 32, 56) places the bar at (39, 244).
     */
    private static void drawLabelBox(Graphics g, int left, int right,
                                     int baseX, int baseY)
    {
        int y = baseY + 188;
        drawButton(g, baseX + 7, y, 162, 12, 1);
        if (left != -1)
        {
            drawRegion(bushImage, 0, 0,
                bushImage.getWidth() / 2, bushImage.getHeight(), 0,
                baseX + 7 + 2, y, Graphics.TOP | Graphics.LEFT);
        }
        drawRegion(bushImage, bushImage.getWidth() / 2, 0,
            bushImage.getWidth() / 2, bushImage.getHeight(), 0,
            baseX + 7 + 162 - 3, y, Graphics.TOP | Graphics.RIGHT);
    }

    /**
     * Fills a fixed 240×320 area, not the canvas's reported size.
     */
    static void clearScreen(Graphics g)
    {
        g.setColor(0x000000);
        g.fillRect(0, 0, 240, 320);
    }

    /**
     * Draws a dark outer border and a light inner border, then tiles cloudImage inside the area
     * shrunk by 2 px on each side. One extra column and row are always looped, and tiles that
     * would cross the edge are cropped. Example: an inner width of 50 with 16 px tiles gives 4
     * columns, and the last is cropped to 16 - (64 - 50) = 2 px.
     */
    private static void drawTiledPanel(Graphics g, int x, int y, int w, int h)
    {
        g.setColor(0x040804);
        g.drawRect(x, y, w - 1, h - 1);
        g.setColor(0xFFCF6B);
        g.drawRect(x + 1, y + 1, w - 3, h - 3);

        x += 2; y += 2; w -= 4; h -= 4;
        int cols = w / cloudFrame + 1;
        int rows = h / cloudSpeed + 1;

        for (byte r = 0; r < rows; r++)
        {
            for (byte c = 0; c < cols; c++)
            {
                int drawW = cloudFrame;
                int drawH = cloudSpeed;

                // Whole tiles are drawn directly. Only edge tiles go through the cropping path.
                if (x + c * cloudFrame + cloudFrame <= x + w &&
                    y + r * cloudSpeed + cloudSpeed <= y + h)
                {
                    g.drawImage(cloudImage,
                        x + c * cloudFrame, y + r * cloudSpeed,
                        Graphics.TOP | Graphics.LEFT);
                }
                else
                {
                    if (c * cloudFrame + cloudFrame > w)
                    {
                        drawW = cloudFrame - (c * cloudFrame + cloudFrame - w);
                    }
                    if (r * cloudSpeed + cloudSpeed > h)
                    {
                        drawH = cloudSpeed - (r * cloudSpeed + cloudSpeed - h);
                    }
                    drawRegion(cloudImage, 0, 0, drawW, drawH, 0,
                        x + c * cloudFrame, y + r * cloudSpeed,
                        Graphics.TOP | Graphics.LEFT);
                }
            }
        }
    }

    /**
     * Builds a framed box from frameImages[0] as a corner piece, drawn four times with transform
     * codes 0, 2, 3 and 1. Each copy is anchored to its own corner, so the box is exactly w×h
     * whatever the corner size. Lines in 0x7AFFEC join the corners, edge strips of frameImages[1]
     * fill the border band, and the inside is tiled with cropping as in drawTiledPanel.
     */
    static void drawFramedPanel(Graphics g, int x, int y, int w, int h)
    {
        int cornerW = frameImages[0].getWidth();
        int cornerH = frameImages[0].getHeight();

        drawRegion(frameImages[0], 0, 0,
            frameImages[0].getWidth(), frameImages[0].getHeight(), 0, x, y,
            Graphics.TOP | Graphics.LEFT);
        drawRegion(frameImages[0], 0, 0,
            frameImages[0].getWidth(), frameImages[0].getHeight(), 2,
            x + w, y, Graphics.TOP | Graphics.RIGHT);
        drawRegion(frameImages[0], 0, 0,
            frameImages[0].getWidth(), frameImages[0].getHeight(), 3,
            x + w, y + h, Graphics.BOTTOM | Graphics.RIGHT);
        drawRegion(frameImages[0], 0, 0,
            frameImages[0].getWidth(), frameImages[0].getHeight(), 1,
            x, y + h, Graphics.BOTTOM | Graphics.LEFT);

        g.setColor(0x7AFFEC);
        g.drawLine(x + cornerW, y, x + w - cornerW, y);
        g.drawLine(x + cornerW, y + h - 1, x + w - cornerW, y + h - 1);
        g.drawLine(x, y + cornerH, x, y + h - cornerH);
        g.drawLine(x + w - 1, y + cornerH, x + w - 1, y + h - cornerH);

        int innerX = x + cornerW;
        int innerY = y + cornerH;
        // The inner area is the box minus one corner width or height on each side. Boxes smaller
        // than two corners give a zero or negative inner size.
        int innerW = w - (cornerW << 1);
        int innerH = h - (cornerH << 1);
        int cols = innerW / flowerFrame + 1;
        int rows = innerH / frameTileH + 1;

        // Top and bottom strips are one pixel shorter than a corner and start one pixel below the
        // box's top edge, so they leave the outline line showing.
        int tH = cornerH - 1;
        for (short c = 0; c < innerW / flowerFrame + 1; c++)
        {
            int tW = flowerFrame;
            if (c * flowerFrame + flowerFrame > innerW)
            {
                tW = flowerFrame - (c * flowerFrame + flowerFrame - innerW);
            }
            drawRegion(frameImages[1], 0, 0, tW, tH, 0,
                innerX + c * flowerFrame, innerY - cornerH + 1,
                Graphics.TOP | Graphics.LEFT);
            drawRegion(frameImages[1], 0, 0, tW, tH, 0,
                innerX + c * flowerFrame, innerY + innerH,
                Graphics.TOP | Graphics.LEFT);
        }

        // Left and right strips are one pixel narrower than a corner and are cropped in height
        // where they would pass innerH.
        int rH = cornerW - 1;
        for (short c = 0; c < innerW / frameTileH + 1; c++)
        {
            int tH2 = frameTileH;
            if (c * frameTileH + frameTileH > innerH)
            {
                tH2 = frameTileH - (c * frameTileH + frameTileH - innerH);
            }
            drawRegion(frameImages[1], 0, 0, rH, tH2, 0,
                innerX - cornerW + 1, innerY + c * frameTileH,
                Graphics.TOP | Graphics.LEFT);
            drawRegion(frameImages[1], 0, 0, rH, tH2, 0,
                innerX + innerW, innerY + c * frameTileH,
                Graphics.TOP | Graphics.LEFT);
        }

        for (byte r = 0; r < rows; r++)
        {
            for (byte c = 0; c < cols; c++)
            {
                int drawW = flowerFrame;
                int drawH = frameTileH;

                if (innerX + c * flowerFrame + flowerFrame <= innerX + innerW &&
                    innerY + r * frameTileH + frameTileH <= innerY + innerH)
                {
                    g.drawImage(frameImages[1],
                        innerX + c * flowerFrame, innerY + r * frameTileH,
                        Graphics.TOP | Graphics.LEFT);
                }
                else
                {
                    if (c * flowerFrame + flowerFrame > innerW)
                    {
                        drawW = flowerFrame - (c * flowerFrame + flowerFrame - innerW);
                    }
                    if (r * frameTileH + frameTileH > innerH)
                    {
                        drawH = frameTileH - (r * frameTileH + frameTileH - innerH);
                    }
                    drawRegion(frameImages[1], 0, 0, drawW, drawH, 0,
                        innerX + c * flowerFrame, innerY + r * frameTileH,
                        Graphics.TOP | Graphics.LEFT);
                }
            }
        }
    }

    /**
     * For each quick slot, draws its background and number, then its contents. A kind-1 entry
     * shows its HeroSlot icon and stack count; if findSlotById no longer finds the id, the pair is
     * cleared right here, so an item that has been used up disappears from the bar while it is
     * being drawn. Any other kind shows a 20×20 frame from fireImage.
     */
    private static void drawSlotRow(Graphics g, int x, int y, byte slotType)
    {
        for (byte s = 0; s < dataBuffer.length; s++)
        {
            g.drawImage(barImages2[0], 48 + s * (itemBackHeight + 1) + 8, 212,
                Graphics.TOP | Graphics.LEFT);
            drawNumberImage(iconImages[3], dataBuffer[s],
                50 + s * (itemBackHeight + 1), 214, 0, 0, g);

            // A value of 0 marks an empty slot; stored values are the id plus one.
            if (inventory[(s << 1) + 1] != 0)
            {
                int itemId = inventory[(s << 1) + 1] - 1;
                if (inventory[s << 1] == 1)
                {
                    HeroSlot heroSlot = findSlotById(itemId);
                    if (heroSlot == null)
                    {
                        inventory[s << 1] = 0;
                        inventory[(s << 1) + 1] = 0;
                    }
                    else
                    {
                        heroSlot.hero.drawIcon(g, 57 + s * (itemBackHeight + 1), 212);
                        if (heroSlot.slotIndex > 1)
                        {
                            drawNumberImage(iconImages[0], heroSlot.slotIndex,
                                76 + s * (itemBackHeight + 1), 225, 0, 1, g);
                        }
                    }
                }
                else if (slotType == 0)
                {
                    // fireImage is a vertical strip of 20 px frames, and each kind uses a band of
                    // three. The frame row is id + 3 × slotType, so slotType 1 and id 2 start at y
                    // = 100.
                    drawRegion(fireImage, 0, itemId * 20, 20, 20, 0,
                        57 + s * (itemBackHeight + 1), 212, 0);
                }
                else if (slotType == 1)
                {
                    drawRegion(fireImage, 0, (itemId + 3) * 20, 20, 20, 0,
                        57 + s * (itemBackHeight + 1), 212, 0);
                }
                else if (slotType == 2)
                {
                    drawRegion(fireImage, 0, (itemId + 6) * 20, 20, 20, 0,
                        57 + s * (itemBackHeight + 1), 212, 0);
                }
            }
        }
    }

    /**
     * Puts the (type, value) pair into slot row after clearing every other slot that holds the
     * same pair, so a nonzero type is never shown in two slots. Example: an item in slot 0
     * assigned to slot 2 empties slot 0 and fills slot 2. Pairs with type 0 are never cleared by
     * the loop, because it requires a nonzero type. row is not range-checked.
     */
    private static void assignSlot(int row, byte type, short value)
    {
        for (byte s = 0; s < dataBuffer.length; s++)
        {
            if (inventory[(s << 1) + 1] != 0)
            {
                short savedType = inventory[(s << 1) + 1];
                if (inventory[s << 1] != 0 && inventory[s << 1] == type &&
                    savedType == value)
                {
                    inventory[s << 1] = 0;
                    inventory[(s << 1) + 1] = 0;
                }
            }
        }
        // Written after the loop, so a pair cleared from row itself is put back.
        inventory[row << 1] = type;
        inventory[(row << 1) + 1] = value;
    }

    /**
     * Acts on the first quick slot whose dataBuffer number equals slot, then returns even if that
     * slot is empty. A kind-1 entry is used by its category (0, 1 or 3), and the item is removed
     * only when the handler returns 1. A missing item just clears the slot. Any other kind maps
     * value index 0, 1 and 2 to the actor's trySpecial, tryPowerStrike and trySkill.
     */
    static void useSlot(Actor actor, int slot)
    {
        for (byte s = 0; s < dataBuffer.length; s++)
        {
            if (dataBuffer[s] == slot)
            {
                if (inventory[(s << 1) + 1] != 0)
                {
                    int index = inventory[(s << 1) + 1] - 1;
                    if (inventory[s << 1] == 1)
                    {
                        HeroSlot heroSlot = findSlotById(index);
                        if (heroSlot == null)
                        {
                            inventory[s << 1] = 0;
                            inventory[(s << 1) + 1] = 0;
                        }
                        else
                        {
                            // Stays -1 for any category other than 0, 1 or 3, so nothing is
                            // removed.
                            byte result = -1;
                            if (heroSlot.hero.category == 0)
                            {
                                result = useConsumable(heroSlot);
                            }
                            else if (heroSlot.hero.category == 1)
                            {
                                result = useEquipment(heroSlot);
                            }
                            else if (heroSlot.hero.category == 3)
                            {
                                result = useToolItem(heroSlot);
                            }

                            if (result == 1)
                            {
                                removeItem(heroSlot.hero);
                            }
                        }
                    }
                    else
                    {
                        // Index values other than 0 to 2 do nothing.
                        if (index == 0)
                        {
                            actor.trySpecial();
                        }
                        else if (index == 1)
                        {
                            actor.tryPowerStrike();
                        }
                        else if (index == 2)
                        {
                            actor.trySkill();
                        }
                    }
                }
                return;
            }
        }
    }

}
