// Spiral3GL ("Spiral C"): the picture laid along the arms of a logarithmic spiral around the model
// centre (model_x/y, model_scale; model_angle turns the spiral), with wavy arms.
// Round the centre the picture's width goes once (the turn fraction t, 0..1); across the arms its
// height repeats: w = k * s + d * sin(2 pi k s) + u_Count * t, with s = log(r), and each unit of w
// is one picture height, so there are u_Count arms.
// u_Intensity (-100..100): the spiral's tightness k = 2^(intensity/50);
// u_Distortion (0..100): d = distortion/200, how far the arms wave to and fro;
// u_Mirror 1: the picture comes back mirrored within each arm and round the turn, so it meets
// itself without seams; u_Phase (tex_x) shifts the picture sideways, in picture units, as
// u_Tex0Transform is set without tex_x.
precision highp float;

#include math
#include commonvar
#include commonfun

uniform mat3 u_InverseModelTransform;
uniform float u_Intensity;
uniform float u_Distortion;
uniform float u_Count;
uniform float u_Phase;
uniform int u_Mirror;

// half the width and height of the whole picture in output units, where the fit in
// u_Tex0Transform puts it (the picture fills the output's height or width, whichever is tighter)
vec2 pictureHalfSize() {
    float inRatio = u_Tex0Dim.x / u_Tex0Dim.y;
    return vec2(max(inRatio, u_AspectRatio), max(1.0, u_AspectRatio / inRatio));
}

vec4 getColor(vec2 pos, vec2 outPos) {
    vec2 u = (u_InverseModelTransform * vec3(pos, 1.0)).xy;
    float r = max(length(u), 1e-6);
    float t = atan(u.x, u.y) / M_2PI + 0.5;
    float ks = exp2(u_Intensity / 50.0) * log(r);
    float w = ks + u_Distortion * 0.005 * sin(M_2PI * ks) + u_Count * t;
    float y = fract(w);
    float x = t;
    if (u_Mirror == 1) {
        y = 1.0 - abs(2.0 * y - 1.0);
        x = abs(2.0 * t - 1.0);
    }
    vec2 extent = pictureHalfSize();
    vec2 p = vec2((2.0 * x - 1.0) * extent.x + u_Phase, (2.0 * y - 1.0) * extent.y);
    return texture2D(u_Tex0, proj0(p));
}

#include mainWithOutPos getColor
