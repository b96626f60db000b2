"""BATTLE.bin entry 0 (the battle against the map enemy) and the battle data of attacks.bin and explevels.bin.

The hero (slot 0, full HP 20 + 10 * level) fights two goblins (slots 2 and 5). The map hero (var 227) keeps
the hero's level in field 32 and experience in field 44 (a new hero starts at level 1). When the hero wins the
script sets var 240 = 1 (the level script then leaves the enemy out) and destroys the map enemy (var 235).
"""
from asm import Asm, ADD, SUB, AND, EQ, LT, MUL

# attacks.bin, attack id = index (var 222): items 0 base damage, 1 random extra (0..n-1), 2 sound effect id
HERO_ATTACK, GOBLIN_ATTACK, SPECIAL = 0, 1, 30
ATTACKS = [b''] * 31
ATTACKS[HERO_ATTACK] = bytes([5, 4, 0])
ATTACKS[GOBLIN_ATTACK] = bytes([2, 3, 0])
ATTACKS[SPECIAL] = bytes([12, 4, 0])  # 30: the engine brings in the effect (template 276) in slot 3
# explevels.bin row 0: experience the hero needs to leave level l (index l)
EXPLEVELS = [[0, 10, 30, 60, 100, 150, 210, 280]]

LEVEL, EXP, BEATEN = 32, 44, 240  # fields of the map hero; variable
GAIN = 12  # experience for the two goblins
# texts (TheText.java)
T_INTRO, T_HIT, T_POWER, T_DOWN, T_HURT, T_LOST, T_WON, T_EXP, T_LEVELUP, T_SCORE = range(200, 210)


class BattleAsm(Asm):
    """Asm with locals ('l', n) and code-emitting arguments (a callable pushes one word)."""
    def push(self, v):
        if callable(v):
            v()
        elif isinstance(v, tuple) and v[0] == 'l':
            self.op(0x24, v[1])
        else:
            Asm.push(self, v)

    def setl(self, n, v=None):
        if v is not None:
            self.push(v)
        self.op(0x25, n)

    def expr(self, *items):
        """Push items in order; a list holds opcodes to emit: expr(x, y, [ADD])."""
        for i in items:
            if isinstance(i, list):
                self.op(*i)
            else:
                self.push(i)


