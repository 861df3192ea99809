precision highp float;
precision highp int;

// Mandelbrot set over the picture (MandelbrotGL). The model transform places the view in the
// plane, and julianess turns that view plane in the 4D space of (c, z0), as the effect's 4D drag
// does: at 0, c follows the pixel and z0 is u_Offset (Mandelbrot); at 100, c is the model centre
// and z0 follows the pixel (Julia). Each pixel shows the picture at the point where its orbit
// ends, turned about the origin by offset (-100..100 for -pi..pi), escaping past the radius u_Count
// or after u_Iterations steps; intensity shades the picture by the escape count (-100 darkens the
// slow escapes, 100 the fast ones).

#include math
#include commonvar
#include commonfun
#include perspective

uniform int u_Count;
uniform int u_Iterations;
uniform float u_Intensity;
uniform vec2 u_Offset;
uniform float u_Offset1d;
uniform float u_Power;
uniform float u_Julianess;

vec2 complexPower(vec2 z, float p) {
    if (p == 2.0) return vec2(z.x*z.x - z.y*z.y, 2.0*z.x*z.y);
    float r = length(z);
    if (r == 0.0) return vec2(0.0);
    float a = p * atan(z.y, z.x);
    return pow(r, p) * vec2(cos(a), sin(a));
}

vec4 fractal(vec2 pos, vec2 outPos) {
    vec2 q = (u_ModelTransform * vec3(pos, 0.0)).xy;
    float t = u_Julianess * M_PI / 200.0;
    vec2 c = u_ModelTransform[2].xy + cos(t) * q;
    vec2 z = u_Offset + sin(t) * q;

    float radius2 = float(u_Count * u_Count);
    float n = 0.0;
    for (int i = 0; i < 10000; ++i) {
        if (i >= u_Iterations || dot(z, z) > radius2) break;
        z = complexPower(z, u_Power) + c;
        n += 1.0;
    }

    float angle = u_Offset1d * 0.01 * M_PI;
    z = vec2(cos(angle) * z.x - sin(angle) * z.y, sin(angle) * z.x + cos(angle) * z.y);
    vec4 col = texture2D(u_Tex0, proj0(z));
    float k = getMaskedParameter(u_Intensity, outPos) * 0.01;
    float escape = u_Iterations > 0 ? n / float(u_Iterations) : 1.0;
    col.rgb = clamp(col.rgb * (1.0 + k * (2.0 * escape - 1.0)), 0.0, 1.0);
    return col;
}

#include mainWithOutPosAndPerspective fractal
