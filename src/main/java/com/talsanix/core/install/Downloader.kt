/*
 * Declares a blocking file download that either completes the file or throws.
 */
package com.talsanix.core.install

import java.nio.file.Path

/** Fetches a URL into a file. Blocking; writes a temp file and moves it into place; throws on failure. */
interface Downloader {
    fun download(url: String, target: Path)
}
