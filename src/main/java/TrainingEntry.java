/*
 * Loads training entries from a binary resource once into a static array and serves the one at the
 * static index. getCurrent loads /trainingList.bin on first use, and loadEntries does nothing once
 * entries is set.
 */
import java.io.DataInputStream;
import java.io.IOException;

public final class TrainingEntry
{
  static TrainingEntry[] entries = null;
  static int index = 0;
  static boolean running = false;
  byte kind;
  byte level;
  byte slot;
  String label;

  static void loadEntries(String path) {
    if (entries == null)
      try {
        DataInputStream in = new DataInputStream(path.getClass().getResourceAsStream(path));
        entries = new TrainingEntry[in.readUnsignedShort()];
        for (int i = 0; i < entries.length; ++i) {
          in.readUnsignedShort();
          entries[i] = new TrainingEntry(in);
        }
        in.close();
      } catch (Exception e) {
        e.printStackTrace();
      }
  }

  static TrainingEntry getCurrent()
  {
    if (entries == null)
      loadEntries("/trainingList.bin");
    return entries[index];
  }

  static int getIndex()
  {
    return index;
  }

  /**
   * Each record holds three signed bytes and a UTF label, after a skipped unsigned short.
   */
  private TrainingEntry(DataInputStream in)
  {
    try
    {
      this.kind = in.readByte();
      this.level = in.readByte();
      this.slot = in.readByte();
      this.label = in.readUTF();
    } catch (IOException e) {
      e.printStackTrace();
    }
  }
}
