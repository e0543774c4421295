/*
 * The central full-screen canvas of the game, run on its own thread: it holds the game's shared
 * state in static fields, loads the resources, reads the keys and touch point, and paints every
 * screen from the logo to play and the menus.
 */
import com.nokia.mid.ui.DirectUtils;
import com.nokia.mid.ui.FullCanvas;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Calendar;
import java.util.Date;
import java.util.Random;
import java.util.Vector;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Controllable;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

/*
 * The game thread repaints about every 80 ms. A pool of 300 reusable Actor shells is threaded into
 * a free list and an active list through nextShell/prevShell; activateActor and deactivateShell
 * move shells between the two lists and keep actorShellIds (table id to shell) in step. Each frame,
 * updateActors advances the actors, starts or steps the current script, brings in or releases
 * actors by testing their stored bounds against viewRect, then places the camera and recomputes
 * depths. drawLevel then draws the background layers, the actors in depth order and the overlays or
 * effects for the current state. init must allocate the pool before any shell method runs, and
 * changeState resets per-state counters on every state switch.
 *
 * The shared state holds stage and load counters, menu and shop cursors, combat numbers, images
 * that start as null, and fixed tables of screen rectangles and numeric ids. The static block
 * resets further fields of the class and gives its seed arrays their starting contents.
 * FullCanvas is Nokia's Canvas subclass that draws over the whole screen, with no softkey command
 * area.
 *
 * The play state also holds the current stage, the actor chain, the message queue, the HUD images,
 * the item slots and the menu position. fireTrigger resolves a trigger reference. It either queues
 * a message and switches to state 10, or it moves to another stage and runs a script. paintPlay
 * reads keys and draws the HUD panel, allies, item slots, combo counter and screen shake, then
 * updates the ally flags. For chapters other than 0, loadHudImages and loadHudSprites must run
 * before paintPlay, and releaseResources drops what they loaded. The number helpers share
 * numberEndX, so a caller can place more drawing right after the last digit.
 *
 * Drives the whole game from paint. Each repaint takes one key state from a six-slot queue and
 * derives newly pressed, double-tapped and held keys. It then either shows a pause prompt, or
 * updates introScreen and runs one step of the screen chosen by gameState. Screens draw
 * themselves, read input through isJustPressed and hit tests, and move on with changeState, so
 * every frame is both a render and an input step. Overlays come from the MapEffect objects in
 * eventQueue. After the switch animTick advances, and the two soft-key masks are replayed as
 * keyReleased(-6) or keyReleased(-7).
 * 游戏主画布，继承自FullCanvas（占满整个屏幕），并实现Runnable接口。
 *
 * Draws and drives the front-end screens of a 240 by 320 canvas: a tiled background with a title, a
 * three-row menu, a two-option list, an item list with a bouncing cursor, paged help text and
 * rising story text. Every draw helper paints on screenGraphics, so that field must be set before
 * any helper runs. Image groups are loaded on demand by loadImageSet. The particle arrays must
 * exist before the particle updaters run: their first call only seeds positions, and later calls
 * move and draw. Input goes through handleMenuInput, which changes screens with changeState, and
 * updateTextScroll opens a Page once its text has risen far enough.
 *
 * Paints the game's menu screens on a full-screen canvas and handles their input within the same
 * call: a home screen with two sliding panels, a tabbed scene menu, a scrolling task list and its
 * detail page, a shop entry screen and a shop item list. Each draw method paints first and then
 * polls keys with isJustPressed and touch with the hit-test helpers, then updates static cursor
 * fields or calls changeState. A screen reads what an earlier screen left behind in the static
 * fields, so the order in which screens are shown decides which values they see. For example, the
 * task detail page finds its entry from the scroll offset, cursor row and group kind that
 * drawTaskList set. Entry.entries is indexed as groups of entries sorted by their menuGroup;
 * countByKind and countBefore give each group's size and start index.
 *
 * Draws and drives an inventory or shop screen, and handles quick-slot use.
 * drawItemScreen shows a 3×6 page of icons taken from the shared item lists, a quick-slot bar, the
 * player's gold, tab arrows and pop-up panels, choosing what to show from gameState, choiceCount,
 * itemTab, tradeTab and the listMode argument. Helper methods tile images into bordered panels
 * and crop the last row and column of tiles so they fit. Quick-slot contents are kept in quickSlots
 * as (type, value) pairs, one pair per slot: assignSlot writes them, while drawSlotRow and useSlot
 * read them and clear pairs whose item no longer exists. The touch helpers move the stored touch
 * point off-screen once it hits, so one touch triggers one action.
 *
 * Renders a five-mode selection and upgrade screen for players[0] and turns key input into moves
 * between those modes. drawSkillMenu reads the shared static fields (skillMenuMode, cursor,
 * optionCursor, barCursor, skillDetailOpen) each frame to pick which overlays to paint, and
 * handleSkillInput changes those same fields. Any handleSkillInput path that leaves its switch
 * through break ends by setting skillMenuMode to 1, while paths that return keep the current mode.
 * cursorX and cursorY are recorded while mode 1 is drawn and reused when mode 2 draws its list, and
 * mode 4 passes rows 23 to 25 of properties to the Hero skill upgrade methods, reporting the
 * outcome through MapEffect.addMessage.
 *
 * Draws and drives two menu screens of a canvas game: a level-up store for the first hero, and an
 * equipment screen where a party member's parts are filled from a grid of owned items. Each paint
 * method renders its screen and, when its redraw flag is true, also reads keys or taps to advance a
 * small state machine kept in static fields: buyMode and buyStep for the store, equipMode for
 * equipment. paintInventory writes the selected cell into selectedCell and sets gridChoice, cursorX
 * and cursorY, and handleInventoryInput reads them, so a paint must come before the matching input
 * pass. Owned items live in slots; filterInventory sorts them by category and fills items with
 * decimal-string indices into slots, and equipping an item updates both lists.
 *
 * Inventory, save data and the tutorial run on the shared state. Items picked up go into slots
 * through addItem or addItemAndNotify, which stack by id and notify currentPage. The filter methods
 * then fill items with decimal index strings that getSlotAt and getItemAt parse back. Item use
 * returns a code of 0, 1 or 2 telling whether the stack is now empty. Save metadata lives in
 * parallel per-slot arrays, and writeGameState and readGameState stream the whole game in one fixed
 * order that both must keep. The tutorial steps TrainingEntry.index up to tutorialEnd, driven by
 * key checks in updateTutorial.
 *
 * The game's packed resources are loaded into the shared fields. The sprite table comes from /a.bin
 * and the string table from /s.bin. Level data is one chunk of /c.bin, picked by levelSlot:
 * loadChunkData reads it and parseRecords then splits it into records and groups. Framed UI pieces
 * are built from corner images plus filled rectangles, so the matching loadImages group must be
 * loaded before they are drawn. Key events become bit masks, and snapshots of the current mask are
 * pushed into a small ring buffer for later reading.
 *
 * Loads a game level in small resumable steps and draws the text and number glyphs used on screen.
 * enterLevel records the target level and marks a change as pending. advanceLoad (full) or
 * advanceLoadLite (reload while keeping images) is then called repeatedly; each call applies any
 * pending level change, runs the one branch chosen by loadStep, advances loadStep and returns it.
 * The last step starts the level and switches the game state. Image groups are loaded or released
 * by preloadGroup and loadGli, using levelSlot from computeLevelSlot as a bit index into
 * MeshData.masks.
 *
 * Helpers play music, read big-endian resource data, load images and paint menu screens through the
 * shared screenGraphics. updateMusic maps gameState and bossHp to a theme index. It rebuilds
 * musicPlayer only when that index differs from currentMusic, and it stops playback when musicOn is
 * false. Binary packs are located through offsetTable, whose cumulative 4-byte offsets give each
 * chunk's length. paintMenu branches on bossHp and menuState, and it advances the slide and cursor
 * counters on every paint, so those animations run at the paint rate.
 *
 * Drives a full-screen inventory and shop screen: the option menu opened on an item, the discard,
 * buy and sell quantity dialogs, and their drawing helpers for tabs, labels, choice icons, option
 * lists and a bottom dialog. handleItemMenuInput reads menuCursor and itemMenuType to act on the
 * item at selectedIndex; it either moves choiceCount or raises flags such as discardDialogShown,
 * which the calling code then routes to handleCountInput. Each quantity dialog keeps its own count
 * and max, and buy and sell use a second confirm press to dismiss their result screen.
 *
 * Draws a status screen for one hero, chosen from players by memberIndex, and when active
 * also reads input to move a cursor over three stat rows, raise a stat, switch heroes or leave.
 * drawCharacterPanel paints in a fixed order: backdrop, frame, header strip, portrait and level,
 * points, stat rows, HP/MP/experience gauges, attribute grid, then hint. Input is read last, so
 * any change shows on the next frame. The static fields memberIndex, statRow, slideOffset
 * and the bob fields carry state between frames. drawBouncingArrow advances a bob animation that
 * all its callers share.
 *
 * Runs the game's front-end menus on a full-screen canvas: key and touch input drives a small state
 * machine, and draw methods paint the matching layer each frame. menuState picks the layer. -1 is a
 * column of buttons, 0 is a paged view, 1 is a slot list for loading and 2 (options only) is a slot
 * list for saving. buttonRow is the highlighted button, promptShown holds a two-press action, and
 * confirmOpen holds a slot message. Two toggle animations run on musicOn/musicTurningOff/musicSlide
 * and vibrationOn/vibrationTurningOff/vibrationSlide: input starts them, and drawMenuButtons counts
 * them down and finishes them. Per-slot data lives in parallel arrays indexed by slot, where -1 in
 * saveLevels marks an empty slot.
 *
 * Only a few fields belong to one canvas object, such as the repaint and frame counters, the
 * running flag, the sleep time and the buffer images. The state is made of images, int, short,
 * byte and char arrays, Vectors, a media Player, a Random and a DataInputStream.
 */
public final class GameCore extends FullCanvas implements Runnable {

    // actor classes whose depth is not recomputed from their position
    private static int[] fixedDepthClasses = {13, 10, 12, 14, 17, 19};

    static boolean scriptPlaying;

    private static String[] imagePaths;

    static byte gliCount;

    public static Image[] images;

    /**
     * Four shorts per actor id, read by getActorBounds starting at index id << 2; for example, id
     * 3 uses entries 12 to 15.
     */
    static short[] actorBounds;

    /**
     * Pool of 300 Actor objects created once in init; a shell number is an index into this
     * array and into the parallel link arrays.
     */
    static Actor[] actorShells;

    /**
     * nextShell and prevShell form doubly linked lists in which every shell sits either in the
     * active list (from activeHead) or in the free list (from freeHead), with -1 ending a list.
     */
    static short[] nextShell;

    private static short[] prevShell;

    static int activeHead;

    private static int freeHead;

    /**
     * Singly linked depth order that drawLevel rebuilds every frame from the active shells.
     */
    private static short[] drawNext;

    /**
     * Holds the next shell before the current actor runs, so iteration goes on even if that actor
     * deactivates its own shell and relinks it into the free list.
     */
    private static int iterShell;

    /**
     * Negative ids for shells whose actor has no table entry; findShell recovers the shell from
     * the low six bits of the negated id, e.g. shell 5 starts at -69 and 69 & 63 = 5.
     */
    private static int[] tempIds;

    private static int activeCount;

    private static int scriptCount;

    private static short[] scriptLengths;

    private static byte[] scriptActorCounts;

    /**
     * Per script, the actor ids it drives; only the first scriptActorCounts[script] entries are
     * read.
     */
    private static short[][] scriptActors;

    static byte[][][] scriptData;

    static int currentScript;

    /**
     * -1 means the current script has not been set up; after setup it counts frames up to
     * scriptLengths[currentScript].
     */
    static int scriptFrame;

    static int scriptTime;

    /**
     * Actor id that is flagged 0x40 and released when the current script ends; it must be a valid
     * id by then, because it indexes actorShellIds.
     */
    static int scriptOwner;

    static Actor cameraTarget;

    private static boolean scriptRunning;

    /**
     * A negative cameraPriority makes the camera use the matching lock coordinate instead of
     * following its target; both are reset to 0 and -1 every frame.
     */
    private static int cameraLockX;

    private static int cameraLockY;

    private static int cameraPriorityX;

    private static int cameraPriorityY;

    static int cameraX;

    static int cameraY;

    /**
     * Left, top, right and bottom of the visible area in map pixels, 240 wide and
     * Config.viewHeight tall.
     */

    private static int viewCenterX;

    private static int viewCenterY;

    private static boolean cameraFixed;

    private static int actorCount;

    /**
     * Per-actor bits tested in updateActors: 0x10 keeps an actor in range regardless of the view,
     * 8 is required and 4 or 0x400 prevent activation, and 0x40 is set when a script owner ends.
     */
    static int[] actorFlags;

    static short selectedItem;

    static boolean soundOn;

    static int levelIndex;

    static int subLevelIndex;

    /**
     * Shell of each table actor, or -1 while it is inactive.
     */
    static short[] actorShellIds;

    private static int updateCount;

    /**
     * Actor id that updateActors activates whatever its bounds, unless its 0x400 flag is set.
     */
    private static int forcedActor;

    private static boolean shaking;

    private static int shakeCount;

    private static int shakeOffset;

    static boolean exitRequested;

    private static long lastHideTime;

    static byte saveSlotUnused;

    static Image splashImage;

    static byte menuMode;

    static int gameState;

    private static byte returnState;

    static Graphics screenGraphics;

    private boolean menuOpen;

    private boolean helpOpen;

    private String[] mainMenuItems;

    private boolean isSlotUsed;


    private short[] pauseMenuItems;

    private short[] pauseMenuItemsExtended;

    private byte tradeMode;

    private static byte storeCursor;

    static short[] itemCounts;

    private int[] numberKeyCodes;

    private byte numberKeyIndex;

    private static byte transitionStep;

    private static int drawFrameCount;

    static boolean simpleBackground;

    private static short[][] properties;

    private int[][] hintPositions;

    static int[] mapWidths;

    static int[] mapHeights;

    private static int[] mapPixelWidths;

    private static int[] mapPixelHeights;

    private static boolean tilesDirty;

    private static int tileLeft;

    private static int tileRight;

    private static int tileTop;

    private static int tileBottom;

    private static Image[] farLayers;

    private static Image[] nearLayers;

    private boolean firstFrame;

    private boolean loading;

    private byte itemLimit;

    private int inputTimer;

    static boolean isDebugMode() {
        return false;
    }

    static boolean isSpecialClass(Actor actor) {
        for (byte index = 0; index < partyClassIds.length; index++) {
            if (partyClassIds[index] == actor.typeId) {
                return true;
            }
        }
        return false;
    }

    /**
     * Puts all 300 shells back into one free list in order 0 to 299 and empties the active list;
     * the arrays must already exist, so init has to run first.
     */
    private static void resetShells() {
        activeCount = 0;
        for (int shell = 0; shell < 300; shell++) {
            nextShell[shell] = (short) (shell + 1);
            prevShell[shell] = (short) (shell - 1);
            actorShells[shell].shellIndex = -1;
            if (actorShells[shell].spriteSheet != null && actorShells[shell].spriteSheet.atlas != null) {
                actorShells[shell].spriteSheet.atlas = null;
            }
            actorShells[shell].reset();
            // Seeds each shell's temporary id so that -(id) & 63 equals the shell number for
            // shells below 64.
            tempIds[shell] = -shell - 64;
        }
        prevShell[0] = -1;
        nextShell[299] = -1;
        activeHead = -1;
        freeHead = 0;
    }

    /**
     * Takes the shell at the head of the free list and returns null if the pool is empty; the
     * shell leaves the free list only when the actor may be activated and activate succeeds,
     * otherwise it stays free.
     */
    static Actor activateActor(int actorId, boolean force) {
        new StringBuffer("actor #").append(actorId).append(" has been already activated.").toString();
        short shell;
        if ((shell = (short) freeHead) < 0) {
            return null;
        }
        int canActivate;
        // Nonzero unless a table id already has a shell and force is false, so a plain call never
        // activates the same table actor twice.
        if ((canActivate = actorId >= 0 && !force && actorShellIds[actorId] >= 0 ? 0 : 1) != 0
                && actorShells[shell].activate(shell, actorId)) {
            if (actorId >= 0) {
                actorShellIds[actorId] = shell;
            } else {
                // actors without a table entry get a temporary negative id
                actorId = actorShells[shell].stageIndex = tempIds[shell];
            }
            // Removes the shell from the front of the free list and clears the back link of the
            // new free head.
            if ((freeHead = nextShell[shell]) >= 0) {
                prevShell[freeHead] = -1;
            }
            // Pushes the shell onto the front of the active list, so the newest actors are visited
            // first.
            nextShell[shell] = (short) activeHead;
            if (activeHead >= 0) {
                prevShell[activeHead] = shell;
            }
            activeHead = shell;
            activeCount++;
            new StringBuffer(" ++ _active_actors_count ").append(activeCount).append(" : actorID = ").append(actorId)
                    .append(" : shellID = ").append(shell).append(", pos = (").append(actorShells[shell].posX >> 8).append(", ")
                    .append(actorShells[shell].posY >> 8).append(")").append(", class = ")
                    .append(actorId < 0 ? "unknown now"
                    : new StringBuffer(" kActorClass.ACTOR_CLASS_NAMES[ s_actorShells[shell_id].m_classID ](").append(0)
                    .append(")").toString()).toString();
            // Only actors with a table entry get activate(); those with a temporary id are
            // returned as initialised.
            if (actorId >= 0) {
                actorShells[shell].initState();
            }
            return actorShells[shell];
        }
        return null;
    }

    /**
     * Releases a shell only if the actor's release() agrees; otherwise nothing changes and null is
     * returned. Any exception, such as an out-of-range shell like slot -1, also yields null.
     */
    static Actor deactivateShell(int shell) {
        try {
            if (!actorShells[shell].deactivate()) {
                return null;
            }
            int actorId;
            if ((actorId = actorShells[shell].stageIndex) >= 0) {
                actorShellIds[actorId] = -1;
            } else {
                // Moves the shell to a fresh temporary id with the same low six bits, so old
                // negative ids stop matching in findShell; e.g. -69 becomes -133, and 133 & 63 is
                // still 5.
                tempIds[shell] -= 64;
            }
            // Unlinks the shell from the active list, moving activeHead on if it was first, then
            // pushes it onto the front of the free list.
            if (prevShell[shell] >= 0) {
                nextShell[prevShell[shell]] = nextShell[shell];
            } else {
                activeHead = nextShell[shell];
            }
            if (nextShell[shell] >= 0) {
                prevShell[nextShell[shell]] = prevShell[shell];
            }
            prevShell[shell] = -1;
            nextShell[shell] = (short) freeHead;
            if (freeHead >= 0) {
                prevShell[freeHead] = (short) shell;
            }
            freeHead = shell;
            activeCount--;
            new StringBuffer(" -- _active_actors_count ").append(activeCount).append(" : actorID = ").append(actorId)
                    .append(" : shellID = ").append(shell).append(", pos = (").append(actorShells[shell].posX >> 8).append(", ")
                    .append(actorShells[shell].posY >> 8).append(")").append(", class = ")
                    .append(" kActorClass.ACTOR_CLASS_NAMES[ s_actorShells[shellID].m_classID ]").append("(").append(0)
                    .append(")").toString();
            return actorShells[shell];
        } catch (Exception exception) {
            return null;
        }
    }

    /**
     * Table ids map directly through actorShellIds. Negative ids yield a shell only while they
     * still equal that shell's current temporary id; otherwise the result is -1.
     */
    private static int findShell(int actorId) {
        if (actorId >= 0) {
            return actorShellIds[actorId];
        }
        int shell = -actorId & 0x3f;
        if (actorId == tempIds[shell]) {
            return shell;
        }
        return -1;
    }

    /**
     * Returns the first script whose actor list contains the id, or -1 if none does.
     */
    static int findScriptForActor(int actorId) {
        for (int script = 0; script < scriptCount; script++) {
            for (int index = 0; index < scriptActorCounts[script]; index++) {
                if (scriptActors[script][index] == actorId) {
                    return script;
                }
            }
        }
        return -1;
    }

    private static void resetCamera() {
        cameraPriorityX = 0;
        cameraPriorityY = 0;
        cameraLockX = -1;
        cameraLockY = -1;
        cameraX = 0;
        cameraY = 0;
    }

    /**
     * Empties the pool, clears every table-to-shell mapping and all script, camera and shake
     * state. The zeroed view rectangle is what the next updateActors uses for its activation pass,
     * because the camera is only moved after that pass.
     */
    private static void resetLevel() {
        tilesDirty = true;
        resetShells();
        Actor.scriptDone = false;
        updateCount = 0;
        for (int actorId = 0; actorId < actorCount; actorId++) {
            actorShellIds[actorId] = -1;
        }
        currentScript = -1;
        scriptFrame = -1;
        scriptOwner = -1;
        cameraTarget = null;
        scriptRunning = false;
        resetCamera();
        shaking = false;
        viewRect[0] = 0;
        viewRect[1] = 0;
        viewRect[2] = 0;
        viewRect[3] = 0;
        System.gc();
    }

    /**
     * Runs in a fixed order: actor updates, script setup or advance, bringing actors in or out by
     * the view, camera placement, depth, tile range, and finally the camera lock for the next
     * frame.
     */
    private static void updateActors() {
        Actor.tickPhase();
        for (int shell = activeHead; shell >= 0; shell = iterShell) {
            iterShell = nextShell[shell];
            Actor actor = actorShells[shell];
            // While a script runs, only actors listed in it step through runScript; with
            // scriptPlaying set but scriptRunning not yet set, no actor is updated at all.
            if (scriptPlaying && actor.scriptSlot >= 0 && scriptRunning) {
                for (int index = 0; index < scriptActorCounts[currentScript]; index++) {
                    if (scriptActors[currentScript][index] == actor.stageIndex) {
                        actor.updateScript();
                    }
                }
            } else if (!scriptPlaying && !scriptRunning && actor != null) {
                actor.update();
            }
        }
        if (currentScript >= 0) {
            // First frame of a script: clears every active actor's scriptSlot, force-activates
            // each listed table actor that has no shell, and runs its first script step.
            if (scriptFrame < 0) {
                // first frame of the script: bring in every actor it uses
                for (int shell = activeHead; shell >= 0; shell = nextShell[shell]) {
                    actorShells[shell].scriptSlot = -1;
                }
                scriptFrame = 0;
                scriptTime = 0;
                for (int index = 0; index < scriptActorCounts[currentScript]; index++) {
                    short actorId = scriptActors[currentScript][index];
                    int shell;
                    Actor actor;
                    if ((shell = findShell(actorId)) < 0) {
                        if (actorId >= 0) {
                            actor = activateActor(actorId, true);
                        } else {
                            actor = null;
                        }
                    } else {
                        actor = actorShells[shell];
                    }
                    actor.scriptSlot = index;
                    actor.scriptIndex = 0;
                    actor.counter = 0;
                    actor.updateScript();
                }
                // After setup the frame count is 1 and the time 3; each later frame adds 3 to the
                // time. With a length of 10 the script ends on the ninth frame after setup.
                scriptFrame = 1;
                scriptTime = 3;
                scriptRunning = true;
                scriptRunning = true;
            } else {
                scriptTime += 3;
                if (++scriptFrame >= scriptLengths[currentScript]) {
                    currentScript = -1;
                    scriptFrame = -1;
                    short shell;
                    // Marks the owner with 0x40 and releases its shell if it is active, then
                    // clears all script and camera-target state.
                    if ((shell = actorShellIds[scriptOwner]) >= 0) {
                        actorFlags[scriptOwner] |= 0x40;
                        deactivateShell(actorShells[shell].shellIndex);
                    }
                    scriptOwner = -1;
                    cameraTarget = null;
                    scriptRunning = false;
                    scriptPlaying = false;
                    forcedActor = -1;
                }
            }
        }
        // Streams table actors in and out, using the reusable Actor.boundsBuffer array for each bounds
        // lookup.
        for (int actorId = 0; actorId < actorCount; actorId++) {
            int flags = actorFlags[actorId];
            if (actorShellIds[actorId] < 0) {
                // An inactive actor is activated when it has flag 8 without 4 or 0x400 and is
                // either flagged 0x10 or overlaps the view, or when it is forcedActor and lacks
                // 0x400.
                if (((flags & 0x10) != 0 || RandomUtil.intersects(viewRect, getActorBounds(actorId, Actor.boundsBuffer)))
                        && (flags & 4) == 0 && (flags & 0x400) == 0 && (flags & 8) != 0
                        || forcedActor == actorId && (flags & 0x400) == 0) {
                    Actor actor = activateActor(actorId, false);
                    if (isStageLocked() && isAlwaysActive(actor)) {
                        deactivateShell(actor.shellIndex);
                    }
                }
            } else {
                int shell;
                Actor actor;
                // An active actor is released only when it lacks 0x10, lies outside the view and
                // is not an always-active kind.
                if ((flags & 0x10) == 0 && !RandomUtil.intersects(viewRect, getActorBounds(actorId, Actor.boundsBuffer))
                        && (shell = findShell(actorId)) >= 0 && !isAlwaysActive(actor = actorShells[shell])) {
                    deactivateShell(actor.shellIndex);
                }
            }
        }
        refreshView();
        cameraPriorityX = 0;
        cameraPriorityY = 0;
        cameraLockX = -1;
        cameraLockY = -1;
        int shell = activeHead;
        while (shell >= 0) {
            short next = nextShell[shell];
            Actor actor = actorShells[shell];
            shell = next;
            // Depth becomes screen y plus 20 for kinds not in fixedDepthClasses, so actors lower
            // on screen are drawn later.
            if (hasDynamicDepth(actor) && !simpleBackground && levelIndex != 0) {
                actor.depth = (actor.posY >> 8) - cameraY + 20;
            }
        }
        if (!simpleBackground && levelIndex != 0) {
            tilesDirty = false;
            // Sixteen columns cover the 240-pixel view; the row span rounds viewHeight up to whole
            // 16-pixel tiles.
            int left = cameraX / 16;
            int right = left + 15;
            int topTile = cameraY / 16;
            int bottom = topTile + (Config.viewHeight + 16 - 1) / 16;
            tileLeft = left;
            tileTop = topTile;
            tileRight = right;
            tileBottom = bottom;
            if (tileLeft != left || tileRight != right) {
                tileLeft = left;
                tileRight = right;
            }
            if (tileTop != topTile || tileBottom != bottom) {
                tileTop = topTile;
                tileBottom = bottom;
            }
        }
        // Sets priority -5 and locks both axes to the target's current position for the next
        // frame.
        if (cameraTarget != null && scriptRunning) {
            int targetPosX = cameraTarget.posX >> 8;
            if (-5 < cameraPriorityX) {
                cameraPriorityX = -5;
                cameraLockX = targetPosX;
            }
            int targetPosY = cameraTarget.posY >> 8;
            if (-5 < cameraPriorityY) {
                cameraPriorityY = -5;
                cameraLockY = targetPosY;
            }
        }
        updateCount++;
    }

    /**
     * Places the camera on the script's target, the fixed view centre or the lead actor (the view
     * centre too while no party is spawned), clamps it to the map and recomputes viewRect.
     */
    static void refreshView() {
        int targetX;
        int targetY;
        // Picks the point to follow: the script's camera target, the fixed view centre, or the
        // player, unless a lock coordinate overrides it.
        if (scriptPlaying) {
            targetX = cameraPriorityX < 0 ? cameraLockX : cameraTarget.posX >> 8;
            targetY = cameraPriorityY < 0 ? cameraLockY : cameraTarget.posY >> 8;
        } else if (cameraFixed || Actor.leadActor == null) {
            targetX = viewCenterX;
            targetY = viewCenterY;
        } else {
            targetX = cameraPriorityX < 0 ? cameraLockX : Actor.leadActor.posX >> 8;
            targetY = cameraPriorityY < 0 ? cameraLockY : Actor.leadActor.posY >> 8;
        }
        // Centres the target horizontally in the 240-pixel view and clamps the left edge to 0 and
        // to the map width at 16 pixels per tile minus 240; e.g. a target at x 100 gives -20,
        // which clamps to 0.
        targetX -= 120;
        if (targetX <= 0) {
            targetX = 0;
        }
        if (targetX >= mapPixelWidths[0] - 240) {
            targetX = (mapWidths[0] << 4) - 240;
        }
        int top;
        // Outside state 17, half of viewHeight plus 38 is subtracted, so the top edge sits 19
        // pixels higher than plain centring and the target appears lower in the view.
        if (gameState != 17) {
            top = targetY - (Config.viewHeight + 38) / 2;
        } else {
            top = targetY - Config.viewHeight / 2;
        }
        if (top <= 0) {
            top = 0;
        }
        if (top >= mapPixelHeights[0] - Config.viewHeight) {
            top = (mapHeights[0] << 4) - Config.viewHeight;
        }
        cameraX = targetX;
        cameraY = top;
        // startShake sets a count of 4 and an offset of 4, so five frames get offsets of -4, +4,
        // -4, +4 and -4 before shaking ends.
        if (shaking) {
            shaking = --shakeCount >= 0;
            shakeOffset = -shakeOffset;
            cameraY += shakeOffset;
        }
        viewRect[0] = (short) cameraX;
        viewRect[1] = (short) cameraY;
        viewRect[2] = (short) (cameraX + 240);
        viewRect[3] = (short) (cameraY + Config.viewHeight);
        viewCenterX = cameraX + 120;
        viewCenterY = cameraY + Config.viewHeight / 2;
        viewRect[0] = (short) cameraX;
        viewRect[1] = (short) cameraY;
        viewRect[2] = (short) (cameraX + 240);
        viewRect[3] = (short) (cameraY + Config.viewHeight);
        viewCenterX = cameraX + 120;
        viewCenterY = cameraY + Config.viewHeight / 2;
        // Locks last only one frame; the block at the end of this method sets them again while a
        // script with a camera target is running.
    }

    /**
     * Also zeroes cameraX, which the next updateActors recomputes.
     */
    static void startShake() {
        cameraX = 0;
        shakeOffset = 4;
        shaking = true;
        shakeCount = 4;
        Main.vibrate();
    }

    /**
     * Draws the background, the actors in depth order, then the state-dependent overlays or the
     * eventQueue.
     */
    private void drawLevel(Graphics graphics) {
        graphics.setClip(0, 0, 240, 320);
        if (!simpleBackground && levelIndex != 0) {
            // far layer scrolls at half speed
            screenGraphics.setClip(0, 0, 240, 100);
            // Counts the copies of the far image needed to span the map; e.g. a 960-pixel map and
            // a 400-pixel image give 2 plus 1, so 3 copies.
            int farCount = (mapWidths[0] << 4) / farLayers[0].getWidth();
            if (mapWidths[0] << 4 != farLayers[0].getWidth()) {
                farCount++;
            }
            for (byte index = 0; index < farCount; index++) {
                int x;
                // Scrolls at half the camera speed and draws only copies that overlap the
                // 240-pixel width.
                if ((x = index * farLayers[0].getWidth() - (cameraX >> 1)) >= -farLayers[0].getWidth() && x <= 240) {
                    screenGraphics.drawImage(farLayers[0], x, 0, 20);
                }
            }
            flushLayer();
            screenGraphics.setClip(0, 0, 240, 320);
            int nearCount = (mapWidths[0] << 4) / nearLayers[0].getWidth();
            if (mapWidths[0] << 4 != nearLayers[0].getWidth()) {
                nearCount++;
            }
            for (byte index = 0; index < nearCount; index++) {
                int x;
                if ((x = index * nearLayers[0].getWidth() - cameraX) >= -nearLayers[0].getWidth() && x <= 240) {
                    // The near layer scrolls at full camera speed and is drawn at y 82.
                    screenGraphics.drawImage(nearLayers[0], x, 82, 20);
                }
            }
        } else {
            drawTileMap(screenGraphics);
            drawFrameCount++;
        }
        // sort visible actors by depth into a linked draw list
        int sortedHead = -1;
        for (int shell = activeHead; shell >= 0; shell = nextShell[shell]) {
            int depth;
            if ((depth = actorShells[shell].depth) >= 0) {
                int current = sortedHead;
                int previous = -1;
                for (; current >= 0 && actorShells[current].depth < depth; current = drawNext[current]) {
                    previous = current;
                }
                if (previous < 0) {
                    sortedHead = shell;
                } else {
                    drawNext[previous] = (short) shell;
                }
                drawNext[shell] = (short) current;
            }
        }
        iterShell = sortedHead;
        int shadowDrawn = 0;
        while (iterShell >= 0) {
            screenGraphics.setClip(0, 0, 240, 320);
            // The shadow layer is drawn once, just before the first actor deeper than 20, so
            // shallower actors end up under it.
            if (actorShells[iterShell].depth > 20 && shadowDrawn == 0 && Actor.overlayPending) {
                Actor.flushDraw(screenGraphics);
                shadowDrawn = 1;
            }
            if (!isHiddenClass(actorShells[iterShell].typeId)) {
                actorShells[iterShell].render(graphics);
            }
            iterShell = drawNext[iterShell];
        }
        flushLayer();
        // In states 8 and 10 only the stage overlays are drawn and drawEffects is skipped; every
        // other state draws the eventQueue.
        if (gameState == 8 || gameState == 10) {
            switch (levelIndex) {
                case 0:
                case 3:
                case 5:
                case 6:
                case 8:
                    return;
                case 1:
                    // Stage type 1 reaches updateParticlesDown at every index, either here or by
                    // falling through to case 9.
                    if (subLevelIndex >= 4) {
                        updateParticlesDown(240, 320);
                        return;
                    }
                    // fall through
                case 9:
                    updateParticlesDown(240, 320);
                    break;
                case 2:
                    // For stage type 2, only the listed indices get the overlay.
                    if (subLevelIndex != 0 && subLevelIndex != 1 && subLevelIndex != 2 && subLevelIndex != 4 && subLevelIndex != 10
                            && subLevelIndex != 11 && subLevelIndex != 14) {
                        break;
                    }
                    updateParticlesUp(240, 320);
                    return;
                case 4:
                    updateParticlesDown(240, 320);
                    return;
                case 7:
                    updateParticlesUp(240, 320);
                    return;
                default:
                    break;
            }
            return;
        }
        drawEffects();
    }

    /**
     * Draws eventQueue in two passes and removes finished ones. Types 7 and 8 are never drawn here.
     */
    private static void drawEffects() {
        for (short index = 0; index < eventQueue.size(); index++) {
            MapEffect effect;
            if ((effect = (MapEffect) eventQueue.elementAt(index)).type != 5 && effect.type != 9 && effect.type != 7
                    && effect.type != 8) {
                effect.paint(screenGraphics);
                if (effect.isFinished()) {
                    eventQueue.removeElementAt(index);
                    --index;
                }
            }
        }
        // only the first effect of type 5 or 9 is drawn
        short index = 0;
        // Draws only the first type 5 or 9 effect found and removes it once it is finished.
        while (index < eventQueue.size()) {
            MapEffect effect;
            if ((effect = (MapEffect) eventQueue.elementAt(index)).type != 5 && effect.type != 9) {
                index++;
                continue;
            }
            effect.paint(screenGraphics);
            if (effect.isFinished()) {
                eventQueue.removeElementAt(index);
                return;
            }
            break;
        }
    }

    static boolean hasDynamicDepth(Actor actor) {
        for (byte index = 0; index < fixedDepthClasses.length; index++) {
            if (actor.typeId == fixedDepthClasses[index]) {
                return false;
            }
        }
        return true;
    }

    static boolean isAlwaysActive(Actor actor) {
        for (byte index = 0; index < alwaysActiveClasses.length; index++) {
            if (actor.typeId == alwaysActiveClasses[index]) {
                return true;
            }
        }
        return false;
    }

    static boolean isHiddenClass(int kind) {
        for (byte index = 0; index < hiddenClasses.length; index++) {
            if (kind == hiddenClasses[index]) {
                return true;
            }
        }
        return false;
    }

    static boolean isHeroClass(int id) {
        for (byte index = 0; index < heroClasses.length; index++) {
            if (id == heroClasses[index]) {
                return true;
            }
        }
        return false;
    }

    static boolean isStageLocked() {
        if ((0 & 1 << subLevelIndex) != 0) {
            return true;
        }
        return false;
    }

    /**
     * Row-major index into map layer 2, or -1 outside it; e.g. width 20, column 3, row 2 gives 43.
     */
    public static int getTileIndex(int column, int row) {
        if (column >= 0 && column < mapWidths[2] && row >= 0 && row < mapHeights[2]) {
            return row * mapWidths[2] + column;
        }
        return -1;
    }

    /**
     * Fills and returns the caller's array, so updateActors reuses Actor.boundsBuffer rather than
     * allocating a new one.
     */
    static short[] getActorBounds(int actorId, short[] out) {
        out[0] = actorBounds[actorId << 2];
        out[1] = actorBounds[(actorId << 2) + 1];
        out[2] = actorBounds[(actorId << 2) + 2];
        out[3] = actorBounds[(actorId << 2) + 3];
        return out;
    }

    /**
     * Builds the intro screen, loads saves, slot 1, resource names, the property table and game
     * data, then enters state 136 before switching to full-screen mode.
     */
    public GameCore() {
        int[] keyMasks = {32, 128, 2048, 8192};
        menuIndex = 0;
        selectedIndex = -1;
        scrollY = 0;
        menuImages = null;
        cursorX = 0;
        cursorY = 0;
        menuOpen = false;
        confirmOpen = false;
        helpOpen = false;
        mainMenuItems = new String[]{"\u65b0\u6e38\u620f", "\u7ee7\u7eed\u6e38\u620f"};
        isSlotUsed = false;
        pauseMenuItems = new short[]{30, 31, 39, 38, 32, 43};
        pauseMenuItemsExtended = new short[]{30, 31, 39, 38, 32, 40, 43};
        tradeMode = 0;
        String[] tradeLabels = {"\u4e70", "\u5356"};
        numberKeyCodes = new int[]{48, 49, 50};
        numberKeyIndex = 0;
        hintPositions = new int[][]{{60, 10}, {140, 42}, {10, 75}, {88, 110}, {160, 150}, {35, 180}};
        new Random();
        canAdvance = true;
        loading = false;
        inputLocked = false;
        itemLimit = 27;
        inputTimer = 0;
        (introScreen = new GameScreen(Main.app, 240, 320)).loadImages();
        introScreen.setKeyCodes(-6, -7);
        SaveStore.loadRecords();
        // Sets every record id to its own index.
        for (int index = 0; index < SaveStore.recordIds.length; index++) {
            SaveStore.recordIds[index] = index;
        }
        clearSaves();
        SaveStore.loadRecord(1);
        loadGliNames();
        loadPropertyTable();
        short soundValue = properties[34][0];
        // The five Config options always start false here, whatever the property table holds.
        Config.optionSound = false;
        short vibrationValue = properties[37][0];
        Config.optionVibration = false;
        short hintsValue = properties[38][0];
        Config.optionHints = false;
        short autoSaveValue = properties[39][0];
        Config.optionAutoSave = false;
        short speedValue = properties[40][0];
        Config.optionSpeed = false;
        // The enemies' attack wave comes from rows 41 and 42 of the property table: attacks per
        // wave and the pause after a wave, in frames.
        Actor.attackLimit = (byte) properties[41][0];
        Actor.waveLimit = properties[42][0];
        Hero2.loadConfig();
        slashImage = loadImage("/str_gang.img");
        loadLogo();
        initHeroes();
        Hero.loadUpgradeRequirements("/wuQiHechengList.bin");
        changeState(136);
        setFullScreenMode(true);
        countSegments();
        fillSegments();
    }

    /**
     * Reads a short count followed by that many UTF strings and turns each one into a resource
     * path by prefixing "/". Only the image array is sized here, and read errors are ignored,
     * leaving partial data.
     */
    private void loadGliNames() {
        DataInputStream stream = null;
        try {
            short count;
            imagePaths = new String[count = (stream = new DataInputStream(getClass()
                    .getResourceAsStream("/sGLIName.bin"))).readShort()];
            images = new Image[gliCount = (byte) count];
            for (int index = 0; index < count; index++) {
                imagePaths[index] = new StringBuffer("/").append(stream.readUTF()).toString();
            }
            stream.close();
        } catch (Exception exception) {
        } finally {
            if (stream != null) {
                try {
                    stream.close();
                } catch (IOException exception) {
                    exception.printStackTrace();
                }
            }
        }
    }

    /**
     * Allocates the shell pool and links it before starting the frame thread, because the thread
     * and every shell method depend on these arrays.
     */
    final void init() {
        actorShells = new Actor[300];
        nextShell = new short[300];
        prevShell = new short[300];
        drawNext = new short[300];
        tempIds = new int[300];
        for (int shell = 0; shell < 300; shell++) {
            actorShells[shell] = new Actor();
        }
        resetShells();
        loadStep = 0;
        new Thread(this).start();
    }

    private static void exitApp() {
        Main.app.destroyApp(true);
    }

    /**
     * Loops until exitRequested, running the intro screen until GameScreen.finished is set. frameStart
     * is only refreshed here once it is set, and the busy-wait also ends early if the clock goes
     * backwards.
     */
    public final void run() {
        while (!exitRequested) {
            if (!GameScreen.finished) {
                introScreen.run();
            } else {
                frameStart = System.currentTimeMillis();
            }
            Runtime.getRuntime();
            repaint();
            serviceRepaints();
            // wait out the rest of the 80 ms frame
            while (System.currentTimeMillis() < frameStart + 80L && System.currentTimeMillis() >= frameStart) {}
        }
        Main.app.destroyApp(true);
    }

    /**
     * Repeated hides within 2 seconds are ignored. In state 8, outside a running script or
     * condition 1, the game switches to pause state 9 on its first tab, set to return to play
     * (backAction 1), with the music switch musicOn held false across changeState and then
     * restored.
     */
    protected final void hideNotify() {
        pauseAudio();
        paused = true;
        long now;
        if ((now = System.currentTimeMillis()) - lastHideTime > 2000L) {
            if (gameState == 8) {
                if (scriptPlaying && scriptRunning || isFlagSet(1)) {
                    stopMusic();
                } else {
                    boolean savedMusicOn = musicOn;
                    stopMusic();
                    musicOn = false;
                    changeState(9);
                    pauseMenuIndex = 0;
                    pauseTab = 0;
                    pauseTabScroll = 0;
                    showCursor = false;
                    backAction = 1;
                    musicOn = savedMusicOn;
                }
            } else {
                stopMusic();
            }
            lastHideTime = now;
        }
    }

    protected final void showNotify() {}

    /**
     * Records the previous state and resets the step, timer and transition counters before the
     * state-specific setup, then calls updateMusic and requests garbage collection.
     */
    static void changeState(int state) {
        transitionStep = 0;
        returnState = (byte) gameState;
        gameState = state;
        animTick = 0;
        loadStep = 0;
        switch (gameState) {
            case 4:
                menuRow = 0;
                helpPageCount = 9;
                clipHeight = 166;
                break;
            case 9:
            case 25:
                initSprites();
                break;
            case 12:
                resetPages();
                break;
            case 26:
                taskScroll = 0;
                cursorRow = 0;
                MenuRenderer.reset();
                break;
            case 27:
                storeCursor = 0;
                break;
            case 134:
                introScreen.loadLastImage();
                break;
            default:
                break;
        }
        updateMusic();
        System.gc();
    }

    /**
     * Kinds never released for leaving the view; updateActors releases them as soon as they are
     * activated while isStageLocked reports true.
     */
    private static int[] alwaysActiveClasses = {0, 1, 2, 4, 3};

    /**
     * The final modifier only fixes which array this field refers to. The entries can still be
     * overwritten, and that holds for slotKeys as well.
     */
    final static int heroClasses[] = { 8, 5, 6 };

    final static int hiddenClasses[] = { 7 };

    /**
     * The first three entries repeat heroClasses (8, 5, 6) and a fourth entry, 20, follows. The two
     * arrays are separate objects, so changing one does not change the other.
     */
    static int partyClassIds[] = { 8, 5, 6, 20 };

    /**
     * This array has length zero, as queueIds does. A loop over it runs no times, and any index
     * into it throws ArrayIndexOutOfBoundsException.
     */
    private static int colorTableEmpty[] = {  };

    private static int coreImageGroups[] = { 18, 19 };

    static boolean paused = false;

    private static int queueIds[] = {};

    static Entry currentPage = null;

    /**
     * java.util.Vector synchronizes each of its methods. A single add or remove is therefore
     * atomic across threads, but a check followed by a removal is not.
     */
    static Vector eventQueue = new Vector();

    private static int loadSubStep = 0;


    static short[] viewRect = new short[4];

    private static boolean hasStatus = false;

    static short spawnX = -1;

    static short spawnY = -1;

    static boolean spawnFlipped = false;

    private static int introStep = -1;

    private static boolean loadFlag = false;

    private static int fadeLevel = 0;

    private static int lastTick = 4;

    private static GameScreen introScreen = null;

    private static long frameStart = 0L;

    /**
     * Each of these tables holds two-value rows. Here every row shares the second value 303, and
     * the first value grows from 21 to 97 to 175.
     */
    private static short[][] skillIconPos = { { 21, 303 }, { 97, 303 }, { 175, 303 } };

    private static short[][] facePos = { { 33, 285 }, { 112, 285 }, { 190, 285 } };

    private static short[][] slotKeyLabelPos = { { 23, 239 }, { 52, 239 }, { 184, 239 }, { 213, 239 }, { 213, 219 } };

    /**
     * This table holds the same values as slotKeys (1, 3, 7, 9, 0), but as shorts rather than
     * bytes, and in a separate array.
     */
    private static short[] slotKeyLabels = { 1, 3, 7, 9, 0 };

    private static int townMenuCursor = 0;

    private static boolean inputLocked = false;

    private static byte menuLevel = 0;

    private static boolean bossDefeated = false;

    private static byte attackType = 0;

    private static byte shieldLevel = 0;

    private static byte itemType = 0;

    private static int bulletCount = 0;

    private static int animTick = 0;

    static int frameIndex = 0;

    private static boolean buying = false;

    static boolean actionDone = false;

    private static boolean isLandscape = false;

    private static byte difficulty = 0;

    private static Image[] backgroundTiles = null;

    private static boolean dialogActive = false;

    private static int animFrame2 = 0;

    private static int menuSlide = 0;

    private static int animIndex = 0;

    /**
     * Only row 0 has entries. Rows 1 and 2 have length zero, so any index into them throws.
     */
    private static int[][] menuSlideSteps = { { -90, -60, -30, 10, 0, 5, 2, 5, 2, 0 }, new int[0], new int[0] };

    private static Image gameOverImage = null;

    private static Image panelImage = null;

    static Image arrowImage = null;

    private static Image cornerImage = null;

    private static Image arrowImage2 = null;

    private static Image imgShop = null;

    private static Image buttonImage = null;

    private static byte attackPhase = 0;

    private static byte jumpPhase = 0;

    private static short menuTargets[] = { 47, -1, 11, 12, 4, 5 };

    private static byte menuSelection = 0;

    private static short listStart = 10;

    /**
     * Java runs static field initializers in the order they appear. So particleCount is already 10 when
     * the four arrays below are created, and each gets 10 slots. Assigning particleCount later does not
     * resize those arrays.
     */
    private static int particleCount = 10;

    private static boolean particlesReady = false;

    private static int[] particleX = new int[particleCount];

    private static int[] particleY = new int[particleCount];

    private static int[] particleSpeed = new int[particleCount];

    private static byte[] particleKind = new byte[particleCount];

    private static boolean particlesMoving = true;

    /**
     * Both rows have eight entries, each value repeated twice in a row. Row 0 steps 0, 1, 3, 4 and
     * skips 2, while row 1 steps 0, 1, 2, 3.
     */
    private static byte[][] particleFrames = {
            { 0, 0, 1, 1, 3, 3, 4, 4 },
            { 0, 0, 1, 1, 2, 2, 3, 3 } };

    private static byte particleFrame = 0;

    private static int particleTick = 0;

    private static Actor actorA = null;

    private static Actor actorB = null;

    private static int enemyIndex = 0;

    /**
     * The values fall from 30 to 0 and then include the negatives -5 and -2, so code reading them
     * cannot assume they are non-negative.
     */
    private static int[] softKeyOffsets = { 30, 20, 10, 0, -5, -2, 0 };

    private static int labelCount = 0;

    private static byte settingsRow = 0;

    private static byte pauseMenuIndex = 0;

    private static byte backAction = 0;

    private static boolean showCursor = false;

    private static short taskScroll = 0;

    private static short cursorRow = 0;

    private static byte taskGroup = 0;

    static Image overlayImage = null;

    private static byte tradeTab = 0;

    private static Image buttonSheet = null;

    private static Image iconSheet = null;

    private static byte statRow = 0;

    private static byte memberIndex = 0;

    private static int bobOffset = 0;

    private static int bobTimer = 0;

    private static boolean bobDown = false;

    private static byte gridRow = 0;

    private static byte gridColumn = 0;

    private static byte choiceIndex = 0;

    private static byte choiceCount = 0;

    private static int selectedIndex = 0;

    private static byte markerBounce = 0;

    private static byte markerTick = 0;

    private static boolean markerBounceBack = false;

    private static int potionRowLimit = 5;

    private static int equipRowLimit = 10;

    private static int materialRowLimit = 5;

    private static int baseDef = 0;

    private static int tabHitIndex = 1;

    /**
     * This table and the five below each have two rows of four ints. Within each table the rows
     * differ mainly in the first value; here that is 42 against 105, with 115, 25 and 27 shared.
     */
    private static int[][] statusArrows = {
            { 42, 115, 25, 27 },
            { 105, 115, 25, 27 }
    };

    private static int[][] itemTabArrows = {
            { 61, 96, 25, 17 },
            { 156, 96, 25, 17 }
    };

    private static int[][] equipArrows = {
            { 67, 99, 25, 20 },
            { 160, 99, 25, 20 }
    };

    private static int[][] storeArrows = {
            { 39, 109, 21, 25 },
            { 111, 109, 21, 25 }
    };

    private static int[][] pauseTabArrows = {
            { 26, 64, 17, 25 },
            { 200, 64, 17, 25 }
    };

    private static int[][] tradeTabArrows = {
            { 92, 154, 27, 25 },
            { 122, 154, 27, 25 }
    };

    /**
     * These are five rows of four. The second value is always 258 and the last two are always 20,
     * while the first value steps by about 29 or 30, from 95 to 212.
     */
    static int[][] buttonRects = {
            { 95, 258, 20, 20 },
            { 124, 258, 20, 20 },
            { 152, 258, 20, 20 },
            { 182, 258, 20, 20 },
            { 212, 258, 20, 20 }
    };

    /**
     * The last two rows share the first value 220 and differ in the second (239 and 218). Row 3
     * also breaks the 238 pattern of the first three rows.
     */
    private static short slotPos[][] = {
            { 4, 238 },
            { 32, 238 },
            { 190, 238 },
            { 220, 239 },
            { 220, 218 }
    };

    final static byte slotKeys[] = { 1, 3, 7, 9, 0 };

    private static byte barCursor = 0;

    /**
     * The length is slotKeys.length << 1, which is 5 * 2 = 10. slotKeys must be declared above
     * this line, because a static initializer may not read a field declared later in the text.
     */
    static short quickSlots[] = new short[slotKeys.length << 1];

    private static byte fireKey = 0;

    private static byte cursor = 0;

    private static byte skillMenuMode = 0;

    private static int saveArrowTick = 0;

    private static int saveArrowFrame = 0;

    /**
     * The ids in these tables form one unbroken run, 51 to 110. itemIds2 holds 51 to 53,
     * upgradeTitleIds 54 to 56, upgradeTextIds 57 to 65, upgradeTierTextIds 66 to 80, dropTable
     * 81 to 95 and skillTable 96 to 110.
     */
    private static int[] itemIds2 = { 51, 52, 53 };

    private static int[] upgradeTitleIds = { 54, 55, 56 };

    private static int[][] upgradeTierTextIds = {
            { 66, 67, 68, 69, 70 },
            { 71, 72, 73, 74, 75 },
            { 76, 77, 78, 79, 80 }
    };

    private static int[][] dropTable = {
            { 81, 82, 83, 84, 85 },
            { 86, 87, 88, 89, 90 },
            { 91, 92, 93, 94, 95 }
    };

    private static int[][] skillTable = {
            { 96, 97, 98, 99, 100 },
            { 101, 102, 103, 104, 105 },
            { 106, 107, 108, 109, 110 }
    };

    private static int[] upgradeTextIds = { 57, 58, 59, 60, 61, 62, 63, 64, 65 };

    /**
     * The four rows are the corners of a 24 by 24 grid step: (0,0), (24,0), (0,24) and (24,24).
     */
    private static byte[][] hitBoxes = { { 0, 0 }, { 24, 0 }, { 0, 24 }, { 24, 24 } };

    private static boolean buyMode = false;

    private static byte buyStep = 0;

    private static int[] buyMessageIds = { 2, 3, 4, 5 };

    /**
     * The largest value here, 126, still fits in a byte, whose range ends at 127. Larger values
     * would need a cast and would wrap to negative numbers.
     */
    private static byte[][] equipSlotLayout = {
            { 0, 6, 5 },
            { 0, 30, 5 },
            { 1, 126, 5 },
            { 0, 5, 30 },
            { 1, 126, 30 }
    };

    private static byte equipMode = 0;

    private static byte equipPart = 0;

    private static byte equipPartCount = 5;

    private static boolean detailOpen = false;

    static Vector slots = new Vector();

    private static short inventoryRow = 0;

    private static byte itemTab = 0;

    private static Vector items = new Vector();

    private static Vector shopItems = new Vector();

    private static boolean entryRemoved = false;

    /**
     * These six arrays all have length 4 and run in parallel, so index i in each describes the
     * same slot. A resize must change all six together.
     */
    private static short saveLevels[] = new short[4];

    private static int saveScores[] = new int[4];

    private static byte saveMonths[] = new byte[4];

    private static byte saveDays[] = new byte[4];

    private static byte saveHours[] = new byte[4];

    private static byte saveMinutes[] = new byte[4];

    private static int kills = 0;

    private static boolean bossAwake = false;

    private static boolean bonusPending = false;

    private static Image imgBossBar = null;

    /**
     * Each row's second value is the previous row's second value plus its fourth: 0+13=13,
     * 13+13=26, 26+13=39, 39+13=52, 52+11=63. Changing one row's fourth value therefore shifts
     * every row below it.
     */
    private static short[][] wqTitleRects = {
            { 0, 0, 48, 13 },
            { 0, 13, 25, 13 },
            { 0, 26, 25, 13 },
            { 0, 39, 25, 13 },
            { 0, 52, 38, 11 },
            { 0, 63, 16, 14 }
    };

    private static short[][] fontLabelRects = {
            { 0, 0, 41 },
            { 0, 11, 21 },
            { 0, 44, 21 },
            { 21, 55, 21 },
            { 0, 99, 21 },
            { 0, 77, 11 },
            { 0, 143, 31 },
            { 0, 154, 21 },
            { 0, 165, 21 },
            { 21, 11, 21 },
            { 21, 22, 21 },
            { 21, 33, 21 },
            { 21, 44, 21 }
    };

    /**
     * The second value steps by 11 (0, 11, 22, 33, 44), which equals every row's fourth value, so
     * the rows stack with no gaps.
     */
    private static byte[][] crateData = {
            { 0, 0, 22, 11 },
            { 0, 11, 22, 11 },
            { 0, 22, 22, 11 },
            { 0, 33, 22, 11 },
            { 0, 44, 22, 11 }
    };

    /**
     * In MIDP, Font.getFont(0, 0, 8) asks for FACE_SYSTEM, STYLE_PLAIN and SIZE_SMALL.
     */
    private static Font font = Font.getFont(0, 0, 8);

    private static boolean fontReady = true;

    private static int keyQueue[] = new int[6];

    static int menuX = 0;

    static int menuY = 1;

    static int menuWidth = 2;

    static int menuHeight = 3;

    /**
     * None of these six ints is final, so any code can reassign them. buttonWidth and buttonHeight
     * take the same values, 0 and 1, as menuX and menuY.
     */
    static int buttonX = 4;

    static int buttonY = 5;

    static int buttonWidth = 0;

    private static int buttonHeight = 1;

    /**
     * These two rows are identical to the touchZones rows tagged -6 and -7 in the static block.
     */
    private static int dialogLayout[][] = {
            { 200, 260, 100, 100 },
            { 340, 260, 100, 100 }
    };

    /**
     * The last row is an empty initializer, so it has length zero and any index into it throws.
     */
    private static int[][] touchBoxes = {
            { 0, 290, 54, 33 },
            { 185, 290, 54, 33 },
            { 2, 304, 55, 14 },
            { 183, 304, 55, 14 },
            { 38, 242, 27, 16 },
            { 174, 242, 26, 16 },
            { 3, 284, 55, 32 },
            { 180, 284, 55, 32 },
            {}
    };

    private static byte subLevelCounts[] = { 1, 11, 16, 16, 10, 10 };

    private static int extraImageGroups[] = { 14, 15, 9 };

    static boolean fxEnabled = false;

    static boolean hasRightActor = false;

    static boolean showQuit = false;

    static boolean keyboardEnabled = false;

    // Currently playing background music
    private static int currentMusic = -1;

    /**
     * This is an MMAPI Player and it starts as null. Any code that reaches it before one is
     * created must handle that case.
     */
    private static Player musicPlayer = null;

    private static String mapPaths[] = {
            "/g",
            "/game_menu",
            "/g",
            "/g",
            "/lv4",
            "/lv4",
            "/lv4",
            "/lv4",
            "/lv4"
    };

    private static int menuCount = 2;

    static int loadStep = 0;

    /**
     * This table and nearLayerNames below each have 14 rows: row 0 is empty and rows 1 to 13 hold
     * one file name each. segmentLengths also has 14 entries, so one index k lines up across all
     * three.
     */
    private static String farLayerNames[][] = {
            {},
            { "map_back_1.img" },
            { "map_back_1.img" },
            { "map_back_1.img" },
            { "map_back_1.img" },
            { "map_back_1.img" },
            { "map_back_1.img" },
            { "map_back_1.img" },
            { "map_back_1.img" },
            { "map_back_1.img" },
            { "map_back_1.img" },
            { "map_back_1.img" },
            { "map_back_1.img" },
            { "map_back_1.img" }
    };

    private static String nearLayerNames[][] = {
            {},
            { "map_Front_1.img" },
            { "map_Front_1.img" },
            { "map_Front_1.img" },
            { "map_Front_1.img" },
            { "map_Front_1.img" },
            { "map_Front_1.img" },
            { "map_Front_1.img" },
            { "map_Front_1.img" },
            { "map_Front_1.img" },
            { "map_Front_1.img" },
            { "map_Front_1.img" },
            { "map_Front_1.img" },
            { "map_Front_1.img" }
    };

    private static int segmentLengths[] = { 11, 10, 7, 7, 5, 15, 11, 10, 7, 6, 5, 3, 2, 1 };

    private static int segmentTotal = 0;

    private static int segmentFill = 0;

    /**
     * When created with no seed, java.util.Random gets a different seed on each run, so its
     * sequence differs from run to run.
     */
    private static Random random = new Random();

    private static int lotteryPos = 0;

    private static int lotteryState = 0;

    private static int lotteryTarget = 0;

    private static int slowTick = 0;

    private static int startTick = 0;

    private static int slowGap = 1;

    private static int startDelay = 14;

    private static int slowNextStep = 1;

    private static int startNextStep = 1;

    private static int lotterySteps = 0;

    /**
     * This table has 14 entries, the same count as ringPoints below, and its last two entries are
     * both 13.
     */
    private static int[] prizeIds = {
            1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 13
    };

    /**
     * The 14 points walk the edge of a 100 by 75 rectangle in steps of 25. They go right along the
     * top, then down, left and back up. One step past (0,25) returns to (0,0), so the sequence can
     * wrap.
     */
    private static int[][] ringPoints = {
            { 0, 0 },
            { 25, 0 },
            { 50, 0 },
            { 75, 0 },
            { 100, 0 },
            { 100, 25 },
            { 100, 50 },
            { 100, 75 },
            { 75, 75 },
            { 50, 75 },
            { 25, 75 },
            { 0, 75 },
            { 0, 50 },
            { 0, 25 }
    };

    private static Image menuLabelsImage = null;

    private static Image saveArrowImage = null;

    private static Image imgArrow = null;

    private static int buttonRow = 0;

    private static boolean musicOn = false;

    private static boolean musicTurningOff = false;

    static boolean vibrationOn = false;

    private static boolean vibrationTurningOff = false;

    private static int menuState = -1;

    private static int bounceOffset = 0;

    private static int bounceCounter = 0;

    private static boolean bounceUp = false;

    private static int cursorIndex = 0;

    static {
        // Font.getFont(0, 1, 16) asks for FACE_SYSTEM, STYLE_BOLD and SIZE_LARGE. The returned
        // Font is not stored.
        Font.getFont(0, 1, 16);

        // Tables built here but never kept
        String[] prompts = {
                "连接中，请稍后",
                "连接成功",
                "连接失败",
                "输入信息有误",
                "确定退出游戏？",
                " 是否开启声音？",
                "返回主菜单？"
        };
        // These six rectangles form two columns, at x 440 and x 550, across three rows, at y 89,
        // 170 and 250. The same rectangles reappear as the last six rows of touchZones.
        int[][] sideButtonRects = { { 440, 89, 112, 80 }, { 440, 170, 112, 80 }, { 440, 250, 112, 80 },
                { 550, 89, 112, 80 }, { 550, 170, 112, 80 }, { 550, 250, 112, 80 } };
        int[][] zoneRectsA = { { 0, 0, 50, 58 }, { 0, 58, 38, 98 } };
        int[][] zoneRectsB = { { 150, 0, 50, 60 }, { 150, 60, 40, 99 } };
        int[][] zoneRectsC = { { 60, 0, 82, 211 }, { 50, 40, 100, 130 }, { 40, 60, 120, 90 } };
        int[][] zoneRectsD = { { 60, 210, 80, 150 }, { 40, 290, 120, 70 }, { 2, 314, 193, 47 } };
        int[][] zoneRectsE = { { 0, 170, 60, 100 }, { 0, 247, 40, 53 } };
        int[][] zoneRectsF = { { 140, 170, 60, 100 }, { 168, 275, 32, 37 } };
        int[][] arrowRects = { { 78, 86, 48, 32 }, { 78, 245, 48, 32 }, { 21, 157, 32, 48 }, { 158, 157, 32, 48 } };
        // Rows 1 to 10 repeat zoneRectsC, zoneRectsD, zoneRectsE and zoneRectsF in order, with a
        // fifth value added. That fifth value is shared within each group: -1 for C, -2 for D, -3
        // for E and -4 for F. The next two rows match dialogLayout.
        int[][] touchZones = {
                { 60, 0, 82, 211, -1 },
                { 50, 40, 100, 130, -1 },
                { 40, 60, 120, 90, -1 },
                { 60, 210, 80, 150, -2 },
                { 40, 290, 120, 70, -2 },
                { 2, 314, 193, 47, -2 },
                { 0, 170, 60, 100, -3 },
                { 0, 247, 40, 53, -3 },
                { 140, 170, 60, 100, -4 },
                { 168, 275, 32, 37, -4 },
                { 200, 260, 100, 100, -6 },
                { 340, 260, 100, 100, -7 },
                { 440, 250, 112, 80, 49 },
                { 550, 250, 112, 80, 51 },
                { 550, 170, 112, 80, 53 },
                { 440, 89, 112, 80, 55 },
                { 440, 170, 112, 80, 57 },
                { 550, 89, 112, 80, 48 }
        };
        int[][] spotRects = { { 41, 107, 28, 48 }, { 77, 109, 36, 41 }, { 119, 82, 53, 40 }, { 183, 197, 36, 38 } };
        byte[] padBytes = { 16, 10, 5, 0 };
        int[][] markerPoints = { { 128, 150 }, { 200, 190 }, { 55, 220 } };
        String[] backgroundPaths = { "/background1_1", "/background1_2", "/background2_1", "/background2_2",
                "/wuli_32x32" };
        // Both list tables space their rows 22 apart: 116, 138 and so on in the first, 106, 128
        // and so on in the second. The first has five rows and the second six.
        int[][] listRectsA = { { 77, 116, 90, 17 }, { 77, 138, 90, 17 }, { 77, 160, 90, 17 }, { 77, 182, 90, 17 },
                { 77, 204, 90, 17 } };
        int[][] listRectsB = { { 77, 106, 90, 17 }, { 77, 128, 90, 17 }, { 77, 150, 90, 17 }, { 77, 172, 90, 17 },
                { 77, 194, 90, 17 }, { 77, 216, 90, 17 } };

        // These assignments run once, during class initialization, after every field initializer
        // above this block in the text.
        saveListScroll = 0;
        musicSlide = 0;
        vibrationSlide = 0;
        blinkOffset = 0;
        blinkTick = 0;
        cursorDir = false;
        themeNameImage = null;
        tabStripImage = null;
        levelStrImage = null;
        int[] orderA = { 0, 1, 2, 3, 4, 5, 6 };
        int[] orderB = { 0, 1, 2, 3, 4, 5, 6 };
        pauseTab = 0;
        tabLayout = 0;
        pauseTabScroll = 0;
        slideOffset = 0;
        bounceTick = 0;
        bounceReversing = false;
        effectVolume = 0;
        lineHeight = 18;
        cursorX = 0;
        cursorY = 0;
        optionCursor = 0;
        // Each Rows array below is paired with a Glyphs array. The first holds the row each cursor
        // position highlights (0, 1, 2, ...) and the second the glyph ids of the option labels,
        // mostly from 119 to 129, ending in 123.
        itemMenuRows0 = new int[] { 0, 1, 2, 3, 4 };
        itemMenuGlyphs0 = new int[] { 120, 119, 121, 122, 123 };
        itemMenuRows1 = new int[] { 0, 1, 2 };
        itemMenuGlyphs1 = new int[] { 119, 122, 123 };
        itemMenuRows2 = new int[] { 0, 1, 2 };
        itemMenuGlyphs2 = new int[] { 119, 122, 123 };
        buyMenuRows0 = new int[] { 0, 1, 2 };
        buyMenuGlyphs0 = new int[] { 119, 124, 123 };
        buyMenuRows1 = new int[] { 0, 1, 2 };
        buyMenuGlyphs1 = new int[] { 119, 124, 123 };
        buyMenuRows2 = new int[] { 0, 1, 2 };
        buyMenuGlyphs2 = new int[] { 119, 124, 123 };
        sellMenuRows0 = new int[] { 0, 1, 2 };
        sellMenuGlyphs0 = new int[] { 119, 125, 123 };
        sellMenuRows1 = new int[] { 0, 1, 2 };
        sellMenuGlyphs1 = new int[] { 119, 125, 123 };
        sellMenuRows2 = new int[] { 0, 1, 2 };
        sellMenuGlyphs2 = new int[] { 119, 125, 123 };
        pageSkillOptionRows = new int[] { 0, 1, 2 };
        pageSkillOptionGlyphs = new int[] { 119, 123 };
        cellPhases = new int[] { 0, 1 };
        cellGroups = new int[] { 119, 123 };
        skillOptionRows = new int[] { 0, 1, 2 };
        skillOptionGlyphs = new int[] { 119, 126, 123 };
        cellLinks = new int[] { 0, 1, 2 };
        cellRanks = new int[] { 119, 126, 123 };
        partOptionRows = new int[] { 0, 1, 2 };
        partOptionGlyphs = new int[] { 127, 128, 123 };
        emptyPartOptionRows = new int[] { 0, 1 };
        emptyPartOptionGlyphs = new int[] { 129, 123 };
        int[] indexSeq = { 0, 1, 2 };
        int[] iconSeq = { 119, 124, 123 };
        gridState = 0;
        skillDetailOpen = false;
        itemMenuType = 0;
        confirmShown = false;
        discardDialogShown = false;
        discardCount = 1;
        discardMax = 10;
        shopMenuType = 0;
        shopDetailShown = false;
        quantityDialogShown = false;
        buyResultShown = false;
        buyPrice = 0;
        notEnoughGold = false;
        buyCount = 1;
        buyMax = 99;
        sellCount = 1;
        sellMax = 0;
        sellResultShown = false;
        sellPrice = 1;
        notEnoughStock = false;
        gridChoice = 0;
        String[] shopTabs = { "药", "装", "材" };
        // dialogLines has three entries, the same count as the three tabs in the local shopTabs
        // array just above.
        dialogLines = new String[] { "购买金钱", "双倍经验", "人物升级" };
        // dialogMode starts at -1 rather than 0, unlike the other counters set in this block.
        dialogMode = -1;
    }


    static byte[][][] tileTables;

    static int frameCount;


    static int viewX;

    static int viewY;

    /**
     * Another name for the screen rectangle; nothing assigns it, and paintPlay tests ally bounds
     * against viewRect.
     */
    static short[] screenRect;

    static short selection;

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

    static short hudBarHeight;

    static Image numberImage3;

    static Image numberImage2;

    static Image shadowImage;

    static byte shadowWidth;

    static byte shadowHeight;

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

    private int tutorialTimer;

    private static boolean alliesActive;

    /**
     * Combo display phase: 0 plays the intro animation, 1 waits for the level animation to finish,
     * and 2 holds the stepped-back action.
     */
    private static byte comboState;

    /**
     * Set by startShake and cleared by paintPlay once panelShakeCount reaches shakeTimes.
     */
    private static boolean panelShaking;

    private static byte panelShakeCount;

    private static byte shakeTimes;

    private static byte shakeTick;

    /**
     * The x left by the last drawNumber or drawNumberRegion call. drawFraction reads it to place
     * the slash and the second number.
     */
    private static int numberEndX;

    private static boolean noticeVisible;

    private static byte noticeTimer;

    private static Actor effectActorA;

    private static Actor effectActorB;



    private static byte listIndex;

    private static byte listTop;

    private static byte listScroll;

    private static byte tabIndex;

    static AnimationPlayer cursorSprite;

    private static short storeScroll;

    private static byte pageIndex;

    static Hero[] players;

    private static int menuTick;

    private static Image slashImage;

    private static Image levelImage;

    static boolean hideAllyOne;

    static boolean hideAllyTwo;

    static boolean hideHero;

    static boolean hideHud;

    static char[][][] glyphs;

    private int[][] menuItems;

    private static Image[] pageImages;

    private static Image[] tabImages;

    /**
     * Clears keys and puts the menu back on the first page and tab, with the list at the top and
     * no dialog open, then enters gameState 25. pageIndex is zeroed before loadPage so that the first
     * page is the one loaded.
     */
    private static void resetMenu() {
        resetKeys();
        pageIndex = 0;
        tabIndex = 0;
        loadPage(pageIndex);
        listIndex = 0;
        listTop = 0;
        listScroll = 0;
        backAction = 0;
        changeState(25);
    }

    /**
     * Looks up the trigger named by stringTable[refIndex] and marks Achievements.triggered. A parse
     * failure throws NumberFormatException before the flag is set.
     */
    static void fireTrigger(int refIndex) {
        int id = Integer.parseInt(stringTable[refIndex]);
        Achievements.triggered = true;
        FileHeader trigger;
        // Kind 0 queues a message and kind 1 changes stage or subLevelIndex. Any other kind only leaves
        // the triggered flag set.
        switch ((trigger = Achievements.triggers[id]).kind) {
            case 0:
                {
                    int x = -1;
                    short y = -1;
                    int actorType = FileHeader.lookupValue(trigger.actorCode);
                    boolean flipped = false;
                    // If no actor type matches the target, x and y stay at -1 and the message is
                    // built with those values.
                    if (actorType != -1) {
                        short next;
                        // The loop never breaks, so the last actor of that type in the chain
                        // supplies the position.
                        for (int index = activeHead; index >= 0; index = next) {
                            next = nextShell[index];
                            Actor actor;
                            if ((actor = actorShells[index]).typeId == actorType) {
                                actor.readFrameBounds(0, Actor.boundsBuffer);
                                // The actor x is shifted right by 8 to drop fractional bits; for
                                // example, 0x1A00 gives 26.
                                x = actor.posX >> 8;
                                y = Actor.boundsBuffer[1];
                                flipped = actor.mirrored;
                            }
                        }
                    }
                    eventQueue.addElement(new MapEffect(trigger.label, trigger.index, x, y, flipped));
                    // In gameState 10 paintPlay does not draw the popup, so the queued message is
                    // shown instead.
                    changeState(10);
                    return;
                }
            case 1:
                {
                    // Stays 1 for a normal stage entry; each special case below sets it to 0 and
                    // restarts the subLevelIndex instead.
                    int advance = 1;
                    special: {
                        // In subLevelIndex 5 on the first stage, both allies are switched off and the
                        // stage is marked with status 2 and released before the subLevelIndex restarts.
                        if (subLevelIndex == 5 && currentPage == Entry.entries[0]) {
                            Achievements.allyTwoJoined = false;
                            Achievements.allyOneJoined = false;
                            advance = 0;
                            currentPage.state = 2;
                            currentPage.applyReward();
                            setFlags(0);
                        } else if (currentPage == Entry.entries[1]) {
                            Achievements.allyTwoJoined = true;
                            Achievements.allyOneJoined = true;
                            advance = 0;
                            currentPage.state = 2;
                            currentPage.applyReward();
                            setFlags(0);
                        } else {
                            // Anywhere else, the special path applies only to trigger group 0,
                            // one-based index 1, once the mission is cleared; other triggers break
                            // out to the normal entry.
                            if (trigger.group != 0 || trigger.index - 1 != 0 || !Entry.done) {
                                break special;
                            }
                            advance = 0;
                            currentPage.state = 2;
                            currentPage.applyReward();
                            if (Achievements.isAtStep((byte) 1)) {
                                Achievements.setStep((byte) 10);
                                System.out.println("11111");
                            }
                        }
                        // Every special branch ends here: reset the stages, reset subLevelIndex 0, run
                        // script 0 of group 0 and enter gameState 7.
                        Entry.updateStates();
                        setFlags(0);
                        runScript(0, 0);
                        changeState(7);
                    }
                    if (advance != 0) {
                        // The entry count rises on the stage being left, before currentPage is
                        // replaced.
                        currentPage.visits++;
                        // A destination of -1 keeps the current stage.
                        if (trigger.getStageId() != -1) {
                            Entry.startStage(currentPage = Entry.findById(trigger.getStageId()));
                        }
                        if (Entry.autoClear) {
                            currentPage.state = 2;
                            currentPage.applyReward();
                            System.out.println("yyyyyyyyyyyy");
                        }
                        // FileHeader indices are one-based, so index 1 runs script entry 0 of the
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
     * loadHudSprites skips creating them in levelIndex 0.
     */
    private void releaseResources() {
        unloadLevel(true);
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
        clearArray(taskOverImages);
        taskOverImages = null;
        clearArray(animArray1);
        animArray1 = null;
        clearArray(animArray2);
        animArray2 = null;
        cursorSprite = null;
        effectActorA = null;
        effectActorB = null;
        glyphs = null;
        clearArray(pageImages);
        clearArray(tabImages);
        pageImages = null;
        tabImages = null;
    }

    /**
     * Chapter 0 uses no play HUD, so nothing is loaded. HP and MP images hold three frames stacked
     * vertically, hence the division by 3; the label image holds two, hence the shift by 1. Sizes
     * are kept in bytes, so a dimension above 127 would wrap negative.
     */
    private static void loadHudImages() {
        if (levelIndex == 0) {
            return;
        }
        hpWidth = (byte) (hpImage = loadImage("/Play_HP.img")).getWidth();
        hpHeight = (byte) (hpImage.getHeight() / 3);
        mpWidth = (byte) (mpImage = loadImage("/Play_MP.img")).getWidth();
        mpHeight = (byte) (mpImage.getHeight() / 3);
        hpMpLabelWidth = (byte) (hpMpLabelImage = loadImage("/Play_HPMPSTR.img")).getWidth();
        hpMpLabelHeight = (byte) (hpMpLabelImage.getHeight() >> 1);
        barWidth = 124;
        hudBarHeight = 8;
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
     * Keys are cleared even in levelIndex 0, before the early return. levelImage is loaded only when
     * it is null, so repeat calls reuse it.
     */
    private static void loadHudSprites() {
        resetKeys();
        if (levelIndex == 0) {
            return;
        }
        if (levelImage == null) {
            levelImage = loadImage("/Lv.img");
        }
        comboSprite = new AnimationPlayer(17, 8, false);
        effectActorA = Actor.spawn(18, 0, 0, 0, false);
        effectActorB = Actor.spawn(19, 0, 0, 0, false);
    }

    private void paintPlay() {
        if (hideHud) {
            return;
        }
        // Chapter 0 is the menu screen. A popup takes priority; otherwise gameState 8 handles menu
        // input, and then the first message of type 10 is painted.
        if (levelIndex == 0) {
            if (hasPopup(1)) {
                paintPopup(screenGraphics);
            } else if (gameState == 8) {
                // up and down keys move through the menu, the select keys confirm
                if (!isPressed(260) && !isPressed(65)) {
                    if (!isPressed(1032) && !isPressed(4098)) {
                        if (isPressed(1114624)) {
                            switch (townMenuCursor) {
                                case 0:
                                    backAction = 2;
                                    changeState(27);
                                    break;
                                case 1:
                                    changeState(29);
                                    break;
                                case 2:
                                    // Option 2 needs at least 25 points; with fewer it only shows
                                    // a warning and the gameState does not change.
                                    if (Achievements.progress < 25) {
                                        MapEffect.addPointer();
                                        break;
                                    }
                                    changeState(28);
                                    backAction = 1;
                                    break;
                                // Options 3 to 6 all do the same thing: reset storeScroll, end the
                                // session and enter gameState 26.
                                case 3:
                                    storeScroll = 0;
                                    MenuRenderer.reset();
                                    changeState(26);
                                    break;
                                case 4:
                                    storeScroll = 0;
                                    MenuRenderer.reset();
                                    changeState(26);
                                    break;
                                case 5:
                                    storeScroll = 0;
                                    MenuRenderer.reset();
                                    changeState(26);
                                    break;
                                case 6:
                                    storeScroll = 0;
                                    MenuRenderer.reset();
                                    changeState(26);
                                    break;
                                default:
                                    break;
                            }
                        }
                    } else if (++townMenuCursor > hintPositions.length - 1) {
                        townMenuCursor = 0;
                    }
                } else if (--townMenuCursor < 0) {
                    townMenuCursor = hintPositions.length - 1;
                }
                menuTick++;
            }
            short index = 0;
            // Messages of other types are skipped. Only the first type-10 message is painted each
            // frame, and once it is finished it is removed and the method returns.
            while (index < eventQueue.size()) {
                MapEffect message;
                if ((message = (MapEffect) eventQueue.elementAt(index)).type != 10) {
                    index++;
                    continue;
                }
                message.paint(screenGraphics);
                if (message.isFinished()) {
                    eventQueue.removeElementAt(index);
                    return;
                }
                break;
            }
            return;
        }
        // Play chapters recompute the view before drawing. painting stays true until the overlay
        // has been drawn.
        refreshView();
        painting = true;
        if (Actor.gameOver) {
            paintDim(screenGraphics);
        }
        if (++frameTick < 0) {
            frameTick = 0;
        }
        screenGraphics.setColor(10243336);
        screenGraphics.fillRect(0, 245, 240, 80);
        screenGraphics.setColor(0);
        screenGraphics.drawRoundRect(2, 245, 236, 73, 8, 8);
        screenGraphics.setColor(14777887);
        screenGraphics.fillRoundRect(15, 235, 16, 13, 8, 8);
        screenGraphics.fillRoundRect(45, 235, 16, 13, 8, 8);
        screenGraphics.fillRoundRect(180, 235, 16, 13, 8, 8);
        screenGraphics.fillRoundRect(210, 235, 16, 13, 8, 8);
        screenGraphics.fillRoundRect(210, 215, 16, 13, 8, 8);
        // slotKeyLabelPos and slotKeyLabels are read in parallel, so slotKeyLabels must be at least
        // as long as slotKeyLabelPos.
        for (int i = 0; i < slotKeyLabelPos.length; i++) {
            drawNumber(iconImages[0], slotKeyLabels[i], slotKeyLabelPos[i][0], slotKeyLabelPos[i][1], 0, 0, screenGraphics);
        }
        screenGraphics.setColor(268236464);
        screenGraphics.fillRect(2, 237, 18, 18);
        screenGraphics.fillRect(31, 237, 18, 18);
        screenGraphics.setColor(16764779);
        screenGraphics.fillRoundRect(5, 260, 75, 40, 8, 8);
        screenGraphics.setColor(16756232);
        screenGraphics.fillRoundRect(83, 285, 75, 15, 8, 8);
        screenGraphics.fillRoundRect(161, 285, 75, 15, 8, 8);
        screenGraphics.setColor(0);
        screenGraphics.fillRoundRect(60, 245, 120, 10, 8, 8);
        screenGraphics.fillRoundRect(7, 303, 225, 10, 8, 8);
        screenGraphics.drawImage(levelImage, 50, 267, 20);
        // The level number is drawn only while the hero exists and is alive.
        if (Actor.leadActor != null && !Actor.leadActor.dead) {
            drawNumber(iconImages[0], players[0].level, facePos[0][0] + 35, facePos[0][1] - 18, 0, 0, screenGraphics);
        }
        // The HP and MP bars show the first of hero, allyOne and allyTwo that exists.
        if (Actor.leadActor != null) {
            players[0].drawStatBars(screenGraphics, 60, 246);
        } else if (Actor.secondActor != null) {
            players[1].drawStatBars(screenGraphics, 60, 246);
        } else if (Actor.thirdActor != null) {
            players[2].drawStatBars(screenGraphics, 60, 246);
        }
        if (!hideHero && Actor.leadActor != null && !Actor.leadActor.dead) {
            players[0].paintFace(screenGraphics, facePos[0][0] + 10 + 2, facePos[0][1]);
            // heroIconImage holds three equal columns. The hero uses the third column: (width / 3)
            // << 1, so a 60-pixel image gives a 20-pixel column starting at x 40. allyOne uses
            // column 0 and allyTwo column 1.
            drawRegion(heroIconImage, heroIconImage.getWidth() / 3 << 1, 0, heroIconImage.getWidth() / 3, heroIconImage.getHeight(), 0, skillIconPos[0][0], 265, 17);
        }
        if (Achievements.allyOneJoined && alliesActive && Actor.secondActor != null && !hideAllyOne) {
            players[1].paintSmallFace(screenGraphics, facePos[1][0] + 8, facePos[1][1] - 5);
            drawRegion(heroIconImage, 0, 0, heroIconImage.getWidth() / 3, heroIconImage.getHeight(), 0, skillIconPos[1][0], 265, 17);
            Actor.secondActor.readFrameBounds(0, Actor.scratchBounds);
            if (!RandomUtil.intersects(viewRect, Actor.scratchBounds)) {
                Math.abs(Actor.scratchBounds[3] - Actor.scratchBounds[1]);
            }
        }
        if (Achievements.allyTwoJoined && alliesActive && Actor.thirdActor != null && !hideAllyTwo) {
            short iconX = 0;
            if (Actor.thirdActor != null) {
                players[2].paintSmallFace(screenGraphics, facePos[2][0] + 7, facePos[2][1] - 5);
                iconX = skillIconPos[2][0];
            }
            drawRegion(heroIconImage, heroIconImage.getWidth() / 3, 0, heroIconImage.getWidth() / 3, heroIconImage.getHeight(), 0, iconX, 265, 17);
            Actor.thirdActor.readFrameBounds(0, Actor.scratchBounds);
            if (!RandomUtil.intersects(viewRect, Actor.scratchBounds)) {
                Math.abs(Actor.scratchBounds[3] - Actor.scratchBounds[1]);
            }
        }
        // For slot s, quickSlots[2s] is the kind and quickSlots[2s + 1] is the id plus 1; a zero id
        // entry means the slot is empty and is skipped.
        for (byte slot = 0; slot < slotKeys.length; slot++) {
            if (quickSlots[(slot << 1) + 1] != 0) {
                int itemId = quickSlots[(slot << 1) + 1] - 1;
                if (quickSlots[slot << 1] == 1) {
                    HeroSlot item;
                    // A kind-1 slot whose item can no longer be found is emptied by zeroing both
                    // of its entries.
                    if ((item = findSlotById(itemId)) == null) {
                        quickSlots[slot << 1] = 0;
                        quickSlots[(slot << 1) + 1] = 0;
                    } else {
                        item.item.drawIcon(screenGraphics, slotPos[slot][0] - 1, slotPos[slot][1] - 2);
                        // The count is drawn only when it is above 1, right-aligned 3 pixels in
                        // from the slot's left edge.
                        if (item.count > 1) {
                            drawNumber(iconImages[0], item.count, slotPos[slot][0] + 3, slotPos[slot][1] + 10, 0, 1, screenGraphics);
                        }
                    }
                } else {
                    // Other kinds draw a 20x20 icon from one column of skillIconImage. For example, a
                    // stored 3 gives itemId 2 and source y 40.
                    drawRegion(skillIconImage, 0, itemId * 20, 20, 20, 0, slotPos[slot][0], slotPos[slot][1], 0);
                }
            }
        }
        drawCorner(0, 234, 0);
        drawCorner(58, 243, 0);
        drawCorner(161, 243, 2);
        drawCorner(218, 215, 2);
        screenGraphics.setColor(16777215);
        screenGraphics.drawString("\u83dc\u5355", 199, 297, 20);
        if (currentPage != null && levelIndex != 0) {
            currentPage.render(screenGraphics, false);
            // tutorial scenes repeat their hint script every 20 frames
            if (levelIndex == 1 && subLevelIndex == 2 && Entry.cursorIndex == 9) {
                // tutorialTimer is shared by all three cases. It is reset only when it passes 20
                // and keeps its value when none of the cases hold.
                tutorialTimer++;
                if (tutorialTimer > 20) {
                    tutorialTimer = 0;
                    runScript(1, 1);
                }
            } else if (levelIndex == 1 && subLevelIndex == 6 && Entry.cursorIndex == 6) {
                tutorialTimer++;
                if (tutorialTimer > 20) {
                    tutorialTimer = 0;
                    runScript(1, 8);
                }
            } else if (levelIndex == 1 && subLevelIndex == 4 && Actor.counter == 1) {
                tutorialTimer++;
                if (tutorialTimer > 20) {
                    tutorialTimer = 0;
                    runScript(1, 6);
                }
            }
        }
        // The combo counter shows only for combos above 1. State 0 plays action 0 at (170, 70)
        // with no number, then moves to comboState 1 with action 2.
        combo: {
            if (Actor.comboCount > 1) {
                switch (comboState) {
                    case 0:
                        comboSprite.setTrack(0, false);
                        comboSprite.draw(screenGraphics, 170, 70);
                        if (comboSprite.ended) {
                            comboSprite.setTrack(2, false);
                            comboState = 1;
                            // 61440 and 17920 are 240 and 70 shifted left by 8, the same point
                            // that paint uses further down.
                            comboSprite.xFixed = 61440;
                            comboSprite.yFixed = 17920;
                        }
                        // Leaving the block here means no digits are drawn while the intro plays.
                        break combo;
                    case 1:
                        if (comboSprite.ended) {
                            // refreshComboSprite sets even actions 2 to 8, so this steps to the
                            // odd action just before it and holds it in comboState 2.
                            comboSprite.setTrack(comboSprite.trackIndex - 1, false);
                            comboState = 2;
                        }
                        break;
                    default:
                        break;
                }
                if (comboSprite.trackIndex != 0) {
                    comboSprite.readFrame(0, AnimationPlayer.rectBuffer);
                    short anchorX = AnimationPlayer.rectBuffer[0];
                    short anchorY = AnimationPlayer.rectBuffer[1];
                    // Digits are right-aligned 20 pixels right of the sprite's anchor.
                    drawNumber(numberImage3, Actor.comboCount, anchorX + 20, anchorY, 1, 1, screenGraphics);
                    comboSprite.draw(screenGraphics, 240, 70);
                }
            } else {
                // Resetting to 0 makes the next combo start again from the intro animation.
                comboState = 0;
            }
        }
        if (hasPopup(1) && gameState != 10) {
            paintPopup(screenGraphics);
        }
        if (Actor.gameOver) {
            screenGraphics.drawImage(taskOverImages[2], 120, 160, 3);
            // On game over the confirm key clears the over timer, resets the game and enters gameState
            // 19.
            if (isPressed(1114624)) {
                Actor.resetPhase();
                clearAllImages();
                changeState(19);
            }
        }
        drawEffects();
        painting = false;
        // Every third frame a shake cycle is counted and the extra view update is skipped; on the
        // other frames refreshView runs again. With times 2 the shake stops after the sixth frame.
        if (panelShaking) {
            int keepShaking = 1;
            if (++shakeTick > 2) {
                shakeTick = 0;
                if (++panelShakeCount >= shakeTimes) {
                    panelShaking = false;
                }
                keepShaking = 0;
            }
            if (keepShaking != 0) {
                refreshView();
            }
        }
        // Hides the notice once noticeTimer passes 30; the timer is not advanced in this method.
        if (noticeTimer > 30) {
            noticeTimer = 0;
            noticeVisible = false;
        }
        updateAllyFlags();
    }

    // which allies may act depends on the levelIndex and subLevelIndex
    static void updateAllyFlags() {
        // Chapter 0 leaves the flags as they are. Chapter 1 keeps alliesActive false, so ally
        // faces are not drawn. Scenes 0 and 1 disable both allies. Scene 2 allows only allyOne.
        // Scenes 3, 4 and 6 disable allyTwo and leave allyOne unchanged. Later scenes enable both.
        switch (levelIndex) {
            case 0:
                return;
            case 1:
                alliesActive = false;
                if (subLevelIndex != 0 && subLevelIndex != 1) {
                    if (subLevelIndex == 2) {
                        Achievements.allyOneJoined = true;
                        Achievements.allyTwoJoined = false;
                        return;
                    }
                    if (subLevelIndex == 3) {
                        Achievements.allyTwoJoined = false;
                        return;
                    }
                    if (subLevelIndex != 4 && subLevelIndex != 6) {
                        Achievements.allyTwoJoined = true;
                        Achievements.allyOneJoined = true;
                        return;
                    }
                    Achievements.allyTwoJoined = false;
                    return;
                }
                Achievements.allyTwoJoined = false;
                Achievements.allyOneJoined = false;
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
                // Chapters 2 to 12 enable and activate both allies; hints are off only in levelIndex
                // 2, subLevelIndex 0. Chapters above 12 are left unchanged.
                if (levelIndex == 2 && subLevelIndex == 0) {
                    Achievements.hintsEnabled = false;
                } else {
                    Achievements.hintsEnabled = true;
                }
                Achievements.allyTwoJoined = true;
                Achievements.allyOneJoined = true;
                alliesActive = true;
                break;
            default:
                break;
        }
    }

    /**
     * Acts only while the counter is already showing, in comboState 1 or 2. The action follows the tens
     * of the combo: 15 gives action 4, and 30 or more gives 8. Returning to comboState 1 lets paintPlay
     * step the action back once it finishes.
     */
    static void refreshComboSprite() {
        if (comboState == 2 || comboState == 1) {
            if (Actor.comboCount < 10) {
                comboSprite.setTrack(2, false);
            } else if (Actor.comboCount < 20) {
                comboSprite.setTrack(4, false);
            } else if (Actor.comboCount < 30) {
                comboSprite.setTrack(6, false);
            } else {
                comboSprite.setTrack(8, false);
            }
            comboState = 1;
        }
    }

    static void startShake(byte times) {
        // A call made while a shake is running is ignored, so it neither restarts nor lengthens
        // the shake.
        if (!panelShaking) {
            shakeTick = 0;
            panelShakeCount = 0;
            shakeTimes = times;
            panelShaking = true;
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
                    drawRegion(monsterHpBackImage, 0, 0, monsterHpWidth, monsterHpHeight, 2, x + width - monsterHpWidth, y, 20);
                    graphics.setColor(525320);
                    graphics.fillRect(x + monsterHpWidth, y, width - (monsterHpWidth << 1), monsterHpHeight);
                    graphics.setColor(5909512);
                    graphics.fillRect(x + monsterHpWidth, y + 1, width - (monsterHpWidth << 1), monsterHpHeight - 2);
                    return;
                }
                drawRegion(monsterHpBackImage, 0, 0, width, monsterHpHeight, 0, x, y, 20);
                return;
            case 1:
                if (width > monsterHpWidth) {
                    graphics.drawImage(monsterHpImage, x, y, 20);
                    drawRegion(monsterHpImage, 0, 0, monsterHpWidth, monsterHpHeight, 2, x + width - monsterHpWidth, y, 20);
                    graphics.setColor(525320);
                    graphics.fillRect(x + monsterHpWidth, y, width - (monsterHpWidth << 1), monsterHpHeight);
                    graphics.setColor(16735611);
                    graphics.fillRect(x + monsterHpWidth, y + 1, width - (monsterHpWidth << 1), monsterHpHeight - 2);
                    graphics.setColor(14550040);
                    graphics.fillRect(x + monsterHpWidth, y + 2, width - (monsterHpWidth << 1), monsterHpHeight - 4);
                    return;
                }
                drawRegion(monsterHpImage, 0, 0, width, monsterHpHeight, 0, x, y, 20);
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
                    drawRegion(bossHpImage, 0, 0, bossHpWidth, bossHpHeight, 2, x + width - bossHpWidth, y, 20);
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
                drawRegion(bossHpImage, 0, 0, width, bossHpHeight, 0, x, y, 20);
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
                graphics.drawImage(image, x - digit * digitWidth, y, 0);
                x += digitWidth + gap;
            }
        } else if (align == 1) {
            for (int i = digits.length() - 1; i >= 0; i--) {
                int left = x - digitWidth;
                int digit = digits.charAt(i) - 48;
                graphics.setClip(left, y, digitWidth, height);
                graphics.drawImage(image, left - digit * digitWidth, y, 0);
                x = left - gap;
            }
        } else if (align == 2) {
            x -= digits.length() * digitWidth / 2;
            for (int i = 0; i < digits.length(); i++) {
                int digit = digits.charAt(i) - 48;
                graphics.setClip(x, y, digitWidth, height);
                graphics.drawImage(image, x - digit * digitWidth, y, 0);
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
        drawNumber(image, value, x, y, gap, 0, graphics);
        numberEndX++;
        graphics.drawImage(slashImage, numberEndX, y + slashOffsetY, 20);
        drawNumber(image, total, numberEndX + slashImage.getWidth() + 1, y, gap, 0, graphics);
        return numberEndX;
    }

    static Actor activeMenu;


    static int cameraX2;

    static int cameraY2;


    static short[] dataShorts;

    static boolean dialogOpen;

    static Image levelBackground;

    static byte enemySize;

    static Image receiptImage;

    static byte enemyState;

    static byte tile2;

    static short enemyHp;

    static short enemyHpMax;

    static Image frameImage;

    static Image bgImage;

    static Image[] explosionImages;

    static Image[] tileImages;

    static boolean bossDead;

    /**
     * Selects what the in-play action key opens. 0 is the role page (state 27, backAction 2) and 1
     * the lottery (29). 2 opens state 28 once Achievements.progress reaches 25 and otherwise only adds a
     * pointer effect. 3 opens the store (26) with its scroll reset.
     */
    private static int hudButton;

    /**
     * While true, the story scroll in state 50 enters Entry.entries[1] if entry 0 has status 2,
     * and then clears this flag.
     */
    private static boolean pendingReturn;

    /**
     * Last gameState that was logged, so each state change prints only once.
     */
    private int lastState;

    /**
     * Set once the first type-8 message is dismissed in play mode 1, sub-mode 5. Until then states
     * 8 and 10 black out the scene.
     */
    private static boolean tutorialShown;

    private Image[] buttonImages;

    private static short backgroundBase;

    /**
     * Set by any key or tap on the title screen. While it is set, bgOffset grows by 10 per
     * frame.
     */
    private static boolean hideTitle;

    /**
     * Slide position of the title art. State 5 draws the menu only when it equals the target
     * returned by drawScrollingBackground.
     */
    private static short bgOffset;

    /**
     * While true, state 5 steps menuAnimFrame through row menuAnimIndex of menuSlideSteps and stores
     * each entry in menuSlide. The arrows and labels stay hidden until the last entry of the
     * row is reached.
     */
    private static boolean menuAnimating;

    private static int menuAnimFrame;

    private static int menuAnimIndex;

    private static Image logoImage;

    /**
     * Selected main-menu entry, used as an index into menuTargets. Navigation keeps labelCursor and
     * labelOffset each within 0 to 2.
     */
    private static byte selectedLabel;

    private static byte labelOffset;

    private static byte labelCursor;

    /**
     * Index into softKeyOffsets. It advances one step per menu frame, and the main menu accepts
     * input only once it reaches the last offset.
     */
    private static int softKeyFrame;

    /**
     * Set when the menu animation finishes, which starts the soft-key slide.
     */
    private boolean softKeysVisible;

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
     * menuRow runs from 0 to helpPageCount - 1, and the arrows show which directions still have
     * pages.
     */
    private static byte helpPageCount;

    private static byte menuRow;

    /**
     * pageIndex runs from 0 to pageCount - 1; the indicator shows pageIndex + 1.
     */
    private static byte pageCount;

    /**
     * Lets the swap tutorial start once, in sub-mode 1 on Entry.entries[1] while Actor.scriptDone
     * is false. It is cleared right after starting.
     */
    private static boolean swapTutorialPending;

    static Image[] iconImages;

    static Image tipBackImage;

    static Image colonImage;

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

    private static int queueWrite;

    private static int queueRead;

    /**
     * Last touch point. After acting on a tap, state 8 moves it to -3,-3 so the same tap does not
     * match again.
     */
    private static int touchX;

    private static int touchY;

    /**
     * Upper bound of the random pick, which ranges over prizeTable indices 0 to prizeCount - 1.
     */
    private static int prizeCount;

    /**
     * Spin lengths. A draw picks one at random, and a picked 0 is raised to 1.
     */
    private int[] prizeTable;

    /**
     * Cleared when a spin starts. While it is true, the result dialog is drawn and cancel from the
     * ready state leaves to play.
     */
    private boolean canAdvance;

    private boolean releasedOnce;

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

    private static Image lotteryTitleImage;

    /**
     * Slide positions 0..18 of the two setting switches. While a switch is opening below 18 or
     * closing above 0, the settings screen ignores navigation and row taps.
     */
    private static int musicSlide;

    private static int vibrationSlide;

    private static byte pauseTab;

    private static byte pauseTabScroll;

    /**
     * Added to or subtracted from the arrow positions on the menu, help and about screens.
     */
    private static int slideOffset;

    private static int optionCursor;

    private static boolean confirmShown;

    /**
     * Cleared on every play frame so that a later item screen opens without the hint or confirm
     * dialog.
     */
    private static boolean discardDialogShown;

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
            int keys;
            // An empty queue falls back to the live state, so a key that stays down keeps reading
            // as down. Otherwise one queued state is taken and the read index moves on modulo 6,
            // so a press and release between two frames still show up for one frame each.
            if (queueWrite == queueRead) {
                keys = currentKeys;
            } else {
                int queued = keyQueue[queueRead];
                queueRead = (queueRead + 1) % 6;
                keys = queued;
            }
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
                // Resuming restarts the music and restamps frameStart.
                if (isJustPressed(1049088)) {
                    paused = false;
                    updateMusic();
                    frameStart = System.currentTimeMillis();
                }
                if (isJustPressed(65536)) {
                    keyReleased(-6);
                } else if (isJustPressed(131072)) {
                    keyReleased(-7);
                }
                resetKeys();
                return;
            }
            // The dialog runs on every unpaused frame before any screen, and can ask to exit
            // through pendingExit.
            introScreen.openUrl();
            if (introScreen.pendingExit) {
                exitApp();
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
                        changeState(20);
                        splashImage = null;
                    }
                    break;
                case 1:
                    {
                        Graphics g = screenGraphics;
                        // drawScrollingBackground returns the slide distance the title must reach before
                        // the main menu appears.
                        int titleTarget = drawScrollingBackground(g);
                        if (hideTitle) {
                            // The title slides 10 per frame and the last step is clamped. A target
                            // of 95 is reached via 90, then 100 clamped back to 95.
                            if ((bgOffset += 10) >= titleTarget) {
                                bgOffset = (short) titleTarget;
                                // The main menu's entry animation starts from row 0, frame 0.
                                menuAnimIndex = 0;
                                menuAnimating = false;
                                menuAnimFrame = 0;
                                menuSlide = 0;
                                menuAnimating = true;
                                changeState(5);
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
                            if (newKeys != 0 | isFullScreenTapped() && !hideTitle) {
                                hideTitle = true;
                            }
                        }
                        // Title particles use a count of 5 inside the 240 by 320 bounds; most
                        // other screens use 10.
                        setParticleCount(5);
                        updateParticlesDown(240, 320);
                        break;
                    }
                case 4:
                    {
                        drawScrollingBackground(screenGraphics);
                        drawMainFrame(screenGraphics);
                        drawPanel(screenGraphics, 40, 65, 161, 215, 1);
                        screenGraphics.setColor(16643342);
                        screenGraphics.fillRoundRect(70, 74, 100, 18, 4, 4);
                        // The source rectangle is the third horizontal strip of systemStrImage: y =
                        // (height / 3) * 2 and height = height / 3. For a 60-pixel image that
                        // gives y 40 and height 20.
                        drawRegion(systemStrImage, 0, systemStrImage.getHeight() / 3 << 1, systemStrImage.getWidth(), systemStrImage.getHeight() / 3, 0, 120, 76, 17);
                        drawParagraphs(screenGraphics, 120, 100, 155, 2, 16777215);
                        // Only a down arrow on the first page, only an up arrow on the last, and
                        // both in between.
                        if (menuRow == 0) {
                            drawArrow(182, 256 + slideOffset, (byte) 1);
                        } else if (menuRow == (byte) (helpPageCount - 1)) {
                            drawArrow(182, 96 - slideOffset, (byte) 0);
                        } else {
                            drawArrow(182, 256 + slideOffset, (byte) 1);
                            drawArrow(182, 96 - slideOffset, (byte) 0);
                        }
                        updateBounce(0);
                        drawSoftKeys(0, 1);
                        setParticleCount(10);
                        updateParticlesDown(240, 320);
                        // Cancel returns to the main menu. Otherwise the up and down keys, or taps
                        // on the two arrow boxes, turn the page.
                        if (!isJustPressed(131072) && !hitButton1()) {
                            if (!isJustPressed(65) && !hitTest(touchX, touchY, 107, 144, 29, 8)) {
                                // Down advances the page and clamps it to the last one. With 3
                                // pages, page 1 goes to 2, and a further press gives 3, which is
                                // clamped back to 2.
                                if (!isJustPressed(4098) && !hitTest(touchX, touchY, 107, 270, 29, 8) || ++menuRow < helpPageCount - 1) {
                                    break;
                                }
                                menuRow = (byte) (helpPageCount - 1);
                                break;
                            }
                            // Up stops at page 0.
                            if (--menuRow < 0) {
                                menuRow = 0;
                            }
                            break;
                        }
                        changeState(5);
                        break;
                    }
                case 5:
                    {
                        int titleTarget;
                        // The menu is drawn only after the title slide has reached its target, so
                        // the title's exit animation always finishes first.
                        if ((titleTarget = drawScrollingBackground(screenGraphics)) == bgOffset) {
                            Graphics g = screenGraphics;
                            // menuAnimFrame is incremented before the read, so the animation ends
                            // once it reaches the row's last index.
                            if (menuAnimating) {
                                menuAnimFrame++;
                                menuSlide = menuSlideSteps[menuAnimIndex][menuAnimFrame];
                                if (menuAnimFrame >= menuSlideSteps[menuAnimIndex].length - 1) {
                                    menuAnimating = false;
                                }
                            }
                            // bounceOffset moves the scenery, panel and logo at three, two and one
                            // times its value.
                            drawMenuFrame(g, getMenuSlide() * 3);
                            drawPanel(g, 40, 65, 161, 190, 1);
                            drawMenuItems(getMenuSlide() << 1);
                            g.drawImage(logoImage, 120, 10 + getMenuSlide(), 17);
                            if (!menuAnimating) {
                                // No up arrow on the first entry and no down arrow on the last, as
                                // on the help screen.
                                if (selectedLabel == 0) {
                                    drawArrow(115, 240 + slideOffset, (byte) 1);
                                } else if (selectedLabel == (byte) (menuTargets.length - 1)) {
                                    drawArrow(115, 145 - slideOffset, (byte) 0);
                                } else {
                                    drawArrow(115, 145 - slideOffset, (byte) 0);
                                    drawArrow(115, 240 + slideOffset, (byte) 1);
                                }
                                updateBounce(1);
                                softKeysVisible = true;
                            }
                            // The soft keys slide in one offset per frame and stop at the last
                            // offset, which also unlocks input below.
                            if (softKeysVisible) {
                                if (softKeyFrame < softKeyOffsets.length - 1) {
                                    softKeyFrame++;
                                }
                                drawSoftKeys(softKeyOffsets[softKeyFrame], 2);
                            }
                            if (exitConfirm) {
                                drawFramedPanel(g, 0, 135, 240, 50);
                                drawTextBlock(glyphs[42], g, 120, 152, 240, 2, 16711680);
                                drawSoftKeys(softKeyOffsets[softKeyFrame], 0);
                            }
                            setParticleCount(10);
                            updateParticlesDown(240, 320);
                        }
                        // This input block runs only once the soft keys have fully slid in.
                        if (softKeyFrame >= softKeyOffsets.length - 1) {
                            // Confirm while exit is being confirmed opens the exit screen and
                            // switches to state 134 when Config.enabled is set, and exits at once
                            // otherwise.
                            if (isJustPressed(1114624)) {
                                if (exitConfirm) {
                                    if (Config.enabled) {
                                        introScreen.loadLastImage();
                                        changeState(134);
                                    } else {
                                        exitApp();
                                    }
                                } else {
                                    idleCounter = 0;
                                    // With Config.enabled, entry 1 is handed to introScreen as a
                                    // -6 soft key and marked done instead of changing state.
                                    if (selectedLabel == 1 && Config.enabled) {
                                        introScreen.onSoftKeyReleased(-6);
                                        introScreen.markDone(true);
                                    } else {
                                        changeState(menuTargets[selectedLabel]);
                                    }
                                    // Choosing the last entry switches to its target state and
                                    // then also raises the exit confirmation.
                                    if (selectedLabel == (byte) (menuTargets.length - 1)) {
                                        exitConfirm = true;
                                    }
                                }
                            } else if (isJustPressed(65)) {
                                // labelCursor is a row in 0..2 and labelOffset an offset in 0..2.
                                // With five entries, index 2 (cursor 0, scroll 2) goes up to index
                                // 1 (cursor 0, scroll 1). Index 0 (scroll 0) wraps up to index 4
                                // (cursor 2, scroll 2).
                                if (!exitConfirm) {
                                    selectedLabel--;
                                    if (--labelCursor < 0) {
                                        labelCursor = 0;
                                    }
                                    if (labelOffset > 0 && selectedLabel <= 1 && labelCursor == 0 && --labelOffset < 0) {
                                        labelOffset = 0;
                                        selectedLabel = 0;
                                    } else {
                                        if (selectedLabel < 0 && labelOffset == 0) {
                                            selectedLabel = (byte) (menuTargets.length - 1);
                                            labelCursor = 2;
                                            labelOffset = 2;
                                        }
                                        if (selectedLabel == 1 && labelOffset == 0 && labelCursor == 0) {
                                            selectedLabel = 1;
                                            labelOffset = 1;
                                        }
                                    }
                                }
                            } else if (isJustPressed(4098)) {
                                // With five entries, index 2 (cursor 2, scroll 0) goes down to
                                // index 3 (cursor 2, scroll 1). Moving past the last entry resets
                                // index, cursor and scroll to 0.
                                if (!exitConfirm) {
                                    selectedLabel++;
                                    if (++labelCursor > 2) {
                                        labelCursor = 2;
                                    }
                                    if (selectedLabel > 2 && labelCursor == 2 && ++labelOffset > 2) {
                                        labelOffset = 2;
                                    }
                                    if (selectedLabel > menuTargets.length - 1) {
                                        selectedLabel = 0;
                                        labelCursor = 0;
                                        labelOffset = 0;
                                    }
                                }
                            } else if (isJustPressed(131072) && exitConfirm) {
                                exitConfirm = false;
                            }
                            // The touch confirm follows the key path but calls exitApp directly,
                            // without the Config.enabled test.
                            if (hitButton0()) {
                                if (exitConfirm) {
                                    exitApp();
                                    break;
                                }
                                changeState(menuTargets[selectedLabel]);
                                if (selectedLabel == (byte) (menuTargets.length - 1)) {
                                    exitConfirm = true;
                                }
                                break;
                            }
                            // A tap on the up-arrow box repeats the up logic, except that a scroll
                            // step ends the frame before the wrap checks.
                            if (hitTest(touchX, touchY, 104, 142, 31, 14)) {
                                if (!exitConfirm) {
                                    selectedLabel--;
                                    if (--labelCursor < 0) {
                                        labelCursor = 0;
                                    }
                                    if (labelOffset > 0 && selectedLabel <= 1 && labelCursor == 0) {
                                        if (--labelOffset < 0) {
                                            labelOffset = 0;
                                            selectedLabel = 0;
                                        }
                                        break;
                                    }
                                    if (selectedLabel < 0 && labelOffset == 0) {
                                        selectedLabel = (byte) (menuTargets.length - 1);
                                        labelCursor = 2;
                                        labelOffset = 2;
                                    }
                                    if (selectedLabel == 1 && labelOffset == 0 && labelCursor == 0) {
                                        selectedLabel = 1;
                                        labelOffset = 1;
                                    }
                                }
                                break;
                            }
                            // A tap on the down-arrow box repeats the down logic.
                            if (hitTest(touchX, touchY, 104, 251, 31, 14)) {
                                if (!exitConfirm) {
                                    selectedLabel++;
                                    if (++labelCursor > 2) {
                                        labelCursor = 2;
                                    }
                                    if (selectedLabel > 2 && labelCursor == 2 && ++labelOffset > 2) {
                                        labelOffset = 2;
                                    }
                                    if (selectedLabel > menuTargets.length - 1) {
                                        selectedLabel = 0;
                                        labelCursor = 0;
                                        labelOffset = 0;
                                    }
                                }
                                break;
                            }
                            if (hitButton1() && exitConfirm) {
                                exitConfirm = false;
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
                        drawLoadingScreen(screenGraphics);
                        advanceLoad();
                        // Only the first type-10 effect is painted each frame, and it is removed
                        // once finished.
                        for (short index = 0; index < eventQueue.size(); index++) {
                            MapEffect effect = (MapEffect) eventQueue.elementAt(index);
                            if (effect.type == 10) {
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
                        // always false when updateActors runs.
                        actionDone = false;
                        if (isFlagSet(1)) {
                            updateTutorial();
                        }
                        if (actionDone) {
                            actionDone = false;
                        }
                        // Only this state calls updateActors. The overlay states below redraw the
                        // HUD and background without it.
                        updateActors();
                        drawLevel(canvasGraphics);
                        paintPlay();
                        // checkTutorialStart runs on every frame in Entry.cursorIndex 5 while
                        // firstTutorialShown is set, or once for the swap tutorial.
                        if (Entry.cursorIndex == 5 && firstTutorialShown) {
                            checkTutorialStart();
                        } else if (currentPage == Entry.entries[1] && subLevelIndex == 1 && swapTutorialPending && !Actor.scriptDone) {
                            checkTutorialStart();
                            swapTutorialPending = false;
                            System.out.println("换人教学开始了!!!!");
                        }
                        resetClip();
                        drawEffects();
                        short index = 0;
                        // The first type-11 effect is painted over the scene and removed once
                        // finished.
                        while (index < eventQueue.size()) {
                            MapEffect effect = (MapEffect) eventQueue.elementAt(index);
                            if (effect.type != 11) {
                                index++;
                                continue;
                            }
                            effect.paint(screenGraphics);
                            if (effect.isFinished()) {
                                eventQueue.removeElementAt(index);
                            }
                            break;
                        }
                        confirmShown = false;
                        discardDialogShown = false;
                        // All input is dropped while scriptPlaying and scriptRunning are both set, or while
                        // an Actor wave is active or complete.
                        if (scriptPlaying && scriptRunning || Actor.gameOver || Actor.phaseActive) {
                            resetKeys();
                        } else if (levelIndex == 0) {
                            // In play mode 0, the back key or a tap in touch area 7 resets the
                            // pause-menu selection fields, and the tap is consumed by moving it to
                            // -3,-3.
                            boolean backPressed = isJustPressed(131072);
                            boolean backTapped;
                            if (hitTest(touchX, touchY, touchBoxes[7][0], touchBoxes[7][1], touchBoxes[7][2], touchBoxes[7][3])) {
                                touchY = -3;
                                touchX = -3;
                                backTapped = true;
                            } else {
                                backTapped = false;
                            }
                            if (backPressed | backTapped) {
                                resetMenu();
                                menuState = -1;
                                pauseMenuIndex = 0;
                                pauseTab = 0;
                                pauseTabScroll = 0;
                                showCursor = false;
                                backAction = 0;
                            } else if (isJustPressed(65536) | hitButton6()) {
                                switch (townMenuCursor) {
                                    case 0:
                                        backAction = 2;
                                        changeState(27);
                                        break;
                                    case 1:
                                        changeState(29);
                                        break;
                                    case 2:
                                        // Until Achievements.progress reaches 25, this button only adds a
                                        // pointer effect.
                                        if (Achievements.progress < 25) {
                                            MapEffect.addPointer();
                                            break;
                                        }
                                        changeState(28);
                                        backAction = 1;
                                        break;
                                    case 3:
                                        storeScroll = 0;
                                        MenuRenderer.reset();
                                        changeState(26);
                                        break;
                                    default:
                                        break;
                                }
                            }
                        } else if (isJustPressed(131072) | hitButton3()) {
                            changeState(9);
                            menuState = -1;
                            pauseMenuIndex = 0;
                            pauseTab = 0;
                            pauseTabScroll = 0;
                            showCursor = false;
                            backAction = 1;
                        } else if (hitTest(touchX, touchY, touchBoxes[2][0], touchBoxes[2][1], touchBoxes[2][2], touchBoxes[2][3])) {
                            touchY = -3;
                            touchX = -3;
                        }
                        // In play mode 1, sub-mode 5, a full black fill hides the scene until the
                        // first type-8 message has been dismissed.
                        if (levelIndex == 1 && subLevelIndex == 5 && !tutorialShown) {
                            screenGraphics.setColor(0);
                            screenGraphics.fillRect(0, 0, 240, 320);
                        }
                        break;
                    }
                // The pause menu is drawn over the scene. In this and the later menu states,
                // handleMenuInput runs before anything is drawn.
                case 9:
                    handlePageInput();
                    drawLevel(canvasGraphics);
                    paintPlay();
                    resetClip();
                    drawStatusBar(screenGraphics);
                    drawTabMenu(screenGraphics);
                    break;
                case 10:
                    handlePageInput();
                    drawLevel(canvasGraphics);
                    paintPlay();
                    resetClip();
                    drawEffects();
                    // The first type-8 effect is shown. Confirm or a full-screen tap raises its
                    // pageIndex, and once that is above 0 the screen returns to returnState and
                    // removes the effect. An effect starting at 0 therefore closes on the first
                    // press.
                    for (short index = 0; index < eventQueue.size(); index++) {
                        MapEffect effect = (MapEffect) eventQueue.elementAt(index);
                        if (effect.type == 8) {
                            if (levelIndex == 1 && subLevelIndex == 5 && effect.pageIndex == 0 && !tutorialShown) {
                                screenGraphics.setColor(0);
                                screenGraphics.fillRect(0, 0, 240, 320);
                            }
                            effect.paint(screenGraphics);
                            if (isJustPressed(1049088) | isFullScreenTapped()) {
                                // Dismissing the intro message sets tutorialShown, which lifts the
                                // black-out.
                                if (levelIndex == 1 && subLevelIndex == 5 && effect.pageIndex == 0 && !tutorialShown) {
                                    tutorialShown = true;
                                }
                                effect.pageIndex++;
                                if (effect.pageIndex > 0) {
                                    Actor.scriptDone = false;
                                    changeState(returnState);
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
                        drawSettingsScreen();
                        setParticleCount(10);
                        updateParticlesDown(240, 320);
                        if (!isJustPressed(131072) && !hitButton1()) {
                            if (!isJustPressed(1114624) && !hitButton0()) {
                                if (isJustPressed(65)) {
                                    // While either switch is still sliding (opening below 18 or
                                    // closing above 0), up and down leave the cursor where it is.
                                    if (musicOn && !musicTurningOff && musicSlide < 18 || musicTurningOff && musicSlide > 0 || vibrationOn && !vibrationTurningOff && vibrationSlide < 18 || vibrationTurningOff && vibrationSlide > 0) {
                                        break;
                                    }
                                    settingsRow = 0;
                                    break;
                                }
                                if (isJustPressed(4098)) {
                                    if (musicOn && !musicTurningOff && musicSlide < 18 || musicTurningOff && musicSlide > 0 || vibrationOn && !vibrationTurningOff && vibrationSlide < 18 || vibrationTurningOff && vibrationSlide > 0) {
                                        break;
                                    }
                                    settingsRow = 1;
                                    break;
                                }
                                // A tap on a row selects it first. A tap on the already selected
                                // row toggles it.
                                if (hitTest(touchX, touchY, 78, 180, 90, 18)) {
                                    if (musicOn && !musicTurningOff && musicSlide < 18 || musicTurningOff && musicSlide > 0 || vibrationOn && !vibrationTurningOff && vibrationSlide < 18 || vibrationTurningOff && vibrationSlide > 0) {
                                        break;
                                    }
                                    if (settingsRow != 0) {
                                        settingsRow = 0;
                                        break;
                                    }
                                    if (!musicOn) {
                                        musicOn = true;
                                        updateMusic();
                                        break;
                                    }
                                    musicTurningOff = true;
                                    break;
                                }
                                // The vibration row folds the same not-sliding test into its
                                // condition.
                                if (hitTest(touchX, touchY, 78, 210, 90, 18) && (!musicOn || musicTurningOff || musicSlide >= 18) && (!musicTurningOff || musicSlide <= 0)
                                        && (!vibrationOn || vibrationTurningOff || vibrationSlide >= 18) && (!vibrationTurningOff || vibrationSlide <= 0)) {
                                    if (settingsRow != 1) {
                                        settingsRow = 1;
                                        break;
                                    }
                                    if (!vibrationOn) {
                                        vibrationOn = true;
                                        Main.vibrate();
                                        break;
                                    }
                                    vibrationTurningOff = true;
                                }
                                break;
                            }
                            // Turning a setting on acts at once; turning it off only starts the
                            // closing slide.
                            switch (settingsRow) {
                                case 0:
                                    if (!musicOn) {
                                        musicOn = true;
                                        updateMusic();
                                        break;
                                    }
                                    musicTurningOff = true;
                                    break;
                                case 1:
                                    if (!vibrationOn) {
                                        vibrationOn = true;
                                        Main.vibrate();
                                        break;
                                    }
                                    vibrationTurningOff = true;
                                    break;
                                default:
                                    break;
                            }
                            break;
                        }
                        changeState(5);
                        break;
                    }
                case 12:
                    {
                        drawScrollingBackground(screenGraphics);
                        drawMainFrame(screenGraphics);
                        drawPanel(screenGraphics, 40, 65, 161, 215, 1);
                        screenGraphics.setColor(16643342);
                        screenGraphics.fillRoundRect(70, 71, 100, 18, 4, 4);
                        // The source rectangle is the top sixth of menuLabelsImage.
                        drawRegion(menuLabelsImage, 0, 0, menuLabelsImage.getWidth(), menuLabelsImage.getHeight() / 6, 0, 120, 73, 17);
                        drawPageText(screenGraphics, 44, 90, -1, 155, 0, 16777215);
                        drawFraction(iconImages[2], pageIndex + 1, pageCount, 106, 267, 0, 0, screenGraphics, 1);
                        drawSoftKeys(0, 1);
                        drawPageArrows(32, 56, pageIndex);
                        setParticleCount(10);
                        updateParticlesDown(240, 320);
                        if (!isJustPressed(131072) && !hitButton1()) {
                            // The previous page stops at 0, and the next page stops at
                            // pageCount - 1.
                            if (isJustPressed(260)) {
                                if (--pageIndex < 0) {
                                    pageIndex = 0;
                                }
                                break;
                            }
                            if (isJustPressed(1032) && ++pageIndex >= pageCount - 1) {
                                pageIndex = (byte) (pageCount - 1);
                            }
                            break;
                        }
                        changeState(5);
                        break;
                    }
                case 18:
                    screenGraphics.setColor(16777215);
                    screenGraphics.fillRect(0, 0, 240, 320);
                    screenGraphics.setColor(0);
                    screenGraphics.drawString("移动LOGO", 120, 160, 17);
                    // Moves on to the splash once animTick exceeds 40.
                    if (animTick > 40) {
                        changeState(0);
                    }
                    break;
                case 19:
                    screenGraphics.setColor(0);
                    screenGraphics.fillRect(0, 0, 240, 320);
                    // Step 0 releases menu resources and step 10 loads the menu text table. Step
                    // 12 loads the two map layers and sets backgroundBase to 320, and step 25 resets the
                    // title slide. Every step except 0 and 10 also calls loadImageSet and
                    // loadImages with the step number.
                    if (loadStep == 0) {
                        clearArray(null);
                        buttonImages = null;
                        releaseResources();
                    } else if (loadStep == 10) {
                        loadTextTable("/menufont.bin");
                    } else {
                        int step = loadStep;
                        if (step == 12) {
                            (backgroundTiles = new Image[2])[0] = loadImage("/map_back_1.img");
                            backgroundTiles[1] = loadImage("/map_Front_1.img");
                            backgroundBase = 320;
                        } else if (step != 18 && step == 25) {
                            hideTitle = false;
                            bgOffset = 0;
                        }
                        loadImageSet(step);
                        loadImages(loadStep);
                    }
                    drawLoadingScreen(screenGraphics);
                    // There are 100 steps in all, one per frame, before the title screen; from
                    // then on updateMusic may start the themes.
                    if (++loadStep >= 100) {
                        audioLoaded = true;
                        changeState(1);
                    }
                    break;
                case 20:
                    {
                        canvasGraphics.setColor(0);
                        canvasGraphics.fillRect(0, 0, 240, 320);
                        Graphics g = screenGraphics;
                        g.setColor(16777215);
                        g.drawString("是否开启音乐!", 120, 140, 17);
                        g.drawString("是", 5, 295, 20);
                        g.drawString("否", 215, 295, 20);
                        // Either answer loads the four data lists, sets musicOn to match and
                        // starts loading in state 19.
                        if (isJustPressed(65536)) {
                            Entry.loadAll("/TaskList.bin");
                            Hero2.loadItems("/PropsList.bin");
                            loadStrings("/mapimglist.bin");
                            Achievements.loadDramas("/DramaList.bin");
                            changeState(19);
                            musicOn = true;
                            break;
                        }
                        if (isJustPressed(131072)) {
                            Entry.loadAll("/TaskList.bin");
                            Hero2.loadItems("/PropsList.bin");
                            loadStrings("/mapimglist.bin");
                            Achievements.loadDramas("/DramaList.bin");
                            musicOn = false;
                            changeState(19);
                        }
                        break;
                    }
                case 23:
                    {
                        screenGraphics.setColor(0);
                        screenGraphics.fillRect(0, 0, 240, 320);
                        screenGraphics.setColor(16777215);
                        screenGraphics.drawString(new StringBuffer().append(loadStep).toString(), 0, 0, 0);
                        drawLoadingScreen(screenGraphics);
                        // Level loading runs one step per frame, with the step number shown in the
                        // top-left corner.
                        advanceLoadLite();
                        break;
                    }
                case 24:
                    drawStory(screenGraphics);
                    break;
                case 25:
                    handlePageInput();
                    drawLevel(canvasGraphics);
                    paintPlay();
                    resetClip();
                    drawStatusBar(screenGraphics);
                    // Same as the pause menu, but with the cursor forced off.
                    showCursor = false;
                    drawTabMenu(screenGraphics);
                    break;
                case 26:
                    handlePageInput();
                    drawLevel(canvasGraphics);
                    resetClip();
                    drawStatusBar(screenGraphics);
                    // The store is drawn without paintPlay.
                    drawTaskList(screenGraphics, true);
                    break;
                case 27:
                    handlePageInput();
                    drawLevel(canvasGraphics);
                    paintPlay();
                    resetClip();
                    drawStatusBar(screenGraphics);
                    drawShopMenu(screenGraphics);
                    break;
                case 28:
                    {
                        handlePageInput();
                        drawLevel(canvasGraphics);
                        paintPlay();
                        resetClip();
                        drawStatusBar(screenGraphics);
                        Graphics g = screenGraphics;
                        drawFrame(g);
                        drawTitlePanel(g, 39, 60);
                        drawSkillMenu(g, true, (byte) 1);
                        // 有提示框时先处理提示框，不处理列表输入
                        int noEffect = 1;
                        short index = 0;
                        // The first type-7 effect is painted and closes on mask 1245696. While
                        // such an effect is present, noEffect is 0 and the list ignores input.
                        while (index < eventQueue.size()) {
                            MapEffect effect = (MapEffect) eventQueue.elementAt(index);
                            if (effect.type != 7) {
                                index++;
                                continue;
                            }
                            effect.paint(screenGraphics);
                            if (isJustPressed(1245696)) {
                                eventQueue.removeElementAt(index);
                            }
                            noEffect = 0;
                            break;
                        }
                        // When flag 1 is set, the tutorial overlay is drawn and stepped on top of
                        // the list.
                        if (isFlagSet(1)) {
                            drawTutorialHint(screenGraphics);
                            updateTutorial();
                        }
                        if (noEffect != 0) {
                            handleSkillInput((byte) 1);
                        }
                        break;
                    }
                case 29:
                    {
                        handlePageInput();
                        drawLevel(canvasGraphics);
                        paintPlay();
                        resetClip();
                        drawStatusBar(screenGraphics);
                        Graphics g = screenGraphics;
                        drawFrame(g);
                        drawTitlePanel(g, 39, 60);
                        drawLottery(32, 61);
                        drawRegion(shopTypeTitleImage, 0, shopTypeTitleImage.getHeight() / 2, shopTypeTitleImage.getWidth(), shopTypeTitleImage.getHeight() / 2, 0, 65, 205, 20);
                        drawNumber(iconImages[2], 266, 95, 207, 1, 0, g);
                        // The prop shown in the result dialog is chosen by lotteryPos.
                        Hero2 prop = Hero2.findById(prizeIds[lotteryPos]);
                        switch (lotteryState) {
                            case 1:
                                if (canAdvance) {
                                    drawFramedPanel(g, 12, 96, 215, 105);
                                    prop.drawIcon(g, 110, 127);
                                    // Name and description are centred within 240 pixels: an
                                    // 80-pixel name starts at x 80. The description is shifted a
                                    // further 10 pixels to the right.
                                    Hero.drawColoredText(g, 16777215, prop.getDisplayName(), (240 - Hero.visibleTextWidth(prop.getDisplayName())) / 2, 102, 200, 0);
                                    Hero.drawColoredText(g, 16777215, prop.getDescription(), (240 - Hero.visibleTextWidth(prop.getDescription())) / 2 + 10, 142, 200, 0);
                                }
                                break;
                            default:
                                break;
                        }
                        // The gold warning is drawn on top and closed by the next cancel or
                        // confirm.
                        if (notEnoughGold) {
                            drawFramedPanel(g, 12, 96, 215, 105);
                            drawTextBlock(glyphs[113], g, 120, 152, 240, 2, 16711680);
                        }
                        int noEffect = 1;
                        short index = 0;
                        while (index < eventQueue.size()) {
                            MapEffect effect = (MapEffect) eventQueue.elementAt(index);
                            if (effect.type != 7) {
                                index++;
                                continue;
                            }
                            effect.paint(screenGraphics);
                            if (isJustPressed(1245696)) {
                                eventQueue.removeElementAt(index);
                            }
                            noEffect = 0;
                            break;
                        }
                        if (noEffect != 0) {
                            // Cancel is ignored while releasedOnce. Otherwise it first closes the gold
                            // warning. From the ready state with canAdvance it leaves to play (state
                            // 8), and in any other case it returns to the ready state.
                            if (isJustPressed(131072) | hitButton5()) {
                                if (lotteryState != -1) {
                                    if (notEnoughGold) {
                                        notEnoughGold = false;
                                        break;
                                    }
                                    if (lotteryState == 0 && canAdvance) {
                                        changeState(8);
                                        break;
                                    }
                                    lotteryPos = 0;
                                    lotteryState = 0;
                                }
                                break;
                            }
                            // | binds tighter than &&, so this reads: neither 260 nor 1032 is
                            // held, and either the confirm key or a confirm tap is present.
                            if (!isJustPressed(260) && !isJustPressed(1032) && isJustPressed(1114624) | hitButton4()) {
                                switch (lotteryState) {
                                    case 0:
                                        {
                                            if (notEnoughGold) {
                                                notEnoughGold = false;
                                                break;
                                            }
                                            // 抽奖需要266金币
                                            if (players[0].getGold() < 266) {
                                                notEnoughGold = true;
                                                break;
                                            }
                                            if (canAdvance) {
                                                canAdvance = false;
                                                // The spin length is a random spinTargets entry, and
                                                // 0 becomes 1 so that a spin always moves at least
                                                // one step.
                                                if ((lotteryTarget = spinTargets[randomInt(0, segmentTotal - 1)]) == 0) {
                                                    lotteryTarget = 1;
                                                }
                                                releasedOnce = true;
                                                slowTick = 0;
                                                startTick = 0;
                                                slowGap = 1;
                                                startDelay = 14;
                                                slowNextStep = 1;
                                                lotterySteps = 0;
                                                // -1 locks cancel and confirm until lotteryState is
                                                // changed again.
                                                lotteryState = -1;
                                            }
                                            break;
                                        }
                                    case 1:
                                        lotteryPos = 0;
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
                    handlePageInput();
                    drawLevel(canvasGraphics);
                    paintPlay();
                    resetClip();
                    drawStatusBar(screenGraphics);
                    drawCharacterPanel(screenGraphics, true);
                    break;
                case 31:
                    {
                        handlePageInput();
                        drawLevel(canvasGraphics);
                        paintPlay();
                        resetClip();
                        drawStatusBar(screenGraphics);
                        // drawItemScreen returns the highest page index, which limits choiceIndex.
                        int maxPage = drawItemScreen(screenGraphics, true, (byte) 0);
                        int noEffect = 1;
                        short index = 0;
                        while (index < eventQueue.size()) {
                            MapEffect effect = (MapEffect) eventQueue.elementAt(index);
                            if (effect.type != 7) {
                                index++;
                                continue;
                            }
                            effect.paint(screenGraphics);
                            if (isJustPressed(1245696)) {
                                eventQueue.removeElementAt(index);
                            }
                            noEffect = 0;
                            break;
                        }
                        if (noEffect != 0) {
                            switch (choiceCount) {
                                case 0:
                                    // Tab mode: left and right change the tab within 0..2 and
                                    // reset the page. Confirm enters the grid at row 0, column 0,
                                    // page 0. Cancel leaves according to backAction.
                                    if (isJustPressed(260) | isRectTapped(0, itemTabArrows)) {
                                        // A tab is reselected only when it actually changed;
                                        // pressing past either end just clamps.
                                        if (--itemTab < 0) {
                                            itemTab = 0;
                                            break;
                                        }
                                        choiceIndex = 0;
                                        filterInventory(itemTab);
                                        break;
                                    }
                                    if (isJustPressed(1032) | isRectTapped(tabHitIndex, itemTabArrows)) {
                                        if (++itemTab > 2) {
                                            itemTab = 2;
                                            break;
                                        }
                                        choiceIndex = 0;
                                        filterInventory(itemTab);
                                        break;
                                    }
                                    if (isJustPressed(1118722) | hitButton4()) {
                                        choiceCount = 1;
                                        gridRow = 0;
                                        gridColumn = 0;
                                        choiceIndex = 0;
                                        break;
                                    }
                                    if (isJustPressed(131137) | hitButton5()) {
                                        switch (backAction) {
                                            case 0:
                                                changeState(25);
                                                break;
                                            case 1:
                                                showCursor = false;
                                                changeState(9);
                                                break;
                                            default:
                                                break;
                                        }
                                    }
                                    break;
                                // Grid mode: columns 0..5 by rows 0..2. Up from row 0 stays in
                                // row 0 and turns back a page, returning to tab mode from page 0.
                                // Down from row 2 turns forward, up to maxPage.
                                case 1:
                                    if (isJustPressed(260)) {
                                        if (--gridColumn < 0) {
                                            gridColumn = 0;
                                        }
                                        break;
                                    }
                                    if (isJustPressed(1032)) {
                                        if (++gridColumn > 5) {
                                            gridColumn = 5;
                                        }
                                        break;
                                    }
                                    if (isJustPressed(65)) {
                                        if (--gridRow < 0) {
                                            gridRow = 0;
                                            if (--choiceIndex < 0) {
                                                choiceIndex = 0;
                                                choiceCount = 0;
                                            }
                                        }
                                        break;
                                    }
                                    if (isJustPressed(4098)) {
                                        if (++gridRow > 2) {
                                            gridRow = 2;
                                            if (++choiceIndex > maxPage) {
                                                choiceIndex = (byte) maxPage;
                                            }
                                        }
                                        break;
                                    }
                                    // Confirm opens the action menu only when the selected cell
                                    // holds an item.
                                    if (isJustPressed(1114624) | hitButton4()) {
                                        if (getSelectedIndex() < items.size()) {
                                            optionCursor = 0;
                                            choiceCount = 2;
                                        }
                                        break;
                                    }
                                    if (isJustPressed(131072) | hitButton5()) {
                                        gridRow = 0;
                                        gridColumn = 0;
                                        choiceIndex = 0;
                                        choiceCount = 0;
                                    }
                                    break;
                                case 2:
                                    // Action mode: an open confirm dialog takes input first.
                                    // Otherwise handleItemMenuInput runs, and cancel closes the hint
                                    // before it returns to the grid.
                                    if (discardDialogShown) {
                                        handleCountInput((byte) 0);
                                        break;
                                    }
                                    handleItemMenuInput();
                                    if (isJustPressed(131072)) {
                                        if (confirmShown) {
                                            confirmShown = false;
                                            break;
                                        }
                                        choiceCount = 1;
                                    }
                                    break;
                                case 3:
                                    // Upgrade mode: the cursor wraps both ways over
                                    // 0..slotKeys.length - 4. Confirm or cancel then returns to
                                    // the grid.
                                    if (isJustPressed(260)) {
                                        if (--barCursor < 0) {
                                            barCursor = (byte) (slotKeys.length - 1 - 3);
                                        }
                                        break;
                                    }
                                    if (isJustPressed(1032)) {
                                        if (++barCursor > slotKeys.length - 1 - 3) {
                                            barCursor = 0;
                                        }
                                        break;
                                    }
                                    if (isJustPressed(1114624) | hitButton4()) {
                                        HeroSlot slot = getSlotAt(getSelectedIndex());
                                        // The target level is one above the item's current level,
                                        // so an item at level 2 is upgraded with 3.
                                        assignSlot(barCursor, (byte) 1, (short) (slot.getItem().typeId + 1));
                                    } else if (!(isJustPressed(131072) | hitButton5())) {
                                        break;
                                    }
                                    choiceCount = 1;
                                    break;
                                default:
                                    break;
                            }
                        }
                        break;
                    }
                case 32:
                    {
                        handlePageInput();
                        drawLevel(canvasGraphics);
                        paintPlay();
                        resetClip();
                        drawStatusBar(screenGraphics);
                        // Same item list as state 28, but without the tutorial overlay.
                        drawSkillMenu(screenGraphics, true, (byte) 1);
                        int noEffect = 1;
                        short index = 0;
                        while (index < eventQueue.size()) {
                            MapEffect effect = (MapEffect) eventQueue.elementAt(index);
                            if (effect.type != 7) {
                                index++;
                                continue;
                            }
                            effect.paint(screenGraphics);
                            if (isJustPressed(1245696)) {
                                eventQueue.removeElementAt(index);
                            }
                            noEffect = 0;
                            break;
                        }
                        if (noEffect != 0) {
                            handleSkillInput((byte) 1);
                        }
                        break;
                    }
                case 37:
                    {
                        screenGraphics.setColor(16777215);
                        Graphics g = screenGraphics;
                        drawFrame(g);
                        drawListScreen(screenGraphics);
                        // The delete hint blinks 10 frames on and 10 off, like the title prompt.
                        if (++animTick > 200) {
                            animTick = 0;
                        }
                        if (Math.abs(animTick) % 20 < 10) {
                            screenGraphics.setColor(16711680);
                            screenGraphics.drawString("按0键删除记录", 120, 266, 17);
                        }
                        if (deleteConfirm) {
                            drawFramedPanel(g, 0, 135, 240, 50);
                            drawTextBlock(glyphs[131], g, 120, 152, 240, 2, 16711680);
                        }
                        if (!isJustPressed(1114624) && !hitButton0()) {
                            if (!isJustPressed(131072) && !hitButton1()) {
                                // Down past slot 2 sets cursorIndex to 3 and switches to row 1. Up
                                // from row 1 returns to row 0 and lowers cursorIndex by one.
                                if (isJustPressed(65)) {
                                    if (saveListScroll == 1) {
                                        cursorIndex--;
                                        saveListScroll = 0;
                                        break;
                                    }
                                    if (--cursorIndex < 0) {
                                        cursorIndex = 0;
                                    }
                                    break;
                                }
                                if (isJustPressed(4098)) {
                                    if (saveListScroll == 1) {
                                        saveListScroll = 1;
                                        break;
                                    }
                                    if (++cursorIndex > 2) {
                                        cursorIndex = 3;
                                        if (++saveListScroll == 1) {
                                            saveListScroll = 1;
                                        }
                                    }
                                    break;
                                }
                                // The delete key or tap is ignored on slot 0. On a slot with a
                                // save it asks for deletion; on an empty slot it toggles
                                // confirmOpen.
                                if (!isJustPressed(16) && !hitTest(touchX, touchY, 87, 287, 65, 19) || cursorIndex == 0) {
                                    break;
                                }
                                if (isSlotUsed(cursorIndex)) {
                                    deleteConfirm = true;
                                    break;
                                }
                                if (!confirmOpen) {
                                    confirmOpen = true;
                                    break;
                                }
                                confirmOpen = false;
                                break;
                            }
                            // Cancel closes the delete question first, then an open confirm, and
                            // goes to state 47 only when neither is open.
                            if (deleteConfirm) {
                                deleteConfirm = false;
                                break;
                            }
                            if (!confirmOpen) {
                                changeState(47);
                                break;
                            }
                            confirmOpen = false;
                            break;
                        }
                        // Confirm answers the delete question first. Otherwise it loads an
                        // existing save, or toggles confirmOpen on an empty slot.
                        if (deleteConfirm) {
                            // 删除存档：清空该槽位数据并删除对应记录
                            deleteConfirm = false;
                            int slot = cursorIndex;
                            saveLevels[slot] = -1;
                            saveScores[slot] = 0;
                            saveMonths[slot] = 0;
                            saveDays[slot] = 0;
                            saveHours[slot] = 0;
                            saveMinutes[slot] = 0;
                            SaveStore.saveRecord(1);
                            // Store slots are save slots plus 2, so save slot 1 is store slot 3.
                            SaveStore.deleteRecord(slot + 2);
                            break;
                        }
                        if (isSlotUsed(cursorIndex)) {
                            loadFromSlot(cursorIndex);
                            confirmOpen = false;
                            // Achievements.progress is set to -1 after loading and before
                            // finishGameStart.
                            Achievements.progress = -1;
                            releaseMenuImages();
                            break;
                        }
                        if (!confirmOpen) {
                            confirmOpen = true;
                            break;
                        }
                        confirmOpen = false;
                        break;
                    }
                case 38:
                    handlePageInput();
                    drawLevel(canvasGraphics);
                    paintPlay();
                    resetClip();
                    drawStatusBar(screenGraphics);
                    paintStore(screenGraphics, true);
                    break;
                case 39:
                    handlePageInput();
                    drawLevel(canvasGraphics);
                    paintPlay();
                    resetClip();
                    drawStatusBar(screenGraphics);
                    // paintInventory's result is passed to handleInventoryInput, and the clip is reset
                    // both before and after.
                    handleInventoryInput(paintInventory(screenGraphics, true));
                    resetClip();
                    break;
                case 40:
                    handlePageInput();
                    drawLevel(canvasGraphics);
                    paintPlay();
                    resetClip();
                    drawStatusBar(screenGraphics);
                    drawTaskDetail(screenGraphics);
                    break;
                case 41:
                case 42:
                    // States 41 and 42 share one screen and force the cursor on.
                    showCursor = true;
                    handlePageInput();
                    drawLevel(canvasGraphics);
                    paintPlay();
                    resetClip();
                    drawStatusBar(screenGraphics);
                    drawItemList(screenGraphics);
                    break;
                case 43:
                    handlePageInput();
                    drawLevel(canvasGraphics);
                    paintPlay();
                    resetClip();
                    drawStatusBar(screenGraphics);
                    paintMenu(screenGraphics);
                    // Play mode 0 uses the game-over handler; every other mode uses the battle
                    // handler.
                    if (levelIndex == 0) {
                        handleOptionsKeys();
                        break;
                    }
                    handleMainMenuKeys();
                    break;
                case 44:
                    handlePageInput();
                    drawLevel(canvasGraphics);
                    paintPlay();
                    drawStatusBar(screenGraphics);
                    drawTaskList(screenGraphics, true);
                    // The store dialog is drawn on the paint Graphics over the store.
                    drawStoreDialog(canvasGraphics);
                    break;
                case 45:
                    {
                        handlePageInput();
                        drawLevel(canvasGraphics);
                        paintPlay();
                        drawStatusBar(screenGraphics);
                        drawShopMenu(canvasGraphics);
                        // Back returns straight to play.
                        if (isJustPressed(131072)) {
                            changeState(8);
                        }
                        break;
                    }
                case 46:
                    {
                        // Actors are updated here in place of updateActors, and the current page is
                        // painted full-screen after the clip is reset.
                        Actor.tickPhase();
                        drawLevel(canvasGraphics);
                        paintPlay();
                        if (currentPage != null) {
                            screenGraphics.setClip(0, 0, 240, 320);
                            currentPage.render(screenGraphics, true);
                        }
                        // Mask 1049092 closes the currentPage: images and sprites are released and the
                        // currentPage is disposed before currentPage is set to null. Scene 0 is then released
                        // and all map effects cleared.
                        if (isJustPressed(1049092)) {
                            resetKeys();
                            if (currentPage != null) {
                                currentPage.refreshState();
                                currentPage.applyReward();
                                currentPage.enterReturnTarget();
                                currentPage = null;
                                setFlags(0);
                                eventQueue.removeAllElements();
                            }
                        }
                        break;
                    }
                case 47:
                    handleMenuInput();
                    drawOptionsScreen();
                    break;
                case 48:
                    {
                        handlePageInput();
                        drawLevel(canvasGraphics);
                        paintPlay();
                        resetClip();
                        drawStatusBar(screenGraphics);
                        drawMenuBack(screenGraphics, 32, 56, 176, 208);
                        handleHelpInput();
                        break;
                    }
                case 49:
                    screenGraphics.setColor(0);
                    screenGraphics.fillRect(0, 0, 240, 320);
                    // Story text is clipped to the band y 60..260 and drawn from y 260 +
                    // textScroll.
                    screenGraphics.setClip(0, 60, 240, 200);
                    updateTextScroll(260 + textScroll);
                    resetClip();
                    if (isJustPressed(1049088)) {
                        newGame();
                    }
                    break;
                case 50:
                    screenGraphics.setColor(0);
                    screenGraphics.fillRect(0, 0, 240, 320);
                    screenGraphics.setClip(0, 60, 240, 200);
                    updateTextScroll(260 + textScroll);
                    resetClip();
                    if (isJustPressed(1049088)) {
                        // On the first run with Entry.entries[0] at status 2, the story leads to
                        // Entry.entries[1]. Otherwise the index is taskScroll + cursorRow +
                        // countBefore(taskGroup), so 4 + 1 with an offset of 3 gives entry 8.
                        if (pendingReturn && Entry.entries[0].state == 2) {
                            Entry entry = Entry.entries[1];
                            currentPage = entry;
                            Entry.startStage(entry);
                            Entry.enterStage(currentPage);
                            // Actor.counter restarts at 0 for the entry being entered.
                            Actor.counter = 0;
                            pendingReturn = false;
                            break;
                        }
                        Entry entry = Entry.entries[taskScroll + cursorRow + countBefore(taskGroup)];
                        currentPage = entry;
                        Entry.startStage(entry);
                        Entry.enterStage(currentPage);
                        Actor.counter = 0;
                    }
                    break;
                case 134:
                    // Reached from the main menu's exit confirmation when Config.enabled is set.
                    // Cancel exits, while the other soft key is forwarded as -6 and marks the
                    // dialog done.
                    introScreen.paintLast(screenGraphics);
                    if (isJustPressed(131072)) {
                        exitApp();
                        break;
                    }
                    if (isJustPressed(65536)) {
                        introScreen.onSoftKeyReleased(-6);
                        introScreen.markDone(true);
                    }
                    break;
                case 136:
                    introScreen.paint(screenGraphics);
                    // Answers count only at GameScreen step 1. They load the data lists as state
                    // 20 does and pass the soft key on to introScreen.
                    if (GameScreen.getState() == 1) {
                        if (isJustPressed(65536)) {
                            musicOn = true;
                            Entry.loadAll("/TaskList.bin");
                            Hero2.loadItems("/PropsList.bin");
                            loadStrings("/mapimglist.bin");
                            Achievements.loadDramas("/DramaList.bin");
                            introScreen.onKeyPressed(-6);
                            break;
                        }
                        if (isJustPressed(131072)) {
                            Entry.loadAll("/TaskList.bin");
                            Hero2.loadItems("/PropsList.bin");
                            loadStrings("/mapimglist.bin");
                            Achievements.loadDramas("/DramaList.bin");
                            musicOn = false;
                            introScreen.onKeyPressed(-7);
                        }
                    }
                    break;
                default:
                    break;
            }
            // Advances once per unpaused frame, after the screen has run.
            animTick++;
        } catch (Exception ex) {
            // The exception is printed and swallowed, so painting carries on next frame.
            ex.printStackTrace();
        }
        // The soft-key masks are replayed as key releases. The return means -6 wins when both are
        // held, so at most one is sent per frame.
        if (isJustPressed(65536)) {
            keyReleased(-6);
            return;
        }
        if (isJustPressed(131072)) {
            keyReleased(-7);
        }
    }

    static int stateValue;

    static Actor activeActor;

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

    private static Image largeTitle;

    private static Image menuLabels;

    private static Image okNoImage;

    private static Image systemStrImage;

    private static Image lrArrowImage;

    private static Image udArrowImage;

    private static Image kzokMainTitle;

    /**
     * Cycles through 0, 1 and 2, and drawCursorArrow subtracts it from the arrow's x, giving a
     * three-step nudge.
     */
    private int arrowNudge;

    /**
     * Subtracted from selectedLabel to pick the highlighted strip. It is set to 1 once
     * selectedLabel is 1 or more, and it is never reset to 0 in this class.
     */
    private int menuSub;







    /**
     * Row 0 lists the frames of sprite 18 for falling particles, and row 1 lists those of sprite
     * 19 for rising ones.
     */

    /**
     * A single frame index shared by every particle, so all particles show the same frame at any
     * moment.
     */

    /**
     * Counts individual particle draws rather than screen frames, so more particles make the
     * animation advance sooner.
     */

    /**
     * Highlighted option on the options screen, always kept at 0 or 1 by handleMenuInput.
     */
    private static int optionIndex;

    private static short clipHeight;

    static Image[] extraImages;

    private static Image[] menuBack4Images;

    private static Image[] menuBack3Images;

    /**
     * Filled from the image size through a byte cast, so these hold the true size only up to 127
     * pixels.
     */
    private static byte menuBack4Width;

    private static byte menuBack4Height;

    private static int saveListScroll;

    private static void markActionDone()
    {
        if (!actionDone) {
            actionDone = true;
        }
    }

    /**
     * Draws the story text for screen 49 or 50 at the caller's y, and lowers textScroll by 2 on
     * each call. Any other screen does nothing. Reaching the end of screen 49 calls newGame,
     * while reaching the end of screen 50 opens and starts a Entry.
     */
    private void updateTextScroll(final int y) {
        switch (GameCore.gameState) {
        case 49: {
            // drawTextBlock returns the y below the last line it drew; drawParagraphs uses the
            // same value as its next line position. Screen 49 ends only when that bottom reaches
            // 50 or less, after the whole text has risen past that line.
            final int bottom = drawTextBlock(GameCore.glyphs[180], GameCore.screenGraphics, 120, y, 160, 2, 16762702);
            this.textScroll -= 2;
            if (bottom <= 50) {
                newGame();
                return;
            }
            break;
        }
        case 50: {
            drawTextBlock(GameCore.glyphs[181], GameCore.screenGraphics, 120, y, 160, 2, 16762702);
            this.textScroll -= 2;
            // Screen 50 tests the starting y instead, so it switches as soon as the first line
            // reaches 50, whatever the length of the text.
            if (y <= 50) {
                // Both branches open the page, start it and zero Actor.counter in the same order.
                // The return here keeps the stage page from opening as well.
                if (GameCore.pendingReturn && Entry.entries[0].state == 2) {
                    final Entry page = Entry.entries[1];
                    GameCore.currentPage = page;
                    Entry.startStage(page);
                    Entry.enterStage(GameCore.currentPage);
                    Actor.counter = 0;
                    GameCore.pendingReturn = false;
                    return;
                }
                // The page index is taskScroll + cursorRow + countBefore(taskGroup). For
                // example, 10, 2 and 1 open Entry.entries[13].
                final Entry page = Entry.entries[GameCore.taskScroll + GameCore.cursorRow + this.countBefore(GameCore.taskGroup)];
                GameCore.currentPage = page;
                Entry.startStage(page);
                Entry.enterStage(GameCore.currentPage);
                Actor.counter = 0;
            }
            break;
        }
        default:
            break;
        }
    }

    static int charWidth(final char c) {
        return GameCore.screenGraphics.getFont().charWidth(c);
    }

    private static int getMenuSlide() {
        return GameCore.menuSlide;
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
                loadGli(18, true);
                loadGli(19, true);
            }
            catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        else if (setID == 35) {
            GameCore.cornerImage = loadImage("/LRcorner.img");
            GameCore.lrArrowImage = loadImage("/LRarrow.img");
            GameCore.udArrowImage = loadImage("/UDarrow.img");
            GameCore.kzokMainTitle = loadImage("/KZokMainTitle.img");
            GameCore.largeTitle = loadImage("/largeTitle.img");
            GameCore.menuLabels = loadImage("/noMainTitle.img");
        }
        else if (setID == 40) {
            // Only empty slots are loaded, so calling group 40 again keeps the background images
            // already held. The okNo, system-string and arrow images below are reloaded on every
            // call.
            if (GameCore.menuBack4Images == null) {
                GameCore.menuBack4Images = new Image[3];
            }
            for (byte i = 0; i < GameCore.menuBack4Images.length; ++i) {
                if (GameCore.menuBack4Images[i] == null) {
                    GameCore.menuBack4Images[i] = loadImage("/MenuBack4" + "_" + (i + 1) + ".img");
                }
            }
            // Every background piece is taken to share the size of the first one.
            GameCore.menuBack4Width = (byte)GameCore.menuBack4Images[0].getWidth();
            GameCore.menuBack4Height = (byte)GameCore.menuBack4Images[0].getHeight();
            GameCore.okNoImage = loadImage("/isOKNOimg.img");
            GameCore.systemStrImage = loadImage("/systemStr_main.img");
            GameCore.arrowImage = loadImage("/pointupdown.img");
        }
        else if (setID == 45) {
            if (GameCore.effectActorA == null) {
                GameCore.effectActorA = Actor.spawn(18, 0, 0, 0, false);
            }
            if (GameCore.effectActorB == null) {
                GameCore.effectActorB = Actor.spawn(19, 0, 0, 0, false);
            }
        }
    }

    private void drawCursorArrow(final Graphics graphics, final int x, final int y) {
        ++this.arrowNudge;
        if (this.arrowNudge > 2) {
            this.arrowNudge = 0;
        }
        drawArrow(160 - this.arrowNudge, y + 6, (byte)2);
    }

    /**
     * Draws a black 160 by 28 rectangle, then a coloured one of the same size one pixel up and to
     * the left, which leaves a one-pixel dark edge on the right and bottom.
     */
    private static void drawTitlePanel(final Graphics graphics, final int x, final int y) {
        graphics.setColor(0);
        graphics.fillRect(40, y + 2, 160, 28);
        graphics.setColor(8245461);
        graphics.fillRect(39, y + 1, 160, 28);
    }

    /**
     * cornerImage holds two pieces stacked vertically. Modes 0 and 1 draw the top or bottom half
     * with transform 0, modes 2 and 3 draw the same halves with transform 2, and any other mode
     * draws nothing.
     */
    private static void drawCorner(final int x, final int y, final int mode) {
        switch (mode) {
            case 0: {
                drawRegion(GameCore.cornerImage, 0, 0, GameCore.cornerImage.getWidth(), GameCore.cornerImage.getHeight() / 2, 0, x, y, 20);
                return;
            }
            case 1: {
                drawRegion(GameCore.cornerImage, 0, GameCore.cornerImage.getHeight() / 2, GameCore.cornerImage.getWidth(), GameCore.cornerImage.getHeight() / 2, 0, x, y, 20);
                return;
            }
            case 2: {
                drawRegion(GameCore.cornerImage, 0, 0, GameCore.cornerImage.getWidth(), GameCore.cornerImage.getHeight() / 2, 2, x, y, 20);
                return;
            }
            case 3: {
                drawRegion(GameCore.cornerImage, 0, GameCore.cornerImage.getHeight() / 2, GameCore.cornerImage.getWidth(), GameCore.cornerImage.getHeight() / 2, 2, x, y, 20);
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
    private static void drawArrow(final int x, final int y, final byte direction) {
        switch (direction) {
            case 0: {
                drawRegion(GameCore.udArrowImage, GameCore.udArrowImage.getWidth() / 2, 0, GameCore.udArrowImage.getWidth() / 2, GameCore.udArrowImage.getHeight(), 0, x, y, 20);
                break;
            }
            case 1: {
                drawRegion(GameCore.udArrowImage, 0, 0, GameCore.udArrowImage.getWidth() / 2, GameCore.udArrowImage.getHeight(), 0, x, y, 20);
                break;
            }
            case 2: {
                drawRegion(GameCore.lrArrowImage, 0, 0, GameCore.lrArrowImage.getWidth() / 2, GameCore.lrArrowImage.getHeight(), 0, x, y, 20);
                break;
            }
            case 3: {
                drawRegion(GameCore.lrArrowImage, GameCore.lrArrowImage.getWidth() / 2, 0, GameCore.lrArrowImage.getWidth() / 2, GameCore.lrArrowImage.getHeight(), 0, x, y, 20);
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
     * left one. The y is 320 minus the half height minus 2, plus yOffset; with a half height of 20
     * and yOffset of 0 the labels sit at 298.
     */
    private static void drawSoftKeys(final int yOffset, final int mode) {
        switch (mode) {
            case 0: {
                drawRegion(GameCore.okNoImage, 0, 0, GameCore.okNoImage.getWidth(), GameCore.okNoImage.getHeight() / 2, 0, 5, 320 - GameCore.okNoImage.getHeight() / 2 - 2 + yOffset, 20);
                drawRegion(GameCore.okNoImage, 0, GameCore.okNoImage.getHeight() / 2, GameCore.okNoImage.getWidth(), GameCore.okNoImage.getHeight() / 2, 0, 240 - GameCore.okNoImage.getWidth() - 5, 320 - GameCore.okNoImage.getHeight() / 2 - 2 + yOffset, 20);
                return;
            }
            case 1: {
                drawRegion(GameCore.okNoImage, 0, GameCore.okNoImage.getHeight() / 2, GameCore.okNoImage.getWidth(), GameCore.okNoImage.getHeight() / 2, 0, 240 - GameCore.okNoImage.getWidth() - 5, 320 - GameCore.okNoImage.getHeight() / 2 - 2 + yOffset, 20);
                return;
            }
            case 2: {
                drawRegion(GameCore.okNoImage, 0, 0, GameCore.okNoImage.getWidth(), GameCore.okNoImage.getHeight() / 2, 0, 5, 320 - GameCore.okNoImage.getHeight() / 2 - 2 + yOffset, 20);
                break;
            }
            default: {
                break;
            }
        }
    }

    /**
     * Draws the two rows other than labelCursor from the six horizontal strips of menuLabels, or
     * from kzokMainTitle in two cases. It then draws the highlighted row and its arrow. offset is
     * a slide offset scaled by 2 - i, so row 0 moves 2 * offset, row 1 moves offset and row 2
     * stays fixed. Rows are 31 pixels apart.
     */
    private void drawMenuItems(final int offset) {
        for (int i = 0; i < 3; ++i) {
            if (i != GameCore.labelCursor) {
                // kzokMainTitle replaces the label strip for row 1 when labelOffset is 0 and for
                // row 0 when it is 1, and sits 2 pixels higher than a strip.
                if (i == 1 && GameCore.labelOffset == 0) {
                    GameCore.screenGraphics.drawImage(GameCore.kzokMainTitle, 120, 156 + i * 31 + offset * (2 - i) - 2, 17);
                }
                else if (i == 0 && GameCore.labelOffset == 1) {
                    GameCore.screenGraphics.drawImage(GameCore.kzokMainTitle, 120, 156 + i * 31 + offset * (2 - i) - 2, 17);
                }
                else if (GameCore.labelOffset == 2) {
                    // When labelOffset is 2, the strip used for a row shifts between i + 2 and i +
                    // 1 depending on labelCursor and selectedLabel. For example, labelCursor 2 with
                    // selectedLabel 5 puts strips 4 and 5 in rows 0 and 1.
                    if (GameCore.labelCursor == 2) {
                        if (GameCore.selectedLabel == 4) {
                            drawRegion(GameCore.menuLabels, 0, (i + GameCore.labelOffset - 1) * GameCore.menuLabels.getHeight() / 6, GameCore.menuLabels.getWidth(), GameCore.menuLabels.getHeight() / 6, 0, 120, 160 + i * 31 + offset * (2 - i), 17);
                        }
                        else if (GameCore.selectedLabel == 5) {
                            drawRegion(GameCore.menuLabels, 0, (i + GameCore.labelOffset) * GameCore.menuLabels.getHeight() / 6, GameCore.menuLabels.getWidth(), GameCore.menuLabels.getHeight() / 6, 0, 120, 160 + i * 31 + offset * (2 - i), 17);
                        }
                        else {
                            drawRegion(GameCore.menuLabels, 0, (i + GameCore.labelOffset - 1) * GameCore.menuLabels.getHeight() / 6, GameCore.menuLabels.getWidth(), GameCore.menuLabels.getHeight() / 6, 0, 120, 160 + i * 31 + offset * (2 - i), 17);
                        }
                    }
                    else if (GameCore.labelCursor == 1) {
                        if (GameCore.selectedLabel == 4) {
                            drawRegion(GameCore.menuLabels, 0, (i + GameCore.labelOffset) * GameCore.menuLabels.getHeight() / 6, GameCore.menuLabels.getWidth(), GameCore.menuLabels.getHeight() / 6, 0, 120, 160 + i * 31 + offset * (2 - i), 17);
                        }
                        else if (GameCore.selectedLabel == 5) {
                            drawRegion(GameCore.menuLabels, 0, (i + GameCore.labelOffset - 1) * GameCore.menuLabels.getHeight() / 6, GameCore.menuLabels.getWidth(), GameCore.menuLabels.getHeight() / 6, 0, 120, 160 + i * 31 + offset * (2 - i), 17);
                        }
                        else {
                            drawRegion(GameCore.menuLabels, 0, (i + GameCore.labelOffset - 1) * GameCore.menuLabels.getHeight() / 6, GameCore.menuLabels.getWidth(), GameCore.menuLabels.getHeight() / 6, 0, 120, 160 + i * 31 + offset * (2 - i), 17);
                        }
                    }
                    else if (GameCore.labelCursor == 0) {
                        if (GameCore.selectedLabel == 3) {
                            drawRegion(GameCore.menuLabels, 0, (i + GameCore.labelOffset) * GameCore.menuLabels.getHeight() / 6, GameCore.menuLabels.getWidth(), GameCore.menuLabels.getHeight() / 6, 0, 120, 160 + i * 31 + offset * (2 - i), 17);
                        }
                        else if (GameCore.selectedLabel == 4) {
                            drawRegion(GameCore.menuLabels, 0, (i + GameCore.labelOffset - 1) * GameCore.menuLabels.getHeight() / 6, GameCore.menuLabels.getWidth(), GameCore.menuLabels.getHeight() / 6, 0, 120, 160 + i * 31 + offset * (2 - i), 17);
                        }
                        else {
                            drawRegion(GameCore.menuLabels, 0, (i + GameCore.labelOffset - 1) * GameCore.menuLabels.getHeight() / 6, GameCore.menuLabels.getWidth(), GameCore.menuLabels.getHeight() / 6, 0, 120, 160 + i * 31 + offset * (2 - i), 17);
                        }
                    }
                }
                else if (i == 0) {
                    drawRegion(GameCore.menuLabels, 0, (i + GameCore.labelOffset) * GameCore.menuLabels.getHeight() / 6, GameCore.menuLabels.getWidth(), GameCore.menuLabels.getHeight() / 6, 0, 120, 163 + i * 31 + offset * (2 - i), 17);
                }
                else {
                    drawRegion(GameCore.menuLabels, 0, (i + GameCore.labelOffset - 1) * GameCore.menuLabels.getHeight() / 6, GameCore.menuLabels.getWidth(), GameCore.menuLabels.getHeight() / 6, 0, 120, 163 + i * 31 + offset * (2 - i), 17);
                }
            }
        }
        // The highlighted row is drawn at 157 + labelCursor * 31 - 2 + 2n. For example, labelCursor 1
        // with offset 0 gives y 186, and the arrow from drawCursorArrow lines up at the same base y.
        if (GameCore.selectedLabel == 1) {
            this.menuSub = 1;
            GameCore.screenGraphics.drawImage(GameCore.kzokMainTitle, 120, 157 + GameCore.labelCursor * 31 - 2 + (offset << 1), 17);
        }
        else if (GameCore.selectedLabel == 0) {
            drawRegion(GameCore.menuLabels, 0, GameCore.selectedLabel * GameCore.menuLabels.getHeight() / 6, GameCore.menuLabels.getWidth(), GameCore.menuLabels.getHeight() / 6, 0, 120, 163 + GameCore.labelCursor * 31 - 2 + (offset << 1), 17);
        }
        else {
            // For label 2 and above, menuSub is 1, so label 3 draws strip 2.
            if (GameCore.selectedLabel >= 1) {
                this.menuSub = 1;
            }
            drawRegion(GameCore.menuLabels, 0, (GameCore.selectedLabel - this.menuSub) * GameCore.menuLabels.getHeight() / 6, GameCore.menuLabels.getWidth(), GameCore.menuLabels.getHeight() / 6, 0, 120, 163 + GameCore.labelCursor * 31 - 2 + (offset << 1), 17);
        }
        this.drawCursorArrow(GameCore.screenGraphics, 160, 157 + GameCore.labelCursor * 31 - 2 + (offset << 1));
    }

    /**
     * The menu frame is 208 pixels tall and can be shifted down by yOffset. The main frame below
     * is a fixed 230 pixels tall.
     */
    private static void drawMenuFrame(final Graphics graphics, final int yOffset) {
        drawMenuBack(graphics, 32, yOffset + 56, 176, 208);
    }

    private static void drawMainFrame(final Graphics graphics) {
        drawMenuBack(graphics, 32, 56, 176, 230);
    }

    private static void setParticleCount(final int count) {
        GameCore.particleCount = count;
    }

    /**
     * The first call fills positions and speeds and returns without drawing. Later calls draw
     * every particle with sprite 18, moving each one first if particlesMoving is set. Because
     * nextInt() % 100 ranges from -99 to 99, seeded x runs from -237 to 237, y from -316 to 316
     * and speed from -1 to 1.
     */
    private void updateParticlesDown(final int width, final int height) {
        final Random random = new Random();
        if (!GameCore.particlesReady) {
            for (int i = 0; i < GameCore.particleCount; ++i) {
                GameCore.particleX[i] = random.nextInt() % 100 * 240 / 100;
                GameCore.particleY[i] = random.nextInt() % 100 * 320 / 100;
                GameCore.particleSpeed[i] = random.nextInt() % 2;
                GameCore.particleKind[i] = (byte)(random.nextInt() % 2);
            }
            GameCore.particlesReady = true;
            return;
        }
        for (int j = 0; j < GameCore.particleCount; ++j) {
            if (GameCore.particlesMoving) {
                // The shift binds after the addition, so speeds -1, 0 and 1 move a particle left
                // by 2, 4 and 6 pixels.
                GameCore.particleX[j] -= GameCore.particleSpeed[j] + 2 << 1;
                GameCore.particleY[j] += 2;
                // wrap around the screen edges
                if (GameCore.particleX[j] <= 0) {
                    // Positions at or below zero are wrapped and then set 5 pixels further back,
                    // while positive positions are only reduced modulo the screen size. For
                    // example, x -3 becomes 232, x 0 becomes -5 and x 250 becomes 10.
                    GameCore.particleX[j] = (GameCore.particleX[j] + 240) % 240 - 5;
                }
                else {
                    GameCore.particleX[j] = (GameCore.particleX[j] + 240) % 240;
                }
                if (GameCore.particleY[j] <= 0) {
                    GameCore.particleY[j] = (GameCore.particleY[j] + 320) % 320 - 5;
                }
                else {
                    GameCore.particleY[j] = (GameCore.particleY[j] + 320) % 320;
                }
            }
            drawAnimatedSprite(GameCore.particleX[j], GameCore.particleY[j], 30);
        }
    }

    /**
     * Same seeding and wrapping as updateParticlesDown, except that particles rise by 2 pixels and
     * are drawn with sprite 19. Kind 0 advances its frame every 10 ticks and any other kind every
     * 20.
     */
    private void updateParticlesUp(final int width, final int height) {
        final Random random = new Random();
        if (!GameCore.particlesReady) {
            for (int i = 0; i < GameCore.particleCount; ++i) {
                GameCore.particleX[i] = random.nextInt() % 100 * 240 / 100;
                GameCore.particleY[i] = random.nextInt() % 100 * 320 / 100;
                GameCore.particleSpeed[i] = random.nextInt() % 2;
                GameCore.particleKind[i] = (byte)(random.nextInt() % 2);
            }
            GameCore.particlesReady = true;
            return;
        }
        for (int j = 0; j < GameCore.particleCount; ++j) {
            if (GameCore.particlesMoving) {
                GameCore.particleX[j] -= GameCore.particleSpeed[j] + 2 << 1;
                GameCore.particleY[j] -= 2;
                // wrap around the screen edges
                if (GameCore.particleX[j] <= 0) {
                    GameCore.particleX[j] = (GameCore.particleX[j] + 240) % 240 - 5;
                }
                else {
                    GameCore.particleX[j] = (GameCore.particleX[j] + 240) % 240;
                }
                if (GameCore.particleY[j] <= 0) {
                    GameCore.particleY[j] = (GameCore.particleY[j] + 320) % 320 - 5;
                }
                else {
                    GameCore.particleY[j] = (GameCore.particleY[j] + 320) % 320;
                }
            }
            if (GameCore.particleKind[j] != 0) {
                drawAnimatedSpriteAlt(GameCore.particleX[j], GameCore.particleY[j], 20);
            }
            else {
                drawAnimatedSpriteAlt(GameCore.particleX[j], GameCore.particleY[j], 10);
            }
        }
    }

    /**
     * Advances the shared frame when the tick count, taken modulo 30, is 1, that is at ticks 1,
     * 31, 61 and 91 before the count wraps to 0 after passing 100. The frame returns to 0 on
     * reaching length - 1, so it cycles through indices 0 to length - 2. Because of the
     * short-circuit, the frame moves only on those ticks.
     */
    private static void drawAnimatedSprite(final int x, final int y, final int period) {
        if (++GameCore.particleTick % 30 == 1 && ++GameCore.particleFrame >= GameCore.particleFrames[0].length - 1) {
            GameCore.particleFrame = 0;
        }
        if (GameCore.particleTick > 100) {
            GameCore.particleTick = 0;
        }
        GameCore.sprites[18].drawFrame(0, GameCore.particleFrames[0][GameCore.particleFrame], x, y, false, false);
    }

    /**
     * Same as drawAnimatedSprite, with the period passed in and sprite 19 with frame row 1. It
     * shares particleFrame and particleTick with drawAnimatedSprite.
     */
    private static void drawAnimatedSpriteAlt(final int x, final int y, final int period) {
        if (++GameCore.particleTick % period == 1 && ++GameCore.particleFrame >= GameCore.particleFrames[1].length - 1) {
            GameCore.particleFrame = 0;
        }
        if (GameCore.particleTick > 100) {
            GameCore.particleTick = 0;
        }
        GameCore.sprites[19].drawFrame(0, GameCore.particleFrames[1][GameCore.particleFrame], x, y, false, false);
    }

    /**
     * Draws the list in two passes that both start at y 100. The first pass lets drawSaveRow
     * return each next y plus a 2-pixel gap. The second pass rebuilds the row tops from fixed
     * heights of 50 or 30 so it can place the cursor arrows. With ids {5, -1, 7}, the row tops are
     * 100, 152 and 184.
     */
    private void drawListScreen(final Graphics graphics) {
        this.drawScrollingBackground(GameCore.screenGraphics);
        drawMenuFrame(GameCore.screenGraphics, 0);
        drawPanel(GameCore.screenGraphics, 40, 65, 161, 190, 1);
        GameCore.screenGraphics.setColor(16643342);
        GameCore.screenGraphics.fillRoundRect(70, 69, 100, 18, 4, 4);
        drawRegion(GameCore.menuLabelsImage, 0, GameCore.menuLabelsImage.getHeight() / 6, GameCore.menuLabelsImage.getWidth(), GameCore.menuLabelsImage.getHeight() / 6, 0, 120, 71, 17);
        int y = 100;
        // On page 1 the entries run from hasMultipleSaves() to the end, and on any other page from
        // 0 up to length minus that count. cursorIndex is compared with the absolute entry index
        // either way.
        if (GameCore.saveListScroll == 1) {
            for (int i = hasMultipleSaves(); i < GameCore.saveLevels.length; ++i) {
                y = this.drawSaveRow(GameCore.screenGraphics, 45, y, i, GameCore.cursorIndex, 152);
                y += 2;
            }
        }
        else {
            for (int j = 0; j < GameCore.saveLevels.length - hasMultipleSaves(); ++j) {
                y = this.drawSaveRow(GameCore.screenGraphics, 45, y, j, GameCore.cursorIndex, 152);
                y += 2;
            }
        }
        int rowTop = 100;
        if (GameCore.saveListScroll == 1) {
            for (int k = hasMultipleSaves(); k < GameCore.saveLevels.length; ++k) {
                if (GameCore.cursorIndex == k) {
                    // Anchor 33 is bottom and horizontal centre, so this arrow ends just above the
                    // row. The second arrow, drawn with transform 3, sits 20 or 45 pixels lower.
                    // Subtracting and adding bounceOffset moves the two arrows apart as it grows.
                    GameCore.screenGraphics.drawImage(GameCore.saveArrowImage, 120, rowTop - GameCore.bounceOffset, 33);
                    int arrowGap = 20;
                    if (GameCore.saveLevels[k] != -1) {
                        arrowGap = 45;
                    }
                    drawRegion(GameCore.saveArrowImage, 0, 0, GameCore.saveArrowImage.getWidth(), GameCore.saveArrowImage.getHeight(), 3, 120, rowTop + arrowGap + GameCore.bounceOffset, 17);
                }
                if (GameCore.saveLevels[k] != -1) {
                    rowTop += 50;
                }
                else {
                    rowTop += 30;
                }
                rowTop += 2;
            }
        }
        else {
            for (int l = 0; l < GameCore.saveLevels.length - hasMultipleSaves(); ++l) {
                if (GameCore.cursorIndex == l) {
                    GameCore.screenGraphics.drawImage(GameCore.saveArrowImage, 120, rowTop - GameCore.bounceOffset, 33);
                    int arrowGap = 20;
                    if (GameCore.saveLevels[l] != -1) {
                        arrowGap = 45;
                    }
                    drawRegion(GameCore.saveArrowImage, 0, 0, GameCore.saveArrowImage.getWidth(), GameCore.saveArrowImage.getHeight(), 3, 120, rowTop + arrowGap + GameCore.bounceOffset, 17);
                }
                if (GameCore.saveLevels[l] != -1) {
                    rowTop += 50;
                }
                else {
                    rowTop += 30;
                }
                rowTop += 2;
            }
        }
        updateBounce();
        drawSoftKeys(0, 0);
        // The confirmation panel is drawn last so that it covers the list and the soft keys.
        if (this.confirmOpen) {
            drawFramedPanel(graphics, 0, 135, 240, 50);
            graphics.setColor(16711680);
            drawTextBlock(GameCore.glyphs[46], GameCore.screenGraphics, 120, 152, 215, 2, 16711680);
        }
    }

    /**
     * Each option gets a rounded box at 172 + 30 * i, holding strip i of the three-strip
     * systemStrImage, and the arrow follows optionIndex at 173 + 30 * index. particleCount is set
     * to 10 on every call. Falling particles are drawn last, on top of the window.
     */
    private void drawOptionsScreen() {
        this.drawScrollingBackground(GameCore.screenGraphics);
        drawMenuFrame(GameCore.screenGraphics, 0);
        drawPanel(GameCore.screenGraphics, 40, 65, 161, 190, 1);
        for (int i = 0; i < this.mainMenuItems.length; ++i) {
            GameCore.screenGraphics.setColor(16764779);
            GameCore.screenGraphics.fillRoundRect(57, 172 + i * 30, 125, 26, 8, 8);
            drawRegion(GameCore.systemStrImage, 0, i * (GameCore.systemStrImage.getHeight() / 3), GameCore.systemStrImage.getWidth(), GameCore.systemStrImage.getHeight() / 3, 0, 120, 176 + i * 30 + 2, 17);
        }
        GameCore.screenGraphics.drawImage(GameCore.largeTitle, 120, 10, 17);
        drawSoftKeys(0, 0);
        drawCorner(57, 172, 0);
        drawCorner(160, 213, 1);
        this.drawCursorArrow(GameCore.screenGraphics, 160, 173 + GameCore.optionIndex * 30);
        GameCore.particleCount = 10;
        this.updateParticlesDown(240, 320);
    }

    /**
     * Handles only one key per call, with up checked before down and down before confirm.
     * optionIndex wraps between 0 and 1. Confirming option 0 resets textScroll, enters screen 49,
     * clears currentPage and releases the menu images. Confirming option 1 resets cursorIndex and
     * enters screen 37, and back enters screen 5.
     */
    private void handleMenuInput() {
        if (isJustPressed(65)) {
            if (--GameCore.optionIndex < 0) {
                GameCore.optionIndex = 1;
                return;
            }
        }
        else if (isJustPressed(4098)) {
            if (++GameCore.optionIndex > 1) {
                GameCore.optionIndex = 0;
                return;
            }
        }
        else {
            if (isJustPressed(1114624) || hitButton0()) {
                if (GameCore.optionIndex == 0) {
                    this.textScroll = 0;
                    changeState(49);
                    GameCore.currentPage = null;
                    initHeroes();
                    releaseMenuImages();
                    return;
                }
                GameCore.cursorIndex = 0;
                changeState(37);
                return;
            }
            else if (isJustPressed(131072) || hitButton1()) {
                changeState(5);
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
        final int titleShift = -GameCore.bgOffset;
        for (int i = 0; i < 240 / GameCore.backgroundTiles[0].getWidth() + 1; ++i) {
            graphics.drawImage(GameCore.backgroundTiles[0], i * GameCore.backgroundTiles[0].getWidth(), -310, 20);
        }
        for (int j = 0; j < 240 / GameCore.backgroundTiles[1].getWidth() + 1; ++j) {
            graphics.drawImage(GameCore.backgroundTiles[1], j * GameCore.backgroundTiles[1].getWidth(), -235, 20);
        }
        if (!GameCore.hideTitle) {
            graphics.drawImage(GameCore.largeTitle, 120, titleShift + 25, 17);
        }
        final int base = GameCore.backgroundBase;
        resetClip();
        return base - 320;
    }

    /**
     * Starts menuRow * 20 pixels above top and clips to a 155-pixel-wide box that is clipHeight
     * tall. A 20-pixel gap follows each paragraph. Paragraph 5 is narrower and centred at 125,
     * while paragraphs 3 and 7 are laid out as centred 18-pixel cells in GameCore.font. That font
     * stays set on graphics after the method returns.
     */
    private static void drawParagraphs(final Graphics graphics, final int textX, final int top, final int textWidth, final int textAlign, final int color) {
        int y = top - GameCore.menuRow * 20;
        graphics.setClip(43, top, 155, GameCore.clipHeight);
        for (byte paragraph = 0; paragraph < GameCore.helpPageCount; ++paragraph) {
            if (paragraph != 3 && paragraph != 7) {
                if (paragraph == 5) {
                    y = drawTextBlock(GameCore.glyphs[paragraph], graphics, 125, y, 111, 2, color);
                }
                else {
                    y = drawTextBlock(GameCore.glyphs[paragraph], graphics, 120, y, 155, 2, color);
                }
            }
            else {
                // these paragraphs are drawn centered in the text font
                final char[][] array = GameCore.glyphs[paragraph];
                final int align = 2;
                final int width = 155;
                int lineY = y;
                int x = 120;
                graphics.setFont(GameCore.font);
                final int height = graphics.getFont().getHeight();
                if (align == 0) {
                    final int startX = x;
                    for (int i = 0; i < array.length; ++i) {
                        drawGlyph(array[i], graphics, x, lineY, color);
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
                            drawGlyph(array[l + index * perRow], graphics, charX, lineY, color);
                            charX += 18;
                        }
                        lineY += height;
                        ++index;
                    }
                    if (rest != 0) {
                        int charX = x - (rest * 18 >> 1);
                        for (int m = array.length - rest; m < array.length; ++m) {
                            drawGlyph(array[m], graphics, charX, lineY, color);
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
     * Nine help pages, shown through glyphs 164 to 172 by drawPageText.
     */
    private static void resetPages() {
        GameCore.pageIndex = 0;
        GameCore.pageCount = 9;
    }

    private static void drawPageText(final Graphics graphics, final int x, final int y, final int n3, final int width, final int align, final int color) {
        drawTextBlock(GameCore.glyphs[164 + GameCore.pageIndex], graphics, x, y, 155, 0, color);
    }

    /**
     * The first page shows only the right arrow, the last only the left, and any page in between
     * shows both. slideOffset pushes the two arrows outward. If pageCount is 1, the first test
     * matches, so only the right arrow appears.
     */
    private void drawPageArrows(final int x, final int y, final byte page) {
        if (page == 0) {
            drawArrow(x + 160 + 5 + GameCore.slideOffset, y + 150, (byte)3);
        }
        else if (page == (byte)(GameCore.pageCount - 1)) {
            drawArrow(x + 10 - 10 - GameCore.slideOffset, y + 150, (byte)2);
        }
        else {
            drawArrow(x + 160 + 5 + GameCore.slideOffset, y + 150, (byte)3);
            drawArrow(x + 10 - 10 - GameCore.slideOffset, y + 150, (byte)2);
        }
        updateBounce(0);
    }

    static byte[] chunkData;

    static byte facingDirection;

    /**
     * Frame counter for the blinking start prompt; drawTaskList resets it after it passes 100, so
     * the byte never wraps.
     */
    private byte blinkTimer;


    /**
     * Created lazily by initSprites; only the first array gets its three players there.
     */
    private static AnimationPlayer[] animArray1;

    private static AnimationPlayer[] animArray2;

    private static Image[] moneyImages;

    private static byte tabLayout;

    private static int[] buyMenuGlyphs0;

    private static int[] buyMenuGlyphs1;

    private static int[] buyMenuGlyphs2;

    /**
     * Selects which of buyMenuGlyphs0, buyMenuGlyphs1 or buyMenuGlyphs2 sets the number of popup
     * options.
     */
    private static byte shopMenuType;

    /**
     * When true, the popup cursor is frozen and the next cancel only clears this flag.
     */
    private static boolean shopDetailShown;

    /**
     * Draws the settings screen (the music and vibration switches) and advances the two slide
     * animations by one frame each call, so both panels only move while this method is called
     * every frame.
     */
    private void drawSettingsScreen() {
        drawScrollingBackground(screenGraphics);
        drawMenuFrame(screenGraphics, 0);
        drawPanel(screenGraphics, 40, 65, 161, 190, 1);
        for (int i = 0; i < 1; i++) {
            screenGraphics.setColor(16764779);
            screenGraphics.fillRoundRect(56, 175, 128, 26, 8, 8);
            if (!musicOn && !vibrationOn) {
                // With no panel open or opening, strip 2 of the six horizontal strips in
                // menuLabelsImage is drawn at a fixed x of 132. For example, a 120-pixel image gives
                // 20-pixel strips, so the source starts at y 40.
                drawRegion(menuLabelsImage, 0, 2 * (menuLabelsImage.getHeight() / 6), menuLabelsImage.getWidth(), menuLabelsImage.getHeight() / 6, 0, 132, 181,
                        17);
            } else {
                // The same strip is shifted right by musicSlide for button 0 always, and for button
                // 1 only while the left panel is shown.
                switch (settingsRow) {
                    case 0:
                        drawRegion(menuLabelsImage, 0, 2 * (menuLabelsImage.getHeight() / 6), menuLabelsImage.getWidth(), menuLabelsImage.getHeight() / 6, 0, 132 + musicSlide,
                                181, 17);
                        break;
                    case 1:
                        if (musicOn) {
                            drawRegion(menuLabelsImage, 0, 2 * (menuLabelsImage.getHeight() / 6), menuLabelsImage.getWidth(), menuLabelsImage.getHeight() / 6, 0, 132 + musicSlide,
                                    181, 17);
                        } else {
                            drawRegion(menuLabelsImage, 0, 2 * (menuLabelsImage.getHeight() / 6), menuLabelsImage.getWidth(), menuLabelsImage.getHeight() / 6, 0, 132, 181,
                                    17);
                        }
                        break;
                    default:
                        break;
                }
            }
        }
        // Opening: the offset grows 0, 2, 4 up to 18 and then holds, so the slide takes nine
        // frames and stays while musicOn is set and musicTurningOff is not.
        if (musicOn && !musicTurningOff) {
            drawLeftSlide(32, 77);
            if ((musicSlide += 2) > 18) {
                musicSlide = 18;
            }
        }
        // Closing runs the same steps backwards, 18 down to 0. Only when it reaches 0 are both
        // flags cleared and updateMusic called, so the call happens once per close.
        if (musicTurningOff && (musicSlide -= 2) <= 0) {
            musicSlide = 0;
            musicOn = false;
            musicTurningOff = false;
            updateMusic();
        }
        // The right panel follows the same 0..18 cycle with vibrationSlide; its close ends with one call
        // to Main.vibrate.
        if (vibrationOn && !vibrationTurningOff) {
            drawRightSlide(32, 86);
            if ((vibrationSlide += 2) > 18) {
                vibrationSlide = 18;
            }
        }
        if (vibrationTurningOff && (vibrationSlide -= 2) <= 0) {
            vibrationSlide = 0;
            vibrationOn = false;
            vibrationTurningOff = false;
            Main.vibrate();
        }
        // The anchor value 17 is Graphics.HCENTER | Graphics.TOP, so the image is centred on x
        // 120.
        screenGraphics.drawImage(largeTitle, 120, 10, 17);
        drawSoftKeys(0, 0);
        drawCorner(56, 175, 0);
        drawCorner(162, 186, 1);
        // The cursor arrow moves down 30 pixels per button: y 175 for button 0 and 205 for
        // button 1.
        drawCursorArrow(screenGraphics, 160, 175 + settingsRow * 30);
    }

    /**
     * Every menu screen draws this same 176 by 208 background at 32,56 before its own content.
     */
    private static void drawFrame(Graphics graphics) {
        drawMenuBack(graphics, 32, 56, 176, 208);
    }

    /**
     * Paints the tab chosen by pauseMenuIndex and then moves tabs or leaves the menu. With levelIndex 0
     * there are six tabs (0..5); otherwise there are seven, with the task detail at 5 and the list
     * at 6. Each case resets that tab's sub-state before painting it, so re-entering a tab starts
     * from its first item.
     */
    private void drawTabMenu(Graphics graphics) {
        tabLayout = 1;
        drawFrame(graphics);
        if (levelIndex == 0) {
            switch (pauseMenuIndex) {
                case 0:
                    drawCharacterPanel(graphics, false);
                    break;
                case 1: {
                    itemTab = 0;
                    filterInventory((byte) 0);
                    drawItemScreen(graphics, false, (byte) 0);
                    break;
                }
                case 2: {
                    memberIndex = 0;
                    filterSlotsByType((byte) 1, equipPart);
                    paintInventory(graphics, false);
                    break;
                }
                case 3:
                    buyMode = false;
                    menuCursor = 0;
                    paintStore(graphics, false);
                    break;
                case 4:
                    drawSkillMenu(graphics, false, (byte) 0);
                    break;
                case 5:
                    buttonRow = 0;
                    resetPages();
                    paintMenu(graphics);
                    break;
                default:
                    break;
            }
        } else {
            switch (pauseMenuIndex) {
                case 0:
                    memberIndex = 0;
                    statRow = 0;
                    drawCharacterPanel(graphics, false);
                    break;
                case 1: {
                    itemTab = 0;
                    filterInventory((byte) 0);
                    drawItemScreen(graphics, false, (byte) 0);
                    break;
                }
                case 2: {
                    memberIndex = 0;
                    filterSlotsByType((byte) 1, equipPart);
                    paintInventory(graphics, false);
                    break;
                }
                case 3:
                    buyMode = false;
                    paintStore(graphics, false);
                    break;
                case 4:
                    drawSkillMenu(graphics, false, (byte) 0);
                    break;
                case 5:
                    drawTaskDetail(graphics);
                    break;
                case 6:
                    buttonRow = 0;
                    resetPages();
                    paintMenu(graphics);
                    break;
                default:
                    break;
            }
        }
        drawTabStrip(graphics);
        // The tutorial hint is shown only in the seven-tab layout with levelIndex exactly 1, flag 1
        // set and subLevelIndex 0.
        if ((isFlagSet(1)) && levelIndex == 1 && subLevelIndex == 0) {
            drawTutorialHint(screenGraphics);
            updateTutorial();
        }
        if (levelIndex == 0) {
            // The non-short-circuit | evaluates the key test and the touch test on every frame,
            // even when the key is already held.
            if (isJustPressed(260) | isRectTapped(0, pauseTabArrows)) {
                pauseTab--;
                pauseMenuIndex--;
                if (pauseTab < 0) {
                    pauseTab = 0;
                    pauseMenuIndex = 0;
                }
                // Moving left below tab 5 lowers the offset, with a floor of 0. Moving right past
                // tab 3 raises it, with a cap of 2. Starting from tab 3 at offset 0: moving to 4
                // gives 1 and to 5 gives 2; moving back to 4 gives 1 and to 3 gives 0.
                if (pauseTab < 5 && --pauseTabScroll < 0) {
                    pauseTabScroll = 0;
                }
            } else if (isJustPressed(1032) | isRectTapped(tabHitIndex, pauseTabArrows)) {
                pauseTab++;
                pauseMenuIndex++;
                if (pauseTab > 5) {
                    pauseMenuIndex = 5;
                    pauseTab = 5;
                }
                if (pauseTab > 3 && ++pauseTabScroll > 2) {
                    pauseTabScroll = 2;
                }
            }
        } else {
            if (isJustPressed(260) | isRectTapped(0, pauseTabArrows)) {
                // Only the seven-tab layout resets MenuRenderer when the tab changes.
                MenuRenderer.reset();
                pauseTab--;
                pauseMenuIndex--;
                if (pauseTab < 0) {
                    pauseTab = 0;
                    pauseMenuIndex = 0;
                }
                // Same follow rule with a seven-tab range: moving left below tab 6 decrements,
                // moving right past tab 3 increments, capped at 3. So tabs 4, 5 and 6 map to
                // offsets 1, 2 and 3.
                if (pauseTab < 6 && --pauseTabScroll < 0) {
                    pauseTabScroll = 0;
                }
            } else if (isJustPressed(1032) | isRectTapped(tabHitIndex, pauseTabArrows)) {
                MenuRenderer.reset();
                pauseTab++;
                pauseMenuIndex++;
                if (pauseTab > 6) {
                    pauseMenuIndex = 6;
                    pauseTab = 6;
                }
                if (pauseTab > 3 && ++pauseTabScroll > 3) {
                    pauseTabScroll = 3;
                }
            }
        }
        if (levelIndex == 0) {
            // Confirm maps the tab index to a screen id through pauseMenuItems (six entries here)
            // and pauseMenuItemsExtended (seven, in the other layout).
            if (isJustPressed(1114624) | hitButton4()) {
                showCursor = true;
                changeState(pauseMenuItems[pauseMenuIndex]);
            } else if (isJustPressed(131072) | hitButton5()) {
                // Cancel leaves the scene for screen 26 in the six-tab layout and screen 8 in the
                // other.
                changeState(26);
            }
        } else {
            if (isJustPressed(1114624) | hitButton4()) {
                showCursor = true;
                changeState(pauseMenuItemsExtended[pauseMenuIndex]);
            } else if (isJustPressed(131072) | hitButton5()) {
                changeState(8);
            }
        }
    }

    /**
     * Counts entries whose menuGroup equals kind by starting from the array length and
     * subtracting each mismatch. An empty array gives 0.
     */
    private static short countByKind(byte kind) {
        short count = (short) Entry.entries.length;
        for (int i = 0; i < Entry.entries.length; i++) {
            if (Entry.entries[i].menuGroup != kind) {
                count--;
            }
        }
        return count;
    }

    // Index of the first entry of the given kind; entries are grouped by kind
    private short countBefore(byte kind) {
        // Adds the sizes of the groups before the requested kind, so entries must be sorted by
        // menuGroup. For example, with group sizes 4, 3 and 5, kind 2 starts at index 7 and kind 3 at
        // index 12. Kinds outside 0..3 give 0. The three counts rescan the whole array on every
        // call.
        short total = 0;
        short first = countByKind((byte) 0);
        short second = countByKind((byte) 1);
        short third = countByKind((byte) 2);
        switch (kind) {
            case 0:
                total = 0;
                break;
            case 1:
                total = (short) (first + 0);
                break;
            case 2:
                total = (short) (first + second);
                break;
            case 3:
                total = (short) (first + second + third);
                break;
            default:
                break;
        }
        return total;
    }

    /**
     * Draws six rows of the current group with the selected row expanded, then handles scrolling
     * and choosing an entry. The row count and scroll limits use the size of the taskGroup group (the
     * kind-0 group when taskGroup is below 0), and entry indices add the start of that group.
     */
    private void drawTaskList(Graphics graphics, boolean flag) {
        // For example, a townMenuCursor of 4 selects group 1, which starts right after all kind-0
        // entries.
        taskGroup = (byte) (townMenuCursor - 3);
        short total = countByKind(taskGroup < 0 ? 0 : taskGroup);
        drawFrame(graphics);
        if (gameState == 26) {
            drawTitlePanel(graphics, 39, 60);
            screenGraphics.setColor(255);
            screenGraphics.drawString("任务列表", 120, 63, 17);
        }
        int y = 95;
        // Row r shows entries[taskScroll + r + group start]. With taskScroll 2, row 3 and a group start
        // of 7, that is entries[12]. Rows at or past total get null, which drawTaskRow draws as an
        // empty panel.
        for (byte row = 0; row < 6; row++) {
            Entry entry = null;
            if (taskScroll + row < total) {
                entry = Entry.entries[taskScroll + row + countBefore(taskGroup)];
            }
            // drawTaskRow returns the next y, 40 pixels lower for the selected row and 22 for the
            // others, so the rows below shift when the selection moves.
            if (row == cursorRow) {
                y = drawTaskRow(entry, graphics, 43, y, true);
                byte stars = entry.stars;
                byte state = entry.state;
                int iconY = y - 20;
                int width = taskOkImage.getWidth();
                // The entry state picks an 11-pixel strip of taskOkImage: state 2 uses the top strip
                // and adds one bar per star, state 0 the second strip, state 3 the third. Other
                // states draw no icon.
                if (state == 2) {
                    drawRegion(taskOkImage, 0, 0, width, 11, 0, 45, iconY + 3, 20);
                    for (int k = 0; k < stars; k++) {
                        graphics.drawImage(colorStarImage, 73 + k * colorStarImage.getWidth(), iconY, 20);
                    }
                } else if (state == 0) {
                    drawRegion(taskOkImage, 0, 11, width, 11, 0, 45, iconY + 3, 20);
                } else if (state == 3) {
                    drawRegion(taskOkImage, 0, 22, width, 11, 0, 45, iconY + 3, 20);
                }
            } else {
                y = drawTaskRow(entry, graphics, 43, y, false);
            }
            y += 2;
        }
        // The scroll bar gets the last row index as its maximum and the absolute selected row as
        // its position.
        drawScrollBar(graphics, 193, 95, y - 95, total - 1, taskScroll + cursorRow, 6, 20);
        graphics.setColor(16777215);
        graphics.drawString("商店", 5, 291, 20);
        graphics.drawString("系统", 199, 291, 20);
        blinkTimer++;
        // Math.abs guards the modulo against a negative counter. With resets after 100, the prompt
        // is visible for 10 frames and hidden for the next 10.
        if (Math.abs(blinkTimer) % 20 < 10) {
            graphics.setColor(10053222);
            graphics.drawString("按确认键开始", 120, 266, 17);
        }
        if (blinkTimer > 100) {
            blinkTimer = 0;
        }
        Entry next = null;
        // The entry after the cursor is looked up only while its index stays before the kind-2
        // group. It is used to refuse moving down onto a state-3 entry.
        if (taskScroll + cursorRow + countBefore(taskGroup) + 1 < countBefore((byte) 2)) {
            next = Entry.entries[taskScroll + cursorRow + countBefore(taskGroup) + 1];
        }
        // A pending type-7 effect takes the input until it is dismissed
        boolean running = true;
        // Only the first type-7 effect counts: it is painted every frame, a press of the mask
        // removes it, and in either case the rest of the input is skipped for this frame.
        short index = 0;
        while (index < eventQueue.size()) {
            MapEffect effect = (MapEffect) eventQueue.elementAt(index);
            if (effect.type != 7) {
                index++;
                continue;
            }
            effect.paint(screenGraphics);
            if (isJustPressed(1245696)) {
                eventQueue.removeElementAt(index);
            }
            running = false;
            break;
        }
        if (!running) return;
        // Up moves the cursor within the window first and scrolls only when the cursor is already
        // at row 0. Both values stop at 0.
        if (isJustPressed(65) || isHeld(65)) {
            MenuRenderer.reset();
            if (--cursorRow < 0) {
                cursorRow = 0;
                if (--taskScroll < 0) {
                    taskScroll = 0;
                    return;
                }
            }
        } else if (isJustPressed(4098) || isHeld(4098)) {
            MenuRenderer.reset();
            // The cursor stops on the group's last entry.
            if (taskScroll + cursorRow + 1 >= total) {
                return;
            }
            // A state-3 entry below the cursor blocks the move and queues effect 19 instead.
            if (next != null && next.state == 3) {
                MapEffect.addMessage(120, 160, 19);
                return;
            }
            // Down scrolls once the cursor is on row 5, with taskScroll capped at total - 6. For
            // example, with 10 entries taskScroll stops at 4, showing rows 4 to 9.
            if (++cursorRow > 5) {
                cursorRow = 5;
                if (++taskScroll > total - cursorRow - 1) {
                    taskScroll = (short) (total - cursorRow - 1);
                    return;
                }
            }
        } else if (isJustPressed(1049088) | hitTest(touchX, touchY, 39, 257, 24, 15)) {
            Entry target;
            // A state-3 entry queues effect 12, and a visible state-2 entry queues effect 13.
            // Neither opens the detail page. Otherwise startMode is -1 for ids above 2 and 0 for
            // the rest, before screen 40.
            if ((target = Entry.entries[taskScroll + cursorRow + countBefore(taskGroup)]).state == 3) {
                MapEffect.addMessage(120, 160, 12);
                return;
            }
            if (target.state == 2 && target.isVisible()) {
                MapEffect.addMessage(120, 160, 13);
                return;
            }
            if (target.id > 2) {
                Entry.startMode = -1;
            } else {
                Entry.startMode = 0;
            }
            MenuRenderer.reset();
            changeState(40);
        } else if (isJustPressed(131072)) {
            // Back opens the town's tab menu (25) with its cursors at their first position.
            resetMenu();
            pauseMenuIndex = 0;
            pauseTab = 0;
            pauseTabScroll = 0;
            showCursor = false;
            backAction = 0;
        } else if (isJustPressed(65536)) {
            // Opening the shop from here stores 2, so cancelling the shop returns to screen 26.
            backAction = 2;
            changeState(27);
        }
    }

    /**
     * Draws count copies of colorStarImage side by side, each one image width apart, at the fixed
     * position 100,183.
     */
    static void drawStars(Graphics graphics, int x, int y, int count) {
        for (int i = 0; i < count; i++) {
            graphics.drawImage(colorStarImage, 100 + i * colorStarImage.getWidth(), 183, 20);
        }
    }

    static void drawTaskLabel(int x, int y, int index) {
        // taskSystemNameImage is four horizontal strips, and index picks one. Because index is multiplied
        // by the height before dividing, a height of 82 gives index 2 a source y of 41 and a strip
        // height of 20.
        drawRegion(taskSystemNameImage, 0, index * taskSystemNameImage.getHeight() / 4, taskSystemNameImage.getWidth(),
                taskSystemNameImage.getHeight() / 4, 0, x, y, 20);
    }

    /**
     * Shows the entry under the task list cursor, so it depends on taskScroll, cursorRow and taskGroup
     * being left as drawTaskList set them. In the six-tab layout confirm starts that entry's
     * stage; in the other layout the page is read-only and only cancel works.
     */
    private void drawTaskDetail(Graphics graphics) {
        Entry entry = Entry.entries[taskScroll + cursorRow + countBefore(taskGroup)];
        drawFrame(graphics);
        drawTitlePanel(graphics, 39, 61);
        if (levelIndex == 0) {
            graphics.setColor(255);
            graphics.drawString("任务说明", 120, 63, 17);
        } else {
            drawTabStrip(graphics);
        }
        drawPanel(graphics, 39, 94, 162, 20, 1);
        MenuRenderer.setTextWidth(entry.getName());
        // The name's x is computed as (240 - width) / 2 - width / 2. For example, a width of 100
        // gives 70 - 50 = 20.
        Entry.drawText(graphics, entry.getName(), (240 - entry.getTextWidth()) / 2 - entry.getTextWidth() / 2, 92,
                MenuRenderer.setMaxWidth(150), 20, 4858888);
        drawPanel(graphics, 39, 117, 162, 123, 0);
        drawPanel(graphics, 41, 126, 62, 10, 1);
        drawPanel(graphics, 44, 146, 56, 11, 2);
        drawPanel(graphics, 44, 162, 56, 11, 2);
        drawPanel(graphics, 44, 178, 56, 11, 2);
        drawPanel(graphics, 53, 196, 18, 18, 2);
        drawPanel(graphics, 74, 196, 18, 18, 2);
        drawTiledPanel(graphics, 105, 120, 96, 117);
        drawTaskLabel(53, 123, 0);
        drawTaskLabel(49, 145, 1);
        graphics.drawImage(plusImage, 70, 149, 20);
        drawTaskLabel(49, 160, 2);
        graphics.drawImage(plusImage, 70, 164, 20);
        drawTaskLabel(49, 175, 3);
        entry.drawRewardGold(graphics, iconImages[0], 75, 148, 0);
        entry.drawRewardExp(graphics, iconImages[0], 75, 163, 0);
        entry.drawRewardItems(graphics, 52, 195);
        entry.drawDescription(graphics, 110, 128, 92, MenuRenderer.setBottomMargin(5), 1,
                20, 16777215);
        if (levelIndex == 0) {
            drawLabelBox(screenGraphics, 2, 1, 32, 56);
        } else {
            // The anchor value 24 is Graphics.TOP | Graphics.RIGHT, so the right half of bottomStrImage
            // ends at x 198, as drawLabelBox draws it.
            drawButton(screenGraphics, 39, 244, 162, 12, 1);
            drawRegion(bottomStrImage, bottomStrImage.getWidth() / 2, 0, bottomStrImage.getWidth() / 2, bottomStrImage.getHeight(),
                    0, 198, 244, 24);
        }

        if (levelIndex == 0) {
            if (isJustPressed(1114624) | hitButton4()) {
                // Unpauses the world and hides the quit prompt. It then records the entry as
                // currentPage before starting the stage, because enterStage reads currentPage.
                paused = false;
                showQuit = false;
                currentPage = entry;
                Entry.startStage(entry);
                Entry.enterStage(currentPage);
                Actor.counter = 0;
            } else if (isJustPressed(131072) | hitButton5()) {
                MenuRenderer.reset();
                changeState(26);
            }
        } else if (isJustPressed(131072) | hitButton5()) {
            // In the seven-tab layout, cancel hides the cursor and returns to screen 9 instead of
            // 26.
            showCursor = false;
            changeState(9);
        }
    }

    /**
     * Returns the y where the next row starts. A selected row with an entry is a 40-pixel panel;
     * every other case, including a selected null entry, is a 22-pixel panel.
     */
    private static int drawTaskRow(Entry entry, Graphics graphics, int x, int y, boolean selected) {
        int textX = 148;
        if (selected && entry != null) {
            drawPanel(graphics, 43, y, 148, 40, 2);
            if (entry != null) {
                if (entry.isVisible()) {
                    // A visible entry gets a check mark at x 152, and its label width shrinks from
                    // 144 to 105.
                    textX = 109;
                    graphics.drawImage(mainTaskImage, 152, y + 3, 20);
                }
                entry.drawLabel(graphics, 45, y + 3 - 5, textX - 4);
            }
            return y + 22 + 18;
        }
        drawPanel(graphics, 43, y, 148, 22, 1);
        if (entry != null) {
            if (entry.isVisible()) {
                textX = 109;
                graphics.drawImage(mainTaskImage, 152, y + 3, 20);
            }
            // An unselected row whose state is neither 0 nor 2 shows glyph block 184 in place of
            // its label.
            if (entry.state != 2 && entry.state != 0) {
                drawTextBlock(glyphs[184], graphics, 45, y + 3 - 3, 120, 0, 65280);
            } else {
                entry.drawLabel(graphics, 45, y + 3 - 5, textX - 4);
            }
        }
        return y + 22;
    }

    /**
     * Shop entry screen with two tabs. tradeTab picks screen 41 or 42 on confirm, after the item
     * list for category 0 is rebuilt by the method that tab needs.
     */
    private void drawShopMenu(Graphics graphics) {
        Hero hero = players[0];
        drawFrame(graphics);
        drawTitlePanel(graphics, 39, 60);
        graphics.setColor(255);
        graphics.drawString("聚源店铺", 120, 63, 17);
        drawSlotSelector(graphics, 82, 94, 70, 25, 3, itemTab);
        drawItemGrid(graphics, 32, 56, gridRow + choiceIndex, 2);
        drawChoiceIcons(27, 56, itemTab);
        drawSlotRow(graphics, 48, 212, (byte) 0);
        drawImageRow(graphics, propsMoneyBackImage, 40, 233, 162);
        graphics.drawImage(moneyImages[0], 41, 232, 20);
        graphics.drawImage(moneyImages[1], 192, 233, 20);
        drawNumber(iconImages[2], hero.getGold(), 190, 233, 0, 1, graphics);
        short[] ids = new short[]{41, 42};
        drawTiledPanel(graphics, 89, 151, 64, 30);
        for (byte index = 0; index < ids.length; index++) {
            // The unselected tabs come from quarters 2 and 3 of buyOrSellImage. The selected tab is then
            // redrawn on top from quarter tradeTab. For example, a 40-pixel image places tab 1
            // selected from source y 10 at x 130.
            drawRegion(buyOrSellImage, 0, buyOrSellImage.getHeight() / 2 + index * (buyOrSellImage.getHeight() / 4),
                    buyOrSellImage.getWidth(), buyOrSellImage.getHeight() / 4, 0, 100 + index * 30, 160, 20);
        }
        drawRegion(buyOrSellImage, 0, tradeTab * (buyOrSellImage.getHeight() / 4), buyOrSellImage.getWidth(), buyOrSellImage.getHeight() / 4,
                0, 100 + tradeTab * 30, 160, 20);
        drawLabelBox(graphics, 2, 1, 32, 56);
        if (isJustPressed(131072) | hitButton5()) {
            switch (backAction) {
                case 1:
                    changeState(45);
                    break;
                case 2:
                    changeState(26);
                    break;
                default:
                    break;
            }
        } else if (isJustPressed(260) | isRectTapped(0, tradeTabArrows)) {
            if (--tradeTab < 0) {
                tradeTab = 0;
            }
        } else if (isJustPressed(1032) | isRectTapped(tabHitIndex, tradeTabArrows)) {
            if (++tradeTab > ids.length - 1) {
                tradeTab = (byte) (ids.length - 1);
            }
        } else if (isJustPressed(1114624) | hitButton4()) {
            // Resets the category, the popup mode and all grid cursors, so the item list always
            // opens on category 0 at its first cell.
            itemTab = 0;
            choiceCount = 0;
            if (tradeTab == 0) {
                buildIndexListByType(itemTab);
            } else {
                filterInventory(itemTab);
            }
            choiceIndex = 0;
            gridColumn = 0;
            gridRow = 0;
            changeState(ids[tradeTab]);
        }
    }

    /**
     * Shop item grid that works in three modes held in choiceCount: 0 picks a category, 1 moves a
     * cell cursor, and 2 runs the option popup for the chosen item. drawItemScreen paints the grid
     * and returns the last row that choiceIndex may scroll to.
     */
    private void drawItemList(Graphics graphics) {
        int maxRow = drawItemScreen(graphics, true, (byte) 1);
        drawTitlePanel(graphics, 39, 60);
        graphics.setColor(255);
        graphics.drawString("聚源店铺", 120, 63, 17);
        // A type-7 effect blocks input just as in the task list, but here a button-4 tap can also
        // dismiss it.
        for (short index = 0; index < eventQueue.size(); index++) {
            MapEffect effect = (MapEffect) eventQueue.elementAt(index);
            if (effect.type == 7) {
                effect.paint(screenGraphics);
                if (isJustPressed(1245696) | hitButton4()) {
                    eventQueue.removeElementAt(index);
                }
                return;
            }
        }
        switch (choiceCount) {
            case 0:
                if (isJustPressed(260) | isRectTapped(0, itemTabArrows)) {
                    // Categories run from 0 to 2. At either limit the method returns without
                    // rebuilding; otherwise the list is rebuilt for the new category with the
                    // scroll reset.
                    if (--itemTab < 0) {
                        itemTab = 0;
                        return;
                    }
                    choiceIndex = 0;
                    if (tradeTab == 0) {
                        buildIndexListByType(itemTab);
                        return;
                    }
                    filterInventory(itemTab);
                } else if (isJustPressed(1032) | isRectTapped(tabHitIndex, itemTabArrows)) {
                    if (++itemTab > 2) {
                        itemTab = 2;
                        return;
                    }
                    choiceIndex = 0;
                    if (tradeTab == 0) {
                        buildIndexListByType(itemTab);
                        return;
                    }
                    filterInventory(itemTab);
                } else if (isJustPressed(1118722) | hitButton4()) {
                    choiceCount = 1;
                    gridRow = 0;
                    gridColumn = 0;
                    choiceIndex = 0;
                } else if (isJustPressed(131137) | hitButton5()) {
                    changeState(27);
                }
                break;
            case 1:
                // Mode 1 keeps gridColumn in 0..5 and gridRow in 0..2. Moving past row 0
                // scrolls choiceIndex back, and at choiceIndex 0 it drops back to mode 0.
                if (isJustPressed(260)) {
                    if (--gridColumn < 0) {
                        gridColumn = 0;
                        return;
                    }
                } else if (isJustPressed(1032)) {
                    if (++gridColumn > 5) {
                        gridColumn = 5;
                        return;
                    }
                } else if (isJustPressed(65)) {
                    if (--gridRow < 0) {
                        gridRow = 0;
                        if (--choiceIndex < 0) {
                            choiceIndex = 0;
                            choiceCount = 0;
                            return;
                        }
                    }
                } else if (isJustPressed(4098)) {
                    // Moving past row 2 scrolls forward until choiceIndex reaches the last row
                    // that drawItemScreen reported.
                    if (++gridRow > 2) {
                        gridRow = 2;
                        if (++choiceIndex > maxRow) {
                            choiceIndex = (byte) maxRow;
                            return;
                        }
                    }
                } else if (isJustPressed(1114624) | hitButton4()) {
                    // The popup opens only when selectedIndex points inside items, and it always
                    // starts on option 0.
                    if (selectedIndex < items.size()) {
                        optionCursor = 0;
                        choiceCount = 2;
                        return;
                    }
                } else if (isJustPressed(131072) | hitButton5()) {
                    gridRow = 0;
                    gridColumn = 0;
                    choiceIndex = 0;
                    choiceCount = 0;
                    return;
                }
                break;
            case 2:
                // While quantity input is active it takes all input, with mode 1 for shop tab 0
                // and mode 2 for tab 1.
                if (quantityDialogShown) {
                    if (tradeTab == 0) handleCountInput((byte) 1);
                    else handleCountInput((byte) 2);
                    return;
                }
                switch (shopMenuType) {
                    case 0:
                        if (isJustPressed(65)) {
                            // The option index wraps around while the popup is not frozen. For
                            // example, with three options, moving back from 0 gives 2 and moving
                            // forward from 2 gives 0.
                            if (!shopDetailShown && --optionCursor < 0) {
                                optionCursor = buyMenuGlyphs0.length - 1;
                            }
                        } else if (isJustPressed(4098)) {
                            if (!shopDetailShown && ++optionCursor > buyMenuGlyphs0.length - 1) {
                                optionCursor = 0;
                            }
                        } else if (isJustPressed(1114624) | hitButton4()) {
                            MenuRenderer.reset();
                            // Option 0 freezes the popup, option 1 starts quantity input at 1, and
                            // option 2 closes the popup back to mode 1.
                            switch (optionCursor) {
                                case 0:
                                    shopDetailShown = true;
                                    break;
                                case 1:
                                    buyCount = 1;
                                    sellCount = 1;
                                    quantityDialogShown = true;
                                    break;
                                case 2:
                                    shopDetailShown = false;
                                    choiceCount = 1;
                                    break;
                                default:
                                    break;
                            }
                        }
                        break;
                    case 1:
                        if (isJustPressed(65)) {
                            if (!shopDetailShown && --optionCursor < 0) {
                                optionCursor = buyMenuGlyphs1.length - 1;
                            }
                        } else if (isJustPressed(4098)) {
                            if (!shopDetailShown && ++optionCursor > buyMenuGlyphs1.length - 1) {
                                optionCursor = 0;
                            }
                        } else if (isJustPressed(1114624) | hitButton4()) {
                            MenuRenderer.reset();
                            switch (optionCursor) {
                                case 0:
                                    shopDetailShown = true;
                                    break;
                                case 1:
                                    buyCount = 1;
                                    sellCount = 1;
                                    quantityDialogShown = true;
                                    break;
                                case 2:
                                    shopDetailShown = false;
                                    choiceCount = 1;
                                    break;
                                default:
                                    break;
                            }
                        }
                        break;
                    case 2:
                        if (isJustPressed(65)) {
                            if (!shopDetailShown && --optionCursor < 0) {
                                optionCursor = buyMenuGlyphs2.length - 1;
                            }
                        } else if (isJustPressed(4098)) {
                            if (!shopDetailShown && ++optionCursor > buyMenuGlyphs2.length - 1) {
                                optionCursor = 0;
                            }
                        } else if (isJustPressed(1114624) | hitButton4()) {
                            MenuRenderer.reset();
                            switch (optionCursor) {
                                case 0:
                                    shopDetailShown = true;
                                    break;
                                case 1:
                                    buyCount = 1;
                                    sellCount = 1;
                                    quantityDialogShown = true;
                                    break;
                                case 2:
                                    shopDetailShown = false;
                                    choiceCount = 1;
                                    break;
                                default:
                                    break;
                            }
                        }
                        break;
                    default:
                        break;
                }
                // Cancel first unfreezes a frozen popup; only a second cancel returns to mode 1.
                if (isJustPressed(131072) | hitButton5()) {
                    if (shopDetailShown) {
                        shopDetailShown = false;
                        return;
                    }
                    choiceCount = 1;
                }
                break;
            default:
                break;
        }
    }

    /**
     * Fills only the slots that are still null, so repeated calls keep existing players and their
     * animation state. The three players in animArray1 and cursorSprite are created here, while
     * animArray2 is given empty slots. The two group cursors are reset on every call.
     */
    private static void initSprites() {
        if (animArray1 == null) {
            animArray1 = new AnimationPlayer[3];
        }
        if (animArray2 == null) {
            animArray2 = new AnimationPlayer[3];
        }
        if (animArray1[0] == null) {
            animArray1[0] = new AnimationPlayer(8, 0, false);
        }
        if (animArray1[1] == null) {
            animArray1[1] = new AnimationPlayer(5, 0, false);
        }
        if (animArray1[2] == null) {
            animArray1[2] = new AnimationPlayer(6, 0, false);
        }
        if (cursorSprite == null) {
            cursorSprite = new AnimationPlayer(16, 0, false);
        }
        statRow = 0;
        memberIndex = 0;
    }

    static Image screenImage;

    /**
     * Quick slots are laid out itemBackHeight + 1 pixels apart.
     */
    private static byte itemBackHeight;

    /**
     * Tile width of tipBackImage in drawTiledPanel. It must be nonzero, because it is used as a
     * divisor.
     */
    private static byte tipBackTileW;

    /**
     * Tile height of tipBackImage in drawTiledPanel. It must be nonzero, because it is used as a
     * divisor.
     */
    private static byte tipBackTileH;


    private static Image[] frameImages;

    /**
     * Tile width of frameImages[1] in drawFramedPanel. It must be nonzero.
     */
    private static byte frameTileW;

    /**
     * Tile height of frameImages[1] in drawFramedPanel. It must be nonzero.
     */
    private static byte frameTileH;

    private static Image bottomStrImage;

    private static Image selectFrameImage;

    private static Image skillIconImage;

    /**
     * Set to the point 22 px right of the highlighted cell, and only while choiceCount is 1. Mode
     * 2 menus open at the value left by the last mode-1 frame.
     */
    private static int cursorX;

    private static int cursorY;

    /**
     * Paired row and glyph arrays passed to drawOptionList as its selection and options. The
     * HeroSlot menu picks the pair by tab (0, 1, 2), and buyMenuRows0 through sellMenuGlyphs2 do
     * the same for the buy and sell menus of the shop.
     */
    private static int[] itemMenuRows0;

    private static int[] itemMenuGlyphs0;

    private static int[] itemMenuRows1;

    private static int[] itemMenuGlyphs1;

    private static int[] itemMenuRows2;

    private static int[] itemMenuGlyphs2;

    private static int[] buyMenuRows0;

    private static int[] buyMenuRows1;

    private static int[] buyMenuRows2;

    private static int[] sellMenuRows0;

    private static int[] sellMenuGlyphs0;

    private static int[] sellMenuRows1;

    private static int[] sellMenuGlyphs1;

    private static int[] sellMenuRows2;

    private static int[] sellMenuGlyphs2;

    /**
     * Holds the tab of the last HeroSlot menu drawn in mode 2. shopMenuType does the same for the
     * shop menus.
     */
    private static byte itemMenuType;

    private static byte discardCount;

    /**
     * Opens the quantity panel. buyResultShown (Hero2 side) or sellResultShown (HeroSlot side) hides it and
     * shows a message instead.
     */
    private static boolean quantityDialogShown;

    private static boolean buyResultShown;

    /**
     * Written during drawing as buyCount * getPrice(), so it always matches the last purchase
     * panel drawn.
     */
    private static int buyPrice;

    private static byte buyCount;

    private static byte sellCount;

    private static byte sellMax;

    private static boolean sellResultShown;

    /**
     * Written during drawing as sellCount * (getPrice() / 10), using integer division.
     */
    private static int sellPrice;

    private static boolean notEnoughStock;

    /**
     * Draws the whole screen for one frame and returns the number of rows the list can scroll
     * beyond the first, which is ceil(count / 6) - 1 with a minimum of 0. The order matters:
     * background first, then the grid, the slot bar and gold, then mode overlays, and pop-up
     * panels last so they cover everything else.
     */
    private int drawItemScreen(Graphics g, boolean playAnim, byte listMode)
    {
        int count = items.size();
        // Worked out before the grid loop so each cell can be compared with it. Example: gridRow
        // 1, gridColumn 4, choiceIndex 2 gives 6 + 4 + 12 = 22.
        selectedIndex = gridRow * 6 + gridColumn + choiceIndex * 6;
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

            if (itemTab == 0)
            {
                if (extraRows >= potionRowLimit) extraRows = potionRowLimit;
            }
            else if (itemTab == 1)
            {
                if (extraRows >= equipRowLimit) extraRows = equipRowLimit;
            }
            else
            {
                if (extraRows >= materialRowLimit) extraRows = materialRowLimit;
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
            drawTabStrip(g);
        }

        drawPanel(g, 46, 111, 146, 98, 1);
        drawSlotSelector(g, 82, 94, 70, 25, 3, itemTab);
        // The bar gets the current scroll row and the last reachable row (extraRows + 3 - 1,
        // counting the three visible rows).
        drawItemGrid(g, 32, 56, gridRow + choiceIndex, extraRows + 3 - 1);
        drawChoiceIcons(27, 56, itemTab);
        drawCorner(46, 110, 0);
        drawCorner(170, 195, 1);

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

                // Any listMode value other than 1 always shows HeroSlot entries. With listMode 1,
                // tradeTab chooses between the Hero2 list and the HeroSlot list.
                if (listMode != 1)
                {
                    HeroSlot heroSlot = getSlotAt(index);
                    if (heroSlot != null)
                    {
                        heroSlot.item.drawIcon(g, slotX, slotY);
                        // The stack count is drawn only when more than one is held.
                        if (heroSlot.count > 1)
                        {
                            drawNumber(iconImages[0], heroSlot.count,
                                slotX, slotY, 0, 0, g);
                        }
                    }
                }
                else
                {
                    if (tradeTab == 0)
                    {
                        Hero2 item = getItemAt(index);
                        if (item != null)
                        {
                            item.drawIcon(g, slotX, slotY);
                        }
                    }
                    else
                    {
                        HeroSlot heroSlot = getSlotAt(index);
                        if (heroSlot != null)
                        {
                            heroSlot.item.drawIcon(g, slotX, slotY);
                            if (heroSlot.count > 1)
                            {
                                drawNumber(iconImages[0], heroSlot.count,
                                    slotX, slotY, 0, 0, g);
                            }
                        }
                    }
                }

                // The highlight frame is drawn 3 px up and to the left of the icon, so it
                // surrounds it.
                if (choiceCount == 1 && selectedIndex == index)
                {
                    g.drawImage(selectFrameImage, slotX - 3, slotY - 3, 20);
                    cursorX = slotX + 22;
                    cursorY = slotY;
                }
            }
        }

        // The slot bar always passes kind 0, so non-HeroSlot entries use the first skillIconImage band.
        drawSlotRow(g, 48, 212, (byte) 0);
        drawLabelBox(g, 2, 1, 32, 56);
        drawImageRow(g, propsMoneyBackImage, 40, 233, 162);
        g.drawImage(moneyImages[0], 41, 232, 20);
        g.drawImage(moneyImages[1], 192, 233, 20);
        drawNumber(iconImages[2], player.getGold(), 190, 233, 0, 1, g);

        if (playAnim)
        {
            // These overlays appear only in animated frames.
            switch (choiceCount)
            {
                case 0:
                {
                    // Tab 0 shows only the right arrow, tab 1 both arrows, and tab 2 only the left
                    // one. slideOffset moves them outward in opposite directions.
                    if (itemTab == 0)
                    {
                        drawArrow(155 + slideOffset, 99, (byte) 3);
                    }
                    else
                    {
                        if (itemTab == 1)
                        {
                            drawArrow(155 + slideOffset, 99, (byte) 3);
                        }
                        drawArrow(75 - slideOffset, 99, (byte) 2);
                    }
                    updateBounce(1);
                    break;
                }
                case 1:
                {
                    if (listMode != 1)
                    {
                        HeroSlot heroSlot = getSlotAt(selectedIndex);
                        if (heroSlot != null)
                        {
                            // The name is centred in a 176 px band starting at x 32. Because -
                            // binds tighter than >>, this is (176 - width) / 2; a 100 px name
                            // starts at 32 + 38 = 70.
                            heroSlot.item.drawName(g,
                                32 + (176 - Hero.visibleTextWidth(heroSlot.item.getDisplayName()) >> 1),
                                182, 130);
                        }
                    }
                    else
                    {
                        if (tradeTab == 0)
                        {
                            Hero2 item = getItemAt(selectedIndex);
                            if (item != null)
                            {
                                item.drawName(g,
                                    32 + (176 - Hero.visibleTextWidth(item.getDisplayName()) >> 1),
                                    182, 130);
                            }
                        }
                        else
                        {
                            HeroSlot heroSlot = getSlotAt(selectedIndex);
                            if (heroSlot != null)
                            {
                                heroSlot.item.drawName(g,
                                    32 + (176 - Hero.visibleTextWidth(heroSlot.item.getDisplayName()) >> 1),
                                    182, 130);
                            }
                        }
                    }
                    break;
                }
                case 2:
                {
                    if (listMode != 1)
                    {
                        HeroSlot heroSlot = getSlotAt(selectedIndex);
                        if (heroSlot != null)
                        {
                            // The tab is recorded before the menu is drawn, and the tab also
                            // chooses which coordinate arrays the menu uses.
                            itemMenuType = itemTab;
                            switch (itemTab)
                            {
                                case 0:
                                    drawOptionList(g, cursorX, cursorY, itemMenuRows0, itemMenuGlyphs0);
                                    break;
                                case 1:
                                    drawOptionList(g, cursorX, cursorY, itemMenuRows1, itemMenuGlyphs1);
                                    break;
                                case 2:
                                    drawOptionList(g, cursorX, cursorY, itemMenuRows2, itemMenuGlyphs2);
                            }
                        }
                    }
                    else
                    {
                        if (tradeTab == 0)
                        {
                            Hero2 item = getItemAt(selectedIndex);
                            if (item != null)
                            {
                                shopMenuType = itemTab;
                                switch (itemTab)
                                {
                                    case 0:
                                        drawOptionList(g, cursorX, cursorY, buyMenuRows0, buyMenuGlyphs0);
                                        break;
                                    case 1:
                                        drawOptionList(g, cursorX, cursorY, buyMenuRows1, buyMenuGlyphs1);
                                        break;
                                    case 2:
                                        drawOptionList(g, cursorX, cursorY, buyMenuRows2, buyMenuGlyphs2);
                                }
                            }
                        }
                        else
                        {
                            HeroSlot heroSlot = getSlotAt(selectedIndex);
                            if (heroSlot != null)
                            {
                                shopMenuType = itemTab;
                                switch (itemTab)
                                {
                                    case 0:
                                        drawOptionList(g, cursorX, cursorY, sellMenuRows0, sellMenuGlyphs0);
                                        break;
                                    case 1:
                                        drawOptionList(g, cursorX, cursorY, sellMenuRows1, sellMenuGlyphs1);
                                        break;
                                    case 2:
                                        drawOptionList(g, cursorX, cursorY, sellMenuRows2, sellMenuGlyphs2);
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
                    for (byte slot = 0; slot < slotKeys.length; slot++)
                    {
                        if (slot == barCursor)
                        {
                            g.drawImage(selectFrameImage, 54 + slot * (itemBackHeight + 1), 210, 20);
                        }
                    }
                    // The bouncing marker sits 5 px left of the highlighted slot, with its second
                    // copy 30 px further right.
                    drawBouncingImage(g, blueArrow2Image,
                        54 + barCursor * (itemBackHeight + 1) - 5, 219, 30);
                    break;
                }
            }
        }

        // The detail panels are drawn after the grid and overlays so they cover them. The clip
        // keeps long names inside the header strip, and resetClip removes it before the body text.
        if (confirmShown)
        {
            HeroSlot heroSlot = getSlotAt(selectedIndex);
            if (heroSlot != null)
            {
                drawFramedPanel(g, 12, 118, 215, 105);
                heroSlot.item.drawIcon(g, 15, 123);
                g.setClip(37, 118, MenuRenderer.lineHeight * 10, 23);
                heroSlot.item.drawName(g, 37, 120, MenuRenderer.lineHeight * 10);
                resetClip();
                heroSlot.item.drawInSlot(heroSlot, g, 15, 146, 212,
                    MenuRenderer.setBottomMargin(4), 0, 20);
            }
        }

        if (shopDetailShown)
        {
            if (tradeTab == 0)
            {
                Hero2 item = getItemAt(selectedIndex);
                if (item != null)
                {
                    drawFramedPanel(g, 12, 118, 215, 105);
                    item.drawIcon(g, 15, 123);
                    g.setClip(37, 118, MenuRenderer.lineHeight * 10, 23);
                    item.drawName(g, 37, 120, MenuRenderer.lineHeight * 10);
                    resetClip();
                    item.drawCompare(item, g, 15, 146, 212,
                        MenuRenderer.setBottomMargin(3), 0, 20);
                }
            }
            else
            {
                HeroSlot heroSlot = getSlotAt(selectedIndex);
                if (heroSlot != null)
                {
                    drawFramedPanel(g, 12, 118, 215, 105);
                    heroSlot.item.drawIcon(g, 15, 123);
                    g.setClip(37, 118, MenuRenderer.lineHeight * 10, 23);
                    heroSlot.item.drawName(g, 37, 120, MenuRenderer.lineHeight * 10);
                    resetClip();
                    heroSlot.item.drawInSlot(heroSlot, g, 15, 146, 212,
                        MenuRenderer.setBottomMargin(4), 0, 20);
                }
            }
        }

        // Pop-up dialogs come last. Which set is used follows the same listMode and tradeTab
        // split as the grid.
        if (listMode != 1)
        {
            if (discardDialogShown)
            {
                HeroSlot heroSlot = getSlotAt(selectedIndex);
                if (heroSlot != null)
                {
                    drawFramedPanel(g, 58, 118, 123, 86);
                    drawTextBlock(glyphs[118], g, 120, 146, 100, 2, 0xFFFFFF);
                    drawNumber(iconImages[1], discardCount, 120, 166, 1, 2, g);
                    drawBouncingImage(g, blueArrowImage, 103, 168, 30);
                }
            }
        }
        else if (tradeTab == 0)
        {
            // Purchase panel. The quantity is shown on the left and buyPrice on the right, and buyPrice is
            // recomputed here every frame. Example: 3 units with getPrice() 40 gives 120.
            if (quantityDialogShown && !buyResultShown)
            {
                Hero2 item = getItemAt(selectedIndex);
                if (item != null)
                {
                    drawFramedPanel(g, 12, 118, 215, 105);
                    drawFramedPanel(g, 12, 225, 101, 24);
                    drawFramedPanel(g, 125, 225, 101, 24);
                    g.setClip(37, 118, MenuRenderer.lineHeight * 10, 23);
                    item.drawName(g, 37, 120, MenuRenderer.lineHeight * 10);
                    resetClip();
                    item.drawCompare(item, g, 14, 146, 210,
                        MenuRenderer.setBottomMargin(4), 0, 20);
                    g.drawImage(moneyImages[0], 127, 231, 20);
                    item.drawIcon(g, 15, 123);
                    drawRegion(shopTypeTitleImage, 0, 0, shopTypeTitleImage.getWidth(),
                        shopTypeTitleImage.getHeight() / 2, 0, 14, 230, 20);
                    drawNumber(iconImages[2], buyCount, 72, 232, 1, 2, g);
                    buyPrice = buyCount * item.getPrice();
                    drawNumber(iconImages[2], buyPrice, 215, 232, 0, 1, g);
                    drawBouncingImage(g, blueArrowImage, 50, 231, 40);
                }
            }
            else if (notEnoughGold)
            {
                drawFramedPanel(g, 12, 118, 215, 105);
                drawTextBlock(glyphs[113], g, 120, 161, 240, 2, 0xFF0000);
            }

            // This can draw on top of the panels above in the same frame. The getItemAt result is
            // not used.
            if (buyResultShown && !notEnoughGold)
            {
                getItemAt(selectedIndex);
                drawFramedPanel(g, 12, 118, 215, 105);
                drawTextBlock(glyphs[114], g, 120, 136, 240, 2, 0xFF0000);
            }
        }
        else
        {
            if (quantityDialogShown && !sellResultShown)
            {
                HeroSlot heroSlot = getSlotAt(selectedIndex);
                if (heroSlot != null)
                {
                    drawFramedPanel(g, 12, 118, 215, 105);
                    drawFramedPanel(g, 12, 225, 101, 24);
                    drawFramedPanel(g, 125, 225, 101, 24);
                    g.setClip(37, 118, MenuRenderer.lineHeight * 10, 23);
                    heroSlot.item.drawName(g, 37, 120, MenuRenderer.lineHeight * 10);
                    resetClip();
                    heroSlot.item.drawInSlot(heroSlot, g, 14, 146, 210,
                        MenuRenderer.setBottomMargin(4), 0, 20);
                    g.drawImage(moneyImages[0], 127, 231, 20);
                    heroSlot.item.drawIcon(g, 15, 123);
                    drawRegion(shopTypeTitleImage, 0, 0, shopTypeTitleImage.getWidth(),
                        shopTypeTitleImage.getHeight() / 2, 0, 14, 230, 20);
                    // sellMax is copied from the selected stack's count each time this panel is
                    // drawn.
                    sellMax = (byte) heroSlot.count;
                    drawNumber(iconImages[2], sellCount, 72, 232, 1, 2, g);
                    // getPrice() is divided by 10 before multiplying, with the remainder dropped.
                    // Example: price 95 and sellCount 3 gives 9 * 3 = 27.
                    sellPrice = sellCount * (heroSlot.item.getPrice() / 10);
                    drawNumber(iconImages[2], sellPrice, 215, 232, 0, 1, g);
                    // Tab 1 hides the bouncing marker on this panel.
                    if (itemTab != 1)
                    {
                        drawBouncingImage(g, blueArrowImage, 50, 231, 40);
                    }
                }
            }
            else if (notEnoughStock)
            {
                drawFramedPanel(g, 12, 118, 215, 105);
                drawTextBlock(glyphs[115], g, 120, 161, 240, 2, 0xFF0000);
            }

            if (sellResultShown && !notEnoughStock)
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
     * markerBounce, and as a plain image shifted right by markerBounce, so the pair moves apart and
     * together. Each call also advances the shared bounce state, so markerBounce runs 0, 1, 2, 3, 4, 3,
     * 2, 1, 0, -1, 0 and so on. Drawing several markers in one frame makes the bounce move faster.
     */
    private static void drawBouncingImage(Graphics g, Image img, int x, int y, int w)
    {
        drawRegion(img, 0, 0, img.getWidth(), img.getHeight(), 2,
            x - markerBounce, y, Graphics.TOP | Graphics.LEFT);
        g.drawImage(img, x + w + markerBounce, y, Graphics.TOP | Graphics.LEFT);
        resetClip();
        markerTick++;

        if (!markerBounceBack)
        {
            markerBounce++;
            if (markerBounce > 3) markerBounceBack = true;
        }
        else
        {
            markerBounce--;
            if (markerBounce < 0) markerBounceBack = false;
        }

        if (markerTick > 20) markerTick = 0;
    }

    /**
     * Rebuilds shopItems for the tab, then checks that it holds at least (limit + 4) * 6 - 6 =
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
                if (shopItems.size() >= (potionRowLimit + 4) * 6 - 6) found = true;
                break;
            }
            case 1:
            {
                filterShop((byte) 1);
                if (shopItems.size() >= (equipRowLimit + 4) * 6 - 6) found = true;
                break;
            }
            case 2:
            {
                filterShop((byte) 2);
                if (shopItems.size() >= (materialRowLimit + 4) * 6 - 6) found = true;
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
     * Draws a 162×12 bar at (baseX + 7, baseY + 188). The left half of bottomStrImage goes at its left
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
            drawRegion(bottomStrImage, 0, 0,
                bottomStrImage.getWidth() / 2, bottomStrImage.getHeight(), 0,
                baseX + 7 + 2, y, Graphics.TOP | Graphics.LEFT);
        }
        drawRegion(bottomStrImage, bottomStrImage.getWidth() / 2, 0,
            bottomStrImage.getWidth() / 2, bottomStrImage.getHeight(), 0,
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
     * Draws a dark outer border and a light inner border, then tiles tipBackImage inside the area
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
        int cols = w / tipBackTileW + 1;
        int rows = h / tipBackTileH + 1;

        for (byte r = 0; r < rows; r++)
        {
            for (byte c = 0; c < cols; c++)
            {
                int drawW = tipBackTileW;
                int drawH = tipBackTileH;

                // Whole tiles are drawn directly. Only edge tiles go through the cropping path.
                if (x + c * tipBackTileW + tipBackTileW <= x + w &&
                    y + r * tipBackTileH + tipBackTileH <= y + h)
                {
                    g.drawImage(tipBackImage,
                        x + c * tipBackTileW, y + r * tipBackTileH,
                        Graphics.TOP | Graphics.LEFT);
                }
                else
                {
                    if (c * tipBackTileW + tipBackTileW > w)
                    {
                        drawW = tipBackTileW - (c * tipBackTileW + tipBackTileW - w);
                    }
                    if (r * tipBackTileH + tipBackTileH > h)
                    {
                        drawH = tipBackTileH - (r * tipBackTileH + tipBackTileH - h);
                    }
                    drawRegion(tipBackImage, 0, 0, drawW, drawH, 0,
                        x + c * tipBackTileW, y + r * tipBackTileH,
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
        int cols = innerW / frameTileW + 1;
        int rows = innerH / frameTileH + 1;

        // Top and bottom strips are one pixel shorter than a corner and start one pixel below the
        // box's top edge, so they leave the outline line showing.
        int tH = cornerH - 1;
        for (short c = 0; c < innerW / frameTileW + 1; c++)
        {
            int tW = frameTileW;
            if (c * frameTileW + frameTileW > innerW)
            {
                tW = frameTileW - (c * frameTileW + frameTileW - innerW);
            }
            drawRegion(frameImages[1], 0, 0, tW, tH, 0,
                innerX + c * frameTileW, innerY - cornerH + 1,
                Graphics.TOP | Graphics.LEFT);
            drawRegion(frameImages[1], 0, 0, tW, tH, 0,
                innerX + c * frameTileW, innerY + innerH,
                Graphics.TOP | Graphics.LEFT);
        }

        // Left and right strips are one pixel narrower than a corner and are cropped in height
        // where they would pass innerH.
        int rH = cornerW - 1;
        for (short c = 0; c < innerH / frameTileH + 1; c++)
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
                int drawW = frameTileW;
                int drawH = frameTileH;

                if (innerX + c * frameTileW + frameTileW <= innerX + innerW &&
                    innerY + r * frameTileH + frameTileH <= innerY + innerH)
                {
                    g.drawImage(frameImages[1],
                        innerX + c * frameTileW, innerY + r * frameTileH,
                        Graphics.TOP | Graphics.LEFT);
                }
                else
                {
                    if (c * frameTileW + frameTileW > innerW)
                    {
                        drawW = frameTileW - (c * frameTileW + frameTileW - innerW);
                    }
                    if (r * frameTileH + frameTileH > innerH)
                    {
                        drawH = frameTileH - (r * frameTileH + frameTileH - innerH);
                    }
                    drawRegion(frameImages[1], 0, 0, drawW, drawH, 0,
                        innerX + c * frameTileW, innerY + r * frameTileH,
                        Graphics.TOP | Graphics.LEFT);
                }
            }
        }
    }

    /**
     * For each quick slot, draws its background and number, then its contents. A kind-1 entry
     * shows its HeroSlot icon and stack count; if findSlotById no longer finds the id, the pair is
     * cleared right here, so an item that has been used up disappears from the bar while it is
     * being drawn. Any other kind shows a 20×20 frame from skillIconImage.
     */
    private static void drawSlotRow(Graphics g, int x, int y, byte slotType)
    {
        for (byte s = 0; s < slotKeys.length; s++)
        {
            g.drawImage(skillBackBoxImages[0], 48 + s * (itemBackHeight + 1) + 8, 212,
                Graphics.TOP | Graphics.LEFT);
            drawNumber(iconImages[3], slotKeys[s],
                50 + s * (itemBackHeight + 1), 214, 0, 0, g);

            // A value of 0 marks an empty slot; stored values are the id plus one.
            if (quickSlots[(s << 1) + 1] != 0)
            {
                int itemId = quickSlots[(s << 1) + 1] - 1;
                if (quickSlots[s << 1] == 1)
                {
                    HeroSlot heroSlot = findSlotById(itemId);
                    if (heroSlot == null)
                    {
                        quickSlots[s << 1] = 0;
                        quickSlots[(s << 1) + 1] = 0;
                    }
                    else
                    {
                        heroSlot.item.drawIcon(g, 57 + s * (itemBackHeight + 1), 212);
                        if (heroSlot.count > 1)
                        {
                            drawNumber(iconImages[0], heroSlot.count,
                                76 + s * (itemBackHeight + 1), 225, 0, 1, g);
                        }
                    }
                }
                else if (slotType == 0)
                {
                    // skillIconImage is a vertical strip of 20 px frames, and each kind uses a band of
                    // three. The frame row is id + 3 × slotType, so slotType 1 and id 2 start at y
                    // = 100.
                    drawRegion(skillIconImage, 0, itemId * 20, 20, 20, 0,
                        57 + s * (itemBackHeight + 1), 212, 0);
                }
                else if (slotType == 1)
                {
                    drawRegion(skillIconImage, 0, (itemId + 3) * 20, 20, 20, 0,
                        57 + s * (itemBackHeight + 1), 212, 0);
                }
                else if (slotType == 2)
                {
                    drawRegion(skillIconImage, 0, (itemId + 6) * 20, 20, 20, 0,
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
        for (byte s = 0; s < slotKeys.length; s++)
        {
            if (quickSlots[(s << 1) + 1] != 0)
            {
                short savedValue = quickSlots[(s << 1) + 1];
                if (quickSlots[s << 1] != 0 && quickSlots[s << 1] == type &&
                    savedValue == value)
                {
                    quickSlots[s << 1] = 0;
                    quickSlots[(s << 1) + 1] = 0;
                }
            }
        }
        // Written after the loop, so a pair cleared from row itself is put back.
        quickSlots[row << 1] = type;
        quickSlots[(row << 1) + 1] = value;
    }

    /**
     * Acts on the first quick slot whose slotKeys number equals slot, then returns even if that
     * slot is empty. A kind-1 entry is used by its category (0, 1 or 3), and the item is removed
     * only when the handler returns 1. A missing item just clears the slot. Any other kind maps
     * value index 0, 1 and 2 to the actor's tryPowerSkill, trySecondarySkill and tryTertiarySkill.
     */
    static void useSlot(Actor actor, int slot)
    {
        for (byte s = 0; s < slotKeys.length; s++)
        {
            if (slotKeys[s] == slot)
            {
                if (quickSlots[(s << 1) + 1] != 0)
                {
                    int index = quickSlots[(s << 1) + 1] - 1;
                    if (quickSlots[s << 1] == 1)
                    {
                        HeroSlot heroSlot = findSlotById(index);
                        if (heroSlot == null)
                        {
                            quickSlots[s << 1] = 0;
                            quickSlots[(s << 1) + 1] = 0;
                        }
                        else
                        {
                            // Stays -1 for any category other than 0, 1 or 3, so nothing is
                            // removed.
                            byte result = -1;
                            if (heroSlot.item.category == 0)
                            {
                                result = useConsumable(heroSlot);
                            }
                            else if (heroSlot.item.category == 1)
                            {
                                result = useEquipment(heroSlot);
                            }
                            else if (heroSlot.item.category == 3)
                            {
                                result = useToolItem(heroSlot);
                            }

                            if (result == 1)
                            {
                                removeItem(heroSlot.item);
                            }
                        }
                    }
                    else
                    {
                        // Index values other than 0 to 2 do nothing.
                        if (index == 0)
                        {
                            actor.tryPowerSkill();
                        }
                        else if (index == 1)
                        {
                            actor.trySecondarySkill();
                        }
                        else if (index == 2)
                        {
                            actor.tryTertiarySkill();
                        }
                    }
                }
                return;
            }
        }
    }

    static Image sideImage;

    private static Image lvImage;

    private static Image itemBackImage;


    private static int[] pageSkillOptionRows;

    private static int[] pageSkillOptionGlyphs;

    private static int[] skillOptionRows;

    private static int[] skillOptionGlyphs;

    private static int[] cellLinks;

    private static int[] cellPhases;

    private static int[] cellGroups;

    private static int[] cellRanks;

    /**
     * Picks which list length bounds optionCursor in handleSkillInput; drawSkillMenu resets it to 0 on
     * every mode 2 frame.
     */
    private static byte gridState;

    /**
     * While true, the details overlay for cursor is drawn and optionCursor cannot move.
     */
    private static boolean skillDetailOpen;

    /**
     * Draws a panel with a scroll track and thumb, a 3 by 6 grid of item backgrounds and a lower
     * panel; total must be nonzero, or the percent division throws ArithmeticException.
     */
    private static void drawItemGrid(Graphics g, int x, int barY, int idx, int total) {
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
     * Draws three slot panels, then redraws the one equal to selectedTab one pixel right and three
     * pixels up in the other style; a selectedTab outside 0 to 2 highlights none.
     */
    private static void drawSlotSelector(Graphics g, int x, int y, int width, int arrowWidth, int arrowHeight, int selectedTab) {
        for (byte i = 0; i < 3; ++i) {
            drawPanel(g, 87 + i * 21, 97, 23, 25, 1);
        }

        for (byte j = 0; j < 3; ++j) {
            if (selectedTab == j) {
                drawPanel(g, 88 + j * 21, 94, 23, 25, 0);
            }
        }
    }

    /**
     * Paints the whole menu for the current skillMenuMode: slot panels with their hitBoxes marks, the
     * mode overlay, the details overlay while skillDetailOpen is set, and the upgrade panel in mode 4.
     * itemIndex picks which option arrays (rows and glyph ids) drawOptionList gets in mode 2.
     */
    private void drawSkillMenu(Graphics graphics, boolean showSelector, byte itemIndex) {
        if (showSelector && gameState == 32) {
            drawFrame(graphics);
            drawTabStrip(graphics);
        }

        // The clip keeps drawPart inside its 50 by 50 box; resetClip afterwards lets the rest of
        // the frame draw outside it.
        graphics.setClip(88, 181, 50, 50);
        drawPart(graphics, memberIndex, 88, 181);
        resetClip();

        // background of the other slots
        for (byte i = 0; i < players.length - 2; ++i) {
            // Iteration 0 shares x 139 with the highlighted slot drawn just below, which paints
            // over it.
            int slotX = 139 + i * 54;
            drawPanel(graphics, slotX, 137, 54, 50, 0);
            for (byte j = 0; j < hitBoxes.length; ++j) {
                graphics.drawImage(skillBackBoxImages[1], slotX + 5 + hitBoxes[j][0], 140 + hitBoxes[j][1], 0);
            }
        }

        // first slot, highlighted
        drawPanel(graphics, 139, 137, 54, 50, 1);
        for (byte j = 0; j < hitBoxes.length; ++j) {
            graphics.drawImage(skillBackBoxImages[0], 144 + hitBoxes[j][0], 140 + hitBoxes[j][1], 0);
        }

        if (skillMenuMode == 1) {
            graphics.drawImage(selectFrameImage, 144 + hitBoxes[cursor][0] - 2, 140 + hitBoxes[cursor][1] - 2, 0);
            // Saved here so that mode 2, entered from mode 1, draws its list at this slot.
            cursorX = 144 + hitBoxes[cursor][0];
            cursorY = 140 + hitBoxes[cursor][1];
        }

        // ability icons for the slots enabled by achievements
        for (byte i = 0; i < players.length; ++i) {
            // Both flags enable every slot, only first enables slots 0 and 1, only second enables
            // slots 0 and 2, and neither enables slot 0 alone.
            boolean canChange = false;

            if (Achievements.allyTwoJoined && Achievements.allyOneJoined) {
                canChange = true;
            } else if (Achievements.allyOneJoined && !Achievements.allyTwoJoined) {
                if (i == 0 || i == 1) canChange = true;
            } else if (Achievements.allyTwoJoined && !Achievements.allyOneJoined) {
                if (i == 0 || i == 2) canChange = true;
            } else if (i == 0) {
                canChange = true;
            }

            if (!canChange) continue;

            int iconX = 139 + i * 54;

            // Only slot 0 gets icons: three 20 by 20 frames cut from skillIconImage at y 0, 20 and 40.
            if (i == 0) {
                for (byte k = 0; k < 3; ++k) {
                    drawRegion(skillIconImage, 0, k * 20, 20, 20, 0, iconX + 5 + hitBoxes[k][0], 140 + hitBoxes[k][1], 0);
                }
            }
        }

        drawSlotRow(graphics, 48, 212, (byte) 0);

        drawLabelBox(graphics, 2, 1, 32, 56);

        if (showSelector) {
            switch (skillMenuMode) {
                case 0:
                    drawRegion(saveArrowImage, 0, 0, saveArrowImage.getWidth(), saveArrowImage.getHeight(), 3, 84, 110 + saveArrowFrame, 17);
                    ++saveArrowTick;
                    ++saveArrowFrame;
                    // Frames run 0, 1, 2, 3 and back to 0, so the card moves through four
                    // positions one pixel apart.
                    if (saveArrowFrame > 3) saveArrowFrame = 0;
                    break;
                case 2:
                    if (itemIndex != 0) {
                        // Resetting here makes handleSkillInput's gridState case 0 handle the next key,
                        // so optionCursor is bounded by skillOptionRows.length.
                        gridState = 0;
                        drawOptionList(graphics, cursorX, cursorY, skillOptionRows, skillOptionGlyphs);
                    } else {
                        gridState = 0;
                        drawOptionList(graphics, cursorX, cursorY, pageSkillOptionRows, pageSkillOptionGlyphs);
                    }
                    break;
                case 3:
                    // The loop draws the marker once, at barCursor's cell; cells are
                    // itemBackHeight + 1 pixels apart.
                    for (byte s = 0; s < slotKeys.length; ++s) {
                        if (s == barCursor) {
                            graphics.drawImage(selectFrameImage, 54 + s * (itemBackHeight + 1), 210, Graphics.TOP | Graphics.LEFT);
                        }
                    }
                    drawBouncingImage(graphics, blueArrow2Image, 54 + barCursor * (itemBackHeight + 1) - 5, 218, 30);
                    break;
            }
        }

        // Each case draws the title, the Lv image and the level plus one (level 0 shows as 1), then the
        // description; drawTextBlock returns the y from which the next block starts, here 18
        // pixels lower.
        if (skillDetailOpen) {
            drawTiledPanel(graphics, 12, 96, 220, 140);
            drawRegion(skillIconImage, 0, cursor * 20, 20, 20, 0, 17, 99, 0);
            int cy;
            switch (cursor) {
                case 0:
                    drawTextBlock(glyphs[upgradeTitleIds[cursor]], graphics, 42, 99, MenuRenderer.lineHeight * 5, 0, 16711680);
                    screenGraphics.drawImage(lvImage, 112, 111, Graphics.TOP | Graphics.LEFT);
                    drawNumber(iconImages[2], 1 + players[0].getSkillLevelA(), 122, 108, 0, 0, graphics);
                    cy = drawTextBlock(glyphs[upgradeTextIds[cursor]], graphics, 22, 129, 200, 0, 16777215);
                    drawTextBlock(glyphs[upgradeTierTextIds[cursor][players[0].getSkillLevelA()]], graphics, 22, cy + 18, 210, 0, 65280);
                    break;
                case 1:
                    drawTextBlock(glyphs[upgradeTitleIds[cursor]], graphics, 42, 99, MenuRenderer.lineHeight * 5, 0, 16711680);
                    screenGraphics.drawImage(lvImage, 102, 111, Graphics.TOP | Graphics.LEFT);
                    drawNumber(iconImages[2], 1 + players[0].getSkillLevelB(), 112, 108, 0, 0, graphics);
                    cy = drawTextBlock(glyphs[upgradeTextIds[cursor]], graphics, 22, 129, 200, 0, 16777215);
                    drawTextBlock(glyphs[upgradeTierTextIds[cursor][players[0].getSkillLevelB()]], graphics, 22, cy + 18, 210, 0, 65280);
                    break;
                case 2:
                    drawTextBlock(glyphs[upgradeTitleIds[cursor]], graphics, 42, 99, MenuRenderer.lineHeight * 5, 0, 16711680);
                    screenGraphics.drawImage(lvImage, 112, 111, Graphics.TOP | Graphics.LEFT);
                    drawNumber(iconImages[2], 1 + players[0].getSkillLevelC(), 122, 108, 0, 0, graphics);
                    cy = drawTextBlock(glyphs[upgradeTextIds[cursor]], graphics, 22, 116, 200, 0, 16777215);
                    drawTextBlock(glyphs[upgradeTierTextIds[cursor][players[0].getSkillLevelC()]], graphics, 22, cy + 18, 210, 0, 65280);
                    break;
            }
        }

        // Same header as the details overlay; below tier 4 it then shows the current tier text,
        // glyphs 111 and 112, that tier's properties value and the next tier's text, while at tier
        // 4 it shows only the current text.
        if (skillMenuMode == 4) {
            drawTiledPanel(graphics, 12, 96, 220, 140);
            drawRegion(skillIconImage, 0, cursor * 20, 20, 20, 0, 17, 99, 0);
            int ty;
            switch (cursor) {
                case 0:
                    drawTextBlock(glyphs[upgradeTitleIds[cursor]], graphics, 42, 99, MenuRenderer.lineHeight * 5, 0, 16711680);
                    screenGraphics.drawImage(lvImage, 112, 111, Graphics.TOP | Graphics.LEFT);
                    drawNumber(iconImages[2], 1 + players[0].getSkillLevelA(), 122, 108, 0, 0, graphics);

                    if (players[0].skillLevelA < 4) {
                        ty = drawTextBlock(glyphs[upgradeTierTextIds[cursor][players[0].getSkillLevelA()]], graphics, 22, 121, 210, 0, 16777215);
                        // Any returned y of 121 or more becomes 157, so the label row sits at 157
                        // whatever the length of the text above.
                        if (ty >= 121) ty = 157;
                        int x = drawTextBlock(glyphs[111], graphics, 22, ty, 210, 0, 16711680);
                        drawTextBlock(glyphs[112], graphics, 72, ty, 210, 0, 16711680);
                        // The tier is 0 to 3 here because of the check above, so row 23 needs four
                        // entries.
                        short nextValue = properties[23][players[0].skillLevelA];
                        drawNumber(iconImages[2], nextValue, 142, ty + 2 + 5, 1, 0, graphics);
                        // x holds the y returned for glyph 111; the next tier's text starts 18
                        // pixels below it.
                        drawTextBlock(glyphs[upgradeTierTextIds[cursor][1 + players[0].getSkillLevelA()]], graphics, 22, x + 18, 210, 0, 16777215);
                    } else {
                        drawTextBlock(glyphs[upgradeTierTextIds[cursor][players[0].getSkillLevelA()]], graphics, 22, 121, 210, 0, 16777215);
                    }
                    break;
                case 1:
                    drawTextBlock(glyphs[upgradeTitleIds[cursor]], graphics, 42, 99, MenuRenderer.lineHeight * 5, 0, 16711680);
                    screenGraphics.drawImage(lvImage, 112, 111, Graphics.TOP | Graphics.LEFT);
                    drawNumber(iconImages[2], 1 + players[0].getSkillLevelB(), 122, 108, 0, 0, graphics);

                    if (players[0].skillLevelB < 4) {
                        // Same layout as skill A, with row 24 of properties.
                        ty = drawTextBlock(glyphs[upgradeTierTextIds[cursor][players[0].getSkillLevelB()]], graphics, 22, 121, 210, 0, 16777215);
                        if (ty >= 121) ty = 157;
                        int x = drawTextBlock(glyphs[111], graphics, 22, ty, 210, 0, 16711680);
                        drawTextBlock(glyphs[112], graphics, 72, ty, 210, 0, 16711680);
                        short nextValue = properties[24][players[0].skillLevelB];
                        drawNumber(iconImages[2], nextValue, 142, ty + 2 + 5, 1, 0, graphics);
                        drawTextBlock(glyphs[upgradeTierTextIds[cursor][1 + players[0].getSkillLevelB()]], graphics, 22, x + 18, 210, 0, 16777215);
                    } else {
                        drawTextBlock(glyphs[upgradeTierTextIds[cursor][players[0].getSkillLevelB()]], graphics, 22, 121, 210, 0, 16777215);
                    }
                    break;
                case 2:
                    drawTextBlock(glyphs[upgradeTitleIds[cursor]], graphics, 42, 99, MenuRenderer.lineHeight * 5, 0, 16711680);
                    screenGraphics.drawImage(lvImage, 112, 111, Graphics.TOP | Graphics.LEFT);
                    drawNumber(iconImages[2], 1 + players[0].getSkillLevelC(), 122, 108, 0, 0, graphics);

                    if (players[0].skillLevelC < 4) {
                        // Same layout as skill A, with row 25 of properties.
                        ty = drawTextBlock(glyphs[upgradeTierTextIds[cursor][players[0].getSkillLevelC()]], graphics, 22, 121, 210, 0, 16777215);
                        if (ty >= 121) ty = 157;
                        int x = drawTextBlock(glyphs[111], graphics, 22, ty, 210, 0, 16711680);
                        drawTextBlock(glyphs[112], graphics, 72, ty, 210, 0, 16711680);
                        short nextValue = properties[25][players[0].skillLevelC];
                        drawNumber(iconImages[2], nextValue, 142, ty + 2 + 5, 1, 0, graphics);
                        drawTextBlock(glyphs[upgradeTierTextIds[cursor][1 + players[0].getSkillLevelC()]], graphics, 22, x + 18, 210, 0, 16777215);
                    } else {
                        drawTextBlock(glyphs[upgradeTierTextIds[cursor][players[0].getSkillLevelC()]], graphics, 22, 121, 210, 0, 16777215);
                    }
                    break;
            }
        }
    }

    /**
     * Applies one frame's key state to the mode held in skillMenuMode. Paths that break out of the
     * outer switch reach the last line and set skillMenuMode to 1; paths that return leave the mode as
     * it is.
     */
    private void handleSkillInput(byte currentSelection) {
        switch (skillMenuMode) {
            case 0:
                if (isJustPressed(260)) {
                    fireKey = 0;
                    return;
                }

                if (!isJustPressed(1032) && !hitButton5()) {
                    // The | is not short-circuit, so hitButton4 runs even when the key test is
                    // already true, as with every key-or-button test below. Fire here resets
                    // cursor to 0 and breaks into mode 1.
                    if (isJustPressed(1114624) | hitButton4()) {
                        cursor = 0;
                        break;
                    }

                    if (isJustPressed(131072) | hitButton5()) {
                        switch (backAction) {
                            case 0:
                                changeState(25);
                                break;
                            case 1:
                                showCursor = false;
                                changeState(8);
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
                if (isJustPressed(260)) {
                    // Moving left stops at 0 instead of wrapping.
                    if (--cursor < 0) {
                        cursor = 0;
                    }
                    return;
                }

                if (isJustPressed(1032)) {
                    // Wraps to 0 past hitBoxes.length - 2; with four entries the cursor cycles 0,
                    // 1, 2, 0.
                    if (++cursor > hitBoxes.length - 2) {
                        cursor = 0;
                    }
                    return;
                }

                // Swaps slots 0 and 2 and leaves 1 in place; the 4098 test below also sends 1 to
                // 2.
                if (isJustPressed(65)) {
                    if (cursor == 0) {
                        cursor = 2;
                    } else if (cursor == 2) {
                        cursor = 0;
                    }
                    return;
                }

                if (isJustPressed(4098)) {
                    if (cursor == 0) {
                        cursor = 2;
                    } else if (cursor == 2) {
                        cursor = 0;
                    } else if (cursor == 1) {
                        cursor = 2;
                    }
                    return;
                }

                if (isJustPressed(1114624) | hitButton4()) {
                    // The action list always opens on row 0.
                    optionCursor = 0;
                    if (cursor < 3) {
                        skillMenuMode = 2;
                    }
                    return;
                }

                if (isJustPressed(131072) | hitButton5()) {
                    skillMenuMode = 0;
                    return;
                }

                return;

            case 2:
                // Each gridState case moves optionCursor only while skillDetailOpen is false, clamps it to
                // the matching list length, and acts on fire by row.
                switch (gridState) {
                    case 0:
                        if (isJustPressed(65)) {
                            if (!skillDetailOpen) {
                                if (--optionCursor < 0) {
                                    optionCursor = 0;
                                }
                            }
                            break;
                        }

                        if (isJustPressed(4098)) {
                            if (!skillDetailOpen) {
                                // With three cells the row stops at 2 instead of wrapping.
                                if (++optionCursor > skillOptionRows.length - 1) {
                                    optionCursor = skillOptionRows.length - 1;
                                }
                            }
                            break;
                        }

                        if (isJustPressed(1114624) | hitButton4()) {
                            switch (optionCursor) {
                                case 0:
                                    // Opens the details overlay that drawSkillMenu paints; moves
                                    // stay frozen until back clears it.
                                    skillDetailOpen = true;
                                    break;
                                case 1:
                                    skillMenuMode = 4;
                                    break;
                                case 2:
                                    skillDetailOpen = false;
                                    skillMenuMode = 1;
                                    break;
                            }
                            break;
                        }

                        if (!skillDetailOpen && (isJustPressed(131072) | hitButton5())) {
                            optionCursor = 0;
                            skillDetailOpen = false;
                            skillMenuMode = 1;
                        }
                        break;
                    case 1:
                        if (isJustPressed(65)) {
                            if (!skillDetailOpen) {
                                if (--optionCursor < 0) {
                                    optionCursor = 0;
                                }
                            }
                            break;
                        }

                        if (isJustPressed(4098)) {
                            if (!skillDetailOpen) {
                                if (++optionCursor > cellLinks.length - 1) {
                                    optionCursor = cellLinks.length - 1;
                                }
                            }
                            break;
                        }

                        if (isJustPressed(1114624) | hitButton4()) {
                            switch (optionCursor) {
                                case 0:
                                    skillDetailOpen = true;
                                    break;
                                case 1:
                                    skillMenuMode = 4;
                                    break;
                                case 2:
                                    optionCursor = 0;
                                    skillDetailOpen = false;
                                    skillMenuMode = 1;
                                    break;
                            }
                            break;
                        }

                        if (!skillDetailOpen && (isJustPressed(131072) | hitButton5())) {
                            optionCursor = 0;
                            skillDetailOpen = false;
                            skillMenuMode = 1;
                        }
                        break;
                    case 2:
                        if (isJustPressed(65)) {
                            if (!skillDetailOpen) {
                                if (--optionCursor < 0) {
                                    optionCursor = 0;
                                }
                            }
                            break;
                        }

                        if (isJustPressed(4098)) {
                            if (!skillDetailOpen) {
                                if (++optionCursor > cellLinks.length - 1) {
                                    optionCursor = cellLinks.length - 1;
                                }
                            }
                            break;
                        }

                        if (isJustPressed(1114624) | hitButton4()) {
                            switch (optionCursor) {
                                case 0:
                                    skillDetailOpen = true;
                                    break;
                                case 1:
                                    skillMenuMode = 4;
                                    break;
                                case 2:
                                    optionCursor = 0;
                                    skillDetailOpen = false;
                                    skillMenuMode = 1;
                                    break;
                            }
                            break;
                        }

                        if (!skillDetailOpen && (isJustPressed(131072) | hitButton5())) {
                            optionCursor = 0;
                            skillDetailOpen = false;
                            skillMenuMode = 1;
                        }
                        break;
                }

                // Back clears skillDetailOpen and stays in mode 2 if it is still set; otherwise it
                // resets the row and breaks out to mode 1.
                if (isJustPressed(131072) | hitButton5()) {
                    if (skillDetailOpen) {
                        skillDetailOpen = false;
                        return;
                    }
                    optionCursor = 0;
                    break;
                }
                return;

            case 3:
                if (isJustPressed(260)) {
                    // Wraps both ways: with four entries, left from 0 goes to 3 and right from 3
                    // goes to 0.
                    if (--barCursor < 0) {
                        barCursor = (byte) (slotKeys.length - 1);
                    }
                    return;
                }

                if (isJustPressed(1032)) {
                    if (++barCursor > slotKeys.length - 1) {
                        barCursor = 0;
                    }
                    return;
                }

                if (isJustPressed(1114624) | hitButton4()) {
                    // The slot is passed 1-based as cursor + 1, and the break then returns to mode
                    // 1.
                    assignSlot(barCursor, (byte) 2, (short) (cursor + 1));
                    break;
                }

                if (isJustPressed(131072) | hitButton5()) {
                    skillMenuMode = 1;
                    return;
                }

                return;
            case 4:
                // Fire tries the upgrade for the tier chosen by cursor: effect 9 follows a true
                // result from upgradeSkill, 10 a false one and 11 a tier already at 4, all at
                // 120,160, and the panel stays open.
                if (isJustPressed(1114624) | hitButton4()) {
                    if (cursor == 0) {
                        if (players[0].skillLevelA < 4) {
                            if (players[0].upgradeSkillA(properties[23])) {
                                MapEffect.addMessage(32 * 3 + 24, 160, 9);
                            } else {
                                MapEffect.addMessage(32 * 3 + 24, 160, 10);
                            }
                        } else {
                            MapEffect.addMessage(32 * 3 + 24, 160, 11);
                        }
                    } else if (cursor == 1) {
                        if (players[0].skillLevelB < 4) {
                            if (players[0].upgradeSkillB(properties[24])) {
                                MapEffect.addMessage(32 * 3 + 24, 160, 9);
                            } else {
                                MapEffect.addMessage(32 * 3 + 24, 160, 10);
                            }
                        } else {
                            MapEffect.addMessage(32 * 3 + 24, 160, 11);
                        }
                    } else if (cursor == 2) {
                        if (players[0].skillLevelC < 4) {
                            if (players[0].upgradeSkillC(properties[25])) {
                                MapEffect.addMessage(32 * 3 + 24, 160, 9);
                            } else {
                                MapEffect.addMessage(32 * 3 + 24, 160, 10);
                            }
                        } else {
                            MapEffect.addMessage(32 * 3 + 24, 160, 11);
                        }
                    }
                    return;
                }

                if (isJustPressed(131072) | hitButton5()) {
                    // Back breaks out to mode 1.
                    break;
                }
                return;
            // Unknown modes return without change.
            default:
                return;
        }

        // Reached only through a break from the switch above.
        skillMenuMode = 1;
    }

    static Image extraImage;

    static byte coinFrame;

    static Image menuImage;

    private static int enemyCount;

    /**
     * Flat index of the selected grid cell, written by paintInventory and read by handleInventoryInput when
     * equipping.
     */
    private static short selectedCell;

    private static Image wqArrowImage;

    private static Image imageWqTitle;



    private static Image heroNameImage;


    private static Image weaponNameImage;

    private static Image menuStrImage;


    private static Image levelStrImage;

    /**
     * Option rows and their glyph ids for the menu of a filled part, which handles three actions;
     * the emptyPart arrays serve an empty part with two actions.
     */
    private static int[] partOptionRows;

    private static int[] partOptionGlyphs;

    private static int[] emptyPartOptionRows;

    private static int[] emptyPartOptionGlyphs;

    /**
     * 1 when the selected part holds a piece, 2 when it is empty; set while painting state 3 and
     * read by handleInventoryInput.
     */
    private static byte gridChoice;

    /**
     * Paints the store for players[0] and, when redraw is true, applies one input step; redraw is
     * forced to false while a type-7 popup is pending, so only that popup reacts. Outside buyMode
     * it shows weaponLevel and the cost upgradeCost; in buyMode it shows weaponLevel and
     * weaponLevel + 1, the requirement list for the next level and the stat gains.
     */
    private void paintStore(Graphics graphics, boolean redraw) {
        Hero hero = players[0];
        if (redraw) drawFrame(graphics);
        if (!buyMode) {
            drawTabStrip(graphics);
            drawButton(graphics, 63, 104, 46, 38, 1);
            graphics.setColor(13467195);
            graphics.fillRect(56, 152, 61, 5);
            graphics.setColor(16625415);
            graphics.fillRect(56, 157, 61, 2);
            // The middle third of weaponNameImage is drawn only below weaponLevel 20.
            if (players[0].weaponLevel < 20) {
                drawRegion(weaponNameImage, 0, weaponNameImage.getHeight() / 3, weaponNameImage.getWidth(), weaponNameImage.getHeight() / 3, 0, 59, 158, 36);
            }
            drawRegion(menuStrImage, 0, fontLabelRects[5][1], fontLabelRects[5][2], 11, 0, 103, 158, 36);
            drawNumber(iconImages[2], hero.weaponLevel, 104, 149, -1, 1, graphics);
            drawTab(graphics, (byte) (redraw ? 2 : 0), 142, 108, 51);
            graphics.drawImage(levelStrImage, 147, 109, 20);
            drawTab(graphics, (byte) 1, 142, 129, 51);
            graphics.drawImage(moneyImages[0], 141, 130, 24);
            drawNumber(iconImages[2], hero.upgradeCost, 189, 131, 0, 1, graphics);
            // heroIconImage is three frames wide; an x of (width / 3) << 1 selects the third frame.
            drawRegion(heroIconImage, (heroIconImage.getWidth() / 3 << 1), 0, heroIconImage.getWidth() / 3, heroIconImage.getHeight(), 0, 85, 106, 17);
        } else {
            drawNumber(iconImages[4], hero.weaponLevel, 60, 63, 0, 1, graphics);
            drawRegion(imageWqTitle, wqTitleRects[5][0], wqTitleRects[5][1], wqTitleRects[5][2], wqTitleRects[5][3], 0, 59, 61, 20);
            graphics.drawImage(wqArrowImage, 78, 64, 0);
            drawNumber(iconImages[4], hero.weaponLevel + 1, 92, 63, 0, 0, graphics);
            drawRegion(imageWqTitle, wqTitleRects[5][0], wqTitleRects[5][1], wqTitleRects[5][2], wqTitleRects[5][3], 0, enemyCount - 1, 61, 20);
            drawRegion(imageWqTitle, wqTitleRects[4][0], wqTitleRects[4][1], wqTitleRects[4][2], wqTitleRects[4][3], 0, 132, 63, 20);
            drawNumber(iconImages[2], hero.cooldown / 10, 132 + wqTitleRects[4][2], 65, 0, 0, graphics);
            graphics.drawImage(percentImage, enemyCount + 1, 66, 0);
            drawButton(graphics, 39, 76, 162, 70, 2);
            drawRegion(imageWqTitle, wqTitleRects[1][0], wqTitleRects[1][1], wqTitleRects[1][2], wqTitleRects[1][3], 0, 71, 78, 17);
            drawRegion(imageWqTitle, wqTitleRects[2][0], wqTitleRects[2][1], wqTitleRects[2][2], wqTitleRects[2][3], 0, 153, 78, 17);
            drawRegion(imageWqTitle, wqTitleRects[3][0], wqTitleRects[3][1], wqTitleRects[3][2], wqTitleRects[3][3], 0, 186, 78, 17);
            // Lists the requirements of level weaponLevel + 1, using the offset from
            // setBottomMargin(2).
            MenuRenderer.drawList(graphics, 40, 94, 160, MenuRenderer.setBottomMargin(2), hero.weaponLevel + 1);
            drawTab(graphics, (byte) 1, 148, 147, 51);
            graphics.drawImage(moneyImages[0], 147, 148, 24);
            drawNumber(iconImages[2], hero.upgradeCost, 195, 149, 0, 1, graphics);
            drawRegion(imageWqTitle, wqTitleRects[0][0], wqTitleRects[0][1], wqTitleRects[0][2], wqTitleRects[0][3], 0, 146 - moneyImages[0].getWidth(), 148, 24);
        }
        drawPanel(screenGraphics, 39, 164, 161, 77, 1);
        drawCorner(38, 161, 0);
        drawCorner(178, 227, 1);
        // Three rows of paired tabs, 16 pixels apart (line << 4), sit behind the six stat values.
        for (byte line = 0; line < 3; line++) {
            drawTab(graphics, (byte) 4, 57, 179 + (line << 4), 51);
            drawTab(graphics, (byte) 4, 131, 179 + (line << 4), 51);
        }
        // stat rows: in buy mode the values after the upgrade are shown
        drawRegion(menuStrImage, 0, fontLabelRects[2][1] + 11, fontLabelRects[2][2], 11, 0, 59, 173, 20);
        if (buyMode) {
            // The gains are fixed: hp +30, mp +10, critChance +5, rangedCritChance +2,
            // rangedAttack +10, armor +15; a bonusHp of 40, for example, is shown as 70.
            drawNumber(iconImages[5], hero.bonusHp + 30, 107, 176, 0, 1, graphics);
        } else {
            drawNumber(iconImages[2], hero.bonusHp, 107, 176, 0, 1, graphics);
        }
        drawRegion(menuStrImage, 0, fontLabelRects[2][1] + 22, fontLabelRects[2][2], 11, 0, 133, 173, 20);
        if (buyMode) {
            drawNumber(iconImages[5], hero.bonusMp + 10, 181, 176, 0, 1, graphics);
        } else {
            drawNumber(iconImages[2], hero.bonusMp, 181, 176, 0, 1, graphics);
        }
        drawRegion(menuStrImage, fontLabelRects[10][0], fontLabelRects[10][1], fontLabelRects[10][2], 11, 0, 59, 189, 20);
        if (buyMode) {
            drawNumber(iconImages[5], hero.bonusCritChance + 5, 107, 192, 0, 1, graphics);
        } else {
            drawNumber(iconImages[2], hero.bonusCritChance, 107, 192, 0, 1, graphics);
        }
        drawRegion(menuStrImage, fontLabelRects[12][0], fontLabelRects[12][1], fontLabelRects[12][2], 11, 0, 133, 189, 20);
        if (buyMode) {
            drawNumber(iconImages[5], hero.bonusRangedCritChance + 2, 181, 192, 0, 1, graphics);
        } else {
            drawNumber(iconImages[2], hero.bonusRangedCritChance, 181, 192, 0, 1, graphics);
        }
        drawRegion(menuStrImage, fontLabelRects[3][0], fontLabelRects[3][1], fontLabelRects[3][2], 11, 0, 59, 205, 20);
        if (buyMode) {
            drawNumber(iconImages[5], hero.bonusRangedAttack + 10, 107, 208, 0, 1, graphics);
        } else {
            drawNumber(iconImages[2], hero.bonusRangedAttack, 107, 208, 0, 1, graphics);
        }
        drawRegion(menuStrImage, fontLabelRects[11][0], fontLabelRects[11][1], fontLabelRects[11][2], 11, 0, 133, 205, 20);
        if (buyMode) {
            drawNumber(iconImages[5], hero.bonusArmor + 15, 181, 208, 0, 1, graphics);
        } else {
            drawNumber(iconImages[2], hero.bonusArmor, 181, 208, 0, 1, graphics);
        }
        drawLabelBox(graphics, 2, 1, 32, 56);
        // buyStep 1 to 4 picks the message buyMessageIds[0] to buyMessageIds[3].
        if (buyStep != 0) {
            MapEffect.drawRichText(graphics, glyphs[buyMessageIds[buyStep - 1]], 120, 160);
        }
        // a pending popup of type 7 takes the input for this frame
        int noPopup = 1;
        // Only the first type-7 entry is painted; its key or the back button removes it from the
        // queue, and noPopup drops to 0 either way, which blocks store input for this frame.
        for (int k = 0; k < eventQueue.size(); k++) {
            MapEffect entry = (MapEffect) eventQueue.elementAt(k);
            if (entry.type != 7) continue;
            entry.paint(screenGraphics);
            if (isJustPressed(1245696) | hitButton5()) {
                eventQueue.removeElementAt(k);
            }
            noPopup = 0;
            break;
        }
        if (noPopup == 0) redraw = false;
        // With flag 1 set, the tutorial hint is drawn over the store and advanced once per paint.
        if (isFlagSet(1)) {
            drawTutorialHint(screenGraphics);
            updateTutorial();
        }
        if (redraw) {
            if (!buyMode) {
                // Back resets menuCursor and leaves according to backAction.
                if (isJustPressed(131137) | hitButton5()) {
                    menuCursor = 0;
                    switch (backAction) {
                        case 0: changeState(25); break;
                        case 1: showCursor = false; changeState(9); break;
                        default:
                    }
                } else if (isJustPressed(1114624) | hitButton4()) {
                    // Opening the upgrade is refused past weaponLevel 30 with a type-14 MapEffect,
                    // so the Hero.upgradeRequirements index stays at most 31 here; otherwise the next
                    // level's requirement is accumulated and the list scroll reset.
                    if (hero.weaponLevel + 1 > 30) {
                        MapEffect.addMessage(120, 160, 14);
                    } else {
                        buyMode = true;
                        Requirement requirement = Hero.upgradeRequirements[hero.weaponLevel + 1];
                        Requirement.countOwned(requirement);
                        MenuRenderer.reset();
                    }
                } else if (isJustPressed(260) | isRectTapped(0, storeArrows)) {
                    menuCursor = 0;
                } else if (isJustPressed(1032) | isRectTapped(tabHitIndex, storeArrows)) {
                    menuCursor = 0;
                }
            } else if (buyStep == 0) {
                // Before confirming, back closes buy mode and confirm moves to step 1.
                if (isJustPressed(131072) | hitButton5()) {
                    buyMode = false;
                } else if (isJustPressed(1114624) | hitButton4()) {
                    buyStep = 1;
                }
            } else if (buyStep == 1) {
                // Checks gold first, then requirements; only when both pass is gold paid, the
                // requirement consumed and the hero levelled. With gold 500 and upgradeCost 300,
                // gold becomes 200 and buyStep becomes 4.
                if (isJustPressed(1114624) | hitButton4()) {
                    Requirement requirement = Hero.upgradeRequirements[hero.weaponLevel + 1];
                    if (players[0].gold < hero.upgradeCost) {
                        buyStep = 2;
                    } else if (!Requirement.isSatisfied(requirement)) {
                        buyStep = 3;
                    } else {
                        players[0].gold -= hero.upgradeCost;
                        Requirement.consume(requirement);
                        Requirement.countOwned(requirement);
                        MenuRenderer.reset();
                        hero.upgradeWeapon();
                        buyStep = 4;
                        // At weaponLevel 99 or more the dialog closes at once with the type-14 effect
                        // instead of showing step 4.
                        if (hero.weaponLevel >= 99) {
                            buyStep = 0;
                            buyMode = false;
                            MapEffect.addMessage(120, 160, 14);
                        }
                    }
                } else if (isJustPressed(131072) | hitButton5()) {
                    buyStep = 0;
                }
            } else if (buyStep == 2 || buyStep == 3 || buyStep == 4) {
                // Steps 2 to 4 are message boxes; the listed keys or back return to step 0 while
                // buyMode stays on.
                if (isJustPressed(1180168) | hitButton5()) {
                    buyStep = 0;
                }
            }
        }
    }

    /**
     * Paints the equipment screen for players[memberIndex] and returns the last row offset
     * that choiceIndex may reach. It also stores the selected cell in selectedCell and, depending on
     * equipMode, sets cursorX and cursorY or gridChoice for handleInventoryInput.
     */
    private int paintInventory(Graphics graphics, boolean redraw) {
        int size = items.size();
        // gridRow picks the row and gridColumn the column of a 6-wide grid, and choiceIndex
        // scrolls by rows: gridRow 1, gridColumn 2 and choiceIndex 1 give 6 + 2 + 6 = 14.
        int selected = gridRow * 6 + gridColumn + choiceIndex * 6;
        selectedCell = (short) selected;
        Hero hero = players[memberIndex];
        // The last offset is size / 6 - 2, clamped at 0, plus one when more than six items leave a
        // partial row. Size 20 gives 3 - 2 = 1 and then 2; size 12 gives 0; size 7 gives 0 and
        // then 1.
        int maxPage = size / 6 - 2;
        if (maxPage < 0) maxPage = 0;
        if (size > 6 && size % 6 != 0) maxPage++;
        if (redraw) drawFrame(graphics);
        drawTabStrip(graphics);
        drawPanel(screenGraphics, 39, 97, 161, 143, 1);
        for (byte part = 0; part < equipSlotLayout.length; part++) {
            int frameIndex = 0;
            if (equipSlotLayout[part][0] == 0) frameIndex = 2;
            drawRegion(equipBoxImage, 0, 0, equipBoxImage.getWidth(), equipBoxImage.getHeight(), frameIndex, 44 + equipSlotLayout[part][1], 97 + equipSlotLayout[part][2], 20);
            int offsetX;
            // Parts 2 and 4 are drawn 2 pixels further right, both as box content and in the
            // highlight.
            if (part == 2 || part == 4) {
                offsetX = 2;
            } else {
                offsetX = 0;
            }
            // The selection frame marks the chosen part only in state 1.
            if (equipMode == 1 && equipPart == part) {
                graphics.drawImage(selectFrameImage, 44 + equipSlotLayout[equipPart][1] - 2 + offsetX, 97 + equipSlotLayout[equipPart][2] - 2, 20);
            }
            hero.drawItemSlot(graphics, 44 + equipSlotLayout[part][1] + offsetX, 97 + equipSlotLayout[part][2], part);
        }
        drawTab(graphics, (byte) 3, 73, 140, 94);
        // heroNameImage holds three stacked frames: member 0 uses the middle one, member 1 the top one
        // and member 2 the bottom one.
        if (memberIndex == 0) {
            drawRegion(heroNameImage, 0, heroNameImage.getHeight() / 3, heroNameImage.getWidth(), heroNameImage.getHeight() / 3, 0, 76, 142, 20);
        } else if (memberIndex == 1) {
            drawRegion(heroNameImage, 0, 0, heroNameImage.getWidth(), heroNameImage.getHeight() / 3, 0, 76, 142, 20);
        } else if (memberIndex == 2) {
            drawRegion(heroNameImage, 0, heroNameImage.getHeight() / 3 << 1, heroNameImage.getWidth(), heroNameImage.getHeight() / 3, 0, 76, 142, 20);
        }
        graphics.drawImage(lvImage, 148, 145, 20);
        drawNumber(iconImages[0], hero.level, 148 + lvImage.getWidth() + 1, 145, 0, 0, graphics);
        drawPart(graphics, memberIndex, 124, 151);
        drawPanel(graphics, 47, 160, 143, 78, 0);
        drawPanel(graphics, 56, 211, 128, 23, 1);
        // Empty cell backgrounds are drawn first so the item icons in the later loop land on top.
        for (byte row = 0; row < 2; row++) {
            for (byte col = 0; col < 6; col++) {
                int cellX = 52 + col * 22, cellY = 165 + row * 22;
                graphics.drawImage(itemBackImage, cellX, cellY, 0);
            }
        }
        // The selector length is size / 6, less one when size is a multiple of 6 or lies between 7
        // and 11. Size 12 gives 1, size 9 gives 0 and size 14 gives 2.
        int lastPageAdj = size % 6 == 0 ? 1 : 0;
        if (size > 6 && size < 12) lastPageAdj = 1;
        drawScrollBar(graphics, 188, 165, 40, size / 6 - lastPageAdj, gridRow + choiceIndex, 2, 10);
        for (byte row = 0; row < 2; row++) {
            for (byte col = 0; col < 6; col++) {
                int cellX = 52 + col * 22, cellY = 165 + row * 22;
                // Uses the same formula as selected, so the highlight falls on the cell the cursor
                // names.
                int slotIndex = row * 6 + col + choiceIndex * 6;
                HeroSlot slot = getSlotAt(slotIndex);
                if (slot != null) {
                    slot.item.drawIcon(graphics, cellX, cellY);
                    // The count is drawn only above 1, and
                    // handleInventoryInput lowers it when one item is equipped.
                    if (slot.count > 1) {
                        drawNumber(iconImages[0], slot.count, cellX, cellY, 0, 0, graphics);
                    }
                }
                if (selected == slotIndex && equipMode == 2) {
                    graphics.drawImage(selectFrameImage, cellX - 3, cellY - 3, 20);
                }
            }
        }
        HeroSlot detail;
        // The detail compares the selected item with the part's current piece when one is
        // equipped, and otherwise shows the item alone.
        if (detailOpen && (detail = getSlotAt(selected)) != null) {
            drawTiledPanel(graphics, 44, 67, 154, 96);
            detail.item.drawIcon(graphics, 47, 72);
            // Clips the name to 120 by 23 pixels, and resetClip restores the full area before
            // further drawing.
            graphics.setClip(69, 70, 120, 23);
            detail.item.drawName(graphics, 69, 70, 120);
            resetClip();
            if (hero.items[equipPart] != null) {
                Hero2 currentPiece = hero.items[equipPart];
                detail.item.drawCompareSlot(currentPiece, detail, graphics, 47, 97, 150, MenuRenderer.setBottomMargin(3), 0, 20, 16777215);
            } else {
                detail.item.drawInSlot(detail, graphics, 47, 87, 150, MenuRenderer.setBottomMargin(4), 0, 20);
            }
            // Centres the name on x 120 using its visible width.
            detail.item.drawName(graphics, 120 - Hero.visibleTextWidth(detail.item.displayName) / 2, 211, 120);
        }
        drawLabelBox(graphics, 2, 1, 32, 56);
        if (redraw) {
            switch (equipMode) {
                case 0:
                    // Arrows appear only while at least one side group is open, pointing toward
                    // the members that can be reached from memberIndex.
                    if (redraw && (Achievements.allyTwoJoined || Achievements.allyOneJoined)) {
                        if (memberIndex != 0 || Achievements.allyTwoJoined || Achievements.allyOneJoined) {
                            if (memberIndex == 0 && (Achievements.allyTwoJoined || Achievements.allyOneJoined)) {
                                drawArrow(165 + (slideOffset << 1), 127, (byte) 3);
                                updateBounce(1);
                            } else if (memberIndex == 1 && Achievements.allyTwoJoined && Achievements.allyOneJoined) {
                                drawArrow(155 + (slideOffset << 1), 127, (byte) 3);
                                drawArrow(80 - (slideOffset << 1), 127, (byte) 2);
                                updateBounce(1);
                            } else if (memberIndex == 1 && (Achievements.allyTwoJoined || Achievements.allyOneJoined)) {
                                drawArrow(80 - (slideOffset << 1), 127, (byte) 2);
                                updateBounce(1);
                            } else if (memberIndex == 2) {
                                drawArrow(80 - (slideOffset << 1), 127, (byte) 2);
                                updateBounce(1);
                            }
                        }
                    }
                    break;
                case 1:
                    // Places the menu anchor 20 pixels right of the part box and 30 pixels lower
                    // (127 against 97).
                    cursorX = 44 + equipSlotLayout[equipPart][1] + 20;
                    cursorY = 127 + equipSlotLayout[equipPart][2];
                    break;
                case 3:
                    // gridChoice is set here during painting, so state 3 in handleInventoryInput relies on
                    // an earlier paint.
                    if (players[memberIndex].items[equipPart] != null) {
                        gridChoice = 1;
                        drawOptionList(graphics, cursorX, cursorY, partOptionRows, partOptionGlyphs);
                    } else {
                        gridChoice = 2;
                        drawOptionList(graphics, cursorX, cursorY, emptyPartOptionRows, emptyPartOptionGlyphs);
                    }
                    break;
                default:
                    break;
            }
        }
        return maxPage;
    }

    /**
     * Applies one input step to the equipment screen according to equipMode. Branches that break
     * instead of returning reach the final equipMode = 1: confirm in state 0, confirm in state 2,
     * and back in state 3. maxChoice bounds choiceIndex when scrolling forward.
     */
    private void handleInventoryInput(int maxChoice) {
        switch (equipMode) {
            case 0:
                // Left: with both side groups open it steps down toward 0; with only one open it
                // always returns to member 0.
                if (isJustPressed(260) | isRectTapped(0, equipArrows)) {
                    if (Achievements.allyTwoJoined && Achievements.allyOneJoined) {
                        memberIndex--;
                        if (memberIndex < 0) memberIndex = 0;
                        return;
                    }
                    if (Achievements.allyTwoJoined && !Achievements.allyOneJoined) {
                        if (memberIndex == 2) memberIndex = 0;
                        else memberIndex = 0;
                        return;
                    }
                    if (Achievements.allyOneJoined && !Achievements.allyTwoJoined) {
                        if (memberIndex == 1) memberIndex = 0;
                        else memberIndex = 0;
                        return;
                    }
                    return;
                } else if (isJustPressed(1032) | isRectTapped(tabHitIndex, equipArrows)) {
                    // Right: with both open it steps up to players.length - 1; with only allyTwoJoined
                    // it jumps to member 2, and with only allyOneJoined to member 1.
                    if (Achievements.allyTwoJoined && Achievements.allyOneJoined) {
                        memberIndex++;
                        if (memberIndex > players.length - 1) memberIndex = (byte) (players.length - 1);
                    } else if (Achievements.allyTwoJoined && !Achievements.allyOneJoined) {
                        if (memberIndex == 0) memberIndex = 2;
                        else {
                            memberIndex = 2;
                        }
                    } else if (Achievements.allyOneJoined && !Achievements.allyTwoJoined) {
                        memberIndex = 1;
                    }
                    itemTab = memberIndex;
                    return;
                } else if (isJustPressed(131072) | hitButton5()) {
                    memberIndex = 0;
                    itemTab = 0;
                    equipPart = 0;
                    filterSlotsByType((byte) 1, equipPart);
                    changeState(25);
                    return;
                } else if (isJustPressed(1114624) | hitButton4()) {
                    // Confirm starts at part 0 and breaks to the shared move into state 1.
                    equipPart = 0;
                    filterSlotsByType((byte) 1, equipPart);
                } else {
                    return;
                }
                break;
            case 1:
                // Up and down step equipPart within 0..equipPartCount - 1; the filter runs again
                // after a clamp so the list matches the final part.
                if (isJustPressed(260)) {
                    equipPart--;
                    optionCursor = 0;
                    filterSlotsByType((byte) 1, equipPart);
                    if (equipPart < 0) {
                        equipPart = 0;
                        filterSlotsByType((byte) 1, equipPart);
                        return;
                    }
                    return;
                } else if (isJustPressed(1032)) {
                    equipPart++;
                    optionCursor = 0;
                    filterSlotsByType((byte) 1, equipPart);
                    if (equipPart > equipPartCount - 1) {
                        equipPart = (byte) (equipPartCount - 1);
                        filterSlotsByType((byte) 1, equipPart);
                        return;
                    }
                    return;
                } else if (isJustPressed(131072) | hitButton5()) {
                    equipMode = 0;
                    equipPart = 0;
                    filterSlotsByType((byte) 1, equipPart);
                    return;
                } else if (isJustPressed(1114624) | hitButton4()) {
                    optionCursor = 0;
                    equipMode = 3;
                    choiceIndex = 0;
                    gridColumn = 0;
                    gridRow = 0;
                    MenuRenderer.reset();
                    return;
                } else {
                    return;
                }
            case 2:
                // The first two keys move the column (gridColumn) within 0..5; the next two move
                // the row (gridRow), and pushing past row 0 or row 1 scrolls choiceIndex
                // instead.
                if (isJustPressed(260)) {
                    MenuRenderer.reset();
                    gridColumn--;
                    if (gridColumn < 0) {
                        gridColumn = 0;
                        return;
                    }
                    return;
                } else if (isJustPressed(1032)) {
                    MenuRenderer.reset();
                    gridColumn++;
                    if (gridColumn > 5) {
                        gridColumn = 5;
                        return;
                    }
                    return;
                } else if (isJustPressed(65)) {
                    MenuRenderer.reset();
                    gridRow--;
                    if (gridRow < 0) {
                        gridRow = 0;
                        choiceIndex--;
                        if (choiceIndex < 0) {
                            choiceIndex = 0;
                            return;
                        }
                    }
                    return;
                } else if (isJustPressed(4098)) {
                    MenuRenderer.reset();
                    gridRow++;
                    if (gridRow > 1) {
                        gridRow = 1;
                        // With 7 to 11 items both rows already show everything, so no scrolling;
                        // otherwise choiceIndex grows up to maxChoice.
                        if (items.size() > 6 && items.size() < 12) return;
                        choiceIndex++;
                        if (choiceIndex > maxChoice) {
                            choiceIndex = (byte) maxChoice;
                            return;
                        }
                    }
                    return;
                } else if (isJustPressed(131072) | hitButton5()) {
                    detailOpen = false;
                    equipMode = 1;
                    choiceIndex = 0;
                    gridColumn = 0;
                    gridRow = 0;
                    return;
                } else if (isJustPressed(1114624) | hitButton4()) {
                    // Confirm resets the cursor, then equips the item in cell selectedCell on the
                    // selected part; ejectPiece runs on that part before equipItem fills it.
                    choiceIndex = 0;
                    gridColumn = 0;
                    gridRow = 0;
                    HeroSlot slot;
                    if ((slot = getSlotAt(selectedCell)) != null) {
                        // swap the selected item into the hero's slot
                        ejectPiece(equipPart, players[memberIndex]);
                        players[memberIndex].equipItem(equipPart, slot.item);
                        // One unit of the stack is used up.
                        slot.count--;
                        if (slot.count <= 0) {
                            short removeIndex = selectedCell;
                            // The slots index must be read from items before the items entry is
                            // removed; the filter that follows rebuilds items because the indices
                            // have shifted.
                            int itemIndex = Integer.parseInt((String) items.elementAt(removeIndex));
                            slots.removeElementAt(itemIndex);
                            items.removeElementAt(removeIndex);
                        }
                        filterSlotsByType((byte) 1, equipPart);
                    }
                    detailOpen = false;
                    break;
                } else {
                    return;
                }
            case 3:
                // A filled part offers eject (back to state 1), open the grid with detail, or
                // cancel; an empty part offers open the grid or cancel.
                switch (gridChoice) {
                    case 1:
                        if (isJustPressed(65)) {
                            optionCursor--;
                            if (optionCursor < 0) optionCursor = 0;
                            break;
                        } else if (isJustPressed(4098)) {
                            optionCursor++;
                            if (optionCursor > partOptionRows.length - 1) {
                                optionCursor = (byte) (partOptionRows.length - 1);
                            }
                        } else if (isJustPressed(1114624) | hitButton4()) {
                            switch (optionCursor) {
                                case 0:
                                    equipMode = 1;
                                    ejectPiece(equipPart, players[memberIndex]);
                                    filterSlotsByType((byte) 1, equipPart);
                                    break;
                                case 1:
                                    detailOpen = true;
                                    gridColumn = 0;
                                    gridRow = 0;
                                    equipMode = 2;
                                    break;
                                case 2:
                                    optionCursor = 0;
                                    equipMode = 1;
                                    break;
                                default:
                            }
                        }
                        break;
                    case 2:
                        if (isJustPressed(65)) {
                            optionCursor--;
                            if (optionCursor < 0) optionCursor = 0;
                            break;
                        } else if (isJustPressed(4098)) {
                            optionCursor++;
                            if (optionCursor > emptyPartOptionRows.length - 1) {
                                optionCursor = (byte) (emptyPartOptionRows.length - 1);
                            }
                        } else if (isJustPressed(1114624) | hitButton4()) {
                            switch (optionCursor) {
                                case 0:
                                    detailOpen = true;
                                    gridColumn = 0;
                                    gridRow = 0;
                                    equipMode = 2;
                                    break;
                                case 1:
                                    optionCursor = 0;
                                    equipMode = 1;
                                    break;
                                default:
                            }
                        } else hitButton5();
                        break;
                }
                // Back leaves the menu by breaking to equipMode = 1; every other path returns and
                // keeps whatever state the action set.
                if (isJustPressed(131072) | hitButton5()) {
                    break;
                }
                return;
            default:
                return;
        }
        equipMode = 1;
    }

    // sorts the owned items by category and indexes those matching the filter
    private static void filterInventory(byte typeFilter) {
        // items is cleared first, so a filter that matches nothing, including a typeFilter outside
        // 0..2, leaves it empty.
        items.removeAllElements();
        Vector sorted = new Vector();
        // The bucket pass over categories 0 to 10 keeps the original order within each category; a
        // slot whose category lies outside 0..10 is not copied back and drops out of slots.
        for (byte sec = 0; sec < 11; sec++) {
            for (short idx = 0; idx < slots.size(); idx++) {
                HeroSlot slot = (HeroSlot) slots.elementAt(idx);
                if (sec == slot.item.category) {
                    sorted.addElement(slot);
                }
            }
        }
        slots.removeAllElements();
        for (short idx = 0; idx < sorted.size(); idx++) {
            slots.addElement(sorted.elementAt(idx));
        }
        sorted.removeAllElements();
        // The recorded indices refer to the reordered slots, so items must be rebuilt whenever
        // slots changes.
        for (short idx = 0; idx < slots.size(); idx++) {
            HeroSlot slot = (HeroSlot) slots.elementAt(idx);
            boolean match = false;
            byte type = slot.item.category;
            // Filter 0 keeps categories 0 to 3, filter 1 keeps those Hero2.isSpecialCategory
            // accepts, and filter 2 keeps categories 5 and 10.
            if (typeFilter == 0) {
                if (type == 0 || type == 1 || type == 2 || type == 3) {
                    match = true;
                }
            } else if (typeFilter == 1) {
                if (Hero2.isSpecialCategory(type)) match = true;
            } else if (typeFilter == 2) {
                if (type == 5 || type == 10) match = true;
            }
            if (match) {
                // Stored as decimal text; handleInventoryInput turns it back into an index with
                // Integer.parseInt.
                items.addElement(new StringBuffer().append(idx).toString());
            }
        }
    }

    private static void filterShop(byte typeFilter) {
        // Runs the same sort and filters as filterInventory, with typeFilter as the filter, but
        // writes the matching indices into shopItems.
        shopItems.removeAllElements();
        Vector sorted = new Vector();
        // Reordering the shared slots list here also invalidates any indices already stored in
        // items.
        for (byte sec = 0; sec < 11; sec++) {
            for (short idx = 0; idx < slots.size(); idx++) {
                HeroSlot slot = (HeroSlot) slots.elementAt(idx);
                if (sec == slot.item.category) {
                    sorted.addElement(slot);
                }
            }
        }
        slots.removeAllElements();
        for (short idx = 0; idx < sorted.size(); idx++) {
            slots.addElement(sorted.elementAt(idx));
        }
        sorted.removeAllElements();
        for (short idx = 0; idx < slots.size(); idx++) {
            HeroSlot slot = (HeroSlot) slots.elementAt(idx);
            boolean match = false;
            byte type = slot.item.category;
            if (typeFilter == 0) {
                if (type == 0 || type == 1 || type == 2 || type == 3) {
                    match = true;
                }
            } else if (typeFilter == 1) {
                if (Hero2.isSpecialCategory(type)) match = true;
            } else if (typeFilter == 2) {
                if (type == 5 || type == 10) match = true;
            }
            if (match) {
                shopItems.addElement(new StringBuffer().append(idx).toString());
            }
        }
    }

    static byte colCount;

    static byte gridX;

    static byte coinState;

    static byte menuCursor;

    static short bulletY;

    static Image background;

    static boolean sceneFlag;

    private static boolean gameStarted;

    private static boolean gameEnded;

    /**
     * Stored into save metadata as its absolute value and restored from it by loadFromSlot.
     */
    private static int score;

    /**
     * Bit 1 is set while a tutorial runs (setFlags(1)) and cleared by advanceTutorial;
     * loadFromSlot replaces the whole value with 2.
     */
    private static int flags;

    /**
     * When set and Entry.cursorIndex is 5, every play frame calls checkTutorialStart.
     */
    private static boolean firstTutorialShown;

    // 教学步骤的结束位置（不含）
    private static int tutorialEnd;

    /**
     * Rows read here: 8 gives the start area and room, 14 and 15 give tutorial step counts, and 20
     * to 22 give each hero's costs.
     */

    /**
     * Maps an item category to a group: 0 for categories 0 to 3, 1 for special categories, 2 for
     * category 5 and -1 otherwise. The loop returns on its first pass whatever the index. If
     * Hero2.items is empty, only the special test after the loop can match, so categories 0 to 3
     * and 5 then give -1.
     */
    static int getCategory(byte category) {
        int i = 0;
        for (i = 0; i < Hero2.items.length; i++) {
            if (category == 0 || category == 1 || category == 2 || category == 3) {
                return 0;
            }else if(Hero2.isSpecialCategory(category)){
                return 1;
            }else if(category == 5){
                return 2;
            }

        }

        if(Hero2.isSpecialCategory(category)){
            return 1;
        }

        return -1;
    }

    /**
     * Sorts slots by category and then fills items with the slot indices whose special category
     * matches typeRaw. The sort comes first because the stored indices refer to positions in the
     * reordered slots.
     */
    private static void filterSlotsByType(byte group, byte typeRaw) {
        items.removeAllElements();

        // 按类别 0~10 重新排序
        Vector sorted = new Vector();
        // Walks categories 0 to 10 in order and keeps each category's slots in their old relative
        // order. A slot whose category lies outside 0..10 is not copied into sorted, so it is gone
        // from slots after the rebuild.
        for(byte idx=0; idx<11; idx++) {
            for(int i=0; i<slots.size(); i++) {
                HeroSlot slot = (HeroSlot)slots.elementAt(i);
                if(idx == slot.item.category) {
                    sorted.addElement(slot);
                }
            }
        }

        slots.removeAllElements();
        for(int i=0; i<sorted.size(); i++){
            HeroSlot slot = (HeroSlot)sorted.elementAt(i);
            slots.addElement(slot);
        }

        // 遍历 slots
        sorted.removeAllElements();
        for (int s = 0; s < slots.size(); s++) {
            HeroSlot slot = (HeroSlot)slots.elementAt(s);
            byte cat = slot.item.category;
            boolean match = false;

            // Only special categories can match: typeRaw 0 selects category 6, 1 selects 7, 2
            // selects 8, and both 3 and 4 select 9. Any other typeRaw leaves items empty.
            if(Hero2.isSpecialCategory(cat)){
                switch (typeRaw) {
                    case 0:
                        match = (cat == 6);
                        break;
                    case 1:
                        match = (cat == 7);
                        break;
                    case 2:
                        match = (cat == 8);
                        break;
                    case 3:
                    case 4:
                        match = (cat == 9);
                        break;
                }
            }

            if (match) {
                items.addElement(new StringBuffer().append(s).toString());
            }
        }
    }

    /**
     * Fills items with indices into Hero2.items, not into slots, grouped the same way as
     * getCategory. mapIndex 0 takes categories 0 to 3, 1 takes special categories and 2 takes
     * category 5; any other value leaves items empty. Read the result with getItemAt.
     */
    private static void buildIndexListByType(byte mapIndex) {
        items.removeAllElements();

        for (int idx = 0; idx < Hero2.items.length; idx++) {
            Hero2 other = Hero2.items[idx];
            boolean match = false;
            byte category = other.category;
            if (mapIndex == 0) {
                match = (category == 0 || category == 1 || category == 2 || category == 3);
            } else if (mapIndex == 1) {
                match = Hero2.isSpecialCategory(category);
            }else if (mapIndex == 2) {
                match = (category == 5);
            }

            if (match) {
                items.addElement(new StringBuffer().append(idx).toString());
            }
        }


    }

    /**
     * Linear search that returns the first slot whose item id matches, or null when none does.
     */
    static HeroSlot findSlotById(int id) {
        int i = 0;
        while (i < slots.size()) {
            HeroSlot slot = (HeroSlot) slots.elementAt(i);
            if (slot.item.typeId == id) {
                return slot;
            }
            i++;
        }
        return null;
    }

    /**
     * Checks run in a fixed order: null input, then the 120-entry limit, then the page is
     * notified, then stacking. The page therefore hears of the item even when the stack is already
     * full. Only categories 0, 1, 2, 3, 5 and 10 stack on an existing slot with the same id. Any
     * other category always opens a new slot of count 1.
     */
    static void addItem(Hero2 item) {
        if (item == null) {
            return;
        }
        short incomingId = item.typeId;
        byte incomingType = item.category;

        if (slots.size() >= 120) {
            return;
        }
        HeroSlot slot = null;
        if (currentPage != null) {
            currentPage.onItemGained(item);
        }
        for (int slotIdx = 0; slotIdx < slots.size(); slotIdx++) {
            HeroSlot other = (HeroSlot) slots.elementAt(slotIdx);
            if (other.item.typeId == incomingId) {
                if (incomingType == 0|| incomingType == 1|| incomingType == 2|| incomingType == 3 || incomingType == 5|| incomingType == 10) {
                    slot = other;
                    break;
                }
            }
        }
        if (slot != null) {
            // A stack holding 999 is left unchanged, because 999 + 1 = 1000 exceeds 999.
            if (slot.count + 1 > 999) {
                return;
            }
            slot.count++;
            return;
        }
        slots.addElement(new HeroSlot(item, 1));
    }

    /**
     * Same steps as addItem, but it also gives visible feedback. A full stack queues a MapEffect
     * built with 0 and 73 on eventQueue. A successful add shows a pickup label. Reaching the
     * 120-entry limit returns silently with no effect at all.
     */
    static void addItemAndNotify(Hero2 item) {
        if (item == null) {
            return;
        }
        short incomingId = item.typeId;
        byte incomingType = item.category;

        if (slots.size() >= 120) {
            return;
        }
        HeroSlot slot = null;
        if (currentPage != null) {
            currentPage.onItemGained(item);
        }
        for (int slotIdx = 0; slotIdx < slots.size(); slotIdx++) {
            HeroSlot other = (HeroSlot) slots.elementAt(slotIdx);
            if (other.item.typeId == incomingId) {
                if (incomingType == 0|| incomingType == 1|| incomingType == 2|| incomingType == 3 || incomingType == 5|| incomingType == 10) {
                    slot = other;
                    break;
                }
            }
        }
        if (slot != null) {
            if (slot.count + 1 > 999) {
                // 已达到携带上限
                MapEffect effect = new MapEffect(0, 73, item);
                eventQueue.addElement(effect);
                return;
            }
            slot.count++;
            // 道具获得文字提示特效
            MapEffect.addLabel(item);
            return;
        }
        slots.addElement(new HeroSlot(item, 1));
        // 道具获得文字提示特效
        MapEffect.addLabel(item);
    }

    /**
     * Runs filterInventory(itemTab) before any other check, so that call happens even when
     * slots is empty. It then drops slots whose item id matches. The page is notified only when
     * slots was not empty on entry.
     */
    static void removeItem(Hero2 item) {
        if (item == null) {
            return;
        }
        filterInventory(itemTab);

        short targetId = item.typeId;
        if (slots.size() <= 0) {
            return;
        }
        for (int slotIdx = 0; slotIdx < slots.size(); slotIdx++) {
            HeroSlot other = (HeroSlot) slots.elementAt(slotIdx);
            if (other.item.typeId == targetId) {
                slots.removeElementAt(slotIdx);
            }
        }
        if (currentPage != null) {
            currentPage.onItemGained(item);
        }
    }

    /**
     * Removes at most one entry with a matching id: entryRemoved is cleared on entry, and setting it
     * on the first removal stops any later match in this call. The page is still notified
     * whenever slots was not empty.
     */
    private static void removeDevice(Hero2 item) {
        if (item == null) {
            return;
        }
        short removeId = item.typeId;
        if (slots.size() <= 0) {
            return;
        }

        entryRemoved = false;
        if (!entryRemoved) {
            for (int slotIdx = 0; slotIdx < slots.size(); slotIdx++) {
                HeroSlot other = (HeroSlot) slots.elementAt(slotIdx);
                if (other.item.typeId == removeId) {
                    if (!entryRemoved) {
                        slots.removeElementAt(slotIdx);
                        entryRemoved = true;
                        System.out.println("删除装备");
                    }
                }
            }
        }
        if (currentPage != null) {
            currentPage.onItemGained(item);
        }
    }

    /**
     * idx is a position in items, and its string is parsed into an index into slots. Example:
     * items ["4","9"] and idx 1 give slots element 9, or null if slots has fewer than 10 entries.
     */
    private static HeroSlot getSlotAt(int idx) {
        if (idx > items.size() - 1) {
            return null;
        }
        int slotIdx = Integer.parseInt((String)items.elementAt(idx));

        if (slotIdx > slots.size() - 1) {
            return null;
        }

        return (HeroSlot) slots.elementAt(slotIdx);
    }

    /**
     * Same lookup as getSlotAt, but the parsed index points into Hero2.items. This is the reader
     * for lists built by buildIndexListByType.
     */
    static Hero2 getItemAt(int idx) {
        if (idx > items.size() - 1) {
            return null;
        }
        int slotIdx = Integer.parseInt((String)items.elementAt(idx));

        if (slotIdx > Hero2.items.length - 1) {
            return null;
        }

        return Hero2.items[slotIdx];
    }

    /**
     * Debug-style listing drawn on a black 240x320 screen. Each slot is shown as
     * "index:name/count" on an 18-pixel row, and the list is scrolled up by inventoryRow rows.
     * Example: inventoryRow 3 puts row 3 at y = 1 and paints it red as the current row.
     */
    private static void drawInventory(Graphics g) {
        HeroSlot slot;
        g.setColor(0);
        g.fillRect(0, 0, 240, 320);
        for (int i = 0; i < slots.size(); i++) {
            slot = (HeroSlot) slots.elementAt(i);

            g.setColor(0xFFFFFF);
            if (inventoryRow == i) {
                g.setColor(0xFF0000);
            }
            g.drawString(new StringBuffer(String.valueOf(i)).append(":").append(slot.item.displayName).append("/").append(slot.count).toString(), 2, (i * 18 + 1) - (inventoryRow * 18), Graphics.LEFT|Graphics.TOP);
        }
        // Key 1 moves the current row up, stopping at 0. Key 2 moves it down, stopping at
        // slots.size() - 1. Either key counts whether held or touched.
        if (isJustPressed(1) || isHeld(1)) {
            inventoryRow--;
            if (inventoryRow < 0) {
                inventoryRow = 0;
            }
        } else if (isJustPressed(2) || isHeld(2)) {
            inventoryRow++;
            if (inventoryRow >= slots.size() - 1) {
                inventoryRow = (short) (slots.size() - 1);
            }
        }
    }

    /**
     * Return codes shared by the use methods: 2 means the item has the wrong category, 1 means
     * this use emptied the stack, and 0 means items remain. Only players[0] gains the item's HP
     * and MP stats. The count is decremented before the test.
     */
    private static byte useConsumable(HeroSlot slot) {
        if (slot.item.category != 0) {
            return 2;
        }
        short hpGain = slot.item.getHp();
        short mpGain = slot.item.getMp();
        players[0].gainHp(hpGain);
        players[0].gainMp(mpGain);
        if (--slot.count <= 0) {
            return 1;
        }
        return 0;
    }

    /**
     * Category 1 items are applied to all three players, whatever the allyOneJoined and allyTwoJoined flags
     * say.
     */
    private static byte useEquipment(HeroSlot slot) {
        if (slot.item.category != 1) {
            return 2;
        }
        players[0].applyItem(slot.item);
        players[1].applyItem(slot.item);
        players[2].applyItem(slot.item);
        if (--slot.count <= 0) {
            return 1;
        }
        return 0;
    }

    /**
     * Category 3 resets points on players[0], and on players[1] and players[2] only when
     * Achievements.allyOneJoined or allyTwoJoined is set.
     */
    private static byte useToolItem(HeroSlot slot) {
        if (slot.item.category != 3) {
            return 2;
        }
        players[0].resetPoints();
        if(Achievements.allyOneJoined) {
            players[1].resetPoints();
        }
        if(Achievements.allyTwoJoined) {
            players[2].resetPoints();
        }

        if (--slot.count <= 0) {
            return 1;
        }
        return 0;
    }

    /**
     * Moves an equipped item back into slots as a new count-1 entry, then unequips it. This uses
     * addElement directly, so neither the 120 limit nor stacking applies. It always returns 0.
     */
    private static byte ejectPiece(byte slot, Hero owner) {

        if (owner.items[slot] != null) {
            slots.addElement(new HeroSlot(owner.items[slot], 1));
        }
        owner.unequipItem(slot);

        return 0;
    }

    /**
     * Starts a new game in a set order: start area and room come from properties row 8, with the
     * room stored one lower. Achievement progress is reset and achievement 0 granted, then the
     * first entry starts as the current page. Mode 7 and the started flags are set before
     * finishGameStart runs last.
     */
    private static void newGame() {
        levelIndex = properties[8][0];
        subLevelIndex = properties[8][1] - 1;
        Achievements.progress = 0;
        Achievements.allyTwoJoined = false;
        Achievements.allyOneJoined = false;
        Achievements.setStep((byte) 0);
        Entry.startStage(currentPage = Entry.entries[0]);
        changeState(7);
        gameEnded = false;
        gameStarted = true;
        releaseMenuImages();
    }

    /**
     * On a fresh game (progress 0), each hero gets one round of B, C and D boosts for every three
     * points players[0] holds. The points are read before any boost. Example: 10 points give 10 /
     * 3 = 3 rounds. Starting gear is then assigned. Otherwise the heroes are only created.
     */
    private static void initHeroes() {
        players = new Hero[3];
        if (Achievements.progress == 0) {
            createHeroes((short) 1);
            int points = players[0].points;
            int len = points / 3;
            for (byte i = 0; i < len; i++) {
                players[0].boostStatB();
                players[0].boostStatC();
                players[0].boostStatD();
                players[1].boostStatB();
                players[1].boostStatC();
                players[1].boostStatD();
                players[2].boostStatB();
                players[2].boostStatC();
                players[2].boostStatD();

            }
            assignSlot(2, (byte) 2, (short) 1);
            assignSlot(3, (byte) 2, (short) 2);
            assignSlot(4, (byte) 2, (short) 3);


        } else {
            createHeroes((short) 1);
        }
    }

    /**
     * Builds the three heroes with indexes 0, 1 and 2, each taking its costs from properties rows
     * 20, 21 and 22.
     */
    private static void createHeroes(short kind) {
        players[0] = null;
        players[1] = null;
        players[2] = null;
        players[0] = new Hero((short) 1, (byte) 0);
        players[1] = new Hero((short) 1, (byte) 1);
        players[2] = new Hero((short) 1, (byte) 2);

        players[0].setCosts(properties[20]);
        players[1].setCosts(properties[21]);
        players[2].setCosts(properties[22]);


    }

    /**
     * Records the level of players[0], the absolute score and the current time as slot metadata.
     * Month gets +1 because Calendar.MONTH counts from 0. The hour is the 24-hour
     * Calendar.HOUR_OF_DAY value, 0 to 23. It then writes store slot 1 and store slot slotIdx + 2;
     * for example, save slot 0 goes to store slot 2.
     */
    static void saveToSlot(int slotIdx) {
        saveLevels[slotIdx] = players[0].getLevel();
        saveScores[slotIdx] = Math.abs(score);
        Date date = new Date(System.currentTimeMillis());
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        int month = calendar.get(Calendar.MONTH) + 1;
        int day = calendar.get(Calendar.DAY_OF_MONTH);
        int hour = calendar.get(Calendar.HOUR_OF_DAY);
        int minute = calendar.get(Calendar.MINUTE);
        saveMonths[slotIdx] = (byte) month;
        saveDays[slotIdx] = (byte) day;
        saveHours[slotIdx] = (byte) hour;
        saveMinutes[slotIdx] = (byte) minute;
        SaveStore.saveRecord(1);
        SaveStore.saveRecord(slotIdx + 2);
    }

    /**
     * Reads store slot slotIdx + 2, the same mapping saveToSlot uses. Only on success does it
     * reset area and room to 0, restore the score from metadata, set flags to 2 and switch to mode
     * 7. A failed load changes nothing here.
     */
    private static void loadFromSlot(int slotIdx) {
        if (SaveStore.loadRecord(slotIdx + 2)) {
            byte idx = (byte) slotIdx;
            levelIndex = 0;
            subLevelIndex = 0;
            score = saveScores[idx];
            setFlags(2);
            changeState(7);
        }
    }

    /**
     * A level of -1, as written by clearSaves, marks an empty slot.
     */
    private static boolean isSlotUsed(int slotIdx) {
        boolean result = false;
        if (saveLevels[slotIdx] != -1) {
            result = true;
        }
        if (result)    {
            return true;
        }
        return false;
    }

    /**
     * Counts slots whose level is not -1 and returns 1 when at least two are in use, otherwise 0.
     */
    private static int hasMultipleSaves() {
        int occupied = 0;
        for (int i = 0; i < saveLevels.length; i++) {
            boolean used = false;
            if (saveLevels[i] != -1) {
                used = true;
            }
            if (used) {
                occupied++;
            }
        }
        if (occupied >= 2) {
            return 1;
        } else {
            return 0;
        }
    }

    static  void clearSaves() {
        for (byte i = 0; i < saveLevels.length; i++) {
            saveLevels[i] = -1;
            saveScores[i] = 0;
            saveMonths[i] = 0;
            saveDays[i] = 0;
            saveHours[i] = 0;
            saveMinutes[i] = 0;
        }
    }

    /**
     * Writes 10 bytes per slot: a short level, an int score, then four bytes for month, day, hour
     * and minute. readSaveSlots must read them back in exactly this order. Any Throwable is passed
     * to rethrow, and its result is thrown.
     */
    static void writeSaveSlots(DataOutputStream to) {
        try {
            for (byte i = 0; i < saveLevels.length; i++) {
                to.writeShort(saveLevels[i]);
                to.writeInt(saveScores[i]);
                to.writeByte(saveMonths[i]);
                to.writeByte(saveDays[i]);
                to.writeByte(saveHours[i]);
                to.writeByte(saveMinutes[i]);
            }
        } catch (Throwable thrown) {
            throw rethrow(thrown);
        }
    }

    static void readSaveSlots(DataInputStream from) {
        try {
            for (byte i = 0; i < saveLevels.length; i++) {
                saveLevels[i] = from.readShort();
                saveScores[i] = from.readInt();
                saveMonths[i] = from.readByte();
                saveDays[i] = from.readByte();
                saveHours[i] = from.readByte();
                saveMinutes[i] = from.readByte();
            }
        } catch (Throwable thrown) {
            throw rethrow(thrown);
        }
    }

    /**
     * Stream layout, which readGameState must mirror field for field: the three players' states;
     * the slot count and each slot; the count of entries with nonzero state, then id, state and
     * stars for each; every quickSlots short; progress, allyOneJoined and allyTwoJoined; and, for each
     * player's equip slot, a presence flag followed by the item's data.
     */
    static void writeGameState(DataOutputStream to) {
        try {
            for (byte i = 0; i < 3; i++) {
                players[i].saveState(to);
            }
            //slots
            to.writeInt(slots.size());
            for (int i = 0; i < slots.size(); i++) {
                HeroSlot slot = (HeroSlot) slots.elementAt(i);
                slot.save(to);
            }
            //entry
            int entryCount = 0;
            for (short i = 0; i < Entry.entries.length; i++) {
                if (Entry.entries[i].state != 0) {
                    entryCount++;
                }
            }
            to.writeInt(entryCount);
            for (short i = 0; i < Entry.entries.length; i++) {
                if (Entry.entries[i].state != 0) {
                    to.writeShort(Entry.entries[i].id);
                    to.writeByte(Entry.entries[i].state);
                    to.writeByte(Entry.entries[i].stars);
                }
            }
            //quickSlots
            for (byte i = 0; i < quickSlots.length; i++) {
                to.writeShort(quickSlots[i]);
            }
            //progress
            to.writeInt(Achievements.progress);
            to.writeBoolean(Achievements.allyOneJoined);
            to.writeBoolean(Achievements.allyTwoJoined);

            //equipped items
            for (byte i = 0; i < players.length; i++) {
                for (byte slot = 0; slot < players[i].items.length; slot++) {
                    boolean exists = false;
                    if (players[i].items[slot] != null) {
                        exists = true;
                    }
                    to.writeBoolean(exists);
                    if (exists) {
                        players[i].items[slot].write(to);
                    }
                }
            }


        } catch (Throwable thrown) {
            throw rethrow(thrown);
        }
    }

    /**
     * Each player's loaded state is followed by updateDerivedStats, recalculate(0) and
     * restoreSnapshot, in that order, before the slots are read. Each slot record is read as a
     * short item id, which is looked up in Hero2, then the item's data, then an int quantity.
     */
    static void readGameState(DataInputStream from) {
        try {
            for (byte i = 0; i < 3; i++) {
                players[i].loadState(from);
                players[i].updateDerivedStats();
                players[i].recalculate((byte) 0);
                players[i].restoreSnapshot();
            }

            int slotCount = from.readInt();
            slots.removeAllElements();
            for (int i = 0; i < slotCount; i++) {
                short itemId = from.readShort();
                Hero2 def = Hero2.findById(itemId);
                Hero2 item = new Hero2(def, from);
                int qty = from.readInt();
                HeroSlot slot = new HeroSlot(item, qty);
                slots.addElement(slot);
            }

            int entryCount = from.readInt();
            System.out.println(new StringBuffer().append("CountNum::::").append(entryCount).toString());
            // Records with ids that Entry.findById does not know are still read, which keeps the
            // stream aligned, but they are then ignored.
            for (short i = 0; i < entryCount; i++) {
                short id = from.readShort();
                byte state = from.readByte();
                byte stars = from.readByte();
                Entry entry = Entry.findById(id);
                if (entry != null) {
                    entry.state = state;
                    entry.stars = stars;
                }
            }

            // The quickSlots read uses the current array length, so the array must already have the
            // length it had when written.
            readInventory(from);
            Achievements.progress = from.readInt();
            Achievements.allyOneJoined = from.readBoolean();
            Achievements.allyTwoJoined = from.readBoolean();
            readPieceBlocks(from);
        } catch (Throwable thrown) {
            throw rethrow(thrown);
        }
    }

    /**
     * For each player's equip slot, a true flag is followed by a short id and the item data built
     * on that id's definition. A false flag empties the slot. The player's stats are then rebuilt
     * with the pieces' bonuses, keeping the loaded hp and mp.
     */
    private static void readPieceBlocks(DataInputStream from) throws IOException {
        for (byte i = 0; i < players.length; i++) {
            for (byte slot = 0; slot < players[i].items.length; slot++) {
                boolean exists = from.readBoolean();

                if (exists) {
                    short itemId = from.readShort();
                    Hero2 def = Hero2.findById(itemId);
                    players[i].items[slot] = new Hero2(def, from);

                } else {
                    players[i].items[slot] = null;
                }
            }
            players[i].recomputeItemBonuses();
            players[i].recalculate((byte) 0);
            players[i].restoreSnapshot();
        }
    }

    private static void readInventory(DataInputStream from) throws IOException {
        for (byte i = 0; i < quickSlots.length; i++) {
            quickSlots[i] = from.readShort();
        }
    }

    /**
     * Replaces every bit with val, since flags & 0 is always zero.
     */
    static void setFlags(int val) {
        flags = (flags & 0) | val;
    }

    /**
     * The result depends only on bit 1 of flags, which setFlags(1) sets while a tutorial is
     * active.
     */
    static boolean isFlagSet(int mask) {
        if ((flags & 1) != 0) {
            return true;
        }
        return false;
    }

    /**
     * Runs only while achievement 0 is available, in area 1, room 0. Cursor 0 starts the first
     * segment at index 0, ending before properties[14][0]. Cursor 5, after the first segment,
     * starts the second segment at that index for properties[15][0] steps. Example: values 6 and
     * 4 give steps 6 to 9 and tutorialEnd 10.
     */
    private static void checkTutorialStart() {
        if (Achievements.isAtStep((byte) 0)) {
            if (levelIndex == 1 && subLevelIndex == 0 && Entry.cursorIndex == 0) {
                TrainingEntry.running = true;
                Achievements.tutorialDone = false;
                setFlags(1);
                TrainingEntry.index = 0;
                tutorialEnd = properties[14][0];
                firstTutorialShown = true;
                System.out.println("行走教学::::");

            } else if (levelIndex == 1 && subLevelIndex == 0
                    && Entry.cursorIndex == 5 && firstTutorialShown) {
                TrainingEntry.running = true;
                Achievements.tutorialDone = false;
                setFlags(1);
                TrainingEntry.index = properties[14][0];
                tutorialEnd = TrainingEntry.index + properties[15][0];
                firstTutorialShown = false;
                swapTutorialPending = true;
            }
        }
    }

    /**
     * Line count: label length × 18 pixels, divided by 112, plus one if the width is not a
     * multiple of 120 or the count is 0. Example: 10 characters give 180; 180 / 112 = 1, and 180 %
     * 120 = 60, so 2 lines and a panel 48 pixels high.
     */
    private static void drawTutorialHint(Graphics g) {
        if (TrainingEntry.running && !scriptPlaying && !scriptRunning) {
            TrainingEntry training = TrainingEntry.getCurrent();
            int totalWidth = training.label.length() * 18;
            int height = totalWidth / 112;
            if (((training.label.length()) * 18) % 120 != 0
                    || height == 0) {
                height++;
            }
            drawFramedPanel(g, 56,
                    56,
                    128,
                    height * 20 + 8);
            Hero.drawColoredText(g, 0xFFFFFF, training.label,
                    60,
                    60, 120, 0);
        }
    }

    /**
     * Runs only while a tutorial is loaded and no dialog is open. For kind 0, each step waits for
     * its own input, and resetKeys discards any input that does not satisfy the step. For other
     * kinds, the step advances once the main actor's action equals the step's slot.
     */
    private static void updateTutorial() {
        if (TrainingEntry.running && !scriptPlaying && !scriptRunning) {
            TrainingEntry training = TrainingEntry.getCurrent();
            if (training.kind == 0) {
                // Slots 2, 8, 4 and 6 need their key held or pressed and also the main actor to
                // finish an animation in states 3, 4, 1 and 2 respectively. Holding the key alone
                // is not enough.
                if (training.slot >= 0 && training.slot == 2) {
                    Actor hero = Actor.leadActor;
                    if (hero != null) {
                        boolean heldUp = isJustPressed(65) || isPressed(65);
                        if (!heldUp) {
                            resetKeys();
                        } else if (hero.moveState == 3
                                && hero.animDone) {
                            advanceTutorial();
                        }
                    }
                } else if (training.slot >= 0 && training.slot == 8) {
                    Actor hero = Actor.leadActor;
                    if (hero != null) {
                        boolean heldDown = isJustPressed(4098) || isPressed(4098);
                        if (!heldDown) {
                            resetKeys();
                        } else if (hero.moveState == 4
                                && hero.animDone) {
                            advanceTutorial();
                        }
                    }
                } else if (training.slot >= 0 && training.slot == 4) {
                    Actor hero = Actor.leadActor;
                    if (hero != null) {
                        boolean heldLeft = isJustPressed(260) || isPressed(260);
                        if (!heldLeft) {
                            resetKeys();
                        } else if (hero.moveState == 1
                                && hero.animDone) {
                            advanceTutorial();
                        }
                    }
                } else if (training.slot >= 0 && training.slot == 6) {
                    Actor hero = Actor.leadActor;
                    if (hero != null) {
                        boolean heldRight = isJustPressed(1032) || isPressed(1032);
                        if (!heldRight) {
                            resetKeys();
                        } else if (hero.moveState == 2
                                && hero.animDone) {
                            advanceTutorial();
                        }
                    }
                } else if (training.slot >= 0 && training.slot <= 9) {
                    // Shift binds more loosely than +, so this tests bit 4 + slot. Example: slot 3
                    // checks 1 << 7 = 128.
                    if (isJustPressed(1 << 4 + training.slot)) {
                        advanceTutorial();
                    } else if (training.slot == 2 && isJustPressed(1)) {
                        advanceTutorial();
                    } else if (training.slot == 8 && isJustPressed(2)) {
                        advanceTutorial();
                    } else if (training.slot == 4 && isJustPressed(4)) {
                        advanceTutorial();
                    } else if (training.slot == 6 && (isJustPressed(8))) {
                        advanceTutorial();
                    } else if (training.slot == 5 && isJustPressed(1048576)) {
                        advanceTutorial();
                    } else {
                        resetKeys();
                    }
                } else if (training.slot == 10) {
                    if(isJustPressed(16384)){
                        touchY = -3;
                        touchX = -3;
                        advanceTutorial();
                    }else {
                        resetKeys() ;
                    }
                }else if (training.slot == 11) {
                    if(isJustPressed(32768)){
                        touchY = -3;
                        touchX = -3;
                        advanceTutorial();
                    }else {
                        resetKeys() ;
                    }
                }else if (training.slot == 12) {
                    // Here | binds tighter than &&, so the index range 12 to 25 must hold and then
                    // any of the three inputs passes. Non-short-circuit | also means all three
                    // checks are called every time.
                    if(TrainingEntry.getIndex() >= 12 && TrainingEntry.getIndex() <= 25
                            && isJustPressed(1114112) | (hitButton4()) | (hitButton6()) ){
                        touchY = -3;
                        touchX = -3;
                        advanceTutorial();
                    }else {
                        resetKeys() ;
                    }
                }else if (training.slot == 13) {
                    // Both checks are always called because | does not short-circuit.
                    if(isJustPressed(131072) | (hitButton3())){
                        advanceTutorial();
                        touchY = -3;
                        touchX = -3;
                    }else {
                        resetKeys() ;
                    }
                }
                // Steps with level 1 or -1 clear the keys after their check, so input does not
                // carry over into the next step.
                if (training.level == 1
                        || training.level == -1) {
                    resetKeys();
                }

            } else if (Actor.leadActor != null
                    && Actor.leadActor.actionId == training.slot) {
                advanceTutorial();
            }
        }
    }

    /**
     * Moves to the next step. Once the index passes tutorialEnd - 1 it is held there, the tutorial
     * is marked done and bit 1 of flags is cleared. Example: tutorialEnd 10 and index 9 give 10,
     * which is clamped back to 9. Availability of achievements 10, 30 and 20 then decides which
     * grants are made and whether save slot 0 is written.
     */
    private static void advanceTutorial() {
        TrainingEntry.index++;
        if (TrainingEntry.index > tutorialEnd - 1) {
            TrainingEntry.index = tutorialEnd - 1;
            TrainingEntry.running = false;
            Achievements.tutorialDone = true;
            flags &= ~1;

            if (Achievements.isAtStep((byte) 10)) {
                Achievements.setStep((byte) 35);
            }
            if (Achievements.isAtStep((byte) 10)) {
                Achievements.setStep((byte) 15);
                saveToSlot(0);
            } else if (Achievements.isAtStep((byte) 30)) {
                Achievements.setStep((byte) 35);
                saveToSlot(0);
            } else if (Achievements.isAtStep((byte) 30)) {
                Achievements.setStep((byte) 35);
                saveToSlot(0);
            } else if (Achievements.isAtStep((byte) 20)) {
                Achievements.setStep((byte) 25);
                saveToSlot(0);
            }
            resetKeys();
        }
    }

    /**
     * One entry per sprite index; an entry flagged as shared points to the same MeshData object as
     * an earlier index.
     */
    static MeshData[] sprites;

    /**
     * Start offset of each record inside chunkData, filled by parseRecords.
     */
    static int[] recordOffsets;

    /**
     * Four shorts per record, at indices i*4 to i*4+3, read from bytes 14 to 21 of record i.
     */

    static int spriteCount;


    /**
     * Group arrays are indexed by group, then by entry. They are replaced only when a chunk has a
     * nonzero group count, so a chunk with no groups leaves the previous chunk's groups in place.
     */




    static int counter2;

    static byte bossState;

    static byte bossFrame;

    static short bulletX;

    static Image enemyImage;

    static Image enemyImage2;

    static Image animImage;

    static byte enemyFrame;

    private static Image[] menuBackImages;

    private static byte menuBackWidth;

    private static byte menuBackHeight;





    private static Image[] barImages;

    /**
     * Selects which chunk of /c.bin loadChunkData reads; it must be set before that call.
     */
    private static int levelSlot;

    /**
     * Four big-endian bytes per chunk, kept from the most recent openChunk call.
     */
    private static byte[] offsetTable;

    private static int chunkCount;

    /**
     * Decimal strings; fireTrigger parses one to get an index into Achievements.triggers.
     */
    private static String[] stringTable;

    /**
     * Bit 7 marks a shared sprite, and the low 7 bits give the index it shares.
     */
    private static byte[] spriteFlags;

    private static DataInputStream resourceStream;

    /**
     * Any exception is logged and ends loading early, so loadStrings and loadLoadingText run only
     * if the whole sprite table was read.
     */
    private static void loadLogo() {
        try {
            logoImage = loadImage("/logoMegafun.img");

            resourceStream = new DataInputStream("/a.bin"
                    .getClass().getResourceAsStream("/a.bin"));
            // The file starts with an unsigned 16-bit count, then one flag byte and one 8-byte
            // mask per sprite, all before any sprite body.
            spriteFlags = new byte[spriteCount = resourceStream.readUnsignedShort()];
            MeshData.masks = new long[spriteCount];
            for (int i = 0;i< spriteCount;i++){
                spriteFlags[i] = resourceStream.readByte(); 
                MeshData.masks[i] = resourceStream.readLong(); 
            }
            sprites = new MeshData[spriteCount];
            MeshData.frameTotals = new int[spriteCount];
            for (int i = 0; i < spriteCount; i++) {
                // High bit set: entry shares the sprite at the index in the low 7 bits
                if ((spriteFlags[i] & 0x80) != 0) {
                    // Sprites are filled in index order, so the shared index must be lower than i
                    // or this copies null; it can only reach indices 0 to 127.
                    sprites[i] = sprites[spriteFlags[i] & 0x7F];
                    MeshData.frameTotals[i] = resourceStream.readInt();
                } else {
                    // A 16-bit value sits before each full sprite body and is skipped.
                    resourceStream.readUnsignedShort();
                    MeshData data = new MeshData();
                    sprites[i] = data;
                    data.load(resourceStream);
                    MeshData.frameTotals[i] = data.frameTotal;
                }
            }
            resourceStream.close();
            resourceStream = null;
            loadStrings();
            loadLoadingText();
        } catch (Exception ex) {
            logException("CGame LoadingLogoRes", ex);
        }
    }

    /**
     * Each call loads only the images for one group id. Slots that are already filled are kept, so
     * calling again is cheap, except for group 65's tip images, which are reloaded each time;
     * group 70 loads nothing.
     */
    private static void loadImages(int group) {
        if (group == 50) {
            if (menuBackImages == null) {
                menuBackImages = new Image[4];
            }
            
            for (byte index = 0; index < menuBackImages.length; index++) {
                if (menuBackImages[index] == null) {
                    menuBackImages[index] = loadImage("/MenubigBack_" 
                    + (index + 1) + ".img");
                }
            }
            // Sizes are stored as bytes, so images must stay under 128 pixels to keep their value.
            menuBackWidth = (byte) menuBackImages[0].getWidth();
            menuBackHeight = (byte) menuBackImages[0].getHeight();
        } else {
            if (group == 60) {
                if (iconImages == null) {
                    iconImages = new Image[6];
                }
                
                for (byte index = 0; index < iconImages.length; index++) {
                    if (iconImages[index] == null) {
                        if (index == 0) {
                            iconImages[index] = loadImage("/Num_1.img");
                        } else {
                            // Index 0 loads Num_1; indices 1 to 5 load Num_5 to Num_9, for example
                            // index 2 gives 2+5-1 = 6.
                            iconImages[index] = loadImage("/Num_" 
                            + (index + 5 - 1) + ".img");
                        }
                    }
                }
            } else {
                if (group == 65) {
                    if (colonImage == null) {
                        colonImage = loadImage("/maohao.img");
                    }
                    
                    if (imgArrow == null) {
                        imgArrow = loadImage("/musicShakeIcon.img");
                    }
                    
                    if (frameImages == null) {
                        frameImages = new Image[2];
                    }
                    frameImages[0] = loadImage("/TipAngle.img");
                    frameImages[1] = loadImage("/TipBack.img");
                    frameTileW = (byte) frameImages[1].getWidth();
                    frameTileH = (byte) frameImages[1].getHeight();
                } else {
                    if (group != 70) {
                        if (group == 75) {
                            if (saveArrowImage == null) {
                                saveArrowImage = loadImage("/saveArrow.img");
                            }
                        } else {
                            if (group == 80
                                    && GameCore.menuLabelsImage == null) {
                                GameCore.menuLabelsImage = loadImage("/systemStr_01.img");
                            }
                        }
                    }
                }
            }
        }
    }

    private static void clearArray(Object[] array) {
        if (array == null) {
            return;
        }
        for (byte index = 0; index < array.length; index++) {
            array[index] = null;
        }
    }

    // The box always spans x 32..208; drawX and drawWidth are not used.
    private static void drawMenuBack(Graphics graphics, int drawX, int drawY, int drawWidth, int drawHeight) {
        // Nothing is drawn unless the two corners fit in the 176-pixel span and the height holds
        // two corner heights.
        if (176 < menuBackWidth << 1 || drawHeight < menuBackHeight << 1) {
            return;
        }
        graphics.setColor(16764779);
        // The inner area is filled first so the corner images and the border strips are drawn over
        // it.
        graphics.fillRect(36, drawY + 4, 168, drawHeight - 8);
        graphics.drawImage(menuBackImages[0], 32, drawY, Graphics.TOP | Graphics.LEFT);
        graphics.drawImage(menuBackImages[1], 208 - Config.edgeOffset, drawY, Graphics.TOP | Graphics.RIGHT);
        graphics.drawImage(menuBackImages[2], 32, drawY + drawHeight - Config.edgeOffset,
                Graphics.BOTTOM | Graphics.LEFT);
        graphics.drawImage(menuBackImages[3], 208 - Config.edgeOffset, drawY + drawHeight - Config.edgeOffset,
                Graphics.BOTTOM | Graphics.RIGHT);
        graphics.setColor(0);
        // Each side gets a 2-pixel black outer strip, then a 2-pixel inner strip in one color on
        // the top and left and another color on the right and bottom.
        graphics.fillRect(32 + menuBackWidth, drawY, 176 - (menuBackWidth << 1), 2);
        graphics.fillRect(32, drawY + menuBackHeight, 2, drawHeight - (menuBackHeight << 1));
        graphics.fillRect(206, drawY + menuBackHeight, 2, drawHeight - (menuBackHeight << 1));
        graphics.fillRect(32 + menuBackWidth, drawY + drawHeight - 2, 176 - (menuBackWidth << 1), 2);
        graphics.setColor(16775101);
        graphics.fillRect(32 + menuBackWidth, drawY + 2, 176 - (menuBackWidth << 1), 2);
        graphics.fillRect(34, drawY + menuBackHeight, 2, drawHeight - (menuBackHeight << 1));
        graphics.setColor(15707738);
        graphics.fillRect(204, drawY + menuBackHeight, 2, drawHeight - (menuBackHeight << 1));
        graphics.fillRect(32 + menuBackWidth, drawY + drawHeight - 2 - 2, 176 - (menuBackWidth << 1), 2);
    }

    /**
     * Buttons smaller than 12 by 12 are skipped. style selects both the bottom corner image and
     * the bottom strip color, so buttonCorners must have an entry at that index.
     */
    private static void drawButton(Graphics graphics, int drawX, int drawY, int drawWidth, int drawHeight, int style) {
        if (drawWidth < 12 || drawHeight < 12) {
            return;
        }
        if (Config.shrinkRects) {
            drawWidth--;
            drawHeight--;
        }
        graphics.drawImage(buttonCorners[0], drawX, drawY, Graphics.TOP | Graphics.LEFT);
        // The right-hand corners reuse the left images through drawRegion with transform 2, so
        // only left corners are stored.
        drawRegion(buttonCorners[0], 0, 0, 4, 4, 2, drawX + drawWidth - Config.edgeOffset, drawY,
                Graphics.TOP | Graphics.RIGHT);
        
        graphics.drawImage(buttonCorners[style], drawX, drawY + drawHeight - Config.edgeOffset,
                Graphics.BOTTOM | Graphics.LEFT);
        drawRegion(buttonCorners[style], 0, 0, 6, 6, 2, drawX + drawWidth - Config.edgeOffset,
                drawY + drawHeight - Config.edgeOffset, Graphics.BOTTOM | Graphics.RIGHT);

        graphics.setColor(10243336);
        graphics.fillRect(drawX + 4, drawY, drawWidth - 8, drawHeight - 2);
        graphics.fillRect(drawX, drawY + 4, 4, drawHeight - 8);
        graphics.fillRect(drawX + drawWidth - 4, drawY + 4, 4, drawHeight - 8);
        if (style == 1) {
            graphics.setColor(13532473);
        } else {
            graphics.setColor(6241829);
        }
        graphics.fillRect(drawX + 6, drawY + drawHeight - 2, drawWidth - 12, 2);
    }

    /**
     * The corner image of the given mode is drawn at all four corners with transforms 0, 2, 1 and
     * 3. Four edge strips and the center are then filled in one color; a mode other than 0, 1 or 2
     * keeps whatever color the Graphics already has.
     */
    static void drawPanel(Graphics graphics, int x, int y, int width, int height, int mode) {
        if (width < menuBack4Width << 1 || height < menuBack4Height << 1) {
            return;
        }
        if (Config.shrinkRects) {
            width--;
            height--;
        }
        graphics.drawImage(menuBack4Images[mode], x, y, Graphics.TOP | Graphics.LEFT);
        drawRegion(menuBack4Images[mode], 0, 0, menuBack4Width, menuBack4Height, 2,
                x + width - Config.edgeOffset, y, Graphics.TOP | Graphics.RIGHT);
        drawRegion(menuBack4Images[mode], 0, 0, menuBack4Width, menuBack4Height, 1,
                x, y + height - Config.edgeOffset, Graphics.BOTTOM | Graphics.LEFT);
        drawRegion(menuBack4Images[mode], 0, 0, menuBack4Width, menuBack4Height, 3,
                x + width - Config.edgeOffset, y + height - Config.edgeOffset, Graphics.BOTTOM | Graphics.RIGHT);
        if (mode == 0) {
            graphics.setColor(13532729);
        } else {
            if (mode == 1) {
                graphics.setColor(10243336);
            } else {
                if (mode == 2) {
                    graphics.setColor(4793353);
                }
            }
        }
        graphics.fillRect(x + menuBack4Width, y, width - (menuBack4Width << 1), menuBack4Height);
        graphics.fillRect(x, y + menuBack4Height, menuBack4Width, height - (menuBack4Height << 1));
        graphics.fillRect(x + width - menuBack4Width, y + menuBack4Height, menuBack4Width,
                height - (menuBack4Height << 1));
        graphics.fillRect(x + menuBack4Width, y + height - menuBack4Height,
                width - (menuBack4Width << 1), menuBack4Height);
        graphics.fillRect(x + menuBack4Width, y + menuBack4Height, width - (menuBack4Width << 1),
                height - (menuBack4Height << 1));
    }

    /**
     * A vertical bar of the given total height: the top cap image, a middle fill of height minus
     * two cap heights, and the cap again through drawRegion with transform 3 at the bottom. A
     * style other than 0 or 1 draws only the caps.
     */
    private static void drawBar(Graphics graphics, int x, int y, int height, int style) {
        graphics.drawImage(barImages[style], x, y, Graphics.TOP | Graphics.LEFT);
        int imageWidth = barImages[style].getWidth();
        int imageHeight = barImages[style].getHeight();
        if (style == 0) {
            graphics.setColor(4858888);
            graphics.fillRect(x, y + imageHeight, imageWidth, height - (imageHeight << 1));
        } else {
            if (style == 1) {
                graphics.setColor(0);
                graphics.fillRect(x, y + imageHeight, imageWidth, height - (imageHeight << 1));
                graphics.setColor(16756281);
                // Style 1 leaves a 1-pixel black edge on each side of the colored middle.
                graphics.fillRect(x + 1, y + imageHeight, imageWidth - 2,
                        height - (imageHeight << 1));
            }
        }
        drawRegion(barImages[style], 0, 0, imageWidth, imageHeight, 3, x, y + height
                - imageHeight, Graphics.TOP | Graphics.LEFT);
    }

    // Draws a scroll track and a thumb placed by position out of total.
    private static void drawScrollBar(Graphics graphics, int x, int y, int height, int total, int position, int pageSize, int thumbLength) {
        // The shift binds after the subtraction. With total 10 and pageSize 4, (10-4)>>1 = 3,
        // which is under 10, so the thumb gets 3 pixels shorter.
        if (total - pageSize >> 1 < 10) {
            thumbLength -= total - pageSize >> 1;
        }
        // Prevents the division by total below.
        if (total <= 0) {
            return;
        }
        int trackLength = height - thumbLength;
        // Scaling by 100 keeps integer precision. With height 100, thumbLength 20 and total 40,
        // the track is 80, the step is 200, and position 10 gives y+20.
        int drawY = y + position * (trackLength * 100 / total) / 100;
        // Rounding can stop short of the end. Track 70 over total 30 gives a step of 233, and
        // 30*233/100 = 69, so the last position is pinned to the end of the track.
        if (position == total) {
            drawY = y + trackLength;
        }
        
        drawBar(graphics, x, y, trackLength + thumbLength, 0);
        drawBar(graphics, x - 1, drawY, thumbLength, 1);
    }

    /**
     * Drawing is skipped when the width cannot hold both end images. The middle is filled with a
     * per-style color, and style 3 adds two more strips over its fill.
     */
    private static void drawTab(Graphics graphics, byte style, int drawX, int drawY, int drawWidth) {
        if (drawWidth < tabImages[style].getWidth() << 1) {
            return;
        }
        if (Config.shrinkRects) {
            drawWidth--;
        }
        
        graphics.drawImage(tabImages[style], drawX, drawY, Graphics.TOP | Graphics.LEFT);
        drawRegion(tabImages[style], 0, 0, tabImages[style].getWidth(),
                tabImages[style].getHeight(), 2, drawX
                        + drawWidth - Config.edgeOffset, drawY, Graphics.TOP | Graphics.RIGHT);
        
        int color = 4858888;
        if (style == 1) {
            color = 10243336;
        } else if (style == 2) {
            color = 11867931;
        } else if (style == 3) {
            color = 565100;
        }else if (style == 4) {
            color = 2691848;
        }
        graphics.setColor(color);
        graphics.fillRect(drawX + tabImages[style].getWidth(), drawY, drawWidth
                        - (tabImages[style].getWidth() << 1),
                tabImages[style].getHeight());
        
        if (style == 3) {
            graphics.setColor( 577371);
            graphics.fillRect(drawX + tabImages[style].getWidth(),
                    drawY + 1, drawWidth
                            - (tabImages[style].getWidth() << 1),
                    tabImages[style].getHeight() - 3);

            graphics.setColor(565100);
            graphics.fillRect(drawX + tabImages[style].getWidth(),
                    drawY + 6, drawWidth
                            - (tabImages[style].getWidth() << 1), 7);
        }
    }

    // Always drawn at x 40, y 233; x and y are not used.
    private static void drawImageRow(Graphics graphics, Image image, int x, int y, int width) {
        int imageWidth = image.getWidth();
        int imageHeight = image.getHeight();
        if (Config.shrinkRects) {
            width--;
        }
        graphics.drawImage(image, 40, 233, Graphics.TOP | Graphics.LEFT);
        // The right cap comes from the same image through drawRegion with transform 2.
        drawRegion(image, 0, 0, imageWidth, imageHeight, 2,
                width + 40 - imageWidth - Config.edgeOffset, 233, Graphics.TOP | Graphics.LEFT);
        int endX = imageWidth + 40;
        int fillWidth = width - (imageWidth << 1);
        // Stretch the middle by repeating the image's last pixel column
        for (short xOffset = 0; xOffset < fillWidth; xOffset++) {
            drawRegion(image, imageWidth - 1, 0, 1, imageHeight, 0, endX + xOffset, 233,
                    Graphics.TOP | Graphics.LEFT);
        }
    }

    /**
     * Clears every input mask and counter and empties the key queue; doubleTapKeys and lastTapKeys
     * are reset here too.
     */
    private static void resetKeys() {
        GameCore.keyState = 0;
        GameCore.newKeys = 0;
        GameCore.doubleTapKeys = 0;
        GameCore.lastTapKeys = 0;
        GameCore.holdTicks = 0;
        GameCore.currentKeys = 0;
        GameCore.heldKeys = 0;
        for (int i = 0; i < 6; i++) {
            keyQueue[i] = 0;
        }
        GameCore.queueRead = 0;
        GameCore.queueWrite = 0;
    }

    private static boolean queueKey(int key) {
        // One slot always stays empty so that a full queue can be told apart from an empty one.
        // The queue therefore holds at most 5 snapshots, and when it is full the new one is
        // dropped.
        if ((queueWrite + 1) % 6 == queueRead) {
            return false;
        }
        keyQueue[queueWrite] = key;
        queueWrite = (queueWrite + 1) % 6;
        return true;
    }

    static boolean isPressed(int mask) {
        if ((keyState & mask) != 0) {
            return true;
        }
        return false;
    }

    static boolean isHeld(int mask) {
        if ((heldKeys & mask) != 0) {
            return true;
        }
        return false;
    }

    static boolean isJustPressed(int mask) {
        if ((newKeys & mask) != 0) {
            return true;
        }
        return false;
    }

    protected final void keyPressed(int keyCode) {
        int mask = keyCodeToMask(keyCode);
        currentKeys |= mask;
        // The whole current mask is queued, not just the one key. If the queue is full this
        // snapshot is lost, but currentKeys still changes, so the next snapshot carries the state; an
        // unmapped key queues an unchanged copy.
        queueKey(currentKeys);
    }

    protected final void keyReleased(int keyCode) {
        int mask = keyCodeToMask(keyCode);
        currentKeys &= ~mask;
        queueKey(currentKeys);
    }

    /**
     * A press sets the touch point that the hit tests read; the release moves it off the screen,
     * so a tap that no screen took does not act later.
     */
    public final void pointerPressed(int x, int y) {
        touchX = x;
        touchY = y;
    }

    public final void pointerReleased(int x, int y) {
        touchX = -3;
        touchY = -3;
    }

    private static boolean hitTest(int touchX, int touchY, int itemX, int itemY, int w, int h) {
        // Edges count as inside: with itemX 10 and w 20, any x from 10 to 30 inclusive hits.
        if (touchX < itemX || touchX > itemX + w || touchY < itemY || touchY > itemY + h) {
            return false;
        }
        return true;
    }

    private static boolean hitButton0() {
        if (hitTest(touchX, touchY, touchBoxes[0][0], touchBoxes[0][1], touchBoxes[0][2],
                touchBoxes[0][3])) {
            // Moving the touch point to -3,-3 after a hit keeps the same touch from matching
            // again, as long as no box includes that point.
            touchY = -3;
            touchX = -3;
            return true;
        }
        return false;
    }

    private static boolean hitButton1() {
        if (hitTest(touchX, touchY, touchBoxes[1][0], touchBoxes[1][1], touchBoxes[1][2],
                touchBoxes[1][3])) {
            touchY = -3;
            touchX = -3;
            return true;
        }
        return false;
    }

    private static boolean hitButton3() {
        if (hitTest(touchX, touchY, touchBoxes[3][0], touchBoxes[3][1], touchBoxes[3][2],
                touchBoxes[3][3])) {
            touchY = -3;
            touchX = -3;
            return true;
        }
        return false;
    }

    private static boolean hitButton4() {
        if (hitTest(touchX, touchY, touchBoxes[4][0], touchBoxes[4][1], touchBoxes[4][2],
                touchBoxes[4][3])) {
            touchY = -3;
            touchX = -3;
            return true;
        }
        return false;
    }

    private static boolean hitButton5() {
        if (hitTest(touchX, touchY, touchBoxes[5][0], touchBoxes[5][1], touchBoxes[5][2],
                touchBoxes[5][3])) {
            touchY = -3;
            touchX = -3;
            return true;
        }
        return false;
    }

    private static boolean hitButton6() {
        if (hitTest(touchX, touchY, touchBoxes[6][0], touchBoxes[6][1], touchBoxes[6][2],
                touchBoxes[6][3])) {
            touchY = -3;
            touchX = -3;
            return true;
        }
        return false;
    }

    // Maps a device key code to the game's key bit mask; 0 for unmapped keys.
    private static int keyCodeToMask(int keyCode) {
        // The paired cases map a negative code and a small positive code to the same bit. The
        // codes 48 to 57 are the ASCII digits '0' to '9' and map to bits 16 to 8192, doubling each
        // time; 35 is '#' and 42 is '*'.
        switch (keyCode) {
        case -7:
        case 22:
            return 131072;
        case -6:
        case 21:
            return 65536;
        case -5:
        case 20:
            return 1048576;
        case -4:
        case 5:
            return 8;
        case -3:
        case 2:
            return 4;
        case -2:
        case 6:
            return 2;
        case -1:
        case 1:
            return 1;
        case 35:
            return 32768;
        case 42:
            return 16384;
        case 48:
            return 16;
        case 49:
            return 32;
        case 50:
            return 64;
        case 51:
            return 128;
        case 52:
            return 256;
        case 53:
            return 512;
        case 54:
            return 1024;
        case 55:
            return 2048;
        case 56:
            return 4096;
        case 57:
            return 8192;
        default:
            return 0;
        }
    }

    private static void loadChunkData() throws IOException
    {
        // The stream comes back already placed at the start of the chunk.
        DataInputStream cStream = GameCore.openChunk("/c.bin", levelSlot);
        int length = GameCore.chunkLength(GameCore.levelSlot);
        // The old chunkData array is replaced, not reused; the gc call afterwards lets its memory
        // be reclaimed.
        GameCore.chunkData = new byte[length];
        cStream.readFully(GameCore.chunkData, 0, length);
        cStream.close();
        System.gc();
    }

    // Parses the records of the loaded chunk, then its optional table of groups.
    private static void parseRecords() {
        // The chunk starts with a 16-bit record count. Each record begins with a 2-byte length L
        // and spans 6+L bytes, so a record at offset 2 with L = 20 is followed by one at 28.
        recordOffsets = new int[actorCount = readBigEndianInt(chunkData, 0, 2)];
        int offset = 2;
        actorBounds = new short[actorCount << 2];

        actorFlags = new int[actorCount];
        for (int i = 0; i < actorCount; i++) {
            recordOffsets[i] = offset;
            // The 4-byte value is cut to 16 bits and sign-extended before it is stored.
            actorFlags[i] = (short) readBigEndianInt(chunkData, offset + 4, 4);
            actorBounds[i << 2] = (short) readBigEndianInt(chunkData, offset + 10 + 3 + 1, 2);
            actorBounds[(i << 2) + 1] = (short) readBigEndianInt(chunkData, offset + 12 + 3 + 1, 2);
            actorBounds[(i << 2) + 2] = (short) readBigEndianInt(chunkData, offset + 14 + 3 + 1, 2);
            actorBounds[(i << 2) + 3] = (short) readBigEndianInt(chunkData, offset + 16 + 3 + 1, 2);
            offset += 6 + readBigEndianInt(chunkData, offset, 2);
        }
        int pos = offset;
        // After the last record comes one count byte, read as signed, so counts above 127 turn
        // negative. When it is 0 the group arrays are left untouched.
        if ((scriptCount = chunkData[pos]) != 0) {
            pos++;
            scriptLengths = new short[scriptCount];
            scriptActorCounts = new byte[scriptCount];
            scriptActors = new short[scriptCount][];
            scriptData = new byte[scriptCount][][];

            for (int i = 0; i < scriptCount; i++) {
                scriptLengths[i] = readShort(chunkData, pos);
                pos += 2;
                byte size = chunkData[pos];
                pos++;

                scriptActorCounts[i] = size;
                scriptActors[i] = new short[size];
                scriptData[i] = new byte[size][];
                
                // Each entry is a 2-byte key, a 1-byte item count, and count*9 data bytes; pos
                // advances past all of them.
                for (int c = 0; c < size; c++) {
                    scriptActors[i][c] = readShort(chunkData, pos);
                    pos += 2;
                    byte entrySize = chunkData[pos];
                    pos++;
                    // Each entry holds entrySize items of 9 bytes
                    scriptData[i][c] = new byte[entrySize * 9];
                    copyBytes(chunkData, pos, scriptData[i][c]);
                    pos += scriptData[i][c].length;
                }
            }
        }
    }

    /**
     * Copies exactly result.length bytes starting at start, and returns the same array that was
     * passed in.
     */
    private static byte[] copyBytes(byte[] source, int start, byte[] result) {
        System.arraycopy(source, start, result, 0, result.length);
        return result;
    }

    private static short readShort(byte[] data, int offset) {
        // Reads a big-endian signed 16-bit value; the high byte carries the sign, so 0xFF 0x10
        // gives -256+16 = -240.
        return (short) ((data[offset] << 8) + (data[offset + 1] & 255));
    }

    // Opens the file, reads its table of chunk offsets and skips to the requested chunk.
    private static DataInputStream openChunk(String path, int chunkIndex) throws IOException {
        DataInputStream stream = new DataInputStream(path.getClass().getResourceAsStream(path));
        // The header is a 16-bit chunk count followed by one 4-byte offset per chunk. Offsets are
        // measured from the end of that table.
        chunkCount = stream.readUnsignedShort();
        offsetTable = new byte[chunkCount << 2];
        stream.readFully(offsetTable, 0, chunkCount << 2);
        int skipBytes = 0;
        if (chunkIndex > 0) {
            // Chunk 0 starts right after the table. Chunk k reads offset entry k-1, so chunkIndex 3
            // uses table bytes 8 to 11.
            skipBytes = readBigEndianInt(offsetTable, chunkIndex - 1 << 2, 4);
        }
        stream.skip(skipBytes);
        return stream;
    }

    private static void loadStrings() {
        try {
            DataInputStream reader = new DataInputStream("/s.bin".getClass().getResourceAsStream("/s.bin"));
            // A 16-bit count, then that many strings in readUTF format. On an error the trace is
            // printed and any entries not yet read stay null.
            stringTable = new String[reader.readUnsignedShort()];
            
            for (int i = 0;i< stringTable.length;i++){
                stringTable[i] = reader.readUTF(); 
            }
            reader.close();
        } catch (Exception e) {e.printStackTrace();}
    }


    /**
     * Image groups that loadGli may load while levelIndex is 0; in town every other group is
     * skipped unless forced.
     */

    /**
     * Groups that preloadGroup treats as always wanted in a level, along with those
     * isImageGroupUsed reports and extraImageGroups.
     */

    private static int loadProgress;

    static boolean levelActive;

    static byte[] meshBytes;







    static int offsetX;

    static int offsetY;


    private static boolean inTown;



    static boolean optionEnabled;

    static byte gameMode;

    static byte subMode;

    private static Actor levelState;

    static Image[] effectImages;

    static boolean showHud;

    static int screenMode;

    static boolean needsRepaint;

    private static Image[] menuImages;

    private static Image cursorImage;

    private static Image titleImage;

    private static Image backgroundImage;

    private static Image portraitImage;

    private static Image taskSystemNameImage;

    static Image plusImage;

    private static Image colorStarImage;

    private static Image taskOkImage;

    private static Image moneyBackImage;


    private static Image buyOrSellImage;

    static int[][] levelGrid;













    private static Image propsMoneyBackImage;



    private static Image percentImage;

    private static Image equipBoxImage;


    private static Image heroIconImage;



    private static Image[] skillBackBoxImages;



    private static Image[] hpBarBackImages;

    private static Image shopTypeTitleImage;

    private static Image blueArrowImage;

    private static Image blueArrow2Image;

    private static Image[] buttonCorners;




    /**
     * Number of sub-levels per level, summed by computeLevelSlot to flatten level and sub-level
     * into levelSlot.
     */


    static boolean secondDown;

    static boolean thirdDown;

    /**
     * Set by enterLevel; the next loader call copies nextLevel and nextSubLevel into levelIndex
     * and subLevelIndex and then clears it.
     */
    static boolean levelChangePending;

    private static int nextLevel;

    private static int nextSubLevel;

    static char[][][] loadingText;

    private static boolean needsReload;

    private static int frameTick;




    private static Image mainTaskImage;

    private static Image themeNameImage;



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
                unloadLevel(true);
                loadTextTable("/gamefont.bin");
                loadStep = 2;
            } else if (loadStep < 3) {
                if (themeNameImage == null) themeNameImage = loadImage("/themeName.img");
                if (tabStripImage == null) tabStripImage = loadImage("/themeIcon.img");
                // The tab bar steps its tabs by one cell of the seven-cell strip.
                tabWidth = (byte) (tabStripImage.getWidth() / 7);
                if (blueArrowImage == null) blueArrowImage = loadImage("/blueArrow.img");
                if (blueArrow2Image == null) blueArrow2Image = loadImage("/blueArrow2.img");
                if (optionIconsImage == null) optionIconsImage = loadImage("/systemStr3.img");
                if (shopTypeTitleImage == null) shopTypeTitleImage = loadImage("/shopTypeTitle.img");
                if (buyOrSellImage == null) buyOrSellImage = loadImage("/buyorsell.img");
                if (moneyBackImage == null) moneyBackImage = loadImage("/moneyBack.img");
                if (mainTaskImage == null) mainTaskImage = loadImage("/task_zhuxian.img");
                // Must run after the pending level change above so levelSlot reflects the new
                // level before any group is loaded.
                computeLevelSlot();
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
                if (levelStrImage == null) levelStrImage = loadImage("/systemStr_level.img");
                int index;
                if (buttonCorners == null) buttonCorners = new Image[3];
                for (index = 0; index < buttonCorners.length; ++index) {
                    // Builds a one-based file name per slot, so index 0 loads the file numbered 1;
                    // the infobar and HpbarBack loops below number from 0 instead.
                    if (buttonCorners[index] == null) buttonCorners[index] = loadImage(new StringBuffer().append("/MenuSamllBack_").append(index + 1).append(".img").toString());
                }

                if (tabImages == null) tabImages = new Image[5];
                for (index = 0; index < tabImages.length; ++index) {
                    if (tabImages[index] == null) tabImages[index] = loadImage(new StringBuffer().append("/infobar_").append(index).append(".img").toString());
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
                itemBackHeight = 28;
                if (itemBackImage == null) itemBackImage = loadImage("/MenuPropsItemback.img");
                if (barImages == null) barImages = new Image[2];

                for (index = 0; index < barImages.length; ++index) {
                    if (barImages[index] == null) barImages[index] = loadImage(new StringBuffer().append("/PropsItemMoveBar_").append(index + 1).append(".img").toString());
                }

                if (tipBackImage == null) tipBackImage = loadImage("/PropsTipBack.img");
                tipBackTileW = (byte)tipBackImage.getWidth();
                tipBackTileH = (byte)tipBackImage.getHeight();
                if (propsMoneyBackImage == null) propsMoneyBackImage = loadImage("/PropsMoneyBack.img");
                propsMoneyBackImage.getWidth();
                propsMoneyBackImage.getHeight();
                if (wqArrowImage == null) wqArrowImage = loadImage("/wqjiantou.img");
                if (imageWqTitle == null) imageWqTitle = loadImage("/wqjiangjistr.img");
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

                barInset = (byte)hpBarBackImages[0].getWidth();
                barHeight = (byte)hpBarBackImages[0].getHeight();
                if (selectFrameImage == null) selectFrameImage = loadImage("/selectSetKey.img");
                if (skillIconImage == null) skillIconImage = loadImage("/skill_Icon.img");
                forceLoadGroup5();
                // Jumping to 91 means steps 72 to 90 never occur in a full load.
                loadStep = 91;
            } else if (loadStep == 91) {
                // Level extras are loaded only outside the town.
                if (levelIndex != 0) {
                    loadHudImages();
                }

                loadStep = 92;
            } else if (loadStep == 92) {
                // loadStep advances before the call, so if loadMapImages throws, the next
                // call moves on to the scene step instead of repeating it.
                loadStep = 93;
                loadMapImages();
            } else if (loadStep == 93) {
                loadStep = 94;
                if (levelIndex != 0) {
                    loadPackData();
                } else {
                    loadPackData();
                }
                // The menus over any scene draw the party and item icons with these sprites.
                initSprites();
            } else if (loadStep == 94) {
                // Here loadStep advances after the call, so a failure in loadHudSprites repeats
                // this step on the next call.
                loadHudSprites();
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
                loadChunkData();
                parseRecords();
                // Sized from actorCount, which loadLevelLayout is expected to set just before; the
                // order of these two lines matters.
                actorShellIds = new short[actorCount];
                resetLevel();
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
                    changeState(8);
                } else {
                    changeState(26);
                }

                refreshView();
                // Entries are dropped on every load and read again from the resource only when
                // isFlagSet(1) holds.
                TrainingEntry.entries = null;
                if (isFlagSet(1)) {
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
        resetShells();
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
                computeLevelSlot();
                loadStep = 3;
            } else if (loadStep == 3) {
                int group;
                // Unlike the full load, all groups are handled in a single call here.
                for (group = 0; group < images.length; ++group) {
                    preloadGroup(group);
                }

                loadStep = 4;
            } else if (loadStep == 4) {
                forceLoadGroup5();
                loadStep = 90;
            } else if (loadStep == 90) {
                // The scene is reloaded only for a non-town level, while loadHudSprites always
                // runs.
                if (levelIndex != 0) {
                    loadPackData();
                }
                loadHudSprites();
                loadStep = 92;
            } else if (loadStep == 92) {
                loadChunkData();
                parseRecords();
                loadStep = 93;
            } else if (loadStep == 93) {
                actorShellIds = new short[actorCount];
                resetLevel();
                loadStep = 100;
            } else if (loadStep == 100) {
                startLevel();
                resetCamera();
                refreshView();
                // False keeps the companions' current HP, MP and down flags, unlike the full load,
                // and the state is always set to 8 here even in town.
                spawnParty(false);
                changeState(8);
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
        effectActorA = null;
        portraitImage = null;

        effectActorB = null;
    }

    /**
     * Empties the message queue and drops the interface images loaded during advanceLoad. Because
     * every load there is guarded by a null check, the next full load creates them again. Arrays
     * left in place rather than set to null are refilled element by element by the loading loops,
     * which test each entry for null.
     */
    static void clearAllImages() {
        eventQueue.removeAllElements();
        themeNameImage = null;
        tabStripImage = null;
        blueArrowImage = null;
        blueArrow2Image = null;
        optionIconsImage = null;
        shopTypeTitleImage = null;
        buyOrSellImage = null;
        moneyBackImage = null;
        mainTaskImage = null;
        taskSystemNameImage = null;
        plusImage = null;
        colorStarImage = null;
        taskOkImage = null;
        levelStrImage = null;
        clearArray(buttonCorners);
        buttonCorners = null;
        clearArray(tabImages);
        tabImages = null;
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
        clearArray(barImages);
        propsMoneyBackImage = null;
        wqArrowImage = null;
        imageWqTitle = null;
        percentImage = null;
        equipBoxImage = null;
        clearArray(skillBackBoxImages);
        skillBackBoxImages = new Image[2];
        bottomStrImage = null;
        clearArray(hpBarBackImages);
        selectFrameImage = null;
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
     * Creates the main actor at the spawn point if there is none, then attaches players[0],
     * players[1] and players[2] as the stats of the main, secondary and tertiary actors. The
     * companions take part only when Achievements.allyOneJoined or allyTwoJoined is set.
     */
    private void spawnParty(boolean resetStats) {
        if (Actor.leadActor == null) {
            Actor actor = Actor.spawn(8, 0, spawnX << 8, spawnY << 8, spawnFlipped);
            actor.setState(0);
            actor.mirrored = spawnFlipped;
        }

        Actor.leadActor.stats = null;
        Actor.leadActor.stats = players[0];
        Actor.leadActor.loadFrameVelocity();
        if (Achievements.allyOneJoined) {
            if (resetStats) {
                players[1].currentHp = players[1].maxHp;
                players[1].currentMp = players[1].maxMp;
                secondDown = false;
            }

            // A companion marked down is not respawned unless resetStats cleared its flag above;
            // it is placed at the main actor's position.
            if (!secondDown && Actor.secondActor == null) {
                Actor.spawn(5, 0, Actor.leadActor.posX, Actor.leadActor.posY, false).setState(0);
                // Reads Actor.secondActor straight after spawning with type 5, so that spawn
                // must have stored it there; the tertiary branch relies on type 6 in the same way.
                Actor.secondActor.mirrored = false;
            }

            if (Actor.secondActor != null) {
                Actor.secondActor.stats = null;
                Actor.secondActor.stats = players[1];
                Actor.secondActor.side = 0;
                // Companions are put on team 0, the same as the party, before checkDead runs with
                // the newly attached hero.
                Actor.secondActor.checkDead();
            }
        }

        if (Achievements.allyTwoJoined) {
            if (resetStats) {
                players[2].currentHp = players[2].maxHp;
                players[2].currentMp = players[2].maxMp;
                thirdDown = false;
            }

            if (!thirdDown && Actor.thirdActor == null) {
                Actor.spawn(6, 0, Actor.leadActor.posX, Actor.leadActor.posY, false).setState(0);
                Actor.thirdActor.mirrored = false;
            }

            if (Actor.thirdActor != null) {
                Actor.thirdActor.stats = null;
                Actor.thirdActor.stats = players[2];
                Actor.thirdActor.side = 0;
                Actor.thirdActor.checkDead();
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
            changeState(23);
        } else {
            if (levelIndex == 0) {
                // Leaving the town empties the whole eventQueue list; the index is stepped back after
                // each removal so the element that shifts into its place is not skipped.
                for (short index = 0; index < eventQueue.size(); ++index) {
                    eventQueue.elementAt(index);
                    eventQueue.removeElementAt(index);
                    --index;
                }
            }

            changeState(7);
        }

        nextLevel = level;
        nextSubLevel = subLevel;
        preloadGroupsPending();
        levelChangePending = true;
        // When leaving the town, both companions are refilled to full HP and MP before
        // Entry.updateStates runs.
        if (levelIndex == 0) {
            players[1].currentHp = players[1].maxHp;
            players[1].currentMp = players[1].maxMp;
            players[2].currentHp = players[2].maxHp;
            players[2].currentMp = players[2].maxMp;
            Entry.updateStates();
        }

    }

    /**
     * Forces group 5 to load whatever the current level; exceptions are printed and the loading
     * step carries on.
     */
    private static void forceLoadGroup5() {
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
            stream.close();
        } catch (IOException ex) {
            ex.printStackTrace();
        }

    }

    /**
     * Same layout as the loading text but read from the given path; an IOException is ignored,
     * leaving glyphs null or partly filled.
     */
    private static void loadTextTable(String path) {
        try {
            glyphs = null;
            DataInputStream stream = new DataInputStream(path.getClass().getResourceAsStream(path));
            short count = stream.readShort();
            glyphs = new char[count][][];

            for (int row = 0; row < count; ++row) {
                short length = stream.readShort();
                glyphs[row] = new char[length][40];

                for (int column = 0; column < length; ++column) {
                    glyphs[row][column][0] = stream.readChar();
                }
            }
            stream.close();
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
        g.setFont(font);
        int lineStep = MenuRenderer.lineHeight + 1;
        if (align == 0) {
            int startX = x;

            for (int index = 0; index < text.length; ++index) {
                drawGlyph(text[index], g, x, y, color);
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
                    drawGlyph(text[column + line * perLine], g, drawX, y, color);
                    drawX += 18;
                }

                y += lineStep;
                ++line;
            }

            if (rest != 0) {
                int drawX = x - (rest * 18 >> 1);

                for (int index = text.length - rest; index < text.length; ++index) {
                    drawGlyph(text[index], g, drawX, y, color);
                    drawX += 18;
                }

                return y;
            }

            return y;
        }

        return y;
    }

    private static void drawGlyph(char[] glyph, Graphics graphics, int x, int y, int color) {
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
     * Clears all per-level state, keeping only eventQueue of type 10, and resets levelSlot to 0 so
     * computeLevelSlot starts from zero. With releaseImages true it also drops every loaded image
     * group and mesh atlas; advanceLoadLite passes false to keep them.
     */
    private static void unloadLevel(boolean releaseImages) {
        levelActive = false;
        Actor.killCount = 0;
        Actor.resetWave();

        for (short index = 0; index < eventQueue.size(); ++index) {
            // The index is stepped back after each removal so the next effect is still examined.
            if (((MapEffect) eventQueue.elementAt(index)).type != 10) {
                eventQueue.removeElementAt(index);
                --index;
            }
        }

        levelSlot = 0;
        actorFlags = null;
        actorShellIds = null;
        scriptLengths = null;
        scriptActorCounts = null;
        scriptActors = null;
        scriptData = null;
        currentScript = -1;
        scriptFrame = -1;
        scriptOwner = -1;
        scriptRunning = false;
        resetKeys();
        needsReload = true;
        resetShells();
        Actor.leadActor = null;
        Actor.thirdActor = null;
        Actor.secondActor = null;
        levelState = null;
        updateCount = 0;
        currentScript = -1;
        scriptFrame = -1;
        scriptOwner = -1;
        cameraTarget = null;
        scriptRunning = false;
        resetCamera();
        shaking = false;
        viewRect[0] = 0;
        viewRect[1] = 0;
        viewRect[2] = 0;
        viewRect[3] = 0;
        System.gc();
        if (releaseImages) {
            for (int index = 0; index < images.length; ++index) {
                images[index] = null;
            }

            for (int index = 0; index < sprites.length; ++index) {
                sprites[index].atlas = null;
            }

            meshBytes = null;
        }

        System.gc();
    }

    /**
     * Loads or releases one image group. In town an unforced group not in partyClassIds is
     * skipped. Group 10 is never loaded. A forced group is created if missing. Otherwise the group
     * is kept or loaded when bit levelSlot of MeshData.masks[group] is set, except group 21, and
     * released when that bit is clear.
     */
    private static void loadGli(int group, boolean force) {
        boolean needed;
        if (levelIndex == 0) {
            needed = false;
            for (short index = 0; index < partyClassIds.length; ++index) {
                if (partyClassIds[index] == group) {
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
    private static void computeLevelSlot() {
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

    static int level;

    static byte gridY;

    static Image bufferImage;


    private boolean promptShown;

    private static int blinkOffset;

    private static int blinkTick;

    private static boolean cursorDir;

    /**
     * The low byte is masked so its sign does not spread into the high bits; for example, 0x01 and
     * (byte)0xFF give 256 | 255 = 511.
     */
    static short makeShort(byte high, byte low) {
        return (short) ((high << 8) | (low & 0xFF));
    }

    //audio component
    private static boolean audioLoaded;

    /**
     * A chunk's length is its end offset minus the previous chunk's end, and chunk 0 starts at
     * zero. With entries 10 and 25, chunk 0 is 10 bytes and chunk 1 is 15 bytes; (chunk << 2) is
     * the byte position of entry chunk.
     */
    private static int chunkLength(int chunk) {
        int start = 0;
        if (chunk > 0) {
            start = readBigEndianInt(offsetTable, (chunk - 1) << 2, 4);
        }
        return readBigEndianInt(offsetTable, chunk << 2, 4) - start;
    }

    private static int volumeLevel = 5;

    /**
     * Scales a 0–5 setting by 20, so 5 gives 100, the top of VolumeControl's 0–100 range.
     */
    private static void setVolume(int setting) {
        VolumeControl control = (VolumeControl) ((Controllable) musicPlayer).getControl("VolumeControl");
        control.setLevel(setting * 20);
    }

    /**
     * Picks a theme index from gameState, and from levelIndex for play states. It starts that theme
     * only when it differs from the current one. States with no theme stop the music, and the
     * music is also stopped whenever musicOn is false.
     */
    private static void updateMusic() {
        if(musicOn){
            int theme=-1;
            switch(gameState){
            case 1:
            case 4:
            case 5:
            case 11:
            case 12:
            case 37:
            case 47:
                theme=1;break;
                
            case 7:
            case 8:
            case 9:
            case 10:
            case 23:
            case 24:
            case 25:
            case 26:
            case 27:
            case 28:
            case 29:
            case 30:
            case 31:
            case 32:
            case 33:
            case 34:
            case 35:
            case 36:
            case 38:
            case 39:
            case 40:
            case 41:
            case 42:
            case 43:
            case 44:
            case 45:
            case 46:
            case 48:
                {
                    // With levelIndex 0 these states always use theme 3, ahead of the inner switch.
                    if(levelIndex==0){
                        theme=3;
                        break;
                    }
                    int levelTheme = -1;
                    switch (levelIndex) {
                        case 0:
                        case 1:
                        case 3:
                        case 6:
                        case 10:
                            levelTheme=4;
                            break;
                        case 4:
                        case 8:
                            levelTheme=7;
                            break;
                        case 5:
                        case 11:
                        case 12:
                            levelTheme=8;
                            break;
                        case 2:
                        case 9:
                            levelTheme = 6;
                            break;
                        // Only levelIndex 7 depends on scriptPlaying and subLevelIndex: subLevelIndex 2 gives theme 2,
                        // subLevelIndex 0 gives theme 0, and anything else gives 5.
                        case 7:
                            if(scriptPlaying&&subLevelIndex==2){
                                levelTheme = 2;
                            }else if(scriptPlaying&&subLevelIndex==0){
                                levelTheme = 0;
                            }else{
                                levelTheme = 5;
                            }
                            break;
                        // levelIndex values outside 0–12 leave the theme at -1, which reaches the
                        // stopMusic branch below.
                        default:
                            break;
                    }
                    theme=levelTheme;
                }
                break;
            case 49:
                theme=0;
                break;
            default:
                break;
            }
            
            if(theme!=-1){
                // Without audioLoaded the method returns and leaves any current playback as it
                // is.
                if(audioLoaded){
                    
                    try{
                        // A repeated theme returns without touching the player, so the running
                        // loop continues uninterrupted.
                        if (theme >= 0 && currentMusic != theme) {
                            stopMusic();
                            // currentMusic is set before the player is built, so if loading
                            // throws, later calls with the same theme do not try again.
                            currentMusic = theme;
                            String path = new StringBuffer(String.valueOf(mapPaths[theme])).append(".mid").toString();
                            // The resource path is the theme's mapPaths entry with ".mid"
                            // appended, loaded through the String class.
                            InputStream stream = "".getClass().getResourceAsStream(path);
                            musicPlayer = Manager.createPlayer(stream, "audio/midi");
                            musicPlayer.realize();
                            musicPlayer.prefetch();
                            currentMusic = theme;
                            int volume = volumeLevel;
                            setVolume(volume);
                            // A loop count of -1 makes the MIDI repeat indefinitely.
                            musicPlayer.setLoopCount(-1);
                            musicPlayer.start();
                            setVolume(volume);
                            return;
                        }
                    }
                    catch (Exception e) {
                    }    
                    
                }
                return;
            }else{
                stopMusic();
            }
        }else{
            stopMusic();
        }

    }

    /**
     * Clears currentMusic first, so the next updateMusic loads a theme even when no player exists.
     * The player is stopped, closed and dropped before a GC request frees its memory.
     */
    public static void stopMusic() {
        currentMusic = -1;
        try {
            if (musicPlayer == null)
                return;
            musicPlayer.stop();
            musicPlayer.close();
            musicPlayer = null;
            System.gc();
            return;
        }
        catch (Exception exception) {
        }
        return;
    
    }

    //read data 輔助函數
    
    static byte readByte(DataInputStream stream) {
        try {
            return stream.readByte();
        }
        catch (Throwable throwable) {
            throw rethrow(throwable);
        }
    }

    static byte readUnsignedByte(DataInputStream stream) {
        try {
            return (byte) (stream.readByte() & 255);
        }
        catch (Throwable throwable) {
            throw rethrow(throwable);
        }
    }

    /**
     * Big-endian, with both bytes masked: 0x12,0x34 gives 4660 and 0xFF,0xFF gives 65535.
     */
    static int readUnsignedShort(DataInputStream stream) {
        try {
            return (stream.readByte() & 255) << 8 | stream.readByte() & 255;
        }
        catch (Throwable throwable) {
            throw rethrow(throwable);
        }
    }

    /**
     * The high byte is not masked, so its sign carries: 0xFF,0xFE gives -256 | 254 = -2.
     */
    static short readShort(DataInputStream stream) {
        try {
            return (short) (stream.readByte() << 8 | stream.readByte() & 255);
        }
        catch (Throwable throwable) {
            throw rethrow(throwable);
        }
    }

    /**
     * Big-endian 32-bit value, built from four masked bytes so no byte sign-extends into higher
     * ones.
     */
    static int readInt(DataInputStream stream) {
        try {
            return (stream.readByte() & 255) << 24 | (stream.readByte() & 255) << 16
                    | (stream.readByte() & 255) << 8 | stream.readByte() & 255;
        }
        catch (Throwable throwable) {
            throw rethrow(throwable);
        }
    }

    /**
     * Fills buffer from index 0, whatever offset says. Returns -1 for a null array, for a count
     * larger than the array, or for any failed read, which leaves earlier bytes already written.
     * Otherwise it returns count.
     */
    static int readBytes(DataInputStream stream, byte[] buffer, int offset, int count) {
        if (buffer == null)
            return -1;
        if (count + 0 > buffer.length)
            return -1;
        int index;
        for (index = 0; index < count; index++)
            try
            {
                buffer[index + 0] = stream.readByte();
            }
            catch (Exception exception )
            {
                return -1;
            }

        return index;
    }

    /**
     * Any exception from the platform drawRegion, such as a source region outside the image, is
     * swallowed, so the frame goes on painting.
     */
    public static void drawRegion(Image image, int srcX, int srcY, int width, int height, int transform, int x, int y, int anchor) {
        try{
            screenGraphics.drawRegion(image, srcX, srcY, width, height, transform, x, y, anchor);
        }
        catch (Exception exception)
        {
            return;
        }

    }

    /**
     * Paints the message in red at the top of the screen and also prints it with a stack trace to
     * the console.
     */
    private static void logException(String message, Exception exception) {
        screenGraphics.setColor(0xff0000);
        screenGraphics.drawString(message, 10, 10, 20);
        screenGraphics.drawString(exception.toString(), 0, 50, 20);
        System.out.println(new StringBuffer("Catch Exception in: ").append(message).toString());
        exception.printStackTrace();
    }

    /**
     * Returns null when loading fails, after logging, so arrays filled by this helper can hold
     * null entries.
     */
    private static Image loadImage(String path)
    {
        Image image = null;
        try {
            image = Image.createImage(path);
        } catch (Exception exception) {
            logException(new StringBuffer("CGame createImage=").append(path).toString(), exception);
        }
        return image;
    }

    /**
     * Restores the clip to the full 240×320 screen.
     */
    public static void resetClip(){
        screenGraphics.setClip(0, 0, 240, 320);
    }



    static byte mapTiles[][];



    /**
     * mapWidths is freshly zeroed, so every mapPixelWidths entry is 0 and every mapPixelHeights entry is 20
     * << 4 = 320.
     */
    private static void initTables(){
        mapWidths = new int[ 3 ];
        mapHeights = new int[ 3 ];
        mapPixelWidths = new int[ 3];
        mapPixelHeights = new int[ 3 ];
        for ( byte index = 0 ; index < 3 ; index++ )
        {
            mapHeights[ index ] = 20;
            mapPixelWidths[ index ] = mapWidths[ index ] << 4;
            mapPixelHeights[ index ] = mapHeights[ index ] << 4;
        }  
    }

    private static String[][] messageTable;

    /**
     * Layout: an int group count, then for each group an int string count followed by that many
     * UTF strings. On an IOException the trace is printed and messageTable keeps only the groups
     * already read.
     */
    public static void loadStrings(String path){
        DataInputStream stream = new DataInputStream(path.getClass().getResourceAsStream(path));
        try {
            messageTable = new String[stream.readInt()][];
            for(int group = 0; group < messageTable.length; group++)
            {
                int stringCount = stream.readInt();
                messageTable[group] = new String[stringCount];
                for(byte index = 0; index < messageTable[group].length; index++)
                    messageTable[group][index] = stream.readUTF();
            }
            stream.close();
        }
        catch(IOException exception) {
            exception.printStackTrace();
            return;
        }
    }

    /**
     * Reads chunk subLevelIndex of /p<levelIndex>.bin whole, with its size taken from offsetTable. readFully
     * throws if the stream ends early. The chunk then holds three tile layers.
     */
    private static void loadPackData() throws IOException{
        DataInputStream inStream = openChunk(new StringBuffer("/p").append(levelIndex).append(".bin").toString(), subLevelIndex);
        byte rawData[] = new byte[chunkLength(subLevelIndex)];
        
        inStream.readFully(rawData, 0, rawData.length);
        inStream.close();
        System.gc();
        int index=0;
        // the first byte of the chunk is skipped
        index++;
        // The old arrays are released before the new ones are allocated, so both sets need not sit
        // in memory at once.
        mapTiles=null;
        mapWidths=null;
        mapHeights=null;
        mapPixelWidths=null;
        mapPixelHeights=null;
        mapTiles = new byte[ 3][];
        mapWidths = new int[ 3];

        mapHeights = new int[ 3];
        mapPixelWidths = new int[ 3];
        mapPixelHeights = new int[ 3];
        for(int k=0;k<3;k++){
            mapWidths[ k ] = readShort( rawData, index );index += 2;
            mapHeights[ k ] = readShort( rawData, index ); index += 2; 
            // Shifting by 4 multiplies by 16: 10 columns give 160.
            mapPixelWidths[ k ] = mapWidths[ k ] << 4;
            mapPixelHeights[ k ] = mapHeights[ k ] << 4;
            index++;
            index++;
            mapTiles[k] = new byte[ mapWidths[k] * mapHeights[k] ];
            copyBytes( rawData, index, mapTiles[k] );
            index += mapTiles[k].length;
        }
        
        System.gc();
    }



    private static void loadMapImages(){
        try
        {
            if(levelIndex==2||levelIndex==8||levelIndex==4)
            {
                
            }else if(levelIndex==5||levelIndex==9){
                
            }else if(levelIndex==6||levelIndex==12)
            {
                
            }
        }
        catch(Exception exception)
        {
           exception.printStackTrace();
        }
        // Falls back to row 1 when levelIndex has no farLayerNames row; nearLayerNames is assumed to
        // have the same row count.
        int index=1;
        if(levelIndex < farLayerNames.length)
            index=levelIndex;
        farLayers = new Image[farLayerNames[index].length];
        for(int i = 0; i < farLayerNames[index].length; i++)
        {
            farLayers[i] = loadImage(new StringBuffer("/").append(farLayerNames[index][i]).toString());
        }

        nearLayers = new Image[nearLayerNames[index].length];
        for(int k = 0; k < nearLayerNames[index].length; k++)
        {
            nearLayers[k] = loadImage(new StringBuffer("/").append(nearLayerNames[index][k]).toString());
        }
        System.out.println("create map !!!!");
        
    }

    private int spinTargets[];

    /**
     * Adds every segment length to segmentTotal and sizes spinTargets to that total; it must run
     * before fillSegments.
     */
    private void countSegments(){
        for(int i = 0; i < segmentLengths.length; i++)
            segmentTotal += segmentLengths[i];

        spinTargets = new int[segmentTotal];
    }

    /**
     * Writes each segment's index as many times as its length, starting at segmentFill. Counts
     * {2,1} give {0,0,1}.
     */
    private void fillSegments(){
        for(int i = 0; i < segmentLengths.length; i++)
        {
            for(int j = 0; j < segmentLengths[i]; j++)
            {
                spinTargets[segmentFill] = i;
                segmentFill++;
            }

        }

    }

    /**
     * The >>> 1 clears the sign bit, so the result lies in 0..max whatever min is; for max = 5 the
     * range is 0–5. When max is -1 the modulo by zero throws, which is caught, and 0 is returned.
     */
    private static int randomInt(int min, int max) {
        int value = 0;
        try {
            value = (random.nextInt() >>> 1) % (max + 1);
        }
        catch (RuntimeException runtimeexception) {
            runtimeexception.printStackTrace();
        }
        return value;
    }

    /**
     * Draws the slot ring and animates a highlight around prizeIds while releasedOnce is set.
     * When the highlight stops, it tries to buy the item it landed on, then draws the ring icons,
     * the name box and the gold count.
     */
    private void drawLottery(int offsetX, int offsetY){
        Hero2 highlighted=Hero2.findById(prizeIds[lotteryPos]);
        for(int index = 0; index < ringPoints.length; index++)
            screenGraphics.drawImage(skillBackBoxImages[0], ringPoints[index][0] + 32 + 19 + 10, ringPoints[index][1] + 61 + 40 + 4 + 2, 20);

        advance:
        {
            if(releasedOnce)
            {
                // First phase: one step each time startTick reaches startNextStep, and startNextStep is
                // then shortened through startDelay.
                if(lotterySteps < 14 + lotteryTarget)
                {
                    startTick++;
                    if(startTick == startNextStep)
                    {
                        startDelay--;
                        lotterySteps++;
                        lotteryPos++;
                        startNextStep=startDelay;
                    }
                } else
                if(lotterySteps < 56 + lotteryTarget)
                {
                    lotterySteps += 2;
                    lotteryPos += 2;
                }
                // This check follows the phases above rather than replacing them, so during those
                // phases each frame also adds one more step; the second phase therefore moves
                // three per frame.
                if(lotterySteps < 70 + lotteryTarget - 13)
                {
                    lotterySteps++;
                    lotteryPos++;
                } else
                if(canAdvance)
                {
                    releasedOnce = false;
                } else
                {
                    // Slowing phase: each step raises slowGap and pushes slowNextStep further out.
                    // From slowNextStep 10 and slowGap 1, steps fall at 10, 12, 15 and 19, with
                    // gaps of 2, 3 and 4.
                    slowTick++;
                    if(slowTick == slowNextStep)
                    {
                        slowGap++;
                        lotterySteps++;
                        lotteryPos++;
                        slowNextStep += slowGap;
                        int extra;
                        // When lotteryTarget is above 7, the stop needs lotterySteps to pass 75 instead
                        // of 70.
                        if(lotteryTarget > 7)
                            extra = 5;
                        else
                            extra = 0;
                        // The highlight stops only once it is past the threshold and lotteryPos
                        // lands exactly on lotteryTarget.
                        if(lotterySteps > 70 + extra && lotteryPos == lotteryTarget)
                        {
                            canAdvance = true;
                            lotteryState=1;
                            Hero leader = players[0];
                            Hero2 prize=Hero2.findById(prizeIds[lotteryPos]);
                            short typeId=prize.typeId;
                            byte category = prize.category;
                            // Refuses the purchase, showing effect 8, if an owned slot has the
                            // same typeId, the item's category is in the listed set, and
                            // count+1 exceeds 999. The labelled break skips both the payment
                            // and the lotteryPos wrap.
                            for(short index = 0;index<slots.size();index++){
                                HeroSlot slot=(HeroSlot)slots.elementAt(index);
                                if(slot.item.typeId==typeId&&(category==0||category==1||category==2||category==3||category==5||category==10)&&slot.count+1>999){
                                    MapEffect.addMessage(120, 160, 8);
                                    break advance;
                                }
                            }
                            // MapEffect 17 is shown and the purchase is skipped when hasEnoughItems(0)
                            // reports a shortfall.
                            if(hasEnoughItems(0)){
                                MapEffect.addMessage(120, 160, 17);
                                break advance;
                            }
                            // The item is added before 266 gold is taken from the first player.
                            addItemAndNotify(prize);
                            leader.addGold(-266);
                        }
                    }
                }
            }
            // Wraps the highlight to the start only while it is still running, so a finished
            // selection keeps its index.
            if(!canAdvance && lotteryPos > prizeIds.length - 1)
                lotteryPos = 0;
        }
        int ringX =61 ;
        int ringY = 107;
        for(int index = 0; index < ringPoints.length; index++)
        {
            Hero2 item = Hero2.findById(prizeIds[index]);
            item.drawAltIcon(screenGraphics, ringX + ringPoints[index][0], ringY + ringPoints[index][1]);
        }
        Graphics g = screenGraphics;
        g.setColor(0);
        g.fillRoundRect(86, 131, 70, 46, 8, 8);
        String name = highlighted.getDisplayName();
        // Centres the name on the 240-pixel width: a 60-pixel name starts at x = 90.
        Hero.drawColoredText(g, 0xffffff, name, (240 - Hero.visibleTextWidth(name)) / 2, 146, 62, 0);
        screenGraphics.drawImage(moneyImages[0], 48, 228, 20);
        screenGraphics.drawImage(moneyImages[1], 183, 229, 20);
        Hero hero=players[0];
        drawNumber(iconImages[2], hero.getGold(), 183, 229, 0, 1, screenGraphics);
        
        GameCore.drawLabelBox(screenGraphics, 2, 1, 32, 56);
        
    }

    /**
     * With levelIndex 0, state -1 paints the five-row list with banner slides and a cursor, and the
     * other states paint sub-screens. Other levelIndex values use a button layout. Every path runs
     * drawFrame first, and some cases call it again.
     */
    private void paintMenu(Graphics graphics){
        drawFrame(graphics);
        if(levelIndex==0) {
            switch(menuState)
            {

            case -1:
            {
                int boxY = 56;
                int boxX = 32;
                Graphics g = screenGraphics;
                drawTabStrip(g);
                GameCore.drawPanel(g, 40, 99, 161, 140, 1);               
                GameCore.drawLabelBox(screenGraphics, 2, 1, boxX, boxY);
                // Each row is one sixth of menuLabelsImage. Row 2 always uses strip 5, and rows 3 and 4
                // use strip i-1 or i depending on the slide state. With a 120-pixel image, each
                // strip is 20 pixels and row 4 sits at y = 117 + 84 = 201.
                for (int i=0;i<5;i++) {
                    screenGraphics.setColor(0xfdf50e);                     
                    g.fillRoundRect(76, 115 + i * 21, 93, 18, 4, 4); 
                    int labelX = 90;                     
                    // Rows 3 and 4 are centred 10 pixels further right, at x 132 rather than 122.
                    if (i>=3) labelX=100;
                    if(musicOn||vibrationOn){
                        // buttonRow is the cursor row. Rows 0–3 slide row 3 by musicSlide, and
                        // row 4 slides row 4 by vibrationSlide.
                        switch(buttonRow){
                        case 0:
                        case 1:
                        case 2:
                        case 3:
                            if(i==3){
                                drawRegion(menuLabelsImage, 0, ((i-1)) * (menuLabelsImage.getHeight() / 6), menuLabelsImage.getWidth(), menuLabelsImage.getHeight() / 6, 0, labelX + 32 + musicSlide, 117 + i * 21, Graphics.HCENTER | Graphics.TOP);
                            }
                            else if(vibrationOn&&i==4){
                                drawRegion(menuLabelsImage, 0, ((i-1)) * (menuLabelsImage.getHeight() / 6), menuLabelsImage.getWidth(), menuLabelsImage.getHeight() / 6, 0, labelX + 32 + vibrationSlide, 117 + i * 21, Graphics.HCENTER | Graphics.TOP);
                            }
                            else{
                                if (i==2){
                                    drawRegion(menuLabelsImage, 0, 5 * (menuLabelsImage.getHeight() / 6), menuLabelsImage.getWidth(), menuLabelsImage.getHeight() / 6, 0, labelX + 32, 117 + i * 21, Graphics.HCENTER | Graphics.TOP);
                                }
                                else if (i<2){
                                    drawRegion(menuLabelsImage, 0, i * (menuLabelsImage.getHeight() / 6), menuLabelsImage.getWidth(), menuLabelsImage.getHeight() / 6, 0, labelX + 32, 117 + i * 21, Graphics.HCENTER | Graphics.TOP);
                                }
                                else if (i>2){
                                    drawRegion(menuLabelsImage, 0, i * (menuLabelsImage.getHeight() / 6), menuLabelsImage.getWidth(), menuLabelsImage.getHeight() / 6, 0, labelX + 32, 117 + i * 21, Graphics.HCENTER | Graphics.TOP);
                                }
                                
                            }
                            // This runs once per row, so musicSlide can fall by up to five per
                            // paint. Reaching zero clears musicOn, so updateMusic then takes
                            // its stop branch.
                            if(musicTurningOff){
                                if(--musicSlide<=0){
                                    musicSlide=0;
                                    musicOn=false;
                                    musicTurningOff=false;
                                    updateMusic();
                                }
                            }
                            break;
                        case 4:
                            if(i==4){
                                drawRegion(menuLabelsImage, 0, i * (menuLabelsImage.getHeight() / 6), menuLabelsImage.getWidth(), menuLabelsImage.getHeight() / 6, 0, labelX + 32 + vibrationSlide, 117 + i * 21, Graphics.HCENTER | Graphics.TOP);
                            }
                            else if(musicOn){
                                if(i==3){
                                    drawRegion(menuLabelsImage, 0, ((i-1)) * (menuLabelsImage.getHeight() / 6), menuLabelsImage.getWidth(), menuLabelsImage.getHeight() / 6, 0, labelX + 32 + musicSlide, 117 + i * 21, Graphics.HCENTER | Graphics.TOP);
                                }
                                else if(i==2){
                                    drawRegion(menuLabelsImage, 0, 5 * (menuLabelsImage.getHeight() / 6), menuLabelsImage.getWidth(), menuLabelsImage.getHeight() / 6, 0, labelX + 32, 117 + i * 21, Graphics.HCENTER | Graphics.TOP);
                                }
                                else if (i<2){
                                    drawRegion(menuLabelsImage, 0, i * (menuLabelsImage.getHeight() / 6), menuLabelsImage.getWidth(), menuLabelsImage.getHeight() / 6, 0, labelX + 32, 117 + i * 21, Graphics.HCENTER | Graphics.TOP);
                                }
                                else if (i>2){
                                    drawRegion(menuLabelsImage, 0, ((i-1)) * (menuLabelsImage.getHeight() / 6), menuLabelsImage.getWidth(), menuLabelsImage.getHeight() / 6, 0, labelX + 32, 117 + i * 21, Graphics.HCENTER | Graphics.TOP);
                                }
                            }
                            else{
                                if(i==2){
                                    drawRegion(menuLabelsImage, 0, 5 * (menuLabelsImage.getHeight() / 6), menuLabelsImage.getWidth(), menuLabelsImage.getHeight() / 6, 0, labelX + 32, 117 + i * 21, Graphics.HCENTER | Graphics.TOP);
                                }else if(i<2){
                                    drawRegion(menuLabelsImage, 0, i * (menuLabelsImage.getHeight() / 6), menuLabelsImage.getWidth(), menuLabelsImage.getHeight() / 6, 0, labelX + 32, 117 + i * 21, Graphics.HCENTER | Graphics.TOP);
                                }else if(i>2){
                                    drawRegion(menuLabelsImage, 0, ((i-1)) * (menuLabelsImage.getHeight() / 6), menuLabelsImage.getWidth(), menuLabelsImage.getHeight() / 6, 0, labelX + 32, 117 + i * 21, Graphics.HCENTER | Graphics.TOP);
                                }    
                                
                            }
                            // When vibrationSlide reaches zero, the vibration slide ends and Main.vibrate is
                            // called.
                            if(vibrationTurningOff){
                                if(--vibrationSlide<=0){
                                    vibrationSlide=0;
                                    vibrationOn=false;
                                    vibrationTurningOff=false;
                                    Main.vibrate();
                                }
                            }
                            break;
                        default:
                            break;
                        }            
                    }
                    else{
                        if(i==2){
                            
                            drawRegion(menuLabelsImage, 0, 5 * (menuLabelsImage.getHeight() / 6), menuLabelsImage.getWidth(), menuLabelsImage.getHeight() / 6, 0, labelX + 32, 117 + i * 21, Graphics.HCENTER | Graphics.TOP);
                        }else{
                            if(i<2)
                                drawRegion(menuLabelsImage, 0, i * (menuLabelsImage.getHeight() / 6), menuLabelsImage.getWidth(), menuLabelsImage.getHeight() / 6, 0, labelX + 32, 117 + i * 21, Graphics.HCENTER | Graphics.TOP);
                            else if(i>2){
                                if(i==4)
                                    drawRegion(menuLabelsImage, 0, i * (menuLabelsImage.getHeight() / 6), menuLabelsImage.getWidth(), menuLabelsImage.getHeight() / 6, 0, labelX + 32, 117 + i * 21, Graphics.HCENTER | Graphics.TOP);
                                else
                                    drawRegion(menuLabelsImage, 0, ((i-1)) * (menuLabelsImage.getHeight() / 6), menuLabelsImage.getWidth(), menuLabelsImage.getHeight() / 6, 0, labelX + 32, 117 + i * 21, Graphics.HCENTER | Graphics.TOP);
                            }
                        }
                    }
                    
                }
                // The arrow follows the cursor row. Its offset changes on every second paint,
                // rising to 3, then falling to -1, then rising again.
                if(showCursor){
                    screenGraphics.drawImage(arrowImage, 58 + blinkOffset, 115 + buttonRow * 21, 20);                        
                    if (++blinkTick % 2 == 0) {
                        if (!cursorDir) {
                            if (++blinkOffset > 2) {
                                cursorDir = true;
                            }
                        } else if (--blinkOffset < 0) {
                            cursorDir = false;
                        }
                    }
                    
                    // Resetting blinkTick keeps the counter small, and 0 is even, so the
                    // every-second-paint rhythm continues unchanged.
                    if (blinkTick > 20) {
                        blinkTick = 0;
                    }
                }
              
                // Slides grow by 2 pixels per paint and stop at 18, so they open fully in nine
                // paints.
                if(musicOn){
                    drawLeftSlide(32, 67);
                    if((musicSlide+=2) > 18) {
                        musicSlide = 18;
                    }
                }
                if(vibrationOn){
                    drawRightSlide(32, 67);
                    if((vibrationSlide+=2) > 18) {
                        vibrationSlide = 18;
                    }
                }

                if(promptShown)
                    drawDialogBox(56);
                
                return;
            }
            case 0:
            {
                drawFrame(graphics);
                drawHelpPages(32, 56);
                return;
            }

            case 1:
                drawFrame(graphics);
                drawSaveList(32, 56);
                return;

            case 2: 
                drawFrame(graphics);
                drawSaveList(32, 56);
                return;
 
            case 3: 
            {
                return;
            }
            case 4: 
            {
                return;
            }
            case 5:
                drawFrame(graphics);
                    drawMenuButtons(32, 56);
                    if(promptShown)
                        drawDialogBox(56);
                return;
            }
            return;
        }

        // For levelIndex other than 0, states -1 and 4 draw the button screen; -1 also runs the same
        // 18-pixel slide counters at y 56.
        switch(menuState)
        {

        case -1: 
            drawFrame(graphics);
            drawMenuButtons(32, 56);
            
            if(musicOn){
                drawLeftSlide(32, 56);
                
                if((musicSlide+=2) > 18)
                    musicSlide = 18;
            }
            if(vibrationOn){
                drawRightSlide(32, 56);
                
                if((vibrationSlide+=2) > 18)
                    vibrationSlide = 18;
            }
            
                if(promptShown)
                    drawDialogBox(56);
                return;

        case 0: 
            drawFrame(graphics);
            drawHelpPages(32, 56);
            return;

        case 1: 
            drawFrame(graphics);
            drawSaveList(32, 56);
            return;

        // States 2 and 3 show only the frame drawn at the top of the method.
        case 2: 
            return;

        case 3: 
        {
            return;
        }
     
        case 4:
            drawFrame(graphics);
            
            drawMenuButtons(32, 56);
            if(promptShown)
                drawDialogBox(56);
            return;
        }
    }

    static byte[][][] byteData;

    static int sceneState;

    private static Image optionIconsImage;

    /**
     * Index into players of the member whose equipment slots are checked before a discard.
     */
    private static byte selectedMemberIndex;



    /**
     * Cursor of the detail view, reset to 0 each time that view is entered from the option menu.
     */
    private static byte detailCursor;


    private static boolean equipFlag;

    static Image menuBackground;

    static Image menuHighlight;


    private static Image tabStripImage;

    /**
     * Tick counter for the bounce, kept in 0..21 so the modulus test stays small.
     */
    private static int bounceTick;

    private static boolean bounceReversing;

    /**
     * Unlike the other layout values this is an instance field, so drawTab is not static.
     */
    private byte tabWidth;

    private static int lineHeight;

    private static byte discardMax;

    private static byte buyMax;

    private static String[] dialogLines;

    /**
     * Only mode 0 draws anything in drawDialog.
     */
    private static int dialogMode;

    /** Advances the bouncing offset (0..3 and back) once every {@code interval} ticks. */
    private static void updateBounce(int interval) {
        // A zero interval would make the modulus below divide by zero, so it is treated as one
        // step per tick.
        if (interval == 0) {
            interval = 1;
        }
        if (++bounceTick % interval == 0) {
            // The turn is tested after the step, so the offset climbs to 3 before reversing and
            // falls to -1 before climbing again: steps go 0,1,2,3,2,1,0,-1,0.
            if (!bounceReversing) {
                if (++slideOffset > 2) {
                    bounceReversing = true;
                }
            } else if (--slideOffset < 0) {
                bounceReversing = false;
            }
        }
        // The counter takes values 1..21 and then restarts, so an interval that does not divide 21
        // gives one longer gap at the wrap; with interval 4, steps fall on ticks 4, 8, 12, 16 and
        // 20, and the next one comes five calls later.
        if (bounceTick > 20) {
            bounceTick = 0;
        }
    }

    private static int drawButtonBox(int x, int y) {
        // Fills a fixed-colour rounded box 37 by 25 px and returns its right edge, so a caller can
        // place the next element directly after it.
        screenGraphics.setColor(65535);
        screenGraphics.fillRoundRect(x, y, 37, 25, 4, 4);
        return x + 37;
    }

    /** Draws one of the seven frames of the label strip. */
    private static int drawLabel(int x, int y, int frame) {
        // The strip holds seven frames stacked vertically, each one seventh of its height, so a 70
        // px strip gives frame 2 at source y 20 with height 10; the frame is drawn 2 px below y
        // with a top-left anchor.
        drawRegion(themeNameImage, 0, frame * (themeNameImage.getHeight() / 7), themeNameImage.getWidth(), themeNameImage.getHeight() / 7, 0, x, y + 2, 20);
        return x;
    }

    private int drawTab(int x, int y, int index) {
        int tabX = 0;
        // Only tab bar mode 1 draws; any other mode draws nothing and returns 0.
        switch (tabLayout) {
            case 1:
                if (levelIndex == 0) {
                    // Tabs before the selected one sit at their slot minus 5 px, while tabs after
                    // it are pulled left by the selected tab's width plus one more; with width 20,
                    // x 10 and tab 2 selected, tab 1 lands at 25 and tab 4 at 80+10-60 = 30.
                    if (index < pauseTab) {
                        tabX = index * tabWidth + x - 5;
                    } else if (index > pauseTab) {
                        tabX = index * tabWidth + x - (tabWidth * pauseTab + tabWidth);
                    }
                    // In layout 0 tab index 5 takes the frame one column further along, so strip
                    // column 5 is never used by that layout.
                    int skip = 0;
                    if (index == 5) {
                        skip = 1;
                    }
                    if (pauseTabScroll > 0) {
                        // The source x multiplies before dividing by seven, so the column offset
                        // is exact even when the strip width is not a multiple of seven.
                        drawRegion(tabStripImage, (index + skip + pauseTabScroll) * tabStripImage.getWidth() / 7, 0, tabStripImage.getWidth() / 7, tabStripImage.getHeight(), 0, tabX, y, 20);
                        break;
                    }
                    drawRegion(tabStripImage, (index + skip + pauseTabScroll) * tabStripImage.getWidth() / 7, 0, tabStripImage.getWidth() / 7, tabStripImage.getHeight(), 0, tabX, y, 20);
                    break;
                }
                // Other layouts use the same positions without the column skip.
                if (index < pauseTab) {
                    tabX = index * tabWidth + x - 5;
                } else if (index > pauseTab) {
                    tabX = index * tabWidth + x - (tabWidth * pauseTab + tabWidth);
                }
                if (pauseTabScroll > 0) {
                    drawRegion(tabStripImage, (index + pauseTabScroll) * tabStripImage.getWidth() / 7, 0, tabStripImage.getWidth() / 7, tabStripImage.getHeight(), 0, tabX, y, 20);
                    break;
                }
                drawRegion(tabStripImage, index * tabStripImage.getWidth() / 7, 0, tabStripImage.getWidth() / 7, tabStripImage.getHeight(), 0, tabX, y, 20);
                break;
            default:
                break;
        }
        // The selected tab never gets a position assigned, so it is drawn at 0 and 0 is returned
        // for it.
        return tabX;
    }

    private static void drawOptionList(Graphics graphics, int x, int y, int[] selection, int[] options) {
        // The frame is 40 px wide and sized for rows of lineHeight+2 plus 10 px of padding; five
        // options with lineHeight 12 give a height of 5*14+10 = 80.
        drawFramedPanel(graphics, x, y, 40, options.length * (lineHeight + 2) + 10);
        for (int i = 0; i < options.length; i++) {
            int color;
            // selection maps the shared cursor to the row to highlight, so the highlighted row can
            // differ from the cursor value.
            if (i == selection[optionCursor]) {
                color = 8126447;
            } else {
                color = 16777215;
            }
            // Each option value indexes glyphs directly, and the text is indented past a
            // lineHeight-wide space plus 12 px of padding.
            drawTextBlock(glyphs[options[i]], graphics, x + 5 + lineHeight + 7, y + 5 + i * lineHeight, 50, 2, color);
        }
    }

    /** Input of the option menu opened on an inventory item; the menu depends on the item's kind. */
    private void handleItemMenuInput() {
        // Every branch handles at most one key per call, checked in order: up, down, then confirm.
        switch (itemMenuType) {
            case 0:
                // The cursor wraps, so moving up from 0 goes to the last option and moving down
                // from the last goes to 0.
                if (isJustPressed(65)) {
                    if (confirmShown) {
                        return;
                    }
                    if (--optionCursor < 0) {
                        optionCursor = itemMenuRows0.length - 1;
                        return;
                    }
                    return;
                }
                if (isJustPressed(4098)) {
                    if (confirmShown) {
                        return;
                    }
                    if (++optionCursor > itemMenuRows0.length - 1) {
                        optionCursor = 0;
                        return;
                    }
                    return;
                }
                // The non-short-circuit | evaluates both the key check and the tap check on every
                // call.
                if (isJustPressed(1114624) | hitButton4()) {
                    SoundPlayer.playSelect();
                    switch (optionCursor) {
                        // Option 0 uses the item by category; category 2 only shows a map effect
                        // and leaves result at -1, so that item is never removed.
                        case 0:
                            {
                                HeroSlot slot = getSlotAt(selectedIndex);
                                byte result = -1;
                                if (slot.item.category == 0) {
                                    result = useConsumable(slot);
                                } else if (slot.item.category == 1) {
                                    result = useEquipment(slot);
                                } else if (slot.item.category == 3) {
                                    result = useToolItem(slot);
                                } else if (slot.item.category == 2) {
                                    MapEffect.addMessage(120, 160, 7);
                                }
                                // the item was used up
                                if (result == 1) {
                                    removeItem(slot.item);
                                }
                                choiceCount = 1;
                                // The list is rebuilt after every use so that it matches the
                                // inventory, even if nothing was removed.
                                filterInventory(itemTab);
                                return;
                            }
                        case 1:
                            confirmShown = true;
                            return;
                        case 2:
                            detailCursor = 0;
                            // Option 2 opens the detail view at its first entry.
                            choiceCount = 3;
                            return;
                        case 3:
                            discardDialogShown = true;
                            // The discard dialog always starts at one piece.
                            discardCount = 1;
                            return;
                        case 4:
                            confirmShown = false;
                            choiceCount = 1;
                            break;
                        default:
                            break;
                    }
                    return;
                }
                return;
            case 1:
                if (isJustPressed(65)) {
                    if (confirmShown) {
                        return;
                    }
                    if (--optionCursor < 0) {
                        optionCursor = itemMenuRows1.length - 1;
                        return;
                    }
                    return;
                }
                if (isJustPressed(4098)) {
                    if (confirmShown) {
                        return;
                    }
                    if (++optionCursor > itemMenuRows1.length - 1) {
                        optionCursor = 0;
                        return;
                    }
                    return;
                }
                if (isJustPressed(1114624) | hitButton4()) {
                    SoundPlayer.playSelect();
                    switch (optionCursor) {
                        case 0:
                            confirmShown = true;
                            return;
                        // Option 1 takes the equipment off: it clears equipFlag, removes the
                        // equipment, rebuilds the list and returns to it.
                        case 1:
                            {
                                HeroSlot slot = getSlotAt(selectedIndex);
                                equipFlag = false;
                                removeDevice(slot.item);
                                filterInventory(itemTab);
                                choiceCount = 1;
                                confirmShown = false;
                                choiceCount = 1;
                                return;
                            }
                        case 2:
                            confirmShown = false;
                            choiceCount = 1;
                            break;
                        default:
                            break;
                    }
                    return;
                }
                return;
            case 2:
                if (isJustPressed(65)) {
                    if (confirmShown) {
                        return;
                    }
                    if (--optionCursor < 0) {
                        optionCursor = itemMenuRows2.length - 1;
                        return;
                    }
                    return;
                }
                if (isJustPressed(4098)) {
                    if (confirmShown) {
                        return;
                    }
                    if (++optionCursor > itemMenuRows2.length - 1) {
                        optionCursor = 0;
                        return;
                    }
                    return;
                }
                if (isJustPressed(1114624) | hitButton4()) {
                    SoundPlayer.playSelect();
                    switch (optionCursor) {
                        case 0:
                            // The select sound plays twice for this option, once above and once
                            // here.
                            SoundPlayer.playSelect();
                            confirmShown = true;
                            return;
                        case 1:
                            discardDialogShown = true;
                            discardCount = 1;
                            return;
                        case 2:
                            confirmShown = false;
                            choiceCount = 1;
                            return;
                        default:
                            return;
                    }
                }
                return;
            default:
                return;
        }
    }

    /** Quantity dialogs: 0 discards, 1 buys, 2 sells the selected item. */
    private void handleCountInput(byte mode) {
        switch (mode) {
            case 0:
                // Left and right keys adjust the count; it is clamped at both ends and stays at 1
                // for an empty range.
                if (isJustPressed(260)) {
                    if (--discardCount < 1) {
                        discardCount = 1;
                        return;
                    }
                    break;
                }
                if (isJustPressed(1032)) {
                    if (++discardCount > discardMax) {
                        discardCount = discardMax;
                        return;
                    }
                    break;
                }
                if (isJustPressed(1114624) | hitButton4()) {
                    // A count of 0 is only reachable if discardMax is 0, and then confirm does
                    // nothing.
                    if (discardCount == 0) {
                        return;
                    }
                    HeroSlot slot = getSlotAt(selectedIndex);
                    Hero2 item = slot.item;
                    Hero member = players[selectedMemberIndex];
                    boolean equipped = false;
                    // Only the selected member's slots are compared, by reference to the same Hero2
                    // object.
                    for (int i = 0; i < member.items.length; i++) {
                        if (member.items[i] == item) {
                            equipped = true;
                            break;
                        }
                    }
                    // equipped items cannot be discarded
                    if (equipped) {
                        // The dialog stays open so the player can back out or choose again.
                        MapEffect.addMessage(120, 160, 16);
                        return;
                    }
                    // When more pieces remain than are discarded, only the count drops: a stack of
                    // 5 with 3 discarded keeps 2, while discarding all 5 removes the item from the
                    // inventory.
                    if (slot.count > discardCount) {
                        for (int i = 0; i < discardCount; i++) {
                            slot.count--;
                        }
                        discardDialogShown = false;
                        choiceCount = 1;
                        break;
                    }
                    if (slot.count <= discardCount) {
                        removeItem(slot.item);
                        filterInventory(itemTab);
                        discardDialogShown = false;
                        choiceCount = 1;
                    }
                    return;
                }
                // Backing out closes the dialog without changing choiceCount, so the option
                // menu stays open.
                if (isJustPressed(131072) | hitButton5()) {
                    discardCount = 1;
                    discardDialogShown = false;
                    return;
                }
                break;
            case 1:
                if (isJustPressed(260)) {
                    if (--buyCount < 1) {
                        buyCount = 1;
                        return;
                    }
                    break;
                }
                if (isJustPressed(1032)) {
                    if (++buyCount > buyMax) {
                        buyCount = buyMax;
                        return;
                    }
                    break;
                }
                // Buying takes two confirm presses: the first performs the purchase and shows the
                // result, and the second dismisses it.
                if (isJustPressed(1114624) | hitButton4()) {
                    if (buyCount == 0) {
                        return;
                    }
                    if (!buyResultShown) {
                        Hero leader = players[0];
                        // buyPrice is the total for the chosen count, so the leader's gold is
                        // compared with the whole purchase at once.
                        if (leader.getGold() < buyPrice) {
                            buyResultShown = true;
                            notEnoughGold = true;
                            return;
                        }
                        // Capacity is checked before and after the stack check; if hasEnoughItems
                        // already reports true, nothing is bought and only a map effect is shown.
                        if (hasEnoughItems(itemTab)) {
                            MapEffect.addMessage(120, 160, 17);
                            return;
                        }
                        Hero2 item = getItemAt(selectedIndex);
                        short typeId = item.typeId;
                        byte category = item.category;
                        // a stack may hold at most 999 pieces
                        for (short i = 0; i < slots.size(); i++) {
                            HeroSlot slot = (HeroSlot) slots.elementAt(i);
                            // Any existing stack of the same type in these categories must stay at
                            // 999 or below; with 995 owned, buying 5 gives 1000 and is refused.
                            if (slot.item.typeId == typeId && (category == 0 || category == 1 || category == 2 || category == 3 || category == 5 || category == 10)) {
                                if (slot.count + buyCount > 999) {
                                    MapEffect.addMessage(120, 160, 6);
                                    return;
                                }
                            }
                        }
                        if (hasEnoughItems(itemTab)) {
                            MapEffect.addMessage(120, 160, 17);
                            return;
                        }
                        // The result flag is set before the pieces are added, so even a purchase
                        // cut short below ends on the result screen.
                        buyResultShown = true;
                        notEnoughGold = false;
                        // Pieces are added one by one so capacity can be rechecked after each.
                        for (int i = 0; i < buyCount; i++) {
                            addItemAndNotify(item);
                            if (hasEnoughItems(itemTab)) {
                                MapEffect.addMessage(120, 160, 17);
                                // A purchase cut short charges the per-piece price, by integer
                                // division, times the i + 1 pieces added; price 100 for 5 pieces
                                // stopping at i = 2 takes 60 gold.
                                leader.addGold(-(buyPrice / buyCount * (i + 1)));
                                return;
                            }
                        }
                        leader.addGold(-buyPrice);
                        return;
                    }
                    // The second press always closes both the result and the quantity dialog,
                    // whether or not the gold check failed.
                    if (notEnoughGold) {
                        notEnoughGold = false;
                        quantityDialogShown = false;
                    }
                    buyResultShown = false;
                    quantityDialogShown = false;
                    return;
                }
                if (isJustPressed(131072) | hitButton5()) {
                    // Back also dismisses a result screen; without one it resets the count and
                    // closes the dialog.
                    if (buyResultShown) {
                        if (notEnoughGold) {
                            notEnoughGold = false;
                            quantityDialogShown = false;
                        }
                        buyResultShown = false;
                        quantityDialogShown = false;
                        return;
                    }
                    buyCount = 1;
                    quantityDialogShown = false;
                    return;
                }
                break;
            case 2:
                if (isJustPressed(260)) {
                    if (--sellCount < 1) {
                        sellCount = 1;
                        return;
                    }
                    break;
                }
                if (isJustPressed(1032)) {
                    // Using >= means reaching sellMax clamps and returns at once, with the same
                    // result as the discard and buy checks.
                    if (++sellCount >= sellMax) {
                        sellCount = sellMax;
                        return;
                    }
                    break;
                }
                if (isJustPressed(1114624) | hitButton4()) {
                    if (sellCount == 0) {
                        return;
                    }
                    // Like buying, the first confirm sells and the second dismisses the result
                    // screen.
                    if (!sellResultShown) {
                        Hero leader = players[0];
                        HeroSlot slot = getSlotAt(selectedIndex);
                        if (slot.count < sellCount) {
                            sellResultShown = true;
                            notEnoughStock = true;
                            return;
                        }
                        // For the equipment category the item is taken off and the dialog closes
                        // straight back to the list, whatever count was chosen.
                        if (itemTab == 1) {
                            equipFlag = false;
                            removeDevice(slot.item);
                            filterInventory(itemTab);
                            sellResultShown = false;
                            quantityDialogShown = false;
                            choiceCount = 1;
                        } else if (slot.count > sellCount) {
                            for (int i = 0; i < sellCount; i++) {
                                slot.count--;
                            }
                            sellResultShown = true;
                            notEnoughStock = false;
                        } else {
                            removeItem(slot.item);
                            filterInventory(itemTab);
                            sellResultShown = false;
                            quantityDialogShown = false;
                            choiceCount = 1;
                        }
                        // sellPrice is credited once, after any successful branch, so it must
                        // already cover the chosen count.
                        leader.addGold(sellPrice);
                        return;
                    }
                    if (notEnoughStock) {
                        notEnoughStock = false;
                        quantityDialogShown = false;
                    }
                    sellResultShown = false;
                    quantityDialogShown = false;
                    return;
                }
                if (isJustPressed(131072) | hitButton5()) {
                    if (sellResultShown) {
                        if (notEnoughStock) {
                            notEnoughStock = false;
                            quantityDialogShown = false;
                        }
                        sellResultShown = false;
                        quantityDialogShown = false;
                        return;
                    }
                    // Backing out without a result resets the count to 1 before closing.
                    sellCount = 1;
                    quantityDialogShown = false;
                }
                break;
            default:
                break;
        }
    }

    /** Draws the three choice icons, the selected one last so it lies on top. */
    private static void drawChoiceIcons(int x, int y, int selected) {
        // Unselected icons are drawn first so the selected one, drawn last, covers any overlap;
        // icons sit 22 px apart from x 92 at a fixed y of 99, so selection 1 lands at x 114.
        for (int i = 0; i < 3; i++) {
            if (i != selected) {
                drawRegion(optionIconsImage, 0, i * (optionIconsImage.getHeight() / 3), optionIconsImage.getWidth(), optionIconsImage.getHeight() / 3, 0, 92 + i * 22, 99, 20);
            }
        }
        drawRegion(optionIconsImage, 0, selected * (optionIconsImage.getHeight() / 3), optionIconsImage.getWidth(), optionIconsImage.getHeight() / 3, 0, 92 + selected * 22, 99, 20);
    }

    private void drawDialog() {
        switch (dialogMode) {
            case 0:
                // Lines are centred at x 120 and spaced 30 px down from y 76; the first line gets
                // its own colour and the rest share another.
                for (int i = 0; i < dialogLines.length; i++) {
                    if (i == 0) {
                        screenGraphics.setColor(16711680);
                    } else {
                        screenGraphics.setColor(0);
                    }
                    screenGraphics.drawString(dialogLines[i], 120, 76 + i * 30, 17);
                }
                screenGraphics.setColor(16777215);
                // Two fixed labels sit just above y 264, offset by the font height: one starts at
                // x 37, and the other is right-aligned to end 5 px before x 208 using
                // Hero.visibleTextWidth.
                screenGraphics.drawString("\u786e\u5b9a", 37, 264 - font.getHeight() - 2, 20);
                screenGraphics.drawString("\u8fd4\u56de", 208 - Hero.visibleTextWidth("\u8fd4\u56de") - 5, 264 - font.getHeight() - 2, 20);
                break;
            default:
                break;
        }
    }


    /**
     * Pixels left bare at each end of a gauge, so the inner band is w - 2 * barInset wide.
     */
    private static byte barInset;

    private static byte barHeight;

    /**
     * With active false it draws a still view only: no backdrop, no arrows, no markers and no
     * input handling.
     */
    private void drawCharacterPanel(Graphics graphics, boolean active) {
        Hero hero = players[memberIndex];
        if (active) {
            drawFrame(graphics);
        }
        drawTabStrip(graphics);
        drawTab(graphics, (byte) 3, 39, 140, 94);
        // heroNameImage holds three equal strips stacked vertically; hero 0 uses the middle one, hero
        // 1 the top and hero 2 the bottom, since / binds before <<. With height 60 these start at
        // y 20, 0 and 40.
        if (memberIndex == 0) {
            drawRegion(heroNameImage, 0, heroNameImage.getHeight() / 3, heroNameImage.getWidth(), heroNameImage.getHeight() / 3, 0, 39, 142, 20);
        } else if (memberIndex == 1) {
            drawRegion(heroNameImage, 0, 0, heroNameImage.getWidth(), heroNameImage.getHeight() / 3, 0, 39, 142, 20);
        } else if (memberIndex == 2) {
            drawRegion(heroNameImage, 0, heroNameImage.getHeight() / 3 << 1, heroNameImage.getWidth(), heroNameImage.getHeight() / 3, 0, 39, 142, 20);
        }
        // Anchor 20 is TOP | LEFT.
        graphics.drawImage(lvImage, 111, 145, 20);
        // The level is drawn one pixel to the right of the Lv image.
        drawNumber(iconImages[0], hero.level, 111 + lvImage.getWidth() + 1, 145, 0, 0, graphics);
        drawPart(graphics, memberIndex, 88, 151);

        // 画左右切换箭头
        if (active && (Achievements.allyTwoJoined || Achievements.allyOneJoined)) {
            // Hero 0 gets only a right arrow, hero 2 only a left one, and hero 1 gets both only
            // when both other heroes have joined; otherwise it gets just the left one.
            if (memberIndex == 0 && (Achievements.allyTwoJoined || Achievements.allyOneJoined)) {
                drawArrow(110 + (slideOffset << 1), 122, (byte) 3);
                updateBounce(1);
            } else if (memberIndex == 1 && Achievements.allyTwoJoined && Achievements.allyOneJoined) {
                drawArrow(115 + (slideOffset << 1), 122, (byte) 3);
                drawArrow(45 - (slideOffset << 1), 122, (byte) 2);
                updateBounce(1);
            } else if (memberIndex == 1 && (Achievements.allyTwoJoined || Achievements.allyOneJoined)) {
                drawArrow(45 - (slideOffset << 1), 122, (byte) 2);
                updateBounce(1);
            } else if (memberIndex == 2) {
                drawArrow(45 - (slideOffset << 1), 122, (byte) 2);
                updateBounce(1);
            }
        }

        drawTab(graphics, (byte) 0, 135, 96, 66);
        drawRegion(menuStrImage, 0, fontLabelRects[0][1], fontLabelRects[0][2], 11, 0, 138, 97, 20);

        int value;
        // Zero points draws nothing; values of 100 or more use iconImages[2] one pixel lower.
        if ((value = hero.points) != 0) {
            if (value < 100) {
                drawNumber(iconImages[1], value, 138 + fontLabelRects[0][2] + 19, 97, 0, 1, graphics);
            } else {
                drawNumber(iconImages[2], value, 138 + fontLabelRects[0][2] + 19, 98, -1, 1, graphics);
            }
        }

        // Rows are 16 pixels apart and hold physical power, speed and defense; the row under the
        // cursor uses frame state 2 only while active.
        for (byte row = 0; row < 3; row++) {
            int frameState = 1;
            if (statRow == row && active) {
                frameState = 2;
            }
            drawTab(graphics, (byte) frameState, 135, 112 + (row << 4), 66);
            drawRegion(menuStrImage, 0, fontLabelRects[1][1] + row * 11, fontLabelRects[1][2], 11, 0, 138, 113 + (row << 4), 20);

            if (row == 0) {
                value = hero.getTotalB();
            } else if (row == 1) {
                value = hero.getTotalC();
            } else if (row == 2) {
                value = hero.getTotalD();
            }
            if (value < 100) {
                drawNumber(iconImages[1], value, 198, 113 + (row << 4), 0, 1, graphics);
            } else {
                drawNumber(iconImages[2], value, 198, 113 + (row << 4) + 2, -1, 1, graphics);
            }
        }

        drawPanel(screenGraphics, 39, 161, 161, 80, 1);
        drawCorner(179, 227, 1);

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
            drawRegion(menuStrImage, 0, fontLabelRects[2][1] + row * 11, fontLabelRects[2][2], 11, 0, offsetX + 46, 166 + (row << 4) + offsetY, 20);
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

            int barY = 169 + (row << 4) + offsetY;
            int barX = offsetX + 72;
            // Empty gauge: frame image, a black band, and a colored band one pixel in. The right
            // cap comes from the image's first barInset columns drawn with transform argument 2.
            graphics.drawImage(hpBarBackImages[0], barX, barY, 20);
            graphics.setColor(0);
            graphics.fillRect(barX + barInset, barY, barWidth - (barInset << 1), barHeight);
            graphics.setColor(2693912);
            graphics.fillRect(barX + barInset, barY + 1, barWidth - (barInset << 1), barHeight - 2);
            drawRegion(hpBarBackImages[0], 0, 0, barInset, barHeight, 2, barX + barWidth, barY, 24);
            // 按数值比例裁剪，只画出填充部分
            graphics.setClip(barX, barY, barWidth * 1000000 / maxValue * value / 1000000, barHeight);
            byte fillKind = row;
            // Experience uses the same fill image and colors as HP; only kind 2 (MP) gets its own
            // color set.
            if (fillKind == 0) { fillKind = 1; }
            graphics.drawImage(hpBarBackImages[fillKind], barX, barY, 20);
            graphics.setColor(0);
            graphics.fillRect(barX + barInset, barY, barWidth - (barInset << 1), barHeight);
            if (fillKind == 2) {
                graphics.setColor(13424894);
                graphics.fillRect(barX + barInset, barY + 1, barWidth - (barInset << 1), barHeight - 2);
                graphics.setColor(607456);
                graphics.fillRect(barX + barInset, barY + 2, barWidth - (barInset << 1), 2);
                graphics.setColor(3702783);
                graphics.fillRect(barX + barInset, barY + 4, barWidth - (barInset << 1), 3);
                graphics.setColor(613886);
                graphics.fillRect(barX + barInset, barY + 4, barWidth - (barInset << 1), 2);
            } else {
                graphics.setColor(16694974);
                graphics.fillRect(barX + barInset, barY + 1, barWidth - (barInset << 1), barHeight - 2);
                graphics.setColor(14680840);
                graphics.fillRect(barX + barInset, barY + 2, barWidth - (barInset << 1), 2);
                graphics.setColor(16729658);
                graphics.fillRect(barX + barInset, barY + 4, barWidth - (barInset << 1), 3);
                graphics.setColor(16587798);
                graphics.fillRect(barX + barInset, barY + 4, barWidth - (barInset << 1), 2);
            }
            drawRegion(hpBarBackImages[fillKind], 0, 0, barInset, barHeight, 2, barX + barWidth, barY, 24);
            // The clip is reset before the number is drawn, so the text is not cut to the fill
            // width.
            resetClip();
            drawFraction(iconImages[0], value, maxValue, offsetX + 74, 166 + (row << 4) + offsetY, 0, 0, graphics, 0);
        }

        // Grid of 3 rows by 2 columns, 64 pixels apart across and 13 down, with index = row * 2 +
        // col. slotIcons gives the fontLabelRects row of each label, but row 0 takes its labels from
        // fontLabelRects[3], so the first two entries are never read.
        int[] slotIcons = {3, 3, 9, 11, 10, 12};
        int[] slotValues = {hero.rangedAttack, hero.attack, hero.dodgeChance, hero.armor, hero.critChance, hero.rangedCritChance};
        for (byte row = 0; row < 3; row++) {
            for (byte col = 0; col < 2; col++) {
                int index = (row << 1) + col;
                drawTab(graphics, (byte) 4, 62 + (col << 6), 199 + row * 13, 51);
                if (active) {
                    int rowY = 199 + row * 13, colX = 62 + (col << 6) + 53;
                    // Markers show which grid slots go with the selected stat row: row 0 marks
                    // slots 0, 1 and 4, row 1 marks 2 and 3, and row 2 marks all but 2.
                    switch (statRow) {
                        case 0:
                            if (index == 0 || index == 1 || index == 4) { drawBouncingArrow(colX, rowY); }
                            break;
                        case 1:
                            if (index == 2 || index == 3) { drawBouncingArrow(colX, rowY); }
                            break;
                        case 2:
                            if (index == 0 || index == 1 || index == 3 || index == 4 || index == 5) { drawBouncingArrow(colX, rowY); }
                            break;
                    }
                }
                if (row == 0) {
                    drawRegion(menuStrImage, 0, fontLabelRects[3][1] + col * 11, fontLabelRects[3][2], 11, 0, 62 + (col << 6) + 3, 199 + row * 13 + 9, 36);
                } else {
                    drawRegion(menuStrImage, fontLabelRects[slotIcons[index]][0], fontLabelRects[slotIcons[index]][1], fontLabelRects[slotIcons[index]][2], 11, 0, 62 + (col << 6) + 3, 199 + row * 13 + 9, 36);
                }
                // Values up to 99 use iconImages[1] and larger ones iconImages[2].
                if (slotValues[index] <= 99) {
                    drawNumber(iconImages[1], slotValues[index], 62 + (col << 6) + 51, 199 + row * 13 - 2, 0, 1, graphics);
                } else if (slotValues[index] >= 100) {
                    drawNumber(iconImages[2], slotValues[index], 62 + (col << 6) + 51, 199 + row * 13 - 2, 0, 1, graphics);
                }
            }
        }

        drawLabelBox(graphics, 2, 1, 32, 56);
        // The hint appears only when flag 1 is set, levelIndex is 1 and subLevelIndex is 0.
        if (isFlagSet(1) && levelIndex == 1 && subLevelIndex == 0) {
            drawTutorialHint(screenGraphics);
            updateTutorial();
        }
        // Each branch handles at most one action per frame, in this order: up, down, confirm,
        // left, right, back.
        if (active) {
            if (isJustPressed(65)) {
                if (--statRow < 0) { statRow = 0; return; }
            } else if (isJustPressed(4098)) {
                if (++statRow > 2) { statRow = 2; return; }
            } else if (isJustPressed(1114624) | hitButton4()) {
                // Confirm calls the boost that matches the cursor row; with the cursor at 0 that
                // is boostStatB.
                if (statRow == 0) { hero.boostStatB(); return; }
                if (statRow == 1) { hero.boostStatC(); return; }
                if (statRow == 2) { hero.boostStatD(); return; }
            } else if (isJustPressed(260) | isRectTapped(0, statusArrows)) {
                // Left with both heroes joined steps down and stops at 0. With only one joined, it
                // always jumps to 0, skipping the absent slot.
                if (Achievements.allyTwoJoined && Achievements.allyOneJoined) {
                    if (--memberIndex < 0) { memberIndex = 0; return; }
                } else if (Achievements.allyTwoJoined && !Achievements.allyOneJoined) {
                    if (memberIndex == 2) { memberIndex = 0; return; }
                    memberIndex = 0; return;
                } else if (Achievements.allyOneJoined && !Achievements.allyTwoJoined) {
                    if (memberIndex == 1) { memberIndex = 0; return; }
                    memberIndex = 0; return;
                }
            } else if (isJustPressed(1032) | isRectTapped(tabHitIndex, statusArrows)) {
                // Right with both heroes joined steps up, clamped to players.length - 1. With only
                // the third hero it goes to 2, and with only the second to 1.
                if (Achievements.allyTwoJoined && Achievements.allyOneJoined) {
                    if (++memberIndex > players.length - 1) { memberIndex = (byte) (players.length - 1); return; }
                } else if (Achievements.allyTwoJoined && !Achievements.allyOneJoined) {
                    if (memberIndex == 0) { memberIndex = 2; return; }
                    memberIndex = 2; return;
                } else if (Achievements.allyOneJoined && !Achievements.allyTwoJoined) {
                    if (memberIndex == 0) { memberIndex = 1; return; }
                    memberIndex = 1; return;
                }
            } else if (isJustPressed(131072) | hitButton5()) {
                // Back opens screen 25 when backAction is 0, or hides the cursor and opens screen
                // 9 when it is 1; other values do nothing.
                switch (backAction) {
                    case 0: changeState(25); return;
                    case 1: showCursor = false; changeState(9); break;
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
     * index must be a valid animArray1 slot; the caller passes memberIndex.
     */
    private static void drawPart(Graphics graphics, int index, int x, int y) {
        animArray1[index].draw(graphics, x, y);
    }

    static int getSelectedIndex() {
        return selectedIndex;
    }

    static byte[][][] byteTables;

    static int scrollY;

    static short counter;

    static byte type;

    static Image backImage;

    private void handleMainMenuKeys()
    {
        // Main menu layers: -1 is four buttons, 0 is the paged view and 1 is the load list.
        switch (menuState)
        {
        case -1:
            // This mask steps the highlight back and the mask in the next branch steps it forward;
            // both are blocked while promptShown or while a toggle animation is still moving.
            if (isJustPressed(65))
            {
                if (!promptShown && menuState == -1)
                {
                    // Ignore cursor movement while a toggle animation is still running
                    if (musicOn && !musicTurningOff && musicSlide < 18)
                    {
                        break;
                    }
                    if (musicTurningOff && musicSlide > 0)
                    {
                        break;
                    }
                    if (vibrationOn && !vibrationTurningOff && vibrationSlide < 18)
                    {
                        break;
                    }
                    if (vibrationTurningOff && vibrationSlide > 0)
                    {
                        break;
                    }
                    // Wraps backward: from 0 the decrement gives -1, which is replaced by 3, the
                    // last of four buttons.
                    if (--buttonRow < 0)
                    {
                        buttonRow = 3;
                        break;
                    }
                    break;
                }
                break;
            }
            if (isJustPressed(4098))
            {
                if (!promptShown && menuState == -1)
                {
                    if (musicOn && !musicTurningOff && musicSlide < 18)
                    {
                        break;
                    }
                    if (musicTurningOff && musicSlide > 0)
                    {
                        break;
                    }
                    if (vibrationOn && !vibrationTurningOff && vibrationSlide < 18)
                    {
                        break;
                    }
                    if (vibrationTurningOff && vibrationSlide > 0)
                    {
                        break;
                    }
                    // Wraps forward: 3 becomes 4, which is replaced by 0.
                    if (++buttonRow > 3)
                    {
                        buttonRow = 0;
                        break;
                    }
                    break;
                }
                break;
            }
            // The non-short-circuit | runs both the key test and hitButton4 on every call, so
            // either a key or a touch selects.
            if (isJustPressed(1114624) | hitButton4())
            {
                // Acts on the highlighted button; button 0 opens the paged view and button 1 opens
                // the load list at its first row.
                switch (buttonRow)
                {
                case 0:
                    menuState = 0;
                    break;

                case 1:
                    saveListScroll = 0;
                    cursorIndex = saveListScroll;
                    menuState = 1;
                    break;

                case 2:
                    // The first press turns the toggle on and calls updateMusic. A press while it
                    // is on sets musicTurningOff, and drawMenuButtons later counts musicSlide down,
                    // clears both flags and calls updateMusic again.
                    if (!musicOn)
                    {
                        musicOn = true;
                        updateMusic();
                    } else
                    {
                        musicTurningOff = true;
                        menuState = -1;
                    }
                    break;

                case 3:
                    menuState = -1;
                    // Two-press action: the first press only sets promptShown. The second picks a
                    // destination by levelIndex, then by Achievements.progress, and clears
                    // promptShown.
                    // drawDialogBox chooses its text by the same two tests.
                    if (!promptShown)
                    {
                        promptShown = true;
                    } else
                    if (levelIndex == 0)
                    {
                        promptShown = false;
                        changeState(5);
                    } else
                    if (Achievements.progress == 0)
                    {
                        promptShown = false;
                        changeState(19);
                    } else
                    {
                        promptShown = false;
                        loadFromSlot(0);
                    }
                    break;
                }
                break;
            }
            // Back first cancels a pending two-press action; otherwise it leaves according to
            // backAction, and any other backAction value only resets menuState.
            if (isJustPressed(131072) | hitButton5())
            {
                if (promptShown)
                {
                    promptShown = false;
                    menuState = -1;
                    break;
                }
                menuState = -1;
                switch (backAction)
                {
                case 0:
                    changeState(25);
                    break;

                case 1:
                    showCursor = false;
                    changeState(9);
                    break;
                }
            }
            break;

        case 0:
            // Paged view: back returns to the buttons, and the two masks move pageIndex down or up.
            if (isJustPressed(131072) | hitButton5())
            {
                menuState = -1;
            } else
            if (isJustPressed(260))
            {
                if (--pageIndex < 0)
                {
                    pageIndex = 0;
                }
            } else
            if (isJustPressed(1032) && ++pageIndex >= pageCount - 1)
            {
                pageIndex = (byte)(pageCount - 1);
            }
            break;

        case 1:
            // The touch rectangle at 189,103 acts as the up key and the one at 189,211 as the down
            // key; the slot lists below reuse both.
            if (isJustPressed(65) | hitTest(touchX, touchY, 189, 103, 14, 11))
            {
                // Stepping up from the scrolled state returns to row 2 and unscrolls in one move.
                if (saveListScroll == 1)
                {
                    cursorIndex--;
                    saveListScroll = 0;
                } else
                if (--cursorIndex < 0)
                {
                    cursorIndex = 0;
                }
            } else
            if (isJustPressed(4098) | hitTest(touchX, touchY, 189, 211, 14, 11))
            {
                // When already scrolled, a further step down changes nothing; from row 2 a step
                // down gives (3,1), moving the cursor and scrolling together.
                if (saveListScroll == 1)
                {
                    saveListScroll = 1;
                } else
                if (++cursorIndex > 2)
                {
                    cursorIndex = 3;
                    if (++saveListScroll == 1)
                    {
                        saveListScroll = 1;
                    }
                }
            } else
            if (isJustPressed(1114624) | hitButton4())
            {
                // A used slot loads at once and returns to the buttons with the cursor reset. An
                // empty slot toggles confirmOpen, so drawSaveList shows a message over the list.
                if (isSlotUsed(cursorIndex))
                {
                    loadFromSlot(cursorIndex);
                    menuState = -1;
                    confirmOpen = false;
                    cursorIndex = 0;
                    saveListScroll = cursorIndex;
                } else
                if (!confirmOpen)
                {
                    confirmOpen = true;
                } else
                {
                    confirmOpen = false;
                }
            } else
            if (isJustPressed(131072) | hitButton5())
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
            if (isJustPressed(65))
            {
                if (promptShown || menuState != -1)
                {
                    break;
                }
                // Ignore cursor movement while a toggle animation is still running
                if (musicOn && !musicTurningOff && musicSlide < 18)
                {
                    break;
                }
                if (musicTurningOff && musicSlide > 0)
                {
                    break;
                }
                if (vibrationOn && !vibrationTurningOff && vibrationSlide < 18)
                {
                    break;
                }
                if (vibrationTurningOff && vibrationSlide > 0)
                {
                    break;
                }
                // Wraps 0 back to 4, the last of five buttons.
                if (--buttonRow < 0)
                {
                    buttonRow = 4;
                }
            } else
            if (isJustPressed(4098))
            {
                if (promptShown || menuState != -1)
                {
                    break;
                }
                if (musicOn && !musicTurningOff && musicSlide < 18)
                {
                    break;
                }
                if (musicTurningOff && musicSlide > 0)
                {
                    break;
                }
                if (vibrationOn && !vibrationTurningOff && vibrationSlide < 18)
                {
                    break;
                }
                if (vibrationTurningOff && vibrationSlide > 0)
                {
                    break;
                }
                if (++buttonRow > 4)
                {
                    buttonRow = 0;
                }
            }
            // No else links this test to the direction branches above, so a direction and a select
            // held together are both handled in the same call.
            if (isJustPressed(1114624) | hitButton4())
            {
                switch (buttonRow)
                {
                case 0:
                    menuState = 0;
                    break;

                case 1:
                    saveListScroll = 0;
                    cursorIndex = saveListScroll;
                    menuState = 1;
                    break;

                case 2:
                    saveListScroll = 0;
                    cursorIndex = saveListScroll;
                    menuState = 2;
                    break;

                case 3:
                    if (!musicOn)
                    {
                        musicOn = true;
                        updateMusic();
                    } else
                    {
                        musicTurningOff = true;
                        menuState = -1;
                    }
                    break;

                case 4:
                    // Like the main menu's last button, except that with levelIndex 0 the second
                    // press calls clearAllImages before switching to screen 19.
                    menuState = -1;
                    if (!promptShown)
                    {
                        promptShown = true;
                    } else
                    if (levelIndex == 0)
                    {
                        promptShown = false;
                        clearAllImages();
                        changeState(19);
                    } else
                    if (Achievements.progress == 0)
                    {
                        promptShown = false;
                        changeState(19);
                    } else
                    {
                        promptShown = false;
                        loadFromSlot(0);
                    }
                    break;
                }
                break;
            }
            if (isJustPressed(131072) | hitButton5())
            {
                if (promptShown)
                {
                    promptShown = false;
                    menuState = -1;
                } else
                {
                    menuState = -1;
                    switch (backAction)
                    {
                    case 0:
                        changeState(25);
                        break;

                    case 1:
                        showCursor = false;
                        changeState(9);
                        break;
                    }
                }
            }
            break;

        case 0:
            if (isJustPressed(131072) | hitButton5())
            {
                menuState = -1;
            } else
            if (isJustPressed(260))
            {
                if (--pageIndex < 0)
                {
                    pageIndex = 0;
                }
            } else
            if (isJustPressed(1032) && ++pageIndex >= pageCount - 1)
            {
                pageIndex = (byte)(pageCount - 1);
            }
            break;

        case 1:
            if (isJustPressed(65) | hitTest(touchX, touchY, 189, 103, 14, 11))
            {
                if (saveListScroll == 1)
                {
                    cursorIndex--;
                    saveListScroll = 0;
                } else
                if (--cursorIndex < 0)
                {
                    cursorIndex = 0;
                }
            } else
            if (isJustPressed(4098) | hitTest(touchX, touchY, 189, 211, 14, 11))
            {
                if (saveListScroll == 1)
                {
                    saveListScroll = 1;
                } else
                if (++cursorIndex > 2)
                {
                    cursorIndex = 3;
                    if (++saveListScroll == 1)
                    {
                        saveListScroll = 1;
                    }
                }
            } else
            if (isJustPressed(1114624) | hitButton4())
            {
                // Unlike the main menu, loading here leaves cursorIndex and saveListScroll as they were.
                if (isSlotUsed(cursorIndex))
                {
                    loadFromSlot(cursorIndex);
                    menuState = -1;
                    confirmOpen = false;
                } else
                if (!confirmOpen)
                {
                    confirmOpen = true;
                } else
                {
                    confirmOpen = false;
                }
            } else
            if (isJustPressed(131072) | hitButton5())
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

        case 2:
            // Save list: up and down navigation matches the load list.
            if (isJustPressed(65) | hitTest(touchX, touchY, 189, 103, 14, 11))
            {
                if (saveListScroll == 1)
                {
                    cursorIndex--;
                    saveListScroll = 0;
                } else
                if (--cursorIndex < 0)
                {
                    cursorIndex = 0;
                }
            } else
            if (isJustPressed(4098) | hitTest(touchX, touchY, 189, 211, 14, 11))
            {
                if (saveListScroll == 1)
                {
                    saveListScroll = 1;
                } else
                if (++cursorIndex > 2)
                {
                    cursorIndex = 3;
                    if (++saveListScroll == 1)
                    {
                        saveListScroll = 1;
                    }
                }
            } else
            if (isJustPressed(1114624) | hitButton4())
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
            if (isJustPressed(131072) | hitButton5())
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
     * back to rising. bounceCounter counts up to 20 and wraps to 0.
     */
    private static void updateBounce()
    {
        bounceCounter++;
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
        if (bounceCounter > 20)
        {
            bounceCounter = 0;
        }
    }

    private void drawSaveList(int posX, int posY)
    {
        drawTabStrip(screenGraphics);
        drawLabelBox(screenGraphics, 2, 1, 32, 61);
        int nextY = 95;
        // On the scrolled page the window starts hasMultipleSaves() rows in; unscrolled it stops
        // that many rows before the end, so both pages draw the same number of rows.
        if (saveListScroll == 1)
        {
            for (int index = hasMultipleSaves(); index < saveLevels.length; index++)
            {
                // The selected argument equals cursorIndex on both pages; for the scrolled state
                // (3,1) it is 3 + 1 - 1 = 3.
                nextY = drawSaveRow(screenGraphics, 41, nextY, index, cursorIndex + saveListScroll - 1, 157);
                nextY += 2;
            }

            // This second pass repeats drawSaveRow's advance (50 for a full slot, 30 for an empty
            // one, plus the 2-pixel gap), so each card marker lands on its row.
            int rowY = 95;
            for (int item = hasMultipleSaves(); item < saveLevels.length; item++)
            {
                if (cursorIndex == item)
                {
                    // Anchor 33 is BOTTOM|HCENTER, so this card sits above the row and rises by
                    // bounceOffset. The second card is drawn at the row's bottom edge (45 or 20
                    // down) and sinks by the same amount, so the pair opens and closes.
                    screenGraphics.drawImage(saveArrowImage, 109, rowY - bounceOffset, 33);
                    int markerY = 20;
                    if (saveLevels[item] != -1)
                    {
                        markerY = 45;
                    }
                    drawRegion(saveArrowImage, 0, 0, saveArrowImage.getWidth(), saveArrowImage.getHeight(), 3, 109, rowY + markerY + bounceOffset, 17);
                }
                if (saveLevels[item] != -1)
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
            for (int index = 0; index < saveLevels.length - hasMultipleSaves(); index++)
            {
                nextY = drawSaveRow(screenGraphics, 41, nextY, index, cursorIndex + saveListScroll, 157);
                nextY += 2;
            }

            int rowY = 95;
            for (int item = 0; item < saveLevels.length - hasMultipleSaves(); item++)
            {
                if (cursorIndex == item)
                {
                    screenGraphics.drawImage(saveArrowImage, 109, rowY - bounceOffset, 33);
                    int markerY = 20;
                    if (saveLevels[item] != -1)
                    {
                        markerY = 45;
                    }
                    drawRegion(saveArrowImage, 0, 0, saveArrowImage.getWidth(), saveArrowImage.getHeight(), 3, 109, rowY + markerY + bounceOffset, 17);
                }
                if (saveLevels[item] != -1)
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
        // The message over the list depends on levelIndex: glyphs[47] when it is 0, glyphs[46]
        // otherwise.
        if (levelIndex == 0)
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
    private static int drawSaveRow(Graphics graphics, int x, int y, int slot, int selected, int width)
    {
        // Set to 50 for a full slot or 30 for an empty one; the returned y becomes the next row's
        // top.
        int consumed = 0;
        int textColor = 0x8a8a8a;
        // A full slot is a 45-pixel rounded box holding labels, a time, four number fields and the
        // saveLevels magnitude.
        if (saveLevels[slot] != -1)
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
            // saveScores is divided by 12 first, e.g. 720 is passed as 60.
            Entry.drawTime(graphics, x + 75 + 15, y + 3 + 2, saveScores[slot] / 12, iconImages[2], colonImage);
            // Slot 0 shows the glyphs[38] text in red in place of the four number fields.
            if (slot == 0)
            {
                drawTextBlock(glyphs[38], graphics, (x + 14) - 13, y + 18, width, 0, 0xff0000);
            } else
            {
                int textY = y + 18 + 2 + 5;
                int textX = (x + 10) - 9;
                String monthText;
                // Each field is zero-padded to two digits, e.g. 7 becomes "07" while 12 stays
                // "12".
                if (saveMonths[slot] < 10)
                {
                    monthText = (new StringBuffer()).append("0").append(saveMonths[slot]).toString();
                } else
                {
                    monthText = (new StringBuffer()).append(saveMonths[slot]).toString();
                }
                Entry.drawDigits(iconImages[2], monthText, textX, textY, 0, 0, graphics);
                // Entry.digitX is read after each drawNumber call to place the next field, so the
                // fields chain left to right; a short white line separates the first two.
                int secondX = Entry.digitX + 2;
                graphics.setColor(0xffffff);
                graphics.drawLine(secondX, textY + 4, secondX + 4, textY + 4);
                int thirdX = secondX + 5 + 1;
                String dayText;
                if (saveDays[slot] < 10)
                {
                    dayText = (new StringBuffer()).append("0").append(saveDays[slot]).toString();
                } else
                {
                    dayText = (new StringBuffer()).append(saveDays[slot]).toString();
                }
                Entry.drawDigits(iconImages[2], dayText, thirdX, textY, 0, 0, graphics);
                int fourthX = Entry.digitX + 5;
                String hourText;
                if (saveHours[slot] < 10)
                {
                    hourText = (new StringBuffer()).append("0").append(saveHours[slot]).toString();
                } else
                {
                    hourText = (new StringBuffer()).append(saveHours[slot]).toString();
                }
                Entry.drawDigits(iconImages[2], hourText, fourthX, textY, 0, 0, graphics);
                // colonImage is drawn just past the third field with anchor 20 (TOP|LEFT).
                graphics.drawImage(colonImage, Entry.digitX + 1, textY + 1, 20);
                String minuteText;
                if (saveMinutes[slot] < 10)
                {
                    minuteText = (new StringBuffer()).append("0").append(saveMinutes[slot]).toString();
                } else
                {
                    minuteText = (new StringBuffer()).append(saveMinutes[slot]).toString();
                }
                // Leaves 5 pixels after the third field, where the colonImage image sits, before
                // the fourth field starts.
                Entry.digitX += 5;
                Entry.drawDigits(iconImages[2], (new StringBuffer()).append(minuteText).toString(), Entry.digitX, textY, 0, 0, graphics);
            }
            drawTextBlock(glyphs[36], graphics, x + 88, y + 18, width, 0, 0xff08ba);
            // Math.abs prints only the magnitude, e.g. a stored -120 shows as 120.
            drawNumber(Math.abs(saveLevels[slot]), graphics, x + 111 + 10, y + 18, 0xff08ba);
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
     * Draws the paged view for layer 0: a panel, a title from menuLabelsImage, a bordered area, the
     * counter pageIndex+1 of pageCount, and the page's content through drawCorner with pageIndex.
     */
    private void drawHelpPages(int offsetX, int offsetY)
    {
        drawPanel(screenGraphics, 39, 65, 162, 190, 1);
        drawLabelBox(screenGraphics, -1, 1, 32, 56);
        screenGraphics.setColor(0xfdf50e);
        screenGraphics.fillRoundRect(87, 66, 64, 18, 4, 4);
        // menuLabelsImage is cut into six equal horizontal strips; this draws strip 0 centred at x 119
        // with anchor 17 (TOP|HCENTER).
        drawRegion(menuLabelsImage, 0, 0, menuLabelsImage.getWidth(), menuLabelsImage.getHeight() / 6, 0, 87 + 32, 66 + 2, 17);
        drawPageText(screenGraphics, 44, 86, -1, 155, 0, 0xffffff);
        drawFraction(iconImages[2], pageIndex + 1, pageCount, 109, 241, 0, 0, screenGraphics, 1);
        drawPageArrows(32, 16, pageIndex);
    }

    /**
     * Grey outlined prompt box for the two-press button. glyphs[43] is shown when levelIndex is 0 or
     * Achievements.progress is 0, the cases that switch screens; glyphs[44] is shown when the second
     * press would call loadFromSlot(0).
     */
    private static void drawDialogBox(int unused)
    {
        screenGraphics.setColor(0x7b7b7b);
        screenGraphics.fillRoundRect(0, 124, 239, 85, 8, 8);
        screenGraphics.setColor(0xffff);
        screenGraphics.drawRoundRect(0, 124, 239, 85, 8, 8);
        if (levelIndex == 0)
        {
            drawTextBlock(glyphs[43], screenGraphics, 120, 152, 215, 2, 0xff0000);
        } else
        if (Achievements.progress == 0)
        {
            drawTextBlock(glyphs[43], screenGraphics, 120, 152, 215, 2, 0xff0000);
        } else
        {
            drawTextBlock(glyphs[44], screenGraphics, 120, 152, 215, 2, 0xff0000);
        }
    }

    /**
     * Top half of imgArrow, shifted right by musicSlide so it moves with the third button's toggle.
     */
    private static void drawLeftSlide(int unused, int y)
    {
        drawRegion(imgArrow, 0, 0, imgArrow.getWidth(), imgArrow.getHeight() / 2, 0, 79 + musicSlide, y + 104, 20);
    }

    /**
     * Bottom half of imgArrow, shifted by vibrationSlide and drawn 21 pixels below the left slide, the
     * same pitch as the buttons.
     */
    private static void drawRightSlide(int unused, int y)
    {
        drawRegion(imgArrow, 0, imgArrow.getHeight() / 2, imgArrow.getWidth(), imgArrow.getHeight() / 2, 0, 79 + vibrationSlide, y + 125, 20);
    }

    /**
     * Draws four buttons 21 pixels apart from y 116, each labelled with a strip of menuLabelsImage.
     * While an animation is active, this method also runs the musicSlide and vibrationSlide countdowns.
     */
    private void drawMenuButtons(int offsetX, int offsetY)
    {
        drawTabStrip(screenGraphics);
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
            if (!musicOn && !vibrationOn)
            {
                if (row == 3)
                {
                    drawRegion(menuLabelsImage, 0, (row + 1) * (menuLabelsImage.getHeight() / 6), menuLabelsImage.getWidth(), menuLabelsImage.getHeight() / 6, 0, labelX + 32, 118 + row * 21, 17);
                } else
                {
                    drawRegion(menuLabelsImage, 0, row * (menuLabelsImage.getHeight() / 6), menuLabelsImage.getWidth(), menuLabelsImage.getHeight() / 6, 0, labelX + 32, 118 + row * 21, 17);
                }
            } else
            {
                // While an animation is active, the layout depends on the highlighted button; the
                // default case draws nothing for the row.
                switch (buttonRow)
                {
                default:
                    break;

                case 0:
                case 1:
                case 2:
                    // Row 2 slides by musicSlide. Row 3 slides by vibrationSlide only while vibrationOn, and
                    // then shows strip 3 rather than strip 4.
                    if (row == 2)
                    {
                        drawRegion(menuLabelsImage, 0, row * (menuLabelsImage.getHeight() / 6), menuLabelsImage.getWidth(), menuLabelsImage.getHeight() / 6, 0, labelX + 32 + musicSlide, 118 + row * 21, 17);
                    } else
                    if (vibrationOn)
                    {
                        if (row == 3)
                        {
                            drawRegion(menuLabelsImage, 0, row * (menuLabelsImage.getHeight() / 6), menuLabelsImage.getWidth(), menuLabelsImage.getHeight() / 6, 0, labelX + 32 + vibrationSlide, 118 + row * 21, 17);
                        } else
                        {
                            drawRegion(menuLabelsImage, 0, row * (menuLabelsImage.getHeight() / 6), menuLabelsImage.getWidth(), menuLabelsImage.getHeight() / 6, 0, labelX + 32, 118 + row * 21, 17);
                        }
                    } else
                    if (row == 3)
                    {
                        drawRegion(menuLabelsImage, 0, (row + 1) * (menuLabelsImage.getHeight() / 6), menuLabelsImage.getWidth(), menuLabelsImage.getHeight() / 6, 0, labelX + 32, 118 + row * 21, 17);
                    } else
                    {
                        drawRegion(menuLabelsImage, 0, row * (menuLabelsImage.getHeight() / 6), menuLabelsImage.getWidth(), menuLabelsImage.getHeight() / 6, 0, labelX + 32, 118 + row * 21, 17);
                    }
                    // The countdown sits inside the row loop, so musicSlide drops once per row,
                    // four per frame, and only while the highlight is on buttons 0..2. From 18 it
                    // reaches 0 in the fifth frame, which clears musicOn and musicTurningOff and
                    // calls updateMusic.
                    if (musicTurningOff)
                    {
                        if (--musicSlide <= 0)
                        {
                            musicSlide = 0;
                            musicOn = false;
                            musicTurningOff = false;
                            updateMusic();
                        }
                    }
                    break;

                // With the highlight on button 3, row 3 slides by vibrationSlide, and row 2 slides by
                // musicSlide only while musicOn.
                case 3:
                    if (row == 3)
                    {
                        drawRegion(menuLabelsImage, 0, (row + 1) * (menuLabelsImage.getHeight() / 6), menuLabelsImage.getWidth(), menuLabelsImage.getHeight() / 6, 0, labelX + 32 + vibrationSlide, 118 + row * 21, 17);
                    } else
                    if (musicOn)
                    {
                        if (row == 2)
                        {
                            drawRegion(menuLabelsImage, 0, row * (menuLabelsImage.getHeight() / 6), menuLabelsImage.getWidth(), menuLabelsImage.getHeight() / 6, 0, labelX + 32 + musicSlide, 118 + row * 21, 17);
                        } else
                        {
                            drawRegion(menuLabelsImage, 0, row * (menuLabelsImage.getHeight() / 6), menuLabelsImage.getWidth(), menuLabelsImage.getHeight() / 6, 0, labelX + 32, 118 + row * 21, 17);
                        }
                    } else
                    {
                        drawRegion(menuLabelsImage, 0, row * (menuLabelsImage.getHeight() / 6), menuLabelsImage.getWidth(), menuLabelsImage.getHeight() / 6, 0, labelX + 32, 118 + row * 21, 17);
                    }
                    // Same four-per-frame countdown for vibrationSlide, ending with
                    // Main.vibrate; it only runs while the highlight is on button 3.
                    if (vibrationTurningOff)
                    {
                        if (--vibrationSlide <= 0)
                        {
                            vibrationSlide = 0;
                            vibrationOn = false;
                            vibrationTurningOff = false;
                            Main.vibrate();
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
            screenGraphics.drawImage(wqArrowImage, 58 + blinkOffset, 116 + buttonRow * 21, 20);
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
    private void drawTabStrip(Graphics graphics)
    {
        // A black rectangle 2 pixels right of and below the orange one gives the strip a drop
        // shadow.
        screenGraphics.setColor(0);
        screenGraphics.fillRect(40, 64, 164, 30);
        screenGraphics.setColor(0xffb61e);
        screenGraphics.fillRect(38, 62, 164, 30);
        byte cursor = pauseTab;
        // Clips to the strip so that tabs positioned past its edges are cut off.
        graphics.setClip(41, 63, 137, 40);
        // tabLayout sets the tab count: 5 in state 0, and 6 or 7 in state 1 depending on levelIndex.
        switch (tabLayout)
        {
        case 0:
            {
                // The selected box sits at 66 + cursor * tabWidth, e.g. cursor 2 with tabWidth
                // 20 gives 106. Tabs before it start at 66, and tabs after it start at the x that
                // drawButtonBox returns.
                int slotX = drawButtonBox(66 + cursor * tabWidth, 69);
                for (int i = 0; i < 5; i++)
                {
                    if (i != cursor)
                    {
                        if (i < cursor)
                        {
                            drawTab(66, 67, i);
                        } else
                        if (i > cursor)
                        {
                            drawTab(slotX, 67, i);
                        }
                    }
                }

                // The box is redrawn after the other tabs so it covers any overlap, and its icon
                // is placed 3 pixels inside it.
                drawButtonBox(66 + cursor * tabWidth, 67);
                drawLabel((66 + cursor * tabWidth) + 3, 69, cursor);
                break;
            }

        case 1:
            if (levelIndex == 0)
            {
                graphics.setClip(41, 64, 141, 40);
                // In state 1 the box is placed by cursor - pauseTabScroll, so pauseTabScroll moves it left by
                // pauseTabScroll * tabWidth.
                int slotX = drawButtonBox(66 + (cursor - pauseTabScroll) * tabWidth, 65);
                for (int i = 0; i < 6; i++)
                {
                    if (i != cursor)
                    {
                        if (i < cursor)
                        {
                            drawTab(70, 67, i);
                        } else
                        if (i >= cursor)
                        {
                            drawTab(slotX + 2, 67, i);
                        }
                    }
                }

                drawButtonBox(66 + (cursor - pauseTabScroll) * tabWidth, 65);
                // With six tabs, the last position shows icon 6 rather than icon 5.
                if (cursor == 5)
                {
                    drawLabel((66 + (cursor - pauseTabScroll) * tabWidth) + 3, 65, cursor + 1);
                } else
                {
                    drawLabel((66 + (cursor - pauseTabScroll) * tabWidth) + 3, 65, cursor);
                }
                resetClip();
            } else
            {
                graphics.setClip(41, 64, 141, 40);
                int slotX = drawButtonBox(66 + (cursor - pauseTabScroll) * tabWidth, 65);
                for (int i = 0; i < 7; i++)
                {
                    if (i != cursor)
                    {
                        if (i < cursor)
                        {
                            drawTab(69, 67, i);
                        } else
                        if (i > cursor)
                        {
                            drawTab(slotX + 4, 67, i);
                        }
                    }
                }

                drawButtonBox(66 + (cursor - pauseTabScroll) * tabWidth, 65);
                drawLabel((66 + (cursor - pauseTabScroll) * tabWidth) + 3, 65, cursor);
                resetClip();
            }
            break;
        }
        // The clip is widened to the full 240 by 320 area for the title and then handed to
        // resetClip.
        graphics.setClip(0, 0, 240, 320);
        drawCorner(38, 62, 0);
        resetClip();
        // When the button cursor is hidden, two arrows flank the strip and move outward together,
        // e.g. a slideOffset of 3 puts them at x 41 and 189.
        if (!showCursor)
        {
            drawArrow(44 - slideOffset, 71, (byte)2);
            drawArrow(186 + slideOffset, 71, (byte)3);
            updateBounce(2);
        }
    }

    /**
     * This is the only field given contents at declaration. It has six ints, so valid indexes are
     * 0 to 5, and any other index throws ArrayIndexOutOfBoundsException.
     */
    private static int[] stepTable = {13, 10, 12, 14, 17, 19};

    private static int[] rowOffsets;

    private static int[] colOffsets;

    private static String[] gliPaths;

    /**
     * As a byte it can only hold -128 to 127, so any value stored here must fit that range or it
     * wraps.
     */
    static byte gameState2;

    static int[] mapRows;

    private static int logoCount;

    static Actor[] sprites2;

    static short[] enemyData;

    private static short[] itemData;

    private static int lives;

    private static short[] levelData;

    private static int[] spawnTimers;

    private static short[] bulletData;

    static int viewportH;

    private static boolean scrolling;

    private static int scrollX;

    private static int scrollTargetX;

    private static int scrollTargetY;

    private static int bgOffsetX;

    private static int bgOffsetY;

    private static boolean bgDirty;

    private static int bgFrame;

    static int bossHp;

    private static int dialogLine;

    private static boolean dialogWaiting;

    private static int dialogTimer;

    private static int dialogPage;

    private static GameScreen ticker;

    /**
     * As a long it holds values beyond the int range. Subtracting two such values gives an elapsed
     * amount without overflow for any realistic span.
     */
    private static long lastTickTime;

    private static long startTime;

    private static short[][] pathPoints;

    private static short[][] pathSegments;

    private static short[][] pathTargets;

    private static short[] pathLengths;

    private static Image pointerImage;

    private static byte pointerFrame;

    private static byte pointerState;

    private static Image markerShadow;

    private static byte markerFrame;

    private static byte markerState;

    private static AnimationPlayer selectionAnim;

    static boolean showFlag;

    private static int flagTimer;

    private static byte flagIndex;

    private static boolean flagBlink;

    /**
     * Unlike nearly every field around it, this is an instance field. Each canvas object has its
     * own copy, starting at 0.
     */
    private int repaintCount;

    private static byte inputDelay;

    private static boolean keyHeld;

    private static byte keyRepeat;

    private static byte lastKey;

    private static byte pendingKey;

    private static int keyPressedMask;

    private static int nextState;

    private static byte stateStep;

    /**
     * Like repaintCount, this is per instance rather than shared.
     */
    private int frameCounter;

    /**
     * This is an instance boolean starting false. It is separate from the static interrupted flag
     * below, which all instances share.
     */
    private boolean running;

    private static boolean interrupted;

    /**
     * This is an instance int that starts at 0 until assigned.
     */
    private int sleepTime;

    private static byte shakeAmount;

    /**
     * This per-instance array of images is null until allocated. Each element is null until an
     * Image is stored.
     */
    private Image[] bufferImages;

    private static short shakeTimer;

    private static boolean flashing;

    private static short flashTimer;

    private static Image[] flashImages;

    private static boolean fading;

    private static int fadeStep;

    private static int fadeColor;

    private static int[][] fadePalette;

    private static Image selectedButtonImage;

    private static Image borderImage;

    private int menuScroll;

    private static byte menuItemCount;

    private int menuOffset;

    private static short menuTextId;

    private static int menuAnimTimer;

    private static boolean menuOpening;

    private static int[] tileXs;

    private static int[] tileYs;

    private static int[] tileTypes;

    private static byte[] tileFlags;

    private static boolean tilesReady;

    private static byte[][] collisionMap;

    private static byte collisionLayer;

    private static int collisionCount;

    private static Actor leftActor;

    private static Actor rightActor;

    private static int actorTurn;

    private boolean actorMoving;

    private static int[] actorOrder;

    private boolean actorSelected;

    private boolean targetSelected;

    /**
     * This String array is per instance and null until created. Its elements start null, not
     * empty.
     */
    private String[] messageLines;

    private static int messageIndex;

    private boolean messageShown;

    private static byte battleMode;

    private static byte battlePhase;

    private static short battleTimer;

    private static byte attackFrame;

    private static byte defenseType;

    private static byte defenseFrame;

    /**
     * damageValues and damageTimers are per-instance short arrays. They hold values only up to
     * 32767.
     */
    private short[] damageValues;

    private short[] damageTimers;

    private static byte damageCount;

    private static boolean criticalHit;

    private static short attackPower;

    private static short defensePower;

    private static byte turnCount;

    private byte turnPhase;

    private static Image battleBackground;

    private static Image hpBarImage;

    private static Image mpBarImage;

    private static byte barStyle;

    private static Image statusImage;

    private static Image effectImage;

    private static AnimationPlayer[] effectAnims;

    private static AnimationPlayer[] hitAnims;

    private static byte effectIndex;

    private static byte hitIndex;

    private static int effectX;

    private static int effectY;

    private static boolean effectActive;

    private static byte moveDirX;

    private static byte moveDirY;

    private static byte moveSpeed;

    private static byte moveStep;

    private static int moveDistance;

    private static byte facing;

    private static byte nextFacing;

    private static boolean moving;

    private static int targetX;

    private static int targetY;

    private static int originX;

    private static int originY;

    private static int travelTime;

    private static int[][] enemyStats;

    private static int[][] itemStats;

    private static int[][] skillStats;

    private static int[][] weaponStats;

    private static int[][] armorStats;

    private static int[][] shopStock;

    private static short[][] questData;

    private static byte questStage;

    private static byte inventoryCursor;

    private static byte inventoryScroll;

    private static byte inventoryTab;

    private static int gold;

    private static int experience;

    private int[] statBonuses;

    private static int[] baseStats;

    private static int[] currentStats;

    private static int[][] levelTable;

    private static int[][] growthTable;

    private static int[][] rewardTable;

    private static int[] equipment;

    private static byte[][] skillTrees;

    private byte skillCursor;

    private static boolean skillMenuOpen;

    private static byte skillPoints;

    private static int[] skillLevels;

    private static byte[][] dialogScripts;

    private static short scriptPos;

    private static byte scriptSpeaker;

    private static byte scriptChoice;

    private static byte scriptChoiceCount;

    private static short npcId;

    private static byte npcMood;

    private static Vector pendingEvents;

    private static Vector finishedEvents;

    private static boolean eventsLocked;

    private static short[] playerFlags;

    private static int[] playerScores;

    private static byte[] partyOrder;

    private static byte[] partyLevels;

    private static byte[] partyClasses;

    private static byte[] partyStatus;

    private static int partyX;

    private static int partyY;

    private static boolean partyVisible;

    private static boolean partyBusy;

    private static int partySize;

    private static Image portraitFrame;

    private static Image[] portraits;

    private static byte portraitIndex;

    private static byte portraitCount;

    private static Image[] weaponIcons;

    private static Image[] armorIcons;

    private static Image shieldImage;

    private static Image helmetImage;

    private static Image[] skillIcons;

    private static Image[] statusIcons;

    private static byte iconRow;

    private static byte iconColumn;

    private static Image[] mapIcons;

    private static byte mapIconIndex;

    private static Image worldMapImage;

    private static Image[] townImages;

    private static byte cloudX;

    private static byte cloudY;

    private static Image skyImage;

    private static Image groundImage;

    private static Image waterImage;

    private static short[][] waterWaves;

    private static Image treeImage;

    static Image digitSheet;

    private static Image houseImage;

    private static Image chestImage;

    private static Image keyImage;

    private static Image gateImage;

    private static short[][] doorPositions;

    private static Image[] npcImages;

    private static Image[] monsterImages;

    private static byte npcFrame;

    private static byte monsterFrame;

    private static Image bubbleImage;

    private static byte[][] spriteFrames;

    private static Image[] fontImages;

    private static byte fontHeight;

    private static byte fontSpacing;

    /**
     * A single javax.microedition.lcdui.Font is kept in a static field and shared by every
     * instance.
     */
    private static Font systemFont;

    private static boolean useSystemFont;

    private static int textX;

    private static int textY;

    private static int textWidth;

    private static int textHeight;

    private static int textColor;

    private static int textScroll;

    private static int textLength;

    private static int[] lineBreaks;

    private static int lineIndex;

    private static int tableRows;

    private static int[][] tableCells;

    private static int tableColumns;

    private static int tableCursor;

    private static int[][] listEntries;

    private static byte[] listFlags;

    private static byte[] resourceBytes;

    private static int resourceLength;

    private static String[] texts;

    private static byte[] textLengths;

    private static int[] textOffsets;

    private static int textLanguage;

    private static int textCount;

    private static short[][] textIndices;

    static char[][][] altGlyphs;

    /**
     * DataInputStream reads multi-byte values such as readShort and readInt in big-endian order.
     * It throws EOFException when the stream ends before a full value is read.
     */
    private static DataInputStream dataInput;

    private static int dataPosition;

    private static String[] soundFiles;

    private static int currentSound;

    private int[][] soundQueue;

    private static String[][] menuTexts;

    private static int[] saveSlots;

    private static int[] saveData;

    private static boolean saveExists;

    private static int saveIndex;

    private static int highScore;

    private static int playTime;

    private static int bestTime;

    private static Image[] loadingImages;

    private static Image[] tutorialImages;

    private static String[][] helpTexts;

    private static String[][] aboutTexts;

    private static int[] helpPages;

    private static int helpPage;

    /**
     * This is a per-instance int array, separate from the static seed and random fields that
     * follow.
     */
    private int[] randomSeeds;

    private static int seed;

    private static int randomValue;

    /**
     * vibrating and lightOn are per-instance booleans that both start false.
     */
    private boolean vibrating;

    private boolean lightOn;

    private static int weatherType;

    private static int weatherTimer;

    private static int windX;

    private static int windY;

    private static int rainCount;

    private static int snowCount;

    private static int lightningTimer;

    private static int lightningX;

    private static int lightningY;

    private static int[] rainDrops;

    private static int[][] snowFlakes;

    private static Image rainImage;

    private static Image snowImage;

    private static Image lightningImage;

    private static Image fogImage;

    private static Image sunImage;

    private static Image moonImage;

    private static Image starImage;

    private static int dayTime;

    /**
     * This is an instance field, whereas dayTime just above is shared by all instances.
     */
    private boolean nightMode;

    private static boolean sleeping;

    private static boolean resting;

    private static boolean confirmOpen;

    private static int confirmChoice;

    private static int confirmTimer;

    private static int confirmAction;

    private static boolean tradeOpen;

    private static int tradeCursor;

    private static int tradeScroll;

    private static int tradePrice;

    private static int tradeAmount;

    private static int tradeItem;

    private static boolean tradeDone;

    private static Image shopImage;

    private static Image priceImage;

    private static Image coinIcon;

    private static byte shopFrame;

    private static byte shopState;

    private static byte shopTab;

    private static int shopTimer;

    private static int shopDelay;

    private static boolean shopClosing;

    /**
     * This byte is per instance, unlike the static shop fields before it.
     */
    private byte shopMessage;

    static int effectVolume;

    private static int musicVolume;

    private static int musicTrack;

    private static int musicLoop;

    private static int musicTimer;

    private static int[] soundIds;

    private static int[] soundLengths;

    private static int[] soundPriorities;

    private static int[] soundDelays;

    private static int[] soundVolumes;

    private static int[] animStarts;

    private static int[] animEnds;

    private static int[] animSpeeds;

    private static int[] animLoops;

    private static int[] animOffsetsX;

    private static int[] animOffsetsY;

    private static int[] spawnXs;

    private static int[] spawnYs;

    private static int[] spawnTypes;

    private static int[] spawnDelays;

    private static int[] spawnCounts;

    private static int[] waveSizes;

    private static int[] waveTimers;

    private static int[] waveBosses;

    private static int[] dropTypes;

    private static int[] dropChances;

    private static int[] dropAmounts;

    private static int[] questIds;

    private static int[] questTargets;

    private static int[] questRewards;

    private static int[] questProgress;

    private static int[] achievementIds;

    private static int[] achievementFlags;

    private static int[] trophyScores;

    private static int[] unlockFlags;

    /**
     * As a byte, this step counter wraps from 127 to -128 if it is only ever incremented.
     */
    private static byte cheatStep;

    private static boolean cheatActive;

    private static byte tipIndex;

    private static boolean tipShown;

    private static boolean tipPending;

    private static byte softKeyLeft;

    private static byte softKeyRight;

    private static byte softKeyCenter;

    private static boolean leftSoftKeyOn;

    private static boolean rightSoftKeyOn;

    private static boolean centerSoftKeyOn;

    private static int softKeyTimer;

    private static boolean demoMode;

    private static byte demoStep;

    private static byte demoAction;

    private static byte demoDelay;

    private static byte demoLoop;

    private static boolean endingShown;

    private static int endingTimer;

    private static boolean creditsShown;

    private static byte creditsPage;

    private static String[] creditLines;

    /**
     * This is an instance int, so each canvas keeps its own value starting at 0.
     */
    private int creditsScroll;

    /**
     * This is the last static int, and like the others it is 0 once the class is initialized.
     */
    private static int creditsSpeed;
    /**
     * Turns a throwable caught in a reader into one that can be thrown without a throws clause:
     * runtime exceptions and errors as they are, anything else wrapped.
     */
    static RuntimeException rethrow(Throwable t) {
        if (t instanceof RuntimeException) {
            return (RuntimeException) t;
        }
        if (t instanceof Error) {
            throw (Error) t;
        }
        return new RuntimeException(t.toString());
    }

    /**
     * Starts script index of the loaded level's scripts; group names the level the script belongs
     * to, whose scripts are the ones loaded. The script starts on the next updateActors.
     */
    static void runScript(int group, int index) {
        currentScript = index;
        scriptFrame = -1;
        scriptPlaying = true;
    }

    /**
     * Whether an image group belongs to a party hero, whose sprites every level needs.
     */
    private static boolean isImageGroupUsed(int group) {
        for (int index = 0; index < heroClasses.length; index++) {
            if (heroClasses[index] == group) {
                return true;
            }
        }
        return false;
    }

    /**
     * Makes a loaded level live again; unloadLevel takes it down. The opening's first tutorial
     * segment starts here, so the loader finds the tutorial flag set and reads the steps.
     */
    private static void startLevel() {
        levelActive = true;
        updateCount = 0;
        checkTutorialStart();
    }

    /**
     * Image groups are loaded one step at a time by the loaders themselves, so nothing waits here.
     */
    private static void preloadGroupsPending() {
    }

    /**
     * Layers are drawn straight to the screen, so there is nothing to flush between them.
     */
    private static void flushLayer() {
    }

    /**
     * Stops the music while the game is hidden.
     */
    private static void pauseAudio() {
        try {
            if (musicPlayer != null) {
                musicPlayer.stop();
            }
        } catch (Exception e) {
        }
    }

    /**
     * Draws the visible tiles of layers 0 and 1 of the loaded tile map, 16 pixels each, over a
     * black background; tile 0 is empty.
     */
    private static void drawTileMap(Graphics g) {
        g.setColor(0);
        g.fillRect(0, 0, 240, 320);
        for (int layer = 0; layer < 2; layer++) {
            for (int row = cameraY >> 4; row <= (cameraY + 320) >> 4 && row < mapHeights[layer]; row++) {
                for (int column = cameraX >> 4; column <= (cameraX + 240) >> 4 && column < mapWidths[layer]; column++) {
                    int tile = mapTiles[layer][row * mapWidths[layer] + column] & 0xff;
                    if (tile != 0) {
                        g.setColor(tile * 0x010101);
                        g.fillRect((column << 4) - cameraX, (row << 4) - cameraY, 16, 16);
                    }
                }
            }
        }
    }

    /**
     * Only the first menu page has page images of its own, and none are drawn, so a page has
     * nothing to load.
     */
    private static void loadPage(byte page) {
    }

    /**
     * Whether at least count popups (icons and dialogues, which drawEffects leaves out) are queued.
     */
    private static boolean hasPopup(int count) {
        int found = 0;
        for (int index = 0; index < eventQueue.size(); index++) {
            byte type = ((MapEffect) eventQueue.elementAt(index)).type;
            if (type == 7 || type == 8) {
                found++;
            }
        }
        return found >= count;
    }

    /**
     * Draws the first queued popup and drops it once it has finished.
     */
    private static void paintPopup(Graphics g) {
        for (int index = 0; index < eventQueue.size(); index++) {
            MapEffect effect = (MapEffect) eventQueue.elementAt(index);
            if (effect.type == 7 || effect.type == 8) {
                effect.paint(g);
                if (effect.isFinished()) {
                    eventQueue.removeElementAt(index);
                }
                return;
            }
        }
    }

    /**
     * Darkens the scene behind the game-over sign by drawing every other line black.
     */
    private static void paintDim(Graphics g) {
        g.setColor(0);
        for (int y = 0; y < 320; y += 2) {
            g.drawLine(0, y, 239, y);
        }
    }

    /**
     * The menu pages draw their own frame and strip, so the scene behind them is left as it is.
     */
    private static void drawStatusBar(Graphics g) {
    }

    /**
     * The story screen: nothing in the game leads to it, so it shows an empty screen.
     */
    private static void drawStory(Graphics g) {
        clearScreen(g);
    }

    /**
     * The dialog box over the task list.
     */
    private static void drawStoreDialog(Graphics g) {
        drawFramedPanel(g, 0, 135, 240, 50);
    }

    /**
     * The in-game help panel: back returns to the menu it came from.
     */
    private void handleHelpInput() {
        if (isJustPressed(131072) | hitButton5()) {
            changeState(backAction == 0 ? 25 : 9);
        }
    }

    static void applyFont(Graphics g) {
        g.setFont(font);
    }
    /**
     * Option: 0 hides the names of picked-up items.
     */
    static int nameDisplay = 1;

    /**
     * Extra maximum HP of the third hero class, in hundreds.
     */
    static int bonusUnit = 10;

    /**
     * Set while the world stands still: actors keep their state and do not update.
     */
    static boolean frozen;

    /**
     * Whether a turn-based mode runs, in which only the actor whose turn it is animates; this
     * game has no such mode.
     */
    static boolean isPlaying() {
        return false;
    }

    /**
     * In a turn-based mode, the lead actor has the turn.
     */
    static boolean onPlayerTurn(Actor actor) {
        return actor == Actor.leadActor;
    }

    /**
     * Shell of the piece standing on each board slot, or -1 for an empty slot.
     */
    static short[] pieceIndex = { -1, -1, -1, -1, -1, -1, -1, -1 };

    /**
     * Empties the board slots whose piece has been released since (the lead stepped off the slot),
     * or whose shell holds another actor after a level change.
     */
    static void updateBoard() {
        for (int slot = 0; slot < pieceIndex.length; slot++) {
            if (pieceIndex[slot] >= 0 && (actorShells[pieceIndex[slot]].shellIndex < 0 || actorShells[pieceIndex[slot]].typeId != 19)) {
                pieceIndex[slot] = -1;
            }
        }
    }

    /**
     * The lead touched board slot slot: a marker piece (type 19, as the HUD markers) is placed on
     * the lead, and its shell kept until the lead steps off again.
     */
    static void placePiece(short slot, boolean mirror) {
        pieceIndex[slot] = (short) Actor.spawn(19, 0, Actor.leadActor.posX, Actor.leadActor.posY, mirror).shellIndex;
    }

    /**
     * Nothing follows a companion's attack effect.
     */
    static void onEffectSpawned() {
    }

    /**
     * Draws an overlay image clipped to the given area.
     */
    static void drawOverlay(Graphics g, Image image, int x, int y, int width, int height) {
        if (image != null) {
            g.setClip(x, y, width, height);
            g.drawImage(image, x, y, Graphics.TOP | Graphics.LEFT);
            g.setClip(0, 0, 240, 320);
        }
    }

    /**
     * Set while a beam actor is on screen.
     */
    static boolean beamActive;

    static void endBeam() {
        beamActive = false;
    }

    /**
     * The shared first step of every menu page over the scene. Each page reads its own keys, so
     * nothing is left for this step to do.
     */
    private static void handlePageInput() {
    }
}
