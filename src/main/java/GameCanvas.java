/*
 * Draws a status screen for one hero, chosen from players by activeGroupIndex, and when active
 * also reads input to move a cursor over three stat rows, raise a stat, switch heroes or leave.
 * drawCharacterPanel paints in a fixed order: backdrop, frame, header strip, portrait and level,
 * points, stat rows, HP/MP/experience gauges, attribute grid, then hint. Input is read last, so
 * any change shows on the next frame. The static fields activeGroupIndex, cursorRow2, slideOffset
 * and the bob fields carry state between frames. drawBouncingArrow advances a bob animation that
 * all its callers share.
 */
import com.nokia.mid.ui.FullCanvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends FullCanvas implements Runnable {
    public static Image[] images;
    static byte[][][] mapData;
    static int stage;
    static Menu activeMenu;
    static int cameraX2;
    static int[] counters;
    static short hudX;
    static short hudY;
    static boolean bossActive;
    static int bossHp;
    static int subMode;
    static short[] dataShorts;
    static Image overlayImage;
    static byte coinFrame;
    static Image panelImage;
    static Image spareImage;
    static Graphics screenGraphics;
    static Image arrowImage;

    private static byte backAction;
    private static boolean showCursor;
    /**
     * One sprite per hero slot, indexed like players by drawPart.
     */
    private static Sprite[] fixedSprites;
    /**
     * Selected stat row, kept within 0..2 by the input code.
     */
    private static byte cursorRow2;
    /**
     * Current hero index into players and fixedSprites, only ever set to 0, 1, 2 or players.length
     * - 1.
     */
    private static byte activeGroupIndex;
    /**
     * Vertical bob of the markers; the code keeps it between -4 and 1.
     */
    private static int bobOffset;
    private static int bobTimer;
    private static boolean bobDown;
    /**
     * Returned unchanged by getScore.
     */
    private static int selectedIndex;
    /**
     * Index into hitTable of the right-arrow tap area; the left-arrow area is entry 0.
     */
    private static int arrowCount;
    private static int[][] hitTable;
    static Hero[] players;
    private static Image coinImage;
    static Image[] iconImages;
    private static Image barImage2;
    private static Image fontImage;
    private static short[][] buttonRects2;
    private static Image[] barImages3;
    /**
     * Pixels left bare at each end of a gauge, so the inner band is w - 2 * barInset wide.
     */
    private static byte barInset;
    private static byte barHeight;
    /**
     * Doubled and added to the right arrow's x and taken from the left arrow's x, so a larger
     * value spreads the arrows apart.
     */
    private static int slideOffset;

    /**
     * With active false it draws a still view only: no backdrop, no arrows, no markers and no
     * input handling.
     */
    private void drawCharacterPanel(Graphics graphics, boolean active) {
        Hero hero = players[activeGroupIndex];
        if (active) {
            drawBackdrop(graphics);
        }
        drawScreenFrame(graphics);
        drawTab(graphics, (byte) 3, 39, 140, 94);
        // barImage2 holds three equal strips stacked vertically; hero 0 uses the middle one, hero
        // 1 the top and hero 2 the bottom, since / binds before <<. With height 60 these start at
        // y 20, 0 and 40.
        if (activeGroupIndex == 0) {
            drawRegion(barImage2, 0, barImage2.getHeight() / 3, barImage2.getWidth(), barImage2.getHeight() / 3, 0, 39, 142, 20);
        } else if (activeGroupIndex == 1) {
            drawRegion(barImage2, 0, 0, barImage2.getWidth(), barImage2.getHeight() / 3, 0, 39, 142, 20);
        } else if (activeGroupIndex == 2) {
            drawRegion(barImage2, 0, barImage2.getHeight() / 3 << 1, barImage2.getWidth(), barImage2.getHeight() / 3, 0, 39, 142, 20);
        }
        // Anchor 20 is TOP | LEFT.
        graphics.drawImage(coinImage, 111, 145, 20);
        short levelValue = hero.level;
        // The level is drawn one pixel to the right of the coin image.
        drawSpriteFrame(iconImages[0], levelValue, 111 + coinImage.getWidth() + 1, 145, 0, 0, graphics);
        drawPart(graphics, activeGroupIndex, 88, 151);

        // 画左右切换箭头
        if (active && (GameState.thirdHeroJoined || GameState.secondHeroJoined)) {
            // Hero 0 gets only a right arrow, hero 2 only a left one, and hero 1 gets both only
            // when both other heroes have joined; otherwise it gets just the left one.
            if (activeGroupIndex == 0 && (GameState.thirdHeroJoined || GameState.secondHeroJoined)) {
                drawArrow(110 + (slideOffset << 1), 122, (byte) 3);
                tickBlink(1);
            } else if (activeGroupIndex == 1 && GameState.thirdHeroJoined && GameState.secondHeroJoined) {
                drawArrow(115 + (slideOffset << 1), 122, (byte) 3);
                drawArrow(45 - (slideOffset << 1), 122, (byte) 2);
                tickBlink(1);
            } else if (activeGroupIndex == 1 && (GameState.thirdHeroJoined || GameState.secondHeroJoined)) {
                drawArrow(45 - (slideOffset << 1), 122, (byte) 2);
                tickBlink(1);
            } else if (activeGroupIndex == 2) {
                drawArrow(45 - (slideOffset << 1), 122, (byte) 2);
                tickBlink(1);
            }
        }

        drawTab(graphics, (byte) 0, 135, 96, 66);
        drawRegion(fontImage, 0, buttonRects2[0][1], buttonRects2[0][2], 11, 0, 138, 97, 20);

        int value;
        // Zero points draws nothing; values of 100 or more use iconImages[2] one pixel lower.
        if ((value = hero.points) != 0) {
            if (value < 100) {
                drawSpriteFrame(iconImages[1], value, 138 + buttonRects2[0][2] + 19, 97, 0, 1, graphics);
            } else {
                drawSpriteFrame(iconImages[2], value, 138 + buttonRects2[0][2] + 19, 98, -1, 1, graphics);
            }
        }

        // Rows are 16 pixels apart and hold physical power, speed and defense; the row under the
        // cursor uses frame state 2 only while active.
        for (byte row = 0; row < 3; row++) {
            int frameState = 1;
            if (cursorRow2 == row && active) {
                frameState = 2;
            }
            drawTab(graphics, (byte) frameState, 135, 112 + (row << 4), 66);
            drawRegion(fontImage, 0, buttonRects2[1][1] + row * 11, buttonRects2[1][2], 11, 0, 138, 113 + (row << 4), 20);

            if (row == 0) {
                value = hero.getPhysicalPower();
            } else if (row == 1) {
                value = hero.getSpeed();
            } else if (row == 2) {
                value = hero.getDefense();
            }
            if (value < 100) {
                drawSpriteFrame(iconImages[1], value, 198, 113 + (row << 4), 0, 1, graphics);
            } else {
                drawSpriteFrame(iconImages[2], value, 198, 113 + (row << 4) + 2, -1, 1, graphics);
            }
        }

        drawPanel(screenGraphics, 39, 161, 161, 80, 1);
        drawTitleHalf(179, 227, 1);

        // Gauge rows are experience, HP and MP. MP is shifted 84 right and 16 up onto the HP line
        // (both at y 181) and uses a 40-pixel bar instead of 50.
        int maxValue = 0;
        for (byte row = 0; row < 3; row++) {
            int offsetX = 0;
            int offsetY = 0;
            int barWidth = 50;
            if (row == 2) {
                offsetX = 84;
                offsetY = -16;
                barWidth = 40;
            } else if (row == 1) {
                barWidth = 50;
            }
            graphics.setColor(16756232);
            graphics.fillRoundRect(offsetX + 39, 165 + (row << 4) + offsetY, 35, 14, 8, 8);
            drawRegion(fontImage, 0, buttonRects2[2][1] + row * 11, buttonRects2[2][2], 11, 0, offsetX + 46, 166 + (row << 4) + offsetY, 20);
            if (row == 0) {
                value = hero.experience;
                maxValue = hero.maxExp;
                // Above level 99 the experience gauge is always drawn full.
                if (hero.level > 99) {
                    value = hero.maxExp;
                }
            } else if (row == 1) {
                value = hero.currentHp;
                maxValue = hero.maxHp;
            } else if (row == 2) {
                value = hero.currentMp;
                maxValue = hero.maxMp;
            }

            byte barType = row;
            int barW = barWidth;
            int barY = 169 + (row << 4) + offsetY;
            int barX = offsetX + 72;
            int barMax = maxValue;
            int barValue = value;
            Graphics gfx = graphics;
            GameCanvas self = this;
            int w = barW, y = barY, x = barX;
            Graphics g2 = gfx;
            // Empty gauge: frame image, a black band, and a colored band one pixel in. The right
            // cap comes from the image's first barInset columns drawn with transform argument 2.
            g2.drawImage(barImages3[0], x, y, 20);
            g2.setColor(0);
            g2.fillRect(x + barInset, y, w - (barInset << 1), barHeight);
            g2.setColor(2693912);
            g2.fillRect(x + barInset, y + 1, w - (barInset << 1), barHeight - 2);
            drawRegion(barImages3[0], 0, 0, barInset, barHeight, 2, x + w, y, 24);
            // 按数值比例裁剪，只画出填充部分
            gfx.setClip(barX, barY, barW * 1000000 / barMax * barValue / 1000000, barHeight);
            Graphics g3 = gfx;
            byte fillKind = barType;
            int w2 = barW, y2 = barY, x2 = barX;
            // Experience uses the same fill image and colors as HP; only kind 2 (MP) gets its own
            // color set.
            if (fillKind == 0) { fillKind = 1; }
            g3.drawImage(barImages3[fillKind], x2, y2, 20);
            g3.setColor(0);
            g3.fillRect(x2 + barInset, y2, w2 - (barInset << 1), barHeight);
            if (fillKind == 2) {
                g3.setColor(13424894);
                g3.fillRect(x2 + barInset, y2 + 1, w2 - (barInset << 1), barHeight - 2);
                g3.setColor(607456);
                g3.fillRect(x2 + barInset, y2 + 2, w2 - (barInset << 1), 2);
                g3.setColor(3702783);
                g3.fillRect(x2 + barInset, y2 + 4, w2 - (barInset << 1), 3);
                g3.setColor(613886);
                g3.fillRect(x2 + barInset, y2 + 4, w2 - (barInset << 1), 2);
            } else {
                g3.setColor(16694974);
                g3.fillRect(x2 + barInset, y2 + 1, w2 - (barInset << 1), barHeight - 2);
                g3.setColor(14680840);
                g3.fillRect(x2 + barInset, y2 + 2, w2 - (barInset << 1), 2);
                g3.setColor(16729658);
                g3.fillRect(x2 + barInset, y2 + 4, w2 - (barInset << 1), 3);
                g3.setColor(16587798);
                g3.fillRect(x2 + barInset, y2 + 4, w2 - (barInset << 1), 2);
            }
            drawRegion(barImages3[fillKind], 0, 0, barInset, barHeight, 2, x2 + w2, y2, 24);
            // The clip is reset before the number is drawn, so the text is not cut to the fill
            // width.
            resetClip();
            drawScaledFrame(iconImages[0], value, maxValue, offsetX + 74, 166 + (row << 4) + offsetY, 0, 0, graphics, 0);
        }

        // Grid of 3 rows by 2 columns, 64 pixels apart across and 13 down, with index = row * 2 +
        // col. slotIcons gives the buttonRects2 row of each label, but row 0 takes its labels from
        // buttonRects2[3], so the first two entries are never read.
        int[] slotIcons = {3, 3, 9, 11, 10, 12};
        int[] slotValues = {hero.dexterity, hero.strength, hero.charm, hero.agility, hero.power, hero.luck};
        for (byte row = 0; row < 3; row++) {
            for (byte col = 0; col < 2; col++) {
                int index = (row << 1) + col;
                drawTab(graphics, (byte) 4, 62 + (col << 6), 199 + row * 13, 51);
                if (active) {
                    int index2 = index, rowY = 199 + row * 13, colX = 62 + (col << 6) + 53;
                    GameCanvas self = this;
                    // Markers show which grid slots go with the selected stat row: row 0 marks
                    // slots 0, 1 and 4, row 1 marks 2 and 3, and row 2 marks all but 2.
                    switch (cursorRow2) {
                        case 0:
                            if (index2 == 0 || index2 == 1 || index2 == 4) { drawBouncingArrow(colX, rowY); }
                            break;
                        case 1:
                            if (index2 == 2 || index2 == 3) { drawBouncingArrow(colX, rowY); }
                            break;
                        case 2:
                            if (index2 == 0 || index2 == 1 || index2 == 3 || index2 == 4 || index2 == 5) { drawBouncingArrow(colX, rowY); }
                            break;
                    }
                }
                if (row == 0) {
                    drawRegion(fontImage, 0, buttonRects2[3][1] + col * 11, buttonRects2[3][2], 11, 0, 62 + (col << 6) + 3, 199 + row * 13 + 9, 36);
                } else {
                    drawRegion(fontImage, buttonRects2[slotIcons[index]][0], buttonRects2[slotIcons[index]][1], buttonRects2[slotIcons[index]][2], 11, 0, 62 + (col << 6) + 3, 199 + row * 13 + 9, 36);
                }
                // Values up to 99 use iconImages[1] and larger ones iconImages[2].
                if (slotValues[index] <= 99) {
                    drawSpriteFrame(iconImages[1], slotValues[index], 62 + (col << 6) + 51, 199 + row * 13 - 2, 0, 1, graphics);
                } else if (slotValues[index] >= 100) {
                    drawSpriteFrame(iconImages[2], slotValues[index], 62 + (col << 6) + 51, 199 + row * 13 - 2, 0, 1, graphics);
                }
            }
        }

        drawLabelBox(graphics, 2, 1, 32, 56);
        // The hint appears only when flag 1 is set, bossHp is 1 and subMode is 0.
        if (isFlagSet(1) && bossHp == 1 && subMode == 0) {
            drawTutorialHint(screenGraphics);
            updateTutorial();
        }
        // Each branch handles at most one action per frame, in this order: up, down, confirm,
        // left, right, back.
        if (active) {
            if (isHeld(65)) {
                if (--cursorRow2 < 0) { cursorRow2 = 0; return; }
            } else if (isHeld(4098)) {
                if (++cursorRow2 > 2) { cursorRow2 = 2; return; }
            } else if (isHeld(1114624) | hitButton4()) {
                // Confirm calls the boost that matches the cursor row; with the cursor at 0 that
                // is boostStatB.
                if (cursorRow2 == 0) { hero.boostStatB(); return; }
                if (cursorRow2 == 1) { hero.boostStatC(); return; }
                if (cursorRow2 == 2) { hero.boostStatD(); return; }
            } else if (isHeld(260) | isRectTapped(0, hitTable)) {
                // Left with both heroes joined steps down and stops at 0. With only one joined, it
                // always jumps to 0, skipping the absent slot.
                if (GameState.thirdHeroJoined && GameState.secondHeroJoined) {
                    if (--activeGroupIndex < 0) { activeGroupIndex = 0; return; }
                } else if (GameState.thirdHeroJoined && !GameState.secondHeroJoined) {
                    if (activeGroupIndex == 2) { activeGroupIndex = 0; return; }
                    activeGroupIndex = 0; return;
                } else if (GameState.secondHeroJoined && !GameState.thirdHeroJoined) {
                    if (activeGroupIndex == 1) { activeGroupIndex = 0; return; }
                    activeGroupIndex = 0; return;
                }
            } else if (isHeld(1032) | isRectTapped(arrowCount, hitTable)) {
                // Right with both heroes joined steps up, clamped to players.length - 1. With only
                // the third hero it goes to 2, and with only the second to 1.
                if (GameState.thirdHeroJoined && GameState.secondHeroJoined) {
                    if (++activeGroupIndex > players.length - 1) { activeGroupIndex = (byte) (players.length - 1); return; }
                } else if (GameState.thirdHeroJoined && !GameState.secondHeroJoined) {
                    if (activeGroupIndex == 0) { activeGroupIndex = 2; return; }
                    activeGroupIndex = 2; return;
                } else if (GameState.secondHeroJoined && !GameState.thirdHeroJoined) {
                    if (activeGroupIndex == 0) { activeGroupIndex = 1; return; }
                    activeGroupIndex = 1; return;
                }
            } else if (isHeld(131072) | hitButton5()) {
                // Back opens screen 25 when backAction is 0, or hides the cursor and opens screen
                // 9 when it is 1; other values do nothing.
                switch (backAction) {
                    case 0: openScreen(25); return;
                    case 1: showCursor = false; openScreen(9); break;
                }
            }
        }
    }

    /**
     * Draws the left half of arrowImage at y + bobOffset. Every call advances bobTimer, so three
     * markers in one frame move the bob three times as fast as one. The offset steps every third
     * tick, falling to -4 and then rising to 1. The timer wraps after 21, which keeps the
     * every-third-tick rhythm.
     */
    private static void drawBouncingArrow(int x, int y) {
        drawRegion(arrowImage, 0, 0, arrowImage.getWidth() / 2, arrowImage.getHeight(), 0, x, y + bobOffset, 20);
        if (++bobTimer % 3 == 0) {
            if (!bobDown) {
                if (--bobOffset < -3) { bobDown = true; }
            } else if (++bobOffset > 0) { bobDown = false; }
        }
        if (bobTimer > 20) { bobTimer = 0; }
    }

    /**
     * index must be a valid fixedSprites slot; the caller passes activeGroupIndex.
     */
    private static void drawPart(Graphics graphics, int index, int x, int y) {
        fixedSprites[index].draw(graphics, x, y);
    }

    static int getScore() {
        return selectedIndex;
    }
}
