precision highp float;

// Moire (MoireGL): two gratings of lines of color1 laid over color2, each line covering half of
// u_Thickness percent of its period (so that at 100 the lines of both gratings fill half), one line every 0.01 unit of the pattern space (the view
// position moved by the model transform). Where the gaps of both gratings meet, color2 shows, and
// the beat between the gratings makes the moire fringes. The second grating departs from the
// first by the five intensities (0..100):
// 1 turns it (up to 0.2 radian), 2 stretches its period (up to 20 percent), 3 bends its lines into
// circles around the centre, 4 waves its lines, 5 adds a third grating at right angles.

#include math
#include commonvar
#include commonfun

uniform vec4 u_Color1;
uniform vec4 u_Color2;
uniform float u_Thickness;
uniform float u_Intensity1;
uniform float u_Intensity2;
uniform float u_Intensity3;
uniform float u_Intensity4;
uniform float u_Intensity5;

#define CELLS 100.0

// 1 on a line, 0 in the gap; the line covers half of u_Thickness percent of the period
float grating(float y, float px) {
    float half_ = clamp(u_Thickness * 0.01, 0.0, 1.0) * 0.25;
    float d = abs(fract(y) - 0.5);
    return 1.0 - smoothstep(half_ - px * 0.5, half_ + px * 0.5, d);
}

vec4 getColor(vec2 pos, vec2 outPos) {
    vec2 p = (u_ModelTransform * vec3(pos, 1.0)).xy * CELLS;
    float px = 2.0 / u_outDim.y * length(u_ViewTransform[0].xy) * length(u_ModelTransform[0].xy) * CELLS;

    float a = u_Intensity1 * 0.002;
    vec2 q = vec2(cos(a) * p.x - sin(a) * p.y, sin(a) * p.x + cos(a) * p.y);
    q *= 1.0 / (1.0 + u_Intensity2 * 0.002);
    float y2 = mix(q.y, length(q), u_Intensity3 * 0.01);
    y2 += u_Intensity4 * 0.01 * sin(q.x * 0.3);

    float line1 = grating(p.y, px);
    float line2 = grating(y2, px);
    float line3 = grating(p.x, px) * u_Intensity5 * 0.01;

    float covered = max(line1, max(line2, line3));
    return mix(u_Color2, u_Color1, covered);
}

#include mainWithOutPos getColor
