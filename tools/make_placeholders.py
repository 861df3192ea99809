#!/usr/bin/env python3
"""Writes the placeholder pictures (and font copies) that the code names.

Each picture is a small PNG holding one solid shape, written with zlib + struct
only. Nothing is drawn by hand: the shape and colour come from the tables below
(or, for plain icons, from a hash of the name, so each icon keeps its look from
run to run and neighbours are told apart).

    python3 tools/make_placeholders.py        # from the repository root

Writes:
  src/main/res/drawable/<name>.png          every R.drawable.* the code uses
  src/main/assets/background/*.png          intro backgrounds (FragmentIntro)
  src/main/assets/gradients/gradN.png       gradient maps opened through DataProvider
  src/main/assets/poker/*.png               card suit symbols (PokerBorder)
  src/main/assets/fonts/*.ttf               copies of a font the machine has
It does not touch src/main/res/raw (the shaders belong to others).
"""
import os
import shutil
import struct
import sys
import zlib

ROOT = os.path.join(os.path.dirname(os.path.abspath(__file__)), "..")
RES = os.path.join(ROOT, "src", "main", "res")
ASSETS = os.path.join(ROOT, "src", "main", "assets")


# ---------------------------------------------------------------- PNG writing

def write_png(path, width, height, pixel):
    """pixel(x, y) -> (r, g, b, a). Writes an 8-bit RGBA PNG."""
    rows = bytearray()
    for y in range(height):
        rows.append(0)  # filter type: none
        for x in range(width):
            rows.extend(pixel(x, y))

    def chunk(kind, data):
        body = kind + data
        return struct.pack(">I", len(data)) + body + struct.pack(">I", zlib.crc32(body) & 0xFFFFFFFF)

    png = b"\x89PNG\r\n\x1a\n"
    png += chunk(b"IHDR", struct.pack(">IIBBBBB", width, height, 8, 6, 0, 0, 0))
    png += chunk(b"IDAT", zlib.compress(bytes(rows), 9))
    png += chunk(b"IEND", b"")
    os.makedirs(os.path.dirname(path), exist_ok=True)
    with open(path, "wb") as f:
        f.write(png)


def rgb(hexstr, alpha=255):
    hexstr = hexstr.lstrip("#")
    return (int(hexstr[0:2], 16), int(hexstr[2:4], 16), int(hexstr[4:6], 16), alpha)


CLEAR = (0, 0, 0, 0)


# ---------------------------------------------------------------- shapes
# Each test takes the pixel centre (u, v) in [0, 1] x [0, 1] and says whether it
# lies inside the one shape.

def circle(r=0.42):
    return lambda u, v: (u - .5) ** 2 + (v - .5) ** 2 <= r * r


def ring(outer=0.46, inner=0.30):
    return lambda u, v: inner * inner <= (u - .5) ** 2 + (v - .5) ** 2 <= outer * outer


def square(half=0.40):
    return lambda u, v: abs(u - .5) <= half and abs(v - .5) <= half


def rect(half_w, half_h):
    return lambda u, v: abs(u - .5) <= half_w and abs(v - .5) <= half_h


def round_rect(half=0.44, radius=0.14):
    def inside(u, v):
        dx = max(abs(u - .5) - (half - radius), 0.0)
        dy = max(abs(v - .5) - (half - radius), 0.0)
        return abs(u - .5) <= half and abs(v - .5) <= half and dx * dx + dy * dy <= radius * radius
    return inside


def diamond(r=0.44):
    return lambda u, v: abs(u - .5) + abs(v - .5) <= r


def triangle():
    # apex up, base at the bottom
    return lambda u, v: 0.12 <= v <= 0.88 and abs(u - .5) <= (v - 0.12) * 0.5 / 0.76 * 0.84


def cross(arm=0.12):
    return lambda u, v: (abs(u - .5) <= arm and abs(v - .5) <= 0.40) or (abs(v - .5) <= arm and abs(u - .5) <= 0.40)


def bar(half_h=0.10):
    return rect(0.40, half_h)


def aspect(w, h):
    """A filled rectangle whose sides have the ratio w:h, fitted in the square."""
    if w >= h:
        return rect(0.44, 0.44 * h / w)
    return rect(0.44 * w / h, 0.44)


def left_half():
    return lambda u, v: u < 0.5


def quarter():
    return lambda u, v: u < 0.5 and v < 0.5


def shape_png(path, size, shape, color, background=CLEAR):
    w, h = size if isinstance(size, tuple) else (size, size)

    def pixel(x, y):
        return color if shape((x + .5) / w, (y + .5) / h) else background
    write_png(path, w, h, pixel)


# ---------------------------------------------------------------- drawables

PALETTE = ["#E53935", "#FB8C00", "#FDD835", "#43A047", "#00ACC1", "#1E88E5",
           "#8E24AA", "#D81B60", "#8D6E63", "#00897B", "#7CB342", "#5E35B1"]
SHAPES = [circle(), square(), diamond(), triangle(), round_rect()]

