/*
 * Checks the home screen's figures and its two failure paths through MainActivity. A 401 from
 * ClinicPortalServer drops the account and reopens the form, while another failure from an
 * enqueued MockWebServer answer is shown on the home. The rules run StandIn, then MockWebServer,
 * then the empty compose rule, so both servers are up before a test launches the activity.
 */
package com.prinevik.staff

import androidx.activity.compose.setContent
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.test.core.app.ActivityScenario
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class HomeTest {
    @get:Rule(order = 0) val standIn = StandIn()
    @get:Rule(order = 1) val mock = MockWebServer()
    @get:Rule(order = 2) val rule = createEmptyComposeRule()

    @Test fun homeShowsTheFigures() = ActivityScenario.launch(MainActivity::class.java).use {
        rule.signIn("ana@larkspur.example")
        rule.waitForText("Devices signed in")
        rule.onNodeWithText("ana@larkspur.example - Larkspur North").assertExists()
        rule.onNodeWithText("Clinic admin").assertExists()
        rule.onNodeWithText("Phones holding a session").assertExists()
        rule.onNodeWithText("Codes sent").assertExists()
        rule.onNodeWithText("One-time codes asked for").assertExists()
        rule.onNodeWithText("Wrong codes tried").assertExists()
        // After one sign-in, ClinicPortalServer counts one session and one code sent for ana, so 1
        // shows twice. It counts no wrong codes, so 0 shows once.
        rule.onAllNodesWithText("1").assertCountEquals(2)
        rule.onNodeWithText("0").assertExists()
        rule.onNodeWithText("Loading...").assertDoesNotExist()
    }

    @Test fun expiredSignInReopensTheForm() {
        val ben = standIn.remember("ben@larkspur.example")
        // Ana is remembered last, so she is the active account. Logging her token out on the
        // server makes her next home call answer 401.
        StaffApi().logout(standIn.remember("ana@larkspur.example"))
        ActivityScenario.launch(MainActivity::class.java).use {
            rule.waitForText("That sign-in expired. Enter a new code.")
            rule.onNode(hasSetTextAction() and hasText("ana@larkspur.example")).assertExists()
            // Only ana's account is dropped; ben's stays.
            assertEquals(listOf(ben), standIn.store().accounts())
        }
    }

    @Test fun otherFailureShowsOnTheHome() {
        mock.enqueue(MockResponse().setResponseCode(500).setBody("""{"ok":false,"error":"The clinic database is down."}"""))
        val dee = StaffAccount(7, "dee@larkspur.example", "Dee Lund", "Nurse", "", "t7", mock.url("/").toString().removeSuffix("/"))
        // Dee's baseUrl is the mock server, whose one queued answer is the 500.
        standIn.store().save(dee, true)
        ActivityScenario.launch(MainActivity::class.java).use {
            rule.waitForText("The clinic database is down.")
            rule.onNodeWithText("Dee Lund - Nurse").assertExists()
            // Unlike the 401 case, this failure keeps the account.
            assertEquals(listOf(dee), standIn.store().accounts())
        }
    }

    @Test fun boxCenterShowsItsLetter() {
        ActivityScenario.launch(MainActivity::class.java).use { scenario ->
            scenario.onActivity { it.setContent { BoxCenter("L") } }
            rule.onNodeWithText("L").assertExists()
        }
    }
}
