/*
 * Draws one resource pack as a card body inside a column: an icon and text header above a row of
 * tags and controls. The caller supplies the pack, its decoded icon and three callbacks. The
 * enable switch changes the pack through the manager, then asks the caller to reload and show a
 * message. The remove button only hands the pack to the caller through setConfirm.
 */
package com.talsanix.app.ui.pages

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.material.Icon
import androidx.compose.material.Switch
import androidx.compose.material.SwitchDefaults
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.talsanix.app.ui.AdColors
import com.talsanix.app.ui.AdIcons
import com.talsanix.app.ui.AdShapes
import com.talsanix.app.ui.AdType
import com.talsanix.app.ui.Space
import com.talsanix.app.ui.components.AdIconButton
import com.talsanix.app.ui.components.CoverImage
import com.talsanix.app.ui.components.Tag
import com.talsanix.core.content.ResourcePack
import com.talsanix.core.content.ResourcePackManager

/**
 * Panel content for one resource pack: icon, name and description on top,
 * then format and size tags, the enable switch and the remove button.
 */
@Composable
internal fun ColumnScope.PackRowContent(
    pack: ResourcePack,
    manager: ResourcePackManager,
    iconBitmap: ImageBitmap?,
    reload: () -> Unit,
    setConfirm: (ResourcePack?) -> Unit,
    message: (String, Boolean) -> Unit
) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        // Fixed 56 dp tile; when no icon bitmap is given, the generic resource-pack icon in the
        // muted tint stands in.
        Box(Modifier.size(56.dp).clip(AdShapes.control).background(AdColors.surfaceRaised), contentAlignment = Alignment.Center) {
            if (iconBitmap != null) CoverImage(iconBitmap)
            else Icon(AdIcons.resourcePacks, null, tint = AdColors.textMuted)
        }
        Spacer(Modifier.size(Space.m))
        // Weight 1 gives the text all width left after the tile, so long names and descriptions
        // ellipsize instead of pushing the row wider.
        Column(Modifier.weight(1f)) {
            Text(pack.name, style = AdType.title, maxLines = 1, overflow = TextOverflow.Ellipsis)
            Text(pack.description.ifBlank { "No description" }, style = AdType.secondary, maxLines = 2, overflow = TextOverflow.Ellipsis)
        }
    }
    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(6.dp)) {
        // Packs with no format get no tag; a format missing from PACK_FORMATS shows as "Format "
        // plus the raw number.
        pack.packFormat?.let { fmt ->
            val release = ResourcePackManager.PACK_FORMATS[fmt]
            Tag(if (release != null) "MC $release" else "Format $fmt")
        }
        Tag(formatBytes(pack.sizeBytes))
        // Weighted spacer pushes the switch and remove button to the row's end.
        Spacer(Modifier.weight(1f))
        // The checked state comes from pack.enabled, so the switch only moves once reload()
        // supplies a fresh pack; setEnabled must run first so the reload sees the change.
        Switch(
            checked = pack.enabled,
            onCheckedChange = { on ->
                manager.setEnabled(pack, on); reload(); message("${if (on) "Enabled" else "Disabled"} ${pack.name}.", false)
            },
            colors = SwitchDefaults.colors(checkedThumbColor = AdColors.accent, checkedTrackColor = AdColors.accent)
        )
        // Does not delete; it passes the pack to setConfirm so the caller can ask for
        // confirmation.
        AdIconButton(AdIcons.trash, "Remove ${pack.name}", { setConfirm(pack) })
    }
}
