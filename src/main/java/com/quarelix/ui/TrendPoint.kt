/*
 * Immutable record that pairs a date, kept as unparsed text, with a gmv Double.
 */
package com.quarelix.ui

data class TrendPoint(val date:String, val gmv:Double)
