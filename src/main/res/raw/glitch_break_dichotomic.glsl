// BreakDichotomic: in the model frame the plane is cut in two u_Count times (+ 1 per mode step),
// each cut across the longer side of the current piece, at a place that wanders from the middle
// as u_Regularity (0..100) falls; each piece is read from the picture moved by its own random
// offset (u_Intensity/100 of the piece's size), inside the locus only, with lines of u_Color1
// u_Thickness wide between the pieces.
precision highp float;

#include math
#include commonvar
#include commonfun
#include hsl
#include locus

uniform mat3 u_InverseModelTransform;
uniform int u_Count;
uniform int u_Mode;
uniform float u_Seed;
uniform float u_Regularity;
uniform vec4 u_Color1;
uniform float u_Thickness;
uniform float u_Intensity;

float hash(float n) {
    return fract(sin(n * 12.9898 + u_Seed * 78.233) * 43758.5453);
}

vec4 getColor(vec2 pos, vec2 outPos) {
    vec2 u = (u_InverseModelTransform * vec3(pos, 1.0)).xy;
    // The unit square of the model frame repeats over the plane.
    vec2 tile = floor((u + 1.0) * 0.5);
    vec2 q = (u + 1.0) * 0.5 - tile;
    vec2 lo = vec2(0.0);
    vec2 hi = vec2(1.0);
    float id = 1.0 + dot(tile, vec2(17.0, 131.0));
    float border = 1.0e6;
    int levels = u_Count + u_Mode;
    for (int i = 0; i < 16; i++) {
        if (i >= levels) break;
        vec2 size = hi - lo;
        float cut = 0.5 + (hash(id) - 0.5) * (1.0 - u_Regularity * 0.01) * 0.8;
        if (size.x >= size.y) {
            float x = lo.x + size.x * cut;
            border = min(border, abs(q.x - x));
            bool left = q.x < x;
            if (left) hi.x = x; else lo.x = x;
            id = id * 2.0 + (left ? 0.0 : 1.0);
        } else {
            float y = lo.y + size.y * cut;
            border = min(border, abs(q.y - y));
            bool top = q.y < y;
            if (top) hi.y = y; else lo.y = y;
            id = id * 2.0 + (top ? 0.0 : 1.0);
        }
    }
    vec2 offset = (vec2(hash(id + 0.5), hash(id + 0.75)) - 0.5) * (hi - lo) * 2.0 * u_Intensity * 0.01;
    vec2 p = (u_ModelTransform * vec3(u + offset, 1.0)).xy;
    vec4 moved = texture2D(u_Tex0, proj0(p));
    if (border * 2.0 < u_Thickness * 0.01) moved = u_Color1;
    float locus = u_LocusMode == 0 ? 1.0 : getLocus(pos);
    return mix(texture2D(u_Tex0, proj0(pos)), moved, locus);
}

#include mainWithOutPos getColor
