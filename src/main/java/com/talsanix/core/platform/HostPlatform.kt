/*
 * Sorts the running OS into three kinds from its os.name property; anything that is neither
 * Windows nor macOS counts as LINUX.
 */
package com.talsanix.core.platform

/** The operating system the launcher runs on. */
enum class HostPlatform {
    WINDOWS, MAC, LINUX;

    val isWindows: Boolean get() = this == WINDOWS
    val isMac: Boolean get() = this == MAC
    val isLinux: Boolean get() = this == LINUX

    companion object {
        /**
         * Computed once when the companion loads; a missing os.name becomes empty and so LINUX.
         */
        val current: HostPlatform = of(System.getProperty("os.name").orEmpty())

        fun of(osName: String): HostPlatform {
            val os = osName.lowercase()
            return when {
                os.startsWith("windows") -> WINDOWS
                // "Mac OS X" lowercases to "mac os x" and matches "mac".
                os.contains("mac") || os.contains("darwin") -> MAC
                else -> LINUX
            }
        }
    }
}
