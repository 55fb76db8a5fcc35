package gpt

import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import java.io.BufferedInputStream
import java.io.IOException
import java.io.InputStream
import java.net.InetAddress
import java.net.ServerSocket
import java.net.Socket
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Collections
import java.util.Locale
import kotlin.concurrent.thread

/**
 * Stand-in for the chat-completion service behind GPT.ApiClient (the real service cannot be reached here).
 *
 * A plain HTTP server on 127.0.0.1 that answers `POST .../chat/completions` in the service's format
 * (`{"choices": [{"index", "message": {"role", "content"}, "finish_reason": "stop"}]}`). The reply is written from
 * the goal text in the prompt: a plan of milestones with activities and routines for "Here is the goal: ...", five
 * SMART versions of the idea for "... goal: ...". A blank goal gets a question back instead of JSON. Requests
 * without `Authorization: Bearer <key>` get 401.
 *
 * Tests start it and point the app at [url] with the system property `goalswizard.gptApiUrl`; from a shell,
 * main(port, key) runs it (port 8090, the app's default setting, unless given).
 */
class ChatCompletionStandIn(private val key: String, port: Int = 0) {

    private val server = ServerSocket(port, 50, InetAddress.getByName("127.0.0.1"))

    val url: String
        get() = "http://127.0.0.1:${server.localPort}/"

    /** Every prompt received, in order. */
    val prompts: MutableList<String> = Collections.synchronizedList(mutableListOf())

    fun start(): ChatCompletionStandIn {
        thread(isDaemon = true) {
            while (!server.isClosed) {
                val socket = try {
                    server.accept()
                } catch (e: IOException) {
                    break
                }
                thread(isDaemon = true) { socket.use { handle(it) } }
            }
        }
        return this
    }

    fun stop() {
        server.close()
    }

    private fun handle(socket: Socket) {
        val input = BufferedInputStream(socket.getInputStream())
        val requestLine = readLine(input) ?: return
        val headers = mutableMapOf<String, String>()
        while (true) {
            val line = readLine(input) ?: return
            if (line.isEmpty()) break
            val colon = line.indexOf(':')
            if (colon > 0) headers[line.substring(0, colon).trim().lowercase()] = line.substring(colon + 1).trim()
        }
        val length = headers["content-length"]?.toIntOrNull() ?: 0
        val body = ByteArray(length)
        var read = 0
        while (read < length) {
            val n = input.read(body, read, length - read)
            if (n < 0) break
            read += n
        }
        val (status, answer) = answer(requestLine, headers["authorization"], String(body, Charsets.UTF_8))
        val bytes = answer.toString().toByteArray(Charsets.UTF_8)
        val output = socket.getOutputStream()
        output.write(("HTTP/1.1 $status\r\nContent-Type: application/json\r\nContent-Length: ${bytes.size}\r\n" +
                "Connection: close\r\n\r\n").toByteArray(Charsets.UTF_8))
        output.write(bytes)
        output.flush()
    }

    private fun readLine(input: InputStream): String? {
        val line = StringBuilder()
        while (true) {
            val c = input.read()
            if (c < 0) return if (line.isEmpty()) null else line.toString()
            if (c == '\n'.code) return line.toString().trimEnd('\r')
            line.append(c.toChar())
        }
    }

    private fun answer(requestLine: String, authorization: String?, body: String): Pair<String, JsonObject> {
        val parts = requestLine.split(" ")
        if (parts.size < 2 || parts[0] != "POST" || !parts[1].endsWith("chat/completions")) {
            return "404 Not Found" to error("Unknown request: $requestLine")
        }
        if (authorization != "Bearer $key") {
            return "401 Unauthorized" to error("Incorrect API key provided")
        }
        val prompt = try {
            JsonParser.parseString(body).asJsonObject["messages"].asJsonArray.last().asJsonObject["content"].asString
        } catch (e: Exception) {
            return "400 Bad Request" to error("The request has no messages")
        }
        prompts.add(prompt)

        val message = JsonObject().apply {
            addProperty("role", "assistant")
            addProperty("content", reply(prompt))
        }
        val choice = JsonObject().apply {
            addProperty("index", 0)
            add("message", message)
            addProperty("finish_reason", "stop")
        }
        return "200 OK" to JsonObject().apply {
            addProperty("id", "chatcmpl-standin-${prompts.size}")
            addProperty("object", "chat.completion")
            addProperty("created", System.currentTimeMillis() / 1000)
            add("choices", JsonArray().apply { add(choice) })
        }
    }

    private fun error(text: String) = JsonObject().apply {
        add("error", JsonObject().apply { addProperty("message", text) })
    }

    /** The rest of the line after [marker], or null when the prompt has no such marker. */
    private fun textAfter(prompt: String, marker: String): String? {
        val start = prompt.indexOf(marker)
        if (start < 0) return null
        return prompt.substring(start + marker.length).lineSequence().first().trim()
    }

    private fun reply(prompt: String): String {
        val planGoal = textAfter(prompt, "Here is the goal:")
        val idea = planGoal ?: textAfter(prompt, "goal:")
        if (idea.isNullOrBlank()) {
            return "Could you tell me more about the goal you have in mind?"
        }
        val json = if (planGoal != null) plan(idea) else smartGoals(idea)
        return "Here is what I suggest:\n```json\n$json\n```"
    }

    private fun smartGoals(idea: String): JsonArray {
        // "Run 10 km" gives the target value 10 and the unit "km"; an idea with no number is not measurable.
        val measure = Regex("""(\d+(?:\.\d+)?)\s*([^\s\d.,]+)?""").find(idea)
        val titleDate = SimpleDateFormat("MMM d, yyyy", Locale.US)
        val targetDate = SimpleDateFormat("MM/dd/yyyy", Locale.US)
        return JsonArray().apply {
            listOf(3, 6, 9, 12, 18).forEach { months ->
                val date = Calendar.getInstance().apply { add(Calendar.MONTH, months) }.time
                add(JsonObject().apply {
                    addProperty("title", "$idea by ${titleDate.format(date)}")
                    addProperty("target_date", targetDate.format(date))
                    addProperty("target_value", measure?.groupValues?.get(1) ?: "")
                    addProperty("unit", measure?.groupValues?.get(2) ?: "")
                })
            }
        }
    }

    private fun plan(goal: String): JsonArray = JsonArray().apply {
        listOf("Research", "Prepare", "Begin", "Build up", "Review").forEach { phase ->
            add(JsonObject().apply {
                addProperty("milestone_name", "$phase: $goal")
                addProperty("description", "The $phase phase toward $goal.")
                add("activities", JsonArray().apply {
                    (1..4).forEach { n ->
                        add(item("$phase step $n for $goal", "Step $n of the $phase phase toward $goal."))
                    }
                })
                add("routines", JsonArray().apply {
                    add(item("Weekly $phase review of $goal", "Check each week how $goal is going."))
                })
            })
        }
    }

    private fun item(name: String, description: String) = JsonObject().apply {
        addProperty("name", name)
        addProperty("description", description)
    }
}

fun main(args: Array<String>) {
    val standIn = ChatCompletionStandIn(args.getOrNull(1) ?: "stand-in-key", args.getOrNull(0)?.toInt() ?: 8090).start()
    println("Chat-completion stand-in at ${standIn.url}")
    while (true) Thread.sleep(60_000)
}
