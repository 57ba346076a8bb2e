/*
 * Stand-in for the ad service's request (com.google.android.gms.ads). It carries nothing: there is
 * no ad network here.
 */
package com.google.android.gms.ads;

public class AdRequest {
    /** What a load reports to its listener: the network had no ad to give. */
    static final int ERROR_CODE_NO_FILL = 3;

    public static class Builder {
        public AdRequest build() {
            return new AdRequest();
        }
    }
}
