// Stand-in for the afinal library's net.tsz.afinal.core.Arrays: fill(int[], int).
package net.tsz.afinal.core;

public class Arrays {
    public static void fill(int[] array, int value) {
        for (int i = 0; i < array.length; i++) array[i] = value;
    }
}
