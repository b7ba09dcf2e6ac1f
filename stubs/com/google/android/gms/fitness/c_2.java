/*
 * Stand-in for Google Fit (no sign-in, no network): b is the Fitness API to add to the client, d
 * the recording API, f the history API.
 */
package com.google.android.gms.fitness;

import com.google.android.gms.common.api.Api;

public final class c_2 {

    public static final Api b = new Api("Fitness.API");

    public static final RecordingApi d = new RecordingApi();

    public static final HistoryApi f = new HistoryApi();
}
