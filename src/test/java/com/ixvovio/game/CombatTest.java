/*
 * Checks targeting, talking and fighting through key presses on a running game: 0 cycles the
 * target, 8 shows its hit points, and 5 talks to or attacks what stands beside the hero. Fixed
 * dice make each attack and counter-attack exact, and the @After hook restores random rolls.
 * Outcomes are read from midlet fields and, through reflection, from the game screen's private
 * hint and message text.
 */
package com.ixvovio.game;

import org.junit.After;
import org.junit.Test;

import static com.ixvovio.game.Phone.*;
import static org.junit.Assert.*;

public class CombatTest {

    @After
    public void fairDice() {
        dice(-1);
    }

    /**
     * Reads the private hintText, which shows the target's name or the result of the last attack,
     * such as Miss.
     */
    private static String hint() {
        return (String) field(midlet.gameScreen, "hintText");
    }

    @Test
    public void zeroSelectsWhatIsInViewAndEightScansIt() {
        GameLoop game = newGame("Ajan", 0, 0);
        // Room 0 holds Gorion (state 2) and a chest (state 3) in either order, so the first
        // selection decides which name is expected.
        press('0');
        assertTrue(waitFor(() -> game.target != null));
        Sprite first = game.target;
        assertEquals(first.state == 2 ? "Gorion" : "Chest", hint());
        press('0');
        assertTrue(waitFor(() -> game.target != first && game.target != null));
        Sprite gorion = first.state == 2 ? first : game.target;
        Sprite chest = first.state == 3 ? first : game.target;
        assertEquals(2, GameLoop.getStance(gorion));    // friendly: the green ring
        assertEquals(0, GameLoop.getStance(chest));

        // Pressing 0 cycles through both, so the loop reaches Gorion.
        while (game.target != gorion) {
            press('0');
            pause(100);
        }
        assertEquals("Gorion", hint());
        press('8');
        assertTrue(waitFor(() -> midlet.screenState == 34));
        assertEquals("Gorion Hit points:  20/20", text());
        press(FIRE);
        assertEquals(26, midlet.screenState);
    }

    @Test
    public void fiveBesideAnNpcRunsItsScript() {
        GameLoop game = newGame("Ajan", 0, 0);
        // Gold is taken before talking so the script's 100 can be checked exactly.
        int gold = midlet.character.gold;
        at(game, 96, 80);                               // beside Gorion
        press('5');
        assertTrue(waitFor(() -> midlet.screenState == 34));
        assertTrue(text().startsWith("Gorion: Take this gold"));
        // Each FIRE moves to the script's next message; the wait matches on the text because the
        // same screen 34 shows every message.
        for (String next : new String[] {"You received 100 gold.", "You received Potion of Healing",
            "You received 250 experience."}) {
            press(FIRE);
            assertTrue(waitFor(() -> midlet.screenState == 34 && text().equals(next)));
        }
        press(FIRE);
        assertEquals(gold + 100, midlet.character.gold);
        assertEquals(250, midlet.character.experience);
        // Flag bit 0 records that the gift was given, so talking again runs the second branch
        // about the puzzle.
        assertTrue(waitFor(() -> (midlet.scripts.flags & 1) != 0));
        press('5');
        assertTrue(waitFor(() -> midlet.screenState == 34));
        assertTrue(text().startsWith("Gorion: The puzzle"));
        press(FIRE);
    }

    @Test
    public void attacksRollD20AgainstArmourAndKillsGiveExperience() {
        GameLoop game = newGame("Ajan", 0, 0);          // Str 18: attack +5, Greataxe 1d12+4, x3
        toDungeon(game);
        Sprite kobold = actorAt(game, 96, 96);          // AC 12, 6 hit points
        assertEquals(1, GameLoop.getStance(kobold));
        // 60 hit points keep the kobold alive through three hits so each hit's damage can be
        // measured exactly.
        kobold.hp = 60;
        at(game, 96, 80);
        dice(0);                                        // a natural 1 misses
        press('5');
        assertTrue(waitFor(() -> "Miss".equals(hint())));
        assertEquals(60, kobold.hp);
        pause(1200);
        dice(9);                                        // 10 + 5 hits AC 12: 10 + 4 damage
        press('5');
        // 60 - 14 = 46, then the critical's 36 brings it to 10.
        assertTrue(waitFor(() -> kobold.hp == 46));
        assertTrue((kobold.flags & 1) != 0);            // angered: its bar shows and it chases
        pause(1200);
        dice(19);                                       // a natural 20 confirmed: (8 + 4) x 3
        press('5');
        assertTrue(waitFor(() -> kobold.hp == 10));
        pause(1200);
        // 950 plus 100 for the kill gives 1050, past 1000, so the hero reaches level 2 with 3000
        // as the next threshold and max hit points double.
        midlet.character.experience = 950;
        int maxHp = game.maxHp;
        dice(9);
        press('5');                                     // 14 kills it
        assertTrue(waitFor(() -> kobold.state != 2));
        assertEquals(1050, midlet.character.experience);
        assertEquals(2, midlet.character.level);
        assertEquals(3000, midlet.character.experienceNeeded);
        assertEquals(2 * maxHp, game.maxHp);
        assertEquals("You have reached level 2!",
            String.join(" ", (String[]) field(midlet.gameScreen, "messageLines")));
        assertNotNull(actorAt(game, 96, 96));           // its loot, 10 <= 50 %
        assertEquals(3, actorAt(game, 96, 96).state);
    }

    @Test
    public void monstersChaseAndHitBackUntilTheHeroDies() {
        GameLoop game = newGame("Ajan", 0, 0);
        toDungeon(game);
        // The skeleton is aggressive, so standing at 192, 150 draws it up towards the hero.
        Sprite skeleton = actorAt(game, 192, 208);      // aggressive
        at(game, 192, 150);
        assertTrue(waitFor(() -> skeleton.tileY < 200));
        int hp = game.hero.hp;
        dice(19);                                       // a natural 20 hits: 1d6 gives 2
        assertTrue(waitFor(() -> game.hero.hp == hp - 2));
        assertEquals(hp - 2, game.hero.hp);
        // The health bar is 54 pixels wide at full hp and scales as hp * 54 / maxHp with integer
        // division.
        assertEquals((hp - 2) * 54 / game.maxHp, game.hero.hpBarWidth);

        // At 2 hp the next hit of 2 kills the hero and opens death screen 28; SOFT_LEFT there goes
        // to the main menu, screen 3, and drops the session.
        game.hero.hp = 2;
        assertTrue(waitFor(() -> midlet.screenState == 28));
        assertTrue(text().startsWith("You have died."));
        press(SOFT_LEFT);
        assertEquals(3, midlet.screenState);
        assertNull(midlet.session);
    }

    @Test
    public void hitPointsComeBackOverTime() {
        GameLoop game = newGame("Ajan", 0, 0);          // Con 17: a point every 5 seconds
        game.hero.hp = 3;
        // From 3 hp the first regained point must come within 7 seconds, leaving 2 seconds over
        // the 5-second rate.
        assertTrue(waitFor(() -> game.hero.hp > 3, 7000));
    }
}
