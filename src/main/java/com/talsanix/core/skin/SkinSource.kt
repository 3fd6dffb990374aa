/*
 * Tags an online skin or cape with its origin and the text shown for it.
 */
package com.talsanix.core.skin

/** Where an online skin or cape comes from; [label] is shown as a tag. */
enum class SkinSource(val label: String) {
    GALLERY("mineskin.org"),
    PLAYER("Player"),
    OFFICIAL("Official"),
}
