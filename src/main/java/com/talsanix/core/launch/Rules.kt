/*
 * Evaluates the allow and disallow rule lists of version JSON against this machine and the
 * launch's features. allows walks every rule, and each rule whose OS and feature conditions match
 * overwrites the verdict, so the last matching rule decides. An absent rule list means allowed,
 * while a list in which nothing matches means not allowed.
 */
package com.talsanix.core.launch

import com.talsanix.core.platform.HostPlatform
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull

/**
 * The `rules` of the version JSON format: with rules present, an entry applies when the last rule
 * that matches this computer (os name, arch, version) and the launch's features says "allow".
 */
object Rules {
    /** This computer's name in the format: windows, osx or linux. */
    val osName: String = when (HostPlatform.current) {
        HostPlatform.WINDOWS -> "windows"
        HostPlatform.MAC -> "osx"
        HostPlatform.LINUX -> "linux"
    }

    fun allows(
        rules: JsonArray?,
        features: Map<String, Boolean> = emptyMap(),
        os: String = osName,
        arch: String = System.getProperty("os.arch"),
        osVersion: String = System.getProperty("os.version"),
    ): Boolean {
        if (rules == null) return true
        var allowed = false
        for (rule in rules.filterIsInstance<JsonObject>()) {
            val osRule = rule.obj("os")
            val osMatches = osRule == null || (
                osRule.string("name").let { it == null || it == os } &&
                    osRule.string("arch").let { it == null || archMatches(it, arch) } &&
                    osRule.string("version").let { it == null || Regex(it).containsMatchIn(osVersion) }
                )
            val featuresMatch = rule.obj("features")?.all { (name, wanted) ->
                (wanted as? JsonPrimitive)?.booleanOrNull == (features[name] ?: false)
            } ?: true
            if (osMatches && featuresMatch) allowed = rule.string("action") == "allow"
        }
        return allowed
    }

    private fun archMatches(wanted: String, arch: String): Boolean = when (wanted) {
        "x86" -> arch in setOf("x86", "i386", "i486", "i586", "i686")
        "x86_64" -> arch in setOf("x86_64", "amd64")
        "arm64" -> arch in setOf("aarch64", "arm64")
        else -> wanted == arch
    }
}
