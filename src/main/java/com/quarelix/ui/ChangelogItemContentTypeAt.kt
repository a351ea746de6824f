package com.quarelix.ui

import com.quarelix.data.ChangelogEntry

// Resolves the content type of the changelog item at a given list index.
class ChangelogItemContentTypeAt(private val contentType: Function1<Any?, Any?>, private val items: List<ChangelogEntry>) : (Int) -> Any? {

    override fun invoke(index: Int): Any? {
        // An index outside items throws IndexOutOfBoundsException.
        // contentType receives the item itself, never its index.
        return contentType(items[index])
    }
}
