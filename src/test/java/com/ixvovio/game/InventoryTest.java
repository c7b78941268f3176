/*
 * Checks the menu screens for the hero's gear. Left and right cycle the inventory, feats and
 * character sheet. The tests also cover using potions and equipment, buying and selling with the
 * merchant, and opening locked, trapped and looted chests. Titles, rows and value columns are read
 * from the game screen's private dialog fields, and rows are reached with the select helper. Fixed
 * dice make every lock, trap and loot roll exact until the @After hook restores random rolls.
 */
package com.ixvovio.game;

import java.util.Arrays;

import org.junit.After;
import org.junit.Test;

import static com.ixvovio.game.Phone.*;
import static org.junit.Assert.*;

public class InventoryTest {

    @After
    public void fairDice() {
        dice(-1);
    }

    private static String title() {
        // The first dialog line holds the screen title with its arrows.
        return ((String[]) field(midlet.gameScreen, "dialogLines"))[0];
    }

    private static String[] values() {
        // choiceHints runs parallel to choices(): the value column of each row, such as a count or
        // a price.
        return (String[]) field(midlet.gameScreen, "choiceHints");
    }

    /** Selects the row that starts with the label. */
    private static void select(String label) {
        // Moves to the top first, then down at most 20 rows until a row starts with the label; the
        // final assert, with the label as its message, fails when no row matched.
        while (midlet.gameScreen.getSelectedIndex() > 0) {
            press(UP);
        }
        for (int i = 0; i < 20 && !choices()[midlet.gameScreen.getSelectedIndex()].startsWith(label); i++) {
            press(DOWN);
        }
        assertTrue(label, choices()[midlet.gameScreen.getSelectedIndex()].startsWith(label));
    }

    @Test
    public void poundOpensTheInventoryAndLeftRightCycleTheScreens() {
        newGame("Ajan", 0, 0);                          // Barbarian
        press(POUND);
        assertTrue(waitFor(() -> midlet.screenState == 35));
        assertEquals("<     Inventory    >", title());
        // A leading * marks an equipped item; the value column gives the count carried.
        assertEquals(Arrays.asList("Potion of Healing", "*Greataxe", "*Studded Leather"), Arrays.asList(choices()));
        assertEquals(Arrays.asList("2", "1", "1"), Arrays.asList(values()));
        select("*Greataxe");
        press(FIRE);
        assertTrue(text().startsWith("Greataxe attack: +0 damage: 1-12 threat: 20 critical: x3"));
        press(SOFT_RIGHT);                              // Back
        assertEquals(35, midlet.screenState);

        // Right cycles Inventory (35), Spells and Feats (40), Character (36) and back to
        // Inventory; left from Inventory goes to Character.
        press(RIGHT);
        assertEquals("< Spells and Feats >", title());
        assertArrayEquals(GameConstants.FEAT_NAMES[0], choices());
        press(FIRE);
        assertTrue(text().startsWith("Rage Duration:  30 sec Cost:  3 MP +4 Str"));
        press(SOFT_RIGHT);
        assertEquals(40, midlet.screenState);
        press(RIGHT);
        assertEquals("<     Character     >", title());
        assertArrayEquals(GameConstants.STAT_LABELS, choices());
        GameLoop game = midlet.session;
        assertEquals(Arrays.asList("Ajan", "Human", "Barbarian", "1", "0", "1000", "8",
            game.maxHp + "/" + game.maxHp, game.maxMana + "/" + game.maxMana, "+5", "5-16", "17",
            "18", "18", "17", "9", "9", "9"), Arrays.asList(values()));
        press(RIGHT);
        assertEquals(35, midlet.screenState);
        press(LEFT);
        assertEquals(36, midlet.screenState);
        press(SOFT_RIGHT);
        assertEquals(26, midlet.screenState);
    }

