import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

public class Hero {
   short statB;
   short statC;
   short statD;
   short level;
   short subLevel;
   // Experience an enemy with these stats gives when it is defeated.
   short expValue;
   int maxHp;
   short maxMp;
   short strength;
   short dexterity;
   short defense;
   short speed;
   short power;
   short agility;
   short luck;
   short charm;
   short points;
   short bonusAtk;
   short bonusDef;
   short bonusSpd;
   short bonusHp;
   short bonusAgi;
   short bonusPow;
   short bonusLuck;
   short cooldown;
   short totalBonus;
   int currentHp;
   short currentMp;
   int savedR;
   short savedS;
   short extraB;
   short extraC;
   short extraD;
   short extraE;
   short extraF;
   short extraG;
   short tierB;
   short tierC;
   short tierD;
   short[] costs;
   int experience;
   int maxExp;
   int gold;
   short barLength;
   short barFill;
   boolean compact;
   short capacity;
   short animTimer;
   Hero2[] items;
   short itemAtk;
   short itemDef;
   short itemSpd;
   short itemHp;
   short itemAgi;
   short itemPow;
   short itemLuck;
   short itemCharm;
   short itemWill;
   short itemAgility;
   short itemLuckStat;
   int heroClass;
   byte stance;
   static Requirement[] entries;
   boolean fainted;
   byte faintTimer;

   public Hero() {
   }

   // Markers "<R", "<Y", "<B" and "<G" switch the color, "<Z" restores the base color.
   static int drawColoredText(Graphics graphics, int baseColor, String text, int x, int y, int maxWidth, int lineSpacing) {
      String copy = new String(text);
      int cursorX = x;
      int line = 0;
      graphics.setColor(baseColor);

      for(int i = 0; i < copy.length(); i++) {
         char ch;
         if ((ch = copy.charAt(i)) == '\n') {
            line++;
            cursorX = x;
         } else {
            int width;
            String prefix;
            if (i + 2 <= copy.length()) {
               if ((prefix = copy.substring(i, i + 2)).endsWith("<R")) {
                  graphics.setColor(16711680);
                  i++;
                  continue;
               }

               if (prefix.endsWith("<Y")) {
                  graphics.setColor(16745472);
                  i++;
                  continue;
               }

               if (prefix.endsWith("<B")) {
                  graphics.setColor(255);
                  i++;
                  continue;
               }

               if (prefix.endsWith("<G")) {
                  i++;
                  graphics.setColor(65280);
                  continue;
               }

               if (prefix.endsWith("<Z")) {
                  i++;
                  graphics.setColor(baseColor);
                  continue;
               }
            }

            if (cursorX + (width = GameCore.charWidth(ch)) > x + maxWidth) {
               line++;
               cursorX = x;
            }

            graphics.drawString(String.valueOf(ch), cursorX, y + line * (lineSpacing + 18), 20);
            cursorX += width;
         }
      }

      return y + line * (lineSpacing + 18);
   }

   /**
    * Runs the same wrap and marker logic as drawColoredText without drawing, so both return the
    * same end y for the same text and width at a line spacing of 0.
    */
   static int wrappedHeight(Graphics graphics, int baseColor, String text, int x, int y, int maxWidth) {
      String copy = new String(new StringBuffer(String.valueOf(text)).toString());
      int cursorX = x;
      int line = 0;
      graphics.setColor(baseColor);

      for(int i = 0; i < copy.length(); i++) {
         char ch;
         if ((ch = copy.charAt(i)) == '\n') {
            line++;
            cursorX = x;
         } else {
            int width;
            String prefix;
            if (i + 2 <= copy.length()) {
               if ((prefix = copy.substring(i, i + 2)).endsWith("<R")) {
                  graphics.setColor(16711680);
                  i++;
                  continue;
               }

               if (prefix.endsWith("<Y")) {
                  graphics.setColor(16745472);
                  i++;
                  continue;
               }

               if (prefix.endsWith("<B")) {
                  graphics.setColor(255);
                  i++;
                  continue;
               }

               if (prefix.endsWith("<G")) {
                  graphics.setColor(65280);
                  i++;
                  continue;
               }

               if (prefix.endsWith("<Z")) {
                  i++;
                  graphics.setColor(baseColor);
                  continue;
               }
            }

            if (cursorX + (width = GameCore.charWidth(ch)) > x + maxWidth) {
               line++;
               cursorX = x;
            }

            cursorX += width;
         }
      }

      return y + line * 18;
   }

