package com.ixvovio.game;

import java.lang.reflect.Field;
import java.util.Vector;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextField;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

import static org.junit.Assert.assertTrue;

/** The real MIDlet in MicroEmulator, without a window, in this JVM, and its keys. */
final class Phone {

    /**
     * Key codes are passed straight to keyPressed.
     */
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;
    static final int POUND = '#', STAR = '*';

    static GameMIDletBDG midlet;

    private Phone() {
    }

    /** Starts the MIDlet once for this JVM (each test class has its own). */
    static GameMIDletBDG start() {
        // Static, so each JVM launches once; later tests reuse the running MIDlet.
        if (midlet == null) {
            // Memory record stores start empty in every JVM. The system class loader lets the cast
            // below and direct field access see the same classes.
            Headless.main(new String[] {"--usesystemclassloader", "--rms", "memory", "--quiet",
                GameMIDletBDG.class.getName()});
            midlet = (GameMIDletBDG) MIDletBridge.getCurrentMIDlet();
        }
        return midlet;
    }

    /** Goes to the main menu from wherever the last test left the game. */
    static void mainMenu() {
        start();
        // At most 100 rounds of about 100 ms, so a stuck screen fails the assertion instead of
        // looping forever.
        for (int i = 0; i < 100 && midlet.screenState != 3; i++) {
            if (midlet.screenState == 26) {
                press(SOFT_RIGHT);                      // Exit: the pause menu
                waitFor(() -> midlet.screenState == 27);
                press(DOWN);
                press(FIRE);                            // Exit to menu
            } else if (midlet.screenState == 28 || midlet.screenState == 34) {
                press(SOFT_LEFT);                       // Ok
            } else if (midlet.screenState == 20) {
                // The name form is a Form that press cannot reach.
                midlet.commandAction(midlet.backCommand, midlet.display.getCurrent());
            } else if (midlet.gameScreen.style == 1 || midlet.gameScreen.style == 2) {
                press(FIRE);                            // skips the splash
            } else if (midlet.screenState > 0) {
                press(SOFT_RIGHT);
            }
            // Gives the game thread time to change screen before the next check.
            pause(100);
        }
        assertTrue("main menu", midlet.screenState == 3);
    }

    static void press(int key) {
        midlet.gameScreen.keyPressed(key);
        midlet.gameScreen.keyReleased(key);
        // Lets the game thread handle the key before the next press.
        pause(30);
    }

    /** Holds a key down for some frames of play. */
    static void hold(int key, int millis) {
        midlet.gameScreen.keyPressed(key);
        pause(millis);
        midlet.gameScreen.keyReleased(key);
    }

    /** Holds a key down until the condition holds. */
    static boolean walk(int key, BooleanSupplier until) {
        midlet.gameScreen.keyPressed(key);
        boolean done = waitFor(until);
        midlet.gameScreen.keyReleased(key);
        pause(100);
        return done;
    }

    static void pause(int millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }

    static boolean waitFor(BooleanSupplier condition) {
        return waitFor(condition, 5000);
    }

    static boolean waitFor(BooleanSupplier condition, int millis) {
        // Polls every 50 ms, 100 polls for 5000 ms, then checks once more so a condition met at
        // the very end still counts.
        for (int i = 0; i < millis / 50; i++) {
            if (condition.getAsBoolean()) {
                return true;
            }
            pause(50);
        }
        return condition.getAsBoolean();
    }

    static Object field(Object o, String name) {
        try {
            // getDeclaredField sees one class only, so superclasses are searched in turn.
            for (Class c = o.getClass(); c != null; c = c.getSuperclass()) {
                try {
                    Field f = c.getDeclaredField(name);
                    f.setAccessible(true);
                    return f.get(o);
                } catch (NoSuchFieldException e) {
                    // look in the superclass
                }
            }
            throw new NoSuchFieldException(name);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /** Makes every die roll come from this number (randomInt gives value % sides); -1 rolls again. */
    static void dice(int value) {
        try {
            Field f = com.ixvovio.util.RecordStoreHelper.class.getDeclaredField("random");
            f.setAccessible(true);
            // Only nextInt is fixed. Each roll is value % sides + 1: dice(9) makes a d8 roll 2 and
            // a d20 roll 10.
            f.set(null, value < 0 ? null : new java.util.Random() {
                public int nextInt() {
                    return value;
                }
            });
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /** Puts the hero at a pixel of the room and lets a frame pass. */
    static void at(GameLoop game, int x, int y) {
        game.hero.setTilePos(x, y);
        // 150 ms lets at least one frame see the new position.
        pause(150);
    }

    static Sprite actorAt(GameLoop game, int x, int y) {
        for (Sprite s : game.actors) {
            // Actors in state 0 are skipped.
            if (s.state != 0 && s.tileX == x && s.tileY == y) {
                return s;
            }
        }
        return null;
    }

    /** Walks the hero through the exit of Candlekeep into the dungeon. */
    static void toDungeon(GameLoop game) {
        at(game, 160, 262);
        assertTrue(walk(DOWN, () -> midlet.character.currentRoom == 1));
    }

    /** The rows of the menu or text shown on the game screen. */
    static String[] choices() {
        return (String[]) field(midlet.gameScreen, "choices");
    }

    static String text() {
        return String.join(" ", choices());
    }

    /** Labels of the soft keys of the game screen. */
    static String softKeys() {
        StringBuilder b = new StringBuilder();
        for (Object c : (Vector) field(midlet.gameScreen, "commands")) {
            b.append('[').append(((Command) c).getLabel()).append(']');
        }
        return b.toString();
    }

    /** The colour at a point of the game screen as it paints now. */
    static int pixel(int x, int y) {
        Image image = Image.createImage(176, 220);
        midlet.gameScreen.paint(image.getGraphics());
        int[] rgb = new int[1];
        image.getRGB(rgb, 0, 1, x, y, 1, 1);
        // Alpha is dropped so results compare with 0xRRGGBB.
        return rgb[0] & 0xFFFFFF;
    }

    /** From the main menu to the name form of a new game. */
    static void nameForm() {
        mainMenu();
        // A fourth row means a saved game. New Game is then the second row and asks before erasing
        // the save.
        boolean saved = choices().length == 4;
        if (saved) {
            press(DOWN);
        }
        press(FIRE);                                    // New Game
        if (saved) {
            press(FIRE);                                // erase the saved game
        }
        assertTrue(waitFor(() -> midlet.screenState == 20));
    }

    /** From the main menu, makes a character and enters the game with it. */
    static GameLoop newGame(String name, int race, int characterClass) {
        nameForm();
        Form form = (Form) midlet.display.getCurrent();
        ((TextField) form.get(1)).setString(name);
        midlet.commandAction(midlet.okCommand, form);
        for (int i = 0; i < race; i++) {
            press(DOWN);
        }
        press(FIRE);
        for (int i = 0; i < characterClass; i++) {
            press(DOWN);
        }
        press(FIRE);
        // Ten RIGHTs per attribute; stops early once the points are gone.
        for (int ability = 0; ability < 6 && midlet.character.actionPoints > 0; ability++) {
            for (int i = 0; i < 10; i++) {
                press(RIGHT);
            }
            press(DOWN);
        }
        press(SOFT_LEFT);                               // Ok: the controls screen
        press(SOFT_LEFT);                               // Ok: the game
        // Waits for both screen 26 and session state 4, not the screen alone.
        assertTrue("game screen", waitFor(() -> midlet.screenState == 26 && midlet.session != null
                && midlet.session.state == 4));
        return midlet.session;
    }
}
