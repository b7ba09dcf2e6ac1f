/*
 * Stand-in for the Google Fit recording API (no network): keeps the subscribed data types in
 * memory. subscribe(client, type) subscribes: status 0 on success, -5001 when already subscribed, 17 when
 * the client is not connected.
 */
package com.google.android.gms.fitness;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.fitness.data.DataType;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

public final class RecordingApi {

    /**
     * Subscriptions are shared by every client and are never removed; there is no unsubscribe
     * here.
     */
    private static final Set<DataType> subscribed = Collections.synchronizedSet(new HashSet<DataType>());

    RecordingApi() {
    }

    public PendingResult subscribe(GoogleApiClient client, DataType dataType) {
        if (!client.isConnected()) {
            return new PendingResult(new Status(17));
        }
        return new PendingResult(new Status(subscribed.add(dataType) ? 0 : -5001));
    }
}
