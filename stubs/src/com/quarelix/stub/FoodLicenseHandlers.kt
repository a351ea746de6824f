// Backend stand-in for tests and local runs, not the real server.
package com.quarelix.stub

import com.quarelix.data.AdminFoodLicense
import com.quarelix.data.ApiException
import com.quarelix.data.FoodLicense
import java.time.LocalDate
import java.util.UUID
import kotlinx.coroutines.runBlocking

/**
 * Food licences: `submitFoodLicense` keeps a pending licence for the caller's store,
 * `merchantFoodLicenses` lists the licences of the caller's stores (`soon`: expiring within 30
 * days), and the admin side reviews them (`adminFoodLicenses` pending ones, `reviewFoodLicense`
 * with the reason kept as the licence's note on rejection).
 */
fun foodLicenseHandlers(st: StandInState): Map<String, Handler> {
    val licenses = mutableListOf<Pair<String, FoodLicense>>()   // (store id, licence), newest first

    fun soon(expireAt: String) = runCatching { LocalDate.parse(expireAt.take(10)) }.getOrNull()
        ?.let { !it.isAfter(LocalDate.now().plusDays(30)) } ?: false

    return mapOf(
        "submitFoodLicense" to { s, b ->
            val store = owned(st, s).firstOrNull()
                ?: throw ApiException("NOT_MERCHANT", "你还不是商家")
            val category = b.getString("category").trim()
            val no = b.getString("licenseNo").trim()
            val expireAt = b.getString("expireAt").trim()
            if (category.isEmpty() || no.isEmpty() || expireAt.isEmpty()) throw ApiException("FIELDS_REQUIRED", "请填写类别、许可证编号和有效期")
            licenses.add(0, store.id to FoodLicense(UUID.randomUUID().toString(), category, no, expireAt, "pending",
                createdAt = stamp(), storeName = store.name))
            null
        },
        "merchantFoodLicenses" to { s, _ ->
            licenses.filter { st.owners[it.first] == s!!.phone }.map { it.second.copy(soon = soon(it.second.expireAt)) }
        },
        "adminFoodLicenses" to { _, _ ->
            licenses.filter { it.second.status == "pending" }.map { (storeId, l) ->
                val owner = st.users[st.owners[storeId]]
                AdminFoodLicense(l.id, l.storeName, l.category, l.licenseNo, l.expireAt,
                    owner?.let { runBlocking { it.api.me() }.nickname } ?: "", owner?.phone ?: "", l.status)
            }
        },
        "reviewFoodLicense" to { _, b ->
            val i = licenses.indexOfFirst { it.second.id == b.getString("id") }
            if (i < 0) throw ApiException("LICENSE_NOT_FOUND", "证照不存在")
            val (storeId, l) = licenses[i]
            if (l.status != "pending") throw ApiException("ALREADY_REVIEWED", "该证照已审核")
            val approve = b.getBoolean("approve")
            licenses[i] = storeId to l.copy(status = if (approve) "approved" else "rejected",
                note = if (approve) "" else b.strOrNull("reason").orEmpty())
            null
        },
    )
}
