package com.example.data.database

import com.example.data.auth.SupabaseConfig
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.Request

/** يحذف رسائل المحادثة بين مستخدمَين محلياً ثم من Supabase في الاتجاهين. */
internal class ChatHistoryDeleter(
    private val user1: String,
    private val user2: String,
    private val repository: OsmanRepository,
) {
    suspend fun perform() {
        val u1 = user1.trim()
        val u2 = user2.trim()
        // Local messages in both directions are removed first, matching trimmed ids ignoring case;
        // they stay removed if the remote deletes fail.
        // The next refresh brings back what the server kept, and perform throws.
        val currentList = repository._chatMessagesFlow.value
        repository._chatMessagesFlow.value = currentList.filter {
            !((it.senderId.equals(u1, ignoreCase = true) && it.receiverId.equals(u2, ignoreCase = true)) ||
              (it.senderId.equals(u2, ignoreCase = true) && it.receiverId.equals(u1, ignoreCase = true)))
        }
        try {
            val supabaseUrl = SupabaseConfig.url
            val supabaseKey = SupabaseConfig.key

            // addQueryParameter percent-encodes the ids, so an & cannot split the filter.
            val delEndpoint1 = "$supabaseUrl/rest/v1/chat_messages".toHttpUrl().newBuilder()
                .addQueryParameter("sender_id", "eq.$u1")
                .addQueryParameter("receiver_id", "eq.$u2")
                .build()
            val delReq1 = Request.Builder()
                .url(delEndpoint1)
                .addHeader("apikey", supabaseKey)
                .addHeader("Authorization", "Bearer $supabaseKey")
                .delete()
                .build()
            // Swallowing this failure lets the reverse direction still be attempted.
            val ok1 = try { repository.okHttpClient.newCall(delReq1).execute().use { it.isSuccessful } } catch (e: Exception) { false }

            val delEndpoint2 = "$supabaseUrl/rest/v1/chat_messages".toHttpUrl().newBuilder()
                .addQueryParameter("sender_id", "eq.$u2")
                .addQueryParameter("receiver_id", "eq.$u1")
                .build()
            val delReq2 = Request.Builder()
                .url(delEndpoint2)
                .addHeader("apikey", supabaseKey)
                .addHeader("Authorization", "Bearer $supabaseKey")
                .delete()
                .build()
            // A failure in either direction reaches the caller.
            val ok2 = repository.okHttpClient.newCall(delReq2).execute().use { it.isSuccessful }
            check(ok1 && ok2)
        } catch (e: Exception) {
            throw IllegalStateException("تعذر حذف المحادثة من السحابة", e)
        }
    }
}