   /**
    * Sums glyph widths, ignoring newlines and color markers, without any wrapping.
    */
   static int visibleTextWidth(String text) {
      String copy = new String(text);
      int total = 0;

      for(int i = 0; i < copy.length(); i++) {
         char ch;
         if ((ch = copy.charAt(i)) != '\n') {
            String prefix;
            if (i + 2 <= copy.length()) {
               if ((prefix = copy.substring(i, i + 2)).endsWith("<R")) {
                  i++;
                  continue;
               }

               if (prefix.endsWith("<Y")) {
                  i++;
                  continue;
               }

               if (prefix.endsWith("<B")) {
                  i++;
                  continue;
               }

               if (prefix.endsWith("<G")) {
                  i++;
                  continue;
               }

               if (prefix.endsWith("<Z")) {
                  i++;
                  continue;
               }
            }

            total += GameCore.charWidth(ch);
         }
      }

      return total;
   }

   /**
    * The write order must match loadState field for field: shorts, int, short, int, int, then
    * shorts.
    */
   void saveState(DataOutputStream stream) throws IOException {
      stream.writeShort(this.statB);
      stream.writeShort(this.statC);
      stream.writeShort(this.statD);
      stream.writeShort(this.level);
      stream.writeInt(this.currentHp);
      stream.writeShort(this.currentMp);
      stream.writeInt(this.gold);
      stream.writeInt(this.experience);
      stream.writeShort(this.points);
      stream.writeShort(this.extraB);
      stream.writeShort(this.extraC);
      stream.writeShort(this.extraD);
      stream.writeShort(this.extraE);
      stream.writeShort(this.extraF);
      stream.writeShort(this.extraG);
      stream.writeShort(this.subLevel);
      stream.writeShort(this.tierB);
      stream.writeShort(this.tierC);
      stream.writeShort(this.tierD);
   }

   /**
    * The saved hp and mp go into savedR and savedS, not into currentHp and currentMp.
    * restoreSnapshot copies them across once stats have been rebuilt.
    */
   void loadState(DataInputStream stream) throws IOException {
      this.statB = stream.readShort();
      this.statC = stream.readShort();
      this.statD = stream.readShort();
      this.level = stream.readShort();
      this.savedR = stream.readInt();
      this.savedS = stream.readShort();
      this.gold = stream.readInt();
      this.experience = stream.readInt();
      this.points = stream.readShort();
      this.extraB = stream.readShort();
      this.extraC = stream.readShort();
      this.extraD = stream.readShort();
      this.extraE = stream.readShort();
      this.extraF = stream.readShort();
      this.extraG = stream.readShort();
      this.subLevel = stream.readShort();
      this.tierB = stream.readShort();
      this.tierC = stream.readShort();
      this.tierD = stream.readShort();
   }

   Hero(short startLevel, short barWidth) {
      this.subLevel = (short)1;
      this.tierB = (short)0;
      this.tierC = (short)0;
      this.tierD = (short)0;
      this.items = null;
      this.heroClass = -1;
      this.stance = -1;
      this.fainted = false;
      this.faintTimer = 0;
      this.stance = -1;
      this.compact = false;
      this.initialize(startLevel, barWidth, this.compact);
   }

