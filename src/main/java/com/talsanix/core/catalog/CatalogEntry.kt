package com.talsanix.core.catalog

import com.talsanix.core.model.VersionChoice

/** One row of the version picker; a blank [detail] keeps the row on one line. */
data class CatalogEntry(val choice: VersionChoice, val type: ReleaseType, val detail: String = "")
