/*
 * Stand-in for the label server, written from the app's calls (ConnectionProvider, SignalrLabelListener,
 * HttpAppVersionChecker, HttpAuthenticationService). HTTP and WebSocket come from okhttp's MockWebServer:
 * - the SignalR hub at /print: POST /print/negotiate, then a WebSocket at /print?id=<token> speaking the JSON hub
 *   protocol (records ended by 0x1E): the handshake, pings, "Print" invocations with the labels it is given, and the
 *   "Start" and "Confirm" invocations it gets, which it records;
 * - POST /mobileApp/check answering {"updateRequired": <its setting>};
 * - POST /auth/devices/logout, which it records.
 * Every call must carry the AuthToken header equal to the server's token, else 401 (the check answers without it).
 * Run on its own: main(port, token, [label JSON file sent to each client once connected]); stdin lines of label JSON
 * are sent to all connected clients.
 */
package labelserver

import com.google.gson.Gson
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import java.io.Closeable
import java.io.File
import java.net.InetAddress
import java.util.UUID
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import java.util.logging.Level
import java.util.logging.Logger
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import okio.ByteString

class LabelServer(val token: String, private val log: (String) -> Unit = {}) : Closeable {
    /** A hub invocation the app sent, e.g. Confirm with the label id. */
    data class Invocation(val target: String, val arguments: List<String>)

    @Volatile var updateRequired = false
    /** The label sent to each client once its handshake is done, if any. */
    @Volatile var labelOnConnect: String? = null
    val invocations = CopyOnWriteArrayList<Invocation>()
    val logouts = CopyOnWriteArrayList<String>()
    /** Hub clients whose handshake is done, in order; a closed one stays listed (see [open]). */
    val connections = CopyOnWriteArrayList<WebSocket>()
    private val open = CopyOnWriteArrayList<WebSocket>()
    private val connectionTokens = CopyOnWriteArrayList<String>()
    private val server = MockWebServer()
    private val pinger = Executors.newSingleThreadScheduledExecutor { Thread(it, "label-server-ping").apply { isDaemon = true } }

    val port: Int get() = server.port

    init {
        MOCK_SERVER_LOG.level = Level.WARNING
    }

    fun start(port: Int = 0): LabelServer {
        server.setDispatcher(object : Dispatcher() {
            override fun dispatch(request: RecordedRequest) = handle(request)
        })
        server.start(InetAddress.getByName("127.0.0.1"), port)
        // The client drops a connection that hears nothing for 30 s.
        pinger.scheduleAtFixedRate({ open.forEach { it.send(record(PING)) } }, 10, 10, TimeUnit.SECONDS)
        return this
    }

    /** Sends a Print invocation with the label (LabelDto JSON) to every connected client; returns their count. */
    fun print(labelJson: String): Int {
        val message = JsonObject().apply {
            addProperty("type", 1)
            addProperty("target", "Print")
            add("arguments", Gson().toJsonTree(listOf(JsonParser.parseString(labelJson))))
        }
        open.forEach { it.send(record(message.toString())) }
        return open.size
    }

    /** Closes every hub connection: with the error, as a hub does when it fails, or cleanly for null. */
    fun closeHub(error: String?) {
        val message = JsonObject().apply { addProperty("type", 7); error?.let { addProperty("error", it) } }
        open.forEach { it.send(record(message.toString())) }
    }

    fun invocations(target: String) = invocations.filter { it.target == target }

    override fun close() {
        pinger.shutdownNow()
        open.forEach { it.close(1000, null) }
        server.shutdown()
    }

