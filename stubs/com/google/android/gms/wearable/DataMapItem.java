package com.google.android.gms.wearable;

import android.net.Uri;

/**
 * Stand-in for Google Play services' wearable data layer, which needs a host program and a
 * paired watch that these machines lack (see Wearable). A data item read as its data map.
 */
public class DataMapItem {
    private final DataItem item;

    private DataMapItem(DataItem item) {
        this.item = item;
    }

    public static DataMapItem fromDataItem(DataItem dataItem) {
        return new DataMapItem(dataItem);
    }

    public DataMap getDataMap() {
        return item.dataMap;
    }

    public Uri getUri() {
        return item.getUri();
    }
}
