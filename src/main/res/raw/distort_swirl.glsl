// Swirl: turns the picture around a centre, most at the centre and not at all from the unit
// circle of the model frame (model_x/y, model_scale) on.
// u_CenterTransform: its translation (offset_x, offset_y) moves the swirl centre away from the
// model centre, in model frame units.
// u_Intensity (-100..100): turn at the centre, 100 = one full turn, the sign gives the direction;
// u_Power (1..100): the turn falls as (1 - r)^(power/10), so a high power keeps it near the centre;
// u_Dampening (0..100): weighs the turn by the radius, as the shapeMain include does;
// u_Shadows (0..100): darkens the picture where it is turned, by up to half at a half turn or more.
precision highp float;

#include math
#include commonvar
#include commonfun

uniform mat3 u_InverseModelTransform;
uniform mat3 u_CenterTransform;
uniform float u_Intensity;
uniform float u_Power;
uniform float u_Dampening;
uniform float u_Shadows;

float dampen(float r) {
    if (u_Dampening < 0.0) return 1.0 + u_Dampening * 0.01 * min(1.0, r);
    if (u_Dampening > 0.0) return 1.0 - u_Dampening * 0.01 * (1.0 - min(1.0, r));
    return 1.0;
}

vec4 getColor(vec2 pos, vec2 outPos) {
    vec2 center = u_CenterTransform[2].xy;
    vec2 v = (u_InverseModelTransform * vec3(pos, 1.0)).xy - center;
    float r = length(v);
    float angle = 0.0;
    if (r < 1.0) {
        angle = u_Intensity * 0.01 * M_2PI * pow(1.0 - r, u_Power * 0.1) * dampen(r);
        float c = cos(angle);
        float s = sin(angle);
        v = vec2(c * v.x - s * v.y, s * v.x + c * v.y);
    }
    vec2 p = (u_ModelTransform * vec3(v + center, 1.0)).xy;
    vec4 color = texture2D(u_Tex0, proj0(p));
    float shade = 1.0 - u_Shadows * 0.01 * 0.5 * min(1.0, abs(angle) / M_PI);
    return vec4(color.rgb * shade, color.a);
}

#include mainWithOutPos getColor
