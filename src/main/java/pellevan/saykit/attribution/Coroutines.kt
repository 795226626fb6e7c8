/*
 * Names the coroutine contexts the SDK runs its work on, and gives a helper that runs a block on
 * one of them and returns the block's result.
 */
package pellevan.saykit.attribution

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.asCoroutineDispatcher
import kotlinx.coroutines.withContext
import java.util.concurrent.Executors
import kotlin.coroutines.CoroutineContext

internal class CoroutineContexts {
    val io: CoroutineContext = Dispatchers.IO
    val computation: CoroutineContext = Dispatchers.Default

    /** The JVM has no main dispatcher: one thread stands for the app's main thread. */
    val main: CoroutineContext =
            Executors.newSingleThreadExecutor { Thread(it, "main").apply { isDaemon = true } }.asCoroutineDispatcher()
}

internal suspend fun <T> runWithContext(context: CoroutineContext, block: suspend CoroutineScope.() -> T): T =
        withContext(context, block)
