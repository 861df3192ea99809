// SphereGlobeGL: the picture wrapped around a sphere of radius 0.5 at the model position
// (longitude u_Count times around, latitude), seen from the viewer at the origin. From outside it
// is a see-through globe: u_Balance (0..100) is the share of the near side over the far side seen
// through it. From inside (model_scale under 0.5) the viewer sees the inner wall around him, a
// fisheye. u_Intensity (0..100) is the share of lighting in the shading. Black where rays miss.
precision highp float;
#include math
#include commonvar
#include commonfun

uniform mat4 u_Model3DTransform;
uniform mat4 u_InverseModel3DTransform;
uniform float u_Count;
uniform float u_Intensity;
uniform float u_Balance;

// The viewer is at the origin and looks down -z through (pos, -1), y down as in the picture.
// Rays are followed in model space.
void modelRay(vec2 pos, out vec3 ro, out vec3 rd) {
    ro = (u_InverseModel3DTransform * vec4(0.0, 0.0, 0.0, 1.0)).xyz;
    rd = normalize(mat3(u_InverseModel3DTransform) * vec3(pos, -1.0));
}

// The picture at the surface point p (on the unit sphere), lit from the viewer's upper left;
// n faces the viewer.
vec3 surface(vec3 p, vec3 n) {
    vec2 uv = vec2(0.5 + u_Count * atan(p.x, p.z) / M_2PI, 0.5 + asin(clamp(p.y, -1.0, 1.0)) / M_PI);
    vec3 light = normalize(mat3(u_InverseModel3DTransform) * vec3(-0.4, -0.6, 1.0));
    float diffuse = 0.3 + 0.7 * max(dot(n, light), 0.0);
    float shading = clamp(u_Intensity / 100.0, 0.0, 1.0);
    return texture2D(u_Tex0, uv).rgb * mix(1.0, diffuse, shading);
}

vec4 sphereGlobe(vec2 pos, vec2 outPos) {
    vec3 ro, rd;
    modelRay(pos, ro, rd);
    float r = 0.5;
    float b = dot(ro, rd);
    float c = dot(ro, ro) - r * r;
    float h = b * b - c;
    if (h < 0.0) return vec4(0.0, 0.0, 0.0, 1.0);
    float t1 = -b - sqrt(h);
    float t2 = -b + sqrt(h);
    if (t2 < 0.0) return vec4(0.0, 0.0, 0.0, 1.0);
    vec3 far = (ro + t2 * rd) / r;
    vec3 col = surface(far, -far);
    if (t1 > 0.0) {
        vec3 near = (ro + t1 * rd) / r;
        col = mix(col, surface(near, near), clamp(u_Balance / 100.0, 0.0, 1.0));
    }
    return vec4(col, 1.0);
}

#include mainWithOutPos sphereGlobe
