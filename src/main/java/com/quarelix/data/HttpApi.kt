package com.quarelix.data
// TEMPORARY compile stub, replaced by the backend branch
class HttpApi(private val baseUrl: String, private val token: String?) : CampusApi by DemoApi(null) {
    fun setOnNetworkState(cb: (Boolean) -> Unit) {}
    suspend fun health(): Boolean = false
}
