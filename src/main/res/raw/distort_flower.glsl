// FlowerGL: petals around the model centre, inside the unit circle of the model frame
// (model_x/y, model_scale; model_angle turns the petals).
// u_Count: number of petals; u_Intensity (-100..100): the picture is magnified along the petals
// (shrunk between them), the sampling radius changing by up to half, most halfway to the rim;
// u_Variability (0..100): how unequal the petals are; u_Dampening (0..100): weighs the petals by
// the radius, as the shapeMain include does.
precision highp float;

#include math
#include commonvar
#include commonfun
#include random
#include smoothrandom

uniform mat3 u_InverseModelTransform;
uniform float u_Intensity;
uniform float u_Dampening;
uniform float u_Variability;
uniform float u_Count;

float dampen(float r) {
    if (u_Dampening < 0.0) return 1.0 + u_Dampening * 0.01 * min(1.0, r);
    if (u_Dampening > 0.0) return 1.0 - u_Dampening * 0.01 * (1.0 - min(1.0, r));
    return 1.0;
}

vec4 getColor(vec2 pos, vec2 outPos) {
    vec2 u = (u_InverseModelTransform * vec3(pos, 1.0)).xy;
    float r = length(u);
    if (r > 0.0 && r < 1.0) {
        vec2 direction = u / r;
        float petal = cos(u_Count * atan(direction.y, direction.x));
        float amount = u_Intensity * 0.01 * 0.5 * petal * 4.0 * r * (1.0 - r) * dampen(r);
        if (u_Variability > 0.0) {
            // the noise is read on a circle, so it joins up all the way round
            amount *= 1.0 + u_Variability * 0.02 * sineSurfaceRand2(direction * u_Count * 0.3).x;
        }
        u *= 1.0 - amount;
    }
    vec2 p = (u_ModelTransform * vec3(u, 1.0)).xy;
    return texture2D(u_Tex0, proj0(p));
}

#include mainWithOutPos getColor
