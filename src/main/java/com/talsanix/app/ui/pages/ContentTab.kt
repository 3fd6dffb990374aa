/*
 * Two tab states, INSTALLED and BROWSE, so a when over them can be exhaustive.
 */
package com.talsanix.app.ui.pages

enum class ContentTab { INSTALLED, BROWSE }
