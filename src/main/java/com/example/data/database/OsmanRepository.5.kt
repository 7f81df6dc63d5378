package com.example.data.database

import com.example.data.auth.SupabaseConfig
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

class OsmanRepository {

    /**
     * One shared client reuses OkHttp's connection pool across all calls from this repository.
     */
    private val okHttpClient = OkHttpClient()


    // --- Pages ---
    suspend fun createPage(
        ownerId: String,
        categoryId: Long,
        name: String,
        description: String,
        logo: String,
        coverImage: String,
        phone: String,
        whatsapp: String,
        facebook: String = "",
        instagram: String = "",
        tiktok: String = "",
        telegram: String = "",
        snapchat: String = "",
        website: String = "",
        address1: String = "",
        address2: String = "",
        latitude: Double,
        longitude: Double,
        workHours: String
    ): Long = withContext(Dispatchers.IO) {
        val supabaseUrl = SupabaseConfig.url
        val supabaseAnonKey = SupabaseConfig.key

        // Upload both images to Supabase storage first and store the values it returns.
        val uploadedLogo = uploadImageToSupabaseStorage(logo, "logos")
        // Uploads run before the insert, so if either upload throws, no page row is written.
        val uploadedCover = uploadImageToSupabaseStorage(coverImage, "covers")

        val json = org.json.JSONObject()
        json.put("owner_id", ownerId)
        json.put("category_id", categoryId)
        json.put("name", name)
        json.put("description", description)
        json.put("logo", uploadedLogo)
        json.put("cover_image", uploadedCover)
        json.put("phone", phone)
        json.put("whatsapp", whatsapp)
        json.put("facebook", facebook)
        json.put("instagram", instagram)
        json.put("tiktok", tiktok)
        json.put("telegram", telegram)
        json.put("snapchat", snapchat)
        json.put("website", website)
        json.put("address1", address1)
        json.put("address2", address2)
        json.put("latitude", latitude)
        json.put("longitude", longitude)
        json.put("work_hours", workHours)
        // New pages always start open, visible and not deleted; updatePage sends the page's own
        // values instead.
        json.put("status", "open")
        json.put("is_visible", true)
        json.put("is_deleted", false)

        // "return=representation" makes the server send the inserted row back as a JSON array,
        // which the success branch reads to get the new id.
        val builder = Request.Builder()
            .url("$supabaseUrl/rest/v1/pages")
            .addHeader("apikey", supabaseAnonKey)
            .addHeader("Authorization", "Bearer $supabaseAnonKey")
            .addHeader("Prefer", "return=representation")
        val request = builder.post(json.toString().toRequestBody("application/json".toMediaType())).build()
        
        val response = okHttpClient.newCall(request).execute()
        // Read the body and status before close(); once the response is closed, its body can no
        // longer be read.
        val responseBody = response.body?.string() ?: ""
        val isSuccess = response.isSuccessful
        val code = response.code
        response.close()

        if (isSuccess) {
            // Use the id returned by Supabase, falling back to the current time.
            var newId = System.currentTimeMillis()
            // A blank body is skipped because parsing an empty string as a JSONArray throws.
            if (responseBody.isNotBlank()) {
                val array = org.json.JSONArray(responseBody)
                if (array.length() > 0) {
                    // optLong keeps the timestamp fallback when the first row has no "id".
                    newId = array.getJSONObject(0).optLong("id", newId)
                }
            }
            // The refresh runs only after a successful write, so it pulls the row the server now
            // holds.
            refreshAllFromSupabase()
            return@withContext newId
        } else {
            // The failure is logged before throwing, so a record exists even if the caller catches
            // the exception.
            logSystemError(
                level = "CRITICAL",
                component = "SUPABASE",
                action = "CREATE_PAGE",
                entityId = ownerId,
                message = "Failed to create page: HTTP $code $responseBody",
                httpCode = code
            )
            throw IllegalStateException("فشل إنشاء صفحة المحل في السحابة (رمز: $code)")
        }
    }

    suspend fun updatePage(page: PageEntity): Any? = withContext(Dispatchers.IO) {
        val supabaseUrl = SupabaseConfig.url
        val supabaseAnonKey = SupabaseConfig.key

        // Upload both images to Supabase storage first and store the values it returns.
        val uploadedLogo = uploadImageToSupabaseStorage(page.logo, "logos")
        val uploadedCover = uploadImageToSupabaseStorage(page.coverImage, "covers")

        val json = org.json.JSONObject()
        json.put("category_id", page.categoryId)
        json.put("name", page.name)
        json.put("description", page.description)
        json.put("logo", uploadedLogo)
        json.put("cover_image", uploadedCover)
        json.put("phone", page.phone)
        json.put("whatsapp", page.whatsapp)
        json.put("facebook", page.facebook)
        json.put("instagram", page.instagram)
        json.put("tiktok", page.tiktok)
        json.put("telegram", page.telegram)
        json.put("snapchat", page.snapchat)
        json.put("website", page.website)
        json.put("address1", page.address1)
        json.put("address2", page.address2)
        json.put("latitude", page.latitude)
        json.put("longitude", page.longitude)
        json.put("work_hours", page.workHours)
        json.put("status", page.status)
        json.put("is_visible", page.isVisible)
        json.put("is_deleted", page.isDeleted)

        // The id=eq filter limits the PATCH to this page's row. owner_id is never sent, so an
        // update cannot change the owner.
        val builder = Request.Builder()
            .url("$supabaseUrl/rest/v1/pages?id=eq.${page.id}")
            .addHeader("apikey", supabaseAnonKey)
            .addHeader("Authorization", "Bearer $supabaseAnonKey")
        val request = builder.patch(json.toString().toRequestBody("application/json".toMediaType())).build()
        
        val response = okHttpClient.newCall(request).execute()
        val isSuccess = response.isSuccessful
        val code = response.code
        response.close()

        if (isSuccess) {
            refreshAllFromSupabase()
        } else {
            logSystemError(
                level = "CRITICAL",
                component = "SUPABASE",
                action = "UPDATE_PAGE",
                entityId = page.ownerId,
                message = "Failed to update page: HTTP $code",
                httpCode = code
            )
            throw IllegalStateException("فشل تحديث بيانات الصفحة في السحابة (رمز: $code)")
        }
    }

}
