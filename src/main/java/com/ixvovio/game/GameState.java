/*
 * Holds the player character's attributes, gold, inventory and equipment, reads the shared name,
 * item and monster tables and each level's room data from resource streams, builds a room's tile
 * layers, and spawns monsters and items onto the tile map. The call order matters: loadStaticData
 * picks up session and scripts and allocates the inventory arrays, loadLevel reads the level's
 * rooms and restocks the shop, and enterRoom snapshots the room being left before loading the next
 * one through loadTileLayers and placeRoomEntities. rollItem hands its result to spawnItem through
 * the fields currentTemplate, rollCount and rollRow. save writes the character, script state and
 * every room snapshot in exactly the order load reads them back.
 */
package com.ixvovio.game;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutput;
import java.io.DataOutputStream;
import java.io.IOException;

import com.ixvovio.util.RecordStoreHelper;

import javax.microedition.lcdui.Image;

/**
 * Main game state: holds player data, stats and inventory, loads level and
 * room data, spawns entities and saves/loads the character record.
 */
public final class GameState {

    /**
     * Supplies resource streams, images, the tile map and the session and scripts references.
     */
    GameMIDletBDG midlet;

    /**
     * Both references are copied from the midlet in loadStaticData, so every method that touches
     * them needs that call first.
     */
    GameLoop session;
    ScriptRunner scripts;

    /**
     * Layer metadata read by loadTileLayers from the room's first resource; these statics are
     * replaced each time a room is entered.
     */
    public static int layerCount;
    public static int tileLayerCount;
    public static int[] layerWidths;
    public static int[] layerHeights;
    public static int tileTypeCount;
    public static int eventCount;
    public static int triggerCount;
    public static int mapFlags;
    public static int tileAttributeCount;
    public static int animationCount;
    public static int animationFrameCount;

    /**
     * tileLayers is indexed [layer][row][column]. Each tileAttributes row has 12 shorts, and
     * placeRoomEntities reads column 4 as a placement kind and column 5 as its value.
     */
    public static short[][][] tileLayers;
    public static short[][] tileAttributes;
    public static short[][] animations = null;
    public static short[] animationFrames = null;

    /** item type, name#, ... */
    short[][] itemTemplates;

    /** [1] name#, [2] hit points, [8] flags, [9] image#, [10] image set# */
    short[][] monsterTemplates;

    /**
     * One variable-length row of shorts per event, each row prefixed by its own length in the
     * stream.
     */
    short[][] mapEvents;

    /** loaded from the data directly */
    String[] names;
    short entityCount;

    /** {monster index, chance} pairs for spawning random monsters. */
    short[][] spawnTable;

    /**
     * Pairs of shorts (the stream stores the pair count, so the length is twice it), queued to the
     * script runner when a level is started fresh.
     */
    short[] tileData;
    /**
     * Seven shorts per room. Column 1 is the loot level used by rollItem and rollChestGold, and
     * columns 2 to 6 are resource indices read by loadTileLayers with offset 2.
     */
    short[][] roomHeaders;
    /**
     * Per-room script action pairs, queued only on a room's first visit.
     */
    short[][] roomTiles;
    /**
     * Rows of three shorts per room: a trigger slot, then two values copied into
     * roomTriggers[slot][2] and [3].
     */
    short[][][] roomSpawns;
    /**
     * One 9-int packEntity record per saved actor. A null room entry means the room has no
     * snapshot and is populated fresh on entry.
     */
    int[][][] roomStates; // packed actor states per room
    /**
     * -1 means no level is loaded. loadLevel skips the work when asked for this index again.
     */
    int loadedLevel = -1;

    int currentRoom = -1;
    /**
     * Filled by load from the saved level and room, leaving loadedLevel and currentRoom untouched.
     */
    int savedLevel = -1, savedRoom = -1;
    /**
     * 21 slots of four ints: [0] and [1] are the trigger tile's pixel position, [2] and [3] come
     * from roomSpawns. All are reset to -1 on each room entry.
     */
    int[][] roomTriggers = new int[21][];
    /**
     * Scratch output for tileMap.gridToPixel; only [0] and [1] are read back.
     */
    int[] tileCoords = new int[5];

    // Saved player data.
    public int saveVersion;

    public int playTime;

    public int mana;
    public int barWidth = 54;
    public String playerName;
    public int raceIndex = 0;
    public int level;
    public int classIndex = 0;
    public int actionPoints = 10;
    public int experience;
    public int experienceNeeded;
    public int gold;
    /**
     * Rows are item template indices and columns are bonus levels 0 to 3, holding owned counts.
     * rollItem tallies into the same layout.
     */
    public int[][] inventorySlots;
    /**
     * Cleared and refilled by loadLevel with rolled items, one count per template row and bonus
     * column.
     */
    public int[][] shopStock; // the shop's stock, rolled for each level
    public int[][] chestLoot;
    /**
     * Gold total produced by rollChestGold.
     */
    public int treasureRoll;
    /**
     * Each slot holds -1 when empty, or the template index shifted left 16 ORed with the bonus,
     * the layout itemPrice decodes.
     */
    public int[] equipment = new int[6];
    public int[] attributes = new int[6];
    public int[] statBonuses = new int[6];
    public int healthPoints;
    public int vision;
    public int stepCount;
    public int turnTimer;
    public int heroPalette;
    public int manaBarWidth; // width of the hero's mana bar, out of barWidth

    /**
     * Image resource index currently held in tileImages; -1 forces the first load.
     */
    private int loadedTileset = -1;
    Image[] tileImages;

    /**
     * Output of the most recent rollItem call: the last template tried, its bonus count and its
     * row, or -1 for the row when nothing was chosen.
     */
    public short[] currentTemplate;
    public int rollCount;
    public int rollRow;

