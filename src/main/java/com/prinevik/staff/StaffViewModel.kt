/*
 * Holds the staff sign-in and home-screen state as Compose state, backed by an AccountStore for
 * saved accounts and a StaffApi for network calls. Each network action goes through the private
 * launch helper, which sets busy, clears error, runs the call on the IO dispatcher and turns any
 * thrown exception into the error text. Signing in runs sendCode and then verify, after which the
 * new account is saved, made active and has its home figures loaded. The active account is found
 * by matching activeKey against the accounts list, so both are set together through
 * reloadAccounts.
 */
package com.prinevik.staff

import android.app.Application
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class StaffViewModel(app: Application) : AndroidViewModel(app) {

    private val store = AccountStore(app)
    internal val api = StaffApi()

    var accounts by mutableStateOf<List<StaffAccount>>(emptyList()); private set
    var activeKey by mutableStateOf<String?>(null); private set

    /** True while the user is signing in to an account. */
    var addingAccount by mutableStateOf(true); private set

    // Add-account form.
    var email by mutableStateOf("")
    var code by mutableStateOf("")
    var codeSent by mutableStateOf(false); private set
    var devCode by mutableStateOf<String?>(null); private set
    var busy by mutableStateOf(false); private set
    var error by mutableStateOf<String?>(null); private set
    var info by mutableStateOf<String?>(null); private set

    var stats by mutableStateOf<List<HomeStat>>(emptyList()); private set
    var showSwitcher by mutableStateOf(false)

    /**
     * Legacy accounts are dropped before the list is read. The add form starts open only when no
     * account is saved, and refreshHome returns early while the form is open.
     */
    init {
        store.dropLegacyAccounts()
        reloadAccounts(store.activeKey())
        addingAccount = accounts.isEmpty()
        refreshHome()
    }

    val active: StaffAccount? get() = accounts.firstOrNull { it.key == activeKey }

    /** The grey line under the account card: the error, else the loading or empty state. */
    val homeMessage: String
        get() = error ?: when {
            busy -> "Loading..."
            stats.isEmpty() -> "No figures yet."
            else -> ""
        }

    fun sendCode() {
        // This check runs before launch, so the early return leaves this message in error instead
        // of having launch clear it.
        if (!email.contains("@")) { error = "Enter your work email."; return }
        val base = AppServers.prineVik.baseUrl
        val address = email.trim()
        launch {
            val result = withContext(Dispatchers.IO) { api.requestCode(base, address) }
            codeSent = true
            info = result.message
            devCode = result.devCode
            // When the server returns a devCode, it is copied into the code field so verify can
            // send it without the user typing it.
            if (result.devCode != null) code = result.devCode
        }
    }

    fun verify() {
        val base = AppServers.prineVik.baseUrl
        val address = email.trim()
        val entered = code.trim()
        launch {
            val account = withContext(Dispatchers.IO) {
                api.verify(base, address, entered)
            }
            store.save(account, true)
            // The list is reloaded before loadHome runs, so active resolves to the newly saved
            // account.
            reloadAccounts(account.key)
            addingAccount = false
            codeSent = false
            code = ""
            devCode = null
            info = null
            loadHome(account)
        }
    }

    fun switchTo(account: StaffAccount) {
        store.setActive(account.key)
        activeKey = account.key
        showSwitcher = false
        addingAccount = false
        refreshHome()
    }

    fun startAddAccount() {
        addingAccount = true
        showSwitcher = false
        codeSent = false
        code = ""
        email = ""
        error = null
        info = null
        devCode = null
    }

    /** Leaves the add-account form, but only when an account is already active. */
    fun cancelAdd() {
        if (active != null) {
            addingAccount = false
            error = null
        }
    }

    fun signOutActive() {
        val account = active ?: return
        launch {
            withContext(Dispatchers.IO) {
                // Signs out locally even if the server call fails.
                try { api.logout(account) } catch (_: Exception) { }
            }
            store.remove(account.key)
            reloadAccounts(store.activeKey())
            // If the last account was removed, active is null and the form reopens. Otherwise the
            // account the store now reports as active has its figures loaded.
            addingAccount = active == null
            stats = emptyList()
            active?.let { loadHome(it) }
        }
    }

    fun refreshHome() {
        val account = active ?: return
        // Home figures are not fetched while the add-account form is shown.
        if (addingAccount) return
        launch { loadHome(account) }
    }

    private suspend fun loadHome(account: StaffAccount) {
        try {
            stats = withContext(Dispatchers.IO) { api.home(account) }
            error = null
        } catch (e: StaffApiException) {
            // A 401 removes the account and reopens the form with its email filled in. Any other
            // API error is rethrown so that launch shows its message.
            if (e.status == 401) {
                store.remove(account.key)
                reloadAccounts(store.activeKey())
                addingAccount = true
                email = account.email
                error = "That sign-in expired. Enter a new code."
            } else throw e
        }
    }

    private fun launch(block: suspend () -> Unit) {
        viewModelScope.launch {
            busy = true
            error = null
            try {
                block()
            } catch (e: Exception) {
                error = e.message ?: "Something went wrong."
            } finally {
                busy = false
            }
        }
    }

    private fun reloadAccounts(key: String?) {
        accounts = store.accounts()
        activeKey = key
    }
}
