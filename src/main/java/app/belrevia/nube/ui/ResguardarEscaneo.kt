/*
 * Scans the gallery through Modelo, then stores the resulting list for confirmation.
 */
package app.belrevia.nube.ui

import android.content.Context

import androidx.compose.runtime.MutableState

import app.belrevia.nube.core.ItemSubida

suspend fun resguardarEscaneo(
    m: Modelo, ctx: Context,
    confirmarTodo: MutableState<List<ItemSubida>?>, escaneando: MutableState<Boolean>
) {
    val lista = m.escanearGaleria(ctx)
    confirmarTodo.value = lista
    // Reset last, after the list is published.
    escaneando.value = false
}
