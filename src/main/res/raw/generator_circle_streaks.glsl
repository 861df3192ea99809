precision highp float;

// Circle streaks (CircleStreaksGL): circles drawn as streaks, a ring whose brightness runs once
// around it from nothing to full, like a light moving around the circle. The pattern space (the
// view position moved by the model transform) is cut into u_Count cells per unit; each cell holds
// one streak, its centre moved off the cell centre by up to u_Variability percent of a cell, its
// radius u_Radius percent of a cell, varied at random by up to u_RadiusVariability percent, its
// start angle at random. The streaks are color2, with the hue of each moved at random by up to
// u_ColorVariability percent of a turn, over color1; their brightness is posterized to
// u_PosterizeCount levels.

#include math
#include commonvar
#include commonfun
#include random
#include hsl

uniform int u_Count;
uniform vec4 u_Color1;
uniform vec4 u_Color2;
uniform float u_Variability;
uniform float u_PosterizeCount;
uniform float u_ColorVariability;
uniform float u_Radius;
uniform float u_RadiusVariability;

float posterize(float k, float n) {
    n = max(n, 2.0);
    return min(floor(k * n), n - 1.0) / (n - 1.0);
}

vec4 getColor(vec2 pos, vec2 outPos) {
    float cells = max(float(u_Count), 1.0);
    vec2 p = (u_ModelTransform * vec3(pos, 1.0)).xy * cells;
    float px = 2.0 / u_outDim.y * length(u_ViewTransform[0].xy) * length(u_ModelTransform[0].xy) * cells;
    vec2 cell = floor(p);

    float best = 0.0;
    float bestHue = 0.0;
    for (int j = -2; j <= 2; ++j) {
        for (int i = -2; i <= 2; ++i) {
            vec2 c = cell + vec2(float(i), float(j));
            vec2 r = rand2rel(c);
            vec2 r2 = rand2rel(c + 91.0);
            vec2 center = c + 0.5 + r * clamp(u_Variability, 0.0, 100.0) * 0.01;
            float radius = u_Radius * 0.01 * (1.0 + r2.x * 2.0 * u_RadiusVariability * 0.01);
            vec2 v = p - center;
            float d = length(v);
            float width = max(radius * 0.08, px);
            float ring = 1.0 - smoothstep(width * 0.5, width * 0.5 + px, abs(d - radius));
            // brightness along the ring: 0 at the start angle up to 1 just before it
            float along = fract(getVecAngle(v, d) / M_2PI + r2.y + 0.5);
            float k = ring * along;
            if (k > best) {
                best = k;
                bestHue = rand2rel(c + 13.0).x;
            }
        }
    }

    vec4 hsl = RGBtoHSL(u_Color2);
    hsl.x += bestHue * u_ColorVariability * 3.6 + 360.0;
    vec4 streakColor = HSLtoRGB(hsl);
    return mix(u_Color1, streakColor, posterize(best, u_PosterizeCount));
}

#include mainWithOutPos getColor
