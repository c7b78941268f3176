package com.ixvovio.game;

import java.util.Vector;

import com.ixvovio.tile.TileLayer;
import com.ixvovio.tile.TileMath;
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
    public boolean levelLoading;

    /** True hides the hint line. */
    public boolean loading;

    public final Sprite[] actors = new Sprite[27];
    public Sprite hero;
    public Sprite target;
    public boolean needSort;

    /** Image of the class's 16x16 status and spell icons. */
    public int iconImageId;

    /** The game clock. */
    public int seconds;
    public long gameTime;

    // The chosen feat's icon frame (-1 none) and the ring of an area spell.
    public int chosenFeat = -1;
    public int actionType, actionX, actionY, actionLength, actionFrame;
    public boolean actionFlip;

    // Rows of the item screens: item index << 16 | bonus.
    public int[] itemKeys;
    public String[] labels, values;
    public String message;

    // The hero's figures, worked out by updateHeroStats. Its hit points are
    // hero.hp, its mana points GameState.mana: both are saved.
    int maxHp, maxMana, attackBonus, damageBonus, armorClass;
    short damageDice;
    int threat, critical;
    boolean ranged;

    // featTable rows of the feats the code itself names, and their flags in the hero's effects.
    static final int DAMAGE_REDUCTION = 1, CLEAVE = 4, WHIRLWIND = 5, CURE_LIGHT = 7, CURE_MODERATE = 10,
            CURE_SERIOUS = 11, LOCKPICK = 13, IMPROVED_RANGE = 14, MAGIC_MISSILE = 16, SLEEP = 19,
            FIREBALL = 20, FEAR = 21, CLOUDKILL = 23;
    static final int RAGE = 1, GREATER_RAGE = 4, POWER_ATTACK = 8, BLESS = 64, BULLS_STRENGTH = 256,
            SMITE_EVIL = 512, STEALTH = 4096, SNEAK_ATTACK = 16384, SHIELD = 131072, STONESKIN = 1048576;

    /** The second at which the effect of each featTable row on the hero ends; 0 none. */
    private final int[] effectEnds = new int[GameState.featTable.length];

    private Thread thread;
    private volatile boolean paused;

    static final int REACH = 12, ATTACK_FRAMES = 15, RANGE = 96, AREA = 64;
    private int attackWait, sparkleWait;

    // Scratch of the collision checks.
    private final CollisionResult hit = new CollisionResult();
    private final int[][] cells = new int[24][5];
    private final int[] cellCount = new int[1];
    private final int[] velocity = new int[2];
    private final int[] cell = new int[5];
    private int heroCell = -1;
    private final Vector sprungTraps = new Vector();   // cells (x << 16 | y) of floor traps that just hurt

    public GameLoop(GameMIDletBDG midlet) {
        this.midlet = midlet;
    }

    /** Starts a session: the saved game when load is true, else a new game with the character just made. */
    public void initGame(boolean load) throws Exception {
        character = midlet.character;
        scripts = midlet.scripts;
        screen = midlet.gameScreen;
        map = midlet.tileMap;
        levelLoading = loading = true;
        for (int i = 0; i < actors.length; i++) {
            actors[i] = new Sprite();
        }
        hero = spawnActor(1, 0);
        screen.enterScreen();
        scripts.bindWorld();
        character.loadStaticData();
        iconImageId = 30 + character.classIndex;

        if (load) {
            character.load(RecordStoreHelper.openRecordStream("bg", 1));
            character.loadLevel(character.savedLevel, false);
            character.enterRoom(character.savedRoom, false);
            hero.effects = 0;                           // the ends of timed effects are not saved
        } else {
            RecordStoreHelper.deleteStore("bg");
            hero.setScaledImage(midlet.loadImage(4, character.heroPalette), 16);
            hero.setVisible(true);
            character.loadLevel(0, true);
            character.enterRoom(0, true);
            // The stats must be worked out before the hero can start at full hit points and mana.
            placeHero(0);
            updateHeroStats();
            hero.hp = maxHp;
            character.mana = maxMana;
        }
        updateHeroStats();
        roomLoaded();
    }

    /**
     * Walks through a room exit, or is sent by a script: zone is room << 8 |
     * trigger point; room 0xFF leaves the chapter, when the player says so.
     */
    public void enterZone(int zone, boolean fromScript) {
        int room = zone >> 8;
        // Leaving waits for the player's answer. State 5 halts play in tick.
        if (room == 0xFF) {
            state = 5;
            midlet.showScreen(0x2C);                    // Leave this chapter?
            return;
        }
        levelLoading = true;
        try {
            // If the room fails to load, the hero is still placed and the room shown.
            character.enterRoom(room, true);
        } catch (Exception e) {
        }
        placeHero(zone & 0xFF);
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
        screen.setStyle(3);
        levelLoading = loading = false;
        state = 4;
        needSort = true;
        // Record the arrival cell, so a hero placed on an exit or script tile does not set it off
        // at once.
        heroCell = heroCell();
    }

    /** The cell of the tile whose centre is nearest the hero's feet, as x << 16 | y. */
    private int heroCell() {
        int y = hero.tileY + 4;
        map.pixelToGrid(0, hero.tileX + ((y & 8) == 0 ? 16 : 0), y, cell);
        return cell[2] << 16 | cell[3];
    }

    /** Starts the frame loop, or lets it go on. */
    public void start() {
        paused = false;
        if (thread == null) {
            thread = new Thread(this);
            thread.start();
        }
    }

    /** Pauses the frame loop. */
    public void pause() {
        paused = true;
    }

    public boolean isPaused() {
        return paused;
    }

    /** Resumes a paused frame loop; false when this session no longer runs. */
    public boolean resume() {
        if (thread == null || !thread.isAlive()) {
            return false;
        }
        GameScreen.suspended = false;
        paused = false;
        return true;
    }

    public void requestState(int newState) {
        state = newState;
    }

    public void run() {
        long last = System.currentTimeMillis();
        // The loop ends by itself once the midlet starts another session.
        while (midlet.session == this) {
            long now = System.currentTimeMillis();
            // A slow frame adds at most 200 ms to the game clock, so timers and spawns never jump
            // further.
            int delta = (int) Math.min(now - last, 200);
            last = now;
            try {
                if (!paused && !GameScreen.suspended && !screen.isDialogOpen()) {
                    tick(delta);
                    screen.repaint();
                    screen.serviceRepaints();
                }
                // Sleep for what is left of the 66 ms frame, but at least 10 ms. A 50 ms frame
                // sleeps 16; a 70 ms frame sleeps 10.
                Thread.sleep(Math.max(10, FRAME_MILLIS - (System.currentTimeMillis() - now)));
            } catch (Exception e) {
            }
        }
    }

    /** One frame: the map view, or play. */
    private void tick(int delta) throws Exception {
        // Held keys are ORed with the presses taken since the last frame, so a tap between two
        // frames still counts.
        long keys = screen.takeKeys() | screen.lastKeyMask;
        if (state == 6) {
            // The map view scrolls 8 pixels per frame.
            map.setCamera(map.cameraX + 8 * direction(keys, 0), map.cameraY + 8 * direction(keys, 1));
            showActors();
            return;
        }
        if (state != 4) {
            return;
        }
        gameTime += delta;
        int now = (int) (gameTime / 1000);
        // Once-a-second work runs only on the frame that crosses into a new second.
        if (now != seconds) {
            seconds = now;
            scripts.updateSpawns(seconds);
            regenerate();
            expireEffects();
            updateHeroStats();
        }
        if ((keys & KEY_STAR) != 0) {
            state = 6;
            screen.addCommand(midlet.okCommand);
            return;
        }
        walk(keys);
        act(keys);
        // sparkleWait counts frames; the sparkles go off when it reaches 0.
        if (sparkleWait > 0 && --sparkleWait == 0) {
            hero.sparkles = 0;
        }
        for (int i = 0; i < actors.length; i++) {
            if (actors[i].state == 2) {
                moveMonster(actors[i]);
            }
        }
        scripts.runQueue();
        map.tickAnimations(100);
        followHero();
        sortActors();
    }

    /** -1, 0 or 1 along x (axis 0) or y (axis 1) for the D-pad, 4 and 6. */
    private static int direction(long keys, int axis) {
        if (axis == 0) {
            return ((keys & (KEY_RIGHT | KEY_6)) != 0 ? 1 : 0) - ((keys & (KEY_LEFT | KEY_4)) != 0 ? 1 : 0);
        }
        return ((keys & KEY_DOWN) != 0 ? 1 : 0) - ((keys & KEY_UP) != 0 ? 1 : 0);
    }

    /** Walks the hero, faces it, steps its frames and checks the tile it comes onto. */
    private void walk(long keys) {
        int dx = direction(keys, 0), dy = direction(keys, 1);
        if (dx == 0 && dy == 0) {
            hero.frameAnim = 0;
        } else {
            hero.direction = dy < 0 ? 0 : dx > 0 ? 1 : dy > 0 ? 2 : 3;
            hero.frameAnim = (hero.frameAnim + 1) & 7;
            moveSprite(hero, 3 * dx, 2 * dy);
        }
        hero.frameIndex = hero.direction * 4 + (hero.frameAnim >> 1);

        int at = heroCell();
        // This relies on heroCell() having just filled cell with the hero's grid cell.
        short[] tile = map.getTileGraphic(cell, null);
        if (tile == null) {
            return;
        }
        // The sprung list keeps a trap from hurting on every frame the hero stands on it. It hurts
        // again only after rearmTrap removes its cell.
        if (tile[4] == 12 && !sprungTraps.contains(new Integer(at))) {
            sprungTraps.addElement(new Integer(at));    // until rearmTrap re-arms it
            scripts.spawnTrigger(cell[3], cell[2], seconds, 1);
            applyDamage(hero, 0, -GameState.rollDice(tile[5]));
        }
        // Tile scripts and exits fire only on the frame the hero comes onto a new cell, not while
        // it stays there.
        if (at != heroCell) {
            heroCell = at;
            if (tile[4] == 11) {
                scripts.checkTile(tile[5], seconds + 1);
            } else if (tile[4] == 128) {
                int[] exit = character.roomTriggers[tile[5]];
                if (exit[2] >= 0) {
                    enterZone(exit[2] << 8 | exit[3], false);
                }
            }
        }
    }

    /**
     * Moves a sprite by (dx, dy) pixels, up to the first solid tile, person
     * or chest in the way (loot does not stand in the way); false when it
     * could not move at all.
     */
    boolean moveSprite(Sprite s, int dx, int dy) {
        // Velocity is fixed point with 10 fraction bits. A fraction of 1024 means the whole move.
        velocity[0] = dx << 10;
        velocity[1] = dy << 10;
        int fraction = 1024;
        // The capacity of cells is passed in again before each sweep.
        cellCount[0] = cells.length;
        // A hit counts only when the move heads toward the other sprite. A sprite already touching
        // something can still step away from it.
        if (map.sweepBody(s, 0, velocity, false, cells, cellCount, hit) && approaches(s, hit.hitSprite)) {
            fraction = hit.fraction;
        }
        for (int i = 0; i < actors.length; i++) {
            Sprite o = actors[i];
            // Only the hero (state 1), monsters and NPCs (state 2) and chests (flag 0x20000)
            // block. Loose loot does not.
            if (o != s && (o.state == 1 || o.state == 2 || (o.flags & 0x20000) != 0) && o.isVisible()
                    && TileLayer.collide(s, o, velocity, false, hit)
                    && approaches(s, o)) {
                fraction = Math.min(fraction, hit.fraction);
            }
        }
        // Every move gives up 32/1024 of its length, so even a free move goes 992/1024 of the way
        // and a sprite stops just short of what it hits. A hit fraction of 32 or less leaves
        // nothing to move, and that counts as blocked.
        fraction -= 32;
        if (fraction <= 0) {
            return false;
        }
        s.move(velocity[0] * fraction >> 10, velocity[1] * fraction >> 10);
        return true;
    }

    /** Whether the move in velocity takes s nearer to o. */
    private boolean approaches(Sprite s, Sprite o) {
        // This is the dot product of the offset to o and the velocity. Both are shifted down by 5
        // to keep the product inside int range.
        return (o.position[0] - s.position[0] >> 5) * (velocity[0] >> 5)
                + (o.position[1] - s.position[1] >> 5) * (velocity[1] >> 5) > 0;
    }

    private void followHero() {
        map.setCamera(hero.tileX - map.viewWidth / 2, hero.tileY - map.viewHeight / 2);
        showActors();
    }

    private void showActors() {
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
                s.hp = s.templateIndex = s.frameAnim = s.hpBarWidth = 0;
                s.state = newState;
                s.team = team;
                needSort = true;
                return s;
            }
        }
        return null;
    }

    public void removeActor(Sprite s) {
        // Clear both references so a reused slot does not stay targeted.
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
        // For example, 14 gives +2, 10 gives 0 and 9 gives -1.
        return (score >> 1) - 5;
    }

    /** Works out the hero's hit points, mana, attack, damage and armour class, and the widths of its bars. */
    public void updateHeroStats() {
        GameState c = character;
        int level = Math.max(1, c.level);             // 0 before a saved game is read
        int effects = hero.effects;
        // If both rage flags are set, Rage's +4 wins over Greater Rage's +6.
        int rage = (effects & RAGE) != 0 ? 4 : (effects & GREATER_RAGE) != 0 ? 6 : 0;
        int strength = c.attributes[0] + rage + ((effects & BULLS_STRENGTH) != 0 ? 4 : 0);
        // For example, hit dice 10, Constitution 14 (+2) and level 3 give 36. The first five
        // classHitDice entries are hit points and the next five are mana.
        maxHp = Math.max(level, (GameState.classHitDice[c.classIndex] + modifier(c.attributes[2] + rage)) * level);
        maxMana = Math.max(level, (GameState.classHitDice[5 + c.classIndex] + modifier(c.attributes[3])) * level);
        // Clamps the current values when a maximum falls, for example when a rage ends.
        hero.hp = Math.min(hero.hp, maxHp);
        c.mana = Math.min(c.mana, maxMana);

        int weaponBonus = 0;
        damageDice = GameState.packDice(1, 3, 0);
        threat = 20;
        critical = 2;
        ranged = false;
        if (c.equipment[1] >= 0) {
            short[] weapon = c.itemTemplates[c.equipment[1] >> 16];
            // The equipment value is item index << 16 | bonus. The bonus adds to both attack and
            // damage.
            weaponBonus = c.equipment[1] & 0xFFFF;
            damageDice = weapon[7];
            threat = weapon[8];
            critical = weapon[9];
            ranged = (weapon[3] & 2) != 0;
        }
        attackBonus = level + modifier(strength) + weaponBonus + ((effects & BLESS) != 0 ? 1 : 0);
        damageBonus = modifier(strength) + weaponBonus
                + ((effects & POWER_ATTACK) != 0 ? 1 + (level - 1) / 2 : 0)
                + (ranged && knows(IMPROVED_RANGE) ? 3 : 0);

        int dex = modifier(c.attributes[1]);
        armorClass = 10;
        if (c.equipment[2] >= 0) {
            short[] armour = c.itemTemplates[c.equipment[2] >> 16];
            armorClass += armour[7] + (c.equipment[2] & 0xFFFF);
            // armour[8] caps the Dexterity modifier; a negative value means no cap.
            if (armour[8] >= 0) {
                dex = Math.min(dex, armour[8]);
            }
        }
        armorClass += dex + ((effects & SHIELD) != 0 ? 4 : 0) - (rage != 0 ? 2 : 0);

        // maxHp and maxMana are at least the level, which is at least 1, so these divisions never
        // divide by zero.
        hero.hpBarWidth = hero.hp * c.barWidth / maxHp;
        c.manaBarWidth = c.mana * c.barWidth / maxMana;
    }

    // Actor flags: 1 angered, 8 talks, 0x10 trades, 0x20 sleep and fear
    // immunity, 0x40 poison immunity, 0x100 fire immunity, 0x200 magic
    // resistance, 0x2000 evil, 0x8000 aggressive, 0x10000 in view,
    // 0x40000 afraid, 0x800000 asleep; of items 0x20000 chest, 0x40000
    // locked, 0x80000 trapped.

    /** 0 neutral, 1 hostile, 2 friendly: the colour of the ring under a sprite. */
    public static int getStance(Sprite s) {
        if (s.state != 2) {
            return 0;
        }
        // Actors that talk or trade (0x18) are friendly.
        return (s.flags & 0x18) != 0 ? 2 : 1;
    }

    /** The keys that select, scan and act on a target. */
    private void act(long keys) {
        if (attackWait > 0) {
            attackWait--;
        }
        if ((keys & KEY_0) != 0) {
            selectTarget();
        }
        if ((keys & KEY_8) != 0 && target != null) {
            midlet.showMessage(character.entityDescription(target));
        }
        if ((keys & KEY_3) != 0) {
            chooseFeat();
        }
        if ((keys & KEY_2) != 0) {
            useFeat();
        }
        if ((keys & (KEY_5 | KEY_FIRE)) != 0) {
            // Keep the target while it is in reach; otherwise take the nearest actor beside the
            // hero.
            Sprite s = target != null && inReach(target) ? target : nearestBeside();
            if (s == null) {
                return;
            }
            target = s;
            if (s.state == 3) {
                openLoot(s);
            } else if ((s.flags & 0x10) != 0) {
                midlet.showScreen(0x25);
            } else if ((s.flags & 8) != 0) {
                scripts.checkTile(s.template[7], seconds + 1);
            } else if (attackWait == 0) {
                attack(s);
            }
        }
        if ((keys & KEY_POUND) != 0) {
            midlet.showScreen(0x23);
        }
    }

    /** The next NPC, enemy or object in view after the target. */
    private void selectTarget() {
        // Start after the current target; with none, start at slot 0.
        int from = 0;
        for (int i = 0; i < actors.length; i++) {
            if (actors[i] == target) {
                from = i + 1;
            }
        }
        target = null;
        for (int i = 0; i < actors.length; i++) {
            Sprite s = actors[(from + i) % actors.length];
            if ((s.state == 2 || s.state == 3) && s.isVisible() && (s.flags & 0x10000) != 0) {
                target = s;
                String name = character.entityDescription(s);
                int end = name.indexOf('\n');
                screen.setHint(end < 0 ? name : name.substring(0, end));
                return;
            }
        }
    }

    private static int distance(Sprite a, Sprite b) {
        int dx = a.tileX - b.tileX, dy = a.tileY - b.tileY;
        return TileMath.sqrt(dx * dx + dy * dy);
    }

    /** Whether s stands within reach of the hero. */
    private boolean beside(Sprite s) {
        // For example, two 16-pixel-wide sprites reach at 8 + 12 = 20.
        return distance(hero, s) <= (hero.frameWidth + s.frameWidth) / 4 + REACH;
    }

    /** Beside the hero, or for a bow a hostile actor in view within range. */
    private boolean inReach(Sprite s) {
        return beside(s) || ranged && getStance(s) == 1 && (s.flags & 0x10000) != 0 && distance(hero, s) <= RANGE;
    }

    private Sprite nearestBeside() {
        Sprite nearest = null;
        for (int i = 0; i < actors.length; i++) {
            Sprite s = actors[i];
            if ((s.state == 2 || s.state == 3) && s.isVisible() && beside(s)
                    && (nearest == null || distance(hero, s) < distance(hero, nearest))) {
                nearest = s;
            }
        }
        return nearest;
    }

    private static int roll(int sides) {
        return RecordStoreHelper.randomInt(sides) + 1;
    }

    /** The hero's weapon attack: d20 and attack bonus against armour class; a threat that hits again is a critical. */
    private void attack(Sprite s) {
        // 15 frames of 66 ms is about one second between swings.
        attackWait = ATTACK_FRAMES;
        int armour = s.template[3];
        int d20 = roll(20);
        // A natural 1 always misses and a natural 20 always hits.
        if (d20 == 1 || d20 < 20 && d20 + attackBonus < armour) {
            screen.setHint("Miss");
            return;
        }
        int damage = Math.max(1, GameState.rollDice(damageDice) + damageBonus);
        // A threat roll must hit a second time to multiply the damage.
        if (d20 >= threat && roll(20) + attackBonus >= armour) {
            damage *= critical;
        }
        if ((hero.effects & SMITE_EVIL) != 0 && (s.flags & 0x2000) != 0) {
            damage += character.level;
        }
        if ((hero.effects & SNEAK_ATTACK) != 0) {
            damage += GameState.rollDice(GameState.packDice(Math.max(1, character.level / 2), 6, 0));
        }
        // Smite Evil and Sneak Attack are used up only by a hit. A miss returns before this line
        // and keeps them.
        hero.effects &= ~(SMITE_EVIL | SNEAK_ATTACK);
        screen.setHint("Hit: " + damage);
        applyDamage(s, 0, -damage);
        // With Cleave, a kill clears the wait, so the next swing can follow at once.
        if (s.state != 2 && knows(CLEAVE)) {
            attackWait = 0;
        }
    }

    /** Monsters chase the hero once angered, or on sight when aggressive, and attack beside it; NPCs stand. */
    private void moveMonster(Sprite s) {
        // Asleep, talking and trading actors never move or attack.
        if ((s.flags & 0x800018) != 0 || s.template == null) {
            return;
        }
        boolean chase = (s.flags & 1) != 0
                || (s.flags & 0x18000) == 0x18000 && (hero.effects & STEALTH) == 0;
        // Fear wins over everything: the monster steps away from the hero.
        if ((s.flags & 0x40000) != 0) {
            step(s, s.tileX - hero.tileX, s.tileY - hero.tileY);
        } else if (chase && !beside(s)) {
            step(s, hero.tileX - s.tileX, hero.tileY - s.tileY);
        } else if (chase && --s.timer <= 0) {
            s.timer = ATTACK_FRAMES;
            int d20 = roll(20);
            if (d20 == 20 || d20 > 1 && d20 + s.template[4] >= armorClass) {
                applyDamage(hero, 0, -GameState.rollDice(s.template[5]));
            }
        }
    }

    /** A monster's step toward (dx, dy), and its frames: three a side. */
    private void step(Sprite s, int dx, int dy) {
        // Monsters step at most 2 across and 1 down per frame, against the hero's 3 and 2.
        dx = Math.max(-2, Math.min(2, dx));
        dy = Math.max(-1, Math.min(1, dy));
        if (dx != 0) {
            s.direction = dx > 0 ? 1 : 3;
        }
        // A diagonal step that is blocked tries the x part alone, then the y part alone.
        if (!moveSprite(s, dx, dy) && dx != 0 && dy != 0 && !moveSprite(s, dx, 0)) {
            moveSprite(s, 0, dy);                       // slide along what is in the way
        }
        s.frameAnim = (s.frameAnim + 1) % 6;
        // Frames 3 to 5 face right and frames 0 to 2 face the other way.
        s.frameIndex = (s.direction == 1 ? 3 : 0) + (s.frameAnim >> 1);
    }

    /** Changes hit points by amount (less than 0 hurts); kind is the immunity flag that stops it. */
    public void applyDamage(Sprite s, int kind, int amount) {
        if (s == hero) {
            // Damage Reduction takes 1 and Stoneskin 10 off each hit. Math.min keeps the result
            // from ever turning into healing.
            if (amount < 0 && knows(DAMAGE_REDUCTION)) {
                amount = Math.min(0, amount + 1);
            }
            if (amount < 0 && (hero.effects & STONESKIN) != 0) {
                amount = Math.min(0, amount + 10);
            }
            hero.hp = Math.min(maxHp, hero.hp + amount);
            updateHeroStats();
            if (hero.hp <= 0) {
                endGame(false);
            }
            return;
        }
        // Immunity stops only harm. Kind 0 matches no flag and stops nothing.
        if (amount < 0 && (s.flags & kind) != 0) {
            return;
        }
        if (amount < 0) {
            s.hp += amount;
            // Any harm angers the target and wakes it.
            s.flags = (s.flags | 1) & ~0x800000;        // angered, and awake
        } else {
            s.hp = Math.min(s.template[2], s.hp + amount);
        }
        // Enemy health bars are 16 pixels wide at full hit points.
        s.hpBarWidth = Math.max(0, s.hp) * 16 / s.template[2];
        if (s.hp <= 0) {
            character.experience += s.template[6];
            // template[11] is the percent chance of a drop.
            if (roll(100) <= s.template[11]) {
                character.spawnItem(-1, s.tileX, s.tileY, 0);
            }
            removeActor(s);
            checkLevelUp();
        }
    }

    /** Hit points come back by Constitution and mana by Wisdom. */
    private void regenerate() {
        // For example, Constitution 14 (+2) gives a point every 6 seconds. The interval is never
        // shorter than 2 seconds.
        if (seconds % Math.max(2, 8 - modifier(character.attributes[2])) == 0) {
            hero.hp = Math.min(maxHp, hero.hp + 1);
        }
        if (seconds % Math.max(2, 8 - modifier(character.attributes[4])) == 0) {
            character.mana = Math.min(maxMana, character.mana + 1);
        }
    }

    /** Raises the level while the experience reaches the next one, with the class's hit points and mana. */
    public void checkLevelUp() {
        GameState c = character;
        int top = GameState.levelThresholds[c.classIndex].length - 1;
        // The level never passes the last entry of the class's thresholds.
        if (c.experience < c.experienceNeeded || c.level >= top) {
            return;
        }
        // Keep the old maxima, so that only the gain from the new levels is added to the current
        // values.
        int hp = maxHp, mana = maxMana;
        while (c.experience >= c.experienceNeeded && c.level < top) {
            c.level++;
            // Each new level adds its number times 1000 to the threshold: level 2 adds 2000, level
            // 3 adds 3000.
            c.experienceNeeded += c.level * 1000;
        }
        updateHeroStats();
        hero.hp += maxHp - hp;
        c.mana += maxMana - mana;
        updateHeroStats();
        screen.showMessage("You have reached level " + c.level + "!");
    }

    /** Ends the session: the Game Over screen, or straight to the menu when won. */
    public void endGame(boolean won) {
        character.won = won;
        pause();
        midlet.showScreen(28);
    }

    /** Whether the hero's class knows the feat of this featTable row at its level. */
    boolean knows(int row) {
        int c = character.classIndex;
        int feat = row - GameState.featOffsets[c];
        int[] thresholds = GameState.levelThresholds[c];
        // The row must lie inside the class's own feats, and its level requirement must be met by
        // the threshold of the current level.
        return feat >= 0 && feat < GameConstants.FEAT_NAMES[c].length
                && GameState.featTable[row][2] <= thresholds[Math.min(character.level, thresholds.length - 1)];
    }

    /** 3: the next feat the hero knows that can be used; those without cost or duration are always on. */
    private void chooseFeat() {
        int c = character.classIndex;
        int count = GameConstants.FEAT_NAMES[c].length;
        // The search starts after the current feat and wraps around, so it ends on the current
        // feat itself. From -1 it starts at 0.
        for (int i = 1; i <= count; i++) {
            int feat = (chosenFeat + i) % count;
            int[] row = GameState.featTable[GameState.featOffsets[c] + feat];
            // Feats with no cost and no duration are passive and cannot be chosen.
            if (knows(GameState.featOffsets[c] + feat) && (row[0] != 0 || row[1] != 0)) {
                chosenFeat = feat;
                return;
            }
        }
    }

    /** 2: uses the chosen feat for its mana. */
    private void useFeat() {
        if (chosenFeat < 0) {
            return;
        }
        GameState c = character;
        int row = GameState.featOffsets[c.classIndex] + chosenFeat;
        int[] feat = GameState.featTable[row];
        if (c.mana < feat[0]) {
            screen.showMessage("Not enough mana.");
            return;
        }
        Sprite aim = target != null && getStance(target) == 1 && (target.flags & 0x10000) != 0 ? target : null;
        if (row == MAGIC_MISSILE && aim == null) {
            screen.showMessage("No target.");
            return;
        }
        c.mana -= feat[0];
        // Class 4 in armour fails at armour[9] times 5 percent (3 gives 15%), and the mana is
        // still spent.
        if (c.classIndex == 4 && c.equipment[2] >= 0
                && roll(100) <= c.itemTemplates[c.equipment[2] >> 16][9] * 5) {
            screen.showMessage("The spell fails.");
            updateHeroStats();
            return;
        }
        int level = c.level;
        switch (row) {
            case WHIRLWIND:
                for (int i = 0; i < actors.length; i++) {
                    if (getStance(actors[i]) == 1 && beside(actors[i])) {
                        attack(actors[i]);
                    }
                }
                break;
            case CURE_LIGHT:
            case CURE_MODERATE:
            case CURE_SERIOUS:
                int dice = row == CURE_LIGHT ? 1 : row == CURE_MODERATE ? 2 : 3;
                applyDamage(hero, 0, GameState.rollDice(GameState.packDice(dice, 8, 0))
                        + (row == CURE_LIGHT ? Math.min(level, 5) : level));
                hero.sparkles = 3;
                sparkleWait = ATTACK_FRAMES;
                break;
            case MAGIC_MISSILE:
                // Level 1 gives 1 missile, level 3 gives 2 and level 5 gives 3, each doing d4+1.
                int missiles = 1 + (level - 1) / 2;
                applyDamage(aim, 0x200, -GameState.rollDice(GameState.packDice(missiles, 4, missiles)));
                break;
            case SLEEP:
            case FIREBALL:
            case FEAR:
            case CLOUDKILL:
                areaSpell(row, level);
                break;
            default:
                hero.effects |= feat[3];
                // A duration of 0 never ends, a positive one is seconds, and a negative one is 30
                // seconds per level.
                effectEnds[row] = feat[1] == 0 ? 0 : seconds + (feat[1] > 0 ? feat[1] : 30 * level);
                break;
        }
        updateHeroStats();
    }

    /**
     * Sleep, Fireball, Fear and Cloudkill: a ring around the hero, and the
     * hostile actors within 20 feet that are not immune.
     */
    private void areaSpell(int row, int level) {
        actionType = row == SLEEP ? 1 : row == FIREBALL ? 2 : row == FEAR ? 3 : 4;
        actionX = hero.tileX - map.cameraX;
        actionY = hero.tileY - map.cameraY;
        actionLength = actionFrame = 0;
        actionFlip = true;
        int immunity = row == FIREBALL ? 0x100 : row == CLOUDKILL ? 0x40 : 0x20;
        for (int i = 0; i < actors.length; i++) {
            Sprite s = actors[i];
            // Magic resistance (0x200) shields from every area spell.
            if (getStance(s) != 1 || distance(hero, s) > AREA || (s.flags & (immunity | 0x200)) != 0) {
                continue;
            }
            if (row == SLEEP || row == FEAR) {
                s.flags |= row == SLEEP ? 0x800000 : 0x40000;
                // Sleep and fear last 30 seconds of game time. expireEffects clears them.
                s.timeout = gameTime + 30000;
            } else if (row == FIREBALL) {
                applyDamage(s, immunity, -GameState.rollDice(GameState.packDice(level, 6, 0)));
            } else if (s.template[2] < 2 * level && roll(20) < 15) {
                applyDamage(s, immunity, -s.hp);    // weak: dies but for a saving roll
            } else {
                applyDamage(s, immunity, -GameState.rollDice(GameState.packDice(Math.max(1, level / 2), 6, 0)));
            }
        }
    }

    /** Ends the hero's timed effects, and the sleep and fear of monsters. */
    private void expireEffects() {
        for (int row = 0; row < effectEnds.length; row++) {
            if (effectEnds[row] != 0 && seconds >= effectEnds[row]) {
                effectEnds[row] = 0;
                hero.effects &= ~GameState.featTable[row][3];
            }
        }
        for (int i = 0; i < actors.length; i++) {
            Sprite s = actors[i];
            if (s.state == 2 && s.timeout != 0 && gameTime >= s.timeout) {
                s.timeout = 0;
                // Clears both afraid (0x40000) and asleep (0x800000).
                s.flags &= ~0x840000;
            }
        }
    }

    /**
     * The rows of an item screen from counts [item][bonus]: the inventory
     * with its counts and the equipped items marked, the shop's stock with
     * prices (buy), the inventory with sell prices (sell, no quest items),
     * or a chest's loot with its gold.
     */
    public void buildItemMenu(int[][] counts, boolean sell, boolean buy) {
        GameState c = character;
        boolean chest = counts == c.chestLoot && c.treasureRoll > 0;
        // A chest with gold takes one more row.
        int rows = chest ? 1 : 0;
        // Pass 0 counts the rows and sizes the arrays; pass 1 fills them in.
        for (int pass = 0; pass < 2; pass++) {
            int row = 0;
            for (int i = 0; i < counts.length; i++) {
                for (int bonus = 0; bonus < 4; bonus++) {
                    // Items with flag bits 1 or 4 cannot be sold.
                    if (counts[i][bonus] <= 0 || sell && (c.itemTemplates[i][3] & 5) != 0) {
                        continue;
                    }
                    if (pass == 0) {
                        rows++;
                        continue;
                    }
                    int key = i << 16 | bonus;
                    itemKeys[row] = key;
                    labels[row] = c.itemName(i, bonus, !buy && (c.equipment[1] == key || c.equipment[2] == key));
                    values[row++] = "" + (sell ? c.itemPrice(key, true)
                            : counts == c.shopStock ? c.itemPrice(key, false) : counts[i][bonus]);
                }
            }
            if (pass == 0) {
                itemKeys = new int[rows];
                labels = new String[rows];
                values = new String[rows];
            } else if (chest) {
                // Key 45 << 16 marks the gold row.
                itemKeys[row] = 45 << 16;                 // past the 44 items: the gold
                labels[row] = "Gold";
                values[row] = "" + c.treasureRoll;
            }
        }
    }

    /** The character sheet: a value for each of GameConstants.STAT_LABELS. */
    public void fillStatusLabels() {
        GameState c = character;
        // damageDice packs bonus << 10 | count << 5 | sides. For example, 1d3 with a damage bonus
        // of 2 shows as 3-5.
        int low = (damageDice >> 10) + damageBonus;
        int count = damageDice >> 5 & 0x1f;
        labels = GameConstants.STAT_LABELS;
        values = new String[] {c.playerName, GameConstants.RACE_NAMES[c.raceIndex],
            GameConstants.CLASS_NAMES[c.classIndex], "" + c.level, "" + c.experience, "" + c.experienceNeeded,
            "" + c.gold, hero.hp + "/" + maxHp, c.mana + "/" + maxMana, "+" + attackBonus,
            (low + count) + "-" + (low + count * (damageDice & 0x1f)), "" + armorClass,
            "" + c.attributes[0], "" + c.attributes[1], "" + c.attributes[2], "" + c.attributes[3],
            "" + c.attributes[4], "" + c.attributes[5]};
    }

    public void fillSpellLabels() {
        labels = GameConstants.FEAT_NAMES[character.classIndex];
    }

    /**
     * Use on the inventory: a potion restores 8 hit points or mana, 24 with
     * a bonus, and is gone (true: back to play); a weapon or armour that the
     * class may use is equipped.
     */
    public boolean useItem(int key) {
        GameState c = character;
        int index = key >> 16, bonus = key & 0xFFFF;
        short[] item = c.itemTemplates[index];
        // Type 4 is a potion. Index 0 restores hit points; any other potion restores mana.
        if (item[1] == 4) {
            int amount = bonus == 0 ? 8 : 24;
            if (index == 0) {
                hero.hp = Math.min(maxHp, hero.hp + amount);
            } else {
                c.mana = Math.min(maxMana, c.mana + amount);
            }
            c.inventorySlots[index][bonus]--;
            updateHeroStats();
            return true;
        }
        // Types 1 and 2 are the equipment slots themselves. A set bit 8 << classIndex bars the
        // class from using the item.
        if ((item[1] == 1 || item[1] == 2) && (item[3] & 8 << c.classIndex) == 0) {
            c.equipment[item[1]] = key;
            updateHeroStats();
        }
        return false;
    }

    /** Buys from the shop's stock or sells from the inventory; message says how it went. */
    public void buyOrSell(int key, boolean buy) {
        GameState c = character;
        int index = key >> 16, bonus = key & 0xFFFF;
        String name = c.itemName(index, bonus, false);
        int price = c.itemPrice(key, !buy);
        if (buy && c.gold < price) {
            message = "You do not have enough gold.";
        } else if (buy) {
            c.gold -= price;
            c.shopStock[index][bonus]--;
            c.inventorySlots[index][bonus]++;
            message = "You bought " + name + ".";
        } else {
            c.gold += price;
            // Selling the last copy unequips it.
            if (--c.inventorySlots[index][bonus] == 0) {
                for (int slot = 1; slot < 3; slot++) {
                    if (c.equipment[slot] == key) {
                        c.equipment[slot] = -1;
                    }
                }
                updateHeroStats();
            }
            message = "You sold " + name + " for " + price + " gold.";
        }
    }

    /** 5 on a chest or loot: locked and trapped chests ask first, else it is emptied into the loot list. */
    private void openLoot(Sprite s) {
        hero.target = s;
        if ((s.flags & 0x40000) != 0) {
            midlet.showScreen(0x29);
        } else if ((s.flags & 0x80000) != 0) {
            midlet.showScreen(0x2A);
        } else {
            GameState c = character;
            c.clearChestLoot();
            // A loot sprite holds its item index in templateIndex and its bonus in hp. A negative
            // or unset index rolls 1 to 3 random items instead.
            if (s.templateIndex >= 0 && s.templateIndex != Integer.MAX_VALUE) {
                c.chestLoot[s.templateIndex][s.hp]++;
            } else {
                for (int i = roll(3); i > 0; i--) {
                    c.rollItem(-1, c.chestLoot);
                }
            }
            if ((s.flags & 0x20000) != 0) {
                c.rollChestGold(-1, 20);
            }
            removeActor(s);
            midlet.showScreen(0x2B);
        }
    }

    /** Open (a Rogue's lock picking) or Bash on a locked chest: it may hold. */
    public void openChest() {
        Sprite chest = hero.target;
        int[] a = character.attributes;
        // Class 3 picks the lock with Dexterity and level, less the armour penalty. Any other
        // class bashes it with Strength.
        int check = character.classIndex == 3 ? modifier(a[1]) + character.level - checkPenalty() : modifier(a[0]);
        if (chest != null && roll(20) + check >= 15) {
            chest.flags &= ~0x40000;
            screen.showMessage("The chest opens.");
        } else {
            screen.showMessage(character.classIndex == 3 ? "You fail to pick the lock." : "The lock holds.");
        }
    }

    /** Disarm a trapped chest; Lockpick helps. A failure sets the trap off. */
    public void disarmTrap() {
        Sprite chest = hero.target;
        if (chest == null) {
            return;
        }
        int check = modifier(character.attributes[1]) - checkPenalty()
                + (knows(LOCKPICK) ? character.level + 5 : 0);
        // The trap is gone either way. A failure hurts for (1 + the room's value) d6.
        chest.flags &= ~0x80000;
        if (roll(20) + check >= 20) {
            screen.showMessage("You disarm the trap.");
        } else {
            screen.showMessage("The trap goes off!");
            applyDamage(hero, 0, -GameState.rollDice(GameState.packDice(
                    1 + character.roomHeaders[character.currentRoom][1], 6, 0)));
        }
    }

    /** The armour check penalty of the worn armour. */
    private int checkPenalty() {
        int armour = character.equipment[2];
        return armour < 0 ? 0 : character.itemTemplates[armour >> 16][9];
    }

    /** Re-arms the floor trap of cell (x, y) once its time is up (ScriptRunner.spawnTrigger). */
    public void rearmTrap(int x, int y) {
        sprungTraps.removeElement(new Integer(x << 16 | y));
    }

    /** Yes to "Leave this chapter?": the next chapter, with the same character; no way back. */
    public void nextChapter() {
        int next = character.loadedLevel + 1;
        levelLoading = true;
        for (int i = 0; i < actors.length; i++) {
            // Clears everything but the hero (state 1).
            if (actors[i].state > 1) {
                removeActor(actors[i]);
            }
        }
        sprungTraps.removeAllElements();
        scripts.reset();
        character.clearLevel();
        try {
            character.loadLevel(next, true);
            character.enterRoom(0, true);
        } catch (Exception e) {
        }
        placeHero(0);
        roomLoaded();
    }
}
