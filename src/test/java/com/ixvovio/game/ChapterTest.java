/*
 * Drives whole-game runs in the chapter's dungeon and beyond through the Phone helpers. Each test
 * starts a new game, places the hero with at(), moves it with keys, and waits on live midlet and
 * game fields. The tests cover spike traps, the layer animation timer, the floor puzzle that opens
 * a door, the chapter exit with its save, and the last chapter's quest. Tests that fix dice rolls
 * rely on the @After hook to hand the dice back, and JUnit runs that hook after a failing test
 * too.
 */
package com.ixvovio.game;

import org.junit.After;
import org.junit.Test;

import com.ixvovio.util.RecordStoreHelper;

import static com.ixvovio.game.Phone.*;
import static org.junit.Assert.*;

public class ChapterTest {

    /**
     * dice(-1) ends whatever fixed roll a test set, so one test's dice never carry into the next.
     */
    @After
    public void fairDice() {
        dice(-1);
    }

    /** Through the dungeon into the trap hall. */
    private static GameLoop trapHall() {
        // Goes through room 1 and walks down from 176, 270 onto the exit, asserting room 2 was
        // reached, so every caller starts in the trap hall.
        GameLoop game = newGame("Ajan", 0, 1);
        toDungeon(game);
        at(game, 176, 270);
        assertTrue(walk(DOWN, () -> midlet.character.currentRoom == 2));   // the exit at 176, 280
        return game;
    }

    /** Walks down onto the tile whose centre is at (x, y). */
    private static void stepOn(GameLoop game, int x, int y) {
        // Starts 12 pixels above the centre and walks down until tileY is within 2 of it, e.g. y =
        // 176 starts at 164 and stops once tileY >= 174; the pause gives the tile's script time to
        // react.
        at(game, x, y - 12);
        walk(DOWN, () -> game.hero.tileY >= y - 2);
        pause(100);
    }

    private static boolean tileOn(int x, int y, int graphic) {
        // pixelToGrid fills the cell for layer 0 at that pixel, and only the first entry of
        // getTileGraphic's result is compared with the graphic number.
        int[] cell = new int[5];
        midlet.tileMap.pixelToGrid(0, x, y, cell);
        return midlet.tileMap.getTileGraphic(cell, null)[0] == graphic;
    }

    @Test
    public void floorTrapsHurtWhileUpThenReArm() {
        GameLoop game = trapHall();
        // Level 10 with full hit points lets the hero survive several spike hits; updateHeroStats
        // must run before maxHp is read so it follows the new level.
        midlet.character.level = 10;
        game.updateHeroStats();
        game.hero.hp = game.maxHp;
        dice(3);                                        // 1d6 gives 4
        int full = game.hero.hp;
        at(game, 160, 80);                              // on the row of spikes
        // The fixed 4 damage must land, so hp has to fall to full - 4 or lower.
        assertTrue(waitFor(() -> game.hero.hp <= full - 4));
        assertTrue(tileOn(160, 80, 5));                 // while they are up
        int hurt = game.hero.hp;
        // Within 500 ms no second hit may land, but the spikes must strike again within 6 seconds.
        pause(500);
        assertTrue(game.hero.hp >= hurt);               // not again at once
        assertTrue(waitFor(() -> game.hero.hp <= hurt - 3, 6000));

        // Off the spikes, the test waits for them to rise (5) and then just fall (4), then steps
        // back on; 300 ms without damage shows lowered spikes do not hurt.
        at(game, 160, 56);
        assertTrue(waitFor(() -> tileOn(160, 80, 5)));
        assertTrue(waitFor(() -> tileOn(160, 80, 4)));  // just down
        int before = game.hero.hp;
        at(game, 160, 80);
        pause(300);
        assertTrue(game.hero.hp >= before);
    }

    @Test
    public void tileAnimationsAllStepWhenTheLayersTimerFires() {
        GameLoop game = newGame("Ajan", 0, 1);
        // With the loop paused its own frames cannot tick the animations, so only the two calls
        // below move the counters.
        game.pause();                                // no frames of play meanwhile
        pause(150);
        short[][] anims = ((short[][][]) field(midlet.tileMap, "animGrids"))[0];
        anims[1][2] = anims[2][2] = 10;                 // the spikes and the runes
        ((int[][]) field(midlet.tileMap, "layers"))[0][13] = 100;
        midlet.tileMap.tickAnimations(50);
        midlet.tileMap.tickAnimations(50);
        assertEquals(9, anims[1][2]);
        assertEquals(9, anims[2][2]);
        // Resumes the loop that was paused above.
        game.start();
    }

