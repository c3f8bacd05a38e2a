/*
 * Drives the account list through MainActivity against the ClinicPortalServer that StandIn starts:
 * signing two people in, switching, adding, signing out and relaunching. StandIn runs first (order
 * 0), so staff.baseUrl is set before any activity starts. The empty compose rule lets each test
 * launch MainActivity itself, and the restart case launches it twice.
 */
package com.prinevik.staff

import androidx.compose.ui.test.assertTextEquals
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AccountsTest {
    @get:Rule(order = 0) val standIn = StandIn()
    @get:Rule(order = 1) val rule = createEmptyComposeRule()

    private fun emails() = standIn.store().accounts().map { it.email }

    /** Signs in ana, then ben as the added account. */
    private fun signInBoth() {
        rule.signIn("ana@larkspur.example")
        // This opens the form a second time from the signed-in home, so ben joins ana rather than
        // replacing her.
        rule.onNodeWithText("Add another account").performClick()
        rule.signIn("ben@larkspur.example")
    }

    @Test fun switchAccount() = ActivityScenario.launch(MainActivity::class.java).use {
        signInBoth()
        rule.onNodeWithText("Accounts").performClick()
        rule.onNode(hasText("Ben Okafor") and hasContentDescription("Current account")).assertExists()
        // hasClickAction picks ana's row in the list rather than other text carrying her name.
        rule.onNode(hasText("Ana Reyes") and hasClickAction()).performClick()
        rule.waitForText("Ana Reyes - Clinic admin")
        rule.onNodeWithText("ana@larkspur.example - Larkspur North").assertExists()
        rule.waitForText("Devices signed in")
    }

    @Test fun addAnotherAccount() = ActivityScenario.launch(MainActivity::class.java).use {
        rule.signIn("ana@larkspur.example")
        rule.onNodeWithText("Add another account").performClick()
        // The add form starts with an empty first field labelled Work email and offers a way back
        // to the list.
        rule.onAllNodes(hasSetTextAction())[0].assertTextEquals("Work email", "")
        rule.onNodeWithText("Back to accounts").assertExists()
        rule.onNodeWithText("Cancel").performClick()
        rule.onNodeWithText("Ana Reyes - Clinic admin").assertExists()
        rule.onNodeWithText("Add another account").performClick()
        rule.signIn("ben@larkspur.example")
        rule.onNodeWithText("Ben Okafor - Nurse").assertExists()
        assertEquals(listOf("ana@larkspur.example", "ben@larkspur.example"), emails())
    }

    @Test fun signOut() = ActivityScenario.launch(MainActivity::class.java).use {
        signInBoth()
        // Ben is taken before signing out, because afterwards the store holds only ana.
        val ben = standIn.store().accounts().last()
        rule.onNodeWithText("Sign out").performClick()
        rule.waitForText("Ana Reyes - Clinic admin")
        // The server no longer knows ben's token, so sign-out reached the server as well as the
        // store.
        assertEquals(401, assertThrows(StaffApiException::class.java) { StaffApi().home(ben) }.status)
        assertEquals(listOf("ana@larkspur.example"), emails())
        rule.onNodeWithText("Sign out").performClick()
        rule.waitForText("Admin and staff")
        // With no account left, the form has no Cancel, unlike the add form in addAnotherAccount.
        rule.onNodeWithText("Cancel").assertDoesNotExist()
    }

    @Test fun accountsSurviveARestart() {
        ActivityScenario.launch(MainActivity::class.java).use { signInBoth() }
        // This is a second launch in the same test. Ben was active when the first launch closed,
        // so he opens straight to his home, and ana is still listed.
        ActivityScenario.launch(MainActivity::class.java).use {
            rule.waitForText("Ben Okafor - Nurse")
            rule.onNodeWithText("Accounts").performClick()
            rule.onNode(hasText("Ana Reyes") and hasClickAction()).assertExists()
        }
    }
}
