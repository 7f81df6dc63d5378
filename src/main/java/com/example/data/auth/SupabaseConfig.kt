package com.example.data.auth

/**
 * Read on every access, so a run can set the system properties before the first request.
 * The default URL is this machine's loopback; a trailing slash is trimmed.
 */
object SupabaseConfig {
    val url: String
        get() = System.getProperty("supabase.url", "http://127.0.0.1:54321").trimEnd('/')

    val key: String
        get() = System.getProperty("supabase.key", "local-anon-key")
}
