// StretchGL: stretches the picture out from the model centre: in the model frame (model_x/y,
// model_scale) the picture is read at radius r^(1 + k), k = u_Intensity/100, so with a positive
// intensity the inside of the unit circle is stretched out and the outside drawn in.
// u_Dampening (0..100): weighs k by the radius, as the shapeMain include does.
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
    float r = length(u);
    if (r > 0.0) {
        u *= pow(r, u_Intensity * 0.01 * dampen(r));
    }
    vec2 p = (u_ModelTransform * vec3(u, 1.0)).xy;
    return texture2D(u_Tex0, proj0(p));
}

#include mainWithOutPos getColor
