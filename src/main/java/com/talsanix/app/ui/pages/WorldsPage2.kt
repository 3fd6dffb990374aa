package com.talsanix.app.ui.pages

import androidx.compose.runtime.Composer
import androidx.compose.runtime.updateChangedFlags
import com.talsanix.app.state.AppController

class WorldsPage2(private val app: AppController, private val changed: Int) :
    Function2<Composer?, Int, Unit> {
    /**
     * Ignores the force argument and rebuilds the flags from the saved changed value.
     */
    override operator fun invoke(composer: Composer?, force: Int) {
        // Setting the lowest changed bit forces WorldsPage to recompose rather than skip.
        WorldsPage(app, composer, updateChangedFlags(changed or 1))
    }
}
