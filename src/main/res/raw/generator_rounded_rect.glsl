precision highp float;

// Rounded rectangle (RoundedRectangleGL): color1 inside a rectangle of half height 1 in the
// pattern space, which the model transform places on the picture (model_scale 0.5: half the
// picture's height), its width-to-height ratio multiplied by u_SubAspectRatio, on color2.
// u_Roundedness (0..100) rounds the corners up to the half of the shorter side. u_Hardness
// (0..100) is the part of the way from the centre to the border kept at color1; the rest fades
// to color2 at the border, posterized to u_PosterizeCount levels.

#include math
#include commonvar
#include commonfun

uniform vec4 u_Color1;
uniform vec4 u_Color2;
uniform float u_PosterizeCount;
uniform float u_Hardness;
uniform float u_Roundedness;
uniform float u_SubAspectRatio;

float posterize(float k, float n) {
    n = max(n, 2.0);
    return min(floor(k * n), n - 1.0) / (n - 1.0);
}

// signed distance to the border of a rounded box of half size b and corner radius r
float roundedBoxDistance(vec2 p, vec2 b, float r) {
    vec2 q = abs(p) - b + r;
    return length(max(q, 0.0)) + min(max(q.x, q.y), 0.0) - r;
}

vec4 getColor(vec2 pos, vec2 outPos) {
    // the model transform takes the rectangle onto the picture: its inverse takes the point back
    mat2 a = mat2(u_ModelTransform[0].xy, u_ModelTransform[1].xy);
    float det = a[0][0] * a[1][1] - a[1][0] * a[0][1];
    mat2 inv = mat2(a[1][1], -a[0][1], -a[1][0], a[0][0]) / det;
    vec2 u = inv * (pos - u_ModelTransform[2].xy);
    vec2 b = vec2(u_SubAspectRatio, 1.0);
    float inner = min(b.x, b.y);
    float r = clamp(u_Roundedness * 0.01, 0.0, 1.0) * inner;
    // depth inside the shape: 0 at the border, 1 at the centre line
    float depth = clamp(-roundedBoxDistance(u, b, r) / inner, 0.0, 1.0);
    float h = clamp(u_Hardness * 0.01, 0.0, 0.999);
    float k = clamp((1.0 - depth - h) / (1.0 - h), 0.0, 1.0);
    return mix(u_Color1, u_Color2, posterize(k, u_PosterizeCount));
}

#include mainWithOutPos getColor
