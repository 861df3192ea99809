// HeightMapReflectLightGL (Quicksilver 3D, light version): as
// perspective_continuous_height_map_reflective without depth map, background image and surface
// smoothness; the filter sends no background mode, so the surroundings are the bkg3d sphere map
// (mode 0) of the picture. Ray-marched in fewer steps.
precision highp float;
#include math
#include commonvar
#include commonfun
#include bkg3d

uniform mat4 u_Model3DTransform;
uniform mat4 u_InverseModel3DTransform;
uniform float u_Intensity;
uniform float u_ColorScheme;
uniform float u_Shadows;
uniform float u_LSDistance;
uniform mat4 u_LightSourceTransform;
uniform vec4 u_AmbientColor;
uniform vec4 u_SourceColor;
uniform float u_Gamma;
uniform float u_Specular;
uniform float u_NormalSmoothing;

#define STEPS 48
#define SMOOTHING u_NormalSmoothing

float luminance(vec3 c) {
    return dot(c, vec3(0.299, 0.587, 0.114));
}

// height, 0 to 1, of the plane point p (output coordinates, where proj0 places the picture)
float heightAt(vec2 p) {
    float h = luminance(texture2D(u_Tex0, proj0(p)).rgb);
    h = pow(h, exp2(-u_Gamma / 50.0));
    return h;
}

bool insidePicture(vec2 p) {
    vec2 uv = proj0(p);
    return uv.x >= 0.0 && uv.x <= 1.0 && uv.y >= 0.0 && uv.y <= 1.0;
}

// first point where the ray (model space) meets the surface z = depth * height, marched through
// the slab between 0 and depth, then bisected; false when it misses the picture
bool hitSurface(vec3 ro, vec3 rd, float depth, out vec3 hit) {
    float zLow = min(0.0, depth) - 0.0001;
    float zHigh = max(0.0, depth) + 0.0001;
    if (abs(rd.z) < 1e-5) return false;
    float ta = (zHigh - ro.z) / rd.z;
    float tb = (zLow - ro.z) / rd.z;
    float t0 = max(0.0, min(ta, tb));
    float t1 = max(ta, tb);
    if (t1 < 0.0) return false;
    float side = ro.z > depth * 0.5 ? 1.0 : -1.0;
    float dt = (t1 - t0) / float(STEPS);
    float t = t0;
    for (int i = 0; i <= STEPS; i++) {
        vec3 p = ro + t * rd;
        if (side * (p.z - depth * heightAt(p.xy)) <= 0.0) {
            float a = max(t0, t - dt);
            for (int j = 0; j < 6; j++) {
                float m = 0.5 * (a + t);
                vec3 q = ro + m * rd;
                if (side * (q.z - depth * heightAt(q.xy)) <= 0.0) t = m; else a = m;
            }
            hit = ro + t * rd;
            return insidePicture(hit.xy);
        }
        t += dt;
    }
    return false;
}

// normal of the surface z = depth * height, the slopes taken over (1 + normal smoothing / 10) texels
vec3 surfaceNormal(vec2 p, float depth) {
    float e = (1.0 + SMOOTHING / 10.0) * 2.0 / u_Tex0Dim.y;
    float dx = heightAt(p + vec2(e, 0.0)) - heightAt(p - vec2(e, 0.0));
    float dy = heightAt(p + vec2(0.0, e)) - heightAt(p - vec2(0.0, e));
    return normalize(vec3(-depth * dx / (2.0 * e), -depth * dy / (2.0 * e), 1.0));
}

vec3 lightPosition() {
    vec3 camera = (u_LightSourceTransform * vec4(0.0, 0.0, 0.0, 1.0)).xyz;
    return (u_InverseModel3DTransform * vec4(camera, 1.0)).xyz;
}

// 1 when the light reaches p, 1 - shadows / 100 when the surface hides it
float shadowAt(vec3 p, vec3 l, float depth) {
    if (u_Shadows <= 0.0 || depth == 0.0) return 1.0;
    for (int i = 1; i <= 32; i++) {
        vec3 q = p + l * (float(i) * 0.02 * abs(depth) / max(abs(l.z), 0.05));
        if ((q.z - depth * heightAt(q.xy)) * sign(depth) < -0.0001) return 1.0 - u_Shadows * 0.01;
        if (abs(q.z) > abs(depth)) break;
    }
    return 1.0;
}

// the light: ambient colour plus a white point light tinted by the source colour, a specular
// highlight of strength specular / 100
vec3 lit(vec3 surface, vec3 p, vec3 n, vec3 rd, float depth) {
    vec3 l = normalize(lightPosition() - p);
    float diffuse = max(dot(n, l), 0.0) * shadowAt(p, l, depth);
    float spec = u_Specular * 0.01 * pow(max(dot(reflect(-l, n), -rd), 0.0), 32.0);
    return surface * (u_AmbientColor.rgb + diffuse * (vec3(1.0) + u_SourceColor.rgb)) + spec;
}

vec4 quicksilver(vec2 pos, vec2 outPos) {
    vec3 ro = (u_InverseModel3DTransform * vec4(0.0, 0.0, 0.0, 1.0)).xyz;
    vec3 rd = normalize(mat3(u_InverseModel3DTransform) * vec3(pos, -1.0));
    float depth = u_Intensity * 0.01;
    vec3 p;
    if (!hitSurface(ro, rd, depth, p)) return background(rd);
    vec3 n = surfaceNormal(p.xy, depth);
    vec3 tint = mix(vec3(1.0), texture2D(u_Tex0, proj0(p.xy)).rgb, u_ColorScheme * 0.01);
    vec3 mirrored = background(reflect(rd, n)).rgb * tint;
    return vec4(lit(mirrored, p, n, rd, depth), 1.0);
}

#include mainWithOutPos quicksilver
