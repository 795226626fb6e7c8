/*
 * Drives the whole attribution flow end to end. Each test writes its own assets into a temporary
 * folder that becomes the only class path the FileReader sees, tells Adjust which JSON file holds
 * the attribution, points NetworkClient at a MockWebServer, and captures standard output to check
 * the printed lines. AttributionManager, Storage and SmartUser keep state for the whole process,
 * so setUp resets the preference node, two private fields and the replay cache before every test.
 */
package pellevan.saykit.attribution

import com.adjust.sdk.Adjust
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.BeforeEach
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import org.junit.jupiter.params.ParameterizedTest
import org.junit.jupiter.params.provider.CsvSource
import java.io.ByteArrayOutputStream
import java.io.PrintStream
import java.net.URLClassLoader
import java.nio.file.Path
import java.util.concurrent.TimeUnit
import kotlin.io.path.deleteExisting
import kotlin.io.path.writeText
import kotlin.time.Duration.Companion.milliseconds
import kotlin.time.Duration.Companion.seconds

/** AttributionManager through the real services, the Adjust stand-in and a mock attribution server. */
class AttributionManagerTest {
    /**
     * JUnit gives each test a fresh folder, so no test sees the assets of another.
     */
    @TempDir
    lateinit var assets: Path
    private val server = MockWebServer()
    private val output = ByteArrayOutputStream()
    private val stdout = System.out

    private val settingsFile = "saykit_attribution_settings.json"
    private val configUpdate = """{"attributionConfigUpdate":true}"""
    private val attribution = """{"network":"Network","campaign":"Campaign","adid":"adid-1"}"""
    /**
     * No retry, no reload and success, so the polling stops after this one answer, as the single
     * request in the first test shows.
     */
    private val done = """{"retry":0,"reloadConfig":0,"success":1}"""

    @BeforeEach
    fun setUp() {
        // A fresh store, a fresh AttributionManager state and assets of the test's own.
        java.util.prefs.Preferences.userRoot().node("pellevan/saykit").clear()
        // The manager is an object, so its private static fields outlive each test; they are set
        // back so every test starts with attribution not complete and no retries counted.
        mapOf("attributionComplete" to false, "adjustAttributionRetryCount" to 0).forEach { (name, value) ->
            AttributionManager::class.java.getDeclaredField(name).apply { isAccessible = true }.set(null, value)
        }
        // The flow replays its last emission, so without this a user made smart in one test would
        // still show in the next test's replayCache.
        SmartUser.flow.resetReplayCache()
        // A null parent keeps the test's own class path out, so only files written into assets are
        // found and a deleted file really reads as null.
        ServiceLocator.fileReader = FileReader(URLClassLoader(arrayOf(assets.toUri().toURL()), null))
        asset(settingsFile, """{"attribution":"adjust","attributionToken":"token"}""")
        // The file need not exist yet, because prepare writes it before the flow starts Adjust.
        System.setProperty(Adjust.ATTRIBUTION_FILE_PROPERTY, assets.resolve("adjust.json").toString())
        System.setProperty(NetworkClient.SERVER_PROPERTY, server.url("/").toString())
        System.setOut(PrintStream(output, true))
    }

    @AfterEach
    fun tearDown() {
        System.setOut(stdout)
        // Echoes the captured lines after restoring stdout, so they still appear in the test
        // report.
        print(output)
        server.shutdown()
    }

    private fun asset(name: String, text: String) = assets.resolve(name).writeText(text)

    private fun prepare(config: String, adjustAttribution: String = attribution) {
        asset(ConfigManager.CONFIG_FILE, config)
        asset("adjust.json", adjustAttribution)
        // The config was loaded when ServiceLocator was first used, so it must be read again after
        // the asset has been written.
        ServiceLocator.configReloader.reloadConfig()
    }

    /**
     * The 20-second ceiling makes a flow that never ends fail the test instead of hanging it.
     */
    private fun runAttribution() = runBlocking { withTimeout(20.seconds) { AttributionManager.runAttribution() } }

    /**
     * MockWebServer answers requests in the order the responses were queued, one response each,
     * with status 200 unless a response sets another.
     */
    private fun answer(vararg bodies: String) = bodies.forEach { server.enqueue(MockResponse().setBody(it)) }

    private fun lines(prefix: String) = output.toString().lines().filter { it.startsWith(prefix) }

    private fun events(name: String) = lines("Analytics: $name ")

    /**
     * takeRequest blocks until the next recorded request, so successive calls read the bodies in
     * the order they were sent.
     */
    private fun requestBody() = JsonParser.parseString(server.takeRequest().body.readUtf8()).asJsonObject