    private fun handle(request: RecordedRequest): MockResponse {
        val path = request.path.substringBefore('?')
        log("${request.method} ${request.path}")
        val authorized = request.getHeader("AuthToken") == token
        return when {
            request.method == "POST" && path == "/mobileApp/check" ->
                json("{\"updateRequired\":$updateRequired}")
            !authorized -> MockResponse().setResponseCode(401)
            request.method == "POST" && path == "/print/negotiate" -> negotiate()
            request.method == "GET" && path == "/print" && request.getHeader("Upgrade") == "websocket" &&
                connectionTokens.contains(request.requestUrl.queryParameter("id")) ->
                MockResponse().withWebSocketUpgrade(HubListener())
            request.method == "POST" && path == "/auth/devices/logout" -> {
                logouts.add(request.getHeader("AuthToken"))
                MockResponse().setResponseCode(200)
            }
            else -> MockResponse().setResponseCode(404)
        }
    }

    private fun negotiate(): MockResponse {
        val connectionToken = UUID.randomUUID().toString()
        connectionTokens.add(connectionToken)
        val transport = JsonObject().apply {
            addProperty("transport", "WebSockets")
            add("transferFormats", Gson().toJsonTree(listOf("Text", "Binary")))
        }
        return json(JsonObject().apply {
            addProperty("connectionId", UUID.randomUUID().toString())
            addProperty("connectionToken", connectionToken)
            addProperty("negotiateVersion", 1)
            add("availableTransports", Gson().toJsonTree(listOf(transport)))
        }.toString())
    }

    private fun json(body: String) = MockResponse().setHeader("Content-Type", "application/json").setBody(body)

    private inner class HubListener : WebSocketListener() {
        private var handshakeDone = false

        // The client sends its records as binary frames of UTF-8 JSON.
        override fun onMessage(webSocket: WebSocket, bytes: ByteString) = onMessage(webSocket, bytes.utf8())

        override fun onMessage(webSocket: WebSocket, text: String) {
            text.split(SEPARATOR).filter { it.isNotBlank() }.forEach { onRecord(webSocket, JsonParser.parseString(it).asJsonObject) }
        }

        private fun onRecord(webSocket: WebSocket, message: JsonObject) {
            if (!handshakeDone) {
                // {"protocol":"json","version":1}: only the JSON protocol is spoken here.
                val json = message.get("protocol")?.asString == "json"
                webSocket.send(record(if (json) "{}" else "{\"error\":\"Requested protocol is not available.\"}"))
                if (!json) return
                handshakeDone = true
                connections.add(webSocket)
                open.add(webSocket)
                log("hub client connected")
                labelOnConnect?.let { print(it) }
                return
            }
            when (message.get("type")?.asInt) {
                1 -> {
                    val arguments = message.getAsJsonArray("arguments")?.map(::text).orEmpty()
                    invocations.add(Invocation(message.get("target").asString, arguments))
                    log("hub got ${message.get("target").asString} $arguments")
                }
                7 -> webSocket.close(1000, null)
            }
        }

        override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
            open.remove(webSocket)
            webSocket.close(1000, null)
        }

        override fun onClosed(webSocket: WebSocket, code: Int, reason: String) {
            open.remove(webSocket)
        }

        override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
            open.remove(webSocket)
        }
    }

    companion object {
        private const val SEPARATOR = '\u001e'
        private const val PING = "{\"type\":6}"
        private val MOCK_SERVER_LOG = Logger.getLogger(MockWebServer::class.java.name)

        private fun record(json: String) = json + SEPARATOR
        private fun text(element: JsonElement) = if (element.isJsonPrimitive) element.asString else element.toString()

        /** Args: port token [label JSON file]. Serves until stopped; stdin lines of label JSON go to all clients. */
        @JvmStatic
        fun main(args: Array<String>) {
            val server = LabelServer(args.getOrElse(1) { "token" }) { println("[label server] $it") }
            server.updateRequired = System.getProperty("updateRequired") == "true"
            server.labelOnConnect = args.getOrNull(2)?.let { File(it).readText() }
            server.start(args.getOrElse(0) { "5000" }.toInt())
            println("[label server] listening on 127.0.0.1:${server.port}, token ${server.token}, updateRequired ${server.updateRequired}")
            while (true) {
                val line = readLine() ?: break
                if (line.isNotBlank()) println("[label server] sent to ${server.print(line)} client(s)")
            }
            Thread.currentThread().join()
        }
    }
}
