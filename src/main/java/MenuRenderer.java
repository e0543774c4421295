/*
 * Draws menu text that does not fit its area by scrolling it over successive frames, either
 * sideways as a marquee or upward a line at a time, and lays out item stat lists and upgrade
 * requirement rows with the same vertical scroll. All scroll state is static and shared by every
 * drawing method, so two areas drawn in one frame advance the same counters, and reset() returns
 * everything to the unscrolled start. Each vertical drawing method first advances the scroll using
 * nextY, the bottom y left by the previous frame's drawing. It then measures whether the content
 * overflows, clips to the area, draws shifted up by scrollY when needed, and stores the new bottom
 * in nextY.
 */
import javax.microedition.lcdui.Graphics;

public final class MenuRenderer {
    /**
     * Pixels derived from a line count by setBottomMargin; the overflow tests add it to y, and
     * scrollStepClipped subtracts it from its start threshold.
     */
    private static short bottomMargin = 0;
    /**
     * Pixel width of the marquee text, set only through setTextWidth, so the draw methods compare
     * against whatever text was measured last.
     */
    private static short textWidth;
    private static short maxWidth = 0;
    /**
     * Horizontal marquee shift in pixels; it grows by 2 per frame and wraps to a negative value.
     */
    private static short scrollOffset = 0;
    /**
     * Upward vertical shift; it grows by lineHeight for each scrolled line and becomes -height
     * when scrolling wraps.
     */
    private static short scrollY = 0;
    /**
     * Tick counter for vertical scroll timing; with cycleLength 30, ticks whose remainder is 16 to
     * 29 form the scrolling half of each cycle.
     */
    private static int frameCounter = 1;
    public static int lineHeight = 18;
    /**
     * Bottom y of the last drawn content, fed to the next frame's scroll step.
     */
    private static int nextY = 0;
    /**
     * Lines scrolled in the current cycle, capped by the caller's maxLines.
     */
    private static int linesScrolled = 0;
    private static int cycleLength = 30;
    private static int contentHeight = 0;
    /**
     * Latch for drawEntryWithLayout; only reset() clears it.
     */
    private static boolean finished;
    private static boolean overflow;

    public static int setBottomMargin(int lines) {
        // Example: with lineHeight 18, setBottomMargin(3) stores and returns 54; the short cast
        // keeps the product in the short range.
        return bottomMargin = (short)(lines * lineHeight);
    }

    public static short setTextWidth(String text) {
        return textWidth = (short)Hero.visibleTextWidth(text);
    }

    /**
     * The argument is ignored and the width is fixed at 150, though the mode 0 draw methods
     * overwrite maxWidth with their own width.
     */
    public static int setMaxWidth(int unusedWidth) {
        maxWidth = 150;
        return 150;
    }

    /**
     * Moves the marquee 2 pixels per call while the text is wider than maxWidth and reports
     * whether it moves. Example: textWidth 200, maxWidth 150: the offset climbs to 212, which
     * passes 210, so it jumps to -170 and the text re-enters from the right edge.
     */
    private static boolean advanceScroll() {
        if (textWidth > maxWidth) {
            scrollOffset = (short)(scrollOffset + 2);
            if (scrollOffset > textWidth + 10) {
                scrollOffset = (short)(-(maxWidth + 20));
            }
            return true;
        }
        return false;
    }

    /**
     * Vertical auto-scroll: runs only while the end of the last drawn text (textEndY) plus one
     * line passes areaY, the top of the text area, and returns whether scrolling is active.
     */
    private static boolean scrollStep(int textEndY, int areaY, int maxLines, int height) {
        if (textEndY + lineHeight > areaY) {
            frameCounter++;
            // In the second half of each cycle one line is scrolled per frame until maxLines lines
            // have moved.
            if (frameCounter % cycleLength > cycleLength / 2 && linesScrolled < maxLines) {
                scrollY = (short)(scrollY + lineHeight);
                linesScrolled++;
                // Once the drawn content no longer reaches past areaY, scrolling wraps: scrollY
                // becomes -height so the text comes back in from below, and the counter restarts
                // mid-cycle.
                if (textEndY <= areaY) {
                    frameCounter = cycleLength / 2;
                    linesScrolled = 0;
                    nextY = 0;
                    scrollY = (short)(0 - height);
                }
            }
            // At each cycle boundary the line budget is refilled for the next scrolling half.
            if (frameCounter % cycleLength == 0) {
                linesScrolled = 0;
            }
            return true;
        }
        return false;
    }

