/*
 * Runs the game's front-end menus on a full-screen canvas: key and touch input drives a small
 * state machine, and draw methods paint the matching layer each frame. menuState picks the layer.
 * -1 is a column of buttons, 0 is a paged view, 1 is a slot list for loading and 2 (options only)
 * is a slot list for saving. The input handlers and the draw methods share static state.
 * bannerTimer is the highlighted button, busy holds a two-press action, and confirmOpen holds a
 * slot message. Two toggle animations run on bannerShown/closeDone/closeAnim and
 * exiting/exitDone/exitAnim: input starts them, and drawMenuButtons counts them down and finishes
 * them. Per-slot data lives in parallel arrays indexed by slot, where -1 in bulletX2 marks an
 * empty slot.
 */
import com.nokia.mid.ui.FullCanvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class MainCanvas extends FullCanvas implements Runnable
{
    static byte[][][] byteTables;
    static int scrollY;
    static int[] intTable;
    static short counter;
    static int gameMode;
    static byte type;
    static Image backImage;
    static Image frameImage;
    static Image panelImage;
    static Graphics screenGraphics;
    static Image titleImage;
    /**
     * Set when an empty slot is chosen for loading or an occupied one for saving; while set,
     * drawItemList shows a message and back only clears it.
     */
    private boolean confirmOpen;
    /**
     * gridCount is the page count of the paged view; gridRow is the current page, kept within
     * 0..gridCount-1.
     */
    private static byte gridCount;
    private static byte gridRow;
    /**
     * Chooses where back leads from the button column: 0 goes to screen 25, 1 hides the cursor and
     * goes to screen 9.
     */
    private static byte backAction;
    /**
     * While true, drawMenuButtons draws the blinking cursor arrow; while false, drawSlotStrip
     * draws the two side arrows.
     */
    private static boolean showCursor;
    static AnimationPlayer cursorSprite;
    static Hero[] players;
    /**
     * -1 marks an empty slot; any other value marks a full entry whose magnitude is printed on the
     * row.
     */
    private static short[] bulletX2;
    /**
     * Divided by 12 before it is passed to Entry.drawTime.
     */
    private static int[] bulletY2;
    /**
     * These four arrays are the number fields printed zero-padded to two digits on each full slot
     * row other than slot 0.
     */
    private static byte[] bulletKind;
    private static byte[] bulletDamage;
    private static byte[] bulletSpeed;
    private static byte[] bulletTimer;
    static Image[] iconImages;
    private static Image arrowImage3;
    static Image digitSheet;
    /**
     * Touch position tested against the arrow rectangles in the slot lists.
     */
    private static int touchX;
    private static int touchY;
    static char[][][] glyphs;
    private static Image bannerBack;
    private static Image cardImage;
    private static Image imgArrow;
    /**
     * Index of the highlighted button in the column: 0..3 in the main menu, 0..4 in options; it
     * also sets the cursor arrow's y.
     */
    private static int bannerTimer;
    /**
     * Set by the first press on the last button; a second press acts on it and back cancels it.
     */
    private boolean busy;
    /**
     * bannerShown is on while the third button's toggle is active; closeDone asks drawMenuButtons
     * to count closeAnim down and switch it off.
     */
    private static boolean bannerShown;
    private static boolean closeDone;
    /**
     * Second toggle: exitDone asks drawMenuButtons to count exitAnim down and then clear exiting.
     */
    static boolean exiting;
    private static boolean exitDone;
    private static int menuState;
    /**
     * Oscillates between -1 and 3 to bounce the cards around the selected slot.
     */
    private static int bounceOffset;
    private static int animTick4;
    private static boolean bounceUp;
    /**
     * Slot row cursor; with itemPage it forms the states (0,0), (1,0), (2,0) and the scrolled
     * (3,1).
     */
    private static int cursorIndex;
    private static int itemPage;
    private static int closeAnim;
    private static int exitAnim;
    /**
     * blinkOffset nudges the button cursor right by 0..2 pixels; blinkTick paces it and wraps
     * after 20.
     */
    private static int blinkOffset;
    private static int blinkTick;
    /**
     * Selected tab, its x multiplier offset and the tab layout state used by drawSlotStrip.
     */
    private static byte cursorPos2;
    private static byte drawState;
    private static byte loadSlot;
    /**
     * Pushes the two side arrows of the tab strip outward by the same amount.
     */
    private static int slideOffset;
    /**
     * Pixel step between tab positions, multiplied by the selected tab index.
     */
    private byte hintPhase;

    private void handleMainMenuKeys()
    {
        // Main menu layers: -1 is four buttons, 0 is the paged view and 1 is the load list.
        switch (menuState)
        {
        case -1:
            // This mask steps the highlight back and the mask in the next branch steps it forward;
            // both are blocked while busy or while a toggle animation is still moving.
            if (isHeld(65))
            {
                if (!busy && menuState == -1)
                {
                    // Ignore cursor movement while a toggle animation is still running
                    if (bannerShown && !closeDone && closeAnim < 18)
                    {
                        break;
                    }
                    if (closeDone && closeAnim > 0)
                    {
                        break;
                    }
                    if (exiting && !exitDone && exitAnim < 18)
                    {
                        break;
                    }
                    if (exitDone && exitAnim > 0)
                    {
                        break;
                    }
                    // Wraps backward: from 0 the decrement gives -1, which is replaced by 3, the
                    // last of four buttons.
                    if (--bannerTimer < 0)
                    {
                        bannerTimer = 3;
                        break;
                    }
                    break;
                }
                break;
            }
            if (isHeld(4098))
            {
                if (!busy && menuState == -1)
                {
                    if (bannerShown && !closeDone && closeAnim < 18)
                    {
                        break;
                    }
                    if (closeDone && closeAnim > 0)
                    {
                        break;
                    }
                    if (exiting && !exitDone && exitAnim < 18)
                    {
                        break;
                    }
                    if (exitDone && exitAnim > 0)
                    {
                        break;
                    }
                    // Wraps forward: 3 becomes 4, which is replaced by 0.
                    if (++bannerTimer > 3)
                    {
                        bannerTimer = 0;
                        break;
                    }
                    break;
                }
                break;
            }
            // The non-short-circuit | runs both the key test and hitButton4 on every call, so
            // either a key or a touch selects.
            if (isHeld(1114624) | hitButton4())
            {
                // Acts on the highlighted button; button 0 opens the paged view and button 1 opens
                // the load list at its first row.
                switch (bannerTimer)
                {
                case 0: // '\0'
                    menuState = 0;
                    break;

                case 1: // '\001'
                    itemPage = 0;
                    cursorIndex = itemPage;
                    menuState = 1;
                    break;

                case 2: // '\002'
                    // The first press turns the toggle on and calls updateMusic. A press while it
                    // is on sets closeDone, and drawMenuButtons later counts closeAnim down,
                    // clears both flags and calls updateMusic again.
                    if (!bannerShown)
                    {
                        bannerShown = true;
                        updateMusic();
                    } else
                    {
                        closeDone = true;
                        menuState = -1;
                    }
                    break;

                case 3: // '\003'
                    menuState = -1;
                    // Two-press action: the first press only sets busy. The second picks a
                    // destination by gameMode, then by Achievements.count, and clears busy.
                    // drawDialogBox chooses its text by the same two tests.
                    if (!busy)
                    {
                        busy = true;
                    } else
                    if (gameMode == 0)
                    {
                        busy = false;
                        setScreen(5);
                    } else
                    if (Achievements.count == 0)
                    {
                        busy = false;
                        setScreen(19);
                    } else
                    {
                        busy = false;
                        loadFromSlot(0);
                    }
                    break;
                }
                break;
            }
            // Back first cancels a pending two-press action; otherwise it leaves according to
            // backAction, and any other backAction value only resets menuState.
            if (isHeld(131072) | hitButton5())
            {
                if (busy)
                {
                    busy = false;
                    menuState = -1;
                    break;
                }
                menuState = -1;
                switch (backAction)
                {
                case 0: // '\0'
                    setScreen(25);
                    break;

                case 1: // '\001'
                    showCursor = false;
                    setScreen(9);
                    break;
                }
            }
            break;

        case 0: // '\0'
            // Paged view: back returns to the buttons, and the two masks move gridRow down or up.
            if (isHeld(131072) | hitButton5())
            {
                menuState = -1;
            } else
            if (isHeld(260))
            {
                if (--gridRow < 0)
                {
                    gridRow = 0;
                }
            } else
            if (isHeld(1032) && ++gridRow >= gridCount - 1)
            {
                gridRow = (byte)(gridCount - 1);
            }
            break;

        case 1: // '\001'
            // The touch rectangle at 189,103 acts as the up key and the one at 189,211 as the down
            // key; the slot lists below reuse both.
            if (isHeld(65) | hitTest(touchX, touchY, 189, 103, 14, 11))
            {
                // Stepping up from the scrolled state returns to row 2 and unscrolls in one move.
                if (itemPage == 1)
                {
                    cursorIndex--;
                    itemPage = 0;
                } else
                if (--cursorIndex < 0)
                {
                    cursorIndex = 0;
                }
            } else
            if (isHeld(4098) | hitTest(touchX, touchY, 189, 211, 14, 11))
            {
                // When already scrolled, a further step down changes nothing; from row 2 a step
                // down gives (3,1), moving the cursor and scrolling together.
                if (itemPage == 1)
                {
                    itemPage = 1;
                } else
                if (++cursorIndex > 2)
                {
                    cursorIndex = 3;
                    if (++itemPage == 1)
                    {
                        itemPage = 1;
                    }
                }
            } else
            if (isHeld(1114624) | hitButton4())
            {
                // A used slot loads at once and returns to the buttons with the cursor reset. An
                // empty slot toggles confirmOpen, so drawItemList shows a message over the list.
                if (isSlotUsed(cursorIndex))
                {
                    loadFromSlot(cursorIndex);
                    menuState = -1;
                    cursorIndex = 0;
                    itemPage = cursorIndex;
                } else
                if (!confirmOpen)
                {
                    confirmOpen = true;
                } else
                {
                    confirmOpen = false;
                }
            } else
            if (isHeld(131072) | hitButton5())
            {
                // Back closes an open message first; only a second back leaves the list.
                if (confirmOpen)
                {
                    confirmOpen = false;
                } else
                {
                    menuState = -1;
                }
            }
            break;
        }
    }

    private void handleOptionsKeys()
    {
        // Same layers as handleMainMenuKeys but with five buttons (0..4) and a third list layer,
        // 2, for saving.
        switch (menuState)
        {
        case -1:
            if (isHeld(65))
            {
                if (busy || menuState != -1)
                {
                    break;
                }
                // Ignore cursor movement while a toggle animation is still running
                if (bannerShown && !closeDone && closeAnim < 18)
                {
                    break;
                }
                if (closeDone && closeAnim > 0)
                {
                    break;
                }
                if (exiting && !exitDone && exitAnim < 18)
                {
                    break;
                }
                if (exitDone && exitAnim > 0)
                {
                    break;
                }
                // Wraps 0 back to 4, the last of five buttons.
                if (--bannerTimer < 0)
                {
                    bannerTimer = 4;
                }
            } else
            if (isHeld(4098))
            {
                if (busy || menuState != -1)
                {
                    break;
                }
                if (bannerShown && !closeDone && closeAnim < 18)
                {
                    break;
                }
                if (closeDone && closeAnim > 0)
                {
                    break;
                }
                if (exiting && !exitDone && exitAnim < 18)
                {
                    break;
                }
                if (exitDone && exitAnim > 0)
                {
                    break;
                }
                if (++bannerTimer > 4)
                {
                    bannerTimer = 0;
                }
            }
            // No else links this test to the direction branches above, so a direction and a select
            // held together are both handled in the same call.
            if (isHeld(1114624) | hitButton4())
            {
                switch (bannerTimer)
                {
                case 0: // '\0'
                    menuState = 0;
                    break;

                case 1: // '\001'
                    itemPage = 0;
                    cursorIndex = itemPage;
                    menuState = 1;
                    break;

                case 2: // '\002'
                    itemPage = 0;
                    cursorIndex = itemPage;
                    menuState = 2;
                    break;

                case 3: // '\003'
                    if (!bannerShown)
                    {
                        bannerShown = true;
                        updateMusic();
                    } else
                    {
                        closeDone = true;
                        menuState = -1;
                    }
                    break;

                case 4: // '\004'
                    // Like the main menu's last button, except that with gameMode 0 the second
                    // press calls clearAllImages before switching to screen 19.
                    menuState = -1;
                    if (!busy)
                    {
                        busy = true;
                    } else
                    if (gameMode == 0)
                    {
                        busy = false;
                        clearAllImages();
                        setScreen(19);
                    } else
                    if (Achievements.count == 0)
                    {
                        busy = false;
                        setScreen(19);
                    } else
                    {
                        busy = false;
                        loadFromSlot(0);
                    }
                    break;
                }
                break;
            }
            if (isHeld(131072) | hitButton5())
            {
                if (busy)
                {
                    busy = false;
                    menuState = -1;
                } else
                {
                    menuState = -1;
                    switch (backAction)
                    {
                    case 0: // '\0'
                        setScreen(25);
                        break;

                    case 1: // '\001'
                        showCursor = false;
                        setScreen(9);
                        break;
                    }
                }
            }
            break;

        case 0: // '\0'
            if (isHeld(131072) | hitButton5())
            {
                menuState = -1;
            } else
            if (isHeld(260))
            {
                if (--gridRow < 0)
                {
                    gridRow = 0;
                }
            } else
            if (isHeld(1032) && ++gridRow >= gridCount - 1)
            {
                gridRow = (byte)(gridCount - 1);
            }
            break;

        case 1: // '\001'
            if (isHeld(65) | hitTest(touchX, touchY, 189, 103, 14, 11))
            {
                if (itemPage == 1)
                {
                    cursorIndex--;
                    itemPage = 0;
                } else
                if (--cursorIndex < 0)
                {
                    cursorIndex = 0;
                }
            } else
            if (isHeld(4098) | hitTest(touchX, touchY, 189, 211, 14, 11))
            {
                if (itemPage == 1)
                {
                    itemPage = 1;
                } else
                if (++cursorIndex > 2)
                {
                    cursorIndex = 3;
                    if (++itemPage == 1)
                    {
                        itemPage = 1;
                    }
                }
            } else
            if (isHeld(1114624) | hitButton4())
            {
                // Unlike the main menu, loading here leaves cursorIndex and itemPage as they were.
                if (isSlotUsed(cursorIndex))
                {
                    loadFromSlot(cursorIndex);
                    menuState = -1;
                } else
                if (!confirmOpen)
                {
                    confirmOpen = true;
                } else
                {
                    confirmOpen = false;
                }
            } else
            if (isHeld(131072) | hitButton5())
            {
                if (confirmOpen)
                {
                    confirmOpen = false;
                } else
                {
                    menuState = -1;
                }
            }
            break;

        case 2: // '\002'
            // Save list: up and down navigation matches the load list.
            if (isHeld(65) | hitTest(touchX, touchY, 189, 103, 14, 11))
            {
                if (itemPage == 1)
                {
                    cursorIndex--;
                    itemPage = 0;
                } else
                if (--cursorIndex < 0)
                {
                    cursorIndex = 0;
                }
            } else
            if (isHeld(4098) | hitTest(touchX, touchY, 189, 211, 14, 11))
            {
                if (itemPage == 1)
                {
                    itemPage = 1;
                } else
                if (++cursorIndex > 2)
                {
                    cursorIndex = 3;
                    if (++itemPage == 1)
                    {
                        itemPage = 1;
                    }
                }
            } else
            if (isHeld(1114624) | hitButton4())
            {
                // An occupied slot asks for confirmation before it is overwritten
                if (isSlotUsed(cursorIndex))
                {
                    if (!confirmOpen)
                    {
                        confirmOpen = true;
                    } else
                    {
                        saveToSlot(cursorIndex);
                        confirmOpen = false;
                    }
                } else
                {
                    // An empty slot is written without confirmation; menuState stays 2 after
                    // either kind of save.
                    saveToSlot(cursorIndex);
                }
            } else
            if (isHeld(131072) | hitButton5())
            {
                if (confirmOpen)
                {
                    confirmOpen = false;
                } else
                {
                    menuState = -1;
                }
            }
            break;
        }
    }

    /**
     * Moves bounceOffset one step per call: 0,1,2,3 flips it to falling, then 2,1,0,-1 flips it
     * back to rising. animTick4 counts up to 20 and wraps to 0.
     */
    private static void updateBounce()
    {
        animTick4++;
        if (0 == 0)
        {
            if (!bounceUp)
            {
                if (++bounceOffset > 2)
                {
                    bounceUp = true;
                }
            } else
            if (--bounceOffset < 0)
            {
                bounceUp = false;
            }
        }
        if (animTick4 > 20)
        {
            animTick4 = 0;
        }
    }

    private void drawItemList(int posX, int posY)
    {
        drawSlotStrip(screenGraphics);
        drawLabelBox(screenGraphics, 2, 1, 32, 61);
        int nextY = 95;
        // On the scrolled page the window starts hasMultipleSaves() rows in; unscrolled it stops
        // that many rows before the end, so both pages draw the same number of rows.
        if (itemPage == 1)
        {
            for (int index = hasMultipleSaves(); index < bulletX2.length; index++)
            {
                // The selected argument equals cursorIndex on both pages; for the scrolled state
                // (3,1) it is 3 + 1 - 1 = 3.
                nextY = drawItemRow(screenGraphics, 41, nextY, index, cursorIndex + itemPage - 1, 157);
                nextY += 2;
            }

            // This second pass repeats drawItemRow's advance (50 for a full slot, 30 for an empty
            // one, plus the 2-pixel gap), so each card marker lands on its row.
            int rowY = 95;
            for (int item = hasMultipleSaves(); item < bulletX2.length; item++)
            {
                if (cursorIndex == item)
                {
                    // Anchor 33 is BOTTOM|HCENTER, so this card sits above the row and rises by
                    // bounceOffset. The second card is drawn at the row's bottom edge (45 or 20
                    // down) and sinks by the same amount, so the pair opens and closes.
                    screenGraphics.drawImage(cardImage, 109, rowY - bounceOffset, 33);
                    int markerY = 20;
                    if (bulletX2[item] != -1)
                    {
                        markerY = 45;
                    }
                    drawRegion(cardImage, 0, 0, cardImage.getWidth(), cardImage.getHeight(), 3, 109, rowY + markerY + bounceOffset, 17);
                }
                if (bulletX2[item] != -1)
                {
                    rowY += 50;
                } else
                {
                    rowY += 30;
                }
                rowY += 2;
            }

        } else
        {
            for (int index = 0; index < bulletX2.length - hasMultipleSaves(); index++)
            {
                nextY = drawItemRow(screenGraphics, 41, nextY, index, cursorIndex + itemPage, 157);
                nextY += 2;
            }

            int rowY = 95;
            for (int item = 0; item < bulletX2.length - hasMultipleSaves(); item++)
            {
                if (cursorIndex == item)
                {
                    screenGraphics.drawImage(cardImage, 109, rowY - bounceOffset, 33);
                    int markerY = 20;
                    if (bulletX2[item] != -1)
                    {
                        markerY = 45;
                    }
                    drawRegion(cardImage, 0, 0, cardImage.getWidth(), cardImage.getHeight(), 3, 109, rowY + markerY + bounceOffset, 17);
                }
                if (bulletX2[item] != -1)
                {
                    rowY += 50;
                } else
                {
                    rowY += 30;
                }
                rowY += 2;
            }

        }
        // The bounce advances only in frames that draw this list.
        updateBounce();
        // The message over the list depends on gameMode: glyphs[47] when it is 0, glyphs[46]
        // otherwise.
        if (gameMode == 0)
        {
            if (confirmOpen)
            {
                drawFramedPanel(screenGraphics, 0, 135, 240, 50);
                screenGraphics.setColor(0xff0000);
                drawTextBlock(glyphs[47], screenGraphics, 120, 152, 215, 2, 0xff0000);
            }
        } else
        if (confirmOpen)
        {
            drawFramedPanel(screenGraphics, 0, 135, 240, 50);
            screenGraphics.setColor(0xff0000);
            drawTextBlock(glyphs[46], screenGraphics, 120, 152, 215, 2, 0xff0000);
        }
    }

    // Draws one slot row (a full entry or an empty one) and returns the y below it
    private static int drawItemRow(Graphics graphics, int x, int y, int slot, int selected, int width)
    {
        // Set to 50 for a full slot or 30 for an empty one; the returned y becomes the next row's
        // top.
        int consumed = 0;
        int textColor = 0x8a8a8a;
        // A full slot is a 45-pixel rounded box holding labels, a time, four number fields and the
        // bulletX2 magnitude.
        if (bulletX2[slot] != -1)
        {
            // The selected row is filled with 0xffff and the others with black.
            if (slot == selected)
            {
                graphics.setColor(0xffff);
                graphics.fillRoundRect(x, y, width, 45, 8, 8);
            } else
            {
                graphics.setColor(0);
            }
            graphics.fillRoundRect(x, y, width, 45, 8, 8);
            drawTextBlock(glyphs[33], graphics, (x + 10) - 9, (y + 3) - 4, width, 0, textColor);
            drawTextBlock(glyphs[10], graphics, x + 60 + 5, (y + 3) - 4, width, 0, textColor);
            // bulletY2 is divided by 12 first, e.g. 720 is passed as 60.
            Entry.drawTime(graphics, x + 75 + 15, y + 3 + 2, bulletY2[slot] / 12, iconImages[2], digitSheet);
            // Slot 0 shows the glyphs[38] text in red in place of the four number fields.
            if (slot == 0)
            {
                drawTextBlock(glyphs[38], graphics, (x + 14) - 13, y + 18, width, 0, 0xff0000);
            } else
            {
                int idx = slot;
                int textY = y + 18 + 2 + 5;
                int textX = (x + 10) - 9;
                Graphics g = graphics;
                String text1;
                // Each field is zero-padded to two digits, e.g. 7 becomes "07" while 12 stays
                // "12".
                if (bulletKind[idx] < 10)
                {
                    text1 = (new StringBuffer()).append("0").append(bulletKind[idx]).toString();
                } else
                {
                    text1 = (new StringBuffer()).append(bulletKind[idx]).toString();
                }
                Entry.drawDigits(iconImages[2], text1, textX, textY, 0, 0, g);
                // Entry.cursorX is read after each drawDigits call to place the next field, so the
                // fields chain left to right; a short white line separates the first two.
                int secondX = Entry.cursorX + 2;
                g.setColor(0xffffff);
                g.drawLine(secondX, textY + 4, secondX + 4, textY + 4);
                int thirdX = secondX + 5 + 1;
                String text2;
                if (bulletDamage[idx] < 10)
                {
                    text2 = (new StringBuffer()).append("0").append(bulletDamage[idx]).toString();
                } else
                {
                    text2 = (new StringBuffer()).append(bulletDamage[idx]).toString();
                }
                Entry.drawDigits(iconImages[2], text2, thirdX, textY, 0, 0, g);
                int fourthX = Entry.cursorX + 5;
                String text3;
                if (bulletSpeed[idx] < 10)
                {
                    text3 = (new StringBuffer()).append("0").append(bulletSpeed[idx]).toString();
                } else
                {
                    text3 = (new StringBuffer()).append(bulletSpeed[idx]).toString();
                }
                Entry.drawDigits(iconImages[2], text3, fourthX, textY, 0, 0, g);
                // digitSheet is drawn just past the third field with anchor 20 (TOP|LEFT).
                g.drawImage(digitSheet, Entry.cursorX + 1, textY + 1, 20);
                String text4;
                if (bulletTimer[idx] < 10)
                {
                    text4 = (new StringBuffer()).append("0").append(bulletTimer[idx]).toString();
                } else
                {
                    text4 = (new StringBuffer()).append(bulletTimer[idx]).toString();
                }
                // Leaves 5 pixels after the third field, where the digitSheet image sits, before
                // the fourth field starts.
                Entry.cursorX += 5;
                Entry.drawDigits(iconImages[2], (new StringBuffer()).append(text4).toString(), Entry.cursorX, textY, 0, 0, g);
            }
            drawTextBlock(glyphs[36], graphics, x + 88, y + 18, width, 0, 0xff08ba);
            // Math.abs prints only the magnitude, e.g. a stored -120 shows as 120.
            drawNumber(Math.abs(bulletX2[slot]), graphics, x + 111 + 10, y + 18, 0xff08ba);
            consumed += 50;
        } else
        {
            if (slot == selected)
            {
                graphics.setColor(0xffff);
                graphics.fillRoundRect(x, y, width, 20, 8, 8);
                textColor = 0xffffff;
            } else
            {
                graphics.setColor(0);
                graphics.fillRoundRect(x, y, width, 20, 8, 8);
            }
            // width >> 1 centres the label, e.g. a width of 157 puts it at x + 78.
            drawTextBlock(glyphs[37], graphics, x + (width >> 1), (y + 3) - 5, width, 2, textColor);
            consumed += 30;
        }
        return y + consumed;
    }

    /**
     * Draws the paged view for layer 0: a panel, a title from bannerBack, a bordered area, the
     * counter gridRow+1 of gridCount, and the page's content through drawTitleHalf with gridRow.
     */
    private void drawSlotMenu(int offsetX, int offsetY)
    {
        drawPanel(screenGraphics, 39, 65, 162, 190, 1);
        drawLabelBox(screenGraphics, -1, 1, 32, 56);
        screenGraphics.setColor(0xfdf50e);
        screenGraphics.fillRoundRect(87, 66, 64, 18, 4, 4);
        // bannerBack is cut into six equal horizontal strips; this draws strip 0 centred at x 119
        // with anchor 17 (TOP|HCENTER).
        drawRegion(bannerBack, 0, 0, bannerBack.getWidth(), bannerBack.getHeight() / 6, 0, 87 + 32, 66 + 2, 17);
        drawBorderedArea(screenGraphics, 44, 86, -1, 155, 0, 0xffffff);
        drawPageNumber(iconImages[2], gridRow + 1, gridCount, 109, 241, 0, 0, screenGraphics, 1);
        drawTitleHalf(32, 16, gridRow);
    }

    /**
     * Grey outlined prompt box for the two-press button. glyphs[43] is shown when gameMode is 0 or
     * Achievements.count is 0, the cases that switch screens; glyphs[44] is shown when the second
     * press would call loadFromSlot(0).
     */
    private static void drawDialogBox(int unused)
    {
        screenGraphics.setColor(0x7b7b7b);
        screenGraphics.fillRoundRect(0, 124, 239, 85, 8, 8);
        screenGraphics.setColor(0xffff);
        screenGraphics.drawRoundRect(0, 124, 239, 85, 8, 8);
        if (gameMode == 0)
        {
            drawTextBlock(glyphs[43], screenGraphics, 120, 152, 215, 2, 0xff0000);
        } else
        if (Achievements.count == 0)
        {
            drawTextBlock(glyphs[43], screenGraphics, 120, 152, 215, 2, 0xff0000);
        } else
        {
            drawTextBlock(glyphs[44], screenGraphics, 120, 152, 215, 2, 0xff0000);
        }
    }

    /**
     * Top half of imgArrow, shifted right by closeAnim so it moves with the third button's toggle.
     */
    private static void drawLeftSlide(int unused, int y)
    {
        drawRegion(imgArrow, 0, 0, imgArrow.getWidth(), imgArrow.getHeight() / 2, 0, 79 + closeAnim, y + 104, 20);
    }

    /**
     * Bottom half of imgArrow, shifted by exitAnim and drawn 21 pixels below the left slide, the
     * same pitch as the buttons.
     */
    private static void drawRightSlide(int unused, int y)
    {
        drawRegion(imgArrow, 0, imgArrow.getHeight() / 2, imgArrow.getWidth(), imgArrow.getHeight() / 2, 0, 79 + exitAnim, y + 125, 20);
    }

    /**
     * Draws four buttons 21 pixels apart from y 116, each labelled with a strip of bannerBack.
     * While an animation is active, this method also runs the closeAnim and exitAnim countdowns.
     */
    private void drawMenuButtons(int offsetX, int offsetY)
    {
        drawSlotStrip(screenGraphics);
        drawPanel(screenGraphics, 40, 99, 161, 140, 1);
        drawLabelBox(screenGraphics, 2, 1, 32, 56);
        for (int row = 0; row < 4; row++)
        {
            screenGraphics.setColor(0xfdf50e);
            screenGraphics.fillRoundRect(76, 116 + row * 21, 93, 18, 4, 4);
            int labelX = 90;
            // Rows 2 and 3 put their label 10 pixels further right than rows 0 and 1.
            if (row >= 2)
            {
                labelX = 100;
            }
            // With neither animation active, each row shows its own strip, except row 3, which
            // shows strip 4.
            if (!bannerShown && !exiting)
            {
                if (row == 3)
                {
                    drawRegion(bannerBack, 0, (row + 1) * (bannerBack.getHeight() / 6), bannerBack.getWidth(), bannerBack.getHeight() / 6, 0, labelX + 32, 118 + row * 21, 17);
                } else
                {
                    drawRegion(bannerBack, 0, row * (bannerBack.getHeight() / 6), bannerBack.getWidth(), bannerBack.getHeight() / 6, 0, labelX + 32, 118 + row * 21, 17);
                }
            } else
            {
                // While an animation is active, the layout depends on the highlighted button; the
                // default case draws nothing for the row.
                switch (bannerTimer)
                {
                default:
                    break;

                case 0: // '\0'
                case 1: // '\001'
                case 2: // '\002'
                    // Row 2 slides by closeAnim. Row 3 slides by exitAnim only while exiting, and
                    // then shows strip 3 rather than strip 4.
                    if (row == 2)
                    {
                        drawRegion(bannerBack, 0, row * (bannerBack.getHeight() / 6), bannerBack.getWidth(), bannerBack.getHeight() / 6, 0, labelX + 32 + closeAnim, 118 + row * 21, 17);
                    } else
                    if (exiting)
                    {
                        if (row == 3)
                        {
                            drawRegion(bannerBack, 0, row * (bannerBack.getHeight() / 6), bannerBack.getWidth(), bannerBack.getHeight() / 6, 0, labelX + 32 + exitAnim, 118 + row * 21, 17);
                        } else
                        {
                            drawRegion(bannerBack, 0, row * (bannerBack.getHeight() / 6), bannerBack.getWidth(), bannerBack.getHeight() / 6, 0, labelX + 32, 118 + row * 21, 17);
                        }
                    } else
                    if (row == 3)
                    {
                        drawRegion(bannerBack, 0, (row + 1) * (bannerBack.getHeight() / 6), bannerBack.getWidth(), bannerBack.getHeight() / 6, 0, labelX + 32, 118 + row * 21, 17);
                    } else
                    {
                        drawRegion(bannerBack, 0, row * (bannerBack.getHeight() / 6), bannerBack.getWidth(), bannerBack.getHeight() / 6, 0, labelX + 32, 118 + row * 21, 17);
                    }
                    // The countdown sits inside the row loop, so closeAnim drops once per row,
                    // four per frame, and only while the highlight is on buttons 0..2. From 18 it
                    // reaches 0 in the fifth frame, which clears bannerShown and closeDone and
                    // calls updateMusic.
                    if (closeDone)
                    {
                        if (--closeAnim <= 0)
                        {
                            closeAnim = 0;
                            bannerShown = false;
                            closeDone = false;
                            updateMusic();
                        }
                    }
                    break;

                // With the highlight on button 3, row 3 slides by exitAnim, and row 2 slides by
                // closeAnim only while bannerShown.
                case 3: // '\003'
                    if (row == 3)
                    {
                        drawRegion(bannerBack, 0, (row + 1) * (bannerBack.getHeight() / 6), bannerBack.getWidth(), bannerBack.getHeight() / 6, 0, labelX + 32 + exitAnim, 118 + row * 21, 17);
                    } else
                    if (bannerShown)
                    {
                        if (row == 2)
                        {
                            drawRegion(bannerBack, 0, row * (bannerBack.getHeight() / 6), bannerBack.getWidth(), bannerBack.getHeight() / 6, 0, labelX + 32 + closeAnim, 118 + row * 21, 17);
                        } else
                        {
                            drawRegion(bannerBack, 0, row * (bannerBack.getHeight() / 6), bannerBack.getWidth(), bannerBack.getHeight() / 6, 0, labelX + 32, 118 + row * 21, 17);
                        }
                    } else
                    {
                        drawRegion(bannerBack, 0, row * (bannerBack.getHeight() / 6), bannerBack.getWidth(), bannerBack.getHeight() / 6, 0, labelX + 32, 118 + row * 21, 17);
                    }
                    // Same four-per-frame countdown for exitAnim, ending with
                    // Main.updateVibration; it only runs while the highlight is on button 3.
                    if (exitDone)
                    {
                        if (--exitAnim <= 0)
                        {
                            exitAnim = 0;
                            exiting = false;
                            exitDone = false;
                            Main.updateVibration();
                        }
                    }
                    break;
                }
            }
        }

        // The arrow's y uses the same 21-pixel pitch as the buttons, so it always points at the
        // highlighted button.
        if (showCursor)
        {
            screenGraphics.drawImage(arrowImage3, 58 + blinkOffset, 116 + bannerTimer * 21, 20);
            // Because of &&, blinkOffset advances only on even ticks, cycling 0, 1, 2 and back to
            // 0.
            if (++blinkTick % 2 == 0 && ++blinkOffset > 2)
            {
                blinkOffset = 0;
            }
            if (blinkTick > 20)
            {
                blinkTick = 0;
            }
        }
    }

    // Draws the tab strip at the top; the selected tab is drawn last so it sits on top
    private void drawSlotStrip(Graphics graphics)
    {
        // A black rectangle 2 pixels right of and below the orange one gives the strip a drop
        // shadow.
        screenGraphics.setColor(0);
        screenGraphics.fillRect(40, 64, 164, 30);
        screenGraphics.setColor(0xffb61e);
        screenGraphics.fillRect(38, 62, 164, 30);
        byte cursor = cursorPos2;
        int unusedA = 56;
        int unusedB = 57;
        Graphics g = graphics;
        MainCanvas self = this;
        // Clips to the strip so that tabs positioned past its edges are cut off.
        g.setClip(41, 63, 137, 40);
        // drawState sets the tab count: 5 in state 0, and 6 or 7 in state 1 depending on gameMode.
        switch (drawState)
        {
        case 0:
            {
                // The selected box sits at 66 + cursor * hintPhase, e.g. cursor 2 with hintPhase
                // 20 gives 106. Tabs before it start at 66, and tabs after it start at the x that
                // drawButtonBox returns.
                int slotX = drawButtonBox(66 + cursor * self.hintPhase, 69);
                for (int i = 0; i < 5; i++)
                {
                    if (i != cursor)
                    {
                        if (i < cursor)
                        {
                            self.drawTabSelector(66, 67, i);
                        } else
                        if (i > cursor)
                        {
                            self.drawTabSelector(slotX, 67, i);
                        }
                    }
                }

                // The box is redrawn after the other tabs so it covers any overlap, and its icon
                // is placed 3 pixels inside it.
                drawButtonBox(66 + cursor * self.hintPhase, 67);
                drawSlotIcon((66 + cursor * self.hintPhase) + 3, 69, cursor);
                break;
            }

        case 1:
            if (gameMode == 0)
            {
                g.setClip(41, 64, 141, 40);
                // In state 1 the box is placed by cursor - loadSlot, so loadSlot moves it left by
                // loadSlot * hintPhase.
                int slotX = drawButtonBox(66 + (cursor - loadSlot) * self.hintPhase, 65);
                for (int i = 0; i < 6; i++)
                {
                    if (i != cursor)
                    {
                        if (i < cursor)
                        {
                            self.drawTabSelector(70, 67, i);
                        } else
                        if (i >= cursor)
                        {
                            self.drawTabSelector(slotX + 2, 67, i);
                        }
                    }
                }

                drawButtonBox(66 + (cursor - loadSlot) * self.hintPhase, 65);
                // With six tabs, the last position shows icon 6 rather than icon 5.
                if (cursor == 5)
                {
                    drawSlotIcon((66 + (cursor - loadSlot) * self.hintPhase) + 3, 65, cursor + 1);
                } else
                {
                    drawSlotIcon((66 + (cursor - loadSlot) * self.hintPhase) + 3, 65, cursor);
                }
                resetClip();
            } else
            {
                g.setClip(41, 64, 141, 40);
                int slotX = drawButtonBox(66 + (cursor - loadSlot) * self.hintPhase, 65);
                for (int i = 0; i < 7; i++)
                {
                    if (i != cursor)
                    {
                        if (i < cursor)
                        {
                            self.drawTabSelector(69, 67, i);
                        } else
                        if (i > cursor)
                        {
                            self.drawTabSelector(slotX + 4, 67, i);
                        }
                    }
                }

                drawButtonBox(66 + (cursor - loadSlot) * self.hintPhase, 65);
                drawSlotIcon((66 + (cursor - loadSlot) * self.hintPhase) + 3, 65, cursor);
                resetClip();
            }
            break;
        }
        // The clip is widened to the full 240 by 320 area for the title and then handed to
        // resetClip.
        g.setClip(0, 0, 240, 320);
        drawTitleHalf(38, 62, 0);
        resetClip();
        // When the button cursor is hidden, two arrows flank the strip and move outward together,
        // e.g. a slideOffset of 3 puts them at x 41 and 189.
        if (!showCursor)
        {
            int unusedC = 56;
            int unusedD = 32;
            MainCanvas self2 = this;
            drawArrow(44 - slideOffset, 71, (byte)2);
            drawArrow(186 + slideOffset, 71, (byte)3);
            tickBlink(2);
        }
    }
}
