// HeightMapGL: the picture as a continuous height map. The picture lies in the model plane as a
// 2D filter would show it (proj0), its brightness (or the depth map u_Tex1's, when given) raised
// towards the viewer by u_Intensity / 100 (negative: pressed in; an intensity mask scales it per
// point); lit by a fixed light (a flat surface keeps the picture's colours), u_ColorScheme / 100
// turning the picture into a white surface; black around it. Ray-marched.
precision highp float;
#include math
#include commonvar
#include commonfun
#include tex 1

uniform mat4 u_Model3DTransform;
uniform mat4 u_InverseModel3DTransform;
uniform float u_Intensity;
uniform float u_ColorScheme;

#define STEPS 96

float luminance(vec3 c) {
    return dot(c, vec3(0.299, 0.587, 0.114));
}

// height, 0 to 1, of the plane point p (output coordinates, where proj0 places the picture)
float heightAt(vec2 p) {
    return u_Tex1Transform[2][2] != 0.0 ? luminance(texture2D(u_Tex1, proj1(p)).rgb) : luminance(texture2D(u_Tex0, proj0(p)).rgb);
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

// normal of the surface z = depth * height, the slopes taken over one texel
vec3 surfaceNormal(vec2 p, float depth) {
    float e = 2.0 / u_Tex0Dim.y;
    float dx = heightAt(p + vec2(e, 0.0)) - heightAt(p - vec2(e, 0.0));
    float dy = heightAt(p + vec2(0.0, e)) - heightAt(p - vec2(0.0, e));
    return normalize(vec3(-depth * dx / (2.0 * e), -depth * dy / (2.0 * e), 1.0));
}

vec4 heightMap(vec2 pos, vec2 outPos) {
    vec3 ro = (u_InverseModel3DTransform * vec4(0.0, 0.0, 0.0, 1.0)).xyz;
    vec3 rd = normalize(mat3(u_InverseModel3DTransform) * vec3(pos, -1.0));
    float depth = getMaskedParameter(u_Intensity, outPos) * 0.01;
    vec3 p;
    if (!hitSurface(ro, rd, depth, p)) {
        return vec4(0.0, 0.0, 0.0, 1.0);
    }
    vec3 n = surfaceNormal(p.xy, depth);
    // a fixed light from the upper left, in front (ambient 0.35 plus 0.65 of the light), measured
    // against the flat picture's, so a flat surface (intensity 0, or outside the mask) keeps the
    // picture's colours
    vec3 l = normalize(vec3(-0.4, -0.6, 1.0));
    float diffuse = (0.35 + 0.65 * max(dot(n, l), 0.0)) / (0.35 + 0.65 * l.z);
    vec3 surface = mix(texture2D(u_Tex0, proj0(p.xy)).rgb, vec3(1.0), u_ColorScheme * 0.01);
    return vec4(surface * diffuse, 1.0);
}

#include mainWithOutPos heightMap
