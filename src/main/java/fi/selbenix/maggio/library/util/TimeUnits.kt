package fi.selbenix.maggio.library.util

import java.util.concurrent.TimeUnit

/** The given number of days in milliseconds. */
fun days(count: Long): Long = TimeUnit.DAYS.toMillis(count)
