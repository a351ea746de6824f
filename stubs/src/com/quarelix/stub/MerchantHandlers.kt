// Backend stand-in for tests and local runs, not the real server.
package com.quarelix.stub

import com.quarelix.data.AdminApplication
import com.quarelix.data.AdminProduct
import com.quarelix.data.ApiException
import com.quarelix.data.Catalog
import com.quarelix.data.CsvExport
import com.quarelix.data.MerchantApplication
import com.quarelix.data.MerchantOrder
import com.quarelix.data.MerchantProduct
import com.quarelix.data.MerchantStore
import com.quarelix.data.SettlementInfo
import com.quarelix.data.SettlementRecord
import com.quarelix.data.SettlementStore
import com.quarelix.data.Store
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.UUID
import kotlinx.coroutines.runBlocking
import org.json.JSONObject

/** A body field that may be absent or JSON null. */
internal fun JSONObject.strOrNull(k: String): String? = if (isNull(k)) null else getString(k)

internal fun stamp(): String = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA).format(Date())

internal fun cents(v: Double) = Math.round(v * 100) / 100.0

/** The stores [s] owns (granted by an approved application). */
internal fun owned(st: StandInState, s: Session?) = st.allStores.filter { st.owners[it.id] == s!!.phone }

/** [storeId]'s catalogue products not yet in `st.products` (the owner's list takes them in when first read) nor deleted. */
internal fun unseeded(st: StandInState, storeId: String) =
    Catalog.products.filter { it.store?.id == storeId && it.id !in st.products && "deleted:${it.id}" !in st.products }

/** How many products the owner's 商品管理 lists for [storeId], archived ones aside. */
internal fun productCount(st: StandInState, storeId: String) =
    unseeded(st, storeId).size + st.products.values.count { it.first == storeId && it.second.reviewStatus != "archived" }

/** [storeId] when [s] owns it, or [s]'s first store when it is blank. */
internal fun ownStore(st: StandInState, s: Session?, storeId: String?): String {
    val mine = owned(st, s).map { it.id }
    if (mine.isEmpty()) throw ApiException("NOT_MERCHANT", "你还不是商家")
    if (storeId.isNullOrBlank()) return mine.first()
    if (storeId !in mine) throw ApiException("FORBIDDEN", "不是你的店铺")
    return storeId
}

/** Every buyer's sub-orders of one store (each buyer's orders live in their own DemoApi). */
internal fun storeOrders(st: StandInState, storeId: String, status: String? = null): List<MerchantOrder> =
    st.users.values.flatMap { runBlocking { it.api.merchantOrders(storeId, status) } }.sortedByDescending { it.createdAt }

/**
 * The merchant side. Applications: `applyMerchant`, `merchantApplyStatus`, and for the admin side
 * `adminApplications`/`reviewApplication`; approving opens a store with the application's name,
 * owned by the applicant (a listed store of that name nobody owns, else a new empty one). The owner's stores
 * and orders are gathered from every buyer's DemoApi (`merchantStores`, `merchantOrders`, `ship`,
 * `exportMerchantOrders`); logo and delivery settings (`setStoreLogo`, `setDelivery` keyed
 * pickup/merchant/express, which the buyers' `preview`/`createOrder` honour); products (catalogue ones plus published ones: `merchantProducts`, `createProduct`
 * (to review), `updateProduct`, `updateProductStatus`, `deleteProduct` (archives; deleting an
 * archived one removes it), `restoreProduct` (back to review), and `adminProducts`/`reviewProduct`);
 * settlement of completed sub-orders into the owner's wallet (`settlement`, `settle`).
 */
