precision highp float;

// Checkerboard (CheckerboardGL): two-colour tilings of the pattern space (the view position moved
// by the model transform), one cell every 0.01 unit. u_Mode (0..10, rounded) picks the tiling:
// 0 squares, 1 diamonds, 2 squares cut on alternate diagonals, 3 bricks (rows shifted by half a cell),
// 4 rectangles twice as wide as high, 5 equilateral triangles, 6 hexagons in rows of alternate
// colours, 7 rings around the centre crossed with sectors, 8 dots on a checkerboard, 9 chevrons,
// 10 concentric squares.

#include math
#include commonvar
#include commonfun
#include hexagon

uniform vec4 u_Color1;
uniform vec4 u_Color2;
uniform float u_Mode;

#define CELLS 100.0

float parity(vec2 cell) {
    return fmod(cell.x + cell.y, 2.0);
}

float checker(vec2 p, int mode) {
    if (mode == 1) {
        vec2 q = vec2(p.x + p.y, p.x - p.y) * 0.5;
        return parity(floor(q));
    }
    else if (mode == 2) {
        // the diagonal turns from cell to cell, so the triangles make a pinwheel checker
        vec2 f = fract(p);
        if (parity(floor(p)) == 0.0) return f.x > f.y ? 1.0 : 0.0;
        return f.x + f.y > 1.0 ? 1.0 : 0.0;
    }
    else if (mode == 3) {
        float row = floor(p.y);
        return fmod(floor(p.x + 0.5 * fmod(row, 2.0)), 2.0);
    }
    else if (mode == 4) {
        return parity(floor(vec2(p.x * 0.5, p.y)));
    }
    else if (mode == 5) {
        // triangle grid: rows of height sqrt(3)/2, split by lines at +-60 degrees
        float h = SQRT3_2;
        float row = floor(p.y / h);
        float a = floor(p.x + p.y / SQRT3);
        float b = floor(p.x - p.y / SQRT3);
        return fmod(a + b + row + 300.0, 2.0);
    }
    else if (mode == 6) {
        vec4 hc = hexCoords(p);
        float rowIndex = floor(hc.w / SQRT3_2 + 0.5);
        return fmod(rowIndex + 300.0, 2.0);
    }
    else if (mode == 7) {
        float r = length(p);
        float a = getVecAngle(p, r);
        return parity(vec2(floor(r), floor(a / M_2PI * 16.0)));
    }
    else if (mode == 8) {
        vec2 f = fract(p) - 0.5;
        float inDot = length(f) < 0.35 ? 1.0 : 0.0;
        return fmod(parity(floor(p)) + inDot, 2.0);
    }
    else if (mode == 9) {
        float y = p.y + abs(fract(p.x * 0.5) - 0.5) * 2.0;
        return fmod(floor(y), 2.0);
    }
    else if (mode == 10) {
        return fmod(floor(max(abs(p.x), abs(p.y))), 2.0);
    }
    return parity(floor(p));
}

vec4 getColor(vec2 pos, vec2 outPos) {
    vec2 p = (u_ModelTransform * vec3(pos, 1.0)).xy * CELLS;
    int mode = int(floor(clamp(u_Mode, 0.0, 10.0) + 0.5));
    return mix(u_Color1, u_Color2, checker(p, mode));
}

#include mainWithOutPos getColor
