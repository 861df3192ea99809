// SlimGL: squeezes (or widens) the picture sideways in an upright band of the model frame
// (model_x/y, model_scale: the band is 2 units wide; model_angle tilts it): at frame position u
// the picture is read at x * (1 - 0.5 * k * (1 - x*x)), k = u_Intensity/100, so a negative
// intensity slims what is in the band and a positive one widens it.
// u_Dampening (-100..100): weighs k by the height in the band, as the shapeMain include weighs
// it by the radius.
precision highp float;

#include math
#include commonvar
#include commonfun

uniform mat3 u_InverseModelTransform;
uniform float u_Intensity;
uniform float u_Dampening;

float dampen(float r) {
    if (u_Dampening < 0.0) return 1.0 + u_Dampening * 0.01 * min(1.0, r);
    if (u_Dampening > 0.0) return 1.0 - u_Dampening * 0.01 * (1.0 - min(1.0, r));
    return 1.0;
}

vec4 getColor(vec2 pos, vec2 outPos) {
    vec2 u = (u_InverseModelTransform * vec3(pos, 1.0)).xy;
    if (abs(u.x) < 1.0) {
        u.x *= 1.0 - 0.5 * u_Intensity * 0.01 * dampen(abs(u.y)) * (1.0 - u.x * u.x);
    }
    vec2 p = (u_ModelTransform * vec3(u, 1.0)).xy;
    return texture2D(u_Tex0, proj0(p));
}

#include mainWithOutPos getColor
