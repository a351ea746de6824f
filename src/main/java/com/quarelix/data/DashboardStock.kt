/*
 * Holds a title, SKU name and stock count.
 */
package com.quarelix.data

/**
 * stock defaults to 0 and both names to empty strings.
 */
data class DashboardStock(val title: String = "", val skuName: String = "", val stock: Int = 0)
