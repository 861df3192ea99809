precision highp float;

// Truchet tiles (TruchetGL): the pattern space (the view position moved by the model transform,
// 100 tiles per unit) is tiled with Truchet tiles in color2 on color1. u_Type holds the tile types
// that the mode selects (u_Types of them; none selected draws type 1), and each tile takes one of
// them at random:
// 1 quarter circles around two opposite corners, 2 lines parallel to a diagonal, 3 a tile cut on
// its diagonal into bands, 4 straight lines parallel to a side.
// Each type draws u_Count + 1 lines (u_Count is the count less one). A tile is mirrored (or, for
// type 4, turned a quarter) with the chance u_Distribution percent; u_Regularity (0..100) is the
// share of tiles that follow a checkerboard instead of chance.

#include math
#include commonvar
#include commonfun
#include random

uniform int u_Count;
uniform vec4 u_Color1;
uniform vec4 u_Color2;
uniform float u_Regularity;
uniform float u_Distribution;
uniform int u_Type[4];
uniform int u_Types;

#define CELLS 100.0

vec4 getColor(vec2 pos, vec2 outPos) {
    vec2 p = (u_ModelTransform * vec3(pos, 1.0)).xy * CELLS;
    float px = 2.0 / u_outDim.y * length(u_ViewTransform[0].xy) * length(u_ModelTransform[0].xy) * CELLS;
    vec2 cell = floor(p);
    vec2 q = p - cell - 0.5;
    vec2 r = rand2(cell);
    vec2 r2 = rand2(cell + 57.0);

    int type = 1;
    int pick = int(floor(r2.y * float(u_Types)));
    for (int i = 0; i < 4; ++i) {
        if (i < u_Types && i == pick) type = u_Type[i];
    }

    bool flip = r.x < u_Distribution * 0.01;
    if (r.y < u_Regularity * 0.01) flip = fmod(cell.x + cell.y, 2.0) == 1.0;

    float n = float(u_Count + 1);
    float d = 10.0;
    float fill = -1.0;
    if (type == 4) {
        if (flip) q = q.yx;
        for (int j = 0; j < 10; ++j) {
            if (j > u_Count) break;
            d = min(d, abs(q.y - ((float(j) + 0.5) / n - 0.5)));
        }
    }
    else {
        if (flip) q.x = -q.x;
        if (type == 2) {
            for (int j = 0; j < 10; ++j) {
                if (j > u_Count) break;
                float offset = (2.0 * float(j) + 1.0) / n - 1.0;
                d = min(d, abs(q.x - q.y - offset) / sqrt(2.0));
            }
        }
        else if (type == 3) {
            fill = fmod(floor((q.x + q.y + 1.0) * n), 2.0);
        }
        else {
            float r1 = length(q - vec2(-0.5, -0.5));
            float r2 = length(q - vec2(0.5, 0.5));
            float rr = min(r1, r2);
            for (int j = 0; j < 10; ++j) {
                if (j > u_Count) break;
                d = min(d, abs(rr - 0.5 * (float(j) + 1.0) / n));
            }
        }
    }

    float k;
    if (fill >= 0.0) {
        k = fill;
    }
    else {
        float w = 0.125 / n;
        k = 1.0 - smoothstep(w - px * 0.5, w + px * 0.5, d);
    }
    return mix(u_Color1, u_Color2, k);
}

#include mainWithOutPos getColor
