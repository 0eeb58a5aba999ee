/*
 * Shows a user's role as a small accent-colored label; being private, this composable is callable
 * only from code in this file.
 */
package com.prinevio.mobile.ui

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.prinevio.mobile.ui.theme.appColors
import com.prinevio.mobile.ui.theme.roleLabel
import com.prinevio.shared.api.UserDto

/** 사용자 역할 라벨 — 역할 이름을 강조색으로 표시한다. */
@Composable
private fun ProfileRoleLabel(user: UserDto?) {
    // A null user passes a null role to roleLabel, so roleLabel alone decides the text shown for
    // that case.
    Text(
        roleLabel(user?.role),
        modifier = Modifier.padding(horizontal = 12.dp, vertical = 5.dp),
        style = MaterialTheme.typography.labelMedium,
        color = appColors.accent,
    )
}
