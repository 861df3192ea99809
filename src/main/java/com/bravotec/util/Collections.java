package com.bravotec.util;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;

/**
 * This class is to java.util as java.util is to iterators.
 *
 */
public class Collections {
  /** Adds all elements of an array to a collection; does nothing if the array is null. */
  static public <T> void addAll(Collection<T> array, T[] mem) {
    if (mem == null) return;
    for (int i = 0; i < mem.length; i++) {
      array.add(mem[i]);
    }
  }
  
  /** Utility to create a new ArrayList filled with a set of passed objects. */
  @SafeVarargs
  @SuppressWarnings("varargs")
  static public <T> ArrayList<T> makeArrayList(T ... mem) {
    ArrayList<T> ret = new ArrayList<T>();
    addAll(ret, mem);
    return ret;
  }

  /** Utility to create a new ArrayList filled with a set of passed objects. */
  static public <T> ArrayList<T> arrayList(T[] src) {
    ArrayList<T> ret = new ArrayList<T>();
    addAll(ret, src);
    return ret;
  }
  
  /** Utility to create a new ArrayList filled with the objects of another ArrayList. */
  static public <T> ArrayList<T> arrayList(ArrayList<T> src) {
    ArrayList<T> ret = new ArrayList<T>();
    ret.addAll(src);
    return ret;
  }

  /** Utility to create a new ArrayList filled with a set of passed objects. */
  static public ArrayList<Byte> arrayList(byte[] src) {
    ArrayList<Byte> ret = new ArrayList<Byte>();
    for (int i = 0; i < src.length; i++) {
      ret.add(src[i]);
    }
    return ret;
  }

  /** Utility to create a new ArrayList filled with a set of passed objects. */
  static public ArrayList<Character> arrayList(char[] src) {
    ArrayList<Character> ret = new ArrayList<Character>();
    for (int i = 0; i < src.length; i++) {
      ret.add(src[i]);
    }
    return ret;
  }

  /** Utility to create a new ArrayList filled with a set of passed objects. */
  static public ArrayList<Integer> arrayList(int[] src) {
    ArrayList<Integer> ret = new ArrayList<Integer>();
    for (int i = 0; i < src.length; i++) {
      ret.add(src[i]);
    }
    return ret;
  }

  /** Utility to create a new ArrayList filled with a set of passed objects. */
  static public ArrayList<Float> arrayList(float[] src) {
    ArrayList<Float> ret = new ArrayList<Float>();
    for (int i = 0; i < src.length; i++) {
      ret.add(src[i]);
    }
    return ret;
  }

  /** Utility to create a new ArrayList filled with a set of passed objects. */
  static public ArrayList<Double> arrayList(double[] src) {
    ArrayList<Double> ret = new ArrayList<Double>();
    for (int i = 0; i < src.length; i++) {
      ret.add(src[i]);
    }
    return ret;
  }

  /** Construct a primitive array from an ArrayList of Integer objects. */
  static public int[] intArray(List<Integer> list) {
    int[] ret = new int[list.size()];
    for (int i = 0; i < ret.length; i++) {
      ret[i] = list.get(i);
    }
    return ret;
  }

  /** Construct a primitive array from a Collection of Integer objects. */
  static public int[] intArray(Collection<Integer> intSet) {
    int[] ret = new int[intSet.size()];
    int i = 0;
    for (Integer val:intSet) {
      ret[i] = val;
      i++;
    }
    return ret;
  }

  /** Construct a primitive array from an ArrayList of Float objects. */
  static public float[] floatArray(List<Float> list) {
    float[] ret = new float[list.size()];
    for (int i = 0; i < ret.length; i++) {
      ret[i] = list.get(i);
    }
    return ret;
  }

  /** Construct a primitive array from a Collection of Float objects. */
  static public float[] floatArray(Collection<Float> floatSet) {
    float[] ret = new float[floatSet.size()];
    int i = 0;
    for (Float val:floatSet) {
      ret[i] = val;
      i++;
    }
    return ret;
  }

  /** Copy an array.  If null, returns null. */
  static public <T> T[] copyArray(T[] p) {
    if (p == null) return null;
    return p.clone();
  }

  /** Simple utility for constructing a set from an array. */
  static public <T> HashSet<T> set(T[] list) {
    HashSet<T> ret = new HashSet<T>();
    addAll(ret, list);
    return ret;
  }


  /** Utility for searching an array */
  static public <T> boolean contains(T[] a, T b) {
    if (a == null) return false;
    for (T elem:a) {
      if (b == null) {
        if (elem == null) return true;
      } else if (b.equals(elem)) {
        return true;
      }
    }
    return false;
  }

