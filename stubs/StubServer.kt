/*
 * Stand-in for the three outside services the app calls, which cannot be reached here: the Gemini
 * API (generateContent), the eBay Browse API (OAuth client-credentials token, item_summary/search)
 * and the Google Cloud Vision API (images:annotate). One small HTTP server on this machine answers
 * all three from the request it gets. What an image "shows" is the text of its JPEG comment segment
 * (see StubImages); listings come from stubs/listings.tsv, where a listing whose photo is "gone"
 * keeps its image URL but the image is not found, as with a dead link. The app is pointed here by
 * the system property yardsale.api.url.
 */
package stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.BindException
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.util.Base64
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray
import kotlinx.serialization.json.putJsonObject

object StubServer {
    class Listing(val id: String, val product: String, val title: String, val price: Double, val watchers: Int, val photo: Boolean)

    val listings: List<Listing> = File("stubs/listings.tsv").readLines().drop(1).filter { it.isNotBlank() }
        .map { it.split("\t").let { f -> Listing(f[0], f[1], f[2], f[3].toDouble(), f[4].toInt(), f[5] == "yes") } }

    /** Issued eBay tokens and when each expires, in epoch millis. */
    private val tokens = ConcurrentHashMap<String, Long>()

    /** Starts the server on the port of yardsale.api.url (default 8089); a second call, or a server already there, is kept. */
    @Synchronized
    fun start() {
        val url = System.getProperty("yardsale.api.url") ?: "http://127.0.0.1:8089/"
        val port = Regex(":(\\d+)").findAll(url).lastOrNull()?.groupValues?.get(1)?.toInt() ?: 8089
        val server = try {
            HttpServer.create(InetSocketAddress("127.0.0.1", port), 0)
        } catch (_: BindException) {
            return
        }
        server.createContext("/") { exchange ->
            try {
                handle(exchange)
            } catch (e: Exception) {
                reply(exchange, 500, error(500, e.toString()))
            }
        }
        server.start()
    }

    private fun handle(exchange: HttpExchange) {
        val path = exchange.requestURI.path
        val body = exchange.requestBody.readBytes().decodeToString()
        when {
            path == "/identity/v1/oauth2/token" -> token(exchange, body)
            path == "/buy/browse/v1/item_summary/search" -> search(exchange)
            path.startsWith("/images/") -> {
                val listing = listings.find { it.photo && path == "/images/${it.id}.jpg" }
                if (listing == null) reply(exchange, 404, error(404, "No such image"))
                else reply(exchange, 200, StubImages.jpeg(listing.product), "image/jpeg")
            }
            // Neither this route nor the Vision route reads the API key, while the Gemini and
            // Cloud Vision APIs reject a request without a valid key.
            path.endsWith(":generateContent") -> gemini(exchange, Json.parseToJsonElement(body).jsonObject)
            path == "/v1/images:annotate" -> vision(exchange, Json.parseToJsonElement(body).jsonObject)
            else -> reply(exchange, 404, error(404, "Unknown path $path"))
        }
    }

    // ---- eBay ----

    private fun token(exchange: HttpExchange, body: String) {
        val auth = exchange.requestHeaders.getFirst("Authorization") ?: ""
        // Any Basic header is accepted and the scope is ignored, while eBay's token endpoint
        // rejects credentials from an unknown client.
        if (!auth.startsWith("Basic ") || !body.contains("grant_type=client_credentials")) {
            return reply(exchange, 401, error(401, "invalid_client"))
        }
        val token = UUID.randomUUID().toString()
        val expiresIn = 7200
        tokens[token] = System.currentTimeMillis() + expiresIn * 1000L
        reply(exchange, 200, buildJsonObject {
            put("access_token", token)
            put("expires_in", expiresIn)
            put("token_type", "Application Access Token")
        })
    }

    /** Words of a title or query: lower case, split on anything but letters, digits and '-'. */
    fun words(text: String): List<String> =
        text.lowercase().split(Regex("[^a-z0-9-]+")).filter { it.isNotEmpty() }

    /** Listings whose title holds every word of the query. */
    fun search(query: String): List<Listing> {
        val wanted = words(query)
        return listings.filter { words(it.title).containsAll(wanted) }
    }

    private fun search(exchange: HttpExchange) {
        val token = exchange.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer ")
        val expiry = token?.let { tokens[it] }
        if (expiry == null || expiry < System.currentTimeMillis()) {
            return reply(exchange, 401, error(401, "Invalid access token"))
        }
        val params = query(exchange)
        val found = search(params["q"] ?: "").take(params["limit"]?.toIntOrNull() ?: 50)
        val base = "http://${exchange.requestHeaders.getFirst("Host")}"
        reply(exchange, 200, buildJsonObject {
            // The total here is the count after the limit is applied, while eBay's total counts
            // every matching item and can exceed the items returned; offset is not read at all.
            put("total", found.size)
            putJsonArray("itemSummaries") {
                found.forEach { listing ->
                    add(buildJsonObject {
                        put("itemId", listing.id)
                        put("title", listing.title)
                        putJsonObject("price") {
                            put("value", "%.2f".format(listing.price))
                            put("currency", "USD")
                        }
                        put("itemWebUrl", "$base/itm/${listing.id}")
                        putJsonObject("image") { put("imageUrl", "$base/images/${listing.id}.jpg") }
                        put("watchCount", listing.watchers)
                    })
                }
            }
        })
    }

