/*
 * Returns null for every item, whatever its value.
 */
package com.quarelix.ui

object ConversationNullContentType : Function1<Any?, Nothing?> {
    override fun invoke(item: Any?): Nothing? = null
}
