/*
 * Checks AccountStore's accounts() order and its activeKey(). Each test starts from an empty store
 * and saves accounts built by account(), which differ only in their id-based fields and baseUrl.
 */
package com.prinevik.staff

import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AccountStoreTest {
    private val store = AccountStore(ApplicationProvider.getApplicationContext())

    private fun account(id: Int, baseUrl: String = "https://portal.example") =
        StaffAccount(id, "u$id@larkspur.example", "User $id", "Nurse", "Larkspur", "token$id", baseUrl)

    @Test fun savingTheSameKeyReplacesItAndMovesItToTheEnd() {
        store.save(account(1), false)
        store.save(account(2), false)
        // This has the same key as account(1) but a new name, so the old entry goes and the new
        // one lands after account 2, giving the order User 2, Renamed.
        store.save(account(1).copy(name = "Renamed"), false)
        assertEquals(listOf("User 2", "Renamed"), store.accounts().map { it.name })
    }

    @Test fun theFirstAccountSavedBecomesActive() {
        store.save(account(1), false)
        store.save(account(2), false)
        assertEquals(account(1).key, store.activeKey())
    }

    @Test fun removingTheActiveOneFallsBackToTheLastSaved() {
        store.save(account(1), false)
        store.save(account(2), false)
        store.save(account(3), true)
        // Removing the active account 3 moves the active key to account 2, the last saved one
        // left. Removing the inactive account 1 then leaves the active key alone.
        store.remove(account(3).key)
        assertEquals(account(2).key, store.activeKey())
        store.remove(account(1).key)
        assertEquals(account(2).key, store.activeKey())
        store.remove(account(2).key)
        assertNull(store.activeKey())
    }

    @Test fun dropLegacyAccountsRepairsTheActiveKey() {
        store.save(account(1), false)
        store.save(account(2, "https://LEGACY-MAIL.example"), true)
        store.dropLegacyAccounts()
        assertEquals(listOf(account(1)), store.accounts())
        assertEquals(account(1).key, store.activeKey())
    }

    @Test fun dropLegacyAccountsTouchesNothingWhenNoneIsDropped() {
        store.save(account(1), false)
        // This key matches no account. Since nothing is dropped, dropLegacyAccounts leaves even
        // this key as it is.
        store.setActive("nobody")
        store.dropLegacyAccounts()
        assertEquals("nobody", store.activeKey())
        assertEquals(listOf(account(1)), store.accounts())
    }
}
