/*
 * Runs a full-screen canvas game on its own thread, which repaints about every 80 ms and holds
 * most game state in static fields. A pool of 300 reusable Actor shells is threaded into a free
 * list and an active list through nextShell/prevShell; activateActor and deactivateShell move
 * shells between the two lists and keep actorShellIds (table id to shell) in step. Each frame,
 * updateActors advances the actors, starts or steps the current script, brings in or releases
 * actors by testing their stored bounds against viewRect, then places the camera and recomputes
 * depths. drawLevel then draws the background layers, the actors in depth order and the overlays
 * or effects for the current state. startGame must allocate the pool before any shell method runs,
 * and changeState resets per-state counters on every state switch.
 */
import com.nokia.mid.ui.FullCanvas;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Game extends FullCanvas implements Runnable {
    // actor classes whose depth is not recomputed from their position
    private static int[] fixedDepthClasses = {13, 10, 12, 14, 17, 19};
    /**
     * Kinds never released for leaving the view; updateActors releases them as soon as they are
     * activated while isStageLocked reports true.
     */
    private static int[] alwaysActiveClasses;
    static final int[] markedIds;
    private static int[] hiddenClasses;
    private static int[] specialClasses;
    static Vector effects;
    static boolean scriptPlaying;
    private static String[] gliNames;
    static byte gliCount;
    public static Image[] gliImages;
    /**
     * Four shorts per actor id, read by getActorBounds starting at index id << 2; for example, id
     * 3 uses entries 12 to 15.
     */
    static short[] actorBounds;
    /**
     * Pool of 300 Actor objects created once in startGame; a shell number is an index into this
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
    static short[] viewRect;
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
    static int stageType;
    static int stageIndex;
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
    private static GameScreen screen;
    private static long frameStart;
    private static long lastHideTime;
    static byte saveSlot;
    static Image splashImage;
    static byte menuMode;
    private int menuIndex;
    private static int stateTimer;
    static int gameState;
    private static int stateStep;
    private static byte previousState;
    static Graphics bufferGraphics;
    private int selectedIndex;
    private boolean paused;
    private int scrollY;
    private Image[] menuImages;
    static Image overlayImage;
    private int cursorX;
    private int cursorY;
    private boolean menuOpen;
    private boolean confirmOpen;
    private boolean helpOpen;
    private String[] mainMenuItems;
    private boolean hasSave;
    private static byte introDelay;
    private static byte introStep;
    private static short introY;
    private static byte pauseSelection;
    private short[] pauseMenuItems;
    private short[] pauseMenuItemsExtended;
    private static byte pausePage;
    private static boolean pauseConfirm;
    private static short listCursor;
    private static short listScroll;
    private byte tradeMode;
    private static byte storeCursor;
    static short[] itemCounts;
    private int[] numberKeyCodes;
    private byte numberKeyIndex;
    private static byte transitionStep;
    static Vector messageQueue;
    private static int drawFrameCount;
    private static Image strokeImage;
    static boolean simpleBackground;
    private static short[][] propertyTable;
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
    private boolean inputLocked;
    private static boolean soundAllowed;
    private static byte pauseCursor;
    private static byte pauseScroll;
    private byte itemLimit;
    private int inputTimer;

    static boolean isDebugMode() {
        return false;
    }

    static boolean isSpecialClass(Actor actor) {
        for (byte index = 0; index < specialClasses.length; index++) {
            if (specialClasses[index] == actor.kind) {
                return true;
            }
        }
        return false;
    }

    /**
     * Puts all 300 shells back into one free list in order 0 to 299 and empties the active list;
     * the arrays must already exist, so startGame has to run first.
     */
    private static void resetShells() {
        activeCount = 0;
        for (int shell = 0; shell < 300; shell++) {
            nextShell[shell] = (short) (shell + 1);
            prevShell[shell] = (short) (shell - 1);
            actorShells[shell].slot = -1;
            if (actorShells[shell].frameData != null && actorShells[shell].frameData.cache != null) {
                actorShells[shell].frameData.cache = null;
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
     * shell leaves the free list only when the actor may be activated and initFromTable succeeds,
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
                && actorShells[shell].initFromTable(shell, actorId)) {
            if (actorId >= 0) {
                actorShellIds[actorId] = shell;
            } else {
                // actors without a table entry get a temporary negative id
                actorId = actorShells[shell].tileIndex = tempIds[shell];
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
                actorShells[shell].activate();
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
            if (!actorShells[shell].release()) {
                return null;
            }
            int actorId;
            if ((actorId = actorShells[shell].tileIndex) >= 0) {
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
        Actor.advanceWave();
        for (int shell = activeHead; shell >= 0; shell = iterShell) {
            iterShell = nextShell[shell];
            Actor actor = actorShells[shell];
            // While a script runs, only actors listed in it step through runScript; with
            // scriptPlaying set but scriptRunning not yet set, no actor is updated at all.
            if (scriptPlaying && actor.scriptIndex >= 0 && scriptRunning) {
                for (int index = 0; index < scriptActorCounts[currentScript]; index++) {
                    if (scriptActors[currentScript][index] == actor.tileIndex) {
                        actor.runScript();
                    }
                }
            } else if (!scriptPlaying && !scriptRunning && actor != null) {
                actor.update();
            }
        }
        if (currentScript >= 0) {
            // First frame of a script: clears every active actor's scriptIndex, force-activates
            // each listed table actor that has no shell, and runs its first script step.
            if (scriptFrame < 0) {
                // first frame of the script: bring in every actor it uses
                for (int shell = activeHead; shell >= 0; shell = nextShell[shell]) {
                    actorShells[shell].scriptIndex = -1;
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
                    actor.scriptIndex = index;
                    actor.scriptPos = 0;
                    actor.counter = 0;
                    actor.runScript();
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
                        deactivateShell(actorShells[shell].slot);
                    }
                    scriptOwner = -1;
                    cameraTarget = null;
                    scriptRunning = false;
                    scriptPlaying = false;
                    forcedActor = -1;
                }
            }
        }
        // Streams table actors in and out, using the reusable Actor.bounds array for each bounds
        // lookup.
        for (int actorId = 0; actorId < actorCount; actorId++) {
            int flags = actorFlags[actorId];
            if (actorShellIds[actorId] < 0) {
                // An inactive actor is activated when it has flag 8 without 4 or 0x400 and is
                // either flagged 0x10 or overlaps the view, or when it is forcedActor and lacks
                // 0x400.
                if (((flags & 0x10) != 0 || Geometry.intersects(viewRect, getActorBounds(actorId, Actor.bounds)))
                        && (flags & 4) == 0 && (flags & 0x400) == 0 && (flags & 8) != 0
                        || forcedActor == actorId && (flags & 0x400) == 0) {
                    Actor actor = activateActor(actorId, false);
                    if (isStageLocked() && isAlwaysActive(actor)) {
                        deactivateShell(actor.slot);
                    }
                }
            } else {
                int shell;
                Actor actor;
                // An active actor is released only when it lacks 0x10, lies outside the view and
                // is not an always-active kind.
                if ((flags & 0x10) == 0 && !Geometry.intersects(viewRect, getActorBounds(actorId, Actor.bounds))
                        && (shell = findShell(actorId)) >= 0 && !isAlwaysActive(actor = actorShells[shell])) {
                    deactivateShell(actor.slot);
                }
            }
        }
        int targetX;
        int targetY;
        // Picks the point to follow: the script's camera target, the fixed view centre, or the
        // player, unless a lock coordinate overrides it.
        if (scriptPlaying) {
            targetX = cameraPriorityX < 0 ? cameraLockX : cameraTarget.posX >> 8;
            targetY = cameraPriorityY < 0 ? cameraLockY : cameraTarget.posY >> 8;
        } else if (cameraFixed) {
            targetX = viewCenterX;
            targetY = viewCenterY;
        } else {
            targetX = cameraPriorityX < 0 ? cameraLockX : Actor.player.posX >> 8;
            targetY = cameraPriorityY < 0 ? cameraLockY : Actor.player.posY >> 8;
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
            if (hasDynamicDepth(actor) && !simpleBackground && stageType != 0) {
                actor.depth = (actor.posY >> 8) - cameraY + 20;
            }
        }
        if (!simpleBackground && stageType != 0) {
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
     * Also zeroes cameraX, which the next updateActors recomputes.
     */
    static void startShake() {
        cameraX = 0;
        shakeOffset = 4;
        shaking = true;
        shakeCount = 4;
        Main.vibrate2();
    }

    /**
     * Draws the background, the actors in depth order, then the state-dependent overlays or the
     * effects.
     */
    private void drawLevel(Graphics graphics) {
        graphics.setClip(0, 0, 240, 320);
        if (!simpleBackground && stageType != 0) {
            // far layer scrolls at half speed
            bufferGraphics.setClip(0, 0, 240, 100);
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
                if ((x = index * farLayers[0].getWidth() - (cameraX >> 1)) >= 0 - farLayers[0].getWidth() && x <= 240) {
                    bufferGraphics.drawImage(farLayers[0], x, 0, 20);
                }
            }
            flushLayer();
            bufferGraphics.setClip(0, 0, 240, 320);
            int nearCount = (mapWidths[0] << 4) / nearLayers[0].getWidth();
            if (mapWidths[0] << 4 != nearLayers[0].getWidth()) {
                nearCount++;
            }
            for (byte index = 0; index < nearCount; index++) {
                int x;
                if ((x = index * nearLayers[0].getWidth() - cameraX) >= 0 - nearLayers[0].getWidth() && x <= 240) {
                    // The near layer scrolls at full camera speed and is drawn at y 82.
                    bufferGraphics.drawImage(nearLayers[0], x, 82, 20);
                }
            }
        } else {
            drawTileMap(bufferGraphics);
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
            bufferGraphics.setClip(0, 0, 240, 320);
            // The shadow layer is drawn once, just before the first actor deeper than 20, so
            // shallower actors end up under it.
            if (actorShells[iterShell].depth > 20 && shadowDrawn == 0 && Actor.shadowLayerVisible) {
                Actor.drawShadowLayer(bufferGraphics);
                shadowDrawn = 1;
            }
            if (!isHiddenClass(actorShells[iterShell].kind)) {
                actorShells[iterShell].draw(graphics);
            }
            iterShell = drawNext[iterShell];
        }
        flushLayer();
        // In states 8 and 10 only the stage overlays are drawn and drawEffects is skipped; every
        // other state draws the effects.
        if (gameState == 8 || gameState == 10) {
            switch (stageType) {
                case 0:
                case 3:
                case 5:
                case 6:
                case 8:
                    return;
                case 1:
                    // Stage type 1 reaches drawWeatherEffect at every index, either here or by
                    // falling through to case 9.
                    if (stageIndex >= 4) {
                        drawWeatherEffect(240, 320);
                        return;
                    }
                    // fall through
                case 9:
                    drawWeatherEffect(240, 320);
                    break;
                case 2:
                    // For stage type 2, only the listed indices get the overlay.
                    if (stageIndex != 0 && stageIndex != 1 && stageIndex != 2 && stageIndex != 4 && stageIndex != 10
                            && stageIndex != 11 && stageIndex != 14) {
                        break;
                    }
                    drawStageOverlay(240, 320);
                    return;
                case 4:
                    drawWeatherEffect(240, 320);
                    return;
                case 7:
                    drawStageOverlay(240, 320);
                    return;
                default:
                    break;
            }
            return;
        }
        drawEffects();
    }

    /**
     * Draws effects in two passes and removes finished ones. Types 7 and 8 are never drawn here.
     */
    private static void drawEffects() {
        for (short index = 0; index < effects.size(); index++) {
            Effect effect;
            if ((effect = (Effect) effects.elementAt(index)).type != 5 && effect.type != 9 && effect.type != 7
                    && effect.type != 8) {
                effect.draw(bufferGraphics);
                if (effect.isFinished()) {
                    effects.removeElementAt(index);
                }
            }
        }
        // only the first effect of type 5 or 9 is drawn
        short index = 0;
        // Draws only the first type 5 or 9 effect found and removes it once it is finished.
        while (index < effects.size()) {
            Effect effect;
            if ((effect = (Effect) effects.elementAt(index)).type != 5 && effect.type != 9) {
                index++;
                continue;
            }
            effect.draw(bufferGraphics);
            if (effect.isFinished()) {
                effects.removeElementAt(index);
                return;
            }
            break;
        }
    }

    static boolean hasDynamicDepth(Actor actor) {
        for (byte index = 0; index < fixedDepthClasses.length; index++) {
            if (actor.kind == fixedDepthClasses[index]) {
                return false;
            }
        }
        return true;
    }

    static boolean isAlwaysActive(Actor actor) {
        for (byte index = 0; index < alwaysActiveClasses.length; index++) {
            if (actor.kind == alwaysActiveClasses[index]) {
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

    static boolean isMarked(int id) {
        for (byte index = 0; index < markedIds.length; index++) {
            if (id == markedIds[index]) {
                return true;
            }
        }
        return false;
    }

    static boolean isStageLocked() {
        if ((0 & 1 << stageIndex) != 0) {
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
     * Fills and returns the caller's array, so updateActors reuses Actor.bounds rather than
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
     * Builds the screen, loads saves, slot 1, resource names, the property table and game data,
     * then enters state 136 before switching to full-screen mode.
     */
    public Game() {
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
        hasSave = false;
        pauseMenuItems = new short[]{30, 31, 39, 38, 32, 43};
        pauseMenuItemsExtended = new short[]{30, 31, 39, 38, 32, 40, 43};
        tradeMode = 0;
        String[] tradeLabels = {"\u4e70", "\u5356"};
        numberKeyCodes = new int[]{48, 49, 50};
        numberKeyIndex = 0;
        hintPositions = new int[][]{{60, 10}, {140, 42}, {10, 75}, {88, 110}, {160, 150}, {35, 180}};
        new Random();
        firstFrame = true;
        loading = false;
        inputLocked = false;
        itemLimit = 27;
        inputTimer = 0;
        (screen = new GameScreen(Main.instance, 240, 320)).loadImages();
        screen.setKeyCodes(-6, -7);
        SaveStore.loadRecords();
        // Sets every record id to its own index.
        for (int index = 0; index < SaveStore.recordIds.length; index++) {
            SaveStore.recordIds[index] = index;
        }
        resetGameData();
        SaveStore.loadSlot(1);
        loadGliNames();
        loadPropertyTable();
        short soundValue = propertyTable[34][0];
        // The five Config options always start false here, whatever the property table holds.
        Config.optionSound = false;
        short vibrationValue = propertyTable[37][0];
        Config.optionVibration = false;
        short hintsValue = propertyTable[38][0];
        Config.optionHints = false;
        short autoSaveValue = propertyTable[39][0];
        Config.optionAutoSave = false;
        short speedValue = propertyTable[40][0];
        Config.optionSpeed = false;
        // The initial level and money come from rows 41 and 42 of the property table.
        Actor.initialLevel = (byte) propertyTable[41][0];
        Actor.initialMoney = propertyTable[42][0];
        GameData.load();
        strokeImage = loadImage("/str_gang.img");
        loadLogo();
        initPieces();
        RecipeList.init("/wuQiHechengList.bin");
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
            gliNames = new String[count = (stream = new DataInputStream(getClass()
                    .getResourceAsStream("/sGLIName.bin"))).readShort()];
            gliImages = new Image[gliCount = (byte) count];
            for (int index = 0; index < count; index++) {
                gliNames[index] = new StringBuffer("/").append(stream.readUTF()).toString();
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
    final void startGame() {
        actorShells = new Actor[300];
        nextShell = new short[300];
        prevShell = new short[300];
        drawNext = new short[300];
        tempIds = new int[300];
        for (int shell = 0; shell < 300; shell++) {
            actorShells[shell] = new Actor();
        }
        resetShells();
        stateTimer = 0;
        new Thread(this).start();
    }

    private static void exitApp() {
        Main.instance.destroyApp(true);
    }

    /**
     * Loops until exitRequested, running the screen until GameScreen.finished is set. frameStart
     * is only refreshed here once it is set, and the busy-wait also ends early if the clock goes
     * backwards.
     */
    public final void run() {
        while (!exitRequested) {
            if (!GameScreen.finished) {
                screen.run();
            } else {
                frameStart = System.currentTimeMillis();
            }
            Runtime.getRuntime();
            repaint();
            serviceRepaints();
            // wait out the rest of the 80 ms frame
            while (System.currentTimeMillis() < frameStart + 80L && System.currentTimeMillis() >= frameStart) {}
        }
        Main.instance.destroyApp(true);
    }

    /**
     * Repeated hides within 2 seconds are ignored. In state 8, outside a running script or
     * condition 1, the game switches to pause state 9 on page 1, with soundAllowed held false
     * across changeState and then restored.
     */
    protected final void hideNotify() {
        pauseAudio();
        paused = true;
        long now;
        if ((now = System.currentTimeMillis()) - lastHideTime > 2000L) {
            if (gameState == 8) {
                if (scriptPlaying && scriptRunning || checkCondition(1)) {
                    stopMusic();
                } else {
                    boolean savedSoundAllowed = soundAllowed;
                    stopMusic();
                    soundAllowed = false;
                    changeState(9);
                    pauseSelection = 0;
                    pauseCursor = 0;
                    pauseScroll = 0;
                    pauseConfirm = false;
                    pausePage = 1;
                    soundAllowed = savedSoundAllowed;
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
     * state-specific setup, then calls onStateChanged and requests garbage collection.
     */
    static void changeState(int state) {
        transitionStep = 0;
        previousState = (byte) gameState;
        gameState = state;
        stateStep = 0;
        stateTimer = 0;
        switch (gameState) {
            case 4:
                introStep = 0;
                introDelay = 9;
                introY = 166;
                break;
            case 12:
                initMenuState();
                break;
            case 26:
                listScroll = 0;
                listCursor = 0;
                ShopData.reset();
                break;
            case 27:
                storeCursor = 0;
                break;
            case 134:
                screen.loadLastImage();
                break;
            default:
                break;
        }
        onStateChanged();
        System.gc();
    }
}
