// Backend stand-in for tests and local runs, not the real server.
package com.quarelix.stub

import com.quarelix.data.AdminAuditItem
import com.quarelix.data.CampusApi
import com.quarelix.data.Catalog
import com.quarelix.data.DemoApi
import com.quarelix.data.JsonMapper
import com.quarelix.data.MyCoupon
import com.quarelix.data.PointTxn
import com.quarelix.data.MerchantProduct
import java.io.File
import kotlin.reflect.full.callSuspendBy
import kotlin.reflect.full.instanceParameter
import kotlin.reflect.full.memberFunctions
import kotlinx.coroutines.runBlocking
import org.json.JSONObject

/** A signed-in user: their own DemoApi does the work. [phone] keys the user (`wx:<code>` for a WeChat user until bindPhone). */
class Session(var phone: String, val api: DemoApi)

/** Everything the stand-in keeps, in memory only. */
class StandInState(val releaseFile: File?, val versionCode: Int, val versionName: String, val releaseSha256: String? = null,
                   val releaseForce: Boolean = false) {
    val guest = DemoApi(null, store = null)
    val codes = mutableMapOf<String, String>()       // phone -> 验证码
    val users = mutableMapOf<String, Session>()      // phone -> session
    val tokens = mutableMapOf<String, Session>()     // token -> session
    val uploads = mutableMapOf<String, Pair<String, ByteArray>>()  // 文件名 -> (mime, bytes)
    // store id -> owner's phone: granted in MerchantHandlers; the admin handlers, refunds and food licences read it too
    val owners = mutableMapOf<String, String>()
    // (user, claimed coupon): claimed in CouponHandlers, marked used by a placed order (CheckoutHandlers);
    // keyed by the session, which stays the user's when bindPhone changes its phone
    val claims = mutableListOf<Pair<Session, MyCoupon>>()
    // user -> points spent on orders (CheckoutHandlers), newest first
    val pointsSpent = mutableMapOf<Session, MutableList<PointTxn>>()
    // wallet entries that are settlements (made in MerchantHandlers settle, labelled by WithdrawHandlers wallet)
    val settlements = mutableSetOf<String>()
    val views = mutableListOf<View>()                // browse events: written in AnalyticsHandlers, read by the dashboard
    val audit = mutableListOf<AdminAuditItem>()      // admin actions, newest first: written by recordAudit (dispatcher and console)
    var userSeq = 0                                  // the last user number given (AuthHandlers); ids are never reused
    // product id -> (store id, product): published products and owners' edits of catalogue ones, kept by
    // MerchantHandlers; what buyers see (CatalogHandlers) is read from it
    val products = linkedMapOf<String, Pair<String, MerchantProduct>>()
    // user id -> (status, reason) and the stores' rows (status; a deleted store leaves the list), kept by
    // AdminHandlers; sign-in refuses a ban and buyers see only open stores
    val userStatus = mutableMapOf<String, Pair<String, String>>()
    // every store there has been: the catalogue's and those approvals opened (MerchantHandlers), read wherever a
    // store is looked up (each buyer's DemoApi too); `stores` rows are the ones still listed, deleted ones leave them
    val allStores = Catalog.stores.toMutableList()
    internal val stores = allStores.map { StoreRow(it.id, it.name) }.toMutableList()
}

/** One call `POST /api/<name>`: the session (null when not signed in) and the JSON body. */
typealias Handler = (Session?, JSONObject) -> Any?

/** Calls answered without a token (they run on the session's DemoApi if there is one, else the guest's). */
val PUBLIC_CALLS = setOf(
    "sendCode", "register", "login", "wechatLogin", "home", "categories", "products", "product",
    "productReviews", "hotSearches", "store", "changelog", "checkVersion",
)

/**
 * The handler registry: calls the stand-in answers itself instead of DemoApi. Each topic keeps
 * its handlers in its own file and is listed here once.
 */
fun handlerRegistry(st: StandInState): Map<String, Handler> {
    lateinit var all: Map<String, Handler>
    all = authHandlers(st) + uploadHandlers(st) + releaseHandlers(st) + rechargeHandlers(st) +
        emailHandlers(st) + adminHandlers(st) { all } + chatHandlers(st) + couponHandlers(st) + noticeHandlers(st) +
        withdrawHandlers(st) + merchantHandlers(st) + dashboardHandlers(st) { all } +
        foodLicenseHandlers(st) +
        refundHandlers(st) + checkoutHandlers(st) + analyticsHandlers(st) + reviewHandlers(st) + catalogHandlers(st) { all }
    return all
}

/** CampusApi's calls by name, for those the registry does not answer. */
val DEMO_CALLS = CampusApi::class.memberFunctions.filter { it.isSuspend }.associateBy { it.name }

/** A CampusApi call on [api]: arguments decoded from the body by parameter name and type. */
fun callDemo(api: CampusApi, name: String, body: JSONObject): Any? {
    val fn = DEMO_CALLS.getValue(name)
    val args = JsonMapper.args(body, fn.parameters.drop(1)) + (fn.instanceParameter!! to api)
    return runBlocking { fn.callSuspendBy(args) }
}
