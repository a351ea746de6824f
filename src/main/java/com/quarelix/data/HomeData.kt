package com.quarelix.data

/** 首页数据 */
data class HomeData(
    val categories: List<Category>,
    val recommend: List<Product>,
    val stores: List<Store>,
    val flash: List<Product> = emptyList(),
)
