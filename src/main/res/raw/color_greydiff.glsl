// The difference of two blurs of one picture (u_Tex0 blurred more, u_Tex1 less; the
// DelaunayTriangulate edge map): grey, white where the brightness of the two differs most.
precision highp float;
#include math
#include commonvar
#include commonfun
#include tex 1

vec4 greyDiff(vec2 p) {
    vec3 weights = vec3(0.299, 0.587, 0.114);
    float d = abs(dot(texture2D(u_Tex1, proj1(p)).rgb, weights) - dot(texture2D(u_Tex0, proj0(p)).rgb, weights));
    float g = clamp(d * 4.0, 0.0, 1.0);
    return vec4(g, g, g, 1.0);
}

#include mainPerPixel greyDiff
