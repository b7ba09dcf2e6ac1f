/*
 * Stand-in for Google Play services ads (no network): an ad request, which here only keeps the
 * test devices it was built with.
 */
package com.google.android.gms.ads;

import java.util.HashSet;
import java.util.Set;

/**
 * Carries only test devices; the library's request also carries keywords, targeting and network
 * extras.
 */
public final class AdRequest {

    /** The id that marks the emulator as a test device. */
    public static final String DEVICE_ID_EMULATOR = "B3EEABB8EE11C2BE770B684D95219ECB";

    final Set<String> testDevices;

    AdRequest(Set<String> testDevices) {
        this.testDevices = testDevices;
    }

    public static final class Builder {
        private final Set<String> testDevices = new HashSet<String>();

        public Builder addTestDevice(String deviceId) {
            testDevices.add(deviceId);
            return this;
        }

        public AdRequest build() {
            return new AdRequest(new HashSet<String>(testDevices));
        }
    }
}
