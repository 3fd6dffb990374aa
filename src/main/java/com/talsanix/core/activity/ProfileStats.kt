package com.talsanix.core.activity

/** Play time of one profile: its name and version at the last session, when that began, and the total. */
data class ProfileStats(
    val profileId: String,
    val profileName: String,
    val version: String,
    /** Start of the last session, epoch milliseconds. */
    val lastPlayed: Long,
    /** Total seconds played over all finished sessions. */
    val seconds: Long,
)