    @Test
    public void walkingOverPuzzleTilesSwitchesThemAndTheRightPatternOpensTheDoor() {
        GameLoop game = trapHall();
        // Holding down for 500 ms from 160, 212 must leave the hero above 220, so the door row is
        // still closed before the puzzle.
        at(game, 160, 212);
        hold(DOWN, 500);
        assertTrue(game.hero.tileY < 220);              // the door is shut
        // Graphic 9 is a tile switched on and 8 switched off; the pattern left, right with middle
        // toggled twice, then right tile, leaves on, off, on.
        stepOn(game, 96, 176);                          // first tile on
        assertTrue(waitFor(() -> tileOn(96, 176, 9)));
        stepOn(game, 160, 176);                         // second tile on, then off again
        assertTrue(waitFor(() -> tileOn(160, 176, 9)));
        stepOn(game, 160, 176);
        assertTrue(waitFor(() -> tileOn(160, 176, 8)));
        // The door graphic 11 must not appear before the third tile completes the pattern.
        assertFalse(tileOn(160, 224, 11));
        stepOn(game, 224, 176);                         // third tile on: on, off, on
        assertTrue(waitFor(() -> tileOn(160, 224, 11), 3000));
        assertTrue(waitFor(() -> actorAt(game, 272, 200) != null));       // and a chest at point 2
        at(game, 160, 212);
        // Once the door is open the hero can walk past y 236.
        assertTrue(walk(DOWN, () -> game.hero.tileY > 236));
    }

    @Test
    public void theChapterExitAsksThenLoadsTheNextChapterForGood() {
        GameLoop game = trapHall();
        GameState hero = midlet.character;
        // 77 gold is set so the test can check it survives the chapter change.
        hero.gold = 77;
        stepOn(game, 160, 272);
        assertTrue(waitFor(() -> midlet.screenState == 44));
        assertEquals("Leave this chapter?", text());
        // Declining returns to play, screen 26 with game state 4, and the chapter index stays 0.
        press(SOFT_RIGHT);                              // No
        assertEquals(26, midlet.screenState);
        assertEquals(4, game.state);
        assertEquals(0, hero.loadedLevel);

        at(game, 160, 256);
        stepOn(game, 160, 272);
        assertTrue(waitFor(() -> midlet.screenState == 44));
        press(SOFT_LEFT);                               // Yes
        // Accepting loads chapter index 1 at room 0 with the hero at 160, 48, keeping gold and
        // name.
        assertEquals(1, hero.loadedLevel);
        assertEquals(0, hero.currentRoom);
        assertEquals(160, game.hero.tileX);
        assertEquals(48, game.hero.tileY);
        assertEquals(77, hero.gold);
        assertEquals("Ajan", hero.playerName);
        // Save record 1 in the "bg" store growing past one byte shows the new chapter was written;
        // Continue from the main menu must then reopen chapter index 1.
        assertTrue(waitFor(() -> RecordStoreHelper.getRecordSize("bg", 1) > 1));
        pause(300);
        mainMenu();
        press(FIRE);                                    // Continue: chapter 2
        assertTrue(waitFor(() -> midlet.screenState == 26 && midlet.session != null));
        assertEquals(1, midlet.character.loadedLevel);
    }

    @Test
    public void theLastChaptersQuestEndsTheGameWithoutGameOver() {
        GameLoop game = newGame("Ajan", 0, 1);
        // Queuing action 18 with argument 0 raises the chapter exit prompt directly, skipping the
        // walk.
        midlet.scripts.queueActions(new short[] {18, 0}, 0, 1);   // the chapter exit
        assertTrue(waitFor(() -> midlet.screenState == 44));
        press(SOFT_LEFT);
        assertEquals(1, midlet.character.loadedLevel);
        // Giving the seal by hand meets the quest condition checked when talking to Duke Eltan.
        midlet.character.inventorySlots[17][0] = 1;     // the Ducal Seal
        at(game, 96, 64);                               // beside Duke Eltan
        press('5');
        assertTrue(waitFor(() -> midlet.screenState == 34));
        assertTrue(text().startsWith("Duke Eltan: The Ducal Seal!"));
        press(FIRE);
        // The game ends on the main menu, screen 3, with the session cleared, not on death screen
        // 28.
        assertTrue(waitFor(() -> midlet.screenState == 3));
        assertNull(midlet.session);
    }
}
