"""Writes every resource file of the game into src/main/resources.

Art is placeholder: plain colour fills, one colour per kind of thing. Run from any folder:
python3 tools/make_resources.py
"""
import os
import struct
import sys
import zlib

HERE = os.path.dirname(os.path.abspath(__file__))
sys.path.insert(0, HERE)
import battle  # noqa: E402
import scripts  # noqa: E402

OUT = os.path.join(HERE, '..', 'src', 'main', 'resources')

HERO, FRIEND, DOOR, ENEMY, EFFECT = 0x3070F0, 0x30B040, 0xA06020, 0xE03030, 0xF0D020
FLOOR, WALL = 0xC8C0A0, 0x505060


def dark(c):
    return (c >> 1) & 0x7F7F7F


def png(w, h, pix):
    """PNG (RGBA) of w x h; pix(x, y) gives 0xRRGGBB or None for transparent."""
    raw = bytearray()
    for y in range(h):
        raw.append(0)
        for x in range(w):
            c = pix(x, y)
            raw += b'\0\0\0\0' if c is None else struct.pack('>I', c << 8 | 0xFF)

    def chunk(t, d):
        return struct.pack('>I', len(d)) + t + d + struct.pack('>I', zlib.crc32(t + d))
    return (b'\x89PNG\r\n\x1a\n' + chunk(b'IHDR', struct.pack('>IIBBBBB', w, h, 8, 6, 0, 0, 0))
            + chunk(b'IDAT', zlib.compress(bytes(raw), 9)) + chunk(b'IEND', b''))


def box(w, h, c, frames=1, step=32):
    """frames boxes of w x h side by side, each with a 1-px darker border; frame k is k steps lighter."""
    def pix(x, y):
        k, x = divmod(x, w)
        if x in (0, w - 1) or y in (0, h - 1):
            return dark(c)
        return sum(min((c >> s & 0xFF) + k * step, 255) << s for s in (0, 8, 16))
    return png(w * frames, h, pix)


def compound(entries):
    """Compound container: u32 directory size, u32 end of each entry, data."""
    offs, pos = [], 4 * (len(entries) + 1)
    for e in entries:
        pos += len(e)
        offs.append(pos)
    return struct.pack('<%dI' % (len(entries) + 1), 4 * (len(entries) + 1), *offs) + b''.join(entries)


def midi(notes, program=0):
    """Type-0 MIDI file, 96 ticks a quarter; notes = (key, ticks), key 0 = rest."""
    def vlq(n):
        b = [n & 0x7F]
        while n > 127:
            n >>= 7
            b.insert(0, n & 0x7F | 0x80)
        return bytes(b)
    trk, wait = bytearray([0, 0xC0, program]), 0
    for key, ticks in notes:
        if key:
            trk += vlq(wait) + bytes([0x90, key, 100]) + vlq(ticks) + bytes([0x80, key, 0])
            wait = 0
        else:
            wait += ticks
    trk += vlq(wait) + b'\xff\x2f\x00'
    return b'MThd' + struct.pack('>IHHH', 6, 0, 1, 96) + b'MTrk' + struct.pack('>I', len(trk)) + bytes(trk)


def template(i, *fields):
    """OBJECT.bin entry i (type 256+i): 46 fields, field 0 first, then (field, value) pairs in order."""
    fields = ((0, 256 + i),) + fields
    return bytes([46]) + b''.join(struct.pack('<BH', f, v & 0xFFFF) for f, v in fields)


def plane(w, h, entry, walls=()):
    """LEVEL.bin plane map: w x h metatiles with a ring of wall metatiles, plus walls (mx, my) inside."""
    cells = bytes(1 if x in (0, w - 1) or y in (0, h - 1) or (x, y) in walls else 0
                  for y in range(h) for x in range(w))
    return struct.pack('<HHHHbbH', w, h, entry[0], entry[1], 0, 0, 0x0001) + cells


# Sprite groups 0 hero, 1 friend, 2 door, 3 enemy, 4 effect: (colour, width, height).
GROUPS = [(HERO, 16, 24), (FRIEND, 16, 24), (DOOR, 16, 32), (ENEMY, 16, 24), (EFFECT, 16, 16)]

# ANIMATIONS.bin entry 0: per group 2 anims, 1 direction each; anim 0 frame 0, anim 1 frames 0 and 1.
anims = bytes([len(GROUPS)]) + bytes([2, 1, 2, 0, 25, 1, 4, 0, 20, 1, 20]) * len(GROUPS)
# entry g+1: frames 0 and 1 of group g (x, y, w, h, dx, dy, user w, user h)
frames = [bytes([0, 0, w, h, 0, 0, w, h, w, 0, w, h, 0, 0, w, h]) for c, w, h in GROUPS]

