// Color Replace (ColorReplaceGL): the colours near u_Color1 are moved by u_Color2 - u_Color1, so
// that u_Color1 itself becomes u_Color2 and its shades follow. Near means a distance in RGB (0..1,
// the cube's diagonal being 1) up to u_Tolerance percent, then fading over u_Dampening percent more.
precision highp float;

#include math
#include commonvar
#include commonfun

uniform float u_Tolerance;
uniform float u_Dampening;
uniform vec4 u_Color1;
uniform vec4 u_Color2;

vec4 replace(vec2 p) {
    vec4 c = texture2D(u_Tex0, proj0(p));
    float d = distance(c.rgb, u_Color1.rgb) / sqrt(3.0);
    float t = u_Tolerance * 0.01;
    float k = 1.0 - smoothstep(t, t + max(u_Dampening * 0.01, 0.001), d);
    return vec4(mix(c.rgb, clamp(c.rgb + u_Color2.rgb - u_Color1.rgb, 0.0, 1.0), k), c.a);
}

#include mainPerPixel replace
