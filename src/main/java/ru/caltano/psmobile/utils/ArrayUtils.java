/*
 * Builds and returns a new array with the input bytes in reverse order, leaves the input
 * untouched, and returns null for null.
 */
package ru.caltano.psmobile.utils;

public class ArrayUtils {
    public static byte[] reverse(byte[] bytes) {
        if (bytes == null)
            return null;

        byte[] reverseArray = new byte[bytes.length];

        int i = 0;
        int j = reverseArray.length;
        if (j == 0)
            return reverseArray;

        while (i < j) {
            // With length 3, index 0 takes bytes[2] and index 2 takes bytes[0].
            reverseArray[i] = bytes[j - i - 1];
            i++;
        }

        return reverseArray;
    }
}
