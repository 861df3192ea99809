/*
 * Holds a filter result together with a lowercase hex SHA-1 key and a flag that marks error
 * results. The key is either taken as given, hashed from a separate signature string, or hashed
 * from the value's own toString(). All hashing goes through one static MessageDigest, so getSHA1
 * is synchronized. A PreValue converts by copying its value and hash unchanged.
 */
package com.bravotec.paplib.filter;

import com.google.gson.Gson;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.Map;

public class Value {
    protected Object x;

    protected String sha1;

    protected boolean error = false;

    /**
     * Stores sha1 verbatim, so the caller must pass a key that is already computed.
     */
    public static Value createWithSHA1(Object x, String sha1) {
        Value v = new Value();
        v.x = x;
        v.sha1 = sha1;
        return v;
    }

    public static Value createWithSig(Object __x, String __sig) {
        return new Value(__x, __sig);
    }

    /**
     * The message becomes the payload, so toJSON on an error value serializes that message string.
     */
    public static Value createError(String __x, String __sig) {
        Value v = new Value();
        v.x = __x;
        v.sha1 = Value.getSHA1(__sig);
        v.error = true;
        return v;
    }

    protected Value(Object __x, String __sig) {
        x = __x;
        sha1 = Value.getSHA1(__sig);
    }

    /**
     * The value must be non-null, because its toString() is what gets hashed.
     */
    public Value(Object __x) {
        x = __x;
        sha1 = Value.getSHA1(__x.toString());
    }

    private Value() {
    }

    public Object getValue() {
        return x;
    }

    public String getSHA1() {
        return sha1;
    }

    public String toJSON() {
        return GSON.toJson(x);
    }

    public String toString() {
        return toFullString();
    }

    public String toFullString() {
        return "(" + x + ", " + sha1 + ")";
    }

    public static MessageDigest mdSHA1;
    public static MessageDigest mdMD5;

    public static Gson GSON = new Gson();

    static {
        try {
            mdSHA1 = MessageDigest.getInstance("SHA-1");
            mdMD5 = MessageDigest.getInstance("MD5");
        } catch(NoSuchAlgorithmException e) {
        }
    }

    /**
     * digest() resets the shared digest after each call, so the next call starts clean. The lock
     * keeps concurrent update/digest pairs from interleaving.
     */
    public static synchronized String getSHA1(String __str) {
        mdSHA1.update(__str.getBytes());
        String sha = convertToHex(mdSHA1.digest());
        return sha;
    }

    public boolean isError() {
        return error;
    }

    /**
     * Emits two lowercase hex characters per byte, high nibble first, and the do-while runs
     * exactly twice. Masking with 0x0F drops the sign extension, so byte 0xA5 (-91) yields 0xA
     * then 0x5, giving "a5".
     */
    public static String convertToHex(byte[] data) {
        StringBuilder buf = new StringBuilder();
        for (byte b : data) {
            int halfbyte = (b >>> 4) & 0x0F;
            int two_halfs = 0;
            do {
                buf.append((0 <= halfbyte) && (halfbyte <= 9) ? (char) ('0' + halfbyte) : (char) ('a' + (halfbyte - 10)));
                halfbyte = b & 0x0F;
            } while(two_halfs++ < 1);
        }
        return buf.toString();
    }

    public static Value fromPreValue(PreValue pv) {
        return Value.createWithSHA1(pv.x, pv.sha1);
    }

    public static HashMap<String, Value> fromPreValue(HashMap<String, PreValue> pvs) {
        HashMap<String, Value> vs = new HashMap<>();
        for (Map.Entry<String, PreValue> entry : pvs.entrySet()) {
            String v = entry.getKey();
            PreValue pv = entry.getValue();
            vs.put(v, Value.fromPreValue(pv));
        }
        return vs;
    }

}
