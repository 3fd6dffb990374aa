package com.talsanix.core.auth

/** A device-code sign-in in progress: the user enters [userCode] at [verificationUri]. */
data class DeviceCode(
    val deviceCode: String,
    val userCode: String,
    val verificationUri: String,
    val intervalSeconds: Int,
    val expiresInSeconds: Int,
)
