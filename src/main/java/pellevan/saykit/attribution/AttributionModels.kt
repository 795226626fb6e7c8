/*
 * Data shapes of the attribution flow and their JSON conversion. JsonUtils parses settings, config
 * and server answers with one shared Gson. AttributionRepository turns an Adjust attribution into
 * JSON, either as it is or with a requestCount added for the server body.
 */
package pellevan.saykit.attribution

import com.adjust.sdk.AdjustAttribution
import com.google.gson.Gson
import java.lang.reflect.Type

/** The attribution settings: saykit_attribution_settings.json. */
internal data class AttributionData(val attribution: String, val attributionToken: String)

/** The attribution kept in preferences. */
internal data class AttributionModel(
        val network: String,
        val campaign: String,
        val adgroup: String,
        val creative: String,
        val clickLabel: String,
        val trackerToken: String,
        val trackerName: String,
        val fbInstallReferrer: String,
)

/** The attribution server's answer. */
internal data class AttributionResponse(val retry: Int, val reloadConfig: Int, val success: Int, val error: String?)

internal class AttributionRepository {
    fun adjustAttributionToJson(attribution: AdjustAttribution): String = JsonUtils.toJson(attribution, AdjustAttribution::class.java)

    /** The body for the attribution server: the attribution's fields and the request count. */
    fun adjustAttribution(attribution: AdjustAttribution, requestCount: Int): String =
            JsonUtils.gson.toJsonTree(attribution).asJsonObject.apply { addProperty("requestCount", requestCount) }.toString()
}

internal object JsonUtils {
    val gson = Gson()

    fun <T> fromJson(json: String, type: Type): T = gson.fromJson(json, type)

    fun <T> toJson(value: T, type: Type): String = gson.toJson(value, type)
}
