package com.prinevik.staff

/** A built-in server destination. */
data class AppServer(val id: String, val name: String, val baseUrl: String)
