// Tri-colorize (TriColorizeGL): colorizes the picture (the color include's colorize) with a blend
// of u_Color1..3, each weighing most near its own point: u_ModelTransform1..3 take a position into
// the frame of a point, where the point is the origin and its scale the unit, and a colour's weight
// falls as the inverse square distance there. u_Saturation (0..100) weighs the colours' saturation
// against the picture's; u_Intensity (0..100) mixes the result over the picture.
precision highp float;

#include math
#include commonvar
#include commonfun
#include hsl
#include color

uniform float u_Intensity;
uniform float u_Saturation;
uniform vec4 u_Color1;
uniform vec4 u_Color2;
uniform vec4 u_Color3;
uniform mat3 u_ModelTransform1;
uniform mat3 u_ModelTransform2;
uniform mat3 u_ModelTransform3;

float weight(mat3 transform, vec2 p) {
    vec2 u = (transform * vec3(p, 1.0)).xy;
    return 1.0 / (0.01 + dot(u, u));
}

vec4 tint(vec2 p) {
    vec4 c = texture2D(u_Tex0, proj0(p));
    float w1 = weight(u_ModelTransform1, p);
    float w2 = weight(u_ModelTransform2, p);
    float w3 = weight(u_ModelTransform3, p);
    vec4 target = (u_Color1 * w1 + u_Color2 * w2 + u_Color3 * w3) / (w1 + w2 + w3);
    return mix(c, colorize(c, target, u_Saturation * 0.01), u_Intensity * 0.01);
}

#include mainPerPixel tint
