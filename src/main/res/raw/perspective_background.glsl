// Background3DGL: the picture as the surroundings of the viewer (sphere map, double plane or box
// map, u_BackgroundMode as in the bkg3d include). The viewer sits at the origin and looks down -z
// through the output point (x, y, -1), so the double plane and box modes show the picture as it
// is before any rotation. The model transform turns and moves the surroundings; u_Color1 is laid
// over the far parts (the planes and box faces away from the view centre) by its alpha.
precision highp float;
#include math
#include commonvar
#include commonfun
#include bkg3d

uniform mat4 u_Model3DTransform;
uniform mat4 u_InverseModel3DTransform;
uniform vec4 u_Color1;

vec4 backgroundColor(vec2 pos, vec2 outPos) {
    vec3 dir = mat3(u_InverseModel3DTransform) * vec3(pos, -1.0);
    vec4 c = background(dir);
    vec3 a = abs(normalize(dir));
    // 0 where the surface faces the viewer, towards 1 along the horizon of the planes or the
    // edges of the box faces; nothing for the sphere map
    float far = 0.0;
    if (u_BackgroundMode == 1) far = 1.0 - a.z;
    else if (u_BackgroundMode == 2) far = 1.0 - max(a.x, max(a.y, a.z));
    return vec4(mix(c.rgb, u_Color1.rgb, u_Color1.a * far), 1.0);
}

#include mainWithOutPos backgroundColor
