package com.quarelix.data

// ═══════════════════════════════════════════
// 分类数据
// ═══════════════════════════════════════════
data class Category(val id: String, val name: String, val icon: String, val sort: Int = 0)
