precision highp float;

// Sine waves (SineWavesGL): bands along y of the pattern space (the view position, seen through
// the floor perspective of u_Perspective, moved by the model transform; 25 bands per unit), each
// band of color1, color2 and color3 in turn: color1 takes u_Distribution percent of the band, the
// other two share the rest. The bands are waved by a sum of u_Count + 1 sines (u_Count is the
// count less one) of rising frequency and falling amplitude, u_Intensity (0..100) the height of
// the waves. u_Variability (0..100) makes frequencies, amplitudes and phases random, the more the
// higher it is; u_Seed changes those random values smoothly.

#include math
#include commonvar
#include commonfun
#include perspective
#include random

uniform int u_Count;
uniform vec4 u_Color1;
uniform vec4 u_Color2;
uniform vec4 u_Color3;
uniform float u_Variability;
uniform float u_Distribution;
uniform float u_Intensity;
uniform float u_Seed;

#define CELLS 25.0

vec4 getColor(vec2 pos, vec2 outPos) {
    vec2 p = (u_ModelTransform * vec3(pos, 1.0)).xy * CELLS;
    float px = 2.0 / u_outDim.y * length(u_ViewTransform[0].xy) * length(u_ModelTransform[0].xy) * CELLS;

    float variability = clamp(u_Variability, 0.0, 100.0) * 0.01;
    float wave = 0.0;
    float norm = 0.0;
    for (int i = 0; i < 32; ++i) {
        if (i > u_Count) break;
        float n = float(i + 1);
        vec2 r = rand2relSeeded(vec2(n, 3.0), u_Seed);
        vec2 r2 = rand2relSeeded(vec2(n, 11.0), u_Seed);
        float frequency = n * 0.4 * (1.0 + variability * r.x);
        float amplitude = (1.0 + variability * r.y) / n;
        float phase = variability * r2.x * M_2PI;
        wave += amplitude * sin(frequency * p.x + phase);
        norm += 1.0 / n;
    }
    float h = p.y + u_Intensity * 0.05 * wave / norm;

    float t = fract(h);
    float w1 = clamp(u_Distribution * 0.01, 0.0, 1.0);
    float w2 = w1 + (1.0 - w1) * 0.5;
    float e = px * 0.5;
    vec4 c = mix(u_Color1, u_Color2, smoothstep(w1 - e, w1 + e, t));
    c = mix(c, u_Color3, smoothstep(w2 - e, w2 + e, t));
    // back to color1 at the end of the band
    c = mix(c, u_Color1, smoothstep(1.0 - e, 1.0, t));
    return c;
}

#include mainWithOutPosAndPerspective getColor
