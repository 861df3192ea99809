// Spiral2GL ("Spiral B"): the picture laid along the arms of an Archimedean spiral around the
// model centre (model_x/y, model_scale; model_angle turns the spiral): the arms are evenly spaced.
// Round the centre the picture's width goes once (the turn fraction t, 0..1); across the arms its
// height repeats: w = k * r + u_Count * t, and each unit of w is one picture height, so there are
// u_Count arms, 1/k frame units apart along a radius.
// u_Intensity (-100..100): k = 2^(intensity/50);
// u_Dampening (0..100): weighs the spiral against the plain picture by the radius, as the
// shapeMain include does;
// u_Mirror 1: the picture comes back mirrored within each arm and round the turn, so it meets
// itself without seams; u_Phase (tex_x) shifts the picture sideways, in picture units, as
// u_Tex0Transform is set without tex_x.
precision highp float;

#include math
#include commonvar
#include commonfun

uniform mat3 u_InverseModelTransform;
uniform float u_Intensity;
uniform float u_Dampening;
uniform float u_Count;
uniform float u_Phase;
uniform int u_Mirror;

float dampen(float r) {
    if (u_Dampening < 0.0) return 1.0 + u_Dampening * 0.01 * min(1.0, r);
    if (u_Dampening > 0.0) return 1.0 - u_Dampening * 0.01 * (1.0 - min(1.0, r));
    return 1.0;
}

// half the width and height of the whole picture in output units, where the fit in
// u_Tex0Transform puts it (the picture fills the output's height or width, whichever is tighter)
vec2 pictureHalfSize() {
    float inRatio = u_Tex0Dim.x / u_Tex0Dim.y;
    return vec2(max(inRatio, u_AspectRatio), max(1.0, u_AspectRatio / inRatio));
}

vec4 getColor(vec2 pos, vec2 outPos) {
    vec2 u = (u_InverseModelTransform * vec3(pos, 1.0)).xy;
    float r = length(u);
    float t = atan(u.x, u.y) / M_2PI + 0.5;
    float w = exp2(u_Intensity / 50.0) * r + u_Count * t;
    float y = fract(w);
    float x = t;
    if (u_Mirror == 1) {
        y = 1.0 - abs(2.0 * y - 1.0);
        x = abs(2.0 * t - 1.0);
    }
    vec2 extent = pictureHalfSize();
    vec2 p = vec2((2.0 * x - 1.0) * extent.x + u_Phase, (2.0 * y - 1.0) * extent.y);
    return texture2D(u_Tex0, proj0(mix(pos, p, dampen(r))));
}

#include mainWithOutPos getColor
