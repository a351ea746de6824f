/*
 * Wraps the admin console's HTTP endpoints as suspend functions that run on the IO dispatcher and
 * turn JSON replies into the console's row and summary types. Every call goes through request,
 * which walks BASES in order and hands each attempt to requestAt, which calls jsonRequest and
 * checks the status code. Callers first get a token from login and then pass it to each later
 * call. List readers take the "data" array or an empty one, so a missing array gives an empty
 * list. Status filters for users and stores are applied on the client after the full list arrives.
 */
package com.quarelix.ui

import com.quarelix.data.jsonRequest
import java.net.URLEncoder

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import org.json.JSONArray
import org.json.JSONObject

/** Admin console base URLs, tried in order; the app points them at its base-URL setting. */
var BASES: List<String> = listOf("https://api.shop.example")

/**
 * Admin console auth + data layer.
 * Each request tries the bases in order and stops at the first one that answers.
 */
internal object AdminApi {

    // Sends no token and returns the "data.token" string; a reply without "data" or "token" throws
    // a JSONException to the caller instead of returning an empty token.
    suspend fun login(username: String, password: String, loginKey: String) = withContext(Dispatchers.IO) {
        val body = JSONObject().put("username", username).put("password", password).put("loginKey", loginKey).toString()
        request("POST", "/api/admin/auth/login", null, body).getJSONObject("data").getString("token")
    }

    // optString gives "" for any missing field, so a partial profile still builds an Account
    // rather than failing.
    suspend fun account(token: String) = withContext(Dispatchers.IO) {
        val data = request("GET", "/api/admin/auth/me", token, null).getJSONObject("data")
        Account(data.optString("username"), data.optString("role"), data.optString("permanentKey"))
    }

    // Returns the whole response JSONObject from request; callers that only need success can
    // ignore it.
    suspend fun changePassword(token: String, oldPwd: String, newPwd: String) = withContext(Dispatchers.IO) {
        request("POST", "/api/admin/auth/password", token,
            JSONObject().put("oldPassword", oldPwd).put("newPassword", newPwd).toString())
    }

    suspend fun changeUsername(token: String, username: String) = withContext(Dispatchers.IO) {
        request("POST", "/api/admin/auth/username", token, JSONObject().put("username", username).toString())
    }

    // The reply must hold a "data" object, but a missing permanentKey inside it comes back as "".
    suspend fun rotateKey(token: String, password: String) = withContext(Dispatchers.IO) {
        request("POST", "/api/admin/auth/key", token, JSONObject().put("password", password).toString())
            .getJSONObject("data").optString("permanentKey")
    }

    // Sends no token, since registration relies on the invite code instead.
    suspend fun register(inviteCode: String, username: String, displayName: String, password: String) =
        withContext(Dispatchers.IO) {
            val body = JSONObject().put("inviteCode", inviteCode).put("username", username)
                .put("displayName", displayName).put("password", password).toString()
            request("POST", "/api/admin/auth/register", null, body).getJSONObject("data").optString("permanentKey")
        }

    // days is sent as a JSON number, and the result is "data.code", or "" if the server omits it.
    suspend fun createInvite(token: String, role: String, days: Int) = withContext(Dispatchers.IO) {
        request("POST", "/api/admin/invites", token, JSONObject().put("role", role).put("days", days).toString())
            .getJSONObject("data").optString("code")
    }

    // ---- Overview (GET /api/admin/overview?days=) ----
    // Reads data: { today, queues, trend, topStores, recentOrders }
    suspend fun overview(token: String, days: Int) = withContext(Dispatchers.IO) {
        // days is an Int, so it is placed into the query string without encoding.
        val data = request("GET", "/api/admin/overview?days=$days", token, null).getJSONObject("data")
        // Missing sections default to empty objects, so the summary falls back to zeros and an
        // empty map instead of throwing.
        val today = data.optJSONObject("today") ?: JSONObject()
        val queuesJson = data.optJSONObject("queues") ?: JSONObject()
        // optInt turns a missing or non-numeric count into 0, so every key from the server still
        // appears in the map.
        val queues = mutableMapOf<String, Int>().apply {
            queuesJson.keys().forEach { k -> put(k, queuesJson.optInt(k)) }
        }
        val trend = buildList {
            val arr = data.optJSONArray("trend")
            if (arr != null) {
                for (i in 0 until arr.length()) {
                    val o = arr.getJSONObject(i)
                    // org.json's optDouble gives NaN, not 0, for a missing gmv, so a point without
                    // gmv shows up as NaN in the trend.
                    add(TrendPoint(o.optString("date"), o.optDouble("gmv")))
                }
            }
        }
        val topStores = buildList {
            val arr = data.optJSONArray("topStores")
            if (arr != null) {
                for (i in 0 until arr.length()) {
                    val o = arr.getJSONObject(i)
                    add(StoreItem(o.optString("name"), o.optDouble("gmv")))
                }
            }
        }
        val recentOrders = buildList {
            val arr = data.optJSONArray("recentOrders")
            if (arr != null) {
                for (i in 0 until arr.length()) {
                    val o = arr.getJSONObject(i)
                    // The buyer label falls back to the phone when the nickname is blank, so
                    // {"nickname":"","phone":"X"} shows as "X".
                    add(OrderItem(
                        o.optString("nickname").ifBlank { o.optString("phone") },
                        o.optString("orderNo"),
                        o.optDouble("payAmount"),
                        o.optString("status")
                    ))
                }
            }
        }
        // The arguments are positional, so their order must match Overview's constructor: today's
        // gmv, orders and users, then trend, queues, top stores and recent orders.
        Overview(
            today.optDouble("gmv"),
            today.optInt("orders"),
            today.optInt("users"),
            trend,
            queues,
            topStores,
            recentOrders
        )
    }

