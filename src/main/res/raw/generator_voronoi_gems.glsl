precision highp float;

// Voronoi gems (VoronoiGems): the Voronoi cells of one point per cell of the pattern space (the
// view position moved by the model transform, 100 cells per unit) are cut gems: a flat table
// with facets sloping down to the cell borders, lit from the top left. A point sits at the cell
// centre, moved at random by up to (100 - u_Regularity) percent of a cell. Each gem is color1 with
// its hue moved at random by up to u_ColorVariability percent of half a turn. u_Shadows (0..100)
// is how much the facets are shaded by the light, u_Specular (0..100) the strength of the
// highlights, u_ColorBleed (0..100) how far the colour of the gem across the border runs into the
// facet next to it, and u_Gamma (-100..100) lightens (> 0) or darkens (< 0) the result.

#include math
#include commonvar
#include commonfun
#include random
#include hsl

uniform vec4 u_Color1;
uniform float u_Regularity;
uniform float u_ColorVariability;
uniform float u_Specular;
uniform float u_ColorBleed;
uniform float u_Shadows;
uniform float u_Gamma;

#define CELLS 100.0
#define BEVEL 0.25

vec2 gemPoint(vec2 c) {
    return c + 0.5 + rand2rel(c) * (1.0 - clamp(u_Regularity, 0.0, 100.0) * 0.01);
}

vec4 gemColor(vec2 c) {
    vec4 hsl = RGBtoHSL(u_Color1);
    hsl.x += rand2rel(c + 41.0).x * u_ColorVariability * 3.6 + 360.0;
    return HSLtoRGB(hsl);
}

vec4 getColor(vec2 pos, vec2 outPos) {
    vec2 p = (u_ModelTransform * vec3(pos, 1.0)).xy * CELLS;
    float px = 2.0 / u_outDim.y * length(u_ViewTransform[0].xy) * length(u_ModelTransform[0].xy) * CELLS;
    vec2 cell = floor(p);

    // nearest point
    vec2 nearestCell = cell;
    vec2 nearest = gemPoint(cell);
    float best = 10.0;
    for (int j = -1; j <= 1; ++j) {
        for (int i = -1; i <= 1; ++i) {
            vec2 c = cell + vec2(float(i), float(j));
            vec2 point = gemPoint(c);
            float d = length(p - point);
            if (d < best) {
                best = d;
                nearest = point;
                nearestCell = c;
            }
        }
    }

    // nearest border, the bisector between the nearest point and another
    float edge = 10.0;
    vec2 edgeDir = vec2(0.0);
    vec2 otherCell = nearestCell;
    for (int j = -2; j <= 2; ++j) {
        for (int i = -2; i <= 2; ++i) {
            vec2 c = nearestCell + vec2(float(i), float(j));
            if (c == nearestCell) continue;
            vec2 point = gemPoint(c);
            vec2 dir = normalize(point - nearest);
            float d = dot(0.5 * (nearest + point) - p, dir);
            if (d < edge) {
                edge = d;
                edgeDir = dir;
                otherCell = c;
            }
        }
    }

    float slope = 1.0 - smoothstep(BEVEL - px, BEVEL + px, edge);
    vec3 normal = normalize(vec3(edgeDir * 0.8 * slope, 1.0));

    vec3 light = normalize(vec3(-0.5, -0.6, 1.0));
    float diffuse = max(dot(normal, light), 0.0) / light.z;
    float shade = mix(1.0, diffuse, clamp(u_Shadows, 0.0, 100.0) * 0.01);
    // the seam between two gems
    shade *= mix(1.0, smoothstep(0.0, px * 1.5, edge), clamp(u_Shadows, 0.0, 100.0) * 0.01);

    vec4 c = gemColor(nearestCell);
    float bleed = clamp(u_ColorBleed, 0.0, 100.0) * 0.01 * 0.5 * (1.0 - clamp(edge / BEVEL, 0.0, 1.0));
    c = mix(c, gemColor(otherCell), bleed);

    float highlight = pow(max(dot(reflect(-light, normal), vec3(0.0, 0.0, 1.0)), 0.0), 30.0);
    vec3 rgb = c.rgb * shade + vec3(highlight * clamp(u_Specular, 0.0, 100.0) * 0.01);
    rgb = pow(clamp(rgb, 0.0, 1.0), vec3(pow(2.0, -u_Gamma * 0.02)));
    return vec4(rgb, 1.0);
}

#include mainWithOutPos getColor
