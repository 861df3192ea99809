// polar.SphereMapGL: the picture wrapped around a ball of radius 0.5, seen from outside.
// The eye sits at the origin looking down -z through a screen at distance 1.5 (the position after
// the view transform is the point on that screen); u_Model3DTransform places the ball (centre at
// (model_x, model_y, -model_scale), turned by rotation_x and rotation_y), and
// u_InverseModel3DTransform takes the eye's ray into the ball's own frame.
// On the ball the picture's width goes u_Count times round the equator and its height from the
// pole at -y (the top row) to the pole at +y (the bottom row). Where the ray misses the ball the
// output is black.
precision highp float;

#include math
#include commonvar
#include commonfun

uniform mat4 u_Model3DTransform;
uniform mat4 u_InverseModel3DTransform;
uniform float u_Count;

const float RADIUS = 0.5;
const float SCREEN = 1.5;

// half the width and height of the whole picture in output units, where the fit in
// u_Tex0Transform puts it (the picture fills the output's height or width, whichever is tighter)
vec2 pictureHalfSize() {
    float inRatio = u_Tex0Dim.x / u_Tex0Dim.y;
    return vec2(max(inRatio, u_AspectRatio), max(1.0, u_AspectRatio / inRatio));
}

vec4 getColor(vec2 pos, vec2 outPos) {
    vec3 origin = (u_InverseModel3DTransform * vec4(0.0, 0.0, 0.0, 1.0)).xyz;
    vec3 dir = normalize((u_InverseModel3DTransform * vec4(pos, -SCREEN, 0.0)).xyz);
    float b = dot(origin, dir);
    float c = dot(origin, origin) - RADIUS * RADIUS;
    float disc = b * b - c;
    if (disc < 0.0) {
        return vec4(0.0, 0.0, 0.0, 1.0);
    }
    float t = -b - sqrt(disc);
    if (t < 0.0) {
        // the eye is inside the ball: the far side is seen
        t = -b + sqrt(disc);
        if (t < 0.0) {
            return vec4(0.0, 0.0, 0.0, 1.0);
        }
    }
    vec3 n = (origin + t * dir) / RADIUS;
    float longitude = atan(n.x, n.z);
    float latitude = asin(clamp(n.y, -1.0, 1.0));
    vec2 extent = pictureHalfSize();
    vec2 p = vec2(longitude / M_PI * max(u_Count, 1.0), latitude / (0.5 * M_PI)) * extent;
    return texture2D(u_Tex0, proj0(p));
}

#include mainWithOutPos getColor
