#!/usr/bin/env python3
"""Writes the game's data into src/main/resources: the actor types (actors.bin),
the palette sprites (208/207/205/198.bin), the images (NNN.png) and the levels
(levelN.bin), in the forms that SpriteFrame.readFrame, PaletteSprite.load and
Game.loadLevel read. The art is placeholder: plain boxes the size of each frame.
Run it again after changing the tables below."""
import os
import struct
import zlib

OUT = os.path.join(os.path.dirname(os.path.abspath(__file__)), '..', 'src', 'main', 'resources')

# boxes are (left, top, right, bottom) in pixels from the actor's origin, at the feet
STAND = (-5, -29, 5, 0)
CROUCH = (-6, -14, 6, 0)
SMALL = (-4, -8, 4, 0)

# frame type of each kind's art: an image, or 208/207/205/198 for the palette sprites
FRAME_TYPES = {2: 196, 3: 197, 4: 199, 5: 200, 6: 208, 7: 207, 8: 201, 9: 205, 11: 202, 12: 203,
               13: 206, 14: 209, 15: 210, 16: 211, 17: 0, 19: 212, 20: 198}
IMAGE_COLORS = {196: 0xd0d040, 197: 0x40a0a0, 199: 0xc0c0c0, 200: 0x907050, 201: 0x5050a0, 202: 0xff4040,
                203: 0xffff80, 206: 0x80c0ff, 209: 0x406020, 210: 0xffffff, 211: 0x2040c0, 212: 0xffa000}
# 4444 ARGB body colours of each palette sprite's palettes; the front edge is white
PALETTES = {208: [0xf0c0, 0xf060, 0xf80f, 0xf0ff],   # hero: lit, dark, other layer
            207: [0xfc00, 0xfc60, 0xf600, 0xf0cf],   # guard: lit, lit, dark, friendly
            205: [0xfa60, 0xf530, 0xfa60, 0xf530],   # dog: lit, dark
            198: [0xfccc, 0xf8cf, 0xfc8f, 0xffc8]}   # panel
MIN_ANIMS = {2: 39, 3: 6, 4: 7, 5: 4, 7: 28, 8: 6, 9: 11, 11: 3, 12: 7, 13: 1, 14: 10, 15: 4, 16: 1,
             17: 1, 19: 3, 20: 10}


def frame(hit, attack=None):
    return (hit, attack)


def anim(steps, vel=None):
    """steps: (frame, ticks) pairs; vel: (velX, velY, accelX, accelY) in 1/256 px a tick."""
    return (steps, vel)


def hero():
    frames = [frame(STAND), frame(CROUCH)]
    anims = [anim([(1 if a >= 47 else 0, 1)]) for a in range(59)]
    anims[0] = anim([(0, 1)])                                      # stand
    anims[5] = anim([(0, 2)] * 4, (1024, 0, 0, 0))                # run
    anims[6] = anim([(0, 2), (0, 2), (0, 2), (0, 1), (0, 2)], (512, 0, 0, 0))  # walk, frame 3 one tick
    anims[7] = anim([(0, 8), (0, 8)])                             # fidget
    anims[8] = anim([(0, 1)])                                      # against a wall
    anims[9] = anim([(0, 2), (0, 1)])                             # turn: flips on frame 1
    anims[10] = anim([(0, 2), (0, 2)], (256, 0, 0, 0))            # stop
    return frames, anims


def plain(kind):
    return [frame(SMALL)], [anim([(0, 1)]) for _ in range(MIN_ANIMS.get(kind, 0))]


def kinds():
    table = {}
    for kind in range(21):
        if kind == 6:
            table[kind] = hero()
        elif kind in MIN_ANIMS:
            table[kind] = plain(kind)
        else:
            table[kind] = ([], [])
    return table


def size(box):
    return box[2] - box[0] + 1, box[3] - box[1] + 1


