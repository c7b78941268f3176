/*
 * Checks the How to Play and About screens, starting from the main menu, which the @Before step
 * reaches with Phone.mainMenu from wherever the last test stopped. The menu rows are New Game, How
 * to Play and About, so one DOWN reaches help and two reach About.
 */
package com.ixvovio.game;

import org.junit.Before;
import org.junit.Test;

import static com.ixvovio.game.Phone.*;
import static org.junit.Assert.*;

public class MenuTest {

    @Before
    public void atTheMainMenu() {
        mainMenu();
    }

    @Test
    public void howToPlayOpensEachTopicAndBacksOut() {
        press(DOWN);
        press(FIRE);
        assertEquals(8, midlet.screenState);
        assertArrayEquals(GameConstants.HELP_TOPICS, choices());
        // The topic screens are states 9 to 14, and Back from each returns to list state 8. Only a
        // 20-character prefix is compared, because text() rebuilds the screen from its rows joined
        // by spaces rather than from the source string.
        for (int topic = 0; topic < 6; topic++) {
            if (topic > 0) {
                press(DOWN);                            // the last topic stays selected
            }
            press(FIRE);
            assertEquals(9 + topic, midlet.screenState);
            assertEquals(GameConstants.HELP_TEXTS[topic].substring(0, 20), text().substring(0, 20));
            press(SOFT_RIGHT);                          // Back
            assertEquals(8, midlet.screenState);
        }
        // Back from the topic list returns to the main menu, state 3.
        press(SOFT_RIGHT);
        assertEquals(3, midlet.screenState);
    }

    @Test
    public void aboutShowsTheTextAndBacksOut() {
        press(DOWN);
        press(DOWN);
        press(FIRE);
        assertEquals(7, midlet.screenState);
        assertTrue(text().startsWith("Baldur's Gate v  1.0"));
        press(SOFT_RIGHT);
        assertEquals(3, midlet.screenState);
    }
}