  /**  This function gets the collection of indices for the largest item(s) in the passed list. 
   * If there are multiple items with the same value, this method
   * will return all item locations with that value, in ascending order.
   * 
   * */
  static public <T extends Comparable<T>> Collection<Integer> argmax(List<T> values) {
    // Empty input gives an empty collection; the first element always seeds index 0.
    Collection<Integer> toReturn = new LinkedList<Integer>();
    Comparable<T> max = null;
    int index = 0;
    for (T f: values) {
      if (max == null) {
        toReturn.add(0);
        max = f;
      } else {
        // Ties append the later index, so indices stay ascending; a larger value discards all
        // earlier ones.
        int cmp = max.compareTo(f);
        if (cmp < 0) {
          toReturn.clear();
          toReturn.add(index);
          max = f;
        } else if (cmp == 0) {
          toReturn.add(index);
        }
      }
      index++;
    }
    return toReturn;
  }

  /** Simply partitioning, this function sorts the members around a pivot. */
  static public int partition(float[] list, int leftIndex, int rightIndex, int pivotIndex) {
    float pivotValue = list[pivotIndex];
    float swap = list[pivotIndex];
    list[pivotIndex] = list[rightIndex];
    list[rightIndex] = swap;
    int storeIndex = leftIndex;
    for (int i = leftIndex; i < rightIndex; i++) {
      if (list[i] < pivotValue) {
        swap = list[storeIndex];
        list[storeIndex] = list[i];
        list[i] = swap;
        storeIndex++;
      }
    }
    swap = list[storeIndex];
    list[storeIndex] = list[rightIndex];
    list[rightIndex] = swap;
    return storeIndex;
  }

  /** Quick select efficiently finds the Nth item in a list. */
  static public float quickSelect(float[] list, int n) {
    int leftIndex = 0;
    int rightIndex = list.length-1;
    for ( ;; ) {  // select nth item in list[].
                  // rearranges list[] into two partitions: list[j]<=x<=list[j+1]
      int pivotIndex = leftIndex;
      int j = partition(list, leftIndex, rightIndex, pivotIndex);
      if (n == j) return list[n];
      if (n < j) rightIndex = j-1;
      else leftIndex = j+1;
    }
  }

  /**
   * Compares elements with ==, so equal but distinct objects count as different.
   */
  static public <T> boolean equalArray(T[] a, T[] b) {
    if (a == null && b == null) return true;
    if (a == null || b == null) return false;
    if (a.length != b.length) return false;
    for (int i = 0; i < a.length; i++) {
      if (a[i] != b[i]) return false;
    }
    return true;
  }

  /**
   * Sizes the result in a first pass so the copy needs no resizing; an empty list gives an empty
   * array.
   */
  static public byte[] concatBytes(List<byte[]> bytesList) {
    int len = 0;
    for (byte[] bytes : bytesList) {
      len += bytes.length;
    }
    byte[] ret = new byte[len];
    int i = 0;
    for (byte[] bytes : bytesList) {
      for (byte b : bytes) {
        ret[i++] = b;
      }
    }
    return ret;
  }
  
  static public <T> T[] removeNullsProbablyBugged(T[] a) {
    int nulls = 0;
    for (T p:a) {
      if (p == null) nulls++;
    }
    // Returns the same array, not a copy, when there are no nulls.
    if (nulls == 0) return a;
    T[] ret = (T[]) java.lang.reflect.Array.newInstance(a.getClass().getComponentType(), a.length-nulls);  // sized to the non-null count
    int i = 0;
    for (T p:a) {
      if (p != null) {
        ret[i] = p;
        i++;
      }
    }
    return ret;
  }

  // Version of the code above that creates the new array with the component type of the passed array.
  static public <T> T[] removeNulls(T[] a) {
    int nulls = 0;
    for (T p:a) {
      if (p == null) nulls++;
    }
    if (nulls == 0) return a;
    T[] ret = (T[]) java.lang.reflect.Array.newInstance(a.getClass().getComponentType(), a.length-nulls);
    int i = 0;
    for (T p:a) {
      if (p != null) {
        ret[i] = p;
        i++;
      }
    }
    return ret;
  }


  static public void main(String[] args) {
    Integer[] p = new Integer[] {1,2,3};
    Integer[] b = copyArray(p);
    System.err.println("p="+p);
    System.err.println("b="+b);
    p[1] = 20;
    System.err.println("p="+p + " " + makeArrayList(p));
    System.err.println("b="+b + " " + makeArrayList(b));

    b[2] = 30;
    System.err.println("p="+p + " " + makeArrayList(p));
    System.err.println("b="+b + " " + makeArrayList(b));

  }
  
    /** Removes items off the end until the list is the specified size. */
    public static void keep(ArrayList<?> list, int targetSize) {
        for (int i = list.size()-1; i >= targetSize; i--) {
            list.remove(i);
        }
    }
}
