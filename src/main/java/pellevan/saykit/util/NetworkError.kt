package pellevan.saykit.util

/** A request that the server answered with an unsuccessful HTTP status. */
class NetworkError(message: String) : Exception(message)
