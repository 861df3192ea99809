// MultiWhirlGL ("Turbulence"): many small whirls, one per cell of a grid.
// u_ModelTransform takes a picture position into the grid (one cell per unit; model_scale is the
// number of cells per picture unit); the whirled grid position goes back through its inverse,
// worked out here from the transform (a turn and a scale: the transpose over the squared scale).
// Each cell's whirl has its centre shifted from the cell centre by up to half a cell times
// u_Variability/100 and a radius of 0.75 cell, shrunk by up to 3/4 times u_RadiusVariability/100.
// u_Intensity (-100..100): turn at a whirl centre, 100 = half a turn;
// u_Balance (-100..100): share of whirls turning the positive way, from none at -100 to all at 100;
// u_Perturbation (0..100): smooth noise added to the grid position before the whirls.
precision highp float;

#include math
#include commonvar
#include commonfun
#include random
#include smoothrandom

uniform float u_RadiusVariability;
uniform float u_Variability;
uniform float u_Balance;
uniform float u_Intensity;
uniform float u_Perturbation;

vec4 getColor(vec2 pos, vec2 outPos) {
    vec2 q = (u_ModelTransform * vec3(pos, 1.0)).xy;
    if (u_Perturbation > 0.0) {
        q += u_Perturbation * 0.01 * sineSurfaceRand2(q * 2.0);
    }
    vec2 cell = floor(q);
    vec2 shift = vec2(0.0);
    for (int i = -1; i <= 1; ++i) {
        for (int j = -1; j <= 1; ++j) {
            vec2 id = cell + vec2(float(i), float(j));
            vec2 rnd = rand2(id);
            vec2 rnd2 = rand2(id + vec2(17.0, 31.0));
            vec2 center = id + 0.5 + (rnd - 0.5) * u_Variability * 0.01;
            float radius = 0.75 * (1.0 - 0.75 * u_RadiusVariability * 0.01 * rnd2.x);
            vec2 v = q - center;
            float r = length(v) / radius;
            if (r < 1.0) {
                float direction = rnd2.y * 200.0 < u_Balance + 100.0 ? 1.0 : -1.0;
                float angle = direction * u_Intensity * 0.01 * M_PI * (1.0 - r) * (1.0 - r);
                float c = cos(angle);
                float s = sin(angle);
                shift += vec2(c * v.x - s * v.y, s * v.x + c * v.y) - v;
            }
        }
    }
    vec2 a = u_ModelTransform[0].xy;
    vec2 b = u_ModelTransform[1].xy;
    vec2 d = q + shift - u_ModelTransform[2].xy;
    vec2 p = vec2(dot(a, d), dot(b, d)) / dot(a, a);
    return texture2D(u_Tex0, proj0(p));
}

#include mainWithOutPos getColor
