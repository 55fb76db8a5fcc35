/*
 * Stand-in for the app's backend: a small working server for this machine only (loopback), used by the tests and
 * the start command. HTTP (JDK com.sun.net.httpserver) serves the POST calls of wizard/network/WizardNetwork.kt:
 * accounts (sign up, guest account and its conversion, log in, reset password, change email and password,
 * deactivate, delete, status, device registration, export), sync get/send, collaborator invites, friends (invite,
 * claim discount) and
 * daily tips. A plain WebSocket endpoint (RFC 6455 text frames, on a second port) takes the app's "init" message
 * and pushes {"action":"sync"} to an account's other devices after one of them sends changes.
 * Everything lives in memory: it stores what the app sends and answers from that. The daily tips are read from
 * tips.txt beside this file ("author|tip" a line) or from the file named by the system property
 * goalswizard.tipsFile. Each new account (sign-up or guest) starts with the rows of account.json beside this file
 * (or the file named by goalswizard.accountFile): kind -> rows as the app sends them (its settings row, goal
 * categories and their default goals, habit categories and example habits, default questions).
 * Start: BackendStandIn.start() (free ports), then point the app at it with the system properties
 * goalswizard.serverURL = serverURL and goalswizard.serverSocketURL = socketURL; or run main() for a server
 * that prints both addresses.
 */
package standin.backend

import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.io.InputStream
import java.io.OutputStream
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.net.Socket
import java.security.MessageDigest
import java.text.SimpleDateFormat
import java.util.Base64
import java.util.Calendar
import java.util.Date
import java.util.Locale
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.Executors

class BackendStandIn private constructor(private val http: HttpServer, private val socketServer: ServerSocket) {

    class Account(
        val id: Long,
        var email: String,
        var password: String,
        var temp: Boolean,
        val createdAt: Long = System.currentTimeMillis()
    ) {
        var plan = "Free"
        var discount = ""
        var availableDiscount = ""
        var deactivated = false
        val gptKey = UUID.randomUUID().toString()
        val devices = mutableSetOf<String>()
        val invited = mutableListOf<String>()
        /** The addresses the account invited to collaborate (the collaborators themselves come by sync). */
        val collaboratorInvites = mutableListOf<String>()
        val exports = mutableListOf<JsonObject>()
        var passwordResets = 0

        /** The data of every sync send, in order. */
        val sends = mutableListOf<JsonObject>()

        /** key -> objectId -> (object, server time of its last change) */
        val objects = mutableMapOf<String, MutableMap<Long, Pair<JsonObject, Long>>>()
    }

    private class SocketClient(val socket: Socket, var userId: Long = 0, var deviceId: String? = null)

    private val accounts = ConcurrentHashMap<Long, Account>()
    private val sessions = ConcurrentHashMap<String, Long>()
    private val sockets = CopyOnWriteArrayList<SocketClient>()
    private var lastId = 0L
    private var lastTime = 0L

    val httpPort: Int get() = http.address.port
    val socketPort: Int get() = socketServer.localPort
    val serverURL: String get() = "http://127.0.0.1:$httpPort/"
    val socketURL: String get() = "ws://127.0.0.1:$socketPort/socket"

    /** The accounts, for checks from outside (tests): what the app has sent is there. */
    fun account(email: String): Account? = accounts.values.firstOrNull { it.email.equals(email, true) }

    fun stop() {
        http.stop(0)
        socketServer.close()
        sockets.forEach { runCatching { it.socket.close() } }
    }

    private class Refusal(val code: Int, message: String) : Exception(message)

    @Synchronized
    private fun nextId() = ++lastId

    /** Strictly rising server time, so every change is later than the lastSyncTime handed out before it. */
    @Synchronized
    private fun now(): Long {
        lastTime = maxOf(System.currentTimeMillis(), lastTime + 1)
        return lastTime
    }

