/*
 * Starts Adjust with the settings token and sends every attribution change it reports to a
 * callback that can be swapped at any time. setupDelegate installs a callback that fetches the
 * attribution on the IO context. finishAttribution logs the end of the flow, then asks
 * AttributionManager for the adid.
 */
package pellevan.saykit.attribution

import com.adjust.sdk.Adjust
import com.adjust.sdk.AdjustAttribution
import com.adjust.sdk.AdjustConfig
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlin.time.Duration.Companion.seconds

internal class AdjustWrapper {
    /**
     * Volatile because Adjust calls the listener on its own thread while the callback may be set
     * from another; while it is null, reported changes are dropped.
     */
    @Volatile
    var attributionChangedDelegate: ((AdjustAttribution?) -> Unit)? = null

    fun setAdjustSdkWrapper(token: String) {
        Adjust.initSdk(AdjustConfig(token) { attributionChangedDelegate?.invoke(it) })
        Log.i("SayKit: Adjust started.")
    }
}

/** On a changed attribution, fetches and stores it. */
internal fun setupDelegate() {
    ServiceLocator.adjustWrapper.attributionChangedDelegate = {
        CoroutineScope(ServiceLocator.coroutineContexts.io).launch { AttributionManager.fetchAdjustAttribution() }
    }
}

internal suspend fun finishAttribution() {
    Log.i("SayKit: Attribution finished.")
    AttributionManager.fetchAdid(3, 1.seconds)
}
