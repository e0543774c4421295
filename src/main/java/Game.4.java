/*
 * Drives the whole game from paint. Each repaint takes one key state from a six-slot queue and
 * derives newly pressed, double-tapped and held keys. It then either shows a pause prompt, or
 * updates activeDialog and runs one step of the screen chosen by gameState. Screens draw
 * themselves, read input through isHeld and hit tests, and move on with setState, so every frame
 * is both a render and an input step. Almost all state lives in static fields shared by every
 * screen, and overlays come from the MapEffect objects in eventQueue. After the switch animTick
 * advances, and the two soft-key masks are replayed as keyReleased(-6) or keyReleased(-7).
 */
import com.nokia.mid.ui.DirectUtils;
import com.nokia.mid.ui.FullCanvas;
import java.util.Vector;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * 游戏主画布，继承自FullCanvas（占满整个屏幕），并实现Runnable接口。
 */
public final class Game extends FullCanvas implements Runnable {

    /**
     * The Entry shown in state 46 and replaced in state 50. State 8 compares it with
     * Entry.entries[1] to start the swap tutorial, and state 46 releases and disposes it before
     * setting it to null.
     */
    static Entry page;
    /**
     * Holds MapEffect overlays. A screen scans it for the first effect of one type: 10 while
     * loading, 11 in play, 8 in the message state and 7 on list screens. It paints only that
     * effect and removes it once it is finished or dismissed, so effects of the same type appear
     * one after another.
     */
    static Vector eventQueue;
    /**
     * When this and dialogOpen2 are both true, state 8 discards all input for the frame.
     */
    static boolean loaded;
    public static Image[] images;
    static byte[][][] mapData;
    static int stage;
    static Actor activeMenu;
    private static boolean dialogOpen2;
    static int cameraX2;
    static int cameraY2;
    static short[] bgLayer;
    static int[] counters;
    static short hudX;
    static short hudY;
    static boolean bossActive;
    static int playMode;
    static int subMode;
    static short[] dataShorts;
    static boolean dialogOpen;
    /**
     * Updated once per unpaused frame before the state switch, and its pendingExit flag ends the
     * game. States 5, 134 and 136 forward soft-key presses to it.
     */
    private static GameScreen activeDialog;
    /**
     * Restamped with System.currentTimeMillis() when play resumes from the pause prompt.
     */
    private static long lastTickMillis;
    static Image levelBackground;
    static byte enemySize;
    static Image receiptImage;
    static byte enemyState;
    static byte animFrame;
    static byte tile2;
    static short enemyHp;
    static short enemyHpMax;
    static Image panelImage;
    static Image frameImage;
    static Image bgImage;
    static Image[] explosionImages;
    static Image[] tileImages;
    static boolean bossDead;
    /**
     * Selects what the in-play action key opens. 0 is the role page (state 27, backAction 2) and 1
     * the lottery (29). 2 opens state 28 once Drama.progress reaches 25 and otherwise only adds a
     * pointer effect. 3 opens the store (26) with its scroll reset.
     */
    private static int hudButton;
    /**
     * While true, the story scroll in state 50 enters Entry.entries[1] if entry 0 has status 2,
     * and then clears this flag.
     */
    private static boolean firstRun;
    /**
     * Step counter for the loading states. State 19 performs one step per frame and switches to
     * the title at 100, and states 7 and 23 print its value in the top-left corner.
     */
    private static int loadStep;
    /**
     * Index of the current screen. The paint switch branches on it and setState changes it.
     */
    static int gameState;
    /**
     * Frame counter advanced once at the end of every unpaused paint. The splash, logo and
     * blinking prompts read it, and the blinking screens wrap it to 0 after 200.
     */
    private static int animTick;
    /**
     * State that state 10 returns to when its message effect is dismissed.
     */
    private static byte returnState;
    /**
     * Graphics captured from the first paint call and reused for drawing in later frames. Some
     * screens also draw directly on the Graphics passed to paint.
     */
    static Graphics screenGraphics;
    /**
     * Last gameState that was logged, so each state change prints only once.
     */
    private int lastState;
    /**
     * When true, paint shows only the resume prompt and returns before the state switch, which
     * freezes animTick and every screen.
     */
    private boolean paused;
    /**
     * Set once the first type-8 message is dismissed in play mode 1, sub-mode 5. Until then states
     * 8 and 10 black out the scene.
     */
    private static boolean tutorialShown;
    static boolean actionDone;
    /**
     * Vertical scroll added to the starting y of 260 for the story text in states 49 and 50.
     */
    private int scrollOffset;
    private Image[] buttonImages;
    private static short mapWidth;
    /**
     * Set by any key or tap on the title screen. While it is set, titleOffset grows by 10 per
     * frame.
     */
    private static boolean titleLeaving;
    /**
     * Slide position of the title art. State 5 draws the menu only when it equals the target
     * returned by drawTitleScreen.
     */
    private static short titleOffset;
    private static Image[] backgroundTiles;
    /**
     * While true, state 5 steps menuAnimFrame through row menuAnimIndex of frameTable and stores
     * each entry in menuAnimValue. The arrows and labels stay hidden until the last entry of the
     * row is reached.
     */
    private static boolean menuAnimating;
    private static int menuAnimFrame;
    private static int menuAnimValue;
    private static int menuAnimIndex;
    /**
     * Rows of animation values. Because the frame index is incremented before it is read, a row
     * plays from index 1 through its last index, one entry per frame.
     */
    private static int[][] frameTable;
    private static Image logoImage;
    private static Image dialogImage;
    static Image arrowImage;
    /**
     * Selected main-menu entry, used as an index into menuTargets. Navigation keeps menuCursor and
     * menuScroll each within 0 to 2.
     */
    private static byte menuIndex;
    private static byte menuScroll;
    /**
     * Target state for each main-menu entry. Choosing the last entry also raises the exit
     * confirmation.
     */
    private static short[] menuTargets;
    private static byte menuCursor;
    /**
     * Index into softKeyOffsets. It advances one step per menu frame, and the main menu accepts
     * input only once it reaches the last offset.
     */
    private static int softKeyFrame;
    /**
     * Set when the menu animation finishes, which starts the soft-key slide.
     */
    private boolean softKeysVisible;
    private static int[] softKeyOffsets;
    /**
     * Toggled on the save screen by confirm on an empty slot or by the delete key there. A cancel
     * closes it before the screen can be left.
     */
    private boolean confirmOpen;
    /**
     * Raised when delete is pressed on a slot that holds a save. The next confirm wipes that slot;
     * the next cancel only closes the question.
     */
    private boolean deleteConfirm;
    private static int idleCounter;
    /**
     * Raised by choosing the last main-menu entry. While it is set, menu navigation is ignored,
     * confirm exits and cancel clears it.
     */
    private boolean exitConfirm;
    /**
     * helpPage runs from 0 to helpPageCount - 1, and the arrows show which directions still have
     * pages.
     */
    private static byte helpPageCount;
    private static byte helpPage;
    /**
     * aboutPage runs from 0 to aboutPageCount - 1; the indicator shows aboutPage + 1.
     */
    private static byte aboutPageCount;
    private static byte aboutPage;
    /**
     * Selected settings row: 0 toggles musicOn and 1 toggles vibrateOn.
     */
    private static byte settingCursor;
    private static byte pauseCursor;
    /**
     * Decides where cancel on the equipment screen returns: 0 goes to state 25 and 1 to state 9.
     * State 8 sets 2 before the role page, and 1 before state 28 or the pause menu.
     */
    private static byte backAction;
    /**
     * When false, the pause overlay draws without its cursor. State 25 forces it off and states 41
     * and 42 force it on.
     */
    private static boolean showCursor;
    /**
     * mapBase + mapOffset + mapIndexOffset(mapGroup) gives the Entry.entries index that the story
     * scroll in state 50 enters.
     */
    private static short mapBase;
    private static short mapOffset;
    private static byte mapGroup;
    private static byte itemCol;
    private static byte itemRow;
    private static byte itemPage;
    /**
     * Equipment screen mode: 0 tab bar, 1 item grid, 2 action menu for the chosen item, 3 upgrade
     * choice. itemRow ranges over 0..5, itemCol over 0..2, and itemPage from 0 up to the page
     * limit from drawEquipPage.
     */
    private static byte itemMenuMode;
    private static int tabHitIndex;
    /**
     * Touch rectangles for the equipment tabs. hitTab tests index 0 for the previous tab and
     * tabHitIndex for the next one.
     */
    private static int[][] tabBoxes;
    /**
     * Its length sets the upgrade choices. upgradeCursor wraps within 0 to length - 4, so a 7-byte
     * buffer gives the four choices 0 to 3.
     */
    static final byte[] dataBuffer;
    private static byte upgradeCursor;
    static AnimationPlayer cursorSprite;
    /**
     * Reset to 0 whenever the store is opened from play.
     */
    private static short storeScroll;
    /**
     * Selected equipment tab, clamped to 0..2.
     */
    private static byte tabIndex;
    /**
     * Items of the current tab. A grid cell can be acted on only when getSelectedItem returns an
     * index below the size.
     */
    private static Vector items;
    /**
     * The lottery checks players[0]'s gold.
     */
    static Hero[] players;
    /**
     * Per-slot save summaries, indexed by slot. Deleting a slot sets its map id to -1 and every
     * other field to 0.
     */
    private static short[] slotMapIds;
    private static int[] slotValues;
    private static byte[] slotLevels;
    private static byte[] slotChapters;
    private static byte[] slotHours;
    private static byte[] slotMinutes;
    /**
     * When set and Entry.mode is 5, every play frame calls checkTutorialStart.
     */
    private static boolean tutorialFlag;
    /**
     * Lets the swap tutorial start once, in sub-mode 1 on Entry.entries[1] while Actor.scriptDone
     * is false. It is cleared right after starting.
     */
    private static boolean swapTutorialPending;
    /**
     * Dropped when the splash ends.
     */
    private static Image splashImage;
    static Image[] iconImages;
    static Image cloudImage;
    static Image digitSheet;
    /**
     * Set on the paint Graphics at the start of every frame.
     */
    private static Font font;
    /**
     * Key bits used in the previous frame. A bit present now but not here counts as newly pressed.
     */
    private static int keyState;
    private static int newKeys;
    /**
     * Set when the same bits are pressed again within three frames of the previous single press.
     * It is cleared on the next frame with no keys down.
     */
    private static int doubleTapKeys;
    /**
     * Bits of the last single press, kept for the double-tap test. A double tap consumes them by
     * setting this to 0.
     */
    private static int lastTapKeys;
    /**
     * Frames since the last single press. It resets to 0 on such a press and is compared with 4
     * for double taps and with 1 for holds.
     */
    private static int holdTicks;
    /**
     * Live key state, used as the frame's keys whenever the queue is empty.
     */
    private static int currentKeys;
    /**
     * Key bits that have stayed down from the second frame after their press onward. After release
     * it is cleared once doubleTapKeys is already 0.
     */
    private static int heldKeys;
    /**
     * Six-slot ring of key states. paint removes one entry per frame at queueRead, and the ring is
     * empty when queueRead equals queueWrite.
     */
    private static int[] keyQueue;
    private static int queueWrite;
    private static int queueRead;
    /**
     * Last touch point. After acting on a tap, state 8 moves it to -3,-3 so the same tap does not
     * match again.
     */
    private static int touchX;
    private static int touchY;
    /**
     * Touch rectangles given as x, y, width, height. State 8 uses row 7 as its back area and row 2
     * as an area that only swallows the tap.
     */
    private static int[][] touchBoxes;
    /**
     * Text table indexed by message number. 42 is drawn with the exit confirmation, 113 with the
     * gold warning and 131 with the delete question.
     */
    static char[][][] texts;
    /**
     * Upper bound of the random pick, which ranges over prizeTable indices 0 to prizeCount - 1.
     */
    private static int prizeCount;
    /**
     * Spin lengths. A draw picks one at random, and a picked 0 is raised to 1.
     */
    private int[] prizeTable;
    /**
     * Index into prizeIds of the prize shown in the result dialog. It is reset to 0 when the
     * result is closed.
     */
    private static int prizeCursor;
    /**
     * Cleared when a spin starts. While it is true, the result dialog is drawn and cancel from the
     * ready state leaves to play.
     */
    private boolean canDraw;
    private boolean spinning;
    /**
     * 0 accepts a draw. -1 is set when a spin starts and blocks both cancel and confirm. 1 shows
     * the prize dialog, and confirm or cancel there resets the state to 0.
     */
    private static int lotteryState;
    private static int prizeSteps;
    /**
     * Spin parameters that are all reset when a draw starts: tick, position and count to 0, speed
     * and step to 1, and delay to 14.
     */
    private static int spinTick;
    private static int spinPos;
    private static int spinSpeed;
    private static int spinDelay;
    private static int spinStep;
    private static int spinCount;
    private static int[] prizeIds;
    private static Image aboutTitleImage;
    private static Image lotteryTitleImage;
    /**
     * Turning music on calls playMusic at once. Turning it off here only sets musicClosing.
     */
    private static boolean musicOn;
    private static boolean musicClosing;
    static boolean vibrateOn;
    private static boolean vibrateClosing;
    /**
     * Set to -1 whenever the pause menu is opened from play.
     */
    private static int menuState;
    /**
     * Selected save slot; row 0 covers slots up to 2, and moving down from there sets saveSlot to
     * 3 with saveRow 1.
     */
    private static int saveSlot;
    private static int saveRow;
    /**
     * Slide positions 0..18 of the two setting switches. While a switch is opening below 18 or
     * closing above 0, the settings screen ignores navigation and row taps.
     */
    private static int musicSlide;
    private static int vibrateSlide;
    private static byte optionRow;
    private static byte optionCol;
    /**
     * Added to or subtracted from the arrow positions on the menu, help and about screens.
     */
    private static int slideOffset;
    private static int itemAction;
    private static boolean itemHintShown;
    /**
     * Cleared on every play frame so that a later item screen opens without the hint or confirm
     * dialog.
     */
    private static boolean itemConfirmShown;
    private static boolean notEnoughGold;

