package com.talsanix.app

import java.util.Properties

/**
 * Build-time values read from the `talsanix-build.properties` resource.
 * A missing resource or key yields an empty string.
 */
internal object BuildInfo {
    private val props = Properties()

    /**
     * Runs before the vals below because Kotlin initializes in declaration order, so this block
     * must stay above them or every key reads as empty.
     */
    init {
        BuildInfo::class.java.classLoader
            ?.getResourceAsStream("talsanix-build.properties")
            ?.use(props::load)
    }

    /**
     * Whitespace is trimmed so a padded value still decodes, and a missing key becomes "".
     */
    val manifestPublicKeyBase64: String = props.getProperty("manifestPublicKey")?.trim().orEmpty()
    val launcherUpdatePublicKeyBase64: String = props.getProperty("launcherUpdatePublicKey")?.trim().orEmpty()
    val updateMetadataUrl: String = props.getProperty("updateMetadataUrl")?.trim().orEmpty()
    val msClientId: String = props.getProperty("msClientId")?.trim().orEmpty()

    val supabaseUrl: String = props.getProperty("supabaseUrl")?.trim().orEmpty()
    val supabasePublishableKey: String = props.getProperty("supabasePublishableKey")?.trim().orEmpty()

    // A build without a manifest public key counts as a dev build.
    val isDevBuild: Boolean
        get() = manifestPublicKeyBase64.isBlank()

}