   /**
    * An actor tileFrames whose second entry is not -1 forces a 220-wide bar and turns on compact,
    * and compact then selects recalculate mode 2.
    */
   Hero(short startLevel, short barWidth, Actor actor) {
      this.subLevel = (short)1;
      this.tierB = (short)0;
      this.tierC = (short)0;
      this.tierD = (short)0;
      this.items = null;
      this.heroClass = -1;
      this.stance = -1;
      this.fainted = false;
      this.faintTimer = (byte)0;
      this.stance = -1;
      this.compact = false;
      if (actor.tileFrames != null && actor.tileFrames.length >= 2 && actor.tileFrames[1] != -1) {
         barWidth = 220;
         this.compact = true;
      }

      this.heroClass = actor.typeId;
      this.initialize(startLevel, barWidth, this.compact);
   }

   /**
    * Clamps the level to 1..200. The random value at 436 is discarded, and subLevel is forced to 0
    * before the bonuses are derived, so the branch above has no lasting effect.
    */
   void initialize(short newLevel, short barWidth, boolean boosted) {
      if (newLevel > 200) {
         newLevel = 200;
      } else if (newLevel < 1) {
         newLevel = 1;
      }

      this.level = newLevel;
      this.capacity = (short)(this.level * 5 + 20);
      this.maxHp = this.currentHp;
      this.barLength = barWidth;
      int range;
      this.expValue = (short) RandomUtil.range(range = newLevel << 1, range + 5);
      if (this.compact) {
         this.subLevel = this.level;
      } else {
         this.subLevel = (short)RandomUtil.range(0, this.level >> 1);
      }

      this.subLevel = (short)0;
      this.updateDerivedStats();
      // The points budget of level * 3 is split at random. For example, with 30 points: statC is
      // drawn from 0..7 (say 5), leaving 25 for statD; statB is then drawn from 0..25 (say 10),
      // leaving statD at 15.
      this.points = (short)(this.level * 3);
      this.statC = (short)RandomUtil.range(0, this.points >> 2);
      this.statD = (short)(this.points - this.statC);
      this.statB = (short)RandomUtil.range(0, this.statD);
      this.statD -= this.statB;
      if (this.compact) {
         this.recalculate((byte)2);
      } else {
         this.recalculate((byte)1);
      }

      this.agility = (short)(this.agility >> 1);
      int hpBonus = 0;
      if (this.heroClass == 3) {
         hpBonus = GameCore.getPropertyFirst(32) + 100 * GameCore.bonusUnit;
      }

      // For classes 0, 1, 2 and 4 the boosted bonus replaces the class-3 bonus instead of adding
      // to it.
      if (boosted) {
         switch(this.heroClass) {
         case 0:
         case 1:
         case 2:
         case 4:
            hpBonus = GameCore.getPropertyFirst(32) / 5;
            break;
         default:
            break;
         }
      }

      // maxHp is set equal to currentHp after the bonus, so the hero starts at full health.
      this.currentHp += hpBonus;
      this.maxHp = this.currentHp;
   }

   Hero(short startLevel, byte unused) {
      this.subLevel = (short)1;
      this.tierB = (short)0;
      this.tierC = (short)0;
      this.tierD = (short)0;
      this.items = null;
      this.heroClass = -1;
      this.stance = -1;
      this.fainted = false;
      this.faintTimer = 0;
      this.level = startLevel;
      this.stance = -1;
      this.updateDerivedStats();
      this.recalculate((byte)0);
      this.points = (short)((this.level - 1) * 3);
      this.items = new Hero2[5];
   }

   void setCosts(short[] values) {
      this.costs = new short[values.length];
      System.arraycopy(values, 0, this.costs, 0, this.costs.length);
   }

