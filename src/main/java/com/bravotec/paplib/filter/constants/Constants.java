/*
 * String constants whose values equal their own field names.
 */
package com.bravotec.paplib.filter.constants;

public class Constants {
    public static String DOUBLE_PLANE = "DOUBLE_PLANE" ;
    public static String SPHERE_MAP = "SPHERE_MAP" ;
    public static String BOX_MAP = "BOX_MAP" ;
    public static String FIXED = "FIXED" ;
}
