precision highp float;

// Rosaces (RosaceGL): a rosace in every cell of the pattern space (the view position, seen through
// the floor perspective of u_Perspective, moved by the model transform; 25 cells per unit). A
// rosace has u_Count + 1 petals (u_Count is the count less one) drawn as three nested rose
// outlines; the part u_Distribution percent of each outline band is color2, the rest and the
// outside color1. With u_Regularity (0..100) below 100 each rosace is turned and sized at random,
// the more the lower it is; u_Seed changes those random values smoothly.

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

#define CELLS 25.0

vec4 getColor(vec2 pos, vec2 outPos) {
    vec2 p = (u_ModelTransform * vec3(pos, 1.0)).xy * CELLS;
    float px = 2.0 / u_outDim.y * length(u_ViewTransform[0].xy) * length(u_ModelTransform[0].xy) * CELLS;
    vec2 cell = floor(p);
    vec2 v = p - cell - 0.5;

    float irregularity = 1.0 - clamp(u_Regularity, 0.0, 100.0) * 0.01;
    vec2 r = rand2relSeeded(cell, u_Seed);
    float petals = float(u_Count + 1);
    float turn = r.x * irregularity * M_2PI / petals;
    float size = 1.0 + r.y * irregularity * 0.6;

    float d = length(v);
    float a = getVecAngle(v, d) + turn;
    float outline = 0.5 * size * (0.35 + 0.65 * abs(cos(petals * a * 0.5)));
    float level = d / outline;

    float band = fract(level * 3.0);
    float w = clamp(u_Distribution * 0.01, 0.0, 1.0);
    float e = px * 3.0 / outline;
    float k = smoothstep(band - e, band + e, w) * (1.0 - smoothstep(1.0 - e, 1.0, level));
    if (w >= 1.0) k = 1.0 - smoothstep(1.0 - e, 1.0, level);
    return mix(u_Color1, u_Color2, k);
}

#include mainWithOutPosAndPerspective getColor
