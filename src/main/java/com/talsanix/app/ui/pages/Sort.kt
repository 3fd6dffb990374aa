/*
 * Three sort orders, each carrying the label text shown to users.
 */
package com.talsanix.app.ui.pages

internal enum class Sort(val label: String) { NEWEST("Newest"), OLDEST("Oldest"), NAME("Name") }
