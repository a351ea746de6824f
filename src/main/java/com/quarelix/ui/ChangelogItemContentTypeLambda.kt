package com.quarelix.ui

import com.quarelix.data.ChangelogEntry
import kotlin.jvm.internal.Lambda

// Resolves the content type of the changelog item at a given list index.
class ChangelogItemContentTypeLambda(private val contentType: Function1<Any?, Any?>, private val items: List<ChangelogEntry>) : Lambda<Any?>(1), Function1<Int, Any?> {

    override fun invoke(index: Int): Any? {
        // An index outside items throws IndexOutOfBoundsException.
        val changeLogItem = items.get(index)
        // contentType receives the item itself, never its index.
        return contentType.invoke(changeLogItem)
    }
}
