/*
 * Reads a bundled settings file to choose an attribution network and, for Adjust, drives the whole
 * attribution flow from one suspend entry point, runAttribution. That entry point loads or fetches
 * the Adjust attribution, sets up a delegate once on a first start, then blocks in a polling loop
 * until attribution is marked complete, and finally calls finishAttribution. The polling loop
 * reads Adjust attribution, may flag the user as smart, and may post it to a server whose reply
 * sets the retry delay or ends the loop. Module-level state (the completion flag and retry count)
 * is shared between the loop and the request code, and Storage keeps a first-start flag and a
 * request counter across runs.
 */
package pellevan.saykit.attribution

import com.adjust.sdk.Adjust
import com.adjust.sdk.AdjustAttribution
import com.google.gson.JsonObject
import com.google.gson.reflect.TypeToken
import kotlinx.coroutines.delay
import kotlinx.coroutines.suspendCancellableCoroutine
import okhttp3.HttpUrl
import okio.buffer
import pellevan.saykit.util.NetworkError
import pellevan.shared.util.orEmpty
import pellevan.shared.util.trimOrNullIfBlank
import kotlin.coroutines.cancellation.CancellationException
import kotlin.coroutines.resume
import kotlin.time.Duration
import kotlin.time.Duration.Companion.seconds

object AttributionManager {
    /**
     * Ends the polling loop once true; in this code it is only ever set to true, by the loop
     * itself or by a parsed server reply.
     */
    private var attributionComplete = false
    /**
     * Seconds to wait before the next poll, taken from the server's retry value and reset to 0
     * after the wait.
     */
    private var adjustAttributionRetryCount = 0
    private var attributionNetwork = ""

    /**
     * Storage flag read as 0 until the delegate has been set up on a first session, then written
     * as 1.
     */
    private const val firstStartKey = "SAYKIT_ATTRIBUTION_FIRST_START"
    /**
     * Persistent counter incremented before every attribution request, so numbering continues
     * across app runs.
     */
    private const val requestCountKey = "SAYKIT_ATTRIBUTION_REQUEST_COUNT"

    internal suspend fun runAttribution() {
        Log.i("SayKit: AttributionManager RunAttribution")

        // A read failure is already reported inside readFile; this extra event only records that
        // attribution stopped early.
        val jsonString = readFile("saykit_attribution_settings.json") ?: run {
            ServiceLocator.analytics.track("attribution_error", param1 = "[AttributionManager][RunAttribution] json=null")
            return
        }

        val data: AttributionData? =
                try {
                    JsonUtils.fromJson<AttributionData>(jsonString, object : TypeToken<AttributionData>() {}.type)
                } catch (t: Throwable) {
                    ServiceLocator.logger.e("[AttributionManager][deserializeData]", t)
                    ServiceLocator.analytics.track(
                            "sk_exception",
                            param1 = "[AttributionManager][deserializeData]",
                            param2 = t.message
                    )
                    ServiceLocator.errorManager.manageSdkError(t)
                    null
                }
        // Parse failure or a null result both end the run here, so finishAttribution is not called
        // on this path.
        if (data == null) {
            ServiceLocator.analytics.track("attribution_error", param1 = "[AttributionManager][RunAttribution] data=null")
            return
        }

        // Kept in the field so the value survives past this call; the wait loop uses a local of
        // the same name instead.
        attributionNetwork = data.attribution

        when (attributionNetwork) {
            "adjust" -> {
                ServiceLocator.adjustWrapper.setAdjustSdkWrapper(data.attributionToken)
                val sayKitConfig = ServiceLocator.configManager.config

                val isDelegateNeeded = sayKitConfig.attributionConfigUpdate || sayKitConfig.enableSmartInterstitials
                val isFirstSession = ServiceLocator.preferences.sessionCount == 0
                // Read before the flag is written below, so it reflects the state at the start of
                // this run.
                val isFirstStartNotSet = Storage.getInt(firstStartKey) == 0

                // No attribution stored yet: request it from Adjust and store it.
                if (tryToLoadStoredAttribution() == null) {
                    // Only runs when nothing is stored or the stored JSON fails to parse, so a
                    // cached model avoids a second Adjust lookup at this point.
                    fetchAdjustAttribution()
                }

                // All three checks must hold; the flag is stored before setupDelegate so later
                // runs with a zero session count do not repeat it.
                if (isDelegateNeeded && isFirstSession && isFirstStartNotSet) {
                    Storage.putInt(firstStartKey, 1)
                    runWithContext(ServiceLocator.coroutineContexts.io) {
                        setupDelegate()
                    }
                    Log.i("SayKit: Attribution: Delegate set up.")
                }

                SayKitEvents.track("attribution", param1 = "adjust")
                Log.i("SayKit: AttributionManager adjust selected.")

                // runAttribution suspends here until the loop sets attributionComplete, so
                // finishAttribution below runs only after Adjust attribution is done.
                runWithContext(ServiceLocator.coroutineContexts.main) {
                    waitForAdjustAttribution()
                }
            }
            else -> {
                Log.i("SayKit: Attribution is not selected. Name: $attributionNetwork")
                SayKitEvents.track(
                        "attribution_error",
                        param1 = "Attribution is not selected. Name: $attributionNetwork"
                )
            }
        }
        // Reached both after the Adjust branch and for any unknown network name, but not after the
        // early returns above.
        runWithContext(ServiceLocator.coroutineContexts.computation) {
            finishAttribution()
        }
    }

