/*
 * Fetches job postings from the Supabase REST API, highest id first, and replaces the repository's
 * job postings flow with the parsed list. An empty array clears the flow, but an error status,
 * blank body or exception keeps the old value.
 */
package com.example.data.database

import android.util.Log
import okhttp3.Request
import org.json.JSONArray

// Job Postings
internal suspend fun OsmanRepository.fetchJobPostings(supabaseUrl: String, supabaseKey: String) {
    try {
        val req = Request.Builder().url("$supabaseUrl/rest/v1/job_postings?select=*&order=id.desc").addHeader("apikey", supabaseKey).addHeader("Authorization", "Bearer $supabaseKey").get().build()
        okHttpClient.newCall(req).execute().use { response ->
            if (response.isSuccessful) {
                val body = response.body?.string() ?: ""
                // A blank response leaves the current value untouched; an empty array empties it
                if (body.isNotBlank()) {
                    val arr = JSONArray(body)
                    val list = mutableListOf<JobPostingEntity>()
                    for (i in 0 until arr.length()) {
                        val o = arr.getJSONObject(i)
                        // A missing id or page_id reads as 0 and missing text fields as empty
                        // strings. A missing pay_cycle falls back to the fixed default literal.
                        list.add(JobPostingEntity(o.optLong("id"), o.optLong("page_id"), o.optString("job_title"), o.optString("job_description"), o.optString("work_hours"), o.optString("salary"), o.optString("pay_cycle", "شهري")))
                    }
                    _jobPostingsFlow.value = list
                }
            }
        }
    } catch (e: Exception) { Log.w("OSMAN_SYNC", "Job Postings fetch: ${e.message}") }
}