    /**
     * Restores the unscrolled start; textWidth, contentHeight and overflow keep their values.
     */
    public static void reset() {
        linesScrolled = 0;
        nextY = 0;
        scrollY = 0;
        frameCounter = 1;
        bottomMargin = 0;
        maxWidth = 0;
        scrollOffset = 0;
        finished = false;
    }

    /**
     * Same timing as scrollStep, but it starts scrolling bottomMargin pixels sooner, because the
     * start test uses areaY - bottomMargin while the wrap test still uses areaY.
     */
    private static boolean scrollStepClipped(int textEndY, int areaY, int maxLines, int height, int extent) {
        if (textEndY + lineHeight > areaY - bottomMargin) {
            frameCounter++;
            if (frameCounter % cycleLength > cycleLength / 2 && linesScrolled < maxLines) {
                scrollY = (short)(scrollY + lineHeight);
                linesScrolled++;
                if (textEndY <= areaY) {
                    frameCounter = cycleLength / 2;
                    nextY = 0;
                    linesScrolled = 0;
                    scrollY = (short)(0 - height);
                }
            }
            if (frameCounter % cycleLength == 0) {
                linesScrolled = 0;
            }
            return true;
        }
        return false;
    }

    public static void drawScrollingText(Graphics graphics, String text, int x, int y, int width, int height, int mode, int color) {
        // Mode 0 scrolls one line sideways, mode 1 scrolls wrapped text upward, and any other mode
        // draws nothing.
        switch (mode) {
            case 0:
                maxWidth = (short)width;
                // advanceScroll tests textWidth from setTextWidth, not this string, so
                // setTextWidth has to be called with the same text first.
                if (!advanceScroll()) {
                    // Fitting text is drawn without a clip and returns early, so no clip needs
                    // restoring.
                    Hero.drawColoredText(graphics, color, text, x + Hero.visibleTextWidth(text) / 2, y, width, 0);
                    return;
                }
                graphics.setClip(x, y + 2, width, height);
                // The full text width is passed as the wrap width so the line stays unbroken while
                // the clip shows only the area.
                Hero.drawColoredText(graphics, color, text, x - scrollOffset, y, Hero.visibleTextWidth(text), 0);
                break;
            case 1:
                // Example: height 90 with lineHeight 18 lets 5 lines scroll per cycle.
                int rows = height / lineHeight;
                // Uses last frame's nextY, so scrolling reacts one frame after the content
                // changes.
                scrollStep(nextY, y, rows, height);
                // Measured 500 pixels right of x; only the returned value is used, and one line
                // plus it is compared with y + bottomMargin.
                int scrollOverflow = Hero.wrappedHeight(graphics, 16777215, text, x + 500, y, width) + lineHeight > y + bottomMargin ? 1 : 0;
                graphics.setClip(x, y + 2, width, height);
                if (scrollOverflow == 0) {
                    // Content that fits is drawn unshifted, but nextY still records its bottom for
                    // the next scroll step.
                    nextY = Hero.drawColoredText(graphics, color, text, x, y, width, 0);
                    break;
                }
                nextY = Hero.drawColoredText(graphics, color, text, x, y - scrollY, width, 0);
                break;
            default:
                // Leaves before resetClip because no clip was set.
                return;
        }

        GameCore.resetClip();
    }

