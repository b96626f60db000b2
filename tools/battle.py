"""BATTLE.bin entry 0 and the battle data of attacks.bin and explevels.bin (placeholder)."""
from asm import Asm

# attacks.bin: one byte string per attack (ENGINE.md 1.10)
ATTACKS = []
# explevels.bin: rows of values (ENGINE.md 1.10)
EXPLEVELS = []


def battle():
    a = Asm(1)
    return a.bytes()
