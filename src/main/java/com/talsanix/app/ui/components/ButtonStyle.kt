/*
 * Declares a closed set of four style values, with no behavior of its own.
 */
package com.talsanix.app.ui.components

enum class ButtonStyle { PRIMARY, SECONDARY, GHOST, DANGER }
