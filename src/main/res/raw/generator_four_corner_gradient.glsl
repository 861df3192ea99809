precision highp float;

// Four corner gradient (FourCornerGradientGL): bilinear mix of four colours over the square
// -1..1 of the pattern space: color1 top left, color2 top right, color3 bottom left, color4
// bottom right (y grows downwards, as in the output). Each axis is posterized to
// u_PosterizeCount levels.

#include math
#include commonvar
#include commonfun

uniform vec4 u_Color1;
uniform vec4 u_Color2;
uniform vec4 u_Color3;
uniform vec4 u_Color4;
uniform float u_PosterizeCount;

float posterize(float k, float n) {
    n = max(n, 2.0);
    return min(floor(k * n), n - 1.0) / (n - 1.0);
}

vec4 getColor(vec2 pos, vec2 outPos) {
    vec2 u = (u_ModelTransform * vec3(pos, 1.0)).xy;
    vec2 k = clamp((u + 1.0) * 0.5, 0.0, 1.0);
    k = vec2(posterize(k.x, u_PosterizeCount), posterize(k.y, u_PosterizeCount));
    return mix(mix(u_Color1, u_Color2, k.x), mix(u_Color3, u_Color4, k.x), k.y);
}

#include mainWithOutPos getColor
