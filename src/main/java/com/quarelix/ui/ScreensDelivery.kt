/*
 * Shows a screen where a merchant chooses which delivery methods are on, sets a pickup place and a
 * fee, and saves them through the API. The form lives in remembered local state. A one-time
 * LaunchedEffect replaces the defaults with values from a saved store. The save button starts a
 * coroutine that turns the switches into a method list, calls setDelivery and reports the outcome
 * through vm.show. The private SwitchRow draws each labelled toggle.
 */
package com.quarelix.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.quarelix.AppViewModel
import com.quarelix.ui.theme.CG

import kotlinx.coroutines.launch

/** 我的配送设置：商家选择开启的配送方式，填写自提点和运费后保存。买家下单只能选开启的方式。 */
@Composable
fun DeliverySettingsScreen(vm: AppViewModel) {
    // These defaults stay on screen if the load fails or no store has any methods: pickup and
    // merchant on, express off, fee "1", empty place.
    var pickup by remember { mutableStateOf(true) }
    var merchant by remember { mutableStateOf(true) }
    var express by remember { mutableStateOf(false) }
    var place by remember { mutableStateOf("") }
    var fee by remember { mutableStateOf("1") }
    var saving by remember { mutableStateOf(false) }
    val scope = rememberCoroutineScope()
    // Starts from the saved settings (setDelivery saves them for each of the merchant's stores),
    // so a save keeps what was not changed.
    LaunchedEffect(Unit) {
        // getOrNull turns a failed load into null, so nothing is overwritten. Only the first store
        // with a non-empty method list is read, and stores with empty lists are skipped.
        loadCatching { vm.api.merchantStores() }.getOrNull()?.firstOrNull { it.deliveryMethods.isNotEmpty() }?.let { store ->
            pickup = "pickup" in store.deliveryMethods; merchant = "merchant" in store.deliveryMethods; express = "express" in store.deliveryMethods
            // The fee comes back as a number and is turned into text through money, because the
            // field edits a string.
            place = store.pickupPlace; fee = money(store.deliveryFee)
        }
    }

    Column(
        Modifier.fillMaxSize().background(CG.bg).verticalScroll(rememberScrollState()).padding(16.dp),
    ) {
        Column(
            Modifier.fillMaxWidth().clip(RoundedCornerShape(16.dp)).background(CG.surface).padding(16.dp),
        ) {
            Text("可用的配送方式", fontSize = 15.sp, fontWeight = FontWeight.Bold)
            Spacer(Modifier.height(4.dp))
            Text("买家下单时只能选择你开启的方式。自提免运费。", color = CG.sub, fontSize = 11.sp)
            Spacer(Modifier.height(12.dp))
            SwitchRow("校园自提", pickup) { pickup = it }
            SwitchRow("商家配送（校内跑腿）", merchant) { merchant = it }
            SwitchRow("快递", express) { express = it }
        }
        Spacer(Modifier.height(12.dp))
        Column(
            Modifier.fillMaxWidth().clip(RoundedCornerShape(16.dp)).background(CG.surface).padding(16.dp),
        ) {
            OutlinedTextField(
                place,
                { place = it },
                Modifier.fillMaxWidth(),
                label = { Text("自提地点") },
                singleLine = true,
                shape = RoundedCornerShape(10.dp),
            )
            Spacer(Modifier.height(8.dp))
            OutlinedTextField(
                fee,
                // 只保留数字和小数点
                { fee = it.filter { c -> c.isDigit() || c == '.' } },
                Modifier.fillMaxWidth(),
                label = { Text("配送费（元）") },
                singleLine = true,
                shape = RoundedCornerShape(10.dp),
            )
            Spacer(Modifier.height(16.dp))
            PrimaryButton(
                if (saving) "保存中…" else "保存设置",
                enabled = !saving && (pickup || merchant || express),
            ) {
                saving = true
                scope.launch {
                    // Entries are added in a fixed order. For example, pickup and express on gives
                    // ["pickup", "express"].
                    val methods = buildList { if (pickup) add("pickup"); if (merchant) add("merchant"); if (express) add("express") }
                    // If the fee text doesn't parse as a number, such as an empty field or
                    // "1.2.3", 1.0 is sent instead.
                    runCatching { vm.api.setDelivery(methods, place, fee.toDoubleOrNull() ?: 1.0) }
                        .onSuccess { vm.show("已保存") }
                        .onFailure { vm.show(it.message ?: "保存失败") }
                    // This runs after both success and failure, so the button always becomes
                    // usable again.
                    saving = false
                }
            }
        }
        Spacer(Modifier.height(30.dp))
    }
}

@Composable
private fun SwitchRow(text: String, checked: Boolean, onCheckedChange: (Boolean) -> Unit) {
    Row(
        Modifier.fillMaxWidth().padding(vertical = 8.dp),
        Arrangement.Start,
        Alignment.CenterVertically,
    ) {
        // weight(1f) gives the label all the leftover width, which pushes the switch to the right
        // edge.
        Text(text, Modifier.weight(1f), fontSize = 14.sp)
        Switch(checked, onCheckedChange)
    }
}
