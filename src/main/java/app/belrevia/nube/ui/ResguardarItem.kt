/*
 * Renders one summary entry of a lazy list as a card filled by resguardarTarjeta.
 */
package app.belrevia.nube.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

import app.belrevia.nube.core.MotorSubidas

@Composable
fun LazyItemScope.resguardarItem(m: Modelo, r: MotorSubidas.Resumen) {
    Tarj { resguardarTarjeta(m, r) }
}
