/*
 * Shows a selected cape inside a panel. The cape file loads through rememberCapeFile and is drawn
 * on the active account's skin in a 3D viewer whose camera is remembered per cape. Below the
 * viewer come the name, a source tag, the wear button, any message from the account store, and a
 * note on who sees the cape. Wearing goes through app.accounts.useDownloadedCape.
 */
package com.talsanix.app.ui.pages

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.talsanix.app.state.AppController
import com.talsanix.app.ui.AdIcons
import com.talsanix.app.ui.AdType
import com.talsanix.app.ui.components.AdButton
import com.talsanix.app.ui.components.AdIconButton
import com.talsanix.app.ui.components.ButtonStyle
import com.talsanix.app.ui.components.Panel
import com.talsanix.app.ui.components.SkinViewer3D
import com.talsanix.app.ui.components.Tag
import com.talsanix.app.ui.components.ViewerCamera
import com.talsanix.core.model.SkinModel
import com.talsanix.core.skin.OnlineCape
import com.talsanix.core.skin.SkinSource

// Cape preview panel: draws the selected cape on the active account's skin,
// with the cape's name, its source and the wear action.
@Composable
internal fun CapePreviewPanel(
        app: AppController,
        cape: OnlineCape,
        onClose: () -> Unit,
        onWorn: () -> Unit,
) {
    // Keyed on the texture hash, so picking another cape resets the camera to its starting yaw.
    // The same cape keeps its view across recompositions.
    val preview = remember(cape.textureHash) { ViewerCamera().apply { yaw = Math.toRadians(CAPE_VIEW_YAW.toDouble()).toFloat() } }
    // This is null while loading. A failed load stays a Result here and is separated out on the
    // next line.
    val fileResult = rememberCapeFile(app, cape)
    val capeFile = fileResult?.getOrNull()
    // With no active account the viewer gets no skin path and a non-slim model, and wearing stays
    // disabled.
    val account = app.accounts.activeAccount
    Panel(title = "Preview", modifier = Modifier.fillMaxSize(), actions = { AdIconButton(AdIcons.close, "Close preview", onClose) }) {
        // weight(1f) gives the viewer all the height left after the name, tag, button and texts
        // below it.
        Box(Modifier.weight(1f).fillMaxWidth(), contentAlignment = Alignment.TopStart) {
            when {
                // A null result means the download hasn't finished. A finished but failed result
                // makes `capeFile` null and falls to the next branch.
                fileResult == null ->
                    Text("Downloading…", Modifier.align(Alignment.Center), style = AdType.secondary)
                capeFile == null ->
                    Text("This image isn't a valid cape.", Modifier.align(Alignment.Center), style = AdType.secondary)
                else ->
                    SkinViewer3D(
                        skinPath = account?.skinFilePath,
                        capePath = capeFile.toString(),
                        slim = account?.skinModel == SkinModel.ALEX,
                        revision = 0,
                        camera = preview,
                        modifier = Modifier.fillMaxSize(),
                    )
            }
        }
        // The name is held to one line so a long name cannot push the button down.
        Text(cape.name, style = AdType.title, maxLines = 1, overflow = TextOverflow.Ellipsis)
        Row(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.Top) {
            // Any source other than `PLAYER` is labelled official.
            Tag(if (cape.source == SkinSource.PLAYER) "Player's cape" else "Official cape")
        }
        // The `!!` relies on `enabled`: the click can only happen once the cape file has loaded
        // and an account is active. `onWorn` runs only when the cape was stored without an error.
        AdButton(
            label = "Wear this cape",
            onClick = { app.accounts.useDownloadedCape(capeFile!!); if (app.accounts.skinMessage == null) onWorn() },
            style = ButtonStyle.PRIMARY,
            icon = AdIcons.check,
            enabled = capeFile != null && account != null,
        )
        // skinMessage is read from the account store on every recomposition. A message left there
        // by an earlier action on the same store therefore also shows here.
        app.accounts.skinMessage?.let { InlineNotice(it, true) }
        Text(
            "Shown on your Fireout account in game: you and other Fireout players see it. Players on other clients see your Minecraft account's own cape (or none).",
            style = AdType.secondary,
        )
    }
}
