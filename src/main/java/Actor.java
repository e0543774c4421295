/*
 * Runs every in-game entity with one class: the three party heroes, enemies, projectiles, hit
 * sparks, pickups, board slots, exits and scripted figures, with typeId selecting the behaviour.
 * Instances sit in GameCore.actorShells, linked from GameCore.activeHead through nextShell;
 * activate or spawn fills a slot and despawn frees it. Each tick, update reads keys or AI intent
 * and sets moveState and the animation. resolveContacts then lands hits through onContact and
 * applyHit, and resolveTile and clampToBounds move the actor. render draws and advances the frame.
 * Positions are 24.8 fixed point, and many static fields are shared by all actors.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class Actor {
    /**
     * Party slots. The type 8 hero is registered in leadActor, type 5 in secondActor and type 6 in
     * thirdActor: by claimSlot for the controlled hero and by joinAsCompanion for the others. A
     * slot is set to null when its hero is removed, so readers test it before use.
     */
    static Actor leadActor;
    static Actor secondActor;
    static Actor thirdActor;
    private Actor parentActor;
    /**
     * Combat numbers of this actor. Attacks spawned by a hero get the same reference, so applyHit
     * computes their damage from the owner's attack and critical values.
     */
    Hero stats;
    private int idleTimer = 50;
    /**
     * Index of this actor's slot in GameCore.actorShells, or -1 while the slot is free. activate
     * refuses an actor whose index is set and update returns at once for -1. Other actors store
     * this index in targetIndex, ownerIndex and hitMask.
     */
    int shellIndex;
    /**
     * Index of the stage record that created the actor, used with GameCore.recordOffsets and
     * actorFlags. despawn(true) marks only non-negative indices, so actors made at run time leave
     * no record behind.
     */
    int stageIndex;
    private int pathTimer;
    /**
     * Sprite data for typeId: frame sequences, per-frame boxes and per-action movement records.
     * reset and deactivate null it, so the animation methods need an actor whose sheet has been
     * set again.
     */
    MeshData spriteSheet;
    /**
     * Current animation. It indexes spriteSheet.sequences, sequenceLengths and offsets, and many
     * branches of update compare it: 34 to 38 form the basic combo, and the skill chains start at
     * 39, 49 and 54.
     */
    int actionId;
    /**
     * Last basic-combo action to finish. While comboOpen is true the next attack plays lastAction
     * + 1, so each of 34 to 37 leads on to the following step.
     */
    private int lastAction;
    /**
     * Combo window. It opens when a combo step other than 38 finishes and closes after 5 ticks
     * counted in comboOpenTicks. A press inside the window continues the chain; a press after it
     * restarts at 34.
     */
    private boolean comboOpen;
    private int comboOpenTicks;
    /**
     * Extra 16-bit values from the stage record; their meaning depends on the type. Index 5 is the
     * board slot of a type 21 actor, and indices 0 to 4 are the kill goal and gate records of the
     * type 45 goal.
     */
    short[] stageParams;
    /**
     * Vertical flip read from bit 2 of the record flags. It flips every box except the body box
     * (part 0), and the drawn frame.
     */
    boolean upsideDown;
    boolean mirrored;
    /**
     * Behaviour state. 1 and 2 walk toward negative and positive x, 3 and 4 walk along y, 5 is the
     * basic attack, 8 and 9 are hit reactions, 10 to 26 are skills, 28 is dying and 32 a short
     * pause; enemies also use 33 to 44. It indexes stateFlags, so it must stay below 52.
     */
    int moveState;
    /**
     * Fixed-point position: 25600 is pixel 100, and the boxes and drawing use posX >> 8.
     */
    int posX;
    int posY;
    /**
     * Horizontal value of the action's movement record, negated when mirrored. The tile pass adds
     * it to posX each tick; effect updates instead add it to accX, so there it acts as an
     * acceleration.
     */
    private int velX;
    private int velY;
    /**
     * Second horizontal value of the movement record, also negated when mirrored. Projectile and
     * effect updates add it to posX and then grow it by velX.
     */
    private int accX;
    private int accY;
    /**
     * Copy of velX and velY taken by saveMove, so pushX and pushY can spend velocity in steps and
     * restoreMove can put it back afterwards.
     */
    private int savedVelX;
    private int savedVelY;
    /**
     * Draw-order key. Stage records supply it, spawned attacks derive it from their owner, and hit
     * effects use 340 or 341.
     */
    int depth;
    /**
     * Class of the actor. It picks the sprite sheet and stats, and the branch taken in update,
     * initState, render and onContact.
     */
    int typeId;
    int pathCounter;
    private int moveCounter;
    /**
     * Shared 4-byte scratch for one frame box read from spriteSheet.frameBoxes. It is static, so
     * readFrameBounds copies it into the caller's array before returning.
     */
    private static byte[] frameBuffer = new byte[4];
    /**
     * Ticks the current frame has been shown; advanceFrame moves on once this reaches frameLength.
     */
    private int frameCounter;
    private int frameLength;
    /**
     * Frame number decoded from the current sequence entry. It selects the image to draw and,
     * multiplied by 12, the frame's box record.
     */
    private int frameIndexCache;
    /**
     * Position within the action's sequence, at two bytes per step. It is -1 right after the last
     * step, which is when animDone is set.
     */
    private int frameStep;
    /**
     * Set when the sequence has played through once and cleared only by setAnimation, so many
     * states wait on it before chaining to the next action.
     */
    boolean animDone;
    private int pauseCounter;
    private byte clipTimer = 0;
    /**
     * Shell index of an actor kept on this boss's position at every render and freed when the boss
     * dies; -1 when there is none.
     */
    private int linkedIndex;
    /**
     * Shadow y latched the first time a type 5, 6 or 8 hero is drawn in state 28. It keeps the
     * shadow in place during death actions 12 and 14 to 16, and is reset to 0 when a death
     * sequence starts.
     */
    private static int cachedY = 0;
    /**
     * Row of GameCore.scriptData this actor plays in the current script. It is set to -1 when a
     * newer type 18 actor takes the script over.
     */
    int scriptSlot;
    /**
     * Keyframe that updateScript last used; it moves forward or back as the script frame changes.
     */
    int scriptIndex = 0;
    /**
     * Shared by all actors. It is set when a keyframe fires its trigger, and then stops every
     * updateScript as well as the companion release checks in update and updateCompanion.
     */
    static boolean scriptDone = false;
    /**
     * Shared scratch boxes in left, top, right, bottom order. readFrameBounds writes them in
     * place, so a box read into one must be used before the next call that reuses the same buffer.
     */
    static short[] boundsBuffer = new short[4];
    static short[] scratchBounds = new short[4];
    private static short[] tmpBounds = new short[4];
    private static short[] boundsA = new short[4];
    private static short[] boundsB = new short[4];
    private int aiTicks;
    /**
     * Team. It is -1 until initState assigns one, 0 for the party and its attacks, and 1 for
     * enemies and their attacks. isEnemy and onContact compare it so that a side hurts only the
     * other side.
     */
    byte side = -1;
    /**
     * Set for spawned attack effects and by updateSelf. A passive actor draws no shadow, takes no
     * damage in onContact, and uses the ranged attack and critical values in applyHit.
     */
    private boolean passive = false;
    /**
     * When set, applyHit leaves HP unchanged and never reports a kill, while damage numbers and
     * rewards still appear.
     */
    private boolean invulnerable = false;
    /**
     * Which party hero takes input: 0 for the type 8 hero, 1 for type 5, 2 for type 6. The other
     * two run companion AI, and many checks pair this value with the matching party slot.
     */
    static byte playerIndex = 0;
    private static int[] stateFlags;
    /**
     * State bits. 1 skips the tile pass and shields from hits, 2 shields from hits, 4 is set on
     * type 13 objects, 8 marks an enemy attack, 16 marks a party attack, and 32 keeps the actor's
     * own attack box from landing.
     */
    private int flagBits;
    /**
     * Eight x, y pixel offsets per row for type 5's skill effects; spawnAttackEffect reads only
     * row 0, stepping with attackCursor.
     */
    private static byte[][][] attackPattern;
    /**
     * Step in attackPattern of the next effect; it is reset when a skill chain ends.
     */
    private static int attackCursor;
    /**
     * spawnProjectile reads row 1, stepping with spawnCursor; the length of row 0 also bounds
     * attackCursor.
     */
    private static byte[][][] spawnPattern;
    private static int spawnCursor;
    /**
     * Twelve offsets, three rings of four, where spawnBurst places its type 26 effects.
     */
    private static byte[][][] skillPattern;
    /**
     * One ring of four offsets used by spawnEffectAt.
     */
    private static byte[][][] burstPattern;
    /**
     * Set by clampToBounds when the map edge pushed the actor back. It is cleared before each
     * contact and movement pass, so the AI sees only the last pass's result and uses it to turn
     * round or drop a target.
     */
    private boolean blocked;
    /**
     * Written in onContact on the attacking actor. It is true when a boss is hit while attackRound
     * is under 5, which steers the boss reaction into the branch that needs waveTimer to be
     * running.
     */
    private boolean useSpecial = false;
    /**
     * Enemy attacks started in the current round, shared by all enemies. When it equals
     * attackLimit no enemy may start another attack until updateAi has counted waveTimer past
     * waveLimit.
     */
    private static byte attackRound;
    /**
     * Enemy attacks allowed per round; updateAi and onContact compare attackRound with it.
     */
    static byte attackLimit;
    /**
     * Pause in ticks after a full round, compared with waveTimer before attackRound resets.
     */
    static int waveLimit;
    /**
     * Chooses the variant spawnSkill uses in state 43; it starts at 0.
     */
    private static int skillVariant;
    /**
     * Extra horizontal reach in pixels that the AI adds to the target's foot width before
     * attacking. In chooseAction the value 90 makes a type 6 hero use skill A.
     */
    private short attackRange;
    /**
     * Set when the AI chose to stand after an attack; approach and retreat logic is skipped until
     * it is cleared.
     */
    private boolean holdFlag = false;
    /**
     * Set when the AI was blocked near its target; on the next tick the actor takes one step and
     * tries to attack.
     */
    private boolean chaseFlag = false;
    /**
     * True while the AI holds a target; cleared whenever it drops one.
     */
    private boolean aiMoving = false;
    /**
     * Ticks spent backing away from a target that is too close; at 10 the actor attacks anyway.
     * From 5 on, an enemy's hit reaction ends in a counterattack.
     */
    private short retreatCount = 0;
    /**
     * -1 while a round is open. It counts up once attackRound reaches attackLimit, and every
     * enemy's update advances it.
     */
    private static int waveTimer;
    /**
     * Shell index of the actor this AI is after, or -1. It is cleared when the target dies, leaves
     * range, or is removed.
     */
    private int targetIndex = -1;
    /**
     * Virtual keys written by the AI. aimFlags holds the attack bit from pressAttack and aimDirs
     * the direction bits from pressDirection; hasAimFlag and hasAimDir read them in place of real
     * keys.
     */
    private int aimFlags;
    private int aimDirs;
    /**
     * First column (or row) scanned by scanGridX or scanGridY. pushX and pushY measure grid
     * offsets from it.
     */
    private static int gridX;
    /**
     * Lookahead of collision tiles: one row per scanned line, five cells ahead, each -1 when
     * passable.
     */
    private static byte[][] gridMap;
    /**
     * Shell index of the actor that spawned this attack, or -1. Contacts between an attack and its
     * owner are skipped in both directions.
     */
    private int ownerIndex = -1;
    /**
     * Set by handleEvent when a hero reaches a listed frame; flushDraw then draws the overlay once
     * and clears it.
     */
    static boolean overlayPending;
    /**
     * Hit combo of the controlled hero, shared. It resets after 20 ticks without a hit or when the
     * lead is hit.
     */
    static short comboCount;
    // Zeroed when a task or a script starts.
    static int counter;
    /**
     * Ticks since the controlled hero last landed a hit; reaching 20 clears comboCount.
     */
    private static short comboTimer;
    /**
     * Bits 1 << shellIndex of the actors this attack has already hit; onContact skips a target
     * whose bit is set.
     */
    private int hitMask = 0;
    /**
     * Shell index of the boss most recently hit. render draws the boss bar only for that actor.
     */
    private static int lastAttacker;
    /**
     * Ticks during which a flinching hero cannot be hit; onContact sets it to 10 and update counts
     * it down.
     */
    private byte stunTimer = 0;
    /**
     * Set on an actor while the controlled hero's feet overlap it. tryMove uses it to take a piece
     * away when the lead steps off a type 21 board slot.
     */
    private boolean contactFlag = false;
    /**
     * Whether the latest applyHit rolled a critical; onContact picks the hit effect by it.
     */
    private static boolean lastHitCritical;
    /**
     * Length in ticks of each step of the sequence that follows the controlled hero's death.
     */
    private static byte[] phaseDurations;
    /**
     * Current step of the death sequence; hero death animations switch at set values of it.
     */
    private static byte phase;
    private static byte phaseTicks;
    /**
     * True while the death sequence runs; update and render consult isPhasePaused while it is set.
     */
    static boolean phaseActive;
    /**
     * Set when HP reaches zero. Dead heroes ignore input, and dead actors are skipped as targets
     * and take no further hits.
     */
    boolean dead = false;
    /**
     * Set when the uncontrolled lead finishes dying; companions of player 1 then stop following
     * the lead.
     */
    static boolean leadDown;
    /**
     * Set when the death sequence runs past its last step. After that only the lead actor updates,
     * and a confirm press while a hero shows action 12 moves to game state 19.
     */
    static boolean gameOver;
    /**
     * Item carried by a type 35 pickup; tryMove collects it when the controlled hero touches the
     * pickup.
     */
    private Hero2 itemDrop;
    /**
     * Kills needed before the type 45 goal opens the exits.
     */
    private static short bossGoal;
    /**
     * Kills counted toward bossGoal. applyHit and the type 4 branch of onContact raise it, and
     * initState resets it for a goal with action 0.
     */
    private static short killTally;
    static int killCount;
    /**
     * True while a type 29 critical marker exists, so only one is shown; it is cleared when that
     * marker's animation ends.
     */
    private static boolean critMarkShown;

    static {
        // Default flags per state, 52 entries, stored in stateFlags below.
        int[] table = new int[52];
        table[10] = 2;
        table[11] = 2;
        table[12] = 2;
        table[13] = 2;
        table[14] = 2;
        table[15] = 2;
        table[16] = 34;
        table[17] = 34;
        table[18] = 34;
        table[19] = 34;
        table[20] = 34;
        table[21] = 34;
        table[22] = 34;
        table[23] = 34;
        table[24] = 34;
        table[25] = 34;
        table[26] = 34;
        table[27] = 34;
        table[28] = 2;
        stateFlags = table;
        // Each row holds eight x, y offsets in pixels. Only row 0 is read, and spawnAttackEffect
        // scales its x offsets by the facing.
        attackPattern = new byte[][][]{
                {{20, 20}, {42, 10}, {62, 10}, {0, 0}, {20, 20}, {42, 10}, {42, 15}, {0, 25}},
                {{40, -10}, {62, -20}, {42, -20}, {20, -42}, {40, -30}, {42, -10}, {62, -20}, {20, -12}},
                {{60, -30}, {82, -50}, {82, -30}, {40, -42}, {60, -60}, {62, -50}, {82, -50}, {40, -42}}};
        attackCursor = 0;
        // spawnProjectile walks row 1 in order, wrapping back to the first offset after the
        // eighth.
        spawnPattern = new byte[][][]{
                {{-20, -60}, {-42, -50}, {42, -50}, {0, -42}, {20, -60}, {-42, -50}, {42, -50}, {0, -42}},
                {{-40, -70}, {-62, -50}, {62, -50}, {20, -42}, {40, -60}, {-62, -50}, {62, -50}, {20, -42}},
                {{-60, -80}, {-82, -50}, {82, -50}, {40, -42}, {60, -60}, {-82, -50}, {82, -50}, {40, -42}}};
        spawnCursor = 0;
        byte[][][] unusedRing = new byte[][][]{
                {{0, 32}, {-42, 0}, {42, 0}, {0, -42}},
                {{0, 52}, {-62, 0}, {62, 0}, {0, -62}},
                {{0, 72}, {-92, 0}, {92, 0}, {0, -92}}};
        // Three rings of four points; spawnBurst spawns at all twelve.
        skillPattern = new byte[][][]{{{-61, 8}, {61, 8}, {-61, -8}, {61, -8}}, {{-50, 28}, {50, 28}, {-50, -28}, {50, -28}},
                {{-18, 31}, {18, 31}, {-18, -31}, {18, -31}}};
        burstPattern = new byte[][][]{{{0, 52}, {-72, 0}, {72, 0}, {0, -72}}};
        short[][][] unusedPath = new short[][][]{
                {{0, 30}, {30, 300}, {60, 300}, {90, 300}, {120, 300}, {150, 300}, {180, 300}, {210, 300},
                        {240, 300}, {270, 30}},
                {{20, 0}, {50, 0}, {80, 0}, {110, 0}, {140, 0}, {170, 0}, {200, 0}, {230, 0}, {260, 0}, {290, 0}},
                {{40, -30}, {70, -30}, {100, -30}, {130, -30}, {150, -30}, {180, -30}, {210, -30},
                        {240, -30}, {270, -30}, {300, -30}}};
        // Rounds start open, with no attacks counted and waveTimer at -1, so enemies may attack as
        // soon as they get close.
        attackRound = 0;
        skillVariant = 0;
        waveTimer = -1;
        short[] unusedSteps = new short[]{0, 100, 100, 200, 200, 500};
        int[] unusedColors = new int[]{16711680, 16777215, 0};
        overlayPending = false;
        comboCount = 0;
        comboTimer = 0;
        // Thirty death-sequence steps; tickPhase ends the sequence after the last one.
        phaseDurations = new byte[30];
        phase = 0;
        phaseTicks = 0;
        phaseActive = false;
        leadDown = false;
        gameOver = false;
        bossGoal = 0;
        killTally = 0;
        killCount = 0;
        critMarkShown = false;
    }

    /**
     * A new actor starts with shellIndex -1, which activate and update treat as a free slot.
     */
    public Actor() {
        shellIndex = -1;
    }

    /**
     * Fills the actor from stage record stage and binds it to slot shell; a negative stage leaves
     * typeId -1 and reads no record. Returns false, changing nothing, when the actor is already
     * live.
     */
    final boolean activate(int shell, int stage) {
        // A slot that already holds a shell index is refused; callers must deactivate before
        // reusing the actor.
        if (shellIndex >= 0) {
            return false;
        }
        stageIndex = stage;
        // reset() clears stageParams and spriteSheet, so it must run before the stage record fills
        // them again.
        reset();
        if (stage >= 0) {
            // Record layout after a two-byte skip: type, action, 4-byte flags, depth, parameter
            // byte count, x, y, eight more bytes, then the parameters.
            byte[] data = GameCore.chunkData;
            int offset = GameCore.recordOffsets[stage];
            offset += 2;
            typeId = data[offset++];
            actionId = data[offset++];
            int flags = GameCore.readBigEndianInt(data, offset, 4);
            offset += 4;
            // Flag bit 1 mirrors the actor and bit 2 flips it vertically.
            mirrored = (flags & 1) != 0;
            upsideDown = (flags & 2) != 0;
            depth = data[offset++];
            // A negative depth byte maps above 340: -5 becomes 345, which sorts the actor among
            // the 340-range depths that hit effects use.
            if (depth < 0) {
                depth = Math.abs(depth) + 340;
            }
            // The count byte is in bytes and is halved to get 16-bit parameters: 10 gives 5
            // shorts.
            int paramCount = data[offset++] >> 1;
            stageParams = new short[paramCount];
            // positions are kept in 24.8 fixed point
            posX = GameCore.readBigEndianInt(data, offset, 2) << 8;
            offset += 2;
            posY = GameCore.readBigEndianInt(data, offset, 2) << 8;
            offset += 2;
            // Eight record bytes here are skipped.
            offset += 8;
            if (paramCount > 0) {
                for (int index = 0; index < paramCount; index++) {
                    stageParams[index] = (short) GameCore.readBigEndianInt(data, offset, 2);
                    offset += 2;
                }
            }
            // The sheet must be set before setAnimation, which reads its sequences and movement
            // records.
            spriteSheet = GameCore.sprites[typeId];
            setAnimation(actionId, true);
        } else {
            typeId = -1;
        }
        // shellIndex is set last, so a failed or partial setup never marks the slot as live.
        shellIndex = shell;
        return true;
    }

    /**
     * Clears orientation and sprite and frees the slot; returns false when the actor was already
     * free. Velocities and parameters are left as they were.
     */
    final boolean deactivate() {
        mirrored = false;
        upsideDown = false;
        if (spriteSheet != null) {
            spriteSheet = null;
        }
        if (shellIndex < 0) {
            return false;
        }
        int unusedState = 32;
        shellIndex = -1;
        return true;
    }

    /**
     * Takes a slot from GameCore.activateActor, places the actor at (x, y) in 24.8 fixed point,
     * and starts animation unless it is -1. initState runs afterwards so that side, stats and
     * flags follow typeId; callers that set ownerIndex, stats, side or flags after the call
     * override those defaults.
     */
    static Actor spawn(int typeId, int animation, int x, int y, boolean mirror) {
        Actor spawned = GameCore.activateActor(-1, true);
        spawned.posX = x;
        spawned.posY = y;
        spawned.typeId = typeId;
        spawned.spriteSheet = GameCore.sprites[typeId];
        spawned.passive = false;
        spawned.mirrored = mirror;
        spawned.depth = 11;
        spawned.targetIndex = -1;
        if (animation != -1) {
            spawned.setAnimation(animation, true);
        }
        // initState reads typeId and passive, so it must run after they are assigned.
        spawned.initState();
        return spawned;
    }

    /**
     * Same as spawn, but passive is set before initState, so hero types skip claiming a party slot
     * and type 1 skips its stats.
     */
    private static Actor spawnPassive(int typeId, int animation, int x, int y, boolean mirror, boolean flag) {
        Actor spawned = GameCore.activateActor(-1, true);
        spawned.posX = x;
        spawned.posY = y;
        spawned.passive = true;
        spawned.typeId = typeId;
        spawned.spriteSheet = GameCore.sprites[typeId];
        spawned.mirrored = mirror;
        spawned.depth = 11;
        spawned.targetIndex = -1;
        if (animation != -1) {
            spawned.setAnimation(animation, true);
        }
        spawned.initState();
        return spawned;
    }

    /**
     * Frees the actor's slot; with markGone, the level record is marked with bit 0x400 so the
     * stage knows this entity is gone.
     */
    private void despawn(boolean markGone) {
        GameCore.deactivateShell(shellIndex);
        // Actors made at run time have a negative stageIndex and leave no mark.
        if (markGone && stageIndex > -1) {
            GameCore.actorFlags[stageIndex] |= 0x400;
        }
    }

    /**
     * Clears motion, timers, links, parameters and sprite before a stage record fills the actor
     * again; always returns true.
     */
    final boolean reset() {
        velX = 0;
        velY = 0;
        accX = 0;
        accY = 0;
        depth = -1;
        pauseCounter = 0;
        pathTimer = 0;
        pathCounter = 0;
        moveCounter = 0;
        idleTimer = 50;
        parentActor = null;
        stageParams = null;
        spriteSheet = null;
        passive = false;
        return true;
    }

    /**
     * Writes into bounds the world-pixel box of the current frame. Part 0 is the body, part 1 the
     * attack box (empty, left equal to right, on frames that do not strike), part 2 the type's
     * fixed box, and any other value the frame's third box. Each frame has 12 bytes in frameBoxes,
     * four per part. bounds is returned, so calls can be nested.
     */
    final short[] readFrameBounds(int part, short[] bounds) {
        // frameIndexCache 7 selects bytes 84 to 95.
        int frameOffset = frameIndexCache * 12;
        try {
            if (part != 2) {
                if (part == 0) {
                    if (spriteSheet != null) {
                        System.arraycopy(spriteSheet.frameBoxes, frameOffset, frameBuffer, 0, 4);
                    }
                } else if (part == 1) {
                    if (spriteSheet != null) {
                        System.arraycopy(spriteSheet.frameBoxes, frameOffset + 4, frameBuffer, 0, 4);
                    }
                } else if (spriteSheet != null) {
                    System.arraycopy(spriteSheet.frameBoxes, frameOffset + 8, frameBuffer, 0, 4);
                }
                bounds[0] = frameBuffer[0];
                bounds[1] = frameBuffer[1];
                bounds[2] = frameBuffer[2];
                bounds[3] = frameBuffer[3];
                // Mirroring reflects the box around the actor's x: offsets [-10, 30] become [-30,
                // 10]. Part 0 is never flipped.
                if (mirrored && part != 0) {
                    short swap = bounds[0];
                    bounds[0] = (short) -bounds[2];
                    bounds[2] = (short) -swap;
                }
                if (upsideDown && part != 0) {
                    short swap = bounds[1];
                    bounds[1] = (short) -bounds[3];
                    bounds[3] = (short) -swap;
                }
                // Frame offsets are relative to the actor, so the box is moved to its pixel
                // position.
                RandomUtil.translate(bounds, posX >> 8, posY >> 8);
            } else {
                // Part 2 copies the type's box from GameCore.actorBounds, four entries per type,
                // without moving it to the actor.
                System.arraycopy(GameCore.actorBounds, typeId << 2, bounds, 0, 4);
            }
        } catch (Exception ignored) {
        }
        return bounds;
    }

    /**
     * Body box cut down to its bottom 20 pixels: a bottom of 150 gives a top of 130. Targeting,
     * actor-to-actor blocking and the AI reach checks all use this strip, so actors meet by their
     * feet rather than their whole sprites.
     */
    private short[] readFootBounds(int part, short[] bounds) {
        readFrameBounds(0, tmpBounds);
        tmpBounds[1] = (short) (tmpBounds[3] - 20);
        System.arraycopy(tmpBounds, 0, bounds, 0, bounds.length);
        return bounds;
    }

    /**
     * Starts action from its first frame, unless it is already playing and restart is false. Loads
     * the action's movement, clears animDone and zeroes aiTicks.
     */
    private void setAnimation(int action, boolean restart) {
        if (action == -1) {
            System.out.println("Unnnnnnnnnnnnnndefinedddddddddddddd");
        }
        // Calling this every tick with restart false keeps a running loop from restarting.
        if (action == actionId && !restart) {
            return;
        }
        animDone = false;
        actionId = action;
        frameStep = 0;
        frameCounter = 0;
        decodeFrame();
        loadFrameVelocity();
        aiTicks = 0;
    }

    /**
     * Each action has a four-entry record in spriteSheet.positions at offsets[actionId] * 4: x, y,
     * second x, second y. Both x values flip when mirrored. Calling this again after setMirrored
     * refreshes the sign, which the input code does on every turn.
     */
    void loadFrameVelocity() {
        byte animIndex = spriteSheet.offsets[actionId];
        accY = 0;
        velY = 0;
        velY = spriteSheet.positions[(animIndex << 2) + 1];
        accY = spriteSheet.positions[(animIndex << 2) + 3];
        velX = 0;
        accX = 0;
        velX = spriteSheet.positions[animIndex << 2];
        if (mirrored) {
            velX = -velX;
        }
        accX = spriteSheet.positions[(animIndex << 2) + 2];
        if (mirrored) {
            accX = -accX;
        }
    }

    /**
     * Changes only the facing; velocities keep their sign until loadFrameVelocity runs again.
     */
    private void setMirrored(boolean mirror) {
        if (mirrored == mirror) {
            return;
        }
        mirrored = mirror;
    }

    /**
     * States 3 and 4 both play action 2, so state 4 loads the same record and then reverses both y
     * values.
     */
    private void negateVelocityY() {
        velY = -velY;
        accY = -accY;
    }

    /**
     * Counts one tick on the current frame and moves to the next sequence step once frameLength is
     * reached. After the last step it sets frameStep -1 and animDone and returns 0. On the next
     * call frameStep goes from -1 to 0 and the sequence starts over, while animDone stays true
     * until setAnimation clears it; that is how walk and idle loops repeat.
     */
    private int advanceFrame() {
        if (frameCounter >= 0) {
            frameCounter++;
        }
        if (frameCounter < frameLength) {
            return frameIndexCache;
        }
        // Example: steps lasting 3 and 2 ticks show frame A three times and B twice, then set
        // animDone.
        frameStep++;
        try {
            if (frameStep >= spriteSheet.sequenceLengths[actionId]) {
                frameStep = -1;
                animDone = true;
                return 0;
            }
        } catch (Exception ignored) {
        }
        frameCounter = 0;
        decodeFrame();
        return frameIndexCache;
    }

    private void decodeFrame() {
        // upper bits hold the frame index, the low 5 bits its duration
        int packed = (spriteSheet.sequences[actionId][frameStep << 1] << 8) + (spriteSheet.sequences[actionId][(frameStep << 1) + 1] & 0xff);
        // The sequence step holds two bytes with the high one signed: 0x01, 0x43 give 0x143 = 323,
        // which is frame 10 with a length of 3.
        frameIndexCache = packed >> 5;
        frameLength = packed & 0x1f;
    }

    /**
     * Draws the shadow, the frame and, for the last-hit boss, its health bar, then advances the
     * animation unless frames are held. Because advanceFrame runs only here, animDone and the
     * attack-frame checks in update rely on the actor having been rendered.
     */
    final void render(Graphics graphics) {
        try {
            // Type 45, the kill goal, draws nothing and its animation never advances.
            if (typeId == 45) {
                return;
            }
            // Heroes and monsters get a ground shadow; passive effects do not.
            if ((GameCore.isHeroClass(typeId) || GameCore.isAlwaysActive(this)) && !passive) {
                readFrameBounds(0, boundsBuffer);
                // The shadow is centred under the body: a box from 40 to 80 gives 60, minus the
                // camera x.
                int centerX = boundsBuffer[0] + (boundsBuffer[2] - boundsBuffer[0] >> 1) - GameCore.cameraX;
                int centerY;
                if (typeId != 8 && typeId != 5 && typeId != 6) {
                    centerY = boundsBuffer[3] - (GameCore.shadowHeight >> 1);
                } else {
                    // Hero types 8, 5 and 6 latch cachedY once in state 28 and use it during death
                    // actions 12 and 14 to 16, so the shadow stays put while those frames play.
                    if (moveState == 28 && cachedY == 0) {
                        cachedY = boundsBuffer[3] - (GameCore.shadowHeight >> 1);
                    }
                    if (actionId == 14) {
                        centerY = cachedY;
                    } else if (actionId == 15) {
                        centerY = cachedY;
                    } else if (actionId == 16) {
                        centerY = cachedY;
                    } else if (actionId == 12) {
                        centerY = cachedY;
                    } else {
                        centerY = boundsBuffer[3] - (GameCore.shadowHeight >> 1);
                    }
                }
                // Anchor 24 puts the image's right edge at the centre and anchor 20 puts the
                // mirrored copy (transform 2) with its left edge there, so two halves form one
                // symmetric shadow.
                graphics.drawImage(GameCore.shadowImage, centerX, centerY, 24);
                GameCore.drawRegion(GameCore.shadowImage, 0, 0, GameCore.shadowWidth, GameCore.shadowHeight, 2, centerX, centerY, 20);
            }
            // A boss drags its linked actor along, so both render at the same spot.
            if (GameCore.isAlwaysActive(this) && !passive && stats.boss && linkedIndex != -1) {
                GameCore.actorShells[linkedIndex].posX = posX;
                GameCore.actorShells[linkedIndex].posY = posY;
            }
            // Hidden classes and type 29 are drawn at their world coordinates without subtracting
            // the camera.
            if (GameCore.isHiddenClass(typeId)) {
                spriteSheet.drawFrame(0, frameIndexCache, posX >> 8, posY >> 8, mirrored, upsideDown);
            } else if (typeId == 29) {
                spriteSheet.drawFrame(0, frameIndexCache, posX >> 8, posY >> 8, mirrored, upsideDown);
            } else {
                int offset = 0;
                // Hero sheets hold one copy of their frames per weapon tier: level below 20 is
                // tier 0, below 40 tier 1, below 100 tier 2. A type 8 hero at level 30 draws frame
                // + 62.
                if (typeId == 8 && leadActor != null) {
                    int tier = 0;
                    if (GameCore.players[0].weaponLevel < 20) {
                        tier = 0;
                    } else if (GameCore.players[0].weaponLevel < 40) {
                        tier = 1;
                    } else if (GameCore.players[0].weaponLevel < 100) {
                        tier = 2;
                    }
                    offset = tier * 62;
                } else if (typeId == 5 && GameCore.players[1] != null && !GameCore.secondDown) {
                    int tier = 0;
                    if (GameCore.players[1].weaponLevel < 20) {
                        tier = 0;
                    } else if (GameCore.players[1].weaponLevel < 40) {
                        tier = 1;
                    } else if (GameCore.players[1].weaponLevel < 100) {
                        tier = 2;
                    }
                    offset = tier * 78;
                } else if (typeId == 6 && GameCore.players[2] != null && !GameCore.thirdDown) {
                    int tier = 0;
                    if (GameCore.players[2].weaponLevel < 20) {
                        tier = 0;
                    } else if (GameCore.players[2].weaponLevel < 40) {
                        tier = 1;
                    } else if (GameCore.players[2].weaponLevel < 100) {
                        tier = 2;
                    }
                    offset = tier * 69;
                }
                // Type 18 never draws its sprite here.
                if (typeId != 18) {
                    spriteSheet.drawFrame(0, frameIndexCache + offset, (posX >> 8) - GameCore.cameraX, (posY >> 8) - GameCore.cameraY, mirrored, upsideDown);
                }
            }
            clipTimer--;
            // Resets the clip to the 240-pixel-wide view before the boss bar and later drawing.
            graphics.setClip(0, 0, 240, Config.viewHeight);
            readFrameBounds(0, boundsBuffer);
            if (GameCore.isAlwaysActive(this) && !passive && stats.boss && lastAttacker == shellIndex) {
                stats.drawBossBar(graphics, 120, 20);
            }
            // In game states 9 and 10 frames do not advance.
            if (GameCore.gameState == 9 || GameCore.gameState == 10) {
                return;
            }
            clipTimer = 0;
            // Frames hold while Entry.canAct() is true, a death step is running, the game is
            // paused, or it is over.
            if (Entry.canAct() || isPhasePaused() || GameCore.paused || gameOver) {
                return;
            }
            // During play only actors for which GameCore.onPlayerTurn is true animate.
            if (GameCore.isPlaying()) {
                if (GameCore.onPlayerTurn(this)) {
                    advanceFrame();
                    return;
                }
                return;
            }
            advanceFrame();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Moves a scripted figure along its keyframe track. Keyframes are 9 bytes: frame, action,
     * trigger short, x short, y short and flags (4 removes the actor, 1 mirrors it). The loop
     * walks scriptIndex until it brackets GameCore.scriptFrame, applies a keyframe on an exact
     * frame match, then interpolates the position toward the next keyframe at three script ticks
     * per frame.
     */
    final void updateScript() {
        if (scriptDone) {
            return;
        }
        // The row comes from the running script and this actor's scriptSlot; its length divided by
        // 9 is the keyframe count.
        byte[] keyframes = GameCore.scriptData[GameCore.currentScript][scriptSlot];
        int count = keyframes.length / 9;
        int entry;
        while (true) {
            entry = scriptIndex * 9;
            byte entryFlags = keyframes[entry + 8];
            if (GameCore.scriptFrame == (keyframes[entry] & 0xff)) {
                // Actions fire only when scriptTime is a multiple of 3, the first tick of the
                // matching frame, so a keyframe is not reapplied on the next two ticks.
                if (GameCore.scriptTime % 3 == 0) {
                    // Flag 4 removes the actor for good and marks its stage record gone.
                    if ((entryFlags & 4) != 0) {
                        GameCore.deactivateShell(shellIndex);
                        GameCore.actorFlags[stageIndex] |= 0x400;
                        return;
                    }
                    int actionValue = keyframes[entry + 1] & 0xff;
                    mirrored = (entryFlags & 1) == 1;
                    setMirrored(mirrored);
                    setAnimation(actionValue, true);
                    short triggerResult = GameCore.makeShort(keyframes[entry + 2], keyframes[entry + 2 + 1]);
                    // A non-negative trigger stops every script actor, because scriptDone is
                    // static, and hands the id to GameCore.fireTrigger.
                    if (triggerResult >= 0) {
                        scriptDone = true;
                        GameCore.fireTrigger(triggerResult);
                        return;
                    }
                }
                break;
            }
            // Stops searching when past the last keyframe or strictly between this keyframe and
            // the next.
            if (GameCore.scriptFrame > (keyframes[keyframes.length - 9] & 0xff) || GameCore.scriptFrame > (keyframes[entry] & 0xff) && GameCore.scriptFrame < (keyframes[entry + 9] & 0xff)) {
                break;
            }
            // Script time moved back, so the previous keyframe is tried; at index 0 there is
            // nothing earlier and the position is left as it is.
            if (GameCore.scriptFrame < (keyframes[entry] & 0xff)) {
                scriptIndex--;
                if (scriptIndex < 0) {
                    scriptIndex = 0;
                    return;
                }
                continue;
            }
            // At or past the next keyframe: move forward and test again.
            if (GameCore.scriptFrame >= (keyframes[entry + 9] & 0xff)) {
                scriptIndex++;
            }
        }
        // The last keyframe has nothing to interpolate toward, so the position keeps its value.
        if (scriptIndex < count - 1) {
            short x1 = GameCore.makeShort(keyframes[entry + 4], keyframes[entry + 4 + 1]);
            short y1 = GameCore.makeShort(keyframes[entry + 6], keyframes[entry + 6 + 1]);
            short x2 = GameCore.makeShort(keyframes[entry + 4 + 9], keyframes[entry + 4 + 9 + 1]);
            short y2 = GameCore.makeShort(keyframes[entry + 6 + 9], keyframes[entry + 6 + 9 + 1]);
            // Example: keyframes at frames 10 (x 100) and 20 (x 160) at scriptTime 45 give span 30
            // and progress 15, so x = 100 + 60 * 15 / 30 = 130, stored as 130 << 8.
            int span = ((keyframes[entry + 9] & 0xff) - (keyframes[entry] & 0xff)) * 3;
            int progress = GameCore.scriptTime - (keyframes[entry] & 0xff) * 3;
            posX = x1 + (x2 - x1) * progress / span << 8;
            posY = y1 + (y2 - y1) * progress / span << 8;
        }
    }

    /**
     * Per-tick logic. Skips free slots, counts ticks and decides whether the world is running;
     * when it is not, only level 0 keeps updating. It then dispatches on typeId: enemies to
     * updateAi, heroes to input when controlled or to companion AI when not, effects and pickups
     * to their own handlers. Most paths end with handleEvent.
     */
    final void update() {
        if (shellIndex == -1) {
            return;
        }
        aiTicks++;
        idleTimer++;
        boolean running = false;
        // After game over only the lead actor keeps running, and GameCore.frozen stops everyone.
        if ((!gameOver || this == leadActor) && !GameCore.frozen) {
            clipTimer = 0;
            running = !Entry.canAct() && !isPhasePaused();
        }
        if (!running && GameCore.levelIndex != 0) {
            return;
        }
        switch (typeId) {
            case 0:
            case 1:
            case 2:
            case 3:
            case 4:
            case 7:
            case 9:
            case 12:
                // A passive enemy type is a thrown object and only flies.
                if (!passive) {
                    updateAi();
                    break;
                }
                updateProjectile();
                break;
            case 5:
                // Type 5 is the second hero: direct input when playerIndex is 1, updateCompanion
                // otherwise; a passive copy goes to updateSelf.
                if (playerIndex == 1) {
                    if (!passive) {
                        if (playerIndex == 1) {
                            switch (moveState) {
                                case 0:
                                case 1:
                                case 2:
                                case 3:
                                case 4:
                                    if (!dead) {
                                        // Input bit masks combine several keys per action;
                                        // GameCore.isJustPressed checks any of them. The earlier
                                        // branches win, so skills take priority over movement.
                                        if (GameCore.isJustPressed(1049088)) {
                                            // Starts or continues the basic combo.
                                            tryBasicAttack();
                                        } else if (GameCore.isJustPressed(32) | GameCore.isRectTapped(0, GameCore.buttonRects)) {
                                            GameCore.useSlot(this, 1);
                                        } else if (GameCore.isJustPressed(128) | GameCore.isRectTapped(1, GameCore.buttonRects)) {
                                            GameCore.useSlot(this, 3);
                                        } else if (GameCore.isJustPressed(2048)) {
                                            tryPowerSkill();
                                        } else if (GameCore.isJustPressed(8192)) {
                                            trySecondarySkill();
                                        } else if (GameCore.isJustPressed(16)) {
                                            tryTertiarySkill();
                                        } else if (GameCore.isJustPressed(260) || GameCore.isHeld(260)) {
                                            // Holding the same direction mid-cycle only keeps
                                            // moving; the walk restarts when coming from another
                                            // state or once the previous cycle has ended.
                                            if (moveState == 1 && !animDone) {
                                                break;
                                            }
                                            if (!mirrored) {
                                                setMirrored(true);
                                            }
                                            setAnimation(1, animDone);
                                            // Loaded again even when setAnimation returned early,
                                            // so a turn without a restart still flips velX.
                                            loadFrameVelocity();
                                            setState(1);
                                        } else if (GameCore.isJustPressed(1032) || GameCore.isHeld(1032)) {
                                            if (moveState == 2 && !animDone) {
                                                break;
                                            }
                                            if (mirrored) {
                                                setMirrored(false);
                                            }
                                            setAnimation(1, animDone);
                                            loadFrameVelocity();
                                            setState(2);
                                        } else if (GameCore.isJustPressed(65) || GameCore.isHeld(65)) {
                                            if (moveState == 3 && !animDone) {
                                                break;
                                            }
                                            setAnimation(2, animDone);
                                            loadFrameVelocity();
                                            setState(3);
                                        } else if (GameCore.isJustPressed(4098) || GameCore.isHeld(4098)) {
                                            if (moveState == 4 && !animDone) {
                                                break;
                                            }
                                            setAnimation(2, animDone);
                                            loadFrameVelocity();
                                            negateVelocityY();
                                            setState(4);
                                        } else if (!GameCore.isJustPressed(65536)) {
                                            setAnimation(0, false);
                                            setState(0);
                                        }
                                    }
                                    break;
                                case 5:
                                    // When a combo step ends, 38 closes the window and any other
                                    // step opens it for 5 ticks. A press on this same tick chains
                                    // at once; otherwise the hero returns to idle.
                                    if (animDone) {
                                        comboOpenTicks = 0;
                                        if (actionId == 38) {
                                            comboOpen = false;
                                        } else {
                                            comboOpen = true;
                                        }
                                        // Action 35 always flows on into 36 without a press.
                                        if (actionId == 35) {
                                            setAnimation(36, false);
                                            lastAction = actionId;
                                            break;
                                        }
                                        lastAction = actionId;
                                        if (GameCore.isJustPressed(1049088)) {
                                            tryBasicAttack();
                                            break;
                                        }
                                        setAnimation(0, false);
                                        setState(0);
                                    }
                                    break;
                                case 8:
                                    if (animDone) {
                                        setAnimation(0, false);
                                        setState(0);
                                    }
                                    break;
                                case 9:
                                    if (animDone) {
                                        setAnimation(0, false);
                                        setState(0);
                                    }
                                    break;
                                case 10:
                                case 11:
                                case 12:
                                case 13:
                                case 14:
                                    // Skill A plays actions 39 up to 39 + 2 * level A in turn.
                                    // Each tick on those actions whose attack box is not empty
                                    // spawns an effect from attackPattern and a type 16
                                    // projectile.
                                    if (typeId == 5) {
                                        if (animDone) {
                                            // Example: at level A 1 the chain runs 39, 40, 41 and
                                            // then returns to idle with attackCursor reset.
                                            if (actionId < 39 + (stats.getSkillLevelA() << 1)) {
                                                setAnimation(actionId + 1, true);
                                            } else {
                                                setAnimation(0, false);
                                                setState(0);
                                                attackCursor = 0;
                                            }
                                        }
                                        if (actionId <= 39 + (stats.getSkillLevelA() << 1)) {
                                            addFlags(2);
                                            readFrameBounds(1, boundsBuffer);
                                            if (boundsBuffer[0] != boundsBuffer[2]) {
                                                spawnAttackEffect(this);
                                                attackCursor++;
                                                boundsBuffer[1] = (short) (posY >> 8);
                                                int offsetX;
                                                // secondActor is this hero while playerIndex is 1,
                                                // so its facing sets the offset: 100 px ahead facing
                                                // right, 30 px behind the box edge when mirrored.
                                                if (secondActor.mirrored) {
                                                    offsetX = -30;
                                                } else {
                                                    offsetX = 100;
                                                }
                                                Actor spawned = spawnPassive(16, 6, (boundsBuffer[0] << 8) + (offsetX << 8), boundsBuffer[1] << 8, mirrored, true);
                                                spawned.ownerIndex = shellIndex;
                                                spawned.stats = stats;
                                                spawned.side = side;
                                                spawned.passive = true;
                                                spawned.depth = 20;
                                            }
                                        }
                                    }
                                    break;
                                case 16:
                                case 17:
                                case 18:
                                case 19:
                                case 20:
                                    // Skill B chains up to 49 + level B, and only that last action
                                    // fires its projectile.
                                    if (typeId == 5) {
                                        if (animDone) {
                                            if (actionId < 49 + stats.getSkillLevelB()) {
                                                setAnimation(actionId + 1, true);
                                            } else {
                                                setAnimation(0, false);
                                                setState(0);
                                                attackCursor = 0;
                                            }
                                        }
                                        if (actionId == 49 + stats.getSkillLevelB()) {
                                            addFlags(2);
                                            readFrameBounds(1, boundsBuffer);
                                            if (boundsBuffer[0] != boundsBuffer[2]) {
                                                boundsBuffer[1] = (short) (posY >> 8);
                                                int offsetX;
                                                if (secondActor.mirrored) {
                                                    // 20480 is 80 px in fixed point, added to the attack
                                                    // box's left edge.
                                                    offsetX = -20480;
                                                } else {
                                                    offsetX = 20480;
                                                }
                                                Actor spawned = spawnPassive(16, stats.getSkillLevelB(), (boundsBuffer[0] << 8) + offsetX, boundsBuffer[1] << 8, mirrored, true);
                                                spawned.ownerIndex = shellIndex;
                                                spawned.stats = stats;
                                                spawned.side = side;
                                                spawned.passive = true;
                                                spawned.depth = secondActor.depth + 1;
                                            }
                                        }
                                    }
                                    break;
                                case 22:
                                case 23:
                                case 24:
                                case 25:
                                case 26:
                                    // Skill C runs 54 to 56, then the hold action 57 + level C,
                                    // then the finisher 62 + level C, then idle. Movement stops on
                                    // entering the hold and again on entering the finisher.
                                    if (typeId == 5) {
                                        if (animDone) {
                                            if (actionId < 56) {
                                                clearFlag(32);
                                                setAnimation(actionId + 1, true);
                                            } else {
                                                accX = 0;
                                                velX = 0;
                                                accY = 0;
                                                velY = 0;
                                                if (actionId < 57) {
                                                    setAnimation(57 + stats.getSkillLevelC(), true);
                                                } else if (actionId < 62) {
                                                    setAnimation(62 + stats.getSkillLevelC(), true);
                                                } else {
                                                    setAnimation(0, false);
                                                    setState(0);
                                                }
                                            }
                                        }
                                        // Action 54 emits the beam once; forcing animDone makes
                                        // the next tick move on to 55.
                                        if (actionId == 54) {
                                            readFrameBounds(1, boundsBuffer);
                                            if (boundsBuffer[0] != boundsBuffer[2]) {
                                                spawnBeam(this);
                                                animDone = true;
                                            }
                                            break;
                                        }
                                        // In the hold the hero steers. Sideways keys turn it and
                                        // reload speed; up and down move along y at the horizontal
                                        // speed, upward being negative; no key stops it.
                                        if (actionId == 57 + stats.getSkillLevelC()) {
                                            if (GameCore.isJustPressed(260) || GameCore.isHeld(260)) {
                                                setMirrored(true);
                                                loadFrameVelocity();
                                            } else if (GameCore.isJustPressed(1032) || GameCore.isHeld(1032)) {
                                                setMirrored(false);
                                                loadFrameVelocity();
                                            } else if (GameCore.isJustPressed(65) || GameCore.isHeld(65)) {
                                                loadFrameVelocity();
                                                velY = -Math.abs(velX);
                                            } else if (GameCore.isJustPressed(4098) || GameCore.isHeld(4098)) {
                                                loadFrameVelocity();
                                                velY = -Math.abs(velX);
                                                negateVelocityY();
                                            } else {
                                                accX = 0;
                                                velX = 0;
                                                accY = 0;
                                                velY = 0;
                                            }
                                        }
                                    }
                                    break;
                                case 28:
                                    // Dying plays 14 at phase 3, 15 in phases 4 to 6, 16 in phases
                                    // 8 and 9, and 12 after phase 13, switching only once the
                                    // current action has finished.
                                    if (animDone && animDone) {
                                        if (phase == 3) {
                                            setAnimation(14, false);
                                        } else if (phase > 3 && phase < 7) {
                                            setAnimation(15, false);
                                        } else if (phase > 7 && phase < 10) {
                                            setAnimation(16, false);
                                        } else if (phase > 13) {
                                            setAnimation(12, false);
                                        }
                                    }
                                    // Once the game is over, a confirm press while action 12 shows
                                    // clears images and moves to game state 19.
                                    if (gameOver && actionId == 12 && GameCore.isJustPressed(1114624)) {
                                        GameCore.clearAllImages();
                                        GameCore.changeState(19);
                                    }
                                    break;
                                case 32:
                                    if (animDone) {
                                        setAnimation(0, false);
                                        setState(0);
                                    }
                                    break;
                                default:
                                    break;
                            }
                            // The combo window lasts 5 ticks after it opens.
                            if (comboOpen) {
                                comboOpenTicks++;
                                if (comboOpenTicks >= 5) {
                                    comboOpen = false;
                                }
                            }
                            // comboTimer is shared; 20 ticks without a landed hit reset the combo.
                            if (++comboTimer >= 20) {
                                comboCount = 0;
                            }
                            // the table holds (action, event) pairs
                            for (short index = 0; index < GameCore.getProperty(12).length; index += 2) {
                                if (actionId == GameCore.getProperty(12)[index]) {
                                    // For a pair (30, 2), startShake gets 2 on every tick action
                                    // 30 plays.
                                    GameCore.startShake((byte) GameCore.getProperty(12)[index + 1]);
                                }
                            }
                            // blocked is cleared so that it reflects only this tick's clamp. Types
                            // 5 and 6 resolve tiles before the map clamp.
                            blocked = false;
                            resolveContacts();
                            resolveTile();
                            clampToBounds();
                            // Counts down the ten ticks of hit immunity set by onContact, stopping
                            // at 0.
                            stunTimer--;
                            if (stunTimer < 0) {
                                stunTimer = 0;
                            }
                        }
                        break;
                    }
                    updateSelf();
                    break;
                }
                if (!passive) {
                    updateCompanion();
                    break;
                }
                updateSelf();
                break;
            case 6:
                // Type 6 is the third hero, with the same structure as type 5.
                if (playerIndex == 2) {
                    if (!passive) {
                        switch (moveState) {
                            case 0:
                            case 1:
                            case 2:
                            case 3:
                            case 4:
                                if (!dead) {
                                    // Type 6 tests movement keys before attack keys, so a held
                                    // direction takes priority over attacks.
                                    if (GameCore.isJustPressed(260) || GameCore.isHeld(260)) {
                                        if (moveState == 1 && !animDone) {
                                            break;
                                        }
                                        if (!mirrored) {
                                            setMirrored(true);
                                        }
                                        setAnimation(1, animDone);
                                        loadFrameVelocity();
                                        setState(1);
                                    } else if (GameCore.isJustPressed(1032) || GameCore.isHeld(1032)) {
                                        if (moveState == 2 && !animDone) {
                                            break;
                                        }
                                        if (mirrored) {
                                            setMirrored(false);
                                        }
                                        setAnimation(1, animDone);
                                        loadFrameVelocity();
                                        setState(2);
                                    } else if (GameCore.isJustPressed(65) || GameCore.isHeld(65)) {
                                        // Vertical keys restart the walk only when entering the
                                        // state, not at the end of each cycle.
                                        if (moveState != 3) {
                                            setAnimation(2, true);
                                            loadFrameVelocity();
                                            setState(3);
                                        }
                                    } else if (GameCore.isJustPressed(4098) || GameCore.isHeld(4098)) {
                                        if (moveState != 4) {
                                            setAnimation(2, true);
                                            loadFrameVelocity();
                                            negateVelocityY();
                                            setState(4);
                                        }
                                    } else if (GameCore.isJustPressed(1049088)) {
                                        tryBasicAttack();
                                    } else if (GameCore.isJustPressed(32) | GameCore.isRectTapped(0, GameCore.buttonRects)) {
                                        GameCore.useSlot(this, 1);
                                    } else if (GameCore.isJustPressed(128) | GameCore.isRectTapped(1, GameCore.buttonRects)) {
                                        GameCore.useSlot(this, 3);
                                    } else if (GameCore.isJustPressed(2048)) {
                                        tryPowerSkill();
                                    } else if (GameCore.isJustPressed(8192)) {
                                        trySecondarySkill();
                                    } else if (GameCore.isJustPressed(16)) {
                                        tryTertiarySkill();
                                    } else if (!GameCore.isJustPressed(65536)) {
                                        setAnimation(0, false);
                                        setState(0);
                                    }
                                }
                                break;
                            case 5:
                                if (animDone) {
                                    comboOpenTicks = 0;
                                    if (actionId == 38) {
                                        comboOpen = false;
                                    } else {
                                        comboOpen = true;
                                    }
                                    if (actionId == 35) {
                                        setAnimation(36, false);
                                        lastAction = actionId;
                                        break;
                                    }
                                    lastAction = actionId;
                                    if (GameCore.isJustPressed(1049088)) {
                                        tryBasicAttack();
                                        break;
                                    }
                                    setAnimation(0, false);
                                    setState(0);
                                }
                                break;
                            case 8:
                                if (animDone) {
                                    setAnimation(0, false);
                                    setState(0);
                                }
                                break;
                            case 9:
                                if (animDone) {
                                    setAnimation(0, false);
                                    setState(0);
                                }
                                break;
                            case 10:
                            case 11:
                            case 12:
                            case 13:
                            case 14:
                            case 15:
                                if (typeId == 6) {
                                    if (animDone) {
                                        // The type 6 skill A chain runs to 40 + 2 * level A, one
                                        // action longer than type 5's.
                                        if (actionId < 39 + (stats.getSkillLevelA() << 1) + 1) {
                                            setAnimation(actionId + 1, true);
                                        } else {
                                            setAnimation(0, false);
                                            setState(0);
                                        }
                                    }
                                    if (actionId <= 39 + (stats.getSkillLevelA() << 1) + 1) {
                                        addFlags(16);
                                        readFrameBounds(1, boundsBuffer);
                                        if (boundsBuffer[0] != boundsBuffer[2]) {
                                            boundsBuffer[1] = (short) (posY >> 8);
                                            Actor spawned = spawnPassive(17, 0, boundsBuffer[0] << 8, boundsBuffer[1] << 8, mirrored, true);
                                            spawned.ownerIndex = shellIndex;
                                            spawned.stats = stats;
                                            spawned.side = side;
                                            spawned.passive = true;
                                            spawned.setFlags(16);
                                            spawned.side = 0;
                                            spawned.depth = thirdActor.depth - 1;
                                            System.out.println(new StringBuffer("pig:").append(thirdActor.depth).toString());
                                            System.out.println(new StringBuffer("actor.m_z").append(spawned.depth).toString());
                                        }
                                    }
                                    // On attack frames a second pair of projectiles is fired 30 px
                                    // (7680) higher, with animation 2 when the hero faces left and
                                    // 1 otherwise.
                                    if (actionId <= 39 + (stats.getSkillLevelA() << 1) + 1) {
                                        addFlags(16);
                                        readFrameBounds(1, boundsBuffer);
                                        if (boundsBuffer[0] != boundsBuffer[2]) {
                                            boundsBuffer[1] = (short) (posY >> 8);
                                            if (thirdActor.mirrored) {
                                                Actor spawned = spawnPassive(17, 2, boundsBuffer[0] << 8, (boundsBuffer[1] << 8) - 7680, !mirrored, true);
                                                spawned.ownerIndex = thirdActor.shellIndex;
                                                spawned.stats = thirdActor.stats;
                                                spawned.side = thirdActor.side;
                                                spawned.passive = true;
                                                spawned.setFlags(16);
                                                spawned.side = 0;
                                                spawned.depth = thirdActor.depth + 10;
                                                break;
                                            }
                                            Actor spawned = spawnPassive(17, 1, boundsBuffer[0] << 8, (boundsBuffer[1] << 8) - 7680, mirrored, true);
                                            spawned.ownerIndex = thirdActor.shellIndex;
                                            spawned.stats = thirdActor.stats;
                                            spawned.side = thirdActor.side;
                                            spawned.passive = true;
                                            spawned.setFlags(16);
                                            spawned.side = 0;
                                            spawned.depth = thirdActor.depth + 10;
                                        }
                                    }
                                }
                                break;
                            case 16:
                            case 17:
                            case 18:
                            case 19:
                            case 20:
                                if (typeId == 6) {
                                    // shift moves the hero 10 px (2560) along its facing on every
                                    // tick of skill B.
                                    int shift = 0;
                                    if (animDone) {
                                        if (actionId < 49 + stats.getSkillLevelB()) {
                                            setAnimation(actionId + 1, true);
                                        } else {
                                            setAnimation(0, false);
                                            setState(0);
                                            shift = 0;
                                        }
                                    }
                                    if (thirdActor.mirrored) {
                                        shift -= 2560;
                                    } else {
                                        shift += 2560;
                                    }
                                    posX += shift;
                                    if (actionId == 49 + stats.getSkillLevelB()) {
                                        addFlags(16);
                                        readFrameBounds(1, boundsBuffer);
                                        if (boundsBuffer[0] != boundsBuffer[2]) {
                                            boundsBuffer[1] = (short) (posY >> 8);
                                            int extraX = 0;
                                            if (!mirrored) {
                                                extraX = 12800;
                                            }
                                            // The projectile starts 5 px (1280) right of the box
                                            // edge, 50 px (12800) further when facing right, and
                                            // 28 px (7168) higher.
                                            Actor spawned = spawnPassive(17, 3, (boundsBuffer[0] << 8) + 1280 + extraX, (boundsBuffer[1] << 8) - 7168, mirrored, true);
                                            spawned.ownerIndex = shellIndex;
                                            spawned.stats = stats;
                                            spawned.side = side;
                                            spawned.setFlags(16);
                                            spawned.passive = true;
                                            spawned.depth = thirdActor.depth + 1;
                                        }
                                    }
                                }
                                break;
                            case 22:
                            case 23:
                            case 24:
                            case 25:
                            case 26:
                                if (typeId == 6) {
                                    if (animDone) {
                                        if (actionId < 56) {
                                            clearFlag(32);
                                            setAnimation(actionId + 1, true);
                                        } else {
                                            accX = 0;
                                            velX = 0;
                                            accY = 0;
                                            velY = 0;
                                            // Entering the hold, the hero also steps 10 px along
                                            // its facing.
                                            if (mirrored) {
                                                posX -= 2560;
                                            } else {
                                                posX += 2560;
                                            }
                                            if (actionId < 57) {
                                                setAnimation(57 + stats.getSkillLevelC(), true);
                                            } else if (actionId < 62) {
                                                setAnimation(62 + stats.getSkillLevelC(), true);
                                            } else {
                                                setAnimation(0, false);
                                                setState(0);
                                            }
                                        }
                                    }
                                    if (actionId == 54) {
                                        readFrameBounds(1, boundsBuffer);
                                        if (boundsBuffer[0] != boundsBuffer[2]) {
                                            spawnBeam(this);
                                            animDone = true;
                                        }
                                        break;
                                    }
                                    // For type 6 the steering window is action 54 + level C.
                                    if (actionId == 54 + stats.getSkillLevelC()) {
                                        if (GameCore.isJustPressed(260) || GameCore.isHeld(260)) {
                                            setMirrored(true);
                                            loadFrameVelocity();
                                        } else if (GameCore.isJustPressed(1032) || GameCore.isHeld(1032)) {
                                            setMirrored(false);
                                            loadFrameVelocity();
                                        } else if (GameCore.isJustPressed(65) || GameCore.isHeld(65)) {
                                            loadFrameVelocity();
                                            velY = -Math.abs(velX);
                                        } else if (GameCore.isJustPressed(4098) || GameCore.isHeld(4098)) {
                                            loadFrameVelocity();
                                            velY = -Math.abs(velX);
                                            negateVelocityY();
                                        } else {
                                            accX = 0;
                                            velX = 0;
                                            accY = 0;
                                            velY = 0;
                                        }
                                    }
                                }
                                break;
                            case 28:
                                if (animDone && animDone) {
                                    if (phase == 3) {
                                        setAnimation(14, false);
                                    } else if (phase > 3 && phase < 7) {
                                        setAnimation(15, false);
                                    } else if (phase > 7 && phase < 10) {
                                        setAnimation(16, false);
                                    } else if (phase > 13) {
                                        setAnimation(12, false);
                                    }
                                }
                                if (gameOver && actionId == 12 && GameCore.isJustPressed(1114624)) {
                                    GameCore.clearAllImages();
                                    GameCore.changeState(19);
                                }
                                break;
                            case 32:
                                if (animDone) {
                                    setAnimation(0, false);
                                    setState(0);
                                }
                                break;
                            default:
                                break;
                        }
                        if (comboOpen) {
                            comboOpenTicks++;
                            if (comboOpenTicks >= 5) {
                                comboOpen = false;
                            }
                        }
                        if (++comboTimer >= 20) {
                            comboCount = 0;
                        }
                        for (short index = 0; index < GameCore.getProperty(12).length; index += 2) {
                            if (actionId == GameCore.getProperty(12)[index]) {
                                GameCore.startShake((byte) GameCore.getProperty(12)[index + 1]);
                            }
                        }
                        blocked = false;
                        resolveContacts();
                        resolveTile();
                        clampToBounds();
                        stunTimer--;
                        if (stunTimer < 0) {
                            stunTimer = 0;
                        }
                        break;
                    }
                    updateSelf();
                    break;
                }
                if (!passive) {
                    updateCompanion();
                    break;
                }
                updateSelf();
                break;
            case 13:
                // Type 13 is a solid object that blocks walkers in tryMove. When its break
                // animation (action 1) ends, companions aiming at it are released and it is
                // removed for good.
                if (actionId == 1 && animDone) {
                    if (secondActor != null && secondActor.targetIndex != -1 && GameCore.actorShells[secondActor.targetIndex].shellIndex == shellIndex) {
                        secondActor.targetIndex = -1;
                    }
                    if (thirdActor != null && thirdActor.targetIndex != -1 && GameCore.actorShells[thirdActor.targetIndex].shellIndex == shellIndex) {
                        thirdActor.targetIndex = -1;
                    }
                    despawn(true);
                }
                // handleEvent runs here and the method returns, skipping the common call at the
                // end.
                handleEvent(this);
                return;
            case 8:
                // Type 8 is the lead hero: direct input when playerIndex is 0, inline companion AI
                // otherwise.
                if (playerIndex == 0) {
                    if (!passive) {
                        switch (moveState) {
                            case 0:
                            case 1:
                            case 2:
                            case 3:
                            case 4:
                                if (!dead) {
                                    if (GameCore.isJustPressed(1049088)) {
                                        tryBasicAttack();
                                    } else if (GameCore.isJustPressed(32) | GameCore.isRectTapped(0, GameCore.buttonRects)) {
                                        GameCore.useSlot(this, 1);
                                    } else if (GameCore.isJustPressed(128) | GameCore.isRectTapped(1, GameCore.buttonRects)) {
                                        GameCore.useSlot(this, 3);
                                    } else if (GameCore.isJustPressed(2048) | GameCore.isRectTapped(2, GameCore.buttonRects)) {
                                        GameCore.useSlot(this, 7);
                                    } else if (GameCore.isJustPressed(8192) | GameCore.isRectTapped(3, GameCore.buttonRects)) {
                                        GameCore.useSlot(this, 9);
                                    } else if (GameCore.isJustPressed(16) | GameCore.isRectTapped(4, GameCore.buttonRects)) {
                                        GameCore.useSlot(this, 0);
                                    } else if (GameCore.isJustPressed(260) || GameCore.isHeld(260)) {
                                        if (moveState == 1 && !animDone) {
                                            break;
                                        }
                                        if (!mirrored) {
                                            setMirrored(true);
                                        }
                                        setAnimation(1, animDone);
                                        loadFrameVelocity();
                                        setState(1);
                                    } else if (GameCore.isJustPressed(1032) || GameCore.isHeld(1032)) {
                                        if (moveState == 2 && !animDone) {
                                            break;
                                        }
                                        if (mirrored) {
                                            setMirrored(false);
                                        }
                                        setAnimation(1, animDone);
                                        loadFrameVelocity();
                                        setState(2);
                                    } else if (GameCore.isJustPressed(65) || GameCore.isHeld(65)) {
                                        if (moveState == 3 && !animDone) {
                                            break;
                                        }
                                        setAnimation(2, animDone);
                                        loadFrameVelocity();
                                        setState(3);
                                    } else if (GameCore.isJustPressed(4098) || GameCore.isHeld(4098)) {
                                        if (moveState == 4 && !animDone) {
                                            break;
                                        }
                                        setAnimation(2, animDone);
                                        loadFrameVelocity();
                                        negateVelocityY();
                                        setState(4);
                                    } else if (!GameCore.isJustPressed(65536)) {
                                        setAnimation(0, false);
                                        setState(0);
                                    }
                                }
                                break;
                            case 5:
                                if (animDone) {
                                    comboOpenTicks = 0;
                                    if (actionId == 38) {
                                        comboOpen = false;
                                    } else {
                                        comboOpen = true;
                                    }
                                    if (actionId == 35) {
                                        setAnimation(36, false);
                                        lastAction = actionId;
                                        break;
                                    }
                                    lastAction = actionId;
                                    if (GameCore.isJustPressed(1049088)) {
                                        tryBasicAttack();
                                        break;
                                    }
                                    setAnimation(0, false);
                                    setState(0);
                                }
                                break;
                            case 8:
                                if (animDone) {
                                    setAnimation(0, false);
                                    setState(0);
                                }
                                break;
                            case 9:
                                if (animDone) {
                                    setAnimation(0, false);
                                    setState(0);
                                }
                                break;
                            case 10:
                            case 11:
                            case 12:
                            case 13:
                            case 14:
                                if (animDone) {
                                    // The type 8 skill A chain runs to 40 + 2 * level A, and only
                                    // that last action fires a type 15 projectile.
                                    if (actionId < 40 + (stats.getSkillLevelA() << 1)) {
                                        setAnimation(actionId + 1, true);
                                    } else {
                                        setAnimation(0, false);
                                        setState(0);
                                    }
                                }
                                if (actionId == 40 + (stats.getSkillLevelA() << 1)) {
                                    addFlags(2);
                                    readFrameBounds(1, boundsBuffer);
                                    if (boundsBuffer[0] != boundsBuffer[2]) {
                                        boundsBuffer[1] = (short) (posY >> 8);
                                        Actor spawned = spawnPassive(15, 0, boundsBuffer[0] << 8, boundsBuffer[1] << 8, mirrored, true);
                                        spawned.ownerIndex = shellIndex;
                                        spawned.stats = stats;
                                        spawned.side = side;
                                        spawned.passive = true;
                                    }
                                }
                                break;
                            case 16:
                            case 17:
                            case 18:
                            case 19:
                            case 20:
                                // During skill B every tick with a live attack box fires one
                                // spawnProjectile; spawnCursor restarts when the chain ends.
                                if (animDone) {
                                    if (actionId < 49 + stats.getSkillLevelB()) {
                                        setAnimation(actionId + 1, true);
                                    } else {
                                        setAnimation(0, false);
                                        setState(0);
                                        spawnCursor = 0;
                                    }
                                }
                                readFrameBounds(1, boundsBuffer);
                                if (boundsBuffer[0] != boundsBuffer[2]) {
                                    spawnCursor++;
                                    spawnProjectile(this);
                                }
                                break;
                            case 22:
                            case 23:
                            case 24:
                            case 25:
                            case 26:
                                if (animDone) {
                                    if (actionId < 56) {
                                        clearFlag(32);
                                        setAnimation(actionId + 1, true);
                                    } else {
                                        accX = 0;
                                        velX = 0;
                                        accY = 0;
                                        velY = 0;
                                        if (actionId < 57) {
                                            setAnimation(57 + stats.getSkillLevelC(), true);
                                        } else if (actionId < 62) {
                                            setAnimation(62 + stats.getSkillLevelC(), true);
                                        } else {
                                            setAnimation(0, false);
                                            setState(0);
                                        }
                                    }
                                }
                                // Same skill C flow as type 5: beam on action 54, then a steerable
                                // hold.
                                if (actionId == 54) {
                                    readFrameBounds(1, boundsBuffer);
                                    if (boundsBuffer[0] != boundsBuffer[2]) {
                                        spawnBeam(this);
                                        animDone = true;
                                    }
                                    break;
                                }
                                if (actionId == 57 + stats.getSkillLevelC()) {
                                    if (GameCore.isJustPressed(260) || GameCore.isHeld(260)) {
                                        setMirrored(true);
                                        loadFrameVelocity();
                                    } else if (GameCore.isJustPressed(1032) || GameCore.isHeld(1032)) {
                                        setMirrored(false);
                                        loadFrameVelocity();
                                    } else if (GameCore.isJustPressed(65) || GameCore.isHeld(65)) {
                                        loadFrameVelocity();
                                        velY = -Math.abs(velX);
                                    } else if (GameCore.isJustPressed(4098) || GameCore.isHeld(4098)) {
                                        loadFrameVelocity();
                                        velY = -Math.abs(velX);
                                        negateVelocityY();
                                    } else {
                                        accX = 0;
                                        velX = 0;
                                        accY = 0;
                                        velY = 0;
                                    }
                                }
                                break;
                            case 28:
                                if (animDone) {
                                    if (phase == 3) {
                                        setAnimation(14, false);
                                    } else if (phase > 3 && phase < 7) {
                                        setAnimation(15, false);
                                    } else if (phase > 7 && phase < 10) {
                                        setAnimation(16, false);
                                    } else if (phase > 13) {
                                        setAnimation(12, false);
                                    }
                                }
                                if (gameOver && actionId == 12 && GameCore.isJustPressed(1114624)) {
                                    GameCore.clearAllImages();
                                    GameCore.changeState(19);
                                }
                                break;
                            // State 39 follows a revive and returns to idle when its animation
                            // ends.
                            case 39:
                                if (animDone) {
                                    setAnimation(0, false);
                                    setState(0);
                                }
                                break;
                            default:
                                break;
                        }
                        if (comboOpen) {
                            comboOpenTicks++;
                            if (comboOpenTicks >= 5) {
                                comboOpen = false;
                            }
                        }
                        if (++comboTimer >= 20) {
                            comboCount = 0;
                        }
                        for (short index = 0; index < GameCore.getProperty(12).length; index += 2) {
                            if (actionId == GameCore.getProperty(12)[index]) {
                                GameCore.startShake((byte) GameCore.getProperty(12)[index + 1]);
                            }
                        }
                        // Type 8 clamps to the map before the tile pass.
                        blocked = false;
                        resolveContacts();
                        clampToBounds();
                        resolveTile();
                        stunTimer--;
                        if (stunTimer < 0) {
                            stunTimer = 0;
                        }
                        break;
                    }
                    updateSelf();
                    break;
                }
                // An uncontrolled hero runs the companion AI, which sets aimFlags and aimDirs;
                // hasAimFlag and hasAimDir then read those in place of keys.
                if (!passive) {
                    // GameCore flag 1 halts companion AI and returns it to idle.
                    if (!GameCore.isFlagSet(1)) {
                        searchTargets();
                    } else {
                        targetIndex = -1;
                        aiMoving = false;
                        chaseFlag = false;
                        holdFlag = false;
                        setAnimation(0, false);
                        setState(0);
                        clearAim();
                    }
                    // The lead companion always uses the lead's stat block.
                    if (GameCore.players[0] != null) {
                        stats = GameCore.players[0];
                    }
                    switch (moveState) {
                        case 0:
                        case 1:
                        case 2:
                        case 3:
                        case 4:
                            // When the AI asks to attack and the previous animation has ended, a
                            // roll of 1 to 50 chooses: above 40 skill C, 26 to 40 skill A, 25 or
                            // less chooseAction.
                            if (hasAimFlag(1049088)) {
                                if (animDone) {
                                    int roll = RandomUtil.range(1, 50);
                                    if (roll > 40) {
                                        tryTertiarySkill();
                                    } else if (roll > 30) {
                                        tryPowerSkill();
                                    } else if (roll > 25) {
                                        tryPowerSkill();
                                    } else if (roll > 10) {
                                        chooseAction();
                                    } else {
                                        chooseAction();
                                    }
                                }
                            } else if (hasAimFlag(32)) {
                                GameCore.useSlot(this, 1);
                            } else if (hasAimFlag(128)) {
                                GameCore.useSlot(this, 3);
                            } else if (hasAimFlag(2048)) {
                                tryPowerSkill();
                            } else if (hasAimFlag(8192)) {
                                tryTertiarySkill();
                            } else if (hasAimFlag(16)) {
                                trySecondarySkill();
                            } else if (hasAimFlag(260) || hasAimDir(260)) {
                                if (moveState == 1 && !animDone) {
                                    break;
                                }
                                if (!mirrored) {
                                    setMirrored(true);
                                }
                                setAnimation(1, animDone);
                                loadFrameVelocity();
                                setState(1);
                                System.out.println("yyyyyyyyy");
                            } else if (hasAimFlag(1032) || hasAimDir(1032)) {
                                if (moveState == 2 && !animDone) {
                                    break;
                                }
                                if (mirrored) {
                                    setMirrored(false);
                                }
                                setAnimation(1, animDone);
                                loadFrameVelocity();
                                setState(2);
                            } else if (hasAimFlag(65) || hasAimDir(65)) {
                                if (moveState == 3 && !animDone) {
                                    break;
                                }
                                setAnimation(2, animDone);
                                loadFrameVelocity();
                                setState(3);
                            } else if (hasAimFlag(4098) || hasAimDir(4098)) {
                                if (moveState == 4 && !animDone) {
                                    break;
                                }
                                setAnimation(2, animDone);
                                loadFrameVelocity();
                                negateVelocityY();
                                setState(4);
                            } else if (!hasAimFlag(65536)) {
                                setAnimation(0, false);
                                setState(0);
                            }
                            break;
                        case 5:
                            if (animDone) {
                                // attackRange goes back to 40 and becomes 90 only when range(0, 5)
                                // returns 0, MP covers costs[0] percent of maxMp, and a roll of 1
                                // to 100 is under 20. Example: maxMp 200 and costs[0] 15 need 30
                                // MP.
                                if (typeId == 8) {
                                    attackRange = 40;
                                    if (RandomUtil.range(0, 5) == 0) {
                                        if (stats.currentMp >= stats.maxMp * stats.costs[0] / 100) {
                                            if (RandomUtil.range(1, 100) < 20) {
                                                attackRange = 90;
                                            } else {
                                                attackRange = 40;
                                            }
                                        } else {
                                            attackRange = 40;
                                        }
                                    } else {
                                        attackRange = 40;
                                    }
                                }
                                decideCompanionAction();
                            }
                            break;
                        case 8:
                            if (animDone) {
                                setAnimation(0, false);
                                setState(0);
                            }
                            break;
                        case 9:
                            if (animDone) {
                                setAnimation(0, false);
                                setState(0);
                            }
                            break;
                        case 10:
                        case 11:
                        case 12:
                        case 13:
                        case 14:
                            // In skill A states the companion lead fires a type 15 projectile on
                            // each tick with a live attack box.
                            readFrameBounds(1, boundsBuffer);
                            if (boundsBuffer[0] != boundsBuffer[2] && typeId == 8) {
                                spawnProjectile(this);
                            }
                            if (animDone) {
                                decideCompanionAction();
                            }
                            break;
                        case 16:
                        case 17:
                        case 18:
                        case 19:
                        case 20:
                            if (animDone) {
                                // The companion's skill B chain runs three actions further than
                                // the controlled lead's.
                                if (actionId < 49 + stats.getSkillLevelB() + 3) {
                                    setAnimation(actionId + 1, true);
                                } else {
                                    setAnimation(0, false);
                                    setState(0);
                                    spawnCursor = 0;
                                }
                            }
                            readFrameBounds(1, boundsBuffer);
                            if (boundsBuffer[0] != boundsBuffer[2]) {
                                spawnCursor++;
                                spawnProjectile(this);
                            }
                            break;
                        case 22:
                        case 23:
                        case 24:
                        case 25:
                        case 26:
                            if (animDone) {
                                if (actionId < 56) {
                                    clearFlag(32);
                                    setAnimation(actionId + 1, true);
                                } else {
                                    accX = 0;
                                    velX = 0;
                                    accY = 0;
                                    velY = 0;
                                    if (actionId < 57) {
                                        setAnimation(57 + stats.getSkillLevelC(), true);
                                    } else if (actionId < 62) {
                                        setAnimation(62 + stats.getSkillLevelC(), true);
                                    } else {
                                        setAnimation(0, false);
                                        setState(0);
                                    }
                                }
                            }
                            if (actionId == 54) {
                                readFrameBounds(1, boundsBuffer);
                                if (boundsBuffer[0] != boundsBuffer[2]) {
                                    spawnBeam(this);
                                    animDone = true;
                                }
                                break;
                            }
                            if (actionId == 57 + stats.getSkillLevelC()) {
                                if (hasAimFlag(260)) {
                                    setMirrored(true);
                                    loadFrameVelocity();
                                    break;
                                }
                                if (hasAimFlag(1032)) {
                                    setMirrored(false);
                                    loadFrameVelocity();
                                    break;
                                }
                                if (hasAimFlag(65)) {
                                    loadFrameVelocity();
                                    velY = -Math.abs(velX);
                                    break;
                                }
                                if (hasAimFlag(4098)) {
                                    loadFrameVelocity();
                                    velY = -Math.abs(velX);
                                    negateVelocityY();
                                    break;
                                }
                                accX = 0;
                                velX = 0;
                                accY = 0;
                                velY = 0;
                            }
                            break;
                        case 28:
                            // Death chain for the companion lead: 14, then 15, 16 and 12, after
                            // which the hero is hidden.
                            if (animDone) {
                                if (actionId == 14) {
                                    setAnimation(15, false);
                                    break;
                                }
                                if (actionId == 15) {
                                    setAnimation(16, false);
                                    break;
                                }
                                if (actionId == 16) {
                                    setAnimation(12, false);
                                    break;
                                }
                                // When the uncontrolled lead finishes dying, leadDown is set
                                // and the lead slot is released.
                                GameCore.hideHero = true;
                                leadDown = true;
                                leadActor = null;
                                despawn(true);
                            }
                            break;
                        case 32:
                            if (animDone) {
                                setAnimation(0, false);
                                setState(0);
                            }
                            break;
                        case 39:
                            if (animDone) {
                                setAnimation(0, false);
                                setState(0);
                            }
                            break;
                        default:
                            break;
                    }
                    // Outside scripts, a companion already flagged down in GameCore is removed
                    // here.
                    if (!scriptDone) {
                        if (this == secondActor && GameCore.secondDown) {
                            GameCore.secondDown = true;
                            secondActor = null;
                            despawn(true);
                        } else if (this == thirdActor && GameCore.thirdDown) {
                            thirdActor = null;
                            GameCore.thirdDown = true;
                            despawn(true);
                        } else if (this == leadActor && GameCore.hideHero) {
                            GameCore.hideHero = true;
                            leadActor = null;
                            despawn(true);
                        }
                    }
                    // Same contact, clamp and tile order as the controlled lead.
                    blocked = false;
                    resolveContacts();
                    clampToBounds();
                    resolveTile();
                    stunTimer--;
                    if (stunTimer < 0) {
                        stunTimer = 0;
                    }
                    break;
                }
                updateSelf();
                break;
            case 15:
            case 16:
            case 17:
            case 22:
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
                // Attack effects, sparks, pickups and markers.
                updateEffects();
                break;
            case 21: {
                GameCore.updateBoard();
                // stageParams[5] is the board slot this actor watches. A confirm press acts only
                // when a piece already occupies that slot.
                short slot = stageParams[5];
                if (slot >= 0 && GameCore.pieceIndex[slot] >= 0 && GameCore.isJustPressed(1049088)) {
                    // With visibility 0 on the first entry page, the confirm first enters the
                    // level given by returnTarget and clears both ally-joined flags.
                    if (GameCore.currentPage.visibility == 0 && GameCore.currentPage == Entry.entries[0]) {
                        GameCore.enterLevel(GameCore.currentPage.returnTarget[0], GameCore.currentPage.returnTarget[1] - 1);
                        Achievements.allyTwoJoined = false;
                        Achievements.allyOneJoined = false;
                    }
                    if (GameCore.currentPage != null) {
                        // Half the map width in pixels: 40 tiles of 16 px give 320.
                        int halfWidth = GameCore.mapWidths[0] << 4 >> 1;
                        // A board on the right half leads to the next stage, entered at x 44; one
                        // on the left half leads back, entered at x 600 and flipped. When
                        // Entry.isDone() is true the stage is rated with computeStars and the game
                        // moves to state 46 instead.
                        if (posX > halfWidth << 8) {
                            if (Entry.isDone()) {
                                GameCore.currentPage.computeStars();
                                GameCore.changeState(46);
                                break;
                            }
                            GameCore.currentPage.nextStage();
                            GameCore.spawnX = 44;
                            GameCore.spawnY = 182;
                            GameCore.spawnFlipped = false;
                            break;
                        }
                        if (Entry.isDone()) {
                            GameCore.currentPage.computeStars();
                            GameCore.changeState(46);
                            break;
                        }
                        GameCore.currentPage.previousStage();
                        GameCore.spawnX = 600;
                        GameCore.spawnY = 182;
                        GameCore.spawnFlipped = true;
                    }
                }
                break;
            }
            case 34:
                updateStatic();
                break;
            case 36:
                // Type 36 lives only while a combo is counting.
                if (comboCount == 0) {
                    despawn(false);
                }
                break;
            case 45:
                updateGoal();
                break;
            default:
                break;
        }
        handleEvent(this);
    }

    /**
     * Sets up a fresh actor's team, stats and AI defaults by typeId. It is skipped entirely while
     * GameCore.frozen is set, in which case the actor keeps its previous values. Enemies get a new
     * Hero at enemy level + 1, heroes claim or join a party slot, and a type 18 takes over the
     * script.
     */
    public final void initState() {
        if (typeId != -1) {
            // Only sprite-backed types copy their frame total.
            if (typeId < GameCore.spriteCount) {
                spriteSheet.frameTotal = MeshData.frameTotals[typeId];
            }
            if (!GameCore.frozen) {
                flagBits = 0;
                clearAim();
                side = -1;
                hitMask = 0;
                targetIndex = -1;
                ownerIndex = -1;
                holdFlag = false;
                stunTimer = 0;
                invulnerable = false;
                dead = false;
                aiMoving = false;
                parentActor = null;
                itemDrop = null;
                linkedIndex = -1;
                int enemyLevel = 0;
                if (GameCore.currentPage != null) {
                    // The enemy level is the current task's enemy level plus its menuGroup.
                    enemyLevel = GameCore.currentPage.getEnemyLevel() + GameCore.currentPage.menuGroup;
                }
                switch (typeId) {
                    // Melee enemies: reach 20 on top of the target's foot width.
                    case 0:
                    case 3:
                    case 7:
                    case 9:
                        side = 1;
                        stats = new Hero((short) (enemyLevel + 1), (short) 20, this);
                        setState(0);
                        attackRange = 20;
                        return;
                    case 1:
                        if (!passive) {
                            attackRange = 80;
                            side = 1;
                            stats = new Hero((short) (enemyLevel + 1), attackRange, this);
                            setState(0);
                            return;
                        }
                        break;
                    case 2:
                        // Type 2 is randomly ranged (80) or melee (20).
                        if (RandomUtil.range(0, 1) == 0) {
                            attackRange = 80;
                        } else {
                            attackRange = 20;
                        }
                        side = 1;
                        stats = new Hero((short) (enemyLevel + 1), attackRange, this);
                        setState(0);
                        return;
                    case 4:
                        side = 1;
                        stats = new Hero((short) (enemyLevel + 1), (short) 20, this);
                        setState(0);
                        attackRange = 1;
                        return;
                    case 5:
                        if (!passive) {
                            // The controlled hero claims its slot; the other joins as a companion
                            // on the party side.
                            if (playerIndex == 1) {
                                claimSlot();
                            } else {
                                joinAsCompanion();
                                side = 0;
                            }
                            // In trigger mode 0, a hero spawned exactly at the trigger's stage
                            // step gets invulnerable, which makes applyHit leave its HP unchanged.
                            if (GameCore.currentPage.visibility == 0 && GameCore.levelIndex == GameCore.currentPage.target[0] && GameCore.subLevelIndex == GameCore.currentPage.target[1] - 1) {
                                invulnerable = true;
                                return;
                            }
                        }
                        break;
                    case 6:
                        if (!passive) {
                            if (playerIndex == 2) {
                                claimSlot();
                            } else {
                                joinAsCompanion();
                                side = 0;
                            }
                            // Type 6 is always on side 0, whichever branch ran.
                            side = 0;
                            if (GameCore.currentPage.visibility == 0 && GameCore.levelIndex == GameCore.currentPage.target[0] && GameCore.subLevelIndex == GameCore.currentPage.target[1] - 1) {
                                invulnerable = true;
                                return;
                            }
                        }
                        break;
                    case 12:
                        side = 1;
                        stats = new Hero((short) (enemyLevel + 1), (short) 20, this);
                        setState(0);
                        attackRange = 20;
                        return;
                    case 13:
                        // Objects carry flag 4 and a Hero with zero level and range.
                        setFlags(4);
                        stats = new Hero((short) 0, (short) 0);
                        side = 1;
                        return;
                    case 8:
                        if (!passive) {
                            if (playerIndex == 0) {
                                claimSlot();
                            } else {
                                joinAsCompanion();
                                side = 0;
                            }
                            // While Achievements is at step 0 the lead cannot lose HP.
                            if (Achievements.isAtStep((byte) 0)) {
                                invulnerable = true;
                            } else {
                                invulnerable = false;
                            }
                            if (GameCore.currentPage.visibility == 0 && GameCore.levelIndex == GameCore.currentPage.target[0] && GameCore.subLevelIndex == GameCore.currentPage.target[1] - 1) {
                                invulnerable = true;
                                return;
                            }
                        }
                        break;
                    case 18:
                        // Only one type-18 actor owns the script. A newer one detaches the
                        // previous owner and restarts the timeline at -1. A spawned type 18 has no
                        // table entry: it is the menu's falling particle and owns no script.
                        if (stageIndex < 0) {
                            return;
                        }
                        // From here on this actor drives the script and the camera.
                        GameCore.scriptPlaying = true;
                        // The previous script figure gives up its slot.
                        if (GameCore.cameraTarget != null && GameCore.cameraTarget != this) {
                            GameCore.cameraTarget.scriptSlot = -1;
                        }
                        GameCore.currentScript = GameCore.findScriptForActor(stageIndex);
                        GameCore.scriptOwner = stageIndex;
                        GameCore.cameraTarget = this;
                        GameCore.scriptFrame = -1;
                        // Marks the record with 0x400 at once, as despawn(true) does for removed
                        // actors.
                        GameCore.actorFlags[stageIndex] |= 0x400;
                        return;
                    case 19:
                        return;
                    case 20:
                        // Type 20 sorts at depth 341.
                        depth = 341;
                        break;
                    case 24:
                        depth = 340;
                        return;
                    case 32:
                        depth = 180;
                        return;
                    case 36:
                        depth = 680;
                        return;
                    case 45:
                        depth = 15;
                        // Only a goal with action 0 resets the tally and reads its goal.
                        if (actionId == 0) {
                            killTally = 0;
                            // For the goal actor, stageParams[0] is the kill count that opens the
                            // exits.
                            bossGoal = stageParams[0];
                        }
                        return;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * stateFlags gives each movement state its default flag bits. States 16-27 set 34 (bits 2 and
     * 32), states 10-15 and 28 set 2, and the rest set 0. The table has 52 entries, so states must
     * stay below 52.
     */
    final void setState(int state) {
        moveState = state;
        setFlags(stateFlags[moveState]);
    }

    /**
     * Replaces every bit, unlike addFlags, which keeps existing bits.
     */
    private void setFlags(int flags) {
        flagBits = 0;
        addFlags(flags);
    }

    private void addFlags(int flag) {
        flagBits |= flag;
    }

    private boolean hasFlag(int flag) {
        if ((flagBits & flag) != 0) {
            return true;
        }
        return false;
    }

    /**
     * Every caller passes 32. That bit, which states 16 to 27 set, keeps the actor's attack box
     * from landing; clearing it as the skill C chain advances lets later actions hit.
     */
    private void clearFlag(int flag) {
        flagBits &= ~0x20;
    }

    /**
     * Makes this the controlled hero: registers it in the slot for playerIndex, moves it to
     * GameCore's spawn point (each coordinate only when it is not -1, given in pixels) and faces
     * it as spawnFlipped.
     */
    private void claimSlot() {
        if (playerIndex == 0) {
            leadActor = this;
        } else if (playerIndex == 1) {
            secondActor = this;
        } else if (playerIndex == 2) {
            thirdActor = this;
        }
        // Example: spawnX 44 gives posX 11264.
        if (GameCore.spawnX != -1) {
            posX = GameCore.spawnX << 8;
        }
        if (GameCore.spawnY != -1) {
            posY = GameCore.spawnY << 8;
        }
        mirrored = GameCore.spawnFlipped;
        side = 0;
        setState(0);
        comboOpen = false;
        comboOpenTicks = 0;
    }

    /**
     * Drops the target and all AI intent and returns to idle; the same steps as the freeze branch
     * in updateCompanion.
     */
    final void resetAi() {
        targetIndex = -1;
        aiMoving = false;
        chaseFlag = false;
        holdFlag = false;
        setAnimation(0, false);
        setState(0);
        clearAim();
    }

    /**
     * Attack choice for a companion hero, by type. Type 5 may spend a share of MP on skill A, type
     * 6 uses attackRange 90 as its signal for skill A, and otherwise each type runs the basic
     * combo as tryBasicAttack does.
     */
    private void chooseAction() {
        int spent = 0;
        short mp = 0;
        short maxMp = 0;
        switch (typeId) {
            case 5:
                mp = GameCore.players[1].currentMp;
                maxMp = GameCore.players[1].maxMp;
                break;
            case 6:
                mp = GameCore.players[2].currentMp;
                maxMp = GameCore.players[2].maxMp;
                break;
            case 8:
                mp = GameCore.players[0].currentMp;
                maxMp = GameCore.players[0].maxMp;
                break;
            default:
                break;
        }
        switch (typeId) {
            case 5:
                // MP must cover costs[0] percent of maxMp: maxMp 200 and costs[0] 10 need 20 MP. A
                // roll of 1 to 100 under 50 then spends it.
                if (mp >= maxMp * GameCore.players[1].costs[0] / 100 && RandomUtil.range(1, 100) < 50) {
                    spent = 1;
                    GameCore.players[1].currentMp -= maxMp * GameCore.players[1].costs[0] / 100;
                }
                if (spent != 0) {
                    // If the payment used up all MP, nothing starts this tick.
                    if (GameCore.players[1].currentMp > 0) {
                        tryPowerSkill();
                        return;
                    }
                    break;
                }
                if (!comboOpen) {
                    setAnimation(34, false);
                } else if (lastAction != 38) {
                    setAnimation(lastAction + 1, false);
                }
                setState(5);
                return;
            case 6:
                // After the skill attempt, a roll of 1 to 100 under 20 keeps 90 for the next
                // choice; otherwise reach returns to 40.
                if (attackRange == 90) {
                    if (mp >= maxMp * GameCore.players[2].costs[0] / 100) {
                        GameCore.players[2].currentMp -= maxMp * GameCore.players[2].costs[0] / 100;
                        tryPowerSkill();
                    } else {
                        setAnimation(34, false);
                        setState(5);
                    }
                    if (RandomUtil.range(1, 100) < 20) {
                        attackRange = 90;
                        return;
                    }
                    attackRange = 40;
                    return;
                }
                if (!comboOpen) {
                    setAnimation(34, false);
                } else if (lastAction != 38) {
                    setAnimation(lastAction + 1, false);
                }
                setState(5);
                break;
            case 8:
                if (stats != null) {
                    if (!comboOpen) {
                        setAnimation(34, false);
                    } else if (lastAction != 38) {
                        setAnimation(lastAction + 1, false);
                    }
                    setState(5);
                    return;
                }
                break;
            default:
                break;
        }
    }

    /**
     * Starts or continues the basic combo: 34 when the window is closed, lastAction + 1 while it
     * is open. It always enters state 5, whose end handling in update opens the next window.
     */
    private void tryBasicAttack() {
        if (stats == null) {
            return;
        }
        switch (typeId) {
            case 5:
                if (!comboOpen) {
                    setAnimation(34, false);
                } else if (lastAction != 38) {
                    setAnimation(lastAction + 1, false);
                }
                setState(5);
                return;
            case 6:
                if (!comboOpen) {
                    setAnimation(34, false);
                } else if (lastAction != 38) {
                    setAnimation(lastAction + 1, false);
                }
                setState(5);
                break;
            case 8:
                if (!comboOpen) {
                    setAnimation(34, false);
                } else if (lastAction != 38) {
                    setAnimation(lastAction + 1, false);
                }
                setState(5);
                return;
            default:
                break;
        }
    }

    /**
     * Skill A costs costs[0] + 10 * (level A + 1) MP: costs[0] 20 at level 2 needs and takes 50.
     * On success the start action and state 10 + level are set. States 10 to 15 carry flag 2, so
     * the hero cannot be hit while casting.
     */
    final void tryPowerSkill() {
        short mp = 0;
        switch (typeId) {
            case 5:
                mp = GameCore.players[1].currentMp;
                break;
            case 6:
                mp = GameCore.players[2].currentMp;
                break;
            case 8:
                mp = GameCore.players[0].currentMp;
                break;
            default:
                break;
        }
        switch (typeId) {
            case 5:
                if (GameCore.players[1] != null && mp >= GameCore.players[1].costs[0] + (GameCore.players[1].getSkillLevelA() + 1) * 10) {
                    setAnimation(39 + GameCore.players[1].getSkillLevelA(), false);
                    setState(10 + GameCore.players[1].getSkillLevelA());
                    GameCore.players[1].currentMp -= GameCore.players[1].costs[0] + (GameCore.players[1].getSkillLevelA() + 1) * 10;
                    return;
                }
                break;
            case 6:
                if (GameCore.players[2] != null && mp >= GameCore.players[2].costs[0] + (GameCore.players[2].getSkillLevelA() + 1) * 10) {
                    // Type 6 always starts skill A at action 39.
                    setAnimation(39, false);
                    setState(10 + GameCore.players[2].getSkillLevelA());
                    GameCore.players[2].currentMp -= GameCore.players[2].costs[0] + (GameCore.players[2].getSkillLevelA() + 1) * 10;
                }
                break;
            case 8:
                if (mp >= GameCore.players[0].costs[0] + (GameCore.players[0].getSkillLevelA() + 1) * 10) {
                    // For type 8 the starting action moves by two per level, matching its
                    // two-action chain in state 10.
                    setAnimation(39 + (GameCore.players[0].getSkillLevelA() << 1), false);
                    setState(10 + GameCore.players[0].getSkillLevelA());
                    GameCore.players[0].currentMp -= GameCore.players[0].costs[0] + (GameCore.players[0].getSkillLevelA() + 1) * 10;
                    return;
                }
                break;
            default:
                break;
        }
    }

    /**
     * Skill B starts action 49 + level B in state 16 + level B, and only for the controlled hero.
     * The check adds 10 per level A to costs[1]; the payment adds 10 per level B.
     */
    final void trySecondarySkill() {
        short mp = 0;
        switch (typeId) {
            case 5:
                mp = GameCore.players[1].currentMp;
                break;
            case 6:
                mp = GameCore.players[2].currentMp;
                break;
            case 8:
                mp = GameCore.players[0].currentMp;
                break;
            default:
                break;
        }
        switch (typeId) {
            case 5:
                if (playerIndex == 1 && GameCore.players[1] != null && mp >= GameCore.players[1].costs[1] + (GameCore.players[1].getSkillLevelA() + 1) * 10) {
                    setAnimation(49 + GameCore.players[1].getSkillLevelB(), false);
                    setState(16 + GameCore.players[1].getSkillLevelB());
                    GameCore.players[1].currentMp -= GameCore.players[1].costs[1] + (GameCore.players[1].getSkillLevelB() + 1) * 10;
                    return;
                }
                break;
            case 6:
                if (playerIndex == 2 && GameCore.players[2] != null && mp >= GameCore.players[2].costs[1] + (GameCore.players[2].getSkillLevelA() + 1) * 10) {
                    setAnimation(49 + GameCore.players[2].getSkillLevelB(), false);
                    setState(16 + GameCore.players[2].getSkillLevelB());
                    GameCore.players[2].currentMp -= GameCore.players[2].costs[1] + (GameCore.players[2].getSkillLevelB() + 1) * 10;
                }
                break;
            case 8:
                if (playerIndex == 0 && mp >= GameCore.players[0].costs[1] + (GameCore.players[0].getSkillLevelA() + 1) * 10) {
                    setAnimation(49 + GameCore.players[0].getSkillLevelB(), false);
                    setState(16 + GameCore.players[0].getSkillLevelB());
                    GameCore.players[0].currentMp -= GameCore.players[0].costs[1] + (GameCore.players[0].getSkillLevelB() + 1) * 10;
                    return;
                }
                break;
            default:
                break;
        }
    }

    /**
     * Type 8 checks and pays costs[2]. Types 5 and 6 check costs[0] but pay costs[2].
     */
    final void tryTertiarySkill() {
        short mp = 0;
        switch (typeId) {
            case 5:
                mp = GameCore.players[1].currentMp;
                break;
            case 6:
                mp = GameCore.players[2].currentMp;
                break;
            case 8:
                mp = GameCore.players[0].currentMp;
                break;
            default:
                break;
        }
        switch (typeId) {
            case 5:
                if (mp >= GameCore.players[1].costs[0] + (GameCore.players[1].getSkillLevelA() + 1) * 10) {
                    // Skill C always starts at action 54, whose attack frame spawns the beam.
                    setAnimation(54, false);
                    setState(22 + GameCore.players[1].getSkillLevelC());
                    GameCore.players[1].currentMp -= GameCore.players[1].costs[2] + (GameCore.players[1].getSkillLevelC() + 1) * 10;
                    return;
                }
                break;
            case 6:
                if (mp >= GameCore.players[2].costs[0] + (GameCore.players[2].getSkillLevelA() + 1) * 10) {
                    setAnimation(54, false);
                    setState(22 + GameCore.players[2].getSkillLevelC());
                    GameCore.players[2].currentMp -= GameCore.players[2].costs[2] + (GameCore.players[2].getSkillLevelC() + 1) * 10;
                }
                break;
            case 8:
                if (mp >= GameCore.players[0].costs[2] + (GameCore.players[0].getSkillLevelA() + 1) * 10) {
                    setAnimation(54, false);
                    setState(22 + GameCore.players[0].getSkillLevelC());
                    GameCore.players[0].currentMp -= GameCore.players[0].costs[2] + (GameCore.players[0].getSkillLevelC() + 1) * 10;
                    return;
                }
                break;
            default:
                break;
        }
    }

    /**
     * Spawns one type 16 party effect at the next row-0 attackPattern offset. Facing right, x is
     * the actor's x + offset + 80 px; facing left (secondActor mirrored), the offset is doubled
     * and negated and 60 px subtracted. Example: offset (42, 10) facing right lands 122 px ahead
     * and 10 px lower, at depth + 10.
     */
    private static void spawnAttackEffect(Actor actor) {
        if (attackCursor > spawnPattern[0].length - 1) {
            attackCursor = 0;
        }
        int direction;
        int offsetX;
        if (secondActor.mirrored) {
            direction = -2;
            offsetX = -60;
        } else {
            direction = 1;
            offsetX = 80;
        }
        Actor spawned = spawn(16, 10, actor.posX + direction * (attackPattern[0][attackCursor][0] << 8) + (offsetX << 8), actor.posY + (attackPattern[0][attackCursor][1] << 8), actor.mirrored);
        spawned.stats = actor.stats;
        spawned.ownerIndex = actor.shellIndex;
        spawned.depth = actor.depth + attackPattern[0][attackCursor][1];
        spawned.setFlags(16);
        spawned.side = 0;
        // GameCore is notified after each effect.
        GameCore.onEffectSpawned();
    }

    /**
     * Spawns a type 15 party projectile at the next row-1 spawnPattern offset. The x offset is not
     * flipped by facing, and depth shifts by the same y offset.
     */
    private static void spawnProjectile(Actor actor) {
        if (spawnCursor > spawnPattern[1].length - 1) {
            spawnCursor = 0;
        }
        Actor spawned = spawn(15, 5, actor.posX + (spawnPattern[1][spawnCursor][0] << 8), actor.posY + (spawnPattern[1][spawnCursor][1] << 8), actor.mirrored);
        spawned.stats = actor.stats;
        spawned.ownerIndex = actor.shellIndex;
        spawned.depth = actor.depth + spawnPattern[1][spawnCursor][1];
        spawned.setFlags(16);
        spawned.side = 0;
    }

    /**
     * Spawns twelve type 26 effects at the skillPattern points, with x flipped when the caster is
     * mirrored.
     */
    private static void spawnBurst(Actor actor) {
        for (byte i = 0; i < skillPattern.length; i++) {
            for (byte j = 0; j < skillPattern[i].length; j++) {
                int direction = 1;
                if (actor.mirrored) {
                    direction = -1;
                }
                Actor spawned = spawn(26, 0, actor.posX + direction * (skillPattern[i][j][0] << 8), actor.posY + (skillPattern[i][j][1] << 8), actor.mirrored);
                spawned.stats = actor.stats;
                spawned.ownerIndex = actor.shellIndex;
                spawned.side = actor.side;
                spawned.depth = actor.depth + skillPattern[i][j][1];
                // The effect carries the flag of its team: 8 for enemies, 16 for the party.
                if (spawned.side == 1) {
                    spawned.setFlags(8);
                } else {
                    spawned.setFlags(16);
                }
            }
        }
    }

    /**
     * Spawns four effects of the given type and animation at the burstPattern points around the
     * actor, x flipped when mirrored.
     */
    private void spawnEffectAt(Actor actor, int typeIndex, int animation) {
        for (byte i = 0; i < burstPattern.length; i++) {
            for (byte j = 0; j < burstPattern[i].length; j++) {
                int direction = 1;
                if (actor.mirrored) {
                    direction = -1;
                }
                Actor spawned = spawn(typeIndex, animation, actor.posX + direction * (burstPattern[i][j][0] << 8), actor.posY + (burstPattern[i][j][1] << 8), actor.mirrored);
                spawned.stats = actor.stats;
                spawned.ownerIndex = actor.shellIndex;
                spawned.side = actor.side;
                spawned.depth = actor.depth + burstPattern[i][j][1];
                if (spawned.side == 1) {
                    spawned.setFlags(8);
                } else {
                    spawned.setFlags(16);
                }
            }
        }
    }

    /**
     * Pushes the body box back inside the map, whose size is counted in 16-px tiles, and sets
     * blocked. Example: a left edge at -6 moves posX by 6 px (1536).
     */
    private void clampToBounds() {
        readFrameBounds(0, boundsBuffer);
        if (boundsBuffer[0] < 0) {
            posX += 0 - boundsBuffer[0] << 8;
            blocked = true;
        } else if (boundsBuffer[2] > GameCore.mapWidths[0] << 4) {
            posX -= boundsBuffer[2] - (GameCore.mapWidths[0] << 4) << 8;
            blocked = true;
        }
        // Fixing the top returns early, so the bottom is checked only when the top is inside.
        if (boundsBuffer[1] < 0) {
            posY += 0 - boundsBuffer[1] << 8;
            blocked = true;
            return;
        }
        if (boundsBuffer[3] > GameCore.mapHeights[0] << 4) {
            posY -= boundsBuffer[3] - (GameCore.mapHeights[0] << 4) << 8;
            blocked = true;
        }
    }

    static void resetWave() {
        attackRound = 0;
        waveTimer = -1;
    }

    /**
     * Enemy AI. In walking states, with AI enabled and GameCore flag 1 clear, it picks the nearest
     * party hero and writes virtual keys: back off when too close, attack within reach, approach
     * otherwise. The second switch turns those keys and finished animations into states and spawns
     * attack effects. The tick ends with contacts, tiles and the map clamp.
     */
    private void updateAi() {
        // After a full round the shared waveTimer counts up. With waveLimit 60 it passes the limit
        // on the 62nd count from -1, reopening the round; each enemy's update adds one count.
        if (attackRound == attackLimit && ++waveTimer > waveLimit) {
            waveTimer = -1;
            attackRound = 0;
        }
        if (Achievements.aiEnabled) {
            if (!GameCore.isFlagSet(1)) {
                switch (moveState) {
                    case 0:
                    case 1:
                    case 2:
                    case 3:
                    case 4: {
                        int node = GameCore.activeHead;
                        readFootBounds(0, boundsA);
                        // Starting limit for the gap score; only candidates scoring below it can
                        // be chosen.
                        int bestScore = 76800;
                        if (targetIndex == -1) {
                            while (node >= 0) {
                                short next = GameCore.nextShell[node];
                                Actor other = GameCore.actorShells[node];
                                // Candidates are living party heroes not spawned by this enemy.
                                if ((leadActor != null && other.shellIndex == leadActor.shellIndex || thirdActor != null && other.shellIndex == thirdActor.shellIndex
                                        || secondActor != null && other.shellIndex == secondActor.shellIndex) && !other.dead && other.ownerIndex != shellIndex && other != this) {
                                    int dx = other.posX - posX >> 8;
                                    int dy = other.posY - posY >> 8;
                                    // Heroes more than 280 px to the right or 360 px below are
                                    // skipped.
                                    if (dx > 280 || dy > 360) {
                                        node = next;
                                        continue;
                                    }
                                    other.readFootBounds(0, boundsB);
                                    int score;
                                    // Score is the product of the horizontal and vertical gaps
                                    // between the foot boxes, each taken on the side given by the
                                    // signs of dx and dy, compared by absolute value. Gaps of 30
                                    // and 4 score 120.
                                    if (dx > 0) {
                                        if (dy > 0) {
                                            score = (boundsB[0] - boundsA[2]) * (boundsB[1] - boundsA[3]);
                                        } else {
                                            score = (boundsB[0] - boundsA[2]) * (boundsA[3] - boundsB[1]);
                                        }
                                    } else if (dy > 0) {
                                        score = (boundsA[0] - boundsB[2]) * (boundsA[3] - boundsB[1]);
                                    } else {
                                        score = (boundsA[0] - boundsB[2]) * (boundsA[1] - boundsB[3]);
                                    }
                                    if (Math.abs(score) < bestScore) {
                                        bestScore = Math.abs(score);
                                        targetIndex = node;
                                    }
                                }
                                node = next;
                            }
                        }
                        // Aim is rebuilt from scratch every tick.
                        clearAim();
                        Actor target = null;
                        if (targetIndex != -1) {
                            target = GameCore.actorShells[targetIndex];
                            if (!aiMoving) {
                                aiMoving = true;
                            }
                        }
                        // A dead or missing target is dropped and the enemy idles.
                        if (target != null && target.dead) {
                            targetIndex = -1;
                            aiMoving = false;
                            chaseFlag = false;
                            holdFlag = false;
                            break;
                        }
                        if (target == null) {
                            targetIndex = -1;
                            aiMoving = false;
                            chaseFlag = false;
                            holdFlag = false;
                            break;
                        }
                        int dx = target.posX - posX >> 8;
                        int dy = target.posY - posY >> 8;
                        // A target 240 px or more away horizontally is dropped.
                        if (Math.abs(dx) >= 240) {
                            targetIndex = -1;
                            aiMoving = false;
                            chaseFlag = false;
                            holdFlag = false;
                            break;
                        }
                        target.readFootBounds(0, boundsA);
                        // reachX is the target's foot width plus attackRange (40 and 20 give 60);
                        // reachY is the foot strip height minus 1, so 19 for the 20 px strip.
                        int reachX = Math.abs(boundsA[2] - boundsA[0]) + attackRange;
                        int reachY = Math.abs(boundsA[3] - boundsA[1]) - 1;
                        if (!holdFlag && !chaseFlag) {
                            // Within reach, an enemy closer than reachX - 10 steps away from the
                            // target; otherwise it faces the target and attacks.
                            if (Math.abs(dx) <= reachX && Math.abs(dy) <= reachY) {
                                if (Math.abs(dx) < reachX - 10) {
                                    if (dx < 0) {
                                        setMirrored(false);
                                        pressDirection(8);
                                    } else {
                                        setMirrored(true);
                                        pressDirection(4);
                                    }
                                    // After 10 ticks of backing away it turns and attacks anyway.
                                    retreatCount++;
                                    if (retreatCount >= 10) {
                                        if (dx < 0) {
                                            setMirrored(true);
                                        } else {
                                            setMirrored(false);
                                        }
                                        clearAim();
                                        pressAttack(512);
                                    }
                                } else {
                                    retreatCount = 0;
                                    if (targetIndex != -1) {
                                        if (dx > 0) {
                                            setMirrored(false);
                                        } else {
                                            setMirrored(true);
                                        }
                                        clearAim();
                                        pressAttack(512);
                                    }
                                }
                                // If the map edge stopped it, a roll of 9 or 10 out of 1 to 10
                                // switches to chase mode; otherwise it turns round.
                                if (blocked) {
                                    if (RandomUtil.range(1, 10) > 8) {
                                        chaseFlag = true;
                                        break;
                                    }
                                    setMirrored(!mirrored);
                                }
                                break;
                            }
                            // Out of reach: close the horizontal gap first, then the vertical one.
                            retreatCount = 0;
                            if (Math.abs(dx) >= reachX) {
                                if (dx < 0) {
                                    setMirrored(true);
                                    pressDirection(4);
                                    break;
                                }
                                setMirrored(false);
                                pressDirection(8);
                                break;
                            }
                            if (Math.abs(dy) > reachY) {
                                if (dy < 0) {
                                    pressDirection(1);
                                    break;
                                }
                                pressDirection(2);
                            }
                            break;
                        }
                        // Chase mode lasts one tick: one step, then an attack if still within
                        // reachX, otherwise the target is dropped.
                        if (chaseFlag) {
                            retreatCount = 0;
                            if (Math.abs(dx) > 0) {
                                if (!mirrored) {
                                    setMirrored(true);
                                    pressDirection(4);
                                } else {
                                    setMirrored(false);
                                    pressDirection(8);
                                }
                                if (Math.abs(dx) > reachX) {
                                    chaseFlag = false;
                                    holdFlag = false;
                                    targetIndex = -1;
                                } else {
                                    clearAim();
                                    pressAttack(512);
                                }
                            }
                            chaseFlag = false;
                            break;
                        }
                        // Hold mode: stay within reachX + 100 - attackRange / 2 by stepping away
                        // from the target (60 and 20 give 150 px); beyond that the enemy gives up
                        // and pauses in state 32.
                        if (Math.abs(dx) <= reachX + (100 - (attackRange >> 1))) {
                            if (dx < 0) {
                                setMirrored(false);
                                pressDirection(8);
                            } else {
                                setMirrored(true);
                                pressDirection(4);
                            }
                            if (blocked) {
                                holdFlag = false;
                                targetIndex = -1;
                            }
                            if (Math.abs(dx) < reachX - 10) {
                                retreatCount++;
                                if (retreatCount >= 10) {
                                    if (dx < 0) {
                                        setMirrored(true);
                                    } else {
                                        setMirrored(false);
                                    }
                                    clearAim();
                                    pressAttack(512);
                                }
                            }
                            break;
                        }
                        // Melee types pause with action 0, types 4, 7 and 12 with action 28.
                        switch (typeId) {
                            case 0:
                            case 1:
                            case 2:
                            case 3:
                                holdFlag = false;
                                targetIndex = -1;
                                setAnimation(0, false);
                                setState(32);
                                break;
                            case 4:
                            case 7:
                            case 12:
                                holdFlag = false;
                                targetIndex = -1;
                                setAnimation(28, false);
                                setState(32);
                                break;
                            default:
                                break;
                        }
                        break;
                    }
                    default:
                        break;
                }
                aiMoving = true;
            } else {
                targetIndex = -1;
                aiMoving = false;
                chaseFlag = false;
                holdFlag = false;
                setAnimation(0, false);
                setState(0);
                clearAim();
            }
        }
        switch (moveState) {
            case 0:
            case 1:
            case 2:
            case 3:
            case 4:
                // Direction bits 4 and 8 turn and walk sideways (states 1 and 2); 1 and 2 walk
                // along y (states 3 and 4).
                if (hasAimFlag(4) || hasAimDir(4)) {
                    setMirrored(true);
                    setAnimation(1, false);
                    loadFrameVelocity();
                    setState(1);
                    break;
                }
                if (hasAimFlag(8) || hasAimDir(8)) {
                    setMirrored(false);
                    setAnimation(1, false);
                    loadFrameVelocity();
                    setState(2);
                    break;
                }
                if (hasAimFlag(1) || hasAimDir(1)) {
                    if (moveState != 3) {
                        setAnimation(2, false);
                        loadFrameVelocity();
                        setState(3);
                    }
                    break;
                }
                if (hasAimFlag(2) || hasAimDir(2)) {
                    if (moveState != 4) {
                        setAnimation(2, false);
                        loadFrameVelocity();
                        negateVelocityY();
                        setState(4);
                    }
                    break;
                }
                // An attack starts only while the round has room and waveTimer is -1; otherwise
                // the enemy waits in state 40.
                if (hasAimFlag(1049088)) {
                    switch (typeId) {
                        case 0:
                        case 1:
                        case 2:
                        case 3:
                        case 4:
                        case 7:
                        case 12:
                            if (attackRound < attackLimit && waveTimer == -1) {
                                startAttack();
                                waveTimer = -1;
                                attackRound++;
                                break;
                            }
                            holdFlag = false;
                            targetIndex = -1;
                            setAnimation(0, false);
                            setState(40);
                            break;
                        default:
                            break;
                    }
                    break;
                }
                setAnimation(0, false);
                setState(0);
                break;
            case 5:
                // Each finished attack leads to the next decision.
                if (animDone) {
                    decideAttack();
                }
                break;
            case 6:
                if (typeId == 6) {
                    if (animDone) {
                        decideAttack();
                        break;
                    }
                    readFrameBounds(1, boundsBuffer);
                    if (boundsBuffer[0] != boundsBuffer[2]) {
                        int roll = RandomUtil.range(0, 2);
                        if (roll == 0) {
                            spawnBurst(this);
                            break;
                        }
                        if (roll == 1) {
                            spawnEffectAt(this, 33, 2);
                            break;
                        }
                        if (roll == 2) {
                            spawnBurst(this);
                        }
                    }
                    break;
                }
                if (animDone) {
                    decideAttack();
                }
                break;
            case 8:
                if (animDone) {
                    // retreatCount is the same counter used for backing away. Once it reaches 5,
                    // being hit becomes a counterattack instead of a flinch.
                    if (retreatCount < 5) {
                        // Below 5 retreat ticks a hit leads to the second recoil state; from 5 on
                        // it turns into a counterattack with action 13.
                        setAnimation(4, false);
                        setState(9);
                        break;
                    }
                    setAnimation(13, false);
                    setState(5);
                }
                break;
            case 9:
                if (animDone) {
                    if (retreatCount < 5) {
                        setAnimation(0, false);
                        setState(0);
                        break;
                    }
                    setAnimation(13, false);
                    setState(5);
                }
                break;
            case 28:
                // Enemy death: action 9 plays into 5, then party targets on this enemy are
                // released and its record is marked gone.
                if (animDone) {
                    if (actionId == 9) {
                        setAnimation(5, false);
                        break;
                    }
                    releaseTargets(playerIndex);
                    despawn(true);
                }
                break;
            case 32:
                if (animDone) {
                    setAnimation(0, false);
                    setState(0);
                }
                break;
            case 33:
                // State 33 rerolls between ranged (80) and melee (20) reach before deciding again.
                if (animDone) {
                    if (RandomUtil.range(0, 1) == 0) {
                        attackRange = 80;
                    } else {
                        attackRange = 20;
                    }
                    decideAttack();
                }
                break;
            case 35:
                if (animDone) {
                    decideAttack();
                    break;
                }
                readFrameBounds(1, boundsBuffer);
                // Each attack frame of state 35 throws a type 32 enemy projectile from the attack
                // box edge.
                if (boundsBuffer[0] != boundsBuffer[2]) {
                    Actor spawned = spawn(32, 0, boundsBuffer[0] << 8, posY, mirrored);
                    spawned.ownerIndex = shellIndex;
                    spawned.stats = stats;
                    spawned.side = side;
                    spawned.depth = depth;
                    spawned.setFlags(8);
                }
                break;
            case 36:
            case 37:
                // After a knock-down the enemy stands and forgets its target.
                if (animDone) {
                    setState(0);
                    setAnimation(0, false);
                    targetIndex = -1;
                    chaseFlag = false;
                    holdFlag = false;
                }
                break;
            case 38: {
                if (animDone) {
                    decideAttack();
                    break;
                }
                readFrameBounds(1, boundsBuffer);
                int roll;
                // A roll of 0 spawns nothing; 1 to 3 choose animation 0, 1 or 2 of effect type 33.
                if (boundsBuffer[0] != boundsBuffer[2] && (roll = RandomUtil.range(0, 3)) != 0) {
                    if (roll == 1) {
                        spawnEffectAt(this, 33, 0);
                        break;
                    }
                    if (roll == 2) {
                        spawnEffectAt(this, 33, 1);
                        break;
                    }
                    if (roll == 3) {
                        spawnEffectAt(this, 33, 2);
                    }
                }
                break;
            }
            case 40:
                // Waiting out a closed round.
                switch (typeId) {
                    case 0:
                    case 1:
                    case 2:
                    case 3:
                        if (animDone) {
                            setAnimation(0, false);
                            setState(0);
                        }
                        break;
                    case 4:
                    case 7:
                    case 12:
                        if (animDone) {
                            setAnimation(0, false);
                            setState(0);
                        }
                        // Types 4, 7 and 12 counterattack with action 13 once waveTimer reaches
                        // waveLimit.
                        if (waveTimer >= waveLimit) {
                            setAnimation(13, false);
                            setState(5);
                        }
                        break;
                    default:
                        break;
                }
                break;
            case 41:
                if (animDone) {
                    decideAttack();
                    break;
                }
                // Type 12 enters state 41 with action 34 and switches to 36 on the next tick; the
                // attack ends when 36 finishes.
                setAnimation(36, false);
                break;
            case 42:
                if (animDone) {
                    decideAttack();
                    break;
                }
                readFrameBounds(1, boundsBuffer);
                // On attack frames, effect type 34 appears at the four burstPattern points.
                if (boundsBuffer[0] != boundsBuffer[2]) {
                    spawnEffectAt(this, 34, 0);
                }
                break;
            case 43:
                if (animDone) {
                    RandomUtil.range(0, 1);
                    attackRange = 20;
                    decideAttack();
                    break;
                }
                readFrameBounds(1, boundsBuffer);
                if (boundsBuffer[0] != boundsBuffer[2]) {
                    // skillVariant picks the spawnSkill shape.
                    if (skillVariant == 0) {
                        spawnSkill(this, 0);
                        break;
                    }
                    spawnSkill(this, 1);
                }
                break;
            case 44: {
                if (animDone) {
                    if (RandomUtil.range(0, 1) == 0) {
                        attackRange = 80;
                    } else {
                        attackRange = 20;
                    }
                    decideAttack();
                    break;
                }
                // Until the animation ends, each tick marks the caster with flag 8 and spawns a
                // type 30 enemy effect at depth 350.
                addFlags(8);
                Actor spawned = spawn(30, 0, boundsBuffer[0] << 8, boundsBuffer[1] << 8, mirrored);
                spawned.ownerIndex = shellIndex;
                spawned.stats = stats;
                spawned.side = side;
                spawned.depth = 350;
                spawned.setFlags(8);
                break;
            }
            default:
                break;
        }
        blocked = false;
        resolveContacts();
        resolveTile();
        clampToBounds();
    }

    /**
     * Clears the targetIndex of any party companion that points at this actor; player is the
     * controlled index, whose own hero is not checked. With hideHero set only the other companion
     * is checked: the third for player 1, the second for player 2.
     */
    final void releaseTargets(byte player) {
        if (GameCore.hideHero) {
            if (player == 1) {
                if (thirdActor != null && thirdActor.targetIndex != -1 && GameCore.actorShells[thirdActor.targetIndex].shellIndex == shellIndex) {
                    thirdActor.targetIndex = -1;
                    return;
                }
            } else if (player == 2 && secondActor != null && secondActor.targetIndex != -1 && GameCore.actorShells[secondActor.targetIndex].shellIndex == shellIndex) {
                secondActor.targetIndex = -1;
                return;
            }
        } else {
            switch (player) {
                case 0:
                    if (secondActor != null && secondActor.targetIndex != -1 && GameCore.actorShells[secondActor.targetIndex].shellIndex == shellIndex) {
                        secondActor.targetIndex = -1;
                    }
                    if (thirdActor != null && thirdActor.targetIndex != -1 && GameCore.actorShells[thirdActor.targetIndex].shellIndex == shellIndex) {
                        thirdActor.targetIndex = -1;
                        return;
                    }
                    break;
                case 1:
                    if (thirdActor != null && thirdActor.targetIndex != -1 && GameCore.actorShells[thirdActor.targetIndex].shellIndex == shellIndex) {
                        thirdActor.targetIndex = -1;
                    }
                    if (leadActor != null && leadActor.targetIndex != -1 && GameCore.actorShells[leadActor.targetIndex].shellIndex == shellIndex) {
                        leadActor.targetIndex = -1;
                        return;
                    }
                    break;
                case 2:
                    if (secondActor != null && secondActor.targetIndex != -1 && GameCore.actorShells[secondActor.targetIndex].shellIndex == shellIndex) {
                        secondActor.targetIndex = -1;
                    }
                    if (leadActor != null && leadActor.targetIndex != -1 && GameCore.actorShells[leadActor.targetIndex].shellIndex == shellIndex) {
                        leadActor.targetIndex = -1;
                    }
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * After an enemy attack ends, a roll below 20 rests in idle with holdFlag set; any higher roll
     * attacks again.
     */
    private void decideAttack() {
        holdFlag = false;
        int roll = RandomUtil.range(0, 100);
        if (roll < 20) {
            setState(0);
            setAnimation(0, false);
            holdFlag = true;
            return;
        }
        if (roll < 70) {
            startAttack();
            return;
        }
        if (roll < 101) {
            startAttack();
        }
    }

    /**
     * Maps the enemy type to its attack. Most types play action 13 in a type-specific state: 44
     * for 0, 33 for 1, 3 and 9, 35 for 2, 42 for 4, 38 for 7. Type 12 plays 34 in state 41.
     */
    private void startAttack() {
        switch (typeId) {
            case 0:
                setAnimation(13, false);
                setState(44);
                return;
            case 1:
                setAnimation(13, false);
                setState(33);
                return;
            case 2:
                setAnimation(13, false);
                setState(35);
                return;
            case 3:
            case 9:
                setAnimation(13, false);
                setState(33);
                return;
            case 4:
                // Type 4 uses action 14 for rolls 1 to 7 of 1 to 10, and 13 otherwise.
                if (RandomUtil.range(1, 10) < 8) {
                    setAnimation(14, false);
                    setState(42);
                    return;
                }
                setAnimation(13, false);
                setState(42);
                return;
            case 6: {
                int ranged = 0;
                if (RandomUtil.range(1, 100) > 10) {
                    ranged = 1;
                }
                if (ranged != 0) {
                    setAnimation(14, false);
                    setState(6);
                    return;
                }
                setAnimation(13, false);
                setState(5);
                return;
            }
            case 7:
                setAnimation(13, false);
                setState(38);
                break;
            case 12:
                setAnimation(34, false);
                setState(41);
                return;
            default:
                break;
        }
    }

    /**
     * Only sets dead; initState clears it.
     */
    final void checkDead() {
        if (stats.currentHp <= 0) {
            dead = true;
        }
    }

    /**
     * Registers an uncontrolled hero in the slot for its own type (8 lead, 5 second, 6 third), on
     * the party side with reach 40 and a closed combo window.
     */
    private void joinAsCompanion() {
        if (playerIndex == 0) {
            if (typeId == 5) {
                secondActor = this;
                attackRange = 40;
            } else if (typeId == 6) {
                thirdActor = this;
                attackRange = 40;
            }
            side = 0;
            setState(0);
            comboOpen = false;
            comboOpenTicks = 0;
            return;
        }
        if (playerIndex == 1) {
            if (typeId == 8) {
                leadActor = this;
                attackRange = 40;
            } else if (typeId == 6) {
                thirdActor = this;
                attackRange = 40;
            }
            side = 0;
            setState(0);
            comboOpen = false;
            comboOpenTicks = 0;
            return;
        }
        if (playerIndex == 2) {
            if (typeId == 5) {
                secondActor = this;
                attackRange = 40;
            } else if (typeId == 8) {
                leadActor = this;
                attackRange = 40;
            }
            side = 0;
            setState(0);
            comboOpen = false;
            comboOpenTicks = 0;
        }
    }

    /**
     * AI for the uncontrolled type 5 or 6 hero; type 8 uses the same logic inline in update.
     * searchTargets fills aimFlags and aimDirs, this switch turns them into states and fires skill
     * effects, and afterwards companions flagged down in GameCore are removed.
     */
    private void updateCompanion() {
        if (!GameCore.isFlagSet(1)) {
            searchTargets();
        } else {
            targetIndex = -1;
            aiMoving = false;
            chaseFlag = false;
            holdFlag = false;
            setAnimation(0, false);
            setState(0);
            clearAim();
        }
        switch (moveState) {
            case 0:
            case 1:
            case 2:
            case 3:
            case 4:
                if (hasAimFlag(4) || hasAimDir(4)) {
                    if (moveState == 1 && !animDone) {
                        break;
                    }
                    // A blocked companion stops for the tick, skipping the contact and tile pass
                    // below.
                    if (blocked) {
                        return;
                    }
                    setMirrored(true);
                    setAnimation(1, true);
                    loadFrameVelocity();
                    setState(1);
                    break;
                }
                if (hasAimFlag(8) || hasAimDir(8)) {
                    if (moveState == 2 && !animDone) {
                        break;
                    }
                    setMirrored(false);
                    setAnimation(1, true);
                    loadFrameVelocity();
                    setState(2);
                    break;
                }
                if (hasAimFlag(1) || hasAimDir(1)) {
                    if (moveState != 3) {
                        setAnimation(2, true);
                        setState(3);
                    }
                    break;
                }
                if (hasAimFlag(2) || hasAimDir(2)) {
                    if (moveState != 4) {
                        setAnimation(2, true);
                        negateVelocityY();
                        setState(4);
                    }
                    break;
                }
                // The attack key goes through chooseAction, which may spend MP on a skill.
                if (hasAimFlag(1049088)) {
                    chooseAction();
                    break;
                }
                setAnimation(0, false);
                setState(0);
                break;
            case 5:
                if (animDone) {
                    if (typeId == 6 || typeId == 5 || typeId == 8) {
                        attackRange = 40;
                        // With one chance in range(0, 5), enough MP and a roll under 20, the next
                        // choice uses reach 90.
                        if (RandomUtil.range(0, 5) == 0) {
                            if (stats != null && stats.currentMp >= stats.maxMp * stats.costs[0] / 100) {
                                if (RandomUtil.range(1, 100) < 20) {
                                    attackRange = 90;
                                } else {
                                    attackRange = 40;
                                }
                            } else {
                                attackRange = 40;
                            }
                        } else {
                            attackRange = 40;
                        }
                    }
                    decideCompanionAction();
                }
                // For hero types, action 34 is then set without a restart, which replaces any
                // other action that is playing.
                if (typeId != 5 && typeId != 6 && typeId != 8) {
                    break;
                }
                readFrameBounds(1, boundsBuffer);
                setAnimation(34, false);
                break;
            case 8:
                if (animDone) {
                    setAnimation(0, false);
                    setState(0);
                }
                break;
            case 9:
                if (animDone) {
                    setAnimation(0, false);
                    setState(0);
                }
                break;
            case 10:
            case 11:
            case 12:
            case 13:
            case 14:
            case 15:
                if (typeId == 5) {
                    // Type 5 fires only on action 39 + 2 * level A, and decideCompanionAction ends
                    // the chain when it finishes.
                    if (actionId == 39 + (stats.getSkillLevelA() << 1)) {
                        addFlags(2);
                        readFrameBounds(1, boundsBuffer);
                        if (boundsBuffer[0] != boundsBuffer[2]) {
                            spawnAttackEffect(this);
                            attackCursor++;
                            boundsBuffer[1] = (short) (posY >> 8);
                            int offsetX;
                            if (secondActor.mirrored) {
                                offsetX = -30;
                            } else {
                                offsetX = 100;
                            }
                            Actor spawned = spawnPassive(16, 6, (boundsBuffer[0] << 8) + (offsetX << 8), boundsBuffer[1] << 8, mirrored, true);
                            spawned.ownerIndex = shellIndex;
                            spawned.stats = stats;
                            spawned.side = side;
                            spawned.passive = true;
                            spawned.depth = 20;
                        }
                    }
                } else if (typeId == 6) {
                    if (animDone) {
                        // The type 6 companion chain runs to 40 + level A.
                        if (actionId < 40 + stats.getSkillLevelA()) {
                            setAnimation(actionId + 1, true);
                        } else {
                            setAnimation(0, false);
                            setState(0);
                        }
                    }
                    if (actionId == 39 + stats.getSkillLevelA()) {
                        addFlags(16);
                        readFrameBounds(1, boundsBuffer);
                        if (boundsBuffer[0] != boundsBuffer[2]) {
                            boundsBuffer[1] = (short) (posY >> 8);
                            Actor spawned = spawnPassive(17, 0, boundsBuffer[0] << 8, boundsBuffer[1] << 8, mirrored, true);
                            spawned.ownerIndex = shellIndex;
                            spawned.stats = stats;
                            spawned.side = side;
                            spawned.passive = true;
                            spawned.setFlags(16);
                            spawned.side = 0;
                            spawned.depth = thirdActor.depth - 1;
                        }
                    }
                    if (actionId == 39 + stats.getSkillLevelA()) {
                        addFlags(16);
                        readFrameBounds(1, boundsBuffer);
                        if (boundsBuffer[0] != boundsBuffer[2]) {
                            boundsBuffer[1] = (short) (posY >> 8);
                            if (thirdActor.mirrored) {
                                Actor spawned = spawnPassive(17, 2, boundsBuffer[0] << 8, (boundsBuffer[1] << 8) - 7680, !mirrored, true);
                                spawned.ownerIndex = thirdActor.shellIndex;
                                spawned.stats = thirdActor.stats;
                                spawned.side = thirdActor.side;
                                spawned.passive = true;
                                spawned.setFlags(16);
                                spawned.side = 0;
                                spawned.depth = thirdActor.depth + 10;
                            } else {
                                Actor spawned = spawnPassive(17, 1, boundsBuffer[0] << 8, (boundsBuffer[1] << 8) - 7680, mirrored, true);
                                spawned.ownerIndex = thirdActor.shellIndex;
                                spawned.stats = thirdActor.stats;
                                spawned.side = thirdActor.side;
                                spawned.passive = true;
                                spawned.setFlags(16);
                                spawned.side = 0;
                                spawned.depth = thirdActor.depth + 10;
                            }
                        }
                    }
                } else if (typeId == 8 && actionId == 40 + (stats.getSkillLevelA() << 1)) {
                    addFlags(2);
                    readFrameBounds(1, boundsBuffer);
                    if (boundsBuffer[0] != boundsBuffer[2]) {
                        boundsBuffer[1] = (short) (posY >> 8);
                        Actor spawned = spawnPassive(15, 0, boundsBuffer[0] << 8, boundsBuffer[1] << 8, mirrored, true);
                        spawned.ownerIndex = shellIndex;
                        spawned.stats = stats;
                        spawned.side = side;
                        spawned.passive = true;
                    }
                }
                if (animDone) {
                    decideCompanionAction();
                }
                break;
            // Companion death chain: 14, then 15, 16 and 12, after which the slot is flagged down
            // and released.
            case 28:
                if (animDone) {
                    if (actionId == 14) {
                        setAnimation(15, false);
                        break;
                    }
                    if (actionId == 15) {
                        setAnimation(16, false);
                        break;
                    }
                    if (actionId == 16) {
                        setAnimation(12, false);
                        break;
                    }
                    if (this == secondActor) {
                        GameCore.secondDown = true;
                        secondActor = null;
                        despawn(true);
                        break;
                    }
                    if (this == thirdActor) {
                        thirdActor = null;
                        GameCore.thirdDown = true;
                        despawn(true);
                    }
                }
                break;
            case 32:
                if (animDone) {
                    setAnimation(0, false);
                    setState(0);
                }
                break;
            default:
                break;
        }
        // Outside scripts, a slot already flagged down is released here as well.
        if (!scriptDone) {
            if (this == secondActor && GameCore.secondDown) {
                GameCore.secondDown = true;
                secondActor = null;
                despawn(true);
            } else if (this == thirdActor && GameCore.thirdDown) {
                thirdActor = null;
                GameCore.thirdDown = true;
                despawn(true);
            }
        }
        // Level 1, stage 6 removes both companions; stage 5 removes the third.
        if (!scriptDone && GameCore.levelIndex == 1 && GameCore.subLevelIndex == 6) {
            if (this == secondActor) {
                GameCore.secondDown = true;
                secondActor = null;
                despawn(true);
            } else if (this == thirdActor) {
                thirdActor = null;
                GameCore.thirdDown = true;
                despawn(true);
            }
        }
        if (!scriptDone && GameCore.levelIndex == 1 && GameCore.subLevelIndex == 5 && this == thirdActor) {
            thirdActor = null;
            GameCore.thirdDown = true;
            despawn(true);
        }
        // Contacts, then tiles, then the map clamp, as for enemies.
        blocked = false;
        resolveContacts();
        resolveTile();
        clampToBounds();
        stunTimer--;
        if (stunTimer < 0) {
            stunTimer = 0;
        }
    }

    /**
     * Picks the companion's next move after an attack or at reach. Each filled party slot adds a
     * roll, and later blocks can override earlier ones. With no target the companion pauses in
     * state 32.
     */
    private void decideCompanionAction() {
        if (secondActor != null) {
            holdFlag = false;
            int roll;
            // The second slot's roll of 0 to 50: below 10 pause, 10 to 39 chooseAction, 40 to 49
            // stand with holdFlag set.
            if (targetIndex != -1 && (roll = RandomUtil.range(0, 50)) >= 10) {
                if (roll < 40) {
                    chooseAction();
                } else if (roll < 50) {
                    setState(0);
                    setAnimation(0, false);
                    holdFlag = true;
                }
            } else {
                setAnimation(0, false);
                setState(32);
            }
        }
        if (thirdActor != null) {
            holdFlag = false;
            int roll;
            // The third and lead slots roll 0 to 100: below 40 pause, 40 to 89 chooseAction, 90 to
            // 99 stand with holdFlag set.
            if (targetIndex != -1 && (roll = RandomUtil.range(0, 100)) >= 40) {
                if (roll < 90) {
                    chooseAction();
                } else if (roll < 100) {
                    setState(0);
                    setAnimation(0, false);
                    holdFlag = true;
                }
            } else {
                setAnimation(0, false);
                setState(32);
            }
        }
        if (leadActor != null) {
            holdFlag = false;
            int roll;
            if (targetIndex != -1 && (roll = RandomUtil.range(0, 100)) >= 40) {
                if (roll < 90) {
                    chooseAction();
                    return;
                }
                if (roll < 100) {
                    setState(0);
                    setAnimation(0, false);
                    holdFlag = true;
                    return;
                }
            } else {
                setAnimation(0, false);
                setState(32);
            }
        }
    }

    /**
     * Companion targeting and steering. In walking states it picks the nearest enemy by the same
     * gap score as updateAi. With no enemy it follows a party member, normally the controlled
     * hero. It writes virtual keys: step apart when too close, attack in reach, close along y and
     * then x, and calls decideCompanionAction within attackRange.
     */
    private void searchTargets() {
        switch (moveState) {
            case 0:
            case 1:
            case 2:
            case 3:
            case 4: {
                int node = GameCore.activeHead;
                readFootBounds(0, boundsA);
                int bestScore = 76800;
                // Searches only with no target held and, for player 0, while this actor is alive,
                // or for players 1 and 2, while the controlled hero is not down.
                if (targetIndex == -1 && !dead && playerIndex == 0 || targetIndex == -1 && !GameCore.secondDown && playerIndex == 1 || targetIndex == -1 && !GameCore.thirdDown && playerIndex == 2) {
                    while (node >= 0) {
                        short next = GameCore.nextShell[node];
                        Actor other = GameCore.actorShells[node];
                        // Objects of type 13 are never picked, nor attacks this actor spawned.
                        if (isEnemy(other) && other.typeId != 13 && other.ownerIndex != shellIndex && other != this) {
                            int dx = other.posX - posX >> 8;
                            int dy = other.posY - posY >> 8;
                            // Enemies more than 240 px to the right or 320 px below are skipped.
                            if (dx > 240 || dy > 320) {
                                node = next;
                                continue;
                            }
                            // skip targets already claimed by the other companion
                            switch (playerIndex) {
                                // Once this companion has a provisional pick, enemies another
                                // companion already targets are skipped.
                                case 0:
                                    if (this == thirdActor) {
                                        if (secondActor != null && secondActor.targetIndex == node && targetIndex != -1) {
                                            node = next;
                                            bestScore = 76800;
                                            continue;
                                        }
                                        break;
                                    }
                                    if (this == secondActor && thirdActor != null && thirdActor.targetIndex == node && targetIndex != -1) {
                                        node = next;
                                        bestScore = 76800;
                                        continue;
                                    }
                                    break;
                                case 1:
                                    if (this == thirdActor) {
                                        if (leadActor != null && leadActor.targetIndex == node && targetIndex != -1) {
                                            node = next;
                                            bestScore = 76800;
                                            continue;
                                        }
                                        break;
                                    }
                                    if (this == leadActor && thirdActor != null && thirdActor.targetIndex == node && targetIndex != -1) {
                                        node = next;
                                        bestScore = 76800;
                                        continue;
                                    }
                                    break;
                                case 2:
                                    if (this == leadActor) {
                                        if (secondActor != null && secondActor.targetIndex == node && targetIndex != -1) {
                                            node = next;
                                            bestScore = 76800;
                                            continue;
                                        }
                                        break;
                                    }
                                    if (this == secondActor && leadActor != null && leadActor.targetIndex == node && targetIndex != -1) {
                                        node = next;
                                        bestScore = 76800;
                                        continue;
                                    }
                                    break;
                                default:
                                    break;
                            }
                            other.readFootBounds(0, boundsB);
                            int score;
                            if (dx > 0) {
                                if (dy > 0) {
                                    score = (boundsB[0] - boundsA[2]) * (boundsB[1] - boundsA[3]);
                                } else {
                                    score = (boundsB[0] - boundsA[2]) * (boundsA[3] - boundsB[1]);
                                }
                            } else if (dy > 0) {
                                score = (boundsA[0] - boundsB[2]) * (boundsA[3] - boundsB[1]);
                            } else {
                                score = (boundsA[0] - boundsB[2]) * (boundsA[1] - boundsB[3]);
                            }
                            if (Math.abs(score) < bestScore) {
                                bestScore = Math.abs(score);
                                targetIndex = node;
                            }
                        }
                        node = next;
                    }
                }
                // Aim is rebuilt every tick.
                clearAim();
                Actor target = null;
                // Without an enemy, player 0's companions follow the lead, and the third follows
                // the second once ally one has joined.
                if (playerIndex == 0) {
                    if (targetIndex != -1) {
                        target = GameCore.actorShells[targetIndex];
                    } else if (this == thirdActor) {
                        if (Achievements.allyOneJoined && secondActor != null) {
                            target = secondActor;
                        } else {
                            target = leadActor;
                        }
                    } else {
                        target = leadActor;
                    }
                    if (target == null) {
                        targetIndex = -1;
                        chaseFlag = false;
                        holdFlag = false;
                    }
                } else if (playerIndex == 1) {
                    if (targetIndex != -1) {
                        target = GameCore.actorShells[targetIndex];
                    } else if (this == thirdActor) {
                        if (!leadDown && leadActor != null) {
                            target = leadActor;
                        } else {
                            target = secondActor;
                        }
                    } else {
                        target = secondActor;
                    }
                    if (target == null) {
                        targetIndex = -1;
                        chaseFlag = false;
                        holdFlag = false;
                    }
                } else if (playerIndex == 2) {
                    if (targetIndex != -1) {
                        target = GameCore.actorShells[targetIndex];
                    } else if (this == thirdActor) {
                        if (Achievements.allyOneJoined && secondActor != null) {
                            target = secondActor;
                        } else {
                            target = thirdActor;
                        }
                    } else {
                        target = thirdActor;
                    }
                    if (target == null) {
                        targetIndex = -1;
                        chaseFlag = false;
                        holdFlag = false;
                    }
                }
                if (target != null) {
                    int dx = target.posX - posX >> 8;
                    int dy = target.posY - posY >> 8;
                    target.readFootBounds(0, boundsA);
                    int reachX = Math.abs(boundsA[2] - boundsA[0]);
                    int reachY = Math.abs(boundsA[3] - boundsA[1]);
                    // Heroes are followed however far; enemies 240 px or more away are dropped.
                    if (Math.abs(dx) >= 240 && !GameCore.isHeroClass(target.typeId)) {
                        targetIndex = -1;
                        chaseFlag = false;
                        holdFlag = false;
                        return;
                    }
                    // When following a hero the reach box grows, width times 3 and height times 5
                    // (40 and 20 become 120 and 100), so the companion stays back.
                    if (targetIndex == -1) {
                        reachX += reachX << 1;
                        reachY += reachY << 2;
                    }
                    if (!holdFlag && !chaseFlag) {
                        // With a target too close, step away; at the right distance, face it and
                        // attack. While following, standing inside the box does nothing.
                        if (Math.abs(dx) <= reachX && Math.abs(dy) <= reachY) {
                            if (Math.abs(dx) < reachX - 10 && targetIndex != -1) {
                                if (dx < 0) {
                                    setMirrored(false);
                                    pressDirection(8);
                                } else {
                                    setMirrored(true);
                                    pressDirection(4);
                                }
                            } else if (targetIndex != -1) {
                                if (dx > 0) {
                                    setMirrored(false);
                                } else {
                                    setMirrored(true);
                                }
                                clearAim();
                                pressAttack(512);
                            }
                            // A companion stopped by the map edge turns, decides on an attack when
                            // it has a target, and enters chase mode.
                            if (blocked) {
                                setMirrored(!mirrored);
                                if (targetIndex != -1) {
                                    clearAim();
                                    decideCompanionAction();
                                }
                                chaseFlag = true;
                            }
                        } else if (Math.abs(dy) > reachY) {
                            if (dy < 0) {
                                pressDirection(1);
                            } else {
                                pressDirection(2);
                            }
                        } else if (Math.abs(dx) > reachX) {
                            if (dx < 0) {
                                setMirrored(true);
                                pressDirection(4);
                            } else {
                                setMirrored(false);
                                pressDirection(8);
                            }
                        }
                        // An enemy within attackRange horizontally and reachY vertically triggers
                        // the attack decision.
                        if (targetIndex != -1 && Math.abs(dx) <= attackRange && Math.abs(dy) <= reachY) {
                            clearAim();
                            decideCompanionAction();
                            return;
                        }
                        break;
                    }
                    // Chase mode keeps stepping in the current facing.
                    if (chaseFlag) {
                        if (Math.abs(dx) > 0) {
                            if (mirrored) {
                                setMirrored(true);
                                pressDirection(4);
                            } else {
                                setMirrored(false);
                                pressDirection(8);
                            }
                            if (Math.abs(dx) > reachX) {
                                chaseFlag = false;
                                holdFlag = false;
                                targetIndex = -1;
                            }
                            // Attacks from chase only when the target is itself chasing or holding
                            // and in range.
                            if (!target.chaseFlag && !target.holdFlag || Math.abs(dx) > attackRange || Math.abs(dy) > reachY) {
                                break;
                            }
                            clearAim();
                            decideCompanionAction();
                            return;
                        }
                        break;
                    }
                    // Hold mode keeps distance, giving up once the target is calm and 20 px past
                    // attackRange.
                    if (Math.abs(dx) <= reachX + (100 - (attackRange >> 1))) {
                        if (dx < 0) {
                            setMirrored(false);
                            pressDirection(8);
                        } else {
                            setMirrored(true);
                            pressDirection(4);
                        }
                        if (blocked) {
                            holdFlag = false;
                            chaseFlag = true;
                            targetIndex = -1;
                        }
                        if (!target.chaseFlag && !target.holdFlag) {
                            if (Math.abs(dx) >= attackRange + 20) {
                                holdFlag = false;
                                targetIndex = -1;
                                return;
                            }
                            break;
                        }
                        if (Math.abs(dx) <= attackRange && Math.abs(dy) <= reachY) {
                            clearAim();
                            decideCompanionAction();
                            return;
                        }
                        break;
                    }
                    // Too far to hold: drop the target and pause.
                    holdFlag = false;
                    targetIndex = -1;
                    setAnimation(0, false);
                    setState(32);
                }
                break;
            }
            default:
                break;
        }
    }

    /**
     * Whether this actor may hit or target other. Non-party actors treat every party class as a
     * foe, while party heroes and party attacks treat always-active monsters as foes. Hidden
     * classes count as foes for everyone, and otherwise opposite side values decide.
     */
    private boolean isEnemy(Actor other) {
        // Combatants are the party (isSpecialClass) and the monsters (isAlwaysActive).
        if (!GameCore.isSpecialClass(other) && !GameCore.isAlwaysActive(other) && !other.hasFlag(8) && !other.hasFlag(16)) {
            // Only combatants or attacks carrying flag 8 or 16 can be foes.
            return false;
        }
        // Actors other than the party heroes, unless they are party attacks (side 0 with flag 16),
        // see party classes as foes.
        if (this != leadActor && this != secondActor && this != thirdActor && (side != 0 || !hasFlag(16))) {
            if (hasFlag(8)) {
                for (byte i = 0; i < GameCore.partyClassIds.length; i++) {
                    if (other.typeId == GameCore.partyClassIds[i]) {
                        return true;
                    }
                }
            } else {
                for (byte i = 0; i < GameCore.partyClassIds.length; i++) {
                    if (other.typeId == GameCore.partyClassIds[i]) {
                        return true;
                    }
                }
            }
        } else if (GameCore.isAlwaysActive(other)) {
            return true;
        }
        // Hidden classes are foes to everyone.
        for (byte i = 0; i < GameCore.hiddenClasses.length; i++) {
            if (other.typeId == GameCore.hiddenClasses[i]) {
                return true;
            }
        }
        // Finally, side 0 and side 1 oppose each other; -1 opposes nobody.
        if (side == 0) {
            if (other.side == 1) {
                return true;
            }
        } else if (side == 1 && other.side == 0) {
            return true;
        }
        return false;
    }

    /**
     * Both aim sets are emptied.
     */
    private void clearAim() {
        aimFlags = 0;
        aimDirs = 0;
    }

    /**
     * The flag argument is ignored; the aim bit 0x200 is always set, and the hasAimFlag(1049088)
     * mask includes that bit.
     */
    private void pressAttack(int flag) {
        aimFlags |= 0x200;
    }

    /**
     * Bits 4 and 8 walk sideways, 1 and 2 along y; several can be set in one tick.
     */
    private void pressDirection(int direction) {
        aimDirs |= direction;
    }

    /**
     * Takes a mask, so one call matches any of several virtual buttons.
     */
    private boolean hasAimFlag(int flag) {
        if ((aimFlags & flag) != 0) {
            return true;
        }
        return false;
    }

    private boolean hasAimDir(int flag) {
        if ((aimDirs & flag) != 0) {
            return true;
        }
        return false;
    }

    private void saveMove() {
        savedVelX = velX;
        savedVelY = velY;
    }

    /**
     * Adds one tick of velocity to the position; the tile pass moves walkers through here.
     */
    private void applyMove() {
        posX += velX;
        posY += velY;
    }

    private void restoreMove() {
        velX = savedVelX;
        velY = savedVelY;
    }

    /**
     * Moves the actor one tick on one axis (x if it moves along x, else y) unless tiles are in the
     * way. scanGridX or scanGridY look up to five tiles ahead: with none solid the full move
     * applies, otherwise pushX or pushY advances to the wall. Velocity is saved first and restored
     * at the end, because pushing consumes it.
     */
    private void resolveTileCollision() {
        saveMove();
        readFrameBounds(0, boundsBuffer);
        gridX = -1;
        // Flag 1 skips tile collision entirely.
        if (!hasFlag(1)) {
            if (movingLeft()) {
                int result = scanGridX(boundsBuffer, 1);
                if (result == -1) {
                    applyMove();
                } else if (result == 10) {
                    pushX(1);
                }
            } else if (movingRight()) {
                int result = scanGridX(boundsBuffer, 2);
                if (result == -1) {
                    applyMove();
                } else if (result == 10) {
                    pushX(2);
                }
            } else if (movingUp()) {
                int result = scanGridY(boundsBuffer, 3);
                if (result == -1) {
                    applyMove();
                } else if (result == 10) {
                    pushY(3);
                }
            } else if (movingDown()) {
                int result = scanGridY(boundsBuffer, 4);
                if (result == -1) {
                    applyMove();
                } else if (result == 10) {
                    pushY(4);
                }
            }
        }
        restoreMove();
    }

    private boolean movingLeft() {
        if (velX < 0) {
            return true;
        }
        return false;
    }

    private boolean movingRight() {
        if (velX > 0) {
            return true;
        }
        return false;
    }

    private boolean movingUp() {
        if (velY < 0) {
            return true;
        }
        return false;
    }

    private boolean movingDown() {
        if (velY > 0) {
            return true;
        }
        return false;
    }

    /**
     * A fresh table for every scan: size lines of five cells, all -1 (passable).
     */
    private static void allocGrid(int size) {
        gridMap = new byte[size][5];
        for (int i = 0; i < size; i++) {
            for (int j = 0; j < 5; j++) {
                gridMap[i][j] = -1;
            }
        }
    }

    /**
     * Records collision tiles in the five columns from the leading edge (direction 1 leftward from
     * bounds[0], 2 rightward from bounds[2]) for each row of the foot band. Cells left of x 0
     * count as tile 15. Returns 10 when any cell is solid, -1 when the way is clear or the
     * direction is not 1 or 2.
     */
    private int scanGridX(short[] bounds, int direction) {
        int column;
        if (direction == 1) {
            // Negative x maps to column -1; integer division would round -5 / 16 to 0.
            column = bounds[0] < 0 ? -1 : bounds[0] / 16;
        } else {
            if (direction != 2) {
                return -1;
            }
            column = bounds[2] < 0 ? -1 : bounds[2] / 16;
        }
        // The tile scan covers the 20 px (5120) band above the feet, matching the footprint from
        // readFootBounds.
        int topRow = posY - 5120 < 0 ? -1 : (posY - 5120 >> 8) / 16;
        // Rows cover the band: posY pixel 200 spans rows 11 (pixel 180) to 12, so 2 rows.
        int bottomRow = (posY >> 8) / 16;
        int rows = bottomRow - topRow + 1;
        allocGrid(rows);
        int cell = column;
        gridX = column;
        int found = 0;
        for (int row = 0; row < rows; row++) {
            for (int step = 0; step < 5; step++) {
                if (direction == 1) {
                    cell = gridX - step;
                } else if (direction == 2) {
                    cell = gridX + step;
                }
                if (cell < 0) {
                    gridMap[row][step] = 15;
                    found = 1;
                } else {
                    // GameCore.mapTiles[2] maps a tile index to its collision value; negative is
                    // passable.
                    int tile = GameCore.getTileIndex(cell, topRow + row);
                    if (tile >= 0) {
                        tile = GameCore.mapTiles[2][tile];
                    }
                    if (tile >= 0) {
                        gridMap[row][step] = (byte) tile;
                        found = 1;
                    }
                }
            }
        }
        if (found != 0) {
            return 10;
        }
        return -1;
    }

    /**
     * Advances toward a wall found by scanGridX. Speeds of 16 px or more are taken in 15 px (3840)
     * steps; below that the whole remaining velocity is used. Each step checks the grid column it
     * would enter, and a solid cell snaps the edge one pixel short of that tile. On the exact step
     * with no solid cell the full move applies.
     */
    private void pushX(int direction) {
        int exact = 0;
        for (int attempt = 0; attempt < 5; attempt++) {
            int move;
            if (Math.abs(velX >> 8) >= 16) {
                if (direction == 1) {
                    velX += 3840;
                    move = -3840;
                } else {
                    velX -= 3840;
                    move = 3840;
                }
            } else {
                exact = 1;
                restoreMove();
                move = velX;
            }
            int column;
            int offset;
            // Example leftward: edge 100 and a 15 px step reach column 5 (80 to 95), offset 1 from
            // gridX 6; if that cell is solid, posX moves so the edge sits at 97.
            if (direction == 1) {
                column = (boundsBuffer[0] + (move >> 8)) / 16;
                offset = gridX - column;
            } else {
                column = (boundsBuffer[2] + (move >> 8)) / 16;
                offset = column - gridX;
            }
            for (int row = 0; row < gridMap.length; row++) {
                // A column behind the scan start means nothing lies ahead in the grid.
                if (offset < 0) {
                    return;
                }
                if (gridMap[row][offset] != -1) {
                    if (direction == 1) {
                        posX -= boundsBuffer[0] - (column + 1 << 4) - 1 << 8;
                        return;
                    }
                    // Rightward example: edge 200 and column 13, which starts at 208, give +7 px,
                    // leaving the edge at 207.
                    posX += (column << 4) - boundsBuffer[2] - 1 << 8;
                    return;
                }
                if (row == gridMap.length - 1 && exact != 0) {
                    restoreMove();
                    applyMove();
                    return;
                }
            }
        }
    }

    /**
     * Same scan as scanGridX along y: one line per column under the foot box, five rows from the
     * band top (direction 3) or from the box bottom (direction 4).
     */
    private int scanGridY(short[] bounds, int direction) {
        int leftColumn = bounds[0] < 0 ? -1 : bounds[0] / 16;
        int rightColumn = bounds[2] < 0 ? -1 : bounds[2] / 16;
        int row;
        if (direction == 3) {
            row = posY - 5120 < 0 ? -1 : (posY - 5120 >> 8) / 16;
        } else {
            if (direction != 4) {
                return -1;
            }
            row = bounds[3] < 0 ? -1 : bounds[3] / 16;
        }
        int columns = rightColumn - leftColumn + 1;
        allocGrid(columns);
        int cell = row;
        // gridX holds the start row here, shared with the x scan.
        gridX = row;
        int found = 0;
        for (int column = 0; column < columns; column++) {
            for (int step = 0; step < 5; step++) {
                if (direction == 3) {
                    cell = gridX - step;
                } else if (direction == 4) {
                    cell = gridX + step;
                }
                if (cell < 0) {
                    gridMap[column][step] = 15;
                    found = 1;
                } else {
                    int tile = GameCore.getTileIndex(leftColumn + column, cell);
                    if (tile >= 0) {
                        tile = GameCore.mapTiles[2][tile];
                    }
                    if (tile >= 0) {
                        gridMap[column][step] = (byte) tile;
                        found = 1;
                    }
                }
            }
        }
        if (found != 0) {
            return 10;
        }
        return -1;
    }

    /**
     * Same stepping as pushX, along y. Moving up measures from the foot band top, moving down from
     * the box bottom.
     */
    private void pushY(int direction) {
        // Top of the 20 px foot band, in pixels.
        int top = posY - 5120 >> 8;
        int exact = 0;
        for (int attempt = 0; attempt < 5; attempt++) {
            int move;
            if (Math.abs(velY >> 8) >= 16) {
                if (direction == 3) {
                    velY += 3840;
                    move = -3840;
                } else {
                    velY -= 3840;
                    move = 3840;
                }
            } else {
                exact = 1;
                restoreMove();
                move = velY;
            }
            int row;
            int offset;
            if (direction == 3) {
                row = (top + (move >> 8)) / 16;
                offset = gridX - row;
            } else {
                row = (boundsBuffer[3] + (move >> 8)) / 16;
                offset = row - gridX;
            }
            for (int column = 0; column < gridMap.length; column++) {
                if (gridMap[column][offset] != -1) {
                    if (direction == 3) {
                        posY -= top - (row + 1 << 4) - 1 << 8;
                        return;
                    }
                    posY += (row << 4) - boundsBuffer[3] - 1 << 8;
                    return;
                }
                if (column == gridMap.length - 1 && exact != 0) {
                    restoreMove();
                    applyMove();
                    return;
                }
            }
        }
    }

    /**
     * Movement step for walkers. tryMove first checks the feet against solid actors; only if none
     * blocks (it returns 0) does resolveTileCollision move the actor against the tiles. When an
     * object blocks, tryMove has already placed the actor beside it.
     */
    private void resolveTile() {
        saveMove();
        readFootBounds(0, boundsA);
        if (!hasFlag(1)) {
            if (movingLeft()) {
                if (tryMove(boundsA, 1, true) == 0) {
                    resolveTileCollision();
                    return;
                }
            } else if (movingRight()) {
                if (tryMove(boundsA, 2, true) == 0) {
                    resolveTileCollision();
                    return;
                }
            } else if (movingUp()) {
                if (tryMove(boundsA, 3, true) == 0) {
                    resolveTileCollision();
                    return;
                }
            } else if (movingDown() && tryMove(boundsA, 4, true) == 0) {
                resolveTileCollision();
            }
        }
    }

    /**
     * Tests the foot box, grown on its leading side by one tick of velocity, against every active
     * actor. Type 13 objects block: the deepest overlap snaps the actor beside the object and,
     * with slide set, turns it to walk around along the other axis, recursing once with slide off.
     * The controlled hero also triggers pickups, board slots and the page's onEvent. Returns 1 if
     * any type 13 object was touched.
     */
    private byte tryMove(short[] bounds, int direction, boolean slide) {
        // Sliding around obstacles happens only while walking (states 1 to 4).
        if (moveState < 1 || moveState > 4) {
            slide = false;
        }
        // Copied because the caller passes boundsA, which the loop below overwrites.
        short[] moved = new short[bounds.length];
        moved[0] = bounds[0];
        moved[1] = bounds[1];
        moved[2] = bounds[2];
        moved[3] = bounds[3];
        if (direction == 1) {
            moved[0] += velX >> 8;
        } else if (direction == 2) {
            moved[2] += velX >> 8;
        } else if (direction == 3) {
            moved[1] += velY >> 8;
        } else if (direction == 4) {
            moved[3] += velY >> 8;
        }
        // Keeps left below right when a leftward move extended the box past its right side.
        if (moved[0] > moved[2]) {
            short swap = moved[0];
            moved[0] = moved[2];
            moved[2] = swap;
        }
        readFrameBounds(0, scratchBounds);
        int halfWidth = Math.abs(scratchBounds[2] - scratchBounds[0]) >> 1;
        int node = GameCore.activeHead;
        int deepest = 0;
        // Sentinel for no solid contact; any touched type 13 object stores a real overlap.
        int overlap = -789;
        while (node >= 0) {
            short next = GameCore.nextShell[node];
            Actor other = GameCore.actorShells[node];
            node = next;
            // Pickups (type 35) are tested with their whole body, other actors with their feet.
            if (other.typeId == 35) {
                boundsA = other.readFrameBounds(0, boundsA);
            } else {
                boundsA = other.readFootBounds(0, boundsA);
            }
            if (RandomUtil.intersects(moved, boundsA)) {
                if (other != this && other.typeId == 13) {
                    if (direction == 1) {
                        if (Math.abs(overlap = moved[0] - boundsA[2]) > deepest) {
                            deepest = Math.abs(overlap);
                            // Places posX half the actor's width plus 3 px right of the object's
                            // right edge.
                            posX = boundsA[2] + halfWidth + 1 + 2 << 8;
                            if (slide) {
                                readFootBounds(0, boundsB);
                                byte result;
                                // If the actor is in the upper half of the object it slides up
                                // (state 3), otherwise down (state 4).
                                if (posY < boundsA[1] + (boundsA[3] - boundsA[1] >> 1) << 8) {
                                    if (moveState != 3) {
                                        setAnimation(2, false);
                                        setState(3);
                                    }
                                    result = tryMove(boundsB, 3, false);
                                } else {
                                    if (moveState != 4) {
                                        setAnimation(2, false);
                                        negateVelocityY();
                                        setState(4);
                                    }
                                    result = tryMove(boundsB, 4, false);
                                }
                                if (result == 0) {
                                    resolveTileCollision();
                                }
                            }
                        }
                        continue;
                    }
                    if (direction == 2) {
                        if (Math.abs(overlap = moved[2] - boundsA[0]) > deepest) {
                            deepest = Math.abs(overlap);
                            // Moving right, posX goes half a width left of the object's left edge.
                            posX = boundsA[0] - halfWidth << 8;
                            if (slide) {
                                readFootBounds(0, boundsB);
                                byte result;
                                if (posY < boundsA[1] + (boundsA[3] - boundsA[1] >> 1) << 8) {
                                    if (moveState != 3) {
                                        setAnimation(2, false);
                                        setState(3);
                                    }
                                    result = tryMove(boundsB, 3, false);
                                } else {
                                    if (moveState != 4) {
                                        setAnimation(2, false);
                                        negateVelocityY();
                                        setState(4);
                                    }
                                    result = tryMove(boundsB, 4, false);
                                }
                                if (result == 0) {
                                    resolveTileCollision();
                                }
                            }
                        }
                        continue;
                    }
                    if (direction == 3) {
                        if (Math.abs(overlap = moved[1] - boundsA[3]) > deepest) {
                            deepest = Math.abs(overlap);
                            // Moving up, posY goes 21 px below the object's bottom.
                            posY = boundsA[3] + 20 + 1 << 8;
                            if (slide) {
                                readFootBounds(0, boundsB);
                                byte result;
                                if (posX < boundsA[0] + (boundsA[2] - boundsA[0] >> 1) << 8) {
                                    if (moveState != 1) {
                                        setMirrored(true);
                                        setAnimation(1, false);
                                        setState(1);
                                    }
                                    result = tryMove(boundsB, 1, false);
                                } else {
                                    if (moveState != 2) {
                                        setMirrored(false);
                                        setAnimation(1, false);
                                        setState(2);
                                    }
                                    result = tryMove(boundsB, 2, false);
                                }
                                if (result == 0) {
                                    resolveTileCollision();
                                }
                            }
                        }
                        continue;
                    }
                    if (direction == 4 && Math.abs(overlap = moved[3] - boundsA[1]) > deepest) {
                        deepest = Math.abs(overlap);
                        // Moving down, posY stops one pixel above the object's top.
                        posY = boundsA[1] - 1 << 8;
                        if (slide) {
                            readFootBounds(0, boundsB);
                            byte result;
                            if (posX < boundsA[0] + (boundsA[2] - boundsA[0] >> 1) << 8) {
                                if (moveState != 1) {
                                    setMirrored(true);
                                    setAnimation(1, false);
                                    setState(1);
                                }
                                result = tryMove(boundsB, 1, false);
                            } else {
                                if (moveState != 2) {
                                    setMirrored(false);
                                    setAnimation(1, false);
                                    setState(2);
                                }
                                result = tryMove(boundsB, 2, false);
                            }
                            if (result == 0) {
                                resolveTileCollision();
                            }
                        }
                    }
                    continue;
                }
                // Only the controlled hero triggers what it walks over.
                if (this == leadActor && playerIndex == 0 || this == secondActor && playerIndex == 1 || this == thirdActor && playerIndex == 2) {
                    other.contactFlag = true;
                    switch (other.typeId) {
                        case 21: {
                            // Stepping on an empty board slot places a piece there.
                            short slot = other.stageParams[5];
                            if (slot >= 0 && GameCore.pieceIndex[slot] < 0) {
                                GameCore.placePiece(slot, false);
                            }
                            break;
                        }
                        case 35:
                            // When hasEnoughItems reports true for the item's category, a notice
                            // is queued at (120, 160) and the pickup stays; otherwise the item is
                            // added and the pickup removed.
                            if (GameCore.hasEnoughItems(GameCore.getCategory(other.itemDrop.category))) {
                                GameCore.eventQueue.addElement(new MapEffect((short) 120, (short) 160));
                                break;
                            }
                            GameCore.addItem(other.itemDrop);
                            other.despawn(false);
                            break;
                        default:
                            break;
                    }
                    // Every touched actor is also reported to the current page.
                    if (GameCore.currentPage != null) {
                        GameCore.currentPage.onEvent(other);
                    }
                }
                continue;
            }
            // When the lead no longer overlaps a board slot it had touched, that slot's piece is
            // removed.
            if (this == leadActor && other.contactFlag) {
                if (other.typeId == 21) {
                    other.contactFlag = false;
                    short slot = other.stageParams[5];
                    if (slot >= 0 && GameCore.pieceIndex[slot] >= 0) {
                        GameCore.deactivateShell(GameCore.pieceIndex[slot]);
                    }
                }
            }
        }
        if (overlap != -789) {
            return 1;
        }
        return 0;
    }

    /**
     * Spawns effect typeIndex at the centre of the actor's body box, at depth 340.
     */
    private static Actor spawnHitEffect(Actor actor, int typeIndex, int animation) {
        actor.readFrameBounds(0, boundsBuffer);
        Actor spawned = spawn(typeIndex, 0, boundsBuffer[0] + (boundsBuffer[2] - boundsBuffer[0] >> 1) << 8, boundsBuffer[1] + (boundsBuffer[3] - boundsBuffer[1] >> 1) << 8, false);
        spawned.depth = 340;
        return spawned;
    }

    /**
     * Spawns a type 27 party effect 103 px (26368) above the actor, sharing its stats and owner.
     */
    private static void spawnMarker(Actor actor) {
        Actor spawned = spawn(27, 0, actor.posX, actor.posY - 26368, actor.mirrored);
        spawned.depth = actor.depth;
        spawned.stats = actor.stats;
        spawned.ownerIndex = actor.shellIndex;
        spawned.setFlags(16);
        spawned.side = 0;
    }

    /**
     * Thrown enemy object (type 1): hits what it meets, is removed once outside the view, and
     * flies with accX and accY growing by velX and velY.
     */
    private void updateProjectile() {
        switch (typeId) {
            case 1:
                resolveContacts();
                if (!RandomUtil.intersects(GameCore.viewRect, readFrameBounds(0, boundsBuffer))) {
                    despawn(false);
                }
                posX += accX;
                posY += accY;
                accX += velX;
                accY += velY;
                break;
            default:
                break;
        }
    }

    /**
     * A passive type 8 is a one-shot copy that hits what it touches, moves like an effect, and is
     * removed when its animation ends.
     */
    private void updateSelf() {
        switch (typeId) {
            case 8:
                passive = true;
                resolveContacts();
                if (animDone) {
                    despawn(false);
                }
                posX += accX;
                posY += accY;
                accX += velX;
                accY += velY;
                break;
            default:
                break;
        }
    }

    /**
     * Lands this actor's attack box on every foe whose body it overlaps, calling onContact for
     * each. Hits made by the controlled hero or its attacks also raise comboCount, and
     * Entry.stepCount keeps the highest combo reached.
     */
    private void resolveContacts() {
        readFrameBounds(1, scratchBounds);
        int node = GameCore.activeHead;
        int hit = 0;
        short next;
        for (; node >= 0; node = next) {
            next = GameCore.nextShell[node];
            Actor other = GameCore.actorShells[node];
            // Skips non-foes, owner-attack pairs in both directions, and targets still stunned.
            if (isEnemy(other) && other.ownerIndex != shellIndex && ownerIndex != other.shellIndex && other != this && other.stunTimer == 0) {
                int dy = Math.abs(posY - other.posY) >> 8;
                // The target must lack flags 1 and 2 and this actor flag 32. They must also be
                // within 20 px vertically, unless this is a type 15, 16 or 17 projectile.
                if (!other.hasFlag(2) && !hasFlag(32) && !other.hasFlag(1) && (dy < 20 || typeId == 15 || typeId == 17 || typeId == 16)) {
                    other.readFrameBounds(0, boundsBuffer);
                    short[] body = boundsBuffer;
                    int overlap;
                    // Empty boxes never overlap, so frames without an attack box deal nothing.
                    if (body[0] != body[2] || body[1] != body[3]) {
                        readFrameBounds(1, scratchBounds);
                        if ((scratchBounds[0] != scratchBounds[2] || scratchBounds[1] != scratchBounds[3]) && scratchBounds[0] < body[2] && scratchBounds[1] < body[3] && scratchBounds[2] > body[0]
                                && scratchBounds[3] > body[1]) {
                            overlap = 1;
                        } else {
                            overlap = 0;
                        }
                    } else {
                        overlap = 0;
                    }
                    if (overlap != 0) {
                        // A hit counts for the combo only if made by the controlled hero, its
                        // attacks or a passive actor, and not against a party member. onContact
                        // runs either way.
                        if (playerIndex == 0) {
                            if ((this == leadActor || ownerIndex == leadActor.shellIndex || passive) && other != thirdActor && other != secondActor) {
                                hit = 1;
                            }
                            onContact(this, other);
                        } else if (playerIndex == 1) {
                            if ((this == secondActor || ownerIndex == secondActor.shellIndex || passive) && other != thirdActor && other != leadActor) {
                                hit = 1;
                            }
                            onContact(this, other);
                        } else if (playerIndex == 2) {
                            if ((this == thirdActor || ownerIndex == thirdActor.shellIndex || passive) && other != leadActor && other != secondActor) {
                                hit = 1;
                            }
                            onContact(this, other);
                        }
                    }
                }
            }
        }
        // Combo scoring applies only while the controlled hero is up.
        if (playerIndex == 0 && leadActor != null && !leadActor.dead) {
            if (hit != 0) {
                comboTimer = 0;
                comboCount++;
                GameCore.refreshComboSprite();
                if (comboCount > Entry.stepCount) {
                    Entry.stepCount = comboCount;
                    return;
                }
            }
        } else if (playerIndex == 1 && secondActor != null && !GameCore.secondDown) {
            if (hit != 0) {
                comboTimer = 0;
                comboCount++;
                GameCore.refreshComboSprite();
                if (comboCount > Entry.stepCount) {
                    Entry.stepCount = comboCount;
                    return;
                }
            }
        } else if (playerIndex == 2 && thirdActor != null && !GameCore.thirdDown && hit != 0) {
            comboTimer = 0;
            comboCount++;
            GameCore.refreshComboSprite();
            if (comboCount > Entry.stepCount) {
                Entry.stepCount = comboCount;
            }
        }
    }

    /**
     * Any foe of this actor whose target was index loses it, so AIs stop chasing a dead actor.
     */
    private void clearTargetRef(int index) {
        short next;
        for (int node = GameCore.activeHead; node >= 0; node = next) {
            next = GameCore.nextShell[node];
            Actor other = GameCore.actorShells[node];
            if (isEnemy(other) && index == other.targetIndex) {
                other.targetIndex = -1;
            }
        }
    }

    /**
     * For hero types, sets overlayPending when the current action and frame step match an entry in
     * properties 44 onward. Property 43[0] holds the entry count; each entry starts with the
     * action and lists frame steps at odd positions, so {34, 2, x, 5} fires on steps 2 and 5 of
     * action 34.
     */
    private static void handleEvent(Actor actor) {
        switch (actor.typeId) {
            case 5:
            case 6:
            case 8:
                for (byte i = 0; i < GameCore.getProperty(43)[0]; i++) {
                    if (actor.actionId == GameCore.getProperty(i + 44)[0]) {
                        for (byte j = 1; j < GameCore.getProperty(i + 44).length; j += 2) {
                            if (actor.frameStep == GameCore.getProperty(i + 44)[j]) {
                                overlayPending = true;
                                break;
                            }
                        }
                    }
                }
                break;
            default:
                break;
        }
    }

    /**
     * Draws the full-screen overlay once per request and clears the request.
     */
    static void flushDraw(Graphics graphics) {
        if (overlayPending) {
            GameCore.drawOverlay(graphics, GameCore.overlayImage, 0, 0, 240, 320);
            overlayPending = false;
        }
    }

    private void markHit(int mask) {
        hitMask |= mask;
    }

    /**
     * Resolves one hit of attacker on target: screen shake, a once-per-target guard for spawned
     * attacks, then handling by target type. Enemies take damage, react, die and drop loot. Heroes
     * take damage or flinch, and on death a carried item restores them or the death sequence
     * starts. Type 13 objects break.
     */
    private void onContact(Actor attacker, Actor target) {
        target.stunTimer = 0;
        // A type 8 attacker under player 0 shakes the screen when its action is listed in property
        // 9.
        if (attacker.typeId == 8 && playerIndex == 0) {
            for (byte i = 0; i < GameCore.getProperty(9).length; i++) {
                if (this.actionId == GameCore.getProperty(9)[i]) {
                    GameCore.startShake();
                }
            }
        }
        if (attacker.typeId == 5 && playerIndex == 2) {
            for (byte i = 0; i < GameCore.getProperty(9).length; i++) {
                if (this.actionId == GameCore.getProperty(9)[i]) {
                    GameCore.startShake();
                }
            }
        }
        if (attacker.typeId == 6 && playerIndex == 3) {
            for (byte i = 0; i < GameCore.getProperty(9).length; i++) {
                if (this.actionId == GameCore.getProperty(9)[i]) {
                    GameCore.startShake();
                }
            }
        }
        // Passive or dead targets, and any target after game over, ignore hits.
        if (!target.passive && !target.dead && !gameOver) {
            // A spawned attack skips a target whose bit is already in its hitMask.
            if (attacker.passive || attacker.hasFlag(8)) {
                // each projectile hits a given actor only once
                if ((attacker.hitMask & 1 << target.shellIndex) != 0) {
                    return;
                }
            }
            switch (target.typeId) {
                case 0:
                case 1:
                case 2:
                case 3:
                case 4:
                case 7:
                case 9:
                case 12: {
                    // Enemy attacks do not hurt enemies.
                    if (attacker.side == 1) {
                        return;
                    }
                    // The target's health bar is shown and its stats are added to ActorList.
                    target.stats.showBar();
                    ActorList.addActor(target.stats);
                    int reacts = 1;
                    switch (target.typeId) {
                        case 0:
                        case 1:
                        case 2:
                        case 3:
                        case 4:
                        case 7:
                        case 12:
                            // A boss hit while attackRound is under 5 sets useSpecial on this
                            // attacker.
                            if (target.stats.boss && attackRound < 5) {
                                useSpecial = true;
                                break;
                            }
                            useSpecial = false;
                            break;
                        default:
                            break;
                    }
                    // applyHit returns false when the target survives.
                    if (!applyHit(attacker, target)) {
                        if (target.stats.boss) {
                            lastAttacker = target.shellIndex;
                        }
                        // The target turns to face the attacker.
                        if (attacker.posX - target.posX < 0) {
                            target.setMirrored(true);
                        } else {
                            target.setMirrored(false);
                        }
                        target.targetIndex = -1;
                        int action = attacker.actionId;
                        byte index = 0;
                        int heavy;
                        // heavy is set when the attacker's action is listed in property 10.
                        while (true) {
                            if (index >= GameCore.getProperty(10).length) {
                                heavy = 0;
                                break;
                            }
                            if (action == GameCore.getProperty(10)[index]) {
                                heavy = 1;
                                break;
                            }
                            index++;
                        }
                        // A heavy hit knocks down (state 36, action 9). A boss in its special
                        // window, with its round still open, is knocked down only while waveTimer
                        // runs.
                        if (heavy != 0) {
                            if (attackRound < attackLimit && useSpecial && target.stats.boss) {
                                if (waveTimer != -1) {
                                    target.setState(36);
                                    target.setAnimation(9, false);
                                }
                            } else {
                                target.setState(36);
                                target.setAnimation(9, false);
                            }
                        } else if (target.moveState != 37 && target.moveState != 8) {
                            if (attackRound < attackLimit && useSpecial && target.stats.boss) {
                                if (waveTimer != -1) {
                                    target.setState(36);
                                    target.setAnimation(9, false);
                                }
                            } else if (target.stats.boss && attackRound == attackLimit) {
                                target.setState(8);
                                target.setAnimation(3, false);
                            } else if (target.stats.boss) {
                                if (attackRound == attackLimit) {
                                    target.setState(8);
                                    target.setAnimation(3, false);
                                }
                            } else {
                                target.setState(8);
                                target.setAnimation(3, false);
                            }
                        } else {
                            reacts = 0;
                        }
                    } else if (target.moveState != 28) {
                        target.setState(28);
                        target.setAnimation(9, true);
                        Entry.onKill(GameCore.currentPage, target);
                        clearTargetRef(target.shellIndex);
                        // The body is removed at once when the attacker is a hero type or is owned
                        // by a living party hero; otherwise it stays to play its death in
                        // updateAi.
                        if (attacker.typeId == 8 || attacker.typeId == 8 && attacker.passive && leadActor != null
                                || leadActor != null && attacker.ownerIndex == leadActor.shellIndex && !leadActor.dead || attacker.typeId == 5
                                || attacker.typeId == 5 && attacker.passive && secondActor != null && !secondActor.dead
                                || secondActor != null && attacker.ownerIndex == secondActor.shellIndex && !secondActor.dead
                                || attacker.typeId == 6 || attacker.typeId == 6 && attacker.passive && thirdActor != null && !thirdActor.dead
                                || thirdActor != null && attacker.ownerIndex == thirdActor.shellIndex && !thirdActor.dead) {
                            if (target.stats.boss) {
                                Entry.bossKills++;
                                target.despawn(true);
                            } else {
                                Entry.enemyKills++;
                                target.despawn(true);
                            }
                        }
                        // A boss's linked actor is freed with it.
                        if (target.stats.boss && target.linkedIndex != -1) {
                            GameCore.deactivateShell(target.linkedIndex);
                        }
                    }
                    if (reacts != 0) {
                        // Critical hits show effect 22 and, if none is shown yet, one type 29
                        // marker; normal hits show effect 23.
                        if (lastHitCritical) {
                            spawnHitEffect(target, 22, 0);
                            if (!critMarkShown) {
                                critMarkShown = true;
                                target.readFrameBounds(0, boundsBuffer);
                                Actor marker = spawn(29, 0, target.posX, target.posY, false);
                                marker.depth = 341;
                            }
                        } else {
                            spawnHitEffect(target, 23, 0);
                        }
                        // Property 11 holds (action, animation) pairs; a hero action listed there
                        // adds a type 25 spark with that animation at the target's centre.
                        for (short index = 0; index < GameCore.getProperty(11).length; index += 2) {
                            if (GameCore.isHeroClass(attacker.typeId) && attacker.actionId == GameCore.getProperty(11)[index]) {
                                short animation = GameCore.getProperty(11)[index + 1];
                                target.readFrameBounds(0, boundsBuffer);
                                Actor spark = spawn(25, animation, boundsBuffer[0] + (boundsBuffer[2] - boundsBuffer[0] >> 1) << 8, boundsBuffer[1] + (boundsBuffer[3] - boundsBuffer[1] >> 1) << 8,
                                        mirrored);
                                spark.depth = 341;
                            }
                        }
                    }
                    // Only a passive or flag-8 type 30 attacker marks the target as hit; other
                    // attackers may hit again on a later tick.
                    if (!attacker.passive && !attacker.hasFlag(8) || attacker.typeId != 30) {
                        break;
                    }
                    attacker.markHit(1 << target.shellIndex);
                    return;
                }
                case 5:
                case 6:
                case 8:
                    // Party attacks do not hurt party heroes.
                    if (attacker.side == 0) {
                        return;
                    }
                    // Once Entry.isDone() is true heroes take no damage; a type 4 enemy touching
                    // them is removed and counted as a kill.
                    if (Entry.isDone()) {
                        if (attacker.typeId == 4) {
                            attacker.despawn(true);
                            killTally++;
                            Entry.onKill(GameCore.currentPage, attacker);
                            return;
                        }
                        break;
                    }
                    if (applyHit(attacker, target)) {
                        if (!dead) {
                            target.setState(28);
                            target.setAnimation(14, false);
                        }
                        target.targetIndex = -1;
                        target.dead = true;
                        clearTargetRef(target.shellIndex);
                        // Only the controlled hero's death searches for a restoring item or starts
                        // the death sequence.
                        if (target == leadActor && playerIndex == 0 || target == secondActor && playerIndex == 1 || target == thirdActor && playerIndex == 2) {
                            int revived = 0;
                            byte slot = 0;
                            // look for a carried revive item
                            while (slot < GameCore.slotKeys.length) {
                                // quickSlots holds pairs: a kind, then the stack id + 1, with 0
                                // for empty.
                                if (GameCore.quickSlots[(slot << 1) + 1] == 0) {
                                    slot++;
                                    continue;
                                }
                                // A kind-1 entry points at an inventory stack; if the stack is
                                // gone the entry is cleared.
                                int stackIndex = GameCore.quickSlots[(slot << 1) + 1] - 1;
                                if (GameCore.quickSlots[slot << 1] != 1) {
                                    slot++;
                                    continue;
                                }
                                HeroSlot stack = GameCore.findSlotById(stackIndex);
                                if (stack == null) {
                                    GameCore.quickSlots[slot << 1] = 0;
                                    GameCore.quickSlots[(slot << 1) + 1] = 0;
                                    slot++;
                                    continue;
                                }
                                // Only category 2 items restore; one is used up, and an emptied
                                // stack is removed.
                                if (stack.item.category != 2) {
                                    slot++;
                                    continue;
                                }
                                revived = 1;
                                stack.count--;
                                if (stack.count <= 0) {
                                    GameCore.removeItem(stack.item);
                                }
                                break;
                            }
                            // Restoring refills HP and MP, enters state 39, and shows a marker.
                            if (revived != 0) {
                                target.stats.currentHp = target.stats.maxHp;
                                target.stats.currentMp = target.stats.maxMp;
                                target.setState(39);
                                target.setAnimation(0, false);
                                spawnMarker(target);
                            } else {
                                GameCore.startShake((byte) 1);
                                cachedY = 0;
                                resetPhase();
                                phaseActive = true;
                            }
                        }
                    } else {
                        // A hit the hero survives resets the lead's combo and makes the hero
                        // flinch; a second hit during the first reaction uses state 9 and action
                        // 4.
                        if (target == leadActor) {
                            comboCount = 0;
                        }
                        if (target.moveState == 8) {
                            target.setState(9);
                            target.setAnimation(4, false);
                        } else {
                            target.setState(8);
                            target.setAnimation(3, false);
                        }
                        // Flag 2 and ten ticks of stunTimer stop further hits while the hero
                        // reels.
                        target.addFlags(2);
                        target.stunTimer = 10;
                    }
                    // Spawned attacks remember this target; flag-8 attacks are used up on hitting
                    // a hero.
                    if (attacker.passive || attacker.hasFlag(8)) {
                        attacker.markHit(1 << target.shellIndex);
                    }
                    if (attacker.hasFlag(8)) {
                        attacker.despawn(false);
                    }
                    break;
                case 13:
                    // An object breaks only from a killing blow while it shows action 0.
                    if (applyHit(attacker, target) && target.actionId == 0) {
                        target.setState(28);
                        target.setAnimation(1, true);
                        return;
                    }
                    break;
                default:
                    break;
            }
            return;
        }
    }

    /**
     * Clears the death sequence and gameOver.
     */
    static void resetPhase() {
        phaseActive = false;
        gameOver = false;
        phase = 0;
        phaseTicks = 0;
    }

    /**
     * True while the current death step has not used its duration. phaseTicks equal to the
     * duration is the one value in each step where this returns false, so actors run once per
     * step.
     */
    private static boolean isPhasePaused() {
        if (phaseActive && phaseTicks < phaseDurations[phase]) {
            return true;
        }
        return false;
    }

    /**
     * Advances the death sequence one tick. Each step lasts its duration + 1 ticks, and running
     * past the last step sets gameOver.
     */
    static void tickPhase() {
        if (phaseActive && ++phaseTicks > phaseDurations[phase]) {
            phaseTicks = 0;
            if (++phase > phaseDurations.length - 1) {
                // resetPhase clears gameOver, so it must run before gameOver is set.
                resetPhase();
                gameOver = true;
            }
        }
    }

    /**
     * Returns true only when the hit kills the target. A dodge or disabled damage returns false
     * and leaves HP alone; invulnerable keeps HP unchanged.
     */
    private static boolean applyHit(Actor attacker, Actor target) {
        // Without stats on either side nothing happens.
        if (attacker.stats == null) {
            return false;
        }
        if (target.stats == null) {
            return false;
        }
        boolean critical = false;
        lastHitCritical = false;
        int power = attacker.stats.attack;
        short critChance = attacker.stats.critChance;
        // Party attacks with flag 16 and passive attackers use the ranged attack and critical
        // values.
        if (attacker.hasFlag(16) || attacker.passive) {
            power = attacker.stats.rangedAttack;
            critChance = attacker.stats.rangedCritChance;
        }
        // Critical chance is per thousand: 150 beats a roll of 0 to 1000 about 15% of the time and
        // adds a bonus in the stats' critical range.
        if (critChance > RandomUtil.range(0, 1000)) {
            critical = true;
            lastHitCritical = true;
            power += RandomUtil.range(attacker.stats.critBonusMin, attacker.stats.critBonusMax);
        }
        // Damage varies by 5% around power: power 100 rolls 95 to 105, armor 30 leaves about 70,
        // and the result is at least 1.
        int spread = power * 5 / 100;
        int rolled = RandomUtil.range(power - spread, power + spread);
        int defense = target.stats.armor;
        // The type 5 and 6 heroes on the party side count double armor.
        if (target.side == 0 && (target.typeId == 5 || target.typeId == 6)) {
            defense <<= 1;
        }
        short damage = (short) (rolled - defense);
        if (damage <= 0) {
            damage = 1;
        }
        int remaining;
        // allies of the controlled hero take half damage
        if (playerIndex == 0) {
            // Example: damage 15 halves to 7 by integer division.
            if (target.typeId != 5 && target.typeId != 6) {
                remaining = target.stats.currentHp - damage;
            } else {
                remaining = target.stats.currentHp - damage / 2;
            }
        } else if (playerIndex == 1) {
            if (target.typeId != 8 && target.typeId != 6) {
                remaining = target.stats.currentHp - damage;
            } else {
                remaining = target.stats.currentHp - damage / 2;
            }
        } else if (playerIndex == 2) {
            if (target.typeId != 5 && target.typeId != 8) {
                remaining = target.stats.currentHp - damage;
            } else {
                remaining = target.stats.currentHp - damage / 2;
            }
        } else {
            remaining = target.stats.currentHp - damage;
        }
        // Dodge is per thousand as well: a dodge shows effect 6 and changes nothing.
        short dodge = target.stats.dodgeChance;
        if (dodge > RandomUtil.range(0, 1000)) {
            MapEffect.addAtCenter(target, false, (byte) 6, -1);
            return false;
        }
        // A damage number shows for party hits on monsters and for enemy hits on heroes.
        if (attacker.side == 0) {
            if (GameCore.isAlwaysActive(target)) {
                MapEffect.addAtCenter(target, critical, (byte) 0, damage);
            }
        } else if (GameCore.isHeroClass(target.typeId)) {
            MapEffect.addAtCenter(target, critical, (byte) 2, damage);
        }
        // With damage disabled, hits show numbers but change no HP.
        if (!Achievements.damageEnabled) {
            return false;
        }
        if (remaining <= 0) {
            // Rewards come only from a party kill of a monster not already dying.
            if (attacker.side == 0 && GameCore.isAlwaysActive(target) && target.moveState != 28) {
                killTally++;
                short exp = target.stats.expValue;
                // Every living hero who has joined gains the experience, and one whose
                // addExperience returns true gets a marker.
                if (leadActor != null && !leadActor.dead && GameCore.players[0].addExperience(exp)) {
                    spawnMarker(leadActor);
                }
                if (secondActor != null && !GameCore.secondDown && Achievements.allyOneJoined && GameCore.players[1].addExperience(exp)) {
                    spawnMarker(secondActor);
                }
                if (thirdActor != null && !GameCore.thirdDown && Achievements.allyTwoJoined && GameCore.players[2].addExperience(exp)) {
                    spawnMarker(thirdActor);
                }
                if (attacker.side == 0) {
                    Vector drops = new Vector();
                    short level = target.stats.level;
                    for (short n = 0; n < Hero2.items.length; n++) {
                        Hero2 candidate = Hero2.items[n];
                        short minLevel = candidate.dropMinLevel;
                        short maxLevel = candidate.dropMaxLevel;
                        short dropRate = candidate.dropRate;
                        // An item can drop only if the enemy's level is within its range and its
                        // rate beats a roll in 0..Hero2.dropRollRange.
                        if (minLevel != -1 && maxLevel != -1 && level >= minLevel && level <= maxLevel && RandomUtil.range(0, Hero2.dropRollRange) < dropRate) {
                            byte quality = 0;
                            byte bonus = 0;
                            // Special categories roll a quality through pickRandomSlot, and a
                            // bonus when the quality is above 0.
                            if (Hero2.isSpecialCategory(candidate.category) && (quality = Hero2.pickRandomSlot(candidate)) > 0) {
                                bonus = Hero2.rollBonus();
                            }
                            // Categories 10 and 5 go to the page's needed items rather than the
                            // drop pool; when the item names an enemy code, only that enemy type
                            // can drop it.
                            if (candidate.category != 10 && candidate.category != 5) {
                                drops.addElement(new Hero2(candidate, quality, bonus));
                            } else if (candidate.dropEnemyCode == Entry.typeCodeOf(target.typeId)) {
                                if (GameCore.currentPage != null && GameCore.currentPage.needsItem(candidate)) {
                                    GameCore.currentPage.tryDropItem(target, candidate);
                                }
                            } else if (GameCore.currentPage != null && GameCore.currentPage.needsItem(candidate)) {
                                GameCore.currentPage.tryDropItem(target, candidate);
                            }
                        }
                    }
                    // Drops are handed out group by group: group 0 takes category 0, 1 the special
                    // categories, 2 category 5, and 4 anything but category 10.
                    Vector picks = new Vector();
                    for (int group = 0; group < Hero2.groups.length; group++) {
                        for (short n = 0; n < drops.size(); n++) {
                            Hero2 drop = (Hero2) drops.elementAt(n);
                            if (group == 0 && drop.category == 0) {
                                picks.addElement(new StringBuffer().append(n).toString());
                            } else if (group == 1 && Hero2.isSpecialCategory(drop.category)) {
                                picks.addElement(new StringBuffer().append(n).toString());
                            } else if (group == 2 && drop.category == 5) {
                                picks.addElement(new StringBuffer().append(n).toString());
                            } else if (group == 4 && drop.category != 10) {
                                picks.addElement(new StringBuffer().append(n).toString());
                            }
                        }
                        // Hero2.groups[group] lists percentage weights, and the first tier whose
                        // running total beats the roll gives how many items (tier + 1) are drawn
                        // without repeats. Weights {60, 30, 10} with a roll of 75 reach 90 at tier
                        // 1, so up to two drops.
                        int roll = RandomUtil.range(0, 100);
                        int total = 0;
                        for (byte tier = 0; tier < Hero2.groups[group].length; tier++) {
                            if ((total += Hero2.groups[group][tier]) > roll) {
                                for (byte k = 0; k < tier + 1; k++) {
                                    if (k < picks.size()) {
                                        int pick = RandomUtil.range(0, picks.size() - 1);
                                        // picks holds drop indices as strings.
                                        spawnItem(target, (Hero2) drops.elementAt(Integer.parseInt((String) picks.elementAt(pick))));
                                        picks.removeElementAt(pick);
                                    }
                                }
                                break;
                            }
                        }
                        // Counts down, so a removal skips no drop of this group.
                        for (short n = (short) (drops.size() - 1); n >= 0; n--) {
                            Hero2 drop = (Hero2) drops.elementAt(n);
                            if (group == 0 && drop.category == 0) {
                                drops.removeElementAt(n);
                            } else if (group == 1 && Hero2.isSpecialCategory(drop.category)) {
                                drops.removeElementAt(n);
                            } else if (group == 2 && drop.category == 5) {
                                drops.removeElementAt(n);
                            } else if (group == 4) {
                                drops.removeElementAt(n);
                            }
                        }
                        picks.removeAllElements();
                    }
                    drops.removeAllElements();
                }
            }
            // An invulnerable target still gives rewards but keeps its HP and is not reported
            // killed.
            if (target.invulnerable) {
                return false;
            }
            target.stats.currentHp = 0;
            return true;
        }
        if (!target.invulnerable) {
            target.stats.currentHp = remaining;
        }
        return false;
    }

    /**
     * Spawns a type 35 pickup showing the item's icon as its animation, carrying its own copy of
     * the item.
     */
    static Actor spawnItem(Actor actor, Hero2 item) {
        Actor spawned = spawn(35, item.iconIndex, actor.posX, actor.posY, false);
        spawned.itemDrop = new Hero2(item);
        spawned.depth = actor.depth;
        return spawned;
    }

    /**
     * Goal actor with action 0. It waits until the stage is done, enough kills are counted or the
     * stage is locked. Then, every tick, it reports collection to the page, clears the companions'
     * targets, and opens the gates allowed by the exit side.
     */
    private void updateGoal() {
        switch (actionId) {
            case 0:
                // Any one of the three conditions lets the goal act.
                if (!Entry.isDone() && killTally < bossGoal && !GameCore.isStageLocked()) {
                    break;
                }
                if (GameCore.currentPage != null) {
                    GameCore.currentPage.onCollect(GameCore.subLevelIndex + 1);
                }
                if (thirdActor != null) {
                    thirdActor.targetIndex = -1;
                }
                if (secondActor != null) {
                    secondActor.targetIndex = -1;
                }
                // stageParams[1..4] are gate records. Bit 8 in a record's flags opens that gate.
                // The player's exit side limits this to gates on the right half (1), the left half
                // (2), or all (0).
                for (byte i = 0; i < 4; i++) {
                    // Negative gate entries and gates already open (bit 8 set) are skipped.
                    short gate = stageParams[i + 1];
                    byte exitSide = 0;
                    if (GameCore.currentPage != null) {
                        exitSide = GameCore.currentPage.getStageKind();
                    }
                    if (gate >= 0 && (GameCore.actorFlags[gate] & 8) == 0) {
                        GameCore.getActorBounds(gate, boundsBuffer);
                        // Half the map width in pixels decides which half a gate lies in.
                        int halfWidth = GameCore.mapWidths[0] << 4 >> 1;
                        if (exitSide == 1) {
                            if (boundsBuffer[0] > halfWidth) {
                                GameCore.actorFlags[gate] |= 8;
                            }
                        } else if (exitSide == 2) {
                            if (boundsBuffer[0] < halfWidth) {
                                GameCore.actorFlags[gate] |= 8;
                            }
                        } else if (exitSide == 0) {
                            GameCore.actorFlags[gate] |= 8;
                        }
                    }
                }
                break;
            default:
                break;
        }
    }

    /**
     * Motion and lifetime of effect types. Most are removed when their animation ends. Moving ones
     * add accX and accY to the position and grow them by velX and velY, and attacking ones call
     * resolveContacts every tick.
     */
    private void updateEffects() {
        switch (typeId) {
            case 15:
            case 16:
            case 17:
            case 31:
                if (animDone) {
                    despawn(false);
                }
                // Example: accX 512 and velX 128 move 2, 2.5 and 3 px over three ticks.
                posX += accX;
                posY += accY;
                accX += velX;
                accY += velY;
                resolveContacts();
                return;
            // These show a single hit effect and are removed when it ends, without contacts or
            // motion.
            case 22:
            case 23:
            case 25:
            case 28:
                if (animDone) {
                    despawn(false);
                    return;
                }
                break;
            // The beam ends GameCore's beam state when its animation finishes.
            case 24:
                if (animDone) {
                    GameCore.endBeam();
                    despawn(false);
                }
                return;
            // Types 26 and 32 to 34 play actions 0, 1 and 2 in turn before removal.
            case 26:
                switch (actionId) {
                    case 0:
                        if (animDone) {
                            setAnimation(1, false);
                        }
                        break;
                    case 1:
                        if (animDone) {
                            setAnimation(2, false);
                        }
                        break;
                    case 2:
                        if (animDone) {
                            despawn(false);
                        }
                        break;
                    default:
                        break;
                }
                resolveContacts();
                posX += accX;
                posY += accY;
                accX += velX;
                accY += velY;
                return;
            case 27:
                if (animDone) {
                    despawn(false);
                }
                resolveContacts();
                return;
            // Removing the critical marker lets the next critical show one again.
            case 29:
                if (animDone) {
                    critMarkShown = false;
                    despawn(false);
                    return;
                }
                break;
            case 30:
                readFrameBounds(0, boundsBuffer);
                if (animDone) {
                    despawn(false);
                }
                resolveContacts();
                posX += accX;
                posY += accY;
                accX += velX;
                accY += velY;
                return;
            case 32:
                switch (actionId) {
                    case 0:
                        if (animDone) {
                            setAnimation(1, false);
                        }
                        break;
                    case 1:
                        if (animDone) {
                            despawn(false);
                        }
                        break;
                    default:
                        break;
                }
                resolveContacts();
                // Type 32 moves three times as fast horizontally.
                posX += accX * 3;
                posY += accY;
                accX += velX;
                accY += velY;
                break;
            case 33:
            case 34:
                switch (actionId) {
                    case 0:
                        if (animDone) {
                            setAnimation(1, false);
                        }
                        break;
                    case 1:
                        if (animDone) {
                            setAnimation(2, false);
                        }
                        break;
                    case 2:
                        if (animDone) {
                            despawn(true);
                        }
                        break;
                    default:
                        break;
                }
                resolveContacts();
                posX += accX;
                posY += accY;
                accX += velX;
                accY += velY;
                return;
            default:
                break;
        }
    }

    /**
     * Spawns the type 24 beam at the top-left of the attack box just read into boundsBuffer and
     * sets GameCore.beamActive until the beam ends.
     */
    private Actor spawnBeam(Actor owner) {
        Actor spawned = spawn(24, 0, boundsBuffer[0] << 8, boundsBuffer[1] << 8, mirrored);
        spawned.ownerIndex = owner.shellIndex;
        spawned.depth = 340;
        GameCore.beamActive = true;
        return spawned;
    }

    /**
     * Type 34: hits what it touches, flies, and is removed when its animation ends.
     */
    private void updateStatic() {
        readFrameBounds(0, boundsBuffer);
        if (animDone) {
            despawn(false);
        }
        resolveContacts();
        posX += accX;
        posY += accY;
        accX += velX;
        accY += velY;
    }

    /**
     * Spawns a type 31 enemy effect at the attack box in boundsBuffer: variant 0 60 px below the
     * box top, variant 1 10 px below and 40 px further left when the owner is mirrored. It is
     * always on side 1 with flag 8, so it hurts party heroes through resolveContacts.
     */
    private void spawnSkill(Actor owner, int variant) {
        int offsetY;
        int offsetX;
        if (variant == 0) {
            offsetY = 60;
            offsetX = 0;
        } else {
            offsetY = 10;
            if (owner.mirrored) {
                offsetX = -40;
            } else {
                offsetX = 0;
            }
        }
        Actor spawned = spawnPassive(31, variant, boundsBuffer[0] + offsetX << 8, boundsBuffer[1] + offsetY << 8, mirrored, true);
        spawned.ownerIndex = owner.shellIndex;
        spawned.stats = owner.stats;
        spawned.side = 1;
        spawned.passive = true;
        spawned.side = 1;
        spawned.depth = 350;
        if (spawned.side == 0) {
            spawned.setFlags(16);
            return;
        }
        if (spawned.side == 1) {
            spawned.setFlags(8);
            System.out.println("boss skill");
        }
    }
}
