package com.prinevik.staff

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.isSystemInDarkTheme

class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContent {
            // The theme follows the system dark-mode setting whenever this content composes.
            AppTheme(darkTheme = isSystemInDarkTheme()) {
                StaffApp()
            }
        }
    }
}
