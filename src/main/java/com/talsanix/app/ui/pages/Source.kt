/*
 * Two content sources, each carrying the readable name used as its label.
 */
package com.talsanix.app.ui.pages

internal enum class Source(val label: String) { MODRINTH("Modrinth"), CURSEFORGE("CurseForge") }
