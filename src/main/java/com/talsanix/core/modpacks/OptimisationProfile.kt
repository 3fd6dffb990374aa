/*
 * Enumerates the selectable mod sets; ofSlug maps a stored slug back to its entry.
 */
package com.talsanix.core.modpacks

/** The BOOST FPS mod sets, in card order; [slug] is what settings and releases use. */
enum class OptimisationProfile(val slug: String, val displayName: String, val tagline: String) {
    PURE_FPS("pure-fps", "PURE FPS", "Every frame your PC can draw: performance mods only."),
    ENHANCED("enhanced", "Enhanced", "A balanced experience with quality-of-life features."),
    ;

    companion object {
        /**
         * A null or unknown slug gives null, so a stored value that matches no entry selects no
         * profile.
         */
        fun ofSlug(slug: String?): OptimisationProfile? = entries.firstOrNull { it.slug == slug }
    }
}
