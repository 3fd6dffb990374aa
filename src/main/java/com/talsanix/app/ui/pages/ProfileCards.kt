/*
 * Draws one ProfileCard per OptimisationProfile entry. Each card takes its status from the
 * controller and calls select on tap, and only the card equal to selected is marked selected.
 */
package com.talsanix.app.ui.pages

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

import com.talsanix.app.state.OptimisationController
import com.talsanix.core.modpacks.OptimisationProfile

private class ProfileCards(
    private val selected: OptimisationProfile,
    private val boost: OptimisationController,
    private val locked: Boolean,
) : @Composable (Modifier) -> Unit {
    @Composable
    override fun invoke(modifier: Modifier) {
        // The same modifier is passed to every card, and locked disables all of them at once.
        OptimisationProfile.entries.forEach { profile ->
            ProfileCard(
                profile = profile,
                selected = profile == selected,
                status = boost.status(profile),
                enabled = !locked,
                onSelect = { boost.select(profile) },
                modifier = modifier,
            )
        }
    }
}