    /**
     * The hint lines are drawn in a fixed colour below the text and a label from GameCore.glyphs[41];
     * mode 0 ignores color and always draws white.
     */
    public static void drawTwoLineText(Graphics graphics, String hint1, String hint2, String text, int x, int y, int width, int height, int mode, int color) {
        switch (mode) {
            case 0:
                maxWidth = (short)width;
                if (!advanceScroll()) {
                    Hero.drawColoredText(graphics, 16777215, text, x + Hero.visibleTextWidth(text) / 2, y, width, 0);
                    return;
                }
                graphics.setClip(x, y, width, height);
                Hero.drawColoredText(graphics, 16777215, text, x - scrollOffset, y, Hero.visibleTextWidth(text), 0);
                break;
            case 1:
                int rows = height / lineHeight;
                scrollStep(nextY, y, rows, height);
                // the hint lines below the text add to the height that has to fit
                int scrollOverflow = Hero.wrappedHeight(graphics, 16777215, text, x + 500, y, width) + lineHeight + (hint1 == null && hint2 == null ? 0 : (hint1 != null && hint2 == null ? lineHeight << 1 : (hint1 == null || hint2 == null) ? 0 : lineHeight * 3)) > y + bottomMargin ? 1 : 0;
                // This area clips from y + 3, one pixel lower than the other methods.
                graphics.setClip(x, y + 3, width, height);
                if (scrollOverflow == 0) {
                    // The label from GameCore.glyphs[41] starts 18 pixels below the text, hint1
                    // starts at the y the label returns, and hint2 starts 18 pixels below hint1's
                    // end.
                    if (hint1 != null && hint2 != null) {
                        int firstLineEndY = Hero.drawColoredText(graphics, color, text, x, y, width, 0);
                        nextY = Hero.drawColoredText(graphics, 16713955, hint2, x, Hero.drawColoredText(graphics, 16713955, hint1, x, GameCore.drawTextBlock(GameCore.glyphs[41], graphics, x, firstLineEndY + 18, 100, 0, 16711680), width, 0) + 18, width, 0);
                    } else if (hint1 != null && hint2 == null) {
                        int firstLineEndY = Hero.drawColoredText(graphics, color, text, x, y, width, 0);
                        int hint1StartY = GameCore.drawTextBlock(GameCore.glyphs[41], graphics, x, firstLineEndY + 18, 100, 0, 16711680);
                        Hero.drawColoredText(graphics, 16713955, hint1, x, hint1StartY, width, 0);
                    } else {
                        int firstLineEndY = Hero.drawColoredText(graphics, color, text, x, y, width, 0);
                        GameCore.drawTextBlock(GameCore.glyphs[41], graphics, x, firstLineEndY + 18, 100, 0, 16711680);
                    }
                } else if (hint1 == null) {
                    // When scrolling with no hint1, neither the label nor hint2 is drawn.
                    nextY = Hero.drawColoredText(graphics, color, text, x, y - scrollY, width, 0);
                } else if (hint1 != null && hint2 == null) {
                    int firstLineEndY = Hero.drawColoredText(graphics, color, text, x, y - scrollY, width, 0);
                    nextY = Hero.drawColoredText(graphics, 16713955, hint1, x, GameCore.drawTextBlock(GameCore.glyphs[41], graphics, x, firstLineEndY + 18, 100, 0, 16711680), width, 0);
                } else if (hint1 != null && hint2 != null) {
                    int firstLineEndY = Hero.drawColoredText(graphics, color, text, x, y - scrollY, width, 0);
                    nextY = Hero.drawColoredText(graphics, 16713955, hint2, x, Hero.drawColoredText(graphics, 16713955, hint1, x, GameCore.drawTextBlock(GameCore.glyphs[41], graphics, x, firstLineEndY + 18, 100, 0, 16711680), width, 0) + 18, width, 0);
                }
                break;
            default:
                return;
        }

        GameCore.resetClip();
    }

