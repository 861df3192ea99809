// DoubleSineGL: the picture is waved along both axes: in the model frame (model_x/y, model_scale)
// each coordinate is shifted by u_Intensity frame units times the sine of itself, so the picture
// is stretched and squeezed in bands across and down, one band pair every 2*pi frame units; from
// an intensity of 1 up the bands fold over into repeated reflections.
// u_Dampening (-100..100): weighs the shift by the distance from the model centre in picture
// units, as the shapeMain include does.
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
    float r = length(pos - u_ModelTransform[2].xy);
    u += u_Intensity * dampen(r) * sin(u);
    vec2 p = (u_ModelTransform * vec3(u, 1.0)).xy;
    return texture2D(u_Tex0, proj0(p));
}

#include mainWithOutPos getColor
