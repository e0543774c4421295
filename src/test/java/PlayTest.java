import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.Vector;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Playing the first area from a new game: the hero walks and attacks with the keys, the enemy
 * fights back, shows damage numbers, dies and drops an item that the hero picks up, a trigger
 * shows a message box that a key closes, and the exit loads the second area. A wall beside the
 * feet stops a walk. An exit on the left leads back, and allies of a later chapter keep the frame
 * whole. The tests run in name order, each from where the one before left the game.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PlayTest {

    private static int lead(String field) throws Exception {
        return Phone.intField(Phone.get("Actor", "leadActor"), field);
    }

    /** The first active actor of the given type, or null. */
    private static Object actor(int type) throws Exception {
        Object[] shells = (Object[]) Phone.get("GameCore", "actorShells");
        short[] next = (short[]) Phone.get("GameCore", "nextShell");
        for (int s = Phone.getInt("GameCore", "activeHead"); s >= 0; s = next[s]) {
            if (Phone.intField(shells[s], "typeId") == type) {
                return shells[s];
            }
        }
        return null;
    }

    /** The area's exit (type 21), brought in whatever the view by flag 0x10 on its record. */
    private static Object exit(int record) throws Exception {
        ((int[]) Phone.get("GameCore", "actorFlags"))[record] |= 0x10;
        Object exit = null;
        for (int i = 0; i < 20 && (exit = actor(21)) == null; i++) {
            Thread.sleep(100);
        }
        // Its first update clears the board slot that the last area's exit left marked.
        Thread.sleep(300);
        return exit;
    }

    /**
     * Steps the lead the given way until a step onto the exit marks its board slot, then takes the
     * exit with fire.
     */
    private static void takeExit(Object exit, int key) throws Exception {
        short slot = ((short[]) Phone.field(exit, "stageParams"))[5];
        for (int i = 0; i < 20 && ((short[]) Phone.get("GameCore", "pieceIndex"))[slot] < 0; i++) {
            Phone.hold(key, 100);
        }
        Phone.press(Phone.FIRE);
        Phone.waitForState(8, 30000);
    }

    private static int count(String field) throws Exception {
        return ((Vector<?>) Phone.get("GameCore", field)).size();
    }

    @Test
    public void newGameAreaFightPickUpMessageAndExit() throws Exception {
        Phone.toPlay();
        assertEquals(0, Phone.getInt("GameCore", "subLevelIndex"));
        // The party leader is the program's hero type 8.
        assertEquals(8, lead("typeId"));
        int x = lead("posX");
        Phone.hold(Phone.RIGHT, 500);
        assertTrue(lead("posX") > x);

        // The enemy (type 0) comes to the hero, which attacks it with fire until it dies.
        Object enemy = actor(0);
        int hp = Phone.intField(Phone.field(enemy, "stats"), "currentHp");
        boolean numbers = false;
        boolean heroHit = false;
        boolean combo = false;
        for (int i = 0; i < 60 && actor(0) != null; i++) {
            Phone.press(Phone.FIRE);
            numbers |= count("eventQueue") > 0;
            heroHit |= lead("moveState") == 8;
            combo |= Phone.getInt("Actor", "comboCount") > 0;
        }
        assertTrue("combo counted", combo);
        assertTrue("damage numbers", numbers);
        // The enemy hits back (the hero's hit state 8); on story step 0 the hero loses no HP.
        assertTrue("hero hit", heroHit);
        assertTrue("enemy died", actor(0) == null);
        assertTrue(Phone.intField(Phone.field(enemy, "stats"), "currentHp") < hp);
        // It dropped an item (type 35), which the hero walks over and picks up.
        assertTrue("item dropped", actor(35) != null);
        int items = count("slots");
        for (int i = 0; i < 10 && actor(35) != null; i++) {
            Phone.hold(Phone.RIGHT, 300);
        }
        assertEquals(items + 1, count("slots"));

        // Walking on, the script director fires its message trigger: state 10 until a key.
        for (int i = 0; i < 30 && Phone.gameState() == 8; i++) {
            Phone.hold(Phone.RIGHT, 300);
        }
        assertEquals(10, Phone.gameState());
        Phone.press(Phone.FIRE);
        assertEquals(8, Phone.gameState());

        // Standing on the exit marks its board slot; fire then loads the second area (state 23).
        for (int i = 0; i < 80 && ((short[]) Phone.get("GameCore", "pieceIndex"))[0] < 0; i++) {
            Phone.hold(Phone.RIGHT, 250);
        }
        Phone.press(Phone.FIRE);
        Phone.waitForState(8, 10000);
        assertEquals(1, Phone.getInt("GameCore", "subLevelIndex"));
    }

    @Test
    public void aWallInTheFeetRowStopsASidewaysWalk() throws Exception {
        GameCore.mapWidths = new int[] { 0, 0, 10 };
        GameCore.mapHeights = new int[] { 0, 0, 10 };
        byte[] walls = new byte[100];
        Arrays.fill(walls, (byte) -1);
        walls[2 * 10 + 2] = 1;                    // column 2 (x 32..47), row 2 (y 32..47) only
        GameCore.mapTiles = new byte[][] { null, null, walls };
        Actor actor = new Actor();
        actor.posX = 30 << 8;
        actor.posY = 36 << 8;                     // feet in row 2, the top of the band in row 1
        Field velX = Actor.class.getDeclaredField("velX");
        velX.setAccessible(true);
        velX.setInt(actor, 4 << 8);
        Method move = Actor.class.getDeclaredMethod("resolveTileCollision");
        move.setAccessible(true);
        move.invoke(actor);
        assertEquals(31, actor.posX >> 8);        // stops 1 px short of the wall
    }

    @Test
    public void returningThroughALeftExitStandsUprightFacingLeft() throws Exception {
        // The second area's task is made a kill task that nothing here meets, so an exit does not
        // end the level, and the area's exit (record 1) is moved under the hero, who starts on the
        // map's left half.
        Phone.set(Phone.get("GameCore", "currentPage"), "kind", (byte) 0);
        Phone.setStatic("Entry", "done", false);
        Object exit = exit(1);
        Phone.set(exit, "posY", lead("posY"));
        Phone.set(exit, "posX", lead("posX"));
        takeExit(exit, Phone.LEFT);
        assertEquals(0, Phone.getInt("GameCore", "subLevelIndex"));
        Object hero = Phone.get("Actor", "leadActor");
        assertEquals(Boolean.FALSE, Phone.field(hero, "upsideDown"));
        assertEquals(Boolean.TRUE, Phone.field(hero, "mirrored"));
    }

    @Test
    public void twoAlliesInChapterTwoLeaveTheFrameWholeAndTheTabMenuOpens() throws Exception {
        // Back in the first area, its script director shows its message and the tutorial's walking
        // step starts again: a key closes the one, a walk ends the other.
        Phone.waitForState(10, 5000);
        Phone.press(Phone.FIRE);
        Phone.walkThroughTutorialStep();
        // Chapter 2 turns both allies on; the next area's load puts them on the map.
        Phone.setStatic("GameCore", "levelIndex", 2);
        Object exit = exit(2);
        Object hero = Phone.get("Actor", "leadActor");
        Phone.set(hero, "posY", Phone.field(exit, "posY"));
        Phone.set(hero, "posX", Phone.field(exit, "posX"));
        takeExit(exit, Phone.RIGHT);
        // The load copied nextLevel into levelIndex; chapter 2 again keeps both allies joined.
        Phone.setStatic("GameCore", "levelIndex", 2);
        Thread.sleep(300);
        assertTrue(Phone.get("Actor", "secondActor") != null && Phone.get("Actor", "thirdActor") != null);
        Phone.press(Phone.RIGHT_SOFT);
        Phone.waitForState(9, 3000);
    }
}
