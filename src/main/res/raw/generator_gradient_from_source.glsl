precision highp float;

// Gradient from the picture (GradientFromSourceGL): along x of the pattern space, the colour of
// each position is the average of the picture (u_Tex0) down the column at that x, so the picture's
// colours are smeared into a gradient. u_Distortion (0..100) bends the columns with a smooth noise
// of y. u_ColorVariability (0..100) keeps that much of the picture's own colours; the rest takes
// the hue and saturation of color1. u_Hue (degrees) turns the hue, and the position along the
// gradient is posterized to u_PosterizeCount levels.

#include math
#include commonvar
#include commonfun
#include random
#include smoothrandom
#include hsl
#include color

uniform vec4 u_Color1;
uniform float u_PosterizeCount;
uniform float u_ColorVariability;
uniform float u_Hue;
uniform float u_Distortion;

vec4 getColor(vec2 pos, vec2 outPos) {
    vec2 u = (u_ModelTransform * vec3(pos, 1.0)).xy;

    float x = u.x + u_Distortion * 0.01 * sineSurfaceRand2(vec2(u.y * 3.0, 7.0)).x;
    float n = max(u_PosterizeCount, 2.0);
    x = ((floor((x + 1.0) * 0.5 * n) + 0.5) / n) * 2.0 - 1.0;

    vec4 c = vec4(0.0);
    for (int i = 0; i < 16; ++i) {
        float y = (float(i) + 0.5) / 8.0 - 1.0;
        c += texture2D(u_Tex0, proj0(vec2(x, y)));
    }
    c /= 16.0;

    vec4 outc = mix(colorize(c, u_Color1, 1.0), c, clamp(u_ColorVariability * 0.01, 0.0, 1.0));
    if (u_Hue != 0.0) {
        vec4 hsl = RGBtoHSL(outc);
        hsl.x += u_Hue + 360.0;
        outc = HSLtoRGB(hsl);
    }
    outc.a = 1.0;
    return outc;
}

#include mainWithOutPos getColor
