/*
 * A plain holder whose public fields are filled from JSON by field name; toString prints both
 * fields, and null ones as null.
 */
package com.bravotec.paplib.server;

/**
 * The background server's answer, read from JSON: the picture to show behind the intro screen and
 * its label.
 */
public class BackgroundResponse {
    public String url;
    public String label;

    @Override
    public String toString() {
        return "BackgroundResponse{url=" + url + ", label=" + label + "}";
    }
}
