#!/usr/bin/env python3
"""Writes the game's data into src/main/resources: the actor types (actors.bin),
the palette sprites (208/207/205/198.bin), the images (NNN.png), the panel pictures
(N.png), the texts (texts.txt, one line a text id), the levels (levelN.bin) and the sounds
(silent 0-9.mid and 10-13.amr), in the forms that SpriteFrame.readFrame, PaletteSprite.load,
Game.loadTexts, Game.loadLevel and SoundPlayer.loadSounds read. The art is placeholder: plain boxes the size of each frame.
Run it again after changing the tables below."""
import math
import os
import struct
import zlib

OUT = os.path.join(os.path.dirname(os.path.abspath(__file__)), '..', 'src', 'main', 'resources')

# boxes are (left, top, right, bottom) in pixels from the actor's origin, at the feet
STAND = (-5, -29, 5, 0)
CROUCH = (-6, -14, 6, 0)
HANG = (-5, -34, 5, 0)       # hands at the top, for ledges and bars
LOW = (-5, -22, 5, 0)        # half crouched
CRAWL = (-8, -10, 8, 0)
BALL = (-6, -12, 6, 0)       # rolling
LYING = (-13, -6, 13, 0)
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
# animations the kinds without their own table need: placeholders for now
MIN_ANIMS = {16: 1}
# the pictures the panels show, by image id: their colours
PANEL_COLORS = [0x305080, 0x803030]


class Frames:
    """A kind's frames, each a hit box, an attack box or None, and the box drawn (the hit box
    when None); the same three are one frame."""
    def __init__(self):
        self.list = []

    def __call__(self, hit, attack=None, look=None):
        frame = (hit, attack, look or hit)
        if frame not in self.list:
            self.list.append(frame)
        return self.list.index(frame)


def anim(steps, vel=None):
    """steps: (frame, ticks) pairs; vel: (velX, velY, accelX, accelY) in 1/256 px a tick."""
    return (steps, vel)


def point(x, y):
    return (x, y, x + 1, y + 1)


def muzzle(index, shoulder):
    """The muzzle at aim angle 30 + 20 * index degrees from straight up, 10 px from the shoulder."""
    angle = math.radians(30 + 20 * index)
    return point(int(round(10 * math.sin(angle))), shoulder - int(round(10 * math.cos(angle))))


