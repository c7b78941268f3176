#!/usr/bin/env python3
"""Writes the game's placeholder data and art into src/main/resources.

Nothing of the original game's data or art is here: the two chapters below
are placeholder content, just enough to play every part of the game, and
every image is a plain PNG of the size the game draws it. The binary
formats are the ones GameMIDletBDG, GameState and ResourceManager read.

Run: python3 tools/make_data.py
"""
import os
import struct
import zlib

OUT = os.path.join(os.path.dirname(os.path.abspath(__file__)), '..', 'src', 'main', 'resources')


def shorts(values):
    """Big-endian shorts; flags past 0x7FFF are written as their 16 bits."""
    return struct.pack('>%dh' % len(values), *[(v + 0x8000 & 0xFFFF) - 0x8000 for v in values])


def ints(values):
    return struct.pack('>%di' % len(values), *values)


def dice(count, sides, bonus=0):
    """GameState.packDice: bonus << 10 | count << 5 | sides."""
    return bonus << 10 | count << 5 | sides


# ---- strings (lvl.dat key 9) ----
NAMES = []


def S(text):
    NAMES.append(text)
    return len(NAMES) - 1


# ---- items (lvl.dat key 0): index, type (1 weapon, 2 armour, 4 potion,
# 0 other), name, flags (1|4 quest item, 2 ranged weapon, 8 << class: that
# class may not use it), bonus, price, chance % in random rolls, weapon
# dice or armour value, threat range or max dex bonus, critical multiplier
# or check penalty
RANGED, NO_ROGUE, NO_SORCERER = 2, 8 << 3, 8 << 4
ITEMS = [
    (4, S('Potion of Healing'), 0, 0, 25, 17, 0, 0, 0),
    (4, S('Potion of Mana'), 0, 0, 30, 15, 0, 0, 0),
    (1, S('Quarterstaff'), 0, 0, 10, 6, dice(1, 6), 20, 2),
    (1, S('Short Bow'), RANGED | NO_SORCERER, 0, 30, 6, dice(1, 6), 20, 3),
    (1, S('Mace'), NO_SORCERER, 0, 20, 5, dice(1, 8), 20, 2),
    (1, S('Greataxe'), NO_ROGUE | NO_SORCERER, 0, 40, 5, dice(1, 12), 20, 3),
    (1, S('Longsword'), NO_SORCERER, 0, 30, 5, dice(1, 8), 19, 2),
    (1, S('Battleaxe'), NO_ROGUE | NO_SORCERER, 0, 25, 5, dice(1, 8), 20, 3),
    (1, S('Warhammer'), NO_ROGUE | NO_SORCERER, 0, 25, 5, dice(1, 8), 20, 3),
    (1, S('Bastard Sword'), NO_ROGUE | NO_SORCERER, 0, 60, 3, dice(1, 10), 19, 2),
    (1, S('Short Sword'), NO_SORCERER, 0, 15, 5, dice(1, 6), 19, 2),
    (2, S('Robe'), 0, 0, 5, 5, 0, -1, 0),
    (2, S('Leather Armor'), 0, 0, 10, 5, 2, 6, 0),
    (2, S('Studded Leather'), 0, 0, 25, 5, 3, 5, 1),
    (2, S('Chain Shirt'), 0, 0, 100, 4, 4, 4, 2),
    (2, S('Chainmail'), NO_ROGUE | NO_SORCERER, 0, 150, 3, 5, 2, 5),
    (2, S('Full Plate'), NO_ROGUE | NO_SORCERER, 0, 1500, 1, 8, 1, 6),
    (0, S('Ducal Seal'), 5, 0, 0, 0, 0, 0, 0),
]
I_HEALING, I_SEAL = 0, 17
assert sum(i[5] for i in ITEMS) == 100  # rollItem needs the chances to fill 100

