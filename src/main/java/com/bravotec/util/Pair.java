/*
 * Mutable holder of two public values with value equality. equals compares left with left and
 * right with right, treating two nulls as equal, and hashCode XORs the two hashes so that equal
 * pairs hash alike.
 */
package com.bravotec.util;

public class Pair<A, B> {
    public A left;
    public B right;

    public Pair(A left, B right) {
        this.left = left;
        this.right = right;
    }

    /**
     * Copying from null leaves both fields null rather than throwing.
     */
    public Pair(Pair<A, B> pair) {
        if (pair == null)
            return;
        this.left = pair.left;
        this.right = pair.right;
    }


    @Override
    public boolean equals(Object o) {
        if (!(o instanceof Pair))
            return false;
        Pair p = (Pair) o;

        if (left == null && p.left != null)
            return false;
        if (p.left == null && left != null)
            return false;
        if (left != null && !left.equals(p.left))
            return false;

        if (right == null && p.right != null)
            return false;
        if (p.right == null && right != null)
            return false;
        if (right != null && !right.equals(p.right))
            return false;

        return true;
    }

    @Override
    public int hashCode() {
        // Because XOR is symmetric, Pair(a, b) and Pair(b, a) get the same hash.
        return (left == null ? 0 : left.hashCode()) ^
                (right == null ? 0 : right.hashCode());
    }

    @Override
    public String toString() {
        return new String("Pair{" + Strings.toString(left) + ", " + Strings.toString(right) + "}");
    }

    public A component1() {
        return left;
    }

    public B component2() {
        return right;
    }
}
