/*
 * Prints the tracked events, debug lines and error lines on standard output, each kind with its
 * own prefix. SayKitEvents and ErrorManager forward to the shared Analytics and Logger instances
 * held by ServiceLocator.
 */
package pellevan.saykit.attribution

/** Writes each tracked event on standard output as one line: "Analytics: <name>" and its values. */
internal class Analytics {
    fun track(name: String, param1: String? = null, param2: String? = null, data: String? = null) =
            write(name, "param1" to param1, "param2" to param2, "data" to data)

    fun trackRequestSuccess(name: String, url: String, request: String, response: String) =
            write(name, "url" to url, "request" to request, "response" to response)

    fun trackRequestError(name: String, url: String, request: String, error: String?) =
            write(name, "url" to url, "request" to request, "error" to error)

    /**
     * Null values are left out, so track("x") prints "Analytics: x " with only a trailing space;
     * the tests match events by that "Analytics: <name> " prefix.
     */
    private fun write(name: String, vararg values: Pair<String, String?>) =
            println("Analytics: $name " + values.filter { it.second != null }.joinToString(" ") { "${it.first}=${it.second}" })
}

internal object SayKitEvents {
    fun track(name: String, param1: String? = null) = ServiceLocator.analytics.track(name, param1)
}

internal class Logger {
    fun d(msg: String) = println("D/SayKit: $msg")

    fun e(msg: String, throwable: Throwable) = println("E/SayKit: $msg: $throwable")
}

internal class ErrorManager {
    fun manageSdkError(throwable: Throwable) = ServiceLocator.logger.e("[ErrorManager] SDK error", throwable)
}
