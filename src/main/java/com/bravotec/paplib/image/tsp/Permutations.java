package com.bravotec.paplib.image.tsp;

import com.bravotec.util.Collections;
import com.bravotec.util.Strings;

import java.util.HashMap;
import java.util.Map;

public class Permutations {

    public static interface PermutationClient {
        void handle(int[] permutation);
    }

    public static void generate(int[] array, PermutationClient client) {
        generate(array, array.length, client);
    }

    // Heap's algorithm over the first n elements of array
    public static void generate(int[] array, int n, PermutationClient client) {
        if (n == 1) {
            client.handle(array);

        } else {
            for (int i = 0; i < n - 1; i++) {
                generate(array, n - 1, client);
                // Even n swaps position i with the last slot, odd n always swaps slot 0; this
                // parity rule is what makes every one of the n! orders appear exactly once.
                if (n % 2 == 0) {
                    int tmp = array[i];
                    array[i] = array[n - 1];
                    array[n - 1] = tmp;
                } else {
                    int tmp = array[0];
                    array[0] = array[n - 1];
                    array[n - 1] = tmp;
                }
            }
            // The last sub-call runs after the final swap, giving n calls of size n - 1 in all.
            generate(array, n - 1, client);
        }
    }

    /**
     * Performs a test of generate: prints every permutation of 1..n to stderr.
     */
    public static void test(int n) {
        int[] array = new int[n];
        for (int i = 0; i < n; i++) {
            array[i] = i + 1;
        }
        // For n = 3 this prints 6 lines numbered 1 to 6.
        generate(array, n, new PermutationClient() {
            int count = 1;

            @Override
            public void handle(int[] permutation) {
                System.err.println((count++) + " : " + Strings.commaSeparate(Collections.arrayList(permutation)));
            }
        });
    }


    /**
     * Generate all the permutations of array and, for each of them, every variant in which each value is increased
     * by 0 up to the delta given for that value. WARNING: this can get pretty big pretty quickly.
     *
     * @param array     the array itself, with initial values specified.
     * @param maxDeltas the maximum increase of the value found at the same index in array
     */
    public static void generate(final int[] array, final int[] maxDeltas, final PermutationClient client) {
        // Deltas are keyed by value, not index, so they follow each value as it moves through the
        // permutations; duplicate values in array keep only the last delta given.
        final Map<Integer, Integer> deltas = new HashMap<Integer, Integer>();
        for (int i = 0; i < array.length; i++) {
            int delta = maxDeltas[i];
            deltas.put(array[i], delta);
        }

        // The count of results is n! times the product of (maxDelta + 1), e.g. {1, 3} with deltas
        // {1, 1} gives 2 * 2 * 2 = 8 arrays.
        generate(array, array.length, new PermutationClient() {
            @Override
            public void handle(int[] permutation) {
                recurse(permutation, 0);
            }

            public void recurse(int[] permutation, int index) {
                int key = permutation[index];

                // A value absent from the map, as after an earlier step changed it, makes this
                // unboxing throw NullPointerException.
                int limit = deltas.get(key);
                for (int i = 0; i <= limit; i++) {
                    permutation[index] = key + i;
                    if (index < permutation.length - 1) {
                        recurse(permutation, index + 1);
                    } else {
                        client.handle(permutation);
                    }
                }
                // Restores the original value so the enclosing permutation, and later lookups by
                // value, still see the unchanged key.
                permutation[index] = key;
            }
        });
    }

    /**
     * Performs a test of generate with deltas, printing the results to stderr.
     */
    public static void test2() {
        int[] array = {1, 3};
        generate(array, new int[]{1, 1},
                new PermutationClient() {
                    int count = 1;

                    @Override
                    public void handle(int[] permutation) {
                        System.err.println((count++) + " : " + Strings.commaSeparate(Collections.arrayList(permutation)));
                    }
                });
    }
}