def hero():
    f = Frames()
    stand, low, crouch, hang = f(STAND), f(LOW), f(CROUCH), f(HANG)
    feet = point(0, -1)
    hands = (-1, -34, 1, -31)                                      # on the bar row above
    a = [None] * 59
    a[0] = anim([(stand, 1)])                                      # stand
    a[1] = anim([(stand, 2), (f(STAND, point(10, -21)), 1), (stand, 2)])   # stance: raise, fire, recoil
    a[2] = anim([(low, 4), (stand, 4)])                            # reload
    aim = [f(STAND, muzzle(i, -21)) for i in range(7)]
    a[3] = anim([(frame, 1) for frame in aim])                     # aim, one frame an angle
    a[4] = anim([step for frame in aim for step in ((frame, 2), (stand, 1))])  # aimed shot, recoil
    a[5] = anim([(stand, 2)] * 4, (1024, 0, 0, 0))                 # run
    a[6] = anim([(stand, 2), (stand, 2), (stand, 2), (stand, 1), (stand, 2)], (512, 0, 0, 0))  # walk
    a[7] = anim([(low, 8), (stand, 8)])                            # fidget
    a[8] = anim([(stand, 1)])                                      # pressed against a wall
    a[9] = anim([(stand, 2), (stand, 1)])                          # turn: flips on frame 1
    a[10] = anim([(stand, 2), (stand, 2)], (256, 0, 0, 0))         # stop
    a[11] = anim([(hang, 1), (hang, 1)], (0, -1024, 0, 0))         # jump up to grab
    a[12] = anim([(stand, 1)])
    a[13] = anim([(hang, 6)], (0, -1024, 0, 128))                  # hop: rise
    a[14] = anim([(hang, 4)], (0, -256, 0, 128))                   # apex
    a[15] = anim([(stand, 4)], (0, 256, 0, 128))                   # fall
    a[16] = anim([(hang, 2), (f(HANG, (-4, -16, 12, -4)), 4), (hang, 2)])  # swing kick onto the ledge
    a[17] = anim([(hang, 2), (hang, 2)])                           # hang from a ledge
    a[18] = anim([(f(HANG, (5, -35, 6, -34)), 3), (f(HANG, (5, -25, 6, -24)), 3),
                  (f(LOW, (5, -13, 6, -12)), 3), (f(CROUCH, (5, -1, 6, 0)), 3)])  # climb up
    a[19] = anim([(low, 3), (crouch, 3)])                          # on/off a ladder at the top
    bar = f(HANG, hands)
    a[20] = anim([(bar, 2), (bar, 2), (bar, 3), (bar, 3)])         # hand over hand
    a[21] = anim([(stand, 4), (hang, 4)])                          # ladder climb
    a[22] = anim([(f(STAND, (-4, -44, 4, -28)), 3), (stand, 3)])   # strike a guard above
    a[23] = anim([(f(STAND, (-5, -2, 5, 0)), 1)], (0, 2048, 0, 0))  # slide down the ladder
    a[24] = anim([(f(HANG, (0, -46, 14, -30)), 4), (hang, 4)])     # pull a guard off the ledge
    a[25] = anim([(stand, 3), (stand, 3)])                         # hold a hostage
    a[26] = anim([(stand, 3), (low, 3), (stand, 3)])               # knock the hostage out
    a[27] = anim([(stand, 3), (low, 3), (crouch, 3)])              # pick up a body
    a[28] = anim([(low, 3), (crouch, 3)])                          # into the vent
    a[29] = anim([(crouch, 2)] * 6)                                # drag a guard into the vent
    a[30] = anim([(low, 3), (stand, 3)])                           # flinch
    lying = f(LYING)
    a[31] = anim([(low, 4), (crouch, 4), (lying, 8)])              # death on the ground
    a[32] = anim([(stand, 4), (low, 4), (lying, 8)], (768, -1024, 0, 128))  # death in the air
    topple = f(STAND, feet)
    a[33] = anim([(topple, 2)] * 4 + [(f(HANG, feet), 1)], (768, 256, 0, 128))  # fall: topple, drop
    a[34] = anim([(bar, 1)])                                       # hang from bars
    a[35] = anim([(hang, 3), (low, 3), (crouch, 3)])               # climb a step
    a[36] = anim([(stand, 3), (f(STAND, point(4, -29)), 1), (stand, 3)])  # throw a grenade
    a[37] = anim([(low, 2), (low, 2)])                             # crouch before a jump, landing
    a[38] = anim([(stand, 2), (hang, 2), (hang, 2)])               # reach up
    a[39] = anim([(stand, 3), (stand, 3), (stand, 3)])             # grab a guard from behind
    a[40] = anim([(stand, 3)])                                     # turn with the hostage
    a[41] = anim([(f(HANG, (6, -12, 7, -11)), 3), (low, 3), (crouch, 3)])  # scramble onto an edge
    a[42] = anim([(crouch, 4), (crouch, 4), (low, 4)])             # hard landing
    a[43] = anim([(lying, 4)])                                     # mauled by a dog
    a[44] = anim([(low, 4), (stand, 4)])                           # kill the dog
    a[45] = anim([(low, 4), (stand, 4)])                           # counter a pounce
    a[46] = anim([(hang, 2)], (0, 512, 0, 0))                      # slide down a rope
    a[47] = anim([(low, 2), (crouch, 2)])                          # crouch
    a[48] = anim([(crouch, 2), (f(CROUCH, point(10, -10)), 1), (crouch, 2)])  # crouched stance
    a[49] = anim([(crouch, 4), (crouch, 4)])                       # crouched reload
    aim = [f(CROUCH, muzzle(i, -10)) for i in range(7)]
    a[50] = anim([(frame, 1) for frame in aim])                    # crouched aim
    a[51] = anim([step for frame in aim for step in ((frame, 2), (crouch, 1))])
    crawl = f(CRAWL)
    a[52] = anim([(crawl, 3), (crouch, 3)] * 2, (384, 0, 0, 0))    # crawl
    a[53] = anim([(crouch, 2), (crouch, 2), (crouch, 1), (crouch, 2)])  # crouched turn: flips on frame 2
    a[54] = anim([(crouch, 3), (f(CROUCH, point(4, -15)), 1), (crouch, 3)])  # crouched throw
    a[55] = anim([(crouch, 1)])                                    # crouched against a wall
    ball = f(BALL)
    a[56] = anim([(ball, 2)] * 4, (1280, 0, 0, 0))                 # roll
    a[57] = anim([(crouch, 3), (crouch, 3)])                       # crouched flinch
    a[58] = anim([(crouch, 1)])                                    # steering the drone
    return f.list, a


