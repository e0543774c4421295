/*
 * Queues and draws short-lived map overlays: rising numbers, sliding name labels, centred text
 * panels and speech bubbles. Static factories build an instance with a type code and append it to
 * GameCore.eventQueue; paint switches on that code, draws, then lowers timer and doubles offset,
 * and isFinished reports when timer has reached zero. Types 0 to 4, 6 and positioned bubbles are
 * drawn relative to GameCore.cameraX and cameraY, while the rest use screen coordinates around
 * (120, 160) on a 240-pixel-wide area. Dialogue text is held in a static field, so every type-8
 * instance paints the most recently set dialogue.
 */
import javax.microedition.lcdui.Graphics;

public final class MapEffect {
    /**
     * offset is the slide distance added or subtracted at draw time; timer starts at -1, so an
     * instance whose constructor never sets it is reported finished after its first paint (-1
     * becomes -2, which is clamped to 0).
     */
    private short x, offset = 0, timer = -1;
    private int y;
    byte type;
    private int value;
    private String text = null;
    private int textIndex = 0;
    /**
     * Glyph row index for type 10 panels; only that constructor sets it to a non-zero value.
     */
    int pageIndex = 0;

    /**
     * Goes through the private constructor with the extra byte, which yields type 5 (glyph row 40
     * followed by the name), not type 9.
     */
    static void addLabel(Hero2 item) {
        GameCore.eventQueue.addElement(new MapEffect(0, 73, item, (byte) 0));
    }

    /**
     * Both arguments are short, so this resolves to the (short, short, int) constructor and queues
     * a type 10 panel showing glyph row 15; addPointer does the same with row 18.
     */
    static void addIcon() {
        GameCore.eventQueue.addElement(new MapEffect((short) 120, (short) 160, 15));
    }

    static void addPointer() {
        GameCore.eventQueue.addElement(new MapEffect((short) 120, (short) 160, 18));
    }

    /**
     * Centres the effect on frame 0's bounds, e.g. bounds {10, 20, 30, 60} give (20, 40);
     * boundsBuffer is a shared static array, so it is read right after readFrameBounds fills it.
     */
    static void addAtCenter(Actor actor, boolean critical, byte type, int value) {
        actor.readFrameBounds(0, Actor.boundsBuffer);
        int posX = Actor.boundsBuffer[0] + ((Actor.boundsBuffer[2] - Actor.boundsBuffer[0]) >> 1);
        int posY = Actor.boundsBuffer[1] + ((Actor.boundsBuffer[3] - Actor.boundsBuffer[1]) >> 1);
        // Type 1 draws like type 0 but gets a maxOffset of 80 instead of 60, so a critical number
        // rises higher.
        if (critical) {
            type = 1;
        }
        GameCore.eventQueue.addElement(new MapEffect(posX, posY, type, value));
    }

    /**
     * The x and y arguments are ignored; the int arguments select the type 7 constructor, always
     * centred at (120, 160).
     */
    static void addMessage(int x, int y, int textIndex) {
        GameCore.eventQueue.addElement(new MapEffect(120, 160, textIndex));
    }

    /**
     * Rising number: resetMaxOffset must run after type is assigned so type 1 gets its larger
     * limit.
     */
    private MapEffect(int posX, int posY, byte type, int value) {
        this.x = (short) posX;
        this.y = (short) posY;
        this.type = type;
        this.value = value;
        this.resetMaxOffset();
        // A random vertical jitter keeps numbers queued at the same spot from overlapping exactly.
        this.y = this.y + RandomUtil.range(0, 10);
        // With timer 6 the popup lasts six paints, while offset doubles 5, 10, 20, 40 and then
        // caps at 60 (80 for type 1).
        this.timer = 6;
        this.offset = 5;
    }

    /**
     * Name label that starts fully left of the screen (x = -width) and slides right; maxOffset is
     * overwritten with the width so it stops once x + offset reaches 0.
     */
    private MapEffect(int posX, int posY, Hero2 item, byte unused) {
        this.x = 0;
        this.y = 73;
        this.type = 5;
        this.resetMaxOffset();
        this.text = item.getDisplayName();
        int width = Hero.visibleTextWidth(this.text);
        this.x = (short) (this.x - width);
        this.timer = 12;
        this.maxOffset = (short) width;
        this.offset = 5;
    }

