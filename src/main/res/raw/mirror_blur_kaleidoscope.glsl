precision highp float;

#include math
#include commonvar
#include commonfun
#include perspective
#include hexagon

// BlurKaleidoscopeGL: the hexagon kaleidoscope of mirror_hex_kaleidoscope (twelve mirrored wedges
// per hexagon, hexagons one unit apart in the model frame), blurred and darkened from each cell's
// centre towards its edge: at the edge the blur radius is u_Blur/1000 units and the light is
// lowered by u_Vignetting percent. u_Offset (-100..100) pushes the picture out from (or into) the
// cell centres by up to half a unit.
uniform float u_Blur;
uniform float u_Vignetting;
uniform float u_Offset;

vec2 foldHexagon(vec2 p, float w) {
    float r = length(p);
    float a = getVecAngle(p, r) - M_PI / 6.0;
    float k = floor(a / w);
    float f = a - k * w;
    if (fmod(k, 2.0) >= 1.0) f = w - f;
    f += M_PI / 6.0;
    return r * vec2(cos(f), sin(f));
}

vec4 blurKaleidoscope(vec2 pos, vec2 outPos) {
    vec2 local = (u_ModelTransform * vec3(pos, 1.0)).xy;
    vec2 cell = hexCoords(local).xy;
    // 0 at the cell centre, 1 on its edge
    float edge = 2.0 * hexDist(cell);

    vec2 p = foldHexagon(cell, M_PI / 6.0);
    float r = length(p);
    if (r > 0.0) p += p / r * u_Offset * 0.005;

    // 16 samples spread over a disc (golden angle spiral)
    float blurRadius = u_Blur * 0.001 * edge;
    vec4 c = vec4(0.0);
    for (int i = 0; i < 16; i++) {
        float fi = float(i);
        float a = fi * 2.399963;
        vec2 d = blurRadius * sqrt((fi + 0.5) / 16.0) * vec2(cos(a), sin(a));
        c += texture2D(u_Tex0, proj0(p + d));
    }
    c /= 16.0;

    c.rgb *= 1.0 - u_Vignetting * 0.01 * edge * edge;
    return c;
}

#include mainWithOutPosAndPerspective blurKaleidoscope
