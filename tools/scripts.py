"""Script code for TRIGGERS.bin, BATTLE.bin and the level script of LEVEL.bin.

TRIGGERS ids: 0 boot / menus, 1 friend talk (field 30), 2 door touch (field 26), 3 enemy touch
(field 26). Variables: 240 = 1 enemy beaten (set by the battle script), 241 scratch (TRIGGERS),
242 scratch (level script).
"""
from asm import Asm, EQ, GT, LT, ADD
import battle as battle_code

T_TITLE, T_NEW, T_CONT, T_OPT, T_HIGH, T_HELP, T_ABOUT, T_EXIT = 4, 5, 6, 7, 8, 9, 12, 13
T_VIB, T_SFX, T_MUS, T_VOL, T_BACK = 15, 16, 17, 18, 19
T_PAUSE, T_RESUME, T_SAVE, T_SAVED, T_QUIT, T_ABOUTTXT, T_OVER = 20, 21, 22, 23, 24, 25, 26
T_FRIEND1, T_FRIEND2, T_ASK, T_CODE, T_BYE = 27, 28, 29, 30, 31
HELP_PAGES = [272, 274, 275, 273]
TMP = 241
HERO, FRIEND, DOOR, ENEMY = 256, 257, 258, 259


def cmp(a, k, op=EQ):
    """Push (var TMP op k)."""
    a.push(('v', TMP))
    a.push(k)
    a.op(op)


def when(a, k, *body):
    """Run body (calls of a) if var TMP == k."""
    skip = a.new_label()
    cmp(a, k)
    a.jf(skip)
    for f in body:
        f()
    a.label(skip)


def menu(a, caption, items):
    a.lib(0x1B, 0)
    a.lib(0x1C, caption, 0, 0, 0)
    for ident, text in items:
        a.lib(0x1D, ident, text, -1, 0)


