/*
 * Loads a game level in small resumable steps and draws the text and number glyphs used on screen,
 * all through static state shared by every method. enterLevel records the target level and marks a
 * change as pending. advanceLoad (full) or advanceLoadLite (reload while keeping images) is then
 * called repeatedly; each call applies any pending level change, runs the one branch chosen by
 * loadStep, advances loadStep and returns it. The last step starts the level and switches the game
 * state. Image groups are loaded or released by preloadGroup and loadGli, using levelSlot from
 * computeUnlockBits as a bit index into MeshData.masks.
 */
import com.nokia.mid.ui.FullCanvas;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.Vector;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Game extends FullCanvas implements Runnable {
    static final int[] SCREEN_LAYOUT_CACHE;
    /**
     * Image groups that loadGli may load while levelIndex is 0; in town every other group is
     * skipped unless forced.
     */
    private static int[] townImageGroups;
    /**
     * Groups that preloadGroup treats as always wanted in a level, along with those
     * isImageGroupUsed reports and extraImageGroups.
     */
    private static int[] coreImageGroups;
    static Entry currentEntry;
    /**
     * Holds MapEffect objects; unloadLevel casts each element to MapEffect, so nothing else may be
     * stored here.
     */
    static Vector effects;
    private static int loadProgress;
    static boolean levelActive;
    /**
     * Resource paths for Image.createImage, parallel to images and indexed by the same group
     * number.
     */
    private static String[] imagePaths;
    /**
     * One image per group number; a null entry means the group is not loaded, which is what every
     * loader tests before creating it.
     */
    public static Image[] images;
    static MeshData[] meshes;
    static byte[] meshBytes;
    private static short[] shortTable;
    private static byte[] byteTableA;
    private static short[][] animTable;
    static byte[][][] mapData;
    static int mapCols;
    static int mapIndexB;
    static int stage;
    static Actor focusActor;
    private static boolean levelLoaded;
    static int offsetX;
    static int offsetY;
    static short[] levelStats;
    private static boolean inTown;
    private static int slotCount;
    static int[] counters;
    static short spawnX;
    static short spawnY;
    static boolean spawnFlip;
    /**
     * Level 0 is the town: loaders, preloadGroup and loadGli all branch on levelIndex being zero.
     */
    static int levelIndex;
    static int subLevelIndex;
    static short[] slotValues;
    private static int levelTimer;
    private static boolean levelCleared;
    static boolean optionEnabled;
    static Image overlayImage;
    static byte gameMode;
    static byte subMode;
    static byte menuMode;
    static Image[] iconImages;
    private static LevelState levelState;
    static Image[] effectImages;
    static boolean showHud;
    /**
     * Progress counter shared by advanceLoad and advanceLoadLite; each call runs exactly one
     * branch chosen by its value, and the final branch runs at 100.
     */
    private static int loadStep;
    static int frameCount;
    static Graphics screenGraphics;
    static int screenMode;
    static boolean needsRepaint;
    private static Image[] menuImages;
    private static Image panelImage;
    private static Image cursorImage;
    private static Image titleImage;
    private static Image backgroundImage;
    private static Image portraitImage;
    private static Actor previewActor;
    private static Actor secondPreviewActor;
    private static Image taskSystemNameImage;
    static Image plusImage;
    private static Image colorStarImage;
    private static Image taskOkImage;
    private static Image moneyBackImage;
    private static Image shopTypeTitleImage;
    private static Image buyOrSellImage;
    static int[][] levelGrid;
    static final byte[] CONFIG_BYTES;
    static Vector messageQueue;
    static Hero[] heroes;
    private static Image[] menuSmallBackImages;
    private static Image[] infobarImages;
    private static Image lvImage;
    private static Image[] menuBack3Images;
    private static Image[] menuBack4Images;
    /**
     * Sizes are cast to byte, so an image wider or taller than 127 pixels wraps to a negative
     * value here.
     */
    private static byte menuBack4Width;
    private static byte menuBack4Height;
    private static Image[] moneyImages;
    private static byte propsRowHeight;
    private static Image propsItemBackImage;
    private static Image[] propsMoveBarImages;
    static Image propsTipBackImage;
    private static byte propsTipWidth;
    private static byte propsTipHeight;
    private static Image propsMoneyBackImage;
    private static Image weaponArrowImage;
    private static Image weaponUpgradeTextImage;
    private static Image percentImage;
    private static Image equipBoxImage;
    private static Image heroNameImage;
    private static Image heroIconImage;
    private static Image weaponNameImage;
    private static Image menuStrImage;
    private static Image[] skillBackBoxImages;
    private static Image bottomStrImage;
    private static Image selectSetKeyImage;
    private static Image[] hpBarBackImages;
    private static byte hpBarBackWidth;
    private static byte hpBarBackHeight;
    private static Image skillIconImage;
    private static Font textFont;
    /**
     * Number of sub-levels per level, summed by computeUnlockBits to flatten level and sub-level
     * into levelSlot.
     */
    private static byte[] subLevelCounts;
    /**
     * Flat index of the current level and sub-level, used as the bit number tested in
     * MeshData.masks; unloadLevel sets it back to 0 before computeUnlockBits adds to it.
     */
    private static int levelSlot;
    private static int[] extraImageGroups;
    static boolean secondaryDown;
    static boolean tertiaryDown;
    /**
     * Set by enterLevel; the next loader call copies nextLevel and nextSubLevel into levelIndex
     * and subLevelIndex and then clears it.
     */
    static boolean levelChangePending;
    private static int nextLevel;
    private static int nextSubLevel;
    /**
     * Rows read by loadPropertyTable, each a variable-length array; clearProperty can null a row,
     * after which the accessors below throw on that row.
     */
    private static short[][] properties;
    /**
     * Indexed [row][glyph][0]: each glyph slot is a 40-char array but the loaders fill only its
     * first char, which is all drawCharLine reads.
     */
    static char[][][] textTable;
    static char[][][] loadingText;
    private static boolean needsReload;
    private static int frameTick;
    private static Image blueArrowImage;
    private static Image blueArrow2Image;
    private static Image systemStr3Image;
    private static Image mainTaskImage;
    private static Image themeNameImage;
    private static Image themeIconImage;
    private static Image levelTextImage;

    /**
     * Runs one step of a full level load and returns the new loadStep, so the caller keeps
     * invoking it until it reports the final value. Any exception is logged and loadStep keeps
     * whatever value it had reached, so a step that threw before advancing is tried again on the
     * next call.
     */
    private int advanceLoad() {
        preloadGroupsPending();
        // The pending target must be applied before the branches run, because later steps read
        // levelIndex and subLevelIndex to choose the town or level path.
        if (levelChangePending) {
            levelIndex = nextLevel;
            subLevelIndex = nextSubLevel;
        }
        levelChangePending = false;
        try {
            if (loadStep < 1) {
                loadStep = 1;
                loadProgress = 0;
            } else if (loadStep < 2) {
                prepareLevelLoad();
                loadTextTable("/gamefont.bin");
                loadStep = 2;
            } else if (loadStep < 3) {
                if (themeNameImage == null) themeNameImage = loadImage("/themeName.img");
                if (themeIconImage == null) themeIconImage = loadImage("/themeIcon.img");
                if (blueArrowImage == null) blueArrowImage = loadImage("/blueArrow.img");
                if (blueArrow2Image == null) blueArrow2Image = loadImage("/blueArrow2.img");
                if (systemStr3Image == null) systemStr3Image = loadImage("/systemStr3.img");
                if (shopTypeTitleImage == null) shopTypeTitleImage = loadImage("/shopTypeTitle.img");
                if (buyOrSellImage == null) buyOrSellImage = loadImage("/buyorsell.img");
                if (moneyBackImage == null) moneyBackImage = loadImage("/moneyBack.img");
                if (mainTaskImage == null) mainTaskImage = loadImage("/task_zhuxian.img");
                // Must run after the pending level change above so levelSlot reflects the new
                // level before any group is loaded.
                computeUnlockBits();
                loadStep = 3;
            } else if (loadStep < 3 + images.length) {
                int group = loadStep - 3;
                preloadGroup(group);
                ++loadStep;
                if (loadStep < 3 + images.length) {
                    preloadGroup(group = loadStep - 3);
                }
                ++loadStep;
            } else if (loadStep < 72) {
                if (taskSystemNameImage == null) taskSystemNameImage = loadImage("/taskSystemName.img");
                if (plusImage == null) plusImage = loadImage("/jia.img");
                if (colorStarImage == null) colorStarImage = loadImage("/colorStar.img");
                if (taskOkImage == null) taskOkImage = loadImage("/taskOKstr.img");
                if (levelTextImage == null) levelTextImage = loadImage("/systemStr_level.img");
                int index;
                if (menuSmallBackImages == null) menuSmallBackImages = new Image[3];
                for (index = 0; index < menuSmallBackImages.length; ++index) {
                    // Builds a one-based file name per slot, so index 0 loads the file numbered 1;
                    // the infobar and HpbarBack loops below number from 0 instead.
                    if (menuSmallBackImages[index] == null) menuSmallBackImages[index] = loadImage(new StringBuffer().append("/MenuSamllBack_").append(index + 1).append(".img").toString());
                }

                if (infobarImages == null) infobarImages = new Image[5];
                for (index = 0; index < infobarImages.length; ++index) {
                    if (infobarImages[index] == null) infobarImages[index] = loadImage(new StringBuffer().append("/infobar_").append(index).append(".img").toString());
                }

                if (menuStrImage == null) menuStrImage = loadImage("/MenuStr_1.img");
                if (heroNameImage == null) heroNameImage = loadImage("/heroName.img");
                if (weaponNameImage == null) weaponNameImage = loadImage("/wuqiName1.img");
                if (heroIconImage == null) heroIconImage = loadImage("/heroIcon.img");
                if (lvImage == null) lvImage = loadImage("/Lv.img");
                if (menuBack3Images == null) menuBack3Images = new Image[3];
                for (index = 0; index < menuBack3Images.length; ++index) {
                    if (menuBack3Images[index] == null) menuBack3Images[index] = loadImage(new StringBuffer().append("/MenuBack3_").append(index + 1).append(".img").toString());
                }

                menuBack3Images[0].getWidth();
                menuBack3Images[0].getHeight();
                if (menuBack4Images == null) menuBack4Images = new Image[3];

                for (index = 0; index < menuBack4Images.length; ++index) {
                    if (menuBack4Images[index] == null) menuBack4Images[index] = loadImage(new StringBuffer().append("/MenuBack4_").append(index + 1).append(".img").toString());
                }

                menuBack4Width = (byte)menuBack4Images[0].getWidth();
                menuBack4Height = (byte)menuBack4Images[0].getHeight();
                if (moneyImages == null) moneyImages = new Image[2];

                for (index = 0; index < moneyImages.length; ++index) {
                    if (moneyImages[index] == null) moneyImages[index] = loadImage(new StringBuffer().append("/Money_").append(index + 1).append(".img").toString());
                }

                // Fixed row spacing in pixels, not taken from any image.
                propsRowHeight = 28;
                if (propsItemBackImage == null) propsItemBackImage = loadImage("/MenuPropsItemback.img");
                if (propsMoveBarImages == null) propsMoveBarImages = new Image[2];

                for (index = 0; index < propsMoveBarImages.length; ++index) {
                    if (propsMoveBarImages[index] == null) propsMoveBarImages[index] = loadImage(new StringBuffer().append("/PropsItemMoveBar_").append(index + 1).append(".img").toString());
                }

                if (propsTipBackImage == null) propsTipBackImage = loadImage("/PropsTipBack.img");
                propsTipWidth = (byte)propsTipBackImage.getWidth();
                propsTipHeight = (byte)propsTipBackImage.getHeight();
                if (propsMoneyBackImage == null) propsMoneyBackImage = loadImage("/PropsMoneyBack.img");
                propsMoneyBackImage.getWidth();
                propsMoneyBackImage.getHeight();
                if (weaponArrowImage == null) weaponArrowImage = loadImage("/wqjiantou.img");
                if (weaponUpgradeTextImage == null) weaponUpgradeTextImage = loadImage("/wqjiangjistr.img");
                if (percentImage == null) percentImage = loadImage("/baifenbi.img");
                if (equipBoxImage == null) equipBoxImage = loadImage("/zhuagnbeiBox.img");
                if (skillBackBoxImages == null) skillBackBoxImages = new Image[2];

                for (index = 0; index < skillBackBoxImages.length; ++index) {
                    if (skillBackBoxImages[index] == null) skillBackBoxImages[index] = loadImage(new StringBuffer().append("/skillbackbox").append(index + 1).append(".img").toString());
                }

                if (bottomStrImage == null) bottomStrImage = loadImage("/BottomStr.img");
                if (hpBarBackImages == null) hpBarBackImages = new Image[3];

                for (index = 0; index < hpBarBackImages.length; ++index) {
                    if (hpBarBackImages[index] == null) hpBarBackImages[index] = loadImage(new StringBuffer().append("/HpbarBack_").append(index).append(".img").toString());
                }

                hpBarBackWidth = (byte)hpBarBackImages[0].getWidth();
                hpBarBackHeight = (byte)hpBarBackImages[0].getHeight();
                if (selectSetKeyImage == null) selectSetKeyImage = loadImage("/selectSetKey.img");
                if (skillIconImage == null) skillIconImage = loadImage("/skill_Icon.img");
                loadPropertyStep();
                // Jumping to 91 means steps 72 to 90 never occur in a full load.
                loadStep = 91;
            } else if (loadStep == 91) {
                // Level extras are loaded only outside the town.
                if (levelIndex != 0) {
                    loadLevelExtras();
                }

                loadStep = 92;
            } else if (loadStep == 92) {
                // loadStep advances before the call, so if loadLevelResources throws, the next
                // call moves on to the scene step instead of repeating it.
                loadStep = 93;
                loadLevelResources();
            } else if (loadStep == 93) {
                loadStep = 94;
                if (levelIndex != 0) {
                    loadLevelScene();
                } else {
                    loadTownScene();
                }
            } else if (loadStep == 94) {
                // Here loadStep advances after the call, so a failure in initLevelObjects repeats
                // this step on the next call.
                initLevelObjects();
                loadStep = 95;
            } else if (loadStep == 95) {
                loadStep = 96;
            } else if (loadStep == 96) {
                loadStep = 97;
            } else if (loadStep == 97) {
                loadStep = 98;
            } else if (loadStep == 98) {
                ++loadStep;
            } else if (loadStep < 99) {
                ++loadStep;
            } else if (loadStep == 99) {
                loadLevelLayout();
                // Sized from slotCount, which loadLevelLayout is expected to set just before; the
                // order of these two lines matters.
                slotValues = new short[slotCount];
                initLevelData();
                ++loadStep;
            } else if (loadStep == 100) {
                startLevel();
                refreshView();
                // inTown records whether the finished load is the town, from the same levelIndex
                // test used throughout.
                if (levelIndex == 0) {
                    inTown = true;
                } else {
                    inTown = false;
                }

                resetCamera();
                if (levelIndex != 0) {
                    // True refills both companions' HP and MP and clears their down flags, so
                    // every level starts with a full party.
                    spawnParty(true);
                }

                if (levelIndex != 0) {
                    setGameState(8);
                } else {
                    setGameState(26);
                }

                refreshView();
                // Entries are dropped on every load and read again from the resource only when
                // checkFlag(1) holds.
                TrainingEntry.entries = null;
                if (checkFlag(1)) {
                    TrainingEntry.loadEntries("/trainingList.bin");
                }
            }

            // A collection is requested after every step, whichever branch ran.
            System.gc();
            new StringBuffer().append("loading level ").append(loadStep).append("%, : ").toString();
        } catch (Exception ex) {
            logException("CGame LoadLevel", ex);
        }

        return loadStep;
    }

    /**
     * Quick reload that keeps loaded images: it unloads with releaseImages false and walks the
     * steps 1, 2, 3, 4, 90, 92, 93, 100, one per call. All actors are cleared at the start of
     * every call, before the step runs.
     */
    private int advanceLoadLite() {
        Actor.clearAllActors();
        preloadGroupsPending();
        if (levelChangePending) {
            levelIndex = nextLevel;
            subLevelIndex = nextSubLevel;
        }
        levelChangePending = false;
        try {
            if (loadStep < 1) {
                loadStep = 1;
            } else if (loadStep < 2) {
                unloadLevel(false);
                loadStep = 2;
            } else if (loadStep < 3) {
                computeUnlockBits();
                loadStep = 3;
            } else if (loadStep == 3) {
                int group;
                // Unlike the full load, all groups are handled in a single call here.
                for (group = 0; group < images.length; ++group) {
                    preloadGroup(group);
                }

                loadStep = 4;
            } else if (loadStep == 4) {
                loadPropertyStep();
                loadStep = 90;
            } else if (loadStep == 90) {
                // The scene is reloaded only for a non-town level, while initLevelObjects always
                // runs.
                if (levelIndex != 0) {
                    loadLevelScene();
                }
                initLevelObjects();
                loadStep = 92;
            } else if (loadStep == 92) {
                loadLevelLayout();
                loadStep = 93;
            } else if (loadStep == 93) {
                slotValues = new short[slotCount];
                initLevelData();
                loadStep = 100;
            } else if (loadStep == 100) {
                startLevel();
                resetCamera();
                refreshView();
                // False keeps the companions' current HP, MP and down flags, unlike the full load,
                // and the state is always set to 8 here even in town.
                spawnParty(false);
                setGameState(8);
            }
        } catch (Exception ex) {
            System.out.print(new StringBuffer().append("loadingScrene:").append(loadStep).toString());
            ex.printStackTrace();
        }
        return loadStep;
    }

    /**
     * Fills a 240 by 320 area black and writes the current loadStep in white; anchor 17 is
     * HCENTER|TOP, so the text is centred on x = 120 with its top at y = 290.
     */
    private static void drawLoadingScreen(Graphics g) {
        g.setColor(0);
        g.fillRect(0, 0, 240, 320);
        g.setColor(16777215);
        g.drawString(new StringBuffer("载入...").append(loadStep).toString(), 120, 290, 17);
    }

    /**
     * Drops the references held for menu screens and the two preview actors so their images can be
     * collected; the preview actors' slot arrays are passed to clearArray first.
     */
    private static void releaseMenuImages() {
        clearArray(menuImages);
        menuImages = null;
        panelImage = null;
        cursorImage = null;
        if (menuImages != null) {
            for (int index = 0; index < menuImages.length; ++index) {
                menuImages[index] = null;
            }
        }

        menuImages = null;
        titleImage = null;
        backgroundImage = null;
        if (previewActor != null) {
            clearArray(previewActor.slot);
        }

        previewActor = null;
        portraitImage = null;
        if (secondPreviewActor != null) {
            clearArray(secondPreviewActor.slot);
        }

        secondPreviewActor = null;
    }

    /**
     * Empties the message queue and drops the interface images loaded during advanceLoad. Because
     * every load there is guarded by a null check, the next full load creates them again. Arrays
     * left in place rather than set to null are refilled element by element by the loading loops,
     * which test each entry for null.
     */
    static void clearAllImages() {
        messageQueue.removeAllElements();
        themeNameImage = null;
        themeIconImage = null;
        blueArrowImage = null;
        blueArrow2Image = null;
        systemStr3Image = null;
        shopTypeTitleImage = null;
        buyOrSellImage = null;
        moneyBackImage = null;
        mainTaskImage = null;
        taskSystemNameImage = null;
        plusImage = null;
        colorStarImage = null;
        taskOkImage = null;
        levelTextImage = null;
        clearArray(menuSmallBackImages);
        menuSmallBackImages = null;
        clearArray(infobarImages);
        infobarImages = null;
        menuStrImage = null;
        heroNameImage = null;
        heroIconImage = null;
        weaponNameImage = null;
        lvImage = null;
        clearArray(menuBack3Images);
        menuBack3Images = null;
        clearArray(menuBack4Images);
        menuBack4Images = null;
        clearArray(moneyImages);
        clearArray(propsMoveBarImages);
        propsMoneyBackImage = null;
        weaponArrowImage = null;
        weaponUpgradeTextImage = null;
        percentImage = null;
        equipBoxImage = null;
        clearArray(skillBackBoxImages);
        skillBackBoxImages = new Image[2];
        bottomStrImage = null;
        clearArray(hpBarBackImages);
        selectSetKeyImage = null;
        skillIconImage = null;
        System.gc();
    }

    // Groups 5, 6, 8 and 16 are always loaded; the others only when listed or used by the current level.
    private static void preloadGroup(int group) {
        try {
            // Groups 5, 6, 8 and 16 skip all tests and go straight to the forced path below.
            if (group != 8 && group != 5 && group != 6 && group != 16) {
                boolean core = false;
                for (int index = 0; index < coreImageGroups.length; ++index) {
                    if (group == coreImageGroups[index]) {
                        core = true;
                        break;
                    }
                }

                // A group that is not core, not reported used, not listed in extraImageGroups and
                // not 17 goes to loadGli unforced, which loads it only if its mask bit for
                // levelSlot is set and otherwise releases it.
                if (!core && !isImageGroupUsed(group)) {
                    boolean extra = false;
                    for (int index = 0; index < extraImageGroups.length; ++index) {
                        if (group == extraImageGroups[index]) {
                            extra = true;
                            break;
                        }
                    }

                    if (!extra && group != 17) {
                        loadGli(group, false);
                        return;
                    }
                }
            }

            // In town only the four fixed groups are force-loaded; every other group that reaches
            // this point is left untouched rather than loaded or released.
            if (levelIndex == 0) {
                if (group != 8 && group != 5 && group != 6 && group != 16) {
                    return;
                }
                loadGli(group, true);
                return;
            }

            loadGli(group, true);
        } catch (Exception ex) {
            ex.printStackTrace();
        }

    }

    /**
     * Creates the main actor at the spawn point if there is none, then attaches heroes[0],
     * heroes[1] and heroes[2] as the animation of the main, secondary and tertiary actors. The
     * companions take part only when Achievements.hasSlotA or hasSlotB is set.
     */
    private void spawnParty(boolean resetStats) {
        if (Actor.mainActor == null) {
            Actor actor;
            (actor = Actor.spawnActor(8, 0, spawnX << 8, spawnY << 8, spawnFlip)).setState(0);
            actor.flipX = spawnFlip;
        }

        Actor.mainActor.animation = null;
        Actor.mainActor.animation = heroes[0];
        Actor.mainActor.animation.loadFrameVelocity();
        if (Achievements.hasSlotA) {
            if (resetStats) {
                heroes[1].currentHp = heroes[1].maxHp;
                heroes[1].currentMp = heroes[1].maxMp;
                secondaryDown = false;
            }

            // A companion marked down is not respawned unless resetStats cleared its flag above;
            // it is placed at the main actor's position.
            if (!secondaryDown && Actor.secondaryActor == null) {
                Actor.spawnActor(5, 0, Actor.mainActor.posX, Actor.mainActor.posY, false).setState(0);
                // Reads Actor.secondaryActor straight after spawning with type 5, so that spawn
                // must have stored it there; the tertiary branch relies on type 6 in the same way.
                Actor.secondaryActor.flipY = false;
            }

            if (Actor.secondaryActor != null) {
                Actor.secondaryActor.animation = null;
                Actor.secondaryActor.animation = heroes[1];
                Actor.secondaryActor.team = 0;
                // Companions are put on team 0, the same as the party, before checkDead runs with
                // the newly attached hero.
                Actor.secondaryActor.checkDead();
            }
        }

        if (Achievements.hasSlotB) {
            if (resetStats) {
                heroes[2].currentHp = heroes[2].maxHp;
                heroes[2].currentMp = heroes[2].maxMp;
                tertiaryDown = false;
            }

            if (!tertiaryDown && Actor.tertiaryActor == null) {
                Actor.spawnActor(6, 0, Actor.mainActor.posX, Actor.mainActor.posY, false).setState(0);
                Actor.tertiaryActor.flipY = false;
            }

            if (Actor.tertiaryActor != null) {
                Actor.tertiaryActor.animation = null;
                Actor.tertiaryActor.animation = heroes[2];
                Actor.tertiaryActor.team = 0;
                Actor.tertiaryActor.checkDead();
            }
        }

    }

    /**
     * Records the target level and sub-level for the next loader call and switches the game state:
     * 23 when staying on the current level index, 7 when moving to another level.
     */
    public static void enterLevel(int level, int subLevel) {
        Entry.cursorIndex = 0;
        if (level == levelIndex) {
            setGameState(23);
        } else {
            if (levelIndex == 0) {
                // Leaving the town empties the whole effects list; the index is stepped back after
                // each removal so the element that shifts into its place is not skipped.
                for (short index = 0; index < effects.size(); ++index) {
                    effects.elementAt(index);
                    effects.removeElementAt(index);
                    --index;
                }
            }

            setGameState(7);
        }

        nextLevel = level;
        nextSubLevel = subLevel;
        preloadGroupsPending();
        levelChangePending = true;
        // When leaving the town, both companions are refilled to full HP and MP before
        // Entry.updateStates runs.
        if (levelIndex == 0) {
            heroes[1].currentHp = heroes[1].maxHp;
            heroes[1].currentMp = heroes[1].maxMp;
            heroes[2].currentHp = heroes[2].maxHp;
            heroes[2].currentMp = heroes[2].maxMp;
            Entry.updateStates();
        }

    }

    /**
     * Forces group 5 to load whatever the current level; exceptions are printed and the loading
     * step carries on.
     */
    private static void loadPropertyStep() {
        try {
            loadGli(5, true);
        } catch (Exception ex) {
            ex.printStackTrace();
        }

    }

    /**
     * Reads an unsigned 16-bit row count, then for each row an unsigned 16-bit length and that
     * many unsigned 16-bit values. Each value is cast to short, so 40000 in the file is stored as
     * -25536.
     */
    private static void loadPropertyTable() {
        try {
            DataInputStream stream = new DataInputStream("/properties.bin".getClass().getResourceAsStream("/properties.bin"));
            int count = stream.readUnsignedShort();
            properties = new short[count][];

            for (int row = 0; row < count; ++row) {
                int length = stream.readUnsignedShort();
                properties[row] = new short[length];

                for (int column = 0; column < length; ++column) {
                    properties[row][column] = (short)stream.readUnsignedShort();
                }
            }

            stream.close();
        } catch (Exception ex) {
            ex.printStackTrace();
        }

    }

    /**
     * Returns the row itself rather than a copy, so changes made by the caller are seen by every
     * later reader.
     */
    public static short[] getProperty(int index) {
        return properties[index];
    }

    public static short getPropertyAt(int index, int column) {
        return properties[index][column];
    }

    public static short getPropertyFirst(int index) {
        return properties[index][0];
    }

    public static void clearProperty(int index) {
        properties[index] = null;
    }

    /**
     * Reads a signed 16-bit row count, then for each row a 16-bit glyph count and that many 16-bit
     * chars. Rows 0 to 9 are the digit glyphs that drawNumber uses. On an IOException the table
     * stays as far as it had been filled.
     */
    private static void loadLoadingText() {
        try {
            loadingText = null;
            DataInputStream stream = new DataInputStream("/loadingfont.bin".getClass().getResourceAsStream("/loadingfont.bin"));
            short count = stream.readShort();
            loadingText = new char[count][][];

            for (int row = 0; row < count; ++row) {
                short length = stream.readShort();
                loadingText[row] = new char[length][40];

                for (int column = 0; column < length; ++column) {
                    loadingText[row][column][0] = stream.readChar();
                }
            }
        } catch (IOException ex) {
            ex.printStackTrace();
        }

    }

    /**
     * Same layout as the loading text but read from the given path; an IOException is ignored,
     * leaving textTable null or partly filled.
     */
    private static void loadTextTable(String path) {
        try {
            textTable = null;
            DataInputStream stream = new DataInputStream(path.getClass().getResourceAsStream(path));
            short count = stream.readShort();
            textTable = new char[count][][];

            for (int row = 0; row < count; ++row) {
                short length = stream.readShort();
                textTable[row] = new char[length][40];

                for (int column = 0; column < length; ++column) {
                    textTable[row][column][0] = stream.readChar();
                }
            }
        } catch (IOException ex) {
        }

    }

    /**
     * Draws the decimal digits of number using rows 0 to 9 of loadingText, 18 pixels apart, and
     * returns the x just past the last digit. For 305 it draws three glyphs and returns x + 54.
     * The number must not be negative, because every character is parsed as a digit.
     */
    private static int drawNumber(int number, Graphics g, int x, int y, int color) {
        int drawX = x;
        String digits = new StringBuffer().append(number).toString();

        for (int index = 0; index < digits.length(); ++index) {
            drawTextBlock(loadingText[0 + Integer.parseInt(digits.substring(index, index + 1))], g, drawX, y, -1, 0, color);
            drawX += 18;
        }

        return drawX;
    }

    /**
     * Draws one glyph per 18-pixel cell and returns the y of the last line drawn. Align 0 draws
     * left to right from x and wraps at width, where -1 means no wrapping. Align 2 centres lines
     * on x. Any other align draws nothing and returns y unchanged.
     */
    static int drawTextBlock(char[][] text, Graphics g, int x, int y, int width, int align, int color) {
        g.setFont(textFont);
        int lineStep = MenuRenderer.lineHeight + 1;
        if (align == 0) {
            int startX = x;

            for (int index = 0; index < text.length; ++index) {
                drawCharLine(text[index], g, x, y, color);
                x += 18;
                // Wraps when the next cell would pass width: with width 54 the test after the
                // third glyph is 54 + 18 > 54, so three glyphs fit per line. A row that fills
                // exactly still moves y down, so the returned y is one line below it.
                if (x - startX + 18 > width && width != -1) {
                    y += lineStep;
                    x = startX;
                }
            }

            return y;
        }

        if (align == 2) {
            // Width must be at least 18, or perLine is 0 and the division below throws. With width
            // 90 and 12 glyphs: 5 per line, 2 full lines starting at x - 45, then 2 glyphs centred
            // from x - 18.
            int perLine = width / 18;
            int lines = text.length / perLine;
            int rest = text.length % perLine;
            int line = 0;
            int left = x - (width >> 1);

            for (int row = 0; row < lines; ++row) {
                int drawX = left;

                for (int column = 0; column < perLine; ++column) {
                    drawCharLine(text[column + line * perLine], g, drawX, y, color);
                    drawX += 18;
                }

                y += lineStep;
                ++line;
            }

            if (rest != 0) {
                int drawX = x - (rest * 18 >> 1);

                for (int index = text.length - rest; index < text.length; ++index) {
                    drawCharLine(text[index], g, drawX, y, color);
                    drawX += 18;
                }

                return y;
            }

            return y;
        }

        return y;
    }

    private static void drawCharLine(char[] glyph, Graphics graphics, int x, int y, int color) {
        // Glyphs starting at or beyond 240 in x or 320 in y are skipped, matching the 240 by 320
        // area the loading screen fills.
        if (x >= 240) {
            return;
        }
        if (y >= 320) {
            return;
        }
        graphics.setColor(color);
        graphics.drawChar(glyph[0], x, y, 0);
    }

    /**
     * Clears all per-level state, keeping only effects of type 10, and resets levelSlot to 0 so
     * computeUnlockBits starts from zero. With releaseImages true it also drops every loaded image
     * group and mesh atlas; advanceLoadLite passes false to keep them.
     */
    private static void unloadLevel(boolean releaseImages) {
        levelActive = false;
        Actor.waveCount = 0;
        Actor.resetWaveState();

        MapEffect effect;
        for (short index = 0; index < effects.size(); ++index) {
            // The index is stepped back after each removal so the next effect is still examined.
            if ((effect = (MapEffect)effects.elementAt(index)).type != 10) {
                effects.removeElementAt(index);
                --index;
            }
        }

        levelSlot = 0;
        counters = null;
        slotValues = null;
        shortTable = null;
        byteTableA = null;
        animTable = null;
        mapData = null;
        mapCols = -1;
        mapIndexB = -1;
        stage = -1;
        levelLoaded = false;
        resetKeys();
        needsReload = true;
        clearLevelObjects();
        Actor.mainActor = null;
        Actor.tertiaryActor = null;
        Actor.secondaryActor = null;
        levelState = null;
        levelTimer = 0;
        mapCols = -1;
        mapIndexB = -1;
        stage = -1;
        focusActor = null;
        levelLoaded = false;
        resetLevelState();
        levelCleared = false;
        levelStats[0] = 0;
        levelStats[1] = 0;
        levelStats[2] = 0;
        levelStats[3] = 0;
        System.gc();
        if (releaseImages) {
            for (int index = 0; index < images.length; ++index) {
                images[index] = null;
            }

            for (int index = 0; index < meshes.length; ++index) {
                meshes[index].atlas = null;
            }

            meshBytes = null;
        }

        System.gc();
    }

    /**
     * Loads or releases one image group. In town an unforced group not in townImageGroups is
     * skipped. Group 10 is never loaded. A forced group is created if missing. Otherwise the group
     * is kept or loaded when bit levelSlot of MeshData.masks[group] is set, except group 21, and
     * released when that bit is clear.
     */
    private static void loadGli(int group, boolean force) {
        boolean needed;
        if (levelIndex == 0) {
            needed = false;
            for (short index = 0; index < townImageGroups.length; ++index) {
                if (townImageGroups[index] == group) {
                    needed = true;
                    break;
                }
            }
        } else {
            needed = true;
        }

        if (!needed && !force) {
            return;
        }
        if (group == 10) {
            return;
        }

        try {
            if (force) {
                if (images[group] == null) {
                    images[group] = Image.createImage(imagePaths[group]);
                }
            } else if ((MeshData.masks[group] & 1L << levelSlot) != 0L) {
                // the mask holds one bit per level slot that uses this image
                if (images[group] == null && group != 21) {
                    images[group] = Image.createImage(imagePaths[group]);
                }
            } else if (images[group] != null) {
                images[group] = null;
            }
        } catch (IOException ex) {
            // A load failure writes the message in red on screenGraphics instead of throwing, and
            // the group stays null.
            screenGraphics.setColor(16711680);
            screenGraphics.drawString(new StringBuffer().append("!!!!!!!!bug").append(imagePaths[group]).append(group).toString(), 50, 50, 0);
        }

        new StringBuffer().append("loadGli : ").append(group).toString();
    }

    /**
     * Adds to levelSlot the sub-level counts of all levels before levelIndex, plus subLevelIndex.
     * With counts {1, 3, 4}, levelIndex 2 and subLevelIndex 1 it adds 1 + 3 + 1 = 5. It adds onto
     * the current value, so levelSlot must already be zero.
     */
    private static void computeUnlockBits() {
        for (int index = 0; index < subLevelCounts.length; ++index) {
            if (index < levelIndex) {
                levelSlot += subLevelCounts[index];
            }
        }

        levelSlot += subLevelIndex;
    }

    /**
     * Combines size bytes from bytes[index] onward, most significant first. For {0x01, 0x02} with
     * size 2 the result is 258. Masking with 255 stops sign extension, so the byte -1 adds 255. A
     * size above 4 shifts the earliest bytes out of the int.
     */
    static int readBigEndianInt(byte[] bytes, int index, int size) {
        int result = 0;

        for (int i = 0; i < size; ++i) {
            result <<= 8;
            result |= bytes[index + i] & 255;
        }

        return result;
    }
}
