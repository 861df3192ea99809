// InfiniteGL: an endless field of reflective objects over the picture. The picture lies on the
// model plane z = 0 (as a 2D filter shows it, mirrored beyond its borders); on it stands one
// object per square cell of side 1 / u_Count: a sphere, a cube or a lying torus (u_Mode modulo 3),
// of radius u_Radius / 200 of the cell, varied per cell by u_Variability % (u_Seed picks the
// variation). The objects carry the picture's colour under their centre and are shaded and
// mirror the surroundings (bkg3d, u_BackgroundMode). Ray-marched.
precision highp float;
#include math
#include commonvar
#include commonfun
#include random
#include bkg3d

uniform mat4 u_Model3DTransform;
uniform mat4 u_InverseModel3DTransform;
uniform float u_Count;
uniform float u_Intensity;
uniform float u_Balance;

void modelRay(vec2 pos, out vec3 ro, out vec3 rd) {
    ro = (u_InverseModel3DTransform * vec4(0.0, 0.0, 0.0, 1.0)).xyz;
    rd = normalize(mat3(u_InverseModel3DTransform) * vec3(pos, -1.0));
}

// as the other 3D objects: u_Intensity = 100 - 2 * intensity brings the picture in over mid grey
// (intensity 0 to 50) and then shades it less (50 to 100); u_Balance = 100 - 2 * reflectivity is
// the share of the mirrored surroundings (bkg3d, u_BackgroundMode)
vec4 shade(vec3 picture, vec3 n, vec3 rd) {
    float opacity = clamp(1.0 - u_Intensity / 100.0, 0.0, 1.0);
    float unshaded = clamp(-u_Intensity / 100.0, 0.0, 1.0);
    float reflectivity = clamp((100.0 - u_Balance) / 200.0, 0.0, 1.0);
    vec3 light = normalize(mat3(u_InverseModel3DTransform) * vec3(-0.4, -0.6, 1.0));
    float diffuse = 0.45 + 0.55 * max(dot(n, light), 0.0);
    vec3 col = mix(vec3(0.5), picture, opacity) * mix(diffuse, 1.0, unshaded);
    col = mix(col, background(reflect(rd, n)).rgb, reflectivity);
    return vec4(col, 1.0);
}
uniform float u_Radius;
uniform float u_Variability;
uniform float u_Seed;
uniform int u_Mode;

float objectDistance(vec3 p) {
    float cell = 1.0 / max(u_Count, 1.0);
    vec2 id = floor(p.xy / cell);
    vec2 local = p.xy - (id + 0.5) * cell;
    float r = u_Radius / 200.0 * cell * (1.0 + u_Variability * 0.01 * (rand2relSeeded(id, u_Seed).x));
    vec3 q = vec3(local, p.z - r);
    int shape = int(mod(float(u_Mode), 3.0));
    if (shape == 1) {
        vec3 d = abs(q) - vec3(r * 0.8);
        return length(max(d, 0.0)) + min(max(d.x, max(d.y, d.z)), 0.0);
    }
    if (shape == 2) {
        vec2 t = vec2(length(q.xy) - r * 0.7, q.z);
        return length(t) - r * 0.3;
    }
    return length(q) - r;
}

vec3 objectNormal(vec3 p) {
    vec2 e = vec2(0.0005, 0.0);
    return normalize(vec3(objectDistance(p + e.xyy) - objectDistance(p - e.xyy),
                          objectDistance(p + e.yxy) - objectDistance(p - e.yxy),
                          objectDistance(p + e.yyx) - objectDistance(p - e.yyx)));
}

vec4 infinite(vec2 pos, vec2 outPos) {
    vec3 ro, rd;
    modelRay(pos, ro, rd);
    float t = 0.0;
    for (int i = 0; i < 160; i++) {
        vec3 p = ro + t * rd;
        float plane = p.z * sign(ro.z);
        float d = min(objectDistance(p), plane);
        if (d < 0.0005) {
            if (plane <= d + 0.0001) return texture2D(u_Tex0, proj0(p.xy));
            float cell = 1.0 / max(u_Count, 1.0);
            vec2 centre = (floor(p.xy / cell) + 0.5) * cell;
            return shade(texture2D(u_Tex0, proj0(centre)).rgb, objectNormal(p), rd);
        }
        // steps stay within a cell so that the neighbours' objects are not skipped
        t += min(d * 0.8, 0.3 / max(u_Count, 1.0));
        if (t > 30.0) break;
    }
    return background(rd);
}

#include mainWithOutPos infinite
