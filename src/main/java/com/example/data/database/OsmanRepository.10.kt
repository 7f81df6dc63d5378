package com.example.data.database

import android.content.Context
import com.example.data.auth.SupabaseConfig
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

class OsmanRepository(
    private val context: Context,
    private val okHttpClient: OkHttpClient,
    private val _pagesFlow: MutableStateFlow<List<PageEntity>>,
    private val _productsFlow: MutableStateFlow<List<ProductEntity>>,
    private val _favoritesFlow: MutableStateFlow<List<FavoriteEntity>>,
    private val _reportsFlow: MutableStateFlow<List<ReportEntity>>,
    private val _notificationsFlow: MutableStateFlow<List<NotificationEntity>>,
    private val _chatMessagesFlow: MutableStateFlow<List<ChatMessageEntity>>,
    private val _usersFlow: MutableStateFlow<List<UserEntity>>
) {

    suspend fun deleteUserPermanently(userId: String) =
        withContext(Dispatchers.IO) {
            val url = SupabaseConfig.url
            val key = SupabaseConfig.key

            // Find pages and products to delete as well
            val pages = _pagesFlow.value.filter { it.ownerId == userId }
            val pageIds = pages.map { it.id }
            val products = _productsFlow.value.filter { pageIds.contains(it.pageId) }
            val productIds = products.map { it.id }

            // 1. Remove from local flow immediately
            _usersFlow.value = _usersFlow.value.filter { it.id != userId }
            _pagesFlow.value = _pagesFlow.value.filter { it.ownerId != userId }
            _productsFlow.value = _productsFlow.value.filter { !pageIds.contains(it.pageId) }
            _favoritesFlow.value = _favoritesFlow.value.filter { it.userId != userId && !pageIds.contains(it.pageId) }
            _reportsFlow.value = _reportsFlow.value.filter { it.userId != userId && !pageIds.contains(it.pageId) }
            _chatMessagesFlow.value = _chatMessagesFlow.value.filter { it.senderId != userId && it.receiverId != userId }
            _notificationsFlow.value = _notificationsFlow.value.filter { it.userId != userId }

            // If current user deletes their own account, log out
            try {
                val activeUserId = getDataStore(context).data.map { prefs ->
                    prefs[androidx.datastore.preferences.core.stringPreferencesKey("active_user_id")] ?: ""
                }.first()
                if (activeUserId == userId) {
                    logout()
                }
            } catch (e: Exception) {}

            // 2. Delete from Supabase cascading
            try {
                // Delete related items for this user
                // Favorites where user_id matches
                val delFavReq = Request.Builder()
                    .url("$url/rest/v1/favorites?user_id=eq.$userId")
                    .addHeader("apikey", key)
                    .addHeader("Authorization", "Bearer $key")
                    .delete().build()
                try {
                    okHttpClient.newCall(delFavReq).execute().close()
                } catch (ex: Exception) {}

                // Product reactions of this user
                val delReactReq = Request.Builder()
                    .url("$url/rest/v1/product_reactions?user_id=eq.$userId")
                    .addHeader("apikey", key)
                    .addHeader("Authorization", "Bearer $key")
                    .delete().build()
                try {
                    okHttpClient.newCall(delReactReq).execute().close()
                } catch (ex: Exception) {}

                // Notifications of this user
                val delNotifReq = Request.Builder()
                    .url("$url/rest/v1/notifications?user_id=eq.$userId")
                    .addHeader("apikey", key)
                    .addHeader("Authorization", "Bearer $key")
                    .delete().build()
                try {
                    okHttpClient.newCall(delNotifReq).execute().close()
                } catch (ex: Exception) {}

                // Reports of this user
                val delRepReq = Request.Builder()
                    .url("$url/rest/v1/reports?user_id=eq.$userId")
                    .addHeader("apikey", key)
                    .addHeader("Authorization", "Bearer $key")
                    .delete().build()
                try {
                    okHttpClient.newCall(delRepReq).execute().close()
                } catch (ex: Exception) {}

                // Chat messages sent by this user
                val delChat1 = Request.Builder()
                    .url("$url/rest/v1/chat_messages?sender_id=eq.$userId")
                    .addHeader("apikey", key)
                    .addHeader("Authorization", "Bearer $key")
                    .delete().build()
                try {
                    okHttpClient.newCall(delChat1).execute().close()
                } catch (ex: Exception) {}

                // Chat messages sent to this user
                val delChat2 = Request.Builder()
                    .url("$url/rest/v1/chat_messages?receiver_id=eq.$userId")
                    .addHeader("apikey", key)
                    .addHeader("Authorization", "Bearer $key")
                    .delete().build()
                try {
                    okHttpClient.newCall(delChat2).execute().close()
                } catch (ex: Exception) {}

                // Soft delete in users table before the hard delete below
                try {
                    val softDelReq = Request.Builder()
                        .url("$url/rest/v1/users?id=eq.$userId")
                        .addHeader("apikey", key)
                        .addHeader("Authorization", "Bearer $key")
                        .patch(
                            JSONObject().apply {
                                put("is_deleted", true)
                                put("status", "DELETED")
                            }.toString().toRequestBody("application/json".toMediaType())
                        ).build()
                    okHttpClient.newCall(softDelReq).execute().close()
                } catch (ex: Exception) {}

                // For related products and their configurations
                productIds.forEach { pId ->
                    // Delete images
                    val delPImg = Request.Builder()
                        .url("$url/rest/v1/product_images?product_id=eq.$pId")
                        .addHeader("apikey", key).addHeader("Authorization", "Bearer $key").delete().build()
                    try { okHttpClient.newCall(delPImg).execute().close() } catch (ex: Exception) {}

                    // Delete attributes
                    val delPAttr = Request.Builder()
                        .url("$url/rest/v1/product_attributes?product_id=eq.$pId")
                        .addHeader("apikey", key).addHeader("Authorization", "Bearer $key").delete().build()
                    try { okHttpClient.newCall(delPAttr).execute().close() } catch (ex: Exception) {}

                    // Delete product reactions
                    val delPReact = Request.Builder()
                        .url("$url/rest/v1/product_reactions?product_id=eq.$pId")
                        .addHeader("apikey", key).addHeader("Authorization", "Bearer $key").delete().build()
                    try { okHttpClient.newCall(delPReact).execute().close() } catch (ex: Exception) {}

                    // Now delete the product row
                    val delP = Request.Builder()
                        .url("$url/rest/v1/products?id=eq.$pId")
                        .addHeader("apikey", key).addHeader("Authorization", "Bearer $key").delete().build()
                    try { okHttpClient.newCall(delP).execute().close() } catch (ex: Exception) {}
                }

                // For related pages and their configurations
                pageIds.forEach { pageId ->
                    // Delete attributes
                    val delAttr = Request.Builder()
                        .url("$url/rest/v1/page_attributes?page_id=eq.$pageId")
                        .addHeader("apikey", key).addHeader("Authorization", "Bearer $key").delete().build()
                    try { okHttpClient.newCall(delAttr).execute().close() } catch (ex: Exception) {}

                    // Delete job postings
                    val delJobs = Request.Builder()
                        .url("$url/rest/v1/job_postings?page_id=eq.$pageId")
                        .addHeader("apikey", key).addHeader("Authorization", "Bearer $key").delete().build()
                    try { okHttpClient.newCall(delJobs).execute().close() } catch (ex: Exception) {}

                    // Delete reports
                    val delPageReports = Request.Builder()
                        .url("$url/rest/v1/reports?page_id=eq.$pageId")
                        .addHeader("apikey", key).addHeader("Authorization", "Bearer $key").delete().build()
                    try { okHttpClient.newCall(delPageReports).execute().close() } catch (ex: Exception) {}

                    // Delete favorites for this page
                    val delPageFavs = Request.Builder()
                        .url("$url/rest/v1/favorites?page_id=eq.$pageId")
                        .addHeader("apikey", key).addHeader("Authorization", "Bearer $key").delete().build()
                    try { okHttpClient.newCall(delPageFavs).execute().close() } catch (ex: Exception) {}

                    // Delete daily stats
                    val delStats = Request.Builder()
                        .url("$url/rest/v1/page_daily_stats?page_id=eq.$pageId")
                        .addHeader("apikey", key).addHeader("Authorization", "Bearer $key").delete().build()
                    try { okHttpClient.newCall(delStats).execute().close() } catch (ex: Exception) {}

                    // Finally, delete the page row
                    val delPage = Request.Builder()
                        .url("$url/rest/v1/pages?id=eq.$pageId")
                        .addHeader("apikey", key).addHeader("Authorization", "Bearer $key").delete().build()
                    try { okHttpClient.newCall(delPage).execute().close() } catch (ex: Exception) {}
                }

                // Finally delete from Supabase 'users' table
                val req = Request.Builder()
                    .url("$url/rest/v1/users?id=eq.$userId")
                    .addHeader("apikey", key)
                    .addHeader("Authorization", "Bearer $key")
                    .delete().build()
                val resp = okHttpClient.newCall(req).execute()
                val isSuccess = resp.isSuccessful
                val code = resp.code
                resp.close()
                if (!isSuccess && code != 404) {
                    logSystemError("CRITICAL", "SUPABASE", errorMessage = "Delete user permanently failed: HTTP $code", errorCode = "DELETE_USER_PERM")
                }
            } catch (e: Exception) {
                logSystemError("CRITICAL", "SUPABASE", errorMessage = "Cascading delete user exception: ${e.message}", errorCode = "DELETE_USER_CASCADE")
            }

            refreshAllFromSupabase()
        }

}