    @Test
    fun `first start stores the attribution that arrives, posts it and fetches the adid`() {
        prepare(configUpdate)
        answer(done)
        runAttribution()

        val tracked = events("sk_adjust_attribution")
        // The first event is expected with data=null, which matches Adjust holding no attribution
        // until a second after initSdk.
        assertEquals("Analytics: sk_adjust_attribution data=null", tracked.first())
        assertTrue(tracked.last().contains(""""network":"Network""""))
        val stored = AttributionManager.tryToLoadStoredAttribution()!!
        assertEquals("Network", stored.network)
        // adgroup is absent from the Adjust JSON yet reads back as "", so missing fields are kept
        // as empty strings.
        assertEquals("", stored.adgroup)
        val body = requestBody()
        assertEquals(1, body["requestCount"].asInt)
        assertEquals("Campaign", body["campaign"].asString)
        assertEquals(1, server.requestCount)
        // The adid comes from the same Adjust file and is tracked exactly once.
        assertEquals(listOf("Analytics: adjust_id param1=adid-1"), events("adjust_id"))
    }

    @Test
    fun `a retry answer brings a second request, counted in storage`() {
        prepare(configUpdate)
        // The first answer asks for a retry and the second ends the polling, so requestCount goes
        // from 1 to 2 in the bodies and in storage.
        answer("""{"retry":1,"reloadConfig":0,"success":1}""", done)
        runAttribution()

        assertEquals(1, requestBody()["requestCount"].asInt)
        assertEquals(2, requestBody()["requestCount"].asInt)
        assertEquals(2, Storage.getInt("SAYKIT_ATTRIBUTION_REQUEST_COUNT"))
    }

    @Test
    fun `a reload answer reads the config again and ends the polling before success is looked at`() {
        prepare(configUpdate)
        // Written after prepare has loaded a config with attributionConfigUpdate true, so only a
        // reload triggered by the answer can make the config default again.
        asset(ConfigManager.CONFIG_FILE, "{}")
        // Retry 5 and success 0 with an error would mean more polling and an error line, yet the
        // reload ends both, as the single request and the missing Error line show.
        answer("""{"retry":5,"reloadConfig":1,"success":0,"error":"failed"}""")
        runAttribution()

        assertEquals(SayKitConfig(), ServiceLocator.configManager.config)
        assertEquals(1, server.requestCount)
        assertEquals(listOf<String>(), lines("I/SayKit: Attribution: Error"))
    }

    @Test
    fun `an HTTP error is tracked and handed to the error manager, and the polling goes on`() {
        prepare(configUpdate)
        // A 500 comes first, then success: the failure must not end the polling, so a second
        // request follows.
        server.enqueue(MockResponse().setResponseCode(500))
        answer(done)
        runAttribution()

        // One failure shows in three places: an sk_exception event, the request-error event and
        // the ErrorManager line naming NetworkError.
        assertTrue(events("sk_exception").single().contains("HTTP 500"))
        assertTrue(events("sk_request_attribution").first().contains("error=HTTP 500"))
        assertTrue(lines("E/SayKit: [ErrorManager]").single().contains("NetworkError"))
        assertEquals(2, server.requestCount)
    }

    @Test
    fun `cancelling the polling during a request tracks no request error`() = runBlocking {
        prepare(configUpdate)
        // The header delay keeps the request in flight long enough to cancel it after the server
        // has seen it.
        server.enqueue(MockResponse().setBody(done).setHeadersDelay(1, TimeUnit.SECONDS))
        val job = launch(Dispatchers.IO) { AttributionManager.runAttribution() }
        // Waits until the request reaches the server, so the cancel lands during the call and not
        // before it.
        server.takeRequest(10, TimeUnit.SECONDS)
        job.cancelAndJoin()

        // A cancellation does not count as a request failure, so neither kind of error event may
        // appear.
        assertEquals(listOf<String>(), events("sk_exception") + events("sk_request_attribution"))
    }

    @ParameterizedTest
    @CsvSource("Organic,,true", "Untrusted Devices,,true", "Organic,referrer,false")
    fun `organic users without a referrer and untrusted devices are smart`(network: String, referrer: String?, smart: Boolean) {
        prepare("""{"enableSmartInterstitials":true}""", JsonObject().apply {
            addProperty("network", network)
            addProperty("fbInstallReferrer", referrer)
        }.toString())
        runAttribution()

        // Smart is checked three ways: the tracked event, the stored mark and the replayed flow
        // emission that setUp cleared.
        assertEquals(smart, events("sk_smart_user").isNotEmpty())
        assertEquals(smart, SmartUser.isSmart)
        assertEquals(smart, SmartUser.flow.replayCache.isNotEmpty())
    }

    @Test
    fun `an unknown attribution name still finishes, a missing settings file does not`() {
        asset(settingsFile, """{"attribution":"other","attributionToken":"token"}""")
        // The output is not cleared between the two runs, so the finished-line count staying at 1
        // proves that the run without a settings file never finished.
        runAttribution()
        assertTrue(events("attribution_error").single().contains("Name: other"))
        assertEquals(1, lines("I/SayKit: SayKit: Attribution finished.").size)

        assets.resolve(settingsFile).deleteExisting()
        runAttribution()
        assertTrue(events("attribution_error").last().contains("json=null"))
        assertEquals(1, lines("I/SayKit: SayKit: Attribution finished.").size)
    }

    @Test
    fun `stored attribution that does not parse gives null`() {
        ServiceLocator.preferences.attributionData = "not json"

        // Bad stored data gives null and an sk_exception event naming the failing step, instead of
        // an exception.
        assertNull(AttributionManager.tryToLoadStoredAttribution())
        assertTrue(events("sk_exception").single().contains("[AttributionManager][deserializeDataModel]"))
    }

    @Test
    fun `fetchAdid tracks the first non-empty id once, and nothing when every try is empty`() = runBlocking {
        // The adid appears only a second after initSdk, so the earlier empty answers must not be
        // tracked and the id is tracked once, when it arrives.
        asset("adjust.json", """{"adid":"adid-1"}""")
        ServiceLocator.adjustWrapper.setAdjustSdkWrapper("token")
        AttributionManager.fetchAdid(10, 300.milliseconds)
        assertEquals(listOf("Analytics: adjust_id param1=adid-1"), events("adjust_id"))

        // Without the property initSdk leaves the attribution null, so every answer is empty and
        // the count stays at the one from the first part.
        System.clearProperty(Adjust.ATTRIBUTION_FILE_PROPERTY)
        ServiceLocator.adjustWrapper.setAdjustSdkWrapper("token")
        AttributionManager.fetchAdid(2, 10.milliseconds)
        assertEquals(1, events("adjust_id").size)
    }
}
