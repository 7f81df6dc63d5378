package com.example.data.database

import com.example.data.auth.SupabaseConfig
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

class OsmanRepository {
    private val okHttpClient = OkHttpClient()
    private val _pagesFlow = MutableStateFlow<List<PageEntity>>(emptyList())
    private val _productsFlow = MutableStateFlow<List<ProductEntity>>(emptyList())
    private val _productImagesFlow = MutableStateFlow<List<ProductImageEntity>>(emptyList())
    private val _productAttributesFlow = MutableStateFlow<List<ProductAttributeEntity>>(emptyList())
    private val _productReactionsFlow = MutableStateFlow<List<ProductReactionEntity>>(emptyList())
    private val _favoritesFlow = MutableStateFlow<List<FavoriteEntity>>(emptyList())
    private val _reportsFlow = MutableStateFlow<List<ReportEntity>>(emptyList())
    private val _jobPostingsFlow = MutableStateFlow<List<JobPostingEntity>>(emptyList())

    suspend fun togglePageVisibility(pageId: Long): Boolean {
        return withContext(Dispatchers.IO) {
            val page = getPageSync(pageId) ?: return@withContext false
            val supabaseUrl = SupabaseConfig.url
            val supabaseKey = SupabaseConfig.key

            val json = JSONObject().apply { put("is_visible", !page.isVisible) }
            val req = Request.Builder()
                .url("$supabaseUrl/rest/v1/pages?id=eq.$pageId")
                .addHeader("apikey", supabaseKey)
                .addHeader("Authorization", "Bearer $supabaseKey")
                .patch(json.toString().toRequestBody("application/json".toMediaType()))
                .build()
            val response = okHttpClient.newCall(req).execute()
            val success = response.isSuccessful
            response.close()
            if (success) refreshAllFromSupabase()
            success
        }
    }

    suspend fun softDeletePage(pageId: Long) = withContext(Dispatchers.IO) {
        softDeletePageBody(pageId, this@OsmanRepository)
    }

    suspend fun restorePage(pageId: Long) = withContext(Dispatchers.IO) {
        restorePageBody(pageId, this@OsmanRepository)
    }

