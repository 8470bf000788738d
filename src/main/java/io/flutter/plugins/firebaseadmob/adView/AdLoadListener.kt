/*
 * Reports a failed native ad load for its AdDialogView by logging the error code and sending
 * "loadError" over that view's channel.
 */
package io.flutter.plugins.firebaseadmob.adView

import android.util.Log

import com.google.android.gms.ads.AdListener

class AdLoadListener constructor(val adDialogView: AdDialogView) : AdListener(){
    override fun onAdFailedToLoad(errorCode: Int) {
        Log.e(adDialogView.TAG,"onAdFailedToLoad_________:"+errorCode)
        adDialogView.methodChannel.invokeMethod("loadError",null)
    }
}