    private fun handle(exchange: HttpExchange) {
        val (code, answer) = try {
            val text = exchange.requestBody.readBytes().toString(Charsets.UTF_8)
            val body = if (text.isBlank()) JsonObject() else JsonParser.parseString(text).asJsonObject
            200 to synchronized(this) { route(exchange.requestURI.path.trim('/'), body) }
        } catch (e: Refusal) {
            e.code to JsonObject().apply { addProperty("error", e.message) }
        } catch (e: Exception) {
            400 to JsonObject().apply { addProperty("error", e.toString()) }
        }
        val bytes = answer.toString().toByteArray()
        exchange.responseHeaders.add("Content-Type", "application/json")
        exchange.sendResponseHeaders(code, bytes.size.toLong())
        exchange.responseBody.use { it.write(bytes) }
    }

    private fun route(path: String, body: JsonObject): JsonObject = when (path) {
        "account/signUp" -> signUp(body)
        "account/login" -> login(body)
        "account/convertTempAccount" -> convert(body)
        "account/resetPassword" -> resetPassword(body)
        "account/updateEmail" -> updateEmail(body)
        "account/changePassword" -> changePassword(body)
        "account/deactivate" -> session(body).let { it.deactivated = true; JsonObject() }
        "account/delete" -> session(body).let { account ->
            accounts.remove(account.id)
            sessions.values.removeIf { it == account.id }
            JsonObject()
        }
        "account/status" -> accountJson(session(body), null)
        "account/registerDevice" -> session(body).let { account ->
            body.text("deviceId")?.let { account.devices.add(it) }
            JsonObject()
        }
        "account/exportData" -> session(body).let { account ->
            account.exports.add(body)
            JsonObject().apply { addProperty("email", account.email) }
        }
        "friends/invite" -> session(body).let { account ->
            val email = validEmail(body.text("email"))
            account.invited.add(email)
            JsonObject()
        }
        "friends/claimDiscount" -> claimDiscount(body)
        "collaborators/invite" -> session(body).let { account ->
            account.collaboratorInvites.add(validEmail(body.text("email")))
            JsonObject()
        }
        "dailyTips" -> dailyTip()
        "sync/get" -> syncGet(body)
        "sync/send" -> syncSend(body)
        else -> throw Refusal(404, "Unknown call $path")
    }

    private fun JsonObject.text(name: String): String? = get(name)?.takeIf { !it.isJsonNull }?.asString

    private fun validEmail(email: String?): String {
        if (email == null || !EMAIL.matches(email)) throw Refusal(400, "Please enter a valid email address")
        return email.lowercase()
    }

    private fun validPassword(password: String?): String {
        if (password == null || password.length < 6) throw Refusal(400, "The password must have at least 6 characters")
        return password
    }

    private fun session(body: JsonObject): Account =
        sessions[body.text("token") ?: ""]?.let { accounts[it] } ?: throw Refusal(401, "Your session has ended, please log in again")

    private fun newSession(account: Account, body: JsonObject): JsonObject {
        val token = UUID.randomUUID().toString()
        sessions[token] = account.id
        body.text("deviceId")?.let { account.devices.add(it) }
        return accountJson(account, token)
    }

    private fun accountJson(account: Account, token: String?) = JsonObject().apply {
        token?.let { addProperty("token", it) }
        addProperty("userId", account.id)
        addProperty("email", account.email)
        addProperty("plan", account.plan)
        addProperty("discount", account.discount)
        addProperty("availableDiscount", account.availableDiscount)
        addProperty("temp", account.temp)
    }

    private fun signUp(body: JsonObject): JsonObject {
        val temp = body["temp"]?.asBoolean ?: false
        val email = if (temp) body.text("email")?.lowercase() ?: throw Refusal(400, "No username") else validEmail(body.text("email"))
        val password = validPassword(body.text("password"))
        if (account(email) != null) throw Refusal(409, "An account with this email already exists")
        val account = Account(nextId(), email, password, temp)
        accounts[account.id] = account
        giveStartingRows(account)
        return newSession(account, body)
    }

    private fun login(body: JsonObject): JsonObject {
        val email = validEmail(body.text("email"))
        val account = account(email)
        if (account == null || account.password != body.text("password")) throw Refusal(401, "Wrong email or password")
        return newSession(account, body)
    }

