precision highp float;

// Radial gradient (RadialGradientGL): color1 at the centre of the pattern space to color2 at
// distance sqrt(2), the corners of its -1..1 square. u_Hardness (0..100) keeps color1 up to
// that fraction of the radius and fades over the rest; the fade is posterized to
// u_PosterizeCount levels.

#include math
#include commonvar
#include commonfun

uniform vec4 u_Color1;
uniform vec4 u_Color2;
uniform float u_PosterizeCount;
uniform float u_Hardness;

float posterize(float k, float n) {
    n = max(n, 2.0);
    return min(floor(k * n), n - 1.0) / (n - 1.0);
}

vec4 getColor(vec2 pos, vec2 outPos) {
    vec2 u = (u_ModelTransform * vec3(pos, 1.0)).xy;
    float r = length(u) / sqrt(2.0);
    float h = clamp(u_Hardness * 0.01, 0.0, 0.999);
    float k = clamp((r - h) / (1.0 - h), 0.0, 1.0);
    return mix(u_Color1, u_Color2, posterize(k, u_PosterizeCount));
}

#include mainWithOutPos getColor
