/*
 * Tests Hero's rules by calling Hero directly, not through Phone's reflection. Each test builds
 * its own level-1 hero with the same constructor arguments, calls its methods and compares its
 * fields, so no state carries from one test to another.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * The hero rules the pages rest on: stat points, healing, level and skill level costs. Heroes are built
 * as a new game builds them (level 1).
 */
public class HeroRulesTest {

    @Test
    public void statPointsComeWithLevelsAndAreSpentOneAtATime() {
        Hero hero = new Hero((short) 1, (byte) 0);
        assertEquals(0, hero.points);
        assertFalse(hero.boostStatB());
        assertEquals(0, hero.statB);
        // One level gives 3 points: level 1 becomes 2, and points go from 0 to 3.
        hero.addLevel();
        assertEquals(2, hero.level);
        assertEquals(3, hero.points);
        int hp = hero.currentHp;
        assertTrue(hero.boostStatB());
        assertEquals(2, hero.points);
        assertEquals(1, hero.statB);
        assertEquals(hp, hero.currentHp);   // a boost keeps the current HP
        hero.level = 99;
        hero.addLevel();
        assertEquals(99, hero.level);       // no level and no points past 99
        assertEquals(2, hero.points);
    }

    @Test
    public void aPotionHealsUpToTheMaximumOnly() {
        Hero hero = new Hero((short) 1, (byte) 0);
        // The hero starts 60 below the maximum: the first 50 is gained in full (maximum minus 10),
        // and the second is cut off at the maximum.
        hero.currentHp = hero.maxHp - 60;
        hero.gainHp((short) 50);
        assertEquals(hero.maxHp - 10, hero.currentHp);
        hero.gainHp((short) 50);
        assertEquals(hero.maxHp, hero.currentHp);
        hero.gainHp((short) -50);                    // a negative gain is ignored
        assertEquals(hero.maxHp, hero.currentHp);
    }

    @Test
    public void aLevelUpRaisesTheNextCostAndStopsAt99() {
        Hero hero = new Hero((short) 1, (byte) 0);
        hero.weaponLevel = 1;
        // updateDerivedStats sets upgradeCost from weaponLevel: 350 at level 1, and 700 once
        // upgradeWeapon has raised the level to 2.
        hero.updateDerivedStats();
        assertEquals(350, hero.upgradeCost);
        hero.upgradeWeapon();
        assertEquals(2, hero.weaponLevel);
        assertEquals(700, hero.upgradeCost);
        hero.weaponLevel = 99;
        hero.upgradeWeapon();
        assertEquals(99, hero.weaponLevel);
    }

    @Test
    public void aSkillLevelCostsItsPriceAndIsRefusedWithoutTheGold() {
        short[] prices = {100, 200, 300, 400, 500};
        Hero hero = new Hero((short) 1, (byte) 0);
        // 250 gold: the first level costs prices[0] = 100, which leaves 150, less than the 200
        // that the next level asks.
        hero.gold = 250;
        assertTrue(hero.upgradeSkillA(prices));
        assertEquals(1, hero.skillLevelA);
        assertEquals(150, hero.gold);
        assertFalse(hero.upgradeSkillA(prices));   // level 2 costs 200
        assertEquals(1, hero.skillLevelA);
        assertEquals(150, hero.gold);
        hero.gold = 10000;
        // There are five attempts with plenty of gold, but the level stops at 4, so the last
        // attempt changes nothing.
        for (int i = 0; i < 5; i++) {
            hero.upgradeSkillB(prices);
        }
        assertEquals(4, hero.skillLevelB);                  // the top level is 4
    }
}
