/*
 * A planning-pass result holding an optional value, a hashed signature, an expected type and an
 * estimated computation time, produced by preEval before real evaluation. The constructors hash a
 * given signature with Value.getSHA1 and keep null as null. createWithSHA1 stores an already
 * hashed string without hashing it again.
 */
package com.bravotec.paplib.filter;

import com.bravotec.paplib.filter.type.Type;

public class PreValue {
    protected Object x;
    protected String sha1;
    protected Type type;
    protected double computationTime;

    public PreValue(final Object _x, final String sig) {
        x = _x;
        sha1 = sig==null ? null : Value.getSHA1(sig);
    }

    public PreValue(final Object _x, final String sig, final Type type) {
        x = _x;
        sha1 = sig==null ? null : Value.getSHA1(sig);
        this.type = type;
    }

    public PreValue(final Object _x, final String sig, final Type type, final double time) {
        x = _x;
        sha1 = sig==null ? null : Value.getSHA1(sig);
        this.type = type;
        this.computationTime = time;
    }

    /**
     * For a SHA1 that is already computed. Passing a raw signature here would leave it unhashed
     * and break signature matches.
     */
    public static PreValue createWithSHA1(final Object x, final String sha1, final Type type, final double time) {
        PreValue r = new PreValue();
        r.x = x;
        r.sha1 = sha1;
        r.type = type;
        r.computationTime = time;
        return r;
    }

    protected PreValue() {

    }

    public Object getValue() { return x; }

    public void setValue(final Object val) { this.x = val; }

    public Type getType() { return type; }

    public String getSHA1() { return sha1; }

    public double getComputationTime() {
        return computationTime;
    }

    public void setComputationTime(final float computationTime) {
        this.computationTime = computationTime;
    }

    @Override
    public String toString() {
        return toFullString();
    }

    public String toFullString() {
        return "(" + x + ", " + sha1 + ", type: " + type + ", time:" + computationTime +")";
    }
}
