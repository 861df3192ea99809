precision highp float;
precision highp int;

// Round portals over the picture (Portals). In model units (the inverse model transform takes the
// pixel there) each unit square holds one portal, its centre and radius (0.2 to 0.4) at random
// after the seed. A portal opens on the portal of another square, a random whole number of
// squares away (up to intensity percent of 5 squares on each axis), and shows twice its own
// radius around it: that portal is seen in the middle, smaller, and what is seen through it goes
// on the same way, u_Count times in all.

#include math
#include commonvar
#include commonfun
#include random

uniform int u_Count;
uniform float u_Intensity;
uniform float u_Seed;
uniform mat3 u_InverseModelTransform;

vec2 portalCentre(vec2 cell) {
    return cell + 0.5 + 0.2 * rand2relSeeded(cell, u_Seed);
}

float portalRadius(vec2 cell) {
    return 0.3 + 0.2 * rand2relSeeded(cell + vec2(29.0, 43.0), u_Seed).x;
}

vec4 portals(vec2 pos, vec2 outPos) {
    vec2 u = (u_InverseModelTransform * vec3(pos, 1.0)).xy;
    float range = getMaskedParameter(u_Intensity, outPos) * 0.01 * 5.0;

    for (int i = 0; i < 100; ++i) {
        if (i >= u_Count) break;
        vec2 cell = floor(u);
        vec2 centre = portalCentre(cell);
        if (length(u - centre) >= portalRadius(cell)) break;
        vec2 target = cell + floor(rand2relSeeded(cell + vec2(7.0, 13.0), u_Seed) * 2.0 * range + 0.5);
        u = portalCentre(target) + (u - centre) * 2.0;
    }

    return texture2D(u_Tex0, proj0((u_ModelTransform * vec3(u, 1.0)).xy));
}

#include mainWithOutPos portals
