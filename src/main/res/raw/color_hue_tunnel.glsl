// Hue Tunnel (HueTunnelGL): turns the hue of each pixel by its distance from the centre, a whole
// turn of the hue circle per unit of the model frame (u_ModelTransform takes a position into it:
// the centre model_x/y at the origin, model_scale the unit), so that rings of hues go out from the
// centre; u_HueOffset (degrees) turns them all. u_Saturation (-100..100) scales the saturation;
// u_Intensity (0..100) mixes the result over the picture.
precision highp float;

#include math
#include commonvar
#include commonfun
#include hsl

uniform float u_Intensity;
uniform float u_Saturation;
uniform float u_HueOffset;

vec4 tunnel(vec2 p) {
    vec4 c = texture2D(u_Tex0, proj0(p));
    vec4 hsl = RGBtoHSL(c);
    hsl.x += 360.0 * length((u_ModelTransform * vec3(p, 1.0)).xy) + u_HueOffset + 360.0;
    hsl.y = clamp(hsl.y * (1.0 + u_Saturation * 0.01), 0.0, 1.0);
    return mix(c, HSLtoRGB(hsl), u_Intensity * 0.01);
}

#include mainPerPixel tunnel
