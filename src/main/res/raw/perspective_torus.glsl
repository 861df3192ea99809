// TorusGL: a torus facing the viewer (ring radius 1 around the model z axis, tube radius
// u_Radius / 100, its surface waved by u_Perturbation / 100), the picture wrapped once around
// the ring and around the tube, shaded and mirroring the surroundings; ray-marched. The
// background (u_BackgroundMode, bkg3d include) around it.
precision highp float;
#include math
#include commonvar
#include commonfun
#include bkg3d

uniform mat4 u_Model3DTransform;
uniform mat4 u_InverseModel3DTransform;
uniform float u_Count;
uniform float u_Intensity;
uniform float u_Balance;
uniform vec4 u_ObjectColor;
uniform vec4 u_GlowColor;
uniform vec4 u_BkgColor;

// The viewer is at the origin and looks down -z through (pos, -1), y down as in the picture.
// Rays are followed in model space, where the surroundings (background) are too.
void modelRay(vec2 pos, out vec3 ro, out vec3 rd) {
    ro = (u_InverseModel3DTransform * vec4(0.0, 0.0, 0.0, 1.0)).xyz;
    rd = normalize(mat3(u_InverseModel3DTransform) * vec3(pos, -1.0));
}

// u_Intensity = 100 - 2 * intensity: from intensity 0 to 50 the picture comes in over the object
// colour, from 50 to 100 it gets less shaded. u_Balance = 100 - 2 * reflectivity: the share of
// the surroundings (tinted by the background colour) mirrored by the surface; the glow colour
// lights the rims by the same share.
vec4 shade(vec3 picture, vec3 n, vec3 rd) {
    // without a source (no texture, u_Tex0Dim 0) the object colour alone
    float opacity = u_Tex0Dim.x > 0.0 ? clamp(1.0 - u_Intensity / 100.0, 0.0, 1.0) : 0.0;
    float unshaded = clamp(-u_Intensity / 100.0, 0.0, 1.0);
    float reflectivity = clamp((100.0 - u_Balance) / 200.0, 0.0, 1.0);
    vec3 light = normalize(mat3(u_InverseModel3DTransform) * vec3(-0.4, -0.6, 1.0));
    float diffuse = 0.45 + 0.55 * max(dot(n, light), 0.0);
    vec3 col = mix(u_ObjectColor.rgb, picture, opacity) * mix(diffuse, 1.0, unshaded);
    vec3 mirrored = background(reflect(rd, n)).rgb * u_BkgColor.rgb;
    float rim = pow(1.0 - abs(dot(n, rd)), 3.0);
    col = mix(col, mirrored, reflectivity) + u_GlowColor.rgb * rim * reflectivity;
    return vec4(col, 1.0);
}
uniform float u_Perturbation;
uniform float u_Radius;

float torusDistance(vec3 p) {
    vec2 q = vec2(length(p.xy) - 1.0, p.z);
    float wave = u_Perturbation * 0.01 * 0.3 * sin(6.0 * atan(p.y, p.x)) * sin(4.0 * atan(q.y, q.x));
    return length(q) - u_Radius * 0.01 * (1.0 + wave);
}

vec3 torusNormal(vec3 p) {
    vec2 e = vec2(0.001, 0.0);
    return normalize(vec3(torusDistance(p + e.xyy) - torusDistance(p - e.xyy),
                          torusDistance(p + e.yxy) - torusDistance(p - e.yxy),
                          torusDistance(p + e.yyx) - torusDistance(p - e.yyx)));
}

vec4 torus(vec2 pos, vec2 outPos) {
    vec3 ro, rd;
    modelRay(pos, ro, rd);
    float t = 0.0;
    for (int i = 0; i < 128; i++) {
        vec3 p = ro + t * rd;
        float d = torusDistance(p);
        if (d < 0.0005) {
            vec3 n = torusNormal(p);
            vec2 q = vec2(length(p.xy) - 1.0, p.z);
            vec2 uv = vec2(0.5 + atan(p.y, p.x) / M_2PI, 0.5 + atan(q.y, q.x) / M_2PI);
            return shade(texture2D(u_Tex0, uv).rgb, n, rd);
        }
        t += d * 0.7;
        if (t > 20.0) break;
    }
    return background(rd);
}

#include mainWithOutPos torus
