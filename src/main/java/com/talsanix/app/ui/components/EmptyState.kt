/*
 * Stacks an icon, a centred title, a help line and an optional action in a padded, centred column,
 * for a list with nothing to show.
 */
package com.talsanix.app.ui.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.Icon
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp

import com.talsanix.app.ui.AdColors
import com.talsanix.app.ui.AdType
import com.talsanix.app.ui.Space

/** What a list shows when it has nothing: an icon, a title, a line of help and an optional action. */
@Composable
fun EmptyState(
    icon: ImageVector,
    title: String,
    detail: String,
    action: (@Composable () -> Unit)? = null,
) {
    // Space.s sets the gap between each child. The wide vertical padding keeps the block away from
    // the list's edges.
    Column(
        Modifier.fillMaxWidth().padding(vertical = Space.xxl, horizontal = Space.l),
        verticalArrangement = Arrangement.spacedBy(Space.s),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // Decorative, since the title carries the meaning. It is tinted sage, apart from the
        // accent used by active controls.
        Icon(icon, contentDescription = null, tint = AdColors.sage, modifier = Modifier.size(40.dp))
        Text(title, style = AdType.section, textAlign = TextAlign.Center)
        Text(detail, style = AdType.secondary, textAlign = TextAlign.Center)
        // The spacer adds Space.xs on top of the column gap, to set the action a little further
        // below the text.
        if (action != null) {
            Spacer(Modifier.height(Space.xs))
            action()
        }
    }
}
