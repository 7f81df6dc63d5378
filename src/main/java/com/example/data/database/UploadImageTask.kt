package com.example.data.database

import android.net.Uri
import com.example.data.auth.SupabaseConfig
import java.io.File
import java.util.UUID
import kotlinx.coroutines.sync.withPermit
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * Uploads a picked image (content://, file:// or a file path) to the Supabase storage bucket and
 * returns its public URL. A blank value or one that is already a remote URL is returned as it is.
 * A failed upload throws, so the caller writes no row that points at a missing file.
 */
internal suspend fun uploadImageTask(imageUriOrPath: String, repository: OsmanRepository, bucket: String): String {
    if (imageUriOrPath.isBlank() || imageUriOrPath.startsWith("http://") || imageUriOrPath.startsWith("https://")) {
        return imageUriOrPath
    }
    return repository.uploadSemaphore.withPermit {
        val resolver = repository.context.contentResolver
        val uri = if (imageUriOrPath.startsWith("/")) Uri.fromFile(File(imageUriOrPath)) else Uri.parse(imageUriOrPath)
        val bytes = resolver.openInputStream(uri)?.use { it.readBytes() }
            ?: throw IllegalStateException("تعذر قراءة الصورة المختارة")
        val mimeType = resolver.getType(uri) ?: "image/jpeg"
        val extension = mimeType.substringAfter("/", "jpg")
        val objectPath = "${System.currentTimeMillis()}_${UUID.randomUUID().toString().take(8)}.$extension"
        val url = SupabaseConfig.url
        val key = SupabaseConfig.key
        val request = Request.Builder()
            .url("$url/storage/v1/object/$bucket/$objectPath")
            .addHeader("apikey", key)
            .addHeader("Authorization", "Bearer $key")
            .addHeader("x-upsert", "true")
            .post(bytes.toRequestBody(mimeType.toMediaType()))
            .build()
        val response = repository.okHttpClient.newCall(request).execute()
        val success = response.isSuccessful
        val code = response.code
        response.close()
        if (!success) {
            repository.logSystemError("CRITICAL", "SUPABASE", errorMessage = "Image upload failed: HTTP $code", action = "UPLOAD_IMAGE", httpStatus = code)
            throw IllegalStateException("فشل رفع الصورة إلى السحابة (رمز: $code)")
        }
        "$url/storage/v1/object/public/$bucket/$objectPath"
    }
}
