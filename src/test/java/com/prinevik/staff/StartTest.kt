/*
 * Checks which screen MainActivity opens first: the sign-in form when the store is empty, or the
 * active account's home when StandIn has remembered one before launch.
 */
package com.prinevik.staff

import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.test.core.app.ActivityScenario
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class StartTest {
    @get:Rule(order = 0) val standIn = StandIn()
    @get:Rule(order = 1) val rule = createEmptyComposeRule()

    @Test fun nobodySignedInOpensTheForm() {
        ActivityScenario.launch(MainActivity::class.java).use {
            rule.onNodeWithText("Larkspur Staff").assertExists()
            rule.onNodeWithText("Admin and staff").assertExists()
            rule.onNodeWithText("Email me a code").assertExists()
        }
    }

    @Test fun rememberedAccountOpensItsHome() {
        // Signs ana in through StaffApi and saves her as active before the activity starts.
        standIn.remember("ana@larkspur.example")
        ActivityScenario.launch(MainActivity::class.java).use {
            rule.onNodeWithText("Ana Reyes - Clinic admin").assertExists()
            // The form's heading is absent, so the home shows in its place.
            rule.onNodeWithText("Admin and staff").assertDoesNotExist()
        }
    }
}
