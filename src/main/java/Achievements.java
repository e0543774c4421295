import java.io.DataInputStream;

/**
 * The story state: the story step, the two hero-joined flags and the switches of the drama
 * player, plus the drama records of /DramaList.bin. Only one game is tracked at a time, so all of
 * it lives in statics.
 */
final class Achievements {
   // The story step: 0 on a new game, saved as an int before the two hero flags.
   static int progress;
   // Hero 1 (players[1]) has joined.
   static boolean allyOneJoined;
   // Hero 2 (players[2]) has joined.
   static boolean allyTwoJoined;
   static boolean tutorialDone;
   // Set each time a trigger fires.
   static boolean triggered;
   // Nothing clears these two, so enemy AI and HP loss stay on unless a drama turns them off.
   static boolean aiEnabled = true;
   static boolean damageEnabled = true;
   static boolean hintsEnabled = true;
   static FileHeader[] triggers = null;

   // The steps form one chain, so a step is a single value and not a bit.
   static void setStep(byte step) {
      progress = step;
   }

   static boolean isAtStep(byte step) {
      return progress == step;
   }

   /**
    * Same layout as the other lists: an unsigned short count, then for each record an unsigned
    * short that is read and skipped, then the record. Records are read only once; later calls keep
    * the list already loaded.
    */
   static void loadDramas(String path) {
      if (triggers == null)
         try {
            DataInputStream stream = new DataInputStream(path.getClass().getResourceAsStream(path));
            triggers = new FileHeader[stream.readUnsignedShort()];

            for(int i = 0; i < triggers.length; ++i) {
               stream.readUnsignedShort();
               triggers[i] = new FileHeader(stream);
            }

            stream.close();
         } catch (Exception e) {
            e.printStackTrace();
         }
   }
}