   /**
    * Mode 0 uses a base of 200 HP, while modes 1 and 2 take the base from
    * GameCore.getPropertyAt. The derived values are cast to short and wrap if they exceed 32767.
    */
   void recalculate(byte mode) {
      int totalB = this.statB + this.extraB + this.itemSpd + this.level;
      int totalD = this.statD + this.extraD + this.itemAgi + this.level;
      int totalC = this.statC + this.extraC + this.itemHp + this.level;
      short baseHp = (short)(200 + (totalB * 10 + (this.level << 1)));
      if (mode == 1) {
         baseHp = (short)(GameCore.getPropertyAt(13, 0) + (totalB * 10 + (this.level << 1)));
      } else if (mode == 2) {
         baseHp = (short)(GameCore.getPropertyAt(13, 1) + (totalB * 10 + (this.level << 1)));
      }

      short baseMp = (short)(200 + (totalC * 5 + (totalD >> 1) + (this.level << 1) + (totalB >> 1)));
      short baseStrength = (short)((totalB >> 1) + (totalD >> 1));
      short baseDexterity = (short)((totalB << 1) + (totalD >> 1));
      short baseAgility = (short)(totalC * 5 + (totalD >> 1));
      short baseLuck = (short)(totalD * 3);
      short baseCharm = (short)(this.level + (totalC << 1));
      this.defense = (short)((totalB >> 1) + (totalD >> 1) + totalB);
      this.speed = (short)((totalB >> 1) + (totalD >> 1) + (totalB + totalD));
      this.power = (short)(totalD + (totalB << 1) + this.bonusPow + this.extraG + this.itemCharm);
      this.currentHp = baseHp + this.bonusAtk + this.itemAtk;
      this.currentMp = (short)(baseMp + this.bonusDef + this.itemDef);
      this.strength = (short)(baseStrength + this.bonusSpd + this.extraF + this.itemLuck);
      this.dexterity = (short)(baseDexterity + this.bonusHp + this.extraE + this.itemPow);
      this.agility = (short)(baseAgility + this.bonusAgi + this.itemAgility);
      this.luck = (short)(baseLuck + this.bonusLuck + this.itemLuckStat);
      this.charm = (short)(baseCharm + this.itemWill);
      // Stance 1 or 2 doubles maxHp while currentHp stays the same, so the bar shows half full.
      if (this.stance != 1 && this.stance != 2) {
         this.maxHp = this.currentHp;
      } else {
         this.maxHp = this.currentHp << 1;
      }

      this.maxMp = this.currentMp;
      // The experience cap grows by 300 per level, for example 100 at level 1 and 2800 at level
      // 10.
      this.maxExp = this.level * 300 - 200;
   }

   void updateDerivedStats() {
      this.bonusAtk = (short)(this.subLevel * 30);
      this.bonusDef = (short)(this.subLevel * 10);
      this.bonusSpd = (short)(this.subLevel << 1);
      this.bonusHp = (short)(this.subLevel * 10);
      this.bonusAgi = (short)(this.subLevel * 15);
      this.bonusPow = (short)(this.subLevel * 5);
      this.bonusLuck = (short)(this.subLevel << 1);
      this.cooldown = (short)(1005 - this.subLevel * 5);
      if (this.cooldown < 10) {
         this.cooldown = 10;
      }

      this.totalBonus = (short)(this.bonusAtk * 10 + this.bonusDef * 3 + this.bonusSpd * 10);
   }

   void restoreSnapshot() {
      this.currentHp = this.savedR;
      this.currentMp = this.savedS;
   }

   /**
    * subLevel is capped at 99. Rebuilding the stats would refill hp and mp, so their current
    * values are saved and restored around recalculate.
    */
   void levelUp() {
      if (++this.subLevel > 99) {
         this.subLevel = (short)99;
      }

      this.updateDerivedStats();
      int hp = this.currentHp;
      short mp = this.currentMp;
      this.recalculate((byte)0);
      this.currentHp = hp;
      this.currentMp = mp;
   }

