package com.example.data.database

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.map
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

class OsmanRepository {
    private val okHttpClient = OkHttpClient()

    suspend fun updateUserProfileAdmin(user: UserEntity): Any = withContext(Dispatchers.IO) {
        // Update local flow
        val currentProfiles = _userProfilesFlow.value.toMutableList()
        // This is an upsert by id: an existing entry is replaced in place, and an unknown id is
        // appended at the end.
        val idx = currentProfiles.indexOfFirst { it.id == user.id }
        if (idx != -1) {
            currentProfiles[idx] = user
        } else {
            currentProfiles.add(user)
        }
        // The local flow is updated before the request, so the UI shows the change even if the
        // PATCH fails; any exception is caught and dropped.
        _userProfilesFlow.value = currentProfiles

        // Sync to Supabase
        try {
            val supabaseUrl = com.example.data.auth.SupabaseConfig.url
            val supabaseKey = com.example.data.auth.SupabaseConfig.key
            val body = JSONObject().apply {
                put("id", user.id.toString())
                put("current_status", user.currentStatus)
                put("country", user.country)
                put("amolalar", user.amolalar)
            }
            val request = Request.Builder()
                .url("$supabaseUrl/rest/v1/user_profiles?id=eq.${user.id}")
                .addHeader("apikey", supabaseKey)
                .addHeader("Authorization", "Bearer $supabaseKey")
                .patch(body.toString().toRequestBody("application/json".toMediaType()))
                .build()
            // The response is closed only to release the connection; its status is not checked, so
            // a non-2xx reply looks the same as success.
            okHttpClient.newCall(request).execute().close()
        } catch (e: Exception) {}
    }

    /**
     * Updates run one at a time, each awaited before the next. An empty list does nothing.
     */
    suspend fun bulkChangeUserStatus(userIds: List<String>, status: String) {
        userIds.forEach { id ->
            updateUserStatus(id, status)
        }
    }

    suspend fun bulkSoftDeleteUsers(userIds: List<String>) {
        userIds.forEach { id ->
            softDeleteUser(id)
        }
    }

    suspend fun bulkDeleteUsersPermanently(userIds: List<String>) {
        userIds.forEach { id ->
            deleteUserPermanently(id)
        }
    }

    // --- Chat Messages ---
    private val _chatMessagesFlow = MutableStateFlow<List<ChatMessageEntity>>(emptyList())
    val allChatMessages: StateFlow<List<ChatMessageEntity>> = _chatMessagesFlow.asStateFlow()

    /**
     * The result includes both directions, so swapping user1 and user2 gives the same list, oldest
     * first.
     */
    fun getChatMessagesBetween(user1: String, user2: String): Flow<List<ChatMessageEntity>> {
        return _chatMessagesFlow.map { list ->
            list.filter { (it.senderId == user1 && it.receiverId == user2) || (it.senderId == user2 && it.receiverId == user1) }
                .sortedBy { it.timestamp }
        }
    }

    suspend fun sendChatMessage(senderId: String, receiverId: String, messageText: String) = withContext(Dispatchers.IO) {
        val newMessage = ChatMessageEntity(
            senderId = senderId,
            receiverId = receiverId,
            messageText = messageText,
            timestamp = System.currentTimeMillis(),
            isRead = false
        )
        // A new list is assigned instead of mutating the old one, so the StateFlow sees an unequal
        // value and emits.
        _chatMessagesFlow.value = _chatMessagesFlow.value + newMessage

        // Simulated admin auto-reply to messages sent to the admin
        if (senderId != "ADMIN" && receiverId == "ADMIN") {
            val replies = listOf(
                "Salom! Xush kelibsiz! Sizning murojaatingiz adminga yetkazildi.",
                "Mashqlar rejangizga qo'shganingiz uchun rahmat, ishlaringizga omad!",
                "Siz oson yo'l paketini tanladingiz, to'lovni sozlab bo'ldi.",
                "Kerakli daliliyona materiallarni tez orada yuklab beramiz!"
            )
            val aiReply = ChatMessageEntity(
                senderId = "ADMIN",
                receiverId = senderId,
                messageText = replies.random(),
                timestamp = System.currentTimeMillis() + 1000,
                isRead = true
            )
            _chatMessagesFlow.value = _chatMessagesFlow.value + aiReply
        }
    }

