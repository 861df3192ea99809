// Colorize (ColorizeGL): gives the picture the hue of u_Color (the color include's colorize:
// u_Saturation, 0..100, weighs the colour's saturation against the picture's, and the colour's
// lightness bends the picture's), mixed over the picture by u_Intensity (0..100).
precision highp float;

#include math
#include commonvar
#include commonfun
#include hsl
#include color

uniform float u_Intensity;
uniform float u_Saturation;
uniform vec4 u_Color;

vec4 tint(vec2 p) {
    vec4 c = texture2D(u_Tex0, proj0(p));
    return mix(c, colorize(c, u_Color, u_Saturation * 0.01), u_Intensity * 0.01);
}

#include mainPerPixel tint
