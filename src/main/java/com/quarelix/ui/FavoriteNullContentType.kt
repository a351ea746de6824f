package com.quarelix.ui

object FavoriteNullContentType : Function1<Any?, Any?> {
    override fun invoke(item: Any?): Any? {
        // Every item gets the same null content type, whatever the item.
        return null
    }
}