    public static final int[] classHitDice = {12, 10, 10, 6, 7, 10, 8, 8, 5, 3};
    public static final int[] raceSkillCosts = {4, 4, 5, 4, 10, 3, 3, 4, 3, 6};

    /**
     * Base attributes, one row per class, indexed by classIndex; each row holds six attributes.
     */
    public static final byte[][] classBaseStats = {
        {16, 11, 16, 9, 9, 9},
        {15, 15, 14, 8, 8, 10},
        {14, 8, 14, 10, 14, 10},
        {10, 16, 10, 14, 8, 12},
        {9, 10, 9, 16, 16, 10}};

    /**
     * Per-race attribute adjustments indexed by raceIndex. They are added to the base stats and
     * also shift the cap of 18 in spendStatPoints.
     */
    public static final byte[][] raceModifiers = {
        {0, 0, 0, 0, 0, 0}, {0, 1, -2, 0, 1, 0}, {0, 2, -2, 0, 0, 0}, {2, 0, 1, -2, 0, -1}};

    public static final int[][] levelThresholds = {
        {0, 0, 0, 0, 1, 1, 2, 2, 2, 2, 2, 2},
        {0, 0, 0, 0, 1, 1, 2, 2, 2, 2, 2},
        {0, 1, 1, 2, 2, 4, 5, 5, 5, 5, 5},
        {0, 1, 1, 2, 3, 3, 3, 3, 3, 3, 3},
        {0, 1, 2, 3, 3, 4, 4, 5, 6, 7, 7}};

    public static final int[] featOffsets = {0, 3, 6, 12, 16};

    public static final int[][] featTable = {
        {3, 30, 0, 1, 4}, {0, 0, 0, 2, 1}, {10, 30, 1, 4, 4}, {3, 30, 0, 8, 4}, {0, 0, 0, 16, 1}, {9, 0, 1, 32, 32},
        {2, -1, 0, 64, 20}, {3, 0, 1, 128, 0}, {5, -1, 2, 256, 4}, {8, 0, 3, 512, 32}, {6, 0, 4, 1024, 0}, {10, 0, 5, 2048, 0},
        {5, 30, 0, 4096, 4}, {0, 0, 0, 0, 1}, {0, 0, 0, 8192, 1}, {8, 0, 1, 16384, 32}, {4, 0, 0, 32768, 18}, {5, -1, 2, 131072, 20},
        {7, -1, 3, 256, 4}, {5, 0, 1, 65536, 26}, {10, 0, 4, 262144, 26}, {12, 0, 5, 524288, 26}, {8, -1, 6, 1048576, 20}, {15, 0, 7, 2097152, 26}};

    public GameState(GameMIDletBDG midlet) {
        this.midlet = midlet;
    }

    /**
     * Requires classIndex and raceIndex to be set. For example, class 0 with race 3 gives {16+2,
     * 11+0, 16+1, 9-2, 9+0, 9-1} = {18, 11, 17, 7, 9, 8}.
     */
    public final void initCharacter() {
        for (int i = 0; i < 6; i++) {
            attributes[i] = classBaseStats[classIndex][i] + raceModifiers[raceIndex][i];
            statBonuses[i] = 0;
        }
        level = 1;
        experience = 0;
        experienceNeeded = 1000;
        gold = 0;
    }

    /**
     * Must run before levels are loaded: it caches session and scripts, reads the tables, and
     * allocates the inventory arrays that load later fills in place.
     */
    public final void loadStaticData() throws IOException {
        session = midlet.session;
        scripts = midlet.scripts;
        won = false;

        DataInputStream in = midlet.openResourceStream(5, 9, 4);
        short c = in.readShort();
        names = new String[c];
        for (short i = 0; i < c; i++) {
            names[i] = in.readUTF();
        }
        in.close();

        in = midlet.openResourceStream(5, 0, 4);
        // The leading short of this resource is skipped.
        in.readShort();
        // Item rows are 10 shorts and monster rows are 12; readShortGrid supplies each count.
        itemTemplates = readShortGrid(in, 10);
        monsterTemplates = readShortGrid(in, 12);
        c = in.readShort();
        mapEvents = new short[c][];
        for (short i = 0; i < c; i++) {
            short numEvents = in.readShort();
            short[] events = mapEvents[i] = new short[numEvents];
            for (short j = 0; j < numEvents; j++) {
                events[j] = in.readShort();
            }
        }
        entityCount = in.readShort();
        in.close();
        System.gc();

        inventorySlots = new int[44][];
        shopStock = new int[21][];
        chestLoot = new int[44][];
        treasureRoll = 0;
        // One loop of 44 covers all three arrays; shop rows stop at 21 and equipment slots at 6,
        // and an empty equipment slot is marked -1.
        for (int i = 0; i < 44; i++) {
            inventorySlots[i] = new int[]{0, 0, 0, 0};
            chestLoot[i] = new int[]{0, 0, 0, 0};
            if (i < 21) {
                shopStock[i] = new int[]{0, 0, 0, 0};
            }
            if (i < 6) {
                equipment[i] = -1;
            }
        }

        // Starting items and stats by class.
        switch (classIndex) {
            case 0:
                gold = 8;
                inventorySlots[5][0] = 1;
                inventorySlots[13][0] = 1;
                inventorySlots[0][0] = 2;
                equipment[1] = 5 << 16;
                equipment[2] = 13 << 16;
                heroPalette = 1;
                break;
            case 1:
                gold = 16;
                inventorySlots[6][0] = 1;
                inventorySlots[13][0] = 1;
                inventorySlots[0][0] = 2;
                equipment[1] = 6 << 16;
                equipment[2] = 13 << 16;
                heroPalette = 2;
                break;
            case 2:
                gold = 24;
                inventorySlots[8][0] = 1;
                inventorySlots[13][0] = 1;
                inventorySlots[0][0] = 1;
                inventorySlots[1][0] = 1;
                equipment[1] = 8 << 16;
                equipment[2] = 13 << 16;
                heroPalette = 4;
                break;
            case 3:
                gold = 16;
                inventorySlots[3][0] = 1;
                inventorySlots[10][0] = 1;
                inventorySlots[13][0] = 1;
                inventorySlots[0][0] = 2;
                equipment[1] = 10 << 16;
                equipment[2] = 13 << 16;
                heroPalette = 0;
                break;
            case 4:
                gold = 12;
                inventorySlots[2][0] = 1;
                inventorySlots[11][0] = 1;
                inventorySlots[0][0] = 1;
                inventorySlots[1][0] = 2;
                equipment[1] = 2 << 16;
                equipment[2] = 11 << 16;
                heroPalette = 3;
                break;
            default:
                break;
        }

        // Runs last so derived hero stats reflect the starting equipment.
        session.updateHeroStats();
    }