# Every R.drawable.* that the code names (151). Those not in SPECIAL get a hashed
# shape and colour, 48x48.
DRAWABLES = """
access_gold_small access_pro alpha_background brush_round_small_hard bump_height close
color_gradient deform drop_shadow drop_shadow_xy fractal fresnel grid
ic_3d ic_action_contrast ic_action_luminosity ic_action_saturation ic_angle ic_aspect_ratio
ic_balance_simple ic_bkgstyle ic_blend ic_blue_intensity ic_blur ic_bm_recall_field
ic_bm_recall_image ic_bottle ic_bottom ic_broken ic_circle ic_color_map ic_color_scheme
ic_colors2 ic_concentric_circles2 ic_cylinder_text ic_dampening ic_depth_map_recall
ic_diaphragm ic_dice5 ic_discrete_increase ic_dithering ic_double_plane ic_flip1 ic_flip2
ic_gamma ic_glitch ic_glow ic_green_intensity ic_hardness ic_height ic_hue ic_hue_var
ic_intensity ic_intensity_light ic_intensity_mid ic_julia ic_kaleidoscope ic_left
ic_length ic_light_source_angle ic_lightdist ic_magic_wand ic_minus ic_mode_dial
ic_normalize ic_normals ic_offset ic_overflow ic_palette ic_pan ic_pan_bg ic_pan_fg
ic_pan_shape ic_pan_target ic_pan_window ic_pencil ic_perspective ic_perturbate_empty
ic_piechart ic_pixel_size ic_plus ic_polar ic_posterize ic_power ic_radius_var
ic_recent_large ic_recent_large_pressed ic_recent_white ic_red_intensity ic_reflect_count
ic_reflection ic_regular_grid ic_right ic_rotate ic_rotate2 ic_roundedness ic_select
ic_select_dual ic_select_invisible ic_select_red ic_shadow ic_specular ic_square_in_circle
ic_streak ic_sub_aspect_ratio ic_target ic_thickness ic_top ic_tree ic_triangle
ic_variability ic_vignette
item_all item_blocks item_color_distance item_fade item_hue_select item_inside_circle
item_outside_circle item_scanlines item_square
movieroll pro_pattern quasihorizontalrects
ratio10_16 ratio16_10 ratio16_9 ratio1_1 ratio1_2 ratio2_1 ratio2_3 ratio3_2 ratio3_4
ratio4_3 ratio4_5 ratio5_4 ratio9_16 ratiofree
rotate_round rounded_rectangle_white
s_circular s_fliph s_flipv s_grid_points s_none s_rot180 s_spiral_points s_straight s_wave
scale_round selection_pattern
""".split()

# name -> (size, shape, colour[, background])
SPECIAL = {
    # state pairs / sets get clearly different colours
    "ic_recent_large": (48, ring(0.46, 0.30), rgb("#B0BEC5")),          # normal: grey ring
    "ic_recent_large_pressed": (48, ring(0.46, 0.30), rgb("#FB8C00")),  # pressed: orange ring
    "ic_recent_white": (48, ring(0.48, 0.34), rgb("#FFFFFF")),          # photo goes in the hole
    "ic_select_invisible": (48, circle(0.34), rgb("#9E9E9E")),          # selection hidden: grey
    "ic_select": (48, circle(0.34), rgb("#F9A825")),                    # contour: gold
    "ic_select_red": (48, circle(0.34), rgb("#E53935")),                # transparent: red
    "ic_select_dual": (48, circle(0.34), rgb("#8E24AA")),               # both: purple
    "rounded_rectangle_white": (56, round_rect(0.48, 0.16), rgb("#FFFFFF")),
    "ic_plus": (48, cross(), rgb("#37474F")),
    "ic_minus": (48, bar(), rgb("#37474F")),
    "ic_red_intensity": (48, circle(), rgb("#E53935")),
    "ic_green_intensity": (48, circle(), rgb("#43A047")),
    "ic_blue_intensity": (48, circle(), rgb("#1E88E5")),
    "ic_circle": (48, circle(), rgb("#00ACC1")),
    "ic_triangle": (48, triangle(), rgb("#FB8C00")),
    "access_pro": ((32, 16), round_rect(0.48, 0.20), rgb("#D84315")),
    "access_gold_small": (16, circle(0.45), rgb("#FFC107")),
    "close": (32, circle(0.46), rgb("#C62828")),
    "scale_round": (32, circle(0.46), rgb("#1E88E5")),
    "rotate_round": (32, circle(0.46), rgb("#43A047")),
    "brush_round_small_hard": (48, circle(0.30), rgb("#212121")),
    # tiles and shadows
    "alpha_background": (16, quarter(), rgb("#BDBDBD"), rgb("#FFFFFF")),
    "selection_pattern": (8, left_half(), rgb("#FF00FF")),
    "pro_pattern": (16, square(0.25), rgb("#FFC107", 96)),
    "drop_shadow": (48, square(0.46), rgb("#000000", 80)),
    "drop_shadow_xy": (48, square(0.46), rgb("#000000", 80)),
    "color_gradient": (48, square(0.46), rgb("#5E35B1")),
    # locus items: the shape says which part of the picture is affected
    "item_all": (48, square(0.44), rgb("#43A047")),
    "item_inside_circle": (48, circle(0.40), rgb("#1E88E5")),
    "item_outside_circle": (48, ring(0.47, 0.28), rgb("#E53935")),
    "item_square": (48, square(0.28), rgb("#FB8C00")),
    "item_blocks": (48, rect(0.44, 0.20), rgb("#8E24AA")),
    "item_fade": (48, diamond(), rgb("#00897B")),
    "item_scanlines": (48, bar(0.08), rgb("#6D4C41")),
    "item_hue_select": (48, triangle(), rgb("#D81B60")),
    "item_color_distance": (48, round_rect(0.40, 0.18), rgb("#FDD835")),
    # flips / transforms
    "s_none": (48, square(0.40), rgb("#9E9E9E")),
    "s_fliph": (48, rect(0.44, 0.22), rgb("#1E88E5")),
    "s_flipv": (48, rect(0.22, 0.44), rgb("#43A047")),
    "s_rot180": (48, triangle(), rgb("#E53935")),
    "ratiofree": (48, circle(0.40), rgb("#9E9E9E")),
}
# aspect-ratio items have no label: the rectangle has the ratio itself
for _n in DRAWABLES:
    if _n.startswith("ratio") and _n != "ratiofree":
        _w, _h = _n[len("ratio"):].split("_")
        SPECIAL[_n] = (48, aspect(int(_w), int(_h)), rgb("#00897B"))