    private fun convert(body: JsonObject): JsonObject {
        val account = session(body)
        if (!account.temp) throw Refusal(400, "This account is not a guest account")
        val email = validEmail(body.text("email"))
        val password = validPassword(body.text("password"))
        if (account(email).let { it != null && it !== account }) throw Refusal(409, "An account with this email already exists")
        account.email = email
        account.password = password
        account.temp = false
        return accountJson(account, null)
    }

    private fun resetPassword(body: JsonObject): JsonObject {
        val account = account(validEmail(body.text("email"))) ?: throw Refusal(404, "No account uses this email")
        account.passwordResets++
        return JsonObject()
    }

    private fun updateEmail(body: JsonObject): JsonObject {
        val account = session(body)
        val email = validEmail(body.text("email"))
        if (account(email).let { it != null && it !== account }) throw Refusal(409, "An account with this email already exists")
        account.email = email
        return accountJson(account, null)
    }

    private fun changePassword(body: JsonObject): JsonObject {
        val account = session(body)
        if (account.password != body.text("oldPassword")) throw Refusal(401, "The current password is wrong")
        account.password = validPassword(body.text("newPassword"))
        return JsonObject()
    }

    /** The account claims the discount of the friend (email) who invited it. */
    private fun claimDiscount(body: JsonObject): JsonObject {
        val account = session(body)
        val friend = account(validEmail(body.text("email")))
        if (friend == null || account.email !in friend.invited) throw Refusal(404, "No invitation from this email")
        account.availableDiscount = FRIEND_DISCOUNT
        return accountJson(account, null)
    }

    /**
     * Copies the rows every account starts with into a new account, each under a fresh server id: the data file's
     * objectIds only tie its rows together (REFERENCES: a column that names another row of the file). The settings
     * row gets the account's creation date.
     */
    private fun giveStartingRows(account: Account) {
        val file = File(System.getProperty("goalswizard.accountFile") ?: "stubs/server/account.json")
        val kinds = JsonParser.parseString(file.readText()).asJsonObject
        val rows = kinds.entrySet().flatMap { (key, list) -> list.asJsonArray.map { key to it.asJsonObject.deepCopy() } }
        val ids = mutableMapOf<String, Long>()
        for ((key, row) in rows) {
            val id = nextId()
            row["objectId"]?.let { ids["$key ${it.asLong}"] = id }
            row.addProperty("objectId", id)
            row.addProperty("createdAt", now())
        }
        for ((key, row) in rows) {
            for ((column, kind) in REFERENCES) {
                row[column]?.let { old -> ids["$kind ${old.asLong}"]?.let { row.addProperty(column, it) } }
            }
            if (key == "settings") row.addProperty("userCreatedDate", SimpleDateFormat("MM/dd/yyyy", Locale.US).format(Date(account.createdAt)))
            account.objects.getOrPut(key) { mutableMapOf() }[row["objectId"].asLong] = row to now()
        }
    }

    private fun dailyTip(): JsonObject {
        val file = File(System.getProperty("goalswizard.tipsFile") ?: "stubs/server/tips.txt")
        val tips = file.takeIf { it.exists() }?.readLines()?.filter { '|' in it } ?: emptyList()
        if (tips.isEmpty()) throw Refusal(404, "No tips")
        val line = tips[Calendar.getInstance().get(Calendar.DAY_OF_YEAR) % tips.size]
        return JsonObject().apply {
            addProperty("author", line.substringBefore('|').trim())
            addProperty("tip", line.substringAfter('|').trim())
        }
    }

