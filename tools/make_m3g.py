#!/usr/bin/env python3
"""Writes the placeholder .m3g models under src/main/resources.

Each file is a minimal M3G file (JSR-184 file format: file identifier, uncompressed sections with
Adler-32 checksums, little-endian objects) that holds only the node structure the code indexes:
a World whose children are empty Groups, a single Group, or a single small Image2D.
Run: python3 tools/make_m3g.py
"""
import os
import struct
import zlib

IDENTIFIER = b'\xabJSR184\xbb\r\n\x1a\n'
HEADER, GROUP, IMAGE2D, WORLD = 0, 9, 10, 22


def u32(v):
    return struct.pack('<I', v)


def obj(kind, data):
    return bytes([kind]) + u32(len(data)) + data


def section(objects):
    body = b''.join(objects)
    head = b'\x00' + u32(13 + len(body)) + u32(len(body))
    return head + body + u32(zlib.adler32(head + body))


def object3d(user_id):
    # userID, no animation tracks, no user parameters
    return u32(user_id) + u32(0) + u32(0)


def node(user_id):
    # no component or general transform; rendering and picking on, alpha 255, scope all, no alignment
    return object3d(user_id) + b'\x00\x00' + b'\x01\x01\xff' + u32(0xFFFFFFFF) + b'\x00'


def group(user_id, children=()):
    return node(user_id) + u32(len(children)) + b''.join(u32(c) for c in children)


def m3g(objects):
    """objects are (type, data) in file order; they get indices 2, 3, ... after the header (1)."""
    scene = section([obj(k, d) for k, d in objects])

    def header(size):
        # version 1.0, no external references, total file size = approximate content size, authoring
        return section([obj(HEADER, b'\x01\x00' + b'\x00' + u32(size) + u32(size) + b'placeholder\x00')])

    size = len(IDENTIFIER) + len(header(0)) + len(scene)
    return IDENTIFIER + header(size) + scene


def world_of_groups(count):
    """A World (no camera, no background) whose children are count empty Groups, user IDs 0.."""
    groups = [(GROUP, group(i)) for i in range(count)]
    children = list(range(2, 2 + count))
    return m3g(groups + [(WORLD, group(0, children) + u32(0) + u32(0))])


def single_group():
    return m3g([(GROUP, group(0))])


def texture():
    """One immutable 4x4 grey RGB Image2D, no palette."""
    width = height = 4
    pixels = b'\x80' * (width * height * 3)
    return m3g([(IMAGE2D, object3d(0) + bytes([99]) + b'\x00' + u32(width) + u32(height)
                 + u32(0) + u32(len(pixels)) + pixels)])


# ResourcePaths index and path -> contents, with the reader that indexes it.
FILES = [
    # getImageSlot -> loadImage2D: the one root is an Image2D
    (1, 'tracktexture_country.m3g', texture()),
    (4, 'tracktexture_canyon.m3g', texture()),
    (12, 'tracktexture_professional.m3g', texture()),
    # getSkyDome -> loadWorldChildren(2): the sky of a track, by its part group (getTrackPart() >> 8)
    (2, 'skydomes.m3g', world_of_groups(11)),
    # getPartNode: Codes.PART_GROUP_IDS[high byte of a CodeTables.partIds id] is the file, the low byte the child;
    # the largest low byte per file gives the count
    (5, 'canyon.m3g', world_of_groups(27)),        # PART_GROUP_IDS[0], children 0..26
    (13, 'country.m3g', world_of_groups(23)),      # PART_GROUP_IDS[1], children 0..22
    (3, 'professional.m3g', world_of_groups(19)),  # PART_GROUP_IDS[2], children 0..18
    (7, 'type01.m3g', world_of_groups(8)),         # PART_GROUP_IDS[3], children 0..7
    (6, 'type02.m3g', world_of_groups(7)),         # PART_GROUP_IDS[4], children 0..6
    # getCarModel -> loadWorldChildren(8): the car model of getCarModelId (DataTables.carModelIndices: 0..10)
    (8, 'cars.m3g', world_of_groups(11)),
    # loadGroup: one Group root
    (9, 'carshadow.m3g', single_group()),
    (11, 'showdome.m3g', single_group()),
    # getEffectModel -> loadWorldChildren(10): at least 16 children (11 and 15 are duplicated)
    (10, 'fx.m3g', world_of_groups(16)),
]

if __name__ == '__main__':
    out = os.path.join(os.path.dirname(os.path.abspath(__file__)), '..', 'src', 'main', 'resources')
    for index, name, content in FILES:
        with open(os.path.join(out, name), 'wb') as f:
            f.write(content)
        print('%2d %-32s %5d bytes' % (index, name, len(content)))