    /**
     * 绘图事件处理函数。当需要重绘画面时会调用此方法。
     *
     * @param canvasGraphics 提供图形环境对象，用来执行图形绘制操作。
     */
    protected final void paint(Graphics canvasGraphics) {
        // The whole frame is inside try, so an exception in one screen is printed and the soft-key
        // replay after the catch still runs.
        try {
            canvasGraphics.setFont(font);
            // Only the first Graphics is kept. Later frames draw through screenGraphics.
            if (screenGraphics == null) {
                screenGraphics = canvasGraphics;
            }
            DirectUtils.getDirectGraphics(screenGraphics);
            // 从按键队列中取出本帧的按键状态（队列长度为6）
            int nextKeys;
            // An empty queue falls back to the live state, so a key that stays down keeps reading
            // as down. Otherwise one queued state is taken and the read index moves on modulo 6,
            // so a press and release between two frames still show up for one frame each.
            if (queueWrite == queueRead) {
                nextKeys = currentKeys;
            } else {
                int queued = keyQueue[queueRead];
                queueRead = (queueRead + 1) % 6;
                nextKeys = queued;
            }
            int keys = nextKeys;
            // 计算新按下的键，并识别双击与长按
            newKeys = ~keyState & keys;
            keyState = keys;
            // holdTicks counts every frame, so it measures frames since the last single press.
            holdTicks++;
            if (newKeys != 0) {
                // Double-tap trace: a press at frame 0 resets holdTicks to 0, a release at frame 1
                // makes it 1, and a press of the same bits at frame 2 makes it 2. Since 2 is below
                // 4, that counts as a double tap.
                if (lastTapKeys != 0 && holdTicks < 4 && lastTapKeys == newKeys) {
                    doubleTapKeys = newKeys;
                    lastTapKeys = 0;
                } else {
                    // A single press restarts the frame count and remembers its bits for the next
                    // double-tap test.
                    holdTicks = 0;
                    doubleTapKeys = 0;
                    lastTapKeys = newKeys;
                }
            } else if (keyState != 0) {
                // The press frame leaves holdTicks at 0 and the next frame makes it 1, so a key
                // becomes held two frames after its press.
                if (holdTicks > 1) {
                    heldKeys = keyState;
                } else {
                    heldKeys = 0;
                }
            } else if (doubleTapKeys != 0) {
                doubleTapKeys = 0;
            } else if (heldKeys != 0) {
                heldKeys = 0;
            }
            // The pause branch returns before the state switch and the method's tail, so it
            // repeats the soft-key replay itself.
            if (paused) {
                screenGraphics.setColor(0);
                // Clears 240 by 320, the screen size that every full-screen fill and centred
                // string below is drawn for.
                screenGraphics.fillRect(0, 0, 240, 320);
                screenGraphics.setColor(-1);
                screenGraphics.drawString("按确定键继续", 120, 142, 17);
                // Resuming restarts the music and restamps lastTickMillis.
                if (isHeld(1049088)) {
                    paused = false;
                    playMusic();
                    lastTickMillis = System.currentTimeMillis();
                }
                if (isHeld(65536)) {
                    keyReleased(-6);
                } else if (isHeld(131072)) {
                    keyReleased(-7);
                }
                clearInput();
                return;
            }
            // The dialog runs on every unpaused frame before any screen, and can ask to exit
            // through pendingExit.
            activeDialog.update();
            if (activeDialog.pendingExit) {
                exitGame();
            }
            // Logs only when the state differs from the last logged one.
            if (lastState != gameState) {
                System.out.println(new StringBuffer("Staues=").append(gameState).toString());
                lastState = gameState;
            }
            switch (gameState) {
                case 0:
                    canvasGraphics.setColor(0);
                    canvasGraphics.fillRect(0, 0, 240, 320);
                    // The splash shows while animTick is below 20. On the frame where it is
                    // exactly 20, control moves to the music prompt (state 20) and the image is
                    // released.
                    if (animTick < 20) {
                        canvasGraphics.drawImage(splashImage, 120, 140, 17);
                        break;
                    }
                    if (animTick < 21) {
                        setState(20);
                        splashImage = null;
                    }
                    break;
                case 1:
                    {
                        Graphics g = screenGraphics;
                        Game self = this;
                        // drawTitleScreen returns the slide distance the title must reach before
                        // the main menu appears.
                        int titleTarget = drawTitleScreen(g);
                        if (titleLeaving) {
                            // The title slides 10 per frame and the last step is clamped. A target
                            // of 95 is reached via 90, then 100 clamped back to 95.
                            if ((titleOffset += 10) >= titleTarget) {
                                titleOffset = (short) titleTarget;
                                int cleared = 0;
                                // The main menu's entry animation starts from row 0, frame 0.
                                menuAnimIndex = 0;
                                menuAnimating = false;
                                menuAnimFrame = 0;
                                menuAnimValue = 0;
                                menuAnimating = true;
                                setState(5);
                            }
                        } else {
                            // animTick wraps after 200, and the prompt is drawn while animTick %
                            // 20 is below 10, giving 10 frames on and 10 off.
                            if (++animTick > 200) {
                                animTick = 0;
                            }
                            if (Math.abs(animTick) % 20 < 10) {
                                g.setColor(255);
                                g.drawString("按任意键开始！", 120, 260, 17);
                            }
                            // The non-short-circuit | runs both the key test and the full-screen
                            // tap test every frame. The && then applies to their combined result.
                            if (newKeys != 0 | isFullScreenTapped() && !titleLeaving) {
                                titleLeaving = true;
                            }
                        }
                        // Title particles use a count of 5 inside the 240 by 320 bounds; most
                        // other screens use 10.
                        setParticleCount(5);
                        self.updateParticlesDown(240, 320);
                        break;
                    }
                case 4:
                    {
                        Game self = this;
                        drawTitleScreen(screenGraphics);
                        drawMenuBackground(screenGraphics);
                        drawFramedPanel(screenGraphics, 40, 65, 161, 215, 1);
                        screenGraphics.setColor(16643342);
                        screenGraphics.fillRoundRect(70, 74, 100, 18, 4, 4);
                        // The source rectangle is the third horizontal strip of dialogImage: y =
                        // (height / 3) * 2 and height = height / 3. For a 60-pixel image that
                        // gives y 40 and height 20.
                        drawImageRegion(dialogImage, 0, dialogImage.getHeight() / 3 << 1, dialogImage.getWidth(), dialogImage.getHeight() / 3, 0, 120, 76, 17);
                        drawHelpText(screenGraphics, 120, 100, 155, 2, 16777215);
                        // Only a down arrow on the first page, only an up arrow on the last, and
                        // both in between.
                        if (helpPage == 0) {
                            drawArrow(182, 256 + slideOffset, (byte) 1);
                        } else if (helpPage == (byte) (helpPageCount - 1)) {
                            drawArrow(182, 96 - slideOffset, (byte) 0);
                        } else {
                            drawArrow(182, 256 + slideOffset, (byte) 1);
                            drawArrow(182, 96 - slideOffset, (byte) 0);
                        }
                        drawMenuLabels(0);
                        drawSoftKeys(0, 1);
                        setParticleCount(10);
                        updateParticlesDown(240, 320);
                        Game screen = this;
                        // Cancel returns to the main menu. Otherwise the up and down keys, or taps
                        // on the two arrow boxes, turn the page.
                        if (!isHeld(131072) && !hitButton1()) {
                            if (!isHeld(65) && !hitTest(touchX, touchY, 107, 144, 29, 8)) {
                                // Down advances the page and clamps it to the last one. With 3
                                // pages, page 1 goes to 2, and a further press gives 3, which is
                                // clamped back to 2.
                                if (!isHeld(4098) && !hitTest(touchX, touchY, 107, 270, 29, 8) || ++helpPage < helpPageCount - 1) {
                                    break;
                                }
                                helpPage = (byte) (helpPageCount - 1);
                                break;
                            }
                            // Up stops at page 0.
                            if (--helpPage < 0) {
                                helpPage = 0;
                            }
                            break;
                        }
                        setState(5);
                        break;
                    }
                case 5:
                    {
                        int titleTarget;
                        // The menu is drawn only after the title slide has reached its target, so
                        // the title's exit animation always finishes first.
                        if ((titleTarget = drawTitleScreen(screenGraphics)) == titleOffset) {
                            Graphics g = screenGraphics;
                            Game self = this;
                            // menuAnimFrame is incremented before the read, so the animation ends
                            // once it reaches the row's last index.
                            if (menuAnimating) {
                                menuAnimFrame++;
                                menuAnimValue = frameTable[menuAnimIndex][menuAnimFrame];
                                if (menuAnimFrame >= frameTable[menuAnimIndex].length - 1) {
                                    menuAnimating = false;
                                }
                            }
                            // bounceOffset moves the scenery, panel and logo at three, two and one
                            // times its value.
                            drawMenuScenery(g, bounceOffset() * 3);
                            drawFramedPanel(g, 40, 65, 161, 190, 1);
                            self.drawMainMenuPanel(bounceOffset() << 1);
                            g.drawImage(logoImage, 120, 10 + bounceOffset(), 17);
                            if (!menuAnimating) {
                                // No up arrow on the first entry and no down arrow on the last, as
                                // on the help screen.
                                if (menuIndex == 0) {
                                    drawArrow(115, 240 + slideOffset, (byte) 1);
                                } else if (menuIndex == (byte) (menuTargets.length - 1)) {
                                    drawArrow(115, 145 - slideOffset, (byte) 0);
                                } else {
                                    drawArrow(115, 145 - slideOffset, (byte) 0);
                                    drawArrow(115, 240 + slideOffset, (byte) 1);
                                }
                                drawMenuLabels(1);
                                self.softKeysVisible = true;
                            }
                            // The soft keys slide in one offset per frame and stop at the last
                            // offset, which also unlocks input below.
                            if (self.softKeysVisible) {
                                if (softKeyFrame < softKeyOffsets.length - 1) {
                                    softKeyFrame++;
                                }
                                drawSoftKeys(softKeyOffsets[softKeyFrame], 2);
                            }
                            if (self.exitConfirm) {
                                drawDialogBox(g, 0, 135, 240, 50);
                                drawWrappedText(texts[42], g, 120, 152, 240, 2, 16711680);
                                drawSoftKeys(softKeyOffsets[softKeyFrame], 0);
                            }
                            setParticleCount(10);
                            self.updateParticlesDown(240, 320);
                        }
                        // This input block runs only once the soft keys have fully slid in.
                        if (softKeyFrame >= softKeyOffsets.length - 1) {
                            Game self = this;
                            // Confirm while exit is being confirmed opens the exit screen and
                            // switches to state 134 when Config.enabled is set, and exits at once
                            // otherwise.
                            if (isHeld(1114624)) {
                                if (self.exitConfirm) {
                                    if (Config.enabled) {
                                        openExitScreen();
                                        setState(134);
                                    } else {
                                        exitGame();
                                    }
                                } else {
                                    idleCounter = 0;
                                    // With Config.enabled, entry 1 is handed to activeDialog as a
                                    // -6 soft key and marked done instead of changing state.
                                    if (menuIndex == 1 && Config.enabled) {
                                        activeDialog.onSoftKeyReleased(-6);
                                        activeDialog.markDone(true);
                                    } else {
                                        setState(menuTargets[menuIndex]);
                                    }
                                    // Choosing the last entry switches to its target state and
                                    // then also raises the exit confirmation.
                                    if (menuIndex == (byte) (menuTargets.length - 1)) {
                                        self.exitConfirm = true;
                                    }
                                }
                            } else if (isHeld(65)) {
                                // menuCursor is a row in 0..2 and menuScroll an offset in 0..2.
                                // With five entries, index 2 (cursor 0, scroll 2) goes up to index
                                // 1 (cursor 0, scroll 1). Index 0 (scroll 0) wraps up to index 4
                                // (cursor 2, scroll 2).
                                if (!self.exitConfirm) {
                                    menuIndex--;
                                    if (--menuCursor < 0) {
                                        menuCursor = 0;
                                    }
                                    if (menuScroll > 0 && menuIndex <= 1 && menuCursor == 0 && --menuScroll < 0) {
                                        menuScroll = 0;
                                        menuIndex = 0;
                                    } else {
                                        if (menuIndex < 0 && menuScroll == 0) {
                                            menuIndex = (byte) (menuTargets.length - 1);
                                            menuCursor = 2;
                                            menuScroll = 2;
                                        }
                                        if (menuIndex == 1 && menuScroll == 0 && menuCursor == 0) {
                                            menuIndex = 1;
                                            menuScroll = 1;
                                        }
                                    }
                                }
                            } else if (isHeld(4098)) {
                                // With five entries, index 2 (cursor 2, scroll 0) goes down to
                                // index 3 (cursor 2, scroll 1). Moving past the last entry resets
                                // index, cursor and scroll to 0.
                                if (!self.exitConfirm) {
                                    menuIndex++;
                                    if (++menuCursor > 2) {
                                        menuCursor = 2;
                                    }
                                    if (menuIndex > 2 && menuCursor == 2 && ++menuScroll > 2) {
                                        menuScroll = 2;
                                    }
                                    if (menuIndex > menuTargets.length - 1) {
                                        menuIndex = 0;
                                        menuCursor = 0;
                                        menuScroll = 0;
                                    }
                                }
                            } else if (isHeld(131072) && self.exitConfirm) {
                                self.exitConfirm = false;
                            }
                            Game screen = this;
                            // The touch confirm follows the key path but calls exitGame directly,
                            // without the Config.enabled test.
                            if (hitButton0()) {
                                if (screen.exitConfirm) {
                                    exitGame();
                                    break;
                                }
                                setState(menuTargets[menuIndex]);
                                if (menuIndex == (byte) (menuTargets.length - 1)) {
                                    screen.exitConfirm = true;
                                }
                                break;
                            }
                            // A tap on the up-arrow box repeats the up logic, except that a scroll
                            // step ends the frame before the wrap checks.
                            if (hitTest(touchX, touchY, 104, 142, 31, 14)) {
                                if (!screen.exitConfirm) {
                                    menuIndex--;
                                    if (--menuCursor < 0) {
                                        menuCursor = 0;
                                    }
                                    if (menuScroll > 0 && menuIndex <= 1 && menuCursor == 0) {
                                        if (--menuScroll < 0) {
                                            menuScroll = 0;
                                            menuIndex = 0;
                                        }
                                        break;
                                    }
                                    if (menuIndex < 0 && menuScroll == 0) {
                                        menuIndex = (byte) (menuTargets.length - 1);
                                        menuCursor = 2;
                                        menuScroll = 2;
                                    }
                                    if (menuIndex == 1 && menuScroll == 0 && menuCursor == 0) {
                                        menuIndex = 1;
                                        menuScroll = 1;
                                    }
                                }
                                break;
                            }
                            // A tap on the down-arrow box repeats the down logic.
                            if (hitTest(touchX, touchY, 104, 251, 31, 14)) {
                                if (!screen.exitConfirm) {
                                    menuIndex++;
                                    if (++menuCursor > 2) {
                                        menuCursor = 2;
                                    }
                                    if (menuIndex > 2 && menuCursor == 2 && ++menuScroll > 2) {
                                        menuScroll = 2;
                                    }
                                    if (menuIndex > menuTargets.length - 1) {
                                        menuIndex = 0;
                                        menuCursor = 0;
                                        menuScroll = 0;
                                    }
                                }
                                break;
                            }
                            if (hitButton1() && screen.exitConfirm) {
                                screen.exitConfirm = false;
                            }
                        }
                        break;
                    }
                case 7:
                    {
                        screenGraphics.setColor(0);
                        screenGraphics.fillRect(0, 0, 240, 320);
                        screenGraphics.setColor(16777215);
                        screenGraphics.drawString(new StringBuffer().append(loadStep).toString(), 0, 0, 0);
                        // One game-loading step runs per frame.
                        drawLoadingBar(screenGraphics);
                        loadGameStep();
                        // Only the first type-10 effect is painted each frame, and it is removed
                        // once finished.
                        for (short index = 0; index < eventQueue.size(); index++) {
                            MapEffect effect;
                            if ((effect = (MapEffect) eventQueue.elementAt(index)).type == 10) {
                                effect.paint(screenGraphics);
                                if (effect.isFinished()) {
                                    eventQueue.removeElementAt(index);
                                }
                                break;
                            }
                        }
                        break;
                    }
                case 8:
                    {
                        // actionDone is cleared both before and after the tutorial step, so it is
                        // always false when updateWorld runs.
                        actionDone = false;
                        if (isFlagSet(1)) {
                            updateTutorial();
                        }
                        if (actionDone) {
                            actionDone = false;
                        }
                        // Only this state calls updateWorld. The overlay states below redraw the
                        // HUD and background without it.
                        updateWorld();
                        drawHud(canvasGraphics);
                        updateBg();
                        // checkTutorialStart runs on every frame in Entry.mode 5 while
                        // tutorialFlag is set, or once for the swap tutorial.
                        if (Entry.mode == 5 && tutorialFlag) {
                            checkTutorialStart();
                        } else if (page == Entry.entries[1] && subMode == 1 && swapTutorialPending && !Actor.scriptDone) {
                            checkTutorialStart();
                            swapTutorialPending = false;
                            System.out.println("换人教学开始了!!!!");
                        }
                        resetClip();
                        updateParticles();
                        short index = 0;
                        // The first type-11 effect is painted over the scene and removed once
                        // finished.
                        while (index < eventQueue.size()) {
                            MapEffect effect;
                            if ((effect = (MapEffect) eventQueue.elementAt(index)).type != 11) {
                                index++;
                                continue;
                            }
                            effect.paint(screenGraphics);
                            if (effect.isFinished()) {
                                eventQueue.removeElementAt(index);
                            }
                            break;
                        }
                        itemHintShown = false;
                        itemConfirmShown = false;
                        // All input is dropped while loaded and dialogOpen2 are both set, or while
                        // an Actor wave is active or complete.
                        if (loaded && dialogOpen2 || Actor.waveComplete || Actor.waveActive) {
                            clearInput();
                        } else if (playMode == 0) {
                            // In play mode 0, the back key or a tap in touch area 7 resets the
                            // pause-menu selection fields, and the tap is consumed by moving it to
                            // -3,-3.
                            boolean backPressed = isHeld(131072);
                            boolean backTapped;
                            if (hitTest(touchX, touchY, touchBoxes[7][0], touchBoxes[7][1], touchBoxes[7][2], touchBoxes[7][3])) {
                                touchY = -3;
                                touchX = -3;
                                backTapped = true;
                            } else {
                                backTapped = false;
                            }
                            if (backPressed | backTapped) {
                                clearKeys();
                                menuState = -1;
                                pauseCursor = 0;
                                optionRow = 0;
                                optionCol = 0;
                                showCursor = false;
                                backAction = 0;
                            } else if (isHeld(65536) | hitButton6()) {
                                switch (hudButton) {
                                    case 0:
                                        backAction = 2;
                                        setState(27);
                                        break;
                                    case 1:
                                        setState(29);
                                        break;
                                    case 2:
                                        // Until Drama.progress reaches 25, this button only adds a
                                        // pointer effect.
                                        if (Drama.progress < 25) {
                                            MapEffect.addPointer();
                                            break;
                                        }
                                        setState(28);
                                        backAction = 1;
                                        break;
                                    case 3:
                                        storeScroll = 0;
                                        MenuRenderer.reset();
                                        setState(26);
                                        break;
                                    default:
                                        break;
                                }
                            }
                        } else if (isHeld(131072) | hitButton3()) {
                            setState(9);
                            menuState = -1;
                            pauseCursor = 0;
                            optionRow = 0;
                            optionCol = 0;
                            showCursor = false;
                            backAction = 1;
                        } else if (hitTest(touchX, touchY, touchBoxes[2][0], touchBoxes[2][1], touchBoxes[2][2], touchBoxes[2][3])) {
                            touchY = -3;
                            touchX = -3;
                        }
                        // In play mode 1, sub-mode 5, a full black fill hides the scene until the
                        // first type-8 message has been dismissed.
                        if (playMode == 1 && subMode == 5 && !tutorialShown) {
                            screenGraphics.setColor(0);
                            screenGraphics.fillRect(0, 0, 240, 320);
                        }
                        break;
                    }
                // The pause menu is drawn over the scene. In this and the later menu states,
                // handleMenuInput runs before anything is drawn.
                case 9:
                    handleMenuInput();
                    drawHud(canvasGraphics);
                    updateBg();
                    resetClip();
                    drawStatusBar(screenGraphics);
                    drawPauseMenu(screenGraphics);
                    break;
                case 10:
                    handleMenuInput();
                    drawHud(canvasGraphics);
                    updateBg();
                    resetClip();
                    updateParticles();
                    // The first type-8 effect is shown. Confirm or a full-screen tap raises its
                    // iconIndex, and once that is above 0 the screen returns to returnState and
                    // removes the effect. An effect starting at 0 therefore closes on the first
                    // press.
                    for (short index = 0; index < eventQueue.size(); index++) {
                        MapEffect effect;
                        if ((effect = (MapEffect) eventQueue.elementAt(index)).type == 8) {
                            if (playMode == 1 && subMode == 5 && effect.iconIndex == 0 && !tutorialShown) {
                                screenGraphics.setColor(0);
                                screenGraphics.fillRect(0, 0, 240, 320);
                            }
                            effect.paint(screenGraphics);
                            if (isHeld(1049088) | isFullScreenTapped()) {
                                // Dismissing the intro message sets tutorialShown, which lifts the
                                // black-out.
                                if (playMode == 1 && subMode == 5 && effect.iconIndex == 0 && !tutorialShown) {
                                    tutorialShown = true;
                                }
                                effect.iconIndex++;
                                if (effect.iconIndex > 0) {
                                    Actor.scriptDone = false;
                                    setState((int) returnState);
                                    eventQueue.removeElementAt(index);
                                }
                            }
                            break;
                        }
                    }
                    break;
                case 11:
                    {
                        // Settings: cancel goes back to the main menu, and confirm toggles the
                        // selected row.
                        drawSettings();
                        setParticleCount(10);
                        updateParticlesDown(240, 320);
                        Game self = this;
                        if (!isHeld(131072) && !hitButton1()) {
                            if (!isHeld(1114624) && !hitButton0()) {
                                if (isHeld(65)) {
                                    // While either switch is still sliding (opening below 18 or
                                    // closing above 0), up and down leave the cursor where it is.
                                    if (musicOn && !musicClosing && musicSlide < 18 || musicClosing && musicSlide > 0 || vibrateOn && !vibrateClosing && vibrateSlide < 18 || vibrateClosing && vibrateSlide > 0) {
                                        break;
                                    }
                                    settingCursor = 0;
                                    break;
                                }
                                if (isHeld(4098)) {
                                    if (musicOn && !musicClosing && musicSlide < 18 || musicClosing && musicSlide > 0 || vibrateOn && !vibrateClosing && vibrateSlide < 18 || vibrateClosing && vibrateSlide > 0) {
                                        break;
                                    }
                                    settingCursor = 1;
                                    break;
                                }
                                // A tap on a row selects it first. A tap on the already selected
                                // row toggles it.
                                if (hitTest(touchX, touchY, 78, 180, 90, 18)) {
                                    if (musicOn && !musicClosing && musicSlide < 18 || musicClosing && musicSlide > 0 || vibrateOn && !vibrateClosing && vibrateSlide < 18 || vibrateClosing && vibrateSlide > 0) {
                                        break;
                                    }
                                    if (settingCursor != 0) {
                                        settingCursor = 0;
                                        break;
                                    }
                                    if (!musicOn) {
                                        musicOn = true;
                                        playMusic();
                                        break;
                                    }
                                    musicClosing = true;
                                    break;
                                }
                                // The vibration row folds the same not-sliding test into its
                                // condition.
                                if (hitTest(touchX, touchY, 78, 210, 90, 18) && (!musicOn || musicClosing || musicSlide >= 18) && (!musicClosing || musicSlide <= 0)
                                        && (!vibrateOn || vibrateClosing || vibrateSlide >= 18) && (!vibrateClosing || vibrateSlide <= 0)) {
                                    if (settingCursor != 1) {
                                        settingCursor = 1;
                                        break;
                                    }
                                    if (!vibrateOn) {
                                        vibrateOn = true;
                                        Main.vibrate2();
                                        break;
                                    }
                                    vibrateClosing = true;
                                }
                                break;
                            }
                            // Turning a setting on acts at once; turning it off only starts the
                            // closing slide.
                            switch (settingCursor) {
                                case 0:
                                    if (!musicOn) {
                                        musicOn = true;
                                        playMusic();
                                        break;
                                    }
                                    musicClosing = true;
                                    break;
                                case 1:
                                    if (!vibrateOn) {
                                        vibrateOn = true;
                                        Main.vibrate2();
                                        break;
                                    }
                                    vibrateClosing = true;
                                    break;
                                default:
                                    break;
                            }
                            break;
                        }
                        setState(5);
                        break;
                    }
                case 12:
                    {
                        Game self = this;
                        drawTitleScreen(screenGraphics);
                        drawMenuBackground(screenGraphics);
                        drawFramedPanel(screenGraphics, 40, 65, 161, 215, 1);
                        screenGraphics.setColor(16643342);
                        screenGraphics.fillRoundRect(70, 71, 100, 18, 4, 4);
                        // The source rectangle is the top sixth of aboutTitleImage.
                        drawImageRegion(aboutTitleImage, 0, 0, aboutTitleImage.getWidth(), aboutTitleImage.getHeight() / 6, 0, 120, 73, 17);
                        drawAboutText(screenGraphics, 44, 90, -1, 155, 0, 16777215);
                        drawPageIndicator(iconImages[2], aboutPage + 1, aboutPageCount, 106, 267, 0, 0, screenGraphics, 1);
                        drawSoftKeys(0, 1);
                        self.drawAboutPage(32, 56, aboutPage);
                        setParticleCount(10);
                        updateParticlesDown(240, 320);
                        Game screen = this;
                        if (!isHeld(131072) && !hitButton1()) {
                            // The previous page stops at 0, and the next page stops at
                            // aboutPageCount - 1.
                            if (isHeld(260)) {
                                if (--aboutPage < 0) {
                                    aboutPage = 0;
                                }
                                break;
                            }
                            if (isHeld(1032) && ++aboutPage >= aboutPageCount - 1) {
                                aboutPage = (byte) (aboutPageCount - 1);
                            }
                            break;
                        }
                        setState(5);
                        break;
                    }
                case 18:
                    screenGraphics.setColor(16777215);
                    screenGraphics.fillRect(0, 0, 240, 320);
                    screenGraphics.setColor(0);
                    screenGraphics.drawString("移动LOGO", 120, 160, 17);
                    // Moves on to the splash once animTick exceeds 40.
                    if (animTick > 40) {
                        setState(0);
                    }
                    break;
                case 19:
                    screenGraphics.setColor(0);
                    screenGraphics.fillRect(0, 0, 240, 320);
                    // Step 0 releases menu resources and step 10 loads the menu text table. Step
                    // 12 loads the two map layers and sets mapWidth to 320, and step 25 resets the
                    // title slide. Every step except 0 and 10 also calls loadResources and
                    // loadImages with the step number.
                    if (loadStep == 0) {
                        clearArray((Object[]) null);
                        buttonImages = null;
                        clearMenu();
                    } else if (loadStep == 10) {
                        loadTextTable("/menufont.bin");
                    } else {
                        int step = loadStep;
                        int stepArg = step;
                        int stepValue = step;
                        if (step == 12) {
                            (backgroundTiles = new Image[2])[0] = loadImage("/map_back_1.img");
                            backgroundTiles[1] = loadImage("/map_Front_1.img");
                            mapWidth = 320;
                        } else if (stepValue != 18 && stepValue == 25) {
                            titleLeaving = false;
                            titleOffset = 0;
                        }
                        loadResources(stepArg);
                        loadImages(loadStep);
                    }
                    drawLoadingBar(screenGraphics);
                    // There are 100 steps in all, one per frame, before the title screen.
                    if (++loadStep >= 100) {
                        setState(1);
                    }
                    break;
                case 20:
                    {
                        canvasGraphics.setColor(0);
                        canvasGraphics.fillRect(0, 0, 240, 320);
                        Graphics g = screenGraphics;
                        Game self = this;
                        g.setColor(16777215);
                        g.drawString("是否开启音乐!", 120, 140, 17);
                        g.drawString("是", 5, 295, 20);
                        g.drawString("否", 215, 295, 20);
                        // Either answer loads the four data lists, sets musicOn to match and
                        // starts loading in state 19.
                        if (isHeld(65536)) {
                            Entry.loadList("/TaskList.bin");
                            Prop.loadList("/PropsList.bin");
                            loadMapImageList("/mapimglist.bin");
                            Drama.loadList("/DramaList.bin");
                            setState(19);
                            musicOn = true;
                            break;
                        }
                        if (isHeld(131072)) {
                            Entry.loadList("/TaskList.bin");
                            Prop.loadList("/PropsList.bin");
                            loadMapImageList("/mapimglist.bin");
                            Drama.loadList("/DramaList.bin");
                            musicOn = false;
                            setState(19);
                        }
                        break;
                    }
                case 23:
                    {
                        screenGraphics.setColor(0);
                        screenGraphics.fillRect(0, 0, 240, 320);
                        screenGraphics.setColor(16777215);
                        screenGraphics.drawString(new StringBuffer().append(loadStep).toString(), 0, 0, 0);
                        drawLoadingBar(screenGraphics);
                        // Level loading runs one step per frame, with the step number shown in the
                        // top-left corner.
                        loadLevelStep();
                        break;
                    }
                case 24:
                    drawStory(screenGraphics);
                    break;
                case 25:
                    handleMenuInput();
                    drawHud(canvasGraphics);
                    updateBg();
                    resetClip();
                    drawStatusBar(screenGraphics);
                    // Same as the pause menu, but with the cursor forced off.
                    showCursor = false;
                    drawPauseMenu(screenGraphics);
                    break;
                case 26:
                    handleMenuInput();
                    drawHud(canvasGraphics);
                    resetClip();
                    drawStatusBar(screenGraphics);
                    // The store is drawn without updateBg.
                    drawStore(screenGraphics, true);
                    break;
                case 27:
                    handleMenuInput();
                    drawHud(canvasGraphics);
                    updateBg();
                    resetClip();
                    drawStatusBar(screenGraphics);
                    drawRolePage(screenGraphics);
                    break;
                case 28:
                    {
                        handleMenuInput();
                        drawHud(canvasGraphics);
                        updateBg();
                        resetClip();
                        drawStatusBar(screenGraphics);
                        Graphics g = screenGraphics;
                        Game self = this;
                        drawPanelBackground(g);
                        drawPanelTitle(g, 39, 60);
                        self.drawItemList(g, true, (byte) 1);
                        // 有提示框时先处理提示框，不处理列表输入
                        int noEffect = 1;
                        short index = 0;
                        // The first type-7 effect is painted and closes on mask 1245696. While
                        // such an effect is present, noEffect is 0 and the list ignores input.
                        while (index < eventQueue.size()) {
                            MapEffect effect;
                            if ((effect = (MapEffect) eventQueue.elementAt(index)).type != 7) {
                                index++;
                                continue;
                            }
                            effect.paint(screenGraphics);
                            if (isHeld(1245696)) {
                                eventQueue.removeElementAt(index);
                            }
                            noEffect = 0;
                            break;
                        }
                        // When flag 1 is set, the tutorial overlay is drawn and stepped on top of
                        // the list.
                        if (isFlagSet(1)) {
                            drawTutorial(screenGraphics);
                            updateTutorial();
                        }
                        if (noEffect != 0) {
                            handleItemListInput((byte) 1);
                        }
                        break;
                    }
                case 29:
                    {
                        handleMenuInput();
                        drawHud(canvasGraphics);
                        updateBg();
                        resetClip();
                        drawStatusBar(screenGraphics);
                        Graphics g = screenGraphics;
                        Game self = this;
                        drawPanelBackground(g);
                        drawPanelTitle(g, 39, 60);
                        self.drawLottery(32, 61);
                        drawImageRegion(lotteryTitleImage, 0, lotteryTitleImage.getHeight() / 2, lotteryTitleImage.getWidth(), lotteryTitleImage.getHeight() / 2, 0, 65, 205, 20);
                        drawNumber(iconImages[2], 266, 95, 207, 1, 0, g);
                        // The prop shown in the result dialog is chosen by prizeCursor.
                        Prop prop = Prop.get(prizeIds[prizeCursor]);
                        switch (lotteryState) {
                            case 1:
                                if (self.canDraw) {
                                    drawDialogBox(g, 12, 96, 215, 105);
                                    prop.drawIcon(g, 110, 127);
                                    // Name and description are centred within 240 pixels: an
                                    // 80-pixel name starts at x 80. The description is shifted a
                                    // further 10 pixels to the right.
                                    Hero.drawText(g, 16777215, prop.getName(), (240 - Hero.textWidth(prop.getName())) / 2, 102, 200, 0);
                                    Hero.drawText(g, 16777215, prop.getDescription(), (240 - Hero.textWidth(prop.getDescription())) / 2 + 10, 142, 200, 0);
                                }
                                break;
                            default:
                                break;
                        }
                        // The gold warning is drawn on top and closed by the next cancel or
                        // confirm.
                        if (notEnoughGold) {
                            drawDialogBox(g, 12, 96, 215, 105);
                            drawWrappedText(texts[113], g, 120, 152, 240, 2, 16711680);
                        }
                        int noEffect = 1;
                        short index = 0;
                        while (index < eventQueue.size()) {
                            MapEffect effect;
                            if ((effect = (MapEffect) eventQueue.elementAt(index)).type != 7) {
                                index++;
                                continue;
                            }
                            effect.paint(screenGraphics);
                            if (isHeld(1245696)) {
                                eventQueue.removeElementAt(index);
                            }
                            noEffect = 0;
                            break;
                        }
                        if (noEffect != 0) {
                            Game screen = this;
                            // Cancel is ignored while spinning. Otherwise it first closes the gold
                            // warning. From the ready state with canDraw it leaves to play (state
                            // 8), and in any other case it returns to the ready state.
                            if (isHeld(131072) | hitCancelArea()) {
                                if (lotteryState != -1) {
                                    if (notEnoughGold) {
                                        notEnoughGold = false;
                                        break;
                                    }
                                    if (lotteryState == 0 && screen.canDraw) {
                                        setState(8);
                                        break;
                                    }
                                    prizeCursor = 0;
                                    lotteryState = 0;
                                }
                                break;
                            }
                            // | binds tighter than &&, so this reads: neither 260 nor 1032 is
                            // held, and either the confirm key or a confirm tap is present.
                            if (!isHeld(260) && !isHeld(1032) && isHeld(1114624) | hitConfirmArea()) {
                                switch (lotteryState) {
                                    case 0:
                                        {
                                            if (notEnoughGold) {
                                                notEnoughGold = false;
                                                break;
                                            }
                                            Hero hero;
                                            int gold;
                                            // 抽奖需要266金币
                                            if ((gold = (hero = players[0]).getGold()) < 266) {
                                                notEnoughGold = true;
                                                break;
                                            }
                                            if (screen.canDraw) {
                                                Game lottery = screen;
                                                screen.canDraw = false;
                                                // The spin length is a random prizeTable entry, and
                                                // 0 becomes 1 so that a spin always moves at least
                                                // one step.
                                                if ((prizeSteps = lottery.prizeTable[randomRange(0, prizeCount - 1)]) == 0) {
                                                    prizeSteps = 1;
                                                }
                                                lottery.spinning = true;
                                                spinTick = 0;
                                                spinPos = 0;
                                                spinSpeed = 1;
                                                spinDelay = 14;
                                                spinStep = 1;
                                                spinCount = 0;
                                                // -1 locks cancel and confirm until lotteryState is
                                                // changed again.
                                                lotteryState = -1;
                                            }
                                            break;
                                        }
                                    case 1:
                                        prizeCursor = 0;
                                        lotteryState = 0;
                                        break;
                                    default:
                                        break;
                                }
                            }
                        }
                        break;
                    }
                case 30:
                    handleMenuInput();
                    drawHud(canvasGraphics);
                    updateBg();
                    resetClip();
                    drawStatusBar(screenGraphics);
                    drawSkillPage(screenGraphics, true);
                    break;
                case 31:
                    {
                        handleMenuInput();
                        drawHud(canvasGraphics);
                        updateBg();
                        resetClip();
                        drawStatusBar(screenGraphics);
                        // drawEquipPage returns the highest page index, which limits itemPage.
                        int maxPage = drawEquipPage(screenGraphics, true, (byte) 0);
                        int noEffect = 1;
                        short index = 0;
                        while (index < eventQueue.size()) {
                            MapEffect effect;
                            if ((effect = (MapEffect) eventQueue.elementAt(index)).type != 7) {
                                index++;
                                continue;
                            }
                            effect.paint(screenGraphics);
                            if (isHeld(1245696)) {
                                eventQueue.removeElementAt(index);
                            }
                            noEffect = 0;
                            break;
                        }
                        if (noEffect != 0) {
                            int pageCount = maxPage;
                            Game self = this;
                            switch (itemMenuMode) {
                                case 0:
                                    // Tab mode: left and right change the tab within 0..2 and
                                    // reset the page. Confirm enters the grid at row 0, column 0,
                                    // page 0. Cancel leaves according to backAction.
                                    if (isHeld(260) | hitTab(0, tabBoxes)) {
                                        // A tab is reselected only when it actually changed;
                                        // pressing past either end just clamps.
                                        if (--tabIndex < 0) {
                                            tabIndex = 0;
                                            break;
                                        }
                                        itemPage = 0;
                                        selectTab(tabIndex);
                                        break;
                                    }
                                    if (isHeld(1032) | hitTab(tabHitIndex, tabBoxes)) {
                                        if (++tabIndex > 2) {
                                            tabIndex = 2;
                                            break;
                                        }
                                        itemPage = 0;
                                        selectTab(tabIndex);
                                        break;
                                    }
                                    if (isHeld(1118722) | hitConfirmArea()) {
                                        itemMenuMode = 1;
                                        itemCol = 0;
                                        itemRow = 0;
                                        itemPage = 0;
                                        break;
                                    }
                                    if (isHeld(131137) | hitCancelArea()) {
                                        switch (backAction) {
                                            case 0:
                                                setState(25);
                                                break;
                                            case 1:
                                                showCursor = false;
                                                setState(9);
                                                break;
                                            default:
                                                break;
                                        }
                                    }
                                    break;
                                // Grid mode: rows 0..5 by columns 0..2. Left from column 0 stays
                                // in column 0 and turns back a page, returning to tab mode from
                                // page 0. Right from column 2 turns forward, up to pageCount.
                                case 1:
                                    if (isHeld(260)) {
                                        if (--itemRow < 0) {
                                            itemRow = 0;
                                        }
                                        break;
                                    }
                                    if (isHeld(1032)) {
                                        if (++itemRow > 5) {
                                            itemRow = 5;
                                        }
                                        break;
                                    }
                                    if (isHeld(65)) {
                                        if (--itemCol < 0) {
                                            itemCol = 0;
                                            if (--itemPage < 0) {
                                                itemPage = 0;
                                                itemMenuMode = 0;
                                            }
                                        }
                                        break;
                                    }
                                    if (isHeld(4098)) {
                                        if (++itemCol > 2) {
                                            itemCol = 2;
                                            if (++itemPage > pageCount) {
                                                itemPage = (byte) pageCount;
                                            }
                                        }
                                        break;
                                    }
                                    // Confirm opens the action menu only when the selected cell
                                    // holds an item.
                                    if (isHeld(1114624) | hitConfirmArea()) {
                                        if (getSelectedItem() < items.size()) {
                                            itemAction = 0;
                                            itemMenuMode = 2;
                                        }
                                        break;
                                    }
                                    if (isHeld(131072) | hitCancelArea()) {
                                        itemCol = 0;
                                        itemRow = 0;
                                        itemPage = 0;
                                        itemMenuMode = 0;
                                    }
                                    break;
                                case 2:
                                    // Action mode: an open confirm dialog takes input first.
                                    // Otherwise handleItemAction runs, and cancel closes the hint
                                    // before it returns to the grid.
                                    if (itemConfirmShown) {
                                        self.handleItemConfirm((byte) 0);
                                        break;
                                    }
                                    self.handleItemAction();
                                    if (isHeld(131072)) {
                                        if (itemHintShown) {
                                            itemHintShown = false;
                                            break;
                                        }
                                        itemMenuMode = 1;
                                    }
                                    break;
                                case 3:
                                    // Upgrade mode: the cursor wraps both ways over
                                    // 0..dataBuffer.length - 4. Confirm or cancel then returns to
                                    // the grid.
                                    if (isHeld(260)) {
                                        if (--upgradeCursor < 0) {
                                            upgradeCursor = (byte) (dataBuffer.length - 1 - 3);
                                        }
                                        break;
                                    }
                                    if (isHeld(1032)) {
                                        if (++upgradeCursor > dataBuffer.length - 1 - 3) {
                                            upgradeCursor = 0;
                                        }
                                        break;
                                    }
                                    if (isHeld(1114624) | hitConfirmArea()) {
                                        ItemSlot slot = getItem(getSelectedItem());
                                        // The target level is one above the item's current level,
                                        // so an item at level 2 is upgraded with 3.
                                        upgradeItem(upgradeCursor, (byte) 1, (short) (slot.getData().level + 1));
                                    } else if (!(isHeld(131072) | hitCancelArea())) {
                                        break;
                                    }
                                    itemMenuMode = 1;
                                    break;
                                default:
                                    break;
                            }
                        }
                        break;
                    }
                case 32:
                    {
                        handleMenuInput();
                        drawHud(canvasGraphics);
                        updateBg();
                        resetClip();
                        drawStatusBar(screenGraphics);
                        // Same item list as state 28, but without the tutorial overlay.
                        drawItemList(screenGraphics, true, (byte) 1);
                        int noEffect = 1;
                        short index = 0;
                        while (index < eventQueue.size()) {
                            MapEffect effect;
                            if ((effect = (MapEffect) eventQueue.elementAt(index)).type != 7) {
                                index++;
                                continue;
                            }
                            effect.paint(screenGraphics);
                            if (isHeld(1245696)) {
                                eventQueue.removeElementAt(index);
                            }
                            noEffect = 0;
                            break;
                        }
                        if (noEffect != 0) {
                            handleItemListInput((byte) 1);
                        }
                        break;
                    }
                case 37:
                    {
                        screenGraphics.setColor(16777215);
                        Graphics g = screenGraphics;
                        Game self = this;
                        drawPanelBackground(g);
                        self.drawSaveSlots(screenGraphics);
                        // The delete hint blinks 10 frames on and 10 off, like the title prompt.
                        if (++animTick > 200) {
                            animTick = 0;
                        }
                        if (Math.abs(animTick) % 20 < 10) {
                            screenGraphics.setColor(16711680);
                            screenGraphics.drawString("按0键删除记录", 120, 266, 17);
                        }
                        if (self.deleteConfirm) {
                            drawDialogBox(g, 0, 135, 240, 50);
                            drawWrappedText(texts[131], g, 120, 152, 240, 2, 16711680);
                        }
                        Game screen = this;
                        if (!isHeld(1114624) && !hitButton0()) {
                            if (!isHeld(131072) && !hitButton1()) {
                                // Down past slot 2 sets saveSlot to 3 and switches to row 1. Up
                                // from row 1 returns to row 0 and lowers saveSlot by one.
                                if (isHeld(65)) {
                                    if (saveRow == 1) {
                                        saveSlot--;
                                        saveRow = 0;
                                        break;
                                    }
                                    if (--saveSlot < 0) {
                                        saveSlot = 0;
                                    }
                                    break;
                                }
                                if (isHeld(4098)) {
                                    if (saveRow == 1) {
                                        saveRow = 1;
                                        break;
                                    }
                                    if (++saveSlot > 2) {
                                        saveSlot = 3;
                                        if (++saveRow == 1) {
                                            saveRow = 1;
                                        }
                                    }
                                    break;
                                }
                                // The delete key or tap is ignored on slot 0. On a slot with a
                                // save it asks for deletion; on an empty slot it toggles
                                // confirmOpen.
                                if (!isHeld(16) && !hitTest(touchX, touchY, 87, 287, 65, 19) || saveSlot == 0) {
                                    break;
                                }
                                if (hasSave(saveSlot)) {
                                    screen.deleteConfirm = true;
                                    break;
                                }
                                if (!screen.confirmOpen) {
                                    screen.confirmOpen = true;
                                    break;
                                }
                                screen.confirmOpen = false;
                                break;
                            }
                            // Cancel closes the delete question first, then an open confirm, and
                            // goes to state 47 only when neither is open.
                            if (screen.deleteConfirm) {
                                screen.deleteConfirm = false;
                                break;
                            }
                            if (!screen.confirmOpen) {
                                setState(47);
                                break;
                            }
                            screen.confirmOpen = false;
                            break;
                        }
                        // Confirm answers the delete question first. Otherwise it loads an
                        // existing save, or toggles confirmOpen on an empty slot.
                        if (screen.deleteConfirm) {
                            // 删除存档：清空该槽位数据并删除对应记录
                            screen.deleteConfirm = false;
                            int slot = saveSlot;
                            slotMapIds[slot] = -1;
                            slotValues[slot] = 0;
                            slotLevels[slot] = 0;
                            slotChapters[slot] = 0;
                            slotHours[slot] = 0;
                            slotMinutes[slot] = 0;
                            int slotIndex = saveSlot;
                            Storage.open(1);
                            int recordId;
                            // Record ids are slot numbers plus 2, so slot 1 is record 3.
                            Storage.deleteRecord(recordId = slotIndex + 2);
                            break;
                        }
                        if (hasSave(saveSlot)) {
                            loadSave(saveSlot);
                            // Drama.progress is set to -1 after loading and before
                            // startLoadedGame.
                            Drama.progress = -1;
                            startLoadedGame();
                            break;
                        }
                        if (!screen.confirmOpen) {
                            screen.confirmOpen = true;
                            break;
                        }
                        screen.confirmOpen = false;
                        break;
                    }
                case 38:
                    handleMenuInput();
                    drawHud(canvasGraphics);
                    updateBg();
                    resetClip();
                    drawStatusBar(screenGraphics);
                    drawMapPage(screenGraphics, true);
                    break;
                case 39:
                    handleMenuInput();
                    drawHud(canvasGraphics);
                    updateBg();
                    resetClip();
                    drawStatusBar(screenGraphics);
                    // The task page's result is passed to handleTaskInput, and the clip is reset
                    // both before and after.
                    handleTaskInput(drawTaskPage(screenGraphics, true));
                    resetClip();
                    break;
                case 40:
                    handleMenuInput();
                    drawHud(canvasGraphics);
                    updateBg();
                    resetClip();
                    drawStatusBar(screenGraphics);
                    drawSystemPage(screenGraphics);
                    break;
                case 41:
                case 42:
                    // States 41 and 42 share one screen and force the cursor on.
                    showCursor = true;
                    handleMenuInput();
                    drawHud(canvasGraphics);
                    updateBg();
                    resetClip();
                    drawStatusBar(screenGraphics);
                    drawMessagePage(screenGraphics);
                    break;
                case 43:
                    handleMenuInput();
                    drawHud(canvasGraphics);
                    updateBg();
                    resetClip();
                    drawStatusBar(screenGraphics);
                    drawGameOver(screenGraphics);
                    // Play mode 0 uses the game-over handler; every other mode uses the battle
                    // handler.
                    if (playMode == 0) {
                        handleGameOverInput();
                        break;
                    }
                    handleBattleOverInput();
                    break;
                case 44:
                    handleMenuInput();
                    drawHud(canvasGraphics);
                    updateBg();
                    drawStatusBar(screenGraphics);
                    drawStore(screenGraphics, true);
                    // The store dialog is drawn on the paint Graphics over the store.
                    drawStoreDialog(canvasGraphics);
                    break;
                case 45:
                    {
                        handleMenuInput();
                        drawHud(canvasGraphics);
                        updateBg();
                        drawStatusBar(screenGraphics);
                        Graphics graphics = canvasGraphics;
                        Game self = this;
                        drawRolePage(graphics);
                        // Back returns straight to play.
                        if (isHeld(131072)) {
                            setState(8);
                        }
                        break;
                    }
                case 46:
                    {
                        Graphics graphics = canvasGraphics;
                        Game self = this;
                        // Actors are updated here in place of updateWorld, and the current page is
                        // painted full-screen after the clip is reset.
                        Actor.updateAll();
                        self.drawHud(graphics);
                        self.updateBg();
                        if (page != null) {
                            screenGraphics.setClip(0, 0, 240, 320);
                            page.paint(screenGraphics, true);
                        }
                        // Mask 1049092 closes the page: images and sprites are released and the
                        // page is disposed before page is set to null. Scene 0 is then released
                        // and all map effects cleared.
                        if (isHeld(1049092)) {
                            clearInput();
                            if (page != null) {
                                page.releaseImages();
                                page.releaseSprites();
                                page.dispose();
                                page = null;
                                releaseScene(0);
                                MapEffect.clearAll();
                            }
                        }
                        break;
                    }
                case 47:
                    updateEnding();
                    drawEnding();
                    break;
                case 48:
                    {
                        handleMenuInput();
                        drawHud(canvasGraphics);
                        updateBg();
                        resetClip();
                        drawStatusBar(screenGraphics);
                        Game self = this;
                        drawHelpPanel(screenGraphics, 32, 56, 176, 208);
                        self.handleHelpInput();
                        break;
                    }
                case 49:
                    screenGraphics.setColor(0);
                    screenGraphics.fillRect(0, 0, 240, 320);
                    // Story text is clipped to the band y 60..260 and drawn from y 260 +
                    // scrollOffset.
                    screenGraphics.setClip(0, 60, 240, 200);
                    drawScrollText(260 + scrollOffset);
                    resetClip();
                    if (isHeld(1049088)) {
                        finishStory();
                    }
                    break;
                case 50:
                    screenGraphics.setColor(0);
                    screenGraphics.fillRect(0, 0, 240, 320);
                    screenGraphics.setClip(0, 60, 240, 200);
                    drawScrollText(260 + scrollOffset);
                    resetClip();
                    if (isHeld(1049088)) {
                        // On the first run with Entry.entries[0] at status 2, the story leads to
                        // Entry.entries[1]. Otherwise the index is mapBase + mapOffset +
                        // mapIndexOffset(mapGroup), so 4 + 1 with an offset of 3 gives entry 8.
                        if (firstRun && Entry.entries[0].status == 2) {
                            Entry entry = Entry.entries[1];
                            Entry selected = entry;
                            page = entry;
                            Entry.enter(entry);
                            Entry.setCurrent(page);
                            // Actor.scrollY restarts at 0 for the entry being entered.
                            Actor.scrollY = 0;
                            firstRun = false;
                            break;
                        }
                        Entry entry = Entry.entries[mapBase + mapOffset + mapIndexOffset(mapGroup)];
                        Entry selected = entry;
                        page = entry;
                        Entry.enter(entry);
                        Entry.setCurrent(page);
                        Actor.scrollY = 0;
                    }
                    break;
                case 134:
                    // Reached from the main menu's exit confirmation when Config.enabled is set.
                    // Cancel exits, while the other soft key is forwarded as -6 and marks the
                    // dialog done.
                    activeDialog.paintChargePrompt(screenGraphics);
                    if (isHeld(131072)) {
                        exitGame();
                        break;
                    }
                    if (isHeld(65536)) {
                        activeDialog.onSoftKeyReleased(-6);
                        activeDialog.markDone(true);
                    }
                    break;
                case 136:
                    activeDialog.paintMusicPrompt(screenGraphics);
                    // Answers count only at GameScreen step 1. They load the data lists as state
                    // 20 does and pass the soft key on to activeDialog.
                    if (GameScreen.getStep() == 1) {
                        if (isHeld(65536)) {
                            musicOn = true;
                            Entry.loadList("/TaskList.bin");
                            Prop.loadList("/PropsList.bin");
                            loadMapImageList("/mapimglist.bin");
                            Drama.loadList("/DramaList.bin");
                            activeDialog.handleSoftKey(-6);
                            break;
                        }
                        if (isHeld(131072)) {
                            Entry.loadList("/TaskList.bin");
                            Prop.loadList("/PropsList.bin");
                            loadMapImageList("/mapimglist.bin");
                            Drama.loadList("/DramaList.bin");
                            musicOn = false;
                            activeDialog.handleSoftKey(-7);
                        }
                    }
                    break;
                default:
                    break;
            }
            // Advances once per unpaused frame, after the screen has run.
            animTick++;
        } catch (Exception ex) {
            Exception error = ex;
            // The exception is printed and swallowed, so painting carries on next frame.
            ex.printStackTrace();
        }
        // The soft-key masks are replayed as key releases. The return means -6 wins when both are
        // held, so at most one is sent per frame.
        if (isHeld(65536)) {
            keyReleased(-6);
            return;
        }
        if (isHeld(131072)) {
            keyReleased(-7);
        }
    }
}
