package com.example.data.database

import android.util.Log
import com.example.data.auth.SupabaseConfig
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONArray
import org.json.JSONObject

/**
 * The constructor is private, so instances are created only inside this class.
 */
class OsmanRepository private constructor(
    internal val okHttpClient: OkHttpClient
) {
    /**
     * This holds every channel, hidden and soft-deleted ones included. Filtering happens only in
     * getActiveSupportChannels.
     */
    internal val _supportChannelsFlow = MutableStateFlow<List<SupportChannelEntity>>(emptyList())

    // --- Jobs Postings REST API ---
    suspend fun addJobPosting(job: JobPostingEntity) = withContext(Dispatchers.IO) {
        val baseUrl = SupabaseConfig.url
        val key = SupabaseConfig.key
        val json = JSONObject().apply {
            put("page_id", job.pageId)
            put("job_title", job.jobTitle)
            put("job_description", job.jobDescription)
            put("work_hours", job.workHours)
            put("salary", job.salary)
            put("pay_cycle", job.payCycle)
        }
        val req = Request.Builder()
            .url("$baseUrl/rest/v1/job_postings")
            .addHeader("apikey", key)
            .addHeader("Authorization", "Bearer $key")
            .post(json.toString().toRequestBody("application/json".toMediaType()))
            .build()
        // A non-2xx response throws before the refresh, so local data is not reloaded after a
        // failed add. IOExceptions from execute also reach the caller.
        okHttpClient.newCall(req).execute().use { resp ->
            if (!resp.isSuccessful) {
                logSystemError(
                    "CRITICAL",
                    "SUPABASE",
                    technicalDetails = "Add job failed: HTTP ${resp.code}",
                    action = "ADD_JOB"
                )
                throw IllegalStateException("فشل إضافة الوظيفة في السحابة (رمز: ${resp.code})")
            }
        }
        // Jobs are not patched locally. The whole data set is reloaded from the server after every
        // successful write.
        refreshAllFromSupabase()
    }

    suspend fun updateJobPosting(job: JobPostingEntity) = withContext(Dispatchers.IO) {
        val baseUrl = SupabaseConfig.url
        val key = SupabaseConfig.key
        val json = JSONObject().apply {
            put("page_id", job.pageId)
            put("job_title", job.jobTitle)
            put("job_description", job.jobDescription)
            put("work_hours", job.workHours)
            put("salary", job.salary)
            put("pay_cycle", job.payCycle)
        }
        val req = Request.Builder()
            .url("$baseUrl/rest/v1/job_postings?id=eq.${job.id}")
            .addHeader("apikey", key)
            .addHeader("Authorization", "Bearer $key")
            .patch(json.toString().toRequestBody("application/json".toMediaType()))
            .build()
        okHttpClient.newCall(req).execute().use { resp ->
            if (!resp.isSuccessful) {
                throw IllegalStateException("Update job failed: HTTP ${resp.code}")
            }
        }
        refreshAllFromSupabase()
    }

    suspend fun deleteJobPosting(job: JobPostingEntity) = withContext(Dispatchers.IO) {
        val baseUrl = SupabaseConfig.url
        val key = SupabaseConfig.key
        val req = Request.Builder()
            .url("$baseUrl/rest/v1/job_postings?id=eq.${job.id}")
            .addHeader("apikey", key)
            .addHeader("Authorization", "Bearer $key")
            .delete()
            .build()
        okHttpClient.newCall(req).execute().use { resp ->
            if (!resp.isSuccessful) {
                throw IllegalStateException("Delete job failed: HTTP ${resp.code}")
            }
        }
        refreshAllFromSupabase()
    }

    // --- Support Hub REST API ---
    fun getActiveSupportChannels(): Flow<List<SupportChannelEntity>> =
        _supportChannelsFlow.map { list -> list.filter { it.isVisible && !it.isDeleted } }

    /**
     * The admin view gets the full list, unfiltered and read-only.
     */
    fun getAllSupportChannelsAdmin(): Flow<List<SupportChannelEntity>> = _supportChannelsFlow.asStateFlow()

    suspend fun addSupportChannel(channel: SupportChannelEntity): Long = withContext(Dispatchers.IO) {
        val baseUrl = SupabaseConfig.url
        val key = SupabaseConfig.key
        val json = JSONObject().apply {
            put("name_ar", channel.nameAr)
            put("name_en", channel.nameEn)
            put("name_tr", channel.nameTr)
            put("platform", channel.platform)
            put("contact_value", channel.contactValue)
            put("icon_emoji", channel.iconEmoji)
            put("is_visible", channel.isVisible)
            put("is_deleted", channel.isDeleted)
            put("sort_order", channel.sortOrder)
        }
        // The Prefer header makes the server return the inserted row, which is where the new id is
        // read from.
        val req = Request.Builder()
            .url("$baseUrl/rest/v1/support_channels")
            .addHeader("apikey", key)
            .addHeader("Authorization", "Bearer $key")
            .addHeader("Prefer", "return=representation")
            .post(json.toString().toRequestBody("application/json".toMediaType()))
            .build()
        // The inserted row is returned as a JSON array; -1 means no id came back
        val newId = okHttpClient.newCall(req).execute().use { resp ->
            val body = resp.body?.string().orEmpty()
            if (!resp.isSuccessful || body.isBlank()) return@use -1L
            JSONArray(body).optJSONObject(0)?.optLong("id", -1L) ?: -1L
        }
        // Only an insert that returns an id touches the local list and cache. On -1, local state
        // is unchanged and the caller gets -1.
        if (newId >= 0) {
            val updated = _supportChannelsFlow.value + channel.copy(id = newId)
            _supportChannelsFlow.value = updated
            saveCachedSupportChannels(updated)
        }
        newId
    }

    /**
     * The local list and cache change before the request is sent, so the edit shows at once even
     * if the server never receives it. Network errors are only logged, and the response is closed
     * without being read, so callers never see a failure.
     */
    suspend fun updateSupportChannel(channel: SupportChannelEntity) = withContext(Dispatchers.IO) {
        val currentMap = _supportChannelsFlow.value.toMutableList()
        // If no cached channel has this id, the local list stays as it is, but the PATCH is still
        // sent with the id as given.
        val index = currentMap.indexOfFirst { it.id == channel.id }
        if (index >= 0) {
            currentMap[index] = channel
            _supportChannelsFlow.value = currentMap
            saveCachedSupportChannels(currentMap)
        }
        val baseUrl = SupabaseConfig.url
        val key = SupabaseConfig.key
        val json = JSONObject().apply {
            put("name_ar", channel.nameAr)
            put("name_en", channel.nameEn)
            put("name_tr", channel.nameTr)
            put("platform", channel.platform)
            put("contact_value", channel.contactValue)
            put("icon_emoji", channel.iconEmoji)
            put("is_visible", channel.isVisible)
            put("is_deleted", channel.isDeleted)
            put("sort_order", channel.sortOrder)
        }
        try {
            val req = Request.Builder()
                .url("$baseUrl/rest/v1/support_channels?id=eq.${channel.id}")
                .addHeader("apikey", key)
                .addHeader("Authorization", "Bearer $key")
                .patch(json.toString().toRequestBody("application/json".toMediaType()))
                .build()
            okHttpClient.newCall(req).execute().use { }
        } catch (e: Exception) {
            Log.w("OSMAN_SUPPORT", "Update support channel error: ${e.message}")
        }
    }

    /**
     * The body carries only is_visible, so other columns on the server row are left as they are.
     * Like the update, the local state changes first and errors are only logged.
     */
    suspend fun toggleSupportChannelVisibility(id: Long, isVisible: Boolean) = withContext(Dispatchers.IO) {
        val currentMap = _supportChannelsFlow.value.toMutableList()
        val index = currentMap.indexOfFirst { it.id == id }
        if (index >= 0) {
            currentMap[index] = currentMap[index].copy(isVisible = isVisible)
            _supportChannelsFlow.value = currentMap
            saveCachedSupportChannels(currentMap)
        }
        val baseUrl = SupabaseConfig.url
        val key = SupabaseConfig.key
        val json = JSONObject().apply { put("is_visible", isVisible) }
        try {
            val req = Request.Builder()
                .url("$baseUrl/rest/v1/support_channels?id=eq.$id")
                .addHeader("apikey", key)
                .addHeader("Authorization", "Bearer $key")
                .patch(json.toString().toRequestBody("application/json".toMediaType()))
                .build()
            okHttpClient.newCall(req).execute().use { }
        } catch (e: Exception) {
            Log.w("OSMAN_SUPPORT", "Toggle visibility error: ${e.message}")
        }
    }

    /**
     * This sets is_deleted instead of removing the row. The channel stays in the admin list and
     * disappears only from getActiveSupportChannels.
     */
    suspend fun softDeleteSupportChannel(id: Long) = withContext(Dispatchers.IO) {
        val currentMap = _supportChannelsFlow.value.toMutableList()
        val index = currentMap.indexOfFirst { it.id == id }
        if (index >= 0) {
            currentMap[index] = currentMap[index].copy(isDeleted = true)
            _supportChannelsFlow.value = currentMap
            saveCachedSupportChannels(currentMap)
        }
        val baseUrl = SupabaseConfig.url
        val key = SupabaseConfig.key
        val json = JSONObject().apply { put("is_deleted", true) }
        try {
            val req = Request.Builder()
                .url("$baseUrl/rest/v1/support_channels?id=eq.$id")
                .addHeader("apikey", key)
                .addHeader("Authorization", "Bearer $key")
                .patch(json.toString().toRequestBody("application/json".toMediaType()))
                .build()
            okHttpClient.newCall(req).execute().use { }
        } catch (e: Exception) {
            Log.w("OSMAN_SUPPORT", "Soft delete error: ${e.message}")
        }
    }

}
