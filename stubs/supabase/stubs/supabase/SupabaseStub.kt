// Stand-in for the Supabase backend (PostgREST-style REST under /rest/v1 + object storage under
// /storage/v1), used by the tests and the start command because the real Supabase can't be had here.
// Everything is kept in memory; every answer comes from what earlier calls stored.
package stubs.supabase

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.util.concurrent.CountDownLatch
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.regex.Pattern
import org.json.JSONArray
import org.json.JSONObject
import org.json.JSONTokener

/**
 * Serves an in-memory imitation of the Supabase REST and storage endpoints over HTTP on loopback,
 * with every handler sharing one lock over the tables, id counters, files and refusal list.
 * Request headers other than Prefer and Content-Type, including apikey and Authorization, are
 * ignored here, whereas the real service checks them.
 */
class SupabaseStub(port: Int = 0) {

    private class BadRequest(message: String) : Exception(message)

    private class StoredFile(val bytes: ByteArray, val contentType: String)

    private val lock = Any()
    private val tables = HashMap<String, MutableList<JSONObject>>()
    private val lastIds = HashMap<String, Long>()
    private val files = HashMap<String, StoredFile>()
    private val refused = HashSet<String>()

    private val server: HttpServer = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0)
    private val executor: ExecutorService = Executors.newCachedThreadPool { r ->
        Thread(r, "supabase-stub").apply { isDaemon = true }
    }

    val url: String = "http://127.0.0.1:${server.address.port}"

    init {
        server.executor = executor
        server.createContext("/") { ex -> handle(ex) }
    }

    fun start() {
        server.start()
    }

    fun stop() {
        server.stop(0)
        executor.shutdownNow()
    }

    /** Copies of the rows of [table], in insertion order. */
    fun rows(table: String): List<JSONObject> = synchronized(lock) {
        tables[table].orEmpty().map { copy(it) }
    }

    /** Inserts [row] into [table] exactly as a plain POST would; returns the stored row. */
    fun insert(table: String, row: JSONObject): JSONObject = synchronized(lock) {
        copy(insertRow(table, copy(row)))
    }

    /** From now on [method] requests on [table] are refused (403), as a row-level security policy would. */
    fun refuse(table: String, method: String) = synchronized(lock) { refused.add("$method $table") }

    /** The bytes stored at [bucket]/[path], or null. */
    fun file(bucket: String, path: String): ByteArray? = synchronized(lock) {
        files["$bucket/$path"]?.bytes?.copyOf()
    }

    // ---------------------------------------------------------------- HTTP

    private fun handle(ex: HttpExchange) {
        try {
            val path = ex.requestURI.path
            val body = ex.requestBody.readBytes()
            when {
                path.startsWith("/rest/v1/") -> handleRest(ex, path.removePrefix("/rest/v1/").trim('/'), body)
                path.startsWith("/storage/v1/object/") -> handleStorage(ex, path.removePrefix("/storage/v1/object/"), body)
                else -> sendError(ex, 404, "Not found: $path")
            }
        } catch (e: BadRequest) {
            sendError(ex, 400, e.message ?: "Bad request")
        } catch (e: Exception) {
            sendError(ex, 500, e.toString())
        } finally {
            ex.close()
        }
    }

    private fun handleRest(ex: HttpExchange, table: String, body: ByteArray) {
        if (table.isEmpty() || table.contains('/')) throw BadRequest("Bad table path: $table")
        val params = parseQuery(ex.requestURI.rawQuery)
        val prefer = ex.requestHeaders["Prefer"].orEmpty()
            .flatMap { it.split(',') }.map { it.trim() }.toSet()
        val representation = "return=representation" in prefer
        // Only eq and ilike filters are understood, and any other operator gives 400, while
        // PostgREST accepts many more; offset and columns are dropped here, so unlike PostgREST an
        // offset never skips rows.
        val filters = params.filter { it.first !in RESERVED }.map { (col, v) -> toFilter(col, v) }
        // A refused GET gets 403 here, while real row-level security on a read just hides rows.
        if (synchronized(lock) { "${ex.requestMethod.uppercase()} $table" in refused }) {
            return sendError(ex, 403, "permission denied by row-level security policy for table \"$table\"")
        }
        when (ex.requestMethod.uppercase()) {
            "GET" -> {
                val select = params.lastOrNull { it.first == "select" }?.second
                val order = params.lastOrNull { it.first == "order" }?.second
                val limit = params.lastOrNull { it.first == "limit" }?.second?.let {
                    it.trim().toIntOrNull()?.takeIf { n -> n >= 0 } ?: throw BadRequest("Bad limit: $it")
                }
                val result = synchronized(lock) {
                    // A table that was never written reads as an empty list here, and a POST
                    // creates it, where PostgREST answers an unknown table with an error.
                    var rows: List<JSONObject> = tables[table].orEmpty().filter { r -> filters.all { it(r) } }
                    if (!order.isNullOrBlank()) rows = rows.sortedWith(orderComparator(order))
                    if (limit != null) rows = rows.take(limit)
                    rows.map { project(it, select) }
                }
                sendJson(ex, 200, JSONArray(result).toString())
            }
            "POST" -> {
                val incoming = parseRows(body)
                val upsert = "resolution=merge-duplicates" in prefer
                val onConflict = params.lastOrNull { it.first == "on_conflict" }?.second
                    ?.split(',')?.map { it.trim() }?.filter { it.isNotEmpty() }
                val stored = synchronized(lock) {
                    incoming.map { row ->
                        val existing = if (upsert) findConflict(table, row, onConflict) else null
                        if (existing != null) {
                            for (k in row.keys()) existing.put(k, row.opt(k))
                            copy(existing)
                        } else {
                            copy(insertRow(table, row))
                        }
                    }
                }
                if (representation) sendJson(ex, 201, JSONArray(stored).toString()) else sendEmpty(ex, 201)
            }
            "PATCH" -> {
                val patch = parseJson(body) as? JSONObject ?: throw BadRequest("PATCH body must be a JSON object")
                val updated = synchronized(lock) {
                    tables[table].orEmpty().filter { r -> filters.all { it(r) } }.map { row ->
                        for (k in patch.keys()) row.put(k, patch.opt(k))
                        copy(row)
                    }
                }
                if (representation) sendJson(ex, 200, JSONArray(updated).toString()) else sendEmpty(ex, 204)
            }
            "DELETE" -> {
                val removed = synchronized(lock) {
                    val list = tables[table] ?: mutableListOf()
                    val gone = list.filter { r -> filters.all { it(r) } }
                    list.removeAll { r -> gone.any { it === r } }
                    gone.map { copy(it) }
                }
                if (representation) sendJson(ex, 200, JSONArray(removed).toString()) else sendEmpty(ex, 204)
            }
            else -> sendError(ex, 405, "Method not allowed: ${ex.requestMethod}")
        }
    }

    private fun handleStorage(ex: HttpExchange, rest: String, body: ByteArray) {
        when (ex.requestMethod.uppercase()) {
            "POST", "PUT" -> {
                val key = rest.trim('/')
                if (!key.contains('/')) throw BadRequest("Object path must be <bucket>/<path>: $key")
                val type = ex.requestHeaders.getFirst("Content-Type") ?: "application/octet-stream"
                // An upload to a taken key overwrites it here, whereas Supabase storage refuses
                // that unless upsert is requested.
                synchronized(lock) { files[key] = StoredFile(body.copyOf(), type) }
                sendJson(ex, 200, JSONObject().put("Key", key).toString())
            }
            "GET" -> {
                val key = rest.removePrefix("public/").trim('/')
                val f = synchronized(lock) { files[key] }
                if (f == null) {
                    sendError(ex, 404, "Object not found: $key")
                } else {
                    ex.responseHeaders.set("Content-Type", f.contentType)
                    ex.sendResponseHeaders(200, if (f.bytes.isEmpty()) -1 else f.bytes.size.toLong())
                    ex.responseBody.write(f.bytes)
                }
            }
            else -> sendError(ex, 405, "Method not allowed: ${ex.requestMethod}")
        }
    }

    // ---------------------------------------------------------------- rows

    /** Adds [row] (already a private copy) to [table], filling `id` and `created_at` when missing. Caller holds [lock]. */
    private fun insertRow(table: String, row: JSONObject): JSONObject {
        val list = tables.getOrPut(table) { mutableListOf() }
        var last = lastIds[table] ?: 0L
        val given = row.opt("id")
        if (given == null || given == JSONObject.NULL) {
            last += 1
            row.put("id", last)
        } else if (given is Number) {
            last = maxOf(last, given.toLong())
        }
        lastIds[table] = last
        val created = row.opt("created_at")
        if (created == null || created == JSONObject.NULL) row.put("created_at", System.currentTimeMillis())
        list.add(row)
        return row
    }

    /** The stored row an upsert of [row] should update, or null. Caller holds [lock]. */
    private fun findConflict(table: String, row: JSONObject, onConflict: List<String>?): JSONObject? {
        // The stub tries id, then a fixed per-table key list, then on_conflict, and updates the
        // first match; PostgREST matches on the primary key, or on on_conflict alone when it is
        // given.
        val keySets = mutableListOf(listOf("id"))
        UNIQUE_KEYS[table]?.let { keySets.add(it) }
        if (!onConflict.isNullOrEmpty()) keySets.add(onConflict)
        val candidates = tables[table].orEmpty()
        for (keys in keySets) {
            if (keys.any { !present(row.opt(it)) }) continue
            candidates.firstOrNull { r -> keys.all { k -> present(r.opt(k)) && str(r.opt(k)) == str(row.opt(k)) } }
                ?.let { return it }
        }
        return null
    }

    private fun project(row: JSONObject, select: String?): JSONObject {
        // Only plain column names work here: PostgREST aliases or embedded resources match no key,
        // and a column absent from a row is left out instead of coming back as null.
        val cols = select?.split(',')?.map { it.trim() }?.filter { it.isNotEmpty() }
        if (cols == null || cols.isEmpty() || "*" in cols) return copy(row)
        val out = JSONObject()
        for (c in cols) if (row.has(c)) out.put(c, row.opt(c))
        return out
    }

    private fun toFilter(col: String, raw: String): (JSONObject) -> Boolean {
        val dot = raw.indexOf('.')
        if (dot < 0) throw BadRequest("Bad filter $col=$raw")
        val op = raw.substring(0, dot)
        val value = raw.substring(dot + 1)
        return when (op) {
            "eq" -> { r -> present(r.opt(col)) && str(r.opt(col)) == value }
            "ilike" -> {
                // PostgREST also takes * as the wildcard in ilike values, while here * matches
                // only itself.
                val regex = likeToRegex(value)
                val f: (JSONObject) -> Boolean = { r -> present(r.opt(col)) && regex.matcher(str(r.opt(col))).matches() }
                f
            }
            else -> throw BadRequest("Unsupported operator '$op' in $col=$raw")
        }
    }

    private fun orderComparator(order: String): Comparator<JSONObject> {
        val terms = order.split(',').map { it.trim() }.filter { it.isNotEmpty() }.map { term ->
            val parts = term.split('.')
            parts[0] to (parts.drop(1).firstOrNull { it == "asc" || it == "desc" } == "desc")
        }
        return Comparator { a, b ->
            for ((col, desc) in terms) {
                val va = a.opt(col)
                val vb = b.opt(col)
                val c = when {
                    !present(va) && !present(vb) -> 0
                    // Null or missing values sort last even for desc, and nullsfirst or nullslast
                    // are ignored, whereas PostgreSQL puts nulls first on a descending order by
                    // default.
                    !present(va) -> return@Comparator 1 // missing always last
                    !present(vb) -> return@Comparator -1
                    else -> compareValues(va!!, vb!!)
                }
                if (c != 0) return@Comparator if (desc) -c else c
            }
            0
        }
    }

    private fun compareValues(a: Any, b: Any): Int = when {
        a is Number && b is Number -> a.toDouble().compareTo(b.toDouble())
        a is Boolean && b is Boolean -> a.compareTo(b)
        else -> str(a).compareTo(str(b))
    }

    // ---------------------------------------------------------------- helpers

    private fun parseJson(body: ByteArray): Any {
        val text = String(body, Charsets.UTF_8)
        if (text.isBlank()) throw BadRequest("Empty body")
        return try {
            JSONTokener(text).nextValue()
        } catch (e: Exception) {
            throw BadRequest("Invalid JSON: ${e.message}")
        } ?: throw BadRequest("Invalid JSON")
    }

    /** The body of a POST as private row copies: one object or an array of objects. */
    private fun parseRows(body: ByteArray): List<JSONObject> = when (val v = parseJson(body)) {
        is JSONObject -> listOf(copy(v))
        is JSONArray -> (0 until v.length()).map {
            copy(v.opt(it) as? JSONObject ?: throw BadRequest("Array element $it is not a JSON object"))
        }
        else -> throw BadRequest("Body must be a JSON object or array")
    }

    private fun parseQuery(raw: String?): List<Pair<String, String>> {
        if (raw.isNullOrEmpty()) return emptyList()
        return raw.split('&').filter { it.isNotEmpty() }.map { part ->
            val eq = part.indexOf('=')
            val k = if (eq < 0) part else part.substring(0, eq)
            val v = if (eq < 0) "" else part.substring(eq + 1)
            try {
                URLDecoder.decode(k, "UTF-8") to URLDecoder.decode(v, "UTF-8")
            } catch (e: IllegalArgumentException) {
                throw BadRequest("Bad query encoding: $part")
            }
        }
    }

    private fun sendJson(ex: HttpExchange, code: Int, json: String) {
        val bytes = json.toByteArray(Charsets.UTF_8)
        ex.responseHeaders.set("Content-Type", "application/json; charset=utf-8")
        ex.sendResponseHeaders(code, bytes.size.toLong())
        ex.responseBody.write(bytes)
    }

    private fun sendEmpty(ex: HttpExchange, code: Int) {
        ex.sendResponseHeaders(code, -1)
    }

    private fun sendError(ex: HttpExchange, code: Int, message: String) {
        try {
            sendJson(ex, code, JSONObject().put("message", message).toString())
        } catch (_: Exception) {
            // headers already sent; nothing more to say
        }
    }

    companion object {
        /** Query parameters that are not column filters. */
        private val RESERVED = setOf("select", "order", "limit", "offset", "on_conflict", "columns")

        /** Unique keys (besides id) that an upsert with merge-duplicates matches on. */
        private val UNIQUE_KEYS = mapOf(
            "favorites" to listOf("user_id", "page_id"),
            "product_reactions" to listOf("user_id", "product_id"),
        )

        private fun copy(o: JSONObject): JSONObject = JSONObject(o.toString())

        private fun present(v: Any?): Boolean = v != null && v != JSONObject.NULL

        /** String form used by eq/ilike: whole doubles print without ".0" (5.0 -> "5"). */
        private fun str(v: Any?): String = when (v) {
            is Double -> if (!v.isInfinite() && v == Math.floor(v) && Math.abs(v) < 1e18) v.toLong().toString() else v.toString()
            is Float -> str(v.toDouble())
            else -> v.toString()
        }

        /** SQL LIKE pattern (`\` escapes, `_` one char, `%` any run) to a case-insensitive regex. */
        private fun likeToRegex(pattern: String): Pattern {
            val sb = StringBuilder()
            var i = 0
            while (i < pattern.length) {
                val c = pattern[i]
                when {
                    c == '\\' && i + 1 < pattern.length -> { i++; sb.append(Pattern.quote(pattern[i].toString())) }
                    c == '_' -> sb.append('.')
                    c == '%' -> sb.append(".*")
                    else -> sb.append(Pattern.quote(c.toString()))
                }
                i++
            }
            return Pattern.compile(sb.toString(), Pattern.CASE_INSENSITIVE or Pattern.UNICODE_CASE or Pattern.DOTALL)
        }

        /** Runs the stub on the port given as the first argument (default 54321) until killed. */
        @JvmStatic
        fun main(args: Array<String>) {
            val port = args.firstOrNull()?.toIntOrNull() ?: 54321
            val stub = SupabaseStub(port)
            stub.start()
            println("Supabase stub listening on ${stub.url}")
            CountDownLatch(1).await()
        }
    }
}
