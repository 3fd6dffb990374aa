package com.talsanix.app.ui.components

/** A cuboid's local origin, size, and texture-atlas origin (u,v). */
internal data class Cuboid(
    val x: Float, val y: Float, val z: Float,
    val w: Int, val h: Int, val d: Int,
    val u: Int, val v: Int,
)
