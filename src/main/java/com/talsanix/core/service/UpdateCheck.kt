package com.talsanix.core.service

import com.talsanix.core.update.ReleaseManifest

/** A verified update manifest: [newer] than this launcher, and [required] when this launcher is below its minimum. */
data class UpdateCheck(val newer: Boolean, val required: Boolean, val manifest: ReleaseManifest)
