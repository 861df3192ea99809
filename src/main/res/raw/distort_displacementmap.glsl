// DisplacementMapGL (also the Quicksilver effect): each point of the picture is shifted by the
// brightness of a map, texture 1 (source2, the picture itself by default).
// u_ModelTransform takes a picture position to where the map is read (model_x/y, model_scale,
// model_angle move the map).
// The shift goes in the direction u_Phase (radians) by (brightness - 0.5) * 0.01 * u_Intensity
// picture units; the filter sends intensity^2/100 as u_Intensity.
precision highp float;

#include math
#include commonvar
#include commonfun
#include tex 1

uniform float u_Intensity;
uniform float u_Phase;

vec4 getColor(vec2 pos, vec2 outPos) {
    vec2 q = (u_ModelTransform * vec3(pos, 1.0)).xy;
    vec4 map = texture2D(u_Tex1, proj1(q));
    float brightness = dot(map.rgb, vec3(0.299, 0.587, 0.114));
    vec2 p = pos + vec2(cos(u_Phase), sin(u_Phase)) * (brightness - 0.5) * 0.01 * u_Intensity;
    return texture2D(u_Tex0, proj0(p));
}

#include mainWithOutPos getColor
