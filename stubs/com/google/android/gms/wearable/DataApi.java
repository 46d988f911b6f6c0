package com.google.android.gms.wearable;

import android.net.Uri;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.LinkedHashMap;

/**
 * Stand-in for Google Play services' wearable data layer, which needs a host program and a
 * paired watch that these machines lack (see Wearable). Items are kept by uri, a newer put replacing the one before at
 * the same uri.
 */
public class DataApi {
    public static class GetFdForAssetResult {
        private final Asset asset;

        GetFdForAssetResult(Asset asset) {
            this.asset = asset;
        }

        public InputStream getInputStream() {
            return new ByteArrayInputStream(asset.data);
        }
    }

    private final LinkedHashMap<Uri, DataItem> items = new LinkedHashMap<>();

    public PendingResult<DataItem> putDataItem(GoogleApiClient client, PutDataRequest request) {
        return new PendingResult<>(putDataItemFrom(Wearable.NodeApi.localNode.getId(), request));
    }

    /** Keeps an item written by the given node: a watch's put is a test's own call. */
    public synchronized DataItem putDataItemFrom(String nodeId, PutDataRequest request) {
        Uri uri = new Uri.Builder().scheme("wear").authority(nodeId).path(request.path).build();
        DataItem item = new DataItem(uri, request.dataMap);
        items.put(uri, item);
        return item;
    }

    public synchronized PendingResult<DataItemBuffer> getDataItems(GoogleApiClient client) {
        return new PendingResult<>(new DataItemBuffer(new ArrayList<>(items.values())));
    }

    public PendingResult<GetFdForAssetResult> getFdForAsset(GoogleApiClient client, Asset asset) {
        return new PendingResult<>(new GetFdForAssetResult(asset));
    }
}
