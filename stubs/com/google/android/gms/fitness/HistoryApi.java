/*
 * Stand-in for the Google Fit history API (no network): insertData(client, dataSet) keeps the data
 * set's points in memory, where insertedPoints() reads them; status 0 on success, 17 when the client is
 * not connected.
 */
package com.google.android.gms.fitness;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.fitness.data.DataPoint;
import com.google.android.gms.fitness.data.DataSet;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public final class HistoryApi {

    private static final List<DataPoint> inserted = new CopyOnWriteArrayList<DataPoint>();

    HistoryApi() {
    }

    public PendingResult insertData(GoogleApiClient client, DataSet dataSet) {
        if (!client.isConnected()) {
            return new PendingResult(new Status(17));
        }
        inserted.addAll(dataSet.getDataPoints());
        return new PendingResult(new Status(0));
    }

    /** Every point inserted so far, oldest first; the list is live and may be cleared. */
    public static List<DataPoint> insertedPoints() {
        return inserted;
    }
}
