// Stand-in for the Adjust SDK and its backend, an ad-attribution service that is not served here.
// The attribution that the backend would assign is read from the JSON file that the system
// property adjust.attribution.file names; it arrives a second after initSdk.
package com.adjust.sdk

import com.google.gson.Gson
import java.io.File
import kotlin.concurrent.thread

class AdjustAttribution {
    var network: String? = null
    var campaign: String? = null
    var adgroup: String? = null
    var creative: String? = null
    var clickLabel: String? = null
    var trackerToken: String? = null
    var trackerName: String? = null
    var fbInstallReferrer: String? = null
    var adid: String? = null
}

fun interface OnAttributionChangedListener {
    fun onAttributionChanged(attribution: AdjustAttribution?)
}

fun interface OnAttributionReadListener {
    fun onAttributionRead(attribution: AdjustAttribution?)
}

fun interface OnAdidReadListener {
    fun onAdidRead(adid: String?)
}

/**
 * Adjust's own AdjustConfig takes a context, an app token and an environment, with the listener
 * set afterwards; this one takes only the token and the listener.
 */
class AdjustConfig(val appToken: String, val onAttributionChangedListener: OnAttributionChangedListener)

object Adjust {
    const val ATTRIBUTION_FILE_PROPERTY = "adjust.attribution.file"

    @Volatile
    private var attribution: AdjustAttribution? = null

    fun initSdk(config: AdjustConfig) {
        attribution = null
        val file = System.getProperty(ATTRIBUTION_FILE_PROPERTY) ?: return
        thread(isDaemon = true, name = "adjust") {
            Thread.sleep(1000)
            attribution = Gson().fromJson(File(file).readText(), AdjustAttribution::class.java)
            config.onAttributionChangedListener.onAttributionChanged(attribution)
        }
    }

    fun getAttribution(listener: OnAttributionReadListener) = listener.onAttributionRead(attribution)

    fun getAdid(listener: OnAdidReadListener) = listener.onAdidRead(attribution?.adid)
}