    private suspend fun waitForAdjustAttribution() {
        while (true) {
            if (attributionComplete) break

            Log.i("SayKit: WaitingForAdjustAttribution.")

            // A positive retry from the server pauses polling, e.g. retry = 3 waits 3 seconds,
            // resets the count, then asks Adjust and posts again.
            if (0 < adjustAttributionRetryCount) {
                Log.i(
                    "SayKit: WaitingForAdjustAttribution. Skip because of adjustAttributionRetryCount = " +
                        "$adjustAttributionRetryCount"
                )
                delay(adjustAttributionRetryCount.seconds)
                adjustAttributionRetryCount = 0
            }

            // Wraps Adjust's callback as a suspend call; a null result skips the handling below
            // and the loop polls again after one second.
            val attributionData: AdjustAttribution? = suspendCancellableCoroutine { cont ->
                Adjust.getAttribution { cont.resume(it) }
            }
            if (attributionData != null) {
                Log.i("SayKit: adjustAttributionChangedDelegate.")

                val sayKitConfig = ServiceLocator.configManager.config

                if (sayKitConfig.enableSmartInterstitials) {
                    // Shadows the attributionNetwork field; a missing network becomes an empty
                    // string and so never matches the checks below.
                    val attributionNetwork = attributionData.network.orEmpty
                    val attributionFbInstallReferrer =
                            attributionData.fbInstallReferrer.trimOrNullIfBlank

                    // Users already marked smart are skipped, so the event and flag emission
                    // happen at most once per smart state.
                    if (!ServiceLocator.preferences.isSmartUser()) {
                        // Lowercasing and dropping spaces lets "Untrusted Devices" match
                        // "untrusteddevices".
                        val normalizedAttributionNetwork =
                                attributionNetwork.lowercase().replace(" ", "")
                        // Organic counts only when there is no non-blank Facebook install
                        // referrer.
                        val isOrganicAndNoFbInstallReferrer =
                                (normalizedAttributionNetwork == "organic"
                                        && attributionFbInstallReferrer == null)
                        val isUntrustedDevice =
                                normalizedAttributionNetwork == "untrusteddevices"

                        if (isOrganicAndNoFbInstallReferrer || isUntrustedDevice) {
                            val smartUserJson = JsonObject()
                            smartUserJson.addProperty("network", attributionNetwork)
                            smartUserJson.addProperty("fbInstallReferrer", attributionFbInstallReferrer)
                            ServiceLocator.analytics.track("sk_smart_user", param1 = smartUserJson.toString())

                            // Sets the flag and emits under the shared lock so observers of the
                            // flow see isSmart already true.
                            synchronized(SmartUser.lock) {
                                SmartUser.isSmart = true
                                SmartUser.flow.tryEmit(Unit)
                            }
                        }
                    }
                }

                // When server updates are enabled, completion depends on the reply; otherwise any
                // non-null attribution ends the loop.
                if (sayKitConfig.attributionConfigUpdate) {
                    requestAttribution(attributionData)
                } else {
                    attributionComplete = true
                }
                Log.i("SayKit: WaitingForAdjustAttribution. Done!")
            }

            // Runs even after completion, so the loop exits one second later at the check at the
            // top.
            delay(1.seconds)
        }
    }

    internal suspend fun fetchAdjustAttribution() {
        val attributionData: AdjustAttribution? = suspendCancellableCoroutine { cont ->
            Adjust.getAttribution { cont.resume(it) }
        }

        // Tracked as the literal text "null" when Adjust has no attribution yet.
        val attributionStr =
                attributionData?.let {
                    ServiceLocator.attributionRepository
                            .adjustAttributionToJson(it)
                } ?: "null"

        ServiceLocator.analytics.track("sk_adjust_attribution", data = attributionStr)

        if (attributionData !== null) {
            // Null Adjust fields are stored as empty strings, so the cached model always holds
            // non-null values.
            val model = AttributionModel(
                    attributionData.network ?: "",
                    attributionData.campaign ?: "",
                    attributionData.adgroup ?: "",
                    attributionData.creative ?: "",
                    attributionData.clickLabel ?: "",
                    attributionData.trackerToken ?: "",
                    attributionData.trackerName ?: "",
                    attributionData.fbInstallReferrer ?: "",
            )
            ServiceLocator.preferences.attributionData =
                    JsonUtils.toJson(model, object : TypeToken<AttributionModel>() {}.type)
        }
    }

