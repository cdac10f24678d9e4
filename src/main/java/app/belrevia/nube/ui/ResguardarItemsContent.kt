/*
 * Draws one lazy-list row by passing the item at index i, with the shared Modelo, to FilaSubida.
 */
package app.belrevia.nube.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

import app.belrevia.nube.core.ItemSubida

class ResguardarItemsContent(
    private val items: List<ItemSubida>,
    private val m: Modelo
) {

    @Composable
    operator fun invoke(scope: LazyItemScope, i: Int) {
        FilaSubida(items[i], m)
    }
}
