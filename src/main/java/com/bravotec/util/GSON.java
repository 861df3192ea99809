/*
 * Turns a Gson parse tree into plain collections and boxed values by recursing through arrays and
 * objects, so callers can walk JSON without Gson types. Its number rule picks Integer, Long or
 * Float from how each number is written.
 */
package com.bravotec.util;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class GSON {

    /**
     * Converts parsed JSON into plain Java objects: arrays become ArrayList, objects become
     * HashMap with String keys, JSON null becomes null, and primitives become Boolean, String or a
     * Number. A number written without a decimal point or exponent becomes an Integer (a Long when
     * it does not fit), any other number a Float, so that [1, 2] and [0.5, 1.0] read back as the
     * int and float values Gson wrote.
     */
    public static Object toJavaObjects(JsonElement e) {
        // A missing element (Java null) and a JSON null both yield null.
        if (e == null || e.isJsonNull()) {
            return null;
        }
        if (e.isJsonArray()) {
            JsonArray array = e.getAsJsonArray();
            ArrayList<Object> list = new ArrayList<Object>(array.size());
            for (JsonElement item : array) {
                list.add(toJavaObjects(item));
            }
            return list;
        }
        if (e.isJsonObject()) {
            JsonObject object = e.getAsJsonObject();
            // HashMap keeps no key order, so the JSON field order is lost.
            HashMap<String, Object> map = new HashMap<String, Object>();
            for (Map.Entry<String, JsonElement> entry : object.entrySet()) {
                map.put(entry.getKey(), toJavaObjects(entry.getValue()));
            }
            return map;
        }
        JsonPrimitive p = e.getAsJsonPrimitive();
        if (p.isBoolean()) {
            return p.getAsBoolean();
        }
        if (p.isNumber()) {
            // The decision uses the number's text: "7" gives Integer 7, "-5" Integer -5,
            // "3000000000" a Long, and "7.0" or "1e3" a Float even though their value is whole.
            String s = p.getAsString();
            if (s.indexOf('.') < 0 && s.indexOf('e') < 0 && s.indexOf('E') < 0) {
                long l = p.getAsLong();
                if (l >= Integer.MIN_VALUE && l <= Integer.MAX_VALUE) {
                    return (int) l;
                }
                return l;
            }
            return p.getAsFloat();
        }
        return p.getAsString();
    }
}
