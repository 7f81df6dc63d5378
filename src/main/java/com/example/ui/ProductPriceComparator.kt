/*
 * Sorts products with page info by ascending product price, using compareValues.
 */
package com.example.ui

class ProductPriceComparator : Comparator<ProductWithPageInfo> {
    override fun compare(a: ProductWithPageInfo, b: ProductWithPageInfo): Int {
        return compareValues(a.product.price, b.product.price)
    }
}
