// BumpyGlassGL: the picture seen through glass pressed with a grid of round bumps, each one a
// small lens.
// u_ModelTransform takes a picture position into the bump grid (one bump per unit; model_scale is
// the number of bumps per picture unit), u_InverseModelTransform takes the refracted grid position
// back.
// u_Intensity (-100..100): inside a bump of radius 1/2 the picture is read at
// v * (1 - 0.8 * k * (1 - (2|v|)^2)) from the bump centre, k = u_Intensity/100: bumps magnify,
// a negative intensity makes dents that shrink.
precision highp float;

#include math
#include commonvar
#include commonfun

uniform mat3 u_InverseModelTransform;
uniform float u_Intensity;

vec4 getColor(vec2 pos, vec2 outPos) {
    vec2 q = (u_ModelTransform * vec3(pos, 1.0)).xy;
    vec2 center = floor(q) + 0.5;
    vec2 v = q - center;
    float r = 2.0 * length(v);
    if (r < 1.0) {
        v *= 1.0 - 0.8 * u_Intensity * 0.01 * (1.0 - r * r);
    }
    vec2 p = (u_InverseModelTransform * vec3(center + v, 1.0)).xy;
    return texture2D(u_Tex0, proj0(p));
}

#include mainWithOutPos getColor
