/*
 * Builds every SDK service once, in declaration order, and shares them as singletons.
 */
package pellevan.saykit.attribution

/** Creates and holds the services of the SDK. */
internal object ServiceLocator {
    val logger = Logger()
    val analytics = Analytics()
    val errorManager = ErrorManager()
    val coroutineContexts = CoroutineContexts()
    val preferences = Preferences()
    /**
     * Declared before configManager, whose constructor reads the config through it. It is a var so
     * tests can swap in their own loader, but the config already loaded stays until reloadConfig
     * runs.
     */
    var fileReader = FileReader(ServiceLocator::class.java.classLoader)
    val configManager = ConfigManager()
    val configReloader = configManager
    val adjustWrapper = AdjustWrapper()
    val attributionRepository = AttributionRepository()
    val networkClient = NetworkClient()
}
