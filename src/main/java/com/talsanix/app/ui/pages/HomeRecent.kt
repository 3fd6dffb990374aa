/*
 * Suspends while fetching recently used profile statistics from the app's activity service.
 */
package com.talsanix.app.ui.pages

import com.talsanix.app.state.AppController
import com.talsanix.core.activity.ProfileStats

internal suspend fun homeRecent(app: AppController): List<ProfileStats> =
    app.services.activity.recentProfiles()