# ---- monsters (lvl.dat key 0): kind, name, hit points, armour class,
# attack bonus, damage dice, experience, talk event, flags, image,
# palette, loot chance %.  Flags: 8 talks, 0x10 trades, 0x20 sleep and fear
# immunity, 0x40 poison immunity, 0x100 fire immunity, 0x200 magic
# resistance, 0x2000 evil, 0x8000 aggressive.
TALKS, TRADES, AGGRESSIVE, EVIL = 0x8, 0x10, 0x8000, 0x2000
K_GORION, K_WINTHROP, K_KOBOLD, K_SKELETON, K_GIBBERLING, K_SAREVOK, K_ELTAN = range(1, 8)
E_SIGN, E_GORION, E_ALARM, E_AMBUSH, E_P0, E_P1, E_P2, E_PUZZLE, E_ELTAN = range(9)
MONSTERS = [
    (K_GORION, S('Gorion'), 20, 10, 0, dice(1, 4), 0, E_GORION, TALKS, 5, 1, 0),
    (K_WINTHROP, S('Winthrop'), 20, 10, 0, dice(1, 4), 0, -1, TRADES, 5, 2, 0),
    (K_KOBOLD, S('Kobold'), 6, 12, 1, dice(1, 6), 100, -1, 0, 6, 0, 50),
    (K_SKELETON, S('Skeleton'), 13, 13, 1, dice(1, 6), 200, -1,
     AGGRESSIVE | EVIL | 0x20 | 0x40, 7, 0, 30),
    (K_GIBBERLING, S('Gibberling'), 8, 11, 2, dice(1, 4, 1), 120, -1, AGGRESSIVE, 6, 3, 40),
    (K_SAREVOK, S('Sarevok'), 20, 14, 3, dice(1, 8), 1000, -1,
     AGGRESSIVE | EVIL | 0x100 | 0x200, 8, 0, 0),
    (K_ELTAN, S('Duke Eltan'), 20, 10, 0, dice(1, 4), 0, E_ELTAN, TALKS, 5, 4, 0),
]
M_GORION, M_WINTHROP, M_KOBOLD, M_SKELETON, M_GIBBERLING, M_SAREVOK, M_ELTAN = range(7)

# ---- script flags, animations and events ----
F_GORION, F_P0, F_P1, F_P2, F_ALARM = range(5)
A_SPIKES, A_RUNES, A_P0, A_P1, A_P2, A_DOOR = range(1, 7)   # animation 0 is invalid


def counted(rows):
    """A count, then the rows one after another."""
    return [len(rows)] + [v for row in rows for v in row]


def event(timer, flags, *groups):
    """groups: (rules [(type, arg)], actions [(code, value)])."""
    body = [0, timer, flags, len(groups)]
    for rules, actions in groups:
        body += counted(rules) + counted(actions)
    return body


def puzzle_tile(flag, anim):
    """Walking on it switches its tile on or off, and its flag with it."""
    return event(-1, 0,
                 ([(0, 0), (2, flag)], [(21, anim - 1), (14, flag)]),
                 ([(0, 0), (1, flag)], [(22, anim - 1), (15, flag)]))


EVENTS = [
    event(-1, 0, ([(0, 0)], [(1, S('A sign: Beware the road south.'))])),
    event(-1, 0,
          ([(2, F_GORION)], [(2, S('Gorion: Take this gold and this potion, and be careful.')),
                             (7, 100), (5, I_HEALING), (6, 250), (14, F_GORION)]),
          ([], [(2, S('Gorion: The puzzle in the trap hall opens the way on.'))])),
    event(-1, 0, ([(2, F_ALARM)], [(14, F_ALARM), (25, K_KOBOLD), (24, 0), (26, 1),
                                   (12, 2), (10, M_KOBOLD), (1, S('A kobold spots you!'))])),
    event(60, 1, ([(0, 0)], [(12, 2), (11, 0)])),
    puzzle_tile(F_P0, A_P0),
    puzzle_tile(F_P1, A_P1),
    puzzle_tile(F_P2, A_P2),
    event(-1, 0, ([(1, F_P0), (2, F_P1), (1, F_P2)],
                  [(21, A_DOOR - 1), (12, 2), (9, I_HEALING), (1, S('A door grinds open.'))])),
    event(-1, 0,
          ([(3, I_SEAL)], [(23, K_SKELETON),
                           (2, S('Duke Eltan: The Ducal Seal! Sarevok is finished, and the city is saved.')),
                           (19, 1)]),
          ([], [(2, S('Duke Eltan: Sarevok holds the Ducal Seal. Bring it to me.'))])),
]

