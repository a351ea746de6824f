package com.quarelix.ui

import androidx.compose.runtime.MutableState

import com.quarelix.AppViewModel
import com.quarelix.data.Address

// Saves a new address, reloads the address list and selects the saved one; failures are ignored.
class AddAddressRefresh(private val vm: AppViewModel, private val address: Address, private val addresses: MutableState<List<Address>>, private val addr: MutableState<Address?>) {
    suspend fun run() {
        // Any failure is swallowed. If the reload throws after the save succeeded, the list and
        // selection stay unchanged.
        runCatching {
            val created = vm.api.addAddress(address)
            val list = vm.api.addresses()
            addresses.value = list
            // The returned address is selected rather than the input.
            addr.value = created
        }
    }
}
