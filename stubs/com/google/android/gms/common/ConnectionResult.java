package com.google.android.gms.common;

/**
 * Stand-in for Google Play services' wearable data layer, which needs a host program and a
 * paired watch that these machines lack (see Wearable). The outcome of a connection attempt.
 */
public class ConnectionResult {
    public static final int SUCCESS = 0;

    private final int statusCode;

    public ConnectionResult(int statusCode) {
        this.statusCode = statusCode;
    }

    public boolean isSuccess() {
        return statusCode == SUCCESS;
    }
}
