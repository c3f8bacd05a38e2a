package com.prinevik.staff

import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.lifecycle.ViewModelProvider.AndroidViewModelFactory
import androidx.test.core.app.ApplicationProvider
import com.prinevik.staff.stubs.ClinicPortalServer
import org.junit.rules.ExternalResource

/** The server stand-in for one test, with the app pointed at it through staff.baseUrl. */
class StandIn : ExternalResource() {
    val portal = ClinicPortalServer()
    lateinit var baseUrl: String

    override fun before() {
        // Robolectric makes a new Application for each test, while lifecycle keeps the first one in
        // a static factory: forget it, so that each test's StaffViewModel gets its own store.
        AndroidViewModelFactory::class.java.getDeclaredField("_instance").apply { isAccessible = true }.set(null, null)
        baseUrl = portal.start()
        System.setProperty("staff.baseUrl", baseUrl)
    }

    override fun after() {
        portal.stop()
        System.clearProperty("staff.baseUrl")
    }

    /** The account store of this test's Application. */
    fun store() = AccountStore(ApplicationProvider.getApplicationContext())

    /** Signs [email] in through StaffApi and remembers the account, as the form does. */
    fun remember(email: String): StaffAccount {
        val api = StaffApi()
        val account = api.verify(baseUrl, email, api.requestCode(baseUrl, email).devCode!!)
        store().save(account, true)
        return account
    }
}

fun ComposeTestRule.waitForText(text: String, substring: Boolean = false) =
    waitUntil(10_000) { onAllNodesWithText(text, substring).fetchSemanticsNodes().isNotEmpty() }

/** Asks for a code for [email] with the form. */
fun ComposeTestRule.askForCode(email: String) {
    onAllNodes(hasSetTextAction())[0].performTextInput(email)
    onNodeWithText("Email me a code").performClick()
}

/** Signs [email] in with the form, as a person would, and waits for the home. */
fun ComposeTestRule.signIn(email: String) {
    askForCode(email)
    waitForText("Sign in")
    onNodeWithText("Sign in").performClick()
    waitForText("Switch account")
}
