package com.example.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.example.data.database.PageEntity
import com.example.data.database.ProductEntity
import com.example.ui.theme.AmberPrimary
import com.example.ui.theme.DividerGray
import com.example.ui.theme.GreenSuccess
import com.example.ui.theme.RedError
import com.example.ui.theme.TextGray
import com.example.ui.theme.TextWhite
import kotlinx.coroutines.CoroutineScope

/** Every page including archived ones, archive/restore, and each page's products including archived ones. */
@Composable
fun AdminPagesSection(viewModel: MainViewModel) {
    val pages by remember { viewModel.repository.allPagesIncludeDeleted }.collectAsStateWithLifecycle(initialValue = emptyList())
    var openPageId by remember { mutableStateOf<Long?>(null) }
    var productToDelete by remember { mutableStateOf<ProductEntity?>(null) }
    val scope = rememberCoroutineScope()

    if (pages.isEmpty()) AdminEmptyText("لا توجد صفحات")
    LazyColumn(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        items(pages, key = { it.id }) { page ->
            AdminPageCard(viewModel, scope, page, expanded = openPageId == page.id,
                onToggleProducts = { openPageId = if (openPageId == page.id) null else page.id },
                onDeleteProduct = { productToDelete = it })
        }
    }

    productToDelete?.let { product ->
        AdminConfirmDialog(
            title = "حذف المنتج",
            text = "سيُحذف المنتج \"${product.title}\" وصوره وخصائصه نهائياً.",
            confirmLabel = "حذف نهائياً",
            onConfirm = { scope.adminAction(viewModel, "تم حذف المنتج") { viewModel.repository.deleteProduct(product.id) } },
            onDismiss = { productToDelete = null }
        )
    }
}

@OptIn(ExperimentalLayoutApi::class)
@Composable
private fun AdminPageCard(
    viewModel: MainViewModel,
    scope: CoroutineScope,
    page: PageEntity,
    expanded: Boolean,
    onToggleProducts: () -> Unit,
    onDeleteProduct: (ProductEntity) -> Unit
) {
    val repository = viewModel.repository
    AdminCard {
        Column(modifier = Modifier.padding(12.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(page.name, color = TextWhite, fontWeight = FontWeight.Bold, fontSize = 14.sp, modifier = Modifier.weight(1f))
                if (page.isDeleted) Text("مؤرشفة", color = RedError, fontSize = 11.sp, fontWeight = FontWeight.Bold)
                else if (!page.isVisible) Text("مخفية", color = AmberPrimary, fontSize = 11.sp, fontWeight = FontWeight.Bold)
            }
            Text("صفحة #${page.id} • المالك: ${page.ownerId}", color = TextGray, fontSize = 11.sp)
            FlowRow(horizontalArrangement = Arrangement.spacedBy(4.dp)) {
                TextButton(onClick = { viewModel.navigateTo(Screen.PageDetails(page.id)) }) { Text("عرض", color = TextWhite, fontSize = 12.sp) }
                TextButton(onClick = onToggleProducts) { Text(if (expanded) "إخفاء المنتجات" else "المنتجات", color = AmberPrimary, fontSize = 12.sp) }
                if (page.isDeleted) {
                    TextButton(onClick = {
                        scope.adminAction(viewModel, "تمت استعادة الصفحة") { repository.restorePage(page.id) }
                    }) { Text("استعادة الصفحة", color = GreenSuccess, fontSize = 12.sp) }
                } else {
                    TextButton(onClick = { viewModel.softDeletePageAdmin(page.id) }) { Text("أرشفة الصفحة", color = RedError, fontSize = 12.sp) }
                }
            }
            if (expanded) {
                val products by remember(page.id) { repository.getAllProductsByPageIncludeDeleted(page.id) }
                    .collectAsStateWithLifecycle(initialValue = emptyList())
                HorizontalDivider(color = DividerGray)
                if (products.isEmpty()) Text("لا توجد منتجات", color = TextGray, fontSize = 12.sp, modifier = Modifier.padding(8.dp))
                products.forEach { product ->
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Column(modifier = Modifier.weight(1f)) {
                            Text(product.title, color = if (product.isDeleted) TextGray else TextWhite, fontSize = 13.sp)
                            Text(
                                "${product.price} ${product.currency}" + if (product.isDeleted) " • مؤرشف" else "",
                                color = if (product.isDeleted) RedError else TextGray,
                                fontSize = 11.sp
                            )
                        }
                        if (product.isDeleted) {
                            TextButton(onClick = {
                                scope.adminAction(viewModel, "تمت استعادة المنتج") { repository.restoreProduct(product.id) }
                            }) { Text("استعادة المنتج", color = GreenSuccess, fontSize = 11.sp) }
                        } else {
                            TextButton(onClick = {
                                scope.adminAction(viewModel, "تمت أرشفة المنتج") { repository.softDeleteProduct(product.id) }
                            }) { Text("أرشفة المنتج", color = AmberPrimary, fontSize = 11.sp) }
                        }
                        TextButton(onClick = { onDeleteProduct(product) }) { Text("حذف المنتج", color = RedError, fontSize = 11.sp) }
                    }
                }
            }
        }
    }
}
