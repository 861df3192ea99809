// TorusMap: the view from inside a torus lined with the picture. The torus lies around the model y
// axis, ring radius 0.5 (the viewer, 0.5 in front of the model centre, is on the ring), tube
// radius u_Radius / 100; the picture is repeated u_Count times around the ring and once around the
// tube. u_Intensity = 100 - 2 * intensity darkens the walls with their distance (none from
// intensity 50 up); u_Balance = 100 - 2 * reflectivity gives the share of the surroundings
// (bkg3d, u_BackgroundMode) mirrored by the walls; u_Color is blended over the walls by
// u_Blend / 100 and its alpha. Ray-marched.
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
uniform float u_Blend;
uniform float u_Radius;
uniform vec4 u_Color;

float wallDistance(vec3 p) {
    vec2 q = vec2(length(p.xz) - 0.5, p.y);
    return abs(length(q) - u_Radius * 0.01);
}

vec3 wallNormal(vec3 p) {
    vec2 q = vec2(length(p.xz) - 0.5, p.y);
    vec2 radial = normalize(q);
    vec3 outward = vec3(normalize(p.xz).x * radial.x, radial.y, normalize(p.xz).y * radial.x);
    return length(q) < u_Radius * 0.01 ? -outward : outward;
}

vec4 torusMap(vec2 pos, vec2 outPos) {
    vec3 ro = (u_InverseModel3DTransform * vec4(0.0, 0.0, 0.0, 1.0)).xyz;
    vec3 rd = normalize(mat3(u_InverseModel3DTransform) * vec3(pos, -1.0));
    float t = 0.0;
    for (int i = 0; i < 160; i++) {
        vec3 p = ro + t * rd;
        float d = wallDistance(p);
        if (d < 0.0005) {
            vec2 q = vec2(length(p.xz) - 0.5, p.y);
            vec2 uv = vec2(u_Count * (0.5 + atan(p.z, p.x) / M_2PI), 0.5 + atan(q.y, q.x) / M_2PI);
            vec3 n = wallNormal(p);
            vec3 wall = texture2D(u_Tex0, uv).rgb;
            wall *= mix(1.0, 1.0 / (1.0 + 4.0 * t * t), clamp(u_Intensity / 100.0, 0.0, 1.0));
            wall = mix(wall, background(reflect(rd, n)).rgb, clamp((100.0 - u_Balance) / 200.0, 0.0, 1.0));
            wall = mix(wall, u_Color.rgb, u_Color.a * u_Blend * 0.01);
            return vec4(wall, 1.0);
        }
        t += d * 0.8;
        if (t > 20.0) break;
    }
    return background(rd);
}

#include mainWithOutPos torusMap
