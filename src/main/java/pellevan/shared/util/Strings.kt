/*
 * Null-tolerant helpers: null becomes "", and null or blank text becomes null, while other text
 * comes back trimmed.
 */
package pellevan.shared.util

val String?.orEmpty: String
    get() = this ?: ""

val String?.trimOrNullIfBlank: String?
    get() = this?.trim()?.ifEmpty { null }
