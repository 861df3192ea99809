precision highp float;

// Hex cubes (GenHexCubeGL): the tumbling-blocks tiling. The pattern space (the view position moved
// by the model transform, 100 hexagons per unit) is tiled with hexagons, each cut from its centre
// to three corners into three rhombi, the faces of a cube: color1, color2 and color3. The edges of
// hexagons and faces are lines of color4, u_Thickness (0..100) wide up to half a face.

#include math
#include commonvar
#include commonfun
#include hexagon

uniform vec4 u_Color1;
uniform vec4 u_Color2;
uniform vec4 u_Color3;
uniform vec4 u_Color4;
uniform float u_Thickness;

#define CELLS 100.0

// distance from p to the segment from the origin to the corner in direction d
float toSpoke(vec2 p, vec2 d) {
    float t = clamp(dot(p, d), 0.0, 1.0 / SQRT3);
    return length(p - d * t);
}

vec4 getColor(vec2 pos, vec2 outPos) {
    vec2 p = (u_ModelTransform * vec3(pos, 1.0)).xy * CELLS;
    float px = 2.0 / u_outDim.y * length(u_ViewTransform[0].xy) * length(u_ModelTransform[0].xy) * CELLS;
    vec2 hv = hexCoords(p).xy;

    // corners of the hexagon (pointy at top and bottom) at 90, 210 and 330 degrees
    vec2 d1 = vec2(0.0, 1.0);
    vec2 d2 = vec2(-SQRT3_2, -0.5);
    vec2 d3 = vec2(SQRT3_2, -0.5);

    float a = atan(hv.y, hv.x);
    vec4 face;
    if (a >= -M_PI / 6.0 && a < M_PI / 2.0) face = u_Color3;
    else if (a >= M_PI / 2.0 || a < -5.0 * M_PI / 6.0) face = u_Color2;
    else face = u_Color1;

    float d = min(0.5 - hexDist(hv), min(toSpoke(hv, d1), min(toSpoke(hv, d2), toSpoke(hv, d3))));
    float w = clamp(u_Thickness, 0.0, 100.0) * 0.0025;
    float k = 1.0 - smoothstep(w - px * 0.5, w + px * 0.5, d);
    if (u_Thickness <= 0.0) k = 0.0;
    return mix(face, u_Color4, k);
}

#include mainWithOutPos getColor
