package com.prinevik.staff

import java.util.Locale

/**
 * isLegacyHost lowercases the URL and matches a substring, so the host anywhere in the URL counts.
 */
object AppServers {
    /** The system property staff.baseUrl, when set, points the app at another server. */
    val prineVik
        get() = AppServer("prinevik", "Clinic Portal", System.getProperty("staff.baseUrl") ?: "https://www.clinic-portal.example")

    /** True for the legacy host; stored accounts on it get dropped. */
    fun isLegacyHost(baseUrl: String): Boolean =
        baseUrl.lowercase(Locale.ROOT).contains("legacy-mail.example")
}
