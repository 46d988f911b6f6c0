package com.google.android.gms.wearable;

import java.util.List;

/**
 * Stand-in for Google Play services' wearable data layer, which needs a host program and a
 * paired watch that these machines lack (see Wearable). The data items kept.
 */
public class DataItemBuffer {
    private final List<DataItem> items;

    DataItemBuffer(List<DataItem> items) {
        this.items = items;
    }

    public int getCount() {
        return items.size();
    }

    public DataItem get(int i) {
        return items.get(i);
    }

    public void release() {
        items.clear();
    }
}
