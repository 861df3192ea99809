precision highp float;
precision highp int;

// Kaleidoscopic iterated function system over the picture (KIFS). Each of the u_Iterations steps
// folds the point into one eighth of the plane (mirrors on both axes and on the diagonal), turns
// it by offset (-100..100 for -pi..pi), and scales it by power away from the fold centre. As in
// fractal_mandelbrot, julianess turns the view plane in the 4D space of (point, fold centre): at 0
// the point follows the pixel and the centre is u_Offset; at 100 the point is the model centre and
// the fold centre follows the pixel. The pixel shows the picture at the folded point, scaled back
// by all the steps' scaling so the picture keeps its size. The axes of every step are drawn in
// colour 1 (by its alpha), thickness / 200 wide in the units of that step, so the lines thin with
// each step as the pieces do; intensity shades the picture by how many steps folded the point (100
// darkens the pieces folded at every step, -100 the pieces never folded).

#include math
#include commonvar
#include commonfun

uniform vec4 u_Color1;
uniform float u_Offset1d;
uniform int u_Count;
uniform int u_Iterations;
uniform float u_Intensity;
uniform vec2 u_Offset;
uniform float u_Power;
uniform float u_Julianess;
uniform float u_Thickness;

vec4 kifs(vec2 pos, vec2 outPos) {
    vec2 q = (u_ModelTransform * vec3(pos, 0.0)).xy;
    float t = u_Julianess * M_PI / 200.0;
    vec2 p = u_ModelTransform[2].xy + cos(t) * q;
    vec2 centre = u_Offset + sin(t) * q;

    float angle = u_Offset1d * 0.01 * M_PI;
    float ca = cos(angle);
    float sa = sin(angle);
    float total = 1.0;
    float folds = 0.0;
    float line = 1e10;
    for (int i = 0; i < 10000; ++i) {
        if (i >= u_Iterations) break;
        vec2 f = abs(p);
        line = min(line, min(f.x, f.y));
        if (f.x < f.y) f = f.yx;
        if (f != p) folds += 1.0;
        p = vec2(ca * f.x - sa * f.y, sa * f.x + ca * f.y);
        p = p * u_Power - centre * (u_Power - 1.0);
        total *= u_Power;
    }

    vec4 col = texture2D(u_Tex0, proj0(p / total));
    float k = getMaskedParameter(u_Intensity, outPos) * 0.01;
    float folded = u_Iterations > 0 ? folds / float(u_Iterations) : 0.0;
    col.rgb = clamp(col.rgb * (1.0 + k * (1.0 - 2.0 * folded)), 0.0, 1.0);

    if (line < u_Thickness * 0.005) col.rgb = mix(col.rgb, u_Color1.rgb, u_Color1.a);
    return col;
}

#include mainWithOutPos kifs
