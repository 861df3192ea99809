// DropsGL: round water drops scattered over the picture, one per cell of a grid, each a small
// lens.
// u_ModelTransform takes a picture position into the drop pattern, one drop per unit cell
// (model_scale 10 gives drops 0.1 picture units apart); u_InverseModelTransform takes the
// refracted pattern position back.
// Each drop's centre is shifted from its cell centre by up to half a cell times u_Variability/100;
// its radius is u_Radius/100 of a cell, shrunk by up to u_RadiusVariability/100;
// u_Perturbation (0..100) makes its outline wobble; u_Seed reshuffles the drops.
// u_Distortion (0..100): how much a drop magnifies, most at its centre.
// Between the drops the picture shows as it is, or texture 1 (source2, e.g. a blurred copy) when
// the filter got one: an unset u_Tex1Transform has a zero corner [2][2].
precision highp float;

#include math
#include commonvar
#include commonfun
#include random
#include smoothrandom
#include tex 1

uniform mat3 u_InverseModelTransform;
uniform float u_RadiusVariability;
uniform float u_Variability;
uniform float u_Distortion;
uniform float u_Perturbation;
uniform float u_Radius;
uniform float u_Seed;

vec4 getColor(vec2 pos, vec2 outPos) {
    vec2 q = (u_ModelTransform * vec3(pos, 1.0)).xy;
    vec2 cell = floor(q);
    vec2 seed = vec2(u_Seed * 0.731, u_Seed * 1.137);
    float best = 1.0;
    vec2 refracted = q;
    for (int i = -1; i <= 1; ++i) {
        for (int j = -1; j <= 1; ++j) {
            vec2 id = cell + vec2(float(i), float(j));
            vec2 rnd = rand2(id + seed);
            vec2 rnd2 = rand2(id + seed + vec2(57.0, 13.0));
            vec2 center = id + 0.5 + (rnd - 0.5) * u_Variability * 0.01;
            float radius = u_Radius * 0.01 * (1.0 - u_RadiusVariability * 0.01 * rnd2.x);
            if (radius <= 0.0) continue;
            vec2 v = q - center;
            float d = length(v) / radius;
            if (u_Perturbation > 0.0 && d > 0.0) {
                d *= 1.0 + u_Perturbation * 0.01 * 0.3 * sineSurfaceRand2(v / length(v) * 1.5 + rnd * 10.0).x;
            }
            if (d < best) {
                best = d;
                float h = sqrt(1.0 - d * d);
                refracted = center + v * (1.0 - 0.8 * u_Distortion * 0.01 * h);
            }
        }
    }
    if (best < 1.0) {
        vec2 p = (u_InverseModelTransform * vec3(refracted, 1.0)).xy;
        return texture2D(u_Tex0, proj0(p));
    }
    if (u_Tex1Transform[2][2] != 0.0) {
        return texture2D(u_Tex1, proj1(pos));
    }
    return texture2D(u_Tex0, proj0(pos));
}

#include mainWithOutPos getColor
