import java.util.Random;

/**
 * Shared static helpers: the game's one random generator, rectangle moves and overlap tests on
 * {x1, y1, x2, y2} boxes, and the comma-separated number lists of TaskList.bin.
 */
public final class RandomUtil {
    private static Random random = new Random();

    /**
     * Uniform int in [a, b], both ends included; b must not be below a. Every call advances the
     * one shared generator, even when the result is discarded.
     */
    static int range(int a, int b) {
        return a + Math.abs(random.nextInt() % (b - a + 1));
    }

    /**
     * Moves the box r = {x1, y1, x2, y2} in place by dx, dy.
     */
    static void translate(short[] r, int dx, int dy) {
        r[0] = (short) (r[0] + dx);
        r[1] = (short) (r[1] + dy);
        r[2] = (short) (r[2] + dx);
        r[3] = (short) (r[3] + dy);
    }

    /**
     * Whether two {x1, y1, x2, y2} boxes overlap; boxes that only touch at an edge do not.
     */
    static boolean intersects(short[] a, short[] b) {
        return a[0] < b[2] && b[0] < a[2] && a[1] < b[3] && b[1] < a[3];
    }

    /**
     * Parses a list such as "3,12,7" into {3, 12, 7}. Blanks around a number and empty items are
     * skipped; null, "" or a list with no number gives null.
     */
    static short[] parseShorts(String list) {
        if (list == null) {
            return null;
        }
        int count = 0;
        int start = 0;
        while (start <= list.length()) {
            int end = list.indexOf(',', start);
            if (end < 0) {
                end = list.length();
            }
            if (list.substring(start, end).trim().length() > 0) {
                ++count;
            }
            start = end + 1;
        }
        if (count == 0) {
            return null;
        }
        short[] values = new short[count];
        count = 0;
        start = 0;
        while (start <= list.length()) {
            int end = list.indexOf(',', start);
            if (end < 0) {
                end = list.length();
            }
            String item = list.substring(start, end).trim();
            if (item.length() > 0) {
                values[count++] = Short.parseShort(item);
            }
            start = end + 1;
        }
        return values;
    }
}
