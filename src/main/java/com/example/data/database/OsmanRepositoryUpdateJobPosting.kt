/*
 * Updates a job posting's text, hours and pay in Supabase with a PATCH filtered by `job.id`.
 * Failure is logged as CRITICAL and thrown, and success is followed by a full reload from
 * Supabase.
 */
package com.example.data.database

import com.example.data.auth.SupabaseConfig
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

suspend fun OsmanRepository.updateJobPostingBody(job: JobPostingEntity) {
        val supabaseUrl = SupabaseConfig.url
        val supabaseKey = SupabaseConfig.key
        // Only these five columns are sent, so other columns of the posting keep their stored
        // values.
        val json = JSONObject().apply {
            put("job_title", job.jobTitle)
            put("job_description", job.jobDescription)
            put("work_hours", job.workHours)
            put("salary", job.salary)
            put("pay_cycle", job.payCycle)
        }
        val req = Request.Builder()
            .url("$supabaseUrl/rest/v1/job_postings?id=eq.${job.id}")
            .addHeader("apikey", supabaseKey)
            .addHeader("Authorization", "Bearer $supabaseKey")
            .patch(json.toString().toRequestBody("application/json".toMediaType()))
            .build()
        val resp = okHttpClient.newCall(req).execute()
        val ok = resp.isSuccessful
        val code = resp.code
        resp.close()
        if (!ok) {
            logSystemError(
                severity = "CRITICAL",
                source = "SUPABASE",
                errorMessage = "Update job failed: HTTP $code",
                action = "UPDATE_JOB"
            )
            throw IllegalStateException("فشل تعديل الوظيفة في السحابة (رمز: $code)")
        }
        // The reload runs only when the PATCH succeeded, because the throw above exits first.
        refreshAllFromSupabase()
    }
