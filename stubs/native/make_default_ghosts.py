#!/usr/bin/env python3
"""Writes src/main/res/raw/default01 and default02, the two bundled ghost image lists (copied to
default01.big / default02.big on first use), in the container format of BKImageList.c, with
plain solid-colour PNG frames. Run from the project root: python3 stubs/native/make_default_ghosts.py
  default01: type 1 (one sequence), 8 frames 120x160 going blue to green, every 4th in the
             thumbnail strip, with a 40x40 list thumbnail
  default02: type 0 (separate images), 3 images 120x160 (red, orange, yellow), no list thumbnail
"""
import struct, zlib

def png(w, h, rgb):
    def chunk(kind, data):
        return struct.pack('>I', len(data)) + kind + data + struct.pack('>I', zlib.crc32(kind + data))
    rows = b''.join(b'\0' + bytes(rgb) * w for _ in range(h))
    return (b'\x89PNG\r\n\x1a\n' + chunk(b'IHDR', struct.pack('>IIBBBBB', w, h, 8, 2, 0, 0, 0))
            + chunk(b'IDAT', zlib.compress(rows, 9)) + chunk(b'IEND', b''))

def big(list_type, title, thumb, entries):
    def blob(b):
        return struct.pack('<I', len(b)) + b
    out = b'BKBG' + struct.pack('<II', 1, list_type) + blob(title.encode()) + blob(b'') + blob(thumb)
    out += struct.pack('<I', len(entries))
    for flags, image in entries:
        out += struct.pack('<I', flags) + blob(image)
    return out

frames = [png(120, 160, (40, 60 + 20 * i, 220 - 25 * i)) for i in range(8)]
with open('src/main/res/raw/default01', 'wb') as f:
    f.write(big(1, 'default01', png(40, 40, (40, 60, 220)),
                [(1 if i % 4 == 0 else 0, fr) for i, fr in enumerate(frames)]))
with open('src/main/res/raw/default02', 'wb') as f:
    f.write(big(0, 'default02', b'', [(1, png(120, 160, c)) for c in ((220, 40, 40), (230, 140, 30), (230, 210, 40))]))
