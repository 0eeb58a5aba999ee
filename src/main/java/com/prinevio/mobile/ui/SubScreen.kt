/*
 * Bundles a screen title with its subtitle as one immutable value.
 */
package com.prinevio.mobile.ui

internal data class SubScreen(val title: String, val subtitle: String)
