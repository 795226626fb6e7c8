/*
 * Reads a named resource as text through the given class loader, gives null when it is absent, and
 * logs the trimmed contents when it is found.
 */
package pellevan.saykit.attribution

/** Reads the app's assets: here the resources that the class loader finds. */
internal class FileReader(private val loader: ClassLoader) {
    fun read(fileName: String): String? =
            loader.getResource(fileName)?.readText()?.also { ServiceLocator.logger.d("[FileReader] $fileName: ${it.trim()}") }
}
