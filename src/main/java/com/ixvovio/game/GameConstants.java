/*
 * Holds the game's fixed lookup tables as static final arrays read by index: resource paths, level
 * thresholds, menu and option labels, help pages, and the names used in character creation.
 * Several arrays run in parallel and must change together. HELP_TOPICS pairs with HELP_TEXTS,
 * CLASS_NAMES with the rows of FEAT_NAMES, and each row of FEAT_NAMES with the same row of
 * FEAT_DESCRIPTIONS. STAT_LABELS copies its last six entries from ABILITY_NAMES when the class
 * initializes.
 */
package com.ixvovio.game;

public class GameConstants {
    /**
     * Each path starts with a slash, and the array holds four entries, the same count as
     * DATA_OFFSETS.
     */
    public static final String[] MAP_FILES = {"/lvl.dat", "/map1.dat", "/map2.dat", "/plt.dat"};

    /**
     * Three values in ascending order, starting at 0.
     */
    public static final int[] LEVEL_THRESHOLDS = {0, 10, 40};

    /**
     * Four fixed integers, matching the length of MAP_FILES.
     */
    public static final int[] DATA_OFFSETS = {23816, 30042, 37320, 2448};

    /**
     * Each label ends in ": ", so a setting's value can be appended directly.
     */
    public static final String[] OPTION_LABELS = {"Sounds: ", "Vibration: ", "Difficulty: "};

    /**
     * Index 0 is "Continue", and the remaining entries equal SUB_MENU_ITEMS shifted by one.
     */
    public static final String[] MAIN_MENU_ITEMS = {"Continue", "New Game", "How to Play", "About"};

    /**
     * Equals MAIN_MENU_ITEMS without "Continue", so index i here matches i + 1 there: "About" is 2
     * here and 3 in the main menu.
     */
    public static final String[] SUB_MENU_ITEMS = {"New Game", "How to Play", "About"};

    /**
     * The first entry matches PAUSE_MENU_ITEMS, and only the second entry differs.
     */
    public static final String[] INGAME_MENU_ITEMS = {"Return to game", "Exit to menu"};

    public static final String[] PAUSE_MENU_ITEMS = {"Return to game", "Exit Game"};

    /**
     * Six topics, in the same order as HELP_TEXTS: topic i is explained by HELP_TEXTS[i], so
     * "Combat" at 4 uses the fifth text.
     */
    public static final String[] HELP_TOPICS = {
             "Quests", 
             "Saving", 
             "Create Character", 
             "Puzzles", 
             "Combat", 
             "Inventory"
    };

    /**
     * The third entry is built once with a StringBuffer during class initialization, and its "\n"
     * characters split the page into lines.
     */
    public static final String[] HELP_TEXTS = {
             "New levels will open up when you have completed the Main Quest on a level.  You are not required to complete Sub-quests in order to open a new chapter.  Once you leave a level, you cannot return to it.", 
             "Baldur's Gate will automatically save your game.  If you choose to start a new game, you will lose any previously saved game data.", 
             new StringBuffer().append("Baldur's Gate is based on Dungeons & Dragons v.3.5 rules.\n").append("- Races: Different races begin with different Ability Point allocations.\n").append("- Classes: Different classes have different Max HP and Max MP.\n").append("- Ability Points:\n").append("Max points in any ability \n").append("varies based on class.\n").append("STR = stronger attacks\n").append("DEX = stronger defense\n").append("INT = higher Max MP\n").append("WIS = faster MP Regen\n").append("CON = higher Max HP / faster ").append(" HP Regen\n").append("CHA = better item prices\n").append("\n").toString(), 
             "- Tile Puzzles: Walk over each Tile to activate it.  The puzzle is solved when the Tiles are in the correct pattern(s).\n- Timing Puzzles: Avoid the traps on the floor. There are two kinds of traps: spikes and magical runes.", 
             "Select enemies by pressing '0' and attack by pressing OK or '5'.  Depending on your character class, you may equip 1 melee weapon and 1 armor. Press '2' while in-game to use spells and feats.", 
             "There is no limit to the number of items you may carry.  From the Inventory screen, you can use potions and equip default weapons / armor.  To pull up detailed information about anything in your inventory, select the item or spell/feat and press OK.  Spells and feats can be viewed, but must be selected using the '3' key while in-game."
    };

