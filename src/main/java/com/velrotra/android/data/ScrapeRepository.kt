/*
 * Connects the app to one backend in two ways: blocking OkHttp calls run on Dispatchers.IO and
 * wrapped in Result, and a single Socket.IO client whose events are parsed into ScrapeEvent
 * values. Sign-in calls and fetchMe store token and profile fields in the session, and later calls
 * read session.token to add a Bearer header or to choose the guest scrape endpoint. ensureSocket
 * must run before a scrape. Each connect pushes the socket id into a conflated channel, and
 * startScrape waits for that id and sends it in the scrape request. Progress for that scrape then
 * arrives as socket events, which are re-emitted on events.
 */
package com.velrotra.android.data

import com.velrotra.android.model.ApiException
import com.velrotra.android.model.CategoriesResponse
import com.velrotra.android.model.Category
import com.velrotra.android.model.CategoryRef
import com.velrotra.android.model.CheckoutResponse
import com.velrotra.android.model.ErrorResponse
import com.velrotra.android.model.ExchangeRateResponse
import com.velrotra.android.model.ExportFormat
import com.velrotra.android.model.GoogleLoginRequest
import com.velrotra.android.model.ImageRef
import com.velrotra.android.model.LoginRequest
import com.velrotra.android.model.LoginResponse
import com.velrotra.android.model.MeResponse
import com.velrotra.android.model.MeUser
import com.velrotra.android.model.PayMethodsResponse
import com.velrotra.android.model.Prices
import com.velrotra.android.model.Product
import com.velrotra.android.model.ScrapeEvent
import com.velrotra.android.model.ScrapeRequest
import com.velrotra.android.model.VerifyCheckoutResponse
import io.socket.client.IO
import io.socket.client.Socket
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

/**
 * Single point of contact with the Velrotra backend: REST for auth, categories
 * and start-scrape, and the Socket.IO client for live scrape progress.
 *
 * Threading: REST calls run on Dispatchers.IO. Socket.IO callbacks fire on
 * socket.io-client's own thread, so handlers do nothing but parse the event
 * and re-emit it onto [events], a buffered SharedFlow.
 */
class ScrapeRepository(private val session: SessionStore) {

    /**
     * ignoreUnknownKeys lets responses carry fields the model classes lack without making
     * decodeFromString throw.
     */
    private val json = Json { ignoreUnknownKeys = true }

    /**
     * execute() blocks the calling thread for up to these limits: 15 s to connect and 60 s between
     * reads. Every call site therefore runs inside withContext(Dispatchers.IO).
     */
    private val http: OkHttpClient = OkHttpClient.Builder()
        .connectTimeout(15, TimeUnit.SECONDS)
        .readTimeout(60, TimeUnit.SECONDS)
        .build()

    /**
     * Shared content type for every JSON POST body built below.
     */
    private val JSON_MEDIA = "application/json; charset=utf-8".toMediaType()

    /**
     * With replay 0, a collector that subscribes late misses earlier events. With 128 buffered
     * slots and DROP_OLDEST, tryEmit never fails or blocks the socket thread; a slow collector
     * loses the oldest events instead.
     */
    private val _events = MutableSharedFlow<ScrapeEvent>(
        replay = 0,
        extraBufferCapacity = 128,
        onBufferOverflow = BufferOverflow.DROP_OLDEST,
    )
    val events: SharedFlow<ScrapeEvent> = _events.asSharedFlow()

    /**
     * CONFLATED holds at most one id, and trySend always succeeds. A newer id overwrites an unread
     * older one, so awaitSocketId receives the latest.
     */
    private val socketIds = Channel<String>(Channel.CONFLATED)

    /**
     * Fires on every connect, including the first one. A single slot with DROP_OLDEST collapses a
     * burst of reconnects into one pending signal.
     */
    private val _reconnects = MutableSharedFlow<Unit>(
        replay = 0,
        extraBufferCapacity = 1,
        onBufferOverflow = BufferOverflow.DROP_OLDEST,
    )
    val reconnects: SharedFlow<Unit> = _reconnects.asSharedFlow()

    @Volatile
    private var socket: Socket? = null