    /**
     * Same slide-in as the type 5 constructor, but type 9 draws the name first and glyph row 39
     * after it.
     */
    MapEffect(int posX, int posY, Hero2 item) {
        this.x = 0;
        this.y = 73;
        this.type = 9;
        this.resetMaxOffset();
        this.text = item.getDisplayName();
        int width = Hero.visibleTextWidth(this.text);
        this.x = (short) (this.x - width);
        this.timer = 12;
        this.maxOffset = (short) width;
        this.offset = 5;
    }

    /**
     * No timer is set, so this panel is finished after a single paint.
     */
    private MapEffect(int posX, int posY, int textIndex) {
        this.x = (short) posX;
        this.y = (short) posY;
        this.type = 7;
        this.textIndex = textIndex;
    }

    /**
     * Mode 0 centres the bubble on screen; any other mode places its anchor above posY by the
     * height of the pointer image, so the pointer tip sits at posY.
     */
    MapEffect(String dialogue, byte mode, int posX, int posY, boolean mirrored) {
        this.pageIndex = 0;
        MapEffect.dialogueText = null;
        this.dialogueMode = mode;
        // The value is passed as the transform to GameCore.drawRegion when the pointer is drawn.
        this.pointerTransform = (mirrored ? 2 : 0);
        MapEffect.setDialogueText(dialogue, 158, 46);
        if (this.dialogueMode == 0) {
            this.x = 120;
            this.y = 160;
        } else {
            this.x = (short) posX;
            this.y = (short) (posY - ((GameCore.messageBoxImages[0]).getHeight()));
        }
        this.type = 8;
    }

    private short maxOffset;

    /**
     * Centred panel for glyph row textIndex; posX is not used, the position is fixed at (120,
     * 160).
     */
    private MapEffect(short posX, short unused, int textIndex) {
        this.x = 120;
        this.y = 160;
        this.timer = 12;
        this.pageIndex = textIndex;
        this.type = 10;
    }

    /**
     * Like the type 10 panel, but always shows glyph row 17.
     */
    MapEffect(short unused0, short unused1) {
        this.x = 120;
        this.y = 160;
        this.timer = 12;
        this.type = 11;
    }

    private void resetMaxOffset() {
        if (this.type == 1) {
            this.maxOffset = 80;
        } else {
            this.maxOffset = 60;
        }
    }

    /**
     * Draws a white box with 11-pixel corner images, mirroring the left corners (transform 2) for
     * the right side; boxes under 22 pixels in either dimension are skipped because the edge
     * strips would get negative lengths.
     */
    private static void drawFrame(Graphics g, int x, int y, int width, int height) {
        if (Config.shrinkRects) {
            width--;
            height--;
        }
        if (width < 22 || height < 22) {
            return;
        }
        g.setColor(16777215);
        g.fillRect(x + 11, y + 11, width - 22, height - 22);
        g.drawImage(GameCore.messageBoxImages[1], x, y, 20);
        GameCore.drawRegion(GameCore.messageBoxImages[1], 0, 0, 11, 11, 2, x + width - Config.edgeOffset, y, 24);
        g.drawImage(GameCore.messageBoxImages[2], x, y + height - Config.edgeOffset, 36);
        GameCore.drawRegion(GameCore.messageBoxImages[2], 0, 0, 11, 11, 2, x + width - Config.edgeOffset, y + height - Config.edgeOffset, '(');
        g.setColor(0);
        // The top edge has a 2-pixel black line over 9 white pixels; the left, right and bottom
        // edges use black, then a 2-pixel band of 14608350, then 7 white pixels.
        g.fillRect(x + 11, y, width - 22, 2);
        g.setColor(16777215);
        g.fillRect(x + 11, y + 2, width - 22, 9);
        g.setColor(0);
        g.fillRect(x, y + 11, 2, height - 22);
        g.setColor(14608350);
        g.fillRect(x + 2, y + 11, 2, height - 22);
        g.setColor(16777215);
        g.fillRect(x + 4, y + 11, 7, height - 22);
        g.setColor(0);
        g.fillRect(x + width - 2, y + 11, 2, height - 22);
        g.setColor(14608350);
        g.fillRect(x + width - 4, y + 11, 2, height - 22);
        g.setColor(16777215);
        g.fillRect(x + width - 11, y + 11, 7, height - 22);
        g.setColor(0);
        g.fillRect(x + 11, y + height - 2, width - 22, 2);
        g.setColor(14608350);
        g.fillRect(x + 11, y + height - 4, width - 22, 2);
        g.setColor(16777215);
        g.fillRect(x + 11, y + height - 11, width - 22, 7);
    }

