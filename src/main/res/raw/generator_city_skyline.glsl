precision highp float;

// City skyline (CitySkyline): a city at dusk with its reflection in water. In the pattern space
// (the view position moved by the model transform; CitySkyline.create turns the view upside down
// so that y grows upwards) the water line is at y = 0.75. Above it the sky goes from color1 at the
// horizon to color4 higher up; before it stand two rows of buildings, u_Count per unit along x in
// the near row (color2) and one and a half times as many, lower, in the far row (color3). The
// highest buildings rise u_Height above the water line. The near buildings have windows, lit in
// color1 with the chance u_Lights, and u_Columns is the share of them whose front is cut by
// columns. u_Seed changes the buildings, u_Blur softens their edges. Below the water line the
// scene is mirrored, with u_Reflectivity (0..100) percent of it over dark water.

#include math
#include commonvar
#include commonfun
#include random

uniform vec4 u_Color1;
uniform vec4 u_Color2;
uniform vec4 u_Color3;
uniform vec4 u_Color4;
uniform float u_Height;
uniform float u_Count;
uniform float u_Seed;
uniform float u_Reflectivity;
uniform float u_Blur;
uniform float u_Lights;
uniform float u_Columns;

#define HORIZON 0.75

float rnd(vec2 v) {
    return rand2(v + vec2(u_Seed * 13.37, u_Seed * 7.91)).x;
}

vec4 scene(vec2 u, float e) {
    float y = u.y - HORIZON;
    vec4 c = mix(u_Color1, u_Color4, smoothstep(0.0, 0.6, y));
    float count = max(u_Count, 1.0);

    // far row
    float xf = u.x * count * 1.5 + 0.5;
    float i = floor(xf);
    float hf = u_Height * (0.2 + 0.5 * rnd(vec2(i, 1.0)));
    float wf = 0.7 + 0.3 * rnd(vec2(i, 2.0));
    float inFar = (1.0 - smoothstep(hf - e, hf + e, y))
                * (1.0 - smoothstep(wf * 0.5 - e * count, wf * 0.5 + e * count, abs(fract(xf) - 0.5)));
    c = mix(c, u_Color3, inFar);

    // near row
    float xn = u.x * count;
    float j = floor(xn);
    float hn = u_Height * (0.3 + 0.7 * rnd(vec2(j, 3.0)));
    float wn = 0.6 + 0.4 * rnd(vec2(j, 4.0));
    float bx = fract(xn) - 0.5;
    float inNear = (1.0 - smoothstep(hn - e, hn + e, y))
                 * (1.0 - smoothstep(wn * 0.5 - e * count, wn * 0.5 + e * count, abs(bx)));
    vec4 front = u_Color2;

    // columns: darker vertical strips on the fronts of some buildings
    if (rnd(vec2(j, 5.0)) < u_Columns) {
        float strip = fract((bx / wn + 0.5) * 6.0);
        if (strip < 0.3) front = mix(front, vec4(0.0, 0.0, 0.0, 1.0), 0.3);
    }

    // windows on a grid of 4 per building width, lit at random
    vec2 w = vec2((bx / wn + 0.5) * 4.0, y * count * 6.0);
    vec2 wcell = floor(w);
    vec2 wf2 = fract(w);
    if (wf2.x > 0.25 && wf2.x < 0.75 && wf2.y > 0.3 && wf2.y < 0.8 && y < hn - 0.5 / (count * 6.0)
            && rnd(vec2(j * 7.0 + wcell.x, wcell.y + 17.0)) < u_Lights) {
        front = mix(u_Color1, vec4(1.0), 0.3);
    }
    c = mix(c, front, inNear);
    return c;
}

vec4 getColor(vec2 pos, vec2 outPos) {
    vec2 u = (u_ModelTransform * vec3(pos, 1.0)).xy;
    float px = 2.0 / u_outDim.y * length(u_ViewTransform[0].xy) * length(u_ModelTransform[0].xy);
    float e = u_Blur + px * 0.5;
    if (u.y >= HORIZON) {
        return scene(u, e);
    }
    float depth = HORIZON - u.y;
    vec2 mirrored = vec2(u.x + 0.002 * sin(depth * 300.0) * min(1.0, depth * 20.0), HORIZON + depth);
    vec4 water = mix(u_Color2, u_Color4, 0.15);
    return mix(water, scene(mirrored, e + depth * 0.02), clamp(u_Reflectivity * 0.01, 0.0, 1.0));
}

#include mainWithOutPos getColor
