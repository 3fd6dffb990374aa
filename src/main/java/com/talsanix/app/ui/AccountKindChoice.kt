package com.talsanix.app.ui

/** What the "Add account" dialog is currently asking for (null = the type picker). */
internal enum class AccountKindChoice { MICROSOFT, OFFLINE }
