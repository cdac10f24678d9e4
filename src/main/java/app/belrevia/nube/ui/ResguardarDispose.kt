package app.belrevia.nube.ui

import android.app.Activity
import androidx.compose.runtime.DisposableEffectResult

// Lets the screen turn off again once the effect leaves the composition
class ResguardarDispose(private val act: Activity?) : DisposableEffectResult {
    /**
     * A null activity or window makes this a no-op.
     */
    override fun dispose() {
        act?.window?.clearFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
    }
}
