/*
 * Draws and drives the front-end screens of a 240 by 320 canvas: a tiled background with a title,
 * a three-row menu, a two-option list, an item list with a bouncing cursor, paged help text and
 * rising story text. Nearly all state is held in static fields, and every draw helper paints on
 * screenGraphics, so that field must be set before any helper runs. Image groups are loaded on
 * demand by loadImageSet. The particle arrays must exist before the particle updaters run: their
 * first call only seeds positions, and later calls move and draw. Input goes through
 * handleMenuInput, which changes screens with enterScreen, and updateTextScroll opens a Page once
 * its text has risen far enough.
 */
import com.nokia.mid.ui.FullCanvas;
import java.util.Random;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Game extends FullCanvas implements Runnable
{
    /**
     * Set to null when the story scroll starts from the options screen, and replaced by
     * updateTextScroll when that scroll ends.
     */
    static Page currentPage;
    static Sprite[] sprites;
    static int stateValue;
    static Actor activeActor;
    static int stateTimer;
    static int[] intTable;
    static short storedShort;
    static short auxShort;
    static boolean auxFlag;
    static int auxCounter;
    static Image auxImage;
    static byte storedByte;
    static byte auxByte;
    static Image spareImage;
    static byte modeByte;
    static short modeShort;
    static boolean refreshFlag;
    /**
     * When set and Page.pages[0].state is 2, the end of the screen-50 scroll opens Page.pages[1]
     * instead of the computed stage page, then clears this flag.
     */
    private static boolean pendingReturn;
    /**
     * Selects the screen. updateTextScroll acts only on 49 and 50, and handleMenuInput requests
     * 49, 37 or 5 through enterScreen.
     */
    static int screenState;
    /**
     * Shared target of the draw helpers. charWidth reads its current font, so whichever font was
     * set on it last decides the widths it returns.
     */
    static Graphics screenGraphics;
    static boolean actionDone;
    /**
     * Reset to 0 before screen 49 starts and lowered by 2 on every updateTextScroll call on
     * screens 49 and 50.
     */
    private int textScroll;
    private static short backgroundBase;
    private static boolean hideTitle;
    /**
     * The large title in drawScrollingBackground is drawn at y 25 minus this value, so raising it
     * moves the title up.
     */
    private static short bgOffset;
    /**
     * Two tile rows, repeated across the width at fixed y positions of -310 and -235.
     */
    private static Image[] backgroundTiles;
    private static int animTimer;
    private static Image largeTitle;
    private static Image menuLabels;
    private static Image okNoImage;
    private static Image systemStrImage;
    static Image arrowImage;
    private static Image cornerImage;
    private static Image lrArrowImage;
    private static Image udArrowImage;
    private static Image kzokMainTitle;
    /**
     * Cycles through 0, 1 and 2, and drawBlink subtracts it from the arrow's x, giving a
     * three-step nudge.
     */
    private int animTimer2;
    private static byte selectedLabel;
    private static byte labelOffset;
    /**
     * Row, 0 to 2, drawn as the highlighted entry in drawMenuItems. The other two rows are drawn
     * as plain labels.
     */
    private static byte cursorRow;
    /**
     * Subtracted from selectedLabel to pick the highlighted strip. It is set to 1 once
     * selectedLabel is 1 or more, and it is never reset to 0 in this class.
     */
    private int menuSub;
    private static int particleCount;
    /**
     * False until the first updater call has seeded the particle arrays; that seeding call draws
     * nothing.
     */
    private static boolean particlesReady;
    private static int[] particleX;
    private static int[] particleY;
    private static int[] particleSpeed;
    private static byte[] particleKind;
    private static boolean particlesMoving;
    /**
     * Row 0 lists the frames of sprite 18 for falling particles, and row 1 lists those of sprite
     * 19 for rising ones.
     */
    private static byte[][] particleFrames;
    /**
     * A single frame index shared by every particle, so all particles show the same frame at any
     * moment.
     */
    private static byte particleFrame;
    /**
     * Counts individual particle draws rather than screen frames, so more particles make the
     * animation advance sooner.
     */
    private static int particleTick;
    private static Actor fallingActor;
    private static Actor risingActor;
    /**
     * When true, drawListScreen draws a red message panel over the finished list.
     */
    private boolean confirmOpen;
    private String[] optionLabels;
    /**
     * Highlighted option on the options screen, always kept at 0 or 1 by handleMenuInput.
     */
    private static int optionIndex;
    private static byte lineCount;
    /**
     * Each step scrolls the paragraphs in drawParagraphs up by 20 pixels.
     */
    private static byte menuRow;
    private static short clipHeight;
    private static byte pageCount;
    private static byte pageIndex;
    private static short stageBase;
    private static short stageOffset;
    private static byte stageKind;
    /**
     * An entry of -1 takes a 30-pixel row in the cursor pass of drawListScreen; any other value
     * takes a 50-pixel row.
     */
    private static short[] entryIds;
    static Image[] extraImages;
    private static Image[] menuBackImages;
    /**
     * Filled from the image size through a byte cast, so these hold the true size only up to 127
     * pixels.
     */
    private static byte menuBackWidth;
    private static byte menuBackHeight;
    private static Font font;
    static char[][][] paragraphs;
    static char[][][] messages;
    private static Image windowTitleImage;
    private static Image cursorArrowImage;
    private static int bounceOffset;
    private static int cursorIndex;
    private static int itemPage;
    private static int arrowBounce;

    private static void markActionDone()
    {
        if (!actionDone) {
            actionDone = true;
        }
    }

    /**
     * Draws the story text for screen 49 or 50 at the caller's y, and lowers textScroll by 2 on
     * each call. Any other screen does nothing. Reaching the end of screen 49 calls endTextScroll,
     * while reaching the end of screen 50 opens and starts a Page.
     */
    private void updateTextScroll(final int y) {
        switch (Game.screenState) {
        case 49: {
            // drawTextBlock returns the y below the last line it drew; drawParagraphs uses the
            // same value as its next line position. Screen 49 ends only when that bottom reaches
            // 50 or less, after the whole text has risen past that line.
            final int bottom = drawTextBlock(Game.messages[180], Game.screenGraphics, 120, y, 160, 2, 16762702);
            this.textScroll -= 2;
            if (bottom <= 50) {
                endTextScroll();
                return;
            }
            break;
        }
        case 50: {
            drawTextBlock(Game.messages[181], Game.screenGraphics, 120, y, 160, 2, 16762702);
            this.textScroll -= 2;
            // Screen 50 tests the starting y instead, so it switches as soon as the first line
            // reaches 50, whatever the length of the text.
            if (y <= 50) {
                // Both branches open the page, start it and zero Actor.counter in the same order.
                // The return here keeps the stage page from opening as well.
                if (Game.pendingReturn && Page.pages[0].state == 2) {
                    final Page page = Page.pages[1];
                    Game.currentPage = page;
                    Page.open(page);
                    Page.start(Game.currentPage);
                    Actor.counter = 0;
                    Game.pendingReturn = false;
                    return;
                }
                // The page index is stageBase + stageOffset + stageIndexFor(stageKind). For
                // example, 10, 2 and 1 open Page.pages[13].
                final Page page = Page.pages[Game.stageBase + Game.stageOffset + this.stageIndexFor(Game.stageKind)];
                Game.currentPage = page;
                Page.open(page);
                Page.start(Game.currentPage);
                Actor.counter = 0;
            }
            break;
        }
        default:
            break;
        }
    }
    
    static int charWidth(final char c) {
        return Game.screenGraphics.getFont().charWidth(c);
    }
    
    private static int getAnimTimer() {
        return Game.animTimer;
    }
    
    /**
     * Loads one of four resource groups by id, and any other id does nothing. Group 30 loads
     * sprites 18 and 19, which the particle drawers use, and prints a failure instead of throwing
     * it. Group 45 creates the falling and rising actors only once. Group 35 reloads its images on
     * every call.
     */
    private static void loadImageSet(final int setID) {
        if (setID == 30) {
            try {
                loadSprite(18, true);
                loadSprite(19, true);
            }
            catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        else if (setID == 35) {
            Game.cornerImage = loadImage("/LRcorner.img");
            Game.lrArrowImage = loadImage("/LRarrow.img");
            Game.udArrowImage = loadImage("/UDarrow.img");
            Game.kzokMainTitle = loadImage("/KZokMainTitle.img");
            Game.largeTitle = loadImage("/largeTitle.img");
            Game.menuLabels = loadImage("/noMainTitle.img");
        }
        else if (setID == 40) {
            // Only empty slots are loaded, so calling group 40 again keeps the background images
            // already held. The okNo, system-string and arrow images below are reloaded on every
            // call.
            if (Game.menuBackImages == null) {
                Game.menuBackImages = new Image[3];
            }
            for (byte i = 0; i < Game.menuBackImages.length; ++i) {
                if (Game.menuBackImages[i] == null) {
                    Game.menuBackImages[i] = loadImage("/MenuBack4" + "_" + (i + 1) + ".img");
                }
            }
            // Every background piece is taken to share the size of the first one.
            Game.menuBackWidth = (byte)Game.menuBackImages[0].getWidth();
            Game.menuBackHeight = (byte)Game.menuBackImages[0].getHeight();
            Game.okNoImage = loadImage("/isOKNOimg.img");
            Game.systemStrImage = loadImage("/systemStr_main.img");
            Game.arrowImage = loadImage("/pointupdown.img");
        }
        else if (setID == 45) {
            if (Game.fallingActor == null) {
                Game.fallingActor = Actor.create(18, 0, 0, 0, false);
            }
            if (Game.risingActor == null) {
                Game.risingActor = Actor.create(19, 0, 0, 0, false);
            }
        }
    }
    
    private void drawBlink(final Graphics graphics, final int n, final int n2) {
        ++this.animTimer2;
        if (this.animTimer2 > 2) {
            this.animTimer2 = 0;
        }
        drawArrow(160 - this.animTimer2, n2 + 6, (byte)2);
    }
    
    /**
     * Draws a black 160 by 28 rectangle, then a coloured one of the same size one pixel up and to
     * the left, which leaves a one-pixel dark edge on the right and bottom.
     */
    private static void drawPanel(final Graphics graphics, final int n, final int n2) {
        graphics.setColor(0);
        graphics.fillRect(40, n2 + 2, 160, 28);
        graphics.setColor(8245461);
        graphics.fillRect(39, n2 + 1, 160, 28);
    }
    
    /**
     * cornerImage holds two pieces stacked vertically. Modes 0 and 1 draw the top or bottom half
     * with transform 0, modes 2 and 3 draw the same halves with transform 2, and any other mode
     * draws nothing.
     */
    private static void drawCorner(final int n, final int n2, final int n3) {
        switch (n3) {
            case 0: {
                drawRegion(Game.cornerImage, 0, 0, Game.cornerImage.getWidth(), Game.cornerImage.getHeight() / 2, 0, n, n2, 20);
                return;
            }
            case 1: {
                drawRegion(Game.cornerImage, 0, Game.cornerImage.getHeight() / 2, Game.cornerImage.getWidth(), Game.cornerImage.getHeight() / 2, 0, n, n2, 20);
                return;
            }
            case 2: {
                drawRegion(Game.cornerImage, 0, 0, Game.cornerImage.getWidth(), Game.cornerImage.getHeight() / 2, 2, n, n2, 20);
                return;
            }
            case 3: {
                drawRegion(Game.cornerImage, 0, Game.cornerImage.getHeight() / 2, Game.cornerImage.getWidth(), Game.cornerImage.getHeight() / 2, 2, n, n2, 20);
                break;
            }
            default: {
                break;
            }
        }
    }
    
    /**
     * udArrowImage and lrArrowImage each hold two arrows side by side. Mode 0 takes the right half
     * of the up-down image, 1 its left half, 2 the left half of the left-right image and 3 its
     * right half. The clip is reset after every call, even for a mode that draws nothing.
     */
    private static void drawArrow(final int n, final int n2, final byte b) {
        switch (b) {
            case 0: {
                drawRegion(Game.udArrowImage, Game.udArrowImage.getWidth() / 2, 0, Game.udArrowImage.getWidth() / 2, Game.udArrowImage.getHeight(), 0, n, n2, 20);
                break;
            }
            case 1: {
                drawRegion(Game.udArrowImage, 0, 0, Game.udArrowImage.getWidth() / 2, Game.udArrowImage.getHeight(), 0, n, n2, 20);
                break;
            }
            case 2: {
                drawRegion(Game.lrArrowImage, 0, 0, Game.lrArrowImage.getWidth() / 2, Game.lrArrowImage.getHeight(), 0, n, n2, 20);
                break;
            }
            case 3: {
                drawRegion(Game.lrArrowImage, Game.lrArrowImage.getWidth() / 2, 0, Game.lrArrowImage.getWidth() / 2, Game.lrArrowImage.getHeight(), 0, n, n2, 20);
                break;
            }
            default: {
                break;
            }
        }
        resetClip();
    }
    
    /**
     * okNoImage holds two labels stacked vertically. Mode 0 draws the top half at x 5 and the
     * bottom half against the right edge, mode 1 draws only the right label, and mode 2 only the
     * left one. The y is 320 minus the half height minus 2, plus n; with a half height of 20 and n
     * of 0 the labels sit at 298.
     */
    private static void drawSoftKeys(final int n, final int n2) {
        switch (n2) {
            case 0: {
                drawRegion(Game.okNoImage, 0, 0, Game.okNoImage.getWidth(), Game.okNoImage.getHeight() / 2, 0, 5, 320 - Game.okNoImage.getHeight() / 2 - 2 + n, 20);
                drawRegion(Game.okNoImage, 0, Game.okNoImage.getHeight() / 2, Game.okNoImage.getWidth(), Game.okNoImage.getHeight() / 2, 0, 240 - Game.okNoImage.getWidth() - 5, 320 - Game.okNoImage.getHeight() / 2 - 2 + n, 20);
                return;
            }
            case 1: {
                drawRegion(Game.okNoImage, 0, Game.okNoImage.getHeight() / 2, Game.okNoImage.getWidth(), Game.okNoImage.getHeight() / 2, 0, 240 - Game.okNoImage.getWidth() - 5, 320 - Game.okNoImage.getHeight() / 2 - 2 + n, 20);
                return;
            }
            case 2: {
                drawRegion(Game.okNoImage, 0, 0, Game.okNoImage.getWidth(), Game.okNoImage.getHeight() / 2, 0, 5, 320 - Game.okNoImage.getHeight() / 2 - 2 + n, 20);
                break;
            }
            default: {
                break;
            }
        }
    }
    
    /**
     * Draws the two rows other than cursorRow from the six horizontal strips of menuLabels, or
     * from kzokMainTitle in two cases. It then draws the highlighted row and its arrow. n is a
     * slide offset scaled by 2 - i, so row 0 moves 2n, row 1 moves n and row 2 stays fixed. Rows
     * are 31 pixels apart.
     */
    private void drawMenuItems(final int n) {
        for (int i = 0; i < 3; ++i) {
            if (i != Game.cursorRow) {
                // kzokMainTitle replaces the label strip for row 1 when labelOffset is 0 and for
                // row 0 when it is 1, and sits 2 pixels higher than a strip.
                if (i == 1 && Game.labelOffset == 0) {
                    Game.screenGraphics.drawImage(Game.kzokMainTitle, 120, 156 + i * 31 + n * (2 - i) - 2, 17);
                }
                else if (i == 0 && Game.labelOffset == 1) {
                    Game.screenGraphics.drawImage(Game.kzokMainTitle, 120, 156 + i * 31 + n * (2 - i) - 2, 17);
                }
                else if (Game.labelOffset == 2) {
                    // When labelOffset is 2, the strip used for a row shifts between i + 2 and i +
                    // 1 depending on cursorRow and selectedLabel. For example, cursorRow 2 with
                    // selectedLabel 5 puts strips 4 and 5 in rows 0 and 1.
                    if (Game.cursorRow == 2) {
                        if (Game.selectedLabel == 4) {
                            drawRegion(Game.menuLabels, 0, (i + Game.labelOffset - 1) * Game.menuLabels.getHeight() / 6, Game.menuLabels.getWidth(), Game.menuLabels.getHeight() / 6, 0, 120, 160 + i * 31 + n * (2 - i), 17);
                        }
                        else if (Game.selectedLabel == 5) {
                            drawRegion(Game.menuLabels, 0, (i + Game.labelOffset) * Game.menuLabels.getHeight() / 6, Game.menuLabels.getWidth(), Game.menuLabels.getHeight() / 6, 0, 120, 160 + i * 31 + n * (2 - i), 17);
                        }
                        else {
                            drawRegion(Game.menuLabels, 0, (i + Game.labelOffset - 1) * Game.menuLabels.getHeight() / 6, Game.menuLabels.getWidth(), Game.menuLabels.getHeight() / 6, 0, 120, 160 + i * 31 + n * (2 - i), 17);
                        }
                    }
                    else if (Game.cursorRow == 1) {
                        if (Game.selectedLabel == 4) {
                            drawRegion(Game.menuLabels, 0, (i + Game.labelOffset) * Game.menuLabels.getHeight() / 6, Game.menuLabels.getWidth(), Game.menuLabels.getHeight() / 6, 0, 120, 160 + i * 31 + n * (2 - i), 17);
                        }
                        else if (Game.selectedLabel == 5) {
                            drawRegion(Game.menuLabels, 0, (i + Game.labelOffset - 1) * Game.menuLabels.getHeight() / 6, Game.menuLabels.getWidth(), Game.menuLabels.getHeight() / 6, 0, 120, 160 + i * 31 + n * (2 - i), 17);
                        }
                        else {
                            drawRegion(Game.menuLabels, 0, (i + Game.labelOffset - 1) * Game.menuLabels.getHeight() / 6, Game.menuLabels.getWidth(), Game.menuLabels.getHeight() / 6, 0, 120, 160 + i * 31 + n * (2 - i), 17);
                        }
                    }
                    else if (Game.cursorRow == 0) {
                        if (Game.selectedLabel == 3) {
                            drawRegion(Game.menuLabels, 0, (i + Game.labelOffset) * Game.menuLabels.getHeight() / 6, Game.menuLabels.getWidth(), Game.menuLabels.getHeight() / 6, 0, 120, 160 + i * 31 + n * (2 - i), 17);
                        }
                        else if (Game.selectedLabel == 4) {
                            drawRegion(Game.menuLabels, 0, (i + Game.labelOffset - 1) * Game.menuLabels.getHeight() / 6, Game.menuLabels.getWidth(), Game.menuLabels.getHeight() / 6, 0, 120, 160 + i * 31 + n * (2 - i), 17);
                        }
                        else {
                            drawRegion(Game.menuLabels, 0, (i + Game.labelOffset - 1) * Game.menuLabels.getHeight() / 6, Game.menuLabels.getWidth(), Game.menuLabels.getHeight() / 6, 0, 120, 160 + i * 31 + n * (2 - i), 17);
                        }
                    }
                }
                else if (i == 0) {
                    drawRegion(Game.menuLabels, 0, (i + Game.labelOffset) * Game.menuLabels.getHeight() / 6, Game.menuLabels.getWidth(), Game.menuLabels.getHeight() / 6, 0, 120, 163 + i * 31 + n * (2 - i), 17);
                }
                else {
                    drawRegion(Game.menuLabels, 0, (i + Game.labelOffset - 1) * Game.menuLabels.getHeight() / 6, Game.menuLabels.getWidth(), Game.menuLabels.getHeight() / 6, 0, 120, 163 + i * 31 + n * (2 - i), 17);
                }
            }
        }
        // The highlighted row is drawn at 157 + cursorRow * 31 - 2 + 2n. For example, cursorRow 1
        // with n 0 gives y 186, and the arrow from drawBlink lines up at the same base y.
        if (Game.selectedLabel == 1) {
            this.menuSub = 1;
            Game.screenGraphics.drawImage(Game.kzokMainTitle, 120, 157 + Game.cursorRow * 31 - 2 + (n << 1), 17);
        }
        else if (Game.selectedLabel == 0) {
            drawRegion(Game.menuLabels, 0, Game.selectedLabel * Game.menuLabels.getHeight() / 6, Game.menuLabels.getWidth(), Game.menuLabels.getHeight() / 6, 0, 120, 163 + Game.cursorRow * 31 - 2 + (n << 1), 17);
        }
        else {
            // For label 2 and above, menuSub is 1, so label 3 draws strip 2.
            if (Game.selectedLabel >= 1) {
                this.menuSub = 1;
            }
            drawRegion(Game.menuLabels, 0, (Game.selectedLabel - this.menuSub) * Game.menuLabels.getHeight() / 6, Game.menuLabels.getWidth(), Game.menuLabels.getHeight() / 6, 0, 120, 163 + Game.cursorRow * 31 - 2 + (n << 1), 17);
        }
        this.drawBlink(Game.screenGraphics, 160, 157 + Game.cursorRow * 31 - 2 + (n << 1));
    }
    
    /**
     * The menu frame is 208 pixels tall and can be shifted down by n. The main frame below is a
     * fixed 230 pixels tall.
     */
    private static void drawMenuFrame(final Graphics graphics, final int n) {
        drawMenuBack(graphics, 32, n + 56, 176, 208);
    }
    
    private static void drawMainFrame(final Graphics graphics) {
        drawMenuBack(graphics, 32, 56, 176, 230);
    }
    
    private static void setParticleCount(final int count) {
        Game.particleCount = count;
    }
    
    /**
     * The first call fills positions and speeds and returns without drawing. Later calls draw
     * every particle with sprite 18, moving each one first if particlesMoving is set. Because
     * nextInt() % 100 ranges from -99 to 99, seeded x runs from -237 to 237, y from -316 to 316
     * and speed from -1 to 1.
     */
    private void updateParticlesDown(final int n, final int n2) {
        final Random random = new Random();
        if (!Game.particlesReady) {
            for (int i = 0; i < Game.particleCount; ++i) {
                Game.particleX[i] = random.nextInt() % 100 * 240 / 100;
                Game.particleY[i] = random.nextInt() % 100 * 320 / 100;
                Game.particleSpeed[i] = random.nextInt() % 2;
                Game.particleKind[i] = (byte)(random.nextInt() % 2);
            }
            Game.particlesReady = true;
            return;
        }
        for (int j = 0; j < Game.particleCount; ++j) {
            if (Game.particlesMoving) {
                // The shift binds after the addition, so speeds -1, 0 and 1 move a particle left
                // by 2, 4 and 6 pixels.
                Game.particleX[j] -= Game.particleSpeed[j] + 2 << 1;
                Game.particleY[j] += 2;
                // wrap around the screen edges
                if (Game.particleX[j] <= 0) {
                    // Positions at or below zero are wrapped and then set 5 pixels further back,
                    // while positive positions are only reduced modulo the screen size. For
                    // example, x -3 becomes 232, x 0 becomes -5 and x 250 becomes 10.
                    Game.particleX[j] = (Game.particleX[j] + 240) % 240 - 5;
                }
                else {
                    Game.particleX[j] = (Game.particleX[j] + 240) % 240;
                }
                if (Game.particleY[j] <= 0) {
                    Game.particleY[j] = (Game.particleY[j] + 320) % 320 - 5;
                }
                else {
                    Game.particleY[j] = (Game.particleY[j] + 320) % 320;
                }
            }
            final byte kind = Game.particleKind[j];
            drawAnimatedSprite(Game.particleX[j], Game.particleY[j], 30);
        }
    }
    
    /**
     * Same seeding and wrapping as updateParticlesDown, except that particles rise by 2 pixels and
     * are drawn with sprite 19. Kind 0 advances its frame every 10 ticks and any other kind every
     * 20.
     */
    private void updateParticlesUp(final int n, final int n2) {
        final Random random = new Random();
        if (!Game.particlesReady) {
            for (int i = 0; i < Game.particleCount; ++i) {
                Game.particleX[i] = random.nextInt() % 100 * 240 / 100;
                Game.particleY[i] = random.nextInt() % 100 * 320 / 100;
                Game.particleSpeed[i] = random.nextInt() % 2;
                Game.particleKind[i] = (byte)(random.nextInt() % 2);
            }
            Game.particlesReady = true;
            return;
        }
        for (int j = 0; j < Game.particleCount; ++j) {
            if (Game.particlesMoving) {
                Game.particleX[j] -= Game.particleSpeed[j] + 2 << 1;
                Game.particleY[j] -= 2;
                // wrap around the screen edges
                if (Game.particleX[j] <= 0) {
                    Game.particleX[j] = (Game.particleX[j] + 240) % 240 - 5;
                }
                else {
                    Game.particleX[j] = (Game.particleX[j] + 240) % 240;
                }
                if (Game.particleY[j] <= 0) {
                    Game.particleY[j] = (Game.particleY[j] + 320) % 320 - 5;
                }
                else {
                    Game.particleY[j] = (Game.particleY[j] + 320) % 320;
                }
            }
            if (Game.particleKind[j] != 0) {
                drawAnimatedSpriteAlt(Game.particleX[j], Game.particleY[j], 20);
            }
            else {
                drawAnimatedSpriteAlt(Game.particleX[j], Game.particleY[j], 10);
            }
        }
    }
    
    /**
     * Advances the shared frame when the tick count, taken modulo 30, is 1, that is at ticks 1,
     * 31, 61 and 91 before the count wraps to 0 after passing 100. The frame returns to 0 on
     * reaching length - 1, so it cycles through indices 0 to length - 2. Because of the
     * short-circuit, the frame moves only on those ticks.
     */
    private static void drawAnimatedSprite(final int n, final int n2, final int n3) {
        if (++Game.particleTick % 30 == 1 && ++Game.particleFrame >= Game.particleFrames[0].length - 1) {
            Game.particleFrame = 0;
        }
        if (Game.particleTick > 100) {
            Game.particleTick = 0;
        }
        Game.sprites[18].drawFrame(0, Game.particleFrames[0][Game.particleFrame], n, n2, false, false);
    }
    
    /**
     * Same as drawAnimatedSprite, with the period given by n3 and sprite 19 with frame row 1. It
     * shares particleFrame and particleTick with drawAnimatedSprite.
     */
    private static void drawAnimatedSpriteAlt(final int n, final int n2, final int n3) {
        if (++Game.particleTick % n3 == 1 && ++Game.particleFrame >= Game.particleFrames[1].length - 1) {
            Game.particleFrame = 0;
        }
        if (Game.particleTick > 100) {
            Game.particleTick = 0;
        }
        Game.sprites[19].drawFrame(0, Game.particleFrames[1][Game.particleFrame], n, n2, false, false);
    }
    
    /**
     * Draws the list in two passes that both start at y 100. The first pass lets drawItemRow
     * return each next y plus a 2-pixel gap. The second pass rebuilds the row tops from fixed
     * heights of 50 or 30 so it can place the cursor arrows. With ids {5, -1, 7}, the row tops are
     * 100, 152 and 184.
     */
    private void drawListScreen(final Graphics graphics) {
        this.drawScrollingBackground(Game.screenGraphics);
        drawMenuFrame(Game.screenGraphics, 0);
        drawWindow(Game.screenGraphics, 40, 65, 161, 190, 1);
        Game.screenGraphics.setColor(16643342);
        Game.screenGraphics.fillRoundRect(70, 69, 100, 18, 4, 4);
        drawRegion(Game.windowTitleImage, 0, Game.windowTitleImage.getHeight() / 6, Game.windowTitleImage.getWidth(), Game.windowTitleImage.getHeight() / 6, 0, 120, 71, 17);
        int n = 100;
        // On page 1 the entries run from hiddenEntryCount() to the end, and on any other page from
        // 0 up to length minus that count. cursorIndex is compared with the absolute entry index
        // either way.
        if (Game.itemPage == 1) {
            for (int i = hiddenEntryCount(); i < Game.entryIds.length; ++i) {
                n = this.drawItemRow(Game.screenGraphics, 45, n, i, Game.cursorIndex, 152);
                n += 2;
            }
        }
        else {
            for (int j = 0; j < Game.entryIds.length - hiddenEntryCount(); ++j) {
                n = this.drawItemRow(Game.screenGraphics, 45, n, j, Game.cursorIndex, 152);
                n += 2;
            }
        }
        int n2 = 100;
        if (Game.itemPage == 1) {
            for (int k = hiddenEntryCount(); k < Game.entryIds.length; ++k) {
                if (Game.cursorIndex == k) {
                    // Anchor 33 is bottom and horizontal centre, so this arrow ends just above the
                    // row. The second arrow, drawn with transform 3, sits 20 or 45 pixels lower.
                    // Subtracting and adding bounceOffset moves the two arrows apart as it grows.
                    Game.screenGraphics.drawImage(Game.cursorArrowImage, 120, n2 - Game.bounceOffset, 33);
                    int n3 = 20;
                    if (Game.entryIds[k] != -1) {
                        n3 = 45;
                    }
                    drawRegion(Game.cursorArrowImage, 0, 0, Game.cursorArrowImage.getWidth(), Game.cursorArrowImage.getHeight(), 3, 120, n2 + n3 + Game.bounceOffset, 17);
                }
                if (Game.entryIds[k] != -1) {
                    n2 += 50;
                }
                else {
                    n2 += 30;
                }
                n2 += 2;
            }
        }
        else {
            for (int l = 0; l < Game.entryIds.length - hiddenEntryCount(); ++l) {
                if (Game.cursorIndex == l) {
                    Game.screenGraphics.drawImage(Game.cursorArrowImage, 120, n2 - Game.bounceOffset, 33);
                    int n4 = 20;
                    if (Game.entryIds[l] != -1) {
                        n4 = 45;
                    }
                    drawRegion(Game.cursorArrowImage, 0, 0, Game.cursorArrowImage.getWidth(), Game.cursorArrowImage.getHeight(), 3, 120, n2 + n4 + Game.bounceOffset, 17);
                }
                if (Game.entryIds[l] != -1) {
                    n2 += 50;
                }
                else {
                    n2 += 30;
                }
                n2 += 2;
            }
        }
        drawListFooter();
        drawSoftKeys(0, 0);
        // The confirmation panel is drawn last so that it covers the list and the soft keys.
        if (this.confirmOpen) {
            drawFramedPanel(graphics, 0, 135, 240, 50);
            graphics.setColor(16711680);
            drawTextBlock(Game.messages[46], Game.screenGraphics, 120, 152, 215, 2, 16711680);
        }
    }
    
    /**
     * Each option gets a rounded box at 172 + 30 * i, holding strip i of the three-strip
     * systemStrImage, and the arrow follows optionIndex at 173 + 30 * index. particleCount is set
     * to 10 on every call. Falling particles are drawn last, on top of the window.
     */
    private void drawOptionsScreen() {
        this.drawScrollingBackground(Game.screenGraphics);
        drawMenuFrame(Game.screenGraphics, 0);
        drawWindow(Game.screenGraphics, 40, 65, 161, 190, 1);
        for (int i = 0; i < this.optionLabels.length; ++i) {
            Game.screenGraphics.setColor(16764779);
            Game.screenGraphics.fillRoundRect(57, 172 + i * 30, 125, 26, 8, 8);
            drawRegion(Game.systemStrImage, 0, 0 + i * (Game.systemStrImage.getHeight() / 3), Game.systemStrImage.getWidth(), Game.systemStrImage.getHeight() / 3, 0, 120, 176 + i * 30 + 2, 17);
        }
        Game.screenGraphics.drawImage(Game.largeTitle, 120, 10, 17);
        drawSoftKeys(0, 0);
        drawCorner(57, 172, 0);
        drawCorner(160, 213, 1);
        this.drawBlink(Game.screenGraphics, 160, 173 + Game.optionIndex * 30);
        int n = 10;
        Game.particleCount = 10;
        this.updateParticlesDown(240, 320);
    }
    
    /**
     * Handles only one key per call, with up checked before down and down before confirm.
     * optionIndex wraps between 0 and 1. Confirming option 0 resets textScroll, enters screen 49,
     * clears currentPage and releases the menu images. Confirming option 1 resets cursorIndex and
     * enters screen 37, and back enters screen 5.
     */
    private void handleMenuInput() {
        if (isKeyPressed(65)) {
            if (--Game.optionIndex < 0) {
                Game.optionIndex = 1;
                return;
            }
        }
        else if (isKeyPressed(4098)) {
            if (++Game.optionIndex > 1) {
                Game.optionIndex = 0;
                return;
            }
        }
        else {
            if (isKeyPressed(1114624) || confirmTapped()) {
                if (Game.optionIndex == 0) {
                    this.textScroll = 0;
                    enterScreen(49);
                    Game.currentPage = null;
                    initPieces();
                    releaseMenuImages();
                    return;
                }
                Game.cursorIndex = 0;
                enterScreen(37);
                return;
            }
            else if (isKeyPressed(131072) || backTapped()) {
                enterScreen(5);
            }
        }
    }
    
    /**
     * Clears to a flat colour, then repeats each tile row 240 / width + 1 times so the last tile
     * reaches past the right edge; a 64-pixel tile gives 4 copies covering 256 pixels. Returns
     * backgroundBase minus 320.
     */
    private int drawScrollingBackground(final Graphics graphics) {
        graphics.setColor(12370137);
        graphics.fillRect(0, 0, 240, 320);
        final int n = -Game.bgOffset;
        for (int i = 0; i < 240 / Game.backgroundTiles[0].getWidth() + 1; ++i) {
            graphics.drawImage(Game.backgroundTiles[0], 0 + i * Game.backgroundTiles[0].getWidth(), -310, 20);
        }
        for (int j = 0; j < 240 / Game.backgroundTiles[1].getWidth() + 1; ++j) {
            graphics.drawImage(Game.backgroundTiles[1], 0 + j * Game.backgroundTiles[1].getWidth(), -235, 20);
        }
        if (!Game.hideTitle) {
            graphics.drawImage(Game.largeTitle, 120, n + 25, 17);
        }
        final int n2 = 0 + Game.backgroundBase;
        resetClip();
        return n2 - 320;
    }
    
    /**
     * Starts menuRow * 20 pixels above top and clips to a 155-pixel-wide box that is clipHeight
     * tall. A 20-pixel gap follows each paragraph. Paragraph 5 is narrower and centred at 125,
     * while paragraphs 3 and 7 are laid out as centred 18-pixel cells in Game.font. That font
     * stays set on graphics after the method returns.
     */
    private static void drawParagraphs(final Graphics graphics, final int n, final int top, final int n3, final int n4, final int color) {
        int y = top - Game.menuRow * 20;
        graphics.setClip(43, top, 155, Game.clipHeight);
        for (byte b = 0; b < Game.lineCount; ++b) {
            if (b != 3 && b != 7) {
                if (b == 5) {
                    y = drawTextBlock(Game.paragraphs[b], graphics, 125, y, 111, 2, color);
                }
                else {
                    y = drawTextBlock(Game.paragraphs[b], graphics, 120, y, 155, 2, color);
                }
            }
            else {
                // these paragraphs are drawn centered in the text font
                final char[][] array = Game.paragraphs[b];
                final int align = 2;
                final int width = 155;
                int lineY = y;
                int x = 120;
                graphics.setFont(Game.font);
                final int height = graphics.getFont().getHeight();
                if (align == 0) {
                    final int startX = x;
                    for (int i = 0; i < array.length; ++i) {
                        drawCharLine(array[i], graphics, x, lineY, color);
                        x += 18;
                        if (x - startX + 18 > width && width != -1) {
                            lineY += height;
                            x = startX;
                        }
                    }
                }
                else if (align == 2) {
                    // A width of 155 fits 8 cells per row, starting at x 43. With 19 cells, two
                    // full rows are drawn, and the last 3 cells are centred from x 93. A partial
                    // last row does not add a line height before the 20-pixel gap.
                    final int perRow = width / 18;
                    final int rows = array.length / perRow;
                    final int rest = array.length % perRow;
                    int index = 0;
                    final int left = x - (width >> 1);
                    for (int k = 0; k < rows; ++k) {
                        int charX = left;
                        for (int l = 0; l < perRow; ++l) {
                            drawCharLine(array[l + index * perRow], graphics, charX, lineY, color);
                            charX += 18;
                        }
                        lineY += height;
                        ++index;
                    }
                    if (rest != 0) {
                        int charX = x - (rest * 18 >> 1);
                        for (int m = array.length - rest; m < array.length; ++m) {
                            drawCharLine(array[m], graphics, charX, lineY, color);
                            charX += 18;
                        }
                    }
                }
                y = lineY;
            }
            y += 20;
        }
        resetClip();
    }
    
    /**
     * Nine help pages, shown through messages 164 to 172 by drawPageText.
     */
    private static void resetPages() {
        Game.pageIndex = 0;
        Game.pageCount = 9;
    }
    
    private static void drawPageText(final Graphics graphics, final int x, final int y, final int n3, final int n4, final int n5, final int color) {
        drawTextBlock(Game.messages[164 + Game.pageIndex], graphics, x, y, 155, 0, color);
    }
    
    /**
     * The first page shows only the right arrow, the last only the left, and any page in between
     * shows both. arrowBounce pushes the two arrows outward. If pageCount is 1, the first test
     * matches, so only the right arrow appears.
     */
    private void drawPageArrows(final int x, final int y, final byte page) {
        if (page == 0) {
            drawArrow(x + 160 + 5 + Game.arrowBounce, y + 150, (byte)3);
        }
        else if (page == (byte)(Game.pageCount - 1)) {
            drawArrow(x + 10 - 10 - Game.arrowBounce, y + 150, (byte)2);
        }
        else {
            drawArrow(x + 160 + 5 + Game.arrowBounce, y + 150, (byte)3);
            drawArrow(x + 10 - 10 - Game.arrowBounce, y + 150, (byte)2);
        }
        drawPageIndicator(0);
    }
}
