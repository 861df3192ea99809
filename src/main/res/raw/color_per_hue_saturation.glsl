// Selective Saturation (PerHueSaturationGL): the colours whose hue is near u_Hue (degrees) get
// their saturation scaled by 1 + u_SaturationIn/100, the others by 1 + u_SaturationOut/100. Near:
// up to u_Tolerance*0.9 degrees (0..100), whole for the u_Hardness percent of that, then fading.
// Greys have no hue and count as the others.
precision highp float;

#include math
#include commonvar
#include commonfun
#include hsl

uniform float u_Hue;
uniform float u_Hardness;
uniform float u_Tolerance;
uniform float u_SaturationIn;
uniform float u_SaturationOut;

vec4 saturate(vec2 p) {
    vec4 c = texture2D(u_Tex0, proj0(p));
    float d = abs(fmod(RGBtoHSL(c).x - u_Hue + 180.0, 360.0) - 180.0);
    float w = max(u_Tolerance * 0.9, 0.001);
    float chroma = max(c.r, max(c.g, c.b)) - min(c.r, min(c.g, c.b));
    float k = (1.0 - smoothstep(w * clamp(u_Hardness * 0.01, 0.0, 0.99), w, d)) * smoothstep(0.02, 0.12, chroma);
    float grey = dot(c.rgb, vec3(0.299, 0.587, 0.114));
    float factor = 1.0 + mix(u_SaturationOut, u_SaturationIn, k) * 0.01;
    return vec4(clamp(grey + (c.rgb - grey) * factor, 0.0, 1.0), c.a);
}

#include mainPerPixel saturate
