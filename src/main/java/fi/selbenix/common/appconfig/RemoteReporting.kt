/*
 * Decides whether a remote reporting event is enabled or disabled. The top-level action first
 * checks the event's service against the services list, then tries the filter rules in order and
 * takes the first non-null result. Each rule tests its matcher, then its own nested rules, and
 * falls back to its own action. A null result means that no rule applied.
 */
package fi.selbenix.common.appconfig

import com.google.gson.annotations.JsonAdapter
import com.google.gson.annotations.SerializedName
import fi.selbenix.common.safeUncheckedCast

data class RemoteReporting(
    @SerializedName("services") val services: Collection<String>,
    /**
     * First matching rule is always used.
     */
    @JsonAdapter(RuleDeserializer::class)
    @SerializedName("filter_rules") val filterRules: List<Rule>
) {
    sealed class Action {
        object Enable : Action()
        object Disable : Action()
    }

    data class Rule(
        val action: Action,
        val matcher: Matcher,
        val filterRules: List<Rule> = emptyList()
    ) {
        fun action(event: RemoteReportingEvent): Action? {
            if (!matcher.matches(event)) {
                return null
            }
            // Nested rules win over this rule's own action. For example, a Disable rule with All
            // and a nested Enable rule with MessagePrefix("x") gives Enable for message "xy" and
            // Disable for any other message.
            return filterRules.asSequence().mapNotNull { it.action(event) }.firstOrNull() ?: action
        }
    }

    sealed class Matcher {
        object None : Matcher()
        object All : Matcher()
        data class ContextKey(val key: String) : Matcher()
        data class ContextKeyValue(val key: String, val value: String) : Matcher()
        data class MessagePrefix(
            val messagePrefix: String
        ) : Matcher()

        fun matches(event: RemoteReportingEvent): Boolean {
            return when (this) {
                is None -> false
                is All -> true
                is ContextKey -> {
                    // A null context never matches, because the null-safe chain gives null and
                    // null == true is false.
                    event.context?.safeUncheckedCast<Map<Any, Any>>()
                        ?.containsKey(key) == true
                }
                is ContextKeyValue -> {
                    val map = event.context?.safeUncheckedCast<Map<Any, Any>>()
                    // The map value is compared to the String with equals, so a non-String value
                    // such as 1 never matches "1".
                    map?.containsKey(key) == true && map[key] == value
                }
                is MessagePrefix -> {
                    event.message.startsWith(messagePrefix)
                }
            }
        }
    }

    fun action(event: RemoteReportingEvent): Action? {
        // "*" matches every service. A service not in the list gives null, the same as when no
        // rule matches.
        return if (services.contains("*") || services.contains(event.service)) {
            filterRules.asSequence().mapNotNull { it.action(event) }.firstOrNull()
        } else {
            null
        }
    }
}
