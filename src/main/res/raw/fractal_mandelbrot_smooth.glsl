precision highp float;
precision highp int;

// Mandelbrot set over the picture with smooth colouring between two colours (MandelbrotSmoothGL,
// also the Julia C effect at julianess 100). As in fractal_mandelbrot, julianess turns the view
// plane in the 4D space of (c, z0): at 0, c follows the pixel and z0 is u_Offset; at 100, c is the
// model centre and z0 follows the pixel. Each pixel shows the picture at the point where its orbit
// ends, escaping past the radius u_Count or after u_Iterations steps. The continuous escape count,
// as a fraction of u_Iterations shifted by offset, goes from colour 1 (fast escapes) to colour 2
// (the set), laid over the picture by the colours' alpha; intensity shades the picture by the same
// count (-100 darkens the slow escapes, 100 the fast ones).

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
uniform vec4 u_Color1;
uniform vec4 u_Color2;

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

    float radius = float(u_Count);
    float n = 0.0;
    bool escaped = false;
    for (int i = 0; i < 10000; ++i) {
        if (i >= u_Iterations) break;
        if (dot(z, z) > radius * radius) {
            escaped = true;
            break;
        }
        z = complexPower(z, u_Power) + c;
        n += 1.0;
    }

    float nu = n;
    if (escaped) {
        // power 1 has no continuous count: the log of the power is kept away from 0
        nu = n + 1.0 - log(log(length(z)) / log(radius)) / log(max(u_Power, 1.01));
    }
    float escape = u_Iterations > 0 ? clamp(nu / float(u_Iterations), 0.0, 1.0) : 1.0;

    vec4 col = texture2D(u_Tex0, proj0(z));
    float k = getMaskedParameter(u_Intensity, outPos) * 0.01;
    col.rgb = clamp(col.rgb * (1.0 + k * (2.0 * escape - 1.0)), 0.0, 1.0);

    float s = escape + u_Offset1d * 0.01;
    s = s > 1.0 ? s - 1.0 : (s < 0.0 ? s + 1.0 : s);
    vec4 gradient = mix(u_Color1, u_Color2, s);
    col.rgb = mix(col.rgb, gradient.rgb, gradient.a);
    return col;
}

#include mainWithOutPosAndPerspective fractal
