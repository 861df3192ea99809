// MoebiusTorus: the picture on a lit Moebius torus: a band (half width u_Radius / 50, a fifth as
// thick) around the model z axis on a ring of radius 0.35, its cross-section turning u_Count half
// turns around the ring (u_Count = count - 1), shifted by u_Phase. The picture runs along the band
// and across it. Light: a point light at u_LightSourceTransform's origin (camera space), white plus
// u_SourceColor, over u_AmbientColor, with u_Specular / 100 highlights; u_ColorScheme / 100 turns
// the picture into a plain white surface. u_Intensity = 100 - 2 * intensity darkens the unlit
// side more (intensity 0) or less (100); u_Balance = 100 - 2 * reflectivity mirrors the
// surroundings (bkg3d2: sphere, planes, box, or the fixed background; the background image u_Tex2
// when given). u_Color is blended over the band by u_Blend / 100 and its alpha. Ray-marched.
precision highp float;
#include math
#include commonvar
#include commonfun
#include tex 2

uniform mat4 u_Model3DTransform;
uniform mat4 u_InverseModel3DTransform;
uniform mat3 u_InverseViewTransform;
#include bkg3d2

uniform float u_ColorScheme;
uniform float u_Phase;
uniform float u_Count;
uniform float u_Intensity;
uniform float u_Balance;
uniform float u_Blend;
uniform float u_Radius;
uniform vec4 u_Color;
uniform float u_LSDistance;
uniform mat4 u_LightSourceTransform;
uniform vec4 u_AmbientColor;
uniform vec4 u_SourceColor;
uniform float u_Specular;

// the cross-section coordinates (across the band, through it) of p, turned with the band
vec2 section(vec3 p) {
    float around = atan(p.y, p.x);
    vec2 q = vec2(length(p.xy) - 0.35, p.z);
    float turn = 0.5 * u_Count * around + u_Phase;
    float c = cos(turn), s = sin(turn);
    return vec2(c * q.x + s * q.y, -s * q.x + c * q.y);
}

float bandDistance(vec3 p) {
    vec2 size = vec2(u_Radius / 50.0, u_Radius / 250.0);
    vec2 d = abs(section(p)) - size;
    return length(max(d, 0.0)) + min(max(d.x, d.y), 0.0);
}

vec3 bandNormal(vec3 p) {
    vec2 e = vec2(0.0005, 0.0);
    return normalize(vec3(bandDistance(p + e.xyy) - bandDistance(p - e.xyy),
                          bandDistance(p + e.yxy) - bandDistance(p - e.yxy),
                          bandDistance(p + e.yyx) - bandDistance(p - e.yyx)));
}

vec4 moebius(vec2 pos, vec2 outPos) {
    vec3 ro = (u_InverseModel3DTransform * vec4(0.0, 0.0, 0.0, 1.0)).xyz;
    vec3 rd = normalize(mat3(u_InverseModel3DTransform) * vec3(pos, -1.0));
    float t = 0.0;
    for (int i = 0; i < 160; i++) {
        vec3 p = ro + t * rd;
        float d = bandDistance(p);
        if (d < 0.0003) {
            vec3 n = bandNormal(p);
            if (dot(n, rd) > 0.0) n = -n;
            vec2 s = section(p);
            vec2 uv = vec2(0.5 + atan(p.y, p.x) / M_2PI, 0.5 + 0.5 * s.x / (u_Radius / 50.0));
            vec3 surface = mix(texture2D(u_Tex0, uv).rgb, vec3(1.0), u_ColorScheme * 0.01);
            vec3 lightPos = (u_InverseModel3DTransform * vec4((u_LightSourceTransform * vec4(0.0, 0.0, 0.0, 1.0)).xyz, 1.0)).xyz;
            vec3 l = normalize(lightPos - p);
            float diffuse = max(dot(n, l), 0.0);
            diffuse = mix(1.0, diffuse, clamp(0.5 + u_Intensity / 200.0, 0.0, 1.0));
            float spec = u_Specular * 0.01 * pow(max(dot(reflect(-l, n), -rd), 0.0), 24.0);
            vec3 col = surface * (u_AmbientColor.rgb + diffuse * (vec3(1.0) + u_SourceColor.rgb)) + spec;
            col = mix(col, background(reflect(rd, n)).rgb, clamp((100.0 - u_Balance) / 200.0, 0.0, 1.0));
            col = mix(col, u_Color.rgb, u_Color.a * u_Blend * 0.01);
            return vec4(col, 1.0);
        }
        t += d * 0.6;
        if (t > 20.0) break;
    }
    return background(rd);
}

#include mainWithOutPos moebius
