/*
 * Shows the Compose App screen inside TemaResguardar, backed by a Modelo that survives
 * configuration changes.
 */
package app.belrevia.nube

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.viewModels
import app.belrevia.nube.ui.App
import app.belrevia.nube.ui.Modelo
import app.belrevia.nube.ui.TemaResguardar

class ResguardarActivity : ComponentActivity() {
    private val m: Modelo by viewModels()

    override fun onCreate(bundle: Bundle?) {
        super.onCreate(bundle)
        // Assigned before composing, so calling it from the UI finishes this activity.
        m.volverAlDescargador = { finish() }
        setContent { TemaResguardar { App(m) } }
    }
}
