// WaveGL: the picture waves sideways, like a flag.
// u_InverseModelTransform takes a picture position into the wave frame: one wave every 2*pi units
// of the frame along its y axis (model_scale 0.025 gives about 13 waves over the picture height),
// and model_angle turns the waves.
// u_Intensity (-100..100): sideways shift of up to 2 frame units; u_Variability (0..100): how
// irregular the waves are; u_Dampening (-100..100): weighs the wave by the distance from the model
// centre in picture units, as the shapeMain include does.
precision highp float;

#include math
#include commonvar
#include commonfun
#include random
#include smoothrandom

uniform mat3 u_InverseModelTransform;
uniform float u_Intensity;
uniform float u_Dampening;
uniform float u_Variability;

float dampen(float r) {
    if (u_Dampening < 0.0) return 1.0 + u_Dampening * 0.01 * min(1.0, r);
    if (u_Dampening > 0.0) return 1.0 - u_Dampening * 0.01 * (1.0 - min(1.0, r));
    return 1.0;
}

vec4 getColor(vec2 pos, vec2 outPos) {
    vec2 u = (u_InverseModelTransform * vec3(pos, 1.0)).xy;
    float phase = u.y;
    float amplitude = u_Intensity * 0.02;
    if (u_Variability > 0.0) {
        vec2 n = sineSurfaceRand2(vec2(u.y * 0.15, 0.5));
        phase += u_Variability * 0.01 * M_2PI * n.x;
        amplitude *= 1.0 + u_Variability * 0.01 * n.y;
    }
    float r = length(pos - u_ModelTransform[2].xy);
    u.x += amplitude * dampen(r) * sin(phase);
    vec2 p = (u_ModelTransform * vec3(u, 1.0)).xy;
    return texture2D(u_Tex0, proj0(p));
}

#include mainWithOutPos getColor
