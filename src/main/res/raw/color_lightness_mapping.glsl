// Lightness mapping (NToneGL: duotone, tritone, quadtone): each pixel takes the colour of the
// 256-entry ramp u_Palette (black, the tones, white) at its brightness, mixed over the picture by
// u_Intensity (0..100). The ramp holds the saturation already.
precision highp float;

#include math
#include commonvar
#include commonfun

uniform float u_Intensity;
uniform sampler2D u_Palette;

vec4 tone(vec2 p) {
    vec4 c = texture2D(u_Tex0, proj0(p));
    float l = clamp(dot(c.rgb, vec3(0.299, 0.587, 0.114)), 0.0, 1.0);
    vec3 mapped = texture2D(u_Palette, vec2((l * 255.0 + 0.5) / 256.0, 0.5)).rgb;
    return vec4(mix(c.rgb, mapped, u_Intensity * 0.01), c.a);
}

#include mainPerPixel tone
