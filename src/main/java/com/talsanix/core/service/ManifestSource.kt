/*
 * A source of signed client manifests, read by location string.
 */
package com.talsanix.core.service

/** Reads the client manifest and its `<manifest>.sig` from a URL or a local path. */
interface ManifestSource {
    fun fetch(location: String): FetchedManifest
}
