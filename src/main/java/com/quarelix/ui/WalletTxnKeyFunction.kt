/*
 * Maps a list index to the key that key computes for the item there.
 */
package com.quarelix.ui

class WalletTxnKeyFunction(
    private val key: (Any?) -> Any,
    private val items: List<Any?>
) : Function1<Int, Any> {
    /**
     * An index outside items throws IndexOutOfBoundsException.
     */
    override fun invoke(index: Int): Any = key(items[index])
}