    /**
     * Changes an attribute only if the points are available and the result stays within [class
     * base + race, 18 + race]; otherwise it silently does nothing. A negative howMuch lowers the
     * attribute and refunds points. Example: class 0, race 3, attribute 0 at 18 with 10 points:
     * spending 1 gives 19 (max 20) and leaves 9 points.
     */
    public final void spendStatPoints(int type, int howMuch) {
        int min = classBaseStats[classIndex][type] + raceModifiers[raceIndex][type];
        int max = 18 + raceModifiers[raceIndex][type];

        if (actionPoints >= howMuch) {
            int value = attributes[type] + howMuch;
            if (value >= min && value <= max) {
                attributes[type] = value;
                actionPoints -= howMuch;
            }
        }
    }

    /**
     * Reads resource 1 + index, then the spawn table, the level's action pairs, and per room a
     * header, spawn rows and action pairs. Only playerStart discards roomStates, so a level
     * entered after load keeps the snapshots load restored.
     */
    public final void loadLevel(int index, boolean playerStart) throws IOException {
        if (loadedLevel == index) {
            return;
        }
        midlet.gameScreen.showMessageNow("Loading...");
        loadedLevel = index;

        int size;
        DataInputStream in = midlet.openResourceStream(5, 1 + index, 4);
        in.readShort();
        spawnTable = readShortGrid(in, 2);
        size = in.readShort() * 2;
        tileData = new short[size];
        for (int j = 0; j < size; j++) {
            tileData[j] = in.readShort();
        }

        short count = in.readShort();
        roomHeaders = new short[count][];
        roomTiles = new short[count][];
        roomSpawns = new short[count][][];
        if (playerStart) {
            roomStates = new int[count][][];
        }
        for (int j = 0; j < count; j++) {
            short[] header = roomHeaders[j] = new short[7];
            for (int k = 0; k < header.length; k++) {
                header[k] = in.readShort();
            }
            roomSpawns[j] = readShortGrid(in, 3);

            size = in.readShort() * 2;
            roomTiles[j] = new short[size];
            for (int k = 0; k < size; k++) {
                roomTiles[j][k] = in.readShort();
            }
        }
        in.close();

        // Resetting currentRoom stops enterRoom from saving the old level's actors under a room
        // index of the new level, and forces the next enterRoom to load.
        currentRoom = -1;
        // The shop is zeroed, then restocked with RecordStoreHelper.randomInt(10) + 20 rolls at
        // loot level index + 3. Level 0 therefore rolls at loot level 3, which passes rollItem's
        // lootLevel > 1 bonus check.
        for (int i = 0; i < 21; i++) {
            for (int j = 0; j < 4; j++) {
                shopStock[i][j] = 0;
            }
        }

        index += 3;
        for (int i = RecordStoreHelper.randomInt(10) + 20; i != 0; i--) {
            rollItem(index, shopStock);
        }

        if (playerStart) {
            // The second argument is the start offset and the third the number of pairs.
            scripts.queueActions(tileData, 0, tileData.length / 2);
        }

        session.hero.direction = 2;
    }

    /**
     * Format: a short row count, then that many rows of exactly width shorts. The width is not
     * stored in the stream.
     */
    private static final short[][] readShortGrid(DataInputStream in, int width)
            throws IOException {
        short c = in.readShort();
        short[][] ref = new short[c][];
        for (short j = 0; j < c; j++) {
            short[] next = ref[j] = new short[width];
            for (int k = 0; k < width; k++) {
                next[k] = in.readShort();
            }
        }
        return ref;
    }

    /**
     * Writes width as a short prefix, then width values truncated to 16 bits.
     */
    private static final void writeShortArray(DataOutput out, int[] src, int width)
            throws IOException {
        out.writeShort((short) width);
        for (int i = 0; i < width; i++) {
            out.writeShort((short) src[i]);
        }
    }

    /**
     * The stream's width decides how many values are read. When dst is given it is filled in
     * place, so that width must not exceed dst.length.
     */
    private static final int[] readShortArray(DataInputStream in, int[] dst)
            throws IOException {
        short width = in.readShort();
        if (dst == null) {
            dst = new int[width];
        }
        for (int i = 0; i < width; i++) {
            dst[i] = in.readShort();
        }
        return dst;
    }

    /**
     * Writes src.length as the prefix, then width shorts per row, without a width field;
     * readIntGrid must be given the same width.
     */
    private static final void writeShortGrid(DataOutput out, int[][] src, int width)
            throws IOException {
        int i, j, c = src.length;
        out.writeShort((short) c);
        int[] next;
        for (i = 0; i < c; i++) {
            next = src[i];
            for (j = 0; j < width; j++) {
                out.writeShort((short) next[j]);
            }
        }
    }

