import org.junit.Test;

public class DiagTest {
    static void dump() throws Exception {
        Object[] shells = (Object[]) Phone.get("GameCore", "actorShells");
        short[] next = (short[]) Phone.get("GameCore", "nextShell");
        StringBuilder b = new StringBuilder("state " + Phone.gameState() + " :");
        for (int s = ((Number) Phone.get("GameCore", "activeHead")).intValue(); s >= 0; s = next[s]) {
            Object a = shells[s];
            Object an = Phone.field(a, "animator");
            b.append(" [t" + Phone.field(a, "typeId") + " " + (((Number) Phone.field(a, "posX")).intValue() >> 8) + "," + (((Number) Phone.field(a, "posY")).intValue() >> 8)
                + " ms" + Phone.field(a, "moveState") + " act" + Phone.field(a, "actionId") + (an == null ? "" : " hp" + Phone.field(an, "currentHp")) + "]");
        }
        b.append(" effects " + ((java.util.Vector) Phone.get("GameCore", "eventQueue")).size());
        System.out.println("DIAG " + b);
    }

    @Test
    public void diag() throws Exception {
        Phone.toPlay();
        for (int i = 0; i < 6; i++) { dump(); Thread.sleep(500); }
        for (int i = 0; i < 10; i++) { Phone.hold(Phone.RIGHT, 150); Phone.hold(-2, 150); Phone.press(Phone.FIRE); dump(); }
        for (int i = 0; i < 10; i++) { Phone.press(Phone.FIRE); dump(); }
        for (int i = 0; i < 10; i++) { Phone.hold(Phone.RIGHT, 600); dump(); }
    }
}
