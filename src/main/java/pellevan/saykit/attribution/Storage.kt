/*
 * Keeps SDK state in a JDK Preferences node behind typed accessors. Preferences maps the session
 * count, the stored attribution JSON and the smart-user mark to keys. SmartUser adds a lock and a
 * replaying flow that announces the smart state. Every get reads the node afresh, so a value set
 * through any accessor shows at once.
 */
package pellevan.saykit.attribution

import kotlinx.coroutines.flow.MutableSharedFlow

/**
 * Values kept across starts, in the JDK's user preferences; the system property
 * java.util.prefs.userRoot names the folder that holds them.
 */
internal object Storage {
    private val node = java.util.prefs.Preferences.userRoot().node("pellevan/saykit")

    /**
     * A missing key reads as 0, so sessionCount starts at 0 and a user counts as not smart until
     * marked.
     */
    fun getInt(key: String) = node.getInt(key, 0)

    fun putInt(key: String, value: Int) = node.putInt(key, value)

    fun getString(key: String): String? = node.get(key, null)

    /**
     * Storing null removes the key, so a later getString gives null again.
     */
    fun putString(key: String, value: String?) = if (value == null) node.remove(key) else node.put(key, value)
}

internal class Preferences {
    var sessionCount: Int
        get() = Storage.getInt(SESSION_COUNT_KEY)
        set(value) = Storage.putInt(SESSION_COUNT_KEY, value)

    var attributionData: String?
        get() = Storage.getString(ATTRIBUTION_DATA_KEY)
        set(value) = Storage.putString(ATTRIBUTION_DATA_KEY, value)

    fun isSmartUser() = Storage.getInt(SMART_USER_KEY) == 1

    fun setSmartUser(value: Boolean) = Storage.putInt(SMART_USER_KEY, if (value) 1 else 0)

    private companion object {
        const val SESSION_COUNT_KEY = "SAYKIT_SESSION_COUNT"
        const val ATTRIBUTION_DATA_KEY = "SAYKIT_ATTRIBUTION_DATA"
        const val SMART_USER_KEY = "SAYKIT_SMART_USER"
    }
}

internal object SmartUser {
    val lock = Any()

    var isSmart: Boolean
        get() = ServiceLocator.preferences.isSmartUser()
        set(value) = ServiceLocator.preferences.setSmartUser(value)

    /** Emits when the user becomes smart; the last emission is replayed to later collectors. */
    val flow = MutableSharedFlow<Unit>(replay = 1)
}
