#!/usr/bin/env python3
"""Makes the stand-in Giphy server's GIF files: for each image a two-frame GIF89a (a solid colour,
then the same with a white square) in three renditions: NAME.gif, NAME_m.gif, NAME_s.gif."""
import os, struct

COLOURS = {'red': (229, 57, 53), 'green': (67, 160, 71), 'blue': (30, 136, 229),
           'orange': (251, 140, 0), 'purple': (142, 36, 170), 'teal': (0, 137, 123)}
SIZES = {'': (96, 72), '_m': (48, 36), '_s': (24, 18)}


def lzw(indices, min_size=2):
    clear, eoi = 1 << min_size, (1 << min_size) + 1
    table = {(i,): i for i in range(clear)}
    size, nxt, out, bits, nbits = min_size + 1, eoi + 1, bytearray(), 0, 0

    def emit(code):
        nonlocal bits, nbits
        bits |= code << nbits
        nbits += size
        while nbits >= 8:
            out.append(bits & 0xFF)
            bits >>= 8
            nbits -= 8

    emit(clear)
    run = ()
    for i in indices:
        if run + (i,) in table:
            run += (i,)
            continue
        emit(table[run])
        if nxt < 4096:
            table[run + (i,)] = nxt
            nxt += 1
            if nxt > (1 << size) and size < 12:
                size += 1
        else:
            emit(clear)
            table = {(k,): k for k in range(clear)}
            size, nxt = min_size + 1, eoi + 1
        run = (i,)
    emit(table[run])
    emit(eoi)
    if nbits:
        out.append(bits & 0xFF)
    return bytes(out)


def frame(w, h, square):
    pixels = [1 if square and w // 4 <= x < 3 * w // 4 and h // 4 <= y < 3 * h // 4 else 0
              for y in range(h) for x in range(w)]
    data = lzw(pixels)
    blocks = b''.join(bytes([len(data[i:i + 255])]) + data[i:i + 255] for i in range(0, len(data), 255))
    return (b'\x21\xf9\x04\x00\x32\x00\x00\x00' + b'\x2c' + struct.pack('<4H', 0, 0, w, h) + b'\x00'
            + b'\x02' + blocks + b'\x00')


def gif(w, h, rgb):
    palette = bytes(rgb) + b'\xff\xff\xff' + b'\x00' * 6
    return (b'GIF89a' + struct.pack('<2H', w, h) + b'\x81\x00\x00' + palette
            + b'\x21\xff\x0bNETSCAPE2.0\x03\x01\x00\x00\x00' + frame(w, h, False) + frame(w, h, True) + b'\x3b')


if __name__ == '__main__':
    media = os.path.join(os.path.dirname(os.path.abspath(__file__)), 'media')
    os.makedirs(media, exist_ok=True)
    for name, rgb in COLOURS.items():
        for suffix, (w, h) in SIZES.items():
            with open(os.path.join(media, name + suffix + '.gif'), 'wb') as f:
                f.write(gif(w, h, rgb))
