/*
 * Persists one demo snapshot (a balance, cart items, orders and wallet transactions) as a single
 * JSON string in a KeyValueStore and rebuilds it. save passes each list through a private ToJson
 * helper, nesting each order's stores and their items, and writes the text under one key. load
 * reads that key and goes back through the matching FromJson helpers. Cart readers require their
 * core fields, while the order, item and transaction readers fill in defaults. Any parse failure
 * makes load return null rather than a partial snapshot.
 */
package com.quarelix.data

import org.json.JSONArray
import org.json.JSONObject

/** Serializes the demo snapshot into the [KeyValueStore] and back. */
object DemoStore {
    /**
     * All four parts share this one key, so each save replaces the whole previous snapshot.
     */
    private const val KEY = "demo_snapshot_v1"

    data class Snapshot(
        val balance: Double,
        val cart: List<CartItem>,
        val orders: List<Order>,
        val txns: List<WalletTxn>,
    )

    /**
     * Builds one root object holding the balance and three arrays, then writes it in a single put.
     * List order is kept, so load returns elements in the same order.
     */
    fun save(store: KeyValueStore, snapshot: Snapshot) {
        val root = JSONObject().apply {
            put("balance", snapshot.balance)
            put("cart", JSONArray().apply { snapshot.cart.forEach { put(cartToJson(it)) } })
            put("orders", JSONArray().apply { snapshot.orders.forEach { put(orderToJson(it)) } })
            put("txns", JSONArray().apply { snapshot.txns.forEach { put(txnToJson(it)) } })
        }
        store.putString(KEY, root.toString())
    }

    /** Returns null when nothing is stored or the stored snapshot cannot be parsed. */
    fun load(store: KeyValueStore): Snapshot? = try {
        // This return exits the whole function with null when the key is absent, before any
        // parsing.
        val raw = store.getString(KEY) ?: return null
        val root = JSONObject(raw)
        // A missing balance loads as 200.0 and a missing array as an empty list. A malformed
        // element inside an array still throws.
        Snapshot(
            balance = root.optDouble("balance", 200.0),
            cart = root.optJSONArray("cart")?.let { a -> (0 until a.length()).map { cartFromJson(a.getJSONObject(it)) } }.orEmpty(),
            orders = root.optJSONArray("orders")?.let { a -> (0 until a.length()).map { orderFromJson(a.getJSONObject(it)) } }.orEmpty(),
            txns = root.optJSONArray("txns")?.let { a -> (0 until a.length()).map { txnFromJson(a.getJSONObject(it)) } }.orEmpty(),
        )
    } catch (e: Exception) {
        // The catch covers every element, so one bad cart item or order discards the whole
        // snapshot, not just that entry.
        null
    }

    private fun cartToJson(c: CartItem) = JSONObject().apply {
        put("cartId", c.cartId); put("skuId", c.skuId); put("productId", c.productId)
        put("title", c.title); put("cover", c.cover); put("skuName", c.skuName)
        put("price", c.price); put("qty", c.qty); put("selected", c.selected); put("available", c.available)
    }

    /**
     * cartId, skuId, productId, title, price and qty use get calls and throw if they are absent.
     * selected defaults to true, and available defaults to 99.
     */
    private fun cartFromJson(o: JSONObject) = CartItem(
        cartId = o.getString("cartId"), skuId = o.getString("skuId"), productId = o.getString("productId"),
        title = o.getString("title"), cover = o.optString("cover"), skuName = o.optString("skuName"),
        price = o.getDouble("price"), qty = o.getInt("qty"),
        selected = o.optBoolean("selected", true), available = o.optInt("available", 99),
    )

    private fun itemToJson(i: OrderItem) = JSONObject().apply {
        put("title", i.title); put("skuName", i.skuName); put("price", i.price); put("qty", i.qty); put("cover", i.cover)
        put("id", i.id); put("productId", i.productId); put("reviewed", i.reviewed)
    }

    /**
     * Every field is optional here. Missing strings become empty, price becomes 0.0, qty becomes 1
     * and reviewed becomes false.
     */
    private fun itemFromJson(o: JSONObject) = OrderItem(
        title = o.optString("title"), skuName = o.optString("skuName"),
        price = o.optDouble("price", 0.0), qty = o.optInt("qty", 1), cover = o.optString("cover"),
        id = o.optString("id"), productId = o.optString("productId"), reviewed = o.optBoolean("reviewed"),
    )

    private fun storeToJson(s: OrderStore) = JSONObject().apply {
        put("id", s.id); put("storeName", s.storeName); put("status", s.status); put("payAmount", s.payAmount)
        put("items", JSONArray().apply { s.items.forEach { put(itemToJson(it)) } })
    }

    private fun storeFromJson(o: JSONObject) = OrderStore(
        id = o.optString("id"), storeName = o.optString("storeName"), status = o.optString("status"),
        payAmount = o.optDouble("payAmount", 0.0),
        items = o.optJSONArray("items")?.let { a -> (0 until a.length()).map { itemFromJson(a.getJSONObject(it)) } }.orEmpty(),
    )

    private fun orderToJson(o: Order) = JSONObject().apply {
        put("id", o.id); put("orderNo", o.orderNo); put("status", o.status); put("payAmount", o.payAmount)
        put("goodsAmount", o.goodsAmount); put("deliveryFee", o.deliveryFee)
        put("createdAt", o.createdAt); put("payDeadline", o.payDeadline); put("remark", o.remark)
        // The address key is written only for a non-null address, and orderFromJson maps its
        // absence back to null.
        o.address?.let { a ->
            put("address", JSONObject().apply {
                put("name", a.name); put("phone", a.phone); put("dorm", a.dorm); put("detail", a.detail)
            })
        }
        put("stores", JSONArray().apply { o.stores.forEach { put(storeToJson(it)) } })
    }

    private fun orderFromJson(o: JSONObject): Order {
        // The Address is rebuilt with an empty string as its first argument, because only name,
        // phone, dorm and detail are stored.
        val a = o.optJSONObject("address")
        return Order(
            id = o.optString("id"), orderNo = o.optString("orderNo"), status = o.optString("status"),
            payAmount = o.optDouble("payAmount", 0.0), goodsAmount = o.optDouble("goodsAmount", 0.0),
            deliveryFee = o.optDouble("deliveryFee", 0.0), createdAt = o.optString("createdAt"),
            payDeadline = o.optString("payDeadline"), remark = o.optString("remark"),
            address = a?.let { Address("", it.optString("name"), it.optString("phone"), it.optString("dorm"), it.optString("detail")) },
            stores = o.optJSONArray("stores")?.let { arr -> (0 until arr.length()).map { storeFromJson(arr.getJSONObject(it)) } }.orEmpty(),
        )
    }

    /**
     * amount and balanceAfter are stored as written. The reader defaults each of them to 0.0 when
     * absent.
     */
    private fun txnToJson(t: WalletTxn) = JSONObject().apply {
        put("id", t.id); put("type", t.type); put("amount", t.amount)
        put("balanceAfter", t.balanceAfter); put("note", t.note); put("createdAt", t.createdAt)
    }

    private fun txnFromJson(o: JSONObject) = WalletTxn(
        id = o.optString("id"), type = o.optString("type"), amount = o.optDouble("amount", 0.0),
        balanceAfter = o.optDouble("balanceAfter", 0.0), note = o.optString("note"), createdAt = o.optString("createdAt"),
    )
}
