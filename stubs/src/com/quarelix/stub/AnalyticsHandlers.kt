// Backend stand-in for tests and local runs, not the real server.
package com.quarelix.stub

import com.quarelix.data.HotKeyword

/** One page view: what was opened (`product`/`store` and its id), by whom, when, and how long it stayed open. */
class View(val id: String, val type: String, val targetId: String, val visitor: String, val at: String, var dwellMs: Long = 0)

/**
 * Search and browse counts across users: `logSearch` counts keywords, `hotSearches` lists them most
 * searched first; `trackView` records a view in `st.views` (the dashboard reads them) and returns its
 * id, `trackDwell` records the stay.
 */
fun analyticsHandlers(st: StandInState): Map<String, Handler> {
    val searches = mutableMapOf<String, Int>()   // keyword -> times searched
    return mapOf(
        "logSearch" to { _, b ->
            b.getString("keyword").trim().takeIf { it.isNotEmpty() }?.let { searches.merge(it, 1, Int::plus) }; null
        },
        "hotSearches" to { _, b ->
            searches.entries.sortedByDescending { it.value }.take(b.optInt("limit", 10).coerceIn(1, 20))
                .map { HotKeyword(it.key, it.value) }
        },
        "trackView" to { s, b ->
            val visitor = b.strOrNull("visitorKey") ?: s!!.phone
            View("v${st.views.size + 1}", b.getString("targetType"), b.getString("targetId"), visitor, stamp())
                .also { st.views += it }.id
        },
        "trackDwell" to { _, b ->
            st.views.first { it.id == b.getString("id") }.dwellMs = b.getLong("durationMs"); null
        },
    )
}
