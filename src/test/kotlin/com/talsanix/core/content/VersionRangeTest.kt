/*
 * Table-driven checks of VersionRange.matches over Fabric-style predicates and Maven interval
 * ranges. The result is a nullable Boolean, with null when the version or the range cannot be
 * compared.
 */
package com.talsanix.core.content

import kotlin.test.Test
import kotlin.test.assertEquals

class VersionRangeTest {
    /**
     * Puts both the range and the version in the failure message, so a failing case can be found
     * in the table.
     */
    private fun check(range: String, vararg cases: Pair<String, Boolean?>) =
        cases.forEach { (version, expected) -> assertEquals(expected, VersionRange.matches(range, version), "$range vs $version") }

    @Test
    fun `fabric predicates`() {
        check("1.20.1", "1.20.1" to true, "1.20" to false, "1.20.1-rc1" to false)
        check(">=1.20 <1.21", "1.20" to true, "1.20.6" to true, "1.21" to false, "1.19.4" to false)
        // Tilde keeps the same minor version: 1.20.4 matches, 1.21 does not, and 1.20 is below the
        // lower bound 1.20.1.
        check("~1.20.1", "1.20.4" to true, "1.21" to false, "1.20" to false)
        // Caret keeps the same major version, so 1.21.4 matches and 2.0 does not.
        check("^1.20", "1.21.4" to true, "2.0" to false)
        check("1.21.x", "1.21.4" to true, "1.21" to true, "1.20.1" to false)
        check("*", "1.8.9" to true)
        // A snapshot id cannot be ordered against releases, so the result is null rather than
        // false.
        check(">1.20.1", "24w10a" to null)
        check("=banana", "1.20.1" to null)
    }

    @Test
    fun `maven ranges`() {
        check("[1.20.1,1.21)", "1.20.1" to true, "1.20.6" to true, "1.21" to false, "1.20" to false)
        check("[1.20.1]", "1.20.1" to true, "1.20.2" to false)
        // An empty lower bound is open, and ] makes 1.21 itself included.
        check("(,1.21]", "1.21" to true, "1.21.1" to false)
        // Comma-joined intervals form a union, so 1.20.4, which falls between them, fails.
        check("[1.20,1.20.1],[1.21,)", "1.20.1" to true, "1.20.4" to false, "1.21.4" to true)
    }
}