   /**
    * Points are granted only while the level is below the cap of 99. This rebuild does not keep
    * currentHp, so a level-up refills health.
    */
   void addLevel() {
      if (++this.level > 99) {
         this.level = (short)99;
      } else {
         this.points = (short)(this.points + 3);
      }

      this.recalculate((byte)0);
      this.barFill = 0;
   }

   boolean boostStatB() {
      if (this.points <= 0) {
         return false;
      } else {
         this.points = (short)(this.points - 1);
         ++this.statB;
         int hp = this.currentHp;
         short mp = this.currentMp;
         this.recalculate((byte)0);
         this.currentHp = hp;
         this.currentMp = mp;
         return true;
      }
   }

   boolean boostStatC() {
      if (this.points <= 0) {
         return false;
      } else {
         this.points = (short)(this.points - 1);
         ++this.statC;
         int hp = this.currentHp;
         short mp = this.currentMp;
         this.recalculate((byte)0);
         this.currentHp = hp;
         this.currentMp = mp;
         return true;
      }
   }

   boolean boostStatD() {
      if (this.points <= 0) {
         return false;
      } else {
         this.points = (short)(this.points - 1);
         ++this.statD;
         int hp = this.currentHp;
         short mp = this.currentMp;
         this.recalculate((byte)0);
         this.currentHp = hp;
         this.currentMp = mp;
         return true;
      }
   }

   /**
    * Overflow carries into the next level: with maxExp 100, experience 90 and amount 30,
    * experience becomes 20 and the level rises by one; a larger overflow carries on into further
    * levels.
    */
   boolean addExperience(int amount) {
      if (this.level >= 99) {
         this.experience = this.maxExp;
         return false;
      } else if (this.experience + amount > this.maxExp) {
         this.experience = this.experience + amount - this.maxExp;
         this.addLevel();
         this.addExperience(0);
         return true;
      } else {
         this.experience += amount;
         return false;
      }
   }

   /**
    * Only positive item stats are added, and the additions are permanent. Nothing here ever
    * subtracts them.
    */
   void applyItem(Hero2 item) {
      if (item.getStat2() > 0) {
         this.extraB = (short)(this.extraB + item.getStat2());
      }

      if (item.getStat3() > 0) {
         this.extraC = (short)(this.extraC + item.getStat3());
      }

      if (item.getStat4() > 0) {
         this.extraD = (short)(this.extraD + item.getStat4());
      }

      if (item.getStat5() > 0) {
         this.extraE = (short)(this.extraE + item.getStat5());
      }

      if (item.getStat6() > 0) {
         this.extraF = (short)(this.extraF + item.getStat6());
      }

      if (item.getStat7() > 0) {
         this.extraG = (short)(this.extraG + item.getStat7());
      }

      int hp = this.currentHp;
      short mp = this.currentMp;
      this.recalculate((byte)0);
      this.currentHp = hp;
      this.currentMp = mp;
   }

   void resetPoints() {
      this.points = (short)((this.level - 1) * 3);
      this.statB = (short)0;
      this.statC = (short)0;
      this.statD = (short)0;
      this.recalculate((byte)0);
   }

   /**
    * slot must be within 0..4. A constructor other than Hero(short, byte) leaves items null, and
    * this call would then throw.
    */
   void equipItem(byte slot, Hero2 item) {
      if (this.items[slot] != null) {
         this.items[slot] = null;
      }

      this.items[slot] = item;
      this.recomputeItemBonuses();
      int hp = this.currentHp;
      short mp = this.currentMp;
      this.recalculate((byte)0);
      this.currentHp = hp;
      this.currentMp = mp;
   }

   void unequipItem(byte slot) {
      if (this.items[slot] != null) {
         this.items[slot] = null;
      }

      this.recomputeItemBonuses();
      int hp = this.currentHp;
      short mp = this.currentMp;
      this.recalculate((byte)0);
      this.currentHp = hp;
      this.currentMp = mp;
   }

