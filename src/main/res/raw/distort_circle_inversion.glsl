precision highp float;
precision highp int;

// Inversion of the picture in a circle (CircleInversionGL): the model transform places the unit
// circle (centre model_x/y, radius model_scale), and a point at distance r from the centre is seen
// at distance 1/r on the same ray, in circle units. Intensity (percent) moves each point from where
// it is to its inverse, past it above 100 and away from it below 0. Dampening (percent) weakens the
// inversion near the centre, as the shape filters do: at 100 nothing moves at the centre, and
// points on the circle and outside keep the full inversion.

#include math
#include commonvar
#include commonfun

uniform float u_Dampening;
uniform float u_Intensity;
uniform mat3 u_InverseModelTransform;

vec4 inversion(vec2 pos, vec2 outPos) {
    vec2 u = (u_InverseModelTransform * vec3(pos, 1.0)).xy;
    float r2 = dot(u, u);
    vec2 inverted = r2 == 0.0 ? pos : (u_ModelTransform * vec3(u / r2, 1.0)).xy;

    float dampening = 1.0 - u_Dampening * 0.01 * (1.0 - min(1.0, sqrt(r2)));
    float k = getMaskedParameter(u_Intensity, outPos) * 0.01 * dampening;
    return texture2D(u_Tex0, proj0(mix(pos, inverted, k)));
}

#include mainWithOutPos inversion
