precision highp float;

#include math
#include commonvar
#include commonfun

// BasicSymmetryGL: the output is split in two halves, side by side (u_Orientation 1) or one above
// the other (0). Each half shows the source covering it, centred, zoomed by u_Scale, moved by
// u_Offset (fractions of the output width) and flipped about the half's centre by u_Flip1 (first
// half) or u_Flip2 (second half), each component -1 for a flip and 1 for none.
uniform int u_Orientation;
uniform vec2 u_Offset;
uniform float u_Scale;
uniform vec2 u_Flip1;
uniform vec2 u_Flip2;

vec4 basicSymmetry(vec2 pos, vec2 outPos) {
    float ratio = u_AspectRatio;
    bool horizontal = u_Orientation == 1;
    bool first = horizontal ? pos.x < 0.0 : pos.y < 0.0;
    vec2 halfSize = horizontal ? vec2(0.5 * ratio, 1.0) : vec2(ratio, 0.5);
    vec2 centre = horizontal ? vec2(first ? -0.5 * ratio : 0.5 * ratio, 0.0)
                             : vec2(0.0, first ? -0.5 : 0.5);

    // undo the flip, the move and the zoom, all about the half's centre
    vec2 d = (pos - centre) * (first ? u_Flip1 : u_Flip2);
    d -= u_Offset * 2.0 * ratio;
    d /= u_Scale;

    // u_Tex0Transform lays the source over the whole output, covering it: these are the source's
    // half extents in output units; the half is covered by the source at the same centring
    float sourceRatio = u_Tex0Dim.x / u_Tex0Dim.y;
    float sourceHalfHeight = max(1.0, ratio / sourceRatio);
    vec2 sourceHalfSize = vec2(sourceRatio * sourceHalfHeight, sourceHalfHeight);
    float zoom = min(sourceHalfSize.x / halfSize.x, sourceHalfSize.y / halfSize.y);

    return texture2D(u_Tex0, proj0(d * zoom));
}

#include mainWithOutPos basicSymmetry
