precision highp float;

// Vignette blur (first pass of ColorAdjustGL and ColorAdjustGL2 when blur_vignetting is set): the
// picture (u_Tex0) blurred by a radius that is 0 around the centre and grows towards the borders,
// up to u_BlurVignetting (0..1) times 5 percent of the output height at the corners. The vignette
// is centred and sized by the model transform (u_InverseModelTransform takes a position into its
// frame, where the output's corner is at distance 1 with scale 1). The blur averages 32 samples
// on a spiral over the disc of that radius. The mask, when one is bound, limits the result.

#include math
#include commonvar
#include commonfun

uniform mat3 u_InverseModelTransform;
uniform float u_BlurVignetting;

vec4 getColor(vec2 pos, vec2 outPos) {
    vec2 v = (u_InverseModelTransform * vec3(pos, 1.0)).xy;
    float d = length(v) / length(vec2(u_AspectRatio, 1.0));
    float radius = u_BlurVignetting * 0.1 * smoothstep(0.2, 1.0, d);
    if (radius * u_outDim.y < 1.0) {
        return texture2D(u_Tex0, proj0(pos));
    }
    vec4 sum = texture2D(u_Tex0, proj0(pos));
    for (int i = 1; i < 32; ++i) {
        float k = float(i);
        // golden angle spiral, evenly spread over the disc
        float r = radius * sqrt(k / 31.0);
        float a = k * 2.39996323;
        sum += texture2D(u_Tex0, proj0(pos + r * vec2(cos(a), sin(a))));
    }
    return sum / 32.0;
}

#include mainWithOutPos getColor
