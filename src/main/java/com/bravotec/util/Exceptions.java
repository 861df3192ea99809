/*
 * Renders a throwable's toString followed by up to maxLen stack frames, each prefixed with "; "; a
 * maxLen of 0 gives only toString.
 */
package com.bravotec.util;

public class Exceptions {
  static public String toString(Throwable t, int maxLen) {
    if (maxLen == 0) return t.toString();
    StringBuffer ret = new StringBuffer(t.toString());
    StackTraceElement[] trace = t.getStackTrace();
    for (int i = 0; i < maxLen && i < trace.length; i++) {
      ret.append("; " + trace[i]);
    }
    return ret.toString();
  }
}
