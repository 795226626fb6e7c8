package pellevan.saykit.util

/** A request that the server answered with an unsuccessful HTTP status. */
class NetworkError(val code: Int, message: String) : Exception(message)
