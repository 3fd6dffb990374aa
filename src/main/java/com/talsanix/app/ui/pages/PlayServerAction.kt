package com.talsanix.app.ui.pages

import com.talsanix.app.state.AppController
import com.talsanix.core.servers.ServerEntry

/** Launches straight into this server. */
internal fun playServer(app: AppController, server: ServerEntry): () -> Unit =
    { app.play.play(joinServer = server.address) }
