// StatisticalCubeGL: the colours of the picture as a cloud in the RGB cube. 32 x 32 samples of
// the picture are placed at their colour (red along x, green along y, blue along z, the cube of
// side 1 around the model centre) and drawn as round dots of their colour, radius growing with
// |u_Intensity| (intensity -100..100); u_Dampening / 100 dims the far dots. The cube's edges are
// drawn faintly on black.
precision highp float;
#include math
#include commonvar
#include commonfun

uniform mat4 u_Model3DTransform;
uniform mat4 u_InverseModel3DTransform;
uniform float u_Intensity;
uniform float u_Dampening;

vec4 statisticalCube(vec2 pos, vec2 outPos) {
    vec3 ro = (u_InverseModel3DTransform * vec4(0.0, 0.0, 0.0, 1.0)).xyz;
    vec3 rd = normalize(mat3(u_InverseModel3DTransform) * vec3(pos, -1.0));
    float size = 0.004 * (1.0 + abs(u_Intensity) * 0.2);
    vec3 sum = vec3(0.0);
    float weight = 0.0;
    for (int j = 0; j < 32; j++) {
        for (int i = 0; i < 32; i++) {
            vec2 uv = (vec2(float(i), float(j)) + 0.5) / 32.0;
            vec3 c = texture2D(u_Tex0, uv).rgb;
            vec3 p = c - 0.5;
            float t = dot(p - ro, rd);
            float d = length(p - ro - t * rd);
            if (d < size && t > 0.0) {
                float w = 1.0 - u_Dampening * 0.01 * clamp((t - length(ro) + 0.87) / 1.73, 0.0, 1.0);
                sum += c * w;
                weight += 1.0;
            }
        }
    }
    vec3 col = weight > 0.0 ? sum / weight : vec3(0.0);
    // faint edges: where the ray passes close to two faces of the cube at once
    vec3 inv = 1.0 / rd;
    vec3 t0 = (vec3(-0.5) - ro) * inv;
    vec3 t1 = (vec3(0.5) - ro) * inv;
    vec3 tmin = min(t0, t1);
    vec3 tmax = max(t0, t1);
    float tNear = max(tmin.x, max(tmin.y, tmin.z));
    float tFar = min(tmax.x, min(tmax.y, tmax.z));
    if (tNear < tFar && tNear > 0.0) {
        vec3 a = abs(ro + tNear * rd);
        vec3 b = abs(ro + tFar * rd);
        float edge = max(step(0.49, min(a.x, a.y)) + step(0.49, min(a.y, a.z)) + step(0.49, min(a.x, a.z)),
                         step(0.49, min(b.x, b.y)) + step(0.49, min(b.y, b.z)) + step(0.49, min(b.x, b.z)));
        if (weight == 0.0 && edge > 0.0) col = vec3(0.3);
    }
    return vec4(col, 1.0);
}

#include mainWithOutPos statisticalCube