def hashed(name):
    c = zlib.crc32(name.encode("ascii"))
    return (48, SHAPES[c % len(SHAPES)], rgb(PALETTE[(c // 7) % len(PALETTE)]))


def make_drawables():
    out = os.path.join(RES, "drawable")
    for name in DRAWABLES:
        spec = SPECIAL.get(name) or hashed(name)
        size, shape, color = spec[0], spec[1], spec[2]
        background = spec[3] if len(spec) > 3 else CLEAR
        shape_png(os.path.join(out, name + ".png"), size, shape, color, background)
    return len(DRAWABLES)


# ---------------------------------------------------------------- assets

def make_assets():
    count = 0
    # intro backgrounds: one solid shape on a coloured ground each
    backgrounds = [
        ("bg1.png", circle(0.30), rgb("#FB8C00"), rgb("#1A237E")),
        ("bg2.png", triangle(), rgb("#FDD835"), rgb("#1B5E20")),
        ("bg3.png", square(0.25), rgb("#00ACC1"), rgb("#4A148C")),
    ]
    for name, shape, color, ground in backgrounds:
        shape_png(os.path.join(ASSETS, "background", name), (64, 96), shape, color, ground)
        count += 1

    # gradient maps (Parameters "gradient" selector): a left-to-right ramp
    # between two colours, 64x4 pixels
    ramps = [("#000000", "#FFFFFF"), ("#1A237E", "#FFEB3B"), ("#B71C1C", "#FFF176"),
             ("#004D40", "#E0F7FA"), ("#4A148C", "#FF80AB"), ("#0D47A1", "#FF6F00"),
             ("#263238", "#80CBC4"), ("#3E2723", "#FFCC80"), ("#1B5E20", "#F0F4C3"),
             ("#880E4F", "#80D8FF"), ("#212121", "#FF5252")]
    for i, (a, b) in enumerate(ramps):
        ca, cb = rgb(a), rgb(b)

        def pixel(x, y, ca=ca, cb=cb):
            t = x / 63.0
            return tuple(int(round(ca[k] + (cb[k] - ca[k]) * t)) for k in range(3)) + (255,)
        write_png(os.path.join(ASSETS, "gradients", "grad%d.png" % i), 64, 4, pixel)
        count += 1

    # card suits for PokerBorder
    suits = [("clubs.png", circle(0.38), rgb("#212121")),
             ("spades.png", triangle(), rgb("#212121")),
             ("hearts.png", circle(0.38), rgb("#D32F2F")),
             ("diamonds.png", diamond(), rgb("#D32F2F"))]
    for name, shape, color in suits:
        shape_png(os.path.join(ASSETS, "poker", name), 48, shape, color)
        count += 1
    return count


FONT_SOURCE = "/usr/share/fonts/truetype/dejavu/DejaVuSansMono.ttf"  # fonts-dejavu-core
FONT_NAMES = ["VCR_OSD_MONO.ttf", "Alien_lines.ttf", "Echolot.ttf", "TheCalling.ttf",
              "Oswald-Regular.ttf"]


def copy_fonts():
    if not os.path.exists(FONT_SOURCE):
        print("note: %s missing (apt-get install -y fonts-dejavu-core); fonts not copied" % FONT_SOURCE,
              file=sys.stderr)
        return 0
    out = os.path.join(ASSETS, "fonts")
    os.makedirs(out, exist_ok=True)
    for name in FONT_NAMES:
        shutil.copyfile(FONT_SOURCE, os.path.join(out, name))
    return len(FONT_NAMES)


if __name__ == "__main__":
    d = make_drawables()
    a = make_assets()
    f = copy_fonts()
    print("drawables: %d, asset pictures: %d, fonts: %d" % (d, a, f))
