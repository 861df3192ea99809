// Test program: output column i is green when uniform i holds what the test set, red otherwise.
precision highp float;

uniform vec2 u_outDim;
uniform int u_Int;
uniform float u_Float;
uniform vec2 u_Vec2;
uniform vec4 u_Vec4;
uniform mat3 u_Mat3;
uniform mat4 u_Mat4;
uniform int u_Ints[3];
uniform float u_Floats[3];
uniform vec2 u_Vec2s[2];
uniform vec4 u_Vec4s[2];
uniform sampler2D u_Palette;
varying vec2 v_OutCoordinate;

bool near(float a, float b) {
    return abs(a - b) < 0.001;
}

bool check(int i) {
    if (i == 0) return u_Int == 7;
    if (i == 1) return near(u_Float, 6.0);
    if (i == 2) return near(u_Vec2.x, 0.25) && near(u_Vec2.y, 0.5);
    if (i == 3) return near(u_Vec4.w, 4.0);
    // column major: the third column holds the translation
    if (i == 4) return near(u_Mat3[2][0], 3.0) && near(u_Mat3[0][2], 0.0);
    if (i == 5) return near(u_Mat4[3][1], 5.0);
    if (i == 6) return u_Ints[0] == 1 && u_Ints[2] == 3;
    if (i == 7) return near(u_Floats[1], 0.5);
    if (i == 8) return near(u_Vec2s[1].y, 4.0);
    if (i == 9) return near(u_Vec4s[1].z, 7.0);
    // the palette is sampled at the nearest texel: its second (blue) one
    return texture2D(u_Palette, vec2(0.6, 0.5)).b > 0.99 && texture2D(u_Palette, vec2(0.6, 0.5)).r < 0.01;
}

void main() {
    int column = int(floor((v_OutCoordinate.x + u_outDim.x / u_outDim.y) * u_outDim.y / 2.0));
    gl_FragColor = check(column) ? vec4(0.0, 1.0, 0.0, 1.0) : vec4(1.0, 0.0, 0.0, 1.0);
}
