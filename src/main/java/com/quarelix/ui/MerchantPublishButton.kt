/*
 * Creates a product from the form fields when the publish button is clicked. Each field's value is
 * read at click time, so the remembered handler still sees the current input. On success it hides
 * the add form, increments reload and shows "已提交审核". On failure it shows the error message or
 * "发布失败".
 */
package com.quarelix.ui

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import com.quarelix.AppViewModel
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class MerchantPublishButton(
  private val scope: CoroutineScope,
  private val model: AppViewModel,
  private val title: MutableState<String>,
  private val price: MutableState<String>,
  private val stock: MutableState<String>,
  private val sub: MutableState<String>,
  private val coverUrl: MutableState<String>,
  private val showAdd: MutableState<Boolean>,
  private val reload: MutableState<Int>
) {
  @Composable
  fun Content() {
    // The click handler is remembered and only rebuilt when the scope or view model changes.
    TextButton(remember(scope, model) { { scope.launch {
        // Unparsable price or stock text is sent as 0.0 or 0, so "12a" becomes 0.0 rather than
        // failing.
        runCatching { model.api.createProduct(title.value, price.value.toDoubleOrNull() ?: 0.0, stock.value.toIntOrNull() ?: 0, sub.value, coverUrl.value) }
          .onSuccess { showAdd.value = false; reload.value++; model.show("已提交审核") }
          .onFailure { model.show(it.message ?: "发布失败") } }; Unit } }) { Text("发布") }
  }
}
