package com.tordazo.lifelineengine;

import com.squareup.otto.Bus;

/**
 * The one event bus shared by the engine and the screens.
 */
public final class BusProvider {
    private static final Bus BUS = new Bus();

    private BusProvider() {
    }

    public static Bus getInstance() {
        return BUS;
    }
}
