precision highp float;
precision highp int;

// The picture broken into cells, each showing its piece of the picture turned about the cell
// centre (CellsWithRotationGL, the Broken Glass effect). The cells are those of a grid in model
// units (the inverse model transform takes the pixel there): one centre in each square, moved off
// its middle at random as far as variability says (0 regular, 100 up to half a square), the random
// pattern following the seed. A cell centre's radius varies at random by radius variability
// (percent); perturbation makes the borders ragged. Each cell turns its piece by a random angle of
// up to intensity percent of 45 degrees either way, zoomed about its centre by distortion (100
// doubles it). Pixelation bleeds the colour at the cell centre into the cell: all over when
// positive, from the borders in when negative.

#include math
#include commonvar
#include commonfun
#include random

uniform float u_RadiusVariability;
uniform float u_Variability;
uniform float u_Distortion;
uniform float u_Intensity;
uniform float u_Perturbation;
uniform float u_LowResColorBleed;
uniform float u_Seed;
uniform mat3 u_InverseModelTransform;

vec4 shards(vec2 pos, vec2 outPos) {
    vec2 u = (u_InverseModelTransform * vec3(pos, 1.0)).xy;
    // ragged borders: three octaves of smooth noise, as perlinDisplace adds them
    vec2 border = u;
    float amplitude = u_Perturbation * 0.005;
    float frequency = 1.0;
    for (int i = 0; i < 3; ++i) {
        border += amplitude * (interpolatedRand2(u * frequency) - 0.5) * 2.0;
        amplitude *= 0.5;
        frequency *= 2.2;
    }

    vec2 base = floor(border);
    float d1 = 1e10;
    float d2 = 1e10;
    vec2 id = base;
    vec2 centre = base + 0.5;
    for (int j = -1; j <= 1; ++j) {
        for (int i = -1; i <= 1; ++i) {
            vec2 cell = base + vec2(float(i), float(j));
            vec2 c = cell + 0.5 + u_Variability * 0.01 * rand2relSeeded(cell, u_Seed);
            float radius = 1.0 + u_RadiusVariability * 0.01 * rand2relSeeded(cell + vec2(53.0, 11.0), u_Seed).x;
            float d = length(border - c) / radius;
            if (d < d1) {
                d2 = d1;
                d1 = d;
                id = cell;
                centre = c;
            }
            else if (d < d2) {
                d2 = d;
            }
        }
    }

    float intensity = getMaskedParameter(u_Intensity, outPos);
    float angle = rand2relSeeded(id + vec2(17.0, 31.0), u_Seed).x * 2.0 * intensity * 0.01 * M_PI / 4.0;
    float ca = cos(angle);
    float sa = sin(angle);
    float zoom = 1.0 - 0.5 * u_Distortion * 0.01;
    vec2 w = (u - centre) * zoom;
    vec2 v = centre + vec2(ca * w.x - sa * w.y, sa * w.x + ca * w.y);
    vec4 col = texture2D(u_Tex0, proj0((u_ModelTransform * vec3(v, 1.0)).xy));

    if (u_LowResColorBleed != 0.0) {
        vec4 centreCol = texture2D(u_Tex0, proj0((u_ModelTransform * vec3(centre, 1.0)).xy));
        float k = u_LowResColorBleed * 0.01;
        float bleed = k > 0.0 ? k : -k * (1.0 - smoothstep(0.0, 0.5, d2 - d1));
        col = mix(col, centreCol, bleed);
    }
    return col;
}

#include mainWithOutPos shards
