/*
 * Abstracts the search for installed Java runtimes; each result says where it was found.
 */
package com.talsanix.core.runtime

/** Finds the Java installations of this computer. */
interface RuntimeDetector {
    fun detectInstallations(): List<DetectedJava>
}