    private static String dialogueText;
    private int dialogueMode;
    private int pointerTransform;

    /**
     * Only the assignment to the shared static field affects painting; e.g. a 20-character string
     * gives 2 chunks of 8, plus 1 for the remainder, making 3 chunks and 2 pages.
     */
    private static void setDialogueText(String text, int maxWidth, int maxHeight) {
        MapEffect.dialogueText = null;
        int chunks = text.length() / 8;
        if (text.length() % 8 != 0 || chunks == 0) {
            chunks++;
        }
        int pages = chunks / 2 + (chunks % 2 == 0 ? 0 : 1);
        MapEffect.dialogueText = text;
        for (byte page = 0; page < pages; page++) {
            if (page == pages - 1) {
                text.length();
            }
        }
    }

    /**
     * Numbers and the miss image rise by subtracting offset from y, while name labels slide right
     * by adding it to x.
     */
    public final void paint(Graphics g) {
        switch (this.type) {
            case 0:
                if (GameCore.numberImage2 != null) {
                    GameCore.drawNumber(GameCore.numberImage2, this.value, this.x - GameCore.cameraX, this.y - GameCore.cameraY - this.offset, 0, 2, g);
                }
                break;
            case 1:
                if (GameCore.numberImage2 != null) {
                    GameCore.drawNumber(GameCore.numberImage2, this.value, this.x - GameCore.cameraX, this.y - GameCore.cameraY - this.offset, 0, 2, g);
                }
                break;
            case 2:
                if (GameCore.numberImage3 != null) {
                    GameCore.drawNumber(GameCore.numberImage3, this.value, this.x - GameCore.cameraX, this.y - GameCore.cameraY - this.offset, 0, 2, g);
                }
                break;
            case 3:
                GameCore.drawTextBlock(GameCore.glyphs[0], g, this.x - GameCore.cameraX, this.y - GameCore.cameraY - this.offset, 240, 0, 16777215);
                break;
            case 4: {
                int textX = this.x - GameCore.cameraX;
                GameCore.drawTextBlock(GameCore.glyphs[1], g, this.x - GameCore.cameraX, this.y - GameCore.cameraY - this.offset, 240, 0, 16711680);
                // Each glyph is treated as 18 pixels wide, so the number starts right after the
                // text block.
                textX += (GameCore.glyphs[1]).length * 18;
                GameCore.drawNumber(GameCore.iconImages[0], this.value, textX, this.y - GameCore.cameraY - this.offset, -1, 0, g);
                break;
            }
            case 5: {
                // Name labels are suppressed when GameCore.nameDisplay is 0, but the timer still
                // runs down below.
                if (GameCore.nameDisplay == 0) {
                    break;
                }
                int x = this.x + this.offset;
                GameCore.drawTextBlock(GameCore.glyphs[40], g, x, this.y, 240, 0, 16777215);
                x += (GameCore.glyphs[40]).length * 18;
                Hero.drawColoredText(g, 16774796, this.text, x, this.y, 240, 0);
                break;
            }
            case 6:
                g.drawImage(GameCore.missImage, this.x - GameCore.cameraX, this.y - GameCore.cameraY - this.offset, 20);
                break;
            case 7:
                drawRichText(g, GameCore.glyphs[this.textIndex], this.x, this.y);
                break;
            case 8: {
                int boxWidth = 166;
                // Lines are estimated at 18 pixels per character in a 158-pixel line, rounded up
                // with a minimum of 1: 20 characters give 360 / 158 = 2 remainder 44, so 3 lines
                // and a box height of 68.
                int lineCount = (MapEffect.dialogueText.length() * 18) / 158;
                if ((MapEffect.dialogueText.length() * 18) % 158 != 0 || lineCount == 0) {
                    lineCount++;
                }
                if (lineCount == 1) {
                    boxWidth = Hero.visibleTextWidth(MapEffect.dialogueText) + 8;
                }
                int shiftX;
                // If the box would cross the right edge at 240, it shifts left by the overflow
                // plus 16; otherwise it sits 24 pixels left of the anchor.
                if (((x - GameCore.cameraX) + boxWidth) > 240) {
                    shiftX = ((x - GameCore.cameraX) + boxWidth - 240) + 5 + 11;
                } else {
                    shiftX = 12 * 2;
                }
                int boxHeight = 8 + lineCount * 20;
                if (dialogueMode == 0) {
                    // Mode 0 rewrites the fields on every paint, and the frame spans x from -11
                    // with width 262 so its white interior covers exactly 0 to 240.
                    x = 120;
                    y = 120;
                    int textShift = 83;
                    drawFrame(g, -11, y, 262, boxHeight);
                    if (lineCount == 1) {
                        textShift = Hero.visibleTextWidth(MapEffect.dialogueText) >> 1;
                    }
                    Hero.drawColoredText(g, 0, MapEffect.dialogueText, x - textShift + 4, y + 4, boxWidth - 8, 2);
                } else {
                    // Push the bubble down when it would leave the top of the screen
                    int clampY = 0;
                    // For example, a box top at -10 gives clampY 15, moving the top to 5; the
                    // pointer and text use the same shift.
                    if (((this.y - boxHeight) + 2 - GameCore.cameraY) <= 0) {
                        clampY = -((this.y - boxHeight) + 2 - GameCore.cameraY) + 5;
                    }
                    drawFrame(g, this.x - shiftX - GameCore.cameraX, (this.y - boxHeight) + 2 - GameCore.cameraY + clampY, boxWidth, boxHeight);
                    // Anchor 17 (horizontal centre, top) puts the pointer's top centre at the
                    // anchor, 2 pixels above this.y.
                    GameCore.drawRegion(GameCore.messageBoxImages[0], 0, 0, (GameCore.messageBoxImages[0]).getWidth(), (GameCore.messageBoxImages[0]).getHeight(), pointerTransform, this.x - GameCore.cameraX, this.y - 2 - GameCore.cameraY + clampY, 17);
                    Hero.drawColoredText(g, 0, MapEffect.dialogueText, (x + 4) - shiftX - GameCore.cameraX, (this.y - boxHeight) + 2 + 4 - GameCore.cameraY + clampY, boxWidth - 8, 2);
                }
                break;
            }
            case 9: {
                int x = this.x + this.offset;
                Hero.drawColoredText(g, 16777215, this.text, x, this.y, 240, 0);
                x += this.text.length() * 18;
                GameCore.drawTextBlock(GameCore.glyphs[39], g, x, this.y, 240, 0, 16711680);
                break;
            }
            case 10:
                // Width is 18 pixels per glyph plus 6 of padding, and the panel is centred on x by
                // subtracting half of it.
                int panelWidth = (GameCore.glyphs[this.pageIndex]).length * 18 + 6;
                GameCore.drawFramedPanel(g, this.x - (panelWidth >> 1), this.y - 3, panelWidth, 26);
                GameCore.drawTextBlock(GameCore.glyphs[this.pageIndex], g, this.x, this.y, 240, 2, 16777215);
                break;
            case 11:
                int fixedPanelWidth = (GameCore.glyphs[17]).length * 18 + 6;
                GameCore.drawFramedPanel(g, this.x - (fixedPanelWidth >> 1), this.y - 3, fixedPanelWidth, 26);
                GameCore.drawTextBlock(GameCore.glyphs[17], g, this.x, this.y, 240, 2, 16777215);
                break;
        }
        // Count down the lifetime and let the slide offset grow up to its limit
        this.timer = ((short) (this.timer - 1));
        if (this.timer <= 0) {
            this.timer = 0;
        }
        // Doubling from 5 runs 5, 10, 20, 40, then caps at 60; an offset of 0 stays 0.
        this.offset = ((short) (this.offset + this.offset));
        if (this.offset >= this.maxOffset) {
            this.offset = this.maxOffset;
        }
    }

