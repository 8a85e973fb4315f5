#!/usr/bin/env python3
"""Makes the small media files the stand-in server (server.py) serves, standing in for the content
the app's servers hold: files/sample.mp4 (one second of 64x64 H.264 baseline video, 10 frames),
files/sample.png (a 64x64 RGBA ghost image) and files/tracer.gif (the head tracer's preview image).
Python standard library only; a file that already exists is left alone.
Usage: python3 media.py [DIR]   (default: files/ beside this script)"""
import os
import struct
import sys
import zlib

W, H, FRAMES, FPS = 64, 64, 10, 10


class Bits:
    def __init__(self):
        self.bits = []

    def u(self, n, v):
        self.bits += [(v >> (n - 1 - i)) & 1 for i in range(n)]

    def ue(self, v):
        n = (v + 1).bit_length()
        self.u(n - 1, 0)
        self.u(n, v + 1)

    def se(self, v):
        self.ue(2 * v - 1 if v > 0 else -2 * v)

    def align(self, bit=0):
        while len(self.bits) % 8:
            self.bits.append(bit)

    def trailing(self):
        self.bits.append(1)
        self.align()

    def data(self):
        return bytes(int(''.join(map(str, self.bits[i:i + 8])), 2) for i in range(0, len(self.bits), 8))


def nal(header, rbsp):
    out, zeros = bytearray([header]), 0
    for b in rbsp:
        if zeros >= 2 and b <= 3:
            out.append(3)
            zeros = 0
        out.append(b)
        zeros = zeros + 1 if b == 0 else 0
    return bytes(out)


