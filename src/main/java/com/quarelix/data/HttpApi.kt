/*
 * Implements CampusApi as JSON-over-HTTP calls. Each interface method forwards its name and named
 * arguments to call, which encodes the arguments with JsonMapper into one JSON object, passes it
 * to send, and decodes the reply's data field into the method's declared return type. send runs
 * the blocking jsonRequest on Dispatchers.IO, reports reachability through the optional
 * onNetworkState callback after each attempt, and turns any non-2xx status into ApiException. Base
 * URL and bearer token are fixed per instance, so a changed server or login needs a new HttpApi.
 */
package com.quarelix.data

import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import kotlin.reflect.typeOf
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * 真实后端：CampusApi 的每个方法都是 POST /api/<方法名>，body 为按参数名的 JSON 对象，
 * 回复 { "data": ... }；失败回复 { "error": { "code", "message" } } 抛 ApiException。
 * 401/429/5xx 的 code 固定为 HTTP_<状态码>，连不上为 NETWORK。README 列出全部路径。
 */
class HttpApi(private val baseUrl: String, private val token: String?) : CampusApi {

    /**
     * Null until setOnNetworkState is called, and results go unreported until then. send invokes
     * it inside withContext(Dispatchers.IO), so it runs on an IO thread rather than the main
     * thread.
     */
    private var onNetworkState: ((Boolean) -> Unit)? = null

    /** 每次请求后告知服务器是否有回应（任何 HTTP 回复为 true，连不上/超时为 false）。 */
    fun setOnNetworkState(cb: (Boolean) -> Unit) { onNetworkState = cb }

    /** 「测试连接」：GET /api/health，2xx 为 true，其余一律 false，不抛异常。 */
    suspend fun health(): Boolean = try { send("GET", "/api/health", null); true } catch (_: Exception) { false }

    override fun baseUrlValue(): String = baseUrl