# ---- tiles: graphics [0..3], kind [4] (9 item or chest, 10 monster, 11
# event on step, 12 floor trap while shown, 128 room trigger point), value
# [5], flags [11] (1|2|4|8 solid) ----
ATTRS = [[0] * 12]


def A(graphic, kind=0, value=0, flags=0):
    row = [graphic, 0, 0, 0, kind, value, 0, 0, 0, 0, 0, flags]
    ATTRS.append(row)
    return len(ATTRS) - 1


SOLID = 15
G_FLOOR, G_WALL, G_EXIT, G_SPIKE_DOWN, G_SPIKE_UP, G_RUNE_OFF, G_RUNE_ON, \
    G_PUZZLE_OFF, G_PUZZLE_ON, G_DOOR, G_DOOR_OPEN, G_SIGN = range(1, 13)
TILE_COLOURS = [(96, 96, 96), (40, 30, 20), (200, 170, 60), (120, 110, 110), (220, 220, 230),
                (70, 70, 140), (120, 120, 255), (90, 60, 60), (220, 60, 60), (80, 50, 20),
                (110, 100, 90), (150, 120, 80)]
FLOOR = A(G_FLOOR)
WALL = A(G_WALL, flags=SOLID)
POINT = [A(G_FLOOR, 128, t) for t in range(4)]
EXIT = [A(G_EXIT, 128, t) for t in range(4)]
SPIKE_DOWN, SPIKE_UP = A(G_SPIKE_DOWN), A(G_SPIKE_UP, 12, dice(1, 6))
RUNE_OFF, RUNE_ON = A(G_RUNE_OFF), A(G_RUNE_ON, 12, dice(2, 4))
PUZZLE = [(A(G_PUZZLE_OFF, 11, e), A(G_PUZZLE_ON, 11, e)) for e in (E_P0, E_P1, E_P2)]
DOOR_CLOSED, DOOR_OPEN = A(G_DOOR, flags=SOLID), A(G_DOOR_OPEN)
SIGN = A(G_SIGN, 11, E_SIGN)
ALARM = A(G_FLOOR, 11, E_ALARM)
CHEST, SEAL_CHEST = A(G_FLOOR, 9, -1), A(G_FLOOR, 9, I_SEAL)
MONSTER = [A(G_FLOOR, 10, m) for m in range(len(MONSTERS))]

FRAMES = [SPIKE_DOWN, SPIKE_UP, RUNE_OFF, RUNE_ON] + [t for p in PUZZLE for t in p] \
    + [DOOR_CLOSED, DOOR_OPEN]
STOPPED = 32767


def anim(kind, delay, counter, first):
    return [kind, delay, counter, 0, first, first, first + 2]


ANIMS = [[0] * 7,
         anim(1, 15, 15, 0),           # spikes: down, up, in a loop
         anim(1, 10, 5, 2),            # runes
         anim(4, 1, STOPPED, 4),       # puzzle tiles: off, then on and hold
         anim(4, 1, STOPPED, 6),
         anim(4, 1, STOPPED, 8),
         anim(4, 1, STOPPED, 10)]      # door: closed, then open and hold

W, H = 12, 40


def room_grid(*places):
    """A floor walled all round, then the places ((x, y) -> tile) in order."""
    grid = [[FLOOR] * W for _ in range(H)]
    for y in range(H):
        for x in range(W):
            if y < 2 or y >= H - 2 or x == 0 or x == W - 1:
                grid[y][x] = WALL
    for part in places:
        for (x, y), tile in part.items():
            grid[y][x] = tile
    return grid


def row(y, tile, x0=1, x1=W - 2):
    return {(x, y): tile for x in range(x0, x1 + 1)}


CANDLEKEEP = room_grid({
    (5, 6): POINT[0], (3, 12): MONSTER[M_GORION], (8, 12): MONSTER[M_WINTHROP],
    (5, 16): SIGN, (2, 20): CHEST, (9, 20): CHEST, (5, 34): EXIT[1]},
    row(24, WALL, 2, 4), row(25, WALL, 7, 9))