    /**
     * Values are sign-extended from shorts. With an existing ref, rows are overwritten in place,
     * so the stream's count must not exceed ref.length.
     */
    private static final int[][] readIntGrid(DataInputStream in, int[][] ref, int width)
            throws IOException {
        short c = in.readShort();
        boolean init = ref == null;
        if (init) {
            ref = new int[c][];
        }
        for (short j = 0; j < c; j++) {
            if (init) {
                ref[j] = new int[width];
            }
            for (int k = 0; k < width; k++) {
                ref[j][k] = in.readShort();
            }
        }
        return ref;
    }

    /**
     * Needs roomStates to be non-null, which loadLevel with playerStart or load provides.
     * Re-entering the current room does nothing.
     */
    public final void enterRoom(int index, boolean playerStart) throws Exception {
        if (currentRoom == index) {
            return;
        }

        if (currentRoom != -1) {
            // Save current room state.
            saveRoomState();

            // Remove all actors not in state 1.
            for (int i = 0; i < 27; i++) {
                if (session.actors[i].state != 1) {
                    session.removeActor(session.actors[i]);
                }
            }
        }
        currentRoom = index;

        // Only a room without saved state is freshly populated.
        playerStart &= roomStates[index] == null;

        // Clear room trigger information, populate with room spawn information.
        for (int i = 0; i < 21; i++) {
            if (roomTriggers[i] == null) {
                roomTriggers[i] = new int[4];
            }
            for (int j = 0; j < 4; j++) {
                roomTriggers[i][j] = -1;
            }
        }

        // Spawn rows whose trigger slot is 21 or more are ignored.
        for (int i = 0; i < roomSpawns[index].length; i++) {
            short[] spawn = roomSpawns[index][i];

            short trigger = spawn[0];
            if (trigger < 21) {
                roomTriggers[trigger][2] = spawn[1];
                roomTriggers[trigger][3] = spawn[2];
            }
        }

        // Offset 2 points loadTileLayers at header columns 2 to 6.
        loadTileLayers(roomHeaders[index], 2, playerStart);
        if (playerStart) {
            scripts.queueActions(roomTiles[index], 0, roomTiles[index].length / 2);
        }
    }

    /**
     * Reads the metadata resource, each tile layer, the 12-short attribute rows, then animations
     * and frames only when their counts are positive. It then picks a tileset, hands layer 0 to
     * the tile map and places entities, so tileAttributes must be loaded before placement reads
     * it.
     */
    private final void loadTileLayers(short[] ref, int i, boolean startPos)
            throws Exception {
        DataInputStream in =
                midlet.openResourceStream(5, ref[0 + i], 4);
        layerCount = in.readInt();
        tileLayerCount = in.readInt();
        layerWidths = new int[layerCount];
        layerHeights = new int[layerCount];
        for (int j = 0; j < layerCount; j++) {
            layerWidths[j] = in.readInt();
            layerHeights[j] = in.readInt();
        }
        tileTypeCount = in.readInt();
        eventCount = in.readInt();
        triggerCount = in.readInt();
        mapFlags = in.readInt();
        tileAttributeCount = in.readInt();
        animationCount = in.readInt();
        animationFrameCount = in.readInt();
        in.close();

        tileLayers = new short[tileLayerCount][][];
        for (int j = 0; j < tileLayerCount; j++) {
            // Layer j is sized by the j-th width and height, and its shorts are read row by row.
            tileLayers[j] = new short[layerHeights[j]][layerWidths[j]];
            in = midlet.openResourceStream(5, ref[4 + j + i], 4);
            for (int k = 0; k < layerHeights[j]; k++) {
                for (int l = 0; l < layerWidths[j]; l++) {
                    tileLayers[j][k][l] = in.readShort();
                }
            }
            in.close();
        }

        in = midlet.openResourceStream(5, ref[1 + i], 4);
        tileAttributes = new short[tileAttributeCount][12];
        for (int j = 0; j < tileAttributeCount; j++) {
            for (int k = 0; k < 12; k++) {
                tileAttributes[j][k] = in.readShort();
            }
        }
        in.close();

        if (animationCount > 0) {
            in = midlet.openResourceStream(5, ref[2 + i], 4);
            animations = new short[animationCount][7];
            for (int j = 0; j < animationCount; j++) {
                for (int k = 0; k < 7; k++) {
                    animations[j][k] = in.readShort();
                }
            }
            in.close();
        }
        if (animationFrameCount > 0) {
            in = midlet.openResourceStream(5, ref[3 + i], 4);
            animationFrames = new short[animationFrameCount];
            for (int j = 0; j < animationFrameCount; j++) {
                animationFrames[j] = in.readShort();
            }
            in.close();
        }

        // Set the tile set for this level.
        int tileSet, tileSets;
        // Levels 0, 2 and 5 use image 44, level 1 uses 45, and every other level uses 46. Every
        // case loads a single image.
        switch (loadedLevel) {
            case 0:
            case 2:
            case 5:
                tileSet = 44;
                tileSets = 1;
                break;
            case 1:
                tileSet = 45;
                tileSets = 1;
                break;
            default:
                tileSet = 46;
                tileSets = 1;
                break;
        }
        // The image is reloaded only when the tileset changes, so rooms of the same tileset reuse
        // tileImages.
        if (loadedTileset != tileSet) {
            loadedTileset = tileSet;

            tileImages = new Image[tileSets];
            for (int j = 0; j < tileSets; j++) {
                tileImages[j] = midlet.loadImage(tileSet++, 0);
            }
        }

        midlet.tileMap.setLayer(
                0, tileImages, 32, 15, 32, 16, 16, 8,
                tileLayers[0], tileAttributes, animations, animationFrames);

        // Place item, monster and room trigger positions into the room.
        placeRoomEntities(startPos);
    }

