// Selective Brightness (PerHueBrightnessGL): the colours whose hue is near u_Hue (degrees) get the
// brightness u_BrightnessIn, the others u_BrightnessOut (-100..100: -100 black, 100 white, 0 as
// they are). Near: up to u_Tolerance*0.9 degrees (0..100), whole for the u_Hardness percent of
// that, then fading. Greys have no hue and count as the others.
precision highp float;

#include math
#include commonvar
#include commonfun
#include hsl

uniform float u_Hue;
uniform float u_Hardness;
uniform float u_Tolerance;
uniform float u_BrightnessIn;
uniform float u_BrightnessOut;

vec4 brighten(vec2 p) {
    vec4 c = texture2D(u_Tex0, proj0(p));
    float d = abs(fmod(RGBtoHSL(c).x - u_Hue + 180.0, 360.0) - 180.0);
    float w = max(u_Tolerance * 0.9, 0.001);
    float chroma = max(c.r, max(c.g, c.b)) - min(c.r, min(c.g, c.b));
    float k = (1.0 - smoothstep(w * clamp(u_Hardness * 0.01, 0.0, 0.99), w, d)) * smoothstep(0.02, 0.12, chroma);
    float b = mix(u_BrightnessOut, u_BrightnessIn, k) * 0.01;
    vec3 rgb = b > 0.0 ? mix(c.rgb, vec3(1.0), b) : c.rgb * (1.0 + b);
    return vec4(rgb, c.a);
}

#include mainPerPixel brighten
