precision highp float;

// Quasi-gaussian blur, vertical pass (ColorAdjustGL's blur, and the two-pass gaussian blurs that run
// blur_quasi_gaussian_v then blur_quasi_gaussian_h): the picture (u_Tex0) averaged along the
// vertical line with gaussian weights (sigma half the radius), over a radius of u_Intensity pixels of a
// picture 400 pixels high, that is u_Intensity / 200 output units. At most 24 samples are taken on
// each side, spread evenly over the radius.

#include math
#include commonvar
#include commonfun

uniform float u_Intensity;

vec4 getColor(vec2 pos, vec2 outPos) {
    vec2 direction = vec2(0.0, 1.0);
    float radius = u_Intensity / 200.0;
    float pixel = 2.0 / u_outDim.y;
    vec4 sum = texture2D(u_Tex0, proj0(pos));
    if (radius < pixel * 0.5) {
        return sum;
    }
    float steps = min(ceil(radius / pixel), 24.0);
    float stepLength = radius / steps;
    float sigma = radius * 0.5;
    float weights = 1.0;
    for (int i = 1; i <= 24; ++i) {
        if (float(i) > steps) break;
        float d = float(i) * stepLength;
        float w = exp(-0.5 * d * d / (sigma * sigma));
        sum += w * (texture2D(u_Tex0, proj0(pos + direction * d)) + texture2D(u_Tex0, proj0(pos - direction * d)));
        weights += 2.0 * w;
    }
    return sum / weights;
}

#include mainWithOutPos getColor
