package com.prinevik.staff.stubs

import java.net.InetAddress
import java.security.SecureRandom
import java.util.concurrent.ConcurrentHashMap
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.json.JSONArray
import org.json.JSONObject

/**
 * Stand-in for the clinic portal server, which can't be had here. On a free loopback port it serves
 * the mobile endpoints that StaffApi calls (MockWebServer carries the HTTP): a few staff people ask
 * for a one-time code, sign in with it for a token, read home figures counted from what this server
 * has seen for them, and sign out. A local server sends no mail, so the code comes back as dev_code.
 * Every answer is JSON with "ok"; a failure has "ok": false, an "error" text and a fitting status.
 */
class ClinicPortalServer : Dispatcher() {
    class Person(val id: Int, val email: String, val name: String, val roleLabel: String, val companyName: String) {
        var codesSent = 0
        var wrongCodes = 0
    }

    val people = listOf(
        Person(1, "ana@larkspur.example", "Ana Reyes", "Clinic admin", "Larkspur North"),
        Person(2, "ben@larkspur.example", "Ben Okafor", "Nurse", "Larkspur South"),
        Person(3, "cleo@larkspur.example", "Cleo Marsh", "Receptionist", "Larkspur North"),
    )
    private val codes = ConcurrentHashMap<String, String>()
    private val sessions = ConcurrentHashMap<String, Person>()
    private val random = SecureRandom()
    private val server = MockWebServer().also { it.dispatcher = this }

    /** Starts on a free loopback port and returns the base URL. */
    fun start(): String {
        server.start(InetAddress.getLoopbackAddress(), 0)
        return server.url("/").toString().removeSuffix("/")
    }

    fun stop() = server.shutdown()

    override fun dispatch(request: RecordedRequest): MockResponse {
        val text = request.body.readUtf8()
        val body = if (text.startsWith("{")) JSONObject(text) else JSONObject()
        val email = body.optString("email").trim().lowercase()
        return when ("${request.method} ${request.requestUrl?.encodedPath}") {
            "POST /api/mobile/login_request.php" -> requestCode(email)
            "POST /api/mobile/login_verify.php" -> verify(email, body.optString("code"))
            "GET /api/mobile/home.php" -> session(request)?.let { home(it) } ?: expired()
            "POST /api/mobile/logout.php" -> session(request)?.let { sessions.remove(token(request)); ok(JSONObject()) } ?: expired()
            else -> failure(404, "No such endpoint.")
        }
    }

    private fun requestCode(email: String): MockResponse {
        val person = people.firstOrNull { it.email == email } ?: return failure(404, "No staff account uses that email.")
        val code = (random.nextInt(900_000) + 100_000).toString()
        codes[email] = code
        person.codesSent++
        return ok(JSONObject().put("message", "A sign-in code was made for $email.").put("dev_code", code))
    }

    private fun verify(email: String, code: String): MockResponse {
        val person = people.firstOrNull { it.email == email }
        if (person == null || code.isEmpty() || codes[email] != code) {
            person?.let { it.wrongCodes++ }
            return failure(401, "That code is not right. Ask for a new one.")
        }
        codes.remove(email)
        val token = ByteArray(24).also(random::nextBytes).joinToString("") { "%02x".format(it) }
        sessions[token] = person
        val user = JSONObject()
            .put("id", person.id)
            .put("email", person.email)
            .put("name", person.name)
            .put("role_label", person.roleLabel)
            .put("company_name", person.companyName)
        return ok(JSONObject().put("token", token).put("user", user))
    }

    private fun home(person: Person): MockResponse {
        val stats = JSONArray()
            .put(stat("Devices signed in", sessions.values.count { it === person }, "Phones holding a session"))
            .put(stat("Codes sent", person.codesSent, "One-time codes asked for"))
            .put(stat("Wrong codes tried", person.wrongCodes, "Codes that did not match"))
        return ok(JSONObject().put("stats", stats))
    }

    private fun stat(label: String, value: Int, hint: String) =
        JSONObject().put("label", label).put("value", value.toString()).put("hint", hint)

    private fun token(request: RecordedRequest) = request.getHeader("Authorization")?.removePrefix("Bearer ")

    private fun session(request: RecordedRequest) = token(request)?.let { sessions[it] }

    private fun expired() = failure(401, "Your session has expired.")

    private fun ok(json: JSONObject) = MockResponse().setBody(json.put("ok", true).toString())

    private fun failure(status: Int, error: String) =
        MockResponse().setResponseCode(status).setBody(JSONObject().put("ok", false).put("error", error).toString())
}
