/*
 * Holds a fixed, in-memory catalog of categories, stores and products. Each product row goes
 * through the private builder, which swaps its store id for the matching Store and wraps its price
 * in one default SKU. Products link to categories only by id string, and nothing here checks those
 * ids.
 */
package com.quarelix.data

object Catalog {
    val categories = listOf(
        Category("c_tea",   "奶茶饮品", "🥤", 1),
        Category("c_snack", "零食速食", "🍪", 2),
        Category("c_book",  "教材文具", "📚", 3),
        Category("c_digi",  "数码配件", "🎧", 4),
        Category("c_daily", "生活日用", "🧴", 5),
        Category("c_fruit", "水果生鲜", "🍎", 6)
    )

    /**
     * Must stay declared above products: object properties initialize in order, and the builder
     * reads this list while products is being built.
     */
    val stores = listOf(
        Store("st_tea",   "明德茶饮铺",   "现制奶茶 · 果茶 · 咖啡", 4.9, 1280, 1.5),
        Store("st_book",  "学长二手书店", "教材 · 笔记 · 考研资料", 4.8, 642, 1.0),
        Store("st_snack", "宿舍零食仓",   "泡面 · 薯片 · 饮料整箱", 4.7, 2310, 1.0),
        Store("st_digi",  "数码小铺",     "耳机 · 键盘 · 数据线", 4.9, 318, 2.0)
    )

    /**
     * Each row gives id, category id, store id, title, subtitle, price, original price, sales, tag
     * and cover; an empty tag is passed where a product has none.
     */
    val products: List<Product> = listOf(
        // 奶茶
        p("p_tea1", "c_tea", "st_tea", "招牌珍珠奶茶", "现煮黑糖珍珠 · 中杯", 9.9, 13.0, 520, "热销", "🧋"),
        p("p_tea2", "c_tea", "st_tea", "杨枝甘露", "芒果 + 西柚 + 西米", 14.9, 18.0, 286, "新品", "🥭"),
        p("p_tea3", "c_tea", "st_tea", "柠檬绿茶", "手打香水柠檬", 7.9, 10.0, 431, "清爽", "🍋"),
        // 零食
        p("p_snack1", "c_snack", "st_snack", "泡面整箱 12 桶", "宿舍囤货必买", 39.9, 48.0, 880, "超值", "🍜"),
        p("p_snack2", "c_snack", "st_snack", "混合零食大礼包", "12 种口味随机", 29.9, 39.0, 1203, "爆款", "🍿"),
        p("p_snack3", "c_snack", "st_snack", "可乐 330ml ×6", "冰镇更好喝", 15.9, 19.0, 662, "", "🥤"),
        // 教材
        p("p_book1", "c_book", "st_book", "高等数学 第七版 上册", "九成新 · 无笔记", 18.0, 45.0, 96, "二手", "📗"),
        p("p_book2", "c_book", "st_book", "英语四级真题卷", "近五年 · 全新未拆", 12.0, 25.0, 154, "", "📘"),
        p("p_book3", "c_book", "st_book", "A4 笔记本 3 本装", "横线 · 学生专用", 9.9, 15.0, 330, "", "📒"),
        // 数码
        p("p_digi1", "c_digi", "st_digi", "蓝牙耳机 半入耳", "续航 24h · 低延迟", 89.0, 129.0, 210, "推荐", "🎧"),
        p("p_digi2", "c_digi", "st_digi", "机械键盘 87 键", "青轴 · 白光", 159.0, 199.0, 88, "", "⌨️"),
        p("p_digi3", "c_digi", "st_digi", "Type-C 快充线 1.5m", "6A 超级快充", 19.9, 29.0, 740, "", "🔌"),
        // 生活
        p("p_daily1", "c_daily", "st_snack", "抽纸 20 包整箱", "宿舍常备", 24.9, 32.0, 410, "", "🧻"),
        p("p_fruit1", "c_fruit", "st_snack", "当季砂糖橘 3 斤", "现摘直发", 19.9, 26.0, 190, "时令", "🍊")
    )

    private fun p(id: String, cat: String, store: String, name: String, spec: String,
                  price: Double, orig: Double, sales: Int, tag: String, img: String): Product {
        // Throws NoSuchElementException when no store matches, so a mistyped store id fails
        // Catalog's initialization.
        val st = stores.first { it.id == store }
        // The SKU id is the product id plus "_s1", e.g. "p_tea1" becomes "p_tea1_s1", and it
        // carries the product's own price.
        val skus = listOf(Sku("${id}_s1", "默认规格", price, 120))
        // Rating is fixed at 4.9 for every product.
        return Product(
            id = id, title = name, subtitle = spec, cover = img, price = price,
            originPrice = orig, sales = sales, rating = 4.9, tags = tag, categoryId = cat,
            store = st, skus = skus
        )
    }
}
