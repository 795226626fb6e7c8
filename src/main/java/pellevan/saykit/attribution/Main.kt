/*
 * Runs the attribution to its end inside runBlocking, and only then raises the stored session
 * count by one.
 */
package pellevan.saykit.attribution

import kotlinx.coroutines.runBlocking

/** What the game does at launch: runs the attribution to its end, then counts the session. */
fun main() = runBlocking {
    AttributionManager.runAttribution()
    ServiceLocator.preferences.sessionCount += 1
}