   /**
    * The agility and luck boosts go into itemAgility and itemLuckStat, which the callers' next
    * recalculate adds to agility and luck.
    */
   void recomputeItemBonuses() {
      this.itemAtk = 0;
      this.itemDef = 0;
      this.itemSpd = 0;
      this.itemHp = 0;
      this.itemAgi = 0;
      this.itemPow = 0;
      this.itemLuck = 0;
      this.itemCharm = 0;
      this.itemWill = 0;
      this.itemAgility = 0;
      this.itemLuckStat = 0;

      for(byte slot = 0; slot < this.items.length; slot++) {
         if (this.items[slot] != null) {
            short atkBoost = 0;
            short defBoost = 0;
            short powBoost = 0;
            short luckBoost = 0;
            short agilityBoost = 0;
            short charmBoost = 0;
            short luckStatBoost = 0;
            short willBoost = 0;
            if (this.items[slot].enhancements != null) {
               if (this.items[slot].enhancements[0] > 0) {
                  atkBoost = this.items[slot].enhancements[0];
               }

               if (this.items[slot].enhancements[1] > 0) {
                  defBoost = this.items[slot].enhancements[1];
               }

               if (this.items[slot].enhancements[2] > 0) {
                  powBoost = this.items[slot].enhancements[2];
               }

               if (this.items[slot].enhancements[3] > 0) {
                  luckBoost = this.items[slot].enhancements[3];
               }

               if (this.items[slot].enhancements[4] > 0) {
                  agilityBoost = this.items[slot].enhancements[4];
               }

               if (this.items[slot].enhancements[5] > 0) {
                  charmBoost = this.items[slot].enhancements[5];
               }

               if (this.items[slot].enhancements[6] > 0) {
                  luckStatBoost = this.items[slot].enhancements[6];
               }

               if (this.items[slot].enhancements[7] > 0) {
                  willBoost = this.items[slot].enhancements[7];
               }
            }

            if (this.items[slot].getStat0() > 0) {
               this.itemAtk = (short)(this.itemAtk + this.items[slot].getStat0() + atkBoost);
            }

            if (this.items[slot].getStat1() > 0) {
               this.itemDef = (short)(this.itemDef + this.items[slot].getStat1() + defBoost);
            }

            if (this.items[slot].getStat2() > 0) {
               this.itemSpd = (short)(this.itemSpd + this.items[slot].getStat2());
            }

            if (this.items[slot].getStat3() > 0) {
               this.itemHp = (short)(this.itemHp + this.items[slot].getStat3());
            }

            if (this.items[slot].getStat4() > 0) {
               this.itemAgi = (short)(this.itemAgi + this.items[slot].getStat4());
            }

            if (this.items[slot].getStat5() > 0) {
               this.itemPow = (short)(this.itemPow + this.items[slot].getStat5() + powBoost);
            }

            if (this.items[slot].getStat6() > 0) {
               this.itemLuck = (short)(this.itemLuck + this.items[slot].getStat6() + luckBoost);
            }

            if (this.items[slot].getStat7() > 0) {
               this.itemCharm = (short)(this.itemCharm + this.items[slot].getStat7() + charmBoost);
            }

            if (this.items[slot].getStat8() > 0) {
               this.itemWill = (short)(this.itemWill + this.items[slot].getStat8() + willBoost);
            }

            if (agilityBoost > 0) {
               this.itemAgility = (short)(this.itemAgility + agilityBoost);
            }

            if (luckStatBoost > 0) {
               this.itemLuckStat = (short)(this.itemLuckStat + luckStatBoost);
            }
         }
      }

   }

   boolean drawItemSlot(Graphics graphics, int x, int y, int slot) {
      if (this.items[slot] != null) {
         this.items[slot].drawIcon(graphics, x, y);
         return true;
      } else {
         return false;
      }
   }