def shots():
    """Kind 12: enemy shots 0-2, the hero's muzzle flash 3 (a frame an aim angle), spark, blood."""
    f = Frames()
    flash, spark = f((-3, -3, 3, 3)), f((-2, -2, 2, 2))
    a = [anim([(flash, 2), (spark, 2)]) for _ in range(3)]
    a.append(anim([(flash, 1)] * 7))
    a += [anim([(spark, 2), (f((-1, -1, 1, 1)), 2)]) for _ in range(3)]
    return f.list, a


def splash():
    f = Frames()
    return f.list, [anim([(f((-6, -8, 6, 0)), 3), (f((-8, -4, 8, 0)), 3)])]


def projectiles():
    """Kind 14: grenade 1, explosion 2 and 9, mine 3-5, grenade pickups 6 and 8, gun pickup 7."""
    f = Frames()
    blast = (-16, -28, 16, 4)
    pickup = anim([(f(SMALL), 1)])
    a = [pickup] * 10
    a[1] = anim([(f((-2, -4, 2, 0)), 2)], (768, 0, 0, 160))
    boom = f(blast, blast)
    a[2] = a[9] = anim([(boom, 1), (boom, 1), (boom, 4), (f((-10, -18, 10, -2), blast), 4)])
    mine = f((-3, -3, 3, 0))
    a[3] = anim([(mine, 6)])
    a[4] = anim([(mine, 12), (f((-3, -4, 3, 0)), 2)])
    a[5] = anim([(mine, 3), (f((-3, -4, 3, 0)), 3)])
    a[7] = anim([(f((-6, -5, 6, 0)), 1)])
    return f.list, a


def bubbles():
    """Kind 15: a guard's speech bubbles: chat, sleep, spotted, puzzled. Both guards of a chatting pair
    may answer every tick, so a bubble lasts 5 ticks: ten at most leave 5 of the 15 spawn slots free."""
    f = Frames()
    return f.list, [anim([(f((-6, -12, 6, 0)), 3), (f((-5, -11, 5, -1)), 2)]) for _ in range(4)]