    override suspend fun home(): HomeData = call("home")
    override suspend fun categories(): List<Category> = call("categories")
    /**
     * A null category is still sent as a key with JSON null, because encode maps null to
     * JSONObject.NULL; products(null, "pen") posts {"category":null,"keyword":"pen"}.
     */
    override suspend fun products(category: String?, keyword: String): List<Product> =
        call("products", "category" to category, "keyword" to keyword)
    override suspend fun product(id: String): Product = call("product", "id" to id)
    /**
     * Absent or null data decodes to null here because the return type is nullable; the same reply
     * for a non-nullable result becomes BAD_REPLY.
     */
    override suspend fun sendCode(phone: String): String? = call("sendCode", "phone" to phone)
    override suspend fun register(phone: String, nickname: String, code: String): AuthResult =
        call("register", "phone" to phone, "nickname" to nickname, "code" to code)
    override suspend fun login(phone: String, code: String): AuthResult =
        call("login", "phone" to phone, "code" to code)
    override suspend fun wechatLogin(code: String): AuthResult = call("wechatLogin", "code" to code)
    override suspend fun verifyStudent(examNo: String, realName: String, dorm: String): User =
        call("verifyStudent", "examNo" to examNo, "realName" to realName, "dorm" to dorm)
    override suspend fun me(): User = call("me")
    override suspend fun bindPhone(phone: String, code: String): User =
        call("bindPhone", "phone" to phone, "code" to code)
    /**
     * A Pair result expects data shaped {"first": text, "second": boolean}, the same shape encode
     * writes for pairs.
     */
    override suspend fun myEmail(): Pair<String, Boolean> = call("myEmail")
    override suspend fun sendEmailCode(email: String): String? = call("sendEmailCode", "email" to email)
    /**
     * call<Unit> discards whatever data the server sends, since decode returns Unit for the Unit
     * type before looking at the JSON.
     */
    override suspend fun bindEmail(email: String, code: String) =
        call<Unit>("bindEmail", "email" to email, "code" to code)
    override suspend fun cart(): List<CartStore> = call("cart")
    override suspend fun addCart(skuId: String, qty: Int) = call<Unit>("addCart", "skuId" to skuId, "qty" to qty)
    /**
     * Null qty or selected go out as explicit JSON null keys, not as missing keys.
     */
    override suspend fun updateCart(cartId: String, qty: Int?, selected: Boolean?) =
        call<Unit>("updateCart", "cartId" to cartId, "qty" to qty, "selected" to selected)
    override suspend fun removeCart(cartId: String) = call<Unit>("removeCart", "cartId" to cartId)
    override suspend fun addresses(): List<Address> = call("addresses")
    /**
     * The Address is nested under key "a", encoded field by field from its primary constructor.
     */
    override suspend fun addAddress(a: Address): Address = call("addAddress", "a" to a)
    override suspend fun preview(couponUserId: String?, deliveryMethod: String?, usePoints: Boolean): CheckoutPreview =
        call("preview", "couponUserId" to couponUserId, "deliveryMethod" to deliveryMethod, "usePoints" to usePoints)
    override suspend fun createOrder(addressId: String, remark: String, couponUserId: String?, deliveryMethod: String?, usePoints: Boolean): CreateOrderResult =
        call("createOrder", "addressId" to addressId, "remark" to remark, "couponUserId" to couponUserId, "deliveryMethod" to deliveryMethod, "usePoints" to usePoints)
    /**
     * Numbers are converted through Number, so an integer JSON value such as 12 decodes as 12.0.
     */
    override suspend fun pay(id: String): Double = call("pay", "id" to id)
    override suspend fun orders(limit: Int, offset: Int): List<Order> =
        call("orders", "limit" to limit, "offset" to offset)
    override suspend fun order(id: String): Order = call("order", "id" to id)
    override suspend fun cancel(id: String) = call<Unit>("cancel", "id" to id)
    override suspend fun confirm(id: String) = call<Unit>("confirm", "id" to id)
    /**
     * Boolean decoding is a plain cast, so "true" sent as text instead of a JSON boolean fails and
     * surfaces as BAD_REPLY.
     */
    override suspend fun mockPay(orderId: String): Boolean = call("mockPay", "orderId" to orderId)
    override suspend fun wallet(): WalletInfo = call("wallet")
    override suspend fun topup(amount: Double): Double = call("topup", "amount" to amount)
    override suspend fun withdraw(amount: Double) = call<Unit>("withdraw", "amount" to amount)
    override suspend fun checkin(): CheckinResult = call("checkin")
    override suspend fun settlement(): SettlementInfo = call("settlement")
    override suspend fun settle(): Double = call("settle")
    override suspend fun applyMerchant(storeName: String, contact: String, reason: String) =
        call<Unit>("applyMerchant", "storeName" to storeName, "contact" to contact, "reason" to reason)
    /**
     * Nullable, so a reply without data decodes to null instead of raising an error.
     */
    override suspend fun merchantApplyStatus(): MerchantApplication? = call("merchantApplyStatus")
    override suspend fun merchantFoodLicenses(): List<FoodLicense> = call("merchantFoodLicenses")
    override suspend fun submitFoodLicense(category: String, licenseNo: String, expireAt: String) =
        call<Unit>("submitFoodLicense", "category" to category, "licenseNo" to licenseNo, "expireAt" to expireAt)
    override suspend fun adminFoodLicenses(): List<AdminFoodLicense> = call("adminFoodLicenses")
    override suspend fun reviewFoodLicense(id: String, approve: Boolean, reason: String) =
        call<Unit>("reviewFoodLicense", "id" to id, "approve" to approve, "reason" to reason)
    override suspend fun merchantStores(): List<MerchantStore> = call("merchantStores")
    override suspend fun merchantProducts(storeId: String, includeArchived: Boolean): List<MerchantProduct> =
        call("merchantProducts", "storeId" to storeId, "includeArchived" to includeArchived)
    override suspend fun merchantOrders(storeId: String?, status: String?): List<MerchantOrder> =
        call("merchantOrders", "storeId" to storeId, "status" to status)
    override suspend fun ship(storeOrderId: String) = call<Unit>("ship", "storeOrderId" to storeOrderId)
    override suspend fun updateProductStatus(id: String, status: String) =
        call<Unit>("updateProductStatus", "id" to id, "status" to status)
    override suspend fun restoreProduct(id: String) = call<Unit>("restoreProduct", "id" to id)
    override suspend fun conversations(): List<Conversation> = call("conversations")
    override suspend fun openConversation(targetUserId: String, orderId: String?): String =
        call("openConversation", "targetUserId" to targetUserId, "orderId" to orderId)
    override suspend fun messages(convId: String, after: Int): List<ChatMessage> =
        call("messages", "convId" to convId, "after" to after)
    override suspend fun sendMessage(convId: String, content: String): Boolean =
        call("sendMessage", "convId" to convId, "content" to content)
    override suspend fun readConversation(convId: String) = call<Unit>("readConversation", "convId" to convId)
    /**
     * The count is read through Number.toInt(), so any JSON number is accepted and fractions are
     * truncated.
     */
    override suspend fun unreadCount(): Int = call("unreadCount")
    override suspend fun blockConversation(id: String, block: Boolean) =
        call<Unit>("blockConversation", "id" to id, "block" to block)
    /**
     * Store and its products arrive together as one object with first and second keys.
     */
    override suspend fun store(id: String): Pair<Store, List<Product>> = call("store", "id" to id)
    override suspend fun notices(): List<NoticeItem> = call("notices")
    override suspend fun readNotice(id: Int) = call<Unit>("readNotice", "id" to id)
    override suspend fun changelog(): List<ChangelogEntry> = call("changelog")
    override suspend fun checkVersion(): AppVersion? = call("checkVersion")
    override suspend fun uploadImage(dataUrl: String): String = call("uploadImage", "dataUrl" to dataUrl)
    override suspend fun rechargeStatus(orderId: String): String = call("rechargeStatus", "orderId" to orderId)
    override suspend fun recharge(amount: Double): RechargeOrder = call("recharge", "amount" to amount)
    override suspend fun adminSummary(): AdminSummary = call("adminSummary")
    override suspend fun adminApplications(): List<AdminApplication> = call("adminApplications")
    override suspend fun reviewApplication(id: String, approve: Boolean, reason: String) =
        call<Unit>("reviewApplication", "id" to id, "approve" to approve, "reason" to reason)
    override suspend fun adminMerchants(): List<AdminMerchantItem> = call("adminMerchants")
    override suspend fun adminWithdrawals(): List<AdminWithdrawItem> = call("adminWithdrawals")
    override suspend fun adminReviewWithdrawal(id: String, approve: Boolean) =
        call<Unit>("adminReviewWithdrawal", "id" to id, "approve" to approve)
    override suspend fun adminRefunds(): List<AdminRefundItem> = call("adminRefunds")
    override suspend fun adminReviewRefund(id: String, approve: Boolean) =
        call<Unit>("adminReviewRefund", "id" to id, "approve" to approve)
    override suspend fun adminDeleteUser(id: String): List<String> = call("adminDeleteUser", "id" to id)
    override suspend fun adminDeleteStore(id: String): String = call("adminDeleteStore", "id" to id)
    override suspend fun adminUsers(q: String): List<AdminUserItem> = call("adminUsers", "q" to q)
    override suspend fun adminNoticeTargets(q: String): List<AdminUserItem> = call("adminNoticeTargets", "q" to q)
    override suspend fun adminUserDetail(id: String): AdminUserDetail = call("adminUserDetail", "id" to id)
    override suspend fun adminSetUserStatus(id: String, status: String, reason: String) =
        call<Unit>("adminSetUserStatus", "id" to id, "status" to status, "reason" to reason)
    override suspend fun adminOrders(status: String, limit: Int, offset: Int): List<AdminOrderItem> =
        call("adminOrders", "status" to status, "limit" to limit, "offset" to offset)
    override suspend fun adminOrderDetail(id: String): AdminOrderDetail = call("adminOrderDetail", "id" to id)
    override suspend fun adminMerchantDetail(id: String): AdminMerchantDetail = call("adminMerchantDetail", "id" to id)
    override suspend fun adminPenalty(storeId: String, type: String, reason: String) =
        call<Unit>("adminPenalty", "storeId" to storeId, "type" to type, "reason" to reason)
    override suspend fun adminAudit(limit: Int, offset: Int): List<AdminAuditItem> =
        call("adminAudit", "limit" to limit, "offset" to offset)
    override suspend fun adminProducts(): List<AdminProduct> = call("adminProducts")
    override suspend fun reviewProduct(id: String, approve: Boolean) =
        call<Unit>("reviewProduct", "id" to id, "approve" to approve)
    override suspend fun deleteProduct(id: String): String = call("deleteProduct", "id" to id)
    override suspend fun exportDashboard(storeId: String?, from: String?, to: String?): CsvExport =
        call("exportDashboard", "storeId" to storeId, "from" to from, "to" to to)
    override suspend fun exportMerchantOrders(storeId: String?, status: String?): CsvExport =
        call("exportMerchantOrders", "storeId" to storeId, "status" to status)
    /**
     * userId and the userIds list are both sent every time; the list becomes a JSONArray of
     * strings.
     */
    override suspend fun adminSendNotice(title: String, content: String, userId: String, userIds: List<String>) =
        call<Unit>("adminSendNotice", "title" to title, "content" to content, "userId" to userId, "userIds" to userIds)
    override suspend fun submitReview(orderId: String, orderItemId: String?, rating: Int, content: String, anonymous: Boolean, images: List<String>): ReviewSummary =
        call("submitReview", "orderId" to orderId, "orderItemId" to orderItemId, "rating" to rating, "content" to content, "anonymous" to anonymous, "images" to images)
    override suspend fun productReviews(id: String, limit: Int, offset: Int): ReviewsPage =
        call("productReviews", "id" to id, "limit" to limit, "offset" to offset)
    override suspend fun adminReviews(status: String, q: String): List<ProductReview> =
        call("adminReviews", "status" to status, "q" to q)
    override suspend fun adminSetReviewStatus(reviewId: String, status: String) =
        call<Unit>("adminSetReviewStatus", "reviewId" to reviewId, "status" to status)
    override suspend fun merchantReviews(storeId: String?): List<ProductReview> =
        call("merchantReviews", "storeId" to storeId)
    override suspend fun replyReview(reviewId: String, reply: String) =
        call<Unit>("replyReview", "reviewId" to reviewId, "reply" to reply)
    override suspend fun hotSearches(limit: Int): List<HotKeyword> = call("hotSearches", "limit" to limit)
    override suspend fun logSearch(keyword: String) = call<Unit>("logSearch", "keyword" to keyword)
    override suspend fun getFavoriteIds(): List<String> = call("getFavoriteIds")
    override suspend fun getFavorites(): List<Product> = call("getFavorites")
    override suspend fun addFavorite(productId: String): Int = call("addFavorite", "productId" to productId)
    override suspend fun removeFavorite(productId: String): Int = call("removeFavorite", "productId" to productId)
    override suspend fun points(): PointsInfo = call("points")
    override suspend fun coupons(): List<Coupon> = call("coupons")
    override suspend fun myCoupons(): List<MyCoupon> = call("myCoupons")
    override suspend fun claimCoupon(id: String) = call<Unit>("claimCoupon", "id" to id)
    override suspend fun setDelivery(methods: List<String>, pickupPlace: String, deliveryFee: Double) =
        call<Unit>("setDelivery", "methods" to methods, "pickupPlace" to pickupPlace, "deliveryFee" to deliveryFee)
    override suspend fun setStoreLogo(url: String) = call<Unit>("setStoreLogo", "url" to url)
    override suspend fun createProduct(title: String, price: Double, stock: Int, subtitle: String, cover: String): String =
        call("createProduct", "title" to title, "price" to price, "stock" to stock, "subtitle" to subtitle, "cover" to cover)
    override suspend fun updateProduct(id: String, title: String?, price: Double?, stock: Int?, cover: String?): Int =
        call("updateProduct", "id" to id, "title" to title, "price" to price, "stock" to stock, "cover" to cover)
    override suspend fun applyRefund(orderId: String, reason: String) =
        call<Unit>("applyRefund", "orderId" to orderId, "reason" to reason)
    override suspend fun reviewRefund(id: String, approve: Boolean) =
        call<Unit>("reviewRefund", "id" to id, "approve" to approve)
    override suspend fun merchantRefunds(): List<RefundItem> = call("merchantRefunds")
    override suspend fun trackView(targetType: String, targetId: String, visitorKey: String?): String? =
        call("trackView", "targetType" to targetType, "targetId" to targetId, "visitorKey" to visitorKey)
    /**
     * durationMs is a Long and goes out as a plain JSON number.
     */
    override suspend fun trackDwell(id: String, durationMs: Long) =
        call<Unit>("trackDwell", "id" to id, "durationMs" to durationMs)
    override suspend fun merchantDashboard(storeId: String?, days: Int, from: String?, to: String?): MerchantDashboard =
        call("merchantDashboard", "storeId" to storeId, "days" to days, "from" to from, "to" to to)