    suspend fun deletePage(pageId: Long) = withContext(Dispatchers.IO) {
        val supabaseUrl = SupabaseConfig.url
        val supabaseKey = SupabaseConfig.key

        val prods = _productsFlow.value.filter { it.pageId == pageId }
        val prodIds = prods.map { it.id }

        // Optimistic delete
        _pagesFlow.value = _pagesFlow.value.filter { it.id != pageId }
        _productsFlow.value = _productsFlow.value.filter { it.pageId != pageId }
        _favoritesFlow.value = _favoritesFlow.value.filter { it.pageId != pageId }
        _reportsFlow.value = _reportsFlow.value.filter { it.pageId != pageId }
        _jobPostingsFlow.value = _jobPostingsFlow.value.filter { it.pageId != pageId }

        // Dependent rows are removed first; failures here are ignored
        for (pId in prodIds) {
            try {
                val delPImg = Request.Builder().url("$supabaseUrl/rest/v1/product_images?product_id=eq.$pId")
                    .addHeader("apikey", supabaseKey).addHeader("Authorization", "Bearer $supabaseKey").delete().build()
                okHttpClient.newCall(delPImg).execute().close()
            } catch (ignored: Exception) {}

            try {
                val delPAttr = Request.Builder().url("$supabaseUrl/rest/v1/product_attributes?product_id=eq.$pId")
                    .addHeader("apikey", supabaseKey).addHeader("Authorization", "Bearer $supabaseKey").delete().build()
                okHttpClient.newCall(delPAttr).execute().close()
            } catch (ignored: Exception) {}

            try {
                val delPReact = Request.Builder().url("$supabaseUrl/rest/v1/product_reactions?product_id=eq.$pId")
                    .addHeader("apikey", supabaseKey).addHeader("Authorization", "Bearer $supabaseKey").delete().build()
                okHttpClient.newCall(delPReact).execute().close()
            } catch (ignored: Exception) {}

            try {
                val delP = Request.Builder().url("$supabaseUrl/rest/v1/products?id=eq.$pId")
                    .addHeader("apikey", supabaseKey).addHeader("Authorization", "Bearer $supabaseKey").delete().build()
                okHttpClient.newCall(delP).execute().close()
            } catch (ignored: Exception) {}
        }

        try {
            val delPageAttr = Request.Builder().url("$supabaseUrl/rest/v1/page_attributes?page_id=eq.$pageId")
                .addHeader("apikey", supabaseKey).addHeader("Authorization", "Bearer $supabaseKey").delete().build()
            okHttpClient.newCall(delPageAttr).execute().close()
        } catch (ignored: Exception) {}

        try {
            val delJobs = Request.Builder().url("$supabaseUrl/rest/v1/job_postings?page_id=eq.$pageId")
                .addHeader("apikey", supabaseKey).addHeader("Authorization", "Bearer $supabaseKey").delete().build()
            okHttpClient.newCall(delJobs).execute().close()
        } catch (ignored: Exception) {}

        try {
            val delFav = Request.Builder().url("$supabaseUrl/rest/v1/favorites?page_id=eq.$pageId")
                .addHeader("apikey", supabaseKey).addHeader("Authorization", "Bearer $supabaseKey").delete().build()
            okHttpClient.newCall(delFav).execute().close()
        } catch (ignored: Exception) {}

        try {
            val delRep = Request.Builder().url("$supabaseUrl/rest/v1/reports?page_id=eq.$pageId")
                .addHeader("apikey", supabaseKey).addHeader("Authorization", "Bearer $supabaseKey").delete().build()
            okHttpClient.newCall(delRep).execute().close()
        } catch (ignored: Exception) {}

        try {
            val delStats = Request.Builder().url("$supabaseUrl/rest/v1/page_daily_stats?page_id=eq.$pageId")
                .addHeader("apikey", supabaseKey).addHeader("Authorization", "Bearer $supabaseKey").delete().build()
            okHttpClient.newCall(delStats).execute().close()
        } catch (ignored: Exception) {}

        val req = Request.Builder()
            .url("$supabaseUrl/rest/v1/pages?id=eq.$pageId")
            .addHeader("apikey", supabaseKey)
            .addHeader("Authorization", "Bearer $supabaseKey")
            .delete().build()
        val response = okHttpClient.newCall(req).execute()
        val ok = response.isSuccessful
        val code = response.code
        response.close()
        if (!ok && code != 404) {
            logSystemError(
                errorLevel = "CRITICAL",
                errorOrigin = "SUPABASE",
                errorMessage = "Delete page failed: HTTP $code",
                actionName = "DELETE_PAGE"
            )
            throw IllegalStateException("فشل حذف الصفحة نهائياً من السحابة (رمز: $code)")
        }

        refreshAllFromSupabase()
    }

    fun getAllActiveProducts(): Flow<List<ProductEntity>> = combine(
        _productsFlow,
        _productReactionsFlow
    ) { products, reactions -> getAllActiveProductsTransform(products, reactions) }

    fun getProductsByPage(pageId: Long): Flow<List<ProductEntity>> = combine(
        _productsFlow,
        _productReactionsFlow
    ) { products, reactions -> getProductsByPageTransform(products, reactions, pageId) }
    fun getAllProductsByPageIncludeDeleted(pageId: Long): Flow<List<ProductEntity>> = combine(
        _productsFlow,
        _productReactionsFlow
    ) { products, reactions -> getAllProductsByPageIncludeDeletedTransform(products, reactions, pageId) }

    fun getProduct(productId: Long): Flow<ProductEntity?> = combine(
        _productsFlow,
        _productReactionsFlow
    ) { products, reactions -> getProductTransform(products, reactions, productId) }

    fun getProductImages(productId: Long): Flow<List<ProductImageEntity>> {
        return _productImagesFlow.map { images -> images.filter { it.productId == productId } }
    }

    fun getProductAttributes(productId: Long): Flow<List<ProductAttributeEntity>> {
        return _productAttributesFlow.map { attributes -> attributes.filter { it.productId == productId } }
    }

}
