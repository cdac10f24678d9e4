/*
 * Shows how many uploads are in the PAUSADA state, with a button that resumes them through
 * procesar on the model; the count is read from the State on every recomposition.
 */
package app.belrevia.nube.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import app.belrevia.nube.core.Estado
import app.belrevia.nube.core.ItemSubida

@Composable fun ColumnScope.ResguardarFilaPausa(m: Modelo, items: State<List<ItemSubida>>) {
    Row(Modifier.padding(14.dp), verticalAlignment = Alignment.CenterVertically) {
        val pausadas = items.value.count { it.estado == Estado.PAUSADA }
        // Weight 1f gives the text all the width the button leaves, so the button stays at the
        // row's end.
        Text("Hay $pausadas subidas en pausa.", modifier = Modifier.weight(1f))
        Button(onClick = { m.procesar() }) { Text("Reanudar") }
    }
}
