// WhirlGL: turns the picture around the model centre, most at the centre and not at all from the
// unit circle of the model frame (model_x/y, model_scale) on.
// u_Intensity (-100..100): turn at the centre, 100 = one full turn, the sign gives the direction;
// u_Balance (-100..100): where the turn sits: the turn falls as (1 - r)^e with e = 2^(1 - balance/50),
// so a positive balance spreads it towards the rim and a negative one gathers it at the centre;
// u_Shadows (0..100): darkens the picture where it is turned, by up to half at a half turn or more.
precision highp float;

#include math
#include commonvar
#include commonfun

uniform mat3 u_InverseModelTransform;
uniform float u_Intensity;
uniform float u_Balance;
uniform float u_Shadows;

vec4 getColor(vec2 pos, vec2 outPos) {
    vec2 u = (u_InverseModelTransform * vec3(pos, 1.0)).xy;
    float r = length(u);
    float angle = 0.0;
    if (r < 1.0) {
        angle = u_Intensity * 0.01 * M_2PI * pow(1.0 - r, exp2(1.0 - u_Balance / 50.0));
        float c = cos(angle);
        float s = sin(angle);
        u = vec2(c * u.x - s * u.y, s * u.x + c * u.y);
    }
    vec2 p = (u_ModelTransform * vec3(u, 1.0)).xy;
    vec4 color = texture2D(u_Tex0, proj0(p));
    float shade = 1.0 - u_Shadows * 0.01 * 0.5 * min(1.0, abs(angle) / M_PI);
    return vec4(color.rgb * shade, color.a);
}

#include mainWithOutPos getColor
