#!/usr/bin/env python3
"""Generate placeholder PNG icons (RGBA, one solid shape on transparent) with zlib/struct only.

Writes into ../src/main/res/drawable relative to this script.
"""
import os
import struct
import zlib

OUT = os.path.join(os.path.dirname(os.path.abspath(__file__)), "..", "src", "main", "res", "drawable")

DARK_GREY = (0x42, 0x42, 0x42, 0xFF)
INDIGO = (0x3F, 0x51, 0xB5, 0xFF)


def circle(x, y, s):
    c = (s - 1) / 2.0
    r = s * 0.42
    return (x - c) ** 2 + (y - c) ** 2 <= r * r


def diamond(x, y, s):
    c = (s - 1) / 2.0
    return abs(x - c) + abs(y - c) <= s * 0.42


def square(x, y, s):
    m = s * 0.17
    return m <= x < s - m and m <= y < s - m


def triangle(x, y, s):
    # upward-pointing triangle
    top, bottom = s * 0.12, s * 0.85
    if y < top or y > bottom:
        return False
    half = (y - top) / (bottom - top) * (s * 0.40)
    c = (s - 1) / 2.0
    return abs(x - c) <= half


def png(path, size, color, shape):
    raw = bytearray()
    for y in range(size):
        raw.append(0)  # filter type none
        for x in range(size):
            raw.extend(color if shape(x, y, size) else (0, 0, 0, 0))

    def chunk(tag, data):
        body = tag + data
        return struct.pack(">I", len(data)) + body + struct.pack(">I", zlib.crc32(body) & 0xFFFFFFFF)

    ihdr = struct.pack(">IIBBBBB", size, size, 8, 6, 0, 0, 0)
    data = (b"\x89PNG\r\n\x1a\n" + chunk(b"IHDR", ihdr)
            + chunk(b"IDAT", zlib.compress(bytes(raw), 9)) + chunk(b"IEND", b""))
    with open(path, "wb") as f:
        f.write(data)


ICONS = [
    ("ic_share_black_24dp.png", 24, DARK_GREY, circle),
    ("ic_shuffle_black_24dp.png", 24, DARK_GREY, diamond),
    ("ic_repeat_black_24dp.png", 24, DARK_GREY, square),
    ("ic_repeat_one_black_24dp.png", 24, DARK_GREY, triangle),
    ("ic_launcher.png", 48, INDIGO, circle),
]

if __name__ == "__main__":
    os.makedirs(OUT, exist_ok=True)
    for name, size, color, shape in ICONS:
        p = os.path.join(OUT, name)
        png(p, size, color, shape)
        print(os.path.normpath(p), os.path.getsize(p))
