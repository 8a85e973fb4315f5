// Stand-in for Google Mobile Ads (play-services-ads, AdRequest): no ad service can be reached here
// (the served 19.0.1 fails every load after 60 s with an internal error), so the ads stand-in has no
// ad to show and answers every load with ERROR_CODE_NO_FILL.
package com.google.android.gms.ads;

public final class AdRequest {
    public static final int ERROR_CODE_INTERNAL_ERROR = 0;
    public static final int ERROR_CODE_INVALID_REQUEST = 1;
    public static final int ERROR_CODE_NETWORK_ERROR = 2;
    public static final int ERROR_CODE_NO_FILL = 3;

    private AdRequest() {
    }

    public static final class Builder {
        public AdRequest build() {
            return new AdRequest();
        }
    }
}