    @Test
    public void useDrinksPotionsAndEquipsWhatTheClassMayUse() {
        GameLoop game = newGame("Ajan", 0, 4);          // Sorcerer: Quarterstaff, Robe, potions
        GameState hero = midlet.character;
        // Item keys pack the slot in the high 16 bits and the index in the low ones, so slot 2
        // index 1 is the +1 Quarterstaff, key 2 << 16 | 1.
        hero.inventorySlots[5][0] = 1;                  // a Greataxe: not for a Sorcerer
        hero.inventorySlots[2][1] = 1;                  // a Quarterstaff (+1)
        game.hero.hp = 1;
        press(POUND);
        assertTrue(waitFor(() -> midlet.screenState == 35));
        select("Potion of Healing");
        press(SOFT_LEFT);                               // Use
        assertEquals("Use Potion of Healing?", text());
        press(SOFT_LEFT);
        assertEquals(26, midlet.screenState);
        // The potion heals 8, capped at maxHp, and uses up the one potion in slot 0.
        assertEquals(Math.min(game.maxHp, 1 + 8), game.hero.hp);
        assertEquals(0, hero.inventorySlots[0][0]);

        press(POUND);
        assertTrue(waitFor(() -> midlet.screenState == 35));
        select("Greataxe");
        press(SOFT_LEFT);
        // Use on the Greataxe leaves the weapon unchanged, because a Sorcerer may not wield it.
        assertEquals(2 << 16, hero.equipment[1]);      // still the Quarterstaff
        select("Quarterstaff(+1)");
        int attack = game.attackBonus;
        press(SOFT_LEFT);
        assertEquals(2 << 16 | 1, hero.equipment[1]);
        // Equipping the +1 staff raises attack by one and marks its row with a *.
        assertEquals(attack + 1, game.attackBonus);
        assertTrue(choices()[midlet.gameScreen.getSelectedIndex()].startsWith("*Quarterstaff(+1)"));
        hero.inventorySlots[12][0] = 1;                 // Leather Armor: armour value 2
        int armour = game.armorClass;
        // Leaving and reopening the inventory rebuilds its list, so the armour added by hand
        // appears.
        press(RIGHT);
        press(LEFT);                                    // the inventory again, with the armour
        select("Leather Armor");
        press(SOFT_LEFT);
        assertEquals(armour + 2, game.armorClass);
    }

    @Test
    public void fiveBesideTheMerchantBuysAndSells() {
        GameLoop game = newGame("Ajan", 0, 0);
        GameState hero = midlet.character;
        at(game, 256, 80);                              // beside Winthrop
        // One gold piece buys nothing, so the first Buy must show the gold error on screen 39.
        hero.gold = 1;
        press('5');
        assertTrue(waitFor(() -> midlet.screenState == 37));
        assertEquals("<     Buy Items     >", title());
        // The first row's key is split into slot and index the same way to read its price, stock
        // and carried count.
        int key = game.itemKeys[0];
        int price = hero.itemPrice(key, false);
        assertEquals("" + price, values()[0]);
        int stock = hero.shopStock[key >> 16][key & 0xFFFF];
        press(SOFT_LEFT);                               // Buy, without the gold
        assertEquals(39, midlet.screenState);
        assertEquals("You do not have enough gold.", text());
        press(SOFT_LEFT);
        assertEquals(37, midlet.screenState);

        // With exactly the price, buying leaves 0 gold, one item less in stock and one more
        // carried.
        hero.gold = price;
        int carried = hero.inventorySlots[key >> 16][key & 0xFFFF];
        press(SOFT_LEFT);
        assertEquals("You bought " + hero.itemName(key >> 16, key & 0xFFFF, false) + ".", text());
        assertEquals(0, hero.gold);
        assertEquals(stock - 1, hero.shopStock[key >> 16][key & 0xFFFF]);
        assertEquals(carried + 1, hero.inventorySlots[key >> 16][key & 0xFFFF]);
        press(SOFT_LEFT);

        press(RIGHT);
        assertEquals("<    Sell Items    >", title());
        select("*Greataxe");
        // itemPrice with true is the sell price; selling the equipped Greataxe also clears the
        // weapon entry equipment[1] to -1.
        assertEquals("" + hero.itemPrice(5 << 16, true), values()[midlet.gameScreen.getSelectedIndex()]);
        press(SOFT_LEFT);                               // Sell: half price, and no longer equipped
        assertEquals("You sold Greataxe for " + hero.itemPrice(5 << 16, true) + " gold.", text());
        assertEquals(hero.itemPrice(5 << 16, true), hero.gold);
        assertEquals(-1, hero.equipment[1]);
    }

