#!/usr/bin/env python3
"""Writes every resource file the game opens, except the .m3g models, to src/main/resources.

Each data file is written in exactly the layout its reader parses (the reader is named above each
writer). Art is a blank placeholder, except the four font images, which hold real glyphs drawn
from the 5x7 pixel font defined below, so that text drawn with an ImageFont is readable.

Run: python3 tools/make_resources.py   (stdlib only; output is deterministic)
"""

import os
import struct
import zlib

OUT = os.path.join(os.path.dirname(os.path.abspath(__file__)), '..', 'src', 'main', 'resources')


def fx(v):
    """16.16 fixed point."""
    return int(round(v * 65536))


def write(name, data):
    with open(os.path.join(OUT, name), 'wb') as f:
        f.write(data)


# ---------------------------------------------------------------------------------------------
# PNG (RGBA, 8 bit, written with zlib)
# ---------------------------------------------------------------------------------------------

def png(width, height, pixels):
    """pixels: list of rows, each a list of (r, g, b, a)."""
    raw = bytearray()
    for row in pixels:
        raw.append(0)
        for p in row:
            raw.extend(p)

    def chunk(tag, body):
        c = struct.pack('>I', len(body)) + tag + body
        return c + struct.pack('>I', zlib.crc32(tag + body) & 0xFFFFFFFF)

    return (b'\x89PNG\r\n\x1a\n'
            + chunk(b'IHDR', struct.pack('>IIBBBBB', width, height, 8, 6, 0, 0, 0))
            + chunk(b'IDAT', zlib.compress(bytes(raw), 9))
            + chunk(b'IEND', b''))


def blank_png(width, height, rgba=(0, 0, 0, 0)):
    return png(width, height, [[rgba] * width for _ in range(height)])


# ---------------------------------------------------------------------------------------------
# 5x7 pixel font: the characters RacingCanvas.encodeText maps, keyed by character
# ---------------------------------------------------------------------------------------------

