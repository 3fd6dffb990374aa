/*
 * Decides whether a version satisfies a dependency range, using Maven syntax when the range starts
 * with a bracket and Fabric predicates otherwise. Both paths parse the version and its bounds with
 * Version, which compares dotted numbers padded with zeros, then the pre-release tag. An
 * unparseable version or bound gives null rather than false.
 */
package com.talsanix.core.content

/**
 * Matches a version against a dependency range: Fabric predicates (`1.20.1`, `>=1.20 <1.21`, `~1.20`,
 * `^1`, `1.20.x`, `*`; a space joins with AND) and Maven ranges of mods.toml (`[1.20.1,1.21)`,
 * `[1.20.1]`, `(,1.21]`, ranges joined by commas are ORed).
 */
object VersionRange {
    /** True or false when it can tell; null when a version or range can't be read (e.g. snapshots). */
    fun matches(range: String, version: String): Boolean? {
        val v = Version.parse(version) ?: return null
        val r = range.trim()
        return if (r.startsWith("[") || r.startsWith("(")) maven(r, v) else fabric(r, v)
    }

    private fun fabric(range: String, v: Version): Boolean? {
        val parts = range.split(Regex("\\s+")).filter { it.isNotEmpty() }
        // An empty or blank range accepts every version.
        if (parts.isEmpty()) return true
        var all = true
        // Once a predicate is false the rest aren't evaluated, so a later unreadable part no
        // longer yields null.
        for (p in parts) all = all && (predicate(p, v) ?: return null)
        return all
    }

    private fun predicate(p: String, v: Version): Boolean? {
        if (p == "*") return true
        // Two-character operators come first in the list, so >= isn't read as >.
        val op = listOf(">=", "<=", ">", "<", "=", "~", "^").firstOrNull { p.startsWith(it) } ?: ""
        val text = p.removePrefix(op)
        // Wildcards apply only without an operator and match by prefix: 1.20.x matches 1.20 and
        // 1.20.5 but not 1.2.
        if (op.isEmpty() && text.split('.').any { it == "x" || it == "X" || it == "*" }) {
            val fixed = text.split('.').takeWhile { it != "x" && it != "X" && it != "*" }
            val numbers = fixed.map { it.toIntOrNull() ?: return null }
            return v.numbers.size >= numbers.size && v.numbers.take(numbers.size) == numbers
        }
        val target = Version.parse(text) ?: return null
        val c = v.compareTo(target)
        // ~ also requires equal major and minor, so ~1.20 accepts 1.20.4 but not 1.21; ^ requires
        // an equal major, and both must be at least the target.
        return when (op) {
            ">=" -> c >= 0
            "<=" -> c <= 0
            ">" -> c > 0
            "<" -> c < 0
            "~" -> c >= 0 && v.numbers.take(2).pad(2) == target.numbers.take(2).pad(2)
            "^" -> c >= 0 && v.numbers.first() == target.numbers.first()
            else -> c == 0
        }
    }

    private fun maven(range: String, v: Version): Boolean? {
        // Each bracketed group is one range, and the commas between groups are ignored, so the
        // groups are ORed.
        val ranges = Regex("[\\[(][^\\])]*[\\])]").findAll(range).map { it.value }.toList()
        if (ranges.isEmpty()) return null
        var any = false
        for (r in ranges) {
            val body = r.substring(1, r.length - 1)
            val bounds = body.split(',')
            // A single bound such as [1.20.1] means exactly that version. Otherwise an empty side
            // is unbounded, and [ or ] makes its side inclusive, e.g. [1.20.1,1.21) accepts 1.20.1
            // but not 1.21.
            val ok = if (bounds.size == 1) {
                v.compareTo(Version.parse(body) ?: return null) == 0
            } else {
                val low = bounds[0].trim().takeIf { it.isNotEmpty() }?.let { Version.parse(it) ?: return null }
                val high = bounds[1].trim().takeIf { it.isNotEmpty() }?.let { Version.parse(it) ?: return null }
                (low == null || (if (r.startsWith("[")) v >= low else v > low)) &&
                    (high == null || (if (r.endsWith("]")) v <= high else v < high))
            }
            any = any || ok
        }
        return any
    }

    private fun List<Int>.pad(n: Int): List<Int> = this + List((n - size).coerceAtLeast(0)) { 0 }

    /** Dotted numbers with an optional `-pre` part; a pre-release sorts before its release. */
    private class Version(val numbers: List<Int>, val pre: String) : Comparable<Version> {
        override fun compareTo(other: Version): Int {
            for (i in 0 until maxOf(numbers.size, other.numbers.size)) {
                // A missing part counts as 0, so 1.20 equals 1.20.0.
                val c = numbers.getOrElse(i) { 0 }.compareTo(other.numbers.getOrElse(i) { 0 })
                if (c != 0) return c
            }
            return when {
                pre == other.pre -> 0
                // A release sorts after any pre-release of the same numbers; two tags compare as
                // plain strings.
                pre.isEmpty() -> 1
                other.pre.isEmpty() -> -1
                else -> pre.compareTo(other.pre)
            }
        }

        companion object {
            /**
             * Build metadata after + is matched but dropped.
             */
            private val PATTERN = Regex("(\\d+(?:\\.\\d+)*)(?:-([0-9A-Za-z.-]*))?(?:\\+.*)?")

            fun parse(text: String): Version? {
                val m = PATTERN.matchEntire(text.trim()) ?: return null
                return Version(m.groupValues[1].split('.').map { it.toInt() }, m.groupValues[2])
            }
        }
    }
}
