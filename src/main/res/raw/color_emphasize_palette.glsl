// Emphasize Palette (EmphasizeByPaletteGL): keeps the colours whose hue is near that of any colour
// of the palette (u_Palette, one row of u_ColorCount pixels) and greys the rest. u_Tolerance
// (0..100): the kept hues reach u_Tolerance*0.9 degrees from a palette colour's; u_Separation (the
// hardness, 0..100) is the part of that kept whole before the fade. Greys, in the picture or the
// palette, have no hue and keep nothing. u_Saturation (-100..100) scales the saturation of the kept
// colours; u_Intensity (0..100) mixes the result over the picture.
precision highp float;

#include math
#include commonvar
#include commonfun
#include hsl

uniform float u_Intensity;
uniform float u_Saturation;
uniform float u_Tolerance;
uniform float u_Separation;
uniform sampler2D u_Palette;
uniform int u_ColorCount;

float chroma(vec4 c) {
    return smoothstep(0.02, 0.12, max(c.r, max(c.g, c.b)) - min(c.r, min(c.g, c.b)));
}

vec4 emphasize(vec2 p) {
    vec4 c = texture2D(u_Tex0, proj0(p));
    float hue = RGBtoHSL(c).x;
    float w = max(u_Tolerance * 0.9, 0.001);
    float k = 0.0;
    for (int i = 0; i < 64; i++) {
        if (i >= u_ColorCount) break;
        vec4 pc = texture2D(u_Palette, vec2((float(i) + 0.5) / float(u_ColorCount), 0.5));
        float d = abs(fmod(hue - RGBtoHSL(pc).x + 180.0, 360.0) - 180.0);
        k = max(k, (1.0 - smoothstep(w * clamp(u_Separation * 0.01, 0.0, 0.99), w, d)) * chroma(pc));
    }
    k *= chroma(c);
    float grey = dot(c.rgb, vec3(0.299, 0.587, 0.114));
    vec3 kept = clamp(grey + (c.rgb - grey) * (1.0 + u_Saturation * 0.01), 0.0, 1.0);
    return vec4(mix(c.rgb, mix(vec3(grey), kept, k), u_Intensity * 0.01), c.a);
}

#include mainPerPixel emphasize