def items():
    """Kind 2: lamp 0-3, exit 5, marker 6, drone target 7 and 10, pit 9, gate 11-13, layer door 22,
    objective 32, checkpoint 33, collectibles 34, 35 and 38, lever 36 and 37."""
    f = Frames()
    a = [anim([(f(SMALL), 1)])] * 39
    lamp, dim = f((-4, -4, 4, 4)), f((-2, -2, 2, 2))
    a[0] = anim([(lamp, 1)])
    a[1] = anim([(dim, 4)])                                        # briefly off
    a[2] = anim([(lamp, 2), (dim, 2)])                             # shattering
    a[3] = anim([(f((-2, -1, 2, 1)), 1)])                          # broken
    a[5] = anim([(f((-8, -32, 8, 0)), 1)])                         # exit
    a[7] = anim([(f((-8, -16, 8, 0)), 1)])                         # drone target
    a[10] = anim([(f((-8, -4, 8, 0)), 1)])                         # destroyed target
    a[9] = anim([(f((-17, -32, 16, 0)), 1)])
    gate = (-8, -63, 8, 0)                                         # one column, four rows of tiles
    a[11] = anim([(f(gate), 1)])
    a[12] = anim([(f(gate, None, (-8, -63, 8, -60)), 1)])          # open: only its top shows
    a[13] = anim([(f(gate, None, (-8, -63, 8, -32)), 4), (f(gate, None, (-8, -63, 8, -48)), 4)])
    door = f((-12, -31, 12, 0))
    a[22] = anim([(door, 3), (f((-12, -31, 2, 0)), 3), (f((-12, -31, -8, 0)), 6)])
    a[32] = anim([(f((-10, -20, 10, 0)), 1)])                      # objective
    checkpoint = f((-6, -32, 6, 0))
    a[33] = anim([(checkpoint, 15), (checkpoint, 15)])             # as long as its message
    a[34] = a[35] = a[38] = anim([(f((-4, -8, 4, 0)), 1)])         # collectibles
    a[36] = anim([(f((-4, -16, 4, 0)), 1)])                        # lever
    a[37] = anim([(f((-4, -16, 4, 0), None, (-4, -8, 4, 0)), 1)])  # pulled
    return f.list, a


def turrets():
    """Kind 3: turret 0-2, security camera 3-4 and rotating laser 5; beams leave the attack box."""
    f = Frames()
    body = (-6, -6, 6, 6)
    a = [anim([(f(body, point(6, 0)), 1)])] * 6
    a[1] = anim([(f(body, point(0, 0)), 3), (f(body, point(-6, 0)), 3)])  # turning round
    a[2] = anim([(f((-6, -2, 6, 6)), 1)])                          # destroyed
    a[3] = a[4] = anim([(f((-4, -4, 4, 4), point(0, 4)), 1)])      # camera, lens below
    a[5] = anim([(f((-3, -3, 3, 3), point(0, 0)), 1)])             # laser
    return f.list, a


def drones():
    """Kind 4: the drone flying 0 and 2, docked 1, and its input indicator 3-6: none, left, right, up."""
    f = Frames()
    body = f((-6, -8, 6, 0))
    a = [anim([(body, 2), (body, 2)])] * 3
    a[1] = anim([(f((-6, -5, 6, 0)), 2), (body, 2)])
    for box in ((-3, -3, 3, 3), (-6, -3, 0, 3), (0, -3, 6, 3), (-3, -6, 3, 0)):
        a.append(anim([(f(box), 1)]))
    return f.list, a


def walls():
    """Kind 5: a breakable wall 1 that crumbles 2, and a moving platform 3."""
    f = Frames()
    wall = (-8, -127, 8, 0)                                        # one column, eight rows of tiles
    a = [anim([(f(SMALL), 1)])] * 4
    a[1] = anim([(f(wall), 1)])
    a[2] = anim([(f(wall, None, (-8, -80, 8, 0)), 3), (f(wall, None, (-8, -40, 8, 0)), 3)])
    a[3] = anim([(f((-16, -4, 16, 0)), 1)], (256, 0, 0, 0))
    return f.list, a