    /**
     * Every kind's objects changed after lastSyncTime (all with 0), the ids the server holds per kind, and the
     * account's fields. "settings" entries carry status 0 for a deactivated account, 1 otherwise.
     */
    private fun syncGet(body: JsonObject): JsonObject {
        val account = session(body)
        val since = body["lastSyncTime"]?.asLong ?: 0L
        val answer = JsonObject()
        answer.addProperty("userId", account.id)
        answer.addProperty("serverTime", now())
        answer.addProperty("discount", account.discount)
        answer.addProperty("gpt", account.gptKey)
        val existing = JsonObject()
        for (key in KEYS) {
            val stored = account.objects[key] ?: mutableMapOf()
            existing.add(key, JsonArray().apply { stored.keys.sorted().forEach { add(it) } })
            val changed = JsonArray()
            stored.values.filter { it.second > since }.forEach { changed.add(it.first.deepCopy()) }
            answer.add(key, changed)
        }
        val settings = answer.getAsJsonArray("settings")
        if (settings.size() == 0 && account.deactivated) settings.add(JsonObject())
        settings.forEach { it.asJsonObject.addProperty("status", if (account.deactivated) 0 else 1) }
        answer.add("existingElementIds", existing)
        return answer
    }

    /** Applies data.create / data.update / data.delete per kind, then tells the account's other devices. */
    private fun syncSend(body: JsonObject): JsonObject {
        val account = session(body)
        val data = body.getAsJsonObject("data") ?: JsonObject()
        account.sends.add(data)
        val errors = JsonArray()
        for (method in listOf("create", "update", "delete")) {
            val kinds = data.getAsJsonObject(method) ?: continue
            for ((key, list) in kinds.entrySet()) {
                if (key !in KEYS) {
                    errors.add("Unknown kind $key")
                    continue
                }
                val stored = account.objects.getOrPut(key) { mutableMapOf() }
                for (element: JsonElement in list.asJsonArray) {
                    val item = element.asJsonObject
                    val id = item["objectId"]?.takeIf { !it.isJsonNull }?.asLong
                    if (id == null) {
                        errors.add("$method $key without objectId")
                        continue
                    }
                    when (method) {
                        "delete" -> stored.remove(id)
                        "update" -> {
                            val merged = stored[id]?.first ?: JsonObject()
                            item.entrySet().forEach { (name, value) -> merged.add(name, value) }
                            stored[id] = merged to now()
                        }
                        else -> stored[id] = item to now()
                    }
                }
            }
        }
        val sender = body.text("deviceId")
        sockets.filter { it.userId == account.id && it.deviceId != sender }.forEach { client ->
            runCatching { sendText(client.socket.getOutputStream(), """{"action":"sync"}""") }
        }
        return JsonObject().apply { add("errors", errors) }
    }

    // The push socket: the handshake, then text frames both ways.

    private fun acceptSockets() {
        while (!socketServer.isClosed) {
            val socket = try {
                socketServer.accept()
            } catch (e: Exception) {
                return
            }
            Thread { serveSocket(socket) }.apply { isDaemon = true }.start()
        }
    }

    private fun serveSocket(socket: Socket) {
        val client = SocketClient(socket)
        try {
            val input = socket.getInputStream()
            val output = socket.getOutputStream()
            val headers = readHeaders(input)
            val key = headers["sec-websocket-key"] ?: return
            val accept = Base64.getEncoder().encodeToString(
                MessageDigest.getInstance("SHA-1").digest((key + "258EAFA5-E914-47DA-95CA-C5AB0DC85B11").toByteArray())
            )
            output.write(
                ("HTTP/1.1 101 Switching Protocols\r\nUpgrade: websocket\r\nConnection: Upgrade\r\n" +
                    "Sec-WebSocket-Accept: $accept\r\n\r\n").toByteArray()
            )
            output.flush()
            sockets.add(client)
            while (true) {
                val first = input.read()
                if (first < 0) break
                val opcode = first and 0x0F
                val second = input.read()
                var length = (second and 0x7F).toLong()
                if (length == 126L) length = ((input.read() shl 8) or input.read()).toLong()
                else if (length == 127L) length = (0 until 8).fold(0L) { acc, _ -> (acc shl 8) or input.read().toLong() }
                val mask = if (second and 0x80 != 0) ByteArray(4) { input.read().toByte() } else null
                val payload = ByteArray(length.toInt()) { input.read().toByte() }
                mask?.let { payload.indices.forEach { i -> payload[i] = (payload[i].toInt() xor mask[i % 4].toInt()).toByte() } }
                when (opcode) {
                    0x1 -> {
                        val message = JsonParser.parseString(payload.toString(Charsets.UTF_8)).asJsonObject
                        if (message["action"]?.asString == "init") {
                            client.userId = message["userId"]?.asLong ?: 0
                            client.deviceId = message["deviceId"]?.takeIf { !it.isJsonNull }?.asString
                        }
                    }
                    0x8 -> {
                        synchronized(output) { output.write(byteArrayOf(0x88.toByte(), 0)); output.flush() }
                        break
                    }
                    0x9 -> synchronized(output) {
                        output.write(byteArrayOf(0x8A.toByte(), payload.size.toByte()) + payload)
                        output.flush()
                    }
                }
            }
        } catch (e: Exception) {
            // the device went away
        } finally {
            sockets.remove(client)
            runCatching { socket.close() }
        }
    }

