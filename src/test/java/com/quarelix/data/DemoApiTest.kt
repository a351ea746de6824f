/*
 * DemoApi runs the shop offline over a KeyValueStore; these tests back it with MapStore, an
 * in-memory map, and pass null as the first argument. Building a second DemoApi over the same
 * store simulates an app restart, so persisted state can be checked.
 */
package com.quarelix.data

import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Test

class DemoApiTest {
    private class MapStore : KeyValueStore {
        val map = mutableMapOf<String, String>()
        override fun getString(key: String) = map[key]
        override fun putString(key: String, value: String) { map[key] = value }
    }

    @Test fun shoppingFlowPaysFromWallet() = runBlocking {
        val api = DemoApi(null, MapStore())
        api.addCart("p_tea1_s1", 2)
        api.addCart("p_snack3_s1", 1)
        val pv = api.preview()
        // 9.9*2 + 1.5 (tea) + 15.9 + 1.0 (snack)
        assertEquals(38.2, pv.payAmount, 0.001)
        val r = api.createOrder(api.addresses().first().id, "少冰")
        assertEquals("pending_payment", api.order(r.orderId).status)
        assertTrue(api.cart().isEmpty())
        // The wallet starts at 161.8 + 38.2 = 200; paying returns the new balance, and the newest
        // transaction comes first with a negative amount.
        assertEquals(161.8, api.pay(r.orderId), 0.001)
        assertEquals("paid", api.order(r.orderId).status)
        assertEquals(-38.2, api.wallet().txns.first().amount, 0.001)
    }

    @Test fun twoSkusOfOneProductAreBothCharged() = runBlocking {
        val api = DemoApi(null, MapStore())
        api.catalog = { Catalog.products.map { if (it.id == "p_tea1") it.copy(skus = it.skus + Sku("p_tea1_s2", "大杯", 12.9, 50)) else it } }
        api.addCart("p_tea1_s1", 1)
        api.addCart("p_tea1_s2", 1)
        // Two SKUs of one product in one store are both charged, while the 1.5 tea delivery fee is
        // counted only once.
        assertEquals(9.9 + 12.9 + 1.5, api.preview().payAmount, 0.001)
    }

    @Test fun restartKeepsStateAndItemsStayReviewable() = runBlocking {
        val kv = MapStore()
        val api = DemoApi(null, kv)
        api.addCart("p_book1_s1", 1)
        val r = api.createOrder("a1", "")
        api.pay(r.orderId)
        api.confirm(r.orderId)
        api.addCart("p_tea2_s1", 3)

        val again = DemoApi(null, kv)
        assertEquals(3, again.cart().single().items.single().qty)
        // 181.0 is the starting balance less the paid book order; the cart filled after confirming
        // survives the restart too.
        assertEquals(181.0, again.wallet().balance, 0.001)
        val order = again.order(r.orderId)
        assertTrue(order.canReview)
        val item = order.stores.single().items.single()
        assertEquals(1, again.submitReview(r.orderId, item.id, 5, "好", false).count)
        // A third instance shows the review was written back to the store.
        assertTrue(DemoApi(null, kv).order(r.orderId).stores.single().items.single().reviewed)
    }

    @Test fun payingWithTooLittleBalanceFails() = runBlocking {
        val api = DemoApi(null, MapStore(), initialBalance = 10.0)
        api.addCart("p_digi1_s1", 1)
        val r = api.createOrder("a1", "")
        try { api.pay(r.orderId); fail() } catch (e: ApiException) {
            // The shortfall is the pay amount minus the balance: 91.0 − 10.0 = 81.0.
            assertEquals("钱包余额不足，还差 ¥81.0", e.message)
        }
        assertEquals("pending_payment", api.order(r.orderId).status)
    }

    @Test fun dashboardCsvRowsCarryTheOrdersDate() = runBlocking {
        val kv = MapStore()
        val api = DemoApi(null, kv)
        api.addCart("p_tea1_s1", 1)
        api.pay(api.createOrder("a1", "").orderId)
        val snap = DemoStore.load(kv)!!
        // createdAt is rewritten directly in the persisted snapshot; a fresh DemoApi then exports
        // it, and the CSV row starts with only the date part, right after a newline.
        DemoStore.save(kv, snap.copy(orders = snap.orders.map { it.copy(createdAt = "2026-01-02 10:00:00") }))
        assertTrue(DemoApi(null, kv).exportDashboard("st_tea", null, null).csv.contains("\n2026-01-02,"))
    }

    @Test fun newOrderIsToBePaidWithinSixtyMinutes() = runBlocking {
        val api = DemoApi(null, MapStore())
        api.addCart("p_tea1_s1", 1)
        val o = api.order(api.createOrder("a1", "").orderId)
        val fmt = java.text.SimpleDateFormat("yyyy-MM-dd HH:mm:ss", java.util.Locale.CHINA)
        // 60 × 60,000 ms is 3,600,000 ms, the gap between creation and deadline.
        assertEquals(60 * 60_000L, fmt.parse(o.payDeadline)!!.time - fmt.parse(o.createdAt)!!.time)
    }
}
