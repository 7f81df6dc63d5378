package com.example.data.database

import android.content.Context
import android.util.Log
import com.example.data.auth.SupabaseConfig
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONArray
import org.json.JSONObject

class OsmanRepository(private val context: Context) {
    private val okHttpClient = OkHttpClient()

    private val localPrefs = context.getSharedPreferences("osman_prefs", Context.MODE_PRIVATE)

    private val _supportChannelsFlow = MutableStateFlow(loadInitialSupportChannels())
    private val _appUpdateFlow = MutableStateFlow(loadInitialAppUpdate())
    val appUpdateFlow: StateFlow<AppUpdateEntity?> = _appUpdateFlow.asStateFlow()

    suspend fun restoreSupportChannel(id: Long) = withContext(Dispatchers.IO) {
        val currentChannels = _supportChannelsFlow.value.toMutableList()
        val index = currentChannels.indexOfFirst { it.id == id }
        if (index >= 0) {
            currentChannels[index] = currentChannels[index].copy(isDeleted = false)
            _supportChannelsFlow.value = currentChannels
            saveCachedSupportChannels(currentChannels)
        }
        val supabaseUrl = SupabaseConfig.url
        val supabaseKey = SupabaseConfig.key
        val body = JSONObject()
        body.put("is_deleted", false)
        try {
            val req = Request.Builder()
                .url("$supabaseUrl/rest/v1/support_channels?id=eq.$id")
                .addHeader("apikey", supabaseKey)
                .addHeader("Authorization", "Bearer $supabaseKey")
                .patch(body.toString().toRequestBody("application/json".toMediaType())).build()
            val resp = okHttpClient.newCall(req).execute()
            resp.close()
        } catch (e: Exception) { Log.w("OSMAN_SUPPORT", "Restore error: ${e.message}") }
    }

    suspend fun deleteSupportChannelPermanently(id: Long) = withContext(Dispatchers.IO) {
        val currentChannels = _supportChannelsFlow.value.toMutableList()
        currentChannels.removeAll { it.id == id }
        _supportChannelsFlow.value = currentChannels
        saveCachedSupportChannels(currentChannels)
        val supabaseUrl = SupabaseConfig.url
        val supabaseKey = SupabaseConfig.key
        try {
            val req = Request.Builder()
                .url("$supabaseUrl/rest/v1/support_channels?id=eq.$id")
                .addHeader("apikey", supabaseKey)
                .addHeader("Authorization", "Bearer $supabaseKey")
                .delete().build()
            val resp = okHttpClient.newCall(req).execute()
            resp.close()
        } catch (e: Exception) { Log.w("OSMAN_SUPPORT", "Delete perm error: ${e.message}") }
    }

private fun loadInitialAppUpdate(): AppUpdateEntity? {
        try {
            val jsonStr = localPrefs.getString("cached_app_update", null)
            if (!jsonStr.isNullOrBlank()) {
                val obj = JSONObject(jsonStr)
                return AppUpdateEntity(
                    id = obj.optLong("id", 1L),
                    versionCode = obj.optInt("version_code", 1),
                    versionName = obj.optString("version_name", "1.0.0"),
                    apkUrl = obj.optString("apk_url", ""),
                    title = obj.optString("title", "تحديث جديد متوفر"),
                    description = obj.optString("description", ""),
                    isForceUpdate = obj.optBoolean("is_force_update", false),
                    isActive = obj.optBoolean("is_active", true),
                    fileSizeMb = obj.optDouble("file_size_mb", 0.0),
                    releaseDate = obj.optString("release_date", ""),
                    updatedAt = obj.optLong("updated_at", System.currentTimeMillis())
                )
            }
        } catch (e: Exception) {
            Log.w("OSMAN_UPDATE", "Cache read error: ${e.message}")
        }
        return null
    }