   /**
    * Price lookups use the current tier as the index, so prices needs at least five entries. Once
    * the tier reaches the cap of 4, buying again charges nothing and returns false.
    */
   boolean tryUpgradeTierB(short[] prices) {
      if (this.tierB < 4 && this.gold >= prices[this.tierB]) {
         this.gold -= prices[this.tierB];
         ++this.tierB;
         if (this.tierB > 4) {
            this.tierB = (short)4;
         }

         return true;
      } else {
         return false;
      }
   }

   boolean tryUpgradeTierC(short[] prices) {
      if (this.tierC < 4 && this.gold >= prices[this.tierC]) {
         this.gold -= prices[this.tierC];
         ++this.tierC;
         if (this.tierC > 4) {
            this.tierC = (short)4;
         }

         return true;
      } else {
         return false;
      }
   }

   boolean tryUpgradeTierD(short[] prices) {
      if (this.tierD < 4 && this.gold >= prices[this.tierD]) {
         this.gold -= prices[this.tierD];
         ++this.tierD;
         if (this.tierD > 4) {
            this.tierD = (short)4;
         }

         return true;
      } else {
         return false;
      }
   }

   short getTierB() {
      return this.tierB;
   }

   short getTierC() {
      return this.tierC;
   }

   short getTierD() {
      return this.tierD;
   }

   void drawStatus(Graphics graphics, int x, int y) {
      // While fainted, the bar shows on two frames of every four, so it blinks.
      if (!this.fainted || this.faintTimer % 4 >= 2) {
         int left = x - (this.barLength >> 1);
         // The scale of 1000000 keeps integer precision. It can overflow an int when barLength
         // times 1000000 divided by maxHp, multiplied by currentHp, exceeds about 2.1e9.
         int fill = this.barLength * 1000000 / this.maxHp * this.currentHp;
         if (Entry.indexOfType(this.heroClass) == -1) {
            GameCore.drawBar(graphics, left, 30, this.barLength, (byte)0);
            GameCore.drawBar(graphics, left, 30, fill / 1000000, (byte)1);
         }
      }
   }

   void drawRating(Graphics graphics, int x, int y) {
      GameCore.drawBar(graphics, 240 / 2 - (this.barLength >> 1), 20, this.barLength * 1000000 / this.maxHp * this.currentHp / 1000000, (byte)3);
   }

   void drawHealthBar(Graphics graphics, int x, int y) {
      graphics.setColor(16711680);
      this.drawBars(graphics, x, y - 5);
   }

   void drawStatBars(Graphics graphics, int x, int y) {
      this.drawBars(graphics, x, y);
   }

   void drawBars(Graphics graphics, int x, int y) {
      graphics.setClip(x + 1, y + 1, GameCore.hpWidth * 1000000 / this.maxHp * this.currentHp / 1000000 + 1, GameCore.hpHeight);
      GameCore.drawRegion(GameCore.hpImage, 0, 0, GameCore.hpWidth, GameCore.hpHeight, 0, x + 1, y + 1, 20);
      graphics.setClip(x + 1, y + 10 - 2, GameCore.mpWidth * 1000000 / this.maxMp * this.currentMp / 1000000 + 1, GameCore.mpHeight);
      GameCore.drawRegion(GameCore.mpImage, 0, 0, GameCore.mpWidth, GameCore.mpHeight, 0, x + 1, y + 10 - 2, 20);
      GameCore.resetClip();
      GameCore.drawRegion(GameCore.hpMpLabelImage, 0, 0, GameCore.hpMpLabelWidth, GameCore.hpMpLabelHeight, 0, x + 7, y - 3, 20);
      GameCore.drawRegion(GameCore.hpMpLabelImage, 0, GameCore.hpMpLabelHeight, GameCore.hpMpLabelWidth, GameCore.hpMpLabelHeight, 0, x + 7, y + 10 - 1 - 3, 20);
   }

