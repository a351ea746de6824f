package com.quarelix.ui

// Default item mapping that yields null for every item.
internal object WalletTxnNullItemKey : Function1<Any?, Any?> { override fun invoke(item: Any?): Any? = null }
