// Posterize Palette (PosterizeByPaletteGL): each pixel takes the nearest colour (in RGB) of the
// palette, u_Palette, one row of u_ColorCount pixels.
precision highp float;

#include math
#include commonvar
#include commonfun

uniform sampler2D u_Palette;
uniform int u_ColorCount;

vec4 posterize(vec2 p) {
    vec4 c = texture2D(u_Tex0, proj0(p));
    vec3 best = c.rgb;
    float bestDistance = 10.0;
    for (int i = 0; i < 64; i++) {
        if (i >= u_ColorCount) break;
        vec3 pc = texture2D(u_Palette, vec2((float(i) + 0.5) / float(u_ColorCount), 0.5)).rgb;
        float d = distance(c.rgb, pc);
        if (d < bestDistance) {
            bestDistance = d;
            best = pc;
        }
    }
    return vec4(best, c.a);
}

#include mainPerPixel posterize
