// Stand-in for Google Mobile Ads (an ad service, not rebuilt): a request, and how every load of
// this stand-in answers: later on the main looper, loaded, or failed with code 3 (no fill) once
// the run has switched it to no-fill.
package com.google.android.gms.ads;

import android.os.Handler;
import android.os.Looper;

import java.util.function.Consumer;

public class AdRequest {
    public static final int ERROR_CODE_NO_FILL = 3;

    private static volatile boolean noFill;

    /** Only a test's or the example's own call switches no-fill on. */
    public static void setNoFill(boolean on) {
        noFill = on;
    }

    /** Answers a load of this request on the main looper. */
    public void answer(Runnable loaded, Consumer<LoadAdError> failed) {
        boolean fail = noFill;
        new Handler(Looper.getMainLooper()).post(() -> {
            if (fail) {
                failed.accept(new LoadAdError(ERROR_CODE_NO_FILL, "No fill."));
            } else {
                loaded.run();
            }
        });
    }

    public static class Builder {
        public Builder addKeyword(String keyword) {
            return this;
        }

        public Builder setContentUrl(String url) {
            return this;
        }

        /** Builds the request. */
        public AdRequest d() {
            return new AdRequest();
        }
    }
}
