/*
 * Queues units for the enemy health header and each frame draws only the newest one still showing,
 * dropping finished entries from the end.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class ActorList {
    private static Vector actors = new Vector();

    static void addActor(Hero actor) {
        actors.addElement(actor);
    }

    static void drawActors(Graphics g) {
        int i = actors.size();
        --i;
        while (i >= 0) {
            Hero actor = (Hero) actors.elementAt(i);
            // Bosses, dead units and expired timers are removed from the end; the first remaining
            // unit is ticked and drawn, and that ends the loop.
            if (!actor.boss && actor.currentHp > 0 && actor.getBarTimer() != 0) {
                actor.tickBar();
                actor.drawEnemyBar(g, (10 + (actor.barLength >> 1)), 30);
                return;
            } else {
                actors.removeElementAt(i);
                --i;
            }
        }
    }
}