    /** Lazily creates and connects the shared Socket.IO client. */
    fun ensureSocket() {
        // A later call reuses the existing client, so handlers are not registered a second time on
        // it.
        if (socket != null) return
        val opts = IO.Options().apply {
            path = "/socket.io"
            transports = arrayOf("websocket", "polling")
            reconnection = true
        }
        val s = IO.socket(ApiConfig.BASE_URL, opts)
        // Assigned before connect() so that awaitSocketId, which reads the field, finds the client
        // while it is still connecting.
        socket = s

        s.on(Socket.EVENT_CONNECT) {
            // id() can be null, in which case nothing is sent and awaitSocketId keeps waiting for
            // a later connect.
            s.id()?.let { socketIds.trySend(it) }
            _reconnects.tryEmit(Unit)
        }
        // A dropped connection's id is dead; it is taken out so a start during the reconnect waits
        // for the new one.
        s.on(Socket.EVENT_DISCONNECT) { socketIds.tryReceive() }

        // Handlers are attached before connect() so the first server events after connecting have
        // a listener.
        registerEventHandlers(s)
        s.connect()
    }

    private fun registerEventHandlers(s: Socket) {
        // Each handler reads only the first argument. A payload that is not a JSONObject is
        // dropped without emitting anything.
        s.on("status") { args ->
            val obj = args.firstOrNull() as? JSONObject ?: return@on
            emit(ScrapeEvent.Status(obj.optStringOrNull("message") ?: ""))
        }
        s.on("storeType") { args ->
            val obj = args.firstOrNull() as? JSONObject ?: return@on
            emit(ScrapeEvent.StoreType(obj.optStringOrNull("type"), obj.optStringOrNull("currency")))
        }
        s.on("totalCount") { args ->
            val obj = args.firstOrNull() as? JSONObject ?: return@on
            // A missing or non-numeric count becomes 0.
            emit(ScrapeEvent.TotalCount(obj.optLong("count", 0)))
        }
        s.on("categoryCount") { args ->
            val obj = args.firstOrNull() as? JSONObject ?: return@on
            emit(ScrapeEvent.CategoryCount(obj.optLong("count", 0)))
        }
        // siteTotal and message stay null when absent, so collectors can tell "not reported" apart
        // from 0. Items go through parseProducts, which returns an empty list when the array is
        // missing.
        s.on("progress") { args ->
            val obj = args.firstOrNull() as? JSONObject ?: return@on
            emit(
                ScrapeEvent.Progress(
                    current = obj.optLong("current", 0),
                    total = obj.optLong("total", 0),
                    siteTotal = if (obj.has("siteTotal")) obj.optLong("siteTotal") else null,
                    items = parseProducts(obj.optJSONArray("items")),
                    message = obj.optStringOrNull("message"),
                )
            )
        }
        // A missing downloadUrl becomes "", partial defaults to false, and totalCount is null only
        // when the key is absent.
        s.on("finished") { args ->
            val obj = args.firstOrNull() as? JSONObject ?: return@on
            emit(
                ScrapeEvent.Finished(
                    count = obj.optLong("count", 0),
                    totalCount = if (obj.has("totalCount")) obj.optLong("totalCount") else null,
                    downloadUrl = obj.optStringOrNull("downloadUrl") ?: "",
                    partial = obj.optBoolean("partial", false),
                    partialReason = obj.optStringOrNull("partialReason"),
                )
            )
        }
        // A missing or blank message is replaced with a generic text, and code stays null when not
        // sent.
        s.on("error") { args ->
            val obj = args.firstOrNull() as? JSONObject ?: return@on
            emit(
                ScrapeEvent.Failure(
                    message = obj.optStringOrNull("message") ?: "Something went wrong",
                    code = obj.optStringOrNull("code"),
                )
            )
        }
    }

    /**
     * The Boolean from tryEmit is ignored; with DROP_OLDEST on _events it is always true.
     */
    private fun emit(event: ScrapeEvent) {
        _events.tryEmit(event)
    }

    /**
     * Returns null for a missing key, a JSON null or a blank value. For example, {"message":"  "}
     * gives null, so the status handler emits Status("").
     */
    private fun JSONObject.optStringOrNull(key: String): String? {
        if (!has(key) || isNull(key)) return null
        return optString(key).ifBlank { null }
    }

    /**
     * Suspends until a usable socket id exists. It either returns the current one at once or waits
     * for the next connect.
     */
    private suspend fun awaitSocketId(): String {
        ensureSocket()
        val current = socket
        // The id is used directly only while the client reports itself connected and the id is
        // non-blank. This stops a stale id from before a drop being sent.
        if (current != null && current.connected() && !current.id().isNullOrBlank()) {
            return current.id()!!
        }
        // Otherwise wait for the next connect event, giving up after 10 seconds.
        return withTimeoutOrNull(10_000) { socketIds.receive() }
            ?: throw ApiException("Could not connect to the Velrotra service. Check your connection and try again.")
    }

    // ---------- REST: auth ----------