    /**
     * Scans layer 0. Kind 9 spawns a chest item, kind 10 spawns a monster (a negative value rolls
     * the spawn table), and kind 128 records a trigger position. Trigger positions are recorded on
     * every entry because enterRoom clears them, while spawns happen only when the room is fresh.
     */
    private final void placeRoomEntities(boolean freshLevel) {
        try {
            for (int i = 0; i < layerHeights[0]; i++) {
                short[] tiles = tileLayers[0][i];
                for (int j = 0; j < layerWidths[0]; j++) {
                    short tile = tiles[j];

                    // Tile 0 is empty and has no attribute lookup.
                    if (tile > 0) {
                        short[] attr = tileAttributes[tile];
                        short value = attr[5];

                        // Convert tile coordinate into pixel coordinate.
                        midlet.tileMap.gridToPixel(0, j, i, tileCoords);
                        int x = tileCoords[0], y = tileCoords[1];

                        switch (attr[4]) {
                            case 9:
                                if (freshLevel) {
                                    spawnItem(value, x, y, 0x20000);
                                }
                                break;

                            case 10:
                                if (freshLevel) {
                                    spawnMonster(value, x, y);
                                }
                                break;

                            case 128:
                                // Record the position of a room trigger.
                                int[] point = roomTriggers[value];
                                point[0] = x;
                                point[1] = y;
                                break;

                            default:
                                break;
                        }
                    }
                }
            }

            // Restore saved actors of a visited room.
            if (!(freshLevel || roomStates[currentRoom] == null)) {
                for (int i = 0; i < roomStates[currentRoom].length; i++) {
                    int[] packed = roomStates[currentRoom][i];
                    // The packed state and team choose the actor kind before unpackEntity fills in
                    // the rest.
                    Sprite actor = session.spawnActor(packed[0], packed[1]);
                    actor.setVisible(true);
                    unpackEntity(actor, packed);
                }
            }
        } catch (Exception e) {
        }
    }

    /**
     * roomStates becomes null, so the next loadLevel needs playerStart true before enterRoom can
     * index it.
     */
    public final void clearLevel() {
        loadedLevel = -1;
        currentRoom = -1;
        roomStates = null;
    }

    /**
     * Stores the packed state of the current room's actors; the first pass
     *  counts them, the second packs them.
     */
    private final void saveRoomState() {
        if (currentRoom == -1) {
            return;
        }

        boolean counting = true;
        int index = 0, count = 0;
        while (true) {
            for (int i = 0; i < session.actors.length; i++) {
                Sprite actor = session.actors[i];
                // States 0, 1 and 4 are not stored, so the state-1 actor that enterRoom keeps
                // alive is never duplicated when a snapshot is restored.
                if (actor.state != 0 && actor.state != 1 && actor.state != 4) {
                    if (counting) {
                        count++;
                    } else {
                        int[] packed = roomStates[currentRoom][index++] = new int[9];
                        packEntity(actor, packed);
                    }
                }
            }

            if (!counting) {
                break;
            }
            // The array is sized by the counting pass, and the second pass fills exactly that many
            // rows.
            roomStates[currentRoom] = new int[count][];
            counting = false;
        }
    }

    /**
     * Layout: state, team, template index, tile x, tile y, hp, flags, effects, animation frame. It
     * is shared by room snapshots and the hero record in save.
     */
    public void packEntity(Sprite e, int[] dst) {
        dst[0] = e.state;
        dst[1] = e.team;
        dst[2] = e.templateIndex;
        dst[3] = e.tileX;
        dst[4] = e.tileY;
        dst[5] = e.hp;
        dst[6] = e.flags;
        dst[7] = e.effects;
        dst[8] = e.frameAnim;
    }

    // Set all the packed values into a clean actor.
    public final void unpackEntity(Sprite e, int[] src) {
        e.state = src[0];
        e.team = src[1];
        e.templateIndex = src[2];
        e.setTilePos(src[3], src[4]);
        e.hp = src[5];
        e.flags = src[6];
        e.effects = src[7];
        e.frameAnim = src[8];

        short[] template = null;
        int frame = 0;
        int imageSet = 0;
        short image = 0;

        // State 1 uses image 4 in the heroPalette set, state 2 takes the image and set from
        // monster template columns 9 and 10, and state 3 uses image 24 for chests or 25 otherwise.
        switch (src[0]) {
            case 1:
                image = 4;
                imageSet = heroPalette;
                frame = 16;
                break;
            case 2:
                if (e.templateIndex >= 0) {
                    template = monsterTemplates[e.templateIndex];
                    image = template[9];
                    imageSet = template[10];
                    frame = 6;
                }
                if ((e.flags & 0x8000) != 0) {
                    e.target = session.hero;
                }
                // The bar is scaled to 16 pixels of the template's maximum hp and clamped at zero.
                // For example, hp 6 of 12 gives 6 * 16 / 12 = 8.
                e.hpBarWidth = Math.max(0, e.hp) * 16 / template[2];
                break;
            case 3:
                if (e.templateIndex >= 0) {
                    // Integer.MAX_VALUE marks an item spawned without a template.
                    template = e.templateIndex == Integer.MAX_VALUE ? null : itemTemplates[e.templateIndex];
                }
                image = (e.flags & 0x20000) != 0 ? (short) 24 : (short) 25;
                break;
            default:
                break;
        }

        // Image 0 means no image is assigned, as for other states.
        if (image != 0) {
            e.setScaledImage(midlet.loadImage(image, imageSet), frame);
        }
        e.template = template;
        e.setVisible(true);
    }

