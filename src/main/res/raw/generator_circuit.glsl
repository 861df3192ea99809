precision highp float;

// Circuit (Circuit): traces of color2 on color1, like a printed circuit. The pattern space (the
// view position, seen through the floor perspective of u_Perspective, moved by the model
// transform; 100 tiles per unit) is tiled; every tile carries u_Count + 1 parallel traces (u_Count
// is the count less one) that either cross it straight or turn a corner, turns making
// u_Distribution percent of the tiles. The traces meet the tile sides at the same places, so they
// run on from tile to tile. Each tile is turned by a random quarter turn, unless u_Regularity
// (0..100) keeps it straight (that share of the tiles). u_Roundedness (0..100) rounds the turns
// from square corners to quarter circles, u_Thickness (0..100) is the trace width as a part of its
// spacing. u_Seed changes the random choices.

#include math
#include commonvar
#include commonfun
#include perspective
#include random

uniform int u_Count;
uniform vec4 u_Color1;
uniform vec4 u_Color2;
uniform float u_Regularity;
uniform float u_Distribution;
uniform float u_Seed;
uniform float u_Thickness;
uniform float u_Roundedness;

#define CELLS 100.0

vec4 getColor(vec2 pos, vec2 outPos) {
    vec2 p = (u_ModelTransform * vec3(pos, 1.0)).xy * CELLS;
    float px = 2.0 / u_outDim.y * length(u_ViewTransform[0].xy) * length(u_ModelTransform[0].xy) * CELLS;
    vec2 cell = floor(p);
    vec2 q = p - cell - 0.5;

    vec2 r = rand2(cell + vec2(u_Seed * 7.13, u_Seed * 3.71));
    vec2 r2 = rand2(cell + vec2(u_Seed * 5.31, 101.0));
    bool turn = r.x < u_Distribution * 0.01;
    float quarter = r2.x < u_Regularity * 0.01 ? 0.0 : floor(r.y * 4.0);
    if (quarter >= 1.0) q = vec2(-q.y, q.x);
    if (quarter >= 2.0) q = vec2(-q.y, q.x);
    if (quarter >= 3.0) q = vec2(-q.y, q.x);

    float n = float(u_Count + 1);
    float spacing = 0.8 / n;
    float d = 10.0;
    for (int j = 0; j < 10; ++j) {
        if (j >= u_Count + 1) break;
        // trace j meets the side at offset o from the tile middle
        float o = (float(j) + 0.5) * spacing - 0.4;
        if (turn) {
            // from the left side to the bottom side, around the corner (-0.5, 0.5)
            vec2 v = abs(q - vec2(-0.5, 0.5));
            float m = mix(max(v.x, v.y), length(v), clamp(u_Roundedness * 0.01, 0.0, 1.0));
            d = min(d, abs(m - (0.5 - o)));
        }
        else {
            d = min(d, abs(q.y - o));
        }
    }

    float w = clamp(u_Thickness * 0.01, 0.0, 1.0) * spacing * 0.5;
    float k = 1.0 - smoothstep(w - px * 0.5, w + px * 0.5, d);
    if (u_Thickness <= 0.0) k = 0.0;
    return mix(u_Color1, u_Color2, k);
}

#include mainWithOutPosAndPerspective getColor
