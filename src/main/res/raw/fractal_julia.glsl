precision highp float;
precision highp int;

// Julia set over the picture (JuliaGL): z starts at the pixel's point of the plane, placed by the
// model transform, and z = z*z + c with c = u_Offset, the Julia constant that the shape drag moves.
// Each pixel shows the picture at the point where its orbit ends, escaping past the radius u_Count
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

vec4 fractal(vec2 pos, vec2 outPos) {
    vec2 z = (u_ModelTransform * vec3(pos, 1.0)).xy;
    vec2 c = u_Offset;

    float radius2 = float(u_Count * u_Count);
    float n = 0.0;
    for (int i = 0; i < 10000; ++i) {
        if (i >= u_Iterations || dot(z, z) > radius2) break;
        z = vec2(z.x*z.x - z.y*z.y, 2.0*z.x*z.y) + c;
        n += 1.0;
    }

    vec4 col = texture2D(u_Tex0, proj0(z));
    float k = getMaskedParameter(u_Intensity, outPos) * 0.01;
    float escape = u_Iterations > 0 ? n / float(u_Iterations) : 1.0;
    col.rgb = clamp(col.rgb * (1.0 + k * (2.0 * escape - 1.0)), 0.0, 1.0);
    return col;
}

#include mainWithOutPosAndPerspective fractal