    /** Spawn a single monster; a negative index rolls one from the level spawn table. */
    public final Sprite spawnMonster(int index, int x, int y) {
        // Weighted pick: each spawn row's chance is subtracted until the roll falls inside one.
        // Example: rows {3, 60}, {7, 40} and roll 75 give 75 - 60 = 15, which is less than 40, so
        // monster 7 is chosen. If the rolls exhaust the table, null is returned.
        if (index < 0) {
            int roll = RecordStoreHelper.randomInt(100);
            int i = 0;
            for (; i < spawnTable.length; i++) {
                if (roll < spawnTable[i][1]) {
                    index = spawnTable[i][0];
                    break;
                }
                roll -= spawnTable[i][1];
            }

            // Don't continue if no match was found.
            if (i >= spawnTable.length) {
                return null;
            }
        }
        // spawnActor may return null, and that null is passed back to the caller.
        Sprite sprite = session.spawnActor(2, -1);
        if (sprite != null) {
            // Set the template index, flags, and sprite from template.
            sprite.templateIndex = index;
            short[] template = monsterTemplates[index];

            sprite.template = template;
            sprite.flags = template[8] & 0xFFFF; // flags are unsigned: 0x8000 is aggressive
            sprite.setScaledImage(
                    midlet.loadImage(template[9], template[10]),
                    6);
            sprite.setVisible(true);

            sprite.setTilePos(x, y);

            sprite.hp = template[2];
            sprite.hpBarWidth = Math.max(0, sprite.hp) * 16 / template[2];
        }
        return sprite;
    }

    /**
     * Spawn a single item into the room: either a known item, or a random
     * drop for a negative index.
     */
    public final Sprite spawnItem(int index, int x, int y, int flags) {
        short[] template = null;
        int extra = 0;

        // Integer.MAX_VALUE leaves the template null and hp 0.
        if (index != Integer.MAX_VALUE) {
            if ((flags & 0x20000) != 0) {
                // A chest has a randomInt(4) == 0 chance of gaining flag 0x40000 or 0x80000,
                // chosen by a second roll. A chest with a negative index gets no template.
                if (RecordStoreHelper.randomInt(4) == 0) {
                    flags |= RecordStoreHelper.randomInt(2) == 0 ? 0x40000
                            : 0x80000;
                }

                if (index >= 0) {
                    template = itemTemplates[index];
                    extra = template[4];
                }
            } else if (index < 0) {
                // Uses the current room's loot level and reads the result back from
                // currentTemplate and rollCount. The index becomes column 0 of the rolled
                // template.
                rollItem(-1, null);

                template = currentTemplate;
                extra = rollCount;

                index = template[0];
            } else {
                template = itemTemplates[index];
                extra = template[4];
            }
        }

        Sprite sprite = session.spawnActor(3, -1);
        if (sprite != null) {
            // Set the template index, flags, and sprite from template.
            sprite.templateIndex = index;
            sprite.template = template;
            if (template != null) {
                // Template flags from column 3 are merged into the spawn flags, which are then
                // stored on the sprite.
                flags |= template[3];
            }
            sprite.flags = flags;
            sprite.setScaledImage(
                    midlet.loadImage((flags & 0x20000) != 0
                    ? 24 : 25, 0), 0);
            sprite.setVisible(true);

            sprite.setTilePos(x, y);
            // hp carries the item's bonus, either the template's column 4 or the rolled count.
            sprite.hp = extra;
        }
        return sprite;
    }

    /**
     * Rolls a random item template and bonus count for the given level, and
     *  counts the result when counts is given.
     */
    public final void rollItem(int lootLevel, int[][] counts) {
        // A negative lootLevel falls back to the current room's header, so a room must be entered
        // first.
        if (lootLevel < 0) {
            lootLevel = roomHeaders[currentRoom][1];
        }

        int roll = RecordStoreHelper.randomInt(100);
        rollCount = 0;
        rollRow = -1;
        // Weighted pick over column 6 of each template, consuming the roll the same way
        // spawnMonster does.
        for (int i = 0; i < itemTemplates.length & roll >= 0; i++) {
            currentTemplate = itemTemplates[i];

            short chance = currentTemplate[6];
            if (roll >= chance) {
                roll -= chance;
            } else {
                rollRow = i;
                // Loot levels above 1 get two bonus chances and levels above 4 get a third, so
                // rollCount is at most 3 and fits the four count columns. Example: level 3 hitting
                // both checks gives 2, and a template whose column 1 is 4 halves that to 1.
                if (lootLevel > 1) {
                    if (RecordStoreHelper.randomInt(10) <= lootLevel) {
                        rollCount++;
                    }
                    if (RecordStoreHelper.randomInt(20) <= lootLevel) {
                        rollCount++;
                    }
                    if (lootLevel > 4 && RecordStoreHelper.randomInt(20) <= lootLevel) {
                        rollCount++;
                    }
                }
                if (currentTemplate[1] == 4) {
                    rollCount >>= 1;
                }
                break;
            }
        }

        if (currentTemplate == null || counts == null) {
            return;
        }
        // Tallies one unit into counts[template row][bonus], for example into shopStock.
        counts[rollRow][rollCount]++;
    }

    /**
     * Adds lootLevel + 1 to the total, then adds randomInt(max) that many times. Example:
     * lootLevel 2 starts the total at 3, and the loop runs while 3, 2 and 1 are above zero, giving
     * three random additions.
     */
    public void rollChestGold(int lootLevel, int max) {
        if (lootLevel < 0) {
            lootLevel = roomHeaders[currentRoom][1];
        }

        treasureRoll = ++lootLevel;
        while (lootLevel-- > 0) {
            treasureRoll += RecordStoreHelper.randomInt(max);
        }
    }

