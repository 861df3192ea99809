precision highp float;

// Voronoi noise (VoronoiNoiseGL): cellular (Worley) noise. The pattern space (the view position
// moved by the model transform, 100 cells per unit) holds one point per cell, moved off the cell
// centre by up to u_Variability percent of a cell. The noise is the distance to the nearest point,
// summed over u_Count octaves (1..10), each of twice the frequency and half the weight of the one
// before. The noise goes from color1 (on a point) to color2, posterized to u_PosterizeCount levels.

#include math
#include commonvar
#include commonfun
#include random

uniform int u_Count;
uniform vec4 u_Color1;
uniform vec4 u_Color2;
uniform float u_Variability;
uniform float u_PosterizeCount;

#define CELLS 100.0

float posterize(float k, float n) {
    n = max(n, 2.0);
    return min(floor(k * n), n - 1.0) / (n - 1.0);
}

float nearestPointDistance(vec2 p) {
    vec2 cell = floor(p);
    float best = 10.0;
    for (int j = -1; j <= 1; ++j) {
        for (int i = -1; i <= 1; ++i) {
            vec2 c = cell + vec2(float(i), float(j));
            vec2 point = c + 0.5 + rand2rel(c) * clamp(u_Variability, 0.0, 100.0) * 0.01;
            best = min(best, length(p - point));
        }
    }
    return best;
}

vec4 getColor(vec2 pos, vec2 outPos) {
    vec2 p = (u_ModelTransform * vec3(pos, 1.0)).xy * CELLS;
    float sum = 0.0;
    float weights = 0.0;
    float weight = 1.0;
    for (int i = 0; i < 10; ++i) {
        if (i >= u_Count) break;
        sum += weight * nearestPointDistance(p + float(i) * 17.31);
        weights += weight;
        weight *= 0.5;
        p *= 2.0;
    }
    // the distance to the nearest point stays under about 0.75 of a cell
    float k = clamp(sum / max(weights, 1e-6) / 0.75, 0.0, 1.0);
    return mix(u_Color1, u_Color2, posterize(k, u_PosterizeCount));
}

#include mainWithOutPos getColor
