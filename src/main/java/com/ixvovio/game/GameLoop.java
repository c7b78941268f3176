package com.ixvovio.game;

import com.ixvovio.tile.TileLayer;
import com.ixvovio.util.RecordStoreHelper;

/**
 * The running game: a session from a new or loaded game to its end. It
 * owns the actors of the room and the frame loop that moves them, runs
 * the scripts and repaints the game screen.
 */
public final class GameLoop implements Runnable {

    static final int FRAME_MILLIS = 66;

    // Key masks of GameScreen.keyMasks.
    static final int KEY_UP = 1, KEY_LEFT = 2, KEY_RIGHT = 4, KEY_DOWN = 8, KEY_FIRE = 16;
    static final int KEY_POUND = 512, KEY_STAR = 1024, KEY_0 = 2048, KEY_2 = 8192,
            KEY_3 = 16384, KEY_4 = 32768, KEY_5 = 65536, KEY_6 = 131072, KEY_8 = 524288;

    private final GameMIDletBDG midlet;
    private GameState character;
    private ScriptRunner scripts;
    private GameScreen screen;
    private TileLayer map;

    /** 4 playing, 5 waiting on a question, 6 the map view. */
    public int state;

    /** True while a level loads: the map is not drawn. */
    public boolean ready;

    /** True hides the hint line. */
    public boolean loading;

    public final Sprite[] actors = new Sprite[27];
    public Sprite hero;
    public Sprite target;
    public boolean needSort;

    /** Image of the class's 16x16 status and spell icons. */
    public int classNameId;

    /** The game clock. */
    public int seconds;
    public long gameTime;

    // The chosen feat's icon frame (-1 none) and the ring of an area spell.
    public int spellRange = -1;
    public int actionType, actionX, actionY, actionLength, actionFrame;
    public boolean actionFlip;

    // Rows of the item screens: item index << 16 | bonus.
    public int[] itemKeys;
    public String[] labels, values;
    public String message;

    // The hero's figures, worked out by updateHeroStats.
    int maxHp, maxMana, attackBonus, damageBonus, armorClass;
    short damageDice;
    int threat, critical;

    private Thread thread;
    private volatile boolean busy;

    public GameLoop(GameMIDletBDG midlet) {
        this.midlet = midlet;
    }

    /** Starts a session: the saved game when load is true, else a new game with the character just made. */
    public void initGame(boolean load) throws Exception {
        character = midlet.character;
        scripts = midlet.controller;
        screen = midlet.gameScreen;
        map = midlet.tileCache;
        ready = loading = true;
        for (int i = 0; i < actors.length; i++) {
            actors[i] = new Sprite();
        }
        hero = spawnActor(1, 0);
        screen.enterScreen();
        scripts.bindWorld();
        character.loadStaticData();
        classNameId = 30 + character.classIndex;

        if (load) {
            character.load(RecordStoreHelper.openRecordStream("bg", 1));
            character.loadLevel(character.savedLevel, false);
            character.enterRoom(character.savedRoom, false);
        } else {
            RecordStoreHelper.deleteStore("bg");
            hero.setScaledImage(midlet.loadImage(4, character.castingLevel), 16);
            hero.setVisible(true);
            character.loadLevel(0, true);
            character.enterRoom(0, true);
            placeHero(0);
            updateHeroStats();
            hero.hp = maxHp;
            character.turns = maxMana;
        }
        updateHeroStats();
        roomLoaded();
    }

    /** Puts the hero on a trigger point of the room just entered. */
    private void placeHero(int point) {
        int[] p = character.roomTriggers[point];
        if (p[0] >= 0) {
            hero.setTilePos(p[0], p[1]);
        }
    }

    /** Shows the room once it is loaded and the hero is in it. */
    private void roomLoaded() {
        int[] size = map.getLayerTiles(0);
        hero.setBounds(size[1], size[0]);
        hero.move(0, 0);
        followHero();
        screen.clearMessage();
        screen.setState(3);
        ready = loading = false;
        state = 4;
        needSort = true;
    }

    /** Starts the frame loop, or lets it go on. */
    public void requestFrame() {
        busy = false;
        if (thread == null) {
            thread = new Thread(this);
            thread.start();
        }
    }

    /** Pauses the frame loop. */
    public void markBusy() {
        busy = true;
    }

    public boolean isBusy() {
        return busy;
    }

    /** Resumes a paused frame loop; false when this session no longer runs. */
    public boolean scheduleFrame() {
        if (thread == null || !thread.isAlive()) {
            return false;
        }
        GameScreen.suspended = false;
        busy = false;
        return true;
    }

    public void requestState(int newState) {
        state = newState;
    }

