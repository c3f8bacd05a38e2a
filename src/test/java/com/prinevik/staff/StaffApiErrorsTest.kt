/*
 * Feeds the sign-in form failures, either from ClinicPortalServer or from one queued MockWebServer
 * answer, and checks the text the form then shows.
 */
package com.prinevik.staff

import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** How the form shows what StaffApi makes of the server's failures. */
@RunWith(RobolectricTestRunner::class)
class StaffApiErrorsTest {
    @get:Rule(order = 0) val standIn = StandIn()
    @get:Rule(order = 1) val mock = MockWebServer()
    @get:Rule(order = 2) val rule = createAndroidComposeRule<MainActivity>()

    private fun askAgainst(response: MockResponse) {
        mock.enqueue(response)
        // The activity is already up when this points staff.baseUrl at the mock. These tests
        // therefore hold only if the URL is read when the code is asked for.
        System.setProperty("staff.baseUrl", mock.url("/").toString().removeSuffix("/"))
        rule.askForCode("ana@larkspur.example")
    }

    @Test fun serverErrorTextReachesTheForm() {
        rule.askForCode("nobody@larkspur.example")
        rule.waitForText("No staff account uses that email.")
    }

    @Test fun bodyThatIsNotJsonReadsRequestFailed() {
        // An HTML body yields the generic text with its status, 502.
        askAgainst(MockResponse().setResponseCode(502).setBody("<html>Bad gateway</html>"))
        rule.waitForText("Request failed (502).")
    }

    @Test fun answerWithoutOkFails() {
        askAgainst(MockResponse().setBody("""{"message":"Sent.","dev_code":"123456"}"""))
        // A 200 body that lacks ok counts as a failure, and its dev_code leads to no Sign in step.
        rule.waitForText("Request failed (200).")
        rule.onNodeWithText("Sign in").assertDoesNotExist()
    }

    @Test fun blankDevCodeShowsNoTestCode() {
        askAgainst(MockResponse().setBody("""{"ok":true,"message":"Check your inbox.","dev_code":""}"""))
        rule.waitForText("Check your inbox.")
        // An empty dev_code shows no test code line.
        rule.onNodeWithText("Local test code", substring = true).assertDoesNotExist()
    }
}