    /**
     * Adds the measured text to the stat list extent above it and tests contentHeight - y +
     * textHeight + lineHeight against y + bottomMargin, so the caller has to set contentHeight
     * first. Example: y 100, contentHeight 160, textHeight 140, lineHeight 18, bottomMargin 54
     * give 218 > 154, so the content overflows.
     */
    private static boolean exceedsView(Graphics graphics, String text, int x, int y, int width) {
        int textHeight = Hero.wrappedHeight(graphics, 16777215, text, x, y, width);
        return contentHeight - y + textHeight + lineHeight > y + bottomMargin;
    }

    /**
     * Draws the item's stat list from y, or from y - scrollY when it overflows, then draws the
     * text starting at the y drawStatList returns.
     */
    public static void drawEntry(HeroSlot slot, Graphics graphics, String text, int x, int y, int width, int height) {
        int rows = height / lineHeight;
        scrollStepClipped(nextY, y, rows, height, contentHeight);
        // Items with a nonzero tier lay out from a Hero2.toLevel-adjusted y, so both the
        // measuring and the drawing must use the same branch.
        contentHeight = slot.item.getTier() != 0 ? slot.item.getStatListHeight(graphics, Hero2.toLevel(y)) : slot.item.getStatListHeight(graphics, y);
        boolean overflows = exceedsView(graphics, text, x + 500, y, width);
        graphics.setClip(x, y + 2, width, height);
        if (!overflows) {
            nextY = slot.item.getTier() != 0 ? Hero.drawColoredText(graphics, 16777215, text, x, slot.item.drawStatList(graphics, x + 5, Hero2.toValue(y), slot.item), width, 0) : Hero.drawColoredText(graphics, 16777215, text, x, slot.item.drawStatList(graphics, x + 5, y, slot.item), width, 0);
        } else {
            // In the untiered scrolling branch the list starts one line lower, at y - scrollY +
            // lineHeight.
            nextY = slot.item.getTier() != 0 ? Hero.drawColoredText(graphics, 16777215, text, x, slot.item.drawStatList(graphics, x + 5, Hero2.toValue(y - scrollY), slot.item), width, 0) : Hero.drawColoredText(graphics, 16777215, text, x, slot.item.drawStatList(graphics, x + 5, y - scrollY + lineHeight, slot.item), width, 0);
        }
        GameCore.resetClip();
    }

    /**
     * Same flow as drawEntry, but it draws the stat difference against compareHero, keeps the
     * overflow result in the static field and maps tiered y through Hero2.toScore.
     */
    public static void drawEntryWithLayout(Hero2 compareHero, HeroSlot slot, Graphics graphics, String text, int x, int y, int width, int height) {
        int rows = height / lineHeight;
        scrollStepClipped(nextY, y, rows, height, contentHeight);
        contentHeight = slot.item.getTier() != 0 ? slot.item.getStatListHeight(graphics, Hero2.toLevel(y)) : slot.item.getStatListHeight(graphics, y);
        overflow = contentHeight - y + Hero.wrappedHeight(graphics, 16777215, text, x + 500, y, width) + lineHeight > y + bottomMargin;
        graphics.setClip(x, y + 2, width, height);
        if (!overflow) {
            nextY = slot.item.getTier() != 0 ? Hero.drawColoredText(graphics, 16777215, text, x, slot.item.drawStatDiff(graphics, x + 5, Hero2.toScore(y), compareHero), width, 0) : Hero.drawColoredText(graphics, 16777215, text, x, slot.item.drawStatDiff(graphics, x + 5, y, compareHero), width, 0);
        } else if (slot.item.getTier() != 0) {
            // The tiered scrolling branch stores the difference list's end y in contentHeight and
            // starts the text there.
            contentHeight = slot.item.drawStatDiff(graphics, x + 5, Hero2.toScore(y - scrollY), compareHero);
            nextY = Hero.drawColoredText(graphics, 16777215, text, x, contentHeight, width, 0);
        } else {
            nextY = Hero.drawColoredText(graphics, 16777215, text, x, slot.item.drawStatDiff(graphics, x + 5, y - scrollY, compareHero), width, 0);
        }

        // Because finished stays set until reset(), this runs at most once per text. Example: y
        // 100, height 90, lineHeight 18 trigger it when nextY reaches 172.
        if (!finished && nextY - y == height - lineHeight) {
            overflow = false;
            finished = true;
        }

        GameCore.resetClip();
    }

