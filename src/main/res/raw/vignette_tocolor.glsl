// Vignette to Color (VignetteToColorGL): the picture fades into u_Color outside the unit circle of
// the model frame (u_ModelTransform, inverted: a position into the frame of model_x/y and
// model_scale). As the falloff circle of the shapes, u_Hardness (0..100) is the part of the radius
// kept whole; u_Intensity (0..100) is how much of the colour covers the outside.
precision highp float;

#include math
#include commonvar
#include commonfun

uniform float u_Intensity;
uniform float u_Hardness;
uniform vec4 u_Color;

vec4 getColor(vec2 pos, vec2 outPos) {
    vec4 c = texture2D(u_Tex0, proj0(pos));
    float r = length((u_ModelTransform * vec3(pos, 1.0)).xy);
    float outside = smoothstep(clamp(u_Hardness * 0.01, 0.0, 0.99), 1.0, r);
    return vec4(mix(c.rgb, u_Color.rgb, outside * u_Intensity * 0.01), c.a);
}

#include mainWithOutPos getColor
