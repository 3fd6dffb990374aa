package com.talsanix.app.ui

import androidx.compose.ui.unit.dp

/**
 * Spacing scale in dp: 4, 8, 12, 16, 24, 32, and page at 40.
 */
object Space {
    val xs = 4.dp
    val s = 8.dp
    val m = 12.dp
    val l = 16.dp
    val xl = 24.dp
    val xxl = 32.dp
    val page = 40.dp

    // Upper-case names for the same steps, as many pages spell them; XXs is a 2dp hairline gap.
    // The JVM names keep their getters apart from the lower-case ones.
    val XXs = 2.dp
    @get:JvmName("getSStep") val S = s
    @get:JvmName("getMStep") val M = m
    @get:JvmName("getLStep") val L = l
    @get:JvmName("getXlStep") val Xl = xl
    @get:JvmName("getXxlStep") val Xxl = xxl
    @get:JvmName("getPageStep") val Page = page
}
