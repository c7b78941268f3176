/*
 * Covers movement and the world around the hero: walls and actors block it, the camera follows,
 * exits join rooms that keep their actors, and scripts fire on entry, on tiles and on the clock.
 * It also tests the map and pause screens and saving, with Continue restoring a game and New Game
 * overwriting it. Each test starts a new game and acts only through keys, at() placement and the
 * script queue. It then checks midlet state, game fields and the "bg" record store.
 */
package com.ixvovio.game;

import org.junit.Test;

import com.ixvovio.util.RecordStoreHelper;

import static com.ixvovio.game.Phone.*;
import static org.junit.Assert.*;

public class ExploreTest {

    @Test
    public void walkingStopsAtWallsAndActorsAndTheCameraFollows() {
        GameLoop game = newGame("Ajan", 0, 0);
        assertTrue(walk(DOWN, () -> game.hero.tileY > 56));
        // Direction 2 is down and 1 is right, as read back after each walk.
        assertEquals(2, game.hero.direction);
        assertTrue(walk(RIGHT, () -> game.hero.tileX > 170));
        assertEquals(1, game.hero.direction);
        // Once scrolled, the camera keeps the hero 88 pixels from its left edge.
        assertEquals(game.hero.tileX - 88, midlet.tileMap.cameraX);
        int x = game.hero.tileX;
        press('4');
        // A single press of 4 moves the hero exactly 3 pixels left.
        assertTrue(waitFor(() -> game.hero.tileX == x - 3));

        // Holding up for 1.5 seconds reaches the top wall; the hero must stop between 8 and 24,
        // and a further 300 ms must not move it.
        hold(UP, 1500);                                 // the wall along the top
        int top = game.hero.tileY;
        assertTrue(top > 8 && top < 24);
        hold(UP, 300);
        assertEquals(top, game.hero.tileY);

        at(game, 130, 96);                              // Gorion stands at 96, 96
        hold(LEFT, 1000);
        // Walking left from 130 into Gorion at 96 must stop the hero between 100 and 110, so
        // actors block movement like walls.
        assertTrue(game.hero.tileX > 100 && game.hero.tileX < 110);
    }

    @Test
    public void exitsJoinRoomsWhichKeepTheirActors() {
        GameLoop game = newGame("Ajan", 0, 0);
        toDungeon(game);                                // through the exit at 160, 272
        assertEquals(160, game.hero.tileX);             // room 1, point 0
        assertEquals(32, game.hero.tileY);
        Sprite kobold = actorAt(game, 96, 96);
        // The kobold is given a hit point value it does not spawn with, so finding it again later
        // proves the room kept its actor rather than making a new one.
        kobold.hp = 3;

        walk(DOWN, () -> game.hero.tileY > 40);
        assertTrue(walk(UP, () -> midlet.character.currentRoom == 0));      // back onto it
        // Back in room 0 the hero arrives at y 272, the other end of the same exit.
        assertEquals(272, game.hero.tileY);
        walk(UP, () -> game.hero.tileY < 264);
        assertTrue(walk(DOWN, () -> midlet.character.currentRoom == 1));
        assertEquals(3, actorAt(game, 96, 96).hp);
    }

    @Test
    public void scriptsRunOnEnteringOnTilesAndOnTheClock() {
        GameLoop game = newGame("Ajan", 0, 0);
        // The save record is written on entering the game, so the test waits until it holds more
        // than one byte.
        assertTrue(waitFor(() -> RecordStoreHelper.getRecordSize("bg", 1) > 1));  // action 20
        at(game, 160, 116);
        assertTrue(walk(DOWN, () -> {                   // onto the sign at 160, 128
            String[] lines = (String[]) field(midlet.gameScreen, "messageLines");
            return lines != null && String.join(" ", lines).startsWith("A sign:");
        }));

        int gold = midlet.character.gold;
        // Two actions are queued: 7 gives 50 gold and stops on its message, and 14 sets flag bit 9
        // only after FIRE dismisses that message.
        midlet.scripts.queueActions(new short[] {7, 50, 14, 9}, 0, 2);
        assertTrue(waitFor(() -> midlet.screenState == 34));   // action 7 pauses on its message
        assertEquals("You received 50 gold.", text());
        assertEquals(gold + 50, midlet.character.gold);
        press(FIRE);
        assertEquals(26, midlet.screenState);
        assertTrue(waitFor(() -> (midlet.scripts.flags & 1 << 9) != 0));

        toDungeon(game);
        at(game, 160, 132);
        assertTrue(walk(DOWN, () -> actorAt(game, 288, 160) != null));      // the alarm plate at 160, 144
                                                                            // spawns a kobold at point 2
        int angry = 0;
        // Only one actor may be alive and angered: the kobold spawned by the plate.
        for (Sprite s : game.actors) {
            angry += s.state == 2 && (s.flags & 1) != 0 ? 1 : 0;
        }
        assertEquals(1, angry);

        // State 0 removes the spawned kobold so a fresh spawn can be seen; adding 60 seconds of
        // game time makes the timed ambush script run.
        actorAt(game, 288, 160).state = 0;
        game.gameTime += 60000;                         // the ambush every 60 seconds
        assertTrue(waitFor(() -> actorAt(game, 288, 160) != null));
    }

