precision highp float;

#include math
#include commonvar
#include commonfun
#include perspective
#include random

// MultiKaleidoscopeGL: the model frame (the model transform applied to the position) is cut into
// unit squares, each holding a kaleidoscope of u_Count mirrors around its centre that shows the
// source around its origin (placed by the tex transform). u_Variability (-100..100) turns each
// kaleidoscope and moves the part of the source it shows by a random amount per cell (up to a
// full turn and half a unit), the randoms varying smoothly with u_Seed. u_Blend (0..100) mixes
// each cell with its neighbour across the nearest side over up to half a cell, evenly at the
// side.
uniform float u_Count;
uniform float u_Variability;
uniform float u_Seed;
uniform float u_Blend;

// the kaleidoscope of the cell centred at cell, seen at local
vec4 cellKaleidoscope(vec2 cell, vec2 local) {
    float variability = u_Variability * 0.01;
    vec2 shift = varyVecNoiseSmoothly(rand2(cell), u_Seed) - 0.5;
    vec2 turn = varyVecNoiseSmoothly(rand2(cell + vec2(31.0, 17.0)), u_Seed) - 0.5;

    vec2 p = local - cell;
    float r = length(p);
    float w = M_PI / max(u_Count, 1.0);
    float a = getVecAngle(p, r) + variability * turn.x * M_2PI;
    float k = floor(a / w);
    float f = a - k * w;
    if (fmod(k, 2.0) >= 1.0) f = w - f;

    return texture2D(u_Tex0, proj0(r * vec2(cos(f), sin(f)) + variability * shift));
}

vec4 multiKaleidoscope(vec2 pos, vec2 outPos) {
    vec2 local = (u_ModelTransform * vec3(pos, 1.0)).xy;
    vec2 cell = floor(local + 0.5);
    vec2 f = local - cell;
    vec4 c = cellKaleidoscope(cell, local);

    float width = u_Blend * 0.005;
    float distanceToSide = 0.5 - max(abs(f.x), abs(f.y));
    if (width > 0.0 && distanceToSide < width) {
        vec2 neighbour = cell + (abs(f.x) > abs(f.y) ? vec2(sign(f.x), 0.0) : vec2(0.0, sign(f.y)));
        c = mix(c, cellKaleidoscope(neighbour, local), 0.5 * (1.0 - distanceToSide / width));
    }
    return c;
}

#include mainWithOutPosAndPerspective multiKaleidoscope
