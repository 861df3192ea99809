// HeightMapLightingGLTest2 (the simplified height map type): the picture on the model plane, lit
// as a height map without tracing its relief: the ray meets the flat plane and the brightness
// only bends the normals (depth u_Intensity / 100) and casts shadows. Light, colours and normal
// settings as in perspective_continuous_height_map_lighting; black around the picture.
precision highp float;
#include math
#include commonvar
#include commonfun

uniform mat4 u_Model3DTransform;
uniform mat4 u_InverseModel3DTransform;
uniform float u_Intensity;
uniform float u_ColorScheme;
uniform float u_SurfaceSmoothness;
uniform float u_Shadows;
uniform float u_LSDistance;
uniform mat4 u_LightSourceTransform;
uniform vec4 u_AmbientColor;
uniform vec4 u_SourceColor;
uniform float u_Gamma;
uniform float u_Specular;
uniform float u_NormalSmoothing;

#define SMOOTHING u_NormalSmoothing

float luminance(vec3 c) {
    return dot(c, vec3(0.299, 0.587, 0.114));
}

// height, 0 to 1, of the plane point p (output coordinates, where proj0 places the picture)
float heightAt(vec2 p) {
    float h = luminance(texture2D(u_Tex0, proj0(p)).rgb);
    h = pow(h, exp2(-u_Gamma / 50.0));
    h = mix(floor(h * 8.0) / 8.0, h, u_SurfaceSmoothness * 0.01);
    return h;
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

vec4 heightMap(vec2 pos, vec2 outPos) {
    vec3 ro = (u_InverseModel3DTransform * vec4(0.0, 0.0, 0.0, 1.0)).xyz;
    vec3 rd = normalize(mat3(u_InverseModel3DTransform) * vec3(pos, -1.0));
    float depth = u_Intensity * 0.01;
    if (abs(rd.z) < 1e-5) return vec4(0.0, 0.0, 0.0, 1.0);
    float t = -ro.z / rd.z;
    vec3 p = ro + t * rd;
    vec2 uv = proj0(p.xy);
    if (t < 0.0 || uv.x < 0.0 || uv.x > 1.0 || uv.y < 0.0 || uv.y > 1.0) return vec4(0.0, 0.0, 0.0, 1.0);
    p.z = depth * heightAt(p.xy);
    vec3 n = surfaceNormal(p.xy, depth);
    vec3 surface = mix(texture2D(u_Tex0, uv).rgb, vec3(1.0), u_ColorScheme * 0.01);
    return vec4(lit(surface, p, n, rd, depth), 1.0);
}

#include mainWithOutPos heightMap
