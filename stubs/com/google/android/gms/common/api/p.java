/*
 * Stand-in for the Google Play services connection callbacks: a(Bundle) on connect, a(int) when
 * the connection is suspended.
 */
package com.google.android.gms.common.api;

import android.os.Bundle;

public interface p {

    void a(int cause);

    void a(Bundle connectionHint);
}
