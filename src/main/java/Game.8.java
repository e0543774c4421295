/*
 * Renders a five-mode selection and upgrade screen for players[0] and turns key input into moves
 * between those modes. drawMainMenu reads the shared static fields (itemSlot, cursor, menuIndex2,
 * barCursor, confirmed) each frame to pick which overlays to paint, and handleInput changes those
 * same fields. Any handleInput path that leaves its switch through break ends by setting itemSlot
 * to 1, while paths that return keep the current mode. cursorX and cursorY are recorded while mode
 * 1 is drawn and reused when mode 2 draws its list, and mode 4 passes rows 23 to 25 of hitboxData
 * to the Hero tier methods, reporting the outcome through MapEffect.addTyped.
 */
import com.nokia.mid.ui.FullCanvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Game extends FullCanvas implements Runnable {

    static byte[][][] mapData;
    static int stage;
    static Image panelImage;
    static Image sideImage;
    static int gameState;
    static Graphics screenGraphics;

    /**
     * Chooses where the back key leaves mode 0: 0 opens screen 25, 1 hides the cursor and opens
     * screen 8, and any other value only resets fireKey and showCursor.
     */
    private static byte backAction;
    private static boolean showCursor;
    /**
     * Group drawn by drawPart inside the 50 by 50 clip at 88,181 on every menu frame.
     */
    private static byte activeGroupIndex;
    static final byte[] dataBuffer;
    /**
     * Index into dataBuffer chosen in mode 3; it wraps at both ends, so it stays within 0 to
     * dataBuffer.length - 1.
     */
    private static byte barCursor;
    private static byte fireKey;
    /**
     * Selected slot, 0 to 2; it picks the 20-pixel fire icon row, the hitBoxes entry, the text
     * ids, and which tier (B, C or D) is shown or upgraded.
     */
    private static byte cursor;
    /**
     * Screen mode: 0 idle with the moving card, 1 slot choice, 2 action list, 3 dataBuffer choice,
     * 4 upgrade panel; handleInput returns without change for any other value.
     */
    private static byte itemSlot;
    private static int animTick3;
    /**
     * Vertical offset of the card in mode 0, cycling 0, 1, 2, 3.
     */
    private static int animFrame3;
    private int[] itemCounts;
    /**
     * Glyph ids indexed [cursor][tier]; mode 4 also reads tier + 1 while the tier is below 4, so
     * each row needs five entries.
     */
    private static int[][] iconIds;
    private static int[] frameDelays2;
    /**
     * Per-slot x,y offsets added to the slot origin; mode 1 input keeps cursor within 0 to length
     * - 2.
     */
    private static byte[][] hitBoxes;
    static Hero[] players;
    private static Image coinImage;
    static Image[] iconImages;
    private static byte itemBackHeight;
    private static Image itemBackImage;
    private static Image[] barImages2;
    private static Image crateImage;
    private static Image fireImage;
    /**
     * Rows 23, 24 and 25 hold per-tier values for tiers B, C and D, read at index tier (0 to 3)
     * both for display and for the tryUpgrade calls.
     */
    private static short[][] hitboxData;
    /**
     * Glyph data indexed by text id and handed to drawTextBlock.
     */
    static char[][][] glyphs;
    private static Image confirmImage;
    private static Image cardImage;
    /**
     * Screen position of the selected slot, saved while mode 1 is drawn and passed to drawMenuList
     * in mode 2, so the list appears at the last slot drawn in mode 1.
     */
    private static int cursorX;
    private static int cursorY;
    /**
     * Row chosen in the mode 2 list: 0 opens the details overlay, 1 opens the upgrade panel, 2
     * goes back to mode 1.
     */
    private static int menuIndex2;
    private static int[] altCursorX;
    private static int[] altCursorY;
    private static int[] cellOwners;
    private static int[] cellTargets;
    private static int[] cellLinks;
    /**
     * Picks which list length bounds menuIndex2 in handleInput; drawMainMenu resets it to 0 on
     * every mode 2 frame.
     */
    private static byte gridState;
    /**
     * While true, the details overlay for cursor is drawn and menuIndex2 cannot move.
     */
    private static boolean confirmed;

    /**
     * Draws a panel with a scroll track and thumb, a 3 by 6 grid of item backgrounds and a lower
     * panel; total must be nonzero, or the percent division throws ArithmeticException.
     */
    private static void drawProgressBar(Graphics g, int x, int barY, int idx, int total) {
        drawPanel(g, 52, 114, 136, 92, 0);

        // Below a total of 24 the thumb height is 20 minus (total - 4) >> 1: total 10 gives 17 and
        // total 22 gives 11; from 24 upward it stays 20.
        int offset = 20;
        int limit = (total - 4) >> 1;
        if (limit < 10) offset = offset - limit;

        int barHeight = 70 - offset;
        // Travel per item times 100, truncated; for total 30, barHeight is 50 and scalePercent
        // 166, so idx 15 places the thumb at 114 + 24.
        int scalePercent = (barHeight * 100) / total;
        int thumbY = 114 + ((idx * scalePercent) / 100);
        // Truncation would leave the last position short (total 30, idx 30 gives 49 instead of
        // 50), so the end is pinned and the thumb's bottom meets the track's bottom at 114 +
        // barHeight + offset.
        if (idx == total) thumbY = 114 + barHeight;

        // The track is offset + barHeight tall and the thumb offset tall, so the thumb travels
        // exactly barHeight.
        drawBar(g, 194, 114, offset + barHeight, 0);
        drawBar(g, 193, thumbY, offset, 1);

        for (byte row = 0; row < 3; ++row) {
            for (byte col = 0; col < 6; ++col) {
                g.drawImage(itemBackImage, 56 + col * 22, 118 + row * 22, 0);
            }
        }

        drawPanel(g, 56, 182, 128, 23, 1);
    }

    /**
     * Draws three slot panels, then redraws the one equal to menuCursor one pixel right and three
     * pixels up in the other style; a menuCursor outside 0 to 2 highlights none.
     */
    private static void drawSlotSelector(Graphics g, int x, int y, int width, int arrowWidth, int arrowHeight, int menuCursor) {
        for (byte i = 0; i < 3; ++i) {
            drawPanel(g, 87 + i * 21, 97, 23, 25, 1);
        }

        for (byte j = 0; j < 3; ++j) {
            if (menuCursor == j) {
                drawPanel(g, 88 + j * 21, 94, 23, 25, 0);
            }
        }
    }

    /**
     * Paints the whole menu for the current itemSlot: slot panels with their hitBoxes marks, the
     * mode overlay, the details overlay while confirmed is set, and the upgrade panel in mode 4.
     * itemIndex picks which coordinate arrays drawMenuList gets in mode 2.
     */
    private void drawMainMenu(Graphics graphics, boolean showSelector, byte itemIndex) {
        if (showSelector && gameState == 32) {
            drawFrame(graphics);
            drawSlotStrip(graphics);
        }

        // The clip keeps drawPart inside its 50 by 50 box; resetClip afterwards lets the rest of
        // the frame draw outside it.
        graphics.setClip(88, 181, 50, 50);
        drawPart(graphics, activeGroupIndex, 88, 181);
        resetClip();

        // background of the other slots
        for (byte i = 0; i < players.length - 2; ++i) {
            // Iteration 0 shares x 139 with the highlighted slot drawn just below, which paints
            // over it.
            int slotX = 139 + i * 54;
            drawPanel(graphics, slotX, 137, 54, 50, 0);
            for (byte j = 0; j < hitBoxes.length; ++j) {
                graphics.drawImage(barImages2[1], slotX + 5 + hitBoxes[j][0], 140 + hitBoxes[j][1], 0);
            }
        }

        // first slot, highlighted
        drawPanel(graphics, 139, 137, 54, 50, 1);
        for (byte j = 0; j < hitBoxes.length; ++j) {
            graphics.drawImage(barImages2[0], 144 + hitBoxes[j][0], 140 + hitBoxes[j][1], 0);
        }

        if (itemSlot == 1) {
            graphics.drawImage(crateImage, 144 + hitBoxes[cursor][0] - 2, 140 + hitBoxes[cursor][1] - 2, 0);
            // Saved here so that mode 2, entered from mode 1, draws its list at this slot.
            cursorX = 144 + hitBoxes[cursor][0];
            cursorY = 140 + hitBoxes[cursor][1];
        }

        // ability icons for the slots enabled by achievements
        for (byte i = 0; i < players.length; ++i) {
            // Both flags enable every slot, only first enables slots 0 and 1, only second enables
            // slots 0 and 2, and neither enables slot 0 alone.
            boolean canChange = false;

            if (Achievements.second && Achievements.first) {
                canChange = true;
            } else if (Achievements.first && !Achievements.second) {
                if (i == 0 || i == 1) canChange = true;
            } else if (Achievements.second && !Achievements.first) {
                if (i == 0 || i == 2) canChange = true;
            } else if (i == 0) {
                canChange = true;
            }

            if (!canChange) continue;

            int slotX2 = 139 + i * 54;
            byte slotIndex2 = i;

            // Only slot 0 gets icons: three 20 by 20 frames cut from fireImage at y 0, 20 and 40.
            if (slotIndex2 == 0) {
                for (byte k = 0; k < 3; ++k) {
                    drawRegion(fireImage, 0, 0 + k * 20, 20, 20, 0, slotX2 + 5 + hitBoxes[k][0], 140 + hitBoxes[k][1], 0);
                }
            }
        }

        drawFooter(graphics, 48, 212, (byte) 0);

        drawLabelBox(graphics, 2, 1, 32, 56);

        if (showSelector) {
            switch (itemSlot) {
                case 0:
                    drawRegion(cardImage, 0, 0, cardImage.getWidth(), cardImage.getHeight(), 3, 84, 110 + animFrame3, 17);
                    ++animTick3;
                    ++animFrame3;
                    // Frames run 0, 1, 2, 3 and back to 0, so the card moves through four
                    // positions one pixel apart.
                    if (animFrame3 > 3) animFrame3 = 0;
                    break;
                case 2:
                    if (itemIndex != 0) {
                        // Resetting here makes handleInput's gridState case 0 handle the next key,
                        // so menuIndex2 is bounded by cellOwners.length.
                        gridState = 0;
                        drawMenuList(graphics, cursorX, cursorY, cellOwners, cellTargets);
                    } else {
                        gridState = 0;
                        drawMenuList(graphics, cursorX, cursorY, altCursorX, altCursorY);
                    }
                    break;
                case 3:
                    // The loop draws the marker once, at barCursor's cell; cells are
                    // itemBackHeight + 1 pixels apart.
                    for (byte s = 0; s < dataBuffer.length; ++s) {
                        if (s == barCursor) {
                            graphics.drawImage(crateImage, 54 + s * (itemBackHeight + 1), 210, Graphics.TOP | Graphics.LEFT);
                        }
                    }
                    drawBouncingImage(graphics, confirmImage, 54 + barCursor * (itemBackHeight + 1) - 5, 218, 30);
                    break;
            }
        }

        // Each case draws the title, the coin and the tier plus one (tier 0 shows as 1), then the
        // description; drawTextBlock returns the y from which the next block starts, here 18
        // pixels lower.
        if (confirmed) {
            drawTiledPanel(graphics, 12, 96, 220, 140);
            drawRegion(fireImage, 0, 0 + cursor * 20, 20, 20, 0, 17, 99, 0);
            int cy;
            switch (cursor) {
                case 0:
                    drawTextBlock(glyphs[itemCounts[cursor]], graphics, 42, 99, MenuRenderer.lineHeight * 5, 0, 16711680);
                    screenGraphics.drawImage(coinImage, 112, 111, Graphics.TOP | Graphics.LEFT);
                    drawIconValue(iconImages[2], 1 + players[0].getTierB(), 122, 108, 0, 0, graphics);
                    cy = drawTextBlock(glyphs[frameDelays2[cursor]], graphics, 22, 129, 200, 0, 16777215);
                    drawTextBlock(glyphs[iconIds[cursor][players[0].getTierB()]], graphics, 22, cy + 18, 210, 0, 65280);
                    break;
                case 1:
                    drawTextBlock(glyphs[itemCounts[cursor]], graphics, 42, 99, MenuRenderer.lineHeight * 5, 0, 16711680);
                    screenGraphics.drawImage(coinImage, 102, 111, Graphics.TOP | Graphics.LEFT);
                    drawIconValue(iconImages[2], 1 + players[0].getTierC(), 112, 108, 0, 0, graphics);
                    cy = drawTextBlock(glyphs[frameDelays2[cursor]], graphics, 22, 129, 200, 0, 16777215);
                    drawTextBlock(glyphs[iconIds[cursor][players[0].getTierC()]], graphics, 22, cy + 18, 210, 0, 65280);
                    break;
                case 2:
                    drawTextBlock(glyphs[itemCounts[cursor]], graphics, 42, 99, MenuRenderer.lineHeight * 5, 0, 16711680);
                    screenGraphics.drawImage(coinImage, 112, 111, Graphics.TOP | Graphics.LEFT);
                    drawIconValue(iconImages[2], 1 + players[0].getTierD(), 122, 108, 0, 0, graphics);
                    cy = drawTextBlock(glyphs[frameDelays2[cursor]], graphics, 22, 116, 200, 0, 16777215);
                    drawTextBlock(glyphs[iconIds[cursor][players[0].getTierD()]], graphics, 22, cy + 18, 210, 0, 65280);
                    break;
            }
        }

        // Same header as the details overlay; below tier 4 it then shows the current tier text,
        // glyphs 111 and 112, that tier's hitboxData value and the next tier's text, while at tier
        // 4 it shows only the current text.
        if (itemSlot == 4) {
            drawTiledPanel(graphics, 12, 96, 220, 140);
            drawRegion(fireImage, 0, 0 + cursor * 20, 20, 20, 0, 17, 99, 0);
            int ty;
            switch (cursor) {
                case 0:
                    drawTextBlock(glyphs[itemCounts[cursor]], graphics, 42, 99, MenuRenderer.lineHeight * 5, 0, 16711680);
                    screenGraphics.drawImage(coinImage, 112, 111, Graphics.TOP | Graphics.LEFT);
                    drawIconValue(iconImages[2], 1 + players[0].getTierB(), 122, 108, 0, 0, graphics);

                    if (players[0].tierB < 4) {
                        ty = drawTextBlock(glyphs[iconIds[cursor][players[0].getTierB()]], graphics, 22, 121, 210, 0, 16777215);
                        // Any returned y of 121 or more becomes 157, so the label row sits at 157
                        // whatever the length of the text above.
                        if (ty >= 121) ty = 157;
                        int x = drawTextBlock(glyphs[111], graphics, 22, ty, 210, 0, 16711680);
                        drawTextBlock(glyphs[112], graphics, 72, ty, 210, 0, 16711680);
                        // The tier is 0 to 3 here because of the check above, so row 23 needs four
                        // entries.
                        short nextValue = hitboxData[23][players[0].tierB];
                        drawIconValue(iconImages[2], nextValue, 142, ty + 2 + 5, 1, 0, graphics);
                        // x holds the y returned for glyph 111; the next tier's text starts 18
                        // pixels below it.
                        drawTextBlock(glyphs[iconIds[cursor][1 + players[0].getTierB()]], graphics, 22, x + 18, 210, 0, 16777215);
                    } else {
                        drawTextBlock(glyphs[iconIds[cursor][players[0].getTierB()]], graphics, 22, 121, 210, 0, 16777215);
                    }
                    break;
                case 1:
                    drawTextBlock(glyphs[itemCounts[cursor]], graphics, 42, 99, MenuRenderer.lineHeight * 5, 0, 16711680);
                    screenGraphics.drawImage(coinImage, 112, 111, Graphics.TOP | Graphics.LEFT);
                    drawIconValue(iconImages[2], 1 + players[0].getTierC(), 122, 108, 0, 0, graphics);

                    if (players[0].tierC < 4) {
                        // Same layout as tier B, with row 24 of hitboxData.
                        ty = drawTextBlock(glyphs[iconIds[cursor][players[0].getTierC()]], graphics, 22, 121, 210, 0, 16777215);
                        if (ty >= 121) ty = 157;
                        int x = drawTextBlock(glyphs[111], graphics, 22, ty, 210, 0, 16711680);
                        drawTextBlock(glyphs[112], graphics, 72, ty, 210, 0, 16711680);
                        short nextValue = hitboxData[24][players[0].tierC];
                        drawIconValue(iconImages[2], nextValue, 142, ty + 2 + 5, 1, 0, graphics);
                        drawTextBlock(glyphs[iconIds[cursor][1 + players[0].getTierC()]], graphics, 22, x + 18, 210, 0, 16777215);
                    } else {
                        drawTextBlock(glyphs[iconIds[cursor][players[0].getTierC()]], graphics, 22, 121, 210, 0, 16777215);
                    }
                    break;
                case 2:
                    drawTextBlock(glyphs[itemCounts[cursor]], graphics, 42, 99, MenuRenderer.lineHeight * 5, 0, 16711680);
                    screenGraphics.drawImage(coinImage, 112, 111, Graphics.TOP | Graphics.LEFT);
                    drawIconValue(iconImages[2], 1 + players[0].getTierD(), 122, 108, 0, 0, graphics);

                    if (players[0].tierD < 4) {
                        // Same layout as tier B, with row 25 of hitboxData.
                        ty = drawTextBlock(glyphs[iconIds[cursor][players[0].getTierD()]], graphics, 22, 121, 210, 0, 16777215);
                        if (ty >= 121) ty = 157;
                        int x = drawTextBlock(glyphs[111], graphics, 22, ty, 210, 0, 16711680);
                        drawTextBlock(glyphs[112], graphics, 72, x, 210, 0, 16711680);
                        short nextValue = hitboxData[25][players[0].tierD];
                        drawIconValue(iconImages[2], nextValue, 142, x + 2 + 5, 1, 0, graphics);
                        drawTextBlock(glyphs[iconIds[cursor][1 + players[0].getTierD()]], graphics, 22, x + 18, 210, 0, 16777215);
                    } else {
                        drawTextBlock(glyphs[iconIds[cursor][players[0].getTierD()]], graphics, 22, 121, 210, 0, 16777215);
                    }
                    break;
            }
        }
    }

    /**
     * Applies one frame's key state to the mode held in itemSlot. Paths that break out of the
     * outer switch reach the last line and set itemSlot to 1; paths that return leave the mode as
     * it is.
     */
    private void handleInput(byte currentSelection) {
        switch (itemSlot) {
            case 0:
                if (isKeyPressed(260)) {
                    fireKey = 0;
                    return;
                }

                if (!isKeyPressed(1032) && !hitButton2()) {
                    // The | is not short-circuit, so hitButton4 runs even when the key test is
                    // already true, as with every key-or-button test below. Fire here resets
                    // cursor to 0 and breaks into mode 1.
                    if (isKeyPressed(1114624) | hitButton4()) {
                        cursor = 0;
                        break;
                    }

                    if (isKeyPressed(131072) | hitButton2()) {
                        switch (backAction) {
                            case 0:
                                openScreen(25);
                                break;
                            case 1:
                                showCursor = false;
                                openScreen(8);
                                break;
                        }
                        fireKey = 0;
                        showCursor = false;
                        return;
                    }

                    return;
                }

                fireKey = 0;
                return;

            case 1:
                if (isKeyPressed(260)) {
                    // Moving left stops at 0 instead of wrapping.
                    if (--cursor < 0) {
                        cursor = 0;
                    }
                    return;
                }

                if (isKeyPressed(1032)) {
                    // Wraps to 0 past hitBoxes.length - 2; with four entries the cursor cycles 0,
                    // 1, 2, 0.
                    if (++cursor > hitBoxes.length - 2) {
                        cursor = 0;
                    }
                    return;
                }

                // Swaps slots 0 and 2 and leaves 1 in place; the 4098 test below also sends 1 to
                // 2.
                if (isKeyPressed(65)) {
                    if (cursor == 0) {
                        cursor = 2;
                    } else if (cursor == 2) {
                        cursor = 0;
                    }
                    return;
                }

                if (isKeyPressed(4098)) {
                    if (cursor == 0) {
                        cursor = 2;
                    } else if (cursor == 2) {
                        cursor = 0;
                    } else if (cursor == 1) {
                        cursor = 2;
                    }
                    return;
                }

                if (isKeyPressed(1114624) | hitButton4()) {
                    // The action list always opens on row 0.
                    menuIndex2 = 0;
                    if (cursor < 3) {
                        itemSlot = 2;
                    }
                    return;
                }

                if (isKeyPressed(131072) | hitButton2()) {
                    itemSlot = 0;
                    return;
                }

                return;

            case 2:
                // Each gridState case moves menuIndex2 only while confirmed is false, clamps it to
                // the matching list length, and acts on fire by row.
                switch (gridState) {
                    case 0:
                        if (isKeyPressed(65)) {
                            if (!confirmed) {
                                if (--menuIndex2 < 0) {
                                    menuIndex2 = 0;
                                }
                            }
                            break;
                        }

                        if (isKeyPressed(4098)) {
                            if (!confirmed) {
                                // With three cells the row stops at 2 instead of wrapping.
                                if (++menuIndex2 > cellOwners.length - 1) {
                                    menuIndex2 = cellOwners.length - 1;
                                }
                            }
                            break;
                        }

                        if (isKeyPressed(1114624) | hitButton4()) {
                            switch (menuIndex2) {
                                case 0:
                                    // Opens the details overlay that drawMainMenu paints; moves
                                    // stay frozen until back clears it.
                                    confirmed = true;
                                    break;
                                case 1:
                                    itemSlot = 4;
                                    break;
                                case 2:
                                    confirmed = false;
                                    itemSlot = 1;
                                    break;
                            }
                            break;
                        }

                        if (isKeyPressed(131072) | hitButton2()) {
                            menuIndex2 = 0;
                            confirmed = false;
                            itemSlot = 1;
                        }
                        break;
                    case 1:
                        if (isKeyPressed(65)) {
                            if (!confirmed) {
                                if (--menuIndex2 < 0) {
                                    menuIndex2 = 0;
                                }
                            }
                            break;
                        }

                        if (isKeyPressed(4098)) {
                            if (!confirmed) {
                                if (++menuIndex2 > cellLinks.length - 1) {
                                    menuIndex2 = cellLinks.length - 1;
                                }
                            }
                            break;
                        }

                        if (isKeyPressed(1114624) | hitButton4()) {
                            switch (menuIndex2) {
                                case 0:
                                    confirmed = true;
                                    break;
                                case 1:
                                    itemSlot = 4;
                                    break;
                                case 2:
                                    menuIndex2 = 0;
                                    confirmed = false;
                                    itemSlot = 1;
                                    break;
                            }
                            break;
                        }

                        if (isKeyPressed(131072) | hitButton2()) {
                            menuIndex2 = 0;
                            confirmed = false;
                            itemSlot = 1;
                        }
                        break;
                    case 2:
                        if (isKeyPressed(65)) {
                            if (!confirmed) {
                                if (--menuIndex2 < 0) {
                                    menuIndex2 = 0;
                                }
                            }
                            break;
                        }

                        if (isKeyPressed(4098)) {
                            if (!confirmed) {
                                if (++menuIndex2 > cellLinks.length - 1) {
                                    menuIndex2 = cellLinks.length - 1;
                                }
                            }
                            break;
                        }

                        if (isKeyPressed(1114624) | hitButton4()) {
                            switch (menuIndex2) {
                                case 0:
                                    confirmed = true;
                                    break;
                                case 1:
                                    itemSlot = 4;
                                    break;
                                case 2:
                                    menuIndex2 = 0;
                                    confirmed = false;
                                    itemSlot = 1;
                                    break;
                            }
                            break;
                        }

                        if (isKeyPressed(131072) | hitButton2()) {
                            menuIndex2 = 0;
                            confirmed = false;
                            itemSlot = 1;
                        }
                        break;
                }

                // Back clears confirmed and stays in mode 2 if it is still set; otherwise it
                // resets the row and breaks out to mode 1.
                if (isKeyPressed(131072) | hitButton2()) {
                    if (confirmed) {
                        confirmed = false;
                        return;
                    }
                    menuIndex2 = 0;
                    break;
                }
                return;

            case 3:
                if (isKeyPressed(260)) {
                    // Wraps both ways: with four entries, left from 0 goes to 3 and right from 3
                    // goes to 0.
                    if (--barCursor < 0) {
                        barCursor = (byte) (dataBuffer.length - 1);
                    }
                    return;
                }

                if (isKeyPressed(1032)) {
                    if (++barCursor > dataBuffer.length - 1) {
                        barCursor = 0;
                    }
                    return;
                }

                if (isKeyPressed(1114624) | hitButton4()) {
                    // The slot is passed 1-based as cursor + 1, and the break then returns to mode
                    // 1.
                    assignSlot(barCursor, (byte) 2, (short) (cursor + 1));
                    break;
                }

                if (isKeyPressed(131072) | hitButton2()) {
                    itemSlot = 1;
                    return;
                }

                return;
            case 4:
                // Fire tries the upgrade for the tier chosen by cursor: effect 9 follows a true
                // result from tryUpgrade, 10 a false one and 11 a tier already at 4, all at
                // 120,160, and the panel stays open.
                if (isKeyPressed(1114624) | hitButton4()) {
                    if (cursor == 0) {
                        if (players[0].tierB < 4) {
                            if (players[0].tryUpgradeTierB(hitboxData[23])) {
                                MapEffect.addTyped(32 * 3 + 24, 160, 9);
                            } else {
                                MapEffect.addTyped(32 * 3 + 24, 160, 10);
                            }
                        } else {
                            MapEffect.addTyped(32 * 3 + 24, 160, 11);
                        }
                    } else if (cursor == 1) {
                        if (players[0].tierC < 4) {
                            if (players[0].tryUpgradeTierC(hitboxData[24])) {
                                MapEffect.addTyped(32 * 3 + 24, 160, 9);
                            } else {
                                MapEffect.addTyped(32 * 3 + 24, 160, 10);
                            }
                        } else {
                            MapEffect.addTyped(32 * 3 + 24, 160, 11);
                        }
                    } else if (cursor == 2) {
                        if (players[0].tierD < 4) {
                            if (players[0].tryUpgradeTierD(hitboxData[25])) {
                                MapEffect.addTyped(32 * 3 + 24, 160, 9);
                            } else {
                                MapEffect.addTyped(32 * 3 + 24, 160, 10);
                            }
                        } else {
                            MapEffect.addTyped(32 * 3 + 24, 160, 11);
                        }
                    }
                    return;
                }

                if (isKeyPressed(131072) | hitButton2()) {
                    // Back breaks out to mode 1.
                    break;
                }
                return;
            // Unknown modes return without change.
            default:
                return;
        }

        // Reached only through a break from the switch above.
        itemSlot = 1;
    }
}
