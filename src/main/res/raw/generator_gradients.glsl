precision highp float;

// Gradients (GradientsGL): a gradient along x of the pattern space through a row of colour stops,
// one every half unit. Each stop is color1 with its hue, saturation and lightness moved by a
// random amount that grows with u_ColorVariability (0..100); u_Seed changes the random colours
// smoothly. Between two stops the mix is posterized to u_PosterizeCount levels.

#include math
#include commonvar
#include commonfun
#include random
#include hsl

uniform vec4 u_Color1;
uniform float u_PosterizeCount;
uniform float u_ColorVariability;
uniform float u_Seed;

float posterize(float k, float n) {
    n = max(n, 2.0);
    return min(floor(k * n), n - 1.0) / (n - 1.0);
}

vec4 stopColor(float i) {
    float v = u_ColorVariability * 0.01;
    vec2 r1 = rand2relSeeded(vec2(i, 17.0), u_Seed);
    vec2 r2 = rand2relSeeded(vec2(i, 53.0), u_Seed);
    vec4 hsl = RGBtoHSL(u_Color1);
    hsl.x += r1.x * v * 360.0 + 360.0;
    hsl.y = clamp(hsl.y + r1.y * v, 0.0, 1.0);
    hsl.z = clamp(hsl.z + r2.x * v * 0.8, 0.0, 1.0);
    return HSLtoRGB(hsl);
}

vec4 getColor(vec2 pos, vec2 outPos) {
    vec2 u = (u_ModelTransform * vec3(pos, 1.0)).xy;
    float x = u.x * 2.0;
    float i = floor(x);
    float k = smoothstep(0.0, 1.0, posterize(x - i, u_PosterizeCount));
    return mix(stopColor(i), stopColor(i + 1.0), k);
}

#include mainWithOutPos getColor
