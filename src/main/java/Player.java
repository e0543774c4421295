/*
 * Holds one fighting unit's stats and turns them into combat values. The raw inputs are base
 * points, gear, extra and item sums, weapon level and level. They feed recalcDerived, which fills
 * the weapon-level bonus fields, and then recalcStats, which sums everything into hp, mp, attack,
 * armor, crit and dodge values; when inputs change, both must rerun, recalcDerived first. setLevel
 * rolls a random stat spread for units built from a level and width, while the level/kind
 * constructor builds a unit with five item slots. Training, equipment and weapon changes rebuild
 * stats but keep current hp and mp, and writeState/readState persist the raw inputs in one fixed
 * order.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

public class Player {
    boolean boss;

    short attackBase;

    short defenseBase;

    short speedBase;

    /**
     * Clamped to 1..200 by setLevel, while levelUp and addExp stop at 99.
     */
    short level;

    int gold;

    int exp;

    /**
     * Drawn width of the experience bar in pixels; drawExpBar moves it toward the current fill,
     * updateExpBar sets it at once and levelUp resets it to 0.
     */
    short barWidth;

    /**
     * Unspent stat points; each train call spends one, and levelUp adds three below the cap.
     */
    short points;

    short attackGear;

    short defenseGear;

    short speedGear;

    short extraRangedAttack;

    short extraAttack;

    short extraCritChance;

    /**
     * Filled only by readState; restoreSavedStats copies savedHp and savedMp into hp and mp.
     */
    int savedHp;

    short savedMp;

    /**
     * Current health; recalcStats refills it to the new total, which is why most stat changes save
     * and restore it around that call.
     */
    int hp;

    short mp;

    short attack;

    short rangedAttack;

    short critBonusMin;

    short critBonusMax;

    short critChance;

    short armor;

    short rangedCritChance;

    short dodgeChance;

    /**
     * After recalcStats this equals hp, or twice hp when the mode field is 1 or 2.
     */
    int maxHp;

    short maxMp;

    /**
     * Experience needed to finish the current level: level times 300 minus 200, so 100 at level 1
     * and 400 at level 2.
     */
    int expNeeded;

    /**
     * Input to recalcDerived; the non-default constructors start it at 1, and setLevel ends by
     * setting it to 0.
     */
    short weaponLevel;

    short bonusHp;

    short bonusMp;

    short bonusAttack;

    short bonusRangedAttack;

    short bonusCritChance;

    short bonusArmor;

    short bonusRangedCritChance;

    short cooldown;

    short upgradeCost;

    short skillLevelA;

    short skillLevelB;

    short skillLevelC;

    /**
     * Private copy made by setCostTable.
     */
    short[] costTable;

    /**
     * Width in pixels of the enemy and boss health gauges, taken from the second setLevel
     * argument; 220 for bosses built from params.
     */
    short width;

    /**
     * Set only by setLevel: level times 5 plus 20, e.g. 70 at level 10.
     */
    short maxEnergy;

    /**
     * Ticks the enemy header stays up; showBar sets 24 and tickBar counts it down, holding it at 1
     * while a dead unit blinks out.
     */
    short barTimer;

    /**
     * Five slots indexed by item type, created only by the level/kind constructor; the other
     * constructors leave it null, so setItem, removeItem, drawItem and recalcItemBonuses need that
     * constructor.
     */
    Equipment[] items;

    /**
     * The item sums are rebuilt from items by recalcItemBonuses and added in by recalcStats.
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
     * -1 unless taken from params.typeId; setLevel's hp bonus and drawEnemyBar's face lookup both
     * depend on it.
     */
    int classId;

    /**
     * Every constructor except the default sets this to -1; recalcStats reads this field, not its
     * own parameter of the same name, to decide whether maxHp is doubled.
     */
    byte mode;

    /**
     * Set by tickBar when the header timer runs out at zero hp; while set, dyingTimer counts down
     * and drawEnemyBar blinks.
     */
    boolean dying;

    byte dyingTimer;

    /**
     * Filled by loadTemplates, one entry per record in the resource.
     */
    static LevelRequirements[] upgradeRequirements;

    /**
     * Leaves every field at its Java default, so unlike the other constructors classId, mode and
     * weaponLevel are 0 and items is null.
     */
    public Player() {
    }

    /**
     * Forwards to GameCore.drawTiles, passing 0 and then x as its last two arguments, and returns
     * its result.
     */
    static int drawMap(Graphics graphics, int x, byte[][] map, int offX, int offY, int w) {
        return GameCore.drawTiles(map, graphics, offX, offY, w, 0, x);
    }

    /**
     * Forwards to GameCore.measureTiles and returns its result.
     */
    static int drawMapLayer(Graphics graphics, int x, byte[][] map, int offX, int offY, int w) {
        return GameCore.measureTiles(map, offX, offY, w, 0);
    }

    /**
     * Writes 16 shorts and 3 ints (hp, gold, exp), 44 bytes in all; readState must read the same
     * fields in the same order and widths, so a new field has to be added to both.
     */
    void writeState(DataOutputStream dos) throws IOException {
        dos.writeShort(this.attackBase);
        dos.writeShort(this.defenseBase);
        dos.writeShort(this.speedBase);
        dos.writeShort(this.level);
        dos.writeInt(this.hp);
        dos.writeShort(this.mp);
        dos.writeInt(this.gold);
        dos.writeInt(this.exp);
        dos.writeShort(this.points);
        dos.writeShort(this.attackGear);
        dos.writeShort(this.defenseGear);
        dos.writeShort(this.speedGear);
        dos.writeShort(this.extraRangedAttack);
        dos.writeShort(this.extraAttack);
        dos.writeShort(this.extraCritChance);

        dos.writeShort(this.weaponLevel);
        dos.writeShort(this.skillLevelA);
        dos.writeShort(this.skillLevelB);
        dos.writeShort(this.skillLevelC);
    }

    /**
     * hp and mp land in savedHp and savedMp, and derived values such as attack and maxHp stay as
     * they were; once recalcDerived and recalcStats rebuild them, restoreSavedStats must run last,
     * because recalcStats overwrites hp and mp.
     */
    void readState(DataInputStream dis) throws IOException {
        this.attackBase = dis.readShort();
        this.defenseBase = dis.readShort();
        this.speedBase = dis.readShort();
        this.level = dis.readShort();
        this.savedHp = dis.readInt();
        this.savedMp = dis.readShort();
        this.gold = dis.readInt();
        this.exp = dis.readInt();
        this.points = dis.readShort();
        this.attackGear = dis.readShort();
        this.defenseGear = dis.readShort();
        this.speedGear = dis.readShort();
        this.extraRangedAttack = dis.readShort();
        this.extraAttack = dis.readShort();
        this.extraCritChance = dis.readShort();

        this.weaponLevel = dis.readShort();
        this.skillLevelA = dis.readShort();
        this.skillLevelB = dis.readShort();
        this.skillLevelC = dis.readShort();
    }

    /**
     * Builds a unit from a level and gauge width with no params, so boss is false, classId stays
     * -1 and setLevel adds no class hp bonus.
     */
    Player(short a, short b) {
        super();
        this.weaponLevel = (short) 1;
        this.skillLevelA = (short) 0;
        this.skillLevelB = (short) 0;
        this.skillLevelC = (short) 0;
        this.items = null;
        this.classId = -1;
        this.mode = (byte) -1;
        this.dying = false;
        this.dyingTimer = (byte) 0;
        this.mode = (byte) -1;
        this.boss = false;
        this.setLevel(a, b, this.boss);
    }

    Player(short x, short y, Actor params) {
        super();
        this.weaponLevel = (short) 1;
        this.skillLevelA = (short) 0;
        this.skillLevelB = (short) 0;
        this.skillLevelC = (short) 0;
        this.items = null;
        this.classId = -1;
        this.mode = (byte) -1;
        this.dying = false;
        this.dyingTimer = (byte) 0;
        this.mode = (byte) -1;
        this.boss = false;
        // A second tile frame other than -1 marks this unit a boss and forces its width
        // argument to 220.
        if (params.stageParams != null && params.stageParams.length >= 2 && params.stageParams[1] != -1) {
            y = 220;
            this.boss = true;
        }
        // Set before setLevel, whose hp bonus depends on the class.
        this.classId = params.typeId;
        this.setLevel(x, y, this.boss);
    }

    /**
     * Rebuilds a monster-style unit from scratch: it clamps the level, rolls a stat spread,
     * computes stats with a looked-up hp base, halves armor and adds a class hp bonus. isBoss only
     * selects the bonus rule, while this.boss selects the hp base.
     */
    void setLevel(short lvl, short pts, boolean isBoss) {
        // Out-of-range levels are pulled in, e.g. 250 becomes 200 and 0 becomes 1.
        if (lvl > 200) {
            lvl = 200;
        } else if (lvl < 1) {
            lvl = 1;
        }
        this.level = lvl;
        this.maxEnergy = (short) (this.level * 5 + 20);
        this.maxHp = this.hp;
        this.width = pts;
        RandomUtil.range(this.level << 1, (this.level << 1) + 5);
        if (this.boss) {
            this.weaponLevel = this.level;
        } else {
            this.weaponLevel = (short) RandomUtil.range(0, this.level >> 1);
        }
        // Overrides whichever weapon level was just chosen, so monsters always start at weapon level 0.
        this.weaponLevel = (short) 0;
        // With weaponLevel 0 every bonus field becomes 0 and cooldown 1005.
        this.recalcDerived();
        // The three bases always sum to points: at level 10 points is 30, defense is drawn by
        // RandomUtil.range from 0 to 7, and the rest is split randomly between attack and speed.
        this.points = (short) (this.level * 3);
        this.defenseBase = (short) RandomUtil.range(0, this.points >> 2);
        this.speedBase = (short) (this.points - this.defenseBase);
        this.attackBase = (short) RandomUtil.range(0, this.speedBase);
        this.speedBase = (short) (this.speedBase - this.attackBase);
        // Mode 2 takes the hp base from GameCore.lookupValue(13, 1) and mode 1 from
        // lookupValue(13, 0), in place of the fixed 200.
        if (this.boss) {
            this.recalcStats((byte) 2);
        } else {
            this.recalcStats((byte) 1);
        }
        // Halved after recalcStats, e.g. 85 becomes 42; any later recalcStats call restores the
        // full value.
        this.armor = (short) (this.armor >> 1);
        int hpBonus = 0;
        if (this.classId == 6) {
            // Class 6 gets ten times game value 32, and class 7 gets that value plus 1000.
            hpBonus = GameCore.getGameValue(32) * 10;
        } else if (this.classId == 7) {
            hpBonus = GameCore.getGameValue(32) + 1000;
        }
        if (isBoss) {
            switch (this.classId) {
            case 0:
            case 1:
            case 2:
            case 3:
            case 4:
            case 5:
            case 8:
            case 9:
                // Integer division, so a game value of 300 gives 20 and anything under 15 gives 0.
                hpBonus = GameCore.getGameValue(32) / 15;
                break;
            }
        }
        // Bonus depends on game value 32; for listed classes on the isBoss path it replaces the
        // class 6/7 bonus.
        this.hp += hpBonus;
        // Resets maxHp after the bonus so the unit starts at full health.
        this.maxHp = this.hp;
    }

    /**
     * Builds a unit with item slots. weaponLevel stays 1, so recalcDerived adds 30 hp, 10 mp and
     * the other level-1 bonuses, and stats use the fixed 200 hp base. points starts at 3 per level
     * above 1, e.g. 12 at level 5; level is stored unclamped.
     */
    Player(short level, byte kind) {
        this.weaponLevel = (short) 1;
        this.skillLevelA = (short) 0;
        this.skillLevelB = (short) 0;
        this.skillLevelC = (short) 0;
        this.items = null;
        this.classId = -1;
        this.mode = (byte) -1;
        this.dying = false;
        this.dyingTimer = (byte) 0;
        this.level = level;
        this.mode = (byte) -1;
        this.recalcDerived();
        this.recalcStats((byte) 0);
        this.points = (short) ((this.level - 1) * 3);
        // Created after recalcStats, which reads only the item sums, all still 0 here.
        this.items = new Equipment[5];
    }

    /**
     * Copies the table, so later writes to the caller's array do not reach costTable.
     */
    void setCostTable(short[] table) {
        this.costTable = new short[table.length];
        System.arraycopy(table, 0, this.costTable, 0, this.costTable.length);
    }

    /**
     * Sums base, gear, item and level into three totals and derives every combat value from them.
     * def is built from the speed fields and spd from the defense fields, the same pairing
     * getTotalD and getTotalC use. For a new level-1 unit from the level/kind constructor each
     * total is 1: hp 212 plus 30 (242), mp 207 plus 10 (217), attack 2, ranged attack 12, armor
     * 20, crit chance 8, expNeeded 100.
     */
    void recalcStats(byte mode) {
        int atk = this.attackBase + this.attackGear + this.itemStatB + this.level;
        int def = this.speedBase + this.speedGear + this.itemStatD + this.level;
        int spd = this.defenseBase + this.defenseGear + this.itemStatC + this.level;

        // The base is narrowed to short here; the bonuses are added to it later as ints.
        short hp = (short) (200 + ((this.level << 1) + atk * 10));
        // The mode parameter only picks the hp base: 0 keeps 200, while 1 and 2 use looked-up
        // bases.
        if (mode == 1) {
            hp = (short) (GameCore.lookupValue(13, 0) + ((this.level << 1) + atk * 10));
        } else if (mode == 2) {
            hp = (short) (GameCore.lookupValue(13, 1) + ((this.level << 1) + atk * 10));
        }
        short mp = (short) (200 + ((this.level << 1) + spd * 5 + (def >> 1) + (atk >> 1)));
        short attack = (short) ((atk >> 1) + (def >> 1));
        short rangedAttack = (short) ((atk << 1) + (def >> 1));
        short armor = (short) (spd * 5 + (def >> 1));
        short rangedCritChance = (short) (def * 3);
        short dodgeChance = (short) (this.level + (spd << 1));
        this.critBonusMin = (short) ((atk >> 1) + (def >> 1) + atk);
        this.critBonusMax = (short) (atk + def + (atk >> 1) + (def >> 1));
        this.critChance = (short) (def + (atk << 1) + this.bonusCritChance + this.extraCritChance + this.itemCritChance);

        this.hp = hp + this.bonusHp + this.itemHp;
        this.mp = (short) (mp + this.bonusMp + this.itemMp);
        this.attack = (short) (attack + this.bonusAttack + this.extraAttack + this.itemAttack);
        this.rangedAttack = (short) (rangedAttack + this.bonusRangedAttack + this.extraRangedAttack + this.itemRangedAttack);
        this.armor = (short) (armor + this.bonusArmor + this.itemArmor);
        this.rangedCritChance = (short) (rangedCritChance + this.bonusRangedCritChance + this.itemRangedCritChance);
        this.dodgeChance = (short) (dodgeChance + this.itemDodgeChance);
        // Reads the field mode, not the parameter.
        if (this.mode == 1 || this.mode == 2) {
            this.maxHp = this.hp << 1;
        } else {
            this.maxHp = this.hp;
        }
        this.maxMp = this.mp;
        this.expNeeded = this.level * 300 - 200;
    }

    /**
     * All weapon level bonuses scale linearly; cooldown falls 5 per weapon level and never drops below
     * 10.
     */
    void recalcDerived() {
        // Weapon level 1 gives bonuses of 30 hp, 10 mp, 2 attack, 10 ranged attack, 15 armor, 5
        // crit and 2 ranged crit.
        this.bonusHp = (short) (this.weaponLevel * 30);
        this.bonusMp = (short) (this.weaponLevel * 10);
        this.bonusAttack = (short) (this.weaponLevel << 1);
        this.bonusRangedAttack = (short) (this.weaponLevel * 10);
        this.bonusArmor = (short) (this.weaponLevel * 15);
        this.bonusCritChance = (short) (this.weaponLevel * 5);
        this.bonusRangedCritChance = (short) (this.weaponLevel << 1);
        // At the upgradeWeapon cap of 99 this gives 510.
        this.cooldown = (short) (1005 - this.weaponLevel * 5);
        if (this.cooldown < 10) {
            this.cooldown = (short) 10;
        }
        // Weapon level 1 gives 30*10 + 10*3 + 2*10 = 350.
        this.upgradeCost = (short) (this.bonusHp * 10 + this.bonusMp * 3 + this.bonusAttack * 10);
    }

    /**
     * Must run after any recalcStats, which would otherwise overwrite the restored values.
     */
    void restoreSavedStats() {
        this.hp = this.savedHp;
        this.mp = this.savedMp;
    }

    /**
     * The weapon level caps at 99; current hp/mp are kept rather than refilled.
     */
    void upgradeWeapon() {
        ++this.weaponLevel;
        if (this.weaponLevel > 99) {
            this.weaponLevel = (short) 99;
        }
        // recalcDerived runs first so recalcStats sees the new bonus fields.
        this.recalcDerived();
        int tmpHp = this.hp;
        short prevMp = this.mp;
        this.recalcStats((byte) 0);
        this.hp = tmpHp;
        this.mp = prevMp;
    }

    /**
     * Unlike training, hp and mp are not saved around recalcStats, so a level-up refills both to
     * the new maxima.
     */
    void levelUp() {
        ++this.level;
        // At the cap the level stays 99 and no points are granted, but stats are still recomputed.
        if (this.level > 99) {
            this.level = (short) 99;
        } else {
            this.points = (short) (this.points + 3);
        }
        this.recalcStats((byte) 0);
        // Zeroed so drawExpBar regrows the bar from empty.
        this.barWidth = (short) 0;
    }

    /**
     * Spends one point on attackBase, which feeds the atk total (hp, mp, attack, ranged attack and
     * crit values). Current hp and mp are kept, so the maxima rise without healing. Returns false
     * with nothing changed when no points are left.
     */
    boolean trainAttack() {
        if (this.points <= 0) {
            return false;
        }
        --this.points;
        ++this.attackBase;
        int tmpHp = this.hp;
        short prevMp = this.mp;
        this.recalcStats((byte) 0);
        this.hp = tmpHp;
        this.mp = prevMp;

        return true;
    }

    /**
     * As trainAttack, but defenseBase feeds the spd total: mp, armor and dodge chance.
     */
    boolean trainDefense() {
        if (this.points <= 0) {
            return false;
        }
        --this.points;
        ++this.defenseBase;
        int tmpHp = this.hp;
        short prevMp = this.mp;
        this.recalcStats((byte) 0);
        this.hp = tmpHp;
        this.mp = prevMp;

        return true;
    }

    /**
     * As trainAttack, but speedBase feeds the def total: mp, attack, ranged attack, armor, ranged
     * crit and crit values.
     */
    boolean trainSpeed() {
        if (this.points <= 0) {
            return false;
        }
        --this.points;
        ++this.speedBase;
        int tmpHp = this.hp;
        short prevMp = this.mp;
        this.recalcStats((byte) 0);
        this.hp = tmpHp;
        this.mp = prevMp;

        return true;
    }

    /**
     * Overflow exp carries into the next level, and on into further levels if more is earned.
     */
    boolean addExp(int exp) {
        // At the cap exp is pinned to expNeeded, so the bar shows full, and no level is gained.
        if (this.level >= 99) {
            this.exp = this.expNeeded;
            return false;
        } else {
            // The test is strict: at level 1 with 80 exp, gaining 20 reaches exactly 100 and does
            // not level, while gaining 50 leaves 30 exp at level 2, where 400 is needed.
            if (this.exp + exp > this.expNeeded) {
                this.exp = this.exp + exp - this.expNeeded;
                this.levelUp();
                this.addExp(0);
                // True means at least one level was gained.
                return true;
            } else {
                this.exp += exp;
                return false;
            }
        }
    }

    /**
     * Adds the item's positive bonuses into the gear and extra fields rather than items, so each
     * call stacks and recalcItemBonuses does not reset it. Luck goes to extraRangedAttack, magic
     * to extraAttack and range to extraCritChance, and current hp and mp are kept.
     */
    void applyItemBonus(Equipment item) {
        if (item.getAttackBonus() > 0) {
            this.attackGear = (short) (this.attackGear + item.getAttackBonus());
        }
        if (item.getDefenseBonus() > 0) {
            this.defenseGear = (short) (this.defenseGear + item.getDefenseBonus());
        }
        if (item.getSpeedBonus() > 0) {
            this.speedGear = (short) (this.speedGear + item.getSpeedBonus());
        }
        if (item.getLuckBonus() > 0) {
            this.extraRangedAttack = (short) (this.extraRangedAttack + item.getLuckBonus());
        }
        if (item.getMagicBonus() > 0) {
            this.extraAttack = (short) (this.extraAttack + item.getMagicBonus());
        }
        if (item.getRangeBonus() > 0) {
            this.extraCritChance = (short) (this.extraCritChance + item.getRangeBonus());
        }
        int tmpHp = this.hp;
        short prevMp = this.mp;
        this.recalcStats((byte) 0);
        this.hp = tmpHp;
        this.mp = prevMp;
    }

    /**
     * Refunds all spent points, e.g. 27 at level 10, and returns all three bases to 0; hp and mp
     * are not saved, so recalcStats refills them.
     */
    void resetPoints() {
        this.points = (short) ((this.level - 1) * 3);
        this.attackBase = (short) 0;
        this.defenseBase = (short) 0;
        this.speedBase = (short) 0;
        this.recalcStats((byte) 0);
    }

    /**
     * Needs the items array from the level/kind constructor and a type from 0 to 4. The item sums
     * are rebuilt before recalcStats so the new item counts, and current hp and mp are kept.
     */
    void setItem(byte type, Equipment item) {
        if (this.items[type] != null) {
            this.items[type] = null;
        }
        this.items[type] = item;

        this.recalcItemBonuses();
        int tmpHp = this.hp;
        short prevMp = this.mp;
        this.recalcStats((byte) 0);
        this.hp = tmpHp;
        this.mp = prevMp;
    }

    /**
     * Same as setItem with an empty slot; an already empty slot still triggers the rebuild.
     */
    void removeItem(byte type) {
        if (this.items[type] != null) {
            this.items[type] = null;
        }

        this.recalcItemBonuses();
        int tmpHp = this.hp;
        short prevMp = this.mp;
        this.recalcStats((byte) 0);
        this.hp = tmpHp;
        this.mp = prevMp;
    }

    /**
     * Bonus values add only when their base bonus is positive; ep and dc go into itemArmor and
     * itemRangedCritChance, which recalcStats adds to armor and rangedCritChance.
     */
    void recalcItemBonuses() {
        // All sums restart at 0, so repeated calls do not stack the way applyItemBonus does.
        this.itemHp = (short) 0;
        this.itemMp = (short) 0;
        this.itemStatB = (short) 0;
        this.itemStatC = (short) 0;
        this.itemStatD = (short) 0;
        this.itemRangedAttack = (short) 0;
        this.itemAttack = (short) 0;
        this.itemCritChance = (short) 0;
        this.itemDodgeChance = (short) 0;
        this.itemArmor = (short) 0;
        this.itemRangedCritChance = (short) 0;
        for (byte i = 0; i < this.items.length; ++i) {
            if (this.items[i] != null) {
                // Extras pair with base bonuses: 0 with hp, 1 with mp, 2 with luck, 3 with magic,
                // 5 with range and 7 with agility, while 4 and 6 stand alone.
                short ea = 0;
                short la = 0;
                short db = 0;
                short lb = 0;
                short ep = 0;
                short lp = 0;
                short dc = 0;
                short lc = 0;
                // A non-null bonusValues needs at least eight entries.
                if (this.items[i].bonusValues != null) {
                    if (this.items[i].bonusValues[0] > 0) {
                        ea = this.items[i].bonusValues[0];
                    }
                    if (this.items[i].bonusValues[1] > 0) {
                        la = this.items[i].bonusValues[1];
                    }
                    if (this.items[i].bonusValues[2] > 0) {
                        db = this.items[i].bonusValues[2];
                    }
                    if (this.items[i].bonusValues[3] > 0) {
                        lb = this.items[i].bonusValues[3];
                    }
                    if (this.items[i].bonusValues[4] > 0) {
                        ep = this.items[i].bonusValues[4];
                    }
                    if (this.items[i].bonusValues[5] > 0) {
                        lp = this.items[i].bonusValues[5];
                    }
                    if (this.items[i].bonusValues[6] > 0) {
                        dc = this.items[i].bonusValues[6];
                    }
                    if (this.items[i].bonusValues[7] > 0) {
                        lc = this.items[i].bonusValues[7];
                    }
                }
                // An item with hp bonus 50 and extra 20 adds 70; with hp bonus 0 it adds nothing,
                // extra included.
                if (this.items[i].getHpBonus() > 0) {
                    this.itemHp = (short) (this.itemHp + this.items[i].getHpBonus() + ea);
                }
                if (this.items[i].getMpBonus() > 0) {
                    this.itemMp = (short) (this.itemMp + this.items[i].getMpBonus() + la);
                }
                if (this.items[i].getAttackBonus() > 0) {
                    this.itemStatB = (short) (this.itemStatB + this.items[i].getAttackBonus());
                }
                if (this.items[i].getDefenseBonus() > 0) {
                    this.itemStatC = (short) (this.itemStatC + this.items[i].getDefenseBonus());
                }
                if (this.items[i].getSpeedBonus() > 0) {
                    this.itemStatD = (short) (this.itemStatD + this.items[i].getSpeedBonus());
                }
                if (this.items[i].getLuckBonus() > 0) {
                    this.itemRangedAttack = (short) (this.itemRangedAttack + this.items[i].getLuckBonus() + db);
                }
                if (this.items[i].getMagicBonus() > 0) {
                    this.itemAttack = (short) (this.itemAttack + this.items[i].getMagicBonus() + lb);
                }
                if (this.items[i].getRangeBonus() > 0) {
                    this.itemCritChance = (short) (this.itemCritChance + this.items[i].getRangeBonus() + lp);
                }
                if (this.items[i].getAgilityBonus() > 0) {
                    this.itemDodgeChance = (short) (this.itemDodgeChance + this.items[i].getAgilityBonus() + lc);
                }
                // ep and dc count even when the item has no matching base bonus.
                if (ep > 0) {
                    this.itemArmor = (short) (this.itemArmor + ep);
                }
                if (dc > 0) {
                    this.itemRangedCritChance = (short) (this.itemRangedCritChance + dc);
                }
            }
        }
    }

    /**
     * anchor is used as the slot index; returns whether that slot held an item to draw.
     */
    boolean drawItem(Graphics g, int x, int y, int anchor) {
        if (this.items[anchor] != null) {
            this.items[anchor].draw(g, x, y);
            return true;
        } else {
            return false;
        }
    }

    /**
     * Costs is indexed by current level, so it needs at least 5 entries; at the cap of 4 nothing is
     * spent and false is returned.
     */
    boolean upgradeSkillA(short[] costs) {
        // If costs[1] is 200 and gold is 250 at level 1, 200 is spent, leaving 50 gold and level
        // 2.
        if (this.skillLevelA < 4 && this.gold >= costs[this.skillLevelA]) {
            this.gold -= costs[this.skillLevelA];
            ++this.skillLevelA;
            if (this.skillLevelA > 4) {
                this.skillLevelA = (short) 4;
            }

            return true;
        } else {
            return false;
        }
    }

    /**
     * Same rule as upgradeSkillA, applied to skillLevelB.
     */
    boolean upgradeSkillB(short[] costs) {
        if (this.skillLevelB < 4 && this.gold >= costs[this.skillLevelB]) {
            this.gold -= costs[this.skillLevelB];
            ++this.skillLevelB;
            if (this.skillLevelB > 4) {
                this.skillLevelB = (short) 4;
            }

            return true;
        } else {
            return false;
        }
    }

    /**
     * Same rule as upgradeSkillA, applied to skillLevelC.
     */
    boolean upgradeSkillC(short[] costs) {
        if (this.skillLevelC < 4 && this.gold >= costs[this.skillLevelC]) {
            this.gold -= costs[this.skillLevelC];
            ++this.skillLevelC;
            if (this.skillLevelC > 4) {
                this.skillLevelC = (short) 4;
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

    /**
     * The bar's top is fixed at 30 and the bar is centred on x by half the gauge width. When the
     * class has a face image, the bar moves right of it.
     */
    void drawEnemyBar(Graphics g, int x, int y) {
        // While dying, the header is hidden on two frames of every four, so it blinks.
        if (this.dying && this.dyingTimer % 4 < 2) {
            return;
        }
        x -= this.width >> 1;

        // The fill is kept in millionths so the fraction survives: width 100, maxHp 400 and hp 100
        // give 250000 * 100 = 25000000, drawn as 25 pixels. maxHp must be non-zero, and a width
        // above 2147 overflows the int product.
        int w = this.width * 1000000 / this.maxHp * this.hp;
        int id;
        if ((id = Stage.indexOfFace(this.classId)) != -1) {
            // Centres the gauge vertically on the face and shifts it right by the face width; the
            // face is then drawn to its left with anchor 20, top-left in MIDP Graphics.
            y = 30 + (Stage.faceImages[id].getHeight() >> 1);
            x += Stage.faceImages[id].getWidth();

            // The full width is drawn first with style 0, then the fill over it with style 1.
            GameCore.drawGauge(g, x, y, this.width, (byte) 0);
            GameCore.drawGauge(g, x, y, w / 1000000, (byte) 1);
            g.drawImage(Stage.faceImages[id], x - Stage.faceImages[id].getWidth(), 30, 20);
        } else {
            GameCore.drawGauge(g, x, 30, this.width, (byte) 0);
            GameCore.drawGauge(g, x, 30, w / 1000000, (byte) 1);
        }
    }

    /**
     * The gauge is always centred on x 120 at y 20, so a 220-wide boss gauge starts at x 10.
     */
    void drawBossBar(Graphics g, int x, int y) {
        x = 120 - (this.width >> 1);
        int w = this.width * 1000000 / this.maxHp * this.hp;
        GameCore.drawGauge(g, x, 20, this.width, (byte) 2);
        GameCore.drawGauge(g, x, 20, w / 1000000, (byte) 3);
    }

    /**
     * Sets colour 0xFF0000 and draws the bars 5 pixels higher than drawAt.
     */
    void drawSelected(Graphics g, int x, int y) {
        g.setColor(16711680);
        this.drawBars(g, x, y - 5);
    }

    void drawAt(Graphics g, int x, int y) {
        this.drawBars(g, x, y);
    }

    /**
     * Each bar is the full image clipped to the filled width plus one pixel, so an empty bar still
     * shows one column; the mp bar sits 8 pixels below the hp bar, and maxHp and maxMp must be
     * non-zero.
     */
    void drawBars(Graphics g, int x, int y) {
        int w = GameCore.hpBarWidth * 1000000 / this.maxHp * this.hp;

        g.setClip(x + 1, y + 1, w / 1000000 + 1, GameCore.hpBarHeight);
        GameCore.drawRegion(GameCore.hpBarImage, 0, 0, GameCore.hpBarWidth, GameCore.hpBarHeight, 0, x + 1, y + 1, 20);

        w = GameCore.mpBarWidth * 1000000 / this.maxMp * this.mp;

        g.setClip(x + 1, y + 8 + 2 - 2, w / 1000000 + 1, GameCore.mpBarHeight);
        GameCore.drawRegion(GameCore.mpBarImage, 0, 0, GameCore.mpBarWidth, GameCore.mpBarHeight, 0, x + 1, y + 8 + 2 - 2, 20);

        // The clip is reset before the frames, which come from two stacked rows of barFrameImage
        // drawn at y - 3 and y + 6.
        GameCore.resetClip();

        GameCore.drawRegion(GameCore.barFrameImage, 0, 0, GameCore.barFrameWidth, GameCore.barFrameHeight, 0, x + 7, y - 3, 20);
        GameCore.drawRegion(GameCore.barFrameImage, 0, GameCore.barFrameHeight, GameCore.barFrameWidth, GameCore.barFrameHeight, 0, x + 7, y + 8 - 1 + 2 - 3, 20);
    }

    /**
     * Animates the bar 4 pixels per call toward the fill: heading for 50 from 48 it shows 52 for
     * one call and then snaps to 50, and a shrinking fill snaps at once.
     */
    void drawExpBar(Graphics g, int x, int y) {
        if (this.level >= 99) {
            this.exp = this.expNeeded;
        }

        int w = GameCore.expBarWidth * 1000000 / this.expNeeded * this.exp;
        if (this.barWidth < w / 1000000) {
            this.barWidth += 4;
        } else {
            this.barWidth = (short) (w / 1000000);
        }

        // The body is clipped 2 pixels short and the last 2 pixels come from the image's right
        // edge, so the bar always ends in that edge.
        g.setClip(60, 246, this.barWidth - 2, GameCore.expBarHeight);
        GameCore.drawRegion(GameCore.expBarImage, 0, 0, GameCore.expBarWidth, GameCore.expBarHeight, 0, 60, 246, 20);
        g.setClip(60 + this.barWidth - 2, 246, 2, GameCore.expBarHeight);
        GameCore.drawRegion(GameCore.expBarImage, GameCore.expBarWidth - 2, 0, 2, GameCore.expBarHeight, 0, 60 + this.barWidth - 2, 246, 20);
        GameCore.resetClip();
    }

    /**
     * Sets the width straight to the fill, skipping the animation.
     */
    void updateExpBar() {
        this.barWidth = (short) (GameCore.expBarWidth * 1000000 / this.expNeeded * this.exp / 1000000);
    }

    public short getLevel() {
        return this.level;
    }

    /**
     * Same atk total that recalcStats computes.
     */
    public short getTotalB() {
        return (short) (this.attackBase + this.attackGear + this.itemStatB + this.level);
    }

    /**
     * Same def total as recalcStats, built from the speed fields.
     */
    public short getTotalD() {
        return (short) (this.speedBase + this.speedGear + this.itemStatD + this.level);
    }

    /**
     * Same spd total as recalcStats, built from the defense fields.
     */
    public short getTotalC() {
        return (short) (this.defenseBase + this.defenseGear + this.itemStatC + this.level);
    }

    /**
     * Shows the enemy header for 24 ticks and cancels any blink-out in progress.
     */
    public void showBar() {
        this.barTimer = (short) 24;
        this.dying = false;
        this.dyingTimer = (byte) 0;
    }

    public short getBarTimer() {
        return this.barTimer;
    }

    /**
     * A live unit counts down to 0 and stays there. A dead unit reaching 0 is held at 1 while
     * dyingTimer runs from 12 to -1, 13 ticks, and then drops to 0.
     */
    public void tickBar() {
        if (!this.dying) {
            --this.barTimer;
            if (this.barTimer < 1) {
                if (this.hp > 0) {
                    this.barTimer = 0;
                } else {
                    this.barTimer = 1;
                    this.dying = true;
                    this.dyingTimer = (byte) 12;
                }
            }
        } else {
            --this.dyingTimer;
            if (this.dyingTimer < 0) {
                this.barTimer = 0;
                this.dyingTimer = (byte) 0;
            }

        }
    }

    /**
     * Negative amounts are ignored and the result is capped: hp 90 of 100 healed by 20 ends at
     * 100.
     */
    public void healHp(short amount) {
        if (amount < 0)
            return;
        if (this.hp + amount > this.maxHp) {
            this.hp = this.maxHp;
        } else {
            this.hp += amount;
        }
    }

    /**
     * Same rule for mp against maxMp.
     */
    public void healMp(short amount) {
        if (amount < 0)
            return;
        if (this.mp + amount > this.maxMp) {
            this.mp = this.maxMp;
        } else {
            this.mp += amount;
        }
    }

    /**
     * No cap or sign check; a negative amount spends gold.
     */
    public void addGold(int amount) {
        this.gold += amount;
    }

    public int getGold() {
        return this.gold;
    }

    /**
     * Reads an unsigned 16-bit count, then for each entry skips one unsigned 16-bit value and lets
     * LevelRequirements read the rest; the resource is opened through the String class. A failure
     * only prints a stack trace, and one inside the loop leaves the remaining entries null.
     */
    static void loadTemplates(String path) {
        try {
            DataInputStream dis = new DataInputStream(path.getClass().getResourceAsStream(path));

            upgradeRequirements = new LevelRequirements[dis.readUnsignedShort()];
            for (int i = 0; i < upgradeRequirements.length; i++) {
                dis.readUnsignedShort();
                upgradeRequirements[i] = new LevelRequirements(dis);
            }

            dis.close();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

}