    suspend fun login(email: String, password: String): Result<Unit> = withContext(Dispatchers.IO) {
        // runCatching turns network IOExceptions, decode errors and the ApiExceptions thrown below
        // into Result.failure.
        runCatching {
            val body = json.encodeToString(LoginRequest(email.trim(), password))
            val request = Request.Builder()
                .url(ApiConfig.BASE_URL + "/api/login?mobile=1")
                .post(body.toRequestBody(JSON_MEDIA))
                .build()
            http.newCall(request).execute().use { response ->
                val text = response.body?.string().orEmpty()
                if (!response.isSuccessful) {
                    throw ApiException(parseErrorMessage(text, response.code))
                }
                val parsed = json.decodeFromString<LoginResponse>(text)
                val token = parsed.token ?: throw ApiException("Sign-in response was missing a token")
                // Session fields are written only after a token is present. A response without one
                // throws and leaves the session unchanged.
                session.token = token
                // Falls back to the trimmed email the user typed when the server returns no user
                // email.
                session.email = parsed.user?.email ?: email.trim()
                session.avatar = parsed.user?.avatar
                session.plan = parsed.user?.plan
            }
        }
    }

    /** Exchange a Google ID token for a Velrotra session. */
    suspend fun googleLogin(idToken: String): Result<Unit> = withContext(Dispatchers.IO) {
        runCatching {
            val body = json.encodeToString(GoogleLoginRequest(idToken))
            val request = Request.Builder()
                .url(ApiConfig.BASE_URL + "/auth/google?mobile=1")
                .post(body.toRequestBody(JSON_MEDIA))
                .build()
            http.newCall(request).execute().use { response ->
                val text = response.body?.string().orEmpty()
                if (!response.isSuccessful) {
                    throw ApiException(parseErrorMessage(text, response.code))
                }
                val parsed = json.decodeFromString<LoginResponse>(text)
                val token = parsed.token ?: throw ApiException("Google sign-in response was missing a token")
                session.token = token
                // There is no typed email to fall back on here, so a missing user email is stored
                // as "".
                session.email = parsed.user?.email ?: ""
                session.avatar = parsed.user?.avatar
                session.plan = parsed.user?.plan
            }
        }
    }

    // ---------- REST: categories ----------

    suspend fun loadCategories(url: String): Result<CategoriesResponse> = withContext(Dispatchers.IO) {
        runCatching {
            val encoded = java.net.URLEncoder.encode(url, "UTF-8")
            val request = Request.Builder()
                .url(ApiConfig.BASE_URL + "/api/categories?url=$encoded")
                .get()
                .build()
            http.newCall(request).execute().use { response ->
                val text = response.body?.string().orEmpty()
                if (!response.isSuccessful) {
                    throw ApiException(parseErrorMessage(text, response.code))
                }
                json.decodeFromString<CategoriesResponse>(text)
            }
        }
    }

    // ---------- REST: profile / pricing / checkout ----------

    suspend fun fetchMe(): Result<MeUser> = withContext(Dispatchers.IO) {
        runCatching {
            // Fails before any network call when no token is stored.
            val token = session.token ?: throw ApiException("Not signed in")
            val request = Request.Builder()
                .url(ApiConfig.BASE_URL + "/api/me")
                .header("Authorization", "Bearer $token")
                .get()
                .build()
            http.newCall(request).execute().use { response ->
                val text = response.body?.string().orEmpty()
                if (!response.isSuccessful) {
                    throw ApiException(parseErrorMessage(text, response.code))
                }
                val user = json.decodeFromString<MeResponse>(text).user
                    ?: throw ApiException("Profile response was empty")
                // Email keeps its stored value when the server omits it, while avatar and plan are
                // overwritten even with null.
                session.email = user.email ?: session.email
                session.avatar = user.avatar
                session.plan = user.plan
                user
            }
        }
    }

    /** Exchange rate reported by the server. */
    suspend fun fetchExchangeRate(): Result<Double?> = withContext(Dispatchers.IO) {
        runCatching {
            val request = Request.Builder()
                .url(ApiConfig.BASE_URL + "/api/exchange-rate")
                .get()
                .build()
            http.newCall(request).execute().use { response ->
                val text = response.body?.string().orEmpty()
                if (!response.isSuccessful) throw ApiException(parseErrorMessage(text, response.code))
                // Result can hold null when the server sends no rate. Callers must treat
                // success-with-null separately from failure.
                json.decodeFromString<ExchangeRateResponse>(text).rate
            }
        }
    }

