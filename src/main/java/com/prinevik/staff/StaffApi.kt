/*
 * Sends JSON over HTTP to the server's mobile staff endpoints, using one shared OkHttp client.
 * Each public call builds a request against the given or the account's base URL and hands it to
 * execute. execute runs the request synchronously and returns the parsed body only when the HTTP
 * status is successful and the body has ok set to true. Anything else becomes a StaffApiException.
 * Because the calls block, they have to run off the Android main thread.
 */
package com.prinevik.staff

import java.util.concurrent.TimeUnit
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

/** Client for the mobile staff endpoints. */
class StaffApi {
    /**
     * callTimeout limits the whole call, from connecting through reading the body, to 30 seconds.
     */
    private val client = OkHttpClient.Builder().callTimeout(30, TimeUnit.SECONDS).build()
    private val jsonType = "application/json; charset=utf-8".toMediaType()

    /** Returns the server's message and, if sent, its dev_code. */
    fun requestCode(baseUrl: String, email: String): CodeResult {
        val body = JSONObject().put("email", email).toString().toRequestBody(jsonType)
        val resp = post("$baseUrl/api/mobile/login_request.php", body, token = null)
        // A missing message uses the default text. A blank, absent or JSON null dev_code becomes null.
        return CodeResult(
            message = resp.optString("message", "Check your email for a sign-in code."),
            devCode = if (resp.isNull("dev_code")) null else resp.optString("dev_code").ifBlank { null },
        )
    }

    /** Verifies the email code and returns a new session (token + user). */
    fun verify(baseUrl: String, email: String, code: String): StaffAccount {
        val body = JSONObject()
            .put("email", email)
            .put("code", code)
            .put("device_label", "Android")
            .toString()
            .toRequestBody(jsonType)
        // No bearer token is sent; the account is built from the returned user object and token,
        // and if either is missing getJSONObject or getString throws.
        val resp = post("$baseUrl/api/mobile/login_verify.php", body, token = null)
        val user = resp.getJSONObject("user")
        val token = resp.getString("token")
        return StaffAccount(
            userId = user.getInt("id"),
            email = user.getString("email"),
            name = user.getString("name"),
            roleLabel = user.getString("role_label"),
            companyName = user.optString("company_name"),
            token = token,
            baseUrl = baseUrl,
        )
    }

    /**
     * Missing stats give an empty list; a missing hint becomes an empty string, while label and
     * value are required.
     */
    fun home(account: StaffAccount): List<HomeStat> {
        val req = Request.Builder()
            .url("${account.baseUrl}/api/mobile/home.php")
            .header("Authorization", "Bearer ${account.token}")
            .get()
            .build()
        val resp = execute(req)
        val arr = resp.optJSONArray("stats") ?: return emptyList()
        return buildList {
            for (i in 0 until arr.length()) {
                val o = arr.getJSONObject(i)
                add(HomeStat(o.getString("label"), o.getString("value"), o.optString("hint")))
            }
        }
    }

    fun logout(account: StaffAccount) {
        val req = Request.Builder()
            .url("${account.baseUrl}/api/mobile/logout.php")
            .header("Authorization", "Bearer ${account.token}")
            .post("{}".toRequestBody(jsonType))
            .build()
        // The response is checked like every other call but its body is otherwise ignored; a
        // failure still throws.
        execute(req)
    }

    private fun post(url: String, body: RequestBody, token: String?): JSONObject {
        val req = Request.Builder()
            .url(url)
            .post(body)
            .apply { if (token != null) header("Authorization", "Bearer $token") }
            .build()
        return execute(req)
    }

    private fun execute(req: Request): JSONObject {
        client.newCall(req).execute().use { response ->
            val text = response.body?.string() ?: ""
            // A body not starting with "{", such as an empty one or an HTML page, is treated as an
            // empty object, so optBoolean("ok") is false and the call fails.
            val json = if (text.startsWith("{")) JSONObject(text) else JSONObject()
            if (!response.isSuccessful || !json.optBoolean("ok")) {
                // For example, a 500 with no error field gives "Request failed (500).", and a 200
                // with ok false and no error gives "Request failed (200).".
                val msg = json.optString("error").ifBlank { "Request failed (${response.code})." }
                throw StaffApiException(msg, response.code)
            }
            return json
        }
    }
}
