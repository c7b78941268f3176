package com.ixvovio.game;

import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Gauge;
import javax.microedition.lcdui.StringItem;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;

import com.ixvovio.resource.ResourceManager;

import static com.ixvovio.game.Phone.*;
import static org.junit.Assert.*;

@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class LaunchTest {

    @Test
    public void a_launchLoadsShowsTheSplashThenTheMainMenu() {
        start();
        Object resources = field(midlet, "resources");
        // The form is re-read on each poll because the resources object replaces it while loading.
        // The condition holds once item 2 exists and is a full Gauge, and waitFor gives up after
        // 5000 ms.
        assertTrue(waitFor(() -> {                      // the form shown now: loading the logo replaces the first
            Form shown = (Form) field(resources, "form");
            Gauge bar = shown != null && shown.size() > 2 ? (Gauge) shown.get(2) : null;
            return bar != null && bar.getValue() == bar.getMaxValue();
        }));
        Form loading = (Form) field(resources, "form");
        assertEquals("Initializing...", ((StringItem) loading.get(1)).getText());
        Gauge gauge = (Gauge) loading.get(2);
        assertEquals(gauge.getMaxValue(), gauge.getValue());

        // Style 2 shows the overlay image and style 1 the title image, and FIRE moves from one to
        // the next. Screen state 3 is the main menu, the same value Phone.mainMenu waits for.
        assertTrue("overlay", waitFor(() -> midlet.gameScreen.style == 2));
        assertNotNull(midlet.gameScreen.overlayImage);
        press(FIRE);
        assertTrue("title", waitFor(() -> midlet.gameScreen.style == 1));
        assertNotNull(midlet.gameScreen.titleImage);
        press(FIRE);
        assertTrue(waitFor(() -> midlet.screenState == 3));
        assertArrayEquals(new String[] {"New Game", "How to Play", "About"}, choices());
        assertEquals("[Quit][Ok]", softKeys());
    }

    @Test
    public void a_storedResourceWithoutDataEndsTheLoadAfterThreeTries() throws Exception {
        mainMenu();
        // The flag is reset before the assertion, so later loads see the normal layout even if the
        // loader is still running. join(5000) bounds the wait, and isAlive being false means the
        // thread ended by itself.
        ResourceLayout.resourceFlags[9] = 1;            // image 9 in RMS, with no record
        Thread loader = new Thread(new ResourceManager(midlet));
        loader.start();
        loader.join(5000);
        ResourceLayout.resourceFlags[9] = 0;
        assertFalse(loader.isAlive());
    }

    @Test
    public void b_aFailedLoadSaysWhyWithQuitOnly() {
        mainMenu();
        // Result code 2 with null data must put up screen 33 with the network error text and only
        // a Quit soft key.
        midlet.onLoadResult(2, null);
        assertEquals(33, midlet.screenState);
        assertTrue(text().startsWith("Network access error."));
        assertEquals("[Quit]", softKeys());
        midlet.showScreen(3);                           // the menu again, for the next test
    }

    @Test
    public void b_quitAsksThenReturnsOrEndsTheMidlet() {
        mainMenu();
        // SOFT_RIGHT is Quit on the menu and opens confirm screen 2. FIRE on its first row returns
        // to the menu, while DOWN and then FIRE picks Exit Game. After that the bridge no longer
        // reports this midlet as current.
        press(SOFT_RIGHT);
        assertEquals(2, midlet.screenState);
        assertArrayEquals(new String[] {"Return to game", "Exit Game"}, choices());
        press(FIRE);
        assertEquals(3, midlet.screenState);

        press(SOFT_RIGHT);
        press(DOWN);
        press(FIRE);
        assertTrue(waitFor(() -> MIDletBridge.getCurrentMIDlet() != midlet));
    }
}
