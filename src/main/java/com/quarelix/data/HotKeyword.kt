package com.quarelix.data

/** 热门搜索词 */
data class HotKeyword(val keyword: String, val count: Int = 0)
