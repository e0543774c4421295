/*
 * Runs the game canvas and keeps almost all play state in static fields: the current stage, the
 * actor chain, the message queue, the HUD images, the item slots and the menu position.
 * fireTrigger resolves a trigger reference. It either queues a message and switches to state 10,
 * or it moves to another stage and runs a script. paintPlay reads keys and draws the HUD panel,
 * allies, item slots, combo counter and screen shake, then updates the ally flags. For chapters
 * other than 0, loadHudImages and loadHudSprites must run before paintPlay, and releaseResources
 * drops what they loaded. The number helpers share numberEndX, so a caller can place more drawing
 * right after the last digit.
 */
import com.nokia.mid.ui.FullCanvas;
import java.util.Vector;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Game extends FullCanvas implements Runnable {
    static final int[] valueTable;
    static Stage currentStage;
    static Vector messages;
    /**
     * Slots reached by following actorLinks from actorHead; fireTrigger walks this chain to find
     * an actor by type.
     */
    static Actor[] actors;
    // next index in the actor chain, negative ends it
    static short[] actorLinks;
    /**
     * First index of the actor chain; a negative head means the chain is empty, because walks stop
     * on any index below 0.
     */
    static int actorHead;
    static byte[][][] tileTables;
    static int frameCount;
    static Actor focusActor;
    static int viewX;
    static int viewY;
    /**
     * Screen rectangle that ally bounds are tested against with Geometry.intersects in paintPlay.
     */
    static short[] screenRect;
    static short selection;
    static int chapter;
    static int scene;
    static short[] sceneData;
    static boolean ready;
    static Image hpImage;
    static byte hpWidth;
    static byte hpHeight;
    static Image mpImage;
    static byte mpWidth;
    static byte mpHeight;
    static Image hpMpLabelImage;
    static byte hpMpLabelWidth;
    static byte hpMpLabelHeight;
    static short barWidth;
    static short barHeight;
    static Image numberImage3;
    static Image numberImage2;
    static Image shadowImage;
    static byte shadowWidth;
    static byte shadowHeight;
    private static short[][] skillIconPos;
    private static short[][] facePos;
    private static short[][] valuePos;
    private static short[] values;
    static Image missImage;
    private static Image monsterHpImage;
    private static byte monsterHpWidth;
    private static byte monsterHpHeight;
    private static Image monsterHpBackImage;
    private static Image bossHpImage;
    private static byte bossHpWidth;
    private static byte bossHpHeight;
    static Image[] taskOverImages;
    private static AnimationPlayer comboSprite;
    static Image[] messageBoxImages;
    static boolean painting;
    private static int menuIndex;
    /**
     * Counts play frames in a byte; on overflow it becomes negative and paintPlay sets it back to
     * 0.
     */
    private static byte frameTick;
    private int tutorialTimer;
    private static boolean alliesActive;
    /**
     * Combo display phase: 0 plays the intro animation, 1 waits for the level animation to finish,
     * and 2 holds the stepped-back action.
     */
    private static byte comboState;
    /**
     * Set by startShake and cleared by paintPlay once shakeCount reaches shakeTimes.
     */
    private static boolean shaking;
    private static byte shakeCount;
    private static byte shakeTimes;
    private static byte shakeTick;
    /**
     * The x left by the last drawNumber or drawNumberRegion call. drawFraction reads it to place
     * the slash and the second number.
     */
    private static int numberEndX;
    static int state;
    static Graphics gfx;
    private static boolean noticeVisible;
    private static byte noticeTimer;
    private static Actor effectActorA;
    private static Actor effectActorB;
    private static byte dialogMode;
    private static AnimationPlayer[] spritesA;
    private static AnimationPlayer[] spritesB;
    private static byte listIndex;
    private static byte listTop;
    private static byte listScroll;
    private static byte tabIndex;
    private static short[][] slotPos;
    /**
     * Its length sets how many item slots paintPlay walks; slotData holds two shorts for each of
     * these slots.
     */
    static final byte[] SLOT_IDS;
    // two entries per slot: kind, then id + 1 (0 means empty)
    static short[] slotData;
    static AnimationPlayer cursorSprite;
    private static short exitTimer;
    private static byte pageIndex;
    static HeroPanel[] heroPanels;
    private static int menuTick;
    private static Image slashImage;
    private static Image levelImage;
    static Image[] numberImages;
    private static Image skillFrames;
    private static Image itemIcons;
    /**
     * Decimal strings; fireTrigger parses one to get an index into Progress.triggers.
     */
    private static String[] triggerRefs;
    static boolean hideAllyOne;
    static boolean hideAllyTwo;
    static boolean hideHero;
    static boolean hideHud;
    static char[][][] textTable;
    private int[][] menuItems;
    private static Image[] pageImages;
    private static Image[] tabImages;

    /**
     * Clears keys and puts the menu back on the first page and tab, with the list at the top and
     * no dialog open, then enters state 25. pageIndex is zeroed before loadPage so that the first
     * page is the one loaded.
     */
    private static void resetMenu() {
        clearKeys();
        pageIndex = 0;
        tabIndex = 0;
        loadPage(pageIndex);
        listIndex = 0;
        listTop = 0;
        listScroll = 0;
        dialogMode = 0;
        setState(25);
    }

    /**
     * Looks up the trigger named by triggerRefs[refIndex] and marks Progress.triggered. A parse
     * failure throws NumberFormatException before the flag is set.
     */
    static void fireTrigger(int refIndex) {
        int id = Integer.parseInt(triggerRefs[refIndex]);
        Progress.triggered = true;
        Trigger trigger;
        // Kind 0 queues a message and kind 1 changes stage or scene. Any other kind only leaves
        // the triggered flag set.
        switch ((trigger = Progress.triggers[id]).kind) {
            case 0:
                {
                    int x = -1;
                    short y = -1;
                    int actorType = Trigger.findActorType(trigger.target);
                    boolean flipped = false;
                    // If no actor type matches the target, x and y stay at -1 and the message is
                    // built with those values.
                    if (actorType != -1) {
                        short next;
                        // The loop never breaks, so the last actor of that type in the chain
                        // supplies the position.
                        for (int index = actorHead; index >= 0; index = next) {
                            next = actorLinks[index];
                            Actor actor;
                            if ((actor = actors[index]).type == actorType) {
                                actor.getBounds(0, Actor.bounds);
                                // The actor x is shifted right by 8 to drop fractional bits; for
                                // example, 0x1A00 gives 26.
                                x = actor.x >> 8;
                                y = Actor.bounds[1];
                                flipped = actor.flipped;
                            }
                        }
                    }
                    String text = trigger.text;
                    byte index = trigger.index;
                    byte group = trigger.group;
                    boolean messageFlipped = flipped;
                    short messageY = y;
                    int messageX = x;
                    byte groupCopy = group;
                    Message message = new Message(text, index, messageX, messageY, messageFlipped);
                    messages.addElement(message);
                    // In state 10 paintPlay does not draw the popup, so the queued message is
                    // shown instead.
                    setState(10);
                    return;
                }
            case 1:
                {
                    // Stays 1 for a normal stage entry; each special case below sets it to 0 and
                    // restarts the scene instead.
                    int advance = 1;
                    special: {
                        // In scene 5 on the first stage, both allies are switched off and the
                        // stage is marked with status 2 and released before the scene restarts.
                        if (scene == 5 && currentStage == Stage.stages[0]) {
                            Progress.allyTwoEnabled = false;
                            Progress.allyOneEnabled = false;
                            advance = 0;
                            currentStage.status = 2;
                            currentStage.applyStatus();
                            currentStage.release();
                        } else if (currentStage == Stage.stages[1]) {
                            Progress.allyTwoEnabled = true;
                            Progress.allyOneEnabled = true;
                            advance = 0;
                            currentStage.status = 2;
                            currentStage.applyStatus();
                            currentStage.release();
                        } else {
                            // Anywhere else, the special path applies only to trigger group 0,
                            // one-based index 1, once the mission is cleared; other triggers break
                            // out to the normal entry.
                            if (trigger.group != 0 || trigger.index - 1 != 0 || !Actor.missionCleared) {
                                break special;
                            }
                            advance = 0;
                            currentStage.status = 2;
                            currentStage.applyStatus();
                            if (Progress.hasFlag((byte) 1)) {
                                Progress.setFlag((byte) 10);
                                System.out.println("11111");
                            }
                        }
                        // Every special branch ends here: reset the stages, reset scene 0, run
                        // script 0 of group 0 and enter state 7.
                        Stage.reset();
                        resetScene(0);
                        runScript(0, 0);
                        setState(7);
                    }
                    if (advance != 0) {
                        // The entry count rises on the stage being left, before currentStage is
                        // replaced.
                        currentStage.entries++;
                        // A destination of -1 keeps the current stage.
                        if (trigger.destination() != -1) {
                            Stage.enter(currentStage = Stage.get(trigger.destination()));
                        }
                        if (Stage.autoClear) {
                            currentStage.status = 2;
                            currentStage.applyStatus();
                            System.out.println("yyyyyyyyyyyy");
                        }
                        // Trigger indices are one-based, so index 1 runs script entry 0 of the
                        // trigger's group.
                        runScript(trigger.group, trigger.index - 1);
                    }
                    break;
                }
            default:
                break;
        }
    }

    /**
     * Drops HUD, menu and sprite references so they can be collected. Sprite arrays are freed
     * before their fields are nulled. The effect actors are checked for null because
     * loadHudSprites skips creating them in chapter 0.
     */
    private void releaseResources() {
        unloadCommon(true);
        hpImage = null;
        mpImage = null;
        hpMpLabelImage = null;
        numberImage3 = null;
        numberImage2 = null;
        shadowImage = null;
        missImage = null;
        monsterHpImage = null;
        monsterHpBackImage = null;
        bossHpImage = null;
        freeImages(taskOverImages);
        taskOverImages = null;
        freeSprites(spritesA);
        spritesA = null;
        freeSprites(spritesB);
        spritesB = null;
        cursorSprite = null;
        if (effectActorA != null) {
            freeSprites(effectActorA.sprites);
        }
        effectActorA = null;
        if (effectActorB != null) {
            freeSprites(effectActorB.sprites);
        }
        effectActorB = null;
        textTable = null;
        freeImages(pageImages);
        freeImages(tabImages);
        pageImages = null;
        tabImages = null;
    }

    /**
     * Chapter 0 uses no play HUD, so nothing is loaded. HP and MP images hold three frames stacked
     * vertically, hence the division by 3; the label image holds two, hence the shift by 1. Sizes
     * are kept in bytes, so a dimension above 127 would wrap negative.
     */
    private static void loadHudImages() {
        if (chapter == 0) {
            return;
        }
        hpWidth = (byte) (hpImage = loadImage("/Play_HP.img")).getWidth();
        hpHeight = (byte) (hpImage.getHeight() / 3);
        mpWidth = (byte) (mpImage = loadImage("/Play_MP.img")).getWidth();
        mpHeight = (byte) (mpImage.getHeight() / 3);
        hpMpLabelWidth = (byte) (hpMpLabelImage = loadImage("/Play_HPMPSTR.img")).getWidth();
        hpMpLabelHeight = (byte) (hpMpLabelImage.getHeight() >> 1);
        barWidth = 124;
        barHeight = 8;
        numberImage3 = loadImage("/Num_3.img");
        numberImage2 = loadImage("/Num_2.img");
        shadowWidth = (byte) (shadowImage = loadImage("/Shadow.img")).getWidth();
        shadowHeight = (byte) shadowImage.getHeight();
        missImage = loadImage("/Miss.img");
        monsterHpWidth = (byte) (monsterHpImage = loadImage("/Monset_Hp.img")).getWidth();
        monsterHpHeight = (byte) monsterHpImage.getHeight();
        monsterHpBackImage = loadImage("/Monset_Hp_Back.img");
        bossHpWidth = (byte) (bossHpImage = loadImage("/boss_HP.img")).getWidth();
        bossHpHeight = (byte) bossHpImage.getHeight();
        taskOverImages = new Image[3];
        for (byte i = 0; i < taskOverImages.length; i++) {
            // Task-over images are numbered 1 to 3 while the message boxes below are numbered 0 to
            // 2, so the loop adds 1 here only.
            taskOverImages[i] = loadImage(new StringBuffer("/TaskOver_").append(i + 1).append(".img").toString());
        }
        messageBoxImages = new Image[3];
        for (byte i = 0; i < messageBoxImages.length; i++) {
            messageBoxImages[i] = loadImage(new StringBuffer("/Msg_B_").append(i).append(".img").toString());
        }
    }

    /**
     * Keys are cleared even in chapter 0, before the early return. levelImage is loaded only when
     * it is null, so repeat calls reuse it.
     */
    private static void loadHudSprites() {
        clearKeys();
        if (chapter == 0) {
            return;
        }
        if (levelImage == null) {
            levelImage = loadImage("/Lv.img");
        }
        comboSprite = new AnimationPlayer(17, 8, false);
        effectActorA = Actor.create(18, 0, 0, 0, false);
        effectActorB = Actor.create(19, 0, 0, 0, false);
    }

    private void paintPlay() {
        if (hideHud) {
            return;
        }
        // Chapter 0 is the menu screen. A popup takes priority; otherwise state 8 handles menu
        // input, and then the first message of type 10 is painted.
        if (chapter == 0) {
            if (hasPopup(1)) {
                paintPopup(gfx);
            } else if (state == 8) {
                // up and down keys move through the menu, the select keys confirm
                if (!isPressed(260) && !isPressed(65)) {
                    if (!isPressed(1032) && !isPressed(4098)) {
                        if (isPressed(1114624)) {
                            switch (menuIndex) {
                                case 0:
                                    dialogMode = 2;
                                    setState(27);
                                    break;
                                case 1:
                                    setState(29);
                                    break;
                                case 2:
                                    // Option 2 needs at least 25 points; with fewer it only shows
                                    // a warning and the state does not change.
                                    if (Progress.points < 25) {
                                        Message.showWarning();
                                        break;
                                    }
                                    setState(28);
                                    dialogMode = 1;
                                    break;
                                // Options 3 to 6 all do the same thing: reset exitTimer, end the
                                // session and enter state 26.
                                case 3:
                                    exitTimer = 0;
                                    Session.end();
                                    setState(26);
                                    break;
                                case 4:
                                    exitTimer = 0;
                                    Session.end();
                                    setState(26);
                                    break;
                                case 5:
                                    exitTimer = 0;
                                    Session.end();
                                    setState(26);
                                    break;
                                case 6:
                                    exitTimer = 0;
                                    Session.end();
                                    setState(26);
                                    break;
                                default:
                                    break;
                            }
                        }
                    } else if (++menuIndex > menuItems.length - 1) {
                        menuIndex = 0;
                    }
                } else if (--menuIndex < 0) {
                    menuIndex = menuItems.length - 1;
                }
                menuTick++;
            }
            short index = 0;
            // Messages of other types are skipped. Only the first type-10 message is painted each
            // frame, and once it is finished it is removed and the method returns.
            while (index < messages.size()) {
                Message message;
                if ((message = (Message) messages.elementAt(index)).type != 10) {
                    index++;
                    continue;
                }
                message.paint(gfx);
                if (message.isFinished()) {
                    messages.removeElementAt(index);
                    return;
                }
                break;
            }
            return;
        }
        // Play chapters recompute the view before drawing. painting stays true until the overlay
        // has been drawn.
        updateView();
        painting = true;
        if (Actor.gameOver) {
            paintDim(gfx);
        }
        if (++frameTick < 0) {
            frameTick = 0;
        }
        gfx.setColor(10243336);
        gfx.fillRect(0, 245, 240, 80);
        gfx.setColor(0);
        gfx.drawRoundRect(2, 245, 236, 73, 8, 8);
        gfx.setColor(14777887);
        gfx.fillRoundRect(15, 235, 16, 13, 8, 8);
        gfx.fillRoundRect(45, 235, 16, 13, 8, 8);
        gfx.fillRoundRect(180, 235, 16, 13, 8, 8);
        gfx.fillRoundRect(210, 235, 16, 13, 8, 8);
        gfx.fillRoundRect(210, 215, 16, 13, 8, 8);
        // valuePos and values are read in parallel, so values must be at least as long as
        // valuePos.
        for (int i = 0; i < valuePos.length; i++) {
            drawNumber(numberImages[0], values[i], valuePos[i][0], valuePos[i][1], 0, 0, gfx);
        }
        gfx.setColor(268236464);
        gfx.fillRect(2, 237, 18, 18);
        gfx.fillRect(31, 237, 18, 18);
        gfx.setColor(16764779);
        gfx.fillRoundRect(5, 260, 75, 40, 8, 8);
        gfx.setColor(16756232);
        gfx.fillRoundRect(83, 285, 75, 15, 8, 8);
        gfx.fillRoundRect(161, 285, 75, 15, 8, 8);
        gfx.setColor(0);
        gfx.fillRoundRect(60, 245, 120, 10, 8, 8);
        gfx.fillRoundRect(7, 303, 225, 10, 8, 8);
        gfx.drawImage(levelImage, 50, 267, 20);
        // The level number is drawn only while the hero exists and is alive.
        if (Actor.hero != null && !Actor.hero.dead) {
            drawNumber(numberImages[0], heroPanels[0].level, 0 + facePos[0][0] + 35, 0 + facePos[0][1] - 18, 0, 0, gfx);
        }
        // The HP and MP bars show the first of hero, allyOne and allyTwo that exists.
        if (Actor.hero != null) {
            heroPanels[0].paintBars(gfx, 60, 246);
        } else if (Actor.allyOne != null) {
            heroPanels[1].paintBars(gfx, 60, 246);
        } else if (Actor.allyTwo != null) {
            heroPanels[2].paintBars(gfx, 60, 246);
        }
        if (!hideHero && Actor.hero != null && !Actor.hero.dead) {
            heroPanels[0].paintFace(gfx, 0 + facePos[0][0] + 10 + 2, 0 + facePos[0][1]);
            short iconX = skillIconPos[0][0];
            // skillFrames holds three equal columns. The hero uses the third column: (width / 3)
            // << 1, so a 60-pixel image gives a 20-pixel column starting at x 40. allyOne uses
            // column 0 and allyTwo column 1.
            drawClipped(skillFrames, skillFrames.getWidth() / 3 << 1, 0, skillFrames.getWidth() / 3, skillFrames.getHeight(), 0, iconX, 265, 17);
        }
        if (Progress.allyOneEnabled && alliesActive && Actor.allyOne != null && !hideAllyOne) {
            heroPanels[1].paintSmallFace(gfx, 0 + facePos[1][0] + 8, 0 + facePos[1][1] - 5);
            short iconX = skillIconPos[1][0];
            drawClipped(skillFrames, 0, 0, skillFrames.getWidth() / 3, skillFrames.getHeight(), 0, iconX, 265, 17);
            Actor.allyOne.getBounds(0, Actor.clipBounds);
            if (!Geometry.intersects(screenRect, Actor.clipBounds)) {
                Math.abs(Actor.clipBounds[3] - Actor.clipBounds[1]);
            }
        }
        if (Progress.allyTwoEnabled && alliesActive && Actor.allyTwo != null && !hideAllyTwo) {
            short iconX = 0;
            if (Actor.allyTwo != null) {
                heroPanels[2].paintSmallFace(gfx, 0 + facePos[2][0] + 7, 0 + facePos[2][1] - 5);
                iconX = skillIconPos[2][0];
            }
            drawClipped(skillFrames, skillFrames.getWidth() / 3, 0, skillFrames.getWidth() / 3, skillFrames.getHeight(), 0, iconX, 265, 17);
            Actor.allyTwo.getBounds(0, Actor.clipBounds);
            if (!Geometry.intersects(screenRect, Actor.clipBounds)) {
                Math.abs(Actor.clipBounds[3] - Actor.clipBounds[1]);
            }
        }
        Graphics slotGraphics = gfx;
        // For slot s, slotData[2s] is the kind and slotData[2s + 1] is the id plus 1; a zero id
        // entry means the slot is empty and is skipped.
        for (byte slot = 0; slot < SLOT_IDS.length; slot++) {
            if (slotData[(slot << 1) + 1] != 0) {
                int itemId = slotData[(slot << 1) + 1] - 1;
                if (slotData[slot << 1] == 1) {
                    SlotItem item;
                    // A kind-1 slot whose item can no longer be found is emptied by zeroing both
                    // of its entries.
                    if ((item = getSlotItem(itemId)) == null) {
                        slotData[slot << 1] = 0;
                        slotData[(slot << 1) + 1] = 0;
                    } else {
                        SlotItem itemRef = item;
                        item.icon.paint(slotGraphics, slotPos[slot][0] - 1, slotPos[slot][1] - 2);
                        SlotItem countedItem = item;
                        // The count is drawn only when it is above 1, right-aligned 3 pixels in
                        // from the slot's left edge.
                        if (item.count > 1) {
                            Image image = numberImages[0];
                            SlotItem shownItem = item;
                            drawNumber(image, item.count, slotPos[slot][0] + 3, slotPos[slot][1] + 10, 0, 1, slotGraphics);
                        }
                    }
                } else {
                    // Other kinds draw a 20x20 icon from one column of itemIcons. For example, a
                    // stored 3 gives itemId 2 and source y 40.
                    drawClipped(itemIcons, 0, 0 + itemId * 20, 20, 20, 0, slotPos[slot][0], slotPos[slot][1], 0);
                }
            }
        }
        drawCorner(0, 234, 0);
        drawCorner(58, 243, 0);
        drawCorner(161, 243, 2);
        drawCorner(218, 215, 2);
        gfx.setColor(16777215);
        gfx.drawString("\u83dc\u5355", 199, 297, 20);
        if (currentStage != null && chapter != 0) {
            currentStage.paint(gfx, false);
            Game self = this;
            // tutorial scenes repeat their hint script every 20 frames
            if (chapter == 1 && scene == 2 && Stage.progress == 9) {
                // tutorialTimer is shared by all three cases. It is reset only when it passes 20
                // and keeps its value when none of the cases hold.
                self.tutorialTimer++;
                if (self.tutorialTimer > 20) {
                    self.tutorialTimer = 0;
                    runScript(1, 1);
                }
            } else if (chapter == 1 && scene == 6 && Stage.progress == 6) {
                self.tutorialTimer++;
                if (self.tutorialTimer > 20) {
                    self.tutorialTimer = 0;
                    runScript(1, 8);
                }
            } else if (chapter == 1 && scene == 4 && Stage.phase == 1) {
                self.tutorialTimer++;
                if (self.tutorialTimer > 20) {
                    self.tutorialTimer = 0;
                    runScript(1, 6);
                }
            }
        }
        // The combo counter shows only for combos above 1. State 0 plays action 0 at (170, 70)
        // with no number, then moves to state 1 with action 2.
        combo: {
            if (Actor.combo > 1) {
                switch (comboState) {
                    case 0:
                        comboSprite.setAction(0, false);
                        comboSprite.paint(gfx, 170, 70);
                        if (comboSprite.finished) {
                            comboSprite.setAction(2, false);
                            comboState = 1;
                            // 61440 and 17920 are 240 and 70 shifted left by 8, the same point
                            // that paint uses further down.
                            comboSprite.x = 61440;
                            comboSprite.y = 17920;
                        }
                        // Leaving the block here means no digits are drawn while the intro plays.
                        break combo;
                    case 1:
                        if (comboSprite.finished) {
                            // refreshComboSprite sets even actions 2 to 8, so this steps to the
                            // odd action just before it and holds it in state 2.
                            comboSprite.setAction(comboSprite.action - 1, false);
                            comboState = 2;
                        }
                        break;
                    default:
                        break;
                }
                if (comboSprite.action != 0) {
                    comboSprite.getAnchor(0, AnimationPlayer.anchor);
                    short anchorX = AnimationPlayer.anchor[0];
                    short anchorY = AnimationPlayer.anchor[1];
                    // Digits are right-aligned 20 pixels right of the sprite's anchor.
                    drawNumber(numberImage3, Actor.combo, anchorX + 20, anchorY, 1, 1, gfx);
                    comboSprite.paint(gfx, 240, 70);
                }
            } else {
                // Resetting to 0 makes the next combo start again from the intro animation.
                comboState = 0;
            }
        }
        if (hasPopup(1) && state != 10) {
            paintPopup(gfx);
        }
        if (Actor.gameOver) {
            gfx.drawImage(taskOverImages[2], 120, 160, 3);
            // On game over the confirm key clears the over timer, resets the game and enters state
            // 19.
            if (isPressed(1114624)) {
                Actor.overTimer = 0;
                resetGame();
                setState(19);
            }
        }
        Overlay.paint(gfx);
        painting = false;
        // Every third frame a shake cycle is counted and the extra view update is skipped; on the
        // other frames updateView runs again. With times 2 the shake stops after the sixth frame.
        if (shaking) {
            int keepShaking = 1;
            if (++shakeTick > 2) {
                shakeTick = 0;
                if (++shakeCount >= shakeTimes) {
                    shaking = false;
                }
                keepShaking = 0;
            }
            if (keepShaking != 0) {
                updateView();
            }
        }
        Game self = this;
        // Hides the notice once noticeTimer passes 30; the timer is not advanced in this method.
        if (noticeTimer > 30) {
            noticeTimer = 0;
            noticeVisible = false;
        }
        updateAllyFlags();
    }

    // which allies may act depends on the chapter and scene
    static void updateAllyFlags() {
        // Chapter 0 leaves the flags as they are. Chapter 1 keeps alliesActive false, so ally
        // faces are not drawn. Scenes 0 and 1 disable both allies. Scene 2 allows only allyOne.
        // Scenes 3, 4 and 6 disable allyTwo and leave allyOne unchanged. Later scenes enable both.
        switch (chapter) {
            case 0:
                return;
            case 1:
                alliesActive = false;
                if (scene != 0 && scene != 1) {
                    if (scene == 2) {
                        Progress.allyOneEnabled = true;
                        Progress.allyTwoEnabled = false;
                        return;
                    }
                    if (scene == 3) {
                        Progress.allyTwoEnabled = false;
                        return;
                    }
                    if (scene != 4 && scene != 6) {
                        Progress.allyTwoEnabled = true;
                        Progress.allyOneEnabled = true;
                        return;
                    }
                    Progress.allyTwoEnabled = false;
                    return;
                }
                Progress.allyTwoEnabled = false;
                Progress.allyOneEnabled = false;
                return;
            case 2:
            case 3:
            case 4:
            case 5:
            case 6:
            case 7:
            case 8:
            case 9:
            case 10:
            case 11:
            case 12:
                // Chapters 2 to 12 enable and activate both allies; hints are off only in chapter
                // 2, scene 0. Chapters above 12 are left unchanged.
                if (chapter == 2 && scene == 0) {
                    Hints.enabled = false;
                } else {
                    Hints.enabled = true;
                }
                Progress.allyTwoEnabled = true;
                Progress.allyOneEnabled = true;
                alliesActive = true;
                break;
            default:
                break;
        }
    }

    /**
     * Acts only while the counter is already showing, in state 1 or 2. The action follows the tens
     * of the combo: 15 gives action 4, and 30 or more gives 8. Returning to state 1 lets paintPlay
     * step the action back once it finishes.
     */
    static void refreshComboSprite() {
        if (comboState == 2 || comboState == 1) {
            if (Actor.combo < 10) {
                comboSprite.setAction(2, false);
            } else if (Actor.combo < 20) {
                comboSprite.setAction(4, false);
            } else if (Actor.combo < 30) {
                comboSprite.setAction(6, false);
            } else {
                comboSprite.setAction(8, false);
            }
            comboState = 1;
        }
    }

    static void startShake(byte times) {
        // A call made while a shake is running is ignored, so it neither restarts nor lengthens
        // the shake.
        if (!shaking) {
            shakeTick = 0;
            shakeCount = 0;
            shakeTimes = times;
            shaking = true;
        }
    }

    // kind 0: monster bar background, 1: monster bar, 2 and 3: boss bar
    static void drawBar(Graphics graphics, int x, int y, int width, byte kind) {
        // Wider bars draw the cap image at the left, a mirrored cap (transform 2) at the right,
        // and colour strips in between. With a 4-pixel cap and width 30, the caps sit at x and x +
        // 26 and the middle is 22 wide from x + 4. Narrower bars draw only the left part of the
        // image, clipped to width.
        switch (kind) {
            case 0:
                if (width > monsterHpWidth) {
                    graphics.drawImage(monsterHpBackImage, x, y, 20);
                    drawClipped(monsterHpBackImage, 0, 0, monsterHpWidth, monsterHpHeight, 2, x + width - monsterHpWidth, y, 20);
                    graphics.setColor(525320);
                    graphics.fillRect(x + monsterHpWidth, y, width - (monsterHpWidth << 1), monsterHpHeight);
                    graphics.setColor(5909512);
                    graphics.fillRect(x + monsterHpWidth, y + 1, width - (monsterHpWidth << 1), monsterHpHeight - 2);
                    return;
                }
                drawClipped(monsterHpBackImage, 0, 0, width, monsterHpHeight, 0, x, y, 20);
                return;
            case 1:
                if (width > monsterHpWidth) {
                    graphics.drawImage(monsterHpImage, x, y, 20);
                    drawClipped(monsterHpImage, 0, 0, monsterHpWidth, monsterHpHeight, 2, x + width - monsterHpWidth, y, 20);
                    graphics.setColor(525320);
                    graphics.fillRect(x + monsterHpWidth, y, width - (monsterHpWidth << 1), monsterHpHeight);
                    graphics.setColor(16735611);
                    graphics.fillRect(x + monsterHpWidth, y + 1, width - (monsterHpWidth << 1), monsterHpHeight - 2);
                    graphics.setColor(14550040);
                    graphics.fillRect(x + monsterHpWidth, y + 2, width - (monsterHpWidth << 1), monsterHpHeight - 4);
                    return;
                }
                drawClipped(monsterHpImage, 0, 0, width, monsterHpHeight, 0, x, y, 20);
                return;
            case 2:
                // Kind 2 fills only the middle strips with no caps, and a width no wider than the
                // cap draws nothing.
                if (width > bossHpWidth) {
                    graphics.setColor(525320);
                    graphics.fillRect(x + bossHpWidth, y, width - (bossHpWidth << 1), bossHpHeight);
                    graphics.setColor(16764779);
                    graphics.fillRect(x + bossHpWidth, y + 1, width - (bossHpWidth << 1), bossHpHeight - 2);
                    graphics.setColor(525320);
                    graphics.fillRect(x + bossHpWidth, y + 2, width - (bossHpWidth << 1), bossHpHeight - 4);
                    return;
                }
                break;
            case 3:
                if (width > bossHpWidth) {
                    graphics.drawImage(bossHpImage, x, y, 20);
                    drawClipped(bossHpImage, 0, 0, bossHpWidth, bossHpHeight, 2, x + width - bossHpWidth, y, 20);
                    graphics.setColor(525320);
                    graphics.fillRect(x + bossHpWidth, y, width - (bossHpWidth << 1), bossHpHeight);
                    graphics.setColor(16764779);
                    graphics.fillRect(x + bossHpWidth, y + 1, width - (bossHpWidth << 1), bossHpHeight - 2);
                    graphics.setColor(15689083);
                    graphics.fillRect(x + bossHpWidth, y + 2, width - (bossHpWidth << 1), bossHpHeight - 4);
                    graphics.setColor(14550057);
                    graphics.fillRect(x + bossHpWidth, y + 3, width - (bossHpWidth << 1), 9);
                    graphics.setColor(12387352);
                    graphics.fillRect(x + bossHpWidth, y + 12, width - (bossHpWidth << 1), 2);
                    return;
                }
                drawClipped(bossHpImage, 0, 0, width, bossHpHeight, 0, x, y, 20);
                break;
            default:
                break;
        }
    }

    // digits are ten equal frames side by side; align 0 left, 1 right, 2 centred
    static void drawNumber(Image image, int value, int x, int y, int gap, int align, Graphics graphics) {
        int digitWidth = image.getWidth() / 10;
        int height = image.getHeight();
        String digits = Integer.toString(value);
        if (align == 0) {
            for (int i = 0; i < digits.length(); i++) {
                int digit = digits.charAt(i) - 48;
                graphics.setClip(x, y, digitWidth, height);
                graphics.drawImage(image, x + -digit * digitWidth, y, 0);
                x += digitWidth + gap;
            }
        } else if (align == 1) {
            for (int i = digits.length() - 1; i >= 0; i--) {
                int left = x - digitWidth;
                int digit = digits.charAt(i) - 48;
                graphics.setClip(left, y, digitWidth, height);
                graphics.drawImage(image, left + -digit * digitWidth, y, 0);
                x = left - gap;
            }
        } else if (align == 2) {
            x -= digits.length() * digitWidth / 2;
            for (int i = 0; i < digits.length(); i++) {
                int digit = digits.charAt(i) - 48;
                graphics.setClip(x, y, digitWidth, height);
                graphics.drawImage(image, x + -digit * digitWidth, y, 0);
                x += digitWidth + gap;
            }
        }
        // For left and centre alignment this is past the last digit plus one gap; for right
        // alignment it is the left edge minus one gap.
        numberEndX = x;
        graphics.setClip(0, 0, 240, 320);
    }

    /**
     * Left-aligned like drawNumber, but each digit is cut with drawRegion at source x digit *
     * digitWidth, so the clip is left unchanged.
     */
    static void drawNumberRegion(Image image, int value, int x, int y, int gap, int align, Graphics graphics) {
        int digitWidth = image.getWidth() / 10;
        int height = image.getHeight();
        String digits = Integer.toString(value);
        for (int i = 0; i < digits.length(); i++) {
            graphics.drawRegion(image, (digits.charAt(i) - 48) * digitWidth, 0, digitWidth, height, 0, x, y, 0);
            x += digitWidth + gap;
        }
        numberEndX = x;
    }

    // draws "value / total" and returns the x after the last digit
    static int drawFraction(Image image, int value, int total, int x, int y, int gap, int unused, Graphics graphics, int slashOffsetY) {
        int result = 0;
        drawNumber(image, value, x, y, gap, 0, graphics);
        numberEndX++;
        graphics.drawImage(slashImage, numberEndX, y + slashOffsetY, 20);
        drawNumber(image, total, numberEndX + slashImage.getWidth() + 1, y, gap, 0, graphics);
        int endX;
        return endX = numberEndX;
    }
}
