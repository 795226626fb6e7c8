/*
 * Keeps the SDK config parsed from an app asset and falls back to all-false defaults when the
 * asset is missing or parses to null. reloadConfig swaps the whole object in one write to the
 * volatile field.
 */
package pellevan.saykit.attribution

/**
 * Every field has a default, so Kotlin gives the class a no-arg constructor and Gson uses it;
 * fields missing from the JSON, as in "{}", stay false.
 */
internal data class SayKitConfig(
        val attributionConfigUpdate: Boolean = false,
        val enableSmartInterstitials: Boolean = false,
)

/** The SDK config, read from the app asset saykit_config.json; reloadConfig reads it again. */
internal class ConfigManager {
    @Volatile
    var config = load()
        private set

    fun reloadConfig() {
        config = load()
    }

    private fun load(): SayKitConfig =
            ServiceLocator.fileReader.read(CONFIG_FILE)
                    ?.let { JsonUtils.fromJson<SayKitConfig?>(it, SayKitConfig::class.java) }
                    ?: SayKitConfig()

    companion object {
        const val CONFIG_FILE = "saykit_config.json"
    }
}
