/*
 * Tests the feats of each class in a running game. hero() builds a character with newGame, then
 * pauses the loop to remove other actors and to set the level and full mana. monster() pauses the
 * loop in the same way to spawn an enemy relative to the hero. Key '3' moves chosenFeat to the
 * next feat known at the current level, '2' uses it, and '5' attacks game.target. dice fixes every
 * roll so each damage can be checked exactly, and fairDice restores random rolls after each test.
 */
package com.ixvovio.game;

import org.junit.After;
import org.junit.Test;

import static com.ixvovio.game.Phone.*;
import static org.junit.Assert.*;

public class SpellTest {

    static final int KOBOLD = 2, SKELETON = 3, GIBBERLING = 4, SAREVOK = 5;

    @After
    public void fairDice() {
        dice(-1);
    }

    /** A hero of the class at the level, with full mana, and no one else in its room. */
    private static GameLoop hero(int characterClass, int level) {
        GameLoop game = newGame("Ajan", 0, characterClass);
        // The loop is paused and a frame is let pass before actors change, so removeActor does not
        // overlap a frame that is walking game.actors. Actors with state 0 or 1 stay.
        game.pause();
        pause(150);
        for (Sprite s : game.actors) {
            if (s.state > 1) {
                game.removeActor(s);
            }
        }
        midlet.character.level = level;
        // updateHeroStats runs before mana is filled, so that maxMana matches the new level, and
        // runs again afterwards so the derived values pick up the full mana.
        game.updateHeroStats();
        midlet.character.mana = game.maxMana;
        game.updateHeroStats();
        game.start();
        return game;
    }

    /** A monster this far right of the hero. */
    private static Sprite monster(GameLoop game, int index, int dx) {
        return monster(game, index, dx, 0);
    }

    private static Sprite monster(GameLoop game, int index, int dx, int dy) {
        game.pause();
        pause(150);
        Sprite s = midlet.character.spawnMonster(index, game.hero.tileX + dx, game.hero.tileY + dy);
        game.start();
        return s;
    }

    private static void choose(GameLoop game, int feat) {
        // Presses '3' at most eight times, 100 ms apart, until the feat comes up, and fails the
        // test if it never does.
        for (int i = 0; i < 8 && game.chosenFeat != feat; i++) {
            press('3');
            pause(100);
        }
        assertEquals(feat, game.chosenFeat);
    }

    private static void use(GameLoop game, int feat) {
        choose(game, feat);
        press('2');
        pause(150);
    }

    @Test
    public void threeChoosesTheNextFeatKnownAtTheLevel() {
        GameLoop game = hero(4, 1);                     // Sorcerer
        assertEquals(-1, game.chosenFeat);
        // At level 1 the cycle goes 0, 3, 0: feats 1 and 2 are skipped and it wraps from 3 back to
        // 0. At level 3 the cycle continues from 0 through 1, 2 and 3.
        int[] order = {0, 3, 0};                        // Magic Missile, Sleep
        for (int feat : order) {
            press('3');
            assertTrue(waitFor(() -> game.chosenFeat == feat));
        }
        midlet.character.level = 3;                     // Shield and Bull's Strength come at 3
        for (int feat : new int[] {1, 2, 3, 0}) {
            press('3');
            assertTrue(waitFor(() -> game.chosenFeat == feat));
        }

        GameLoop barbarian = hero(0, 1);                // Damage Reduction is always on: not chosen
        press('3');
        pause(150);
        press('3');
        assertTrue(waitFor(() -> barbarian.chosenFeat == 0));
    }

    @Test
    public void twoUsesTheFeatForItsManaAndTime() {
        GameLoop game = hero(0, 1);                     // Barbarian
        int attack = game.attackBonus, armour = game.armorClass, hp = game.maxHp;
        // With 2 mana, below Rage's cost of 3, using the feat only shows a message and sets no
        // effect. Feat 0 stays chosen, so the next '2' alone uses it: 9 - 3 = 6 mana.
        midlet.character.mana = 2;
        use(game, 0);                                   // Rage costs 3
        assertEquals("Not enough mana.", String.join(" ", (String[]) field(midlet.gameScreen, "messageLines")));
        assertEquals(0, game.hero.effects);

        midlet.character.mana = 9;
        press('2');
        assertTrue(waitFor(() -> game.hero.effects == GameLoop.RAGE));
        assertEquals(6, midlet.character.mana, 1);     // a point may come back meanwhile
        assertEquals(attack + 2, game.attackBonus);     // +4 Str
        assertEquals(armour - 2, game.armorClass);
        assertEquals(hp + 2, game.maxHp);               // +4 Con
        // Moving gameTime 30 seconds ahead lets the loop end Rage on a later frame and restore the
        // attack bonus.
        game.gameTime += 30000;
        assertTrue(waitFor(() -> game.hero.effects == 0));
        assertEquals(attack, game.attackBonus);

        dice(5);                                        // Damage Reduction: 1d6 gives 6, less 1
        int before = game.hero.hp;
        game.applyDamage(game.hero, 0, -6);
        assertEquals(before - 5, game.hero.hp);
    }

