/*
 * Walks the sign-in form against ClinicPortalServer. createAndroidComposeRule launches
 * MainActivity for each test, after StandIn (order 0) has set staff.baseUrl.
 */
package com.prinevik.staff

import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SignInTest {
    @get:Rule(order = 0) val standIn = StandIn()
    @get:Rule(order = 1) val rule = createAndroidComposeRule<MainActivity>()

    @Test fun askForCode() {
        rule.askForCode("ana")
        // This text is the form's own, not the server's 404 message. Ana's codesSent also stays 0,
        // so no code was made.
        rule.onNodeWithText("Enter your work email.").assertExists()
        assertEquals(0, standIn.portal.people[0].codesSent)

        // Clears the partial email before the full one is typed into the same field.
        rule.onAllNodes(hasSetTextAction())[0].performTextClearance()
        rule.askForCode("ana@larkspur.example")
        rule.waitForText("Local test code: ", substring = true)
        rule.onNodeWithText("A sign-in code was made for ana@larkspur.example.").assertExists()
        // The code is read off the shown line so the next check can find it already typed into a
        // field.
        val code = rule.onNodeWithText("Local test code: ", substring = true).fetchSemanticsNode()
            .config[SemanticsProperties.Text][0].text.removePrefix("Local test code: ")
        rule.onNode(hasSetTextAction() and hasText(code)).assertExists()
        rule.onNodeWithText("Sign in").assertExists()
    }

    @Test fun signInWithTheCode() {
        rule.signIn("ben@larkspur.example")
        rule.onNodeWithText("Ben Okafor").assertExists()
        rule.onNodeWithText("ben@larkspur.example - Larkspur South").assertExists()
        // The figures come after the header, so this waits for them.
        rule.waitForText("Devices signed in")
        rule.onNodeWithText("Phones holding a session").assertExists()
        rule.onNodeWithText("Codes sent").assertExists()
    }
}
