/*
 * Labels the gallery backup button inside a row, with text that switches while the scanning flag
 * is true.
 */
package app.belrevia.nube.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

@Composable
fun RowScope.resguardarBotonTexto(escaneando: MutableState<Boolean>) {
    Text(if (escaneando.value) "Contando…" else "Resguardar toda mi galería")
}
