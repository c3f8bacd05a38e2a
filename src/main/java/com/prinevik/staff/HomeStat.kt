package com.prinevik.staff

/** One figure on the home screen; hint is the grey line under its label. */
data class HomeStat(val label: String, val value: String, val hint: String)
