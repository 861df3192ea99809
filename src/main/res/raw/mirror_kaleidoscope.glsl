precision highp float;

#include math
#include commonvar
#include commonfun
#include perspective
#include random

// KaleidoscopeGL: u_Count mirrors through the model centre (model_x, model_y), the first one
// along model_angle, cut the plane into 2 * u_Count wedges; each wedge shows the first one,
// mirrored in turn. Below u_Regularity 100 the wedge edges move (up to a quarter wedge at 0), each
// edge the same for both wedges beside it so the mirrors stay seamless. u_Roundedness (0..100)
// bends straight lines across a wedge into arcs: the radius is taken along the wedge's middle.
uniform float u_Count;
uniform float u_Regularity;
uniform float u_Roundedness;

vec2 toModel(vec2 p) {
    vec2 d = p - u_ModelTransform[2].xy;
    vec2 axisX = u_ModelTransform[0].xy;
    vec2 axisY = u_ModelTransform[1].xy;
    return vec2(dot(d, axisX), dot(d, axisY)) / dot(axisX, axisX);
}

vec2 fromModel(vec2 m) {
    return (u_ModelTransform * vec3(m, 1.0)).xy;
}

// angle of wedge edge k, moved by the irregularity
float wedgeEdge(float k, float w, float wedges) {
    float irregularity = (100.0 - u_Regularity) * 0.01;
    return k * w + irregularity * 0.5 * (rand(fmod(k, wedges) + 1.0) - 0.5) * w;
}

vec4 kaleidoscope(vec2 pos, vec2 outPos) {
    vec2 m = toModel(pos);
    float r = length(m);
    float w = M_PI / max(u_Count, 1.0);
    float wedges = floor(2.0 * max(u_Count, 1.0) + 0.5);
    float a = fmod(getVecAngle(m, r), M_2PI);

    float k = floor(a / w);
    if (a < wedgeEdge(k, w, wedges)) k -= 1.0;
    else if (a >= wedgeEdge(k + 1.0, w, wedges)) k += 1.0;
    float start = wedgeEdge(k, w, wedges);
    float t = (a - start) / (wedgeEdge(k + 1.0, w, wedges) - start);
    if (fmod(k, 2.0) >= 1.0) t = 1.0 - t;
    float f = t * w;

    float straight = r * cos(f - 0.5 * w) / max(cos(0.5 * w), 0.01);
    float radius = mix(r, straight, u_Roundedness * 0.01);

    return texture2D(u_Tex0, proj0(fromModel(radius * vec2(cos(f), sin(f)))));
}

#include mainWithOutPosAndPerspective kaleidoscope
