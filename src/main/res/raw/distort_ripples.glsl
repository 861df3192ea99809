// RipplesGL: concentric sine ripples around the model centre.
// u_InverseModelTransform takes a picture position into the ripple frame (centre at model_x/y,
// unit = model_scale); the rippled position goes back through u_ModelTransform.
// u_Count: ripples per unit of the frame; u_Intensity (-100..100): ripple height, half a ripple
// spacing at 100;
// u_Dampening (-100..100): weighs the ripples by the radius, as the shapeMain include does.
precision highp float;

#include math
#include commonvar
#include commonfun

uniform mat3 u_InverseModelTransform;
uniform float u_Intensity;
uniform float u_Dampening;
uniform float u_Count;

float dampen(float r) {
    if (u_Dampening < 0.0) return 1.0 + u_Dampening * 0.01 * min(1.0, r);
    if (u_Dampening > 0.0) return 1.0 - u_Dampening * 0.01 * (1.0 - min(1.0, r));
    return 1.0;
}

vec4 getColor(vec2 pos, vec2 outPos) {
    vec2 u = (u_InverseModelTransform * vec3(pos, 1.0)).xy;
    float r = length(u);
    if (r > 0.0) {
        float count = max(u_Count, 1.0);
        float amplitude = u_Intensity * 0.01 * 0.5 / count * dampen(r);
        u += u / r * amplitude * sin(M_2PI * count * r);
    }
    vec2 p = (u_ModelTransform * vec3(u, 1.0)).xy;
    return texture2D(u_Tex0, proj0(p));
}

#include mainWithOutPos getColor
