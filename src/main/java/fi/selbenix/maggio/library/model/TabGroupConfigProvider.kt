package fi.selbenix.maggio.library.model

/**
 * Looks up a tab group of the app config by its name.
 */
interface TabGroupConfigProvider {
    /**
     * The name may be null and the result may be null; callers handle both.
     */
    fun getGroupConfig(name: String?): TabGroupConfig?
}

/** Id of the library shown for tabs outside any tab group. */
private const val DEFAULT_GROUP_ID = "_default_group_"

/**
 * The group's name as its library id, or the default group's id for tabs outside any group.
 */
fun groupIdOrDefault(groupName: String?): String = groupName ?: DEFAULT_GROUP_ID
