/*
 * Builds the per-item content for a lazy notifications list: the returned composable takes an
 * index, reads that notice from items and draws it as a padded, rounded card. The index must be
 * valid for items. The notice's kind picks the header icon and tint, and decides whether a
 * progress bar follows.
 */
package com.talsanix.app.ui.shell

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.Icon
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.talsanix.app.state.Notice
import com.talsanix.app.state.NoticeKind
import com.talsanix.app.ui.AdColors
import com.talsanix.app.ui.AdIcons
import com.talsanix.app.ui.AdShapes
import com.talsanix.app.ui.AdType
import com.talsanix.app.ui.Space
import com.talsanix.app.ui.components.AdProgress

/**
 * Item content for one notice in the notifications panel: icon, title and
 * time, then the optional message and, for running tasks, a progress bar.
 */
internal fun NotificationsItemContent(items: List<Notice>) = @Composable { _: LazyItemScope, i: Int ->
    val n = items[i]
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .clip(AdShapes.control)
            .background(AdColors.text.copy(alpha = 0.04f))
            .padding(Space.m),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // This when is an expression with no else branch, so it must cover every kind, and a
            // new kind needs its own icon and tint pair here.
            val (icon, tint) = when (n.kind) {
                NoticeKind.PROGRESS -> AdIcons.download to AdColors.accent
                NoticeKind.SUCCESS -> AdIcons.check to AdColors.success
                NoticeKind.ERROR -> AdIcons.warning to AdColors.errorText
                NoticeKind.INFO -> AdIcons.info to AdColors.sage
            }
            // The kind's name in lower case becomes the icon's accessibility description, so ERROR
            // reads as "error".
            Icon(icon, contentDescription = n.kind.name.lowercase(), tint = tint, modifier = Modifier.size(16.dp))
            Spacer(Modifier.width(Space.s))
            // weight(1f) gives the title only the width left after the icon and the time, so a
            // long title is cut to one line with an ellipsis and the time stays in the row.
            Text(
                n.title,
                style = AdType.title.copy(fontSize = 13.sp),
                maxLines = 1, overflow = TextOverflow.Ellipsis,
                modifier = Modifier.weight(1f),
            )
            Text(n.time, style = AdType.mono)
        }
        // A blank message, including one of only whitespace, adds no line.
        if (n.message.isNotBlank()) {
            Text(
                n.message,
                style = AdType.secondary,
                modifier = Modifier.padding(top = 4.dp),
            )
        }
        // Only PROGRESS notices show a bar, and n.progress is not read for other kinds.
        if (n.kind == NoticeKind.PROGRESS) {
            AdProgress(
                progress = n.progress,
                modifier = Modifier.padding(top = 8.dp),
            )
        }
    }
}