def guards():
    """Kind 7: the guard's 28 animations, feet at the origin, muzzles on the shot frames."""
    f = Frames()
    stand, low, crouch, lying = f(STAND), f(LOW), f(CROUCH), f(LYING)
    a = [None] * 28
    a[0] = anim([(stand, 4)] * 4, (256, 0, 0, 0))                  # patrol
    a[1] = anim([(stand, 3)] * 4, (768, 0, 0, 0))                  # run
    a[2] = anim([(stand, 4)])                                      # stop and look
    a[3] = anim([(stand, 3), (low, 3)])                            # turn
    a[4] = anim([(stand, 8)])                                      # stand
    a[5] = anim([(stand, 8)])                                      # chat
    a[6] = anim([(low, 8)])                                        # sleep
    for n, y in ((7, -26), (8, -21), (9, -16)):                    # shoot up, level, down
        a[n] = anim([(stand, 3), (f(STAND, point(10, y)), 1), (stand, 12)])
    a[10] = anim([(crouch, 3), (f(CROUCH, point(10, -10)), 1), (crouch, 12)])  # kneel and shoot
    a[11] = anim([(stand, 4), (stand, 4)])                         # ladder
    a[12] = anim([(low, 3), (crouch, 3)])                          # on/off a ladder at the top
    a[13] = anim([(stand, 3), (low, 3)])                           # flinch
    a[14] = anim([(crouch, 3), (crouch, 3)])                       # flinch kneeling
    a[15] = anim([(stand, 2), (low, 4), (lying, 6)])               # die: the cry is asked on frame 0
    a[16] = anim([(lying, 1)])                                     # body
    a[17] = anim([(stand, 3), (low, 3)])                           # pulled down
    a[18] = anim([(lying, 2)], (0, 512, 0, 256))                   # falling
    a[19] = anim([(lying, 4)])                                     # thud
    a[20] = a[21] = anim([(stand, 1)])                             # grabbed, hostage
    a[22] = anim([(stand, 2)])                                     # hostage walked
    a[23] = anim([(lying, 2)])                                     # body dragged
    a[24] = anim([(stand, 2)])                                     # hostage turned
    a[25] = anim([(low, 3), (lying, 3)])                           # dropped or picked up
    a[26] = anim([(stand, 1), (low, 3)])                           # knocked out while held
    a[27] = anim([(crouch, 3), (crouch, 3)])                       # dragged into the vent
    return f.list, a


def shields():
    """Kind 8: a guard's shield carried 0, raised 1, falling 2; 3 and 4 on the other layer."""
    f = Frames()
    carried, raised = f((4, -26, 8, -6)), f((4, -30, 8, -12))
    return f.list, [anim([(carried, 1)]), anim([(raised, 1)]), anim([(carried, 3), (f((4, -8, 12, 0)), 3)]),
                    anim([(carried, 1)]), anim([(raised, 1)]), anim([(carried, 1)])]


def dogs():
    """Kind 9: the dog asleep 0, waking, getting up, barking, trotting, turning, chasing, biting,
    dying and pouncing 10; the jaws are the attack box."""
    f = Frames()
    body = (-10, -14, 10, 0)
    dog, jaws, lying = f(body), f(body, (8, -12, 13, -6)), f((-10, -8, 10, 0))
    a = [None] * 11
    a[0] = anim([(lying, 8)])
    a[1] = anim([(lying, 6), (dog, 6)])
    a[2] = a[3] = anim([(dog, 4), (dog, 4)])
    a[4] = anim([(jaws, 4), (dog, 4)])                             # bark
    a[5] = anim([(jaws, 3)] * 2, (384, 0, 0, 0))                   # trot
    a[6] = anim([(dog, 3), (dog, 3)])                              # turn
    a[7] = anim([(jaws, 2)] * 2, (1024, 0, 0, 0))                  # chase
    a[8] = anim([(jaws, 4)])                                       # bite
    a[9] = anim([(dog, 3), (lying, 6)])                            # die
    a[10] = anim([(jaws, 2)], (1280, -1024, 0, 128))               # pounce
    return f.list, a


def alarm_lights():
    """Kind 11: an alarm light on 0, blinking 1 and off 2."""
    f = Frames()
    on, off = f((-4, -4, 4, 4)), f((0, 0, 0, 0))
    return f.list, [anim([(on, 4)]), anim([(on, 4), (off, 4)]), anim([(off, 4)])]


def panels():
    """Kind 20: a panel closed 0, opening 1-4, shown 5-8, and a dialogue trigger 9."""
    f = Frames()
    closed = f((-12, -32, 12, 0))
    a = [anim([(closed, 1)])]
    a += [anim([(f((-12, -32, 12, 0), None, (-4, -16, 4, -8)), 2), (closed, 2)]) for _ in range(4)]
    a += [anim([(closed, 1)]) for _ in range(5)]
    return f.list, a


def triggers():
    """Kind 19: a trigger waiting 0 (its box is what the hero touches), the hint icon 1, running 2."""
    f = Frames()
    return f.list, [anim([(f((-16, -48, 16, 0)), 1)]), anim([(f((-8, -8, 8, 8)), 1)]), anim([(f(SMALL), 1)])]