    /**
     * Measures and draws the item at GameCore's selected index, with its text below the stat list.
     */
    public static void drawItem(Hero2 item, Graphics graphics, String text, int x, int y, int width, int height) {
        int rows = height / lineHeight;
        scrollStepClipped(nextY, y, rows, height, contentHeight);
        Hero2 selected = GameCore.getItemAt(GameCore.getSelectedIndex());
        contentHeight = selected.getTier() != 0 ? selected.getStatListHeight(graphics, Hero2.toLevel(y)) : selected.getStatListHeight(graphics, y);
        boolean overflows = exceedsView(graphics, text, x + 500, y, width);
        // For tiered items, text that fits the width on one line never scrolls, whatever the stat
        // list height.
        if (Hero.visibleTextWidth(text) <= width && selected.getTier() != 0) {
            overflows = false;
        }

        graphics.setClip(x, y + 2, width, height);
        if (!overflows) {
            // Fitting content always goes through Hero2.toValue(y), whatever the tier.
            nextY = Hero.drawColoredText(graphics, 16777215, text, x, selected.drawStatList(graphics, x + 5, Hero2.toValue(y), selected), width, 0);
        } else if (selected.getTier() != 0) {
            contentHeight = selected.drawStatList(graphics, x + 5, Hero2.toValue(y - scrollY), selected);
            nextY = Hero.drawColoredText(graphics, 16777215, text, x, contentHeight, width, 0);
        } else {
            // Both scrolling branches keep the stat list's end y in contentHeight and start the
            // text from it.
            contentHeight = selected.drawStatList(graphics, x + 5, y - scrollY, selected);
            nextY = Hero.drawColoredText(graphics, 16777215, text, x, contentHeight, width, 0);
        }

        GameCore.resetClip();
    }

    /**
     * Draws upgrade requirement rows in a fixed area at x 40 and top y 94, clipped from y 96 and
     * 160 wide; each row shows an item name, the required amount at x 152 and the owned count at x
     * 183, both 6 pixels below the name.
     */
    public static void drawList(Graphics graphics, int unusedA, int unusedB, int unusedC, int height, int selected) {
        int rows = height / lineHeight;
        scrollStep(nextY, 94, rows, height);
        graphics.setClip(40, 96, 160, height);
        int baseY = 94 - scrollY;
        int index = selected;
        int x = 40;
        // Indices above 99 are clamped, so Hero.upgradeRequirements needs at least 100 entries.
        if (index > 99) {
            index = 99;
        }

        int totalHeight = 0;
        int rowHeight = lineHeight;
        Requirement req = Hero.upgradeRequirements[index];

        // values hold pairs of item id and required amount
        for (byte pos = 0; pos < req.values.length; pos += 2) {
            Hero2 item = Hero2.findById(req.values[pos]);
            item.drawName(graphics, x, baseY + pos / 2 * rowHeight, 101);
            short value = req.values[pos + 1];
            int yPos = baseY + pos / 2 * rowHeight + 6;
            GameCore.drawNumber(GameCore.iconImages[0], value, x + 112, yPos, 0, 0, graphics);
            // Owned counts are indexed by row number, so Requirement.ownedCounts must have at
            // least values.length / 2 entries.
            short total = Requirement.ownedCounts[pos / 2];
            GameCore.drawNumber(GameCore.iconImages[0], total, x + 143, yPos, 0, 0, graphics);
            totalHeight += rowHeight;
        }

        // Stores the bottom of the last row for the next frame's scrollStep, which tests it
        // against 94.
        nextY = baseY + totalHeight;
        GameCore.resetClip();
    }
}
