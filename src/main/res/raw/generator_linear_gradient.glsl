precision highp float;

// Linear gradient (LinearGradientGL): color1 at x = -1 to color2 at x = 1 of the pattern space,
// which is the view position moved by the model transform (model_angle turns the gradient,
// model_scale narrows it), posterized to u_PosterizeCount levels.

#include math
#include commonvar
#include commonfun

uniform vec4 u_Color1;
uniform vec4 u_Color2;
uniform float u_PosterizeCount;

float posterize(float k, float n) {
    n = max(n, 2.0);
    return min(floor(k * n), n - 1.0) / (n - 1.0);
}

vec4 getColor(vec2 pos, vec2 outPos) {
    vec2 u = (u_ModelTransform * vec3(pos, 1.0)).xy;
    float k = clamp((u.x + 1.0) * 0.5, 0.0, 1.0);
    return mix(u_Color1, u_Color2, posterize(k, u_PosterizeCount));
}

#include mainWithOutPos getColor