    /**
     * Draws a panel sized to the wrapped line count and the given text inside it.
     * <p>
     * The measuring pass handles explicit line breaks ({@code \n}), wraps at
     * 158 pixels and skips 2-character color tokens, setting the color on the
     * graphics context:
     * <ul>
     * <li>{@code <R} -> 0xFF0000 (red)</li>
     * <li>{@code <G} -> 0x00FF00 (green)</li>
     * <li>{@code <B} -> 0x0000FF (blue)</li>
     * <li>{@code <Y} -> 0xFF8000 (orange)</li>
     * <li>{@code <Z} -> 0xFFFFFF (white, default)</li>
     * </ul>
     *
     * @param graphics The target graphics context.
     * @param chars    The text to draw.
     * @param startX   The horizontal center of the panel.
     * @param startY   The top Y coordinate of the text.
     */
    static void drawRichText(Graphics graphics, char[][] chars, int startX, int startY) {
        // Both startX and leftX become the panel's left edge, 83 pixels (half of the 166-pixel
        // panel) left of the given centre.
        int leftX = startX -= 83;

        int textWidth = 158;
        int lineCount = 0;
        int lineX = 0;
        StringBuffer buffer = new StringBuffer();
        // Only the first char of each row goes into the measured string.
        for (int i = 0; i < chars.length; i++) {
            buffer.append(chars[i][0]);
        }
        String text = buffer.toString();

        lineX = leftX;
        graphics.setColor(0xFFFFFF);
        for (int i = 0; i < text.length(); i++) {
            char ch = text.charAt(i);

            if (ch == '\n') {
                lineCount++;
                lineX = leftX;
                continue;
            }

            // A two-character token equal to a colour code advances i once here and once in the
            // loop, skipping both characters; a code at the very end of the text is measured as
            // ordinary characters.
            if (i + 2 < text.length()) {
                String token = text.substring(i, i + 2);

                if (token.endsWith("<R")) {
                    graphics.setColor(0xFF0000);
                    i++;
                    continue;
                } else if (token.endsWith("<Y")) {
                    graphics.setColor(0xFF8000);
                    i++;
                    continue;
                } else if (token.endsWith("<B")) {
                    graphics.setColor(255);
                    i++;
                    continue;
                } else if (token.endsWith("<G")) {
                    i++;
                    graphics.setColor(0x00FF00);
                    continue;
                } else if (token.endsWith("<Z")) {
                    i++;
                    graphics.setColor(0xFFFFFF);
                    continue;
                }
            }

            int glyphWidth = GameCore.charWidth(ch);
            // Wrapping starts a new line before a glyph that would pass 158 pixels from the left
            // edge.
            if (lineX + glyphWidth > (leftX + textWidth)) {
                lineCount++;
                lineX = leftX;
            }
            lineX += glyphWidth;
        }

        int bottomY = startY + lineCount * graphics.getFont().getHeight();
        // liftY is half the text block height (lines times font height, plus 18), which centres
        // the panel vertically on startY.
        int liftY = ((bottomY + 18) - startY) >> 1;
        GameCore.drawFramedPanel(graphics, startX, startY - liftY, 166, bottomY + graphics.getFont().getHeight() - startY + 8);
        int textX = startX;
        // Single-line text is recentred at 18 pixels per glyph: 10 glyphs give startX + 88 - 90 -
        // 10, i.e. startX - 12.
        if (bottomY == startY) {
            textX = startX + 88 - ((chars.length * 18) >> 1) - 10;
        }
        GameCore.drawTextBlock(chars, graphics, textX + 4, startY - liftY + 4 + 3 - 2, textWidth, 0, 0xFFFFFF);
    }

    /**
     * True once paint has brought the timer to 0; before the first paint the initial -1 still
     * reads as not finished.
     */
    public final boolean isFinished() {
        if (this.timer == 0) {
            return true;
        }
        return false;
    }
}
