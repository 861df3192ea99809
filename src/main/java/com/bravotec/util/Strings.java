/*
 * Static helpers that build display strings from collections, arrays and single objects, shorten
 * and escape text, and split file names around their last slash or period. The array forms of
 * toString convert through Collections.arrayList, hand the result to commaSeparate, which
 * delegates to strSeparate, and wrap it in brackets. prettyCut shortens long strings by calling
 * cutMiddle and then insertMiddle, so the ellipsis lands where the text was removed.
 */
package com.bravotec.util;

import java.util.Collection;
import java.util.Iterator;

public class Strings {

  /**
   * The first element goes in before the loop so the separator appears only between elements; an
   * empty collection gives "" and a single element gives just that element.
   */
  public static <T> String strSeparate(final Collection<T> objects, final String separator) {
    if (objects.isEmpty()) {
      return "";
    }
    StringBuffer buffer = new StringBuffer("");
    Iterator<T> i = objects.iterator();
    buffer.append(i.next());
    while (i.hasNext()) {
      buffer.append(separator);
      buffer.append(i.next());
    }
    return buffer.toString();
  }

  public static <T> String commaSeparate(final Collection<T> objects) {
    return Strings.strSeparate(objects, ", ");
  }

  /**
   * Combines the runtime class, printed through Class.toString, with the hash code, so two objects
   * can be told apart even when their own toString output matches.
   */
  public static String toIdString(Object o) {
    if (o == null) return "null";
    return o.getClass() + ":" + o.hashCode();
  }

  public static String toString(Object o) {
    if (o == null) return "null";
    return o.toString();
  }

  public static <T> String toString(T[] array) {
    StringBuffer buffer = new StringBuffer("[");
    buffer.append(Strings.commaSeparate(Collections.arrayList(array)));
    buffer.append("]");
    return buffer.toString();
  }

  public static String toString(int[] array) {
    StringBuffer buffer = new StringBuffer("[");
    buffer.append(Strings.commaSeparate(Collections.arrayList(array)));
    buffer.append("]");
    return buffer.toString();
  }

  public static String toString(double[] array) {
    StringBuffer buffer = new StringBuffer("[");
    buffer.append(Strings.commaSeparate(Collections.arrayList(array)));
    buffer.append("]");
    return buffer.toString();
  }

  public static String repeatString(String str, int nTimes) {
    StringBuffer buf = new StringBuffer();
    for (int t = 0; t < nTimes; t++) {
      buf.append(str);
    }
    return buf.toString();
  }

  /**
   * Removes nToCut characters centred on the middle and returns "" when the string is shorter than
   * that; for "abcdefghijklmn" and 7, startIndex is 14/2 - 7/2 = 4, which keeps "abcd" and "lmn",
   * giving "abcdlmn".
   */
  public static String cutMiddle(String str, int nToCut) {
    int length = str.length();
    if (length < nToCut) return "";
    int startIndex = length / 2 - nToCut / 2;
    String start = str.substring(0, startIndex);
    String end = str.substring(startIndex + nToCut, str.length());
    return start + end;
  }

  public static String insertMiddle(String str, String toInsert) {
    // Rounding up puts the extra character of an odd-length string before the insertion: for
    // "abcdlmn" halfIndex is 4, giving "abcd...lmn".
    int halfIndex = (int) Math.ceil(str.length() / 2.0);
    String start = str.substring(0, halfIndex);
    String end = str.substring(halfIndex);
    return start + toInsert + end;
  }

  /**
   * Only newline, tab, carriage return, double quote and backslash are escaped; every other
   * character is copied unchanged.
   */
  public static String escapeJavaString(String str) {
    StringBuffer buf = new StringBuffer();
    for (int i = 0; i < str.length(); i++) {
      char cha = str.charAt(i);
      switch (cha) {
        case '\n':
          buf.append('\\');
          buf.append('n');
          break;
        case '\t':
          buf.append('\\');
          buf.append('t');
          break;
        case '\r':
          buf.append('\\');
          buf.append('r');
          break;
        case '"':
          buf.append('\\');
          buf.append('"');
          break;
        case '\\':
          buf.append('\\');
          buf.append('\\');
          break;
        default:
          buf.append(cha);
          break;
      }
    }
    return buf.toString();
  }

  /**
   * Below 3 the string is simply cut, and below 10 "..." is appended; otherwise diff + 3 middle
   * characters are dropped to make room for "...", so the result is exactly maxLength long. For
   * "abcdefghijklmn" and 10, diff is 4, and 7 characters are cut, giving "abcd...lmn".
   */
  public static String prettyCut(String str, int maxLength) {
    if (str.length() <= maxLength) return str;
    if (maxLength < 3) return str.substring(0, maxLength);

    if (maxLength < 10) return str.substring(0, maxLength - 3) + "...";

    int diff = str.length() - maxLength;
    str = cutMiddle(str, diff + 3);
    str = insertMiddle(str, "...");
    return str;
  }

  public static String prettyPrefix(String str, int maxLength) {
    if (str.length() <= maxLength) return str;

    str = str.substring(0, maxLength - 3) + "...";
    return str;
  }

  public static String removeDirectoriesFromFileName(String fullPath) {
    int lastSlash = fullPath.lastIndexOf('/');
    if (lastSlash < 0) {
      return fullPath;
    }
    return fullPath.substring(lastSlash + 1);
  }

  public static String removeLastExtension(String str) {
    int index = str.lastIndexOf('.');
    if (index < 0) return str;
    return str.substring(0, index);
  }

  public static String removeExtension(String str) {
    int index = str.lastIndexOf('.');
    if (index < 0) return str;
    return str.substring(0, index);
  }

  /**
   * Returns "" when there is no period or the period is the last character; "a.tar.gz" gives "gz".
   */
  public static String getExtension(String str) {
    int index = str.lastIndexOf('.');
    if (index < 0 || index >= str.length() - 1) return "";
    return str.substring(index + 1);
  }

  /**
   * Only the text after the last period is replaced: "a.tar.gz" with "zip" gives "a.tar.zip", and
   * a name without a period just gains the new extension.
   */
  public static String swapLastExtension(String fileName, String extWithoutPeriod) {
    String prefix = removeLastExtension(fileName);
    return prefix + "." + extWithoutPeriod;
  }

  public static boolean isNullOrEmpty(final String str) {
    return str == null || str.length() == 0;
  }

  public static String removeWhiteSpace(String str) {
    return str.replaceAll("\\s", "");
  }

  /**
   * Prints sample results of cutMiddle, insertMiddle and prettyCut for checking by eye.
   */
  public static void main(String[] args) {
    System.out.println(cutMiddle("abcd", 1));
    System.out.println(cutMiddle("abcdefghijklmn", 1));
    System.out.println(cutMiddle("abcdefghijklmn", 7));
    System.out.println(insertMiddle(cutMiddle("abcdefghijklmn", 7), "..."));
    System.out.println(prettyCut("abcdefghijklmn", 10));
  }

}
