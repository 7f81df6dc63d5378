/*
 * Loads Supabase REST tables into the repository's flows. Most functions here only forward to
 * fetchers defined on the repository. refreshCategories and refreshChatAndLogs instead hand a
 * query and a row parser to fetchRows, which makes the HTTP call and decodes the JSON. They assign
 * a returned list to a private flow only when it is non-null.
 */
package com.example.data.database

import android.util.Log
import okhttp3.Request
import org.json.JSONArray
import org.json.JSONObject

// The parts of refreshAllFromSupabase that launchRefreshAll runs side by side, one table (or two)
// each. Like the fetchers they call, a failed or blank reply keeps the flow's previous value.
internal suspend fun OsmanRepository.refreshCategories(supabaseUrl: String, supabaseKey: String) {
    // The server sorts the rows by sort_order. createdAt is not passed, so each category takes the
    // constructor default of the current time, and a missing id becomes 0.
    fetchRows(supabaseUrl, supabaseKey, "categories?select=*&order=sort_order.asc") { o ->
        CategoryEntity(o.optLong("id"), o.optString("name_ar"), o.optString("name_en", ""), o.optString("name_tr", ""), o.optString("icon", ""),
            o.optBoolean("is_visible", true), o.optBoolean("is_deleted", false), o.optInt("sort_order", 0))
    }?.let { _categoriesFlow.value = it }
}

/**
 * These only forward to their fetchers. Those for pages through product attributes also pass the
 * repository; the rest do not.
 */
internal suspend fun OsmanRepository.refreshPages(supabaseUrl: String, supabaseKey: String) = fetchPages(supabaseUrl, supabaseKey, this)
internal suspend fun OsmanRepository.refreshProducts(supabaseUrl: String, supabaseKey: String) = fetchProducts(supabaseUrl, supabaseKey, this)
internal suspend fun OsmanRepository.refreshProductImages(supabaseUrl: String, supabaseKey: String) = fetchProductImages(supabaseUrl, supabaseKey, this)
internal suspend fun OsmanRepository.refreshProductAttributes(supabaseUrl: String, supabaseKey: String) = fetchProductAttributes(supabaseUrl, supabaseKey, this)
internal suspend fun OsmanRepository.refreshProductReactions(supabaseUrl: String, supabaseKey: String) = fetchProductReactions(supabaseUrl, supabaseKey)
internal suspend fun OsmanRepository.refreshFavorites(supabaseUrl: String, supabaseKey: String) = fetchFavorites(supabaseUrl, supabaseKey)
internal suspend fun OsmanRepository.refreshJobPostings(supabaseUrl: String, supabaseKey: String) = fetchJobPostings(supabaseUrl, supabaseKey)
internal suspend fun OsmanRepository.refreshReports(supabaseUrl: String, supabaseKey: String) = fetchReportsFromSupabase(supabaseUrl, supabaseKey)
internal suspend fun OsmanRepository.refreshNotifications(supabaseUrl: String, supabaseKey: String) = fetchNotificationsFromSupabase(supabaseUrl, supabaseKey)
internal suspend fun OsmanRepository.refreshUsers(supabaseUrl: String, supabaseKey: String) = fetchUsersFromSupabase(supabaseUrl, supabaseKey)
internal suspend fun OsmanRepository.refreshSupportChannels(supabaseUrl: String, supabaseKey: String) = fetchSupportChannels(supabaseUrl, supabaseKey)

/**
 * The two steps run one after the other, so the app update check starts only after
 * refreshSystemErrors returns.
 */
internal suspend fun OsmanRepository.refreshSystemErrorsAndAppUpdate() {
    refreshSystemErrors()
    fetchLatestAppUpdate()
}

/**
 * The four tables are fetched one after another in this coroutine. A failed table leaves its flow
 * unchanged and does not stop the tables after it.
 */
internal suspend fun OsmanRepository.refreshChatAndLogs(supabaseUrl: String, supabaseKey: String) {
    // Messages come oldest first, and a missing timestamp becomes the current time.
    fetchRows(supabaseUrl, supabaseKey, "chat_messages?select=*&order=timestamp.asc") { o ->
        ChatMessageEntity(o.optLong("id"), o.optString("sender_id"), o.optString("receiver_id"), o.optString("message"),
            o.optBoolean("is_read", false), o.optBoolean("is_delivered", true), o.optLong("timestamp", System.currentTimeMillis()))
    }?.let { _chatMessagesFlow.value = it }
    fetchRows(supabaseUrl, supabaseKey, "audit_logs?select=*&order=id.desc&limit=200") { o ->
        AuditLogEntity(o.optLong("id"), o.optString("user_id"), o.optString("action"), o.optString("details", ""),
            o.optString("ip_address", ""), o.optString("device_name", ""), o.optLong("timestamp", System.currentTimeMillis()))
    }?.let { _auditLogsFlow.value = it }
    // The 200 newest access log rows by id, newest first.
    fetchRows(supabaseUrl, supabaseKey, "admin_access_logs?select=*&order=id.desc&limit=200") { o ->
        AdminAccessLogEntity(o.optLong("id"), o.optString("username"), o.optString("status"), o.optString("ip_address", ""),
            o.optString("device_name", ""), o.optLong("timestamp", System.currentTimeMillis()))
    }?.let { _adminAccessLogsFlow.value = it }
    // Components come in ascending id order; a missing radius becomes 0 and a missing color
    // becomes empty.
    fetchRows(supabaseUrl, supabaseKey, "app_components?select=*&order=id.asc") { o ->
        AppComponentEntity(o.optLong("id"), o.optString("name"), o.optBoolean("is_visible", true), o.optString("color_hex", ""), o.optInt("radius_dp", 0))
    }?.let { _appComponentsFlow.value = it }
}

/** One GET of `<url>/rest/v1/<query>`; null when the call fails or answers a blank body. */
private fun <T> OsmanRepository.fetchRows(supabaseUrl: String, supabaseKey: String, query: String, parse: (JSONObject) -> T): List<T>? {
    // The request blocks the calling thread, because fetchRows does not switch dispatchers itself.
    try {
        val req = Request.Builder().url("$supabaseUrl/rest/v1/$query").addHeader("apikey", supabaseKey).addHeader("Authorization", "Bearer $supabaseKey").get().build()
        okHttpClient.newCall(req).execute().use { response ->
            val body = response.body?.string() ?: ""
            // A non-2xx status and a blank body both give null, so the caller keeps the flow's
            // current value.
            if (!response.isSuccessful || body.isBlank()) return null
            // A body that is not a JSON array throws here and goes to the catch. A "[]" body gives
            // an empty list, which does replace the flow's value.
            val arr = JSONArray(body)
            // Rows are parsed in array order; an element that is not an object throws, and the
            // whole list is dropped.
            return List(arr.length()) { parse(arr.getJSONObject(it)) }
        }
    } catch (e: Exception) {
        // The tag uses only the table name; for "categories?select=*&order=sort_order.asc" the log
        // reads "categories fetch: …".
        Log.w("OSMAN_SYNC", "${query.substringBefore("?")} fetch: ${e.message}")
        return null
    }
}
