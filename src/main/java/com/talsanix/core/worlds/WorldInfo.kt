package com.talsanix.core.worlds

import java.nio.file.Path

/**
 * One world of a saves folder, as its level.dat describes it. [gameMode] is display text
 * ("Survival", "Creative" …), [lastPlayed] epoch milliseconds, [version] the game version that last
 * saved it (null for worlds older than 1.9), [icon] the world's icon.png when it has one.
 */
data class WorldInfo(
    val folder: Path,
    val name: String,
    val gameMode: String,
    val hardcore: Boolean,
    val lastPlayed: Long,
    val version: String?,
    val sizeBytes: Long,
    val icon: Path?,
)
