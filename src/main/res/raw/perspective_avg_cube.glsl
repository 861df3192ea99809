// AvgCubeGL: the picture as cubes of its averaged colours. The picture lies in the model plane
// as a 2D filter shows it (proj0), cut into square cells of side |u_Intensity| / 100 (half a
// picture height at 100); on each cell stands a box of the cell's mean colour, as high as the
// cell's mean brightness times the cell side (pressed in for a negative intensity).
// u_Dampening / 100 lowers the boxes towards the borders. Lit by a fixed light from the upper
// left; black around the picture. Ray-marched.
precision highp float;
#include math
#include commonvar
#include commonfun

uniform mat4 u_Model3DTransform;
uniform mat4 u_InverseModel3DTransform;
uniform float u_Intensity;
uniform float u_Dampening;

#define STEPS 128


float luminance(vec3 c) {
    return dot(c, vec3(0.299, 0.587, 0.114));
}

// side of the square cells: |u_Intensity| / 200 of the picture height
float cellSize() {
    return max(abs(u_Intensity), 0.2) * 0.01;
}

vec2 cellCentre(vec2 p) {
    float s = cellSize();
    return (floor(p / s) + 0.5) * s;
}

// x: the cell's mean brightness, y: its brightness spread (standard deviation, doubled), over
// 4 x 4 samples; the mean colour in colour
vec2 cellStatistics(vec2 centre, out vec3 colour) {
    float s = cellSize();
    vec3 sum = vec3(0.0);
    float l = 0.0;
    float l2 = 0.0;
    for (int j = 0; j < 4; j++) {
        for (int i = 0; i < 4; i++) {
            vec3 c = texture2D(u_Tex0, proj0(centre + (vec2(float(i), float(j)) - 1.5) * s * 0.25)).rgb;
            float y = luminance(c);
            sum += c;
            l += y;
            l2 += y * y;
        }
    }
    colour = sum / 16.0;
    float mean = l / 16.0;
    return vec2(mean, 2.0 * sqrt(max(l2 / 16.0 - mean * mean, 0.0)));
}

// height of the box over p (0 to 1 of the cell side), lowered towards the borders by dampening
float boxHeight(vec2 p) {
    vec2 centre = cellCentre(p);
    vec3 colour;
    vec2 stats = cellStatistics(centre, colour);
    float h = min(stats.x, 1.0);
    return h * (1.0 - u_Dampening * 0.01 * min(1.0, length(centre)));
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
        if (side * (p.z - depth * boxHeight(p.xy)) <= 0.0) {
            float a = max(t0, t - dt);
            for (int j = 0; j < 6; j++) {
                float m = 0.5 * (a + t);
                vec3 q = ro + m * rd;
                if (side * (q.z - depth * boxHeight(q.xy)) <= 0.0) t = m; else a = m;
            }
            hit = ro + t * rd;
            return insidePicture(hit.xy);
        }
        t += dt;
    }
    return false;
}

vec4 cubes(vec2 pos, vec2 outPos) {
    vec3 ro = (u_InverseModel3DTransform * vec4(0.0, 0.0, 0.0, 1.0)).xyz;
    vec3 rd = normalize(mat3(u_InverseModel3DTransform) * vec3(pos, -1.0));
    float depth = cellSize() * sign(u_Intensity);
    vec3 p;
    if (!hitSurface(ro, rd, depth, p)) return vec4(0.0, 0.0, 0.0, 1.0);
    vec3 colour;
    cellStatistics(cellCentre(p.xy), colour);
    // the top of a box, or the wall the ray went through from the neighbouring cell
    vec3 n = vec3(0.0, 0.0, sign(depth));
    if (abs(p.z - depth * boxHeight(p.xy)) > 0.02 * abs(depth)) {
        vec2 local = (p.xy - cellCentre(p.xy)) / cellSize();
        n = abs(local.x) > abs(local.y) ? vec3(sign(local.x), 0.0, 0.0) : vec3(0.0, sign(local.y), 0.0);
    }
    vec3 l = normalize(mat3(u_InverseModel3DTransform) * vec3(-0.4, -0.6, 1.0));
    return vec4(colour * (0.45 + 0.55 * max(dot(n, l), 0.0)), 1.0);
}

#include mainWithOutPos cubes
