/*
 * Implements CampusApi in memory, so the buy, pay, ship, receive and review flow works without a
 * server. Product and store lookups go through the replaceable catalog and stores function fields.
 * Cart, orders, wallet balance and transactions live in mutable fields, and each method that
 * changes them calls persist(), which saves a DemoStore snapshot when a KeyValueStore was given;
 * init reads that snapshot back. Orders move from pending_payment to paid (pay), shipped (ship or
 * simulateShip) and completed (confirm), and cancel can end any of them. Reviews, favourites,
 * points, addresses and the user live only in fields and are not in the snapshot.
 */
package com.quarelix.data

import java.text.SimpleDateFormat
import java.time.LocalDate
import java.time.ZoneId
import java.util.Calendar
import java.util.Date
import java.util.Locale
import java.util.UUID

/**
 * 离线演示实现：内存目录 + 模拟的用户/购物车/订单/钱包数据，
 * 让购物->下单->支付->发货->收货的完整流程无需后端即可体验。
 * 通过 KeyValueStore 持久化，重启应用后订单/钱包/购物车也还在。
 */
class DemoApi(
    initialUser: User?,
    private val store: KeyValueStore? = null,
    initialBalance: Double = 200.0,
) : CampusApi {

    /**
     * Used when no initialUser is given. The auth methods replace this value with modified copies,
     * so phone and nickname changes last only as long as this instance.
     */
    private var user: User = initialUser ?: User(
        id = "u_demo", phone = "13800000000", nickname = "校园体验官",
        isStudent = true, createdAt = 0.0,
        student = Student("青禾实验学校", "25020218", "02", "18", "林同学", "6-302", "verified")
    )
    /**
     * Kept rounded to two decimals by money() on every change. pay compares it against an order's
     * payAmount, and the snapshot restores it at startup.
     */
    private var balance = initialBalance
    /**
     * Holds at most one line per skuId, because addCart merges quantities into an existing line.
     * Only lines with selected = true go into preview and createOrder, and createOrder removes
     * them.
     */
    private val cart = mutableListOf<CartItem>()
    /**
     * Newest first, because createOrder inserts at index 0, and orders() pages in this order.
     * Entries are replaced by copies, never mutated in place.
     */
    private val orders = mutableListOf<Order>()
    /**
     * Starts with one address; addAddress appends, nothing here removes entries, and the list is
     * not part of the saved snapshot.
     */
    private val addresses = mutableListOf(
        Address("a1", "林同学", "13800000000", "6-302", "6 号楼 302", true)
    )
    /**
     * Newest first, since every writer inserts at index 0. Purchase amounts are negative and
     * refund and top-up amounts positive, and each entry records the balance after it.
     */
    private val txns = mutableListOf<WalletTxn>()

    // 积分（演示用，内存态，重启归零）
    private var pointBalance = 0; private var pointTotalEarned = 0
    /**
     * lastCheckinDate holds a yyyy-MM-dd date from shanghaiDate(); plain string equality with
     * today and yesterday decides whether a streak continues.
     */
    private var checkinStreak = 0; private var lastCheckinDate: String? = null
    /**
     * Points from the latest check-in; points() reports them only while that check-in is today's.
     */
    private var lastCheckinPoints = 0
    /**
     * Newest first; points() returns only the first 20.
     */
    private val pointTxns = mutableListOf<PointTxn>()

    // 商家入驻申请（演示）
    private var demoApply: MerchantApplication? = null
    // 待支付的演示充值金额
    private var pendingRecharge: Double? = null
    // 商品评价演示数据:productId -> List<ProductReview>  + 收藏(商品)
    private val favorites = linkedSetOf<String>()
    /**
     * Keyed by product id. replyReview and adminSetReviewStatus replace entries in place. Hidden
     * reviews stay in the map; the buyer-facing readers filter them out.
     */
    private val reviews = mutableMapOf<String, MutableList<ProductReview>>()

    /**
     * Restores only balance, cart, orders and txns; a null store or a missing snapshot keeps the
     * constructor values. Reviews are seeded afresh on every construction because they are not in
     * the snapshot.
     */
    init {
        if (store != null) {
            val snapshot = DemoStore.load(store)
            if (snapshot != null) {
                balance = snapshot.balance
                cart.clear(); cart.addAll(snapshot.cart)
                orders.clear(); orders.addAll(snapshot.orders)
                txns.clear(); txns.addAll(snapshot.txns)
            }
        }
        seedReviews()
    }

    /**
     * Puts fixed reviews under three product ids, replacing any list already there. One of them is
     * hidden, so the admin filters and the hidden-review checks have a case to act on.
     */
    private fun seedReviews() {
        reviews["p_tea1"] = mutableListOf(
            ProductReview("rv_demo_1", 5, "珍珠很 Q，甜度刚好，配送也快！",
                userName = "小明", createdAt = "2026-11-20 18:20:00",
                images = listOf("/uploads/demo-1.webp", "/uploads/demo-2.webp"),
                merchantReply = "谢谢支持，欢迎再来！", merchantRepliedAt = "2026-11-20 19:05:00", productId = "p_tea1",
                productTitle = "招牌珍珠奶茶", storeId = "st_tea", storeName = "明德茶饮铺",
                orderNo = "CG202611200001", status = "visible", userPhone = "13800008801"),
            ProductReview("rv_demo_2", 4, "味道不错，就是等的时间有点久",
                userName = "李同学", createdAt = "2026-11-19 21:10:00",
                productId = "p_tea1", productTitle = "招牌珍珠奶茶", storeId = "st_tea", storeName = "明德茶饮铺",
                orderNo = "CG202611190007", status = "visible", userPhone = "13800008802"),
        )
        reviews["p_snack1"] = mutableListOf(
            ProductReview("rv_demo_3", 5, "整箱囤货，宿舍一周的快乐",
                userName = "阿哲", createdAt = "2026-11-20 12:40:00",
                productId = "p_snack1", productTitle = "泡面整箱 12 桶", storeId = "st_snack", storeName = "宿舍零食仓",
                orderNo = "CG202611200012", status = "visible", userPhone = "13800008803"),
        )
        // Hidden: productReviews and reviewSummaryOf skip it, adminReviews returns it for status
        // hidden or all, and replyReview refuses it.
        reviews["p_tea3"] = mutableListOf(
            ProductReview("rv_demo_4", 1, "（演示）疑似广告内容，已由平台隐藏", anonymous = true,
                userName = "匿名同学", createdAt = "2026-11-18 09:30:00",
                productId = "p_tea3", productTitle = "柠檬绿茶", storeId = "st_tea", storeName = "明德茶饮铺",
                orderNo = "CG202611180003", status = "hidden", userPhone = "13800008804"),
        )
    }

    /**
     * Includes hidden reviews; callers filter. Sorting the createdAt text works because the
     * yyyy-MM-dd HH:mm:ss format orders as strings in the same order as in time.
     */
    private fun allReviews(): List<ProductReview> =
        reviews.values.flatten().sortedByDescending { it.createdAt }

    /**
     * Does nothing without a store. toList() copies each list, so the snapshot does not share the
     * mutable lists that later calls change.
     */
    private fun persist() {
        val st = store ?: return
        DemoStore.save(st, DemoStore.Snapshot(
            balance = balance, cart = cart.toList(), orders = orders.toList(), txns = txns.toList()))
    }

    /**
     * Builds a new formatter on each call and uses the device's default time zone, unlike
     * shanghaiDate, which always uses Asia/Shanghai.
     */
    private fun now(at: Date = Date()): String = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA).format(at)
    /**
     * ISO yyyy-MM-dd date in Asia/Shanghai, daysAgo days back. shanghaiDate(1) is yesterday there,
     * and points and checkin use it to decide whether a streak continues.
     */
    private fun shanghaiDate(daysAgo: Long = 0): String =
        LocalDate.now(ZoneId.of("Asia/Shanghai")).minusDays(daysAgo).toString()
    /**
     * Rounds to two decimals through Math.round, for example 12.345 → 1234.5 → 1235 → 12.35.
     */
    private fun money(v: Double) = Math.round(v * 100) / 100.0

    // ---- 评价组装辅助 ----
    private fun reviewSummaryOf(productId: String): ReviewSummary    {
        // Counts only reviews that are not hidden. byStar starts with keys 1 to 5 at zero, so
        // every star level is present even when there are no reviews.
        val list = reviews[productId].orEmpty().filter { it.status != "hidden" }
        val byStar = (1..5).associateWith { 0 }.toMutableMap()
        for (r in list) byStar[r.rating] = (byStar[r.rating] ?: 0) + 1
        // Average to one decimal. Ratings 5 and 4 give 4.5 → 45 → 4.5, and ratings 5, 4 and 4 give
        // 4.333 → 43.3 → 43 → 4.3. An empty list gives 0.0 instead of dividing by zero.
        val avg = if (list.isEmpty()) 0.0
        else Math.round(list.sumOf { it.rating.toDouble() } / list.size * 10) / 10.0
        return ReviewSummary(list.size, avg, byStar)
    }
    /**
     * Favourites belong to the single user held here, so a product's count is 1 when it is in the
     * set and 0 otherwise.
     */
    private fun favoriteCountOf(productId: String): Int = if (favorites.contains(productId)) 1 else 0
    /**
     * home, products, product and getFavorites pass their products through here; store() and
     * merchantProducts return catalog products without these figures.
     */
    private fun enrich(p: Product): Product {
        val s = reviewSummaryOf(p.id)
        return p.copy(reviewCount = s.count, reviewAvg = s.avg,
            favoriteCount = favoriteCountOf(p.id))
    }
    /** 计算订单的评价标记（已完成且仍有未评价商品）/ itemCount / reviewedCount。 */
    private fun decorateOrder(o: Order): Order {
        val items = o.stores.flatMap { it.items }
        val total = items.size
        val reviewedN = items.count { it.reviewed }
        // Only completed orders can have canReview set. An order whose items are all reviewed, or
        // one with no items, gets false.
        val pendingReview = o.status == "completed" && items.any { !it.reviewed }
        return o.copy(canReview = pendingReview, itemCount = total, reviewedCount = reviewedN)
    }

    /**
     * register and login take a code but never compare it with this value.
     */
    override suspend fun sendCode(phone: String): String = "123456"

    override suspend fun register(phone: String, nickname: String, code: String): AuthResult {
        // Only phone and nickname change, and the other user fields stay. A blank nickname becomes
        // a fixed prefix plus the phone's last four digits.
        user = user.copy(phone = phone, nickname = nickname.ifBlank { "同学${phone.takeLast(4)}" })
        return AuthResult("demo-token", user)
    }

    override suspend fun login(phone: String, code: String): AuthResult {
        // Any phone and code succeed; only the phone is replaced.
        user = user.copy(phone = phone)
        return AuthResult("demo-token", user)
    }

    override suspend fun wechatLogin(code: String): AuthResult {
        // Keeps the current phone and fills in a default number only when it is empty. Passes
        // false for AuthResult's two further arguments.
        user = user.copy(phone = user.phone.ifEmpty { "13800000000" })
        return AuthResult("demo-token", user, false, false)
    }

    override suspend fun bindPhone(phone: String, code: String): User {
        user = user.copy(phone = phone)
        return user
    }

    override suspend fun me(): User = user

    /**
     * Validates examNo first, then realName. Characters 5–6 and 7–8 of the exam number fill the
     * two Student fields after it; for example, 25020218 gives 02 and 18.
     */
    override suspend fun verifyStudent(examNo: String, realName: String, dorm: String): User {
        // Anchored at both ends to exactly eight digits, which keeps the substring calls below
        // within range.
        if (!Regex("^\\d{8}$").matches(examNo)) {
            throw ApiException("EXAM_NO_INVALID", "公开考号必须是 8 位数字")
        }
        if (realName.isBlank()) throw ApiException("NAME_REQUIRED", "请填写真实姓名")
        user = user.copy(
            isStudent = true,
            student = Student("青禾实验学校", examNo, examNo.substring(4, 6), examNo.substring(6, 8),
                realName, dorm, "verified"),
        )
        return user
    }

    /**
     * Products are sorted by sales, highest first, and enriched. They come from Catalog.products
     * directly, while the stores come from the stores() field.
     */
    override suspend fun home(): HomeData = HomeData(
        Catalog.categories,
        Catalog.products.sortedByDescending { it.sales }.map { enrich(it) },
        stores(),
    )

    override suspend fun categories(): List<Category> = Catalog.categories

    override suspend fun changelog() = listOf(
        ChangelogEntry("0.1.0", "2026-11-06", "第一个可运行版本",
            listOf("注册登录", "学生认证", "下单与钱包支付")),
    )

    /**
     * A null or blank category and a blank keyword match everything. Keyword matching is a
     * case-sensitive substring test on title or subtitle. Reads Catalog.products, not catalog().
     */
    override suspend fun products(category: String?, keyword: String): List<Product> {
        var list = Catalog.products
        if (!category.isNullOrBlank()) list = list.filter { it.categoryId == category }
        if (keyword.isNotBlank()) list = list.filter { it.title.contains(keyword) || it.subtitle.contains(keyword) }
        return list.sortedByDescending { it.sales }.map { enrich(it) }
    }

    /**
     * Throws PRODUCT_NOT_FOUND for any id that is not in Catalog.products, even if catalog() would
     * supply it.
     */
    override suspend fun product(id: String): Product =
        enrich(Catalog.products.firstOrNull { it.id == id }
            ?: throw ApiException("PRODUCT_NOT_FOUND", "商品不存在"))

    /**
     * Fixed list of eight. The limit is clamped to 1..20, so 0 or a negative limit returns one
     * entry, and any limit above eight returns all eight.
     */
    override suspend fun hotSearches(limit: Int) = listOf(
        HotKeyword("奶茶", 128), HotKeyword("泡面", 96), HotKeyword("耳机", 61),
        HotKeyword("四级", 45), HotKeyword("草莓", 32), HotKeyword("抽纸", 21),
        HotKeyword("可乐", 18), HotKeyword("香蕉", 9),
    ).take(limit.coerceIn(1, 20))

    override suspend fun logSearch(keyword: String) { /* demo 不落库 */ }

    /**
     * The set keeps insertion order, so favourites come back in the order they were added. Ids
     * missing from catalog() are skipped.
     */
    override suspend fun getFavorites(): List<Product> =
        favorites.mapNotNull { id -> catalog().firstOrNull { it.id == id } }
            .map { enrich(it) }

    override suspend fun getFavoriteIds(): List<String> = favorites.toList()

    /**
     * Unknown ids throw. Adding an id twice leaves the set unchanged, so the returned count is 1
     * either way.
     */
    override suspend fun addFavorite(productId: String): Int {
        if (catalog().any { it.id == productId }) favorites.add(productId)
        else throw ApiException("PRODUCT_NOT_FOUND", "商品不存在")
        return favoriteCountOf(productId)
    }

    /**
     * Removing an id that is not present is allowed and also returns 0.
     */
    override suspend fun removeFavorite(productId: String): Int {
        favorites.remove(productId)
        return favoriteCountOf(productId)
    }

    /**
     * Drops offset, then takes limit, over the visible reviews; the last value is the visible
     * total before paging. For example, with 7 visible, offset 5 and limit 5, two reviews are
     * returned with total 7. drop and take throw on negative counts.
     */
    override suspend fun productReviews(id: String, limit: Int, offset: Int): ReviewsPage {
        val list = reviews[id].orEmpty().filter { it.status != "hidden" }
            .sortedByDescending { it.createdAt }
        return ReviewsPage(reviewSummaryOf(id), list.drop(offset).take(limit), list.size)
    }

    /**
     * Checks run in this order: image count, order found, completed status, item found, not yet
     * reviewed, rating range. An out-of-range rating on an already reviewed item therefore reports
     * ALREADY_REVIEWED. A null orderItemId matches no item and throws ORDER_ITEM_NOT_FOUND.
     */
    override suspend fun submitReview(orderId: String, orderItemId: String?, rating: Int,
                                      content: String, anonymous: Boolean,
                                      images: List<String>): ReviewSummary {
        if (images.size > 3)
            throw ApiException("IMAGES_TOO_MANY", "最多只能上传 3 张图片")
        val oIdx = orders.indexOfFirst { it.id == orderId }
        if (oIdx < 0) throw ApiException("ORDER_NOT_FOUND", "订单不存在")
        val order = orders[oIdx]
        if (order.status != "completed")
            throw ApiException("ORDER_NOT_COMPLETED", "确认收货后才能评价")
        val item = order.stores.flatMap { it.items }.firstOrNull { it.id == orderItemId }
            ?: throw ApiException("ORDER_ITEM_NOT_FOUND", "订单商品不存在")
        if (item.reviewed)
            throw ApiException("ALREADY_REVIEWED", "该商品已经评价过了")
        if (rating !in 1..5) throw ApiException("RATING_INVALID", "评分必须是 1–5 星")

        // A product missing from Catalog.products still gets a review: the title falls back to the
        // order item's title, and the store id and name to empty strings.
        val product = Catalog.products.firstOrNull { it.id == item.productId }
        // Content is cut to 500 characters. Anonymous reviews show a generic name but still record
        // the user's phone, which adminReviews can search.
        val r = ProductReview(
            id = UUID.randomUUID().toString(), rating = rating, content = content.take(500),
            anonymous = anonymous,
            userName = if (anonymous) "匿名同学" else user.nickname,
            createdAt = now(), images = images.take(3),
            productId = item.productId, productTitle = product?.title ?: item.title,
            storeId = product?.store?.id ?: "", storeName = product?.store?.name ?: "",
            orderNo = order.orderNo, status = "visible", userPhone = user.phone,
        )
        // The new review is inserted at the front so it is listed first. The reviews map is not in
        // the persisted snapshot, so after a restart the item keeps its reviewed flag but the
        // review text is gone.
        reviews.getOrPut(item.productId) { mutableListOf() }.add(0, r)
        // Rebuilds the order with only the matching item marked reviewed; persist() then saves the
        // flag.
        val newStores = order.stores.map { st ->
            st.copy(items = st.items.map {
                if (it.id == orderItemId) it.copy(reviewed = true) else it
            })
        }
        orders[oIdx] = order.copy(stores = newStores)
        persist()
        // The returned summary already counts the new review, because it is visible and was just
        // added to the map.
        return reviewSummaryOf(item.productId)
    }

    /**
     * A null or blank storeId returns every store's reviews, hidden ones included, newest first.
     */
    override suspend fun merchantReviews(storeId: String?): List<ProductReview> =
        allReviews().filter { storeId.isNullOrBlank() || it.storeId == storeId }

    /**
     * The reply is trimmed before the empty and 500-character checks, so a whitespace-only reply
     * is rejected and surrounding spaces do not count toward the limit. A later reply overwrites
     * the earlier one.
     */
    override suspend fun replyReview(reviewId: String, reply: String) {
        val text = reply.trim()
        if (text.isEmpty()) throw ApiException("REPLY_REQUIRED", "回复内容不能为空")
        if (text.length > 500) throw ApiException("REPLY_TOO_LONG", "回复最多 500 字")
        // Searches all products' lists; the first matching id is updated and the method returns.
        for (list in reviews.values) {
            val i = list.indexOfFirst { it.id == reviewId }
            if (i >= 0) {
                if (list[i].status == "hidden")
                    throw ApiException("REVIEW_HIDDEN", "该评价已被平台隐藏，无法回复")
                list[i] = list[i].copy(merchantReply = text, merchantRepliedAt = now())
                return
            }
        }
        throw ApiException("REVIEW_NOT_FOUND", "评价不存在")
    }

    /**
     * Status "all" turns off the status filter; any other value must equal a review's status
     * exactly. A blank query matches everything. Text fields match ignoring case; the phone
     * matches as a plain substring.
     */
    override suspend fun adminReviews(status: String, q: String): List<ProductReview> {
        val query = q.trim()
        return allReviews()
            .filter { status == "all" || it.status == status }
            .filter {
                query.isEmpty() || it.content.contains(query, true)
                    || it.productTitle.contains(query, true)
                    || it.storeName.contains(query, true)
                    || it.userName.contains(query, true)
                    || it.userPhone.contains(query)
            }
    }

    /**
     * Only visible and hidden are accepted, and setting the current status again succeeds. Hiding
     * a review removes it from productReviews and the summaries and blocks replyReview.
     */
    override suspend fun adminSetReviewStatus(reviewId: String, status: String) {
        if (status != "visible" && status != "hidden") throw ApiException("STATUS_INVALID", "状态不合法")
        for (list in reviews.values) {
            val i = list.indexOfFirst { it.id == reviewId }
            if (i >= 0) {
                list[i] = list[i].copy(status = status)
                return
            }
        }
        throw ApiException("REVIEW_NOT_FOUND", "评价不存在")
    }

    override suspend fun store(id: String): Pair<Store, List<Product>> {
        // first throws NoSuchElementException, not ApiException, for an id missing from stores().
        // The product list comes from Catalog.products and is not enriched.
        val s = stores().first { it.id == id }
        return s to Catalog.products.filter { it.store?.id == id }
    }

    override suspend fun cart(): List<CartStore> {
        // A line whose product is missing from catalog() is grouped under the empty store id, with
        // an empty name and zero fee. groupBy keeps first-seen order, so stores appear in the
        // order their first line was added.
        val grouped = cart.groupBy { item ->
            catalog().firstOrNull { it.id == item.productId }?.store?.id ?: ""
        }
        return grouped.map { (storeId, items) ->
            val s = stores().firstOrNull { it.id == storeId }
            CartStore(storeId, s?.name ?: "", s?.deliveryFee ?: 0.0, items)
        }
    }

    /**
     * Adding a SKU already in the cart raises that line's qty instead of adding a line; for
     * example, 2 then 3 gives one line of 5. A new line starts selected and copies the SKU's
     * current price and stock.
     */
    override suspend fun addCart(skuId: String, qty: Int) {
        val product = catalog().firstOrNull { p -> p.skus.any { it.id == skuId } }
            ?: throw ApiException("SKU_NOT_FOUND", "规格不存在")
        val sku = product.skus.first { it.id == skuId }
        val existing = cart.firstOrNull { it.skuId == skuId }
        if (existing != null) {
            cart[cart.indexOf(existing)] = existing.copy(qty = existing.qty + qty)
        } else {
            cart.add(CartItem(UUID.randomUUID().toString(), skuId, product.id, product.title,
                product.cover, sku.name, sku.price, qty, true, sku.stock))
        }
        persist()
    }

    /**
     * A null qty or selected keeps the current value. An unknown cartId changes nothing, yet the
     * snapshot is still saved.
     */
    override suspend fun updateCart(cartId: String, qty: Int?, selected: Boolean?) {
        val idx = cart.indexOfFirst { it.cartId == cartId }
        if (idx >= 0) cart[idx] = cart[idx].copy(
            qty = qty ?: cart[idx].qty, selected = selected ?: cart[idx].selected)
        persist()
    }

    override suspend fun removeCart(cartId: String) { cart.removeAll { it.cartId == cartId }; persist() }

    /**
     * Returns the live mutable list itself, so later addAddress calls show through it.
     */
    override suspend fun addresses(): List<Address> = addresses

    override suspend fun addAddress(a: Address): Address {
        // The caller's id is always replaced with a fresh UUID; the returned copy carries the id
        // createOrder expects.
        val na = a.copy(id = UUID.randomUUID().toString())
        addresses.add(na)
        return na
    }

    /**
     * Settings passed here are discarded; preview gets fees from storeDeliveryFee and the store
     * list.
     */
    override suspend fun setDelivery(methods: List<String>, pickupPlace: String, deliveryFee: Double) {}

    /**
     * A store's fee for a delivery method where its merchant saved settings, else null (pickup is then
     * free, other methods cost the catalogue's fee); it throws ApiException for a method the store
     * does not offer. The stand-in points it at its merchants' saved settings.
     */
    var storeDeliveryFee: (storeId: String, method: String) -> Double? = { _, _ -> null }

    /**
     * A checkout's coupon and points on its totals (discount, points, pay amount); DemoApi keeps no
     * coupons and leaves them as they are. The stand-in points it at its buyers' coupons and points.
     */
    var checkoutDiscount: (pv: CheckoutPreview, couponUserId: String?, usePoints: Boolean) -> CheckoutPreview = { pv, _, _ -> pv }

    /** The products the cart, checkout and favourites look up; the stand-in adds its merchants' published ones. */
    var catalog: () -> List<Product> = { Catalog.products }

    /** The stores DemoApi looks up (cart, checkout, orders, store pages, merchant figures); the stand-in adds the stores its approvals open. */
    var stores: () -> List<Store> = { Catalog.stores }

    override suspend fun setStoreLogo(url: String) {}

    /**
     * A null deliveryMethod means merchant. For each store, a non-null storeDeliveryFee wins;
     * otherwise pickup is free and other methods use the store's fee, or 0 for an unknown store.
     * Example: stores with goods 12.5 and 8 and fees 2 and 0 give goods 20.5, delivery 2 and pay
     * 22.5 before checkoutDiscount.
     */
    override suspend fun preview(couponUserId: String?, deliveryMethod: String?,
                                 usePoints: Boolean): CheckoutPreview {
        val selected = cart.filter { it.selected }
        if (selected.isEmpty()) throw ApiException("CART_EMPTY", "请先选择要结算的商品")
        val method = deliveryMethod ?: "merchant"
        // first throws if a selected line's product is no longer in catalog().
        val groups = selected.groupBy { item ->
                catalog().first { it.id == item.productId }.store?.id ?: ""
            }.map { (storeId, items) ->
                val s = stores().firstOrNull { it.id == storeId }
                val fee = storeDeliveryFee(storeId, method) ?: if (method == "pickup") 0.0 else s?.deliveryFee ?: 0.0
                // items.size counts cart lines, not units, so a line with qty 3 counts once.
                CheckoutGroup(storeId, s?.name ?: "", fee,
                    money(items.sumOf { it.price * it.qty }), items.size)
            }
        val goods = money(groups.sumOf { it.goodsAmount })
        val delivery = money(groups.sumOf { it.deliveryFee })
        // Totals are rounded before checkoutDiscount, whose result is returned unchanged.
        return checkoutDiscount(CheckoutPreview(groups, goods, delivery, money(goods + delivery), deliveryMethod = method),
            couponUserId, usePoints)
    }

    /**
     * Nothing is charged here: the order starts as pending_payment, and pay() takes the money
     * later.
     */
    override suspend fun createOrder(addressId: String, remark: String, couponUserId: String?,
                                     deliveryMethod: String?, usePoints: Boolean): CreateOrderResult {
        val selected = cart.filter { it.selected }
        if (selected.isEmpty()) throw ApiException("CART_EMPTY", "请先选择要结算的商品")
        // The parent order's pay, goods and delivery totals come from preview() with the same
        // arguments; each sub-order's payAmount is computed below as goods plus that store's
        // delivery fee in it.
        val pv = preview(couponUserId, deliveryMethod, usePoints)
        // An unknown addressId leaves the address null instead of failing; merchantOrders then
        // shows empty recipient fields.
        val address = addresses.firstOrNull { it.id == addressId }
        val orderId = UUID.randomUUID().toString()
        // 按商户拆子单
        val orderStores = selected.groupBy { item ->
            catalog().first { it.id == item.productId }.store?.id ?: ""
        }.map { (storeId, items) ->
            val soId = UUID.randomUUID().toString()
            // Sub-orders store the store's name, not its id. merchantStores, merchantOrders and
            // the dashboard match sub-orders to stores by this name.
            val storeName = stores().firstOrNull { it.id == storeId }?.name ?: ""
            OrderStore(
                id = soId, storeName = storeName, status = "pending_payment",
                payAmount = money(items.sumOf { it.price * it.qty } +
                        (pv.groups.firstOrNull { it.storeId == storeId }?.deliveryFee ?: 0.0)),
                items = items.map {
                    // Each item gets a fresh id, which submitReview takes as orderItemId, and
                    // starts unreviewed.
                    OrderItem(it.title, it.skuName, it.price, it.qty, it.cover,
                        UUID.randomUUID().toString(), it.productId, false)
                },
            )
        }
        // The number is CG plus the last ten digits of the current epoch milliseconds. The other
        // methods look orders up by the UUID orderId, not by this number.
        val orderNo = "CG" + System.currentTimeMillis().toString().takeLast(10)
        // The order is to be paid within 60 minutes of its creation.
        val created = Date()
        // The parent totals come from pv after checkoutDiscount, while the sub-order amounts above
        // do not apply it. pay() charges this parent payAmount.
        val order = Order(orderId, orderNo, "pending_payment", pv.payAmount,
            pv.goodsAmount, pv.deliveryFee, now(created), now(Date(created.time + 60 * 60_000L)), address, orderStores, remark, pv.deliveryMethod)
        // Only selected cart lines are removed, so unselected ones stay for a later checkout.
        orders.add(0, order)
        cart.removeAll { it.selected }
        persist()
        return CreateOrderResult(orderId, order.orderNo, pv.payAmount)
    }

    /**
     * Decoration is computed on each read and never stored back.
     */
    override suspend fun orders(limit: Int, offset: Int): List<Order> =
        orders.drop(offset).take(limit).map { decorateOrder(it) }

    /**
     * An unknown id throws NoSuchElementException from first.
     */
    override suspend fun order(id: String): Order =
        decorateOrder(orders.first { it.id == id })

    /**
     * Pays the whole order. For example, balance 200 and payAmount 22.5 leave 177.5, while balance
     * 10 against 22.5 throws with 12.5 as the shortfall. On success it records a negative purchase
     * entry, marks every sub-order paid and returns the new balance.
     */
    override suspend fun pay(id: String): Double {
        val idx = orders.indexOfFirst { it.id == id }
        if (idx < 0) throw ApiException("ORDER_NOT_FOUND", "订单不存在")
        val order = orders[idx]
        if (order.status != "pending_payment") throw ApiException("ORDER_STATUS_INVALID", "该订单当前不可支付")
        if (balance < order.payAmount) {
            throw ApiException("BALANCE_NOT_ENOUGH", "钱包余额不足，还差 ¥${money(order.payAmount - balance)}")
        }
        balance = money(balance - order.payAmount)
        txns.add(0, WalletTxn(UUID.randomUUID().toString(), "purchase", -order.payAmount,
            balance, "支付订单 ${order.orderNo}", now()))
        orders[idx] = order.copy(status = "paid",
            stores = order.stores.map { it.copy(status = "paid") })
        persist()
        return balance
    }

    /**
     * Cancels an order in any status, and an unknown id does nothing. Refund requests reach this
     * same path: an order that was paid gets its pay amount back in the wallet and shows the
     * refund as approved.
     */
    override suspend fun cancel(id: String) {
        val idx = orders.indexOfFirst { it.id == id }
        if (idx >= 0) {
            val order = orders[idx]
            // These three statuses mean pay() already took the money. Pending and already
            // cancelled orders get no refund, so cancelling twice does not refund twice.
            val paid = order.status == "paid" || order.status == "shipped" || order.status == "completed"
            if (paid) {
                balance = money(balance + order.payAmount)
                txns.add(0, WalletTxn(UUID.randomUUID().toString(), "refund", order.payAmount,
                    balance, "订单退款 ${order.orderNo}", now()))
            }
            // A cancellation without a refund keeps any earlier refund fields.
            orders[idx] = order.copy(status = "cancelled",
                stores = order.stores.map { it.copy(status = "cancelled") },
                refundStatus = if (paid) "approved" else order.refundStatus,
                refundAmount = if (paid) order.payAmount else order.refundAmount)
            persist()
        }
    }

    /**
     * Appended to upload paths, so two uploads in the same millisecond get different names.
     */
    private var demoUploadSeq = 0

    override suspend fun applyMerchant(storeName: String, contact: String, reason: String) {
        // Replaces any earlier application; its status stays pending because nothing here changes
        // it.
        demoApply = MerchantApplication("pending", storeName, contact, reason)
    }

    override suspend fun merchantApplyStatus(): MerchantApplication? = demoApply

    /**
     * Lists the store's Catalog products as on sale and approved, with stock from the first SKU or
     * 0; includeArchived is not used.
     */
    override suspend fun merchantProducts(storeId: String, includeArchived: Boolean): List<MerchantProduct> =
        Catalog.products.filter { it.store?.id == storeId }.map { p ->
            MerchantProduct(p.id, p.title, p.price, p.cover, "on", "approved", p.sales,
                p.skus.firstOrNull()?.stock ?: 0)
        }

    /**
     * Returns an id derived from the title's hash without adding anything to the catalog, so equal
     * titles give the same id.
     */
    override suspend fun createProduct(title: String, price: Double, stock: Int, subtitle: String,
                                       cover: String): String = "demo_${title.hashCode()}"

    override suspend fun updateProductStatus(id: String, status: String) {}

    override suspend fun updateProduct(id: String, title: String?, price: Double?, stock: Int?,
                                       cover: String?): Int = 0

    override suspend fun deleteProduct(id: String): String = "商品已删除"

    override suspend fun restoreProduct(id: String) {}

    override suspend fun notices(): List<NoticeItem> = emptyList()
    override suspend fun readNotice(id: Int) {}
    override suspend fun bindEmail(email: String, code: String) {}
    override suspend fun myEmail(): Pair<String, Boolean> = "" to false

    /**
     * Blank input gives an empty path. Otherwise it returns a made-up path from the time and
     * counter, and the image data is not kept.
     */
    override suspend fun uploadImage(dataUrl: String): String =
        if (dataUrl.isBlank()) ""
        else "/uploads/demo-${System.currentTimeMillis()}-${++demoUploadSeq}.webp"

    override suspend fun checkVersion(): AppVersion =
        AppVersion(1, "1.5.0", "", 0L, emptyList())

    override fun baseUrlValue(): String = "https://api.demo-host.example"

    override suspend fun blockConversation(id: String, block: Boolean) {}

    override suspend fun unreadCount(): Int = 0
    override suspend fun conversations(): List<Conversation> = emptyList()
    override suspend fun openConversation(targetUserId: String, orderId: String?): String = "demo-conv"
    override suspend fun messages(convId: String, after: Int): List<ChatMessage> = emptyList()
    override suspend fun sendMessage(convId: String, content: String): Boolean = true
    override suspend fun readConversation(convId: String) {}

    override suspend fun coupons(): List<Coupon> = emptyList()
    override suspend fun claimCoupon(id: String) {}
    override suspend fun myCoupons(): List<MyCoupon> = emptyList()

    /**
     * Reports the wallet balance with empty lists; settle returns 0.0 without changing anything.
     */
    override suspend fun settlement(): SettlementInfo = SettlementInfo(emptyList(), balance, emptyList())
    override suspend fun settle(): Double = 0.0

    override suspend fun merchantFoodLicenses(): List<FoodLicense> = emptyList()
    override suspend fun submitFoodLicense(category: String, licenseNo: String, expireAt: String) {}

    override suspend fun merchantRefunds(): List<RefundItem> = emptyList()
    override suspend fun reviewRefund(id: String, approve: Boolean) {}

    // 演示模式下退款直接取消订单（已付款的退回钱包）
    override suspend fun applyRefund(orderId: String, reason: String) {
        // The reason is discarded. A paid, shipped or completed order is refunded to the wallet by
        // cancel; other orders are only cancelled.
        cancel(orderId)
    }

    override suspend fun withdraw(amount: Double) {}

    /**
     * Fixed figures that do not depend on any data held here.
     */
    override suspend fun adminSummary(): AdminSummary = AdminSummary(128, 4, 0, 0, 12, 386.5)
    override suspend fun adminApplications(): List<AdminApplication> = emptyList()
    override suspend fun reviewApplication(id: String, approve: Boolean, reason: String) {}
    override suspend fun adminProducts(): List<AdminProduct> = emptyList()
    override suspend fun adminFoodLicenses(): List<AdminFoodLicense> = emptyList()
    override suspend fun reviewFoodLicense(id: String, approve: Boolean, reason: String) {}
    override suspend fun reviewProduct(id: String, approve: Boolean) {}
    override suspend fun adminUsers(q: String): List<AdminUserItem> = emptyList()
    override suspend fun adminUserDetail(id: String): AdminUserDetail = AdminUserDetail(id, "", "")
    override suspend fun adminMerchants(): List<AdminMerchantItem> = emptyList()
    override suspend fun adminMerchantDetail(id: String): AdminMerchantDetail = AdminMerchantDetail(id, "", "")
    override suspend fun adminOrders(status: String, limit: Int, offset: Int): List<AdminOrderItem> = emptyList()
    override suspend fun adminRefunds(): List<AdminRefundItem> = emptyList()
    override suspend fun adminWithdrawals(): List<AdminWithdrawItem> = emptyList()
    override suspend fun adminReviewWithdrawal(id: String, approve: Boolean) {}
    override suspend fun adminReviewRefund(id: String, approve: Boolean) {}
    override suspend fun adminAudit(limit: Int, offset: Int): List<AdminAuditItem> = emptyList()
    override suspend fun adminSetUserStatus(id: String, status: String, reason: String) {}
    override suspend fun adminPenalty(storeId: String, type: String, reason: String) {}
    override suspend fun adminDeleteUser(id: String): List<String> = emptyList()
    override suspend fun adminDeleteStore(id: String): String = "店铺已关闭"
    override suspend fun adminSendNotice(title: String, content: String, userId: String,
                                         userIds: List<String>) {}
    override suspend fun adminNoticeTargets(q: String): List<AdminUserItem> = emptyList()
    override suspend fun adminOrderDetail(id: String): AdminOrderDetail = AdminOrderDetail(id, "", "")

    /**
     * For each store, counts the sub-orders whose storeName matches, grouped by status: paid as
     * waiting to ship, shipped and completed. Stores that share a name would share these counts.
     */
    override suspend fun merchantStores(): List<MerchantStore> = stores().map { s ->
        val subs = orders.flatMap { o -> o.stores.filter { it.storeName == s.name } }
        MerchantStore(s.id, s.name, s.description, rating = s.rating, sales = s.sales,
            pendingShip = subs.count { it.status == "paid" },
            toDeliver = subs.count { it.status == "shipped" },
            done = subs.count { it.status == "completed" })
    }

    /**
     * A null storeId, or one missing from stores(), gives an empty list. Otherwise it flattens
     * each order into its matching sub-orders, newest order first, and filters by sub-order status
     * when one is given.
     */
    override suspend fun merchantOrders(storeId: String?, status: String?): List<MerchantOrder> {
        if (storeId == null) return emptyList()
        val storeName = stores().firstOrNull { it.id == storeId }?.name ?: return emptyList()
        return orders.flatMap { o ->
            o.stores.filter { it.storeName == storeName }.map { so ->
                MerchantOrder(so.id, o.id, o.orderNo, so.storeName, so.status, so.payAmount,
                    o.address?.name ?: "", o.address?.detail ?: "", o.createdAt, so.items)
            }
        }.filter { status == null || it.status == status }
    }

    override suspend fun exportMerchantOrders(storeId: String?, status: String?): CsvExport {
        val list = merchantOrders(storeId, status)
        // Starts with a byte order mark so spreadsheet programs read the file as UTF-8. The values
        // below are written as they are, without quoting.
        val sb = StringBuilder("\uFEFF子订单号,主订单号,店铺,状态,实付金额,收货人,收货地址\n")
        for (o in list) {
            sb.append("${o.id},${o.orderNo},${o.storeName},${o.status},${o.payAmount},${o.addressName},${o.addressDetail}\n")
        }
        return CsvExport("quarelix-orders-demo.csv", sb.toString())
    }

    /**
     * GMV, order count and averages count only paid, shipped and completed sub-orders, while
     * statusCounts use every sub-order of the store. from and to change only the span length, not
     * which orders are counted.
     */
    override suspend fun merchantDashboard(storeId: String?, days: Int, from: String?,
                                           to: String?): MerchantDashboard {
        val all = merchantOrders(storeId, null)
        val list = all.filter { it.status == "paid" || it.status == "shipped" || it.status == "completed" }
        val fmt = SimpleDateFormat("yyyy-MM-dd", Locale.US)
        var span = days
        // 指定起止日期时按区间天数统计（1..92 天）
        if (!from.isNullOrBlank() && !to.isNullOrBlank()) {
            // Inclusive day count: the 1st to the 10th of a month gives 9 + 1 = 10. A parse
            // failure keeps days, and the result is clamped to 1..92, so a `to` before `from`
            // gives 1.
            runCatching { ((fmt.parse(to)!!.time - fmt.parse(from)!!.time) / 86_400_000L).toInt() + 1 }
                .getOrNull()?.let { span = it.coerceIn(1, 92) }
        }
        val storeStats = stores().filter { storeId == null || it.id == storeId }.map { s ->
            val subs = list.filter { it.storeName == s.name }
            DashboardStore(s.id, s.name, subs.sumOf { it.payAmount }, subs.size,
                avgOrder = if (subs.isEmpty()) 0.0 else subs.sumOf { it.payAmount } / subs.size)
        }
        val today = fmt.format(Date())
        val cal = Calendar.getInstance()
        // Entry i lies span − 1 − i days before today, so the list runs oldest to newest: span 3
        // gives today−2, today−1, today. A span of 0 or less gives an empty list, and startDate
        // falls back to today.
        val dayList = (0 until span).map { i ->
            cal.time = Date()
            cal.add(Calendar.DAY_OF_MONTH, -(span - 1 - i))
            DashboardDay(fmt.format(cal.time), 0.0, 0)
        }
        val storeNames = storeStats.map { it.name }
        val paid = all.count { it.status == "paid" }
        val startDate = dayList.firstOrNull()?.date ?: today
        val gmv = list.sumOf { it.payAmount }
        val avg = if (list.isEmpty()) 0.0 else list.sumOf { it.payAmount } / list.size
        val statusCounts = mapOf(
            "paid" to paid,
            "shipped" to all.count { it.status == "shipped" },
            "completed" to all.count { it.status == "completed" },
            "cancelled" to all.count { it.status == "cancelled" },
        )
        // Figures this class does not track are passed as zeros or empty lists.
        return MerchantDashboard(span, storeNames, 0.0, 0, paid, startDate, today, gmv, list.size, 0, avg,
            statusCounts, dayList, emptyList(), emptyList(), 0, 0, 0.0, 0.0, emptyList(), storeStats)
    }

    /**
     * Writes one row per counted sub-order, not one per day. from and to are not used, and the
     * views, dwell and heat columns are always 0.
     */
    override suspend fun exportDashboard(storeId: String?, from: String?, to: String?): CsvExport {
        val list = merchantOrders(storeId, null)
            .filter { it.status == "paid" || it.status == "shipped" || it.status == "completed" }
        val sb = StringBuilder("\uFEFF日期,店铺,GMV,订单数,浏览量,平均停留(秒),热度\n")
        val fmt = SimpleDateFormat("yyyy-MM-dd", Locale.US)
        for (o in list) {
            // createdAt is the "yyyy-MM-dd HH:mm:ss" text now() writes; its date part is the row's
            // date. Text that does not start with a date makes the row use today's date.
            val day = runCatching { fmt.format(fmt.parse(o.createdAt)!!) }
                .getOrDefault(fmt.format(Date()))
            sb.append("$day,${o.storeName},${o.payAmount},1,0,0,0\n")
        }
        return CsvExport("quarelix-dashboard-demo.csv", sb.toString())
    }

    override suspend fun trackDwell(id: String, durationMs: Long) {}

    /**
     * Only the matching sub-order is marked shipped, but the whole order becomes shipped whatever
     * its current status or the state of its other sub-orders. An unknown id returns quietly.
     */
    override suspend fun ship(storeOrderId: String) {
        val order = orders.firstOrNull { o -> o.stores.any { it.id == storeOrderId } } ?: return
        val idx = orders.indexOf(order)
        orders[idx] = order.copy(status = "shipped",
            stores = order.stores.map { if (it.id == storeOrderId) it.copy(status = "shipped") else it })
        persist()
    }

    /**
     * Unlike ship, it takes the order id, acts only on a paid order and ships every sub-order;
     * orders in any other status are left as they are.
     */
    suspend fun simulateShip(id: String) {
        val idx = orders.indexOfFirst { it.id == id }
        if (idx >= 0 && orders[idx].status == "paid") {
            val order = orders[idx]
            orders[idx] = order.copy(status = "shipped",
                stores = order.stores.map { it.copy(status = "shipped") })
            persist()
        }
    }

    /**
     * Completes an order from any status, which makes its items reviewable. An unknown id does
     * nothing.
     */
    override suspend fun confirm(id: String) {
        val idx = orders.indexOfFirst { it.id == id }
        if (idx >= 0) {
            val order = orders[idx]
            orders[idx] = order.copy(status = "completed",
                stores = order.stores.map { it.copy(status = "completed") })
            persist()
        }
    }

    /**
     * The second value is always 0.0; txns is passed as the live list.
     */
    override suspend fun wallet(): WalletInfo = WalletInfo(balance, 0.0, txns)

    override suspend fun recharge(amount: Double): RechargeOrder {
        // Only remembers the amount, and a later recharge replaces it. The returned order id is
        // not linked to the stored amount.
        pendingRecharge = amount
        return RechargeOrder("demo-${System.currentTimeMillis()}", "mock", "", true)
    }

    /**
     * orderId is ignored: the result is pending while any recharge awaits mockPay and paid
     * otherwise.
     */
    override suspend fun rechargeStatus(orderId: String): String =
        if (pendingRecharge != null) "pending" else "paid"

    override suspend fun mockPay(orderId: String): Boolean {
        // The pending amount is cleared before topup, so a second call returns false instead of
        // crediting twice.
        val amount = pendingRecharge ?: return false
        pendingRecharge = null
        topup(amount)
        return true
    }

    override suspend fun topup(amount: Double): Double {
        // Rounded after adding, for example 177.5 + 0.333 → 177.83. The entry is recorded with a
        // positive amount and the new balance.
        balance = money(balance + amount)
        txns.add(0, WalletTxn(UUID.randomUUID().toString(), "topup", amount, balance,
            "微信充值（演示）", now()))
        persist()
        return balance
    }

    /**
     * streak is the stored value only when the last check-in was today or yesterday in Shanghai;
     * otherwise it has lapsed and reads 0. nextStreak is what checking in now would give:
     * unchanged if already done today, one more if the last check-in was yesterday, else 1.
     */
    override suspend fun points(): PointsInfo {
        val today = shanghaiDate()
        val yesterday = shanghaiDate(1)
        val checkedToday = lastCheckinDate == today
        val last = lastCheckinDate
        val streak = if (last == null || (last != today && lastCheckinDate != yesterday)) 0 else checkinStreak
        val nextStreak = if (checkedToday) streak else if (lastCheckinDate == yesterday) streak + 1 else 1
        return PointsInfo(pointBalance, pointTotalEarned, checkedToday, streak, nextStreak,
            if (checkedToday) lastCheckinPoints else 0, 5, 5, 10, pointTxns.take(20))
    }

    override suspend fun checkin(): CheckinResult {
        val today = shanghaiDate()
        if (lastCheckinDate == today) throw ApiException("ALREADY_CHECKED_IN", "今天已经签到过了")
        // Continues only from yesterday's check-in; any longer gap, or no earlier check-in,
        // restarts at 1.
        val streak = if (lastCheckinDate == shanghaiDate(1)) 1 + checkinStreak else 1
        // 基础 5 分，连续签到每天多 1 分，最多 10 分
        val earned = minOf(streak - 1, 5) + 5
        checkinStreak = streak
        lastCheckinDate = today
        lastCheckinPoints = earned
        pointBalance += earned
        pointTotalEarned += earned
        // The id is a prefix plus the first 8 characters of a UUID. Entries are inserted at the
        // front, so points() shows the newest first.
        pointTxns.add(0, PointTxn("pt_demo_" + UUID.randomUUID().toString().take(8), "checkin", earned,
            pointBalance, "每日签到（连续 $streak 天）", now()))
        return CheckinResult(true, earned, pointBalance, pointTotalEarned, streak, true)
    }

    override suspend fun sendEmailCode(email: String): String? = null
    override suspend fun trackView(targetType: String, targetId: String, visitorKey: String?): String? = null

}
