// CausticsGL: the network of bright lines that light makes through rippled water, in the model
// frame (model_x/y/scale/angle), in u_Color1, added to the picture with u_Intensity/100.
// u_Regularity (0..100): the lower, the more the ripples are bent; u_Dispersion (0..100) splits
// the network per colour channel; u_Vignetting (0..100) fades it out toward the frame's edge;
// u_Seed moves the waves.
precision highp float;

#include math
#include commonvar
#include commonfun

uniform mat3 u_InverseModelTransform;
uniform float u_Intensity;
uniform float u_Seed;
uniform float u_Dispersion;
uniform float u_Regularity;
uniform float u_Vignetting;
uniform vec4 u_Color1;

float caustic(vec2 u) {
    // The network repeats with the unit square of the model frame.
    vec2 p = mod(u * M_PI, M_2PI) - 250.0;
    vec2 i = p;
    float c = 1.0;
    float bend = 1.0 + (100.0 - u_Regularity) * 0.02;
    for (int n = 0; n < 5; n++) {
        float t = (u_Seed + 10.0) * (1.0 - 3.5 / float(n + 1));
        i = p + vec2(cos(t - i.x) + sin(t + i.y), sin(t - i.y) + cos(t + i.x)) * bend;
        c += 1.0 / length(vec2(p.x / (sin(i.x + t) / 0.005), p.y / (cos(i.y + t) / 0.005)));
    }
    c /= 5.0;
    c = 1.17 - pow(c, 1.4);
    return clamp(pow(abs(c), 8.0), 0.0, 1.0);
}

vec4 getColor(vec2 pos, vec2 outPos) {
    vec2 u = (u_InverseModelTransform * vec3(pos, 1.0)).xy;
    float d = u_Dispersion * 0.0005;
    vec3 light = vec3(caustic(u - vec2(d, 0.0)), caustic(u), caustic(u + vec2(d, 0.0)));
    float vignette = 1.0 - u_Vignetting * 0.01 * smoothstep(0.3, 1.0, length(u));
    vec4 c = texture2D(u_Tex0, proj0(pos));
    return vec4(clamp(c.rgb + light * u_Color1.rgb * u_Color1.a * vignette * u_Intensity * 0.01, 0.0, 1.0), c.a);
}

#include mainWithOutPos getColor
