package fi.selbenix.maggio.library.paywall

/**
 * The meter period named in the config's "calendar_period"; INVALID for an unknown name.
 */
enum class PaywallMeterConfigCalendarPeriod {
    DAY,
    WEEK,
    MONTH,
    /**
     * The fallback entry, so an unknown config name still maps to a value.
     */
    INVALID,
}