def battle():
    a = BattleAsm(1)
    L = lambda n: ('l', n)  # noqa: E731
    ENEMY, HERO_CREATURE, SLOT, ATT = 0, 1, 2, 3  # locals: map enemy, hero creature, loop slot, hero's next attack
    get = lambda obj, f: lambda: a.lib(0x03, obj, f)  # noqa: E731
    creature = lambda slot: lambda: a.lib(0x41, slot)  # noqa: E731

    def say(text, blank=True):
        a.lib(0x4D, text, -1 if blank else 0)

    def show():
        a.lib(0x4E)
        a.lib(0x4F)

    a.entry(0, 'main')
    # HIT: var 224 attacks var 223 with attack var 222: jump, effect, number, HP, return; result = damage
    a.label('hit')
    a.op(0x26, 1)
    a.setv(225, 3)
    a.lib(0x46, 1)
    skip = a.new_label()
    a.expr(('v', 222), SPECIAL, [EQ])
    a.jf(skip)
    a.lib(0x48, -1, 0)  # effect arrives in slot 3
    a.lib(0x01, creature(3), 26, 0)  # no life bar for it
    a.label(skip)
    a.expr(lambda: a.lib(0x43, ('v', 222), 0), lambda: a.lib(0x53, lambda: a.lib(0x43, ('v', 222), 1)), [ADD])
    a.setl(0)
    a.lib(0x01, creature(('v', 223)), 31, 5)  # the target shakes
    a.lib(0x17, lambda: a.lib(0x43, ('v', 222), 2))
    skip = a.new_label()
    a.expr(('v', 223), 2, [LT])
    a.jf(skip)
    a.lib(0x16, 300)
    a.label(skip)
    a.lib(0x4A, L(0))
    a.lib(0x02, creature(('v', 223)), 26, lambda: a.expr(0, L(0), [SUB]))
    a.lib(0x4B, L(0))
    a.lib(0x40, L(0))
    skip = a.new_label()
    a.expr(('v', 222), SPECIAL, [EQ])
    a.jf(skip)
    a.lib(0x04, creature(3))
    a.lib(0x42, 3, -1)
    a.label(skip)
    a.ret()

    a.label('main')
    a.op(0x26, 4)
    a.setl(ENEMY, ('v', 235))
    hero = ('v', 227)
    skip = a.new_label()
    a.expr(get(hero, LEVEL), 1, [LT])
    a.jf(skip)
    a.lib(0x01, hero, LEVEL, 1)
    a.lib(0x01, hero, EXP, 0)
    a.label(skip)
    maxhp = lambda: a.expr(get(hero, LEVEL), 10, [MUL], 20, [ADD])  # noqa: E731
    # creatures: hero in slot 0, goblins in 2 and 5 (both can be chosen; 3 stays free for the effect)
    a.setl(HERO_CREATURE, lambda: a.lib(0x00, 260, -2, 0, 0))
    for f, v in ((33, 0), (32, get(hero, LEVEL)), (34, maxhp), (26, maxhp)):
        a.lib(0x01, L(HERO_CREATURE), f, v)
    a.lib(0x42, 0, L(HERO_CREATURE))
    for slot in (1, 2, 3, 4, 5):
        a.lib(0x42, slot, (lambda: a.lib(0x00, 261, -2, 0, 0)) if slot in (2, 5) else -1)
    for slot in (2, 5):
        a.lib(0x01, creature(slot), 33, slot)
    a.lib(0x3C)
    # intro: the curtain opens, the goblins slide in
    a.setl(SLOT, 20)
    loop = a.label()
    a.lib(0x3D, 16, 0)
    a.drop()
    a.lib(0x12, -40)
    a.setl(SLOT, lambda: a.expr(L(SLOT), 1, [SUB]))
    a.expr(L(SLOT))
    a.jt(loop)
    a.lib(0x3D, 1000, 1000)
    a.drop()
    a.setv(225, 6)
    a.lib(0x3F, -1)
    loop = a.label()
    a.lib(0x3E)
    a.expr(('v', 225), 1, [EQ])
    a.jf(loop)
    say(T_INTRO, False)
    show()
    a.setl(ATT, SPECIAL)

    # the hero's turn
    a.label('turn')
    a.lib(0x12, 100)  # also clears the keys
    a.setv(223, lambda: a.lib(0x45, 0))
    a.setv(224, 0)
    a.setv(222, L(ATT))
    normal = a.new_label()
    a.expr(L(ATT), SPECIAL, [EQ])
    a.jf(normal)
    say(T_POWER)
    skip = a.new_label()
    a.jmp(skip)
    a.label(normal)
    say(T_HIT)
    a.label(skip)
    a.setl(ATT, HERO_ATTACK)
    a.expr(0)
    a.call('hit')
    a.op(SUB)
    a.push(-1)
    a.lib(0x4D)
    skip = a.new_label()
    a.expr(lambda: a.lib(0x03, creature(('v', 223)), 26), 1, [LT])
    a.jf(skip)
    say(T_DOWN)
    a.lib(0x04, creature(('v', 223)))
    a.lib(0x42, ('v', 223), -1)
    a.label(skip)
    show()
    a.expr(creature(2), creature(5), [AND], -1, [EQ])
    a.jt('won')

    # the goblins' turns
    a.setl(SLOT, 2)
    loop = a.label()
    skip = a.new_label()
    a.expr(creature(L(SLOT)), -1, [EQ])
    a.jt(skip)
    a.setv(224, L(SLOT))
    a.setv(223, 0)
    a.setv(222, GOBLIN_ATTACK)
    say(T_HURT)
    a.expr(0)
    a.call('hit')
    a.op(SUB)
    a.push(0)
    a.lib(0x4D)
    show()
    a.expr(get(L(HERO_CREATURE), 26), 1, [LT])
    a.jt('lost')
    a.label(skip)
    a.setl(SLOT, lambda: a.expr(L(SLOT), 1, [ADD]))
    a.expr(L(SLOT), 6, [LT])
    a.jt(loop)
    a.jmp('turn')

    a.label('lost')
    say(T_LOST, False)
    show()
    a.lib(0x49, 4)
    a.op(0x26, -4)
    a.ret()

    a.label('won')
    a.lib(0x02, hero, EXP, GAIN)
    say(T_WON)
    a.lib(0x4D, -GAIN, -1)
    say(T_EXP)
    loop = a.label()
    skip = a.new_label()
    a.expr(get(hero, EXP), lambda: a.lib(0x4C, 0, get(hero, LEVEL)), [LT])
    a.jt(skip)
    a.lib(0x02, hero, LEVEL, 1)
    say(T_LEVELUP)
    a.lib(0x4D, lambda: a.expr(0, get(hero, LEVEL), [SUB]), -1)
    a.jmp(loop)
    a.label(skip)
    score = lambda: a.expr(get(L(HERO_CREATURE), 26), 10, [MUL])  # noqa: E731
    say(T_SCORE)
    a.lib(0x4D, lambda: a.expr(0, score, [SUB]), 0)
    show()
    a.lib(0x08, score)
    a.drop()
    a.setv(BEATEN, 1)
    a.lib(0x04, L(ENEMY))
    a.lib(0x49, 0)
    a.op(0x26, -4)
    a.ret()
    return a.bytes()
