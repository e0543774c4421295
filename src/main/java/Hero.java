/*
 * Holds one combatant's stats, for the player's hero or for an enemy, and derives its combat
 * values from them. Spent or rolled points (statB, statC, statD), extras from applyItem, equipped
 * item totals and weapon-level bonuses all feed recalculate, which rebuilds hp, mp, attack, armor
 * and the chances. Most mutators save currentHp and currentMp, call recalculate and put them back,
 * so only the maxima change. The enemy constructors roll random stats through initialize, while
 * the byte-flag constructor sets up a hero with five item slots. It also draws the hp, mp,
 * experience and enemy bars and the portrait, runs the bar and dying timers, and renders text with
 * inline color markers.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

public class Hero {
   /**
    * Points spent by the player or rolled in initialize; recalculate adds the extra, item and
    * level values on top of these.
    */
   short statB;
   short statC;
   short statD;
   short level;
   short weaponLevel;
   // Experience an enemy with these stats gives when it is defeated.
   short expValue;
   /**
    * Equals currentHp after recalculate, or twice that in stances 1 and 2; gainHp caps at it.
    */
   int maxHp;
   short maxMp;
   short attack;
   short rangedAttack;
   short critBonusMin;
   short critBonusMax;
   short critChance;
   short armor;
   short rangedCritChance;
   short dodgeChance;
   /**
    * Unspent stat points: each successful boostStat call spends one, and addLevel adds three while
    * below the level cap.
    */
   short points;
   short bonusHp;
   short bonusMp;
   short bonusAttack;
   short bonusRangedAttack;
   short bonusArmor;
   short bonusCritChance;
   short bonusRangedCritChance;
   short cooldown;
   short upgradeCost;
   /**
    * recalculate sets this to the full value, so callers that must not refill hp save it and write
    * it back afterwards.
    */
   int currentHp;
   short currentMp;
   int savedHp;
   short savedMp;
   /**
    * The extra fields are summed by applyItem and written by saveState, unlike the item fields,
    * which are rebuilt from equipped slots.
    */
   short extraB;
   short extraC;
   short extraD;
   short extraRangedAttack;
   short extraAttack;
   short extraCritChance;
   short skillLevelA;
   short skillLevelB;
   short skillLevelC;
   short[] costs;
   int experience;
   /**
    * Experience for the next level, level * 300 - 200: 100 at level 1 and 400 at level 2.
    */
   int maxExp;
   int gold;
   /**
    * Width in pixels of the enemy or boss hp bar; 220 for a boss.
    */
   short barLength;
   /**
    * Drawn width of the experience bar, moved toward its target by drawExperienceBar.
    */
   short barFill;
   boolean boss;
   /**
    * level * 5 + 20, set only by initialize; level 10 gives 70.
    */
   short capacity;
   /**
    * Ticks left to show the enemy bar: showBar sets 24 and tickBar counts down.
    */
   short barTimer;
   /**
    * Equipped items by slot; null unless built by the byte-flag constructor, which makes five
    * slots.
    */
   Hero2[] items;
   /**
    * The item fields are totals over equipped items, cleared and summed again by each
    * recomputeItemBonuses call.
    */
   short itemHp;
   short itemMp;
   short itemStatB;
   short itemStatC;
   short itemStatD;
   short itemRangedAttack;
   short itemAttack;
   short itemCritChance;
   short itemDodgeChance;
   short itemArmor;
   short itemRangedCritChance;
   /**
    * -1 from the constructors until set from an actor's typeId; it picks the hp bonus in
    * initialize and is passed to Entry.indexOfType by drawEnemyBar.
    */
   int heroClass;
   /**
    * In stances 1 and 2, recalculate sets maxHp to twice currentHp.
    */
   byte stance;
   static Requirement[] upgradeRequirements;
   /**
    * Set by tickBar when the bar timer runs out at zero hp, cleared by showBar.
    */
   boolean dying;
   byte dyingTimer;

   /**
    * Leaves every field at its Java default, so items is null and heroClass is 0 rather than -1.
    */
   public Hero() {
   }

   // Markers "<R", "<Y", "<B" and "<G" switch the color, "<Z" restores the base color.
   static int drawColoredText(Graphics graphics, int baseColor, String text, int x, int y, int maxWidth, int lineSpacing) {
      String copy = new String(text);
      int cursorX = x;
      int line = 0;
      graphics.setColor(baseColor);

      // A '\n', or a character that would pass x + maxWidth, starts a new line at x, and lines
      // step down by 18 plus lineSpacing pixels.
      for(int i = 0; i < copy.length(); i++) {
         char ch = copy.charAt(i);
         if (ch == '\n') {
            line++;
            cursorX = x;
         } else {
            // The two-character window ends with a marker only when it equals it; i++ plus the
            // loop increment skips both characters, so markers are never drawn, and a '<' followed
            // by any other letter is drawn as text.
            if (i + 2 <= copy.length()) {
               String prefix = copy.substring(i, i + 2);
               if (prefix.endsWith("<R")) {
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

            // Wrapping is per character, not per word, so a word can be split across two lines.
            int width = GameCore.charWidth(ch);
            if (cursorX + width > x + maxWidth) {
               line++;
               cursorX = x;
            }

            // Each character is drawn on its own with anchor 20, Graphics.TOP | LEFT, so (cursorX,
            // line y) is its top-left corner.
            graphics.drawString(String.valueOf(ch), cursorX, y + line * (lineSpacing + 18), 20);
            cursorX += width;
         }
      }

      // Returns the top y of the last line, not the y below it: text that wraps once with
      // lineSpacing 2 returns y + 20.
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
      // Sets the graphics color as a side effect; after the loop it is whatever the last marker
      // chose.
      graphics.setColor(baseColor);

      for(int i = 0; i < copy.length(); i++) {
         char ch = copy.charAt(i);
         if (ch == '\n') {
            line++;
            cursorX = x;
         } else {
            if (i + 2 <= copy.length()) {
               String prefix = copy.substring(i, i + 2);
               if (prefix.endsWith("<R")) {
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

            int width = GameCore.charWidth(ch);
            if (cursorX + width > x + maxWidth) {
               line++;
               cursorX = x;
            }

            cursorX += width;
         }
      }

      // Fixed 18-pixel line step: text with one '\n' and no wrap returns y + 18.
      return y + line * 18;
   }

   static int visibleTextWidth(String text) {
      String copy = new String(text);
      int total = 0;

      // Adds character widths while skipping markers and newlines; there is no wrapping, so
      // multi-line text yields the widths of all lines summed.
      for(int i = 0; i < copy.length(); i++) {
         char ch = copy.charAt(i);
         if (ch != '\n') {
            if (i + 2 <= copy.length()) {
               String prefix = copy.substring(i, i + 2);
               if (prefix.endsWith("<R")) {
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
    * Writes the persistent fields in the exact order loadState reads them; derived values such as
    * maxHp, attack and the item totals are not written.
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
      stream.writeShort(this.extraRangedAttack);
      stream.writeShort(this.extraAttack);
      stream.writeShort(this.extraCritChance);
      stream.writeShort(this.weaponLevel);
      stream.writeShort(this.skillLevelA);
      stream.writeShort(this.skillLevelB);
      stream.writeShort(this.skillLevelC);
   }

   /**
    * The saved hp and mp go into savedHp and savedMp, not into currentHp and currentMp.
    * restoreSnapshot copies them across once stats have been rebuilt.
    */
   void loadState(DataInputStream stream) throws IOException {
      this.statB = stream.readShort();
      this.statC = stream.readShort();
      this.statD = stream.readShort();
      this.level = stream.readShort();
      this.savedHp = stream.readInt();
      this.savedMp = stream.readShort();
      this.gold = stream.readInt();
      this.experience = stream.readInt();
      this.points = stream.readShort();
      this.extraB = stream.readShort();
      this.extraC = stream.readShort();
      this.extraD = stream.readShort();
      this.extraRangedAttack = stream.readShort();
      this.extraAttack = stream.readShort();
      this.extraCritChance = stream.readShort();
      this.weaponLevel = stream.readShort();
      this.skillLevelA = stream.readShort();
      this.skillLevelB = stream.readShort();
      this.skillLevelC = stream.readShort();
   }

   /**
    * Builds a non-boss enemy with no actor, so heroClass stays -1 and no class hp bonus applies.
    */
   Hero(short startLevel, short barWidth) {
      this.weaponLevel = (short)1;
      this.skillLevelA = (short)0;
      this.skillLevelB = (short)0;
      this.skillLevelC = (short)0;
      this.items = null;
      this.heroClass = -1;
      this.stance = -1;
      this.dying = false;
      this.dyingTimer = 0;
      this.stance = -1;
      this.boss = false;
      // initialize reads this.boss for the weapon roll and recalculate mode, but its isBoss
      // argument for the hp bonus; here both are false.
      this.initialize(startLevel, barWidth, this.boss);
   }

   /**
    * An actor stageParams whose second entry is not -1 forces a 220-wide bar and turns on boss,
    * and boss then selects recalculate mode 2.
    */
   Hero(short startLevel, short barWidth, Actor actor) {
      this.weaponLevel = (short)1;
      this.skillLevelA = (short)0;
      this.skillLevelB = (short)0;
      this.skillLevelC = (short)0;
      this.items = null;
      this.heroClass = -1;
      this.stance = -1;
      this.dying = false;
      this.dyingTimer = (byte)0;
      this.stance = -1;
      this.boss = false;
      if (actor.stageParams != null && actor.stageParams.length >= 2 && actor.stageParams[1] != -1) {
         barWidth = 220;
         this.boss = true;
      }

      // heroClass must be set before initialize, which uses it to choose the hp bonus.
      this.heroClass = actor.typeId;
      this.initialize(startLevel, barWidth, this.boss);
   }

   /**
    * Clamps the level to 1..200. weaponLevel is forced to 0 before the bonuses are derived, so the
    * branch that sets it first has no lasting effect.
    */
   void initialize(short newLevel, short barWidth, boolean isBoss) {
      if (newLevel > 200) {
         newLevel = 200;
      } else if (newLevel < 1) {
         newLevel = 1;
      }

      this.level = newLevel;
      this.capacity = (short)(this.level * 5 + 20);
      // currentHp still holds its value from before the rebuild here; maxHp is set again at the
      // end.
      this.maxHp = this.currentHp;
      this.barLength = barWidth;
      // expValue is rolled between 2 * level and 2 * level + 5 as bounds for RandomUtil.range, so
      // level 10 passes 20 and 25.
      int range = newLevel << 1;
      this.expValue = (short) RandomUtil.range(range, range + 5);
      if (this.boss) {
         this.weaponLevel = this.level;
      } else {
         this.weaponLevel = (short)RandomUtil.range(0, this.level >> 1);
      }

      this.weaponLevel = (short)0;
      this.updateDerivedStats();
      // Random split of level * 3 points: statC gets up to a quarter, statB a random share of the
      // rest and statD what remains. At level 8 the 24 points with statC 4 and statB 7 leave statD
      // 13.
      this.points = (short)(this.level * 3);
      this.statC = (short)RandomUtil.range(0, this.points >> 2);
      this.statD = (short)(this.points - this.statC);
      this.statB = (short)RandomUtil.range(0, this.statD);
      this.statD -= this.statB;
      if (this.boss) {
         this.recalculate((byte)2);
      } else {
         this.recalculate((byte)1);
      }

      // Halved after recalculate, so this combatant keeps half the armor that the same stats would
      // give.
      this.armor = (short)(this.armor >> 1);
      int hpBonus = 0;
      if (this.heroClass == 3) {
         hpBonus = GameCore.getPropertyFirst(32) + 100 * GameCore.bonusUnit;
      }

      // For classes 0, 1, 2 and 4 the boss bonus replaces the class-3 bonus instead of adding
      // to it.
      if (isBoss) {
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

      // The bonus is added after recalculate and becomes part of maxHp; a later recalculate
      // rebuilds hp without it.
      this.currentHp += hpBonus;
      this.maxHp = this.currentHp;
   }

   /**
    * Builds the player hero: the level is taken without clamping, weapon level is 1, stats are
    * rebuilt in mode 0 with a 200 hp base, points are three per level above 1, and five empty item
    * slots are made.
    */
   Hero(short startLevel, byte unused) {
      this.weaponLevel = (short)1;
      this.skillLevelA = (short)0;
      this.skillLevelB = (short)0;
      this.skillLevelC = (short)0;
      this.items = null;
      this.heroClass = -1;
      this.stance = -1;
      this.dying = false;
      this.dyingTimer = 0;
      this.level = startLevel;
      this.stance = -1;
      this.updateDerivedStats();
      this.recalculate((byte)0);
      this.points = (short)((this.level - 1) * 3);
      this.items = new Hero2[5];
   }

   void setCosts(short[] values) {
      // Copies the values, so later writes to the caller's array do not change costs.
      this.costs = new short[values.length];
      System.arraycopy(values, 0, this.costs, 0, this.costs.length);
   }

   /**
    * Mode 0 uses a base of 200 HP, while modes 1 and 2 take the base from
    * GameCore.getPropertyAt. The derived values are cast to short and wrap if they exceed 32767.
    */
   void recalculate(byte mode) {
      // Each total is the spent or rolled points plus extras, item stats and the level itself, the
      // same sums getTotalB, getTotalC and getTotalD return.
      int totalB = this.statB + this.extraB + this.itemStatB + this.level;
      int totalD = this.statD + this.extraD + this.itemStatD + this.level;
      int totalC = this.statC + this.extraC + this.itemStatC + this.level;
      // In mode 0 at level 1 with statB 0 and no extras, totalB is 1 and the base is 200 + 10 + 2
      // = 212 before bonuses.
      short baseHp = (short)(200 + (totalB * 10 + (this.level << 1)));
      if (mode == 1) {
         baseHp = (short)(GameCore.getPropertyAt(13, 0) + (totalB * 10 + (this.level << 1)));
      } else if (mode == 2) {
         baseHp = (short)(GameCore.getPropertyAt(13, 1) + (totalB * 10 + (this.level << 1)));
      }

      // With level 1 and each total 1, the mp base is 200 + 5 + 0 + 2 + 0 = 207.
      short baseMp = (short)(200 + (totalC * 5 + (totalD >> 1) + (this.level << 1) + (totalB >> 1)));
      short baseAttack = (short)((totalB >> 1) + (totalD >> 1));
      short baseRangedAttack = (short)((totalB << 1) + (totalD >> 1));
      short baseArmor = (short)(totalC * 5 + (totalD >> 1));
      short baseRangedCritChance = (short)(totalD * 3);
      short baseDodgeChance = (short)(this.level + (totalC << 1));
      this.critBonusMin = (short)((totalB >> 1) + (totalD >> 1) + totalB);
      this.critBonusMax = (short)((totalB >> 1) + (totalD >> 1) + (totalB + totalD));
      this.critChance = (short)(totalD + (totalB << 1) + this.bonusCritChance + this.extraCritChance + this.itemCritChance);
      // Sets currentHp and currentMp to full; callers that only change gear or points save and
      // restore them around this call.
      this.currentHp = baseHp + this.bonusHp + this.itemHp;
      this.currentMp = (short)(baseMp + this.bonusMp + this.itemMp);
      this.attack = (short)(baseAttack + this.bonusAttack + this.extraAttack + this.itemAttack);
      this.rangedAttack = (short)(baseRangedAttack + this.bonusRangedAttack + this.extraRangedAttack + this.itemRangedAttack);
      this.armor = (short)(baseArmor + this.bonusArmor + this.itemArmor);
      this.rangedCritChance = (short)(baseRangedCritChance + this.bonusRangedCritChance + this.itemRangedCritChance);
      this.dodgeChance = (short)(baseDodgeChance + this.itemDodgeChance);
      if (this.stance != 1 && this.stance != 2) {
         this.maxHp = this.currentHp;
      } else {
         this.maxHp = this.currentHp << 1;
      }

      this.maxMp = this.currentMp;
      // Level 1 needs 100 experience, level 5 needs 1300.
      this.maxExp = this.level * 300 - 200;
   }

   /**
    * Bonuses from weapon level that recalculate adds in, so this must run before recalculate to
    * take effect. Weapon level 3 gives 90 hp, 30 mp, 6 attack, 30 ranged attack, 45 armor, 15 crit
    * chance, cooldown 990 and upgradeCost 900 + 90 + 60 = 1050.
    */
   void updateDerivedStats() {
      this.bonusHp = (short)(this.weaponLevel * 30);
      this.bonusMp = (short)(this.weaponLevel * 10);
      this.bonusAttack = (short)(this.weaponLevel << 1);
      this.bonusRangedAttack = (short)(this.weaponLevel * 10);
      this.bonusArmor = (short)(this.weaponLevel * 15);
      this.bonusCritChance = (short)(this.weaponLevel * 5);
      this.bonusRangedCritChance = (short)(this.weaponLevel << 1);
      this.cooldown = (short)(1005 - this.weaponLevel * 5);
      if (this.cooldown < 10) {
         this.cooldown = 10;
      }

      this.upgradeCost = (short)(this.bonusHp * 10 + this.bonusMp * 3 + this.bonusAttack * 10);
   }

   void restoreSnapshot() {
      this.currentHp = this.savedHp;
      this.currentMp = this.savedMp;
   }

   /**
    * weaponLevel is capped at 99. Rebuilding the stats would refill hp and mp, so their current
    * values are saved and restored around recalculate.
    */
   void upgradeWeapon() {
      if (++this.weaponLevel > 99) {
         this.weaponLevel = (short)99;
      }

      this.updateDerivedStats();
      int hp = this.currentHp;
      short mp = this.currentMp;
      this.recalculate((byte)0);
      this.currentHp = hp;
      this.currentMp = mp;
   }

   /**
    * At the cap of 99 the level stays and no points are granted, but recalculate still runs and
    * refills hp and mp.
    */
   void addLevel() {
      if (++this.level > 99) {
         this.level = (short)99;
      } else {
         this.points = (short)(this.points + 3);
      }

      this.recalculate((byte)0);
      // Empties the drawn experience bar so it animates again toward the new target.
      this.barFill = 0;
   }

   /**
    * Spends one point on statB and returns false without change when none are left; hp and mp are
    * kept so only the maxima rise.
    */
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

   /**
    * Same as boostStatB, for statC.
    */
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

   /**
    * Same as boostStatB, for statD.
    */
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
      // At the level cap, experience is pinned to maxExp and the amount is dropped.
      if (this.level >= 99) {
         this.experience = this.maxExp;
         return false;
      } else if (this.experience + amount > this.maxExp) {
         this.experience = this.experience + amount - this.maxExp;
         this.addLevel();
         // If the carried experience still exceeds the new maxExp, this call levels up again;
         // otherwise it adds nothing.
         this.addExperience(0);
         return true;
      } else {
         this.experience += amount;
         return false;
      }
   }

   /**
    * Adds only the item's positive stat values to the extra fields, which saveState keeps; the
    * item is not placed in a slot, and hp and mp are kept across the rebuild.
    */
   void applyItem(Hero2 item) {
      if (item.getStatB() > 0) {
         this.extraB = (short)(this.extraB + item.getStatB());
      }

      if (item.getStatC() > 0) {
         this.extraC = (short)(this.extraC + item.getStatC());
      }

      if (item.getStatD() > 0) {
         this.extraD = (short)(this.extraD + item.getStatD());
      }

      if (item.getRangedAttack() > 0) {
         this.extraRangedAttack = (short)(this.extraRangedAttack + item.getRangedAttack());
      }

      if (item.getAttack() > 0) {
         this.extraAttack = (short)(this.extraAttack + item.getAttack());
      }

      if (item.getCritChance() > 0) {
         this.extraCritChance = (short)(this.extraCritChance + item.getCritChance());
      }

      int hp = this.currentHp;
      short mp = this.currentMp;
      this.recalculate((byte)0);
      this.currentHp = hp;
      this.currentMp = mp;
   }

   /**
    * Refunds all spent points as three per level above 1 and clears statB, statC and statD; the
    * rebuild here also refills hp and mp.
    */
   void resetPoints() {
      this.points = (short)((this.level - 1) * 3);
      this.statB = (short)0;
      this.statC = (short)0;
      this.statD = (short)0;
      this.recalculate((byte)0);
   }

   /**
    * Replaces any item in the slot, rebuilds the item totals from every slot, then rebuilds stats
    * with hp and mp kept. items must exist and slot must be within it.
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
    * The armor and rangedCritChance boosts go into itemArmor and itemRangedCritChance, which
    * the callers' next recalculate adds to armor and rangedCritChance.
    */
   void recomputeItemBonuses() {
      this.itemHp = 0;
      this.itemMp = 0;
      this.itemStatB = 0;
      this.itemStatC = 0;
      this.itemStatD = 0;
      this.itemRangedAttack = 0;
      this.itemAttack = 0;
      this.itemCritChance = 0;
      this.itemDodgeChance = 0;
      this.itemArmor = 0;
      this.itemRangedCritChance = 0;

      for(byte slot = 0; slot < this.items.length; slot++) {
         if (this.items[slot] != null) {
            short hpBoost = 0;
            short mpBoost = 0;
            short rangedAttackBoost = 0;
            short attackBoost = 0;
            short armorBoost = 0;
            short critChanceBoost = 0;
            short rangedCritChanceBoost = 0;
            short dodgeChanceBoost = 0;
            // When present, enhancements needs at least eight entries; indexes 0 to 7 feed hp, mp,
            // ranged attack, attack, armor, crit chance, ranged crit chance and dodge.
            if (this.items[slot].enhancements != null) {
               if (this.items[slot].enhancements[0] > 0) {
                  hpBoost = this.items[slot].enhancements[0];
               }

               if (this.items[slot].enhancements[1] > 0) {
                  mpBoost = this.items[slot].enhancements[1];
               }

               if (this.items[slot].enhancements[2] > 0) {
                  rangedAttackBoost = this.items[slot].enhancements[2];
               }

               if (this.items[slot].enhancements[3] > 0) {
                  attackBoost = this.items[slot].enhancements[3];
               }

               if (this.items[slot].enhancements[4] > 0) {
                  armorBoost = this.items[slot].enhancements[4];
               }

               if (this.items[slot].enhancements[5] > 0) {
                  critChanceBoost = this.items[slot].enhancements[5];
               }

               if (this.items[slot].enhancements[6] > 0) {
                  rangedCritChanceBoost = this.items[slot].enhancements[6];
               }

               if (this.items[slot].enhancements[7] > 0) {
                  dodgeChanceBoost = this.items[slot].enhancements[7];
               }
            }

            // An enhancement counts only when the item's own matching stat is positive: getHp 20
            // with enhancement 5 adds 25 to itemHp, while getHp 0 adds nothing.
            if (this.items[slot].getHp() > 0) {
               this.itemHp = (short)(this.itemHp + this.items[slot].getHp() + hpBoost);
            }

            if (this.items[slot].getMp() > 0) {
               this.itemMp = (short)(this.itemMp + this.items[slot].getMp() + mpBoost);
            }

            if (this.items[slot].getStatB() > 0) {
               this.itemStatB = (short)(this.itemStatB + this.items[slot].getStatB());
            }

            if (this.items[slot].getStatC() > 0) {
               this.itemStatC = (short)(this.itemStatC + this.items[slot].getStatC());
            }

            if (this.items[slot].getStatD() > 0) {
               this.itemStatD = (short)(this.itemStatD + this.items[slot].getStatD());
            }

            if (this.items[slot].getRangedAttack() > 0) {
               this.itemRangedAttack = (short)(this.itemRangedAttack + this.items[slot].getRangedAttack() + rangedAttackBoost);
            }

            if (this.items[slot].getAttack() > 0) {
               this.itemAttack = (short)(this.itemAttack + this.items[slot].getAttack() + attackBoost);
            }

            if (this.items[slot].getCritChance() > 0) {
               this.itemCritChance = (short)(this.itemCritChance + this.items[slot].getCritChance() + critChanceBoost);
            }

            if (this.items[slot].getDodgeChance() > 0) {
               this.itemDodgeChance = (short)(this.itemDodgeChance + this.items[slot].getDodgeChance() + dodgeChanceBoost);
            }

            if (armorBoost > 0) {
               this.itemArmor = (short)(this.itemArmor + armorBoost);
            }

            if (rangedCritChanceBoost > 0) {
               this.itemRangedCritChance = (short)(this.itemRangedCritChance + rangedCritChanceBoost);
            }
         }
      }

   }

   /**
    * Returns whether the slot held an item, which is then drawn at (x, y).
    */
   boolean drawItemSlot(Graphics graphics, int x, int y, int slot) {
      if (this.items[slot] != null) {
         this.items[slot].drawIcon(graphics, x, y);
         return true;
      } else {
         return false;
      }
   }

   /**
    * Price lookups use the current skill level as the index, so prices needs at least five entries.
    * Once the level reaches the cap of 4, buying again charges nothing and returns false.
    */
   boolean upgradeSkillA(short[] prices) {
      // With skillLevelA 2, prices {10, 20, 30, 40, 50} and gold 35, this charges 30, leaving gold
      // 5 and skillLevelA 3.
      if (this.skillLevelA < 4 && this.gold >= prices[this.skillLevelA]) {
         this.gold -= prices[this.skillLevelA];
         ++this.skillLevelA;
         if (this.skillLevelA > 4) {
            this.skillLevelA = (short)4;
         }

         return true;
      } else {
         return false;
      }
   }

   boolean upgradeSkillB(short[] prices) {
      if (this.skillLevelB < 4 && this.gold >= prices[this.skillLevelB]) {
         this.gold -= prices[this.skillLevelB];
         ++this.skillLevelB;
         if (this.skillLevelB > 4) {
            this.skillLevelB = (short)4;
         }

         return true;
      } else {
         return false;
      }
   }

   boolean upgradeSkillC(short[] prices) {
      if (this.skillLevelC < 4 && this.gold >= prices[this.skillLevelC]) {
         this.gold -= prices[this.skillLevelC];
         ++this.skillLevelC;
         if (this.skillLevelC > 4) {
            this.skillLevelC = (short)4;
         }

         return true;
      } else {
         return false;
      }
   }

   short getSkillLevelA() {
      return this.skillLevelA;
   }

   short getSkillLevelB() {
      return this.skillLevelB;
   }

   short getSkillLevelC() {
      return this.skillLevelC;
   }

   void drawEnemyBar(Graphics graphics, int x, int y) {
      // While dying, the bar shows on two frames of every four, so it blinks.
      if (!this.dying || this.dyingTimer % 4 >= 2) {
         int left = x - (this.barLength >> 1);
         // Scaling by a million keeps precision in integer division: barLength 100, maxHp 400 and
         // currentHp 200 give 100000000 / 400 * 200 = 50000000, drawn 50 pixels wide.
         int fill = this.barLength * 1000000 / this.maxHp * this.currentHp;
         // The background and fill bars are drawn only when Entry.indexOfType finds no entry for
         // the class.
         if (Entry.indexOfType(this.heroClass) == -1) {
            GameCore.drawBar(graphics, left, 30, this.barLength, (byte)0);
            GameCore.drawBar(graphics, left, 30, fill / 1000000, (byte)1);
         }
      }
   }

   void drawBossBar(Graphics graphics, int x, int y) {
      // Centered on a 240-pixel width at y 20, with the same million scaling as drawEnemyBar.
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
      // Each bar image is clipped to a width proportional to current over max plus one pixel, so
      // an empty bar still shows one column; the mp bar sits 8 pixels below the hp bar.
      graphics.setClip(x + 1, y + 1, GameCore.hpWidth * 1000000 / this.maxHp * this.currentHp / 1000000 + 1, GameCore.hpHeight);
      GameCore.drawRegion(GameCore.hpImage, 0, 0, GameCore.hpWidth, GameCore.hpHeight, 0, x + 1, y + 1, 20);
      graphics.setClip(x + 1, y + 10 - 2, GameCore.mpWidth * 1000000 / this.maxMp * this.currentMp / 1000000 + 1, GameCore.mpHeight);
      GameCore.drawRegion(GameCore.mpImage, 0, 0, GameCore.mpWidth, GameCore.mpHeight, 0, x + 1, y + 10 - 2, 20);
      // The clip is reset first so the labels are not cut by the mp bar's clip.
      GameCore.resetClip();
      GameCore.drawRegion(GameCore.hpMpLabelImage, 0, 0, GameCore.hpMpLabelWidth, GameCore.hpMpLabelHeight, 0, x + 7, y - 3, 20);
      // The label image holds two stacked labels; the second row, starting at hpMpLabelHeight, is
      // drawn beside the mp bar.
      GameCore.drawRegion(GameCore.hpMpLabelImage, 0, GameCore.hpMpLabelHeight, GameCore.hpMpLabelWidth, GameCore.hpMpLabelHeight, 0, x + 7, y + 10 - 1 - 3, 20);
   }

   void drawExperienceBar(Graphics graphics, int x, int y) {
      if (this.level >= 99) {
         this.experience = this.maxExp;
      }

      // barFill grows 4 pixels per call while below the target, and any other case sets it
      // straight to the target.
      int target = GameCore.barWidth * 1000000 / this.maxExp * this.experience;
      if (this.barFill < target / 1000000) {
         this.barFill = (short)(this.barFill + 4);
      } else {
         this.barFill = (short)(target / 1000000);
      }

      // The clip, 2 pixels narrower than barFill, limits the green rounded rectangle at the fixed
      // HUD spot (60, 246) to its filled part.
      graphics.setClip(60, 246, this.barFill - 2, GameCore.hudBarHeight);
      graphics.setColor(65280);
      graphics.fillRoundRect(60, 246, GameCore.barWidth, GameCore.hudBarHeight, 4, 4);
      graphics.setClip(60 + this.barFill - 2, 246, 2, GameCore.hudBarHeight);
      GameCore.resetClip();
   }

   // Draws the hero's portrait in the play HUD: the first frame of its party slot's sprite.
   void paintFace(Graphics graphics, int x, int y) {
      int index = 0;
      // Finds this hero's party slot in GameCore.players by identity, so the hero must be in that
      // array.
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
      // Sets the drawn experience bar straight to its target width, skipping the 4-pixel steps of
      // drawExperienceBar.
      this.barFill = (short)(GameCore.barWidth * 1000000 / this.maxExp * this.experience / 1000000);
   }

   public short getLevel() {
      return this.level;
   }

   public short getTotalB() {
      return (short)(this.statB + this.extraB + this.itemStatB + this.level);
   }

   public short getTotalD() {
      return (short)(this.statD + this.extraD + this.itemStatD + this.level);
   }

   public short getTotalC() {
      return (short)(this.statC + this.extraC + this.itemStatC + this.level);
   }

   public void showBar() {
      // Shows the bar for 24 ticks and cancels any dying state.
      this.barTimer = 24;
      this.dying = false;
      this.dyingTimer = 0;
   }

   public short getBarTimer() {
      return this.barTimer;
   }

   /**
    * When the timer runs out with hp above zero, it stops at 0. At zero hp the hero is dying and a
    * 12-frame dyingTimer countdown starts.
    */
   public void tickBar() {
      if (!this.dying) {
         --this.barTimer;
         if (this.barTimer < 1)
            if (this.currentHp > 0) {
               this.barTimer = 0;
            } else {
               this.barTimer = 1;
               this.dying = true;
               this.dyingTimer = 12;
            }

      } else if (--this.dyingTimer < 0) {
         this.barTimer = 0;
         this.dyingTimer = 0;
      }
   }

   /**
    * Negative amounts are ignored and the result is capped at maxHp: hp 90 of 100 plus 20 gives
    * 100.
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

   /**
    * Same rule as gainHp, for mp and maxMp.
    */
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

   /**
    * No cap or sign check, so a negative amount subtracts gold.
    */
   public void addGold(int amount) {
      this.gold += amount;
   }

   public int getGold() {
      return this.gold;
   }

   /**
    * The resource starts with an unsigned count, followed by that many records, each an unused id
    * and six shorts. On failure, upgradeRequirements may be left partly filled.
    */
   static void loadUpgradeRequirements(String path) {
      try {
         // path.getClass() is String.class, so a path without a leading '/' is resolved relative
         // to the java.lang package.
         DataInputStream stream = new DataInputStream(path.getClass().getResourceAsStream(path));
         upgradeRequirements = new Requirement[stream.readUnsignedShort()];

         for(int i = 0; i < upgradeRequirements.length; ++i) {
            // Each entry is preceded by an id that is not used.
            stream.readUnsignedShort();
            upgradeRequirements[i] = new Requirement(stream);
         }

         stream.close();
      } catch (Exception e) {
         e.printStackTrace();
      }

   }
}