    /** Payment methods offered by the server. */
    suspend fun fetchPayMethods(): Result<PayMethodsResponse> = withContext(Dispatchers.IO) {
        runCatching {
            val request = Request.Builder()
                .url(ApiConfig.BASE_URL + "/api/pay-methods")
                .get()
                .build()
            http.newCall(request).execute().use { response ->
                val text = response.body?.string().orEmpty()
                if (!response.isSuccessful) throw ApiException(parseErrorMessage(text, response.code))
                json.decodeFromString<PayMethodsResponse>(text)
            }
        }
    }

    /** Create a checkout of the given [kind]. */
    suspend fun createCheckout(kind: String): Result<CheckoutResponse> = withContext(Dispatchers.IO) {
        runCatching {
            val token = session.token ?: throw ApiException("Not signed in")
            // Serializes to a one-field object such as {"kind":"pro"}.
            val body = json.encodeToString(mapOf("kind" to kind))
            val request = Request.Builder()
                .url(ApiConfig.BASE_URL + "/api/create-checkout")
                .header("Authorization", "Bearer $token")
                .post(body.toRequestBody(JSON_MEDIA))
                .build()
            http.newCall(request).execute().use { response ->
                val text = response.body?.string().orEmpty()
                if (!response.isSuccessful) throw ApiException(parseErrorMessage(text, response.code))
                json.decodeFromString<CheckoutResponse>(text)
            }
        }
    }

    /** True once the checkout with [ref] reports the status "paid". */
    suspend fun verifyCheckout(ref: String): Result<Boolean> = withContext(Dispatchers.IO) {
        runCatching {
            val token = session.token ?: throw ApiException("Not signed in")
            val encoded = java.net.URLEncoder.encode(ref, "UTF-8")
            val request = Request.Builder()
                .url(ApiConfig.BASE_URL + "/api/verify-checkout?ref=$encoded")
                .header("Authorization", "Bearer $token")
                .get()
                .build()
            http.newCall(request).execute().use { response ->
                val text = response.body?.string().orEmpty()
                if (!response.isSuccessful) throw ApiException(parseErrorMessage(text, response.code))
                // The comparison is exact and case-sensitive. Any other status, including null or
                // "PAID", yields false rather than a failure.
                json.decodeFromString<VerifyCheckoutResponse>(text).status == "paid"
            }
        }
    }

    // ---------- REST: start scrape ----------

    /**
     * Starts a scrape. Live progress arrives on [events], tied to this
     * client's socket id; this result only reports whether the request
     * was accepted.
     */
    suspend fun startScrape(
        url: String,
        format: ExportFormat,
        category: Category?,
        jobId: String? = null,
    ): Result<Unit> = withContext(Dispatchers.IO) {
        runCatching {
            // Runs first, so no HTTP request is made until a socket id exists. A 10-second timeout
            // fails the whole Result.
            val socketId = awaitSocketId()
            val token = session.token
            // With no stored token the guest endpoint is used and no Authorization header is
            // added.
            val endpoint = if (token != null) "/api/scrape" else "/api/scrape-guest"

            // A blank category id or name is sent as null, and a null category sends all three
            // category fields as null.
            val body = json.encodeToString(
                ScrapeRequest(
                    url = url.trim(),
                    format = format.apiValue,
                    socketId = socketId,
                    existingJobId = jobId,
                    categoryId = category?.id?.ifBlank { null },
                    categoryLabel = category?.name?.ifBlank { null },
                    categoryCount = category?.count,
                )
            )
            val builder = Request.Builder()
                .url(ApiConfig.BASE_URL + endpoint)
                .post(body.toRequestBody(JSON_MEDIA))
            if (token != null) {
                builder.header("Authorization", "Bearer $token")
            }
            // The body is read only to build an error message. Success means the server accepted
            // the job, and results follow as socket events.
            http.newCall(builder.build()).execute().use { response ->
                val text = response.body?.string().orEmpty()
                if (!response.isSuccessful) {
                    throw ApiException(parseErrorMessage(text, response.code))
                }
            }
        }
    }

    /**
     * Uses the server's "error" field when the body decodes and the field is non-null; otherwise a
     * status-based text. For example, an HTML 502 page gives "Request failed (HTTP 502)".
     */
    private fun parseErrorMessage(text: String, code: Int): String =
        runCatching { json.decodeFromString<ErrorResponse>(text).error }.getOrNull()
            ?: when (code) {
                401 -> "Your session has expired. Sign in again."
                429 -> "The server is busy processing other scrapes right now. Please try again in a moment."
                else -> "Request failed (HTTP $code)"
            }

    // ---------- org.json -> shared model mapping ----------

