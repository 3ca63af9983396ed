/*
 * Stand-in for the verification backend, which cannot be reached from here: a small HTTP server on
 * this machine (JDK com.sun.net.httpserver + Gson) that tests and local runs point the SDK at
 * (system properties verify.url.production / verify.url.staging). It does the work for real:
 * the registered SDK clients (key, secret, app id and key, project configuration) read from
 * stubs/backend/clients.json at construction, tokens issued at login, Bearer checks, verifications
 * and failed artifacts stored under ids it assigns, file uploads and a scan that reads the uploaded
 * image. Everything else lives in memory for the server's lifetime.
 * Run alone: `main(port)` (default 8080).
 */
package stubs.backend

import com.google.gson.Gson
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.ByteArrayInputStream
import java.io.File
import java.net.InetSocketAddress
import java.util.Base64
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import javax.imageio.ImageIO

class StubBackend(private val port: Int = 0) {
    private val gson = Gson()
    val clients: List<Client> = gson.fromJson(File(CLIENTS_FILE).readText(), Array<Client>::class.java).toList()

    /** What login returns as sdkConfig for the first registered client; callers may change it before a login. */
    val config get() = clients.first().config

    private val tokens = ConcurrentHashMap<String, String>() // token -> app key
    /** Verification id -> stored record (submitted verifications and failed artifacts). */
    val verifications = ConcurrentHashMap<String, JsonObject>()
    private val files = ConcurrentHashMap<String, ByteArray>()
    private var server: HttpServer? = null
    private var executor: ExecutorService? = null

    /** Starts listening; returns the base URL "http://localhost:<port>/". */
    fun start(): String {
        val s = HttpServer.create(InetSocketAddress("localhost", port), 0)
        executor = Executors.newCachedThreadPool().also { s.executor = it }
        s.createContext("/api/v1/") { ex ->
            try {
                route(ex)
            } catch (e: Exception) {
                send(ex, 400, message("Bad request: ${e.message}"))
            } finally {
                ex.close()
            }
        }
        s.start()
        server = s
        return "http://localhost:${s.address.port}/"
    }

    fun stop() {
        server?.stop(0)
        executor?.shutdownNow()
        server = null
    }

    private fun route(ex: HttpExchange) {
        val p = ex.requestURI.path.removePrefix("/api/v1/").trimEnd('/').split('/')
        val post = ex.requestMethod == "POST"
        when {
            post && p == listOf("auth", "login") -> login(ex)
            post && p.size == 3 && p[0] == "documents" && p[2] == "verifications" -> submit(ex, p[1], false)
            post && p.size == 3 && p[0] == "documents" && p[2] == "failed-artifacts" -> submit(ex, p[1], true)
            ex.requestMethod == "GET" && p.size == 2 && p[0] == "verifications" -> lookup(ex, p[1])
            post && p == listOf("files") -> upload(ex)
            post && p.size == 3 && p[0] == "files" && p[2] == "scan" -> scan(ex, p[1])
            else -> send(ex, 404, message("No route for ${ex.requestMethod} ${ex.requestURI.path}"))
        }
    }

    private fun login(ex: HttpExchange) {
        val body = readJson(ex)
        val client = clients.find { it.sdkKey == body.get("sdkKey")?.asString && it.sdkSecret == body.get("sdkSecret")?.asString }
            ?: return send(ex, 401, message("Invalid SDK key or secret"))
        val token = UUID.randomUUID().toString()
        tokens[token] = client.appKey
        val data = JsonObject().apply {
            addProperty("token", token)
            addProperty("appId", client.appId)
            addProperty("appKey", client.appKey)
            add("sdkConfig", gson.toJsonTree(client.config))
        }
        send(ex, 200, message("Login successful").apply { add("data", data) })
    }

    /** Stores a verification (or, with failed, the artifacts of a failed one) under a new id. */
    private fun submit(ex: HttpExchange, documentId: String, failed: Boolean) {
        if (!authorized(ex)) return
        val body = readJson(ex)
        val images = listOf("activeLivenessImage", "passiveLivenessImage")
            .mapNotNull { body.get(it)?.takeIf { e -> e.isJsonPrimitive }?.asString }
        val problems = buildList {
            if (body.get("metadata")?.isJsonObject != true) add("metadata is required")
            if (!failed && images.isEmpty()) add("an active or passive liveness image is required")
            if (images.any { runCatching { Base64.getDecoder().decode(it.filterNot { c -> c == '\n' || c == '\r' }) }.isFailure }) {
                add("liveness images must be Base64")
            }
        }
        if (problems.isNotEmpty()) return send(ex, 400, message(problems.joinToString("; ")))
        val id = UUID.randomUUID().toString()
        val record = JsonObject().apply {
            addProperty("verificationId", id)
            addProperty("documentId", documentId)
            addProperty("status", if (failed) "failed_artifacts" else "received")
            addProperty("result", !failed)
            addProperty("problemSeverity", if (failed) "high" else "none")
            add("verification", body)
        }
        verifications[id] = record
        send(ex, 200, message(if (failed) "Failed artifacts recorded" else "Verification received").apply { add("data", record) })
    }

