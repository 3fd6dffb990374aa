package com.talsanix.core.service

import java.net.URI

/** A client manifest as read: its exact bytes, its detached `.sig` (null when there is none) and the base its relative URLs resolve against. */
class FetchedManifest(val bytes: ByteArray, val signature: ByteArray?, val base: URI)