    @Test
    public void paladinCuresBlessesAndSmitesEvil() {
        GameLoop game = hero(2, 5);
        // dice(4) makes a d8 give 4 % 8 + 1 = 5. At level 5 that heals 5 + 5, so 1 hit point
        // becomes 11.
        game.hero.hp = 1;
        dice(4);                                        // every die rolls 5
        use(game, 1);                                   // Cure Light: 1d8 + 5 at most
        assertEquals(11, game.hero.hp);
        assertTrue(game.hero.sparkles > 0);             // the sparkles
        int attack = game.attackBonus;
        use(game, 0);                                   // Bless: 30 seconds a level
        assertEquals(attack + 1, game.attackBonus);
        // At level 5 Bless lasts 150 seconds, so the bonus still holds after 140 seconds and is
        // gone after 151.
        game.gameTime += 140000;
        pause(300);
        assertEquals(attack + 1, game.attackBonus);
        game.gameTime += 11000;
        assertTrue(waitFor(() -> game.attackBonus == attack));

        Sprite skeleton = monster(game, SKELETON, 14);  // evil, AC 13
        skeleton.hp = 100;
        use(game, 3);                                   // Smite Evil: + level on the next attack
        // dice(9) makes the d20 give 10, which hits AC 13 with the hero's bonus, and the d8 give 9
        // % 8 + 1 = 2. Smite adds the level, 5, and its effect bit is cleared after the hit.
        dice(9);                                        // 10 hits; 1d8 gives 2
        int damage = 2 + game.damageBonus;
        game.target = skeleton;
        press('5');
        assertTrue(waitFor(() -> skeleton.hp < 100));
        assertEquals(100 - damage - 5, skeleton.hp);
        assertEquals(0, game.hero.effects & GameLoop.SMITE_EVIL);
    }

    @Test
    public void fighterPowerAttackCleavesAndWhirlwinds() {
        GameLoop game = hero(1, 3);
        int damage = game.damageBonus;
        // At level 3 Power Attack adds 1 plus 1 for the level above 1st, so the damage bonus grows
        // by 2.
        use(game, 0);                                   // Power Attack: +1, +1 per 2 levels above 1st
        assertEquals(damage + 2, game.damageBonus);

        Sprite first = monster(game, KOBOLD, 14);
        Sprite second = monster(game, KOBOLD, -14);
        Sprite far = monster(game, KOBOLD, 60);
        first.hp = second.hp = 50;
        dice(9);
        midlet.character.level = 5;
        game.updateHeroStats();
        use(game, 2);                                   // Whirlwind: every enemy beside
        assertTrue(first.hp < 50 && second.hp < 50);
        assertEquals(6, far.hp);

        pause(1100);
        first.hp = 1;
        second.hp = 1;
        game.target = first;
        press('5');
        // Either case counts as down: the sprite has left state 2, or it is still present with no
        // hit points. The check does not rely on when dead actors are removed.
        assertTrue(waitFor(() -> first.state != 2 || first.template != null && first.hp <= 0));
        game.target = second;
        press('5');                                     // Cleave: another attack at once
        assertTrue(waitFor(() -> second.hp <= 0 || second.state != 2, 500));
    }

    @Test
    public void rogueHidesShootsFromAfarAndSneakAttacks() {
        GameLoop game = hero(3, 4);
        // The skeleton is aggressive, but while Stealth is on it stays at the same x for 500 ms.
        Sprite skeleton = monster(game, SKELETON, 60); // aggressive
        use(game, 0);                                   // Stealth
        int x = skeleton.tileX;
        pause(500);
        assertEquals(x, skeleton.tileX);                // it does not see the hero

        // Setting slot 1 to 3 << 16 equips the Short Bow. updateHeroStats then sets damageBonus to
        // the Strength modifier plus 3.
        midlet.character.equipment[1] = 3 << 16;       // the Short Bow
        game.updateHeroStats();
        assertEquals(GameLoop.modifier(midlet.character.attributes[0]) + 3, game.damageBonus);
        skeleton.hp = 100;
        dice(9);                                        // 10 + attack hits AC 13; 1d6 gives 4
        game.target = skeleton;
        use(game, 3);                                   // Sneak Attack: 2d6 at level 4
        press('5');                                     // from 60 pixels away
        assertTrue(waitFor(() -> skeleton.hp < 100));
        // With dice(9) a d6 gives 9 % 6 + 1 = 4, and Sneak Attack's 2d6 at level 4 gives 8, so the
        // skeleton loses 4 + damageBonus + 8.
        assertEquals(100 - 4 - game.damageBonus - 8, skeleton.hp);
    }

