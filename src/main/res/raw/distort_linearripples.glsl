// LinearRipplesGL: parallel sine ripples, seen on a plane tilted by the perspective angle.
// u_InverseModelTransform takes a picture position into the ripple frame (model_x/y, model_scale,
// model_angle turns the ripples); the ripples run along the frame's x axis, 6 per unit of the frame.
// u_Perspective (declared by commonvar): tangent of the tilt; the ripples lie on the plane
// t = y / (1 + u_Perspective * y / 2), so they crowd towards the horizon, and no ripple is drawn
// past it.
// u_Intensity (-100..100): ripple height, half a ripple spacing at 100;
// u_Variability (0..100): how far the ripples wander from straight lines.
precision highp float;

#include math
#include commonvar
#include commonfun
#include random
#include smoothrandom

uniform mat3 u_InverseModelTransform;
uniform float u_Intensity;
uniform float u_Variability;

const float FREQUENCY = 6.0;

vec4 getColor(vec2 pos, vec2 outPos) {
    vec2 u = (u_InverseModelTransform * vec3(pos, 1.0)).xy;
    float tilt = 0.5 * u_Perspective;
    float depth = 1.0 + tilt * u.y;
    if (depth > 0.0) {
        float t = u.y / depth;
        float phase = M_2PI * FREQUENCY * t;
        if (u_Variability > 0.0) {
            phase += u_Variability * 0.01 * M_2PI * sineSurfaceRand2(vec2(u.x, t) * 1.5).x;
        }
        t += u_Intensity * 0.01 * 0.5 / FREQUENCY * sin(phase);
        float back = 1.0 - tilt * t;
        if (back > 0.0) {
            u.y = t / back;
        }
    }
    vec2 p = (u_ModelTransform * vec3(u, 1.0)).xy;
    return texture2D(u_Tex0, proj0(p));
}

#include mainWithOutPos getColor
