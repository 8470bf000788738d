// Stand-in for Google Mobile Ads' LoadAdError (an ad service, not rebuilt).
package com.google.android.gms.ads;

public class LoadAdError {
    private final int code;
    private final String message;

    public LoadAdError(int code, String message) {
        this.code = code;
        this.message = message;
    }

    /** The error code. */
    public int a() {
        return code;
    }

    /** The message. */
    public String c() {
        return message;
    }
}
