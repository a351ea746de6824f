/*
 * Declares the asynchronous contract the app uses to reach its campus commerce backend. It covers
 * catalog browsing, sign-in, account binding, cart, addresses, checkout and orders, wallet,
 * merchant tools, chat, admin review, reviews, search, favorites, points, coupons, refunds and
 * view tracking. Every operation except baseUrlValue is a suspend function, so callers must invoke
 * them from a coroutine. The interface holds no state of its own, and results come back as the
 * data types of this package.
 */
package com.quarelix.data

interface CampusApi {
    // products
    suspend fun home(): HomeData
    suspend fun categories(): List<Category>
    /**
     * category is nullable but keyword is not, so a caller filtering only by category still has to
     * pass a keyword string.
     */
    suspend fun products(category: String?, keyword: String): List<Product>
    suspend fun product(id: String): Product
    // auth
    suspend fun sendCode(phone: String): String?
    suspend fun register(phone: String, nickname: String, code: String): AuthResult
    /**
     * login and wechatLogin return the same AuthResult type as register, so callers can handle all
     * three sign-in paths with one code path.
     */
    suspend fun login(phone: String, code: String): AuthResult
    suspend fun wechatLogin(code: String): AuthResult
    suspend fun verifyStudent(examNo: String, realName: String, dorm: String): User
    // account
    suspend fun me(): User
    suspend fun bindPhone(phone: String, code: String): User
    /**
     * Returns the email and a Boolean as an unnamed Pair, so callers must read them positionally
     * as first and second.
     */
    suspend fun myEmail(): Pair<String, Boolean>
    suspend fun sendEmailCode(email: String): String?
    suspend fun bindEmail(email: String, code: String)
    // trolley
    suspend fun cart(): List<CartStore>
    suspend fun addCart(skuId: String, qty: Int)
    /**
     * qty and selected are both nullable, so one call may carry either field, both, or neither.
     */
    suspend fun updateCart(cartId: String, qty: Int?, selected: Boolean?)
    suspend fun removeCart(cartId: String)
    // address
    suspend fun addresses(): List<Address>
    suspend fun addAddress(a: Address): Address
    // order
    suspend fun preview(
        couponUserId: String? = null,
        deliveryMethod: String? = null,
        usePoints: Boolean = false,
    ): CheckoutPreview
    /**
     * Takes the same three optional checkout arguments as preview, with the same defaults, plus
     * the address id and remark. A caller can therefore pass identical coupon, delivery and points
     * choices to both calls.
     */
    suspend fun createOrder(
        addressId: String,
        remark: String,
        couponUserId: String? = null,
        deliveryMethod: String? = null,
        usePoints: Boolean = false,
    ): CreateOrderResult
    suspend fun pay(id: String): Double
    /**
     * Paged by limit and offset. With the defaults a call asks for the first 20 orders, and the
     * next page would use offset 20.
     */
    suspend fun orders(limit: Int = 20, offset: Int = 0): List<Order>
    suspend fun order(id: String): Order
    suspend fun cancel(id: String)
    suspend fun confirm(id: String)
    suspend fun mockPay(orderId: String): Boolean
    suspend fun wallet(): WalletInfo
    suspend fun topup(amount: Double): Double
    suspend fun withdraw(amount: Double)
    suspend fun checkin(): CheckinResult
    suspend fun settlement(): SettlementInfo
    suspend fun settle(): Double
    suspend fun applyMerchant(storeName: String, contact: String, reason: String)
    suspend fun merchantApplyStatus(): MerchantApplication?
    // food licenses
    suspend fun merchantFoodLicenses(): List<FoodLicense>
    suspend fun submitFoodLicense(category: String, licenseNo: String, expireAt: String)
    suspend fun adminFoodLicenses(): List<AdminFoodLicense>
    suspend fun reviewFoodLicense(id: String, approve: Boolean, reason: String)
    // merchant
    suspend fun merchantStores(): List<MerchantStore>
    /**
     * includeArchived defaults to false, so callers must opt in explicitly to ask for archived
     * products.
     */
    suspend fun merchantProducts(storeId: String, includeArchived: Boolean = false): List<MerchantProduct>
    suspend fun merchantOrders(storeId: String?, status: String?): List<MerchantOrder>
    suspend fun ship(storeOrderId: String)
    suspend fun updateProductStatus(id: String, status: String)
    suspend fun restoreProduct(id: String)
    // chat
    suspend fun conversations(): List<Conversation>
    suspend fun openConversation(targetUserId: String, orderId: String?): String
    /**
     * after is an Int cursor starting at 0, unlike the String id used for the conversation itself.
     */
    suspend fun messages(convId: String, after: Int = 0): List<ChatMessage>
    suspend fun sendMessage(convId: String, content: String): Boolean
    suspend fun readConversation(convId: String)
    suspend fun unreadCount(): Int
    suspend fun blockConversation(id: String, block: Boolean)
    // store & misc
    suspend fun store(id: String): Pair<Store, List<Product>>
    suspend fun notices(): List<NoticeItem>
    /**
     * Notice ids are Int here, while most other ids in this interface are String.
     */
    suspend fun readNotice(id: Int)
    suspend fun changelog(): List<ChangelogEntry>
    suspend fun checkVersion(): AppVersion?
    suspend fun uploadImage(dataUrl: String): String
    suspend fun rechargeStatus(orderId: String): String
    suspend fun recharge(amount: Double): RechargeOrder
    // admin
    suspend fun adminSummary(): AdminSummary
    suspend fun adminApplications(): List<AdminApplication>
    suspend fun reviewApplication(id: String, approve: Boolean, reason: String)
    suspend fun adminMerchants(): List<AdminMerchantItem>
    suspend fun adminWithdrawals(): List<AdminWithdrawItem>
    suspend fun adminReviewWithdrawal(id: String, approve: Boolean)
    suspend fun adminRefunds(): List<AdminRefundItem>
    suspend fun adminReviewRefund(id: String, approve: Boolean)
    suspend fun adminDeleteUser(id: String): List<String>
    suspend fun adminDeleteStore(id: String): String
    suspend fun adminUsers(q: String = ""): List<AdminUserItem>
    suspend fun adminNoticeTargets(q: String = ""): List<AdminUserItem>
    suspend fun adminUserDetail(id: String): AdminUserDetail
    suspend fun adminSetUserStatus(id: String, status: String, reason: String)
    /**
     * The defaults ask for status "all", with a page of 100 rows starting at offset 0. adminAudit
     * below uses a larger default page of 200.
     */
    suspend fun adminOrders(status: String = "all", limit: Int = 100, offset: Int = 0): List<AdminOrderItem>
    suspend fun adminOrderDetail(id: String): AdminOrderDetail
    suspend fun adminMerchantDetail(id: String): AdminMerchantDetail
    suspend fun adminPenalty(storeId: String, type: String, reason: String)
    suspend fun adminAudit(limit: Int = 200, offset: Int = 0): List<AdminAuditItem>
    suspend fun adminProducts(): List<AdminProduct>
    suspend fun reviewProduct(id: String, approve: Boolean)
    suspend fun deleteProduct(id: String): String
    suspend fun exportDashboard(storeId: String? = null, from: String? = null, to: String? = null): CsvExport
    suspend fun exportMerchantOrders(storeId: String? = null, status: String? = null): CsvExport
    /**
     * Takes one userId plus a separate userIds list that defaults to empty, so a single-recipient
     * call needs no list.
     */
    suspend fun adminSendNotice(title: String, content: String, userId: String, userIds: List<String> = emptyList())
    // reviews
    suspend fun submitReview(orderId: String, orderItemId: String?, rating: Int, content: String, anonymous: Boolean, images: List<String> = emptyList()): ReviewSummary
    suspend fun productReviews(id: String, limit: Int = 20, offset: Int = 0): ReviewsPage
    suspend fun adminReviews(status: String = "all", q: String = ""): List<ProductReview>
    suspend fun adminSetReviewStatus(reviewId: String, status: String)
    suspend fun merchantReviews(storeId: String? = null): List<ProductReview>
    suspend fun replyReview(reviewId: String, reply: String)
    // search
    suspend fun hotSearches(limit: Int = 10): List<HotKeyword>
    suspend fun logSearch(keyword: String)
    // favorites
    suspend fun getFavoriteIds(): List<String>
    suspend fun getFavorites(): List<Product>
    suspend fun addFavorite(productId: String): Int
    suspend fun removeFavorite(productId: String): Int
    // points & coupons
    suspend fun points(): PointsInfo
    suspend fun coupons(): List<Coupon>
    suspend fun myCoupons(): List<MyCoupon>
    suspend fun claimCoupon(id: String)
    // delivery & store
    suspend fun setDelivery(methods: List<String>, pickupPlace: String, deliveryFee: Double)
    suspend fun setStoreLogo(url: String)
    // product mutations (商家)
    suspend fun createProduct(title: String, price: Double, stock: Int, subtitle: String, cover: String = ""): String
    /**
     * Every field after id is nullable, so each one may be passed as null. The result is returned
     * as an Int.
     */
    suspend fun updateProduct(id: String, title: String?, price: Double?, stock: Int?, cover: String?): Int
    // refunds
    suspend fun applyRefund(orderId: String, reason: String)
    suspend fun reviewRefund(id: String, approve: Boolean)
    suspend fun merchantRefunds(): List<RefundItem>
    // 浏览追踪
    suspend fun trackView(targetType: String, targetId: String, visitorKey: String? = null): String?
    suspend fun trackDwell(id: String, durationMs: Long)
    /**
     * With the defaults, the dashboard request carries a null storeId, a 7-day window and no
     * explicit from or to dates.
     */
    suspend fun merchantDashboard(storeId: String? = null, days: Int = 7, from: String? = null, to: String? = null): MerchantDashboard

    /** 当前 API 根地址 */
    fun baseUrlValue(): String
}
