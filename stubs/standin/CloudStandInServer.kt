// Stands in for the cloud APIs the app calls (Groq and Gemini transcription, Groq/OpenAI chat
// completions and Gemini generateContent for cleanup), which can't be reached here. It speaks the
// same HTTP paths on 127.0.0.1 and transcribes uploaded audio for real with Debian's pocketsphinx.
// Cleanup is a plain stand-in, not an LLM: the raw text with its first letter capitalised and a
// final period.
package standin

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.Base64
import ondevice.LocalRecognizer
import org.json.JSONArray
import org.json.JSONObject

class CloudStandInServer(port: Int) {
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0)
    val port: Int get() = server.address.port

    init {
        server.createContext("/") { exchange ->
            try {
                handle(exchange)
            } catch (e: Exception) {
                reply(exchange, 500, JSONObject().put("error", JSONObject().put("message", e.toString())))
            } finally {
                exchange.close()
            }
        }
    }

    fun start(): CloudStandInServer = apply { server.start() }

    fun stop() = server.stop(0)

    private fun handle(exchange: HttpExchange) {
        val path = exchange.requestURI.path
        val body = exchange.requestBody.readBytes()
        val headers = exchange.requestHeaders
        // Unlike the real services, which reject unknown keys, this accepts any non-blank value,
        // whether from Authorization, x-goog-api-key or a key= query parameter.
        val key = headers.getFirst("Authorization")?.removePrefix("Bearer ")
            ?: headers.getFirst("x-goog-api-key")
            ?: exchange.requestURI.query?.split('&')?.firstOrNull { it.startsWith("key=") }?.removePrefix("key=")
        if (key.isNullOrBlank()) {
            return reply(exchange, 401, JSONObject().put("error", JSONObject().put("message", "Missing API key")))
        }
        when {
            path == "/openai/v1/audio/transcriptions" -> {
                val type = headers.getFirst("Content-Type").orEmpty()
                val wav = multipartFile(body, type.substringAfter("boundary="))
                reply(exchange, 200, JSONObject().put("text", transcribe(wav)))
            }
            path == "/openai/v1/chat/completions" || path == "/v1/chat/completions" -> {
                val messages = JSONObject(String(body)).getJSONArray("messages")
                val raw = messages.getJSONObject(messages.length() - 1).getString("content")
                val message = JSONObject().put("role", "assistant").put("content", cleanup(raw))
                // The reply holds only choices[0].message. The real chat completion API also
                // returns fields such as id, model and usage, so code reading those finds nothing
                // here.
                reply(exchange, 200, JSONObject().put("choices", JSONArray().put(JSONObject().put("message", message))))
            }
            path.startsWith("/v1beta/models/") && path.endsWith(":generateContent") -> {
                val contents = JSONObject(String(body)).getJSONArray("contents")
                val parts = contents.getJSONObject(contents.length() - 1).getJSONArray("parts")
                val all = List(parts.length()) { parts.getJSONObject(it) }
                val audio = all.firstNotNullOfOrNull { it.optJSONObject("inline_data") ?: it.optJSONObject("inlineData") }
                val text = if (audio != null) transcribe(Base64.getDecoder().decode(audio.getString("data")))
                else cleanup(all.last { it.has("text") }.getString("text"))
                val content = JSONObject().put("role", "model").put("parts", JSONArray().put(JSONObject().put("text", text)))
                reply(exchange, 200, JSONObject().put("candidates", JSONArray().put(JSONObject().put("content", content))))
            }
            else -> reply(exchange, 404, JSONObject().put("error", JSONObject().put("message", "No such path: $path")))
        }
    }

    private fun reply(exchange: HttpExchange, code: Int, json: JSONObject) {
        val bytes = json.toString().toByteArray()
        exchange.responseHeaders.add("Content-Type", "application/json")
        exchange.sendResponseHeaders(code, bytes.size.toLong())
        exchange.responseBody.write(bytes)
    }

    /** The bytes of the "file" part of a multipart/form-data body. */
    private fun multipartFile(body: ByteArray, boundary: String): ByteArray {
        val text = String(body, Charsets.ISO_8859_1)
        val part = text.split("--$boundary").first { it.contains("name=\"file\"") }
        return part.substringAfter("\r\n\r\n").removeSuffix("\r\n").toByteArray(Charsets.ISO_8859_1)
    }

    /** pocketsphinx needs 16 kHz mono 16-bit; other WAVs are converted with sox first. */
    private fun transcribe(wav: ByteArray): String {
        val input = File.createTempFile("standin", ".wav")
        val converted = File(input.path.removeSuffix(".wav") + "-16k.wav")
        try {
            input.writeBytes(wav)
            val header = ByteBuffer.wrap(wav, 0, 44).order(ByteOrder.LITTLE_ENDIAN)
            val ready = header.getShort(22).toInt() == 1 && header.getInt(24) == 16000 && header.getShort(34).toInt() == 16
            if (ready) return LocalRecognizer.recognize(input)
            val sox = ProcessBuilder("sox", input.path, "-r", "16000", "-c", "1", "-b", "16", converted.path).start()
            check(sox.waitFor() == 0) { "sox could not convert the audio" }
            return LocalRecognizer.recognize(converted)
        } finally {
            input.delete()
            converted.delete()
        }
    }

    private fun cleanup(raw: String): String {
        val text = raw.trim().replaceFirstChar { it.uppercase() }
        return if (text.isEmpty() || text.last() in ".!?") text else "$text."
    }
}

fun main(args: Array<String>) {
    val server = CloudStandInServer(args.getOrNull(0)?.toInt() ?: 0).start()
    println("Cloud stand-in listening on http://127.0.0.1:${server.port}")
}
