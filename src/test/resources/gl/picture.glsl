// Test program: the picture of texture 0 through its transform, times u_Gain.
precision highp float;

#include tex 0

uniform float u_Gain;
varying vec2 v_OutCoordinate;

void main() {
    gl_FragColor = texture2D(u_Tex0, proj0(v_OutCoordinate)) * u_Gain;
}
