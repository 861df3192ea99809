// FrostedGlassGL: the picture seen through frosted glass: the glass is made of grains, and each
// grain shows the picture from a place shifted in a direction of its own.
// u_ModelTransform takes a picture position into the grain pattern, which holds 400 grains per
// unit (model_scale 0.05 gives grains 0.05 picture units across); the grains are the cells of the
// nearest grain point, each point shifted from its cell centre by up to half a cell times
// u_Variability/100 (0: a regular grid).
// u_Intensity (0..100): the shift, up to 1.5 grains at 100; u_RadiusVariability (0..100): how much
// the shifts differ in length; u_Perturbation (0..100): wavy grain borders; u_Seed reshuffles the
// grains.
precision highp float;

#include math
#include commonvar
#include commonfun
#include random
#include smoothrandom

uniform float u_RadiusVariability;
uniform float u_Variability;
uniform float u_Intensity;
uniform float u_Perturbation;
uniform float u_Seed;

const float GRAINS = 400.0;

vec4 getColor(vec2 pos, vec2 outPos) {
    vec2 q = (u_ModelTransform * vec3(pos, 1.0)).xy * GRAINS;
    if (u_Perturbation > 0.0) {
        q += u_Perturbation * 0.01 * sineSurfaceRand2(q * 0.5);
    }
    vec2 seed = vec2(u_Seed * 0.731, u_Seed * 1.137);
    vec2 cell = floor(q);
    float best = 100.0;
    vec2 grain = cell;
    for (int i = -1; i <= 1; ++i) {
        for (int j = -1; j <= 1; ++j) {
            vec2 id = cell + vec2(float(i), float(j));
            vec2 point = id + 0.5 + (rand2(id + seed) - 0.5) * u_Variability * 0.01;
            float d = length(q - point);
            if (d < best) {
                best = d;
                grain = id;
            }
        }
    }
    vec2 rnd = rand2(grain + seed + vec2(57.0, 13.0));
    float angle = rnd.x * M_2PI;
    float len = 1.5 * u_Intensity * 0.01 * (1.0 - u_RadiusVariability * 0.01 * rnd.y);
    // one grain measures 1/(GRAINS * model_scale) in the picture
    float grainSize = 1.0 / (GRAINS * length(u_ModelTransform[0].xy));
    vec2 p = pos + vec2(cos(angle), sin(angle)) * len * grainSize;
    return texture2D(u_Tex0, proj0(p));
}

#include mainWithOutPos getColor