    /**
     * Only one direction is marked: messages from senderId to receiverId. Replies the other way
     * keep their flag.
     */
    suspend fun markChatAsRead(senderId: String, receiverId: String) = withContext(Dispatchers.IO) {
        val list = _chatMessagesFlow.value.map { msg ->
            if (msg.senderId == senderId && msg.receiverId == receiverId) {
                msg.copy(isRead = true)
            } else {
                msg
            }
        }
        _chatMessagesFlow.value = list
    }

    suspend fun deleteChatHistoryBetween(user1: String, user2: String) = withContext(Dispatchers.IO) {
        val updatedList = _chatMessagesFlow.value.filterNot {
            (it.senderId == user1 && it.receiverId == user2) || (it.senderId == user2 && it.receiverId == user1)
        }
        _chatMessagesFlow.value = updatedList
    }

    suspend fun markAllAdminChatsAsRead() = withContext(Dispatchers.IO) {
        val list = _chatMessagesFlow.value.map { msg ->
            if (msg.receiverId.equals("ADMIN", ignoreCase = true)) {
                msg.copy(isRead = true)
            } else {
                msg
            }
        }
        _chatMessagesFlow.value = list

        // Update Supabase Cloud DB
        try {
            val supabaseUrl = com.example.data.auth.SupabaseConfig.url
            val supabaseKey = com.example.data.auth.SupabaseConfig.key
            val body = JSONObject().apply {
                put("is_read", true)
            }
            val request = Request.Builder()
                .url("$supabaseUrl/rest/v1/chat_messages?receiver_id=eq.ADMIN")
                .addHeader("apikey", supabaseKey)
                .addHeader("Authorization", "Bearer $supabaseKey")
                .patch(body.toString().toRequestBody("application/json".toMediaType()))
                .build()
            okHttpClient.newCall(request).execute().close()
        } catch (e: Exception) {}
    }

    fun getUnreadAdminMessagesCount(): Flow<Int> {
        return _chatMessagesFlow.map { list ->
            list.count { it.receiverId.equals("ADMIN", ignoreCase = true) && !it.isRead }
        }
    }

    // --- Admin Access Logs ---
    private val _adminAccessLogsFlow = MutableStateFlow<List<AdminAccessLogEntity>>(emptyList())

    /**
     * This only posts to the remote table; _adminAccessLogsFlow is never updated here.
     */
    suspend fun logAdminAccess(username: String, status: String, ip: String = "Android", device: String = "Android Device") = withContext(Dispatchers.IO) {
        try {
            val supabaseUrl = com.example.data.auth.SupabaseConfig.url
            val supabaseKey = com.example.data.auth.SupabaseConfig.key
            val body = JSONObject().apply {
                put("username", username)
                put("status", status)
                put("ip_address", ip)
                put("device_name", device)
                // This is the client clock in epoch milliseconds, not a server time.
                put("timestamp", System.currentTimeMillis())
            }
            val request = Request.Builder()
                .url("$supabaseUrl/rest/v1/admin_access_logs")
                .addHeader("apikey", supabaseKey)
                .addHeader("Authorization", "Bearer $supabaseKey")
                .post(body.toString().toRequestBody("application/json".toMediaType()))
                .build()
            okHttpClient.newCall(request).execute().close()
        } catch (e: Exception) {}
    }

    fun getAdminAccessLogs(): Flow<List<AdminAccessLogEntity>> = _adminAccessLogsFlow.asStateFlow()

    // --- App Components Management ---
    private val _appComponentsFlow = MutableStateFlow<List<AppComponentEntity>>(emptyList())

    fun getAppComponents(): Flow<List<AppComponentEntity>> = _appComponentsFlow.asStateFlow()

    suspend fun updateAppComponentVisibility(id: Long, isVisible: Boolean) {
        // No-op
    }

    suspend fun updateAppComponentStyle(id: Long, colorHex: String, radiusDp: Int) {
        // No-op
    }

    // --- Jobs ---
    private val _jobPostingsFlow = MutableStateFlow<List<JobPostingEntity>>(emptyList())

    fun getJobsForPage(pageId: Long): Flow<List<JobPostingEntity>> {
        return _jobPostingsFlow.map { list ->
            list.filter { it.pageId == pageId && !it.isOpen }.sortedByDescending { it.postedDate }
        }
    }

}
