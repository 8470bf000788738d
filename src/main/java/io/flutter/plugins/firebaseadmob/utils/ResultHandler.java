package io.flutter.plugins.firebaseadmob.utils;

import android.os.Handler;
import android.os.Looper;

import io.flutter.plugin.common.MethodChannel;

/**
 * Answers a pending result on the main thread, whichever thread the reply comes from.
 */
public class ResultHandler {
    private static final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final MethodChannel.Result result;

    public ResultHandler(MethodChannel.Result result) {
        this.result = result;
    }

    public void reply(Object value) {
        mainHandler.post(() -> result.success(value));
    }
}