    internal suspend fun fetchAdid(count: Int, delayTime: Duration) {
        // Tries at most count times and also waits after the last failure, e.g. count = 3 with 2
        // seconds gives up after about 6 seconds.
        repeat(count) {
            val id: String? = suspendCancellableCoroutine { cont ->
                Adjust.getAdid { cont.resume(it) }
            }

            // Stops at the first non-empty id; empty or null ids count as a miss.
            if (!id.isNullOrEmpty()) {
                SayKitEvents.track("adjust_id", param1 = id)
                return
            }

            delay(delayTime)
        }
    }

    private suspend fun requestAttribution(attributionData: AdjustAttribution) {
        val url = HttpUrl.Builder()
                .scheme("https")
                .host("live.attribution.example")
                .addPathSegment("live")
                .addPathSegment("attribution")
                .build()

        // Stored before sending, so a failed request still consumes a number, e.g. stored 2 sends
        // 3.
        val requestCount = Storage.getInt(requestCountKey) + 1
        Storage.putInt(requestCountKey, requestCount)

        val requestAttributionData =
                ServiceLocator.attributionRepository.adjustAttribution(
                        attributionData,
                        requestCount
                )
        // A null body means the request failed and was already reported, so the loop keeps polling
        // with the current retry value.
        val data =
                postJsonToNetwork(
                        url,
                        5.seconds,
                        requestAttributionData
                ) ?: return

        ServiceLocator.analytics.trackRequestSuccess(
                "sk_request_attribution",
                url.toString(),
                requestAttributionData,
                data
        )

        val model: AttributionResponse? =
                try {
                    Log.i("Attribution: $data")
                    JsonUtils.fromJson<AttributionResponse>(data, object : TypeToken<AttributionResponse>() {}.type)
                } catch (e: Throwable) {
                    Log.i("Attribution: error: ${e.message}")
                    null
                }

        if (model !== null) {

            // Any positive retry keeps the loop going and sets its next delay; zero or negative
            // ends it.
            adjustAttributionRetryCount = model.retry

            if (model.retry <= 0) {
                attributionComplete = true
            }

            // Reload forces completion even when retry was positive, and returns before the error
            // log below.
            if (model.reloadConfig == 1) {
                attributionComplete = true
                Log.i("Attribution: Reload Config")
                ServiceLocator.configReloader.reloadConfig()
                return
            }

            if (model.success == 0) {
                Log.i("Attribution: Error: ${model.error}")
            }
        }
    }

    private suspend fun postJsonToNetwork(
        url: HttpUrl,
        requestTimeout: Duration,
        json: String
    ): String? {
        val logMessage = "[AttributionManager][postJsonToNetwork] url=$url"
        ServiceLocator.logger.d(logMessage)
        return try {
            val source = ServiceLocator.networkClient.performRequest(
                url,
                requestTimeout,
                json
            )
            // Reads the whole response body as UTF-8 and closes the buffered source afterwards.
            source.buffer().use { it.readString(Charsets.UTF_8) }
        } catch (e: CancellationException) {
            throw e
        } catch (t: Throwable) {
            ServiceLocator.logger.e(logMessage, t)
            ServiceLocator.analytics.track("sk_exception", param1 = logMessage, param2 = t.message)
            ServiceLocator.analytics.trackRequestError("sk_request_attribution", url.toString(), json, t.message)
            // Every failure but cancellation is logged and tracked, but only NetworkError is
            // passed to errorManager. The function then returns null.
            if (t is NetworkError) {
                ServiceLocator.errorManager.manageSdkError(t)
            }
            null
        }
    }

    private suspend fun readFile(fileName: String): String? {
        return try {
            // Cancellation is rethrown below; every other failure is logged, tracked, passed to
            // errorManager and yields null.
            ServiceLocator.fileReader.read(fileName)
        } catch (e: CancellationException) {
            throw e
        } catch (t: Throwable) {
            ServiceLocator.logger.e("[AttributionManager][readFile]", t)
            ServiceLocator.analytics.track(
                    "sk_exception",
                    param1 = "[AttributionManager][readFile]",
                    param2 = t.message
            )
            ServiceLocator.errorManager.manageSdkError(t)
            return null
        }
    }

    /**
     * Returns null both when nothing is stored and when the stored JSON cannot be parsed, which
     * makes runAttribution fetch from Adjust again.
     */
    internal fun tryToLoadStoredAttribution(): AttributionModel? {
        return ServiceLocator.preferences.attributionData?.let {
            try {
                JsonUtils.fromJson<AttributionModel>(it, object : TypeToken<AttributionModel>() {}.type)
            } catch (t: Throwable) {
                ServiceLocator.logger.e("[AttributionManager][deserializeDataModel]", t)
                ServiceLocator.analytics.track(
                        "sk_exception",
                        param1 = "[AttributionManager][deserializeDataModel]",
                        param2 = t.message
                )
                ServiceLocator.errorManager.manageSdkError(t)
                null
            }
        }
    }
}
