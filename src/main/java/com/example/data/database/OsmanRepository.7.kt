package com.example.data.database

import com.example.data.auth.SupabaseConfig
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.WebSocket

/**
 * Repository that keeps in-memory StateFlow copies of each table and writes products through the
 * Supabase REST API with blocking OkHttp calls. Every network method therefore switches to
 * Dispatchers.IO.
 */
class OsmanRepository {
    private val okHttpClient = OkHttpClient()

    // In-memory state flows
    private val _usersFlow = MutableStateFlow<List<UserEntity>>(emptyList())
    private val _pagesFlow = MutableStateFlow<List<PageEntity>>(emptyList())
    private val _productsFlow = MutableStateFlow<List<ProductEntity>>(emptyList())
    private val _productImagesFlow = MutableStateFlow<List<ProductImageEntity>>(emptyList())
    private val _productAttributesFlow = MutableStateFlow<List<ProductAttributeEntity>>(emptyList())
    private val _productReactionsFlow = MutableStateFlow<List<ProductReactionEntity>>(emptyList())
    private val _statusesFlow = MutableStateFlow<List<StatusEntity>>(emptyList())
    private val _statusAnalyticsFlow = MutableStateFlow<List<StatusAnalyticsEntity>>(emptyList())
    private val _deviceSessionsFlow = MutableStateFlow<List<DeviceSessionEntity>>(emptyList())

    /**
     * null means no metrics have been set yet. This is distinct from an empty map.
     */
    private val _dashboardMetricsFlow = MutableStateFlow<Map<String, Int>?>(null)

    private val _systemLogsFlow = MutableStateFlow<List<SystemLogEntity>>(emptyList())
    private val _apiResponseLogsFlow = MutableStateFlow<List<ApiResponseEntity>>(emptyList())

    private val _isRealtimeConnected = MutableStateFlow(false)

    private val _isOtpVerified = MutableStateFlow(false)
    private var _otpExpiryTime = 0L

    private var realtimeWebSocket: WebSocket? = null
    private var wsRefCounter = 1
    private var heartbeatJob: Job? = null

    private val _locationsFlow = MutableStateFlow<List<RegisteredLocationEntity>>(emptyList())
    private val _attendanceFlow = MutableStateFlow<List<AttendanceEntity>>(emptyList())

    suspend fun createProduct(
        pageId: Long,
        title: String,
        description: String,
        price: Double,
        currency: String,
        availability: String,
        images: List<String>,
        attributes: List<Pair<String, String>>
    ): Long = withContext(Dispatchers.IO) {
        val url = SupabaseConfig.getUrl()
        val key = SupabaseConfig.getKey()
        
        // Upload device-selected images concurrently
        val uploadedImages = coroutineScope {
            images.map { imgUrl ->
                async {
                    // Only local device URIs are uploaded. Any other string is assumed to be a
                    // usable remote URL and is kept unchanged.
                    if (imgUrl.startsWith("content://") || imgUrl.startsWith("file://")) {
                        uploadImage(imgUrl)
                    } else {
                        imgUrl
                    }
                }
            }.awaitAll().filterNotNull()
        }

        // Create Product on Supabase REST API server
        val productJson = org.json.JSONObject().apply {
            put("page_id", pageId)
            put("title", title)
            put("description", description)
            put("price", price)
            put("currency", currency)
            put("availability", availability)
            put("likes_count", 0)
            put("dislikes_count", 0)
            put("type", "product")
            put("is_deleted", false)
        }

        val reqBuilder = okhttp3.Request.Builder()
            .url("$url/rest/v1/products")
            .addHeader("apikey", key)
            .addHeader("Authorization", "Bearer $key")
            .addHeader("Prefer", "return=representation")

        // return=representation makes the server answer with a JSON array of the inserted rows.
        // The id is read from that array below.
        val requestBody = productJson.toString().toRequestBody("application/json".toMediaType())
        val request = reqBuilder.post(requestBody).build()
        val response = okHttpClient.newCall(request).execute()
        val resOk = response.isSuccessful
        val resCode = response.code
        // The body is read into a string and status values are captured before close, because a
        // closed response body can no longer be read.
        val resStr = response.body?.string() ?: ""
        response.close()

        // A non-2xx reply aborts before any image or attribute row is written, so no child rows
        // point at a missing product.
        if (!resOk) {
            logSystemError("CRITICAL", source = "SUPABASE", action = "CREATE_PRODUCT", errorCode = resCode, message = "Failed to create product: HTTP $resCode $resStr")
            throw IllegalStateException("فشل إضافة المنتج في السحابة (رمز: $resCode)")
        }

        // If the response body is blank or holds no rows, the current time in milliseconds becomes
        // the product id. The same happens when the first row has no "id" field.
        var newServerProductId = System.currentTimeMillis()
        if (resStr.isNotBlank()) {
            val arr = org.json.JSONArray(resStr)
            if (arr.length() > 0) {
                newServerProductId = arr.getJSONObject(0).optLong("id", newServerProductId)
            }
        }

        // Now add product images and attributes referencing the new Product ID
        coroutineScope {
            // Insert images
            uploadedImages.forEachIndexed { idx, imageUrl ->
                async {
                    val imgJson = org.json.JSONObject().apply {
                        put("product_id", newServerProductId)
                        put("image_url", imageUrl)
                        // Example: for three surviving images, index 0 is main and display_order
                        // runs 0, 1, 2.
                        put("is_main", idx == 0)
                        put("display_order", idx)
                    }
                    val req = okhttp3.Request.Builder()
                        .url("$url/rest/v1/product_images")
                        .addHeader("apikey", key)
                        .addHeader("Authorization", "Bearer $key")
                        .addHeader("Prefer", "return=minimal")
                        .post(imgJson.toString().toRequestBody("application/json".toMediaType()))
                        .build()
                    try {
                        okHttpClient.newCall(req).execute().close()
                    } catch (_: Exception) {}
                }
            }

            // Insert attributes
            attributes.forEachIndexed { idx, attr ->
                async {
                    val attrJson = org.json.JSONObject().apply {
                        put("product_id", newServerProductId)
                        put("attribute_name", attr.first)
                        put("attribute_value", attr.second)
                        put("display_order", idx)
                    }
                    val req = okhttp3.Request.Builder()
                        .url("$url/rest/v1/product_attributes")
                        .addHeader("apikey", key)
                        .addHeader("Authorization", "Bearer $key")
                        .addHeader("Prefer", "return=minimal")
                        .post(attrJson.toString().toRequestBody("application/json".toMediaType()))
                        .build()
                    try {
                        okHttpClient.newCall(req).execute().close()
                    } catch (_: Exception) {}
                }
            }
        }

        // The local flows are rebuilt from the server rather than patched, so they reflect
        // whatever child rows actually landed.
        refreshAllFromSupabase()
        newServerProductId
    }

