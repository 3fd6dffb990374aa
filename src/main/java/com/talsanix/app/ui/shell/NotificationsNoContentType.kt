package com.talsanix.app.ui.shell

/**
 * Content-type lambda for the notifications list: no item has a content type.
 */
private val NotificationsNoContentType: (Any) -> Any? = { null }