DUNGEON = room_grid({
    (5, 4): EXIT[0], (3, 12): MONSTER[M_KOBOLD], (8, 14): MONSTER[M_KOBOLD],
    (5, 18): ALARM, (9, 20): POINT[2], (6, 26): MONSTER[M_SKELETON],
    (2, 30): CHEST, (9, 30): CHEST, (5, 35): EXIT[1]})
TRAP_HALL = room_grid(
    row(10, -A_SPIKES), row(11, -A_SPIKES), row(16, -A_RUNES), row(17, -A_RUNES),
    row(28, WALL), row(29, WALL), {
        (5, 4): EXIT[0], (3, 22): -A_P0, (5, 22): -A_P1, (7, 22): -A_P2,
        (5, 28): -A_DOOR, (8, 25): POINT[2], (5, 34): EXIT[1]})
CITY = room_grid({
    (5, 6): POINT[0], (3, 10): MONSTER[M_ELTAN], (3, 18): MONSTER[M_SKELETON],
    (8, 18): MONSTER[M_SKELETON], (5, 22): MONSTER[M_GIBBERLING],
    (5, 28): MONSTER[M_SAREVOK], (5, 34): SEAL_CHEST})

# map resource keys: map1.dat holds 10..39, map2.dat 40..
K_HEADER, K_ATTRS, K_ANIMS, K_FRAMES = 10, 11, 12, 13
MAP1 = {K_HEADER: ints([1, 1, W, H, len(ATTRS), len(EVENTS), 4, 0, len(ATTRS), len(ANIMS), len(FRAMES)]),
        K_ATTRS: shorts([v for a in ATTRS for v in a]),
        K_ANIMS: shorts([v for a in ANIMS for v in a]),
        K_FRAMES: shorts(FRAMES)}
MAP2 = {}


def layer(file, key, grid):
    file[key] = shorts([t for r in grid for t in r])
    return key


def room(loot_level, layer_key, spawns, actions):
    """Header: [1] loot level, [2] map header, [3] tile attributes,
    [4] animations, [5] animation frames, [6] tile layer key; then the
    trigger points' destinations (trigger, room, point) and the actions
    run when the room is first entered."""
    return [0, loot_level, K_HEADER, K_ATTRS, K_ANIMS, K_FRAMES, layer_key] + counted(spawns) + counted(actions)


def level(spawn_table, start_actions, rooms):
    return shorts([0] + counted(spawn_table) + counted(start_actions) + counted(rooms))


CHAPTER_EXIT = 255
LEVELS = [
    level([(M_KOBOLD, 60), (M_GIBBERLING, 40)], [(3, E_AMBUSH)], [
        room(1, layer(MAP1, 20, CANDLEKEEP), [(1, 1, 0)],
             [(20, 0), (1, S('Chapter 1: Candlekeep'))]),
        room(2, layer(MAP1, 21, DUNGEON), [(0, 0, 1), (1, 2, 0)], [(20, 0)]),
        room(3, layer(MAP1, 22, TRAP_HALL), [(0, 1, 1), (1, CHAPTER_EXIT, 0)],
             [(20, 0), (1, S('Spikes and runes cover the floor.')), (3, E_PUZZLE)]),
    ]),
    level([(M_SKELETON, 50), (M_GIBBERLING, 50)], [], [
        room(4, layer(MAP2, 40, CITY), [], [(20, 0), (1, S("Chapter 2: Baldur's Gate"))]),
    ]),
]


def tables():
    items = [(i,) + item for i, item in enumerate(ITEMS)]
    return shorts([0] + counted(items) + counted(MONSTERS) + counted([[len(e)] + e for e in EVENTS]) + [0])


def strings():
    out = struct.pack('>h', len(NAMES))
    for n in NAMES:
        b = n.encode('utf-8')
        out += struct.pack('>H', len(b)) + b
    return out


