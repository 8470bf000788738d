/*
 * Shows one native ad inside a Flutter platform view built from the layout_dialog_bot_ad layout,
 * and reports the outcome to Dart over a per-view method channel. Construction registers the
 * channel handler, inflates the layout and calls loadAd, which either takes a cached ad from
 * AdCacheLoader or starts a fresh AdLoader request. A fresh load ends in AdLoadedListener, which
 * stores nativeAd and calls displayNativeAd, or in AdLoadListener, which sends "loadError".
 * displayNativeAd fills and registers the asset views, then after the first layout sends "loaded"
 * or "loadError".
 */
package io.flutter.plugins.firebaseadmob.adView

import android.app.Activity
import android.graphics.drawable.BitmapDrawable
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewTreeObserver
import android.widget.ImageView
import android.widget.TextView

import com.google.android.gms.ads.AdLoader
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.formats.MediaView
import com.google.android.gms.ads.formats.UnifiedNativeAd
import com.google.android.gms.ads.formats.UnifiedNativeAdView

import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.platform.PlatformView
import io.flutter.plugins.firebaseadmob.R
import io.flutter.plugins.firebaseadmob.cache.AdCacheLoader
import io.flutter.plugins.firebaseadmob.customView.CircleDrawable

class AdDialogView constructor(val activity: Activity? = null, val messenger: BinaryMessenger? = null, val id: Int, private val params: Map<String, Any>
) : PlatformView, MethodChannel.MethodCallHandler {

    override fun onFlutterViewAttached(view: View) = super<PlatformView>.onFlutterViewAttached(view)
    override fun onFlutterViewDetached() = super<PlatformView>.onFlutterViewDetached()


    override fun onInputConnectionLocked() = super<PlatformView>.onInputConnectionLocked()
    override fun onInputConnectionUnlocked() = super<PlatformView>.onInputConnectionUnlocked()

    internal val TAG = "AdDialogView"
    /**
     * Each view gets its own channel by suffixing the id, e.g. id 3 gives
     * "plugins.flutter.io/firebase_admob_3"; the channel is created on first use in init.
     */
    internal val methodChannel: MethodChannel by lazy { MethodChannel(messenger, "plugins.flutter.io/firebase_admob_" + id) }

    internal var nativeAd: UnifiedNativeAd? = null

    private var adView: UnifiedNativeAdView? = null
    /**
     * Falls back to "DIALOG_VIEW" when the params carry no type.
     */
    private val type: Any? by lazy { if (params["type"] == null) "DIALOG_VIEW" else params["type"] }
    internal val adUnitId: String by lazy { params["adUnitId"].toString() }

    /**
     * A missing adKey becomes an empty string, so the isNotEmpty checks in loadAd and
     * AdLoadedListener skip key-bound caching.
     */
    internal val adKey: String by lazy { if (params["adKey"] == null) "" else params["adKey"].toString() }

    /**
     * Read only by dispose; when present in the params the value must be a Boolean for this cast
     * to hold.
     */
    private val isReuse: Boolean by lazy { if (params["isReuse"] == null) false else params["isReuse"] as Boolean }

    private val primaryGradientColor: List<Any> by lazy {
        if (params["primaryGradientColor"] == null) arrayListOf<Any>() else params["primaryGradientColor"] as List<Any>
    }


    /**
     * The layout must be inflated before loadAd, because a cached ad is displayed into adView at
     * once, within this call.
     */
    init {
        methodChannel.setMethodCallHandler(this)
        adView = LayoutInflater.from(activity)
                .inflate(R.layout.layout_dialog_bot_ad, null) as UnifiedNativeAdView

        loadAd()
    }

    override fun getView(): View = adView!!

    internal fun displayNativeAd() {
        val mediaView: MediaView? = adView?.findViewById(R.id.media_view)
        // The media view is made visible only when h() is non-null.
        if (mediaView != null) {
            val mediaContent = nativeAd?.h()
            if (mediaContent != null) {
                mediaView.setVisibility(View.VISIBLE)
                mediaView.setMediaContent(mediaContent)
            }
        }

        val ivIcon: ImageView? = adView?.findViewById(R.id.iv_icon)
        // When f() is non-null the icon path wins: the media view is hidden and the drawable from
        // a() is drawn as a CircleDrawable with 4f.
        if (ivIcon != null && nativeAd?.f() != null) {
            mediaView?.setVisibility(View.GONE)
            val image = nativeAd?.f()
            if(image !=null){
                val drawable = image.a()
                if(drawable !=null){
                    ivIcon.setVisibility(View.VISIBLE)
                    ivIcon.setImageDrawable(CircleDrawable((drawable as BitmapDrawable).getBitmap(), 4f))
                }
            }
        }

        val tvAd: TextView? = adView?.findViewById(R.id.tv_ad)
        if (tvAd != null) {
            val headline = nativeAd?.e()
            if (headline != null) {
                tvAd.setVisibility(View.VISIBLE)
                tvAd.setText(headline)
            }
        }

        val tvDetail: TextView? = adView?.findViewById(R.id.tv_detail)
        if (tvDetail != null) {
            val callToAction = nativeAd?.d()
            if (callToAction != null) {
                tvDetail.setVisibility(View.VISIBLE)
                // The text gets a " >>" suffix, e.g. "Install" becomes "Install >>".
                tvDetail.setText(callToAction + " >>")
            }
        }

        adView?.run {
            if (tvAd != null) {
                setHeadlineView(tvAd)
            }
            //设置图像和媒体视图
            when (nativeAd?.f()) {
                null->{
                    ivIcon?.setVisibility(View.GONE)

                    setMediaView(mediaView)
                    this.mediaView?.setImageScaleType(ImageView.ScaleType.CENTER_CROP)
                }
                else->{
                    mediaView?.setVisibility(View.GONE)
                    setIconView(ivIcon)
                }
            }
            if (tvDetail != null) {
                setCallToActionView(tvDetail)
            }

            // Called after the asset views are registered, so the ad is bound to them.
            setNativeAd(this@AdDialogView.nativeAd)


            val tvAdTag: TextView? = adView?.findViewById(R.id.tv_ad_tag)
            if (tvAdTag != null) {
                tvAdTag.setVisibility(View.VISIBLE)
            }
            // Fires once, on the first layout pass, since the listener removes itself; a zero
            // measured width or height, e.g. 0 x 250, is sent as "loadError", anything else as
            // "loaded" and makes the view visible.
            viewTreeObserver.addOnGlobalLayoutListener(object: ViewTreeObserver.OnGlobalLayoutListener{
                override fun onGlobalLayout() {
                    Log.d(TAG,"displayNativeAd--OnGlobalLayout width : " + adView?.measuredWidth + " height : " + adView?.measuredHeight
                            + " visible ： " + adView?.visibility);
                    adView?.getViewTreeObserver()?.removeOnGlobalLayoutListener(this)

                    if(adView?.measuredHeight == 0 || adView?.measuredWidth == 0){ /*onFail*/
                        methodChannel.invokeMethod("loadError", null)
                    }else{
                        methodChannel.invokeMethod("loaded", null)
                        adView?.visibility = View.VISIBLE
                    }
                }
            })
        }
    }

    /**
     * A cached ad first (the one bound to adKey, when it is set); without one, a new load whose
     * listeners display the ad or report "loadError".
     */
    private fun loadAd() {
        // The middle argument is true only when an adKey is set, e.g. adKey "home" passes true and
        // "home".
        nativeAd = AdCacheLoader.getInstance().getCacheNativeAd(adUnitId, adKey.isNotEmpty(), adKey)
        if (nativeAd != null) {
            displayNativeAd()
            return
        }
        // With no cached ad, success goes to AdLoadedListener, which caches the ad under adKey
        // when one is set, and failure goes to AdLoadListener.
        AdLoader.Builder(activity, adUnitId)
                .forUnifiedNativeAd(AdLoadedListener(this, AdCacheLoader.getInstance()))
                .withAdListener(AdLoadListener(this))
                .build()
                .loadAd(AdRequest.Builder().d())
    }

    /**
     * The views and the channel handler are always released; a() on the ad is skipped when isReuse
     * is true.
     */
    override fun dispose() {
        adView?.removeAllViews()
        methodChannel.setMethodCallHandler(null)
        if(!isReuse){
            nativeAd?.a()
            Log.d(TAG,"destroy")
        }
    }


    /**
     * Calls from Dart get no reply; this view uses the channel only to send "loaded" and
     * "loadError".
     */
    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
    }
}
