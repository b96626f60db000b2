"""Script code for TRIGGERS.bin, BATTLE.bin and the level script of LEVEL.bin (placeholder)."""
from asm import Asm
import battle as battle_code


def triggers():
    a = Asm(1)
    return a.bytes()


def battle():
    return battle_code.battle()


def level0():
    a = Asm(5)
    return a.bytes()
