/*
 * decrementChecked subtracts one and throws NullPointerException at zero. copyPrefix copies the
 * first size values of SEQUENCE, so a size of 3 gives 1, 2, 3.
 */
package pda.bridge;

public abstract class IntArrays {
    public static final int[] SEQUENCE = {1, 2, 3, 4, 5, 6};

    public static int decrementChecked(int value) {
        if (value == 0) {
            throw null;
        }
        return value - 1;
    }

    public static int[] copyPrefix(int size) {
        int[] copy = new int[size];
        System.arraycopy(SEQUENCE, 0, copy, 0, size);
        return copy;
    }
}
