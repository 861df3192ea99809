/*
 * Value types are small descriptor objects. Each subclass names one kind of value, equals compares
 * classes, and Array and Bitmap add parameters. outJSON writes a type as a JSON string or array,
 * and inJSON parses that back into new instances that equal the shared INSTANCE constants. getType
 * maps a runtime value to its descriptor. The package defines its own Integer, Float, String,
 * Boolean, Object and Enum, so the java.lang ones are written out in full wherever those are
 * meant.
 */
package com.bravotec.paplib.filter.type;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;

import java.util.ArrayList;

/**
 * Describes the kind of value a filter produces, so that the graph can be pre-evaluated and
 * serialized without computing the values themselves.
 */
public abstract class Type {

    public abstract java.lang.String getName();

    /**
     * A plain type is written as its quoted name; container types add their parameters.
     */
    public java.lang.String outJSON() {
        return "\"" + getName() + "\"";
    }

    @Override
    public java.lang.String toString() {
        return getName();
    }

    @Override
    public boolean equals(java.lang.Object o) {
        // Equality is by class identity: two Float types are equal, but a Float and an Integer are
        // not. Subclasses that carry data override this method.
        return o != null && o.getClass() == getClass();
    }

    @Override
    public int hashCode() {
        return getClass().hashCode();
    }

    /**
     * Reads back what outJSON wrote: a name, or an array whose first element is the name.
     */
    public static Type inJSON(JsonElement e) {
        // For arrays, ["array", element] recurses into the element type, and ["bitmap", w, h]
        // reads both sizes. Any other name throws, and so does a missing element.
        if (e.isJsonArray()) {
            JsonArray a = e.getAsJsonArray();
            java.lang.String name = a.get(0).getAsString();
            if (Array.NAME.equals(name)) {
                return new Array(inJSON(a.get(1)));
            }
            if (Bitmap.NAME.equals(name)) {
                return new Bitmap(a.get(1).getAsInt(), a.get(2).getAsInt());
            }
            throw new IllegalArgumentException(name);
        }
        java.lang.String name = e.getAsString();
        if (Boolean.NAME.equals(name)) return new Boolean();
        if (Float.NAME.equals(name)) return new Float();
        if (Integer.NAME.equals(name)) return new Integer();
        if (String.NAME.equals(name)) return new String();
        if (Enum.NAME.equals(name)) return new Enum();
        // A bare "bitmap" gives a bitmap of unknown size, which is what Bitmap.outJSON writes when
        // a size is missing.
        if (Bitmap.NAME.equals(name)) return new Bitmap();
        if (Object.NAME.equals(name)) return new Object();
        throw new IllegalArgumentException(name);
    }

    /**
     * The type of a runtime value. A ScaledBitmap is described by the full size it stands for.
     */
    public static Type getType(java.lang.Object value) {
        // Double also maps to Float. Any ArrayList becomes an array of Object elements, whatever
        // it holds. Values of no listed kind, including null, fall through to Object.
        if (value instanceof java.lang.Integer) return new Integer();
        if (value instanceof java.lang.Float || value instanceof Double) return new Float();
        if (value instanceof java.lang.Boolean) return new Boolean();
        if (value instanceof java.lang.String) return new String();
        if (value instanceof java.lang.Enum) return new Enum();
        if (value instanceof android.graphics.Bitmap) {
            android.graphics.Bitmap b = (android.graphics.Bitmap) value;
            return new Bitmap(b.getWidth(), b.getHeight());
        }
        if (value instanceof com.bravotec.paplib.filter.ScaledBitmap) {
            com.bravotec.paplib.filter.ScaledBitmap sb = (com.bravotec.paplib.filter.ScaledBitmap) value;
            return new Bitmap(sb.width, sb.height);
        }
        if (value instanceof ArrayList) return new Array(new Object());
        if (value instanceof int[]) return new Array(new Integer());
        if (value instanceof float[]) return new Array(new Float());
        if (value instanceof java.lang.String[]) return new Array(new String());
        return new Object();
    }
}
