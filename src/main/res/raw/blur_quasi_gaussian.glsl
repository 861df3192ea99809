precision highp float;

// Quasi-gaussian blur in one pass (GaussianBlurOnePass, and GaussianBlurTwoPass3's one-pass
// branch): the picture (u_Tex0) averaged over a square around each point with gaussian weights
// (sigma half the radius), over a radius of u_Intensity pixels of a picture 400 pixels high, that
// is u_Intensity / 200 output units; an intensity mask scales the radius per point. At most 12
// samples are taken on each side along each axis, spread evenly over the radius.

#include math
#include commonvar
#include commonfun

uniform float u_Intensity;

vec4 getColor(vec2 pos, vec2 outPos) {
    float radius = getMaskedParameter(u_Intensity, outPos) / 200.0;
    float pixel = 2.0 / u_outDim.y;
    if (radius < pixel * 0.5) {
        return texture2D(u_Tex0, proj0(pos));
    }
    float steps = min(ceil(radius / pixel), 12.0);
    float stepLength = radius / steps;
    float sigma = radius * 0.5;
    vec4 sum = vec4(0.0);
    float weights = 0.0;
    for (int i = -12; i <= 12; ++i) {
        if (abs(float(i)) > steps) continue;
        for (int j = -12; j <= 12; ++j) {
            if (abs(float(j)) > steps) continue;
            vec2 d = vec2(float(i), float(j)) * stepLength;
            float w = exp(-0.5 * dot(d, d) / (sigma * sigma));
            sum += w * texture2D(u_Tex0, proj0(pos + d));
            weights += w;
        }
    }
    return sum / weights;
}

#include mainWithOutPos getColor