    // ---- Users (GET /api/admin/users?q=) ----
    // Reads data: [ { id,nickname,phone,balance,orderCount,status } ]
    suspend fun users(token: String, q: String, status: String) = withContext(Dispatchers.IO) {
        // The search text is URL-encoded, so "a b" is sent as "a+b". The status filter is never
        // sent and is applied below instead.
        val arr = request("GET", "/api/admin/users?q=${URLEncoder.encode(q, "UTF-8")}", token, null)
            .optJSONArray("data") ?: JSONArray()
        buildList {
            for (i in 0 until arr.length()) {
                val o = arr.getJSONObject(i)
                // A row without a status counts as "active", so the "active" filter also keeps
                // those rows. Passing "all" skips filtering.
                val rowStatus = o.optString("status", "active")
                if (status != "all" && rowStatus != status) continue
                add(AdminUser(
                    o.optString("id"), o.optString("nickname"), o.optString("phone"),
                    rowStatus, o.optDouble("balance"), o.optInt("orderCount")
                ))
            }
        }
    }

    // id goes into the path as given, with no encoding.
    suspend fun setUserStatus(token: String, id: String, status: String, reason: String) = withContext(Dispatchers.IO) {
        request("POST", "/api/admin/users/$id/status", token,
            JSONObject().put("status", status).put("reason", reason).toString())
    }

    // 强制下线
    suspend fun logoutUser(token: String, id: String) = withContext(Dispatchers.IO) {
        // Sends an empty JSON object as the body rather than none.
        request("POST", "/api/admin/users/$id/logout", token, "{}")
    }

    // 删除用户
    suspend fun deleteUser(token: String, id: String) = withContext(Dispatchers.IO) {
        // DELETE carries no body here, unlike deleteStore.
        request("DELETE", "/api/admin/users/$id", token, null)
    }

    // ---- Stores & penalties (GET /api/admin/merchants) ----
    // Reads data: [ { id,name,nickname,phone,status,products,orders } ]
    suspend fun stores(token: String, status: String) = withContext(Dispatchers.IO) {
        // Fetches every merchant, then filters locally. A missing status counts as "open", so the
        // filter "open" keeps such rows.
        val arr = request("GET", "/api/admin/merchants", token, null).optJSONArray("data") ?: JSONArray()
        buildList {
            for (i in 0 until arr.length()) {
                val o = arr.getJSONObject(i)
                val rowStatus = o.optString("status", "open")
                if (status != "all" && rowStatus != status) continue
                add(AdminStore(
                    o.optString("id"), o.optString("name"), o.optString("nickname"),
                    o.optString("phone"), rowStatus, o.optInt("products"), o.optInt("orders")
                ))
            }
        }
    }

    // The penalty type string is passed through unchanged, so the server decides which types are
    // valid.
    suspend fun penalty(token: String, id: String, type: String, reason: String) = withContext(Dispatchers.IO) {
        request("POST", "/api/admin/stores/$id/penalty", token,
            JSONObject().put("type", type).put("reason", reason).toString())
    }

    // 删除商家（需确认店名）
    suspend fun deleteStore(token: String, id: String, name: String) = withContext(Dispatchers.IO) {
        // The store name goes in the DELETE body as confirmName, to be checked on the server side.
        request("DELETE", "/api/admin/stores/$id", token,
            JSONObject().put("confirmName", name).toString())
    }

    // ---- Orders (GET /api/admin/orders) ----
    // Reads data: [ { id,orderNo,nickname,phone,payAmount,status,createdAt } ]
    suspend fun orders(token: String) = withContext(Dispatchers.IO) {
        // Always asks for status=all, so this list has no status filter.
        val arr = request("GET", "/api/admin/orders?status=all", token, null).optJSONArray("data") ?: JSONArray()
        buildList {
            for (i in 0 until arr.length()) {
                val o = arr.getJSONObject(i)
                add(AdminOrder(
                    o.optString("id"), o.optString("orderNo"),
                    o.optString("nickname").ifBlank { o.optString("phone") },
                    o.optDouble("payAmount"), o.optString("status"), o.optString("createdAt")
                ))
            }
        }
    }

