// AvgCubeGL: a cube of the picture's averaged colours. The solid cube of side 1 around the model
// centre holds at (x, y, z) the picture around (x, y) averaged over a square that grows from
// nothing at the front (z = 0.5) to |u_Intensity| / 100 of the picture at the back; the visible
// faces show it. u_Dampening / 100 darkens with the depth in the cube. Black around it.
precision highp float;
#include math
#include commonvar
#include commonfun

uniform mat4 u_Model3DTransform;
uniform mat4 u_InverseModel3DTransform;
uniform float u_Intensity;
uniform float u_Dampening;

vec3 averaged(vec3 p) {
    vec2 uv = p.xy + 0.5;
    float radius = (0.5 - p.z) * abs(u_Intensity) * 0.01;
    vec3 sum = vec3(0.0);
    for (int j = -2; j <= 2; j++) {
        for (int i = -2; i <= 2; i++) {
            sum += texture2D(u_Tex0, uv + vec2(float(i), float(j)) * radius * 0.5).rgb;
        }
    }
    return sum / 25.0;
}

vec4 avgCube(vec2 pos, vec2 outPos) {
    vec3 ro = (u_InverseModel3DTransform * vec4(0.0, 0.0, 0.0, 1.0)).xyz;
    vec3 rd = normalize(mat3(u_InverseModel3DTransform) * vec3(pos, -1.0));
    vec3 inv = 1.0 / rd;
    vec3 t0 = (vec3(-0.5) - ro) * inv;
    vec3 t1 = (vec3(0.5) - ro) * inv;
    vec3 tmin = min(t0, t1);
    vec3 tmax = max(t0, t1);
    float tNear = max(tmin.x, max(tmin.y, tmin.z));
    float tFar = min(tmax.x, min(tmax.y, tmax.z));
    if (tNear > tFar || tNear < 0.0) return vec4(0.0, 0.0, 0.0, 1.0);
    vec3 p = clamp(ro + tNear * rd, -0.5, 0.5);
    vec3 col = averaged(p) * (1.0 - u_Dampening * 0.01 * (0.5 - p.z));
    return vec4(col, 1.0);
}

#include mainWithOutPos avgCube