def plain(kind):
    return [(SMALL, None, SMALL)], [anim([(0, 1)]) for _ in range(MIN_ANIMS.get(kind, 0))]


def kinds():
    table = {2: items(), 3: turrets(), 4: drones(), 5: walls(), 6: hero(), 7: guards(), 8: shields(), 9: dogs(),
             11: alarm_lights(), 12: shots(), 13: splash(), 14: projectiles(), 15: bubbles(),
             17: ([], [anim([], (0, -48, 0, 0))]), 19: triggers(), 20: panels()}
    for kind in range(21):
        if kind not in table:
            table[kind] = plain(kind) if kind in MIN_ANIMS else ([], [])
    return table


def size(box):
    return box[2] - box[0] + 1, box[3] - box[1] + 1


def sprite_frame(kind, frames, anims):
    frame_type = FRAME_TYPES.get(kind, 0)
    image = frame_type in IMAGE_COLORS
    out = struct.pack('>H', frame_type)
    out += struct.pack('>H', len(frames) if image else 0)
    if image:
        for _, _, look in frames:
            out += struct.pack('>4h', 0, 0, *size(look))
    out += struct.pack('>H', len(frames))
    for index, (hit, attack, look) in enumerate(frames):
        flags = 0x80 | (0x40 if attack else 0)
        out += struct.pack('>BBB', 0, flags, 1 if image else 0)
        if image:
            out += struct.pack('>BBbb', index, 0, look[0], look[1])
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
    for _, _, look in frames:
        w, h = size(look)
        starts.append(len(pixels))
        usage += struct.pack('>BBbb', w, h, look[0], look[1])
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


def actor(kind, anim_id, flags, x, y, extra=(), name=None, area=(0, 0, 0, 0)):
    """flags: 1 faces left, 2 upside down, 4 no collision, 8 alive; extra holds numbers or the names of
    other actors, which become their slots; area is the x, y, width and height a lamp lights."""
    return dict(kind=kind, anim=anim_id, flags=flags, x=x, y=y, extra=extra, name=name, area=area)


def paint(rows, tile, col0, row0, col1, row1):
    for row in range(row0, row1 + 1):
        rows[row] = rows[row][:col0] + tile * (col1 + 1 - col0) + rows[row][col1 + 1:]
    return rows


