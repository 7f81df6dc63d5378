/*
 * Sends a chat message optimistically. The trimmed message is added to _chatMessagesFlow at once,
 * then POSTed to the chat_messages table, and refreshAllFromSupabase runs whether or not the post
 * worked. Failures are only logged as warnings and never thrown, so callers never see them.
 */
package com.example.data.database

import com.example.data.auth.SupabaseConfig
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

internal suspend fun OsmanRepository.sendChatMessage(senderId: String, receiverId: String, messageText: String) {
    withContext(Dispatchers.IO) {
        val url = SupabaseConfig.url; val key = SupabaseConfig.key; val ts = System.currentTimeMillis()
        val cleanSender = senderId.trim(); val cleanReceiver = receiverId.trim(); val cleanMsg = messageText.trim()
        // The check runs after trimming, so "   " is dropped with no local entry and no request.
        if (cleanMsg.isBlank()) return@withContext
        // The same millisecond value is used for both the local id and the timestamp, and
        // isDelivered starts as true.
        val newMsg = ChatMessageEntity(id = ts, senderId = cleanSender, receiverId = cleanReceiver, message = cleanMsg, isRead = false, isDelivered = true, timestamp = ts)
        // A copy of the list is extended and assigned back, so the flow's value is replaced by a
        // new list.
        val curList = _chatMessagesFlow.value.toMutableList(); curList.add(newMsg); _chatMessagesFlow.value = curList
        try {
            val jsonObj = JSONObject(); jsonObj.put("sender_id", cleanSender); jsonObj.put("receiver_id", cleanReceiver); jsonObj.put("message", cleanMsg)
            jsonObj.put("is_read", false); jsonObj.put("is_delivered", true); jsonObj.put("timestamp", ts)
            val req = Request.Builder().url("$url/rest/v1/chat_messages").addHeader("apikey", key).addHeader("Authorization", "Bearer $key")
                .post(jsonObj.toString().toRequestBody("application/json".toMediaType())).build()
            val resp = okHttpClient.newCall(req).execute(); val ok = resp.isSuccessful; val code = resp.code; resp.close()
            // A non-2xx status leaves the local entry in place and is logged with the sender and
            // the code.
            if (!ok) logSystemError("WARNING", "SUPABASE", action = "SEND_CHAT_MESSAGE", userId = cleanSender, httpStatus = code, errorMessage = "Failed to send chat message: HTTP $code")
        } catch (e: Exception) { logSystemError("WARNING", "SUPABASE", action = "SEND_CHAT_MESSAGE", userId = cleanSender, errorMessage = "Send chat message exception: ${e.message}") }
        // This line is reached on both success and failure, since neither path returns or throws.
        refreshAllFromSupabase()
    }
}
