/*
 * Draws the screen header through Encabezado with a fixed title and the model.
 */
package app.belrevia.nube.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

@Composable fun LazyItemScope.ResguardarTitulo(m: Modelo) {
    Encabezado("Resguardar en Nube", m)
}
