/*
 * Stand-in for Google Fit (no sign-in, no network): API is the Fitness API to add to the client,
 * RecordingApi the recording API, HistoryApi the history API.
 */
package com.google.android.gms.fitness;

import com.google.android.gms.common.api.Api;

public final class Fitness {

    public static final Api API = new Api("Fitness.API");

    /**
     * RecordingApi and HistoryApi are concrete classes here, but interfaces in the library.
     */
    public static final RecordingApi RecordingApi = new RecordingApi();

    public static final HistoryApi HistoryApi = new HistoryApi();
}