def sprite_frame(kind, frames, anims):
    frame_type = FRAME_TYPES.get(kind, 0)
    image = frame_type in IMAGE_COLORS
    out = struct.pack('>H', frame_type)
    out += struct.pack('>H', len(frames) if image else 0)
    if image:
        for hit, _ in frames:
            out += struct.pack('>4h', 0, 0, *size(hit))
    out += struct.pack('>H', len(frames))
    for index, (hit, attack) in enumerate(frames):
        flags = 0x80 | (0x40 if attack else 0)
        out += struct.pack('>BBB', 0, flags, 1 if image else 0)
        if image:
            out += struct.pack('>BBbb', index, 0, hit[0], hit[1])
        out += struct.pack('>4b', *hit)
        if attack:
            out += struct.pack('>4b', *attack)
    out += struct.pack('>H', len(anims))
    for steps, vel in anims:
        points = list(vel) if vel else []
        anchors = sum(1 << i for i, v in enumerate(points) if v)
        out += struct.pack('>BB', 1 + 2 * len(steps) + 1 + 2 * len(points), len(steps))
        for f, ticks in steps:
            out += struct.pack('>Bb', f, ticks)
        out += struct.pack('>B', anchors)
        out += struct.pack('>%dh' % len(points), *points)
    return out


def palette_sprite(frame_type, frames):
    """Each frame a box in colour 1, its front (right) two columns in colour 2."""
    pixels = b''
    usage = b''
    starts = []
    for hit, _ in frames:
        w, h = size(hit)
        starts.append(len(pixels))
        usage += struct.pack('>BBbb', w, h, hit[0], hit[1])
        for _ in range(h):
            for colour, run in ((1, w - 2), (2, 2)):
                while run > 0:
                    n = min(run, 16)
                    pixels += bytes([(n - 1) << 4 | colour])
                    run -= n
    palettes = PALETTES[frame_type]
    out = struct.pack('>iBiBB', 0x40000, 4, len(pixels), len(palettes), 3)
    for body in palettes:
        out += struct.pack('>3H', 0x0000, body, 0xffff)
    out += pixels
    out += struct.pack('>H', len(frames)) + usage
    out += struct.pack('>%di' % len(starts), *starts)
    return out


def png(width, height, rgb):
    def chunk(tag, data):
        return struct.pack('>I', len(data)) + tag + data + struct.pack('>I', zlib.crc32(tag + data))
    row = b'\0' + bytes([rgb >> 16, rgb >> 8 & 0xff, rgb & 0xff]) * width
    return (b'\x89PNG\r\n\x1a\n' + chunk(b'IHDR', struct.pack('>IIBBBBB', width, height, 8, 2, 0, 0, 0))
            + chunk(b'IDAT', zlib.compress(row * height)) + chunk(b'IEND', b''))


TILES = {'.': 0, '#': 1, 'H': 2, '|': 3, '-': 4, '=': 5, '~': 6, 'v': 8, '%': 9}

# each level: its rows of tiles, and its actors as (kind, anim, flags, x, y, extraData);
# flags: 1 faces left, 2 upside down, 4 no collision, 8 alive
LEVELS = [
    ([
        '##############################',
        '#............................#',
        '#............................#',
        '#............................#',
        '#............................#',
        '#............................#',
        '#............................#',
        '#.................#..........#',
        '#.................#..........#',
        '#.................#..........#',
        '##############################',
    ], [
        (6, 0, 8, 40, 159, b''),
    ]),
]


def level(rows, actors):
    out = struct.pack('>HH', len(rows[0]), len(rows))
    for row in rows:
        for c in row:
            out += bytes([TILES[c], TILES[c]])
    chunks = b''
    for kind, a, flags, x, y, extra in sorted(actors, key=lambda actor: actor[0]):
        chunks += struct.pack('>HbbBbHH8x', 18 + len(extra), kind, a, flags, len(extra), x, y) + extra
    return out + struct.pack('>HH', len(actors), len(chunks)) + chunks


def write(name, data):
    with open(os.path.join(OUT, name), 'wb') as f:
        f.write(data)


def main():
    os.makedirs(OUT, exist_ok=True)
    table = kinds()
    write('actors.bin', b''.join(sprite_frame(k, *table[k]) for k in range(21)))
    for kind, frame_type in FRAME_TYPES.items():
        frames = table[kind][0]
        if frame_type in PALETTES:
            write('%d.bin' % frame_type, palette_sprite(frame_type, frames))
        elif frame_type in IMAGE_COLORS:
            w = max(size(hit)[0] for hit, _ in frames)
            h = max(size(hit)[1] for hit, _ in frames)
            write('%d.png' % frame_type, png(w, h, IMAGE_COLORS[frame_type]))
    for n, (rows, actors) in enumerate(LEVELS):
        write('level%d.bin' % n, level(rows, actors))


if __name__ == '__main__':
    main()
