// Mandelbrot3DGL: a reflective three-dimensional Mandelbrot solid (the power 8 "bulb", 3 + u_Count
// iterations, scaled to about 0.5 around the model centre) over the picture. Its surface carries
// the picture (by the direction from the centre), shaded and mirroring the surroundings; the
// background (bkg3d, u_BackgroundMode) around it. Ray-marched with the distance estimate.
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

float bulbDistance(vec3 p) {
    p /= 0.45;
    vec3 z = p;
    float dr = 1.0;
    float r = length(z);
    for (int i = 0; i < 13; i++) {
        if (float(i) >= 3.0 + u_Count || r > 2.0) break;
        float theta = acos(clamp(z.z / r, -1.0, 1.0)) * 8.0;
        float phi = atan(z.y, z.x) * 8.0;
        dr = 8.0 * pow(r, 7.0) * dr + 1.0;
        z = pow(r, 8.0) * vec3(sin(theta) * cos(phi), sin(theta) * sin(phi), cos(theta)) + p;
        r = length(z);
    }
    return 0.5 * log(max(r, 1e-6)) * r / dr * 0.45;
}

vec3 bulbNormal(vec3 p) {
    vec2 e = vec2(0.0005, 0.0);
    return normalize(vec3(bulbDistance(p + e.xyy) - bulbDistance(p - e.xyy),
                          bulbDistance(p + e.yxy) - bulbDistance(p - e.yxy),
                          bulbDistance(p + e.yyx) - bulbDistance(p - e.yyx)));
}

vec4 mandelbrot3d(vec2 pos, vec2 outPos) {
    vec3 ro, rd;
    modelRay(pos, ro, rd);
    // start on the sphere of radius 0.7 that holds the solid
    float b = dot(ro, rd);
    float h = b * b - dot(ro, ro) + 0.49;
    if (h < 0.0) return background(rd);
    float t = max(0.0, -b - sqrt(h));
    float tEnd = -b + sqrt(h);
    for (int i = 0; i < 160; i++) {
        vec3 p = ro + t * rd;
        float d = bulbDistance(p);
        if (d < 0.0005) {
            vec3 s = normalize(p);
            vec2 uv = vec2(0.5 + atan(s.x, s.z) / M_2PI, 0.5 + asin(clamp(s.y, -1.0, 1.0)) / M_PI);
            return shade(texture2D(u_Tex0, uv).rgb, bulbNormal(p), rd);
        }
        t += d;
        if (t > tEnd) break;
    }
    return background(rd);
}

#include mainWithOutPos mandelbrot3d
