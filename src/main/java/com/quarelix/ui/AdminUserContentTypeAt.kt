package com.quarelix.ui

internal class AdminUserContentTypeAt(
    private val contentType: (AdminUser) -> Any,
    private val items: List<AdminUser>,
) : Function1<Any?, Any> {
    override fun invoke(index: Any?): Any {
        // Maps a position to its user's content type; bad positions throw.
        return this.contentType(this.items[(index as Number).toInt()])
    }
}
