package com.quarelix.ui

import kotlin.jvm.internal.Lambda

// Default content type for lazy list items: always null
object AdminUsersTabNullLambda : Lambda<Nothing?>(1), Function1<Any?, Nothing?> {
    /**
     * Every item gets the same null content type, whatever its value.
     */
    override fun invoke(value: Any?): Nothing? = null
}
