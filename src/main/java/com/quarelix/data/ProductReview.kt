package com.quarelix.data

/** 一条商品评价。 */
data class ProductReview(
    val id: String = "",
    val rating: Int = 0,
    val content: String = "",
    val anonymous: Boolean = false,
    val userName: String = "",
    val createdAt: String = "",
    val images: List<String> = emptyList(),
    val merchantReply: String = "",
    val merchantRepliedAt: String = "",
    val productId: String = "",
    val productTitle: String = "",
    val storeId: String = "",
    val storeName: String = "",
    val orderNo: String = "",
    val status: String = "visible",
    val userPhone: String = ""
)
