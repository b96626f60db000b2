"""Assembler for the script machine of TheCanvas.

Script id k starts at byte 5k: entry(k, label) puts a JMP32 there. Jumps are 32-bit and resolved
when bytes() is called. lib(id, *args) pushes each argument (an int, or ('v', n) for word variable n,
or ('b', n) for bool n) and calls library function id; text boxes (0x0F) use the two-byte form
18 0F so that the help skip of script_run does not apply to them.
"""
import struct


class Asm:
    def __init__(self, entries):
        self.code = bytearray(b'\x0f\x1a\x1a\x1a\x1a' * entries)
        self.labels = {}
        self.fixups = []
        self.count = 0

    def entry(self, k, label):
        self.code[5 * k] = 0x0C
        self.fixups.append((5 * k + 1, label))

    def label(self, name=None):
        if name is None:
            self.count += 1
            name = '_L%d' % self.count
        self.labels[name] = len(self.code)
        return name

    def new_label(self):
        self.count += 1
        return '_L%d' % self.count

    def op(self, *b):
        self.code += bytes(x & 0xFF for x in b)

    def push(self, v):
        if isinstance(v, tuple):
            if v[0] == 'v':
                self.op(0x15, v[1])
            else:
                self.op(0x14, v[1] & 0xFF, v[1] >> 8)
        elif -128 <= v <= 127:
            self.op(0x23, v)
        else:
            self.op(0x13, v & 0xFF, (v >> 8) & 0xFF)

    def setv(self, n, v=None):
        if v is not None:
            self.push(v)
        self.op(0x17, n)

    def setbv(self, n, v=None):
        if v is not None:
            self.push(v)
        self.op(0x16, n & 0xFF, n >> 8)

    def lib(self, ident, *args):
        for a in args:
            self.push(a)
        if ident == 0x0F:
            self.op(0x18, 0x0F)
        else:
            self.op(0x64 + ident)

    def _jump(self, opcode, label):
        self.op(opcode, 0, 0, 0, 0)
        self.fixups.append((len(self.code) - 4, label))

    def jmp(self, label):
        self._jump(0x0C, label)

    def call(self, label):
        self._jump(0x0E, label)

    def jt(self, label):
        self._jump(0x1F, label)

    def jf(self, label):
        self._jump(0x20, label)

    def drop(self, n=1):
        self.op(0x26, -n)

    def ret(self):
        self.op(0x0F)

    def bytes(self):
        for at, label in self.fixups:
            struct.pack_into('<i', self.code, at, self.labels[label] - (at + 4))
        return bytes(self.code)

# binary operators and comparisons (pop b, top = a op b)
ADD, SUB, AND, OR, XOR, NOT = 0x00, 0x01, 0x02, 0x03, 0x04, 0x05
EQ, GE, GT, LE, LT = 0x06, 0x07, 0x08, 0x09, 0x0A
LAND, LOR, LNOT, MUL, DIV = 0x1B, 0x1C, 0x1E, 0x21, 0x22
