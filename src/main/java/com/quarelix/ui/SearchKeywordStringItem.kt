/*
 * Renders the plain search string at a given list index as a keyword chip. Clicking it passes that
 * string, the view model, context, scope and the shared keyword, submitted and history states to
 * searchKeywordClick.
 */
package com.quarelix.ui

import android.content.Context
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import com.quarelix.AppViewModel
import kotlinx.coroutines.CoroutineScope

class SearchKeywordStringItem(
  private val items: List<String>,
  private val vm: AppViewModel,
  private val ctx: Context,
  private val scope: CoroutineScope,
  private val kw: MutableState<String>,
  private val submitted: MutableState<Boolean>,
  private val history: MutableState<List<String>>,
) {
  @Composable
  operator fun invoke(itemScope: LazyItemScope, index: Int) {
    val k = items[index]
    // Keys leave out the three states; the lambda reads them through the fields whenever it runs.
    val onClick = remember(vm, ctx, scope, k) { { searchKeywordClick(k, vm, ctx, scope, kw, submitted, history) } }
    // History entries carry no count, so the chip's default count is used.
    SearchKeywordChip(keyword = k, onClick = onClick)
  }
}