    @Test
    public void chestsMayBeLockedOrTrappedThenGiveTheirLoot() {
        GameLoop game = newGame("Ajan", 0, 1);          // Fighter: Str 18, Dex 18, Studded Leather
        GameState hero = midlet.character;
        game.pause();
        pause(150);
        // Spawning while paused keeps the game from acting on the chest before its flags are set;
        // it lands 16 pixels right of the hero.
        Sprite chest = hero.spawnItem(-1, game.hero.tileX + 16, game.hero.tileY, 0x20000);
        chest.flags |= 0x40000;                         // locked
        game.start();
        dice(0);                                        // 1 + Str 4 fails the 15
        press('5');
        assertTrue(waitFor(() -> midlet.screenState == 41));
        assertEquals("This chest is locked", text());
        assertEquals("[Back][Bash]", softKeys());
        // Back leaves the lock bit set; Bash is then retried with a roll of 14.
        press(SOFT_LEFT);
        assertEquals(26, midlet.screenState);
        assertTrue((chest.flags & 0x40000) != 0);
        press('5');
        assertTrue(waitFor(() -> midlet.screenState == 41));
        dice(13);                                       // 14 + 4 opens it
        press(SOFT_LEFT);
        assertEquals(0, chest.flags & 0x40000);

        // A failed disarm deals 2d6, which with dice(0) is 1 + 1 = 2, and clears the trap bit
        // either way.
        chest.flags |= 0x80000;                         // trapped
        press('5');
        assertTrue(waitFor(() -> midlet.screenState == 42));
        int hp = game.hero.hp;
        dice(0);
        press(SOFT_LEFT);                               // Disarm fails: 2d6 at loot level 1
        assertEquals(hp - 2, game.hero.hp);
        assertEquals(0, chest.flags & 0x80000);

        dice(2);                                        // 3 rolls of item 0, and 2 + 2 + 2 gold at loot level 1
        press('5');
        assertTrue(waitFor(() -> midlet.screenState == 43));
        assertEquals("You have found:", title());
        assertEquals(Arrays.asList("Potion of Healing", "Gold"), Arrays.asList(choices()).subList(0, 2));
        int gold = hero.gold;
        // Taking gold alone adds 2 + 2 + 2 = 6 and keeps the loot screen open; the next Take picks
        // up the three potions, closes it and removes the chest.
        select("Gold");
        press(SOFT_LEFT);                               // Take
        assertEquals(gold + 6, hero.gold);
        assertEquals(43, midlet.screenState);
        int potions = hero.inventorySlots[0][0];
        press(SOFT_LEFT);
        assertEquals(potions + 3, hero.inventorySlots[0][0]);
        assertEquals(26, midlet.screenState);
        assertNull(actorAt(game, chest.tileX, chest.tileY));

        // A drop spawned with item 1 and no flags opens straight to a loot list holding only the
        // Potion of Mana.
        Sprite loot = hero.spawnItem(1, game.hero.tileX + 16, game.hero.tileY, 0);   // a monster's drop
        press('5');
        assertTrue(waitFor(() -> midlet.screenState == 43));
        assertEquals(Arrays.asList("Potion of Mana"), Arrays.asList(choices()));
        assertNotNull(loot);
    }

    @Test
    public void aChestTrapThatKillsTheHeroEndsTheGame() {
        GameLoop game = newGame("Ajan", 0, 1);
        game.pause();
        pause(150);
        Sprite chest = midlet.character.spawnItem(-1, game.hero.tileX + 16, game.hero.tileY, 0x20000);
        // Clearing the lock bit and setting the trap bit lets 5 go straight to the trap screen.
        chest.flags = chest.flags & ~0x40000 | 0x80000; // trapped, not locked
        game.start();
        game.hero.hp = 1;
        dice(0);
        press('5');
        assertTrue(waitFor(() -> midlet.screenState == 42));
        press(SOFT_LEFT);                               // Disarm fails: 2 damage
        // Two damage from 1 hp kills the hero; screen 28 shows at once, and game time frozen over
        // 300 ms shows the loop stopped.
        assertEquals(28, midlet.screenState);
        assertTrue(text().startsWith("You have died."));
        long time = game.gameTime;
        pause(300);
        assertEquals(time, game.gameTime);              // the frame loop no longer runs
        assertEquals(28, midlet.screenState);
        press(SOFT_LEFT);
        assertEquals(3, midlet.screenState);
    }
}
