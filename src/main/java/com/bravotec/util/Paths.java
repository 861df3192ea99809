/*
 * Appends an outline to a Path supplied by the caller, either a star that alternates outer and
 * inner radii or a regular polygon. Both start at angle -pi/2, the top in y-down screen
 * coordinates, plus an offset in radians. They end back at the start point with a line, without
 * calling close().
 */
package com.bravotec.util;

import android.graphics.Path;

public class Paths {

    public static void makeStarPath(Path path,
                                    int nbPoints,
                                    float cx, float cy,
                                    float inner, float outer,
                                    float offet) {

        double offsetAngle = -Math.PI / 2 + offet;
        path.moveTo(
                (float) (Math.cos(offsetAngle) * outer + cx),
                (float) (Math.sin(offsetAngle) * outer + cy)
        );
        for (int i = 0; i < nbPoints; i++) {
            // Each half-step turns pi/nbPoints, so the loop covers 2*pi in total. With 5 points
            // each turn is 36 degrees.
            double innerCoeff = Math.PI / nbPoints;
            offsetAngle += innerCoeff;
            path.lineTo(
                    (float) (Math.cos(offsetAngle) * inner + cx),
                    (float) (Math.sin(offsetAngle) * inner + cy)
            );

            offsetAngle += innerCoeff;
            path.lineTo(
                    (float) (Math.cos(offsetAngle) * outer + cx),
                    (float) (Math.sin(offsetAngle) * outer + cy)
            );
        }
    }

    public static void makeRegularPolygon(Path path,
                                          int nbSides,
                                          float cx, float cy,
                                          float radius,
                                          float offset) {

        double d_angle = (-Math.PI / 2) + offset;
        path.moveTo(
                (float) (Math.cos(d_angle) * radius + cx),
                (float) (Math.sin(d_angle) * radius + cy)
        );
        for (int i = 0; i < nbSides; i++) {
            // After nbSides steps the angle has grown by 2*pi, so the last lineTo lands on the
            // moveTo point, up to rounding.
            d_angle += 2.0 * Math.PI / nbSides;
            path.lineTo(
                    (float) (Math.cos(d_angle) * radius + cx),
                    (float) (Math.sin(d_angle) * radius + cy)
            );
        }
    }

}
