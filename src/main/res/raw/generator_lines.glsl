precision highp float;

// Lines (LinesGL): parallel lines of color2 on color1, one every 0.01 unit of the pattern space
// (the view position moved by the model transform), running along its x axis. u_Thickness
// (0..100) is the part of each period that the line covers. Edges are smoothed over one output
// pixel.

#include math
#include commonvar
#include commonfun

uniform vec4 u_Color1;
uniform vec4 u_Color2;
uniform float u_Thickness;

#define CELLS 100.0

vec4 getColor(vec2 pos, vec2 outPos) {
    vec2 p = (u_ModelTransform * vec3(pos, 1.0)).xy * CELLS;
    float px = 2.0 / u_outDim.y * length(u_ViewTransform[0].xy) * length(u_ModelTransform[0].xy) * CELLS;
    float half_ = clamp(u_Thickness * 0.01, 0.0, 1.0) * 0.5;
    // distance from the middle of the nearest line
    float d = abs(fract(p.y) - 0.5);
    float k = 1.0 - smoothstep(half_ - px * 0.5, half_ + px * 0.5, d);
    if (u_Thickness <= 0.0) k = 0.0;
    if (u_Thickness >= 100.0) k = 1.0;
    return mix(u_Color1, u_Color2, k);
}

#include mainWithOutPos getColor