def level_one():
    """Level 1: a patrol in light, guards on bars and a ledge, sleepers, a chatting pair under a high floor,
    a dog, a turret and a camera, a rotating laser, mines, a breakable wall, keys, a lever and its gate,
    and the drone's objective that floods the level and opens the way to the exit."""
    width = 150
    rows = ['#' * width] + ['#' + '.' * (width - 2) + '#'] * 9 + ['#' * width]
    for tile, col0, row0, col1, row1 in (('=', 28, 6, 33, 6), ('#', 36, 7, 45, 9), ('#', 54, 3, 61, 3),
                                         ('H', 58, 3, 58, 9), ('#', 93, 1, 93, 7), ('#', 116, 1, 116, 9),
                                         ('#', 130, 1, 130, 9), ('#', 138, 1, 138, 9), ('.', 138, 3, 138, 4),
                                         ('#', 139, 5, 148, 5), ('#', 72, 7, 73, 9), ('v', 14, 9, 14, 9), ('v', 19, 9, 19, 9)):
        paint(rows, tile, col0, row0, col1, row1)
    guard = (2, 0, 0, 0, 0, 0, 20, 0)                              # health, lit palette, patrol, wait, layer
    actors = [
        actor(6, 0, 8, 40, 159),
        actor(2, 0, 8, 400, 40, (0,), area=(352, 16, 96, 144)),     # a lamp
        actor(2, 33, 8, 1000, 159, (1,)),                            # checkpoint
        actor(2, 35, 8, 1920, 159), actor(2, 35, 8, 1950, 159),      # keys
        actor(2, 34, 8, 1990, 159),                                  # a document
        actor(2, 36, 8, 2040, 159, (0, 0, 'gate')),                  # lever
        actor(2, 11, 8, 2088, 159, (0, 0, -1), 'gate'),
        actor(2, 32, 8, 2300, 79, (0, 0, 'flood gate')),             # the drone's objective
        actor(2, 11, 8, 2216, 159, (0, 0, 'exit'), 'flood gate'),
        actor(2, 5, 8, 2340, 159, name='exit'),
        actor(3, 3, 8, 1360, 24, (24, 40, 10)),                      # camera
        actor(3, 0, 9, 1480, 140, (30, 30, 0)),                      # turret
        actor(3, 5, 8, 1650, 80, (0, 0, 2, 1)),                      # rotating laser
        actor(4, 1, 8, 2140, 159),                                   # drone
        actor(5, 3, 8, 1200, 116, (0, 64, 0)),                       # a moving platform level with a ledge
        actor(5, 1, 8, 1864, 159, (0,), 'wall'),                     # breakable wall
        actor(7, 0, 8, 300, 159, (2, 0, 64, 64, 0, 0, 20, 0)),
        actor(7, 0, 8, 488, 95, (2, 0, 24, 24, 0, 0, 20, 0)),        # on the bars
        actor(7, 0, 8, 640, 111, (2, 1, 60, 40, 0, 0, 20, 0)),       # on the ledge
        actor(7, 6, 8, 800, 159, guard),                             # asleep
        actor(7, 5, 8, 880, 159, guard, 'chat'), actor(7, 5, 9, 912, 159, guard),
        actor(7, 0, 8, 920, 47, (2, 0, 40, 40, 0, 0, 20, 0)),        # on the high floor
        actor(8, 0, 8, 880, 159, ('chat',)),                         # shield
        actor(9, 0, 9, 1100, 159),                                   # dog
        actor(11, 0, 8, 120, 24), actor(11, 0, 8, 700, 24), actor(11, 0, 8, 1300, 24), actor(11, 0, 8, 1900, 24),
        actor(14, 6, 8, 190, 159, (0,)),                             # grenades before the checkpoint
        actor(14, 6, 8, 1800, 159, (1,)),                            # grenades
        actor(14, 4, 8, 1730, 159), actor(14, 4, 8, 1770, 159),      # mines
        actor(19, 0, 8, 0, 0, (10, 11, 8, 1)),                       # when the objective is destroyed
        actor(19, 0, 8, 0, 0, (12, 12, 7, 1)),                       # at the end of the level
        actor(20, 0, 8, 100, 159, (-1, 0, 0, 0, 20)),                # a panel: the hero waits for FIRE
        actor(20, 9, 8, 160, 159, (-1, 0, 0, 0, -1, 20, 21)),        # a dialogue, texts 20 to 21
        actor(20, 0, 9, 1840, 159, ('wall', 1, 1, 0, -1)),           # a panel beside the breakable wall
    ]
    lit = [(16, 1, 21, 9), (52, 1, 61, 2), (52, 4, 57, 9), (118, 1, 122, 9)]
    return rows, actors, lit


# the texts by id: the pages of the triggers' scripts and of the dialogue (first and last id in their
# extraData), and the messages that Actor shows
TEXTS = {
    0: 'Keep to the dark: a guard sees you only in light, unless the alarm is on.',
    1: 'UP on a vent hides you in it. FIRE behind a guard grabs him.',
    2: 'FIRE raises the gun and fires. 0, 1, 3, 7 and 9 aim with the laser sight.',
    3: 'A clip holds 7 rounds; an empty one reloads from a spare clip.',
    4: '* picks the grenades. UP and DOWN held set the throw, FIRE throws.',
    5: 'Level complete.',
    10: 'Objective destroyed. The water is rising!',
    11: 'Get through the open gate to the exit before you drown.',
    12: 'Level complete. Back to the start.',
    20: 'Radio: A guard walks his round under the lamp ahead.',
    21: 'Radio: Wait in the dark vent until he turns, then go.',
    56: 'Checkpoint reached',
    90: 'FIRE: attack',
    91: 'Grenades picked up',
    92: 'Hint: press the left soft key',
}

