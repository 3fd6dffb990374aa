package com.talsanix.app.ui.pages

import com.talsanix.app.state.AppController
import com.talsanix.core.modrinth.ProjectType

/** Fetches the Modrinth category list for the browse page. Any failure yields
 *  an empty list. */
internal fun loadCategories(app: AppController, type: ProjectType): List<String> =
    runCatching { app.services.modrinth.categories(type) }.getOrElse { emptyList() }