    // ---- Refund review (GET /api/admin/refunds?status=pending) ----
    // Reads data: [ { id,orderNo,phone,amount } ]
    suspend fun refunds(token: String) = withContext(Dispatchers.IO) {
        // Only pending refunds are requested. Each row's id is what reviewRefund expects.
        val arr = request("GET", "/api/admin/refunds?status=pending", token, null).optJSONArray("data") ?: JSONArray()
        buildList {
            for (i in 0 until arr.length()) {
                val o = arr.getJSONObject(i)
                add(AdminRefund(o.optString("id"), o.optString("orderNo"), o.optString("phone"), o.optDouble("amount")))
            }
        }
    }

    // ---- Withdraw review (GET /api/admin/withdrawals?status=pending) ----
    // Reads data: [ { id,nickname,phone,amount } ]
    suspend fun withdrawals(token: String) = withContext(Dispatchers.IO) {
        // Only pending withdrawals are requested. Each row's id is what reviewWithdraw expects.
        val arr = request("GET", "/api/admin/withdrawals?status=pending", token, null).optJSONArray("data")
            ?: JSONArray()
        buildList {
            for (i in 0 until arr.length()) {
                val o = arr.getJSONObject(i)
                add(AdminWithdraw(o.optString("id"), o.optString("nickname"), o.optString("phone"), o.optDouble("amount")))
            }
        }
    }

    // approve is sent as a JSON boolean. The same body shape is used by reviewWithdraw and
    // reviewItem.
    suspend fun reviewRefund(token: String, id: String, approve: Boolean) = withContext(Dispatchers.IO) {
        request("POST", "/api/admin/refunds/$id/review", token, JSONObject().put("approve", approve).toString())
    }

    suspend fun reviewWithdraw(token: String, id: String, approve: Boolean) = withContext(Dispatchers.IO) {
        request("POST", "/api/admin/withdrawals/$id/review", token, JSONObject().put("approve", approve).toString())
    }

    // ---- Review-Center rows (unwrap of the data array) ----
    suspend fun applications(token: String) = reviewRows(token, "/api/admin/applications?status=pending")
    // Products use the status "reviewing" where the other two review lists use "pending".
    suspend fun products(token: String) = reviewRows(token, "/api/admin/products?status=reviewing")
    suspend fun licenses(token: String) = reviewRows(token, "/api/admin/food-licenses?status=pending")

    // One mapper serves all three review lists. The title is storeName or else title, and the
    // detail is reason or else nickname, so each source fills the same two slots.
    private suspend fun reviewRows(token: String, path: String): List<ReviewApp> = withContext(Dispatchers.IO) {
        val arr = request("GET", path, token, null).optJSONArray("data") ?: JSONArray()
        buildList {
            for (i in 0 until arr.length()) {
                val o = arr.getJSONObject(i)
                add(ReviewApp(o.optString("id"), o.optString("storeName").ifBlank { o.optString("title") },
                    o.optString("reason").ifBlank { o.optString("nickname") }))
            }
        }
    }

    // tab 0 maps to applications and 1 to products. Any other value, such as 2 or -1, maps to food
    // licenses, matching the order of the three list readers above.
    suspend fun reviewItem(token: String, tab: Int, id: String, approve: Boolean) = withContext(Dispatchers.IO) {
        val base = when (tab) {
            0 -> "/api/admin/applications/"
            1 -> "/api/admin/products/"
            else -> "/api/admin/food-licenses/"
        }
        request("POST", "$base$id/review", token, JSONObject().put("approve", approve).toString())
    }

    // Keeps the last failure so that, when every base fails, the caller sees the final error. If
    // BASES is empty, the fallback IllegalStateException is thrown.
    private fun request(method: String, path: String, token: String?, body: String?): JSONObject {
        var last: Exception? = null
        for (base in BASES) {
            try { return requestAt(base, method, path, token, body) }
            catch (e: Exception) { last = e; if (e.message == "UNAUTHORIZED") throw e }
        }
        throw last ?: IllegalStateException("网络不可用")
    }

    private fun requestAt(base: String, method: String, path: String, token: String?, body: String?): JSONObject {
        val (code, text) = jsonRequest(base + path, method, token, body)
        // A 401 becomes the fixed "UNAUTHORIZED" message, which request uses to stop trying
        // further bases.
        if (code == 401) throw IllegalStateException("UNAUTHORIZED")
        if (code !in 200..299) {
            // Uses error.message from the body when an error object is present. Otherwise a 500
            // with body {} yields "HTTP 500". A body that is not JSON makes the parse itself
            // throw.
            val msg = JSONObject(text).optJSONObject("error")?.optString("message") ?: "HTTP $code"
            throw IllegalStateException(msg)
        }
        // Only a 2xx reply reaches this line, and the whole body is returned for the caller to
        // unwrap "data".
        return JSONObject(text)
    }
}

