/*
 * Immutable record that pairs a name string with a gmv Double; equality compares both fields.
 */
package com.quarelix.ui

data class StoreItem(val name:String, val gmv:Double)
