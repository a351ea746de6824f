/*
 * Keeps the last home screen data in one JSON file under the app's files directory, tagged with
 * the time it was saved. init must run first: until then load returns null and save does nothing.
 * save turns each list into JSON objects through productJson and storeJson, and load rebuilds them
 * through arr, product and store. Any exception is swallowed, so a bad read gives null and a
 * failed write is silently dropped.
 */
package com.quarelix.data

import android.content.Context
import org.json.JSONArray
import org.json.JSONObject
import java.io.File

/**
 * 首页数据离线缓存：把上次成功加载的 Categories/Products/Stores 存到 filesDir/home_cache.json。
 * 24h 有效期，过期或读取失败时返回 null。
 */
object HomeCache {
    /**
     * Stays null until init runs, and each public method checks it before doing anything.
     */
    private var file: File? = null

    fun init(context: Context) { file = File(context.filesDir, "home_cache.json") }

    fun load(): HomeData? {
        return runCatching {
            val f = file ?: return null
            if (!f.exists()) return null
            // Text that is not valid JSON throws here, and runCatching turns that into null. A
            // missing "ts" reads as 0, so the entry always counts as expired. Example: data saved
            // 25 hours ago is 90,000,000 ms old, which is more than 86,400,000 ms, so load returns
            // null.
            val root = JSONObject(f.readText())
            // 24h 过期
            if (System.currentTimeMillis() - root.optLong("ts") > 24 * 3600 * 1000) return null
            // A missing "data" object throws and makes the whole load null, while a missing list
            // key only gives an empty list.
            val data = root.getJSONObject("data")
            HomeData(
                categories = arr(data, "categories") { o ->
                    Category(o.optString("id"), o.optString("name"), o.optString("icon"))
                },
                recommend = arr(data, "recommend") { product(it) },
                stores = arr(data, "stores") { store(it) },
                flash = arr(data, "flash") { product(it) },
            )
        }.getOrNull()
    }

    fun save(data: HomeData) {
        runCatching {
            val f = file ?: return
            val out = JSONObject()
            val cats = JSONArray().apply { data.categories.forEach {
                put(JSONObject().put("id", it.id).put("name", it.name).put("icon", it.icon))
            } }
            out.put("categories", cats)
            val rec = JSONArray().apply { data.recommend.forEach { put(productJson(it)) } }
            out.put("recommend", rec)
            val sto = JSONArray().apply { data.stores.forEach { put(storeJson(it)) } }
            out.put("stores", sto)
            val flash = JSONArray().apply { data.flash.forEach { put(productJson(it)) } }
            out.put("flash", flash)
            // The entire file is replaced on each save, and the timestamp is the time of writing.
            f.writeText(JSONObject().put("ts", System.currentTimeMillis()).put("data", out).toString())
        }
    }

    /**
     * The field names must match productJson, including "thumbData" for thumbInline. Missing
     * values default to 0.0 for prices and 4.9 for rating.
     */
    private fun product(o: JSONObject) = Product(
        id = o.optString("id"), title = o.optString("title"), subtitle = o.optString("subtitle"),
        cover = o.optString("cover"), coverThumb = o.optString("coverThumb"), thumbInline = o.optString("thumbData"),
        price = o.optDouble("price", 0.0), originPrice = o.optDouble("originPrice", 0.0),
        sales = o.optInt("sales"), rating = o.optDouble("rating", 4.9), tags = o.optString("tags"),
    )

    private fun productJson(p: Product) = JSONObject()
        .put("id", p.id).put("title", p.title).put("subtitle", p.subtitle)
        .put("cover", p.cover).put("coverThumb", p.coverThumb).put("thumbData", p.thumbInline)
        .put("price", p.price).put("originPrice", p.originPrice)
        .put("sales", p.sales).put("rating", p.rating).put("tags", p.tags)

    /**
     * A missing rating defaults to 4.8, and a missing deliveryFee defaults to 0.0.
     */
    private fun store(o: JSONObject) = Store(
        id = o.optString("id"), name = o.optString("name"), logo = o.optString("logo"),
        description = o.optString("description"), rating = o.optDouble("rating", 4.8),
        sales = o.optInt("sales"), deliveryFee = o.optDouble("deliveryFee", 0.0),
    )

    private fun storeJson(s: Store) = JSONObject()
        .put("id", s.id).put("name", s.name).put("logo", s.logo)
        .put("description", s.description).put("rating", s.rating)
        .put("sales", s.sales).put("deliveryFee", s.deliveryFee)

    /**
     * Parses each element on its own and drops any that is not an object or fails f, so one bad
     * entry does not empty the whole list.
     */
    private fun <T> arr(d: JSONObject, key: String, f: (JSONObject) -> T): List<T> {
        val a = d.optJSONArray(key) ?: return emptyList()
        return (0 until a.length()).mapNotNull { runCatching { f(a.getJSONObject(it)) }.getOrNull() }
    }
}