    @Test
    public void theAmbushPutsItsMonsterOnPointTwoUnlessTheHeroStandsThere() {
        GameLoop game = newGame("Ajan", 0, 0);
        toDungeon(game);                                // at 160, 32, far from point 2 at 288, 160
        // Action 12 with 2 and 11 with 0 is the ambush; the first run, with the hero far away,
        // puts a monster on point 2.
        short[] ambush = {12, 2, 11, 0};
        midlet.scripts.queueActions(ambush, 0, 2);
        assertTrue(waitFor(() -> actorAt(game, 288, 160) != null));
        actorAt(game, 288, 160).state = 0;

        // With the hero on point 2 a second run must add no monster, so the count of state-2
        // actors before and after must be equal.
        at(game, 288, 160);
        int monsters = 0;
        for (Sprite s : game.actors) {
            monsters += s.state == 2 ? 1 : 0;
        }
        midlet.scripts.queueActions(ambush, 0, 2);
        pause(300);
        for (Sprite s : game.actors) {
            monsters -= s.state == 2 ? 1 : 0;
        }
        assertEquals(0, monsters);
    }

    @Test
    public void starShowsTheMapAndOkReturns() {
        GameLoop game = newGame("Ajan", 0, 0);
        press(STAR);
        // State 6 is the map view; it must survive a trip through the pause menu, scroll the
        // camera with the arrows, and return to play (state 4) on Ok without game time having
        // moved.
        assertTrue(waitFor(() -> game.state == 6));
        assertEquals("[Exit][Ok]", softKeys());
        press(SOFT_RIGHT);                              // Exit: the pause menu
        assertEquals(27, midlet.screenState);
        press(FIRE);                                    // Return to game: the map view as it was
        assertEquals(6, game.state);
        assertEquals("[Exit][Ok]", softKeys());
        int x = midlet.tileMap.cameraX;
        hold(RIGHT, 300);
        assertTrue(midlet.tileMap.cameraX > x);
        long time = game.gameTime;
        press(SOFT_LEFT);
        assertEquals(4, game.state);
        assertEquals(time, game.gameTime);
        assertEquals("[Exit]", softKeys());
    }

    @Test
    public void pauseStopsPlayUntilReturnAndExitEndsTheSession() {
        GameLoop game = newGame("Ajan", 0, 0);
        // SOFT_RIGHT opens pause menu 27, and gameTime must stay put while it is shown.
        press(SOFT_RIGHT);
        assertEquals(27, midlet.screenState);
        assertArrayEquals(GameConstants.INGAME_MENU_ITEMS, choices());
        long time = game.gameTime;
        pause(300);
        assertEquals(time, game.gameTime);
        press(FIRE);
        assertEquals(26, midlet.screenState);
        assertTrue(waitFor(() -> game.gameTime > time));

        // hideNotify alone must open the pause menu; DOWN then FIRE picks the second item, which
        // ends the session and returns to the main menu.
        midlet.gameScreen.hideNotify();                 // the phone hides the game
        assertEquals(27, midlet.screenState);
        press(DOWN);
        press(FIRE);
        assertEquals(3, midlet.screenState);
        assertNull(midlet.session);
    }

    @Test
    public void continueRestoresTheSavedGameAndNewGameErasesIt() {
        // Race 1, class 3, a hurt kobold, flag bit 7 and action 20 build state that Continue must
        // bring back.
        GameLoop game = newGame("Ajan", 1, 3);
        toDungeon(game);
        Sprite kobold = actorAt(game, 96, 96);
        kobold.hp = 2;
        midlet.scripts.flags |= 1 << 7;
        midlet.scripts.queueActions(new short[] {20, 0}, 0, 1);
        pause(300);
        // Seconds and inventory row 3 are copied before leaving so they can be compared after
        // loading.
        int seconds = game.seconds;
        int[] inventory = midlet.character.inventorySlots[3].clone();
        mainMenu();
        assertArrayEquals(GameConstants.MAIN_MENU_ITEMS, choices());

        press(FIRE);                                    // Continue
        assertTrue(waitFor(() -> midlet.screenState == 26 && midlet.session != null));
        GameLoop loaded = midlet.session;
        GameState hero = midlet.character;
        assertEquals("Ajan", hero.playerName);
        assertEquals(1, hero.raceIndex);
        assertEquals(3, hero.classIndex);
        assertEquals(1, hero.currentRoom);
        assertArrayEquals(inventory, hero.inventorySlots[3]);
        assertEquals(2, actorAt(loaded, 96, 96).hp);
        assertTrue((midlet.scripts.flags & 1 << 7) != 0);
        // A drift of one second is allowed for time that passes around the save.
        assertEquals(seconds, loaded.seconds, 1);
        assertTrue(loaded.hero.isVisible());

        // Starting a new game writes its own save over the old one, which shows up as the new
        // player name in the record.
        newGame("Vicon", 0, 0);                         // over the saved game
        assertTrue(waitFor(() -> "Vicon".equals(savedName())));
    }

    /**
     * Skips the record's first 12 bytes to reach the name written with writeUTF; any failure, such
     * as a missing record, returns null so waitFor keeps polling.
     */
    private static String savedName() {
        try {
            java.io.DataInputStream in = RecordStoreHelper.openRecordStream("bg", 1);
            in.skipBytes(12);
            return in.readUTF();
        } catch (Exception e) {
            return null;
        }
    }
}
