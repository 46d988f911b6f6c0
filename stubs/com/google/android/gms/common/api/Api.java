package com.google.android.gms.common.api;

/**
 * Stand-in for Google Play services' wearable data layer, which needs a host program and a
 * paired watch that these machines lack (see Wearable). An API a client can be built with.
 */
public class Api {
}
