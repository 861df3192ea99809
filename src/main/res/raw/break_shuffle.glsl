precision highp float;
precision highp int;

// The picture cut into square tiles that are shuffled (ShuffleGL). The tiles are the unit squares
// of model space (the inverse model transform takes the pixel there), seen in perspective; each
// row of tiles slides sideways at random by up to variability percent of a tile. Each tile shows
// the tile a random whole number of tiles away, up to intensity percent of 5 tiles on each axis;
// the phase (an angle) picks another shuffle.

#include math
#include commonvar
#include commonfun
#include random
#include perspective

uniform float u_Intensity;
uniform float u_Variability;
uniform float u_Phase;
uniform mat3 u_InverseModelTransform;

float rowShift(float row) {
    return u_Variability * 0.01 * rand2(vec2(row, 71.0)).x;
}

vec4 shuffle(vec2 pos, vec2 outPos) {
    vec2 u = (u_InverseModelTransform * vec3(pos, 1.0)).xy;
    vec2 grid = vec2(u.x + rowShift(floor(u.y)), u.y);
    vec2 tile = floor(grid);

    float range = getMaskedParameter(u_Intensity, outPos) * 0.01 * 5.0;
    vec2 jump = floor(rand2relSeeded(tile, u_Phase) * 2.0 * range + 0.5);

    vec2 source = grid + jump;
    vec2 v = vec2(source.x - rowShift(floor(source.y)), source.y);
    return texture2D(u_Tex0, proj0((u_ModelTransform * vec3(v, 1.0)).xy));
}

#include mainWithOutPosAndPerspective shuffle