    public void run() {
        long last = System.currentTimeMillis();
        while (midlet.session == this) {
            long now = System.currentTimeMillis();
            int delta = (int) Math.min(now - last, 200);
            last = now;
            try {
                if (!busy && !GameScreen.suspended && !screen.isDialogOpen()) {
                    tick(delta);
                    screen.repaint();
                    screen.serviceRepaints();
                }
                Thread.sleep(Math.max(10, FRAME_MILLIS - (System.currentTimeMillis() - now)));
            } catch (Exception e) {
            }
        }
    }

    /** One frame of play. */
    private void tick(int delta) throws Exception {
        gameTime += delta;
        int now = (int) (gameTime / 1000);
        if (now != seconds) {
            seconds = now;
        }
        map.tickAnimations(100);
        followHero();
        sortActors();
    }

    private void followHero() {
        map.setCamera(hero.tileX - map.viewWidth / 2, hero.tileY - map.viewHeight / 2);
        for (int i = 0; i < actors.length; i++) {
            if (actors[i].state != 0) {
                actors[i].checkInView(screen, map.cameraX, map.cameraY);
            }
        }
    }

    /** Takes a free actor slot; null when all 27 are in use. */
    public Sprite spawnActor(int newState, int team) {
        for (int i = 0; i < actors.length; i++) {
            Sprite s = actors[i];
            if (s.state == 0) {
                s.reset();
                s.hp = s.speed = s.frameAnim = s.cooldown = 0;
                s.state = newState;
                s.team = team;
                needSort = true;
                return s;
            }
        }
        return null;
    }

    public void removeActor(Sprite s) {
        if (s == target) {
            target = null;
        }
        if (hero.target == s) {
            hero.target = null;
        }
        s.reset();
        needSort = true;
    }

    /** Orders the actors by the y of their feet, free slots last: GameScreen paints them in this order. */
    public void sortActors() {
        for (int i = 1; i < actors.length; i++) {
            Sprite s = actors[i];
            int key = sortKey(s);
            int j = i - 1;
            while (j >= 0 && sortKey(actors[j]) > key) {
                actors[j + 1] = actors[j];
                j--;
            }
            actors[j + 1] = s;
        }
        needSort = false;
    }

    private static int sortKey(Sprite s) {
        return s.state == 0 ? Integer.MAX_VALUE : s.tileY;
    }

    static int modifier(int score) {
        return (score >> 1) - 5;
    }

    /** Works out the hero's hit points, mana, attack, damage and armour class, and the widths of its bars. */
    public void updateHeroStats() {
        GameState c = character;
        int level = c.level;
        maxHp = Math.max(level, (GameState.classHitDice[c.classIndex] + modifier(c.attributes[2])) * level);
        maxMana = Math.max(level, (GameState.classHitDice[5 + c.classIndex] + modifier(c.attributes[3])) * level);
        hero.hp = Math.min(hero.hp, maxHp);
        c.turns = Math.min(c.turns, maxMana);

        int weaponBonus = 0;
        damageDice = GameState.packPosition(1, 3, 0);
        threat = 20;
        critical = 2;
        if (c.fixedStats[1] >= 0) {
            short[] weapon = c.itemTemplates[c.fixedStats[1] >> 16];
            weaponBonus = c.fixedStats[1] & 0xFFFF;
            damageDice = weapon[7];
            threat = weapon[8];
            critical = weapon[9];
        }
        attackBonus = level + modifier(c.attributes[0]) + weaponBonus;
        damageBonus = modifier(c.attributes[0]) + weaponBonus;

        int dex = modifier(c.attributes[1]);
        armorClass = 10;
        if (c.fixedStats[2] >= 0) {
            short[] armour = c.itemTemplates[c.fixedStats[2] >> 16];
            armorClass += armour[7] + (c.fixedStats[2] & 0xFFFF);
            if (armour[8] >= 0) {
                dex = Math.min(dex, armour[8]);
            }
        }
        armorClass += dex;

        hero.cooldown = hero.hp * c.baseValue / maxHp;
        c.maxTimer = c.turns * c.baseValue / maxMana;
    }

    // ---- NPCs and combat ----

    /** 0 neutral, 1 hostile, 2 friendly: the colour of the ring under a sprite. */
    public static int getStance(Sprite s) {
        return 0;
    }

    public void applyDamage(Sprite s, int kind, int amount) {
    }

    public void checkLevelUp() {
    }

    public void endGame(boolean won) {
    }

    // ---- exploring ----

    public void enterZone(int zone, boolean fromScript) {
    }

    // ---- inventory, shops and chests ----

    public void buildItemMenu(int[][] counts, boolean sell, boolean buy) {
    }

    public void fillStatusLabels() {
    }

    public void fillSpellLabels() {
    }

    public boolean useItem(int key) {
        return false;
    }

    public void buyOrSell(int key, boolean buy) {
    }

    public void openChest() {
    }

    public void disarmTrap() {
    }

    // ---- traps and chapters ----

    public void clearFlags(int x, int y) {
    }

    public void resetLevel() {
    }
}
