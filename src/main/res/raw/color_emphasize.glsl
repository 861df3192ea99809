// Emphasize (EmphasizeGL): keeps the colours whose hue is near that of u_Color and greys the
// rest. u_Tolerance (0..100): the kept hues reach u_Tolerance*0.9 degrees from the colour's,
// whole up to half of that; greys have no hue and are not kept. u_Saturation (-100..100) scales
// the saturation of the kept colours; u_Intensity (0..100) mixes the result over the picture.
precision highp float;

#include math
#include commonvar
#include commonfun
#include hsl

uniform float u_Intensity;
uniform float u_Saturation;
uniform float u_Tolerance;
uniform vec4 u_Color;

vec4 emphasize(vec2 p) {
    vec4 c = texture2D(u_Tex0, proj0(p));
    float d = abs(fmod(RGBtoHSL(c).x - RGBtoHSL(u_Color).x + 180.0, 360.0) - 180.0);
    float w = max(u_Tolerance * 0.9, 0.001);
    float chroma = max(c.r, max(c.g, c.b)) - min(c.r, min(c.g, c.b));
    float k = (1.0 - smoothstep(w * 0.5, w, d)) * smoothstep(0.02, 0.12, chroma);
    float grey = dot(c.rgb, vec3(0.299, 0.587, 0.114));
    vec3 kept = clamp(grey + (c.rgb - grey) * (1.0 + u_Saturation * 0.01), 0.0, 1.0);
    return vec4(mix(c.rgb, mix(vec3(grey), kept, k), u_Intensity * 0.01), c.a);
}

#include mainPerPixel emphasize