    /**
     * Resets treasureRoll and zeroes rows 0 to 20 of chestLoot.
     */
    public void clearChestLoot() {
        treasureRoll = 0;
        for (int row = 0; row < 21; row++) {
            int col = 0;
            for (; col < 4; col++) {
                chestLoot[row][col] = 0;
            }
        }
    }

    /**
     * Price of an item id (template index in the high 16 bits, bonus in the
     *  low 16 bits), adjusted by attribute 5 and halved when selling.
     */
    public final int itemPrice(int id, boolean sell) {
        // The low 16 bits are the bonus and the high 16 bits are the template index.
        int material = id & 0xffff;
        int i = id >> 16;
        int result = itemTemplates[i][5];
        // Templates with flag 4 in column 3 do not get the 300, 800 or 1500 surcharge for bonuses
        // 1 to 3.
        if ((itemTemplates[i][3] & 4) == 0) {
            switch (material) {
                case 1:
                    result += 300;
                    break;
                case 2:
                    result += 800;
                    break;
                case 3:
                    result += 1500;
                    break;
                default:
                    break;
            }
        }

        // Attribute 5 shifts the price by 6% per step, and the ±50 rounds the integer division
        // away from zero. Example: base 400 with attribute 14 gives bonus 2, so (4800 + 50) / 100
        // = 48 and the price is 352, or 176 when selling. With attribute 8 the bonus is -1, so
        // (-2400 - 50) / 100 = -24 and the price is 424.
        int bonus = (attributes[5] >> 1) - 5;
        result -= (result * bonus * 6 + (bonus > 0 ? 50 : -50)) / 100;

        if (sell) {
            result >>= 1;
        }

        if (result < 1) {
            result = 1;
        }

        return result;
    }

    /**
     * Here id is a plain template index, not a packed id. The name comes from names[template[2]],
     * prefixed with '*' when equipped and followed by "(+bonus)" when the bonus is nonzero.
     */
    public String itemName(int id, int bonus, boolean equipped) {
        StringBuffer b = new StringBuffer(30);
        short[] template = itemTemplates[id];
        short flags = template[1];

        if (equipped) {
            b.append('*');
        }
        b.append(names[template[2]]);
        if (bonus != 0) {
            b.append('(');

            if (bonus != 0) {
                b.append('+');
            }
            b.append(bonus).append(')');
        }

        return b.toString();
    }

    /** Name line followed by the item's stats and, if requested, its prices. */
    public String itemDescription(int id, boolean showCost, boolean showSellPrice) {
        int index = id >> 16;
        int mat = id & 0xffff;

        StringBuffer b = new StringBuffer(128);

        b.append(itemName(index, mat, false)).append('\n');

        short[] template = itemTemplates[index];
        // Weapons decode column 7 in the packDice layout: s is the dice bonus plus the item bonus,
        // and m is the die count. The range runs from s + m to s + m * sides. Example: packDice(1,
        // 8, 0) = 40 with bonus 1 gives damage 2-9.
        switch (template[1]) {
            case 1:
                int dam = template[7];
                int s = (dam >> 10) + mat;
                int m = (dam >> 5) & 0x1f;
                b.append("attack: +").append(mat)
                        .append("\ndamage: ").append(s + m).append('-').append(s + m * (dam & 0x1f))
                        .append("\nthreat: ").append(template[8])
                        .append("\ncritical: x").append(template[9]);
                break;

            // Armor adds the bonus to column 7. Column 8 is shown as the dex cap only when it is
            // not negative, and column 9 is shown as a 5%-per-point penalty only for classes 3 and
            // 4.
            case 2:
            case 3:
                mat = template[7] + mat;
                b.append("armor value:  ").append(mat);

                s = template[8];
                if (s >= 0) {
                    b.append("\nmax dex bonus: +").append(s);
                }
                dam = template[9];
                if (dam > 0 && (classIndex == 4 || classIndex == 3)) {
                    b.append(classIndex == 4 ? "\nspell failure: " : "\nskill penalty: ").append(dam * 5).append('%');
                }
                break;

            // Restores 24 points when the bonus is nonzero and 8 otherwise; template 0 restores
            // hit points and any other template restores mana.
            case 4:
                b.append("restores  ").append(mat == 0 ? 8 : 24);
                if (index == 0) {
                    b.append(" hit points");
                } else {
                    b.append(" mana points");
                }
                break;

            default:
                break;
        }

        // Items with flag 1 or 4 in column 3 show "Quest Item" in place of any price.
        if ((template[3] & 5) != 0) {
            b.append("Quest Item");
        } else {
            if (showCost) {
                b.append("\ncost:  ").append(itemPrice(id, false));
            }
            if (showSellPrice) {
                b.append("\nsell price: ").append(itemPrice(id, true));
            }
        }

        return b.toString();
    }

    /**
     * Monsters show their name, current and maximum hp and their immunity flags; items show
     * "Chest" or "Loot"; any other state yields an empty string.
     */
    public String entityDescription(Sprite e) {
        StringBuffer b = new StringBuffer(128);

        // Description name of this entity.
        short[] props = e.template;
        switch (e.state) {
            case 2:
                b.append(names[props[1]]);
                b.append("\nHit points:  ").append(e.hp).append('/').append(props[2]);

                if ((e.flags & 0x2000) != 0) {
                    b.append("\nEvil");
                }

                if ((e.flags & 0x40) != 0) {
                    b.append("\nPoison Immunity");
                }

                if ((e.flags & 0x20) != 0) {
                    b.append("\nSleep Immunity\nFear Immunity\n");
                }

                if ((e.flags & 0x100) != 0) {
                    b.append("\nFire Immunity");
                }

                if ((e.flags & 0x200) != 0) {
                    b.append("\nMagic Resistance");
                }
                break;

            case 3:
                b.append((e.flags & 0x20000) != 0 ? "Chest" : "Loot");
                break;

            default:
                break;
        }

        return b.toString();
    }