    /**
     * Reified T lets typeOf<T>() keep generic arguments such as List<Product>, which decode needs
     * to build each element. Only decoding sits in the try: an argument JsonMapper cannot encode
     * throws IllegalArgumentException directly, and ApiException from send passes through
     * unchanged. Example: a 2xx reply of {} gives null data, which decodes to null for a nullable
     * T but fails the nullability check for Product and becomes BAD_REPLY.
     */
    private suspend inline fun <reified T> call(name: String, vararg args: Pair<String, Any?>): T {
        val body = JSONObject().apply { args.forEach { (k, v) -> put(k, JsonMapper.encode(v)) } }
        val data = send("POST", "/api/$name", body.toString()).opt("data")
        return try { JsonMapper.decode(data, typeOf<T>()) as T }
        catch (_: RuntimeException) { throw ApiException("BAD_REPLY", "服务器返回的数据有误") }
    }

    /**
     * The blocking connection work runs on Dispatchers.IO, so callers may suspend here from
     * main-thread coroutines.
     */
    private suspend fun send(method: String, path: String, body: String?): JSONObject = withContext(Dispatchers.IO) {
        val (code, text) = try {
            jsonRequest(baseUrl.trimEnd('/') + path, method, token, body)
        } catch (e: IOException) {
            onNetworkState?.invoke(false)
            throw ApiException("NETWORK", e.message ?: "")
        }
        // Any HTTP status, even 500, counts as the server answering.
        onNetworkState?.invoke(true)
        // An empty or non-JSON reply leaves json null instead of failing here.
        val json = try { JSONObject(text) } catch (_: Exception) { null }
        // On success a non-JSON body becomes an empty object, so call then finds no data.
        if (code in 200..299) return@withContext json ?: JSONObject()
        val err = json?.optJSONObject("error")
        // For 401, 429 and 5xx the server's own code is ignored. Examples: 404 with
        // {"error":{"code":"NOT_FOUND","message":"x"}} throws NOT_FOUND with message x; 401 with
        // that body throws HTTP_401 with message x; 400 with an empty body throws HTTP_400 with an
        // empty message.
        val fixed = code == 401 || code == 429 || code >= 500
        throw ApiException(if (fixed || err == null) "HTTP_$code" else err.optString("code", "HTTP_$code"),
            err?.optString("message").orEmpty())
    }
}

