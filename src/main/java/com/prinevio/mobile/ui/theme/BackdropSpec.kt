package com.prinevio.mobile.ui.theme

import androidx.annotation.DrawableRes
import androidx.compose.ui.graphics.Color

/** A backdrop drawable and the start and end colors paired with it. */
internal data class BackdropSpec(@DrawableRes val resId: Int, val start: Color, val end: Color)
