package com.example.data.database

import android.content.Context
import androidx.datastore.preferences.core.edit
import com.example.data.auth.SupabaseConfig
import com.google.firebase.auth.FirebaseAuth
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.tasks.await
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONArray
import org.json.JSONObject

// Part 4 of the OsmanRepository class: account actions, settings, and the
// category and page operations. The other parts supply the remaining members.
// Members used here, declared in other parts:
//   authManager, activeUserId, KEY_LANGUAGE, KEY_THEME, _categoriesFlow, _pagesFlow
//   logSystemError(level, source, ...) with defaults for the arguments not named here
//   suspend fun refreshAllFromSupabase(): Any?
//   suspend fun logout()
class OsmanRepository(
    private val context: Context,
    private val okHttpClient: OkHttpClient
) {
    suspend fun updatePassword(newPassword: String): Boolean {
        val fbUser = try { FirebaseAuth.getInstance().currentUser } catch (_: Throwable) { null }
        if (fbUser != null) {
            try {
                fbUser.updatePassword(newPassword).await()
                return true
            } catch (e: Exception) {
                logSystemError("CRITICAL", "FIREBASE", message = "Update password failed: ${e.message}")
            }
        }
        return false
    }

    suspend fun deleteAccount(): Boolean {
        val currentUserId = activeUserId.first() ?: return false
        val success = authManager.deleteUserAccount(currentUserId)
        logout() // مسح الجلسة بالكامل
        return success
    }

    // --- إعدادات اللغة والثيم ---
    suspend fun setLanguage(lang: String) {
        context.dataStore.edit { preferences -> preferences[KEY_LANGUAGE] = lang }
    }

    suspend fun setTheme(theme: String) {
        context.dataStore.edit { preferences -> preferences[KEY_THEME] = theme }
    }

    // --- الأقسام (Categories) ---
    val categories: Flow<List<CategoryEntity>>
        get() = _categoriesFlow.map { list ->
            list.filter { it.isVisible && !it.isDeleted }
        }

    val allCategories: Flow<List<CategoryEntity>>
        get() = _categoriesFlow.asStateFlow()

    val allActiveCategories: Flow<List<CategoryEntity>>
        get() = _categoriesFlow.map { list ->
            list.filter { !it.isDeleted }
        }

    suspend fun createCategory(nameAr: String, nameEn: String, nameTr: String, icon: String): Long {
        return withContext(Dispatchers.IO) {
            val url = SupabaseConfig.url
            val key = SupabaseConfig.key

            val currentList = _categoriesFlow.value
            val maxOrder = currentList.map { it.sortOrder }.maxOrNull() ?: 0
            val newSortOrder = maxOrder + 1

            val payload = JSONObject().apply {
                put("name_ar", nameAr)
                put("name_en", nameEn)
                put("name_tr", nameTr)
                put("icon", icon)
                put("is_visible", true)
                put("is_deleted", false)
                put("sort_order", newSortOrder)
            }

            val request = Request.Builder()
                .url("$url/rest/v1/categories")
                .addHeader("apikey", key)
                .addHeader("Authorization", "Bearer $key")
                .addHeader("Prefer", "return=representation")
                .post(payload.toString().toRequestBody("application/json".toMediaType()))
                .build()

            val response = okHttpClient.newCall(request).execute()
            val bodyString = response.body?.string() ?: ""
            val isSuccessful = response.isSuccessful
            val code = response.code
            response.close()

            if (!isSuccessful) {
                logSystemError("CRITICAL", "SUPABASE", message = "Failed to create category: HTTP $code $bodyString", endpoint = "CREATE_CATEGORY", httpStatus = code)
                throw IllegalStateException("فشل إضافة القسم في السحابة (رمز: $code)")
            }

            // Falls back to a timestamp when the server returns no id
            var newId = System.currentTimeMillis()
            if (bodyString.isNotBlank()) {
                val array = JSONArray(bodyString)
                if (array.length() > 0) {
                    val obj = array.getJSONObject(0)
                    newId = obj.optLong("id", newId)
                }
            }
            refreshAllFromSupabase()
            newId
        }
    }

    suspend fun updateCategory(category: CategoryEntity): Any? = withContext(Dispatchers.IO) {
        val url = SupabaseConfig.url
        val key = SupabaseConfig.key
        val payload = JSONObject().apply {
            put("name_ar", category.nameAr)
            put("name_en", category.nameEn)
            put("name_tr", category.nameTr)
            put("icon", category.icon)
            put("is_visible", category.isVisible)
            put("is_deleted", category.isDeleted)
            put("sort_order", category.sortOrder)
        }
        val request = Request.Builder()
            .url("$url/rest/v1/categories?id=eq.${category.id}")
            .addHeader("apikey", key)
            .addHeader("Authorization", "Bearer $key")
            .patch(payload.toString().toRequestBody("application/json".toMediaType()))
            .build()
        val response = okHttpClient.newCall(request).execute()
        val isSuccessful = response.isSuccessful
        response.close()
        if (isSuccessful) refreshAllFromSupabase()
        Unit
    }

    suspend fun toggleCategoryVisibility(categoryId: Long, currentVisible: Boolean): Any? = withContext(Dispatchers.IO) {
        val url = SupabaseConfig.url
        val key = SupabaseConfig.key
        val payload = JSONObject().apply { put("is_visible", !currentVisible) }
        val request = Request.Builder()
            .url("$url/rest/v1/categories?id=eq.$categoryId")
            .addHeader("apikey", key)
            .addHeader("Authorization", "Bearer $key")
            .patch(payload.toString().toRequestBody("application/json".toMediaType()))
            .build()
        val response = okHttpClient.newCall(request).execute()
        val isSuccessful = response.isSuccessful
        response.close()
        if (isSuccessful) refreshAllFromSupabase()
        Unit
    }

    suspend fun softDeleteCategory(categoryId: Long): Any? = withContext(Dispatchers.IO) {
        val url = SupabaseConfig.url
        val key = SupabaseConfig.key
        val payload = JSONObject().apply { put("is_deleted", true) }
        val request = Request.Builder()
            .url("$url/rest/v1/categories?id=eq.$categoryId")
            .addHeader("apikey", key)
            .addHeader("Authorization", "Bearer $key")
            .patch(payload.toString().toRequestBody("application/json".toMediaType()))
            .build()
        val response = okHttpClient.newCall(request).execute()
        val isSuccessful = response.isSuccessful
        response.close()
        if (isSuccessful) refreshAllFromSupabase()
        Unit
    }

    suspend fun restoreCategory(categoryId: Long): Any? = withContext(Dispatchers.IO) {
        val url = SupabaseConfig.url
        val key = SupabaseConfig.key
        val payload = JSONObject().apply { put("is_deleted", false) }
        val request = Request.Builder()
            .url("$url/rest/v1/categories?id=eq.$categoryId")
            .addHeader("apikey", key)
            .addHeader("Authorization", "Bearer $key")
            .patch(payload.toString().toRequestBody("application/json".toMediaType()))
            .build()
        val response = okHttpClient.newCall(request).execute()
        val isSuccessful = response.isSuccessful
        response.close()
        if (isSuccessful) refreshAllFromSupabase()
        Unit
    }

    suspend fun deleteCategoryPermanently(categoryId: Long): Any? = withContext(Dispatchers.IO) {
        val url = SupabaseConfig.url
        val key = SupabaseConfig.key
        val request = Request.Builder()
            .url("$url/rest/v1/categories?id=eq.$categoryId")
            .addHeader("apikey", key)
            .addHeader("Authorization", "Bearer $key")
            .delete()
            .build()
        val response = okHttpClient.newCall(request).execute()
        val isSuccessful = response.isSuccessful
        response.close()
        if (isSuccessful) refreshAllFromSupabase()
        Unit
    }

    // --- الصفحات (Pages) ---
    val pages: Flow<List<PageEntity>>
        get() = _pagesFlow.map { list ->
            list.filter { it.status == "APPROVED" && !it.isDeleted }
        }

    val allPagesIncludeDeleted: Flow<List<PageEntity>>
        get() = _pagesFlow.asStateFlow()

    fun getAllPagesByOwnerIncludeDeleted(ownerId: String): Flow<List<PageEntity>> {
        return _pagesFlow.map { list ->
            list.filter { it.ownerUserId == ownerId }
        }
    }

    fun getPagesByCategory(categoryId: Long): Flow<List<PageEntity>> {
        return _pagesFlow.map { list ->
            list.filter { it.categoryId == categoryId && it.status == "APPROVED" && !it.isDeleted }
        }
    }

    fun getPage(pageId: Long): Flow<PageEntity?> {
        return _pagesFlow.map { list ->
            list.find { it.id == pageId }
        }
    }

    fun getPageSync(pageId: Long): PageEntity? {
        return _pagesFlow.value.find { it.id == pageId }
    }

    fun getMyPages(ownerId: String): Flow<List<PageEntity>> {
        return _pagesFlow.map { list ->
            list.filter { it.ownerUserId == ownerId && !it.isDeleted }
        }
    }

}
