/*
 * Wraps a fixed Value as a filter node together with a Type, which is either given or inferred
 * from the runtime class of the wrapped object. eval and preEval both return the stored object and
 * ignore their arguments. eval tags it with a signature built from the name and the value's SHA1,
 * which getSHA1 hashes again unless the sha1 field is set. equals compares only the wrapped
 * objects, so constants that differ only in type are equal.
 */
package com.bravotec.paplib.filter;

import android.graphics.Bitmap;

import com.bravotec.paplib.engine.Task;
import com.bravotec.paplib.filter.type.Array;
import com.bravotec.paplib.filter.type.Type;

import java.util.ArrayList;
import java.util.HashMap;

public class Constant extends Filter {

    protected Value value;

    protected Type type;

    /**
     * When non-null, getSHA1 returns this in place of hashing the signature.
     */
    protected String sha1 = null;

    public Constant(Object value) {
        this.value = new Value(value);
        this.type = inferType(value);
    }

    public Constant(Object value, Type type) {
        this.value = new Value(value);
        // A null type falls back to inference, as in the one-argument constructor.
        this.type = type != null ? type : inferType(value);
    }

    public Constant(Value value) {
        this.value = value;
        this.type = inferType(value.getValue());
    }

    @Override
    public String getName() {
        return "constant";
    }

    @Override
    public Value eval(Task task, HashMap<String, Value> args, String sha1, EvalContext context) {
        // The result depends only on the stored value; args, sha1 and context play no part.
        return Value.createWithSig(value.getValue(), getSignature(null));
    }

    @Override
    public PreValue preEval(HashMap<String, PreValue> args, EvalContext context) {
        return new PreValue(value.getValue(), null, type, 0.0);
    }

    @Override
    public String getSignature(HashMap<String, String> substitutions) {
        // The signature depends only on the value's SHA1, so equal values give equal signatures
        // whatever their declared type.
        return getName() + " " + value.getSHA1();
    }

    public Value getValue() {
        return value;
    }

    @Override
    public String out() {
        return "[\"constant\" " + value.toString()  + "]";
    }

    @Override
    public String outJSON() {
        return "[" + hashCode() + ", " + "\"constant\", " + type.outJSON() + ", " + value.toJSON() + "]";
    }

    @Override
    public String outShort() {
        return value.getValue().toString();
    }

    @Override
    public String getSHA1() {
        if (sha1 != null) {
            return sha1;
        } else {
            return Value.getSHA1(getSignature(null));
        }
    }

    /**
     * Using the runtime representation of the value, find a Type that best describes the specific instance
     * of the data. For primitives, this is easy, but for arrays and objects it may be impossible to guess.
     * @return the inferred type, or an Object type if nothing more specific matches
     */
    public final Type inferType(Object value)  {
        // The checks run top to bottom and the first match wins. Double also maps to the Float
        // type, and an ArrayList gets an Object element type because its contents are not
        // inspected. null and any unlisted class fall through to Object.
        return value instanceof Integer ? new com.bravotec.paplib.filter.type.Integer() :
                value instanceof Float ? new com.bravotec.paplib.filter.type.Float() :
                        value instanceof Double ? new com.bravotec.paplib.filter.type.Float() :
                                value instanceof Boolean ? new com.bravotec.paplib.filter.type.Boolean() :
                                        value instanceof String ? new com.bravotec.paplib.filter.type.String() :
                                                value instanceof Enum ? new com.bravotec.paplib.filter.type.Enum() :
                                                        value instanceof Bitmap ? new com.bravotec.paplib.filter.type.Bitmap(((Bitmap) value).getWidth(), ((Bitmap) value).getHeight()) :
                                                                value instanceof ArrayList ? new Array(new com.bravotec.paplib.filter.type.Object()) :
                                                                        value instanceof int[] ? new Array(new com.bravotec.paplib.filter.type.Integer()) :
                                                                                value instanceof float[] ? new Array(new com.bravotec.paplib.filter.type.Float()) :
                                                                                        value instanceof String[] ? new Array(new com.bravotec.paplib.filter.type.String()) :
                                                                                                new com.bravotec.paplib.filter.type.Object();
    }

    @Override
    public boolean equals(Object other) {
        if (!(other instanceof Constant))
            return false;

        Constant otherC = (Constant) other;
        // Type is not compared, so Constant(1) and Constant(1, someType) count as equal.
        return value.getValue().equals(otherC.value.getValue());
    }

    @Override
    public Filter copy() {
        // The copy shares the same Value instance instead of duplicating it, and it keeps the
        // original's type.
        Constant c = new Constant(value);
        c.type = type;
        return c;
    }
}
