/*
 * Prints SayKit info lines on standard output with an I/SayKit prefix.
 */
package pellevan.saykit.attribution

/** Info lines of the SDK, on standard output. */
internal object Log {
    fun i(msg: String) = println("I/SayKit: $msg")
}
