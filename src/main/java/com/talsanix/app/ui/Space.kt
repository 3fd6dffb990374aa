package com.talsanix.app.ui

import androidx.compose.ui.unit.dp

/**
 * Spacing scale in dp: 2, 4, 8, 12, 16, 24, 32, and page at 40.
 */
object Space {
    val xxs = 2.dp
    val xs = 4.dp
    val s = 8.dp
    val m = 12.dp
    val l = 16.dp
    val xl = 24.dp
    val xxl = 32.dp
    val page = 40.dp
}
