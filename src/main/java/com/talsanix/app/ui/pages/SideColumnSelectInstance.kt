/*
 * Returns a callback that selects the instance whose id matches the stats entry's profileId.
 */
package com.talsanix.app.ui.pages

import com.talsanix.app.state.AppController
import com.talsanix.core.activity.ProfileStats

internal fun sideColumnSelectInstance(app: AppController, stats: ProfileStats): () -> Unit = {
    app.instances.select(stats.profileId)
}
