package com.talsanix.app.ui.pages

import androidx.compose.runtime.Composer
import androidx.compose.runtime.updateChangedFlags
import com.talsanix.app.state.AppController

class WorldsPageProfile1(private val app: AppController, private val changed: Int) :
    Function2<Composer?, Int, Unit> {
    /**
     * The incoming force value is unused; only the captured changed flags matter.
     */
    override operator fun invoke(composer: Composer?, force: Int) {
        WorldsPage(app, composer, updateChangedFlags(changed or 1))
    }
}
