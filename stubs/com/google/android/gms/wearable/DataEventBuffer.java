package com.google.android.gms.wearable;

import java.util.Arrays;
import java.util.Iterator;

/**
 * Stand-in for Google Play services' wearable data layer, which needs a host program and a
 * paired watch that these machines lack (see Wearable). The data changes handed to a listener service.
 */
public class DataEventBuffer implements Iterable<DataEvent> {
    private final Iterable<DataEvent> events;

    public DataEventBuffer(DataEvent... events) {
        this.events = Arrays.asList(events);
    }

    @Override
    public Iterator<DataEvent> iterator() {
        return events.iterator();
    }
}
