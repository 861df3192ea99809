// Hue Hills (HueHillsGL): turns the hue of each pixel up and down in hills, waves across both axes
// of the model frame (one wave per unit), by up to 180 degrees. u_ModelTransform is the model's own
// transform (model frame to picture: centre model_x/y, scale model_scale, angle model_angle); a
// position is taken back into the model frame through its columns. u_Saturation (-100..100)
// scales the saturation; u_Intensity (0..100) mixes the result over the picture.
precision highp float;

#include math
#include commonvar
#include commonfun
#include hsl

uniform float u_Intensity;
uniform float u_Saturation;

vec4 hills(vec2 p) {
    vec4 c = texture2D(u_Tex0, proj0(p));
    vec2 d = p - u_ModelTransform[2].xy;
    vec2 u = vec2(dot(u_ModelTransform[0].xy, d), dot(u_ModelTransform[1].xy, d)) / dot(u_ModelTransform[0].xy, u_ModelTransform[0].xy);
    vec4 hsl = RGBtoHSL(c);
    hsl.x += 90.0 * (sin(M_2PI * u.x) + sin(M_2PI * u.y)) + 360.0;
    hsl.y = clamp(hsl.y * (1.0 + u_Saturation * 0.01), 0.0, 1.0);
    return mix(c, HSLtoRGB(hsl), u_Intensity * 0.01);
}

#include mainPerPixel hills
