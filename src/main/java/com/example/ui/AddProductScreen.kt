package com.example.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Button
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.launch

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun AddProductScreen(viewModel: MainViewModel, pageId: Long) {
    val scope = rememberCoroutineScope()
    val form = remember { ProductFormState() }
    var saving by remember { mutableStateOf(false) }

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("إضافة منتج") },
                navigationIcon = {
                    IconButton(onClick = { viewModel.navigateBack() }) {
                        Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "رجوع")
                    }
                }
            )
        }
    ) { padding ->
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(padding)
                .verticalScroll(rememberScrollState())
                .padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp)
        ) {
            ProductFormFields(form)
            Button(
                onClick = {
                    form.error()?.let {
                        viewModel.showFeedback(it, false)
                        return@Button
                    }
                    scope.launch {
                        saving = true
                        try {
                            viewModel.repository.createProduct(
                                pageId = pageId,
                                title = form.title.trim(),
                                description = form.description.trim(),
                                price = form.price.trim().toDouble(),
                                currency = form.currency.trim(),
                                availability = form.availability.trim(),
                                images = form.images.toList(),
                                attributes = form.attributes.toList()
                            )
                            viewModel.showFeedback("تمت إضافة المنتج بنجاح")
                            viewModel.navigateBack()
                        } catch (e: Exception) {
                            viewModel.showFeedback(e.message ?: "تعذر إضافة المنتج", false)
                        } finally {
                            saving = false
                        }
                    }
                },
                enabled = !saving,
                modifier = Modifier.fillMaxWidth()
            ) {
                Text(if (saving) "جارٍ الحفظ..." else "حفظ المنتج")
            }
        }
    }
}
