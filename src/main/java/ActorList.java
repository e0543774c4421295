import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * Queue of actors whose header bar is shown; only one, the newest live entry, is drawn per call.
 */
public final class ActorList {
    private static Vector actors = new Vector();

    static void addActor(Player actor) {
        actors.addElement(actor);
    }

    /**
     * Walks from the end, dropping dead, zero-hp or spent entries until one live actor is found;
     * that one is ticked and drawn, then the method returns.
     */
    static void drawActors(Graphics g) {
        int i = actors.size();
        --i;
        while (i >= 0) {
            Player actor;
            if (!((actor = (Player) actors.elementAt(i)).dead) && actor.hp > 0 && actor.getActionPoints() != 0) {
                actor.tickAction();
                actor.drawHeader(g, (10 + (actor.width >> 1)), 30);
                return;
            } else {
                actors.removeElementAt(i);
                --i;
            }
        }
    }
}
