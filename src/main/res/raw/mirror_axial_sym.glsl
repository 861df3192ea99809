precision highp float;

#include math
#include commonvar
#include commonfun
#include perspective

// AxialSymmetryGL: the axis runs through the model centre (model_x, model_y) along model_angle.
// The half on the negative side of the axis is kept and the other half shows its reflection. A
// band of u_Color1 (blended by its alpha) u_Thickness/1000 wide on each side marks the axis.
uniform float u_Thickness;
uniform vec4 u_Color1;

// position in the model frame (axis along x) and back
vec2 toModel(vec2 p) {
    vec2 d = p - u_ModelTransform[2].xy;
    vec2 axisX = u_ModelTransform[0].xy;
    vec2 axisY = u_ModelTransform[1].xy;
    return vec2(dot(d, axisX), dot(d, axisY)) / dot(axisX, axisX);
}

vec2 fromModel(vec2 m) {
    return (u_ModelTransform * vec3(m, 1.0)).xy;
}

vec4 axialSymmetry(vec2 pos, vec2 outPos) {
    vec2 m = toModel(pos);
    if (m.y > 0.0) m.y = -m.y;

    vec4 c = texture2D(u_Tex0, proj0(fromModel(m)));
    if (-m.y < u_Thickness * 0.001) c.rgb = mix(c.rgb, u_Color1.rgb, u_Color1.a);
    return c;
}

#include mainWithOutPosAndPerspective axialSymmetry
