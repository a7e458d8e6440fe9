/*
 * True for null or a zero-length string; whitespace counts as text.
 */
package com.dalnevio.nutrimaxstolite.moduleumum;

public class validasi {

    public static boolean isEmptyString(String text) {
        return text == null || text.isEmpty();
    }
}