   void drawExperienceBar(Graphics graphics, int x, int y) {
      if (this.level >= 99) {
         this.experience = this.maxExp;
      }

      // The bar grows 4 pixels per frame toward the target, and snaps down to it when the target
      // shrinks, for example after a level-up.
      int target = GameCore.barWidth * 1000000 / this.maxExp * this.experience;
      if (this.barFill < target / 1000000) {
         this.barFill = (short)(this.barFill + 4);
      } else {
         this.barFill = (short)(target / 1000000);
      }

      graphics.setClip(60, 246, this.barFill - 2, GameCore.hudBarHeight);
      graphics.setColor(65280);
      graphics.fillRoundRect(60, 246, GameCore.barWidth, GameCore.hudBarHeight, 4, 4);
      graphics.setClip(60 + this.barFill - 2, 246, 2, GameCore.hudBarHeight);
      GameCore.resetClip();
   }

   // Draws the hero's portrait in the play HUD: the first frame of its party slot's sprite.
   void paintFace(Graphics graphics, int x, int y) {
      int index = 0;
      while (GameCore.players[index] != this) {
         index++;
      }
      GameCore.sprites[GameCore.heroClasses[index]].drawFrame(0, 0, x, y, false, false);
   }

   // The companions' portraits use the same frame as the hero's.
   void paintSmallFace(Graphics graphics, int x, int y) {
      this.paintFace(graphics, x, y);
   }

   void syncBarFill() {
      this.barFill = (short)(GameCore.barWidth * 1000000 / this.maxExp * this.experience / 1000000);
   }

   public short getLevel() {
      return this.level;
   }

   public short getPhysicalPower() {
      return (short)(this.statB + this.extraB + this.itemSpd + this.level);
   }

   public short getDefense() {
      return (short)(this.statD + this.extraD + this.itemAgi + this.level);
   }

   public short getSpeed() {
      return (short)(this.statC + this.extraC + this.itemHp + this.level);
   }

   public void resetAnimation() {
      this.animTimer = 24;
      this.fainted = false;
      this.faintTimer = 0;
   }

   public short getAnimTimer() {
      return this.animTimer;
   }

   /**
    * When the timer runs out with hp above zero, it stops at 0. At zero hp the hero faints and a
    * 12-frame faint countdown starts.
    */
   public void tickAnimation() {
      if (!this.fainted) {
         --this.animTimer;
         if (this.animTimer < 1)
            if (this.currentHp > 0) {
               this.animTimer = 0;
            } else {
               this.animTimer = 1;
               this.fainted = true;
               this.faintTimer = 12;
            }

      } else if (--this.faintTimer < 0) {
         this.animTimer = 0;
         this.faintTimer = 0;
      }
   }

   /**
    * Negative amounts are ignored, and healing is clamped to maxHp.
    */
   public void gainHp(short amount) {
      if (amount < 0) {
         return;
      } else {
         if (this.currentHp + amount > this.maxHp) {
            this.currentHp = this.maxHp;
         } else {
            this.currentHp += amount;
         }

      }
   }

   public void gainMp(short amount) {
      if (amount < 0) {
         return;
      } else {
         if (this.currentMp + amount > this.maxMp) {
            this.currentMp = this.maxMp;
         } else {
            this.currentMp += amount;
         }

      }
   }

   public void addGold(int amount) {
      this.gold += amount;
   }

   public int getGold() {
      return this.gold;
   }

   /**
    * The resource starts with an unsigned count, followed by that many records, each an unused id
    * and six shorts. On failure, entries may be left partly filled.
    */
   static void loadEntries(String path) {
      try {
         DataInputStream stream = new DataInputStream(path.getClass().getResourceAsStream(path));
         entries = new Requirement[stream.readUnsignedShort()];

         for(int i = 0; i < entries.length; ++i) {
            // Each entry is preceded by an id that is not used.
            stream.readUnsignedShort();
            entries[i] = new Requirement(stream);
         }

         stream.close();
      } catch (Exception e) {
         e.printStackTrace();
      }

   }
}
