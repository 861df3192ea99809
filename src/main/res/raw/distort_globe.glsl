// GlobeGL: a glass globe over the picture, filling the unit circle of the model frame
// (model_x/y, model_scale).
// The globe's height over the picture is h = (1 - r^power)^(1/power): u_Power 2 makes a half
// sphere, a higher power a flatter top with a steeper rim. Under the globe the picture is read at
// u * (1 - 0.75 * h * u_Intensity/100): a positive intensity magnifies, a negative one shrinks.
// u_Perturbation (0..100): a wavy glass surface, from smooth noise moved by u_Seed;
// u_Dampening (-100..100): weighs the intensity by the radius, as the shapeMain include does.
precision highp float;

#include math
#include commonvar
#include commonfun
#include random
#include smoothrandom

uniform mat3 u_InverseModelTransform;
uniform float u_Intensity;
uniform float u_Dampening;
uniform float u_Perturbation;
uniform float u_Seed;
uniform float u_Power;

float dampen(float r) {
    if (u_Dampening < 0.0) return 1.0 + u_Dampening * 0.01 * min(1.0, r);
    if (u_Dampening > 0.0) return 1.0 - u_Dampening * 0.01 * (1.0 - min(1.0, r));
    return 1.0;
}

vec4 getColor(vec2 pos, vec2 outPos) {
    vec2 u = (u_InverseModelTransform * vec3(pos, 1.0)).xy;
    float r = length(u);
    if (r < 1.0) {
        float power = max(u_Power, 0.1);
        float h = pow(1.0 - pow(r, power), 1.0 / power);
        vec2 v = u * (1.0 - 0.75 * h * u_Intensity * 0.01 * dampen(r));
        if (u_Perturbation > 0.0) {
            v += u_Perturbation * 0.01 * 0.2 * h * sineSurfaceRand2(u * 3.0 + vec2(u_Seed * 0.37, u_Seed * 0.61));
        }
        u = v;
    }
    vec2 p = (u_ModelTransform * vec3(u, 1.0)).xy;
    return texture2D(u_Tex0, proj0(p));
}

#include mainWithOutPos getColor
