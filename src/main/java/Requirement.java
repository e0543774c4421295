import java.io.DataInputStream;
import java.io.IOException;

final class Requirement {
   // Pairs of item id and required amount.
   short[] values = new short[6];
   static short[] ownedCounts = new short[3];
   Requirement(DataInputStream stream) {
      byte index = 0;

      try {
         while(index < this.values.length) {
            this.values[index] = stream.readShort();
            index++;
         }
      } catch (IOException e) {
         e.printStackTrace();
      }

   }

   /**
    * Resets ownedCounts, then stores, for each required id, the count of the first bag slot with
    * a matching typeId. Ids with no match keep a count of 0.
    */
   static void countOwned(Requirement requirement) {
      byte index;
      for (index = 0; index < ownedCounts.length; index++) {
         ownedCounts[index] = 0;
      }

      // Entries are pairs (id, amount), so index steps by 2 and ownedCounts[index / 2] maps pairs
      // 0..2 onto the three counts.
      for (index = 0; index < requirement.values.length; index += 2) {
         Hero2 item = Hero2.findById(requirement.values[index]);

         for (byte position = 0; position < GameCore.slots.size(); position++) {
            HeroSlot slot = (HeroSlot)GameCore.slots.elementAt(position);
            if (item.typeId == slot.item.typeId) {
               ownedCounts[index / 2] = (short)slot.count;
               break;
            }
         }
      }

   }

   /**
    * Call countOwned first with the same requirement; this only compares the cached ownedCounts
    * against each pair's amount.
    */
   static boolean isSatisfied(Requirement requirement) {
      for (byte index = 0; index < requirement.values.length; index += 2)
         if (ownedCounts[index / 2] < requirement.values[index + 1])
            return false;
      return true;
   }

   /**
    * Subtracts each amount from every matching slot's count and removes slots that reach zero
    * or below. After a removal the next slot shifts into the current position, and the loop index
    * still advances past it.
    */
   static void consume(Requirement requirement) {
      for (byte index = 0; index < requirement.values.length; index += 2) {
         Hero2 item = Hero2.findById(requirement.values[index]);
         for (byte position = 0; position < GameCore.slots.size(); position++) {
            HeroSlot slot = (HeroSlot)GameCore.slots.elementAt(position);
            if (item.typeId == slot.item.typeId)
               if ((slot.count-=requirement.values[index + 1])<=0)
                  GameCore.slots.removeElementAt(position);
         }
      }

   }
}