    suspend fun updateProduct(
        productId: Long,
        title: String,
        description: String,
        price: Double,
        currency: String,
        availability: String,
        images: List<String>,
        attributes: List<Pair<String, String>>
    ) = withContext(Dispatchers.IO) {
        val url = SupabaseConfig.getUrl()
        val key = SupabaseConfig.getKey()

        // 1) Process new image uploads
        val resolvedImages = coroutineScope {
            images.map { imgUrl ->
                async {
                    if (imgUrl.startsWith("content://") || imgUrl.startsWith("file://")) {
                        uploadImage(imgUrl)
                    } else {
                        imgUrl
                    }
                }
            }.awaitAll().filterNotNull()
        }
        
        // Patch product fields
        val patchJson = org.json.JSONObject().apply {
            put("title", title)
            put("description", description)
            put("price", price)
            put("currency", currency)
            put("availability", availability)
        }

        val patchReq = okhttp3.Request.Builder()
            .url("$url/rest/v1/products?id=eq.$productId")
            .addHeader("apikey", key)
            .addHeader("Authorization", "Bearer $key")
            .addHeader("Prefer", "return=minimal")
            .patch(patchJson.toString().toRequestBody("application/json".toMediaType()))
            .build()
        
        // Only a thrown exception aborts the update here. It is logged and rethrown, so no delete
        // or re-insert runs after a network failure.
        try {
            val res = okHttpClient.newCall(patchReq).execute()
            res.close()
        } catch (e: Exception) {
            logSystemError("CRITICAL", source = "SUPABASE", action = "UPDATE_PRODUCT", message = "PATCH Products error: ${e.message}")
            throw e
        }

        // Delete current product images and attributes, and replace them
        val delImgReq = okhttp3.Request.Builder()
            .url("$url/rest/v1/product_images?product_id=eq.$productId")
            .addHeader("apikey", key)
            .addHeader("Authorization", "Bearer $key")
            .addHeader("Prefer", "return=minimal")
            .delete().build()
        try { okHttpClient.newCall(delImgReq).execute().close() } catch (_: Exception) {}

        val delAttrReq = okhttp3.Request.Builder()
            .url("$url/rest/v1/product_attributes?product_id=eq.$productId")
            .addHeader("apikey", key)
            .addHeader("Authorization", "Bearer $key")
            .addHeader("Prefer", "return=minimal")
            .delete().build()
        try { okHttpClient.newCall(delAttrReq).execute().close() } catch (_: Exception) {}

        // Re-insert new images and attributes
        coroutineScope {
            resolvedImages.forEachIndexed { idx, imgUrl ->
                async {
                    val imgJson = org.json.JSONObject().apply {
                        put("product_id", productId)
                        put("image_url", imgUrl)
                        put("is_main", idx == 0)
                        put("display_order", idx)
                    }
                    val req = okhttp3.Request.Builder()
                        .url("$url/rest/v1/product_images")
                        .addHeader("apikey", key)
                        .addHeader("Authorization", "Bearer $key")
                        .addHeader("Prefer", "return=minimal")
                        .post(imgJson.toString().toRequestBody("application/json".toMediaType()))
                        .build()
                    try { okHttpClient.newCall(req).execute().close() } catch (_: Exception) {}
                }
            }

            attributes.forEachIndexed { idx, attr ->
                async {
                    val attrJson = org.json.JSONObject().apply {
                        put("product_id", productId)
                        put("attribute_name", attr.first)
                        put("attribute_value", attr.second)
                        put("display_order", idx)
                    }
                    val req = okhttp3.Request.Builder()
                        .url("$url/rest/v1/product_attributes")
                        .addHeader("apikey", key)
                        .addHeader("Authorization", "Bearer $key")
                        .addHeader("Prefer", "return=minimal")
                        .post(attrJson.toString().toRequestBody("application/json".toMediaType()))
                        .build()
                    try { okHttpClient.newCall(req).execute().close() } catch (_: Exception) {}
                }
            }
        }

        refreshAllFromSupabase()
    }

