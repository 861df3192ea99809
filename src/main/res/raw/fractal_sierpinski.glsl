precision highp float;
precision highp int;

// Sierpinski mode of the shapes filter (ShapesGL with mode SIERPINSKI, DISPLACEMENT style): the
// whole program the mode loads in place of the shapes template, with the same shape() and main().
// The shape tiles the plane, in model units (the model transform comes inverted), with Sierpinski
// triangles of side 2^u_Count on a triangular lattice: a unit upright triangle of the lattice is
// inside when its row and column in its tile have no binary digit set in both (Pascal's triangle
// mod 2). Inside the shape the picture is seen through the view transform, outside it is left as
// it is; dampening (-100..100) weakens the shift away from or near the centre.

#include math
#include commonvar
#include commonfun

uniform float u_Dampening;
uniform float u_Count;

vec4 isInside(vec2 u) {
    // lattice coordinates along (1, 0) and (1/2, sqrt(3)/2)
    float b = u.y / SQRT3_2;
    vec2 lattice = vec2(u.x - 0.5 * b, b);
    vec2 cell = floor(lattice);
    vec2 f = lattice - cell;
    if (f.x + f.y >= 1.0) return vec4(0.0);

    float levels = min(floor(u_Count), 16.0);
    float size = pow(2.0, levels);
    vec2 ij = vec2(fmod(cell.x, size), fmod(cell.y, size));
    for (int k = 0; k < 16; ++k) {
        if (float(k) >= levels) break;
        if (fmod(ij.x, 2.0) >= 1.0 && fmod(ij.y, 2.0) >= 1.0) return vec4(0.0);
        ij = floor(ij / 2.0);
    }
    return vec4(0.0, 0.0, 0.0, 1.0);
}

vec4 shape(vec2 pos, vec2 outPos) {
    float dampening = 1.0;
    if (u_Dampening<0.0) dampening = 1.0 + u_Dampening*0.01 * min(1.0, length(pos));
    else if (u_Dampening>0.0) dampening = 1.0 - u_Dampening*0.01 * (1.0-min(1.0, length(pos)));

    vec2 shapePos = (u_ModelTransform * vec3(pos, 1.0)).xy;
    vec4 inside = isInside(shapePos);

    vec2 u;
    if (inside.w==0.0 && dampening==1.0) {
        u = pos;
    }
    else if (inside.w==1.0 && dampening==1.0) {
        u = (u_ViewTransform * vec3(pos, 1.0)).xy;
    }
    else {
        u = mix(pos, (u_ViewTransform * vec3(pos, 1.0)).xy, inside.w * dampening);
    }

    return texture2D(u_Tex0, proj0(u));
}

void main() {
    vec4 outc;

    if (u_Antialias==4) {
        vec2 outPos00 = (v_OutCoordinate * u_Tex0Dim + vec2(-0.333, -0.333)) / u_Tex0Dim;
        vec2 outPos10 = (v_OutCoordinate * u_Tex0Dim + vec2(0.333, -0.333)) / u_Tex0Dim;
        vec2 outPos01 = (v_OutCoordinate * u_Tex0Dim + vec2(-0.333, 0.333)) / u_Tex0Dim;
        vec2 outPos11 = (v_OutCoordinate * u_Tex0Dim + vec2(0.333, 0.333)) / u_Tex0Dim;

        outc = (shape(outPos00, outPos00) +
            shape(outPos10, outPos10) +
            shape(outPos01, outPos01) +
            shape(outPos11, outPos11) ) * 0.25;
    }
    else {
        outc = shape(v_OutCoordinate, v_OutCoordinate);
    }

    gl_FragColor = blend(outc, v_OutCoordinate);
}