GLYPHS = {
    '0': ".###. #...# #..## #.#.# ##..# #...# .###.",
    '1': "..#.. .##.. ..#.. ..#.. ..#.. ..#.. .###.",
    '2': ".###. #...# ....# ...#. ..#.. .#... #####",
    '3': "##### ...#. ..#.. ...#. ....# #...# .###.",
    '4': "...#. ..##. .#.#. #..#. ##### ...#. ...#.",
    '5': "##### #.... ####. ....# ....# #...# .###.",
    '6': "..##. .#... #.... ####. #...# #...# .###.",
    '7': "##### ....# ...#. ..#.. .#... .#... .#...",
    '8': ".###. #...# #...# .###. #...# #...# .###.",
    '9': ".###. #...# #...# .#### ....# ...#. .##..",
    ' ': "..... ..... ..... ..... ..... ..... .....",
    '!': "..#.. ..#.. ..#.. ..#.. ..#.. ..... ..#..",
    '#': ".#.#. .#.#. ##### .#.#. ##### .#.#. .#.#.",
    '$': "..#.. .#### #.#.. .###. ..#.# ####. ..#..",
    '%': "##... ##..# ...#. ..#.. .#... #..## ...##",
    '&': ".##.. #..#. #.#.. .#... #.#.# #..#. .##.#",
    "'": "..#.. ..#.. .#... ..... ..... ..... .....",
    '(': "...#. ..#.. .#... .#... .#... ..#.. ...#.",
    ')': ".#... ..#.. ...#. ...#. ...#. ..#.. .#...",
    '*': "..... ..#.. #.#.# .###. #.#.# ..#.. .....",
    '+': "..... ..#.. ..#.. ##### ..#.. ..#.. .....",
    ',': "..... ..... ..... ..... .##.. ..#.. .#...",
    '-': "..... ..... ..... ##### ..... ..... .....",
    '.': "..... ..... ..... ..... ..... .##.. .##..",
    '/': "..... ....# ...#. ..#.. .#... #.... .....",
    ':': "..... .##.. .##.. ..... .##.. .##.. .....",
    ';': "..... .##.. .##.. ..... .##.. ..#.. .#...",
    '<': "...#. ..#.. .#... #.... .#... ..#.. ...#.",
    '=': "..... ..... ##### ..... ##### ..... .....",
    '>': ".#... ..#.. ...#. ....# ...#. ..#.. .#...",
    '?': ".###. #...# ....# ...#. ..#.. ..... ..#..",
    '@': ".###. #...# ....# .##.# #.#.# #.#.# .###.",
    'A': ".###. #...# #...# ##### #...# #...# #...#",
    'B': "####. #...# #...# ####. #...# #...# ####.",
    'C': ".###. #...# #.... #.... #.... #...# .###.",
    'D': "###.. #..#. #...# #...# #...# #..#. ###..",
    'E': "##### #.... #.... ####. #.... #.... #####",
    'F': "##### #.... #.... ####. #.... #.... #....",
    'G': ".###. #...# #.... #.### #...# #...# .####",
    'H': "#...# #...# #...# ##### #...# #...# #...#",
    'I': ".###. ..#.. ..#.. ..#.. ..#.. ..#.. .###.",
    'J': "..### ...#. ...#. ...#. ...#. #..#. .##..",
    'K': "#...# #..#. #.#.. ##... #.#.. #..#. #...#",
    'L': "#.... #.... #.... #.... #.... #.... #####",
    'M': "#...# ##.## #.#.# #.#.# #...# #...# #...#",
    'N': "#...# #...# ##..# #.#.# #..## #...# #...#",
    'O': ".###. #...# #...# #...# #...# #...# .###.",
    'P': "####. #...# #...# ####. #.... #.... #....",
    'Q': ".###. #...# #...# #...# #.#.# #..#. .##.#",
    'R': "####. #...# #...# ####. #.#.. #..#. #...#",
    'S': ".#### #.... #.... .###. ....# ....# ####.",
    'T': "##### ..#.. ..#.. ..#.. ..#.. ..#.. ..#..",
    'U': "#...# #...# #...# #...# #...# #...# .###.",
    'V': "#...# #...# #...# #...# #...# .#.#. ..#..",
    'W': "#...# #...# #...# #.#.# #.#.# #.#.# .#.#.",
    'X': "#...# #...# .#.#. ..#.. .#.#. #...# #...#",
    'Y': "#...# #...# .#.#. ..#.. ..#.. ..#.. ..#..",
    'Z': "##### ....# ...#. ..#.. .#... #.... #####",
    'a': "..... ..... .###. ....# .#### #...# .####",
    'b': "#.... #.... #.##. ##..# #...# #...# ####.",
    'c': "..... ..... .###. #.... #.... #...# .###.",
    'd': "....# ....# .##.# #..## #...# #...# .####",
    'e': "..... ..... .###. #...# ##### #.... .###.",
    'f': "..##. .#..# .#... ###.. .#... .#... .#...",
    'g': "..... .#### #...# #...# .#### ....# .###.",
    'h': "#.... #.... #.##. ##..# #...# #...# #...#",
    'i': "..#.. ..... .##.. ..#.. ..#.. ..#.. .###.",
    'j': "...#. ..... ..##. ...#. ...#. #..#. .##..",
    'k': "#.... #.... #..#. #.#.. ##... #.#.. #..#.",
    'l': ".##.. ..#.. ..#.. ..#.. ..#.. ..#.. .###.",
    'm': "..... ..... ##.#. #.#.# #.#.# #...# #...#",
    'n': "..... ..... #.##. ##..# #...# #...# #...#",
    'o': "..... ..... .###. #...# #...# #...# .###.",
    'p': "..... ..... ####. #...# ####. #.... #....",
    'q': "..... ..... .##.# #..## .#### ....# ....#",
    'r': "..... ..... #.##. ##..# #.... #.... #....",
    's': "..... ..... .###. #.... .###. ....# ####.",
    't': ".#... .#... ###.. .#... .#... .#..# ..##.",
    'u': "..... ..... #...# #...# #...# #..## .##.#",
    'v': "..... ..... #...# #...# #...# .#.#. ..#..",
    'w': "..... ..... #...# #...# #.#.# #.#.# .#.#.",
    'x': "..... ..... #...# .#.#. ..#.. .#.#. #...#",
    'y': "..... ..... #...# #...# .#### ....# .###.",
    'z': "..... ..... ##### ...#. ..#.. .#... #####",
}


def glyph_index(ch):
    """The glyph index RacingCanvas.encodeText gives the character."""
    if '0' <= ch <= '9':
        return ord(ch) - ord('0')
    if 'A' <= ch <= 'Z':
        return 32 + ord(ch) - ord('A')
    if 'a' <= ch <= 'z':
        return 82 + ord(ch) - ord('a')
    return 10 + " !#$%&'()*+,-./:;<=>?@".index(ch)


GLYPH_ROWS = {}
for _c, _p in GLYPHS.items():
    _rows = _p.split(' ') if _c != ' ' else ["....."] * 7
    assert len(_rows) == 7 and all(len(r) == 5 for r in _rows), _c
    GLYPH_ROWS[glyph_index(_c)] = _rows

