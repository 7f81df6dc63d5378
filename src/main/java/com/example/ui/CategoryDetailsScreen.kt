package com.example.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.ExtendedFloatingActionButton
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.data.database.PageEntity
import com.example.data.database.ProductEntity
import com.example.ui.theme.TextGray

// The category's filters, in the order the chips show them.
private val categoryFilters = listOf(
    "ALL" to "الكل",
    "NEAREST" to "الأقرب",
    "PRICE_ASC" to "الأرخص",
    "PRICE_DESC" to "الأغلى",
    "NEWEST" to "الأحدث"
)

@Composable
fun CategoryDetailsScreen(viewModel: MainViewModel, categoryId: Long) {
    val repository = viewModel.repository
    val context = LocalContext.current
    val categories by remember { repository.allActiveCategories }.collectOnMain(initialValue = emptyList())
    val pages by remember(categoryId) { repository.getPagesByCategory(categoryId) }.collectOnMain(initialValue = emptyList())
    val allProducts by remember { repository.getAllActiveProducts() }.collectOnMain(initialValue = emptyList())
    val userId by repository.activeUserId.collectOnMain(initialValue = null)
    val category = categories.find { it.id == categoryId }

    var query by remember { mutableStateOf("") }
    var filter by remember { mutableStateOf("ALL") }
    val position = remember { userPosition(context) }
    var filterState by remember { mutableStateOf(SearchFilterState("", "ALL", position.first, position.second)) }
    LaunchedEffect(query, filter) {
        filterState = CategorySearchFilterStateFunction()(query, filter, position.first, position.second)
    }
    val data = remember(filterState, pages, allProducts) { categorySearch(viewModel, filterState, pages, allProducts) }
    val pageMap = remember(pages) { pages.associateBy { it.id.toString() } }

    Scaffold(
        topBar = {
            BackTopBar(category?.nameAr ?: "تفاصيل القسم", viewModel)
        },
        floatingActionButton = {
            // Only a logged-in user can open a page in this category.
            if (userId != null) {
                ExtendedFloatingActionButton(
                    onClick = { viewModel.navigateTo(Screen.CreatePage(categoryId)) },
                    icon = { Icon(Icons.Default.Add, contentDescription = null) },
                    text = { Text("أضف صفحتك هنا") }
                )
            }
        }
    ) { padding ->
        LazyColumn(
            modifier = Modifier.fillMaxSize().padding(padding),
            contentPadding = PaddingValues(16.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp)
        ) {
            item {
                OutlinedTextField(
                    value = query,
                    onValueChange = { query = SafeInput.cleanSearch(it) },
                    placeholder = { Text("ابحث في هذا القسم...") },
                    leadingIcon = { Icon(Icons.Default.Search, contentDescription = null) },
                    singleLine = true,
                    modifier = Modifier.fillMaxWidth()
                )
            }
            item {
                LazyRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    items(categoryFilters) { (key, label) ->
                        FilterChip(selected = filter == key, onClick = { filter = key }, label = { Text(label) })
                    }
                }
            }
            item { Text("المحلات", fontWeight = FontWeight.Bold, fontSize = 16.sp) }
            if (data.matchingPages.isEmpty()) {
                item { Text("لا توجد محلات مطابقة", color = TextGray) }
            }
            items(data.matchingPages, key = { "page_${it.id}" }) { page ->
                BrowsePageCard(page, subtitle = page.address1) { viewModel.navigateTo(Screen.PageDetails(page.id)) }
            }
            item { Text("المنتجات", fontWeight = FontWeight.Bold, fontSize = 16.sp) }
            if (data.matchingProducts.isEmpty()) {
                item { Text("لا توجد منتجات مطابقة", color = TextGray) }
            }
            items(data.matchingProducts, key = { "product_${it.product.id}" }) { info ->
                BrowseProductCard(info.product, subtitle = pageMap[info.product.pageId.toString()]?.name ?: "") {
                    viewModel.navigateTo(Screen.ProductDetails(info.product.id))
                }
            }
        }
    }
}

/**
 * The category's pages and their products that match the query, ordered by the filter: nearest
 * to the filter's point, price up or down, or newest first; "ALL" keeps the fetched order.
 */
private fun categorySearch(
    viewModel: MainViewModel,
    state: SearchFilterState,
    pages: List<PageEntity>,
    allProducts: List<ProductEntity>
): CategorySearchData {
    val pageMap = pages.associateBy { it.id.toString() }
    val matchingPages = pages.filter { SmartSearchEngine.matches(state.query, it.name, it.description, it.address1, it.address2) }
    val matchingProducts = allProducts
        .filter { pageMap.containsKey(it.pageId.toString()) }
        .filter { SmartSearchEngine.matches(state.query, it.title, it.description) }
        .map { ProductWithPageInfo(it) }
    return when (state.filter) {
        "NEAREST" -> CategorySearchData(
            matchingPages.sortedWith(PageDistanceComparator(viewModel, state)),
            matchingProducts.sortedWith(CategorySearchDistanceComparator(pageMap, viewModel, state))
        )
        "PRICE_ASC" -> CategorySearchData(matchingPages, matchingProducts.sortedWith(ProductPriceComparator()))
        "PRICE_DESC" -> CategorySearchData(matchingPages, matchingProducts.sortedWith(CategorySearchPriceDescComparator()))
        "NEWEST" -> CategorySearchData(
            matchingPages.sortedWith(CategorySearchCreatedAtDescComparator()),
            matchingProducts.sortedWith(CategorySearchProductCreatedAtDescComparator())
        )
        else -> CategorySearchData(matchingPages, matchingProducts)
    }
}
