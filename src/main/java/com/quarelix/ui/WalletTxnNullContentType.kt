package com.quarelix.ui

// Default content type that yields null for every item.
internal object WalletTxnNullContentType : Function1<Any?, Any?> { override fun invoke(item: Any?): Any? = null }