    public static final String[] RACE_NAMES = {"Human", "Half-Elf", "Elf", "Half-Orc"};

    /**
     * Five classes, and each index selects the same row of FEAT_NAMES: "Rogue" at 3 maps to
     * {"Stealth", "Lockpick", ...}.
     */
    public static final String[] CLASS_NAMES = {"Barbarian", "Fighter", "Paladin", "Rogue", "Sorcerer"};

    /**
     * Six abilities, and STAT_LABELS copies them in this order.
     */
    public static final String[] ABILITY_NAMES = {"Strength", "Dexterity", "Constitution", "Intelligence", "Wisdom", "Charisma"};

    /**
     * Eighteen labels, the last six taken from ABILITY_NAMES. This field must stay declared after
     * ABILITY_NAMES, because a forward reference by simple name in a static initializer does not
     * compile.
     */
    public static final String[] STAT_LABELS = {"Name", "Race", "Class", "Level", "Experience", "Next level", "Gold", "Hitpoints", "Mana", "Attack", "Damage", "AC", ABILITY_NAMES[0], ABILITY_NAMES[1], ABILITY_NAMES[2], ABILITY_NAMES[3], ABILITY_NAMES[4], ABILITY_NAMES[5]};

    /**
     * One row per class, with row lengths 3, 3, 6, 4 and 8.
     */
    public static final String[][] FEAT_NAMES = {
         {"Rage", "Damage Reduction", "Greater Rage"}, 
         {"Power Attack", "Cleave", "Whirlwind Attack"}, 
         {"Bless", "Cure Light Wnds", "Bull's Strength", "Smite Evil", "Cure Mod Wnds", "Cure Serious Wnds"}, 
         {"Stealth", "Lockpick", "Improved Range", "Sneak Attack"}, 
         {"Magic Missile", "Shield", "Bull's Strength", "Sleep", "Fireball", "Fear", "Stoneskin", "Cloudkill"}
    };

    /**
     * Same shape as FEAT_NAMES, entry for entry: FEAT_DESCRIPTIONS[4][1], "+4 AC", describes
     * FEAT_NAMES[4][1], "Shield".
     */
    public static final String[][] FEAT_DESCRIPTIONS = {
         {"+4 Str, +4 Con, -2 AC", 
          "-1 to damage taken", 
          "+6 Str, +6 Con, -2 AC"}, 
         {"+1 damage; +1 additional damage per 2 levels above the 1st", 
          "Extra melee attack after killing target", 
          "attack all targets in melee range"}, 
         {"+1 on attack rolls", 
          "Cures 1-8 hit points + 1 per level (up to 5 levels)", 
          "+4 STR", 
          "+1 damage per level; only vs evil", 
          "Cures 2-16 hit points + 1 per level", 
          "Cures 3-24 hit points + 1 per level"}, 
         {"Avoid monster perception", 
          "Open locked and disarm trapped chests", 
          "+3 damage for ranged attacks", 
          "1-6 bonus damage for every 2 levels"}, 
         {"2-5 damage; + 1 additional missile for every two levels above 1st", 
          "+4 AC", "+4 STR", "Puts target into magical slumber, 20-ft radius", 
          "1-6 damage per level, 20-ft radius", 
          "Target runs away, 20-ft radius", 
          "Ignore 10 points of damage per attack", 
          "1-6 damage per 2 levels; no effect if immune to poison; weak targets instantly die unless make saving roll; 20-ft radius"
         }
    };
}
