/*
 * Builds a character through the name form (state 20), the race list (21), the class list (22) and
 * the ability screen (23), and ends on the controls screen (24). The name form is an LCDUI Form,
 * so Ok is sent through commandAction; press only feeds keys to the game canvas. Back steps one
 * screen at a time and keeps the typed name. Re-entering the ability screen deals out the points
 * again. The second test checks that the first room is running after newGame.
 */
package com.ixvovio.game;

import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

import org.junit.Test;

import static com.ixvovio.game.Phone.*;
import static org.junit.Assert.*;

public class NewGameTest {

    @Test
    public void createACharacterStepByStep() {
        nameForm();
        Form form = (Form) midlet.display.getCurrent();
        // With no name typed, Ok leads to message screen 1, and its right soft key goes back to
        // the form.
        midlet.commandAction(midlet.okCommand, form);   // no name
        assertEquals(1, midlet.screenState);
        assertEquals("Please choose a name.", text());
        press(SOFT_RIGHT);
        assertEquals(20, midlet.screenState);

        form = (Form) midlet.display.getCurrent();
        ((TextField) form.get(1)).setString("Imoen");
        midlet.commandAction(midlet.okCommand, form);
        // Two DOWNs pick index 2 of RACE_NAMES and three pick index 3 of CLASS_NAMES, and the hero
        // record stores these as raceIndex and classIndex.
        assertArrayEquals(GameConstants.RACE_NAMES, choices());
        press(DOWN);
        press(DOWN);
        press(FIRE);                                    // Elf
        assertArrayEquals(GameConstants.CLASS_NAMES, choices());
        press(DOWN);
        press(DOWN);
        press(DOWN);
        press(FIRE);                                    // Rogue
        assertEquals(23, midlet.screenState);
        GameState hero = midlet.character;
        assertEquals("Imoen", hero.playerName);
        assertEquals(2, hero.raceIndex);
        assertEquals(3, hero.classIndex);
        assertEquals(10, hero.attributes[0]);           // Rogue 10 Str, Elf +0
        assertEquals(18, hero.attributes[1]);           // Rogue 16 Dex, Elf +2
        assertEquals(8, hero.attributes[2]);            // Rogue 10 Con, Elf -2

        // The cursor starts on row 0, Strength, with 10 points. LEFT is refused at the minimum,
        // and each accepted RIGHT costs one point.
        press(LEFT);                                    // not below the class and race minimum
        assertEquals(10, hero.attributes[0]);
        assertEquals(10, hero.actionPoints);
        press(RIGHT);
        assertEquals(11, hero.attributes[0]);
        assertEquals(9, hero.actionPoints);
        assertEquals("Points left:  9", ((String[]) field(midlet.gameScreen, "dialogLines"))[1]);
        assertEquals("[Back]", softKeys());             // no Ok while points are left
        press(DOWN);
        // Moves to Dexterity, which starts at 18. Only two of the three RIGHTs are accepted,
        // reaching 20 and leaving 7 points. The two LEFTs give both points back, leaving 9.
        for (int i = 0; i < 3; i++) {
            press(RIGHT);                               // not above 18 + 2 for an Elf
        }
        assertEquals(20, hero.attributes[1]);
        assertEquals(7, hero.actionPoints);
        press(LEFT);
        press(LEFT);
        assertEquals(18, hero.attributes[1]);
        // Back on Strength at 11, only seven of the eight RIGHTs are accepted before the cap at
        // 18, so 9 - 7 = 2 points remain.
        press(UP);
        for (int i = 0; i < 8; i++) {
            press(RIGHT);
        }
        assertEquals(18, hero.attributes[0]);
        assertEquals(2, hero.actionPoints);
        // Two DOWNs reach row 2, Constitution at 8, and two RIGHTs take it to 10 and spend the
        // last points. The Ok key appears only once the points are spent.
        press(DOWN);
        press(DOWN);
        press(RIGHT);
        press(RIGHT);
        assertEquals(0, hero.actionPoints);
        assertEquals("[Back][Ok]", softKeys());

        // Each right soft key steps one screen back: ability screen 23, class list 22, race list
        // 21, then the name form 20.
        press(SOFT_RIGHT);
        assertEquals(22, midlet.screenState);
        press(SOFT_RIGHT);
        assertEquals(21, midlet.screenState);
        press(SOFT_RIGHT);
        assertEquals(20, midlet.screenState);
        assertEquals("Imoen", ((TextField) ((Form) midlet.display.getCurrent()).get(1)).getString());
        // Ok and two FIREs pass the race and class lists again, and the ability screen resets the
        // points to 10.
        midlet.commandAction(midlet.okCommand, midlet.display.getCurrent());
        press(FIRE);
        press(FIRE);
        assertEquals(10, hero.actionPoints);            // the points are dealt afresh
        // On each row, nine RIGHT presses are followed by one DOWN, for six rows. This spends all
        // 10 points whatever the caps, so SOFT_LEFT counts as Ok and opens controls screen 24.
        for (int i = 0; i < 60; i++) {
            press(i % 10 == 9 ? DOWN : RIGHT);
        }
        press(SOFT_LEFT);
        assertEquals(24, midlet.screenState);
        assertTrue(text().startsWith("WALK:"));
    }

    @Test
    public void okOnTheControlsEntersTheFirstRoom() {
        // The hero starts at chapter 1's start point with full bars 54 pixels wide. pixel paints
        // the screen into an offscreen 176x220 image. gameTime must grow by more than 300 within 5
        // seconds, which shows the frame loop keeps running after the test thread returns.
        GameLoop game = newGame("Minsc", 0, 1);
        assertEquals(3, midlet.gameScreen.style);
        assertFalse(game.levelLoading);
        assertEquals(160, game.hero.tileX);             // chapter 1's start point
        assertEquals(48, game.hero.tileY);
        assertTrue(game.hero.isVisible());
        assertEquals(54, game.hero.hpBarWidth);         // full hit point and mana bars
        assertEquals(54, midlet.character.manaBarWidth);
        assertEquals("[Exit]", softKeys());
        assertEquals(0x606060, pixel(10, 100));         // the floor of Candlekeep
        long time = game.gameTime;
        assertTrue("frame loop", waitFor(() -> game.gameTime > time + 300));
    }
}