    private fun saveCachedAppUpdate(update: AppUpdateEntity?) {
        try {
            if (update == null) {
                localPrefs.edit().remove("cached_app_update").apply()
                return
            }
            val obj = JSONObject().apply {
                put("id", update.id)
                put("version_code", update.versionCode)
                put("version_name", update.versionName)
                put("apk_url", update.apkUrl)
                put("title", update.title)
                put("description", update.description)
                put("is_force_update", update.isForceUpdate)
                put("is_active", update.isActive)
                put("file_size_mb", update.fileSizeMb)
                put("release_date", update.releaseDate)
                put("updated_at", update.updatedAt)
            }
            localPrefs.edit().putString("cached_app_update", obj.toString()).apply()
        } catch (e: Exception) {
            Log.w("OSMAN_UPDATE", "Cache write error: ${e.message}")
        }
    }

    suspend fun fetchLatestAppUpdate(): AppUpdateEntity? = withContext(Dispatchers.IO) {
        val supabaseUrl = com.example.data.auth.SupabaseConfig.url
        val supabaseKey = com.example.data.auth.SupabaseConfig.key
        try {
            val req = Request.Builder()
                .url("$supabaseUrl/rest/v1/app_updates?is_active=eq.true&order=version_code.desc,id.desc&limit=1")
                .addHeader("apikey", supabaseKey)
                .addHeader("Authorization", "Bearer $supabaseKey")
                .get().build()
            val resp = okHttpClient.newCall(req).execute()
            if (resp.isSuccessful) {
                val arr = JSONArray(resp.body?.string() ?: "[]")
                if (arr.length() > 0) {
                    val obj = arr.getJSONObject(0)
                    val update = AppUpdateEntity(
                        id = obj.optLong("id", 1L),
                        versionCode = obj.optInt("version_code", 1),
                        versionName = obj.optString("version_name", "1.0.0"),
                        apkUrl = obj.optString("apk_url", ""),
                        title = obj.optString("title", "تحديث جديد متوفر"),
                        description = obj.optString("description", ""),
                        isForceUpdate = obj.optBoolean("is_force_update", false),
                        isActive = obj.optBoolean("is_active", true),
                        fileSizeMb = obj.optDouble("file_size_mb", 0.0),
                        releaseDate = obj.optString("release_date", ""),
                        updatedAt = System.currentTimeMillis()
                    )
                    _appUpdateFlow.value = update
                    saveCachedAppUpdate(update)
                    return@withContext update
                }
            }
            resp.close()
        } catch (e: Exception) { Log.w("OSMAN_UPDATE", "Fetch latest update error: ${e.message}") }
        return@withContext _appUpdateFlow.value
    }

    suspend fun publishAppUpdate(versionCode: Int, versionName: String, apkUrl: String, title: String, description: String, isForceUpdate: Boolean, fileSizeMb: Double): Boolean = withContext(Dispatchers.IO) {
        val supabaseUrl = com.example.data.auth.SupabaseConfig.url
        val supabaseKey = com.example.data.auth.SupabaseConfig.key
        // Deactivate all existing active updates
        try {
            val deactBody = org.json.JSONObject().put("is_active", false).toString()
            val deactReq = Request.Builder()
                .url("$supabaseUrl/rest/v1/app_updates?is_active=eq.true")
                .addHeader("apikey", supabaseKey)
                .addHeader("Authorization", "Bearer $supabaseKey")
                .patch(deactBody.toRequestBody("application/json".toMediaType())).build()
            okHttpClient.newCall(deactReq).execute().close()
        } catch (_: Exception) {}
        // Insert new update
        try {
            val json = JSONObject().apply {
                put("version_code", versionCode); put("version_name", versionName)
                put("apk_url", apkUrl); put("title", title); put("description", description)
                put("is_force_update", isForceUpdate); put("is_active", true)
                put("file_size_mb", fileSizeMb)
                put("release_date", java.text.SimpleDateFormat("yyyy-MM-dd", java.util.Locale.US).format(java.util.Date()))
            }
            val req = Request.Builder()
                .url("$supabaseUrl/rest/v1/app_updates")
                .addHeader("apikey", supabaseKey).addHeader("Authorization", "Bearer $supabaseKey")
                .post(json.toString().toRequestBody("application/json".toMediaType())).build()
            val resp = okHttpClient.newCall(req).execute()
            val success = resp.isSuccessful
            resp.close()
            if (success) fetchLatestAppUpdate()
            return@withContext success
        } catch (e: Exception) { Log.e("OSMAN_UPDATE", "Publish error: ${e.message}", e); return@withContext false }
    }

}
