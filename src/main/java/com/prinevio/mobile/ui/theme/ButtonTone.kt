package com.prinevio.mobile.ui.theme

/** What a button means. */
enum class ButtonTone {
    /** Primary, non-destructive action. */
    Action,

    /** Destructive or irreversible action. */
    Danger,

    /** Paid / received / confirmed. */
    Success
}