FONT_COLUMNS = 16
FONT_CELLS = 128   # frames of a framed font (header size 9 + 6 x 128 = 777)


def font_image(scale, color):
    """Glyph sheet: 16 columns x 8 rows of cells (6 x 9 pixels at scale 1), glyph i in cell i.
    Returns (png bytes, cell width, cell height, frame rects {x, y, w} per cell)."""
    cw, ch = 6 * scale, 9 * scale
    w, h = cw * FONT_COLUMNS, ch * (FONT_CELLS // FONT_COLUMNS)
    clear = (0, 0, 0, 0)
    ink = color + (255,)
    pix = [[clear] * w for _ in range(h)]
    rects = []
    for i in range(FONT_CELLS):
        x0, y0 = (i % FONT_COLUMNS) * cw, (i // FONT_COLUMNS) * ch
        rows = GLYPH_ROWS.get(i)
        if rows is None or i == 10:
            # space and unmapped cells: an empty glyph 3 pixels wide
            rects.append((x0, y0, 3 * scale))
            continue
        for gy, row in enumerate(rows):
            for gx, bit in enumerate(row):
                if bit == '#':
                    for sy in range(scale):
                        for sx in range(scale):
                            pix[y0 + (gy + 1) * scale + sy][x0 + gx * scale + sx] = ink
        if i < 10:
            left, right = 0, 4        # digits keep the full width so numbers line up
        else:
            used = [gx for gx in range(5) if any(r[gx] == '#' for r in rows)]
            left, right = min(used), max(used)
        rects.append((x0 + left * scale, y0, (right - left + 1) * scale))
    return png(w, h, pix), cw, ch, rects


def grid_font_header(image_index, cell_w, cell_h, glyph_count):
    # ImageFont.loadWithData: short image index, short type 0, short cellHeight, byte glyphCount,
    # short frameCount, short cellWidth, short columns
    return struct.pack('>hhhbhhh', image_index, 0, cell_h, glyph_count, 0, cell_w, FONT_COLUMNS)


def framed_font_header(image_index, cell_h, rects):
    # short image index, short type 1, short cellHeight, byte glyphCount, short frameCount, then
    # frameCount x {short x, short y, short width}
    out = struct.pack('>hhhbh', image_index, 1, cell_h, 108, len(rects))
    for r in rects:
        out += struct.pack('>hhh', *r)
    return out


def make_fonts():
    # ImageIds.imageIds: header index 0 -> 46 fixedblackfont.png, 1 -> 49 fixedwhitefont.png,
    # 2 -> 45 smallwhitefont.png, 3 -> 47 font_title.png
    white, black = (255, 255, 255), (0, 0, 0)
    img, cw, ch, _ = font_image(1, black)
    write('fixedblackfont.png', img)
    write('fixedblackfont.mxf', grid_font_header(0, cw, ch, 108))
    img, cw, ch, _ = font_image(1, white)
    write('fixedwhitefont.png', img)
    write('fixedwhitefont.mxf', grid_font_header(1, cw, ch, 108))
    img, cw, ch, rects = font_image(1, white)
    write('smallwhitefont.png', img)
    write('smallwhitefont.mxf', framed_font_header(2, ch, rects))
    img, cw, ch, rects = font_image(2, white)
    write('font_title.png', img)
    write('font_title.mxf', framed_font_header(3, ch, rects))


# ---------------------------------------------------------------------------------------------
# /lang.data (RacingCanvas.loadStrings): LE16 count, then per string LE16 length + UTF-8.
# Texts are drawn with the system font (drawString), so any character is fine; "||" breaks a
# wrapped text (wrapLines).
# ---------------------------------------------------------------------------------------------

CAR_NAMES = ["Compact", "Hatchback", "Coupe", "Sport Coupe", "Roadster", "Muscle Car",
             "Tuner GT", "Supercar"]                     # car i, name id DataTables.carTextIds[i]
TRACK_NAMES = ["Canyon Run", "Country Road", "Pro Circuit", "City Loop", "Harbour Drive",
               "Canyon Ridge", "Hill Country", "Pro Speedway", "City Night"]  # track i, TRACK_NAME_IDS[i]
EVENT_NAMES = {167: "Week 1", 168: "Week 2", 169: "Week 3"}

STRINGS = {
    0: "Place",
    # language list (GameScene languageItems, applyLanguage indices en 0, fr 1, it 2, de 3, es 4)
    3: "English", 4: "French", 5: "Italian", 6: "German", 7: "Spanish",
    # soft keys (RacingCanvas.getSoftKeyLabel 1..12)
    8: "Pause", 9: "OK", 10: "Back", 14: "Menu", 15: "Resume", 16: "Select", 17: "Exit",
    18: "Retry", 19: "Yes", 20: "No", 21: "Next", 22: "Skip",
    # race pause menu (RaceScreen.pauseItems)
    11: "Continue", 12: "Restart", 13: "Quit Race",
    # main menu
    28: "Quick Race", 29: "Continue Career", 30: "New Career", 31: "Options", 33: "About",
    34: "Help",
    36: ("Win races to earn cash and build up your garage.||"
         "Drive: Up, 2, 5 or Fire accelerates, Down or 8 brakes, Left/Right or 4/6 steer, "
         "0 fires a nitro charge, the left soft key pauses.||"
         "Quick Race: pick any car and any open track.||"
         "Career: buy your first car with the starting cash. Each week holds three tracks; "
         "finish in the top three on all of them to open the next week. Better places pay "
         "bigger bonuses.||"
         "Spend your winnings on upgrades in the Tuner Shop, and buy or sell cars in the "
         "Garage."),
    42: "Loading...",
    # options
    66: "Sound", 67: "Vibration", 68: "Rank Markers", 69: "On", 70: "Off",
    # results and statistics
    77: "Race Over", 79: "Race Results", 80: "Best Time", 81: "Best Lap", 82: "Top Prize",
    88: "Page", 90: "Career Cash", 92: "Race Prize", 94: "Total Prize", 95: "Race again?",
    # career hub
    102: "Career", 103: "Cash:", 104: "Top 3 Finishes", 108: "Current Car", 109: "Tuner Shop",
    110: "Garage", 111: "Events", 112: "Choose Track", 113: "Well Done!",
    114: "You have completed the week:", 115: "Now open:", 116: "Career Complete!",
    117: "You have won every week. Here are your career stats.", 118: "Career Stats",
    119: "Main Menu",
    122: "Starting a new career deletes the saved one. Start anyway?",
    123: "Choose Car", 124: "Choose Track", 126: "Buy Car", 127: "Sell Car", 128: "My Cars",
    129: "View Cars", 130: "Buy a Car", 132: "Buy this upgrade?",
    # tuner shop: type title (tuneTitleIds), type name (tuneNameIds), level names (tuneLevelNameIds)
    134: "Nitro Upgrades", 135: "Nitro Level 1", 136: "Nitro Level 2", 137: "Nitro Level 3",
    138: "Nitro Level 4",
    139: "Engine Upgrades", 140: "Engine Level 1", 141: "Engine Level 2", 142: "Engine Level 3",
    143: "Engine Level 4",
    144: "Gearbox Upgrades", 145: "Gearbox Level 1", 146: "Gearbox Level 2",
    147: "Gearbox Level 3", 148: "Gearbox Level 4",
    149: "Suspension Upgrades", 150: "Suspension Level 1", 151: "Suspension Level 2",
    152: "Suspension Level 3", 153: "Suspension Level 4",
    154: "Every upgrade of this type is installed.",
    155: "Nitro", 156: "Engine", 157: "Gearbox", 158: "Suspension",
    # car stat bars
    159: "Top Speed", 160: "Acceleration", 161: "Handling", 162: "No Result", 163: "Nitro",
    202: "Please wait...", 205: "Win Bonus", 206: "Quit the game?", 213: "Reset Data",
    214: "Reset all saved progress?", 215: "Street Racing", 216: " (build 185)",
    217: "Credits",
    220: "Buy this car?", 221: "Sell this car?",
    222: "Races Run", 223: "Wins", 224: "Top 3 Finishes", 225: "Cash Earned",
    226: "Cars Owned", 227: "Most Used Car",
    228: "Career Progress", 229: "Win every track of a week to open the next week.",
    231: "Week 1 complete", 232: "Week 2 complete", 233: "All weeks complete",
    248: "More Games",
    # race HUD (RaceScreen.drawHud)
    249: "LAP", 250: "POS", 251: "GEAR", 252: "NOS", 253: "FINISH", 254: "GO!",
}

CAR_NAME_IDS = [55, 49, 44, 48, 47, 45, 50, 43]                  # DataTables.carTextIds
TRACK_NAME_IDS = [188, 189, 190, 192, 193, 194, 196, 197, 198]   # in KeyCodes.nameTextIds
for _i, _n in enumerate(CAR_NAMES):
    STRINGS[CAR_NAME_IDS[_i]] = _n
for _i, _n in enumerate(TRACK_NAMES):
    STRINGS[TRACK_NAME_IDS[_i]] = _n
STRINGS.update(EVENT_NAMES)


def make_strings():
    count = max(STRINGS) + 1
    out = struct.pack('<H', count)
    for i in range(count):
        b = STRINGS.get(i, '').encode('utf-8')
        out += struct.pack('<H', len(b)) + b
    write('lang.data', out)


# ---------------------------------------------------------------------------------------------
# cars.bin (RacingCanvas.loadCarData). All values big-endian (DataInputStream).
#   byte count; per car: byte name (DataTables.carTextIds index), int price / 2, byte flags,
#   byte model (DataTables.carModelIndices index, getCarModelId: cars.m3g child for the preview),
#   byte model2 (carModelIndices index, getCarAltModelId), 4 x int (getCarTunes), int power, int torque,
#   int weight, int downforce, int braking, int grip, int top speed, int acceleration,
#   int handling (<= 1.0), int steering, int stability, int cornering, byte gear count,
#   per gear: int acceleration in the gear (getRaceGearAccelerations), int downshift speed
#   (ignored: the reader puts 0.833 x the previous gear's top there, getRaceDownshiftSpeeds),
#   int gear top speed (getRaceGearTopSpeeds).
# Speeds are in units per second and accelerations in units per second per second, 16.16.
# ---------------------------------------------------------------------------------------------

CAR_PRICES = [8000, 12000, 18000, 26000, 36000, 48000, 62000, 80000]   # after the doubling
GEAR_TOP = [0.25, 0.42, 0.58, 0.72, 0.86, 1.00]    # gear top speed / car top speed
GEAR_ACC = [1.70, 1.35, 1.05, 0.85, 0.65, 0.50]    # gear acceleration / car base acceleration


def car_values(i):
    t = i / 7.0
    top = 50 + 4 * i                    # 50 .. 78
    acc = 3.2 + (7.8 - 3.2) * t         # 0 -> top speed in about 17 s (car 0) .. 11 s (car 7)
    return {
        'top': top, 'acc': acc,
        'handling': 0.55 + 0.30 * t, 'steering': 0.60 + 0.30 * t,
        'stability': 0.50 + 0.30 * t, 'cornering': 0.50 + 0.30 * t,
        'power': 0.50 + 0.50 * t, 'torque': 0.50 + 0.50 * t, 'weight': 1.0,
        'downforce': 0.40 + 0.40 * t, 'braking': 2.5 * acc, 'grip': 0.55 + 0.30 * t,
    }


def make_cars():
    out = struct.pack('>b', len(CAR_PRICES))
    for i in range(len(CAR_PRICES)):
        v = car_values(i)
        out += struct.pack('>bibbb', i, CAR_PRICES[i] // 2, 0, 2 * i, 2 * i + 1)
        out += struct.pack('>iiii', fx(1), fx(1), fx(1), fx(1))
        out += struct.pack('>12i', fx(v['power']), fx(v['torque']), fx(v['weight']),
                           fx(v['downforce']), fx(v['braking']), fx(v['grip']), fx(v['top']),
                           fx(v['acc']), fx(v['handling']), fx(v['steering']),
                           fx(v['stability']), fx(v['cornering']))
        out += struct.pack('>b', len(GEAR_TOP))
        prev = 0
        for j in range(len(GEAR_TOP)):
            span = fx(v['top'] * GEAR_TOP[j])
            out += struct.pack('>iii', fx(v['acc'] * GEAR_ACC[j]), prev * 54613 >> 16, span)
            prev = span
    write('cars.bin', out)


# ---------------------------------------------------------------------------------------------
# tunershop.bin (RacingCanvas.loadShopData).
#   byte count; per tune type: byte title (ButtonCodes.tuneTextIds index), byte name (tuneTextIds
#   index), byte icon layer (tuneIconLayerIds index), byte level count; per level: byte name
#   (tuneTextIds index), int cost / 2, int factor (16.16, getTuneFactor).
# Type 0 scales the gear top speeds (engine), 1 the gear accelerations (gearbox), 2 the
# handling (suspension), 3 the nitro factor.
# ---------------------------------------------------------------------------------------------

TUNES = [
    # tuneTextIds group start, icon, costs after doubling, factors
    (0, 0, [2000, 4000, 7000, 10000], [1.05, 1.10, 1.15, 1.20]),    # Engine 139/156/140..143
    (6, 1, [1500, 3000, 5000, 8000], [1.08, 1.16, 1.24, 1.32]),     # Gearbox 144/157/145..148
    (12, 2, [1000, 2500, 4000, 6000], [1.05, 1.10, 1.15, 1.20]),    # Suspension 149/158/150..153
    (18, 3, [2500, 5000, 8000, 12000], [1.25, 1.50, 1.75, 2.00]),   # Nitro 134/155/135..138
]


def make_shop():
    out = struct.pack('>b', len(TUNES))
    for base, icon, costs, factors in TUNES:
        out += struct.pack('>bbbb', base, base + 1, icon, len(costs))
        for j in range(len(costs)):
            out += struct.pack('>bii', base + 2 + j, costs[j] // 2, fx(factors[j]))
    write('tunershop.bin', out)


# ---------------------------------------------------------------------------------------------
# tracks.bin (RacingCanvas.loadTrackData).
#   byte count; per track: byte name (KeyCodes.nameTextIds index), short mode
#   (CodeTables.lapCounts index: lap count 1, 4 or 12), int price (the track's race prize),
#   short part (CodeTables.partIds index: packed part id, high byte = Codes.PART_GROUP_IDS
#   index, low byte = child of that world), byte flags (0 = open).
# ---------------------------------------------------------------------------------------------

PART_IDS = [1028, 276, 262, 274, 261, 1026, 269, 1025, 267, 257, 1024, 266, 256, 1029, 273, 260,
            278, 1027, 271, 277, 263, 268, 258, 275, 270, 259, 21, 9, 22, 23, 17, 5, 15, 3, 11, 10,
            14, 1, 20, 19, 772, 525, 514, 774, 769, 521, 517, 770, 524, 527, 768, 519, 775, 513,
            518, 528, 773, 512, 520, 523, 13, 0, 26, 8, 25, 7, 16, 2, 18, 4, 24, 6, 12, 771, 526,
            530, 529, 522, 1030, 265, 264, 272, 515, 516]
# packed part id per track: canyon 0, country 0, professional 0, type01 0, type02 0, canyon 1,
# country 1, professional 1, type01 1
TRACK_PARTS = [0x0000, 0x0100, 0x0200, 0x0300, 0x0400, 0x0001, 0x0101, 0x0201, 0x0301]
TRACK_PRIZES = [5000, 6000, 7000, 10000, 12000, 14000, 20000, 24000, 30000]   # per track
TRACK_LAP_INDICES = [0, 0, 0, 1, 1, 1, 2, 2, 2]     # lapCounts index: 1 lap in week 1, 4 in week 2, 12 in week 3


def make_tracks():
    out = struct.pack('>b', len(TRACK_PARTS))
    for i, part in enumerate(TRACK_PARTS):
        out += struct.pack('>bhihb', NAME_TEXT_IDS.index(TRACK_NAME_IDS[i]), TRACK_LAP_INDICES[i], TRACK_PRIZES[i],
                           PART_IDS.index(part), 0)
    write('tracks.bin', out)


# ---------------------------------------------------------------------------------------------
# events.bin (RacingCanvas.loadEventHubData).
#   byte count; per event: byte name (KeyCodes.nameTextIds index), byte sprite layer and byte
#   title layer (KeyCodes.eventLayerIds indices), byte track count; per track: byte record slot
#   (the track index), byte name (nameTextIds index), byte track (KeyCodes.trackIndices index),
#   short bonus base (setFinishTimes pays 0.6 / 0.3 / 0.1 of it for places 1 / 2 / 3).
# ---------------------------------------------------------------------------------------------

NAME_TEXT_IDS = [168, 192, 193, 194, 167, 188, 189, 190, 169, 196, 197, 198]
TRACK_INDICES = [3, 5, 6, 0, 1, 2, 4, 7, 8]
EVENTS = [(167, [0, 1, 2]), (168, [3, 4, 5]), (169, [6, 7, 8])]


def make_events():
    out = struct.pack('>b', len(EVENTS))
    for e, (name, tracks) in enumerate(EVENTS):
        out += struct.pack('>bbbb', NAME_TEXT_IDS.index(name), 2 * e, 2 * e + 1, len(tracks))
        for t in tracks:
            out += struct.pack('>bbbh', t, NAME_TEXT_IDS.index(TRACK_NAME_IDS[t]),
                               TRACK_INDICES.index(t), TRACK_PRIZES[t])
    write('events.bin', out)


# ---------------------------------------------------------------------------------------------
# color.dat (LevelRenderer.loadPalette): exactly ResourcePaths.resourceSizes[16] = 105 bytes,
# 35 RGB triples. UI text is white, so the areas behind text are dark.
# ---------------------------------------------------------------------------------------------

PALETTE = [
    (12, 14, 26),     # 0 screen background, borders, soft key strips
    (255, 255, 255),  # 1
    (34, 40, 64),     # 2 rank panel rows
    (150, 36, 36),    # 3 highlighted line in dialogs
    (200, 200, 200), (128, 128, 128), (64, 64, 64), (220, 40, 40), (40, 160, 60),
    (40, 80, 200), (240, 200, 40), (240, 120, 20), (140, 60, 180),
    (96, 116, 164),   # 13 list box frame
    (40, 54, 92),     # 14 list box and panel body
    (255, 186, 32),   # 15 selected row frame
    (20, 100, 140), (100, 180, 220), (180, 220, 240), (60, 20, 20), (20, 60, 20),
    (20, 20, 60), (90, 90, 30), (30, 90, 90), (90, 30, 90), (160, 160, 100),
    (255, 150, 0),    # 26 progress bar, done part
    (100, 160, 100), (160, 100, 100), (100, 100, 160), (230, 230, 230), (50, 50, 50),
    (0, 0, 0), (180, 140, 60), (70, 110, 70),
]


def make_palette():
    assert len(PALETTE) == 35
    write('color.dat', bytes(c for rgb in PALETTE for c in rgb))


# ---------------------------------------------------------------------------------------------
# PNGs (blank placeholders): ResourcePaths indices 0 and 22..40
# ---------------------------------------------------------------------------------------------

IMAGES = {
    0: ('icon.png', 16, 16), 22: ('hud_speedo_numbers.png', 80, 16),
    23: ('hud_frame.png', 240, 40), 24: ('ui_arrows.png', 16, 16),
    25: ('menu_title_banner_magenta.png', 240, 32), 26: ('menu_tuner_upgrade_icons.png', 128, 32),
    27: ('hubselect.png', 64, 64), 28: ('menus.png', 128, 128), 29: ('hud_elements.png', 64, 64),
    30: ('ui_lvl.png', 32, 32), 31: ('hud_combo_counter.png', 64, 16), 32: ('padlock.png', 16, 16),
    33: ('hud_startinglights.png', 64, 32), 34: ('hud_tacho.png', 64, 64),
    35: ('ui_lvl_bars.png', 64, 16), 36: ('indicator.png', 16, 16), 37: ('title.png', 200, 120),
    38: ('menu_trophy_icon.png', 32, 32), 39: ('ui_upgrades.png', 64, 32),
    40: ('menu_track_select_arrow.png', 16, 16),
}


def make_images():
    for index, (name, w, h) in IMAGES.items():
        write(name, blank_png(w, h, (255, 160, 0, 255) if index == 0 else (0, 0, 0, 0)))


# ---------------------------------------------------------------------------------------------
# image.dat (LevelRenderer.loadRegions): 90 records of ubyte image slot + short x, y, w, h.
# No frame draws a sprite, so every region is a 16 x 16 corner of a slot's image.
# ---------------------------------------------------------------------------------------------

def make_regions():
    write('image.dat', b''.join(struct.pack('>Bhhhh', i % 19, 0, 0, 16, 16) for i in range(90)))


# ---------------------------------------------------------------------------------------------
# animdata.dat (LevelRenderer.loadLayout): 246 shorts spans (start frame, frame count per layer,
# 123 layers), 580 shorts cells (4 per frame: op count, duration ms, first opcode, first arg),
# 704 opcode bytes, 1512 shorts args. Frames draw nothing: op 0x02 is an invisible box
# {x, y, w, h} (measured by getSpanWidth/Height) and op 0x07 a marker {x, y} (getMarkerX/Y); the
# backdrops, the stat bars, the completion mark and the cursors are plain boxes (op 0x0A colour,
# op 0x04 filled box, op 0x03 outline).
# Coordinates are relative to the point the layer is drawn at.
# ---------------------------------------------------------------------------------------------

def box(x, y, w, h):
    return (0x02, (x, y, w, h))


def mark(x, y):
    return (0x07, (x, y))


LAYERS = {
    65: [box(-20, -9, 40, 18)],                      # drawTopBar measures 65 and 76
    76: [box(-20, -9, 40, 18)],
    102: [box(-90, -8, 180, 16)],                    # options panel width
    103: [(0x0A, (0,)), (0x04, (0, 0, 240, 320))],   # menu backdrop: fills the screen in colour 0
    116: [(0x0A, (0,)), (0x04, (0, 0, 240, 320))],   # frame backdrop of the career screens
    54: [(0x0A, (8,)), (0x04, (-10, -7, 6, 6))],     # completed track mark, left of its name
    81: [(0x0A, (6,)), (0x04, (-93, -3, 93, 6))],    # stat bar: its track, left of the anchor
    97: [(0x0A, (26,)), (0x04, (-93, -3, 93, 6))],   # stat bar: its fill, shifted by the value
    58: [box(-90, 0, 180, 24), mark(0, 5), mark(0, 14), mark(0, 20)],   # stats header
    112: [box(-90, 0, 180, 20), mark(-84, 5), mark(84, 5)],            # stats row: label, value
    90: [box(-90, 0, 180, 20)],                      # stats row, new record
    63: [box(-75, 0, 150, 40), mark(0, 0), mark(0, 22)],   # week complete: title, caption
    77: [box(-75, -70, 150, 70), mark(0, -60), mark(0, -30)],   # week complete: next week
    95: [box(-100, 0, 200, 80), mark(0, 30), mark(0, 60)],     # career complete: two titles
    73: [box(-100, -50, 200, 50), mark(0, -40), mark(0, -20)],  # career complete: caption
    78: [box(-110, -40, 220, 260), mark(0, -30), mark(-100, 0), mark(-100, 55), mark(100, 91)],
    83: [(0x0A, (15,)), (0x04, (-4, -4, 8, 8))],     # options cursor, right of the row (left title arrow)
    49: [(0x0A, (15,)), (0x03, (-8, -16, 60, 25))],  # events cursor: outline of the row's box
    85: [(0x0A, (15,)), (0x03, (-17, -17, 34, 34))], # tuner shop cursor: frame over the type's icon
}
LAYER_COUNT = 123


def make_layout():
    spans, cells, ops, args = [], [], bytearray(), []
    for layer in range(LAYER_COUNT):
        commands = LAYERS.get(layer, [box(-8, -8, 16, 16)])
        spans += [len(cells) // 4, 1]
        cells += [len(commands), 100, len(ops), len(args)]
        for op, a in commands:
            ops.append(op)
            if op == 0x0A:      # colour: its palette index is the next opcode byte, no args
                ops.append(a[0])
                continue
            args += a
    sizes = (246, 580, 704, 1512)
    assert len(spans) <= sizes[0] and len(cells) <= sizes[1]
    assert len(ops) <= sizes[2] and len(args) <= sizes[3]
    spans += [0] * (sizes[0] - len(spans))
    cells += [0] * (sizes[1] - len(cells))
    ops += bytes(sizes[2] - len(ops))
    args += [0] * (sizes[3] - len(args))
    write('animdata.dat', struct.pack('>246h', *spans) + struct.pack('>580h', *cells)
          + bytes(ops) + struct.pack('>1512h', *args))


# ---------------------------------------------------------------------------------------------
# modelanims.bin (AnimationData.load): short part count; per part short segment count, per
# segment short min, short max, short step count, short table size (0: no tables); then short
# animation count and per animation short part, short unused.
# One part with four segments of 10 frames; eight animations, all on part 0.
# ---------------------------------------------------------------------------------------------

def make_anims():
    segments = [(1, 10), (11, 20), (21, 30), (31, 40)]
    out = struct.pack('>hh', 1, len(segments))
    for lo, hi in segments:
        out += struct.pack('>hhhh', lo, hi, 0, 0)
    out += struct.pack('>h', 8) + struct.pack('>hh', 0, 0) * 8
    write('modelanims.bin', out)


# ---------------------------------------------------------------------------------------------
# .amr sounds (ResourcePaths 50..61): AMR-NB file header and ten NO_DATA frames (silence).
# ---------------------------------------------------------------------------------------------

SOUNDS = ['car_rising', 'lights_high', 'toggle', 'lights_low', 'navi', 'menu_select',
          'car_drift', 'back', 'car_falling', 'select', 'car_bump', 'car_crash']


def make_sounds():
    for name in SOUNDS:
        write(name + '.amr', b'#!AMR\n' + b'\x7c' * 10)


def main():
    os.makedirs(OUT, exist_ok=True)
    make_fonts()
    make_strings()
    make_cars()
    make_shop()
    make_tracks()
    make_events()
    make_palette()
    make_images()
    make_regions()
    make_layout()
    make_anims()
    make_sounds()


if __name__ == '__main__':
    main()
