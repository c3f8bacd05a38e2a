/*
 * Failure thrown by StaffApi, carrying the server's message and HTTP status code.
 */
package com.prinevik.staff

class StaffApiException(message: String, val status: Int) : Exception(message)