TILES = {'.': 0, '#': 1, 'H': 2, '|': 3, '-': 4, '=': 5, '~': 6, 'v': 8, '%': 9}

# each level: its rows of tiles, its actors, and its lit cells as (col, row, col, row) corners
LEVELS = [
    (paint([
        '##########################################.............#############',
        '#..................................................................#',
        '#..........................................##H###..................#',
        '#............................................H...####..............#',
        '#............................................H.....................#',
        '#............................................H.....................#',
        '#................................==----......H...........%..%......#',
        '#.................##..###...###..............H...........%..%......#',
        '#............##...##..###~~~###..............H...........%..%......#',
        '#............##...##..###~~~###.v............H...........%..%......#',
        '################################################################..##',
    ], '#', 61, 1, 61, 9), [
        actor(6, 0, 8, 40, 159),
        actor(14, 7, 8, 104, 159),                                   # the gun
        actor(14, 6, 8, 152, 159, (0,)),                             # grenades
        actor(14, 6, 8, 184, 159, (1,)),                             # grenades that come back while he has none
        actor(2, 0, 8, 240, 40, (1,), area=(192, 16, 96, 144)),      # a flickering lamp
        actor(2, 22, 8, 944, 159),                                   # layer door, in a room of tile-9 walls
        actor(2, 36, 8, 760, 31, (0, 0, 'gate')),                    # lever on the top floor
        actor(2, 11, 8, 984, 159, (0, 0, 'exit'), 'gate'),
        actor(2, 5, 8, 1008, 159, name='exit'),
        actor(2, 9, 8, 1040, 175),                                   # pit
        actor(19, 0, 8, 40, 159, (0, 1, 0, 0)),                      # a hint where he starts: texts 0 to 1
        actor(19, 0, 8, 0, 0, (2, 3, 2, 0)),                         # a hint once he has the gun
        actor(19, 0, 8, 0, 0, (4, 4, 3, 0)),                         # a hint once he has grenades
        actor(19, 0, 8, 0, 0, (5, 5, 7, 1)),                         # at the end of the level
    ], []),
    level_one(),
]


def level(rows, actors, lit):
    out = struct.pack('>HH', len(rows[0]), len(rows))
    for r, row in enumerate(rows):
        for c, tile in enumerate(row):
            light = any(c0 <= c <= c1 and r0 <= r <= r1 for c0, r0, c1, r1 in lit)
            out += bytes([TILES[tile] | (0x80 if light else 0), TILES[tile]])
    actors = sorted(actors, key=lambda a: a['kind'])
    slots = dict((a['name'], n) for n, a in enumerate(actors) if a['name'])
    chunks = b''
    for a in actors:
        extra = bytes([slots.get(e, e) & 0xff for e in a['extra']])
        chunks += struct.pack('>HbbBbHH4H', 18 + len(extra), a['kind'], a['anim'], a['flags'], len(extra),
                              a['x'], a['y'], *a['area']) + extra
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
            w = max(size(look)[0] for _, _, look in frames)
            h = max(size(look)[1] for _, _, look in frames)
            write('%d.png' % frame_type, png(w, h, IMAGE_COLORS[frame_type]))
    for n, rgb in enumerate(PANEL_COLORS):
        write('%d.png' % n, png(50, 36, rgb))
    write('texts.txt', ''.join(TEXTS.get(n, '') + '\n' for n in range(max(TEXTS) + 1)).encode('utf-8'))
    for n, (rows, actors, lit) in enumerate(LEVELS):
        write('level%d.bin' % n, level(rows, actors, lit))
    # half a second of silence: a MIDI track with only its end, and AMR frames with no data
    for n in range(10):
        write('%d.mid' % n, b'MThd' + struct.pack('>IHHH', 6, 0, 1, 96) + b'MTrk' + struct.pack('>I', 4) + b'\x60\xff\x2f\x00')
    for n in range(10, 14):
        write('%d.amr' % n, b'#!AMR\n' + b'\x7c' * 25)


if __name__ == '__main__':
    main()
