// Backend stand-in for tests and local runs, not the real server.
package com.quarelix.stub

import com.quarelix.data.ApiException
import com.quarelix.data.Coupon
import com.quarelix.data.MyCoupon

/**
 * Coupon centre and claims. The centre holds a small fixed set of coupons (seed data, each with
 * its total count); each user may claim each coupon once while some are left.
 */
fun couponHandlers(st: StandInState): Map<String, Handler> {
    fun storeName(id: String) = st.allStores.first { it.id == id }.name
    val centre = listOf(
        Coupon("cp_new5", "新人立减券", value = 5.0, minSpend = 30.0, remaining = 100, endAt = "2027-06-30"),
        Coupon("cp_tea3", "茶饮满减券", "store", storeName("st_tea"), value = 3.0, minSpend = 15.0, remaining = 50, endAt = "2027-03-31"),
        Coupon("cp_digi20", "数码专享券", "store", storeName("st_digi"), value = 20.0, minSpend = 150.0, remaining = 2, endAt = "2027-03-31"),
    )
    val claims = st.claims   // (user, coupon claimed)
    fun view(c: Coupon): Coupon {
        val n = claims.count { it.second.couponId == c.id }
        return c.copy(remaining = c.remaining - n, claimed = n, soldOut = c.remaining - n <= 0)
    }
    return mapOf(
        "coupons" to { _, _ -> centre.map(::view) },
        "myCoupons" to { s, _ -> claims.filter { it.first === s }.map { it.second } },
        "claimCoupon" to { s, b ->
            val c = centre.firstOrNull { it.id == b.getString("id") }?.let(::view)
                ?: throw ApiException("COUPON_NOT_FOUND", "优惠券不存在")
            if (claims.any { it.first === s && it.second.couponId == c.id }) throw ApiException("COUPON_CLAIMED", "你已经领过这张券了")
            if (c.soldOut) throw ApiException("COUPON_SOLD_OUT", "优惠券已领完")
            claims += s!! to MyCoupon("uc${claims.size + 1}", c.id, c.title, c.ownerType, c.storeName,
                c.couponType, c.value, c.minSpend, "unused", c.endAt)
            null
        },
    )
}
