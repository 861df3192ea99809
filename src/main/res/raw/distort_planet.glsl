// PlanetGL: rolls the picture into a little planet around the model centre: the picture's width
// goes once around the centre and its height out from it, the bottom row at the centre and the top
// row on the unit circle of the model frame (model_x/y, model_scale; model_angle turns it).
// The picture is read through u_Tex0Transform, which the filter sets without tex_x; u_Phase
// (tex_x) shifts it sideways instead, in picture units.
// u_Mirror 1: the picture goes round once per half turn and comes back mirrored, so it meets
// itself without a seam.
// u_Intensity (-100..100): twists the wrap, by half a turn per frame unit at 100;
// u_Blend (0..100): fades the two sides of the seam into each other, over up to half the turn;
// u_Dampening (0..100): weighs the wrap against the plain picture by the radius, as the shapeMain
// include does.
precision highp float;

#include math
#include commonvar
#include commonfun

uniform mat3 u_InverseModelTransform;
uniform float u_Intensity;
uniform float u_Dampening;
uniform float u_Blend;
uniform float u_Phase;
uniform int u_Mirror;

float dampen(float r) {
    if (u_Dampening < 0.0) return 1.0 + u_Dampening * 0.01 * min(1.0, r);
    if (u_Dampening > 0.0) return 1.0 - u_Dampening * 0.01 * (1.0 - min(1.0, r));
    return 1.0;
}

// half the width and height of the whole picture in output units, where the fit in
// u_Tex0Transform puts it (the picture fills the output's height or width, whichever is tighter)
vec2 pictureHalfSize() {
    float inRatio = u_Tex0Dim.x / u_Tex0Dim.y;
    return vec2(max(inRatio, u_AspectRatio), max(1.0, u_AspectRatio / inRatio));
}

// picture position for the turn fraction t (0..1 round the centre) at radius r
vec2 polarPos(float t, float r) {
    float x = u_Mirror == 1 ? abs(2.0 * t - 1.0) : t;
    vec2 extent = pictureHalfSize();
    return vec2((2.0 * x - 1.0) * extent.x + u_Phase, (1.0 - 2.0 * r) * extent.y);
}

vec4 getColor(vec2 pos, vec2 outPos) {
    vec2 u = (u_InverseModelTransform * vec3(pos, 1.0)).xy;
    float r = length(u);
    // the turn starts downwards, so the middle of the picture stands upright above the centre
    float t = fract(atan(u.x, -u.y) / M_2PI + 0.5 + u_Intensity * 0.005 * r);
    float k = dampen(r);
    vec4 color = texture2D(u_Tex0, proj0(mix(pos, polarPos(t, r), k)));
    if (u_Blend > 0.0 && u_Mirror == 0) {
        float width = u_Blend * 0.005;
        float e = min(t, 1.0 - t);
        if (e < width) {
            vec4 other = texture2D(u_Tex0, proj0(mix(pos, polarPos(1.0 - t, r), k)));
            color = mix(color, other, 0.5 * (1.0 - e / width));
        }
    }
    return color;
}

#include mainWithOutPos getColor