def triggers():
    a = Asm(4)
    a.entry(0, 'main')
    a.entry(1, 'talk')
    a.entry(2, 'door')
    a.entry(3, 'enemy')

    a.label('main')
    a.push(('v', 230))
    a.jf('boot')
    a.lib(0x2F)
    a.jt('pause')
    a.jmp('splash')                 # game over: back to the title

    a.label('boot')                 # defaults no prefs record has set
    a.push(('v', 0))
    a.jt('prefs')
    for v in (0, 1, 2, 3):
        a.setv(v, -1)
    a.label('prefs')
    a.push(('v', 3))
    a.setv(3)                       # sets the screen size
    a.setbv(3, -1)
    a.setbv(4, -1)
    a.label('splash')
    a.lib(0x17, -2)
    a.lib(0x32, 3)
    a.lib(0x32, 1)

    a.label('title')
    menu(a, T_TITLE, ((1, T_NEW),))
    a.lib(0x2E)
    a.jf('nocont')
    a.lib(0x1D, 2, T_CONT, -1, 0)
    a.label('nocont')
    for ident, text in ((3, T_OPT), (4, T_HIGH), (5, T_HELP), (253, T_ABOUT), (6, T_EXIT)):
        a.lib(0x1D, ident, text, -1, 0)
    a.lib(0x21, 0)
    a.setv(TMP)
    cmp(a, 1)
    a.jt('new')
    cmp(a, 2)
    a.jt('continue')
    when(a, 4, lambda: a.lib(0x08, -3), a.drop)
    when(a, 253, lambda: a.lib(0x0F, T_ABOUTTXT))
    when(a, 3, lambda: a.call('options'))
    when(a, 5, lambda: a.call('help'))
    when(a, 6, lambda: a.call('exit'))
    a.jmp('title')

    a.label('new')                  # new game: hero on level 0 plane 0
    a.lib(0x30, -1)
    a.setv(battle_code.BEATEN, 0)
    a.lib(0x00, HERO, 0, 0, 0)
    a.setv(227)
    a.lib(0x01, ('v', 227), 35, 1000)
    a.lib(0x0C, 0, 0, -1, -1)
    a.ret()

    a.label('continue')
    a.lib(0x52)
    a.lib(0x30, 0)
    a.lib(0x28)
    a.label('cloop')
    a.lib(0x29)
    a.setv(TMP)
    cmp(a, -32768)
    a.jt('cend')
    cmp(a, 0, LT)
    a.jt('cnew')
    a.lib(0x2B, ('v', TMP))
    a.jmp('cloop')
    a.label('cnew')                 # a saved object that was not persistent: create it first
    a.lib(0x2A)
    a.push(('v', 229))
    a.push(0)
    a.push(0)
    a.lib(0x00)
    a.setv(TMP)
    a.lib(0x2B, ('v', TMP))
    a.jmp('cloop')
    a.label('cend')                 # the hero is saved and restored first, so it keeps its slot
    a.push(('v', 227))
    a.setv(227)
    a.lib(0x0C, ('v', 228), ('v', 229), ('v', 213), ('v', 212))
    a.lib(0x2C)
    a.ret()

    a.label('pause')                # in-game menu on either soft key
    menu(a, T_PAUSE, ((1, T_RESUME), (2, T_SAVE), (3, T_OPT), (6, T_EXIT)))
    a.lib(0x21, -1)
    a.setv(TMP)
    cmp(a, 2)
    a.jt('save')
    when(a, 3, lambda: a.call('options'))
    when(a, 6, lambda: a.call('exit'))
    cmp(a, 2, GT)                   # back to this menu after Options or Exit; Resume / cancel leave
    a.jt('pause')
    a.ret()

    a.label('save')                 # 0x25, 0x26 for every slot, 0x27
    a.lib(0x25)
    a.setv(TMP, 0)
    a.label('sloop')
    a.lib(0x26, ('v', TMP), -1)
    cmp(a, 1, ADD)
    a.setv(TMP)
    cmp(a, 20, LT)
    a.jt('sloop')
    a.lib(0x27)
    a.lib(0x0F, T_SAVED)
    a.ret()

    a.label('options')              # subroutine
    a.lib(0x1B, 0)
    a.lib(0x1C, T_OPT, 0, 0, 0)
    for ident, text, b in ((1, T_VIB, 0), (2, T_SFX, 3), (3, T_MUS, 4)):
        a.lib(0x1F, ident, text, -1, ('b', b), b, 0)
    a.lib(0x20, 4, T_VOL, -1, 0, 100, ('v', 2), 2, 0)
    # lights, transparency and view: the engine leaves texts 290, 286 and 289 out on this phone
    a.lib(0x1F, 6, 290, -1, ('b', 1), 1, 0)
    a.lib(0x20, 7, 286, -1, 0, 255, ('v', 1), 1, 0)
    a.lib(0x20, 8, 289, -1, 0, 4, ('v', 3), 3, 0)
    a.lib(0x1D, 5, T_BACK, -1, 0)
    a.lib(0x21, -1)
    a.drop()
    a.lib(0x22, 4)
    a.setv(2)
    a.lib(0x23)
    a.lib(0x35)
    a.ret()

    a.label('help')                 # subroutine; the right soft key leaves
    for t in HELP_PAGES:
        # 0 guard, -1 marker, text: shown -> marker stays; skipped ("back") -> both popped
        a.push(0)
        a.push(-1)
        a.push(t)
        a.op(0x73)
        a.jf('hend')
        a.drop()
    a.label('hend')
    a.ret()

    a.label('exit')                 # subroutine
    a.lib(0x24, T_QUIT)
    a.jf('hend')
    a.lib(0x31)
    a.ret()

    a.label('talk')                 # friend: field 30
    a.lib(0x0F, T_FRIEND1)
    a.lib(0x0F, T_FRIEND2)
    a.lib(0x24, T_ASK)
    a.jt('code')
    a.lib(0x0F, T_BYE)
    a.ret()
    a.label('code')
    a.lib(0x36)
    a.setv(TMP)
    cmp(a, 3, LT)
    a.jf('full')
    a.lib(0x38, 1)
    a.drop()
    a.jmp('show')
    a.label('full')                 # three codes given: show the last one again
    a.setv(TMP, 2)
    a.label('show')
    menu(a, T_CODE, ())
    a.lib(0x37, ('v', TMP))
    a.lib(0x21, 0)
    a.drop()
    a.ret()

    a.label('door')                 # door: field 26, filter 1
    a.push(('v', 229))
    a.jt('door1')
    a.lib(0x0B, 1, 112, 160)
    a.ret()
    a.label('door1')
    a.lib(0x0B, 0, 400, 288)
    a.ret()

    a.label('enemy')                # enemy: field 26, filter 1
    a.lib(0x2D, ('v', 235), ('v', 226), 0)
    a.lib(0x2F)
    a.jt('hend')                    # won: the battle script has destroyed the enemy
    a.lib(0x0F, T_OVER)
    a.setbv(2047, -1)               # script 0 runs again with no game: title menu
    a.ret()
    return a.bytes()


def battle():
    return battle_code.battle()


def spawn(a, type_, plane, x, y, fields):
    a.lib(0x00, type_, plane, x, y)
    a.setv(242)
    for f, v in fields:
        a.lib(0x01, ('v', 242), f, v)


def level0():
    a = Asm(5)
    a.entry(1, 'enter0')
    a.entry(2, 'clear')
    a.entry(3, 'enter1')
    a.entry(4, 'clear')

    a.label('enter0')
    spawn(a, FRIEND, 0, 256, 128, ((30, 1),))
    spawn(a, DOOR, 0, 432, 288, ((26, 2), (29, 1)))
    a.push(('v', battle_code.BEATEN))
    a.jt('end')
    spawn(a, ENEMY, 0, 160, 448, ((26, 3), (29, 1)))
    a.label('end')
    a.ret()

    a.label('enter1')
    spawn(a, DOOR, 1, 72, 160, ((26, 2), (29, 1)))
    a.ret()

    a.label('clear')                # objects of the plane left behind go (slots 1..4 survive switches)
    for t in (FRIEND, DOOR, ENEMY):
        a.lib(0x06, t, -1, 20, 1000)
    a.ret()
    return a.bytes()