    private fun parseProducts(array: org.json.JSONArray?): List<Product> {
        // A missing array gives an empty list, and entries that are not objects are skipped rather
        // than failing the whole event.
        if (array == null) return emptyList()
        val out = ArrayList<Product>(array.length())
        for (i in 0 until array.length()) {
            val o = array.optJSONObject(i) ?: continue
            out.add(parseProduct(o))
        }
        return out
    }

    /**
     * Rebuilds a Product from org.json by hand, because socket payloads arrive as JSONObject
     * rather than text for kotlinx decoding.
     */
    private fun parseProduct(o: JSONObject): Product {
        val images = ArrayList<ImageRef>()
        o.optJSONArray("images")?.let { arr ->
            for (i in 0 until arr.length()) {
                val img = arr.optJSONObject(i) ?: continue
                images.add(ImageRef(src = img.optString("src")))
            }
        }
        val categories = ArrayList<CategoryRef>()
        o.optJSONArray("categories")?.let { arr ->
            for (i in 0 until arr.length()) {
                val c = arr.optJSONObject(i) ?: continue
                categories.add(CategoryRef(name = decodeEntities(c.optString("name"))))
            }
        }
        // prices is null when the object is absent. Numeric or string prices both become text, so
        // 1999 becomes "1999". currency_minor_unit stays null when the key is missing.
        val prices = o.optJSONObject("prices")?.let { p ->
            Prices(
                price = jsonValToString(p.opt("price")),
                regular_price = jsonValToString(p.opt("regular_price")),
                sale_price = jsonValToString(p.opt("sale_price")),
                currency_code = p.optString("currency_code").ifBlank { null },
                currency_minor_unit = if (p.has("currency_minor_unit")) p.optInt("currency_minor_unit") else null,
            )
        }
        // A numeric id such as 42 becomes "42", and a missing id becomes "". Name and sku go
        // through decodeEntities.
        return Product(
            id = o.opt("id")?.toString().orEmpty(),
            name = decodeEntities(o.optString("name")),
            sku = decodeEntities(o.optString("sku")),
            images = images,
            prices = prices,
            categories = categories,
        )
    }

    private fun jsonValToString(value: Any?): String? {
        // org.json represents a JSON null with the JSONObject.NULL sentinel, not Kotlin null. Both
        // map to null here, so a null price does not become the text "null".
        if (value == null || value == JSONObject.NULL) return null
        return value.toString()
    }

    /** Decodes numeric and a few common named HTML entities. */
    private fun decodeEntities(input: String): String {
        // Skips the regex entirely for text that cannot hold an entity.
        if (input.isBlank() || !input.contains('&')) return input
        // Only these named entities are matched; any other, such as "&copy;", is left as written.
        // Example: "Tom &amp; Jerry &#8211; &#x2014;" becomes "Tom & Jerry – —".
        val regex = Regex("&(#[0-9]+|#x[0-9a-fA-F]+|amp|lt|gt|quot|apos|nbsp|ndash|mdash);")
        val builder = StringBuilder(input.length)
        // Index just past the previous match. Text between matches is copied unchanged.
        var last = 0
        regex.findAll(input).forEach { match ->
            builder.append(input, last, match.range.first)
            // Group 1 is the part between "&" and ";", for example "#x2014" or "amp".
            val body = match.groupValues[1]
            val decoded: String? = when {
                // "#x" must be tested before "#", since hex references also start with "#". For
                // example, "&#x41;" parses 41 in base 16 to 65, giving "A".
                body.startsWith("#x") -> body.substring(2).toIntOrNull(16)?.let(::codePointText)
                body.startsWith("#") -> body.substring(1).toIntOrNull()?.let(::codePointText)
                body == "amp" -> "&"
                body == "lt" -> "<"
                body == "gt" -> ">"
                body == "quot" -> "\""
                body == "apos" -> "'"
                body == "nbsp" -> " "
                body == "ndash" -> "\u2013"
                body == "mdash" -> "\u2014"
                else -> null
            }
            // A numeric reference whose digits do not parse, for example one too long for an Int,
            // or that names no Unicode code point, keeps its original text.
            builder.append(decoded ?: match.value)
            // Moves past the closing ";" so the next copy starts after this entity.
            last = match.range.last + 1
        }
        // Copies whatever follows the last match, or the whole input when nothing matched.
        builder.append(input, last, input.length)
        return builder.toString()
    }

    /** A code point above U+FFFF, such as an emoji, takes two chars. */
    private fun codePointText(codePoint: Int): String? =
        if (Character.isValidCodePoint(codePoint)) String(Character.toChars(codePoint)) else null
}
