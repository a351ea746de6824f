/*
 * Content-type lambda that ignores its item and always returns null.
 */
package com.quarelix.ui

internal val PointTxnNullContentType: (Any) -> Any? = { null }
