package com.google.android.gms.common.api;

/**
 * Stand-in for Google Play services' wearable data layer, which needs a host program and a
 * paired watch that these machines lack (see Wearable). Receives the result of a call.
 */
public interface ResultCallback<R> {
    void onResult(R result);
}