fun merchantHandlers(st: StandInState): Map<String, Handler> {
    val apps = mutableListOf<AdminApplication>()              // newest first
    val rejectReasons = mutableMapOf<String, String>()         // application id -> reason
    val owners = st.owners                                     // store id -> owner's phone
    val logos = mutableMapOf<String, String>()                 // store id -> logo url
    val products = st.products                                 // product id -> (store id, product)
    val settled = mutableSetOf<String>()                       // settled sub-order ids
    val records = mutableMapOf<String, MutableList<SettlementRecord>>()  // phone -> settlements
    val delivery = mutableMapOf<String, DeliverySetting>()     // store id -> saved settings

    fun seed(storeId: String) = unseeded(st, storeId).forEach { p ->
        products[p.id] = storeId to MerchantProduct(p.id, p.title, p.price, p.cover, "on", "approved", p.sales, p.skus.firstOrNull()?.stock ?: 0)
    }
    fun ownProduct(s: Session?, id: String): MerchantProduct {
        owned(st, s).forEach { seed(it.id) }
        val (storeId, p) = products[id] ?: throw ApiException("PRODUCT_NOT_FOUND", "商品不存在")
        ownStore(st, s, storeId)
        return p
    }
    fun put(p: MerchantProduct) { products[p.id] = products.getValue(p.id).first to p }
    fun unsettled(storeId: String) = storeOrders(st, storeId, "completed").filter { it.id !in settled }
    // Checkout offers a store's saved methods only: pickup is free, the others cost the saved fee.
    fun deliveryFee(storeId: String, method: String): Double? = delivery[storeId]?.let { d ->
        if (method !in d.methods) throw ApiException("DELIVERY_UNAVAILABLE",
            "${st.allStores.first { it.id == storeId }.name}未开通${DELIVERY_LABELS[method] ?: method}")
        if (method == "pickup") 0.0 else d.fee
    }
    // a closed store's goods are priced by preview and refused by createOrder, whose message the checkout shows
    fun checkout(s: Session?, name: String, b: JSONObject) =
        checkoutMoney(st, s!!.also { if (name == "createOrder") refuseClosedCart(st, it) }, name, b, ::deliveryFee)

    return mapOf(
        "applyMerchant" to { s, b ->
            val name = b.getString("storeName").trim()
            if (name.isEmpty() || b.getString("contact").isBlank()) throw ApiException("FIELDS_REQUIRED", "请填写店铺名称和联系方式")
            if (apps.any { it.phone == s!!.phone && it.status == "pending" }) throw ApiException("APPLY_PENDING", "已有申请在审核中")
            val me = runBlocking { s!!.api.me() }
            apps.add(0, AdminApplication(UUID.randomUUID().toString(), name, b.getString("contact"),
                b.getString("reason"), s!!.phone, me.nickname))
            null
        },
        "merchantApplyStatus" to { s, _ ->
            apps.firstOrNull { it.phone == s!!.phone }?.let {
                MerchantApplication(it.status, it.storeName, it.contact, it.reason, rejectReasons[it.id] ?: "")
            }
        },
        "adminApplications" to { _, _ -> apps.filter { it.status == "pending" } },
        "reviewApplication" to { _, b ->
            val i = apps.indexOfFirst { it.id == b.getString("id") }
            if (i < 0) throw ApiException("APPLICATION_NOT_FOUND", "申请不存在")
            val a = apps[i]
            if (a.status != "pending") throw ApiException("ALREADY_REVIEWED", "该申请已审核")
            val approve = b.getBoolean("approve")
            if (approve) {
                // 平台审核通过后自动开店: a listed store nobody owns named like the application, else a new one of that name
                val id = st.stores.firstOrNull { it.name == a.storeName && it.id !in owners }?.id ?: run {
                    if (st.allStores.any { it.name == a.storeName }) throw ApiException("STORE_NAME_TAKEN", "店铺名称已被使用")
                    ("st_" + UUID.randomUUID().toString().take(8)).also { st.allStores += Store(it, a.storeName); st.stores += StoreRow(it, a.storeName) }
                }
                owners[id] = a.phone
            } else rejectReasons[a.id] = b.optString("reason")
            apps[i] = a.copy(status = if (approve) "approved" else "rejected")
            null
        },
        "merchantStores" to { s, _ ->
            owned(st, s).map { c ->
                val subs = storeOrders(st, c.id)
                MerchantStore(c.id, c.name, c.description, logos[c.id] ?: "", c.rating, c.sales,
                    pendingShip = subs.count { it.status == "paid" }, toDeliver = subs.count { it.status == "shipped" },
                    done = subs.count { it.status == "completed" }).let { m ->
                        delivery[c.id]?.let { m.copy(deliveryMethods = it.methods, pickupPlace = it.pickupPlace, deliveryFee = it.fee) } ?: m }
            }
        },
        "merchantOrders" to { s, b ->
            // a user who owns no store gets none (the merchant centre then offers 申请开店)
            if (owned(st, s).isEmpty()) emptyList() else storeOrders(st, ownStore(st, s, b.strOrNull("storeId")), b.strOrNull("status"))
        },
        "ship" to { s, b ->
            val id = b.getString("storeOrderId")
            val o = owned(st, s).flatMap { storeOrders(st, it.id) }.firstOrNull { it.id == id }
                ?: throw ApiException("ORDER_NOT_FOUND", "订单不存在")
            if (o.status != "paid") throw ApiException("ORDER_STATUS_INVALID", "该订单当前不可发货")
            st.users.values.forEach { runBlocking { it.api.ship(id) } }
            null
        },
        "exportMerchantOrders" to { s, b ->
            val list = storeOrders(st, ownStore(st, s, b.strOrNull("storeId")), b.strOrNull("status"))
            val sb = StringBuilder("\uFEFF子订单号,主订单号,店铺,状态,实付金额,收货人,收货地址\n")
            list.forEach { o -> sb.append("${o.id},${o.orderNo},${o.storeName},${o.status},${o.payAmount},${o.addressName},${o.addressDetail}\n") }
            CsvExport("quarelix-orders-${System.currentTimeMillis()}.csv", sb.toString())
        },
        "setStoreLogo" to { s, b ->
            val url = b.getString("url")
            owned(st, s).ifEmpty { throw ApiException("NOT_MERCHANT", "你还不是商家") }.forEach { logos[it.id] = url }
            null
        },
        "setDelivery" to { s, b ->
            val methods = b.getJSONArray("methods").let { a -> (0 until a.length()).map { a.getString(it) } }
            if (methods.isEmpty() || methods.any { it !in DELIVERY_KEYS }) throw ApiException("DELIVERY_INVALID", "配送方式不合法")
            val fee = b.getDouble("deliveryFee")
            if (fee < 0) throw ApiException("DELIVERY_INVALID", "配送费不能为负")
            owned(st, s).ifEmpty { throw ApiException("NOT_MERCHANT", "你还不是商家") }.forEach {
                delivery[it.id] = DeliverySetting(methods, b.getString("pickupPlace"), fee)
            }
            null
        },
        "preview" to { s, b -> checkout(s, "preview", b) },
        "createOrder" to { s, b -> checkout(s, "createOrder", b) },
        "merchantProducts" to { s, b ->
            val storeId = ownStore(st, s, b.strOrNull("storeId"))
            seed(storeId)
            val all = b.optBoolean("includeArchived", false)
            // newest first
            products.values.filter { it.first == storeId }.map { it.second }.filter { all || it.reviewStatus != "archived" }.reversed()
        },
        "createProduct" to { s, b ->
            val storeId = ownStore(st, s, null)
            val title = b.getString("title").trim()
            val price = b.getDouble("price")
            if (title.isEmpty()) throw ApiException("TITLE_REQUIRED", "请填写商品名称")
            if (price <= 0) throw ApiException("PRICE_INVALID", "价格必须大于 0")
            val id = "p_" + UUID.randomUUID().toString().take(8)
            products[id] = storeId to MerchantProduct(id, title, price, b.optString("cover"), "off", "reviewing", 0, b.getInt("stock").coerceAtLeast(0))
            id
        },
        "updateProduct" to { s, b ->
            val p = ownProduct(s, b.getString("id"))
            val edited = p.copy(title = b.strOrNull("title")?.takeIf { it.isNotBlank() } ?: p.title,
                price = if (b.isNull("price")) p.price else b.getDouble("price").also {
                    if (it <= 0) throw ApiException("PRICE_INVALID", "价格必须大于 0") },
                stock = if (b.isNull("stock")) p.stock else b.getInt("stock").coerceAtLeast(0),
                cover = b.strOrNull("cover") ?: p.cover)
            // 修改价格/图片需重新审核: off the shelf until the admin approves it again
            put(if (edited.price != p.price || edited.cover != p.cover) edited.copy(status = "off", reviewStatus = "reviewing") else edited)
            // 已通知的收藏用户数
            st.users.values.count { u -> p.id in runBlocking { u.api.getFavoriteIds() } }
        },
        "updateProductStatus" to { s, b ->
            val p = ownProduct(s, b.getString("id"))
            val status = b.getString("status")
            if (status != "on" && status != "off") throw ApiException("STATUS_INVALID", "状态不合法")
            if (p.reviewStatus != "approved") throw ApiException("PRODUCT_NOT_APPROVED", "审核通过后才能上下架")
            put(p.copy(status = status)); null
        },
        "deleteProduct" to { s, b ->
            val p = ownProduct(s, b.getString("id"))
            if (p.reviewStatus == "archived") {
                products.remove(p.id); products["deleted:${p.id}"] = "" to p
                "商品已删除"
            } else { put(p.copy(status = "off", reviewStatus = "archived")); "商品已下架归档，可在归档中恢复" }
        },
        "restoreProduct" to { s, b ->
            val p = ownProduct(s, b.getString("id"))
            if (p.reviewStatus != "archived") throw ApiException("PRODUCT_NOT_ARCHIVED", "商品未归档")
            put(p.copy(status = "off", reviewStatus = "reviewing")); null
        },
        "adminProducts" to { _, _ ->
            products.values.filter { it.second.reviewStatus == "reviewing" }.map { (storeId, p) ->
                AdminProduct(p.id, p.title, p.price, st.allStores.firstOrNull { it.id == storeId }?.name ?: "")
            }
        },
        "reviewProduct" to { _, b ->
            val (storeId, p) = products[b.getString("id")] ?: throw ApiException("PRODUCT_NOT_FOUND", "商品不存在")
            val approve = b.getBoolean("approve")
            products[p.id] = storeId to p.copy(reviewStatus = if (approve) "approved" else "rejected", status = if (approve) "on" else "off")
            null
        },
        "settlement" to { s, _ ->
            val mine = owned(st, s)
            val stores = mine.map { c ->
                val (done, open) = storeOrders(st, c.id, "completed").partition { it.id in settled }
                SettlementStore(c.id, c.name, open.sumOf { it.payAmount }, open.sumOf { it.payAmount }, 1,
                    done.sumOf { it.payAmount }, open.size)
            }
            SettlementInfo(stores, runBlocking { s!!.api.wallet() }.balance, records[s!!.phone].orEmpty())
        },
        "settle" to { s, _ ->
            val open = owned(st, s).flatMap { unsettled(it.id) }
            if (open.isEmpty()) throw ApiException("NOTHING_TO_SETTLE", "暂无可结算的订单")
            val amount = cents(open.sumOf { it.payAmount })
            settled += open.map { it.id }
            // The owner's DemoApi has only topup for money in: its entry is marked a settlement for the wallet.
            runBlocking { s!!.api.topup(amount) }
            st.settlements += runBlocking { s!!.api.wallet() }.txns.first().id
            records.getOrPut(s!!.phone) { mutableListOf() }.add(0, SettlementRecord(UUID.randomUUID().toString(), amount, open.size, stamp()))
            amount
        },
    )
}

/** The delivery keys DeliverySettingsScreen saves and checkout offers. */
val DELIVERY_KEYS = listOf("pickup", "merchant", "express")
private val DELIVERY_LABELS = mapOf("pickup" to "到店自提", "merchant" to "商家配送", "express" to "快递")

data class DeliverySetting(val methods: List<String>, val pickupPlace: String, val fee: Double)