    /** Save the entire character record to a store. */
    public void save()
            throws IOException {
        ByteArrayOutputStream wrapped = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(wrapped);
        out.writeInt(saveVersion);
        out.writeInt(playTime);
        out.writeInt(mana);

        // Fields are written in exactly the order load reads them; changing one side without the
        // other breaks existing saves.
        out.writeUTF(playerName);
        out.writeInt(raceIndex);
        out.writeInt(level);
        out.writeInt(classIndex);
        out.writeInt(experience);
        out.writeInt(experienceNeeded);
        out.writeInt(gold);
        out.writeInt(heroPalette);

        int[] temp = new int[9];
        packEntity(session.hero, temp);
        for (int i = 0; i < 9; i++) {
            out.writeInt(temp[i]);
        }

        writeShortArray(out, attributes, 6);
        writeShortGrid(out, inventorySlots, 4);
        for (int i = 0; i < equipment.length; i++) {
            out.writeInt(equipment[i]);
        }

        out.writeInt(loadedLevel);
        out.writeInt(currentRoom);

        out.writeInt(session.seconds);
        out.writeInt(scripts.flags);

        // Only non-null script spawns are counted and written, so load packs them into the first
        // slots.
        int i = 0;
        for (int j = 0; j < 10; j++) {
            if (scripts.spawns[j] != null) {
                i++;
            }
        }
        out.writeInt(i);
        for (int j = 0; j < 10; j++) {
            if (scripts.spawns[j] != null) {
                for (int k = 0; k < 4; k++) {
                    out.writeInt(scripts.spawns[j][k]);
                }
            }
        }

        // Snapshots the current room first so its live actors are included. A room without a
        // snapshot is written as -1 and reads back as null.
        saveRoomState();
        out.writeInt(roomHeaders.length);
        for (int j = 0; j < roomHeaders.length; j++) {
            i = roomStates[j] != null ? roomStates[j].length : -1;
            out.writeInt(i);
            for (int k = 0; k < i; k++) {
                for (int l = 0; l < 9; l++) {
                    out.writeInt(roomStates[j][k][l]);
                }
            }
        }

        // Record to the store.
        if (!RecordStoreHelper.writeRecord("bg", 1, wrapped.toByteArray())) {
            throw new IOException("Saving failed");
        }
    }

    /** Load the entire character record from a saved store. */
    public void load(DataInputStream in)
            throws IOException {
        saveVersion = in.readInt();
        playTime = in.readInt();
        mana = in.readInt();

        playerName = in.readUTF();
        raceIndex = in.readInt();
        level = in.readInt();
        classIndex = in.readInt();
        experience = in.readInt();
        experienceNeeded = in.readInt();
        gold = in.readInt();
        // heroPalette is read before the hero is unpacked, because unpackEntity loads the hero
        // image from that palette.
        heroPalette = in.readInt();

        int[] temp = new int[9];
        for (int i = 0; i < 9; i++) {
            temp[i] = in.readInt();
        }
        unpackEntity(session.hero, temp);

        // Stats, inventory and map state.
        readShortArray(in, attributes);
        readIntGrid(in, inventorySlots, 4);
        for (int i = 0; i < equipment.length; i++) {
            equipment[i] = in.readInt();
        }
        // The level and room go to savedLevel and savedRoom for the caller. A later loadLevel
        // should pass playerStart false so the snapshots restored here are kept.
        savedLevel = in.readInt();
        savedRoom = in.readInt();

        session.seconds = in.readInt();
        // gameTime is rebuilt as the saved seconds times 1000.
        session.gameTime = session.seconds;
        session.gameTime *= 1000L;

        // Reset comes before reading the flags so the restored flags are not cleared.
        scripts.reset();
        scripts.flags = in.readInt();

        int m = in.readInt();
        for (int i = 0; i < m; i++) {
            scripts.spawns[i] = new int[4];
            for (int j = 0; j < 4; j++) {
                scripts.spawns[i][j] = in.readInt();
            }
        }

        // A count of -1 leaves the room null, so that room is populated fresh on its next entry.
        int c = in.readInt();
        roomStates = new int[c][][];
        for (int i = 0; i < c; i++) {
            m = in.readInt();
            if (m >= 0) {
                roomStates[i] = new int[m][];
            }
            for (int j = 0; j < m; j++) {
                roomStates[i][j] = new int[9];
                for (int k = 0; k < 9; k++) {
                    roomStates[i][j][k] = in.readInt();
                }
            }
        }
    }

    /** Packs a dice roll as bonus << 10 | count << 5 | sides. */
    public static final short packDice(int count, int sides, int bonus) {
        // count and sides take 5 bits each (0 to 31), and bonus takes the remaining bits of the
        // short. Example: packDice(2, 6, 3) = 3072 | 64 | 6 = 3142.
        return (short) (bonus << 10 | count << 5 | sides);
    }

    /** Rolls packed dice: the bonus plus count rolls of 1..sides. */
    public static final int rollDice(short s) {
        // The arithmetic shift keeps a negative bonus negative. Each die adds randomInt(sides) + 1
        // to the result.
        int result = s >> 10, count = (s >> 5) & 0x1f, sides = s & 0x1f;
        while (count-- > 0) {
            result += RecordStoreHelper.randomInt(sides) + 1;
        }
        return result;
    }

    /**
     * Set back to false by loadStaticData.
     */
    public boolean won;
}
