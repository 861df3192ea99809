// MarbleGL: marbled swirls: the picture is shifted by a smooth noise field made of u_Count
// octaves, each one twice as fine and half as strong as the one before.
// u_ModelTransform takes a picture position into the noise field (one noise cell per unit;
// model_scale is the number of cells per picture unit).
// u_Intensity: the filter sends intensity^2/100; the shift reaches up to 0.008 * u_Intensity
// picture units.
precision highp float;

#include math
#include commonvar
#include commonfun
#include random
#include smoothrandom

uniform float u_Intensity;
uniform int u_Count;

vec4 getColor(vec2 pos, vec2 outPos) {
    vec2 q = (u_ModelTransform * vec3(pos, 1.0)).xy;
    vec2 shift = vec2(0.0);
    float weight = 1.0;
    for (int i = 0; i < 10; ++i) {
        if (i >= u_Count) break;
        shift += weight * sineSurfaceRand2(q);
        q = q * 2.0 + vec2(3.7, 1.3);
        weight *= 0.5;
    }
    vec2 p = pos + u_Intensity * 0.008 * shift;
    return texture2D(u_Tex0, proj0(p));
}

#include mainWithOutPos getColor
