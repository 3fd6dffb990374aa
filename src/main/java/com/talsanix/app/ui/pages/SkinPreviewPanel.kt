/*
 * Shows one online skin in a preview panel. It loads the skin's file through rememberSkinFile,
 * picks classic or slim arms, and renders the file in the 3D viewer. It also offers wear and save
 * actions that go through the account layer. Every action depends on path, the loaded file, so
 * nothing can be worn or saved before the download finishes or after it failed. Any skin message
 * from the account layer is shown as an error notice under the buttons.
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
import com.talsanix.app.ui.Space
import com.talsanix.app.ui.components.AdButton
import com.talsanix.app.ui.components.AdIconButton
import com.talsanix.app.ui.components.ButtonStyle
import com.talsanix.app.ui.components.Panel
import com.talsanix.app.ui.components.SkinViewer3D
import com.talsanix.app.ui.components.Tag
import com.talsanix.app.ui.components.ViewerCamera
import com.talsanix.core.skin.OnlineSkin
import com.talsanix.core.skin.SkinFiles
import com.talsanix.core.skin.SkinSource

import javax.imageio.ImageIO

// Shows a skin's preview with its name, arms type, wear and save actions and notices.
@Composable
internal fun SkinPreviewPanel(app: AppController, skin: OnlineSkin, onClose: () -> Unit, onWorn: () -> Unit) {
  // Keyed on the texture hash, so opening a different skin resets the viewer camera, while
  // recompositions of the same skin keep the user's rotation.
  var camera = remember(skin.textureHash) { ViewerCamera() }
  // A null file means the download is still running. A failed result means the download finished
  // but gave no usable image, and then path is null.
  val file = rememberSkinFile(app, skin)
  // getOrNull turns both the loading case and the failed case into a null path; file still tells
  // the two apart below.
  val path = file?.getOrNull()
  // When the source doesn't report the arms type, detect it from the image.
  val slim = skin.slim ?: path?.let {
    // Any exception while reading the image or detecting the model falls back to classic arms.
    runCatching { SkinFiles.detectModel(ImageIO.read(it.toFile())).name == "ALEX" }.getOrDefault(false)
  } ?: false

  // The close icon in the panel's actions calls onClose. The panel keeps no open state of its own.
  Panel(Modifier.fillMaxSize(), "Preview", actions = { AdIconButton(AdIcons.close, "Close preview", onClose) }) {
    // weight(1f) gives the viewer all the height left over after the text, tags and buttons.
    Box(Modifier.weight(1f).fillMaxWidth(), contentAlignment = Alignment.TopStart) {
      when {
        file == null -> Text("Downloading…", Modifier.align(Alignment.Center), style = AdType.secondary)
        // This branch is reached only when file is non-null, so a null path here means the load
        // failed.
        path == null -> Text("This image isn't a valid skin.", Modifier.align(Alignment.Center), style = AdType.secondary)
        else -> SkinViewer3D(path.toString(), null, slim, 0, camera, Modifier.fillMaxSize())
      }
    }

    // A long name is cut to one line with an ellipsis, so the layout below keeps its place.
    Text(skin.name, style = AdType.title, maxLines = 1, overflow = TextOverflow.Ellipsis)
    Row(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.Top) {
      Tag(skin.source.label)
      // The tag shows the resolved value, so an arms type detected from the image reads the same
      // as one the source reported.
      Tag(if (slim) "Slim arms" else "Classic arms")
    }

    // Only a downloaded file can be in the library. Once saved, the save button stays disabled.
    val saved = path != null && app.accounts.inLibrary(path)
    Row(horizontalArrangement = Arrangement.spacedBy(Space.s), verticalAlignment = Alignment.Top) {
      // onWorn runs on success or once an official change waits for confirmation.
      AdButton("Wear this skin", WearSkin(path, app, skin, onWorn), style = ButtonStyle.PRIMARY, icon = AdIcons.check, enabled = path != null)
      // The click lambda checks path again because it captures the nullable value even while the
      // button is disabled.
      AdButton(if (saved) "In your library" else "Save to library",
          { if (path != null) app.accounts.saveDownloaded(path, skin.name) }, icon = AdIcons.download, enabled = path != null && !saved)
    }
    // A non-null skinMessage is always shown here as an error notice.
    app.accounts.skinMessage?.let { InlineNotice(it, error = true) }

    // Player skins are copied, so the text reassures that the owner's account is unchanged.
    Text(
      if (skin.source == SkinSource.PLAYER)
        "This is ${skin.name}'s current skin. It is copied to your account; their account is not affected."
      else "Shared publicly on mineskin.org by its uploader.",
      style = AdType.secondary,
    )
  }
}
