/*
 * A mutable holder for three public values of independent types, with copying, field-by-field
 * equality, a hash code and a readable string form. equals and hashCode both treat null fields as
 * values in their own right, so two triplets holding nulls in the same positions are equal and
 * hash alike.
 */
package com.bravotec.util;

/**
 * A mutable group of three values.
 */
public class Triplet<A, B, C> {
  public A first;
  public B second;
  public C third;

  public Triplet(final A fst, final B snd, final C trd) {
    first = fst;
    second = snd;
    third = trd;
  }

  /**
   * A null source leaves all three fields null instead of throwing.
   */
  public Triplet(final Triplet<A, B, C> p) {
    if (p == null) {
      return;
    }
    first = p.first;
    second = p.second;
    third = p.third;
  }

  @Override public boolean equals(Object o) {
    // Because of erasure, any Triplet counts as a candidate whatever its type arguments; only the
    // field values decide equality.
    if (!(o instanceof Triplet)) {
      return false;
    }
    Triplet<?, ?, ?> other = (Triplet<?, ?, ?>) o;
    // Each field is equal when both sides are null or when equals holds between them; the first
    // mismatch returns false.
    if (first == null && other.first != null) {
      return false;
    } else if (other.first == null && first != null) {
      return false;
    } else if (first != null && !first.equals(other.first)) {
      return false;
    } else if (second == null && other.second != null) {
      return false;
    } else if (other.second == null && second != null) {
      return false;
    } else if (second != null && !second.equals(other.second)) {
      return false;
    } else if (third == null && other.third != null) {
      return false;
    } else if (other.third == null && third != null) {
      return false;
    } else if (third != null && !third.equals(other.third)) {
      return false;
    } else {
      return true;
    }
  }

  /**
   * XOR of the three field hashes, with 0 for null, so equal triplets hash alike; triplets whose
   * values sit in different positions can also collide.
   */
  @Override public int hashCode() {
    int hash = (first == null) ? 0 : first.hashCode();
    hash = hash ^ ((second == null) ? 0 : second.hashCode());
    hash = hash ^ ((third == null) ? 0 : third.hashCode());
    return hash;
  }

  @Override public String toString() {
    return new String("Triplet{" + Strings.toString(first) + ", " + Strings.toString(second) + ", "
        + Strings.toString(third) + "}");
  }
}
