"""Script code for TRIGGERS.bin, BATTLE.bin and the level script of LEVEL.bin (placeholder)."""
from asm import Asm


def triggers():
    a = Asm(1)
    return a.bytes()


def battle():
    a = Asm(1)
    return a.bytes()


def level0():
    a = Asm(5)
    return a.bytes()
