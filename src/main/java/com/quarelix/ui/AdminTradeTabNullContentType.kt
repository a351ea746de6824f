package com.quarelix.ui

/** Default content type for the withdraw items: always null. */
internal object AdminTradeTabNullContentType : Function1<Any?, Any?> {
    /**
     * With one shared type, Compose may reuse any row's slot for another row.
     */
    override fun invoke(item: Any?): Any? = null
}
