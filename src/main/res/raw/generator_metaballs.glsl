precision highp float;

// Metaballs (GenMetaballs): one ball per cell of the pattern space (the view position moved by
// the model transform, 25 cells per unit), its centre moved off the cell centre by up to
// u_Variability percent of a cell and its radius set by u_Intensity (0..100) with a random part.
// The balls add up as a field sum(r^2/d^2), each term damped by exp(-u_Dampening/10 * d^2);
// where the field passes the threshold (lowered by u_Balance > 0, raised by u_Balance < 0) the
// balls' colour shows over color1. u_Hardness (0..100) narrows the edge. The balls' colour is
// color2 with its hue moved per ball (blended by the field) by up to u_ColorVariability percent of a turn; u_Seed
// changes the random values smoothly.

#include math
#include commonvar
#include commonfun
#include random
#include hsl

uniform vec4 u_Color1;
uniform vec4 u_Color2;
uniform float u_Hardness;
uniform float u_Intensity;
uniform float u_Balance;
uniform float u_ColorVariability;
uniform float u_Variability;
uniform float u_Seed;
uniform float u_Dampening;

#define CELLS 25.0

vec4 getColor(vec2 pos, vec2 outPos) {
    vec2 p = (u_ModelTransform * vec3(pos, 1.0)).xy * CELLS;
    vec2 cell = floor(p);

    float field = 0.0;
    float hueShift = 0.0;
    for (int j = -2; j <= 2; ++j) {
        for (int i = -2; i <= 2; ++i) {
            vec2 c = cell + vec2(float(i), float(j));
            vec2 r = rand2relSeeded(c, u_Seed);
            vec2 center = c + 0.5 + r * clamp(u_Variability, 0.0, 100.0) * 0.01;
            float radius = (0.1 + 0.4 * clamp(u_Intensity, 0.0, 100.0) * 0.01) * (0.75 + 0.5 * rand2(c + 31.0).x);
            vec2 v = p - center;
            float d2 = max(dot(v, v), 1e-4);
            float f = radius * radius / d2 * exp(-u_Dampening * 0.1 * d2);
            field += f;
            hueShift += f * rand2relSeeded(c + 57.0, u_Seed).x * u_ColorVariability * 3.6;
        }
    }
    vec4 hsl = RGBtoHSL(u_Color2);
    hsl.x += hueShift / max(field, 1e-6) + 360.0;
    vec4 ballColor = HSLtoRGB(hsl);

    float threshold = pow(2.0, -u_Balance * 0.02);
    float w = 0.01 + 0.99 * (1.0 - clamp(u_Hardness, 0.0, 100.0) * 0.01);
    float k = smoothstep(1.0 - w, 1.0 + w, field / threshold);
    return mix(u_Color1, ballColor, k);
}

#include mainWithOutPos getColor
