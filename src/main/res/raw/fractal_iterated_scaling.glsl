precision highp float;
precision highp int;

// The picture repeated inside itself (IteratedScaling): the model transform places a smaller copy
// of the whole picture frame (|x| <= aspect ratio, |y| <= 1) inside it, and that copy holds the
// next one, u_Count times. A pixel inside a copy is taken back through the inverse of the model
// transform, as long as it falls inside the next copy. A fractional count fades the last copy in
// by its fraction.

#include math
#include commonvar
#include commonfun

uniform float u_Count;

vec4 scaled(vec2 pos, vec2 outPos) {
    vec2 a = u_ModelTransform[0].xy;
    vec2 b = u_ModelTransform[1].xy;
    vec2 origin = u_ModelTransform[2].xy;
    float det = a.x * b.y - b.x * a.y;

    float levels = ceil(u_Count);
    vec2 p = pos;
    vec2 previous = pos;
    float n = 0.0;
    for (int i = 0; i < 1000; ++i) {
        if (float(i) >= levels || det == 0.0) break;
        vec2 d = p - origin;
        vec2 inner = vec2(b.y * d.x - b.x * d.y, a.x * d.y - a.y * d.x) / det;
        if (abs(inner.x) > u_AspectRatio || abs(inner.y) > 1.0) break;
        previous = p;
        p = inner;
        n += 1.0;
    }

    vec4 col = texture2D(u_Tex0, proj0(p));
    float partial = u_Count - floor(u_Count);
    if (partial > 0.0 && n == levels) {
        col = mix(texture2D(u_Tex0, proj0(previous)), col, partial);
    }
    return col;
}

#include mainWithOutPos scaled
