/*
 * Renders the check-in card as a lazy-list item: a disabled button with today's earnings once
 * checked in, or a button that calls the check-in API. The three MutableState fields are shared
 * with the caller. checking disables the button while a request runs, infoState receives the
 * updated points info, and bumping reloadState tells observers to reload.
 */
package com.quarelix.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.quarelix.AppViewModel
import com.quarelix.data.PointsInfo
import com.quarelix.ui.theme.CG

import kotlin.math.min

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * 签到卡：
 *  - 今日未签：「立即签到 +N 积分」，N = base + min(连签天数-1, maxBonus)，限制在 0..dailyMax；
 *    连签天数取 nextStreak，未给出时为 1。
 *  - 今日已签：置灰「今日已签到」，并显示今天所得积分与连续签到天数。
 *  - 签到成功后更新本地积分信息并让明细重新加载。
 */
internal class CheckinCardItem(
    private val info: PointsInfo,
    private val scope: CoroutineScope,
    private val model: AppViewModel,
    private val checking: MutableState<Boolean>,
    private val infoState: MutableState<PointsInfo?>,
    private val reloadState: MutableState<Int>,
) : @Composable (LazyItemScope) -> Unit {
    /**
     * itemScope is unused. The card reads only the PointsInfo snapshot passed at construction, so
     * it changes only when rebuilt with new info.
     */
    @Composable override fun invoke(itemScope: LazyItemScope) {
        Column(Modifier.fillMaxWidth().clip(RoundedCornerShape(14.dp)).background(CG.surface).padding(16.dp)) {
            if (info.todayChecked) {
                PrimaryButton("今日已签到", enabled = false) {}
                Spacer(Modifier.height(8.dp))
                Text("今天已获得 ${info.todayPoints} 积分，连续签到 ${info.streak} 天，明天再来～",
                    color = CG.sub, fontSize = 11.sp)
            } else {
                // A nextStreak of zero or below counts as day one, so min(0, maxBonus) adds no
                // streak bonus.
                val nextStreak = if (info.nextStreak > 0) info.nextStreak else 1
                // Example: base 5, nextStreak 4, maxBonus 2 gives 5 + min(3, 2) = 7; with dailyMax
                // 6 the shown value is clamped to 6.
                val earn = (info.base + min(nextStreak - 1, info.maxBonus)).coerceIn(0, info.dailyMax)
                PrimaryButton(if (checking.value) "签到中…" else "立即签到 +$earn 积分", enabled = !checking.value) {
                    // Set before launching so the recomposed button is disabled and a second tap
                    // cannot start a parallel request.
                    checking.value = true
                    scope.launch {
                        // Any exception from checkin lands in onFailure and is shown as its
                        // message or the fallback text.
                        runCatching { model.api.checkin() }.onSuccess { r ->
                            model.show("签到成功 +${r.points} 积分")
                            // The copy only applies if infoState already holds info; a null value
                            // stays null. nextStreak is set equal to the returned streak.
                            infoState.value = infoState.value?.copy(todayChecked = true, todayPoints = r.points, streak = r.streak, nextStreak = r.streak, balance = r.balance, totalEarned = r.totalEarned)
                            // Changing the counter's value is what signals a reload to code
                            // observing it.
                            reloadState.value = reloadState.value + 1
                        }.onFailure { model.show(it.message ?: "签到失败") }
                        // Reset after either outcome, inside the coroutine, so the button stays
                        // disabled until the request has finished.
                        checking.value = false
                    }
                }
                Spacer(Modifier.height(8.dp))
                Text("今天是连续签到第 $nextStreak 天，签到可得 $earn 积分（每日上限 ${info.dailyMax} 分）",
                    color = CG.sub, fontSize = 11.sp)
            }
        }
    }
}
