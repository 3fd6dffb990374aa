/*
 * Bundles four counts as one value with equality, copy and component functions.
 */
package com.talsanix.app.ui.pages

internal data class Counts(val mods: Int, val worlds: Int, val screenshots: Int, val packs: Int)
