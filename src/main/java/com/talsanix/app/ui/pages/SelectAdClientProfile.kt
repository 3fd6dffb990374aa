package com.talsanix.app.ui.pages

import com.talsanix.app.state.AppController
import com.talsanix.app.state.OptimisationController
import com.talsanix.core.model.VersionChoice
import com.talsanix.core.modpacks.OptimisationProfile

/** Switches the instance version to AD CLIENT and selects the given profile. */
internal class SelectAdClientProfile(
    private val app: AppController,
    private val boost: OptimisationController,
    private val selected: OptimisationProfile,
) : () -> Unit {
    override fun invoke() {
        // Switches the version to AD CLIENT first, then selects the profile; both calls always
        // run, in this order.
        app.instances.setVersion(VersionChoice.AD_CLIENT)
        boost.select(selected)
    }
}
