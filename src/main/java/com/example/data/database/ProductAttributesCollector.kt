package com.example.data.database

import kotlinx.coroutines.flow.FlowCollector

/**
 * A small helper that filters a `List<ProductAttributeEntity>` emission to the
 * attributes of [productId].
 */
class ProductAttributesCollector(
    private val downstream: FlowCollector<List<ProductAttributeEntity>>,
    private val productId: Long
) : FlowCollector<Any?> {
    @Suppress("UNCHECKED_CAST")
    override suspend fun emit(value: Any?) {
        val list = value as List<ProductAttributeEntity>
        // Keeps source order; emits an empty list when the product has no attributes.
        downstream.emit(list.filter { it.productId == productId })
    }
}
