/*
 * Pairs each project kind's API name with the folder it installs into; only MODPACK has none, so
 * its folder is null.
 */
package com.talsanix.core.modrinth

/** The kinds of Modrinth project the launcher browses; [api] is Modrinth's name, [folder] the install folder. */
enum class ProjectType(val api: String, val folder: String?) {
    MOD("mod", "mods"),
    MODPACK("modpack", null),
    RESOURCE_PACK("resourcepack", "resourcepacks"),
    SHADER("shader", "shaderpacks"),
}