    private fun lookup(ex: HttpExchange, id: String) {
        if (!authorized(ex)) return
        val record = verifications[id] ?: return send(ex, 404, message("No verification with id $id"))
        send(ex, 200, message("Verification found").apply { add("data", record) })
    }

    private fun upload(ex: HttpExchange) {
        if (!authorized(ex)) return
        val bytes = ex.requestBody.readBytes()
        if (bytes.isEmpty()) return send(ex, 400, message("The upload is empty"))
        val id = UUID.randomUUID().toString()
        files[id] = bytes
        send(ex, 200, message("File stored").apply { addProperty("fileId", id) })
    }

    /** Reads the uploaded image: its format from the magic bytes, its size from decoding it. */
    private fun scan(ex: HttpExchange, fileId: String) {
        if (!authorized(ex)) return
        val bytes = files[fileId] ?: return send(ex, 404, message("No file with id $fileId"))
        val image = ImageIO.read(ByteArrayInputStream(bytes))
            ?: return send(ex, 400, message("File $fileId is not a readable image"))
        val format = when {
            bytes.size > 2 && bytes[0] == 0xFF.toByte() && bytes[1] == 0xD8.toByte() -> "jpeg"
            bytes.size > 3 && bytes[0] == 0x89.toByte() && String(bytes, 1, 3) == "PNG" -> "png"
            else -> "other"
        }
        send(ex, 200, message("Image read").apply {
            addProperty("fileId", fileId)
            addProperty("format", format)
            addProperty("width", image.width)
            addProperty("height", image.height)
            addProperty("size", bytes.size)
        })
    }

    /** A known Bearer token, and an X-App-Key (when sent) that belongs to it; else answers 401/403. */
    private fun authorized(ex: HttpExchange): Boolean {
        val token = ex.requestHeaders.getFirst("Authorization")?.takeIf { it.startsWith("Bearer ") }?.substring(7)
        val appKey = token?.let { tokens[it] }
            ?: return false.also { send(ex, 401, message("Missing or unknown Bearer token")) }
        val sent = ex.requestHeaders.getFirst("X-App-Key")
        if (sent != null && sent != appKey) return false.also { send(ex, 403, message("App key does not match the token")) }
        return true
    }

    private fun readJson(ex: HttpExchange): JsonObject =
        JsonParser.parseString(ex.requestBody.readBytes().toString(Charsets.UTF_8)).asJsonObject

    private fun message(text: String) = JsonObject().apply { addProperty("message", text) }

    private fun send(ex: HttpExchange, code: Int, json: JsonObject) {
        val bytes = gson.toJson(json).toByteArray(Charsets.UTF_8)
        ex.responseHeaders.set("Content-Type", "application/json; charset=utf-8")
        ex.sendResponseHeaders(code, bytes.size.toLong())
        ex.responseBody.write(bytes)
    }

    companion object {
        const val CLIENTS_FILE = "stubs/backend/clients.json"
        private val first by lazy { StubBackend().clients.first() }
        /** The first registered client's key and secret. */
        val SDK_KEY get() = first.sdkKey
        val SDK_SECRET get() = first.sdkSecret
    }
}

/** A registered SDK client as clients.json holds it. */
class Client(val sdkKey: String, val sdkSecret: String, val appId: String, val appKey: String, val config: ProjectConfig)

/** A client's project configuration, in the backend's field names (values from clients.json). */
class ProjectConfig {
    var id = ""
    var name = ""
    var description = ""
    var sandboxSdkKey = ""
    var sandboxSdkSecret = ""
    var isNfcScanningEnabled = false
    var isFaceMatchingEnabled = false
    var isActiveLivenessEnabled = false
    var isPassiveLivenessEnabled = false
    var isOcrEnabled = false
    var isMrzEnabled = false
    var callbackProtocol = ""
    var callbackHost = ""
    var showInstructions = false
    var isNfcSkippable = false
    var nfcMaximumRetries = 0
    var nfcCountCancelAsRetry = false
    var isMala2aaCheckEnabled = false
    var isSkippableConsentBehavior = false
    var colorTheme = ThemeColors()
    var fontFamily = Font()
}

class ThemeColors(var primaryColorCode: String = "", var secondaryColorCode: String = "", var backgroundColorCode: String = "")

class Font(var name: String = "")

fun main(args: Array<String>) {
    val url = StubBackend(args.firstOrNull()?.toInt() ?: 8080).start()
    println("Stub verification backend at $url (key ${StubBackend.SDK_KEY}, secret ${StubBackend.SDK_SECRET})")
}
