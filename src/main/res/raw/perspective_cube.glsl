// CubeGL: a cube of side 1 at the model position, the picture on each face, shaded, mirroring
// the surroundings; the background (u_BackgroundMode, bkg3d include) around it.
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

vec4 cube(vec2 pos, vec2 outPos) {
    vec3 ro, rd;
    modelRay(pos, ro, rd);
    // slabs of the box -0.5..0.5
    vec3 inv = 1.0 / rd;
    vec3 t0 = (vec3(-0.5) - ro) * inv;
    vec3 t1 = (vec3(0.5) - ro) * inv;
    vec3 tmin = min(t0, t1);
    vec3 tmax = max(t0, t1);
    float tNear = max(tmin.x, max(tmin.y, tmin.z));
    float tFar = min(tmax.x, min(tmax.y, tmax.z));
    if (tNear > tFar || tNear < 0.0) return background(rd);
    vec3 p = ro + tNear * rd;
    vec3 n;
    vec2 face;
    if (tNear == tmin.x) { n = vec3(-sign(rd.x), 0.0, 0.0); face = vec2(-p.z * n.x, p.y); }
    else if (tNear == tmin.y) { n = vec3(0.0, -sign(rd.y), 0.0); face = vec2(p.x, -p.z * n.y); }
    else { n = vec3(0.0, 0.0, -sign(rd.z)); face = vec2(p.x * n.z, p.y); }
    return shade(texture2D(u_Tex0, face + 0.5).rgb, n, rd);
}

#include mainWithOutPos cube
