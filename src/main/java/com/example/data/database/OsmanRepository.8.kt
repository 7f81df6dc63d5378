package com.example.data.database

import com.example.data.auth.SupabaseConfig
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

class OsmanRepository {
    private val okHttpClient = okhttp3.OkHttpClient()
    private val _pagesFlow = MutableStateFlow<List<PageEntity>>(emptyList())
    private val _productReactionsFlow = MutableStateFlow<List<ProductReactionEntity>>(emptyList())
    private val _favoritesFlow = MutableStateFlow<List<FavoriteEntity>>(emptyList())

    suspend fun reactToProduct(userId: String, productId: Long, type: String) {
        // OkHttp's execute() blocks the thread, so the whole body runs on the IO dispatcher.
        withContext(Dispatchers.IO) {
            val supabaseUrl = SupabaseConfig.url
            val supabaseKey = SupabaseConfig.key

            // Only remove if toggling the exact same type.
            val currentReactions = _productReactionsFlow.value.toMutableList()
            val existing = currentReactions.find { it.userId == userId && it.productId == productId }
            // The same type on an existing reaction toggles it off; a different type replaces it,
            // so each user has at most one reaction per product.
            val isRemoving = existing != null && existing.reactionType == type
            
            if (isRemoving) {
                currentReactions.removeAll { it.userId == userId && it.productId == productId }
            } else {
                // This clears every existing entry for this user and product, not just the first
                // match, so duplicates can't survive the replacement.
                currentReactions.removeAll { it.userId == userId && it.productId == productId }
                currentReactions.add(ProductReactionEntity(userId = userId, productId = productId, reactionType = type))
            }

            // The local list is published before the network call, so collectors see the change
            // right away even if the request later fails.
            _productReactionsFlow.value = currentReactions

            try {
                if (isRemoving) {
                    val delReq = okhttp3.Request.Builder()
                        .url("$supabaseUrl/rest/v1/product_reactions?user_id=eq.$userId&product_id=eq.$productId")
                        .addHeader("apikey", supabaseKey)
                        .addHeader("Authorization", "Bearer $supabaseKey")
                        .delete()
                        .build()
                    okHttpClient.newCall(delReq).execute().use { resp ->
                        if (resp.code !in 200..299 && resp.code != 404) {
                            logSystemError(level = "WARNING", source = "SUPABASE", action = "REMOVE_REACTION", message = "Remove reaction warning: HTTP ${resp.code}")
                        }
                    }
                } else {
                    val json = JSONObject().apply {
                        put("user_id", userId)
                        put("product_id", productId)
                        put("reaction_type", type)
                    }
                    // "merge-duplicates" asks PostgREST to upsert on conflict, so re-sending the
                    // same user and product doesn't create a second row.
                    val req = okhttp3.Request.Builder()
                        .url("$supabaseUrl/rest/v1/product_reactions")
                        .addHeader("apikey", supabaseKey)
                        .addHeader("Authorization", "Bearer $supabaseKey")
                        .addHeader("Prefer", "resolution=merge-duplicates")
                        .post(json.toString().toRequestBody("application/json".toMediaType()))
                        .build()
                    okHttpClient.newCall(req).execute().use { resp ->
                        if (resp.code !in 200..299 && resp.code != 409) {
                            logSystemError(level = "WARNING", source = "SUPABASE", action = "SAVE_REACTION", message = "Save reaction warning: HTTP ${resp.code}")
                        }
                    }
                }
            } catch (e: Exception) {
                logSystemError(level = "WARNING", source = "SUPABASE", action = "REACT_PRODUCT", message = "React to product exception: ${e.message}")
            } finally {
                // This runs whether the request succeeded, returned an error code or threw.
                refreshAllFromSupabase()
            }
        }
    }

    /**
     * This emits null when the user has no reaction on the product.
     */
    fun getProductReaction(userId: String, productId: Long): Flow<ProductReactionEntity?> = _productReactionsFlow.map { list ->
        list.find { it.userId == userId && it.productId == productId }
    }

    fun isFavorite(userId: String, pageId: Long): Flow<Boolean> = _favoritesFlow.map { list ->
        list.any { it.userId == userId && it.pageId == pageId }
    }

    suspend fun toggleFavorite(userId: String, pageId: Long) {
        withContext(Dispatchers.IO) {
            val supabaseUrl = SupabaseConfig.url
            val supabaseKey = SupabaseConfig.key
            
            // The add-or-delete decision uses the cached favorites, not the server. Unlike
            // reactions, nothing changes locally before the request.
            val isFav = _favoritesFlow.value.any { it.userId == userId && it.pageId == pageId }

            try {
                if (isFav) {
                    val req = okhttp3.Request.Builder()
                        .url("$supabaseUrl/rest/v1/favorites?user_id=eq.$userId&page_id=eq.$pageId")
                        .addHeader("apikey", supabaseKey)
                        .addHeader("Authorization", "Bearer $supabaseKey")
                        .delete()
                        .build()
                    okHttpClient.newCall(req).execute().use { resp ->
                        if (resp.code !in 200..299 && resp.code != 404) {
                            logSystemError(level = "WARNING", source = "SUPABASE", action = "DELETE_FAV", message = "Delete favorite warning: HTTP ${resp.code}")
                        }
                    }
                } else {
                    val json = JSONObject().apply {
                        put("user_id", userId)
                        put("page_id", pageId)
                    }
                    val req = okhttp3.Request.Builder()
                        .url("$supabaseUrl/rest/v1/favorites")
                        .addHeader("apikey", supabaseKey)
                        .addHeader("Authorization", "Bearer $supabaseKey")
                        .addHeader("Prefer", "resolution=merge-duplicates")
                        .post(json.toString().toRequestBody("application/json".toMediaType()))
                        .build()
                    okHttpClient.newCall(req).execute().use { resp ->
                        if (resp.code !in 200..299 && resp.code != 409) {
                            logSystemError(level = "WARNING", source = "SUPABASE", action = "ADD_FAV", message = "Add favorite warning: HTTP ${resp.code}")
                        }
                    }
                }
            } catch (e: Exception) {
                logSystemError(level = "WARNING", source = "SUPABASE", action = "TOGGLE_FAV", message = "Toggle favorite exception: ${e.message}")
            } finally {
                refreshAllFromSupabase()
            }
        }
    }

    /**
     * This emits again whenever either flow changes. A favorite whose page id has no matching page
     * is left out.
     */
    fun getFavoritePages(userId: String): Flow<List<PageEntity>> = _favoritesFlow.combine(_pagesFlow) { favs, pages ->
        val favIds = favs.filter { it.userId == userId }.map { it.pageId }.toSet()
        pages.filter { favIds.contains(it.id) }
    }
}
