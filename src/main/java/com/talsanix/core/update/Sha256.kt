/*
 * Gives the lower-case hex SHA-256 of a stream or a file. The Path overload opens and closes the
 * file.
 */
package com.talsanix.core.update

import java.io.InputStream
import java.nio.file.Files
import java.nio.file.Path

/** Lower-case hex SHA-256. */
object Sha256 {
    fun of(input: InputStream): String = Digests.hex("SHA-256", input)
    fun of(file: Path): String = Files.newInputStream(file).use(::of)
}
