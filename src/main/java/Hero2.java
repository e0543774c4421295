/*
 * Keeps a static catalogue of item templates read from a binary resource, plus per-instance copies
 * that may carry a rolled tier, a bonus and up to eight enhancement values. loadConfig fills the
 * weight tables and scale that rollBonus, pickRandomSlot and applyEnhancement read, so it must run
 * before any rolling. The (source, tier, bonus) constructor rolls a new instance from a template.
 * write saves only the id and rolled data, and the (source, in) constructor rebuilds from the
 * template and reapplies the bonus. Drawing methods colour the name by the count of non-zero
 * enhancements and list or compare stats with enhancements folded in.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class Hero2 {

	 /**
	  * Template catalogue filled by loadItems in file order; findById scans it linearly, so its
	  * entries must be non-null.
	  */
	 static Hero2[] items;
	  /**
	   * Indexed by enhanceCount in drawName, so the colour follows how many enhancement entries
	   * are non-zero.
	   */
	  private static int[] rarityColors = { 0xffffff, 0x0600ff, 0xff6600, 0x760000, 0x00ff18, 0x9e30fb };
	  /**
	   * Indexed by tier in applyBonus to pick the name prefix; tier 0 selects the first entry.
	   */
	  private static String[] factionNames = { "普通", "蛮族", "广法", "武神", "金刚", "玄冥", "狮王", "龙王", "灵动" };
	  static short dropRollRange;
	  private static short[] bonusWeights;
	  /**
	   * First value of property 0 divided by 10, used as the divisor in pickRandomSlot; a stored
	   * 50 gives 5.
	   */
	  private static short scale;
	  /**
	   * Remaining values of property 0, read as cumulative weights over a 0 to 999 roll; the index
	   * where the running sum first exceeds the roll is the number of extra slots applyEnhancement
	   * fills.
	   */
	  private static short[] stepWeights;
	  private static byte groupCount;
	  /**
	   * One array per group, taken from properties 4 onward, with groupCount entries.
	   */
	  static short[][] groups;
	  short typeId;
	  byte category;
	  byte iconIndex;
	  String displayName;
	  private String description;
	  /**
	   * Nine base values in record order; the getters below read indexes 0 to 8, and computeStats
	   * appends two more.
	   */
	  private short[] stats = new short[9];
	  /**
	   * One glyph per row of computeStats output, eleven entries for nine stats plus two extras;
	   * altIconIds differs only at index 1.
	   */
	  private static int[] iconIds = { 150, 151, 152, 153, 154, 155, 156, 157, 158, 162, 163 };
	  private static int[] altIconIds = { 150, 159, 152, 153, 154, 155, 156, 157, 158, 162, 163 };
	  private int price;
	  private short rate;
	  short dropMinLevel;
	  short dropMaxLevel;
	  short dropRate;
	  short dropEnemyCode;
	  private short cost;
	  /**
	   * Eight rolled slot values, or null for an item with tier 0 or outside the special
	   * categories; each non-zero entry adds one to enhanceCount.
	   */
	  short[] enhancements = null;
	  /**
	   * Per-slot min and max, set only on templates of special categories read from the stream; a
	   * slot is usable only when both bounds are positive.
	   */
	  private short[][] slotRanges = null;

	  /**
	   * 0 means a plain item; a tier t makes slot t - 1 the main enhanced slot and selects
	   * factionNames[t].
	   */
	  private byte tier;
	  private byte bonus;
	  private byte enhanceCount;
	  /**
	   * Pixel width of displayName and the current scroll position that drawName advances when the
	   * name does not fit.
	   */
	  private short textWidth;
	  private short scrollOffset;

	  /**
	   * Each table is copied out of GameCore before its property is cleared; property 3 is cleared
	   * only after groupCount is read from it and before the group arrays are read from 4 onward.
	   */
	  static void loadConfig()
	  {
	    short[] table = GameCore.getProperty(0);
	    scale = (short)(table[0] / 10);
	    stepWeights = new short[table.length - 1];
	    System.arraycopy(table, 1, stepWeights, 0, stepWeights.length);
	    bonusWeights = GameCore.getProperty(1);
	    dropRollRange = GameCore.getPropertyFirst(2);
	    groupCount = (byte)GameCore.getPropertyFirst(3);
	    GameCore.clearProperty(3);
	    groups = new short[groupCount][];
	    for (byte i = 0; i < groupCount; ++i) {
	      groups[i] = GameCore.getProperty(i + 4);
	    }
	    GameCore.clearProperty(0);
	    GameCore.clearProperty(1);
	    GameCore.clearProperty(2);
	    GameCore.clearProperty(4);
	    GameCore.clearProperty(5);
	    GameCore.clearProperty(6);
	    GameCore.clearProperty(7);
	  }

	  static void loadItems(String path) {
	    try
	    {
	      // Each record is preceded by an unsigned short that is read and skipped; on any failure
	      // the stack trace is printed and items may be left null or partly filled.
	      DataInputStream in = new DataInputStream(path.getClass().getResourceAsStream(path));
	      // The stream starts with an unsigned short record count, then the records.
	      items = new Hero2[in.readUnsignedShort()];
	      for (int i = 0; i < items.length; ++i) {
	        in.readUnsignedShort();
	        items[i] = new Hero2(in);
	      }
	      in.close();
	    } catch (Exception e) {
	      e.printStackTrace();
	    }
	  }

	  static Hero2 findById(int id) {
	    for (short i = 0; i < items.length; ++i) {
	      // Returns the first item with this id, or null when none matches.
	      if (id == items[i].typeId) {
	        return items[i];
	      }
	    }
	    return null;
	  }

	  /**
	   * Categories 6 to 9 are the only ones whose records keep slot ranges and whose instances
	   * carry a tier, bonus and enhancements.
	   */
	  static boolean isSpecialCategory(byte category) {
	    return (category == 6) || (category == 7) || (category == 8) || (category == 9);
	  }

	  static byte rollBonus() {
	    // Cumulative weights over a 0 to 999 roll; falls back to bonus 0 when the weights sum to no
	    // more than the roll.
	    short roll = (short)RandomUtil.range(0, 1000);
	    // With weights {700, 200, 100} and a roll of 750, the sum reaches 700 (not above 750),
	    // then 900, so bonus 1 is returned.
	    int sum = 0;
	    for (byte bonus = 0; bonus < bonusWeights.length; ++bonus) {
	      sum += bonusWeights[bonus];
	      if (sum > roll) {
	        return bonus;
	      }
	    }
	    return 0;
	  }

	  // Returns a 1-based slot among the item's usable slots, or 0 when the roll misses.
	  static byte pickRandomSlot(Hero2 item)
	  {
	    if (item.slotRanges == null) {
	      return 0;
	    }
	    Vector slots = new Vector();
	    // Usable slot indexes are kept as strings in a Vector and parsed back when picked.
	    for (byte slot = 0; slot < item.slotRanges.length; ++slot) {
	      if ((item.slotRanges[slot][0] > 0) && 
	        (item.slotRanges[slot][1] > 0)) {
	        slots.addElement(slot + "");
	      }

	    }

	    // Only the top slots.size() values of the roll hit. With 3 usable slots and scale 5, range
	    // is 300 / 5 = 60; a roll of 58 gives pick 1, 60 gives pick 3, and anything below 58
	    // returns 0.
	    int range = slots.size() * 100 / scale;
	    if (range <= 0) {
	      slots.removeAllElements();
	      return 0;
	    }
	    byte roll = (byte)RandomUtil.range(1, range);
	    if (roll < range - slots.size() + 1) {
	      slots.removeAllElements();
	      return 0;
	    }
	    byte pick = (byte)(roll - (range - slots.size()));
	    // pick is a 1-based position in the usable list; the slot index found there is raised by
	    // one so that 0 stays free to mean no slot.
	    byte result = (byte)(Byte.parseByte((String)slots.elementAt((byte)(pick - 1))) + 1);
	    slots.removeAllElements();
	    return result;
	  }

	  /**
	   * Reads one catalogue record in this order: id, category, icon, two UTF strings, nine
	   * shorts, an int price, six shorts, then eight min and max pairs. An IOException is printed
	   * and leaves later fields at their defaults.
	   */
	  private Hero2(DataInputStream in)
	  {
	    try
	    {
	      this.typeId = in.readShort();
	      this.category = (byte)in.readUnsignedByte();
	      this.iconIndex = (byte)in.readUnsignedByte();
	      this.displayName = in.readUTF();
	      this.description = in.readUTF();
	      for (byte i = 0; i < this.stats.length; ++i) {
	        this.stats[i] = in.readShort();
	      }
	      this.price = in.readInt();
	      this.rate = in.readShort();
	      this.dropMinLevel = in.readShort();
	      this.dropMaxLevel = in.readShort();
	      this.dropRate = in.readShort();
	      this.dropEnemyCode = in.readShort();
	      this.cost = in.readShort();
	      if (isSpecialCategory(this.category)) {
	        this.slotRanges = new short[8][2];
	        for (byte i = 0; i < 8; ++i) {
	          this.slotRanges[i][0] = in.readShort();
	          this.slotRanges[i][1] = in.readShort();
	        }
	      } else {
	        // Non-special records still hold the eight pairs; reading and discarding them keeps
	        // the stream aligned for the next record.
	        for (byte i = 0; i < 8; ++i) {
	          in.readShort();
	          in.readShort();
	        }
	      }
	      this.tier = 0;
	      this.enhanceCount = 0;
	      this.bonus = 0;
	    } catch (IOException e) {
	      e.printStackTrace();
	    }
	    updateTextWidth();
	  }

	  /**
	   * Rolls a new instance from a template. Tier 0 gives a plain copy with no enhancements; a
	   * non-zero tier needs source.slotRanges, which applyEnhancement reads. Stats go into a fresh
	   * array, so applyBonus leaves the template untouched.
	   */
	  Hero2(Hero2 source, byte tier, byte bonus)
	  {
	    this.typeId = source.typeId;
	    this.category = source.category;
	    this.iconIndex = source.iconIndex;
	    this.displayName = source.displayName;
	    this.description = source.description;
	    this.stats = new short[source.stats.length];
	    System.arraycopy(source.stats, 0, this.stats, 0, this.stats.length);
	    this.price = source.price;
	    this.rate = source.rate;
	    this.dropMinLevel = source.dropMinLevel;
	    this.dropMaxLevel = source.dropMaxLevel;
	    this.dropRate = source.dropRate;
	    this.dropEnemyCode = source.dropEnemyCode;
	    this.cost = source.cost;
	    this.tier = tier;
	    this.enhanceCount = 0;
	    this.bonus = 0;
	    if (tier != 0) {
	      this.bonus = bonus;
	      applyEnhancement(source, tier);
	      applyBonus(this.bonus);
	    }
	    // countEnhancements only adds to enhanceCount, which is why it was set to 0 above.
	    countEnhancements();
	    updateTextWidth();
	  }

	  /**
	   * Reads what write stored after the id: for special categories a tier byte, and when it is
	   * non-zero a bonus byte and eight shorts. source should be the template whose typeId was
	   * written, since all other fields come from it.
	   */
	  Hero2(Hero2 source, DataInputStream in) throws IOException
	  {
	    this.typeId = source.typeId;
	    this.category = source.category;
	    this.iconIndex = source.iconIndex;
	    this.displayName = source.displayName;
	    this.description = source.description;
	    this.stats = new short[source.stats.length];
	    System.arraycopy(source.stats, 0, this.stats, 0, this.stats.length);
	    this.price = source.price;
	    this.rate = source.rate;
	    this.dropMinLevel = source.dropMinLevel;
	    this.dropMaxLevel = source.dropMaxLevel;
	    this.dropRate = source.dropRate;
	    this.dropEnemyCode = source.dropEnemyCode;
	    this.cost = source.cost;
	    this.enhanceCount = 0;
	    this.bonus = 0;
	    if (isSpecialCategory(this.category)) {
	      this.tier = in.readByte();
	      if (this.tier != 0) {
	        this.bonus = in.readByte();
	        this.enhancements = new short[8];
	        for (byte i = 0; i < this.enhancements.length; ++i) {
	          this.enhancements[i] = in.readShort();
	        }
	        // Stats come from the base item, so the bonus is applied again on each load instead of
	        // being stored.
	        applyBonus(this.bonus);
	      }
	    }
	    countEnhancements();
	    updateTextWidth();
	  }

	  /**
	   * Copies an instance; stats and displayName are taken as they are, so a bonus already
	   * applied to source carries over without being applied again, and the enhancement values are
	   * copied into a new array.
	   */
	  Hero2(Hero2 source) {
	    this.typeId = source.typeId;
	    this.category = source.category;
	    this.iconIndex = source.iconIndex;
	    this.displayName = source.displayName;
	    this.description = source.description;
	    this.stats = new short[source.stats.length];
	    System.arraycopy(source.stats, 0, this.stats, 0, this.stats.length);
	    this.price = source.price;
	    this.rate = source.rate;
	    this.dropMinLevel = source.dropMinLevel;
	    this.dropMaxLevel = source.dropMaxLevel;
	    this.dropRate = source.dropRate;
	    this.dropEnemyCode = source.dropEnemyCode;
	    this.cost = source.cost;
	    this.enhanceCount = 0;
	    this.bonus = 0;
	    if (isSpecialCategory(this.category)) {
	      this.tier = source.tier;
	      if (this.tier != 0) {
	        this.bonus = source.bonus;
	        this.enhancements = new short[8];
	        for (byte i = 0; i < this.enhancements.length; ++i) {
	          this.enhancements[i] = source.enhancements[i];
	        }
	      }
	    }
	    countEnhancements();
	    updateTextWidth();
	  }

	  /**
	   * Writes only the type id and rolled data; everything else is rebuilt from the base item of
	   * that id when loaded.
	   */
	  final void write(DataOutputStream out)
	    throws IOException
	  {
	    out.writeShort(this.typeId);
	    if (isSpecialCategory(this.category)) {
	      out.writeByte(this.tier);
	      if (this.tier != 0) {
	        out.writeByte(this.bonus);
	        for (byte i = 0; i < this.enhancements.length; ++i)
	          out.writeShort(this.enhancements[i]);
	      }
	    }
	  }

	  // Raises each positive stat by bonus * 20 percent and prefixes the faction name.
	  private void applyBonus(int bonus)
	  {
	    // bonus 2 gives factor 4, so a stat of 50 becomes 50 + 200 / 10 = 70; stats of zero or
	    // below stay unchanged. The faction prefix is added either way, the "+n" suffix only when
	    // bonus is positive.
	    if (bonus > 0) {
	      int factor = bonus << 1;
	      for (byte i = 0; i < this.stats.length; ++i) {
	        if (this.stats[i] > 0) {
	          this.stats[i] += this.stats[i] * factor / 10;
	        }
	      }
	      this.displayName = new StringBuffer(String.valueOf(factionNames[this.tier])).append(this.displayName).append("+").append(bonus).toString();
	    } else {
	      this.displayName = new StringBuffer(String.valueOf(factionNames[this.tier])).append(this.displayName).toString();
	    }
	  }

	  final short getHp() {
	    return this.stats[0];
	  }

	  final short getMp() {
	    return this.stats[1];
	  }

	  final short getStatB() {
	    return this.stats[2];
	  }

	  final short getStatC() {
	    return this.stats[3];
	  }

	  final short getStatD() {
	    return this.stats[4];
	  }

	  final short getRangedAttack() {
	    return this.stats[5];
	  }

	  final short getAttack() {
	    return this.stats[6];
	  }

	  final short getCritChance() {
	    return this.stats[7];
	  }

	  final short getDodgeChance() {
	    return this.stats[8];
	  }

	  final int getPrice() {
	    return this.price;
	  }

	  // Rolls the tier's own slot, then a weighted number of further random slots.
	  private void applyEnhancement(Hero2 source, byte tier)
	  {
	    // The main slot is always filled from its own range and is left out of the candidates for
	    // extra slots.
	    byte mainSlot = (byte)(tier - 1);
	    this.enhancements = new short[8];
	    this.enhancements[mainSlot] = (short)RandomUtil.range(source.slotRanges[mainSlot][0], source.slotRanges[mainSlot][1]);

	    Vector slots = new Vector();
	    byte slot;
	    for (slot = 0; slot < source.slotRanges.length; ++slot) {
	      if ((source.slotRanges[slot][0] > 0) && 
	        (source.slotRanges[slot][1] > 0) && (slot != mainSlot))
	      {
	        slots.addElement(slot + "");
	      }

	    }

	    // extraCount stays 0 when the weights never exceed the roll. With weights {600, 300, 100}
	    // and a roll of 650, the sum first passes at index 1, so one extra slot is filled.
	    int roll = RandomUtil.range(0, 1000);
	    byte extraCount = 0;
	    int sum = 0;
	    for (slot = 0; slot < stepWeights.length; ++slot) {
	      sum += stepWeights[slot];
	      if (sum > roll) {
	        extraCount = slot;
	        break;
	      }
	    }
	    // When extraCount is at least the number of candidates, every candidate slot is filled.
	    if (slots.size() == 1) {
	      if (extraCount != 0) {
	        slot = Byte.parseByte((String)slots.elementAt(0));
	        this.enhancements[slot] = (short)RandomUtil.range(source.slotRanges[slot][0], source.slotRanges[slot][1]);
	      }
	    }
	    else if (slots.size() == 2) {
	      if (extraCount != 0) {
	        if (extraCount == 1) {
	          // A single extra slot is chosen at a random position among the candidates.
	          slot = Byte.parseByte((String)slots.elementAt(RandomUtil.range(0, slots.size() - 1)));

	          this.enhancements[slot] = (short)RandomUtil.range(source.slotRanges[slot][0], source.slotRanges[slot][1]);
	        } else {
	          for (slot = 0; slot < 2; ++slot) {
	            byte picked = Byte.parseByte((String)slots.elementAt(slot));
	            this.enhancements[picked] = (short)RandomUtil.range(source.slotRanges[picked][0], source.slotRanges[picked][1]);
	          }
	        }
	      }
	    }
	    else if (slots.size() == 3) {
	      if (extraCount != 0) {
	        if (extraCount == 1) {
	          slot = Byte.parseByte((String)slots.elementAt(RandomUtil.range(0, slots.size() - 1)));

	          this.enhancements[slot] = (short)RandomUtil.range(source.slotRanges[slot][0], source.slotRanges[slot][1]);
	        }
	        else if (extraCount == 2) {
	          for (slot = 0; slot < 2; ++slot) {
	            // Picked positions are removed from the Vector, so no candidate is filled twice in
	            // one roll.
	            int pos = RandomUtil.range(0, slots.size() - 1);
	            byte picked = Byte.parseByte((String)slots.elementAt(pos));
	            this.enhancements[picked] = (short)RandomUtil.range(source.slotRanges[picked][0], source.slotRanges[picked][1]);

	            slots.removeElementAt(pos);
	          }
	        } else {
	          for (slot = 0; slot < 3; ++slot) {
	            byte picked = Byte.parseByte((String)slots.elementAt(slot));
	            this.enhancements[picked] = (short)RandomUtil.range(source.slotRanges[picked][0], source.slotRanges[picked][1]);
	          }

	        }

	      }

	    }
	    else if (slots.size() >= 4) {
	      if (extraCount != 0) {
	        if (extraCount == 1) {
	          slot = Byte.parseByte((String)slots.elementAt(RandomUtil.range(0, slots.size() - 1)));

	          this.enhancements[slot] = (short)RandomUtil.range(source.slotRanges[slot][0], source.slotRanges[slot][1]);
	        }
	        else if (extraCount == 2) {
	          for (slot = 0; slot < 2; ++slot) {
	            int pos = RandomUtil.range(0, slots.size() - 1);
	            byte picked = Byte.parseByte((String)slots.elementAt(pos));
	            this.enhancements[picked] = (short)RandomUtil.range(source.slotRanges[picked][0], source.slotRanges[picked][1]);

	            slots.removeElementAt(pos);
	          }
	        }
	        else if (extraCount == 3) {
	          for (slot = 0; slot < 3; ++slot) {
	            int pos = RandomUtil.range(0, slots.size() - 1);
	            byte picked = Byte.parseByte((String)slots.elementAt(pos));
	            this.enhancements[picked] = (short)RandomUtil.range(source.slotRanges[picked][0], source.slotRanges[picked][1]);

	            slots.removeElementAt(pos);
	          }
	        }
	        else {
	          // Any extraCount of 4 or more fills exactly four distinct random candidates here.
	          for (slot = 0; slot < 4; ++slot) {
	            int pos = RandomUtil.range(0, slots.size() - 1);
	            byte picked = Byte.parseByte((String)slots.elementAt(pos));
	            this.enhancements[picked] = (short)RandomUtil.range(source.slotRanges[picked][0], source.slotRanges[picked][1]);

	            slots.removeElementAt(pos);
	          }

	        }

	      }

	    }
	  }

	  /**
	   * Adds one per non-zero entry without resetting, so callers zero enhanceCount first.
	   */
	  private void countEnhancements()
	  {
	    if (this.enhancements != null)
	      for (byte i = 0; i < this.enhancements.length; ++i)
	        if (this.enhancements[i] != 0)
	          ++this.enhanceCount;
	  }

	  final void drawIcon(Graphics graphics, int x, int y)
	  {
	    // Sets the track on the shared GameCore.cursorSprite, so each call changes that sprite's
	    // state before drawing at an offset of (9, 18).
	    GameCore.cursorSprite.setTrack(this.iconIndex, false);
	    GameCore.cursorSprite.draw(graphics, x + 9, y + 18);
	  }

	  final void drawAltIcon(Graphics graphics, int x, int y) {
	    GameCore.cursorSprite.setTrack(this.iconIndex, false);
	    GameCore.cursorSprite.draw(graphics, x + 9, y + 18);
	  }

	  // Names wider than the given width scroll by one pixel per call.
	  final void drawName(Graphics graphics, int x, int y, int width) {
	    // With textWidth 80 and width 60, each call moves scrollOffset up by one; past 80 it wraps
	    // to -80, and the text is drawn at x + 30 - scrollOffset.
	    boolean scrolling = false;
	    if (this.textWidth > width) {
	      scrolling = true;
	      this.scrollOffset = (short)(this.scrollOffset + 1);
	      if (this.scrollOffset > this.textWidth) {
	        this.scrollOffset = (short)-this.textWidth;
	      }
	    }
	    graphics.setColor(rarityColors[this.enhanceCount]);
	    if (scrolling)
	      Hero.drawColoredText(graphics, rarityColors[this.enhanceCount], this.displayName, x + (width >> 1) - 
	        this.scrollOffset, y, width, 0);
	    else
	      Hero.drawColoredText(graphics, rarityColors[this.enhanceCount], this.displayName, x, y, width, 0);
	  }

	  final String getDisplayName()
	  {
	    return this.displayName;
	  }

	  final String getDescription() {
	    return this.description;
	  }

	  /**
	   * Called last in every constructor, after applyBonus may have prefixed the name, so the
	   * width matches the shown text.
	   */
	  private void updateTextWidth() {
	    this.textWidth = (short)Hero.visibleTextWidth(this.displayName);
	  }

	  static int toValue(int value) {
	    return value;
	  }

	  static int toLevel(int value) {
	    return value;
	  }

	  static int toScore(int value) {
	    return value;
	  }

	  final byte getTier() {
	    return this.tier;
	  }

	  // Base stats plus two extra entries, with each enhancement slot added onto its stat index.
	  private short[] computeStats() {
	    short[] values = new short[this.stats.length + 2];
	    System.arraycopy(this.stats, 0, values, 0, this.stats.length);
	    if (this.enhancements == null)
	      return values;
	    // Enhancement slots map to value indexes 0→0, 1→1, 2→5, 3→6, 4→9, 5→10, 6→7, 7→8. A
	    // negative base is raised to 0 before adding, so -3 with an enhancement of 10 becomes 10.
	    if (this.enhancements[0] > 0) {
	      if (values[0] < 0)
	        values[0] = 0;
	      values[0] += this.enhancements[0];
	    }
	    if (this.enhancements[1] > 0) {
	      if (values[1] < 0)
	        values[1] = 0;
	      values[1] += this.enhancements[1];
	    }
	    if (this.enhancements[2] > 0) {
	      if (values[5] < 0)
	        values[5] = 0;
	      values[5] += this.enhancements[2];
	    }
	    if (this.enhancements[3] > 0) {
	      if (values[6] < 0)
	        values[6] = 0;
	      values[6] += this.enhancements[3];
	    }
	    if (this.enhancements[4] > 0) {
	      if (values[9] < 0)
	        values[9] = 0;
	      values[9] += this.enhancements[4];
	    }
	    if (this.enhancements[5] > 0) {
	      if (values[10] < 0)
	        values[10] = 0;
	      values[10] += this.enhancements[5];
	    }
	    if (this.enhancements[6] > 0) {
	      if (values[7] < 0)
	        values[7] = 0;
	      values[7] += this.enhancements[6];
	    }
	    if (this.enhancements[7] > 0) {
	      if (values[8] < 0)
	        values[8] = 0;
	      values[8] += this.enhancements[7];
	    }
	    return values;
	  }

	  /**
	   * Draws one 18-pixel row per positive value and returns the y just below the last row. The
	   * alternate icons are chosen when other's displayName is the same String object as item
	   * 19's, since == compares references, not text.
	   */
	  final int drawStatList(Graphics graphics, int x, int y, Hero2 other) {
	    int rows = 0;
	    graphics.setColor(16777215);
	    short[] values = computeStats();
	    for (byte i = 0; i < values.length; ++i) {
	      if (values[i] > 0) {
	        if (other.displayName
	          == findById(19).displayName)
	          GameCore.drawTextBlock(GameCore.glyphs[altIconIds[i]], graphics, x, y + rows * 18, 100, 0, 65280);
	        else
	          GameCore.drawTextBlock(GameCore.glyphs[iconIds[i]], graphics, x, y + rows * 18, 100, 0, 65280);
	        GameCore.drawNumber(GameCore.iconImages[2], values[i], x + 36, y + rows * 18 + 8, 1, 0, graphics);
	        ++rows;
	      }
	    }
	    return y + rows * 18;
	  }

	  /**
	   * A row is drawn when either side is positive, and negatives count as 0. Mine 30 against
	   * theirs 45 gives a diff of -15, drawn as the right half of the arrow image and the number
	   * 15.
	   */
	  final int drawStatDiff(Graphics graphics, int x, int y, Hero2 other) {
	    int diff = 0;
	    int rows = 0;
	    short[] mine = computeStats();
	    short[] theirs = other.computeStats();
	    graphics.setColor(16777215);
	    for (byte index = 0; index < mine.length; ++index) {
	      if ((mine[index] <= 0) && (theirs[index] <= 0))
	        continue;
	      GameCore.drawTextBlock(GameCore.glyphs[iconIds[index]], graphics, x, y + rows * 18, 100, 0, 16004104);
	      int value = mine[index];
	      if (mine[index] < 0) {
	        value = 0;
	      }
	      GameCore.drawNumber(GameCore.iconImages[2], value, x + 36, y + rows * 18 + 8, 1, 0, graphics);
	      int otherValue = theirs[index];
	      if (otherValue < 0)
	        otherValue = 0;
	      if ((diff = value - otherValue) != 0) {
	        // The arrow image holds two halves: right half for a loss, left half for a gain.
	        if (diff < 0) {
	          GameCore.drawRegion(GameCore.arrowImage, GameCore.arrowImage
	            .getWidth() / 2, 0, GameCore.arrowImage.getWidth() / 2, GameCore.arrowImage.getHeight(), 0, x + 24 + 42, y + rows * 18 + 8, 20);

	          GameCore.drawNumber(GameCore.iconImages[2], Math.abs(diff), x + 24 + 50, y + rows * 18 + 8, 1, 0, graphics);
	        }
	        else {
	          GameCore.drawRegion(GameCore.arrowImage, 0, 0, GameCore.arrowImage.getWidth() / 2, GameCore.arrowImage.getHeight(), 0, x + 24 + 42, y + rows * 18 + 8, 20);

	          GameCore.drawNumber(GameCore.iconImages[2], Math.abs(diff), x + 24 + 50, y + rows * 18 + 8, 1, 0, graphics);
	        }
	      }
	      ++rows;
	    }
	    return y + rows * 18;
	  }

	  /**
	   * Counts rows by the same positive-value rule as drawStatList without drawing, so both
	   * return the same bottom y for the same y.
	   */
	  final int getStatListHeight(Graphics graphics, int y) {
	    int rows = 0;
	    graphics.setColor(16777215);
	    short[] values = computeStats();
	    for (byte i = 0; i < values.length; ++i) {
	      if (values[i] > 0)
	        ++rows;
	    }
	    return y + rows * 18;
	  }

	  public final void drawInSlot(HeroSlot slot, Graphics graphics, int x, int y, int width, int height, int unusedX, int unusedY)
	  {
	    MenuRenderer.drawEntry(slot, graphics, this.description, x, y, width, height);
	  }

	  public final void drawCompareSlot(Hero2 other, HeroSlot slot, Graphics graphics, int x, int y, int width, int height, int unusedX, int unusedY, int unusedZ)
	  {
	    // Passes fixed position 47, 97 and width 150 rather than the given x, y and width.
	    MenuRenderer.drawEntryWithLayout(other, slot, graphics, this.description, 47, 97, 150, height);
	  }

	  public final void drawCompare(Hero2 other, Graphics graphics, int x, int y, int width, int height, int unusedX, int unusedY)
	  {
	    // Passes a fixed y of 146 rather than the given y.
	    MenuRenderer.drawItem(other, graphics, this.description, x, 146, width, height);
	  }
	}