def resource_file(resources, first, count, table_at=None):
    """From byte 0, each resource as an int length and its body; the offset
    table (int count, then offsets of keys first..) stands at table_at + 4,
    or else in the last 48 bytes behind an int."""
    out = bytearray()
    offsets = [0] * count
    for key in sorted(resources):
        offsets[key - first] = len(out)
        out += ints([len(resources[key])]) + resources[key]
    table = ints([count] + offsets)
    if table_at is None:
        return bytes(out + ints([0]) + table)
    assert len(out) <= table_at
    return bytes(out + bytes(table_at + 4 - len(out)) + table)


# ---- PNG ----
def chunk(kind, data):
    return struct.pack('>I', len(data)) + kind + data + struct.pack('>I', zlib.crc32(kind + data))


def png(width, height, rows, colour_type, extra=b''):
    raw = b''.join(b'\0' + r for r in rows)
    return (b'\x89PNG\r\n\x1a\n'
            + chunk(b'IHDR', struct.pack('>IIBBBBB', width, height, 8, colour_type, 0, 0, 0))
            + extra + chunk(b'IDAT', zlib.compress(raw)) + chunk(b'IEND', b''))


def plain(width, height, colours):
    """One plain colour per frame, the frames side by side."""
    frame = width // len(colours)
    line = b''.join(bytes(colours[min(x // frame, len(colours) - 1)]) for x in range(width))
    return png(width, height, [line] * height, 2)


def palette_data(colour):
    data = bytes((0, 0, 0) + colour)
    return data + struct.pack('>I', zlib.crc32(b'PLTE' + data))


def palette_image(width, height, colour):
    """Indexed: 0 transparent, 1 the figure; its PLTE data stands at byte 41."""
    image = png(width, height, [b'\1' * width] * height, 3,
                chunk(b'PLTE', palette_data(colour)[:6]) + chunk(b'tRNS', b'\0'))
    assert image[41:51] == palette_data(colour)
    return image


PALETTES = [(200, 40, 40), (40, 160, 40), (40, 80, 200), (200, 200, 40)]   # ids 1..4
IMAGES = {
    1: plain(64, 64, [(180, 20, 20)]),                       # logo on the loading form
    2: plain(176, 80, [(120, 20, 20)]),                      # menu background and title
    3: plain(176, 220, [(60, 0, 0)]),                        # splash overlay
    4: palette_image(16 * 16, 24, (230, 200, 160)),          # hero, 16 frames
    5: palette_image(6 * 16, 26, (160, 120, 200)),           # people, 6 frames
    6: palette_image(6 * 16, 18, (150, 120, 60)),            # kobold, gibberling
    7: palette_image(6 * 16, 26, (230, 230, 210)),           # skeleton
    8: palette_image(6 * 24, 34, (40, 40, 40)),              # Sarevok
    16: plain(3 * 6, 6, [(255, 255, 160)] * 3),              # effect sparkles, 3 frames
    24: plain(20, 14, [(140, 90, 30)]),                      # chest
    25: plain(12, 10, [(230, 200, 40)]),                     # loot
    41: plain(3 * 16, 16, [(200, 40, 40), (200, 170, 60), (40, 160, 40)]),  # target icons
    42: plain(8, 8, [(120, 160, 255)]),                      # sleep mark
}
for c in range(5):
    IMAGES[30 + c] = plain(8 * 16, 16, [(60 + 20 * i, 60, 200 - 20 * i) for i in range(8)])
for sheet in (44, 45, 46):
    IMAGES[sheet] = plain(len(TILE_COLOURS) * 32, 15, TILE_COLOURS)


def main():
    os.makedirs(OUT, exist_ok=True)
    lvl = {0: tables(), 9: strings()}
    for i, data in enumerate(LEVELS):
        lvl[1 + i] = data
    for key in range(10):
        lvl.setdefault(key, b'')
    files = {
        'lvl.dat': resource_file(lvl, 0, 10),
        'map1.dat': resource_file(MAP1, 10, 30, 30042),
        'map2.dat': resource_file(MAP2, 40, 10, 37320),
        'plt.dat': resource_file({i: palette_data(c) for i, c in enumerate(PALETTES)}, 0, len(PALETTES), 2448),
    }
    for i, image in IMAGES.items():
        files['%d.png' % i] = image
    for name, data in files.items():
        with open(os.path.join(OUT, name), 'wb') as f:
            f.write(data)


if __name__ == '__main__':
    main()
