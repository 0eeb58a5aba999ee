/*
 * Draws one StageItem per stage in an order's detail, passing each the order's current status and
 * stage index.
 */
package com.prinevio.mobile.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable

import com.prinevio.shared.api.OrderDetailDto
import com.prinevio.shared.api.OrderDto

internal class OrderStagesContent(
    private val detail: OrderDetailDto,
    private val order: OrderDto
) {
    @Composable
    operator fun invoke(scope: ColumnScope) {
        val stages = detail.stages
        // The last flag is true only at the final index, and an empty stage list draws nothing.
        for ((i, stage) in stages.withIndex()) {
            StageItem(
                stage,
                i == stages.lastIndex,
                order.status,
                order.stageIndex
            )
        }
    }
}