    private fun readHeaders(input: InputStream): Map<String, String> {
        val headers = mutableMapOf<String, String>()
        val line = StringBuilder()
        while (true) {
            val c = input.read()
            if (c < 0) break
            if (c == '\n'.code) {
                val text = line.toString().trimEnd('\r')
                line.clear()
                if (text.isEmpty()) break
                if (':' in text) headers[text.substringBefore(':').trim().lowercase()] = text.substringAfter(':').trim()
            } else {
                line.append(c.toChar())
            }
        }
        return headers
    }

    private fun sendText(output: OutputStream, text: String) {
        val bytes = text.toByteArray()
        val header = if (bytes.size < 126) byteArrayOf(0x81.toByte(), bytes.size.toByte())
        else byteArrayOf(0x81.toByte(), 126, (bytes.size shr 8).toByte(), bytes.size.toByte())
        synchronized(output) {
            output.write(header + bytes)
            output.flush()
        }
    }

    companion object {
        /** The keys SyncAdapter.getObjectKeyByType gives. */
        val KEYS = listOf(
            "goalType", "units", "taskType", "noteType", "tag", "goal", "lifeChart", "lifeVision", "task", "subTasks",
            "taskOccurrence", "goalProgress", "diary", "note", "sortingInfo", "question", "settings", "collaborator",
            "shareObject", "file", "goalSettings", "list", "listItem", "emotionsMeter", "newLifeChart"
        )

        /** The columns of account.json's rows that name another of its rows, and that row's kind. */
        private val REFERENCES = listOf(
            "typeId" to "goalType", "parentObjectId" to "goal", "habitTypeId" to "taskType", "dailyRoutineId" to "task"
        )

        /** Percent off that a claimed friend invitation gives. */
        const val FRIEND_DISCOUNT = "20"

        private val EMAIL = Regex("^[A-Za-z0-9._%+-]+@[A-Za-z0-9.-]+\\.[A-Za-z]{2,}$")

        /** Starts both endpoints on 127.0.0.1; port 0 takes free ports (the socket then takes another). */
        fun start(port: Int = 0, socketPort: Int = 0): BackendStandIn {
            val loopback = InetAddress.getLoopbackAddress()
            val http = HttpServer.create(InetSocketAddress(loopback, port), 0)
            val socketServer = ServerSocket(socketPort, 50, loopback)
            val server = BackendStandIn(http, socketServer)
            http.createContext("/") { server.handle(it) }
            http.executor = Executors.newCachedThreadPool { Thread(it).apply { isDaemon = true } }
            http.start()
            Thread { server.acceptSockets() }.apply { isDaemon = true }.start()
            return server
        }

        @JvmStatic
        fun main(args: Array<String>) {
            val server = start(args.getOrNull(0)?.toInt() ?: 0, args.getOrNull(1)?.toInt() ?: 0)
            println("goalswizard.serverURL=${server.serverURL}")
            println("goalswizard.serverSocketURL=${server.socketURL}")
        }
    }
}
