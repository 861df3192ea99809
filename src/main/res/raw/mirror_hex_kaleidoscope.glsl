precision highp float;

#include math
#include commonvar
#include commonfun
#include perspective
#include hexagon

// HexKaleidoscopeGL (u_AxialSym 1) and TriangleKaleidoscopeGL (u_AxialSym 0): the model frame
// (the model transform applied to the position) is cut into hexagons one unit apart. Without
// axial symmetry each hexagon holds six equilateral triangles mirrored across their sides (the
// three-mirror kaleidoscope); with it each triangle is also mirrored across its middle, twelve
// mirrored wedges per hexagon. Each cell shows the source around its origin, placed by the tex
// transform; u_Offset (-100..100) pushes the picture out from (or into) the cell centres by up to
// half a unit.
uniform int u_AxialSym;
uniform float u_Offset;

// folds a point of a hexagon (corners at 30 + k * 60 degrees) into its first wedge of angle w,
// mirroring the wedges in turn from a corner
vec2 foldHexagon(vec2 p, float w) {
    float r = length(p);
    float a = getVecAngle(p, r) - M_PI / 6.0;
    float k = floor(a / w);
    float f = a - k * w;
    if (fmod(k, 2.0) >= 1.0) f = w - f;
    f += M_PI / 6.0;
    return r * vec2(cos(f), sin(f));
}

vec4 hexKaleidoscope(vec2 pos, vec2 outPos) {
    vec2 local = (u_ModelTransform * vec3(pos, 1.0)).xy;
    vec2 p = foldHexagon(hexCoords(local).xy, u_AxialSym == 1 ? M_PI / 6.0 : M_PI / 3.0);
    float r = length(p);
    if (r > 0.0) p += p / r * u_Offset * 0.005;
    return texture2D(u_Tex0, proj0(p));
}

#include mainWithOutPosAndPerspective hexKaleidoscope
