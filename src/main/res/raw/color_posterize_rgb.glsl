// Posterize (PosterizeByRGBLevelsGL): each channel keeps u_Count levels, evenly spread from 0 to 1
// (one level, mid grey, below 2).
precision highp float;

#include math
#include commonvar
#include commonfun

uniform float u_Count;

vec4 posterize(vec2 p) {
    vec4 c = texture2D(u_Tex0, proj0(p));
    float n = floor(u_Count + 0.5);
    if (n < 2.0) return vec4(0.5, 0.5, 0.5, c.a);
    return vec4(min(floor(c.rgb * n), n - 1.0) / (n - 1.0), c.a);
}

#include mainPerPixel posterize