    @Test
    public void sorcererSpellsReachEnemiesInRangeButNotTheImmune() {
        GameLoop game = hero(4, 9);
        Sprite kobold = monster(game, KOBOLD, 30);
        Sprite skeleton = monster(game, SKELETON, -30); // sleep, fear and poison immune
        Sprite far = monster(game, GIBBERLING, 120);
        Sprite sarevok = monster(game, SAREVOK, 40);    // fire immune, magic resistant
        game.pause();
        // The loop is paused while the flags are changed. Clearing bit 1 leaves Sarevok unangered,
        // the same bit the test later sets to anger the kobold.
        sarevok.flags &= ~1;
        skeleton.flags &= ~0x8000;                      // let them stand
        sarevok.flags &= ~0x8000;
        far.flags &= ~0x8000;
        game.start();

        choose(game, 3);                                // Sleep
        press('2');
        // Polls every 5 ms so it catches actionType 1, the ring, while it is shown.
        boolean ring = false;
        for (int i = 0; i < 100 && !ring; i++) {
            ring = game.actionType == 1;
            pause(5);
        }
        assertTrue(ring);
        pause(150);
        // After Sleep the checked flag is set only on the kobold 30 pixels away. It is not set on
        // the skeleton, on the gibberling 120 pixels away or on Sarevok.
        assertTrue((kobold.flags & 0x800000) != 0);
        assertEquals(0, skeleton.flags & 0x800000);
        assertEquals(0, far.flags & 0x800000);
        assertEquals(0, sarevok.flags & 0x800000);
        int x = kobold.tileX;
        kobold.flags |= 1;                              // angered, yet asleep it does not act
        pause(400);
        assertEquals(x, kobold.tileX);

        // dice(2) gives 2 % sides + 1 = 3 on a d4, d6 or d20.
        dice(2);                                        // every d4 rolls 3, every d6 3, every d20 3
        game.target = sarevok;
        use(game, 0);                                   // Magic Missile
        assertEquals(20, sarevok.hp);
        skeleton.hp = 100;
        game.target = skeleton;
        press('2');
        pause(150);
        // Sarevok keeps 20 hit points through Magic Missile. The skeleton takes 5 missiles of 3 +
        // 1 = 4, so 20 damage.
        assertEquals(100 - 5 * 4, skeleton.hp);         // 5 missiles of 1d4 + 1 at level 9

        Sprite gibberling = monster(game, GIBBERLING, 0, 20);
        gibberling.hp = 100;
        // The gibberling is 20 pixels below the hero. Fireball's 9d6 at 3 each does 27 to it and
        // to the skeleton, which drops from 80 to 53. Sarevok and the far gibberling keep their
        // hit points.
        use(game, 4);                                   // Fireball: 9d6
        assertEquals(100 - 27, gibberling.hp);
        assertEquals(80 - 27, skeleton.hp);
        assertEquals(20, sarevok.hp);
        assertEquals(8, far.hp);

        use(game, 5);                                   // Fear: it runs away
        assertTrue((gibberling.flags & 0x40000) != 0);
        int y = gibberling.tileY;
        // The scared gibberling's tileY grows, so it moves further below the hero.
        assertTrue(waitFor(() -> gibberling.tileY > y + 4));

        Sprite weak = monster(game, KOBOLD, -20);
        // With every d20 at 3, the kobold fails the save against 15 and leaves state 2. The
        // skeleton's hit points do not change.
        use(game, 7);                                   // Cloudkill: the weak die but for a save of 15
        assertNotEquals(2, weak.state);
        assertEquals(80 - 27, skeleton.hp);             // poison immune

        // Mana is refilled before Stoneskin, which cuts the 12 damage by 10, so the hero loses 2.
        midlet.character.mana = game.maxMana;
        use(game, 6);                                   // Stoneskin: 10 points less per attack
        int hp = game.hero.hp;
        game.applyDamage(game.hero, 0, -12);
        assertEquals(hp - 2, game.hero.hp);
    }
}
