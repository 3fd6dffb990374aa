/*
 * Represents a catalog load as still loading, ready with its entries, or failed with a message.
 */
package com.talsanix.app.state

import com.talsanix.core.catalog.CatalogEntry

sealed interface CatalogState {
    data object Loading : CatalogState
    data class Ready(val entries: List<CatalogEntry>) : CatalogState
    data class Failed(val message: String) : CatalogState
}
