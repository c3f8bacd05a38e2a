package com.prinevik.staff

/** One remembered staff account (a session token stored on this device). */
data class StaffAccount(
    val userId: Int,
    val email: String,
    val name: String,
    val roleLabel: String,
    val companyName: String,
    val token: String,
    val baseUrl: String,
) {
    val key: String get() = "$baseUrl|$userId"
}
