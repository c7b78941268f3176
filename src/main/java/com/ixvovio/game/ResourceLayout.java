package com.ixvovio.game;

/**
 * The resources ResourceManager knows: a count per resource type (types as
 * in ResourceManager.fileExtensions) and one flag byte per resource, in type
 * order. Flags: 1 RMS, 2 in the JAR as /id.ext, 4 preload, 8 loaded (set at
 * run time), 0x10 RMS record present, 0x20 PNG kept as bytes so that a
 * palette can be patched in.
 */
public final class ResourceLayout {

    public static final int[] recordCounts = {
        0, 47, 0, 0, 0, 0, 5, 0, 0
    };

    public static final byte[] resourceFlags = {
        // images 0..46: 1 logo, 2 menu, 3 splash, 4 hero, 5..8 monsters,
        // 16 sparkles, 24 chest, 25 loot, 30..34 class icons, 41 target
        // icons, 42 sleep mark, 44..46 tile sheets
        0, 6, 6, 6, 0x22, 0x22, 0x22, 0x22, 0x22, 0,
        0, 0, 0, 0, 0, 0, 2, 0, 0, 0,
        0, 0, 0, 0, 2, 2, 0, 0, 0, 0,
        2, 2, 2, 2, 2, 0, 0, 0, 0, 0,
        0, 2, 2, 0, 2, 2, 2,
        // palettes 0..4, set from /plt.dat at start
        0, 0, 0, 0, 0
    };
}
