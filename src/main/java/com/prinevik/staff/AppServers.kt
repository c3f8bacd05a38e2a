package com.prinevik.staff

import java.util.Locale

/**
 * isLegacyHost lowercases the URL and matches a substring, so the host anywhere in the URL counts.
 */
object AppServers {
    val prineVik = AppServer("prinevik", "Clinic Portal", "https://www.clinic-portal.example")

    /** True for the legacy host; stored accounts on it get dropped. */
    fun isLegacyHost(baseUrl: String): Boolean =
        baseUrl.lowercase(Locale.ROOT).contains("legacy-mail.example")
}
