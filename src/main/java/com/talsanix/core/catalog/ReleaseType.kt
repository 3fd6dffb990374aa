/*
 * Sorts catalog versions into four kinds, mapped from each loader's own flags.
 */
package com.talsanix.core.catalog

/** How a catalog version is released; [label] is shown on non-release rows. */
enum class ReleaseType(val label: String) {
    RELEASE("Release"),
    SNAPSHOT("Snapshot"),
    OLD_BETA("Beta"),
    OLD_ALPHA("Alpha"),
}
