// MetaballsGL: up to 27 metaballs (u_Spheres, u_SphereCount) melting into one surface, the
// picture wrapped around it from the model centre, shaded and mirroring the surroundings;
// ray-marched. The background (u_BackgroundMode, bkg3d include) around it.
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
uniform vec4 u_Spheres[27];
uniform int u_SphereCount;

// the metaball field: each ball (centre xyz, weight w) adds w^2 / d^2; the surface is where the
// field reaches 9, where a lone ball has radius w / 3
float field(vec3 p) {
    float f = 0.0;
    for (int i = 0; i < 27; i++) {
        if (i >= u_SphereCount) break;
        vec3 d = p - u_Spheres[i].xyz;
        f += u_Spheres[i].w * u_Spheres[i].w / max(dot(d, d), 1e-6);
    }
    return f;
}

vec3 fieldNormal(vec3 p) {
    vec3 g = vec3(0.0);
    for (int i = 0; i < 27; i++) {
        if (i >= u_SphereCount) break;
        vec3 d = p - u_Spheres[i].xyz;
        float r2 = max(dot(d, d), 1e-6);
        g += u_Spheres[i].w * u_Spheres[i].w * d / (r2 * r2);
    }
    return normalize(g);
}

vec4 metaballs(vec2 pos, vec2 outPos) {
    vec3 ro, rd;
    modelRay(pos, ro, rd);
    // march through the sphere of radius 3 around the model centre in steps of 0.03, then bisect
    float b = dot(ro, rd);
    float h = b * b - dot(ro, ro) + 9.0;
    if (h < 0.0) return background(rd);
    float t = max(0.0, -b - sqrt(h));
    float tEnd = -b + sqrt(h);
    for (int i = 0; i < 200; i++) {
        if (t > tEnd) break;
        if (field(ro + t * rd) >= 9.0) {
            float t0 = t - 0.03;
            for (int j = 0; j < 8; j++) {
                float tm = 0.5 * (t0 + t);
                if (field(ro + tm * rd) >= 9.0) t = tm; else t0 = tm;
            }
            vec3 p = ro + t * rd;
            vec3 n = fieldNormal(p);
            vec3 s = normalize(p);
            vec2 uv = vec2(0.5 + atan(s.x, s.z) / M_2PI, 0.5 + asin(clamp(s.y, -1.0, 1.0)) / M_PI);
            return shade(texture2D(u_Tex0, uv).rgb, n, rd);
        }
        t += 0.03;
    }
    return background(rd);
}

#include mainWithOutPos metaballs
