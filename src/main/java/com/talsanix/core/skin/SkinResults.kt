package com.talsanix.core.skin

/** One page of skins; [next] is the cursor of the next page, null at the end. */
data class SkinResults(val skins: List<OnlineSkin>, val next: String?)
