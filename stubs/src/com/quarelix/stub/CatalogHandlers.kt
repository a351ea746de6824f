// Backend stand-in for tests and local runs, not the real server.
package com.quarelix.stub

import com.quarelix.data.ApiException
import com.quarelix.data.Catalog
import com.quarelix.data.HomeData
import com.quarelix.data.Product
import com.quarelix.data.ReviewsPage
import com.quarelix.data.Sku
import kotlinx.coroutines.runBlocking
import org.json.JSONObject

/** Whether buyers are offered store [id]: still listed (not deleted) and open (not paused or banned). */
internal fun storeOpen(st: StandInState, id: String?) = st.stores.any { it.id == id && it.status == "open" }

/**
 * Every product buyers may meet, with whether it is on the shelf: catalogue products as their owners
 * edited them (deleted ones left out) and the products owners published (MerchantHandlers keeps both).
 */
private fun goods(st: StandInState): List<Pair<Product, Boolean>> {
    fun live(storeId: String, on: Boolean) = on && storeOpen(st, storeId)
    val catalogue = Catalog.products.filter { "deleted:${it.id}" !in st.products }.map { p ->
        val m = st.products[p.id]?.second ?: return@map p to storeOpen(st, p.store?.id)
        p.copy(title = m.title, price = m.price, cover = m.cover, skus = p.skus.map { it.copy(price = m.price, stock = m.stock) }) to
            live(p.store!!.id, m.status == "on" && m.reviewStatus == "approved")
    }
    val published = st.products.filter { (id, v) -> v.first.isNotEmpty() && Catalog.products.none { it.id == id } }.map { (_, v) ->
        val (storeId, m) = v
        Product(m.id, m.title, cover = m.cover, price = m.price, originPrice = m.price, sales = m.sales,
            categoryId = Catalog.products.firstOrNull { it.store?.id == storeId }?.categoryId.orEmpty(), store = st.allStores.first { it.id == storeId },
            skus = listOf(Sku("${m.id}_s1", "默认规格", m.price, m.stock))) to live(storeId, m.status == "on" && m.reviewStatus == "approved")
    }
    return catalogue + published
}

/** Every product a buyer's cart or order may hold (each buyer's DemoApi looks its products up here). */
internal fun allGoods(st: StandInState) = goods(st).map { it.first }

/** The products on sale: on the shelf, of an open store. */
internal fun onSale(st: StandInState) = goods(st).filter { it.second }.map { it.first }

/**
 * The buyers' catalogue, shared by every user: `home` (with the products on discount as 限时秒杀),
 * `products`, `product`, `store` list only what is on sale; `addCart` refuses a closed store's goods.
 * Review counts come from the review book through the registry.
 */
fun catalogHandlers(st: StandInState, registry: () -> Map<String, Handler>): Map<String, Handler> {
    fun withReviews(p: Product): Product {
        val s = (registry().getValue("productReviews")(null, JSONObject().put("id", p.id).put("limit", 0)) as ReviewsPage).summary
        return p.copy(reviewCount = s.count, reviewAvg = s.avg)
    }
    fun list() = onSale(st).sortedByDescending { it.sales }.map(::withReviews)
    return mapOf(
        "home" to { _, _ ->
            val all = list()
            HomeData(Catalog.categories, all, st.allStores.filter { storeOpen(st, it.id) }, all.filter { it.price < it.originPrice })
        },
        "products" to { _, b ->
            val category = b.strOrNull("category")
            val keyword = b.optString("keyword")
            list().filter { category.isNullOrBlank() || it.categoryId == category }
                .filter { keyword.isBlank() || it.title.contains(keyword) || it.subtitle.contains(keyword) }
        },
        "product" to { _, b ->
            withReviews(onSale(st).firstOrNull { it.id == b.getString("id") } ?: throw ApiException("PRODUCT_NOT_FOUND", "商品不存在"))
        },
        "store" to { _, b ->
            val s = st.allStores.firstOrNull { it.id == b.getString("id") && storeOpen(st, it.id) }
                ?: throw ApiException("STORE_CLOSED", "店铺暂停营业")
            s to list().filter { it.store?.id == s.id }
        },
        "addCart" to { s, b ->
            val p = allGoods(st).firstOrNull { p -> p.skus.any { it.id == b.getString("skuId") } }
            refuseClosed(st, p?.store?.id)
            if (p != null && onSale(st).none { it.id == p.id }) throw ApiException("PRODUCT_OFF_SHELF", "商品已下架")
            callDemo(s!!.api, "addCart", b)
        },
    )
}

/** Refuses a closed (paused, banned or deleted) store's goods. */
internal fun refuseClosed(st: StandInState, storeId: String?) {
    val store = st.allStores.firstOrNull { it.id == storeId }
    if (store != null && !storeOpen(st, store.id)) throw ApiException("STORE_CLOSED", "${store.name}暂停营业，暂不能购买")
}

/** Refuses an order while the selected cart lines hold a closed store's goods. */
internal fun refuseClosedCart(st: StandInState, s: Session) =
    runBlocking { s.api.cart() }.filter { g -> g.items.any { it.selected } }.forEach { refuseClosed(st, it.id) }
