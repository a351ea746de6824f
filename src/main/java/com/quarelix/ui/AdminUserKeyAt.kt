package com.quarelix.ui

internal class AdminUserKeyAt(
    private val key: (AdminUser) -> Any,
    private val items: List<AdminUser>,
) : Function1<Any?, Any> {
    override fun invoke(index: Any?): Any {
        // The index arrives untyped; non-Number or out-of-range values throw.
        return this.key(this.items[(index as Number).toInt()])
    }
}
