// PolarInverseGL: unrolls the picture from polar coordinates around the model centre, the
// inverse of PolarGL: the output's width goes once around the centre and its height out from it,
// the top row at the centre and the bottom row on the unit circle of the model frame (model_x/y,
// model_scale; model_angle turns it). The middle of the output comes from straight below the centre.
// The picture is read through u_Tex0Transform, which the filter sets without tex_x; u_Phase
// (tex_x) shifts the output sideways instead, in output units.
// u_Mirror 1: the output holds half a turn and then the same half mirrored, so its two sides meet.
// u_Intensity (-100..100): twists the unrolling, by half a turn per frame unit at 100;
// u_Dampening (0..100): weighs the unrolled picture against the plain one by the radius, as the
// shapeMain include does.
precision highp float;

#include math
#include commonvar
#include commonfun

uniform mat3 u_InverseModelTransform;
uniform float u_Intensity;
uniform float u_Dampening;
uniform float u_Phase;
uniform int u_Mirror;

float dampen(float r) {
    if (u_Dampening < 0.0) return 1.0 + u_Dampening * 0.01 * min(1.0, r);
    if (u_Dampening > 0.0) return 1.0 - u_Dampening * 0.01 * (1.0 - min(1.0, r));
    return 1.0;
}

vec4 getColor(vec2 pos, vec2 outPos) {
    float t = ((pos.x + u_Phase) / u_AspectRatio + 1.0) * 0.5;
    float r = (pos.y + 1.0) * 0.5;
    if (u_Mirror == 1) {
        t = 0.5 + 0.5 * abs(2.0 * fract(t) - 1.0);
    }
    float angle = M_2PI * (t - 0.5 - u_Intensity * 0.005 * r);
    vec2 u = r * vec2(sin(angle), cos(angle));
    vec2 p = (u_ModelTransform * vec3(u, 1.0)).xy;
    return texture2D(u_Tex0, proj0(mix(pos, p, dampen(r))));
}

#include mainWithOutPos getColor
