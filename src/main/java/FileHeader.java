/*
 * Decodes one fixed-layout record from a data stream into fields, and keeps a static eight-entry
 * int table that lookupValue reads by index, returning -1 outside 0..7.
 */
import java.io.DataInputStream;
import java.io.IOException;

final class FileHeader {
   String label;
   byte actorCode;
   byte kind;
   byte group;
   byte index;
   private short stageId;
   private static int[] lookupTable;
   /**
    * Reads in stream order kind, group, index, a modified-UTF label, actorCode and stageId; an
    * IOException is printed and leaves the unread fields at their defaults.
    */
   FileHeader(DataInputStream stream) {
      try {
         this.kind = stream.readByte();
         this.group = stream.readByte();
         this.index = stream.readByte();
         this.label = stream.readUTF();
         this.actorCode = stream.readByte();
         this.stageId = stream.readShort();
      } catch (IOException e) {
         e.printStackTrace();
      }

   }

   final short getStageId() {
      return this.stageId;
   }

   // Returns the table entry for the index, or -1 when the index is out of range.
   static int lookupValue(int index) {
      return index >= 0 && index <= lookupTable.length - 1 ? lookupTable[index] : -1;
   }

   static {
      // Entry 5 is never assigned, so it keeps the int default of 0.
      int[] table = new int[8];
      table[0] = 8;
      table[1] = 5;
      table[2] = 6;
      table[3] = 4;
      table[4] = 3;
      table[6] = 1;
      table[7] = 2;
      lookupTable = table;
   }
}
