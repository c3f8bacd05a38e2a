package com.prinevik.staff

/** Result of requesting a code; devCode is null when the server sends none. */
data class CodeResult(val message: String, val devCode: String?)
