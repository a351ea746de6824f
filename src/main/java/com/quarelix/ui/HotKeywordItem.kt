/*
 * Renders the hot keyword at a given list index as a chip showing its keyword and count. Clicking
 * it hands that keyword, the view model, context, scope and the three shared states to
 * searchKeywordClick.
 */
package com.quarelix.ui

import android.content.Context
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import com.quarelix.AppViewModel
import com.quarelix.data.HotKeyword
import kotlinx.coroutines.CoroutineScope

class HotKeywordItem(
  private val items: List<HotKeyword>,
  private val vm: AppViewModel,
  private val ctx: Context,
  private val scope: CoroutineScope,
  private val kw: MutableState<String>,
  private val submitted: MutableState<Boolean>,
  private val history: MutableState<List<String>>,
) {
  @Composable
  operator fun invoke(itemScope: LazyItemScope, index: Int) {
    val h = items[index]
    // Remembered per view model, context, scope and keyword, so recomposition keeps the same
    // lambda; the three states are not keys.
    val onClick = remember(vm, ctx, scope, h) { { searchKeywordClick(h, vm, ctx, scope, kw, submitted, history) } }
    SearchKeywordChip(keyword = h.keyword, count = h.count, onClick = onClick)
  }
}
