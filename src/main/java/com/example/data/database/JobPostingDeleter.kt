/*
 * Removes the job posting identified by job.id from the job_postings table with one authenticated
 * DELETE. Only a 2xx reply leads to refreshAllFromSupabase; otherwise a CRITICAL SUPABASE error
 * tagged DELETE_JOB is logged before the exception is thrown.
 */
package com.example.data.database

import com.example.data.auth.SupabaseConfig
import okhttp3.Request

/** يحذف الوظيفة من Supabase ثم يعيد تحميل البيانات. */
internal class JobPostingDeleter(
    private val job: JobPostingEntity,
    private val repository: OsmanRepository,
) {
    suspend fun perform() {
        val supabaseUrl = SupabaseConfig.url
        val supabaseKey = SupabaseConfig.key
        val endpoint = "$supabaseUrl/rest/v1/job_postings?id=eq.${job.id}"
        val request = Request.Builder()
            .url(endpoint)
            .addHeader("apikey", supabaseKey)
            .addHeader("Authorization", "Bearer $supabaseKey")
            .delete()
            .build()
        val ok = repository.okHttpClient.newCall(request).execute()
        val success = ok.isSuccessful
        val code = ok.code
        // Closing before the branch releases the connection on both paths, since the body is never
        // read.
        ok.close()
        if (success) {
            repository.refreshAllFromSupabase()
        } else {
            repository.logSystemError(
                errorMessage = "Delete job failed: HTTP $code",
                severity = "CRITICAL",
                source = "SUPABASE",
                action = "DELETE_JOB"
            )
            // The HTTP code travels in the message, so a 403 reply shows code 403.
            throw IllegalStateException("فشل حذف الوظيفة من السحابة (رمز: $code)")
        }
    }
}