    suspend fun deleteProduct(productId: Long) = withContext(Dispatchers.IO) {
        val url = SupabaseConfig.getUrl()
        val key = SupabaseConfig.getKey()

        // Remove from local state
        _productsFlow.value = _productsFlow.value.filter { it.id != productId }
        _productImagesFlow.value = _productImagesFlow.value.filter { it.productId != productId }
        _productAttributesFlow.value = _productAttributesFlow.value.filter { it.productId != productId }
        _productReactionsFlow.value = _productReactionsFlow.value.filter { it.productId != productId }

        // Supabase source API Deletion
        try {
            okhttp3.Request.Builder()
                .url("$url/rest/v1/product_images?product_id=eq.$productId")
                .addHeader("apikey", key).addHeader("Authorization", "Bearer $key")
                .delete().build().let { okHttpClient.newCall(it).execute().close() }
        } catch (_: Exception) {}

        try {
            okhttp3.Request.Builder()
                .url("$url/rest/v1/product_attributes?product_id=eq.$productId")
                .addHeader("apikey", key).addHeader("Authorization", "Bearer $key")
                .delete().build().let { okHttpClient.newCall(it).execute().close() }
        } catch (_: Exception) {}

        try {
            okhttp3.Request.Builder()
                .url("$url/rest/v1/product_reactions?product_id=eq.$productId")
                .addHeader("apikey", key).addHeader("Authorization", "Bearer $key")
                .delete().build().let { okHttpClient.newCall(it).execute().close() }
        } catch (_: Exception) {}

        val deleteReq = okhttp3.Request.Builder()
            .url("$url/rest/v1/products?id=eq.$productId")
            .addHeader("apikey", key)
            .addHeader("Authorization", "Bearer $key")
            .delete()
            .build()
        
        // Unlike the child deletes, this call is not wrapped. A network exception propagates to
        // the caller with the local state already pruned.
        val res = okHttpClient.newCall(deleteReq).execute()
        val resOk = res.isSuccessful
        val resCode = res.code
        res.close()

        // 404 is treated as success, since the product is then already absent on the server.
        if (!resOk && resCode != 404) {
            logSystemError("CRITICAL", source = "SUPABASE", action = "DELETE_PRODUCT", message = "Delete product failed: HTTP $resCode")
            throw IllegalStateException("فشل حذف المنتج من السحابة (رمز: $resCode)")
        }

        // Refresh lists from backend
        refreshAllFromSupabase()
    }

    suspend fun softDeleteProduct(productId: Long) = withContext(Dispatchers.IO) {
        // If the product is not in the local list, a placeholder title is used only for the log
        // message, and the map below changes nothing.
        val curProd = _productsFlow.value.find { it.id == productId }
        val oldTitle = curProd?.title ?: "منتج غير معروف"
        // Soft delete changes only the in-memory isDeleted flag. No request is sent to the server.
        _productsFlow.value = _productsFlow.value.map {
            if (it.id == productId) it.copy(isDeleted = true) else it
        }
        logAdminActivity("تم حذف منتج للأرشيف: $oldTitle", "عطّل المنتج عن العرض وأضافه ض سلة المهملات", false, "SYSTEM")
    }

    suspend fun restoreProduct(productId: Long) = withContext(Dispatchers.IO) {
        val curProd = _productsFlow.value.find { it.id == productId }
        val oldTitle = curProd?.title ?: "منتج غير معروف"
        // Restore is the local inverse of softDeleteProduct and also sends no request.
        _productsFlow.value = _productsFlow.value.map {
            if (it.id == productId) it.copy(isDeleted = false) else it
        }
        logAdminActivity("تم استعادة منتج من الأرشيف: $oldTitle", "تفعيل ظهور المنتج في المتجر", true, "SYSTEM")
    }

    fun getAttributesForPage(pageId: Long): Flow<List<PageAttributeEntity>> = flowOf(emptyList())
    suspend fun savePageAttributes(pageId: Long, attributes: List<PageAttributeEntity>) {}
    suspend fun addPageAttribute(pageId: Long, name: String, value: String, type: String) {}
}
