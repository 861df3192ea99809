precision highp float;

#include math
#include commonvar
#include commonfun
#include perspective

// RectTilesGL: the picture seen through tiles laid on the model frame (the model transform applied to
// the position), rectangles one unit high and u_SubAspectRatio wide. Each tile shows the picture under it: u_Distortion (0..100) bulges it
// from the tile's centre (the edges stay in place), u_LowResColorBleed (-100..100) mixes it with
// the colour under the tile's centre (100: one flat colour per tile; below 0 the difference
// from that colour is raised), and u_Intensity (0..100) darkens the outer half of each tile
// towards its edge (100: black). All at 0 leave the picture as it is (perspective and view
// transform aside).
uniform mat3 u_InverseModelTransform;
uniform float u_Distortion;
uniform float u_SubAspectRatio;
uniform float u_Intensity;
uniform float u_LowResColorBleed;

// from tile space back to a position
vec2 tileToPos(vec2 q) {
    return (u_InverseModelTransform * vec3(q.x * u_SubAspectRatio, q.y, 1.0)).xy;
}

// the colour at offset from the tile centre; edge is 0 at the centre and 1 on the tile's edge
vec4 tile(vec2 centre, vec2 offset, float edge) {
    vec2 distorted = offset * mix(1.0, edge, u_Distortion * 0.01);
    vec4 c = texture2D(u_Tex0, proj0(tileToPos(centre + distorted)));
    if (u_LowResColorBleed != 0.0) {
        vec4 centreColor = texture2D(u_Tex0, proj0(tileToPos(centre)));
        c = mix(c, centreColor, u_LowResColorBleed * 0.01);
    }
    c.rgb *= 1.0 - u_Intensity * 0.01 * smoothstep(0.5, 1.0, edge);
    return clamp(c, 0.0, 1.0);
}

vec4 rectTiles(vec2 pos, vec2 outPos) {
    vec2 local = (u_ModelTransform * vec3(pos, 1.0)).xy;
    vec2 q = vec2(local.x / u_SubAspectRatio, local.y);
    vec2 centre = floor(q) + 0.5;
    vec2 offset = q - centre;
    return tile(centre, offset, 2.0 * max(abs(offset.x), abs(offset.y)));
}

#include mainWithOutPosAndPerspective rectTiles