/** One JSON request to [url] (AdminApi and HttpApi): the reply's status code and its text. */
internal fun jsonRequest(url: String, method: String, token: String?, body: String?): Pair<Int, String> {
    // A new connection per call; the body is written inside apply because HttpURLConnection does
    // not allow writing output after the response has been read.
    val conn = (URL(url).openConnection() as HttpURLConnection).apply {
        requestMethod = method
        // For AdminApi these limits apply to each base, so a full failure can take this long once
        // per entry in BASES.
        connectTimeout = 15000
        // Timeouts are in milliseconds: up to 15 s to connect and 20 s waiting for data; either
        // expiring throws SocketTimeoutException, an IOException that send reports as NETWORK.
        readTimeout = 20000
        setRequestProperty("Accept", "application/json")
        // Without a token no Authorization header is sent at all.
        if (token != null) setRequestProperty("Authorization", "Bearer $token")
        // A non-null body, even "{}", switches the connection to output mode and sets the JSON
        // content type.
        if (body != null) {
            doOutput = true
            setRequestProperty("Content-Type", "application/json")
            outputStream.use { it.write(body.toByteArray(Charsets.UTF_8)) }
        }
    }
    // Reading responseCode completes the exchange; connection failures throw IOException here or
    // while writing the body above.
    val code = conn.responseCode
    // errorStream can be null, in which case the text below is empty.
    val stream = if (code in 200..299) conn.inputStream else conn.errorStream
    // Success and error bodies alike are read as UTF-8, and use closes the stream.
    val text = stream?.bufferedReader(Charsets.UTF_8)?.use { it.readText() }.orEmpty()
    return code to text
}