def h264():
    mbw, mbh = W // 16, H // 16
    s = Bits()
    s.u(8, 66); s.u(8, 0xC0); s.u(8, 10)       # baseline, constraint set 0+1, level 1.0
    s.ue(0); s.ue(0); s.ue(2); s.ue(1); s.u(1, 0)  # sps id, log2_max_frame_num-4, poc type 2, 1 ref
    s.ue(mbw - 1); s.ue(mbh - 1); s.u(1, 1); s.u(1, 1); s.u(1, 0); s.u(1, 0)
    s.trailing()
    sps = nal(0x67, s.data())
    p = Bits()
    p.ue(0); p.ue(0); p.u(1, 0); p.u(1, 0); p.ue(0); p.ue(0); p.ue(0); p.u(1, 0); p.u(2, 0)
    p.se(0); p.se(0); p.se(0); p.u(1, 1); p.u(1, 0); p.u(1, 0)
    p.trailing()
    pps = nal(0x68, p.data())
    # IDR frame: every macroblock I_PCM (raw samples), a diagonal grey ramp with a tint
    i = Bits()
    i.ue(0); i.ue(7); i.ue(0); i.u(4, 0); i.ue(0); i.u(1, 0); i.u(1, 0); i.se(0); i.ue(1)
    for my in range(mbh):
        for mx in range(mbw):
            i.ue(25)
            i.align()
            for y in range(16):
                for x in range(16):
                    i.u(8, 32 + ((mx * 16 + x + my * 16 + y) * 190) // (W + H))
            for c in (100, 160):
                for _ in range(64):
                    i.u(8, c)
    i.trailing()
    frames = [nal(0x65, i.data())]
    for n in range(1, FRAMES):      # P frames: every macroblock skipped
        q = Bits()
        q.ue(0); q.ue(5); q.ue(0); q.u(4, n); q.u(1, 0); q.u(1, 0); q.u(1, 0); q.se(0); q.ue(1)
        q.ue(mbw * mbh)
        q.trailing()
        frames.append(nal(0x41, q.data()))
    return sps, pps, frames


def box(kind, *parts):
    body = b''.join(parts)
    return struct.pack('>I', 8 + len(body)) + kind + body


def full(kind, version, flags, *parts):
    return box(kind, struct.pack('>I', (version << 24) | flags), *parts)


MATRIX = struct.pack('>9I', 0x10000, 0, 0, 0, 0x10000, 0, 0, 0, 0x40000000)


def mp4():
    sps, pps, frames = h264()
    samples = [struct.pack('>I', len(f)) + f for f in frames]
    dur_ms = FRAMES * 1000 // FPS
    avcc = box(b'avcC', bytes([1, 66, 0xC0, 10, 0xFF, 0xE1]), struct.pack('>H', len(sps)), sps,
               b'\x01', struct.pack('>H', len(pps)), pps)
    avc1 = box(b'avc1', bytes(6), struct.pack('>HHH', 1, 0, 0), bytes(12), struct.pack('>HH', W, H),
               struct.pack('>II', 0x480000, 0x480000), bytes(4), struct.pack('>H', 1), bytes(32),
               struct.pack('>Hh', 0x18, -1), avcc)

    def moov(offset):
        stbl = box(b'stbl',
                   full(b'stsd', 0, 0, struct.pack('>I', 1), avc1),
                   full(b'stts', 0, 0, struct.pack('>III', 1, FRAMES, 1000 // FPS)),
                   full(b'stss', 0, 0, struct.pack('>II', 1, 1)),
                   full(b'stsc', 0, 0, struct.pack('>IIII', 1, 1, FRAMES, 1)),
                   full(b'stsz', 0, 0, struct.pack('>II', 0, FRAMES), *[struct.pack('>I', len(x)) for x in samples]),
                   full(b'stco', 0, 0, struct.pack('>II', 1, offset)))
        minf = box(b'minf', full(b'vmhd', 0, 1, bytes(8)),
                   box(b'dinf', full(b'dref', 0, 0, struct.pack('>I', 1), full(b'url ', 0, 1))), stbl)
        mdia = box(b'mdia', full(b'mdhd', 0, 0, struct.pack('>IIIIHH', 0, 0, 1000, dur_ms, 0x55C4, 0)),
                   full(b'hdlr', 0, 0, bytes(4), b'vide', bytes(12), b'VideoHandler\0'), minf)
        tkhd = full(b'tkhd', 0, 3, struct.pack('>IIIII', 0, 0, 1, 0, dur_ms), bytes(8),
                    struct.pack('>hhhH', 0, 0, 0, 0), MATRIX, struct.pack('>II', W << 16, H << 16))
        mvhd = full(b'mvhd', 0, 0, struct.pack('>IIIIIH', 0, 0, 1000, dur_ms, 0x10000, 0x100), bytes(10),
                    MATRIX, bytes(24), struct.pack('>I', 2))
        return box(b'moov', mvhd, box(b'trak', tkhd, mdia))

    ftyp = box(b'ftyp', b'isom', struct.pack('>I', 0x200), b'isomiso2avc1mp41')
    head = len(ftyp) + len(moov(0)) + 8
    return ftyp + moov(head) + box(b'mdat', *samples)


def png():
    rows = b''
    for y in range(64):
        rows += b'\0'
        for x in range(64):
            d = ((x - 32) ** 2 + (y - 32) ** 2) ** 0.5
            rows += bytes([255, 255, 255, max(0, 200 - int(d * 7))])

    def chunk(kind, data):
        return struct.pack('>I', len(data)) + kind + data + struct.pack('>I', zlib.crc32(kind + data))
    return (b'\x89PNG\r\n\x1a\n' + chunk(b'IHDR', struct.pack('>IIBBBBB', 64, 64, 8, 6, 0, 0, 0))
            + chunk(b'IDAT', zlib.compress(rows, 9)) + chunk(b'IEND', b''))


def gif():
    size = 32
    pixels = [((x // 8) + (y // 8)) % 4 for y in range(size) for x in range(size)]
    # LZW with a clear code before every two pixels, so every code stays 3 bits wide
    codes = []
    for k in range(0, len(pixels), 2):
        codes += [4] + pixels[k:k + 2]
    codes.append(5)
    acc = nbits = 0
    data = bytearray()
    for c in codes:
        acc |= c << nbits
        nbits += 3
        while nbits >= 8:
            data.append(acc & 0xFF)
            acc >>= 8
            nbits -= 8
    if nbits:
        data.append(acc)
    blocks = b''.join(bytes([len(data[k:k + 255])]) + data[k:k + 255] for k in range(0, len(data), 255))
    palette = bytes([20, 90, 40, 240, 240, 240, 230, 120, 30, 30, 30, 30])
    return (b'GIF89a' + struct.pack('<HHBBB', size, size, 0x81, 0, 0) + palette
            + b',' + struct.pack('<HHHHB', 0, 0, size, size, 0) + b'\x02' + blocks + b'\0;')


def ensure(folder):
    os.makedirs(folder, exist_ok=True)
    for name, make in (('sample.mp4', mp4), ('sample.png', png), ('tracer.gif', gif)):
        path = os.path.join(folder, name)
        if not os.path.exists(path):
            with open(path, 'wb') as f:
                f.write(make())


if __name__ == '__main__':
    ensure(sys.argv[1] if len(sys.argv) > 1 else os.path.join(os.path.dirname(os.path.abspath(__file__)), 'files'))
