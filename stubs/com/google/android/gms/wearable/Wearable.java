package com.google.android.gms.wearable;

import com.google.android.gms.common.api.Api;

/**
 * Stand-in for Google Play services' wearable data layer. The real one talks to the Play services
 * host program and a paired watch, which these machines lack, so this keeps the data layer in
 * process: this phone is the local node, a watch node is connected by a test's own call
 * (NodeApi.connectNode), data items are kept per uri and messages per node.
 */
public class Wearable {
    public static final Api API = new Api();
    public static final NodeApi NodeApi = new NodeApi();
    public static final DataApi DataApi = new DataApi();
    public static final MessageApi MessageApi = new MessageApi();
    public static final CapabilityApi CapabilityApi = new CapabilityApi();
}
