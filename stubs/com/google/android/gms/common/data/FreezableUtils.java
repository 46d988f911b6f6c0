package com.google.android.gms.common.data;

import java.util.ArrayList;

/**
 * Stand-in for Google Play services' wearable data layer, which needs a host program and a
 * paired watch that these machines lack (see Wearable). Copies a buffer's entries into a list that outlives the buffer.
 */
public class FreezableUtils {
    public static <T> ArrayList<T> freezeIterable(Iterable<T> iterable) {
        ArrayList<T> frozen = new ArrayList<>();
        for (T item : iterable) {
            frozen.add(item);
        }
        return frozen;
    }
}
