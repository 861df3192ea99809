precision highp float;

// Colour adjustments (ColorAdjustGL, ColorAdjustGL2): the picture (u_Tex0) with its hue turned by
// u_HueShift degrees, u_Brightness (-1..1) added, the contrast around mid grey multiplied by
// u_Contrast and the saturation around the luma multiplied by u_Saturation; then darkened towards
// the borders by u_Vignetting (0..1), the vignette centred and sized by the model transform
// (u_InverseModelTransform takes a position into the vignette's frame, where the output's corner
// is at distance 1 with scale 1). The mask, when one is bound, limits the result (blend).

#include math
#include commonvar
#include commonfun
#include hsl

uniform mat3 u_InverseModelTransform;
uniform float u_Brightness;
uniform float u_Saturation;
uniform float u_Contrast;
uniform float u_HueShift;
uniform float u_Vignetting;

vec4 getColor(vec2 pos, vec2 outPos) {
    vec4 c = texture2D(u_Tex0, proj0(pos));

    if (u_HueShift != 0.0) {
        vec4 hsl = RGBtoHSL(c);
        hsl.x += u_HueShift + 360.0;
        c = HSLtoRGB(hsl);
    }

    vec3 rgb = c.rgb + u_Brightness;
    rgb = (rgb - 0.5) * u_Contrast + 0.5;
    float luma = dot(rgb, vec3(0.299, 0.587, 0.114));
    rgb = mix(vec3(luma), rgb, u_Saturation);

    if (u_Vignetting != 0.0) {
        vec2 v = (u_InverseModelTransform * vec3(pos, 1.0)).xy;
        float d = length(v) / length(vec2(u_AspectRatio, 1.0));
        rgb *= 1.0 - u_Vignetting * smoothstep(0.3, 1.0, d);
    }

    return vec4(clamp(rgb, 0.0, 1.0), c.a);
}

#include mainWithOutPos getColor
