/*
 * Keeps remembered staff accounts as one JSON array string in encrypted shared preferences, next
 * to a separate entry holding the active account's key. Every change reads the whole list through
 * accounts(), edits it in memory and writes it all back through write(). Entries are matched by
 * StaffAccount.key, so the same user id on two base URLs counts as two accounts. When the active
 * account goes away, the last remaining entry becomes active, or the active entry is cleared when
 * none remain.
 */
package com.prinevik.staff

import android.content.Context
import android.content.SharedPreferences
import androidx.security.crypto.EncryptedSharedPreferences
import androidx.security.crypto.MasterKey
import org.json.JSONArray
import org.json.JSONObject

class AccountStore(context: Context) {
    /**
     * Both preference names and values are encrypted, under a master key kept in the Android
     * keystore.
     */
    private val prefs = EncryptedSharedPreferences.create(
        context,
        "staff_accounts",
        MasterKey.Builder(context).setKeyScheme(MasterKey.KeyScheme.AES256_GCM).build(),
        EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
        EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM,
    )

    fun accounts(): List<StaffAccount> {
        // With no stored array yet the result is an empty list; a stored entry lacking a required
        // field makes getInt or getString throw.
        val raw = prefs.getString(KEY_ACCOUNTS, null) ?: return emptyList()
        val arr = JSONArray(raw)
        return buildList {
            for (i in 0 until arr.length()) {
                val o = arr.getJSONObject(i)
                add(
                    StaffAccount(
                        userId = o.getInt("userId"),
                        email = o.getString("email"),
                        name = o.getString("name"),
                        roleLabel = o.getString("roleLabel"),
                        companyName = o.optString("companyName"),
                        token = o.getString("token"),
                        baseUrl = o.getString("baseUrl"),
                    ),
                )
            }
        }
    }

    fun activeKey(): String? = prefs.getString(KEY_ACTIVE, null)

    fun save(account: StaffAccount, makeActive: Boolean) {
        // Drops any entry with the same key and appends the new one, so saving an account again
        // replaces its token and moves it to the end.
        val next = accounts().filterNot { it.key == account.key } + account
        write(next)
        // The first saved account becomes active even when makeActive is false.
        if (makeActive || activeKey() == null) prefs.edit().putString(KEY_ACTIVE, account.key).apply()
    }

    fun setActive(key: String) {
        prefs.edit().putString(KEY_ACTIVE, key).apply()
    }

    fun remove(key: String) {
        val next = accounts().filterNot { it.key == key }
        write(next)
        if (activeKey() == key) {
            prefs.edit().putString(KEY_ACTIVE, next.lastOrNull()?.key).apply()
        }
    }

    fun dropLegacyAccounts() {
        val next = accounts().filterNot { AppServers.isLegacyHost(it.baseUrl) }
        // Returns early when no entry matched, leaving both the list and the active key untouched.
        if (next.size == accounts().size) return
        write(next)
        val active = activeKey()
        if (active == null || next.none { it.key == active }) {
            prefs.edit().putString(KEY_ACTIVE, next.lastOrNull()?.key).apply()
        }
    }

    private fun write(accounts: List<StaffAccount>) {
        val arr = JSONArray()
        for (a in accounts) {
            arr.put(
                JSONObject()
                    .put("userId", a.userId)
                    .put("email", a.email)
                    .put("name", a.name)
                    .put("roleLabel", a.roleLabel)
                    .put("companyName", a.companyName)
                    .put("token", a.token)
                    .put("baseUrl", a.baseUrl),
            )
        }
        prefs.edit().putString(KEY_ACCOUNTS, arr.toString()).apply()
    }

    private companion object {
        const val KEY_ACCOUNTS = "accounts"
        const val KEY_ACTIVE = "active"
    }
}