    // ---- Gemini ----

    private fun gemini(exchange: HttpExchange, request: JsonObject) {
        val parts = request["contents"]!!.jsonArray.flatMap { it.jsonObject["parts"]!!.jsonArray }
            .map { it.jsonObject }
        val prompt = parts.firstNotNullOfOrNull { it["text"]?.jsonPrimitive?.content } ?: ""
        val images = parts.mapNotNull { it["inline_data"]?.jsonObject?.get("data")?.jsonPrimitive?.content }
            .map { shown(it) }
        val shown = images.firstOrNull()
            ?: return reply(exchange, 400, error(400, "Unable to process input image"))
        val name = shown.substringBefore("|")
        // The reply text is chosen by the prompt's opening words and the image comment instead of
        // being written by a model, and any other prompt gets a 400.
        val text = when {
            prompt.startsWith("Identify this item") -> "$name\n"
            prompt.startsWith("Analyze this item") -> analysis(name, shown.substringAfter("|", "Unknown"))
            prompt.startsWith("I have a photo of an item") ->
                images.drop(1).withIndex().filter { it.value?.substringBefore("|") == name }
                    .joinToString(", ") { "${it.index + 2}" }.ifEmpty { "NONE" }
            else -> return reply(exchange, 400, error(400, "Unsupported prompt"))
        }
        reply(exchange, 200, buildJsonObject {
            putJsonArray("candidates") {
                add(buildJsonObject {
                    putJsonObject("content") {
                        putJsonArray("parts") { add(buildJsonObject { put("text", text) }) }
                        put("role", "model")
                    }
                })
            }
        })
    }

    /** Prices come from the listings of the same product: resale spans them, retail starts at the top one. */
    private fun analysis(name: String, condition: String): String {
        val same = listings.filter { it.product == name }
        val prices = same.map { it.price }
        val resale = if (prices.isEmpty()) "Unknown" else "$%.2f-$%.2f".format(prices.min(), prices.max())
        val retail = if (prices.isEmpty()) "Unknown" else "$%.2f-$%.2f".format(prices.max(), prices.max() * 1.5)
        return """
            SEARCH_QUERY: $name
            DESCRIPTION: $name, as shown in the photo; ${same.size} comparable listings.
            RETAIL: $retail
            RESALE: $resale
            CONDITION: $condition
            ALT_TERMS: ${same.take(3).joinToString(", ") { it.title }}
        """.trimIndent()
    }

    // ---- Cloud Vision ----

    private fun vision(exchange: HttpExchange, request: JsonObject) {
        val responses = request["requests"]!!.jsonArray.map { it.jsonObject }.map { item ->
            val content = item["image"]?.jsonObject?.get("content")?.jsonPrimitive?.content ?: ""
            val shown = shown(content) ?: return@map error(3, "Bad image data.")
            val name = shown.substringBefore("|")
            val nameWords = name.split(" ")
            val features = item["features"]!!.jsonArray.map { it.jsonObject }
            buildJsonObject {
                for (feature in features) {
                    val max = feature["maxResults"]?.jsonPrimitive?.content?.toInt() ?: 10
                    when (feature["type"]?.jsonPrimitive?.content) {
                        "WEB_DETECTION" -> putJsonObject("webDetection") {
                            putJsonArray("bestGuessLabels") { add(buildJsonObject { put("label", name.lowercase()) }) }
                            put("webEntities", annotations(listOf(name) + nameWords, max))
                        }
                        // The brand, the name's first word, is what a logo would show.
                        "LOGO_DETECTION" -> put("logoAnnotations", annotations(nameWords.take(1), max))
                        "LABEL_DETECTION" -> put("labelAnnotations", annotations(nameWords.drop(1).reversed(), max))
                    }
                }
            }
        }
        reply(exchange, 200, buildJsonObject { put("responses", JsonArray(responses)) })
    }

    /** Descriptions in the given order, each scored below the one before it. */
    private fun annotations(descriptions: List<String>, max: Int): JsonElement = buildJsonArray {
        descriptions.take(max).forEachIndexed { i, text ->
            add(buildJsonObject { put("description", text); put("score", 0.95 - i * 0.05) })
        }
    }

    /** What a base64 image shows, or null when it is no JPEG or has no comment. */
    private fun shown(base64: String): String? =
        runCatching { StubImages.read(Base64.getDecoder().decode(base64)) }.getOrNull()

    // ---- HTTP ----

    private fun query(exchange: HttpExchange): Map<String, String> =
        (exchange.requestURI.rawQuery ?: "").split("&").filter { "=" in it }.associate {
            URLDecoder.decode(it.substringBefore("="), "UTF-8") to URLDecoder.decode(it.substringAfter("="), "UTF-8")
        }

    /**
     * Every route, eBay's included, reports errors in this one object shape used by Google APIs,
     * while eBay's APIs report errors in their own formats.
     */
    private fun error(code: Int, message: String) = buildJsonObject {
        putJsonObject("error") { put("code", code); put("message", message) }
    }

    private fun reply(exchange: HttpExchange, status: Int, json: JsonElement) =
        reply(exchange, status, json.toString().toByteArray(), "application/json")

    private fun reply(exchange: HttpExchange, status: Int, bytes: ByteArray, type: String) {
        exchange.responseHeaders.set("Content-Type", type)
        exchange.sendResponseHeaders(status, bytes.size.toLong())
        exchange.responseBody.use { it.write(bytes) }
    }
}