# Templates: OBJECT.bin entries 0-20 (types 256-276).
TEMPLATES = [
    template(0, (1, 1), (7, 0), (8, 0), (9, 4), (17, 16), (18, 24), (19, 0), (45, 0), (2, 1)),
    template(1, (1, 2), (7, 1), (8, 0), (9, 4), (17, 16), (18, 24), (19, 1), (2, 1)),
    template(2, (1, 8), (7, 2), (8, 0), (9, 4), (17, 16), (18, 32), (19, 0), (2, 1)),
    template(3, (1, 32), (7, 3), (8, 0), (9, 4), (17, 16), (18, 24), (19, 0), (2, 1)),
    template(4, (6, 10), (7, 0), (8, 0), (9, 6), (17, 16), (18, 24), (24, 3), (26, 30), (31, 0),
             (32, 1), (34, 30), (2, 0)),
    template(5, (6, 11), (7, 3), (8, 0), (9, 2), (17, 16), (18, 24), (24, 2), (26, 12), (31, 0),
             (32, 1), (34, 12), (2, 0)),
] + [template(i) for i in range(6, 20)] + [
    template(20, (6, 11), (7, 4), (8, 0), (9, 2), (17, 16), (18, 16), (31, 0), (2, 0)),
]

# functions.bin: the count, then per library function its parameter count, 0x80 if it returns a value
FUNCTIONS = bytes.fromhex(
    '54 84 03 03 82 01 82 04 81 81 00 02 03 04 00 02 01 00 81 01 00 03 01 01 01 01 01 00 01 04 04 05 06'
    '08 81 81 00 81 00 02 00 00 80 80 01 00 03 80 80 01 00 01 00 80 00 80 01 81 01 00 80 00 82 00 01'
    '01 81 02 82 03 81 01 80 02 01 01 01 82 02 00 00 01 02 00 81')


def explevels(rows):
    """Big-endian rows: a count, then per row a length and 16-bit values."""
    out = bytearray([len(rows)])
    for row in rows:
        out.append(len(row))
        for v in row:
            out += struct.pack('>h', v)
    return bytes(out)


FILES = {
    'logo/logo0.png': box(120, 60, 0xD04040),
    'logo/logo1.png': box(120, 60, 0x40A040),
    'logo/logo2.png': box(120, 60, 0x4060D0),
    's00.jpg': box(120, 80, 0x8050C0),   # intro splash (PNG data)
    's.png': box(120, 80, 0x40A0A0),     # resume splash
    'o.jpg': box(120, 80, 0x2040A0),     # title (PNG data)
    'arrow.png': png(8, 8, lambda x, y: 0xFFE040 if abs(2 * y - 7) <= 7 - x else None),
    'battle_bg.png': box(32, 48, 0x607080, 5, 16),
    'battle_bg2.png': box(32, 48, 0x806050, 5, 16),
    'battle_big.png': box(12, 6, 0x909090),
    'battle_small.png': box(6, 3, 0x909090),
    'battle_stain.png': box(10, 4, 0x704030),
    # icons 0/1: blinking prompt; 2 unused; 3 busy
    'ICON.bin': compound([box(8, 8, 0xFFFFFF), box(8, 8, 0x909090), b'', box(16, 16, 0xF08020)]),
    'ANIMATIONS.bin': compound([anims] + frames),
    'SPRITE.bin': compound([box(w, h, c, 2) for c, w, h in GROUPS]),
    # tileset 0: one image, tile 0 floor (walkable), tile 1 wall (blocked); metatile 0 floor, 1 wall
    'TILES.bin': compound([bytes([1, 1, 0]), bytes(16) + bytes([1]) * 16,
                           png(32, 16, lambda x, y: FLOOR if x < 16 else
                               dark(WALL) if x in (16, 31) or y in (0, 15) else WALL)]),
    'pal.bin': bytes(4),
    'LEVEL.bin': compound([bytes([2]), plane(8, 9, (128, 128), [(3, 5)]), plane(5, 5, (160, 160)),
                           scripts.level0()]),
    'OBJECT.bin': compound(TEMPLATES),
    'PERSOBJS.bin': compound([b'']),
    'explevels.bin': explevels(battle.EXPLEVELS),
    'attacks.bin': bytes([len(battle.ATTACKS)]) + b''.join(bytes([len(a)]) + a for a in battle.ATTACKS),
    # effect 0: blip; effect 1: falling notes (battle deaths)
    'SFX.bin': compound([midi([(84, 24)], 80), midi([(67, 24), (60, 24), (55, 48)], 80)]),
    '0.mid': midi([(60, 48), (64, 48), (67, 48), (72, 48), (67, 48), (64, 48), (60, 96), (0, 48)], 0),
    'functions.bin': FUNCTIONS,
    'TRIGGERS.bin': compound([scripts.triggers()]),
    'BATTLE.bin': compound([scripts.battle()]),
}

for name, data in FILES.items():
    path = os.path.join(OUT, name)
    os.makedirs(os.path.dirname(path), exist_ok=True)
    with open(path, 'wb') as f:
        f.write(data)
