precision highp float;

#include math
#include commonvar
#include commonfun
#include perspective

// MandelbrotContinuousGL (also the Quadratic effects): the picture seen through the iterated map
// z -> z^u_Power + c. The model transform places the plane: its linear part p (model_scale,
// model_angle) is split between c and the start z by the julianess, as the 4D drag does
// (angle u_Julianess * pi / 200): julianess 0 gives c = (model_x, model_y) + p and z = u_Offset
// (the Mandelbrot set), 100 gives c = (model_x, model_y) and z = u_Offset + p (its Julia set).
// The picture is read at z after u_Iterations steps, or at the first z outside the circle of
// radius 2 (the escape radius); u_Intensity (-100..100) shades by how soon z left the circle,
// counted continuously (smooth iteration count): above 0 the points leaving first are darkened,
// below 0 lightened, the points that stay keep their colour.
uniform vec2 u_Offset;
uniform int u_Iterations;
uniform float u_Intensity;
uniform float u_Power;
uniform float u_Julianess;

const float RADIUS = 2.0;

vec2 complexPower(vec2 z, float power) {
    float r = length(z);
    if (r == 0.0) return vec2(0.0);
    float a = getVecAngle(z, r) * power;
    return pow(r, power) * vec2(cos(a), sin(a));
}

vec4 mandelbrotContinuous(vec2 pos, vec2 outPos) {
    float turn = u_Julianess * M_PI / 200.0;
    vec2 p = (u_ModelTransform * vec3(pos, 0.0)).xy;
    vec2 c = u_ModelTransform[2].xy + cos(turn) * p;
    vec2 z = u_Offset + sin(turn) * p;

    float iterations = float(u_Iterations);
    float left = iterations;
    for (int i = 0; i < 1000; i++) {
        if (i >= u_Iterations) break;
        z = complexPower(z, u_Power) + c;
        float r = length(z);
        if (r > RADIUS) {
            left = float(i) + 1.0 - log(log(r) / log(RADIUS)) / log(max(u_Power, 1.01));
            break;
        }
    }

    vec4 color = texture2D(u_Tex0, proj0(z));
    float k = u_Intensity * 0.01;
    float inside = iterations > 0.0 ? clamp(left / iterations, 0.0, 1.0) : 1.0;
    if (k > 0.0) color.rgb *= mix(1.0, inside, k);
    else color.rgb = mix(color.rgb, vec3(1.0), -k * (1.0 - inside));
    return color;
}

#include mainWithOutPosAndPerspective mandelbrotContinuous
