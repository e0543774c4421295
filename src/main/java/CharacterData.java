/*
 * Reads one fixed-layout record from a stream: type, grade and rank bytes, a count byte followed
 * by that many 18-byte slot rows, a size byte and a 16-bit flags value. A static table maps small
 * indexes to other ints.
 */
import java.io.DataInputStream;
import java.io.IOException;

final class CharacterData {
    byte type;

    byte grade;

    byte rank;

    byte[][] slots;

    byte size;

    private short flags;

    private static int[] lookupTable;

    CharacterData(DataInputStream dis) {
        try {
            this.type = dis.readByte();
            this.grade = dis.readByte();
            this.rank = dis.readByte();
            // A count byte of 3 makes three rows, so the loop reads 54 bytes.
            this.slots = new byte[dis.readByte()][18];
            for (int i = 0; i < this.slots.length; ++i) {
                dis.readFully(this.slots[i], 0, 18);
            }
            this.size = dis.readByte();

            this.flags = dis.readShort();
        } catch (IOException ex) {
            ex.printStackTrace();
        }
    }

    final short getFlags() {
        return this.flags;
    }

    static int lookup(int index) {
        // Indexes outside 0 to 13 give -1; lookup(3) gives 9, and index 6, never set, gives 0.
        return index >= 0 && index <= lookupTable.length - 1 ? lookupTable[index] : -1;
    }

    static {
        int[] lt = new int[14];
        lt[0] = 14;
        lt[1] = 10;
        lt[2] = 11;
        lt[3] = 9;
        lt[4] = 6;
        lt[5] = 7;
        lt[7] = 1;
        lt[8] = 3;
        lt[9] = 2;
        lt[10] = 8;
        lt[11] = 5;
        lt[12] = 4;
        lt[13] = 12;
        lookupTable = lt;
    }
}
